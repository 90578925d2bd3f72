/*
 * Stores, measures, wraps and draws text kept as bytes of glyph indices into a bitmap font. In
 * that byte form 0xFF ends a line, 0xFE marks a word end that is drawn as glyph 17 when it closes
 * a text, and 0xFD followed by an index places an image or nested text inline. Static state holds
 * one font and a locale's shared byte block with per-entry offsets; loadFonts finds the table
 * offset that loadLocale reads, and loadLocale resets the cache before reading. Entries are drawn
 * straight from the shared block after a one-line measure, or through cached instances whose
 * wrapLines fills line breaks that drawLines and drawChars consume. A global draw limit lets
 * callers reveal text a few bytes at a time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Universal text resource class. Uses a table to describe the resource data following
 * the table.
 */
final class RichText {
    
    /**
     * Codes above the glyph range: measure adds no glyph width for them, and wrapLines treats a
     * byte after 0xFF as a forced line end, after 0xFE as a word boundary, and after 0xFD as an
     * image index.
     */
    private static final int TERMINATOR_LINE = 0xFF; // newline
    private static final int TERMINATOR_WORD = 0xFE; // word wrap
    private static final int IMAGE_MARKER = 0xFD;    // next byte is image index
    
    /**
     * Flags for wrapLines: TC_NO_TRIM keeps trailing space bytes in each measured line,
     * TC_ONE_LINE skips breaking and measures the whole range as one line.
     */
    private static final int TC_NO_TRIM = 0x01;
    private static final int TC_ONE_LINE = 0x02;
    
    /**
     * Line height per font, indexed by the font number held in entryFonts and fontIndex.
     */
    static int[] fontHeights = null;
    
    private static CharFont[] fonts = null;
    private static String[] fontCharMaps = null;
    /**
     * Per-font advance widths indexed by glyph code; they are read with & 0xFF, so widths up to
     * 255 fit.
     */
    private static byte[][] charWidthTables = null;
    
    static int fontCount = 0;
    
    /**
     * Index of the loaded locale, or -1 when none is loaded or a load is under way; loadLocale
     * compares against it to skip reloading.
     */
    static int localeId = -1;
    
    /**
     * Resource id of the text table inside /txt, found by loadFonts and passed to
     * ResourceLoader.openEntry by loadLocale.
     */
    private static int textOffset = 0; // translation index file offset
    
    /**
     * One byte block shared by every book entry; entryOffsets[i] to entryOffsets[i + 1] bounds
     * entry i, and cached entries point into it instead of copying.
     */
    private static Object textData = null; // loaded translation
    private static int textDataLength = 0; // and its length
    private static short[] entryOffsets = null;
    /**
     * Per-entry state: 0 means not yet measured, a positive value is the one-line width of an
     * uncached entry, and a negative value -(slot + 1) names the cache slot holding its RichText.
     */
    private static short[] entryIndex = null;
    private static byte[] entryFonts = null;
    
    /**
     * RichText objects for entries that need wrapping or label text; created with 160 slots by
     * loadLocale and grown one slot at a time by getById.
     */
    private static RichText[] cache = null;
    
    /**
     * Byte length of the content last written by an edit operation; setByteAt sets it to the index
     * after the written byte.
     */
    private static int workLength = 0; // target length
    
    private static int drawCount;
    /**
     * Budget for progressive drawing: while drawLimit is not negative, drawChars, drawLines and
     * drawSymbol add to drawCount and stop once it reaches drawLimit.
     */
    private static int drawLimit;
    
    /**
     * Either the shared textData for book entries or a private byte buffer grown by ensureCapacity
     * for edited texts.
     */
    private Object data = null;
    private short start = 0; // actual data is data[start..end - 1]
    private short end = 0;
    private byte fontIndex = 0;
    /**
     * 0 means the text has not been wrapped yet; the getters and drawLines then call wrapLines
     * with width 0.
     */
    private short lineCount = 0;
    private short measuredWidth = 0;
    /**
     * Positions are absolute indices into data, not offsets from start, so both the position and
     * the width must fit in 16 bits.
     */
    private int[] lineBreaks = null; // {end position << 16 | width} per line
    /**
     * Indexed by the byte after each 0xFD marker; Drawable and RichText values are measured and
     * drawn, while other types or missing indices add no width and draw nothing.
     */
    private Object[] images = null; // for images or sub-texts
    
    /** Creates an empty text. */
    RichText() { }
    
    /** Creates a RichText entry. Assumes resources are loaded. */
    private RichText(int id) {
        // No bytes are copied; the bounds index the shared block directly, and lineCount 0 leaves
        // wrapping to the first measure or draw.
        data = textData;
        start = entryOffsets[id & 0xFFFF];
        end = entryOffsets[(id & 0xFFFF) + 1];
        fontIndex = entryFonts[id & 0xFFFF];
        lineCount = 0;
        lineBreaks = null;
        images = null;
    }
    
    /** Creates a RichText from a string. */
    RichText(String text) {
        setString(text, 0, false);
    }
    
    /** Creates a RichText from an integer. */
    RichText(int num, int length) {
        setInt(num, 0, 0, false);
    }
    
