/*
 * Runs a single fight scene entirely through static state, with a thin Entity instance that plugs
 * update and draw into the engine loop. startFight must run first: it creates the enemy, effect
 * and particle pools, resets counters, builds a 3x3 set of spawn points and clears the platform
 * grid. Each update then works through five steps in order: it advances the fight state, moves
 * popups and floating score counters, retires dead enemies into particles and counters, and steps
 * the combatants at full or reduced rate. Last, it spawns enemies and grows platform segments on
 * an 18-column grid, then points the camera at the hero. draw paints the same shared arrays in
 * layers, and the load methods fill the shared sprites table that createEnemy and draw read from.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all FightSequence instances share one fight; unloadSprites nulls the
 * pools and combatant arrays, and update and draw must not run again until startFight rebuilds
 * them.
 */
final class FightSequence extends Entity {
	static final int[] offsetSteps = { 0, 10, 23, 25, 27, 30, 32, 34, 37 };
	static final int[] distanceSteps = { 45, 67, 100, 150, 225 };
	static final int[] attackDelays = { 125, 110, 100, 90, 80 };
	static final int[] hitRanges = { 65, 80, 100, 120, 145 };
	static final int[] spawnWeights = { 20, 40, 60, 100, 150 };

	static final int tileSize = (Entity.toFixed(3) / 2) * 35 / 48;
	static final int margin = Entity.toFixed(50);

	static int spawnCounter;

	/**
	 * Camera lead distances are computed once, at class initialisation, from Engine.screenWidth:
	 * one eighth of the width normally and one quarter while the hero is stunned, applied only in
	 * fightState 1.
	 */
	private static int normalOffset = Entity.toFixed(Engine.screenWidth / 8);
	private static int altOffset = Entity.toFixed(Engine.screenWidth / 4);

