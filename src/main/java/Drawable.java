/*
 * Base type for positioned game objects. It keeps a bit set of flags and a fixed-point position
 * with 8 fractional bits, which paint converts to screen pixels through GameScreen. The other
 * methods are shared helpers: collision boxes, anchored placement, random numbers, a table-based
 * sine, square roots, colour blending, and small drawing and short-array routines. Every instance
 * shares one static bounds buffer, so computeBounds results are only valid until the next call
 * that fills it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Drawable {

	private int		flags = 0; // 所有的flag

	int		posX = 0;  // 定点数
	int		posY = 0; // 定点数

	/**
	 * Shared by all instances and all static helpers, so random values come from one sequence.
	 */
	private static Random rnd	= new Random(); // 随机数

	/**
	 * Holds left, top, right, bottom in fixed point; intersects, intersection and
	 * setAnchoredPosition overwrite it on each call.
	 */
	private static int bounds[] = new int[4]; // 定点数, 碰撞矩形

	private static int defaultColor = 0xffffff;

	static Game parent = null;

	private static int scale = 256;

	static {
		// Runs after scale is set to 256, so computeScale divides by 256 here: 256*-42*65536 >> 16
		// = -10752, plus 64*65536 >> 8 = 16384, gives 5632 / 256 = 22.
		scale = computeScale(256);
	}

	/**
	 * One period of sine in 128 steps, scaled so that 1.0 is 256; index 32 holds the peak.
	 */
	private static short sineTable[] = {
			0, 12, 25, 37, 50, 62, 74, 86, 98, 109,
			121, 132, 142, 153, 163, 172, 181, 190, 198, 206,
			213, 220, 226, 232, 237, 241, 245, 249, 252, 254,
			255, 256, 256, 256, 255, 254, 252, 249, 245, 241,
			237, 232, 226, 220, 213, 206, 198, 190, 181, 172,
			163, 153, 142, 132, 121, 109, 98, 86, 74, 62,
			50, 37, 25, 12, 0, -12, -25, -37, -50, -62,
			-74, -86, -98, -109, -121, -132, -142, -153, -163, -172,
			-181, -190, -198, -206, -213, -220, -226, -232, -237, -241,
			-245, -249, -252, -254, -255, -256, -256, -256, -255, -254,
			-252, -249, -245, -241, -237, -232, -226, -220, -213, -206,
			-198, -190, -181, -172, -163, -153, -142, -132, -121, -109,
			-98, -86, -74, -62, -50, -37, -25, -12,
	};

	void update() {

	}

	void paint(Graphics g) {
		// Converts the fixed-point position to screen coordinates, then hands off to the
		// three-argument paint, which is empty in this class.
		paint(g, GameScreen.toScreenX(posX), GameScreen.toScreenY(posY));
	}

	void paint(Graphics g, int x, int y) {

	}

	void paintExtra(Graphics g) {

	}



	static int getColor() {
		return defaultColor;
	}

	// 是否全部符合条件
	final boolean hasAll(int condition) {
		// True only when every bit of condition is set; a condition of 0 always passes.
		return (flags & condition) == condition;
	}

	final boolean matchesFlags(int positive, int negative) {
		return (flags & positive) == positive && (flags & negative) == 0;
	}

	// 是否有符合条件的
	final boolean hasAny(int condition) {
		return (flags & condition) != 0;
	}

	// 取反, 返回
	final boolean toggleFlags(int condition) {
		// Returns true if any of the toggled bits is set after the flip.
		flags ^= condition;
		return (flags & condition) != 0;
	}

	final void setFlag(int condition, boolean set) {
		if(set) {
			flags |= condition;
		} else {
			flags &= ~condition;
		}
	}

	final void setFlags(int include, int exclude) {
		// Include is applied first and exclude second, so a bit in both ends up cleared.
		flags |= include;
		flags &= ~exclude;
	}


	void clearFlags() {
		flags = 0;
	}

	void onEvent(int cmd, int var, int addProg) {
		// The base version only forwards addProg; cmd and var are ignored here.
		GameScreen.addProgress(addProg);
	}


	final int getCenterX() {
		// Width is in pixels and is shifted into fixed point before halving, so the centre is in
		// the same units as posX.
		return posX + (getFixedWidth() >> 1);
	}

	final int getCenterY() {
		return posY + (getFixedHeight() >> 1);
	}

	int getWidth() {
		return 0;
	}

	int getHeight() {
		return 0;
	}

	int getFixedHeight() {
		return getHeight() << 8;
	}

	int getFixedWidth() {
		return getWidth() << 8;
	}

	final int getX() {
		return posX;
	}

	final int getY() {
		return posY;
	}



	short[] getFrameData() {
		return GameScreen.hitBoxOffsets;
	}

	/**
	 * Frame data gives x offset, y offset, width and height in pixels; they are shifted by 8 into
	 * fixed point, and the result is stored as right and bottom edges rather than sizes.
	 */
	void computeBounds(int posX, int posY, int bounds[]) {
		short[] curve = getFrameData();
		bounds[0] = posX + (curve[0] << 8);
		bounds[1] = posY + (curve[1] << 8);
		bounds[2] = bounds[0] + (curve[2] << 8);
		bounds[3] = bounds[1] + (curve[3] << 8);
	}

	//一个是返回是否碰撞;一个是返回碰撞矩形
	final boolean intersects(int talbeBounds[]) {
		computeBounds(posX, posY, bounds);
		return boxesOverlap(bounds, talbeBounds);
	}


	/**
	 * When the boxes do not overlap, the returned box has right <= left or bottom <= top; callers
	 * should test intersects first.
	 */
	final int[] intersection(int tableBounds[]) {
		computeBounds(posX, posY, bounds);
		int[] result = new int[4];
		result[0] = Math.max(bounds[0], tableBounds[0]);
		result[1] = Math.max(bounds[1], tableBounds[1]);
		result[2] = Math.min(bounds[2], tableBounds[2]);
		result[3] = Math.min(bounds[3], tableBounds[3]);
		return result;
	}

	final void setAnchoredPosition(int anchorX, int anchorY, int anchor, boolean alignSnap) {
		computeBounds(posX, posY, bounds);
		// The bits follow the Graphics anchor constants: 13 is HCENTER|LEFT|RIGHT. HCENTER wins
		// over RIGHT, and LEFT is the fallback. With a box 2 px right of posX and 10 px wide, the
		// offset for HCENTER is 512 + 1280 = 1792, so posX becomes anchorX - 1792.
		if ((anchor & 13) != 0) {
			// Turns the right edge into a width, then makes the left edge relative to posX, so
			// only the box's offset and size matter.
			bounds[2] = bounds[2] - bounds[0];
			bounds[0] -= posX;
			int anchorXOffset;
			if ((anchor & 1) != 0) {
				anchorXOffset = bounds[0] + bounds[2] / 2;
			} else if ((anchor & 8) != 0) {
				anchorXOffset = bounds[0] + bounds[2];
			} else {
				anchorXOffset = bounds[0];
			}
			anchorX -= anchorXOffset;
		}
		// 50 is VCENTER|TOP|BOTTOM, handled the same way as x. Without any vertical bit, anchorY
		// is used as posY unchanged.
		if ((anchor & 50) != 0) {
			bounds[3] = bounds[3] - bounds[1];
			bounds[1] -= posY;
			int anchorYOffset;
			if ((anchor & 2) != 0) {
				anchorYOffset = bounds[1] + bounds[3] / 2;
			} else if ((anchor & 32) != 0) {
				anchorYOffset = bounds[1] + bounds[3];
			} else {
				anchorYOffset = bounds[1];
			}
			anchorY -= anchorYOffset;
		}

		int finalY = anchorY;
		int finalX = anchorX;
		posX = finalX;
		posY = finalY;
	}



	static final int fixedToInt(int fixed) {
		return fixed >> 8;
	}

	static final int intToFixed(int val) {
		return val << 8;
	}



	static final int randomRange(int min, int max) {
		// The range is inclusive, and the bounds may come in either order; randomRange(3, 5) takes
		// r % 3 + 3, giving 3, 4 or 5.
		if(min == max) return min;

		int r = rnd.nextInt();
		int tempMax = max, tempMin = min;
		if (tempMax < tempMin) {
			int temp = tempMax;
			tempMax = tempMin;
			tempMin = temp;
		}
		if(r < 0) {
			r = -r;
		}

		return (r % (tempMax + 1 - tempMin) + tempMin);
	}


	static final int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}


	static final boolean rectsOverlap(int ax, int ay, int aBoundRight, int aBoundBottom, int bx, int by, int bBoundRight, int bBoundBottom) {
		return ax < bBoundRight && aBoundRight > bx && ay < bBoundBottom && aBoundBottom > by;
	}



	/**
	 * Boxes are {left, top, right, bottom}; edges that only touch do not count as overlap.
	 */
	static final boolean boxesOverlap(int box1[], int box2[]) {
		return box1[0] < box2[2] && box1[2] > box2[0] && box1[1] < box2[3] && box1[3] > box2[1];
	}

	// 牛顿-拉夫森方法 求算平方根
	static final long sqrt(long xf) {
		int count = 0;
		long x = xf;
		// Starts at (xf + 65536) / 2, which is never below sqrt(xf << 16), so each step moves down.
		x = (x + 65536 + 1) >> 1;
		int itermax = 64;

		while (true) {
			// Stops at zero to avoid dividing by it, and after at most 64 iterations.
			if (count >= itermax || x == 0) {
				break;
			}
			count++;
			long next = (x + ((xf << 16) / x)) >> 1;
			// The estimates fall toward the root, so the first one that stops falling ends the
			// loop.
			if (next >= x) {
				break;
			}
			x = next;
		}
		return x;
	}


	static final int sqrtInt(long value) {
		// Dropping the 8 fractional bits gives the integer root; sqrtInt(100) is 2560 >> 8 = 10.
		return (int) (sqrt(value) >> 8);
	}

	/**
	 * factor256 runs from 0 (all from) to 256 (all to), and values outside that range are clamped
	 * to the ends. The alpha byte is not kept.
	 */
	static int blendColor(int from, int to, int factor256) {

		if (factor256 <= 0) {
			return from;
		}
		if (factor256 >= 256) {
			return to;
		}
		int fromR = (from >>> 16) & 255;
		int fromG = (from >>> 8) & 255;
		int fromB = from & 255;
		int toR = (to >>> 16) & 255;
		int toG = (to >>> 8) & 255;
		int toB = to & 255;

		// A negative difference makes the unsigned shift produce a large number, but the & 255
		// below brings it back: blending red from 200 to 100 at factor 128 gives 150.
		int resultR = fromR + ((factor256 * (toR - fromR)) >>> 8);
		int resultG = fromG + ((factor256 * (toG - fromG)) >>> 8);
		int resultB = fromB + ((factor256 * (toB - fromB)) >>> 8);
		return ((resultR & 255) << 16) | ((resultG & 255) << 8) | (resultB & 255);
	}

	static int computeScale(int v) {
		long sq = v * v;
		long r = ((v * -42 * sq) >> 16) + ((64L * sq) >> 8);
		return (int) (r / scale);
	}


	static int computeScaleLong(long v) {
		// Applies the same polynomial as computeScale twice, dividing by scale after each pass.
		long r = (((-42 * v) * (v * v)) >> 16) + ((64 * (v * v)) >> 8);
		r /= scale;
		r = (((-42 * r) * (r * r)) >> 16) + ((64 * (r * r)) >> 8);
		r /= scale;
		return (int) r;
	}



	public static int sin(int angle) {
		// Maps degrees onto 128 steps: 90 gives 11520 / 360 = 32, the peak 256. The +128 % 128
		// folds negatives, so -90 gives index 96, which is -256.
		int index = (angle << 7) / 360 % 128;
		return sineTable[(index + 128) % 128];
	}

	public static int cos(int angle) {
		int index = (angle << 7) / 360;
		// Moving a quarter period (32 steps) ahead in the sine table gives the cosine; cos(0)
		// reads index 32, which is 256.
		return sineTable[(index % 128 + 32 + 128) % 128];
	}

	static int distance(int x1, int y1, int x2, int y2) {
		long lDiffX = x1 - x2;
		long lDiffY = y1 - y2;
		// The differences are squared in long, so fixed-point coordinates far apart do not
		// overflow, and the result stays in the same units as the inputs.
		return sqrtInt(lDiffX * lDiffX + lDiffY * lDiffY);
	}


	static long distanceSquared(int x1, int y1, int x2, int y2) {
		long lDiffX = x1 - x2;
		long lDiffY = y1 - y2;
		return lDiffX * lDiffX + lDiffY * lDiffY;
	}


	/**
	 * Fills a triangle from one-pixel lines that shrink from 2*size-1 down to 1. Directions 0/1
	 * place the base on the left, 2/3 on the right, 4/5 at the bottom and 6/7 at the top; other
	 * values draw nothing.
	 */
	static void fillArrow(Graphics g, int direction, int x, int y, int size) {

		int s = size - 1;
		switch (direction) {
			case 0:
			case 1:
				int maxY = y + s;
				while (size > 0) {
					g.fillRect(x, maxY - size + 1, 1, (size << 1) - 1);
					size--;
					x++;
				}
				break;
			case 2:
			case 3:
				int maxX = x + s;
				maxY = y + s;
				while (size >= 0) {
					g.fillRect(maxX, maxY - size + 1, 1, (size << 1) - 1);
					size--;
					maxX--;
				}
				break;
			case 4:
			case 5:
				int maxXD = x + s;
				maxY = y + s;
				while (size > 0) {
					g.fillRect(maxXD - size + 1, maxY, (size << 1) - 1, 1);
					size--;
					maxY--;
				}
				break;
			case 6:
			case 7:
				int maxXU = x + s;
				while (size > 0) {
					g.fillRect(maxXU - size + 1, y, (size << 1) - 1, 1);
					size--;
					y++;
				}
				break;
		}
	}


	/**
	 * A negative colour skips that part. The edges leave the corner squares out, and the corner
	 * squares below are inset by one pixel, which rounds the outline.
	 */
	static void drawFrame(Graphics g, int x, int y, int width, int height, int borderWidth, int fillColor, int edgeColor) {
		int borderWidth2 = borderWidth << 1;
		if (width >= borderWidth2 && height >= borderWidth2) {

			// 里面
			if (fillColor >= 0) {
				g.setColor(fillColor);
				g.fillRect(x + borderWidth, y + borderWidth, width - borderWidth2, height - borderWidth2);
			}
			if (edgeColor >= 0) {
				g.setColor(edgeColor);
				// 上边
				g.fillRect(x + borderWidth, y, width - borderWidth2, borderWidth);
				// 左边
				g.fillRect(x, y + borderWidth, borderWidth, height - borderWidth2);
				// 下边
				g.fillRect(x + borderWidth, y + height - borderWidth, width - borderWidth2, borderWidth);
				// 右边
				g.fillRect(x + width - borderWidth, y + borderWidth, borderWidth, height - borderWidth2);

				if (width > borderWidth2 + 2 && height > borderWidth2 + 2) {
					// 左上
					g.fillRect(x + 1, y + 1, borderWidth, borderWidth);
					// 右上
					g.fillRect(x + width - borderWidth - 1, y + 1, borderWidth, borderWidth);
					// 左下
					g.fillRect(x + 1, y + height - borderWidth - 1, borderWidth, borderWidth);
					// 右下
					g.fillRect(x + width - borderWidth - 1, y + height - borderWidth - 1, borderWidth, borderWidth);
				}
			}
		} else {
			// When the box is smaller than two borders, it is filled solid with the edge colour
			// and the fill colour is not used.
			if (edgeColor >= 0) {
				g.setColor(edgeColor);
				g.fillRect(x, y, width, height);
			}
		}
	}

	/**
	 * Counts the digits, then pads with leading zeros up to figure. For 42 with figure 4 it draws
	 * 0, 0, 4, 2. Each digit d is font frame d+1, x advances by that frame's width, and the final
	 * x is returned; with dryRun it only measures.
	 */
	static int drawNumber(Graphics g, int num, int figure, int x, int y, CharFont font, boolean dryRun) {
		int iNumberCount = 1;
		int iDiv = 10;
		while (num / iDiv != 0) {
			iNumberCount++;
			iDiv *= 10;
		}
		while (figure > iNumberCount) {
			iNumberCount++;
			iDiv *= 10;
		}
		while (iNumberCount > 0) {
			iDiv /= 10;
			int iOut = num / iDiv;
			if (!dryRun) {
				font.paintFrame(g, x, y, iOut + 1, 0);
			}
			x += font.getFrameRect(iOut + 1)[2];
			num -= iOut * iDiv;
			iNumberCount--;
		}
		return x;
	}

	static int getNumberWidth(CharFont font) {
		// Measures six zero digits, which gives a fixed width for six-digit numbers.
		return drawNumber(null, 0, 6, 0, 0, font, true);
	}


	/**
	 * countRef[0] is the live element count and is updated in place; array must have room for one
	 * more element when the value is new.
	 */
	static void addUnique(short value, short array[], int countRef[]) {
		int count = countRef[0];
		for (int i = 0; i < count; i++) {
			if (array[i] == value) {
				return;
			}
		}
		array[countRef[0]] = value;
		countRef[0]++;
	}

	static boolean containsShort(short value, short array[], int countRef[]) {
		int count = countRef[0];
		for (int i = 0; i < count; i++) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}



	/**
	 * Copies only the first sizeRef[0] elements, giving an array of exactly that length.
	 */
	static short[] copyArray(short arr[], int sizeRef[]) {
		int sizeA = sizeRef[0];
		short newArr[] = new short[sizeA];
		for (int i = 0; i < sizeA; i++) {
			newArr[i] = arr[i];
		}
		return newArr;
	}

	// 调试用: 构造的字符串未被输出
	static void printFilter(short array[], int countRef[]) {
		int count = countRef[0];
		new StringBuffer().append("Entity.printFilter() elementCount: ").append(count).toString();
		new StringBuffer().append("Entity.printFilter() array length: ").append(array.length).toString();
		for (int i = 0; i < count; i++) {
			new StringBuffer().append(i).append(" :").append(array[i]).toString();
		}
	}
}
