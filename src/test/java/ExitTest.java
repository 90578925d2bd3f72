import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the main menu, and the settings and saves it writes. */
public class ExitTest {
	@Test
	public void exitConfirmsThenWritesSettingsAndSavesAndEnds() throws Exception {
		Harness.startToMenu();
		ResourceLoader.setOption(1, 7, 0, false, true);
		byte[] slot = { 2, 3, 1, 0 };
		ResourceLoader.saveData(0, slot, 0, slot.length);

		Harness.choose(2, Harness.RIGHT);
		Harness.waitFor("the exit question", () -> Harness.inCall("MenuScreen.runItems"));
		// The question starts on no, which returns to the menu.
		Harness.choose(19, Harness.DOWN);
		Harness.waitFor("the main menu", () -> !Harness.inCall("MenuScreen.runItems"));
		Harness.choose(2, Harness.RIGHT);
		Harness.waitFor("the exit question", () -> Harness.inCall("MenuScreen.runItems"));
		Harness.choose(18, Harness.DOWN);
		Harness.waitFor("the MIDlet to end", Harness::midletEnded);

		// A restart finds both in RMS: the caches are dropped and read again.
		Harness.forgetSettings();
		ResourceLoader.initStorage(0);
		assertEquals(7, ResourceLoader.options[1]);
		assertArrayEquals(slot, ResourceLoader.getSavedData(0));
		assertTrue(ResourceLoader.isOptionEnabled(0));
	}
}
