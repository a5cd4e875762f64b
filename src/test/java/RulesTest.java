/*
 * Checks the rules under the jobs one at a time, calling the game's static helpers, a GameLevel
 * built without play, and the canvas key handlers. new GameLevel() loads the level named by
 * GameLevel.levelIndex, so each test sets that first. The loaded pak, the key bits and the weapon
 * levels are shared with other tests, so tests that change them put res0.pak, released keys and
 * the starting levels back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The rules the jobs rest on: the pak reader, sprite sheets, word wrap, save slots, keys, collision,
 * camera.
 */
public class RulesTest extends GameHarness {
	@Test
	public void pakEntriesReadInAnyOrderAndUnknownNamesGiveNull() throws Exception {
		// Entries read alike late, early or twice; an unknown name gives null, and loading res2
		// replaces res0's entries.
		GameCanvas.loadPak("/res0.pak");
		byte[] late = GameCanvas.readPakEntry("7.sound");
		byte[] early = GameCanvas.readPakEntry("numbers.png");
		byte[] next = GameCanvas.readPakEntry("anykey.png");
		assertArrayEquals(new byte[] {'S', 7}, late);
		// A PNG file's bytes 1 to 3 spell PNG.
		assertEquals("PNG", new String(early, 1, 3));
		assertEquals("PNG", new String(next, 1, 3));
		assertArrayEquals(late, GameCanvas.readPakEntry("7.sound"));
		assertArrayEquals(early, GameCanvas.readPakEntry("numbers.png"));
		assertNull(GameCanvas.readPakEntry("missing.png"));
		GameCanvas.loadPak("/res2.pak");
		assertNull("each pak has its own entries", GameCanvas.readPakEntry("numbers.png"));
		assertNotNull(GameCanvas.readPakEntry("8.map"));
	}

	@Test
	public void spriteSheetWithMoreTilesThanFramesLoads() throws Exception {
		// A pak of the digits sheet (ten 7x9 tiles) with a frame table of one frame: the last tile.
		GameCanvas.loadPak("/res0.pak");
		byte[][] entries = {GameCanvas.readPakEntry("numbers.png"), {1, 7, 9, 9, 0}};
		String[] names = {"sheet.png", "sheet.sprite"};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout written here: an int, then 64, which equals the directory's two 32-byte entries
		// (24 name bytes, an offset, a length), then the data. The data starts at 8 + 64 = 72, and
		// the second entry's offset is 72 plus the sheet's length.
		out.writeInt(0);
		out.writeInt(64);
		for (int i = 0, offset = 72; i < 2; offset += entries[i++].length) {
			out.write(Arrays.copyOf(names[i].getBytes("US-ASCII"), 24));
			out.writeInt(offset);
			out.writeInt(entries[i].length);
		}
		out.write(entries[0]);
		out.write(entries[1]);
		// Written beside the compiled class, which sits in the default package at the classpath
		// root, so /sheet.pak resolves as a resource.
		File classes = new File(RulesTest.class.getResource("RulesTest.class").toURI()).getParentFile();
		try (FileOutputStream file = new FileOutputStream(new File(classes, "sheet.pak"))) {
			file.write(bytes.toByteArray());
		}
		GameCanvas.loadPak("/sheet.pak");
		AnimatedSprite sprite = new AnimatedSprite("sheet");
		assertEquals(1, sprite.getFrameCount());
		assertEquals(7, sprite.getWidth());
		assertEquals(9, sprite.getHeight());
		// Puts back res0.pak, which the other tests read.
		GameCanvas.loadPak("/res0.pak");
	}

