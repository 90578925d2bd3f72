/*
 * Base of world objects: a flag bitmask and an x, y position in fixed point with 8 fractional
 * bits. Hitboxes come from getBoxData offset by the position and are used for overlap,
 * intersection and alignment tests. The static helpers cover fixed-point conversion, random
 * ranges, clamping, square root, color blending, a cubic curve, primitive shapes, sprite digits
 * and small short sets whose size lives in count[0]. overlapsBox, intersectBox and alignTo all
 * write the shared tmpBox, so its contents are valid only until the next such call.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Entity {

	private int flags = 0;
	int x = 0;
	int y = 0;
	private static Random random = new Random();
	private static int[] tmpBox = new int[4];
	private static int defaultColor = 16777215;
	static Game currentStage = null;
	private static int scale = 256;

	static {
		// Runs after scale is set to 256, so curveTransform(256) gives (-10752 + 16384) / 256 =
		// 22, and every later curve call divides by 22.
		scale = curveTransform(256);
		short[] sineTable = {0, 12, 25, 37, 50, 62, 74, 86, 98, 109, 121, 132, 142, 153, 163, 172, 181, 190, 198, 206, 213,
				220, 226, 232, 237, 241, 245, 249, 252, 254, 255, 256, 256, 256, 255, 254, 252, 249, 245, 241, 237, 232,
				226, 220, 213, 206, 198, 190, 181, 172, 163, 153, 142, 132, 121, 109, 98, 86, 74, 62, 50, 37, 25, 12, 0,
				-12, -25, -37, -50, -62, -74, -86, -98, -109, -121, -132, -142, -153, -163, -172, -181, -190, -198,
				-206, -213, -220, -226, -232, -237, -241, -245, -249, -252, -254, -255, -256, -256, -256, -255, -254,
				-252, -249, -245, -241, -237, -232, -226, -220, -213, -206, -198, -190, -181, -172, -163, -153, -142,
				-132, -121, -109, -98, -86, -74, -62, -50, -37, -25, -12};
	}


	Entity() {
	}

	void update() {
	}

	void draw(Graphics g) {
		this.draw(g, Engine.screenX(this.x), Engine.screenY(this.y));
	}

	void draw(Graphics g, int screenX, int screenY) {
	}

	void drawExtra(Graphics g) {
	}

	static int getDefaultColor() {
		return defaultColor;
	}

	final boolean hasFlags(int mask) {
		// Every bit of the mask must be set, so a zero mask is always true.
		return (this.flags & mask) == mask ? true : false;
	}

	final boolean hasFlagsExcluding(int required, int banned) {
		return (this.flags & required) == required && (this.flags & banned) == 0 ? true : false;
	}

	final boolean hasAnyFlag(int mask) {
		return (this.flags & mask) != 0 ? true : false;
	}

	final boolean toggleFlag(int mask) {
		this.flags ^= mask;
		// Returns whether any bit of the mask is set after the flip.
		return (this.flags & mask) != 0;
	}

	final void setFlag(int mask, boolean enable) {
		if(enable) {
			this.flags |= mask;
		} else {
			this.flags &= ~mask;
		}
	}

	final void markDestroyed() {
		this.flags |= 1024;
		// -513 is ~512, so bit 1024 is set and bit 512 is cleared.
		this.flags &= -513;
	}

	void clearFlags() {
		this.flags = 0;
	}

	void onEvent(int eventCode, int param1, int param2) {
		Engine.logEvent(param2);
	}

	final int getCenterX() {
		return this.x + (this.getWidthFixed() >> 1);
	}

	final int getCenterY() {
		return this.y + (this.getHeightFixed() >> 1);
	}

	int getWidth() {
		return 0;
	}

	int getHeight() {
		return 0;
	}

	int getHeightFixed() {
		return this.getHeight() << 8;
	}

	int getWidthFixed() {
		return this.getWidth() << 8;
	}

	final int getX() {
		return this.x;
	}

	final int getY() {
		return this.y;
	}

	short[] getBoxData() {
		return Engine.boxData;
	}

	// box data is in pixels, positions are fixed point with 8 fractional bits
	void computeBox(int originX, int originY, int[] outBox) {
		short[] box = this.getBoxData();
		// The first two box entries are the offset from the origin and the last two are width and
		// height; origin 2560 with box {2,3,8,12} gives x from 3072 to 5120.
		outBox[0] = originX + (box[0] << 8);
		outBox[1] = originY + (box[1] << 8);
		outBox[2] = outBox[0] + (box[2] << 8);
		outBox[3] = outBox[1] + (box[3] << 8);
	}

	final boolean overlapsBox(int[] otherBox) {
		this.computeBox(this.x, this.y, tmpBox);
		return boxesOverlap(tmpBox, otherBox);
	}

	final int[] intersectBox(int[] otherBox) {
		this.computeBox(this.x, this.y, tmpBox);
		// For disjoint boxes the result has min above max on at least one axis.
		int[] result = new int[4];
		result[0] = Math.max(tmpBox[0], otherBox[0]);
		result[1] = Math.max(tmpBox[1], otherBox[1]);
		result[2] = Math.min(tmpBox[2], otherBox[2]);
		result[3] = Math.min(tmpBox[3], otherBox[3]);
		return result;
	}

	final void alignTo(int targetX, int targetY, int alignFlags, boolean stuffingThing) {
		this.computeBox(this.x, this.y, tmpBox);
		// 13 holds the horizontal bits: 1 centers the box on targetX, 8 puts its right edge there,
		// and anything else puts its left edge there. 50 does the same vertically with 2 and 32.
		if((alignFlags & 13) != 0) {
			tmpBox[2] = tmpBox[2] - tmpBox[0];
			tmpBox[0] -= this.x;
			int offset;
			if((alignFlags & 1) != 0) {
				offset = tmpBox[0] + tmpBox[2] / 2;
			} else if((alignFlags & 8) != 0) {
				offset = tmpBox[0] + tmpBox[2];
			} else {
				offset = tmpBox[0];
			}

			// With a box offset of 512, a width of 2048 and flag 1, offset is 1536, so targetX
			// 10000 gives x 8464. Without any flags the position is taken as given.
			targetX -= offset;
		}
		if((alignFlags & 50) != 0) {
			tmpBox[3] = tmpBox[3] - tmpBox[1];
			tmpBox[1] -= this.y;
			int offset;
			if((alignFlags & 2) != 0) {
				offset = tmpBox[1] + tmpBox[3] / 2;
			} else if((alignFlags & 32) != 0) {
				offset = tmpBox[1] + tmpBox[3];
			} else {
				offset = tmpBox[1];
			}

			targetY -= offset;
		}
		this.x = targetX;
		this.y = targetY;
	}

	static final int fromFixed(int fixedValue) {
		return fixedValue >> 8;
	}

	static final int toFixed(int integerValue) {
		return integerValue << 8;
	}

	static final int randomBetween(int min, int max) {
		if(min == max) {
			return min;
		} else {
			int value = random.nextInt();
			if(max < min) {
				int swap = max;
				max = min;
				min = swap;
			}

			int magnitude = value < 0 ? -value : value;
			// Both ends are included, and a reversed range is swapped first; randomBetween(3, 1)
			// returns 1, 2 or 3.
			return magnitude % (max + 1 - min) + min;
		}
	}

	static final int clamp(int value, int min, int max) {
		if(value < min) {
			return min;
		} else {
			return value > max ? max : value;
		}
	}

	static final boolean overlaps(int x1, int y1, int x2, int y2, int ox1, int oy1, int ox2, int oy2) {
		return x1 < ox2 && x2 > ox1 && y1 < oy2 && y2 > oy1;
	}

	static final boolean boxesOverlap(int[] boxA, int[] boxB) {
		return boxA[0] < boxB[2] && boxA[2] > boxB[0] && boxA[1] < boxB[3] && boxA[3] > boxB[1];
	}

	// Newton iteration, at most 8 steps
	static final int fixedSqrt(long value) {
		long x = value;
		long y = (value >> 1) + 256L;

		for(int i = 0; i < 8 && y != 0L; ++i) {
			// Converges on the root of value << 16, which is 256 times the root of value, so the
			// final >> 8 gives the integer root. For value 16 the 8 steps reach 1024, which shifts
			// down to 4. For value 1 the start is 256, the exact root, so 1 is returned.
			y = (y + ((x << 16) / y)) >> 1;
		}

		return (int)(y >> 8);
	}

	static int blendColor(int from, int to, int t) {
		if(t <= 0) {
			return from;
		} else if(t >= 256) {
			return to;
		} else {
			int fromR = from >>> 16 & 255;
			int fromG = from >>> 8 & 255;
			int fromB = from & 255;
			int toR = to >>> 16 & 255;
			int toG = to >>> 8 & 255;
			int toB = to & 255;
			// Each channel moves t/256 of the way; from 0x000000 to 0xFF0000 at t 128 gives 255 *
			// 128 >>> 8 = 127, so 0x7F0000.
			return (fromR + ((toR - fromR) * t >>> 8) & 255) << 16 | (fromG + ((toG - fromG) * t >>> 8) & 255) << 8 | fromB + ((toB - fromB) * t >>> 8) & 255;
		}
	}

	static int curveTransform(int value) {
		long square = value * value;
		// Computes (64·v²/256 − 42·v³/65536) / scale.
		return (int)(((value * -42 * square >> 16) + (64L * square >> 8)) / (long)scale);
	}

	static int curveTransformLong(long value) {
		long square = value * value;
		// Applies the same curve twice in long arithmetic, feeding the first result back in.
		long once = ((-42L * value * square >> 16) + (64L * square >> 8)) / (long)scale;
		long onceSquare = once * once;
		return (int)(((-42L * once * onceSquare >> 16) + (64L * onceSquare >> 8)) / (long)scale);
	}

	static void drawShape(Graphics g, int shape, int x, int y, int size) {
		int last = size - 1;
		int px;
		int py;
		// Triangles built from 1-pixel strips that shrink each step. 0/1 narrow to the right from
		// x, 2/3 narrow to the left from x + size - 1, 4/5 narrow upward from the bottom row, and
		// 6/7 narrow downward from y.
		switch(shape) {
		case 0:
		case 1:
			px = x;

			for(py = y + last; size > 0; --size) {
				g.fillRect(px, py - size + 1, 1, (size << 1) - 1);
				++px;
			}
			break;
		case 2:
		case 3:
			px = x + last;

			for(py = y + last; size >= 0; --size) {
				g.fillRect(px, py - size + 1, 1, (size << 1) - 1);
				--px;
			}
			break;
		case 4:
		case 5:
			px = x + last;
			py = y + last;

			while(size > 0) {
				g.fillRect(px - size + 1, py, (size << 1) - 1, 1);
				--size;
				--py;
			}
			break;
		case 6:
		case 7:
			px = x + last;
			py = y;

			while(size > 0) {
				g.fillRect(px - size + 1, py, (size << 1) - 1, 1);
				--size;
				++py;
			}
		}

	}

	static void drawBevelRect(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor) {
		// Too small for a border and a fill, so the whole area gets the border color.
		if(w < 2 || h < 2) {
			g.setColor(borderColor);
			g.fillRect(x, y, w, h);
			return;
		}
		g.setColor(fillColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(borderColor);
		g.fillRect(x + 1, y, w - 2, 1);
		g.fillRect(x, y + 1, 1, h - 2);
		g.fillRect(x + 1, y + h - 1, w - 2, 1);
		g.fillRect(x + w - 1, y + 1, 1, h - 2);
		// The border lines stop short of the corners, and these inner corner pixels round them off
		// on boxes larger than 4 px.
		if(w > 4 && h > 4) {
			g.fillRect(x + 1, y + 1, 1, 1);
			g.fillRect(x + w - 1 - 1, y + 1, 1, 1);
			g.fillRect(x + 1, y + h - 1 - 1, 1, 1);
			g.fillRect(x + w - 1 - 1, y + h - 1 - 1, 1, 1);
		}

	}

	// draws the digits with frames 1..10 of the sprite, padded with zeros to the given digit count
	static int drawNumber(Graphics g, int value, int digits, int x, int y, Sprite sprite, boolean measureOnly) {
		int digitCount = 1;
		int divisor;
		// Counts the digits of value and leaves divisor one power of ten above the top digit: 42
		// gives 2 digits and 100.
		for(divisor = 10; value / divisor != 0; divisor *= 10) {
			++digitCount;
		}

		// Zero padding: 42 with 4 digits raises divisor to 10000 and prints 0, 0, 4, 2. The return
		// is the x just past the last digit.
		while(digits > digitCount) {
			++digitCount;
			divisor *= 10;
		}

		for(; digitCount > 0; --digitCount) {
			divisor /= 10;
			int digit = value / divisor;
			if(!measureOnly) {
				sprite.paint(g, x, y, digit + 1, 0);
			}

			x += sprite.getFrame(digit + 1)[2];
			value -= digit * divisor;
		}

		return x;
	}

	static int measureNumber(Sprite sprite) {
		// Width of six zero digits, useful for reserving space for a counter.
		return drawNumber((Graphics)null, 0, 6, 0, 0, sprite, true);
	}

	static void addUnique(short value, short[] values, int[] count) {
		// The size lives in count[0], so the caller's count is updated in place. values must have
		// room for one more element.
		int size = count[0];

		for(int i = 0; i < size; ++i) {
			if(values[i] == value) {
				return;
			}
		}

		values[size] = value;
		++count[0];
	}

	static boolean containsShort(short value, short[] values, int[] count) {
		int size = count[0];

		for(int i = 0; i < size; ++i) {
			if(values[i] == value) {
				return true;
			}
		}

		return false;
	}

	static short[] copyShorts(short[] values, int[] count) {
		int size = count[0];
		// Trimmed to the live count, not values.length.
		short[] copy = new short[size];

		for(int i = 0; i < size; ++i) {
			copy[i] = values[i];
		}

		return copy;
	}

	// the messages are built but never printed
	static void debugPrintFilter(short[] values, int[] count) {
		int size = count[0];
		new StringBuffer().append("Entity.printFilter() elementCount: ").append(size).toString();
		new StringBuffer().append("Entity.printFilter() array length: ").append(values.length).toString();

		for(int i = 0; i < size; ++i) {
			new StringBuffer().append(i).append(" :").append(values[i]).toString();
		}

	}
}
