/*
 * Simulates one player entity frame by frame. update() reads held keys and status codes from
 * Screen to set horizontal velocity, adds a charge value to posY, runs a jump arc in altitude,
 * keeps the body within ±16384, and finally derives the draw position and hit box.
 * initialize(type) selects the variant: type 4 is heavy, with gradual acceleration, friction and
 * drift from the sequence camera, while every other type sets its velocity directly. setStates
 * supplies the two sprites that update and paint dereference. The event methods change game stats
 * and spawn particles inside the shared effectBounds rectangle.
 */
import javax.microedition.lcdui.Graphics;

public final class Player extends Entity {
   /**
    * Set only by initialize for type 4; it selects damped movement, a slower charge ramp, bouncing
    * at the edges and camera drift.
    */
   private boolean heavy;
   int posX;
   int posY;
   int maxCharge;
   /**
    * Per-frame change of charge. startCharge makes it positive until charge reaches maxCharge;
    * startDecay makes it negative.
    */
   private int chargeRate;
   /**
    * Added to posY every frame in the movement block until a decay ends, so it acts as a vertical
    * speed rather than a stored amount.
    */
   int charge;
   int velX;
   int baseSpeed;
   private int boostSpeed;
   private int maxSpeed;
   private boolean thrusting;
   int spriteWidth;
   private int hitHeight = 1536;
   private int spriteHeight;
   /**
    * left, right, top and bottom are recomputed at the end of update, so the next frame's input
    * limits test the previous position.
    */
   int left;
   int right;
   int bottom;
   int top;
   int drawTop;
   int drawAltitude;
   /**
    * Counts frames spent above ground. Landing sets it to -1 and the next frame returns it to 0,
    * so enterState refuses an unforced jump for one frame.
    */
   private int airFrames;
   int altitude;
   /**
    * Added to altitude every airborne frame, and reduced by 936 per frame as gravity.
    */
   private int verticalSpeed;
   private int jumpSpeed;
   private int flashTimer;
   private int blinkTimer;
   private int pulseAngle;
   private boolean pulseEnabled = true;
   int pulseOffset;
   static final int[][][] skillEffects;
   /**
    * Shared scratch rectangle of four ints; every particle call overwrites it just before use.
    */
   private int[] effectBounds = new int[4];
   private static final int[][][] characterFrames;
   int lift;
   private int respawnTimer;
   private Sprite mainState;
   private Sprite altState;
   private int countdown;
   private static int effectSize;
   private static int burstSize;
   private static int dimLevel;
   private static int brightLevel;

   final void setLift(int lift) {
      this.lift = lift;
   }

   final void resetState() {
      this.enterState(true, false);
   }

   /**
    * With force false and the entity still in the air or just landed, the only possible change is
    * a second push, given only while bit 1024 is set: it moves the bits to 2048 and sets
    * verticalSpeed to 3723. Otherwise a new jump starts, at 2730 when fast or at jumpSpeed when
    * not. For example, jumpSpeed 4681 with gravity 936 peaks after five frames (4681 - 5*936 = 1).
    */
   private void enterState(boolean force, boolean fast) {
      if ((this.isFlagSet(2097152) || this.airFrames != 0) && !force) {
         if (this.isFlagSet(1024)) {
            if (this.sprite == this.mainState) {
               this.setAnimation(6, false, false);
            }

            this.setFlag(2048, true);
            this.setFlag(1024, false);
            this.verticalSpeed = 3723;
         }
      } else {
         if (this.sprite == this.mainState && !fast) {
            this.setAnimation(5, false, false);
         }

         if (this.altitude < 0) {
            this.altitude = 0;
         }

         this.airFrames = 0;
         this.verticalSpeed = fast ? 2730 : this.jumpSpeed;
         this.setFlag(1048576, fast);
         this.setFlag(2097152, true);
         // 3072 is 2048 | 1024, so any earlier second-push state is cleared when a new jump
         // starts.
         this.setFlag(3072, false);
      }

   }

