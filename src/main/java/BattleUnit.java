/*
 * Enemy combatant that configures itself from the EnemyData values for its type and seed, then
 * runs its behaviour one tick at a time from update. Each tick, sense measures the gap to the
 * current target and the nearness of the arena edges. When the unit is idle, decideMode uses those
 * results to pick a numbered mode, and act or castAbility then turn that mode into an action.
 * Units with flag 32768 move by steering toward a goal point set by pickGoal; other units face,
 * request actions and hop rows directly. The shared FightSequence arrays (enemies, heroes,
 * spawnQueue) and arena bounds are read and written throughout, so sense must run before the mode
 * logic each tick.
 */
import javax.microedition.lcdui.Graphics;

public class BattleUnit extends Combatant {
	static final int InnocentType = 7;
	static final int GiantType = 16;
	static final int SlimeType = 8;
	static final int TrappedMonsterType = 13;
	int idleTicks = 0;
	int slot;
	int goalX;
	int goalY;
	boolean aggressive;
	boolean wandering;
	int spawnDelay;
	int spawnTimer = 0;
	boolean solid;
	int reach;
	Combatant target;

	int health2;
	int maxHealth2;

	int graceTicks = 40;
	int safeTicks = 10000;
	int alertTicks = 10000;
	int modeTicks = 0;
	int modeDuration = 0;
	int mode = 1;
	int type;
	int seed;
	int damageScale;

	int attackPower;
	int attackRange;
	int attackCooldown;
	int attackTimer = 0;
	int[] dropTable;
	int rewardA;
	int rewardB;
	int moveDirection = 1;
	boolean targetNear;
	boolean targetRight;
	boolean targetLeft;
	boolean canSeeTarget;
	int deltaX;
	int deltaY;
	int targetDistance;
	boolean inDanger;
	boolean targetFar;
	boolean targetVeryFar;

	public BattleUnit(int slot, int type, int seed) {
		super(FightSequence.spriteSheets[type],
				type,
				EnemyData.value(type, 0, seed),
				EnemyData.value(type, 1, seed),
				EnemyData.value(type, 2, seed),
				EnemyData.value(type, 3, seed),
				EnemyData.value(type, 4, seed),
				EnemyData.value(type, 5, seed),
				EnemyData.value(type, 6, seed),
				EnemyData.value(type, 10, seed),
				EnemyData.value(type, 11, seed),
				EnemyData.value(type, 12, seed),
				EnemyData.value(type, 13, seed),
				EnemyData.value(type, 14, seed),
				EnemyData.value(type, 15, seed),
				EnemyData.value(type, 16, seed),
				EnemyData.value(type, 22, seed),
				300,
				EnemyData.value(type, 40, seed),
				EnemyData.value(type, 41, seed),
				EnemyData.value(type, 42, seed),
				EnemyData.value(type, 43, seed),
				EnemyData.value(type, 44, seed),
				EnemyData.value(type, 45, seed),
				EnemyData.value(type, 46, seed),
				EnemyData.value(type, 32, seed),
				EnemyData.value(type, 33, seed),
				EnemyData.value(type, 34, seed),
				EnemyData.value(type, 35, seed),
				EnemyData.value(type, 36, seed),
				EnemyData.value(type, 37, seed),
				EnemyData.value(type, 21, seed)
		);
		// Index 7 works as a percentage that reduces the damage taken, e.g. 20 gives (10000 -
		// 2000) / 20 = 400 health2 lost per point in takeDamage type 1.
		damageScale = (10000 - 10000 * EnemyData.value(type, 7, seed) / 100) / 20;
		tier = EnemyData.value(type, 10, seed);
		aggressive = EnemyData.value(type, 17, seed) > 0;
		wandering = EnemyData.value(type, 18, seed) > 0;
		attackRange = EnemyData.value(type, 19, seed);
		attackCooldown = EnemyData.value(type, 20, seed);
		warnDivisor = EnemyData.value(type, 23, seed);
		canWarn = EnemyData.value(type, 23, seed) > 0;
		if (EnemyData.value(type, 24, seed) > 0)
			dropTable = EnemyData.tables[EnemyData.value(type, 24, seed)];
		spawnDelay = EnemyData.value(type, 25, seed);
		comboCount = EnemyData.value(type, 26, seed);
		attackPower = EnemyData.value(type, 27, seed);
		drainPercent = EnemyData.value(type, 28, seed);
		isTargetable = EnemyData.value(type, 29, seed) > 0;
		edgeExempt = EnemyData.value(type, 29, seed) > 0;
		solid = EnemyData.value(type, 3, seed) > 0;
		rewardA = EnemyData.value(type, 38, seed);
		rewardB = EnemyData.value(type, 39, seed);
		// health2 uses a 0..10000 scale, e.g. a value of 50 gives 5000, so it can be compared
		// directly against the 0..10000 roll in decideMode.
		health2 = EnemyData.value(type, 8, seed) * 10000 / 100;
		maxHealth2 = EnemyData.value(type, 9, seed) * 10000 / 100;
		if (EnemyData.value(type, 31, seed) > 0)
			FightSequence.focusEnemy = this;
		/* Turn the ability rate into ticks between abilities */
		if (attackCooldown != 0) attackCooldown = 5000 / attackCooldown;
		this.seed = seed;
		this.slot = slot;
		this.type = type;
		allies = FightSequence.heroes;
		target = FightSequence.heroes[0];
		isPlayer = false;
		/* Sum the upward reach from the starting power */
		reach = 0;
		// Each step removes 2400 and adds what is left, e.g. a budget of 6000 gives 3600 + 1200 =
		// 4800; a budget of 2400 or less gives 0.
		int budget = Math.min(Ray4FO.toFixed(rangedPower), FightSequence.rowHeight);
		while (budget > 0) {
			budget -= 2400;
			reach += Math.max(0, budget);
		}
		// The destination starts as a random x in the arena, about 70% of the sprite height above
		// the first hero's row.
		setFlag(8192, true);
		teamId = slot;
		/* Start at full speed if flagged */
		if (hasFlag(65536)) velocityX = moveSpeed;
		/* Get a first destination */
		goalX = Ray4FO.randomInt(FightSequence.arenaLeft, FightSequence.arenaRight);
		goalY = target.posY - (70 * getPixelHeight() / 100);
		if (hasFlag(32768)) pickGoal();
		if (Game.worldNum >= 3 && type == SlimeType) {
			Game.showMessageOnce(2);
		}
		// A second one-time message appears once worldNum * 3 + levelNum reaches 9, e.g. world 2,
		// level 3.
		if (Game.worldNum * 3 + Game.levelNum >= 9 && type == SlimeType) {
			Game.showMessageOnce(3);
		}
	}

