/*
 * Runs a phone game on one full-screen GameCanvas. startGame builds the canvas and the screen
 * geometry. runScene then loops once per frame: it polls key bitmasks, animates the two soft-key
 * slots and the screen wipe, updates the current scene and eases the camera, and calls
 * sleepAndRepaint, which waits until paint clears repaintPending. Taps on the keypad image below
 * the game area become the same key codes that keyPressed and keyReleased handle. Loading
 * progress, the fade frame and the "GMG" menu labels read from app properties and a settings
 * resource share the static state, so startGame must run before any other method.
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

/**
 * startGame creates the one instance and keeps it in the static field instance. Almost everything
 * else is static, so game code calls static methods. The instance receives the platform callbacks
 * (paint, key, pointer, show, hide, size) and is the lock shared by the key callbacks and
 * pollKeys.
 */
final class MainCanvas extends GameCanvas implements CommandListener {
    /**
     * Negative codes arrive from the device for the soft and navigation keys. keyToMask turns each
     * one into a single MASK_ bit, and the on-screen keypad sends these same codes.
     */
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_FIRE = -5;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_LEFT = -3;
    public static final int KEY_DOWN = -2;
    public static final int KEY_UP = -1;
    /**
     * Digit keys use their character codes, '0' to '9', so keyPressed can also append them to the
     * text buffer as chars.
     */
    public static final int KEY_ZERO = 0x30;
    public static final int KEY_NUM1 = 0x31;
    public static final int KEY_NUM2 = 0x32;
    public static final int KEY_NUM3 = 0x33;
    public static final int KEY_NUM4 = 0x34;
    public static final int KEY_NUM5 = 0x35;
    public static final int KEY_NUM6 = 0x36;
    public static final int KEY_NUM7 = 0x37;
    public static final int KEY_NUM8 = 0x38;
    public static final int KEY_NUM9 = 0x39;
    public static final int KEY_STAR = 0x2a;
    /**
     * Hash is the '#' character code, and keyPressed also uses it to end text entry. Enter is the
     * newline code.
     */
    public static final int KEY_HASH = 0x23; public static final int KEY_ENTER = 0x0a; public static final int KEY_FIRE_I = 0x17;
    static final short[] scratchShorts;

    //  Mask values for the key state bitfields.
    public static final int MASK_LEFT = 4;
    /**
     * Each mask is a different bit, so any mix of keys can be held in one int. For example, LEFT
     * plus FIRE gives 4 | 256 = 260.
     */
    public static final int MASK_RIGHT = 32;
    public static final int MASK_UP = 2;
    public static final int MASK_DOWN = 64;
    public static final int MASK_FIRE = 256;
    public static final int MASK_SOFT_LEFT = 512;
    public static final int MASK_SOFT_RIGHT = 1024;


    /**
     * Digit masks use bits 20 through 29, and star, hash, enter and the second fire bit use bits
     * 12 to 17. None of them overlaps the direction and soft-key bits.
     */
    public static final int MASK_ZERO = 0x100000;
    public static final int MASK_NUM1 = 0x200000;
    public static final int MASK_NUM2 = 0x400000;
    public static final int MASK_NUM3 = 0x800000;
    public static final int MASK_NUM4 = 0x1000000;
    public static final int MASK_NUM5 = 0x2000000;
    public static final int MASK_NUM6 = 0x4000000;
    public static final int MASK_NUM7 = 0x8000000;
    public static final int MASK_NUM8 = 0x10000000;
    public static final int MASK_NUM9 = 0x20000000;
    public static final int MASK_STAR = 0x20000;
    public static final int MASK_HASH = 0x10000;
    public static final int MASK_FIRE_I = 0x1000;
    public static final int MASK_ENTER = 0x2000;

    private static final int[] iMaxKey = {
            0, 1, 0, 6, 0, 2, 0, 5, 0, 8,
            0, 9, 0, 10, 0, 11, 0, 12};

    private static final String[] sKeyName = {
            " UP", " DOWN", " LEFT",
            " RIGHT", " FIRE", " GAME_A",
            " GAME_B", " GAME_C", " GAME_D"};

    /**
     * Set once by startGame and used for Display lookups, app properties, platform requests and
     * notifyDestroyed.
     */
    public static MIDlet midlet;

    /**
     * Midpoint of the screen area in canvas pixels, set by setScreenMode2. The rotate message, the
     * debug overlay and drawProgressBar are centred on it.
     */
    static int centerX;

    static int centerY;

    /**
     * Margin of the screen area inside the canvas: half the difference between canvas size and
     * screen size. paint shifts these values during a shake and then restores them.
     */
    static int offsetX;

    static int offsetY;

    /**
     * Right and bottom pixel edges of the screen area. computeSlotPos anchors the slots to them,
     * and the wipe grows upward from bottomEdge.
     */
    static int rightEdge;

    static int bottomEdge;

    /**
     * Number of ints in use in clipStack. Each saved rectangle takes four.
     */
    private static int clipStackSize;

    private static int[] clipStack;

    /**
     * Copy of the clip last given to the Graphics. clipTo intersects new rectangles with it and
     * hitTest tests against it. An empty intersection is stored as all zeros.
     */
    static int clipX;

    static int clipY;

    static int clipRight;

    static int clipBottom;

    static int clipWidth;

    static int clipHeight;

    /**
     * Size of the game screen area. startGame zeroes it, so paint draws nothing until
     * setScreenMode2 has filled it in.
     */
    static int screenWidth;

    static int screenHeight;

    /**
     * Canvas size after any orientation swap, which setScreenMode2 does only for orientations 1
     * and 3.
     */
    private static int canvasWidth;

    private static int canvasHeight;

    /**
     * Canvas size read by the last setScreenMode2. paint calls setScreenMode2 again when the
     * canvas reports a different size.
     */
    private static int lastWidth;

    private static int lastHeight;

    /**
     * Bit flags last passed to setScene, kept so setScreenMode2 can lay out the view the same way
     * after a resize.
     */
    private static int layoutMode;

    /**
     * Camera rectangle in the fixed-point units made by Base.toFixed. The viewScreen fields hold
     * the same edges converted back with Base.fromFixed, and the center fields hold the midpoint.
     */
    private static int viewX;

    private static int viewY;

    static int viewWidth;

    static int viewHeight;

    private static int viewRight;

    static int viewBottom;

    static int viewCenterX;

    static int viewCenterY;

    static int viewScreenX;

    static int viewScreenY;

    static int viewScreenRight;

    static int viewScreenBottom;

    /**
     * When set, each tick of runScene moves the view center part of the way toward this object's
     * center.
     */
    static Base cameraTarget;

    /**
     * Passed to moveView as its clamp argument, so the camera stays inside the scene bounds while
     * it follows the target.
     */
    static boolean cameraFollow;

    /**
     * Share of the remaining distance the camera covers per tick, out of 255. With 42, a gap of
     * 510 units shrinks by 510*42/255 = 84 on one tick.
     */
    private static int scrollScale;

    /**
     * Scene rectangle copied by setScene, or all zero when no scene is set. moveView keeps the
     * view inside it.
     */
    private static int boundsX;

    private static int boundsY;

    private static int boundsRight;

    private static int boundsBottom;

    private static int boundsWidth;

    private static int boundsHeight;

    /**
     * Current fill of the progress bar in pixels, or -1 when no bar is shown. advanceProgress
     * never lets it pass progressMax.
     */
    private static int progressValue;

    private static int progressMax;

    /**
     * Counts down from 288 while runFadeOut animates and is -1 otherwise. A non-negative value
     * makes paint draw the loading frame instead of the scene.
     */
    private static int fadeTarget;

    /**
     * Half height in pixels of the frame opened by runFadeOut. It grows from 0 to fadeHeight.
     */
    private static int fadeLevel;

    private static int fadeHeight;

    /**
     * Set when runFadeOut finds a title, so paint draws text 1 above the progress bar.
     */
    private static boolean hasIcon;

    /**
     * Passed to runFadeOut by advanceProgress. When true, the fade also starts a sound and keeps
     * updating it.
     */
    private static boolean progressFlag;

    /**
     * Scene that runScene updates and paint draws. runScene restores the previous value on exit,
     * so a nested call hands control back to the outer scene.
     */
    static Base currentScene;

    /**
     * Bits of keys now down. keyPressed sets them, and pollKeys clears them once keysUp reports
     * the release.
     */
    private static int keysDown;

    /**
     * Releases since the last pollKeys. They are removed from keysDown there, after keysHeld has
     * been taken.
     */
    private static int keysUp;

    /**
     * Presses since the last pollKeys. A press and release inside one tick still appear once in
     * keysPressed.
     */
    private static int keysLatched;

    /**
     * Per-tick snapshots that game code reads through getHeldKeys and getPressedKeys.
     */
    private static int keysHeld;

    private static int keysPressed;

    /**
     * Value of lastTickTime at the previous poll, used to spot a gap of more than one second.
     */
    private static long lastPollTime;

    /**
     * Tick number after which held keys count as pressed again when repeatEnabled is set. 0 means
     * no repeat is pending.
     */
    private static long keyRepeatTime;

    /**
     * When 1, the next keyPressed stores its raw code in lastKeyCaptured and changes no other key
     * state.
     */
    private static int captureKeyMode;

    static boolean repeatEnabled;

    static int lastKeyCaptured;

    /**
     * Non-null while text entry is active. It holds up to 12 typed chars.
     */
    private static char[] textBuffer;

    private static int textLength;

    /**
     * Text typed before hash was pressed. It is set when entry ends.
     */
    static String textInput;

    /**
     * Last raw key code, shown in the text-mode overlay.
     */
    private static int lastKeyCode;

    /**
     * Handshake flag: sleepAndRepaint sets it and waits, and paint clears it when it has finished.
     */
    private static boolean repaintPending;

    /**
     * Ticks of screen shake left, or -1 when idle. When it drops below zero, runScene stops
     * vibration. paint uses the value as the shake range.
     */
    private static int vibrateCountdown;

    private static boolean needsRefresh;

    /**
     * True only for the paint that first turns portraitBlocked on. runScene consumes it to hide
     * the slots and pause sound once.
     */
    private static boolean orientationChanged;

    /**
     * Copied from wideScreen by paint while drawEnabled is set. While true, the game loop skips
     * scene updates and paint shows only the rotate message.
     */
    private static boolean portraitBlocked;

    /**
     * True between hideNotify and showNotify. runScene skips all per-frame updates while it is
     * set.
     */
    private static boolean hidden;

    /**
     * Makes the next paint clear the whole canvas and redraw the header. paint then copies
     * redrawOnPaint into it, so it stays true until loadSprites clears redrawOnPaint.
     */
    private static boolean firstPaint;

    private static boolean redrawOnPaint;

    /**
     * Color for filling the screen area on the next paint. paint then sets it to -1, so the fill
     * happens once per resetCamera.
     */
    private static int backgroundColor;

    /**
     * Start time of the current runScene tick. pollKeys reads it to detect long gaps.
     */
    static long lastTickTime;

    static int tickCount;

    /**
     * Wipe progress, from 256 down to 0 in steps of 16 per tick, or -1 when no wipe runs.
     * transitionOffset is the side in pixels of the revealed square. transitionHalf turns true
     * once that side reaches half of width plus height.
     */
    private static int transitionAlpha;

    private static int transitionOffset;

