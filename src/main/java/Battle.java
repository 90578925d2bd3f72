/*
 * Runs a single fight scene entirely through static state, with a thin Drawable instance that
 * plugs update and paint into the engine loop. restart must run first: it creates the enemy,
 * projectile and pickup pools, resets counters, builds a 3x3 set of spawn points and clears the
 * platform grid. Each update then works through five steps in order: it advances the fight state,
 * moves popups and floating score counters, retires dead enemies into pickups and counters, and
 * steps the combatants, whose motion is divided by the time scale. Last, it spawns enemies and
 * grows platforms on an 18-column grid, then points the camera at the player. paint draws the
 * same shared arrays in layers, and the load methods fill the shared sprites table that
 * spawnEnemy and paint read from.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all Battle instances share one fight; update and paint must not run
 * until restart has built the pools.
 */
final class Battle extends Drawable {
	/** Jump strength per jump stat; index 0 is no jump. */
	static final int[] jumpTable = { 0, 10, 23, 25, 27, 30, 32, 34, 37 };
	/** Remaining action ticks at which a status icon's blink period grows by one. */
	static final int[] blinkThresholds = { 45, 67, 100, 150, 225 };
	/** Damage taken by enemies, in percent, per difficulty. */
	static final int[] attackDelays = { 125, 110, 100, 90, 80 };
	/** Damage taken by players, in percent, per difficulty; also a unit's speed per level. */
	static final int[] hitRanges = { 65, 80, 100, 120, 145 };
	static final int[] spawnWeights = { 20, 40, 60, 100, 150 };

	static final int tileSize = (Drawable.intToFixed(3) / 2) * 35 / 48;
	/** Scroll margin beyond the walls. */
	static final int spread = Drawable.intToFixed(50);

	/** Size of an enemy's off-screen arrow, computed by the first Enemy that needs it. */
	static int barScale;

	/**
	 * Camera lead distances, computed in restart from GameScreen.width: one eighth of the width
	 * normally and one quarter while the player is stunned, applied only in state 1.
	 */
	private static int normalOffset;
	private static int altOffset;

	/**
	 * Candidates for loadLevel; each is loaded only when UnitTable.isAvailable accepts it.
	 */
	private static short[] permanentIds = { 4, 15, 6, 11, 19, 5 };

	static {
		String[] debugLabels = { "Hiro", "Futo", "Suzume", "Wirl wind", "Sword", "Spear", "Assassin", "Captain",
				"Flying", "Ashida", "Ashida on dragon", "Barrel", "Lamp", "Egg", "Ghost", "Crate", "Bat", "", "",
				"Ninja star", "Dart", "Fireball", "Ghostball", "Combo", "Pickups", "Platform bamboo", "Platform snow",
				"Platform fortress", "Quick menu", "Combatant effects" };
	}

	/**
	 * Four popup slots in world fixed point; a Y of -toFixed(1000) marks a slot as parked, and
	 * update integrates popupVelocity with popupGravity every frame.
	 */
	private static int[] popupX = new int[4];
	private static int[] popupY = new int[4];
	private static int[] popupAge = new int[4];
	private static int[] popupVelocity = new int[4];

	/**
	 * Once true, the combo is full and the special is ready: tryAddPopup returns early until
	 * resetPopups clears it again.
	 */
	static boolean showHelper = false;

	/**
	 * Set by resetPopups and cleared at the start of every update, so it stays true only from a
	 * reset until the next frame begins.
	 */
	static boolean pendingConfirm = false;

	/**
	 * Frames since the last reset; update increments it first, and only restart and the 6-to-7
	 * transition set it back to zero.
	 */
	static int stateTimer = 0;

	/**
	 * Three floating score counters; laneEnemies holds the value shown, and 0 means the slot is
	 * free and is neither moved nor drawn.
	 */
	private static int[] laneX = new int[3];
	private static int[] laneY = new int[3];
	private static int[] laneVelX = new int[3];
	private static int[] laneVelY = new int[3];
	private static int[] laneEnemies = new int[3];

	/**
	 * Round-robin start positions for the free-slot searches in spawnProjectile and the pickup
	 * launch in spawnDrop.
	 */
	private static int effectCursor = 0;
	private static int particleCursor = 0;

	/**
	 * The arena spans -105 to 105 in fixed point; spawned enemies are clamped to it, and particle
	 * targets are picked from its middle half.
	 */
	static final int leftBound = -Drawable.intToFixed(105);
	static final int rightBound = Drawable.intToFixed(105);
	/**
	 * Width of one of the 18 grid columns, also used as row height so cells are square; the
	 * integer division truncates, so 18 columns can fall slightly short of rightBound.
	 */
	private static int columnWidth = (rightBound - leftBound) / 18;
	/** Cap on every velocity, and on jump and throw speeds. */
	static final int maxVelocity = (Drawable.intToFixed(12) << 7) / 92;

	/**
	 * Projectiles (7), pickups (5) and enemies (5) are fixed-size slot arrays; the loops in update
	 * and paint hard-code these lengths, so resizing an array means changing those bounds too.
	 * enemies stays the same array object across restarts, because each player keeps it as its
	 * target list.
	 */
	private static Bouncer[] effects;
	private static Projectile[] particles;
	static Enemy[] enemies = new Enemy[5];
	static Player2[] players;
	static int activePlayer = 0;
	/** Ticks each enemy slot has been dead, before it pays out. */
	private static int[] deadTicks = new int[5];
	/** Ticks before the spawner rolls again, set from the last spawned enemy's spawnDelay. */
	private static int spawnWait;

	private static int[][] spawnPoints;
	/**
	 * Platform records of 17 ints: [0]/[1] current x/y, [2] width, [3] tile type, [4]/[6]
	 * velocity x/y, [5]/[7] origin x/y, [13] left end cap, [14] right end cap, [15] set only when
	 * neither cap was cleared. Rows may be null; the array never is.
	 */
	static int[][] platforms = new int[30][];

	/**
	 * Indexed by sprite id: 0 the player, 4 to 16 the enemy kinds, 19 to 22 the projectiles, 23 the
	 * popup frames, 24 + Game.world the platform tiles and 29 the status icons.
	 */
	static CharFont sprites[] = new CharFont[30];

	/**
	 * Every velocity, acceleration, fade and life change is divided by the time scale, which is
	 * frameSkip for slowLeft more updates and then returns to 1. While slowMotion is on it is at
	 * least 2, and the player runs at half the slow-down.
	 */
	private static int frameSkip = 1;
	private static int slowLeft = 0;
	private static boolean allowSlowdown = true;
	static boolean slowMotion = false;
	/** Battle ticks since restart. */
	static int frameCount = 0;

	static int killCount = 0;

	/** Distance in pixels that ranged enemies keep from their foe; farther counts as far away. */
	static int approachDistance;

	/**
	 * Carries score between deaths: each whole 100 launches one pickup, so 250 launches two and
	 * leaves 50 for the next kill.
	 */
	private static int pendingScore = 0;

	private static int[][] levelData;

	private static int maxRows = 25;

