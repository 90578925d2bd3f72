/*
 * Player-controlled fighter built from one row of a per-character stat table, with static fields
 * holding state shared by every hero, such as mana, the symbol inventory and charge and hit flags.
 * Each frame update first switches the fight into game state 6 when health is gone, then counts
 * down the cooldown, advances the animation, and runs handleInput then the inherited AI only while
 * canAct allows. handleInput turns held and newly tapped key masks into facing, walking, charge
 * and drop actions. Inventory colors fill the first free slot, and each successful add rechecks
 * two inventory statistics.
 */
import javax.microedition.lcdui.Graphics;

public class Hero extends Combatant {

    int type;

    int cooldown = 0;

    static int maxMana = 400;
    /**
     * Both mana fields start from maxMana, so a fresh game begins at 400 of 400; being static,
     * they are shared by every Hero instance.
     */
    static int defaultMana = maxMana;

    static int mana = defaultMana;

    static int pending;

    static int swingLimit = 0; //velocity limit while charging

    /**
     * A value of 0 marks an empty slot, and colors are stored as bytes.
     */
    static byte slots[] = new byte[10]; // slot for symbols

    static int hitStreak = 0;
    int ticks = 0;

    static boolean firstHit = true;
    static boolean attacking = false;
    static boolean charging = false;
    static boolean moved = false;

    /**
     * One row per character index (0 to 3) and 28 columns; the constructor passes columns 0 to 12
     * and 20 to 27 in order, then columns 13 to 19 at the end.
     */
    private static final int[][] pc = {
            {200, 100, 0, 300, 50, 4, 120, 4, 100, -1, -1, 0, 0, 0xeaff, 0xeaff, 0x8bffff, 0xb1c7, 0x8bffff, 0xeaff, 0, 300, 100, 100, 70, 100, 70, 100, 100},
            {300, 250, 0, 200, 130, 2, 140, 4, 200, -1, -1, 0, 0, 0xeaff, 0xeaff, 0x8bffff, 0xb1c7, 0x8bffff, 0xeaff, 0, 100, 80, 60, 100, 60, 80, 100, 100},
            {150, 80, 100, 450, 30, 4, 100, 4, 70, 22, 0, 0, 0, 0xeaff, 0xeaff, 0x8bffff, 0xb1c7, 0x8bffff, 0xeaff, 0, 350, 100, 60, 100, 60, 100, 100, 100},
            {1000, 100, 0, 450, -1, 5, 100, 4, 200, -1, -1, -1, 0, 0xeaff, 0xeaff, 0x8bffff, 0xb1c7, 0x8bffff, 0xeaff, 1, 100, 100, 100, 100, 100, 100, 100, 100}
    };

    public static int getStat(int who, int stat) {
        // No bounds check: who must be 0 to 3 and stat 0 to 27, or the array access throws.
        return pc[who][stat];
    }

    public Hero(int who) {
        super(FightSequence.spriteSheets[who], who, pc[who][0], pc[who][1], pc[who][2], pc[who][3], pc[who][4],
                pc[who][5], pc[who][6], pc[who][7], pc[who][8], pc[who][9], pc[who][10], pc[who][11], 0, 0, pc[who][12], pc[who][20], pc[who][21], pc[who][22], pc[who][23],
                pc[who][24], pc[who][25], pc[who][26],
                pc[who][27], getStat(who, 13), getStat(who, 14), getStat(who, 15), getStat(who, 16), getStat(who, 17), getStat(who, 18), getStat(who, 19));
        type = who; //corresponds to character in spriteSheets[]
        allies = FightSequence.enemies; //hero targets enemies
        isPlayer = true;
        // Gives each character its own negative id, for example who 0 gives -1 and who 3 gives -4.
        teamId = -1 - who; //negative team id
    }

    boolean isReady() {
        return (cooldown > 0) || hasFlag(2048); //hero can't do anything if cooldown is active
    }

    void resetCooldown() {
        // Called from handleInput on every frame that has a key held, so cooldown only runs down
        // once input stops.
        cooldown = 20;
    }

    void update() {

        // Check for death state transitions (doesn't require user input)
        if (health <= 0 && FightSequence.gameState != 6 &&
                FightSequence.gameState != 7) {
            FightSequence.gameState = 6;
            FightSequence.phaseTicks = 0;
        }

        // Nothing lower-bounds this, so it keeps going negative while idle.
        cooldown--;
        ticks++;

        super.updateAnimation();  //cell/frame/time update

        if (canAct()) {
            handleInput(false);   //takes user input for movement/attack/etc commands

            super.updateAI();
        }

        if (FightSequence.slowMotion) {
            captureFrame();
            EffectsManager.spawnBurst(2, EffectsManager.whiteGradientCopy, 2, capturedFrame, 0, 0);
        } //speed mode: trail of Hero's afterimages


    }


