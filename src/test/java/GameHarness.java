import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

/**
 * Starts GameMidlet in MicroEmulator, headless, once for each test class (each runs in a JVM of
 * its own), and drives it as a player does: key events on the canvas and the commands of the
 * forms and lists.
 */
public abstract class GameHarness {
	public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, THROW = 48, JUMP_LEFT = 49,
			JUMP_RIGHT = 51, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameCanvas game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		if (GameMidlet.canvas == null)
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128",
					"GameMidlet", "--propertiesjad", "game.jad"});
		game = GameMidlet.canvas;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	static void sleep(long millis) throws Exception {
		Thread.sleep(millis);
	}

	static void hold(int key) {
		game.keyPressed(key);
	}

	static void release(int key) {
		game.keyReleased(key);
	}

	/** Presses a key for about two frames. */
	static void press(int key) throws Exception {
		hold(key);
		sleep(150);
		release(key);
		sleep(100);
	}

	static Displayable current() {
		return game.display.getCurrent();
	}

	static GameLevel level() {
		return (GameLevel) game.state;
	}

	/** Opens the main menu: past the title splash, or the in-game menu from play. */
	static MainMenu toMenu() throws Exception {
		game.releaseKeys(-1);
		if (game.state instanceof SaveMenu) {
			((SaveMenu) game.state).commandAction(((SaveMenu) game.state).backCommand, current());
			waitFor("the level", 10000, () -> game.state instanceof GameLevel && current() == game);
		}
		if (game.state instanceof GameLevel) {
			press(SOFT_LEFT);
		} else if (!(game.state instanceof MainMenu)) {
			waitFor("the title splash after " + game.state, 5000, () -> game.state instanceof SplashScreen
					&& ((SplashScreen) game.state).ready);
			press(FIRE);
		}
		waitFor("the menu", 3000, () -> game.state instanceof MainMenu && current() == game);
		return (MainMenu) game.state;
	}

	/** Moves the menu's pointer to an item and selects it. */
	static void select(MainMenu menu, int item) throws Exception {
		while (menu.selected != item)
			press(DOWN);
		press(FIRE);
	}

	/** Chooses a slot in the save or load list through the list's select command. */
	static void chooseSlot(int slot) {
		List list = ((SaveMenu) game.state).slotList;
		list.setSelectedIndex(slot, true);
		((SaveMenu) game.state).commandAction(List.SELECT_COMMAND, list);
	}

	/**
	 * Loads level n as a saved game (slot 5) with the given lives, armour and score, through the
	 * load menu, and waits until the player stands in it.
	 */
	static GameLevel startLevel(int n, int lives, int armour, int score) throws Exception {
		GameLevel level = loadLevel(n, lives, armour, score);
		waitFor("the player on land", 10000, () -> level.spawnMarker == null && !level.player.hasCommand
				&& level.player.state == 0);
		return level;
	}

	static GameLevel loadLevel(int n, int lives, int armour, int score) throws Exception {
		RecordStore store = RecordStore.openRecordStore("gamesave", true);
		byte[] slot = {1, (byte) n, (byte) armour, (byte) lives, 1, 0, (byte) (score >> 8), (byte) score};
		store.setRecord(5, slot, 0, slot.length);
		store.closeRecordStore();
		SaveMenu.refreshSlots();
		select(toMenu(), 1);
		waitFor("the load list", 2000, () -> current() instanceof List);
		chooseSlot(4);
		waitFor("the level", 10000, () -> game.state instanceof GameLevel && current() == game);
		return level();
	}

	/** The level's objects of a kind, whether active or waiting in the grid. */
	static Vector find(GameLevel level, Class kind) {
		Vector found = new Vector();
		for (int i = 0; i < level.activeList.size(); i++)
			if (kind.isInstance(level.activeList.elementAt(i)))
				found.addElement(level.activeList.elementAt(i));
		for (int col = 0; col < level.buckets.length; col++)
			for (int i = 0; i < level.buckets[col][0].size(); i++)
				if (kind.isInstance(level.buckets[col][0].elementAt(i)))
					found.addElement(level.buckets[col][0].elementAt(i));
		return found;
	}

	/** The level's pickups of a type. */
	static Vector pickups(GameLevel level, int type) {
		Vector all = find(level, Missile.class), found = new Vector();
		for (int i = 0; i < all.size(); i++)
			if (((Missile) all.elementAt(i)).type == type)
				found.addElement(all.elementAt(i));
		return found;
	}

	/** Pages a text box until it closes. */
	static void closeMessage(GameLevel level) throws Exception {
		while (level.overlay != null)
			press(FIRE);
	}

	/**
	 * Walks right until the condition holds, paging signs and jumping over pits (the water at a
	 * level's end is left to the caller), as a player would.
	 */
	static void walkRight(GameLevel level, String what, Condition until) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		hold(RIGHT);
		while (!until.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out walking to " + what + " at " + level.player.posX + ","
						+ level.player.posY + " in state " + level.player.state);
			if (level.overlay != null) {
				release(RIGHT);
				closeMessage(level);
				hold(RIGHT);
			}
			int ahead = (level.player.posX + 16) / 16;
			if (level.player.state == 0 && !level.isSolid((byte) 0, ahead, level.mapRows - 1)
					&& ahead < level.mapCols - 6) {
				press(FIRE);
				sleep(300);
				press(FIRE);
				hold(RIGHT);
			}
			sleep(20);
		}
		release(RIGHT);
	}
}