   /**
    * Totals the rise of a jump whose speed drops by 936 per frame. Mode 0 gives
    * 3745+2809+1873+937+1 = 9365, and extra adds the 3723 push: 3723+2787+1851+915 = 9276. Mode 4
    * starts at 4105 and ignores extra.
    */
   static int sumSteps(int mode, boolean extra) {
      int sum = 0;
      int step = 3745;
      if (mode == 4) {
         step = 4105;
         extra = false;
      }

      while(step > 0) {
         sum += step;
         step -= 936;
      }

      if (extra) {
         for(int extraStep = 3723; extraStep > 0; extraStep -= 936) {
            sum += extraStep;
         }
      }

      return sum;
   }

   /**
    * Re-applies, after reset(), the flag bits that were held before it, so a sprite swap does not
    * lose the state bits.
    */
   private void refreshState() {
      int saved = this.flags;
      this.reset();
      this.setFlag(saved, true);
   }

   final void bounceOff() {
      if (this.heavy) {
         // Reverses velocity and keeps 75%: 2000 becomes -1500. The light variant keeps its
         // velocity.
         this.velX = -this.velX * 75 / 100;
      }

   }

   final void onRelease() {
      // 49152 is 32768 | 16384, the two bits that lock out input in update.
      this.setFlag(49152, false);
      if (this.heavy) {
         this.startCharge();
      } else if (this.sprite == this.mainState) {
         // The light variant starts charging later, when animation 8 finishes (see the end of
         // update).
         this.setAnimation(8, false, false);
      }

   }

   private void startCharge() {
      super.facing = 0;
      // Heavy ramps at 1280/30 = 42 per frame, reaching the cap in about 31 frames. Light ramps at
      // 128 per frame, taking 10 frames.
      this.chargeRate = this.maxCharge / (this.heavy ? 30 : 10);
      if (this.sprite == this.mainState) {
         this.setAnimation(1, true, false);
      }

   }

   final void startDecay() {
      // With maxCharge 1280, charge falls by 128 per frame. Setting 16384 makes update finish the
      // run once charge reaches 0.
      this.chargeRate = -this.maxCharge / 10;
      if (this.isFlagSet(524288)) {
         this.flashTimer = 0;
         this.setFlag(524288, false);
      }

      this.setFlag(16384, true);
   }

   // Keeps the lowest bit so a running blink stays in phase.
   private void setBlinkTimer(int timer) {
      // Adding the old low bit keeps the parity test in paint in step.
      this.blinkTimer = timer + (this.blinkTimer & 1);
   }

   final void setPosX(int x) {
      this.posX = x;
   }

   final void setPosY(int y) {
      this.posY = y;
   }

   final void initialize(int type) {
      this.reset();
      this.sprite = this.mainState;
      this.lift = 0;
      this.heavy = type == 4;
      this.pulseEnabled = this.heavy;
      this.baseSpeed = this.heavy ? 1638 : 819;
      this.maxSpeed = this.heavy ? 3276 : 2184;
      // Heavy gets twice its base speed in the air (3276). Light uses 819 both on the ground and
      // in the air.
      this.boostSpeed = this.heavy ? this.baseSpeed << 1 : this.baseSpeed;
      this.jumpSpeed = this.heavy ? 5041 : 4681;
      this.maxCharge = 1280;
      this.charge = 0;
      this.chargeRate = 0;
      this.velX = 0;
      this.blinkTimer = 0;
      this.setAnimation(0, true, false);
      // While 32768 is set, the whole movement block in update is skipped.
      this.setFlag(32768, true);
      this.altitude = 0;
      this.verticalSpeed = 0;
      this.airFrames = 0;
      this.lift = 0;
   }

   final void paint(Graphics graphics, int x, int y) {
      // Flag 1 hides the entity entirely. The countdown in update sets it.
      if (!this.isFlagSet(1)) {
         if (!this.heavy || this.isFlagSet(2097152)) {
            short[] bounds;
            int offsetX = (bounds = this.getFrameRect())[0] + bounds[2] / 2;
            // Facing 2 mirrors the frame, so the shadow centre is measured from the other edge.
            if (super.facing == 2) {
               offsetX = this.getFrameWidth() - offsetX;
            }

            GameState.drawShadow(graphics, x + offsetX, bounds[2], Entity2.scaleHeight(this.altitude) - this.lift, false);
         }

         // While blinkTimer is non-zero, only even values draw, which makes the sprite flicker.
         if (this.blinkTimer == 0 || (this.blinkTimer & 1) == 0) {
            boolean pulseDraw = this.pulseOffset > 0 && this.altitude == 0;
            if (pulseDraw) {
               short[] bounds = this.sprite.getFrame(this.getFrameIndex());
               int pulseY = bounds[1] + bounds[3];
               // The clip height is the frame's bottom edge minus pulseOffset, so the part of the
               // shifted drawing below that line is cut off.
               Screen.beginClip(graphics, x, y, this.sprite.dimensions[2], pulseY - this.pulseOffset);
            }

            super.paint(graphics, x, y + this.pulseOffset);
            if (pulseDraw) {
               Screen.endClip(graphics, true);
            }
         }
      }

   }

