/*
 * Round trips of Hdr headers: values are put, then written to a file with flush or to text with
 * toLinesString, read back and compared. Keys match regardless of case, and DICOM values keep
 * their backslashes, including a trailing one.
 */
package ncase.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** .hd headers: key:=value lines, keys in any case, multi-valued DICOM values with backslashes. */
public class HdrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void flushAndLoad() throws Exception {
		Hdr h = new Hdr();
		h.path = new File(tmp.getRoot(), "files.hd").getPath();
		h.put("Patient Name", "Doe^Jane");
		h.put("[0x0028][0x0030]", "1.5\\2.5");
		// putInteger stores 64 at index 0 of the dimension key, and getInteger with the same index
		// reads it back.
		h.putInteger("dimension", 64, 0);
		h.flush();

		Hdr back = new Hdr(h.path);
		assertEquals("Doe^Jane", back.getString("PATIENT NAME"));
		assertEquals("1.5\\2.5", back.getString("[0x0028][0x0030]"));
		assertEquals(64, back.getInteger("dimension", 0));
	}

	@Test
	public void backslashesSurviveTheTextForm() {
		Hdr h = new Hdr();
		h.put("[0x0028][0x0030]", "1.5\\2.5");
		h.put("[0x0008][0x0008]", "ORIGINAL\\");
		String text = h.toLinesString();
		// In the text form each backslash is doubled, so the value 1.5\2.5 appears as 1.5\\2.5.
		assertTrue(text.indexOf("1.5\\\\2.5") >= 0);

		Hdr back = new Hdr();
		back.loadFromText(text);
		assertEquals("1.5\\2.5", back.getString("[0x0028][0x0030]"));
		assertEquals("ORIGINAL\\", back.getString("[0x0008][0x0008]"));
	}

	/** The text form, which an FTP flush writes, holds what a local flush writes: no byte values. */
	@Test
	public void textFormMatchesTheLocalFlush() throws Exception {
		Hdr h = new Hdr();
		h.path = new File(tmp.getRoot(), "copy.hd").getPath();
		h.put("Patient Name", "Doe^Jane");
		h.put("[0x0029][0x1010]", new byte[] { 1, 2, 3, 4 });
		h.flush();

		Hdr back = new Hdr();
		back.loadFromText(h.toLinesString());
		// Compares whole headers, so the file and the text must treat the byte value the same way.
		assertEquals(new Hdr(h.path), back);
	}
}