	boolean hasDropTable() {
		// Only a table with entries counts, so an enemy without a table (value 24 of 0) never runs
		// the timer in update.
		return dropTable != null && dropTable.length > 0;
	}

	/* Update opponent data */
	void update() {
		/* Transform once the spawn delay runs out */
		if (hasDropTable() && spawnDelay > 0) {
			// When spawnTimer passes spawnDelay, respawn replaces this unit in its slot, so the
			// code after this call runs on a unit that has already left the enemies array.
			spawnTimer++;
			if (spawnTimer > spawnDelay)
					respawn();
		}
		/* Observe the area */
		sense();
		/* Shake before transforming */
		if (hasDropTable() && moveSpeed == 0 && spawnTimer > spawnDelay * 2 / 3) {
			// Shaking starts after two-thirds of the delay and grows after five-sixths, e.g. a
			// delay of 120 shakes lightly from tick 81 and harder from tick 101; flipping
			// moveDirection each tick makes the x offsets alternate.
			if (spawnTimer > spawnDelay * 5 / 6) {
				posX += moveDirection * Ray4FO.toFixed(2);
				posY -= Ray4FO.randomInt(0, Ray4FO.toFixed(2));
			} else {
				posX += moveDirection * Ray4FO.toFixed(1);
			}
			moveDirection = -moveDirection;
		}
		super.advanceFrame();
		// The timers below only advance while the unit can act, so a stunned unit stays young,
		// weak or alert for longer.
		if (canAct()) {
			graceTicks++;
			modeTicks++;
			alertTicks++;
			safeTicks++;
			idleTicks++;
			attackTimer++;
			regenerate();
			/* Think in the idle state */
			if (action == 0) {
				/* Choose the next mode */
				decideMode();
				/* Use a special ability now and then */
				if (attackRange > 0 && attackTimer > attackCooldown
					&& FightSequence.heroes[0].health > 0
				) {
					// The negative reset means the next ability waits between about one and two
					// cooldowns rather than a fixed period.
					attackTimer = -Ray4FO.randomInt(0, attackCooldown);
					castAbility();
				}
				/* Take minor action */
				if (action == 0)
					act();
			}
			super.updateAI();
			/* Contemplate choosing a different target */
			if (allies.length > 1 && Ray4FO.randomInt(1, 100) == 1) {
				pickNewTarget();
			}
			/* Accelerate to reach the destination */
			if (hasFlag(32768)) {
				steer();
			}
		}
	}