    /** Returns the cached RichText for the specified entry, creating it if needed. */
    static RichText getById(int id) {
        // The low 16 bits select the entry; higher bits carry flags and the font, so ids differing
        // only there share one cache slot.
        int index = id & 0xFFFF;
        int ind = -1;
        // A non-negative value means the entry has no slot yet, so the first empty slot is taken;
        // a negative one decodes back to its slot number.
        if (entryIndex[index] >= 0) {
            // allocate an entry
            for (int i = 0; i < cache.length; i++) {
                if (cache[i] == null) {
                    ind = i;
                    break;
                }
            }
        } else {
            ind = -(entryIndex[index] + 1);
        }
        
        // No empty slot was found, so the array grows by exactly one, reallocating and copying the
        // whole array each time.
        if (ind == -1) {
            // expand the cache
            ind = cache.length;
            RichText[] newCache = new RichText[ind + 1];
            System.arraycopy(cache, 0, newCache, 0, ind);
            cache = newCache;
        }
        
        // fill the slot
        entryIndex[index] = (short) -(ind + 1);
        // The slot is recorded in entryIndex before it is filled, so isCached already reports
        // true; an existing object is reused and keeps its earlier wrapping.
        if (cache[ind] == null) {
            // This id takes its text from GameScreen.labelsText instead of the book; labelsText[2]
            // is appended unless moreGamesMode is 0, moreGamesType is 1 or 2 and appStateOpen is
            // 1.
            if (id == 65779) {
                if (GameScreen.moreGamesMode == 0
                        && (GameScreen.moreGamesType == 1
                        || GameScreen.moreGamesType == 2)
                        && GameScreen.appStateOpen == 1) {
                    cache[ind] = new RichText(GameScreen.labelsText[0]);
                } else {
                    cache[ind] = new RichText(GameScreen.labelsText[0]
                            + GameScreen.labelsText[2]);
                }
            } else if (id == 242) {
                // This id always lives in slot 159, the last of the 160 slots loadLocale
                // allocates, rather than the slot chosen above; drawEntry and setEntryAttrs read
                // it from there.
                cache[159] = new RichText(GameScreen.labelsText[1]);
                return cache[159];
            } else {
                cache[ind] = new RichText(id);
            }
        }
        return cache[ind];
    }
    
