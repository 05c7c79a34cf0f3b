/*
 * Adds one exam with a unique code to ExamTable and opens the exam dialog in select mode on the
 * Swing thread. It finds that exam's row, selects it and fires "select". It then checks that the
 * listener received the code, name, body part and modality, in that order.
 */
package ncase.forms;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.sql.Connection;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ncase.dicom.ServerFixture;
import ncase.forms.exam.ExamDialog;
import ncase.forms.exam.ExamListener;
import ncase.forms.exam.ExamPanel;
import ncase.swing.ComponentFinder;

/**
 * The exam library ("New=Procedure"): the dialog lists the RIS's procedures, and in select mode
 * hands the ones chosen to its listener.
 */
public class ExamLibraryTest {
	private Connection db;
	/**
	 * The base-36 time suffix gives each run a new code, so the insert does not clash with earlier
	 * rows and tearDown deletes only this run's row.
	 */
	private String code = "EX" + Long.toString(System.currentTimeMillis(), 36);

	@Before
	public void setUp() throws Exception {
		db = ServerFixture.settingsAndDb();
		// 1800 is the last column. The dialog shows it in minutes as "30", since 1800 / 60 = 30.
		ServerFixture.update(db, "INSERT INTO ExamTable VALUES(?,'MR Knee','MR','Knee','LOCAL','',1800)", code);
	}

	@After
	public void tearDown() throws Exception {
		// db stays null when settingsAndDb() skipped the test in setUp, and there is nothing to
		// delete then.
		if (db == null) return;
		ServerFixture.update(db, "DELETE FROM ExamTable WHERE ProcCode=?", code);
		db.close();
	}

	@Test
	public void chosenExamsReachTheListener() throws Exception {
		// A one-element array lets the anonymous listener hand its result out to the test thread.
		final String[][] chosen = new String[1][];
		ExamListener l = new ExamListener() {
			public void updateExamTable() { }
			public void selectExamRows(String[] codes, String[] names, String[] parts, String[] modalities) {
				chosen[0] = new String[] { codes[0], names[0], parts[0], modalities[0] };
			}
			public void deleteExamRow(String c, String d, String m, String r) { }
			public void updateExamRow(String k, String t, String c, String d) { }
			public void insertExamRow() { }
		};
		// invokeAndWait returns only after the block has run on the event thread, so chosen[0] is
		// already set at the final assertion.
		SwingUtilities.invokeAndWait(() -> {
			ExamDialog dialog = new ExamDialog(null, "Exam Manager", false, l);
			dialog.setSelectMode(true);
			ExamPanel panel = (ExamPanel) dialog.getContentPane();
			panel.reloadExamTable();
			JTable table = ComponentFinder.find(panel, JTable.class).get(0);
			int row = -1;
			for (int r = 0; r < table.getRowCount(); r++)
				if (code.equals(table.getValueAt(r, 0))) row = r;
			assertTrue("the library's exam is listed", row >= 0);
			assertEquals("its duration in minutes", "30", table.getValueAt(row, 4));
			table.setRowSelectionInterval(row, row);
			// The "select" command is what passes the selected rows to selectExamRows.
			panel.actionPerformed(new ActionEvent(panel, 0, "select"));
			dialog.dispose();
		});
		assertArrayEquals(new String[] { code, "MR Knee", "Knee", "MR" }, chosen[0]);
	}
}