	/* The monster recovers its health2 on its own */
	void regenerate() {
		// Recovery is 40 health2 per tick, doubled while behind a target that faces the same way,
		// and nothing during the 40 ticks after a hit.
		int rate = isFaster() ? 2 : 1;
		if (!isYoung()) {
			health2 = Math.min(health2 + rate * 40, maxHealth2);
		}
	}

	/* Lower health2 after taking damage */
	void takeDamage(int type, int damage) {
		// Type 1 applies the full scale and type 2 only 5%, e.g. damageScale 400 and damage 10
		// remove 4000 or 200.
		if (type == 1) {
			health2 = Math.max(health2 - damageScale * damage, 0);
		} else if (type == 2) {
			health2 = Math.max(health2 - damageScale * damage * 5 / 100, 0);
		}
	}

	boolean isYoung() {
		// graceTicks is reset by hits and by action 3, so this holds for the 40 ticks that follow
		// either.
		return graceTicks < 40;
	}

	boolean isWeak() {
		// safeTicks is reset in hitAndReact, so this holds for 200 ticks after being hit.
		return safeTicks < 200;
	}

	/* Whether the target faces the same way and is ahead of us */
	boolean isFaster() {
		if (target == null) return false;
		// True when both face the same way and this unit lies behind the target along that
		// direction.
		return facing == target.facing
			&& posX * facing < target.posX * facing;
	}

	void clampHealth() {
		// Raises health2 to at least 5000, half the scale, but maxHealth2 wins if it is lower.
		health2 = Math.min(Math.max(health2, 5000), maxHealth2);
	}

	/* Select monster mode */
	void decideMode() {
		/* Keep the current mode until its time is up */
		if (modeTicks < modeDuration
			&& (mode == 1 || mode == 3)) return;
		boolean young = isYoung();
		boolean calm = graceTicks > 150 && alertTicks > 150;
		// health2 acts as a probability: with health2 of 6000, low holds for rolls under 6000 and
		// veryLow for rolls under 3000, while veryHigh needs a roll over 12000, so it is only
		// possible when health2 is below 5000.
		int roll = Ray4FO.randomInt(0, 10000);
		/* Behind the target's back, low rolls become more likely */
		if (isFaster()) roll = roll * 100 / 250;
		boolean veryHigh = roll > health2 * 2;
		boolean high = roll > health2;
		boolean low = roll < health2;
		boolean veryLow = roll*2 < health2;
		switch (mode) {
		case 1:
		case 2:
			// A unit that was recently hit, or that has recently taken action 3, goes to the lower
			// branch; modes 5 and 3 are only chosen there.
			if (!young && !isWeak()) {
				if (calm) {
					if (veryHigh) setMode(1);
					else if (low) setMode(6);
				} else if (veryLow) {
					if (hasHitBoxes)
						setMode(2);
					else if (hasRanged || attackRange > 0) {
						setMode(4);
					}
				} else if (low) {
					if (hasRanged || attackRange > 0) {
						setMode(4);
					}
					else if (hasHitBoxes) {
						setMode(2);
					}
				} else if (high) {
					setMode(1);
				}
			} else {
				if (veryHigh) setMode(5);
				else if (high) setMode(3);
				else if ((hasHitBoxes && (!hasRanged && low || hasRanged && veryLow))) {
					setMode(2);
				}
			}
			break;
		case 3:
			if (hasHitBoxes) {
				if (low) setMode(2);
				else if (veryHigh) setMode(5);
			} else if (!young) {
				if (hasRanged || attackRange > 0) {
					setMode(4);
				}
			} else if (!veryLow) {
				setMode(5);
			}
			break;
		case 4:
			if (young) {
				if (high) setMode(5);
				else if (hasHitBoxes) {
					setMode(2);
				}
				else {
					setMode(3);
				}
			} else if (calm && !hasFlag(32768)) {
				if (veryHigh) setMode(1);
				else if (low) setMode(6);
			}
			if (hasHitBoxes && veryLow) {
				setMode(2);
			}
			break;
		case 5:
			// Mode 5 is left only on a veryLow roll or when near an arena edge; otherwise it
			// persists.
			if (!veryLow && !inDanger) break;
			/* Near the arena edge, raise health2 to at least half */
			if (inDanger) clampHealth();
			if (young) {
				if (low && hasHitBoxes) setMode(2);
				else setMode(3);
			} else {
				setMode(1);
			}
			break;
		case 6:
			if (targetNear || young) {
				if (veryHigh) setMode(5);
				else if (hasHitBoxes) setMode(2);
				else setMode(4);
			}
			break;
		}
	}

