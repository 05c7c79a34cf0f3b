package ncase.swing;

import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Date;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.SiteInfo;
import ncase.util.StringUtil;

public class OrganizationTree 
	extends JPanel 
	implements MouseListener, ActionListener, CellEditorListener
{
    /** A Tree Of Organisations SHAs etc roles and now careproviders */

	/** Escape used for apostrophes in SQL strings */
	private String apoEscape = "'";

	/** Identify database.  Null means no DB access. */
	private RisListModel theris;

	private OrgTree otree;

	/** Pass on edit changes (new name) to listener */
	private OrgTreeListener theListener = null;

	/** Get next Unique Number to use in Patient Context to ensure a
	 * consistent patientUID even if the patient is not yet scanned.
	 * If no RIS number is available then use the ID
	 *  derived from the DicomDict utility method.
	 */

	public String getUniqueOrgID()
	{
		// The fallback ID is passed on and used only when no RIS number is available.
		String upn = DicomDict.uniquePatientID(this);
		upn = getEnterpriseUniqueNumber(upn);
		// Only the last eight characters are kept, so "1234567890" becomes the prefix plus
		// "34567890".
		if (upn.length() > 8) {
			return NCaseUI.getString("Place.prefix", "P-") + upn.substring(upn.length() - 8);
		} else {
			return NCaseUI.getString("Place.prefix", "P-") + upn;
		}
	}

	public String getEnterpriseUniqueNumber(String def)
	{
		if (theris == null) {
			return def; // No RIS
		}
		int unique = theris.getNextRisNumber();
		// A negative number means the RIS has none to give, so the fallback is returned.
		if (unique >= 0) {
			return "" + unique;
		} else {
			return def; // no number available
		}
	}

	public void editingStopped(ChangeEvent ev) 
	{
		TreePath selPath = getSelectionPath();
		if (selPath == null)
			return;
		OrgTreeNode onode = (OrgTreeNode) selPath.getLastPathComponent();
		OrgTreeRenderer cellRndr = (OrgTreeRenderer) ev.getSource();
		String newName = (String) cellRndr.getCellEditorValue();
		SiteInfo oinfo = onode.getInfo();
		oinfo.name = newName;
		try {
			updateOrgName(oinfo);
			onode.setInfo(oinfo);
			((DefaultTreeModel) otree.getModel()).reload(onode);
			if (theListener != null) {
				// The edited name is written to the database before the node and listeners see it;
				// if updateOrgName throws, the node keeps the new name in oinfo but the model is
				// not reloaded and no event is sent.
				theListener.organizationUpdate(
					new OrgTreeEvent(this, 2, oinfo));
			}
		} catch(Exception sqlException) {
			sqlException.printStackTrace();
		}
	}

	/** Update database name for the site code.
	 */
	private void updateOrgName(SiteInfo oinfo) 
		throws QueryException
	{
		if (null == theris) {
			throw new QueryException("updateOrgName:No RIS");
		}
		String sqlUpdate;
		// Site types 3 and 10 are kept in ReferGroupTable; all other types are kept in OrgTable.
		if (oinfo.siteType == 3
			|| oinfo.siteType == 10) {
			sqlUpdate = 
				"UPDATE ReferGroupTable SET Name='"
				+ StringUtil.getEscString(oinfo.name, apoEscape)
				+ "' WHERE Code='"
				+ StringUtil.getEscString(oinfo.code, apoEscape)
				+ "'";
		} else {
			sqlUpdate = 
				"UPDATE OrgTable SET Name='"
				+ StringUtil.getEscString(oinfo.name, apoEscape)
				+ "' WHERE Code='"
				+ StringUtil.getEscString(oinfo.code, apoEscape)
				+ "'";
		}
		theris.doEncapsulatedUpdate(sqlUpdate);
		// EntityTable rows carry the organisation name by location code, so they are renamed with
		// it.
		sqlUpdate = 
			"UPDATE EntityTable SET Organization='"
			+ StringUtil.getEscString(oinfo.name, apoEscape)
			+ "' WHERE Location='"
			+ StringUtil.getEscString(oinfo.code, apoEscape)
			+ "'";
		theris.doEncapsulatedUpdate(sqlUpdate);
	}

	public void editingCanceled(ChangeEvent ev) 
	{
	}

	public void expandAll(boolean expand) {
		otree.expandAll(expand);
	}

	/**
	 * the nested Organization Tree Parser thread - extracts from the NACS files
	 * and annouces newly found items to OrgTreeListener. Also updates 
	 * and existing entries in the OrgTable.
	 */
	protected class NACSParser extends Thread
	{
		/** Root of file structure for the NACS csv/zip files */
		private String nacsRoot;

		/** Allow abort of parse for faster exit */
		private boolean aborted;

		/** Chart for display */
		private OrganizationTree chart;

		/** Target for info */
		private OrgTreeListener ears;

		/** to help with clean up on finish */
		private long startAt;

		/** database connection */
		private RisListModel ris;

		public NACSParser(
			String nacsCdRoot, 
			OrganizationTree tree,
			RisListModel ris,
			OrgTreeListener listener)
		{
			super("NACS CD Parser");

			aborted = false;

			nacsRoot = nacsCdRoot;
			chart = tree;
			this.ris = ris;
			ears = listener;

		}

		/**
		 * Only sets a flag; the parser notices it at the next line read or between stages.
		 */
		public void abortLoad() {
			aborted = true;
		}

		protected void isAborted() {
			System.out.println(
				"NACS parser aborted at " + (new Date(startAt)));
		}

		public void run()
		{
			if (ris == null) {
				return; // need RIS to load to
			}
			startAt = System.currentTimeMillis();
			double starting = (double) startAt;
			System.out.println(
				"NACS parser started at " + (new Date(startAt)));

			// Every parse step hangs nodes under this root, so it is fetched once before any file
			// is read.
			OrgTreeNode rootnode = chart.getTreeRoot("NHS");

			// load EAUTH for SHAs SHA Welsh Health Board / LHBs etc
			String[] shas = parseSHAs(nacsRoot, ris, rootnode);
			// parseSHAs returns null when aborted, so this check must come before shas.length is
			// read.
			if (aborted)
			{
				isAborted(); return;
			}
			// An empty result here means no SHA lines were found; fall back to codes already in
			// the tree before inventing placeholder SHAs.
			if (shas.length == 0) {
				shas = chart.listCodes(rootnode);
			}
			if (shas.length == 0) {
				// 38 slots for codes Q01 to Q39 with Q29 skipped; each dummy SHA gets the same
				// PCT, trust and care trust group nodes that parseSHAs would create.
				shas = new String[38]; // add dummy SHAs 
				int b = 0;
				for (int a = 1; a < 40; a++) {
					if (a != 29) {
						String ci = a + "";
						if (ci.length() < 2) {
							ci = "0" + ci;
						}
						ci = "Q" + ci;
						shas[b++] = ci;
						SiteInfo si = new SiteInfo(ci, "SHA " + ci, 2,"");
						OrgTreeNode shaNode = new OrgTreeNode(OrganizationTree.this,si);
						rootnode.add(shaNode);
						SiteInfo pctI = new SiteInfo(ci + ".pcts", "PCTs", 99,"");
						OrgTreeNode pctNode = new OrgTreeNode(OrganizationTree.this,pctI);
						shaNode.add(pctNode);
						SiteInfo trustI = new SiteInfo(ci + ".trusts", "NHS Trusts", 99,"");
						OrgTreeNode trustNode = new OrgTreeNode(OrganizationTree.this,trustI);
						shaNode.add(trustNode);
						SiteInfo ctI = new SiteInfo(ci + ".cts", "Care Trusts", 99,"");
						OrgTreeNode ctNode = new OrgTreeNode(OrganizationTree.this,ctI);
						shaNode.add(ctNode);
					}
				}
			}

			// load EPCT for PCT trusts etc
			parsePCTs(nacsRoot, ris, rootnode);
			// Each stage is followed by an abort check so a cancelled load stops between files
			// without running the stale-row cleanup that follows.
			if (aborted)
			{
				isAborted(); return;
				}

			// load WELSH for LHBs etc
			OrgTreeNode Q99Node = chart.getTreeRoot("Q99.lhbs");
			// Q99 Welsh Health Board / LHBs etc
			if (Q99Node != null) {
				parseWelshLHBs(nacsRoot, ris, Q99Node, "Q99");
			}
			if (aborted)
			{
				isAborted(); return;
				}

			// load ETRUST for Trusts
			parseTrusts(nacsRoot, ris, rootnode);
			if (aborted)
			{
				isAborted(); return;
				}

			// load EPCT for trusts re CTs
			parseCTs(nacsRoot, ris, rootnode);
			if (aborted)
			{
				isAborted(); return;
				}

			// load EPRACCUR for practices
			parsePractices(nacsRoot, ris, rootnode);
			if (aborted)
			{
				isAborted(); return;
				}

			// load ETR or TRUST for trust sites
			parseTrustSites(nacsRoot, ris, rootnode);
			if (aborted)
			{
				isAborted(); return;
				}
			// Get egpcur GP list and add to database 
			parseGPs(nacsRoot, ris, chart);

			// note finish time 
			double finishing = (double) System.currentTimeMillis();
			double elapsed = (finishing - starting) / 1000.0;
			System.out.println(
				"NACS parser has finished in " + elapsed + " Secs");

			// remove out of date (previous load) entries
			String todayDate = NCaseUI.getNormalizedDate(new Date(startAt));
			String nowTime = NCaseUI.getNormalizedTime(new Date(startAt));
			// Rows from this load carry InsertDate/InsertTime at or after startAt, so deleting
			// only earlier stamps drops entries that the current NACS files no longer list while
			// keeping everything just written.
			try {
				String sql =
					"DELETE FROM OrgTable WHERE ( Owner='' OR Owner LIKE 'NACS.%' ) AND ( InsertDate<"
					+ todayDate
					+ " OR ( InsertDate="
					+ todayDate
					+ " AND InsertTime < "
					+ nowTime
					+ ") )";
				int changed = ris.doEncapsulatedUpdate(sql);
				System.out.println(
					"NACS parser removed "
						+ changed
						+ " Organizations");
			} catch (Exception cleanEx) {
				NCaseUI.trace(
					"OrganizationTree",
					"clean db OrgTable:" + cleanEx,
					3);
			}
			try {
				String sql =
					"DELETE FROM ReferGroupTable WHERE ( Owner='' OR Owner LIKE 'NACS.%' ) AND ( InsertDate<"
					+ todayDate
					+ " OR ( InsertDate="
					+ todayDate
					+ " AND InsertTime < "
					+ nowTime
					+ ") )";
				int changed = ris.doEncapsulatedUpdate(sql);
				System.out.println(
					"NACS parser removed "
						+ changed
						+ " Practices");
			} catch (Exception cleanEx) {
				NCaseUI.trace(
					"OrganizationTree",
					"clean db ReferGroupTable:" + cleanEx,
					3);
			}
			// ReferTable rows are stamped in parseGPs with the raw millisecond count as
			// InsertTime, so this cleanup compares against starting instead of the normalized date
			// and time used for the other tables.
			try {
				String sql =
					"DELETE FROM ReferTable WHERE ( Owner='' OR Owner LIKE 'NACS.%' ) AND InsertTime<"
					+ (double) starting;
				int changed = ris.doEncapsulatedUpdate(sql);
				System.out.println(
					"NACS parser removed "
						+ changed
						+ " Referrers");
			} catch (Exception cleanEx) {
				NCaseUI.trace(
					"OrganizationTree",
					"clean db ReferTable:" + cleanEx,
					3);
			}
			((DefaultTreeModel) chart.getModel()).reload(OrganizationTree.this.rootNode);
			if (ears != null) {
				ears.organizationUpdate(
					new OrgTreeEvent(this, 2, null));
			}
		}

		// eauth.csv: code 0, name 1, address lines and postcode in columns 4-9,
		// target date in column 11
		private String[] parseSHAs(
			String nacsRoot,
			RisListModel ris,
			OrgTreeNode rootnode)
		{
			File rootdir = new File(nacsRoot, "ocsissue");
			File datadir = new File(rootdir, "data");
			File eauth = new File(datadir, "eauth.zip");
			if (!eauth.exists()) {
				eauth = new File(nacsRoot, "eauth.zip");
				if (!eauth.exists()) {
					eauth = new File(nacsRoot, "EAUTH.csv");
				}
			}
			ZippedCSVList eauths =
				new ZippedCSVList(
					eauth,
					"EAUTH.csv");
			Vector codes = new Vector();

			String[] sha;
			while ((sha = eauths.getNextLine()) != null) {
				if (aborted) {
					return null;
				}
				// Only SHA codes starting with Q, plus W00 and YAF, are kept; lines with fewer
				// than two columns are skipped.
				if (sha.length < 2 || 
						(sha[0].startsWith("Q")==false && "W00".equals(sha[0])==false && "YAF".equals(sha[0])==false)) {
					continue;
				}
				String code = sha[0];
				String name = sha[1];
				// W00 is stored under Q99 with a fixed name so the Welsh branch has a known code.
				if ("W00".equals(code)) {
					code = "Q99";
					name = "Welsh Health Authority";
				}
				// A target date of six or more characters marks the authority as closed, so it is
				// neither added nor refreshed.
				if (sha.length >= 12 && sha[11].length() >= 6) {
					continue; // target date has been set so deleted
				}
				OrgTreeNode shaNode = findNode(rootnode, code);

				String groups = "";
				// Address columns 4 to 9 that are present and non-blank are joined with commas, so
				// a line with only columns 4 and 9 filled gives "a,pc".
				for (int a = 4; a <= 9; a++) {
					if (sha.length <= a) {
						continue; // line shorter than expected
					}
					if (sha[a].trim().length() < 1) {
						continue;
					}
					if (groups.length() > 0) {
						groups = groups + ",";
					}
					groups = groups + sha[a];
				}
				SiteInfo si =
					new SiteInfo(code, name, 2,groups);

				// a new SHA gets its group nodes; si ends up as the last group added
				if (shaNode == null) {
					shaNode = new OrgTreeNode(OrganizationTree.this,si);
					rootnode.add(shaNode);
					if ("Q99".equals(code)) {
					SiteInfo lhbI =
						new SiteInfo(
							code + ".lhbs",
							"Local Health Boards",
							99,
							groups);
					OrgTreeNode lhbsNode = new OrgTreeNode(OrganizationTree.this,lhbI);
					shaNode.add(lhbsNode);
					si =
						new SiteInfo(
							code + ".trusts",
							"NHS Trusts",
							99,
							groups);
					OrgTreeNode trustNode = new OrgTreeNode(OrganizationTree.this,si);
					shaNode.add(trustNode);
					
					
					} else {
					SiteInfo pctI =
						new SiteInfo(code + ".pcts", "PCTs", 99,groups);
					OrgTreeNode pctNode = new OrgTreeNode(OrganizationTree.this,pctI);
					shaNode.add(pctNode);
					SiteInfo trustI =
						new SiteInfo(code + ".trusts", "NHS Trusts", 99,groups);
					OrgTreeNode trustNode = new OrgTreeNode(OrganizationTree.this,trustI);
					shaNode.add(trustNode);
					si =
						new SiteInfo(code + ".cts", "Care Trusts", 99,groups);
					OrgTreeNode ctNode = new OrgTreeNode(OrganizationTree.this,si);
					shaNode.add(ctNode);
					}
				} else {
					shaNode.setInfo(si);
				}

				codes.addElement(code);
				if (ears != null)
					ears.organizationUpdate(
						new OrgTreeEvent(this, 0, si));

				// add to OrgTable
				Date now = new Date(System.currentTimeMillis());
				// The update is tried first and the insert only when no row matched, so reloading
				// the same file refreshes rows instead of duplicating them; sha[4] to sha[9] are
				// read directly, so a line shorter than ten columns throws here and is only
				// logged.
				try {
					String sqlUpdate =
						"UPDATE OrgTable SET Name='"
							+ StringUtil.getEscString(name, apoEscape)
							+ "',Addr_01='"
							+ StringUtil.getEscString(sha[4], apoEscape)
							+ "',Addr_02='"
							+ StringUtil.getEscString(sha[5], apoEscape)
							+ "',Addr_03='"
							+ StringUtil.getEscString(sha[6], apoEscape)
							+ "',Addr_04='"
							+ StringUtil.getEscString(sha[7], apoEscape)
							+ "',Addr_05='"
							+ StringUtil.getEscString(sha[8], apoEscape)
							+ "',Postcode='"
							+ StringUtil.getEscString(sha[9], apoEscape)
							+ "',InsertDate="
							+ NCaseUI.getNormalizedDate(now)
							+ ",InsertTime="
							+ NCaseUI.getNormalizedTime(now)
							+ ","
							+ "Owner='NACS.SHA',GroupName='NHS'"
							+ " WHERE Code='"
							+ StringUtil.getEscString(code, apoEscape)
							+ "'";
					int changes = ris.doEncapsulatedUpdate(sqlUpdate, true);
					if (changes < 1) {
						String sqlInsert =
							"INSERT into OrgTable Values('"
								+ StringUtil.getEscString(code, apoEscape)
								+ "','"
								+ StringUtil.getEscString(name, apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[4], apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[5], apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[6], apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[7], apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[8], apoEscape)
								+ "','"
								+ StringUtil.getEscString(sha[9], apoEscape)
								+ "',"
								+ NCaseUI.getNormalizedDate(now)
								+ ","
								+ NCaseUI.getNormalizedTime(now)
								+ ","
								+ "'NACS.SHA','NHS')";
						ris.doEncapsulatedUpdate(sqlInsert,true);
					}

				} catch (Exception sqlEx) {
					sqlEx.printStackTrace();
				}
			}
			// Closes the channel that the updates passed true to, after all lines are processed;
			// an abort returns before reaching this.
			ris.closeEncapsulationChannel();
			// collect the SHA codes found
			String[] shaList = new String[codes.size()];
			for (int a = 0; a < shaList.length; a++) {
				shaList[a] = (String) codes.elementAt(a);
			}
			return shaList;
		}

		// egpcur.csv: GP code 0, name 1, address lines and postcode 4-9,
		// status 13, practice 14, dates 15-16, phone 17
		private void parseGPs(
			String nacsRoot,
			RisListModel ris,
			OrganizationTree tree)
		{
			File rootdir = new File(nacsRoot, "ocsissue");
			File datadir = new File(rootdir, "data");
			File eauth = new File(datadir, "egpcur.zip");
			if (!eauth.exists()) {
				eauth = new File(nacsRoot, "egpcur.zip");
				if (!eauth.exists()) {
					eauth = new File(nacsRoot, "egpcur.csv");
				}
			}
			ZippedCSVList eauths =
				new ZippedCSVList(eauth, "egpcur.csv");
			Vector codes = new Vector();
			int cnt = 0;
			int upd = 0;
			int def = 0;
			String[] gpList;
			while ((gpList = eauths.getNextLine()) != null) {
				if (aborted)
					return;
				// Column 17 is the last one read, but lines under 20 columns are dropped.
				if (gpList.length < 20) {
					continue; // skip incomplete lines
				}
				String status = gpList[13];
				// A six-character end date already in the past is appended to the status as "-D"
				// plus the date, so the GP stays listed but marked ended.
				if (gpList[16].length() >= 6) {
					long now = System.currentTimeMillis();
					if (DateUtil.convertDicomDateToSystemTime(gpList[16]) < now) {
						status = status + "-D" + gpList[16];
					}
				}
				double aNow = System.currentTimeMillis();
				SiteInfo si = null;
				OrgTreeNode practiceNode = null;
				String practice = gpList[14];
				String pracOrg = "UNKNOWN";
				practiceNode = tree.getTreeRoot(practice);
				if (practiceNode != null) {
					// The practice's grandparent node is taken as its organisation; if that walk
					// fails, the parent's info is used and pracOrg stays UNKNOWN.
					try {
						OrgTreeNode orgp =
							(OrgTreeNode) practiceNode.getParent().getParent();
						si = orgp.getInfo();
						pracOrg = si.code;
						si = practiceNode.getInfo();
					} catch (Exception ex) {
						OrgTreeNode prac =
							(OrgTreeNode) practiceNode.getParent();
						if (prac != null) {
							si = prac.getInfo();
						}
					}
				}
				// A practice not in the tree still gets a type 3 placeholder so listeners receive
				// a site.
				if (si == null) {
					si =
						new SiteInfo(
							practice,
							"PRACTICE " + practice,
							3,
							"");
				}
				// An effective date that does not normalize is stored as 0.
				String eff = NCaseUI.getNormalizedDate(gpList[15], null);
				if (!NCaseUI.isNormalizedDate(eff))
					eff = "0";
				String doWhat = "";
				try {
					doWhat =
						"UPDATE ReferTable SET Name='"
							+ StringUtil.getEscString(gpList[1], apoEscape)
							+ "',Type='GP',"
							+ "Addr_01='"
							+ StringUtil.getEscString(gpList[4], apoEscape)
							+ "',"
							+ "Addr_02='"
							+ StringUtil.getEscString(gpList[5], apoEscape)
							+ "',"
							+ "Addr_03='"
							+ StringUtil.getEscString(gpList[6], apoEscape)
							+ "',"
							+ "Addr_04='"
							+ StringUtil.getEscString(gpList[7], apoEscape)
							+ "',"
							+ "Addr_05='"
							+ StringUtil.getEscString(gpList[8], apoEscape)
							+ "',"
							+ "Postcode='"
							+ StringUtil.getEscString(gpList[9], apoEscape)
							+ "',"
							+ "Phones='"
							+ StringUtil.getEscString(gpList[17], apoEscape)
							+ "',"
							+ "Status='"
							+ StringUtil.getEscString(status, apoEscape)
							+ "',"
							+ "GroupParent='"
							+ StringUtil.getEscString(practice, apoEscape)
							+ "',"
							+ "OrgParent='"
							+ StringUtil.getEscString(pracOrg, apoEscape)
							+ "',"
							+ "InsertDate="
							+ eff
							+ ",InsertTime="
							+ aNow
							+ ","
							+ "Owner='NACS.GP',GroupName='"
							+ StringUtil.getEscString(pracOrg, apoEscape)
							+ "."
							+ StringUtil.getEscString(practice, apoEscape)
							+ "'"
							+ " WHERE Code='"
							+ StringUtil.getEscString(gpList[0], apoEscape)
							+ "'";
					// As for SHAs, update first and insert only when nothing matched; upd counts
					// refreshed GPs and cnt inserted ones.
					int changes = ris.doEncapsulatedUpdate(doWhat, true);
					if (changes > 0) {
						upd++;
						if (ears != null) {
							ears.gpsAdded(si, 1);
						}
					} else {
						String sqlInsert =
							"INSERT into ReferTable Values('"
								+ StringUtil.getEscString(gpList[0], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[1], apoEscape)
								+ "','GP','"
								+ StringUtil.getEscString(gpList[4], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[5], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[6], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[7], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[8], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[9], apoEscape)
								+ "','"
								+ StringUtil.getEscString(gpList[17], apoEscape)
								+ "','"
								+ StringUtil.getEscString(status, apoEscape)
								+ "','"
								+ StringUtil.getEscString(practice, apoEscape)
								+ "','"
								+ StringUtil.getEscString(pracOrg, apoEscape)
								+ "',"
								+ eff
								+ ","
								+ aNow
								+ ","
								+ "'NACS.GP','"
								+ StringUtil.getEscString(pracOrg, apoEscape)
								+ "."
								+ StringUtil.getEscString(practice, apoEscape)
								+ "')";
						// Kept in doWhat so a failure message shows the statement that actually
						// failed.
						doWhat = sqlInsert;
						changes = ris.doEncapsulatedUpdate(sqlInsert, true);
						if (changes > 0) {
							cnt++;
						}
						if (ears != null) {
							ears.gpsAdded(si, 1);
						}
					}
				} catch (Exception sqlEx) {
					System.out.println(
						"loadGPs failed: "
							+ sqlEx
							+ " <"
							+ doWhat
							+ ">");
				}
			}
			ris.closeEncapsulationChannel();
		}
	}

}
