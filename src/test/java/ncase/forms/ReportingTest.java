/*
 * Exercises reporting against the started server. A stored CT image creates the study, and a
 * report worklist sends a typed report. interimThenVerified sends an interim report, which sets
 * Priv to "pR" and adds an SR series. It then finds the report through the RIS report query,
 * retrieves it with movescu, and verifies it from the validation worklist, which sets "Rv" and
 * keeps one SR series. theReportsListShowsTheLetter uses the shipped letter settings and a proxy
 * PACS data source. It verifies the report directly, expects an OT "Report Letter" series, and
 * opens the exam from the shortcuts page's reports list. tearDown deletes image, series, study and
 * patient rows, children first.
 */
package ncase.forms;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import ncase.dicom.ServerFixture;
import ncase.query.PatientTree;
import ncase.query.QueryFactory;
import ncase.query.Shortcuts;
import ncase.swing.ComponentFinder;
import ncase.tree.QueryListModel;
import ncase.util.DataSource;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.SecondaryCaptureFile;

/**
 * Report transcription from the report worklists, against the started server: an interim report
 * is stored as a structured report to RIS.REPORTS and marks the study, the verify list reads it
 * back from the PACS, and verifying it marks the study verified.
 */
public class ReportingTest {
	private Connection db;
	private String pid = "RP" + Long.toString(System.currentTimeMillis(), 36);
	/**
	 * The study UID is derived from the run's unique pid, so every row this test touches can be
	 * found and deleted through it.
	 */
	private String study = DicomDict.uniqueInstanceID(pid);