	/* Switch to a mode for a random time */
	void setMode(int mode) {
		this.mode = mode;
		modeTicks = 0;
		// Sets a duration of 7 to 20 ticks, which only bounds modes 1 and 3 in decideMode.
		modeDuration = Ray4FO.randomInt(7, 20);
	}

	/* Measure the position relative to the target */
	void sense() {
		// Rows are compared at posY plus height for both units.
		int dy0 = posY + Ray4FO.toFixed(height);
		int dy1;
		int dx1;
		if (target == null) {
			dy1 = 0;
			dx1 = 0;
		} else {
			dy1 = target.posY + Ray4FO.toFixed(target.height);
			dx1 = target.posX;
		}
		// Near means the rows differ by less than 20% of this unit's pixel height; targetLeft and
		// targetRight then only compare the rows and are both false when near.
		targetNear = Math.abs(dy0 - dy1)
			< (20 * getPixelHeight() / 100);
		targetLeft = !targetNear && dy0 < dy1;
		targetRight = !targetNear && dy0 > dy1;
		deltaX = Math.abs(posX - dx1);
		deltaY = Math.abs(dy0 - dy1);
		// Squares are taken as long so that large fixed-point gaps do not overflow int.
		targetDistance = Ray4FO.fixedSqrtInt(
			(long) deltaX * deltaX
			+ (long) deltaY * deltaY);
		canSeeTarget = targetDistance
			< Ray4FO.toFixed(getWidth2()) * 50 / 100;
		// targetFar uses only the horizontal gap, while targetVeryFar uses the full distance, both
		// against the same screenBottom threshold.
		targetFar = (deltaX
			> Ray4FO.toFixed(FightSequence.screenBottom));
		targetVeryFar = targetDistance
			> Ray4FO.toFixed(FightSequence.screenBottom);
		/* Determine if the unit is close to an arena edge */
		refreshBox();
		// inDanger holds when either side of the box is within 30% of the unit width of an arena
		// edge.
		int margin = Ray4FO.toFixed(getWidth2() * 30 / 100);
		inDanger = box[0]
			< FightSequence.arenaLeft + margin
			|| box[2]
			> FightSequence.arenaRight - margin;
	}

	/* Try to get back to the destination */
	void steer() {
		// The gap is divided before multiplying, so gaps under 2000 add no velocity and the unit
		// settles near, not exactly on, the goal.
		velocityX += (goalX - posX)
			/ 2000 * baseSpeed;
		velocityY += (goalY - posY)
			/ 2000 * baseSpeed;
		// At low horizontal speed the unit faces its target; otherwise it faces the way it moves.
		if (Math.abs(velocityX) < Ray4FO.toFixed(100) / 100) {
			faceTarget();
		} else if (velocityX > 0) {
			setFacing(1);
		} else {
			setFacing(-1);
		}
	}

