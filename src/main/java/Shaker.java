/*
 * Builds and paints a perspective ground plane below a gradient sky. loadColumns reads four
 * per-row tables from a data file. initColumns derives the screen view, a pixel buffer and per-row
 * projection values from those tables. loadWorld picks the colours and tile images for a world and
 * mode, and updateCamera turns the screen's view centre into the offsets that draw reads. draw
 * fills one buffer row per ground row by stretching a tile strip across a depth-dependent width,
 * then blits the buffer in one call, with all state static and shared between these calls.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level's world behind the battle: a gradient sky and perspective ground rows of tiles, which
 * scroll with the camera.
 */
public final class Shaker {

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

  /**
   * Both stay -1 until the first loadWorld call reaches its end.
   */
  private static int currentWorld = -1;
  private static int currentMode = -1;

  private static int[][] tileRows;
  private static int[][] tileImages;
  private static int tileSize;
  private static int fillColor;
  private static int skyColor;

  /**
   * Parallel tables read by loadColumns, one entry per ground row; their length is the ground's
   * height in pixels.
   */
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

  /**
   * Holds drawWidth pixels for each ground row, row i starting at drawWidth * i, so the whole
   * ground goes out in a single drawRGB.
   */
  private static int[] lineBuffer;
  private static int drawWidth;
  private static int columnCount;
  private static int clipOffset;

  private static final short[] spriteIds = {
    0xa, 0xb,
  };

  private static  CharFont[] sprites;
  private static  CharFont[] auxSprites;

  static  CharFont[] effectSprites;

  /**
   * The world resource and auxiliary sprites are loaded only when none are held; the shared
   * sprites are always loaded. With size 10 the first call reports progress 0 and a later one
   * reports 5, and both return 10; below 2 both halves are zero and it returns 0.
   */
  public static  int loadSpan(int size) {
    final int LIMIT = size / 2;
    int retVal = 0;

    if (auxSprites == null) {

      ResourceLoader reader = ResourceLoader.load(Game.getWorldRunPath(currentWorld),
                                                  null, false, LIMIT);

      retVal = LIMIT;
      loadAuxSprites(reader);

    }

    if ((retVal += loadSprites(LIMIT)) > 0) {
      GameScreen.addProgress(size - retVal);
      return size;
    }

    return 0;
  }

  /**
   * Reads a row count, then four blocks of that many ints in the order tops, scales, depths,
   * offsets; the stream is closed even when a read fails. The file must hold at least one row,
   * since columnTops[0] is read straight after.
   */
  public final void loadColumns(final int size) throws IOException {

    int LIMIT = size / 2;

    final int LIMIT2 = LIMIT;
    InputStream IS = null;

    try {
      final int COLUMN_COUNT = ResourceLoader.readInt(IS = getClass().getResourceAsStream("/engine2d.dat"));
      final int[][] COLUMNS = new int[4][];

      for (int i = 0, COLUMN_SIZE = COLUMN_COUNT; i < COLUMNS.length; i++) {
        COLUMNS[i] = new int[COLUMN_SIZE];
        for (int j = 0, k = 0; j < COLUMN_COUNT; j++) {
          COLUMNS[i][k++] = ResourceLoader.readInt(IS);
        }
      }

      columnTops = COLUMNS[0];
      columnScales = COLUMNS[1];
      columnDepths = COLUMNS[2];
      columnOffsets = COLUMNS[3];
    } finally {
      if (IS != null) {
        IS.close();
      }
    }

    firstColumn = columnTops[0];
    scrollLimit = columnScales[columnScales.length - 1];

    GameScreen.addProgress(LIMIT2);

    // Progress is split into halves: size 11 reports 5 above and 6 - 5 = 1 below.
    LIMIT = size - LIMIT;
    loadSprites(LIMIT2);
    GameScreen.addProgress(LIMIT - LIMIT2);

  }

  public static  int getCurrentWorld() {
    return currentWorld;
  }

  public static  int getCurrentMode() {
    return currentMode;
  }

  /**
   * Reloads only when the world differs or the loaded mode is not 2, and always loads in mode 2.
   */
  public static  void switchWorld(final int I, final int SIZE) {

    if (currentWorld != I || currentMode != 2) {
      loadWorld(I, 2, SIZE);
    }

  }

