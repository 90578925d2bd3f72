/*
 * Loads resource packs and keeps the game's settings and save slots in the record store. A pack
 * starts with a length-prefixed header of 6-byte entries, each a 3-byte block length, a type byte
 * and a 2-byte id, all big-endian; the blocks follow in header order. load and loadObjects read
 * the header and then the blocks from one stream, while openEntry seeks straight to a single
 * block. Options live in parallel static arrays indexed by option number, validated through ranges
 * and persisted as 4-byte ints in store "o". Four byte-array save slots are lazily loaded from
 * store "d" by synchronizeData and written back only when marked dirty.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class ResourceLoader
{
	static final int OPTION_MUSIC = 0;
	static final int OPTION_SOUND = 1;
	static final int OPTION_LANGUAGE = 3;
	static final int OPTION_CHAR = 5;

	/**
	 * Current value per option, filled from defaultOptions by the static block so it is never null
	 * once the class is loaded.
	 */
	static int[] options = null;
	static int[] defaultOptions =
	{
	    //OPTION_MUSIC
		0,

	    //OPTION_SOUND
		4,

		0,

        // OPTION_LANGUAGE: the one locale
		0,

		0,

        //OPTION_CHAR
        0
	};
	/**
	 * Type 0 makes isOptionEnabled return false for that option whatever its value.
	 */
	static byte[] optionTypes = {3, 3, 3, 0, 1, 0};

	/*  format:
	 * 		index >= 0		list: obj1, obj2, ..., objN
	 * 		index == -100	special:
	 * 						ranges[1] = rangeLength
	 * 						ranges[2] = displayStart
	 * 						ranges[3] = displayStep
	 *  	index == -101	localisation (special)
	 *  	index == -102	key binding
	 */
	private static final int SPEC_INTRANGE = -100;
	private static final int SPEC_LANGUAGES = -101;
	private static final int SPEC_BUTTON = -102;

	/**
	 * One row per option; a null row, as at index 4, fails isValidOption, so setOption never
	 * changes that option and loadOptions keeps whatever the record holds for it.
	 */
	static int[][] ranges =
	{
	    //OPTION_MUSIC
	    {9, 10},

	    //OPTION_SOUND
		{SPEC_INTRANGE, 9, 1, 1},

	    {9, 10},

	    //OPTION_LANGUAGE
	    {SPEC_LANGUAGES},

	    null,

		// OPTION_CHAR
		{SPEC_INTRANGE, 4, 0, 90},
	};
	static int[] optionIds = {4, 5, 6, 7, 8, -1};
	static RichText[] optionViews = null;
	static
	{
		options = new int[ResourceLoader.defaultOptions.length];
		optionViews = new RichText[ResourceLoader.defaultOptions.length];
		System.arraycopy(ResourceLoader.defaultOptions, 0, ResourceLoader.options, 0, ResourceLoader.options.length);
	}

	byte[] data = null;
	Object[] objects = null;
	/**
	 * The cast throws ClassCastException if the id was loaded as a different kind of object.
	 */
	byte[] getBytes(final int id)
	{
		return (byte[]) getObject(id);
	}
	Image getImage(final int id)
	{
		return (Image) getObject(id);
	}
	CharFont getSprite(final int id)
	{
		return (CharFont) getObject(id);
	}
	/**
	 * Returns null both for an id missing from the header and for an entry that loadObjects
	 * skipped.
	 */
	Object getObject(final int id)
	{
		final int index = ResourceLoader.indexOfId(data, id);
		if (index < 0)
		{
			return null;
		}
		return objects[index];
	}
	int getType(final int id)
	{
		final int index = ResourceLoader.indexOfId(data, id);
		if (index >= 0)
		{
			return ResourceLoader.typeAt(data, index);
		}
		return -1;
	}
	// Puts every loaded object of the given type into target, at its id plus idOffset
	void collectObjects(final int type, final int idOffset, final Object[] target)
	{
		int offset = 0;
		int index = 0;
		// offset walks the header 6 bytes at a time while index walks objects in step, so entry k
		// of the header matches objects[k].
		while (offset < data.length)
		{
			if ((objects[index] != null) && (data[offset + 3] == type))
			{
				final int slot = ResourceLoader.readShort(data, offset + 4) + idOffset;
				// Slots that fall outside target are dropped without error.
				if ((slot >= 0) && (slot < target.length))
				{
					target[slot] = objects[index];
				}
			}
			offset += 6;
			index++;
		}
	}
	static boolean hasId(final byte[] data, final int id)
	{
		return indexOfId(data, id) >= 0;
	}

	/**
	 * Sums the 3-byte block lengths, giving the byte count of all blocks after the header;
	 * loadObjects divides progress by it.
	 */
	static int totalLength(final byte[] data)
	{
		int length = 0;
		for (int i = 0; i < data.length; i += 6)
		{
			length += readMedium(data, i);
		}
		return length;
	}
	/**
	 * Ids sit at byte 4 of each entry, so the scan starts at 4 and offset/6 recovers the entry
	 * number, e.g. offset 16 gives 16/6 = 2. Returns the first match if an id repeats.
	 */
	static int indexOfId(final byte[] data, final int id)
	{
		for (int offset = 4; offset < data.length; offset += 6)
		{
			if (readShort(data, offset) == id)
			{
				return offset / 6;
			}
		}
		return -1;
	}
	static int typeAt(final byte[] data, final int index)
	{
		return data[index * 6 + 3];
	}
	static int idAt(final byte[] data, final int index)
	{
		return readShort(data, index * 6 + 4);
	}

	static byte[] readResource(final String resName) throws IOException
	{
		final InputStream is = ResourceLoader.class.getResourceAsStream(resName);
		if (is == null)
		{
			throw new IOException(resName + " not found");
		}
		final byte[] data = ResourceLoader.readLengthPrefixed(is);
		is.close();
		return data;
	}
	/**
	 * The 2-byte prefix limits the buffer to 65535 bytes; a short read throws instead of returning
	 * a partly filled array.
	 */
	static byte[] readLengthPrefixed(final InputStream in) throws IOException
	{
		final int len = ResourceLoader.readUnsignedShort(in);
		final byte[] buf = new byte[len];
		if (ResourceLoader.readWithProgress(in, buf, 0, len, 0) != len)
		{
			throw new IOException();
		}
		return buf;
	}
	/**
	 * An I/O failure leaves unchecked, since the callers have no handler for it.
	 */
	static ResourceLoader load(final String resName, final short[] resIds, final boolean noTypes, final int totalProgress)
	{
		Log.log("ResourceLoader.load(\"" + resName + "\")");
		try
		{
			final ResourceLoader storage = new ResourceLoader();
			final InputStream is = ResourceLoader.class.getResourceAsStream(resName);
			if (is == null)
			{
				throw new IOException(resName + " not found");
			}
			storage.data = ResourceLoader.readLengthPrefixed(is);
			storage.objects = ResourceLoader.loadObjects(resName, is, storage.data, resIds, noTypes, totalProgress);
			is.close();
			return storage;
		}
		catch (IOException e)
		{
			throw CharFont.sneakyThrow(e);
		}
	}
	/**
	 * resIds restricts loading to those ids; readShort yields 0..65535, so each short is masked
	 * with 0xFFFF before it is compared.
	 */
	static Object[] loadObjects(final String resName, final InputStream in, final byte[] data, final short[] resIds, final boolean noTypes, final int totalProgress) throws IOException
	{
		int totalProgressLeft = totalProgress;
		int loaded = 0;
		if (resIds != null)
		{
			// Every requested id is checked up front, so a bad id throws before any block is
			// consumed.
			for (int i = 0; i < resIds.length; i++)
			{
				if (indexOfId(data, resIds[i] & 0xFFFF) < 0)
				{
					throw new IOException("Invalid id " + resIds[i]);
				}
			}
		}
		int totalLength = totalLength(data);
		final Object[] objects = new Object[data.length / 6];
		int offset = 0;
		for (int i = 0; i < objects.length; i++, offset += 6)
		{
			// Once every requested id is loaded the loop stops; later entries stay null and their
			// bytes are left unread in the stream.
			if ((resIds != null) && (loaded >= resIds.length))
			{
				break;
			}
			final int blockLen = ResourceLoader.readMedium(data, offset + 0);
			// noTypes forces type 0, so every block takes the default path and is stored as a raw
			// byte array.
			final byte back = noTypes ? 0 : data[offset + 3];
			final int id = ResourceLoader.readShort(data, offset + 4);
			// Progress is shared in proportion to block size and the rounding remainder carries
			// forward. With a budget of 40 and blocks of 100 and 300 bytes, the first gets
			// 100*40/400 = 10 and the second 300*30/300 = 30.
			final int progress = blockLen * totalProgressLeft / totalLength;
			totalProgressLeft -= progress;
			totalLength -= blockLen;
			boolean skipResource = false;
			if (resIds != null)
			{
				skipResource = true;
				for (int j = 0; j < resIds.length; j++)
				{
					if (id == (resIds[j] & 0xFFFF))
					{
						skipResource = false;
						break;
					}
				}
			}
			if (skipResource)
			{
				ResourceLoader.skipBytes(in, blockLen);
				objects[i] = null;
				GameScreen.addProgress(progress);
			}
			else
			{
				++loaded;
				switch (back)
				{
					case 5:
						objects[i] = CharFont.fromStream(in, (byte[][]) null, progress);
						break;
					// The image path reads with no progress and reports its share only after
					// Image.createImage returns, so decoding counts as part of the step.
					case 14:
					{
						final byte[] b = new byte[blockLen];
						ResourceLoader.readWithProgress(in, b, 0, b.length, 0);
						objects[i] = Image.createImage(b, 0, b.length);
						GameScreen.addProgress(progress);
						break;
					}
					default:
						final byte[] b = new byte[blockLen];
						ResourceLoader.readWithProgress(in, b, 0, b.length, progress);
						objects[i] = b;
				}
			}
		}
		return objects;
	}
	/**
	 * Overwritten by every successful openEntry call; read it before opening another entry.
	 */
	static int chunkSize = 0;
	// Leaves the stream at the start of the matching entry and stores that entry's length in chunkSize
	static InputStream openEntry(final String resName, final int key, final boolean byPosition) throws IOException
	{
		final InputStream is = ResourceLoader.class.getResourceAsStream(resName);
		if (is == null)
		{
			throw new IOException(resName + " not found");
		}
		final byte[] header = ResourceLoader.readLengthPrefixed(is);
		int offset = 0;
		int position = 0;
		// Each earlier block is skipped by its header length, so after a match the stream sits at
		// that block's first byte. byPosition matches the entry number, otherwise the 2-byte id.
		// The caller must close a returned stream; on no match it is closed here and null is
		// returned.
		while (offset < header.length)
		{
			final int length = ResourceLoader.readMedium(header, offset + 0);
			final int id = ResourceLoader.readShort(header, offset + 4);
			if ((byPosition && (position == key)) || (!byPosition && (id == key)))
			{
				ResourceLoader.chunkSize = length;
				return is;
			}
			ResourceLoader.skipBytes(is, length);
			offset += 6;
			position++;
		}
		is.close();
		return null;
	}
	/**
	 * InputStream.skip may skip fewer bytes than asked, so it loops until count is reached or a
	 * call skips nothing, which ends the loop early at end of stream.
	 */
	static void skipBytes(final InputStream in, final int count) throws IOException
	{
		int skipped = 0;
		do
		{
			final int count2 = (int) in.skip(count - skipped);
			if (count2 < 1)
			{
				break;
			}
			skipped += count2;
		}
		while (skipped < count);
	}
	/**
	 * Checked IOException is passed through CharFont.sneakyThrow so callers need not declare it.
	 */
	static int readWithProgress(final InputStream in, final byte[] buf, final int offset_, final int length, final int max)
	{
		try
		{
			return readWithProgressChecked(in, buf, offset_, length, max);
		}
		catch (IOException e)
		{
			throw CharFont.sneakyThrow(e);
		}
	}
	/**
	 * Reads in chunks of at most 1024 bytes and reports count2*max/length progress per chunk, then
	 * adds what rounding left over. For length 2500 and max 10 the chunks 1024, 1024 and 452
	 * report 4, 4 and 1, and the final 1 is added after the loop. Returns the bytes read, which is
	 * below length if the stream ends early.
	 */
	private static int readWithProgressChecked(final InputStream in, final byte[] buf, final int offset_, final int length, final int max) throws IOException
	{
		int skipped = 0;
		int maxLeft = max;
		int offset = offset_;
		do
		{
			int skipCount = length - skipped;
			if (skipCount > 1024)
			{
				skipCount = 1024;
			}
			final int count2 = in.read(buf, offset, skipCount);
			if (count2 < 1)
			{
				break;
			}
			skipped += count2;
			offset += count2;
			if (maxLeft > 0)
			{
				maxLeft -= GameScreen.addProgress(count2 * max / length);
			}
		}
		while (skipped < length);
		if (maxLeft > 0)
		{
			GameScreen.addProgress(maxLeft);
		}
		return skipped;
	}
	/**
	 * Wipes every store before initStorage runs, so initStorage finds no version record and writes
	 * the current one. The language option and all options are then saved to "o".
	 */
	static void initAll(final int totalProgress)
	{
		resetOptions(0, false);
		Game.loadGame(false, 0);
		int progressLeft = totalProgress / 2;
		deleteAllRecordStores(progressLeft);
		progressLeft = totalProgress - progressLeft;
		initStorage(progressLeft);
		setOption(OPTION_LANGUAGE, RichText.localeId, 0, false, false);
		saveOptions();
	}
	/**
	 * Compares the MIDlet-Version property with the record in store "v". On a match the options
	 * are loaded; otherwise every store is deleted and the version is written again. With a budget
	 * of 30, a third (10) is reported first and the remainder splits 10 for deletion and 10 for
	 * writing; progressLeft depends on what addProgress returns.
	 */
	static void initStorage(final int totalProgress)
	{
		Log.log("ResourceLoader Init");
		boolean versionOk = false;
		final String version = GameScreen.midlet.getAppProperty("MIDlet-Version");
		// Without a version no store is touched and the options keep their current values.
		if ((version == null) || (version.length() == 0))
		{
			Log.log("Missing version property.");
			return;
		}
		try
		{
			final RecordStore store = RecordStore.openRecordStore("v", false);
			final RecordEnumeration en = store.enumerateRecords(null, null, false);
			if (en.hasNextElement())
			{
				final byte[] record = en.nextRecord();
				store.closeRecordStore();
				versionOk = version.compareTo(new String(record)) == 0;
			}
		}
		catch (Exception exception1)
		{
			Log.log("RMS data does not exist");
		}
		final int progressLeft = totalProgress - GameScreen.addProgress(totalProgress / 3);
		if (!versionOk)
		{
			Log.log("RMS data is wrong version or does not exist");
			final int deleteProgress = progressLeft >> 1;
			final int writeProgress = progressLeft - deleteProgress;
			deleteAllRecordStores(deleteProgress);
			try
			{
				final RecordStore store = RecordStore.openRecordStore("v", true);
				final RecordEnumeration en = store.enumerateRecords(null, null, false);
				final byte[] array = version.getBytes();
				if (en.hasNextElement())
				{
					store.setRecord(en.nextRecordId(), array, 0, array.length);
				}
				else
				{
					store.addRecord(array, 0, array.length);
				}
				store.closeRecordStore();
			}
			catch (Exception exception2)
			{
				exception2.printStackTrace();
			}
			GameScreen.addProgress(writeProgress);
		}
		else
		{
			loadOptions(progressLeft);
		}
	}
	/**
	 * Set whenever a save slot changes; synchronizeData writes store "d" only while it is true.
	 */
	static private boolean dirty = false;
	static void deleteAllRecordStores(final int totalProgress_)
	{
		int totalProgress = totalProgress_;
		try
		{
			final String[] storeNames = RecordStore.listRecordStores();
			if (storeNames != null)
			{
				for (int i = 0; i < storeNames.length; i++)
				{
					RecordStore.deleteRecordStore(storeNames[i]);
					// Each store takes an equal share of what is left, e.g. 30 over three stores
					// reports 10, 10, 10; any remainder is reported after the loop.
					totalProgress -= GameScreen.addProgress(totalProgress / (storeNames.length - i));
				}
			}
		}
		catch (Exception exception)
		{
			Log.log("deleteAllRecordStores: " + exception.getMessage());
		}
		// Dropping the cached slots makes the next slot access reload from the now empty store.
		savedData = null;
		GameScreen.addProgress(totalProgress);
	}
	static private final int DATACOUNT = 4;
	static private byte[][] savedData = null;

	static void loadOptions(final int totalProgress)
	{
		boolean error = true;
		try
		{
			Log.log("Loading options");
			final RecordStore store = RecordStore.openRecordStore("o", false);
			final RecordEnumeration en = store.enumerateRecords(null, null, false);
			if (en.hasNextElement())
			{
				final byte[] record = en.nextRecord();
				store.closeRecordStore();
				int i = 0;
				// The record must hold one 4-byte int per option, e.g. 24 bytes for six options; a
				// size mismatch keeps error true and resets everything.
				if (record.length >> 2 == options.length)
				{
					error = false;
					for (i = 0; i < options.length; i += 1)
					{
						final int op = readInt(record, i << 2);
						// The first invalid value stops the loop, and the defaults then overwrite
						// all options, including those already copied.
						if ((ranges[i] != null) && !isValidOption(ranges[i], op))
						{
							Log.log("Invalid option in RMS: " + i + "=" + op);
							error = true;
							break;
						}
						else
						{
							options[i] = op;
						}
					}
				}
			}
			else
			{
				Log.log("No options record in RMS.");
			}
		}
		catch (Exception e)
		{
			Log.log("loadOptions: " + e.getMessage());
		}
		if (error)
		{
			System.arraycopy(defaultOptions, 0, options, 0, options.length);
			GameScreen.addProgress(totalProgress);
			Log.log("Valid options not found. Reset.");
		}
		else
		{
			GameScreen.addProgress(totalProgress);
			Log.log("Options loaded.");
		}
	}
	private static void saveOptions()
	{
		Log.log("Saving options to RMS");
		try
		{
			// Options are written as consecutive big-endian ints in index order, the layout
			// loadOptions expects.
			final byte[] data = new byte[options.length << 2];
			for (int i = 0; i < options.length; i += 1)
			{
				writeInt(options[i], data, i << 2);
			}
			final RecordStore store = RecordStore.openRecordStore("o", true);
			final RecordEnumeration en = store.enumerateRecords(null, null, false);
			if (en.hasNextElement())
			{
				store.setRecord(en.nextRecordId(), data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	static void resetOptions(final int totalProgress_, final boolean full)
	{
		int totalProgress = totalProgress_;
		for (int i = 0; i < options.length; i++)
		{
			// Each option gets an equal share plus one held back: with 70 and six options every
			// step takes 10 (70/7, 60/6, and so on) and the last 10 is reported after the loop.
			final int progress = totalProgress / (options.length - i + 1);
			totalProgress -= progress;
			// save is false, so only a full reset touches store "o", and that only by deleting it.
			ResourceLoader.setOption(i, ResourceLoader.defaultOptions[i], progress, false, false);
		}
		if (full)
		{
			try
			{
				RecordStore.deleteRecordStore("o");
			}
			catch (RecordStoreNotFoundException exception1)
			{
			}
			catch (Exception exception2)
			{
				exception2.printStackTrace();
			}
		}
		GameScreen.addProgress(totalProgress);
	}
	static boolean setOption(final int optionId, final int value, final int max, final boolean reInit, final boolean save)
	{
		// Ids outside the options array are not stored; they only trigger onOptionChanged and
		// count as changed.
		if ((optionId < 0) || (optionId >= options.length))
		{
			onOptionChanged(optionId, value, max);
			return true;
		}
		else
		{
			// Returns true only when a valid new value was stored; an unchanged value notifies
			// only when reInit is set, and either way the progress share is reported.
			if (value != ResourceLoader.options[optionId])
			{
				if (isValidOption(ranges[optionId], value))
				{
					int altOptionIndex = -1;
					// For key-binding options a value already taken by another key option is
					// swapped: that option receives this option's old value and view, and is
					// notified after this one.
					if ((ranges[optionId] != null) && (ranges[optionId][0] == SPEC_BUTTON))
					{
						for (int i = 0; i < ranges.length; i++)
						{
							if ((i != optionId) && (ranges[i] != null) && (ranges[i][0] == SPEC_BUTTON) && (options[i] == value))
							{
								ResourceLoader.options[i] = ResourceLoader.options[optionId];
								ResourceLoader.optionViews[i] = optionViews[optionId];
								altOptionIndex = i;
								break;
							}
						}
					}
					ResourceLoader.options[optionId] = value;
					optionViews[optionId] = createView(ranges[optionId], value, optionViews[optionId]);
					if (save)
					{
						saveOptions();
					}
					onOptionChanged(optionId, value, max);
					if (altOptionIndex >= 0)
					{
						onOptionChanged(altOptionIndex, options[altOptionIndex], 0);
					}
					return true;
				}
				else
				{
					GameScreen.addProgress(max);
				}
			}
			else if (reInit)
			{
				onOptionChanged(optionId, value, max);
			}
			else
			{
				GameScreen.addProgress(max);
			}
			return false;
		}
	}
	/**
	 * A null row is never valid. An int range accepts 0 to ranges[1]-1, the language row accepts
	 * only 0, a key binding is accepted when GameScreen.keyToFlag clears bit 0x400, and a list
	 * accepts any index into the row.
	 */
	static boolean isValidOption(final int[] vs, final int op)
	{
		if (vs == null)
		{
			return false;
		}
		if (vs[0] == SPEC_INTRANGE)
		{
			if ((op < 0) || (op >= vs[1]))
			{
				return false;
			}
		}
		else if (vs[0] == SPEC_LANGUAGES)
		{
			if ((op < 0) || (op >= 1))
			{
				return false;
			}
		}
		else if (vs[0] == SPEC_BUTTON)
		{
			return (GameScreen.keyToFlag(op) & 0x400) == 0;
		}
		else if ((op < 0) || (op >= vs.length))
		{
			return false;
		}
		return true;
	}
	/**
	 * For the language option max is handed to RichText.loadLocale and then zeroed, so
	 * GameScreen.sendPointer gets 0 in that case. Every cached view is cleared so getOptionView
	 * rebuilds them. Every id, known or not, reaches GameScreen.sendPointer.
	 */
	static void onOptionChanged(final int optionId, final int value, int max)
	{
		switch (optionId)
		{
			case OPTION_MUSIC:
			{
				if (!isOptionEnabled(optionId))
				{
					SoundPlayer.requestFadeOut();
				}
				break;
			}
			case OPTION_SOUND:
			{
				SoundPlayer.restoreVolumes();
				break;
			}
			case OPTION_CHAR:
				GameScreen.setScreenMode2(value);
				break;
			case OPTION_LANGUAGE:
			{
				try
				{
					RichText.loadLocale(value, max);
					for (int i = 0; i < optionViews.length; i += 1)
					{
						optionViews[i] = null;
					}
					max = 0;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					throw new RuntimeException(e.getMessage());
				}
				break;
			}
		}
		GameScreen.sendPointer(optionId, value, max);
	}
	/**
	 * Views are built lazily and cached; onOptionChanged clears the cache when the language
	 * changes.
	 */
	static RichText getOptionView(final int optionId)
	{
		if (optionViews[optionId] == null)
		{
			optionViews[optionId] = createView(ranges[optionId], options[optionId], optionViews[optionId]);
		}
		return optionViews[optionId];
	}
	/**
	 * For an int range the shown value is displayStart plus index times displayStep, e.g.
	 * OPTION_CHAR index 2 gives 0 + 2*90 = 180; other rows give 0.
	 */
	static int optionValueAt(final int[] ranges, final int index)
	{
		if (ranges[0] == SPEC_INTRANGE)
		{
			return ranges[2] + index * ranges[3];
		}
		return 0;
	}
	/**
	 * Returns null when there is no range row or RichText.localeId is negative. Otherwise the
	 * passed RichText is cleared and reused, and a new one is made only when null. A list row
	 * loads the text entry stored at position index, e.g. music index 1 loads entry 10.
	 */
	static RichText createView(final int[] afs, final int index, final RichText textCanvas_)
	{
		RichText textCanvas = textCanvas_;
		if ((afs == null) || (RichText.localeId < 0))
		{
			return null;
		}
		if (textCanvas == null)
		{
			textCanvas = new RichText();
		}
		else
		{
			textCanvas.clearData();
		}
		if (afs[0] == SPEC_INTRANGE)
		{
			textCanvas.setInt(optionValueAt(afs, index), 0, 0, false);
		}
		else if (afs[0] == SPEC_LANGUAGES)
		{
			textCanvas.setText(RichText.getLocaleName());
		}
		else if (afs[0] == SPEC_BUTTON)
		{
			textCanvas.setChar((char) index, 0, false);
		}
		else
		{
			textCanvas.loadEntry(afs[index], 0);
		}
		textCanvas.wrapLines(0, 0, 0);
		return textCanvas;
	}
	static int getOption(final int optionId)
	{
		return options[optionId];
	}
	/**
	 * True only for a nonzero type whose range row holds something other than 10 at the current
	 * value, e.g. music value 1 reads ranges[0][1] = 10 and gives false.
	 */
	static boolean isOptionEnabled(final int optionId)
	{
		return optionTypes[optionId] != 0
			&& ranges[optionId][options[optionId]] != 10;
	}
	/**
	 * Steps one back or forward and wraps: with OPTION_CHAR's range of 4, index 3 forward gives 0
	 * and index 0 back gives 3. The language row always yields 0 and key bindings keep their
	 * index.
	 */
	static int nextOption(final int[] vs, final int index, final boolean back)
	{
		byte by = (byte) (index + (back ? -1 : 1));
		if (vs[0] == SPEC_INTRANGE)
		{
			if (by < 0)
			{
				by = (byte) (vs[1] - 1);
			}
			else if (by >= (byte) vs[1])
			{
				by = 0;
			}
		}
		else if (vs[0] == SPEC_LANGUAGES)
		{
			if (by < 0)
			{
				by = 0;
			}
			else if (by >= 1)
			{
				by = 0;
			}
		}
		else if (vs[0] == SPEC_BUTTON)
		{
			return index;
		}
		else
		{
			if (by < 0)
			{
				by = (byte) (vs.length - 1);
			}
			else if (by >= vs.length)
			{
				by = 0;
			}
		}
		return by;
	}

	/**
	 * Each slot accessor first loads the slots from store "d" if they are not cached yet.
	 */
	static void clearData(final int wId)
	{
		if (savedData == null)
		{
			synchronizeData(0);
		}
		if ((wId >= 0) && (wId < savedData.length))
		{
			savedData[wId] = null;
			dirty = true;
		}
	}
	static void saveData(final int wId, final byte[] recData, final int off, final int recLen)
	{
		Log.log("ResourceLoader.saveData(" + wId + ") " + recLen + " bytes");
		if (savedData == null)
		{
			synchronizeData(0);
		}
		// A slot array is reused when the new data has the same length, otherwise replaced; the
		// bytes are copied, so later changes to recData do not reach the slot.
		if ((savedData[wId] == null) || (savedData[wId].length != recLen))
		{
			savedData[wId] = new byte[recLen];
		}
		System.arraycopy(recData, off, savedData[wId], 0, recLen);
		dirty = true;
	}
	static byte[] getSavedData(final int wId)
	{
		if (savedData == null)
		{
			synchronizeData(0);
		}
		return savedData[wId];
	}
	/**
	 * With no cached slots this loads them; with cached slots it writes them only if dirty. The
	 * record holds, per slot, a 4-byte length and that many bytes, length 0 standing for null:
	 * slots of 3, 0, 0 and 5 bytes make 16 + 8 = 24 bytes.
	 */
	static void synchronizeData(final int max)
	{
		if (savedData == null)
		{
			Log.log("SynchronizeData: load");
			dirty = false;
			savedData = new byte[DATACOUNT][];
			try
			{
				byte[] worldIds = null;
				final RecordStore worldIdsStore = RecordStore.openRecordStore("d", false);
				final RecordEnumeration en = worldIdsStore.enumerateRecords(null, null, false);
				if (en.hasNextElement())
				{
					worldIds = en.nextRecord();
					worldIdsStore.closeRecordStore();
				}
				if (worldIds != null)
				{
					int off = 0;
					for (int i = 0; i < DATACOUNT; i++)
					{
						final int size = readInt(worldIds, off);
						off += 4;
						if (size > 0)
						{
							savedData[i] = new byte[size];
							System.arraycopy(worldIds, off, savedData[i], 0, size);
							off += size;
						}
						else
						{
							savedData[i] = null;
						}
					}
					// A failed or missing record falls through to the loop below, leaving all four
					// slots null.
					return;
				}
			}
			catch (Exception ex)
			{
				Log.log("SynchronizeData load failed: " + ex);
			}
			for (int i = 0; i < DATACOUNT; i++)
			{
				savedData[i] = null;
			}
		}
		else if (dirty)
		{
			Log.log("SynchronizeData: save");
			// dirty is cleared before the write, so a failed write is not retried until a slot
			// changes again.
			dirty = false;
			int size2 = 0;
			for (int j = 0; j < DATACOUNT; j++)
			{
				size2 += 4;
				if (savedData[j] != null)
				{
					size2 += savedData[j].length;
				}
			}
			final byte[] data = new byte[size2];
			int off2 = 0;
			for (int k = 0; k < DATACOUNT; k++)
			{
				writeInt(savedData[k] != null ? savedData[k].length : 0, data, off2);
				off2 += 4;
				if (savedData[k] != null)
				{
					System.arraycopy(savedData[k], 0, data, off2, savedData[k].length);
					off2 += savedData[k].length;
				}
			}
			try
			{
				final RecordStore worldIdsStore = RecordStore.openRecordStore("d", true);
				final RecordEnumeration en = worldIdsStore.enumerateRecords(null, null, false);
				if (en.hasNextElement())
				{
					worldIdsStore.setRecord(en.nextRecordId(), data, 0, data.length);
				}
				else
				{
					worldIdsStore.addRecord(data, 0, data.length);
				}
				worldIdsStore.closeRecordStore();
				Log.log("  " + data.length + " bytes written to RMS");
			}
			catch (Exception exception1)
			{
				GameScreen.showAlert("Error saving data!");
			}
		}
	}

	/**
	 * Big-endian, most significant byte first, matching readInt; returns buf so calls can be
	 * chained.
	 */
	static final byte[] writeInt(final int random, final byte[] buf, final int off)
	{
		buf[off + 0] = (byte) ((random >>> 24) & 0xFF);
		buf[off + 1] = (byte) ((random >>> 16) & 0xFF);
		buf[off + 2] = (byte) ((random >>> 8) & 0xFF);
		buf[off + 3] = (byte) (random & 0xFF);
		return buf;
	}
	static final byte[] writeShort(final int random, final byte[] buf, final int off)
	{
		buf[off + 0] = (byte) ((random >>> 8) & 0xFF);
		buf[off + 1] = (byte) (random & 0xFF);
		return buf;
	}
	static final int readInt(final byte[] buf, final int off)
	{
		return (((buf[off + 0] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF));
	}
	/**
	 * Unsigned, 0..65535, because every byte is masked before shifting.
	 */
	static final int readShort(final byte[] buf, final int off)
	{
		return (((buf[off + 0] & 0xFF) << 8) | (buf[off + 1] & 0xFF));
	}
	/**
	 * Reads the unsigned 3-byte block length used in pack headers, at most 16777215.
	 */
	static final int readMedium(final byte[] buf, final int off)
	{
		return (((buf[off + 0] & 0xFF) << 16) | ((buf[off + 1] & 0xFF) << 8) | (buf[off + 2] & 0xFF));
	}
	static final int readInt(final InputStream in) throws IOException
	{
		return ((in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read());
	}
	/**
	 * At end of stream read() returns -1, which leaves the combined value negative instead of
	 * throwing.
	 */
	static final int readUnsignedShort(final InputStream in) throws IOException
	{
		return (in.read() << 8) | in.read();
	}
	static final void writeShort(final OutputStream out, final int s) throws IOException
	{
		out.write((s >>> 8) & 0xFF);
		out.write(s & 0xFF);
	}
	static final void writeInt(final OutputStream out, final int i) throws IOException
	{
		out.write((i >>> 24) & 0xFF);
		out.write((i >>> 16) & 0xFF);
		out.write((i >>> 8) & 0xFF);
		out.write(i & 0xFF);
	}
	static final short readByte(final InputStream in) throws IOException
	{
		return (short) in.read();
	}
}
