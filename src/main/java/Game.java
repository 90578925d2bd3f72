/*
 * Runs the in-game screen: it loads game resources, lays out a bottom status panel from image and
 * screen sizes, steps a numeric state machine each frame, and paints the battle view, the panel
 * and a sliding message banner. startLevel computes the pixel layout and loads world and battle
 * data while splitting one progress budget, and restartGame then resets the player and enters
 * state 1. Each update reads one-shot flags on Drawable.parent, may run a modal pause menu or
 * parse numeric text input, drives the Battle view and the two bars, and ends by advancing panel
 * and banner animations in updateMessages. Banner messages wait in a three-slot queue, and their
 * alpha values move toward targets a fixed step per frame. High scores live in two parallel arrays
 * kept in descending order and saved through ResourceLoader. Nearly all state is static and shared
 * by every method.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Extends Drawable so that the one instance built in startLevel can become Drawable.parent, which
 * is handed to GameScreen.setScene and runScene; instance methods read flags on that object, while
 * all game data is held in static fields.
 */
public final class Game extends Drawable {
    /**
     * Screen mode tested throughout update and paint; 0 means not yet started, so update does
     * nothing at all, restartGame sets 1, and the first frame moves 1 to 7.
     */
    private static int state;
    private static int unlockedWorld;
    private static int unlockedLevel;
    /**
     * One flag per index of messageIds, used by showMessageOnce; created lazily and reset to all
     * false by startLevel.
     */
    private static boolean[] messageShown;
    /**
     * Pixels per frame that both bars move toward their targets. It is read from GameScreen.width
     * once, when the class initializes; a width of 240 gives 4.
     */
    private static final int barStep;
    /**
     * Signed step added to barFlashPhase each frame; its sign flips when the phase hits 0 or 256,
     * so the blend swings back and forth.
     */
    private static int pulseStepA;
    private static int pulseStepB;
    /**
     * Text entry id shown in the banner; restartGame sets it to -1, and showOrQueueMessage skips
     * queueing an id equal to it.
     */
    private static int currentMessage;
    /**
     * Horizontal pixel shift of the banner text; text wider than the screen starts at the overflow
     * and scrolls two pixels per frame down to scrollTarget.
     */
    private static int scrollOffset;
    private static int scrollTarget;
    /**
     * Fixed-point banner Y computed from messageBaseY and messageAlpha; paint skips the banner
     * whenever it equals messageBaseY.
     */
    private static int messageSlideY;
    /**
     * Fixed-point minus one row height, which puts the banner's top just above the screen.
     */
    private static int messageBaseY;
    /**
     * Frame countdown for the banner hold. paint also uses it to blink the text, which shows only
     * while messageTimer/2 is even.
     */
    private static int messageTimer;
    /**
     * Number of valid ids at the front of messageQueue, from 0 to 3.
     */
    private static int queueCount;
    private static int rightPanelX;
    private static int rightPanelWidth;
    private static int barWidth;
    private static int barX;
    private static int bottomIconY;
    private static int bottomBarY;
    private static int sidebarWidth;
    private static int iconHeight;
    private static int sidebarX;
    /**
     * Fixed-point height of the bottom panel, which is the largest value slideOffset reaches.
     */
    private static int maxSlideHeight;
    /**
     * Fixed-point downward shift of the bottom panel: 0 shows the whole panel, and maxSlideHeight
     * pushes it fully below the separator line.
     */
    private static int slideOffset;
    /**
     * Index into playerStats whose health the top bar shows.
     */
    private static int selectedIndex;
    /**
     * Bar lengths are stored as pixel count minus one, so -1 means empty. barTarget is where
     * barValue is heading, and barDelta is the length of the trailing segment that shows recent
     * loss.
     */
    private static int barTarget;
    private static int barValue;
    private static int barDelta;
    /**
     * hitTimer value from the previous updateBars call; comparing it with the current one tells
     * gain, loss or no change.
     */
    private static int lastBarValue;
    private static int barColor;
    private static int barFlashColor;
    /**
     * Blend weight from 0 to 256 between the base bar color and barFlashColor.
     */
    private static int barFlashPhase;
    private static int bar2Target;
    private static int bar2Value;
    /**
     * Player2.mana seen on the previous updateBars call, used the same way as lastBarValue but for
     * the second bar.
     */
    private static int lastPageCount;
    private static int bar2Color;
    private static int bar2FlashPhase;
    /**
     * Panel slide progress from 0 to 255, where 255 means hidden; it moves 32 per frame toward
     * fadeTarget.
     */
    private static int fadeAlpha;
    private static int fadeTarget;
    /**
     * Banner progress where 255 means hidden and 0 means fully on screen; it moves 64 per frame
     * toward messageAlphaTarget, and new messages show at once only when it is 255.
     */
    private static int messageAlpha;
    private static int messageAlphaTarget;
    /**
     * Pixels by which baseY sits above screen centre: one twentieth of the screen height plus the
     * bottom panel height.
     */
    private static int cameraOffset;
    /**
     * First number of a two-step code that is waiting for its value; 0 when none is waiting.
     */
    private static int pendingCheatCode;
    private static boolean barFlashing;
    private static boolean bar2Flashing;
    /**
     * Drawable used as GameScreen.followTarget; setCameraPosition moves it, and update and
     * setOverlay attach or detach it.
     */
    private static Drawable cameraView;
    /**
     * Passed to MenuScreen.openGroup for the pause menu; element 1 is set back to -1 before each
     * openGroup call.
     */
    private static final int[] softKeys;
    private static String[] characterNames;
    private static int[] defaultScores;
    private static int[] scoreValues;
    private static CharFont heroSprite;
    private static Shaker worldRenderer;
    static CharFont[] gameImages;
    static int rowHeight;
    static int bottomBarHeight;
    static PatternGame scene;
    static int baseY;
    public static int lastResult;
    static boolean gameStarted;
    static int world;
    static int level;
    private static int step;
    static int difficulty;
    private static Battle levelView;
    private static AnimatedSprite heroIcon;
    static Player2[] playerStats;
    private static AnimatedSprite[] iconSet;
    /**
     * Maps a showMessageOnce index (0 to 9) to the text entry id it shows.
     */
    private static final int[] messageIds;
    private static int barIconX;
    private static int topIconY;
    private static int topBarY;
    private static int gridStartX;
    private static int gridStartY;
    private static int iconSize;
    private static int columns;
    private static int leftPanelWidth;
    private static int separatorY;
    private static int contentY;
    private static int contentHeight;
    /**
     * FIFO of up to three message ids waiting for the banner to hide.
     */
    private static int[] messageQueue;
    /**
     * Player name entries kept parallel to scoreValues in descending score order; index 0 is the
     * top score.
     */
    private static RichText[] scoreEntries;
    /**
     * Buffer that MenuScreen.runInputMenu fills with the typed name before addHighScore copies it
     * into the table.
     */
    private static RichText scratchEntry;
    private static int gridWidth;
    static int skyTop;
    static int skyBottom;
    static int titleColor;
    private static int defaultTopColor;
    private static int defaultBottomColor;
    