    static long lastTapTime = 0;
    static boolean tapPending = false;
    static final int TAP_TIME = 400;

    void handleInput(boolean ai) {

        // Leaves before clearing flag 8192, so that flag keeps its value from the last frame that
        // passed this check.
        if (Entity.cachedGroup.hasFlag(2097152)  //cant control Hero
                || FightSequence.gameState == 8
                || FightSequence.cutState == 3
                || health <= 0) {
            return;
        }

        // Divides the walking acceleration below, so a larger scale gives a smaller step each
        // frame.
        int speed = FightSequence.getTimeScale();

        setFlag(8192, false);

        final int keys = GameScreen.getHeldKeys();
        final int accepted = GameScreen.getTappedKeys();


        if (keys != 0) { //if input held, reset cooldown, player is still active
            resetCooldown();
        }

        if ((accepted & 0x20000) != 0 && FightSequence.gameState == 1) {
            FightSequence.startIntro();
        } else if (action != 7) {
            //double tap select
            if ((keys & 0x2000100) == 0) {
                if (tapPending) {
                    // Fires on the first frame the 0x2000100 keys are up after a tap, if that
                    // comes within TAP_TIME of the tap while spawning is paused or the intro is
                    // pending; any other release just drops the pending tap.
                    if (GameScreen.frameTime - lastTapTime < TAP_TIME && (FightSequence.spawnPaused || FightSequence.introPending)) {
                        FightSequence.resetHeroes();
                        tapPending = false;
                        return;
                    }
                }
                tapPending = false;
            }

            if (!isInCharge()) { //not while charging
                if ((accepted & 0x2000100) != 0) {
                    tapPending = true;
                    lastTapTime = GameScreen.frameTime;

                    if (!ai) {
                        requestAction(2);
                    }
                }
                // A held key keeps requesting action 2 each frame, not just on the tap.
                if ((keys & 0x2000100) != 0) {
                    if (!ai) {
                        requestAction(2);
                    }
                }
            }

            if ((((keys & 0x9200004) != 0) || ((keys & 0x24800020) != 0))
                    && !isInCharge())  //no moving while charging
            {
                //select + dpad = orient only, no movement
                if (!ai) { //no user input for computer players
                    if ((keys & 0x2000100) != 0) {
                        if ((keys & 0x9200004) != 0) {
                            setFacing(-1);
                        } else if ((keys & 0x24800020) != 0) {
                            setFacing(1);
                        }
                    } else {
                        setFlag(8192, true);

                        // While action 3 runs a front attack, holding toward the current facing
                        // blocks walking; holding the other way still lets the hero turn and move.
                        if (!hasFlag(262144) && !hasFlag(4096) && action != 6 && action != 7 &&
                                (action != 3 || !isFront[attackIndex] ||
                                        ((facing != -1 || (keys & 0x9200004) == 0) &&
                                                (facing != 1 || (keys & 0x24800020) == 0)))) {
                            if ((keys & 0x9200004) != 0) {
                                setFacing(-1);
                            } else {
                                setFacing(1);
                            }

                            moved = true;

                            if (hasFlag(2048)) {
                                if ((keys & 0x9200004) != 0) {
                                    // For example moveSpeed 4 at time scale 2 gives 4*250/100/2 =
                                    // 5 per frame, with integer division at each step.
                                    velocityX -= moveSpeed * 250 / 100 / speed;
                                } else {
                                    velocityX += moveSpeed * 250 / 100 / speed;
                                }

                                // swingLimit is set when a charge starts, so this caps speed at
                                // the value taken then.
                                velocityX = Entity.clamp(velocityX, -swingLimit, swingLimit);
                            } else if (action != 1) {
                                requestAction(1);
                            }
                        }
                    }
                }

            }

            if ((accepted & 0xe00002) != 0 && !ai) {
                int dir = 0;

                if ((keys & 0x9200004) != 0) {
                    // Left sets bit 16 and right bit 17, both can be set at once, and they are
                    // ORed into the same argument as rangedPower.
                    dir |= 1 << 16;
                }
                if ((keys & 0x24800020) != 0) {
                    dir |= 1 << 17;
                }

                setAction(8, dir | rangedPower);
                charging = true;
                moved = true;
                // The cap is at least double maxVelocityX and never below the current speed, for
                // example maxVelocityX 6 and velocityX -15 give 15.
                swingLimit = Math.max(Math.abs(velocityX), maxVelocityX * 200 / 100);
            }
            else if ((accepted & 0x38000040) != 0 && !ai) {
                // Moves the hero one unit down in fixed point and cancels any negative vertical
                // velocity.
                posY += Entity.toFixed(1);
                if (velocityY < 0) {
                    velocityY = 0;
                }
            }
        }

        if (((accepted & 0x100000) != 0) && Entity.cachedGroup.hasFlag(8388608)) {
            FightSequence.clearEnemyHits();
        }

        // Only walking and action 2 are cancelled here, so attacks or charges keep running after
        // the keys are released.
        if (keys == 0 && ((action == 1) || (action == 2))) { //stop movement if no keys pressed
            requestAction(0);
        }
    }

