/*
 * Runs list-style menu screens. Each MenuScreen lays out an array of LayoutNode items either as a
 * vertically scrolling panel or, when flag 32768 is set, as a horizontal strip inside a header
 * band. It then eases its panel offset and scroll position toward targets frame by frame, paints
 * them, and reads keys. Callers fill it with setItems or openGroup, call runModal (which runs the
 * scene until update or openItem sets flag 1), then call updateCommands to collapse it. The static
 * runners build the main menu, option list, about screen, digit entry and confirmation lists on
 * this cycle. They share decoration sprites, the body colour and the more-games page state through
 * static fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Most static runners create an instance, run it modally and drop it; only the one made by
 * runMainMenu is kept in currentMenu.
 */
final class MenuScreen extends Drawable {

    /**
     * Index into offsets that setFocusIndex or slideToIndex last moved toward; setItems resets it
     * to 3 under flag 131072 and to 2 otherwise, and layout jumps to it unless flag 268435456 is
     * set.
     */
    private int anchorIndex = 2;
    /**
     * Copy of GameScreen.screenModeChanges taken by layout; runModal and update redo layout when
     * the two differ.
     */
    private int layoutStamp = 0;
    /**
     * Set only by setPreferredSize and read only by stacked layout: non-zero preferredWidth
     * replaces the panel height and non-zero preferredLeft replaces centerPos, while zero keeps
     * the computed value.
     */
    private int preferredWidth = 0;
    private int preferredLeft = 0;
    /**
     * Vertical centre of the panel; paintExtra takes the panel top as centerPos minus half of
     * primaryOffset.
     */
    private int centerPos;
    /**
     * Panel height used for painting, clipping and the scroll track; in stacked mode update eases
     * it between offsets[1] and offsets[0].
     */
    int primaryOffset;
    /**
     * Vertical shift of the header band drawn by drawItems; with flag 4096 it is eased like
     * primaryOffset and can reach minus the band height.
     */
    private int secondaryOffset;
    /**
     * Slide endpoints: [0] current target, [1] value when the slide began, [2] open value and [3]
     * collapsed value, the last two filled by layout.
     */
    private int[] offsets = new int[4];
    /**
     * Current scroll offset: 0 shows the top, and it grows more negative down to -maxScroll as
     * content moves up; drawing adds it to item positions.
     */
    private int scrollPos;
    /**
     * [0] is the scroll target and [1] the scroll value when the current ease began.
     */
    private int[] positions = new int[2];
    /**
     * Frame counter for gradual text drawing, -1 when off; paintExtra passes twice its value to
     * RichText.setDrawLimit.
     */
    private int cursorTimer;
    /**
     * Fill colour for panel bodies; loadMenuResources replaces it with a pixel sampled from
     * decorations[1].
     */
    private static int backgroundColor = 15262410; // 0xE8E2CA
    /**
     * Slide counter: set to 256 by slideToIndex and lowered by 32 in each update; 0 means no slide
     * runs.
     */
    private int scrollSpeed = 0;
    /**
     * Scroll ease counter, driven the same way as scrollSpeed by scrollToItem and nudgeScroll.
     */
    private int easeSpeed = 0;
    private int itemSpacing = 0;
    /**
     * Filled by layout. In wide mode this is the summed item width; otherwise it is the widest
     * item plus 8.
     */
    private int contentSize = 0;
    /**
     * Filled by layout. In wide mode this is the tallest item; otherwise it is the summed item
     * height plus 8, which the scroll thumb is scaled against.
     */
    private int viewportSize = 0;
    /**
     * How far scrollPos may go below 0; 0 when everything fits or the pinned flag is set.
     */
    private int maxScroll = 0;
    private int selectedIndex;
    /**
     * Page distance used by nudgeScroll and by navigate to choose between paging and moving the
     * selection.
     */
    private int scrollStep = 0;
    LayoutNode[] items = null;
    /**
     * RichText entry id drawn centred in the header band; -1 hides the band unless flag 32768 is
     * set.
     */
    private int focusHint = -1;
    /**
     * Result codes that the two soft key commands hand to openItem when the selected item has no
     * action of its own; -1 means none.
     */
    private int leftTarget = -1;
    private int rightTarget = -1;
    /**
     * Written by openItem and read by runModal, which returns pendingResult after the scene ends.
     */
    private LayoutNode pendingItem = null;
    private int pendingResult = -1;
    Drawable child = null;
    /**
     * Shared by every menu and null until loadMenuResources runs: [0] is drawn as the header band,
     * [1] as the caps around panel bodies, and [2] as the frame caps.
     */
    private static CharFont[] decorations = null;
    /**
     * Banner page shown for screenId 242 in moreGamesMode 2, cycled by the horizontal keys and
     * reset whenever a main menu entry is chosen.
     */
    private static int pageNumber = 0;
    /**
     * Main menu entries: openGroup turns each non-negative code into an item and each -1 into a
     * null slot that navigation and painting skip.
     */
    static final int[] commandCodes = {29, 38, 20, 3, -1, 27, -1, -1, 2};
    /**
     * Entries of the submenu shown by runStartup.
     */
    private static final int[] systemCommands = {21, 22, 23};
    static final int[] scrollCommands = {18, 19};
    /**
     * Option codes passed to runItems; every caller in this class treats a returned 18 as
     * acceptance.
     */
    static final int[] reverseScrollCommands = {19, 18};
    /**
     * Loaded once from "/title" by runMainMenu and then reused as the main menu child.
     */
    private static Drawable titleScreen = null;
    /**
     * Main menu selection kept across loop rounds and across runMainMenu calls.
     */
    private static int lastSelected = 0;
    /**
     * Set when update read a more-games URL; while true the horizontal keys leave pageNumber
     * alone, and either soft key target clears it.
     */
    private static boolean urlLaunched = false;
    /**
     * Row of the last chosen main menu entry; the value 242 switches layout, key handling and
     * painting to the more-games banner paths.
     */
    private static int screenId = 0;
    /**
     * Main menu instance, used as the parent when update opens a more-games choice.
     */
    private static MenuScreen currentMenu = null;

    static boolean hasDecorations() {
        return decorations != null;
    }

    /**
     * The progress amount i is split in three, and each of the three loading calls below gets i/3.
     */
    static void loadMenuResources(int i) {
        int part = i / 3;
        ResourceLoader loader = ResourceLoader.load("/menu", null, false, part);

        // Must be filled before any menu paints or lays out with a header, since drawItems and
        // availableHeight(true) read decorations[0] without a null check.
        decorations = new CharFont[3];
        loader.collectObjects(5, 0, decorations);

        if (decorations[1] != null) {
            // The body colour follows the sprite by sampling it through getPixel with the sprite's
            // size[3] - 1 as the last argument.
            backgroundColor = decorations[1].getPixel(1, 0, decorations[1].size[3] - 1);
        }

        Game.loadDialogIcons(part);
        Game.loadResources(part);
    }

    /**
     * Clears every flag before applying the given ones, so flags from an earlier use do not carry
     * over; a null array becomes empty so the loops still work. Selection is cleared and layout
     * runs at once, so callers select an item afterwards.
     */
    final void setItems(LayoutNode[] newItems, int focus, int leftLimit, int rightLimit, int flags, int spacing) {
        clearFlags();
        setFlag(flags, true);
        items = newItems != null ? newItems : new LayoutNode[0];
        focusHint = focus;
        leftTarget = leftLimit;
        rightTarget = rightLimit;
        itemSpacing = spacing;
        selectedIndex = -1;
        anchorIndex = hasAll(131072) ? 3 : 2;
        layout();
    }

    /**
     * Takes effect only at the next layout and only for stacked menus.
     */
    final void setPreferredSize(int left, int width) {
        preferredLeft = left;
        preferredWidth = width;
    }

    /**
     * Requires decorations to be loaded when withDecoration is true, because the header height is
     * subtracted.
     */
    private static int availableHeight(boolean withDecoration) {
        int available = GameScreen.height - GameScreen.mapHeight;
        if (withDecoration) {
            available -= decorations[0].size[3];
        }
        return available;
    }

    /**
     * Centres in the area below the header. With height 320, mapHeight 0, offsetY 0 and a 40 px
     * header: available is 280, so the centre is 0 + 140 + 40 = 180.
     */
    static int computeCenter(boolean withDecoration) {
        int center = GameScreen.offsetY + (availableHeight(withDecoration) >> 1);
        if (withDecoration) {
            center += decorations[0].size[3];
        }
        return center;
    }