    static {
        Game.state = 0;
        messageIds = new int[] { 78, 79, 80, 81, 66, 68, 69, 70, 71, 67 };
        Game.gameImages = null;
        // Taken from the screen width once at class initialization, so a later change to
        // GameScreen.width does not alter the bar speed.
        barStep = GameScreen.width / 50;
        Game.pulseStepA = 127;
        Game.pulseStepB = 127;
        Game.heroIcon = null;
        Game.cameraView = new Drawable();
        Game.pendingCheatCode = 0;
        final int[] menuOrder = { 3, 4, 5, 6, 2, 8, 9, 10, 7, 11, 12, 13, 1, 14, 15 };
        softKeys = new int[] { 13, -1, 20, 3, 12 };
        Game.lastResult = -1;
        final int[] zeroes = { 0, 0, 0 };
        final int[] sfxResponseIds = { 5, 1, 207, 65722, -2, 0, 5, 2, 208, 65722, -2, 0, 5, 3, 209, 65722, -2, 0, 5, 3, 210, 65723, -1, 0, 0, 10, 211, 65724, -2, 0, 0, 100, 212, 65724, -2, 0, 0, 1000, 213, 65724, -2, 0, 1, 5, 214, 65725, -2, 0, 1, 10, 215, 65725, -2, 0, 1, 20, 216, 65725, -2, 0, 12, 1, 217, 65726, 65719, 0, 13, 1, 218, 65726, 65720, 1, 14, 1, 219, 65726, 65721, 1, 15, 1, 220, 65731, -1, 0, 16, 1, 221, 65727, -1, 0, 6, 3, 222, 65728, -1, 0, 19, 1, 223, 65729, -1, 0, 20, 1, 224, 65730, -1, 0, 21, 1, 225, 65732, -1, 0, 22, 1, 226, 65733, -1, 0, 2, 100, 227, 65734, -2, 0, 3, 100, 228, 65735, -2, 0, 8, 5, 229, 65736, -2, 0, 9, 3, 230, 65737, -2, 0, 10, 5, 231, 65738, -2, 0, 11, 5, 232, 65739, -2, 0, 17, 1, 233, 65740, -1, 0, 18, 1, 234, 65741, -1, 0, 7, 4, 235, 65742, -2, 0, 7, 5, 236, 65742, -2, 0 };
        final int[] menuOrder2 = { 179, 0, 0, 0, 51, 0, 1024, -1 };
        final int[] menuOrder3 = { 114, 1048576, 67108864, 34, 0, 262144 };
        // The default table pairs each of these ten names with the score at the same index in
        // defaultScores.
        Game.characterNames = new String[] { "ASHIDA", "SENSEI", "HIRO", "FUTO", "SUZUME", "CAPTAIN", "SAMURAI", "ASSASSIN", "TENGU", "GRUNT" };
        Game.defaultScores = new int[] { 5000, 4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000, 500 };
        Game.scoreValues = new int[Game.characterNames.length];
        Game.scoreEntries = new RichText[Game.characterNames.length];
        Game.scratchEntry = new RichText();
    }
    
    /**
     * Loads "/game" once: it collects five images, builds heroIcon from image 4 and registers
     * sounds 40 to 45 and 20 to 32 from the same loader. When the images already exist it credits
     * the whole budget at once, so the progress total still adds up.
     */
    static void loadResources(final int progressMax) {
        if (Game.gameImages == null) {
            final ResourceLoader loader = ResourceLoader.load("/game", null, false, progressMax);
            Game.gameImages = new CharFont[5];
            loader.collectObjects(5, 0, Game.gameImages);
            if (Game.heroIcon == null) {
                Game.heroIcon = new AnimatedSprite(Game.gameImages[4]);
            }
            for (int i = 40; i <= 45; ++i) {
                SoundPlayer.loadSound(i, loader, 50);
            }
            for (int j = 20; j <= 32; ++j) {
                SoundPlayer.loadSound(j, loader, 50);
            }
            return;
        }
        GameScreen.addProgress(progressMax);
    }
    
    static void startLevel(final boolean useRestart, final int progressMax) throws IOException {
        Game.gameStarted = true;
        // Each loading stage takes a share of what is left. With progressMax 1200 and nothing
        // loaded, the scene, game images, world renderer, battle, two plain steps and the world
        // load each take 100 (1200/12, 1100/11, and so on down to 600/6). The level then takes
        // 500/3 = 166, and the final call credits the last 334.
        int progressRemaining = progressMax;
        Drawable.parent = new Game();
        if (Game.scene == null) {
            Game.scene = new PatternGame();
            final int sceneMax = progressRemaining / 12;
            progressRemaining -= sceneMax;
            Game.scene.loadResources(sceneMax);
        }
        if (Game.gameImages == null) {
            final int gameMax = progressRemaining / 11;
            progressRemaining -= gameMax;
            loadResources(gameMax);
        }
        // Slot grid geometry: the slots fill two rows, so columns is the slot count halved and
        // rounded up. Five slots of 12 pixels give 3 columns, a 38-pixel grid (with 1-pixel gaps),
        // a 42-pixel left panel and a 27-pixel content height.
        Game.iconSize = Game.gameImages[2].size[2];
        Game.columns = Player2.slots.length / 2 + Player2.slots.length % 2;
        Game.gridWidth = Game.columns * Game.iconSize + (Game.columns - 1);
        final int gridHeight = 2 * Game.iconSize + 1;
        Game.leftPanelWidth = 2 + Game.gridWidth + 2;
        final int contentH = gridHeight + 1 + 1;
        Game.sidebarWidth = 0;
        Game.iconHeight = 0;
        Game.sidebarWidth = GameScreen.backgroundLayer.size[2];
        Game.iconHeight = GameScreen.backgroundLayer.size[3];
        // The right panel gets what remains after the left panel, two 1-pixel separators, and the
        // sidebar plus its 1-pixel gap. With width 240, left panel 42 and sidebar 30, that is 240
        // - 42 - 2 - 31 = 165.
        Game.rightPanelWidth = GameScreen.width - Game.leftPanelWidth - 1 - 1 - (Game.sidebarWidth + 1);
        final short barIconW = Game.gameImages[1].size[2];
        // Bar frame width is the right panel less a 1-pixel margin, the icon, a 1-pixel gap and 2
        // more pixels.
        Game.barWidth = Game.rightPanelWidth - 1 - barIconW - 1 - 2;
        if ((Game.contentHeight = ((contentH > 0) ? contentH : 0)) == 0) {
            final short barIconH = Game.gameImages[1].size[3];
            Game.contentHeight = ((Game.iconHeight > barIconH) ? Game.iconHeight : barIconH);
        }
        // Panel height is 2 pixels above the content, the content itself and 1 pixel below;
        // separatorY is the 1-pixel line at the top of the panel, and contentY starts 2 pixels
        // under it.
        Game.bottomBarHeight = 2 + Game.contentHeight + 1;
        Game.separatorY = GameScreen.bottom - Game.bottomBarHeight;
        Game.contentY = Game.separatorY + 1 + 1;
        // Stored in fixed point so updateMessages can scale it directly by computeScale.
        Game.maxSlideHeight = Drawable.intToFixed(Game.bottomBarHeight);
        Game.gridStartX = 2;
        Game.gridStartY = Game.contentY + (Game.contentHeight - gridHeight) / 2;
        Game.rightPanelX = 0 + Game.leftPanelWidth + 1;
        Game.barIconX = Game.rightPanelX + 1;
        Game.barX = Game.barIconX + barIconW + 1;
        // The content area is split into top and bottom halves, and each bar icon and 7-pixel bar
        // is centred in its half. With contentHeight 27 the half is 13, so a bar sits (13 - 7) / 2
        // = 3 pixels into its half.
        Game.topIconY = Game.contentY + (Game.contentHeight / 2 - Game.gameImages[1].size[3]) / 2;
        Game.bottomIconY = Game.contentY + Game.contentHeight / 2 + (Game.contentHeight / 2 - Game.gameImages[1].size[3]) / 2;
        Game.topBarY = Game.contentY + (Game.contentHeight / 2 - 7) / 2;
        Game.bottomBarY = Game.contentY + Game.contentHeight / 2 + (Game.contentHeight / 2 - 7) / 2;
        Game.sidebarX = GameScreen.width - Game.sidebarWidth;
        // One pixel is added for the separator line that paint draws under each banner row.
        Game.rowHeight = RichText.getLineHeight() + 1;
        Game.messageBaseY = Drawable.intToFixed(-Game.rowHeight);
        // Snaps the panel to hidden and the banner to cleared, so the level opens with both off
        // screen.
        showMessage(true);
        Game.cameraOffset = GameScreen.height / 20 + Game.bottomBarHeight;
        final int worldMax = progressRemaining / 10;
        progressRemaining -= worldMax;
        loadWorldRenderer(worldMax);
        getWorldRenderer();
        Shaker.initColumns();
        final int battleMax = progressRemaining / 9;
        progressRemaining -= battleMax;
        Game.levelView = new Battle();
        Battle.setTimer(battleMax);
        GameScreen.addProgress(progressRemaining / 8);
        progressRemaining -= progressRemaining / 8;
        // Lets every one-time message show again after a new start.
        if (Game.messageShown != null) {
            for (int f = 0; f < Game.messageShown.length; ++f) {
                Game.messageShown[f] = false;
            }
        }
        GameScreen.addProgress(progressRemaining / 7);
        progressRemaining -= progressRemaining / 7;
        // World is forced to 1 before the world data loads, whatever loadGame read from saved
        // data.
        Game.world = 1;
        final int worldLoadMax = progressRemaining / 6;
        progressRemaining -= worldLoadMax;
        getWorldRenderer();
        Shaker.loadWorld(Game.world, 2, worldLoadMax);
        final int levelMax = progressRemaining / 3;
        progressRemaining -= levelMax;
        Battle.loadLevel(levelMax);
        // The camera eases toward cameraView. The scene is placed left of the battle's bounds by
        // one spread and far above, and getHeight measures from that posY.
        GameScreen.smoothFollow = true;
        GameScreen.followTarget = Game.cameraView;
        Drawable.parent.posX = Battle.leftBound - Battle.spread;
        Drawable.parent.posY = -100000;
        GameScreen.setScene(Drawable.parent, 0);
        GameScreen.addProgress(progressRemaining);
    }
    
