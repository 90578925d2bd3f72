import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sounds a level asks for, played through SoundPlayer as the sound option says. */
public class SoundTest {
	@Test
	public void levelSoundsStartPlayersOnlyWithSoundOn() throws Exception {
		// The sound question was answered yes; Battle.restart asks for sound 22.
		BattleTest.playFromMenu();
		Harness.waitFor("a started player", () -> started() != null);

		ResourceLoader.options[0] = 1;
		SoundPlayer.stopCurrent();
		int plays = plays();
		InLevelTest.openPauseMenu();
		Harness.choose(12, Harness.DOWN);
		Harness.choose(18, Harness.DOWN);
		BattleTest.playFromMenu();
		Thread.sleep(1500);
		assertNull(started());
		assertEquals(plays, plays());
	}

	/** The SoundPlayer whose media player is started, or null. */
	private static Object started() throws Exception {
		for (Object sound : (Object[]) StartupTest.field(SoundPlayer.class, "sounds")) {
			Player player = sound == null ? null : (Player) StartupTest.field(SoundPlayer.class, sound, "player");
			if (player != null && player.getState() == Player.STARTED) {
				return sound;
			}
		}
		return null;
	}

	/** How many times SoundPlayer has been asked to play, over every sound. */
	private static int plays() throws Exception {
		int plays = 0;
		for (Object sound : (Object[]) StartupTest.field(SoundPlayer.class, "sounds")) {
			plays += sound == null ? 0 : (Integer) StartupTest.field(SoundPlayer.class, sound, "playCount");
		}
		return plays;
	}
}
