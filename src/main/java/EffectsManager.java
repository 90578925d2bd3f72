/*
 * Runs several pooled visual effects that share static state: a 200-slot particle ring, 20 flakes,
 * 3 sparks, 5 jagged ribbons and an ambient swarm of up to 20 repeating trails. loadSprites must
 * run before initAll, because the flake and spark setup reads from the sprites array. initAll
 * allocates the pools, updateAll steps every system once per frame, and the draw methods render
 * the current state. Each particle copies its per-type behaviour from the parallel tables, indexed
 * by type 0 to 18, when it is spawned. setMode or applyPreset sets the ambient style; updateSwarm
 * then eases an intensity value toward a random depth and may launch ribbons.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each particle is one int row whose columns are named by the slot fields. Life is scaled by 1024
 * (a shift by 10 bits), so a row counts as live only while life >> 10 is at least 1.
 */
public class EffectsManager {
  // Configuration Arrays (Indexed 0-18)
  private static final int[] spreadByType = {
    2000, 100, 100, 2000, 8500, 300, 300, 3000, 500, 200, 400, 3000, 100,
    0, 0, 0,
    0,
    0, 0
  };
  
  /**
   * Added to a particle's Y velocity on every update, after dividing by the time scale.
   */
  private static final int[] gravityByType = {
    300, -200, -200, -400, 0, 1200, 0, 500, 200, -400, 400, 300, -200,
    -100,
    1,
    50,
    0,
    -50,
    20
  };
  
