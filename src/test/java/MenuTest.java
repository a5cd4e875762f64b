/*
 * Checks the start sequence and each main-menu item on the running MIDlet. Tests run in name
 * order. a_ must come first because it reads the splash the MIDlet opens on, and f_ must come last
 * because it ends the application, which the harness starts only once per class.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2 and 12 to 15: the start and the main menu's items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
	@Test
	public void a_startShowsLogoThenTitleWithMusicThenMenu() throws Exception {
		// Logo state 0 must still show after one second and give way to the title, state 1, within
		// two more.
		SplashScreen splash = (SplashScreen) game.state;
		assertEquals("the logo shows first", 0, splash.state);
		sleep(1000);
		assertEquals("the logo stays 1.5 s", 0, splash.state);
		waitFor("the title splash", 2000, () -> splash.state == 1);
		// In these tests music state 0 reads as playing and 1 as stopped.
		waitFor("the title music", 500, () -> GameCanvas.music[0].getState() == 0);
		boolean blink = splash.blinkOn;
		waitFor("press any key to blink", 1500, () -> splash.blinkOn != blink);
		// Any key leaves the title; a null parent marks a menu opened from the title rather than
		// from a level.
		press(LEFT);
		waitFor("the main menu", 2000, () -> game.state instanceof MainMenu);
		assertNull(((MainMenu) game.state).parent);
	}

	@Test
	public void b_menuPointerMovesAndWraps() throws Exception {
		// Seven items, with UP and DOWN wrapping between item 0 and item 6.
		MainMenu menu = toMenu();
		assertEquals(7, menu.menuItems.length);
		assertEquals(0, menu.selected);
		press(UP);
		assertEquals("up from the first item wraps to the last", 6, menu.selected);
		press(DOWN);
		assertEquals("down from the last item wraps to the first", 0, menu.selected);
		press(DOWN);
		press(DOWN);
		assertEquals(2, menu.selected);
		press(UP);
		assertEquals(1, menu.selected);
		// A move repaints only the pointer's column: from the last row it must leave no mark.
		Image full = Image.createImage(game.width, game.height), moved = Image.createImage(game.width, game.height);
		menu.selected = 0;
		menu.render(full.getGraphics());
		menu.selected = 6;
		menu.render(moved.getGraphics());
		menu.selected = 0;
		menu.pointerMoved = true;
		menu.render(moved.getGraphics());
		menu.pointerMoved = false;
		int width = menu.pointer.width, rows = game.height - 24;
		int[] fullColumn = new int[width * rows], movedColumn = new int[width * rows];
		full.getRGB(fullColumn, 0, width, 14, 24, width, rows);
		moved.getRGB(movedColumn, 0, width, 14, 24, width, rows);
		assertArrayEquals(fullColumn, movedColumn);
	}

	@Test
	public void c_highScoreShowsStoredScoreAndSurvivesRestart() throws Exception {
		// Saving 57 then 12 keeps 57; the in-memory value is cleared so loadSettings must read it
		// back.
		MainMenu.saveHighScore(57);
		MainMenu.saveHighScore(12);
		MainMenu.highScore = 0;
		MainMenu.loadSettings();
		assertEquals("the higher score is kept and read back at start", 57, MainMenu.highScore);
		MainMenu menu = toMenu();
		select(menu, 2);
		assertTrue(menu.showingScore);
		press(RIGHT);
		assertFalse("any key returns to the menu", menu.showingScore);
		assertSame(menu, game.state);
	}

	@Test
	public void d_settingsSavedReadBackAndMusicStops() throws Exception {
		MainMenu menu = toMenu();
		select(menu, 3);
		waitFor("the settings form", 2000, () -> current() == menu.settingsForm);
		assertTrue(menu.settingsGroup.isSelected(0));
		// Clearing items 0 and 2 leaves only effects on; Back stores that as 2 in record 1's first
		// byte and stops the music.
		menu.settingsGroup.setSelectedIndex(0, false);
		menu.settingsGroup.setSelectedIndex(2, false);
		menu.commandAction(menu.settingsBackCommand, menu.settingsForm);
		waitFor("the menu", 1000, () -> current() == game);
		assertFalse(GameCanvas.musicOn);
		assertEquals("turning music off stops it", 1, GameCanvas.music[0].getState());
		RecordStore store = RecordStore.openRecordStore("settings", false);
		assertEquals("effects only", 2, store.getRecord(1)[0]);
		store.closeRecordStore();
		// Both flags set true, so only loadSettings can make them false again.
		GameCanvas.musicOn = true;
		GameCanvas.vibrationOn = true;
		MainMenu.loadSettings();
		assertFalse(GameCanvas.musicOn);
		assertTrue(GameCanvas.sfxOn);
		assertFalse(GameCanvas.vibrationOn);
		// With music off, playMusic leaves track 0 stopped.
		GameCanvas.playMusic(0, 0);
		assertEquals("music stays off", 1, GameCanvas.music[0].getState());
	}

	@Test
	public void e_helpAndAboutShowTheirTextsAndGoBack() throws Exception {
		// Help's text starts with string 25; About is titled string 20 and its text starts with
		// string 10 and a version line; returnCommand goes back to the canvas.
		MainMenu menu = toMenu();
		select(menu, 4);
		waitFor("the help form", 2000, () -> current() instanceof Form);
		Form help = (Form) current();
		assertTrue(((StringItem) help.get(0)).getText().startsWith(Strings.get(25)));
		menu.commandAction(menu.returnCommand, help);
		waitFor("the menu", 1000, () -> current() == game);
		select(menu, 5);
		waitFor("the about form", 2000, () -> current() instanceof Form);
		Form about = (Form) current();
		assertEquals(Strings.get(20), about.getTitle());
		String text = ((StringItem) about.get(0)).getText();
		assertTrue(text, text.startsWith(Strings.get(10) + "\n1.0.0\n"));
		menu.commandAction(menu.returnCommand, about);
		waitFor("the menu", 1000, () -> current() == game);
	}

	@Test
	public void f_exitLeavesTheApplication() throws Exception {
		// The emulator drops the MIDlet's context once the exit item ends it.
		assertNotNull(org.microemu.MIDletBridge.getMIDletContext(GameMidlet.instance));
		select(toMenu(), 6);
		waitFor("the application to leave", 2000, () -> org.microemu.MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
	}
}
