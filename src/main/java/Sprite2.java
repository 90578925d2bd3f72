/*
 * Simulates one fighting unit in a side-view battle on top of AnimatedSprite. The constructor
 * scans the sprite's animation slots once to precompute melee hit boxes, their damage, and ranged
 * launch points and delays. Each game tick runs tick(), which advances the animation, calls
 * updateMovement for gravity, lane landing, friction, pushing and wall bounces, and then applies
 * frame-driven attacks to the units in allies. resetState is where a unit picks its next melee or
 * ranged attack. setState and endState run timed special modes that render draws, and applyHit
 * turns incoming damage and knockback into hit points, velocity and effects.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite2 extends AnimatedSprite {
	/**
	 * Current timed special mode, or -1 for none. setState and runCommand use 0, 1, 3, 5 and 6,
	 * and actionTicks counts each one down.
	 */
	int mode;
	/**
	 * Ticks left in the current mode. tick() calls endState once this drops below zero.
	 */
	int actionTicks;
	private int maxTicks;
	int id;
	/**
	 * Lane the unit stands on. It starts at -2, updateMovement sets it to -1 at the start of every
	 * gravity step, and it becomes a laneRects index on landing.
	 */
	int targetLane;
	/**
	 * One {minX, minY, maxX, maxY} rectangle per attack animation in sprite-local units: the union
	 * of that animation's damage boxes over all its frames.
	 */
	private int[][] hitBoxes;
	private int[] damageTable;
	private int[] hitCounts;
	private int[] hitFrames;
	private int[] rangedDelays;
	/**
	 * Filters which hit boxes resetState offers a player unit. The constructor enables only box 0
	 * and the boxes taken from slots 20 and up.
	 */
	boolean[] hitEnabled;
	private int[] hitFrameIndex;
	/**
	 * Number of consecutive non-null animation slots from slot 11. Each one is a shot animation
	 * with an entry in rangedPoints and rangedDelays.
	 */
	private int rangedCount;
	private int[][] rangedPoints;
	int baseHp;
	int maxSpeed;
	int level;
	int maxHp;
	private int hitBoxCount;
	int hpCurrent;
	int facing;
	int weight;
	private int mass;
	private int weaponId;
	int score;
	private int armor;
	private int baseStrength;
	int rank;
	private boolean hasRanged;
	private boolean isMounted;
	private boolean hasShield;
	boolean canHeal;
	/**
	 * Divisor of baseHp in applyHit. When canHeal is set and hit points fall below baseHp /
	 * speedFactor, needsRelease is raised.
	 */
	int speedFactor;
	int chargeBonus;
	boolean isRetreating;
	/**
	 * Player energy drained by strikes whose frame has box 6 set. applyHit pays it back in chunks
	 * of 25% of Player.maxEnergy.
	 */
	int pendingFlee;
	boolean isDisabled;
	private boolean isHidden;
	boolean hasRangedAttack;
	boolean hasMelee;
	private boolean hasSpeed1;
	private boolean hasSpeed2;
	private boolean hasSpeed3;
	private boolean hasSpeed4;
	/**
	 * Five RGB colours for the mode-3 rings, each channel stored shifted left by 10 bits. They are
	 * filled in by setState(3).
	 */
	private int[][] spinPoints;
	private int[][] spinOffsets;
	/**
	 * Size of the mode-3 ring ellipse in fixed-point units. spinVelX and spinVelY drive it as a
	 * damped spring in tick().
	 */
	private int spinX;
	private int spinY;
	private int spinVelX;
	private int spinVelY;
	boolean isRunning;
	/**
	 * Set by applyHit when a unit that canHeal drops below the speedFactor threshold. tick() then
	 * calls wander() once the unit is idle.
	 */
	private boolean needsRelease;
	/**
	 * Vertical offset subtracted from a lane's top edge when the unit lands on it. It also sets
	 * the floor line maxY relative to hero 0.
	 */
	int hpBarWidth;
	int maxY;
	boolean isPlayerUnit;
	private boolean isCharging;
	/**
	 * Current animation action, set only through setAction. tick() and resetState use 0 for idle,
	 * 1 walk, 3 melee, 6 recover, 7 hit reaction, 8 jump, 9 ranged, 11 fall and 14 command.
	 */
	int actionType;
	/**
	 * Index of the hit box used by the current melee action; -1 before any melee. Slot 0 doubles
	 * as the blocking stance checked by isBlocking.
	 */
	int actionSlot;
	int velocityX;
	int velocityY;
	/**
	 * Units this one scans for collisions, strikes, pushes and targeting. setState(1) and endState
	 * swap it between BattleScreen.allUnits and BattleScreen.unitList.
	 */
	Sprite2[] allies;
	int maxVelocity;
	int attackDelay;
	/**
	 * Ticks left in the chain-spark effect started by runCommand(4). Units the chain reaches get
	 * 2, so they pass it on for one more tick.
	 */
	int reinforceTimer;
	private Sprite2[] enemyList;
	/**
	 * Holds the posY of the last wall bounce for shielded units. The constructor sets it to -1000
	 * units so the first bounce is always accepted.
	 */
	private int lastSafeX;
	/**
	 * Per-tick change of spinReach, shared by every unit. Mode 5 sets it positive and mode 6
	 * negates it, so the reach grows and then shrinks.
	 */
	private static int globalSpin;
	private static int spinReach;
	private int targetCooldown;
	private int targetTimer;
	int deathTimer;
	private int startColor;
	private int hitSound;
	private int rangedSound;
	int spawnY;
	private int endColor;
	private int sfxPosition;
	private int[] colorBits;
	/**
	 * One shared work rectangle for all instances. Its contents hold only until the next call that
	 * writes it, and applyHit may replace the array itself.
	 */
	static int[] scratchRect;
	static short[] shortScratch;
	/**
	 * Two rows of RGB channels that runCommand(2) fills from endColor and passes to Effects.emit
	 * as the palette.
	 */
	private static int[][] facingBuffer;
	private int[] startPoint;
	private int[] endPoint;
	
	/**
	 * Sets the same defaults as the full constructor, then always throws. Every usable instance
	 * must come from the parameterised constructor.
	 */
	public Sprite2() {
		this.mode = -1;
		this.actionTicks = -1;
		this.targetLane = -2;
		this.hpCurrent = baseHp;
		this.facing = -1;
		this.canHeal = false;
		this.chargeBonus = 0;
		this.isRetreating = false;
		this.pendingFlee = 0;
		this.isDisabled = false;
		this.isHidden = false;
		this.isRunning = false;
		this.needsRelease = false;
		this.isPlayerUnit = false;
		this.isCharging = false;
		this.actionType = -1;
		this.actionSlot = -1;
		this.velocityX = 0;
		this.velocityY = 0;
		this.allies = null;
		this.maxVelocity = 0;
		this.reinforceTimer = 0;
		this.targetCooldown = -1;
		this.targetTimer = 0;
		this.colorBits = new int[3];
		this.startPoint = new int[2];
		this.endPoint = new int[2];
		throw new RuntimeException("Empty constructor for combatant.");
	}
	
	/**
	 * Copies the unit's stats, then derives its attack data by playing each attack animation to
	 * its end through applyFrame and advanceFrame. The ranged scan counts consecutive non-null
	 * frames from slot 11. The melee scan counts consecutive frames 13 to 19, then consecutive
	 * frames from 20. hpPercent trims every damage box horizontally: hpScale = 49 -
	 * hpPercent*49/100, so 100 gives 0 and 50 gives 25. With 25, a box from x 0 to 40 contributes
	 * the range 10 to 30. This leaves the sprite in idle action 0.
	 */
	public Sprite2(final Sprite sprite, final int baseHp, final int strength, final int defense, final int level, final int unitIndex, final int hpPercent, final int rank, final int weight, final int weaponId, final int score, final int hasRanged, final int mounted, final int shield, final int armor, final int damage0, final int damage1, final int damage2, final int damage3, final int damage4, final int damage5, final int damage6, final int damage7, final int colorBits, final int startColor, final int hitSound, final int rangedSound, final int spawnY, final int endColor, final int deathTimer) {
		super(sprite);
		this.mode = -1;
		this.actionTicks = -1;
		this.targetLane = -2;
		this.hpCurrent = baseHp;
		this.facing = -1;
		this.canHeal = false;
		this.chargeBonus = 0;
		this.isRetreating = false;
		this.pendingFlee = 0;
		this.isDisabled = false;
		this.isHidden = false;
		this.isRunning = false;
		this.needsRelease = false;
		this.isPlayerUnit = false;
		this.isCharging = false;
		this.actionType = -1;
		this.actionSlot = -1;
		this.velocityX = 0;
		this.velocityY = 0;
		this.allies = null;
		this.maxVelocity = 0;
		this.reinforceTimer = 0;
		this.targetCooldown = -1;
		this.targetTimer = 0;
		this.colorBits = new int[3];
		this.startPoint = new int[2];
		this.endPoint = new int[2];
		this.baseHp = baseHp;
		// Walking force added per tick. For example, level 10 with speedScale 1000 gives 100.
		this.maxSpeed = level * BattleScreen.speedScale / 100;
		this.level = level;
		if (unitIndex > 0) {
			this.maxHp = BattleScreen.unitPower[unitIndex] * SpriteUtil.sqrtToInt(2400L) * 48 / 48 / 31;
		}
		else {
			this.maxHp = 0;
		}
		this.weight = weight;
		// For example, defense 200 gives a mass of 10. The value is passed to
		// BattleScreen.launchShot.
		this.mass = defense * 5 / 100;
		this.weaponId = weaponId;
		this.score = score;
		this.hasRanged = (hasRanged > 0);
		this.armor = armor;
		this.rank = rank;
		this.baseStrength = strength;
		this.isMounted = (mounted > 0);
		this.hasShield = (shield > 0);
		this.startColor = startColor;
		this.hitSound = hitSound;
		this.rangedSound = rangedSound;
		this.spawnY = spawnY;
		this.endColor = endColor;
		this.deathTimer = deathTimer;
		// Splits the packed 0xRRGGBB colour into three channels. setState(3) uses them as the base
		// for the ring colours.
		this.colorBits[0] = (colorBits >> 16 & 0xFF);
		this.colorBits[1] = (colorBits >> 8 & 0xFF);
		this.colorBits[2] = (colorBits & 0xFF);
		final int[] damages = { damage0, damage1, damage2, damage3, damage4, damage5, damage6, damage7 };
		// Flag 32768 mirrors hasRanged and makes the unit ignore gravity in updateMovement.
		// endState restores it after mode 0.
		this.setFlag(32768, this.hasRanged);
		this.setFlag(65536, this.hasShield);
		if (this.hasShield) {
			this.lastSafeX = -SpriteUtil.intToFixed(1000);
		}
		this.hasSpeed4 = (rank >= 4);
		this.hasSpeed3 = (rank >= 3);
		this.hasSpeed2 = (rank >= 2);
		this.hasSpeed1 = (rank >= 1);
		this.hpCurrent = this.baseHp;
		final int hpScale = 49 - hpPercent * 49 / 100;
		int meleeCount = 0;
		int rangedCount = 0;
		// The inner null test always passes because the loop condition already checks it, so each
		// loop counts a run of consecutive filled slots.
		for (int slot = 13; slot < 20 && slot < sprite.frames.length && sprite.frames[slot] != null; ++slot) {
			if (sprite.frames[slot] != null) {
				++meleeCount;
			}
		}
		for (int slot = 20; slot < sprite.frames.length && sprite.frames[slot] != null; ++slot) {
			if (sprite.frames[slot] != null) {
				++rangedCount;
			}
		}
		this.hitBoxCount = meleeCount + rangedCount;
		this.hitBoxes = new int[this.hitBoxCount][];
		this.damageTable = new int[this.hitBoxCount];
		this.hitEnabled = new boolean[this.hitBoxCount];
		this.hitFrameIndex = new int[this.hitBoxCount];
		this.hitCounts = new int[this.hitBoxCount];
		this.hitFrames = new int[this.hitBoxCount];
		for (int box = 0; box < this.hitBoxCount; ++box) {
			// Melee boxes after box 0 start disabled. Box 0 and every box taken from slot 20
			// onward start enabled.
			final boolean enabled = box == 0 || box >= meleeCount;
			this.hitEnabled[box] = enabled;
			// Maps box numbers to animation slots. With meleeCount 3, boxes 0 to 2 use slots 13 to
			// 15 and box 3 uses slot 20.
			final int frameIndex = (box >= meleeCount) ? (box + 20 - meleeCount) : (box + 13);
			this.hitFrameIndex[box] = frameIndex;
			int minX = 10000;
			int minY = 10000;
			int maxX = -10000;
			int maxYValue = -10000;
			this.applyFrame(frameIndex, false, false);
			int frameCount = 0;
			int firstHit = -1;
			// Steps the animation until flag 128 marks its end. frameCount becomes the animation
			// length and firstHit becomes the step of the first frame whose box 0 is non-zero.
			while (!this.hasFlags(128)) {
				++frameCount;
				super.advanceFrame();
				short[][] boxes;
				if ((boxes = sprite.getFrameBoxes(this.currentFrame())) != null && boxes[0][0] != 0) {
					if (firstHit == -1) {
						firstHit = frameCount;
					}
					final short x1 = boxes[0][0];
					final short y1 = boxes[0][1];
					final short x2 = boxes[1][0];
					final short y2 = boxes[1][1];
					minX = Math.min(minX, x1 + (x2 - x1) * hpScale / 100);
					minY = Math.min(minY, y1);
					maxX = Math.max(maxX, x2 - (x2 - x1) * hpScale / 100);
					maxYValue = Math.max(maxYValue, y2);
				}
			}
			final int[] rect = { minX, minY, maxX, maxYValue };
			this.hitBoxes[box] = rect;
			this.hitCounts[box] = frameCount;
			this.hitFrames[box] = firstHit;
		}
		for (int box = 0; box < this.hitBoxCount; ++box) {
			// The damage per box is strength * 20% * damages[box]%. For example, strength 100 and
			// damages 50 give 100*20*50/100/100 = 10. Only eight damage values exist, one per box.
			this.damageTable[box] = strength * 20 * damages[box] / 100 / 100;
		}
		this.hasMelee = (this.hitBoxCount > 0);
		rangedCount = 0;
		for (int slot = 11; slot < sprite.frames.length && sprite.frames[slot] != null; ++slot) {
			if (sprite.frames[slot] != null) {
				++rangedCount;
			}
		}
		this.rangedCount = rangedCount;
		if (rangedCount > 0) {
			this.rangedPoints = new int[rangedCount][2];
			this.rangedDelays = new int[rangedCount];
			for (int shot = 0; shot < rangedCount; ++shot) {
				this.applyFrame(shot + 11, false, false);
				int found = 0;
				int ticks = 0;
				// Stops at the first frame that carries a non-zero box 4, the launch point.
				// rangedDelays records how many steps that took, or the full length if no such
				// frame exists.
				while (found == 0 && !this.hasFlags(128)) {
					++ticks;
					super.advanceFrame();
					short[][] boxes;
					if ((boxes = sprite.getFrameBoxes(this.currentFrame())) != null && boxes.length > 4 && boxes[4][0] != 0) {
						found = 1;
						this.rangedPoints[shot][0] = boxes[4][0];
						this.rangedPoints[shot][1] = boxes[4][1];
					}
				}
				this.rangedDelays[shot] = ticks;
			}
		}
		this.hasRangedAttack = (rangedCount > 0);
		final short[] size = sprite.getFrameBounds(1);
		this.hpBarWidth = size[1] + size[3];
		final int startIndex = 0;
		this.setAction(startIndex, 0);
		if (this.hasFlags(65536)) {
			this.attackDelay = 0;
		}
		// Units without a slot-3 hit-reaction animation are hidden and disabled. applyHit then
		// ignores them and resetState never aims at them.
		if (!this.hasFrame(3)) {
			this.isHidden = true;
			this.isDisabled = true;
		}
		// top speed reached once walking force and friction balance out
		this.velocityX = 1;
		this.maxVelocity = 0;
		while (this.velocityX > this.maxVelocity) {
			this.maxVelocity = Math.max(this.velocityX, this.maxVelocity);
			this.velocityX -= this.velocityX * 55 / 100;
			this.velocityX -= this.velocityX * 20 / 100;
			this.velocityX += this.maxSpeed;
		}
	}
	
	final void tick() {
		// A player unit walking in slow motion advances its animation only once every
		// frameLength() frames. Every other unit advances each tick.
		if (!this.isPlayerUnit || this.actionType != 1 || !BattleScreen.slowMotion || BattleScreen.frameCounter % BattleScreen.frameLength() == 0) {
			super.advanceFrame();
		}
		this.updateMovement();
		Sprite2 self = this;
		// Units currently flying with flag 32768 without a ranged ability leave a blood trail
		// every tick.
		if (!this.hasRanged && self.hasFlags(32768)) {
			self.updateScreenRect();
			Effects.emit(2, Effects.blood, 1, self.screenRect, 0, 0);
		}
		self.reinforceTimer--;
		// Chain spark: while the timer is positive, this unit jumps to each enemy within 60% of
		// its range that is not already chained and has deathTimer below 30. For example,
		// getRange() 100 gives a distance of 60 and a squared limit of 3600. Each reached unit
		// takes 5 damage, gets reinforceTimer 2 and the same enemyList, so it carries the chain on
		// during the next tick.
		if (self.reinforceTimer > 0) {
			self.syncPosition();
			int hit = 0;
			int hitRangeX;
			final long rangeSq = (long) (hitRangeX = self.getRange() * 60 / 100) * hitRangeX;
			for (int index = 0; index < self.enemyList.length; ++index) {
				Sprite2 other;
				if ((other = self.enemyList[index]) != null && !self.isSameUnit(other) && other.reinforceTimer <= 0 && other.deathTimer < 30) {
					other.syncPosition();
					if (SpriteUtil.distanceSquared(other.position[0], other.position[1], self.position[0], self.position[1]) < rangeSq && self.id != other.id && Effects.spawnSpark(1, self.sfxPosition, self.position[0], self.position[1], other.position[0], other.position[1], 100)) {
						Sprite2.scratchRect[0] = other.position[0];
						Sprite2.scratchRect[1] = other.position[1];
						Sprite2.scratchRect[2] = other.position[0];
						Sprite2.scratchRect[3] = other.position[1];
						other.reinforceTimer = 2;
						other.sfxPosition = self.sfxPosition;
						// Knocks the target back along its own facing, reversed when it is already
						// in hit reaction 7.
						int dir = -other.facing;
						if (other.actionType == 7) {
							dir = -dir;
						}
						other.applyHit(5, dir, 0, 0, true, Sprite2.scratchRect);
						if (other.isMounted) {
							other.setState(0);
							if (other instanceof AiUnit && ((AiUnit) other).typeIndex == 8) {
								Game.setStat(18, 1);
							}
						}
						other.enemyList = self.enemyList;
						hit = 1;
						if (other.isPlayerUnit) {
							MainCanvas.vibrate2(400);
						}
					}
				}
			}
			// With no target in reach, a spark is drawn to a random point within 7 units so the
			// effect stays visible.
			if (hit == 0) {
				final int jitter = SpriteUtil.intToFixed(7);
				Effects.spawnSpark(1, self.sfxPosition, self.position[0], self.position[1], self.position[0] + SpriteUtil.randomInRange(-jitter, jitter), self.position[1] + SpriteUtil.randomInRange(-jitter, jitter), 100);
			}
		}
		self.actionTicks--;
		// The mode expires only on the first tick after actionTicks goes negative, and endState
		// resets mode to -1, so endState runs once per mode.
		if (self.actionTicks < 0) {
			if (self.mode != -1) {
				self.endState();
			}
		}
		else if (self.mode == 5 || self.mode == 6) {
			Sprite2.spinReach += Sprite2.globalSpin;
			self.syncPosition();
			for (int index = 0; index < self.allies.length; ++index) {
				Sprite2 ally;
				if ((ally = self.allies[index]) != null && ally.isRunning) {
					ally.syncPosition();
					if (SpriteUtil.distance(self.position[0], self.position[1], ally.position[0], ally.position[1]) < Sprite2.spinReach) {
						ally.hpCurrent = 0;
						ally.attackDelay = 0;
						Game.bumpStat(9);
					}
				}
			}
		}
		else if (self.mode == 3) {
			self.updateScreenRect();
			final int targetW = self.screenRect[2] - self.screenRect[0] + SpriteUtil.intToFixed(15);
			final int targetH = self.screenRect[3] - self.screenRect[1] + SpriteUtil.intToFixed(15);
			self.spinX += self.spinVelX;
			self.spinVelX += (targetW - self.spinX) * 30 / 100;
			self.spinVelX = self.spinVelX * 85 / 100;
			self.spinY += self.spinVelY;
			self.spinVelY += (targetH - self.spinY) * 30 / 100;
			self.spinVelY = self.spinVelY * 85 / 100;
			if (self.spinX > SpriteUtil.intToFixed(150)) {
				self.spinX = SpriteUtil.intToFixed(150);
				self.spinVelX = Math.min(-self.spinVelX, 0);
			}
			if (self.spinY > SpriteUtil.intToFixed(150)) {
				self.spinY = SpriteUtil.intToFixed(150);
				self.spinVelY = Math.min(-self.spinVelY, 0);
			}
		}
		if (self.canMove()) {
			// These actions return to idle when their animation ends. Hit reaction 7 also has a
			// 20% chance per tick to end early.
			if (this.actionType == 1 || this.actionType == 6 || this.actionType == 7 || this.actionType == 2 || this.actionType == 12 || this.actionType == 14) {
				if (this.hasFlags(128)) {
					this.setAction(0, 0);
				}
				if (this.actionType == 7 && SpriteUtil.randomInRange(1, 100) <= 20) {
					this.setAction(0, 0);
				}
			}
			if (this.actionType == 3 && this.hasFlags(128)) {
				this.setAction(6, 0);
			}
			// Idle or jumping units that are airborne, moving down and not under flag 32768 switch
			// to the falling action 11, except during a charged second jump.
			if ((this.actionType == 8 || this.actionType == 0) && this.velocityY > 0 && this.hasFlags(2048) && !this.hasFlags(32768) && !this.isCharging) {
				this.setAction(11, -1);
			}
			// Landing clears airborne flag 2048, which ends both the fall and the jump actions.
			if ((this.actionType == 11 || this.actionType == 8) && !this.hasFlags(2048)) {
				this.setAction(0, 0);
			}
			// Ranged action: the shot is launched on the first frame with more than four boxes,
			// and flag 4096 stops a second launch until setAction clears it. The launch point is
			// box 4 and the aim point is box 5, both converted to world space by offsetByPosition.
			if (this.actionType == 9) {
				short[][] boxes;
				if (!this.hasFlags(4096) && (boxes = this.frameSprite.getFrameBoxes(this.currentFrame())) != null && boxes.length > 4) {
					Sprite2 other2 = this;
					short[][] boxes2;
					if ((boxes2 = this.frameSprite.getFrameBoxes(other2.currentFrame())) != null && boxes2.length > 5 && boxes2[4][0] != 0) {
						other2.startPoint[0] = boxes2[4][0];
						other2.startPoint[1] = boxes2[4][1];
						other2.offsetByPosition(other2.startPoint);
						other2.endPoint[0] = boxes2[5][0];
						other2.endPoint[1] = boxes2[5][1];
						other2.offsetByPosition(other2.endPoint);
						final int dx = other2.endPoint[0] - other2.startPoint[0];
						final int dy = other2.endPoint[1] - other2.startPoint[1];
						// Units with score > 0 aim at their AI target. The direction is one tenth
						// of the offset to the target, shrunk by 0.8 until it is no longer than
						// the box-4-to-5 vector, then grown by 1.25 while it is shorter than 70%
						// of that vector and still changes. For example, a vector length of 50 and
						// a target 1000 ahead start at 100, then shrink to 80, 64, 51 and 40. No
						// shot is fired when the target lies behind the facing direction.
						if (other2.score > 0) {
							SpriteUtil target = null;
							if (other2 instanceof AiUnit) {
								AiUnit ai;
								target = (ai = (AiUnit)other2).target;
							}
							if (target != null) {
								final int dist = SpriteUtil.sqrtToInt(dx * dx + dy * dy);
								int vx = (target.posX - other2.posX) / 10;
								int vy = (target.posY - other2.posY) / 10;
								if (vx / other2.facing >= 0) {
									while (SpriteUtil.sqrtToInt(vx * vx + vy * vy) > dist) {
										vx = (vx << 3) / 10;
										vy = (vy << 3) / 10;
									}
									while (SpriteUtil.sqrtToInt(vx * vx + vy * vy) < dist * 7 / 10 && (vx * 10 / 8 != vx || vy * 10 / 8 != vy)) {
										vx = vx * 10 / 8;
										vy = vy * 10 / 8;
									}
									BattleScreen.launchShot(other2.startPoint[0], other2.startPoint[1], vx, vy, other2.allies, other2.mass, other2.weaponId, other2);
								}
							}
						}
						else {
							BattleScreen.launchShot(other2.startPoint[0], other2.startPoint[1], dx, dy, other2.allies, other2.mass, other2.weaponId, other2);
						}
					}
					this.setFlag(4096, true);
				}
				if (this.hasFlags(128)) {
					this.setAction(6, 0);
				}
			}
			// A unit flagged by applyHit teleports once it is back in idle, and the flag is
			// cleared.
			if (this.actionType == 0 && this.needsRelease) {
				this.wander();
				this.needsRelease = false;
			}
		}
		short[][] boxes2;
		// Frame-driven strikes: while the current frame has a non-zero box 1, boxes 0 and 1 form
		// the attack rectangle. Flag 262144 is set by strikeTarget once a non-blocking melee
		// lands, so later frames of that action deal no more damage. Every unit hit in the same
		// frame is still struck.
		if (!this.hasFlags(262144) && (boxes2 = this.frameSprite.getFrameBoxes(this.currentFrame())) != null && boxes2[1][0] != 0) {
			if ((this.isPlayerUnit && this.id == -2) && this.actionSlot == 0 && this.targetLane >= 0) {
				BattleScreen.releaseLane(this.targetLane, this.allies);
			}
			final int[] rect = { boxes2[0][0], boxes2[0][1], boxes2[1][0], boxes2[1][1] };
			this.computeRect(rect);
			for (int other3 = 0; other3 < this.allies.length; ++other3) {
				if (this.allies[other3] != null && !this.allies[other3].isHidden && !this.isSameUnit(this.allies[other3]) && !this.allies[other3].isDead()) {
					if (this.allies[other3].intersects(rect)) {
						int facingDir = this.facing;
						// Units with a negative rank and no flag 65536 knock targets back along
						// the target's own facing instead of their own.
						if (this.rank < 0 && !this.hasFlags(65536)) {
							facingDir = -this.allies[other3].facing;
						}
						// The knockback vector comes from boxes 2 to 3 when the frame has them.
						// Otherwise it is 10 units horizontally.
						int dxHit = -10;
						int dyHit = 0;
						if (boxes2.length > 3) {
							dxHit = boxes2[3][0] - boxes2[2][0];
							dyHit = boxes2[3][1] - boxes2[2][1];
						}
						final int pushX = dxHit * -facingDir;
						int dmg;
						if (this.actionSlot == -1) {
							// Strikes outside a melee slot deal 20% of base strength. Slot strikes
							// use the precomputed damageTable entry.
							dmg = 20 * this.baseStrength / 100;
						}
						else {
							dmg = this.damageTable[this.actionSlot];
						}
						int hasSix;
						final boolean strong = ((hasSix = ((boxes2.length > 6 && boxes2[6][0] > 0) ? 1 : 0)) != 0 || this.actionSlot == 0);
						this.strikeTarget(this.allies[other3], dmg, facingDir, pushX, dyHit, strong, rect);
						// Frames with box 6 set drain chargeBonus percent of the player's energy
						// into pendingFlee. For example, energy 200 and chargeBonus 10 drain 20.
						if (hasSix != 0 && this.allies[other3] instanceof Player) {
							final int gained;
							Player.addEnergy(-(gained = Player.energy * this.chargeBonus / 100));
							this.pendingFlee += gained;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Dead units, units in stun mode 0 and units with a negative rank take no action decisions.
	 */
	final boolean canMove() {
		if (this.isDead() || this.mode == 0 || this.rank < 0) {
			return false;
		}
		return true;
	}
	
	private boolean hasFrame(final int index) {
		if (this.frameSprite.frames.length <= index) {
			return false;
		}
		if (this.frameSprite.frames[index] != null) {
			return true;
		}
		return false;
	}
	
	final void updateMovement() {
		// A lane that was bounced off is excluded from landing for 20 ticks. After that
		// targetCooldown clears to -1.
		--this.targetTimer;
		if (this.targetTimer < 0) {
			this.targetCooldown = -1;
		}
		final int frameLen = BattleScreen.frameLength();
		// In slow motion the player's divisor is halved, so its friction and movement steps per
		// tick double compared with other units.
		final int divisor = (this.isPlayerUnit && BattleScreen.slowMotion) ? (frameLen / 2) : frameLen;
		this.velocityY = Math.max(-BattleScreen.speedLimit, Math.min(BattleScreen.speedLimit, this.velocityY));
		this.setFlag(2048, true);
		// Units under flag 32768 outside mode 0 ignore gravity and lanes. They only move and damp
		// vertically.
		if (this.hasFlags(32768) && this.mode != 0) {
			this.posY += this.velocityY / frameLen;
			this.velocityY -= this.velocityY * 20 / divisor / 100;
		}
		else {
			final int prevLane = this.targetLane;
			this.targetLane = -1;
			// Gravity adds 2400 per frame length. Lanes that overlap the unit after the vertical
			// move but not before it are the ones the unit is crossing this tick.
			this.velocityY += 2400 / frameLen;
			final boolean[] touchedBefore = new boolean[BattleScreen.laneRects.length];
			final boolean[] touchedAfter = new boolean[BattleScreen.laneRects.length];
			for (int lane = 0; lane < BattleScreen.laneRects.length; ++lane) {
				touchedBefore[lane] = false;
				touchedAfter[lane] = false;
			}
			for (int lane = 0; lane < BattleScreen.laneRects.length; ++lane) {
				final int laneIndex = lane;
				Sprite2 self = this;
				if (self.isLaneOpen(laneIndex, false)) {
					touchedBefore[lane] = true;
				}
			}
			this.posY += this.velocityY / frameLen;
			for (int lane = 0; lane < BattleScreen.laneRects.length; ++lane) {
				final int laneIndex = lane;
				Sprite2 self = this;
				if (self.isLaneOpen(laneIndex, false)) {
					touchedAfter[lane] = true;
				}
			}
			int bestLane = -1;
			int bestY = 0;
			for (int lane = 0; lane < BattleScreen.laneRects.length; ++lane) {
				if (!touchedBefore[lane] && touchedAfter[lane] && this.targetCooldown != lane) {
					short[] frameSize;
					final short size = (frameSize = BattleScreen.weaponSprites[24 + Game.world].getSize(2))[3];
					Sprite2.scratchRect[0] = BattleScreen.laneRects[lane][0];
					Sprite2.scratchRect[1] = BattleScreen.laneRects[lane][1];
					Sprite2.scratchRect[2] = BattleScreen.laneRects[lane][0] + BattleScreen.laneRects[lane][2];
					Sprite2.scratchRect[3] = BattleScreen.laneRects[lane][1] + SpriteUtil.intToFixed(size);
					// When falling, the crossed lane with the smallest top y wins. When rising, a
					// player unit crossing a lane that checkLane(lane, true) accepts is hit for 15
					// and bounced down by half its speed.
					if (this.velocityY > 0) {
						if (bestLane == -1 || Sprite2.scratchRect[1] < bestY) {
							bestLane = lane;
							bestY = Sprite2.scratchRect[1];
						}
					}
					else if (this.isPlayerUnit && BattleScreen.checkLane(lane, true)) {
						this.applyHit(15, this.facing, 0, -SpriteUtil.fixedToInt(this.velocityY) * 50 / 100, true, Sprite2.scratchRect);
					}
				}
			}
			if (bestLane != -1) {
				// A lane that checkLane(bestLane, false) accepts throws a landing player back up
				// and away instead of letting it stand. For example, speedLimit 10000 gives dy
				// -4000 and dx 2000 against the facing. The lane is then ignored for 20 ticks.
				if (this.isPlayerUnit && BattleScreen.checkLane(bestLane, false)) {
					final short[] frameSize;
					final short size = (frameSize = BattleScreen.weaponSprites[24 + Game.world].getSize(2))[3];
					Sprite2.scratchRect[0] = BattleScreen.laneRects[bestLane][0];
					Sprite2.scratchRect[1] = BattleScreen.laneRects[bestLane][1];
					Sprite2.scratchRect[2] = BattleScreen.laneRects[bestLane][0] + BattleScreen.laneRects[bestLane][2];
					Sprite2.scratchRect[3] = BattleScreen.laneRects[bestLane][1] + SpriteUtil.intToFixed(size);
					final int dxJump = -this.facing * BattleScreen.speedLimit * 40 / 2 / 100;
					final int dyJump = -BattleScreen.speedLimit * 40 / 100;
					this.applyHit(15, this.facing, SpriteUtil.fixedToInt(dxJump), SpriteUtil.fixedToInt(dyJump), true, Sprite2.scratchRect);
					this.targetLane = -1;
					this.targetCooldown = bestLane;
					this.targetTimer = 20;
				}
				else {
					int notifyFlag = 0;
					if (this.isPlayerUnit) {
						final int laneNum = bestLane;
						Sprite2 self2 = this;
						if (self2.isLaneOpen(laneNum, true)) {
							notifyFlag = 1;
						}
					}
					// Snaps the feet to the lane top, stops the fall and clears the airborne flag.
					this.posY = BattleScreen.laneRects[bestLane][1] - SpriteUtil.intToFixed(this.hpBarWidth);
					this.targetLane = bestLane;
					this.velocityY = 0;
					this.setFlag(2048, false);
					int stepVal;
					// Ground friction per tick: none under flag 65536, 10% on a lane isLaneBlocked
					// reports, otherwise 55% with dust in world 2. Each is divided by the divisor.
					if (this.hasFlags(65536)) {
						stepVal = 0;
					}
					else if (this.isOnPath()) {
						stepVal = this.velocityX * 10 / divisor / 100;
					}
					else {
						stepVal = this.velocityX * 55 / divisor / 100;
						if (Game.world == 2) {
							this.updateScreenRect();
							this.screenRect[1] = this.screenRect[3];
							Effects.emit(8, Effects.smokeId, Math.abs(stepVal * 50 / 30000), this.screenRect, this.velocityX, -SpriteUtil.randomInRange(0, SpriteUtil.intToFixed(8)));
						}
					}
					this.velocityX -= stepVal;
					// Only a landing on a different lane pushes the lane with the unit's weight,
					// spawns the impact effect and nudges mode-3 rings.
					if (bestLane != prevLane) {
						BattleScreen.pushLane(bestLane, stepVal * this.weight / 100, this.velocityY * this.weight / 100);
						this.landImpact();
						this.addVelocity(this.velocityX * 20 / 100, -this.velocityY * 20 / 100);
					}
					if (notifyFlag != 0) {
						Sprite2.scratchRect[0] = BattleScreen.laneRects[bestLane][0];
						Sprite2.scratchRect[1] = BattleScreen.laneRects[bestLane][1] - SpriteUtil.intToFixed(5);
						Sprite2.scratchRect[2] = BattleScreen.laneRects[bestLane][0] + BattleScreen.laneRects[bestLane][2];
						Sprite2.scratchRect[3] = BattleScreen.laneRects[bestLane][1] + SpriteUtil.intToFixed(5);
						this.applyHit(20, this.facing, this.facing * 10, -this.maxHp / 2, true, Sprite2.scratchRect);
					}
				}
			}
		}
		// The floor line is shifted by the difference from hero 0's offset, so units with
		// different sprite sizes share the same ground.
		this.maxY = Game.cameraOffset + SpriteUtil.intToFixed(Game.heroes[0].hpBarWidth - this.hpBarWidth);
		if (this.posY >= this.maxY) {
			this.posY = this.maxY;
			this.landImpact();
			this.velocityY = 0;
			if (!this.hasFlags(65536)) {
				if (this.isOnPath()) {
					this.velocityX -= this.velocityX * 10 / divisor / 100;
				}
				else {
					this.velocityX -= this.velocityX * 55 / divisor / 100;
				}
			}
			this.setFlag(2048, false);
		}
		if (this.hasFlags(65536)) {
			Effects.spawnAt(this, 2, this.weight * this.velocityY * 50 / 800000, 2);
		}
		// Horizontal air drag of 20% per divisor applies everywhere except on blocked lanes and
		// under flag 65536.
		if (!this.isOnPath() && !this.hasFlags(65536)) {
			this.velocityX -= this.velocityX * 20 / divisor / 100;
		}
		this.updateScreenRect();
		this.syncPosition();
		// Overlapping units: each AI side targets the other unless it is in mode 1. A unit with
		// flag 65536 hits the other for 15% of its strength and then drops to 0 hit points.
		// Otherwise the other unit is pushed away on both axes by pushStrength scaled by the
		// weight ratio.
		for (int index = 0; index < this.allies.length; ++index) {
			final Sprite2 ally;
			if ((ally = this.allies[index]) != null && this.id != ally.id && ally.intersects(this.screenRect)) {
				if (this.mode != 1 && this instanceof AiUnit) {
					((AiUnit)this).target = ally;
				}
				if (ally.mode != 1 && ally instanceof AiUnit) {
					((AiUnit)ally).target = this;
				}
				if (this.hasFlags(65536)) {
					ally.applyHit(15 * this.baseStrength / 100, (this.velocityX > 0) ? 1 : -1, this.velocityX, this.velocityY, true, this.screenRect);
					this.hpCurrent = 0;
				}
				else if (!ally.hasFlags(65536)) {
					final int n = (int)(BattleScreen.pushStrength * (SpriteUtil.fixedMul(this.weight * 100) / SpriteUtil.fixedMul(ally.weight * 100)));
					final int push = n;
					ally.syncPosition();
					if (this.position[0] < ally.position[0]) {
						ally.velocityX += push;
					}
					else {
						ally.velocityX -= push;
					}
					if (this.position[1] < ally.position[1]) {
						ally.velocityY += push;
					}
					else {
						ally.velocityY -= push;
					}
				}
			}
		}
		// Walking force: applied while walking or during an enabled melee box for units without
		// flag 65536 outside mode 0. The blocking slot-0 attack gets it in every case. On blocked
		// lanes only 10/55 of the force is applied.
		if (!this.hasFlags(65536) && this.mode != 0 && (this.hasFlags(8192) && (this.actionType == 1 || (this.actionType == 3 && this.hitEnabled[this.actionSlot]))) || (this.actionSlot == 0 && this.actionType == 3 && this.hitEnabled[this.actionSlot])) {
			if (this.isOnPath()) {
				this.velocityX += this.maxSpeed * 10 / 55 * this.facing / divisor;
			}
			else {
				this.velocityX += this.maxSpeed * this.facing / divisor;
			}
		}
		this.velocityX = Math.max(-BattleScreen.speedLimit, Math.min(BattleScreen.speedLimit, this.velocityX));
		this.posX += this.velocityX / divisor;
		// Leaving the arena clips the unit back, stops walking and bounces it at 70%, or 100% for
		// flag 65536. Under flag 65536 each bounce must come lower than the previous one and above
		// the floor, otherwise the unit's hit points drop to 0.
		if (!this.isRetreating && (this.screenRect[0] < BattleScreen.leftBound || this.screenRect[2] > BattleScreen.rightBound) && !this.isDead()) {
			int sideDir;
			if (this.screenRect[0] < BattleScreen.leftBound) {
				sideDir = -1;
				this.clipToBounds(BattleScreen.leftBound, this.posY, 4, true);
			}
			else {
				sideDir = 1;
				this.clipToBounds(BattleScreen.rightBound, this.posY, 8, true);
			}
			if (this.actionType == 1) {
				this.setAction(0, 0);
			}
			if (this.velocityX * sideDir > 0) {
				final int bounce = this.hasFlags(65536) ? 100 : 70;
				this.velocityX = -this.velocityX * bounce / 100;
				if (this.hasFlags(65536)) {
					if (this.posY > this.lastSafeX && this.posY < this.maxY) {
						this.lastSafeX = this.posY;
					}
					else {
						this.hpCurrent = 0;
					}
				}
			}
			// Non-player units, and players who are blocking, turn to face back into the arena.
			if (!this.isPlayerUnit || this.isBlocking()) {
				this.setFacing(-sideDir);
			}
		}
		Sprite2 self3 = this;
		// Rising units throw dust below their feet over the distance of one tick's rise, trimmed
		// by a quarter on each side. The amount is vy² / 3000000, so vy -6000 gives 12.
		if (self3.velocityY < 0) {
			final int dustAmount = self3.velocityY * self3.velocityY / 3000000;
			self3.updateScreenRect();
			self3.screenRect[1] = self3.screenRect[3];
			self3.screenRect[3] -= self3.velocityY;
			final int width = self3.screenRect[2] - self3.screenRect[0];
			self3.screenRect[0] += width / 4;
			self3.screenRect[2] -= width / 4;
			Effects.emit(5, Effects.blood, dustAmount, self3.screenRect, 0, 0);
		}
		if (this.hasFlags(65536)) {
			if (this.velocityX > 0) {
				this.setFacing(1);
			}
			else {
				this.setFacing(-1);
			}
		}
		this.velocityY = Math.max(-BattleScreen.speedLimit, Math.min(BattleScreen.speedLimit, this.velocityY));
	}
	
	/**
	 * Units are "on path" when their lane is one isLaneBlocked reports. This lowers friction and
	 * walking force.
	 */
	private boolean isOnPath() {
		if (this.targetLane > -1 && BattleScreen.isLaneBlocked(this.targetLane)) {
			return true;
		}
		return false;
	}
	
	private void landImpact() {
		// For example, weight 100 and vy 9000 give 900000 > 800000, which spawns an effect of size
		// 900000*50/800000 = 56.
		if (this.weight * this.velocityY > 800000) {
			Effects.spawnAt(this, 2, this.weight * this.velocityY * 50 / 800000, 2);
		}
	}
	
	void strikeTarget(final Sprite2 other, int dmg, final int dir, final int pushX, final int pushY, final boolean strong, final int[] rect) {
		// Mode 1 strikes deal five times the damage. A non-blocking melee that lands sets flag
		// 262144, which stops further strikes until the next setAction.
		if (this.mode == 1) {
			dmg *= 5;
		}
		if (!this.isBlocking() && this.actionType == 3) {
			this.setFlag(262144, true);
		}
		other.applyHit(dmg, dir, pushX, pushY, strong, rect);
	}
	
	/**
	 * Builds a one-unit-tall strip on the lane's top edge and the unit's own rectangle, whose top
	 * is raised by speedLimit while it falls. It then reports whether the two overlap. Passing
	 * true always returns false. This overwrites screenRect and scratchRect, so callers refresh
	 * them afterwards.
	 */
	private boolean isLaneOpen(final int lane, final boolean airborne) {
		if (BattleScreen.laneRects[lane] == null) {
			return false;
		}
		if (airborne) {
			return false;
		}
		Sprite2.scratchRect[0] = BattleScreen.laneRects[lane][0];
		Sprite2.scratchRect[1] = BattleScreen.laneRects[lane][1];
		Sprite2.scratchRect[2] = BattleScreen.laneRects[lane][0] + BattleScreen.laneRects[lane][2];
		Sprite2.scratchRect[3] = BattleScreen.laneRects[lane][1] + 1;
		if (airborne) {
			Sprite2.scratchRect[0] = BattleScreen.laneRects[lane][0] + BattleScreen.laneRects[lane][11];
			Sprite2.scratchRect[2] = BattleScreen.laneRects[lane][0] + BattleScreen.laneRects[lane][12];
		}
		final short[] frame = this.currentRect();
		this.screenRect[0] = frame[0];
		this.screenRect[1] = frame[1];
		this.screenRect[2] = frame[0] + frame[2];
		this.screenRect[3] = this.hpBarWidth;
		this.computeRect(this.screenRect);
		if (this.velocityY > 0) {
			this.screenRect[1] -= BattleScreen.speedLimit;
		}
		return SpriteUtil.overlapsRect(this.screenRect, Sprite2.scratchRect);
	}
	
	/**
	 * Converts a sprite-local point to world fixed-point coordinates, mirroring x across the
	 * sprite width when flipMode is 2 (facing right).
	 */
	private void offsetByPosition(final int[] point) {
		int px = SpriteUtil.intToFixed(point[0]);
		final int py = SpriteUtil.intToFixed(point[1]);
		if (this.flipMode == 2) {
			px = SpriteUtil.intToFixed(this.getWidth()) - px;
		}
		point[0] = px + this.posX;
		point[1] = py + this.posY;
	}
	
	/**
	 * Chooses the next attack for a unit at rest, walking or in the air. Each melee box from 1 up
	 * is projected to where it will be at its first damage frame, shifted by this unit's motion
	 * (rank ≥ 1 horizontal, ≥ 2 vertical) and the target's motion (rank ≥ 3, ≥ 4). Only targets
	 * whose armor is below the box damage count. Boxes that would connect are weighted 100 for the
	 * current slot and 1000 for the others. For example, if slots 1 and 2 both connect and the
	 * current slot is 1, the total is 1100 and a pick below 100 repeats slot 1.
	 */
	final void resetState() {
		Sprite2 self = this;
		if (this.hasMelee && (self.actionType == 0 || self.actionType == 8 || self.actionType == 11 || self.actionType == 1)) {
			final int[] counts = new int[self.hitBoxCount];
			for (int index = 0; index < self.hitBoxCount; ++index) {
				counts[index] = 0;
			}
			int found = 0;
			for (int box = 1; box < self.hitBoxCount; ++box) {
				// For player units, boxes are offered according to hitEnabled, whether the unit is
				// walking, and Player.isRetreatAt(). AI units consider every box.
				if ((!self.isPlayerUnit || (!self.hitEnabled[box] || self.actionType == 1) && (self.hitEnabled[box] || self.actionType != 1 && ((Player)self).isRetreatAt())) && box != 0) {
					Sprite2.scratchRect[0] = self.hitBoxes[box][0];
					Sprite2.scratchRect[1] = self.hitBoxes[box][1];
					Sprite2.scratchRect[2] = self.hitBoxes[box][2];
					Sprite2.scratchRect[3] = self.hitBoxes[box][3];
					self.computeRect(Sprite2.scratchRect);
					if (self.hasSpeed1) {
						self.pushX(Sprite2.scratchRect, self.hitFrames[box], self.isPlayerUnit, self.hitEnabled[box]);
					}
					if (self.hasSpeed2) {
						self.pushY(Sprite2.scratchRect, self.hitFrames[box], self.isPlayerUnit);
					}
					for (int other = 0; other < self.allies.length; ++other) {
						if (self.allies[other] != null && !self.isSameUnit(self.allies[other]) && !self.allies[other].isDead() && self.damageTable[box] > self.allies[other].armor && !self.allies[other].isDisabled && !self.allies[other].hasFlags(65536)) {
							self.screenRect[0] = Sprite2.scratchRect[0];
							self.screenRect[1] = Sprite2.scratchRect[1];
							self.screenRect[2] = Sprite2.scratchRect[2];
							self.screenRect[3] = Sprite2.scratchRect[3];
							final Sprite2 ally = self.allies[other];
							if (self.hasSpeed3) {
								ally.pushXBack(self.screenRect, self.hitFrames[box], self.isPlayerUnit, true);
							}
							if (self.hasSpeed4) {
								ally.pushYBack(self.screenRect, self.hitFrames[box], self.isPlayerUnit);
							}
							if (ally.intersects(self.screenRect)) {
								counts[box] = ((box == self.actionSlot) ? 100 : 1000);
								found = 1;
								if (box == 0) {
									break;
								}
							}
						}
					}
				}
			}
			if (counts[0] > 0) {
				self.setAction(3, 0);
			}
			else if (found != 0) {
				int total = 0;
				for (int index2 = 0; index2 < self.hitBoxCount; ++index2) {
					total += counts[index2];
				}
				final int pick = SpriteUtil.randomInRange(0, total - 1);
				int running = 0;
				for (int slot = 0; slot < self.hitBoxCount; ++slot) {
					running += counts[slot];
					if (pick < running) {
						self.setAction(3, slot);
						break;
					}
				}
			}
		}
		// Ranged choice: a missing weapon sprite throws, and the catch prints the error and skips
		// the ranged check. A chosen shot starts action 9 and returns.
		try {
			if (self.hasRangedAttack && (self.actionType == 0 || self.actionType == 8 || self.actionType == 11)) {
				if (BattleScreen.weaponSprites[self.weaponId] == null) {
					throw new Exception("Missing ranged weapon: " + self.weaponId);
				}
				final int[] counts = new int[self.rangedCount];
				for (int index = 0; index < self.rangedCount; ++index) {
					counts[index] = 0;
				}
				int found = 0;
				for (int shot = 0; shot < self.rangedCount; ++shot) {
					// Units with score ≥ 1 check only the distance to their target, which must be
					// between 44 and rangeLimit whole units. Having no target at all ends the
					// method.
					if (self.score >= 1) {
						SpriteUtil target = null;
						if (self instanceof AiUnit) {
							AiUnit ai;
							target = (ai = (AiUnit)self).target;
						}
						else {
							Player player;
							if (self instanceof Player && (player = (Player)self).allies.length > 0) {
								target = player.allies[0];
							}
						}
						if (target == null) {
							return;
						}
						final int dxR = SpriteUtil.fixedToInt(Math.abs(self.posX - target.posX));
						final int dyR = SpriteUtil.fixedToInt(Math.abs(self.posY - target.posY));
						int distSq;
						if ((distSq = SpriteUtil.sqrtToInt(dxR * dxR + dyR * dyR)) < BattleScreen.rangeLimit && distSq > 44) {
							counts[shot] = 1;
							found += counts[shot];
						}
					}
					else {
						short[] frameSize;
						final short size = (frameSize = BattleScreen.weaponSprites[self.weaponId].getSize(1))[3];
						// Other units project the shot's path from the launch point over
						// rangeLimit units and count each shot whose strip meets at least one
						// eligible unit once. The pick below is uniform over those shots.
						Sprite2.scratchRect[0] = self.rangedPoints[shot][0] - 19;
						Sprite2.scratchRect[1] = self.rangedPoints[shot][1];
						Sprite2.scratchRect[2] = self.rangedPoints[shot][0] - BattleScreen.rangeLimit;
						Sprite2.scratchRect[3] = self.rangedPoints[shot][1] + size / 2;
						self.computeRect(Sprite2.scratchRect);
						if (self.hasSpeed1) {
							self.pushX(Sprite2.scratchRect, self.rangedDelays[shot], self.isPlayerUnit, false);
						}
						if (self.hasSpeed2) {
							self.pushY(Sprite2.scratchRect, self.rangedDelays[shot], self.isPlayerUnit);
						}
						for (int other = 0; other < self.allies.length; ++other) {
							if (self.allies[other] != null && !self.isSameUnit(self.allies[other]) && !self.allies[other].isDead() && !self.allies[other].isDisabled && !self.allies[other].hasFlags(65536)) {
								self.screenRect[0] = Sprite2.scratchRect[0];
								self.screenRect[1] = Sprite2.scratchRect[1];
								self.screenRect[2] = Sprite2.scratchRect[2];
								self.screenRect[3] = Sprite2.scratchRect[3];
								final Sprite2 ally = self.allies[other];
								if (self.hasSpeed3) {
									ally.pushXBack(self.screenRect, self.rangedDelays[shot], self.isPlayerUnit, true);
								}
								if (self.hasSpeed4) {
									ally.pushYBack(self.screenRect, self.rangedDelays[shot], self.isPlayerUnit);
								}
								if (ally.intersects(self.screenRect)) {
									found += 1 - counts[shot];
									counts[shot] = 1;
								}
							}
						}
					}
				}
				if (found > 0) {
					final int pickShot = SpriteUtil.randomInRange(0, found - 1);
					int running = 0;
					for (int slot2 = 0; slot2 < self.rangedCount; ++slot2) {
						running += counts[slot2];
						if (pickShot < running) {
							self.setAction(9, slot2);
							return;
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * pushX and pushY shift a predicted rectangle by this unit's own motion over the given frames.
	 * The Back variants, called on the target, shift by the target's motion in the opposite
	 * direction.
	 */
	private void pushX(final int[] rect, final int frames, final boolean scaled, final boolean walking) {
		this.computeSlide(rect, frames, false, scaled, walking);
	}
	
	private void pushY(final int[] rect, final int frames, final boolean scaled) {
		this.computeDrift(rect, frames, false, scaled);
	}
	
	// the reverse shift always assumes a walking stride
	private void pushXBack(final int[] rect, final int frames, final boolean scaled, final boolean walking) {
		this.computeSlide(rect, frames, true, scaled, true);
	}
	
	private void pushYBack(final int[] rect, final int frames, final boolean scaled) {
		this.computeDrift(rect, frames, true, scaled);
	}
	
	/**
	 * The shift is velocity * frames / steps, where steps is frameLength for scaled callers and 1
	 * otherwise. While walking, the velocity is the average of the current velocity and the full
	 * stride. For example, 60 and a stride of 157 facing right over 10 frames gives (60+157)/2*10
	 * = 1080.
	 */
	private void computeSlide(final int[] rect, final int frames, final boolean reverse, final boolean scaled, final boolean walking) {
		final int frameLen = BattleScreen.frameLength();
		final int steps = scaled ? frameLen : 1;
		int slideVel = this.velocityX;
		if (this.actionType == 1) {
			if (walking) {
				slideVel = (this.velocityX + this.facing * this.maxVelocity) / 2;
			}
			else {
				slideVel = this.velocityX / 2;
			}
		}
		final int offset = slideVel * frames / steps;
		if (reverse) {
			rect[0] -= offset;
			rect[2] -= offset;
		}
		else {
			rect[0] += offset;
			rect[2] += offset;
		}
	}
	
	/**
	 * Simulates gravity frame by frame, but only for airborne units without flag 32768. For
	 * example, vy -4800 over 2 frames with steps 1 gives -2400 and then 0, so the drift is -2400.
	 */
	private void computeDrift(final int[] rect, final int frames, final boolean reverse, final boolean scaled) {
		final int frameLen = BattleScreen.frameLength();
		final int steps = scaled ? frameLen : 1;
		int drift = 0;
		if (this.hasFlags(2048) && !this.hasFlags(32768)) {
			int vel = this.velocityY;
			for (int step = 0; step < frames; ++step) {
				vel += 2400 / steps;
				drift += vel / steps;
			}
		}
		if (reverse) {
			rect[1] -= drift;
			rect[3] -= drift;
		}
		else {
			rect[1] += drift;
			rect[3] += drift;
		}
	}
	
	/**
	 * Mode 3 cannot be replaced by stun mode 0, and units with deathTimer ≥ 10 or ≥ 20 refuse
	 * modes 1 or 0. Any running mode is ended first.
	 */
	final void setState(final int newState) {
		if (newState == 0 && this.mode == 3) {
			return;
		}
		if ((newState == 1 && this.deathTimer >= 10) || (newState == 0 && this.deathTimer >= 20)) {
			return;
		}
		if (this.mode != -1) {
			this.endState();
		}
		// Mode 1 is only for AI units. It points allies at BattleScreen.allUnits until endState
		// switches it back to unitList.
		if (newState == 1) {
			if (!(this instanceof AiUnit)) {
				return;
			}
			Sprite2 self = this;
			if (this instanceof AiUnit) {
				self.allies = BattleScreen.allUnits;
				((AiUnit) self).resetPath();
			}
		}
		else if (newState == 3) {
			this.spinPoints = new int[5][3];
			this.spinOffsets = new int[5][3];
			for (int index = 0; index < 5; ++index) {
				for (int channel = 0; channel < 3; ++channel) {
					// Each ring colour is the unit's base channel ±80, kept shifted left by 10
					// bits. render clamps it back to 0–255.
					this.spinPoints[index][channel] = (this.colorBits[channel] << 10) + SpriteUtil.randomInRange(-81920, 81920);
					this.spinOffsets[index][channel] = 0;
				}
			}
			this.spinX = 0;
			this.spinY = 0;
			this.spinVelX = 3072;
			this.spinVelY = 0;
		}
		else if (newState == 0) {
			if (this.actionType == 1) {
				this.setAction(0, 0);
			}
			if (this.isPlayerUnit) {
				MainCanvas.vibrate2(400);
			}
		}
		final int frameSet = this.isPlayerUnit ? 0 : 1;
		// The duration is random within speedTable[mode][player 0 / AI 1]. A player's stun mode 0
		// lasts half as long.
		this.actionTicks = SpriteUtil.randomInRange(BattleScreen.speedTable[newState][frameSet][0], BattleScreen.speedTable[newState][frameSet][1]);
		// Mode 5 grows spinReach to about 102 units over its duration. Mode 6 negates the step so
		// the same reach shrinks back.
		if (newState == 5) {
			Sprite2.spinReach = 0;
			Sprite2.globalSpin = SpriteUtil.intToFixed(102) / this.actionTicks;
		}
		else if (newState == 6) {
			Sprite2.globalSpin = -Sprite2.globalSpin;
		}
		this.mode = newState;
		if (this.isPlayerUnit && newState == 0) {
			this.actionTicks /= 2;
		}
		this.maxTicks = this.actionTicks;
	}
	
	final void endState() {
		// Mode 5 flows straight into mode 6. Clearing mode first stops setState from calling
		// endState again.
		if (this.mode == 5) {
			this.mode = -1;
			this.setState(6);
			return;
		}
		if (this.mode == 1) {
			if (this instanceof AiUnit) {
				AiUnit ai = (AiUnit) this;
				AiUnit ai2 = ai;
				Sprite2 self = ai;
				if (ai instanceof AiUnit) {
					self.allies = BattleScreen.unitList;
				}
				ai2.resetPath();
			}
		}
		else if (this.mode == 0) {
			this.setFlag(32768, this.hasRanged);
		}
		this.mode = -1;
	}
	
	private void addVelocity(final int dx, final int dy) {
		// Only mode 3 collects pushes, as ring velocity clamped to ±10 units per axis.
		if (this.mode != 3) {
			return;
		}
		this.spinVelX += dx;
		this.spinVelY += dy;
		this.spinVelX = SpriteUtil.clamp(this.spinVelX, -SpriteUtil.intToFixed(10), SpriteUtil.intToFixed(10));
		this.spinVelY = SpriteUtil.clamp(this.spinVelY, -SpriteUtil.intToFixed(10), SpriteUtil.intToFixed(10));
	}
	
	/**
	 * Draws the shadow, mode overlays, the sprite itself and, for AI units, an HP bar. Rectangle
	 * values are world fixed-point and are mapped through MainCanvas.toScreenX/Y.
	 */
	void render(final Graphics graphics, final int x0, final int y0) {
		this.updateScreenRect();
		final int cx = (this.screenRect[0] + this.screenRect[2]) / 2;
		final int cy = (this.screenRect[1] + this.screenRect[3]) / 2;
		Game.drawShadow(graphics, MainCanvas.toScreenX(cx), SpriteUtil.fixedToInt(this.screenRect[2] - this.screenRect[0]), SpriteUtil.fixedToInt(this.maxY - this.posY), true);
		if (this.mode == 3) {
			final int sx = MainCanvas.toScreenX(cx - this.spinX / 2);
			final int sy = MainCanvas.toScreenY(cy - this.spinY / 2);
			final int sw = SpriteUtil.fixedToInt(this.spinX);
			final int sh = SpriteUtil.fixedToInt(this.spinY);
			final int colorIdx = this.isPlayerUnit ? 0 : 1;
			// Fewer rings are drawn as the mode runs out. For example, with a maximum of 100
			// ticks, 60 ticks left draws 3 rings.
			final int count = 5 * this.actionTicks / BattleScreen.speedTable[3][colorIdx][1];
			for (int pt = 0; pt < count; ++pt) {
				int r = this.spinPoints[pt][0] >> 10;
				int g = this.spinPoints[pt][1] >> 10;
				int b = this.spinPoints[pt][2] >> 10;
				if (r < 0) {
					r = 0;
				}
				if (r > 255) {
					r = 255;
				}
				if (g < 0) {
					g = 0;
				}
				if (g > 255) {
					g = 255;
				}
				if (b < 0) {
					b = 0;
				}
				if (b > 255) {
					b = 255;
				}
				final int off0 = pt;
				final int off1 = pt + 1;
				final int off2 = pt + 2;
				final int off3 = pt + 3;
				graphics.setColor(r << 16 | g << 8 | b);
				graphics.drawArc(sx - off0, sy - off1, sw + off0 + off2, sh + off1 + off3, 0, 360);
			}
		}
		else if (this.mode == 1 || this.mode == 0) {
			int idx;
			// The blink period is the first threshold index from 2 whose value is at least
			// actionTicks, so the icon blinks faster as ticks run down. With no such index the
			// period is 10000.
			for (idx = 2; idx < BattleScreen.frameThresholds.length && BattleScreen.frameThresholds[idx] < this.actionTicks; ++idx) {}
			if (idx >= BattleScreen.frameThresholds.length) {
				idx = 10000;
			}
			if (this.actionTicks % idx == 0) {}
			else {
				int shadowId;
				if (this.mode == 0) {
					shadowId = 1;
				}
				else {
					shadowId = 2;
				}
				final Sprite hud;
				final short iconW = (hud = BattleScreen.weaponSprites[29]).getSize(1)[2];
				hud.paintFrame(graphics, x0 + (this.getWidth() - iconW) / 2, y0 + this.getHeight() / 8, shadowId, 0);
			}
			
		}
		super.render(graphics, x0, y0);
		if (this.mode == 0) {
			// Stun mode 0 circles five markers 72° apart over the unit's head, 30 units wide and
			// 10 tall, turning 11° per tick. It falls back to 2×2 white dots when effect sprite 1
			// is missing.
			for (int wave = 0; wave < 5; ++wave) {
				final int ang = this.actionTicks * 11 + wave * 72;
				final int px = this.screenRect[0] + (this.screenRect[2] - this.screenRect[0]) / 2 + SpriteUtil.sin(ang) * SpriteUtil.intToFixed(30) / 256;
				final int py = this.screenRect[1] - SpriteUtil.intToFixed(5) + SpriteUtil.cos(ang) * SpriteUtil.intToFixed(10) / 256;
				if (Effects.effectSprites == null || Effects.effectSprites[1] == null) {
					graphics.setColor(16777215);
					graphics.fillRect(MainCanvas.toScreenX(px), MainCanvas.toScreenY(py), 2, 2);
				}
				else {
					Effects.effectSprites[1].paintFrame(graphics, MainCanvas.toScreenX(px), MainCanvas.toScreenY(py), 1, 0);
				}
			}
		}
		if (this.mode == 5 || this.mode == 6) {
			// Mode 5/6 draws nine concentric circles with diameters of 2*spinReach divided by 1 to
			// 9. Their colour blends in during mode 5 and out during mode 6 from the ticks-left
			// ratio.
			final int radius = SpriteUtil.fixedToInt(Sprite2.spinReach << 1);
			this.syncPosition();
			final int cxR = MainCanvas.toScreenX(this.position[0]);
			final int cyR = MainCanvas.toScreenY(this.position[1]);
			int alpha;
			if (this.mode == 5) {
				alpha = 255 - 255 * this.actionTicks / this.maxTicks;
			}
			else {
				alpha = 255 * this.actionTicks / this.maxTicks;
			}
			graphics.setColor(SpriteUtil.blendColor(3355392, 14540287, alpha));
			for (int ring = 1; ring < 10; ++ring) {
				final int d = radius / ring;
				graphics.drawArc(cxR - d / 2, cyR - d / 2, d, d, 0, 360);
			}
		}
		if (!this.isPlayerUnit && !this.isHidden) {
			BattleScreen.drawHpBar(graphics, x0 + (this.getWidth() - 20) / 2, y0 + this.getHeight() / 4, 20, 3, this.hpCurrent, this.baseHp, 3353891, 16777215);
		}
	}
	
	/**
	 * Facing -1 draws the sprite unmirrored. Any other value mirrors it with flipMode 2.
	 */
	final void setFacing(final int newFacing) {
		this.facing = newFacing;
		if (newFacing == -1) {
			super.flipMode = 0;
		}
		else {
			super.flipMode = 2;
		}
	}
	
	/**
	 * Starts an animation for an action type. Re-entering idle is ignored so the idle loop does
	 * not restart. Hit reaction 7 and action 2 are rejected when their animation slot is missing.
	 * In that case actionType stays as it was, but flags 4096 and 262144 are still cleared.
	 */
	void setAction(final int newType, final int newSlot) {
		if (this.actionType == newType && newType == 0) {
			return;
		}
		int ok = 1;
		if (newType == 1) {
			if (this.hasFrame(1)) {
				this.applyFrame(1, false, false);
			}
		}
		else if (newType == 0) {
			this.applyFrame(0, true, false);
		}
		else if (newType == 6) {
			if (this.hasFrame(4)) {
				this.applyFrame(4, true, false);
			}
		}
		else if (newType == 3) {
			this.applyFrame(this.hitFrameIndex[newSlot], false, false);
			this.actionSlot = newSlot;
		}
		else if (newType == 7) {
			if (this.hasFrame(3)) {
				this.applyFrame(3, false, false);
			}
			else {
				ok = 0;
			}
		}
		else if (newType == 2) {
			if (this.hasFrame(2)) {
				this.applyFrame(2, false, false);
			}
			else {
				ok = 0;
			}
		}
		else if (newType == 8) {
			// newSlot packs the jump height in its low 16 bits and two direction bits at 16 and
			// 17.
			final int leftBit = ((newSlot >> 16 & 0x1) > 0) ? 1 : 0;
			final int rightBit = ((newSlot >> 17 & 0x1) > 0) ? 1 : 0;
			final int dist;
			// A grounded jump uses slot 7. The upward speed pushes the lane down, and horizontal
			// speed is kept at ×3.5 only when a direction bit is set. An airborne player who is
			// not yet charging gets one second jump in slot 10 at 55% height. Its horizontal speed
			// is dist³ / maxHp³ in the facing direction: dist 20 and hero maxHp 10 give 40, 80,
			// then 160 units.
			if ((dist = (newSlot & 0xFFFF)) > 0 && (!this.hasFlags(2048) || (this.isPlayerUnit && !this.isCharging))) {
				if (!this.hasFlags(2048)) {
					if (this.hasFrame(7)) {
						this.applyFrame(7, false, false);
					}
					this.isCharging = false;
					this.velocityY = SpriteUtil.intToFixed(-dist);
					BattleScreen.pushLane(this.targetLane, 0, -this.velocityY * this.weight / 100);
					if (leftBit == 0 && rightBit == 0) {
						this.velocityX = 0;
					}
					else {
						this.velocityX = this.velocityX * 350 / 100;
					}
				}
				else {
					if (this.hasFrame(10)) {
						this.applyFrame(10, false, false);
					}
					this.isCharging = true;
					this.velocityY = SpriteUtil.intToFixed(-dist * 55 / 100);
					this.velocityX = this.facing * SpriteUtil.intToFixed(dist * dist / ((Sprite2) Game.heroes[0]).maxHp * dist / ((Sprite2) Game.heroes[0]).maxHp * dist / ((Sprite2) Game.heroes[0]).maxHp);
				}
			}
		}
		else if (newType == 11) {
			if (this.hasFrame(8)) {
				this.applyFrame(8, true, false);
			}
		}
		else if (newType == 9) {
			this.applyFrame(newSlot + 11, false, false);
		}
		else if (newType == 12) {
			this.applyFrame(6, false, false);
		}
		else if (newType == 13) {
			this.applyFrame(6, false, true);
		}
		else if (newType == 14) {
			if (this.hasFrame(5)) {
				this.applyFrame(5, false, false);
			}
		}
		else if (newType == 15) {
			this.applyFrame(9, true, false);
		}
		this.setFlag(4096, false);
		this.setFlag(262144, false);
		if (ok != 0) {
			this.actionType = newType;
		}
	}
	
	final void applyAction(final int newType) {
		this.setAction(newType, 0);
	}
	
	final boolean isSameUnit(final Sprite2 other) {
		if (this.id == other.id) {
			return true;
		}
		return false;
	}
	
	final boolean isDead() {
		if (this.hpCurrent <= 0) {
			return true;
		}
		return false;
	}
	
	final boolean isBlocking() {
		if (this.actionType == 3 && this.actionSlot == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Mode 3 turns the push into ring velocity and reports true without dealing damage. Otherwise
	 * the hit is applied, and mounted units are knocked into stun mode 0.
	 */
	boolean takeHit(final int dmg, final int dir, final int pushX, final int pushY, final boolean strong, final int[] rect) {
		if (this.mode == 3) {
			this.addVelocity(pushX * 10000 / 100, pushY * 10000 / 100);
			return true;
		}
		this.applyHit(dmg, dir, pushX, pushY, strong, rect);
		if (this.isMounted) {
			this.setState(0);
		}
		return false;
	}
	
	/**
	 * Knockback is scaled by 200/weight. For example, a push of 10 at weight 100 gives 20 before
	 * mode-3 rings get 50 times that. A blocking player keeps only the ring nudge. Otherwise the
	 * unit turns toward the attacker and, while falling, moves down one unit.
	 */
	boolean applyHit(final int dmg, final int dir, final int pushX, final int pushY, final boolean strong, final int[] rect) {
		if (this.isHidden) {
			return false;
		}
		int dxScaled = pushX * 200 * 100 / this.weight / 100;
		int dyScaled = pushY * 200 * 100 / this.weight / 100;
		this.addVelocity(dxScaled * 50, dyScaled * 50);
		if (this.isPlayerUnit && this.isBlocking()) {
			return false;
		}
		if (this.velocityY > 0) {
			++this.posY;
		}
		this.setFacing(-dir);
		boolean hit;
		// During mode 3, damage only shortens the mode's remaining ticks.
		if (this.mode == 3) {
			this.actionTicks -= dmg;
			hit = false;
		}
		else if (dmg > this.armor && (this.actionType != 2 || strong)) {
			int bonusIdx;
			if (Game.skirmishMode) {
				bonusIdx = BattleScreen.skirmishLevel;
			}
			else {
				bonusIdx = Game.world + Game.difficulty;
			}
			int scaled;
			if (this.isPlayerUnit) {
				scaled = dmg * BattleScreen.meleeDamage[bonusIdx - 1] / 100;
			}
			else {
				scaled = dmg * BattleScreen.rangedDamage[bonusIdx - 1] / 100;
			}
			// A player's shield hit points absorb damage first, and shieldBroken is set once they
			// reach 0. A player's hit points also stay unchanged while the shared sprite has flag
			// 262144.
			if (this.isPlayerUnit && BattleScreen.shieldHp > 0) {
				if ((BattleScreen.shieldHp -= (scaled - this.armor)) <= 0) {
					BattleScreen.shieldBroken = true;
				}
			}
			else if (!this.isPlayerUnit || !SpriteUtil.sharedSprite.hasFlags(262144)) {
				this.hpCurrent = Math.max(0, this.hpCurrent - (scaled - this.armor));
			}
			// A killing hit triples the knockback.
			if (this.hpCurrent == 0) {
				dxScaled = dxScaled * 300 / 100;
				dyScaled = dyScaled * 300 / 100;
			}
			else if (this.canHeal && this.hpCurrent < this.baseHp / this.speedFactor) {
				this.needsRelease = true;
			}
			// AI units that survive a hit in the middle of a melee keep attacking. Players and
			// killed units go into hit reaction 7.
			if (this.isPlayerUnit || this.actionType != 3 || this.hpCurrent == 0) {
				this.setAction(7, 0);
			}
			if (rect != null) {
				Sprite2.scratchRect = this.spawnSpriteFrame(rect);
				Effects.emit(0, Effects.hitEffect, dmg * 50 / 100, Sprite2.scratchRect, SpriteUtil.intToFixed(dxScaled) * 25 / 100, SpriteUtil.intToFixed(dyScaled) * 25 / 100);
				Effects.emit(4, Effects.hitEffect, Effects.blockEffect, Sprite2.scratchRect, 0, 0);
				Effects.flashRect(Sprite2.scratchRect);
			}
			boolean notify = true;
			// AI units report hits or kills to BattleScreen only when isSupport is set. Other
			// units always report them.
			if (this instanceof AiUnit) {
				AiUnit ai;
				notify = (ai = (AiUnit)this).isSupport;
			}
			if (notify) {
				if (this.hpCurrent == 0) {
					BattleScreen.onUnitKilled();
				}
				else {
					BattleScreen.notifyHit();
				}
			}
			hit = true;
		}
		else {
			if (rect != null) {
				Sprite2.scratchRect = this.spawnSpriteFrame(rect);
				Effects.emit(0, Effects.missGfx, dmg * 75 / 100, Sprite2.scratchRect, SpriteUtil.intToFixed(dxScaled) * 25 / 100, SpriteUtil.intToFixed(dyScaled) * 25 / 100);
			}
			// Blocked or resisted hits keep only 20% of the knockback.
			dxScaled = dxScaled * 20 / 100;
			dyScaled = dyScaled * 20 / 100;
			hit = false;
			if (this.isPlayerUnit && this.actionType == 2) {
				Player.addEnergyPercent(0);
			}
		}
		// At most one chunk of 25% of max energy is taken off pendingFlee per hit, and only while
		// more than a chunk remains. Each chunk shows floating text.
		if (this.pendingFlee > 0) {
			final int chunk = 25 * Player.maxEnergy / 100;
			if (this.pendingFlee > chunk) {
				this.pendingFlee -= chunk;
				BattleScreen.spawnFloatText(this, 1, 2);
			}
		}
		this.velocityX += SpriteUtil.intToFixed(dxScaled);
		this.velocityY += SpriteUtil.intToFixed(dyScaled);
		return hit;
	}
	
	/**
	 * Runs a special command. Known commands choose a palette for the burst effect and dispatch
	 * one event code. Any other value dispatches a different code. The unit always ends in action
	 * 14.
	 */
	final void runCommand(final int command) {
		int[][] palette = null;
		switch (command) {
			case -2: {
				Player.energy = Player.maxEnergy;
				palette = Effects.tintTable;
				break;
			}
			case 0: {
				BattleScreen.addEnergyPercent(3, 200);
				palette = Effects.tintTable;
				Game.setStat(8, 0);
				break;
			}
			case 1: {
				this.setState(3);
				palette = Effects.tintTable;
				break;
			}
			case 2: {
				if (this.isPlayerUnit) {
					this.hpCurrent = this.baseHp;
				}
				else {
					// AI units recover a quarter of their missing hit points. For example, baseHp
					// 100 at 20 goes up to 40.
					this.hpCurrent += (this.baseHp - this.hpCurrent) / 4;
				}
				(palette = Sprite2.facingBuffer)[0][0] = (this.endColor >> 16 & 0xFF);
				palette[0][1] = (this.endColor >> 8 & 0xFF);
				palette[0][2] = (this.endColor & 0xFF);
				palette[1][0] = (this.endColor >> 16 & 0xFF);
				palette[1][1] = (this.endColor >> 8 & 0xFF);
				palette[1][2] = (this.endColor & 0xFF);
				break;
			}
			case 3: {
				palette = Effects.tintTable;
				for (int index = 0; index < this.allies.length; ++index) {
					if (this.allies[index] != null && this.allies[index].deathTimer < 10) {
						this.allies[index].setState(1);
					}
				}
				break;
			}
			case 4: {
				// Starts the chain spark from tick() against the current allies list, lasting 100
				// ticks for players and 20 for AI units.
				this.reinforceTimer = (this.isPlayerUnit ? 100 : 20);
				this.enemyList = this.allies;
				this.sfxPosition = this.startColor;
				palette = Effects.tintTable;
				break;
			}
			case 5: {
				BattleScreen.shakeScreen(4, 110, true);
				palette = Effects.tintTable;
				Game.setStat(10, 0);
				break;
			}
			case 6: {
				this.setState(5);
				palette = Effects.tintTable;
				Game.setStat(9, 0);
				break;
			}
			case 7: {
				BattleScreen.resetLanes();
				BattleScreen.shieldHp = 140;
				Game.setStat(11, 0);
				palette = Effects.tintTable;
				break;
			}
			case 10: {
				palette = Effects.altTintTable;
				for (int index = 0; index < this.allies.length; ++index) {
					if (this.allies[index] != null && !this.isSameUnit(this.allies[index])) {
						this.allies[index].setState(0);
						Effects.spawnBeam(1, this.rangedSound, this, this.allies[index], 100);
					}
				}
				break;
			}
		}
		if (palette != null) {
			if (this.isPlayerUnit) {
				Game.bumpStat(7);
			}
			this.updateScreenRect();
			Effects.emit(2, palette, 50, this.screenRect, 0, 0);
			Dispatcher.dispatch(5898268, 0);
		}
		else {
			Dispatcher.dispatch(5898267, 0);
		}
		this.setAction(14, 0);
	}
	
	/**
	 * The screen bottom is raised by bandRowHeight, so units behind that band count as off screen.
	 */
	final boolean isOnScreen() {
		this.updateScreenRect();
		final int x1 = MainCanvas.toScreenX(this.screenRect[0]);
		final int y1 = MainCanvas.toScreenY(this.screenRect[1]);
		final int x2 = MainCanvas.toScreenX(this.screenRect[2]);
		final int y2 = MainCanvas.toScreenY(this.screenRect[3]);
		if (x2 > 0 && x1 < MainCanvas.screenWidth && y2 > 0 && y1 < MainCanvas.screenHeight - Game.bandRowHeight) {
			return true;
		}
		return false;
	}
	
	/**
	 * Teleports the unit to a spot kept apart from other units. The vertical range runs from the
	 * highest lane top, or 90 units above it for units under flag 32768, down to the floor.
	 */
	void wander() {
		final int step = SpriteUtil.intToFixed(1);
		int span = SpriteUtil.intToFixed(1000);
		for (int lane = 0; lane < BattleScreen.laneRects.length; ++lane) {
			if (BattleScreen.laneRects[lane] != null) {
				span = Math.min(span, BattleScreen.laneRects[lane][1] - SpriteUtil.intToFixed(this.hpBarWidth));
			}
		}
		if (this.hasFlags(32768)) {
			span -= SpriteUtil.intToFixed(90);
		}
		this.refreshRect();
		int wanderX = SpriteUtil.randomInRange(BattleScreen.leftBound - this.screenRect[0], BattleScreen.rightBound - this.screenRect[2]);
		int wanderY = SpriteUtil.randomInRange(span, this.maxY);
		// relax the spot away from other units and the arena edges
		for (int iter = 0; iter < 1000; ++iter) {
			final int x1 = wanderX + SpriteUtil.randomInRange(-step, step);
			final int y1 = wanderY + SpriteUtil.randomInRange(-step, step);
			int forceX = 0;
			int forceY = 0;
			final int maxStep = SpriteUtil.intToFixed(50);
			for (int other = 0; other < this.allies.length; ++other) {
				SpriteUtil unit;
				if ((unit = this.allies[other]) != null) {
					final int rad = SpriteUtil.intToFixed(86);
					int dx;
					if ((dx = x1 - unit.posX) != 0) {
						forceX += SpriteUtil.intToFixed(dx / Math.abs(dx) * rad * rad / dx) / dx;
					}
					int dy;
					if ((dy = y1 - unit.posY) != 0) {
						forceY += SpriteUtil.intToFixed(dy / Math.abs(dy) * rad * rad / dy) / dy;
					}
				}
			}
			if (iter > 500) {
				final int rad = SpriteUtil.intToFixed(57);
				int dx;
				if ((dx = x1 - this.posX) != 0) {
					forceX += SpriteUtil.intToFixed(dx / Math.abs(dx) * rad * rad / dx) / dx;
				}
				int dy;
				if ((dy = y1 - this.posY) != 0) {
					forceY += SpriteUtil.intToFixed(dy / Math.abs(dy) * rad * rad / dy) / dy;
				}
			}
			final int wall = SpriteUtil.intToFixed(115);
			if (x1 - BattleScreen.leftBound != 0) {
				forceX += SpriteUtil.intToFixed(wall) / Math.max(step, x1 - BattleScreen.leftBound);
			}
			if (BattleScreen.rightBound - x1 != 0) {
				forceX -= SpriteUtil.intToFixed(wall) / Math.max(step, BattleScreen.rightBound - x1);
			}
			if (y1 - span != 0) {
				forceY += SpriteUtil.intToFixed(wall) / Math.max(step, y1 - span);
			}
			if (this.maxY - y1 != 0) {
				forceY -= SpriteUtil.intToFixed(wall) / Math.max(step, this.maxY - y1);
			}
			final int clampX = Math.min(maxStep, Math.max(-maxStep, forceX));
			final int clampY = Math.min(maxStep, Math.max(-maxStep, forceY));
			wanderX = x1 + clampX;
			wanderY = y1 + clampY;
		}
		BattleScreen.placeUnit(this);
		this.syncPosition();
		final int curX = this.position[0];
		final int curY = this.position[1];
		this.posX = wanderX;
		this.posY = wanderY;
		// Units without flag 32768 step down one unit at a time while above y 0 until they overlap
		// a lane, then stand on it.
		if (!this.hasFlags(32768)) {
			int found = 0;
			while (found == 0 && this.posY < 0) {
				this.posY += SpriteUtil.intToFixed(1);
				for (int lane = 0; lane < BattleScreen.laneRects.length; ++lane) {
					if (found != 0) {
						break;
					}
					final int laneIndex = lane;
					Sprite2 self = this;
					if (self.isLaneOpen(laneIndex, false)) {
						this.posY = BattleScreen.laneRects[lane][1] - SpriteUtil.intToFixed(this.hpBarWidth);
						found = 1;
						this.targetLane = lane;
					}
				}
			}
		}
		this.velocityY = 0;
		this.setFlag(2048, false);
		this.syncPosition();
		BattleScreen.placeUnit(this);
		// Draws a spark from the old position to the new one and plays the recovery action.
		Effects.spawnSpark(1, this.hitSound, curX, curY, this.position[0], this.position[1], 200);
		this.setAction(6, 0);
	}
	
	static {
		// globalSpin and spinReach are shared by every unit, so one unit's mode 5 or 6 resets them
		// for all.
		Sprite2.globalSpin = 0;
		Sprite2.spinReach = 0;
		Sprite2.scratchRect = new int[] { 0, 0, 0, 0 };
		Sprite2.shortScratch = new short[] { 0, 0, 0, 0 };
		Sprite2.facingBuffer = new int[2][3];
	}
}