	void pickGoal() {
		// Resetting idleTicks makes the idle test in act false again for at least the next eight
		// ticks.
		idleTicks = 0;
		switch (mode) {
		case 1:
		case 3:
			if (!hasRanged || rangedWeaponType >= 1) {
				goalX = Ray4FO.randomInt(FightSequence.arenaLeft, FightSequence.arenaRight);
				if (target != null) {
					goalY = target.posY - (70 * getPixelHeight() / 100);
				}
			}
			else {
				if (target != null) {
					// A unit that has a ranged attack but whose rangedWeaponType is below 1 goes
					// to the arena side opposite the target, on the target's row.
					goalX = target.posX < posX
						? FightSequence.arenaRight
						: FightSequence.arenaLeft;
					goalY = target.posY;
				}
			}
			break;
		case 2:
		case 6:
			if (target != null) {
				goalX = target.posX;
				goalY = target.posY;
			}
			break;
		case 4:
			/* Go to a random spot */
			if (rangedWeaponType > 0) {
				goalX = Ray4FO.randomInt(FightSequence.arenaLeft, FightSequence.arenaRight);
				/* Pick a row below or above the target */
				int dy = Ray4FO.randomInt(0, 1);
				if (target != null) {
					if (dy == 0) {
						goalY = target.posY + (60 * getPixelHeight() / 100);
					}
					if (dy > 0 || goalY > groundY) {
						goalY = target.posY - (60 * getPixelHeight() / 100);
					}
				}
			/* Keep a distance on the target's row */
			} else if (target != null) {
				// Without a ranged weapon type, the unit stays screenBottom away from the target
				// on its current side, clamped to the arena.
				if (posX < target.posX)
					goalX = Math.max(FightSequence.arenaLeft,
						target.posX - Ray4FO.toFixed(FightSequence.screenBottom));
				else
					goalX = Math.min(FightSequence.arenaRight,
						target.posX + Ray4FO.toFixed(FightSequence.screenBottom));
				goalY = target.posY;
			}
			break;
		case 5:
			if (target != null) {
				// The goal is the arena edge on this unit's side of the target; at an equal x the
				// old goalX is kept.
				if (posX > target.posX) goalX = FightSequence.arenaRight;
				if (posX < target.posX) goalX = FightSequence.arenaLeft;
				goalY = target.posY - (90 * getPixelHeight() / 100);
			}
		}
		/* Do not leave the battlefield */
		short[] shape = getShapeData();
		// The clamp uses the shape offset and width so that the whole sprite stays within the
		// arena bounds.
		goalX = Math.max(FightSequence.arenaLeft - Ray4FO.toFixed(shape[0]), goalX);
		goalX = Math.min(FightSequence.arenaRight - Ray4FO.toFixed(shape[0] + shape[2] + 1), goalX);
	}

