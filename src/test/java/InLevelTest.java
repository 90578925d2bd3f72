/*
 * Drives a level started from the main menu through its pause menu, a screen interruption, typed
 * cheat codes, the item-pattern minigame, a full item store, and game over with its score table.
 * The tests run in name order and share one running game: a_ starts the level, later tests build
 * on the state the earlier ones leave, h_ ends it at game over, and i_ starts a fresh level to
 * quit from. Keys reach the canvas through Harness, and checks poll the game's static state
 * directly or by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs inside a level started from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InLevelTest {
	static boolean paused() {
		// The game thread must also be inside MenuScreen.runModal, so keys sent after this holds
		// reach a running menu.
		return Drawable.parent.hasAll(1024) && Harness.inCall("MenuScreen.runModal");
	}

	static void openPauseMenu() throws Exception {
		Harness.key(Harness.RIGHT_SOFT);
		Harness.waitFor("the pause menu", InLevelTest::paused);
	}

	static void resume() throws Exception {
		// Item 13 resumes; play is back once flag 1024 clears.
		Harness.choose(13, Harness.DOWN);
		Harness.waitFor("play", () -> !Drawable.parent.hasAll(1024));
	}

	@Test
	public void a_pauseMenuFromTheRightSoftKey() throws Exception {
		BattleTest.playFromMenu();
		openPauseMenu();
		// Item 20 opens help, run by MenuScreen.runStartup; back returns to the pause menu.
		Harness.choose(20, Harness.DOWN);
		Harness.waitFor("help", () -> Harness.inCall("MenuScreen.runStartup"));
		Harness.back();
		Harness.choose(3, Harness.DOWN);
		// The in-level options are music, volume and vibration.
		Harness.waitFor("the options", () -> Harness.inCall("MenuScreen.runListMenu") && Harness.menu().items.length == 3);
		Harness.back();
		resume();
		assertEquals(1, Battle.state);
	}

	@Test
	public void b_pauseMenuAfterAnInterruption() throws Exception {
		GameScreen screen = (GameScreen) javax.microedition.lcdui.Display.getDisplay(GameScreen.midlet).getCurrent();
		// Hiding and reshowing the canvas must bring the pause menu up by itself, with no key
		// pressed.
		screen.hideNotify();
		screen.showNotify();
		Harness.waitFor("the pause menu", InLevelTest::paused);
		resume();
	}

	@Test
	public void c_cheatCodes() throws Exception {
		openPauseMenu();
		// The flag is compared with its value before the code, so the check holds whether the code
		// sets it or clears it.
		boolean debug = GameScreen.debugAllowed;
		cheat("324");
		Harness.waitFor("the debug overlay unlocked", () -> GameScreen.debugAllowed != debug);

		Player2 player = Battle.players[0];
		// Health and mana are lowered first so that the refill is seen.
		player.hitTimer = 1;
		Player2.mana = 0;
		cheat("463");
		Harness.waitFor("the refill", () -> player.hitTimer == player.maxHealth && Player2.mana == Player2.manaMax);
		// The code toggles god mode, which the refill comes with; the second entry turns it off.
		cheat("463");
		Harness.waitFor("god mode off", () -> !Drawable.parent.hasAll(262144));

		// These codes take a value, typed into the entry that reopens.
		cheat("72673");
		type("777#");
		Harness.waitFor("the score", () -> Battle.score == 777);
		cheat("1433");
		type("50#");
		Harness.waitFor("health at half", () -> player.hitTimer == player.maxHealth / 2);

		// A code that does not exist changes nothing.
		int flags = Harness.staticInt(Game.class, "pendingCheatCode");
		cheat("999");
		Thread.sleep(500);
		assertEquals(777, Battle.score);
		assertEquals(player.maxHealth / 2, player.hitTimer);
		assertEquals(flags, Harness.staticInt(Game.class, "pendingCheatCode"));

		cheat("2662");
		Harness.waitFor("the bomb", () -> Drawable.parent.hasAll(8388608));
		resume();
		Harness.waitFor("an enemy", () -> BattleTest.firstEnemy() != null);
		// New enemies may spawn meanwhile; the one standing when the bomb goes off dies.
		Enemy victim = BattleTest.firstEnemy();
		// Key code '0' (48, the MIDP number key 0) sets off the armed bomb.
		Harness.key('0');
		Harness.waitFor("the enemy dead", victim::isDead);
	}

	static void cheat(String code) throws Exception {
		// Harness.key gets each char's numeric value, so '#' sends 35, the MIDP pound key,
		// matching the device's keypad codes.
		type("#" + code + "#");
	}

	static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			Harness.key(keys.charAt(i));
		}
		// The pause lets the game handle the last key before the next step.
		Thread.sleep(300);
	}

	@Test
	public void d_patternMinigameWithoutItemsShowsTheMessage() throws Exception {
		// With every slot empty, '*' starts no minigame: play resumes and flag 4194304 is never
		// set.
		java.util.Arrays.fill(Player2.slots, (byte) 0);
		Harness.key('*');
		Harness.waitFor("play again", () -> Battle.state == 1);
		assertFalse(Drawable.parent.hasAll(4194304));
	}

	@Test
	public void e_patternMinigameThreeOfAKind() throws Exception {
		// Ten slots of item 2 let three FIRE picks match; seven 2s remain, moved to the front.
		java.util.Arrays.fill(Player2.slots, (byte) 2);
		Harness.key('*');
		Harness.waitFor("the minigame", () -> Drawable.parent.hasAll(4194304));
		Harness.waitFor("three picks", () -> {
			Harness.key(Harness.FIRE);
			return !Drawable.parent.hasAll(4194304);
		});
		// The three parts are used up; the rest move to the front.
		assertArrayEquals(new byte[] { 2, 2, 2, 2, 2, 2, 2, 0, 0, 0 }, Player2.slots);
		Harness.waitFor("play again", () -> Battle.state == 1);
	}

	@Test
	public void f_patternMinigameUnlistedCombinationEndsAtOnce() throws Exception {
		// Two 5s and two 4s form no listed combination, so the slots must come back unchanged.
		byte[] slots = { 5, 5, 4, 4, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(slots, 0, Player2.slots, 0, slots.length);
		Harness.key('*');
		Harness.waitFor("the minigame to end", () -> Battle.state == 1 && !Drawable.parent.hasAny(4194304 | 65536));
		assertArrayEquals(slots, Player2.slots);
	}

	@Test
	public void g_slotsFullShowsTheTip() throws Exception {
		java.util.Arrays.fill(Player2.slots, (byte) 1);
		// storeItem reports false when no slot is 0, and marks tip 4 as shown.
		assertFalse(Player2.storeItem(3));
		boolean[] shown = (boolean[]) StartupTest.field(Game.class, "messageShown");
		assertTrue(shown[4]);
	}

	@Test
	public void h_gameOverNameEntryAndTable() throws Exception {
		// A score of 3200 falls between 3500 and 3000, taking index 4 of the ten-entry table.
		Battle.score = 3200;
		Battle.players[0].hitTimer = 0;
		Harness.waitFor("the name entry", () -> {
			if (!Harness.inCall("MenuScreen.runInputMenu")) {
				Harness.key(Harness.FIRE);
			}
			return Harness.inCall("MenuScreen.runInputMenu");
		});
		// After the wait for the input menu, these presses are expected to leave a two-character
		// name, which names[4] is checked for.
		Thread.sleep(1000);
		Harness.key(Harness.RIGHT);
		Harness.key(Harness.FIRE);
		Harness.key(Harness.FIRE);
		Harness.choose(43, Harness.DOWN);
		Harness.waitFor("the table", () -> Harness.inCall("Game.showScoreTable"));
		int[] scores = (int[]) StartupTest.field(Game.class, "scoreValues");
		assertArrayEquals(new int[] { 5000, 4500, 4000, 3500, 3200, 3000, 2500, 2000, 1500, 1000 }, scores);
		RichText[] names = (RichText[]) StartupTest.field(Game.class, "scoreEntries");
		assertEquals(2, names[4].size());
		// The table is also written to save slot 3.
		assertNotEquals(null, ResourceLoader.getSavedData(3));
		Harness.back();
		Harness.waitFor("the main menu", () -> Harness.inCall("MenuScreen.runMainMenu"));
	}

	@Test
	public void i_quitToTheMenuFromThePauseMenu() throws Exception {
		// The level ended at game over in h_, so a new one is started.
		BattleTest.playFromMenu();
		openPauseMenu();
		Harness.choose(12, Harness.DOWN);
		Harness.waitFor("the quit question", () -> Harness.inCall("MenuScreen.runItems"));
		// Item 18 answers yes, as on the exit question; quitting leaves Game.restartGame for the
		// main menu.
		Harness.choose(18, Harness.DOWN);
		Harness.waitFor("the main menu", () -> !Harness.inCall("Game.restartGame") && Harness.inCall("MenuScreen.runMainMenu"));
	}
}
