/*
 * Drives one computer-controlled unit whose stats, timers and spawn route all come from one row of
 * UnitTable, chosen by type and level. Each active tick, update() measures where the unit stands
 * against its target and uses a random roll weighed against aggression to move through behaviour
 * modes 1 to 6. It may then fire a special action, and it steers either toward the point in
 * targetX/targetY (flag 32768) or by walking and jumping onto platforms. Aggression climbs each
 * tick and drops in tryAttack. The timers reset by onEffect, tryAttack and tryMove decide whether
 * the unit counts as recovering, fearful or calm. A unit with a route replaces itself in its slot
 * once its spawn timer runs out, and it shakes during the last third of that wait.
 */
import javax.microedition.lcdui.Graphics;

public final class AiUnit extends Sprite2 {

    /** Ticks since the last call to {@link #chooseMoveTarget()}. */
    private int waitTicks = 0;

    /** Index of this unit in {@link World#unitSlots}; lets it respawn itself in place. */
    private int slot;

    /** Ticks since this unit last attacked or received effect 3. */
    private int calmTicks = 40;

    /** Ticks since the last {@link #tryMove} call. */
    private int fearTicks = 10000;

    /** Ticks since this unit last received effect 9. */
    private int stunTicks = 10000;

    // -----------------------------------------------------------------------
    // State-machine fields
    // -----------------------------------------------------------------------

    /** Ticks elapsed in the current behaviour mode; resets on {@link #setMode}. */
    private int modeTicks = 0;

    /** Ticks modes 1 and 3 must last before they can be changed again. */
    private int modeDelay = 0;

    /** Current behaviour mode (1–6). */
    private int mode = 1;

    // -----------------------------------------------------------------------
    // Per-unit caches
    // -----------------------------------------------------------------------

    /** Unit type index into all UnitTable columns. */
    int typeIndex;

    /** Current aggression score; higher values make calmer modes more likely. */
    private int aggression;

    /** Cap on {@link #aggression}. */
    private int maxAggression;

    /** Amount of aggression lost per point of attack strength. */
    private int aggressionStep;

    /** Vertical reach used when looking for a platform to jump to. */
    private int stepBudget;

    /** Unit the AI is currently hunting. */
    Sprite2 target;

    // -----------------------------------------------------------------------
    // Navigation targets
    // -----------------------------------------------------------------------

    /** World-X coordinate this unit steers toward while flag 32768 is set. */
    private int targetX;

    /** World-Y coordinate this unit steers toward while flag 32768 is set. */
    private int targetY;

    // -----------------------------------------------------------------------
    // Unit attributes (populated by the constructor from UnitTable)
    // -----------------------------------------------------------------------

    /** Whether special attacks of other units may be applied to this unit. */
    boolean isSupport;

    /**
     * Set from UnitTable column 18 being positive.
     */
    boolean isFlying;

    /** Number of special attack kinds this unit may roll; 0 disables them. */
    private int ammo;

    /** Ticks between special attack attempts. */
    private int fireInterval;

    /** Ticks counted toward {@link #fireInterval}. */
    private int fireTimer = 0;

    /**
     * Unit types this unit may turn into when its spawn timer runs out.
     * {@code null} means no respawn; a {@code -1} entry removes the unit.
     */
    int[] routeIds;

    /** Ticks until {@link #respawnFromRoute()} runs. */
    int spawnInterval;

    /**
     * Taken from UnitTable column 39.
     */
    int burstCount;

    /** Ticks counted toward {@link #spawnInterval}. */
    private int spawnTimer = 0;

    /** Whether this unit blocks other units moving in mode 2. */
    private boolean isSolid;

    /**
     * Taken from UnitTable column 38.
     */
    int reloadTicks;

    // -----------------------------------------------------------------------
    // Spatial / combat snapshot : refreshed every frame in update()
    // -----------------------------------------------------------------------

    /** Level passed to UnitTable and to spawned units. */
    private int level_;

    private int facing = 1; // alternating sign of the shake before a respawn

    /** {@code true} when the unit's Y-centre is within 20% of its height of the target's. */
    private boolean nearTarget;

    /** {@code true} when the unit's Y-centre is below the target's. */
    private boolean isRightOfTarget;

    /** {@code true} when the unit's Y-centre is above the target's. */
    private boolean isLeftOfTarget;

    /** {@code true} when the distance to the target is less than half of this unit's width. */
    private boolean isClose;

    /** Absolute horizontal distance (world units) to the target's X. */
    private int horizGap;

    /** Absolute vertical distance (world units) between the centres of this unit and the target. */
    private int vertGap;

    /** Euclidean distance (world units) to the target. */
    private int distance;

