import javax.microedition.lcdui.Graphics;

class AnimatedEntity extends Entity {

    static byte[] defaultFrames = {0};
    byte[] frames = null;

    /**
     * Accumulates 256 on every update. Once it reaches frameCount the frame
     * advances and it is reset to zero. With the sign bit set, the low byte
     * holds the column count and the next byte the row count of a tiled grid.
     */
    private int frameTime = 0;
    /**
     * 1 based index of the current frame. A negative value yields the negated
     * frame code. Zero stops the animation.
     */
    byte frameIndex = 0;
    byte mirrorMode = 0;

    /**
     * The tile set used for animation. This is where the images for the drawing
     * animation are read from.
     */
    SpriteResource tileSet = null;
    /**
     * Time per frame in 1/256 units. A negative value plays the animation
     * backwards.
     */
    int frameCount = 0;
    /**
     * bounds[0] is left.
     *
     * bounds[1] is top.
     *
     * bounds[2] is right.
     *
     * bounds[3] is bottom.
     */
    int[] boundsBox = {0, 0, 0, 0};
    /**
     * Shape data of the current frame: x, y, width, height.
     */
    static short[] frameBounds = {0, 0, 0, 0};
    int[] centerPoint = {0, 0};

    AnimatedEntity() {

    }

    AnimatedEntity(SpriteResource spr) {
        setTileSet(spr);
    }

    void setTileSet(SpriteResource spr) {
        tileSet = spr;
        frameTime = 0;
        frames = null;
        frameIndex = 1;
    }

    void clearFlags() {
        super.clearFlags();
        frameTime = 0;
        frameIndex = 1;
        frames = null;
        frameCount = 0;
        mirrorMode = 0;
        // looping on
        setFlag(256, true);
    }

    void update() {

        // A zero frame time or frame index stops the animation. frameTime grows by 256 per update,
        // so frameCount 512 advances one frame every second update and 128 advances two frames per
        // update.
        if (frameCount != 0 && frameIndex != 0) {
            frameTime += 256;
            // number of frames to advance; negative when playing backwards
            int steps = frameTime / frameCount;
            if (steps != 0) {
                int frame = frames == null ? tileSet.frameCount : frames.length;
                int f = frameIndex < 0 ? -frameIndex : frameIndex;
                f -= 1;
                f += steps;
                if (steps > 0) {
                    // Flag 256 wraps back to the start; without it the last frame is held. Flag
                    // 128 records that the end was reached in both cases.
                    if (f >= frame) {
                        if (hasFlag(256)) {
                            f %= frame;
                        } else {
                            f = (byte) (frame - 1);
                        }
                        setFlag(128, true);
                    }
                } else {
                    if (f < 0) {
                        if (hasFlag(256)) {
                            // Java's % keeps the sign, so adding frame brings a negative index
                            // back into range. With 4 frames, -1 becomes 3.
                            f = (byte) (frame + f % frame);
                        } else {
                            f = 0;
                        }
                        setFlag(128, true);
                    }
                }
                frameTime = 0;
                f += 1;
                // The sign of frameIndex is kept, so a negated frame code stays negated.
                frameIndex = (byte) (frameIndex < 0 ? -f : f);
            }
        }

        super.update();

    }

    int getCurrentFrame() {
        // Without a frames array the index is the tile set frame itself.
        return frames == null ? (int) frameIndex : frameIndex < 0 ? -frames[-frameIndex - 1]
                : (int) frames[frameIndex - 1];
    }

    void paint(Graphics g, int x, int y) {
        // Bit 31 of frameTime marks a tiled grid that draws every frame in frames.
        if ((frameTime & 0x80000000) != 0) {
            int fx = x;
            int colCount = frameTime & 0xff;
            int k = 0;
            for (int i = 0; i < frames.length; i++) {
                tileSet.paintFrame(g, fx, y, frames[i], 0);
                fx += tileSet.frameSize[2];
                k++;
                if (k == colCount) {
                    k = 0;
                    fx = x;
                    y += tileSet.frameSize[3];
                }
            }
        } else if (GameScreen.collidesWith(x, y, tileSet.frameSize)) {
            // Drawn only when GameScreen.collidesWith accepts this point with the frame size.
            tileSet.paintFrame(g, x, y, getCurrentFrame(), mirrorMode);
        }
        super.paint(g, x, y);
    }

