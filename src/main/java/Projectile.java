/*
 * Moves a pickup under scaled gravity and grants its effect when it touches a player. init sets
 * position, velocity, kind and variant, choosing kind and variant at random when kind is -1, and
 * picks the sprite frame. update moves the pickup, drops it once it falls off the bottom of the
 * screen, and tests it against Battle.players; draw paints it only while it is active. The tuning
 * statics are shared by all instances and are scaled to the screen height by the first init that
 * sees a non-zero height.
 */
import javax.microedition.lcdui.Graphics;

// Falling pickup: on touching a living player it stores an item or grants a party heal or mana.
public final class Projectile extends Drawable {
    /**
     * Cleared on contact or when the pickup leaves the screen; update and draw then do nothing
     * until init runs again.
     */
    boolean active;
    private CharFont sprite;
    private int frame;
    private int velocityX;
    private int velocityY;
    private int width;
    private int height;
    private int kind;
    private int variant;

    Projectile() {
    }

    private static int gravity = 0;
    static int radius = 17;
    static int maxSpeed = 22;
    static int size = 15;

    final void init(int px, int py, int vx, int vy, int kindArg, int itemIndex) {
        // scale the tuning values to the screen height once
        if (gravity == 0 && GameScreen.height != 0) {
            // With a screen height of 500, gravity becomes 960, radius 34, maxSpeed 44 and size
            // 30.
            gravity = 480 * GameScreen.height / 250;
            radius = radius * GameScreen.height / 250;
            maxSpeed = maxSpeed * GameScreen.height / 250;
            size = size * GameScreen.height / 250;
        }
        posX = px;
        posY = py;
        velocityX = vx;
        velocityY = vy;
        active = true;
        // Kind 0 carries a pattern item from PatternGame, and kind 1 carries a heal or mana bonus.
        // A random pattern of 0 forces kind 1.
        if (kindArg == -1) {
            int randomPattern = PatternGame.pickRandomPattern();
            if (Drawable.randomRange(0, 1) == 0 && randomPattern != 0) {
                kind = 0;
                variant = randomPattern;
            } else {
                kind = 1;
                variant = Drawable.randomRange(1, 2);
            }
        } else {
            kind = kindArg;
            variant = itemIndex;
        }
        // For a kind or variant not listed here, sprite and frame keep the values from the
        // previous init.
        if (kind == 0) {
            sprite = Game.getHeroSprite();
            frame = variant;
        } else if (kind == 1) {
            if (variant == 1) {
                sprite = Game.getDialogIcons()[0].tileset;
                frame = 1;
            } else if (variant == 2) {
                sprite = Game.getDialogIcons()[9].tileset;
                frame = 1;
            }
        }
        // Size is kept in fixed point to match posX and posY in the collision box.
        width = Drawable.intToFixed(sprite.getFrameRect(frame)[2]);
        height = Drawable.intToFixed(sprite.getFrameRect(frame)[3]);
    }

    final void update() {
        if (!active) {
            return;
        }
        int divisor = Battle.getTimeScale();
        posX += velocityX / divisor;
        posY += velocityY / divisor;
        velocityY += gravity / divisor;
        // Damping uses the integer 3 / divisor: scale 1 keeps 97 percent, scale 2 keeps 99, and
        // scale 4 or more keeps all of it.
        velocityX = velocityX * (100 - 3 / divisor) / 100;
        // Vertical speed is capped at maxSpeed in either direction and keeps its sign.
        if (Math.abs(velocityY) > Drawable.intToFixed(maxSpeed)) {
            velocityY = velocityY / Math.abs(velocityY) * Drawable.intToFixed(maxSpeed);
        }
        // Leaving the screen clears active, but the contact test below still runs on this frame.
        if (posY > Game.baseY && GameScreen.toScreenY(posY) > GameScreen.height) {
            active = false;
        }
        int[] box = {posX, posY, posX + width, posY + height};
        for (int i = 0; i < Battle.players.length; i++) {
            Player2 player = Battle.players[i];
            // Dead players are skipped. The first living player whose box overlaps triggers the
            // grant, and the loop stops there.
            if (player.hitTimer > 0 && player.intersects(box)) {
                active = false;
                int[][] effect = {{0, 0, 0}, {0, 0, 0}};
                // Variants 1 to 5 pick a coloured burst; any other variant keeps the zero palette.
                if (kind == 0) {
                    Player2.storeItem(variant);
                    if (variant == 1) {
                        effect = Effects.paletteRed;
                    } else if (variant == 2) {
                        effect = Effects.paletteBlue;
                    } else if (variant == 3) {
                        effect = Effects.paletteYellow;
                    } else if (variant == 4) {
                        effect = Effects.paletteGreen;
                    } else if (variant == 5) {
                        effect = Effects.palettePurple;
                    }
                } else if (kind == 1) {
                    if (variant == 1) {
                        // The heal goes to each entry of Game.playerStats, not only the player
                        // touched.
                        for (int idx = 0; idx < Game.playerStats.length; idx++) {
                            Game.playerStats[idx].heal(25);
                        }
                        effect = Effects.paletteCrimson;
                    } else if (variant == 2) {
                        // Adds 25 percent of the shared mana pool, which is 100 at manaMax 400.
                        Player2.addManaPercent(25);
                        effect = Effects.paletteNavy;
                    }
                }
                Effects.spawnEffect(1, effect, Math.min(81, 200), box, 0, 0);
                SoundPlayer.requestPlay(655385, 0);
                break;
            }
        }
    }

    final void draw(Graphics graphics) {
        if (!active) {
            return;
        }
        sprite.paintFrame(graphics, GameScreen.toScreenX(posX), GameScreen.toScreenY(posY), frame, 0);
    }
}
