/*
 * Drives AddPatientToDBForm on the Swing thread in two roles: with editing on, "save" registers a
 * patient; with editing off and a QueryResultsStep, the typed surname fills the RIS list model
 * with matches. registerThenFind saves a patient, reads the row back from PatientLevel, and then
 * finds it by surname. editedPatientIsUpdated saves a patient and finds it in the form's tree. It
 * then selects that row, changes the first name and saves again, expecting the existing row to
 * change and one completion event. Each run uses a unique surname prefix that tearDown deletes.
 */
package ncase.forms;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ncase.dicom.ServerFixture;
import ncase.query.QueryFactory;
import ncase.query.QueryResultsStep;
import ncase.swing.ComponentFinder;
import ncase.tree.RisListModel;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Registering a patient and finding one, as the shortcuts page's "addp" and "findp" screens do,
 * against the RIS database that the server's settings name.
 */
public class PatientRegistrationTest {
	private Connection db;
	/**
	 * The surname survives the edit, so tearDown's LIKE prefix removes the edited row as well.
	 */
	private String surname = "Reg" + Long.toString(System.currentTimeMillis(), 36);

	@Before
	public void setUp() throws Exception {
		db = ServerFixture.settingsAndDb();
		// The session user is set before any form opens a RIS connection.
		NCaseUI.setUser("clerk", "secret");
	}

	@After
	public void tearDown() throws Exception {
		if (db == null) return;
		ServerFixture.update(db, "DELETE FROM PatientLevel WHERE PatNam LIKE ?", surname + "%");
		db.close();
	}

	@Test
	public void registerThenFind() throws Exception {
		final Hdr[] saved = new Hdr[1];
		final AddPatientToDBForm add = new AddPatientToDBForm();
		// The listener receives the saved patient's Hdr, which is the only place the test learns
		// the ID that was assigned.
		add.addFormListener(e -> saved[0] = (Hdr) e.getFormData());
		SwingUtilities.invokeAndWait(() -> {
			add.setRisConnection(QueryFactory.getRisConnection(), null);
			add.setFormValue("Patient Information.Surname", surname);
			add.setFormValue("Patient Information.First Name", "Ann");
			add.setFormValue("Patient Information.Date of Birth", "12 Mar 1970");
			add.setFormValue("Patient Information.Sex", "Female");
			add.setFormValue("Address Information.Post Code", "AB1 2CD");
			// The "save" command goes through actionPerformed as a button press would, inside the
			// same event-thread block that filled the fields.
			add.actionPerformed(new ActionEvent(this, 0, "save"));
		});
		assertNotNull("the form reports the saved patient", saved[0]);
		// (0010,0020) is the DICOM Patient ID tag. The ID is not typed on the form.
		String id = saved[0].getString("[0x0010][0x0020]");
		try (PreparedStatement s = db.prepareStatement("SELECT PatNam,PatBirDat,PatSex,PatAddr FROM PatientLevel WHERE PatID=?")) {
			s.setString(1, id);
			ResultSet rs = s.executeQuery();
			assertTrue(rs.next());
			// Stored in DICOM person-name form, family^given^^, with the two empty trailing
			// components kept.
			assertEquals(surname + "^Ann^^", rs.getString(1));
			// "12 Mar 1970" is stored as YYYYMMDD: 1970, 03, 12 gives 19700312.
			assertEquals("the day and year typed", "19700312", rs.getString(2));
			assertEquals("F", rs.getString(3));
			// The address is stored as seven comma-separated parts with the post code last, so six
			// commas precede "AB1 2CD".
			assertEquals(",,,,,,AB1 2CD", rs.getString(4));
		}

		// finding: the matches follow the name typed
		final RisListModel ris = QueryFactory.getRisConnection();
		final AddPatientToDBForm find = new AddPatientToDBForm();
		SwingUtilities.invokeAndWait(() -> {
			// With editing off the form only searches, and the test checks at the end that it is
			// still off.
			find.setEditEnabled(false);
			find.setRisConnection(ris, new QueryResultsStep());
			find.setFormValue("Patient Information.Surname", surname);
		});
		// The model fills after the name is typed, so this polls up to 100 times, 100 ms apart,
		// about 10 s in all.
		for (int i = 0; i < 100 && ris.size() < 1; i++) Thread.sleep(100);
		assertEquals(1, ris.size());
		// elementAt gives the row's key, and getFieldValue reads the named column for that key.
		assertEquals(id, ris.getFields().getFieldValue((String) ris.elementAt(0), "Patient ID"));
		assertFalse(find.getEditEnabled());
	}

	/** A patient chosen in the matches and edited is updated, and the form then completes once, with the patient. */
	@Test(timeout = 60000)
	public void editedPatientIsUpdated() throws Exception {
		final AddPatientToDBForm add = new AddPatientToDBForm();
		SwingUtilities.invokeAndWait(() -> {
			add.setRisConnection(QueryFactory.getRisConnection(), null);
			add.setFormValue("Patient Information.Surname", surname);
			add.setFormValue("Patient Information.First Name", "Ann");
			add.setFormValue("Patient Information.Date of Birth", "12 Mar 1970");
			add.setFormValue("Patient Information.Sex", "Female");
			add.actionPerformed(new ActionEvent(this, 0, "save"));
		});
		final RisListModel ris = QueryFactory.getRisConnection();
		final AddPatientToDBForm edit = new AddPatientToDBForm();
		final List<Hdr> done = new ArrayList<Hdr>();
		edit.addFormListener(e -> done.add((Hdr) e.getFormData()));
		SwingUtilities.invokeAndWait(() -> {
			edit.setRisConnection(ris, new QueryResultsStep());
			edit.setFormValue("Patient Information.Surname", surname);
		});
		// The search fills the model first; the tree rows are polled separately below.
		for (int i = 0; i < 100 && ris.size() < 1; i++) Thread.sleep(100);
		assertEquals(1, ris.size());
		final String key = (String) ris.elementAt(0);
		final JTree tree = ComponentFinder.find(edit, JTree.class).get(0);
		final int[] row = { -1 };
		// Each poll reads the tree on the event thread through invokeAndWait, and stops once a row
		// whose label equals the model's key appears.
		for (int i = 0; i < 100 && row[0] < 0; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (int r = 0; r < tree.getRowCount(); r++)
					if (key.equals(tree.getPathForRow(r).getLastPathComponent().toString())) row[0] = r;
			});
		}
		assertTrue("the patient is listed", row[0] >= 0);
		SwingUtilities.invokeAndWait(() -> {
			// Choosing the listed patient before saving makes the save update that patient, which
			// is why exactly one row is expected afterwards.
			tree.setSelectionRow(row[0]);
			edit.setFormValue("Patient Information.First Name", "Anne");
			edit.actionPerformed(new ActionEvent(this, 0, "save"));
		});
		// A fixed pause, since nothing here signals when the update has finished.
		Thread.sleep(500); // the update's worker has ended
		// The first save had no listener attached, so only the edit's save can be counted here.
		assertEquals("one completion", 1, done.size());
		assertNotNull("with the patient", done.get(0));
		try (PreparedStatement s = db.prepareStatement("SELECT PatNam FROM PatientLevel WHERE PatNam LIKE ?")) {
			s.setString(1, surname + "%");
			ResultSet rs = s.executeQuery();
			assertTrue(rs.next());
			assertEquals(surname + "^Anne^^", rs.getString(1));
			// No second row: the edit changed the existing patient instead of adding one.
			assertFalse(rs.next());
		}
	}
}