   /**
    * Runs in this order: input, movement and physics, effects, timers, then draw position and hit
    * box. The limits checked during input therefore come from the previous frame.
    */
   final void update() {
      super.update();
      GameCollectSequence sequence = GameState.sequence;
      // Input is read only while neither lock bit is set and charge is positive.
      if (!this.hasAnyFlag(49152) && this.charge > 0) {
         if ((Screen.getStatusCode() & 14680066) != 0 && !this.isFlagSet(16384)) {
            this.enterState(false, false);
         }

         if ((Screen.getStatusCode() & 939524160) != 0 && this.isFlagSet(524288)) {
            this.setFlag(524288, false);
         }

         if ((Screen.getHeldKeys() & 153092100) != 0 && this.left > -16384) {
            if (this.heavy) {
               // Heavy adds 25% of its speed each frame the key is held, for example 1638*25/100 =
               // 409. The clamp below caps the result.
               this.velX -= (this.isFlagSet(2097152) ? this.boostSpeed : this.baseSpeed) * (this.heavy ? 25 : 100) / 100;
               super.facing = 0;
               if (this.sprite == this.mainState && this.animation != this.sprite.animations[8]) {
                  this.setAnimation(8, false, false);
               }
            } else {
               if (this.thrusting && this.velX < 0) {
                  // A light variant still moving the same way multiplies its speed by 1.5: -819,
                  // -1228, -1842, then -2763, which the clamp limits to -2184.
                  this.velX = this.velX * 150 / 100;
               } else {
                  this.velX = -(this.isFlagSet(2097152) ? this.boostSpeed : this.baseSpeed);
               }

               this.thrusting = true;
            }
         } else if ((Screen.getHeldKeys() & 612368416) != 0 && this.right < 16384) {
            if (this.heavy) {
               this.velX += (this.isFlagSet(2097152) ? this.boostSpeed : this.baseSpeed) * (this.heavy ? 25 : 100) / 100;
               super.facing = 2;
               if (this.sprite == this.mainState && this.animation != this.sprite.animations[9]) {
                  this.setAnimation(9, false, false);
               }
            } else {
               if (this.thrusting && this.velX > 0) {
                  this.velX = this.velX * 150 / 100;
               } else {
                  this.velX = this.isFlagSet(2097152) ? this.boostSpeed : this.baseSpeed;
               }

               this.thrusting = true;
            }
         } else {
            this.thrusting = false;
         }
      } else {
         this.thrusting = false;
      }

      if (!this.isFlagSet(32768)) {
         if (this.heavy) {
            if (this.isFlagSet(16384) && !this.isFlagSet(4194304)) {
               // Once the decay has started, heavy drifts right by 819*25/100 = 204 per frame.
               this.velX += this.baseSpeed / 2 * 25 / 100;
               super.facing = 2;
               if (this.sprite == this.mainState && this.animation != this.sprite.animations[9]) {
                  this.setAnimation(9, false, false);
               }
            }

            if (!this.isFlagSet(2097152)) {
               // On the ground, heavy picks up a quarter of the sequence camera's horizontal
               // value.
               this.velX += sequence.cameraX * (this.heavy ? 25 : 100) / 100;
            }
         }

         if (this.chargeRate != 0) {
            this.charge += this.chargeRate;
            if (this.chargeRate > 0 && this.charge >= this.maxCharge) {
               this.charge = this.maxCharge;
               this.chargeRate = 0;
               if (this.sprite == this.mainState && this.animation == this.sprite.animations[1]) {
                  this.setAnimation(2, true, false);
               }
            }
         } else if (this.heavy && !this.isFlagSet(2097152)) {
            // With no ramp running, charge eases toward cameraY by one twentieth of the gap: a gap
            // of 400 adds 20.
            this.charge += (sequence.cameraY - this.charge) / 20;
         }

         if (this.charge > 0) {
            // A body that is already outside the band is pushed back in at base speed.
            if (this.left < -16384) {
               this.velX = this.baseSpeed;
            } else if (this.right > 16384) {
               this.velX = -this.baseSpeed;
            }
         }

         this.velX = Entity2.clamp(this.velX, -this.maxSpeed, this.maxSpeed);
         // A step that would cross an edge instead puts posX half a sprite width inside that edge.
         if (this.velX < 0 && this.left + this.velX < -16384) {
            int edgeX = -16384 + this.spriteWidth / 2;
            this.posX = edgeX;
            this.bounceOff();
         } else if (this.velX > 0 && this.right + this.velX > 16384) {
            int edgeX = 16384 - this.spriteWidth / 2;
            this.posX = edgeX;
            this.bounceOff();
         } else if (this.velX != 0) {
            int newX = this.posX + this.velX;
            this.posX = newX;
         }

         // When the decay has run out, charge stops at 0 and posY no longer changes. The run ends
         // through replaceFlags: for heavy, once it reaches the right edge; for a grounded light
         // variant, after it plays animation 9 facing the same way as player 0 and testFlags(128,
         // 256) holds.
         if (this.isFlagSet(16384) && this.charge <= 0) {
            this.charge = 0;
            if (!this.isFlagSet(4194304)) {
               if (this.heavy) {
                  if (this.posX >= 16384 - this.spriteWidth / 2) {
                     this.replaceFlags(32768, 16384);
                  }
               } else if (!this.isFlagSet(2097152)) {
                  if (this.animation != this.sprite.animations[9]) {
                     super.facing = ((Entity)GameState.players[0]).facing;
                     this.setAnimation(9, false, false);
                  } else if (this.testFlags(128, 256)) {
                     this.replaceFlags(32768, 16384);
                  }
               }
            }
         } else {
            int newY = this.posY + this.charge;
            this.posY = newY;
         }

         if (!this.thrusting) {
            // This is friction. Light loses 100%, so it stops at once; heavy loses 25% per frame,
            // so 1600 becomes 1200.
            this.velX -= this.velX * (this.heavy ? 25 : 100) / 100;
         }

         Player self = this;
         if (self.isFlagSet(2097152)) {
            if (self.isFlagSet(524288)) {
               if (self.flashTimer <= 0) {
                  self.setFlag(524288, false);
               } else {
                  --self.flashTimer;
               }
            }

            // With 65536 set, the top of a normal jump plays a sound and starts a 25-frame flash.
            // During the flash the body sinks only 9 per frame, which makes it hover.
            if (self.isFlagSet(65536)) {
               if (self.verticalSpeed > 0) {
                  self.verticalSpeed -= 936;
                  if (!self.isFlagSet(1048576) && self.verticalSpeed <= 0) {
                     GameState.playSound(8);
                     self.verticalSpeed = 0;
                     self.setFlag(524288, true);
                     self.flashTimer = 25;
                  }
               } else if (self.isFlagSet(524288)) {
                  self.verticalSpeed -= 9;
               } else {
                  self.verticalSpeed -= 936;
               }
            } else {
               self.verticalSpeed -= 936;
            }

            // Falling speed never exceeds 3723 per frame.
            if (self.verticalSpeed < -3723) {
               self.verticalSpeed = -3723;
            }

            self.altitude += self.verticalSpeed;
            if (self.altitude <= 0) {
               if (self.sprite == self.mainState) {
                  self.setAnimation(2, true, false);
               }

               self.altitude = 0;
               self.airFrames = -1;
               // 3146752 is 2097152 | 1048576 | 1024, so landing clears the airborne, fast-jump
               // and second-push bits together.
               self.setFlag(3146752, false);
               if (self.heavy) {
                  self.setFlag(8192, true);
               }
            } else {
               if (!self.heavy) {
                  // A light variant may take a second push only while its speed is below 3723
                  // either way and neither 65536 nor 2048 is set (67584 is their union).
                  self.setFlag(1024, !self.hasAnyFlag(67584) && self.verticalSpeed > -3723 && self.verticalSpeed < 3723);
               }

               ++self.airFrames;
            }
         } else if (self.airFrames < 0) {
            ++self.airFrames;
         }
      }

      int[][] colors;
      int level;
      if (this.isFlagSet(65536)) {
         if (this.isFlagSet(524288)) {
            // The brightness fades with the flash, for example flashTimer 10 gives 255*10/25 =
            // 102.
            int brightness = 255 * this.flashTimer / 25;
            colors = new int[][]{{brightness, brightness, brightness}, {brightness, brightness, brightness}};
            level = brightLevel;
         } else {
            colors = Screen2.dimColors;
            level = dimLevel;
         }

         this.computeBounds(this.drawX, this.drawY, this.effectBounds);
         Screen2.spawnParticles(10, colors, level, this.effectBounds, 0, 0);
      }

      if (this.isFlagSet(262144)) {
         // Each offset is a random value from -4 to 4 passed through fromFixed, applied to the
         // centre.
         int x = this.getCenterX() + Entity2.fromFixed(Entity2.random(-4, 4));
         int y = this.getCenterY() + Entity2.fromFixed(Entity2.random(-4, 4));
         Screen2.spawnSpark(1, 16777215, x, y, x + Entity2.fromFixed(Entity2.random(5, 8) * (Entity2.randomBoolean() ? 1 : -1)), y + Entity2.fromFixed(Entity2.random(5, 8) * (Entity2.randomBoolean() ? 1 : -1)), 1, 1);
      }

      if (this.isFlagSet(131072)) {
         // respawnTimer starts at 140. When it is decremented to 20, a 20-frame blink starts, and
         // at 0 respawn mode ends.
         if (this.respawnTimer <= 0) {
            this.setRespawnMode(false);
         } else {
            --this.respawnTimer;
         }

         if (this.respawnTimer == 20) {
            this.setBlinkTimer(this.respawnTimer);
         }
      }

      // Once player 0's pulse reaches 0 or below, the finish sequence runs once: decay, a 15-frame
      // blink and a 40-frame countdown. The entity hides at 25 and its flags are replaced at 0.
      if (!this.isFlagSet(4194304) && GameState.players[0].pulseOffset <= 0) {
         Player self = this;
         GameState.players[0].pulseOffset = 0;
         self.setFlag(4194304, true);
         self.startDecay();
         self.setBlinkTimer(15);
         self.countdown = 40;
      }

      if (this.isFlagSet(4194304)) {
         if (this.countdown == 25) {
            this.setFlag(1, true);
         }

         if (this.countdown > 0) {
            --this.countdown;
         } else {
            this.replaceFlags(32768, 16384);
         }
      }

      this.drawX = this.posX - this.getWidth() / 2;
      // posY plus the shared scroll is converted from fixed point and measured up from the ground
      // line, then altitude raises the sprite.
      this.drawY = Screen.groundY - Entity2.fromFixed(this.posY + GameState.scrollY) - this.altitude;
      // Bit 8192 is set by a heavy landing, so this burst between anchors 0 and 1 fires once per
      // landing.
      if (this.isFlagSet(8192) && this.sprite.anchors != null && this.sprite.anchors.length >= 2) {
         this.effectBounds[0] = this.drawX + Entity2.fromFixed(this.sprite.anchors[0][0]);
         this.effectBounds[1] = this.drawY + Entity2.fromFixed(this.sprite.anchors[0][1]);
         this.effectBounds[2] = this.drawX + Entity2.fromFixed(this.sprite.anchors[1][0]);
         this.effectBounds[3] = this.drawY + Entity2.fromFixed(this.sprite.anchors[1][1]);
         // characterFrames is indexed by character - 1, so character must be 1 to 3.
         Screen2.spawnParticles(7, characterFrames[GameState.character - 1], 40, this.effectBounds, 0, 0);
         this.setFlag(8192, false);
      }

      if (this.blinkTimer > 0) {
         --this.blinkTimer;
      }

      if (this.pulseEnabled) {
         // The angle advances 50 degrees per frame modulo 360, so the pulse repeats every 36
         // frames.
         this.pulseOffset = Entity2.sin(this.pulseAngle) * 3 >> 8;
         this.pulseAngle = (this.pulseAngle + 50) % 360;
         if (!this.isFlagSet(2097152) && !this.isFlagSet(1) && this.sprite.anchors != null && this.sprite.anchors.length >= 4) {
            int pulseShift = Entity2.fromFixed(this.pulseOffset);
            this.effectBounds[0] = this.drawX + Entity2.fromFixed(this.sprite.anchors[0][0]);
            this.effectBounds[1] = this.drawY + pulseShift + Entity2.fromFixed(this.sprite.anchors[0][1]);
            this.effectBounds[2] = this.drawX + Entity2.fromFixed(this.sprite.anchors[1][0]);
            this.effectBounds[3] = this.drawY + pulseShift + Entity2.fromFixed(this.sprite.anchors[1][1]);
            // Two streams leave the anchor pairs 0–1 and 2–3, with opposite horizontal values
            // (-500 and +500) offset by cameraX.
            Screen2.spawnParticles(6, characterFrames[GameState.character - 1], (6 + this.pulseOffset) / 2, this.effectBounds, -500 + sequence.cameraX, 500);
            this.effectBounds[0] = this.drawX + Entity2.fromFixed(this.sprite.anchors[2][0]);
            this.effectBounds[1] = this.drawY + pulseShift + Entity2.fromFixed(this.sprite.anchors[2][1]);
            this.effectBounds[2] = this.drawX + Entity2.fromFixed(this.sprite.anchors[3][0]);
            this.effectBounds[3] = this.drawY + pulseShift + Entity2.fromFixed(this.sprite.anchors[3][1]);
            Screen2.spawnParticles(6, characterFrames[GameState.character - 1], (6 + this.pulseOffset) / 2, this.effectBounds, 500 + sequence.cameraX, 500);
         }
      } else {
         this.pulseOffset = 0;
         this.pulseAngle = 0;
      }

      Player self = this;
      // The box is centred on posX: posX 1000 with width 40 gives left 980 and right 1020. Its
      // vertical extent is hitHeight from posY.
      self.left = self.posX - self.spriteWidth / 2;
      self.right = self.left + self.spriteWidth;
      self.top = self.posY;
      self.bottom = self.top + self.hitHeight;
      self.drawAltitude = self.altitude;
      self.drawTop = self.drawAltitude + self.spriteHeight;
      if (self.sprite == self.mainState && !self.isFlagSet(4194304)) {
         // When the light variant's release animation finishes, the charge ramp starts here.
         if (self.animation == self.sprite.animations[8] && self.testFlags(128, 256)) {
            self.startCharge();
         } else if (self.isFlagSet(32768) && self.animation != self.sprite.animations[0]) {
            self.setAnimation(0, true, false);
         } else {
            if (!self.isFlagSet(2097152) && self.testFlags(128, 256)) {
               self.setAnimation(2, true, false);
            }

            // On the ground, the idle frame depends on the side: past ±5461 it uses animation 4 or
            // 3, otherwise 2.
            if (!self.isFlagSet(2097152) && (self.animation == self.sprite.animations[2] || self.animation == self.sprite.animations[3] || self.animation == self.sprite.animations[4])) {
               if (self.posX > 5461) {
                  self.animation = self.sprite.animations[4];
               } else if (self.posX < -5461) {
                  self.animation = self.sprite.animations[3];
               } else {
                  self.animation = self.sprite.animations[2];
               }
            }

         }
      }
   }

