package ncase.query;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import ncase.swing.ComponentFinder;
import ncase.swing.SplashPage;
import ncase.util.DicomFile;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * CDTool reads the fixed path "D:\\": on this machine the folder named "D:\" in the working
 * folder stands for the drive.
 */
public class CDToolTest {

	/**
	 * Where "D:\\" is not a drive path, it names a folder in the working folder whose name ends in
	 * a backslash.
	 */
	private File drive = new File("D:\\");

	@Before
	public void makeDrive() throws Exception {
		// The result is ignored, so a folder left from an earlier run is reused.
		drive.mkdir();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "jpg", new File(drive, "scan.jpg"));
	}

	@After
	public void removeDrive() {
		remove(drive);
	}

	/**
	 * Depth first, because a folder must be empty before delete succeeds. listFiles gives null for
	 * a plain file.
	 */
	static void remove(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			remove(children[i]);
		f.delete();
	}

	@Test
	public void theCdIsListedAndItsImageRead() throws Exception {
		CDQueryModel cd = new CDQueryModel("First Mounted CD", "D:\\");
		cd.doQuery(null);
		// The one JPEG written in makeDrive.
		assertEquals(1, cd.size());
		assertNotNull(cd.getDataFile(0, null));
	}

	/**
	 * A study folder of two series of 30 images, its series selected and shown one at a time: the
	 * image and series buttons step the series on screen and follow where the page stands.
	 */
	@Test(timeout = 60000)
	public void stepButtonsFollowTheSeriesOnScreen() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File study = new File(drive, "study");
		study.mkdir();
		for (int s = 1; s <= 2; s++) {
			// Two 30-frame series of one study, with the same study UID and series UIDs and
			// numbers 1 and 2.
			DicomFile df = new DicomFile(4, 4, 30);
			df.put("[0x0010][0x0020]", "CDT");
			df.put("[0x0020][0x000d]", "1.2.3.25");
			df.put("[0x0020][0x000e]", "1.2.3.25."+s);
			df.put("[0x0020][0x0011]", ""+s);
			Files.write(new File(study, "IM"+s+".dcm").toPath(), df.serializeIOD(true, true, false));
		}
		final CDTool tool = new CDTool();
		final StudySelector studies = ComponentFinder.find(tool, StudySelector.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			tool.setSize(1000, 800);
			tool.doLayout();
			tool.submitQueries();
		});
		// Waits up to about 10 s for the results tree to exist.
		for (int i = 0; i < 100 && studies.getQueryResultsStep().getTree() == null; i++)
			Thread.sleep(100);
		final PatientTree tree = studies.getQueryResultsStep().getTree();
		// the study folder's row expanded, its two series selected and their page opened
		int row = -1;
		for (int i = 0; i < 100 && row < 0; i++, Thread.sleep(100))
			for (int r = 0; r < tree.getRowCount(); r++)
				if (tree.getPathForRow(r).getLastPathComponent().toString().startsWith("study"))
					row = r;
		final int folder = row;
		SwingUtilities.invokeAndWait(() -> tree.expandRow(folder));
		// Waits until row folder+3 shows an IM file, that is, until the expanded children are
		// listed.
		for (int i = 0; i < 100 && !String.valueOf(tree.getPathForRow(folder+3)).contains("IM"); i++)
			Thread.sleep(100);
		// Rows folder+2 and folder+3 are taken as the two series.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionInterval(folder+2, folder+3));
		SwingUtilities.invokeAndWait(() -> studies.setSelectedIndex(studies.getTabCount()-1));
		SplashPage page = studies.getCurrentSplash();
		// Waits for both series to have views and for rendering to finish before the screen format
		// changes.
		for (int i = 0; i < 100 && (page.getNumTvs() < 2 || page.getTv().isRenderingData()); i++)
			Thread.sleep(100);
		// one series on screen at a time (the page's screen format), the buttons set as a click on the image sets them
		SwingUtilities.invokeAndWait(() -> page.screenFormat("1*1"));
		SwingUtilities.invokeAndWait(() -> tool.selectionUpdate());
		// Starting at image 0: forward, forward, back gives 0 + 1 + 1 − 1 = 1.
		for (String step : new String[] {"forward-im", "forward-im", "back-im"}) {
			assertTrue(step, OptionsDialogsTest.button(tool, step).isEnabled());
			SwingUtilities.invokeAndWait(OptionsDialogsTest.button(tool, step)::doClick);
		}
		assertEquals(1, page.getTv().getTv(0).getScrollableIndex());
		SwingUtilities.invokeAndWait(OptionsDialogsTest.button(tool, "forward-se")::doClick);
		SwingUtilities.invokeAndWait(OptionsDialogsTest.button(tool, "forward-im")::doClick);
		// After forward-se, the image buttons act on the second series, so its index moves from 0
		// to 1.
		assertEquals("the series on screen steps", 1, page.getTv().getTv(1).getScrollableIndex());
	}

	@Test
	public void aMissingDriveIsReported() {
		// Removes the folder first, so the path does not exist.
		removeDrive();
		try {
			new CDQueryModel("First Mounted CD", "D:\\").doQuery(null);
			fail("no CD, no listing");
		} catch (Exception expected) { }
	}
}