    final int getWidth() {
        // Battle span plus one spread on each side, converted from fixed point to pixels.
        return Drawable.fixedToInt(Battle.rightBound - Battle.leftBound + (Battle.spread << 1));
    }
    
    final int getHeight() {
        // Distance from the scene's posY down to half the screen height, computed in fixed point
        // and then returned as pixels.
        return Drawable.fixedToInt(Drawable.intToFixed(GameScreen.height / 2) - Drawable.parent.posY);
    }
    
    /**
     * Each addProgress result is subtracted from the remaining budget. Saved slot 2 supplies the
     * unlocked world and level, and slot 0 supplies world, level, step and difficulty; if
     * useRestart is false or a slot has no data, every value falls back to its default. Values
     * come from single bytes, so each is limited to -128 to 127.
     */
    static void loadGame(final boolean useRestart, final int progressMax) {
        int progressRemaining = progressMax;
        progressRemaining -= GameScreen.addProgress(0);
        byte[] data = useRestart ? ResourceLoader.getSavedData(2) : null;
        if (data != null) {
            Game.unlockedWorld = data[0];
            Game.unlockedLevel = data[1];
        }
        else {
            Game.unlockedWorld = 0;
            Game.unlockedLevel = 0;
        }
        progressRemaining -= GameScreen.addProgress(progressRemaining / 3);
        data = useRestart ? ResourceLoader.getSavedData(0) : null;
        if (data != null) {
            Game.world = data[0];
            Game.level = data[1];
            Game.step = data[2];
            Game.difficulty = data[3];
        }
        else {
            Game.world = 1;
            Game.level = 1;
            Game.step = 1;
            Game.difficulty = 1;
        }
        Game.state = 0;
        progressRemaining -= GameScreen.addProgress(progressRemaining >> 1);
        loadScores(useRestart);
        GameScreen.addProgress(progressRemaining);
    }
    
    static void restartGame() {
        Drawable.parent.clearFlags();
        // The stats array is built only once and always holds a single Player2 at index 0.
        if (Game.playerStats == null) {
            Game.playerStats = new Player2[1];
            for (int i = 0; i < 1; ++i) {
                Game.playerStats[0] = new Player2(0);
            }
        }
        for (int i = 0; i < Game.playerStats.length; ++i) {
            // Every player's hitTimer is set to maxHealth, which fills the top bar.
            Game.playerStats[i].hitTimer = Game.playerStats[i].maxHealth;
        }
        // mana is set from Player2.maxLife, while code 463 refills it from Player2.manaMax.
        Player2.mana = Player2.maxLife;
        for (int j = 0; j < Player2.slots.length; ++j) {
            Player2.slots[j] = 0;
        }
        // The banner is hidden at once and the queue emptied, so no message from the last run
        // carries over.
        clearMessage(true);
        Game.currentMessage = -1;
        initMessageQueue();
        // Fixed-point ground line: screen centre less the player's height offset and cameraOffset.
        Game.baseY = Drawable.intToFixed(GameScreen.height / 2 - Game.playerStats[0].heightOffset - Game.cameraOffset);
        Effects.initTrails();
        Player2.comboCount = 0;
        showMessage(true);
        // One updateMessages call here brings slideOffset and messageSlideY in line with the
        // alphas that were just snapped.
        updateMessages();
        Game.state = 1;
        GameScreen.runScene(Drawable.parent, 70, 1, 0);
    }
    
    /**
     * Moves state 1 to 7 by way of setState; any other state is left as it is.
     */
    private static void resumeIfState1() {
        if (Game.state == 1) {
            setState(7);
        }
    }
    
    /**
     * Every change first clears particles and the flag group 4423680 on the scene. States 5 and 6
     * change nothing more, since resumeIfState1 acts only on state 1, and states 3 and 7 restart
     * the battle.
     */
    private static void setState(final int newState) {
        Effects.clearParticles();
        Drawable.parent.setFlag(4423680, false);
        Game.state = newState;
        if (newState == 6) {
            resumeIfState1();
            return;
        }
        if (Game.state == 5) {
            resumeIfState1();
            return;
        }
        if (Game.state == 10) {
            try {
                // keeps the IOException handler valid for the compiler
                if (false) {
                    throw (IOException) null;
                }
                // Game over: the game-over sound is loaded inside a progress bracket only when
                // SoundPlayer reports no background music loaded, and any failure while loading it
                // is swallowed so the game-over screen still opens.
                final int maxProgress = GameScreen.startProgress(true);
                if (!SoundPlayer.isBgmLoaded()) {
                    try {
                        SoundPlayer.loadSound(16, ResourceLoader.load("/game_over", null, false, maxProgress), 50);
                    }
                    catch (Exception e) {}
                }
                GameScreen.endProgress(false);
            }
            catch (IOException e2) {
                // A checked IOException here is turned into an unchecked failure.
                throw new RuntimeException();
            }
            GameScreen.startFade();
            Game.state = 10;
            // A modal menu is run on top of the game scene; afterwards flag 1 is set on the scene.
            final MenuScreen menuScreen = new MenuScreen();
            menuScreen.child = Drawable.parent;
            menuScreen.setItems(null, -1, -24, -1, 2099200, 0);
            menuScreen.runModal(true);
            menuScreen.updateCommands(40, true, false);
            clearPendingUpdate();
            return;
        }
        if (Game.state == 3) {
            Battle.restart();
            return;
        }
        if (Game.state == 7) {
            Battle.restart();
        }
    }
    
    /**
     * Sets flag 1 on the scene, whatever the method's name suggests.
     */
    private static void clearPendingUpdate() {
        Drawable.parent.setFlag(1, true);
    }
    
    /**
     * Showing detaches the camera from cameraView, slides the panel out with showMessage(false)
     * and applies flags 1024 and 512 to the scene. Hiding reattaches the camera, slides the panel
     * back in and clears 1024. While the pattern board flag 4194304 is set, the board is told the
     * same visibility.
     */
    private static void setOverlay(final boolean show) {
        if (show) {
            GameScreen.followTarget = null;
            showMessage(false);
            Drawable.parent.setFlags(1024, 512);
        }
        else {
            GameScreen.followTarget = Game.cameraView;
            resetBars();
            Drawable.parent.setFlag(1024, false);
        }
        if (Drawable.parent.hasAll(4194304)) {
            Game.scene.setOverlayVisible(show);
        }
    }
    
