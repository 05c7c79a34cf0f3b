/*
 * Builds small files in the byte layouts the Interfile, ECAT 7, ADAC, MICAS and Trionix readers
 * parse. It writes them to a temporary folder and checks that each reader gives back the patient
 * name and ID, the dimensions and the pixels. Pixel data comes from pixels, which writes index *
 * 10 as big-endian shorts, and assertPixels checks the same pattern back. Where a reader spreads
 * the values over a short range, the test undoes that with the rescale slope and intercept.
 */
package ncase.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The nuclear medicine readers on small files laid out as each reader parses them: 4x3 (or
 * 32x32) pixels, big endian 16 bit, value = index * 10.
 */
public class FormatReadersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** No server: local paths are read as they are, not resolved against another test's server. */
	@BeforeClass
	public static void noServer() {
		new NCaseUI("none");
	}

	private File write(String name, byte[] bytes) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	public static byte[] pixels(int n) {
		// ByteBuffer is big endian by default, so each short goes high byte first; for n = 3 the
		// bytes are 0,0, 0,10, 0,20.
		ByteBuffer b = ByteBuffer.allocate(2 * n);
		for (int i = 0; i < n; i++)
			b.putShort((short) (i * 10));
		return b.array();
	}

	static void assertPixels(int n, Object data) {
		short[] px = (short[]) data;
		// The length must match exactly, so a reader that returns extra or padded pixels fails
		// here.
		assertEquals(n, px.length);
		for (int i = 0; i < n; i++)
			assertEquals(i * 10, px[i]);
	}

	private static void put(ByteBuffer b, int at, String s) {
		// Moves to an absolute offset and then writes the string's default-charset bytes from
		// there, so calls may go back to earlier offsets in any order.
		b.position(at);
		b.put(s.getBytes());
	}

	/** An Interfile header of a 4x3 static image in study.img. */
	static byte[] interfileHeader() {
		return ("!INTERFILE :=\n!imaging modality := nucmed\n"
				+ "!GENERAL DATA :=\n!data offset in bytes := 0\n!name of data file := study.img\n"
				+ "patient name := Doe^Jane\npatient ID := P1\n!GENERAL IMAGE DATA :=\n"
				+ "!type of data := Static\n!total number of images := 1\n"
				+ "imagedata byte order := BIGENDIAN\n!STATIC STUDY (General) :=\n"
				+ "number of images/energy window := 1\n!matrix size [1] := 4\n!matrix size [2] := 3\n"
				+ "!number format := unsigned integer\n!number of bytes per pixel := 2\n"
				+ "!END OF INTERFILE :=\n").getBytes();
	}

	/** An ECAT 7 file: main header, directory, then one matrix (sub-header and data). */
	static byte[] ecat7File() {
		// Four 512-byte blocks: the main header at 0, the directory at 512, the matrix sub-header
		// at 1024 and the pixel data from 1536, where 12 pixels take 24 bytes.
		ByteBuffer b = ByteBuffer.allocate(2048);
		put(b, 0, "MATRIX72");
		b.putShort(50, (short) 7); // volume 16
		put(b, 166, "P2");
		put(b, 182, "Doe,Jane");
		b.putInt(512 + 16, 0x01010001);
		b.putInt(512 + 20, 3);
		b.putInt(512 + 24, 4);
		b.putInt(512 + 28, 1);
		b.putShort(1024, (short) 6); // big endian shorts
		b.putShort(1024 + 4, (short) 4);
		b.putShort(1024 + 6, (short) 3);
		b.putShort(1024 + 8, (short) 1);
		b.position(1536);
		b.put(pixels(12));
		return b.array();
	}

	/** A Trionix header: the study directory (offsets and lengths of the sections), then them. */
	static byte[] trionixHeader() {
		// The directory pairs read as offset 78 with length 372, then offset 450 with length 152,
		// so the second section starts where the first ends; the name and ID go into the first and
		// the 32 by 32 matrix into the second.
		ByteBuffer b = ByteBuffer.allocate(1024);
		b.putInt(4, 78);
		b.putInt(8, 372);
		b.putInt(12, 450);
		b.putInt(16, 152);
		put(b, 78, "Doe^Jane");
		put(b, 78 + 30, "P5");
		b.putShort(450 + 2, (short) 32);
		b.putShort(450 + 4, (short) 32);
		return b.array();
	}

	@Test
	public void interfile() throws Exception {
		// The file name must match the header's name of data file key, since that key is how the
		// reader finds the pixels.
		write("study.img", pixels(12));
		File hdr = write("study.hdr", interfileHeader());

		Interfile f = new Interfile(hdr.getPath());
		assertEquals("Doe^Jane", f.getString("[0x0010][0x0010]"));
		assertEquals(4, f.dimension[0]);
		assertEquals(3, f.dimension[1]);
		f.loadData();
		assertPixels(12, f.getData());
	}

	@Test
	public void interfileFloatPixels() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(4 * 12);
		for (int i = 0; i < 12; i++)
			b.putFloat(100 + i * 10);
		write("study.img", b.array());
		// Changing the number format to short float and the bytes per pixel to 4 reuses the same
		// header for 12 big-endian floats 100, 110, ..., 210.
		File hdr = write("study.hdr", new String(interfileHeader()).replace("unsigned integer", "short float")
				.replace("pixel := 2", "pixel := 4").getBytes());

		Interfile f = new Interfile(hdr.getPath());
		f.loadData();
		// the floats are spread over the unsigned short range: slope and intercept give them back
		short[] px = (short[]) f.getData();
		double slope = f.getFloat("[0x0028][0x1053]");
		double intercept = f.getFloat("[0x0028][0x1052]");
		for (int i = 0; i < 12; i++)
			assertEquals(100 + i * 10, (px[i] & 0xffff) * slope + intercept, 0.01);
	}

	@Test
	public void ecat7() throws Exception {
		File f = write("scan.v", ecat7File());

		EcatFile ecat = new EcatFile(f.getPath());
		assertEquals("Doe^Jane", ecat.getString("[0x0010][0x0010]"));
		assertEquals("P2", ecat.getString("[0x0010][0x0020]"));
		// One series, since the file holds a single matrix.
		assertEquals(1, ecat.getAllSeries().length);
		// the counts are spread over the short range: slope and intercept give them back
		short[] px = (short[]) ecat.getData();
		double slope = ecat.getFloat("[0x0028][0x1053]");
		double intercept = ecat.getFloat("[0x0028][0x1052]");
		for (int i = 0; i < 12; i++)
			assertEquals(i * 10, px[i] * slope + intercept, 0.01);
	}

	@Test
	public void ecat7UniformImage() throws Exception {
		byte[] bytes = ecat7File();
		ByteBuffer b = ByteBuffer.wrap(bytes);
		for (int i = 0; i < 12; i++)
			b.putShort(1536 + 2 * i, (short) 50);
		EcatFile ecat = new EcatFile(write("flat.v", bytes).getPath());

		short[] px = (short[]) ecat.getData();
		double slope = ecat.getFloat("[0x0028][0x1053]");
		double intercept = ecat.getFloat("[0x0028][0x1052]");
		for (int i = 0; i < 12; i++)
			assertEquals(50, px[i] * slope + intercept, 0.01);
	}

	@Test
	public void adacPegasys() throws Exception {
		// "adac", the field count, the header size in KB, then (field, 0, position) records
		int[][] fields = { { 1, 100 }, { 2, 120 }, { 17, 140 }, { 39, 150 }, { 40, 152 }, { 41, 154 }, { 42, 156 } };
		// 1024 header bytes, matching the size of 1 KB written at offset 8, plus 24 bytes for 12
		// pixels.
		ByteBuffer b = ByteBuffer.allocate(1024 + 24);
		put(b, 0, "adac");
		b.putShort(6, (short) fields.length);
		b.put(8, (byte) 1);
		// Records are 6 bytes from offset 10: the field number at 10+6i, a zero left by allocate
		// at 12+6i and the position at 14+6i; for field 17 (i = 2) these are bytes 22 and 26.
		for (int i = 0; i < fields.length; i++) {
			b.putShort(10 + 6 * i, (short) fields[i][0]);
			b.putShort(14 + 6 * i, (short) fields[i][1]);
		}
		put(b, 100, "Doe^Jane");
		put(b, 120, "P3");
		put(b, 140, "SP");
		// Offsets 150 to 156 are the positions recorded for fields 39 to 42, holding 4, 3, 1 and
		// 16.
		b.putShort(150, (short) 4);
		b.putShort(152, (short) 3);
		b.putShort(154, (short) 1);
		b.putShort(156, (short) 16);
		// The pixels follow the 1 KB header directly.
		b.position(1024);
		b.put(pixels(12));

		AdacFile adac = new AdacFile(write("adac.img", b.array()).getPath());
		assertEquals("Doe^Jane", adac.getString("[0x0010][0x0010]"));
		assertEquals("P3", adac.getString("[0x0010][0x0020]"));
		assertEquals(4, adac.dimension[0]);
		assertPixels(12, adac.getData());
	}

	@Test
	public void micas() throws Exception {
		write("planar.im", pixels(12));
		File hdr = write("planar.hd", ("type:=planar\nsize of dimension[0]:=1\nsize of dimension[1]:=3\n"
				+ "size of dimension[2]:=4\nbytes per pixel:=2\nlast name:=Doe\nfirst name:=Jane\n"
				+ "hosp number:=P4\n").getBytes());

		MicasFile m = new MicasFile("file://" + hdr.getPath());
		assertEquals("Doe^Jane", m.getString("[0x0010][0x0010]"));
		assertEquals("P4", m.getString("[0x0010][0x0020]"));
		// The reader's width comes from the header's dimension[2] (4) and its height from
		// dimension[1] (3).
		assertEquals(4, m.dimension[0]);
		assertEquals(3, m.dimension[1]);
		m.loadData();
		assertPixels(12, m.getData());
	}

	@Test
	public void trionix() throws Exception {
		byte[] bytes = trionixHeader();
		// Offset 78 + 324 lies inside the first section (78 up to 450); the 175 cm written here
		// must read back as 1.75.
		ByteBuffer.wrap(bytes).putFloat(78 + 324, 175f); // height in cm
		File hdr = write("scan.h", bytes);
		// The pixel file holds 32*32 values, matching the matrix size written at offsets 452 and
		// 454.
		write("scan.i", pixels(32 * 32));

		TrionixFile t = new TrionixFile(hdr.getPath());
		assertEquals("Doe^Jane", t.getString("[0x0010][0x0010]"));
		assertEquals("P5", t.getString("[0x0010][0x0020]"));
		assertEquals(1.75, t.getFloat("[0x0010][0x1020]"), 1e-6);
		assertEquals(1, t.dimension[2]);
		assertPixels(32 * 32, t.getData());
	}
}