  /**
   * Works for worlds 1 to 3. The index is world - 1, plus 3 in mode 4, and it picks both a palette
   * pair and a layer set; world 2 in mode 4 gives index 4, sky 16448508, fill 0. In mode 4 the
   * second half of SIZE reloads the resource for the effect sprites.
   */
  public static  void loadWorld(final int I, final int MODE, final int SIZE) {

    final int LIMIT = SIZE / 2;

    final ResourceLoader RESOURCE = ResourceLoader.load(Game.getWorldRunPath(I), null, false, LIMIT);
    final int PROGRESS = SIZE - LIMIT;

    loadAuxSprites(RESOURCE);

    Game.initColors();

    if (MODE == 4) {
      final ResourceLoader RESOURCE2 = ResourceLoader.load(Game.getWorldRunPath(I), null, false, PROGRESS);
      loadEffectSprites(RESOURCE2);
    } else {
      loadEffectSprites(RESOURCE);
    }

    int index;

    final int COLOR_INDEX = (index = I - 1 + (MODE == 4 ? 3 : 0)) << 1;

    skyColor = colorPalette[COLOR_INDEX];
    fillColor = colorPalette[COLOR_INDEX + 1];

    tileRows = layerData[index];

    // Frames are numbered from 1. The first frame's width fixes tileSize, and each frame is read
    // as a tileSize square with rows tileSize ints apart.
    final CharFont TILESET = RESOURCE.getSprite(20);

    tileImages = new int[TILESET.frameCount][];
    tileSize = -1;

    for (int i = 0; i < TILESET.frameCount; i++) {

      if (tileSize == -1) {
        tileSize = TILESET.getFrameRect(i + 1)[2];
      }

      tileImages[i] = TILESET.getRgbData(i + 1, 0, 0, tileSize, tileSize, null, 0, tileSize);

    }

    if (tileRows != null) {

      // Take the fill colour from the last pixel of the tile just before the first gap
      done:
      for (int i = 0; i < tileRows.length; i++) {

        for (int j = 1; j < tileRows[i].length; j++) {
          // Index tileSize - 1 is the rightmost pixel of the tile's top row. For {0, 1, -1, 2, 3}
          // the gap at j = 2 takes its colour from tile 1, while layer sets with no gap keep the
          // palette fill.
          if (tileRows[i][j] == -1 && tileRows[i][j - 1] != -1) {
            final int INDEX = tileRows[i][j - 1];
            fillColor = tileImages[INDEX][tileSize - 1];

            new StringBuffer().append("Shaker.loadWorld() color found: ")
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

  /**
   * Pausing and resuming both only recompute the camera offsets.
   */
  private static  void resetRender() {

    updateCamera();

  }

  /**
   * Needs loadColumns first, because everything is sized from columnTops. On a narrower screen
   * only the middle drawWidth columns of the 240-wide view are drawn: a width of 176 gives
   * drawWidth 176 and clipOffset 32.
   */
  public static  void initColumns() {

    viewWidth = 240;
    viewHeight = 320;

    viewLeft = GameScreen.offsetX + (GameScreen.width - viewWidth) / 2;
    viewTop = GameScreen.bottom - viewHeight;
    viewCenterX = viewLeft + viewWidth / 2;

    drawWidth = Math.min(GameScreen.width, viewWidth);
    columnCount = columnTops.length;
    clipOffset = (viewWidth - drawWidth) / 2;
    groundTop = viewTop + viewHeight - (columnTops != null ? columnTops.length : 0);

    lineBuffer = new int[drawWidth * columnCount];

    // Fixed-point scale for the per-row projection
    int scale = 32768;

    projectionScale = new int[columnTops.length];
    columnStep = new int[columnTops.length];

    for (int i = 0; i < columnTops.length; i++) {
      // Unary minus binds before the shift, so the scale is -2 times the depth, and depths must be
      // non-zero. A depth of -120 gives 240 and a step of 240 * 32768 / 240 = 32768.
      projectionScale[i] = -columnDepths[i] << 1;
      columnStep[i] = viewWidth * scale / projectionScale[i];
    }

  }

  public static  void updateCamera() {

    cameraY = GameScreen.viewCenterX;
    // A centre of -400 gives 100, and any positive centre is clamped to 0.
    scrollOffset = -GameScreen.viewCenterY / (1 << 2);

    if (scrollOffset < 0) {
      scrollOffset = 0;
    }

    horizonOffset = -16384  - cameraY;
  }

  public static  int getStatusCode() {
    return Game.titleColor;
  }

  /**
   * The 11-slot array is allocated once and refilled with 5 objects. The method returns LIMIT
   * unchanged.
   */
  private static  int loadSprites(final int LIMIT) {

    if (sprites == null) {
      sprites = new CharFont[11];
    }

    ResourceLoader.load("/2d_sprites", null, false, LIMIT).collectObjects(sprites.length / 2, 0, sprites);

    return LIMIT;

  }

  private static  void loadAuxSprites(final ResourceLoader RESOURCE) {

    auxSprites = new CharFont[spriteIds.length];

    for (int i = 0; i < auxSprites.length; i++) {
      auxSprites[i] = RESOURCE.getSprite(spriteIds[i]);
    }

  }

  /**
   * Needs loadWorld and initColumns first. The sky gradient reaches down to where the ground rows
   * start, which drops by the integer part of scrollOffset.
   */
  public static  void draw(Graphics graphics) {

    Game.paintGradient(graphics,
                  GameScreen.offsetX,
                  GameScreen.offsetY,
                  GameScreen.width,
                  GameScreen.bottom - columnCount + Drawable.fixedToInt(scrollOffset) - GameScreen.offsetY,
                  25,
                  Game.skyTop,
                  Game.skyBottom);

    // With a view bottom of 320, 80 rows and a scroll of 10, rows start at 250 and there are 70 of
    // them; a clipBottom of 300 trims that to 50.
    final int COLUMN_ROW_LIMIT = viewTop + viewHeight - columnCount + Drawable.fixedToInt(scrollOffset);
    int columnRowCount = columnTops.length - Drawable.fixedToInt(scrollOffset);

    if (COLUMN_ROW_LIMIT + columnRowCount > GameScreen.clipBottom) {
      columnRowCount -= (COLUMN_ROW_LIMIT + columnRowCount) - GameScreen.clipBottom;
    }

    for (int i = 0, pixel = 0, offset = 0; i < columnRowCount; i++) {

      if (columnTops[i] < 0) {
        continue;
      }

      // The battle has one row type; 10922 world units make one tile row.
      int columnIndex = 0;

      pixel = 0;
      offset = drawWidth * i;

      final int PIXEL_WIDTH = columnStep[i];
      int leftOffset = viewWidth / 2;
      // horizontalOffset is the row's left edge in view coordinates. Subtracting clipOffset turns
      // it into a buffer column, and sky fills everything to its left.
      int verticalPosition = horizonOffset * viewWidth / projectionScale[i];
      int horizontalOffset = leftOffset + verticalPosition;

      while (pixel < horizontalOffset - clipOffset) {
        lineBuffer[offset + pixel++] = skyColor;
      }

      for (int remaining = PIXEL_WIDTH, drawn = -1, segmentCount = tileRows[columnIndex].length, segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {

        int segmentStart, segmentWidth, columnOfFilledTile = 0, tileIndex;

        // The row width is shared out as remaining divided by the segments left, so leftover
        // pixels fall to the last segments: 12 pixels over 5 segments gives 2, 2, 2, 3, 3.
        segmentStart = horizontalOffset + (PIXEL_WIDTH - remaining);
        segmentWidth = remaining / (segmentCount - segmentIndex);
        remaining -= segmentWidth;

        if (segmentStart + segmentWidth < clipOffset) {
          continue;
        }

        if (segmentStart > clipOffset + drawWidth) {
          break;
        }

        tileIndex = tileRows[columnIndex][segmentIndex];

        while (columnOfFilledTile < segmentWidth) {

          // pixel advances only for columns inside the clip window, which keeps it equal to the
          // buffer column.
          if (segmentStart + columnOfFilledTile >= clipOffset && segmentStart + columnOfFilledTile < clipOffset + drawWidth) {

            if (tileIndex < 0) {
              lineBuffer[offset + pixel++] = fillColor;
            } else {
              int[] tileDest = tileImages[tileIndex];
              // Stretches the tile horizontally: column c of a segment maps to tile column
              // tileSize * c / segmentWidth.
              int pixelIndex = tileSize * columnOfFilledTile / segmentWidth;

              if (drawn == -1) {
                // The tile row is chosen once per ground row and reused by every segment. With
                // tileSize 16 and a position of 27305, 27305 % 10922 = 5461 gives row 8.
                drawn = Math.abs(cameraX + columnTops[i]) % 10922 * tileSize / 10922;
              }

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

    // Clipping can push columnRowCount below zero, so the height is floored at 0.
    graphics.drawRGB(lineBuffer, 0, drawWidth, viewLeft + (viewWidth - drawWidth) / 2, COLUMN_ROW_LIMIT, drawWidth, Math.max(0, columnRowCount), false);
  }

  private static  void loadEffectSprites(final ResourceLoader resource) {

    // The array is replaced on every call.
    effectSprites = new CharFont[3];

    resource.collectObjects(effectSprites.length + 2, -0x28, effectSprites);

  }

}