    final void update() {
        // Before restartGame runs, even the panel and banner animations stay frozen.
        if (Game.state == 0) {
            return;
        }
        // Camera following is dropped every frame and restored further down only in states 2, 3, 4
        // and 7, and then only while Battle.state is not 8.
        GameScreen.followTarget = null;
        // Flag 65536 is a one-shot request set through checkLevelComplete. In battle states it
        // opens the pattern board (flag 4194304), hides the banner and lays out the board.
        if (this.hasAll(65536)) {
            this.setFlag(65536, false);
            if (Game.state == 3 || Game.state == 7) {
                this.setFlag(4194304, true);
                clearMessage(false);
                Game.scene.layout();
            }
        }
        if (!this.hasAll(1024)) {
            // With flag 2048 set (toggled by code 7837), a frame runs only when some key was
            // tapped, so play advances one step per tap.
            if (this.hasAll(2048) && GameScreen.getTappedKeys() == 0) {
                return;
            }
            // The normal frame runs in states 1, 5, 6, 9 and 10 and whenever flag 2097152 is set.
            // In other states the pause menu opens instead when flag 512 is set, or when flag
            // 1048576 is clear and key bit 0x400 was tapped.
            if (Game.state == 5 || Game.state == 6 || Game.state == 9 || Game.state == 10 || Game.state == 1 || this.hasAll(2097152) || (!this.hasAll(512) && (this.hasAll(1048576) || (GameScreen.getTappedKeys() & 0x400) == 0))) {
                // While the pattern board is open, battle logic is skipped and the board is
                // updated at the end of the frame instead.
                if (!this.hasAll(4194304)) {
                    if (Game.state == 1) {
                        resumeIfState1();
                    }
                    // Flag 16384 is a one-shot request that switches to the game-over state 10.
                    if (this.hasAll(16384)) {
                        this.setFlag(16384, false);
                        setState(10);
                    }
                    else {
                        if (this.hasAll(32768)) {
                            this.setFlag(32768, false);
                            resumeIfState1();
                        }
                        if (Game.state == 3 || Game.state == 7) {
                            Game.levelView.update();
                        }
                        if (Game.state == 2 || Game.state == 4 || Game.state == 3 || Game.state == 7) {
                            if (Battle.state != 8) {
                                GameScreen.followTarget = Game.cameraView;
                            }
                            if (Game.worldRenderer != null) {
                                Shaker.updateCamera();
                            }
                        }
                        // Both bars animate every normal frame, whatever the state.
                        updateBars();
                        if (Game.state != 5 && Game.state != 6 && Game.state != 9) {}
                    }
                }
            }
            else {
                // Modal pause menu loop: action -24 means an item was chosen and the loop repeats,
                // -23 closes the menu, and any other value ends the loop without hiding the
                // overlay.
                final Drawable previous = Drawable.parent;
                setOverlay(true);
                final MenuScreen menu = new MenuScreen();
                menu.child = previous;
                int itemIndex = 0;
                boolean needGroup = true;
                int action;
                do {
                    // The item group is rebuilt on the first pass and again after the list menu
                    // for item 3 returns.
                    if (needGroup) {
                        Game.softKeys[1] = -1;
                        menu.openGroup(Game.softKeys, -1, -23, 2524416);
                        needGroup = false;
                    }
                    menu.select(itemIndex, false);
                    action = menu.runModal(true);
                    itemIndex = menu.getSelectedIndex();
                    if (action == -24) {
                        // The chosen row is stored in lastResult; closing the menu resets it to
                        // -1.
                        final int selected = menu.getSelectedItem().row;
                        Game.lastResult = selected;
                        if (selected == 13) {
                            action = -23;
                        }
                        else if (selected == 12) {
                            // Item 12 runs a nested menu; only a result of 18 leaves the loop. It
                            // then sets flag 4194304 on the current MenuScreen scene, opens an
                            // empty item on it and sets flag 1 on the game scene.
                            final int result = MenuScreen.runItems(65551, MenuScreen.reverseScrollCommands, -1, menu, 2506752);
                            if (result == 18) {
                                action = -1;
                                if (GameScreen.currentScene instanceof MenuScreen) {
                                    final MenuScreen parentMenu = (MenuScreen)GameScreen.currentScene;
                                    parentMenu.setFlag(4194304, true);
                                    parentMenu.openItem(null, -1);
                                }
                                clearPendingUpdate();
                            }
                        }
                        else if (selected == 20) {
                            MenuScreen.runStartup(menu);
                        }
                        else if (selected != 33) {
                            GameScreen.startFade();
                            if (selected == 3) {
                                MenuScreen.runListMenu((Drawable)null, 2097152);
                                needGroup = true;
                            }
                            else {
                                MenuScreen.runCommand(selected, null, 2097152);
                            }
                            GameScreen.startFade();
                        }
                    }
                    if (action == -23) {
                        Game.lastResult = -1;
                        menu.updateCommands(40, true, true);
                        setOverlay(false);
                    }
                } while (action == -24);
            }
        }
        else if (GameScreen.inputText == null && Drawable.parent.hasAll(1024)) {
            // With the overlay up and no pending input, tapping key bit 0x10000 opens text input.
            if ((GameScreen.getTappedKeys() & 0x10000) != 0x0) {
                GameScreen.startTextInput();
            }
        }
        else {
            // numeric cheat codes entered through the text input
            final String inputString = GameScreen.inputText;
            int cheatCode = -1;
            try {
                // Input that does not parse leaves -1, so it is ignored; the text is consumed
                // either way.
                cheatCode = Integer.parseInt(GameScreen.inputText);
            }
            catch (NumberFormatException ex) {}
            GameScreen.inputText = null;
            if (cheatCode >= 0) {
                boolean cheatHandled = true;
                // Codes 181, 72673 and 1433 take two inputs: the first is stored here, and the
                // next numeric entry becomes its value.
                if (Game.pendingCheatCode != 0) {
                    final int cheatType = Game.pendingCheatCode;
                    Game.pendingCheatCode = 0;
                    if (cheatType == 181) {
                        final int[] values = new int[4];
                        for (int i = 0; i < values.length; ++i) {
                            values[i] = 1;
                        }
                        try {
                            // Code 181 reads up to four digits into values, one per character; any
                            // digit not read stays 1, and a non-digit character stops the reading.
                            for (int j = 0; j < values.length && j < inputString.length(); ++j) {
                                values[j] = Integer.parseInt(inputString.substring(j, j + 1));
                            }
                        }
                        catch (NumberFormatException ex2) {}
                    }
                    else if (cheatType == 72673) {
                        Battle.score = cheatCode;
                    }
                    else if (cheatType == 1433) {
                        // Code 1433 sets health as a percentage capped at 100: with 50 and
                        // maxHealth 80, hitTimer becomes 40.
                        if (cheatCode > 100) {
                            cheatCode = 100;
                        }
                        for (int k = 0; k < Game.playerStats.length; ++k) {
                            Game.playerStats[k].hitTimer = Game.playerStats[k].maxHealth * cheatCode / 100;
                        }
                    }
                    else {
                        cheatHandled = false;
                    }
                }
                else {
                    // Storing a first step marks the input as not handled yet; these codes then
                    // fail every test in the chain below, which keeps cheatHandled false.
                    if (cheatCode == 181 || cheatCode == 72673 || cheatCode == 1433) {
                        Game.pendingCheatCode = cheatCode;
                        cheatHandled = false;
                    }
                    if (cheatCode == 7837) {
                        Drawable.parent.toggleFlags(2048);
                    }
                    else if (cheatCode == 4636) {
                        Drawable.parent.toggleFlags(524288);
                    }
                    else if (cheatCode == 324) {
                        GameScreen.debugAllowed = !GameScreen.debugAllowed;
                    }
                    else if (cheatCode == 463) {
                        // Code 463 toggles flag 262144; when it turns on, mana and every player's
                        // health are refilled, and checkLevelComplete fills the slots while it
                        // stays set.
                        Drawable.parent.toggleFlags(262144);
                        if (Drawable.parent.hasAll(262144)) {
                            Player2.mana = Player2.manaMax;
                            for (int l = 0; l < Game.playerStats.length; ++l) {
                                Game.playerStats[l].hitTimer = Game.playerStats[l].maxHealth;
                            }
                        }
                    }
                    else if (cheatCode == 4946) {
                        Drawable.parent.setFlag(32768, true);
                    }
                    else if (cheatCode == 2662) {
                        Drawable.parent.toggleFlags(8388608);
                    }
                    else {
                        cheatHandled = false;
                    }
                }
                // A code that waits for a value reopens text input at once.
                if (Game.pendingCheatCode != 0) {
                    GameScreen.startTextInput();
                }
                if (cheatHandled) {
                    // Flag 4096 marks that a code was applied.
                    Drawable.parent.setFlag(4096, true);
                }
            }
        }
        // The board and bars update while the board is open, and flag 131072 (set by
        // checkLevelComplete) closes the board.
        if (this.hasAll(4194304)) {
            Game.scene.update();
            updateBars();
            if (this.hasAll(131072)) {
                this.setFlag(4194304, false);
            }
        }
        // Runs at the end of every frame that gets this far; the single-step return earlier skips
        // it.
        updateMessages();
    }
    