    int getHeight() {
        if ((frameTime & 0x80000000) != 0) {
            // Grid height is the row count from bits 8..15 times the frame height.
            return tileSet.frameSize[3] * ((frameTime >>> 8) & 0xff);
        }
        return tileSet.frameSize[3];
    }

    int getWidth2() {
        if ((frameTime & 0x80000000) != 0) {
            return tileSet.frameSize[2] * (frameTime & 0xff);
        }
        return tileSet.frameSize[2];
    }

    /**
     * Gets the number of frame codes in this tile.
     */
    int getFrameCount() {
        return frames == null ? tileSet.frameCount : frames.length;
    }

    /**
     * Sets the frames array of the animatable tile, that is where you specify
     * the actual animation.
     *
     * @param frames frame codes of the animation, or null for all frames
     * @param times time per frame in 1/256 units; negative plays backwards
     * @param repeats whether the animation loops
     */
    void setFrames(byte[] frames, int times, boolean repeats) {
        setFlag(512, false);
        this.frames = frames;
        this.frameCount = times;
        setFlag(256, repeats);
        setFlag(128, false);
        frameTime = 0;
        // A backward animation starts from the last frame.
        frameIndex = times < 0 ? (byte) getFrameCount() : 1;
    }

    /**
     * The per-frame time from paletteIndices is scaled by 256, so a value of 2 advances every
     * second update.
     */
    void setSequence(int index, boolean repeats, boolean backwards) {
        setFrames(tileSet.palettes[index], (backwards
                ? -tileSet.paletteIndices[index] : tileSet.paletteIndices[index]) << 8, repeats);
    }

    short[] getShapeData() {

        return tileSet.getTransform(getCurrentFrame());
    }

    void computeBounds(int x, int y, int[] b) {
        super.computeBounds(x, y, b);
        // mirrorMode 2 reflects left and right across the frame width, then swaps them so left
        // stays the smaller. With a 16 pixel frame at x = 0, 2..6 pixels becomes 10..14.
        if (mirrorMode == 2) {
            b[0] = (toFixed(getWidth2()) - b[0] + 2 * x);
            b[2] = (toFixed(getWidth2()) - b[2] + 2 * x);
            int t = b[0];
            b[0] = b[2];
            b[2] = t;
        }
    }

    void toScreenBounds(int[] b) {
        int x, y, rgt, bot;
        x = toFixed(b[0]);
        y = toFixed(b[1]);
        rgt = toFixed(b[2]);
        bot = toFixed(b[3]);
        if (mirrorMode == 2) {
            x = toFixed(getWidth2()) - x;
            rgt = toFixed(getWidth2()) - rgt;
        }
        b[0] = x + posX;
        b[1] = y + posY;
        b[2] = rgt + posX;
        b[3] = bot + posY;
        if (b[0] > b[2]) {
            int t = b[0];
            b[0] = b[2];
            b[2] = t;
        }
    }

    /**
     * Stores the bounds of the current frame at the entity position in
     * boundsBox.
     */
    void refreshBounds() {
        computeBounds(posX, posY, boundsBox);
    }

    /**
     * Unlike refreshBounds, this box is relative to the origin. frameBounds is shared by all
     * instances.
     */
    void refreshFrameBounds() {
        frameBounds = getShapeData();
        boundsBox[0] = toFixed(frameBounds[0]);
        boundsBox[1] = toFixed(frameBounds[1]);
        boundsBox[2] = toFixed(frameBounds[0] + frameBounds[2]); // Same as maxX
        boundsBox[3] = toFixed(frameBounds[1] + frameBounds[3]); // Same as maxY
    }

    void refreshCenter() {
        refreshBounds();
        // Midpoint of boundsBox, in fixed point.
        centerPoint[0] = (boundsBox[0] + boundsBox[2]) / 2;
        centerPoint[1] = (boundsBox[1] + boundsBox[3]) / 2;
    }

}