	/* Select a small action for the current mode */
	void act() {
		if (isDead()) return;
		if (hasFlag(32768)) {
			// Never true for idleTicks up to 7 and always true from 15, e.g. at 10 it holds when
			// the roll is under 3.
			boolean idle = Ray4FO.randomInt(0, 7) < idleTicks - 7;
			switch (mode) {
			case 1:
				if (action != 0 || idle)
					requestAction(0);
				break;
			case 2:
			case 6:
				if (!canSeeTarget && !idle) break;
				pickGoal();
				break;
			case 3:
				if (isYoung() || isWeak() || idle)
					pickGoal();
				requestAction(2);
				break;
			case 4:
				if (!canSeeTarget && !idle) break;
				pickGoal();
				break;
			case 5:
				if (isYoung() || isWeak() || idle)
					pickGoal();
				break;
			}
			return;
		}
		// chance is out of 1000 and is tested after the switch; side 0 swaps which row test leads
		// to which hop.
		int chance = 0;
		int dash = 0;
		int side = 1;
		switch (mode) {
		case 1:
			faceTarget();
			if (action != 0)
				requestAction(0);
			break;
		case 2:
			faceTarget();
			if (targetNear) {
				if (isWeak() && !isYoung()) {
					chance = 1000;
				} else {
					chance = 0;
				}
			} else if (isWeak() && !canSeeTarget) {
				chance = 0;
			} else if (deltaX != 0) {
				// The integer divisions run left to right, e.g. deltaY 2000 and deltaX 1000 give
				// 30 * 2000 / 1000 * 2000 / 1000 = 120.
				chance = Math.min(1000, 30
					* deltaY
					/ deltaX
					* deltaY
					/ deltaX);
				if (Math.abs(deltaX)
					> 0 * getPixelWidth() / 100)
					dash = 1;
			} else {
				chance = 30;
			}
			/* Check for a solid ally in front */
			boolean blocked = false;
			// The unit's box is widened by 30% of its width on both sides, and only solid enemies
			// in front along the facing count as blocking.
			refreshBox();
			box[0] -= Ray4FO.toFixed(30 * getWidth2() / 100);
			box[2] += Ray4FO.toFixed(30 * getWidth2() / 100);
			for (int i = 0; i < FightSequence.enemies.length; i++) {
				if (slot != i
						&& FightSequence.enemies[i] != null
						&& FightSequence.enemies[i].overlaps(box)
						&& FightSequence.enemies[i].solid
						&& posX * facing
						< FightSequence.enemies[i].posX
								* facing) {
					blocked = true;
				}
			}
			// A blocked unit skips requestAction(1) and gets a full chance of a row hop.
			if (blocked) {
				chance = 1000;
			}
			if (!blocked) {
				requestAction(1);
			}
			break;
		case 3:
			faceTarget();
			side = 0;
			if (targetNear) {
				chance = 500;
				if (inDanger) dash = 1;
			}
			requestAction(2);
			break;
		case 4:
			faceTarget();
			if (targetNear) {
				if (canSeeTarget) {
					chance = 1000;
					side = 0;
				} else if (targetFar) {
					requestAction(1);
					chance = 0;
				} else {
					chance = 0;
				}
			} else if (canSeeTarget) {
				faceAway();
				chance = 0;
				if (inDanger) faceCenter();
				requestAction(1);
			} else if (rangedWeaponType > 0) {
				chance = 0;
			} else {
				chance = 300;
			}
			break;
		case 5:
			chance = 1000;
			dash = 1;
			side = 0;
			if (inDanger) {
				chance = 1000;
				faceTarget();
			} else {
				faceAway();
				requestAction(1);
			}
			break;
		case 6:
			if (targetNear) {
				chance = 0;
			} else {
				chance = 200;
			}
			/* Occasionally turn around */
			if (Ray4FO.randomInt(0, 30) == 0) {
				setFacing(-facing);
			}
			requestAction(1);
			break;
		default:
			break;
		}
		if (chance > 0
				/* Infrequent movement action */
				&& Ray4FO.randomInt(0, 1000) < chance) {
			// dir only matters when the target is near, where it picks between the two hops at
			// random.
			int dir = Ray4FO.randomInt(0, 1);
			if ((targetLeft && side != 0)
					|| (targetRight && side == 0)
					|| (targetNear && dir == 0)) {
				// The first hop just moves the unit down by one fixed-point unit.
				posY += Ray4FO.toFixed(1);
			} else if ((targetLeft && side == 0)
					|| (targetRight && side != 0)
					|| (targetNear && dir == 1)) {
				// The second hop builds a thin box from each queued shape and this unit's shape,
				// extends it upward by reach, and starts action 8 with rangedPower at the first
				// overlap; a dash also sets a horizontal speed of 15 in the facing direction.
				for (int i = 0; i < FightSequence.spawnQueue.length; i++) {
					if (FightSequence.spawnQueue[i] == null) continue;
					int[] shape = FightSequence.spawnQueue[i];
					scratchBox2[0] = shape[0];
					scratchBox2[1] = shape[1];
					scratchBox2[2] = shape[0] + shape[2];
					scratchBox2[3] = shape[1]+1;
					scratchShorts = getShapeData();
					box[0] = scratchShorts[0];
					box[1] = height;
					box[2] = scratchShorts[0] + scratchShorts[2];
					box[3] = height;
					clampBox(box);
					box[1] -= reach;
					if (Ray4FO.boxesOverlap(box, scratchBox2)) {
						setAction(8, rangedPower);
						if (dash != 0) velocityX = Ray4FO.toFixed(facing*15);
						break;
					}
				}
			}
		}
	}

