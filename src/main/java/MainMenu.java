/*
 * Draws a seven-item menu on the game canvas and acts on it by polling the key bitmask from the
 * game loop: update moves the selection or runs the chosen item, and render paints either the
 * whole scroll or, after a pointer move, only the pointer column. Settings are edited in a
 * separate form and saved as three bits in the settings record store. The best score is kept as a
 * short in the highscore store, and loadSettings reads both at startup.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Main menu and other high-level menu screens.
 */
public class MainMenu extends GameState implements CommandListener {
	/**
	 * The two back commands are separate objects so commandAction can tell a closed help or about
	 * form from a closed settings form, which also has to save settings.
	 */
	public Command returnCommand = new Command(Strings.get(33), Command.BACK, 1),
			settingsBackCommand = new Command(Strings.get(33), Command.BACK, 1);
	/**
	 * update's switch on selected depends on this order: 0 resets progress and starts the text
	 * screen, 1 load, 2 high score, 3 settings, 4 help, 5 about, 6 exit.
	 */
	public String[] menuItems = new String[]{Strings.get(15), Strings.get(16), Strings.get(17),
			Strings.get(18), Strings.get(19), Strings.get(20), Strings.get(21)};
	public PixelImage scrollTop, scrollBody;
	public PixelImage pointer;
	public ChoiceGroup settingsGroup;
	public Form settingsForm;
	/**
	 * A null parent marks the top-level menu: back is then ignored, no back label is drawn, and
	 * closing settings may start music.
	 */
	public GameState parent;
	public Displayable returnScreen;
	/**
	 * Best score so far, loaded from the highscore store and raised only by saveHighScore.
	 */
	public static int highScore = 0;
	public boolean showingScore = false;
	/**
	 * dirty asks for a repaint on the next update; pointerMoved narrows that repaint to the
	 * pointer column, and both are cleared after it.
	 */
	public boolean dirty = false;
	public boolean pointerMoved = false;
	public int selected = 0;
	
	public MainMenu(GameState parent, Displayable returnScreen) throws Exception {
		this.parent = parent;
		this.returnScreen = returnScreen;
		
		// loadPak returns at once when this pak is already the loaded one, so coming back to the
		// menu does not reread the header.
		GameCanvas.loadPak("/res0.pak");
		
		//load images
		scrollTop = new PixelImage("scroll_top.png");
		scrollBody = new PixelImage(scrollTop, 2);
		pointer = new PixelImage("pointer.png");
		
		//prepare forms
		GameCanvas.closePakStream();
		// The three boxes map in order to music, sound effects and vibration, the same indexes
		// saveSettings reads back.
		String[] items = new String[]{Strings.get(28), Strings.get(29), Strings.get(30)};
		settingsGroup = new ChoiceGroup("", Choice.MULTIPLE, items, null);
		settingsGroup.setSelectedIndex(0, GameCanvas.musicOn);
		settingsGroup.setSelectedIndex(1, GameCanvas.sfxOn);
		settingsGroup.setSelectedIndex(2, GameCanvas.vibrationOn);
		settingsForm = new Form(Strings.get(18));
		settingsForm.append(settingsGroup);
		settingsForm.addCommand(settingsBackCommand);
		settingsForm.setCommandListener(this);
		
		// Clearing keys drops any press still held from the previous screen so it cannot act on
		// this menu straight away.
		game.keys = 0;
		dirty = true;
	}
	
	public void onShow() {
		dirty = true;
	}
	
