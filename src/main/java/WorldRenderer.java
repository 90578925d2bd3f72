/*
 * Draws a pseudo-3D track scene and keeps its moving parts. loadResources reads per-row depth
 * tables, setViewport turns them into per-row projection widths, and loadWorld picks a track
 * layout, colours, tile textures and backdrop sprites. On each frame, updateScroll copies the
 * camera into wallOffset, skyOffset and groundY. updateEntities then attaches upcoming fight
 * entities to a fixed pool of Actor2D slots and keeps the pool sorted, and render paints sky,
 * hills, walls, drifting sprites, ground rows and actors, with the HUD panel placed among them.
 * Every field is static and shared, so loadResources and setViewport must run before render.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class WorldRenderer
{
    // Pairs of (background fill, gap fill) colours per track layout
    private static final int[] FILL_COLORS = {9949525, 13812107, 16580093, 10144483, 9972772, 7886672, 9949525, 0, 16448508, 0,
            9906979, 0};
    /**
     * One entry per k, where k = worldId - 1, plus 3 when worldType is 4. Each entry is a list of
     * layouts that render picks per depth segment. Each layout lists tile frames across the track
     * from left to right, and -1 marks a gap painted in wallFill.
     */
    private static final int[][][] TRACK_LAYOUTS = {{{0, 1, -1, 2, 3}, {4, 5, 6, 7, 8}, {0, 1, -1, 2, 3}},
            {{0, 1, -1, 2, 3}, {4, 5, 6, 7, 8}}, {{0, 1, -1, 2, 3}, {4, 5, 6, 7, 8}}, {{0, 1, 2, 3, 4}},
            {{0, 1, 2, 3, 4}}, {{0, 1, 2, 3, 4}}};
    static int viewWidth;
    private static int viewHeight;
    static int horizonX;
    static int lineStartY;
    /**
     * Stays -1 until loadWorld completes, so setWorldIfChanged reloads after reset.
     */
    private static int worldId = -1;
    private static int worldType = -1;
    private static int groundLevel;
    private static int[][] ground;
    private static int[][] wallPattern;
    /**
     * Side length of every square tile texture in wallPattern, taken from the width of the first
     * pattern frame.
     */
    private static int bottlesTop;
    private static int wallFill;
    private static int backgroundFill;
    /**
     * fogFar holds per-row depth offsets read from engine2d.dat. A negative entry marks a ground
     * row that render does not repaint.
     */
    static int[] fogFar;
    static int[] fogMid;
    static int[] fogNear;
    static int[] background;
    /**
     * Twice the negated fogNear value per row; it is the divisor that projects world x onto the
     * screen.
     */
    private static int[] rowScale;
    /**
     * Projected width in pixels of the full track at each row.
     */
    private static int[] rowHeight;
    /**
     * World x of the track's left edge relative to the camera; the track spans 45056 units from
     * this point.
     */
    private static int wallBaseX;
    static int layer0Start = -1;
    /**
     * Last fogMid entry. updateEntities stops attaching once an entity's y reaches groundY plus
     * this value.
     */
    private static int layer1End = -1;
    static int wallOffset = 0;
    static int skyOffset = 0;
    static int groundY = 0;
    private static int[] groundBuffer;
    private static int lineWidth;
    private static int lineCount;
    private static int lineStartX;
    private static final short[] BACKGROUND_WALL_SPRITES = {10, 11};
    private static Sprite[] bottles;
    private static Sprite[] groundSprites;
    /**
     * Pool of 20 slots. updateEntities keeps live actors first in descending sortKey, then
     * removable ones (flag 2), then nulls, so later loops can stop at the first null.
     */
    private static Actor2D[] rails2D;
    private static boolean railsDirty = false;
    /**
     * Index of the last fight entity attached to a slot, or -1 when none is attached; the next
     * scan starts just after it.
     */
    private static int fogZ = -1;
    private static Sprite[] backdrop;
    /**
     * Fixed-point x of the four drifting backdrop sprites. shadowsPattern holds their screen y,
     * and shadowsFlags holds their layer, which is also the frame drawn and the multiplier for
     * speed and parallax.
     */
    private static int[] someShadows;
    private static int[] shadowsPattern;
    private static int[] shadowsFlags;
    private static int groundColor;

    /**
     * Drops the loaded tables and sprites and sets worldId and worldType back to -1, so the next
     * setWorldIfChanged call loads whatever world it is given.
     */
    public final void reset()
    {
        backdrop = null;
        releaseWalls();
        fogFar = null;
        fogMid = null;
        fogNear = null;
        background = null;
        groundLevel = 0;
        layer0Start = -1;
        layer1End = -1;
        rails2D = null;
        railsDirty = false;
        worldId = -1;
        worldType = -1;
    }

    public final void releaseWalls()
    {
        bottles = null;
        groundSprites = null;
    }

    /**
     * Loads wall sprites only if they are missing, and reloads the bottle sprites every time. With
     * byteShare 10 and walls missing, loaded is 5 + 5 and no extra progress is added; with walls
     * present, loaded is 5 and the other 5 are added here. A byteShare below 2 gives a share of 0
     * and returns 0.
     */
    public final int scroll(final int byteShare)
    {
        final int loadShare = byteShare / 2;
        int loaded = 0;
        if (groundSprites == null)
        {
            final Storage s = Storage.loadPackage(Game.getWalkSpriteName(worldId, worldType), null, false, loadShare);
            loaded = loadShare + 0;
            loadWalls(s);
        }
        loaded += loadBottlesGrounds(loadShare);
        if (loaded <= 0)
        {
            return 0;
        }
        MainCanvas.advanceProgress(byteShare - loaded);
        return byteShare;
    }

    /**
     * engine2d.dat holds one int count followed by four tables of count ints each, read in order
     * as fogFar, fogMid, fogNear and background.
     */
    public final void loadResources(final int byteShare) throws IOException
    {
        int loaded = byteShare / 2;
        InputStream in = this.getClass().getResourceAsStream("/engine2d.dat");
        final int[][] tables = new int[4][];
        try
        {
            final int count = Storage.readInt(in);
            for (int i = 0; i < tables.length; ++i)
            {
                tables[i] = new int[count];
                for (int k = 0, v = 0; v < count; ++v)
                {
                    tables[i][k++] = Storage.readInt(in);
                }
            }
        }
        finally
        {
            in.close();
        }
        fogFar = tables[0];
        fogMid = tables[1];
        fogNear = tables[2];
        background = tables[3];
        // Takes the entry Game.hudTop rows from the end, so hudTop must lie between 1 and the
        // table length.
        groundLevel = fogFar[fogFar.length - Game.hudTop];
        layer0Start = fogFar[0];
        layer1End = fogMid[fogMid.length - 1];
        // Progress is split in two. With byteShare 7, 3 is added here, and then 4 - 3 = 1 after
        // the bottle load takes its share of 3.
        MainCanvas.advanceProgress(loaded);
        loaded = byteShare - loaded;
        loaded -= loadBottlesGrounds(byteShare / 2);
        MainCanvas.advanceProgress(loaded);
    }

    public final int getWorldId()
    {
        return worldId;
    }

    public final int getWorldType()
    {
        return worldType;
    }

    public final void setWorldIfChanged(final int id, final int type, final int perByteShare)
    {
        if (worldId != id || worldType != type)
        {
            this.loadWorld(id, type, perByteShare);
        }
    }

    /**
     * Marks the existing actors removable, loads the walk package for the world, and sets colours,
     * layout and the wallPattern textures. The type-4 worlds take their backdrop from the type-2
     * package using the remaining share.
     */
    public final void loadWorld(final int worldId, final int worldType, final int byteShare)
    {
        final int loadShare = byteShare / 2;
        if (rails2D == null)
        {
            rails2D = new Actor2D[20];
        }
        else
        {
            for (int i = 0; i < rails2D.length; ++i)
            {
                if (rails2D[i] != null)
                {
                    rails2D[i].setFlag(2, true);
                }
            }
        }
        railsDirty = false;
        fogZ = -1;
        final Storage storage = Storage.loadPackage(Game.getWalkSpriteName(worldId, worldType), null, false, loadShare);
        int loaded = byteShare - loadShare;
        if (!Game.trialMode)
        {
            loadWalls(storage);
        }
        Game.selectLevel(worldId, worldType);
        if (worldType == 4)
        {
            loadObstacles(Storage.loadPackage(Game.getWalkSpriteName(worldId, 2), null, false, loaded));
        }
        else
        {
            loadObstacles(storage);
        }
        // Example: worldId 2 with type 4 gives k = 4, colours at FILL_COLORS[8] and [9], and the
        // single layout {0,1,2,3,4}.
        final int k = worldId - 1 + ((worldType == 4) ? 3 : 0);
        final int colorIndex = k << 1;
        backgroundFill = FILL_COLORS[colorIndex];
        wallFill = FILL_COLORS[colorIndex + 1];
        ground = TRACK_LAYOUTS[k];
        final Sprite patternTiles;
        wallPattern = new int[(patternTiles = storage.getSprite(20)).frameCount][];
        bottlesTop = -1;
        for (int i = 0; i < patternTiles.frameCount; ++i)
        {
            if (bottlesTop == -1)
            {
                // Only the first frame's width is read; every frame is then cut as a bottlesTop by
                // bottlesTop square stored row-major with stride bottlesTop.
                bottlesTop = patternTiles.getFrame(i + 1)[2];
            }
            wallPattern[i] = patternTiles.extractPixels(i + 1, 0, 0, bottlesTop, bottlesTop, null, 0, bottlesTop);
        }
        if (ground != null)
        {
            // The gap tile (-1) takes the colour of the bottom row of the tile before it
            for (int l1 = 0; l1 < ground.length; ++l1)
            {
                for (int i1 = 1; i1 < ground[l1].length; ++i1)
                {
                    // Only the first gap that follows a textured tile, across all layouts, sets
                    // the colour. Layouts with no -1 keep the FILL_COLORS value.
                    if (ground[l1][i1] == -1 && ground[l1][i1 - 1] != -1)
                    {
                        final int tile2 = ground[l1][i1 - 1];
                        // Index bottlesTop - 1 is the last pixel of the texture's first row. For
                        // {0,1,-1,2,3}, this pixel comes from tile 1.
                        wallFill = wallPattern[tile2][bottlesTop - 1];
                        new StringBuffer().append("WorldRenderer2D.loadWorld() color found: ").append(Integer.toHexString(wallFill)).append(" in tile at index ").append(tile2).toString();
                        // Setting l1 past the end together with break leaves both loops.
                        l1 = ground.length;
                        break;
                    }
                }
            }
        }
        // Stored last, so the world counts as changed until loading has finished.
        WorldRenderer.worldId = worldId;
        WorldRenderer.worldType = worldType;
    }

    public final void onHide()
    {
        this.clearEntityState();
    }

    public final void onDestroy()
    {
        this.clearEntityState();
    }

    /**
     * Marks every attached actor removable and resets fogZ, so updateEntities starts again from
     * the first entity; updateScroll then refreshes the camera values.
     */
    private void clearEntityState()
    {
        if (rails2D != null)
        {
            for (int i = 0; i < rails2D.length; ++i)
            {
                if (rails2D[i] != null && rails2D[i].owner != null)
                {
                    rails2D[i].setFlag(2, true);
                }
            }
        }
        fogZ = -1;
        this.updateScroll();
    }

    /**
     * Example: with viewWidth 240 and fogNear[r] = -45056, rowScale is 90112 and the track width
     * is 240 * 45056 / 90112 = 120. fogNear entries must be non-zero, and fogFar must already be
     * loaded.
     */
    public final void setViewport(final int width, final int height)
    {
        viewWidth = width;
        viewHeight = height;
        horizonX = 0 + viewWidth / 2;
        lineWidth = Math.min(MainCanvas.screenWidth, viewWidth);
        lineCount = fogFar.length;
        lineStartX = (viewWidth - lineWidth) / 2;
        // Ground rows sit at the bottom of the view, one screen line per fogFar entry.
        lineStartY = 0 + viewHeight - ((fogFar != null) ? fogFar.length : 0);
        groundBuffer = new int[lineWidth * lineCount];
        final int scale = 45056;
        rowScale = new int[fogFar.length];
        rowHeight = new int[fogFar.length];
        for (int r = 0; r < fogFar.length; ++r)
        {
            rowScale[r] = -fogNear[r] << 1;
            rowHeight[r] = viewWidth * scale / rowScale[r];
        }
    }

    public final void updateScroll()
    {
        // skyOffset is a quarter of the upward camera offset, clamped at 0. groundY is computed
        // only in fight states 2 and 4.
        wallOffset = MainCanvas.viewCenterX;
        if ((skyOffset = -MainCanvas.viewCenterY / 4) < 0)
        {
            skyOffset = 0;
        }
        if (Game.state == 2 || Game.state == 4)
        {
            groundY = getGroundBaseY() - groundLevel;
        }
        wallBaseX = -22528 - wallOffset;
    }

    public final int getCameraOffset()
    {
        return Game.mapScale;
    }

    private static int loadBottlesGrounds(final int byteShare)
    {
        if (bottles == null)
        {
            bottles = new Sprite[11];
        }
        Storage storage;
        (storage = Storage.loadPackage("/2d_sprites", null, false, byteShare)).copyTo(5, 0, bottles);
        return byteShare;
    }

    private static void loadWalls(final Storage cfg)
    {
        groundSprites = new Sprite[BACKGROUND_WALL_SPRITES.length];
        for (int i = 0; i < groundSprites.length; ++i)
        {
            groundSprites[i] = cfg.getSprite(BACKGROUND_WALL_SPRITES[i]);
        }
    }

    /**
     * Sprites with flag 4096 come from the 11 bottle sprites: type 2 uses subType - 1 (slots 0 to
     * 4), and types 0, 1, 3, 4, 5 and 6 map to slots 5 to 10. Other sprites index the two wall
     * sprites by type - 7.
     */
    static Sprite getSpriteFor(final GameObject obj)
    {
        if (obj.hasFlags(4096))
        {
            int n = -1;
            if (obj.type == 2)
            {
                n = 0 + obj.subType - 1;
            }
            else if (obj.type == 0)
            {
                n = 5;
            }
            else if (obj.type == 1)
            {
                n = 6;
            }
            else if (obj.type == 3)
            {
                n = 7;
            }
            else if (obj.type == 4)
            {
                n = 8;
            }
            else if (obj.type == 5)
            {
                n = 9;
            }
            else if (obj.type == 6)
            {
                n = 10;
            }
            return bottles[n];
        }
        return groundSprites[obj.type - 7];
    }

    public final void updateEntities()
    {
        if (Game.state == 2 || Game.state == 4)
        {
            final FightScreen mainGame = Game.fight;
            // Attaching stops at the first entity whose y reaches groundY + layer1End or when no
            // slot is free. Later entities are reached on a later call.
            for (int n = fogZ + 1; n < mainGame.entityCount(); ++n)
            {
                final GameObject obj = mainGame.entityAt(n);
                if (obj.y >= groundY + layer1End)
                {
                    break;
                }
                int attached = 0;
                int slot = -1;
                // Reuse an empty or removable slot for the new entity
                for (int j = 0; j < rails2D.length; ++j)
                {
                    // Takes the first slot that is either empty or removable, whichever comes
                    // first in the scan.
                    if (rails2D[j] == null)
                    {
                        rails2D[j] = new Actor2D();
                        slot = j;
                        break;
                    }
                    if (rails2D[j].hasFlags(2))
                    {
                        slot = j;
                        break;
                    }
                }
                if (slot >= 0)
                {
                    rails2D[slot].attach(obj);
                    railsDirty = true;
                    // fogZ advances by one for each attached entity, so it stays the index of the
                    // last one.
                    if (fogZ < 0)
                    {
                        fogZ = 0;
                    }
                    else
                    {
                        ++fogZ;
                    }
                    attached = 1;
                }
                if (attached == 0)
                {
                    break;
                }
            }
            for (int num2 = 0; num2 < rails2D.length; ++num2)
            {
                final Actor2D tr = rails2D[num2];
                if (tr == null)
                {
                    // Sorting puts nulls last, so the first null ends the live range.
                    break;
                }
                if (!tr.hasFlags(2))
                {
                    tr.update();
                }
                // An actor whose sortKey falls behind groundY is marked removable, which frees its
                // slot for reuse.
                if (tr.sortKey < groundY)
                {
                    tr.setFlag(2, true);
                }
            }
            if (railsDirty)
            {
                // Bubble sort by descending sort key; empty and removable slots go last
                int swaps;
                do
                {
                    swaps = 0;
                    for (int m = 0; m < rails2D.length - 1; ++m)
                    {
                        final Actor2D tr = rails2D[m];
                        final Actor2D next = rails2D[m + 1];
                        int key;
                        if (tr == null)
                        {
                            // Nulls sort below removable actors, and both sort below every live
                            // sortKey except the extreme negative ones.
                            key = Integer.MIN_VALUE;
                        }
                        else if (tr.hasFlags(2))
                        {
                            key = -Integer.MAX_VALUE;
                        }
                        else
                        {
                            key = tr.sortKey;
                        }
                        int key2;
                        if (next == null)
                        {
                            key2 = Integer.MIN_VALUE;
                        }
                        else if (next.hasFlags(2))
                        {
                            key2 = -Integer.MAX_VALUE;
                        }
                        else
                        {
                            key2 = next.sortKey;
                        }
                        if (key < key2)
                        {
                            final Actor2D tmp = rails2D[m];
                            rails2D[m] = rails2D[m + 1];
                            rails2D[m + 1] = tmp;
                            ++swaps;
                        }
                    }
                }
                while (swaps > 0);
                railsDirty = false;
            }
        }
        // Drift runs in every state. Layer 2 adds 320 fixed-point units per call, and a sprite
        // that reaches the right edge is sent back to the left.
        for (int k4 = 0; k4 < someShadows.length; ++k4)
        {
            someShadows[k4] += shadowsFlags[k4] * 160;
            if (Base.fixedToInt(someShadows[k4]) >= MainCanvas.rightEdge)
            {
                spawnObstacle(k4, false);
            }
        }
    }

    public final void render(final Graphics g)
    {
        // y1 is the top of the ground strip. Hills move down at half the sky scroll, and the gap
        // this opens above the ground is filled with groundColor whenever scroll is at least 1.
        final int y1 = MainCanvas.bottomEdge - lineCount;
        final int scroll = Base.fixedToInt(skyOffset);
        final int cameraY = y1 + scroll;
        final short hillHeight = backdrop[1].frameData[3];
        final int y2 = y1 + scroll / 2;
        final int hillY = y2 - hillHeight;
        final int skyHeight = hillY - MainCanvas.offsetY;
        Game.drawGradient(g, MainCanvas.offsetX, MainCanvas.offsetY, MainCanvas.screenWidth, skyHeight, 25, Game.gradientTop, Game.gradientBottom);
        final short sizeX = backdrop[1].frameData[2];
        int startX = MainCanvas.offsetX - Base.fixedToInt(wallOffset / 4);
        int k;
        // Shifts the first hill tile to start at or left of 0. Example: startX 100 with sizeX 64
        // gives 36, then -28.
        if ((k = startX % sizeX) > 0)
        {
            k -= sizeX;
        }
        for (; k < MainCanvas.screenWidth; k += sizeX)
        {
            backdrop[1].drawFrame(g, k, hillY, 1, 0);
        }
        if (y2 < cameraY)
        {
            g.setColor(groundColor);
            g.fillRect(MainCanvas.offsetX, y2, MainCanvas.screenWidth, cameraY - y2);
        }
        // The walls stand at the projected track edges of row 0. The left wall ends at the left
        // edge, and the right wall starts at left edge + track width.
        final int wallWidth = rowHeight[0];
        final int wallCenter = lineWidth / 2 + viewWidth * wallBaseX / rowScale[0];
        final int x1 = wallCenter - backdrop[0].frameData[2];
        final int x2 = wallCenter + wallWidth;
        final int wallY = y1 + scroll - backdrop[0].frameData[3];
        final int frameCount = backdrop[0].frameCount;
        backdrop[0].drawFrame(g, x1, wallY, 1, 0);
        // With a single frame the right wall is the left one mirrored
        final boolean mirrored = frameCount == 1;
        backdrop[0].drawFrame(g, x2, wallY, mirrored ? 1 : frameCount, mirrored ? 2 : 0);
        // Layers are drawn from 1 up, and higher layers get larger horizontal and vertical
        // parallax shifts.
        for (int l = 1; l <= backdrop[2].frameCount; ++l)
        {
            final int offsetX = -Base.fixedToInt(wallOffset * l / 8);
            final int offsetY = scroll * l / 4;
            for (int n10 = 0; n10 < someShadows.length; ++n10)
            {
                if (shadowsFlags[n10] == l)
                {
                    backdrop[2].drawFrame(g, Base.fixedToInt(someShadows[n10]) + offsetX, shadowsPattern[n10] + offsetY, l, 0);
                }
            }
        }
        final int top1 = 0;
        final int y3 = top1 + viewHeight - lineCount + Base.fixedToInt(skyOffset);
        // Rows pushed below the view by skyOffset are dropped, and the count is clipped to
        // clipBottom.
        int length2 = fogFar.length - Base.fixedToInt(skyOffset);
        if (y3 + length2 > MainCanvas.clipBottom)
        {
            length2 = MainCanvas.clipBottom - y3;
        }
        // Ground rows are rendered two at a time into the line buffer
        for (int row = 0; row < length2; row += 2)
        {
            if (fogFar[row] >= 0)
            {
                final boolean b = row + 1 < length2;
                final int depth = groundY + fogFar[row];
                int layout;
                // Depth is split into segments of 15018 units to choose the layout; a negative
                // index falls back to layout 0.
                if ((layout = ((Game.state == 2 || Game.state == 4) ? Game.fight.getLayoutIndex(depth / 15018) : 0)) < 0)
                {
                    layout = 0;
                }
                final int base = lineWidth * row;
                int col = 0;
                final int width = rowHeight[row];
                final int x3 = viewWidth / 2 + viewWidth * wallBaseX / rowScale[row];
                final int left = x3 - lineStartX;
                while (col < left)
                {
                    if (b)
                    {
                        groundBuffer[base + col + lineWidth] = backgroundFill;
                    }
                    groundBuffer[base + col++] = backgroundFill;
                }
                int texRow = -1;
                int remaining = width;
                final int length3 = ground[layout].length;
                for (int n27 = 0; n27 < length3; ++n27)
                {
                    final int tileX = x3 + width - remaining;
                    // Spreads the rounding so the tiles add up to the full width. For width 122
                    // and 5 tiles, the widths are 24, 24, 24, 25 and 25.
                    final int tileWidth = remaining / (length3 - n27);
                    remaining -= tileWidth;
                    if (tileX + tileWidth >= lineStartX)
                    {
                        // Tiles that end left of the buffer are skipped; the first tile that
                        // starts past the right edge ends the row.
                        if (tileX > lineStartX + lineWidth)
                        {
                            break;
                        }
                        final int tile = ground[layout][n27];
                        for (int n31 = 0; n31 < tileWidth; ++n31)
                        {
                            if (tileX + n31 >= lineStartX && tileX + n31 < lineStartX + lineWidth)
                            {
                                if (tile < 0)
                                {
                                    if (b)
                                    {
                                        groundBuffer[base + col + lineWidth] = wallFill;
                                    }
                                    groundBuffer[base + col++] = wallFill;
                                }
                                else
                                {
                                    final int[] array = wallPattern[tile];
                                    final int texX = bottlesTop * n31 / tileWidth;
                                    if (texRow == -1)
                                    {
                                        // Computed once per row; texture rows repeat every 15018
                                        // depth units. Example: bottlesTop 16 and depth 22527 give
                                        // 22527 % 15018 = 7509, then 16 * 7509 / 15018 = 8.
                                        texRow = bottlesTop * (Math.abs(groundY + fogFar[row]) % 15018) / 15018;
                                    }
                                    final int color = array[texX + bottlesTop * texRow];
                                    if (b)
                                    {
                                        groundBuffer[base + col + lineWidth] = color;
                                    }
                                    groundBuffer[base + col++] = color;
                                }
                            }
                        }
                    }
                }
                while (col < lineWidth)
                {
                    if (b)
                    {
                        groundBuffer[base + col + lineWidth] = backgroundFill;
                    }
                    groundBuffer[base + col++] = backgroundFill;
                }
            }
        }
        // The whole buffer is drawn, so rows that were not repainted keep their earlier pixels.
        g.drawRGB(groundBuffer, 0, lineWidth, 0 + (viewWidth - lineWidth) / 2, y3, lineWidth, lineCount, false);
        boolean hudDrawn = false;
        if (rails2D != null)
        {
            for (int j = 0; j < rails2D.length; ++j)
            {
                final Actor2D tr2 = rails2D[j];
                if (tr2 == null)
                {
                    break;
                }
                if (!tr2.hasFlags(2))
                {
                    // The HUD panel is drawn before the first live actor nearer than the panel
                    // height, so that actor and every later one cover it. If no actor qualifies,
                    // the panel is drawn last.
                    if ((Game.state == 4 || Game.state == 2) && !hudDrawn && tr2.sortKey < getGroundBaseY())
                    {
                        Game.fight.hudPanel.draw(g);
                        hudDrawn = true;
                    }
                    tr2.draw(g);
                }
            }
        }
        if ((Game.state == 4 || Game.state == 2) && !hudDrawn)
        {
            Game.fight.hudPanel.draw(g);
        }
    }

    /**
     * Returns the HUD panel height, or 0 in trial mode or when the fight has no panel.
     */
    private static int getGroundBaseY()
    {
        if (!Game.trialMode && Game.fight.hudPanel != null)
        {
            return Game.fight.hudPanel.height;
        }
        return 0;
    }

    private static void loadObstacles(final Storage storage)
    {
        backdrop = new Sprite[3];
        storage.copyTo(5, -40, backdrop);
        // groundColor is the bottom-left pixel of the first hill frame, matching the fill drawn
        // under the hills.
        groundColor = backdrop[1].findPixel(1, 0, backdrop[1].frameData[3] - 1);
        someShadows = new int[4];
        shadowsPattern = new int[4];
        shadowsFlags = new int[4];
        for (int i = 0; i < someShadows.length; ++i)
        {
            spawnObstacle(i, true);
        }
    }

    /**
     * Picks a random layer, then a random y within the top third of the screen. The first spawn
     * scatters x across the screen; a respawn sits just off the left edge so that the sprite's
     * right side touches it.
     */
    private static void spawnObstacle(final int index, final boolean initial)
    {
        shadowsFlags[index] = Base.randomInRange(1, backdrop[2].frameCount);
        final short frameWidth = backdrop[2].getFrame(shadowsFlags[index])[2];
        if (initial)
        {
            someShadows[index] = Base.intToFixed(Base.randomInRange(MainCanvas.offsetX - frameWidth, MainCanvas.rightEdge));
        }
        else
        {
            someShadows[index] = Base.intToFixed(MainCanvas.offsetX - frameWidth);
        }
        shadowsPattern[index] = MainCanvas.offsetY + Base.randomInRange(0, MainCanvas.screenHeight / 3);
    }

    /**
     * Returns the attached actor's centre x and the y at the vertical middle of its current frame,
     * or null when obj has no slot.
     */
    static int[] getEntityScreenPos(final GameObject obj)
    {
        for (int i = 0; i < rails2D.length; ++i)
        {
            if (rails2D[i] != null && rails2D[i].owner != null && rails2D[i].owner == obj)
            {
                return new int[] { Base.fixedToInt(rails2D[i].getCenterX()), Base.fixedToInt(rails2D[i].getBottom()) - rails2D[i].sprite.getFrame(rails2D[i].getFrameNumber())[3] / 2 };
            }
        }
        return null;
    }
}