  /**
   * Added to a particle's X velocity on every update, after dividing by the time scale.
   */
  private static final int[] windByType = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, -20, 0, 0, 0, 4
  };
  
  /**
   * Sets the range of random jitter added straight to both the X and the Y position on each
   * update. Zero turns it off.
   */
  private static final int[] wobbleXByType = {
    0, 1000, 200, 500, 0, 0, 0, 0, 0, 1000, 0, 0, 0, 500,
    0,
    0,
    0, 400,
    0
  };
  
  /**
   * Sets the range of random jitter added to both velocity components on each update, so motion
   * wanders smoothly rather than shaking.
   */
  private static final int[] wobbleYByType = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100,
    100,
    10,
    50,
    30
  };
  
  // Life Ranges (Min, Max)
  private static final int[][] lifeByType = {
    {150, 350},
    {150, 400},
    {150, 350},
    {150, 350},
    {250, 300},
    {150, 300},
    {250, 350},
    {200, 400},
    {150, 350},
    {150, 350},
    {150, 350},
    {150, 350},
    {200, 350},
    {200, 550},
    {200, 550},
    {200, 550},
    {0, 0},
    {250, 500},
    {299, 299}
  };
  
  // Fade Out Rates (Min, Max)
  private static final int[][] fadeByType = {
    {100, 200},
    {150, 200},
    {50, 150},
    {200, 300},
    {500, 700},
    {600, 1200},
    {200, 400},
    {200, 300},
    {100, 200},
    {300, 500},
    {300, 500},
    {100, 200},
    {150, 200},
    {300, 500},
    {0, 0},
    {0, 0},
    {50, 100},
    {15, 30},
    {20, 30}
  };
  
  // Shape Type (-1 = Square, 1 = frame of sprites[1])
  private static final int[] shapeByType = {
    -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1, -1, -1
  };
  
  // Drag / Damping
  private static final int[] dampingByType = {
    0, 0, 0, 0, 40, 0, 0, 0, 20, 0, 0, 0, 0, 0, 5, 5, 5, 5, 20
  };
  
  // Rendering Layer
  private static final int[] layerByType = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 2, 2, 2, 2, 2, 2
  };
  
  // Particle type spawned by each live particle per update (0 = None)
  private static final int[] spawnByType = {
    0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0x10, 0, 0, 0
  };
  
  // Gradient Color Palettes
  static final int[][] tealGradient = {
    {0, 100, 130},
    {0, 200, 255}
  };
  
  /**
   * Like every gradient here, row 0 and row 1 are the two RGB ends that a burst blends between,
   * with each channel in 0..255.
   */
  static final int[][] blackGrayGradient = {
    {0, 0, 0},
    {100, 100, 100}
  };
  
  static final int[][] grayWhiteGradient = {
    {200, 200, 200},
    {255, 255, 255}
  };
  
  static final int[][] whiteGradient = {
    {255, 255, 255},
    {255, 255, 255}
  };
  
  static final int[][] redGradient = {
    {200, 0, 0},
    {255, 100, 100}
  };
  
  static final int[][] blueGradient = {
    {0, 0, 150},
    {100, 100, 255}
  };
  
  static final int[][] yellowGradient = {
    {200, 200, 100},
    {255, 255, 100}
  };
  
  static final int[][] greenGradient = {
    {100, 200, 100},
    {100, 255, 100}
  };
  
  static final int[][] magentaGradient = {
    {200, 100, 200},
    {255, 100, 255}
  };
  
  static final int[][] redGradientAlt = {
    {200, 0, 0},
    {255, 100, 100}
  };
  
  static final int[][] blueGradientAlt = {
    {0, 0, 150},
    {100, 100, 200}
  };
  
  static final int[][] neutralGradient_215 = {
    {200, 200, 200},
    {255, 255, 255}
  };
  
  static final int[][] redGradient_220 = {
    {180, 180, 180},
    {220, 220, 220}
  };
  
  static final int[][] whiteGradient_221 = {
    {190, 223, 223},
    {255, 255, 255}
  };
  
  static final int[][] greenGradient_222 = {
    {150, 223, 223},
    {255, 255, 255}
  };
  
  static final int[][] whiteGradient_223 = {
    {200, 200, 200},
    {255, 255, 255}
  };
  
  /**
   * Refers to the same array object as whiteGradient_223, so a write through either name changes
   * both.
   */
  static final int[][] whiteGradient_224 = whiteGradient_223;
  static final int[][] whiteGradient_225 = {
    {200, 200, 200},
    {255, 255, 255}
  };
  
  static final int[][] whiteGradient_226 = {
    {200, 200, 200},
    {255, 255, 255}
  };
  
  static final int[][] darkGradient_227 = {
    {0, 0, 0},
    {100, 100, 100}
  };
  
  static final int[][] redGradient_228 = {
    {100, 0, 0},
    {220, 150, 0}
  };
  
  static final int[][] goldGradient = {
    {255, 255, 0},
    {200, 0, 0}
  };
  
  static final int[][] amberGradient = {
    {255, 225, 0},
    {200, 0, 0}
  };
  
  static final int[][] sparkGoldGradient = {
    {255, 255, 0},
    {200, 0, 0}
  };
  
  static final int[][] plumGradient = {
    {57, 24, 33},
    {80, 40, 60}
  };
  
  static final int[][] blueGradient_233 = {
    {0, 0, 150},
    {100, 100, 255}
  };
  
  static final int[][] pinkGradient_234 = {
    {244, 175, 204},
    {249, 147, 199}
  };
  
  static final int[][] greenGradient_235 = {
    {100, 150, 0},
    {150, 200, 50}
  };
  
  static final int[][] redGradient_236 = {
    {210, 190, 140},
    {245, 240, 230}
  };
  
  static final int[][] magentaGradient_237 = {
    {255, 0, 255},
    {255, 255, 255}
  };
  
  /**
   * Only entry 15 is set. It supplies the colours for children that a live particle spawns, and it
   * is looked up by the parent's type rather than the child's.
   */
  private static final int[][][] colorsByType = {
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    redGradient_236,
    null,
    null,
    null
  };
  
  /**
   * Evaluates to 5.
   */
  static final int burstCount = Math.min(10, 5);
  /**
   * Filled once by loadSprites. Index 0 draws flakes, index 1 draws particles of shape 1, and
   * index 2 draws sparks.
   */
  static SpriteResource[] sprites = null;
  
  /**
   * Stays null until ensureParticles allocates 200 rows of slotCount ints; spawning, drawing and
   * updating all assume it is allocated.
   */
  private static int[][] particles = (int[][])null;
  /**
   * Holds the last slot written. It is advanced before each write and wraps at 200.
   */
  private static int particleCursor = 0;
  
  /**
   * Column indices into a particle row; slotCount (18) is the row width and covers columns 0..17.
   */
  private static int slotX = 0;
  private static int slotY = 1;
  private static int slotRed = 2;
  private static int slotGreen = 3;
  private static int slotBlue = 4;
  private static int slotVelX = 5;
  private static int slotVelY = 6;
  private static int slotGravity = 7;
  private static int slotWind = 8;
  private static int slotLife = 9;
  private static int slotFade = 10;
  private static int slotWobbleX = 11;
  private static int slotWobbleY = 12;
  private static int slotShape = 13;
  private static int slotDamping = 14;
  private static int slotLayer = 15;
  private static int slotSpawn = 16;
  private static int slotType = 17;
  private static int slotCount = 18;
  
  /**
   * Swarm rows have slotSize (9) columns. Position is an offset inside the ambient area, the step
   * pair spaces a row's 10 trail points, kind scales trail length and speed in mode 2, and color
   * is used in mode 3.
   */
  private static int[][] swarm = (int[][])null;
  private static int slotPosX = 0;
  private static int slotPosY = 1;
  private static int slotSwarmVelX = 2;
  private static int slotSwarmVelY = 3;
  private static int slotStepX = 4;
  private static int slotStepY = 5;
  private static int slotKind = 6;
  private static int slotColor = 7;
  private static int slotSize = 8;
  
  // Flake System
  private static SpriteResource flakeSprite = null;
  /**
   * Parallel arrays of 20 flakes. A flake is drawn only while its frame is at most the sprite's
   * frameCount, so a larger frame hides it.
   */
  private static int[] flakeX = (int[])null;
  private static int[] flakeY = (int[])null;
  private static int[] flakeVelX = (int[])null;
  private static int[] flakeVelY = (int[])null;
  private static int[] flakeFrame = (int[])null;
  private static int[] flakePeriod = (int[])null;
  private static int[] flakeTimer = (int[])null;
  
  /**
   * Also serves as the flake slot that spawnFlakes writes next. It is kept in 0..19 because it
   * resets to 0 once it reaches 20.
   */
  static int spawnTimer = 0;
  
  private static SpriteResource sparkSprite = null;
  /**
   * Three spark slots used as a ring. Each holds a position and a time-to-live counted in
   * fadeSparks calls.
   */
  private static int[] sparkX = (int[])null;
  private static int[] sparkY = (int[])null;
  private static int[] sparkTtl = (int[])null;
  private static int sparkIndex = 0;
  
  /**
   * Five ribbons of five points each; points 0 and 4 are the fixed ends. Life counts down once per
   * update, and flashed records whether a type 4 ribbon has already shown its full-screen fill.
   */
  private static int[][] ribbonX = (int[][])null;
  private static int[][] ribbonY = (int[][])null;
  private static int[][] ribbonVelX = (int[][])null;
  private static int[][] ribbonVelY = (int[][])null;
  private static int[] ribbonLife = (int[])null;
  private static int[] ribbonType = (int[])null;
  private static int[] ribbonColor = (int[])null;
  private static int[] ribbonFlashed = (int[])null;
  
  // Burst Spawning
  public static void spawnBurst(int type, int[][] colors, int count, int[] area, int velX, int velY) {
    // Passing -1 as the life makes each particle roll its own life from lifeByType.
    spawnBurstWithLife(type, colors, count, area, velX, velY, -1);
  }
  
  /**
   * area is {minX, minY, maxX, maxY} and colors holds two RGB rows. Each of the count particles
   * takes the next slot in the ring and copies every per-type value of type into its row.
   */
  public static void spawnBurstWithLife(int type, int[][] colors, int count, int[] area, int velX, int velY, int life) {
    for (int i = 0; i < count; i++) {
      particleCursor++;
      if (particleCursor >= 200) particleCursor = 0; 
      
      // Probes up to 10 further slots for a dead one. If all of them are live, the slot the cursor
      // reaches is overwritten anyway, so a full pool recycles a live particle instead of dropping
      // the new one.
      for (int j = 10; j > 0 && (particles[particleCursor][slotLife] >> 10) >= 1; j--) {
        particleCursor++;
        if (particleCursor >= 200) particleCursor = 0;
      }
      
      // Pos
      particles[particleCursor][slotX] = Entity.randomInt(area[0], area[2]);
      particles[particleCursor][slotY] = Entity.randomInt(area[1], area[3]);
      
      // Vel
      int spread = spreadByType[type];
      // Velocity is the caller's velocity plus a random spread; for example, type 4 adds up to
      // ±8500 on each axis.
      particles[particleCursor][slotVelX] = Entity.randomInt(-spread, spread) + velX;
      particles[particleCursor][slotVelY] = Entity.randomInt(-spread, spread) + velY;
      
      // Physics
      particles[particleCursor][slotGravity] = gravityByType[type];
      particles[particleCursor][slotWind] = windByType[type];
      
      // Color
      int[] startRGB = colors[0];
      int[] endRGB = colors[1];
      
      // Packs each end into 0xRRGGBB. For example, {0, 100, 130} gives 0 + 25600 + 130 = 0x006482.
      int colA = (startRGB[0] << 16) + (startRGB[1] << 8) + startRGB[2];
      int colB = (endRGB[0] << 16) + (endRGB[1] << 8) + endRGB[2];
      int blend = Entity.lerpColor(colA, colB, Entity.randomInt(0, 255));
      
      // Red needs no mask because a packed colour fits in 24 bits.
      particles[particleCursor][slotRed] = (blend >> 16);
      particles[particleCursor][slotGreen] = (blend >> 8) & 0xFF;
      particles[particleCursor][slotBlue] = (blend) & 0xFF;
      
      // Fade
      particles[particleCursor][slotFade] = Entity.randomInt(fadeByType[type][0], fadeByType[type][1]);
      
      // Life
      if (life != -1) {
        particles[particleCursor][slotLife] = life;
      } else {
        // The table is in hundredths of a life unit. For example, 150 and 350 become 1536 and
        // 3584, so the integer life, which is also the drawn square's size, starts at 1 to 3.
        int minLife = (lifeByType[type][0] << 10) / 100;
        int maxLife = (lifeByType[type][1] << 10) / 100;
        particles[particleCursor][slotLife] = Entity.randomInt(minLife, maxLife);
      }
      
      // Effects
      particles[particleCursor][slotWobbleX] = wobbleXByType[type];
      particles[particleCursor][slotWobbleY] = wobbleYByType[type];
      
      // Render
      particles[particleCursor][slotShape] = shapeByType[type];
      particles[particleCursor][slotDamping] = dampingByType[type];
      particles[particleCursor][slotLayer] = layerByType[type];
      particles[particleCursor][slotSpawn] = spawnByType[type];
      particles[particleCursor][slotType] = type;
    }
  }
  
  /**
   * A layerFilter of -1 draws every layer; any other value draws only particles on that layer. The
   * camera offsets are added after the world-to-screen step.
   */
  static void drawParticles(Graphics g, int camX, int camY, int layerFilter) {
    for (int i = 0; i < 200; i++) {
      if (layerFilter != -1 && particles[i][slotLayer] != layerFilter) continue;
      
      int life = particles[i][slotLife] >> 10;
      if (life >= 1) {
        if (particles[i][slotShape] == -1) {
          int r = particles[i][slotRed]; 
          int gr = particles[i][slotGreen]; 
          int b = particles[i][slotBlue];
          // Colours are clamped to 0..255 so that a packed value cannot spill into a neighbouring
          // channel.
          r = (r < 0) ? 0 : (r > 255) ? 255 : r;
          gr = (gr < 0) ? 0 : (gr > 255) ? 255 : gr;
          b = (b < 0) ? 0 : (b > 255) ? 255 : b;
          g.setColor((r << 16) | (gr << 8) | b);
          
          int px = particles[i][slotX]; 
          int py = particles[i][slotY]; 
          int screenX, screenY;
          
          // Layer 2 positions go through fromFixed alone, without the world-to-screen mapping the
          // other layers use.
          if (particles[i][slotLayer] == 2) {
             screenX = Entity.fromFixed(px) + camX;
             screenY = Entity.fromFixed(py) + camY;
          } else {
             screenX = GameScreen.toScreenX(px) + camX; 
             screenY = GameScreen.toScreenY(py) + camY;
          }
          // The square's side equals the integer life, so squares shrink as they fade.
          g.fillRect(screenX, screenY, life, life);
        } else if (particles[i][slotShape] == 1) {
          // Centres the sprite using the size of frame 1, and picks the frame from the integer
          // life clamped to 1..frameCount.
          int u = GameScreen.toScreenX(particles[i][slotX]) - sprites[1].getRect(1)[2] / 2 + camX;
          int v = GameScreen.toScreenY(particles[i][slotY]) - sprites[1].getRect(1)[3] / 2 + camY;
          sprites[1].paintFrame(g, u, v, Entity.clamp(life, 1, sprites[1].frameCount), 0);
        }
      }
    }
  }
  
  /**
   * Every rate is divided by the time scale, which must therefore be non-zero. Position moves with
   * the old velocity first; then gravity, wind and damping change the velocity, and fade lowers
   * life.
   */
  public static void updateParticles() {
    int tick = FightSequence.getTimeScale(); 
    for (int i = 0; i < 200; i++) {
      if (particles[i][slotLife] >> 10 >= 1) {
        particles[i][slotX] += particles[i][slotVelX] / tick;
        particles[i][slotY] += particles[i][slotVelY] / tick;
        
        particles[i][slotVelY] += particles[i][slotGravity] / tick;
        particles[i][slotVelX] += particles[i][slotWind] / tick;
        
        // For example, type 4 has damping 40, so each update keeps 60% of the velocity at a time
        // scale of 1, and 80% at a time scale of 2.
        particles[i][slotVelY] = particles[i][slotVelY] * (100 - particles[i][slotDamping] / tick) / 100;
        particles[i][slotVelX] = particles[i][slotVelX] * (100 - particles[i][slotDamping] / tick) / 100;
        
        // For example, life 3584 with fade 150 is still 1034 after 17 updates and drops below 1024
        // on the 18th, at which point the slot is dead.
        particles[i][slotLife] -= particles[i][slotFade] / tick;
        
        if (particles[i][slotWobbleX] > 0) {
          particles[i][slotX] += Entity.randomInt(-particles[i][slotWobbleX], particles[i][slotWobbleX]) / tick;
          particles[i][slotY] += Entity.randomInt(-particles[i][slotWobbleX], particles[i][slotWobbleX]) / tick;
        }
        
        if (particles[i][slotWobbleY] > 0) {
          particles[i][slotVelX] += Entity.randomInt(-particles[i][slotWobbleY], particles[i][slotWobbleY]) / tick;
          particles[i][slotVelY] += Entity.randomInt(-particles[i][slotWobbleY], particles[i][slotWobbleY]) / tick;
        }
        
        // Only type 15 spawns children, one type-16 particle per update. The child starts at the
        // parent's position with its velocity and its remaining life, and takes its colours from
        // colorsByType[15]. A child written to a later slot is also moved within this same loop.
        if (particles[i][slotSpawn] > 0) {
          int[] area = {particles[i][slotX], particles[i][slotY], particles[i][slotX], particles[i][slotY]};
          spawnBurstWithLife(particles[i][slotSpawn], colorsByType[particles[i][slotType]], 1, area, particles[i][slotVelX], particles[i][slotVelY], particles[i][slotLife]);
        }
      }
    }
  }
  
  /**
   * Converts each visible flake from world to screen coordinates and centres the sprite using
   * frameSize[2] and frameSize[3].
   */
  static void drawFlakes(Graphics g) {
    for (int i = 0; i < 20; i++) {
      if (flakeFrame[i] <= flakeSprite.frameCount) {
        int screenX = GameScreen.toScreenX(flakeX[i]);
        int screenY = GameScreen.toScreenY(flakeY[i]);
        flakeSprite.paintFrame(g, screenX - flakeSprite.frameSize[2] / 2, screenY - flakeSprite.frameSize[3] / 2, flakeFrame[i], 0);
      }
    }
  }
  
  /**
   * A null entity makes this a no-op. speed is a percentage applied to each flake's offset from
   * the centre of the entity's bounds.
   */
  public static void spawnFlakes(Entity entity, int count, int speed, int mode) {
    if (entity == null) return;
    
    // The gap between the slots that consecutive flakes use is 3 to 8.
    int interval = Entity.randomInt(3, 8);
    for (int i = 0; i < count; i++) {
      spawnTimer += interval;
      
      // For example, with a gap of 5 the slots go 5, 10, 15, and then 20 wraps to slot 0 and a new
      // gap is drawn.
      if (spawnTimer >= 20) {
        interval = Entity.randomInt(3, 8);
        spawnTimer = 0;
      }
      
      int[] rect = new int[4];
      // rect[0] and rect[2] bound X, and rect[1] and rect[3] bound Y; the midpoint of each pair
      // gives the centre.
      entity.computeBounds(entity.posX, entity.posY, rect);
      
      int centerX = (rect[2] + rect[0]) / 2;
      int centerY = (rect[3] + rect[1]) / 2;
      
      int x = 0, y = 0, vx = 0, vy = 0;
      
      // Any mode other than 1 or 2 leaves position and velocity at 0.
      switch (mode) {
        case 1: // Burst from center
          x = Entity.randomInt(rect[0], rect[2]);
          y = Entity.randomInt(rect[1], rect[3]);
          vx = (x - centerX) * speed / 100;
          vy = (y - centerY) * speed / 100;
          break;
        case 2: // Sides
          int width = rect[2] - rect[0];
          // The first flake is placed a quarter of the way across and all later ones three
          // quarters across; for a width of 40 that is +10 and +30.
          if (i == 0) {
              x = rect[0] + width * 1 / 4;
          } else {
              x = rect[0] + width * 3 / 4;
          }
          y = rect[3];
          vx = (x - centerX) * speed / 100;
          vy = 0;
          break;
      }
      
      flakeX[spawnTimer] = x;
      flakeY[spawnTimer] = y;
      flakeVelX[spawnTimer] = vx;
      flakeVelY[spawnTimer] = vy;
      // A period of 0 makes the frame advance on every update, and frame 1 makes the flake visible
      // at once.
      flakePeriod[spawnTimer] = 0;
      flakeTimer[spawnTimer] = 0;
      flakeFrame[spawnTimer] = 1;
    }
  }
  
  /**
   * Updates all 20 flakes, visible or not. Velocity is scaled by 40/41, and then 200 is taken from
   * the Y velocity each update.
   */
  public static void updateFlakes() {
    for (int i = 0; i < 20; i++) {
      flakeX[i] += flakeVelX[i];
      flakeY[i] += flakeVelY[i];
      
      flakeVelX[i] = flakeVelX[i] * 40 / 41;
      flakeVelY[i] = flakeVelY[i] * 40 / 41;
      
      flakeVelY[i] = flakeVelY[i] - 200;
      
      flakeTimer[i]++;
      // Once the frame passes frameCount, the flake stops being drawn.
      if (flakeTimer[i] >= flakePeriod[i]) {
        flakeTimer[i] = 0;
        flakeFrame[i]++;
      }
    }
  }
  
  /**
   * Requires loadSprites to have run. The arrays are allocated on the first call only; later calls
   * just clear the slots.
   */
  private static void initSparks() {
    if (sparkX == null) {
      sparkX = new int[3];
      sparkY = new int[3];
      sparkTtl = new int[3];
      sparkSprite = sprites[2];
    }
    for (int i = 0; i < 3; i++) {
      sparkX[i] = 0;
      sparkY[i] = 0;
      sparkTtl[i] = 0;
    }
  }
  
  public static void releaseSparks() {
    sparkSprite = null;
    sparkX = null;
    sparkY = null;
    sparkTtl = null;
  }
  
  /**
   * Draws frame 1 of the spark sprite, centred, for each slot whose time-to-live is still
   * positive.
   */
  static void drawSparks(Graphics g) {
    for (int i = 0; i < 3; i++) {
      if (sparkTtl[i] > 0) {
        int screenX = GameScreen.toScreenX(sparkX[i]);
        int screenY = GameScreen.toScreenY(sparkY[i]);
        sparkSprite.paintFrame(g, screenX - sparkSprite.frameSize[2] / 2, screenY - sparkSprite.frameSize[3] / 2, 1, 0);
      }
    }
  }
  
  /**
   * The index advances before the write, so the first spark after initSparks goes to slot 1. The
   * spark sits at the centre of rect.
   */
  public static void addSpark(int[] rect) {
    sparkIndex++;
    if (sparkIndex >= 3) {
      sparkIndex = 0;
    }
    int spawnX = (rect[2] + rect[0]) / 2;
    int spawnY = (rect[3] + rect[1]) / 2;
    sparkX[sparkIndex] = spawnX;
    sparkY[sparkIndex] = spawnY;
    // The spark stays visible for 5 calls to fadeSparks.
    sparkTtl[sparkIndex] = 5;
  }
  
  /**
   * Idle slots keep counting below zero; they stay hidden because drawing checks for a value above
   * 0.
   */
  public static void fadeSparks() {
    for (int i = 0; i < 3; i++) {
      sparkTtl[i]--;
    }
  }
  
  /**
   * Loads only while sprites is null; releaseAll does not clear it, so later calls do nothing.
   */
  static void loadSprites(int flags) {
    if (sprites == null) {
      Storage s = Storage.loadPackage("/effects", null, false, flags);
      sprites = new SpriteResource[3];
      s.copyObjectsTo(5, 0, sprites);
    }
  }
  
  /**
   * Pass 0 draws every ribbon that is not type 4, and pass 1 draws only type 4 ribbons.
   */
  static void drawRibbons(Graphics g, int pass) {
    for (int i = 0; i < 5; i++) {
      if (ribbonLife[i] > 0 && (pass == 0 && ribbonType[i] != 4 || pass == 1 && ribbonType[i] == 4)) {
        
        // The first time a type 4 ribbon is drawn, it fills the whole screen, sets its flag and
        // returns, so no other ribbon is drawn in that call. Its lines appear from the next call
        // on.
        if (ribbonFlashed[i] == 0 && ribbonType[i] == 4) {
          g.setColor(16777215);
          g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
          ribbonFlashed[i] = 1;
          return;
        }
        
        int r = 0, gr = 0, b = 0;
        
        if (ribbonType[i] == 4) { // Lightning
          // For example, life 1 gives 240, and any life of 2 or more clamps to 255.
          r = 220 + 20 * ribbonLife[i];
          gr = 220 + 20 * ribbonLife[i];
          b = 220 + 20 * ribbonLife[i];
        }
        
        int r2 = 0, g2 = 0, b2 = 0;
        if (ribbonType[i] == 4) {
          r2 = 200 + 20 * ribbonLife[i];
          g2 = 200 + 20 * ribbonLife[i];
          b2 = 200 + 20 * ribbonLife[i];
        }
        
        // Type 1 brightens its own colour by 100 per remaining life, and its outline is 200
        // darker. For example, a channel of 50 with life 2 gives 250 for the core and 50 for the
        // outline. Types other than 1 and 4 keep both colours at 0.
        if (ribbonType[i] == 1) { // Standard
          int origR = ribbonColor[i] >> 16 & 0xFF;
          int origG = ribbonColor[i] >> 8 & 0xFF;
          int origB = ribbonColor[i] & 0xFF;
          
          r = origR + 100 * ribbonLife[i];
          gr = origG + 100 * ribbonLife[i];
          b = origB + 100 * ribbonLife[i];
          
          r2 = r - 200;
          g2 = gr - 200;
          b2 = b - 200;
        }
        
        // Clamping
        r = (r < 0) ? 0 : (r > 255) ? 255 : r;
        gr = (gr < 0) ? 0 : (gr > 255) ? 255 : gr;
        b = (b < 0) ? 0 : (b > 255) ? 255 : b;
        r2 = (r2 < 0) ? 0 : (r2 > 255) ? 255 : r2;
        g2 = (g2 < 0) ? 0 : (g2 > 255) ? 255 : g2;
        b2 = (b2 < 0) ? 0 : (b2 > 255) ? 255 : b2;
        
        int segment;
        for (segment = 0; segment < 4; segment++) {
          
          int x1, y1, x2, y2;
          // Type 4 points are already in screen coordinates; the others are converted from world
          // coordinates.
          if (ribbonType[i] == 4) {
             x1 = ribbonX[i][segment];
             y1 = ribbonY[i][segment];
             x2 = ribbonX[i][segment + 1];
             y2 = ribbonY[i][segment + 1];
          } else {
             x1 = GameScreen.toScreenX(ribbonX[i][segment]);
             y1 = GameScreen.toScreenY(ribbonY[i][segment]);
             x2 = GameScreen.toScreenX(ribbonX[i][segment + 1]);
             y2 = GameScreen.toScreenY(ribbonY[i][segment + 1]);
          }
          
          // A thick value of 0 draws a 2×2 block of offset lines (4 lines); 1 draws a 3×3 block (9
          // lines) as an outline.
          int thick = (ribbonType[i] == 4) ? 0 : 1;
          
          g.setColor((r2 << 16) | (g2 << 8) | b2);
          
          for (int a = -1; a <= thick; a++) {
            for (int b1 = -1; b1 <= thick; b1++) {
              g.drawLine(x1 + a, y1 + b1, x2 + a, y2 + b1);
            }
          }
          
          // The brighter core line is drawn last so that it sits on top of the outline.
          if (ribbonType[i] != 4) {
            g.setColor((r << 16) | (gr << 8) | b);
            g.drawLine(x1, y1, x2, y2);
          }
        }
      }
    }
  }
  
  /**
   * Allocates fresh arrays on every call, clearing all five ribbons.
   */
  private static void initRibbons() {
    ribbonX = new int[5][5];
    ribbonY = new int[5][5];
    ribbonVelX = new int[5][5];
    ribbonVelY = new int[5][5];
    ribbonLife = new int[5];
    ribbonType = new int[5];
    ribbonColor = new int[5];
    ribbonFlashed = new int[5];
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        ribbonX[i][j] = 0;
        ribbonY[i][j] = 0;
      }
      ribbonLife[i] = 0;
      ribbonType[i] = 0;
      ribbonColor[i] = 0;
      ribbonFlashed[i] = 0;
    }
  }
  
  /**
   * Counts life down and moves only the inner points 1..3, so both ends stay fixed.
   */
  private static void updateRibbons() {
    for (int i = 0; i < 5; i++) {
      if (ribbonLife[i] > 0) {
        ribbonLife[i]--;
        for (int j = 1; j < 4; j++) {
          ribbonX[i][j] += ribbonVelX[i][j];
          ribbonY[i][j] += ribbonVelY[i][j];
        }
      }
    }
  }
  
  /**
   * Draws a type 4 ribbon in screen coordinates from a random point on the top edge to a random
   * point on the bottom edge, with scale 100 giving a life of 1 to 3.
   */
  public static boolean spawnDefaultRibbon() {
    int startX = Entity.randomInt(0, GameScreen.screenWidth);
    int startY = 0;
    int endX = Entity.randomInt(0, GameScreen.screenWidth);
    int endY = GameScreen.screenHeight;
    return spawnRibbonScaled(4, 0, startX, startY, endX, endY, 100);
  }
  
  /**
   * Refreshes both combatants' centres first, because the ribbon copies them. scale is a
   * percentage; 100 gives a life of 1 to 3, and 50 gives 0 to 1.
   */
  public static boolean spawnRibbonAt(int type, int color, Combatant src, Combatant dst, int scale) {
    src.refreshCenter();
    dst.refreshCenter();
    return spawnRibbon(type, color, src.centerPoint[0], src.centerPoint[1], dst.centerPoint[0], dst.centerPoint[1], 1 * scale / 100, 3 * scale / 100);
  }
  
  public static boolean spawnRibbonScaled(int type, int color, int startX, int startY, int endX, int endY, int scale) {
    return spawnRibbon(type, color, startX, startY, endX, endY, 1 * scale / 100, 3 * scale / 100);
  }
  
  public static boolean spawnRibbon(int type, int color, int startX, int startY, int endX, int endY, int minLife, int maxLife) {
    int slot;
    // Takes the first free slot among 0..3. If all four are busy, slot 4 is used whether or not it
    // is free. Checking life before the bound is still within range, since slot never passes 4.
    for (slot = 0; ribbonLife[slot] > 0 && slot < 4; slot++);
    ribbonX[slot][0] = startX;
    ribbonY[slot][0] = startY;
    ribbonVelX[slot][0] = 0;
    ribbonVelY[slot][0] = 0;
    ribbonColor[slot] = color;
    ribbonType[slot] = type;
    
    // Uses the larger of the two axis distances, and each inner jag is at most one fifth of that.
    int dist = Math.max(Math.abs(endX - startX), Math.abs(endY - startY));
    int segLen = dist / 5;
    
    int bounds = 150;
    // The world view is told to react only for ribbons longer than toFixed(10).
    if (dist > Entity.toFixed(10)) {
      Game.getWorldView().setBounds(color, bounds, 20, 1, 1);
    }
    
    // Each inner point jitters from the previous one and is then pulled toward the end. For
    // example, from (0,0) to (500,0) the jag is 100; a jitter of (20,-30) gives a sum of distances
    // of 510 and a factor of 196, so the point becomes (114,-25).
    for (int i = 1; i < 4; i++) {
      int jx = Entity.randomInt(-segLen, segLen);
      int jy = Entity.randomInt(-segLen, segLen);
      
      int cx = ribbonX[slot][i - 1] + jx;
      int cy = ribbonY[slot][i - 1] + jy;
      
      int delta = Math.abs(endX - cx) + Math.abs(endY - cy);
      if (delta > 0) {
        int moveFactor = segLen * 1000 / delta; 
        cx += (endX - cx) * moveFactor / 1000;
        cy += (endY - cy) * moveFactor / 1000;
      }
      
      ribbonX[slot][i] = cx;
      ribbonY[slot][i] = cy;
      
      if (type == 4) {
        ribbonVelX[slot][i] = 0;
        ribbonVelY[slot][i] = 0;
      } else {
        // Only types other than 4 get inner points that drift, at up to ±100 per update.
        ribbonVelX[slot][i] = Entity.randomInt(-100, 100);
        ribbonVelY[slot][i] = Entity.randomInt(-100, 100);
      }
    }
    
    ribbonX[slot][4] = endX;
    ribbonY[slot][4] = endY;
    ribbonVelX[slot][4] = 0;
    ribbonVelY[slot][4] = 0;
    
    // Life is rolled between minLife and maxLife; updateRibbons lowers it once per frame.
    ribbonLife[slot] = Entity.randomInt(minLife, maxLife);
    ribbonFlashed[slot] = 0;
    
    return true;
  }
  
  public static void releaseRibbons() {
    ribbonX = (int[][])null;
    ribbonY = (int[][])null;
    ribbonVelX = (int[][])null;
    ribbonVelY = (int[][])null;
    ribbonLife = null;
    ribbonType = null;
    ribbonColor = null;
    ribbonFlashed = null;
  }
  
  // Ambient Effect State
  static int mode = 1; 
  /**
   * The wind tilts mode 2 trails and pushes mode 3 sideways; updateSwarm keeps windSpeedX within
   * ±windSpeedY.
   */
  static int windSpeedX = -2;
  static int windSpeedY = 5;
  static int reserved = 0; 
  /**
   * Scaled by 1024. The start value of 100 is a level of 0, so no swarm rows are drawn until
   * intensity rises toward depth.
   */
  static int intensity = 100;
  static int areaOriginX;
  static int areaMaxX;
  static int areaWidth;
  static int areaOriginY;
  static int areaMaxY;
  static int areaHeight;
  /**
   * depthMin, depthMax and depth are scaled by 1024; depth is the target that intensity eases
   * toward.
   */
  static int depthMin = 0;
  static int depthMax = 0;
  static int depth = 0;
  static int colorA = 16777215;
  static int colorB = 16777215;
  static int colorC = 16777215;
  static final int baseFall = Entity.toFixed(1);
  static final int jitterRange = Entity.toFixed(1);
  static final int fallStep = Entity.toFixed(1) / 50;
  static final int swirlRange = Entity.toFixed(1) / 3;
  static final int swirlStep = Entity.toFixed(1) / 50;
  
  static final int[] thresholds = {25, 50, 75, 100};
  
  /**
   * Scratch space for the 10 trail points that initSwarm checks for each candidate step.
   */
  static int[][] scratchPoints = new int[10][2];
  
  /**
   * Shifts the depth bounds into the 1024 scale and rolls a first target between them.
   */
  static void setMode(int newMode, int minDepth, int maxDepth, int colA, int colB, int colC) {
    mode = newMode;
    depthMin = minDepth << 10;
    depthMax = maxDepth << 10;
    depth = Entity.randomInt(depthMin, depthMax);
    colorA = colA;
    colorB = colB;
    colorC = colC;
  }
  
  /**
   * For example, a level of 80 gives 20 × 80 / 100 = 16 rows, and mode 2 halves that to 8. The
   * result stays within the 20 swarm rows only while the level is at most 100.
   */
  static int particleCount() {
    int count = 20 * (intensity >> 10) / 100;
    return (mode == 2) ? (count / 2) : count;
  }
  
  /**
   * Each row is drawn as 10 points stepping by its step pair, wrapped into the area with %. Mode 1
   * draws white discs of 3 to 5 pixels, mode 3 draws 2-pixel squares in each row's colour, and
   * mode 2 draws lines.
   */
  static void drawSwarm(Graphics g) {
    if (mode == 0) return;
    
    int count = particleCount();
    
    if (mode == 1 || mode == 3) {
      g.setColor(16777215);
      for (int i = 0; i < count; i++) {
        int rawX = swarm[i][slotPosX];
        int rawY = swarm[i][slotPosY];
        
        if (mode == 3) {
          g.setColor(swarm[i][slotColor]);
        }
        
        for (int j = 0; j < 10; j++) {
          rawX += swarm[i][slotStepX];
          int screenX = rawX % areaWidth + areaOriginX;
          rawY += swarm[i][slotStepY];
          int screenY = rawY % areaHeight + areaOriginY;
          
          if (mode == 1) {
            int size = j % 3 + 3;
            g.fillArc(GameScreen.toScreenX(screenX), GameScreen.toScreenY(screenY), size, size, 0, 360);
          } else {
            int size = (mode == 3) ? 2 : (j % 3 + 2);
            g.fillRect(GameScreen.toScreenX(screenX), GameScreen.toScreenY(screenY), size, size);
          }
        }
      }
    } else if (mode == 2) {
      g.setColor(colorC);
      for (int i = 0; i < count; i++) {
        int lightLen = swarm[i][slotKind];
        int rawX = swarm[i][slotPosX];
        int rawY = swarm[i][slotPosY];
        
        for (int j = 0; j < 10; j++) {
          rawX += swarm[i][slotStepX];
          int screenX = rawX % areaWidth + areaOriginX;
          rawY += swarm[i][slotStepY];
          int screenY = rawY % areaHeight + areaOriginY;
          
          screenX = GameScreen.toScreenX(screenX);
          screenY = GameScreen.toScreenY(screenY);
          
          // The streak runs along the wind, and its length is multiplied by the row's kind.
          int trailX = screenX + windSpeedX * lightLen;
          int trailY = screenY + windSpeedY * lightLen;
          g.drawLine(screenX, screenY, trailX, trailY);
        }
      }
    }
  }
  
  /**
   * Does nothing in mode 0. Otherwise it tints the world view, moves the rows for the current
   * mode, drifts the wind, sometimes re-rolls depth and may launch a ribbon; it then eases
   * intensity.
   */
  public static void updateSwarm() {
    if (mode == 0) return;
    
    int intensityLevel = intensity >> 10;
    // Maps a level of 0..100 onto a blend of 0..256; for example, 50 gives 128.
    int blend = intensityLevel * 256 / 100;
    int skyColor = Entity.lerpColor(colorA, colorB, blend);
    Game.getWorldView().setOffset(skyColor, 0);
    
    int tick = FightSequence.getTimeScale();
    
    if (mode == 1) {
      int count = particleCount();
      
      for (int i = 0; i < count; i++) {
        swarm[i][slotPosX] += swarm[i][slotSwarmVelX] / tick;
        swarm[i][slotPosY] += swarm[i][slotSwarmVelY] / tick;
        swarm[i][slotSwarmVelX] = swarm[i][slotSwarmVelX] * 93 / 100;
        // Relaxes the Y velocity 7% per update toward baseFall, while X velocity loses 7% per
        // update.
        swarm[i][slotSwarmVelY] = (swarm[i][slotSwarmVelY] - baseFall) * 93 / 100 + baseFall;
        swarm[i][slotSwarmVelX] += Entity.randomInt(-jitterRange, jitterRange) / tick;
        swarm[i][slotSwarmVelY] += Entity.randomInt(-jitterRange, jitterRange) / tick;
        
        // Only negative X is wrapped here; drawing applies % to keep the other ends in range.
        if (swarm[i][slotPosX] < 0) {
          swarm[i][slotPosX] += areaWidth;
        }
      }
    } else if (mode == 3) {
      int count = particleCount();
      
      for (int i = 0; i < count; i++) {
        swarm[i][slotPosX] += swarm[i][slotSwarmVelX] / tick;
        swarm[i][slotPosY] += swarm[i][slotSwarmVelY] / tick;
        swarm[i][slotSwarmVelX] = swarm[i][slotSwarmVelX] * 97 / 100;
        // Without jitter this settles where v = 0.97(v − f) − f, which is about −66 fallStep.
        swarm[i][slotSwarmVelY] = (swarm[i][slotSwarmVelY] - fallStep) * 97 / 100 - fallStep;
        swarm[i][slotSwarmVelX] += Entity.randomInt(-swirlRange, swirlRange) / tick;
        swarm[i][slotSwarmVelY] += Entity.randomInt(-swirlRange, swirlRange) / tick;
        swarm[i][slotSwarmVelX] += windSpeedX * swirlStep;
        
        if (swarm[i][slotPosX] < 0) {
          swarm[i][slotPosX] += areaWidth;
        }
      }
    } else if (mode == 2) {
      int count = particleCount();
      
      for (int i = 0; i < count; i++) {
        int lightLen = swarm[i][slotKind];
        // This equals 2 × kind × toFixed(wind) per update at a time scale of 1, so rows with a
        // higher kind move faster.
        swarm[i][slotPosX] += 200 * lightLen * Entity.toFixed(windSpeedX) / tick / 100;
        swarm[i][slotPosY] += 200 * lightLen * Entity.toFixed(windSpeedY) / tick / 100;
        
        if (swarm[i][slotPosX] < 0) {
          swarm[i][slotPosX] += areaWidth;
        }
      }
    }
    
    // About once per 15 updates the wind changes by -1, 0 or +1. For example, with windSpeedY at
    // 5, windSpeedX is kept in -5..5.
    if (Entity.randomInt(1, 15) == 1) {
      int trend = Entity.randomInt(-1, 1);
      windSpeedX += trend;
      windSpeedX = Math.max(-windSpeedY, Math.min(windSpeedY, windSpeedX));
    }
    
    if (Entity.randomInt(1, 100) == 1) {
      depth = Entity.randomInt(depthMin, depthMax);
    }
    
    if (mode == 2) {
      int divisor = 1;
      // In mode 2, ribbons appear only above a level of 70, and then with a 1-in-20 chance per
      // update.
      if (intensityLevel > 70 && Entity.randomInt(1, 20) == 1) {
        spawnDefaultRibbon();
        divisor = 100;
      } else {
        divisor = 100 - intensityLevel * 50 / 100;
      }
    } else if (mode == 3 && Entity.randomInt(1, 100) == 1) {
      spawnDefaultRibbon();
    }
    
    // Closes 1% of the gap each update. For example, with intensity 100 and depth 81920, it gains
    // 818.
    intensity += (depth - intensity) * 1 / 100;
  }
  
  /**
   * Allocates and lays out the rows only once, while swarm is null. The area is the arena widened
   * on both sides horizontally, and it runs from above the arena down to half the screen height
   * vertically.
   */
  static void initSwarm() {
     if (swarm == null) {
        swarm = new int[20][slotSize];
        
        areaOriginX = FightSequence.arenaLeft - FightSequence.slotStepY;
        areaMaxX = FightSequence.arenaRight + FightSequence.slotStepY;
        areaWidth = areaMaxX - areaOriginX;
        areaOriginY = -FightSequence.columnWidth * 18;
        areaMaxY = Entity.toFixed(GameScreen.screenHeight / 2);
        areaHeight = areaMaxY - areaOriginY;
        
        int dist = Math.max(30, GameScreen.screenWidth / 6);
        for (int entryIdx = 0; entryIdx < 20; entryIdx++) {
           // Init pattern
           swarm[entryIdx][slotPosX] = Entity.randomInt(0, areaWidth);
           swarm[entryIdx][slotPosY] = Entity.randomInt(areaOriginY, areaMaxY);
           // The retry budget also sets the required gap between points. It shrinks with each
           // attempt, so the test relaxes, and at 0 any candidate passes.
           int retries = GameScreen.screenWidth / 3;
           int placed = 0;
           // Retry step choices until the 10 trail points stay apart
           while (retries > 0 && placed == 0) {
              placed = 1;
              retries--;
              // Steps keep at least toFixed(dist) clear of 0 and of the full area, so consecutive
              // trail points are spread apart.
              swarm[entryIdx][slotStepX] = Entity.randomInt(Entity.toFixed(dist), areaWidth - Entity.toFixed(dist));
              swarm[entryIdx][slotStepY] = Entity.randomInt(Entity.toFixed(dist), areaHeight - Entity.toFixed(dist));
              
              int runX = 0; int runY = 0;
              for (int iter = 0; iter < 10; iter++) {
                 runX += swarm[entryIdx][slotStepX];
                 int x = runX % areaWidth;
                 runY += swarm[entryIdx][slotStepY];
                 int y = runY % areaHeight;
                 scratchPoints[iter][0] = x;
                 scratchPoints[iter][1] = y;
              }
              
              for (int n1 = 0; n1 < 10; n1++) {
                 for (int n2 = 0; n2 < 10; n2++) {
                    if (n1 != n2) {
                      for (int d1 = -1; d1 <= 1; d1++) {
                        for (int d2 = -1; d2 <= 1; d2++) {
                          int t1 = scratchPoints[n1][0] + d1;
                          int t2 = scratchPoints[n1][1] + d2;
                          int dx = Entity.fromFixed(t1 - scratchPoints[n2][0]);
                          int dy = Entity.fromFixed(t2 - scratchPoints[n2][1]);
                          // Rejects the candidate if any two of its 10 points, allowing a ±1
                          // offset, are closer in whole units than the current retry budget.
                          if (dx * dx + dy * dy < retries * retries) {
                             placed = 0; 
                          }
                        }
                      }
                    }
                 }
              }
           }
           
           swarm[entryIdx][slotKind] = 1;

           int r1 = (sparkGoldGradient[0][0] << 16) + (sparkGoldGradient[0][1] << 8) + sparkGoldGradient[0][2];
           int r2 = (sparkGoldGradient[1][0] << 16) + (sparkGoldGradient[1][1] << 8) + sparkGoldGradient[1][2];
           
           // Uses the plum range unless randomInt(1, 3) returns 1; the colour is then blended
           // between the chosen ends.
           if (Entity.randomInt(1, 3) != 1) {
              r1 = (plumGradient[0][0] << 16) + (plumGradient[0][1] << 8) + plumGradient[0][2];
              r2 = (plumGradient[1][0] << 16) + (plumGradient[1][1] << 8) + plumGradient[1][2];
           }
           
           int rr = Entity.randomInt(0, 255);
           swarm[entryIdx][slotColor] = Entity.lerpColor(r1, r2, rr);
        }
        
        // Over 101 rounds, kinds 1 to 4 are written onto random rows 4, 3, 2 and 1 times per
        // round. Later writes overwrite earlier ones, so the mix ends up uneven.
        for (int cycles = 0; cycles <= 100; cycles++) {
           for (int t = 1; t <= 4; t++) {
              for (int c = 0; c < 5 - t; c++) {
                 swarm[Entity.randomInt(0, 19)][slotKind] = t;
              }
           }
        }
     }
  }
  
  public static void releaseSwarm() {
     swarm = null;
  }
  
  /**
   * Switches to mode 0, which stops swarm drawing and updating.
   */
  static void resetMode() {
    setMode(0, 0, 0, 16777215, 16777215, 16777215);
  }
  
  /**
   * Reads a six-value preset at itemStyles[world-1][level-1][step-1][presetIndex]. If any level of
   * the lookup is missing or too short, it falls back to mode 0. The six values map in order to
   * setMode's arguments.
   */
  static void applyPreset(int presetIndex) {
    if (ItemTables.itemStyles.length < Game.worldNum || ItemTables.itemStyles[Game.worldNum - 1] == null || 
        ItemTables.itemStyles[Game.worldNum - 1].length < Game.levelNum || ItemTables.itemStyles[Game.worldNum - 1][Game.levelNum - 1] == null || 
        ItemTables.itemStyles[Game.worldNum - 1][Game.levelNum - 1].length < Game.stepNum || ItemTables.itemStyles[Game.worldNum - 1][Game.levelNum - 1][Game.stepNum - 1] == null || 
        ItemTables.itemStyles[Game.worldNum - 1][Game.levelNum - 1][Game.stepNum - 1].length < presetIndex + 1 || ItemTables.itemStyles[Game.worldNum - 1][Game.levelNum - 1][Game.stepNum - 1][presetIndex] == null) {
      setMode(0, 0, 0, 16777215, 16777215, 16777215);
    } else {
      setMode(
        ItemTables.itemStyles[Game.worldNum - 1][Game.levelNum - 1][Game.stepNum - 1][presetIndex][0], 
        ItemTables.itemStyles[Game.worldNum - 1][Game.levelNum - 1][Game.stepNum - 1][presetIndex][1], 
        ItemTables.itemStyles[Game.worldNum - 1][Game.levelNum - 1][Game.stepNum - 1][presetIndex][2], 
        ItemTables.itemStyles[Game.worldNum - 1][Game.levelNum - 1][Game.stepNum - 1][presetIndex][3], 
        ItemTables.itemStyles[Game.worldNum - 1][Game.levelNum - 1][Game.stepNum - 1][presetIndex][4], 
        ItemTables.itemStyles[Game.worldNum - 1][Game.levelNum - 1][Game.stepNum - 1][presetIndex][5]
      );
    }
  }
  
  /**
   * The flake and spark setup reads sprites, so loadSprites must come first.
   */
  public static void initAll() {
    ensureParticles();
    initRibbons();
    initFlakes();
    initSparks();
    initSwarm();
  }
  
  /**
   * Drops the pool arrays but keeps sprites, so a later initAll can run without reloading.
   */
  public static void releaseAll() {
    releaseParticles();
    releaseFlakes();
    releaseSparks();
    releaseRibbons();
    releaseSwarm();
  }
  
  /**
   * Runs one frame of every system, in a fixed order.
   */
  public static void updateAll() {
    updateParticles();
    updateFlakes();
    fadeSparks();
    updateRibbons();
    updateSwarm();
  }
  
  static void ensureParticles() {
    if (particles == null) {
      particles = new int[200][slotCount];
    }
  }
  
  /**
   * Marks every particle slot dead, so drawing skips them all and spawning finds them free.
   */
  static void clearLives() {
    for (int i = 0; i < particles.length; i++) {
      particles[i][slotLife] = 0;
    }
  }
  
  public static void releaseParticles() {
    particles = (int[][])null;
  }
  
  private static void initFlakes() {
    if (flakeX == null) {
      flakeX = new int[20];
      flakeY = new int[20];
      flakeVelX = new int[20];
      flakeVelY = new int[20];
      flakeFrame = new int[20];
      flakePeriod = new int[20];
      flakeTimer = new int[20];
      flakeSprite = sprites[0];
    }
    for (int i = 0; i < 20; i++) {
      flakeX[i] = 0;
      flakeY[i] = 0;
      flakeVelX[i] = 0;
      flakeVelY[i] = 0;
      // Starting with the frame past frameCount keeps each flake hidden until spawnFlakes sets it
      // to 1.
      flakeFrame[i] = flakeSprite.frameCount + 1; // Start invisible
    }
  }
  
  public static void releaseFlakes() {
    flakeSprite = null;
    flakeX = null;
    flakeY = null;
    flakeVelX = null;
    flakeVelY = null;
    flakeFrame = null;
    flakePeriod = null;
    flakeTimer = null;
  }
}
