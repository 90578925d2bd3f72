/*
 * Runs one battle participant: its stats, its timed actions, its movement physics, how it picks
 * attacks and how it takes damage. The constructor steps through each attack animation once to
 * record hit boxes and timing, and chooseAction later uses those records to predict which attacks
 * would connect. Each frame, think animates the sprite, calls updatePhysics, advances the current
 * timed action and fires projectiles; it then applies the current frame's hit box to targets
 * through strikeTarget and takeHit. setAction and endAction start and finish timed actions, and
 * setState maps animation states onto tileset entries. scratchRect, deltaColor and the projectile
 * wave values are static, so every instance shares and overwrites them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shared runtime data and behavior for a combatant in the battle system.
 */
public class Combatant extends AnimatedSprite {

    /**
     * Size of the ring of aura particles used during ACTION_MELEE. think and paint only use a
     * prefix of the ring, and that prefix shrinks as actionTimer runs down.
     */
    private static final int particleCount = 20;
    /**
     * The three axes act as red, green and blue. particlePos values are shifted right by 10 and
     * clamped to 0..255 before they are used as a colour.
     */
    private static final int particleAxisCount = 3;
    /**
     * Spread of the starting particle colours around baseColor, in the same 10-bit shifted scale
     * as particlePos (80 << 10 is 81920).
     */
    private static final int baseParticleRange = 80 << 10;

    /**
     * Timed action codes. -1 means no action is running, and endAction always resets to it. Code 6
     * is used by number as the shrinking phase that follows ACTION_RANGED.
     */
    public static final int ACTION_FOLLOW = -1;
    public static final int ACTION_IDLE = 0;
    public static final int ACTION_MOVE = 1;
    public static final int ACTION_MELEE = 3;
    public static final int ACTION_RANGED = 5;

    private static final int DEG_0 = 0;
    private static final int DEG_360 = 360;

    /**
     * Also the starting value of target. think compares it against team to find the player side.
     */
    protected static final int TARGET_PLAYER = -2;

    /**
     * Animation state codes that setState maps to tileset entries. States 6, 8 and 11 through 15
     * are used by number only.
     */
    private static final int ANIMSTATE_IDLE = 0;
    private static final int ANIMSTATE_CHASE = 1;
    private static final int ANIMSTATE_FALLING = 2;
    private static final int ANIMSTATE_MELEE = 3;
    private static final int ANIMSTATE_HIT = 7;
    private static final int ANIMSTATE_RANGED = 9;

    /**
     * Current timed action. It stays -1 while none runs.
     */
    int action = -1;
    /**
     * Frames left in the current action. think decrements it every frame and ends the action once
     * it goes negative.
     */
    private int actionTimer = -1;
    int team;
    /**
     * Index of the platform the combatant stands on, or -1. updatePhysics clears it each frame and
     * sets it again only on landing.
     */
    int target = -2;
    /**
     * One entry per attack slot: the union of anchor boxes 0 and 1 over the slot's animation, in
     * frame coordinates, trimmed horizontally.
     */
    private int[][] hitBoxes;
    /**
     * Per-slot damage, computed as width * 20 * percent / 10000. chooseAction compares it with a
     * target's toughness, and think uses it as the damage of a frame hit.
     */
    private int[] allowedTargets;
    private int[] probeSteps;
    /**
     * Frame count until the slot's first frame that has a hit box, or -1 if none has one.
     * chooseAction uses it to predict motion up to the moment of impact.
     */
    private int[] firstHitStep;
    /**
     * Frame count until the ranged animation first shows its launch anchor.
     */
    private int[] rangedSteps;
    /**
     * True for slot 0 and for every slot taken from tileset entries 20 and up. updatePhysics
     * pushes the combatant forward while such a slot plays in the melee state.
     */
    boolean[] hitBodyPart;
    private int[] animIds;
    private int rangedSlotCount;
    /**
     * Launch anchor (box 4) of each ranged slot, in frame coordinates. It stays 0,0 if no frame
     * has one.
     */
    private int[][] rangedPositions;
    int maxHealth;
    int speed;
    int body;
    int weapon;
    private int attackSlotCount;
    /**
     * hitTimer holds current health. maxHealth is still 0 at field initialisation, so the
     * constructor sets it again.
     */
    int hitTimer = maxHealth;
    /**
     * Either -1 or 1. setFacing keeps the sprite mirror in step with it.
     */
    int facing = -1;
    int size;
    private int doubleAttackChance;
    private int equipmentId;
    int attackStat;
    private int toughness;
    private int width;
    int tier;
    private boolean hasShield;
    private boolean hasSpooldUp;
    private boolean hasDash;
    /**
     * When canRally is set, takeHit divides maxHealth by rallyDivisor, so rallyDivisor must be
     * nonzero for such combatants.
     */
    boolean canRally = false;
    int rallyDivisor;
    boolean hasIgnoreWalls = false;
    private int hitDelay = 0;
    /**
     * Set when the tileset lacks the hit animation. chooseAction skips such combatants when it
     * picks targets.
     */
    boolean isTargetable = false;
    /**
     * takeHit returns at once for an immune combatant, and paint draws no health bar for it.
     */
    private boolean isImmune = false;
    boolean hasRanged;
    boolean hasMelee;
    private boolean canSlash;
    private boolean canThrust;
    private boolean canBash;
    private boolean canCleave;
    /**
     * Allocated by setAction(ACTION_MELEE). think, paint and adjustBody touch these arrays only
     * while that action runs.
     */
    private int[][] particlePos;
    private int[][] particleVel;
    /**
     * Current width and height of the aura ellipse around the body, driven by a spring in think.
     */
    private int bodyOffsetX;
    private int bodyOffsetY;
    private int bodyVelX;
    private int bodyVelY;
    /**
     * Only combatants with this set are reached by the expanding wave of ACTION_RANGED.
     */
    boolean waveTarget = false;
    private boolean wantsRetreat = false;
    int heightOffset;
    int groundY;
    boolean isPlayer = false;
    private boolean isDashing = false;
    /**
     * animIndex is the attack slot of the current melee or ranged state, or -1. think uses it to
     * look up allowedTargets.
     */
    int animState = -1;
    int animIndex = -1;
    int horizontalVelocity = 0;
    int verticalVelocity = 0;
    /**
     * Every combatant this one interacts with, including its own team. Callers filter with
     * isSameTeam or a team comparison.
     */
    Combatant[] targets;
    /**
     * Top horizontal speed reached under this combatant's own acceleration and drag, computed in
     * the constructor.
     */
    int peakVelocity = 0;
    int reward;
    /**
     * Frames left of the contact chain started by runCommand(4).
     */
    int sprintTimer = 0;
    /**
     * List swept for victims during the sprint chain. It is copied onto each combatant struck, so
     * the chain can carry on through it.
     */
    private Combatant[] teammates;
    private int dashOffset;
    /**
     * Static, so only one wave radius exists for all combatants. setAction(ACTION_RANGED) restarts
     * it and action 6 reverses it.
     */
    private static int projectileSpeed = 0;
    private static int projectileDistance = 0;
    private int lastTargetIndex = -1;
    private int pauseTimer = 0;
    int rank;
    private int effectColor;
    private int dashSound;
    int damageSound;
    int iconType;
    private int hitColor;
    private int effectId;
    /**
     * Red, green and blue of localColor. Aura particles are pulled back toward this colour.
     */
    private int[] baseColor = new int[3];
    /**
     * Shared scratch rectangle, overwritten by hitsSlot, chooseAction, updatePhysics and think.
     * takeHit even replaces the array itself, so no caller can rely on its contents across calls.
     */
    static int[] scratchRect = {0, 0, 0, 0};
    static short[] statusCodes = {0, 0, 0, 0};
    /**
     * Row 0 holds the low colour bound and row 1 the high bound passed to Effects.spawnEffect.
     * runCommand(2) reuses the same array for its heal colour.
     */
    private static int[][] deltaColor = new int[2][3];
    /**
     * Scratch points for projectile launch and aim, filled in world coordinates by jitterPoint.
     */
    private int[] startPoint = new int[2];
    private int[] endPoint = new int[2];

    /**
     * Throws, so every combatant has to be built through the full stat constructor.
     */
    public Combatant() {
        throw new RuntimeException("Empty constructor for combatant.");
    }

