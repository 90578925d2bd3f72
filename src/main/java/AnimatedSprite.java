import javax.microedition.lcdui.Graphics;

/**
 * Sprite that draws frames of a {@link CharFont} and steps through a frame
 * sequence, once or looping, forwards or backwards.
 */
class AnimatedSprite extends Drawable {

    /** Frame indices for the current animation, or {@code null} for all frames of the tile atlas. */
    private byte[] frameIndices = null;
    /**
	 * Tick accumulator toward the next frame. When bit 31 is set the sprite is
	 * drawn as a grid of all frames: the low byte holds the column count and the
	 * next byte the row count.
	 */
    private int frameState = 0;
    /** 1-based position in the frame sequence; a negative value negates the resolved frame. */
    byte frame = 0;
    /** Transform passed to the frame drawing; 2 mirrors horizontally. */
	byte mirror = 0;

    /** Tile atlas the frames come from. */
    CharFont tileset = null;
    /** Ticks per frame in 1/256 units; negative steps backwards, 0 stops the animation. */
    private int frameTime = 0;
    /**
     * Cached 4-tuple {@code {left, top, right, bottom}} in pixel space, filled
     * by {@link #updateBounds} and {@link #cacheFrameData}.
     */
    int[] bounds = {0, 0, 0, 0};
    /** Rectangle of the current frame, as returned by {@link #getFrameData}. */
    private static short[] sharedCoords = {0, 0, 0, 0};
    /** Center of {@link #bounds} {@code {cx, cy}}. */
    int[] center = {0, 0};

    AnimatedSprite() {
    }

    /**
     * Binds a tile atlas and starts at the first frame.
     *
     * @param tileset tile atlas to draw from.
     */
    AnimatedSprite(final CharFont tileset) {
        this.tileset = tileset;
        frameState = 0;
        frameIndices = null;
        frame = 1;
    }

    /**
     * Resets the animation to the first frame without mirroring and turns
	 * looping on.
     */
    final void reset() {
        super.clearFlags();
        frameState = 0;
        frame = 1;
        frameIndices = null;
        frameTime = 0;
        mirror = 0;
        setFlag(0x100, true);
    }

    void animate() {
        if (frameTime == 0 || frame == 0) {
            super.update();
            return;
        }
        // Advance the tick accumulator and step by the number of whole frames it covers.
        frameState += 256;
        // Each tick adds 256, so frameTime 512 steps one frame every second tick and -256 steps
        // one frame back per tick.
        final int steps = frameState / frameTime;
        if (steps != 0) {
			final int loop = (frameIndices == null) ? tileset.frameCount : frameIndices.length;
			// Works on a 0-based position; the sign of frame is set aside and restored below.
			int cur = (frame < 0 ? -frame : (int) frame) - 1 + steps;
            if (steps > 0) {
				if (cur >= loop) {
					if (hasAll(0x100)) {
						// Looping wraps, for example position 5 in a 4-frame loop becomes 1;
						// otherwise the sprite holds the last frame. Both set flag 0x80 to mark
						// the end.
						cur %= loop;
					} else {
						cur = (byte) (loop - 1);
					}
					// Mark the end of the sequence.
					setFlag(0x80, true);
                }
            } else if (cur < 0) {
				if (hasAll(0x100)) {
					// Java's remainder keeps the sign, so adding loop turns a negative position
					// into a valid index, for example -1 in a 4-frame loop becomes 3.
					cur = (byte) (loop + cur % loop);
                } else {
                    cur = 0;
                }
				setFlag(0x80, true);
            }
            frameState = 0;
			cur += 1;
			// Keep the sign of the previous position.
			frame = (byte) (frame < 0 ? -cur : cur);
        }
        super.update();
    }

    /**
     * Resolves the current position to a frame index of the tile atlas.
     */
    final int getFrame() {
		// Without a sequence the 1-based position itself is the atlas frame, so frame 0 of the
		// atlas is never chosen.
		return (frameIndices == null)
				? frame
				: (frame < 0
					? -frameIndices[-frame - 1]
					: frameIndices[frame - 1]);
    }

