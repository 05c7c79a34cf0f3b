/*
 * Checks the organisation tree that backs the referrer forms, against the RIS database named in
 * the server settings. setUp skips headless runs, loads those settings, gets the RIS connection
 * and deletes any leftover test rows; the same cleanup runs after each test. Tests either write
 * NACS CSV files, some zipped, into a temporary folder and import them after loading the tree from
 * the RIS, or insert rows straight into the RIS tables and load the tree from them. Both loads
 * finish asynchronously, so each is followed by an Ends listener that waits for the end event
 * before the assertions read the tree and the tables.
 */
package ncase.swing;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import ncase.query.QueryFactory;
import ncase.tree.RisListModel;
import ncase.util.GPInfo;
import ncase.util.NCaseUI;
import ncase.util.SiteInfo;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The organisation tree of the referrer forms: loading a NACS file set, and loading the tree back
 * from the RIS tables. Needs a display (the tree is a Swing component) and the RIS database, as
 * the server's settings name it.
 */
public class OrganizationTreeTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stays null when setUp stops before getting the connection; the cleanup checks for that.
	 */
	private RisListModel ris;

	@Before
	public void setUp() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		Locale.setDefault(Locale.UK); // the NHS branch is shown in the UK
		// The settings file is loaded before the RIS connection is requested, and the test expects
		// that connection to come from these settings.
		new NCaseUI("file:" + new File("server/server.txt").getAbsolutePath());
		ris = QueryFactory.getRisConnection();
		// Cleaning before each test removes rows that an earlier, interrupted run may have left
		// behind, so the inserts that follow do not clash.
		clean();
	}

	@After
	public void clean() throws Exception {
		// JUnit still runs the cleanup when setUp skips for a headless run, and in that case there
		// is no connection.
		if (ris == null) return;
		// These deletes cover every code that any test here inserts or imports.
		ris.doEncapsulatedUpdate("DELETE FROM OrgTable WHERE Code IN ('Q30','Q99','Q31','5QA','6A1','RTD','RTD01','TAC','P-LOCAL1')");
		ris.doEncapsulatedUpdate("DELETE FROM ReferGroupTable WHERE Code IN ('A81001','A81002')");
		ris.doEncapsulatedUpdate("DELETE FROM ReferTable WHERE Code='G8101011'");
	}

	@Test
	public void loadsNACSFilesIntoTheTreeAndTheRIS() throws Exception {
		File dir = tmp.getRoot();
		// The Q31 row has a close date in column 11, so it must stay out of the tree; W00 is
		// imported but never checked.
		zip(new File(dir, "eauth.zip"), "eauth.csv", org("Q30", "NORTH EAST SHA", "") + org("W00", "WALES", "")
			+ row("Q31", "CLOSED SHA", "", "", "X", "", "", "", "", "X1", "20060701", "20100101"));
		write(new File(dir, "epctcur.csv"), org("5QA", "NEWTOWN PCT", "Q30"));
		write(new File(dir, "ECT.csv"), org("TAC", "NEWTOWN CARE TRUST", "Q30"));
		// The health board's parent Q99 has no row of its own, yet the test expects 6A1 under a
		// Q99.lhbs group.
		write(new File(dir, "WLHB.csv"), org("6A1", "SOME LOCAL HEALTH BOARD", "Q99"));
		write(new File(dir, "ETR.csv"), org("RTD", "NEWTOWN HOSPITALS NHS TRUST", "Q30"));
		// Column 14 names the owning trust, so RTD01 is expected under RTD.hsp.
		write(new File(dir, "ETS.csv"), row("RTD01", "FREEMAN HOSPITAL", "", "Q30", "FREEMAN ROAD", "", "NEWTOWN", "", "", "NE7 7DN", "19990101", "", "", "", "RTD"));
		// In practice rows, column 14 names the owning code: both practices belong to 5QA. A81002
		// has a close date of 20090101 and is expected to be dropped.
		zip(new File(dir, "epraccur.zip"), "epraccur.csv",
			row("A81001", "THE DENSHAM SURGERY", "", "Q30", "THE HEALTH CENTRE", "", "NEWTOWN", "", "", "TS18 1HU", "19740401", "", "A", "", "5QA", "", "", "01642 672351")
			+ row("A81002", "CLOSED SURGERY", "", "Q30", "X", "", "", "", "", "X1", "19740401", "20090101", "C", "", "5QA", "", "", "0"));
		// The GP row's column 14 links it to practice A81001, which becomes its GroupParent in
		// ReferTable.
		write(new File(dir, "egpcur.csv"), row("G8101011", "DR A SMITH", "", "Q30", "THE HEALTH CENTRE", "", "NEWTOWN", "", "", "TS18 1HU", "19900101", "", "", "P", "A81001", "19900101", "", "01642 672351", "", ""));

		// as the referrer panel does: the tree is loaded from the RIS, then the files are imported
		OrganizationTree tree = new OrganizationTree(null);
		Ends ends = new Ends();
		// Both loads report their end through the listener rather than on return, so each is
		// awaited before the next one starts or the tree is read.
		tree.setRisListModel(ris, "'", ends);
		ends.await();
		ends = new Ends();
		tree.loadNACSFiles(dir.getPath(), ends);
		ends.await();

		assertParent(tree, "5QA", "Q30.pcts");
		assertParent(tree, "A81001", "5QA.gps");
		// Expanding the practices group after the import must not load A81001 a second time from
		// the RIS.
		expand(tree, "5QA.gps");
		assertEquals("opening the practices loads none twice", 1, tree.getTreeRoot("5QA.gps").getChildCount());
		assertParent(tree, "TAC", "Q30.cts");
		assertParent(tree, "6A1", "Q99.lhbs");
		assertParent(tree, "RTD01", "RTD.hsp");
		assertNull("a closed practice is left out", tree.getTreeRoot("A81002"));
		assertNull("a closed SHA is left out", tree.getTreeRoot("Q31"));
		// Each query returns one row of two columns joined by a space, so the import is expected
		// to store the owner type and the group code.
		assertEquals("NACS.PRACTICE 5QA", query("SELECT Owner,GroupName FROM ReferGroupTable WHERE Code='A81001'"));
		assertEquals("NACS.TRUST.SITE RTD", query("SELECT Owner,GroupName FROM OrgTable WHERE Code='RTD01'"));
		assertEquals("A81001 NACS.GP", query("SELECT GroupParent,Owner FROM ReferTable WHERE Code='G8101011'"));
	}

	@Test
	public void loadsTheTreeFromTheRISTables() throws Exception {
		// Each row ends with its owner type and parent code, the same fields that the NACS import
		// writes.
		ris.doEncapsulatedUpdate("INSERT INTO OrgTable VALUES ('Q30','NORTH EAST SHA','','','','','','',20260101,1,'NACS.SHA','NHS')");
		ris.doEncapsulatedUpdate("INSERT INTO OrgTable VALUES ('5QA','NEWTOWN PCT','','','','','','',20260101,1,'NACS.PCT','Q30')");
		ris.doEncapsulatedUpdate("INSERT INTO OrgTable VALUES ('TAC','NEWTOWN CARE TRUST','','','','','','',20260101,1,'NACS.CT','Q30')");
		ris.doEncapsulatedUpdate("INSERT INTO OrgTable VALUES ('RTD','NEWTOWN HOSPITALS','','','','','','',20260101,1,'NACS.TRUST','Q30')");
		ris.doEncapsulatedUpdate("INSERT INTO OrgTable VALUES ('RTD01','FREEMAN HOSPITAL','','','','','','',20260101,1,'NACS.TRUST.SITE','RTD')");
		ris.doEncapsulatedUpdate("INSERT INTO ReferGroupTable VALUES ('A81001','THE DENSHAM SURGERY','PRACTICE','','','','','','','','','5QA',20260101,1,'NACS.PRACTICE','5QA')");
		// A tree with a RIS connection is used only to add a local organisation under ALL; a
		// second tree without one is then loaded from the tables to show the addition was stored.
		OrganizationTree tree = new OrganizationTree(ris);
		tree.addOrg("P-LOCAL1", "MY IMAGING CENTRE", "SITE", new String[] {"1 ROAD", "", "TOWN", "", "", "AB1 2CD"}, "ALL");

		tree = new OrganizationTree(null);
		Ends ends = new Ends();
		tree.setRisListModel(ris, "'", ends);
		ends.await();

		assertTrue(tree.getChartLoaded());
		assertParent(tree, "5QA", "Q30.pcts");
		assertParent(tree, "TAC", "Q30.cts");
		assertParent(tree, "RTD", "Q30.trusts");
		assertParent(tree, "P-LOCAL1", "ALL");
		// The locally added organisation is expected to have type 0.
		assertEquals(0, tree.getTreeRoot("P-LOCAL1").getType());
		// practices and trust sites come when their group is opened
		assertNull(tree.getTreeRoot("A81001"));
		// Showing a referrer whose group is A81001 must load the practices of its PCT on demand,
		// putting A81001 under 5QA.gps.
		assertTrue(tree.makeReferrerVisible(new GPInfo("G8101011", "GP", "DR A SMITH", "A81001", "", "", "", "", "", "")));
		assertParent(tree, "A81001", "5QA.gps");
		// Expanding the trust's sites group is what loads RTD01.
		expand(tree, "RTD.hsp");
		assertParent(tree, "RTD01", "RTD.hsp");
	}

	@Test
	public void importingTheNACSFilesOverTheLoadedTreeAddsNoGroupTwice() throws Exception {
		ris.doEncapsulatedUpdate("INSERT INTO OrgTable VALUES ('Q30','NORTH EAST SHA','','','','','','',20260101,1,'NACS.SHA','NHS')");
		ris.doEncapsulatedUpdate("INSERT INTO OrgTable VALUES ('TAC','NEWTOWN CARE TRUST','','','','','','',20260101,1,'NACS.CT','Q30')");
		ris.doEncapsulatedUpdate("INSERT INTO OrgTable VALUES ('RTD','NEWTOWN HOSPITALS NHS TRUST','','','','','','',20260101,1,'NACS.TRUST','Q30')");
		File dir = tmp.getRoot();
		zip(new File(dir, "eauth.zip"), "eauth.csv", org("Q30", "NORTH EAST SHA", ""));
		write(new File(dir, "ECT.csv"), org("TAC", "NEWTOWN CARE TRUST", "Q30"));
		write(new File(dir, "ETR.csv"), org("RTD", "NEWTOWN HOSPITALS NHS TRUST", "Q30"));

		OrganizationTree tree = new OrganizationTree(null);
		Ends ends = new Ends();
		tree.setRisListModel(ris, "'", ends);
		ends.await();
		ends = new Ends();
		tree.loadNACSFiles(dir.getPath(), ends);
		ends.await();

		// the trust keeps its four site groups, the care trust its one practices group
		assertEquals(4, tree.getTreeRoot("RTD").getChildCount());
		assertEquals(1, tree.getTreeRoot("TAC").getChildCount());
	}

	private static void assertParent(OrganizationTree tree, String code, String parent) {
		// Group nodes carry codes such as Q30.pcts, so each assertion names the group node
		// directly above the organisation.
		OrganizationTree.OrgTreeNode node = tree.getTreeRoot(code);
		assertNotNull(code + " is in the tree", node);
		assertEquals(parent, ((OrganizationTree.OrgTreeNode) node.getParent()).getCode());
	}

	private static void expand(OrganizationTree tree, String code) {
		// Relies on the tree panel's first child being a scroll pane whose view is the JTree.
		JTree view = (JTree) ((JScrollPane) tree.getComponent(0)).getViewport().getView();
		view.expandPath(new TreePath(tree.getTreeRoot(code).getPath()));
	}

	private String query(String sql) throws Exception {
		// Only the first row is read, and its first two columns are returned separated by a space.
		String[] row = (String[]) ris.doEncapsulatedQuery(sql).get(0);
		return row[0] + " " + row[1];
	}

	/** Waits for the event that ends a load. */
	private static class Ends implements OrgTreeListener {
		/**
		 * volatile, because the thread that delivers the end event may differ from the test thread
		 * that polls it.
		 */
		private volatile boolean done;
		/**
		 * Only events of type 2 are counted as the end of a load; other events are ignored.
		 */
		public void organizationUpdate(OrgTreeEvent e) { if (e.getEventType() == 2) done = true; }
		public void gpsDeleted(SiteInfo site, int n) {}
		public void gpsAdded(SiteInfo site, int n) {}
		void await() throws InterruptedException {
			// Waits at most 300 rounds of 100 ms, about 30 seconds, before failing.
			for (int i = 0; i < 300 && !done; i++) Thread.sleep(100);
			assertTrue("the load ended", done);
		}
	}

	// NACS files: quoted fields, the address in columns 4-9, the close date in column 11
	private static String org(String code, String name, String parent) {
		// Gives a fixed address and postcode, an open date in column 10 and an empty close date.
		return row(code, name, "", parent, "1 HIGH STREET", "", "NEWTOWN", "", "", "NE1 1AA", "20060701", "");
	}

	private static String row(String... fields) {
		StringBuilder line = new StringBuilder();
		// Always writes exactly 27 quoted, comma-separated fields. Missing ones are padded with
		// empty quotes and any beyond 27 are dropped, so row("A","B") gives "A","B" followed by 25
		// empty fields.
		for (int i = 0; i < 27; i++) line.append(i > 0 ? "," : "").append('"').append(i < fields.length ? fields[i] : "").append('"');
		return line.append("\r\n").toString();
	}

	private static void write(File f, String text) throws Exception {
		try (FileWriter w = new FileWriter(f)) { w.write(text); }
	}

	private static void zip(File f, String entry, String text) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.putNextEntry(new ZipEntry(entry));
			// Each archive holds a single entry, the CSV text encoded with the platform default
			// charset.
			z.write(text.getBytes());
		}
	}
}
