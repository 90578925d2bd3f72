import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class WorldRenderer2D {

  // Pairs of (sky colour, fill colour) per world and mode
  private static final int[] colorPalette = {
    9949525, 13812107, 16580093, 10144483,
    9972772, 7886672, 9949525, 0,
    16448508, 0, 9906979, 0
  };

  // Tile indices per ground row; -1 marks a gap drawn with the fill colour
  private static final int[][][] layerData = {
    { { 0, 1, -1, 2, 3 }, { 4, 5, 6, 7, 8 }, { 0, 1, -1, 2, 3 } },
    { { 0, 1, -1, 2, 3 }, { 4, 5, 6, 7, 8 } },
    { { 0, 1, -1, 2, 3 }, { 4, 5, 6, 7, 8 } },
    { { 0, 1, 2, 3, 4 }, },
    { { 0, 1, 2, 3, 4 }, },
    { { 0, 1, 2, 3, 4 }, }
  };

  private static int viewLeft;
  private static int viewTop;
  static int viewWidth;
  private static int viewHeight;
  static int viewCenterX;
  static int groundTop;

  private static int currentWorld = -1;
  private static int currentMode = -1;
  private static int horizonRow;

  private static int[][] tileRows;
  private static int[][] tileImages;
  private static int tileSize;
  private static int fillColor;
  private static int skyColor;

  static int[] columnTops;
  static int[] columnScales;
  static int[] columnDepths;
  static int[] columnOffsets;
  private static int[] projectionScale;
  private static int[] columnStep;

  private static int horizonOffset;
  static int firstColumn = -1;
  private static int scrollLimit = -1;
  static int cameraY = 0;
  static int scrollOffset = 0;
  static int cameraX = 0;

  private static int[] lineBuffer;
  private static int drawWidth;
  private static int columnCount;
  private static int clipOffset;

  private static final short[] spriteIds = {
    0xa, 0xb,
  };

  private static  Sprite[] sprites;
  private static  Sprite[] auxSprites;

  private static Actor[] actors;
  private static boolean actorsChanged = false;
  private static int actorCursor = -1;
  private static  Sprite[] effectSprites;

  public static  int loadSpan(int size) {
    final int LIMIT = size / 2;
    int retVal = 0;

    if (auxSprites == null) {

      ResourceReader reader = ResourceReader.open(GameState.worldResourcePath(currentWorld,
                                                                              currentMode),
                                                  null, false, LIMIT);

      retVal = LIMIT;
      loadAuxSprites(reader);

    }

    // Half the budget goes to each load. With size 100, first call: retVal 100 and no extra
    // progress; with aux sprites already loaded, retVal 50 and 50 units are added here. A size
    // below 2 returns 0.
    if ((retVal += loadSprites(LIMIT)) > 0) {
      Screen.advanceProgress(size - retVal);
      return size;
    }

    return 0;
  }

  public final void loadColumns(final int size) throws IOException {

    int LIMIT = size / 2;

    final int LIMIT2 = LIMIT;
    InputStream IS = null;

    // File layout: row count, then four arrays of that many ints, in the order tops, scales,
    // depths, offsets.
    final int COLUMN_COUNT = ResourceReader.readInt(IS = getClass().getResourceAsStream("/engine2d.dat"));
    final int[][] COLUMNS = new int[4][];

    for (int i = 0, COLUMN_SIZE = COLUMN_COUNT; i < COLUMNS.length; i++) {
      COLUMNS[i] = new int[COLUMN_SIZE];
      for (int j = 0, k = 0; j < COLUMN_COUNT; j++) {
        COLUMNS[i][k++] = ResourceReader.readInt(IS);
      }
    }

    columnTops = COLUMNS[0];
    columnScales = COLUMNS[1];
    columnDepths = COLUMNS[2];
    columnOffsets = COLUMNS[3];

    // horizonRowOffset counts from the end and has to lie between 1 and the row count.
    horizonRow = columnTops[columnTops.length - GameState.horizonRowOffset];
    firstColumn = columnTops[0];
    scrollLimit = columnScales[columnScales.length - 1];

    Screen.advanceProgress(LIMIT2);

    LIMIT = size - LIMIT;
    loadSprites(LIMIT2);
    // Adds the odd unit left after halving: size 7 gives 3 above and 1 here.
    Screen.advanceProgress(LIMIT - LIMIT2);

  }

  public static  int getCurrentWorld() {
    return currentWorld;
  }

  public static  int getCurrentMode() {
    return currentMode;
  }

  public static  void switchWorld(final int I, final int SIZE) {

    // Reloads only when the world changes or the current mode is not 2.
    if (currentWorld != I || currentMode != 2) {
      loadWorld(I, 2, SIZE);
    }

  }

  public static  void loadWorld(final int I, final int MODE, final int SIZE) {

    final int LIMIT = SIZE / 2;

    // Existing actors are marked inactive, not dropped, so their slots get reused.
    if (actors == null) {
      actors = new Actor[20];
    } else {

      for (int i = 0; i < actors.length; i++) {
        if (actors[i] != null) {
          actors[i].setState(2, true);
        }
      }

    }

    actorsChanged = false;
    // The collectible sequence is scanned again from its start.
    actorCursor = -1;

    final ResourceReader RESOURCE = ResourceReader.open(GameState.worldResourcePath(I, MODE), null, false, LIMIT);
    final int PROGRESS = SIZE - LIMIT;

    if (!GameState.simplifiedMode) {
      loadAuxSprites(RESOURCE);
    }

    GameState.onWorldLoaded(I, MODE);

    if (MODE == 4) {
      // Mode 4 takes its effect sprites from the mode-2 resource of the same world.
      final ResourceReader RESOURCE2 = ResourceReader.open(GameState.worldResourcePath(I, 2), null, false, PROGRESS);
      final Sprite SPRITE = null; 
      loadEffectSprites(RESOURCE2);
    } else {
      loadEffectSprites(RESOURCE);
    }

    int index;

    // Worlds 1 to 3, with mode 4 using the next three entries: world 2 in mode 4 gives index 4,
    // palette entries 8 and 9, and layerData[4].
    final int COLOR_INDEX = (index = I - 1 + (MODE == 4 ? 3 : 0)) << 1;

    skyColor = colorPalette[COLOR_INDEX];
    fillColor = colorPalette[COLOR_INDEX + 1];

    tileRows = layerData[index];

    final Sprite TILESET = RESOURCE.getSprite(20);

    tileImages = new int[TILESET.frameCount][];
    tileSize = -1;

    for (int i = 0; i < TILESET.frameCount; i++) {

      if (tileSize == -1) {
        // All tiles share the first frame's width as their square size; frames are numbered from
        // 1.
        tileSize = TILESET.getFrameBounds(i + 1)[2];
      }

      tileImages[i] = TILESET.getPixels(i + 1, 0, 0, tileSize, tileSize, null, 0, tileSize);

    }

    if (tileRows != null) {

      // Take the fill colour from the last pixel of the tile just before the first gap
      done:
      for (int i = 0; i < tileRows.length; i++) {

        for (int j = 1; j < tileRows[i].length; j++) {
          if (tileRows[i][j] == -1 && tileRows[i][j - 1] != -1) {
            final int INDEX = tileRows[i][j - 1];
            // Index tileSize - 1 is the rightmost pixel of the tile's top row. This overrides the
            // palette fill colour.
            fillColor = tileImages[INDEX][tileSize - 1];

            new StringBuffer().append("WorldRenderer2D.loadWorld() color found: ")
              .append(Integer.toHexString(fillColor)).append(" in tile at index ").append(INDEX).toString();

            break done;
          }

        }

      }

    }

    currentWorld = I;
    currentMode = MODE;

  }

  public static  void resumeRender() {
    resetRender();
  }

  public static  void pauseRender() {
    resetRender();
  }

  private static  void resetRender() {

    if (actors != null) {
      for (int i = 0; i < actors.length; i++) {
        // Only actors holding a collectible go inactive; the cursor reset lets updateActors attach
        // them again.
        if (actors[i] != null && actors[i].collectible != null) {
          actors[i].setState(2, true);
        }
      }
    }

    actorCursor = -1;

    updateCamera();

  }

  /**
   * Must run after loadColumns, since the row arrays are read here before any null check.
   */
  public static  void initColumns() {

    viewWidth = 240;
    viewHeight = 320;

    viewLeft = Screen.left + (Screen.width - viewWidth) / 2;
    viewTop = Screen.bottom - viewHeight;
    viewCenterX = viewLeft + viewWidth / 2;

    drawWidth = Math.min(Screen.width, viewWidth);
    columnCount = columnTops.length;
    // Columns of the 240-wide view cut off on each side: a 176-wide screen gives drawWidth 176 and
    // clipOffset 32.
    clipOffset = (viewWidth - drawWidth) / 2;
    groundTop = viewTop + viewHeight - (columnTops != null ? columnTops.length : 0);

    lineBuffer = new int[drawWidth * columnCount];

    // Fixed-point scale for the per-row projection
    int scale = 32768;

    projectionScale = new int[columnTops.length];
    columnStep = new int[columnTops.length];

    for (int i = 0; i < columnTops.length; i++) {
      projectionScale[i] = -columnDepths[i] << 1;
      // Depths must not be 0. Depth -120 gives projectionScale 240 and a row span of 32768 pixels.
      columnStep[i] = viewWidth * scale / projectionScale[i];
    }

  }

  public static  void updateCamera() {

    cameraY = Screen.cameraOffset;
    // Scroll is kept in quarters and never negative.
    scrollOffset = -Screen.verticalScroll / (1 << 2);

    if (scrollOffset < 0) {
      scrollOffset = 0;
    }

    if (GameState.gameMode == 2 || GameState.gameMode == 4) {
      cameraX = getOverlayHeight() - horizonRow;
    }

    // Minus 16384, half the 32768 scale, centres each row's span on viewWidth / 2 when cameraY is
    // 0: horizonOffset * viewWidth / projectionScale equals -columnStep / 2. cameraY then shifts
    // rows sideways, more on shallow rows.
    horizonOffset = -16384  - cameraY;
  }

  public static  int getStatusCode() {
    return GameState.statusCode;
  }

  private static  int loadSprites(final int LIMIT) {

    if (sprites == null) {
      sprites = new Sprite[11];
    }

    ResourceReader.open("/2d_sprites", null, false, LIMIT).readSprites(sprites.length / 2, 0, sprites);

    return LIMIT;

  }

  private static  void loadAuxSprites(final ResourceReader RESOURCE) {

    auxSprites = new Sprite[spriteIds.length];

    for (int i = 0; i < auxSprites.length; i++) {
      auxSprites[i] = RESOURCE.getSprite(spriteIds[i]);
    }

  }

  static  Sprite spriteFor(Collectible collectible) {

    if (collectible.isFlagSet(4096)) {

      int index = -1;

      if (collectible.type == 2) {
        index = collectible.variant - 1;
      } else if (collectible.type == 0) {
        index = 5;
      } else if (collectible.type == 1) {
        index = 6;
      } else if (collectible.type == 3) {
        index = 7;
      } else if (collectible.type == 4) {
        index = 8;
      } else if (collectible.type == 5) {
        index = 9;
      } else if (collectible.type == 6) {
        index = 10;
      }

      // Flagged type 2 uses variant - 1; types 0, 1 and 3 to 6 take slots 5 to 10.
      return sprites[index];
    } else {
      // Unflagged types from 7 index auxSprites, which has one slot per entry of spriteIds.
      return auxSprites[collectible.type - 7];
    }

  }

  public static  void updateActors() {

    if (GameState.gameMode == 2 || GameState.gameMode == 4) {

      final GameCollectSequence SEQUENCE = GameState.collectSequence;

      for (int i = actorCursor + 1; i < SEQUENCE.size(); i++) {

        Collectible collectible = SEQUENCE.get(i);

        // Only collectibles within scrollLimit ahead of the camera get actors; the sequence is in
        // order, so the first one too far stops the scan.
        if (collectible.distance < cameraX + scrollLimit) {

          boolean canAddActor = false;
          int actorIndex = -1;

          // Reuse the first empty or inactive slot; if all 20 are active, stop adding until one
          // frees up.
          for (int j = 0; j < actors.length; j++) {

            if (actors[j] == null) {
              actors[j] = new Actor();
              actorIndex = j;
              canAddActor = true;
              break;
            } else {

              if (actors[j].hasState(2)) {
                actorIndex = j;
                canAddActor = true;
                break;
              }

            }

          }

          if (actorIndex >= 0) {
            actors[actorIndex].attach(collectible);
            actorsChanged = true;

            if (actorCursor < 0) {
              actorCursor = 0;
            } else {
              actorCursor++;
            }
          }

          if (!canAddActor) {
            break;
          }

        } else {
          break;
        }

      }

      for (int i = 0; i < actors.length; i++) {

        Actor actor = actors[i];

        if (actor != null) {

          if (!actor.hasState(2)) {
            actor.update();
          }

          // Actors behind the camera go inactive and their slot can be reused.
          if (actor.position < cameraX) {
            actor.setState(2, true);
          }

        } else {
          // Slots fill from 0 and the sort puts nulls last, so the first null ends the used part.
          break;
        }

      }

      if (actorsChanged) {

        int swapCount = 0;

        // Bubble sort by position, farthest first; empty and inactive slots sink to the end
        do {

          swapCount = 0;

          for (int i = 0;i < actors.length - 1; i++) {

            Actor actor1 = actors[i];
            Actor actor2 = actors[i + 1];

            int testIndex1;
            int testIndex2;

            if (actor1 == null) {
              testIndex1 = Integer.MIN_VALUE;
            } else if (actor1.hasState(2)) {
              testIndex1 = -2147483647;
            } else {
              testIndex1 = actor1.position;
            }

            if (actor2 == null) {
              testIndex2 = Integer.MIN_VALUE;
            } else if (actor2.hasState(2)) {
              testIndex2 = -2147483647;
            } else {
              testIndex2 = actor2.position;
            }

            if (testIndex1 < testIndex2) {
              Actor temp = actors[i];
              actors[i] = actors[i + 1];
              actors[i + 1] = temp;
              swapCount++;
            }

          }

        } while (swapCount > 0);

        actorsChanged = false;

      }

    } else {
      return;
    }

  }

  public static  void draw(Graphics graphics) {

    GameState.drawGradient(graphics,
                  Screen.left,
                  Screen.top,
                  Screen.width,
                  Screen.bottom - columnCount + Entity2.toPixels(scrollOffset) - Screen.top,
                  25,
                  GameState.gradientTopColor,
                  GameState.gradientBottomColor);

    final int COLUMN_ROW_LIMIT = viewTop + viewHeight - columnCount + Entity2.toPixels(scrollOffset);
    int columnRowCount = columnTops.length - Entity2.toPixels(scrollOffset);

    // Keeps the ground band from running past the clip bottom.
    if (COLUMN_ROW_LIMIT + columnRowCount > Screen.clipBottom) {
      columnRowCount -= (COLUMN_ROW_LIMIT + columnRowCount) - Screen.clipBottom;
    }

    for (int i = 0, pixel = 0, offset = 0; i < columnRowCount; i++) {

      if (columnTops[i] < 0) {
        continue;
      }

      // 10922 world units make one tile row
      int columnIndex = GameState.gameMode == 2 || GameState.gameMode == 4 ? 
        GameState.collectSequence.columnTypeAt((cameraX + columnTops[i]) / 10922) 
        : 0;  

      if (columnIndex < 0) {
        columnIndex = 0;
      }

      pixel = 0;
      offset = drawWidth * i;

      final int PIXEL_WIDTH = columnStep[i];
      int leftOffset = viewWidth / 2;
      int verticalPosition = horizonOffset * viewWidth / projectionScale[i];
      int horizontalOffset = leftOffset + verticalPosition;

      while (pixel < horizontalOffset - clipOffset) {
        lineBuffer[offset + pixel++] = skyColor;
      }

      for (int remaining = PIXEL_WIDTH, drawn = -1, segmentCount = tileRows[columnIndex].length, segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {

        int segmentStart, segmentWidth, columnOfFilledTile = 0, tileIndex;

        segmentStart = horizontalOffset + (PIXEL_WIDTH - remaining);
        // Dividing what is left by the segments still to go spreads the rounding: 32768 over 5
        // gives 6553, 6553, 6554, 6554, 6554, which sums back to 32768.
        segmentWidth = remaining / (segmentCount - segmentIndex);
        remaining -= segmentWidth;

        // Segments wholly left of the visible window are skipped; the first one past its right
        // edge ends the row.
        if (segmentStart + segmentWidth < clipOffset) {
          continue;
        }

        if (segmentStart > clipOffset + drawWidth) {
          break;
        }

        tileIndex = tileRows[columnIndex][segmentIndex];

        while (columnOfFilledTile < segmentWidth) {

          if (segmentStart + columnOfFilledTile >= clipOffset && segmentStart + columnOfFilledTile < clipOffset + drawWidth) {

            if (tileIndex < 0) {
              lineBuffer[offset + pixel++] = fillColor;
            } else {
              int[] tileDest = tileImages[tileIndex];
              int pixelIndex = tileSize * columnOfFilledTile / segmentWidth;

              if (drawn == -1) {
                // Row inside the tile from the fraction of a 10922-unit tile; worked out once per
                // row, since drawn starts at -1 each row. Math.abs makes negative positions count
                // up from zero too.
                drawn = Math.abs(cameraX + columnTops[i]) % 10922 * tileSize / 10922;
              }

              // Tile pixels are row-major with stride tileSize, as read by getPixels.
              lineBuffer[offset + pixel++] = tileDest[pixelIndex + tileSize * drawn];

            }

          }

          columnOfFilledTile++;
        }

      }

      while (pixel < drawWidth) {
        lineBuffer[offset + pixel++] = skyColor;
      }

    }

    graphics.drawRGB(lineBuffer, 0, drawWidth, viewLeft + (viewWidth - drawWidth) / 2, COLUMN_ROW_LIMIT, drawWidth, columnCount, false);
    boolean playerDrawn = false;

    if (actors != null) {

      for (int i = 0; i < actors.length; i++) {

        Actor actor = actors[i];

        if (actor != null) {

          if (!actor.hasState(2)) {

            // Actors are sorted farthest first, so the player is drawn just before the first actor
            // nearer than its depth and ends up between farther and nearer ones.
            if ((GameState.gameMode == 4 || GameState.gameMode == 2)
                && !playerDrawn
                && actor.position < getOverlayHeight()) {

              GameState.collectSequence.player.draw(graphics);
              playerDrawn = true;

            }

            actor.draw(graphics);

          }

        } else {
          break;
        }

      }

    }

    // No actor was nearer than the player, so the player goes on top.
    if ((GameState.gameMode == 4 || GameState.gameMode == 2) && !playerDrawn) {
      GameState.collectSequence.player.draw(graphics);
    }

  }

  private static  int getOverlayHeight() {
    return !GameState.simplifiedMode && GameState.collectSequence.player != null ? 
      GameState.collectSequence.player.depth 
      : 0;
  }

  private static  void loadEffectSprites(final ResourceReader resource) {

    effectSprites = new Sprite[3];

    resource.readSprites(effectSprites.length + 2, -0x28, effectSprites);

  }

  static  int[] actorScreenPosition(Collectible collectible) {
    for (int i = 0; i < actors.length; i++) {
      if (actors[i].collectible != null && actors[i].collectible == collectible) {
        return new int[] {
          Entity2.toPixels(actors[i].getX()),
          Entity2.toPixels(actors[i].getY()) - actors[i].sprite.getFrameBounds(actors[i].getFrame())[3] / 2
        }
        ;
      }
    }

    return null;
  }

}
