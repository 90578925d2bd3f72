import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A demo more-games setting without all three URLs leaves the item out. */
public class MoreGamesInvalidTest {
	@Test
	public void missingUrlLeavesTheItemOut() throws Exception {
		Harness.startToMenu("/gmg-invalid.jad");
		assertEquals(GameScreen.MODE_OFF, GameScreen.moreGamesMode);
		assertEquals(-1, MenuScreen.commandCodes[7]);
		for (int i = 0; i < 7; i++) {
			assertEquals(false, Harness.menu().getSelectedItem().row == 242);
			Harness.key(Harness.RIGHT);
		}
	}
}
