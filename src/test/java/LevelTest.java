/*
 * Drives whole play sessions on the running MIDlet. Most tests put a level into save slot 5
 * through startLevel, then hold and press keys. They poll the level's fields with waitFor until
 * the expected change shows or the wait times out. GameLevel's static lives, score, armour, weapon
 * and level counters outlive each test in the shared JVM, so each test sets the values it checks
 * through the slot it loads. A lambda may only read effectively final locals, which is why several
 * tests copy a reassigned level or ghost into a second local before waiting on it.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 3 to 9 and 16: a new game, play, pickups, enemies, dying, signs, boats and pause. */
public class LevelTest extends GameHarness {
	@Test
	public void newGameScrollsTheIntroThenLoadsLevelOne() throws Exception {
		// A non-zero index first, so the check below can only pass if a new game sets progress
		// back to level 0.
		GameLevel.levelIndex = 5;
		select(toMenu(), 0);
		waitFor("the intro", 2000, () -> game.state instanceof ScrollTextScreen);
		assertEquals("progress starts over", 0, GameLevel.levelIndex);
		sleep(300);
		press(FIRE);
		Vector seen = new Vector();
		// Each polled state class is recorded once, in order of first sight, until the level
		// appears; the list must read ScrollTextScreen, LoadingScreen, GameLevel.
		waitFor("level 1", 10000, () -> {
			if (!seen.contains(game.state.getClass()))
				seen.addElement(game.state.getClass());
			return game.state instanceof GameLevel;
		});
		assertEquals("the scroll rolls up, then the loading screen shows", 3, seen.size());
		assertSame(LoadingScreen.class, seen.elementAt(1));
		GameLevel level = level();
		// A new game opens level 1 with its name message up, whose first line is string 11 alone,
		// and starts with two lives.
		assertTrue(level.showingMessage);
		assertEquals(Strings.get(11), level.messageLines[0]);
		assertEquals(2, GameLevel.lives);
	}

	@Test
	public void playerWalksJumpsClimbsAndThrows() throws Exception {
		// Slot values: level 0, two lives, no armour, score 0.
		GameLevel level = startLevel(0, 2, 0, 0);
		walkRight(level, "the ladder", () -> level.player.posX >= 310);
		// scrollX goes negative as the view moves right; clampCamera(300, ...) gives 64 - 300 =
		// -236 in RulesTest, so passing x 310 takes it below -200.
		assertTrue("the camera follows", level.scrollX < -200);
		hold(UP);
		// State 3 is climbing and 0 standing; UP climbs to the platform at y 16 and DOWN back to
		// the ground at y 80.
		waitFor("the climb", 2000, () -> level.player.state == 3);
		waitFor("the platform", 5000, () -> level.player.state == 0 && level.player.posY == 16);
		release(UP);
		hold(DOWN);
		waitFor("the climb down", 5000, () -> level.player.state == 3);
		waitFor("the ground", 5000, () -> level.player.state == 0 && level.player.posY == 80);
		release(DOWN);
		// FIRE jumps: state 1 is airborne and jumpsLeft falls from 2 to 1, a second press in the
		// air takes it to 0, and landing gives back 2.
		press(FIRE);
		assertEquals(1, level.player.state);
		assertEquals(1, level.player.jumpsLeft);
		int top = level.player.posY;
		press(FIRE);
		assertEquals("a second jump in the air", 0, level.player.jumpsLeft);
		assertTrue(level.player.posY < top);
		waitFor("the landing", 3000, () -> level.player.state == 0 && level.player.jumpsLeft == 2);
		int x = level.player.posX;
		press(JUMP_LEFT);
		assertEquals(4, level.player.facing);
		waitFor("the landing", 3000, () -> level.player.state == 0);
		assertTrue(level.player.posX < x);
		// THROW lets go of the axe, which stops following its owner; a fresh one is handed back
		// within two seconds.
		GameObject axe = level.player.carried;
		press(THROW);
		assertNull(level.player.carried);
		assertFalse(axe.followingOwner);
		waitFor("a new axe", 2000, () -> level.player.carried != null);
		// Tile 14 swaps between leftAnim's frames; the frame showing now is noted so the wait can
		// see it change.
		int frame = level.tileImages[14] == level.leftAnim.frames[0] ? 0 : 1;
		waitFor("the water to animate", 2000, () -> level.tileImages[14] != level.leftAnim.frames[frame]);
	}

