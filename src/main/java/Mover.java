/*
 * A projectile that moves each tick by its velocity divided by the fight's time scale and strikes
 * opposing units it overlaps. It dies on a landed hit or once it is outside both the screen and
 * the arena. The constructor collects its targets from the units not on the owner's team. A
 * deflection instead triples its power, reverses it and retargets the deflector's allies. Kind 20
 * projectiles also emit a gold burst each tick and trigger effects on enemies whose strips their
 * frame touches.
 */
import javax.microedition.lcdui.Graphics;

public class Mover extends AnimatedEntity {
    int kind;
    boolean alive;
    int velX;
    int velY;
    int speed;
    int[] rect = new int[4];
    boolean special;
    boolean flagged;
    Combatant level;
    Combatant[] others;
    static int[] scratch = new int[4];

    Mover(int kind, int x, int y, int dx, int dy, Combatant[] units, int power, Combatant owner) {
        super(FightSequence.spriteSheets[kind]);
        this.posX = x;
        this.posY = y;
        this.velX = dx;
        this.velY = dy;
        this.speed = power;
        this.level = owner;
        this.special = kind == 20;
        this.flagged = kind == 20;
        this.kind = kind;
        this.alive = true;
        // Targets are packed at the front of the array, so any slots left over stay null and
        // update skips them.
        this.others = new Combatant[units.length];
        int idx = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && !level.isSameTeam(units[i])) {
                this.others[idx++] = units[i];
            }
        }
        // Mirror mode 2 faces right and 0 faces left, and the same rule is applied again after a
        // reversal in update.
        if (dx > 0) {
            this.mirrorMode = 2;
        } else {
            this.mirrorMode = 0;
        }
        setSequence(0, true, false);
    }

    void update() {
        if (!this.alive) return;
        super.update();
        int scale = FightSequence.getTimeScale();
        // Integer division truncates: a velX of 7 at time scale 2 moves the projectile 3 units.
        this.posX += this.velX / scale;
        this.posY += this.velY / scale;
        int[] area = new int[]{0, 0, 0, 0};
        computeBounds(this.posX, this.posY, area);
        for (int i = 0; i < this.others.length; i++) {
            if (this.others[i] == null || this.others[i].isDead() || !this.others[i].overlaps(area)) continue;
            int facing = this.velX > 0 ? 1 : -1;
            // A false result counts as a landed hit and ends the projectile, while true takes the
            // deflection path below.
            if (!this.others[i].hitAndReact(this.speed, facing, facing * 10, 0, this.flagged, area)) {
                if (this.level.isPlayer) {
                    FightSequence.markFallenHero(this.others[i]);
                }
                this.alive = false;
                if (this.kind == 19 && this.others[i] instanceof BattleUnit && ((BattleUnit) this.others[i]).type == 9 && ((BattleUnit) this.others[i]).health == 0) {
                    Game.setStat(15, 1);
                }
                // The loop continues rather than breaking, so one projectile can hit several
                // overlapping units in the same tick.
                continue;
            }
            // deflected: reverse with triple power, steer by the center offset and target the deflector's allies
            this.speed *= 3;
            this.velX = -this.velX;
            this.velY = -this.velY;
            this.mirrorMode = this.velX > 0 ? 2 : 0;
            this.others[i].computeBounds(this.others[i].posX, this.others[i].posY, scratch);
            int centerA = (area[0] + area[2]) / 2;
            int centerB = (area[1] + area[3]) / 2;
            int centerC = (scratch[0] + scratch[2]) / 2;
            int centerD = (scratch[1] + scratch[3]) / 2;
            // Example: a projectile centred at x 100 hitting a deflector centred at x 90 gains 10
            // in velX, pushing it away from that centre.
            this.velX += centerA - centerC;
            this.velY += centerB - centerD;
            // The loop must break here because the target array has just been replaced.
            this.others = this.others[i].allies;
            break;
        }
        if (this.special) {
            EffectsManager.spawnBurst(9, EffectsManager.goldGradient, Math.min(25, 5), area, Entity.fromFixed(this.velX), Entity.fromFixed(this.velY));
            for (int i = 0; i < FightSequence.enemyData.length; i++) {
                if (!isHitting(i) || FightSequence.isInvulnerable(i)) continue;
                refreshCenter();
                FightSequence.startEnemyEffect(i, this.centerPoint[0]);
            }
        }
        int screenLeft = GameScreen.toScreenX(area[0]);
        // A projectile that is off screen but still inside the arena, or the reverse, stays alive.
        if ((GameScreen.toScreenX(area[2]) < 0 || screenLeft > GameScreen.screenWidth) && (area[2] < FightSequence.arenaLeft || area[0] > FightSequence.arenaRight)) {
            this.alive = false;
        }
    }

    boolean isHitting(int index) {
        if (FightSequence.enemyData[index] == null) return false;
        // The enemy box spans the strip's width from its x, y position and is only one unit tall.
        int[] hb = new int[]{FightSequence.enemyData[index][0], FightSequence.enemyData[index][1], FightSequence.enemyData[index][0] + FightSequence.enemyData[index][2], FightSequence.enemyData[index][1] + 1};
        short[] frame = getShapeData();
        this.rect[0] = frame[0];
        this.rect[1] = frame[1];
        this.rect[2] = frame[0] + frame[2];
        this.rect[3] = frame[1] + frame[3];
        // The shared rect is overwritten on each call before it is converted to screen space.
        toScreenBounds(this.rect);
        return Entity.boxesOverlap(this.rect, hb);
    }

    void paint(Graphics g) {
        if (this.alive) {
            super.paint(g);
        }
    }
}