    private static boolean transitionHalf;

    /**
     * Set to 0 by setScreenMode2. Width and height are swapped only for values 1 and 3.
     */
    private static byte orientation;

    static int resizeCount;

    /**
     * paint lowers shakeX by 2 each frame and sets shakeY to 0 or -1, switching every four frames
     * of shakeTick. forwardTouch resets shakeX.
     */
    static int shakeX;

    static int shakeY;

    static int shakeTick;

    /**
     * When true, paint draws the debug overlay and both key getters return 0. Star toggles it only
     * if textModeDefault is set.
     */
    private static boolean textMode;

    static boolean textModeDefault;

    /**
     * When false, updateMusic does nothing and paint keeps portraitBlocked off.
     */
    static boolean drawEnabled;

    /**
     * Width from the last sizeChanged call. paint treats 640 as the wide layout and centres the
     * rotate message on half of this width.
     */
    private int sizeWidth = 0 ;
    /**
     * Button size, spacing and row offset in pixels for the keypad hit rectangles. Column n of a
     * row runs from (n-1)*buttonWidth + n*buttonGap to n*(buttonWidth+buttonGap), edges excluded,
     * so column 1 is 4 to 57 and column 2 is 61 to 114.
     */
    private int buttonWidth =53;

    private int buttonHeight = 54;

    private int buttonGap = 4;

    private int buttonOffsetY = 19;

    /**
     * Size of the up-arrow and star targets in the top keypad row.
     */
    private int arrowWidth = 55;

    private int arrowHeight = 56;

    private int extraGap = 4;

    /**
     * Top of the keypad strip. It comes from the overridden getHeight, so it is 400. The soft-key
     * strip is the 25 pixels just above it.
     */
    private int keyboardTop = getHeight();

    /**
     * Width of the keypad clip set at the end of paint: 360, from the overridden getWidth.
     */
    private int keyboardWidth = getWidth();

    /**
     * When set, runScene hides and clears both slots and repaints once before it leaves a scene.
     */
    static boolean needsRestart;

    /**
     * While portraitBlocked is true, selects the built-in rotate message (false) or text label 249
     * (true).
     */
    public static boolean allowLandscape;

    /**
     * oldSlotIds holds the content of each slot that is sliding out. There are two soft-key slots:
     * index 0 at the left and 1 at the right.
     */
    private static int[] oldSlotIds;

    /**
     * Slot animation counter, lowered by 32 per tick. Values from 512 down to 257 slide the old
     * content out; 256 down to 0 slide the new content in.
     */
    private static int[] slotAlpha;

    /**
     * Y positions: slotFromTarget is where outgoing content starts, slotStart is the off-screen y,
     * slotEnd the on-screen y, and slotCurrent the y drawn this frame.
     */
    private static int[] slotFromTarget;

    private static int[] slotStart;

    private static int[] slotEnd;

    private static int[] slotCurrent;

    /**
     * slotPrevX holds the x of the current content and slotPrevY the x of the outgoing content.
     */
    private static int[] slotPrevX;

    private static int[] slotPrevY;

    /**
     * Results of computeSlotPos: x, on-screen y and off-screen y.
     */
    static int slotDrawX;

    static int slotDrawY;

    private static int slotDrawEnd;

    /**
     * Set by updateMenuHeight from the sprite sheet's frameBounds[3], the same entry setSlot uses
     * as a height.
     */
    static int menuHeight;

    /**
     * slotIds holds, per slot, a text label id when non-negative and a sprite-based id when
     * negative; -1 means empty.
     */
    private static int[] slotIds;

