import org.junit.Test;

public class ExploreTest {
	@Test
	public void explore() throws Exception {
		Harness.startToMenu();
		System.out.println("EXP at menu");
		Harness.key(Harness.FIRE);
		Harness.waitFor("level", () -> Harness.inCall("Game.restartGame"));
		for (int t = 0; t < 120; t++) {
			Thread.sleep(500);
			StringBuilder b = new StringBuilder("EXP t=" + t + " battle=" + Battle.state + " game=" + Harness.staticInt(Game.class, "state") + " score=" + Battle.score + " hp=" + Battle.players[0].hitTimer + " px=" + Battle.players[0].posX + " py=" + Battle.players[0].posY);
			for (int i = 0; i < 5; i++) {
				Enemy e = Battle.enemies[i];
				if (e != null) b.append(" e" + i + "(" + e.hitTimer + "," + e.posX + "," + e.posY + ")");
			}
			System.out.println(b);
			if (t % 3 == 0) Harness.key(Harness.FIRE);
			if (t % 5 == 1) Harness.key(Harness.RIGHT);
		}
	}
}
