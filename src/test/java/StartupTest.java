/*
 * Walks one run of the MIDlet from startup through the sound question, splash and title to the
 * main menu, then the score table, help, about and options screens. Name-ascending order runs a_
 * through g_ in sequence, and each test starts from the screen the previous one left, so none of
 * them can run alone. The harness drives the game with key presses and waits on which screen
 * methods are in the call stack. The back and field helpers are also used by other test classes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs from the program's start to the main menu and its screens, in the order Main runs
 * them, on one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
	@Test
	public void a_loadingThenSoundQuestionSetsMusic() throws Exception {
		Harness.start("/game.jad");
		// The bar is gone and the question is up; its yes item is selected first.
		assertTrue(Harness.inCall("Main.run") && Harness.inCall("MenuScreen.runItems"));
		// Row 18 is the yes answer. FIRE picks it, and the test then expects music option 0 and an
		// enabled sound option.
		assertEquals(18, Harness.menu().getSelectedItem().row);
		Harness.key(Harness.FIRE);
		Harness.waitFor("the splash", () -> !Harness.inCall("MenuScreen.runItems"));
		assertEquals(0, ResourceLoader.options[0]);
		assertTrue(ResourceLoader.isOptionEnabled(0));
	}

	@Test
	public void b_splashKeySkipsAFrame() throws Exception {
		Harness.waitFor("the splash", () -> GameScreen.currentScene instanceof AnimatedSprite);
		AnimatedSprite logo = (AnimatedSprite) GameScreen.currentScene;
		int frame = logo.frame;
		// Within 1.5 s the splash frame does not advance on its own; only the key moves it on.
		Thread.sleep(1500);
		assertEquals(frame, logo.frame);
		Harness.key(Harness.FIRE);
		Harness.waitFor("the next splash frame", () -> logo.frame != frame);
	}

	@Test
	public void c_titleThenMainMenuItems() throws Exception {
		Harness.startToMenu();
		// After six RIGHT presses over six items the selection is back on the first, 29, so the
		// main menu wraps around.
		int[] seen = new int[6];
		for (int i = 0; i < seen.length; i++) {
			seen[i] = Harness.menu().getSelectedItem().row;
			Harness.key(Harness.RIGHT);
		}
		assertArrayEquals(new int[] { 29, 38, 20, 3, 27, 2 }, seen);
		assertEquals(29, Harness.menu().getSelectedItem().row);
	}

	@Test
	public void d_highScoreTableShowsTheDefaults() throws Exception {
		Harness.choose(38, Harness.RIGHT);
		Harness.waitFor("the score table", () -> Harness.inCall("Game.showScoreTable"));
		// The field is read by reflection. The defaults fall from 5000 to 500 in steps of 500.
		int[] scores = (int[]) field(Game.class, "scoreValues");
		assertArrayEquals(new int[] { 5000, 4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000, 500 }, scores);
		back();
	}

	@Test
	public void e_helpPagesAndPatternList() throws Exception {
		Harness.choose(20, Harness.RIGHT);
		Harness.waitFor("help", () -> Harness.inCall("MenuScreen.runStartup"));
		// Pages 21 and 22 each open a message. After back, the test waits for the help menu again
		// before the next choose.
		for (int page = 21; page <= 22; page++) {
			Harness.choose(page, Harness.DOWN);
			Harness.waitFor("help page " + page, () -> Harness.inCall("MenuScreen.showMessage"));
			back();
			Harness.waitFor("the help menu", () -> !Harness.inCall("MenuScreen.showMessage"));
		}
		Harness.choose(23, Harness.DOWN);
		// The pattern list is recognised by its item count going above three.
		Harness.waitFor("the pattern list", () -> Harness.menu().items.length > 3);
		back();
		Harness.waitFor("the help menu", () -> Harness.menu().getSelectedItem() != null && Harness.menu().getSelectedItem().row == 23);
		back();
	}

	@Test
	public void f_aboutShowsNameAndVersion() throws Exception {
		Harness.choose(27, Harness.RIGHT);
		Harness.waitFor("about", () -> Harness.inCall("MenuScreen.runCommand"));
		// The about screen's text is held in RichText 65564, and its first line must show the
		// version string.
		Object[] lines = (Object[]) field(RichText.class, RichText.getById(65564), "images");
		assertEquals("1.0.0", Harness.text((RichText) lines[0]));
		back();
	}

	@Test
	public void g_optionsChangeAndReset() throws Exception {
		Harness.choose(3, Harness.RIGHT);
		Harness.waitFor("options", () -> Harness.inCall("MenuScreen.runListMenu"));
		Thread.sleep(1500);
		int music = ResourceLoader.options[0];
		Harness.key(Harness.RIGHT);
		assertNotEquals(music, ResourceLoader.options[0]);
		Harness.key(Harness.DOWN);
		int volume = ResourceLoader.options[1];
		Harness.key(Harness.RIGHT);
		// Volume steps through nine values, so RIGHT from 8 wraps to 0: (8 + 1) % 9 = 0. Music and
		// vibration are only checked to have changed.
		assertEquals((volume + 1) % 9, ResourceLoader.options[1]);
		Harness.key(Harness.DOWN);
		int vibration = ResourceLoader.options[2];
		Harness.key(Harness.RIGHT);
		assertNotEquals(vibration, ResourceLoader.options[2]);
		// The changes are saved: a fresh read of RMS gives them back.
		int[] changed = ResourceLoader.options.clone();
		// Reloading from RMS must give back the same values, showing that the key presses saved
		// the options.
		ResourceLoader.loadOptions(0);
		assertArrayEquals(changed, ResourceLoader.options);

		Harness.choose(4, Harness.DOWN);
		Harness.waitFor("the reset question", () -> Harness.inCall("MenuScreen.runItems"));
		// Answering yes (row 18) to the reset question must restore defaultOptions; the options
		// list, with four items, then comes back.
		Harness.choose(18, Harness.DOWN);
		Harness.waitFor("the reset", () -> !Harness.inCall("MenuScreen.runItems"));
		assertArrayEquals(ResourceLoader.defaultOptions, ResourceLoader.options);
		Harness.waitFor("the options list", () -> GameScreen.currentScene instanceof MenuScreen && Harness.menu().items.length == 4);
		back();
		Harness.waitFor("the main menu", () -> !Harness.inCall("MenuScreen.runListMenu"));
	}

	static void back() throws Exception {
		Harness.back();
	}

	static Object field(Class<?> type, String name) throws Exception {
		return field(type, null, name);
	}

	/**
	 * Reads a field whatever its access level. A null owner reads a static field, which is what
	 * the two-argument form passes.
	 */
	static Object field(Class<?> type, Object of, String name) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}
}
