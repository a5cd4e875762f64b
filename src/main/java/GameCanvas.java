import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that runs the game loop thread and holds the held-key bitmask, the sound
 * tables and the reader for the resource pak.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	//settings
	public static boolean sfxOn = true;
	public static boolean musicOn = true;
	public static boolean vibrationOn = true;
	
	public Display display;
	private boolean running = true;
	public GameState state;
	public int width; //display width
	public int height; //display height
	public int keys = 0;
	private PixelImage[] digits; //digits for display
	public static Sound[] music, sfx;
	private static String pakFile;
	private static String[] pakNames;
	private static int[] pakOffsets;
	private static int[] pakSizes;
	private static DataInputStream pakStream = null;
	private static int pakPosition = 0;
	
	public GameCanvas(MIDlet parent) throws Exception {
		DeviceControl.setLights(0, 100); //full backlight
		this.width = getWidth();
		this.height = getHeight();
		display = Display.getDisplay(parent);
		// This must be set before any state or menu is built, because they all reach the canvas
		// through GameState.game.
		GameState.game = this;
		
		Strings.load("/local.bin");
		
		// The pak must be loaded before loadSounds() and loadMusic(), which read their sound entries
		// from it.
		loadPak("/res0.pak");
		loadSounds();
		loadMusic();
		
    	SaveMenu.refreshSlots();
    	MainMenu.loadSettings();
    	
		//load digits
		PixelImage im = new PixelImage("numbers.png");
		int n = 10;
		digits = new PixelImage[n];
		for(int i = 0; i < n; ++i)
			digits[i] = new PixelImage(im, i, 0, 7, 9);
			
		state = new SplashScreen(true);
		new Thread(this).start();
	}
	
	public void showNotify() {
		// Keys held while the canvas was hidden never send a release event, so the bitmask is
		// cleared here.
		keys = 0;
		state.onShow();
	}
	
	public void hideNotify() {
		state.onHide();
	}
	
	/**
	 * Shows an alert and then switches to specified displayable.
	 */
	public void showAlert(String s, String s2, Displayable d, AlertType type) {
		Alert alert = new Alert(s, s2, null, type);
		alert.setTimeout(1000);
		display.setCurrent(alert, d);
	}
	
	/**
	 * Draws a string with digits on the screen.
	 */
	public void drawNumber(Graphics g, String num, int x, int y) {
		int n = num.length(), px = x;
		for(int i = 0; i < n; ++i) {
			// Every character must be '0'..'9', and subtracting 48 gives the glyph index. Any
			// other character throws. Glyphs sit 7 pixels apart, so "42" covers 14 pixels.
			digits[num.charAt(i) - 48].draw(g, px, y);
			px += 7;
		}
	}
	
	public void paint(Graphics g) {
		state.render(g);
	}
	
	/**
	 * Maps a key code to a key bit: 1 up, 2 down, 4 left, 8 right, 16 fire,
	 * 32 key 0, 64 key 1, 128 key 3, 256 and 512 the soft keys.
	 */
	public int getGameAction(int keyCode) {
		int key;
		switch(keyCode) {
			case KEY_NUM2: key = 1; break;
			case KEY_NUM8: key = 2; break;
			case KEY_NUM4: key = 4; break;
			case KEY_NUM6: key = 8; break;
			case KEY_NUM0: key = 32; break;
			case KEY_NUM1: key = 64; break;
			case KEY_NUM3: key = 128; break;
			case KEY_NUM5: key = 16; break;
			case -7: key = 512; break;
			case -6: key = 256; break;
			// Keys with no mapping give 0, which leaves the bitmask unchanged when pressed or
			// released.
			default: {
				key = super.getGameAction(keyCode);
				switch(key) {
					case UP: key = 1; break;
					case DOWN: key = 2; break;
					case LEFT: key = 4; break;
					case RIGHT: key = 8; break;
					case FIRE: key = 16; break;
					default: key = 0;
				}
				break;
			}
		}
		return key;
	}
	
	public void keyPressed(int keyCode) {
		// Several keys can be held at once, and each one keeps its own bit until it is released.
		keys |= getGameAction(keyCode);
	}
	
	public void keyReleased(int keyCode) {
		releaseKeys(getGameAction(keyCode));
	}
	
	public void releaseKeys(int key) {
		keys &= ~key;
	}
	
	/**
	 * Stops the thread and prints the specified error message.
	 */
	public void showFatalError(String msg) {
		shutdown();
		Alert alert = new Alert("fatal error!", msg, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}
	
	public void shutdown() {
		running = false;
		// Clearing running lets run() end after the current frame. The thread is not interrupted.
		System.gc();
	}
	
	public void run() {
		long t;
		int sleepTime = 65;
		// Each frame takes at least 65 ms, about 15 updates per second. A slower update starts the
		// next frame at once, and lost time is never caught up.
		while(running) {
			t = System.currentTimeMillis();
			try {
				state.update();
			} catch(Exception e) {
				// An exception from any state ends the loop through shutdown() and replaces the
				// screen with an error alert.
				showFatalError(e.toString());
			}
			int dt = (int) (System.currentTimeMillis() - t);
			if(dt < sleepTime) {
				try {
					Thread.sleep(sleepTime - dt);
				} catch(Exception e) {}
			}
		}
	}
	
	public static void vibrate(int duration) {
		try {
			if(vibrationOn) DeviceControl.startVibra(50, duration);
		} catch(Exception e) {}
	}
	
	public void loadMusic() {
		music = new Sound[1];
		try {
			// If loading fails, music[0] stays null, and playMusic and stopMusic then do nothing
			// because they swallow the exception.
			music[0] = new Sound(readPakEntry("music0.sound"), 1);
		} catch(Exception e) {}
	}
	
	public void loadSounds() {
		// Entries "0.sound" to "8.sound" are read in order. A failed entry leaves its slot null.
		sfx = new Sound[9];
		for(int i = 0; i < GameCanvas.sfx.length; ++i)
			try {
				sfx[i] = new Sound(GameCanvas.readPakEntry(i + ".sound"), 1);
			} catch(Exception e) {}
		//sound 8 reuses sound 1
		GameCanvas.sfx[8] = GameCanvas.sfx[1];
	}
	
	/**
	 * Starts music with specified index.
	 */
	public static void playMusic(int index, int loop) {
		// The track starts only when it is stopped, so a call made while it is in another
		// state does not restart it.
		try { if(musicOn && music[index].getState() == Sound.SOUND_STOPPED) music[index].play(loop); } catch(Exception e) {}
	}

	/**
	 * Stops music with specified index.
	 */
	public static void stopMusic(int index) {
		try { music[index].stop(); } catch(Exception e) {}
	}
	
	/**
	 * Stops the music track.
	 */
	public static void release() {
		stopMusic(0);
	}
	
	public static void playSound(int index, int loop) {
		try {
			if(sfxOn) sfx[index].play(loop);
		} catch(Exception e) {}
	}
	
	/**
	 * Loads a new package of resources. The header stream is closed once read; the entry stream is closed by closePakStream().
	 */
	public static void loadPak(String filename) throws Exception {
		//return if the requested pak is allready loaded
		if(filename == pakFile) return;
		
		// The early return compares references. Both callers pass the literal "/res0.pak", which
		// is interned, so the repeated call returns here. The entry stream of the previous pak is
		// closed before the name changes.
		closePakStream(); //reset input stream
		
		//reset vars
		pakNames = null;
		pakOffsets = null;
		pakSizes = null;
		pakPosition = 0;
		pakFile = filename;
		
		DataInputStream in = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(filename));
		// Header layout: one skipped int, then the header byte length n, then 32-byte entries of
		// 24 name bytes, an int offset and an int size. For example, n = 320 gives 10 entries.
		in.readInt(); //skip first int
		
		//read pak header
		int n = in.readInt(), pos = 0, entryCount = 0;
		pakNames = new String[n / 32];
		pakOffsets = new int[n / 32];
		pakSizes = new int[n / 32];
		byte[] tmp = new byte[24];
		
		while(pos < n) {
			pos += 32;
			in.readFully(tmp);
			// trim() strips the NUL or space padding from the 24-byte name field.
			pakNames[entryCount] = new String(tmp).trim();
			pakOffsets[entryCount] = in.readInt();
			pakSizes[entryCount++] = in.readInt();
		}
		in.close();
	}
	
	public static byte[] readPakEntry(String filename) throws Exception {
		//find file
		for(int i = 0; i < pakNames.length; ++i) {
			if(filename.equals(pakNames[i])) {
				// The entry stream only moves forward. A later entry is reached by skipping the
				// gap, and an earlier one reopens the resource and skips from the start of the
				// file. Reading entries in offset order avoids reopening.
				if(pakStream == null || pakPosition > pakOffsets[i]) {
					closePakStream(); //reset
					pakStream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(pakFile));
					// Offsets count from the start of the file, header included.
					pakStream.skip(pakOffsets[i]);
				} else if(pakPosition <= pakOffsets[i])
					pakStream.skip(pakOffsets[i] - pakPosition);
				byte[] buff = new byte[pakSizes[i]];
				pakStream.readFully(buff);
				pakPosition = pakOffsets[i] + pakSizes[i];
				return buff;
			}
		}
		// An unknown name gives null. The Sound callers catch the exception this leads to.
		return null;
	}
	
	/**
	 * Closes the cached entry stream so the next readPakEntry reopens the pak file.
	 */
	public static void closePakStream() {
		try {
			if(pakStream != null) {
				pakStream.close();
				pakStream = null;
			}
		} catch(Exception e) {}
	}
}
