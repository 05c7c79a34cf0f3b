/*
 * Drives the request form on the Swing event thread and checks the order row it leaves in the RIS
 * database. The form's order panel, combo boxes and Save button are found by walking its component
 * tree. Each test's patient id keys the stored rows, and tearDown deletes those rows. The first
 * test saves a new request and then reopens the stored row to confirm it. The second test points
 * the form at a port with no database and waits for its error dialog.
 */
package ncase.forms;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ncase.dicom.ServerFixture;
import ncase.forms.order.ClinicalDocs;
import ncase.forms.order.OrderPanel;
import ncase.forms.order.StudyPanel;
import ncase.query.PJRisClient;
import ncase.query.QueryFactory;
import ncase.swing.ComponentFinder;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Order entry (the request form with its order panel) against the RIS database: a request with
 * its exam, referrer and history is stored unconfirmed, then confirmed from the unconfirmed list.
 */
public class OrderEntryTest {
	private Connection db;
	/**
	 * Base-36 milliseconds make the id differ per test instance, so rows from earlier runs don't
	 * match the single-row checks in order().
	 */
	private String pid = "OE" + Long.toString(System.currentTimeMillis(), 36);

	@Before
	public void setUp() throws Exception {
		db = ServerFixture.settingsAndDb();
		NCaseUI.setUser("clerk", "secret");
	}

	@After
	public void tearDown() throws Exception {
		// If settingsAndDb threw, db stays null and there is nothing to delete or close.
		if (db == null) return;
		ServerFixture.update(db, "DELETE FROM OrderTable WHERE PatParent=?", pid);
		ServerFixture.update(db, "DELETE FROM EventTable WHERE PatID=?", pid);
		db.close();
	}