    /**
     * True once getById has given the entry a slot; 0 or a positive width both return false.
     */
    static boolean isCached(int id) {
        if (entryIndex[id & 0xFFFF] < 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Reads the given locale's text table and then has GameScreen reload its settings; size is
     * passed through to the progress reporting of the read.
     */
    static void loadLocale(int index, int size) throws IOException {
        if (localeId == index) {
            // skip reloading
            return;
        }
        
        // Marking no locale first means an IOException during the read leaves isLocaleLoaded
        // false, so the same index is not skipped on the next attempt.
        localeId = -1;
        
        if (cache == null) {
            cache = new RichText[160];
        }
        // Cached objects point into the old text block, so every slot and every entry's state and
        // font are cleared before new data arrives.
        for (int i = 0; i < cache.length; i++) {
            cache[i] = null;
        }
        if (entryIndex != null) {
            for (int i = 0; i < entryIndex.length; i++) {
                entryIndex[i] = 0;
                entryFonts[i] = 0;
            }
        }
        GameScreen.collectGarbage();
        
        InputStream is = ResourceLoader.openEntry("/txt",
                                                     textOffset, false);
        readTextTable(is, size);
        is.close();
        
        localeId = index;
        // GameScreen.language is parsed as a decimal number, after localeId is already set, so a
        // non-numeric value throws NumberFormatException with the locale counted as loaded.
        if (GameScreen.language != null) {
            GameScreen.languageIndex = Integer.parseInt(GameScreen.language);
        }
        GameScreen.loadGmgConfig();
        GameScreen.loadGmgSettings();
        GameScreen.setupMoreGames();
    }
    
    static boolean isLocaleLoaded() {
        return localeId >= 0;
    }
    
    /**
     * Table layout: entry count, data length, one int offset per entry, then the data bytes
     * themselves.
     */
    private static void readTextTable(InputStream is, int size) throws IOException {
        int oldTextDataLength = textDataLength;
        int entryCount = ResourceLoader.readInt(is);
        textDataLength = ResourceLoader.readInt(is);
        // The existing buffer is reused when it is at least as large as the new data and dropped
        // only when too small, so its length can exceed textDataLength.
        if (textData != null && oldTextDataLength < textDataLength) {
            textData = null;
        }
        GameScreen.collectGarbage();
        
        // The entry arrays are allocated once, sized by the first table read, and reused for later
        // locales, which therefore must not have more entries.
        if (entryOffsets == null) {
            entryOffsets = new short[entryCount + 1];
            entryIndex = new short[entryCount];
            entryFonts = new byte[entryCount];
        }
        for (int i = 0; i < entryCount; i++) {
            entryFonts[i] = 0;
            entryIndex[i] = 0;
        }
        // read translation table and set internal offsets
        if (textData == null) {
            textData = new byte[textDataLength];
        }
        // The sentinel after the last entry lets every entry's end be read as entryOffsets[i + 1];
        // offsets are kept as shorts, so they must stay below 32768.
        entryOffsets[entryCount] = (short) textDataLength;
        for (int i = 0; i < entryCount; i++) {
            entryOffsets[i] = (short) ResourceLoader.readInt(is);
        }
        ResourceLoader.readWithProgress(is, (byte[]) textData, 0, textDataLength, size);
    }
    
    public final String toString() {
        return super.toString();
    }
    
    /**
     * Loads the single bitmap font, then locates the text table inside /txt; loadLocale depends on
     * the textOffset found here.
     */
    static void loadFonts(int size) throws IOException {
        int numFonts = 1;
        fonts = new CharFont[numFonts];
        fontCharMaps = new String[numFonts];
        charWidthTables = new byte[numFonts][];
        fontHeights = new int[numFonts];
        ResourceLoader f = ResourceLoader.load("/font", null,
                                                   false, size >> 1);
        fonts[0] = f.getSprite(0);
        // CharFont.name holds the char map set while the font loads; a character's position in it
        // is its glyph code, used by setString and setChar.
        if (CharFont.name == null) {
            throw new IOException("No char map");
        }
        fontCharMaps[0] = CharFont.name;
        charWidthTables[0] = new byte[fontCharMaps[0].length()];
        // Glyph 0 is the space, whose width is half of fonts[0].size[2]; every other glyph's width
        // is the width of its frame rectangle.
        charWidthTables[0][0] = (byte) (fonts[0].size[2] >> 1);
        for (int ci = 1; ci < charWidthTables[0].length; ci++) {
            charWidthTables[0][ci] = (byte) fonts[0].getFrameRect(ci)[2];
        }
        fontHeights[0] = getLineHeight();
        fontCount = numFonts;
        
        // Read the translation index offset in the .res file
        ResourceLoader.defaultOptions[3] = 0;
        ResourceLoader.optionTypes[3] = 0;
        // The descriptor holds six bytes per resource; the first one of type 9 gives the id used
        // as the table offset, and textOffset stays unchanged if none matches.
        byte[] desc = ResourceLoader.readResource("/txt");
        int resCount = desc.length / 6;
        for (int i = 0; i < resCount; i++) {
            if (ResourceLoader.typeAt(desc, i) == 9) {
                textOffset = ResourceLoader.idAt(desc, i);
                break;
            }
        }
    }
    
    static String getLocaleName() {
        return "en-US";
    }
    
    /** Sets the entry's font from the font bits of its id and measures it. */
    static void setEntry(int id, int width) {
        // Bits 24 to 27 of the id give the font: id 0x02000005 measures entry 5 with font 2.
        setEntryAttrs(id, (id & 0xF000000) >>> 24, width);
    }
    
    /** Sets the font and measures the specified entry. */
    static void setEntryAttrs(int id, int fontIndex, int width) {
        // Negative ids mean no text throughout this class and are ignored.
        if (id < 0) {
            return;
        }
        entryFonts[id & 0xFFFF] = (byte) fontIndex;
        // Entries without the 0x10000 bit and without a slot are only measured as one line and
        // keep that width in entryIndex; a width of 0 leaves the entry looking unmeasured, so it
        // is measured again on next use.
        if ((id & 0x10000) == 0 && !isCached(id)) {
            // data loaded in the book's internal data array - measure in
            // allocated area
            if (id == 242) {
                // For this id the label text in slot 159 is wrapped as well, while entryIndex
                // still receives the width of the book bytes; drawEntry draws slot 159 for it.
                getById(id).wrapLines(fontIndex, width, 0);
            }
            entryIndex[id & 0xFFFF] = (short) measure(
                    textData, fontIndex,
                    entryOffsets[id & 0xFFFF], entryOffsets[(id & 0xFFFF) + 1],
                    true, null);
        } else {
            // measure cached
            RichText rt = getById(id);
            // Flagged or already cached entries get a RichText wrapped to the given width, so
            // multi-line text is measured through its line breaks.
            rt.wrapLines(fontIndex, width, 0);
        }
    }
    
    /** Word-wraps the current text, computes the line measurements and line breaks.
     * Sets the text's current font and breaks the lines to fit the specified width.
     * 
     * @param fontIndex The index of the font to use.
     * @param width The maximum allowed width for each line, in pixels. If a line's
     * natural width is bigger than this the line is broken earlier at the last
     * available endpoint. A single word wider than this is an error.
     * If 0, break only on explicit break characters like newline.
     * @param flags A combination of TC_xxx flags.
     */
    final void wrapLines(int fontIndex, int width, int flags) {
        // The font is stored before any scanning, so it stays set even if wrapping throws.
        this.fontIndex = (byte) fontIndex;
        if ((flags & TC_ONE_LINE) == 0) {
            measuredWidth = 0;
            // An empty range still counts as one line, so getTotalHeight reserves one line of
            // height.
            if (end == start) {
                lineCount = 1; // an "empty line"
                return;
            }
            lineCount = 0;
            boolean trim = (flags & TC_NO_TRIM) == 0;
            // lineStart is where the current line begins, wordStart the last position a line may
            // be cut at, and lineEnd the scan position.
            int lineStart = start;
            int wordStart = lineStart;
            int lineEnd = lineStart;
            // For bytes A B 0xFF C D with width 0, the scan stops at 3 just past the 0xFF and
            // records a break there, then runs to 5 and adds a final break at 5, giving lineCount
            // 2.
            while (lineStart < end) {
                int breakT = -1;
                // Scans until the byte just passed is 0xFF, 0xFE, or a break code followed by a
                // non-break one, so a line may end after a run of spaces but never inside it;
                // breakT stays -1 when the scan reaches end.
                for (lineEnd++;
                        lineEnd < end;
                        lineEnd++) {
                    int c = ((byte[]) data)[lineEnd] & 0xFF;
                    int prev = ((byte[]) data)[lineEnd - 1] & 0xFF;
                    // A byte following 0xFD is an image index, so the marker position never
                    // produces a break.
                    if (prev == IMAGE_MARKER) {
                        continue;
                    } else if (prev == TERMINATOR_LINE) {
                        breakT = 1;
                        break;
                    } else if (prev == TERMINATOR_WORD) {
                        breakT = 2;
                        break;
                    } else if (isBreakable(prev) && !isBreakable(c)) {
                        breakT = 0;
                        break;
                    }
                    // else continue search
                }
                int w = 0;
                // Word boundaries are measured only when a width limit is set; with width 0 only
                // newlines and the end of the text cost a measure.
                if (width > 0 || breakT == -1 || breakT == 1) {
                    w = measure(data, this.fontIndex, lineStart, lineEnd, trim, images);
                }
                // The candidate line overflows, so it is cut at the last word start; w is passed
                // as -1 so addLineBreak measures that shorter span itself.
                if (width > 0 && w > width) {
                    // get ready to break here not at the far word position
                    if (lineStart == wordStart) {
                        throw new IllegalStateException("Word too long");
                    }
                    addLineBreak(wordStart, -1, trim);
                    // Scanning resumes from the new line start, so the word that did not fit is
                    // measured again on the next line.
                    lineEnd = wordStart;
                    lineStart = wordStart;
                } else if (breakT == -1) {
                    // Text with no forced or width breaks stays in single-line form with no
                    // lineBreaks array; drawLines then draws start to end directly.
                    if (lineCount == 0) {
                        // measure a one-line text
                        lineCount = 1;
                        measuredWidth = (short) w;
                    } else {
                        // end but not the line
                        addLineBreak(lineEnd, w, trim);
                    }
                    break;
                } else {
                    // A newline closes the line with the 0xFF byte inside its range; a word end
                    // only moves wordStart.
                    if (breakT == 1) {
                        addLineBreak(lineEnd, w, trim);
                        lineStart = lineEnd;
                    }
                    wordStart = lineEnd;
                    continue;
                }
            }
        } else {
            // One-line mode skips the scan and writes no lineBreaks, leaving lineCount 1 even if
            // the text holds 0xFF bytes.
            lineCount = 1;
            measuredWidth = (short) measure(data, fontIndex, start, end, (flags & TC_NO_TRIM) == 0, images);
        }
    }
    
    final void setImages(Object[] images) {
        this.images = images;
    }
    
    /**
     * Walks the images array, calling animate on each AnimatedSprite and recursing into nested
     * RichText values; null slots and other types are skipped.
     */
    final void releaseImages() {
        if (images != null) {
            for (int ci = 0; ci < images.length; ci++) {
                if (images[ci] != null) {
                    if (images[ci] instanceof AnimatedSprite) {
                        ((AnimatedSprite) images[ci]).animate();
                    } else if (images[ci] instanceof RichText) {
                        ((RichText) images[ci]).releaseImages();
                    }
                }
            }
        }
    }
    
    /**
     * Writes the length as an int, then the raw bytes from start to end; readFrom reads this
     * format back.
     */
    final void writeTo(OutputStream out) throws IOException {
        int size = size();
        int i = start;
        if (i + size > end) {
            throw new ArrayIndexOutOfBoundsException();
        }
        ResourceLoader.writeInt(out, size);
        if (size != 0) {
            out.write((byte[]) data, i, size);
        }
    }
    
    /**
     * Stores the read bytes from index 0 and raises end to the length read; a zero length leaves
     * the text empty after clearData.
     */
    final void readFrom(InputStream in) throws IOException {
        clearData();
        int len = ResourceLoader.readInt(in);
        if (len != 0) {
            workLength = len;
            data = ensureCapacity(data, workLength);
            if (workLength > end) {
                end = (short) workLength;
            }
            ResourceLoader.readWithProgress(in, (byte[]) data, 0, len, 0);
        }
    }
    
    /**
     * Byte length of an entry in the shared block, or 0 for a negative id; the id's high bits are
     * ignored.
     */
    static int entryLength(int id) {
        if (id < 0) {
            return 0;
        } else {
            return entryOffsets[(id & 0xFFFF) + 1] - entryOffsets[id & 0xFFFF];
        }
    }
    
    final int size() {
        return end - start;
    }
    
    /**
     * Measures the entry as one line on first use; cached entries answer from their RichText,
     * others from the width kept in entryIndex.
     */
    static int widthOf(int id) {
        if (id >= 0) {
            if (entryIndex[id & 0xFFFF] == 0) {
                setEntry(id, 0);
            }
            if (entryIndex[id & 0xFFFF] < 0) {
                return cache[-(entryIndex[id & 0xFFFF] + 1)].getMeasuredWidth();
            } else {
                return entryIndex[id & 0xFFFF];
            }
        } else {
            return 0;
        }
    }
    
    /** Returns the maximum line measurement for this text. */
    final int getMeasuredWidth() {
        // An unwrapped text is wrapped with no width limit, so its width becomes that of the
        // widest newline-separated line.
        if (lineCount == 0) {
            wrapLines(fontIndex, 0, 0);
        }
        return measuredWidth;
    }
    
    /**
     * Uncached entries are one line, so their height is the entry font's line height; cached ones
     * report line count times that height.
     */
    static int heightOf(int id) {
        if (id >= 0) {
            if (entryIndex[id & 0xFFFF] == 0) {
                setEntry(id, 0);
            }
            if (entryIndex[id & 0xFFFF] < 0) {
                return cache[-(entryIndex[id & 0xFFFF] + 1)].getTotalHeight();
            } else {
                return fontHeights[entryFonts[id & 0xFFFF]];
            }
        } else {
            return 0;
        }
    }
    
    final int getTotalHeight() {
        if (lineCount == 0) {
            wrapLines(fontIndex, 0, 0);
        }
        
        return lineCount * fontHeights[fontIndex];
    }
    
    /**
     * Width of a glyph code in font 0; c must be a valid index into the char map.
     */
    static int charWidth(int c) {
        return charWidthTables[0][c];
    }
    
    static int getLineHeight() {
        // Taken from the first pair of font 0, whose other value measure and drawChars use as the
        // gap between glyphs.
        return fonts[0].pairs[0][1];
    }
    
    /**
     * Sums glyph widths with a gap after each non-space glyph, removes the final gap, adds inline
     * image or nested-text widths, and adds glyph 17's width when the range ends in 0xFE; glyphs 5
     * and 6 wide with gap 1 give 5 + 1 + 6 + 1 - 1 = 12.
     */
    private static int measure(Object data, int fontIndex, int start, int end, boolean trim, Object[] images) {
        // Trailing space bytes are dropped so a line broken after spaces is no wider than its
        // visible glyphs.
        if (trim) {
            // skip trailing spaces
            while (end > start && ((byte[]) data)[end - 1] == 0) {
                end--;
            }
        }
        if (start == end) {
            return 0;
        }
        
        int width = 0;
        for (int ci = start; ci < end; ci++) {
            int code = ((byte[]) data)[ci] & 0xFF;
            // The space, code 0, adds its table width but no gap; 0xFE and 0xFF add nothing.
            if (code < IMAGE_MARKER) {
                width += charWidthTables[fontIndex][code] & 0xFF;
                if (code != 0) {
                    width += fonts[fontIndex].pairs[0][0]; // distX
                }
            } else if (code == IMAGE_MARKER) {
                // The index byte is consumed even without images, so it is never measured as a
                // glyph.
                ++ci;
                if (images != null) {
                    int imgindex = ((byte[]) data)[ci] & 0xFF;
                    if (imgindex < images.length && images[imgindex] != null) {
                        if (images[imgindex] instanceof RichText) {
                            width += ((RichText) images[imgindex]).getMeasuredWidth() +
                                    fonts[fontIndex].pairs[0][0]; // distX
                        } else if (images[imgindex] instanceof Drawable) {
                            width += ((Drawable) images[imgindex]).getWidth();
                        }
                    }
                }
            }
        }
        // A range ending in 0xFE leaves room for glyph 17, which drawChars paints there;
        // otherwise, unless it ends in a space, the gap after the last glyph is taken back.
        if ((((byte[]) data)[end - 1] & 0xFF) == TERMINATOR_WORD) {
            width += charWidthTables[fontIndex][17] & 0xFF;
        } else if (((byte[]) data)[end - 1] != 0) {
            width -= fonts[fontIndex].pairs[0][0]; // remove last gap
        }
        
        return width;
    }
    
    /**
     * Returns the same buffer, uncleared, when it already holds minLength bytes; otherwise a new
     * array gets the old bytes at its start and zeros after them, and a null buffer yields a new
     * zeroed array.
     */
    private static Object ensureCapacity(Object buffer, int minLength) {
        byte[] newBuffer = null;
        int defaultPos = 0;
        if (buffer == null) {
            newBuffer = new byte[minLength];
        } else {
            int curLength = ((byte[]) buffer).length;
            if (minLength > curLength) {
                newBuffer = new byte[minLength];
                defaultPos = curLength;
                System.arraycopy(buffer, 0, newBuffer, 0, curLength);
            }
        }
        if (newBuffer != null) {
            for (int i = defaultPos; i < newBuffer.length; i++) {
                newBuffer[i] = 0;
            }
            return newBuffer;
        } else {
            return buffer;
        }
    }
    
    /**
     * The space and the other listed glyph codes are break codes; wrapLines lets a line end where
     * a run of them gives way to any other code.
     */
    private static boolean isBreakable(int c) {
        if (c == 0
                || c == 17
                || c == 19
                || c == 20
                || c == 21
                || c == 22
                || c == 25
                || c == 24
                || c == 26) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Appends a line ending at pos, measuring from the previous break, or from start for the first
     * line, when w is negative, and raises measuredWidth to the widest line.
     */
    private void addLineBreak(int pos, int w, boolean trim) {
        if (w < 0) {
            int lineStart = lineCount == 0 ? start : (lineBreaks[lineCount - 1] >>> 16);
            w = measure(data, fontIndex, lineStart, pos, trim, images);
        }
        lineCount++;
        int[] newBreaks = lineBreaks;
        // The array grows to lineCount + 1 when one exists and to lineCount when none does; a full
        // array of length 2 becomes length 4 when the third line is added.
        if (newBreaks == null || newBreaks.length < lineCount) {
            // expand the breaks array
            int newLength = (1 > lineCount) ? 1 : lineCount;
            if (newBreaks != null && newBreaks.length < newLength) {
                newLength = newLength - newBreaks.length + 1;
                newLength += newBreaks.length;
            }
            newBreaks = new int[newLength];
            if (lineBreaks != null) {
                System.arraycopy(lineBreaks, 0, newBreaks, 0, lineBreaks.length);
            }
        }
        lineBreaks = newBreaks;
        
        // pos goes in the high half and the width in the low 16 bits; drawLines unpacks them with
        // >>> 16 and & 0xFFFF.
        lineBreaks[lineCount - 1] = (pos << 16) | (w & 0xFFFF);
        if (w > measuredWidth) {
            measuredWidth = (short) w;
        }
    }
    
    /**
     * Draws an entry by id, measuring it first if needed; clip limits the drawn width, and 0 or
     * less means the full width.
     */
    static void drawEntry(Graphics g, int id, int x, int y, boolean center, int clip) {
        if (id < 0) {
            return;
        }
        
        if (entryIndex[id & 0xFFFF] == 0) {
            setEntry(id, 0);
        }
        
        short endpos, startpos;
        // Cached entries draw all their wrapped lines; uncached ones are a single line tested
        // against the vertical clip first.
        if (entryIndex[id & 0xFFFF] < 0) {
            cache[-(entryIndex[id & 0xFFFF] + 1)].drawLines(g, x, y, center, clip);
            return;
        } else {
            int lineHeight = fontHeights[entryFonts[id & 0xFFFF]];
            if (y < GameScreen.clipBottom && y + lineHeight > GameScreen.clipY) {
                startpos = entryOffsets[id & 0xFFFF];
                endpos = entryOffsets[(id & 0xFFFF) + 1];
                // Entry 242 draws the label text kept in slot 159 instead of its book bytes.
                if (id == 242) {
                    cache[159].drawLines(g, x, y, center, clip);
                    return;
                }
                // The width stored in entryIndex is passed as the line width for centring and
                // clipping.
                drawChars(g, textData, entryFonts[id & 0xFFFF],
                          startpos, endpos,
                          x, y, entryIndex[id & 0xFFFF],
                          center, clip, null);
                
            }
        }
    }
    
    final void draw(Graphics g, int x, int y, boolean center, int clip) {
        drawLines(g, x, y, center, clip);
    }
    
    
    /**
     * Draws each line one font height below the last, starting at y; text in one-line form is
     * drawn from start to end with measuredWidth as its width.
     */
    private void drawLines(Graphics g, int x, int y, boolean center, int clip) {
        if (lineCount == 0) {
            wrapLines(fontIndex, 0, 0);
        }
        if (lineCount == 1) {
            if (y < GameScreen.clipBottom
                    && start < end
                    && y + fontHeights[fontIndex] > GameScreen.clipY) {
                drawChars(g, data, fontIndex, start, end, x, y, measuredWidth, center, clip, images);
                return;
            } else if (drawLimit >= 0 && (drawCount += end - start) >= drawLimit) {
                drawCount = drawLimit;
                return;
            }
        } else {
            int lineStart = start;
            for (int li = 0; li < lineCount; li++) {
                // Lines below clipBottom end the loop without being counted toward the limit.
                if (y > GameScreen.clipBottom) {
                    return;
                }
                // Each line runs from the previous break position to this one, and the width
                // unpacked from the same int centres or clips it.
                int lineEnd = lineBreaks[li] >>> 16;
                if (lineStart < lineEnd
                        && y + fontHeights[fontIndex] > GameScreen.clipY) {
                    int width = lineBreaks[li] & 0xFFFF;
                    drawChars(g, data, fontIndex, lineStart, lineEnd, x, y, width, center, clip, images);
                } else if (drawLimit >= 0 && (drawCount += lineEnd - lineStart) >= drawLimit) {
                    drawCount = drawLimit;
                    return;
                }
                lineStart = lineEnd;
                y += fontHeights[fontIndex];
            }
        }
    }
    
    /**
     * Draws one line of glyphs at x, y, centred on x when center is set, trimmed to the draw
     * limit, and clipped to clip pixels with a scrolling offset when the line is wider.
     */
    private static void drawChars(Graphics g, Object data, int fontIndex, int start, int end, int x, int y,
                                  int width, boolean center, int clip, Object[] images) {
        boolean complete = true; // all the chars were drawn
        if (drawLimit >= 0) {
            if (drawCount >= drawLimit) {
                return;
            }
            // Only the bytes left in the budget are drawn: a limit of 10 with 7 already counted
            // draws at most 3 bytes of this line and marks it incomplete, so no cursor is drawn.
            int fitEnd = start + (drawLimit - drawCount);
            if (fitEnd < end) {
                complete = false;
                end = fitEnd;
            }
            drawCount += end - start;
        }
        // A clip of 0 or less, or one wider than the line, means the line's own width is used.
        if (clip <= 0 || clip > width) {
            clip = width;
        }
        
        int goX = x; // for center correction
        int oldClipX = GameScreen.clipX;
        int oldClipWidth = GameScreen.clipWidth;
        if (center) {
            goX -= (clip >> 1);
        }
        // The whole line is skipped when its clip box lies entirely left of clipX or right of
        // clipRight.
        if (goX + clip >= GameScreen.clipX && goX < GameScreen.clipRight) {
            boolean restore = false;
            if (clip < width) {
                // restrict
                GameScreen.intersectClip(g, goX,
                        GameScreen.clipY, clip,
                        GameScreen.clipHeight);
                
                // scroll the clipped line over time
                int overflow = width - clip;
                // The offset slides from 0 to -overflow and back, one pixel per frame, resting
                // about 40 frames at each end; with overflow 60 the cycle is 200 frames, 0 from
                // frame 160 to 200, -60 by 260, and back to 0 by 360.
                int period = overflow + 40;
                int curX = (GameScreen.frameCount - period + 20) % (period << 1) - period;
                if (curX > 20) {
                    curX = 20 - curX;
                } else if (curX < -20) {
                    curX += 20;
                } else {
                    curX = 0;
                }
                if (curX < -overflow) {
                    curX = -overflow;
                }
                // move
                goX += curX;
                restore = true;
            }
            
            // Glyphs are drawn at y plus the font's vertical offset from its second pair.
            int sy = y + fonts[fontIndex].pairs[1][1]; // distY
            int charPos = start;
            // Drawing stops once the pen passes clipRight, which also leaves charPos short of end
            // and suppresses the cursor.
            for (; charPos < end && goX <= GameScreen.clipRight; charPos++) {
                // A space advances by its table width only, matching measure, which adds no gap
                // after it.
                if (((byte[]) data)[charPos] == 0) {
                    // space
                    goX += charWidthTables[fontIndex][0] & 0xFF;
                    continue;
                }
                int c = ((byte[]) data)[charPos] & 0xFF;
                if (c < IMAGE_MARKER) {
                    int charWidth = charWidthTables[fontIndex][c] & 0xFF;
                    // A glyph is painted if any part lies right of clipX, so partly visible glyphs
                    // on the left border still appear.
                    if (goX + charWidth > GameScreen.clipX) { // draw more if on clipping border
                        fonts[fontIndex].paintFrame(g, goX, sy, c, 0);
                    }
                    goX += charWidth + fonts[fontIndex].pairs[0][0]; // distX
                } else if (c == IMAGE_MARKER) {
                    // The index byte after the marker is consumed here whether or not images are
                    // set.
                    ++charPos;
                    if (images != null) {
                        int imgindex = ((byte[]) data)[charPos] & 0xFF;
                        if (imgindex < images.length
                                && images[imgindex] != null) {
                            // Images are centred vertically on the line: an item 20 pixels tall in
                            // a 12-pixel line is drawn 4 pixels above y.
                            int img_sy = y;
                            if (images[imgindex] instanceof RichText) {
                                RichText image = (RichText) images[imgindex];
                                // Nested text is drawn uncentred and unclipped at the pen
                                // position, then the pen advances by its width plus the glyph gap,
                                // as measure counts it.
                                image.drawLines(g, goX,
                                        img_sy -
                                        ((image.getTotalHeight() - fontHeights[fontIndex]) >> 1),
                                        false, 0);
                                goX += image.getMeasuredWidth() +
                                        fonts[fontIndex].pairs[0][0];
                            } else if (images[imgindex] instanceof Drawable) {
                                Drawable image = (Drawable) images[imgindex];
                                image.paint(g, goX, img_sy -
                                            ((image.getHeight() - fontHeights[fontIndex]) >> 1));
                                goX += image.getWidth();
                            }
                        }
                    }
                } else {
                    // ignore unknown terminators within the string
                }
            }
            // When the whole range was drawn and it ends in 0xFE, glyph 17 is painted after the
            // last character as a cursor if that spot lies inside the horizontal clip.
            if (complete && charPos == end && (((byte[]) data)[end - 1] & 0xFF) == TERMINATOR_WORD) {
                int cursorWidth = charWidthTables[fontIndex][17] & 0xFF;
                // draw cursor only if in-bounds
                if (goX < GameScreen.clipRight
                        && goX + cursorWidth > GameScreen.clipX) {
                    fonts[fontIndex].paintFrame(g, goX, sy, 17, 0);
                }
            }
            // The clip narrowed for scrolling is widened back to the saved x and width.
            if (restore) {
                GameScreen.setClip(g, oldClipX, GameScreen.clipY, oldClipWidth,
                        GameScreen.clipHeight);
            }
        }
    }
    
    /**
     * Draws a single symbol.
     * 
     * @param g The Graphics object to draw on
     * @param code The symbol ID
     * @param x The x-coordinate relative to the left border
     * @param y The y-coordinate relative to the top border
     */
    static void drawSymbol(Graphics g, int code, int x, int y) {
        // Each symbol counts as one against the draw limit, including code 0, which paints
        // nothing.
        if (drawLimit >= 0) {
            if (drawCount >= drawLimit) {
                return;
            }
            ++drawCount;
        }
        if (code != 0) {
            int sy = y + fonts[0].pairs[1][1]; // distY
            fonts[0].paintFrame(g, x, sy, code, 0);
        }
    }
    
    static int indexOfQuote() {
        // The result is the glyph code of the double quote in font 0, or -1 when the char map
        // lacks it.
        return fontCharMaps[0].indexOf('"');
    }
    
    static int getByteAt(int index) {
        // index is relative to the start of entry 41 in the shared block; the byte is returned
        // signed.
        index += entryOffsets[41];
        return ((byte[])textData)[index];
    }
    
    // <editor-fold defaultstate="collapsed" desc="Edition operations">
    
    /** Replaces the text with a character. */
    final void setChar(char c, int text, boolean trim) {
        // The character is looked up in the current font's char map; a hit stores one byte at
        // index 0, a miss stores five.
        int charIndex = fontCharMaps[fontIndex].indexOf(c);
        workLength = (charIndex >= 0) ? 1 : 5;
        data = ensureCapacity(data, workLength);
        // end is only ever raised here, so bytes of a longer earlier text stay inside start to end
        // unless the text was cleared first.
        if (workLength > end) {
            end = (short) workLength;
        }
        
        // For c = 0x1234 with no glyph the bytes become 18, 1, 2, 3, 4.
        if (charIndex >= 0) {
            ((byte[]) data)[0] = (byte) charIndex;
        } else {
            // no glyph: store a hex marker followed by the four nibbles of c
            ((byte[]) data)[0] = 18;
            ((byte[]) data)[1] = (byte) ((c >>> 12) & 0x0F);
            ((byte[]) data)[2] = (byte) ((c >>> 8) & 0x0F);
            ((byte[]) data)[3] = (byte) ((c >>> 4) & 0x0F);
            ((byte[]) data)[4] = (byte) (c & 0x0F);
        }
    }
    
    /** Replaces the text with an integer. */
    final void setInt(int value, int length, int text, boolean trim) {
        // Counts the digits of the magnitude: for 345, 345 / 10 and 345 / 100 are non-zero, so
        // numDigits ends at 3 with numLength 1000; division truncates toward zero, so -345 counts
        // the same.
        int numDigits = 1;
        int numLength = 10;
        while (value / numLength != 0) {
            numLength *= 10;
            numDigits++;
        }
        while (0 > numDigits) {
            numDigits++;
            numLength *= 10;
        }
        
        // A negative value takes one more byte for the minus glyph 17.
        if (value < 0) {
            workLength = 1 + numDigits;
        } else {
            workLength = numDigits;
        }
        data = ensureCapacity(data, workLength);
        if (workLength > end) {
            end = (short) workLength;
        }
        
        int pos = text;
        if (value < 0) {
            ((byte[]) data)[0] = 17; // minus sign
            pos++;
            value = -value;
        }
        // Each pass divides numLength by ten and writes the leading digit as 1 + digit: 345 writes
        // 4, 5, 6 while numLength goes 100, 10, 1.
        for (int n = numDigits; n > 0; ++pos, --n) {
            numLength /= 10;
            int digit = value / numLength;
            ((byte[]) data)[pos] = (byte) (1 + digit); // digits start from 1
            value -= digit * numLength;
        }
    }
    
    /** Replaces the text with a string. NOTE: Substitutes special characters:
     * '\n' with a line terminator, '_' with a word terminator, and '%' followed
     * by a character with an image marker and that character's code. All other
     * characters are encoded according to the current font char set. */
    private void setString(String str, int text, boolean trim) {
        // Each char becomes one byte, and '%' plus its index char become two, so the byte length
        // always equals the string length and can be reserved up front.
        int length = str.length();
        workLength = length;
        data = ensureCapacity(data, workLength);
        if (workLength > end) {
            end = (short) workLength;
        }
        
        int pos = 0;
        for (int n = 0; n < length; ++n, ++pos) {
            char c = str.charAt(n);
            if (c == '\n') {
                ((byte[]) data)[pos] = (byte) TERMINATOR_LINE;
            } else if (c == '_') {
                ((byte[]) data)[pos] = (byte) TERMINATOR_WORD;
            } else if (c == '%') {
                ((byte[]) data)[pos] = (byte) IMAGE_MARKER;
                // A trailing '%' has no index character after it.
                if (n + 1 >= length) {
                    throw new IllegalStateException();
                }
                // the next char is the image index
                c = str.charAt(++n);
                ((byte[]) data)[++pos] = (byte) c;
            } else {
                // map the char to its index in the font
                int charIndex = fontCharMaps[fontIndex].indexOf(c);
                if (charIndex >= 0) {
                    ((byte[]) data)[pos] = (byte) charIndex;
                } else {
                    // no glyph: substitute a placeholder symbol
                    ((byte[]) data)[pos] = (byte) 21;
                }
            }
        }
    }
    
    /**
     * Clearing first sets end back to start, so bytes of a longer previous text do not remain
     * after the new string.
     */
    final void setText(String value) {
        clearData();
        setString(value, 0, false);
    }
    
    /** Loads the specified entry from the book into this text. */
    final void loadEntry(int id, int part) {
        // A negative id only resets workLength and leaves the current bytes untouched.
        if (id < 0) {
            workLength = 0;
            return;
        }
        int offset = entryOffsets[id & 0xFFFF];
        int length;
        workLength = length = entryOffsets[(id & 0xFFFF) + 1] - offset;
        data = ensureCapacity(data, workLength);
        if (workLength > end) {
            end = (short) workLength;
        }
        // The entry bytes are copied from the shared block to index 0 of data.
        System.arraycopy(textData, offset, data, 0, length);
    }
    
    final void copyFrom(RichText source, int part, boolean invert) {
        int st = source.start;
        int en = source.end;
        if (en == st) {
            // empty source
            return;
        }
        // The source's start-to-end bytes are copied to index 0 of this text, and end is raised to
        // cover them.
        int length = en - st;
        int position = st;
        workLength = length;
        data = ensureCapacity(data, workLength);
        if (workLength > end) {
            end = (short) workLength;
        }
        System.arraycopy(source.data, position, data, 0, length);
    }
    
    final void setByteAt(int value, int at) {
        // Writing at end appends: the text grows by one byte first so at is in range; any other
        // position overwrites in place.
        if (at == end) {
            insertGap(at, 1, false);
        }
        ((byte[]) data)[at] = (byte) value;
        workLength = at + 1;
    }
    
    /**
     * Shifts the bytes from start to end by gap and moves end likewise: a positive gap opens space
     * at start, a negative one closes the space before start; end 10 with gap -3 at 5 moves bytes
     * 5 to 9 onto 2 to 6 and sets end to 7.
     */
    private void insertGap(int start, int gap, boolean backDist) {
        int newEnd = end + gap;
        data = ensureCapacity(data, newEnd);
        // move data to make space
        if (start < end) {
            System.arraycopy(data, start, data, start + gap, end - start);
        }
        // set new end position
        this.end = (short) newEnd;
    }
    
    final void clearData() {
        // Deleting everything from start leaves end equal to start; the buffer keeps its length.
        deleteRange(start, end - start);
    }
    
    final void deleteRange(int start, int gap) {
        insertGap(start + gap, -gap, false);
    }
    
    // </editor-fold>
    
    
    static int addToOffset(int indexWithOffset, int offset) {
        // Adds offset to the entry index in the low 16 bits while keeping the flag and font bits:
        // 0x02000005 plus 3 gives 0x02000008, and a sum past 0xFFFF spills into bit 16.
        return (indexWithOffset & 0xFFFF0000) | ((indexWithOffset & 0xFFFF) + offset);
    }
    
    /**
     * A negative limit turns limiting off; setting any limit restarts the count from 0.
     */
    static void setDrawLimit(int limit) {
        drawLimit = limit;
        drawCount = 0;
    }
    
    /**
     * Budget still left under the current limit; drawChars trims lines to this many bytes.
     */
    static int getRemainingLimit() {
        return drawLimit - drawCount;
    }
    
}
