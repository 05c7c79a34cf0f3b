/*
 * Runs the RIS configuration screen against the started server fixture and checks that a setting
 * entered there ends up in the NCaseUI settings. The setup skips the test on a headless JVM,
 * starts the fixture and logs in with the storage account. The test then opens the screen through
 * the shortcuts page on the Swing event thread. It waits for both tabs to appear and finds a
 * pre-added key in the table. It types a new key and value into the last row, clicks Apply, and
 * reads the settings back.
 */
package ncase.forms;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import ncase.dicom.ServerFixture;
import ncase.query.Shortcuts;
import ncase.swing.ComponentFinder;
import ncase.util.NCaseUI;

/**
 * RIS configuration ("risconfig") against the started server: the server's RIS settings are read
 * over its configuration service, and a setting added and applied is the server's.
 */
public class RisConfigTest {
	@Before
	public void setUp() throws Exception {
		// The screen builds real Swing components, so a headless JVM skips the test instead of
		// failing it.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		ServerFixture.start();
		NCaseUI.setUser(NCaseUI.getString("DicomService.storageUser"), NCaseUI.getString("DicomService.storagePW"));
	}

	/** RIS Home > RIS Configuration with Login.validator set as the README says, then Apply. */
	@Test
	public void aSettingAppliedReachesTheServer() throws Exception {
		NCaseUI.addProperty("Login.validator", "dicom://127.0.0.1:" + ServerFixture.dicomPort + "/PJ_SCP/PJ_SCU");
		NCaseUI.addProperty("ris.letters.gzip", "true");
		final Shortcuts page = new Shortcuts();
		// invokeAndWait makes the "risconfig" action finish swapping the viewport's view before
		// the next line reads it.
		SwingUtilities.invokeAndWait(() -> page.actionPerformed(new java.awt.event.ActionEvent(page, 0, "risconfig")));
		final RisConfigorator config = (RisConfigorator) page.getViewport().getView();
		final JTabbedPane tabs = ComponentFinder.find(config, JTabbedPane.class).get(0);
		// Polls at most 50 times at 100 ms (about 5 s) because the tabs can fill in after the
		// action returns. A timeout shows up as a tab count other than 2 in the assertion below.
		for (int i = 0; i < 50 && tabs.getTabCount() < 2; i++) Thread.sleep(100);
		assertEquals("the RIS settings and the HL7 nodes", 2, tabs.getTabCount());
		SwingUtilities.invokeAndWait(() -> {
			JTable table = ComponentFinder.find(config, JTable.class).get(0);
			boolean listed = false;
			// With |= any matching row in column 0 sets the flag, and later rows cannot clear it.
			for (int r = 0; r < table.getRowCount(); r++)
				listed |= "ris.letters.gzip".equals(table.getValueAt(r, 0));
			assertTrue("the server's RIS setting is listed", listed);
			// The last row is expected to be the empty entry row, so the new key and value go
			// there.
			int last = table.getRowCount() - 1;
			assertEquals("a new setting is typed in the last row", "", table.getValueAt(last, 0));
			table.setValueAt("ris.mustattend", last, 0);
			table.setValueAt("false", last, 1);
			((javax.swing.AbstractButton) OrderEntryTest.find(config, javax.swing.AbstractButton.class, "Apply")).doClick();
		});
		// This runs after invokeAndWait has returned, so the Apply click has already been handled.
		assertEquals("false", NCaseUI.getString("ris.mustattend"));
		assertEquals("true", NCaseUI.getString("ris.letters.gzip"));
		assertFalse("back on the tasks", page.getViewport().getView() instanceof RisConfigorator);
	}
}
