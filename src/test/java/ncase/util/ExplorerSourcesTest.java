package ncase.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ncase.query.QueryFactory;
import ncase.tree.QueryListModel;

/**
 * Files opened as the explorer opens them: a data source on a folder lists its files, and a row
 * opens through the reader of its format. Folders are given as file:/// URLs, as on the desktop.
 */
public class ExplorerSourcesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Without a server, file paths are read locally rather than resolved against one set up by
	 * another test.
	 */
	@BeforeClass
	public static void noServer() {
		new NCaseUI("none");
	}

	private static QueryListModel query(String type, File folder) throws Exception {
		DataSource ds = new DataSource();
		ds.type = type;
		ds.name = type;
		ds.queryString = "file://" + folder.getPath();
		QueryListModel list = QueryFactory.createQuery(ds);
		// The rows exist only after doQuery, so getSize and getDataFile are read after it.
		list.doQuery();
		return list;
	}

	/** The File source opens DICOM, JPEG and Trionix (.d header, .i pixels) rows. */
	@Test
	public void fileSource() throws Exception {
		File dir = tmp.getRoot();
		Files.write(new File(dir, "ct.dcm").toPath(),
				DicomFileTest.sample("1.2.3", "1.2.3.1", "1.2.3.1.1").serializeIOD(true, true, false));
		Files.write(new File(dir, "photo.jpg").toPath(),
				JPegDataFile.createJPeg(new BufferedImage(32, 16, BufferedImage.TYPE_BYTE_GRAY), 0.9));
		Files.write(new File(dir, "scan.d").toPath(), FormatReadersTest.trionixHeader());
		Files.write(new File(dir, "scan.i").toPath(), FormatReadersTest.pixels(32 * 32));

		QueryListModel list = query("File", dir);
		// Four files but three rows: scan.d and scan.i are one Trionix study, listed by its
		// header.
		assertEquals(3, list.getSize());
		for (int i = 0; i < 3; i++) {
			// Row order is not asserted, so each row is checked by its file name.
			String name = list.getFields().getFieldValue((String) list.getElementAt(i), "Filename").trim();
			DataFile f = list.getDataFile(i, null);
			if (name.equals("ct.dcm")) {
				assertEquals("Doe^John", f.getString("[0x0010][0x0010]"));
				assertEquals(16, f.dimension[0]);
			} else if (name.equals("photo.jpg")) {
				assertTrue(f instanceof SecondaryCaptureFile);
				assertEquals(32, f.dimension[0]);
			} else {
				// The only other row is the Trionix header; its pixels are read from scan.i beside
				// it.
				assertEquals("scan.d", name);
				assertEquals("Doe^Jane", f.getString("[0x0010][0x0010]"));
				FormatReadersTest.assertPixels(32 * 32, f.getData());
			}
		}
	}

	/** The Interfile and ECAT sources list their folders and a row opens with its pixels. */
	@Test
	public void interfileAndEcatSources() throws Exception {
		File nm = tmp.newFolder("nm");
		Files.write(new File(nm, "study.hdr").toPath(), FormatReadersTest.interfileHeader());
		Files.write(new File(nm, "study.img").toPath(), FormatReadersTest.pixels(12));
		File pet = tmp.newFolder("pet");
		Files.write(new File(pet, "scan.v").toPath(), FormatReadersTest.ecat7File());

		QueryListModel list = query("Interfile", nm);
		// The header and its .img make one study, so the folder lists one row.
		assertEquals(1, list.getSize());
		DataFile f = list.getDataFile(0, null);
		assertEquals("Doe^Jane", f.getString("[0x0010][0x0010]"));
		FormatReadersTest.assertPixels(12, f.loadData());

		list = query("Ecat", pet);
		assertEquals(1, list.getSize());
		f = list.getDataFile(0, null);
		// The patient ID comes from the offset written in ecat7File.
		assertEquals("P2", f.getString("[0x0010][0x0020]"));
		assertEquals(12, ((short[]) f.getData()).length);
	}
}