   final void setStates(Sprite mainState, Sprite altState) {
      this.altState = altState;
      this.mainState = mainState;
      this.sprite = this.mainState;
      this.refreshState();
      // Width and height come from box 1 of the sprite, converted from fixed point.
      this.spriteWidth = Entity2.fromFixed(this.sprite.getBox(1)[2]);
      this.spriteHeight = Entity2.fromFixed(this.sprite.getBox(1)[3]);
   }

   /**
    * A negative amount is a hit, and a positive amount sets lift on every player.
    */
   final void applyForce(int amount) {
      if (amount < 0) {
         // Hits are ignored while the target shows bit 262144 or once the decay has started.
         if (Entity2.target.isFlagSet(262144) || this.isFlagSet(16384)) {
            return;
         }

         // A hit always knocks the entity into a fast jump, even during respawn. The damage itself
         // is skipped during respawn.
         this.enterState(false, true);
         if (this.isFlagSet(131072)) {
            return;
         }

         if (GameState.difficulty == 0) {
            // Difficulty scales the hit: -40 becomes -20 on level 0 and -80 on level 2.
            amount = amount * 50 / 100;
         } else if (GameState.difficulty == 2) {
            amount = amount * 200 / 100;
         }

         // Lift from a hit goes to player 0 only.
         GameState.players[0].setLift(amount);
         if (GameState.sequence.levelType == 2) {
            GameCollectSequence.triggerBonus(this.getCenterX(), this.getCenterY());
         }

         Screen.shake();
         this.setBlinkTimer(6);
         this.setAnimation(7, false, false);
         GameState.updateHud();
         this.computeBounds(this.drawX, this.drawY, this.effectBounds);
         Screen2.spawnParticles(0, Screen2.hitColors, burstSize, this.effectBounds, 0, 0);
      } else if (amount > 0) {
         for(int index = 0; index < GameState.players.length; ++index) {
            GameState.players[index].setLift(amount);
         }

         GameState.updateHud();
         if (amount > 0) {
            this.computeBounds(this.drawX, this.drawY, this.effectBounds);
            Screen2.spawnParticles(1, Screen2.healColors, effectSize, this.effectBounds, 0, 0);
         }
      }

   }

