/*
 * Shows three copies of one DICOM image on a study page, marks one as chosen, saves, and checks
 * that only that image's SOP instance UID lands in the subset folder.
 */
package ncase.query;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;

import ncase.swing.SplashPage;
import ncase.swing.Tv;
import ncase.swing.ViewerTest;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Key objects: the images chosen on a study page are saved to the subset folder, the others are not. */
public class ChosenSubsetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void chosenImagesAreSavedToTheSubsetFolder() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Creates the settings only when no server has been set up yet.
		if (NCaseUI.getServer() == null)
			new NCaseUI("none");
		File dir = tmp.newFolder("subset");
		NCaseUI.addProperty("ChosenSubset.path", dir.getPath());
		NCaseUI.addProperty("ChosenSubset.saveCapture", "false");
		final Vector v = new Vector();
		for (int i = 0; i < 3; i++) {
			DicomFile df = new DicomFile(new File("src/test/resources/ncase/dicom/sc.dcm").getPath());
			// Gives each copy its own SOP instance UID so the saved file can be matched to the
			// chosen one.
			df.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(df));
			v.add(df);
		}
		final SplashPage page = new SplashPage();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				page.setSize(900, 700);
				page.setDataSet(v);
				ViewerTest.lay(page);
				ViewerTest.lay(page);
			}
		});
		Tv tv = page.getTv().getTv(1); // one image a Tv
		tv.setIncludedInSubset(0, true);
		assertTrue(page.isShowingSubsetSelection());
		String chosen = tv.getPane(0).getDataFile().getString("[0x0008][0x0018]");
		new ChosenSubset().doSave(page);
		NCaseUI.removeProperty("ChosenSubset.path");
		NCaseUI.removeProperty("ChosenSubset.saveCapture");
		// Counts only .dcm files, so exactly one saved image means the two unchosen ones were left
		// out.
		File[] saved = dir.listFiles((d, n) -> n.endsWith(".dcm"));
		assertEquals(1, saved.length);
		assertEquals(chosen, new DicomFile(saved[0].getPath()).getString("[0x0008][0x0018]").trim());
	}
}
