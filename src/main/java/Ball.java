/*
 * A projectile body fired by a Combatant that hits the first opposing target it overlaps. The
 * constructor keeps only non-null targets not allied to the owner. If a target's receiveHit
 * returns true, the ball is deflected and its target list becomes that target's enemies. Otherwise
 * the ball ends. It is also removed once it is off screen and past the battle bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class Ball extends Body {

	private int velocityX;
	private int velocityY;
	boolean alive;
	private int power;
	private boolean bouncy;
	private Combatant owner;
	private Combatant[] bounceTargets;
	private static int[] tmpBounds = new int[4];

	Ball(int spriteId, int startX, int startY, int velocityX, int velocityY, Combatant[] availableTargets, int power, Combatant owner) {
		super(Battle.sprites[spriteId]);
		this.x = startX;
		this.y = startY;
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		this.power = power;
		this.owner = owner;
		this.bouncy = spriteId == 20;
		this.alive = true;

		// Sized to the whole input, so the kept targets fill the front and the unused tail stays
		// null, which the overlap loop skips.
		this.bounceTargets = new Combatant[availableTargets.length];
		int count = 0;

		for(int i = 0; i < availableTargets.length; ++i) {
			if(availableTargets[i] != null && !owner.isAlly(availableTargets[i])) {
				this.bounceTargets[count] = availableTargets[i];
				++count;
			}
		}

		if(velocityX > 0) {
			this.flip = 2;
		} else {
			this.flip = 0;
		}

		this.setAnimation(0, true, false);
	}

	final void update() {
		if(!this.alive) {
			return;
		}
		super.update();
		int counter = 0;
		this.x += this.velocityX;
		this.y += this.velocityY;
		int[] bounds = new int[] { 0, 0, 0, 0 };
		this.computeBox(this.x, this.y, bounds);

		for(int i = 0; i < this.bounceTargets.length; ++i) {
			if(this.bounceTargets[i] != null && !this.bounceTargets[i].isDead() && this.bounceTargets[i].overlapsBox(bounds)) {
				// A velocityX of zero counts as leftward.
				int direction = this.velocityX > 0 ? 1 : -1;
				if(this.bounceTargets[i].receiveHit(this.power, direction, direction * 10, 0, this.bouncy, bounds)) {
					// deflected: fly back stronger, towards the other side
					this.power *= 3;
					this.velocityX = -this.velocityX;
					this.velocityY = -this.velocityY;
					if(this.velocityX > 0) {
						this.flip = 2;
					} else {
						this.flip = 0;
					}

					this.bounceTargets[i].computeBox(this.bounceTargets[i].x, this.bounceTargets[i].y, tmpBounds);
					// Box centers are in fixed point; a ball center at 5000 and a target center at
					// 4000 add 1000 to velocityX, pushing it away from the deflector.
					int centerX = (bounds[0] + bounds[2]) / 2;
					int centerY = (bounds[1] + bounds[3]) / 2;
					int targetCenterX = (tmpBounds[0] + tmpBounds[2]) / 2;
					int targetCenterY = (tmpBounds[1] + tmpBounds[3]) / 2;
					this.velocityX += centerX - targetCenterX;
					this.velocityY += centerY - targetCenterY;
					// The ball can now strike the deflector's opponents. The break is needed
					// because the array being looped over has been replaced.
					this.bounceTargets = this.bounceTargets[i].enemies;
					break;
				}

				// Reached only when receiveHit returns false. The loop stops after this,
				// so only the first overlapping target is hit.
				if(this.owner.isControlled) {
					Battle.tryAddPopup(this.bounceTargets[i]);
				}

				this.alive = false;
				break;
			}
		}

		int left = Engine.screenX(bounds[0]);
		// Both must hold: the box is off screen and it lies wholly outside Battle.minX..maxX.
		if((Engine.screenX(bounds[2]) < 0 || left > Engine.screenRight) && (bounds[2] < Battle.minX || bounds[0] > Battle.maxX)) {
			this.alive = false;
		}

	}

	final void draw(Graphics g) {
		if(!this.alive) {
			return;
		}
		super.draw(g);
	}
}