	@Test
	public void pickupsGivePointsLivesArmourAndWeapons() throws Exception {
		// Score 99, so the first point makes 100, which adds a life: 2 becomes 3.
		GameLevel level = startLevel(0, 2, 0, 99);
		walkRight(level, "the points", () -> GameLevel.score == 100);
		assertEquals("the 100th point gives a life", 3, GameLevel.lives);
		walkRight(level, "the armour", () -> GameLevel.armour == 1);
		level = startLevel(1, 2, 0, 0);
		// A final copy for the lambda below, since level is reassigned.
		GameLevel one = level;
		walkRight(level, "the weapon", () -> GameLevel.weaponLevel == 2);
		GameObject axe = level.player.carried;
		walkRight(level, "the axe upgrade", () -> GameLevel.axeLevel == 1);
		// Taking the upgrade kills the carried axe; the next one handed out has sprite 8's width.
		assertFalse("the old axe is let go", axe.alive);
		waitFor("the new kind of axe", 2000, () -> one.player.carried != null);
		assertEquals(level.getSprite((byte) 8).getWidth(), level.player.carried.getWidth());
		level = startLevel(2, 2, 0, 0);
		walkRight(level, "the second axe upgrade", () -> GameLevel.axeLevel == 2);
	}

	@Test
	public void enemiesMoveAttackAndDieByTheAxe() throws Exception {
		// Armour 9 soaks up the enemies' hits, which cost armour before lives, so the player
		// outlasts the test.
		GameLevel level = startLevel(1, 2, 9, 0);
		Ghost jumper = null, climber = null, shooter = null;
		Vector ghosts = find(level, Ghost.class);
		// Each kind is told by its flag; where a level has several of a kind, the last one found
		// is used.
		for (int i = 0; i < ghosts.size(); i++) {
			Ghost g = (Ghost) ghosts.elementAt(i);
			if (g.jumping) jumper = g;
			if (g.vertical) climber = g;
			if (g.patrolling) shooter = g;
		}
		Ghost fish = jumper, spider = climber, thrower = shooter;
		// The jumper must rise more than a 16-pixel tile above its start, then return to exactly
		// its start y.
		waitFor("the jumper to leap", 5000, () -> fish.posY < fish.startY - 16);
		waitFor("the jumper to come back", 5000, () -> fish.posY == fish.startY);
		// Objects wait in the grid until the player nears; the climber moves only once it is in
		// activeList.
		walkRight(level, "the climber", () -> level.activeList.contains(spider));
		int y = spider.posY;
		waitFor("the climber to move on the wall", 3000, () -> spider.posY > y);
		walkRight(level, "the shooter", () -> level.activeList.contains(thrower) && level.player.posX > 500);
		waitFor("the shooter to face the player", 3000, () -> thrower.direction == 4);
		// A shot is any object, active or in the grid, whose owner is the shooter.
		waitFor("a shot", 5000, () -> {
			Vector all = find(level, GameObject.class);
			for (int i = 0; i < all.size(); i++)
				if (((GameObject) all.elementAt(i)).owner == thrower)
					return true;
			return false;
		});

		GameLevel zero = startLevel(0, 2, 9, 0);
		Ghost troll = (Ghost) find(zero, Ghost.class).elementAt(0);
		walkRight(zero, "the walker", () -> troll.posX - zero.player.posX < 64);
		// Each hit lowers counter, so the wait ends on a hit or, after a miss, when the next axe
		// arrives; a hit that does not kill sets state 1, the blink.
		while (troll.alive) {
			int count = troll.counter;
			press(THROW);
			waitFor("a hit", 3000, () -> troll.counter < count || zero.player.carried != null);
			if (troll.counter < count && troll.alive)
				assertEquals("a hit makes it blink", 1, troll.state);
			waitFor("a new axe", 2000, () -> zero.player.carried != null);
		}
		// Moving pickups dropped by the dead walker: two, its hit count, which matches its counter
		// after the respawn below.
		int drops = 0;
		Vector pickups = find(zero, Missile.class);
		for (int i = 0; i < pickups.size(); i++)
			if (((Missile) pickups.elementAt(i)).moving)
				drops++;
		assertEquals("it drops its hit count of pickups", 2, drops);
		// Walking left takes the dead walker out of view, which brings it back alive with counter
		// 2.
		hold(LEFT);
		waitFor("the walker out of sight to respawn", 10000, () -> troll.alive);
		release(LEFT);
		assertEquals(2, troll.counter);
	}

	@Test
	public void hitsCostArmourThenLivesThenTheGame() throws Exception {
		// One life, no armour and 30 points: the second death ends the game with the score at
		// least 30.
		GameLevel level = startLevel(0, 1, 0, 30);
		walkRight(level, "the armour", () -> GameLevel.armour == 1);
		// The walker's hit takes the armour just picked up, which drops as a moving, blinking type
		// 6 pickup.
		walkRight(level, "the walker", () -> level.player.hurting);
		assertEquals(0, GameLevel.armour);
		Missile armour = (Missile) pickups(level, 6).elementAt(0);
		assertTrue("the armour drops away, blinking", armour.moving && armour.thrown);
		Player first = level.player;
		// Level 0's first column is water, so walking left ends in a fall; the restart makes a new
		// Player and lives drop from 1 to 0.
		hold(LEFT);
		waitFor("a fall off the screen to restart the level", 10000, () -> level.player != first);
		release(LEFT);
		assertEquals(0, GameLevel.lives);
		waitFor("the player on land", 10000, () -> level.spawnMarker == null && level.player.state == 0);
		hold(LEFT);
		// With no lives left the next fall gives state 1, game over, with string 40; the score is
		// kept as the high score and the menu follows.
		waitFor("game over", 10000, () -> level.state == 1);
		release(LEFT);
		assertEquals(Strings.get(40), level.messageLines[0]);
		assertTrue(GameLevel.score >= 30);
		assertEquals("the high score is kept", GameLevel.score, MainMenu.highScore);
		waitFor("the main menu", 5000, () -> game.state instanceof MainMenu);
	}

