package ncase.swing;

import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Date;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.event.CellEditorListener;

import ncase.tree.RisListModel;
import ncase.util.NCaseUI;
import ncase.util.SiteInfo;
import ncase.util.StringUtil;

public class OrganizationTree
extends JPanel
implements MouseListener, ActionListener, CellEditorListener
{
	/** Worker threads parse the zipped data sets */
	protected static class NACSParser
	extends Thread
	{
		private OrgTreeListener ears;
		private boolean aborted;

		private final OrganizationTree tree;


		private String[] parseTrusts(String topDir, RisListModel model, OrgTreeNode startNode)
		{
			long elapsedTime = System.currentTimeMillis();
			System.out.println("OrgTree load all Trusts...");
            int dbms = 0;

			File downloads = new File(topDir, "ocsissue");
			File downloadsData = new File(downloads, "data");
			File dataFile = new File(downloadsData, "etr.zip");
			if (!dataFile.exists()) {
				dataFile = new File(topDir, "etr.zip");
				if (!dataFile.exists())
					dataFile = new File(topDir, "ETR.csv");
			}

			ZippedCSVList zcsv = tree.new ZippedCSVList(dataFile, "ETR.csv");

			String[] siteData;
			String address;
			SiteInfo sysInfo;
			Vector tags = new Vector();
			while((siteData = zcsv.getNextLine()) != null) {
				if (aborted) return null;
				if (siteData.length < 4) continue; // skip incomplete records
				String site = siteData[3];

				if (siteData.length >= 12) {
					if (siteData[11].length() >= 6) continue; // skip flagged records
				}

				address = "";
				for (int i = 4 ; i <= 9 && siteData.length > i ; i++) {
					if (siteData[i].trim().length() < 1) continue;
					if (i > 4)
						address += ",";
					address += siteData[i];
				}
				sysInfo = new SiteInfo(siteData[0], siteData[1],2,address);
				tags.addElement(siteData[0]);
				OrgTreeNode codeNode = tree.findNode(startNode, siteData[0]);
				if (codeNode != null) {
					if (!sysInfo.equals(codeNode.getInfo()))
						codeNode.setInfo(sysInfo);
				}
				else {
					String pctName = site + ".trusts";
					OrgTreeNode trustRoot = tree.findNode(startNode, pctName);
					if (trustRoot == null) {
						SiteInfo tmpInfo = new SiteInfo(site,"SHA " + site,2,"");
						OrgTreeNode pctNode = new OrgTreeNode(tree, tmpInfo);
						startNode.add(pctNode);
						tmpInfo = new SiteInfo(site + ".pcts","PCTs",99,"");
						pctNode.add(new OrgTreeNode(tree, tmpInfo));
						tmpInfo = new SiteInfo(site + ".trusts","NHS Trusts",99,"");
						OrgTreeNode trustContainer = new OrgTreeNode(tree, tmpInfo);
						pctNode.add(trustContainer);
						tmpInfo = new SiteInfo(site + ".cts","Care Trusts",99,"");
						pctNode.add(new OrgTreeNode(tree, tmpInfo));
						trustRoot = trustContainer;
					}
					codeNode = new OrgTreeNode(tree, sysInfo);
					trustRoot.add(codeNode);
				}
				if (ears != null)
					ears.organizationUpdate(new OrgTreeEvent(this, 0, sysInfo));

	            Date current = new Date(System.currentTimeMillis());
	            try {
	                dbms++;
	                if(model.doEncapsulatedUpdate("UPDATE OrgTable SET Name='" +
	                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "',Addr_01='" + // Name
	                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "',Addr_02='" + // Add_1
	                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "',Addr_03='" + // Add_2
	                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "',Addr_04='" + // Add_3
	                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "',Addr_05='" + // Add_4
	                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "',Postcode='" + // Add_5
	                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "',InsertDate=" + NCaseUI.getNormalizedDate(current) +
	                        ",InsertTime=" + NCaseUI.getNormalizedTime(current) + "," +
	                        "Owner=" + "'" + "NACS" + "." + "TRUST" + "',GroupName='" + StringUtil.getEscString(site, tree.apoEscape) + "'" +
	                        " WHERE Code='" + StringUtil.getEscString(siteData[0], tree.apoEscape) + "'", true) < 1) {
		                    dbms++;
		                    model.doEncapsulatedUpdate("INSERT into OrgTable Values('" +
		                        StringUtil.getEscString(siteData[0], tree.apoEscape) + "','" + // Code
		                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "','" + // Name
		                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "','" + // Add_1
		                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "','" + // Add_2
		                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "','" + // Add_3
		                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "','" + // Add_4
		                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "','" + // Add_5
		                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "'," + // PostCode
		                        NCaseUI.getNormalizedDate(current) + "," +
		                        NCaseUI.getNormalizedTime(current) + "," +
		                        "'" + "NACS" + "." + "TRUST" + "','" + StringUtil.getEscString(site, tree.apoEscape) + "')", true);
	                }
	            }
	            catch(Exception ex)
	            {
	                ex.printStackTrace();
	            }

				SiteInfo pctInfo = new SiteInfo(siteData[0] + ".hsp","Hospitals",99,address);
				codeNode.add(new OrgTreeNode(tree, pctInfo));
				pctInfo = new SiteInfo(siteData[0] + ".clinic","Clinics, Surgeries & Health Centres",99,address);
				codeNode.add(new OrgTreeNode(tree, pctInfo));
				pctInfo = new SiteInfo(siteData[0] + ".dental","Dental Centres",99,address);
				codeNode.add(new OrgTreeNode(tree, pctInfo));
				pctInfo = new SiteInfo(siteData[0]+ ".other","Other Trust Sites",99,address);
				codeNode.add(new OrgTreeNode(tree, pctInfo));
			} // while still data to read

		    model.closeEncapsulationChannel();

			String[] allTags = new String[tags.size()];
			for (int i = 0 ; i < allTags.length ; i++)
				allTags[i] = (String)tags.elementAt(i);

			System.out.println("OrgTree parsed "+allTags.length+" Trusts in "+dbms+" Transactions @"+
					((double)(System.currentTimeMillis()-elapsedTime)/1000.0)
			);
			return allTags;
		}

		private String[] parsePractices(String topDir, RisListModel model, OrgTreeNode startNode)
		{
			long elapsedTime = System.currentTimeMillis();
			System.out.println("OrgTree load all Practices...");
            int dbms = 0;

			File downloads = new File(topDir, "ocsissue");
			File downloadsData = new File(downloads, "data");
			File dataFile = new File(downloadsData, "epraccur.zip");
			if (!dataFile.exists()) {
				dataFile = new File(topDir, "epraccur.zip");
				if (!dataFile.exists())
					dataFile = new File(topDir, "epraccur.csv");
			}

			ZippedCSVList zcsv = tree.new ZippedCSVList(dataFile, "epraccur.csv");

			String[] siteData;
			String address;
			SiteInfo sysInfo;
			Vector tags = new Vector();
			while((siteData = zcsv.getNextLine()) != null) {
				if (aborted) return null;
				if (siteData.length < 15) continue; // skip incomplete records
				String site = siteData[3];
				String pct = siteData[14];
				if (pct.trim().length() == 0)
					pct = site + ".x";  // site code given, no PCT given

				if (siteData.length >= 12) {
					if (siteData[11].length() >= 6) continue; // skip flagged records
				}

				tags.addElement(siteData[0]);

				address = "";
				for (int i = 4 ; i <= 9 && siteData.length > i ; i++) {
					if (siteData[i].trim().length() < 1) continue;
					if (i > 4)
						address += ",";
					address += siteData[i];
				}
				sysInfo = new SiteInfo(siteData[0], siteData[1],3,address);
				OrgTreeNode codeNode = tree.findNode(startNode, siteData[0]);
				if (codeNode != null) {
					if (!sysInfo.equals(codeNode.getInfo()))
						codeNode.setInfo(sysInfo);
				}
				else {
					String pctName = pct + ".gps";
					OrgTreeNode pctNode = tree.findNode(startNode, pctName);
					if (pctNode == null) {
						String ctakes = ".pcts";
						if ("Q99".equals(site)) {
							ctakes = ".lhbs";
						}
						OrgTreeNode siteRoot = tree.findNode(startNode, site + ctakes);
						if (siteRoot == null) {
							String strate = "SHA " + site;
							if ("YAF".equals(site))
								strate = "ALDERNEY";
							else if ("YAE".equals(site))
								strate = "GUERNSEY";
							else if ("YAD".equals(site))
								strate = "JERSEY";
							else if ("YAC".equals(site))
								strate = "ISLE OF MAN";
							SiteInfo tmpInfo = new SiteInfo(site, strate, 2, "");
							OrgTreeNode sysNode = new OrgTreeNode(tree, tmpInfo);
							startNode.add(sysNode);
							tmpInfo = new SiteInfo(site + ".pcts", "PCTs", 99, "");
							OrgTreeNode pctsNode = new OrgTreeNode(tree, tmpInfo);
							sysNode.add(pctsNode);
							tmpInfo = new SiteInfo(site + ".trusts","NHS Trusts", 99, "");
							sysNode.add(new OrgTreeNode(tree, tmpInfo));
							tmpInfo = new SiteInfo(site + ".cts","Care Trusts", 99, "");
							sysNode.add(new OrgTreeNode(tree, tmpInfo));
							siteRoot = pctsNode;
						}
						String pctlevel = "PCT " + pct;
						SiteInfo tmpInfo = new SiteInfo(pct, pctlevel, 2, "");
						OrgTreeNode pctsField = new OrgTreeNode(tree, tmpInfo);
						siteRoot.add(pctsField);
						tmpInfo = new SiteInfo(pct + ".gps","GP Practices", 99, "");
						OrgTreeNode gpsNode = new OrgTreeNode(tree, tmpInfo);
						pctsField.add(gpsNode);
						pctNode = gpsNode;
					}
					codeNode = new OrgTreeNode(tree, sysInfo,
							"http://www.gpcontract.co.uk/surgery.php?orgcode=" + siteData[0]); // org code
					codeNode.setAllowsChildren(false); // practices are leaf nodes
					pctNode.add(codeNode);
				}
				if (ears != null)
					ears.organizationUpdate(new OrgTreeEvent(this, 0, sysInfo));

				String openStatus = "";

	            Date current = new Date(System.currentTimeMillis());
	            try {
	                dbms++;
	                if(model.doEncapsulatedUpdate("UPDATE ReferGroupTable SET Name='" +
	                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "',Type='" + "PRACTICE" + "',Addr_01='" + // Name
	                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "',Addr_02='" + // Add_1
	                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "',Addr_03='" + // Add_2
	                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "',Addr_04='" + // Add_3
	                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "',Addr_05='" + // Add_4
	                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "',Postcode='" + // Add_5
	                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "',Phones='" + // Phone #
	                        StringUtil.getEscString(siteData[17], tree.apoEscape) + "',Status='" +
	                        openStatus + "',OrgParent='" + // Status
	                        StringUtil.getEscString(pct, tree.apoEscape) + // PCT
	                        "',InsertDate=" + NCaseUI.getNormalizedDate(current) +
	                        ",InsertTime=" + NCaseUI.getNormalizedTime(current) + "," +
	                        "Owner=" + "'" + "NACS" + "." + "PRACTICE" + "',GroupName='" + StringUtil.getEscString(pct, tree.apoEscape) + "'" +
	                        " WHERE Code='" + StringUtil.getEscString(siteData[0], tree.apoEscape) + "'", true) < 1) {
		                    dbms++;
		                    model.doEncapsulatedUpdate("INSERT into ReferGroupTable Values('" +
		                        StringUtil.getEscString(siteData[0], tree.apoEscape) + "','" + // Code
		                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "','" + // Name
		                        "PRACTICE" + "','" +
		                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "','" + // Add_1
		                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "','" + // Add_2
		                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "','" + // Add_3
		                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "','" + // Add_4
		                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "','" + // Add_5
		                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "','" + // PostCode
		                        StringUtil.getEscString(siteData[17], tree.apoEscape) + "','" + // Phone #
		                        openStatus + "','" + // Status
		                        StringUtil.getEscString(pct, tree.apoEscape) + "'," + // PCT
		                        NCaseUI.getNormalizedDate(current) + "," +
		                        NCaseUI.getNormalizedTime(current) + "," +
		                        "'" + "NACS" + "." + "PRACTICE" + "','" + StringUtil.getEscString(pct, tree.apoEscape) + "')", true);
	                }
	            }
	            catch(Exception ex)
	            {
	                ex.printStackTrace();
	            }

			} // while still data to read
		    model.closeEncapsulationChannel();

			String[] allTags = new String[tags.size()];
			for (int i = 0 ; i < allTags.length ; i++)
				allTags[i] = (String)tags.elementAt(i);

			System.out.println("OrgTree parsed "+allTags.length+" Practices in "+dbms+" Transactions @"+
					((double)(System.currentTimeMillis()-elapsedTime)/1000.0)
			);
			return allTags;
		}

		private String[] parsePractices(
				String topDir,
				RisListModel tsModel,
				OrgTreeNode pctNode,
				String siteCode,
				String pctCode
		) {
			File downloads = new File(topDir, "ocsissue");
			File downloadsData = new File(downloads, "data");
			File dataFile = new File(downloadsData, "epraccur.zip");
			if (!dataFile.exists()) {
				dataFile = new File(topDir, "epraccur.zip");
				if (!dataFile.exists())
					dataFile = new File(topDir, "epraccur.csv");
			}

			ZippedCSVList zcsv = tree.new ZippedCSVList(dataFile, "epraccur.csv");

			String[] siteData;
			String address;
			SiteInfo sysInfo;
			Vector tags = new Vector();
			while((siteData = zcsv.getNextLine()) != null) {
				if (aborted) return null;
				if (siteData.length >= 15) {
					if (siteCode.equalsIgnoreCase(siteData[3])) { // matches site
						if (pctCode.equalsIgnoreCase(siteData[14])) { // matches pct
							if (siteData.length >= 12) {
								if (siteData[11].length() >= 6) continue; // skip flagged records
							}
							address = "";
							for (int i = 4 ; i <= 9 && siteData.length > i ; i++) {
								if (siteData[i].trim().length() < 1) continue;
								if (i > 4)
									address += ",";
								address += siteData[i];
							}
							sysInfo = new SiteInfo(siteData[0], siteData[1],3,address);

							OrgTreeNode gpNode = new OrgTreeNode(tree, sysInfo,
									"http://www.gpcontract.co.uk/surgery.php?orgcode=" + siteData[0]); // org code
							gpNode.setAllowsChildren(false); // practices are leaf nodes
							pctNode.add(gpNode);
							tags.addElement(siteData[0]);
							if (ears != null)
								ears.organizationUpdate(new OrgTreeEvent(this, 0, sysInfo));

							String openStatus = "";

				            Date current = new Date(System.currentTimeMillis());
				            try {
				                if(tsModel.doEncapsulatedUpdate("UPDATE ReferGroupTable SET Name='" +
				                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "',Type='" + "PRACTICE" + "',Addr_01='" + // Name
				                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "',Addr_02='" + // Add_1
				                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "',Addr_03='" + // Add_2
				                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "',Addr_04='" + // Add_3
				                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "',Addr_05='" + // Add_4
				                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "',Postcode='" + // Add_5
				                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "',Phones='" + // Phone #
				                        StringUtil.getEscString(siteData[17], tree.apoEscape) + "',Status='" +
				                        openStatus + "',OrgParent='" + // Status
				                        StringUtil.getEscString(pctCode, tree.apoEscape) + // PCT
				                        "',InsertDate=" + NCaseUI.getNormalizedDate(current) +
				                        ",InsertTime=" + NCaseUI.getNormalizedTime(current) + "," +
				                        "Owner=" + "'" + "NACS" + "." + "PRACTICE" + "',GroupName='" + StringUtil.getEscString(pctCode, tree.apoEscape) + "'" +
				                        " WHERE Code='" + StringUtil.getEscString(siteData[0], tree.apoEscape) + "'") < 1) {
					                    tsModel.doEncapsulatedUpdate("INSERT into ReferGroupTable Values('" +
					                        StringUtil.getEscString(siteData[0], tree.apoEscape) + "','" + // Code
					                        StringUtil.getEscString(siteData[1], tree.apoEscape) + "','" + // Name
					                        "PRACTICE" + "','" +
					                        StringUtil.getEscString(siteData[4], tree.apoEscape) + "','" + // Add_1
					                        StringUtil.getEscString(siteData[5], tree.apoEscape) + "','" + // Add_2
					                        StringUtil.getEscString(siteData[6], tree.apoEscape) + "','" + // Add_3
					                        StringUtil.getEscString(siteData[7], tree.apoEscape) + "','" + // Add_4
					                        StringUtil.getEscString(siteData[8], tree.apoEscape) + "','" + // Add_5
					                        StringUtil.getEscString(siteData[9], tree.apoEscape) + "','" + // PostCode
					                        StringUtil.getEscString(siteData[17], tree.apoEscape) + "','" + // Phone #
					                        openStatus + "','" + // Status
					                        StringUtil.getEscString(pctCode, tree.apoEscape) + "'," + // PCT
					                        NCaseUI.getNormalizedDate(current) + "," +
					                        NCaseUI.getNormalizedTime(current) + "," +
					                        "'" + "NACS" + "." + "PRACTICE" + "','" + StringUtil.getEscString(pctCode, tree.apoEscape) + "')");
				                }
				            }
				            catch(Exception ex)
				            {
				                ex.printStackTrace();
				            }
						}
					} // otherwise, this isn't a GP of this PCT.
				}
			}
	        tsModel.closeEncapsulationChannel();
			String[] allTags = new String[tags.size()];
			for (int i = 0 ; i < allTags.length ; i++)
				allTags[i] = (String)tags.elementAt(i);
			return allTags;
		}

	}
}