   final void collectItem(int amount) {
      // Coins are added for any amount, but effects and the HUD update happen only for positive
      // amounts.
      Stats.addCoins(amount);
      if (amount > 0) {
         this.computeBounds(this.drawX, this.drawY, this.effectBounds);
         Screen2.spawnParticles(1, Screen2.coinColors, effectSize, this.effectBounds, 0, -1000);
         GameState.updateHud();
      }

   }

   final boolean useSkill(int i) {
      boolean used;
      if (used = Stats.useSkill(i)) {
         this.computeBounds(this.drawX, this.drawY, this.effectBounds);
         // i is 1-based, indexing the five colour sets in skillEffects. Particles appear only when
         // Stats.useSkill returns true.
         Screen2.spawnParticles(1, skillEffects[i - 1], effectSize, this.effectBounds, 0, 300);
         GameState.updateHud();
      }

      return used;
   }

   final void triggerBonus() {
      ++Stats.bonusCount;
      this.computeBounds(this.drawX, this.drawY, this.effectBounds);
      Screen2.spawnParticles(1, Screen2.bonusColors, effectSize, this.effectBounds, 0, -1000);
      // Counts the bonus in Stats, shows particles, resets the sequence flash and refreshes the
      // HUD.
      GameCollectSequence.resetFlash();
      GameState.updateHud();
   }

