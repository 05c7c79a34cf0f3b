/*
 * Drives the explorer results step's compare, save-CSV and merge actions on studies stored in the
 * project's own DICOM server, which ExplorerServerJobsTest starts. Helpers build a results tree
 * from query lists with every row selected, fire an action command at the step, and then poll the
 * open windows for the dialog that the action opens. Each test waits by polling with a bounded
 * number of sleeps, so a missing dialog or result fails after a few seconds rather than hanging.
 */
package ncase.query;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import ncase.tree.PatientRootNode;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataSource;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The explorer's actions on a selection of studies from the project's own server: compare, save CSV, merge. */
public class ExplorerSelectionTest {
	/**
	 * The shared run suffix is appended to every patient ID, so studies stored by earlier runs
	 * against the same server do not match these queries.
	 */
	static final String RUN = ExplorerServerJobsTest.RUN;

	@BeforeClass
	public static void startServer() throws Exception {
		// Every test here opens dialogs, so the whole class is skipped without a display.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ExplorerServerJobsTest.startServer();
	}

	/** The results tree showing the rows of the lists, all of them selected. */
	static QueryResultsStep select(final QueryListModel... lists) throws Exception {
		final QueryResultsStep step = new QueryResultsStep();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The root takes the first list as its model, so at least one list must be passed.
				PatientRootNode root = new PatientRootNode("PACS", lists[0]);
				List<TreePath> paths = new java.util.ArrayList<TreePath>();
				for (QueryListModel l : lists)
					for (int i = 0; i < l.size(); i++) {
						// Each row string becomes a node that keeps the list it came from, and its
						// path is collected so that every node can be selected together.
						PatientTreeNode n = new PatientTreeNode((String)l.elementAt(i), l);
						root.add(n);
						paths.add(new TreePath(n.getPath()));
					}
				step.setRoot(root);
				step.getTree().setSelectionPaths(paths.toArray(new TreePath[0]));
			}
		});
		return step;
	}

	static QueryListModel expand(QueryListModel l, int row) throws Exception {
		// Expanding a row gives the list one level down; it is empty until doQuery fills it.
		QueryListModel e = l.getExpansionInstance((String)l.elementAt(row));
		e.doQuery();
		return e;
	}

	/** The studies of the patient through the server as a proxy (C-GET), as the explorer lists them. */
	static QueryListModel studies(String pid) throws Exception {
		DataSource ds = new DataSource();
		ds.type = "Dicom";
		ds.queryString = ExplorerServerJobsTest.pacs;
		ds.isProxy = true;
		QueryListModel patients = QueryFactory.createQuery(ds);
		patients.setParameter("[0x0010][0x0020]", pid);
		patients.doQuery();
		// Row 0 is the only patient matching the ID, and expanding it gives that patient's
		// studies.
		return expand(patients, 0);
	}

	static void act(final QueryResultsStep step, final Component source, final String command) {
		// invokeLater rather than invokeAndWait: the action opens a modal dialog, and waiting for
		// the call to return would block the test until the dialog closed, before it could ever
		// find and answer it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				step.actionPerformed(new ActionEvent(source, 0, command));
			}
		});
	}

	static <T> T find(Container c, Class<T> type) {
		List<T> l = ncase.swing.ComponentFinder.find(c, type);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The first showing window that holds a component of the type. */
	static <T> T showing(Class<T> type) throws Exception {
		// Checks up to 200 times at 50 ms intervals, about 10 seconds, before failing.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				T t = w.isShowing() ? find(w, type) : null;
				if (t != null)
					return t;
			}
			Thread.sleep(50);
		}
		fail("no window with a "+type.getSimpleName());
		return null;
	}

	@Test
	public void compareTwoSeriesShowsTheirDifferences() throws Exception {
		// Each store call creates a new study UID, so these two calls give the patient two
		// separate studies of one image each.
		ExplorerServerJobsTest.store("QD"+RUN, 1);
		ExplorerServerJobsTest.store("QD"+RUN, 1);
		QueryListModel studies = studies("QD"+RUN);
		// Expanding each study gives its series list; one series from each of the two studies is
		// selected for the comparison.
		QueryResultsStep step = select(expand(studies, 0), expand(studies, 1));
		act(step, step, "comparefiles");
		DiffDialog diff = null;
		for (int i = 0; i < 100 && diff == null; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof DiffDialog && w.isShowing())
					diff = (DiffDialog)w;
		assertNotNull(diff);
		// The dialog's content pane is a scroll pane whose view holds one component per difference
		// found.
		Container results = (Container)((javax.swing.JScrollPane)diff.getContentPane()).getViewport().getView();
		// The differences are added after the dialog shows, so the test waits up to 10 seconds for
		// the first one.
		for (int i = 0; i < 100 && results.getComponentCount() == 0; i++)
			Thread.sleep(100);
		// the study, series and image UIDs differ
		assertTrue(results.getComponentCount() >= 3);
		assertEquals("RenderedDifference", results.getComponent(0).getClass().getSimpleName());
		diff.setVisible(false);
	}

	@Test
	public void saveCsvWritesARowPerStudy() throws Exception {
		ExplorerServerJobsTest.store("QV"+RUN, 1);
		DicomStudyRootList l = ExplorerServerJobsTest.find(ExplorerServerJobsTest.pacs, "QV"+RUN);
		QueryResultsStep step = new QueryResultsStep();
		JButton source = new JButton();
		// The action reads the list to export from the source button's "model" client property
		// rather than from the tree selection.
		source.putClientProperty("model", l);
		act(step, source, "savecsv");
		final JFileChooser fc = showing(JFileChooser.class);
		final File out = new File(Files.createTempDirectory("qcsv").toFile(), "studies");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				find(fc, javax.swing.JCheckBox.class).setSelected(true); // Include Headings
				fc.setSelectedFile(out);
				fc.approveSelection();
			}
		});
		// The file written has ".csv" appended to the name chosen in the chooser.
		File csv = new File(out.getPath()+".csv");
		List<String> lines = null;
		// Polls until the file holds at least a heading line and one study row, re-reading it each
		// time because it may still be being written.
		for (int i = 0; i < 100 && (lines == null || lines.size() < 2); i++, Thread.sleep(50))
			lines = csv.exists() ? Files.readAllLines(csv.toPath()) : null;
		assertEquals(2, lines.size());
		// The heading line starts with a quote, which shows that headings were included and are
		// quoted.
		assertTrue(lines.get(0).startsWith("\""));
		assertTrue(lines.get(1).indexOf("QV"+RUN) > 0);
	}

	@Test
	public void mergeTwoStudiesIntoANewOne() throws Exception {
		// Two studies with one and two images; a successful merge adds a third, new study for the
		// same patient.
		ExplorerServerJobsTest.store("QR"+RUN, 1);
		ExplorerServerJobsTest.store("QR"+RUN, 2);
		QueryResultsStep step = select(studies("QR"+RUN));
		// The destination server is carried in the command after "mergeto=".
		act(step, step, "mergeto="+ExplorerServerJobsTest.pacs);
		final JOptionPane confirm = showing(JOptionPane.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Setting the value answers the confirmation as if Yes were clicked.
				confirm.setValue(JOptionPane.YES_OPTION);
			}
		});
		// The merged study appears asynchronously, so the test waits up to 20 seconds for the
		// count to reach three.
		for (int i = 0; i < 200 && ExplorerServerJobsTest.find(ExplorerServerJobsTest.pacs, "QR"+RUN).size() < 3; i++)
			Thread.sleep(100);
		DicomStudyRootList l = ExplorerServerJobsTest.find(ExplorerServerJobsTest.pacs, "QR"+RUN);
		assertEquals(3, l.size());
	}
}