    /** {@code true} when this unit is within 30% of its width of a horizontal lane boundary. */
    private boolean cornered;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    /**
     * Builds an AI-controlled unit from the game's unit attribute table.
     * Populates combat stats, AI timers, behaviour flags, spawn-route data
     * and initial target coordinates.
     */
    public AiUnit(int slot, int typeIndex, int level) {
        // Passes UnitTable columns to Sprite2 in the order its constructor takes them, with the
        // constant 300 in one place. Columns 3 and 10 are read again below for isSolid and hp.
        super(World.unitSprites[typeIndex], UnitTable.get(typeIndex, 0, level), UnitTable.get(typeIndex, 1, level), UnitTable.get(typeIndex, 2, level),
                UnitTable.get(typeIndex, 3, level), UnitTable.get(typeIndex, 5, level), UnitTable.get(typeIndex, 6, level), UnitTable.get(typeIndex, 10, level),
                UnitTable.get(typeIndex, 11, level), UnitTable.get(typeIndex, 12, level), UnitTable.get(typeIndex, 13, level), UnitTable.get(typeIndex, 14, level),
                UnitTable.get(typeIndex, 15, level), UnitTable.get(typeIndex, 16, level), UnitTable.get(typeIndex, 22, level), 300,
                UnitTable.get(typeIndex, 40, level), UnitTable.get(typeIndex, 41, level), UnitTable.get(typeIndex, 42, level), UnitTable.get(typeIndex, 43, level),
                UnitTable.get(typeIndex, 44, level), UnitTable.get(typeIndex, 45, level), UnitTable.get(typeIndex, 46, level), UnitTable.get(typeIndex, 32, level),
                UnitTable.get(typeIndex, 33, level), UnitTable.get(typeIndex, 34, level), UnitTable.get(typeIndex, 35, level), UnitTable.get(typeIndex, 36, level),
                UnitTable.get(typeIndex, 37, level), UnitTable.get(typeIndex, 21, level));
        // Reads column 7 as a percentage, so the step is (10000 − 100·c7) / 20. Example: c7 = 40
        // gives (10000 − 4000) / 20 = 300 aggression lost per point of attack strength on a hit.
        aggressionStep = (10000 - 10000 * UnitTable.get(typeIndex, 7, level) / 100) / 20;

        hp = UnitTable.get(typeIndex, 10, level);
        isSupport = UnitTable.get(typeIndex, 17, level) > 0;
        isFlying = UnitTable.get(typeIndex, 18, level) > 0;
        ammo = UnitTable.get(typeIndex, 19, level);
        fireInterval = UnitTable.get(typeIndex, 20, level);
        range = UnitTable.get(typeIndex, 23, level);
        // The same column 23 sets both the numeric range and the boolean; ranged is true only for
        // a positive value.
        ranged = UnitTable.get(typeIndex, 23, level) > 0;
        // A route column of zero or less leaves routeIds null, so hasRoute() is false and the
        // spawn timer never runs.
        if (UnitTable.get(typeIndex, 24, level) > 0) routeIds = UnitTable.routeTable[UnitTable.get(typeIndex, 24, level)];
        spawnInterval = UnitTable.get(typeIndex, 25, level);
        power = UnitTable.get(typeIndex, 26, level);
        defense = UnitTable.get(typeIndex, 28, level);
        hasShield = UnitTable.get(typeIndex, 29, level) > 0;
        // hasShield and canRetarget come from the same column 29, so they are always equal when
        // the constructor finishes.
        canRetarget = UnitTable.get(typeIndex, 29, level) > 0;
        isSolid = UnitTable.get(typeIndex, 3, level) > 0;
        reloadTicks = UnitTable.get(typeIndex, 38, level);
        burstCount = UnitTable.get(typeIndex, 39, level);
        // Turns the percentage columns 8 and 9 into the 0–10000 scale that update() rolls against.
        // Example: c8 = 30 gives a starting aggression of 3000.
        aggression = UnitTable.get(typeIndex, 8, level) * 10000 / 100;
        maxAggression = UnitTable.get(typeIndex, 9, level) * 10000 / 100;
        // Each unit whose column 31 is positive overwrites World.focusUnit, so the most recently
        // built one wins.
        if (UnitTable.get(typeIndex, 31, level) > 0) World.focusUnit = this;
        // Turns the column-20 rate into a tick count: a rate of 50 gives 5000 / 50 = 100 ticks
        // between special attempts. A zero rate is left at zero and is not divided by.
        if (fireInterval != 0) fireInterval = 5000 / fireInterval;
        level_ = level;

        this.slot = slot;
        this.typeIndex = typeIndex;
        // Every unit shares World.units. The default target is units[0], and target.y is read a
        // few lines below, so units[0] must be non-null when the unit is built.
        units = World.units;
        target = World.units[0];
        dead = false;
        stepBudget = 0;
        // stepBudget becomes a falling sum: each pass takes 2400 off the reach and adds what
        // remains, if positive. Example: reach 6000 adds 3600, then 1200, then 0, for a stepBudget
        // of 4800. The reach is capped at World.laneWidth.
        int reach = Math.min(Base.fixed(size), World.laneWidth);
        while (reach > 0) {
            reach -= 2400;
            stepBudget += Math.max(0, reach);
        }
        setFlag(8192, true);
        // id equals the slot. The special-action loops in update() compare ids so that a unit
        // skips itself.
        id = slot;
        // Units carrying flag 65536 start with spawnVel as their horizontal velocity.
        if (hasFlag(65536)) {
            velX = spawnVel;
        }
        // The default destination is a random X inside the lane, with Y raised 70% of getHeight()
        // above the target. Units with flag 32768 replace it right away through chooseMoveTarget()
        // for the starting mode 1.
        targetX = Base.random(World.leftBound, World.rightBound);
        targetY = target.y - (70 * getHeight() / 100);
        if (hasFlag(32768)) chooseMoveTarget();
        // Type 8 units show message 2 once Game.world is at least 3.
        if (Game.world >= 3 && typeIndex == 8) {
            Game.showMessageOnce(2);
        }
        // Message 3 needs world·3 + level ≥ 9; for example world 2, level 3 gives exactly 9.
        if (Game.world * 3 + Game.level >= 9 && typeIndex == 8) {
            Game.showMessageOnce(3);
        }
    }

    /** @return {@code true} if this unit carries a non-empty respawn route. */
    final boolean hasRoute() {
        return routeIds != null && routeIds.length > 0;
    }