	@Test
	public void signOpensPagesAndCloses() throws Exception {
		GameLevel level = startLevel(3, 2, 0, 0);
		hold(RIGHT);
		waitFor("the sign", 5000, () -> level.overlay != null);
		release(RIGHT);
		MessageBox sign = level.overlay;
		// While the sign's box is open the level clock must not move.
		long clock = level.clock;
		sleep(300);
		assertEquals("play stands still", clock, level.clock);
		int pages = 0;
		// Counts FIRE presses until the box closes; two presses means two pages.
		while (level.overlay != null) {
			press(FIRE);
			pages++;
		}
		assertEquals("the controls text takes two pages", 2, pages);
		// Walking back over the sign must not reopen it, and with no box the clock runs.
		hold(LEFT);
		sleep(300);
		release(LEFT);
		hold(RIGHT);
		sleep(600);
		release(RIGHT);
		assertNull("it does not open again", level.overlay);
		assertTrue(level.clock > clock);
	}

	@Test
	public void boatsCarryThePlayerInAndOut() throws Exception {
		// Level 2 has a boat out but no boat in; in-boats are on levels 0, 3 and 6, out-boats on 2
		// and 5.
		GameLevel two = startLevel(2, 2, 9, 0);
		assertNull(two.spawnMarker);
		Bouncer exit = two.exitMarker;
		// walkRight stops jumping pits six columns before the map's end, so the jump to the boat
		// is made here.
		walkRight(two, "the shore", () -> two.player.posX >= (two.mapCols - 7) * 16 - 12);
		press(JUMP_RIGHT);
		waitFor("the exit boat", 3000, () -> two.player.hasCommand);
		assertEquals(Strings.get(41), two.messageLines[0]);
		// The boat sails a tile past its start with the player aboard, above y 96; leaving costs
		// no life.
		waitFor("the boat to sail", 3000, () -> exit.posX > exit.startX + 16);
		assertTrue("with the player aboard " + two.player.posX + "," + two.player.posY + " boat " + exit.posX + " " + exit.startX, two.player.posX > exit.startX + 16 && two.player.posY < 96);
		assertEquals(2, GameLevel.lives);
		waitFor("the save menu", 10000, () -> game.state instanceof SaveMenu);
		((SaveMenu) game.state).commandAction(((SaveMenu) game.state).backCommand, current());
		waitFor("the next level", 10000, () -> game.state instanceof GameLevel && game.state != two);
		GameLevel level = level();
		GameLevel three = level;
		Bouncer boat = level.spawnMarker;
		assertEquals(3, GameLevel.levelIndex);
		assertEquals(0, level.player.command);
		int x = level.player.posX;
		sleep(500);
		// In state 2 the player rides the boat; it then throws them ashore, airborne in state 1
		// and free of the script, to land on solid ground right of the boat.
		assertTrue("the boat carries the player", level.player.posX > x && level.player.state == 2);
		waitFor("the boat to throw the player ashore", 6000, () -> three.spawnMarker == null);
		assertEquals(1, level.player.state);
		assertFalse(level.player.hasCommand);
		waitFor("the landing", 3000, () -> three.player.state == 0);
		assertTrue(level.isSolid((byte) 0, level.player.posX / 16, level.mapRows - 1));
		assertTrue(boat.posX < level.player.posX);
	}

	@Test
	public void softKeyOrHidingPausesAndBackResumes() throws Exception {
		// SOFT_LEFT opens the main menu with the level as parent and stops the clock; SOFT_RIGHT
		// resumes.
		GameLevel level = startLevel(1, 2, 0, 0);
		press(SOFT_LEFT);
		waitFor("the in-game menu", 2000, () -> game.state instanceof MainMenu);
		MainMenu menu = (MainMenu) game.state;
		assertSame(level, menu.parent);
		long clock = level.clock;
		sleep(300);
		assertEquals(clock, level.clock);
		press(SOFT_RIGHT);
		assertSame(level, game.state);
		sleep(300);
		assertTrue("play goes on", level.clock > clock);
		// Another screen hides the canvas; when it returns the game has paused into the same
		// in-game menu.
		game.display.setCurrent(new Form("another application"));
		waitFor("the hidden canvas", 2000, () -> !game.isShown());
		game.display.setCurrent(game);
		waitFor("the in-game menu", 2000, () -> game.state instanceof MainMenu && game.isShown());
		assertSame(level, ((MainMenu) game.state).parent);
	}
}