    void paint(final Graphics g, final int x, int y) {
        // Grid mode: draw every frame of the sequence side by side.
		if ((frameState & 0x80000000) != 0) {
            int dx = x;
            final int stride = frameState & 0xFF;
            int col = 0;
            for (int step = 0; step < frameIndices.length; step++) {
                tileset.paintFrame(g, dx, y, frameIndices[step], 0);
                dx += tileset.size[2];
				// The grid wraps to a new row after every column-count frames.
				if (++col == stride) {
                    col = 0;
                    dx = x;
                    y += tileset.size[3];
                }
            }
        } else if (GameScreen.hitTest(x, y, tileset.size)) {
            tileset.paintFrame(g, x, y, getFrame(), mirror);
        }
        super.paint(g, x, y);
    }

    final int getHeight() {
		if ((frameState & 0x80000000) != 0) {
			return tileset.size[3] * ((frameState >>> 8) & 0xFF);
        }
		return tileset.size[3];
    }

    final int getWidth() {
		if ((frameState & 0x80000000) != 0) {
			return tileset.size[2] * (frameState & 0xFF);
        }
		return tileset.size[2];
    }

    /**
     * Installs a frame sequence.
     *
     * @param frames   frame indices in playing order, or {@code null} to use
     *                 all frames of the tile atlas.
     * @param speed    ticks per frame in 1/256 units (negative plays backwards from the last frame).
     * @param doLoop  {@code true} to loop, {@code false} to stop at the end.
     */
    final void setFrames(final byte[] frames, final int speed, final boolean doLoop) {
        setFlag(0x200, false);
        frameIndices = frames;
        frameTime = speed;
        setFlag(0x100, doLoop);
        setFlag(0x80, false);
        frameState = 0;
        // A backwards sequence starts at its last position, a forwards one at position 1.
        frame = (byte) ((speed < 0)
                ? (frameIndices == null ? tileset.frameCount : frameIndices.length)
                : 1);
    }

    /**
     * Plays one of the animations stored in the tile atlas.
     */
    final void setFrame(final int frame, final boolean doLoop, final boolean reversed) {
        // Atlas speeds are in whole ticks; the shift by 8 turns them into the 1/256 units of
        // frameTime.
        this.setFrames(tileset.entryData[frame],
                (reversed ? (-tileset.entryIds[frame]) : tileset.entryIds[frame]) << 8,
                doLoop);
    }

    /**
     * Returns the rectangle data of the current frame.
     */
    final short[] getFrameData() {
        return tileset.getFrameRegion(getFrame());
    }

    /**
     * Computes the bounds at the given position, mirrored when {@link #mirror} is 2.
     */
    final void computeBounds(final int x, final int y, int[] out) {
        super.computeBounds(x, y, out);
		if (mirror == 2) {
			// Mirrors each x about the sprite's width, then the swap below keeps left at most
			// right.
			out[0] = intToFixed(getWidth()) - out[0] + (x << 1);
			out[2] = intToFixed(getWidth()) - out[2] + (x << 1);
			// Keep left below right.
			int tmp = out[0];
			out[0] = out[2];
			out[2] = tmp;
		}
    }

    /**
     * Recomputes {@link #bounds} at the current position.
     */
    final void updateBounds() {
        computeBounds(posX, posY, bounds);
    }

    /**
     * Converts the current frame rectangle into pixel bounds in {@link #bounds}.
     */
    final void cacheFrameData() {
        sharedCoords = getFrameData();
        bounds[0] = intToFixed(sharedCoords[0]);
        bounds[1] = intToFixed(sharedCoords[1]);
        bounds[2] = intToFixed(sharedCoords[0] + sharedCoords[2]);
        bounds[3] = intToFixed(sharedCoords[1] + sharedCoords[3]);
    }

    /**
     * Computes {@link #center} from the current bounds.
     */
    final void updateCenter() {
        updateBounds();
        center[0] = (bounds[0] + bounds[2]) / 2;
        center[1] = (bounds[1] + bounds[3]) / 2;
    }

    /**
     * Converts a sprite-local rect into screen pixels.
     */
    final void toScreenBounds(final int[] out) {
        int left = intToFixed(out[0]);
        int top = intToFixed(out[1]);
        int right = intToFixed(out[2]);
        int bottom = intToFixed(out[3]);
        // Mirroring flips x inside the sprite's width before the offset to posX is added.
        if (mirror == 2) {
            left = intToFixed(getWidth()) - left;
            right = intToFixed(getWidth()) - right;
        }
        out[0] = left + posX;
        out[1] = top + posY;
        out[2] = right + posX;
        out[3] = bottom + posY;
        if (out[0] > out[2]) {
            int tmp = out[0]; out[0] = out[2]; out[2] = tmp;
        }
    }
}