    /**
     * Sets the stats and then steps each attack animation through to its end to measure it. This
     * probing moves the sprite's current frame, so the constructor finishes with setState(0, 0) to
     * return to idle.
     */
    public Combatant(CharFont tileset1, int maxHealth, int width, int projectileStat, int body, int jumpStat, int hitBoxTrim, int tier, int size, int equipmentId, int attackStat, int shieldFlag, int stunFlag, int dashFlag, int toughness, int damage1, int damage2, int damage3, int damage4, int damage5, int damage6, int damage7, int damage8, int localColor, int effectColor, int dashSound, int damageSound, int iconType, int hitColor, int rank) {

        super(tileset1);
        this.maxHealth = maxHealth;
        // Speed is body scaled by Battle.speedScale as a percentage; for example, body 50 with
        // speedScale 120 gives 60.
        this.speed = (body * Battle.speedScale) / 100;
        this.body = body;
        if (jumpStat > 0) {
            // A jumpStat of zero or less gives 0. setState later divides by
            // Game.playerStats[0].weapon, so that combatant needs a positive value.
            this.weapon = Battle.jumpTable[jumpStat] * Drawable.sqrtInt(4513L) * 35 / 48 / 30;
        } else {
            this.weapon = 0;
        }
        this.size = size;
        // For example, projectileStat 40 gives 40 * 5 / 100 = 2. The value is passed to
        // Battle.spawnProjectile.
        this.doubleAttackChance = (projectileStat * 5) / 100;
        this.equipmentId = equipmentId;
        this.attackStat = attackStat;
        this.hasShield = shieldFlag > 0;
        this.toughness = toughness;
        this.tier = tier;
        this.width = width;
        this.hasSpooldUp = stunFlag > 0;
        this.hasDash = dashFlag > 0;
        this.effectColor = effectColor;
        this.dashSound = dashSound;
        this.damageSound = damageSound;
        this.iconType = iconType;
        this.hitColor = hitColor;
        this.rank = rank;
        // Unpacks 0xRRGGBB; for example, 0x336699 gives 51, 102 and 153.
        this.baseColor[0] = (localColor >> 16) & 255;
        this.baseColor[1] = (localColor >> 8) & 255;
        this.baseColor[2] = localColor & 255;
        // Only the first attackSlotCount entries are read, so at most eight attack slots can be
        // given damage values.
        int[] hitPixelCountPercent = {damage1, damage2, damage3, damage4, damage5, damage6, damage7, damage8};
        // Flags 32768 and 65536 mirror hasShield and hasDash here. The rest of the class tests
        // them through hasAll rather than reading the booleans.
        this.setFlag(32768, this.hasShield);
        this.setFlag(65536, this.hasDash);
        if (this.hasDash) {
            // Starts far above the arena, so the first wall bounce in updatePhysics always records
            // a new offset.
            this.dashOffset = -Drawable.intToFixed(1000);
        }
        // The tiers add up: tier 1 allows slash prediction, and each tier up to 4 adds one more. A
        // tier below 1 predicts nothing, and a negative tier also makes canAct false.
        this.canCleave = tier >= 4;
        this.canThrust = tier >= 3;
        this.canBash = tier >= 2;
        this.canSlash = tier >= 1;
        this.hitTimer = this.maxHealth;
        // percentage trimmed from each horizontal side of the attack boxes
        int trimPercent = 49 - hitBoxTrim * 49 / 100;
        // With hitBoxTrim 0, each side of a frame box loses 49 percent of its width; 50 gives 25
        // percent and 100 gives none. For example, a box from 0 to 100 with a 25 percent trim
        // keeps 25 to 75.
        int melee = 0;
        int ranged = 0;
        // Melee slots are the contiguous animations starting at index 13. The count stops at the
        // first gap or at index 20, so later entries are ignored.
        for (int i1 = 13; (i1 < 20) && (i1 < tileset1.entryData.length) && (tileset1.entryData[i1] != null); i1++) {
            if (tileset1.entryData[i1] != null) {
                melee++;
            }
        }
        // Slots after the melee ones come from entries 20 upward and stop at the first missing
        // entry.
        for (int i1 = 20; (i1 < tileset1.entryData.length) && (tileset1.entryData[i1] != null); i1++) {
            if (tileset1.entryData[i1] != null) {
                ranged++;
            }
        }

        // Slot layout: slot i below melee plays animation 13 + i, and the rest play 20 + (i -
        // melee). For example, with 3 melee and 2 later slots, slots 0 to 2 map to 13 to 15 and
        // slots 3 and 4 map to 20 and 21.
        this.attackSlotCount = (melee + ranged);
        this.hitBoxes = new int[this.attackSlotCount][];
        this.allowedTargets = new int[this.attackSlotCount];
        this.hitBodyPart = new boolean[this.attackSlotCount];
        this.animIds = new int[this.attackSlotCount];
        this.probeSteps = new int[this.attackSlotCount];
        this.firstHitStep = new int[this.attackSlotCount];
        for (int i1 = 0; i1 < this.attackSlotCount; i1++) {
            boolean bodyPart = (i1 == 0) || (i1 >= melee);
            this.hitBodyPart[i1] = bodyPart;
            int animationId = i1 >= melee ? i1 + 20 - melee : i1 + 13;
            this.animIds[i1] = animationId;
            int x1 = 10000;
            int y1 = 10000;
            int x2 = -10000;
            int y2 = -10000;
            // Restarts the slot's animation so it can be stepped from its first frame.
            this.setFrame(animationId, false, false);
            int steps = 0;
            int step = -1;
            // Steps one frame per pass until animate raises flag 128. A frame counts toward the
            // box only when anchor 0 has a nonzero x.
            while (!this.hasAll(128)) {
                steps++;
                super.animate();
                short[][] bounds;
                if (((bounds = tileset1.getFrameAnchors(this.getFrame())) != null) && (bounds[0][0] != 0)) {
                    if (step == -1) {
                        step = steps;
                    }
                    short framex1 = bounds[0][0];
                    short framey1 = bounds[0][1];
                    short framex2 = bounds[1][0];
                    short framey2 = bounds[1][1];
                    // Each frame box is narrowed by trimPercent of its own width on both sides,
                    // then merged into the running union.
                    x1 = Math.min(x1, framex1 + (framex2 - framex1) * trimPercent / 100);
                    y1 = Math.min(y1, framey1);
                    x2 = Math.max(x2, framex2 - (framex2 - framex1) * trimPercent / 100);
                    y2 = Math.max(y2, framey2);
                }
            }
            // The box stays in frame coordinates, and chooseAction converts it with
            // toScreenBounds. A slot with no box frame keeps the inverted start values 10000,
            // 10000, -10000, -10000.
            int[] hitBox = {x1, y1, x2, y2};
            this.hitBoxes[i1] = hitBox;
            this.probeSteps[i1] = steps;
            this.firstHitStep[i1] = step;
        }
        for (int i1 = 0; i1 < this.attackSlotCount; i1++) {
            // For example, width 50 and percent 100 give 50 * 20 * 100 / 100 / 100 = 10.
            this.allowedTargets[i1] = width * 20 * hitPixelCountPercent[i1] / 100 / 100;
        }
        // True whenever any attack slot exists, including the slots taken from entries 20 and up.
        this.hasMelee = this.attackSlotCount > 0;
        this.rangedSlotCount = 0;
        // Ranged slots are the contiguous tileset entries from index 11 up to the first missing
        // one.
        for (int i1 = 11; (i1 < tileset1.entryData.length) && (tileset1.entryData[i1] != null); i1++) {
            if (tileset1.entryData[i1] != null) {
                this.rangedSlotCount++;
            }
        }

        if (this.rangedSlotCount > 0) {
            this.rangedPositions = new int[this.rangedSlotCount][2];
            this.rangedSteps = new int[this.rangedSlotCount];

            for (int i1 = 0; i1 < this.rangedSlotCount; i1++) {
                // Ranged slot i plays entry i + 11, the same entry setState(ANIMSTATE_RANGED, i)
                // uses.
                this.setFrame(i1 + 11, false, false);
                boolean hasForward = false;
                int steps = 0;
                // Stops at the first frame with a nonzero launch anchor or at the end of the
                // animation. rangedSteps then holds the number of frames to that point.
                while (!hasForward && !this.hasAll(128)) {
                    steps++;
                    super.animate();
                    short[][] bounds;
                    if (((bounds = tileset1.getFrameAnchors(this.getFrame())) != null) && (bounds.length > 4) && (bounds[4][0] != 0)) {
                        hasForward = true;
                        this.rangedPositions[i1][0] = bounds[4][0];
                        this.rangedPositions[i1][1] = bounds[4][1];
                    }
                }
                this.rangedSteps[i1] = steps;
            }

        }
        this.hasRanged = this.rangedSlotCount > 0;
        // Bottom of frame region 1 (y plus height). It is used to stand the combatant's feet on
        // platforms and on the ground.
        short[] dim = tileset1.getFrameRegion(1);
        this.heightOffset = dim[1] + dim[3];
        // animState is still -1 here, so this call is not skipped by the repeat-idle check in
        // setState.
        this.setState(0, 0);
        // Combatants carrying the dash flag give no reward.
        if (this.hasAll(65536)) {
            this.reward = 0;
        }
        // Without animation 3 (hit), the combatant can be neither hurt nor chosen as a target.
        if (!hasAnimation(3)) {
            this.isImmune = true;
            this.isTargetable = true;
        }
        // settle on the top speed reached by repeated acceleration and friction
        this.horizontalVelocity = 1;
        this.peakVelocity = 0;
        // Each pass keeps 45 percent, then 80 percent of that, then adds speed, and the loop stops
        // once speed no longer grows. For speed 100 the values run 101, 137, 150, 155, 156, 157,
        // 157, so peakVelocity ends at 157.
        while (this.horizontalVelocity > this.peakVelocity) {
            this.peakVelocity = Math.max(this.horizontalVelocity, this.peakVelocity);
            this.horizontalVelocity -= (this.horizontalVelocity * 55) / 100;
            this.horizontalVelocity -= (this.horizontalVelocity * 20) / 100;
            this.horizontalVelocity += this.speed;
        }
    }

