/*
 * Drives one computer-controlled combatant in a battle slot. Each tick, animate() measures the
 * tracked foe, advances private timers, raises aggression, and re-rolls a behaviour mode from a
 * random roll compared with aggression. It may then issue a special command that acts on another
 * combatant, and steers either by sliding toward a cached arena target (flag 0x8000) or by facing,
 * walking and stepping or jumping per mode, before calling chooseAction. Incoming hits pass
 * through applyHit, takeHit and setState, which reset the timers behind isFlinching and
 * isRecovering and cut aggression, so damage shifts later rolls toward modes 1, 3 and 5. Battle's
 * static arrays are shared state: respawn and the special commands write Battle.enemies slots, and
 * paint draws an edge arrow for an enemy that is off screen.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Combatant {

    /** Ticks since the last destination was chosen. */
    private int stateTicks = 0;

    /**
     * Slot index in {@link Battle#enemies} — also doubles as the combatant team id.
     */
    private int slot;

    /** Ticks since this enemy was last hit or entered state 3; gates recovery. */
    private int recoverTimer = 40;

    /** Ticks since the last applied hit. */
    private int flinchTimer = 10000;

    /** Ticks since the enemy last entered state 9. */
    private int rageTimer = 10000;

    /** Ticks elapsed inside the current AI mode. */
    private int modeTicks = 0;

    /** Rolled duration for the current AI mode. */
    private int modeDuration = 0;

    /** Current AI mode (1..6). */
    private int mode = 1;

    /** Aggression on a 0..10000 scale, lowered as the enemy takes hits. */
    private int aggression;

    /** Ceiling on aggression, from unit table row 9. */
    private int maxAggression;

    /** Aggression lost per point of damage. */
    private int decayStep;

    /**
     * Height reachable from the initial jump velocity, used when looking for
     * platforms above.
     */
    private int clearance;

    /**
     * Foe that facing, distances and destinations are measured against. It starts as
     * Battle.players[0], is re-picked by pickTarget and may become null; the code here checks for
     * null before each use after construction.
     */
    Combatant trackedFoe;

    /** Horizontal arena target the steering code is currently chasing. */
    private int targetX;

    /** Vertical arena target the steering code is currently chasing. */
    private int targetY;

    /** Number of special commands the enemy may pick from. */
    private int attackCount;

    /** Ticks between special commands, derived from unit table row 20. */
    private int fireInterval;

    /** Ticks until the enemy is allowed to issue its next special command. */
    private int fireTicks = 0;

    /** Unit ids this enemy may turn into on respawn; -1 removes it. */
    int[] spawnIds;

    /** Ticks before respawning as one of {@link #spawnIds}. */
    int replaceDelay;

    /** Ticks counted toward {@link #replaceDelay}; also drives the shake before a respawn. */
    private int replaceTicks = 0;

    /** Set from unit table row 3; such enemies block others moving in mode 2. */
    private boolean immobile;

    /** Unit table row 38. */
    int spawnWeight;

    /** Unit table row 39. */
    int spawnDelay;

    /** Level passed to unit-table and spawn lookups. */
    private int level;

    /** Shake direction, flipped every update. */
    private int bobDirection = 1;

    /** Pre-computed alignment flags vs. the current tracked foe. */
    private boolean aligned;

    /**
     * Despite the name, this compares vertical values: it is set when not aligned and this enemy's
     * adjusted Y is larger than the foe's.
     */
    private boolean targetRight;
    /**
     * Set when not aligned and this enemy's adjusted Y is smaller than the foe's. The steering
     * code's strafe flag decides whether that case steps or jumps.
     */
    private boolean targetLeft;
    /**
     * Set when the straight-line distance is under half this enemy's width, converted to fixed
     * point.
     */
    private boolean inRange;

    /**
     * Absolute horizontal gap to the foe in fixed units; mode 2 uses it as the divisor of its step
     * probability.
     */
    private int distX;
    /**
     * Absolute vertical gap, using both combatants' heightOffset.
     */
    private int distY;
    /**
     * Euclidean distance from distX and distY, computed with long squares.
     */
    private int distance;

    /**
     * True when the collision box lies within 30 percent of this enemy's width of either arena
     * bound.
     */
    private boolean atEdge;
    /**
     * True when distX exceeds Battle.approachDistance in fixed units.
     */
    private boolean farAway;

    /** Unit table row 17; only such enemies are affected by special commands 5 and 6. */
    boolean aggressive;

    /** Unit table row 18. */
    boolean stationary;

    /**
     * Builds one enemy for the given slot, unit id and level. All values come
     * from {@link UnitTable#value(int,int,int)}.
     */
    public Enemy(int slot, int role, int level) {
        // Every argument except the sprite and the literal 300 is a unit table row read at this
        // level, in the order the Combatant constructor takes them.
        super(Battle.sprites[role],
                UnitTable.getStatAtLevel(role, 0, level), UnitTable.getStatAtLevel(role, 1, level),
                UnitTable.getStatAtLevel(role, 2, level), UnitTable.getStatAtLevel(role, 3, level),
                UnitTable.getStatAtLevel(role, 5, level), UnitTable.getStatAtLevel(role, 6, level),
                UnitTable.getStatAtLevel(role, 10, level), UnitTable.getStatAtLevel(role, 11, level),
                UnitTable.getStatAtLevel(role, 12, level), UnitTable.getStatAtLevel(role, 13, level),
                UnitTable.getStatAtLevel(role, 14, level), UnitTable.getStatAtLevel(role, 15, level),
                UnitTable.getStatAtLevel(role, 16, level), UnitTable.getStatAtLevel(role, 22, level), 300,
                UnitTable.getStatAtLevel(role, 40, level), UnitTable.getStatAtLevel(role, 41, level),
                UnitTable.getStatAtLevel(role, 42, level), UnitTable.getStatAtLevel(role, 43, level),
                UnitTable.getStatAtLevel(role, 44, level), UnitTable.getStatAtLevel(role, 45, level),
                UnitTable.getStatAtLevel(role, 46, level), UnitTable.getStatAtLevel(role, 32, level),
                UnitTable.getStatAtLevel(role, 33, level), UnitTable.getStatAtLevel(role, 34, level),
                UnitTable.getStatAtLevel(role, 35, level), UnitTable.getStatAtLevel(role, 36, level),
                UnitTable.getStatAtLevel(role, 37, level),
                UnitTable.getStatAtLevel(role, 21, level));

        // Row 7: aggression lost per point of damage
        this.decayStep = (10000 - ((10000 * UnitTable.getStatAtLevel(role, 7, level)) / 100)) / 20;
        // decayStep above maps row 7 to a per-damage loss. Row 7 = 60 gives (10000 - 6000) / 20 =
        // 200 aggression per point; row 7 = 100 gives 0. tier repeats row 10, which is also passed
        // to the super constructor.
        this.tier = UnitTable.getStatAtLevel(role, 10, level);

        // Rows 17 and 18.
        this.aggressive = UnitTable.getStatAtLevel(role, 17, level) > 0;
        // Rows 17 and 18 are read as flags: any value above 0 sets them.
        this.stationary = UnitTable.getStatAtLevel(role, 18, level) > 0;
        // Caps the special command roll at min(8, attackCount); 0 disables special commands
        // entirely.
        this.attackCount = UnitTable.getStatAtLevel(role, 19, level);
        this.fireInterval = UnitTable.getStatAtLevel(role, 20, level);
        // rallyDivisor and canRally both come from row 23; canRally is just "row 23 is positive".
        this.rallyDivisor = UnitTable.getStatAtLevel(role, 23, level);
        this.canRally = UnitTable.getStatAtLevel(role, 23, level) > 0;

        // Row 24 indexes UnitTable.linkedTypes only when positive; otherwise spawnIds stays null
        // and hasSpawns() returns false.
        if (UnitTable.getStatAtLevel(role, 24, level) > 0) {
            this.spawnIds = UnitTable.linkedTypes[UnitTable.getStatAtLevel(role, 24, level)];
        }

        // A replaceDelay of 0 disables the timed respawn in animate, even when spawnIds is set.
        this.replaceDelay = UnitTable.getStatAtLevel(role, 25, level);
        this.reward = UnitTable.getStatAtLevel(role, 26, level);

        // Row 29 sets both isTargetable and ignoresWalls.
        this.isTargetable = UnitTable.getStatAtLevel(role, 29, level) > 0;
        // A single row 29 value sets both flags to the same result.
        this.hasIgnoreWalls = UnitTable.getStatAtLevel(role, 29, level) > 0;

        // Row 3.
        this.immobile = UnitTable.getStatAtLevel(role, 3, level) > 0;

        // Rows 38/39: spawn tuning.
        this.spawnWeight = UnitTable.getStatAtLevel(role, 38, level);
        // spawnWeight and spawnDelay are only stored here; this class does not read them again.
        this.spawnDelay = UnitTable.getStatAtLevel(role, 39, level);

        // Rows 8/9: starting and maximum aggression.
        this.aggression = UnitTable.getStatAtLevel(role, 8, level) * 10000 / 100;
        // Rows 8 and 9 are percentages scaled to 0..10000, e.g. 35 becomes 3500. The start is not
        // clamped to the maximum here; the first aggression ramp in animate pulls it down to
        // maxAggression.
        this.maxAggression = UnitTable.getStatAtLevel(role, 9, level) * 10000 / 100;

        // Turn the row 20 frequency into a tick interval.
        if (this.fireInterval != 0) {
            // Frequency to ticks: a row value of 50 gives 5000 / 50 = 100 ticks between commands.
            // A value of 0 is left as 0, so the due check only needs fireTicks above zero.
            this.fireInterval = 5000 / this.fireInterval;
        }

        // level feeds later spawn, ally and command lookups; slot is the index into Battle.enemies
        // that respawn and the blocking check use.
        this.level = level;
        this.slot = slot;
        // Assigns the Battle.players array reference itself, so pickTarget sees whatever that
        // array holds later.
        this.targets = Battle.players;
        this.trackedFoe = Battle.players[0];
        this.isPlayer = false;

        // Sum the heights passed while the initial velocity decays step by step.
        this.clearance = 0;
        // The start value is the weapon stat in fixed point, capped at Battle.maxVelocity, and
        // 3291 is subtracted per step. For w = 10000, the steps leave 6709, 3418, 127 and then
        // -3164 (which adds 0), so clearance = 10254.
        int w = Math.min(Drawable.intToFixed(super.weapon), Battle.maxVelocity);
        while (w > 0) {
            w -= 3291;
            this.clearance += Math.max(0, w);
        }
        // Sets flag 0x2000 on every enemy at construction.
        this.setFlag(0x2000, true);
        // Each enemy's team equals its slot, so isSameTeam and the team checks in the special
        // commands treat other enemies as another team.
        this.team = slot;

        // Units with flag 0x10000 start already moving at their speed stat.
        if (this.hasAll(0x10000)) {
            this.horizontalVelocity = super.speed;
        }

        // The initial target is a random X across the arena and a Y 70 percent of this enemy's
        // height above the first player.
        this.targetX = Drawable.randomRange(Battle.leftBound, Battle.rightBound);
        this.targetY = this.trackedFoe.posY - ((this.getHeight() * 70) / 100);

        // Enemies created with flag 0x8000 pick a real destination at once; mode is still 1 here,
        // so chooseDestination takes its case 1.
        if (this.hasAll(0x8000)) {
            this.chooseDestination();
        }

        // Role 8 triggers one-time messages at progress thresholds. For example, world 2 level 3
        // gives 2 * 3 + 3 = 9, which shows message 3 but not message 2.
        if (Game.world >= 3 && role == 8) { Game.showMessageOnce(2); }
        if (Game.world * 3 + Game.level >= 9 && role == 8) { Game.showMessageOnce(3); }
    }

    /**
     * Guards every spawnIds access in animate; respawn itself indexes spawnIds without this check.
     */
    final boolean hasSpawns() {
        return this.spawnIds != null && this.spawnIds.length > 0;
    }

    /**
     * Per-tick update, in this order: respawn countdown, foe geometry, pre-respawn shake,
     * super.think(), then only if canAct() the timers, aggression, mode roll, special commands,
     * steering, chooseAction, foe re-pick and targeted slide. Later steps read the geometry fields
     * computed near the top.
     */
    final void animate() {

        // Respawn as another unit once replaceDelay has elapsed
        if (this.hasSpawns() && this.replaceDelay > 0) {
            // Counts only while spawns exist and replaceDelay is positive. The same counter scales
            // the shake below.
            this.replaceTicks++;

            if (this.replaceTicks > this.replaceDelay) {
                // respawn() only rewrites this slot in Battle.enemies; the rest of this tick still
                // runs on this object.
                respawn();
            }
        }

        {
            // Adds heightOffset so vertical comparisons use the offset body height rather than the
            // raw position.
            int selfY = this.posY + Drawable.intToFixed(this.heightOffset);
            int foeY, foeX;
            // With no foe, the geometry is measured against point (0, 0).
            if (this.trackedFoe != null) {
                foeY = this.trackedFoe.posY + Drawable.intToFixed(this.trackedFoe.heightOffset);
                foeX = this.trackedFoe.posX;
            } else {
                foeY = 0;
                foeX = 0;
            }
            // Example: a height of 50 gives a threshold of 20 * 50 / 100 = 10 on the vertical gap.
            this.aligned = Math.abs(selfY - foeY) < ((20 * this.getHeight()) / 100);
            this.targetLeft = !this.aligned && selfY < foeY;
            this.targetRight = !this.aligned && selfY > foeY;
            this.distX = Math.abs(this.posX - foeX);
            this.distY = Math.abs(selfY - foeY);
            // The squares are widened to long because fixed-point gaps squared can exceed int
            // range.
            this.distance = Drawable.sqrtInt((long) this.distX * this.distX + (long) this.distY * this.distY);
            // Example: a width of 40 means inRange holds while distance is under half of
            // intToFixed(40).
            this.inRange = this.distance < Drawable.intToFixed(this.getWidth()) * 50 / 100;
            this.farAway = this.distX > Drawable.intToFixed(Battle.approachDistance);

            this.updateBounds();
            int edgeInset = Drawable.intToFixed((30 * this.getWidth()) / 100);
            // updateBounds() refreshes bounds before the edge test. The inset is 30 percent of the
            // width in fixed units, applied to both bounds.
            this.atEdge = this.bounds[0] < Battle.leftBound + edgeInset || this.bounds[2] > Battle.rightBound - edgeInset;
        }

        // Shake while a respawn is near; harder in the last sixth.
        if (this.hasSpawns() && super.speed == 0) {
            // With replaceDelay 300, shaking starts once replaceTicks passes 200. Past 250, each
            // tick moves 2 units sideways plus a random 0..2 units up; before that, it moves 1
            // unit sideways.
            if (this.replaceTicks > (this.replaceDelay * 2) / 3) {
                if (this.replaceTicks > (this.replaceDelay * 5) / 6) {
                    this.posX = this.posX + (this.bobDirection * Drawable.intToFixed(2));
                    this.posY = this.posY - Drawable.randomRange(0, Drawable.intToFixed(2));
                } else {
                    this.posX = this.posX + (this.bobDirection * Drawable.intToFixed(1));
                }
                // Flipping every tick makes the sideways nudges alternate, so X wobbles around its
                // place instead of drifting.
                this.bobDirection = -this.bobDirection;
            }
        }

        // think() runs every tick, even when canAct() then blocks the AI below.
        super.think();

        if (this.canAct()) {
            // Advance timers
            this.recoverTimer++;
            this.modeTicks++;
            this.rageTimer++;
            this.flinchTimer++;
            this.stateTicks++;
            this.fireTicks++;

            // Aggression ramp — grows faster when leading the target.
            {
                // Adds 40 per tick, or 80 while leading the foe, capped at maxAggression. Going
                // from 3000 to a cap of 8000 takes 125 plain ticks. There is no gain during the 40
                // recovery ticks after a hit.
                int bodyBonus = this.isLeadingTarget() ? 2 : 1;
                if (!this.isRecovering()) {
                    this.aggression = Math.min(this.aggression + bodyBonus * 40, this.maxAggression);
                }
            }

            // Mode choice, commands and steering only run while animState is 0.
            if (this.animState == 0) {

                // Mode-transition cadence: re-roll once the current behavior bleeds out
                // of its minimum dwell window.
                if (this.modeTicks >= this.modeDuration || (this.mode != 1 && this.mode != 3)) {

                    // Hit or entered state 3 within the last 40 ticks.
                    boolean streamingAction = this.isRecovering();
                    // True only after more than 150 ticks without a hit, state 3 or state 9.
                    boolean pressurizing = this.recoverTimer > 150 && this.rageTimer > 150;

                    int rollSeed = Drawable.randomRange(0, 10000);
                    if (this.isLeadingTarget()) {
                        // Leading the foe scales the roll to 40 percent, e.g. 5000 becomes 2000,
                        // which favours the branches that need a roll below aggression.
                        rollSeed = (rollSeed * 100) / 250;
                    }

                    // With aggression 3000: tippingPoint needs a roll above 6000, clearlyDominant
                    // above 3000, clearlyInferior below 3000 and tippingInferior below 1500. A
                    // roll of exactly 3000 is neither dominant nor inferior.
                    boolean tippingPoint = rollSeed > this.aggression * 2;
                    boolean clearlyDominant = rollSeed > this.aggression;
                    boolean clearlyInferior = rollSeed < this.aggression;
                    boolean tippingInferior = rollSeed * 2 < this.aggression;

                    switch (this.mode) {
                        case 3: {
                            // Melee units go to mode 2 on a roll below aggression, or to mode 5 on
                            // a roll above twice aggression. Otherwise they stay in mode 3.
                            if (this.hasMelee) {
                                if (clearlyInferior) {
                                    this.setMode(2);
                                    break;
                                }
                                if (tippingPoint) {
                                    this.setMode(5);
                                }
                            } else if (streamingAction) {

                                // Without melee, a recently hit unit goes to mode 5 unless the
                                // roll is under half its aggression.
                                if (!tippingInferior) {
                                    this.setMode(5);
                                }
                            } else if (this.hasRanged || this.attackCount > 0) {

                                this.setMode(4);
                            }
                            break;
                        }
                        case 2:
                        case 1: {
                            // After a recent hit or flinch, high rolls give mode 5 or mode 3, and
                            // low rolls give mode 2 for melee units. A ranged melee unit needs the
                            // stricter half-aggression roll for mode 2.
                            if (streamingAction || this.isFlinching()) {
                                if (tippingPoint) {
                                    this.setMode(5);
                                } else if (clearlyDominant) {

                                    this.setMode(3);
                                } else if (this.hasMelee
                                        && ((!this.hasRanged && clearlyInferior) || (this.hasRanged && tippingInferior))) {
                                    this.setMode(2);
                                }
                            } else if (pressurizing) {
                                // After a long calm, a roll above twice aggression resets to mode
                                // 1 and a roll below aggression gives mode 6.
                                if (tippingPoint) {

                                    this.setMode(1);
                                } else if (clearlyInferior) {
                                    this.setMode(6);
                                }
                            } else if (tippingInferior) {
                                // Otherwise a roll under half aggression prefers melee (mode 2),
                                // while one under aggression prefers ranged or commands (mode 4).
                                if (this.hasMelee) {
                                    this.setMode(2);
                                } else if (this.hasRanged || this.attackCount > 0) {

                                    this.setMode(4);
                                }
                            } else if (clearlyInferior) {

                                if (this.hasRanged || this.attackCount > 0) {
                                    this.setMode(4);
                                } else if (this.hasMelee) {
                                    this.setMode(2);
                                }
                            } else if (clearlyDominant) {
                                this.setMode(1);
                            }
                            break;
                        }
                        case 4: {
                            // While recovering, mode 4 falls back to melee or mode 3 unless the
                            // roll beats aggression, which gives mode 5.
                            if (streamingAction) {
                                if (!clearlyDominant) {
                                    if (this.hasMelee) {
                                        this.setMode(2);
                                    } else {
                                        this.setMode(3);
                                    }
                                } else {
                                    this.setMode(5);
                                }
                            } else if (pressurizing && !this.hasAll(0x8000)) {
                                if (tippingPoint) {
                                    this.setMode(1);
                                } else if (clearlyInferior) {
                                    this.setMode(6);
                                }
                            }
                            // This runs after the branches above, so a melee unit with a roll
                            // under half aggression ends in mode 2, even where mode 6 was just
                            // set.
                            if (this.hasMelee && tippingInferior) {
                                this.setMode(2);
                            }
                            break;
                        }
                        case 5: {
                            // Mode 5 is left on a low roll or when pinned at an arena edge;
                            // otherwise it stays in mode 5.
                            if (tippingInferior || this.atEdge) {
                                if (this.atEdge) {
                                    // At an edge, aggression is raised to at least 5000 but not
                                    // past the cap: 2000 with a cap of 8000 becomes 5000, and with
                                    // a cap of 4000 it becomes 4000.
                                    this.aggression = Math.min(Math.max(this.aggression, 5000), this.maxAggression);
                                }
                                if (streamingAction) {
                                    if (clearlyInferior && this.hasMelee) {
                                        this.setMode(2);
                                    } else {
                                        this.setMode(3);
                                    }
                                } else {
                                    this.setMode(1);
                                }
                            }
                            break;
                        }
                        case 6: {
                            // Mode 6 holds until the enemy is vertically aligned or recently hit.
                            if (!this.aligned && !streamingAction) {
                                break;
                            }
                            if (tippingPoint) {
                                this.setMode(5);
                            } else if (this.hasMelee) {
                                this.setMode(2);
                            } else {
                                this.setMode(4);
                            }
                            break;
                        }
                    }
                }

                // Issue a special command if due and the first player is alive
                if (this.attackCount > 0 && this.fireTicks > this.fireInterval && Battle.players[0].hitTimer > 0) {
                    // A negative restart spreads command timing: with an interval of 100 and a
                    // random 40, fireTicks becomes -40, and the next command is due 141 counted
                    // ticks later.
                    this.fireTicks = -Drawable.randomRange(0, this.fireInterval);

                    // An off-screen enemy still uses up its command timer without acting.
                    if (this.isOnScreen()) {
                        // Each number picks a command directly. Cases 7/8, 6 and 5 fall through to
                        // the next option when they find nothing to act on, ending at case 4,
                        // which falls back to command 10.
                        switch (Drawable.randomRange(1, Math.min(8, this.attackCount))) {
                            case 1: {
                                // Command 1 is skipped while this enemy's action is 3.
                                if (this.action != 3) {
                                    this.runCommand(1);
                                }
                                break;
                            }
                            case 2: {
                                this.runCommand(4);
                                break;
                            }
                            case 3: {
                                this.runCommand(10);
                                break;
                            }
                            case 9:
                                // Uses command 2 only while hitTimer is below maxHealth; otherwise
                                // it continues into the ally throw.
                                if (this.hitTimer < this.maxHealth) {
                                    this.runCommand(2);
                                    break;
                                }
                                // falls through
                            case 7:
                            case 8: {
                                // Throw in an ally from the side facing away from the screen center
                                Combatant ally;
                                // pickAllyByTier may return null, which falls through to case 6.
                                if ((ally = Battle.pickAllyByTier(this.level)) != null) {
                                    Battle.assignTarget(this, ally);
                                    int screenX = GameScreen.toScreenX(this.posX);
                                    // dir becomes the sign of the gap from screen center: an enemy
                                    // on the right half gives -1, sending the ally left toward the
                                    // middle. When it is exactly centered, dir stays 0 and the
                                    // horizontal throw is 0.
                                    int dir = GameScreen.width / 2 - screenX;
                                    if (dir != 0) {
                                        dir /= Math.abs(dir);
                                    }
                                    // The horizontal speed is between two thirds of
                                    // Battle.maxVelocity and the full value, and the ally is
                                    // launched upward at full maxVelocity.
                                    ally.horizontalVelocity = dir * Drawable.randomRange((Battle.maxVelocity << 1) / 3, Battle.maxVelocity);
                                    ally.verticalVelocity = -Battle.maxVelocity;
                                    break;
                                }
                            }
                            // falls through
                            case 6: {
                                boolean found = false;
                                for (int i = 0; i < Battle.enemies.length && !found; i++) {
                                    Enemy other;
                                    // Finds the first on-screen aggressive enemy on another team
                                    // whose action is not already 3 and sets its action to 3. The
                                    // found flag stops the loop after one.
                                    if ((other = Battle.enemies[i]) != null && this.team != other.team && other.action != 3
                                            && this.isOnScreen() && other.isOnScreen() && other.aggressive) {
                                        other.setAction(3);
                                        Effects.spawnBetween(this.damageSound, this, other);
                                        found = true;
                                    }
                                }
                                if (found) {
                                    break;
                                }
                            }
                            // falls through
                            case 5: {
                                boolean found = false;
                                for (int i = 0; i < Battle.enemies.length && !found; i++) {
                                    Enemy other;
                                    // Finds the first on-screen aggressive enemy on another team
                                    // without flag 0x8000 and gives it that flag, so it switches
                                    // to destination steering.
                                    if ((other = Battle.enemies[i]) != null && this.team != other.team && !other.hasAll(0x8000)
                                            && this.isOnScreen() && other.isOnScreen() && other.aggressive) {
                                        other.setFlag(0x8000, true);
                                        Effects.spawnBetween(this.damageSound, this, other);
                                        found = true;
                                    }
                                }
                                if (found) {
                                    break;
                                }
                            }
                            // falls through
                            case 4: {
                                Combatant ally;
                                // If no combatant is found, this case runs command 10 instead.
                                if ((ally = Battle.pickCombatant(11, this.level, false)) != null) {
                                    Battle.assignTarget(this, ally);
                                    int speed = Drawable.randomRange(Battle.maxVelocity / 5, Battle.maxVelocity / 2);
                                    // (0 or 1) << 1 minus 1 gives -1 or +1, a random left or right
                                    // direction for a speed between a fifth and half of
                                    // maxVelocity.
                                    ally.horizontalVelocity = ((Drawable.randomRange(0, 1) << 1) - 1) * speed;
                                    // Allies thrown by a destination-steering enemy get no
                                    // vertical launch; others go up at two thirds of maxVelocity.
                                    if (this.hasAll(0x8000)) {
                                        ally.verticalVelocity = 0;
                                        break;
                                    }
                                    ally.verticalVelocity = (-Battle.maxVelocity << 1) / 3;
                                    break;
                                }
                                this.runCommand(10);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }

                // Move toward the chosen target
                if (this.animState == 0 && !this.isDead()) {

                    // With a destination (flag 0x8000): re-pick it when due.
                    if (this.hasAll(0x8000)) {
                        int velBoost = Drawable.randomRange(0, 7);
                        // With r from 0 to 7, stalled is never true while stateTicks is 7 or less
                        // and is true once stateTicks reaches 15. chooseDestination resets
                        // stateTicks.
                        boolean stalled = velBoost < this.stateTicks - 7;
                        switch (this.mode) {
                            case 1: {
                                if (this.animState != 0 || stalled) {
                                    this.changeState(0);
                                }
                                break;
                            }
                            case 2:
                            case 6: {
                                if (this.inRange || stalled) {
                                    // Chasing modes re-aim at the foe's current position once
                                    // close or stalled.
                                    this.chooseDestination();
                                }
                                break;
                            }
                            case 3: {
                                if (this.isRecovering() || this.isFlinching() || stalled) {
                                    this.chooseDestination();
                                }
                                // Mode 3 re-asserts state 2 every tick, whether or not a new
                                // destination was chosen.
                                this.changeState(2);
                                break;
                            }
                            case 4: {
                                if (this.inRange || stalled) {
                                    this.chooseDestination();
                                }
                                break;
                            }
                            case 5: {
                                if (this.isRecovering() || this.isFlinching() || stalled) {
                                    this.chooseDestination();
                                }
                                break;
                            }
                        }
                    } else {

                        // Without a destination: steer by mode, then maybe step down or jump up.
                        int prob = 0;
                        boolean boosted = false;
                        boolean strafe = true;

                        switch (this.mode) {
                            case 3: {

                                this.faceTarget();
                                strafe = false;
                                // Holding ground in mode 3, an aligned enemy tries a vertical move
                                // half of the time.
                                if (this.aligned) {

                                    prob = 500;
                                    if (this.atEdge) {
                                        boosted = true;
                                    }
                                }
                                this.changeState(2);
                                break;
                            }
                            case 5: {

                                // Retreat forces a vertical move. At an edge it turns to face the
                                // foe; otherwise it faces away and takes state 1.
                                prob = 1000;
                                boosted = true;
                                strafe = false;
                                if (this.atEdge) {
                                    prob = 1000;
                                    this.faceTarget();
                                } else {
                                    this.faceAwayFromTarget();
                                    this.changeState(1);
                                }
                                break;
                            }
                            case 6: {
                                if (this.aligned) {
                                    prob = 0;
                                } else {
                                    prob = 200;
                                }
                                // Random facing flips make mode 6 wander back and forth while in
                                // state 1.
                                if (Drawable.randomRange(0, 30) == 0) {
                                    this.setFacing(-this.facing);
                                }
                                this.changeState(1);
                                break;
                            }
                            case 1: {

                                this.faceTarget();
                                if (this.animState != 0) {
                                    this.changeState(0);
                                }
                                break;
                            }
                            case 2: {

                                this.faceTarget();
                                if (this.aligned) {
                                    // When aligned, the only vertical move is a certain one while
                                    // flinching and not recovering.
                                    prob = this.isFlinching() && !this.isRecovering() ? 1000 : 0;
                                } else if (this.isFlinching() && !this.inRange) {
                                    prob = 0;
                                } else if (this.distX != 0) {
                                    // Chance grows with the square of distY / distX. With distX
                                    // 100 and distY 50: 30 * 50 / 100 = 15, then 15 * 50 / 100 = 7
                                    // per mille. Equal gaps give 30.
                                    prob = Math.min(1000, ((30 * this.distY / this.distX) * this.distY) / this.distX);
                                    // The threshold is 0 * width, which is 0, so boosted is set
                                    // whenever this branch runs.
                                    if (Math.abs(this.distX) > ((0 * this.getFixedWidth()) / 100)) {
                                        boosted = true;
                                    }
                                } else {
                                    prob = 30;
                                }

                                // An immobile enemy just ahead blocks the way.
                                boolean wallContact = false;

                                this.updateBounds();
                                // bounds is widened by 30 percent of the width on each side, so an
                                // immobile enemy slightly ahead still counts.
                                this.bounds[0] -= Drawable.intToFixed((30 * this.getWidth()) / 100);
                                this.bounds[2] += Drawable.intToFixed((30 * this.getWidth()) / 100);
                                for (int i = 0; i < Battle.enemies.length; i++) {
                                    // posX * facing < other.posX * facing means the other enemy
                                    // lies ahead in the facing direction. An immobile enemy behind
                                    // does not block.
                                    if (this.slot != i && Battle.enemies[i] != null && Battle.enemies[i].intersects(this.bounds) && Battle.enemies[i].immobile && this.posX * this.facing < Battle.enemies[i].posX * this.facing) {
                                        wallContact = true;
                                    }
                                }
                                if (wallContact) {
                                    // A blocked walker skips state 1 and forces a vertical move to
                                    // get past.
                                    prob = 1000;
                                }
                                if (!wallContact) {
                                    this.changeState(1);
                                }
                                break;
                            }
                            case 4: {

                                this.faceTarget();
                                if (this.aligned) {
                                    // When aligned and close, it always moves vertically away;
                                    // when aligned and far, it walks in.
                                    if (this.inRange) {
                                        prob = 1000;
                                        strafe = false;
                                    } else if (this.farAway) {
                                        this.changeState(1);
                                    }
                                } else if (this.inRange) {
                                    // When close but not aligned, it backs off. At an edge it
                                    // turns toward the arena middle instead of pushing into the
                                    // bound.
                                    this.faceAwayFromTarget();
                                    if (this.atEdge) {
                                        this.setFacing(this.posX < (Battle.leftBound + Battle.rightBound) / 2 ? 1 : -1);
                                    }
                                    this.changeState(1);
                                } else if (this.attackStat <= 0) {

                                    // A unit with attackStat of 0 or less, not aligned and not
                                    // close, gets a 30 percent vertical move chance.
                                    prob = 300;
                                }
                                break;
                            }
                        }

                        if (prob > 0 && Drawable.randomRange(0, 1000) < prob) {
                            int side = Drawable.randomRange(0, 1);
                            // targetLeft means this enemy has the smaller Y. With strafe, it steps
                            // posY up by one unit toward the foe; without strafe, targetRight
                            // steps instead. When aligned, side 0 picks this step.
                            if (this.targetLeft && strafe || this.targetRight && !strafe || this.aligned && side == 0) {
                                this.posY += Drawable.intToFixed(1);
                            } else if (this.targetLeft && !strafe || this.targetRight && strafe || this.aligned && side == 1) {
                                // Jump if a platform lies within reach above.
                                for (int i = 0; i < Battle.platforms.length; i++) {
                                    if (Battle.platforms[i] != null) {
                                        // The platform's top edge is a 1-unit-tall strip from c[0]
                                        // to c[0] + c[2].
                                        int[] c = Battle.platforms[i];
                                        Combatant.scratchRect[0] = c[0];
                                        Combatant.scratchRect[1] = c[1];
                                        Combatant.scratchRect[2] = c[0] + c[2];
                                        Combatant.scratchRect[3] = c[1] + 1;
                                        Combatant.statusCodes = this.getFrameData();
                                        // bounds is rebuilt as a flat line at heightOffset
                                        // spanning the current frame's X extent. After
                                        // toScreenBounds, its top is raised by clearance so it
                                        // reaches any platform a jump could land on.
                                        this.bounds[0] = Combatant.statusCodes[0];
                                        this.bounds[1] = this.heightOffset;
                                        this.bounds[2] = Combatant.statusCodes[0] + Combatant.statusCodes[2];
                                        this.bounds[3] = this.heightOffset;
                                        this.toScreenBounds(this.bounds);
                                        this.bounds[1] -= this.clearance;
                                        if (Drawable.boxesOverlap(this.bounds, Combatant.scratchRect)) {
                                            // Jumps with the weapon stat as power. The break
                                            // leaves the platform loop at the first reachable
                                            // platform.
                                            this.setState(8, this.weapon);
                                            if (boosted) {
                                                // A boosted jump also gets a fixed horizontal push
                                                // of 15 units in the facing direction.
                                                this.horizontalVelocity = Drawable.intToFixed(this.facing * 15);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Runs after steering on every tick that canAct(), so it sees the state the mode code
            // just set.
            super.chooseAction();

            // Occasionally re-pick the tracked foe
            if (this.targets.length > 1 && Drawable.randomRange(1, 100) == 1) {
                this.pickTarget();
            }

            // Targeted slide: accelerate toward cached arena target across both axes.
            if (this.hasAll(0x8000)) {
                // The pull is proportional to the remaining gap: a gap of 40000 with body 3 adds
                // (40000 / 2000) * 3 = 60 per tick. Integer division means gaps under 2000 add
                // nothing.
                horizontalVelocity += ((this.targetX - this.posX) / 2000) * (this.body);
                this.verticalVelocity += ((this.targetY - this.posY) / 2000) * (this.body);

                // Below that speed it faces the foe; otherwise it faces its direction of travel.
                if (Math.abs(horizontalVelocity) < Drawable.intToFixed(100) / 100) {
                    this.faceTarget();
                } else if (horizontalVelocity > 0) {
                    this.setFacing(1);
                } else {
                    this.setFacing(-1);
                }
            }
        }
    }

    /**
     * Lowers aggression by the damage taken; kind 2 applies only 5 percent of it.
     */
    private void adjustBody(final int kind, final int amount) {
        // Kind 1 removes decayStep per point: decayStep 200 with 10 damage removes 2000. Kind 2
        // removes 200 * 10 * 5 / 100 = 100. Both floor at 0, and any other kind changes nothing.
        if (kind == 1) {
            this.aggression = Math.max(this.aggression - (this.decayStep * amount), 0);
        } else if (kind == 2) {
            this.aggression = Math.max(this.aggression - this.decayStep * amount * 5 / 100, 0);
        }
    }

    /** True within 40 ticks of the last hit or state 3. */
    private boolean isRecovering() {
        // recoverTimer starts at 40, so a new enemy is not recovering.
        return this.recoverTimer < 40;
    }

    /** True within 200 ticks of the last applied hit. */
    private boolean isFlinching() {
        // flinchTimer starts at 10000, so a new enemy is not flinching.
        return this.flinchTimer < 200;
    }

    /** True when facing the same way as the tracked foe while behind it. */
    private boolean isLeadingTarget() {
        if (this.trackedFoe == null) {
            return false;
        }
        // Example: both facing 1, with this enemy at 100 and the foe at 200, gives 100 < 200, so
        // it is behind the foe's back.
        return this.facing == this.trackedFoe.facing && this.posX * this.facing < this.trackedFoe.posX * this.facing;
    }

    /** Switch the AI mode and re-roll the transition cadence. */
    private void setMode(final int newMode) {
        this.mode = newMode;
        this.modeTicks = 0;
        // The rolled 7..20 tick dwell only holds modes 1 and 3 in animate.
        this.modeDuration = Drawable.randomRange(7, 20);
    }

    /** Pick a fresh arena-space approach target for the current mode. */
    private void chooseDestination() {
        // Resetting stateTicks restarts the stalled countdown in animate.
        this.stateTicks = 0;
        int side;

        switch (this.mode) {
            case 1:
            case 3: {
                // Ranged units without rangedSkill run to the far edge; others pick a random spot.
                if (this.hasRanged && this.attackStat < 1) {
                    if (this.trackedFoe != null) {
                        if (this.trackedFoe.posX < this.posX) {
                            this.targetX = Battle.rightBound;
                        } else {
                            this.targetX = Battle.leftBound;
                        }
                        this.targetY = this.trackedFoe.posY;
                    }
                } else {
                    // Any other unit picks a random X and a point 70 percent of its height above
                    // the foe.
                    this.targetX = Drawable.randomRange(Battle.leftBound, Battle.rightBound);
                    if (this.trackedFoe != null) {
                        this.targetY = this.trackedFoe.posY - ((this.getHeight() * 70) / 100);
                    }
                }
                break;
            }
            case 2:
            case 6: {
                // Bee-line for the foe
                if (this.trackedFoe != null) {
                    this.targetX = this.trackedFoe.posX;
                    this.targetY = this.trackedFoe.posY;
                }
                break;
            }
            case 4: {
                // With rangedSkill pick a random spot above or below the foe; otherwise keep approachDistance from it.
                if (this.attackStat > 0) {
                    this.targetX = Drawable.randomRange(Battle.leftBound, Battle.rightBound);
                    side = Drawable.randomRange(0, 1);
                    if (this.trackedFoe != null) {
                        if (side == 0) {
                            // Side 0 aims 60 percent of the height below the foe. If that lies
                            // past groundY, or side is 1, it aims 60 percent above instead.
                            this.targetY = this.trackedFoe.posY + ((this.getHeight() * 60) / 100);
                        }
                        if (side > 0 || this.targetY > this.groundY) {
                            this.targetY = this.trackedFoe.posY - ((this.getHeight() * 60) / 100);
                        }
                    }
                } else if (this.trackedFoe != null) {
                    if (this.posX < this.trackedFoe.posX) {
                        // Without attackStat, it stands approachDistance from the foe on its
                        // current side, clamped to the arena bounds.
                        this.targetX = Math.max(Battle.leftBound, this.trackedFoe.posX - Drawable.intToFixed(Battle.approachDistance));
                    } else {
                        this.targetX = Math.min(Battle.rightBound, this.trackedFoe.posX + Drawable.intToFixed(Battle.approachDistance));
                    }
                    this.targetY = this.trackedFoe.posY;
                }
                break;
            }
            case 5: {
                // Retreat toward the screen edge opposite the foe
                if (this.trackedFoe != null) {
                    // It retreats to the bound on its own side of the foe. At equal X, targetX
                    // keeps its previous value.
                    if (this.posX > this.trackedFoe.posX) {
                        this.targetX = Battle.rightBound;
                    }
                    if (this.posX < this.trackedFoe.posX) {
                        this.targetX = Battle.leftBound;
                    }
                    // The retreat point is 90 percent of this enemy's height above the foe.
                    this.targetY = this.trackedFoe.posY - ((this.getHeight() * 90) / 100);
                }
                break;
            }
        }

        // Bound-clamp — never let the cached target fall outside the play scope.
        short[] b = this.getFrameData();
        // The frame box offset b[0] and width b[2] keep the whole box inside the arena. For b[0] =
        // -10 and b[2] = 20, X is held between leftBound + 10 and rightBound - 11 units.
        this.targetX = Math.max(Battle.leftBound - Drawable.intToFixed(b[0]), this.targetX);
        this.targetX = Math.min(Battle.rightBound - Drawable.intToFixed((b[0] + b[2]) + 1), this.targetX);
    }

    /** Draws the enemy, plus an arrow at the screen edge while it is off screen. */
    final void paint(Graphics g, int cx, int cy) {
        // The sprite is drawn first; the arrow is only added when the enemy is off screen.
        super.paint(g, cx, cy);
        if (this.isOnScreen()) {
            return;
        }

        this.updateBounds();
        this.bounds[0] = GameScreen.toScreenX(this.bounds[0]);
        this.bounds[1] = GameScreen.toScreenY(this.bounds[1]);
        this.bounds[2] = GameScreen.toScreenX(this.bounds[2]);
        this.bounds[3] = GameScreen.toScreenY(this.bounds[3]);

        this.updateCenter();
        // dx and dy below measure how far the center lies outside the view on each axis, with the
        // bottom bar excluded from the height. For example, an X of 500 on a 240-wide screen gives
        // dx = 260.
        int prescaleX = GameScreen.toScreenX(this.center[0]);
        int prescaleY = GameScreen.toScreenY(this.center[1]);
        int vbCornerX = GameScreen.width;
        int vbCornerY = GameScreen.height - Game.bottomBarHeight;
        int dx = prescaleX < 0 ? -prescaleX : prescaleX - vbCornerX;
        int dy = prescaleY < 0 ? -prescaleY : prescaleY - vbCornerY;
        int cls;
        // Computed once and cached in Battle. A 240 by 320 screen gives (560 * 100) / 560 / 10 *
        // 10 = 100 as the root's argument.
        if (Battle.barScale == 0) {
            Battle.barScale = Drawable.sqrtInt(((GameScreen.width + GameScreen.height) * 100) / 560 / 10 * 10);
        }
        // The arrow shrinks as the enemy gets farther off screen.
        int pipLen = (Drawable.sqrtInt(Math.max(0, 200 - Math.max(dx, dy))) * Battle.barScale) / Drawable.sqrtInt(200L);
        int ex;
        int ey;
        int bx;
        int by;
        // If the horizontal offset dominates, the arrow class is 3 (center left of the screen) or
        // 0. Otherwise it is 5 (center above) or 6. The clamps keep the arrow inside the view
        // above the bottom bar.
        if (dx > dy) {
            ex = prescaleX;
            ey = prescaleY;
            bx = Drawable.clamp(ex, 0, vbCornerX - pipLen);
            by = Drawable.clamp(ey - pipLen, 0, vbCornerY - (pipLen << 1));
            if (prescaleX < 0) {
                cls = 3;
            } else {
                cls = 0;
            }
        } else {
            ex = prescaleX - pipLen;
            ey = prescaleY;
            bx = Drawable.clamp(ex, 0, vbCornerX - (pipLen << 1));
            by = Drawable.clamp(ey, 0, vbCornerY - pipLen);
            if (prescaleY < 0) {
                cls = 5;
            } else {
                cls = 6;
            }
        }
        // The dark arrow is drawn first, then a smaller arrow in a second color is drawn over it,
        // shifted so the first shows as a border.
        g.setColor(0);
        Drawable.fillArrow(g, cls, bx, by, pipLen);
        g.setColor(0x0FFFFFF0);
        if (cls == 3 || cls == 0) {
            Drawable.fillArrow(g, cls, bx + 1, by + 2, pipLen - 2);
        } else {
            Drawable.fillArrow(g, cls, bx + 2, by + 1, pipLen - 2);
        }
    }

    /** Snap facing toward the tracked foe. */
    private void faceTarget() {
        if (this.trackedFoe == null) {
            return;
        }
        // At equal X it faces -1.
        if (this.posX < this.trackedFoe.posX) {
            this.setFacing(1);
        } else {
            this.setFacing(-1);
        }
    }

    /** Snap facing away from the tracked foe — for retreat behaviours. */
    private void faceAwayFromTarget() {
        if (this.trackedFoe == null) {
            return;
        }
        // At equal X it faces -1, the same as faceTarget.
        if (this.posX > this.trackedFoe.posX) {
            this.setFacing(1);
        } else {
            this.setFacing(-1);
        }
    }

    /** Override {@link Combatant#setState} to feed the recovery/rage timers. */
    final void setState(final int newState, final int power) {
        // The base state change runs first. State 3 then starts a 40-tick recovery, and state 9
        // blocks the calm-pressure branch for 150 ticks.
        super.setState(newState, power);
        if (newState == 3) {
            this.recoverTimer = 0;
        }
        if (newState == 9) {
            this.rageTimer = 0;
        }
    }

    /** Override {@link Combatant#takeHit} — plays a sound, lowers aggression and resets recoverTimer. */
    final boolean takeHit(final int power, final int attackerX, final int attackerY, final int knockback, final boolean direction, final int[] params) {
        boolean decayed;
        // A true result from the base call costs full aggression and plays sound 20 or 21.
        // Otherwise only 5 percent is lost and sound 32 plays. Either way, recovery restarts.
        if (decayed = super.takeHit(power, attackerX, attackerY, knockback, direction, params)) {
            this.adjustBody(1, power);
            SoundPlayer.requestPlay(Drawable.randomRange(20, 21), 0);
        } else {
            this.adjustBody(2, power);
            SoundPlayer.requestPlay(32, 0);
        }
        this.recoverTimer = 0;
        return decayed;
    }

    /**
     * Picks a random foe out of {@link #targets} that is not on this enemy's
     * team, trying up to 20 times; clears the tracked foe if none is found.
     */
    final void pickTarget() {
        int pick = Drawable.randomRange(0, this.targets.length - 1);
        // Re-rolls up to 20 times while the pick is null or on this enemy's team, stopping at the
        // first usable foe.
        for (int i = 20; i > 0 && (this.targets[pick] == null || (this.targets[pick] != null && this.isSameTeam(this.targets[pick]))); i--, pick = Drawable.randomRange(0, this.targets.length - 1)) {
        }
        // If the last pick is still unusable, the foe is cleared, and the AI then measures against
        // (0, 0).
        if (this.targets[pick] == null || this.isSameTeam(this.targets[pick])) {
            this.trackedFoe = null;
        } else {
            this.trackedFoe = this.targets[pick];
        }
    }

    /**
     * Override {@link Combatant#applyHit} — resets the flinch timer first.
     */
    final boolean applyHit(final int power, final int attackerX, final int attackerY, final int knockback, final boolean direction, final int[] params) {
        // The timer is reset before the base call, so even a hit the base rejects starts 200 ticks
        // of flinching.
        this.flinchTimer = 0;
        return super.applyHit(power, attackerX, attackerY, knockback, direction, params);
    }

    /** Override {@link Combatant#strikeTarget}; only delegates. */
    final void strikeTarget(final Combatant victim, final int power, final int attackerX, final int attackerY, final int knockback, final boolean direction, final int[] params) {
        super.strikeTarget(victim, power, attackerX, attackerY, knockback, direction, params);
    }

    /** Replaces this enemy in its slot with a random unit from {@link #spawnIds}. */
    final void respawn() {
        int entryId;
        Enemy newSpawn;
        // An entry of -1 empties the slot. A null result from spawnEnemy also leaves the slot
        // empty.
        if ((entryId = this.spawnIds[Drawable.randomRange(0, this.spawnIds.length - 1)]) != -1) {
            if ((newSpawn = Battle.spawnEnemy(this.slot, entryId, this.level)) != null) {
                Battle.assignTarget(this, newSpawn);
            }
            Battle.enemies[this.slot] = newSpawn;
        } else {
            Battle.enemies[this.slot] = null;
        }
    }

    /** Override {@link Combatant#relocate} — also switches to mode 3. */
    final void relocate() {
        // After relocating, the enemy restarts in mode 3 and picks a destination for that mode at
        // once.
        super.relocate();
        this.setMode(3);
        this.chooseDestination();
    }

}