	/**
	 * Depth-first search that returns the first match in child order. A non-null text casts the
	 * match to AbstractButton, so pass text only when type is a button class.
	 */
	static Component find(Container c, Class type, String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return k;
			if (k instanceof Container) {
				Component f = find((Container) k, type, text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/**
	 * Also asserts exactly one row for the patient. Index 0 is Status through 7 StuID, in SELECT
	 * order.
	 */
	private String[] order() throws Exception {
		try (PreparedStatement s = db.prepareStatement(
				"SELECT Status,ProcCode,Referrer,Comments,Booker,AccNum,StuInsUID,StuID FROM OrderTable WHERE PatParent=?")) {
			s.setString(1, pid);
			ResultSet rs = s.executeQuery();
			assertTrue("the order is stored", rs.next());
			String[] row = new String[8];
			for (int i = 0; i < 8; i++) row[i] = rs.getString(i + 1);
			assertFalse("one order", rs.next());
			return row;
		}
	}

	/** The request form as the shortcuts page and the unconfirmed list open it, saved. */
	private Hdr save(Hdr chart, String authorisation, boolean newExam) throws Exception {
		// A one-element array because the lambda cannot assign a local. The form listener fills it
		// when the save succeeds.
		final Hdr[] done = new Hdr[1];
		// done[0] is read after invokeAndWait returns, so it holds the saved data only if the
		// listener ran during the click.
		SwingUtilities.invokeAndWait(() -> {
			AddRequestForm form = new AddRequestForm(chart);
			form.addFormListener(e -> done[0] = (Hdr) e.getFormData());
			form.setRisConnection(QueryFactory.getRisConnection());
			OrderPanel order = (OrderPanel) find(form, OrderPanel.class, null);
			if (newExam) {
				Vector exams = new Vector();
				Hdr exam = new Hdr();
				exam.put("[0x0040][0x1001]", "OETEST");
				exam.put("[0x0032][0x1060]", "CT Abdomen");
				exam.put("[0x0008][0x0061]", "CT");
				exams.add(exam);
				((StudyPanel) find(order, StudyPanel.class, null)).addProcedureGroup(exams, true);
				order.dataSelected("G-OE1", "Dr Order", "1 Road", "0123", "P-OE");
				((ClinicalDocs) order.getReferralNotesEditor()).setText("Pain for a week");
			}
			// the request type's box comes first, the authorisation's second
			JComboBox auth = ComponentFinder.find(order, JComboBox.class).get(1);
			// The item is matched by its shown text, e.g. "Unconfirmed" or "Accepted".
			auth.setSelectedItem(authorisation);
			((AbstractButton) find(order, AbstractButton.class, "Save")).doClick();
		});
		return done[0];
	}

	@Test
	public void requestStoredUnconfirmedThenConfirmed() throws Exception {
		Hdr chart = new Hdr();
		chart.put("[0x0010][0x0020]", pid);
		chart.put("[0x0010][0x0010]", "Order^Olive");
		chart.put("[0x0010][0x0030]", "19600101");
		chart.put("[0x0010][0x0040]", "F");
		// A new exam saved as Unconfirmed must give status WAITING with the referrer, notes and
		// current user stored.
		Hdr saved = save(chart, "Unconfirmed", true);
		assertNotNull("the listener has the order", saved);
		String[] row = order();
		assertEquals("WAITING", row[0]);
		assertEquals("OETEST", row[1]);
		assertEquals("G-OE1", row[2]);
		assertEquals("Pain for a week", row[3]);
		assertEquals("clerk", row[4]);
		assertEquals(row[5], saved.getString("[0x0008][0x0050]"));

		// the unconfirmed list opens the order's row in the form; accepting confirms it in place
		Hdr listed = new Hdr();
		// The reopened row carries the stored accession and UIDs, so saving updates that order
		// rather than adding one.
		listed.copy(chart);
		listed.put("[0x0040][0x1001]", "OETEST");
		listed.put("[0x0008][0x0050]", row[5]);
		listed.put("[0x0020][0x000d]", row[6]);
		listed.put("[0x0020][0x0010]", row[7]);
		listed.put("[0x0032][0x4000]", row[3]);
		assertNotNull(save(listed, "Accepted", false));
		String[] again = order();
		// order() still finds one row, so acceptance changed WAITING to PENDING on the same
		// accession.
		assertEquals("PENDING", again[0]);
		assertEquals(row[5], again[5]);
	}

	/** Accepting an opened order while the RIS database is down: the form says so and keeps the order's accession. */
	@Test(timeout = 60000)
	public void risDownIsReportedAndTheAccessionKept() throws Exception {
		Hdr listed = new Hdr();
		listed.put("[0x0010][0x0020]", pid);
		listed.put("[0x0010][0x0010]", "Order^Olive");
		listed.put("[0x0040][0x1001]", "OETEST");
		listed.put("[0x0008][0x0061]", "CT");
		listed.put("[0x0008][0x0050]", "A" + pid);
		listed.put("[0x0020][0x000d]", "1.2.826.0.1.3680043.2.526.99." + System.currentTimeMillis());
		// freePort returns a port nothing listens on, so the connection fails.
		String down = "jdbc:mysql://127.0.0.1:" + ServerFixture.freePort() + "/dicom?useSSL=false";
		final Hdr[] done = new Hdr[1];
		// invokeLater, because the modal error dialog would block an invokeAndWait.
		SwingUtilities.invokeLater(() -> {
			AddRequestForm form = new AddRequestForm(listed);
			form.addFormListener(e -> done[0] = (Hdr) e.getFormData());
			form.setRisConnection(new PJRisClient(down));
			((AbstractButton) find(form, AbstractButton.class, "Save")).doClick();
		});
		JDialog shown = null;
		// Polls at most 100 times, 100 ms apart, about ten seconds.
		for (int i = 0; i < 100 && shown == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog) shown = (JDialog) w;
		assertNotNull("the failure is shown", shown);
		assertTrue(((JOptionPane) find(shown, JOptionPane.class, null)).getMessage().toString().startsWith("The request could not be saved"));
		shown.dispose();
		// Flushes the event queue so any listener call queued after the dialog has run before
		// done[0] is checked.
		SwingUtilities.invokeAndWait(() -> { });
		assertNull("not taken as saved", done[0]);
		// The form must not have replaced the accession in the Hdr it was given.
		assertEquals("A" + pid, listed.getString("[0x0008][0x0050]"));
	}
}