	/* Use a random special ability; an ability that cannot be used falls
	 * through to the next case */
	void castAbility() {
		if (!isOnScreen()) return;
		// The roll is capped at 8; when a spawning or buffing case finds nothing to do, execution
		// falls into the next case down to case 3.
		switch (Ray4FO.randomInt(1, Math.min(8, attackRange))) {
		case 1:
			if (state != 3)
				performAbility(1);
			break;
		case 2:
			performAbility(4);
			break;
		case 7: {
			Combatant orb = FightSequence.spawnUnitOfType(TrappedMonsterType, seed);
			if (orb != null) {
				FightSequence.copyUnitState(this, orb);
				int screenX = GameScreen.toScreenX(posX);
				// dir becomes -1, 0 or 1, so the spawned unit is thrown toward the horizontal
				// centre of the screen.
				int dir = Ray4FO.toFixed(GameScreen.screenWidth/2) - screenX;
				if (dir != 0) dir /= Math.abs(dir);
				orb.velocityX = dir * Ray4FO.randomInt(
					FightSequence.rowHeight*2/3, FightSequence.rowHeight);
				orb.velocityY = -FightSequence.rowHeight;
				break;
			}
		}
		case 6: {
			boolean found = false;
			// Case 6 puts state 3 on the first on-screen aggressive enemy of another team that is
			// not already in that state, linking the two with a ribbon effect.
			for (int i = 0; i < FightSequence.enemies.length && !found; i++) {
				BattleUnit other = FightSequence.enemies[i];
				if (other == null || teamId == other.teamId
						|| other.state == 3
						|| !isOnScreen() || !other.isOnScreen()
						|| !other.aggressive) continue;
				other.setState(3);
				EffectsManager.spawnRibbonAt(1, lightColor, this, other, 100);
				found = true;
			}
			if (found) break;
		}
		case 5: {
			boolean found = false;
			for (int i = 0; i < FightSequence.enemies.length && !found; i++) {
				BattleUnit other = FightSequence.enemies[i];
				// Case 5 likewise gives flag 32768 to the first eligible enemy that lacks it,
				// which switches that unit to goal steering.
				if (other == null || teamId == other.teamId
						|| other.hasFlag(32768)
						|| !isOnScreen() || !other.isOnScreen()
						|| !other.aggressive) continue;
				other.setFlag(32768, true);
				EffectsManager.spawnRibbonAt(1, lightColor, this, other, 100);
				found = true;
			}
			if (found) break;
		}
		case 4: {
			Combatant others = FightSequence.spawnUnitAt(
					11, seed, false);
			if (others != null) {
				FightSequence.copyUnitState(this, others);
				int speed = Ray4FO.randomInt(FightSequence.rowHeight/5,
					FightSequence.rowHeight * 1/2);
				// The spawned unit goes left or right at random, with an upward launch unless this
				// unit has flag 32768.
				others.velocityX = (Ray4FO.randomInt(0, 1) * 2 - 1)
					* speed;
				if (hasFlag(32768))
					others.velocityY = 0;
				else
					others.velocityY = -FightSequence.rowHeight
					* 2 / 3;
				EffectsManager.spawnFlakes(others, 10, 0, 1);
				break;
			}
		}
		case 3:
			performAbility(10);
			break;
		case 9:
			if (health < maxHealth) {
				performAbility(2);
				break;
			}
		case 8:
			// Spawns several units of GiantType next to this one, copying this unit's state into
			// each.
			for (int i = 0; i < Ray4FO.randomInt(3, 5); i++) {
				Combatant small = FightSequence.spawnUnitOfType(GiantType, seed);
				if (small != null) FightSequence.copyUnitState(this, small);
			}
			break;
		default:
			break;
		}
	}

	/* Draw the unit; when it is off screen, draw an arrow pointing to it */
	void paint(Graphics graphics, int x, int y) {
		super.paint(graphics, x, y);
		if (isOnScreen()) return;
		refreshBox();
		box[0] = GameScreen.toScreenX(box[0]);
		box[1] = GameScreen.toScreenY(box[1]);
		box[2] = GameScreen.toScreenX(box[2]);
		box[3] = GameScreen.toScreenY(box[3]);
		refreshCenter();
		int x2 = GameScreen.toScreenX(centerPoint[0]);
		int y2 = GameScreen.toScreenY(centerPoint[1]);
		int screenW = GameScreen.screenWidth;
		// The HUD height is taken off, so the arrows stay above the HUD.
		int availH = (GameScreen.screenHeight - Game.hudHeight);
		int distX = x2 < 0 ? -x2 : x2 - screenW;
		int distY = y2 < 0 ? -y2 : y2 - availH;
		if (FightSequence.pendingIndex == 0) {
			// Computed lazily on first use, then shared by all units through FightSequence.
			FightSequence.pendingIndex = Ray4FO.fixedSqrtInt(
				(GameScreen.screenWidth + GameScreen.screenHeight) * 100 / 560 / 10*10);
		}
		/* The arrow shrinks the farther the unit is off screen */
		int size = Ray4FO.fixedSqrtInt(Math.max(0, 200
				- Math.max(distX, distY)))
			* FightSequence.pendingIndex
			/ Ray4FO.fixedSqrtInt(200L);
		// Display at the nearest screen edge
		int edgeX = x2;
		int edgeY = y2;
		int orient = 0;
		int px;
		int py;
		// The axis on which the unit lies farther out decides whether the arrow points sideways or
		// up or down, and the clamps keep the arrow fully on screen.
		if (distX > distY) {
			orient = x2 < 0 ? 3 : 0;
			int adjY = edgeY - size;
			px = Ray4FO.clamp(edgeX, 0, screenW - size);
			py = Ray4FO.clamp(adjY, 0, availH - size*2);
		} else {
			orient = y2 < 0 ? 5 : 6;
			px = Ray4FO.clamp(edgeX - size, 0, screenW-size * 2);
			py = Ray4FO.clamp(edgeY, 0, availH-size);
		}
		// A black triangle is drawn first, then a smaller one offset inside it, which leaves a
		// dark outline.
		graphics.setColor(0x000000);
		Ray4FO.fillTriangle(graphics, orient, px, py, size);
		graphics.setColor(268435440);
		if (orient == 3 || orient == 0) {
			Ray4FO.fillTriangle(graphics, orient, px + 1, py + 2, size - 2);
		} else {
			Ray4FO.fillTriangle(graphics, orient, px + 2, py + 1, size - 2);
		}
	}