	@Test
	public void wrapBreaksAtSpacesNewlinesAndWideCharacters() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The width of "aaa bbb" fits those two words and no more, so "ccc" starts line two.
		int width = font.stringWidth("aaa bbb");
		assertArrayEquals(new String[] {"aaa bbb", "ccc"}, ScrollTextScreen.wrapText("aaa bbb ccc", width, font));
		assertArrayEquals("a newline breaks and is dropped", new String[] {"aaa", "bbb ccc"},
				ScrollTextScreen.wrapText("aaa\nbbb ccc", width, font));
		// A word wider than the line is split into pieces that each fit; joined back they give the
		// text with nothing lost.
		String[] cut = ScrollTextScreen.wrapText("aaaaaaaaaaaaaaaa b", width, font);
		assertEquals("an over-long word is cut", "aaaaaaaaaaaaaaaa b", String.join("", cut));
		for (int i = 0; i < cut.length; i++)
			assertTrue(cut[i], font.stringWidth(cut[i]) <= width);
		String wide = "\u4e00\u4e01\u4e02\u4e03\u4e04\u4e05\u4e06\u4e07\u4e08\u4e09";
		// A line three CJK characters wide takes exactly three, since these break between any two.
		String[] lines = ScrollTextScreen.wrapText(wide, font.stringWidth(wide.substring(0, 3)), font);
		assertEquals("wide characters break anywhere", wide, String.join("", lines));
		assertEquals(3, lines[0].length());
	}

	@Test
	public void saveSlotLayoutAndEmptyOrShortSlots() {
		// Slot layout: used flag, level, armour, lives, weapon level, axe level, then the score
		// high byte first, so {1, 2} gives 1 * 256 + 2 = 258. A first byte of 0, or a 3-byte slot,
		// gives false.
		assertTrue(SaveMenu.decodeSlot(new byte[] {1, 4, 3, 2, 1, 2, 1, 2}));
		assertEquals(4, SaveMenu.levelIndex);
		assertEquals(3, SaveMenu.armour);
		assertEquals(2, SaveMenu.lives);
		assertEquals(1, SaveMenu.weaponLevel);
		assertEquals(2, SaveMenu.axeLevel);
		assertEquals(258, SaveMenu.score);
		assertFalse("an empty slot", SaveMenu.decodeSlot(new byte[] {0}));
		assertFalse("a short slot", SaveMenu.decodeSlot(new byte[] {1, 4, 3}));
	}

	@Test
	public void keysKeepTheirOwnBitsAndUnmappedKeysChangeNothing() {
		// Releases all keys so bits left by other tests don't count. LEFT sets bit 4, FIRE 16 and
		// SOFT_LEFT 256; releasing one clears only its bit, and * and # change nothing.
		game.releaseKeys(-1);
		hold(LEFT);
		hold(FIRE);
		hold(SOFT_LEFT);
		assertEquals(4 | 16 | 256, game.keys);
		release(FIRE);
		assertEquals(4 | 256, game.keys);
		hold(Canvas.KEY_STAR);
		release(Canvas.KEY_POUND);
		assertEquals(4 | 256, game.keys);
		// UP maps to 1, RIGHT to 8 and FIRE to 16; the OR shows THROW, both jumps and SOFT_RIGHT
		// give 32, 64, 128 and 512 between them, not which gives which.
		assertEquals(1, game.getGameAction(game.getKeyCode(Canvas.UP)));
		assertEquals(8, game.getGameAction(game.getKeyCode(Canvas.RIGHT)));
		assertEquals(16, game.getGameAction(game.getKeyCode(Canvas.FIRE)));
		assertEquals(32 | 64 | 128 | 512, game.getGameAction(THROW) | game.getGameAction(JUMP_LEFT)
				| game.getGameAction(JUMP_RIGHT) | game.getGameAction(SOFT_RIGHT));
		game.releaseKeys(-1);
	}

	@Test
	public void collisionFlagsInsideAndOutsideTheMap() throws Exception {
		// At level 0, flag 0 is ground and is false on water and air, and flag 1 is ladder. Off
		// the map flags 0 and 1 are false and flag 3 is true. In level 1, flag 4 marks a climber's
		// wall.
		GameLevel.levelIndex = 0;
		GameLevel level = new GameLevel();
		assertTrue("ground", level.isSolid((byte) 0, 5, 6));
		assertFalse("water", level.isSolid((byte) 0, 0, 6));
		assertFalse("air", level.isSolid((byte) 0, 5, 3));
		assertTrue("ladder", level.isSolid((byte) 1, 20, 4));
		assertTrue("the ladder's top is ground too", level.isSolid((byte) 0, 20, 2) && level.isSolid((byte) 1, 20, 2));
		assertFalse(level.isSolid((byte) 0, -1, 6));
		assertFalse(level.isSolid((byte) 0, level.mapCols, 6));
		assertFalse(level.isSolid((byte) 1, 5, level.mapRows));
		assertTrue("outside, only flag 3 holds", level.isSolid((byte) 3, -1, 0));
		level.loadLevel(1, false);
		assertTrue("the wall a climber clings to", level.isSolid((byte) 4, 30, 3));
	}

	@Test
	public void reloadAfterDeathLeavesOutExtrasAlreadyTaken() throws Exception {
		// Level 1 has two extras; reloading with true once both levels are owned leaves them out,
		// while false puts them back. The levels are reset afterwards for other tests.
		GameLevel.levelIndex = 1;
		GameLevel level = new GameLevel();
		assertEquals(2, extras(level));
		GameLevel.weaponLevel = 2;
		GameLevel.axeLevel = 1;
		level.loadLevel(1, true);
		assertEquals(0, extras(level));
		level.loadLevel(1, false);
		assertEquals(2, extras(level));
		GameLevel.weaponLevel = 1;
		GameLevel.axeLevel = 0;
	}

	/** The weapon level and axe pickups in a level. */
	static int extras(GameLevel level) {
		return pickups(level, 7).size() + pickups(level, 8).size();
	}

	@Test
	public void everyLevelLoadsWithItsWayInAndOut() throws Exception {
		// All nine levels have seven rows, in-boats on 0, 3 and 6, out-boats on 2 and 5, and an
		// opening message starting with the land name chosen through tilesetOfLevel.
		GameLevel.levelIndex = 0;
		GameLevel level = new GameLevel();
		for (int n = 0; n < 9; n++) {
			level.loadLevel(n, false);
			assertEquals(7, level.mapRows);
			assertEquals("boat in", n % 3 == 0, level.spawnMarker != null);
			assertEquals("boat out", n == 2 || n == 5, level.exitMarker != null);
			assertEquals("the land's name", GameLevel.levelNames[GameLevel.tilesetOfLevel[n]],
					level.messageLines[0].substring(0, GameLevel.levelNames[GameLevel.tilesetOfLevel[n]].length()));
		}
	}

	@Test
	public void cameraStaysWithinTheMap() throws Exception {
		GameLevel.levelIndex = 0;
		GameLevel level = new GameLevel();
		// On the 128-pixel view, x 10 clamps to 0 and x 300 gives 64 - 300 = -236. x 10000 stops
		// at the map's right edge, 128 - mapPixelWidth, and a fixed camera then keeps that x.
		level.clampCamera(10, 10);
		assertEquals(0, level.scrollX);
		assertEquals(0, level.scrollY);
		level.clampCamera(300, 200);
		assertEquals(64 - 300, level.scrollX);
		assertEquals("a map as high as the view never scrolls", 0, level.scrollY);
		level.clampCamera(10000, 56);
		assertEquals(128 - level.mapPixelWidth, level.scrollX);
		level.cameraFixed = true;
		level.clampCamera(300, 56);
		assertEquals("a fixed camera holds its x", 128 - level.mapPixelWidth, level.scrollX);
	}
}
