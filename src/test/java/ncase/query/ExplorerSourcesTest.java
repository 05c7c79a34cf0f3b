/*
 * Tests the explorer's non-DICOM-network sources and a few desktop actions. Each source is created
 * through QueryFactory from a DataSource and queried synchronously. The sources come from files or
 * from an FTP fixture filled with small hand-built images that share one pixel block. GUI tests
 * build the explorer on the event thread and click its menus through invokeLater, because those
 * clicks open modal dialogs. They then poll Window.getWindows() until the dialog shows and answer
 * it on the event thread. One FTP fixture serves every test and is stopped after the class.
 */
package ncase.query;

import static ncase.util.FormatReadersTest.pixels;
import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import ncase.ftp.FtpFixture;
import ncase.swing.ComponentFinder;
import ncase.swing.SplashPage;
import ncase.swing.ViewerTest;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DataSource;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomUID;
import ncase.util.JPegDataFile;
import ncase.util.NCaseUI;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file sources of the explorer: a tar of images, the nuclear medicine formats
 * and MAPS over FTP, the testcards the server ships; then the hanging-protocol wizard and the
 * printing of a study open in the explorer.
 */
public class ExplorerSourcesTest {
	/**
	 * Started once before all tests and stopped after them.
	 */
	static FtpFixture ftp;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startFtp() throws Exception {
		if (NCaseUI.getServer() == null) // keep the settings of a server another test started
			new NCaseUI("none");
		// Tests reach this server only through ftp.url, never through a fixed port.
		ftp = new FtpFixture(0);
	}

	@AfterClass
	public static void stopFtp() {
		ftp.stop();
	}

	/**
	 * Every source gets the FTP login and is named after its type; doQuery returns with the list
	 * already filled, so callers read size() at once.
	 */
	static QueryListModel query(String type, String url) throws Exception {
		DataSource ds = new DataSource();
		ds.type = type;
		ds.queryString = url;
		ds.login = FtpFixture.USER+":"+FtpFixture.PASSWORD;
		ds.name = type;
		QueryListModel m = QueryFactory.createQuery(ds);
		m.doQuery();
		return m;
	}