	/**
	 * Gravity values are set in restart, scaled from a 220-pixel-high reference screen.
	 */
	private static int popupGravity;
	/** 4 intro, 1 playing, 6 player dead, 7 end, 8 paused or in the minigame. */
	static int state;
	/** A mode of 3 holds the player's input; no part of this version sets it. */
	static int mode;
	/**
	 * Filled lazily in update as 15% of screen height; 0 means not yet computed.
	 */
	private static int groundThreshold;
	private static int laneGravity;

	/** The running score, which feeds the high-score table. */
	static int score;
	/** 1-based index into the damage tables, following Game.difficulty. */
	static int difficulty = 1;
	static int speedScale = 100;
	static int pushStrength = Drawable.intToFixed(1);
	/** Longest ranged attack, in pixels. */
	static int rangedReach = 150;
	/**
	 * Per action 0 to 6, for players [0] and others [1], the {min, max} ticks that the action
	 * lasts: 0 stunned, 1 charmed, 3 melee aura, 5 wave, 6 the wave's return.
	 */
	static int[][][] actionDurations = {
		{ { 20, 30 }, { 40, 60 } }, { { 60, 80 }, { 100, 140 } }, { { 10, 20 }, { 10, 20 } },
		{ { 60, 80 }, { 60, 80 } }, { { 10, 20 }, { 10, 20 } }, { { 30, 40 }, { 30, 40 } },
		{ { 30, 40 }, { 30, 40 } } };
	/** The player's shield pool, which absorbs damage until it breaks. */
	static int shieldPoints;
	static boolean shieldBroken;
	/** Attack voice 40 + voiceSet plays while below 3, at most every 20 frames. */
	static int voiceSet = 0;
	static int lastVoiceFrame;
	/**
	 * Successful spawn rolls so far; it drives enemy weights, difficultyLevel, waveNumber and
	 * platform growth.
	 */
	private static int spawnAttempts;
	/**
	 * Upper bound on busy enemies the spawner aims for.
	 */
	private static int difficultyLevel;
	static int waveNumber;
	private static int titleWidth;
	private static int segmentCount;
	/**
	 * maxRows x 18 occupancy map; -1 is empty, otherwise the cell holds the index into platforms
	 * of the platform covering it.
	 */
	private static int[][] grid;

	/**
	 * Scratch table of per-label spawn weights, indexed 4..16.
	 */
	private static int[] weights = new int[17];
	/**
	 * Extra sprite ids that collectSpriteIds pulls in for sprite ids 9 and 10.
	 */
	private static int[] linkedIds = { 11, 13 };
	static int fadeStep = 4;

	/**
	 * Left edge of grid column col; for example, column 9 starts at leftBound + 9 * columnWidth,
	 * roughly the arena's centre.
	 */
	private static int columnX(int col) {
		return leftBound + col * columnWidth;
	}

	/**
	 * Row 0 sits one cell above the player's feet (baseY plus height offset), and each higher row
	 * number subtracts another columnWidth.
	 */
	private static int rowY(int row) {
		return Game.baseY + Drawable.intToFixed(Game.playerStats[0].heightOffset) - (row + 1) * columnWidth;
	}

	static void restart() {
		// Every fight starts with empty projectile and pickup pools; the enemies array is emptied
		// below but kept.
		effects = new Bouncer[7];
		particles = new Projectile[5];

		Game.getWorldRenderer();
		Shaker.resumeRender();

		SoundPlayer.requestPlay(6553622, 0);
		killCount = 0;
		state = 4;
		stateTimer = 0;
		frameCount = 0;
		spawnWait = 0;
		shieldPoints = 0;
		shieldBroken = false;
		normalOffset = Drawable.intToFixed(GameScreen.width / 8);
		altOffset = Drawable.intToFixed(GameScreen.width / 4);
		approachDistance = GameScreen.width * 62 / 100;

		for (int playerIndex = 0; playerIndex < Game.playerStats.length; playerIndex++) {
			// The player keeps a reference to this array, so enemies placed in its slots later
			// are seen as targets without further wiring.
			Game.playerStats[playerIndex].targets = enemies;
			Game.playerStats[playerIndex].ageTicks = 0;
		}

		players = Game.playerStats;

		// The player stands on the ground line and faces right.
		Game.playerStats[0].posX = 0;
		Game.playerStats[0].posY = Game.baseY;
		Game.playerStats[0].setFacing(1);

		// col * 17 / 2 gives columns 0, 8 and 17, and row * 19 / 2 gives rows 0, 9 and 19; adding
		// half a cell puts each of the nine points at a cell centre.
		spawnPoints = new int[9][2];
		int spawnIndex = 0;
		for (int col = 0; col < 3; col++) {
			for (int row = 0; row < 3; row++) {
				int gridCol = col * 17 / 2;
				int gridRow = row * 19 / 2;
				spawnPoints[spawnIndex][0] = columnX(gridCol) + columnWidth / 2;
				spawnPoints[spawnIndex][1] = rowY(gridRow) + columnWidth / 2;
				spawnIndex++;
			}
		}

		levelData = new int[][] {};

		spawnAttempts = 0;
		score = 0;
		// Kept in whole pixels so paint can centre the score on screen.
		titleWidth = Drawable.drawNumber(null, 0, 6, 0, 0, Game.gameImages[3], true);
		difficultyLevel = 1;
		waveNumber = 1;
		segmentCount = 0;
		platforms = new int[30][];
		// Every cell starts at -1, so the first platform the spawner grows finds no neighbours.
		grid = new int[maxRows][18];
		for (int row = 0; row < maxRows; row++) {
			for (int col = 0; col < 18; col++) {
				grid[row][col] = -1;
			}
		}
		Game.difficulty = 0;
		difficulty = 1;

		for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
			enemies[enemyIndex] = null;
			deadTicks[enemyIndex] = 0;
		}

		if (!Game.gameStarted && levelData.length > 0) {
			platforms = new int[levelData.length][17];
			for (int levelIndex = 0; levelIndex < levelData.length; levelIndex++) {
				platforms[levelIndex][3] = levelData[levelIndex][3];
				platforms[levelIndex][5] = levelData[levelIndex][0];
				platforms[levelIndex][7] = levelData[levelIndex][1];
				// Round the width to the nearest multiple of 35, at least 35.
				int width = Drawable.fixedToInt(levelData[levelIndex][2]);
				// For example, 52 becomes 35 because 52 % 35 is 17, not above 17, while 53 rounds
				// up to 70.
				int widthFixed = width / 35 * 35;
				if (width % 35 > 17) {
					widthFixed += 35;
				}
				if (widthFixed == 0) {
					widthFixed = 35;
				}
				// A type-1 record that rounds to a single 35-wide piece becomes type 2, which draw
				// paints as one frame with no caps.
				if (widthFixed == 35 && platforms[levelIndex][3] == 1) {
					platforms[levelIndex][3] = 2;
				}
				platforms[levelIndex][2] = Drawable.intToFixed(widthFixed);
				platforms[levelIndex][0] = platforms[levelIndex][5];
				platforms[levelIndex][1] = platforms[levelIndex][7];
			}

			// Two records on the same row that touch lose the facing caps: when this one reaches
			// the other's start it drops [14], and when it starts inside the other it drops [13];
			// a type 2 then reverts to 1 so its caps can be drawn.
			for (int segIndex = 0; segIndex < platforms.length; segIndex++) {
				platforms[segIndex][13] = 1;
				platforms[segIndex][14] = 1;
				platforms[segIndex][15] = 1;
				for (int otherIndex = 0; otherIndex < platforms.length; otherIndex++) {
					if (segIndex != otherIndex && platforms[segIndex][1] == platforms[otherIndex][1]) {
						if (platforms[segIndex][0] <= platforms[otherIndex][0]
								&& platforms[segIndex][0] + platforms[segIndex][2] >= platforms[otherIndex][0]) {
							platforms[segIndex][14] = 0;
							platforms[segIndex][15] = 0;
							if (platforms[segIndex][3] == 2) {
								platforms[segIndex][3] = 1;
							}
						}
						if (platforms[segIndex][0] >= platforms[otherIndex][0]
								&& platforms[otherIndex][0] + platforms[otherIndex][2] >= platforms[segIndex][0]) {
							platforms[segIndex][13] = 0;
							platforms[segIndex][15] = 0;
							if (platforms[segIndex][3] == 2) {
								platforms[segIndex][3] = 1;
							}
						}
					}
				}
			}
		}

