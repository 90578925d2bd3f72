/*
 * A single full-screen canvas runs the game loop. It turns key presses into per-frame bit masks
 * and keeps a fixed-point camera view over the current scene. It paints that scene with two
 * sliding corner slots, a corner fade, a progress bar and a debug overlay. All state is static and
 * shared, and show must run first to create the instance and size the screen; runScene then drives
 * each frame through updateKeys, the slide, fade and follow steps, the scene's update and
 * waitFrame, which repaints and blocks until paint clears the repainting flag. Key callbacks
 * arrive on the UI thread and are merged under the instance lock, and a separate group of methods
 * loads the more-games labels, URLs and images from application properties and a bundled text
 * resource.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

final class GameScreen extends GameCanvas implements CommandListener {
    public static String language = "0";
    public final void commandAction(Command c, Displayable d) {}
    private static GameScreen instance = null;
    /**
     * Only show calls this constructor, and it stores midlet first because the constructor reads
     * an application property from it. super(false) keeps keyPressed and keyReleased events
     * coming, and all of the input handling below depends on them.
     */
    private GameScreen() {
        super(false);
        language = midlet.getAppProperty("Language");
    }
    static MIDlet midlet;
    /**
     * The clip stack holds four ints per saved rectangle (x, y, width, height). clipStackTop
     * counts ints, not rectangles, so it always moves in steps of 4, and the initial 20 ints hold
     * five nested saves before the array grows.
     */
    private static int clipStackTop;
    private static int[] clipStack;
    /**
     * The slide counters are on a 256-per-phase scale, so taking 32 off each frame makes every
     * phase of a slot slide or banner slide last 8 frames.
     */
    private static final int SLIDE_RATE = 32; // FIXED POINT
    /**
     * Milliseconds requested per frame while slideInBanner animates, since that loop runs outside
     * runScene.
     */
    private static final int STEP_TIME = 40;
    static final short[] hitBoxOffsets = { 0, 0, 0, 0 };
    /** Space between a menu row and its selection arrows. */
    static final int GAP = 0;
    private static final int ALIGN_CENTER = 0x0001;
    private static final int ALIGN_VCENTER = 0x0002;
    private static final int ALIGN_RIGHT = 0x0008;
    private static final int ALIGN_BOTTOM = 0x0020;
    /**
     * These are play-area geometry values in whole pixels, set by setScreenMode2. offsetX and
     * offsetY give the top-left corner, right and bottom give the far edges, and centerX and
     * centerY give the middle.
     */
    static int centerX;
    static int centerY;
    static int right;
    static int bottom;
    static int offsetX;
    static int offsetY;
    /**
     * The current clip in pixels. setClip and intersectClip keep it in step with the Graphics
     * clip, and hitTest tests boxes against it.
     */
    static int clipX;
    static int clipY;
    static int clipRight;
    static int clipBottom;
    static int clipWidth;
    static int clipHeight;
    static int width;
    static int screenModeChanges;
    static int height;
    private static int screenWidth;
    private static int screenHeight;
    private static int lastScreenWidth;
    private static int lastScreenHeight;
    private static int alignFlags;
    /**
     * The camera rectangle in fixed point; toScreenX shifts by 8 bits, so 1 pixel is 256. The
     * right and bottom edges and the centre are derived, and only setViewRect and scrollView keep
     * them consistent.
     */
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    static int viewWidth;
    static int viewHeight;
    static int viewCenterX;
    static int viewCenterY;
    /**
     * The same camera edges in whole pixels through fixedToInt. They are refreshed every time a
     * fixed edge changes, and toScreenX and the paint clip use them.
     */
    private static int tileLeft;
    private static int tileTop;
    private static int tileRight;
    private static int tileBottom;
    /**
     * When set, the camera eases toward this drawable's centre every frame. smoothFollow then
     * decides whether scrollView clamps the move to the scene bounds.
     */
    static Drawable followTarget;
    static boolean smoothFollow;
    private static int scrollSpeed;
    /**
     * Scene bounds in fixed point, copied from the drawable given to setScene, with right and
     * bottom precomputed for the clamping in scrollView.
     */
    private static int sceneX;
    private static int sceneY;
    private static int sceneRight;
    private static int sceneBottom;
    private static int sceneWidth;
    private static int sceneHeight;
    /**
     * A progressValue of -1 means no progress bar. paint draws one for any value from 0 up, and
     * progressMax caps how far addProgress can fill it.
     */
    private static int progressValue;
    private static int progressMax;
    /**
     * slideProgress counts from 288 down to 0 while slideInBanner runs and is -1 otherwise.
     * slideAmount is the half-height of the framed box around the bar, and slideBaseWidth is its
     * full half-height.
     */
    private static int slideProgress;
    private static int slideAmount;
    private static int slideBaseWidth;
    private static boolean showIcon;
    private static boolean progressBlocking;
    static Drawable currentScene;
    /**
     * The key callbacks set these masks between frames. The prevKeys values are the per-frame
     * snapshot that updateKeys takes and that the game reads through getHeldKeys and
     * getTappedKeys.
     */
    private static int keysDown;
    private static int keysUp;
    private static int keysTapped;
    private static int prevKeysDown;
    private static int prevKeysTapped;
    /**
     * When INPUT_REQUESTED is set, the next keyPressed only records its raw code in pendingKeyCode
     * and then sets the state back to normal.
     */
    private static int inputState;
    static final int INPUT_NORMAL = 0;
    static final int INPUT_REQUESTED = 1;
    private static long lastTickTime;
    /**
     * This is the frame number after which a held key is reported as tapped again. A value of 0
     * turns auto-repeat off until the next press.
     */
    private static long repeatDeadline;
    static boolean keyRepeat;
    static int pendingKeyCode;
    /**
     * While this is non-null, keyPressed appends typed key codes to it and textLength counts them.
     * '#' closes the buffer into inputText.
     */
    private static char[] textBuffer;
    private static int textLength;
    static String inputText;
    private static int lastKeyCode;
    /**
     * This flag is the handshake between waitFrame and paint. waitFrame sets it and asks for a
     * repaint, and paint clears it as its last step, so the game thread can tell when a frame has
     * been drawn.
     */
    private static boolean repainting;
    /**
     * A value of -1 means idle. runScene counts it down once per frame and stops the device
     * vibration when it drops below zero, and paint shakes the view by up to this many pixels
     * while it is positive.
     */
    private static int vibrateTimer;
    private static boolean landscapeChanged;
    private static boolean landscape;
    private static boolean hidden;
    /**
     * needsFullRedraw makes paint clear the borders and draw the scrollbar. After each full redraw
     * it takes the value of fullRedrawNext, which stays true until loadLevel clears it.
     */
    private static boolean needsFullRedraw;
    private static boolean fullRedrawNext;
    /**
     * A value of -1 means no clear is pending. Otherwise paint fills the play area once with this
     * colour and then sets it back to -1.
     */
    private static int clearColor;
    static long now;
    static int frameCount;
    /**
     * A fadeAlpha of -1 means no fade. startFade sets it to 256 and each frame takes 8 off, so
     * fadeWidth, the side of the revealed bottom-left square, grows over about 32 frames.
     */
    private static int fadeAlpha;
    private static int fadeWidth;
    private static boolean fadeHalf;
    private static byte screenMode;
    private static final byte SCREEN_AUTO = -1;
    static CharFont backgroundLayer = null;
    static CharFont foregroundLayer = null;
    static int idleTime;
    static int shakeOffsetX;
    static int shakeCounter;
    private static boolean debugMode;
    static boolean debugAllowed;
    static boolean dynamicLayout;
    static boolean pendingCenter = false;
    private static final int SLOT_GRAPHIC = 0;
    private static final int SLOT_SOUND = 1;
    private static final int SLOT_COUNT = 2;
    private static final int SLOT_POS_BOTTOM_LEFT = 0;
    private static final int SLOT_POS_BOTTOM_RIGHT = 1;
    private static final int SLOT_POS_TOP_RIGHT = 2;
    private static final int SLOT_POS_TOP_LEFT = 3;
    /**
     * The arrays below are indexed by SLOT_GRAPHIC and SLOT_SOUND. The previous values describe
     * what slides out, and slideStart, slideEnd and restY are y positions for the outgoing and
     * incoming phases.
     */
    private static int[] previousSlot = { -1, -1 };
    private static int[] slideCounter = { 0, 0 };
    private static int[] slideStart = { 0, 0 };
    private static int[] slideEnd = { 0, 0 };
    private static int[] restY = { 0, 0 };
    private static int[] slotPos = { 0, 0 };
    private static int[] slotX = { 0, 0 };
    private static int[] previousSlotX = { 0, 0 };
    static int nextSlotX;
    static int nextSlotY;
    private static int nextSlotEnd;
    static int mapHeight;
    /**
     * A non-negative id is a RichText entry, and a negative id is a background-layer frame.
     * assignSlot treats a previous id of -1 as "nothing to slide out".
     */
    private static int[] slotIds = { -1, -1 };
    /**
     * These arrays are paired with moreGamesUrls and moreGamesBanners by index. setupMoreGames
     * tries each key with a locale suffix first and then plain.
     */
    private static final String[] urlKeys = {
        "GMG-URLT", "DEMO-Link-Address",
    };
    private static final String[] textKeys = {
        "GMG-URLT", "DEMO-Text-Display",
    };
    static final byte MODE_OFF = 0;
    static final byte MODE_ON = 1;
    static final byte MODE_SLIDESHOW = 2;
    static final byte TYPE_DEMO = 0;
    static final byte TYPE_STATIC = 1;
    static String[] moreGamesUrls = new String[2];
    static RichText[] moreGamesBanners = new RichText[2];
    static final byte APP_STATE_CLOSE = 0;
    static final byte APP_STATE_OPEN = 1;
    private static String[] gmgUrls;
    private static String promptText;
    private static String messageText;
    private static String closeText;
    private static String menuText;
    static int moreGamesMode;
    static int moreGamesType;
    static int appStateOpen;
    static boolean hasBannerImage;
    static int languageIndex;
    /**
     * These codes are indexed by languageIndex and build the bracketed tag names that
     * parseSettings matches, such as a prompt line for the current language.
     */
    private static String[] languageCodes = {
        "en", "fr", "it", "de", "es", "pt", "br"
    };
    /**
     * Indexed by the PROMPT_LABEL, MENU_LABEL, CLOSE_LABEL, MESSAGE and URL_LABEL constants, and
     * filled by loadGmgConfig and parseSettings.
     */
    static String[] labelsText = new String[5];
    private static final int PROMPT_LABEL = 0;
    private static final int MENU_LABEL = 1;
    static final int CLOSE_LABEL = 2;
    static final int MESSAGE = 3;
    private static final int URL_LABEL = 4;
    static Image bannerImage = null;
    static Image[] bannerImages = new Image[4];

    /**
     * The first call creates the singleton and resets every shared field to its start value. Each
     * later call just resets input and asks for a full redraw.
     */
    static void show(MIDlet dummy)
    {
        if (instance == null)
        {
            midlet = dummy;
            width = 0;
            height = 0;
            instance = new GameScreen();
            debugMode = false;
            debugAllowed = false;
            backgroundLayer = null;
            now = System.currentTimeMillis();
            followTarget = null;
            smoothFollow = true;
            scrollSpeed = 42;
            progressValue = -1;
            progressMax = 0;
            slideProgress = -1;
            slideAmount = -1;
            slideBaseWidth = -1;
            showIcon = false;
            currentScene = null;
            alignFlags = 0;
            textBuffer = null;
            textLength = 0;
            inputText = null;
            lastKeyCode = 0;
            inputState = INPUT_NORMAL;
            pendingKeyCode = 0;
            keyRepeat = false;
            repainting = false;
            vibrateTimer = -1;
            landscapeChanged = false;
            landscape = false;
            hidden = false;
            dynamicLayout = false;
            needsFullRedraw = true;
            fullRedrawNext = true;
            clearColor = 0xE8E2CA;
            fadeAlpha = -1;
            fadeWidth = 0;
            idleTime = 0;
            shakeOffsetX = 0;
            shakeCounter = 0;
            screenMode = SCREEN_AUTO;
            screenModeChanges = 0;
            clipStackTop = 0;
            clipStack = new int[20];

            // setCurrent may take effect later, so the loop spins until the display reports this
            // canvas. Only then does setScreenMode2 read the canvas size, so it sees the
            // full-screen dimensions.
            Display d = Display.getDisplay(midlet);
            instance.setFullScreenMode(true);
            d.setCurrent(instance);

            while (d.getCurrent() != instance)
                Thread.yield();

            ResourceLoader.options[5] = 0;
            setScreenMode2(0);

            // Display.vibrate returns false when the device cannot vibrate. Clearing option 2 then
            // turns vibrate into a no-op for the rest of the run.
            if (!d.vibrate(0))
            {
                ResourceLoader.options[2] = 0;
            }
            resetView();
            // A null scene zeroes the scene bounds and moves the view to the origin, and the
            // alignment argument is not used in that case.
            setScene(null, 17);
            return;
        }
        // Re-showing an existing instance drops any keys held while hidden and forces the next
        // paint to redraw the whole screen. Only showNotify calls this, while the display is
        // already showing the canvas, so no second setCurrent is made: one made before the
        // display records the canvas as current hides it again.
        clearKeys();
        needsFullRedraw = true;
    }

    /**
     * Loads the "/all" resource at the given index. Its first two sprites become the background
     * and foreground layers, and later code uses backgroundLayer for slot frames and sizes.
     * Clearing fullRedrawNext stops paint from redrawing the borders every frame after the next
     * full redraw.
     */
    static void loadLevel(int index)
    {
        ResourceLoader j2me = ResourceLoader.load("/all", null, false, index);
        backgroundLayer = j2me.getSprite(0);
        foregroundLayer = j2me.getSprite(1);
        fullRedrawNext = false;
    }

    /**
     * Re-reads the canvas size and derives the play area. Here width and height equal the screen
     * size, so both offsets are 0; a 176x208 screen gives right 176, bottom 208 and centre (88,
     * 104). It then resets the view, repositions the slots and re-applies the stored alignment, so
     * paint can call it whenever the canvas size changes.
     */
    static void setScreenMode2(int mode)
    {
        screenMode = 0;
        lastScreenWidth = screenWidth = ((Displayable) instance).getWidth();
        lastScreenHeight = screenHeight = ((Displayable) instance).getHeight();

        // rotated modes swap the screen dimensions
        if (screenMode == 1 || screenMode == 3)
        {
            int tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
        }

        width = screenWidth;
        height = screenHeight;

        offsetX = (screenWidth - width) >> 1;
        offsetY = (screenHeight - height) >> 1;
        right = offsetX + width;
        bottom = offsetY + height;
        centerX = (offsetX + right) >> 1;
        centerY = (offsetY + bottom) >> 1;

        resetView();
        initSlots();
        alignView(alignFlags);
        screenModeChanges++;
    }

    /**
     * Points the camera at the whole play area in fixed point, queues one clear in the background
     * colour and full redraw, and drops any held keys.
     */
    private static void resetView() {
        needsFullRedraw = true;
        clearColor = 0xE8E2CA;
        setViewRect(
            Drawable.intToFixed(offsetX),
            Drawable.intToFixed(offsetY),
            Drawable.intToFixed(width),
            Drawable.intToFixed(height));
        clearKeys();
    }

    /**
     * Width and height are stored in fixed point. For example, x 0 with w 45056 (176 pixels) gives
     * viewRight 45056 and viewCenterX 22528, and the tile edges then become 0 and 176.
     */
    private static void setViewRect(int x, int y, int w, int h)
    {
        viewLeft = x;
        viewTop = y;
        viewWidth = w;
        viewHeight = h;
        viewRight = x + w;
        viewBottom = y + h;
        viewCenterX = x + w / 2;
        viewCenterY = y + h / 2;

        tileLeft = Drawable.fixedToInt(viewLeft);
        tileTop = Drawable.fixedToInt(viewTop);
        tileRight = Drawable.fixedToInt(viewRight);
        tileBottom = Drawable.fixedToInt(viewBottom);
    }

    /**
     * With keepInside set, the move is clamped so the view stays inside the scene. With sceneX 0,
     * viewLeft 100 and dx -300, dx becomes -100 and the view stops at the left edge. An axis where
     * the scene is no larger than the view does not move at all. Unchanged axes skip the
     * conversion to tile edges.
     */
    private static void scrollView(int dx, int dy, boolean keepInside) {
        if (keepInside)
        {
            if (sceneWidth <= viewWidth)
            {
                dx = 0;
            }
            else if (dx < sceneX - viewLeft)
            {
                dx = sceneX - viewLeft;
            }
            else if (dx > sceneRight - viewRight)
            {
                dx = sceneRight - viewRight;
            }

            if (sceneHeight <= viewHeight)
            {
                dy = 0;
            }
            else if (dy < sceneY - viewTop)
            {
                dy = sceneY - viewTop;
            }
            else if (dy > sceneBottom - viewBottom)
            {
                dy = sceneBottom - viewBottom;
            }
        }

        if (dx != 0)
        {
            viewLeft += dx;
            viewRight += dx;
            viewCenterX += dx;
            tileLeft = Drawable.fixedToInt(viewLeft);
            tileRight = Drawable.fixedToInt(viewRight);
        }
        if (dy != 0)
        {
            viewTop += dy;
            viewBottom += dy;
            viewCenterY += dy;
            tileTop = Drawable.fixedToInt(viewTop);
            tileBottom = Drawable.fixedToInt(viewBottom);
        }
    }

    /**
     * Only acts when dynamicLayout is on. It then resets all sounds and sets flag 512 on
     * Drawable.parent, unless that drawable already has flag 1024.
     */
    static void pause()
    {
        if (dynamicLayout)
        {
            SoundPlayer.resetAll();

            if (Drawable.parent != null && !Drawable.parent.hasAll(1024))
                Drawable.parent.setFlag(512, true);
        }
    }

    /**
     * Setting hidden makes runScene skip all per-frame updates while still pacing frames, so the
     * game halts without leaving the loop.
     */
    protected final void hideNotify()
    {
        hidden = true;
        pause();
    }

    /**
     * Clears hidden first so that the next runScene frame resumes. Keys are cleared here as well
     * as in show.
     */
    protected final void showNotify()
    {
        hidden = false;
        show(midlet);
        clearKeys();
    }

    /**
     * Copies the scene's fixed-point bounds and remembers the alignment, so setScreenMode2 can
     * re-apply it after a size change.
     */
    static void setScene(Drawable scene, int align) {
        if (scene != null)
        {
            sceneX = scene.getX();
            sceneY = scene.getY();
            sceneWidth = scene.getFixedWidth();
            sceneHeight = scene.getFixedHeight();
            sceneRight = sceneX + sceneWidth;
            sceneBottom = sceneY + sceneHeight;
            alignFlags = align;
            alignView(align);
            return;
        }
        sceneX = 0;
        sceneY = 0;
        sceneWidth = 0;
        sceneHeight = 0;
        sceneRight = 0;
        sceneBottom = 0;
        setViewRect(0, 0, viewWidth, viewHeight);
    }

    /**
     * Flags 1 and 8 choose the horizontal alignment and flags 2 and 0x20 the vertical one; with no
     * flag the view starts at the scene's top-left. For example, centring a 512-pixel-wide scene
     * in a 176-pixel view gives x = 256 - 88 = 168 pixels. If a follow target exists, the view is
     * then scrolled straight onto it, which overrides the alignment.
     */
    private static void alignView(int align) {
        int x = sceneX;
        if ((align & ALIGN_CENTER) != 0)
            x = sceneX + (sceneWidth >> 1) - (viewWidth >> 1);
        else if ((align & ALIGN_RIGHT) != 0)
            x = sceneX + sceneWidth - viewWidth;
        int y = sceneY;
        if ((align & ALIGN_VCENTER) != 0)
            y = sceneY + (sceneHeight >> 1) - (viewHeight >> 1);
        else if ((align & ALIGN_BOTTOM) != 0)
            y = sceneY + sceneHeight - viewHeight;
        setViewRect(x, y, viewWidth, viewHeight);
        if (followTarget != null)
            scrollView(followTarget.getCenterX() - viewCenterX, followTarget.getCenterY() - viewCenterY, smoothFollow);
    }

    /**
     * Runs the scene until it has flag 1, or until limit milliseconds pass when limit is positive.
     * Each frame lasts at least minTime milliseconds. The previous current scene is restored at
     * the end, so calls can nest.
     */
    static void runScene(Drawable scene, int minTime, int maxTime, int limit) {
        Drawable oldScene = currentScene;
        long maxEnd;
        if ((maxEnd = limit) > 0L)
            maxEnd += System.currentTimeMillis();

        currentScene = scene;

        scene.setFlag(3, false);

        while (!scene.hasAll(1))
        {
            now = System.currentTimeMillis();
            if (maxEnd > 0L && now > maxEnd)
                break;

            // The inner loop body runs once per frame. continue skips all updates while hidden,
            // but the frame wait below still happens.
            for (int i = 0; i < 1; i++)
            {
                updateKeys();
                if (hidden)
                    continue;

                // advance the sliding corner slots
                for (int slot = 0; slot < slotIds.length; slot++)
                {
                    if (slideCounter[slot] > 0)
                    {
                        slideCounter[slot] -= SLIDE_RATE;
                        if (slideCounter[slot] < 0)
                            slideCounter[slot] = 0;
                        int t, s;
                        if (slideCounter[slot] > 256)
                        {
                            if ((s = (t = slideCounter[slot] - 256) == 256 ? 256 : Drawable.computeScaleLong((long) t)) == 0)
                            {
                                slotPos[slot] = slideEnd[slot];
                                slideCounter[slot] = 256;
                            }
                            else
                                slotPos[slot] = ((slideStart[slot] * s) + (slideEnd[slot] * (256 - s))) >> 8;
                        }
                        else
                        {
                            s = (t = slideCounter[slot]) == 256 ? 256 : Drawable.computeScaleLong((long) t);
                            slotPos[slot] = ((slideEnd[slot] * s) + (restY[slot] * (256 - s))) >> 8;
                        }
                    }
                }

                if (landscape)
                {
                    // landscapeChanged is set only on the switch into landscape. The fade stops,
                    // both slots empty and the game pauses once, while the scene itself stops
                    // updating until the screen is no longer landscape.
                    if (landscapeChanged)
                    {
                        landscapeChanged = false;
                        fadeAlpha = -1;
                        assignSlot(SLOT_GRAPHIC, -1);
                        assignSlot(SLOT_SOUND, -1);
                        pause();
                    }
                }
                else
                {
                    // frameCount only advances in non-landscape frames, so auto-repeat deadlines,
                    // which are counted in frames, also stop in landscape.
                    frameCount++;
                    SoundPlayer.updateSounds();

                    if (currentScene != null)
                    {
                        // Taking 8 off fadeAlpha each frame drives fadeWidth up to the sum of
                        // width and height. On a 176x208 screen the total is 384, so fadeHalf
                        // turns true once the square reaches 192 pixels, and the fade ends when
                        // the width reaches the total or the scale reaches 0.
                        if (fadeAlpha > 0)
                        {
                            if ((fadeAlpha -= 8) < 0)
                                fadeAlpha = 0;
                            int s;
                            if ((s = fadeAlpha == 256 ? 256 : Drawable.computeScaleLong((long) fadeAlpha)) == 0)
                                fadeAlpha = 0;
                            int total;
                            if ((fadeWidth = ((total = height + width) * (256 - s)) >> 8) == total)
                                fadeAlpha = 0;
                            fadeHalf = (fadeWidth >= total >> 1);
                        }
                        if (isFading())
                        {
                            // input is blocked during the first half of the fade
                            if (!fadeHalf)
                            {
                                prevKeysDown = 0;
                                prevKeysTapped = 0;
                            }
                        }
                        else
                            fadeAlpha = -1;

                        currentScene.update();

                        // A scene with the matching flags ends on a tap of any key that keyToFlag
                        // maps to 0x100, 0x200 or 0x2000000, that is codes -5, -6 and '5'. Any
                        // pending corner-slot clear happens first, with a 40 ms frame so that it
                        // shows.
                        if (currentScene.matchesFlags(16, 1) && (prevKeysTapped & 0x2000300) != 0)
                        {
                            if (pendingCenter)
                            {
                                pendingCenter = false;
                                assignSlot(SLOT_GRAPHIC, -1);
                                assignSlot(SLOT_SOUND, -1);
                                clearSlots();
                                waitFrame(40L);
                            }
                            currentScene.setFlag(1, true);
                        }
                    }

                    // vibrate(0) stops any vibration in progress once the countdown passes zero.
                    // The pre-decrement means a timer of 3 stops after four frames.
                    if (vibrateTimer >= 0 && --vibrateTimer < 0)
                        Display.getDisplay(midlet).vibrate(0);

                    if (followTarget != null)
                    {
                        // Differences of 2 pixels or more in fixed point are scaled by
                        // scrollSpeed/255 each frame, about 16% at the default of 42. For example,
                        // dx 600 moves by 600 * 42 / 255 = 98, and smaller gaps are closed at
                        // once.
                        int dx = followTarget.getCenterX() - viewCenterX;
                        if (dx > 1 || dx < -1)
                            dx = dx * scrollSpeed / 255;
                        int dy = followTarget.getCenterY() - viewCenterY;
                        if (dy > 1 || dy < -1)
                            dy = dy * scrollSpeed / 255;
                        scrollView(dx, dy, smoothFollow);
                    }
                }
                // the star key toggles the debug overlay
                if ((currentScene == null || currentScene != Drawable.parent || debugMode) && (prevKeysTapped & 0x20000) != 0)
                    debugMode = (debugAllowed ? !debugMode : false);
            }

            // Sleeps for whatever remains of minTime after this frame's work. With minTime 50 and
            // 12 ms of work the wait is 38 ms, and an overrun gives a negative value that
            // waitFrame raises to 5 ms.
            waitFrame(minTime - (System.currentTimeMillis() - now));
        }

        // The same clear as the key-triggered exit, so pendingCenter is handled even when the
        // scene ends another way.
        if (pendingCenter)
        {
            pendingCenter = false;
            assignSlot(SLOT_GRAPHIC, -1);
            assignSlot(SLOT_SOUND, -1);
            clearSlots();
            waitFrame(40L);
        }
        scene.setFlag(2, true);

        currentScene = oldScene;
    }

    /**
     * The first non-zero amount added to an empty bar runs the banner slide-in before filling. The
     * value is clamped at progressMax, and each call then waits one short frame so the bar is
     * repainted. Negative amounts throw, and zero returns without a repaint.
     */
    static int addProgress(int value)
    {
        if (value < 0)
            throw new IllegalArgumentException("progress bogus");
        if (value == 0)
            return value;

        if (progressValue == 0)
            slideInBanner(progressBlocking);

        progressValue += value;
        if (progressValue > progressMax)
            progressValue = progressMax;

        waitFrame(0);

        return value;
    }

    /**
     * The bar is two thirds of the screen width; on a 176-pixel screen progressMax is 117.
     * Returning that width lets callers split their work into steps.
     */
    static int startProgress(boolean blocking)
    {
        progressValue = 0;
        progressMax = (width << 1) / 3;
        progressBlocking = blocking;
        return progressMax;
    }

    /**
     * A bar that has started is filled to the end and held for 100 ms so the full bar shows. The
     * bar is then hidden, with an optional fade after it.
     */
    static void endProgress(boolean fading)
    {
        if (progressValue > 0)
        {
            addProgress(progressMax - progressValue);
            try { Thread.sleep(100L); } catch (InterruptedException e) {}
        }
        progressValue = -1;
        if (fading)
            startFade();
    }

    /**
     * Shrinks the stored clip to its overlap with the given rectangle, so nested clips can only
     * get smaller. When they do not overlap, every clip field becomes 0, which leaves an empty
     * clip.
     */
    static void intersectClip(Graphics g, int x, int y, int w, int h)
    {
        int right = x + w;
        int bottom = y + h;
        if (x > clipX)
            clipX = x;
        if (right < clipRight)
            clipRight = right;
        clipWidth = clipRight - clipX;

        if (y > clipY)
            clipY = y;
        if (bottom < clipBottom)
            clipBottom = bottom;
        clipHeight = clipBottom - clipY;

        if (clipWidth <= 0 || clipHeight <= 0)
        {
            clipX = 0;
            clipY = 0;
            clipRight = 0;
            clipBottom = 0;
            clipWidth = 0;
            clipHeight = 0;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Replaces the clip outright, unlike intersectClip, and updates the derived right and bottom
     * edges that hitTest and intersectClip rely on.
     */
    static void setClip(Graphics g, int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Each push must be matched by one popClip, because popClip always takes four ints off the
     * stack.
     */
    static void pushClipRect(Graphics g, int x, int y, int w, int h)
    {
        saveClip();
        intersectClip(g, x, y, w, h);
    }

    /**
     * Grows the stack by one rectangle's worth (4 ints) when it is full, so nesting depth is
     * limited only by memory.
     */
    private static void saveClip()
    {
        if (clipStackTop == clipStack.length)
        {
            int[] newClip = new int[clipStack.length + 4];
            System.arraycopy(clipStack, 0, newClip, 0, clipStack.length);
            clipStack = newClip;
        }
        clipStack[clipStackTop++] = clipX;
        clipStack[clipStackTop++] = clipY;
        clipStack[clipStackTop++] = clipWidth;
        clipStack[clipStackTop++] = clipHeight;
    }

    /**
     * Restores the saved rectangle into both the fields and the Graphics clip. A null Graphics
     * only discards the entry.
     */
    static void popClip(Graphics g, boolean restoreClip)
    {
        if (g != null)
        {
            int h = clipStack[clipStackTop - 1];
            int w = clipStack[clipStackTop - 2];
            int y = clipStack[clipStackTop - 3];
            int x = clipStack[clipStackTop - 4];
            setClip(g, x, y, w, h);
        }
        clipStackTop -= 4;
    }

    /**
     * Only marks the release. updateKeys takes the snapshot before removing released keys, so a
     * press and release between two frames is still seen as held for one frame.
     */
    protected final synchronized void keyReleased(int keyCode)
    {
        int keyMask = keyToFlag(keyCode);
        keysUp |= keyMask;
    }

    protected final synchronized void keyPressed(int keyCode)
    {
        // A requested key is captured raw and does not reach the game masks or the text buffer.
        if (inputState == INPUT_REQUESTED)
        {
            pendingKeyCode = keyCode;
            inputState = INPUT_NORMAL;
        }
        else
        {
            if (textBuffer != null)
            {
                // Only positive codes, which are characters, are typed, and characters beyond the
                // 12-slot buffer are dropped. '#' ends input, builds inputText and also turns the
                // debug overlay off. The key still sets its flag below.
                if (keyCode > 0)
                {
                    if (keyCode == '#')
                    {
                        debugMode = false;

                        inputText = new String(textBuffer, 0, textLength);
                        textBuffer = null;
                    }
                    else if (textLength < textBuffer.length)
                    {
                        textBuffer[textLength] = (char) keyCode;
                        textLength++;
                    }
                }
            }

            int keyFlags = keyToFlag(keyCode);
            keysDown |= keyFlags;
            keysUp &= ~keyFlags;
            keysTapped |= keyFlags;
            // Pressing any key restarts the auto-repeat delay at 10 frames from now.
            repeatDeadline = (frameCount + 10);
        }
        lastKeyCode = keyCode;
    }

    /**
     * Key codes 48 to 57 are '0' to '9' and map to 0x100000 up to 0x20000000, one bit each. 42 is
     * '*' and 35 is '#'. The negative codes map to the other bits, and any unlisted code gives 0,
     * so it is ignored.
     */
    static int keyToFlag(int keyCode)
    {
        switch (keyCode)
        {
            case -3:   return 0x4;
            case -4:   return 0x20;
            case -1:   return 0x2;
            case -2:   return 0x40;
            case -5:   return 0x100;
            case -6:   return 0x200;
            case -7:   return 0x400;
            case 48:   return 0x100000;
            case 49:   return 0x200000;
            case 50:   return 0x400000;
            case 51:   return 0x800000;
            case 52:   return 0x1000000;
            case 53:   return 0x2000000;
            case 54:   return 0x4000000;
            case 55:   return 0x8000000;
            case 56:   return 0x10000000;
            case 57:   return 0x20000000;
            case 42:   return 0x20000;
            case 35:   return 0x10000;
            case -8:   return 0x80000;
            case -11:  return 0x40000;
        }

        return 0;
    }

    /**
     * Does nothing if input is already open. Turning debugMode on (when allowed) makes the overlay
     * show the typed text and makes the game's key getters return 0 while typing.
     */
    static void startTextInput()
    {
        if (textBuffer == null)
        {
            debugMode = debugAllowed;
            textLength = 0;
            inputText = null;
            textBuffer = new char[0x0c];
        }
    }

    static void requestKey()
    {
        pendingKeyCode = 0;
        inputState = INPUT_REQUESTED;
    }

    /**
     * While debugMode is on, the game sees no keys held or tapped.
     */
    static int getHeldKeys()
    {
        if (debugMode)
            return 0;
        return prevKeysDown;
    }

    static int getTappedKeys()
    {
        if (debugMode)
            return 0;
        return prevKeysTapped;
    }

    private static void clearKeys()
    {
        keysDown = 0;
        keysUp = 0;
        keysTapped = 0;
        prevKeysDown = 0;
        prevKeysTapped = 0;
        repeatDeadline = 0;
    }

    /**
     * Drops only the tap state and the repeat deadline, so keys still held stay held.
     */
    static void clearTapped()
    {
        keysTapped = 0;
        prevKeysTapped = 0;
        repeatDeadline = 0;
    }

    /**
     * Runs once per frame under the same lock as the key callbacks. Auto-repeat turns a key held
     * unchanged past its deadline into a new tap every 10 frames. The snapshot is taken before
     * released keys are removed. A gap of more than 1000 ms since the last call, such as after a
     * stall, clears all keys so nothing stays stuck down.
     */
    private static void updateKeys()
    {
        synchronized (instance)
        {
            // auto-repeat a held key every 10 frames
            if (keyRepeat && keysDown != 0 &&
                keysDown == prevKeysDown &&
                repeatDeadline != 0 && frameCount > repeatDeadline)
            {
                keysTapped = keysDown;
                repeatDeadline = (frameCount + 10);
            }

            prevKeysDown = keysDown;
            prevKeysTapped = keysTapped;

            keysDown &= ~keysUp;
            keysUp = 0;
            keysTapped = 0;

            if (keysDown != 0 && (now - lastTickTime) > 1000)
                clearKeys();

            lastTickTime = now;
        }
    }

    /**
     * Turns a fixed-point world x into a screen pixel. With x 25600 (100 pixels), tileLeft 40 and
     * offsetX 0, the result is 60.
     */
    static int toScreenX(int x)
    {
        return (x >> 8) - tileLeft + offsetX;
    }

    static int toScreenY(int y)
    {
        return (y >> 8) - tileTop + offsetY;
    }

    /**
     * data gives x, y, width and height offsets from the point. The box is tested against the
     * current clip, so a test is only meaningful while paint has the clip set.
     */
    static boolean hitTest(int x, int y, short[] data)
    {
        int x0 = x + data[0];
        int y0 = y + data[1];
        int x1 = x0 + data[2];
        int y1 = y0 + data[3];

        return Drawable.rectsOverlap(x0, y0, x1, y1, clipX, clipY, clipRight, clipBottom);
    }

    /**
     * Asks for a repaint, sleeps maxTime (at least 5 ms), then yields until paint has cleared
     * repainting. Callers therefore never run ahead of the screen.
     */
    static void waitFrame(long maxTime)
    {
        repainting = true;
        ((Canvas) instance).repaint();

        long t = maxTime;

        try { Thread.sleep(t > 5L ? t : 5L); } catch (InterruptedException e) {}

        // wait until paint() has finished
        do
        {
            if (repainting)
                Thread.yield();
        } while (repainting);
    }

    public final void paint(Graphics g)
    {
        try
        {
            // Before show has sized the screen there is nothing to draw. The flag is still cleared
            // so that a waiting waitFrame is released.
            if (width == 0 || height == 0 || g == null)
            {
                repainting = false;
                return;
            }

            // Any change in canvas size rebuilds the layout before drawing.
            if (instance.getWidth() != lastScreenWidth || instance.getHeight() != lastScreenHeight)
                setScreenMode2(screenMode);

            if (dynamicLayout)
            {
                boolean landscapeLast = landscape;
                landscape = height < width;
                landscapeChanged = !landscapeLast && landscape;
            }
            else
            {
                landscape = false;
            }

            RichText.setDrawLimit(-1);

            // idleTime falls by 2 every paint until a pointer event sets it back to 0.
            // shakeOffsetX alternates between 0 and -1 every four paints.
            idleTime -= 2;
            shakeOffsetX = -(((shakeCounter++) >> 2) & 1);

            int paddingY = (screenHeight - height) / 2;
            int paddingX = (screenWidth - width) / 2;

            // A full redraw blacks out any border outside the play area, then clips to the play
            // area and draws the scrollbar.
            if (needsFullRedraw)
            {
                if (paddingY > 0 || paddingX > 0)
                {
                    g.setColor(0x000000);
                    setClip(g, 0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }

                setClip(g, offsetX, offsetY, width, height);
                MenuScreen.drawScrollbar(g, offsetY, height, false);

                needsFullRedraw = fullRedrawNext;
            }
            else
            {
                setClip(g, offsetX, offsetY, width, height);
            }

            if (clearColor != -1)
            {
                g.setColor(clearColor);
                g.fillRect(offsetX, offsetY, width, height);
                clearColor = -1;
            }

            if (landscape)
            {
                MenuScreen.drawScrollbar(g, offsetY, height, false);

                if (RichText.localeId >= 0)
                {
                    RichText.drawEntry(g, 249, centerX, centerY, true, width);
                }

                if (progressValue >= 0)
                    drawProgress(g, bottom + centerY >> 1, progressValue);
            }
            else if (slideProgress < 0 && progressValue < 0)
            {
                if (repainting && currentScene != null && !currentScene.hasAny(3))
                {
                    // During a fade, all drawing up to the matching popClip is limited to a square
                    // of side fadeWidth anchored at the bottom-left, so the scene is revealed from
                    // that corner.
                    if (fadeAlpha > 0)
                        pushClipRect(g, offsetX, bottom - fadeWidth, fadeWidth, fadeWidth);

                    if (currentScene.hasAll(32))
                    {
                        MenuScreen.drawScrollbar(g, offsetY, height, false);
                    }

                    if (currentScene != null && repainting)
                    {
                        // The scene is clipped to the view size in pixels, measured from the
                        // top-left of the play area.
                        pushClipRect(g, offsetX, offsetY, tileRight - tileLeft, tileBottom - tileTop);
                        if (vibrateTimer > 0)
                        {
                            // shake the view while vibrating
                            int savedX = offsetX;
                            int savedY = offsetY;
                            int shakeX = Drawable.randomRange(-vibrateTimer, vibrateTimer);
                            int shakeY = Drawable.randomRange(-vibrateTimer, vibrateTimer);
                            offsetX += shakeX;
                            offsetY += shakeY;
                            // The view centre is moved only while the world refreshes its
                            // camera, so the shake shows on screen without moving the camera
                            // itself; the actors shake with offsetX and offsetY.
                            viewCenterX -= Drawable.intToFixed(shakeX);
                            viewCenterY -= Drawable.intToFixed(shakeY);
                            Shaker.updateCamera();
                            viewCenterX += Drawable.intToFixed(shakeX);
                            viewCenterY += Drawable.intToFixed(shakeY);
                            currentScene.paint(g);
                            offsetX = savedX;
                            offsetY = savedY;
                        }
                        else
                        {
                            currentScene.paint(g);
                        }
                        popClip(g, true);
                    }

                    currentScene.paintExtra(g);

                    for (int s = 0; s < slotIds.length; s++)
                    {
                        // While a slot is in phase one of its slide (counter above 256), the
                        // outgoing id and x are drawn; after that, the new ones.
                        int id;
                        int x;
                        if (slideCounter[s] > 256)
                        {
                            id = previousSlot[s];
                            x = previousSlotX[s];
                        }
                        else
                        {
                            id = slotIds[s];
                            x = slotX[s];
                        }

                        if (id >= 0)
                        {
                            RichText.drawEntry(g, id, x, slotPos[s], false, width >> 1);
                        }
                        else
                        {
                            // negative ids select a frame of the background layer
                            int frame = id + 24;
                            if (frame >= 0 && frame < backgroundLayer.frameCount)
                                backgroundLayer.paintFrame(g, x, slotPos[s], frame + 1, 0);
                        }
                    }

                    if (fadeAlpha > 0)
                    {
                        // Closes the fade clip before drawing the fade's diagonal edge over the
                        // whole play area.
                        popClip(g, true);

                        if (fadeAlpha >= 0)
                        {
                            int y1 = bottom - fadeWidth;
                            int x2 = offsetX + fadeWidth;
                            int x1 = offsetX;
                            int y2 = bottom;
                            // The band step is fadeWidth / 10, kept between 1 and 3. With
                            // fadeWidth 40 it is 3, so j is 30 and the corner triangles have
                            // 10-pixel sides.
                            int step = fadeWidth / 10;
                            if (step > 3)
                                step = 3;
                            if (step == 0)
                                step = 1;
                            int i = 0;

                            g.setColor(0xA99F7F);
                            int j;
                            if ((j = step * 10) > fadeWidth)
                                j = fadeWidth;
                            int corner = j / 3;
                            g.fillTriangle(x1, y1, x1, y1 - corner, x1 + corner, y1);
                            g.fillTriangle(x2, y2, x2, y2 - corner, x2 + corner, y2);
                            // Draws up to ten triangular bands that shrink by step each time,
                            // blending from the edge colour toward the light colour in steps of
                            // 25. The loop stops early once the bands would close up.
                            for (int k = 0; k < 10; k++)
                            {
                                g.setColor(Drawable.blendColor(0xA99F7F, 0xF3F0E5, i));
                                g.fillTriangle(x1, y1, x2, y1, x2, y2);
                                if ((x1 += step) >= x2)
                                    break;
                                y2 -= step;
                                i += 25;
                            }
                        }
                    }
                }
            }
            else if (slideAmount >= 0)
            {
                // The framed box is centred on MenuScreen's centre line and is 2 * slideAmount
                // tall, so it opens as slideAmount grows. The bar sits inside it, below the
                // optional icon entry.
                int y = MenuScreen.computeCenter(false);

                saveClip();

                MenuScreen.drawFrame(g, y - slideAmount, slideAmount << 1, true);

                int x = y - (slideBaseWidth - 4);

                if (showIcon)
                {
                    RichText.drawEntry(g, 1, centerX, x, true, width);
                    x += 4 + RichText.heightOf(1);
                }

                drawProgress(g, x, progressValue);

                popClip(g, true);
            }
            else
                drawProgress(g, centerY - 4, progressValue);

            if (debugMode)
            {
                // The debug block is six font rows centred vertically on a black strip. It shows
                // the key code and name of the last key, used and free memory, and any typed text.
                int rowHeight = g.getFont().getHeight();
                int rows = 6;
                int blockHeight = rowHeight * rows;
                int y = centerY - (blockHeight >> 1);

                // print info in center of screen
                int textColor = 0xFFFFFF;
                int bgColor = 0x000000;

                g.setColor(bgColor);
                g.fillRect(offsetX, y, width, blockHeight);
                g.setColor(textColor);

                g.drawString("nokia6230_en", 0, y, Graphics.LEFT | Graphics.TOP);
                y += rowHeight;

                g.drawString("Rev: " + ("?"), 0, y, Graphics.LEFT | Graphics.TOP);
                y += rowHeight;

                {
                    String text = "Key: " + lastKeyCode;
                    try { text += " \"" + ((Canvas) this).getKeyName(lastKeyCode) + "\""; } catch (Exception e) {}
                    g.drawString(text, 0, y, Graphics.LEFT | Graphics.TOP);
                    y += rowHeight;
                }

                {
                    // Collecting first makes the free-memory figure less affected by garbage that
                    // has not been collected yet.
                    System.gc();

                    long free = Runtime.getRuntime().freeMemory();
                    long total = Runtime.getRuntime().totalMemory();

                    String text = "Used: " + (total - free);
                    g.drawString(text, 0, y, Graphics.LEFT | Graphics.TOP);
                    y += rowHeight;

                    text = "Free: " + free;

                    g.drawString(text, 0, y, Graphics.LEFT | Graphics.TOP);
                    y += rowHeight;
                }

                if (textBuffer != null && textLength > 0)
                {
                    g.drawChars(textBuffer, 0, textLength, 0, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            final String msg = e.toString();
            showAlert(msg);
        }

        // Always cleared, even after an exception, so waitFrame cannot spin forever.
        repainting = false;
    }

    /**
     * Draws an 8-pixel-high frame of width progressMax + 2, centred on centerX, with a 1-pixel
     * border. Inside it, value pixels are filled and the rest is drawn darker. With progressMax
     * 117 and value 50, the frame is 119 wide, 50 pixels are filled, and the remaining 66 are
     * dark.
     */
    private static void drawProgress(Graphics g, int y, int value)
    {
        int x;
        int w;

        x = centerX - ((w = progressMax + 2) >> 1);

        g.setColor(0xA99F7F);
        g.fillRect(x, y, w, 8);
        x += 1;
        y += 1;
        w -= 1 + 1;

        g.setColor(0xE8E2CA);
        g.fillRect(x, y, value, 6);
        x += (value + 1);
        w -= (value + 1);

        g.setColor(0xC6BEA4);
        g.fillRect(x, y, w, 6);
    }

    /**
     * Positions 0 and 1 are the bottom corners. There the slot rests height pixels above bottom
     * and hides just below it; for example, with bottom 208 and height 20, it rests at 188 and
     * hides at 208. Top positions rest at offsetY and hide just above it.
     */
    private static void positionSlot(int position, int width, int height)
    {
        int side;
        if (position == 0)
            side = SLOT_POS_BOTTOM_LEFT;
        else if (position == 1)
            side = SLOT_POS_BOTTOM_RIGHT;
        else if (position == 2)
            side = SLOT_POS_TOP_LEFT;
        else
            side = SLOT_POS_TOP_RIGHT;

        if (side < 2)
        {
            nextSlotX = (side == SLOT_POS_BOTTOM_RIGHT ? right - width : offsetX);
            nextSlotY = (bottom - height);
            nextSlotEnd = bottom;
            return;
        }
        nextSlotX = (side == SLOT_POS_TOP_RIGHT ? right - width : offsetX);
        nextSlotY = offsetY;
        nextSlotEnd = (offsetY - height);
    }

    static void loadMapHeight()
    {
        // Reads the background layer's fourth size value into mapHeight, which assignSlot also
        // uses as the height of a frame slot.
        mapHeight = backgroundLayer.size[3];
    }

    /**
     * Each id is cleared before it is reassigned, so assignSlot always sees a change and
     * recomputes positions for the new screen size. With previousSlot becoming -1, every slot
     * slides in from hiding over 8 frames, with nothing sliding out first.
     */
    private static void initSlots()
    {
        for (int i = 0; i < SLOT_COUNT; i++)
        {
            int id = slotIds[i];
            slotIds[i] = -1;
            slotPos[i] = 0;
            slotX[i] = 0;
            assignSlot(i, id);
        }
    }

    /**
     * Assigning the id the slot already shows does nothing. The graphic slot uses the bottom-left
     * corner and the sound slot the bottom-right. A new id measures its RichText entry, or the
     * background layer's size for a negative id.
     */
    static void assignSlot(int slot, int id)
    {
        if (slotIds[slot] != id)
        {
            previousSlot[slot] = slotIds[slot];
            previousSlotX[slot] = slotX[slot];
            slotIds[slot] = id;

            int location = slot == SLOT_GRAPHIC ? 0 : 1;

            if (slotIds[slot] >= 0)
                positionSlot(location, RichText.widthOf(slotIds[slot]), RichText.heightOf(slotIds[slot]));
            else
                positionSlot(location, backgroundLayer.size[2], backgroundLayer.size[3]);

            slotX[slot] = nextSlotX;
            restY[slot] = nextSlotY;
            slideEnd[slot] = nextSlotEnd;

            // With nothing to slide out, the slot starts hidden and runs only the slide-in phase.
            // Otherwise the counter at 512 first moves the old content from where it is now down
            // to its hiding place.
            if (previousSlot[slot] == -1)
            {
                slotPos[slot] = nextSlotEnd;
                slideStart[slot] = nextSlotEnd;
                slideCounter[slot] = 256;
                return;
            }
            slideStart[slot] = slotPos[slot];
            slideCounter[slot] = 512;
        }
    }

    /**
     * Only the ids are reset; slide counters and positions keep their values.
     */
    static void clearSlots()
    {
        for (int i = 0; i < slotIds.length; i++)
        {
            slotIds[i] = -1;
            previousSlot[i] = -1;
        }
    }

    static void showAlert(String msg)
    {
        // A timeout of -2 is Alert.FOREVER. The thread then sleeps 10 seconds to leave time to
        // read the alert before code goes on.
        Alert a = new Alert(null, msg, null, AlertType.ERROR);

        a.setTimeout(-2);
        Display.getDisplay(midlet).setCurrent(a);

        try { Thread.sleep(10000); } catch (InterruptedException f) {} // time for alert
    }

    static void vibrate(int duration)
    {
        // Option 2 gates vibration. show clears it on devices that cannot vibrate.
        if (ResourceLoader.isOptionEnabled(2))
            Display.getDisplay(midlet).vibrate(duration);
    }

    /**
     * Forwards the event to the running scene, if any, and resets the idle counter that paint
     * otherwise lowers.
     */
    static void sendPointer(int type, int x, int y)
    {
        if (currentScene != null)
            currentScene.onEvent(type, x, y);

        idleTime = 0;
    }

    static boolean isFading()
    {
        return fadeAlpha > 0 ? true : false;
    }

    /**
     * Animates the framed box open before the progress bar fills, pacing itself with waitFrame
     * because it runs outside runScene. Starting at 288, the first step reaches 256, which gives
     * scale 256 and an amount of 0, and nine steps reach 0. slideAmount keeps its final value
     * afterwards, so paint goes on drawing the framed bar. When MenuScreen has no decorations, the
     * method returns at once and the bar is drawn plain.
     */
    private static void slideInBanner(boolean isSound)
    {
        if (!MenuScreen.hasDecorations()) return;

        slideBaseWidth = 8;

        // The icon row adds half its height plus 4 pixels to the box's half-height.
        if (showIcon = RichText.isLocaleLoaded())
            slideBaseWidth += RichText.heightOf(1) + 4 >> 1;

        slideProgress = 288;

        slideAmount = 0;

        while (slideProgress > 0)
        {
            if (isSound) SoundPlayer.updateSounds();

            if ((slideProgress -= SLIDE_RATE) < 0)
                slideProgress = 0;

            int s;
            if ((s = slideProgress == 256 ? 256 : Drawable.computeScale(slideProgress)) == 0)
                slideProgress = 0;
            slideAmount = (slideBaseWidth * (256 - s)) >> 8;

            waitFrame(STEP_TIME);
        }

        slideProgress = -1;

        clearSlots();

        GameScreen.collectGarbage();
    }

    static void startFade()
    {
        // 8 << 5 is 256, the full fade value that runScene counts down by 8.
        fadeAlpha = 8 << 5;
        fadeWidth = 0;
        fadeHalf = false;
    }

    static void collectGarbage()
    {
        System.gc();
    }

    static String readProperty(String name, String groupName, boolean isText)
    {
        if (moreGamesMode == MODE_OFF)
            return null;

        String text;
        if ((text = midlet.getAppProperty(name)) != null)
            if ((text = text.trim()).length() == 0)
                text = null;

        if (text == null && groupName != null)
        {
            if ((text = midlet.getAppProperty(groupName)) != null)
                if ((text = text.trim()).length() == 0)
                    text = null;
        }

        // '|' becomes a line break and \\uXXXX a character
        if (text != null && isText)
        {
            // The check looks for an upper-case "\\U" or a lower-case "\\u", and the loop
            // decodes both.
            if (text.indexOf("\\U") >= 0 || text.indexOf("\\u") >= 0 || text.indexOf('|') >= 0)
            {
                int n = text.length();
                StringBuffer unescaped = new StringBuffer();
                for (int i = 0; i < n; i++)
                {
                    char c;
                    if ((c = text.charAt(i)) == '|')
                        c = '\n';
                    else
                    {
                        char next;
                        if (c == '\\' && i + 5 < n &&
                            ((next = text.charAt(i + 1)) == 'u' || next == 'U'))
                        {
                            int code = 0;

                            for (int j = 2; j < 6; j++) {
                                int v = Character.digit(text.charAt(i + j), 16);
                                code = (code << 4) + v;
                            }
                            c = (char) code;
                            i += 5;
                        }
                    }
                    unescaped.append(c);
                }
                text = unescaped.toString();
            }
        }

        return text;
    }

    static void setupMoreGames()
    {
        // The suffix is "-" plus the locale's first two letters in upper case, for example "-FR".
        // With no locale it stays null.
        String suffix = null;
        if (RichText.localeId >= 0)
            suffix = "-" + RichText.getLocaleName().substring(0, 2).toUpperCase();

        for (int i = 0; i < 2; i++)
        {
            moreGamesUrls[i] = null;
            moreGamesBanners[i] = null;

            // A demo-type menu gets a URL for each slot. A static-type menu gets a text banner
            // prefixed by the message label, and only for slots without a URL. Slideshow mode
            // gives every slot without a URL a one-space banner.
            if ((moreGamesType == 0) &&
                (moreGamesMode == 1))
                moreGamesUrls[i] = readProperty(urlKeys[i] + suffix, urlKeys[i], false);

            String url;

            if ((moreGamesType == 1) &&
                (moreGamesMode == 1) &&
                moreGamesUrls[i] == null &&
                ((url = readProperty(textKeys[i] + suffix, textKeys[i], true)) != null))
            {
                moreGamesBanners[i] = new RichText(labelsText[3] + url);
            }

            if ((moreGamesMode == MODE_SLIDESHOW) && (moreGamesUrls[i] == null))
            {
                moreGamesBanners[i] = new RichText(" ");
            }
        }

        // Command 7 gets the value -1 when the first slot has neither a URL nor a banner, and 242
        // otherwise.
        MenuScreen.commandCodes[7] =
            (moreGamesUrls[0] == null && moreGamesBanners[0] == null) ? -1 : 242;
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the request can be handled.
     * With an app state of Close, the MIDlet is destroyed after the request and true is returned.
     */
    static boolean launchUrl(String url)
    {
        if (url != null)
        {
            boolean success = true;
            try
            {
                success |= midlet.platformRequest(url);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (appStateOpen == APP_STATE_CLOSE && success)
            {
                midlet.notifyDestroyed();
                return true;
            }
        }
        return false;
    }

    /**
     * The mode comes from GMG-Modes, or GMG-Mode if that is absent; a missing or unknown value
     * leaves it Off. App state defaults to Close, and type defaults to demo when absent or "WAP".
     * Demo type needs all three URL properties and On with Static needs GMG-URLT, or the mode
     * falls back to Off. Images load only when GMG-Location is present.
     */
    static void loadGmgConfig()
    {
        moreGamesMode = 0;

        String mode;
        if ((mode = midlet.getAppProperty("GMG-Modes")) == null)
            mode = midlet.getAppProperty("GMG-Mode");
        if (mode != null)
        {
            if (mode.equals("Off"))
                moreGamesMode = MODE_OFF;
            else if (mode.equals("On"))
                moreGamesMode = MODE_ON;
            else if (mode.equals("Slideshow"))
                moreGamesMode = MODE_SLIDESHOW;
        }

        if (moreGamesMode == MODE_OFF)
            return;

        String appstate;
        if ((appstate = midlet.getAppProperty("GMG-AppState")) != null)
        {
            if (appstate.equals("Open"))
                appStateOpen = APP_STATE_OPEN;
            else if (appstate.equals("Close"))
                appStateOpen = APP_STATE_CLOSE;
        }
        else
            appStateOpen = APP_STATE_CLOSE;

        String type;
        if ((type = midlet.getAppProperty("GMG-Type")) == null || type.equals("WAP"))
            moreGamesType = TYPE_DEMO;
        else if (type.equals("Static"))
            moreGamesType = TYPE_STATIC;

        gmgUrls = new String[4];
        gmgUrls[0] = midlet.getAppProperty("GMG-URL1");
        gmgUrls[1] = midlet.getAppProperty("GMG-URL2");
        gmgUrls[2] = midlet.getAppProperty("GMG-URL3");
        gmgUrls[3] = midlet.getAppProperty("GMG-URLT");

        String url = gmgUrls[3];
        if (gmgUrls[3] != null)
            labelsText[URL_LABEL] = url;

        if ((moreGamesType == TYPE_DEMO && (gmgUrls[0] == null || gmgUrls[1] == null || gmgUrls[2] == null)) ||
            (moreGamesMode == MODE_ON && moreGamesType == TYPE_STATIC && gmgUrls[3] == null))
        {
            moreGamesMode = MODE_OFF;
            return;
        }

        String boot_exit_menu;
        if ((boot_exit_menu = midlet.getAppProperty("GMG-Location")) != null)
        {
            if (boot_exit_menu.equals("Exit")) {
            }
            else if (boot_exit_menu.equals("Menu")) {
            }
            else if (boot_exit_menu.equals("Boot")) {
            }

            try
            {
                InputStream stream;
                // When the image resource is missing, createImage throws on the null stream, and
                // the catch marks the banner image as absent. In slideshow mode the three numbered
                // images are loaded only once, and the fourth slot reuses the banner image.
                bannerImage = Image.createImage(stream = midlet.getClass().getResourceAsStream("/GMG/imgt.png"));
                try { stream.close(); } catch (IOException e) {}
                if (stream == null)
                    hasBannerImage = false;
                else
                    hasBannerImage = true;
                if (moreGamesMode == MODE_SLIDESHOW) {
                    if (bannerImages[0] == null)
                        bannerImages[0] = Image.createImage("/GMG/img1.png");
                    if (bannerImages[1] == null)
                        bannerImages[1] = Image.createImage("/GMG/img2.png");
                    if (bannerImages[2] == null)
                        bannerImages[2] = Image.createImage("/GMG/img3.png");
                    if (bannerImages[3] == null)
                        bannerImages[3] = bannerImage;
                }
                else
                    bannerImages = null;
            }
            catch (Exception ex)
            {
                hasBannerImage = false;
            }
        }
    }

    /**
     * Reads the settings resource byte by byte, splitting lines on '\r' and dropping '\n', so CRLF
     * and CR endings both work. The last line is added after end of file. A missing menu label
     * falls back to the GMG-Menu-gn property, and more-games is turned off if it is still missing
     * or the read fails.
     */
    static void loadGmgSettings()
    {
        try
        {
            InputStream is = midlet.getClass().getResourceAsStream("/GMG/GMG_settings.txt");
            StringBuffer sb = new StringBuffer();
            Vector contents = new Vector();
            int ch;
            // A missing resource gives a null stream here, which turns more-games off.
            if (is == null)
            {
                moreGamesMode = MODE_OFF;
                return;
            }
            while ((ch = is.read()) != -1)
            {
                if ((char) ch == '\r')
                {
                    contents.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
                else if ((char) ch != '\n')
                {
                    sb.append((char) ch);
                }
            }
            contents.addElement(sb.toString());

            is.close();
            parseSettings(contents);

            if (menuText == null) {
                menuText = unescapeUnicode(midlet.getAppProperty("GMG-Menu-gn"));
                labelsText[MENU_LABEL] = menuText;
            }
            if (menuText == null)
                moreGamesMode = MODE_OFF;
        }
        catch (IOException io)
        {
            moreGamesMode = MODE_OFF;
        }
    }

    /**
     * Each tag is matched as a prefix, and the text after it is taken; the substring lengths 15,
     * 13, 16 and 14 equal the tag lengths for a two-letter code. The generic prompt is used only
     * if no prompt has been read yet, so a localized prompt that comes later still replaces it.
     */
    private static void parseSettings(Vector v)
    {
        int size = v.size();
        for (int i = 0; i < size; i++)
        {
            String line = (String) v.elementAt(i);
            if (line.equals(""))
            {
                continue;
            }

            if (line.startsWith("[GMG-Prompt-" + languageCodes[languageIndex] + "]")) {
                promptText = unescapeUnicode(line.substring(15));
                if (promptText != null)
                    labelsText[PROMPT_LABEL] = promptText;
            }
            else if (line.startsWith("[GMG-Prompt-gn]") && promptText == null) {
                promptText = unescapeUnicode(line.substring(15));
                if (promptText != null)
                    labelsText[PROMPT_LABEL] = promptText;
            }
            else if (line.startsWith("[GMG-Menu-" + languageCodes[languageIndex] + "]")) {
                menuText = unescapeUnicode(line.substring(13));
                if (menuText != null)
                    labelsText[MENU_LABEL] = menuText;
            }
            else if (line.startsWith("[GMG-Message-" + languageCodes[languageIndex] + "]")) {
                messageText = unescapeUnicode(line.substring(16));
                if (messageText != null)
                    labelsText[MESSAGE] = messageText;
            }
            else if (line.startsWith("[GMG-Close-" + languageCodes[languageIndex] + "]")) {
                closeText = unescapeUnicode(line.substring(14));
                if (closeText != null)
                    labelsText[CLOSE_LABEL] = closeText;
            }
        }
    }

    private static String unescapeUnicode(String str)
    {
        if (str == null)
            return null;
        int i = 0;
        int len = str.length();
        StringBuffer sb = new StringBuffer();

        while (i < len)
        {
            char c;
            if ((c = str.charAt(i)) == '\\' && i + 6 <= len && str.charAt(i + 1) == 'u')
            {
                String code = str.substring(i + 2, i + 6);

                sb.append((char) Integer.parseInt(code, 16));

                i += 6;
            }
            else
            {
                sb.append(c);
                i += 1;
            }
        }

        return sb.toString();
    }
}
