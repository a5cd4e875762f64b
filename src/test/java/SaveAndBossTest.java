/*
 * Plays a level's end into the save menu, loads that save back, and fights the boss. Tests run in
 * name order because b_ reads the slot and the seven lives that a_ saved.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10, 11 and 17: the level's end with the save menu, loading a game, and the boss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndBossTest extends GameHarness {
	/**
	 * Record ids start at 1, so slot n is record n + 1.
	 */
	static byte[] record(int slot) throws Exception {
		RecordStore store = RecordStore.openRecordStore("gamesave", false);
		byte[] data = store.getRecord(slot + 1);
		store.closeRecordStore();
		return data;
	}

	@Test
	public void a_levelEndSavesIntoASlotThenLoadsTheNextLevel() throws Exception {
		GameLevel level = startLevel(0, 2, 0, 0);
		// Reaching the goal sets level state 2, shows string 41 and gives the player command 8,
		// which walks them out.
		walkRight(level, "the goal", () -> level.state == 2);
		assertEquals(Strings.get(41), level.messageLines[0]);
		assertEquals("the player is walked out", 8, level.player.command);
		waitFor("the save menu", 10000, () -> game.state instanceof SaveMenu && current() instanceof List);
		SaveMenu menu = (SaveMenu) game.state;
		assertEquals(Strings.get(43), ((List) current()).getTitle());
		chooseSlot(0);
		// Slot 0 gets the next level, index 1, weapon 1, axe 0, and a score that fits the last
		// byte while below 256; its label counts slot and level from 1.
		assertArrayEquals(new byte[] {1, 1, GameLevel.armour, 2, 1, 0, 0, (byte) GameLevel.score}, record(0));
		assertEquals("1. Level 2", menu.slotList.getString(0));
		assertEquals("the saved alert", Strings.get(38), ((Alert) current()).getString());
		waitFor("the list", 3000, () -> current() == menu.slotList);
		// A used slot asks first: No keeps the saved lives at 2, Yes writes 7. Back then loads
		// index 1, whose message is string 11 plus " . 2".
		GameLevel.lives = 7;
		chooseSlot(0);
		waitFor("the overwrite question", 2000, () -> current() == menu.confirmForm);
		menu.commandAction(menu.noCommand, menu.confirmForm);
		waitFor("the list", 2000, () -> current() == menu.slotList);
		assertEquals("cancel keeps the old save", 2, record(0)[3]);
		chooseSlot(0);
		waitFor("the overwrite question", 2000, () -> current() == menu.confirmForm);
		menu.commandAction(menu.yesCommand, menu.confirmForm);
		assertEquals(7, record(0)[3]);
		menu.commandAction(menu.backCommand, menu.slotList);
		waitFor("the next level", 10000, () -> game.state instanceof GameLevel && game.state != level);
		assertEquals(1, GameLevel.levelIndex);
		assertEquals(Strings.get(11) + " . 2", level().messageLines[0]);
	}

	@Test
	public void b_loadListsSavedLevelsAndLoadsOne() throws Exception {
		// refreshSlots rereads the records; empty slot 1 shows string 34 and does nothing when
		// chosen.
		SaveMenu.refreshSlots();
		select(toMenu(), 1);
		waitFor("the load list", 2000, () -> current() instanceof List);
		SaveMenu menu = (SaveMenu) game.state;
		assertEquals("1. Level 2", menu.slotList.getString(0));
		assertEquals("2. " + Strings.get(34), menu.slotList.getString(1));
		chooseSlot(1);
		sleep(300);
		assertSame("an empty slot does nothing", menu, game.state);
		menu.commandAction(menu.backCommand, menu.slotList);
		waitFor("the menu", 2000, () -> game.state instanceof MainMenu && current() == game);
		// Set unlike the save, so the checks below pass only if loading replaces them.
		GameLevel.score = 0;
		GameLevel.lives = 0;
		GameLevel.armour = 3;
		select((MainMenu) game.state, 1);
		waitFor("the load list", 2000, () -> current() instanceof List);
		chooseSlot(0);
		waitFor("the saved level", 10000, () -> game.state instanceof GameLevel);
		assertEquals(1, GameLevel.levelIndex);
		assertEquals(7, GameLevel.lives);
		assertEquals(record(0)[7], GameLevel.score);
		assertEquals(record(0)[2], GameLevel.armour);
		assertEquals(1, GameLevel.weaponLevel);
		assertEquals(0, GameLevel.axeLevel);
	}

	@Test
	public void c_bossFightEndsWithTheEndingAndTheTitle() throws Exception {
		// Level 8 with armour 9; near the boss the player comes under command and the intro box
		// fixes the camera.
		GameLevel level = startLevel(8, 2, 9, 20);
		Boss boss = (Boss) find(level, Boss.class).elementAt(0);
		walkRight(level, "the boss", () -> level.player.hasCommand);
		waitFor("the boss's intro", 10000, () -> level.overlay != null);
		assertTrue(level.cameraFixed);
		closeMessage(level);
		int scroll = level.scrollX;
		waitFor("the boss to move", 2000, () -> boss.posY != boss.startY);
		// Each throw waits for sequenceIndex 1, the boss's open state, until hitPoints reach 0.
		while (boss.hitPoints > 0) {
			waitFor("the boss to open", 15000, () -> boss.sequenceIndex == 1);
			press(THROW);
			waitFor("a new axe", 2000, () -> level.player.carried != null);
		}
		assertEquals("the camera holds", scroll, level.scrollX);
		// After phase 4 the ending scrolls, the score becomes the high score, and FIRE leads to
		// the title, then the menu.
		waitFor("the boss to sink", 5000, () -> boss.phase == 4);
		waitFor("the ending", 5000, () -> game.state instanceof ScrollTextScreen);
		assertEquals(GameLevel.score, MainMenu.highScore);
		press(FIRE);
		waitFor("the title", 5000, () -> game.state instanceof SplashScreen);
		assertTrue(((SplashScreen) game.state).ready);
		press(FIRE);
		waitFor("the menu", 2000, () -> game.state instanceof MainMenu);
	}
}