	@Before
	public void setUp() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		ServerFixture.start();
		// Reports are sent to the started server's own DICOM port.
		NCaseUI.addProperty("Report.defaultDestination", "dicom://127.0.0.1:" + ServerFixture.dicomPort + "/PACS/ME");
		// The session user is the database storage account the settings name.
		NCaseUI.setUser(NCaseUI.getString("DicomService.storageUser"), NCaseUI.getString("DicomService.storagePW"));
		db = ServerFixture.db();
	}

	@After
	public void tearDown() throws Exception {
		if (db == null) return;
		// Images are deleted through their series' study link, then the series, the study and the
		// patient, so that no child row is left pointing at a deleted parent.
		ServerFixture.update(db, "DELETE FROM ImageLevel WHERE SerParent IN (SELECT SerInsUID FROM SeriesLevel WHERE StuParent=?)", study);
		ServerFixture.update(db, "DELETE FROM SeriesLevel WHERE StuParent=?", study);
		ServerFixture.update(db, "DELETE FROM StudyLevel WHERE StuInsUID=?", study);
		ServerFixture.update(db, "DELETE FROM PatientLevel WHERE PatID=?", pid);
		db.close();
	}

	/** The first column of the first row, for the study. */
	private String query(String sql) throws Exception {
		// Every SQL passed here must have exactly one ?, which takes the study UID. The result is
		// null when no row matches.
		try (PreparedStatement s = db.prepareStatement(sql)) {
			s.setString(1, study);
			ResultSet rs = s.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private Hdr studyDetails() {
		Hdr h = new Hdr();
		// In DICOM, (0010,0020) is Patient ID, (0010,0010) Patient Name and (0020,000D) Study
		// Instance UID. (0008,0050) is Accession Number, (0008,0020) Study Date, (0008,1030) Study
		// Description and (0008,0061) Modalities in Study.
		h.put("[0x0010][0x0020]", pid);
		h.put("[0x0010][0x0010]", "Report^Rita");
		h.put("[0x0010][0x0030]", "19700312");
		h.put("[0x0010][0x0040]", "F");
		h.put("[0x0020][0x000d]", study);
		h.put("[0x0008][0x0050]", "A" + pid);
		h.put("[0x0008][0x0020]", "20240105");
		h.put("[0x0008][0x1030]", "CT Head");
		h.put("[0x0008][0x0061]", "CT");
		return h;
	}

	/** What the transcriber types. */
	private static void type(ReportTranscriptionForm f, String impressions) {
		List<JTextArea> areas = ComponentFinder.find(f, JTextArea.class);
		// Text area 1 is what the retrieved report later holds in (4008,4000), and area 2 what it
		// holds in (0020,4000). Area 0 is left as it is.
		areas.get(1).setText("Ventricles normal.");
		areas.get(2).setText(impressions);
		// The first text field takes the reader's name. Its stored value is later read back as
		// (0008,1060).
		ComponentFinder.find(f, JTextField.class).get(0).setText("Dr Who");
	}

	/** A CT image of the study, stored to the PACS. */
	private void store(Hdr h) throws Exception {
		// An 8 by 8 RGB image is enough. copy(h) puts the study's tags on it before modality CT
		// and new series and SOP instance UIDs are set.
		SecondaryCaptureFile image = new SecondaryCaptureFile(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), h);
		image.copy(h);
		image.put("[0x0008][0x0060]", "CT");
		image.put("[0x0020][0x000e]", DicomDict.uniqueInstanceID(image));
		image.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(image));
		QueryFactory.getPacsConnection().store(image, "ME");
		// Polls up to 50 times, 100 ms apart, until the server has a StudyLevel row for the study.
		for (int i = 0; i < 50 && query("SELECT StuInsUID FROM StudyLevel WHERE StuInsUID=?") == null; i++) Thread.sleep(100);
	}

	@Test
	public void interimThenVerified() throws Exception {
		store(studyDetails());

		// the unreported list's form, sent as interim
		final ReportWorklist unreported = new ReportWorklist();
		SwingUtilities.invokeAndWait(() -> {
			// An empty status marks the study as not yet reported for the worklist.
			unreported.stuStatus = "";
			unreported.rtf = new ReportTranscriptionForm(studyDetails());
			type(unreported.rtf, "No abnormality.");
			// The command string carries the status to set, here INTERIM.
			unreported.actionPerformed(new ActionEvent(unreported.rtf, 0, "reportstatus=INTERIM"));
		});
		assertEquals("pR", query("SELECT Priv FROM StudyLevel WHERE StuInsUID=?"));
		String sr = query("SELECT SerInsUID FROM SeriesLevel WHERE StuParent=? AND Modality='SR'");
		assertNotNull("the report is stored", sr);

		// the verify list finds the report; it is read back from the PACS beside the study's images
		QueryListModel reports = QueryFactory.getRisConnection().getReportQuery();
		reports.setParameter("[0x0010][0x0020]", pid);
		reports.doQuery();
		assertEquals(1, reports.size());
		assertEquals(sr, reports.getFields().getFieldValue((String) reports.elementAt(0), "Series UID"));
		// Without movescu the rest of the test is skipped, after the interim checks have already
		// passed.
		Assume.assumeTrue(new File("/usr/bin/movescu").exists());
		File got = Files.createTempDirectory("report").toFile();
		int port = ServerFixture.freePort();
		// TOOL.HostPort gives the server the address for the move destination TOOL. movescu
		// listens on that port (--port) and names itself as the destination (-aem TOOL).
		NCaseUI.addProperty("TOOL.HostPort", "127.0.0.1:" + port);
		Process p = new ProcessBuilder("movescu", "-S", "-aet", "TOOL", "-aec", "PACS", "-aem", "TOOL",
			"--port", "" + port, "-od", got.getPath(), "-k", "QueryRetrieveLevel=SERIES", "-k", "StudyInstanceUID=" + study,
			"-k", "SeriesInstanceUID=" + sr, "127.0.0.1", "" + ServerFixture.dicomPort).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps movescu from blocking on a full output pipe.
		p.getInputStream().readAllBytes();
		p.waitFor();
		File[] fetched = got.listFiles();
		// The report's series was asked for alone, so exactly one file should arrive in the empty
		// folder.
		assertEquals("the report's series is found though stored under RIS.REPORTS", 1, fetched.length);
		DicomFile report = new DicomFile(fetched[0].getPath(), true);
		assertEquals("No abnormality.", report.getString("[0x0020][0x4000]"));
		assertEquals("Ventricles normal.", report.getString("[0x4008][0x4000]"));

		final ValidationWorklist unverified = new ValidationWorklist();
		final Hdr details = studyDetails();
		// The validation form is given the retrieved report's text and reader, so it opens showing
		// the interim report.
		details.put("[0x0020][0x4000]", report.getString("[0x0020][0x4000]"));
		details.put("[0x4008][0x4000]", report.getString("[0x4008][0x4000]"));
		details.put("[0x0008][0x1060]", report.getString("[0x0008][0x1060]"));
		SwingUtilities.invokeAndWait(() -> {
			// "pR" is the status the interim report set. seriesUID and reportUID name the stored
			// report that verifying replaces.
			unverified.stuStatus = "pR";
			unverified.seriesUID = sr;
			unverified.reportUID = report.getString("[0x0008][0x0018]");
			unverified.rtf = new ReportTranscriptionForm(details);
			assertEquals("the interim text is shown", "No abnormality.",
				ComponentFinder.find(unverified.rtf, JTextArea.class).get(2).getText());
			unverified.actionPerformed(new ActionEvent(unverified.rtf, 0, "reportstatus=VERIFIED"));
		});
		assertEquals("Rv", query("SELECT Priv FROM StudyLevel WHERE StuInsUID=?"));
		// COUNT(*) comes back through getString, hence "1". One SR series means the verified
		// report replaced the interim one instead of adding another.
		assertEquals("the same report is replaced", "1",
			query("SELECT COUNT(*) FROM SeriesLevel WHERE StuParent=? AND Modality='SR'"));
		unreported.dispose();
		unverified.dispose();
	}

	/**
	 * RIS Home > Reports with the shipped settings' report letter and Templates.library set as the
	 * letter tool reads it: verifying makes the letter, and a verified exam opened shows it.
	 */
	@Test
	public void theReportsListShowsTheLetter() throws Exception {
		// Only the letter.report keys are copied from desktop.txt into the settings.
		Properties shipped = new Properties(); // the desktop's served settings
		shipped.load(new FileReader("server/desktop.txt"));
		for (String k : shipped.stringPropertyNames())
			if (k.startsWith("letter.report")) NCaseUI.addProperty(k, shipped.getProperty(k));
		// The templates are fetched from the started server's HTTP service.
		NCaseUI.addProperty("Templates.library", "http://127.0.0.1:" + ServerFixture.httpPort + "/templates");
		// the PACS that the list fetches the report from, as the desktop's DefaultPacsService (over
		// C-GET: a C-MOVE here would land in the server's own database, not a local cache)
		DataSource pacs = new DataSource();
		pacs.name = "RPACS";
		pacs.type = QueryFactory.QUERY_DICOM_S;
		pacs.queryString = NCaseUI.getString("Report.defaultDestination");
		pacs.isProxy = true;
		// The source's query string is the same destination the reports are sent to.
		NCaseUI.addDataSource(pacs);
		NCaseUI.addProperty("DefaultPacsService", pacs.name);
		final Hdr h = studyDetails();
		// Today's date, since the reports list is expected to show today's reported exam.
		h.put("[0x0008][0x0020]", DateUtil.today());
		store(h);
		final ReportWorklist unreported = new ReportWorklist();
		SwingUtilities.invokeAndWait(() -> {
			unreported.stuStatus = "";
			unreported.rtf = new ReportTranscriptionForm(h);
			type(unreported.rtf, "No abnormality.");
			// The report is verified straight from the unreported list, without an interim step.
			unreported.actionPerformed(new ActionEvent(unreported.rtf, 0, "reportstatus=VERIFIED"));
		});
		unreported.dispose();
		// TRIM strips any padding around the stored description before the comparison.
		assertEquals("verifying makes the report letter from Templates.library", "Report Letter",
			query("SELECT TRIM(SerDes) FROM SeriesLevel WHERE StuParent=? AND Modality='OT'"));

		final Shortcuts page = new Shortcuts();
		// "wl=reports" opens the reports list as the page's viewport view, which is then cast to
		// ReportedList.
		SwingUtilities.invokeAndWait(() -> page.actionPerformed(new ActionEvent(page, 0, "wl=reports")));
		final ReportedList reports = (ReportedList) page.getViewport().getView();
		final PatientTree tree = reports.ppwl.getTree();
		final TreePath[] exam = new TreePath[1];
		// Polls up to 100 times, 100 ms apart, on the event thread, for a row whose label contains
		// the pid.
		for (int i = 0; i < 100 && exam[0] == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (int r = 0; r < tree.getRowCount(); r++)
					if (tree.getPathForRow(r).getLastPathComponent().toString().contains(pid)) exam[0] = tree.getPathForRow(r);
			});
		}
		assertNotNull("today's reported exam is listed", exam[0]);
		// what a double-click on the exam hands the list
		SwingUtilities.invokeAndWait(() -> {
			tree.setSelectionPath(exam[0]);
			// "display" is the command a double-click on the exam sends.
			tree.actionPerformed(new ActionEvent(tree, 0, "display"));
		});
		boolean shown = false;
		// Any text field of the list holding the typed impression counts as the letter being
		// shown.
		for (JTextField f : ComponentFinder.find(reports, JTextField.class))
			shown |= f.getText().contains("No abnormality.");
		assertTrue("the report letter holds the report", shown);
		SwingUtilities.invokeAndWait(() -> reports.dispose());
		// The default PACS and the added data source are removed again after the checks.
		NCaseUI.removeProperty("DefaultPacsService");
		NCaseUI.removeDataSource(pacs);
	}
}
