package ncase.maps;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import ncase.dicom.ServerFixture;
import ncase.protocols.ProtocolManager;
import ncase.query.ExplorerServerJobsTest;
import ncase.query.ExplorerTool;
import ncase.query.ImageServerFactory;
import ncase.swing.ComponentFinder;
import ncase.swing.QueryTree;
import ncase.tree.PatientTreeNode;
import ncase.util.NCaseUI;

import org.junit.Test;

/**
 * The MAPS renal and MUGA pages: a double-click in the explorer on an NM renogram or MUGA of the
 * PACS opens it on its MAPS page by the shipped protocol rules (server/icons), on the native
 * stand-ins of the renderer and its analyses.
 */
public class MapsPagesTest {
	/**
	 * Base 36 of the start time in milliseconds, so each run's patient IDs differ from studies
	 * earlier runs left in the same server.
	 */
	static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/** A double-click on the explorer's row of the patient's study, once its query has listed it. */
	static void openStudy(ExplorerTool explorer, String pid) throws Exception {
		// Up to 200 passes 100 ms apart, about 20 s, for the explorer's query to list the study.
		// The sleep sits in the loop update, so the first pass runs at once.
		for (int i = 0; i < 200; i++, Thread.sleep(100))
			for (final QueryTree t : ComponentFinder.find(explorer, QueryTree.class))
				for (int r = 0; r < t.getRowCount(); r++) {
					final TreePath p = t.getPathForRow(r);
					// Only patient rows count, matched by text containing the ID. The first match
					// is clicked, so IDs must not contain one another.
					if (p.getLastPathComponent() instanceof PatientTreeNode && p.getLastPathComponent().toString().contains(pid)) {
						// The row bounds are read and the events sent on the event thread, where
						// the tree's listeners expect them.
						SwingUtilities.invokeAndWait(() -> {
							Rectangle b = t.getPathBounds(p);
							for (int n = 1; n <= 2; n++) {
								// The click count goes 1 then 2, so the second press and release
								// is taken as a double-click. The point is 20 px in from the row's
								// left edge, at its vertical middle.
								t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, b.x+20, b.y+b.height/2, n, false, MouseEvent.BUTTON1));
								t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, 0, 0, b.x+20, b.y+b.height/2, n, false, MouseEvent.BUTTON1));
							}
						});
						return;
					}
				}
		throw new AssertionError("the explorer lists no study of "+pid);
	}

	/**
	 * The protocol's MAPS page showing, with its control bar and display (not the study's details:
	 * the C-MOVE's listener, in the test server's JVM, stores the study as the server does).
	 */
	static void assertPage(ExplorerTool explorer, String protocol) throws Exception {
		// The same 20 s poll. The page counts only once its display and control bar both show.
		for (int i = 0; i < 200; i++, Thread.sleep(100))
			for (ProtocolManager pm : ComponentFinder.find(explorer, ProtocolManager.class))
				for (MapsWindow maps : ComponentFinder.find(pm, MapsWindow.class))
					if (pm.getTitle(true).startsWith(protocol) && maps.getTv().isShowing()
							&& ComponentFinder.find(maps, MapsControlBar.class).get(0).isShowing())
						return;
		throw new AssertionError("no "+protocol+" page shows");
	}

	@Test(timeout = 60000)
	public void renogramAndMugaOpenOnTheirMapsPages() throws Exception {
		ExplorerServerJobsTest.startServer();
		// The two studies differ only in study description, with modality NM for both, so that is
		// what must tell the protocol rules apart.
		ExplorerServerJobsTest.store("MR"+RUN, 1, null, "[0x0008][0x0060]", "NM", "[0x0008][0x1030]", "Renogram");
		ExplorerServerJobsTest.store("MM"+RUN, 1, null, "[0x0008][0x0060]", "NM", "[0x0008][0x1030]", "MUGA rest");
		// the desktop's served settings, its PACS at the test server's port
		Properties shipped = new Properties();
		shipped.load(new FileReader("server/desktop.txt"));
		for (String key : shipped.stringPropertyNames())
			if (key.startsWith("datasource[0].") || key.equals("nmreview.autorun"))
				NCaseUI.addProperty(key, shipped.getProperty(key).replace(":11112/", ":"+ServerFixture.dicomPort+"/"));
		// Rebuilds the data sources from the properties just set.
		NCaseUI.resetDataSources();
		// the protocol rules of $SERVER/icons, into the thumbnail server the test's server has made
		ImageServerFactory.getDefaultThumbnailServer().init(new File("server/icons").toURI().toString());
		// A one-element array, because the lambda cannot assign a local variable.
		final ExplorerTool[] explorer = new ExplorerTool[1];
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			explorer[0] = new ExplorerTool();
			frame.setContentPane(explorer[0]);
			frame.setSize(1000, 700);
			frame.setVisible(true);
			explorer[0].submitQueries();
		});
		openStudy(explorer[0], "MR"+RUN);
		assertPage(explorer[0], "RenalProtocol");
		openStudy(explorer[0], "MM"+RUN);
		assertPage(explorer[0], "MugaProtocol");
		frame.dispose();
	}
}
