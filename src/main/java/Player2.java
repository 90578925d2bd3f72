/*
 * Drives one player-controlled fighter on top of Combatant. The constructor pulls stats from one
 * row of the static template table. Each update ages the fighter, switches the battle to state 6
 * once its hitTimer runs out, and runs the shared think step; when the fighter may act, it reads
 * keys in handleInput and then calls chooseAction. Mana, the mana and life caps, the ten inventory
 * slots, the combo count and the swing limit are static, so every instance and the Projectile
 * pickups share them. Hits taken and dealt are wrapped to add sounds, vibration, a combo reset and
 * popups around the base class behaviour.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Combatant {
    /**
     * Countdown that canFire tests. handleInput resets it to 20 on any frame with a key held, and
     * update lowers it by one each call, so it keeps falling below zero while idle.
     */
    private int cooldown = 0;
    static int manaMax = 400;
    static int maxLife = 400;
    static int mana = 400;
    /**
     * Bound for horizontalVelocity while flag 2048 is set. It starts at 0 and is recomputed on
     * each attack tap in handleInput.
     */
    private static int swingLimit = 0;
    /**
     * Inventory of item ids, where zero marks an empty slot; storeItem fills it.
     */
    static byte[] slots = new byte[10];
    /**
     * Reset to 0 whenever takeHit lands on this fighter.
     */
    static int comboCount = 0;
    int ageTicks = 0;

    /**
     * One row per player index, 0 to 3, passed column by column to the Combatant constructor.
     * Column 4 is not passed, and heal reads column 0 of row 0.
     */
    private static final int[][] templates = {{200, 100, 0, 300, 50, 4, 120, 4, 100, -1, -1, 0, 0, 60159, 60159, 9175039, 45511, 9175039, 60159, 0, 300, 100, 100, 70, 100, 70, 100, 100},
                                              {300, 250, 0, 200, 130, 2, 140, 4, 200, -1, -1, 0, 0, 60159, 60159, 9175039, 45511, 9175039, 60159, 0, 100, 80, 60, 100, 60, 80, 100, 100},
                                              {150, 80, 100, 450, 30, 4, 100, 4, 70, 22, 0, 0, 0, 60159, 60159, 9175039, 45511, 9175039, 60159, 0, 350, 100, 60, 100, 60, 100, 100, 100},
                                              {1000, 100, 0, 450, -1, 5, 100, 4, 200, -1, -1, -1, 0, 60159, 60159, 9175039, 45511, 9175039, 60159, 1, 100, 100, 100, 100, 100, 100, 100, 100}};

    /**
     * The index also picks the sprite from Battle.sprites. Team becomes -1 - index, so index 0
     * gets team -1 and index 3 gets team -4.
     */
    public Player2(int index) {
        super(Battle.sprites[index], templates[index][0], templates[index][1], templates[index][2], templates[index][3], templates[index][5],
              templates[index][6], templates[index][7], templates[index][8], templates[index][9], templates[index][10],
              templates[index][11], 0, 0, templates[index][12], templates[index][20], templates[index][21], templates[index][22], templates[index][23],
              templates[index][24], templates[index][25], templates[index][26], templates[index][27], templates[index][13],
              templates[index][14], templates[index][15], templates[index][16], templates[index][17], templates[index][18], templates[index][19]);
        targets = Battle.enemies;
        isPlayer = true;
        team = -1 - index;
    }

    final boolean canFire() {
        // True while the countdown from the last held key is still positive, or at any time while
        // flag 2048 is set.
        return cooldown > 0 || hasAll(2048);
    }

    final void update() {
        ageTicks++;
        // A fighter whose hitTimer has reached zero moves the battle to state 6. The check against
        // states 6 and 7 keeps stateTimer from being reset on every later update.
        if (hitTimer <= 0 && Battle.state != 6 && Battle.state != 7) {
            Battle.state = 6;
            Battle.stateTimer = 0;
        }
        cooldown--;
        super.think();
        if (canAct()) {
            handleInput(false);
            super.chooseAction();
        }
        if (Battle.slowMotion) {
            // In slow motion the bounds are refreshed first, so the silver trail spawns at the
            // fighter's current box.
            updateBounds();
            Effects.spawnEffect(2, Effects.paletteSilver, 2, bounds, 0, 0);
        }
    }

    private static long lastTapTime = 0L;
    private static boolean tapPending = false;

    /**
     * Turns held and newly tapped key bits into facing, walking or acceleration, attacks and
     * drops. With isNPC true, facing, movement, state 2, attacks and drops are left alone, while
     * tap timing, the star key and the end-turn key still work.
     */
    final void handleInput(boolean isNPC) {
        // Nothing is read while the parent has flag 2097152, during battle state 8 or mode 3, or
        // once hitTimer is at or below zero.
        if (Drawable.parent.hasAll(2097152) || Battle.state == 8 || Battle.mode == 3 || hitTimer <= 0) {
            return;
        }
        // The time scale divides the acceleration below, so at scale 2 the fighter speeds up half
        // as fast.
        int scale = Battle.getTimeScale();
        // Flag 8192 is cleared on every call and set again only on a frame where a steering key is
        // held without an action key.
        setFlag(8192, false);
        int held = GameScreen.getHeldKeys();
        int tapped = GameScreen.getTappedKeys();
        if (held != 0) {
            cooldown = 20;
        }
        // The star key tapped during state 1 starts the pattern minigame and moves to state 8, which suppresses
        // later input through the early return.
        if ((tapped & (1 << 17)) != 0 && Battle.state == 1) {
            Game.checkLevelComplete();
            Battle.state = 8;
        } else if (animState != 7) {
            // a second tap shortly after the first cancels the pending action
            if ((held & ((1 << 25) | (1 << 8))) == 0) {
                // A cancel needs three things: no action key held this frame, a pending tap
                // recorded less than 400 units of GameScreen.now earlier, and either the helper or
                // a pending confirmation showing. Any other frame without an action key drops the
                // pending tap.
                if (tapPending && GameScreen.now - lastTapTime < 400 && (Battle.showHelper || Battle.pendingConfirm)) {
                    Battle.cancelAction();
                    tapPending = false;
                    return;
                }
                tapPending = false;
            }
            // While charging, the action keys cannot start state 2, whether tapped or held.
            if (!isCharging()) {
                if ((tapped & ((1 << 25) | (1 << 8))) != 0) {
                    tapPending = true;
                    lastTapTime = GameScreen.now;
                    if (!isNPC) {
                        changeState(2);
                    }
                }
                if ((held & ((1 << 25) | (1 << 8))) != 0 && !isNPC) {
                    changeState(2);
                }
            }
            // Two key groups steer: the first sets facing -1 and the second sets facing 1. The
            // first wins if both are held.
            if (((held & ((1 << 27) | (1 << 24) | (1 << 21) | (1 << 2))) != 0 || (held & ((1 << 29) | (1 << 26) | (1 << 23) | (1 << 5))) != 0) && !isCharging() && !isNPC) {
                // Holding an action key together with a direction only turns the fighter and does
                // not move it.
                if ((held & ((1 << 25) | (1 << 8))) != 0) {
                    if ((held & ((1 << 27) | (1 << 24) | (1 << 21) | (1 << 2))) != 0) {
                        setFacing(-1);
                    } else if ((held & ((1 << 29) | (1 << 26) | (1 << 23) | (1 << 5))) != 0) {
                        setFacing(1);
                    }
                } else {
                    setFlag(8192, true);
                    // Movement is refused under flags 262144 or 4096, in animation states 6 and 7,
                    // and in state 3 when the current frame is marked in hitBodyPart and the held
                    // key points the way the fighter already faces.
                    if (!hasAll(262144) && !hasAll(4096) && animState != 6 && animState != 7 && !(animState == 3 && hitBodyPart[animIndex] && ((facing == -1 && (held & ((1 << 27) | (1 << 24) | (1 << 21) | (1 << 2))) != 0) || (facing == 1 && (held & ((1 << 29) | (1 << 26) | (1 << 23) | (1 << 5))) != 0)))) {
                        if ((held & ((1 << 27) | (1 << 24) | (1 << 21) | (1 << 2))) != 0) {
                            setFacing(-1);
                        } else {
                            setFacing(1);
                        }
                        // With flag 2048 set, the fighter accelerates instead of walking. Speed 4
                        // at scale 1 adds 4 * 250 / 100 = 10 per frame, and the result is then
                        // clamped to plus or minus swingLimit.
                        if (hasAll(2048)) {
                            if ((held & ((1 << 27) | (1 << 24) | (1 << 21) | (1 << 2))) != 0) {
                                horizontalVelocity -= speed * 250 / 100 / scale;
                            } else {
                                horizontalVelocity += speed * 250 / 100 / scale;
                            }
                            horizontalVelocity = Drawable.clamp(horizontalVelocity, -swingLimit, swingLimit);
                        } else if (animState != 1) {
                            changeState(1);
                        }
                    }
                }
            }
            // Bits 21 and 23 also belong to the steering groups, so those taps both steer above
            // and attack here. A held first-group key adds bit 16 and a held second-group key adds
            // bit 17 to the weapon value sent with state 8; both bits can be set.
            if ((tapped & ((1 << 23) | (1 << 22) | (1 << 21) | (1 << 1))) != 0 && !isNPC) {
                int i = 0;
                if ((held & ((1 << 27) | (1 << 24) | (1 << 21) | (1 << 2))) != 0) {
                    i = 0 | (1 << 16);
                }
                if ((held & ((1 << 29) | (1 << 26) | (1 << 23) | (1 << 5))) != 0) {
                    i |= 1 << 17;
                }
                setState(8, weapon | i);
                // The new limit is the larger of the current speed and twice peakVelocity:
                // velocity -30 with peak 20 gives 40.
                swingLimit = Math.max(Math.abs(horizontalVelocity), peakVelocity * 200 / 100);
            } else if ((tapped & ((1 << 29) | (1 << 28) | (1 << 27) | (1 << 6))) != 0 && !isNPC) {
                // Drop keys push the fighter down by intToFixed(1) and stop any upward motion.
                // They are checked only when no attack key was tapped.
                posY += Drawable.intToFixed(1);
                if (verticalVelocity < 0) {
                    verticalVelocity = 0;
                }
            }
        }
        // End turn sits outside the branches above, so it works in animation state 7 and on the
        // frame the star key is used.
        if ((tapped & (1 << 20)) != 0 && Drawable.parent.hasAll(8388608)) {
            Battle.endTurn();
        }
        // Releasing every key returns animation states 1 and 2 to 0.
        if (held == 0 && (animState == 1 || animState == 2)) {
            changeState(0);
        }
    }

    /**
     * Does nothing while the parent has flag 262144. The amount comes from row 0, column 0 of
     * templates: 200 * 25 / 100 = 50 is added to hitTimer. The total is capped at maxHealth, and a
     * negative total is raised to 0.
     */
    final void heal(int amount) {
        if (Drawable.parent.hasAll(262144)) {
            return;
        }
        int healAmount = templates[0][0] * 25 / 100;
        hitTimer += healAmount;
        if (hitTimer > maxHealth) {
            hitTimer = maxHealth;
            return;
        }
        if (hitTimer <= 0) {
            hitTimer = 0;
        }
    }

    /**
     * Adds a share of manaMax: 25 percent of 400 adds 100. The sum is clamped to 0..manaMax, so a
     * negative percent drains mana.
     */
    static void addManaPercent(int percent) {
        mana = Drawable.clamp(mana + percent * manaMax / 100, 0, manaMax);
    }

    static void addMana(int amount) {
        // Same clamp as addManaPercent, but with a raw amount.
        mana = Drawable.clamp(mana + amount, 0, manaMax);
    }

    /**
     * The item goes into the first empty slot, where zero means empty. If all ten slots are full,
     * the item is dropped and showMessageOnce(4) is called instead.
     */
    static boolean storeItem(int item) {
        boolean stored = false;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == 0) {
                // The cast keeps only the low byte, and an item of 0 leaves the slot still reading
                // as empty.
                slots[i] = (byte) item;
                stored = true;
                break;
            }
        }
        if (!stored) {
            Game.showMessageOnce(4);
        }
        return stored;
    }

    final boolean takeHit(int i1, int i2, int i3, int i4, boolean arriving, int[] bounds) {
        boolean hit;
        // The base class decides whether the hit lands. A landed hit plays one of two random
        // sounds, breaks the combo and vibrates for 100; otherwise sound 32 plays.
        if (hit = super.takeHit(i1, i2, i3, i4, arriving, bounds)) {
            SoundPlayer.requestPlay(Drawable.randomRange(327709, 327710), 0);
            comboCount = 0;
            GameScreen.vibrate(100);
        } else {
            SoundPlayer.requestPlay(32, 0);
        }
        return hit;
    }

    final void strikeTarget(Combatant other, int x1, int y1, int x2, int y2, boolean isRanged, int[] bounds) {
        // Unless charging, a popup for the target is queued before the base class applies the
        // strike.
        if (!isCharging()) {
            Battle.tryAddPopup(other);
        }
        super.strikeTarget(other, x1, y1, x2, y2, isRanged, bounds);
    }

    final void paint(Graphics graphics, int x1, int y1) {
        // After the sprite, frame 1 of dialog icon 1 is drawn centred horizontally, with its
        // middle a fifth of the way down. A sprite width of 40 and an icon width of 10 place it at
        // x1 + 15.
        super.paint(graphics, x1, y1);
        if (Battle.showHelper) {
            CharFont font;
            short w = (font=Game.getDialogIcons()[1].tileset).getFrameRect(1)[2];
            short h = font.getFrameRect(1)[3];
            font.paintFrame(graphics, x1 + (getWidth() - w) / 2, y1 + getHeight()/5 - h/2, 1, 0);
        }
    }
}