    /**
     * True while sizeChanged last reported a width of 640. paint copies it into portraitBlocked.
     */
    public static boolean wideScreen;
    /**
     * Private, so only startGame creates the canvas. Passing false means key events still reach
     * keyPressed and keyReleased.
     */
    private MainCanvas() {
        super(false);
    }
    /**
     * The first call resets every static to its start value, creates the canvas, makes it current
     * and sets up screen geometry with no scene. Later calls keep all state.
     */
    static void startGame(MIDlet midlet) {
        Display display;
        if (instance == null) {
            MainCanvas.midlet = midlet;
            MainCanvas.screenWidth = 0;
            MainCanvas.screenHeight = 0;
            instance = new MainCanvas();
            textMode = false;
            textModeDefault = false;
            spriteSheet = null;
            lastTickTime = System.currentTimeMillis();
            cameraTarget = null;
            cameraFollow = true;
            scrollScale = 42;
            progressValue = -1;
            progressMax = 0;
            fadeTarget = -1;
            fadeLevel = -1;
            fadeHeight = -1;
            hasIcon = false;
            currentScene = null;
            layoutMode = 0;
            textBuffer = null;
            textLength = 0;
            textInput = null;
            lastKeyCode = 0;
            captureKeyMode = 0;
            lastKeyCaptured = 0;
            repeatEnabled = false;
            repaintPending = false;
            vibrateCountdown = -1;
            needsRefresh = false;
            orientationChanged = false;
            portraitBlocked = false;
            hidden = false;
            drawEnabled = true;
            firstPaint = true;
            redrawOnPaint = true;
            backgroundColor = 15262410;
            transitionAlpha = -1;
            transitionOffset = 0;
            shakeX = 0;
            shakeY = 0;
            shakeTick = 0;
            orientation = -1;
            resizeCount = 0;
            clipStackSize = 0;
            clipStack = new int[20];
            display = Display.getDisplay(MainCanvas.midlet);
            // If the keypad image cannot be loaded, buttonImage stays null and start-up carries
            // on.
            try {
                buttonImage = Image.createImage("/GMG/Button.png");
            } catch (Exception e) {

            }
            instance.setFullScreenMode(true);

            display.setCurrent(instance);

            // Spins until the display has really switched to the canvas before the geometry is
            // computed.
            while (display.getCurrent() != instance) {
                Thread.yield();
            }
            // Clears setting 5 on first start, then builds the screen geometry before any scene
            // exists.
            Storage.settings[5] = 0;
            setScreenMode2(0);

            // vibrate(0) returns false when the device offers no vibration control, so setting 2,
            // which vibrate2 checks, is turned off.
            if (!display.vibrate(0)) {
                Storage.settings[2] = 0;
            }
            resetCamera();
            // Passing null clears the scene bounds and moves the view to the origin, keeping its
            // size.
            setScene(null, 17);

        } else {
            // Later calls, such as the one from showNotify, drop stale keys, force a full repaint
            // and show the canvas again if another screen is current.
            clearKeys();
            firstPaint = true;

            if ((display = Display.getDisplay(MainCanvas.midlet)).getCurrent() != instance) {
                display.setCurrent(instance);
            }
        }
    }
    /**
     * Loads the "/all" package through Storage and keeps its first three sprites. Clearing
     * redrawOnPaint lets firstPaint turn off after the next paint, so the full-canvas clear no
     * longer repeats every frame.
     */
    static void loadSprites(int settings) {
        Storage packageStorage;

        packageStorage = Storage.loadPackage("/all", null, false, settings);
        spriteSheet = packageStorage.getSprite(0);
        pageSprites = packageStorage.getSprite(1);
        iconSprites = packageStorage.getSprite(2);
        redrawOnPaint = false;
    }
    /**
     * Recomputes all screen geometry from the canvas size. The mode argument is not read:
     * orientation is forced to 0, so the swap branch does not run and the screen fills the canvas.
     */
    static void setScreenMode2(int mode) {
        new StringBuffer().append("setScreenMode(").append(0).append(")").toString();

        orientation = 0;
        canvasWidth = lastWidth = instance.getWidth();
        canvasHeight = lastHeight = instance.getHeight();
        if (orientation == 1 || orientation == 3) {
            int temp;

            temp = canvasWidth;
            canvasWidth = canvasHeight;
            canvasHeight = temp;
        }

        screenWidth = canvasWidth;
        screenHeight = canvasHeight;
        // With screen and canvas the same size, both margins come out 0. For a 360 by 400 canvas,
        // rightEdge is 360, bottomEdge is 400 and the center is (0+360)>>1 = 180, (0+400)>>1 =
        // 200.
        offsetX = canvasWidth - screenWidth >> 1;
        offsetY = canvasHeight - screenHeight >> 1;
        rightEdge = offsetX + screenWidth;
        bottomEdge = offsetY + screenHeight;
        centerX = offsetX + rightEdge >> 1;
        centerY = offsetY + bottomEdge >> 1;
        // The order matters. The camera and slots must use the new edges before layoutView places
        // the view inside the scene bounds with the saved mode.
        resetCamera();
        resetSlots();
        layoutView(layoutMode);
        resizeCount++;
    }
    /**
     * Resets the view to cover the screen area, requests a full clear and a background fill on the
     * next paint, and drops held keys.
     */
    private static void resetCamera() {
        firstPaint = true;
        backgroundColor = 15262410;
        setViewRect(Base.toFixed(offsetX), Base.toFixed(offsetY), Base.toFixed(screenWidth),
                Base.toFixed(screenHeight));
        clearKeys();
    }
    /**
     * Takes fixed-point values and stores the rectangle's edges and center, plus the pixel edges
     * paint and toScreenX use. The center uses width / 2, so an odd width rounds toward zero.
     */
    static void setViewRect(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        viewRight = x + width;
        viewBottom = y + height;
        viewCenterX = x + width / 2;
        viewCenterY = y + height / 2;
        viewScreenX = Base.fromFixed(viewX);
        viewScreenY = Base.fromFixed(viewY);
        viewScreenRight = Base.fromFixed(viewRight);
        viewScreenBottom = Base.fromFixed(viewBottom);
    }
    /**
     * Shifts the view by a fixed-point delta. With clamp set, the shift is limited so the view
     * stays inside the scene bounds.
     */
    private static void moveView(int deltaX,
                                      int deltaY, boolean clamp) {


        // With clamping on, an axis where the scene is no larger than the view does not move at
        // all. Otherwise the step is cut at the bounds: boundsX 0, viewX 10 and deltaX -30 gives
        // deltaX -10.
        if (clamp) {
            if (boundsWidth <= viewWidth) {
                deltaX = 0;
            } else if (deltaX < boundsX - viewX) {
                deltaX = boundsX - viewX;
            } else if (deltaX > boundsRight - viewRight) {
                deltaX = boundsRight - viewRight;
            }

            if (boundsHeight <= viewHeight) {
                deltaY = 0;
            } else if (deltaY < boundsY - viewY) {
                deltaY = boundsY - viewY;
            } else if (deltaY > boundsBottom - viewBottom) {
                deltaY = boundsBottom - viewBottom;
            }
        }

        // Only a changed axis is updated, and its edge, center and pixel fields move together so
        // they stay consistent.
        if (deltaX != 0) {
            viewX += deltaX;
            viewRight += deltaX;
            viewCenterX += deltaX;
            viewScreenX = Base.fromFixed(viewX);
            viewScreenRight = Base.fromFixed(viewRight);
        }

        if (deltaY != 0) {
            viewY += deltaY;
            viewBottom += deltaY;
            viewCenterY += deltaY;
            viewScreenY = Base.fromFixed(viewY);
            viewScreenBottom = Base.fromFixed(viewBottom);
        }
    }
    /**
     * Pauses the Dispatcher and sets flag 512 on Base.mainScene, unless that scene has flag 1024.
     * The argument is not read, and nothing happens when drawEnabled is false.
     */
    static void updateMusic(boolean flag) {

        if (drawEnabled) {
            Dispatcher.pause();
            if ( (Base.mainScene != null) && (!Base.mainScene.hasFlag(1024)) ) {
                Base.mainScene.setFlag(512, true);
            }

        }
    }
    /**
     * Marks the canvas hidden, which stops the per-frame work in runScene, and pauses sound
     * through updateMusic.
     */
    protected final void hideNotify() {
        hidden = true;
        updateMusic(true);
    }
    /**
     * Calls startGame, which on this later call shows the canvas again and forces a full repaint.
     * Keys are cleared so no press made while hidden is acted on.
     */
    protected final void showNotify() {
        hidden = false;
        startGame(midlet);
        clearKeys();
        needsRefresh = false;
    }
    /**
     * Uses the scene's rectangle as camera bounds and lays the view out with the mode flags. A
     * null scene zeroes the bounds but leaves layoutMode unchanged.
     */
    static void setScene(Base scene, int mode) {
        if (scene != null) {
            boundsX = scene.getX();
            boundsY = scene.getY();
            boundsWidth = scene.getWidth();
            boundsHeight = scene.getHeight();
            boundsRight = boundsX + boundsWidth;
            boundsBottom = boundsY + boundsHeight;
            layoutMode = mode;
            layoutView(mode);
        } else {
            boundsX = 0;
            boundsY = 0;
            boundsWidth = 0;
            boundsHeight = 0;
            boundsRight = 0;
            boundsBottom = 0;
            setViewRect(0, 0, viewWidth, viewHeight);
        }
    }
    /**
     * Places the view in the scene bounds. Flag 1 centres it horizontally and flag 8 right-aligns
     * it; flag 2 centres it vertically and flag 0x20 bottom-aligns it; otherwise it aligns to the
     * top left. With boundsX 0, width 1000, view width 360 and flag 1, viewX = 0 + 500 - 180 =
     * 320.
     */
    private static void layoutView(int mode) {
        int viewX = boundsX;
        if ((mode & 0x1) != 0) {
            viewX = boundsX + (boundsWidth >> 1) - (viewWidth >> 1);
        } else if ((mode & 0x8) != 0) {
            viewX = boundsX + boundsWidth - viewWidth;
        }
        int viewY = boundsY;
        if ((mode & 0x2) != 0) {
            viewY = boundsY + (boundsHeight >> 1) - (viewHeight >> 1);
        } else if ((mode & 0x20) != 0) {
            viewY = boundsY + boundsHeight - viewHeight;
        }
        setViewRect(viewX, viewY, viewWidth, viewHeight);
        if (cameraTarget != null) {
            // Jumps the whole distance to the camera target at once, unlike the eased step in
            // runScene.
            moveView(cameraTarget.getCenterX() - viewCenterX,
                    cameraTarget.getCenterY() - viewCenterY, cameraFollow);
        }
    }
    /**
     * Runs the frame loop for one scene until its flag 1 is set or the timeout in ms passes. Each
     * frame aims at tickMs. The delta argument is not read. The previous currentScene is saved and
     * restored on exit, so scenes can nest.
     */
    static void runScene(Base scene, int tickMs,
                              int delta, int timeout) {
        Base previous;

        previous = currentScene;
        long loopEnd;
        // A timeout of zero or less leaves loopEnd at zero or below, which turns the time limit
        // off.
        if ((loopEnd = timeout) > 0L) {
            loopEnd += System.currentTimeMillis();
        }
        currentScene = scene;
        scene.setFlag(3, false);

        while (!scene.hasFlag(1)) {
            lastTickTime = System.currentTimeMillis();
            if (loopEnd > 0L) {
                if (lastTickTime > loopEnd) {
                    break;
                }
            }

            // This loop runs once per frame.
            for(int i = 0; i < 1; i++) {
                pollKeys();
                if (!hidden) {
                    // Moves each slot's animation. For example, alpha 512 becomes 480 and i2 =
                    // 224, which is passed through Base.easeOut, so the old content starts moving
                    // from slotFromTarget toward the off-screen slotStart.
                    for (int j = 0; j < slotIds.length; j++) {
                        if (slotAlpha[j] > 0) {
                            slotAlpha[j] -= 32;
                            if (slotAlpha[j] < 0) {
                                slotAlpha[j] = 0;
                            }

                            int i2;
                            if (slotAlpha[j] > 256) {
                                i2 = slotAlpha[j] - 256;
                                i2 = i2 == 256 ? 256 : Base.easeOut((long) i2);
                                // When the eased value reaches 0, the outgoing content is fully
                                // off screen. The slot jumps to 256 so the new content starts
                                // sliding in on the next tick.
                                if (i2 == 0) {
                                    slotCurrent[j] = slotStart[j];
                                    slotAlpha[j] = 256;
                                } else {
                                    slotCurrent[j] =
                                            slotFromTarget[j] * i2
                                                    + slotStart[j]
                                                    * (256 - i2) >> 8;
                                }
                            } else {
                                // Second phase: as i2 falls from 256 to 0, slotCurrent moves from
                                // off-screen slotStart to on-screen slotEnd.
                                i2 = slotAlpha[j];
                                i2 = i2 == 256 ? 256 : Base.easeOut((long) i2);
                                slotCurrent[j] =
                                        slotStart[j] * i2
                                                + slotEnd[j] * (256 - i2) >> 8;
                            }
                        }
                    }

                    // While the rotate message is shown, the scene is not updated. The first such
                    // tick hides both slots, cancels any wipe and pauses sound.
                    if (portraitBlocked) {
                        if (orientationChanged) {
                            orientationChanged = false;

                            transitionAlpha = -1;
                            setSlot(0, -1);
                            setSlot(1, -1);
                            updateMusic(false);
                        }
                    } else {
                        // tickCount only advances here, so key repeat and slot timing stop while
                        // the game is blocked or hidden.
                        tickCount++;
                        Dispatcher.update();
                        if (currentScene != null) {
                            int h;
                            if (transitionAlpha > 0) {
                                transitionAlpha -= 16;
                                if (transitionAlpha < 0) {
                                    transitionAlpha = 0;
                                }
                                h = transitionAlpha;
                                h = h == 256 ? 256 : Base.easeOut((long) h);
                                if (h == 0) {
                                    transitionAlpha = 0;
                                }
                                // The revealed square grows with the eased progress. With width
                                // plus height 760 and h = 128, transitionOffset = 760*128>>8 =
                                // 380, which is exactly half, so transitionHalf becomes true.
                                transitionOffset =
                                        (screenHeight + screenWidth) * 
                                                (256 - h) >> 8;
                                if (transitionOffset ==
                                        (screenHeight + screenWidth)) {
                                    transitionAlpha = 0;
                                }
                                transitionHalf =
                                        transitionOffset >= (screenHeight +
                                                screenWidth) >> 1;
                            }
                            // Input is cleared during the first half of a wipe so early presses do
                            // not reach the new scene. Once the wipe ends, alpha is parked at -1.
                            if (isFading()) {
                                if (!transitionHalf) {
                                    keysHeld = 0;
                                    keysPressed = 0;
                                }
                            } else {
                                transitionAlpha = -1;
                            }
                            currentScene.update();
                            // A scene with flags 16 and 1 (checked through testFlags) ends when 5,
                            // fire or the left soft key is pressed. Any pending restart is handled
                            // first.
                            if (currentScene.testFlags(16, 1) && (keysPressed &
                                    (MASK_NUM5 | MASK_FIRE | MASK_SOFT_LEFT)) !=
                                    0) {
                                if (needsRestart) {
                                    needsRestart = false;
                                    setSlot(0, -1);
                                    setSlot(1, -1);
                                    clearSlots();
                                    sleepAndRepaint(true, 40L);
                                }
                                currentScene.setFlag(1, true);
                            }
                        }
                        // Counts the shake down. The step that takes it below zero stops
                        // vibration.
                        if (vibrateCountdown >= 0 && --vibrateCountdown < 0) {
                            Display.getDisplay(midlet).vibrate(0);
                        }
                        if (cameraTarget != null) {
                            // Eases the camera toward the target's center. A gap of one unit or
                            // less is moved in full so the camera settles exactly instead of never
                            // arriving.
                            int deltaX = cameraTarget.getCenterX() - viewCenterX;
                            if (deltaX > 1 || deltaX < -1) {
                                deltaX = deltaX * scrollScale / 255;
                            }
                            int deltaY =
                                    cameraTarget.getCenterY() -
                                            viewCenterY;
                            if (deltaY > 1 || deltaY < -1) {
                                deltaY = deltaY * scrollScale / 255;
                            }
                            moveView(deltaX, deltaY, cameraFollow);
                        }
                    }
                    // Star toggles the debug overlay outside the main scene, or turns it off while
                    // it is shown. If textModeDefault is false, the expression forces it off.
                    if ((currentScene == null ||
                            currentScene != Base.mainScene ||
                            textMode) &&
                            (keysPressed & MASK_STAR) != 0) {
                        textMode = textModeDefault ? textMode ^= true : false;
                    }
                }
            }
            // Sleeps for what is left of tickMs after this frame's work. sleepAndRepaint raises
            // this to at least 5 ms, and it returns only after paint has run.
            sleepAndRepaint(true,
                    tickMs -
                            (System.currentTimeMillis() -
                                    lastTickTime));
        }
        // The same restart cleanup as inside the loop, for scenes that ended by timeout or by
        // their own flag.
        if (needsRestart) {
            needsRestart = false;
            setSlot(0, -1);
            setSlot(1, -1);
            clearSlots();
            sleepAndRepaint(true, 40L);
        }
        // Sets flag 2 on the finished scene before control returns to the outer scene.
        scene.setFlag(2, true);
        currentScene = previous;
    }
    /**
     * Adds progress in pixels and repaints. A negative step throws. A zero step does nothing. The
     * first non-zero step from 0 first runs the blocking fade-in of the loading frame. The step
     * itself is returned, not the clamped total.
     */
    static int advanceProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress bogus");
        }
        if (progress != 0) {
            if (progressValue == 0) {
                runFadeOut(progressFlag);
            }
            if ((progressValue += progress) > progressMax) {
                progressValue = progressMax;
            }
            sleepAndRepaint(true, 0L);
        }
        return progress;
    }
    /**
     * Starts a progress bar two thirds as wide as the screen: 360 pixels gives (720)/3 = 240.
     * Returns that maximum.
     */
    static int beginProgress(boolean flag) {
        progressValue = 0;
        progressMax = (screenWidth << 1) / 3;
        progressFlag = flag;
        return progressMax;
    }
    /**
     * Fills the bar to its maximum, waits 100 ms so the full bar can be seen, then hides it. With
     * redraw set, it starts the screen wipe.
     */
    static void finishProgress(boolean flag, boolean redraw) {
        if (progressValue > 0) {
            advanceProgress(progressMax - progressValue);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        progressValue = -1;
        if (redraw) {
            startFadeIn();
        }
    }
    /**
     * Shrinks the current clip to its intersection with the rectangle. For clip 0,0,360,400 and
     * rectangle 300,350,100,100, the result is x 300, y 350, width 60, height 50.
     */
    static void clipTo(Graphics graphics, int x, int y,
                            int width, int height) {
        int bottom, right;

        right = x + width;
        bottom = y + height;
        if (x > clipX) {
            clipX = x;
        }
        if (right < clipRight) {
            clipRight = right;
        }
        clipWidth = clipRight - clipX;
        if (y > clipY) {
            clipY = y;
        }
        if (bottom < clipBottom) {
            clipBottom = bottom;
        }
        clipHeight = clipBottom - clipY;
        if (clipWidth <= 0 || clipHeight <= 0) {
            clipX = 0;
            clipY = 0;
            clipRight = 0;
            clipBottom = 0;
            clipWidth = 0;
            clipHeight = 0;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    /**
     * Replaces the clip outright. The static copy stays in sync so later clipTo calls intersect
     * against it.
     */
    static void setClipRect(Graphics graphics, int x, int y,
                                 int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        clipRight = x + width;
        clipBottom = y + height;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    /**
     * Saves the current clip, then intersects. Each call must be matched by one popClip.
     */
    static void pushAndClip(Graphics graphics, int x, int y,
                                 int width, int height) {
        pushClip2();
        clipTo(graphics, x, y, width, height);
    }
    /**
     * Pushes x, y, width and height. A full stack grows by four ints, room for one more entry. The
     * initial 20 ints hold five levels.
     */
    private static void pushClip2() {
        if (clipStackSize == clipStack.length) {
            int[] temp;

            temp = new int[clipStack.length + 4];
            System.arraycopy(clipStack, 0, temp, 0, clipStack.length);
            clipStack = temp;
            new StringBuffer().append(
                    "pushClip() stack reallocated, new size: ").
                    append(clipStack.length).toString();
        }
        clipStack[clipStackSize++] = clipX;
        clipStack[clipStackSize++] = clipY;
        clipStack[clipStackSize++] = clipWidth;
        clipStack[clipStackSize++] = clipHeight;
    }
    /**
     * Restores the top saved clip when graphics is given. The entry is discarded either way.
     * Entries are stored as x, y, width, height from the bottom up.
     */
    static void popClip(Graphics graphics, boolean flag) {
        if (graphics != null) {
            int j = clipStack[clipStackSize - 1];
            int i = clipStack[clipStackSize - 2];
            int l = clipStack[clipStackSize - 3];
            int k = clipStack[clipStackSize - 4];

            setClipRect(graphics, k, l, i, j);
        }
        clipStackSize -= 4;
    }

    /**
     * Maps a tap to a key press by testing the keypad rectangles in order; the first match wins
     * and a tap outside them is ignored. For example, a tap at (30, 440) lies in column 1 (4 to
     * 57) and row 1 (419 to 473), so NUM1 is pressed.
     */
    public final void pointerPressed(int x, int y) {

        // The soft keys sit in the 25-pixel strip above keyboardTop: x 0 to 80 for the left one
        // and x 280 to 360 for the right one. Unlike the keypad, these edges count as hits.
        if((x>=0 && x<=80) && (y>=keyboardTop-25 && y<=keyboardTop)) {
            System.out.println("LSK *******");
            keyPressed(KEY_SOFT_LEFT);
        }
        else if((x>=280 && x<=360) && (y>=keyboardTop-25 && y<=keyboardTop)) {
            System.out.println("RSK *******");
            keyPressed(KEY_SOFT_RIGHT);
        }

        else if ((x>buttonGap && x<buttonWidth+buttonGap) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+buttonHeight+buttonOffsetY)) { // 1
            System.out.println("1 *******");
            keyPressed(KEY_NUM1);
        }
        else if ( (x>buttonWidth+buttonGap*2 && x<buttonWidth*2+buttonGap*2) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+buttonHeight+buttonOffsetY) ) { // 2
            System.out.println("2 *******");
            keyPressed(KEY_NUM2);
        }
        else if ( (x>buttonWidth*2+buttonGap*3 && x<buttonWidth*3+buttonGap*3) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+buttonHeight+buttonOffsetY )) { // 3
            System.out.println("3 *******");
            keyPressed(KEY_NUM3);
        }
        else if ( (x>buttonWidth*3+buttonGap*4 && x<buttonWidth*4+buttonGap*4) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+buttonHeight+buttonOffsetY) ) { // hash
            System.out.println("hash *******");
            keyPressed(KEY_HASH);
        }
        else if ( (x>buttonWidth*4+buttonGap*4+extraGap && x<(buttonWidth*4)+buttonGap*4+extraGap+arrowWidth) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+arrowHeight+buttonOffsetY) ) { // Up arrow
            System.out.println("up arrow *******");
            keyPressed(KEY_UP);
        }

        else if ( (x>buttonWidth*5+buttonGap*4+extraGap && x<buttonWidth*5+buttonGap*4+(extraGap*2)+arrowWidth) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+arrowHeight+buttonOffsetY) ) { // *
            System.out.println(" Starrr *******");
            keyPressed(KEY_STAR);
        }

        else if ( (x>buttonGap && x<buttonWidth+buttonGap) && (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // 4
            System.out.println(" 4 *******");
            keyPressed(KEY_NUM4);
        }
        else if ( (x>buttonWidth+buttonGap*2 && x<buttonWidth*2+buttonGap*2) && (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // 5
            System.out.println(" 5 *******");
            keyPressed(KEY_NUM5);
        }
        else if ( (x>buttonWidth*2+buttonGap*3 && x<buttonWidth*3+buttonGap*3)&& (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // 6
            System.out.println(" 6 *******");
            keyPressed(KEY_NUM6);
        }
        else if ( (x>buttonWidth*3+buttonGap*4 && x<buttonWidth*4+buttonGap*4) && (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // LEFT KEY
            System.out.println(" LEFT *******");
            keyPressed(KEY_LEFT);
        }
        else if ( (x>buttonWidth*4+buttonGap*5 && x<buttonWidth*5+buttonGap*5) && (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // FIRE
            System.out.println(" FIRE *******");
            keyPressed(KEY_FIRE);
        }
        else if ( (x>buttonWidth*5+buttonGap*6 && x<buttonWidth*6+buttonGap*6) && (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // RIGHT KEY
            System.out.println(" RIGHT *******");
            keyPressed(KEY_RIGHT);
        }
        else if ( (x>buttonGap && x<buttonWidth+buttonGap) && (y>keyboardTop+buttonHeight*2+buttonOffsetY*3 && y<keyboardTop+buttonOffsetY*3+buttonHeight*3) ) { // 7
            System.out.println(" 7 *******");
            keyPressed(KEY_NUM7);
        }
        else if ( (x>buttonWidth+buttonGap*2 && x<buttonWidth*2+buttonGap*2) && (y>keyboardTop+buttonHeight*2+buttonOffsetY*3 && y<keyboardTop+buttonOffsetY*3+buttonHeight*3) ) { // 8
            System.out.println(" 8 *******");
            keyPressed(KEY_NUM8);
        }
        else if ( (x>buttonWidth*2+buttonGap*3 && x<buttonWidth*3+buttonGap*3) && (y>keyboardTop+buttonHeight*2+buttonOffsetY*3 && y<keyboardTop+buttonOffsetY*3+buttonHeight*3) ) { // 9
            System.out.println(" 9 *******");
            keyPressed(KEY_NUM9);
        }
        else if ( (x>buttonWidth*3+buttonGap*4 && x<buttonWidth*4+buttonGap*4) && (y>keyboardTop+buttonHeight*2+buttonOffsetY*3 && y<keyboardTop+buttonOffsetY*3+buttonHeight*3) ) { //0
            System.out.println(" 0 *******");
            keyPressed(KEY_ZERO);
        }
        else if ( (x>buttonWidth*4+buttonGap*4 && x<buttonWidth*5+buttonGap*5) && (y>keyboardTop+arrowHeight*2+buttonOffsetY*3 && y<keyboardTop+buttonOffsetY*3+arrowHeight*3) ) { // Down arrow
            System.out.println(" DOWN *******");
            keyPressed(KEY_DOWN);
        }


    }

    /**
     * Uses the same rectangles as pointerPressed. The key released is decided by where the finger
     * lifts, not by which key it went down on.
     */
    public final void pointerReleased(int x, int y) {
        if((x>=0 && x<=80) && (y>=keyboardTop-25 && y<=keyboardTop)) {
            System.out.println(" Re LSK *******");
            keyReleased(KEY_SOFT_LEFT);

        }else if((x>=280 && x<=360) && (y>=keyboardTop-25 && y<=keyboardTop)) {
            System.out.println(" re RSK *******");
            keyReleased(KEY_SOFT_RIGHT);
        }
        else if ((x>buttonGap && x<buttonWidth+buttonGap) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+buttonHeight+buttonOffsetY)) { // 1
            System.out.println(" Re 1 *******");
            keyReleased(KEY_NUM1);
        }
        else if ( (x>buttonWidth+buttonGap*2 && x<buttonWidth*2+buttonGap*2) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+buttonHeight+buttonOffsetY) ) { // 2
            System.out.println(" Re 2 *******");
            keyReleased(KEY_NUM2);
        }
        else if ( (x>buttonWidth*2+buttonGap*3 && x<buttonWidth*3+buttonGap*3) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+buttonHeight+buttonOffsetY )) { // 3
            System.out.println("Re 3 *******");
            keyReleased(KEY_NUM3);
        }
        else if ( (x>buttonWidth*3+buttonGap*4 && x<buttonWidth*4+buttonGap*4) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+buttonHeight+buttonOffsetY) ) { // hash
            System.out.println("hash *******");
            keyReleased(KEY_HASH);
        }
        else if ( (x>buttonWidth*4+buttonGap*4+extraGap && x<(buttonWidth*4)+buttonGap*4+extraGap+arrowWidth) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+arrowHeight+buttonOffsetY) ) { // Up arrow
            System.out.println(" Re up arrow *******");
            keyReleased(KEY_UP);
        }

        else if ( (x>buttonWidth*5+buttonGap*4+extraGap && x<buttonWidth*5+buttonGap*4+(extraGap*2)+arrowWidth) && (y>keyboardTop+buttonOffsetY && y<keyboardTop+arrowHeight+buttonOffsetY) ) { // *
            keyReleased(KEY_STAR);
        }

        else if ( (x>buttonGap && x<buttonWidth+buttonGap) && (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // 4
            System.out.println(" Re 4 *******");
            keyReleased(KEY_NUM4);
        }
        else if ( (x>buttonWidth+buttonGap*2 && x<buttonWidth*2+buttonGap*2) && (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // 5
            System.out.println("Re 5 *******");
            keyReleased(KEY_NUM5);
        }
        else if ( (x>buttonWidth*2+buttonGap*3 && x<buttonWidth*3+buttonGap*3)&& (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // 6
            System.out.println(" Re 6 *******");
            keyReleased(KEY_NUM6);
        }
        else if ( (x>buttonWidth*3+buttonGap*4 && x<buttonWidth*4+buttonGap*4) && (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // LEFT KEY
            System.out.println(" Re LEFT *******");
            keyReleased(KEY_LEFT);
        }
        else if ( (x>buttonWidth*4+buttonGap*5 && x<buttonWidth*5+buttonGap*5) && (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // FIRE
            System.out.println("Re FIRE *******");
            keyReleased(KEY_FIRE);

        }
        else if ( (x>buttonWidth*5+buttonGap*6 && x<buttonWidth*6+buttonGap*6) && (y>keyboardTop+buttonHeight+buttonOffsetY*2 && y<keyboardTop+(buttonOffsetY*2)+(buttonHeight*2)) ) { // RIGHT KEY
            System.out.println("Re RIGHT *******");
            keyReleased(KEY_RIGHT);
        }
        else if ( (x>buttonGap && x<buttonWidth+buttonGap) && (y>keyboardTop+buttonHeight*2+buttonOffsetY*3 && y<keyboardTop+buttonOffsetY*3+buttonHeight*3) ) { // 7
            System.out.println("Re 7 *******");
            keyReleased(KEY_NUM7);
        }
        else if ( (x>buttonWidth+buttonGap*2 && x<buttonWidth*2+buttonGap*2) && (y>keyboardTop+buttonHeight*2+buttonOffsetY*3 && y<keyboardTop+buttonOffsetY*3+buttonHeight*3) ) { // 8
            System.out.println("Re 8 *******");
            keyReleased(KEY_NUM8);
        }
        else if ( (x>buttonWidth*2+buttonGap*3 && x<buttonWidth*3+buttonGap*3) && (y>keyboardTop+buttonHeight*2+buttonOffsetY*3 && y<keyboardTop+buttonOffsetY*3+buttonHeight*3) ) { // 9
            System.out.println("Re 9 *******");
            keyReleased(KEY_NUM9);
        }
        else if ( (x>buttonWidth*3+buttonGap*4 && x<buttonWidth*4+buttonGap*4) && (y>keyboardTop+buttonHeight*2+buttonOffsetY*3 && y<keyboardTop+buttonOffsetY*3+buttonHeight*3) ) { //0
            System.out.println("Re 0 *******");
            keyReleased(KEY_ZERO);
        }
        else if ( (x>buttonWidth*4+buttonGap*4 && x<buttonWidth*5+buttonGap*5) && (y>keyboardTop+arrowHeight*2+buttonOffsetY*3 && y<keyboardTop+buttonOffsetY*3+arrowHeight*3) ) { // Down arrow
            System.out.println("Re DOWN *******");
            keyReleased(KEY_DOWN);
        }

    }

    public final void pointerDragged(int x, int y) {

    }

    /**
     * Marks the key's bit as released. keysDown keeps it until the next pollKeys, so keysHeld
     * still shows the key for that tick. Codes with no mask have no effect.
     */
    protected final synchronized void keyReleased(int key) {
        int flag;

        flag = keyToMask(key);
        keysUp |= flag;
    }
    
    /**
     * Handles one device or keypad key press. A pending capture takes the raw code and nothing
     * else changes. Otherwise the key may go into the text buffer and its mask bit is set. The raw
     * code is always kept for the overlay.
     */
    protected final synchronized void keyPressed(int key) {
        if (captureKeyMode == 1) {
            lastKeyCaptured = key;
            captureKeyMode = 0;
        } else {
            // In text entry, only positive codes are typed. Hash ends entry and builds textInput.
            // Chars past 12 are dropped.
            if (textBuffer != null) {
                char c;

                c = (char) key;
                if (key > 0) {
                    if (key == KEY_HASH) {
                        textMode = false;
                        textInput = new String(textBuffer, 0, textLength);
                        textBuffer = null;
                    } else if (textLength < textBuffer.length) {
                        textBuffer[textLength] = c;
                        textLength++;
                    }
                }
            }
            // Setting the bit in keysDown while clearing it from keysUp keeps a release followed
            // by a new press in the same tick counted as held.
            int flag;

            flag = keyToMask(key);
            keysDown |= flag;
            keysUp &= ~flag;
            keysLatched |= flag;

            // The first repeat comes 10 ticks after the press, and pollKeys schedules each later
            // repeat another 10 ticks on.
            keyRepeatTime = tickCount + 10;
        }
        lastKeyCode = key;
    }
    
    public final void commandAction(Command command, Displayable displayable) {

    }
    /**
     * Returns the one MASK_ bit for a key code, or 0 for any code not listed.
     */
    static int keyToMask(int key) {
        int mask = 0;

        if (key == KEY_LEFT) {
            mask = MASK_LEFT;
        } else if (key == KEY_RIGHT) {
            mask = MASK_RIGHT;
        } else if (key == KEY_UP) {
            mask = MASK_UP;
        } else if (key == KEY_DOWN) {
            mask = MASK_DOWN;
        } else if (key == KEY_FIRE){
            mask = MASK_FIRE;
        } else if (key == KEY_SOFT_LEFT) {
            mask = MASK_SOFT_LEFT;
        } else if (key == KEY_SOFT_RIGHT) {
            mask = MASK_SOFT_RIGHT;
        } else if (key == KEY_ZERO) {
            mask = MASK_ZERO;
        } else if (key == KEY_NUM1) {
            mask = MASK_NUM1;
        } else if (key == KEY_NUM2) {
            mask = MASK_NUM2;
        } else if (key == KEY_NUM3) {
            mask = MASK_NUM3;
        } else if (key == KEY_NUM4) {
            mask = MASK_NUM4;
        } else if (key == KEY_NUM5) {
            mask = MASK_NUM5;
        } else if (key == KEY_NUM6) {
            mask = MASK_NUM6;
        } else if (key == KEY_NUM7) {
            mask = MASK_NUM7;
        } else if (key == KEY_NUM8) {
            mask = MASK_NUM8;
        } else if (key == KEY_NUM9) {
            mask = MASK_NUM9;
        } else if (key == KEY_STAR) {
            mask = MASK_STAR;
        } else if (key == KEY_HASH){
            mask = MASK_HASH;
        } else if (key == KEY_FIRE_I) {
            mask = MASK_FIRE_I;
        } else if(key == KEY_ENTER) {
            mask = MASK_ENTER;
        } else {
            mask = 0;
        }
        return mask;
    }

    /**
     * Starts text entry with an empty 12-char buffer and the overlay state from textModeDefault.
     * It does nothing while entry is already active.
     */
    static void beginTextInput() {
        if (textBuffer == null) {
            textMode = textModeDefault;
            textLength = 0;
            textInput = null;
            textBuffer = new char[12];
        }
    }
    /**
     * Arms capture of the next raw key code into lastKeyCaptured, clearing the previous one.
     */
    static void requestKeyCapture() {
        lastKeyCaptured = 0;
        captureKeyMode = 1;
    }

    /**
     * Returns 0 while the debug overlay is shown, so overlay input is hidden from the game.
     */
    static int getHeldKeys() {
        if (textMode) {
            return 0;
        }
        return keysHeld;
    }

    static int getPressedKeys() {
        if (textMode) {
            return 0;
        }
        return keysPressed;
    }

    /**
     * Drops every key state, including pending presses and releases.
     */
    static void clearKeys() {
        keysDown = 0;
        keysUp = 0;
        keysLatched = 0;
        keysHeld = 0;
        keysPressed = 0;
        keyRepeatTime = 0L;
    }

    /**
     * Drops only presses and pending repeats. Keys still held stay in keysDown and keysHeld.
     */
    static void clearKeyLatch() {
        keysLatched = 0;
        keysPressed = 0;
        keyRepeatTime = 0L;
    }

    /**
     * Called once per tick under the instance lock shared with the key callbacks. It turns the
     * event bits into the tick's held and pressed snapshots.
     */
    private static void pollKeys() {
        synchronized (instance) {
        // Repeat fires only if the same set of keys is still down as last tick. For example, FIRE
        // pressed at tick 5 repeats at tick 16 and again at 27.
        if (repeatEnabled && keysDown != 0 && keysDown == keysHeld &&
                keyRepeatTime != 0L && tickCount > keyRepeatTime) {
            keysLatched = keysDown;
            keyRepeatTime =
                    tickCount + 10;
        }
        // keysHeld is taken before releases are removed, so a key tapped within one tick still
        // counts as held for that tick.
        keysHeld = keysDown;
        keysPressed = keysLatched;
        keysDown &= ~keysUp;
        keysUp = 0;
        keysLatched = 0;
        // If more than a second passed between polls while keys were down, all key state is
        // cleared, so keys whose release came during the gap are not left down.
        if (keysDown != 0 && lastTickTime - lastPollTime > 1000L) {
            clearKeys();
        }
        lastPollTime = lastTickTime;
        }
    }

    /**
     * Converts a fixed-point world value to a canvas pixel by shifting right 8, subtracting the
     * view's left edge and adding the screen margin. Value 25600 with viewScreenX 40 and offsetX 0
     * gives 100 - 40 + 0 = 60.
     */
    static int toScreenX(int value) {
        return (value >> 8) -
                viewScreenX + MainCanvas.offsetX;
    }

    static int toScreenY(int value) {
        return (value >> 8) -
                viewScreenY + MainCanvas.offsetY;
    }

    /**
     * Returns whether a box overlaps the current clip. The box is bounds {dx, dy, width, height}
     * placed relative to (x, y).
     */
    static boolean hitTest(int x, int y, short[] bounds) {
        int left, top;

        left = x + bounds[0];
        top = y + bounds[1];
        return Base.intersects(left, top, left + bounds[2],
                top + bounds[3], clipX, clipY, clipRight,
                clipBottom);
    }
    /**
     * Requests a repaint, sleeps at least 5 ms, then yields until paint clears repaintPending. The
     * flag argument is not read.
     */
    static void sleepAndRepaint(boolean flag, long sleepDelay) {
        repaintPending = true;
        instance.repaint();
        try {
            Thread.sleep(sleepDelay > 5L ? sleepDelay : 5L);
        } catch (InterruptedException interruptedexception) {
        }
        do {
            if (repaintPending) {
                Thread.yield();
            }
            else {
                return;
            }
        } while (true);
    }
    /**
     * Draws one frame. It picks the normal, rotate-message, loading-frame or progress view, adds
     * the debug overlay, and always clears repaintPending except on the early return. The keypad
     * image is drawn last.
     */
    public final void paint(Graphics graphics) {
        try {
            if (sizeWidth == 640)
                wideScreen = true;
            else
                wideScreen = false;



            Graphics g = graphics;
            // Returns before any drawing while the screen size is unset. It still clears
            // repaintPending so a waiting sleepAndRepaint can finish.
            if (screenWidth == 0 || screenHeight == 0 || g == null) {
                repaintPending = false;
                return;
            }
            // Recomputes geometry when the canvas size differs from the last setScreenMode2. Both
            // sizes come from the overridden getWidth and getHeight.
            if (instance.getWidth() != lastWidth ||
                    instance.getHeight() != lastHeight) {
                setScreenMode2(orientation);
            }
            // orientationChanged is true only on the paint where portraitBlocked goes from false
            // to true.
            if (drawEnabled) {
                boolean state;

                state = portraitBlocked;
                portraitBlocked = wideScreen;
                orientationChanged = !state && portraitBlocked;
            } else {
                portraitBlocked = false;
            }

            TextLabel.resetState(-1);
            // Advances the shake values described at their fields, once per paint.
            shakeX -= 2;
            shakeY = -(shakeTick++ >> 2 & 1);
            // The wide layout uses super.getWidth and super.getHeight, which read the GameCanvas
            // size directly rather than the fixed overrides.
            if (wideScreen) {
                int y = super.getHeight();
                int x  = super.getWidth();
                int top = (canvasHeight - y) / 2;
                int left = (canvasWidth - x) / 2;

                // On a first paint, margins around the screen area are filled with the scene's
                // background color, or with 0 when there is no scene, before the header is drawn.
                if (firstPaint) {
                    if (top > 0 || left > 0) {
                        g.setColor(  (currentScene != null) ? Base.getBackgroundColor() : 0);
                        setClipRect(g, 0, 0,
                                canvasWidth, canvasHeight);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                    }
                    setClipRect(g, offsetX, offsetY, x, y);
                    MenuScreen.drawHeader(g, offsetY, y, false);
                    firstPaint = redrawOnPaint;
                } else {
                    setClipRect(g, offsetX, offsetY, x, y);

                }
                // The one-time background fill requested by resetCamera.
                if (backgroundColor != -1) {
                    g.setColor(backgroundColor);
                    g.fillRect(offsetX, offsetY, x, y);
                    backgroundColor = -1;
                }
            } else {
                int top = (canvasHeight - screenHeight) / 2;
                int left = (canvasWidth - screenWidth) / 2;

                if (firstPaint) {
                    if (top > 0 || left > 0) {
                        g.setColor(  (currentScene != null) ? Base.getBackgroundColor() : 0);
                        setClipRect(g, 0, 0,
                                canvasWidth, canvasHeight);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                    }
                    setClipRect(g, offsetX, offsetY, screenWidth, screenHeight);
                    MenuScreen.drawHeader(g, offsetY, screenHeight, false);
                    firstPaint = redrawOnPaint;
                } else {
                    setClipRect(g, offsetX, offsetY, screenWidth, screenHeight);

                }
                if (backgroundColor != -1) {
                    g.setColor(backgroundColor);
                    g.fillRect(offsetX, offsetY, screenWidth, screenHeight);
                    backgroundColor = -1;
                }
            }
            // While blocked, all sound stops and only the header and a message are drawn.
            if (portraitBlocked) {
                Dispatcher.stopAll();
                MenuScreen.drawHeader(g, offsetY, screenHeight, false);
                if(allowLandscape== false)
                {
                    g.setColor(5787964);
                    // Centres each line on half of sizeWidth by subtracting half its font width,
                    // 25 pixels above and below centerY.
                    g.drawString("Please change to portrait mode", (((sizeWidth) / 2) - g.getFont().stringWidth("Please change to portrait mode") / 2), centerY - 25, 20);
                    g.drawString("to continue playing.",((sizeWidth/2) - g.getFont().stringWidth("to continue playing.")/2) , centerY + 25, 20);

                }
                else if(TextLabel.currentLanguage >= 0) {
                    TextLabel.drawText(g, 249, centerY + 75 , centerX , true,sizeWidth);
                }
            } else if (fadeTarget < 0 && progressValue < 0) {
                // The scene is drawn only for repaints asked for by sleepAndRepaint, and only
                // while the scene has none of flags 3 set.
                if (repaintPending && currentScene != null &&
                        !currentScene.hasAnyFlag(3)) {
                    // During a wipe, the new frame is limited to a square of side transitionOffset
                    // growing from the bottom-left corner of the screen.
                    if (transitionAlpha > 0) {
                        pushAndClip(g, offsetX, bottomEdge -
                                transitionOffset, transitionOffset,
                                transitionOffset);
                    }
                    if (currentScene.hasFlag(32)) {

                            MenuScreen.drawHeader(g, offsetY, screenHeight, false);

                    }
                    int w = 0;
                    int timestamp1 = offsetX;
                    int timestamp2 = offsetY;
                    Graphics graphics1 = g;
                    if (currentScene != null && repaintPending) {
                        // Limits scene drawing to the view size, starting at the screen margin.
                        pushAndClip(graphics1, timestamp1, timestamp2,
                                viewScreenRight - viewScreenX,
                                viewScreenBottom -
                                        viewScreenY);
                        // While shaking, the margins and view center are moved by a random amount
                        // for the world render. The view center is restored before the scene
                        // draws, and the margins after. Countdown 6 passes the range -6 to 6 to
                        // randomRange.
                        if (vibrateCountdown > 0) {
                            int savedX, savedY;
                            int sx, sy;

                            savedX = offsetX;
                            savedY = offsetY;
                            sx = Base.randomRange(-
                                    vibrateCountdown, vibrateCountdown);
                            sy = Base.randomRange(-
                                    vibrateCountdown, vibrateCountdown);
                            offsetX += sx;
                            offsetY += sy;
                            viewCenterX -= Base.toFixed(sx);
                            viewCenterY -= Base.toFixed(sy);
                            Game.getWorldRenderer().render();
                            viewCenterX += Base.toFixed(sx);
                            viewCenterY += Base.toFixed(sy);
                            currentScene.draw(graphics1);
                            offsetX = savedX;
                            offsetY = savedY;
                        } else {
                            currentScene.draw(graphics1);
                        }
                        popClip(graphics1, true);
                    }
                    currentScene.drawOverlay(g);
                    graphics1 = g;
                    // Slots still in the slide-out phase draw their old content at its old x, and
                    // the others draw their current content.
                    for (int i = 0; i < slotIds.length; i++) {
                        int frameIndex;
                        int y;

                        if (slotAlpha[i] > 256) {
                            frameIndex = oldSlotIds[i];
                            y = slotPrevY[i];
                        } else {
                            frameIndex = slotIds[i];
                            y = slotPrevX[i];
                        }
                        if (frameIndex >= 0) {
                            TextLabel.drawText(graphics1, frameIndex, y,
                                    slotCurrent[i], false, screenWidth >> 1);
                        } else {
                            // Negative ids are offset by 24. The result is drawn as frame result+1
                            // if it is within the sprite sheet's frame count, so id -1 gives 23
                            // and draws frame 24.
                            frameIndex -= -24;
                            if (frameIndex >= 0 &&
                                    frameIndex < MainCanvas.spriteSheet.frameCount) {
                                MainCanvas.spriteSheet.drawFrame(graphics1, y,
                                        slotCurrent[i], frameIndex +
                                                1, 0);
                            }
                        }
                    }

                    // After the square clip is popped, the diagonal edge of the wipe is drawn over
                    // the whole screen.
                    if (transitionAlpha > 0) {
                        popClip(g, true);
                        Graphics graphics2 = g;
                        /* Draws the diagonal wipe edge of the transition. */
                        if (transitionAlpha >= 0) {
                            int layerTop = bottomEdge - transitionOffset;
                            int layerLeft = offsetX + transitionOffset;
                            int layerMinX = offsetX;
                            int layerMaxY = bottomEdge;
                            // Band step is transitionOffset / 10, clamped to the range 1 to 3.
                            // Offset 100 gives step 3, and the corner triangles get side min(30,
                            // 100)/3 = 10.
                            int layerIndex = transitionOffset / 10;
                            int curIndex, shade;
                            if (layerIndex > 3) {
                                layerIndex = 3;
                            }
                            if (layerIndex == 0) {
                                layerIndex = 1;
                            }
                            shade = 0;
                            graphics2.setColor(11116415);
                            int i2 = layerIndex * 10;
                            if (i2 > transitionOffset) {
                                i2 = transitionOffset;
                            }
                            i2 /= 3;
                            graphics2.fillTriangle(
                                    layerMinX, layerTop, layerMinX,
                                    layerTop - i2,
                                    layerMinX + i2,
                                    layerTop);
                            graphics2.fillTriangle(
                                    layerLeft, layerMaxY, layerLeft,
                                    layerMaxY - i2, layerLeft + i2,
                                    layerMaxY);
                            // Draws up to 10 triangles. Each one moves the left and bottom corners
                            // in by the step and blends the shade 25 units further between the two
                            // colors. It stops once the left corner reaches the right one.
                            for (curIndex = 0; curIndex < 10; curIndex++) {
                                graphics2.setColor(Base.blendColor(11116415,
                                        15986917, shade));
                                graphics2.fillTriangle(
                                        layerMinX, layerTop, layerLeft,
                                        layerTop, layerLeft,
                                        layerMaxY);
                                layerMinX += layerIndex;
                                if (layerMinX >= layerLeft) {
                                    break;
                                }
                                layerMaxY -= layerIndex;
                                shade += 25;
                            }
                        }
                    }
                }
            } else if (fadeLevel >= 0) {
                // Loading frame: a box 2*fadeLevel high around the menu center, an optional title,
                // and the progress bar, all inside a saved clip.
                int y = MenuScreen.centerOffset(false);

                pushClip2();
                MenuScreen.drawFrame(g, y - fadeLevel, fadeLevel << 1,
                        true);
                y -= fadeHeight - 10;
                if (hasIcon) {
                    TextLabel.drawText(g, 1, centerX, y, true,
                            screenWidth);
                    y += 10 + TextLabel.getTextHeight(1);
                }
                drawProgressBar(g, y, progressValue);
                popClip(g, true);
            } else {
                // When there is no fade, the bar is drawn alone, centred vertically.
                drawProgressBar(g, centerY - 4, progressValue);
            }
            // The debug overlay is a black band six font lines tall. It shows build text, the last
            // key code and its name, memory use and any typed text.
            if (textMode) {
                graphics = g;
                int h = graphics.getFont().getHeight();
                int pad = h * 6;
                int y = centerY - (pad >> 1);

                graphics.setColor(0);
                graphics.fillRect(offsetX, y,
                        screenWidth, pad);
                String s;

                graphics.setColor(0xffffff);
                s = "nokian97_efigs";
                graphics.drawString(s, 0, y, 20);
                y += h;

                s = "Rev: " + "?";
                graphics.drawString(s, 0, y, 20);
                y += h;
                s = "Key: " + lastKeyCode;
                try {
                    // getKeyName can throw for codes the device does not know, so the name is left
                    // off in that case.
                    s = s + " \"" + ((Canvas) this).getKeyName(lastKeyCode) +
                            "\"";
                } catch (Exception exception) {
                }
                graphics.drawString(s, 0, y, 20);
                y += h;

                // Collects garbage first so the used and free figures are current.
                System.gc();
                long l = Runtime.getRuntime().freeMemory();
                long l1 = Runtime.getRuntime().totalMemory() - l;
                s = "Used: " + l1;
                graphics.drawString(s, 0, y, 20);
                y += h;

                s = "Free: " + l;
                graphics.drawString(s, 0, y, 20);
                if (textBuffer != null) {
                    y += h;
                    if (textLength > 0) {
                        graphics.drawChars(textBuffer, 0,
                                textLength, 0, y, 20);
                    }
                }
            }
        } catch (Exception exception) {
            // Any drawing failure is printed and shown in an error alert.
            Throwable throwable;

            throwable = exception;
            exception.printStackTrace();
            showError(throwable.toString());
        }
        // Cleared after every frame, including failed ones, so sleepAndRepaint cannot wait forever
        // on an exception.
        repaintPending = false;

        // The keypad image is drawn in a 240-pixel strip starting at keyboardTop, outside the game
        // area's clip.
        graphics.setClip(0, keyboardTop, keyboardWidth,240);
        // Draw keyboard
       graphics.drawImage(buttonImage, 0, keyboardTop, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws an outer bar of width progressMax+2 and height 8, then a 6-pixel filled part and the
     * rest. With max 240 and value 60, the outer bar starts at centerX-121; the fill covers 60
     * pixels from +1, and the rest covers 179 pixels from +62, leaving a one-pixel gap.
     */
    private static void drawProgressBar(Graphics g, int top, int value) {
        int totalWidth = progressMax + 2;
        int startX = centerX - (totalWidth >> 1);
        g.setColor(11116415);
        g.fillRect(startX, top, totalWidth, 8);
        startX++;
        top++;
        totalWidth -= 2;
        g.setColor(15262410);
        g.fillRect(startX, top, value, 6);
        startX += value + 1;
        int remaining = totalWidth - (value + 1);
        g.setColor(13024932);
        g.fillRect(startX, top, remaining, 6);
    }
    /**
     * Places a slot of size w by h in a screen corner. Inputs 0 and 1 give the bottom left and
     * bottom right; 2 gives the top left and any other value the top right. The other arguments
     * are not read.
     */
    private static void computeSlotPos(int side, int w, int h, int extraW,
                                            int extraH) {
        int landscape;

        landscape = lastWidth > lastHeight ? 1 : 0;
        if (side == 0) {
            side = 0;
        } else if (side == 1) {
            side = 1;
        } else if (side == 2) {
            side = 3;
        } else {
            side = 2;
        }
        // Bottom slots rest h above bottomEdge and hide at bottomEdge. Top slots rest at offsetY
        // and hide at h above it. For side 1 with w 50 and h 20, x = 360-50 = 310, y = 380 and the
        // end is 400.
        if (side < 2) {
            slotDrawX = side == 1 ? rightEdge - w : offsetX;
            slotDrawY = bottomEdge - h;
            slotDrawEnd = bottomEdge;
        } else {
            slotDrawX = side == 2 ? rightEdge - w : offsetX;
            slotDrawY = offsetY;
            slotDrawEnd = offsetY - h;
        }
    }
    /**
     * Needs loadSprites to have run, since it reads from spriteSheet.
     */
    static void updateMenuHeight() {
        menuHeight = MainCanvas.spriteSheet.frameBounds[3];
    }
    /**
     * Reassigns each slot's content after marking it empty, so its position is recomputed for the
     * new screen edges. Empty slots stay unchanged because the id then matches.
     */
    private static void resetSlots() {
        for (int i = 0; i < 2; i++) {
            int frameIndex;

            frameIndex = slotIds[i];
            slotIds[i] = -1;
            slotCurrent[i] = 0;
            slotPrevX[i] = 0;
            setSlot(i, frameIndex);
        }
    }
    /**
     * Changes a slot's content and starts its slide. Assigning the same id does nothing. Text ids
     * are sized with TextLabel. Negative ids use the sprite sheet frame bounds, so spriteSheet
     * must be loaded for them.
     */
    static void setSlot(int slot, int frameIndex) {
        if (slotIds[slot] != frameIndex) {
            oldSlotIds[slot] = slotIds[slot];
            slotPrevY[slot] = slotPrevX[slot];
            slotIds[slot] = frameIndex;
            int side = (slot == 0) ? 0 : 1;
            if (slotIds[slot] >= 0) {
                computeSlotPos(side,
                        TextLabel.getTextWidth(slotIds[slot]),
                        TextLabel.getTextHeight(slotIds[slot]), 0,
                        0);
            } else {
                computeSlotPos(side, spriteSheet.frameBounds[2],
                        spriteSheet.frameBounds[3], 0, 0);
            }
            slotPrevX[slot] = slotDrawX;
            slotEnd[slot] = slotDrawY;
            slotStart[slot] = slotDrawEnd;
            // From an empty slot, the new content slides in from off screen over eight ticks.
            // Otherwise the old content first slides out from wherever it is now.
            if (oldSlotIds[slot] == -1) {
                slotCurrent[slot] = slotDrawEnd;
                slotFromTarget[slot] = slotDrawEnd;
                slotAlpha[slot] = 256;
            } else {
                slotFromTarget[slot] = slotCurrent[slot];
                slotAlpha[slot] = 512;
            }
        }
    }
    /**
     * Empties both slots at once without animation. The alpha values are left as they are.
     */
    static void clearSlots() {
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
            oldSlotIds[i] = -1;
        }
    }
    /**
     * Shows an error alert that stays until dismissed (-2 is Alert.FOREVER), then blocks the
     * calling thread for 10 seconds.
     */
    static void showError(String message) {
        Display display;
        Alert alert = new Alert(null, message, null, AlertType.ERROR);
        alert.setTimeout(-2);
        (display = Display.getDisplay(midlet)).setCurrent(alert);
        try {
            Thread.sleep(10000L);
        } catch (InterruptedException interruptedexception) {
        }

    }
    /**
     * Starts a six-tick screen shake and a 1200 ms vibration, unless a longer shake is already
     * running. The argument is not read.
     */
    static void startVibration(int arg) {
        int duration = 6;
        if (duration > vibrateCountdown) {
            vibrateCountdown = 6;
            vibrate2(1200);
        }
    }
    /**
     * Vibrates only if storage option 2 is on. startGame turns that option off on devices without
     * vibration.
     */
    static void vibrate2(int duration) {
        if (Storage.isOptionEnabled(2)) {
            Display.getDisplay(midlet).vibrate(duration);
        }
    }
    /**
     * Passes touch data to the current scene, if any, and resets the horizontal shake value.
     */
    static void forwardTouch(int py, int pw, int i) {
        if (currentScene != null) {
            currentScene.handleTouch(py, pw, i);
        }
        shakeX = 0;
    }
    /**
     * True while a wipe is running, which runScene uses to suppress early input.
     */
    static boolean isFading() {
        if (transitionAlpha  > 0) {
            return true;
        }
        return false;
    }
    /**
     * Blocking animation that opens the loading frame. It repaints every 40 ms until fadeTarget
     * reaches 0 and, when redraw is set, until the sound stops. It returns at once if MenuScreen
     * is not loaded.
     */
    private static void runFadeOut(boolean redraw) {
        int l;
        if (redraw) {
            Dispatcher.play(-1, 2);
        }
        if (!MenuScreen.isLoaded()) {
            return;
        }
        fadeHeight = 14;
        // With a title, the frame grows by half of the gap plus the title height: a title 16 high
        // gives 14 + (26>>1) = 27.
        if (hasIcon = TextLabel.hasTitle()) {
            fadeHeight +=
                    10 +
                            TextLabel.getTextHeight(1) >> 1;
        }
        fadeTarget = 288;
        // fadeTarget falls 32 per frame from 288, so the first frame shows level 0 and the ninth
        // reaches full height. fadeLevel = fadeHeight*(256-l)>>8.
        for (fadeLevel = 0; fadeTarget > 0 ||
                redraw && Dispatcher.isPlaying();) {

            if (redraw) {
                Dispatcher.update();
            }
            fadeTarget -= 32;
            if (fadeTarget < 0) {
                fadeTarget = 0;
            }
            l = fadeTarget == 256 ? 256 : Base.easeIn(fadeTarget);
            if (l == 0) {
                fadeTarget = 0;
            }
            fadeLevel = fadeHeight * (256 - l) >> 8;
            sleepAndRepaint(true, 40L);
        }

        fadeTarget = -1;
        clearSlots();
    }
    /**
     * Starts the wipe that runScene advances 16 per tick and paint draws.
     */
    static void startFadeIn() {
        transitionAlpha = 256;
        transitionOffset = 0;
        transitionHalf = false;
    }
    static void collectGarbage() {
        System.gc();
    }
    static String readAppProperty(String key1, String key2,
                                       boolean replace) {
        if (gmgMode == 0) {
            return null;
        }
        String value = midlet.getAppProperty(key1);
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }
        if (value == null && key2 != null) {
            value = midlet.getAppProperty(key2);
            if (value != null) {
                value = value.trim();
                if (value.length() == 0) {
                    value = null;
                }
            }
        }
        if (value != null && replace) {
            if (value.indexOf("\\U") >= 0 || value.indexOf("\\u") >= 0 || value.indexOf('|') >= 0) {
                int i = value.length();
                StringBuffer buffer = new StringBuffer();
                for (int j = 0; j < i; j++) {
                    char c = value.charAt(j);
                    if (c == '|') {
                        c = '\n';
                    } else if (c == '\\' && j + 5 < i) {
                        char vid = value.charAt(j + 1);
                        if (vid == 'u' || vid == 'U') {
                            c = '\0';
                            // The four hex digits follow the "\\u" prefix.
                            for (int i1 = 2; i1 < 6; i1++) {
                                char c1 = value.charAt(j + i1);
                                c = (char) ((c << 4) + Character.digit(c1, 16));
                            }

                            j += 5;
                        }
                    }
                    buffer.append(c);
                }

                value = buffer.toString();
            }
        }
        return value;
    }
    /**
     * Fills the two "GMG" URL and label slots from app properties, trying a key with a language
     * suffix such as "-FR" first. Menu entry 7 is hidden (-1) unless slot 0 ends up with a URL or
     * a label.
     */
    static void buildGmgLabels() {
        String suffix = null;
        if (TextLabel.currentLanguage >= 0) {
            suffix = "-" + TextLabel.getLanguageCode().substring(0, 2).toUpperCase();
        }
        for (int i = 0; i < 2; i++) {
            String url;

            moreGamesUrls[i] = null;
            moreGamesLabels[i] = null;
            // Type 0 in mode 1 stores a URL. Type 1 in mode 1 builds a label from labels[3]
            // followed by the property text. Mode 2 uses a blank label for slots without a URL.
            if (gmgType == 0 && gmgMode == 1) {
                url = readAppProperty(
                        new StringBuffer().append(moreGamesKeys[i]).append(
                                suffix).toString(), moreGamesKeys[i], false);

                moreGamesUrls[i] = url;
            }
            if (gmgType == 1 && gmgMode == 1 && moreGamesUrls[i] == null) {
                url = readAppProperty(
                        new StringBuffer().append(demoKeys[i]).append(
                                suffix).toString(), demoKeys[i],
                        true);

                if (url != null) {
                    moreGamesLabels[i] =
                            new TextLabel(
                                    new StringBuffer().append(
                                            labels[3]).append(url).toString());
                }
            }
            if (gmgMode == 2 && moreGamesUrls[i] == null) {
                moreGamesLabels[i] = new TextLabel(" ");
            }
        }
        MenuScreen.mainMenuIds[7] =
                moreGamesUrls[0] == null && moreGamesLabels[0] == null ? -1
                        : 16777458;


        new StringBuffer().append("moreGamesUrl: ").append(moreGamesUrls[0]).toString();
        new StringBuffer().append("moreGamesText: ").append(moreGamesLabels[0]).toString();
        new StringBuffer().append("demoUrl: ").append(moreGamesUrls[1]).toString();
        new StringBuffer().append("demoText: ").append(moreGamesLabels[1]).toString();
        new StringBuffer().append("demoMode: ").append(false).toString();
    }
    /**
     * Asks the platform to open the URL. When gmgAppState is 0 the MIDlet is then closed and true
     * is returned; otherwise false is returned.
     */
    static boolean launchUrl(String url) {
        boolean success;
        new StringBuffer().append("Launch URL: ").append(url).toString();
        if (url != null) {
            success = true;
            try {
                success |= midlet.platformRequest(url);
            } catch (Exception exception) {
                Exception error;
                error = exception;
                exception.printStackTrace();
            }
            if (gmgAppState == 0 && success == true) {
                midlet.notifyDestroyed();
                return true;
            }
        }
        return false;
    }
    /**
     * Reads the "GMG" mode, app state, type, URLs and images from app properties. It sets gmgMode
     * back to 0 when required URLs are missing. Anything else leaves the feature as configured.
     */
    static void readGmgConfig() {
        gmgMode = 0;
        String modes;
        // "GMG-Modes" takes priority over "GMG-Mode". Off, On and Slideshow map to 0, 1 and 2, and
        // any other value leaves 0.
        if ((modes = midlet.getAppProperty("GMG-Modes")) == null) {
            modes = midlet.getAppProperty("GMG-Mode");
        }
        if (modes != null) {
            if (modes.equals("Off")) {
                gmgMode = 0;
            } else if (modes.equals("On")) {
                gmgMode = 1;
            } else if (modes.equals("Slideshow")) {
                gmgMode = 2;
            }
        }
        if (gmgMode == 0) {
            return;
        }
        // "Open" gives 1 and "Close" or a missing property gives 0. Other values leave gmgAppState
        // unchanged.
        if ((modes =
                midlet.getAppProperty("GMG-AppState")) != null) {
            if (modes.equals("Open")) {
                gmgAppState = 1;
            } else if (modes.equals("Close")) {
                gmgAppState = 0;
            }
        } else {
            gmgAppState = 0;
        }

        // A missing property or "WAP" gives type 0 and "Static" gives type 1. Other values leave
        // gmgType unchanged.
        if ((modes =
                midlet.getAppProperty("GMG-Type")) != null &&
                !modes.equals("WAP")) {
            if (modes.equals("Static")) {
                gmgType = 1;
            }
        } else {
            gmgType = 0;
        }

        urlSettings = new String[4];
        urlSettings[0] =
                midlet.getAppProperty("GMG-URL1");

        urlSettings[1] =
                midlet.getAppProperty("GMG-URL2");

        urlSettings[2] =
                midlet.getAppProperty("GMG-URL3");

        urlSettings[3] =
                midlet.getAppProperty("GMG-URLT");

        String s4 = urlSettings[3];
        if (urlSettings[3] != null) {
            labels[4] = s4;
        }

        // Type 0 needs all three numbered URLs. Type 1 in mode 1 needs the "GMG-URLT" value.
        if (gmgType == 0 &&
                (urlSettings[0] == null || urlSettings[1] == null ||
                        urlSettings[2] == null) || gmgMode == 1 &&
                gmgType == 1 &&
                urlSettings[3] == null) {
            gmgMode = 0;
            return;
        }
        if ((modes =
                midlet.getAppProperty("GMG-Location")) != null) {
            if (!modes.equals("Exit")) {
                if (!modes.equals("Menu")) {
                    if (modes.equals("Boot")) {
                    }
                }
            }
            // Images load only when "GMG-Location" is set. Outside slideshow mode gmgImages
            // becomes null. In slideshow mode the first three come from resources and the fourth
            // reuses gmgImage. Any failure sets imageLoaded to false.
            try {
                InputStream imageStream =
                        midlet.getClass().getResourceAsStream("/GMG/imgt.png");
                gmgImage = Image.createImage(imageStream);
                imageStream.close();
                if (imageStream == null) {
                    imageLoaded = false;
                } else {
                    imageLoaded = true;
                }
                if (gmgMode != 2) {
                    gmgImages = null;
                    return;
                }
                if (gmgImages[0] == null) {
                    gmgImages[0] = Image.createImage("/GMG/img1.png");
                }
                if (gmgImages[1] == null) {
                    gmgImages[1] = Image.createImage("/GMG/img2.png");
                }
                if (gmgImages[2] == null) {
                    gmgImages[2] = Image.createImage("/GMG/img3.png");
                }
                if (gmgImages[3] == null) {
                    gmgImages[3] = gmgImage;
                }
            } catch (Exception exception) {
                imageLoaded = false;
            }
        }
    }
    /**
     * Reads "/GMG/GMG_settings.txt" into lines and parses them. It falls back to the "GMG-Menu-gn"
     * property for the menu text. A missing file or missing menu text sets gmgMode to 0.
     */
    static void loadSettingsFile() {
        try {
            Vector textLines = null;
            InputStream stream =
                    midlet.getClass().getResourceAsStream("/GMG/GMG_settings.txt");
            if (stream == null) {
                throw new IOException();
            }
            char c1 = 0;
            int read = -1;
            StringBuffer lineBuffer = new StringBuffer();
            textLines = new Vector();
            // Each byte becomes one char. A '\r' ends a line and '\n' is dropped, so CRLF and
            // CR-only files split the same way. The text after the last '\r' becomes the final
            // line.
            while ((read = stream.read()) != -1) {
                c1 = (char) read;
                if (c1 == '\r') {
                    textLines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                } else if (c1 != '\n') {
                    lineBuffer.append(c1);
                }
            }
            textLines.addElement(lineBuffer.toString());
            stream.close();
            parseSettings(textLines);
            if (menuText == null) {
                menuText =
                        decodeUnicodeEscapes(midlet.getAppProperty("GMG-Menu-gn"));
                labels[1] = menuText;
            }
            if (menuText == null) {
                gmgMode = 0;
            }
        } catch (IOException ioexception) {
            gmgMode = 0;
        }
    }
    /**
     * Matches bracketed tags for the current language code and stores the decoded text in labels:
     * 0 prompt, 1 menu, 2 close, 3 message. Empty lines are skipped.
     */
    private static void parseSettings(Vector lines) {
        int i = lines.size();
        for (int i1 = 0; i1 < i; i1++) {
            String line = (String) lines.elementAt(i1);
            if (!line.equals("")) {
                if (line.startsWith(
                        new StringBuffer().append("[GMG-Prompt-").append(
                                languageCodes[languageIndex]).append("]").
                                toString())) {
                    // The offset 15 is the length of "[GMG-Prompt-" plus a two-letter code and
                    // "]". The menu, message and close tags use 13, 16 and 14 in the same way.
                    promptText = decodeUnicodeEscapes(line.substring(15));
                    if (promptText != null) {
                        labels[0] = promptText;
                    }
                } else if (line.startsWith("[GMG-Prompt-gn]") &&
                        promptText == null) {
                    // The generic prompt is used only when no language prompt has been read. A
                    // later language line still overwrites it, so the language-specific text wins
                    // whatever the order.
                    promptText = decodeUnicodeEscapes(line.substring(15));
                    if (promptText != null) {
                        labels[0] = promptText;
                    }
                } else if (line.startsWith(
                        new StringBuffer().append("[GMG-Menu-").append(
                                languageCodes[languageIndex]).append(
                                "]").toString())) {
                    menuText = decodeUnicodeEscapes(line.substring(13));
                    if (menuText != null) {
                        labels[1] = menuText;
                    }
                } else if (line.startsWith(
                        new StringBuffer().append("[GMG-Message-").append(
                                languageCodes[languageIndex]).append(
                                "]").toString())) {
                    messageText = decodeUnicodeEscapes(line.substring(16));
                    if (messageText != null) {
                        labels[3] = messageText;
                    }
                } else if (line.startsWith(
                        new StringBuffer().append("[GMG-Close-").append(
                                languageCodes[languageIndex]).append(
                                "]").toString())) {
                    closeText = decodeUnicodeEscapes(line.substring(14));
                    if (closeText != null) {
                        labels[2] = closeText;
                    }
                }
            }
        }
    }
    private static String decodeUnicodeEscapes(String input) {
        if (input == null) {
            return null;
        }
        int index = 0;
        String hexString = "";
        char curChar;
        int length = input.length();
        StringBuffer resultBuffer = new StringBuffer();
        while (index < length) {
            curChar = input.charAt(index);
            if (curChar == '\\' && index + 6 <= length &&
                    input.charAt(index + 1) == 'u') {
                hexString = input.substring(index + 2, index + 6);
                resultBuffer.append((char) Integer.parseInt(hexString, 16));
                index += 6;
            } else {
                resultBuffer.append(curChar);
                index++;
            }
        }
        return resultBuffer.toString();
    }

    /**
     * Records the new width. A width of 640 turns wideScreen on, and paint turns that into
     * portraitBlocked.
     */
    protected final void sizeChanged(int width, int height) {
        this.sizeWidth = width;
        if (width == 640) {
            wideScreen = true;
            return;
        }
        wideScreen = false;
    }

    static {
        scratchShorts = new short[]{0, 0, 0, 0};

    }

    /**
     * The single canvas, created by startGame. pollKeys locks on it.
     */
    private static MainCanvas instance = null;

    private static Exception lastError = null;

    /**
     * Set by loadSprites. spriteSheet is also used for slot sizes and negative slot ids, so those
     * need loadSprites first.
     */
    static Sprite spriteSheet = null;

    static Sprite pageSprites = null;

    static Sprite iconSprites = null;

    /**
     * Keypad image drawn at the end of every full paint, or null if loading failed.
     */
    private static Image buttonImage = null;

    static {
        needsRestart = false;
        allowLandscape = false;
    }

    static {
        // Both slots start empty (-1) and idle.
        oldSlotIds = new int[]{-1, -1};
        slotAlpha = new int[]{0, 0};
        slotFromTarget = new int[]{0, 0};
        slotStart = new int[]{0, 0};
        slotEnd = new int[]{0, 0};
        slotCurrent = new int[]{0, 0};
        slotPrevX = new int[]{0, 0};
        slotPrevY = new int[]{0, 0};




        slotIds = new int[]{-1, -1};
    }

    /**
     * Property names per "GMG" slot. Slot 0 uses "GMG-URLT" for both; slot 1 uses the "DEMO"
     * names.
     */
    private static final String[] moreGamesKeys = new String[]{
            "GMG-URLT", "DEMO-Link-Address"};

    private static final String[] demoKeys = new String[]{
            "GMG-URLT", "DEMO-Text-Display"};

    static String[] moreGamesUrls = new String[2];

    static TextLabel[] moreGamesLabels = new TextLabel[2];

    static boolean gmgEnabled;

    static boolean gmgChecked;

    private static String[] urlSettings;

    private static String promptText;

    private static String messageText;

    private static String closeText;

    private static String menuText;

    /**
     * 0 off, 1 on, 2 slideshow, as set by readGmgConfig and cleared by the loaders when data is
     * missing.
     */
    static int gmgMode;

    static int gmgType;

    static int gmgAppState;

    static boolean imageLoaded;

    /**
     * Index into languageCodes for the settings-file tags.
     */
    static int languageIndex;

    private static String[] languageCodes;

    /**
     * Texts read by the "GMG" loaders: 0 prompt, 1 menu, 2 close, 3 message, 4 the "GMG-URLT"
     * value.
     */
    static String[] labels;

    static Image gmgImage;

    /**
     * Four slideshow images, filled by readGmgConfig in mode 2.
     */
    static Image[] gmgImages;

    static {
        languageCodes =
                new String[]{"en", "fr", "it", "de", "es", "pt", "br"};

    }

    static {
        labels = new String[]{
                null, null, null, null, null
        };

    }

    static {
        gmgImage = null;
        gmgImages = new Image[4];
    }

    /**
     * Fixed size reported to all callers, including setScreenMode2, the resize check in paint and
     * the keypad fields. paint's wide layout calls super to get the real size.
     */
    public final int getHeight() {
        return 400;
    }

    public final int getWidth() {
        return 360;
    }

}
