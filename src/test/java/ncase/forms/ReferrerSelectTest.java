/*
 * Inserts a practice and one of its GPs with codes unique to the run. It builds a ReferrerPanel in
 * selection mode on the Swing thread and searches by the GP's name. It then checks that one row is
 * found, that Select is enabled only once a row is selected, and that clicking it hands the GP's
 * code and name to the listener. tearDown removes both rows.
 */
package ncase.forms;

import static org.junit.Assert.*;

import java.sql.Connection;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ncase.dicom.ServerFixture;
import ncase.forms.referrer.ReferrerListener;
import ncase.forms.referrer.ReferrerPanel;
import ncase.query.QueryFactory;
import ncase.swing.ComponentFinder;

/**
 * Referrers and GPs: the request form's referrer search (the referrer panel in selection mode)
 * finds a GP of a practice in the RIS and hands the one shown to the form.
 */
public class ReferrerSelectTest {
	private Connection db;
	/**
	 * An upper-case base-36 time value. "P" and "G" in front of it make the practice and GP codes.
	 */
	private String id = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
	/** a name without digits: a search with digits looks at codes, phones and postcodes */
	private String name = "Dr Sel" + id.replaceAll("[0-9]", "X");

	@Before
	public void setUp() throws Exception {
		db = ServerFixture.settingsAndDb();
		// The practice row's code is "P" + id. The GP row below passes that same code as a
		// parameter, which ties the GP to this practice.
		ServerFixture.update(db, "INSERT INTO ReferGroupTable VALUES(?,?,'PRACTICE','1 Hill','','','','','AB1 2CD',',,','INSERTED','ALL','20240101','120000','LOCAL.PRACTICE','ALL')",
			"P" + id, "Hill Surgery " + id);
		ServerFixture.update(db, "INSERT INTO ReferTable VALUES(?,?,'GP','','','','','','',',,','INSERTED',?,'ALL','20240101','120000','LOCAL.GP',?)",
			"G" + id, name, "P" + id, "ALL.P" + id);
	}

	@After
	public void tearDown() throws Exception {
		if (db == null) return;
		// The GP is removed before its practice, the reverse of the order in which they were
		// inserted.
		ServerFixture.update(db, "DELETE FROM ReferTable WHERE Code=?", "G" + id);
		ServerFixture.update(db, "DELETE FROM ReferGroupTable WHERE Code=?", "P" + id);
		db.close();
	}

	@Test
	public void theReferrerFoundIsSelected() throws Exception {
		final String[] chosen = new String[2];
		SwingUtilities.invokeAndWait(() -> {
			ReferrerPanel panel = new ReferrerPanel();
			panel.setOrgTreeEnabled(false);
			panel.setRis(QueryFactory.getRisConnection());
			panel.openConnection();
			panel.setSelectionMode(true);
			panel.addReferrerListener(new ReferrerListener() {
				public void dataSelected(String code, String name, String address, String phones, String practice) {
					chosen[0] = code;
					chosen[1] = name;
				}
				public void dataUpdated(String[] a, String[] b, String[] c, String[] d, String[] e) { }
				public void dataDeleted(String[] a, String[] b, String[] c, String[] d, String[] e) { }
				public void dataImported() { }
			});
			// The row count is read right after the search, in the same event-thread block, so the
			// search must have filled the table by the time it returns.
			panel.searchByReferrerName(name);
			JTable found = ComponentFinder.find(panel, JTable.class).get(0);
			assertEquals(1, found.getRowCount());
			// The button is found by its "Select" text.
			AbstractButton select = (AbstractButton) OrderEntryTest.find(panel, AbstractButton.class, "Select");
			// With no row selected, Select stays disabled.
			assertFalse(select.isEnabled());
			found.setRowSelectionInterval(0, 0);
			assertTrue("a referrer shown can be selected", select.isEnabled());
			select.doClick();
		});
		// doClick ran the listener on the event thread before invokeAndWait returned, so chosen is
		// already filled.
		assertEquals("G" + id, chosen[0]);
		assertEquals(name, chosen[1]);
	}
}
