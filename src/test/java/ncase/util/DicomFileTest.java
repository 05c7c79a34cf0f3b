/*
 * Round-trips DICOM objects built in memory through their serialized bytes and back through the
 * DicomFile constructors, checking tags, dimensions and pixels. The shared sample builds a 16 by
 * 12 image with patient, private and UID tags. The tests vary its encoding, anonymise it, index it
 * in a DICOMDIR, or make a Secondary Capture from a BufferedImage.
 */
package ncase.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DICOM Part 10 files, DICOMDIR and Secondary Capture through DicomFile and its kin. */
public class DicomFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The three UIDs let callers place several files in one study and series; DicomCompareTest in
	 * this package reuses it.
	 */
	static DicomFile sample(String study, String series, String instance) {
		DicomFile df = new DicomFile(16, 12);
		short[] px = (short[]) df.getData();
		// 192 pixels of i*7, so values run from 0 to 1337 and need more than 8 bits.
		for (int i = 0; i < px.length; i++)
			px[i] = (short) (i * 7);
		df.put("[0x0010][0x0010]", "Doe^John");
		df.put("[0x0010][0x0020]", "ID1");
		df.put("[0x0010][0x0030]", "19600101");
		// Group 0x0009 is odd, so this is a private tag, which the anonymise test expects to be
		// dropped.
		df.put("[0x0009][0x0010]", "PRIVATE");
		df.put("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7");
		df.put("[0x0020][0x000d]", study);
		df.put("[0x0020][0x000e]", series);
		df.put("[0x0008][0x0018]", instance);
		return df;
	}

	@Test
	public void explicitVRWithSequenceAndPixels() throws Exception {
		DicomFile df = sample("1.2.3", "1.2.3.1", "1.2.3.1.1");
		Sequence sq = new Sequence("[0x0008][0x1140]", new Kvp[] {
				new Kvp("[0x0008][0x1140][0].[0x0008][0x1155]", "1.2.3.9"),
				new Kvp("[0x0008][0x1140][1].[0x0008][0x1155]", "1.2.3.10") });
		df.put("[0x0008][0x1140]", sq.getBytes());
		// A Part 10 file has a 128-byte preamble followed by the DICM magic, which the next check
		// reads.
		byte[] part10 = df.serializeIOD(true, true, false);
		assertEquals("DICM", new String(part10, 128, 4));

		DicomFile back = new DicomFile(part10);
		assertEquals("Doe^John", back.getString("[0x0010][0x0010]"));
		assertEquals("1.2.3.10", back.getString("[0x0008][0x1140][1].[0x0008][0x1155]"));
		assertEquals(16, back.dimension[0]);
		assertArrayEquals((short[]) df.getData(), (short[]) back.getData());
	}

	@Test
	public void implicitVRFile() throws Exception {
		DicomFile df = sample("1.2.3", "1.2.3.1", "1.2.3.1.1");
		File f = tmp.newFile("implicit.dcm");
		// Only the second flag differs from the explicit case, and this file is read back by path
		// instead of from bytes.
		Files.write(f.toPath(), df.serializeIOD(true, false, false));

		DicomFile back = new DicomFile(f.getPath());
		assertEquals("ID1", back.getString("[0x0010][0x0020]"));
		assertArrayEquals((short[]) df.getData(), (short[]) back.getData());
	}

	@Test
	public void slopeWithADecimalComma() {
		DicomFile df = sample("1.2.3", "1.2.3.1", "1.2.3.1.1");
		df.put("[0x0028][0x1053]", "1,5");
		assertEquals(1.5, df.getSlope(), 1e-9);
	}

	@Test
	public void anonymise() throws Exception {
		DicomFile df = sample("1.2.3", "1.2.3.1", "1.2.3.1.1");
		Hdr h = new Hdr();
		h.put("name", "Anon");
		h.put("patient id", "X9");
		df.anonymize(h);

		DicomFile back = new DicomFile(df.serializeIOD(true));
		assertEquals("Anon", back.getString("[0x0010][0x0010]"));
		assertEquals("X9", back.getString("[0x0010][0x0020]"));
		// The birth date only has to change, not take a given value, and the private tag must be
		// gone.
		assertNotEquals("19600101", back.getString("[0x0010][0x0030]"));
		assertNull(back.getString("[0x0009][0x0010]"));
	}

	@Test
	public void changeOfTransferSyntax() throws Exception {
		DicomFile df = sample("1.2.3", "1.2.3.1", "1.2.3.1.1");
		short[] px = (short[]) df.getData();
		// Explicit VR big endian is lossless, so the pixels must match exactly.
		df.setTransferSyntax("1.2.840.10008.1.2.2");
		assertArrayEquals(px, (short[]) new DicomFile(df.serializeIOD(true)).getData());

		// lossy JPEG of 8 bits: the 16 bit values come back within a few steps of the scale
		df.setTransferSyntax("1.2.840.10008.1.2.4.50", 1.0);
		short[] jpeg = (short[]) new DicomFile(df.serializeIOD(true)).getData();
		// The largest sample is 191*7 = 1337; spread over 255 levels one step is about 5.24, so
		// each pixel may be off by three steps, about 15.7.
		double step = 191 * 7 / 255.0;
		for (int i = 0; i < px.length; i++)
			assertEquals(px[i], jpeg[i], 3 * step);
	}

	@Test
	public void dicomDir() throws Exception {
		File cd = tmp.newFolder("cd");
		String[] names = { "IMG1", "IMG2" };
		for (int i = 0; i < names.length; i++)
			Files.write(new File(cd, names[i]).toPath(),
					sample("1.2.3", "1.2.3.1", "1.2.3.1." + i).serializeIOD(true, true, false));
		DicomDir dd = new DicomDir();
		dd.path = new File(cd, "DICOMDIR").getPath();
		for (int i = 0; i < names.length; i++)
			assertTrue(dd.addRecord(new File(cd, names[i]).getPath()));
		dd.flush("20240101");

		DicomDir read = new DicomDir(dd.path);
		assertEquals(1, read.getNumStudies());
		assertArrayEquals(new String[] { "1.2.3.1" }, read.getSeriesUIDs("1.2.3"));
		assertEquals(2, read.getImageUIDs("1.2.3", "1.2.3.1").length);
	}

	@Test
	public void secondaryCaptureFromImage() throws Exception {
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 10, 10);
		g.dispose();
		SecondaryCaptureFile sc = new SecondaryCaptureFile(img);

		DicomFile back = new DicomFile(sc.serializeIOD(true));
		assertEquals("1.2.840.10008.5.1.4.1.1.7", back.getString("[0x0008][0x0016]"));
		assertEquals(20, back.dimension[0]);
		assertEquals(10, back.dimension[1]);
		BufferedImage shown = (BufferedImage) back.getImage(0);
		// The red fill covers columns 0 to 9 of 20, and the rest keeps the image's initial zero,
		// which is black.
		assertEquals(Color.red.getRGB(), shown.getRGB(2, 2));
		assertEquals(Color.black.getRGB(), shown.getRGB(15, 2));
	}

	@Test
	public void secondaryCaptureKeepsTheStudyDate() throws Exception {
		Hdr h = new Hdr();
		h.put("[0x0020][0x000d]", "1.2.3");
		h.put("[0x0008][0x0020]", "20240105");
		h.put("[0x0008][0x0030]", "101500");
		SecondaryCaptureFile sc = new SecondaryCaptureFile(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), h);
		// The study date and time are taken from the header passed in.
		assertEquals("20240105", sc.getString("[0x0008][0x0020]"));
		assertEquals("101500", sc.getString("[0x0008][0x0030]"));
	}
}