    // -----------------------------------------------------------------------
    // Per-frame AI update
    // -----------------------------------------------------------------------

    /**
     * Core per-frame AI tick. Advances timers, runs the mode-state machine,
     * rolls special attacks, steers the unit and occasionally reselects the target.
     */
    final void update() {
        // The spawn timer runs only for units with a route and a positive interval.
        // respawnFromRoute() does not end this call, so the rest of the tick still runs on this
        // object.
        if (hasRoute() && spawnInterval > 0) {
            spawnTimer++;
            if (spawnTimer > spawnInterval) {
                respawnFromRoute();
            }
        }

        // ty and tsy are the vertical centres in fixed-point units. A null target counts as
        // standing at 0,0, so every later gap is measured from the origin.
        int ty = (y + Base.fixed(centerOffset));
        int tsy = target == null ? 0 : (target.y + Base.fixed(target.centerOffset));
        int txx = target == null ? 0 : target.x;
        // The two flags below can only be true when nearTarget is false, and at most one of them
        // is true at a time. Equal centres fall into nearTarget.
        nearTarget = Math.abs(ty - tsy) < (20 * getHeight() / 100);
        isLeftOfTarget = !nearTarget && ty < tsy;
        isRightOfTarget = !nearTarget && ty > tsy;
        horizGap = Math.abs(x - txx);
        vertGap = Math.abs(ty - tsy);
        // The gaps are squared in long, since the squares can exceed int in fixed-point units.
        distance = Base.sqrt((long) horizGap * horizGap + (long) vertGap * vertGap);
        // isClose holds when the straight-line distance is under half of getWidth() in fixed
        // point.
        isClose = distance < (Base.fixed(getWidth()) * 50 / 100);
        // tooFar only compares the horizontal gap with World.nearRange. Mode 4 uses it to keep
        // walking when level with the target.
        tooFar = horizGap > Base.fixed(World.nearRange);
        updateBounds();
        // updateBounds() must run first because cornered reads bounds[0] and bounds[2]. The margin
        // is 30% of the width: the unit is cornered when its left edge is within that margin of
        // leftBound, or its right edge is within it of rightBound.
        int bdr = Base.fixed(getWidth() * 30 / 100);
        cornered = bounds[0] < World.leftBound + bdr || bounds[2] > World.rightBound - bdr;

        // shake before respawning
        if (hasRoute() && spawnVel == 0 && spawnTimer > (spawnInterval << 1) / 3) {
            if (spawnTimer > spawnInterval * 5 / 6) {
                x += facing * Base.fixed(2);
                y -= Base.random(0, Base.fixed(2));
            } else {
                x += facing * Base.fixed(1);
            }
            facing = -facing;
        }

        // Physics runs every tick, even when the unit is not active.
        super.move();

        if (isActive()) {
            calmTicks++;
            modeTicks++;
            stunTicks++;
            fearTicks++;
            waitTicks++;
            fireTimer++;

            // Being behind the target while facing its way doubles the aggression gain, from 40 to
            // 80 per tick. The gain stops while the unit is recovering and is capped at
            // maxAggression.
            int move = isAheadOfTarget() ? 2 : 1;
            if (!isRecovering()) aggression = Math.min(aggression + 40 * move, maxAggression);
            // Mode changes, special actions and steering all wait until busyTicks is zero.
            if (busyTicks == 0) {
                // Modes 1 and 3 are held for modeDelay ticks. Every other mode is re-evaluated on
                // each tick.
                if (modeTicks >= modeDelay || (mode != 1 && mode != 3)) {
                    boolean recover = isRecovering();
                    // The unit is calm only when both its last attack or effect 3 and its last
                    // effect 9 are more than 150 ticks ago.
                    boolean calm = calmTicks > 15 * 10 && stunTicks > 15 * 10;
                    int r = Base.random(0, 10_000);
                    // A unit behind its target scales its roll to 100/250 of its value, so 5000
                    // becomes 2000. That makes the rolls below aggression (r3, r4) more likely.
                    if (isAheadOfTarget()) r = r * 100 / (100 + 150);
                    // Thresholds against aggression a: r1 means r > 2a, r2 means r > a, r3 means r
                    // < a, r4 means r < a/2. Example: a = 3000 gives r1 above 6000, r2 above 3000,
                    // r3 below 3000 and r4 below 1500. A roll exactly equal to a leaves both r2
                    // and r3 false.
                    boolean r1 = r > aggression << 1;
                    boolean r2 = r > aggression << 0;
                    boolean r3 = r < aggression << 0;
                    boolean r4 = r << 1 < aggression << 0;
                    switch (mode) {
                        case 1 :
                        case 2 :
                            // A recovering or fearful unit moves to mode 5 on a high roll or mode
                            // 3 on a medium one. It reaches mode 2 only with hasRally, and
                            // fearFlag tightens that roll from r3 to r4.
                            if (recover || isFearful()) {
                                if (r1) setMode(5);
                                else if (r2) setMode(3);
                                else if (hasRally && ((!fearFlag && r3) || (fearFlag && r4))) setMode(mode = 2);
                            } else {
                                // A calm unit only switches between mode 1 (high roll) and mode 6
                                // (low roll).
                                if (calm) {
                                    if (r1) setMode(1);
                                    else if (r3) setMode(6);
                                } else {
                                    // Otherwise the lowest rolls prefer mode 2 over mode 4, and
                                    // medium-low rolls prefer mode 4 over mode 2. Mode 4 needs
                                    // fearFlag or ammo. Rolls just above aggression choose mode 1,
                                    // and anything else keeps the current mode.
                                    if (r4) {
                                        if (hasRally) setMode(mode = 2);
                                        else if (fearFlag || ammo > 0) setMode(4);
                                    } else if (r3) {
                                        if (fearFlag || ammo > 0) setMode(4);
                                        else if (hasRally) setMode(mode = 2);
                                    } else if (r2) setMode(1);
                                }
                            }
                            break;
                        case 3 :
                            // Without hasRally, a recovering unit leaves mode 3 for mode 5 unless
                            // the roll is under half of aggression. A unit that is not recovering
                            // goes to mode 4 only when it has fearFlag or ammo.
                            if (hasRally) {
                                if (r3) setMode(2);
                                else if (r1) setMode(5);
                            } else {
                                if (recover) {
                                    if (!r4) setMode(5);
                                } else {
                                    if (fearFlag || ammo > 0) setMode(4);
                                }
                            }
                            break;
                        case 4 :
                            // If a recovering unit does not roll above aggression, it chooses mode
                            // 2 when it has hasRally and mode 3 when it does not.
                            if (recover) {
                                if (r2) setMode(5);
                                else if (hasRally) setMode(2);
                                else setMode(3);
                            } else {
                                if (calm && !hasFlag(32768)) {
                                    if (r1) setMode(1);
                                    else if (r3) setMode(6);
                                }
                            }
                            // This check runs after the branches above, so a low roll with
                            // hasRally ends in mode 2 whatever was chosen before.
                            if (hasRally && r4) setMode(2);
                            break;
                        case 5 :
                            // Mode 5 ends on a low roll or when the unit is pushed against a lane
                            // edge. Being cornered also lifts aggression to at least 5000, capped
                            // by maxAggression. Example: aggression 2000 with max 8000 becomes
                            // 5000; with max 4000 it becomes 4000.
                            if (r4 || cornered) {
                                if (cornered) aggression = Math.min(Math.max(aggression, 5000), maxAggression);
                                if (recover) {
                                    if (r3 && hasRally) setMode(2);
                                    else setMode(3);
                                } else setMode(1);
                            }
                            break;
                        case 6:
                            // Mode 6 is left only once the unit is level with the target or has
                            // just attacked or received effect 3.
                            if (nearTarget || recover) {
                                if (r1) setMode(5);
                                else {
                                    if (hasRally) setMode(2);
                                    else setMode(4);
                                }
                            }
                            break;
                    }
                }
                // Special actions need ammo, an elapsed interval and a player unit in units[0]
                // with health above zero.
                if (ammo > 0 && fireTimer > fireInterval && World.units[0].health > 0) {
                    // Resetting to a negative value adds a random extra wait. Example:
                    // fireInterval 100 and a draw of 30 means the next try comes 131 ticks later.
                    fireTimer = -Base.random(0, fireInterval);
                    if (isAlive()) {
                        // The local range shadows the field of the same name. It only caps the
                        // roll at 8 kinds, or fewer when ammo is smaller.
                        int range = Math.min(8, ammo);
                        switch (Base.random(1, range)) {
                            // Action 1 is not started while the unit's action is 3.
                            case 1: if (action != 3) setAction(1);
                                break;
                            case 2: setAction(4);
                                break;
                            case 3: setAction(10);
                                break;
                            // Acquires a type-13 object and throws it upward at −laneWidth. It
                            // moves sideways at 2/3 to 1 laneWidth, in the direction given by
                            // comparing the unit's screen X with the value cx. The break sits
                            // inside the null check, so a failed acquire drops into case 6.
                            case 7: {
                                Sprite2 ninjastar = World.acquire(13, level_);
                                if (ninjastar != null) {
                                    World.attach(this, ninjastar);
                                    final int px = MainCanvas.toScreenX(x);
                                    int cx = Base.fixed(MainCanvas.screenWidth / 2);
                                    int sign = cx - px;
                                    if(sign != 0) sign /= Math.abs(sign);
                                    ninjastar.velX = sign * Base.random(World.laneWidth * 2 / 3, World.laneWidth);
                                    ninjastar.velY = -World.laneWidth;
                                    break;
                                }
                            }
                            // fall through when nothing could be spawned
                            case 6: {
                                boolean done = false;
                                // Finds the first other unit in a slot that is alive, marked
                                // isSupport and not in action 3. It puts that unit in state 3 and
                                // draws effect 1 from this unit to it. Setting done stops the scan
                                // after one match.
                                for (int i2 = 0; i2 < World.unitSlots.length && !done; i2++) {
                                    if (World.unitSlots[i2] != null && id != World.unitSlots[i2].id
                                            && World.unitSlots[i2].action != 3 && this.isAlive()
                                            && World.unitSlots[i2].isAlive() && World.unitSlots[i2].isSupport) {
                                        done = true;
                                        World.unitSlots[i2].setState(3);
                                        Effects.spawnBetween(1, effectId, this, World.unitSlots[i2], 100);
                                    }
                                }
                                if (done) break;
                            }
                            // fall through when no unit was affected
                            case 5: {
                                // Gives flag 32768 to the first other live support unit that does
                                // not already have it. Later ticks then steer that unit straight
                                // at its own targetX/targetY.
                                boolean done = false;
                                for (int i2 = 0; i2 < World.unitSlots.length && !done; i2++) {
                                    if (World.unitSlots[i2] != null && id != World.unitSlots[i2].id
                                            && !World.unitSlots[i2].hasFlag(32768) && this.isAlive()
                                            && World.unitSlots[i2].isAlive() && World.unitSlots[i2].isSupport) {
                                        done = true;
                                        World.unitSlots[i2].setFlag(32768, true);
                                        Effects.spawnBetween(1, effectId, this, World.unitSlots[i2], 100);
                                    }
                                }
                                if (done) break;
                            }
                            // fall through when no unit was affected
                            case 4: {
                                // Sends a type-11 object sideways at a random speed between a
                                // fifth and half of laneWidth. The factor (0 or 1)·2 − 1 makes its
                                // direction randomly −1 or +1. It is thrown upward unless this
                                // unit carries flag 32768. If nothing can be acquired, the unit
                                // falls back to action 10.
                                Sprite2 tmp2 = World.tryAcquire(11, level_, false);
                                if (tmp2 != null) {
                                    World.attach(this, tmp2);
                                    final int speed = Base.random(World.laneWidth / 5, World.laneWidth / 2);
                                    tmp2.velX = speed * ((Base.random(0, 1) << 1) - 1);
                                    if (hasFlag(32768)) tmp2.velY = 0;
                                    else tmp2.velY = (-World.laneWidth << 1) / 3;
                                    Effects.spawn(tmp2, 5, 0, 1);
                                } else {
                                    setAction(10);
                                }
                                break;
                            }
                            case 9:
                                // Below retreatHp the unit starts action 2. Otherwise it falls
                                // through to the summon.
                                if (health < retreatHp) {
                                    setAction(2);
                                    break;
                                }
                            // fall through when health is high enough
                            case 8: {
                                // The loop bound is drawn again on every pass, so the loop always
                                // makes at least 3 passes and never more than 5. A failed acquire
                                // is skipped without retrying.
                                for (int i = 0; i < Base.random(3, 5); i++) {
                                    Sprite2 acolyte = World.acquire(16, level_);
                                    if (acolyte != null) World.attach(this, acolyte);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                // Steering runs only when the unit is still not busy after the special roll.
                if (busyTicks == 0) {
                    if (isLocked()) {
                    } else if (hasFlag(32768)) {
                        // direct movement towards target x and y
                        boolean randomJump = Base.random(0, 7) < waitTicks - 7;
                        switch (mode) {
                            case 1:
                                if (busyTicks != 0 || randomJump) {
                                    setSpeedState(0);
                                }
                                break;
                            case 3:
                                // Mode 3 always asks for speed state 2. It picks a new destination
                                // after an attack or effect 3, after a recent move, or on the
                                // random trigger.
                                if (isRecovering() || isFearful() || randomJump) {
                                    chooseMoveTarget();
                                }
                                setSpeedState(2);
                                break;
                            case 2:
                            case 4:
                            case 6:
                                // The chasing modes re-pick once the unit reaches the target's
                                // distance, which refreshes targetX/targetY to where the target is
                                // now.
                                if (isClose || randomJump) {
                                    chooseMoveTarget();
                                }
                                break;
                            case 5:
                                if (isRecovering() || isFearful() || randomJump) {
                                    chooseMoveTarget();
                                }
                                break;
                        }
                    } else {
                        // chance is a per-mille probability of trying to change height this tick.
                        // jump adds a horizontal push when a platform is found. top selects moving
                        // toward the target's height (true) or away from it (false).
                        boolean jump = false;
                        boolean top = true;
                        int chance = 0;
                        switch (mode) {
                            case 1: {
                                moveTowardTarget();
                                if (busyTicks != 0) {
                                    setSpeedState(0);
                                }
                                break;
                            }
                            case 2: {
                                moveTowardTarget();
                                // Level with the target, a fearful unit that is not recovering
                                // always tries to change height.
                                if (nearTarget) {
                                    chance = isFearful() && !isRecovering() ? 1000 : 0;
                                } else {
                                    if (isFearful() && !isClose) {
                                        chance = 0;
                                    } else if (horizGap != 0) {
                                        // The chance grows with the square of the
                                        // vertical-to-horizontal ratio, 30·(v/h)², and is capped
                                        // at 1000. Example: vertGap 200 and horizGap 100 give
                                        // 30·200/100 = 60, then 60·200/100 = 120, a 12% chance.
                                        // Because the threshold on the next line is zero, any
                                        // nonzero horizGap sets jump.
                                        chance = Math.min(1000, (30 * vertGap / horizGap) * vertGap / horizGap);
                                        if (Math.abs(horizGap) > (0 * getMaxSpeed() / 100)) {
                                            jump = true;
                                        }
                                    } else {
                                        // Directly above or below the target, the gap ratio cannot
                                        // be computed, so a fixed 3% chance is used instead.
                                        chance = 30;
                                    }
                                }
                                // Widens this unit's bounds by 30% of its width on each side. A
                                // solid unit overlapping them on the side the unit faces forces a
                                // height change and stops the normal speed state.
                                boolean blocked = false;
                                updateBounds();
                                bounds[0] -= Base.fixed(30 * getWidth() / 100);
                                bounds[2] += Base.fixed(30 * getWidth() / 100);
                                for (int i = 0; i < World.unitSlots.length; i++) {
                                    if (slot == i || World.unitSlots[i] == null) continue;
                                    if (World.unitSlots[i].overlaps(bounds) && World.unitSlots[i].isSolid && this.x * this.direction < World.unitSlots[i].x * direction) {
                                        blocked = true;
                                    }
                                }
                                if (blocked) {
                                    chance = 1000;
                                }
                                if (!blocked) {
                                    setSpeedState(1);
                                }
                                break;
                            }
                            case 3: {
                                moveTowardTarget();
                                top = false;
                                // Mode 3 only climbs away from the target's height; when level
                                // with it, it tries half the time, with a push if cornered.
                                if (nearTarget) {
                                    chance = 500;
                                    if (cornered) jump = true;
                                }
                                setSpeedState(2);
                                break;
                            }
                            case 4: {
                                moveTowardTarget();
                                if (nearTarget) {
                                    if (isClose) {
                                        chance = 1000;
                                        top = false;
                                    } else if (tooFar) {
                                        setSpeedState(1);
                                        chance = 0;
                                    } else {
                                        chance = 0;
                                    }
                                } else {
                                    // When close but not level, the unit backs off. If it is
                                    // cornered, it instead walks toward the lane's middle so it
                                    // does not push into the edge.
                                    if (isClose) {
                                        moveAwayFromTarget();
                                        chance = 0;
                                        if (cornered) {
                                            if (x < (World.leftBound + World.rightBound) / 2) {
                                                walk(1);
                                            } else {
                                                walk(-1);
                                            }
                                        }
                                        setSpeedState(1);
                                    } else {
                                        // At a distance, a unit with no delay left tries to change
                                        // height 30% of the time.
                                        if (delay > 0) {
                                            chance = 0;
                                        } else {
                                            chance = 300;
                                        }
                                    }
                                }
                                break;
                            }
                            // Mode 5 always tries to move away from the target's height with a
                            // push. When cornered it turns back toward the target instead of
                            // running into the edge.
                            case 5: {
                                chance = 1000;
                                jump = true;
                                top = false;
                                if (cornered) {
                                    chance = 1000;
                                    moveTowardTarget();
                                } else {
                                    moveAwayFromTarget();
                                    setSpeedState(1);
                                }
                                break;
                            }
                            case 6: {
                                if (nearTarget) chance = 0;
                                else chance = 200;
                                // The unit occasionally turns round on a random draw, then walks
                                // on at speed state 1.
                                if (Base.random(0, 30) == 0) {
                                    walk(-direction);
                                }
                                setSpeedState(1);
                                break;
                            }
                        }
                        if (chance > 0 && Base.random(0, 1000) < chance) {
                            boolean otherPlane = Base.random(0, 1) == 0;
                            // The outer test fails when the unit should step down: above the
                            // target with top set, below it with top clear, or level with
                            // otherPlane set. In that case y grows by one fixed unit. Otherwise
                            // the inner test picks the cases that search for a platform above.
                            if ((!isLeftOfTarget || !top) && (!isRightOfTarget || top) && (!nearTarget || !otherPlane)) {
                                if ((isLeftOfTarget && !top) || (isRightOfTarget && top) || (nearTarget && !otherPlane)) {
                                    // look for a platform within reach
                                    for (int s = 0; s < World.spawnAreas.length; s++) {
                                        if (World.spawnAreas[s] == null) continue;
                                        int[] r2 = World.spawnAreas[s];
                                        Sprite2.queryRect[0] = r2[0];
                                        Sprite2.queryRect[1] = r2[1];
                                        Sprite2.queryRect[2] = r2[0] + r2[2];
                                        Sprite2.queryRect[3] = r2[1] + 1;
                                        Sprite2.frameRect = getBounds();
                                        bounds[0] = Sprite2.frameRect[0];
                                        bounds[1] = centerOffset;
                                        bounds[2] = Sprite2.frameRect[0] + Sprite2.frameRect[2];
                                        bounds[3] = centerOffset;
                                        setBounds(bounds);
                                        bounds[1] -= stepBudget;
                                        if (Base.intersects(bounds, Sprite2.queryRect)) {
                                            onEffect(8, size);
                                            if (jump) {
                                                velX = Base.fixed(15 * direction);
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                y += Base.fixed(1);
                            }
                        }
                    }
                }
            }
            // Animation runs on every active tick, even while busy.
            super.animate();
            // With more than one unit, there is roughly a 1% chance each tick to pick a new
            // target.
            if (units.length > 1 && Base.random(1, 100) == 1) {
                pickTarget();
            }
            if (hasFlag(32768)) {
                // Velocity gains speed times the gap divided by 2000, so gaps under 2000 add
                // nothing. Example: a 10000 gap with speed 3 adds 15 per tick. The walk direction
                // then follows the sign of velX, and near-zero values fall back to facing the
                // target.
                velX += ((targetX - x) / 2000) * speed;
                velY += ((targetY - y) / 2000) * speed;
                if (Math.abs(velX) < ((Base.fixed(100) / 100))) {
                    moveTowardTarget();
                } else if (velX > 0) {
                    walk(1);
                } else {
                    walk(-1);
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Combat adjustments
    // -----------------------------------------------------------------------

    /**
     * Lowers {@link #aggression}, clamped to 0: {@code aht=1} by
     * {@code strength × aggressionStep}, {@code aht=2} by 5 % of that.
     *
     * @param aht       1 = attack hit, 2 = attack missed.
     * @param strength  strength of the attack.
     */
    private void adjustAggression(int aht, int strength) {
        // The factor 100 / (100 + 0) is 1. Example: aggressionStep 300 and strength 2 take off 600
        // on a hit. A miss takes off 300·5·2/100 = 30. Neither can push aggression below 0.
        if (aht == 1) aggression = Math.max(aggression - aggressionStep * (100 / (100 + 0)) * strength, 0);
        else if (aht == 2) aggression = Math.max(aggression - aggressionStep * 5 * (100 / (100 + 0)) * strength / 100, 0);
    }

    /**
     * @return {@code true} within 40 ticks of this unit's last attack or effect 3.
     */
    private boolean isRecovering() {
        // calmTicks starts at 40, so a new unit is not recovering. tryAttack and onEffect(3) reset
        // it.
        return calmTicks < 40;
    }

    /**
     * @return {@code true} within 200 ticks of the last {@link #tryMove} call.
     */
    private boolean isFearful() {
        // fearTicks starts at 10000, so a new unit is not fearful until tryMove first runs.
        return fearTicks < 200;
    }

    /**
     * @return {@code true} if this unit faces the same way as the target and is
     * behind it along that direction.
     */
    private boolean isAheadOfTarget() {
        if (target == null) return false;
        return direction == target.direction && x * direction < target.x * direction;
    }

    // -----------------------------------------------------------------------
    // State-machine helpers
    // -----------------------------------------------------------------------

    /**
     * Sets the current behaviour {@link #mode} and draws how long modes 1 and 3
     * must last before re-evaluation, uniformly from [7, 20].
     *
     * @param mode  new mode.
     */
    private void setMode(final int mode) {
        this.mode = mode;
        modeTicks = 0;
        // modeDelay is only read for modes 1 and 3.
        modeDelay = Base.random(7, 20);
    }

    /**
     * Picks a destination ({@link #targetX} / {@link #targetY}) for the current mode.
     * The X position is clamped so that the sprite stays within the lane bounds.
     */
    private void chooseMoveTarget() {
        // Resetting waitTicks restarts the random re-pick trigger that update() uses.
        waitTicks = 0;
        switch (mode) {
            case 1:
            case 3:
                // With fearFlag and no delay left, modes 1 and 3 head for the lane bound on the
                // far side from the target. With a null target the old destination is kept.
                if (fearFlag && delay < 1) {
                    if (target != null) {
                        if (target.x < x) {
                            targetX = World.rightBound;
                        } else {
                            targetX = World.leftBound;
                        }
                        targetY = target.y;
                    }
                } else {
                    targetX = Base.random(World.leftBound, World.rightBound);
                    if (target != null) {
                        targetY = target.y - (70 * getHeight() / 100);
                    }
                }
                break;
            case 2:
            case 6:
                if (target != null) {
                    targetX = target.x;
                    targetY = target.y;
                }
                break;
            case 4:
                // With a delay, mode 4 picks a random X and a Y 60% of getHeight() below or above
                // the target. A point below that passes groundY is moved above instead. Without a
                // delay, the unit stands nearRange away on its own side, clamped to the lane.
                if (delay > 0) {
                    targetX = Base.random(World.leftBound, World.rightBound);
                    final int upper = Base.random(0, 1);
                    if (target != null) {
                        if (upper == 0) {
                            targetY = target.y + (60 * getHeight() / 100);
                        }
                        if (upper > 0 || targetY > groundY) {
                            targetY = target.y - (60 * getHeight() / 100);
                        }
                    }
                } else if (target != null) {
                    if (x < target.x) {
                        targetX = Math.max(World.leftBound, target.x - Base.fixed(World.nearRange));
                    } else {
                        targetX = Math.min(World.rightBound, target.x + Base.fixed(World.nearRange));
                    }
                    targetY = target.y;
                }
                break;
            case 5:
                if (target != null) {
                    // Mode 5 flees to the bound on its own side. An equal X keeps the previous
                    // targetX.
                    if (x > target.x) {
                        targetX = World.rightBound;
                    }
                    if (x < target.x) {
                        targetX = World.leftBound;
                    }
                    targetY = target.y - (90 * getHeight() / 100);
                }
                break;
        }
        // Clamps targetX using the frame's left offset b[0] and width b[2], so the whole frame
        // stays in the lane. Example: leftBound 0 and b[0] = −10 give a minimum targetX of
        // fixed(10).
        final short[] b = getBounds();
        targetX = Math.max(World.leftBound - Base.fixed(b[0]), targetX);
        targetX = Math.min(World.rightBound - Base.fixed(b[0] + b[2] + 1), targetX);
    }

    // -----------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------

    /**
     * Draws the unit and, while it is not alive, an arrow at the screen edge
     * pointing at its position. The arrow points along the axis with the greater
     * overshoot and shrinks with the distance from the screen.
     *
     * @param g  active display surface.
     */
    final void paintOffscreenArrow(final Graphics g, final int focusX, final int focusY) {
        // The base drawing always runs; the arrow is added only while the unit is not alive.
        super.paintOffscreenArrow(g, focusX, focusY);
        if (!isAlive()) {
            updateBounds();
            // Moves the bounds into screen coordinates before clipBounds() trims them.
            bounds[0] = MainCanvas.toScreenX(bounds[0]);
            bounds[1] = MainCanvas.toScreenY(bounds[1]);
            bounds[2] = MainCanvas.toScreenX(bounds[2]);
            bounds[3] = MainCanvas.toScreenY(bounds[3]);
            clipBounds();
            int ax = MainCanvas.toScreenX(pos[0]), ay = MainCanvas.toScreenY(pos[1]), w = MainCanvas.screenWidth, h = MainCanvas.screenHeight - Game.bandRowHeight;
            // dx and dy say how far the position lies outside the screen on each axis (negative
            // when inside); h excludes the bottom band row.
            int dx = ax < 0 ? -ax : ax - w, dy = ay < 0 ? -ay : ay - h;
            // base size based on screen
            if (World.unitCellSize == 0) {
                int size = (MainCanvas.screenWidth + MainCanvas.screenHeight) * 100 / 560;
                World.unitCellSize = Base.sqrt(size / 10 * 10);
            }
            // The length scales with sqrt(200 − overshoot)/sqrt(200), so it equals the cell size
            // at the edge and shrinks to 0 at an overshoot of 200. Example: an overshoot of 150
            // gives about half the cell size.
            int firstArrowLength = Base.sqrt(Math.max(0, 200 - Math.max(dx, dy))) * World.unitCellSize / Base.sqrt(200L);
            int first = 0;
            int y = ay, x = ax;
            // The axis that is further off screen picks the arrow code: 3 for the left, 0 for the
            // right, 5 for above and 6 for below. The arrow is then clamped fully onto the screen.
            if (dx > dy) {
                first = ax < 0 ? 3 : 0;
                y -= firstArrowLength;
                x = Base.clamp(x, 0, w - firstArrowLength);
                y = Base.clamp(y, 0, h - (firstArrowLength << 1));
            } else {
                first = ay < 0 ? 5 : 6;
                x -= firstArrowLength;
                x = Base.clamp(x, 0, w - (firstArrowLength << 1));
                y = Base.clamp(y, 0, h - firstArrowLength);
            }
            // A dark arrow is drawn first, then a second one 2 pixels shorter and offset inward,
            // so the dark one shows as an outline.
            g.setColor(0x00000000);
            Base.drawArrow(g, first, x, y, firstArrowLength);
            g.setColor(0x0ffffff0);
            if (first == 3 || first == 0) {
                Base.drawArrow(g, first, x + 1, y + 2, firstArrowLength - 2);
            } else {
                Base.drawArrow(g, first, x + 2, y + 1, firstArrowLength - 2);
            }
        }
    }

    final void onEffect(final int effectId, int fxPower) {
        // Base handling runs first; effect 3 then makes the unit recovering and effect 9 restarts
        // the stun count used by the calm test.
        super.onEffect(effectId, fxPower);
        if (effectId == 3) calmTicks = 0;
        if (effectId == 9) stunTicks = 0;
    }

    final boolean tryAttack(int direction, int strength, int dmg, int poise, boolean isSympatheticAttack, int[] bounds) {
        // A hit lowers aggression by the full step and posts event 20. A miss lowers it by 5% of
        // that and posts event 32. Either way calmTicks resets, so the unit is recovering for 40
        // ticks.
        final boolean hit = super.tryAttack(direction, strength, dmg, poise, isSympatheticAttack, bounds);
        if (hit) {
            // The aggression lost follows the attack strength.
            adjustAggression(1, strength);
            Dispatcher.post(20, 0);
        } else {
            adjustAggression(2, strength);
            Dispatcher.post(32, 0);
        }
        calmTicks = 0;
        return hit;
    }

    final void pickTarget() {
        // Tries up to 20 random draws to land on a non-null unit that is not an ally. If the last
        // draw still fails, target becomes null, which stops moveTowardTarget and
        // moveAwayFromTarget.
        int id2 = Base.random(0, units.length - 1);
        for (int retry = 20; retry > 0 && (units[id2] == null || (units[id2] != null && isAlly(units[id2]))); retry--) {
            id2 = Base.random(0, units.length - 1);
        }
        if (units[id2] != null && !isAlly(units[id2])) {
            target = units[id2];
        } else {
            target = null;
        }
    }

    final boolean tryMove(int speedIn, int speedDelta, int rate, int face, boolean collisionHit, int[] collidedFrame) {
        // Any move attempt makes the unit fearful for the next 200 ticks.
        fearTicks = 0;
        return super.tryMove(speedIn, speedDelta, rate, face, collisionHit, collidedFrame);
    }

    final void onCollide(Sprite2 actor2, int speedIn, int speedDelta, int rate, int face, boolean collisionHit, int[] collidedFrame) {
        super.onCollide(actor2, speedIn, speedDelta, rate, face, collisionHit, collidedFrame);
        // Game stat 17 is set when a type-7 unit collides with another type-7 AiUnit whose health
        // is zero.
        if (typeIndex == 7 && actor2.health == 0 && actor2 instanceof AiUnit && ((AiUnit) actor2).typeIndex == 7) {
            Game.setStat(17, 1);
        }
    }

    private void moveTowardTarget() {
        // Equal X walks in the −1 direction; a null target leaves the walk unchanged.
        if (target == null) return;
        if (x < target.x) {
            walk(1);
        } else {
            walk(-1);
        }
    }

    private void moveAwayFromTarget() {
        // Equal X walks in the −1 direction here too, the same as moveTowardTarget.
        if (target == null) return;
        if (x > target.x) {
            walk(1);
        } else {
            walk(-1);
        }
    }

    /**
     * Replaces this unit in its slot with a random unit type from {@link #routeIds},
     * or empties the slot for a {@code -1} entry, and spawns effect 5 here.
     */
    final void respawnFromRoute() {
        // A −1 entry empties the slot. A failed spawn also leaves the slot null, since the
        // spawnUnit result is stored either way. Effect 5 is spawned at this unit in every case.
        int next = routeIds[Base.random(0, routeIds.length - 1)];
        if (next != -1) {
            AiUnit unit = World.spawnUnit(slot, next, level_);
            if (unit != null) {
                World.attach(this, unit);
            }
            World.unitSlots[slot] = unit;
        } else {
            World.unitSlots[slot] = null;
        }
        Effects.spawn(this, 5, 30, 1);
    }

    /**
     * Resets the unit, switches it to mode 3 and picks a new destination.
     */
    final void reset() {
        super.reset();
        // Setting mode 3 must come before chooseMoveTarget(), since the destination depends on the
        // mode.
        this.setMode(3);
        chooseMoveTarget();
    }

    /**
     * Rewritten each update() from the horizontal gap to the target.
     */
    private boolean tooFar;
}
