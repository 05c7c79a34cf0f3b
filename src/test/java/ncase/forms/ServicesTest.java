/*
 * Checks that the services screen shows a site's devices and rooms once that site is chosen in its
 * tree. Each run inserts its own site row and two entity rows, one device and one room, under a
 * code built from the clock. The tear-down deletes them again by that code. The form is made on
 * the event thread and its tree is polled until the site's node appears. Selecting that node
 * should fill the list with both entity ids.
 */
package ncase.forms;

import static org.junit.Assert.*;

import java.sql.Connection;

import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ncase.dicom.ServerFixture;
import ncase.query.QueryFactory;
import ncase.swing.ComponentFinder;
import ncase.util.EntityInfo;

/**
 * The bookable services screen ("addmodality"): the organisation's sites from the RIS, and the
 * modalities and rooms of the site chosen.
 */
public class ServicesTest {
	private Connection db;
	/**
	 * The code is "S" plus the current milliseconds in base 36, so each run's rows differ and
	 * tearDown removes only its own rows. For example, 1000 ms gives "rs" and so the code "Srs".
	 */
	private String site = "S" + Long.toString(System.currentTimeMillis(), 36);

	@Before
	public void setUp() throws Exception {
		db = ServerFixture.settingsAndDb();
		ServerFixture.update(db, "INSERT INTO OrgTable VALUES(?,'Test Hospital','','','','','','AB1 2CD','20240101','120000','LOCAL.SITE','ALL')", site);
		// Entity ids are the site code plus a suffix, for example "SrsCT" and "SrsR1". Their
		// location is the site code, which tearDown deletes by.
		QueryFactory.getRisConnection().addEntity("DEVICE", site + "CT", "Test CT", site, "Test Hospital", "TESTCT", "CT");
		QueryFactory.getRisConnection().addEntity("ROOM", site + "R1", "Room 1", site, "Test Hospital", "", "");
	}

	@After
	public void tearDown() throws Exception {
		// If setUp failed before the connection was opened, there is nothing to delete and nothing
		// to close.
		if (db == null) return;
		ServerFixture.update(db, "DELETE FROM EntityTable WHERE Location=?", site);
		ServerFixture.update(db, "DELETE FROM OrgTable WHERE Code=?", site);
		db.close();
	}

	/**
	 * Depth-first search that returns the path to the first node whose toString equals name. The
	 * path is extended child by child as the search descends, and null is returned when no node
	 * matches.
	 */
	private static TreePath pathTo(TreeNode n, String name, TreePath p) {
		if (name.equals(n.toString())) return p;
		for (int i = 0; i < n.getChildCount(); i++) {
			TreePath f = pathTo(n.getChildAt(i), name, p.pathByAddingChild(n.getChildAt(i)));
			if (f != null) return f;
		}
		return null;
	}

	@Test
	public void aSitesModalitiesAndRooms() throws Exception {
		// A holder the lambdas can write to: slot 1 holds the form and slot 0 holds the joined
		// ids.
		final Object[] listed = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			listed[1] = new AddEntityForm();
			((AddEntityForm) listed[1]).setRisConnection(QueryFactory.getRisConnection());
		});
		final AddEntityForm form = (AddEntityForm) listed[1];
		final JTree tree = ComponentFinder.find(form, JTree.class).get(0);
		final TreePath[] p = new TreePath[1];
		// The sites load after the form is built, so the tree is read again on the event thread
		// every 100 ms, at most 50 times.
		for (int i = 0; i < 50 && p[0] == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				TreeNode root = (TreeNode) tree.getModel().getRoot();
				p[0] = pathTo(root, "Test Hospital", new TreePath(root));
			});
		}
		assertNotNull("the site is in the organisation", p[0]);
		SwingUtilities.invokeAndWait(() -> {
			tree.setSelectionPath(p[0]);
			JList devices = ComponentFinder.find(form, JList.class).get(0);
			// Each id is followed by a space, so the checks below match whole ids. "SrsCT " cannot
			// match inside "SrsCTX".
			StringBuffer ids = new StringBuffer();
			for (int i = 0; i < devices.getModel().getSize(); i++)
				ids.append(((EntityInfo) devices.getModel().getElementAt(i)).id).append(' ');
			listed[0] = ids.toString();
		});
		assertTrue((String) listed[0], ((String) listed[0]).indexOf(site + "CT ") >= 0);
		assertTrue((String) listed[0], ((String) listed[0]).indexOf(site + "R1 ") >= 0);
	}
}