	/* Turn toward the target */
	void faceTarget() {
		if (target == null) return;
		if (posX < target.posX) setFacing(1);
		else setFacing(-1);
	}

	void faceAway() {
		if (target == null) return;
		if (posX > target.posX) setFacing(1);
		else setFacing(-1);
	}

	void faceCenter() {
		if (posX <
			(FightSequence.arenaLeft + FightSequence.arenaRight) / 2)
			setFacing(1);
		else setFacing(-1);
	}

	/* Reset the matching timers when some actions start */
	void setAction(int action, int power) {
		super.setAction(action, power);
		// Action 3 restarts the young window, and action 9 resets alertTicks, which keeps
		// decideMode from treating the unit as calm for the next 150 ticks.
		if (action == 3) {
			graceTicks = 0;
		}
		if (action == 9) {
			alertTicks = 0;
		}
	}

	/* Side effects of being hit */
	boolean applyHit(int power, int damage, int hitX, int hitY, boolean divine, int[] hitBox) {
		// When the base method returns true, the full damage scale and sound 20 apply; otherwise
		// only 5% and sound 32.
		boolean missed = super.applyHit(power, damage, hitX, hitY, divine, hitBox);
		if (missed) {
			takeDamage(1, power);
			SoundPlayer.queueSound(20, 0);
		} else {
			takeDamage(2, power);
			SoundPlayer.queueSound(32, 0);
		}
		graceTicks = 0;
		return missed;
	}

	void pickNewTarget() {
		int index = Ray4FO.randomInt(0, allies.length-1);
		// Up to 20 extra random picks look for a non-null entry of another team; if none is found,
		// target becomes null and sense measures from the origin.
		for (int tries = 20;
			tries > 0
				&& (allies[index] == null || allies[index] != null && isSameTeam(allies[index]));
			--tries) {
			index = Ray4FO.randomInt(0, allies.length-1);
		}
		if (allies[index] != null && !isSameTeam(allies[index])) {
			target = allies[index];
		} else {
			target = null;
		}
	}

	boolean hitAndReact(int power, int damage, int hitX, int hitY, boolean divine, int[] hitBox) {
		safeTicks = 0;
		return super.hitAndReact(power, damage, hitX, hitY, divine, hitBox);
	}

	void strikeTarget(Combatant target, int power, int damage, int hitX, int hitY, boolean divine, int[] hitBox) {
		super.strikeTarget(target, power, damage, hitX, hitY, divine, hitBox);
		if (type == InnocentType
				&& target.health == 0 && target instanceof BattleUnit && ((BattleUnit) target).type == InnocentType) {
			Game.setStat(17, 1);
		}
	}

	void respawn() {
		// An entry of -1 empties the slot; otherwise the new unit takes this unit's state, and the
		// slot is assigned even when createEnemy returns null.
		int id = dropTable[Ray4FO.randomInt(0, dropTable.length-1)];
		if (id != -1) {
			BattleUnit unit = FightSequence.createEnemy(slot, id, seed);
			if (unit != null) FightSequence.copyUnitState(this, unit);
			FightSequence.enemies[slot] = unit;
		} else {
			FightSequence.enemies[slot] = null;
		}
		EffectsManager.spawnFlakes(this, 10, 30, 1);
	}

	void seekMovePoint() {
		// Forces mode 3 with a fresh goal right after the base method runs.
		super.seekMovePoint();
		setMode(3);
		pickGoal();
	}
}