    /**
     * Recomputes item sizes, extents, scroll limits and slide endpoints, then resets the scroll to
     * the top and reapplies anchor and selection. It ends by setting flag 128, which onEvent
     * checks to decide whether layout is needed again.
     */
    private void layout() {
        layoutStamp = GameScreen.screenModeChanges;
        GameScreen.loadMapHeight();
        boolean stacked = hasAll(16384);
        boolean wide;
        // The header band (flag 4096) is used for the wide strip, or whenever a header text exists
        // on a non-stacked menu.
        boolean focusVisible = (wide = hasAll(32768)) || focusHint != -1 && !stacked;
        setFlag(4096, focusVisible);
        int avail = availableHeight(focusVisible);

        // More-games banner mode 1, type 1 pushes the centre below the middle of the screen: with
        // height 320 it becomes 160 + 80 - 10 = 230.
        if (screenId == 242 && GameScreen.moreGamesMode == 1
                && GameScreen.moreGamesType == 1) {
            centerPos = (GameScreen.height >> 1) + (GameScreen.height >> 2) - 10;

        } else if (screenId == 242 && GameScreen.moreGamesMode == 2
                && GameScreen.moreGamesUrls[0] == null) {
            // Mode 2 without a pending URL uses 160 + 80 = 240 for a 320 px screen.
            centerPos = (GameScreen.height >> 1) + (GameScreen.height >> 2);

        } else {
            centerPos = computeCenter(focusVisible);
        }

        int top;
        // Stacked panels take their height from preferredWidth or half the screen; other menus
        // take the whole available height.
        if (stacked) {
            if (preferredLeft != 0) centerPos = preferredLeft;
            if (preferredWidth != 0) top = preferredWidth;
            else top = GameScreen.height / 2;
        } else {
            top = avail;
        }

        // Wide items are measured at full screen width, and the strip scrolls by however much
        // wider than the screen it is. scrollStep is 0 because update never calls navigate in this
        // mode.
        if (wide) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    items[i].layout(GameScreen.width);
                }
            }
            contentSize = totalExtent(true);
            viewportSize = contentLength(true);
            maxScroll = contentSize - GameScreen.width;
            if (maxScroll <= 0) maxScroll = 0;
            scrollStep = 0;
        } else {
            // List items are wrapped to a width 16 px narrower than the screen.
            int i = GameScreen.width - 16;
            if (focusHint >= 0 && focusVisible) {
                RichText.setEntryAttrs(focusHint, 0, 0);
            }
            for (int i1 = 0; i1 < items.length; i1++) {
                if (items[i1] != null) {
                    items[i1].layout(i);
                }
            }
            // The extra 8 px is the padding that paintExtra splits around the list, starting the
            // first item 4 px down.
            viewportSize = contentLength(false) + 8;
            contentSize = totalExtent(false) + 8;
            // Pinned menus never scroll. In stacked mode without a preferred height the panel fits
            // the content, capped at the available height: content 120 with 200 available gives
            // 120, and content 260 gives 200.
            boolean pinned = hasAll(524288);

            if (stacked) {
                if (pinned && preferredWidth == 0 && (top = viewportSize) > avail) top = avail;
                // The panel is never taller than its content and never negative.
                if (viewportSize < top) top = viewportSize;
                if (0 > top) top = 0;
            }

            // For example, content 300 in a 200 px panel gives maxScroll 100.
            maxScroll = viewportSize - top;
            if (maxScroll <= 0 || pinned) maxScroll = 0;
            // One page is the panel height less the padding and one line of font 0; a 200 px panel
            // with 16 px lines pages by 176.
            scrollStep = top - 8 - RichText.fontHeights[0];
        }

        scrollPos = 0;
        // Stacked panels open to full height and collapse to height 0; the header band collapses
        // to minus its own height, above its resting place.
        if (stacked) {
            int[] off = offsets;
            offsets[0] = top;
            off[2] = top;
            offsets[3] = 0;
        } else {
            primaryOffset = top;
        }
        if (focusVisible) {
            int[] off = offsets;
            offsets[0] = 0;
            off[2] = 0;
            offsets[3] = -decorations[0].size[3];
        } else {
            secondaryOffset = 0;
        }

        positions[0] = scrollPos;
        scrollSpeed = 0;
        easeSpeed = 0;
        // Gradual drawing restarts from frame 0 on every layout when flag 67108864 is set.
        cursorTimer = hasAll(67108864) ? 0 : -1;
        if (!hasAll(268435456)) setFocusIndex(anchorIndex);

        // Re-scrolls to the kept selection without easing; -1 leaves the scroll at the top.
        scrollToItem(selectedIndex, false);
        setFlag(128, true);
    }

    /**
     * Moves straight to offsets[index] and stops any slide in progress by zeroing scrollSpeed.
     */
    final void setFocusIndex(int index) {
        if (hasAll(16384)) primaryOffset = offsets[index];
        else if (hasAll(4096)) secondaryOffset = offsets[index];
        scrollSpeed = 0;
        anchorIndex = index;
    }

    /**
     * Stores the current value as the slide start and offsets[index] as the target, then lets
     * update interpolate over the following frames, at most 8 since the counter drops 32 per
     * frame.
     */
    private void slideToIndex(int index) {
        if (hasAll(16384)) offsets[1] = primaryOffset;
        else if (hasAll(4096)) offsets[1] = secondaryOffset;
        offsets[0] = offsets[index];
        scrollSpeed = 256;
        anchorIndex = index;
    }

    /**
     * Called after runModal. It clears both soft key slots, keeping a slot untouched under flag
     * 1048576 when its target is -1. With flag 262144 it also starts the collapse slide once, sets
     * flag 4194304 so update stops reading input, and runs the scene so the slide is seen.
     */
    final void updateCommands(int ignored, boolean withChild, boolean assignSlots) {

        boolean fixed = hasAll(1048576);

        if (assignSlots && (!fixed || leftTarget != -1)) {
            GameScreen.assignSlot(0, -1);
        }
        if (assignSlots && (!fixed || rightTarget != -1)) {
            GameScreen.assignSlot(1, -1);
        }

        if (!hasAll(4194304) && hasAll(262144)) {
            slideToIndex(3);
            setFlag(4194304, true);
            if (withChild) {
                runChild(40);
            }
        }

        // Key presses are discarded only when a result was recorded, so a selection keypress does
        // not reach the next screen.
        if (withChild && pendingResult != -1) {
            GameScreen.clearTapped();
        }
    }

    /**
     * Returns pendingResult, which stays -1 if the scene ends without openItem being called.
     */
    final int runModal(boolean waitForExit) {
        pendingResult = -1;

        // The layout may be stale if the screen mode changed while another screen was showing.
        if (layoutStamp != GameScreen.screenModeChanges) {
            layout();
        }
        // Clears the collapse state left by an earlier updateCommands, so an instance can be run
        // again, as the main menu loop does.
        setFlag(4194304, false);

        // Under flag 131072 the panel slides open from the anchor setItems chose (offsets[3]);
        // otherwise it jumps open.
        if (hasAll(131072)) slideToIndex(2);
        else setFocusIndex(2);

        if (waitForExit) {
            // Drops keys still marked as tapped from the previous screen so they do not act in the
            // first frame.
            GameScreen.clearTapped();
            runChild(40);
        }
        return pendingResult;
    }

    /**
     * Sets the child's flag 64 only if it was clear and clears it again afterwards, so a flag the
     * child already had survives. A MenuScreen child with flag 64 skips key handling in its
     * update.
     */
    private void runChild(int ticks) {
        int clearChildFlag;
        if ((clearChildFlag = (child != null && !child.hasAll(64) ? 1 : 0)) != 0) {
            child.setFlag(64, true);
        }

        boolean savedRepeat = GameScreen.keyRepeat;
        // Key repeat is on unless flag 33554432 is set, and the previous setting is restored for
        // whatever runs next.
        GameScreen.keyRepeat = !hasAll(33554432);
        GameScreen.runScene(this, 40, 1, 0);
        GameScreen.keyRepeat = savedRepeat;

        if (clearChildFlag != 0) child.setFlag(64, false);
    }

    /**
     * Records the chosen item and code for runModal, clears the soft keys, waits 40 ms, then sets
     * flag 1 to end the running scene.
     */
    final void openItem(LayoutNode item, int result) {
        pendingItem = item;
        pendingResult = result;
        GameScreen.clearSlots();
        GameScreen.waitFrame(40L);
        setFlag(1, true);
    }

    final LayoutNode getSelectedItem() {
        if (selectedIndex >= 0) return items[selectedIndex];
        return null;
    }

    final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Deactivates the old selection first. Only an item carrying flag 131072 can take the
     * selection; a negative index or null slot clears it. With animate true the scroll eases to
     * the item instead of jumping.
     */
    final void select(int index, boolean animate) {
        if (selectedIndex >= 0) {
            items[selectedIndex].setActive(false);
        }

        if (index >= 0 && items[index] != null) {
            if (!items[index].hasAll(131072)) return;
            items[index].setActive(true);
            selectedIndex = index;
            scrollToItem(index, animate);

            if (this == GameScreen.currentScene) return;
        } else {
            selectedIndex = -1;
        }
    }

    /**
     * Returns how far positions[0] must move for the item to be visible, or 0 when it already is
     * or the slot is null.
     */
    private int computeItemOffset(int index) {
        int offset = 0;

        if (items[index] != null) {
            boolean wide;
            int span;
            int size;

            if (wide = hasAll(32768)) {
                span = GameScreen.width;
                size = items[index].getWidth();
            } else {
                // The list span is the open panel height minus the 8 px padding.
                span = (hasAll(16384) ? offsets[2] : primaryOffset) - 8;
                size = items[index].getHeight();
            }

            boolean horizontal = wide;
            int limit = index;
            MenuScreen menu = this;
            int sum = 0;

            // Sums earlier non-null extents with spacing between them but not before the first:
            // heights 20 and 30 with spacing 4 put item 2 at 54.
            for (int prev = 0; prev < limit; prev++) {
                if (menu.items[prev] != null) {
                    if (sum != 0) sum += menu.itemSpacing;
                    sum += horizontal ? menu.items[prev].getWidth() : menu.items[prev].getHeight();
                }
            }

            // Item start relative to the visible area at the current target.
            int start = positions[0] + sum;

            if (hasAll(256)) {
                // Flag 256 centres the item: span 100, size 20, spacing 4, index 2 and start 54
                // give 40 - 4 - 54 = -18.
                offset = (span - size >> 1) - (index == 0 ? 0 : itemSpacing) - start;
            } else {
                int limit2 = span;
                // An item that starts inside the view and fits only moves if it runs past the end:
                // span 100, size 20 and start 90 give room 80 and offset -10.
                if (start >= 0 && size <= limit2) {
                    int room = limit2 - size;
                    if (start > room) offset = room - start;
                } else {
                    // An item above the view or taller than it is aligned to the top.
                    offset = -start;
                }
            }
        }
        return offset;
    }

    /**
     * With immediate true the move eases from the current scrollPos over later frames; with false
     * scrollPos jumps straight to the target. A negative index does nothing.
     */
    private void scrollToItem(int index, boolean immediate) {
        if (index >= 0) {
            int delta = computeItemOffset(index);
            int target = positions[0];

            // Flag 1024 without flag 32768 leaves the target where it is.
            if (hasAll(1024)) {
                if (hasAll(32768)) {
                    // In a wrapping strip the move may go the other way round: with contentSize
                    // 300, delta 250 has wrap -50, and the shorter -50 is used.
                    int wrap = delta < 0 ? delta + contentSize : delta - contentSize;

                    if (Math.abs(delta) < Math.abs(wrap)) target += delta;
                    else target += wrap;

                    // Keeps the target within one strip length below 0, shifting scrollPos by the
                    // same amount so the eased motion and the drawn position (scrollPos modulo
                    // contentSize) do not jump.
                    if (target < -contentSize) {
                        target += contentSize;
                        scrollPos += contentSize;
                    } else if (target > 0) {
                        target -= contentSize;
                        scrollPos -= contentSize;
                    }
                }
            } else if ((target += delta) < -maxScroll) {
                target = -maxScroll;
            } else if (target > 0) {
                target = 0;
            }

            positions[1] = scrollPos;
            positions[0] = target;

            if (immediate) {
                easeSpeed = 256;
            } else {
                scrollPos = target;
            }
        }
    }

    /**
     * Pages by scrollStep, clamped to the scroll range. true moves toward -maxScroll (later
     * content) and false toward 0; it does nothing when the content fits.
     */
    private void nudgeScroll(boolean backward) {
        if (maxScroll > 0) {
            int pos = positions[0];
            int next;

            if (backward) {
                if ((next = pos - scrollStep) < -maxScroll) {
                    next = -maxScroll;
                }
            } else if ((next = pos + scrollStep) > 0) {
                next = 0;
            }

            positions[1] = scrollPos;
            positions[0] = next;
            easeSpeed = 256;
        }
    }

    /**
     * Used by the horizontal keys in wide mode: it selects the next or previous item carrying flag
     * 131072, wrapping to the far end only under flag 512, and otherwise leaves the selection
     * unchanged.
     */
    private void moveFocus(boolean forward) {
        int index;
        if (forward) {
            for (index = selectedIndex + 1; index < items.length; ++index) {
                if (items[index] != null && items[index].hasAll(131072)) {
                    break;
                }
            }

            if (index < items.length && items[index] != null) {
                select(index, true);
            } else if (hasAll(512)) {
                int wrapIndex;
                for (wrapIndex = 0; wrapIndex < items.length; ++wrapIndex) {
                    if (items[wrapIndex] != null && items[wrapIndex].hasAll(131072)) {
                        break;
                    }
                }

                if (wrapIndex < items.length && items[wrapIndex] != null) {
                    select(wrapIndex, true);
                }
            }
        } else {
            for (index = selectedIndex - 1; index >= 0; --index) {
                if (items[index] != null && items[index].hasAll(131072)) {
                    break;
                }
            }

            if (index >= 0 && items[index] != null) {
                select(index, true);
            } else if (hasAll(512)) {
                int wrapIndex;
                for (wrapIndex = items.length - 1; wrapIndex >= 0; --wrapIndex) {
                    if (items[wrapIndex] != null && items[wrapIndex].hasAll(131072)) {
                        break;
                    }
                }

                if (wrapIndex >= 0 && items[wrapIndex] != null) {
                    select(wrapIndex, true);
                }
            }
        }
    }

    /**
     * Vertical key handling for lists. Unless flag 8192 is set, an item at least a page away
     * (scrollStep 176, offset -200) makes the view page toward it instead of selecting it. With no
     * selectable item left, the view pages until the end is reached and only then wraps under flag
     * 512.
     */
    private void navigate(boolean forward) {
        int index;
        if (forward) {
            for (index = selectedIndex + 1; index < items.length; ++index) {
                if (items[index] != null && items[index].hasAll(131072)) {
                    break;
                }
            }

            if (index < items.length && items[index] != null) {
                int delta = computeItemOffset(index);
                if (!hasAll(8192) && Math.abs(delta) >= scrollStep) {
                    nudgeScroll(forward);
                } else {
                    select(index, true);
                }
            } else if (positions[0] > -maxScroll) {
                nudgeScroll(forward);
            } else if (hasAll(512)) {
                int wrapIndex;
                for (wrapIndex = 0; wrapIndex < items.length; ++wrapIndex) {
                    if (items[wrapIndex] != null && items[wrapIndex].hasAll(131072)) {
                        break;
                    }
                }

                if (wrapIndex < items.length && items[wrapIndex] != null) {
                    select(wrapIndex, true);
                }
            }
        } else {
            for (index = selectedIndex - 1; index >= 0; --index) {
                if (items[index] != null && items[index].hasAll(131072)) {
                    break;
                }
            }

            if (index >= 0 && items[index] != null) {
                int delta = computeItemOffset(index);
                if (!hasAll(8192) && Math.abs(delta) >= scrollStep) {
                    nudgeScroll(forward);
                } else {
                    select(index, true);
                }
            } else if (positions[0] < 0) {
                nudgeScroll(forward);
            } else if (hasAll(512)) {
                int wrapIndex;
                for (wrapIndex = items.length - 1; wrapIndex >= 0; --wrapIndex) {
                    if (items[wrapIndex] != null && items[wrapIndex].hasAll(131072)) {
                        break;
                    }
                }

                if (wrapIndex >= 0 && items[wrapIndex] != null) {
                    select(wrapIndex, true);
                }
            }
        }
    }

    /**
     * true sums item widths with spacing (the strip length); false gives the widest item.
     */
    private int totalExtent(boolean stacked) {
        int total = 0;

        for (int index = 0; index < items.length; ++index) {
            if (items[index] != null) {
                int size = items[index].getWidth();
                if (stacked) {
                    if (total != 0) total += itemSpacing;
                    total += size;
                } else if (size > total) {
                    total = size;
                }
            }
        }

        return total;
    }

    /**
     * true gives the tallest item; false sums heights with spacing, so heights 20, 30, null, 10
     * with spacing 4 give 68.
     */
    private int contentLength(boolean widest) {
        int total = 0;

        for (int index = 0; index < items.length; ++index) {
            if (items[index] != null) {
                int size = items[index].getHeight();
                if (widest) {
                    if (size > total) {
                        total = size;
                    }
                } else {
                    if (total != 0) total += itemSpacing;
                    total += size;
                }
            }
        }

        return total;
    }

    /**
     * Per-frame step in this order: relayout if needed, child update, slide and scroll easing,
     * then input, which is skipped while collapsing.
     */
    final void update() {
        if (layoutStamp != GameScreen.screenModeChanges) {
            layout();
        }

        MenuScreen menu = this;
        if (child != null) {
            menu.child.update();
        }

        // Idleness is taken before this frame's slide step, so the end of a collapse is reported
        // one frame after the slide stops.
        int idle = scrollSpeed == 0 ? 1 : 0;
        if (scrollSpeed > 0) {
            scrollSpeed -= 32;
            if (scrollSpeed < 0) scrollSpeed = 0;

            int weight;
            // The weight falls as the counter falls; the value moves from start to target as
            // (start*weight + target*(256-weight))>>8, so start 0, target 100 and weight 128 give
            // 50. A zero weight ends the animation.
            if ((weight = scrollSpeed == 256 ? 256 : computeScaleLong((long) scrollSpeed)) == 0) scrollSpeed = 0;

            if (hasAll(16384)) {
                // In stacked mode the slide also ends once primaryOffset already equals its
                // target.
                int moved = 1;
                if (primaryOffset != offsets[0]) {
                    primaryOffset = (offsets[1] * weight + offsets[0] * (256 - weight)) >> 8;
                    moved = (primaryOffset == offsets[0]) ? 1 : 0;
                }
                if (moved != 0) scrollSpeed = 0;
            } else if (hasAll(4096) && secondaryOffset != offsets[0]) {
                secondaryOffset = (offsets[1] * weight + offsets[0] * (256 - weight)) >> 8;
                if (secondaryOffset == offsets[0]) scrollSpeed = 0;
            }
        }

        // Scroll easing uses the same interpolation between positions[1] and positions[0].
        if (easeSpeed > 0) {
            easeSpeed -= 32;
            if (easeSpeed < 0) easeSpeed = 0;

            int weight;
            if ((weight = easeSpeed == 256 ? 256 : computeScaleLong((long) easeSpeed)) == 0) easeSpeed = 0;

            if (scrollPos != positions[0]) {
                scrollPos = (positions[1] * weight + positions[0] * (256 - weight)) >> 8;
                if (scrollPos == positions[0]) easeSpeed = 0;
            }
        }

        if (!hasAll(4194304)) {
            for (int index = 0; index < items.length; ++index) {
                if (items[index] != null) {
                    // Each item sees input before the menu's own keys and may finish the menu
                    // through openItem.
                    items[index].handleInput(this);
                }
            }

            // Counting stops just below Integer.MAX_VALUE, so the counter cannot wrap negative and
            // turn gradual drawing off.
            if (cursorTimer >= 0 && cursorTimer < Integer.MAX_VALUE) {
                ++cursorTimer;
            }

            boolean wide = hasAll(32768);
            if (!hasAll(64)) {
                int keys;
                if ((keys = GameScreen.getTappedKeys()) != 0) {
                    // While gradual drawing runs and paintExtra has not yet set flag 134217728,
                    // these keys only set cursorTimer to -1, so the next paint draws the whole
                    // text, instead of acting.
                    if (cursorTimer >= 0 && !hasAll(134217728) &&
                            (keys & 301990720) != 0) {
                        cursorTimer = -1;
                    } else if ((keys & 33555200) != 0) {
                        // Without a left target, the more-games type 0 page fetches its URL from
                        // an application property named after the page number plus the upper-cased
                        // first two letters of the locale name, with the name without locale as
                        // fallback.
                        if (leftTarget != -1) {
                            urlLaunched = false;
                            openItem(selectedIndex < 0 ? null : items[selectedIndex], leftTarget);
                        } else if (screenId == 242 &&
                                GameScreen.moreGamesMode == 2 &&
                                GameScreen.moreGamesType == 0) {
                            urlLaunched = true;
                            GameScreen.moreGamesUrls[0] = GameScreen.readProperty(
                                    "GMG-URL" + (pageNumber + 1) + "-" + RichText.getLocaleName().substring(0, 2).toUpperCase(),
                                    ("GMG-URL" + (pageNumber + 1)),
                                    false);

                            // screenId is 242 in this branch, so index 0 is used; the URL is
                            // cleared afterwards so paintExtra returns to page display.
                            runDialogChoice(currentMenu, 0,
                                    screenId == 242 ? 0 : 1);
                            GameScreen.moreGamesUrls[0] = null;
                        }

                    } else if ((keys & 1024) != 0) {
                        if (rightTarget != -1) {
                            urlLaunched = false;
                            openItem(selectedIndex < 0 ? null : items[selectedIndex], rightTarget);
                        }
                    } else if ((keys & 268435520) != 0) {
                        // Vertical keys work only in list mode; the wide strip uses the horizontal
                        // keys instead.
                        if (!wide) {
                            navigate(true);
                        }
                    } else if ((keys & 4194306) != 0) {
                        if (!wide) navigate(false);
                    } else if ((keys & 67108896) != 0) {
                        // Horizontal keys move the strip selection, report -12 or -13 under flags
                        // 16777216 or 8388608, or cycle the more-games page through 0..2 for type
                        // 0 and 0..3 otherwise, matching the "n / 3" and "n / 4" counters drawn by
                        // paintExtra.
                        if (wide) moveFocus(true);
                        else if (hasAll(16777216)) {
                            openItem(selectedIndex < 0 ? null : items[selectedIndex], -12);
                        } else if (screenId == 242 &&
                                GameScreen.moreGamesMode == 2 &&
                                !urlLaunched) {
                            if (GameScreen.moreGamesType == 0) {
                                if (pageNumber >= 2) {
                                    pageNumber = 0;
                                } else pageNumber++;
                            } else {
                                if (pageNumber >= 3) {
                                    pageNumber = 0;
                                } else pageNumber++;
                            }
                        }
                    } else if ((keys & 16777220) != 0) {
                        if (wide) moveFocus(false);
                        else if (hasAll(8388608)) {
                            openItem(selectedIndex < 0 ? null : items[selectedIndex], -13);
                        } else if (screenId == 242 &&
                                GameScreen.moreGamesMode == 2 &&
                                !urlLaunched) {
                            if (GameScreen.moreGamesType == 0) {
                                if (pageNumber <= 0) {
                                    pageNumber = 2;
                                } else pageNumber--;
                            } else {
                                if (pageNumber <= 0) {
                                    pageNumber = 3;
                                } else pageNumber--;
                            }
                        }
                    }
                }

                // Soft key slots are refreshed every frame from the selected item's own actions,
                // falling back to leftTarget and rightTarget. Under flag 1048576 a -1 leaves the
                // slot as it was.
                boolean fixed = hasAll(1048576);
                int command;

                if (selectedIndex >= 0 &&
                        items[selectedIndex].getPrimaryAction() != -1) {
                    command = items[selectedIndex].getPrimaryAction();
                } else {
                    command = leftTarget;
                }

                if (!fixed || command != -1) {
                    GameScreen.assignSlot(0, command);
                }
                // When either slot carries -23, key bit 262144 also delivers -23.
                int backFlag = 0 | (command == -23 ? 1 : 0);

                int secondary;
                if (selectedIndex >= 0 &&
                        items[selectedIndex].getSecondaryAction() != -1) {
                    secondary = items[selectedIndex].getSecondaryAction();
                } else {
                    secondary = rightTarget;
                }

                if (!fixed || secondary != -1) {
                    GameScreen.assignSlot(1, secondary);
                }

                if ((backFlag | (secondary == -23 ? 1 : 0)) != 0 &&
                        (keys & 262144) != 0) {
                    openItem(selectedIndex < 0 ? null : items[selectedIndex], -23);
                }
            }
        } else if (idle != 0) {
            // After a collapse slide has finished, flag 1 ends the scene as openItem would, with
            // pendingResult left as it was.
            setFlag(1, true);
        }
    }

    final void paint(Graphics graphics) {
    }

    /**
     * Draws a body of the given height with decorations[1] caps above and below, filled with
     * backgroundColor. With clip true, a body tall enough for both caps also leaves the clip
     * narrowed to the area for later painting.
     */
    static void drawScrollbar(Graphics graphics, int y, int height, boolean clip) {
        int remaining = height;
        int drawY = y;
        int clipped = 0;

        if (decorations != null && decorations[1] != null) {
            short capSize = decorations[1].size[3];
            // A body shorter than two caps is clipped and the caps are centred by half the
            // shortfall: height 20 with 16 px caps gives remaining -12, so the caps start 6 px
            // above y.
            if ((remaining -= capSize << 1) < 0) {
                GameScreen.pushClipRect(graphics, GameScreen.offsetX, y,
                        GameScreen.width, height);
                clipped = 1;
                drawY += remaining >> 1;
                remaining = 0;
            }

            decorations[1].paintTiled(graphics, GameScreen.offsetX, drawY, 1, 0, 0, 1);
            drawY += capSize;
            decorations[1].paintTiled(graphics, GameScreen.offsetX, drawY + remaining, 2, 0, 0, 1);

            if (clipped != 0) {
                GameScreen.popClip(!clip ? graphics : null, true);
            }
        }

        if (remaining > 0) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(GameScreen.offsetX, drawY, GameScreen.width, remaining);
        }

        if (clip && clipped == 0) {
            GameScreen.intersectClip(graphics, GameScreen.offsetX, y, GameScreen.width, height);
        }
    }

    /**
     * The frame caps from decorations[2] sit just outside the area, one above y and one below y +
     * height.
     */
    static void drawFrame(Graphics graphics, int y, int height, boolean clip) {
        if (decorations != null && decorations[2] != null) {
            short capSize = decorations[2].size[3];
            decorations[2].paintTiled(graphics, GameScreen.offsetX, y - capSize, 1, 0, 0, 1);
            decorations[2].paintTiled(graphics, GameScreen.offsetX, y + height, 1, 0, 0, 1);
        }
        drawScrollbar(graphics, y, height, clip);
    }

    /**
     * Paints the header band at offsetY + secondaryOffset, then either the horizontal strip or the
     * header text, and returns the y just below the band.
     */
    private int drawItems(Graphics graphics) {
        int y = GameScreen.offsetY + secondaryOffset;
        decorations[0].paintTiled(graphics, GameScreen.offsetX, y, 1, 0, 0, 1);

        if (hasAll(32768)) {
            // Java remainder keeps the sign, so scrollPos -50 with contentSize 300 starts at -50,
            // while a positive 40 becomes 40 - 300 = -260, keeping the start at or left of
            // offsetX.
            int x = GameScreen.offsetX + scrollPos % contentSize;
            if (scrollPos > 0) x -= contentSize;

            int leftEdge = 0;
            int rightEdge = 0;

            // Strip items are centred vertically in the band using the tallest item height.
            int textY = (decorations[0].size[3] - viewportSize >> 1) + y;
            boolean wrap = hasAll(1024);

            // A wrapping strip keeps cycling through the items until x passes the right clip edge.
            for (int index = 0; index < items.length || wrap; index++) {
                if (index == items.length) index = 0;
                if (items[index] == null) continue;

                int itemWidth = items[index].getWidth();

                // An item with flag 262144 marks edges, and frame 2 of decorations[0] is drawn
                // against those edges when they fall inside the screen.
                if (items[index].hasAll(262144)) {
                    leftEdge = x;
                    rightEdge = x + itemWidth;
                }

                // Items entirely left of the clip are skipped, and drawing stops at the first item
                // starting at or beyond the right clip edge.
                if (x + itemWidth > GameScreen.clipX) {
                    if (x >= GameScreen.clipRight) break;

                    int drawX = x;
                    if (items[index].hasAll(16384)) {
                        drawX += items[index].getWidth() >> 1;
                    }

                    items[index].paintWithListener(graphics, drawX, textY, this);
                }

                x += itemWidth + itemSpacing;
            }

            if (leftEdge > GameScreen.offsetX) {
                decorations[0].paintTiled(graphics, leftEdge, y, 2, 0, -20, 1);
            }

            if (rightEdge < GameScreen.right) {
                decorations[0].paintTiled(graphics, rightEdge, y, 2, 0, 20, 1);
            }
        } else {
            // Without a strip, the header text entry is drawn centred horizontally and vertically
            // within the band.
            int textY = (decorations[0].size[3] - RichText.heightOf(focusHint) >> 1) + y;
            RichText.drawEntry(graphics, focusHint, GameScreen.centerX, textY, true, 0);
        }

        return y + decorations[0].size[3];
    }

    /**
     * Paints child, header or title frame, panel body, scroll track and list items in an order set
     * by the flags.
     */
    final void paintExtra(Graphics graphics) {
        boolean wide = hasAll(32768);
        // Top of the panel in screen coordinates.
        int top = centerPos - (primaryOffset >> 1);
        MenuScreen menu = this;
        Graphics canvas = graphics;

        Drawable sub = null;
        int childFirst = 1;
        boolean titleMode = false;
        int itemsVisible = 0;
        int drawTop = GameScreen.offsetY;
        int bottomLimit = GameScreen.bottom;

        if (menu != null) {
            titleMode = menu.hasAll(16384);
            itemsVisible = !menu.hasAll(32768) && menu.focusHint == -1 ? 0 : 1;
            sub = menu.child;
            // childFirst 1 (flag 2048 outside title mode) paints the child after the panel body; 0
            // paints it first, underneath the menu.
            childFirst = !titleMode && menu.hasAll(2048) ? 1 : 0;
        }

        // In title mode the child's paintExtra is painted as well.
        if (childFirst == 0 && sub != null) {
            sub.paint(canvas);

            if (titleMode) {
                sub.paintExtra(canvas);
            }
        }

        if (titleMode) {
            drawTop = menu.centerPos - (menu.primaryOffset >> 1);

            // Banner mode 1 fills the screen with the body colour, centres the banner image
            // horizontally just below the header height, draws title entry 242 in the header area,
            // and paints a backgroundLayer frame at the next slot position.
            if (screenId == 242 &&
                    GameScreen.moreGamesMode == 1 &&
                    GameScreen.moreGamesType == 1 &&
                    GameScreen.hasBannerImage &&
                    GameScreen.bannerImage != null) {
                int imageX = GameScreen.width / 2 - GameScreen.bannerImage.getWidth() / 2;
                short imageY = decorations[0].size[3];
                canvas.setColor(15262410);
                canvas.fillRect(0, 0, GameScreen.width, GameScreen.height);
                canvas.drawImage(GameScreen.bannerImage, imageX, imageY, 0);
                int textY = (decorations[0].size[3] - RichText.heightOf(242) >> 1);
                RichText.drawEntry(canvas, 242, GameScreen.centerX, textY, true, 0);
                GameScreen.clearSlots();
                GameScreen.backgroundLayer.paintFrame(canvas,
                        GameScreen.nextSlotX, GameScreen.nextSlotY,
                        2, 0);
            }

            // Mode 2 shows the banner image for pageNumber in the same way, inside the framed
            // panel.
            if (screenId == 242 && GameScreen.moreGamesMode == 2) {
                if (GameScreen.bannerImages[pageNumber] != null) {
                    int imageX = GameScreen.width / 2 - GameScreen.bannerImages[pageNumber].getWidth() / 2;
                    short imageY = decorations[0].size[3];

                    canvas.setColor(15262410);
                    canvas.fillRect(0, 0, GameScreen.width, GameScreen.height);
                    canvas.drawImage(GameScreen.bannerImages[pageNumber], imageX, imageY, 0);

                    int textY = (decorations[0].size[3] - RichText.heightOf(242) >> 1);
                    RichText.drawEntry(canvas, 242, GameScreen.centerX, textY, true, 0);

                    drawFrame(canvas, drawTop, menu.primaryOffset, false);
                    // While no URL is pending, a page counter is drawn between two arrows a
                    // quarter panel height above centre: centerPos 240 and primaryOffset 80 put it
                    // at y 220.
                    if (GameScreen.moreGamesUrls[0] == null) {
                        if (GameScreen.moreGamesType == 0) {
                            GameScreen.clearSlots();
                            GameScreen.backgroundLayer.paintFrame(canvas, 0, GameScreen.nextSlotY,
                                    1, 0);
                            GameScreen.backgroundLayer.paintFrame(canvas,
                                    GameScreen.nextSlotX, GameScreen.nextSlotY,
                                    2, 0);

                            GameScreen.moreGamesBanners[0] =
                                    new RichText((pageNumber + 1) + " / " + 3);
                        } else {
                            GameScreen.moreGamesBanners[0] =
                                    new RichText((pageNumber + 1) + " / " + 4);
                        }

                        GameScreen.moreGamesBanners[0].draw(canvas, GameScreen.width / 2,
                                (menu.centerPos - (menu.primaryOffset >> 2)),
                                true, 30);
                        canvas.setColor(0xA99F7F);
                        Drawable.fillArrow(canvas, 3, GameScreen.width / 2 - 25,
                                (menu.centerPos - (menu.primaryOffset >> 2) + 3),
                                5);
                        Drawable.fillArrow(canvas, 1, GameScreen.width / 2 + 20,
                                (menu.centerPos - (menu.primaryOffset >> 2) + 3),
                                5);
                    }

                    // The counter text is cleared after each paint, so runDialogChoice finds the
                    // slot empty and puts a blank placeholder there.
                    GameScreen.moreGamesBanners[0] = null;
                }
            } else {
                drawFrame(canvas, drawTop, menu.primaryOffset, false);
            }
        } else if (itemsVisible != 0) {
            drawTop = menu.drawItems(canvas);
        }

        // The body fill runs from the bottom of the header or from the screen top down to the
        // screen bottom, except in title mode or when the child was already painted underneath.
        if (!titleMode && (childFirst != 0 || sub == null) && drawTop < bottomLimit) {
            drawScrollbar(canvas, drawTop, bottomLimit - drawTop, false);
        }

        if (childFirst != 0 && sub != null) {
            sub.paint(canvas);
        }

        // Vertical list items and the scroll track are drawn only outside wide mode.
        if (!wide) {
            int centerX = GameScreen.centerX;
            int drawWidth = GameScreen.width;
            int leftX = GameScreen.offsetX + 4;

            // A scrollable list gives up 8 px on the right for the track.
            if (maxScroll > 0) {
                centerX -= 4;
                drawWidth -= 8;

                int trackLen;
                // The track spans the panel height minus 18 and is drawn only if that is positive.
                if ((trackLen = primaryOffset - 2 - 16) > 0) {
                    int trackX = GameScreen.right - 7 - 1;
                    int trackY = top + 8 + 1;
                    canvas.setColor(0xA99F7F);

                    int wobble;
                    // The arrow offset cycles 2, 1, 0, 1, 2, 3 as shakeCounter advances by twos.
                    if ((wobble = ((GameScreen.shakeCounter >> 1) % 6) - 2) < 0) {
                        wobble = -wobble;
                    }

                    int arrowH = wobble;
                    int arrowX = trackX + 2;

                    // The upper arrow appears when content is above the view, and the lower arrow
                    // when content remains below.
                    if (scrollPos < 0) {
                        int arrowTopY = trackY - 4 - wobble - 1;
                        Drawable.fillArrow(canvas, 5, trackX, arrowTopY, 4);
                        canvas.fillRect(arrowX, arrowTopY + 4, 3, arrowH);
                    }

                    if (scrollPos > -maxScroll) {
                        int arrowBottomY = trackY + trackLen + wobble + 1;
                        Drawable.fillArrow(canvas, 6, trackX, arrowBottomY, 4);
                        canvas.fillRect(arrowX, arrowBottomY - wobble, 3, arrowH);
                    }

                    int thumbH;
                    // Thumb length scales with the visible share: track 100 and content 400 give
                    // 25 - 2 = 23, with a minimum of 1.
                    if ((thumbH = trackLen * trackLen / viewportSize - 2) <= 0) thumbH = 1;

                    canvas.fillRect(trackX, trackY, 7, trackLen);

                    trackX += 1;
                    trackY += 1;
                    trackLen -= 2;

                    // scrollPos 0 puts the thumb at the track top and -maxScroll at the bottom:
                    // inner track 98, thumb 23, scrollPos -100 and maxScroll 200 give 75 * 100 /
                    // 200 = 37 px down.
                    int thumbY = trackY - scrollPos * (trackLen - thumbH) / maxScroll;
                    canvas.setColor(0xC6BEA4);

                    int above = thumbY - trackY;
                    canvas.fillRect(trackX, trackY, 5, above - 1);
                    canvas.fillRect(trackX, thumbY + thumbH + 1, 5, trackLen - above - thumbH - 1);
                    canvas.setColor(GameScreen.shakeOffsetX == 0 ? 15262410 : 15986917);

                    canvas.fillRect(trackX, thumbY, 5, thumbH);
                }
            }

            int itemTop;
            // Content that fits is centred on centerPos unless flag 65536 is set; otherwise the
            // list starts at the panel top.
            if (maxScroll == 0 && !hasAll(65536)) {
                itemTop = centerPos - (viewportSize >> 1);
            } else {
                int span = hasAll(16384) ? offsets[2] : primaryOffset;
                itemTop = centerPos - (span >> 1);
            }

            // Items are clipped to the panel, narrowed when the track is shown.
            GameScreen.pushClipRect(canvas, GameScreen.offsetX, top, drawWidth, primaryOffset);

            if (cursorTimer >= 0) RichText.setDrawLimit(cursorTimer << 1);

            // The 4 px is the top half of the padding added in layout.
            int cursorY = scrollPos + itemTop + 4;

            for (int index = 0; index < items.length; ++index) {
                if (items[index] == null) {
                    continue;
                }

                int itemHeight = items[index].getHeight();
                // Items above the clip are skipped, and drawing stops at the first item starting
                // at or below the clip bottom.
                if (cursorY + itemHeight > GameScreen.clipY) {
                    if (cursorY >= GameScreen.clipBottom) {
                        break;
                    }

                    int drawX;
                    if (items[index].hasAll(16384)) {
                        drawX = centerX;
                    } else {
                        drawX = leftX;
                    }

                    items[index].paintWithListener(canvas, drawX, cursorY, this);
                }

                cursorY += itemHeight + itemSpacing;
            }

            if (cursorTimer >= 0) {
                // When RichText reports more than 2 of the draw limit left after all items, flag
                // 134217728 is set, and from then on the keys checked in update act normally. The
                // limit is reset so other text draws in full.
                if (RichText.getRemainingLimit() > 2) {
                    setFlag(134217728, true);
                }
                RichText.setDrawLimit(-1);
            }

            GameScreen.popClip(canvas, true);
        }
    }

    final int getWidth() {
        if (child != null) {
            return child.getWidth();
        }
        return 0;
    }

    final int getHeight() {
        if (child != null) {
            return child.getHeight();
        }
        return 0;
    }

    /**
     * Passes the event to every item, then to the child, and relays when this menu or any item
     * lacks flag 128 or the event is 3 or 5. Events 0 and 1 play a sound and event 2 vibrates.
     * extra is added to the progress count last.
     */
    final void onEvent(int event, int arg, int extra) {
        int relayout = !hasAll(128) ? 1 : 0;
        for (int index = 0; index < items.length; ++index) {
            if (items[index] != null) {
                items[index].propagateSelection(event, arg, 0);
                relayout |= !items[index].hasAll(128) ? 1 : 0;
            }
        }

        if (event == 5) {
            relayout = 1;
        } else if (event == 3) {
            relayout = 1;
        } else if (event == 2) {
            GameScreen.vibrate(500);
        } else if (event == 0 || event == 1) {
            SoundPlayer.requestPlay(655385, 1040);
        }

        if (child != null) {
            child.onEvent(event, arg, 0);
        }

        if (relayout != 0) {
            layout();
        }

        GameScreen.addProgress(extra);
    }

    final void openGroup(int[] codes, int focus, int rightLimit, int flags) {
        // Caller flag 32768 adds 67108864 to every created item.
        int extra = ((flags & 32768) != 0 ? 67108864 : 0);
        LayoutNode[] nodes;
        int baseFlags = extra | 131072 | 16384;
        int[] codeList = codes;
        nodes = new LayoutNode[codes.length];
        for (int index = 0; index < codeList.length; ++index) {
            int slot = index;
            if (codeList[index] >= 0) {
                nodes[slot] = new LayoutNode();
                nodes[slot].setInput(codeList[index], codeList[index], baseFlags);
            } else {
                nodes[slot] = null;
            }
        }
        // leftTarget -24 is the code every runner reads as a chosen entry, and rightLimit serves
        // as the right soft key result. Flags 8192 and 512 make navigation select instead of page,
        // and wrap at the ends.
        setItems(nodes, -1, -24, rightLimit,
                flags | 8192 | 512, 0);
        select(0, false);
    }

    /**
     * Shows the main menu until an entry ends it and returns that entry's code, or 2 when the
     * right soft key (-22) exit was confirmed.
     */
    static int runMainMenu(boolean showTitle) {
        int flags = 0;
        if (showTitle) flags |= 131072;

        int noDecorations = !hasDecorations() ? 1 : 0;
        int noTitle = (titleScreen != null ? 1 : 0) == 0 ? 1 : 0;
        int totalSize = GameScreen.startProgress(false);

        if (noDecorations != 0 || noTitle != 0) {
            // Loading takes three quarters of the progress total, halved when both parts are
            // missing: a total of 400 gives 300, or 150 when both load.
            int inset = totalSize - (totalSize >> 2);

            if (noDecorations != 0) {
                if (noTitle != 0) inset >>= 1;
                loadMenuResources(inset);
            }

            if (noTitle != 0) {
                ResourceLoader titleLoader = ResourceLoader.load("/title", null, false, inset);
                CharFont titleFont;
                if ((titleFont = titleLoader.getSprite(0)) != null) {
                    titleScreen = new AnimatedSprite(titleFont);
                    titleScreen.setFlag(32, true);
                }
            }
        }

        GameScreen.collectGarbage();
        GameScreen.endProgress(false);
        GameScreen.startFade();

        GameScreen.followTarget = null;
        MenuScreen menu;
        // Kept in currentMenu so update can pass it to runDialogChoice as parent.
        currentMenu = menu = new MenuScreen();
        menu.child = titleScreen;

        if (showTitle && titleScreen != null) {
            GameScreen.setScene(titleScreen, 17);
            GameScreen.runScene(titleScreen, 40, 1, 2500);
        }

        int lastLocale = -1;
        int result;
        int action;
        do {
            result = 2;
            // Rebuild the item list whenever the language changed
            if (lastLocale != RichText.localeId) {
                // The entries are rebuilt whenever the locale id changed.
                if (titleScreen != null) GameScreen.setScene(titleScreen, 17);
                menu.openGroup(commandCodes, -1, -22,
                        flags | 256 | 32768 | 1024 | 2048);
                lastLocale = RichText.localeId;
                // Flag 131072 applies only to the first build; -131073 is its complement.
                flags &= -131073;
            }

            // Restores the remembered selection before every round.
            menu.select(lastSelected, false);
            action = menu.runModal(true);

            // Dropping 131072 keeps the next runModal from sliding in again.
            menu.setFlag(131072, false);
            menu.updateCommands(40, true, false);

            lastSelected = menu.selectedIndex;
            // Entry 246 is treated as 29, and 29 ends the loop returning 37; a direct 37 only
            // repeats the menu.
            if (action == -24) {
                result = menu.getSelectedItem().row;
                pageNumber = 0;
                screenId = result;

                if (result == 246) result = 29;

                if (result == 29) {
                    result = 37;
                    action = -1;
                } else if (result == 37) {
                } else if (result == 20) {
                    // Entry 20 opens the submenu, after which the main menu resumes.
                    runStartup(menu);
                } else if (result == 2) {
                    // Entry 2 goes through the same exit confirmation as the right soft key.
                    action = -22;
                } else if (result == 242 || result == 245) {
                    // 242 and 245 end the menu only if runDialogChoice reports a launched URL.
                    if (runDialogChoice(menu, flags,
                            result == 242 ? 0 : 1)) action = -1;
                } else {
                    runCommand(result, null, flags);
                }
            }

            // Exit confirmation: 18 leaves with the current result; any other answer sets -24 so
            // the loop repeats.
            if (action == -22) {
                pageNumber = 0;
                screenId = result;

                if (runItems(16, reverseScrollCommands, -1, menu, 409600) != 18) {
                    action = -24;
                }
            } else continue;
        } while (action == -24);
        // The loop ends on any action but -24: a -1 from 29, 246 or a launched URL, or a confirmed
        // -22.
        return result;
    }

    /**
     * index selects moreGamesUrls and moreGamesBanners. It returns true only when a URL was
     * confirmed with 18, launched, and appStateOpen is then 0.
     */
    private static boolean runDialogChoice(Drawable parent, int flags, int index) {
        int withFlags = flags | 16384 | 131072 | 262144;
        // In mode 2 a blank banner is put in place so that, without a URL, the banner path below
        // still has something to show.
        if (screenId == 242 && GameScreen.moreGamesMode == 2 &&
                GameScreen.moreGamesBanners[0] == null) {
            GameScreen.moreGamesBanners[0] = new RichText(" ");
        }

        // A URL is launched only after the confirmation list with prompt text 65779 returns 18.
        if (GameScreen.moreGamesUrls[index] != null) {
            GameScreen.moreGamesBanners[0] = null;
            int accepted = runItems(65779, reverseScrollCommands, -1, parent, withFlags | 524288) == 18 ? 1 : 0;

            if (accepted != 0) {
                GameScreen.launchUrl(GameScreen.moreGamesUrls[index]);
                if (GameScreen.appStateOpen == 0) return true;
            }
        } else if (GameScreen.moreGamesBanners[index] != null) {
            LayoutNode node;
            MenuScreen menu;
            // Without a URL the banner is shown as a single label in a title-mode menu, painted
            // over the parent, with -23 on the right soft key.
            node = new LayoutNode().setLabel(GameScreen.moreGamesBanners[index], 16384);

            (menu = new MenuScreen()).child = parent;
            menu.setItems(new LayoutNode[]{node}, -1, -1, -23, withFlags, 0);
            menu.runModal(true);
            menu.updateCommands(40, true, false);
        }
        return false;
    }

    /**
     * Runs the screen for code 3 (option list), 38 (score table) or 27 (about screen); other codes
     * only fade. The fades before and after mark the screen change.
     */
    static void runCommand(int code, Drawable parent, int flags) {
        GameScreen.startFade();

        if (code == 3) {
            runListMenu(null, flags);
        } else if (code == 38) {
            Game.showScoreTable(null, flags);
        } else if (code == 27) {
            String name;
            // The about title uses the MIDlet-Name application property, falling back to text
            // 65562; the version comes from MIDlet-Version, or "N/A" when that is absent.
            RichText title = (name = GameScreen.midlet.getAppProperty("MIDlet-Name")) != null ? new RichText(name) : RichText.getById(65562);

            String version = GameScreen.midlet.getAppProperty("MIDlet-Version");

            RichText[] versionLines;
            (versionLines = new RichText[1])[0] = new RichText(version != null ? version : "N/A");
            versionLines[0].wrapLines(0, 0, 0);

            // The version line is attached to entry 65564 through setImages before the second item
            // shows that entry.
            RichText.getById(65564).setImages(versionLines);

            MenuScreen menu;
            LayoutNode[] items = {new LayoutNode().setLabel(title, 0),
                    new LayoutNode().setInput(0, 65564, 0)};

            (menu = new MenuScreen()).child = null;
            // Header entry 27, item spacing 2, and -23 on the right soft key.
            menu.setItems(items, 27, -1, -23, flags, 2);
            menu.runModal(true);
            menu.updateCommands(40, true, false);
        }

        GameScreen.startFade();
    }

    /**
     * Edits input in place as a digit string of at most 9 characters, with no leading zero; the
     * loop ends when the key coded 43 is chosen.
     */
    static void runInputMenu(Drawable parent, int flags, RichText input) {
        if (!hasDecorations()) {
            loadMenuResources(GameScreen.startProgress(false));
            GameScreen.endProgress(true);
        }
        int count;
        // One key per byte of entry 41, plus a final delete key.
        LayoutNode[] items = new LayoutNode[(count = RichText.entryLength(41)) + 1];
        int half = -GameScreen.foregroundLayer.size[2] >> 1;

        int index;
        for (index = 0; index < count; ++index) {
            items[index] = new LayoutNode(0, 0, half, half);
            // Each key's label comes from RichText.getByteAt for its index.
            items[index].setText(RichText.getByteAt(index), 131072);
        }

        // The last key deletes a character
        items[index] = new LayoutNode();
        // Row 42 marks the delete key.
        items[index].setInput(42, 42, 131072);
        items[index].setFilterMask(524288);

        LayoutNode[] buttons = new LayoutNode[4];
        buttons[0] = new LayoutNode().setInput(0, 65575, 16384);
        // buttons[1] holds the keypad as a group, and its param is read as the index of the chosen
        // key.
        buttons[1] = new LayoutNode().setGroup(0, items, 9584896);
        buttons[2] = new LayoutNode().setLabel(input, 436224000);
        buttons[3] = new LayoutNode().setInput(43, 43, 147456);

        MenuScreen menu;
        (menu = new MenuScreen()).setItems(buttons, -1, -24, -1,
                25088 | 131072 | 524288, 4);
        menu.child = null;

        // Selection starts on the keypad group.
        menu.select(1, false);

        int length = input.size();
        int action;
        do {
            int digit = -1;

            if ((action = menu.runModal(true)) == -24) {
                if (menu.getSelectedItem().row == 43) {
                    action = 43;
                } else {
                    LayoutNode key;
                    if ((key = items[buttons[1].param]).row == 42) {
                        action = 42;
                    } else digit = key.getIndex();
                }
            } else if (action == -2) {
                // A result of -2 from an item uses that item's row as the action.
                action = menu.pendingItem.row;
            }

            int changed = 0;
            if (action == 42) {
                if (length > 0) {
                    input.deleteRange(--length, 1);
                    changed = 1;
                }
            } else if (digit >= 0 && length < 9) {
                if (digit != 0 || length != 0) {
                    input.setByteAt(digit, length++);
                    changed = 1;
                }
            }

            if (changed != 0) {
                // The input label is rebuilt and wrapped to the same width that layout uses for
                // list items.
                buttons[2].setLabel(input, 436224000);
                buttons[2].layout(GameScreen.width - 16);
            }
        } while (action != 43);

        // Empty input replaces the label with text entry 40 and runs the menu scene once more to
        // show it.
        if (input.size() == 0) {
            buttons[2].setInput(0, 40, 33570816);
            buttons[2].layout(GameScreen.width - 16);

            GameScreen.runScene(menu, 0, 1, 5);
        }

        menu.updateCommands(40, true, false);
    }

    /**
     * Lists the options whose type has the filter bit, which is 2 under caller flag 2097152 and 1
     * otherwise. Choosing row 4 with confirmation 18 reinitialises all options.
     */
    static void runListMenu(Drawable parent, int flags) {
        int slot = 0;

        int itemWidth = 147456;
        int filterBit = (flags & 2097152) != 0 ? 2 : 1;
        int count = 0;

        // Counting first sizes the array exactly; the fill loop indexes optionTypes by the length
        // of ranges, so the two are expected to be parallel.
        for (int index = 0; index < ResourceLoader.optionTypes.length; ++index) {
            if ((ResourceLoader.optionTypes[index] & filterBit) != 0) ++count;
        }

        LayoutNode[] items = new LayoutNode[count];
        for (int index = 0; index < ResourceLoader.ranges.length; ++index) {
            if ((ResourceLoader.optionTypes[index] & filterBit) != 0) {
                items[slot] = new LayoutNode();

                // Options with no range or a range starting with -101 become plain entries with
                // actions; the others use a tile item.
                if (ResourceLoader.ranges[index] == null ||
                        ResourceLoader.ranges[index][0] == -101) {
                    items[slot].setInput(index, ResourceLoader.optionIds[index], itemWidth);
                    items[slot].initActions();
                } else {
                    items[slot].useTile(index, itemWidth);
                }
                ++slot;
            }
        }

        MenuScreen menu;
        (menu = new MenuScreen()).setItems(items, 3, -1, -23,
                flags | 8192 | 512 | 256, 4);
        menu.child = null;

        int action = -1;
        int selected = 0;

        // -24 is handled and the list reopens at the same selection; any other result, such as
        // -23, ends it.
        while (action == -1) {
            menu.select(selected, false);
            action = menu.runModal(true);
            selected = menu.selectedIndex;

            if (action == -24) {
                menu.updateCommands(40, true, false);
                LayoutNode pending = menu.pendingItem;
                if (pending.row == 4 && runItems(65550, reverseScrollCommands,
                        -1, menu, flags | 131072 | 262144 | 16384 | 524288) == 18) {
                    ResourceLoader.initAll(GameScreen.startProgress(false));
                    // Relayout after reinitialising so the items are measured again.
                    menu.layout();
                    GameScreen.endProgress(true);
                }
                action = -1;
            }
        }

        menu.updateCommands(40, true, false);
    }

    /**
     * Runs the three-entry submenu from systemCommands over parent until an exit: 21 and 22 show
     * message texts, and 23 shows the menu built by PatternGame.
     */
    static void runStartup(Drawable parent) {
        MenuScreen menu;
        (menu = new MenuScreen()).openGroup(systemCommands, -1, -23, 409600);
        menu.child = parent;

        int action;
        do {
            if ((action = menu.runModal(true)) == -24) {
                int row = menu.getSelectedItem().row;
                GameScreen.startFade();
                if (row == 21) {
                    showMessage(21, 65560, null);
                } else if(row == 22) {
                    showMessage(22, 65561, null);
                } else if(row == 23) {
                    MenuScreen sub;
                    (sub = new MenuScreen()).child = null;
                    sub.setItems(PatternGame.buildMenu((LayoutNode[]) null), 23, -1, -23, 0, 2);
                    sub.runModal(true);
                    sub.updateCommands(40, true, false);
                }

                // Relayout resets scroll and anchor before the submenu is shown again.
                menu.layout();
                GameScreen.startFade();
            }
        } while (action == -24);
        // Passing true also clears both soft key slots after the collapse.
        menu.updateCommands(40, true, true);
    }

    /**
     * Shows text entry textId with the dialog icons attached, under header entry focus, with -23
     * on the right soft key.
     */
    private static void showMessage(int focus, int textId, Drawable parent) {
        MenuScreen menu;

        (menu = new MenuScreen()).child = null;
        RichText.getById(textId).setImages(Game.getDialogIcons());

        LayoutNode node = new LayoutNode().setInput(0, textId, 0);

        menu.setItems(new LayoutNode[]{node}, focus, -1, -23, 0, 2);
        menu.runModal(true);
        menu.updateCommands(40, true, false);
    }

    /**
     * Builds a confirmation list: a prompt with text code, then one selectable entry per code,
     * with the first entry selected. It returns 19 for the right soft key when codes contain 19,
     * the chosen entry's row on -24, and otherwise the raw result.
     */
    static int runItems(int code, int[] codes, int rightLimit, Drawable parent, int extraFlags) {
        LayoutNode[] items;
        (items = new LayoutNode[codes.length + 1])[0] = new LayoutNode(0, 4, 0, 0);
        // The prompt lacks flag 131072, so it cannot be selected and select(1) starts on the first
        // option.
        items[0].setInput(0, code, 16384);

        for (int index = 0; index < codes.length; ++index) {
            items[index + 1] = new LayoutNode();
            items[index + 1].setInput(codes[index], codes[index], 147456);
        }

        MenuScreen menu;
        (menu = new MenuScreen()).child = parent;

        int hasBack = 0;
        // When 19 is among the codes, the right soft key reports -22, which is returned as 19.
        for (int index = 0; index < codes.length; ++index) {
            if (codes[index] == 19) {
                rightLimit = -22;
                hasBack = 1;
            }
        }

        // The left soft key reports -24 for the highlighted entry, and navigation wraps and
        // selects without paging.
        menu.setItems(items, -1, -24, rightLimit, extraFlags | 8192 | 512, 0);
        menu.select(1, false);

        int result = menu.runModal(true);
        menu.updateCommands(40, true, true);

        if (hasBack != 0 && result == -22) return 19;
        if (result == -24) return menu.getSelectedItem().row;
        return result;
    }
}