	/**
	 * Copies the form's boxes into the GameCanvas flags and rewrites record 1 only when one of
	 * them changed. loadSettings creates record 1 at startup, so setRecord expects it to exist.
	 * Bits are 1 music, 2 sfx, 4 vibration; music off with the other two on stores 6.
	 */
	public void saveSettings() {
		if(settingsGroup.isSelected(0) != GameCanvas.musicOn || settingsGroup.isSelected(1) != GameCanvas.sfxOn
				|| settingsGroup.isSelected(2) != GameCanvas.vibrationOn) {
			GameCanvas.musicOn = settingsGroup.isSelected(0);
			GameCanvas.sfxOn = settingsGroup.isSelected(1);
			GameCanvas.vibrationOn = settingsGroup.isSelected(2);
			
			try {
				RecordStore recStore = RecordStore.openRecordStore("settings", true);
				byte[] data = new byte[1];
				if(GameCanvas.musicOn) data[0] |= 1;
				if(GameCanvas.sfxOn) data[0] |= 2;
				if(GameCanvas.vibrationOn) data[0] |= 4;
				recStore.setRecord(1, data, 0, 1);
				recStore.closeRecordStore();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes only a new best. The score goes through writeShort and comes back through readShort,
	 * so only values from -32768 to 32767 keep their meaning. The first save adds record 1; later
	 * ones overwrite it.
	 */
	public static void saveHighScore(int score) {
		if(score > highScore) {
			highScore = score;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(out);
				dout.writeShort(score);
				byte[] highData = out.toByteArray();
				dout.close();
				RecordStore recStore = RecordStore.openRecordStore("highscore", true);
				if(recStore.getNumRecords() == 0)
					recStore.addRecord(highData, 0, highData.length);
				else
					recStore.setRecord(1, highData, 0, highData.length);
				recStore.closeRecordStore();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A missing settings record is created as 7, all three options on. The high score is read only
	 * when exactly one record exists; any exception leaves the current values as they are.
	 */
	public static void loadSettings() {
		try {
			RecordStore recStore = RecordStore.openRecordStore("settings", true);
			byte[] data;
			if(recStore.getNumRecords() == 0) {
				data = new byte[1];
				data[0] = 7;
				recStore.addRecord(data, 0, 1);
			} else
				data = recStore.getRecord(1);
			recStore.closeRecordStore();
			GameCanvas.musicOn = (data[0] & 1) != 0;
			GameCanvas.sfxOn = (data[0] & 2) != 0;
			GameCanvas.vibrationOn = (data[0] & 4) != 0;
			recStore = RecordStore.openRecordStore("highscore", true);
			if(recStore.getNumRecords() == 1)
				highScore = new DataInputStream(new ByteArrayInputStream(recStore.getRecord(1)))
					.readShort();
			recStore.closeRecordStore();
		} catch(Exception e) {}
	}
	
	/**
	 * The display calls this for the help, about and settings forms. Each path shows the canvas
	 * again, whose showNotify then marks this menu dirty through onShow.
	 */
	public void commandAction(Command c, Displayable d) {
		try {
			if(c == returnCommand)
				game.display.setCurrent(game);
			else if(c == settingsBackCommand) {
				saveSettings();
				// Music off stops the track. On the top-level menu, music on starts track 0, which
				// playMusic does only when the track is stopped.
				if(!GameCanvas.musicOn)
					GameCanvas.release();
				else if(parent == null)
					GameCanvas.playMusic(0, 0);
				game.display.setCurrent(game);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void update() throws Exception {
		// While a form is the current screen the game loop keeps calling this, so keys are ignored
		// until the canvas is shown again.
		if(game.display.getCurrent() != game)
			return;
		
		// Any key closes the score view, and the full repaint brings the menu back.
		if(showingScore) {
			if(game.keys != 0) {
				showingScore = false;
				game.keys = 0;
				game.repaint();
				game.serviceRepaints();
			}
			return;
		}
		
		// Select means the left soft key (256) alone, or any combination that holds fire (16).
		if(game.keys == 256 || (game.keys & 16) != 0) { //select
			switch(selected) {
				case 0:
					// release drops this menu's images and those of any parent before the text
					// screen replaces it; the return skips the repaint below.
					release();
					GameLevel.resetProgress();
					game.state = new ScrollTextScreen((byte) 0);
					return;
				
				case 1: //load
					// Opens the slot list in load mode, with this menu as the state to return to
					// and the canvas as the screen to show on back.
					game.state = new SaveMenu(this, game, null, (byte) 1);
					break;
				
				case 2: //highscore
					showingScore = true;
					game.keys = 0;
					game.repaint();
					game.serviceRepaints();
					break;
				
				case 3: //settings
					game.display.setCurrent(settingsForm);
					break;
				
				case 4: //help
					Form form = new Form(Strings.get(19));
					form.append(Strings.get(25) + "\n\n" + Strings.get(45));
					form.addCommand(returnCommand);
					form.setCommandListener(this);
					game.display.setCurrent(form);
					break;
				
				case 5: //about
					form = new Form(menuItems[5]);
					// The version comes from the MIDlet-Version application property; the extra
					// text is added only when its property is defined.
					String text = Strings.get(10) + '\n' + GameMidlet.instance.getAppProperty("MIDlet-Version")
							+ "\n\n" + Strings.get(26);
					String extra = GameMidlet.instance.getAppProperty("Macrospace-About-Extra");
					if(extra != null)
						text += "\n\n" + extra;
					form.append(text);
					form.addCommand(returnCommand);
					form.setCommandListener(this);
					game.display.setCurrent(form);
					break;
				
				case 6:
					GameMidlet.instance.notifyDestroyed(); //exit
					return;
			}
		} else if(game.keys == 512) { //back
			if(parent != null) {
				game.state = parent;
				game.keys = 0;
				game.showNotify();
			}
		} else {
			// Canvas.UP is 1, the same bit getGameAction uses for up. Both directions wrap, so up
			// from item 0 goes to item 6.
			if((game.keys & Canvas.UP) != 0) {
				--selected;
				if(selected < 0)
					selected = menuItems.length - 1;
				game.keys = 0;
				dirty = true;
				pointerMoved = true;
			} else if((game.keys & 2) != 0) {
				++selected;
				if(selected >= menuItems.length)
					selected = 0;
				game.keys = 0;
				dirty = true;
				pointerMoved = true;
			}
		}
		
		// serviceRepaints makes render run before the flags are cleared, so render still sees
		// pointerMoved set.
		if(dirty) {
			game.repaint();
			game.serviceRepaints();
			dirty = false;
			pointerMoved = false;
		}
	}
	
	public void render(Graphics g) {
		Font stdFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		// The partial redraw clears only the pointer column inside the scroll and draws the
		// pointer 12 pixels per item plus 1 below row 24; for selected 2 that is y 49.
		if(pointerMoved) {
			g.setColor(156, 138, 115);
			g.fillRect(14, 24, pointer.width, game.height - 48);
			pointer.draw(g, 14, 24 + selected * 12 + 1);
			return;
		} else {
			g.setColor(82, 68, 60);
			g.fillRect(0, 0, game.width, game.height);
			// The clip keeps the background strip and its edge lines within the top 104 rows;
			// scrollBody is drawn from y 104 downward.
			g.setClip(0, 0, game.width, 104);
			g.setColor(156, 138, 115);
			g.fillRect(6, 24, 115, game.height - 48);
			g.setColor(0, 0, 0);
			g.drawLine(6, 24, 6, game.height - 24);
			g.drawLine(121, 24, 121, game.height - 24);
			
			g.setClip(0, 0, game.width, game.height);
			scrollTop.draw(g, 0, 0);
			scrollBody.draw(g, 0, 104);
		}
		
		if(showingScore) {
			g.setColor(0, 0, 0);
			
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.drawString(Strings.get(17), game.width / 2, game.height / 2, Graphics.BOTTOM | Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString(Strings.get(27) + ' ' + highScore, game.width / 2, game.height / 2 + 10, Graphics.HCENTER | Graphics.TOP);
			g.setColor(255, 255, 255);
			g.drawString(Strings.get(33), game.width, game.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
		} else {
			g.setFont(stdFont);
			//render menu choices
			int y = 24;
			// Rows start at y 24 and step by 12, which matches the pointer rows in both render
			// paths.
			for(int i = 0; i < menuItems.length; ++i) {
				g.drawString(menuItems[i], 24, y, Graphics.TOP | Graphics.LEFT);
				y += 12;
			}
			
			g.setColor(255, 255, 255);
			g.drawString(Strings.get(24), 0, game.height - 2, Graphics.BOTTOM | Graphics.LEFT);
			if(parent != null) //not main?
				g.drawString(Strings.get(33), game.width, game.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
			pointer.draw(g, 14, 24 + selected * 12 + 1); //draw pointer
		}
	}
	
	/**
	 * Drops this menu's images and walks up the parent chain so each enclosing state releases its
	 * own; the settings form is kept.
	 */
	public void release() {
		scrollTop = null;
		scrollBody = null;
		pointer = null;
		if(parent != null)
			parent.release();
	}
}