    final void paint(final Graphics g) {
        // States 5 and 6 draw nothing, state 9 draws only particles, and state 10 draws text entry
        // 62 centred a third of the way down.
        if (Game.state == 5 || Game.state == 6) {}
        else if (Game.state == 9) {
            Effects.drawParticles(g, 0, 0, 2);
        }
        else if (Game.state == 10) {
            RichText.drawEntry(g, 62, GameScreen.centerX, GameScreen.height / 3, true, GameScreen.width);
        }
        else {
            // With the panel fully shown, the battle is clipped to the area above the separator;
            // while the panel slides, no clip is used, so the battle shows where the panel has
            // moved away.
            if (Game.slideOffset == 0) {
                GameScreen.pushClipRect(g, GameScreen.offsetX, GameScreen.offsetY, GameScreen.width, Game.separatorY);
            }
            if (Game.state == 3 || Game.state == 7) {
                Game.levelView.paint(g);
            }
            if (Game.slideOffset == 0) {
                GameScreen.popClip(g, true);
            }
            if (this.hasAll(4194304)) {
                Game.scene.paintBoard(g);
            }
            // Banner and panel are skipped only when the panel is fully hidden.
            if (Game.slideOffset != Game.maxSlideHeight) {
                final Graphics g2 = g;
                if (Game.messageSlideY != Game.messageBaseY) {
                    final int messageScreenY = Drawable.fixedToInt(Game.messageSlideY);
                    g2.setColor(15262410);
                    g2.fillRect(GameScreen.offsetX, messageScreenY, GameScreen.width, Game.rowHeight - 1);
                    g2.setColor(6314574);
                    g2.fillRect(GameScreen.offsetX, messageScreenY + (Game.rowHeight - 1), GameScreen.width, 1);
                    // Once the banner is fully down and the text is not scrolling, the text blinks
                    // as messageTimer counts down: timer 4 draws and timer 3 does not.
                    if (Game.messageSlideY != 0 || Game.scrollTarget != 0 || (Game.messageTimer / 2 & 0x1) == 0x0) {
                        RichText.drawEntry(g2, Game.currentMessage, GameScreen.centerX + Game.scrollOffset, messageScreenY, true, 0);
                    }
                }
                // Panel pixel offset applied to every panel element, so the whole panel slides as
                // one.
                final int panelY = Drawable.fixedToInt(Game.slideOffset);
                g2.setColor(6314574);
                g2.fillRect(0, panelY + Game.separatorY, GameScreen.width, 1);
                g2.setColor(10590338);
                g2.fillRect(0, panelY + Game.separatorY + 1, GameScreen.width, Game.bottomBarHeight);
                g2.setColor(15262410);
                g2.fillRect(0, panelY + Game.contentY, Game.leftPanelWidth, Game.contentHeight);
                int gridX = 0;
                int gridY = 0;
                // Slots fill left to right and wrap after columns: with 5 slots and 3 columns,
                // slots 0 to 2 form the top row and 3 to 4 the bottom row. A non-zero slot value
                // is the frame drawn from image 2.
                for (int slot = 0; slot < Player2.slots.length; ++slot) {
                    final int slotScreenX = Game.gridStartX + gridX * (Game.iconSize + 1);
                    final int slotScreenY = panelY + Game.gridStartY + gridY * (Game.iconSize + 1);
                    drawFrame(g2, slotScreenX, slotScreenY, Game.iconSize, Game.iconSize);
                    if (Player2.slots[slot] != 0) {
                        Game.gameImages[2].paintFrame(g2, slotScreenX, slotScreenY, Player2.slots[slot], 0);
                    }
                    if (++gridX >= Game.columns) {
                        gridX = 0;
                        ++gridY;
                    }
                }
                g2.setColor(15262410);
                g2.fillRect(Game.rightPanelX, panelY + Game.contentY, Game.rightPanelWidth, Game.contentHeight);
                Game.gameImages[1].paintFrame(g2, Game.barIconX, panelY + Game.topIconY, 1, 0);
                drawFrame(g2, Game.barX, panelY + Game.topBarY, Game.barWidth, 7);
                // barValue of -1 means empty. The fill is barValue pixels long, and a tip pixel
                // follows in one color when the bar is full (barValue == barWidth - 3) and another
                // otherwise. After the tip comes the barDelta segment for recent loss.
                if (Game.barValue + 1 > 0) {
                    final int barFillX = Game.barX + 1;
                    g2.setColor(Game.barColor);
                    g2.fillRect(barFillX, panelY + Game.topBarY + 1, Game.barValue, 5);
                    final int barEndX = barFillX + Game.barValue;
                    if (Game.barValue == Game.barWidth - 2 - 1) {
                        g2.setColor(14225152);
                    }
                    else {
                        g2.setColor(16738656);
                    }
                    g2.fillRect(barEndX, panelY + Game.topBarY + 1, 1, 5);
                    if (Game.barDelta > 0) {
                        g2.setColor(8390912);
                        g2.fillRect(barEndX + 1, panelY + Game.topBarY + 1, Game.barDelta, 5);
                    }
                }
                Game.gameImages[1].paintFrame(g2, Game.barIconX, panelY + Game.bottomIconY, 2, 0);
                drawFrame(g2, Game.barX, panelY + Game.bottomBarY, Game.barWidth, 7);
                // The second bar is drawn only when bar2Value is above 0, and it has no trailing
                // segment.
                if (Game.bar2Value > 0) {
                    final int barFillX2 = Game.barX + 1;
                    g2.setColor(Game.bar2Color);
                    g2.fillRect(barFillX2, panelY + Game.bottomBarY + 1, Game.bar2Value, 5);
                    final int barEndX2 = barFillX2 + Game.bar2Value;
                    if (Game.bar2Value == Game.barWidth - 2 - 1) {
                        g2.setColor(35325);
                    }
                    else {
                        g2.setColor(7519999);
                    }
                    g2.fillRect(barEndX2, panelY + Game.bottomBarY + 1, 1, 5);
                }
                g2.setColor(15262410);
                g2.fillRect(Game.sidebarX, panelY + Game.contentY, Game.sidebarWidth, Game.contentHeight);
                // Sidebar frame 4 of the background layer sits on the bottom edge of the content
                // area.
                GameScreen.backgroundLayer.paintFrame(g2, Game.sidebarX, panelY + Game.contentY + Game.contentHeight - Game.iconHeight, 4, 0);
            }
            // When matchesFlags(1024, 2097152) holds, text entry 11 is drawn in a centred box with
            // a 4-pixel margin on each side.
            if (this.matchesFlags(1024, 2097152)) {
                final int boxW = RichText.widthOf(11);
                final int boxH = RichText.heightOf(11);
                final int boxX = GameScreen.centerX - (boxW >> 1) - 4;
                final int boxY = GameScreen.centerY - (boxH >> 1) - 4;
                drawFrame(g, boxX, boxY, boxW + 8, boxH + 8, 1, 15262410, 11116415);
                RichText.drawEntry(g, 11, GameScreen.centerX, GameScreen.centerY - (boxH >> 1), true, 0);
            }
        }
    }
    