   final void setRespawnMode(boolean respawn) {
      this.setFlag(131072, respawn);
      // Entering respawn switches to altState for 140 frames when one exists. refreshState keeps
      // bit 131072 through the swap.
      if (respawn) {
         GameState.playSound(6);
         GameState.updateHud();
         if (this.altState != null) {
            this.sprite = this.altState;
            this.refreshState();
            this.setAnimation(0, true, false);
            this.respawnTimer = 140;
         }
      } else if (!respawn && this.mainState != null) {
         this.sprite = this.mainState;
         this.refreshState();
         // On leaving respawn, an airborne entity resumes animation 6, and a grounded one resumes
         // the idle animation 2.
         if (this.isFlagSet(2097152)) {
            this.setAnimation(6, false, false);
         } else {
            this.setAnimation(2, true, false);
         }
      }

   }

   static {
      skillEffects = new int[][][]{Screen2.firstSkillColors, Screen2.secondSkillColors, Screen2.thirdSkillColors, Screen2.fourthSkillColors, Screen2.fifthSkillColors};
      characterFrames = new int[][][]{Screen2.firstCharacterColors, Screen2.secondCharacterColors, Screen2.thirdCharacterColors};
      // These Math.min calls fix the sizes at 40 for effects, 60 for hit bursts, 6 for dim trails
      // and 30 for the flash.
      effectSize = Math.min(40, 60);
      burstSize = Math.min(60, 60);
      dimLevel = Math.min(6, 6);
      brightLevel = Math.min(30, 30);
   }
}
