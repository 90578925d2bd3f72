import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The more-games item that the JAD's GMG properties turn on. */
public class MoreGamesTest {
	@Test
	public void itemAsksThenRequestsTheUrlAndCloses() throws Exception {
		final Vector<String> messages = new Vector<String>();
		org.microemu.app.ui.Message.addListener((level, title, text, thrown) -> messages.add(text));
		Harness.startToMenu("/gmg.jad");
		assertEquals(242, MenuScreen.commandCodes[7]);
		Harness.choose(242, Harness.RIGHT);
		Harness.waitFor("the question", () -> Harness.inCall("MenuScreen.runDialogChoice") && Harness.inCall("MenuScreen.runItems"));
		Harness.choose(18, Harness.DOWN);
		Harness.waitFor("the request", () -> messages.toString().contains("http://127.0.0.1:8080/more"));
		// GMG-AppState Close ends the MIDlet after the request.
		Harness.waitFor("the MIDlet to end", Harness::midletEnded);
	}
}