    final void paintExtra(final Graphics g) {
        // Flag 524288 (toggled by code 4636) draws world, level, step and difficulty; anchor 17 is
        // HCENTER | TOP in MIDP Graphics.
        if (this.hasAll(524288)) {
            g.setColor(255);
            g.drawString(new StringBuffer().append(Game.world).append(", ").append(Game.level).append(", ").append(Game.step).append(" (").append(Game.difficulty).append(")").toString(), GameScreen.centerX, GameScreen.centerY / 3, 17);
        }
    }
    
    /**
     * Called when a pattern pick ends. Without flag 262144 the board is closed with message 64 if
     * the first pattern is not enabled, or with message 65 if every slot is empty. With the flag,
     * the slots are filled 1 to 5 in turn, so 7 slots become 1,2,3,4,5,1,2. Any pass that gets
     * past these checks ends with setFlags(65536, 131072).
     */
    static void checkLevelComplete() {
        PatternGame.resetPicked();
        if (!Drawable.parent.hasAll(262144)) {
            if (!PatternGame.isFirstEnabled()) {
                showOrQueueMessage(64);
                Drawable.parent.setFlag(131072, true);
                return;
            }
            boolean foundNonZero = false;
            for (int i = 0; i < Player2.slots.length; ++i) {
                if (Player2.slots[i] != 0) {
                    foundNonZero = true;
                    break;
                }
            }
            if (!foundNonZero) {
                showOrQueueMessage(65);
                Drawable.parent.setFlag(131072, true);
                return;
            }
        }
        else {
            int k = 1;
            for (int l = 0; l < Player2.slots.length; ++l) {
                Player2.slots[l] = (byte)k;
                if (++k > 5) {
                    k = 1;
                }
            }
        }
        Drawable.parent.setFlags(65536, 131072);
    }
    
    static void setCameraPosition(final int x, final int y) {
        Game.cameraView.posX = x;
        Game.cameraView.posY = y;
    }
    