		resetPopups();

		showHelper = false;
		// Scaled from a 220-pixel reference screen: -50 at height 220 and -100 at height 440.
		popupGravity = -50 * GameScreen.height / 220;

		for (int laneIndex = 0; laneIndex < 3; laneIndex++) {
			laneEnemies[laneIndex] = 0;
		}

		// Scaled the same way: -350 at height 220.
		laneGravity = -350 * GameScreen.height / 220;
		frameSkip = 1;
		fadeStep = 4;
	}

	/**
	 * Type 7 platforms are icy: a combatant standing on one keeps more of its speed.
	 */
	static boolean isIcyPlatform(int segmentIndex) {
		if (platforms[segmentIndex][3] == 7) {
			return true;
		}
		return false;
	}

	/**
	 * Gives a platform an impulse; update springs it back to its origin. A platform index below
	 * 0, a jump from the ground, does nothing.
	 */
	static void pushPlatform(int platform, int dx, int dy) {
		if (platform < 0 || platforms[platform] == null) {
			return;
		}
		platforms[platform][4] += dx;
		platforms[platform][6] += dy;
	}

	/**
	 * A sparking projectile crossing a platform throws sparks from its top at x and knocks it
	 * down.
	 */
	static void setSegmentTarget(int platform, int x) {
		int[] spot = { x - Drawable.intToFixed(4), platforms[platform][1] - Drawable.intToFixed(2), x + Drawable.intToFixed(4),
				platforms[platform][1] };
		Effects.spawnEffect(9, Effects.paletteOrangeRed, 6, spot, 0, -Drawable.intToFixed(2));
		pushPlatform(platform, 0, maxVelocity / 4);
	}

	/**
	 * A charge landing on a platform slams it down and throws up everyone standing on it.
	 */
	static void onPlatformStrike(int platform, Combatant[] targets) {
		pushPlatform(platform, 0, maxVelocity / 2);
		for (int index = 0; index < targets.length; index++) {
			if (targets[index] != null && targets[index].target == platform) {
				targets[index].verticalVelocity = -maxVelocity / 2;
			}
		}
	}

	static void assignTarget(Combatant source, Combatant target) {
		target.posX = source.posX;
		target.posY = source.posY + Drawable.intToFixed(source.heightOffset - target.heightOffset);
		target.horizontalVelocity = source.horizontalVelocity;
		target.verticalVelocity = source.verticalVelocity;
		target.setFacing(source.facing);
	}

	/**
	 * Called before and after a combatant jumps to a new place; the battle keeps no per-position
	 * state, so there is nothing to update.
	 */
	static void refreshPosition(Combatant combatant) {
	}

	/**
	 * The time divisor: at least 1, and at least 2 while slowMotion is on.
	 */
	static int getTimeScale() {
		return frameSkip;
	}

	/**
	 * Slows the battle to 1/scale for duration ticks; with slow set, the player runs at half the
	 * slow-down and leaves a trail.
	 */
	static void startScreenEffect(int scale, int duration, boolean slow) {
		frameSkip = Math.max(scale, slow ? 2 : 1);
		slowLeft = duration;
		slowMotion = slow;
	}

	final void update() {
		// Clearing this first means a resetPopups call made during this update stays visible until
		// the next frame.
		pendingConfirm = false;
		stateTimer++;
		frameCount++;

		// stateTimer is not reset on entering state 1, so it keeps counting from the intro.
		if (state == 4 && stateTimer > 15 && !Drawable.parent.hasAll(2097152) && state != 8) {
			Game.showSequenceDialog();
			Game.resetBars();
			state = 1;
		}

		// State 8 holds while the pattern minigame is asked for or runs, and ends with it.
		if (state == 8 && !Drawable.parent.hasAny(4194304 | 65536)) {
			state = 1;
		}

		// State 6 holds for five frames, then 7 restarts the tick count.
		if (state == 6 && stateTimer > 5) {
			state = 7;
			stateTimer = 0;
		}

		if (state == 7) {
			// After 30 ticks in state 7 both stage flags are set again on every later frame.
			if (stateTimer > 30) {
				Drawable.parent.setFlag(16384, true);
				Drawable.parent.setFlag(32768, true);
			}
		}

		for (int popupIndex = 0; popupIndex < 4; popupIndex++) {
			popupY[popupIndex] += popupVelocity[popupIndex];
			popupVelocity[popupIndex] += popupGravity;
			// The clamp keeps a falling popup at the parked position instead of letting its Y keep
			// decreasing.
			popupY[popupIndex] = Math.max(popupY[popupIndex], -Drawable.intToFixed(1000));
		}

		if (groundThreshold == 0) {
			groundThreshold = 15 * GameScreen.height / 100;
		}

		for (int laneIndex = 0; laneIndex < 3; laneIndex++) {
			if (laneEnemies[laneIndex] > 0) {
				laneVelY[laneIndex] += laneGravity;
				laneVelX[laneIndex] = laneVelX[laneIndex] * 50 / 100;

				int screenX = GameScreen.toScreenX(laneX[laneIndex]);
				int screenY = GameScreen.toScreenY(laneY[laneIndex]);

				// Once a counter's screen Y drops below groundThreshold plus one text line, its
				// value is banked into score and the slot is freed.
				if (screenY < groundThreshold + Game.rowHeight) {
					score += laneEnemies[laneIndex];
					laneEnemies[laneIndex] = 0;
				} else {
					// Horizontal steering toward the screen centre grows as screenY approaches
					// -groundThreshold; the guard keeps the divisor positive.
					if (screenY > -groundThreshold) {
						laneVelX[laneIndex] += (20 * (GameScreen.centerX - screenX) * GameScreen.height)
								/ (screenY + groundThreshold);
					}
					laneY[laneIndex] += laneVelY[laneIndex];
					laneX[laneIndex] += laneVelX[laneIndex];
				}
			}
		}

		for (int enemyIndex = 0; enemyIndex < 5; enemyIndex++) {
			Enemy enemy = enemies[enemyIndex];
			if (enemy != null) {
				if (enemy.isDead()) {
					// Dead enemies stay in their slot for 20 ticks while they fall.
					if (++deadTicks[enemyIndex] > 20) {
						deadTicks[enemyIndex] = 0;
						SoundPlayer.requestPlay(1966103, 0);
						// An enemy that turns into another unit when it breaks, such as a barrel,
						// respawns in its slot; every other enemy pays out and is removed.
						if (enemy.hasSpawns() && enemy.replaceDelay == 0) {
							enemy.respawn();
						} else {
							pendingScore += enemy.reward;
							while (pendingScore >= 100) {
								pendingScore -= 100;

								int velocityX = 0;
								int velocityY = 0;
								Enemy dead = enemy;
								enemy.updateCenter();

								int startX = dead.center[0];
								int startY = dead.center[1] - dead.getFixedHeight() / 4;

								int worldRange = rightBound - leftBound;
								// Each pickup aims at a random x in the middle half of the arena
								// and moves 1/20 of that distance per step, clamped to +/-
								// toFixed(Projectile.size); its upward speed is random between
								// radius and maxSpeed.
								int targetX = Drawable.randomRange(leftBound + worldRange / 4,
										rightBound - worldRange / 4);

								int maxVelX = Projectile.size;
								int maxVelY = Projectile.maxSpeed;

								velocityX = Drawable.clamp((targetX - startX) / 20, -Drawable.intToFixed(maxVelX),
										Drawable.intToFixed(maxVelX));
								velocityY = -Drawable.randomRange(Drawable.intToFixed(Projectile.radius),
										Drawable.intToFixed(maxVelY));

								launchPickup(startX, startY, velocityX, velocityY, -1, 0);
							}

							Enemy dead = enemy;
							int enemyWidth = enemy.getFixedWidth();
							int enemyHeight = dead.getFixedHeight();

							int laneIndex;
							// Picks the first free counter among slots 0 and 1; otherwise the loop
							// stops at 2 and slot 2 is reused even if it is busy.
							for (laneIndex = 0; laneIndex < 2 && laneEnemies[laneIndex] != 0; laneIndex++) {
							}

							// Banks whatever the chosen slot held before it is overwritten; a free
							// slot adds 0.
							score += laneEnemies[laneIndex];
							laneX[laneIndex] = dead.posX + enemyWidth / 2;
							laneY[laneIndex] = dead.posY + enemyHeight / 4;
							laneVelX[laneIndex] = 0;
							laneVelY[laneIndex] = 0;
							// For example, an enemy worth 8 in wave 2 shows a floating 16.
							laneEnemies[laneIndex] = dead.reward * waveNumber;

							if (enemy.isTargetable) {
								killCount++;
							}

							// Freeing the slot lets the spawner fill it again.
							enemies[enemyIndex] = null;
						}
					}
				}
			}
		}

		// The slow-down counts down on every update; when it ends the battle runs at full rate.
		if (--slowLeft <= 0) {
			frameSkip = 1;
			slowMotion = false;
		}

		for (int enemyIndex = 0; enemyIndex < 5; enemyIndex++) {
			if (enemies[enemyIndex] != null) {
				enemies[enemyIndex].animate();
			}
		}
		for (int playerIndex = 0; playerIndex < players.length; playerIndex++) {
			players[playerIndex].update();
		}

		// Platforms spring back toward their origin, and their swing dies away.
		for (int index = 0; index < platforms.length; index++) {
			int[] platform = platforms[index];
			if (platform != null) {
				platform[4] = (platform[4] + (platform[5] - platform[0]) / 4) * 3 / 4;
				platform[6] = (platform[6] + (platform[7] - platform[1]) / 4) * 3 / 4;
				platform[0] += platform[4] / getTimeScale();
				platform[1] += platform[6] / getTimeScale();
			}
		}

		// When this stage flag is set, spawning, effects, particles and the camera all pause for
		// the frame.
		if (!Drawable.parent.hasAll(2097152)) {
			int emptySlot;
			int noEnemyChance;
			int selectedLabel;
			int selectedWeight;
			int enemyId;
			int systemSlot;
			int spawnY;

			if (state != 4 && state != 8 && --spawnWait <= 0) {
				// Spawning targets difficultyLevel busy enemies; when that many are busy, or more,
				// nothing is rolled.
				emptySlot = difficultyLevel - countBusyEnemies();
				if (emptySlot > 0) {
					int spawnChance;
					int selectedType = 0;

					if (countBusyEnemies() == 0) {
						noEnemyChance = 10;
					} else {
						// Fewer empty places lower the odds: with difficultyLevel 3 and one busy
						// enemy, emptySlot is 2 and the roll runs 0..100, while with nothing busy
						// it runs 0..10.
						noEnemyChance = 400 / emptySlot / emptySlot;
					}

					// Only a roll of 0 goes on to spawn.
					spawnChance = Drawable.randomRange(0, noEnemyChance);
					if (spawnChance == 0) {
						spawnAttempts++;

						selectedLabel = -1;
						selectedWeight = 0;
						for (int labelIndex = 4; labelIndex <= 16; labelIndex++) {
							if (UnitTable.isAvailable(labelIndex)) {
								int unlockAt = UnitTable.costs[labelIndex][0];
								int fullAt = UnitTable.costs[labelIndex][1];
								int startWeight = UnitTable.costs[labelIndex][2];
								int currentWeight;

								// Weight ramps linearly from 0 at unlockAt to startWeight at
								// fullAt; with unlockAt 10, fullAt 30, startWeight 60 and 20
								// attempts it is 60 * 10 / 20 = 30.
								if (spawnAttempts >= fullAt) {
									currentWeight = startWeight;
								} else if (spawnAttempts > unlockAt) {
									currentWeight = startWeight * (spawnAttempts - unlockAt)
											/ (fullAt - unlockAt);
								} else {
									currentWeight = 0;
								}

								selectedWeight += currentWeight;
								weights[labelIndex] = currentWeight;
							}
						}

						// Walks the cumulative weights until the pick falls inside a label's band;
						// if no band contains it, selectedLabel stays -1 and the attempt is
						// counted again.
						int pickedWeight = Drawable.randomRange(0, selectedWeight - 1);
						int serializedWeight = 0;
						for (int labelIndex = 4; labelIndex <= 16; labelIndex++) {
							serializedWeight += weights[labelIndex];
							if (pickedWeight < serializedWeight) {
								selectedLabel = labelIndex;
								break;
							}
						}

						if (selectedLabel == -1) {
							spawnAttempts++;
						} else {
							selectedType = selectedLabel;
							// From here selectedWeight is reused as the free enemy slot index,
							// with -1 meaning all five slots are taken.
							selectedWeight = -1;
							for (selectedLabel = 0; selectedLabel < enemies.length; selectedLabel++) {
								if (enemies[selectedLabel] == null) {
									selectedWeight = selectedLabel;
									break;
								}
							}

							if (selectedWeight != -1) {
								// spawnEnemy can return null when the label has no spawnable
								// ancestor, leaving the slot empty.
								enemies[selectedWeight] = spawnEnemy(selectedWeight, selectedType, 1);
								if (enemies[selectedWeight] != null) {
									spawnWait = enemies[selectedWeight].spawnDelay;
									enemyId = Drawable.randomRange(0, spawnPoints.length - 1);
									systemSlot = spawnPoints[enemyId][0];
									spawnY = spawnPoints[enemyId][1];

									enemies[selectedWeight].setAnchoredPosition(systemSlot, spawnY, 1, true);
									enemies[selectedWeight].setAnchoredPosition(enemies[selectedWeight].posX, spawnY, 32, true);
									enemies[selectedWeight].setFacing(1);

									// Nudge the new enemy until it no longer overlaps the player's widened box.
									int[] playerBox = new int[4];
									int overlapping = 1;
									enemyId = 10;
									while (overlapping != 0 && enemyId > 0) {
										enemyId--;

										players[0].updateBounds();
										// The player's box is widened by 40 horizontally and 120
										// vertically, and the enemy's by 40 on every side; after
										// ten nudges the enemy stays wherever it ended up, clamped
										// to the arena and no lower than its groundY.
										playerBox[0] = players[0].bounds[0] - Drawable.intToFixed(40);
										playerBox[1] = players[0].bounds[1] - Drawable.intToFixed(120);
										playerBox[2] = players[0].bounds[2] + Drawable.intToFixed(40);
										playerBox[3] = players[0].bounds[3] + Drawable.intToFixed(120);

										enemies[selectedWeight].updateBounds();
										enemies[selectedWeight].bounds[0] -= Drawable.intToFixed(40);
										enemies[selectedWeight].bounds[1] -= Drawable.intToFixed(40);
										enemies[selectedWeight].bounds[2] += Drawable.intToFixed(40);
										enemies[selectedWeight].bounds[3] += Drawable.intToFixed(40);

										if (Drawable.boxesOverlap(playerBox, enemies[selectedWeight].bounds)) {
											overlapping = 1;
											enemies[selectedWeight].posX += Drawable.randomRange(Drawable.intToFixed(-40),
													Drawable.intToFixed(40));
											enemies[selectedWeight].posY += Drawable.randomRange(Drawable.intToFixed(-40),
													Drawable.intToFixed(40));
											enemies[selectedWeight].posX = Drawable.clamp(enemies[selectedWeight].posX, leftBound,
													rightBound);
											enemies[selectedWeight].posY = Math.min(enemies[selectedWeight].posY,
													enemies[selectedWeight].groundY);
										} else {
											overlapping = 0;
										}
									}

									SoundPlayer.requestPlay(5242904, 0);
								}
							}

							// The shift binds after the multiplication and before the comparison,
							// so the threshold is twice difficultyLevel squared times
							// fixedSqrt(difficultyLevel).
							if (spawnAttempts > difficultyLevel * difficultyLevel
									* Drawable.sqrtInt((long) difficultyLevel) << 1) {
								difficultyLevel++;
							}

							// The wave advances once attempts pass (wave + 1)^4 / 2: 8 for wave 1
							// and 40 for wave 2. Game.difficulty is 0 in wave 1, 1 in waves 2-4
							// and 2 from wave 5.
							if (spawnAttempts > (waveNumber + 1) * (waveNumber + 1) * (waveNumber + 1) * (waveNumber + 1)
									/ 2) {
								waveNumber++;
								if (waveNumber > 4) {
									Game.difficulty = 2;
								} else if (waveNumber > 1) {
									Game.difficulty = 1;
								} else {
									Game.difficulty = 0;
								}
								difficulty = Game.difficulty + 1;
							}

							// A new platform is tried once attempts pass (segmentCount + 1)^2 / 5,
							// for example 5 when four exist, and never beyond 30 records.
							if (spawnAttempts > (segmentCount + 1) * (segmentCount + 1) / 5 && segmentCount < 30) {
								selectedLabel = 0;
								// selectedLabel is reused as a running size total of existing
								// platforms; growth stops once it reaches 40.
								for (int segmentIndex = 0; segmentIndex < platforms.length; segmentIndex++) {
									if (platforms[segmentIndex] != null) {
										selectedLabel += Drawable.fixedToInt(
												platforms[segmentIndex][2] / 35 + 100);
									}
								}

								new StringBuffer()
										.append("Battle.spawnEnemies() currentSegmentAmount: ")
										.append(selectedLabel).toString();
								boolean canCreateSegment = selectedLabel < 40;
								new StringBuffer()
										.append("Battle.spawnEnemies() underMaximumSegments: ")
										.append(canCreateSegment).toString();

								int segmentAttempt = 10;
								boolean segmentCreated = false;
								while (segmentAttempt > 0 && !segmentCreated && canCreateSegment) {
									segmentAttempt--;

									// One try in three builds a short platform near the top; the
									// column is picked from 0..17.
									boolean nearTop = Drawable.randomRange(1, 3) == 1;
									int gridColumn = Drawable.randomRange(0, 17);
									int segmentRow = -1;
									systemSlot = 1;

									// Scans down from row -1, looking up to four rows ahead (two
									// when nearTop) in this column and its two neighbours; each
									// occupied row found becomes the new base and the gap
									// restarts, so segmentRow ends at the lowest platform
									// reachable in those steps, or -1.
									while (segmentRow + systemSlot < maxRows
											&& (!nearTop && systemSlot <= 4 || nearTop && systemSlot <= 2)) {
										boolean hasNearbySegment = false;
										for (int neighbourOffset = -1; neighbourOffset <= 1; neighbourOffset++) {
											int neighbourColumn = gridColumn + neighbourOffset;
											if (neighbourColumn >= 0 && neighbourColumn < 18) {
												if (grid[segmentRow + systemSlot][neighbourColumn] > -1) {
													hasNearbySegment = true;
												}
											}
										}
										if (hasNearbySegment) {
											segmentRow += systemSlot;
											systemSlot = 1;
										} else {
											systemSlot++;
										}
									}

									boolean leftClear = true;
									boolean rightClear = true;
									int belowClearance = 1;
									int maxFall = 4;
									// The new platform goes maxFall rows past that base: normally
									// 4, and 2 when nearTop or on a one-in-twenty roll.
									if (Drawable.randomRange(1, 20) == 1 || nearTop) {
										maxFall = 2;
									}

									int newRow = segmentRow + maxFall;
									if (newRow < maxRows) {
										// Width is the product of 1..3 and 1..6 cells, forced to 3
										// near the top, then centred on the column and cut at the
										// right edge.
										int newWidth = Drawable.randomRange(1, 3) * Drawable.randomRange(1, 6);
										if (nearTop) {
											newWidth = 3;
										}

										int startColumn = Math.max(0, gridColumn - newWidth / 2);
										if (startColumn + newWidth > 18) {
											newWidth = 18 - startColumn;
										}

										boolean blocked = true;
										// Occupied cells at the start push the start right; the
										// first occupied cell after a free one ends the platform
										// there.
										for (int tileIndex = 0; tileIndex < newWidth; tileIndex++) {
											if (grid[newRow][startColumn + tileIndex] > -1) {
												if (blocked) {
													startColumn++;
													newWidth--;
													tileIndex--;
												} else {
													newWidth = tileIndex;
												}
											} else {
												blocked = false;
											}
										}

										// Width is rounded down to whole three-cell pieces, so 8
										// becomes 6 and anything under 3 discards the try.
										newWidth = 3 * (newWidth / 3);
										if (newWidth > 0) {
											int previousId;
											// A platform directly left loses its right cap, and
											// the new one loses its left cap; a platform directly
											// right loses its left cap, and the new one loses its
											// right cap. Either case marks the new one as not
											// clear.
											if (startColumn > 0 && grid[newRow][startColumn - 1] > -1) {
												previousId = grid[newRow][startColumn - 1];
												platforms[previousId][14] = 0;
												platforms[previousId][15] = 0;
												platforms[previousId][3] = 1;
												belowClearance = 0;
												rightClear = false;
											}

											if (startColumn + newWidth < 18
													&& grid[newRow][startColumn + newWidth] > -1) {
												previousId = grid[newRow][startColumn + newWidth];
												platforms[previousId][13] = 0;
												platforms[previousId][15] = 0;
												platforms[previousId][3] = 1;
												leftClear = false;
												rightClear = false;
											}

											for (int tileIndex = 0; tileIndex < newWidth; tileIndex++) {
												grid[newRow][startColumn + tileIndex] = segmentCount;
											}

											platforms[segmentCount] = new int[17];

											int segmentType;
											// Only a lone three-cell platform with no neighbours
											// is drawn as a single type-2 piece.
											if (newWidth == 3 && rightClear) {
												segmentType = 2;
											} else {
												segmentType = 1;
											}
											platforms[segmentCount][3] = segmentType;
											platforms[segmentCount][5] = columnX(startColumn);
											platforms[segmentCount][7] = rowY(newRow);
											platforms[segmentCount][0] = platforms[segmentCount][5];
											platforms[segmentCount][1] = platforms[segmentCount][7];
											platforms[segmentCount][2] = newWidth * columnWidth;
											platforms[segmentCount][13] = belowClearance;
											platforms[segmentCount][14] = leftClear ? 1 : 0;
											platforms[segmentCount][15] = rightClear ? 1 : 0;
											segmentCount++;
											segmentCreated = true;
										}
									}
								}
							}
						}
					}
				}
			}

			for (int effectIndex = 0; effectIndex < 7; effectIndex++) {
				if (effects[effectIndex] != null && effects[effectIndex].active) {
					effects[effectIndex].animate();
				}
			}

			for (int particleIndex = 0; particleIndex < 5; particleIndex++) {
				if (particles[particleIndex] != null) {
					particles[particleIndex].update();
				}
			}

			Effects.updateTrails();

			int anchorOffset;
			// The camera leads ahead of the player's facing only in state 1, and always adds twice
			// the player's velocity.
			if (state != 1) {
				anchorOffset = 0;
			} else if (players[0].action == Combatant.ACTION_IDLE) {
				anchorOffset = altOffset;
			} else {
				anchorOffset = normalOffset;
			}

			Game.setCameraPosition(
					players[0].posX + Drawable.intToFixed(players[0].getWidth()) / 2
							+ players[0].facing * anchorOffset + (players[0].horizontalVelocity << 1),
					players[0].posY + Drawable.intToFixed(players[0].getHeight()) / 2 + (players[0].verticalVelocity << 1));
		}
	}

	/**
	 * Counts living enemies by their spawn weight, 100 to one place; a weight of 0, such as a
	 * barrel's, does not count toward difficultyLevel.
	 */
	private static int countBusyEnemies() {
		int count = 0;
		for (int enemyIndex = 0; enemyIndex < 5; enemyIndex++) {
			if (enemies[enemyIndex] != null && !enemies[enemyIndex].isDead()) {
				count += enemies[enemyIndex].spawnWeight;
			}
		}
		return count / 100;
	}

	final void paint(Graphics graphics) {
		Game.getWorldRenderer();
		Shaker.draw(graphics);

		Graphics gfx = graphics;
		// The tile sprite for the current world sits at 24 + Game.world, which loadLevel keeps
		// loaded.
		int tiles = Game.world;
		for (int segmentIndex = 0; segmentIndex < platforms.length; segmentIndex++) {
			if (platforms[segmentIndex] == null) {
				continue;
			}
			int themeIndex = platforms[segmentIndex][3];
			// Types above 5, such as the flying type 7, draw with frame 5.
			if (themeIndex > 5) {
				themeIndex = 5;
			}
			short[] frame = sprites[tiles + 24].getFrameRect(themeIndex);
			short frameWidth = frame[2];
			short frameHeight = frame[3];

			int screenX = GameScreen.toScreenX(platforms[segmentIndex][0]);
			int screenY = GameScreen.toScreenY(platforms[segmentIndex][1]);
			short endCapWidth = sprites[tiles + 24].getFrameRect(3)[2];

			int width = Drawable.fixedToInt(platforms[segmentIndex][2]);
			int screenEnd = screenX + Drawable.fixedToInt(platforms[segmentIndex][2]);

			// Culling widens the platform by one end-cap width on each side, so a platform whose
			// caps poke on screen is still drawn.
			if (screenX - endCapWidth >= GameScreen.width || screenEnd + endCapWidth <= 0 || screenY >= GameScreen.height
					|| screenY + frameHeight <= 0) {
				continue;
			}

			if (platforms[segmentIndex][3] == 2) {
				sprites[tiles + 24].paintFrame(gfx, screenX, screenY, themeIndex, 0);
				continue;
			}

			if (platforms[segmentIndex][13] > 0) {
				sprites[tiles + 24].paintFrame(gfx, screenX - endCapWidth, screenY, 3, 0);
			}

			// Tiles step by the frame width from the platform's left edge, stop at the screen's
			// right edge, and skip any tile lying wholly left of the screen.
			for (int offset = 0; offset < width && screenX + offset < GameScreen.width; offset += frameWidth) {
				int tileX = screenX + offset;
				if (tileX + frameWidth > 0) {
					sprites[tiles + 24].paintFrame(gfx, tileX, screenY, themeIndex, 0);
				}
			}

			if (platforms[segmentIndex][14] > 0) {
				sprites[tiles + 24].paintFrame(gfx, screenX + width, screenY, 4, 0);
			}
		}

		Effects.drawTrails(graphics, 0);
		Effects.drawParticles(graphics, 0, 0, 0);

		for (int enemyIndex = 0; enemyIndex < 5; enemyIndex++) {
			if (enemies[enemyIndex] != null) {
				enemies[enemyIndex].paint(graphics);
			}
		}

		// In state 7 the player is not drawn.
		if (state != 7) {
			for (int heroIndex = 0; heroIndex < players.length; heroIndex++) {
				players[heroIndex].paint(graphics);
			}
		}

		for (int effectIndex = 0; effectIndex < 7; effectIndex++) {
			if (effects[effectIndex] != null) {
				effects[effectIndex].paint(graphics);
			}
		}

		for (int particleIndex = 0; particleIndex < 5; particleIndex++) {
			if (particles[particleIndex] != null) {
				particles[particleIndex].draw(graphics);
			}
		}

		Graphics fx = graphics;
		for (int popupIndex = 0; popupIndex < 4; popupIndex++) {
			int popupScreenX = GameScreen.toScreenX(popupX[popupIndex]);
			int popupScreenY = GameScreen.toScreenY(popupY[popupIndex]);

			// Slots 1 to 3 are painted with the matching frame of sprite 23.
			if (popupIndex > 0) {
				sprites[23].paintFrame(fx, popupScreenX, popupScreenY, popupIndex, 0);
			}
		}

		Graphics laneGraphics = graphics;
		for (int laneIndex = 0; laneIndex < 3; laneIndex++) {
			if (laneEnemies[laneIndex] > 0) {
				int laneScreenX = GameScreen.toScreenX(laneX[laneIndex]);
				int laneScreenY = GameScreen.toScreenY(laneY[laneIndex]);
				Drawable.drawNumber(laneGraphics, laneEnemies[laneIndex], 0, laneScreenX, laneScreenY,
						Game.gameImages[3], false);
			}
		}

		Effects.drawTrails(graphics, 1);
		Effects.drawParticles(graphics, 0, 0, 1);

		// The running score is drawn centred, just below the top of the board.
		Drawable.drawNumber(graphics, score, 6, (GameScreen.width - titleWidth) / 2,
				GameScreen.offsetY + Game.rowHeight + 7 * GameScreen.height / 100, Game.gameImages[3], false);
	}

	static void drawHealthBar(Graphics graphics, int x, int y, int height, int value, int maxValue, int backgroundColor,
			int fillColor) {
		// The bar is always 20 px wide and 3 px tall, with a 1-px fill inside the border; value 5
		// of 10 gives width 10 and an 8-px fill. A maxValue of 0 throws ArithmeticException.
		int width = Math.min(16 + 4, value * (16 + 4) / maxValue);
		graphics.setColor(backgroundColor);
		graphics.fillRect(x, y, 16 + 4, 3);
		graphics.setColor(fillColor);
		graphics.fillRect(x + 1, y + 1, width - 2, 1);
	}

	/**
	 * Builds an enemy of the given type for a slot, loading its sprites first if needed; the
	 * caller stores it.
	 */
	static Enemy spawnEnemy(int slot, int characterId, int difficulty) {
		boolean found = true;
		// Climbs UnitTable.slots, the parent ids, until it reaches an available id; reaching -1
		// makes the method return null.
		while (!UnitTable.isAvailable(characterId) && found) {
			int parentId = UnitTable.slots[characterId];
			if (parentId == -1) {
				found = false;
			} else {
				characterId = parentId;
			}
		}

		if (found) {
			// Sprites are fetched only when the slot is empty, which keeps spawning mid-fight
			// cheap after the first enemy of a kind.
			if (sprites[characterId] == null) {
				short[] requiredSpriteIds = new short[10];
				int[] requiredSpriteCount = new int[] { 0 };
				collectSpriteIds((short) characterId, requiredSpriteIds, requiredSpriteCount);
				int loadPriority = GameScreen.startProgress(false);
				short[] trimmedSpriteIds = Drawable.copyArray(requiredSpriteIds, requiredSpriteCount);
				GameScreen.collectGarbage();
				loadSprites(trimmedSpriteIds, loadPriority, "/fight_varied");
				GameScreen.endProgress(false);
			}
			return new Enemy(slot, characterId, difficulty);
		}

		return null;
	}

	private static void loadSprites(short[] ids, int loadPriority, String path) {
		// An I/O failure leaves ResourceLoader.load unchecked, so it escapes to whatever drives
		// the loading.
		ResourceLoader reader = ResourceLoader.load(path, ids, false, loadPriority);
		// Loading into a scratch array and copying only non-null entries keeps sprites already
		// loaded that this pack did not include.
		CharFont[] loadedSprites = new CharFont[sprites.length];
		reader.collectObjects(5, 0, loadedSprites);
		for (int spriteIndex = 0; spriteIndex < loadedSprites.length; spriteIndex++) {
			if (loadedSprites[spriteIndex] != null) {
				sprites[spriteIndex] = loadedSprites[spriteIndex];
			}
		}
		GameScreen.collectGarbage();
	}

	private static void collectSpriteIds(short spriteId, short[] ids, int[] count) {
		// The early return stops recursion on ids already gathered, so cycles in the links or
		// groups end.
		if (Drawable.containsShort(spriteId, ids, count)) {
			return;
		}
		Drawable.addUnique(spriteId, ids, count);

		// Stat 12 of a unit type names its projectile sprite; other sprites have no stats.
		int linked = spriteId >= 4 && spriteId <= 16 ? UnitTable.getStat(spriteId, 12) : -1;
		if (linked > 0) {
			Drawable.addUnique((short) linked, ids, count);
		}

		// Ids 9 and 10 also pull in 11 and 13, recursively, unless the ids array already holds
		// them.
		if (spriteId == 10 || spriteId == 9) {
			for (int spriteIndex = 0; spriteIndex < linkedIds.length; spriteIndex++) {
				boolean found = false;
				for (int selectedSlot = 0; selectedSlot < ids.length; selectedSlot++) {
					if (ids[selectedSlot] == linkedIds[spriteIndex]) {
						found = true;
					}
				}
				if (!found) {
					collectSpriteIds((byte) linkedIds[spriteIndex], ids, count);
				}
			}
		}

		// Stat 24 indexes the unit's spawn group in UnitTable.linkedTypes.
		int groupIndex = spriteId >= 4 && spriteId <= 16 ? UnitTable.getStat(spriteId, 24) : -1;
		// A group index of 0 is treated like "no group"; members marked -1 are skipped.
		if (groupIndex > 0) {
			int[] groupSpriteIds = UnitTable.linkedTypes[groupIndex];
			for (int groupSpriteIndex = 0; groupSpriteIndex < groupSpriteIds.length; groupSpriteIndex++) {
				if (groupSpriteIds[groupSpriteIndex] != -1) {
					collectSpriteIds((short) groupSpriteIds[groupSpriteIndex], ids, count);
				}
			}
		}
	}

	/**
	 * Loads the world-dependent sprites: the permanent unit kinds and the current world's platform
	 * tiles.
	 */
	static void loadLevel(int loadPriority) {
		short[] requiredSpriteIds = new short[23];
		int[] requiredSpriteCount = new int[] { 0 };

		// Collects the permanent ids the table accepts, then the current world's platform tiles if
		// they are missing.
		for (int permanentIndex = 0; permanentIndex < permanentIds.length; permanentIndex++) {
			short spriteId = permanentIds[permanentIndex];
			if (UnitTable.isAvailable(spriteId)) {
				Drawable.addUnique((short) spriteId, requiredSpriteIds, requiredSpriteCount);
			}
		}

		for (int backgroundIndex = 1; backgroundIndex <= 3; backgroundIndex++) {
			if (Game.world == backgroundIndex) {
				if (sprites[backgroundIndex + 24] == null) {
					Drawable.addUnique((short) (backgroundIndex + 24), requiredSpriteIds, requiredSpriteCount);
				}
			} else if (sprites[backgroundIndex + 24] != null) {
				sprites[backgroundIndex + 24] = null;
			}
		}

		Drawable.printFilter(requiredSpriteIds, requiredSpriteCount);

		if (requiredSpriteCount[0] > 0) {
			short[] trimmedSpriteIds = Drawable.copyArray(requiredSpriteIds, requiredSpriteCount);
			Drawable.printFilter(trimmedSpriteIds, requiredSpriteCount);
			GameScreen.collectGarbage();
			loadSprites(trimmedSpriteIds, loadPriority, "/fight_varied");
		}
	}

	/**
	 * Loads the permanent battle sprites once per level start.
	 */
	static void setTimer(int loadPriority) {
		short[] requiredSpriteIds = new short[23];
		int[] requiredSpriteCount = new int[] { 0 };
		// Slots 0, 23 and 29 come from the permanent pack: the player, the popup frames that
		// paint and tryAddPopup read, and the status icons.
		Drawable.addUnique((short) 0, requiredSpriteIds, requiredSpriteCount);
		Drawable.addUnique((short) 23, requiredSpriteIds, requiredSpriteCount);
		Drawable.addUnique((short) 29, requiredSpriteIds, requiredSpriteCount);
		if (requiredSpriteCount[0] > 0) {
			short[] trimmedSpriteIds = Drawable.copyArray(requiredSpriteIds, requiredSpriteCount);
			Drawable.printFilter(trimmedSpriteIds, requiredSpriteCount);
			GameScreen.collectGarbage();
			loadSprites(trimmedSpriteIds, loadPriority, "/fight_permanent");
		}
		GameScreen.collectGarbage();
	}

	/**
	 * Has no effect while allowSlowdown is false or slow motion runs; otherwise it replaces any
	 * slowdown already running.
	 */
	private static void setFrameSkip(int skipped, int duration) {
		if (!allowSlowdown || slowMotion) {
			return;
		}
		frameSkip = skipped;
		slowLeft = duration;
	}

	/** A killing blow holds the battle at a fifth of its speed for two ticks. */
	static void shakeKill() {
		setFrameSkip(5, 2);
	}

	/** An ordinary hit holds the battle at a third of its speed for one tick. */
	static void shakeHit() {
		setFrameSkip(3, 1);
	}

	/**
	 * Each player hit adds a popup above the player; once the third is still on screen, the combo
	 * is full.
	 */
	static void tryAddPopup(Combatant reference) {
		if (showHelper) {
			return;
		}

		Drawable popupTarget = players[0];
		int popupHeight = sprites[23].getFrameRect(1)[3];
		int activeIndex = -1;
		// Finds the highest slot whose popup is still on screen; a popup is off screen once its
		// bottom edge passes screen Y 0.
		for (int popupIndex = 3; popupIndex >= 0; popupIndex--) {
			if (GameScreen.toScreenY(popupY[popupIndex]) + popupHeight > 0) {
				activeIndex = popupIndex;
				break;
			}
		}

		int slotIndex = activeIndex;
		// When slot 3 is still visible, all popups are treated as used and no further ones are
		// added.
		if (slotIndex >= 3) {
			showHelper = true;
			return;
		}

		slotIndex++;
		int targetWidth = popupTarget.getFixedWidth();
		int targetHeight = popupTarget.getFixedHeight();
		int popupWidth = Drawable.intToFixed(sprites[23].getFrameRect(1)[2]);
		// The next slot up gets a popup centred over the player a quarter of the way down its
		// body, starting at rest so popupGravity moves it.
		popupX[slotIndex] = popupTarget.posX + (targetWidth - popupWidth) / 2;
		popupY[slotIndex] = popupTarget.posY + targetHeight / 4;
		popupAge[slotIndex] = 0;
		popupVelocity[slotIndex] = 0;
	}

	private static void resetPopups() {
		// Parks every slot at the clamp value that update also holds falling popups at.
		for (int popupIndex = 0; popupIndex < 4; popupIndex++) {
			popupY[popupIndex] = -Drawable.intToFixed(1000);
		}
		showHelper = false;
		pendingConfirm = true;
	}

	/**
	 * Throws a projectile of sprite spriteId from x, y at the given targets.
	 */
	static void spawnProjectile(int x, int y, int velocityX, int velocityY, Combatant[] targets, int effectId, int spriteId,
			Combatant target) {
		// Shifts the origin by the first hitbox of frame 1, so that hitbox rather than the sprite
		// corner lands on x, y.
		short[][] hitboxes = sprites[spriteId].getFrameAnchors(1);
		if (hitboxes != null) {
			x -= Drawable.intToFixed(hitboxes[0][0]);
			y -= Drawable.intToFixed(hitboxes[0][1]);
		}

		// Searches up to seven slots from the cursor; if every effect is alive, the test below
		// fails and no effect is created, unlike particles, which are overwritten.
		for (int searchCount = 7; searchCount > 0; searchCount--) {
			if (effects[effectCursor] == null || !effects[effectCursor].active) {
				break;
			}
			effectCursor++;
			if (effectCursor >= 7) {
				effectCursor = 0;
			}
		}

		if (effects[effectCursor] == null || !effects[effectCursor].active) {
			effects[effectCursor] = new Bouncer(spriteId, x, y, velocityX, velocityY, targets, effectId, target);
		}
	}

	/**
	 * Launches a falling pickup from a pool of five. The search steps at most five slots from the
	 * cursor to find an empty or inactive pickup; if all five are active, the cursor wraps back to
	 * where it began and that pickup is relaunched.
	 */
	private static void launchPickup(int x, int y, int velocityX, int velocityY, int kind, int variant) {
		for (int searchCount = 5; searchCount > 0; searchCount--) {
			if (particles[particleCursor] == null || !particles[particleCursor].active) {
				break;
			}
			particleCursor++;
			if (particleCursor >= 5) {
				particleCursor = 0;
			}
		}

		if (particles[particleCursor] == null) {
			particles[particleCursor] = new Projectile();
		}
		particles[particleCursor].init(x, y, velocityX, velocityY, kind, variant);
	}

	/**
	 * Drops a pickup of the given kind and variant from the source, tossed up and to a random
	 * side; kind -1 picks one at random.
	 */
	static void spawnDrop(Combatant source, int kind, int variant) {
		source.updateCenter();
		launchPickup(source.center[0], source.center[1], Drawable.randomRange(-Drawable.intToFixed(Projectile.size),
				Drawable.intToFixed(Projectile.size)), -Drawable.intToFixed(Projectile.maxSpeed), kind, variant);
	}

	/**
	 * The item command: the active player throws up count random pickups.
	 */
	static void activateItem(int count) {
		for (int index = 0; index < count; index++) {
			spawnDrop(players[activePlayer], -1, 0);
		}
	}

	/**
	 * Spawns an egg, type 13, into a free enemy slot; null when every slot is taken.
	 */
	static Combatant pickAllyByTier(int level) {
		return pickCombatant(13, level, true);
	}

	/**
	 * Spawns a unit of the given type into a free enemy slot; null when every slot is taken, or
	 * when its sprites are not loaded and loading is not allowed, since that stalls the battle.
	 */
	static Combatant pickCombatant(int type, int level, boolean load) {
		if (!load && sprites[type] == null) {
			return null;
		}
		for (int slot = 0; slot < enemies.length; slot++) {
			if (enemies[slot] == null) {
				deadTicks[slot] = 0;
				return enemies[slot] = spawnEnemy(slot, type, level);
			}
		}
		return null;
	}

	/**
	 * The bomb: every present enemy dies at once and pays nothing; empty slots are skipped.
	 */
	static void endTurn() {
		for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
			if (enemies[enemyIndex] != null) {
				enemies[enemyIndex].reward = 0;
				enemies[enemyIndex].hitTimer = 0;
			}
		}
	}

	/**
	 * The combo special: puts every player into the melee aura and parks all popups again.
	 */
	static void cancelAction() {
		for (int heroIndex = 0; heroIndex < players.length; heroIndex++) {
			players[heroIndex].setAction(Combatant.ACTION_MELEE);
		}
		resetPopups();
	}
}