    /**
     * Per-frame update, run in this order: animation, physics, sprint chain, the timed action,
     * animation state changes and then frame hits. The frame hits come last so they use the frame
     * and position set this frame.
     */
    final void think() {
        Combatant combatant;

        // During slow motion a chasing player animates only on frames divisible by the time scale.
        // Every other combatant animates on every call.
        if (!this.isPlayer || (this.animState != ANIMSTATE_CHASE) || !Battle.slowMotion || (Battle.frameCount % Battle.getTimeScale() == 0)) {
            super.animate();
        }
        this.updatePhysics();
        // Emits an effect each frame while flag 32768 is set on a combatant whose own hasShield is
        // false.
        if (!this.hasShield && this.hasAll(32768)) {
            this.updateBounds();
            Effects.spawnEffect(2, Effects.paletteSilverAlt, 3, this.bounds, 0, 0);
        }
        // While sprintTimer is positive, sweeps teammates whose centres lie within 60 percent of
        // this combatant's width.
        this.sprintTimer -= 1;
        if (this.sprintTimer > 0) {
            this.updateCenter();
            boolean hitAny = false;
            int distance = (this.getFixedWidth() * 60) / 100;
            // The distance is squared once so the loop can compare squared distances without a
            // square root. The product is computed in long.
            long squaredDistance = (long) distance * distance;
            for (int i1 = 0; i1 < this.teammates.length; ++i1) {
                // Skips the same team, combatants already in a chain and those with rank 30 or
                // more.
                if (((combatant = this.teammates[i1]) == null) || this.isSameTeam(combatant) || (combatant.sprintTimer > 0) || (combatant.rank >= 30)) {
                    continue;
                }
                combatant.updateCenter();
                if ((Drawable.distanceSquared(combatant.center[0], combatant.center[1], this.center[0], this.center[1]) < squaredDistance) && (this.team != combatant.team)
                        && Effects.spawnTrail(this.effectId, this.center[0], this.center[1], combatant.center[0], combatant.center[1], 100)) {
                    scratchRect[0] = combatant.center[0];
                    scratchRect[1] = combatant.center[1];
                    scratchRect[2] = combatant.center[0];
                    scratchRect[3] = combatant.center[1];
                    // A timer of 2 makes the victim sweep exactly once on its next think, carrying
                    // the same effect and teammates, so the chain spreads one hop at a time.
                    combatant.sprintTimer = 2;
                    combatant.effectId = this.effectId;
                    // Knockback direction is opposite to the victim's facing, flipped back if the
                    // victim is already in the hit animation.
                    int facing1 = -combatant.facing;
                    if (combatant.animState == ANIMSTATE_HIT) {
                        facing1 = -facing1;
                    }
                    combatant.takeHit(5, facing1, 0, 0, true, scratchRect);
                    if (combatant.hasSpooldUp) {
                        combatant.setAction(Combatant.ACTION_IDLE);
                    }
                    combatant.teammates = this.teammates;
                    hitAny = true;
                    if (combatant.isPlayer) {
                        GameScreen.vibrate(400);
                    }
                }
            }
            // When nothing was hit, draws a trail to a random point within 7 units as a visual
            // only.
            if (!hitAny) {
                int radius = Drawable.intToFixed(7);
                Effects.spawnTrail(this.effectId, this.center[0], this.center[1], this.center[0] + Drawable.randomRange(-radius, radius), this.center[1] + Drawable.randomRange(-radius, radius), 100);
            }
        }
        this.actionTimer -= 1;
        if (this.actionTimer < 0) {
            // Running out of time ends the action. For ACTION_RANGED, endAction chains into action
            // 6.
            if (this.action != ACTION_FOLLOW) {
                this.endAction();
            }
        } else if ((this.action != ACTION_RANGED) && (this.action != 6)) {
            if (this.action == ACTION_MELEE) {
                this.updateBounds();
                int centerX = (this.bounds[0] + this.bounds[2]) / 2;
                int centerY = (this.bounds[1] + this.bounds[3]) / 2;
                // The aura's target size is the body box plus 15 units. Its spring adds 30 percent
                // of the gap to the velocity and then keeps 85 percent; for example, a gap of 1000
                // with velocity 0 gives 300, then 255.
                int boxWidth = (this.bounds[2] - this.bounds[0]) + Drawable.intToFixed(15);
                int boxHeight = (this.bounds[3] - this.bounds[1]) + Drawable.intToFixed(15);
                this.bodyOffsetX += this.bodyVelX;
                this.bodyVelX += ((boxWidth - this.bodyOffsetX) * 30) / 100;
                this.bodyVelX = (this.bodyVelX * 85) / 100;
                this.bodyOffsetY += this.bodyVelY;
                this.bodyVelY += ((boxHeight - this.bodyOffsetY) * 30) / 100;
                this.bodyVelY = (this.bodyVelY * 85) / 100;
                // Caps each aura dimension at 150 units and turns any velocity at the cap into
                // zero or negative.
                if (this.bodyOffsetX > Drawable.intToFixed(150)) {
                    this.bodyOffsetX = Drawable.intToFixed(150);
                    this.bodyVelX = Math.min(-this.bodyVelX, 0);
                }
                if (this.bodyOffsetY > Drawable.intToFixed(150)) {
                    this.bodyOffsetY = Drawable.intToFixed(150);
                    this.bodyVelY = Math.min(-this.bodyVelY, 0);
                }
                int index = this.isPlayer ? 0 : 1;
                // The live particle count scales with the action's time left against its longest
                // duration; for example, 20 * 30 / 60 gives 10. Damage taken in takeHit lowers
                // actionTimer, which shrinks the ring.
                int actionStrength = (particleCount * this.actionTimer) / Battle.actionDurations[3][index][1];
                for (int particleIndex = 0; particleIndex < actionStrength; ++particleIndex) {
                    for (int axis = 0; axis < particleAxisCount; ++axis) {
                        this.particlePos[particleIndex][axis] += this.particleVel[particleIndex][axis];
                        // A velocity below -56320 (-55 << 10) spawns a spark at a random point on
                        // the aura ellipse, coloured within 10 of the particle's own colour.
                        if (this.particleVel[particleIndex][axis] < -56320) {
                            int angle = Drawable.randomRange(0, Combatant.DEG_360);
                            int x = centerX + (Drawable.cos(angle) * this.bodyOffsetX / 2 >> 8);
                            int y = centerY - (Drawable.sin(angle) * this.bodyOffsetY / 2 >> 8);
                            scratchRect[0] = x;
                            scratchRect[1] = y;
                            scratchRect[2] = x;
                            scratchRect[3] = y;
                            for (int color = 0; color < 3; ++color) {
                                // Colour bounds are clamped to 0..255 before they reach
                                // Effects.spawnEffect.
                                deltaColor[0][color] = Math.min(255, Math.max(0, (this.particlePos[particleIndex][color] >> 10) - 10));
                                deltaColor[1][color] = Math.min(255, Math.max(0, (this.particlePos[particleIndex][color] >> 10) + 10));
                            }
                            Effects.spawnEffect(2, deltaColor, 1, scratchRect, 0, 0);
                        }
                        // pull toward the three previous particles in the ring
                        int neighbor = particleIndex;
                        // Wraps around within the live prefix only; for example, particle 1 with
                        // 10 live particles pulls toward 0, 9 and 8.
                        for (int step = 3; step > 0; step--) {
                            neighbor--;
                            if (neighbor < 0) {
                                neighbor = actionStrength - 1;
                            }
                            this.particleVel[particleIndex][axis] += ((this.particlePos[neighbor][axis] - this.particlePos[particleIndex][axis]) * 28) / 100;
                        }
                        // Pulls 7 percent toward the base colour, keeps 43 percent of the
                        // velocity, then adds a random kick of up to 30 << 10 either way.
                        this.particleVel[particleIndex][axis] += ((this.baseColor[axis] << 10) - this.particlePos[particleIndex][axis]) * 7 / 100;
                        this.particleVel[particleIndex][axis] = (this.particleVel[particleIndex][axis] * 43) / 100;
                        this.particleVel[particleIndex][axis] += Drawable.randomRange(-30 << 10, 30 << 10);
                    }
                }
            }
        } else {
            // The wave radius grows by projectileSpeed each frame, and action 6 runs it back with
            // the speed negated. Every waveTarget inside the radius is set to zero health with no
            // reward.
            projectileDistance += projectileSpeed;
            this.updateCenter();
            for (int i1 = 0; i1 < this.targets.length; ++i1) {
                if (((combatant = this.targets[i1]) != null) && combatant.waveTarget) {
                    combatant.updateCenter();
                    if (Drawable.distance(this.center[0], this.center[1], combatant.center[0], combatant.center[1]) < projectileDistance) {
                        combatant.hitTimer = 0;
                        combatant.reward = 0;
                    }
                }
            }
        }
        // State changes only run while canAct holds, so ACTION_IDLE freezes the combatant in its
        // current animation state.
        if (this.canAct()) {
            // Transient states fall back to idle when their animation ends. The hit state also
            // ends early with a 20 percent chance each frame.
            if ((this.animState == ANIMSTATE_CHASE) || (this.animState == 6) || (this.animState == ANIMSTATE_HIT) || (this.animState == ANIMSTATE_FALLING) || (this.animState == 12) || (this.animState == 14)) {
                if (this.hasAll(128)) {
                    this.setState(Combatant.ANIMSTATE_IDLE, 0);
                }
                if ((this.animState == ANIMSTATE_HIT) && Drawable.randomRange(1, 100) <= 20) {
                    this.setState(Combatant.ANIMSTATE_IDLE, 0);
                }
            }
            // A finished melee attack moves to state 6, which plays animation 4 if present.
            if ((this.animState == ANIMSTATE_MELEE) && this.hasAll(128)) {
                this.setState(6, 0);
            }
            // Idle or state 8 with downward velocity while airborne, not flagged 32768 and not
            // dashing, switches to falling state 11. A landing returns state 11 or 8 to idle.
            if (((this.animState == 8) || (this.animState == Combatant.ANIMSTATE_IDLE)) && (this.verticalVelocity > 0) && this.hasAll(2048) && !this.hasAll(32768) && !this.isDashing) {
                this.setState(11, -1);
            }
            if (((this.animState == 11) || (this.animState == 8)) && !this.hasAll(2048)) {
                this.setState(Combatant.ANIMSTATE_IDLE, 0);
            }
            // Flag 4096 lets each ranged animation fire at most once. setState clears it whenever
            // the state changes.
            if (this.animState == ANIMSTATE_RANGED) {
                short[][] bounds;
                if (!this.hasAll(4096) && ((bounds = this.tileset.getFrameAnchors(this.getFrame())) != null) && (bounds.length > 4)) {
                    short[][] bounds1;
                    // Box 4 is the launch point and box 5 the aim point. A frame without box 5
                    // fires nothing.
                    if (((bounds1 = this.tileset.getFrameAnchors(this.getFrame())) != null) && (bounds1.length > 5) && (bounds1[4][0] != 0)) {
                        this.startPoint[0] = bounds1[4][0];
                        this.startPoint[1] = bounds1[4][1];
                        // Turns the frame anchors into world coordinates so the projectile starts
                        // at the weapon.
                        this.jitterPoint(this.startPoint);
                        this.endPoint[0] = bounds1[5][0];
                        this.endPoint[1] = bounds1[5][1];
                        this.jitterPoint(this.endPoint);
                        int deltaX = this.endPoint[0] - this.startPoint[0];
                        int deltaY = this.endPoint[1] - this.startPoint[1];
                        // With attackStat above 0, only an Enemy aims, using its tracked foe. Any
                        // other combatant fires nothing, yet still sets flag 4096.
                        if (this.attackStat > 0) {
                            Drawable aimTarget = null;
                            if (this instanceof Enemy) {
                                aimTarget = ((Enemy) this).trackedFoe;
                            }
                            if (aimTarget != null) {
                                int reach = Drawable.sqrtInt((deltaX * deltaX) + (deltaY * deltaY));
                                // The aim vector starts as one tenth of the position difference to
                                // the foe.
                                int aimX = (aimTarget.posX - this.posX) / 10;
                                int aimY = (aimTarget.posY - this.posY) / 10;
                                // Fires only when the foe is not behind; for example, facing -1
                                // with aimX -50 gives 50, so it fires. An aimX of 0 also passes.
                                if ((aimX / this.facing) >= 0) {
                                    // scale the aim vector into the range of the weapon's own shot length
                                    while (Drawable.sqrt((aimX * aimX) + (aimY * aimY)) > reach) {
                                        // Each step shrinks the aim vector to 80 percent until it
                                        // fits the reach, then grows it by 10/8 until it is at
                                        // least 70 percent of the reach. A zero vector takes the
                                        // weapon's own shot direction instead.
                                        aimX = (aimX << 3) / 10;
                                        aimY = (aimY << 3) / 10;
                                    }
                                    if ((aimX == 0) && (aimY == 0)) {
                                        aimX = deltaX;
                                        aimY = deltaY;
                                    }
                                    while (Drawable.sqrt((aimX * aimX) + (aimY * aimY)) < ((reach * 7) / 10)) {
                                        aimX = (aimX * 10) / 8 + (aimX > 0 ? 1 : (aimX < 0 ? -1 : 0));
                                        aimY = (aimY * 10) / 8 + (aimY > 0 ? 1 : (aimY < 0 ? -1 : 0));
                                    }
                                    Battle.spawnProjectile(this.startPoint[0], this.startPoint[1], aimX, aimY, this.targets, this.doubleAttackChance, this.equipmentId, this);
                                }
                            }
                        } else {
                            // Without aiming, the shot follows the vector from the frame's launch
                            // anchor to its aim anchor.
                            Battle.spawnProjectile(this.startPoint[0], this.startPoint[1], deltaX, deltaY, this.targets, this.doubleAttackChance, this.equipmentId, this);
                        }
                    }
                    // Set even when no shot was fired, so this animation does not try again.
                    this.setFlag(4096, true);
                }
                if (this.hasAll(128)) {
                    this.setState(6, 0);
                }
            }
            // A retreat requested by takeHit runs only once the combatant is back in idle.
            if ((this.animState == ANIMSTATE_IDLE) && this.wantsRetreat) {
                this.relocate();
                this.wantsRetreat = false;
            }
        }
        short[][] bounds;
        // A frame hits when anchor 1 has a nonzero x. Flag 262144, set by strikeTarget for
        // non-charge melee and cleared by setState, makes later frames of that animation skip this
        // block.
        if (!this.hasAll(262144) && ((bounds = this.tileset.getFrameAnchors(this.getFrame())) != null) && (bounds[1][0] != 0)) {
            boolean canProduceSpray = this.isPlayer && (this.team == TARGET_PLAYER);
            // A player on the TARGET_PLAYER team striking with slot 0 while standing on a platform
            // reports the platform index to Battle.onPlatformStrike.
            if (canProduceSpray && (this.animIndex == 0) && (this.target >= 0)) {
                Battle.onPlatformStrike(this.target, this.targets);
            }
            int[] hitbox = {
                    bounds[0][0], bounds[0][1], bounds[1][0], bounds[1][1]
            };
            // Converts the frame's hit box into world bounds before testing each target against
            // it.
            this.toScreenBounds(hitbox);
            for (int i1 = 0; i1 < this.targets.length; ++i1) {
                if ((this.targets[i1] != null) && !this.targets[i1].isImmune && !this.isSameTeam(this.targets[i1]) && !this.targets[i1].isDead()
                        && this.targets[i1].intersects(hitbox)) {
                    int facing1 = this.facing;
                    // A negative tier without the dash flag pushes targets opposite to their own
                    // facing instead of along this combatant's facing.
                    if ((this.tier < 0) && !this.hasAll(65536)) {
                        facing1 = -this.targets[i1].facing;
                    }
                    // The throw vector runs from anchor 2 to anchor 3, or defaults to -10, 0. Its
                    // x is flipped by -facing1; for example, facing1 1 and throwdx 8 give -8.
                    int throwdx = -10;
                    int throwdy = 0;
                    if (bounds.length > 3) {
                        throwdx = bounds[3][0] - bounds[2][0];
                        throwdy = bounds[3][1] - bounds[2][1];
                    }
                    int throwdx2 = throwdx * -facing1;
                    int damage;
                    // With no attack slot, damage is 20 percent of width; for example, width 50
                    // gives 10.
                    if (this.animIndex == -1) {
                        damage = ((20 * this.width) / 100);
                    } else {
                        damage = this.allowedTargets[this.animIndex];
                    }
                    // Slot 0 counts as a charge, which takeHit receives as isFacingHit.
                    boolean isCharge = this.animIndex == 0;
                    this.strikeTarget(this.targets[i1], damage, facing1, throwdx2, throwdy, isCharge, hitbox);
                }
            }
        }
    }

