/*
 * Checks ResourceLoader on a hand-built package file, the stepping of option values, and the round
 * trip of options and save slots through RMS. The MIDlet is started once before any test because
 * the RMS test needs it running. The package tests write their bytes beside the game's JAD so that
 * ResourceLoader.load can open them by resource path.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The package reader, the option rules and the RMS store, with the MIDlet running for RMS. */
public class ResourceLoaderTest {
	@BeforeClass
	public static void start() throws Exception {
		Harness.start("/game.jad");
	}

	/** A package of one 4 x 6 sprite (id 7, one empty frame) and one byte entry (type 3, id 9). */
	private static byte[] samplePackage() throws Exception {
		// Going by the asserts below, these bytes describe a sprite that the loader reports as
		// size {0, 0, 4, 6} with one frame; the seven zero bytes are that frame.
		byte[] sprite = { 1, 0, 4, 0, 6, 0, /* frame: */ 0, 0, 0, 0, 0, 0, 0 };
		byte[] bytes = { 11, 22, 33 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		// The leading short 12 equals the byte count of the entry table that follows: two entries
		// of six bytes each (byte, short length, byte type, short id). The data blocks come after
		// the table, in entry order.
		data.writeShort(12);
		data.writeByte(0);
		data.writeShort(sprite.length);
		data.writeByte(5);
		data.writeShort(7);
		data.writeByte(0);
		data.writeShort(bytes.length);
		data.writeByte(3);
		data.writeShort(9);
		data.write(sprite);
		data.write(bytes);
		return out.toByteArray();
	}

	private static String write(String name, byte[] content) throws Exception {
		// Resolves the directory that holds /game.jad on the classpath, so a file written there
		// loads by the returned "/name" path.
		File root = new File(Harness.class.getResource("/game.jad").toURI()).getParentFile();
		FileOutputStream out = new FileOutputStream(new File(root, name));
		out.write(content);
		out.close();
		return "/" + name;
	}

	@Test
	public void readsAPackageAndItsSprite() throws Exception {
		ResourceLoader loader = ResourceLoader.load(write("sample", samplePackage()), null, false, 0);
		CharFont sprite = loader.getSprite(7);
		assertEquals(1, sprite.frameCount);
		assertArrayEquals(new short[] { 0, 0, 4, 6 }, sprite.size);
		assertArrayEquals(new byte[] { 11, 22, 33 }, loader.getBytes(9));
		assertEquals(3, loader.getType(9));
		// Id 8 has no entry, so the lookup must give null.
		assertNull(loader.getSprite(8));
	}

	@Test
	public void aTruncatedPackageFailsToLoad() throws Exception {
		byte[] whole = samplePackage();
		// Cut inside the header, which is read whole before any entry.
		byte[] cut = new byte[8];
		System.arraycopy(whole, 0, cut, 0, cut.length);
		String name = write("truncated", cut);
		try {
			ResourceLoader.load(name, null, false, 0);
			fail("a truncated package loaded");
		} catch (Exception expected) {
			// the header's short read throws
		}
	}

	@Test
	public void optionsStepAndWrap() {
		int[] list = { 9, 10 };
		// With a two-value list, stepping forward from index 0 gives 1, forward from 1 wraps to 0,
		// and backward from 0 also gives 1.
		assertEquals(1, ResourceLoader.nextOption(list, 0, false));
		assertEquals(0, ResourceLoader.nextOption(list, 1, false));
		assertEquals(1, ResourceLoader.nextOption(list, 0, true));
		int[] range = { -100, 9, 1, 1 };
		// With the range array, stepping forward from 8 wraps to 0 and backward from 0 wraps to 8.
		assertEquals(0, ResourceLoader.nextOption(range, 8, false));
		assertEquals(8, ResourceLoader.nextOption(range, 0, true));
		// An invalid value is refused and the option keeps its value.
		int volume = ResourceLoader.options[1];
		ResourceLoader.setOption(1, 9, 0, false, false);
		assertEquals(volume, ResourceLoader.options[1]);
	}

	@Test
	public void anOptionAndASaveSlotGoThroughRms() throws Exception {
		// synchronizeData runs before forgetSettings so that both values reach RMS first; the
		// asserts then check what loadOptions and getSavedData read back.
		ResourceLoader.setOption(2, 1, 0, false, true);
		byte[] slot = { 4, 5, 6 };
		ResourceLoader.saveData(2, slot, 0, slot.length);
		ResourceLoader.synchronizeData(0);

		Harness.forgetSettings();
		ResourceLoader.loadOptions(0);
		assertEquals(1, ResourceLoader.options[2]);
		assertArrayEquals(slot, ResourceLoader.getSavedData(2));
	}
}