	/** A tar of images as a File source (a folder of them: ncase.util.ExplorerSourcesTest). */
	@Test
	public void tarOfImages() throws Exception {
		byte[] dcm = Files.readAllBytes(new File("src/test/resources/ncase/dicom/sc.dcm").toPath());
		File tar = tmp.newFile("images.tar");
		TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar));
		// The entry size must be set before the entry is opened, because the tar stream takes the
		// entry's length from its header and will not accept more bytes than that.
		TarArchiveEntry e = new TarArchiveEntry("b.dcm");
		e.setSize(dcm.length);
		out.putArchiveEntry(e);
		out.write(dcm);
		out.closeArchiveEntry();
		out.close();
		QueryListModel m = query("File", "file:/"+tar.getPath());
		assertEquals(1, m.size());
		// PID1 is the patient ID held in sc.dcm, which shows that the list read the image from
		// inside the archive.
		assertEquals("PID1", m.getDataFiles(0, null)[0].getString("[0x0010][0x0020]").trim());
	}

	@Test
	public void nuclearMedicineFormatsOverFtp() throws Exception {
		// The header names s.img as its data file and declares a 4 by 3 matrix of 2-byte pixels,
		// which matches the 12 pixel values written to s.img.
		ftp.put("if/s.img", pixels(12));
		ftp.put("if/s.hdr", ("!INTERFILE :=\n!name of data file := s.img\npatient name := IF^Q\npatient ID := QIF\n"
			+"!total number of images := 1\nimagedata byte order := BIGENDIAN\n!matrix size [1] := 4\n"
			+"!matrix size [2] := 3\n!number format := unsigned integer\n!number of bytes per pixel := 2\n"
			+"!END OF INTERFILE :=\n").getBytes());
		ftp.put("micas/sview.im", pixels(12));
		// The Micas header gives dimensions of 1, 3 and 4 with 2 bytes per pixel, for the same 12
		// values as the Interfile image.
		ftp.put("micas/sview.hd", ("type:=planar\nsize of dimension[0]:=1\nsize of dimension[1]:=3\n"
			+"size of dimension[2]:=4\nbytes per pixel:=2\nlast name:=MICAS\nfirst name:=Q\nhosp number:=QMC\n").getBytes());
		// A 2048-byte file made of four 512-byte blocks: a text signature at the start, the
		// patient ID QEC at offset 166, fields in the second and third blocks, and the pixels from
		// offset 1536. The absolute puts leave the buffer's position alone, so position is set
		// before each relative put.
		ByteBuffer b = ByteBuffer.allocate(2048);
		b.position(0); b.put("MATRIX72".getBytes());
		b.putShort(50, (short)7);
		b.position(166); b.put("QEC".getBytes());
		b.putInt(512+16, 0x01010001); b.putInt(512+20, 3); b.putInt(512+24, 4); b.putInt(512+28, 1);
		b.putShort(1024, (short)6); b.putShort(1024+4, (short)4); b.putShort(1024+6, (short)3); b.putShort(1024+8, (short)1);
		b.position(1536); b.put(pixels(12));
		ftp.put("ecat/s.v", b.array());
		// Each row holds the source type, the FTP folder holding its file, and the patient ID the
		// reader must report.
		String[][] sources = { { "Interfile", "if", "QIF" }, { "Micas", "micas", "QMC" }, { "Ecat", "ecat", "QEC" } };
		for (String[] s : sources) {
			QueryListModel m = query(s[0], ftp.url(s[1]));
			assertEquals(s[0], 1, m.size());
			DataFile df = m.getDataFile(0, null);
			assertEquals(s[0], s[2], df.getString("[0x0010][0x0020]").trim());
		}
	}

	/**
	 * Writes one MAPS image as a header and data pair named by n; the header declares 4 by 3 by 1
	 * of 16-bit values to match the 12 pixel values.
	 */
	static void mapsImage(String dir, int n) throws Exception {
		ftp.put(dir+"/image"+n+".hd", ("image type:=0\nnumber of dimensions:=3\ndimension[0]:=4\ndimension[1]:=3\n"
			+"dimension[2]:=1\nelement bits:=16\nelement type:=DM_SHORT\nelements per pixel:=1\nlabel:=ant\n").getBytes());
		ftp.put(dir+"/image"+n+".dt", pixels(12));
	}

	@Test
	public void mapsStudiesOverFtp() throws Exception {
		// Builds a disk folder with its marker file and index, then a study folder with patient
		// details and one image.
		ftp.put("maps/disk1/.disc", "disk1\n".getBytes());
		ftp.put("maps/disk1/system/db_fs/text_fs1.dt", "1=study1         P      MAPS^Q\n".getBytes());
		ftp.put("maps/disk1/fs1/study1/patient_details.hd", "name:=MAPS^Q\npatient id:=QMP\n".getBytes());
		mapsImage("maps/disk1/fs1/study1", 1);
		QueryListModel studies = query("Maps", ftp.url("maps/*/*"));
		assertEquals(1, studies.size());
		QueryListModel files = studies.getExpansionInstance((String)studies.elementAt(0));
		// The file list reads its images through the MAPS image server set here, before the query
		// runs.
		files.setImageServer(ImageServerFactory.getMapsServer());
		files.doQuery();
		assertEquals(1, files.size());
		DataFile df = files.getDataFile(0, null);
		// MAPS headers are read under their own key names, so the patient ID is found under
		// "patient id" and not under a DICOM tag.
		assertEquals("QMP", df.getString("patient id"));
		// A width of 4 is dimension[0] from the image header.
		assertEquals(4, df.dimension[0]);
	}

	@Test
	public void testcardsTheServerShips() throws Exception {
		// Reads the testcards in the server folder shipped with the project, so their count and
		// size follow that folder.
		MapsFileList cards = new MapsFileList("file:"+new File("server/study/local/system/testcards").getAbsolutePath());
		cards.setImageServer(ImageServerFactory.getMapsServer());
		cards.doQuery();
		assertEquals(3, cards.size());
		assertEquals(64, cards.getDataFile(0, null).dimension[0]);
	}

	/** Mail sent by the explorer over the service set in the mail options is read back from the inbox source. */
	@Test
	public void inboxListsTheMailTheExplorerSent() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Runs local SMTP and POP3 services; it is stopped in finally whether or not the test
		// passes.
		ncase.pop.MailFixture mail = new ncase.pop.MailFixture();
		try {
			// the user's mail service, entered in the options' mail tab
			NCaseUI.addProperty("Desktop.saveProfile", "false");
			ExplorerOptions options = new ExplorerOptions(null, "Settings", true);
			java.util.List<javax.swing.JTextField> f = ncase.swing.ComponentFinder.find(
				OptionsDialogsTest.tab(OptionsDialogsTest.tab(options, "Mail.."), "Mail Service.."), javax.swing.JTextField.class);
			f.get(0).setText("127.0.0.1"); // host, port, name, address, user, password
			f.get(1).setText(""+mail.smtpPort);
			f.get(3).setText(ncase.pop.MailFixture.ADDRESS);
			f.get(5).setText(ncase.pop.MailFixture.PASSWORD);
			// Pressing OK applies the mail settings entered above, and the send below uses them.
			OptionsDialogsTest.click(OptionsDialogsTest.button(options.getContentPane(), "OK"));
			String url = "pop3://doc:x@127.0.0.1:"+mail.popPort;
			DataSource ds = new DataSource();
			ds.type = "Mail";
			ds.queryString = url;
			ds.login = "doc:"+ncase.pop.MailFixture.PASSWORD;
			ds.name = "Inbox";
			// The Mail source is a MailServer, which can both send mail and list the inbox.
			MailServer inbox = (MailServer)QueryFactory.createQuery(ds);
			// Sent to the fixture's own address, so the message arrives in the inbox that this
			// source reads.
			inbox.send("QRY referral", new String[] { ncase.pop.MailFixture.ADDRESS }, null, null, new MailedImageContent());
			inbox.doQuery();
			// Delivery is asynchronous, so the inbox is queried again every 200 ms, up to 50
			// times.
			for (int i = 0; i < 50 && inbox.size() == 0; i++) {
				Thread.sleep(200);
				inbox.doQuery();
			}
			assertEquals(1, inbox.size());
		} finally {
			NCaseUI.removeProperty("Desktop.saveProfile");
			mail.stop();
		}
	}

	/** The wizard's protocol panels walk the tabs of a SplitTabPane, which answers null past its last tab. */
	@Test(timeout = 20000)
	public void hangingProtocolWizardOpens() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Constructing the wizard is the whole test; a walk of the tabs that never ended would hit
		// the 20-second timeout.
		new ProtocolWizard(null).dispose();
	}

	/** The explorer as the desktop starts it, with its menu bar, once its start-up queries ran. */
	static ExplorerTool explorer() throws Exception {
		// Turned on so that open() can find File > Open on the explorer's menu bar.
		NCaseUI.addProperty("ExplorerTool.menu.enabled", "true");
		final ExplorerTool[] tool = new ExplorerTool[1];
		// Created and laid out on the event thread; submitQueries starts the start-up queries
		// before the sleep below.
		SwingUtilities.invokeAndWait(() -> {
			tool[0] = new ExplorerTool();
			tool[0].setSize(1000, 800);
			ViewerTest.lay(tool[0]);
			tool[0].submitQueries();
		});
		Thread.sleep(1500); // the start-up timer
		return tool[0];
	}

	/**
	 * Searches depth first through every submenu and returns the first item with the action
	 * command, or null if none has it.
	 */
	static JMenuItem item(MenuElement e, String command) {
		for (MenuElement k : e.getSubElements()) {
			if (k instanceof JMenuItem && command.equals(((JMenuItem)k).getActionCommand()))
				return (JMenuItem)k;
			JMenuItem i = item(k, command);
			if (i != null)
				return i;
		}
		return null;
	}

	/** File > Open > (command), the file chosen in the chooser. */
	static void open(ExplorerTool tool, String command, final File f) throws Exception {
		JMenuItem item = item(ComponentFinder.find(tool, JMenuBar.class).get(0), command);
		// invokeLater because the click opens a modal chooser; invokeAndWait would block until it
		// closed.
		SwingUtilities.invokeLater(item::doClick);
		JFileChooser fc = null;
		// Polls every 100 ms, up to about 10 seconds, for a showing window that contains a
		// chooser.
		for (int i = 0; i < 100 && fc == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				List<JFileChooser> l = ComponentFinder.find(w, JFileChooser.class);
				if (w.isShowing() && l.size() > 0)
					fc = l.get(0);
			}
		}
		assertNotNull("no chooser for "+command, fc);
		final JFileChooser chooser = fc;
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
		// Lays the explorer out again so that the newly opened study's components have sizes
		// before the test reads them.
		SwingUtilities.invokeAndWait(() -> ViewerTest.lay(tool));
	}

	/** File > Open > Image File…: a JPEG and a DICOM file open in the viewer showing their pixels. */
	@Test(timeout = 60000)
	public void openImageFileShowsItInTheViewer() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// A 40 by 20 image; the loop sets 20 by 20 samples to 255, so the left half is white and
		// the right half stays 0. For example, i = 25 sets x = 5, y = 1.
		BufferedImage half = new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < 20 * 20; i++)
			half.getRaster().setSample(i % 20, i / 20, 0, 255);
		File jpg = tmp.newFile("photo.jpg");
		Files.write(jpg.toPath(), JPegDataFile.createJPeg(half, 0.9));
		DicomFile halfDicom = new DicomFile(40, 20);
		short[] px = (short[])halfDicom.getData();
		// Here the left half is 0 and the right half is 1000, the reverse of the JPEG, so each
		// file must show both levels.
		for (int i = 0; i < px.length; i++)
			px[i] = (short)(i % 40 < 20 ? 0 : 1000);
		halfDicom.put("[0x0010][0x0020]", "QFILE");
		halfDicom.put("[0x0008][0x0016]", DicomUID.SECONDARY_STORE);
		File dcm = tmp.newFile("image.dcm");
		Files.write(dcm.toPath(), halfDicom.serializeIOD(true, true, false));
		ExplorerTool tool = explorer();
		StudySelector studies = ComponentFinder.find(tool, StudySelector.class).get(0);
		for (File f : new File[] { jpg, dcm }) {
			open(tool, "Open=File", f);
			SplashPage page = studies.getCurrentSplash();
			assertNotNull(f.getName(), page);
			// The first data file of the first page, which is the opened image.
			DataFile df = (DataFile)((java.util.Vector)page.getPageData(0)).elementAt(0);
			assertEquals(f.getName(), 40, df.dimension[0]);
			int dark = 255, bright = 0;
			// Rendering may lag behind opening, so the test renders again up to 50 times until
			// something bright appears. dark is reset on each pass while bright keeps its maximum.
			for (int i = 0; i < 50 && bright < 200; i++) {
				Thread.sleep(100);
				BufferedImage shown = (BufferedImage)page.getPageImage(0, false, false, false, false, false, 200, 200);
				dark = 255;
				for (int x = 0; x < 200; x++)
					for (int y = 0; y < 200; y++) {
						// The low byte is the blue channel, which equals the grey level in a grey
						// rendering.
						int g = shown.getRGB(x, y) & 0xff;
						dark = Math.min(dark, g);
						bright = Math.max(bright, g);
					}
			}
			// Both halves must show: a bright part above 200 and a dark part below 50.
			assertTrue(f.getName()+" shows "+dark+".."+bright, bright > 200 && dark < 50);
		}
	}

	/** File > Open > DICOMDIR…: the studies of a DICOMDIR that dcmtk made are listed and one opens. */
	@Test(timeout = 60000)
	public void openDicomdirListsItsStudies() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Skipped unless dcmtk's dcmmkdir is installed at that path.
		Assume.assumeTrue(new File("/usr/bin/dcmmkdir").exists());
		File img = tmp.newFolder("cd", "IMG");
		for (int i = 1; i <= 2; i++) {
			DicomFile df = new DicomFile(new File("src/test/resources/ncase/dicom/sc.dcm").getPath());
			// Fresh study, series and instance UIDs make the two files two separate studies.
			df.put("[0x0020][0x000d]", DicomDict.uniqueInstanceID(df));
			df.put("[0x0020][0x000e]", DicomDict.uniqueInstanceID(df));
			df.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(df));
			df.put("[0x0010][0x0020]", "QDIR"+i);
			Files.write(new File(img, "IM"+i).toPath(), df.serializeIOD(true, true, false));
		}
		// Run in the parent folder, so the DICOMDIR is written beside IMG and refers to the files
		// relative to it.
		Process p = new ProcessBuilder("dcmmkdir", "+I", "+r", "IMG").directory(img.getParentFile())
			.redirectErrorStream(true).start();
		// The tool's combined output becomes the failure message if it exits non-zero.
		assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
		File dicomdir = new File(img.getParentFile(), "DICOMDIR");
		ExplorerTool tool = explorer();
		open(tool, "Open=DICOMDIR", dicomdir);
		StudySelector studies = ComponentFinder.find(tool, StudySelector.class).get(0);
		QueryListModel listed = null;
		for (int i = 0; i < 100 && (listed == null || listed.size() < 2); i++) {
			Thread.sleep(100);
			// The list for the DICOMDIR fills asynchronously, so the test asks for it until it
			// holds both studies.
			listed = studies.provideModel("file:/"+dicomdir.getPath(), false);
		}
		assertNotNull("not listed", listed);
		assertEquals(2, listed.size());
		QueryListModel series = listed.getExpansionInstance((String)listed.elementAt(0));
		series.doQuery();
		DataFile[] df = series.getDataFiles(0, null);
		assertTrue(df[0].getString("[0x0010][0x0020]").startsWith("QDIR"));
		assertEquals(2, df[0].dimension[0]);
	}

	/**
	 * Print > Print on a study open in the explorer: the print dialog offers the printer (the
	 * stand-in, writing to printer.folder); Cancel prints nothing, Print a page of the study's image.
	 */
	@Test(timeout = 60000)
	public void printTheOpenStudy() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File printed = tmp.newFolder("printed");
		// The printer writes its output into this folder, where each print job shows as a new
		// file.
		System.setProperty("printer.folder", printed.getPath());
		ExplorerTool tool = explorer();
		open(tool, "Open=File", new File("src/test/resources/ncase/dicom/sc.dcm"));
		ExplorerToolControls bar = ComponentFinder.find(tool, ExplorerToolControls.class).get(0);
		// The Print item sits in the pull-down menu of the explorer's dprint button.
		final JMenuItem print = item(bar.getButton("dprint").getPullDownButton().getMenu(), "print");
		// Cancel runs first and Print second, so the folder holds 0 files after Cancel and exactly
		// 1 after Print.
		for (String choice : new String[] { "Cancel", "Print" }) {
			final boolean[] done = { false };
			// done is set only after doClick returns, which happens once the modal print dialog
			// has closed.
			SwingUtilities.invokeLater(() -> { print.doClick(); done[0] = true; });
			JButton button = null;
			// Looks for the showing dialog whose first combo box has the printer selected, then
			// for its button labelled with the current choice.
			for (int i = 0; i < 100 && button == null; i++, Thread.sleep(100))
				for (Window w : Window.getWindows())
					if (w.isShowing() && ComponentFinder.find(w, JComboBox.class).size() > 0
							&& "Printer stand-in".equals(ComponentFinder.find(w, JComboBox.class).get(0).getSelectedItem()))
						for (JButton b : ComponentFinder.find(w, JButton.class))
							if (choice.equals(b.getText()))
								button = b;
			assertNotNull("no print dialog with the printer", button);
			SwingUtilities.invokeAndWait(button::doClick);
			// Waits for the dialog to close before counting files; only the test timeout bounds
			// this loop.
			while (!done[0])
				Thread.sleep(100);
			assertEquals(choice, choice.equals("Print") ? 1 : 0, printed.list().length);
		}
		String ps = new String(Files.readAllBytes(printed.listFiles()[0].toPath()));
		// Splitting on the page marker gives one more part than there are markers, so a single
		// page splits into 2 parts.
		assertEquals("one page", 1, ps.split("%%Page: ").length - 1);
		// The image operator must come after the first page marker, so it is drawn on that page.
		assertTrue("the study's image on it", ps.indexOf("colorimage") > ps.indexOf("%%Page: 1"));
	}

	@Test
	public void dicomPrintIsOfferedWithItsLibraryOnTheClassPath() {
		assertTrue(NCaseUI.getDicomPrintInstalled());
	}
}
