/*
 * Controls one player actor frame by frame. It turns key input into horizontal velocity, builds a
 * charge that advances direction, runs a jump arc in jumpHeight, and emits particles for hits,
 * pickups, landing and wobble. setSprites must run before initialize, because initialize selects
 * homeState and the hit-box sizes come from the sprite set. After that, update runs once per
 * frame: it calls super.update, moves the actor, then recomputes drawX/drawY and the edges leftX,
 * rightX, topY, bottomY, drawHeight and lowY, which the next frame's wall tests read. Most of the
 * state lives in bit flags on the actor, which the callers applyImpulse, onLand, beginBrake and
 * setCarried switch on and off.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Actor {
    /**
     * Set only by initialize when kind is 4. It selects the faster speeds, quarter-strength input
     * and friction, wind drift, charge easing and the wall bounce.
     */
    private boolean small;
    int posX;
    int direction;
    int maxCharge;
    /**
     * Added to charge each frame. A positive rate stops at maxCharge; the negative rate from
     * beginBrake drains charge toward zero.
     */
    private int chargeRate;
    int charge;
    int velX;
    int baseSpeed;
    private int fastSpeed;
    private int maxVelX;
    /**
     * True while the larger kind holds a direction key. It skips friction, and holding the same
     * direction again multiplies velX by 1.5 each frame.
     */
    private boolean bouncing;
    int halfWidth;
    private int bodyWidth;
    private int bodyHeight;
    int leftX;
    int rightX;
    int bottomY;
    int topY;
    int lowY;
    int drawHeight;
    /**
     * 0 means grounded and ready, a positive value counts frames aloft, and -1 marks the landing
     * frame before it returns to 0. applyState starts an unforced jump only at 0.
     */
    private int airTime;
    int jumpHeight;
    /**
     * Added to jumpHeight each frame while airborne. It usually drops by 1287 per frame and is
     * floored at -5120.
     */
    private int vertVel;
    private int gravity;
    private int stunTimer;
    /**
     * An odd value hides the sprite in paint, and it counts down by one per frame, so the sprite
     * blinks on alternate frames.
     */
    private int flashTimer;
    private int angle;
    private boolean wobbleEnabled;
    int wobble;
    static final int[][][] spriteFrames;
    /**
     * Scratch array for particle emitters. Each call site fills it just before emitting, so its
     * contents mean nothing between calls.
     */
    private int[] coords;
    /**
     * Indexed with Game.level - 1, so only levels 1 to 3 have an entry.
     */
    private static final int[][][] frameSets;
    int offsetX;
    /**
     * Set to 140 when carried with a returnState and counted down in update. At 0 the actor
     * reverts to homeState.
     */
    private int returnTimer;
    private AnimationSet homeState;
    private AnimationSet returnState;
    private int respawnTimer;
    private static int effectRadiusA;
    private static int effectRadiusB;
    private static int blinkRate;
    private static int stunBlinkRate;

    PlayerSprite() {
        this.wobbleEnabled = true;
        this.bodyWidth = 1536;
        this.coords = new int[4];
    }

    final void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    final void resetState(final boolean immediate) {
        this.applyState(true, false);
    }

    /**
     * A normal jump starts only when flag 2097152 is clear and airTime is 0, unless holding forces
     * it. Otherwise, if flag 1024 is set near the apex, it gives a single extra lift of 5120. The
     * instant path is the knock-up from applyImpulse.
     */
    private void applyState(final boolean holding, final boolean instant) {
        if ((!this.hasFlag(2097152) && this.airTime == 0) || holding) {
            if (this.currentSprite == this.homeState && !instant) {
                this.playAnimation(5, false, false);
            }
            if (this.jumpHeight < 0) {
                this.jumpHeight = 0;
            }
            this.airTime = 0;
            // A damage knock-up launches at 3754, while a normal jump uses gravity (6436, or 6931
            // for the small kind). The 1048576 flag set next makes update skip the apex stun for
            // knock-ups.
            this.vertVel = (instant ? 3754 : this.gravity);
            this.setFlag(1048576, instant);
            this.setFlag(2097152, true);
            // Clears both 1024 and 2048 (3072 = 1024 + 2048), so the extra lift can be earned
            // again during this new jump.
            this.setFlag(3072, false);
        }
        else if (this.hasFlag(1024)) {
            if (this.currentSprite == this.homeState) {
                this.playAnimation(6, false, false);
            }
            this.setFlag(2048, true);
            this.setFlag(1024, false);
            this.vertVel = 5120;
        }
    }

    // Sums a step sequence shrinking by 1287 per step; kind 4 uses a larger start and skips the second run.
    static int sumSteps(final int kind, boolean withSecondRun) {
        int total = 0;
        // With flag 65536 clear, update subtracts 1287 before adding vertVel, so a 6436 launch
        // first climbs 5149. The steps are 5149, 3862, 2575, 1288, 1 for an apex of 12875; for the
        // small kind 6931 - 1287 gives 5644.
        int step = 5149;
        if (kind == 4) {
            step = 5644;
            withSecondRun = false;
        }
        for (; step > 0; step -= 1287) {
            total += step;
        }
        // The second run matches the 5120 extra lift from applyState: 5120 + 3833 + 2546 + 1259 =
        // 12758.
        if (withSecondRun) {
            for (int i = 5120; i > 0; i -= 1287) {
                total += i;
            }
        }
        return total;
    }

    // Resets the actor state while keeping the current flags.
    private void restartAnim() {
        final int h = this.flags;
        this.reset();
        this.setFlag(h, true);
    }

    /**
     * Only the small kind rebounds, reversing at 75%: velX 4000 becomes -3000. The larger kind is
     * only pinned at the wall.
     */
    final void bounceVelocity() {
        if (this.small) {
            this.velX = -this.velX * 75 / 100;
        }
    }

    final void onLand() {
        // 49152 is 32768 + 16384. Clearing both re-enables input and the physics block in update.
        this.setFlag(49152, false);
        if (this.small) {
            this.slideOff();
        }
        else if (this.currentSprite == this.homeState) {
            this.playAnimation(8, false, false);
        }
    }

    private void slideOff() {
        super.facing = 0;
        // maxCharge 1280 gives a rate of 42 per frame for the small kind (about 31 frames to full)
        // and 128 for the other (10 frames). When charge reaches maxCharge, update switches
        // animation 1 to 2.
        this.chargeRate = this.maxCharge / (this.small ? 30 : 10);
        if (this.currentSprite == this.homeState) {
            this.playAnimation(1, true, false);
        }
    }

    final void beginBrake() {
        // -128 per frame empties a full 1280 charge in 10 frames. update then clamps charge to 0
        // and decides how the braking ends.
        this.chargeRate = -this.maxCharge / 10;
        if (this.hasFlag(524288)) {
            this.stunTimer = 0;
            this.setFlag(524288, false);
        }
        // Flag 16384 blocks the input section of update and the jump key until the brake finishes.
        this.setFlag(16384, true);
    }

    private void setFlashTimer(final int ticks) {
        // Keeps the current low bit, so the blink phase carries over: a flashTimer of 5 with 6
        // ticks gives 7.
        this.flashTimer = ticks + (this.flashTimer & 0x1);
    }

    final void setPosX(final int dx) {
        this.posX = dx;
    }

    final void setDirection(final int direction) {
        this.direction = direction;
    }

    final void initialize(final int index, final int kind) {
        this.reset();
        // homeState must already be set by setSprites, or currentSprite becomes null here.
        this.currentSprite = this.homeState;
        this.offsetX = 0;
        this.small = (kind == 4);
        this.wobbleEnabled = this.small;
        // The small kind uses base 2252, fast 4504 and cap 4505. The other kind uses base 1126 for
        // both base and fast, with cap 3003.
        this.baseSpeed = (this.small ? 2252 : 1126);
        this.maxVelX = (this.small ? 4505 : 3003);
        this.fastSpeed = (this.small ? (this.baseSpeed << 1) : this.baseSpeed);
        this.gravity = (this.small ? 6931 : 6436);
        this.maxCharge = 1280;
        this.charge = 0;
        this.chargeRate = 0;
        this.velX = 0;
        this.flashTimer = 0;
        this.playAnimation(0, true, false);
        // Flag 32768 disables movement in update until onLand clears it.
        this.setFlag(32768, true);
        this.jumpHeight = 0;
        this.vertVel = 0;
        this.airTime = 0;
        final int offsetX = 0;
        this.offsetX = offsetX;
    }

    final void paint(final Graphics graphics, final int x, final int y) {
        // Flag 1 hides everything, shadow included; update sets it partway through the death
        // sequence.
        if (this.hasFlag(1)) {
            return;
        }
        // The small kind casts a shadow only while airborne. The shadow's x is mirrored within the
        // frame when facing is 2.
        if (!this.small || this.hasFlag(2097152)) {
            final short[] bounds = this.frameBounds();
            int shadowX = bounds[0] + bounds[2] / 2;
            if (super.facing == 2) {
                shadowX = this.frameWidth() - shadowX;
            }
            Game.drawShadow(graphics, x + shadowX, bounds[2], Util.shadowOffset(this.jumpHeight) - this.offsetX, false);
        }
        if (this.flashTimer != 0 && (this.flashTimer & 0x1) != 0x0) {
            return;
        }
        // While bobbing on the ground, the sprite is drawn wobble lower, and the clip height of
        // frame bottom minus wobble cuts off the shifted lower edge.
        final boolean clipped = this.wobble > 0 && this.jumpHeight == 0;
        if (clipped) {
            final short[] rect = this.currentSprite.frameRect(this.frameIndex());
            GameCanvas.beginClip(graphics, x, y, this.currentSprite.layers[2], rect[1] + rect[3] - this.wobble);
        }
        super.paint(graphics, x, y + this.wobble);
        if (clipped) {
            GameCanvas.endClip(graphics, true);
        }
    }

    final void update() {
        super.update();
        final Stage stage = Game.stage;
        // Movement input is read only when neither 16384 nor 32768 is set and charge is positive;
        // otherwise bouncing is reset so friction applies.
        if (!this.hasAnyFlag(49152)) {
            if (this.charge > 0) {
                if ((GameCanvas.keysPressed() & 0xE00002) != 0x0 && !this.hasFlag(16384)) {
                    this.applyState(false, false);
                }
                // This pressed mask cancels the apex stun early.
                if ((GameCanvas.keysPressed() & 0x38000040) != 0x0 && this.hasFlag(524288)) {
                    this.setFlag(524288, false);
                }
                // The arena edges are at ±22528. Left input is accepted while rightX is still
                // right of the left edge.
                if ((GameCanvas.keysHeld() & 0x9200004) != 0x0 && this.rightX > -22528) {
                    if (this.small) {
                        // The small kind accelerates by a quarter step: airborne with fastSpeed
                        // 4504, that adds 1126 per frame until the clamp at 4505.
                        this.velX -= (this.hasFlag(2097152) ? this.fastSpeed : this.baseSpeed) * (this.small ? 25 : 100) / 100;
                        super.facing = 0;
                        if (this.currentSprite == this.homeState) {
                            if (this.lastPlayTime != this.currentSprite.animations[8]) {
                                this.playAnimation(8, false, false);
                            }
                        }
                    }
                    else {
                        if (this.bouncing && this.velX < 0) {
                            this.velX = this.velX * 150 / 100;
                        }
                        else {
                            this.velX = -(this.hasFlag(2097152) ? this.fastSpeed : this.baseSpeed);
                        }
                        this.bouncing = true;
                    }
                }
                else if ((GameCanvas.keysHeld() & 0x24800020) != 0x0 && this.rightX < 22528) {
                    if (this.small) {
                        this.velX += (this.hasFlag(2097152) ? this.fastSpeed : this.baseSpeed) * (this.small ? 25 : 100) / 100;
                        super.facing = 2;
                        if (this.currentSprite == this.homeState) {
                            if (this.lastPlayTime != this.currentSprite.animations[9]) {
                                this.playAnimation(9, false, false);
                            }
                        }
                    }
                    else {
                        if (this.bouncing && this.velX > 0) {
                            this.velX = this.velX * 150 / 100;
                        }
                        else {
                            this.velX = (this.hasFlag(2097152) ? this.fastSpeed : this.baseSpeed);
                        }
                        this.bouncing = true;
                    }
                }
                else {
                    this.bouncing = false;
                }
            }
            else {
                this.bouncing = false;
            }
        }
        else {
            this.bouncing = false;
        }
        // All motion, charge and jump physics below are skipped while flag 32768 is set.
        if (!this.hasFlag(32768)) {
            if (this.small) {
                if (this.hasFlag(16384) && !this.hasFlag(4194304)) {
                    this.velX += this.baseSpeed / 2 * 25 / 100;
                    super.facing = 2;
                    if (this.currentSprite == this.homeState) {
                        if (this.lastPlayTime != this.currentSprite.animations[9]) {
                            this.playAnimation(9, false, false);
                        }
                    }
                }
                if (!this.hasFlag(2097152)) {
                    this.velX += stage.windX * (this.small ? 25 : 100) / 100;
                }
            }
            if (this.chargeRate != 0) {
                this.charge += this.chargeRate;
                if (this.chargeRate > 0 && this.charge >= this.maxCharge) {
                    this.charge = this.maxCharge;
                    this.chargeRate = 0;
                    if (this.currentSprite == this.homeState) {
                        if (this.lastPlayTime == this.currentSprite.animations[1]) {
                            this.playAnimation(2, true, false);
                        }
                    }
                }
            }
            else if (this.small && !this.hasFlag(2097152)) {
                this.charge += (stage.waterLevel - this.charge) / 20;
            }
            // Edges from the previous frame that lie outside the walls force velX back inward at
            // base speed.
            if (this.charge > 0) {
                if (this.leftX < -22528) {
                    this.velX = this.baseSpeed;
                }
                else if (this.rightX > 22528) {
                    this.velX = -this.baseSpeed;
                }
            }
            this.velX = Util.clamp(this.velX, -this.maxVelX, this.maxVelX);
            // The test uses the edge predicted after the move. The pin puts leftX (or rightX)
            // exactly on the wall, because edges are posX ± halfWidth/2.
            if (this.velX < 0 && this.leftX + this.velX < -22528) {
                this.posX = -22528 + this.halfWidth / 2;
                this.bounceVelocity();
            }
            else if (this.velX > 0 && this.rightX + this.velX > 22528) {
                this.posX = 22528 - this.halfWidth / 2;
                this.bounceVelocity();
            }
            else if (this.velX != 0) {
                this.posX += this.velX;
            }
            // Once a brake empties the charge, direction stops advancing. Unless the death flag is
            // set, the exit waits for the small kind to reach the right wall, or for the larger
            // kind to turn toward actor 0 and then see buttons 128/256.
            if (this.hasFlag(16384) && this.charge <= 0) {
                this.charge = 0;
                if (!this.hasFlag(4194304)) {
                    if (this.small) {
                        if (this.posX >= 22528 - this.halfWidth / 2) {
                            this.swapFlags(32768, 16384);
                        }
                    }
                    else if (!this.hasFlag(2097152)) {
                        if (this.lastPlayTime != this.currentSprite.animations[9]) {
                            super.facing = ((Actor) Game.actors[0]).facing;
                            this.playAnimation(9, false, false);
                        }
                        else if (this.checkButtons(128, 256)) {
                            this.swapFlags(32768, 16384);
                        }
                    }
                }
            }
            else {
                // direction advances by charge every frame, so a full charge of 1280 moves
                // direction, and therefore topY, by 1280.
                this.direction += this.charge;
            }
            if (!this.bouncing) {
                // With factor 100, the larger kind stops dead. The small kind keeps three quarters
                // per frame: 4000 becomes 3000.
                this.velX -= this.velX * (this.small ? 25 : 100) / 100;
            }
            if (this.hasFlag(2097152)) {
                if (this.hasFlag(524288)) {
                    if (this.stunTimer <= 0) {
                        this.setFlag(524288, false);
                    }
                    else {
                        --this.stunTimer;
                    }
                }
                // With flag 65536, reaching the apex (unless it came from a knock-up) plays sound
                // 8 and stuns for 25 frames, during which the fall grows only 12 per frame, so the
                // actor hangs.
                if (this.hasFlag(65536)) {
                    if (this.vertVel > 0) {
                        this.vertVel -= 1287;
                        if (!this.hasFlag(1048576) && this.vertVel <= 0) {
                            Game.playSound(8);
                            this.vertVel = 0;
                            this.setFlag(524288, true);
                            this.stunTimer = 25;
                        }
                    }
                    else {
                        if (this.hasFlag(524288)) {
                            this.vertVel -= 12;
                        }
                        else {
                            this.vertVel -= 1287;
                        }
                    }
                }
                else {
                    this.vertVel -= 1287;
                }
                if (this.vertVel < -5120) {
                    this.vertVel = -5120;
                }
                this.jumpHeight += this.vertVel;
                // Landing clears 2097152, 1048576 and 1024 (3146752). airTime -1 delays the next
                // unforced jump by one frame, and the small kind sets 8192 for the landing
                // particles emitted below.
                if (this.jumpHeight <= 0) {
                    if (this.currentSprite == this.homeState) {
                        this.playAnimation(2, true, false);
                    }
                    this.jumpHeight = 0;
                    this.airTime = -1;
                    this.setFlag(3146752, false);
                    if (this.small) {
                        this.setFlag(8192, true);
                    }
                }
                else {
                    if (this.small) {
                        if (this.small) {
                        }
                    }
                    else {
                        // The extra-lift window is open only while |vertVel| < 5120 and neither
                        // 65536 nor 2048 is set.
                        this.setFlag(1024, !this.hasAnyFlag(67584) && this.vertVel > -5120 && this.vertVel < 5120);
                    }
                    ++this.airTime;
                }
            }
            else if (this.airTime < 0) {
                ++this.airTime;
            }
        }
        if (this.hasFlag(65536)) {
            int[][] array;
            int rate;
            if (this.hasFlag(524288)) {
                // The stun trail fades with the timer: a stunTimer of 10 gives 255*10/25 = 102 in
                // every channel.
                array = new int[][] { { 255 * this.stunTimer / 25, 255 * this.stunTimer / 25, 255 * this.stunTimer / 25 }, { 255 * this.stunTimer / 25, 255 * this.stunTimer / 25, 255 * this.stunTimer / 25 } };
                rate = PlayerSprite.stunBlinkRate;
            }
            else {
                array = Particles.trailPalette;
                rate = PlayerSprite.blinkRate;
            }
            this.fillBounds(this.drawX, this.drawY, this.coords);
            Particles.emit(10, array, rate, this.coords, 0, 0);
        }
        if (this.hasFlag(262144)) {
            // Sparks start within ±4 of the centre and run 5 to 8 units in random diagonal
            // directions.
            final int sparkX = this.centerX() + Util.toPixels(Util.randomRange(-4, 4));
            final int sparkY = this.centerY() + Util.toPixels(Util.randomRange(-4, 4));
            Particles.emitLine(1, 16777215, sparkX, sparkY, sparkX + Util.toPixels(Util.randomRange(5, 8) * (Util.randomBoolean() ? 1 : -1)), sparkY + Util.toPixels(Util.randomRange(5, 8) * (Util.randomBoolean() ? 1 : -1)), 1, 1);
        }
        if (this.hasFlag(131072)) {
            if (this.returnTimer <= 0) {
                this.setCarried(false);
            }
            else {
                --this.returnTimer;
            }
            // When 20 frames remain, the flash timer is set so the sprite blinks until it reverts.
            if (this.returnTimer == 20) {
                this.setFlashTimer(this.returnTimer);
            }
        }
        // Death is read from actor 0 as a Vessel, with health clamped at 0. The brake, a 15-frame
        // flash and a 40-frame countdown then run together.
        if (!this.hasFlag(4194304) && ((Vessel)Game.actors[0]).health <= 0) {
            ((Vessel)Game.actors[0]).health = 0;
            this.setFlag(4194304, true);
            this.beginBrake();
            this.setFlashTimer(15);
            this.respawnTimer = 40;
        }
        if (this.hasFlag(4194304)) {
            // At 25, the moment the 15-frame flash ends, a burst plays and flag 1 hides the
            // sprite. At 0, swapFlags ends the sequence.
            if (this.respawnTimer == 25) {
                Particles.burst(this, 10, 0, 1);
                this.setFlag(1, true);
            }
            if (this.respawnTimer > 0) {
                --this.respawnTimer;
            }
            else {
                this.swapFlags(32768, 16384);
            }
        }
        this.drawX = this.posX - this.width() / 2;
        // The vertical position follows actor 0's altitude plus the scroll, converted to pixels,
        // then is lifted by jumpHeight.
        this.drawY = GameCanvas.groundY - Util.toPixels(Game.actors[0].altitude + Game.scrollY) - this.jumpHeight;
        // The landing dust is emitted once between anchors 0 and 1, because 8192 is cleared right
        // after.
        if (this.hasFlag(8192) && this.currentSprite.anchors != null && this.currentSprite.anchors.length >= 2) {
            this.coords[0] = this.drawX + Util.toPixels(this.currentSprite.anchors[0][0]);
            this.coords[1] = this.drawY + Util.toPixels(this.currentSprite.anchors[0][1]);
            this.coords[2] = this.drawX + Util.toPixels(this.currentSprite.anchors[1][0]);
            this.coords[3] = this.drawY + Util.toPixels(this.currentSprite.anchors[1][1]);
            Particles.emit(7, PlayerSprite.frameSets[Game.level - 1], 40, this.coords, 0, 0);
            this.setFlag(8192, false);
        }
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }
        if (this.wobbleEnabled) {
            // angle advances 50 degrees per frame modulo 360. On the ground, two streams emit from
            // anchor pairs 0–1 and 2–3 with x velocities -500 and +500 shifted by the wind.
            this.wobble = Util.sin(this.angle) * 3 >> 8;
            this.angle = (this.angle + 50) % 360;
            if (!this.hasFlag(2097152) && !this.hasFlag(1) && this.currentSprite.anchors != null && this.currentSprite.anchors.length >= 4) {
                final int wobblePixels = Util.toPixels(this.wobble);
                this.coords[0] = this.drawX + Util.toPixels(this.currentSprite.anchors[0][0]);
                this.coords[1] = this.drawY + wobblePixels + Util.toPixels(this.currentSprite.anchors[0][1]);
                this.coords[2] = this.drawX + Util.toPixels(this.currentSprite.anchors[1][0]);
                this.coords[3] = this.drawY + wobblePixels + Util.toPixels(this.currentSprite.anchors[1][1]);
                Particles.emit(6, PlayerSprite.frameSets[Game.level - 1], (6 + this.wobble) / 2, this.coords, -500 + stage.windX, 500);
                this.coords[0] = this.drawX + Util.toPixels(this.currentSprite.anchors[2][0]);
                this.coords[1] = this.drawY + wobblePixels + Util.toPixels(this.currentSprite.anchors[2][1]);
                this.coords[2] = this.drawX + Util.toPixels(this.currentSprite.anchors[3][0]);
                this.coords[3] = this.drawY + wobblePixels + Util.toPixels(this.currentSprite.anchors[3][1]);
                Particles.emit(6, PlayerSprite.frameSets[Game.level - 1], (6 + this.wobble) / 2, this.coords, 500 + stage.windX, 500);
            }
        }
        else {
            this.wobble = 0;
            this.angle = 0;
        }
        // These edges feed next frame's wall tests. The span from leftX to rightX is the full
        // halfWidth, and bottomY is 1536 past direction.
        this.leftX = this.posX - this.halfWidth / 2;
        this.rightX = this.leftX + this.halfWidth;
        this.bottomY = (this.topY = this.direction) + this.bodyWidth;
        this.lowY = (this.drawHeight = this.jumpHeight) + this.bodyHeight;
        if (this.currentSprite == this.homeState && !this.hasFlag(4194304)) {
            if (this.lastPlayTime == this.currentSprite.animations[8]) {
                // The return skips the idle and lean handling for this frame, so slideOff's
                // animation 1 is not overridden.
                if (this.checkButtons(128, 256)) {
                    this.slideOff();
                    return;
                }
            }
            if (this.hasFlag(32768) && this.lastPlayTime != this.currentSprite.animations[0]) {
                this.playAnimation(0, true, false);
            }
            else {
                if (!this.hasFlag(2097152) && this.checkButtons(128, 256)) {
                    this.playAnimation(2, true, false);
                }
                if (!this.hasFlag(2097152)) {
                    if (this.lastPlayTime == this.currentSprite.animations[2] || this.lastPlayTime == this.currentSprite.animations[3] || this.lastPlayTime == this.currentSprite.animations[4]) {
                        // Past ±7509 the lean pose is chosen by setting lastPlayTime directly,
                        // which switches between animations 2, 3 and 4 without calling
                        // playAnimation.
                        if (this.posX > 7509) {
                            this.lastPlayTime = this.currentSprite.animations[4];
                        }
                        else if (this.posX < -7509) {
                            this.lastPlayTime = this.currentSprite.animations[3];
                        }
                        else {
                            this.lastPlayTime = this.currentSprite.animations[2];
                        }
                    }
                }
            }
        }
    }

    /**
     * Must run before initialize. The hit box at index 1 supplies the width used for the edges and
     * the height added to drawHeight.
     */
    final void setSprites(final AnimationSet currentSprite, final AnimationSet returnState) {
        this.returnState = returnState;
        this.homeState = currentSprite;
        this.currentSprite = currentSprite;
        this.restartAnim();
        this.halfWidth = Util.toPixels(this.currentSprite.hitBox(1)[2]);
        this.bodyHeight = Util.toPixels(this.currentSprite.hitBox(1)[3]);
    }

    /**
     * After this, setCarried(false) no longer restores a sprite; setSprites must run again before
     * the actor is used.
     */
    final void detach() {
        this.currentSprite = null;
        this.lastPlayTime = null;
        this.returnState = null;
        this.homeState = null;
    }

    final void applyImpulse(final int amount) {
        if (amount < 0) {
            // Damage is ignored while Util.player has 262144 or this actor is braking. The
            // knock-up runs even when carried, but a carried actor then takes no damage.
            if (Util.player.hasFlag(262144) || this.hasFlag(16384)) {
                return;
            }
            this.applyState(false, true);
            if (this.hasFlag(131072)) {
                return;
            }
            int scaled = amount;
            // Difficulty 0 halves the damage and difficulty 2 doubles it: -10 becomes -5 or -20.
            if (Game.difficulty == 0) {
                scaled = scaled * 50 / 100;
            }
            else if (Game.difficulty == 2) {
                scaled = scaled * 200 / 100;
            }
            Game.actors[0].addEnergy(scaled);
            if (Game.stage.mode == 2) {
                Stage.markHit(this.centerX(), this.centerY());
            }
            GameCanvas.vibrate(6);
            this.setFlashTimer(6);
            this.playAnimation(7, false, false);
            Game.refreshHud();
            this.fillBounds(this.drawX, this.drawY, this.coords);
            Particles.emit(0, Particles.hitPalette, PlayerSprite.effectRadiusB, this.coords, 0, 0);
            Particles.emit(4, Particles.hitPalette, Particles.hitAmount, this.coords, 0, 0);
        }
        else if (amount > 0) {
            // Healing goes to every actor in Game.actors; an amount of zero does nothing at all.
            for (int i = 0; i < Game.actors.length; ++i) {
                Game.actors[i].addEnergy(amount);
            }
            Game.refreshHud();
            if (amount > 0) {
                this.fillBounds(this.drawX, this.drawY, this.coords);
                Particles.emit(1, Particles.healPalette, PlayerSprite.effectRadiusA, this.coords, 0, 0);
            }
        }
    }

    final void onBonus(final int amount) {
        // The bonus is added for any amount, but particles and the HUD refresh happen only for a
        // positive one.
        Progress.addBonus(amount);
        if (amount > 0) {
            this.fillBounds(this.drawX, this.drawY, this.coords);
            Particles.emit(1, Particles.bonusPalette, PlayerSprite.effectRadiusA, this.coords, 0, -1000);
            Game.refreshHud();
        }
    }

    final boolean tryUseItem(final int item) {
        final boolean collected;
        if (collected = Progress.collectItem(item)) {
            this.fillBounds(this.drawX, this.drawY, this.coords);
            // item must be 1 to 5 to index spriteFrames. Effects run only when collectItem reports
            // success.
            Particles.emit(1, PlayerSprite.spriteFrames[item - 1], PlayerSprite.effectRadiusA, this.coords, 0, 300);
            Game.refreshHud();
        }
        return collected;
    }

    final void onScore() {
        ++Progress.score;
        this.fillBounds(this.drawX, this.drawY, this.coords);
        Particles.emit(1, Particles.scorePalette, PlayerSprite.effectRadiusA, this.coords, 0, -1000);
        Stage.scoreChanged();
        Game.refreshHud();
    }

    final void setCarried(final boolean carried) {
        // With a returnState, carrying swaps the sprite set and starts the 140-frame countdown.
        // Releasing restores homeState with animation 6 in the air or 2 on the ground.
        this.setFlag(131072, carried);
        if (carried) {
            Game.playSound(6);
            Game.refreshHud();
            if (this.returnState != null) {
                this.currentSprite = this.returnState;
                this.restartAnim();
                this.playAnimation(0, true, false);
                this.returnTimer = 140;
            }
        }
        else if (!carried && this.homeState != null) {
            this.currentSprite = this.homeState;
            this.restartAnim();
            if (this.hasFlag(2097152)) {
                this.playAnimation(6, false, false);
            }
            else {
                this.playAnimation(2, true, false);
            }
        }
    }

    static {
        spriteFrames = new int[][][] { Particles.itemPalette1, Particles.itemPalette2, Particles.itemPalette3, Particles.itemPalette4, Particles.itemPalette5 };
        frameSets = new int[][][] { Particles.levelPalette1, Particles.levelPalette2, Particles.levelPalette3 };
        // Math.min gives 15, 15, 1 and 7 here.
        PlayerSprite.effectRadiusA = Math.min(40, 15);
        PlayerSprite.effectRadiusB = Math.min(60, 15);
        PlayerSprite.blinkRate = Math.min(6, 1);
        PlayerSprite.stunBlinkRate = Math.min(30, 7);
    }
}