    /**
     * Dead combatants, those held in ACTION_IDLE and those with a negative tier make no decisions.
     */
    final boolean canAct() {
        if (!this.isDead() && (this.action != ACTION_IDLE) && (this.tier >= 0)) {
            return true;
        }
        return false;
    }

    /**
     * False both for indices past the end of the tileset and for empty entries.
     */
    private boolean hasAnimation(int index) {
        if (this.tileset.entryData.length <= index) {
            return false;
        }
        if (this.tileset.entryData[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Integrates one frame of motion. In order, it applies gravity or floating, lands on platforms
     * and the ground, applies friction and drag, resolves body contact with targets, adds
     * self-propulsion, bounces off arena walls, then clamps velocity. Fixed-point velocities are
     * divided by the time scale so slow motion moves everything less per frame.
     */
    final void updatePhysics() {
        --this.pauseTimer;
        if (this.pauseTimer < 0) {
            this.lastTargetIndex = -1;
        }
        int timeScale = Battle.getTimeScale();
        // During slow motion the player divides by half the time scale, so it moves twice as far
        // per frame as other combatants.
        int factor = this.isPlayer && Battle.slowMotion ? timeScale / 2 : timeScale;
        this.verticalVelocity = Math.max(-Battle.maxVelocity, Math.min(Battle.maxVelocity, this.verticalVelocity));
        // Flag 2048 is raised every frame and cleared only by a landing or by reaching the ground,
        // so after this method it marks being airborne.
        this.setFlag(2048, true);
        // A combatant flagged 32768 that is not in ACTION_IDLE floats: no gravity, and vertical
        // velocity decays by 20 percent per factor.
        if (this.hasAll(32768) && (this.action != ACTION_IDLE)) {
            this.posY += this.verticalVelocity / timeScale;
            this.verticalVelocity -= (this.verticalVelocity * 20) / factor / 100;
        } else {
            int oldTarget = this.target;
            this.target = -1;
            this.verticalVelocity += 3291 / timeScale;
            boolean[] previousCollided = new boolean[Battle.platforms.length];
            boolean[] currentCollided = new boolean[Battle.platforms.length];
            for (int i1 = 0; i1 < Battle.platforms.length; ++i1) {
                previousCollided[i1] = false;
                currentCollided[i1] = false;
            }
            // Platforms are tested before and after the vertical move. Only platforms newly
            // overlapped count as landings, so a combatant already overlapping one is not snapped
            // onto it.
            for (int i1 = 0; i1 < Battle.platforms.length; ++i1) {
                if (this.hitsSlot(i1, false)) {
                    previousCollided[i1] = true;
                }
            }
            this.posY += this.verticalVelocity / timeScale;
            for (int i1 = 0; i1 < Battle.platforms.length; ++i1) {
                if (this.hitsSlot(i1, false)) {
                    currentCollided[i1] = true;
                }
            }
            // pick the highest platform that was just entered while falling
            int landing = -1;
            // Among newly entered platforms, picks the one with the smallest y, and only while
            // falling. Only scratchRect[1] of the rectangle built below is compared.
            int dy = 0;
            for (int i2 = 0; i2 < Battle.platforms.length; ++i2) {
                if (!previousCollided[i2] && currentCollided[i2] && (this.lastTargetIndex != i2)) {
                    short[] tileSize = Battle.sprites[24 + Game.world].getFrameRect(2);
                    short tileSizeY = tileSize[3];
                    scratchRect[0] = Battle.platforms[i2][0];
                    scratchRect[1] = Battle.platforms[i2][1];
                    scratchRect[2] = Battle.platforms[i2][0] + Battle.platforms[i2][2];
                    scratchRect[3] = Battle.platforms[i2][1] + Drawable.intToFixed(tileSizeY);
                    if ((this.verticalVelocity > 0) && ((landing == -1) || (scratchRect[1] < dy))) {
                        landing = i2;
                        dy = scratchRect[1];
                    }
                }
            }
            if (landing != -1) {
                boolean collisionAfterJump = false;
                if (this.isPlayer) {
                    if (this.hitsSlot(landing, true)) {
                        collisionAfterJump = true;
                    }
                }
                // Puts the feet on the platform top by subtracting heightOffset.
                this.posY = Battle.platforms[landing][1] - Drawable.intToFixed(this.heightOffset);
                this.target = landing;
                this.verticalVelocity = 0;
                this.setFlag(2048, false);
                // Dash combatants keep their speed. On an icy platform 10 percent is lost,
                // otherwise 55 percent; for example, 1000 with factor 1 loses 100 or 550.
                int friction;
                if (this.hasAll(65536)) {
                    friction = 0;
                } else if (this.isGrounded()) {
                    friction = (this.horizontalVelocity * 10) / factor / 100;
                } else {
                    friction = (this.horizontalVelocity * 55) / factor / 100;
                }
                this.horizontalVelocity -= friction;
                // Arriving on a different platform pushes it by the friction scaled by size as a
                // percentage and jolts the aura. verticalVelocity was already zeroed, so the
                // vertical parts of both are 0.
                if (landing != oldTarget) {
                    Battle.pushPlatform(landing, friction * this.size / 100, this.verticalVelocity * this.size / 100);
                    this.adjustBody((this.horizontalVelocity * 20) / 100, (-this.verticalVelocity * 20) / 100);
                }
                if (collisionAfterJump) {
                    scratchRect[0] = Battle.platforms[landing][0];
                    scratchRect[1] = Battle.platforms[landing][1] - Drawable.intToFixed(5);
                    scratchRect[2] = Battle.platforms[landing][0] + Battle.platforms[landing][2];
                    scratchRect[3] = Battle.platforms[landing][1] + Drawable.intToFixed(5);
                    this.takeHit(20, this.facing, this.facing * 10, -this.weapon / 2, true, scratchRect);
                }
            }
        }
        // The ground line follows the first player's heightOffset, so every combatant's feet meet
        // the same floor.
        this.groundY = Game.baseY + Drawable.intToFixed(Game.playerStats[0].heightOffset - this.heightOffset);
        if (this.posY >= this.groundY) {
            this.posY = this.groundY;
            this.verticalVelocity = 0;
            if (!this.hasAll(65536)) {
                if (this.isGrounded()) {
                    this.horizontalVelocity -= (this.horizontalVelocity * 10) / factor / 100;
                } else {
                    this.horizontalVelocity -= (this.horizontalVelocity * 55) / factor / 100;
                }
            }
            this.setFlag(2048, false);
        }
        // Drag of 20 percent per factor applies every frame, unless the combatant is on an icy
        // platform or carries the dash flag.
        if (!this.isGrounded() && !this.hasAll(65536)) {
            this.horizontalVelocity -= (this.horizontalVelocity * 20) / factor / 100;
        }
        this.updateBounds();
        this.updateCenter();
        // Contact with another team makes each side track the other as its foe, unless that side
        // is in ACTION_MOVE. A dash combatant hits for 15 percent of its width and drops to zero
        // health itself. Otherwise the other combatant is shoved away.
        for (int i1 = 0; i1 < this.targets.length; ++i1) {
            Combatant combatant;
            if ((((combatant = this.targets[i1]) != null) && (this.team != combatant.team)) && combatant.intersects(this.bounds)) {
                if ((this.action != ACTION_MOVE) && (this instanceof Enemy)) {
                    ((Enemy) this).trackedFoe = combatant;
                }
                if ((combatant.action != ACTION_MOVE) && (combatant instanceof Enemy)) {
                    ((Enemy) combatant).trackedFoe = this;
                }
                if (this.hasAll(65536)) {
                    combatant.takeHit((15 * this.width) / 100, this.horizontalVelocity > 0 ? 1 : -1, this.horizontalVelocity, this.verticalVelocity, true, this.bounds);
                    this.hitTimer = 0;
                } else if (!combatant.hasAll(65536)) {
                    // The size ratio is a truncated integer; for example, size 200 against 100
                    // gives 2, while 100 against 150 gives 0 and no shove.
                    int delta = (int) (Battle.pushStrength * (Drawable.intToFixed(this.size * 100) / Drawable.intToFixed(combatant.size * 100)));
                    combatant.updateCenter();
                    if (this.center[0] < combatant.center[0]) {
                        combatant.horizontalVelocity += delta;
                    } else {
                        combatant.horizontalVelocity -= delta;
                    }
                    if (this.center[1] < combatant.center[1]) {
                        combatant.verticalVelocity += delta;
                    } else {
                        combatant.verticalVelocity -= delta;
                    }
                }
            }
        }
        // Because && binds tighter than ||, this propels either a non-dash combatant outside
        // ACTION_IDLE with flag 8192 that is chasing or in a body-part melee slot, or any
        // combatant in body-part melee slot 0.
        if (!this.hasAll(65536) && (this.action != ACTION_IDLE) && this.hasAll(8192) && ((this.animState == ANIMSTATE_CHASE) || (this.animState == ANIMSTATE_MELEE) && this.hitBodyPart[this.animIndex])
                || (this.animIndex == 0) && (this.animState == ANIMSTATE_MELEE) && this.hitBodyPart[this.animIndex]) {
            if (this.isGrounded()) {
                // On ice the push is speed * 10 / 55; for example, speed 55 gives 10 instead of
                // 55.
                this.horizontalVelocity += this.speed * 10 / 55 * this.facing / factor;
            } else {
                this.horizontalVelocity += (this.speed * this.facing) / factor;
            }
        }
        this.horizontalVelocity = Math.max(-Battle.maxVelocity, Math.min(Battle.maxVelocity, this.horizontalVelocity));
        this.posX += this.horizontalVelocity / factor;
        // At an arena edge the combatant is snapped back inside and stops chasing. Moving into the
        // wall bounces it back at 70 percent of its speed, or 100 percent for dash combatants.
        if (!this.hasIgnoreWalls && ((this.bounds[0] < Battle.leftBound) || (this.bounds[2] > Battle.rightBound)) && !this.isDead()) {
            int leftSide;
            if (this.bounds[0] < Battle.leftBound) {
                leftSide = -1;
                this.setAnchoredPosition(Battle.leftBound, this.posY, 4, true);
            } else {
                leftSide = 1;
                this.setAnchoredPosition(Battle.rightBound, this.posY, 8, true);
            }
            if (this.animState == ANIMSTATE_CHASE) {
                this.setState(0, 0);
            }
            if ((this.horizontalVelocity * leftSide) > 0) {
                int bounceStrength = this.hasAll(65536) ? 100 : 70;
                this.horizontalVelocity = (-this.horizontalVelocity * bounceStrength) / 100;
                if (this.hasAll(65536)) {
                    // A dash combatant survives a wall bounce only when it hits lower than at its
                    // last bounce and above the ground. Otherwise its health drops to zero.
                    if ((this.posY > this.dashOffset) && (this.posY < this.groundY)) {
                        this.dashOffset = this.posY;
                    } else {
                        this.hitTimer = 0;
                    }
                }
            }
            // Non-players, and players mid-charge, turn to face away from the wall.
            if (!this.isPlayer || this.isCharging()) {
                this.setFacing(-leftSide);
            }
        }
        // While rising, spawns a dust column under the feet as tall as this frame's rise and half
        // the body width. Its strength is v² / 3000000; for example, -6000 gives 12.
        if (this.verticalVelocity < 0) {
            int power = (this.verticalVelocity * this.verticalVelocity) / 3000000;
            this.updateBounds();
            this.bounds[1] = this.bounds[3];
            this.bounds[3] -= this.verticalVelocity;
            int originalWidth = this.bounds[2] - this.bounds[0];
            this.bounds[0] += originalWidth / 4;
            this.bounds[2] -= originalWidth / 4;
            Effects.spawnEffect(5, Effects.paletteSilverAlt, power, this.bounds, 0, 0);
        }
        // Dash combatants always face their direction of travel; zero speed counts as left.
        if (this.hasAll(65536)) {
            if (this.horizontalVelocity > 0) {
                this.setFacing(1);
            } else {
                this.setFacing(-1);
            }
        }
        this.verticalVelocity = Math.max(-Battle.maxVelocity, Math.min(Battle.maxVelocity, this.verticalVelocity));
    }

    /**
     * True only while standing on a platform that Battle.isIcyPlatform reports as icy.
     */
    private boolean isGrounded() {
        if ((this.target > -1) && Battle.isIcyPlatform(this.target)) {
            return true;
        }
        return false;
    }

    /**
     * ACTION_MOVE multiplies damage by five; for example, 10 becomes 50. A non-charge melee hit
     * raises flag 262144 so the rest of that animation deals no more frame hits.
     */
    void strikeTarget(Combatant target1, int damage, int facingBonus, int xVelocity, int yVelocity, boolean isFacingHit, int[] hitBox) {
        if (this.action == ACTION_MOVE) {
            damage *= 5;
        }
        if (!this.isCharging() && (this.animState == ANIMSTATE_MELEE)) {
            this.setFlag(262144, true);
        }
        target1.takeHit(damage, facingBonus, xVelocity, yVelocity, isFacingHit, hitBox);
    }

    /**
     * Tests a one-unit strip at the platform top against the feet box, which runs from the frame
     * top down to heightOffset. This.bounds is overwritten. A null platform never collides.
     */
    private boolean hitsSlot(int index, boolean judgeRears) {
        if (Battle.platforms[index] == null) {
            return false;
        }
        if (judgeRears) {
            return false;
        }
        scratchRect[0] = Battle.platforms[index][0];
        scratchRect[1] = Battle.platforms[index][1];
        scratchRect[2] = Battle.platforms[index][0] + Battle.platforms[index][2];
        scratchRect[3] = Battle.platforms[index][1] + 1;
        if (judgeRears) {
            scratchRect[0] = Battle.platforms[index][0] + Battle.platforms[index][11];
            scratchRect[2] = Battle.platforms[index][0] + Battle.platforms[index][12];
        }
        short[] topHalf = this.getFrameData();
        this.bounds[0] = topHalf[0];
        this.bounds[1] = topHalf[1];
        this.bounds[2] = topHalf[0] + topHalf[2];
        this.bounds[3] = this.heightOffset;
        this.toScreenBounds(this.bounds);
        // While falling, the box's top is raised by maxVelocity to cover the distance the feet may
        // have crossed this frame.
        if (this.verticalVelocity > 0) {
            this.bounds[1] -= Battle.maxVelocity;
        }
        return Drawable.boxesOverlap(this.bounds, scratchRect);
    }

    /**
     * Turns a frame-relative point into world fixed-point coordinates, mirroring x across the
     * frame width when mirror is 2.
     */
    private void jitterPoint(int[] point) {
        int x = Drawable.intToFixed(point[0]);
        int y = Drawable.intToFixed(point[1]);
        if (this.mirror == 2) {
            x = Drawable.intToFixed(this.getWidth()) - x;
        }
        point[0] = x + this.posX;
        point[1] = y + this.posY;
    }

    /**
     * Picks an attack when the current state allows it. For each melee slot it moves the slot's
     * box by the predicted motion of this combatant and of each target until the first hit frame,
     * then checks overlap. A hit slot gets weight 100 if it is the current slot and 1000
     * otherwise, then one is drawn by weight. Ranged slots are tested next and picked uniformly.
     */
    final void chooseAction() {
        if (this.hasMelee && ((this.animState == 0) || (this.animState == 8) || (this.animState == 11) || (this.animState == ANIMSTATE_CHASE))) {
            int[] damage = new int[this.attackSlotCount];
            for (int i1 = 0; i1 < this.attackSlotCount; ++i1) {
                damage[i1] = 0;
            }
            boolean anyHit = false;
            for (int i1 = 1; i1 < this.attackSlotCount; ++i1) {
                // Players use body-part slots only while chasing, and other slots only when not
                // chasing and canFire allows it. Non-players may try any slot.
                if ((!this.isPlayer || (!this.hitBodyPart[i1] || this.animState == ANIMSTATE_CHASE) && (this.hitBodyPart[i1] || this.animState != ANIMSTATE_CHASE && ((Player2) this).canFire()))
                        && (i1 != 0)) {
                    scratchRect[0] = this.hitBoxes[i1][0];
                    scratchRect[1] = this.hitBoxes[i1][1];
                    scratchRect[2] = this.hitBoxes[i1][2];
                    scratchRect[3] = this.hitBoxes[i1][3];
                    this.toScreenBounds(scratchRect);
                    // canSlash and canThrust move the box by this combatant's own predicted
                    // horizontal and vertical travel.
                    if (this.canSlash) {
                        this.shiftX(scratchRect, this.firstHitStep[i1], this.isPlayer, this.hitBodyPart[i1]);
                    }
                    if (this.canThrust) {
                        this.pushX(scratchRect, this.firstHitStep[i1], this.isPlayer);
                    }
                    for (int i3 = 0; i3 < this.targets.length; ++i3) {
                        // Targets must be on another team, alive, weaker in toughness than the
                        // slot's damage, targetable and without the dash flag.
                        if ((this.targets[i3] != null) && !this.isSameTeam(this.targets[i3]) && !this.targets[i3].isDead() && (this.allowedTargets[i1] > this.targets[i3].toughness)
                                && !this.targets[i3].isTargetable && !this.targets[i3].hasAll(65536)) {
                            this.bounds[0] = scratchRect[0];
                            this.bounds[1] = scratchRect[1];
                            this.bounds[2] = scratchRect[2];
                            this.bounds[3] = scratchRect[3];
                            Combatant other = this.targets[i3];
                            // canBash and canCleave shift the box back by the target's own
                            // predicted travel, so the overlap test uses relative motion.
                            if (this.canBash) {
                                other.pullX(this.bounds, this.firstHitStep[i1], this.isPlayer);
                            }
                            if (this.canCleave) {
                                other.retractY(this.bounds, this.firstHitStep[i1], this.isPlayer);
                            }
                            if (other.intersects(this.bounds)) {
                                damage[i1] = (i1 == this.animIndex) ? 100 : 1000;
                                anyHit = true;
                                if (i1 == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (damage[0] > 0) {
                this.setState(ANIMSTATE_MELEE, 0);
            } else if (anyHit) {
                // For example, with slots 1 and 2 hit and animIndex 1, the total is 1100, and a
                // draw below 100 keeps slot 1, about 9 percent of the time.
                int totalDamage = 0;
                for (int i2 = 0; i2 < this.attackSlotCount; ++i2) {
                    totalDamage += damage[i2];
                }
                int favor = Drawable.randomRange(0, totalDamage - 1);
                int sum = 0;
                for (int i2 = 0; i2 < this.attackSlotCount; ++i2) {
                    sum += damage[i2];
                    if (favor < sum) {
                        this.setState(ANIMSTATE_MELEE, i2);
                        break;
                    }
                }
            }
        }

        try {
            if (this.hasRanged && ((this.animState == 0) || (this.animState == 8) || (this.animState == 11))) {
                // A missing weapon sprite throws. The exception is caught and printed at the end,
                // which skips ranged selection.
                if (Battle.sprites[this.equipmentId] == null) {
                    throw new Exception("Missing ranged weapon: " + this.equipmentId);
                }
                int[] damage = new int[this.rangedSlotCount];
                for (int i1 = 0; i1 < this.rangedSlotCount; ++i1) {
                    damage[i1] = 0;
                }
                int totalDamage = 0;
                for (int i1 = 0; i1 < this.rangedSlotCount; ++i1) {
                    if (this.attackStat >= 1) {
                        Drawable aimTarget = null;
                        if (this instanceof Enemy) {
                            aimTarget = ((Enemy) this).trackedFoe;
                        } else if ((this instanceof Player2) && (((Player2) this).targets.length > 0)) {
                            aimTarget = ((Player2) this).targets[0];
                        }
                        // With no foe to aim at, the whole method returns.
                        if (aimTarget == null) {
                            return;
                        }
                        // Uses whole-unit distance. A slot is eligible only when the foe is
                        // farther than 32 and closer than Battle.rangedReach.
                        int deltaX = Drawable.fixedToInt(Math.abs(this.posX - aimTarget.posX));
                        int deltaY = Drawable.fixedToInt(Math.abs(this.posY - aimTarget.posY));
                        int deltaD;
                        if (((deltaD = Drawable.sqrtInt((deltaX * deltaX) + (deltaY * deltaY))) < Battle.rangedReach) && (deltaD > 32)) {
                            damage[i1] = 1;
                            totalDamage += damage[i1];
                        }
                    } else {
                        short[] frame = Battle.sprites[this.equipmentId].getFrameRect(1);
                        short height = frame[3];
                        // The launch zone stretches from 13 behind the launch anchor back to
                        // rangedReach, and down by half the projectile frame's height.
                        scratchRect[0] = this.rangedPositions[i1][0] - 13;
                        scratchRect[1] = this.rangedPositions[i1][1];
                        scratchRect[2] = this.rangedPositions[i1][0] - Battle.rangedReach;
                        scratchRect[3] = this.rangedPositions[i1][1] + (height / 2);
                        this.toScreenBounds(scratchRect);
                        if (this.canSlash) {
                            this.shiftX(scratchRect, this.rangedSteps[i1], this.isPlayer, false);
                        }
                        if (this.canThrust) {
                            this.pushX(scratchRect, this.rangedSteps[i1], this.isPlayer);
                        }
                        for (int targetSlot = 0; targetSlot < this.targets.length; ++targetSlot) {
                            if ((this.targets[targetSlot] != null) && !this.isSameTeam(this.targets[targetSlot]) && !this.targets[targetSlot].isDead() && !this.targets[targetSlot].isTargetable
                                    && !this.targets[targetSlot].hasAll(65536)) {
                                this.bounds[0] = scratchRect[0];
                                this.bounds[1] = scratchRect[1];
                                this.bounds[2] = scratchRect[2];
                                this.bounds[3] = scratchRect[3];
                                Combatant other = this.targets[targetSlot];
                                if (this.canBash) {
                                    other.pullX(this.bounds, this.rangedSteps[i1], this.isPlayer);
                                }
                                if (this.canCleave) {
                                    other.retractY(this.bounds, this.rangedSteps[i1], this.isPlayer);
                                }
                                if (other.intersects(this.bounds)) {
                                    // Adds to the total only when the slot was not already
                                    // counted, so each slot weighs at most 1.
                                    totalDamage += 1 - damage[i1];
                                    damage[i1] = 1;
                                }
                            }
                        }
                    }
                }

                // Picks uniformly among the eligible slots and starts that ranged animation.
                if (totalDamage > 0) {
                    int favor = Drawable.randomRange(0, totalDamage - 1);
                    int sum = 0;
                    for (int i2 = 0; i2 < this.rangedSlotCount; ++i2) {
                        sum += damage[i2];
                        if (favor < sum) {
                            this.setState(ANIMSTATE_RANGED, i2);
                            return;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Moves the box by this combatant's own horizontal travel.
     */
    private void shiftX(int[] rect, int steps, boolean scaled, boolean withPeak) {
        this.spreadX(rect, steps, false, scaled, withPeak);
    }

    /**
     * Moves the box by this combatant's own vertical travel.
     */
    private void pushX(int[] rect, int steps, boolean scaled) {
        this.spreadY(rect, steps, false, scaled);
    }

    /**
     * Moves the box back by this combatant's horizontal travel, using the peak-speed estimate.
     */
    private void pullX(int[] rect, int steps, boolean scaled) {
        this.spreadX(rect, steps, true, scaled, true);
    }

    /**
     * Moves the box back by this combatant's vertical travel.
     */
    private void retractY(int[] rect, int steps, boolean scaled) {
        this.spreadY(rect, steps, true, scaled);
    }

    /**
     * Offset is velocity * steps / factor. While chasing, the velocity is the average of the
     * current speed and facing * peakVelocity, or half the current speed when withPeak is false.
     * For example, 100 and 157 over 4 steps gives 128 * 4 = 512.
     */
    private void spreadX(int[] rect, int steps, boolean reverse, boolean scaled, boolean withPeak) {
        int timeScale = Battle.getTimeScale();
        int factor = scaled ? timeScale : 1;
        int velocity = this.horizontalVelocity;
        if (this.animState == ANIMSTATE_CHASE) {
            if (withPeak) {
                velocity = (this.horizontalVelocity + (this.facing * this.peakVelocity)) / 2;
            } else {
                velocity = this.horizontalVelocity / 2;
            }
        }
        int offset = (velocity * steps) / factor;
        if (reverse) {
            rect[0] -= offset;
            rect[2] -= offset;
            return;
        }
        rect[0] += offset;
        rect[2] += offset;
    }

    /**
     * Only airborne combatants without flag 32768 are moved. For example, starting at rest with
     * factor 1, three steps give velocities 3291, 6582 and 9873 and an offset of 19746.
     */
    private void spreadY(int[] rect, int steps, boolean reverse, boolean scaled) {
        int timeScale = Battle.getTimeScale();
        int factor = scaled ? timeScale : 1;
        int offset = 0;
        // predict the fall distance over the given number of steps
        if (this.hasAll(2048) && !this.hasAll(32768)) {
            int velocity = this.verticalVelocity;
            for (int i1 = 0; i1 < steps; i1++) {
                velocity += 3291 / factor;
                offset += velocity / factor;
            }
        }
        if (reverse) {
            rect[1] -= offset;
            rect[3] -= offset;
            return;
        }
        rect[1] += offset;
        rect[3] += offset;
    }

    /**
     * Starts a timed action after ending the current one. ACTION_IDLE cannot interrupt
     * ACTION_MELEE. Rank 10 and up ignores ACTION_MOVE, and rank 20 and up ignores ACTION_IDLE.
     * The timer is drawn from Battle.actionDurations, using row 0 for the player and row 1 for
     * others.
     */
    final void setAction(int newAction) {
        if ((newAction == ACTION_IDLE) && (this.action == ACTION_MELEE)) {
            return;
        }
        if (((newAction == ACTION_MOVE) && (this.rank >= 10)) || ((newAction == ACTION_IDLE) && (this.rank >= 20))) {
            return;
        }
        if (this.action != ACTION_FOLLOW) {
            this.endAction();
        }
        if (newAction == ACTION_MOVE) {
            // Only an Enemy takes ACTION_MOVE. Its targets switch to Battle.enemies, and endAction
            // later restores Battle.players.
            if (!(this instanceof Enemy)) {
                return;
            }
            if (this instanceof Enemy) {
                this.targets = Battle.enemies;
                ((Enemy) this).pickTarget();
            }
        } else if (newAction == ACTION_MELEE) {
            // Melee starts the aura: every particle begins near baseColor and at rest, and the
            // body spring gets an initial horizontal kick.
            this.particlePos = new int[particleCount][particleAxisCount];
            this.particleVel = new int[particleCount][particleAxisCount];
            for (int i1 = 0; i1 < particleCount; ++i1) {
                for (int i2 = 0; i2 < particleAxisCount; ++i2) {
                    this.particlePos[i1][i2] = (this.baseColor[i2] << 10) + Drawable.randomRange(-baseParticleRange, baseParticleRange);
                    this.particleVel[i1][i2] = 0;
                }
            }
            this.bodyOffsetX = 0;
            this.bodyOffsetY = 0;
            this.bodyVelX = 3072;
            this.bodyVelY = 0;
        } else if (newAction == ACTION_IDLE) {
            if (this.animState == ANIMSTATE_CHASE) {
                this.setState(ANIMSTATE_IDLE, 0);
            }
            if (this.isPlayer) {
                GameScreen.vibrate(400);
            }
        }
        int index1 = this.isPlayer ? 0 : 1;
        this.actionTimer = Drawable.randomRange(Battle.actionDurations[newAction][index1][0], Battle.actionDurations[newAction][index1][1]);
        if (newAction == ACTION_RANGED) {
            projectileDistance = 0;
            // The wave reaches 73 units when the timer runs out; for example, a timer of 40 gives
            // intToFixed(73) / 40 per frame. Action 6 then runs the same speed backward.
            projectileSpeed = Drawable.intToFixed(73) / this.actionTimer;
        } else if (newAction == 6) {
            projectileSpeed = -projectileSpeed;
        }
        this.action = newAction;
        // A player's ACTION_IDLE lasts half the drawn time.
        if (this.isPlayer && (newAction == ACTION_IDLE)) {
            this.actionTimer /= 2;
        }
    }

    /**
     * Clears the current action and undoes its side effects. ACTION_MOVE gives an Enemy back
     * Battle.players as targets, and ACTION_IDLE restores flag 32768 from hasShield.
     */
    final void endAction() {
        if (this.action == ACTION_RANGED) {
            // action must be -1 before setAction(6) runs. Otherwise setAction would call endAction
            // again, and that would start action 6 again without end.
            this.action = -1;
            this.setAction(6);
            return;
        }
        if (this.action == ACTION_MOVE) {
            if (this instanceof Enemy) {
                Enemy enemy = (Enemy) this;
                enemy.targets = Battle.players;
                enemy.pickTarget();
            }
        } else if (this.action == ACTION_IDLE) {
            this.setFlag(32768, this.hasShield);
        }
        this.action = -1;
    }

    /**
     * Only during melee. Boosts the first three particles by 2.2 times for a colour flash, then
     * adds the push to the aura spring, clamped to ±10 units.
     */
    private void adjustBody(int velX, int velY) {
        if (this.action != ACTION_MELEE) {
            return;
        }
        for (int i1 = 0; i1 < 3; ++i1) {
            for (int i2 = 0; i2 < 3; ++i2) {
                this.particlePos[i1][i2] = (this.particlePos[i1][i2] * 220) / 100;
            }
        }
        this.bodyVelX += velX;
        this.bodyVelY += velY;
        this.bodyVelX = Drawable.clamp(this.bodyVelX, -Drawable.intToFixed(10), Drawable.intToFixed(10));
        this.bodyVelY = Drawable.clamp(this.bodyVelY, -Drawable.intToFixed(10), Drawable.intToFixed(10));
    }

    /**
     * Draws the shadow, then the aura or a status icon, then the sprite, then the idle stars and
     * an enemy health bar. The order keeps the aura and icon behind the sprite.
     */
    void paint(Graphics graphics, int xOffset, int yOffset) {
        this.updateBounds();
        int centerX = (this.bounds[0] + this.bounds[2]) / 2;
        int centerY = (this.bounds[1] + this.bounds[3]) / 2;
        Game.paintShadow(graphics, GameScreen.toScreenX(centerX), Drawable.fixedToInt(this.bounds[2] - this.bounds[0]), Drawable.fixedToInt(this.groundY - this.posY));
        if (this.action == ACTION_MELEE) {
            int drawX = GameScreen.toScreenX(centerX - this.bodyOffsetX / 2);
            int drawY = GameScreen.toScreenY(centerY - this.bodyOffsetY / 2);
            int drawWidth = Drawable.fixedToInt(this.bodyOffsetX);
            int drawHeight = Drawable.fixedToInt(this.bodyOffsetY);
            int index = this.isPlayer ? 0 : 1;
            // Same live particle count as in think, so only the simulated particles are drawn.
            int actionStrength = (particleCount * this.actionTimer) / Battle.actionDurations[3][index][1];
            for (int particleIndex = 0; particleIndex < actionStrength; ++particleIndex) {
                int r = this.particlePos[particleIndex][0] >> 10;
                int g = this.particlePos[particleIndex][1] >> 10;
                int b = this.particlePos[particleIndex][2] >> 10;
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
                // Each ellipse grows by one pixel on one side per step; for example, indices 1 to
                // 4 give offsets 0,0,0,1, then 0,0,1,1, then 0,1,1,1, then 1,1,1,1.
                int offsetX = particleIndex / 4;
                int offsetY = (particleIndex + 1) / 4;
                int offsetW = (particleIndex + 2) / 4;
                int offsetH = (particleIndex + 3) / 4;
                int color = (r << 16) | (g << 8) | b;
                graphics.setColor(color);
                graphics.drawArc(drawX - offsetX, drawY - offsetY, drawWidth + offsetX + offsetW, drawHeight + offsetY + offsetH, Combatant.DEG_0, Combatant.DEG_360);
            }
        } else if ((this.action == ACTION_MOVE) || (this.action == ACTION_IDLE)) {
            // blink the status icon faster as the action runs out
            int delay = 2;
            // delay is the first index from 2 whose threshold is not below the timer, or 10000 if
            // none is. The icon is hidden on frames where the timer is a multiple of delay, so a
            // lower timer gives a smaller delay and faster blinking.
            while ((delay < Battle.blinkThresholds.length) && (Battle.blinkThresholds[delay] < this.actionTimer)) {
                ++delay;
            }
            if (delay >= Battle.blinkThresholds.length) {
                delay = 10000;
            }
            if ((this.actionTimer % delay) != 0) {
                int icon = (this.action == ACTION_IDLE) ? 1 : 2;
                CharFont font = Battle.sprites[29];
                short w = font.getFrameRect(1)[2];
                int drawX = xOffset + (this.getWidth() - w) / 2;
                int drawY = yOffset + this.getHeight() / 8;
                font.paintFrame(graphics, drawX, drawY, icon, 0);
            }
        }
        super.paint(graphics, xOffset, yOffset);
        if (this.action == ACTION_IDLE) {
            for (int i1 = 0; i1 < 5; ++i1) {
                // Five white dots 72 degrees apart orbit above the head, advancing 11 degrees per
                // timer tick.
                int angle = this.actionTimer * 11 + i1 * 72;
                int x = this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2 + (Drawable.sin(angle) * Drawable.intToFixed(30)) / 256;
                int y = this.bounds[1] - Drawable.intToFixed(5) + (Drawable.cos(angle) * Drawable.intToFixed(10)) / 256;
                graphics.setColor(16777215);
                graphics.fillRect(GameScreen.toScreenX(x), GameScreen.toScreenY(y), 2, 2);
            }
        }
        if (!this.isPlayer && !this.isImmune) {
            int barWidth = 20;
            int xHealth = xOffset + (this.getWidth() - barWidth) / 2;
            int yHealth = yOffset + this.getHeight() / 4;
            Battle.drawHealthBar(graphics, xHealth, yHealth, barWidth, this.hitTimer, this.maxHealth, 3353891, 16777215);
        }
    }

    /**
     * -1 selects mirror 0. Any other value selects mirror 2 and counts as facing right.
     */
    final void setFacing(int direction) {
        this.facing = direction;
        if (direction == -1) {
            this.mirror = 0;
            return;
        }
        this.mirror = 2;
    }

    /**
     * Plays the animation for a state. Only the hit and falling states fail when their animation
     * is missing, and a failed call leaves animState unchanged. Flags 4096 and 262144 are cleared
     * on every call, even a failed one.
     */
    void setState(int animState, int index) {
        if ((this.animState == animState) && (animState == 0)) {
            return;
        }
        boolean success = true;
        if (animState == ANIMSTATE_CHASE) {
            if (this.hasAnimation(1)) {
                this.setFrame(1, false, false);
            }
        } else if (animState == ANIMSTATE_IDLE) {
            this.setFrame(0, true, false);
        } else if (animState == 6) {
            if (this.hasAnimation(4)) {
                this.setFrame(4, true, false);
            }
        } else if (animState == ANIMSTATE_MELEE) {
            // A player's melee voice cue sounds at most once per 20 frames, and only for voice
            // sets below 3.
            if (this.isPlayer && (Battle.voiceSet < 3) && ((Battle.frameCount - Battle.lastVoiceFrame) > 20)) {
                int sfxSlot = 40 + Battle.voiceSet;
                SoundPlayer.requestPlay(sfxSlot, 0);
                Battle.lastVoiceFrame = Battle.frameCount;
            }
            this.setFrame(this.animIds[index], false, false);
            this.animIndex = index;
        } else if (animState == ANIMSTATE_HIT) {
            if (this.hasAnimation(3)) {
                this.setFrame(3, false, false);
            } else {
                success = false;
            }
        } else if (animState == ANIMSTATE_FALLING) {
            if (this.hasAnimation(2)) {
                this.setFrame(2, false, false);
            } else {
                success = false;
            }
        } else if (animState == 8) {
            // low 16 bits hold the jump force, bits 16 and 17 keep horizontal momentum
            boolean reverseHorizontal = (index >> 16 & 1) > 0;
            boolean reverseVertical = (index >> 17 & 1) > 0;
            int jumpForce;
            // Jumps only with positive force, and then either from the ground or as one air dash
            // by a player not already dashing.
            if (((jumpForce = index & 65535) > 0) && (!this.hasAll(2048) || this.isPlayer && !this.isDashing)) {
                if (!this.hasAll(2048)) {
                    if (this.hasAnimation(7)) {
                        this.setFrame(7, false, false);
                    }
                    this.isDashing = false;
                    // A ground jump presses the platform down in proportion to size. It stops
                    // horizontal motion unless a momentum bit is set, which multiplies it by 3.5
                    // instead.
                    this.verticalVelocity = Drawable.intToFixed(-jumpForce);
                    Battle.pushPlatform(this.target, 0, (-this.verticalVelocity * this.size) / 100);
                    if (!reverseHorizontal && !reverseVertical) {
                        this.horizontalVelocity = 0;
                    } else {
                        this.horizontalVelocity = (this.horizontalVelocity * 350) / 100;
                    }
                } else {
                    if (this.hasAnimation(10)) {
                        this.setFrame(10, false, false);
                    }
                    this.isDashing = true;
                    // An air dash rises at 55 percent force and moves sideways by force^4 /
                    // weapon^3 in integer steps; for example, force 10 and weapon 5 give 20, 40,
                    // then 80 units.
                    this.verticalVelocity = Drawable.intToFixed((-jumpForce * 55) / 100);
                    this.horizontalVelocity = this.facing * Drawable.intToFixed((jumpForce * jumpForce / ((Combatant) Game.playerStats[0]).weapon * jumpForce / ((Combatant) Game.playerStats[0]).weapon * jumpForce / ((Combatant) Game.playerStats[0]).weapon));
                }
            }
        } else if (animState == 11) {
            if (this.hasAnimation(8)) {
                this.setFrame(8, true, false);
            }
        } else if (animState == ANIMSTATE_RANGED) {
            this.setFrame(index + 11, false, false);
        } else if (animState == 12) {
            this.setFrame(6, false, false);
        } else if (animState == 13) {
            this.setFrame(6, false, true);
        } else if (animState == 14) {
            if (this.hasAnimation(5)) {
                this.setFrame(5, false, false);
            }
        } else if (animState == 15) {
            this.setFrame(9, true, false);
        }
        this.setFlag(4096, false);
        this.setFlag(262144, false);
        if (success) {
            this.animState = animState;
        }
    }

    /**
     * Enters a state with slot 0.
     */
    final void changeState(int animState) {
        this.setState(animState, 0);
    }

    final boolean isSameTeam(Combatant combatant) {
        if (this.team == combatant.team) {
            return true;
        }
        return false;
    }

    final boolean isDead() {
        if (this.hitTimer <= 0) {
            return true;
        }
        return false;
    }

    final boolean isCharging() {
        if ((this.animState == ANIMSTATE_MELEE) && (this.animIndex == 0)) {
            return true;
        }
        return false;
    }

    /**
     * During melee the aura absorbs the hit: the push goes to the spring and the method returns
     * true without damage. Otherwise takeHit runs, and hasSpooldUp also forces ACTION_IDLE.
     */
    boolean applyHit(int damage, int direction, int pushX, int pushY, boolean force, int[] hitRect) {
        if (this.action == ACTION_MELEE) {
            this.adjustBody((pushX * 10000) / 100, (pushY * 10000) / 100);
            return true;
        }
        this.takeHit(damage, direction, pushX, pushY, force, hitRect);
        if (this.hasSpooldUp) {
            this.setAction(ACTION_IDLE);
        }
        return false;
    }

    /**
     * Resolves an incoming hit. Returns true only when health or shield was actually hit.
     * Knockback is scaled by 200 / size; for example, push 10 at size 100 gives 20. The knockback
     * is added to velocity at the end in every case except immunity or a charging player.
     */
    boolean takeHit(int damage, int direction, int pushX, int pushY, boolean force, int[] hitRect) {
        if (this.isImmune) {
            return false;
        }
        int hitVelX = ((pushX * 200) * 100) / this.size / 100;
        int hitVelY = ((pushY * 200) * 100) / this.size / 100;
        // The aura is jolted before the charge check, so a charging player's aura still reacts.
        this.adjustBody(hitVelX * 50, hitVelY * 50);
        if (this.isPlayer && this.isCharging()) {
            return false;
        }
        // The one-unit drop while falling moves the feet off any platform top.
        if (this.verticalVelocity > 0) {
            ++this.posY;
        }
        this.setFacing(-direction);
        boolean wasHurt;
        // During melee, damage shortens the action instead of health.
        if (this.action == ACTION_MELEE) {
            this.actionTimer -= damage;
            wasHurt = false;
        } else if ((damage > this.toughness) && ((this.animState != ANIMSTATE_FALLING) || force)) {
            int actualDamage;
            int difficulty = Battle.difficulty;
            if (this.isPlayer) {
                // The difficulty tables are indexed from difficulty 1. For example, damage 30 at
                // 150 percent minus toughness 5 removes 40.
                actualDamage = (damage * Battle.hitRanges[difficulty - 1]) / 100;
            } else {
                actualDamage = (damage * Battle.attackDelays[difficulty - 1]) / 100;
            }
            // A player's shield absorbs the damage first and is marked broken at zero or below.
            // Player health is untouched while Drawable.parent has flag 262144.
            if (this.isPlayer && (Battle.shieldPoints > 0)) {
                if ((Battle.shieldPoints -= actualDamage - this.toughness) <= 0) {
                    Battle.shieldBroken = true;
                }
            } else if (!this.isPlayer || !Drawable.parent.hasAll(262144)) {
                this.hitTimer = Math.max(0, this.hitTimer - (actualDamage - this.toughness));
            }
            // A killing blow triples knockback. Otherwise a rallying combatant below maxHealth /
            // rallyDivisor asks to relocate.
            if (this.hitTimer == 0) {
                hitVelX = (hitVelX * 300) / 100;
                hitVelY = (hitVelY * 300) / 100;
            } else if (this.canRally && (this.hitTimer < this.maxHealth / this.rallyDivisor)) {
                this.wantsRetreat = true;
            }
            // An enemy hit mid-melee keeps attacking unless the hit kills it.
            if (this.isPlayer || (this.animState != ANIMSTATE_MELEE) || (this.hitTimer == 0)) {
                this.setState(ANIMSTATE_HIT, 0);
            }
            if (hitRect != null) {
                // Replaces the shared scratchRect array with the intersection result.
                scratchRect = intersection(hitRect);
                Effects.spawnEffect(0, Effects.paletteSilverLight, (damage * 100) / 100, scratchRect, (Drawable.intToFixed(hitVelX) * 25) / 100, (Drawable.intToFixed(hitVelY) * 25) / 100);
            }
            // A non-aggressive Enemy causes no screen shake.
            boolean shakeHitOnDeath = true;
            if (this instanceof Enemy) {
                shakeHitOnDeath = ((Enemy) this).aggressive;
            }
            if (shakeHitOnDeath) {
                if (this.hitTimer == 0) {
                    Battle.shakeKill();
                } else {
                    Battle.shakeHit();
                }
            }
            wasHurt = true;
        } else {
            if (hitRect != null) {
                scratchRect = intersection(hitRect);
                Effects.spawnEffect(0, Effects.paletteSilverDark, (damage * 150) / 100, scratchRect, (Drawable.intToFixed(hitVelX) * 25) / 100, (Drawable.intToFixed(hitVelY) * 25) / 100);
            }
            // A glancing blow keeps 20 percent of the knockback.
            hitVelX = (hitVelX * 20) / 100;
            hitVelY = (hitVelY * 20) / 100;
            wasHurt = false;
            if (this.isPlayer && (this.animState == ANIMSTATE_FALLING)) {
                Player2.addManaPercent(0);
            }
        }
        if (this.hitDelay > 0) {
            // Each hit spends a quarter of manaMax from hitDelay and drops an item, but only when
            // more than that remains; for example, with manaMax 100, 60 becomes 35, while 20
            // stays.
            int manaCost = (25 * Player2.manaMax) / 100;
            if (this.hitDelay > manaCost) {
                this.hitDelay -= manaCost;
                Battle.spawnDrop(this, 1, 2);
            }
        }
        this.horizontalVelocity += Drawable.intToFixed(hitVelX);
        this.verticalVelocity += Drawable.intToFixed(hitVelY);
        return wasHurt;
    }

    /**
     * Runs a special command, spawns its effect around the body and plays one of two sounds. The
     * second sound plays for unknown ids, which spawn no effect. Every call ends in state 14.
     */
    final void runCommand(int commandId) {
        int[][] effects = null;
        switch (commandId) {
            case 0:
                Battle.activateItem(3);
                effects = Effects.paletteWhite;
                break;
            case 1:
                this.setAction(ACTION_MELEE);
                effects = Effects.paletteWhite;
                break;
            case 3:
                effects = Effects.paletteWhite;
                for (int i1 = 0; i1 < this.targets.length; ++i1) {
                    // Every target below rank 10, including this combatant's own team, is put into
                    // ACTION_MOVE.
                    if ((this.targets[i1] != null) && (this.targets[i1].rank < 10)) {
                        this.targets[i1].setAction(ACTION_MOVE);
                    }
                }
                break;
            case 6:
                this.setAction(ACTION_RANGED);
                effects = Effects.paletteWhite;
                break;
            case 2:
                if (this.isPlayer) {
                    this.hitTimer = this.maxHealth;
                } else {
                    // A non-player recovers a quarter of its missing health; for example, 40 of
                    // 100 becomes 55.
                    this.hitTimer += (this.maxHealth - this.hitTimer) / 4;
                }
                effects = deltaColor;
                effects[0][0] = (this.hitColor >> 16) & 255;
                effects[0][1] = (this.hitColor >> 8) & 255;
                effects[0][2] = this.hitColor & 255;
                effects[1][0] = (this.hitColor >> 16) & 255;
                effects[1][1] = (this.hitColor >> 8) & 255;
                effects[1][2] = this.hitColor & 255;
                break;
            case 7:
                Battle.shieldPoints = 140;
                effects = Effects.paletteWhite;
                break;
            case 4:
                // The sprint chain lasts 100 frames for a player and 20 for others, sweeping the
                // current target list.
                this.sprintTimer = this.isPlayer ? 100 : 20;
                this.teammates = this.targets;
                this.effectId = this.effectColor;
                effects = Effects.paletteWhite;
                break;
            case 10:
                effects = Effects.paletteDark;
                for (int i1 = 0; i1 < this.targets.length; ++i1) {
                    // Opponents are frozen in ACTION_IDLE, with an effect linking them to this
                    // combatant.
                    if ((this.targets[i1] != null) && !this.isSameTeam(this.targets[i1])) {
                        this.targets[i1].setAction(ACTION_IDLE);
                        Effects.spawnBetween(this.damageSound, this, this.targets[i1]);
                    }
                }
                break;
            case 5:
                Battle.startScreenEffect(4, 110, true);
                effects = Effects.paletteWhite;
                break;
            case -2:
                Player2.mana = Player2.manaMax;
                effects = Effects.paletteWhite;
                break;
            default:
                break;
        }
        if (effects != null) {
            this.updateBounds();
            Effects.spawnEffect(2, effects, 200, this.bounds, 0, 0);
            SoundPlayer.requestPlay(5898268, 0);
        } else {
            SoundPlayer.requestPlay(5898267, 0);
        }
        this.setState(14, 0);
    }

    final boolean isOnScreen() {
        this.updateBounds();
        int left = GameScreen.toScreenX(this.bounds[0]);
        int top = GameScreen.toScreenY(this.bounds[1]);
        int right = GameScreen.toScreenX(this.bounds[2]);
        int bottom = GameScreen.toScreenY(this.bounds[3]);
        // The bottom bar counts as off screen.
        if (right > 0 && left < GameScreen.width && bottom > 0 && top < GameScreen.height - Game.bottomBarHeight) {
            return true;
        }
        return false;
    }

    /**
     * Teleports to a spot chosen by a relaxation loop, drops onto a platform if needed and leaves
     * a trail from the old centre.
     */
    void relocate() {
        int jitter = Drawable.intToFixed(1);
        int minY = Drawable.intToFixed(1000);
        for (int i1 = 0; i1 < Battle.platforms.length; ++i1) {
            if (Battle.platforms[i1] != null) {
                // minY is the standing height on the highest platform. Combatants flagged 32768
                // may go 90 units higher.
                minY = Math.min(minY, Battle.platforms[i1][1] - Drawable.intToFixed(this.heightOffset));
            }
        }
        if (this.hasAll(32768)) {
            minY -= Drawable.intToFixed(90);
        }
        this.cacheFrameData();
        int destinationX = Drawable.randomRange(Battle.leftBound - this.bounds[0], Battle.rightBound - this.bounds[2]);
        int destinationY = Drawable.randomRange(minY, this.groundY);
        // relax the destination away from other combatants, the old spot and the arena edges
        for (int i1 = 0; i1 < 1000; ++i1) {
            int newX = destinationX + Drawable.randomRange(-jitter, jitter);
            int newY = destinationY + Drawable.randomRange(-jitter, jitter);
            int xForce = 0;
            int yForce = 0;
            int finalForce = Drawable.intToFixed(50);
            for (int i2 = 0; i2 < this.targets.length; ++i2) {
                Drawable combatant;
                if ((combatant = this.targets[i2]) != null) {
                    int repulsion = Drawable.intToFixed(62);
                    int xDist;
                    if ((xDist = newX - combatant.posX) != 0) {
                        // Push along one axis is about repulsion² / distance², signed away from
                        // the other combatant, so near neighbours dominate.
                        xForce += Drawable.intToFixed((xDist / (Math.abs(xDist)) * repulsion * repulsion) / xDist) / xDist;
                    }
                    int yDist;
                    if ((yDist = newY - combatant.posY) != 0) {
                        yForce += Drawable.intToFixed((yDist / (Math.abs(yDist)) * repulsion * repulsion) / yDist) / yDist;
                    }
                }
            }
            if (i1 > 500) {
                int repulsion = Drawable.intToFixed(41);
                int oldDist;
                if ((oldDist = newX - this.posX) != 0) {
                    xForce += Drawable.intToFixed((oldDist / (Math.abs(oldDist)) * repulsion * repulsion) / oldDist) / oldDist;
                }
                int yDist;
                if ((yDist = newY - this.posY) != 0) {
                    yForce += Drawable.intToFixed((yDist / (Math.abs(yDist)) * repulsion * repulsion) / yDist) / yDist;
                }
            }
            int bounceStrength = Drawable.intToFixed(82);
            // Edge pushes fall off with the inverse of the distance to each of the four bounds,
            // and the distance is floored at one unit.
            if (newX - Battle.leftBound != 0) {
                xForce += Drawable.intToFixed(bounceStrength) / Math.max(jitter, newX - Battle.leftBound);
            }
            if (Battle.rightBound - newX != 0) {
                xForce -= Drawable.intToFixed(bounceStrength) / Math.max(jitter, Battle.rightBound - newX);
            }
            if (newY - minY != 0) {
                yForce += Drawable.intToFixed(bounceStrength) / Math.max(jitter, newY - minY);
            }
            if (this.groundY - newY != 0) {
                yForce -= Drawable.intToFixed(bounceStrength) / Math.max(jitter, this.groundY - newY);
            }
            xForce = Math.min(finalForce, Math.max(-finalForce, xForce));
            yForce = Math.min(finalForce, Math.max(-finalForce, yForce));
            destinationX = newX + xForce;
            destinationY = newY + yForce;
        }
        // Battle.refreshPosition is called both before and after the move.
        Battle.refreshPosition(this);
        this.updateCenter();
        int oldX = this.center[0];
        int oldY = this.center[1];
        this.posX = destinationX;
        this.posY = destinationY;
        if (!this.hasAll(32768)) {
            boolean landed = false;
            // Only when the chosen y is above 0: steps down one unit at a time until the feet
            // touch a platform, or y reaches 0.
            while (!landed && (this.posY < 0)) {
                this.posY += Drawable.intToFixed(1);
                for (int i1 = 0; (i1 < Battle.platforms.length) && !landed; ++i1) {
                    if (this.hitsSlot(i1, false)) {
                        this.posY = Battle.platforms[i1][1] - Drawable.intToFixed(this.heightOffset);
                        landed = true;
                        this.target = i1;
                    }
                }
            }
        }
        this.verticalVelocity = 0;
        this.setFlag(2048, false);
        this.updateCenter();
        Battle.refreshPosition(this);
        Effects.spawnTrail(this.dashSound, oldX, oldY, this.center[0], this.center[1], 200);
        // Ends in state 6, as after an attack.
        this.setState(6, 0);
    }
}
