/*
 * Runs two visual systems from static state: a pool of 400 particles, each an int row of 18
 * properties, and ten jagged line trails of ten points each. Spawn calls fill pool slots from
 * per-effect parameter tables; updateParticles moves, damps and ages the particles, and
 * drawParticles paints them by layer. initTrails must run first, because it allocates the particle
 * pool and the trail arrays. After that, updateTrails advances particles and trails together, and
 * drawTrails paints live trails as a thick outline with a thin core.
 */
import javax.microedition.lcdui.Graphics;

public final class Effects
{

	/**
	 * All the per-effect tables are indexed by effect id, so each must keep one entry per id.
	 * spread bounds the random start velocity on either side of the velocity passed in.
	 */
	private static final int[] spreadTable = {
		2000, 100, 100, 2000, 8500, 300, 300, 3000, 500, 200, 400, 3000, 100, 0, 0, 0, 0, 0, 0};
	private static final int[] accelYTable = {
		300, -200, -200, -400, 0, 1645, 0, 500, 200, -400, 400, 300, -200, -100, 1, 50, 0, -50, 20};
	private static final int[] accelXTable = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -20, 0, 0, 0, 4};
	private static final int[] wobbleTable = {
		0, 1000, 200, 500, 0, 0, 0, 0, 0, 1000, 0, 0, 0, 500, 0, 0, 0, 400, 0};
	private static final int[] swingTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 100, 10, 50, 30};
	/**
	 * lifeRange and fadeRange are read as the min and max for randomRange; lifeRange is scaled by
	 * 1024/100 before use.
	 */
	private static final int[][] lifeRange = {{150, 350}, {150, 400}, {150, 350}, {150, 350}, {250, 300}, {150, 300}, {250, 350}, {200, 400}, {150, 350}, {150, 350}, {150, 350}, {150, 350}, {200, 350}, {200, 550}, {200, 550}, {200, 550}, {0, 0}, {250, 500}, {299, 299}
	};
	private static final int[][] fadeRange = {{100, 200}, {150, 200}, {50, 150}, {200, 300}, {500, 700}, {600, 1200}, {200, 400}, {200, 300}, {100, 200}, {300, 500}, {300, 500}, {100, 200}, {150, 200}, {300, 500}, {0, 0}, {0, 0}, {50, 100}, {15, 30}, {20, 30}
	};
	private static final int[] kindTable = {-1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};
	private static final int[] dampingTable = {0, 0, 0, 0, 40, 0, 0, 0, 20, 0, 0, 0, 0, 0, 5, 5, 5, 5, 20
	};
	private static final int[] layerTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 2, 2, 2, 2, 2, 2
	};
	/**
	 * A nonzero entry makes every live particle of that effect spawn one particle of the listed
	 * effect on each update.
	 */
	private static final int[] spriteTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0
	};
	static final int[][] paletteGray = {{0, 0, 0}, {100, 100, 100}};
	static final int[][] paletteWhite = {{200, 200, 200}, {255, 255, 255}};
	static final int[][] paletteRed = {{200, 0, 0}, {255, 100, 100}};
	static final int[][] paletteBlue = {{0, 0, 150}, {100, 100, 255}};
	static final int[][] paletteYellow = {{200, 200, 100}, {255, 255, 100}};
	static final int[][] paletteGreen = {{100, 200, 100}, {100, 255, 100}};
	static final int[][] palettePurple = {{200, 100, 200}, {255, 100, 255}};
	static final int[][] paletteCrimson = {{200, 0, 0}, {255, 100, 100}};
	static final int[][] paletteNavy = {{0, 0, 150}, {100, 100, 200}};
	static final int[][] paletteSilver = {{200, 200, 200}, {255, 255, 255}};
	static final int[][] paletteSilverAlt = paletteSilver;
	static final int[][] paletteSilverLight = {{200, 200, 200}, {255, 255, 255}};
	static final int[][] paletteSilverDark = {{200, 200, 200}, {255, 255, 255}};
	static final int[][] paletteDark = {{0, 0, 0}, {100, 100, 100}};
	static final int[][] paletteOrangeRed = {{255, 255, 0}, {200, 0, 0}};
	static final int[][] paletteSand = {{210, 190, 140}, {245, 240, 230}};
	// colour range used by particles spawned from a particle of each effect type
	private static final int[][][] effectFrames = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, paletteSand, null, null, null};
	private static int[][] particles;
	private static final int propCount = 18;
	/**
	 * Ring position of the last written slot, shared by every spawn, including the child spawns
	 * made during updateParticles.
	 */
	private static int cursor = 0;
	// indices into a particle's property array; index 0 holds x
	private static int idxY = 1;
	private static int idxR = 2;
	private static int idxG = 3;
	private static int idxB = 4;
	private static int idxVelX = 5;
	private static int idxVelY = 6;
	private static int idxAccelY = 7;
	private static int idxAccelX = 8;
	private static int idxLife = 9;
	private static int idxFadeRate = 10;
	private static int idxWobble = 11;
	private static int idxSwing = 12;
	private static int idxKind = 13;
	private static int idxDamping = 14;
	private static int idxLayer = 15;
	private static int idxSprite = 16;
	private static int idxEffectType = 17;
	/**
	 * One row per trail slot; trailLife counts the remaining updateTrails calls, and a slot with
	 * life 0 is free.
	 */
	private static int[][] trailX;
	private static int[][] trailY;
	private static int[][] trailVelX;
	private static int[][] trailVelY;
	private static int[] trailLife;
	private static int[] trailKind;
	private static int[] trailColor;
	private static int[] trailDone;

	public static void spawnEffect(int effectId, int[][] colorRange, int count, int[] bounds, int velX, int velY)
	{
		spawnParticles(effectId, colorRange, count, bounds, velX, velY, -1);
	}

	/**
	 * A lifeOverride of -1 means a life is drawn from lifeRange; any other value is stored as it
	 * is.
	 */
	private static void spawnParticles(int effectId, int[][] colorRange, int count, int[] bounds, int velX, int velY, int lifeOverride)
	{
		for (int i = 0; i < count; i++)
		{
			// Advances the ring and then skips up to ten live slots. If all ten are live, the slot
			// reached is overwritten anyway, so a full pool replaces live particles.
			if (++cursor >= 400)
			{
				cursor = 0;
			}
			// skip up to ten slots that are still alive
			for (int attempts = 10; attempts > 0 && ((particles[cursor][idxLife] >> 10) >= 1); attempts--)
			{
				if (++cursor >= 400)
				{
					cursor = 0;
				}
			}
			particles[cursor][0] = Drawable.randomRange(bounds[0], bounds[2]);
			particles[cursor][idxY] = Drawable.randomRange(bounds[1], bounds[3]);
			int spread = spreadTable[effectId];
			particles[cursor][idxVelX] = Drawable.randomRange(-spread, spread) + velX;
			particles[cursor][idxVelY] = Drawable.randomRange(-spread, spread) + velY;
			particles[cursor][idxAccelY] = accelYTable[effectId];
			particles[cursor][idxAccelX] = accelXTable[effectId];
			// Packs both ends of the range as RGB and blends them with a random weight from 0 to
			// 255, giving one colour on the line between them.
			int numColors = Drawable.blendColor(
					(colorRange[0][0] << 16) + (colorRange[0][1] << 8) + colorRange[0][2], (colorRange[1][0] << 16) + (colorRange[1][1] << 8) + colorRange[1][2], Drawable.randomRange(0, 255));
			particles[cursor][idxR] = numColors >> 16;
			particles[cursor][idxG] = numColors >> 8 & 0xff;
			particles[cursor][idxB] = numColors & 0xff;
			particles[cursor][idxFadeRate] = Drawable.randomRange(fadeRange[effectId][0], fadeRange[effectId][1]);
			if (lifeOverride != -1)
			{
				particles[cursor][idxLife] = lifeOverride;
			}
			else
			{
				// Life keeps ten fractional bits. A range start of 150 becomes 153600 / 100 =
				// 1536, which is one whole unit, so the particle draws as a 1-pixel square until
				// its life drops below 1024.
				int lifeMin = (lifeRange[effectId][0] << 10) / 100;
				int lifeMax = (lifeRange[effectId][1] << 10) / 100;
				particles[cursor][idxLife] = Drawable.randomRange(lifeMin, lifeMax);
			}
			particles[cursor][idxWobble] = wobbleTable[effectId];
			particles[cursor][idxSwing] = swingTable[effectId];
			particles[cursor][idxKind] = kindTable[effectId];
			particles[cursor][idxDamping] = dampingTable[effectId];
			particles[cursor][idxLayer] = layerTable[effectId];
			particles[cursor][idxSprite] = spriteTable[effectId];
			particles[cursor][idxEffectType] = effectId;
		}

	}

	/**
	 * A layer of -1 draws every layer. k, the whole part of life, is both the visibility test and
	 * the square's side, so particles shrink as they fade.
	 */
	static void drawParticles(Graphics g, int offsetX, int offsetY, int layer)
	{
		for (int x = 0; x < 400; x++)
		{
			int k;
			if ((layer == -1 || particles[x][idxLayer] == layer) && (k = particles[x][idxLife] >> 10) >= 1)
			{
				if (particles[x][idxKind] == -1)
				{
					int r = particles[x][idxR];
					int gg = particles[x][idxG];
					int bb = particles[x][idxB];
					if (r < 0)
					{
						r = 0;
					}
					if (r > 255)
					{
						r = 255;
					}
					if (gg < 0)
					{
						gg = 0;
					}
					if (gg > 255)
					{
						gg = 255;
					}
					if (bb < 0)
					{
						bb = 0;
					}
					if (bb > 255)
					{
						bb = 255;
					}
					g.setColor(r << 16 | gg << 8 | bb);
					int px = particles[x][0];
					int py = particles[x][idxY];
					int sx;
					int sy;
					// layer 2 particles are positioned in screen space
					if (particles[x][idxLayer] == 2)
					{
						sx = Drawable.fixedToInt(px) + offsetX;
						sy = Drawable.fixedToInt(py) + offsetY;
					}
					else
					{
						sx = GameScreen.toScreenX(px) + offsetX;
						sy = GameScreen.toScreenY(py) + offsetY;
					}
					g.fillRect(sx, sy, k, k);
				}
				else if (particles[x][idxKind] == 1)
				{
					// frame chosen by remaining life, centred on the particle
					Shaker.effectSprites[1].paintFrame(g, GameScreen.toScreenX(particles[x][0]) - Shaker.effectSprites[1].getFrameRect(1)[2] / 2 + offsetX,
							GameScreen.toScreenY(particles[x][idxY]) - Shaker.effectSprites[1].getFrameRect(1)[3] / 2 + offsetY, Drawable.clamp(k, 1, Shaker.effectSprites[1].frameCount), 0);
				}
			}
		}
	}

	public static void updateParticles()
	{
		// Every change is divided by the divisor, so a larger divisor slows motion, acceleration,
		// fading and jitter alike.
		int divisor = Battle.getTimeScale();
		for (int i = 0; i < 400; i++)
		{
			if ((particles[i][idxLife] >> 10) >= 1)
			{
				particles[i][0] += particles[i][idxVelX] / divisor;
				particles[i][idxY] += particles[i][idxVelY] / divisor;
				particles[i][idxVelY] += particles[i][idxAccelY] / divisor;
				particles[i][idxVelX] += particles[i][idxAccelX] / divisor;
				// Damping keeps (100 - damping/divisor) percent of the velocity: damping 40 keeps
				// 60% per update at divisor 1 and 80% at divisor 2.
				particles[i][idxVelY] = particles[i][idxVelY] * (100 - particles[i][idxDamping] / divisor) / 100;
				particles[i][idxVelX] = particles[i][idxVelX] * (100 - particles[i][idxDamping] / divisor) / 100;
				particles[i][idxLife] -= particles[i][idxFadeRate] / divisor;
				if (particles[i][idxWobble] > 0)
				{
					particles[i][0] += Drawable.randomRange(-particles[i][idxWobble], particles[i][idxWobble]) / divisor;
					particles[i][idxY] += Drawable.randomRange(-particles[i][idxWobble], particles[i][idxWobble]) / divisor;
				}
				if (particles[i][idxSwing] > 0)
				{
					particles[i][idxVelX] += Drawable.randomRange(-particles[i][idxSwing], particles[i][idxSwing]) / divisor;
					particles[i][idxVelY] += Drawable.randomRange(-particles[i][idxSwing], particles[i][idxSwing]) / divisor;
				}
				// A zero-size box at the particle's position, so the child starts exactly there.
				int[] bf = {particles[i][0], particles[i][idxY], particles[i][0], particles[i][idxY]};
				if (particles[i][idxSprite] > 0)
				{
					// The child starts with the parent's current velocity and life, and its colour
					// comes from the parent's effect type.
					spawnParticles(particles[i][idxSprite], effectFrames[particles[i][idxEffectType]], 1, bf, particles[i][idxVelX], particles[i][idxVelY], particles[i][idxLife]);
				}
			}
		}
	}

	static void ensureParticles()
	{
		if (particles == null)
		{
			particles = new int[400][propCount];
		}
	}

	static void clearParticles()
	{
		// Zeroing life is enough to hide and freeze every slot, since drawing and updating both
		// skip a life below 1024. ensureParticles must already have run.
		for (int i = 0; i < particles.length; i++)
		{
			particles[i][idxLife] = 0;
		}
	}

	static void drawTrails(Graphics g, int layer)
	{
		for (int i = 0; i < trailX.length; i++)
		{
			// Only trails whose kind is not 4 are drawn; addTrail always sets kind 1.
			if (trailLife[i] > 0 && trailKind[i] != 4)
			{
				if ((trailDone[i] == 0) && (trailKind[i] == 4))
				{
					g.setColor(0xffffff);
					g.fillRect(0, 0, GameScreen.width, GameScreen.height);
					trailDone[i] = 1;
					return;
				}
				int r = 0;
				int gg = 0;
				int bb = 0;
				int r2 = 0;
				int gg2 = 0;
				int bb2 = 0;
				if (trailKind[i] == 4)
				{
					r = 220 + (20 * trailLife[i]);
					gg = 220 + (20 * trailLife[i]);
					bb = 220 + (20 * trailLife[i]);
					r2 = 200 + (20 * trailLife[i]);
					gg2 = 200 + (20 * trailLife[i]);
					bb2 = 200 + (20 * trailLife[i]);
				}
				if (trailKind[i] == 1)
				{
					int tr = (trailColor[i] >> 16) & 0xff;
					int tg = (trailColor[i] >> 8) & 0xff;
					int tb = (trailColor[i]) & 0xff;
					// Each channel is the trail colour plus 100 per remaining life, and the
					// outline is 200 darker. A channel of 50 at life 2 gives a core of 250 and an
					// outline of 50, both then clamped to 0..255.
					r = tr + (100 * trailLife[i]);
					gg = tg + (100 * trailLife[i]);
					bb = tb + (100 * trailLife[i]);
					r2 = r - 200;
					gg2 = gg - 200;
					bb2 = bb - 200;
				}
				if (r < 0)
				{
					r = 0;
				}
				if (r > 255)
				{
					r = 255;
				}
				if (gg < 0)
				{
					gg = 0;
				}
				if (gg > 255)
				{
					gg = 255;
				}
				if (bb < 0)
				{
					bb = 0;
				}
				if (bb > 255)
				{
					bb = 255;
				}
				if (r2 < 0)
				{
					r2 = 0;
				}
				if (r2 > 255)
				{
					r2 = 255;
				}
				if (gg2 < 0)
				{
					gg2 = 0;
				}
				if (gg2 > 255)
				{
					gg2 = 255;
				}
				if (bb2 < 0)
				{
					bb2 = 0;
				}
				if (bb2 > 255)
				{
					bb2 = 255;
				}
				for (int j = 0; j < trailX[i].length - 1; j++)
				{
					int fx;
					int fy;
					int tx;
					int ty;
					if (trailKind[i] == 4)
					{
						fx = trailX[i][j];
						fy = trailY[i][j];
						tx = trailX[i][j + 1];
						ty = trailY[i][j + 1];
					}
					else
					{
						// Trails of these kinds store world coordinates, which are converted on
						// every draw so the trail follows GameScreen's mapping.
						fx = GameScreen.toScreenX(trailX[i][j]);
						fy = GameScreen.toScreenY(trailY[i][j]);
						tx = GameScreen.toScreenX(trailX[i][j + 1]);
						ty = GameScreen.toScreenY(trailY[i][j + 1]);
					}
					int w = (trailKind[i] == 4) ? 0 : 1;
					// thick outer line, then a thin bright core
					g.setColor((r2 << 16) | (gg2 << 8) | bb2);
					// With w at 1, the offsets -1..1 draw the outline nine times, making it three
					// pixels thick under the one-pixel core.
					for (int dx = -1; dx <= w; dx++)
					{
						for (int dy = -1; dy <= w; dy++)
						{
							g.drawLine(fx + dx, fy + dy, tx + dx, ty + dy);
						}
					}
					if (trailKind[i] != 4)
					{
						g.setColor((r << 16) | (gg << 8) | bb);
						g.drawLine(fx, fy, tx, ty);
					}
				}
			}
		}
	}

	public static boolean spawnBetween(int color, Combatant from, Combatant to)
	{
		from.updateCenter();
		to.updateCenter();
		// A life of 1 to 3 updates, so the trail between the two centres lasts only a few frames.
		return addTrail(1, color, from.center[0], from.center[1], to.center[0], to.center[1], 1, 3);
	}

	public static boolean spawnTrail(int color, int fromX, int fromY, int toX, int toY, int duration)
	{
		// A duration of 500 gives a life of 5 to 15 updates.
		return addTrail(1, color, fromX, fromY, toX, toY, duration / 100, (duration * 3) / 100);
	}

	// builds a jagged line of points leading from the start to the end point
	private static boolean addTrail(int type, int color, int fromX, int fromY, int toX, int toY, int lifeMin, int lifeMax)
	{

		int index = 0;
		// Finds the first free slot. The index stops at the last slot, so when every slot is live
		// the last trail is overwritten.
		for (index = 0; trailLife[index] > 0 && index < trailX.length - 1; index++)
		{
		}
		trailX[index][0] = fromX;
		trailY[index][0] = fromY;
		trailVelX[index][0] = 0;
		trailVelY[index][0] = 0;
		trailColor[index] = color;
		trailKind[index] = 1;
		int maxSize = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY));
		// step is a tenth of the larger axis distance; when that distance is under 10, step is 0
		// and every inner point stays at the start.
		int step = maxSize / 10;
		if (maxSize > Drawable.intToFixed(10))
		{
			Game.getWorldRenderer();
		}
		for (int i = 1; i < trailX[index].length - 1; i++)
		{
			int nx = trailX[index][i - 1] + Drawable.randomRange(-step, step);
			int ny = trailY[index][i - 1] + Drawable.randomRange(-step, step);
			int dist = Math.abs(toX - nx) + Math.abs(toY - ny);
			if (dist > 0)
			{
				// After the random jitter, each point moves about step units of Manhattan distance
				// toward the target: with step 10 and the target 30 away on x only, the factor is
				// 333 and the point gains 9.
				nx += ((toX - nx) * (step * 1000 / dist)) / 1000;
				ny += ((toY - ny) * (step * 1000 / dist)) / 1000;
			}
			trailX[index][i] = nx;
			trailY[index][i] = ny;
			// Inner points get random velocities so the line keeps twitching in updateTrails,
			// while the two end points have zero velocity and stay put.
			trailVelX[index][i] = Drawable.randomRange(-100, 100);
			trailVelY[index][i] = Drawable.randomRange(-100, 100);
		}
		// The last point is set to the exact target, wherever the walk ended.
		trailX[index][trailX[index].length - 1] = toX;
		trailY[index][trailX[index].length - 1] = toY;
		trailVelX[index][trailX[index].length - 1] = 0;
		trailVelY[index][trailX[index].length - 1] = 0;
		trailLife[index] = Drawable.randomRange(lifeMin, lifeMax);
		trailDone[index] = 0;
		return true;
	}

	public static void initTrails()
	{
		ensureParticles();
		// Ten trails of ten points; the arrays are rebuilt on every call, which drops any live
		// trails.
		trailX = new int[10][10];
		trailY = new int[10][10];
		trailVelX = new int[10][10];
		trailVelY = new int[10][10];
		trailLife = new int[10];
		trailKind = new int[10];
		trailColor = new int[10];
		trailDone = new int[10];
		for (int i = 0; i < trailX.length; i++)
		{
			for (int j = 0; j < trailX[i].length; j++)
			{
				trailX[i][j] = 0;
				trailY[i][j] = 0;
			}
			trailLife[i] = 0;
			trailKind[i] = 0;
			trailColor[i] = 0;
			trailDone[i] = 0;
		}
	}

	public static void updateTrails()
	{
		// One call per frame advances both particles and trails; trail life drops by one per call,
		// whatever the slow divisor is.
		updateParticles();
		for (int i = 0; i < trailX.length; i++)
		{
			if (trailLife[i] > 0)
			{
				trailLife[i]--;
				for (int j = 1; j < trailX[i].length - 1; j++)
				{
					trailX[i][j] += trailVelX[i][j];
					trailY[i][j] += trailVelY[i][j];
				}
			}
		}
	}

}
