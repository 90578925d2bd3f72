/*
 * Stores, measures, wraps and draws game text held as bytes of glyph indexes into two bitmap
 * fonts. Static state holds the loaded locale's table: one shared byte buffer with an offset per
 * entry id, a font per id, and a per-id cache that holds either a single-line width or a reference
 * into a pool of LocalizedText objects. Instances view a byte range, either of that shared buffer
 * or of their own buffer built by the append methods, and wrap it into packed line records on the
 * first size query or draw. initialize loads the fonts and locale list, and loadText fills the
 * table that every id-based method reads. All drawing ends in drawSegment, which honours a shared
 * byte budget for gradual reveal.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class LocalizedText
{
	/**
	 * Per-font line height, filled from getLineHeight in loadFont and used as the row step for
	 * drawing and for height queries.
	 */
	static int[] charWidths = null;
	static SpriteResource[] fonts = null;
	static String[] charMaps = null;
	/**
	 * Per-font glyph advance widths indexed by byte code; entry 0 is half of frameSize[2] and is
	 * the advance of byte 0.
	 */
	static byte[][] widthTables = (byte[][])null;
	
	private static Font[] fontObjects = null;
	private static int[] lineIndexes = null;
	private static int[] spareIds = null;
	static int localeCount = 0;
	private static int[] localeFileIds = null;
	private static String[] localeNames = null;
	static LocalizedText[] localeTexts = null;
	static int currentLocale = -1;
	static int defaultFileId = 0;
	/**
	 * Shared byte buffer of the loaded locale; entry k spans offsets[k] up to offsets[k+1], and
	 * offsets holds one extra sentinel equal to the data length.
	 */
	private static Object textData = null;
	private static int dataLength = 0;
	private static short[] offsets = null;
	/**
	 * Per-id cache: 0 means not yet laid out, a positive value is the measured single-line width,
	 * and a negative value v points at textObjects slot -(v+1).
	 */
	private static short[] objectRefs = null;
	private static byte[] fontIndexes = null;
	private static LocalizedText[] textObjects = null;
	/**
	 * Offset just past the bytes written by the last append or read call, so a caller can chain
	 * the next write there.
	 */
	static int writeEnd = 0;
	/**
	 * drawnWidth and drawLimit implement a gradual reveal counted in bytes, not pixels; a negative
	 * limit turns it off.
	 */
	private static int drawnWidth;
	private static int drawLimit;
	private Object bytes;
	private short start;
	private short end;
	private byte fontIndex;
	private short lineCount;
	private short width;
	/**
	 * One packed int per wrapped line, filled by addLine; drawLines ignores it when lineCount is 1
	 * and draws start to end whole.
	 */
	private int[] lineEnds;
	/**
	 * Objects referenced by the 253 code in the bytes; LocalizedText and Entity entries are
	 * measured, updated and drawn inline, and other types are skipped.
	 */
	Object[] embeds;
	static LocalizedText current = null;
	private static int spare = 0;
	
	LocalizedText()
	{
		bytes = null;
		start = 0;
		end = 0;
		fontIndex = 0;
		lineCount = 0;
		width = 0;
		lineEnds = null;
		
		embeds = null;
	}
	
	LocalizedText(int i)
	{
		bytes = null;
		start = 0;
		end = 0;
		fontIndex = 0;
		lineCount = 0;
		width = 0;
		lineEnds = null;
		embeds = null;
		setIndex(i & 0xFFFF);
	}
	
	LocalizedText(String string_0_)
	{
		bytes = null;
		start = 0;
		end = 0;
		fontIndex = 0;
		lineCount = 0;
		width = 0;
		lineEnds = null;
		
		embeds = null;
		appendString(string_0_, 0, false);
	}
	
	/**
	 * Holds the decimal digits of i, zero-padded to i_1_ digits.
	 */
	LocalizedText(int i, int i_1_)
	{
		bytes = null;
		start = 0;
		end = 0;
		fontIndex = 0;
		lineCount = 0;
		width = 0;
		lineEnds = null;
		
		embeds = null;
		appendInt(i, i_1_, 0, false);
	}
	
	LocalizedText(InputStream inputstream)
		throws IOException
	{
		bytes = null;
		start = 0;
		end = 0;
		fontIndex = 0;
		lineCount = 0;
		width = 0;
		lineEnds = null;
		
		embeds = null;
		readFrom(inputstream);
	}
	
	/**
	 * Points this instance at the shared textData rather than a copy, so later non-inserting
	 * writes that fit inside it change the loaded table too. lineCount is reset so the next size
	 * query or draw wraps again.
	 */
	void setIndex(int i)
	{
		bytes = textData;
		int i_2_ = i & 0xFFFF;
		
		start = offsets[i_2_];
		end = offsets[i_2_ + 1];
		fontIndex = fontIndexes[i_2_];
		
		lineCount = 0;
		
		lineEnds = null;
		
		embeds = null;
	}
	
	/**
	 * Returns the pooled object for an id and creates it on first use in the slot chosen by
	 * allocateSlot. For id 65779 the text comes from GameScreen.gmgTexts: entry 0 alone when
	 * gmgType is 0, gmgMode is 1 or 2 and gmgAppState is 1, and otherwise entries 0 and 2 joined.
	 */
	static LocalizedText getTextObject(int i)
	{
		int i_3_ = allocateSlot(i);
		if (textObjects[i_3_] == null)
		{
			if (i == 65779)
			{
				if (GameScreen.gmgType == 0
					&& (GameScreen.gmgMode == 1 || GameScreen.gmgMode == 2)
					&& GameScreen.gmgAppState == 1)
					textObjects[i_3_] = new LocalizedText(GameScreen.gmgTexts[0]);
				else
					textObjects[i_3_] = new LocalizedText
										(new StringBuffer()
											 .append
											 (GameScreen.gmgTexts[0])
											 .append
											 (GameScreen.gmgTexts[2])
											 .toString
											 ());
			}
			else
			{
				// This id uses slot 159 whatever slot allocateSlot returned, and it is built from
				// gmgTexts[1] whenever that returned slot is still empty.
				if (i == 16777458)
				{
					textObjects[159] = new LocalizedText(GameScreen.gmgTexts[1]);
					return textObjects[159];
				}
				textObjects[i_3_] = new LocalizedText(i);
			}
		}
		return textObjects[i_3_];
	}
	
	static boolean isReference(int i)
	{
		return objectRefs[i & 0xFFFF] < 0;
	}
	
	/**
	 * Reuses the slot an id already references, otherwise takes the first empty slot, and records
	 * the choice in objectRefs as -(slot+1). For example slot 4 is stored as -5 and read back as
	 * -(-5+1) = 4. When every slot is taken the pool grows by exactly one, copying the whole array
	 * each time.
	 */
	static int allocateSlot(int i)
	{
		int i_6_ = i & 0xFFFF;
		int i_7_ = -1;
		if (objectRefs[i_6_] >= 0)
		{
			for (int i_8_ = 0; i_8_ < textObjects.length; i_8_++)
			{
				if (textObjects[i_8_] == null)
				{
					i_7_ = i_8_;
					break;
				}
			}
		}
		else
			i_7_ = -(objectRefs[i_6_] + 1);
		if (i_7_ == -1)
		{
			Log.log
				("Text Object array reallocated! This can be avoided by using the OBJECT flag in the text src file.");
			i_7_ = textObjects.length;
			LocalizedText[] is_9_ = new LocalizedText[i_7_ + 1];
			System.arraycopy(textObjects, 0, is_9_, 0, i_7_);
			textObjects = is_9_;
		}
		objectRefs[i_6_] = (short) -(i_7_ + 1);
		return i_7_;
	}
	
	static void loadText(int i, int i_10_) throws IOException
	{
		// Asking again for the locale that is already loaded only logs, so pooled objects and
		// cached widths survive.
		if (currentLocale == i)
		{
			Log.log(new StringBuffer().append("loadText: Locale ").append
						(localeNames != null ? localeNames[i] : "en-US")
						.append
						(" already loaded").toString());
		}
		else
		{
			Log.log(new StringBuffer().append("loadText: ").append
						(localeNames != null ? localeNames[i] : "en-US")
						.toString());
			// Marking no locale as loaded first means a failed read leaves isLocaleLoaded false
			// instead of reporting half-read data.
			currentLocale = -1;
			// Every pooled object and every id's cache and font are cleared because they were
			// built from the previous locale's bytes.
			if (textObjects == null)
				textObjects = new LocalizedText[160];
			for (int i_11_ = 0; i_11_ < textObjects.length; i_11_++)
				textObjects[i_11_] = null;
			if (objectRefs != null)
			{
				for (int i_12_ = 0; i_12_ < objectRefs.length; i_12_++)
				{
					objectRefs[i_12_] = (short) 0;
					fontIndexes[i_12_] = (byte) 0;
				}
			}
			InputStream inputstream
				= (Storage.openResource
				   ("/txt",
				    localeFileIds == null ? defaultFileId : localeFileIds[i],
				    false));
			loadTextData(inputstream, i_10_);
			inputstream.close();
			inputstream = null;
			currentLocale = i;
			// Locale order in the file differs from GameScreen.languageIndex, so each of the five
			// locales is mapped explicitly; any other index leaves languageIndex unchanged.
			if (i == 0)
				GameScreen.languageIndex = 0;
			else if (i == 1)
				GameScreen.languageIndex = 3;
			else if (i == 2)
				GameScreen.languageIndex = 4;
			else if (i == 3)
				GameScreen.languageIndex = 1;
			else if (i == 4)
				GameScreen.languageIndex = 2;
			// These reloads run only after the new text is in place and currentLocale is set.
			GameScreen.loadGmgConfig();
			GameScreen.loadSettingsFile();
			GameScreen.loadMoreGames();
		}
	}
	
	static int getCurrentLocale()
	{
		return currentLocale;
	}
	
	static boolean isLocaleLoaded()
	{
		return currentLocale >= 0;
	}
	
	/**
	 * Reads a 16-bit char stored low byte first.
	 */
	static char readChar(InputStream inputstream) throws IOException
	{
		return (char) (inputstream.read() | inputstream.read() << 8);
	}
	
	/**
	 * Locale names are always exactly five such chars.
	 */
	static String readShortString(InputStream inputstream) throws IOException
	{
		StringBuffer stringbuffer = new StringBuffer(5);
		for (int i = 0; i < 5; i++)
			stringbuffer.append(readChar(inputstream));
		return stringbuffer.toString();
	}
	
	/**
	 * Reads a header of entry count and data length, then count offsets, then the data bytes.
	 * textData is reused when the new data is no longer than the old, so its buffer can be longer
	 * than dataLength. offsets, objectRefs and fontIndexes are sized only while offsets is still
	 * null, from that first file's count.
	 */
	private static void loadTextData(InputStream inputstream, int i)
		throws IOException
	{
		int i_13_ = dataLength;
		int i_14_ = Storage.readShort(inputstream);
		dataLength = Storage.readShort(inputstream);
		if (textData != null && i_13_ < dataLength)
			textData = null;
		if (offsets == null)
		{
			offsets = new short[i_14_ + 1];
			objectRefs = new short[i_14_];
			fontIndexes = new byte[i_14_];
		}
		for (int i_15_ = 0; i_15_ < i_14_; i_15_++)
		{
			fontIndexes[i_15_] = (byte) 0;
			objectRefs[i_15_] = (short) 0;
		}
		if (textData == null)
			textData = new byte[dataLength];
		// The sentinel lets getTextLength and the drawing code take the end of the last entry as
		// offsets[k+1] like any other.
		offsets[i_14_] = (short) dataLength;
		for (int i_16_ = 0; i_16_ < i_14_; i_16_++)
			offsets[i_16_] = (short) Storage.readShort(inputstream);
		Storage.readWithProgress(inputstream, (byte[]) textData, 0,
					 dataLength, i);
	}
	
	public String toString()
	{
		return super.toString();
	}
	
	/**
	 * Reads the char map from SpriteResource.pendingText right after getRecord and fails with
	 * IOException when it is null; a character's position in that map is its byte code. Each
	 * glyph's width is the third value of its frame rect.
	 */
	static void loadFont(int i, Storage resourcefile, int i_17_)
		throws IOException
	{
		fonts[i] = resourcefile.getRecord(i_17_);
		if (SpriteResource.pendingText == null)
			throw new IOException("No char map");
		charMaps[i] = SpriteResource.pendingText;
		widthTables[i] = new byte[charMaps[i].length()];
		widthTables[i][0] = (byte) (fonts[i].frameSize[2] >> 1);
		for (int i_18_ = 1; i_18_ < widthTables[i].length; i_18_++)
			widthTables[i][i_18_] = (byte) fonts[i].getRect(i_18_)[2];
		charWidths[i] = getLineHeight(i);
	}
	
	static void initialize(int i) throws IOException
	{
		fonts = new SpriteResource[2];
		charMaps = new String[2];
		widthTables = new byte[2][];
		charWidths = new int[2];
		// Splits the progress budget: half for the two fonts, a quarter each, and the rest spread
		// over the locale entries. For 100 the fonts get 25 and 25 and the locales share 50, so
		// with three locales the first gets 50/3 = 16 and each later share is recomputed from what
		// advanceProgress returns.
		int i_19_ = i >> 1;
		int i_20_ = i - i_19_;
		int i_21_ = i_19_ >> 1;
		int i_22_ = i_19_ - i_21_;
		Storage resourcefile
			= Storage.loadPackage("/titlefont", null, false, i_21_);
		loadFont(1, resourcefile, 1);
		resourcefile = Storage.loadPackage("/font", null, false, i_22_);
		loadFont(0, resourcefile, 0);
		// The /txt index lists each locale as a file id, a five-char name and a serialized
		// LocalizedText; when the stream is null a single locale is assumed.
		InputStream inputstream
			= Storage.openResource("/txt", 0, false);
		if (inputstream != null)
		{
			localeCount = Storage.readByte(inputstream);
			localeFileIds = new int[localeCount];
			localeNames = new String[localeCount];
			localeTexts = new LocalizedText[localeCount];
			int i_23_ = -1;
			int i_24_ = -1;
			for (int i_25_ = 0; i_25_ < localeCount; i_25_++)
			{
				localeFileIds[i_25_] = Storage.readShort(inputstream);
				localeNames[i_25_]
					= readShortString(inputstream).toLowerCase();
				localeTexts[i_25_] = new LocalizedText(inputstream);
				int i_26_ = i_20_ / (localeCount - i_25_);
				i_20_ -= GameScreen.advanceProgress(i_26_);
			}
			if (i_23_ < 0)
				i_23_ = i_24_;
			inputstream.close();
			inputstream = null;
			Storage.defaultOptions[3] = i_23_;
			Log.log(new StringBuffer().append("Default Locale: ").append
						(i_23_)
						.append
						(i_23_ >= 0
						 ? (new StringBuffer().append(" (").append
							(localeNames[i_23_])
							.append
							(")")
							.toString())
						 : "")
						.toString());
			Log.log("No Locale Selected in Options");
			Storage.options[3] = i_23_;
			Storage.optionTypes[3]
				= localeCount > 1 ? (byte) 1 : (byte) 0;
		}
		else
			localeCount = 1;
		// With one locale, the text file id is taken from the first type-9 entry in the /txt
		// resource, read as is.length / 6 records.
		if (localeCount == 1)
		{
			Storage.defaultOptions[3] = 0;
			Storage.options[3] = 0;
			byte[] is = Storage.readResource("/txt");
			int i_27_ = is.length / 6;
			for (int i_28_ = 0; i_28_ < i_27_; i_28_++)
			{
				if (Storage.typeAt(is, i_28_) == 9)
				{
					defaultFileId = Storage.idAt(is, i_28_);
					break;
				}
			}
			is = null;
		}
	}
	
	/**
	 * Falls back to "en-US" here, and to null in getLocaleText, when no locale names were read.
	 */
	static String getLocaleName()
	{
		return (localeNames == null
			? "en-US" : localeNames[currentLocale]);
	}
	
	static LocalizedText getLocaleText()
	{
		return localeNames == null ? null : localeTexts[currentLocale];
	}
	
	/**
	 * Takes the font from bits 24 to 27 of the id.
	 */
	static void layoutTextById(int i, int i_29_)
	{
		layoutText(i, (i & 0xF000000) >>> 24, i_29_);
	}
	
	/**
	 * Ids without bit 16 that have no pooled object are measured straight from textData as one
	 * line, with trailing zero bytes trimmed, and that width is cached in objectRefs. Other ids
	 * are wrapped by their pooled object at width i_31_. The font is recorded for every id, and
	 * negative ids are ignored.
	 */
	static void layoutText(int i, int i_30_, int i_31_)
	{
		if (i >= 0)
		{
			int i_32_ = i & 0xFFFF;
			fontIndexes[i_32_] = (byte) i_30_;
			if ((i & 0x10000) == 0 && !isReference(i))
			{
				// For this id the slot-159 object is laid out too, but the cache entry is then
				// overwritten with the width measured from textData.
				if (i == 16777458)
					getTextObject(i).layout(i_30_, i_31_, 0);
				objectRefs[i_32_]
					= (short) measure(textData, i_30_, offsets[i_32_],
							  offsets[i_32_ + 1], true, null);
			}
			else
				getTextObject(i).layout(i_30_, i_31_, 0);
		}
	}
	
	/**
	 * Mode bit 2 measures everything as one line without wrapping; otherwise wrap breaks at
	 * maxWidth, where 0 or less means breaking only at 255 bytes. Mode bit 1 keeps trailing zero
	 * bytes in the measured width.
	 */
	void layout(int fontIdx, int maxWidth, int mode)
	{
		fontIndex = (byte) fontIdx;
		if ((mode & 0x2) == 0)
			wrap(maxWidth, mode);
		else
		{
			lineCount = (short) 1;
			width = (short) measure
					    (bytes, fontIdx, start, end, (mode & 0x1) == 0,
					     embeds);
		}
	}
	
	void setEmbeds(Object[] arrayOfObject)
	{
		embeds = arrayOfObject;
	}
	
	/**
	 * Recurses into nested texts, so every Entity at any depth gets update.
	 */
	void updateEmbeds()
	{
		if (embeds != null)
		{
			for (int i = 0; i < embeds.length; i++)
			{
				if (embeds[i] != null)
				{
					if (embeds[i] instanceof Entity)
						((Entity) embeds[i]).update();
					else if (embeds[i] instanceof LocalizedText)
						((LocalizedText) embeds[i]).updateEmbeds();
				}
			}
		}
	}
	
	/**
	 * Writes the text as a short length followed by the raw bytes, the format that readRange and
	 * the stream constructor read back.
	 */
	void writeTo(OutputStream outputstream) throws IOException
	{
		writeRange(outputstream, 0, length2());
	}
	
	void writeRange(OutputStream outputstream, int i, int i_33_)
		throws IOException
	{
		// The bound is checked against end, so a range past the text fails before the length is
		// written.
		if (i + start + i_33_ > end)
			throw new ArrayIndexOutOfBoundsException();
		Storage.writeShort(outputstream, i_33_);
		if (i_33_ != 0)
			outputstream.write((byte[]) bytes, i + start, i_33_);
	}
	
	void readFrom(InputStream inputstream) throws IOException
	{
		clearText();
		readRange(inputstream, 0, false);
	}
	
	/**
	 * Reads one length-prefixed block into this buffer at offset i, inserting it or overwriting
	 * and extending end. A zero length reads nothing and leaves writeEnd unchanged.
	 */
	void readRange(InputStream inputstream, int i, boolean bool)
		throws IOException
	{
		int i_34_ = Storage.readShort(inputstream);
		if (i_34_ != 0)
		{
			writeEnd = i + i_34_;
			if (bool)
				insertSpace(i, i_34_, false);
			else
			{
				bytes = ensureByteCapacity(bytes, writeEnd);
				if (writeEnd > end)
					end = (short) writeEnd;
			}
			Storage.readWithProgress(inputstream, (byte[]) bytes, i,
						 i_34_, 0);
		}
	}
	
	/**
	 * Byte length of table entry i, or 0 for a negative id.
	 */
	static int getTextLength(int i)
	{
		if (i < 0)
			return 0;
		int i_35_ = i & 0xFFFF;
		return offsets[i_35_ + 1] - offsets[i_35_];
	}
	
	int length2()
	{
		return end - start;
	}
	
	/**
	 * Lays the id out on the first query with its font bits and no width limit, then returns the
	 * pooled object's width or the cached number. A text that measured 0 leaves the cache at 0, so
	 * it is measured again on every query.
	 */
	static int getWidth(int i)
	{
		if (i < 0)
			return 0;
		if (objectRefs[i & 0xFFFF] == 0)
			layoutTextById(i, 0);
		int i_36_ = i & 0xFFFF;
		if (objectRefs[i_36_] < 0)
		{
			int i_37_ = -(objectRefs[i_36_] + 1);
			return textObjects[i_37_].getWidth();
		}
		return objectRefs[i_36_];
	}
	
	/**
	 * Wraps with no width limit if nothing has laid it out yet.
	 */
	int getWidth()
	{
		if (lineCount == 0)
			layout(fontIndex, 0, 0);
		return width;
	}
	
	/**
	 * A cached single-line id is one line tall, so its height is its font's line height; pooled
	 * objects report lines times line height.
	 */
	static int getHeight(int i)
	{
		if (i < 0)
			return 0;
		if (objectRefs[i & 0xFFFF] == 0)
			layoutTextById(i, 0);
		int i_38_ = i & 0xFFFF;
		if (objectRefs[i_38_] < 0)
		{
			int i_39_ = -(objectRefs[i_38_] + 1);
			return textObjects[i_39_].getHeight();
		}
		return charWidths[fontIndexes[i_38_]];
	}
	
	int getHeight()
	{
		if (lineCount == 0)
			layout(fontIndex, 0, 0);
		return lineCount * charWidths[fontIndex];
	}
	
	static int getCharWidth(int i, int i_40_)
	{
		return widthTables[i_40_][i];
	}
	
	/**
	 * Sums glyph advances plus the font spacing sequence[0][0] after every nonzero glyph, then
	 * takes back the spacing after the last one. With spacing 1 and glyphs 5 and 6 wide: 5+1+6+1 =
	 * 13, minus 1 gives 12. Byte 0 adds its table width with no spacing, and 254 and 255 add
	 * nothing except a trailing 254, which adds the width of glyph 17.
	 */
	static int measure
	(Object object, int i, int i_41_, int i_42_, boolean bool,
	 Object[] arrayOfObject)
	{
		byte[] is = (byte[]) object;
		// Dropping trailing zero bytes also makes the check after the loop look at the last
		// nonzero byte.
		if (bool)
		{
			while (i_42_ > i_41_ && is[i_42_ - 1] == 0)
				i_42_--;
		}
		// Returning here keeps the last-byte check below from reading before the range.
		if (i_41_ == i_42_)
			return 0;
		int i_43_ = 0;
		for (int i_44_ = i_41_; i_44_ < i_42_; i_44_++)
		{
			int i_45_ = is[i_44_] & 0xFF;
			if (i_45_ < 253)
			{
				i_43_ += widthTables[i][i_45_] & 0xFF;
				if (i_45_ != 0)
					i_43_ += fonts[i].sequence[0][0];
			}
			else if (i_45_ == 253)
			{
				// 253 is followed by the index of an embedded object
				i_44_++;
				if (arrayOfObject != null)
				{
					i_45_ = is[i_44_] & 0xFF;
					// An out-of-range or null embed index adds no width; nested texts get the font
					// spacing after them, while entities do not.
					if (i_45_ < arrayOfObject.length
					    && arrayOfObject[i_45_] != null)
					{
						if (arrayOfObject[i_45_] instanceof LocalizedText)
							i_43_ += (((LocalizedText)
								   arrayOfObject[i_45_])
								      .getWidth
								  () + fonts[i].sequence[0][0]);
						else if (arrayOfObject[i_45_] instanceof Entity)
							i_43_ += (((Entity) arrayOfObject[i_45_])
								      .getWidth2
								  ());
					}
				}
			}
		}
		if ((is[i_42_ - 1] & 0xFF) == 254)
			i_43_ += widthTables[i][17] & 0xFF;
		else if (is[i_42_ - 1] != 0)
			i_43_ -= fonts[i].sequence[0][0];
		return i_43_;
	}
	
	static int getLineHeight(int i)
	{
		return fonts[i].sequence[0][1];
	}
	
	/**
	 * Grows in whole multiples of the step: length 4, need 7, step 3 gives ((7-4)/3+1)*3 = 6 more
	 * slots, so length 10. A null array gets the larger of step and need.
	 */
	static int[] ensureIntCapacity(int[] is, int i, int i_46_)
	{
		if (i > 0 && is == null)
		{
			int i_47_ = i_46_ > i ? i_46_ : i;
			return new int[i_47_];
		}
		if (is.length < i)
		{
			int i_48_ = ((i - is.length) / i_46_ + 1) * i_46_;
			int[] is_49_ = new int[is.length + i_48_];
			System.arraycopy(is, 0, is_49_, 0, is.length);
			return is_49_;
		}
		return is;
	}
	
	/**
	 * Returns the same array when it already holds i bytes, otherwise an array of exactly i bytes
	 * with the old contents copied and the rest zeroed. A smaller i never shrinks it, which
	 * deleteRange relies on.
	 */
	static Object ensureByteCapacity(Object object, int i)
	{
		byte[] is = null;
		int i_50_ = 0;
		if (object == null)
			is = new byte[i];
		else
		{
			i_50_ = ((byte[]) object).length;
			if (i > i_50_)
			{
				is = new byte[i];
				System.arraycopy(object, 0, is, 0, i_50_);
			}
		}
		if (is != null)
		{
			for (int i_51_ = i_50_; i_51_ < is.length; i_51_++)
				is[i_51_] = (byte) 0;
			return is;
		}
		return object;
	}
	
	/**
	 * Byte 0 and these glyph codes mark places where wrap may break a line.
	 */
	private static boolean isBreakChar(int i)
	{
		return (i == 0 || i == 17 || i == 19 || i == 20 || i == 21
			|| i == 22 || i == 25 || i == 24 || i == 26);
	}
	
	/**
	 * Scans forward to each break candidate, measures from the line start, and keeps in i_54_ the
	 * last candidate that still fit. When a piece overflows, the line is closed at that candidate
	 * and scanning restarts from it. If no candidate fit since the line start, the text cannot fit
	 * and wrap throws.
	 */
	private void wrap(int i, int i_52_)
	{
		width = (short) 0;
		if (end == start)
			lineCount = (short) 1;
		else
		{
			lineCount = (short) 0;
			boolean bool = (i_52_ & 0x1) == 0;
			// i_53_ is the current line start, i_54_ the last break point that fit, and i_55_ the
			// scan cursor.
			int i_53_ = start;
			int i_54_ = i_53_;
			int i_55_ = i_53_;
			int i_56_ = -1;
			while (i_53_ < end)
			{
				// Break kinds: 1 after a 255 byte forces a new line, 2 after a 254 byte and 0
				// after a break char followed by a non-break char allow one, and -1 means the end
				// was reached.
				int i_57_ = -1;
				do
				{
					if (++i_55_ >= end)
						break;
					int i_58_ = ((byte[]) bytes)[i_55_] & 0xFF;
					i_56_ = ((byte[]) bytes)[i_55_ - 1] & 0xFF;
					// No break is placed between a 253 code and the index byte that follows it.
					if (i_56_ != 253)
					{
						if (i_56_ == 255)
						{
							i_57_ = 1;
							break;
						}
						if (i_56_ == 254)
						{
							i_57_ = 2;
							break;
						}
						if (isBreakChar(i_56_) && !isBreakChar(i_58_))
						{
							i_57_ = 0;
							break;
						}
					}
				}
				while (true);
				int i_59_;
				// Without a width limit only pieces that end a line need a width, so soft break
				// candidates skip measure.
				if (i <= 0
				    && ((i_57_ != -1)
					&& (i_57_ != 1)))
					i_59_ = 0;
				else
					i_59_ = measure(bytes, fontIndex, i_53_, i_55_, bool,
							embeds);
				if (i > 0 && i_59_ > i)
				{
					if (i_53_ == i_54_)
						throw new IllegalStateException
							  (new StringBuffer().append
							   ("Word too long")
							   .append
							   ("").toString());
					addLine(i_54_, -1, bool);
					i_55_ = i_54_;
					i_53_ = i_54_;
				}
				else
				{
					// Reaching the end with no line recorded keeps the single-line form and leaves
					// lineEnds null; otherwise the last line is added.
					if (i_57_ == -1)
					{
						if (lineCount == 0)
						{
							lineCount = (short) 1;
							width = (short) i_59_;
						}
						else
							addLine(i_55_, i_59_, bool);
						break;
					}
					if (i_57_ == 1)
					{
						addLine(i_55_, i_59_, bool);
						i_53_ = i_55_;
					}
					// Every candidate that fits, including a hard break just taken, becomes the
					// fallback break point.
					i_54_ = i_55_;
				}
			}
		}
	}
	
	/**
	 * A negative width means measuring from the previous line's end, or from start for the first
	 * line. Example: end offset 40 and width 75 pack to 40<<16 | 75 = 2621515.
	 */
	private void addLine(int i, int i_60_, boolean bool)
	{
		if (i_60_ < 0)
		{
			int i_61_ = (lineCount == 0 ? (int) start
				     : lineEnds[lineCount - 1] >>> 16);
			i_60_ = measure(bytes, fontIndex, i_61_, i, bool, embeds);
		}
		lineCount++;
		lineEnds = ensureIntCapacity(lineEnds, lineCount, 1);
		// upper 16 bits: line end offset, lower 16 bits: line width
		lineEnds[lineCount - 1] = i << 16 | i_60_ & 0xFFFF;
		if (i_60_ > width)
			width = (short) i_60_;
	}
	
	/**
	 * Lays the id out on the first draw, as getWidth does.
	 */
	static void draw
	(Graphics graphics, int i, int i_62_, int i_63_, boolean bool,
	 int i_64_)
	{
		if (i < 0)
			return;
		if (objectRefs[i & 0xFFFF] == 0)
			layoutTextById(i, 0);
		drawObject(graphics, i, i_62_, i_63_, bool, i_64_);
	}
	
	void draw(Graphics graphics, int x, int y, boolean centered,
		  int maxWidth)
	{
		drawLines(graphics, x, y, centered, maxWidth);
	}
	
	/**
	 * Pooled ids draw through their object. Cached ids are skipped when the row starts at or below
	 * viewBottom or ends at or above clipTop, and are otherwise drawn as one segment with the
	 * cached width as the text width.
	 */
	private static void drawObject
	(Graphics graphics, int i, int i_65_, int i_66_, boolean bool,
	 int i_67_)
	{
		int i_68_ = i & 0xFFFF;
		short i_69_ = objectRefs[i_68_];
		if (i_69_ < 0)
			textObjects[-(i_69_ + 1)].drawLines(graphics, i_65_, i_66_,
							    bool, i_67_);
		else
		{
			int i_70_ = charWidths[fontIndexes[i_68_]];
			if (i_66_ < GameScreen.viewBottom
			    && i_66_ + i_70_ > GameScreen.clipTop)
			{
				short i_71_ = offsets[i_68_];
				short i_72_ = offsets[i_68_ + 1];
				if (i == 16777458)
					textObjects[159].drawLines(graphics, i_65_,
								   i_66_, bool,
								   i_67_);
				else
					drawSegment(graphics, textData,
						    fontIndexes[i_68_], i_71_,
						    i_72_, i_65_, i_66_,
						    i_69_, bool, i_67_,
						    null);
			}
		}
	}
	
	/**
	 * Lays out if needed, then draws each line on its own row, moving y down by the font's line
	 * height. Culled or empty lines still spend the reveal budget by their byte count, so hidden
	 * text counts the same as drawn text.
	 */
	private void drawLines
	(Graphics graphics, int x, int _y, boolean centered, int maxWidth)
	{
		if (lineCount == 0)
			layout(fontIndex, 0, 0);
		if (lineCount == 1)
		{
			if (_y < GameScreen.viewBottom && start < end
			    && _y + charWidths[fontIndex] > GameScreen.clipTop)
				drawSegment(graphics, bytes, fontIndex, start, end, x,
					    _y, width, centered, maxWidth, embeds);
			else if (drawLimit >= 0)
			{
				drawnWidth += end - start;
				if (drawnWidth >= drawLimit)
					drawnWidth = drawLimit;
			}
		}
		else
		{
			int i = start;
			for (int i_73_ = 0; i_73_ < lineCount; i_73_++)
			{
				if (_y > GameScreen.viewBottom)
					break;
				// Each line runs from the previous line's end up to the offset in the upper 16
				// bits.
				int i_74_ = lineEnds[i_73_] >>> 16;
				if (i < i_74_
				    && _y + charWidths[fontIndex] > GameScreen.clipTop)
				{
					int i_75_ = lineEnds[i_73_] & 0xFFFF;
					drawSegment(graphics, bytes, fontIndex, i, i_74_, x,
						    _y, i_75_, centered, maxWidth,
						    embeds);
				}
				else if (drawLimit >= 0)
				{
					drawnWidth += i_74_ - i;
					// Once hidden lines use up the budget nothing below can appear, so drawing
					// stops.
					if (drawnWidth >= drawLimit)
					{
						drawnWidth = drawLimit;
						return;
					}
				}
				i = i_74_;
				_y += charWidths[fontIndex];
			}
		}
	}
	
	/**
	 * Draws glyph frames left to right on baseline y + sequence[1][1] of the font, stopping once x
	 * passes clipRight.
	 */
	private static void drawSegment
	(Graphics graphics, Object object, int i, int i_76_, int i_77_,
	 int i_78_, int i_79_, int i_80_, boolean bool, int i_81_,
	 Object[] o) {
	boolean dlr = true;
	if (drawLimit >= 0) {
	    if (drawnWidth >= drawLimit) {
	        return;
	    }
	    // The reveal budget trims the range to the bytes still allowed: with limit 10, 7 used and
	    // range 20 to 30, the end becomes 23 and the count reaches 10. A cut range sets dlr false
	    // so a trailing 254 glyph is not drawn early.
	    int i_82_ = i_76_ + (drawLimit - drawnWidth);
	    if (i_82_ < i_77_) {
	        dlr = false;
	        i_77_ = i_82_;
	    }
	    drawnWidth += i_77_ - i_76_;
	}
	// A box of 0 or less, or wider than the text, becomes the text width, so no marquee runs.
	if (i_81_ <= 0 || i_81_ > i_80_) {
	    i_81_ = i_80_;
	}
	boolean bool_83_ = false;
	int i_84_ = GameScreen.clipLeft;
	int i_85_ = GameScreen.clipWidth;
	// Centering uses the box width, so x is the box's middle.
	if (bool) {
	    i_78_ -= i_81_ >> 1;
	}
	if (i_78_ + i_81_ < GameScreen.clipLeft || i_78_ >= GameScreen.clipRight)
		return;
	if (i_81_ < i_80_) {
	    // text wider than the box scrolls inside a clip
	    GameScreen.clipTo(graphics, i_78_, GameScreen.clipTop,
	            i_81_, GameScreen.clipHeight);
	    i_78_ += marqueeOffset(i_80_, i_81_);
	    bool_83_ = true;
	}
	int i_86_ = i_79_ + fonts[i].sequence[1][1];
	int i_87_;
	for (i_87_ = i_76_; (i_87_ < i_77_
	        && (i_78_ <= GameScreen.clipRight)); i_87_++) {
	    // A zero byte moves x by its table width with no spacing and draws nothing.
	    if (((byte[]) object)[i_87_] != 0) {
	        int i_88_ = ((byte[]) object)[i_87_] & 0xff;
	        if (i_88_ < 253) {
	            int i_89_ = widthTables[i][i_88_] & 0xff;
	            if (i_78_ + i_89_ > GameScreen.clipLeft) {
	                fonts[i].paintFrame(graphics, i_78_, i_86_, i_88_, 0);
	            }
	            i_78_ += i_89_ + fonts[i].sequence[0][0];
	        } else if (i_88_ == 253) {
	            i_87_++;
	            if (o != null) {
	                i_88_ = ((byte[]) object)[i_87_] & 0xff;
	                if (i_88_ < o.length && o[i_88_] != null) {
	                    // Embeds are centred on the row by drawing them (height - line height) >>
	                    // 1 above y; an embed 20 tall on a line height of 12 is drawn 4 above y.
	                    int i_90_ = i_79_;
	                    if (o[i_88_] instanceof LocalizedText) {
	                        ((LocalizedText) o[i_88_]).drawLines(graphics, i_78_,
	                                i_90_ - (((LocalizedText) o[i_88_]).getHeight()
	                                        - charWidths[i] >> 1), false, 0);
	                        i_78_ += (((LocalizedText) o[i_88_]).getWidth()
	                                + fonts[i].sequence[0][0]);
	                    } else if (o[i_88_] instanceof Entity) {
	                        ((Entity) o[i_88_]).paint(graphics, i_78_,
	                                i_90_ - (((Entity) o[i_88_]).getHeight()
	                                        - charWidths[i] >> 1));
	                        i_78_ += (((Entity) o[i_88_]).getWidth2());
	                    }
	                }
	            }
	        }
	    } else {
	        i_78_ += widthTables[i][0] & 0xff;
	    }
	}
	// The trailing 254 glyph is drawn only when the loop reached the end of the range, without
	// stopping at clipRight or the reveal cut.
	if (dlr && i_87_ == i_77_ && (((byte[]) object)[i_77_ - 1] & 0xff) == 254) {
	    int i_91_ = widthTables[i][17] & 0xff;
	    if (i_78_ < GameScreen.clipRight
	            && i_78_ + i_91_ > GameScreen.clipLeft) {
	        fonts[i].paintFrame(graphics, i_78_, i_86_, 17, 0);
	    }
	}
	// The horizontal clip saved before the marquee clip is put back.
	if (bool_83_) {
	    GameScreen.applyClip(graphics, i_84_, GameScreen.clipTop, i_85_,
	            GameScreen.clipHeight);
	}
	}
	
	/**
	 * Costs one unit of the reveal budget; frame 0 costs it too but draws nothing.
	 */
	static void drawIcon(Graphics graphics, int i, int i_92_, int i_93_,
			     int i_94_)
	{
		if (drawLimit >= 0)
		{
			if (drawnWidth >= drawLimit)
				return;
			drawnWidth++;
		}
		if (i != 0)
		{
			i_94_ += fonts[i_92_].sequence[1][1];
			fonts[i_92_].paintFrame(graphics, i_93_, i_94_, i, 0);
		}
	}
	
	/**
	 * Scrolls the text back and forth with a pause of 20 at each end, using GameScreen.shakeOffset
	 * as the clock. For example, text 100 in a box of 60 gives overflow 40 and period 80. At clock
	 * 140: (80 % 160) - 80 = 0, so the text is paused at 0. At clock 200: 60 becomes 20-60 =
	 * -40, the far end.
	 */
	static int marqueeOffset(int textWidth, int clipWidth)
	{
		int overflow = textWidth - clipWidth;
		int pause = 20;
		int period = overflow + pause * 2;
		int offset = (((GameScreen.shakeOffset - period + pause)
			      % (period * 2)) - period);
		if (offset > pause)
			offset = pause - offset;
		else if (offset < -pause)
			offset += pause;
		else
			offset = 0;
		// Times beyond the far end clamp to -overflow, which makes the pause there: with the
		// numbers above, raw offsets 61 to 79 and -80 to -61 all give -40.
		if (offset < -overflow)
			offset = -overflow;
		return offset;
	}
	
	/**
	 * A space always maps to glyph 0; other characters use their position in the font's char map,
	 * or -1 when absent.
	 */
	static int indexOfChar(char c, int i)
	{
		return c == ' ' ? 0 : charMaps[i].indexOf(c);
	}
	
	/**
	 * Reads byte i_100_ of table entry i; i is used as given, without masking to 16 bits.
	 */
	static int getByte(int i, int i_100_)
	{
		int i_101_ = i_100_ + offsets[i];
		return ((byte[]) textData)[i_101_];
	}
	
	/**
	 * Writes at offset i either by inserting, which shifts the rest right, or by overwriting and
	 * extending end when the write runs past it. Every append method follows this pattern and
	 * leaves writeEnd just after the write.
	 */
	void appendChar(char c, int i, boolean bool)
	{
		int i_102_ = 0;
		int i_103_ = charMaps[fontIndex].indexOf(c);
		int i_104_ = i_103_ >= 0 ? 1 : 5;
		writeEnd = i + i_104_;
		if (bool)
			insertSpace(i, i_104_, false);
		else
		{
			bytes = ensureByteCapacity(bytes, writeEnd);
			if (writeEnd > end)
				end = (short) writeEnd;
		}
		if (i_103_ >= 0)
			((byte[]) bytes)[i] = (byte) i_103_;
		else
		{
			// unmapped character: marker 18 followed by four hex nibbles
			((byte[]) bytes)[i++] = (byte) 18;
			((byte[]) bytes)[i++] = (byte) (c >>> 12 & 0xf);
			((byte[]) bytes)[i++] = (byte) (c >>> 8 & 0xf);
			((byte[]) bytes)[i++] = (byte) (c >>> 4 & 0xf);
			((byte[]) bytes)[i++] = (byte) (c & 0xf);
		}
	}
	
	static LocalizedText createText(int i, int i_105_)
	{
		LocalizedText localizedText_106_ = new LocalizedText();
		localizedText_106_.appendInt(i, i_105_, 0, false);
		return localizedText_106_;
	}
	
	/**
	 * Writes each decimal digit d as byte d+1, zero-padded to i_107_ digits, with byte 17 in front
	 * when the value is negative. For 42 with four digits the divisor grows to 10000 and the bytes
	 * are 1, 1, 5, 3.
	 */
	void appendInt(int i, int i_107_, int i_108_, boolean bool)
	{
		int i_109_ = 1;
		int i_110_ = 10;
		while (i / i_110_ != 0)
		{
			i_109_++;
			i_110_ *= 10;
		}
		while (i_107_ > i_109_)
		{
			i_109_++;
			i_110_ *= 10;
		}
		// The sign takes one byte beyond the digit count.
		int i_111_ = i < 0 ? i_109_ + 1 : i_109_;
		writeEnd = i_108_ + i_111_;
		if (bool)
			insertSpace(i_108_, i_111_, false);
		else
		{
			bytes = ensureByteCapacity(bytes, writeEnd);
			if (writeEnd > end)
				end = (short) writeEnd;
		}
		if (i < 0)
		{
			((byte[]) bytes)[i_108_++] = (byte) 17;
			i = -i;
		}
		while (i_109_ > 0)
		{
			i_110_ /= 10;
			int i_112_ = i / i_110_;
			((byte[]) bytes)[i_108_++] = (byte) (i_112_ + 1);
			i -= i_112_ * i_110_;
			i_109_--;
		}
	}
	
	void appendString(String string_113_, int i, boolean bool)
	{
		appendStringRange(string_113_, 0, string_113_.length(), i, bool);
	}
	
	void setString(String string_114_)
	{
		clearText();
		appendString(string_114_, 0, false);
	}
	
	/**
	 * Reserves exactly one byte per char, which also fits the 253 pairs since each comes from two
	 * chars. '\n' becomes 255, '_' becomes 254, and '%' becomes 253 followed by the low byte of
	 * the next char as an embed index; a '%' as the last char throws.
	 */
	void appendStringRange
	(String text, int start, int length, int offset, boolean insert)
	{
		writeEnd = offset + length;
		if (insert)
			insertSpace(offset, length, false);
		else
		{
			bytes = ensureByteCapacity(bytes, writeEnd);
			if (writeEnd > end)
				end = (short) writeEnd;
		}
		for (int n = 0; n < length; n++)
		{
			char c = text.charAt(start + n);
			if (c == '\n')
				((byte[]) bytes)[offset] = (byte) -1;
			else if (c == '_')
				((byte[]) bytes)[offset] = (byte) -2;
			else if (c == '%')
			{
				((byte[]) bytes)[offset] = (byte) -3;
				if (n + 1 >= length)
					throw new IllegalStateException();
				n++;
				offset++;
				((byte[]) bytes)[offset]
					= (byte) text.charAt(start + n);
			}
			else
			{
				int glyph = charMaps[fontIndex].indexOf(c);
				if (glyph >= 0)
					((byte[]) bytes)[offset] = (byte) glyph;
				else
					((byte[]) bytes)[offset] = (byte) 21;
			}
			offset++;
		}
	}
	
	/**
	 * Copies the bytes of a table entry; a negative id writes nothing and only sets writeEnd to
	 * the offset.
	 */
	void appendObject(int i, int i_120_, boolean bool)
	{
		if (i < 0)
			writeEnd = i_120_;
		else
		{
			int i_121_ = i & 0xFFFF;
			int i_122_ = offsets[i_121_];
			int i_123_ = offsets[i_121_ + 1] - i_122_;
			writeEnd = i_120_ + i_123_;
			if (bool)
				insertSpace(i_120_, i_123_, false);
			else
			{
				bytes = ensureByteCapacity(bytes, writeEnd);
				if (writeEnd > end)
					end = (short) writeEnd;
			}
			System.arraycopy(textData, i_122_, bytes, i_120_, i_123_);
		}
	}
	
	void appendText
	(LocalizedText localizedText_124_, int i, boolean bool)
	{
		appendTextRange(localizedText_124_, localizedText_124_.start,
				localizedText_124_.end, i, bool);
	}
	
	/**
	 * Copies a byte range from another text's buffer; an empty range changes nothing, not even
	 * writeEnd.
	 */
	void appendTextRange
	(LocalizedText localizedText_125_, int i, int i_126_, int i_127_,
	 boolean bool)
	{
		if (i_126_ != i)
		{
			int i_128_ = i_126_ - i;
			writeEnd = i_127_ + i_128_;
			if (bool)
				insertSpace(i_127_, i_128_, false);
			else
			{
				bytes = ensureByteCapacity(bytes, writeEnd);
				if (writeEnd > end)
					end = (short) writeEnd;
			}
			System.arraycopy(localizedText_125_.bytes, i, bytes, i_127_,
					 i_128_);
		}
	}
	
	void appendByte(int i, int i_129_, boolean bool)
	{
		// Writing at end always inserts so the buffer grows; elsewhere the byte is overwritten
		// unless bool is set.
		if (bool || i_129_ == end)
			insertSpace(i_129_, 1, false);
		((byte[]) bytes)[i_129_] = (byte) i;
		writeEnd = i_129_ + 1;
	}
	
	/**
	 * Shifts the bytes from i to end by i_130_ and moves end; a negative count shifts left, which
	 * is how deleteRange removes bytes. The buffer itself only grows.
	 */
	void insertSpace(int i, int i_130_, boolean bool)
	{
		int i_131_ = end + i_130_;
		bytes = ensureByteCapacity(bytes, i_131_);
		if (i < end)
			System.arraycopy(bytes, i, bytes, i + i_130_, end - i);
		end = (short) i_131_;
		if (bool && i_130_ > 0)
			zeroRange(i, i_130_);
	}
	
	void clearText()
	{
		deleteRange(start, end - start);
	}
	
	void deleteRange(int i, int i_132_)
	{
		// Removing i_132_ bytes at i moves the tail from i + i_132_ down to i.
		insertSpace(i + i_132_, -i_132_, false);
	}
	
	void zeroRange(int i, int i_133_)
	{
		if (bytes != null)
		{
			// A count of -1 zeroes to the end of the buffer, which can lie beyond end.
			int i_134_ = i_133_ == -1 ? ((byte[]) bytes).length : i + i_133_;
			for (int i_135_ = i; i_135_ < i_134_; i_135_++)
				((byte[]) bytes)[i_135_] = (byte) 0;
		}
	}
	
	static int withOffset(int i, int i_136_)
	{
		// Adds to the low 16 bits and keeps the flag and font bits; a sum above 0xFFFF spills into
		// bit 16 and up.
		return i & ~0xffff | (i & 0xffff) + i_136_;
	}
	
	static void setDrawLimit(int i)
	{
		// Starts a reveal of i bytes from zero; a negative value turns the budget off.
		drawLimit = i;
		drawnWidth = 0;
	}
	
	static int getDrawRemaining()
	{
		return drawLimit - drawnWidth;
	}
}