    void healPercent(int percent) {
        if (!Entity.cachedGroup.hasFlag(262144)) {
            // The amount is a percent of the first table row's health, 200, for every hero; 50
            // percent adds 100.
            addHealth(percent * pc[0][0] / 100);
        }
    }

    void addHealth(int delta) {
        if (!Entity.cachedGroup.hasFlag(262144)) {
            health += delta;
            // Health stays within 0 to maxHealth, and reaching 0 also clears the shared attacking
            // flag.
            if (health > maxHealth) {
                health = maxHealth;
            } else if (health <= 0) {
                health = 0;

                attacking = false;
            }
        }
    }

    static void restoreManaPercent(int percent) {
        // For example 25 percent adds 25*400/100 = 100 mana, and the result is clamped to 0 to
        // maxMana.
        mana = Entity.clamp(mana + percent * maxMana / 100, 0, maxMana);
    }

    static void addMana(int delta) {
        mana = Entity.clamp(mana + delta, 0, maxMana);
    }

    static boolean addItem(int color) {
        boolean successful = false;
        for (int e = 0; e < slots.length; ++e) {
            // Fills the first empty slot, so items stay packed from the front unless slots are
            // cleared elsewhere.
            if (slots[e] == 0) {
                slots[e] = (byte) color;
                successful = true;
                break;
            }
        }
        if (successful)
            checkSymbolAchievements();
        else
            Game.showMessageOnce(4);

        return successful;
    }

    static int countItem(int color) {
        int c = 0;
        for (int e = 0; e < slots.length; ++e) {
            if (slots[e] == color) {
                c++;
            }
        }
        return c;
    }

    /**
     * Increments the achievement stats for an inventory of one single color
     * and for an inventory holding exactly two of each color.
     */
    private static void checkSymbolAchievements() {
        // Runs only after a successful add, and since that add fills the first empty slot, slot 0
        // is never empty at this point.
        boolean suspectUniformity = true, suspectObjective = true;
        int i;

        //check for uniformity
        if (slots[0] != 0) for (i = 1; i < slots.length; i++) {
            if (slots[i] != slots[0]) {
                suspectUniformity = false;
                break;
            }
        }

        //check for exactly two of each color
        for (i = 1; i <= 5; i++) { //uses color values 1-5
            if (countItem(i) != 2) {
                suspectObjective = false;
                break;
            }
        }

        if (suspectUniformity) {
            Debug.log("Hero.checkSymbolAchievements() STAT_INVENTORY_FULL_ONE_COLOR is achieved");
            Game.setStat(19, Game.getStat(19) + 1);
        }
        if (suspectObjective) {
            Debug.log("Hero.checkSymbolAchievements() STAT_INVENTORY_FULL_TWO_OF_EACH is achieved");
            Game.setStat(20, Game.getStat(20) + 1);
        }
    }

    void strikeTarget(Combatant target, int baseDamage, int quakeLevel, int blastLevel, int fatalLevel, boolean foil, int[] debuffCapacity) {
        // While charging, the target is still struck but is not passed to markFallenHero.
        if (!isInCharge())
            FightSequence.markFallenHero(target);

        super.strikeTarget(target, baseDamage, quakeLevel, blastLevel, fatalLevel, foil, debuffCapacity);
    }

    void paint(Graphics g, int cx, int cy) {
        super.paint(g, cx, cy);
        if (FightSequence.spawnPaused) {
            SpriteResource s = Game.getDialogIcons()[1].tileSet;
            short w = s.getRect(1)[2];
            short h = s.getRect(1)[3];
            // Centers icon frame 1 horizontally on the hero, with its middle a fifth of the way
            // down the sprite.
            s.paintFrame(g, cx + (getWidth2() - w) / 2, cy + getHeight() / 5 - h / 2, 1, 0);
        }
    }

    boolean applyHit(int dmg, int quakeLevel, int recoilStrength, int fallForce, boolean foil, int[] debuffCapacity) {
        boolean hit = super.applyHit(dmg, quakeLevel, recoilStrength, fallForce, foil, debuffCapacity);
        if (hit) {
            SoundPlayer.queueSound(327709, 0);
            // Any hit that lands breaks the streak and clears firstHit for the rest of play, since
            // no code here sets it back to true.
            hitStreak = 0;
            firstHit = false;
            if (health == 0) {
                attacking = false;
            }
            GameScreen.vibrate2(100);
        } else {
            // A different sound plays when the parent rejects the hit, and no state changes then.
            SoundPlayer.queueSound(32, 0);
        }
        return hit;
    }
}
