/*
 * Moves a projectile sprite each frame and hits enemies whose bounds it overlaps. A normal hit
 * ends it, but a reflected hit sends it back with tripled force toward the hit combatant's own
 * opponents. The constructor filters the target list by team. animate then advances the position,
 * resolves hits, optionally sparks and marks segments, and deactivates the projectile once it has
 * left both the screen and the battle area. paint draws only while the projectile is active.
 */
import javax.microedition.lcdui.Graphics;

public final class Bouncer extends AnimatedSprite
{
  /**
   * Added to the position every frame after division by Battle.getTimeScale(), and also handed to
   * effects through Drawable.fixedToInt.
   */
  private int velX, velY;
  boolean active;
  private int force;
  private boolean sparking, flashing;
  private Combatant owner;
  private Combatant[] targets;
  
  /**
   * Shared by every Bouncer as scratch space for a hit target's bounds; it is filled and read
   * within one reflection and holds nothing between calls.
   */
  private static int[] buffer = new int[4];  
  private int[] combBuffer = new int[4];

	Bouncer(int spriteIndex, int originX, int originY, int speedX, int speedY, Combatant[] targets, int strength, Combatant source)
	{
		super(Battle.sprites[spriteIndex]);
		
		posX = originX;
		posY = originY;
		velX = speedX;
		velY = speedY;
		this.force = strength;
		this.owner = source;
		
		// Sprite index 20 turns on both the spark particles and the flashing flag passed to
		// applyHit; other sprites do neither.
		this.sparking = (spriteIndex == 20) ? true : false;
		this.flashing = (spriteIndex == 20) ? true : false;
		
		this.active = true;
		
		// Sized like the input, so the kept targets fill the front and unused slots stay null; the
		// hit loop skips those nulls.
		this.targets = new Combatant[targets.length];

		int index = 0;
		
		// only keep targets that are not on the source's team
		for (int i = 0; i < targets.length; i++)
		{
			if (targets[i] != null && !source.isSameTeam(targets[i]))
			{
				this.targets[index] = targets[i];
				index++;
			}
		}

		// mirror is 2 for rightward travel and 0 otherwise; the same rule is reapplied after each
		// reflection.
		if (speedX > 0)
		{
			mirror = 2;
		}
		else
		{
			mirror = 0;
		}

		setFrame(0, true, false);
	}


  final void animate()
  {
    if(!active)
    { return; }
    super.animate();
    int divisor = Battle.getTimeScale();
    // Integer division: with velX 300 and a divisor of 2 the sprite moves 150, and a speed smaller
    // than the divisor moves nothing.
    posX += velX/divisor;
    posY += velY/divisor;
		// Rebuilt from the new position every frame and reused below for hits, spark spawning and
		// the off-screen test.
		int[] bounds = new int[] {0, 0, 0, 0};
	  computeBounds(posX, posY, bounds);
	  for(int i = 0; i < targets.length; i++)
	  {
	    if((targets[i] != null) && (!targets[i].isDead()) && targets[i].intersects(bounds))
	    {
	      int dir = (velX > 0) ? 1:-1;
        // Passes the horizontal travel sign, and ten times it, to applyHit; a true result means
        // the hit was reflected.
        if(targets[i].applyHit(force, dir, dir*10, 0, flashing, bounds))
	      {
          // reflected: bounce back towards the hit combatant's opponents
          force *= 3;
          velX *= -1;
          velY *= -1;
          if(velX > 0)
          { mirror = 2; }
          else
          { mirror = 0; }
          targets[i].computeBounds(targets[i].posX, targets[i].posY, buffer);      
          // After reversing, the velocity is nudged by the gap between the two centres: a bouncer
          // centred at x 100 against a target centred at 90 gains 10 on velX, which pushes it away
          // from the target.
          int x0 = (bounds[0]+bounds[2])/2;
          int y0 = (bounds[1]+bounds[3])/2;
          int x1 = (buffer[0]+buffer[2])/2;
          int y1 = (buffer[1]+buffer[3])/2;
          velX += x0-x1;
          velY += y0-y1;
          // Switching to the hit combatant's opponents makes the original owner's side hittable,
          // and the break ends this frame's hit checks.
          targets = targets[i].targets;
          break;   
        }
        else 
        {
          if(owner.isPlayer)
          { Battle.tryAddPopup(targets[i]); }
          // A normal hit ends the projectile, but the loop goes on, so other overlapping targets
          // are also hit in the same frame.
          active = false;
        }    
	    }
	  }
    if(sparking)
    {
      Effects.spawnEffect(9, Effects.paletteOrangeRed, Math.min(25, 10), bounds, Drawable.fixedToInt(velX), Drawable.fixedToInt(velY));
      for(int i = 0; i < Battle.platforms.length; i++)
      {
        boolean col;
        if(Battle.platforms[i] != null)
        {  
          // Each segment row holds x, y and a width. It is tested as a box one unit tall against
          // the current frame's rectangle moved into world space.
          int[] segment = {Battle.platforms[i][0], Battle.platforms[i][1], Battle.platforms[i][0]+Battle.platforms[i][2], Battle.platforms[i][1]+1};
          short[] sprite = getFrameData();
          combBuffer[0] = sprite[0];
          combBuffer[1] = sprite[1];
          combBuffer[2] = sprite[0]+sprite[2];
          combBuffer[3] = sprite[1]+sprite[3];
          toScreenBounds(combBuffer);
          col = Drawable.boxesOverlap(combBuffer, segment);
        }
        else
        { col = false; }
        if(col)
        {
          updateCenter();
          // Points the overlapped segment at the bouncer's centre x.
          Battle.setSegmentTarget(i, center[0]);
        }
      }
    }
    // deactivate once off screen and outside the battle area
    int screenLeft = GameScreen.toScreenX(bounds[0]);
    // Both tests must hold, so a projectile that has left the screen but is still between
    // Battle.leftBound and rightEdge stays active.
    if((GameScreen.toScreenX(bounds[2]) < 0 || screenLeft > GameScreen.width) && (bounds[2] < Battle.leftBound || bounds[0] > Battle.rightBound))
    { active = false; }
	}

  final void paint(Graphics g)
  {
    if(active)
    { super.paint(g); }
  }

}
