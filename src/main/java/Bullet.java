/*
 * A projectile that falls under gravity, with position and size in fixed point (8 fractional
 * bits). launch places it, sets its velocity and picks its sprite frame, whose pixel size becomes
 * its hitbox. update moves it, applies drag and the fall-speed cap, and ends it below the screen;
 * on touching a living hero it ends, calls heal(25) on every entry of Game.enemies and plays a
 * sound. draw paints it only while active.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet extends Entity {

	boolean active;
	private int velocityX;
	private int velocityY;
	private int mode;
	private int variant;
	private Sprite sprite;
	private int frame;
	private static int gravity = 0;
	private int width;
	private int height;
	static int baseSize = 17;
	static int maxFallSpeed = 22;
	static int baseWidth = 15;


	Bullet() {
	}

	final void launch(int launchX, int y, int velocityX, int velocityY) {
		// scale the physics constants to the screen once
		if(gravity == 0 && Engine.gameScale != 0) {
			// gravity is still 0 only before the first launch with a nonzero gameScale, so these
			// in-place rescales from a 250 base happen once; gameScale 500 gives gravity 960 and
			// maxFallSpeed 44.
			gravity = (480 * Engine.gameScale / 250);
			baseSize = (baseSize * Engine.gameScale / 250);
			maxFallSpeed = (maxFallSpeed * Engine.gameScale / 250);
			baseWidth = (baseWidth * Engine.gameScale / 250);
		}
		this.x = launchX;
		this.y = y;
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		this.active = true;

		this.mode = 1;
		this.variant = 1;
		if(this.mode == 0) {
			this.sprite = Game.getIconSprite();
			this.frame = this.variant;
		} else if(this.mode == 1) {
			if(this.variant == 1) {
				this.sprite = Game.getDialogIcons()[0].sprite;
				this.frame = 1;
			} else if(this.variant == 2) {
				this.sprite = Game.getDialogIcons()[9].sprite;
				this.frame = 1;
			}
		}

		// Frame sizes are in pixels, so they are shifted into fixed point to match x and y in the
		// bounds built during update.
		this.width = Entity.toFixed(this.sprite.getFrame(this.frame)[2]);
		this.height = Entity.toFixed(this.sprite.getFrame(this.frame)[3]);
	}

	final void update() {
		if(!this.active) {
			return;
		}
		int bulletHitbox = 0;
		this.x += this.velocityX;
		this.y += this.velocityY;
		this.velocityY += gravity;
		// Horizontal drag of 3% per tick: 1000 becomes 970, then 940.
		this.velocityX = this.velocityX * 97 / 100;

		if(Math.abs(this.velocityY) > Entity.toFixed(maxFallSpeed)) {
			// velocityY / |velocityY| is +1 or -1, so the sign is kept and only the size is
			// capped; with maxFallSpeed 22 the cap is 5632.
			this.velocityY = this.velocityY / Math.abs(this.velocityY) * Entity.toFixed(maxFallSpeed);
		}

		if(this.y > Game.characterY && Engine.screenY(this.y) > Engine.gameScale) {
			this.active = false;
		}

		int[] bulletBounds = new int[] { this.x, this.y, this.x + this.width, this.y + this.height };

		for(int i = 0; i < Battle.heroes.length; ++i) {
			Player hero = Battle.heroes[i];
			// Every living hero is tested, and the loop goes on after a hit, so one tick can hit
			// several overlapping heroes.
			if(hero.hp > 0 && hero.overlapsBox(bulletBounds)) {
				this.active = false;
				int[][] impactData = new int[][] { { 0, 0, 0 }, { 0, 0, 0 } };
				if(this.mode == 1 && this.variant == 1) {
					for(int j = 0; j < Game.enemies.length; ++j) {
						Game.enemies[j].heal(25);
					}
				}

				Sound.playSound(655385, 0);
			}
		}

	}

	final void draw(Graphics g) {
		if(!this.active) {
			return;
		}
		this.sprite.paint(g, Engine.screenX(this.x), Engine.screenY(this.y), this.frame, 0);
	}
}
