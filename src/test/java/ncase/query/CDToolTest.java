package ncase.query;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * CDTool reads the fixed path "D:\\": on this machine the folder named "D:\" in the working
 * folder stands for the drive.
 */
public class CDToolTest {

	private File drive = new File("D:\\");

	@Before
	public void makeDrive() throws Exception {
		drive.mkdir();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "jpg", new File(drive, "scan.jpg"));
	}

	@After
	public void removeDrive() {
		File[] f = drive.listFiles();
		for (int i = 0; f != null && i < f.length; i++)
			f[i].delete();
		drive.delete();
	}

	@Test
	public void theCdIsListedAndItsImageRead() throws Exception {
		CDQueryModel cd = new CDQueryModel("First Mounted CD", "D:\\");
		cd.doQuery(null);
		assertEquals(1, cd.size());
		assertNotNull(cd.getDataFile(0, null));
	}

	@Test
	public void aMissingDriveIsReported() {
		removeDrive();
		try {
			new CDQueryModel("First Mounted CD", "D:\\").doQuery(null);
			fail("no CD, no listing");
		} catch (Exception expected) { }
	}
}
