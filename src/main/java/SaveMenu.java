/*
 * Stores and restores game progress in five slots, one record each (ids 1 to 5) in the gamesave
 * record store. refreshSlots, run from the canvas constructor, fills the static label and byte
 * caches that the slot list is built from. The static fields stage one slot's values between
 * GameLevel and storage through encodeSlot and decodeSlot. commandAction reacts to the list and
 * the confirm form on the display's thread and only sets loadRequested; update on the game loop
 * then replaces this state with a LoadingScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class SaveMenu extends GameState implements CommandListener {
	/**
	 * startCommand is created in the constructor so that its label matches the mode.
	 */
	public Command startCommand, yesCommand = new Command(Strings.get(31), Command.SCREEN, 1),
			noCommand = new Command(Strings.get(32), Command.BACK, 1),
			backCommand = new Command(Strings.get(33), Command.BACK, 1),
			closeCommand = new Command(Strings.get(33), Command.BACK, 1);
	public byte mode; //0 = save, 1 = load
	
	public List slotList;
	public short selectedSlot = 0;
	
	/**
	 * Index i holds the list label and the raw record bytes for slot i; an empty slot's bytes
	 * start with 0 and an occupied one's with 1.
	 */
	public static String[] slotLabels;
	public static byte[][] slotData = new byte[5][];
	
	public Form confirmForm;
	
	public GameState parent;
	public Displayable returnScreen;
	/**
	 * Null when opened from the menu and non-null when opened during play, which changes what back
	 * does.
	 */
	public GameLevel level;
	
	/**
	 * Staging values: decodeSlot overwrites them, saveToSlot fills them from GameLevel, and the
	 * load path copies them into GameLevel.
	 */
	public static short score;
	public static byte levelIndex; //current level (index)
	public static byte armour;
	public static byte lives;
	public static byte axeLevel;
	public static byte weaponLevel;
	
	/**
	 * Set by commandAction and read by update, so the state switch happens on the game loop
	 * thread.
	 */
	private boolean loadRequested = false;
	
	/**
	 * The list is built from slotLabels, so refreshSlots must have run first; building this state
	 * also puts the list on screen at once.
	 */
	public SaveMenu(GameState parent, Displayable returnScreen, GameLevel level, byte mode) throws Exception {
		this.mode = mode;
		this.parent = parent;
		this.returnScreen = returnScreen;
		this.level = level;
		
		confirmForm = new Form(Strings.get(35));
		confirmForm.append(new StringItem("", Strings.get(36)));
		confirmForm.addCommand(yesCommand);
		confirmForm.addCommand(noCommand);
		confirmForm.setCommandListener(this);
		
		if(mode == 1) {
			slotList = new List(Strings.get(44), Choice.IMPLICIT, slotLabels, null);
			startCommand = new Command(Strings.get(44), Command.SCREEN, 1);
		} else {
			slotList = new List(Strings.get(43), Choice.IMPLICIT, slotLabels, null);
			startCommand = new Command(Strings.get(43), Command.SCREEN, 1);
		}
		slotList.addCommand(startCommand);
		slotList.addCommand(backCommand);
		slotList.setCommandListener(this);
		game.display.setCurrent(slotList);
	}
	
	/**
	 * Any record count other than five resets the store to five one-byte 0 records, all empty, and
	 * the five cache entries then share one array. Otherwise each occupied slot is decoded to
	 * build its label, which also leaves the last occupied slot's values in the staging fields.
	 */
	public static void refreshSlots() {
		slotLabels = new String[5];
		for(int i = 0; i < 5; ++i)
			slotLabels[i] = "" + (i + 1) + "." + ' ' + Strings.get(34);
		RecordStore recStore = null;
		try {
			recStore = RecordStore.openRecordStore("gamesave", true);
			if(recStore.getNumRecords() != 5) {
				recStore.closeRecordStore();
				RecordStore.deleteRecordStore("gamesave");
				recStore = RecordStore.openRecordStore("gamesave", true);
				byte[] nullData = new byte[]{0};
				for (int i = 0; i < 5; ++i) {
					slotData[i] = nullData;
					recStore.addRecord(nullData, 0, 1);
				}
			} else {
				slotData = new byte[5][];
				for(int i = 0; i < 5; ++i) {
					slotData[i] = recStore.getRecord(i + 1);
					if(slotData[i][0] == 1) {
						decodeSlot(slotData[i]);
						// The label shows the level index plus one, so level 0 appears as 1.
						slotLabels[i] = "" + (i + 1) + "." + ' ' + Strings.format(48, new String[]{"" + (levelIndex + 1)});
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// This closes the store opened last, both after the reset branch and when an exception
		// interrupted the reads.
		if(recStore != null)
			try {
				recStore.closeRecordStore();
			} catch(Exception e) {}
	}

	/**
	 * Layout is 8 bytes: the marker 1, then levelIndex, armour, lives, weaponLevel and axeLevel as
	 * one byte each, then score as a big-endian short. Returns false for an empty slot or data that
	 * is too short.
	 */
	public static boolean decodeSlot(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if(in.read() == 1) {
				levelIndex = (byte) in.read();
				armour = (byte) in.read();
				lives = (byte) in.read();
				weaponLevel = (byte) in.read();
				axeLevel = (byte) in.read();
				score = in.readShort();
				in.close();
				return true;
			}
		} catch(Exception e) {}
		return false;
	}
	
	/**
	 * Writes the fields in the order decodeSlot reads them, with weaponLevel before axeLevel,
	 * giving 8 bytes; saveToSlot caches and stores this array.
	 */
	public byte[] encodeSlot() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeByte(1);
		dout.writeByte(levelIndex);
		dout.writeByte(armour);
		dout.writeByte(lives);
		dout.writeByte(weaponLevel);
		dout.writeByte(axeLevel);
		dout.writeShort(score);
		return out.toByteArray();
	}
	
	/**
	 * Slot index 0 to 4 maps to record id slot + 1. On success the label and list row are updated
	 * and an info alert shows before the list returns; any failure shows an error alert instead.
	 */
	public void saveToSlot(int slot) {
		RecordStore recStore = null;
		try {
			levelIndex = GameLevel.levelIndex;
			axeLevel = GameLevel.axeLevel;
			score = GameLevel.score;
			armour = GameLevel.armour;
			lives = GameLevel.lives;
			weaponLevel = GameLevel.weaponLevel;
			byte[] data = encodeSlot();
			slotData[slot] = data;
			recStore = RecordStore.openRecordStore("gamesave", true);
			// setRecord needs the record to exist, and refreshSlots makes sure the store holds
			// five records.
			recStore.setRecord(slot + 1, data, 0, data.length);
			slotLabels[slot] = "" + (slot + 1) + "." + ' ' + Strings.format(48, new String[]{"" + (GameLevel.levelIndex + 1)});
			slotList.set(slot, slotLabels[slot], null);
			game.showAlert(Strings.get(37), Strings.get(38), slotList, AlertType.INFO);
		} catch(Exception e) {
			game.showAlert(Strings.get(37), Strings.get(39), slotList, AlertType.ERROR);
			e.printStackTrace();
		}
		if(recStore != null)
			try {
				recStore.closeRecordStore();
			} catch(Exception e) {}
	}
	
	/**
	 * Runs on the display's thread for the list and the confirm form.
	 */
	public void commandAction(Command c, Displayable d) {
		if(c == backCommand) {
			// Opened from the menu, back restores the parent state and its screen; during play it
			// takes the same LoadingScreen route as a load.
			if(level == null) {
				game.state = parent;
				game.display.setCurrent(returnScreen);
			} else
				loadRequested = true;
		} else if(c == yesCommand) {
			// yesCommand on confirmForm confirms overwriting an occupied slot. noCommand
			// there cancels back to the list.
			saveToSlot(selectedSlot);
		} else if(c == closeCommand) {
			game.display.setCurrent(slotList);
		} else if(c == noCommand) {
			game.display.setCurrent(slotList);
		} else if(c == startCommand || c == List.SELECT_COMMAND) {
			// Load mode accepts only slots that decode, so choosing an empty slot does nothing.
			// Save mode asks for confirmation only when the slot's first byte is 1.
			selectedSlot = (short) slotList.getSelectedIndex();
			if(mode == 1) {
				if(decodeSlot(slotData[selectedSlot])) {
					GameLevel.levelIndex = levelIndex;
					GameLevel.axeLevel = axeLevel;
					GameLevel.score = score;
					GameLevel.armour = armour;
    				GameLevel.lives = lives;
    				GameLevel.weaponLevel = weaponLevel;
					loadRequested = true;
				}
			} else if(mode == 0) {
				if(slotData[selectedSlot][0] == 1)
					game.display.setCurrent(confirmForm);
				else
					saveToSlot(selectedSlot);
			}
		}
	}
	
	/**
	 * release runs first so the parent chain frees its memory before the LoadingScreen is built;
	 * showing the canvas takes the display back from the list.
	 */
	public void update() throws Exception {
		if(loadRequested) {
			release();
			game.state = new LoadingScreen();
			game.display.setCurrent(game);
		}
	}
	
	/**
	 * Draws nothing: while this state is active the list or a form is on screen, and update shows
	 * the canvas only after replacing this state.
	 */
	public void render(Graphics g) {
		
	}
	
	/**
	 * Releases the parent chain first, then drops this state's own references.
	 */
	public void release() {
		parent.release();
		level = null;
		parent = null;
		confirmForm = null;
		returnScreen = null;
	}
}
