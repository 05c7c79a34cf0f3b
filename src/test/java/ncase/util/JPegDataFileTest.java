/*
 * Encodes a gray ramp as JPEG, GIF and JPEG 2000, decodes it through JPegDataFile, and checks its
 * size and each pixel within a tolerance per format. It also covers file: URLs and missing files.
 */
package ncase.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JPEG, GIF and JPEG 2000 encoded and decoded through JPegDataFile. */
public class JPegDataFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static BufferedImage ramp() {
		BufferedImage bi = new BufferedImage(32, 16, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 32; x++)
				bi.getRaster().setSample(x, y, 0, x * 8);
		return bi;
	}

	private static void assertRamp(JPegDataFile f, int tolerance) {
		assertEquals(32, f.dimension[0]);
		assertEquals(16, f.dimension[1]);
		short[] px = (short[]) f.getData();
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 32; x++)
				assertEquals(x * 8, px[y * 32 + x], tolerance);
	}

	@Test
	public void jpeg() throws Exception {
		byte[] jpeg = JPegDataFile.createJPeg(ramp(), 0.95);
		// FF D8 is the JPEG start-of-image marker.
		assertEquals(0xff, jpeg[0] & 0xff);
		assertEquals(0xd8, jpeg[1] & 0xff);
		// JPEG is lossy, so each pixel may be off by 4.
		assertRamp(new JPegDataFile(jpeg), 4);
	}

	@Test
	public void gif() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(ramp(), "gif", out);
		// GIF keeps these 32 gray levels exactly, so there is no tolerance.
		assertRamp(new JPegDataFile(out.toByteArray()), 0);
	}

	@Test
	public void jpeg2000() throws Exception {
		byte[] j2k = JPegDataFile.createJPeg2000(ramp(), true, 0);
		assertRamp(new JPegDataFile(j2k), 0);
	}

	@Test
	public void fileUrlAsTheFolderListGivesIt() throws Exception {
		File f = tmp.newFile("photo.jpg");
		Files.write(f.toPath(), JPegDataFile.createJPeg(ramp(), 0.95));
		JPegDataFile jpeg = new JPegDataFile("file:" + f.getPath());
		assertNotNull(jpeg.getImage(0));
		assertRamp(jpeg, 4);
	}

	@Test
	public void missingFileGivesNoImage() throws Exception {
		// A missing file yields a null image instead of an exception.
		assertNull(new JPegDataFile(new File(tmp.getRoot(), "gone.jpg").getPath()).getImage(0));
	}
}
