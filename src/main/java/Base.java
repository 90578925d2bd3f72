/*
 * Holds a flag bitmask and an x/y position in 8.8 fixed point (256 units per pixel), plus a set of
 * static helpers. Bounds start from getOffsets, a pixel box relative to the position.
 * computeBounds turns that box into fixed-point left/top/right/bottom, and intersects,
 * intersection and alignTo build on it through one shared scratch array. draw maps the position to
 * screen coordinates via MainCanvas and hands off to drawAt. The static helpers cover fixed-point
 * math, a 128-step sine table, random numbers, colour blending, shape fills, sprite-drawn numbers,
 * and duplicate-free short lists whose length lives in count[0].
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Base {
    private Base[] children;
    int flags;
    /**
     * Fixed-point position: getCenterX and computeBounds add pixel sizes shifted left by 8 to it.
     */
    int x;
    int y;
    private static Random random = new Random();
    /**
     * Scratch box shared by intersects, intersection and alignTo; every call overwrites it.
     */
    private static int[] tempBounds = new int[4];
    private static int colorMask = 16777215;
    private static int nextId = 0;
    static Game sharedSprite = null;
    /**
     * Starts at 256 so the static block's computeScale(256) divides by 256; that call then
     * replaces it with 22, which makes computeScale(256) return exactly 256.
     */
    private static int scaleDivisor = 256;
    // 128 steps per full turn, values scaled by 256
    private static short[] sineTable;

    /**
     * Evaluates -42·a³/65536 + a²/4, divided by scaleDivisor, giving a curve with f(0)=0 and
     * f(256)=256. Example with divisor 22: a=128 gives cubic term -1344, square term 4096, sum
     * 2752, result 125.
     */
    static int computeScale(int amount) {
        long r = (long)(amount * amount);
        return (int)((((long)(amount * -42) * r >> 16) + (64L * r >> 8)) / (long)scaleDivisor);
    }

    /**
     * Applies the same curve twice: r is reused for f(amount), and the return evaluates the curve
     * again on it, so 256 still maps to 256.
     */
    static int computeScaleFixed(long amount) {
        long r = amount * amount;
        r = ((-42L * amount * r >> 16) + (64L * r >> 8)) / (long)scaleDivisor;
        return (int)(((-42L * r * (r * r) >> 16) + (64L * r * r >> 8)) / (long)scaleDivisor);
    }

    /**
     * Mixes two RGB colours per channel, pct running from 0 (all a) to 256 (all b). The clamped
     * ends return a or b whole, top byte included; blended results have a zero top byte. A
     * negative difference shifted with >>> gains high bits, but adding the start channel and
     * masking with 0xFF leaves the same low byte as a signed shift.
     */
    static int blendColor(int a, int b, int pct) {
        if (pct <= 0) return a;
        if (pct >= 256) return b;
        int ag = a >>> 16 & 0xFF;
        int as = a >>> 8 & 0xFF;
        int et = a & 0xFF;
        return ((ag + (((b >>> 16 & 0xFF) - ag) * pct >>> 8) & 0xFF) << 16) | ((as + (((b >>> 8 & 0xFF) - as) * pct >>> 8) & 0xFF) << 8) | (et + (((b & 0xFF) - et) * pct >>> 8) & 0xFF);
    }

    static int getColorMask() {
        return colorMask;
    }

    static int getDefaultFlags() {
        return 0;
    }

    /**
     * True only when every requested bit is set; an argument of 0 is always true.
     */
    final boolean hasFlags(int flags) {
        return (this.flags & flags) == flags;
    }

    final boolean hasFlagsAndNot(int flags, int exclude) {
        return (this.flags & flags) == flags && (this.flags & exclude) == 0;
    }

    final boolean hasAnyFlag(int flags) {
        return (this.flags & flags) != 0;
    }

    /**
     * Returns whether any toggled bit is set afterwards, so for a single bit it is the new state.
     */
    final boolean toggleFlag(int flag) {
        this.flags ^= flag;
        return (this.flags & flag) != 0;
    }

    final void setFlag(int flag, boolean set) {
        if (set) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
    }

    /**
     * Sets first, then clears, so a bit present in both arguments ends up cleared.
     */
    final void replaceFlags(int set, int clear) {
        this.flags |= set;
        this.flags &= ~clear;
    }

    void clearFlags() {
        this.flags = 0;
    }

    /**
     * Ignores action and param; only speed reaches MainCanvas.advanceProgress.
     */
    void onAction(int action, int param, int speed) {
        MainCanvas.advanceProgress(speed);
    }

    void update() {
    }

    final int getCenterX() {
        return this.x + (this.getScaledWidth() >> 1);
    }

    final int getCenterY() {
        return this.y + (this.getScaledHeight() >> 1);
    }

    short[] getOffsets() {
        return MainCanvas.scratchShorts;
    }

    /**
     * Reads offsets 0–3 as pixel left, top, width, height and writes fixed-point left, top, right,
     * bottom into out, which needs four slots. Example: position (1024, 2048) and offsets {-2, -3,
     * 4, 6} give 512, 1280, 1536, 2816.
     */
    void computeBounds(int x, int y, int[] out) {
        short[] offsets = this.getOffsets();
        out[0] = x + (offsets[0] << 8);
        out[1] = y + (offsets[1] << 8);
        out[2] = out[0] + (offsets[2] << 8);
        out[3] = out[1] + (offsets[3] << 8);
    }

    final boolean intersects(int[] other) {
        this.computeBounds(this.x, this.y, tempBounds);
        return overlapsRect(tempBounds, other);
    }

    /**
     * Builds a new overlap box; when the boxes don't overlap, right falls below left or bottom
     * below top, so callers must check.
     */
    final int[] intersection(int[] other) {
        this.computeBounds(this.x, this.y, tempBounds);
        int[] result = new int[]{Math.max(tempBounds[0], other[0]), Math.max(tempBounds[1], other[1]), Math.min(tempBounds[2], other[2]), Math.min(tempBounds[3], other[3])};
        return result;
    }

    /**
     * alignX uses the Graphics anchor bits: HCENTER 1, LEFT 4, RIGHT 8 for x and VCENTER 2, TOP
     * 16, BOTTOM 32 for y. The chosen point of the box moves onto (targetX, targetY); an axis with
     * no bit keeps offset 0, so the position itself lands on the target.
     */
    final void alignTo(int targetX, int targetY, int alignX, boolean preferInside) {
        this.computeBounds(this.x, this.y, tempBounds);
        int offsetX = 0;
        int offsetY = 0;
        if ((alignX & 13) != 0) {
            // Turns the box into width and left offset from x. Example: left -8 px, width 16 px
            // give -2048 and 4096; HCENTER adds 2048, offsetX is 0, so x becomes targetX.
            tempBounds[2] -= tempBounds[0];
            tempBounds[0] -= this.x;
            int w = 0;
            if ((alignX & 1) != 0) {
                w = tempBounds[2] / 2;
            } else if ((alignX & 8) != 0) {
                w = tempBounds[2];
            }

            offsetX = tempBounds[0] + w;
        }

        if ((alignX & 50) != 0) {
            tempBounds[3] -= tempBounds[1];
            tempBounds[1] -= this.y;
            int h = 0;
            if ((alignX & 2) != 0) {
                h = tempBounds[3] / 2;
            } else if ((alignX & 32) != 0) {
                h = tempBounds[3];
            }

            offsetY = tempBounds[1] + h;
        }

        int x = targetX - offsetX;
        int y = targetY - offsetY;
        this.setPosition(x, y);
    }

    /**
     * Converts the fixed-point position to screen coordinates through MainCanvas before delegating
     * to drawAt.
     */
    void draw(Graphics g) {
        this.drawAt(g, MainCanvas.toScreenX(this.x), MainCanvas.toScreenY(this.y));
    }

    void drawAt(Graphics g, int x, int y) {
    }

    void render(Graphics g) {
    }

    final int getX() {
        return this.x;
    }

    final int getY() {
        return this.y;
    }

    final int getBottom() {
        return this.y + this.getScaledHeight();
    }

    final void setPosition(int newX, int newY) {
        this.x = newX;
        this.y = newY;
    }

    int getWidth() {
        return 0;
    }

    int getHeight() {
        return 0;
    }

    int getScaledHeight() {
        int h = this.getHeight();
        return h << 8;
    }

    int getScaledWidth() {
        int w = this.getWidth();
        return w << 8;
    }

    static final int fixedToInt(int fixed) {
        return fixed >> 8;
    }

    static final int intToFixed(int value) {
        return value << 8;
    }

    /**
     * Both ends are included and reversed bounds are swapped. Example: min 3, max 5 gives r % 3 +
     * 3, so 3, 4 or 5.
     */
    static final int randomInRange(int min, int max) {
        if (min == max) {
            return min;
        } else {
            int r = random.nextInt();
            int lo = min;
            int hi = max;
            if (max < min) {
                hi = min;
                lo = max;
            }

            if (r < 0) {
                r = -r;
            }

            return r % (hi + 1 - lo) + lo;
        }
    }

    static final boolean randomBool() {
        return (random.nextInt() & 1) == 1;
    }

    /**
     * Tests min first, so if min exceeds max, values below min give min and all others give max.
     */
    static final int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        } else {
            return value > max ? max : value;
        }
    }

    /**
     * Strict comparisons: boxes that only share an edge don't overlap.
     */
    static final boolean overlapsCoords(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2;
    }

    static final boolean overlapsRect(int[] a, int[] b) {
        return a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    /**
     * Runs up to eight Newton steps toward the root of value·65536, so the result is sqrt(value)
     * times 256. The addition binds before the shift, giving (guess + quotient) / 2, and the loop
     * stops at a zero guess to avoid dividing by zero. Example: 1638400 reaches about 327680 by
     * the fourth step.
     */
    static final long sqrtFixed(long value) {
        long guess = (value >> 1) + 256L;

        for (int i = 0; i < 8 && guess != 0L; ++i) {
            guess = guess + (value << 16) / guess >> 1;
        }

        return guess;
    }

    /**
     * Removing the extra 256 scale leaves the integer root, so distance keeps its inputs' units,
     * e.g. offsets 768 and 1024 give 1280.
     */
    static final int sqrtToInt(long value) {
        return (int)(sqrtFixed(value) >> 8);
    }

    /**
     * Maps degrees to the 128-step table; & 127 wraps any input, negative included. Example: 90
     * gives 11520/360 = 32, entry 256; -90 gives -32, masked to 96, entry -256.
     */
    public static int sin(int deg) {
        return sineTable[(deg << 7) / 360 & 127];
    }

    /**
     * Adds a quarter turn of 32 steps to the sine index.
     */
    public static int cos(int deg) {
        return sineTable[((deg << 7) / 360 + 32) & 127];
    }

    static int distance(int x1, int y1, int x2, int y2) {
        long dx = (long)(x1 - x2);
        long dy = (long)(y1 - y2);
        return sqrtToInt(dx * dx + dy * dy);
    }

    static long distanceSquared(int x1, int y1, int x2, int y2) {
        long dx = (long)(x1 - x2);
        long dy = (long)(y1 - y2);
        return dx * dx + dy * dy;
    }

    /**
     * Fills a triangle strip by strip, each 2·span−1 long and centred on a fixed line, span
     * shrinking from size. Orientations 0/1 point right, 2/3 left, 4/5 up, 6/7 down, with the base
     * on the opposite side; other values draw nothing.
     */
    static void fillTriangle(Graphics g, int orientation, int x, int y, int size) {
        int x1 = x;
        int y1 = y;
        int span = size;
        int s = size - 1;
        if (orientation == 0 || orientation == 1) {
            // Columns start at x with centre row y + size - 1, so the shape covers size columns
            // and 2·size−1 rows from (x, y).
            for(y = y1 + s; span > 0; ++x1) {
                g.fillRect(x1, y - span + 1, 1, (span << 1) - 1);
                --span;
            }
        } else if (orientation == 3 || orientation == 2) {
            for(x = x1 + s; span >= 0; x--) {
                g.fillRect(x, y1 + s - span + 1, 1, (span << 1) - 1);
                --span;
            }
        } else if (orientation == 5 || orientation == 4) {
            for(x = x1 + s; span > 0; --y1) {
                g.fillRect(x - span + 1, y1 + s, (span << 1) - 1, 1);
                --span;
            }
        } else if (orientation == 6 || orientation == 7) {
            for(x = x1 + s; span > 0; ++y1) {
                g.fillRect(x - span + 1, y1, (span << 1) - 1, 1);
                --span;
            }
        }

    }

    /**
     * A negative colour skips that part. Edge strips are inset by borderWidth, leaving corners
     * open; when the box exceeds 2·borderWidth+2 both ways, corner squares are drawn one pixel in,
     * leaving the outermost corner pixels unpainted.
     */
    static void fillFrame(Graphics g, int x, int y, int w, int h, int borderWidth, int fillColor, int borderColor) {
        if (w >= borderWidth << 1 && h >= borderWidth << 1) {
            if (fillColor >= 0) {
                g.setColor(fillColor);
                g.fillRect(x + borderWidth, y + borderWidth, w - (borderWidth << 1), h - (borderWidth << 1));
            }

            if (borderColor >= 0) {
                g.setColor(borderColor);
                g.fillRect(x + borderWidth, y, w - (borderWidth << 1), borderWidth);
                g.fillRect(x, y + borderWidth, borderWidth, h - (borderWidth << 1));
                g.fillRect(x + borderWidth, y + h - borderWidth, w - (borderWidth << 1), borderWidth);
                g.fillRect(x + w - borderWidth, y + borderWidth, borderWidth, h - (borderWidth << 1));
                if (w > (borderWidth << 1) + 2 && h > (borderWidth << 1) + 2) {
                    g.fillRect(x + 1, y + 1, borderWidth, borderWidth);
                    g.fillRect(x + w - borderWidth - 1, y + 1, borderWidth, borderWidth);
                    g.fillRect(x + 1, y + h - borderWidth - 1, borderWidth, borderWidth);
                    g.fillRect(x + w - borderWidth - 1, y + h - borderWidth - 1, borderWidth, borderWidth);
                }
            }
        } else if (borderColor >= 0) {
            // Too small for two borders: the whole box takes the border colour.
            g.setColor(borderColor);
            g.fillRect(x, y, w, h);
        }

    }

    /**
     * The first loop counts digits and leaves divisor at 10^count; the second pads with leading
     * zeros up to digits; the third peels digits from the top, drawing digit d as frame d+1 and
     * advancing by its width. Example: value 7, digits 3 draws 0, 0, 7. With measure true nothing
     * is drawn and g may be null.
     */
    static int drawNumber(Graphics g, int value, int digits, int x, int y, Sprite font, boolean measure) {
        int tensCount = 1;

        int divisor;
        for(divisor = 10; value / divisor != 0; ++tensCount) {
            divisor *= 10;
        }

        int digit;
        for(; digits > tensCount; ++tensCount) {
            divisor *= 10;
        }

        for(; tensCount > 0; --tensCount) {
            digit = value / (divisor /= 10);
            if (!measure) {
                font.drawFrame(g, x, y, digit + 1, 0);
            }

            x += font.getFrameRect(digit + 1)[2];
            value -= digit * divisor;
        }

        return x;
    }

    /**
     * Measuring from x = 0 makes the returned end position the pixel width.
     */
    static int numberWidth(int value, int digits, Sprite font) {
        return drawNumber((Graphics)null, value, digits, 0, 0, font, true);
    }

    /**
     * chance is a percentage: 100 or more always succeeds, 0 or less never does.
     */
    static boolean rollChance(int chance) {
        return chance >= 100 || chance > 0 && randomInRange(0, 99) < chance;
    }

    /**
     * Multiplies through long so the product can't overflow before the shift; 384 × 512 (1.5 × 2)
     * gives 768 (3.0).
     */
    static final int fixedMul(int a, int b) {
        return (int)((long)a * (long)b >> 8);
    }

    /**
     * Shifts a up before dividing to keep the 8.8 scale; b of zero throws ArithmeticException.
     */
    static final int fixedDiv(int a, int b) {
        return (int)(((long)a << 8) / b);
    }

    /**
     * Treats array as a set whose length lives in count[0]. Duplicates are ignored; the caller
     * must leave a free slot or the store goes out of bounds.
     */
    static void addToList(short item, short[] array, int[] count) {
        int size = count[0];

        for(int i = 0; i < size; ++i) {
            if (array[i] == item) {
                return;
            }
        }

        array[size] = item;
        count[0]++;
    }

    /**
     * Shifts entries after the first match left, keeping order, and decrements the count once; the
     * old last slot keeps its stale value.
     */
    static void removeFromList(short item, short[] array, int[] count) {
        int size = count[0];
        boolean found = false;

        for(int i = 0; i < size; ++i) {
            if (found) {
                array[i - 1] = array[i];
            }

            if (array[i] == item) {
                found = true;
            }
        }

        if (found) {
            count[0]--;
        }

    }

    static boolean containsShort(short item, short[] array, int[] count) {
        int size = count[0];

        for(int i = 0; i < size; ++i) {
            if (array[i] == item) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies only the first count[0] entries into an array of exactly that length.
     */
    static short[] copyList(short[] array, int[] count) {
        int size = count[0];
        short[] result = new short[size];

        for(int i = 0; i < size; ++i) {
            result[i] = array[i];
        }

        return result;
    }

    static void debugDump(short[] array, int[] count) {
        int size = count[0];
        (new StringBuffer()).append("Entity.printFilter() elementCount: ").append(size).toString();
        (new StringBuffer()).append("Entity.printFilter() array length: ").append(array.length).toString();

        for(int i = 0; i < size; ++i) {
            (new StringBuffer()).append(i).append(" :").append(array[i]).toString();
        }

    }

    static {
        // Runs after the field initialisers, so computeScale still divides by 256 here and returns
        // 22 (5632 / 256), which becomes the divisor.
        scaleDivisor = computeScale(256);
        sineTable = new short[]{0, 12, 25, 37, 50, 62, 74, 86, 98, 109, 121, 132, 142, 153, 163, 172, 181, 190, 198, 206, 213, 220, 226, 232, 237, 241, 245, 249, 252, 254, 255, 256, 256, 256, 255, 254, 252, 249, 245, 241, 237, 232, 226, 220, 213, 206, 198, 190, 181, 172, 163, 153, 142, 132, 121, 109, 98, 86, 74, 62, 50, 37, 25, 12, 0, -12, -25, -37, -50, -62, -74, -86, -98, -109, -121, -132, -142, -153, -163, -172, -181, -190, -198, -206, -213, -220, -226, -232, -237, -241, -245, -249, -252, -254, -255, -256, -256, -256, -255, -254, -252, -249, -245, -241, -237, -232, -226, -220, -213, -206, -198, -190, -181, -172, -163, -153, -142, -132, -121, -109, -98, -86, -74, -62, -50, -37, -25, -12};
    }
}
