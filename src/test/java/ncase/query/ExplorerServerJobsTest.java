package ncase.query;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import ncase.dicom.DicomServiceManager;
import ncase.dicom.ServerFixture;
import ncase.swing.ComponentFinder;
import ncase.swing.QueryTree;
import ncase.swing.ViewerTest;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DataSource;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomUID;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The explorer's jobs on the project's own server: C-FIND, C-MOVE to view, C-GET, send to and
 * move to another AE, edit, delete, SQL PACS, the PJ RIS and the HL7 RIS with its merge.
 */
public class ExplorerServerJobsTest {
	static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	static String pacs;

	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
		pacs = "dicom://127.0.0.1:"+ServerFixture.dicomPort+"/PJ_SCP/QSCU";
		NCaseUI.addProperty("DicomCache.port", ""+ServerFixture.freePort());
		NCaseUI.addProperty("ARCHIVE.HostPort", "127.0.0.1:"+ServerFixture.dicomPort);
	}

	/** A study of n images (one series) for the patient, stored by the calling AE. */
	static String store(String pid, int n) throws Exception {
		return store(pid, n, null);
	}

	/** The tags are pairs of key and value put into each image. */
	public static String store(String pid, int n, String date, String... tags) throws Exception {
		String study = null, series = null;
		for (int i = 0; i < n; i++) {
			DicomFile df = new DicomFile(true, new File("src/test/resources/ncase/dicom/sc.dcm").getPath());
			if (study == null) {
				study = DicomDict.uniqueInstanceID(df);
				series = DicomDict.uniqueInstanceID(df);
			}
			df.put("[0x0020][0x000d]", study);
			df.put("[0x0020][0x000e]", series);
			df.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(df));
			df.put("[0x0010][0x0020]", pid);
			if (date != null)
				df.put("[0x0008][0x0020]", date);
			for (int t = 0; t < tags.length; t += 2) {
				df.put(tags[t], tags[t+1]);
				df.remove(tags[t]+".raw"); // else a name is sent as the file held it
			}
			df.dontKeepIOD();
			DicomServiceManager dsm = new DicomServiceManager(new Socket("127.0.0.1", ServerFixture.dicomPort), false);
			dsm.doStore(df, "QSCU", "PJ_SCP");
			dsm.dispose();
		}
		return study;
	}

	static DicomStudyRootList find(String url, String pid) throws Exception {
		return find(url, null, pid);
	}

	static DicomStudyRootList find(String url, String name, String pid) throws Exception {
		DicomStudyRootList l = new DicomStudyRootList(url);
		if (name != null)
			l.setParameter("[0x0010][0x0010]", name);
		l.setParameter("[0x0010][0x0020]", pid);
		l.doQuery(url);
		return l;
	}

	@Test
	public void findThenMoveTheStudyToTheExplorersListener() throws Exception {
		String study = store("QM"+RUN, 3);
		DicomStudyRootList studies = find(pacs, "QM"+RUN);
		assertEquals(1, studies.size());
		// what cMoveFiles does: one listener for one association, the move names it
		File root = java.nio.file.Files.createTempDirectory("qmove").toFile();
		int port = ServerFixture.freePort();
		DicomListModel.ServerInstance si = new DicomListModel.ServerInstance(studies, port, 60000);
		si.setStudyRoot(root.getPath());
		si.start();
		for (int i = 0; i < 50 && !si.getServiceRunning(); i++)
			Thread.sleep(100);
		DicomServiceManager dsm = studies.openAssociation(DicomUID.STUDY_MOVE, false);
		dsm.move("QM"+RUN, study, null, null, "QSCU", false, port, null);
		dsm.readServiceObject();
		si.getService().join(5000);
		si.closeService();
		studies.closeAssociation();
		assertEquals("every image of the study on the one association", 3, count(root));
	}

	/** A series, then the whole study of two series (the explorer's study load), from a Dicom source with the proxy. */
	@Test
	public void patientRootGetThroughTheProxy() throws Exception {
		store("QG"+RUN, 1, null, "[0x0020][0x000d]", store("QG"+RUN, 1));
		DataSource ds = new DataSource();
		ds.type = "Dicom";
		ds.queryString = pacs;
		ds.isProxy = true;
		QueryListModel patients = QueryFactory.createQuery(ds);
		patients.setParameter("[0x0010][0x0020]", "QG"+RUN);
		patients.doQuery();
		QueryListModel studies = patients.getExpansionInstance((String)patients.elementAt(0));
		studies.doQuery();
		QueryListModel series = studies.getExpansionInstance((String)studies.elementAt(0));
		series.doQuery();
		DataFile[] df = series.getDataFiles(0, null);
		assertEquals(1, df.length);
		assertEquals("QG"+RUN, df[0].getString("[0x0010][0x0020]").trim());
		DataFile[] study = studies.getDataFiles(0, null);
		assertEquals(2, study.length);
		// a MAPS page started on the study reads it at its study path, the copy in the explorer's cache
		assertNotNull(study[1].getStudyURL());
		assertTrue(new File(study[1].path).exists());
	}

	@Test
	public void sendToAnotherAEAndMoveThereByName() throws Exception {
		String study = store("QS"+RUN, 1);
		DicomStudyRootList from = find(pacs, "QS"+RUN);
		DicomStudyRootList archive = new DicomStudyRootList("dicom://127.0.0.1:"+ServerFixture.dicomPort+"/ARCHIVE/QSCU");
		int before = count(new File(ServerFixture.data, "study/ARCHIVE"));
		DataFile[] df = from.getDataFiles(0, null);
		archive.store(df[0], "QSCU");
		assertEquals(before+1, count(new File(ServerFixture.data, "study/ARCHIVE")));
		// move to: the server looks the AE up in its settings
		DicomServiceManager dsm = new DicomServiceManager(new Socket("127.0.0.1", ServerFixture.dicomPort), false);
		ncase.dicom.DicomPDU pdu = new ncase.dicom.DicomPDU(1, "QSCU", "PJ_SCP");
		pdu.setAbstractSyntax(DicomUID.STUDY_MOVE);
		assertFalse(dsm.associate(pdu));
		dsm.move(null, study, null, null, "ARCHIVE", false, -1, null);
		dsm.readServiceObject();
		dsm.release();
		assertEquals(before+2, count(new File(ServerFixture.data, "study/ARCHIVE")));
	}

	/** Move to an AE that is down: the progress counts the failed images in the study's total. */
	@Test
	public void moveProgressKeepsTheStudysTotalWhenImagesFail() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		String study = store("QF"+RUN, 3);
		NCaseUI.addProperty("QDOWN.HostPort", "127.0.0.1:"+ServerFixture.freePort());
		CMoveProgress progress = new CMoveProgress(null, "C-Move", find(pacs, "QF"+RUN), "QF"+RUN, study, null, null, "QDOWN");
		progress.run();
		String moved = null;
		for (JLabel l : ComponentFinder.find(progress, JLabel.class))
			if (String.valueOf(l.getText()).startsWith("Moved"))
				moved = l.getText();
		assertEquals("Moved 0 of 3 (Warnings=0, Errors=2)", moved);
	}

	/**
	 * Move to.. > Local Database on a PACS study with the shipped settings: the Local Server started
	 * from Settings > Servers.. (desktop.txt's DicomService.port) takes the study that the server
	 * sends to the desktop's AE (server.txt's PJ_SCU.HostPort) and files it under that AE.
	 */
	@Test(timeout = 60000)
	public void moveToTheLocalDatabaseReachesTheStartedLocalServer() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		store("QL"+RUN, 1);
		String serverPort = NCaseUI.getString("DicomService.port");
		Properties shipped = new Properties();
		shipped.load(new FileReader("server/desktop.txt"));
		for (String key : shipped.stringPropertyNames())
			if (key.startsWith("datasource[0].") || key.equals("DicomCache.show") || key.equals("DicomService.port"))
				NCaseUI.addProperty(key, shipped.getProperty(key).replace(":11112/", ":"+ServerFixture.dicomPort+"/"));
		NCaseUI.resetDataSources();
		NCaseUI.removeService(ServerFixture.dicomPort); // the server's listener, in this JVM, is not the desktop's
		ServerOptions servers = ExplorerSelectionTest.find(new ExplorerOptions(null, "Settings", false), ServerOptions.class);
		OptionsDialogsTest.click(OptionsDialogsTest.button(servers, "start"));
		File local = new File(ServerFixture.data, "study/PJ_SCU");
		int before = count(local);
		try {
			ExplorerTool tool = ExplorerSourcesTest.explorer();
			boolean[] moved = {false};
			for (int i = 0; i < 200 && !moved[0]; i++, Thread.sleep(100))
				SwingUtilities.invokeAndWait(() -> { // the study found, selected and moved once its list is done
					QueryTree tree = null;
					TreePath study = null;
					for (QueryTree t : ComponentFinder.find(tool, QueryTree.class))
						for (int r = 0; r < t.getRowCount(); r++)
							if (t.getPathForRow(r).getLastPathComponent() instanceof PatientTreeNode
									&& t.getPathForRow(r).getLastPathComponent().toString().contains("QL"+RUN)) {
								tree = t;
								study = t.getPathForRow(r);
							}
					if (study == null || ((DicomListModel) ((PatientTreeNode) study.getLastPathComponent()).getListModel()).socket != null)
						return; // not listed yet, or its list still querying
					tree.setSelectionPath(study);
					Rectangle b = tree.getPathBounds(study);
					JPopupMenu menu = ComponentFinder.find(tool, QueryResultsStep.class).get(0).makeMenu(tree, b.x+20, b.y+b.height/2);
					ExplorerSourcesTest.item(menu, "moveto=PJ_SCU").doClick();
					moved[0] = true;
				});
			for (int i = 0; i < 300 && count(local) == before; i++)
				Thread.sleep(100);
			assertEquals(before+1, count(local));
		} finally {
			OptionsDialogsTest.click(OptionsDialogsTest.button(servers, "stop"));
			NCaseUI.addProperty("DicomService.port", serverPort);
		}
	}

	/** Clicks the button, then lays out the screen as it is shown. */
	static void click(java.awt.Container c, String command) throws Exception {
		for (AbstractButton b : ComponentFinder.find(c, AbstractButton.class))
			if (command.equals(b.getActionCommand()) && b.isEnabled()) {
				SwingUtilities.invokeAndWait(b::doClick);
				SwingUtilities.invokeAndWait(() -> ViewerTest.lay(c));
				SwingUtilities.invokeAndWait(() -> ViewerTest.lay(c));
				return;
			}
		fail("no "+command);
	}

	/** Key Objects > Save on a study open in the explorer adds a secondary capture series to it in the PACS. */
	@Test(timeout = 90000)
	public void keyObjectsSaveAddsACaptureSeriesToTheStudy() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		String study = store("QK"+RUN, 1);
		DicomFile df = new DicomFile(new File("src/test/resources/ncase/dicom/sc.dcm").getPath());
		df.put("[0x0020][0x000d]", study);
		df.put("[0x0010][0x0020]", "QK"+RUN);
		File f = File.createTempFile("study", ".dcm");
		f.deleteOnExit();
		Files.write(f.toPath(), df.serializeIOD(true, true, false));
		NCaseUI.addProperty("ChosenSubset.enabled", "true");
		NCaseUI.addProperty("ChosenSubset.path", pacs); // Key Objects are saved to this PACS
		try {
			ExplorerTool tool = ExplorerSourcesTest.explorer();
			ExplorerSourcesTest.open(tool, "Open=File", f);
			click(tool, "keyobject"); // the page with the screen grab, "Save as a Secondary Capture" ticked
			click(tool, "savesubset");
		} finally {
			NCaseUI.removeProperty("ChosenSubset.path");
		}
		DicomStudyRootList studies = find(pacs, "QK"+RUN);
		QueryListModel series = studies.getExpansionInstance((String)studies.elementAt(0));
		Vector<String> described = new Vector<String>();
		for (int i = 0; i < 100 && !described.contains("Key Objects"); i++) {
			Thread.sleep(200);
			series.doQuery();
			described.clear();
			for (int j = 0; j < series.size(); j++)
				described.add(series.getFields().getFieldValue((String)series.elementAt(j), "Series Description").trim());
		}
		assertTrue(described.toString(), described.contains("Key Objects"));
	}

	static int count(File dir) {
		int n = 0;
		File[] f = dir.listFiles();
		for (int i = 0; f != null && i < f.length; i++)
			n += f[i].isDirectory() ? count(f[i]) : f[i].getName().endsWith(".hd") ? 0 : 1;
		return n;
	}

	@Test
	public void editThenDeleteAsTheServersUser() throws Exception {
		store("QE"+RUN, 1);
		NCaseUI.setUser(NCaseUI.getString("DicomService.storageUser"), NCaseUI.getString("DicomService.storagePW"));
		DicomStudyRootList l = find(pacs, "QE"+RUN);
		String row = (String)l.elementAt(0);
		assertTrue(l.isDeletable(row));
		Hdr edit = new Hdr();
		edit.put("[0x0010][0x0010]", "EDITED^QUERY");
		l.editEntry("PATIENT", edit, row, false);
		for (int i = 0; i < 50 && find(pacs, "EDITED*", "QE"+RUN).size() == 0; i++)
			Thread.sleep(200);
		l = find(pacs, "QE"+RUN);
		assertEquals("EDITED^QUERY", l.getFields().getFieldValue((String)l.elementAt(0), "Patient Name").trim());
		l.deleteEntry((String)l.elementAt(0));
		assertEquals(0, find(pacs, "QE"+RUN).size());
	}

	@Test
	public void anEditedDescriptionKeepsItsColon() throws Exception {
		store("QC"+RUN, 1);
		NCaseUI.setUser(NCaseUI.getString("DicomService.storageUser"), NCaseUI.getString("DicomService.storagePW"));
		DicomStudyRootList l = find(pacs, "QC"+RUN);
		Hdr edit = new Hdr();
		edit.put("[0x0008][0x1030]", "CHEST: PA");
		l.editEntry("STUDY", edit, (String)l.elementAt(0), false);
		for (int i = 0; i < 50 && (l = find(pacs, "QC"+RUN)).getFields().getFieldValue((String)l.elementAt(0), "Study Description").indexOf("CHEST") < 0; i++)
			Thread.sleep(200);
		assertEquals("CHEST: PA", l.getFields().getFieldValue((String)l.elementAt(0), "Study Description").trim());
	}

	@Test
	public void sqlPacsAndPjRisListTheStoredPatient() throws Exception {
		store("QQ"+RUN, 1);
		String db = NCaseUI.getString("DicomService.db");
		String login = NCaseUI.getString("DicomService.storageUser")+":"+NCaseUI.getString("DicomService.storagePW");
		for (String[] s : new String[][] { { "SQL", db }, { "Ris", "pjris:"+db } }) {
			DataSource ds = new DataSource();
			ds.type = s[0];
			ds.queryString = s[1];
			ds.login = login;
			QueryListModel m = QueryFactory.createQuery(ds);
			m.setParameter("[0x0010][0x0020]", "QQ"+RUN);
			m.doQuery();
			assertEquals(s[0], 1, m.size());
		}
	}

	@Test
	public void hl7RisQueryAndPatientMerge() throws Exception {
		String url = "hl7://127.0.0.1:"+ServerFixture.hl7Port+"/PJ/RIS/TEST/EXPLORER";
		store("QA"+RUN, 1);
		store("QB"+RUN, 1);
		HL7PatientList list = new HL7PatientList(url);
		list.setParameter("[0x0010][0x0020]", "Q*"+RUN);
		list.doQuery(url);
		assertEquals(2, list.size());
		// the SQL prompt's path: SQL carried in HL7
		assertEquals(1, list.doEncapsulatedQuery("SELECT PatID FROM PatientLevel WHERE PatID='QB"+RUN+"'").size());
		// merge patients: the dialog keeps the first and sends an A18 for the second
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Vector patients = new Vector();
		for (int i = 0; i < 2; i++)
			patients.addElement(new Hdr(list.getFields().getAllFieldValues((String)list.elementAt(i), true)));
		String kept = ((Hdr)patients.elementAt(0)).getString("[0x0010][0x0020]").trim();
		String gone = ((Hdr)patients.elementAt(1)).getString("[0x0010][0x0020]").trim();
		MergePatientDialog merge = new MergePatientDialog(null, "Merge", patients, list);
		merge.run();
		merge.dispose();
		assertEquals(0, list.doEncapsulatedQuery("SELECT PatParent FROM StudyLevel WHERE PatParent='"+gone+"'").size());
		assertEquals(2, list.doEncapsulatedQuery("SELECT PatParent FROM StudyLevel WHERE PatParent='"+kept+"'").size());
	}
}
