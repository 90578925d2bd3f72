import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level started from the main menu, and the battle rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static void playFromMenu() throws Exception {
		Harness.startToMenu();
		Harness.choose(29, Harness.RIGHT);
		Harness.waitFor("the level", () -> Harness.inCall("Game.restartGame") && Battle.state == 1);
	}

	@Test
	public void a_enemySpawnsIsHitDiesAndScores() throws Exception {
		playFromMenu();
		Player2 player = Battle.players[0];
		Harness.waitFor("an enemy to spawn", () -> firstEnemy() != null);
		// A swordsman is set down to the player's right; walking at it, the player strikes
		// whatever stands in reach.
		Enemy enemy = (Enemy) Battle.pickCombatant(4, 1, true);
		if (enemy == null) {
			Battle.endTurn();
			Harness.waitFor("a free slot", () -> (Battle.pickCombatant(4, 1, true)) != null);
			enemy = firstEnemy();
		}
		final Enemy target = enemy;
		target.posX = player.posX + Drawable.intToFixed(30);
		target.posY = player.posY;
		Harness.waitFor("the enemy to die", () -> {
			Harness.key(target.posX > player.posX ? Harness.RIGHT : Harness.LEFT);
			return target.isDead();
		});
		Harness.waitFor("the enemy's pay-out", () -> Battle.score > 0);
	}

	@Test
	public void b_slowMotionKeepsTheDivisorAtTwoOrMore() throws Exception {
		// No enemy is left to land a hit, whose hit-stop would change the divisor meanwhile.
		Battle.endTurn();
		Harness.waitFor("the enemies gone", () -> firstEnemy() == null && Battle.getTimeScale() == 1);
		Battle.startScreenEffect(4, 20, true);
		assertEquals(4, Battle.getTimeScale());
		assertTrue(Battle.slowMotion);
		// A hit-stop does not cut slow motion short.
		Battle.shakeHit();
		assertEquals(4, Battle.getTimeScale());
		Harness.waitFor("slow motion to end", () -> !Battle.slowMotion && Battle.getTimeScale() == 1);
	}

	@Test
	public void c_landingOnAPlatformAndPushedOff() throws Exception {
		Player2 player = Battle.players[0];
		// Nothing else may knock the player about meanwhile.
		Battle.endTurn();
		player.hitTimer = player.maxHealth;
		int top = player.posY - Drawable.intToFixed(30);
		int slot = Battle.platforms.length - 1;
		Battle.platforms[slot] = new int[17];
		int[] platform = Battle.platforms[slot];
		platform[0] = platform[5] = player.posX - Drawable.intToFixed(30);
		platform[1] = platform[7] = top;
		platform[2] = Drawable.intToFixed(60);
		platform[3] = 1;
		player.posY = top - Drawable.intToFixed(60);
		Harness.waitFor("the landing", () -> player.target == slot);
		assertEquals(platform[1] - Drawable.intToFixed(player.heightOffset), player.posY);
		// The landing pushed the platform down; it springs back to where it was.
		Harness.waitFor("the platform to settle", () -> platform[1] == top && platform[6] == 0);
		Battle.pushPlatform(-1, 0, 1000);

		player.posX = platform[0] + platform[2] + Drawable.intToFixed(10);
		// The player falls below its stand on the platform, to the ground or a lower platform.
		int stand = top - Drawable.intToFixed(player.heightOffset);
		Harness.waitFor("the fall off the platform", () -> player.target != slot && player.posY > stand);
		Battle.platforms[slot] = null;
	}

	@Test
	public void d_spawningIntoAFullSlotArray() throws Exception {
		Enemy[] enemies = Battle.enemies;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] == null) {
				enemies[i] = Battle.spawnEnemy(i, 11, 1);
			}
		}
		assertNull(Battle.pickCombatant(11, 1, true));
		enemies[3] = null;
		Combatant spawned = Battle.pickCombatant(11, 1, true);
		assertNotNull(spawned);
		assertSame(spawned, enemies[3]);
		Battle.endTurn();
	}

	@Test
	public void e_unitStatsAtALevel() {
		// Type 5's stat 7 is 50 in the table; upgrade 1 sets 30 and upgrade 2 sets 50 again.
		assertEquals(30, UnitTable.getStatAtLevel(5, 7, 1));
		assertEquals(50, UnitTable.getStatAtLevel(5, 7, 2));
		assertEquals(3, UnitTable.getStatAtLevel(5, 10, 3));
		// Stat 3 (speed) is scaled by the level's percentage unless an upgrade sets it.
		assertEquals(200 * Battle.hitRanges[1] / 100, UnitTable.getStatAtLevel(4, 3, 2));
	}

	@Test
	public void e2_projectilesAndDropsFly() throws Exception {
		Player2 player = Battle.players[0];
		Battle.endTurn();
		// A star thrown by an enemy at the player's team flies and wears out.
		Combatant thrower = Battle.spawnEnemy(0, 6, 1);
		Battle.spawnProjectile(player.posX + Drawable.intToFixed(150), player.posY, -Drawable.intToFixed(4), 0, Battle.players, 10, 19, thrower);
		assertTrue(active("effects", Bouncer.class) > 0);
		Harness.waitFor("the star's flight to end", () -> active("effects", Bouncer.class) == 0);
		Battle.spawnDrop(player, 1, 2);
		Harness.waitFor("a falling pickup", () -> active("particles", Projectile.class) > 0);
	}

	@Test(timeout = 20000)
	public void e3_aimedShotAtAFoeAtPointBlank() throws Exception {
		Battle.endTurn();
		// Kind 8 aims its shots at the foe it tracks; a foe standing where it stands still gets
		// one, and the game goes on. Neither unit is in the level's arrays, so only this test
		// moves them.
		Enemy archer = Battle.spawnEnemy(1, 8, 1);
		Enemy foe = Battle.spawnEnemy(2, 4, 1);
		for (int tick = 0; tick < 30; tick++) {
			archer.think();
		}
		archer.trackedFoe = foe;
		int before = active("effects", Bouncer.class);
		archer.setState(9, 0);
		for (int tick = 0; tick < 30 && active("effects", Bouncer.class) == before; tick++) {
			foe.posX = archer.posX;
			foe.posY = archer.posY;
			archer.think();
		}
		assertTrue(active("effects", Bouncer.class) > before);
	}

	@Test
	public void e4_enemySensesAFarFoeAndTheWall() throws Exception {
		Battle.endTurn();
		// A swordsman by the right wall tracks a foe by the left wall on a ledge 60 pixels up,
		// more than 180 pixels off.
		Enemy enemy = Battle.spawnEnemy(1, 4, 1);
		Enemy foe = Battle.spawnEnemy(2, 4, 1);
		foe.posX = Battle.leftBound;
		foe.posY = enemy.posY - Drawable.intToFixed(60);
		enemy.trackedFoe = foe;
		enemy.updateBounds();
		// Its box then ends a pixel short of the wall, well inside 30 percent of its width.
		enemy.posX = enemy.posX + Battle.rightBound - Drawable.intToFixed(1) - enemy.bounds[2];
		enemy.animate();
		int distX = (Integer) StartupTest.field(Enemy.class, enemy, "distX");
		int distY = (Integer) StartupTest.field(Enemy.class, enemy, "distY");
		int distance = (Integer) StartupTest.field(Enemy.class, enemy, "distance");
		assertTrue(distX > Drawable.intToFixed(150) && distY > Drawable.intToFixed(50));
		assertTrue(distance > distX && distance > distY && distance < distX + distY);
		assertTrue((Boolean) StartupTest.field(Enemy.class, enemy, "atEdge"));
	}

	static int active(String pool, Class<?> type) throws Exception {
		Object[] items = (Object[]) StartupTest.field(Battle.class, pool);
		int count = 0;
		for (Object item : items) {
			if (item != null && type.getDeclaredField("active").getBoolean(item)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void f_playerDeathLeadsToGameOverAndTheMenu() throws Exception {
		Battle.players[0].hitTimer = 0;
		Harness.waitFor("game over", () -> Harness.staticInt(Game.class, "state") == 10);
		Harness.waitFor("the game-over screen", () -> Harness.inCall("MenuScreen.runModal"));
		Harness.waitFor("the main menu", () -> {
			Harness.key(Harness.FIRE);
			return Harness.inCall("MenuScreen.runMainMenu");
		});
	}

	static Enemy firstEnemy() {
		for (int i = 0; i < Battle.enemies.length; i++) {
			if (Battle.enemies[i] != null && !Battle.enemies[i].isDead()) {
				return Battle.enemies[i];
			}
		}
		return null;
	}
}
