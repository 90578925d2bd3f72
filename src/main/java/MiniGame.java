/*
 * Runs a tile-picking round that draws the hero's tiles into a tray, where a cursor sweeps back
 * and forth over them and a tap moves the tile under it into a three-cell collected row, while
 * mana drains every frame. initLevel must run after load, because it reads the static sprites;
 * update then moves through three states, with 0 sliding both trays in, 1 for play and 2 sliding
 * them out, and paint draws the same state. After each pick, checkMatches narrows the patterns
 * that can still be completed, and it ends the round when none remains or three tiles are held.
 * commitCollected then writes the remaining tiles back to Hero.slots.
 */
import javax.microedition.lcdui.Graphics;

public class MiniGame
extends Entity {
    /**
     * One flag per entry of patterns, kept true only while that pattern can still be completed
     * from the collected tiles plus the tiles left in the tray.
     */
    private boolean[] candidates;
    /**
     * True while three identical tiles can still be collected; checkMatches only ever clears it.
     */
    private boolean canMatch;
    private static SpriteResource[] sprites = null;
    private SpriteResource tileSprite;
    private int tileInset;
    int width;
    int height;
    private int margin;
    /**
     * 0 = sliding in, 1 = playing, 2 = sliding out; paint and update both branch on it.
     */
    private int state;
    private int difficulty;
    /**
     * A shuffled copy of Hero.slots; 0 marks an empty cell, and any other value is the tile sprite
     * frame to draw.
     */
    private byte[] tiles;
    private int viewX;
    private int boardY;
    /**
     * Fixed-point width of the board tray: a 2-pixel border plus cellSize+2 per slot.
     */
    private int trackLength;
    private boolean scrolls;
    private int cellSize;
    private int scrollStep;
    /**
     * Fixed-point left edge of the cursor within the tray, kept between 2 pixels and trackLength
     * minus one cell pitch.
     */
    private int scrollPos;
    private int scrollSpeedBase;
    private int scrollVelocity;
    private int segments;
    private int cellOffsetX;
    private int cellOffsetY;
    /**
     * Shared across instances and sized 3; collectedCount is the next free index.
     */
    private static byte[] collected = null;
    private static int collectedCount = 0;
    private int collectedX;
    private int bottomY;
    private int collectedWidth;
    private int angle;
    /**
     * Counts tween frames; advanceTween interpolates over frames 0 to 10 and reports done after
     * frame 14.
     */
    private int tweenFrame;
    /**
     * fromX/toX tween viewX, and fromY/toY tween collectedX, which is horizontal too, so the two
     * trays slide in from opposite sides.
     */
    private int fromX;
    private int toX;
    private int fromY;
    private int toY;
    private int highlightColor;
    private int pulsePhase;
    private int pulseStep = 50;
    private MenuScreen menu;
    private LayoutItem[] menuItems;
    /**
     * Each row lists three tile values in the order they must be collected; the row index is also
     * the text offset used for the pattern's name and description.
     */
    static final byte[][] patterns = new byte[][]{{1, 2, 1}, {1, 2, 2}, {1, 3, 3}, {2, 3, 2}, {2, 4, 3}, {4, 1, 4}, {1, 3, 5}, {4, 1, 5}};

    void initLevel() {
        // Screens shorter than 180 pixels skip the header message and image and use a tighter
        // margin.
        int compact = GameScreen.screenHeight < 180 ? 1 : 0;
        this.width = GameScreen.viewWidth;
        this.height = GameScreen.viewHeight;
        if (Game.difficulty == 0) {
            this.difficulty = 1;
        } else if (Game.difficulty == 1) {
            this.difficulty = 2;
        } else {
            this.difficulty = 3;
        }
        if (collected == null) {
            collected = new byte[3];
        }
        for (int i = 0; i < collected.length; ++i) {
            MiniGame.collected[i] = (byte)0;
        }
        collectedCount = 0;
        // Pixel size of one tray cell, taken from the cell background sprite.
        this.cellSize = sprites[1].frameSize[2];
        this.trackLength = Entity.toFixed(2 + Hero.slots.length * (this.cellSize + 2));
        this.scrolls = this.trackLength > this.width;
        this.scrollStep = this.width / 10;
        // scrollSpeedBase is trackLength/40, so at base speed the cursor crosses the whole tray in
        // about 40 frames.
        this.segments = 40;
        this.scrollPos = Entity.toFixed(2);
        this.scrollSpeedBase = this.trackLength / this.segments;
        // Centres the cursor sprite inside a cell; for a 24-pixel cell and a 20-pixel cursor, the
        // offset is 2.
        this.cellOffsetX = (this.cellSize - sprites[0].frameSize[2]) / 2;
        this.cellOffsetY = (this.cellSize - sprites[0].frameSize[3]) / 2;
        // Must run before collectedWidth and tiles are set up, because toX below copies the viewX
        // it computes.
        this.updateScroll();
        this.collectedWidth = Entity.toFixed(2 + collected.length * (this.cellSize + 2));
        this.collectedX = (this.width - this.collectedWidth) / 2;
        this.tiles = new byte[Hero.slots.length];
        System.arraycopy(Hero.slots, 0, this.tiles, 0, this.tiles.length);
        // Thirty random swaps; with a single slot, j and k are both 0 and nothing changes.
        for (int i = 0; i < 30; ++i) {
            int j = Entity.randomInt(0, this.tiles.length - 1);
            int k = Entity.randomInt(0, this.tiles.length - 1);
            byte b = this.tiles[j];
            this.tiles[j] = this.tiles[k];
            this.tiles[k] = b;
        }
        if (this.candidates == null) {
            this.candidates = new boolean[patterns.length];
        }
        for (int i = 0; i < this.candidates.length; ++i) {
            this.candidates[i] = true;
        }
        this.canMatch = true;
        if (compact != 0) {
            this.margin = (sprites[0].frameSize[2] - sprites[1].frameSize[2]) / 2;
        } else {
            this.margin = Entity.fromFixed(this.height / 15);
        }
        if (compact == 0) {
            Game.showMessage(72);
        }
        // From here down, the layout is in screen pixels: the board tray, then the collected tray,
        // then the menu in the height that remains above the footer.
        this.boardY = Entity.fromFixed(this.posY) + this.margin;
        if (compact == 0) {
            this.boardY += Game.messageHeight;
        }
        this.bottomY = this.boardY + 2 + this.cellSize + 2 + this.margin;
        this.menu = new MenuScreen();
        int i = this.bottomY + 2 + this.cellSize + 2 + this.margin;
        int j = Entity.fromFixed(this.posY + this.height) - i - Game.footerHeight - this.margin;
        // i is the top of the free area and j its height, so the menu gets the midpoint of that
        // area and its full height.
        this.menu.setSizeHints(i + j / 2, 0, j);
        // Slot 0 is the header, slot 1 the three-of-a-kind entry, and slots 2 to 9 the patterns;
        // checkMatches fills slots 1 and up.
        this.menuItems = new LayoutItem[2 + patterns.length];
        for (int k = 0; k < this.menuItems.length; ++k) {
            this.menuItems[k] = new LayoutItem();
        }
        if (compact != 0) {
            this.menuItems[0].setSpacer(0);
        } else {
            this.menuItems[0].setImage(0, 73, 0x4000);
        }
        this.tweenFrame = 0;
        // The board starts one view width to the right, and the collected tray starts just past
        // the left edge.
        this.fromX = this.width;
        this.toX = this.viewX;
        this.fromY = 0 - this.collectedWidth;
        this.toY = this.collectedX;
        this.state = 0;
    }

    void paint(Graphics graphics) {
        // Board coordinates are fixed point and converted here; boardY and bottomY are already
        // pixels.
        this.drawTray(graphics, this.tiles, Entity.fromFixed(this.posX + this.viewX), this.boardY, -1);
        if (this.state == 1) {
            sprites[0].paintFrame(graphics, Entity.fromFixed(this.posX + this.viewX + this.scrollPos) + this.cellOffsetX, this.cellOffsetY + this.boardY + 2, 1, 0);
        }
        // During play the next empty collected cell is outlined (none once it reaches 3), and
        // while sliding out every cell is outlined.
        int i = this.state == 1 ? collectedCount : (this.state == 2 ? -2 : -1);
        this.drawTray(graphics, collected, Entity.fromFixed(this.posX + this.collectedX), this.bottomY, i);
        if (this.menu != null && this.menu.items != null && this.menu.viewHeight > 0) {
            this.menu.paintLayer(graphics);
        }
    }

    /*
     * Draws a row of cells; a highlight of -2 marks every cell.
     */
    private void drawTray(Graphics graphics, byte[] slots, int x, int y, int highlight) {
        // Works in pixels, unlike trackLength, which holds the same width in fixed point.
        int trayWidth = 2 + slots.length * (this.cellSize + 2);
        graphics.setColor(6314574);
        Entity.drawBorderBox(graphics, x, y, trayWidth, 4 + this.cellSize, 2, 6314574, 6314574);
        int cellX = x + 2;
        int cellY = y + 2;
        for (int i = 0; i < slots.length; ++i) {
            MiniGame.sprites[1].paintFrame(graphics, cellX, cellY, 1, 0);
            if (i == highlight || highlight == -2) {
                graphics.setColor(this.highlightColor);
                graphics.drawRect(cellX, cellY, this.cellSize - 1, this.cellSize - 1);
            }
            if (slots[i] != 0) {
                // The tile value is used directly as the frame index, and tileInset centres the
                // smaller icon in the cell.
                this.tileSprite.paintFrame(graphics, cellX + this.tileInset, cellY + this.tileInset, slots[i], 0);
            }
            cellX += this.cellSize + 2;
        }
    }

    void update() {
        // While flag 1024 is set on the cached group, the game logic freezes, but the menu below
        // still updates.
        if (!Entity.cachedGroup.hasFlag(1024)) {
            if ((GameScreen.getHeldKeys() & 0x2da00024) != 0) {
                // The sign of the velocity keeps the direction, so holding the key only doubles
                // the speed.
                this.scrollVelocity = this.scrollVelocity < 0 ? -this.scrollSpeedBase * 2 : this.scrollSpeedBase * 2;
            } else {
                this.scrollVelocity = this.scrollVelocity < 0 ? -this.scrollSpeedBase : this.scrollSpeedBase;
            }
            // The phase bounces between 0 and 256 in steps of 50 (0, 50 … 250, clamp at 256, then
            // 206 …), pulsing the outline from grey to white.
            this.highlightColor = Entity.lerpColor(10066329, 0xFFFFFF, this.pulsePhase);
            this.pulsePhase += this.pulseStep;
            if (this.pulsePhase >= 256) {
                this.pulsePhase = 256;
                this.pulseStep = -this.pulseStep;
            } else if (this.pulsePhase <= 0) {
                this.pulsePhase = 0;
                this.pulseStep = -this.pulseStep;
            }
            if (this.state == 0) {
                if (this.advanceTween(0)) {
                    this.startRevealing();
                }
            } else if (this.state == 2) {
                if (this.advanceTween(1)) {
                    this.commitCollected();
                }
            } else if (this.state == 1) {
                // Giving up clears every candidate and the triple, so nothing can be matched
                // afterwards.
                if ((GameScreen.getTappedKeys() & 131072) != 0) {
                    for (int i = 0; i < this.candidates.length; ++i) {
                        this.candidates[i] = false;
                    }
                    this.canMatch = false;
                    this.startReturning();
                }
                // Each frame drains mana equal to difficulty (1 to 3) unless flag 262144 is set;
                // setting mana to -1 stops further draining, and checkMatches then drops every
                // pattern because mana is no longer positive.
                if (!Entity.cachedGroup.hasFlag(262144) && Hero.mana > 0) {
                    Hero.addMana(-this.difficulty);
                    if (Hero.mana <= 0) {
                        Hero.mana = -1;
                        this.checkMatches();
                        Game.showMessage(76);
                        if (!this.canMatch) {
                            this.startReturning();
                        }
                    }
                }
                if ((GameScreen.getTappedKeys() & 33554688) != 0) {
                    // Rounds the cursor to the nearest cell; with cellSize 20, a cursor at pixel
                    // 30 gives (30+10)/22 = 1, the cell starting at pixel 24. The clamping below
                    // keeps the index between 0 and slots-1.
                    int i = (Entity.fromFixed(this.scrollPos) + this.cellSize / 2) / (this.cellSize + 2);
                    if (this.tiles[i] != 0) {
                        // collectedCount is below 3 here, because checkMatches always switches to
                        // state 2 once the third tile is taken.
                        MiniGame.collected[MiniGame.collectedCount] = this.tiles[i];
                        this.tiles[i] = 0;
                        ++collectedCount;
                        this.checkMatches();
                    }
                }
                this.scrollPos += this.scrollVelocity;
                // The upper limit is the start of the last cell minus 2 pixels; the cursor bounces
                // off both ends.
                if (this.scrollPos > this.trackLength - Entity.toFixed(this.cellSize + 2)) {
                    this.scrollPos = this.trackLength - Entity.toFixed(this.cellSize + 2);
                    this.scrollVelocity = -this.scrollVelocity;
                } else if (this.scrollPos < Entity.toFixed(2)) {
                    this.scrollPos = Entity.toFixed(2);
                    this.scrollVelocity = -this.scrollVelocity;
                }
                this.updateScroll();
            }
        }
        if (this.menu != null && this.menu.items != null) {
            this.menu.update();
        }
    }

    void animateMenu(boolean closing) {
        if (this.menu != null && this.menu.items != null) {
            if (closing) {
                this.menu.handleCommand(40, false, false);
            } else {
                this.menu.runLoop(40, false, 0);
            }
        }
    }

    private boolean advanceTween(int direction) {
        if (this.tweenFrame <= 10) {
            if (direction == 0) {
                // Eases out: sin over 0 to 90 degrees gives a fraction rising to 256, which the
                // >>8 below treats as 1.
                this.angle = Entity.sin(this.tweenFrame * 90 / 10);
            } else if (direction == 1) {
                // Eases in: 256 + sin(270..360) rises from 0 to 256, slow at first.
                this.angle = 256 + Entity.sin(270 + this.tweenFrame * 90 / 10);
            }
            this.viewX = this.fromX + ((this.toX - this.fromX) * this.angle >> 8);
            this.collectedX = this.fromY + ((this.toY - this.fromY) * this.angle >> 8);
        }
        // Frames 11 to 14 hold the final position, so true is returned on the 16th call.
        if (this.tweenFrame <= 14) {
            ++this.tweenFrame;
            return false;
        }
        return true;
    }

    private void updateScroll() {
        if (this.scrolls) {
            // Maps the cursor position linearly onto the view: at scrollPos 0 the tray's left end
            // sits scrollStep from the left edge, and at the upper limit its right end sits
            // scrollStep from the right edge.
            this.viewX = this.scrollStep + (this.width - 2 * this.scrollStep - this.trackLength) * this.scrollPos / (this.trackLength - Entity.toFixed(this.cellSize + 2));
        } else {
            // A tray that fits is simply centred.
            this.viewX = (GameScreen.viewWidth - this.trackLength) / 2;
        }
    }

    /*
     * Drops patterns that can no longer be completed from the collected and
     * remaining tiles, refreshes the menu and ends the round when nothing is left.
     */
    private void checkMatches() {
        int matchCount = 0;
        for (int pattern = 0; pattern < MiniGame.patterns.length; ++pattern) {
            if (!this.candidates[pattern]) continue;
            // Locked patterns drop out first, without spending any matching work.
            if (!MiniGame.isAvailable(pattern)) {
                this.candidates[pattern] = false;
            } else if (Hero.mana > 0) {
                // used stops one tray tile from satisfying two positions; for {1,3,3} with
                // collected [1] and a single 3 in the tray, the last position finds nothing, so
                // the pattern is dropped.
                boolean[] used = new boolean[this.tiles.length];
                for (int slot = 0; slot < 3; ++slot) {
                    if (slot >= MiniGame.collectedCount) {
                        boolean found = false;
                        for (int t = 0; t < this.tiles.length; ++t) {
                            if (this.tiles[t] == MiniGame.patterns[pattern][slot] && !used[t]) {
                                used[t] = true;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            this.candidates[pattern] = false;
                            break;
                        }
                    } else if (MiniGame.collected[slot] != MiniGame.patterns[pattern][slot]) {
                        this.candidates[pattern] = false;
                        break;
                    }
                }
                if (this.candidates[pattern]) {
                    ++matchCount;
                }
            } else {
                this.candidates[pattern] = false;
            }
        }
        if (this.canMatch) {
            // With nothing collected yet, a triple is possible only if some tile value appears at
            // least three times in the tray.
            if (MiniGame.collectedCount == 0) {
                boolean found = false;
                for (int tile = 1; tile <= this.tileSprite.frameCount; ++tile) {
                    if (this.countTiles(tile) >= 3) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.canMatch = false;
                }
            } else if (MiniGame.collectedCount >= 3) {
                for (int k = 1; k < MiniGame.collected.length; ++k) {
                    if (MiniGame.collected[k] != MiniGame.collected[0]) {
                        this.canMatch = false;
                        break;
                    }
                }
            } else {
                // With one or two collected, they must all be equal (checking the last against the
                // first is enough, because earlier calls held each pick to this) and the tray must
                // still hold enough copies.
                int needed = 3 - MiniGame.collectedCount;
                if (MiniGame.collected[MiniGame.collectedCount - 1] != MiniGame.collected[0] || this.countTiles(MiniGame.collected[0]) < needed) {
                    this.canMatch = false;
                }
            }
        }
        if (this.canMatch) {
            this.menuItems[1] = MiniGame.buildItem(-2, true, true, this.menuItems[1]);
        } else {
            this.menuItems[1].setSpacer(0);
        }
        for (int k = 0; k < MiniGame.patterns.length; ++k) {
            if (this.candidates[k]) {
                this.menuItems[2 + k] = MiniGame.buildItem(k, true, true, this.menuItems[2 + k]);
                continue;
            }
            this.menuItems[2 + k].setSpacer(0);
        }
        this.menu.setItems(this.menuItems, -1, -1, -1, 409600, 0);
        if (this.state == 1) {
            this.menu.selectSlot(2);
        }
        // When neither a pattern nor a triple survives, the round ends early; otherwise three
        // collected tiles match exactly one of them, and findHint names it.
        if (matchCount == 0 && !this.canMatch) {
            Game.showMessage(74);
            this.startReturning();
        } else if (MiniGame.collectedCount == 3) {
            int hint = this.findHint();
            // The first branch already handles the case with no survivor, so hint here is -2 for a
            // triple or a pattern index, never -1.
            LocalizedText detailed = hint == -2 ? LocalizedText.getTextObject(65613) : LocalizedText.getTextObject(LocalizedText.withOffset(65580, hint));
            LocalizedText.getTextObject(65611).setEmbeds(new Object[]{detailed});
            LocalizedText.layoutTextById(65611, GameScreen.screenWidth);
            Game.showMessage(65611);
            this.startReturning();
        }
    }

    static boolean isAvailable(int pattern) {
        // Passes Game.demoMode as the flag that selects the unlocked progress instead of the
        // current level.
        return MiniGame.isAvailableIn(pattern, Game.demoMode);
    }

    /*
     * Patterns unlock one by one as the player's level progress grows.
     */
    static boolean isAvailableIn(int pattern, boolean unlocked) {
        if (Entity.cachedGroup != null && Entity.cachedGroup.hasFlag(262144)) {
            return true;
        }
        // The number of patterns open equals the levels passed; world 2 level 1 gives (2-1)*3+1-1
        // = 3, which opens patterns 0 to 2.
        int progress = unlocked ? (Game.unlockedWorldNum - 1) * 3 + Game.unlockedLevelNum - 1 : (Game.worldNum - 1) * 3 + Game.levelNum - 1;
        return pattern < progress;
    }

    int findHint() {
        if (MiniGame.collectedCount == 3) {
            // A triple takes priority; since no pattern repeats one tile three times, the two
            // results never overlap.
            if (this.canMatch) {
                return -2;
            }
            if (this.candidates != null) {
                for (int i = 0; i < this.candidates.length; ++i) {
                    if (!this.candidates[i]) continue;
                    return i;
                }
            }
        }
        return -1;
    }

    static int pickRandomSlot() {
        // Counts how often each tile value occurs in the open patterns; index value-1 holds value.
        int[] counts = new int[Game.getMenuIcon().frameCount];
        int total = 0;
        for (int i = 0; i < patterns.length; ++i) {
            if (!MiniGame.isAvailable(i)) continue;
            for (int j = 0; j < MiniGame.patterns[i].length; ++j) {
                int slot = MiniGame.patterns[i][j] - 1;
                ++counts[slot];
                ++total;
            }
        }
        if (total > 0) {
            // A weighted draw: with patterns 0 and 1 open, counts are [3,3], so picks 0 to 2
            // return 1 and picks 3 to 5 return 2. The result is 0 when no pattern is open.
            int pick = Entity.randomInt(0, total - 1);
            int sum = 0;
            for (int i = 0; i < counts.length; ++i) {
                if (pick < (sum += counts[i])) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    static int findFirstLocked() {
        // Flag 262144 is cleared for the scan so that the real lock state is seen, then restored.
        boolean unlockAll = Entity.cachedGroup.hasFlag(262144);
        Entity.cachedGroup.setFlag(262144, false);
        int first = -1;
        for (int i = 0; i < patterns.length; ++i) {
            if (MiniGame.isAvailable(i)) continue;
            first = i;
            break;
        }
        Entity.cachedGroup.setFlag(262144, unlockAll);
        return first;
    }

    private void startRevealing() {
        // checkMatches may already have started the slide-out (for example when nothing is
        // matchable from the start), and in that case play never begins.
        this.checkMatches();
        if (this.state != 2) {
            this.state = 1;
            this.menu.runLoop(40, false, 0);
        }
    }

    private void startReturning() {
        this.tweenFrame = 0;
        // Reverses the entry tween from the current positions, so the trays leave from wherever
        // they stand.
        this.fromX = this.viewX;
        this.toX = this.width;
        this.fromY = this.collectedX;
        this.toY = 0 - this.collectedWidth;
        this.menu.handleCommand(40, false, false);
        this.state = 2;
    }

    private void commitCollected() {
        if (collectedCount > 0) {
            int dest = 0;
            // Packs the remaining tiles to the front in their shuffled order; clearing before
            // writing keeps a tile when dest equals i.
            for (int i = 0; i < this.tiles.length; ++i) {
                if (this.tiles[i] == 0) continue;
                byte b = this.tiles[i];
                this.tiles[i] = 0;
                this.tiles[dest++] = b;
            }
            // The tray is written back only when a tile was taken, but flag 131072 is set in every
            // case.
            System.arraycopy(this.tiles, 0, Hero.slots, 0, Hero.slots.length);
        }
        Entity.cachedGroup.setFlag(131072, true);
    }

    void load(int loadFlags) {
        // sprites is static and loaded once. tileSprite and tileInset belong to each instance,
        // so they are set on every call.
        if (sprites == null) {
            Storage storage = Storage.loadPackage("/minigame", null, false, loadFlags);
            sprites = new SpriteResource[2];
            storage.copyObjectsTo(5, 0, sprites);
        }
        this.tileSprite = Game.getMenuIcon();
        // Centres the menu icon inside the cell background sprite.
        this.tileInset = (sprites[1].frameSize[2] - this.tileSprite.frameSize[2]) / 2;
    }

    void unload() {
        this.clearCollected();
        // Clearing the static sprites makes the next load read the package again.
        MiniGame.sprites = null;
    }

    void clearCollected() {
        if (collected != null) {
            for (int i = 0; i < collected.length; ++i) {
                MiniGame.collected[i] = (byte)0;
            }
        }
        collectedCount = 0;
    }

    static LayoutItem[] buildMenu(LayoutItem[] items) {
        LayoutItem[] result = items;
        // The array is reused when it has the expected size of three entries per pattern, and
        // missing entries are filled in.
        if (result == null || result.length != MiniGame.patterns.length * 3) {
            result = new LayoutItem[MiniGame.patterns.length * 3];
        }
        for (int i = 0; i < result.length; ++i) {
            if (result[i] != null) continue;
            result[i] = new LayoutItem();
        }
        int last = -1;
        for (int i = 0; i < MiniGame.patterns.length; ++i) {
            int row = i * 3;
            // Each pattern takes three rows: its name, then its tile icons and description, or a
            // spacer and the locked text.
            result[row].setImage(0, LocalizedText.withOffset(65580, i), 0);
            if (MiniGame.isAvailableIn(i, true)) {
                result[row + 1] = MiniGame.buildItem(i, false, false, result[row + 1]);
                result[row + 2].setImage(0, LocalizedText.withOffset(65588, i), 0);
            } else {
                result[row + 1].setSpacer(0);
                result[row + 2].setImage(0, 65597, 0);
            }
            last = row + 2;
            result[last].padBottom = 10;
        }
        // Only the last group loses its bottom padding.
        if (last >= 0) {
            result[last].padBottom = 0;
        }
        return result;
    }

    /*
     * Builds a row of three tile icons, optionally followed by the pattern's
     * label; pattern -2 shows the collected tile three times.
     */
    private static LayoutItem buildItem(int pattern, boolean withLabel, boolean large, LayoutItem item) {
        LayoutItem result = item;
        if (result == null) {
            result = new LayoutItem();
        }
        SpriteResource sprite = large ? Game.sprites[2] : Game.getMenuIcon();
        LayoutItem[] parts = new LayoutItem[3 + (withLabel ? 1 : 0)];
        if (pattern == -2) {
            // One shared animation drives all three icons, so they always show the same frame: the
            // collected tile, or a cycling animation before any pick.
            AnimatedEntity anim = new AnimatedEntity(sprite);
            if (MiniGame.collectedCount > 0) {
                anim.frameIndex = MiniGame.collected[0];
            } else {
                anim.playAnimation(null, 2048, true);
            }
            for (int i = 0; i < 3; ++i) {
                parts[i] = new LayoutItem();
                parts[i].setAnimated(0, anim, 2048);
            }
        } else {
            for (int i = 0; i < 3; ++i) {
                parts[i] = new LayoutItem();
                parts[i].setIcon(0, sprite, MiniGame.patterns[pattern][i], 2048);
            }
        }
        if (withLabel) {
            parts[parts.length - 1] = new LayoutItem();
            parts[parts.length - 1].padLeft = 10;
            if (pattern == -2) {
                parts[parts.length - 1].setImage(0, 65613, 2048);
            } else {
                parts[parts.length - 1].setImage(0, LocalizedText.withOffset(65580, pattern), 2048);
            }
        }
        // The icons and label are wrapped as one group in the reused item, which is returned so
        // that callers can store it back.
        result.setGroup(0, parts, 1048576);
        return result;
    }

    /**
     * Counts cells in the tray holding this value; callers pass only nonzero values, so empty
     * cells are never counted.
     */
    private int countTiles(int tile) {
        int count = 0;
        if (this.tiles != null) {
            int i = 0;
            while (i < this.tiles.length) {
                if (this.tiles[i] == tile) {
                    ++count;
                }
                ++i;
            }
        }
        return count;
    }
}