    /**
     * Draws a 1-pixel outline with a filled inside; w and h are the total size including the
     * outline.
     */
    private static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setColor(10590338);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(13024932);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }
    
    private static void updateBars() {
        boolean targetChanged = false;
        // In battle states the bar follows the active player. A change of player sets lastBarValue
        // to that player's health and snaps the bar to it, so the switch does not animate as a
        // gain or loss.
        if (Game.state != 3 && Game.state != 7) {
            if (Game.state == 2 || Game.state == 4) {
                Game.selectedIndex = 0;
            }
        }
        else if (Game.selectedIndex != Battle.activePlayer) {
            Game.selectedIndex = Battle.activePlayer;
            Game.lastBarValue = Game.playerStats[Game.selectedIndex].hitTimer;
            targetChanged = true;
        }
        // Length scales health to the frame's inner width, barWidth - 2: with barWidth 50 and
        // health 30 of 100 it is 48 * 30 / 100 = 14. Any health above zero shows at least one
        // pixel.
        int barPixels = (Game.barWidth - 2) * Game.playerStats[Game.selectedIndex].hitTimer / Game.playerStats[Game.selectedIndex].maxHealth;
        if (Game.playerStats[Game.selectedIndex].hitTimer > 0 && barPixels < 1) {
            barPixels = 1;
        }
        // A gain only moves the target; barValue climbs barStep per frame on later frames, when
        // health is unchanged.
        if (Game.playerStats[Game.selectedIndex].hitTimer > Game.lastBarValue) {
            Game.barTarget = barPixels - 1;
        }
        else if (Game.playerStats[Game.selectedIndex].hitTimer < Game.lastBarValue) {
            Game.barTarget = (Game.barValue = barPixels - 1);
            Game.barDelta = (Game.barWidth - 2) * (Game.lastBarValue - Game.playerStats[Game.selectedIndex].hitTimer) / Game.playerStats[Game.selectedIndex].maxHealth;
            Game.barFlashing = true;
            Game.barFlashColor = 16777215;
        }
        else if (Game.playerStats[Game.selectedIndex].hitTimer == Game.lastBarValue) {
            if (targetChanged) {
                Game.barTarget = (Game.barValue = barPixels - 1);
            }
            if (Game.barValue < Game.barTarget) {
                Game.barValue += Game.barStep;
                if (Game.barValue > Game.barTarget) {
                    Game.barValue = Game.barTarget;
                }
            }
            else if (Game.barValue > Game.barTarget) {
                Game.barValue -= Game.barStep;
                if (Game.barValue < Game.barTarget) {
                    Game.barValue = Game.barTarget;
                }
            }
            // The trailing segment shrinks one pixel per frame and is capped so fill, tip and
            // segment stay inside the frame. Once it is gone, health below 40% of maximum (under
            // 40 of 100) keeps the bar flashing toward 16733268.
            if (Game.barDelta > 0) {
                --Game.barDelta;
                if (Game.barDelta <= 0) {
                    Game.barDelta = 0;
                }
                else if (Game.barValue + Game.barDelta + 2 + 1 > Game.barWidth) {
                    Game.barDelta = Game.barWidth - Game.barValue - 2 - 1;
                }
            }
            else if (Game.playerStats[Game.selectedIndex].hitTimer < Game.playerStats[Game.selectedIndex].maxHealth * 40 / 100) {
                Game.barFlashing = true;
                Game.barFlashColor = 16733268;
            }
            else {
                Game.barFlashing = false;
            }
        }
        // The pulse keeps running until barColor is back to the base color, even after flashing
        // stops. With step 127 the phase runs 0, 127, 254, then clamps to 256 and reverses: 129,
        // 2, then clamps to 0.
        if (Game.barColor != 14225152 || Game.barFlashing) {
            Game.barColor = Drawable.blendColor(14225152, Game.barFlashColor, Game.barFlashPhase);
            Game.barFlashPhase += Game.pulseStepA;
            if (Game.barFlashPhase >= 256) {
                Game.barFlashPhase = 256;
                Game.pulseStepA = -Game.pulseStepA;
            }
            else if (Game.barFlashPhase <= 0) {
                Game.barFlashPhase = 0;
                Game.pulseStepA = -Game.pulseStepA;
            }
        }
        // The mana bar works the same way, except it has no trailing segment, it only grows toward
        // its target, and it flashes toward white only on the frame mana drops.
        int barPixels2 = (Game.barWidth - 2) * Player2.mana / Player2.manaMax;
        if (Player2.mana > 0 && barPixels2 < 1) {
            barPixels2 = 1;
        }
        if (Player2.mana > Game.lastPageCount) {
            Game.bar2Target = barPixels2 - 1;
        }
        if (Player2.mana < Game.lastPageCount) {
            Game.bar2Target = (Game.bar2Value = barPixels2 - 1);
            Game.bar2Flashing = true;
        }
        else if (Player2.mana == Game.lastPageCount) {
            if (Game.bar2Value < Game.bar2Target) {
                Game.bar2Value += Game.barStep;
                if (Game.bar2Value > Game.bar2Target) {
                    Game.bar2Value = Game.bar2Target;
                }
            }
            Game.bar2Flashing = false;
        }
        if (Game.bar2Color != 35325 || Game.bar2Flashing) {
            Game.bar2Color = Drawable.blendColor(35325, 16777215, Game.bar2FlashPhase);
            Game.bar2FlashPhase += Game.pulseStepB;
            if (Game.bar2FlashPhase >= 256) {
                Game.bar2FlashPhase = 256;
                Game.pulseStepB = -Game.pulseStepB;
            }
            else if (Game.bar2FlashPhase <= 0) {
                Game.bar2FlashPhase = 0;
                Game.pulseStepB = -Game.pulseStepB;
            }
        }
        // Saved for the next call's comparisons; they must be stored last so both bars see this
        // frame's change.
        Game.lastBarValue = Game.playerStats[Game.selectedIndex].hitTimer;
        Game.lastPageCount = Player2.mana;
    }
    
    static void paintShadow(final Graphics g, final int x, final int shadowY, final int shadowSize) {
        // Shadow width grows with shadowY and shrinks with shadowSize, times 1.5: shadowY 40 and
        // size 16 give (20 - 4) * 150 / 100 = 24. A width of 1 or less draws nothing.
        final int shadowW = (shadowY / 2 - shadowSize / 4) * 150 / 100;
        if (shadowW > 1) {
            final int playerY = Game.baseY + Drawable.intToFixed(Game.playerStats[0].heightOffset) + 1;
            Game.getWorldRenderer();
            g.setColor(Shaker.getStatusCode());
            // The ellipse is half as tall as wide, centred on x and on the ground line at baseY
            // plus the player's height offset, and is filled with the color returned by
            // Shaker.getStatusCode().
            g.fillArc(x - shadowW / 2, GameScreen.toScreenY(playerY) - shadowW / 4, shadowW, shadowW / 2, 0, 360);
        }
    }
    
    static void showSequenceDialog() {
    }
    
    /**
     * index must be 0 to 9; each message shows at most once until startLevel clears the flags.
     */
    static void showMessageOnce(final int index) {
        if (Game.messageShown == null) {
            Game.messageShown = new boolean[Game.messageIds.length];
        }
        if (!Game.messageShown[index]) {
            Game.messageShown[index] = true;
            showOrQueueMessage(Game.messageIds[index]);
        }
    }
    
    /**
     * The queue is allocated once with three slots; later calls only empty it.
     */
    private static void initMessageQueue() {
        if (Game.messageQueue == null) {
            Game.messageQueue = new int[3];
        }
        Game.queueCount = 0;
    }
    
    /**
     * While the banner is not fully hidden, the id is queued unless it is the current message or
     * already waiting, and it is dropped when three are waiting. Otherwise it shows now: text 300
     * wide on a 240 screen starts at offset 60, holds 10 frames and scrolls to -60; shorter text
     * holds 10 frames plus its entry length.
     */
    static void showOrQueueMessage(final int messageId) {
        if (Game.messageAlpha != 255) {
            if (Game.queueCount < 3) {
                if (Game.messageQueue == null) {
                    initMessageQueue();
                }
                if (messageId != Game.currentMessage) {
                    for (int i = 0; i < Game.queueCount; ++i) {
                        if (messageId == Game.messageQueue[i]) {
                            return;
                        }
                    }
                    Game.messageQueue[Game.queueCount] = messageId;
                    ++Game.queueCount;
                }
            }
            return;
        }
        Game.currentMessage = messageId;
        final int textW = RichText.widthOf(messageId);
        if (textW > GameScreen.width) {
            Game.scrollTarget = -(Game.scrollOffset = textW - GameScreen.width);
            Game.messageTimer = 10;
        }
        else {
            Game.scrollTarget = (Game.scrollOffset = 0);
            Game.messageTimer = 10 + RichText.entryLength(messageId);
        }
        fadeInMessage();
    }
    
    /**
     * Brings the banner down only while a hold time remains, so a message whose timer has run out
     * stays hidden.
     */
    private static void fadeInMessage() {
        if (Game.messageTimer > 0) {
            Game.messageAlphaTarget = 0;
        }
    }
    
    /**
     * Hiding always sets the target; instant also snaps alpha and drops the remaining hold time.
     */
    private static void clearMessage(final boolean instant) {
        Game.messageAlphaTarget = 255;
        if (instant) {
            Game.messageAlpha = Game.messageAlphaTarget;
            Game.messageTimer = 0;
        }
    }
    
    /**
     * Slides the panel back in, brings the banner back down if it still has hold time, and clears
     * GameScreen slots 0 and 1.
     */
    static void resetBars() {
        Game.fadeTarget = 0;
        fadeInMessage();
        GameScreen.assignSlot(0, -1);
        GameScreen.assignSlot(1, -1);
    }
    
    /**
     * Sets the panel toward hidden (fadeTarget 255) and clears the banner, both snapped at once
     * when instant.
     */
    private static void showMessage(final boolean instant) {
        Game.fadeTarget = 255;
        if (instant) {
            Game.fadeAlpha = 255;
        }
        clearMessage(instant);
    }
    
    /**
     * The panel alpha moves 32 per frame, so a full slide takes 8 frames, and slideOffset scales
     * maxSlideHeight by computeScale of it.
     */
    private static void updateMessages() {
        if (Game.fadeAlpha < Game.fadeTarget) {
            Game.fadeAlpha += 32;
            if (Game.fadeAlpha > Game.fadeTarget) {
                Game.fadeAlpha = Game.fadeTarget;
            }
        }
        else if (Game.fadeAlpha > Game.fadeTarget) {
            Game.fadeAlpha -= 32;
            if (Game.fadeAlpha < Game.fadeTarget) {
                Game.fadeAlpha = Game.fadeTarget;
            }
        }
        Game.slideOffset = Game.maxSlideHeight * Drawable.computeScale(Game.fadeAlpha) >> 8;
        // Banner alpha moves 64 per frame. Once it is down (alpha 0) the hold counts to zero. A
        // scrolling message then moves 2 pixels per frame to its target and holds 10 more frames;
        // after that the banner is hidden.
        if (Game.messageAlpha < Game.messageAlphaTarget) {
            Game.messageAlpha += 64;
            if (Game.messageAlpha > Game.messageAlphaTarget) {
                Game.messageAlpha = Game.messageAlphaTarget;
            }
        }
        else if (Game.messageAlpha > Game.messageAlphaTarget) {
            Game.messageAlpha -= 64;
            if (Game.messageAlpha < Game.messageAlphaTarget) {
                Game.messageAlpha = Game.messageAlphaTarget;
            }
        }
        else if (Game.messageAlpha == 0) {
            if (Game.messageTimer > 0) {
                --Game.messageTimer;
            }
            if (Game.messageTimer == 0) {
                if (Game.scrollOffset != Game.scrollTarget) {
                    if (Game.scrollOffset > Game.scrollTarget) {
                        Game.scrollOffset -= 2;
                        if (Game.scrollOffset <= Game.scrollTarget) {
                            Game.scrollOffset = Game.scrollTarget;
                            Game.messageTimer = 10;
                        }
                    }
                }
                else {
                    clearMessage(false);
                }
            }
        }
        Game.messageSlideY = Game.messageBaseY * Drawable.computeScale(Game.messageAlpha) >> 8;
        // Once the banner is fully hidden, the queue head is removed, the rest shift forward, and
        // the head is shown at once because messageAlpha is 255.
        if (Game.messageAlpha == 255 && Game.queueCount > 0) {
            int next = -1;
            if (Game.queueCount > 0) {
                next = Game.messageQueue[0];
                --Game.queueCount;
                for (int i = 0; i < Game.queueCount; ++i) {
                    Game.messageQueue[i] = Game.messageQueue[i + 1];
                }
            }
            showOrQueueMessage(next);
        }
    }
    
    /**
     * Builds the icon table once from "/dialog_icons". Image 4 is split into one sprite per frame
     * starting at index 4, with frames numbered from 1; other images go to their own index.
     * Indices 16 to 19 take frames 1 to 4 of the background layer.
     */
    static void loadDialogIcons(final int progressMax) {
        if (Game.iconSet == null) {
            final ResourceLoader loader = ResourceLoader.load("/dialog_icons", null, false, progressMax);
            final CharFont[] subImages = new CharFont[13];
            loader.collectObjects(5, 0, subImages);
            Game.iconSet = new AnimatedSprite[20];
            for (int i = 0; i < Game.iconSet.length; ++i) {
                Game.iconSet[i] = null;
            }
            for (int j = 0; j < subImages.length; ++j) {
                if (subImages[j] != null) {
                    if (j == 4) {
                        for (int k = 0; k < subImages[j].frameCount; ++k) {
                            AnimatedSprite newIcon;
                            (newIcon = new AnimatedSprite(subImages[j])).frame = (byte)(k + 1);
                            Game.iconSet[j + k] = newIcon;
                        }
                    }
                    else {
                        Game.iconSet[j] = new AnimatedSprite(subImages[j]);
                    }
                }
            }
            for (int l = 16; l < 20; ++l) {
                AnimatedSprite newIcon2;
                (newIcon2 = new AnimatedSprite(GameScreen.backgroundLayer)).frame = (byte)(l - 16 + 1);
                Game.iconSet[l] = newIcon2;
            }
        }
    }
    
    /**
     * Loads the icons on first use with no progress budget; a loading IOException is rethrown
     * unchecked.
     */
    static AnimatedSprite[] getDialogIcons() {
        if (Game.iconSet == null) {
            try {
                // keeps the IOException handler valid for the compiler
                if (false) {
                    throw (IOException) null;
                }
                loadDialogIcons(0);
            }
            catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        return Game.iconSet;
    }
    
    static String getWorldRunPath(final int worldNum) {
        // World 3 gives "/w3run".
        return new StringBuffer().append("/w").append(worldNum).append("run").toString();
    }
    
    /**
     * Works only in the game-over state, and only for a score above the lowest entry. Entries with
     * scores less than or equal to the new one move down a place: with the default table and 2200,
     * the entries from 2000 down shift and the new score takes index 6. The dropped last entry's
     * RichText object is reused for the new row.
     */
    static boolean addHighScore() {
        if (Game.state == 10) {
            int rank = Game.scoreValues.length - 1;
            final int score = Battle.score;
            if (score > Game.scoreValues[rank]) {
                final RichText newEntry = Game.scoreEntries[rank];
                while (rank > 0 && Game.scoreValues[rank - 1] <= score) {
                    Game.scoreValues[rank] = Game.scoreValues[rank - 1];
                    Game.scoreEntries[rank] = Game.scoreEntries[rank - 1];
                    --rank;
                }
                MenuScreen.runInputMenu(null, 16384, Game.scratchEntry);
                Game.scoreValues[rank] = score;
                Game.scoreEntries[rank] = ((newEntry != null) ? newEntry : new RichText());
                Game.scoreEntries[rank].clearData();
                // An empty typed name becomes text entry 40.
                if (Game.scratchEntry.size() == 0) {
                    Game.scoreEntries[rank].loadEntry(40, 0);
                }
                else {
                    Game.scoreEntries[rank].copyFrom(Game.scratchEntry, 0, false);
                }
                // Saved as a score int followed by its entry for each row; a write failure is
                // ignored and the method still returns true.
                try {
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream(256);
                    for (int i = 0; i < Game.scoreValues.length; ++i) {
                        if (Game.scoreEntries[i] != null) {
                            ResourceLoader.writeInt(stream, Game.scoreValues[i]);
                            Game.scoreEntries[i].writeTo(stream);
                        }
                    }
                    final byte[] data = stream.toByteArray();
                    ResourceLoader.saveData(3, data, 0, data.length);
                    ResourceLoader.synchronizeData(0);
                }
                catch (IOException ex) {}
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads all ten score and entry pairs from saved slot 3 when present, otherwise uses the
     * defaults. Any IOException, such as from short data, reloads the whole table from the
     * defaults, so no half-read table remains.
     */
    private static void loadScores(final boolean useRestart) {
        final byte[] data = useRestart ? ResourceLoader.getSavedData(3) : null;
        try {
            ByteArrayInputStream stream = null;
            int count = 0;
            if (data != null) {
                stream = new ByteArrayInputStream(data);
                count = Game.scoreEntries.length;
            }
            for (int i = 0; i < Game.scoreValues.length; ++i) {
                if (Game.scoreEntries[i] == null) {
                    Game.scoreEntries[i] = new RichText();
                }
                if (i < count) {
                    Game.scoreValues[i] = ResourceLoader.readInt(stream);
                    Game.scoreEntries[i].readFrom(stream);
                }
                else {
                    Game.scoreValues[i] = Game.defaultScores[i];
                    Game.scoreEntries[i].setText(Game.characterNames[i]);
                }
            }
        }
        catch (IOException ex) {
            loadScores(false);
        }
    }
    
    /**
     * Builds two layout nodes per row, the name and then the score; the first row's name node gets
     * 0 as its first argument and the others get 4. The table is shown as a modal menu.
     */
    static void showScoreTable(final Drawable returnScene, final int backCommand) {
        final MenuScreen menu = new MenuScreen();
        menu.child = null;
        int count = 0;
        final LayoutNode[] items = new LayoutNode[Game.scoreValues.length << 1];
        for (int i = 0; i < Game.scoreValues.length; ++i) {
            if (Game.scoreEntries[i] != null) {
                items[count++] = new LayoutNode((i == 0) ? 0 : 4, 0, 0, 0).setLabel(Game.scoreEntries[i], 268451840);
                items[count++] = new LayoutNode().setLabel(new RichText(Game.scoreValues[i], 0), 16384);
            }
        }
        menu.setItems(items, 38, -1, -23, backCommand, 0);
        menu.runModal(true);
        menu.updateCommands(40, true, true);
    }
    
    /**
     * Cached tileset of dialog icon 4, which loads the dialog icons if they are not loaded yet.
     */
    static CharFont getHeroSprite() {
        if (Game.heroSprite == null) {
            Game.heroSprite = getDialogIcons()[4].tileset;
        }
        return Game.heroSprite;
    }
    
    /**
     * Each call builds a new renderer and replaces any earlier one.
     */
    private static void loadWorldRenderer(final int progressMax) throws IOException {
        (Game.worldRenderer = new Shaker()).loadColumns(progressMax);
    }
    
    /**
     * Loads the renderer lazily with no progress budget; a failure is rethrown unchecked with its
     * message.
     */
    static Shaker getWorldRenderer() {
        if (Game.worldRenderer == null) {
            try {
                loadWorldRenderer(0);
            }
            catch (IOException e) {
                throw new RuntimeException(new StringBuffer().append("Error loading worldrenderer ").append(e.toString()).toString());
            }
        }
        return Game.worldRenderer;
    }
    
    /**
     * Sets the title color and starts the sky at its default top and bottom colors.
     */
    static void initColors() {
        Game.titleColor = 7957561;
        Game.defaultTopColor = 10144343;
        Game.defaultBottomColor = 12844909;
        Game.skyTop = Game.defaultTopColor;
        Game.skyBottom = Game.defaultBottomColor;
    }
    
    /**
     * Zero width or height throws. Heights under 25 use one band per pixel row. Each band takes
     * the remaining height divided by the remaining bands, so 100 pixels in 3 bands gives 33, 33,
     * 34. Blend weights are band * 255 / bands, giving 0, 85 and 170 for three bands.
     */
    static void paintGradient(final Graphics g, final int startX, final int startY, final int gradWidth, int gradHeight, int numberOfBands, final int color1, final int color2) {
        if (gradWidth == 0 || gradHeight == 0) {
            throw new IllegalArgumentException();
        }
        if (25 > gradHeight) {
            numberOfBands = gradHeight;
        }
        int bandY = startY;
        for (int band = 0; band < numberOfBands; ++band) {
            final int bandHeight = gradHeight / (numberOfBands - band);
            gradHeight -= bandHeight;
            g.setColor(Drawable.blendColor(color1, color2, band * 255 / numberOfBands));
            g.fillRect(startX, bandY, gradWidth, bandHeight);
            bandY += bandHeight;
        }
    }
}