	/**
	 * Sprite slots that unloadSprites clears; slots 0-3, 17, 18, 22-24, 28 and 29 are not in this
	 * list and survive an unload.
	 */
	private static short[] unloadableIds = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 25, 26, 27 };
	/**
	 * Candidates for loadLevelSprites; each is loaded only when SpriteTable.isPermanent accepts
	 * it.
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
	 * Once true, tryAddPopup returns early until resetPopups clears it again.
	 */
	static boolean popupsDone = false;

	/**
	 * Set by resetPopups and cleared at the start of every update, so it stays true only from a
	 * reset until the next frame begins.
	 */
	static boolean resetPending = false;

	/**
	 * Frames since the last reset; update increments it first, and only startFight and the 6-to-7
	 * transition set it back to zero.
	 */
	static int stateTicks = 0;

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
	 * Round-robin start positions for the free-slot searches in addEffect and the particle launch
	 * in update.
	 */
	private static int effectCursor = 0;
	private static int particleCursor = 0;

	/**
	 * The arena spans -105 to 105 in fixed point; spawned enemies are clamped to it, and particle
	 * targets are picked from its middle half.
	 */
	static final int minX = -Entity.toFixed(105);
	static final int maxX = Entity.toFixed(105);
	static final int groundOffset = Entity.toFixed(7);
	/**
	 * Width of one of the 18 grid columns, also used as row height so cells are square; the
	 * integer division truncates, so 18 columns can fall slightly short of maxX.
	 */
	private static int columnWidth = (maxX - minX) / 18;
	static final int rowSpacing = (Entity.toFixed(12) << 7) / 92;

	/**
	 * Effects (7), particles (5) and enemies (5) are fixed-size slot arrays; the loops in update
	 * and draw hard-code these lengths, so resizing an array means changing those bounds too.
	 */
	private static Pool pool;
	private static Ball[] effects;
	private static Bullet[] particles;
	static Enemy[] enemies;
	static Player[] heroes;

	private static int[][] spawnPoints;
	/**
	 * Platform records of 17 ints: [0]/[1] current x/y, [2] width, [3] tile type, [5]/[7] origin
	 * x/y, [13] left end cap, [14] right end cap, [15] set only when neither cap was cleared.
	 */
	static int[][] segments;

	/**
	 * Indexed by sprite id: 24 + Game.world holds the platform tiles, 23 the popup frames, and
	 * enemy ids index their own sprites.
	 */
	static Sprite sprites[] = new Sprite[30];

	/**
	 * update runs full update() calls once every frameSkip frames and only move plus input on the
	 * others; slowLeft counts full updates before frameSkip returns to 1.
	 */
	private static int frameSkip = 1;
	private static int frameTick = 0;
	private static int slowLeft = 0;
	private static boolean allowSlowdown = true;

	static int killCount = 0;

	static int groundLine = Engine.screenWidth * 62 / 100;

	/**
	 * Carries score between deaths: each whole 100 launches one particle, so 250 launches two and
	 * leaves 50 for the next kill.
	 */
	private static int pendingScore = 0;

	private static int[][] levelData;

	private static int maxRows = 25;

	/**
	 * Gravity values are set in startFight, scaled from a 220-pixel-high reference screen.
	 */
	private static int popupGravity;
	static int fightState;
	/**
	 * Filled lazily in update as 15% of screen height; 0 means not yet computed.
	 */
	private static int groundThreshold;
	private static int laneGravity;

	static int killTotal;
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
	 * maxRows x 18 occupancy map; -1 is empty, otherwise the cell holds the index into segments of
	 * the platform covering it.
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
	 * Left edge of grid column col; for example, column 9 starts at minX + 9 * columnWidth,
	 * roughly the arena's centre.
	 */
	private static int columnX(int col) {
		return minX + col * columnWidth;
	}

	/**
	 * Row 0 sits one cell above the hero's feet (characterY plus body height), and each higher row
	 * number subtracts another columnWidth.
	 */
	private static int rowY(int row) {
		return Game.characterY + Entity.toFixed(Game.heroes[0].bodyHeight) - (row + 1) * columnWidth;
	}

	static void startFight() {
		// The effect, particle and pool containers are created once and survive between fights;
		// enemies gets a fresh array every time.
		if (pool == null) {
			pool = new Pool();
		}
		if (effects == null) {
			effects = new Ball[7];
		}
		if (particles == null) {
			particles = new Bullet[5];
		}
		enemies = new Enemy[5];

		Game.getWorldRenderer();
		Stage.reset();

		Display.sendEvent(6553622, 0);
		killCount = 0;
		fightState = 4;
		stateTicks = 0;

		// A hero is created only on first use, so its state carries across fights apart from the
		// fields reset below.
		if (Game.heroes == null) {
			Game.heroes = new Player[1];
			for (int heroIndex = 0; heroIndex < 1; heroIndex++) {
				Game.heroes[heroIndex] = new Player();
			}
		}

		for (int heroIndex = 0; heroIndex < 1; heroIndex++) {
			// The hero keeps a reference to this array, so enemies placed in its slots later are
			// seen as targets without further wiring.
			Game.heroes[heroIndex].enemies = enemies;
			Game.heroes[heroIndex].ageTicks = 0;
		}

		heroes = new Player[1];
		heroes[0] = Game.heroes[0];

		for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
			if (enemies[enemyIndex] != null) {
				enemies[enemyIndex].enemies = heroes;
				enemies[enemyIndex].clampSpeed();
			}
		}

		// The hero's y is set before startAction, so that action begins from the ground line.
		Game.heroes[0].y = Game.characterY;
		Game.heroes[0].startAction(12);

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
		killTotal = 0;
		// Kept in whole pixels so draw can centre the kill counter on screen.
		titleWidth = Entity.fromFixed(Game.gameSprites[3]);
		difficultyLevel = 1;
		waveNumber = 1;
		segmentCount = 0;
		segments = new int[30][];
		// Every cell starts at -1, so the first platform the spawner grows finds no neighbours.
		grid = new int[maxRows][18];
		for (int row = 0; row < maxRows; row++) {
			for (int col = 0; col < 18; col++) {
				grid[row][col] = -1;
			}
		}
		Game.difficulty = 0;

		for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
			enemies[enemyIndex] = null;
		}

		if (!Game.started) {
			segments = new int[levelData.length][17];
			for (int levelIndex = 0; levelIndex < levelData.length; levelIndex++) {
				segments[levelIndex][3] = levelData[levelIndex][3];
				segments[levelIndex][5] = levelData[levelIndex][0];
				segments[levelIndex][7] = levelData[levelIndex][1];
				// Round the width to the nearest multiple of 35, at least 35.
				int width = Entity.fromFixed(levelData[levelIndex][2]);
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
				if (widthFixed == 35 && segments[levelIndex][3] == 1) {
					segments[levelIndex][3] = 2;
				}
				segments[levelIndex][2] = Entity.toFixed(widthFixed);
				segments[levelIndex][0] = segments[levelIndex][5];
				segments[levelIndex][1] = segments[levelIndex][7];
			}

			// Two records on the same row that touch lose the facing caps: when this one reaches
			// the other's start it drops [14], and when it starts inside the other it drops [13];
			// a type 2 then reverts to 1 so its caps can be drawn.
			for (int segIndex = 0; segIndex < segments.length; segIndex++) {
				segments[segIndex][13] = 1;
				segments[segIndex][14] = 1;
				segments[segIndex][15] = 1;
				for (int otherIndex = 0; otherIndex < segments.length; otherIndex++) {
					if (segIndex != otherIndex && segments[segIndex][1] == segments[otherIndex][1]) {
						if (segments[segIndex][0] <= segments[otherIndex][0]
								&& segments[segIndex][0] + segments[segIndex][2] >= segments[otherIndex][0]) {
							segments[segIndex][14] = 0;
							segments[segIndex][15] = 0;
							if (segments[segIndex][3] == 2) {
								segments[segIndex][3] = 1;
							}
						}
						if (segments[segIndex][0] >= segments[otherIndex][0]
								&& segments[otherIndex][0] + segments[otherIndex][2] >= segments[segIndex][0]) {
							segments[segIndex][13] = 0;
							segments[segIndex][15] = 0;
							if (segments[segIndex][3] == 2) {
								segments[segIndex][3] = 1;
							}
						}
					}
				}
			}
		}

		resetPopups();

		popupsDone = false;
		// Scaled from a 220-pixel reference screen: -50 at height 220 and -100 at height 440.
		popupGravity = -50 * Engine.screenHeight / 220;

		for (int laneIndex = 0; laneIndex < 3; laneIndex++) {
			laneEnemies[laneIndex] = 0;
		}

		// Scaled the same way: -350 at height 220.
		laneGravity = -350 * Engine.screenHeight / 220;
		frameSkip = 1;
		fadeStep = 4;
	}

	static boolean isFlying(int segmentIndex) {
		if (segments[segmentIndex][3] == 7) {
			return true;
		}
		return false;
	}

	static void copyPosition(Combatant source, Combatant target) {
		target.x = source.x;
		target.y = source.y + Entity.toFixed(source.bodyHeight - target.bodyHeight);
		target.velocityX = source.velocityX;
		target.velocityY = source.velocityY;
		target.setFacing(source.facing);
		target.engagedSlot = source.engagedSlot;
	}

	final void update() {
		// Clearing this first means a resetPopups call made during this update stays visible until
		// the next frame.
		resetPending = false;
		stateTicks++;

		// stateTicks is not reset on entering state 1, so it keeps counting from the intro.
		if (fightState == 4 && stateTicks > 15 && !Entity.currentStage.hasFlag(2097152) && fightState != 8) {
			Game.showSequenceDialog();
			Game.hideHud();
			fightState = 1;
		}

		// State 6 holds for five frames, then 7 restarts the tick count.
		if (fightState == 6 && stateTicks > 5) {
			fightState = 7;
			stateTicks = 0;
		}

		if (fightState == 7) {
			// After 30 ticks in state 7 both stage flags are set again on every later frame.
			if (stateTicks > 30) {
				Entity.currentStage.setFlag(16384, true);
				Entity.currentStage.setFlag(32768, true);
			}
		}

		for (int popupIndex = 0; popupIndex < 4; popupIndex++) {
			popupY[popupIndex] += popupVelocity[popupIndex];
			popupVelocity[popupIndex] += popupGravity;
			// The clamp keeps a falling popup at the parked position instead of letting its Y keep
			// decreasing.
			popupY[popupIndex] = Math.max(popupY[popupIndex], -Entity.toFixed(1000));
		}

		if (groundThreshold == 0) {
			groundThreshold = 15 * Engine.screenHeight / 100;
		}

		for (int laneIndex = 0; laneIndex < 3; laneIndex++) {
			if (laneEnemies[laneIndex] > 0) {
				laneVelY[laneIndex] += laneGravity;
				laneVelX[laneIndex] = laneVelX[laneIndex] * 50 / 100;

				int screenX = Engine.toScreenX(laneX[laneIndex]);
				int screenY = Engine.toScreenY(laneY[laneIndex]);

				// Once a counter's screen Y drops below groundThreshold plus one text line, its
				// value is banked into killTotal and the slot is freed.
				if (screenY < groundThreshold + Game.lineHeight) {
					killTotal += laneEnemies[laneIndex];
					laneEnemies[laneIndex] = 0;
				} else {
					// Horizontal steering toward Engine.viewX grows as screenY approaches
					// -groundThreshold; the guard keeps the divisor positive.
					if (screenY > -groundThreshold) {
						laneVelX[laneIndex] += (20 * (Engine.viewX - screenX) * Engine.screenHeight)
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
					// Dead enemies stay in their slot until waitTimer runs out.
					enemy.waitTimer--;
					if (enemy.waitTimer <= 0) {
						Display.sendEvent(1966103, 0);
						// A special enemy whose lastFireTime is 0 is restarted with resetAction
						// and keeps its slot; every other enemy pays out and is removed.
						if (enemy.isSpecial() && enemy.lastFireTime == 0) {
							enemy.resetAction();
						} else {
							pendingScore += enemy.scoreValue;
							while (pendingScore >= 100) {
								pendingScore -= 100;

								int velocityX = 0;
								int velocityY = 0;
								Enemy dead = enemy;
								enemy.prepareStrike();

								int startX = dead.anchor[0];
								int startY = dead.anchor[1] - dead.getHeightFixed() / 4;

								// Steps at most five slots from the cursor to find an empty or
								// inactive particle; if all five are active, the cursor wraps back
								// to where it began and that particle is relaunched.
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
									particles[particleCursor] = new Bullet();
								}

								int worldRange = maxX - minX;
								// Each particle aims at a random x in the middle half of the arena
								// and moves 1/20 of that distance per step, clamped to +/-
								// toFixed(Bullet.baseWidth); its upward speed is random between
								// baseSize and maxFallSpeed.
								int targetX = Entity.randomBetween(minX + worldRange / 4,
										maxX - worldRange / 4);

								int maxVelX = Bullet.baseWidth;
								int maxVelY = Bullet.maxFallSpeed;

								velocityX = Entity.clamp((targetX - startX) / 20, -Entity.toFixed(maxVelX),
										Entity.toFixed(maxVelX));
								velocityY = -Entity.randomBetween(Entity.toFixed(Bullet.baseSize),
										Entity.toFixed(maxVelY));

								particles[particleCursor].launch(startX, startY, velocityX, velocityY);
							}

							Enemy dead = enemy;
							int enemyWidth = enemy.getWidthFixed();
							int enemyHeight = dead.getHeightFixed();

							int laneIndex;
							// Picks the first free counter among slots 0 and 1; otherwise the loop
							// stops at 2 and slot 2 is reused even if it is busy.
							for (laneIndex = 0; laneIndex < 2 && laneEnemies[laneIndex] != 0; laneIndex++) {
							}

							// Banks whatever the chosen slot held before it is overwritten; a free
							// slot adds 0.
							killTotal += laneEnemies[laneIndex];
							laneX[laneIndex] = dead.x + enemyWidth / 2;
							laneY[laneIndex] = dead.y + enemyHeight / 4;
							laneVelX[laneIndex] = 0;
							laneVelY[laneIndex] = 0;
							// For example, an enemy with 3 parts in wave 2 shows a floating 6.
							laneEnemies[laneIndex] = dead.partCount * waveNumber;

							if (enemy.countsAsKill) {
								Player.hitCount++;
							}

							// Freeing the slot lets the spawner fill it again.
							enemies[enemyIndex] = null;
						}
					}
				}
			}
		}

		frameTick++;
		// With frameSkip 3, two frames only move and read input and the third runs full updates;
		// with frameSkip 1 every frame is a full update.
		if (frameTick < frameSkip) {
			for (int enemyIndex = 0; enemyIndex < 5; enemyIndex++) {
				if (enemies[enemyIndex] != null) {
					enemies[enemyIndex].move();
				}
			}
			for (int heroIndex = 0; heroIndex < heroes.length; heroIndex++) {
				heroes[heroIndex].move();
				heroes[heroIndex].handleInput(true);
			}
		} else {
			frameTick = 0;
			// slowLeft counts down only on full updates: after slowDown (5, 2), two full updates
			// at one in five frames, about ten frames, pass before normal rate returns.
			if (--slowLeft <= 0) {
				frameSkip = 1;
			}

			for (int enemyIndex = 0; enemyIndex < 5; enemyIndex++) {
				if (enemies[enemyIndex] != null) {
					enemies[enemyIndex].update();
				}
			}
			for (int heroIndex = 0; heroIndex < heroes.length; heroIndex++) {
				heroes[heroIndex].update();
			}
		}

		// When this stage flag is set, spawning, effects, particles and the camera all pause for
		// the frame.
		if (!Entity.currentStage.hasFlag(2097152)) {
			int emptySlot;
			int noEnemyChance;
			int selectedLabel;
			int selectedWeight;
			int enemyId;
			int systemSlot;
			int spawnY;

			if (fightState != 4 && !Engine.isPaused()) {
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
					spawnChance = Entity.randomBetween(0, noEnemyChance);
					if (spawnChance == 0) {
						spawnAttempts++;

						selectedLabel = -1;
						selectedWeight = 0;
						for (int labelIndex = 4; labelIndex <= 16; labelIndex++) {
							if (SpriteTable.isSpawnable(labelIndex)) {
								int unlockAt = SpriteTable.spawnRanges[labelIndex][0];
								int fullAt = SpriteTable.spawnRanges[labelIndex][1];
								int startWeight = SpriteTable.spawnRanges[labelIndex][2];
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
						int pickedWeight = Entity.randomBetween(0, selectedWeight - 1);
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
								// createEnemy can return null when the label has no spawnable
								// ancestor, leaving the slot empty.
								enemies[selectedWeight] = createEnemy(selectedWeight, selectedType, 1);
								if (enemies[selectedWeight] != null) {
									enemyId = Entity.randomBetween(0, spawnPoints.length - 1);
									systemSlot = spawnPoints[enemyId][0];
									spawnY = spawnPoints[enemyId][1];

									enemies[selectedWeight].alignTo(systemSlot, spawnY, 1, true);
									enemies[selectedWeight].alignTo(enemies[selectedWeight].x, spawnY, 32, true);
									enemies[selectedWeight].setFacing(1);

									// Nudge the new enemy until it no longer overlaps the hero's widened box.
									int overlapping = 1;
									enemyId = 10;
									while (overlapping != 0 && enemyId > 0) {
										enemyId--;

										heroes[0].refreshBox();
										// The hero's box is widened by 40 horizontally and 120
										// vertically, and the enemy's by 40 on every side; after
										// ten nudges the enemy stays wherever it ended up, clamped
										// to the arena and no lower than its groundY.
										heroes[0].box[0] -= Entity.toFixed(40);
										heroes[0].box[1] -= Entity.toFixed(120);
										heroes[0].box[2] += Entity.toFixed(40);
										heroes[0].box[3] += Entity.toFixed(120);

										enemies[selectedWeight].refreshBox();
										enemies[selectedWeight].box[0] -= Entity.toFixed(40);
										enemies[selectedWeight].box[1] -= Entity.toFixed(40);
										enemies[selectedWeight].box[2] += Entity.toFixed(40);
										enemies[selectedWeight].box[3] += Entity.toFixed(40);

										if (Entity.boxesOverlap(heroes[0].box, enemies[selectedWeight].box)) {
											overlapping = 1;
											enemies[selectedWeight].x += Entity.randomBetween(Entity.toFixed(-40),
													Entity.fromFixed(40));
											enemies[selectedWeight].y += Entity.randomBetween(Entity.toFixed(-40),
													Entity.fromFixed(40));
											enemies[selectedWeight].x = Entity.clamp(enemies[selectedWeight].x, minX,
													maxX);
											enemies[selectedWeight].y = Math.min(enemies[selectedWeight].y,
													enemies[selectedWeight].groundY);
										} else {
											overlapping = 0;
										}
									}

									Display.sendEvent(5242904, 0);
								}
							}

							// The shift binds after the multiplication and before the comparison,
							// so the threshold is twice difficultyLevel squared times
							// fixedSqrt(difficultyLevel).
							if (spawnAttempts > difficultyLevel * difficultyLevel
									* Entity.fixedSqrt((long) difficultyLevel) << 1) {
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
							}

							// A new platform is tried once attempts pass (segmentCount + 1)^2 / 5,
							// for example 5 when four exist, and never beyond 30 records.
							if (spawnAttempts > (segmentCount + 1) * (segmentCount + 1) / 5 && segmentCount < 30) {
								selectedLabel = 0;
								// selectedLabel is reused as a running size total of existing
								// platforms; growth stops once it reaches 40.
								for (int segmentIndex = 0; segmentIndex < segments.length; segmentIndex++) {
									if (segments[segmentIndex] != null) {
										selectedLabel += Entity.fromFixed(
												segments[segmentIndex][2] / 35 + 100);
									}
								}

								new StringBuffer()
										.append("FightSequence.spawnEnemies() currentSegmentAmount: ")
										.append(selectedLabel).toString();
								boolean canCreateSegment = selectedLabel < 40;
								new StringBuffer()
										.append("FightSequence.spawnEnemies() underMaximumSegments: ")
										.append(canCreateSegment).toString();

								int segmentAttempt = 10;
								boolean segmentCreated = false;
								while (segmentAttempt > 0 && !segmentCreated && canCreateSegment) {
									segmentAttempt--;

									// One try in three builds a short platform near the top; the
									// column is picked from 0..17.
									boolean nearTop = Entity.randomBetween(1, 3) == 1;
									int gridColumn = Entity.randomBetween(0, 17);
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
									if (Entity.randomBetween(1, 20) == 1 || nearTop) {
										maxFall = 2;
									}

									int newRow = segmentRow + maxFall;
									if (newRow < maxRows) {
										// Width is the product of 1..3 and 1..6 cells, forced to 3
										// near the top, then centred on the column and cut at the
										// right edge.
										int newWidth = Entity.randomBetween(1, 3) * Entity.randomBetween(1, 6);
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
												segments[previousId][14] = 0;
												segments[previousId][15] = 0;
												segments[previousId][3] = 1;
												belowClearance = 0;
												rightClear = false;
											}

											if (startColumn + newWidth < 18
													&& grid[newRow][startColumn + newWidth] > -1) {
												previousId = grid[newRow][startColumn + newWidth];
												segments[previousId][13] = 0;
												segments[previousId][15] = 0;
												segments[previousId][3] = 1;
												leftClear = false;
												rightClear = false;
											}

											for (int tileIndex = 0; tileIndex < newWidth; tileIndex++) {
												grid[newRow][startColumn + tileIndex] = segmentCount;
											}

											segments[segmentCount] = new int[17];

											int segmentType;
											// Only a lone three-cell platform with no neighbours
											// is drawn as a single type-2 piece.
											if (newWidth == 3 && rightClear) {
												segmentType = 2;
											} else {
												segmentType = 1;
											}
											segments[segmentCount][3] = segmentType;
											segments[segmentCount][5] = columnX(startColumn);
											segments[segmentCount][7] = rowY(newRow);
											segments[segmentCount][0] = segments[segmentCount][5];
											segments[segmentCount][1] = segments[segmentCount][7];
											segments[segmentCount][2] = newWidth * columnWidth;
											segments[segmentCount][13] = belowClearance;
											segments[segmentCount][14] = leftClear ? 1 : 0;
											segments[segmentCount][15] = rightClear ? 1 : 0;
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
				if (effects[effectIndex] != null) {
					effects[effectIndex].update();
				}
			}

			for (int particleIndex = 0; particleIndex < 5; particleIndex++) {
				if (particles[particleIndex] != null) {
					particles[particleIndex].update();
				}
			}

			int anchorOffset;
			// The camera leads ahead of the hero's facing only in state 1, and always adds twice
			// the hero's velocity.
			if (fightState != 1) {
				anchorOffset = 0;
			} else if (heroes[0].stunned) {
				anchorOffset = altOffset;
			} else {
				anchorOffset = normalOffset;
			}

			Game.setViewPosition(
					heroes[0].x + Entity.toFixed(heroes[0].getWidth()) / 2
							+ heroes[0].facing * anchorOffset + (heroes[0].velocityX << 1),
					heroes[0].y + Entity.toFixed(heroes[0].getHeight()) / 2 + (heroes[0].velocityY << 1));
		}
	}

	/**
	 * Counts only slots whose isBusy is set; empty slots and enemies without it do not count
	 * toward difficultyLevel.
	 */
	private static int countBusyEnemies() {
		int count = 0;
		for (int enemyIndex = 0; enemyIndex < 5; enemyIndex++) {
			if (enemies[enemyIndex] != null && enemies[enemyIndex].isBusy) {
				count++;
			}
		}
		return count;
	}

	final void draw(Graphics graphics) {
		Game.getWorldRenderer();
		Stage.draw(graphics);

		Graphics gfx = graphics;
		// The tile sprite for the current world sits at 24 + Game.world, which loadLevelSprites
		// keeps loaded.
		int tiles = Game.world;
		for (int segmentIndex = 0; segmentIndex < segments.length; segmentIndex++) {
			if (segments[segmentIndex] == null) {
				continue;
			}
			int themeIndex = segments[segmentIndex][3];
			// Types above 5, such as the flying type 7, draw with frame 5.
			if (themeIndex > 5) {
				themeIndex = 5;
			}
			short[] frame = sprites[tiles + 24].getFrameBounds(themeIndex);
			short frameWidth = frame[2];
			short frameHeight = frame[3];

			int screenX = Engine.toScreenX(segments[segmentIndex][0]);
			int screenY = Engine.toScreenY(segments[segmentIndex][1]);
			short endCapWidth = sprites[tiles + 24].getFrameBounds(3)[2];

			int width = Entity.fromFixed(segments[segmentIndex][2]);
			int screenEnd = screenX + Entity.fromFixed(segments[segmentIndex][2]);

			// Culling widens the platform by one end-cap width on each side, so a platform whose
			// caps poke on screen is still drawn.
			if (screenX - endCapWidth >= Engine.screenWidth || screenEnd + endCapWidth <= 0 || screenY >= Engine.screenHeight
					|| screenY + frameHeight <= 0) {
				continue;
			}

			if (segments[segmentIndex][3] == 2) {
				sprites[tiles + 24].paint(gfx, screenX, screenY, themeIndex, 0);
				continue;
			}

			if (segments[segmentIndex][13] > 0) {
				sprites[tiles + 24].paint(gfx, screenX - endCapWidth, screenY, 3, 0);
			}

			// Tiles step by the frame width from the platform's left edge, stop at the screen's
			// right edge, and skip any tile lying wholly left of the screen.
			for (int offset = 0; offset < width && screenX + offset < Engine.screenWidth; offset += frameWidth) {
				int tileX = screenX + offset;
				if (tileX + frameWidth > 0) {
					sprites[tiles + 24].paint(gfx, tileX, screenY, themeIndex, 0);
				}
			}

			if (segments[segmentIndex][14] > 0) {
				sprites[tiles + 24].paint(gfx, screenX + width, screenY, 4, 0);
			}
		}

		for (int enemyIndex = 0; enemyIndex < 5; enemyIndex++) {
			if (enemies[enemyIndex] != null) {
				enemies[enemyIndex].draw(graphics);
			}
		}

		// In state 7 the hero is not drawn.
		if (fightState != 7) {
			for (int heroIndex = 0; heroIndex < heroes.length; heroIndex++) {
				heroes[heroIndex].draw(graphics);
			}
		}

		for (int effectIndex = 0; effectIndex < 7; effectIndex++) {
			if (effects[effectIndex] != null) {
				effects[effectIndex].draw(graphics);
			}
		}

		for (int particleIndex = 0; particleIndex < 5; particleIndex++) {
			if (particles[particleIndex] != null) {
				particles[particleIndex].draw(graphics);
			}
		}

		Graphics fx = graphics;
		for (int popupIndex = 0; popupIndex < 4; popupIndex++) {
			int popupScreenX = Engine.toScreenX(popupX[popupIndex]);
			int popupScreenY = Engine.toScreenY(popupY[popupIndex]);

			// Slots 1 to 3 are painted with the matching frame of sprite 23.
			if (popupIndex > 0) {
				sprites[23].paint(fx, popupScreenX, popupScreenY, popupIndex, 0);
			}
		}

		Graphics laneGraphics = graphics;
		for (int laneIndex = 0; laneIndex < 3; laneIndex++) {
			if (laneEnemies[laneIndex] > 0) {
				int laneScreenX = Engine.toScreenX(laneX[laneIndex]);
				int laneScreenY = Engine.toScreenY(laneY[laneIndex]);
				Entity.drawNumber(laneGraphics, laneEnemies[laneIndex], 0, laneScreenX, laneScreenY,
						Game.gameSprites[3], false);
			}
		}

		// The running kill total is drawn centred, just below the top of the board.
		Entity.drawNumber(graphics, killTotal, 6, (Engine.screenWidth - titleWidth) / 2,
				Engine.boardTop + Game.lineHeight + 7 * Engine.screenHeight / 100, Game.gameSprites[3], false);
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

	final void drawExtra(Graphics graphics) {
	}

	static Enemy createEnemy(int slot, int characterId, int difficulty) {
		boolean found = true;
		// Climbs SpriteTable.parentIds until it reaches a spawnable id; reaching -1 makes the
		// method return null.
		while (!SpriteTable.isSpawnable(characterId) && found) {
			int parentId = SpriteTable.parentIds[characterId];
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
				int loadPriority = Engine.beginLoad(false);
				short[] trimmedSpriteIds = Entity.copyShorts(requiredSpriteIds, requiredSpriteCount);
				Engine.flushLoads();
				loadSprites(trimmedSpriteIds, loadPriority, "/fight_varied");
				Engine.endLoad(false);
			}
			return new Enemy(slot, characterId, difficulty);
		}

		return null;
	}

	private static void loadSprites(short[] ids, int loadPriority, String path) {
		try {
			PakReader reader = PakReader.open(path, ids, false, loadPriority);
			// Loading into a scratch array and copying only non-null entries keeps sprites already
			// loaded that this pack did not include.
			Sprite[] loadedSprites = new Sprite[sprites.length];
			reader.read(5, 0, loadedSprites);
			for (int spriteIndex = 0; spriteIndex < loadedSprites.length; spriteIndex++) {
				if (loadedSprites[spriteIndex] != null) {
					sprites[spriteIndex] = loadedSprites[spriteIndex];
				}
			}
			Engine.flushLoads();
		} catch (IOException e) {
			// I/O failure is rethrown unchecked, so it escapes to whatever drives the loading.
			throw new RuntimeException("Pak IOException. " + e.toString());
		}
	}

	private static void collectSpriteIds(short spriteId, short[] ids, int[] count) {
		// The early return stops recursion on ids already gathered, so cycles in the links or
		// groups end.
		if (Entity.containsShort(spriteId, ids, count)) {
			return;
		}
		Entity.addUnique(spriteId, ids, count);

		int linked = SpriteTable.linkedId(spriteId);
		if (linked > 0) {
			Entity.addUnique((short) linked, ids, count);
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

		int groupIndex = SpriteTable.findGroup(spriteId, 24, -1);
		// A group index of 0 is treated like "no group"; members marked -1 are skipped.
		if (groupIndex > 0) {
			int[] groupSpriteIds = SpriteTable.groupIds[groupIndex];
			for (int groupSpriteIndex = 0; groupSpriteIndex < groupSpriteIds.length; groupSpriteIndex++) {
				if (groupSpriteIds[groupSpriteIndex] != -1) {
					collectSpriteIds((short) groupSpriteIds[groupSpriteIndex], ids, count);
				}
			}
		}
	}

	static void loadLevelSprites(int loadPriority) {
		short[] requiredSpriteIds = new short[23];
		int[] requiredSpriteCount = new int[] { 0 };

		// Collects the permanent ids the table accepts, then the current world's platform tiles if
		// they are missing.
		for (int permanentIndex = 0; permanentIndex < permanentIds.length; permanentIndex++) {
			short spriteId = permanentIds[permanentIndex];
			if (SpriteTable.isPermanent(spriteId)) {
				Entity.addUnique((short) spriteId, requiredSpriteIds, requiredSpriteCount);
			}
		}

		for (int backgroundIndex = 1; backgroundIndex <= 3; backgroundIndex++) {
			if (Game.world == backgroundIndex) {
				if (sprites[backgroundIndex + 24] == null) {
					Entity.addUnique((short) (backgroundIndex + 24), requiredSpriteIds, requiredSpriteCount);
				}
			} else if (sprites[backgroundIndex + 24] != null) {
				sprites[backgroundIndex + 24] = null;
			}
		}

		Entity.debugPrintFilter(requiredSpriteIds, requiredSpriteCount);

		if (requiredSpriteCount[0] > 0) {
			short[] trimmedSpriteIds = Entity.copyShorts(requiredSpriteIds, requiredSpriteCount);
			Entity.debugPrintFilter(trimmedSpriteIds, requiredSpriteCount);
			Engine.flushLoads();
			loadSprites(trimmedSpriteIds, loadPriority, "/fight_varied");
		}
	}

	static void loadPermanentSprites(int loadPriority) {
		short[] requiredSpriteIds = new short[23];
		int[] requiredSpriteCount = new int[] { 0 };
		// Slots 0 and 23 come from the permanent pack; sprite 23 supplies the popup frames that
		// draw and tryAddPopup read.
		Entity.addUnique((short) 0, requiredSpriteIds, requiredSpriteCount);
		Entity.addUnique((short) 23, requiredSpriteIds, requiredSpriteCount);
		if (requiredSpriteCount[0] > 0) {
			short[] trimmedSpriteIds = Entity.copyShorts(requiredSpriteIds, requiredSpriteCount);
			Entity.debugPrintFilter(trimmedSpriteIds, requiredSpriteCount);
			Engine.flushLoads();
			loadSprites(trimmedSpriteIds, loadPriority, "/fight_permanent");
		}
		Engine.flushLoads();
	}

	/**
	 * Has no effect while allowSlowdown is false; otherwise it replaces any slowdown already
	 * running.
	 */
	private static void setFrameSkip(int skipped, int duration) {
		if (!allowSlowdown) {
			return;
		}
		frameSkip = skipped;
		slowLeft = duration;
	}

	static void slowDown() {
		setFrameSkip(5, 2);
	}

	static void normalSpeed() {
		// Runs one full update at one in three frames before the rate returns to 1.
		setFrameSkip(3, 1);
	}

	static void unloadSprites() {
		// startFight recreates the pools nulled here, and createEnemy or loadLevelSprites reload
		// the cleared sprites when they are needed again.
		for (int spriteIndex = 0; spriteIndex < unloadableIds.length; spriteIndex++) {
			sprites[unloadableIds[spriteIndex]] = null;
		}
		effects = null;
		particles = null;
		pool = null;
		enemies = null;
		heroes = null;
	}

	static void tryAddPopup(Combatant reference) {
		if (popupsDone) {
			return;
		}

		Entity popupTarget = heroes[0];
		int popupHeight = sprites[23].getFrameBounds(1)[3];
		int activeIndex = -1;
		// Finds the highest slot whose popup is still on screen; a popup is off screen once its
		// bottom edge passes screen Y 0.
		for (int popupIndex = 3; popupIndex >= 0; popupIndex--) {
			if (Engine.toScreenY(popupY[popupIndex]) + popupHeight > 0) {
				activeIndex = popupIndex;
				break;
			}
		}

		int slotIndex = activeIndex;
		// When slot 3 is still visible, all popups are treated as used and no further ones are
		// added.
		if (slotIndex >= 3) {
			popupsDone = true;
			return;
		}

		slotIndex++;
		int targetWidth = popupTarget.getWidthFixed();
		int targetHeight = popupTarget.getHeightFixed();
		int popupWidth = Entity.toFixed(sprites[23].getFrameBounds(1)[2]);
		// The next slot up gets a popup centred over the hero a quarter of the way down its body,
		// starting at rest so popupGravity moves it.
		popupX[slotIndex] = popupTarget.x + (targetWidth - popupWidth) / 2;
		popupY[slotIndex] = popupTarget.y + targetHeight / 4;
		popupAge[slotIndex] = 0;
		popupVelocity[slotIndex] = 0;
	}

	private static void resetPopups() {
		// Parks every slot at the clamp value that update also holds falling popups at.
		for (int popupIndex = 0; popupIndex < 4; popupIndex++) {
			popupY[popupIndex] = -Entity.toFixed(1000);
		}
		popupsDone = false;
		resetPending = true;
	}

	static void addEffect(int x, int y, int velocityX, int velocityY, Combatant[] targets, int effectId, int spriteId,
			Combatant target) {
		// Shifts the origin by the first hitbox of frame 1, so that hitbox rather than the sprite
		// corner lands on x, y.
		short[][] hitboxes = sprites[spriteId].getHitBoxes(1);
		if (hitboxes != null) {
			x -= Entity.toFixed(hitboxes[0][0]);
			y -= Entity.toFixed(hitboxes[0][1]);
		}

		// Searches up to seven slots from the cursor; if every effect is alive, the test below
		// fails and no effect is created, unlike particles, which are overwritten.
		for (int searchCount = 7; searchCount > 0; searchCount--) {
			if (effects[effectCursor] == null || !effects[effectCursor].alive) {
				break;
			}
			effectCursor++;
			if (effectCursor >= 7) {
				effectCursor = 0;
			}
		}

		if (effects[effectCursor] == null || !effects[effectCursor].alive) {
			effects[effectCursor] = new Ball(spriteId, x, y, velocityX, velocityY, targets, effectId, target);
		}

		if (spriteId == 20) {
			Game.getWorldRenderer();
		}
	}

	static void clearEnemyTargets() {
		for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
			if (enemies[enemyIndex] != null) {
				// Every present enemy loses its unitStats and has hp set to 0; empty slots are
				// skipped.
				enemies[enemyIndex].unitStats = null;
				enemies[enemyIndex].hp = 0;
			}
		}
	}

	static void resetHeroes() {
		for (int heroIndex = 0; heroIndex < heroes.length; heroIndex++) {
			// Puts every hero into action 3 and parks all popups again.
			heroes[heroIndex].setAction(3, 0);
		}
		resetPopups();
	}
}
