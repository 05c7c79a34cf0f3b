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

/**component  responsible for showing  Practice related data, linked  to  Organization database table. Organization is
 *data structure/file describing NHS organizations in UK and their hierarchy*/
public class OrganizationTree extends JPanel implements  MouseListener, ActionListener, CellEditorListener 
{
  /**
   * Background thread that reads organisation CSV extracts (plain or zipped) into the tree under a
   * given start node and mirrors each row into OrgTable. A set aborted flag makes any parse method
   * stop at the next row and return null.
   */
  protected static class NACSParser extends Thread
  {
  	private OrgTreeListener ears;
  	private boolean aborted;
	private final OrganizationTree organization;

  
	private String[] parseCTs
	(String localezipdir,RisListModel newmodel,OrgTreeNode startpoint){
		// Look for the file in this order: ocsissue/data/ect.zip, then ect.zip in the given
		// directory, then a plain ECT.csv there. The last candidate is used even if it does not
		// exist.
		File oroot=new File(localezipdir,"ocsissue");
		File oroot2=new File(oroot,"data");
		File zipfile=new File(oroot2,"ect.zip");
		if(!zipfile.exists()){
			zipfile=new File(localezipdir,"ect.zip");
			if(!zipfile.exists()){zipfile=new File(localezipdir,"ECT.csv");}
		}
		// ZippedCSVList is an inner class, so it needs the owning tree instance to create it.
		ZippedCSVList zippedlist=organization.new ZippedCSVList(zipfile,"ECT.csv");
		String[] theLine;
		Vector hLines=new Vector();
		OrgTreeNode shaNode;
		while ((theLine= zippedlist.getNextLine())!=null){
			if(aborted)return null;
			if(theLine.length<4) continue;
			String shacode=theLine[3];
			// A value of six or more characters in column 11 marks the row as closed. Such rows
			// are logged and left out of both the tree and the table.
			if(theLine.length>=12 && theLine[11].length()>=6){
				System.out.println("NACSParser Retired CT = "+theLine[1]);
				continue;
			}
			String alladdress="";
			// Join the non-blank columns 4 to 9 with commas. For example, "1 High St", "",
			// "Leeds", "LS1" gives "1 High St,Leeds,LS1". Blank columns add no empty gap.
			for(int f=4;f<=9;f++){
			  if(theLine.length>f){
				if(theLine[f].trim().length()<1){continue;}
				if(f>4){alladdress+=",";}
				alladdress+=theLine[f];
			  }
			}
			String textLib="http://www.google.co.uk/search?hl=en&q="+theLine[1].replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
			hLines.addElement(theLine[0]);
			SiteInfo sifo=new SiteInfo(theLine[0],theLine[1],2,alladdress);
			OrgTreeNode ptNode=null;
			// Search by organisation code under the start node. An existing node only has its info
			// replaced when it differs, and no new node is made.
			ptNode=organization.findNode(startpoint,theLine[0]);
			if(ptNode!=null){//CT already exists.
				SiteInfo oldSifo=ptNode.getInfo();
				if(!sifo.equals(oldSifo))
				ptNode.setInfo(sifo);
			}else{
				// A care trust hangs under its SHA's ".cts" group node. It is looked up by that
				// code, not by the SHA code itself.
				shaNode=organization.findNode(startpoint,shacode+".cts");
				// When the SHA is missing, build it with its three group children in the order
				// PCTs, NHS Trusts, Care Trusts. Then redirect shaNode to the Care Trusts child so
				// the new trust lands there.
				if(shaNode==null){
					SiteInfo shaSifo=new SiteInfo(shacode,"SHA "+shacode,2,"");
					shaNode=new OrgTreeNode(organization, shaSifo);
					startpoint.add(shaNode);
					shaSifo=new SiteInfo(shacode+".pcts","PCTs",99,"");
					shaNode.add(new OrgTreeNode(organization, shaSifo));
					shaSifo=new SiteInfo(shacode+".trusts","NHS Trusts",99,"");
					shaNode.add(new OrgTreeNode(organization, shaSifo));
					shaSifo=new SiteInfo(shacode+".cts","Care Trusts",99,"");
					OrgTreeNode childnode=new OrgTreeNode(organization, shaSifo);
					shaNode.add(childnode);
					shaNode=childnode;
				}
				ptNode=new OrgTreeNode(organization, sifo,textLib);
				shaNode.add(ptNode);
			}
			if(ears!=null)ears.organizationUpdate(new OrgTreeEvent(this,0,sifo));
			// One timestamp per row, so InsertDate and InsertTime in the row always agree with
			// each other.
			Date currentDate=new Date(System.currentTimeMillis());
			try{
				// Every text value passes through getEscString with the tree's apoEscape before it
				// goes inside the quoted SQL literals. Owner records which import wrote the row.
				String script="UPDATE OrgTable SET Name='"+StringUtil.getEscString(theLine[1],organization.apoEscape)+
				"',Addr_01='"+StringUtil.getEscString(theLine[4],organization.apoEscape)+
				"',Addr_02='"+StringUtil.getEscString(theLine[5],organization.apoEscape)+
				"',Addr_03='"+StringUtil.getEscString(theLine[6],organization.apoEscape)+
				"',Addr_04='"+StringUtil.getEscString(theLine[7],organization.apoEscape)+
				"',Addr_05='"+StringUtil.getEscString(theLine[8],organization.apoEscape)+
				"',Postcode='"+StringUtil.getEscString(theLine[9],organization.apoEscape)+
				"',InsertDate="+NCaseUI.getNormalizedDate(currentDate)+
				",InsertTime="+NCaseUI.getNormalizedTime(currentDate)+
				",Owner="+"'NACS.CT'"+
				",GroupName='"+StringUtil.getEscString(shacode,organization.apoEscape)+"'"+
				" WHERE Code='"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"'";
				// Upsert by trying UPDATE first. The INSERT below runs only when no row with this
				// Code was changed, so re-importing the same file refreshes rows instead of adding
				// duplicates.
				int changedrows=newmodel.doEncapsulatedUpdate(script,true);
				if(changedrows<1){
					// The column order must match the OrgTable layout exactly: Code, Name, five
					// address lines, Postcode, date, time, Owner, GroupName.
					script="INSERT into OrgTable Values("+
					"'"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[1],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[4],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[5],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[6],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[7],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[8],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[9],organization.apoEscape)+"',"+
					NCaseUI.getNormalizedDate(currentDate)+","+
					NCaseUI.getNormalizedTime(currentDate)+","+
					"'NACS.CT'"+",'"+
					StringUtil.getEscString(shacode,organization.apoEscape)+
					"')";
					newmodel.doEncapsulatedUpdate(script,true);
				}
			}catch (Exception e){e.printStackTrace();}
			sifo=new SiteInfo(theLine[0]+".gps","GP Practices", 99, alladdress);
			ptNode.add(new OrgTreeNode(organization, sifo,textLib));
		}
		// Closed once after the loop, so all the row statements share one channel.
		newmodel.closeEncapsulationChannel();
		// The returned array holds the codes of the accepted rows, in file order.
		String[] all=new String[hLines.size()];
		for(int i=0;i<all.length;i++)all[i]=(String)hLines.elementAt(i);
		return all;
	}
	private String[] parsePCTs
	(String localezipdir,RisListModel newmodel,OrgTreeNode startpoint){
		long p1=System.currentTimeMillis();
		int tTrans=0;
		System.out.println("OrgTree load all PCTS...");
		File oroot=new File(localezipdir,"ocsissue");
		File oroot2=new File(oroot,"data");
		File zipfile=new File(oroot2,"epctcur.zip");
		if(!zipfile.exists()){
			zipfile=new File(localezipdir,"epctcur.zip");
			if(!zipfile.exists()){zipfile=new File(localezipdir,"epctcur.csv");}
		}
		ZippedCSVList zippedlist=organization.new ZippedCSVList(zipfile,"epctcur.csv");
		String[] theLine;
		Vector hLines=new Vector();
		int insertTX=0;
		int updateTX=0;
		int doneTX=0;
		while ((theLine= zippedlist.getNextLine())!=null){
			// Null, not an empty array, tells the caller the parse was aborted rather than finding
			// no rows. An empty array means the file held no usable rows.
			if(aborted)return null;// Return NULL not Empty String
			if(theLine.length<4) continue;
			String shacode=theLine[3];
			// Rows with the SHA code Q99 are excluded from both the tree and the table.
			if("Q99".equals(shacode)){ continue;}
			if(theLine.length>=12 && theLine[11].length()>=6){continue;}
			hLines.addElement(theLine[0]);
			String alladdress="";
			for(int f=4;f<=9;f++){
			  if(theLine.length>f){
				if(theLine[f].trim().length()<1){continue;}
				if(f>4){alladdress+=",";}
				alladdress+=theLine[f];
			  }
			}
			SiteInfo sifo=new SiteInfo(theLine[0],theLine[1],2,alladdress);
			if(ears!=null)ears.organizationUpdate(new OrgTreeEvent(this,0,sifo));
			OrgTreeNode ptNode=null;
			ptNode=organization.findNode(startpoint,theLine[0]);
			
			if(ptNode!=null){
				SiteInfo oldSifo=ptNode.getInfo();
				if(!sifo.equals(oldSifo))
				ptNode.setInfo(sifo);
			}else{
				// Any existing node is looked up through the SHA's ".pcts" group code. If none is
				// found, the SHA and its three groups are created first.
				ptNode=organization.findNode(startpoint,shacode+".pcts");
				if(ptNode==null){
					sifo=new SiteInfo(shacode,"SHA "+shacode,2,"");
					ptNode=new OrgTreeNode(organization, sifo);
					startpoint.add(ptNode);
					sifo=new SiteInfo(shacode+".pcts","PCTs",99,"");
					ptNode.add(new OrgTreeNode(organization, sifo));
					sifo=new SiteInfo(shacode+".trusts","NHS Trusts",99,"");
					ptNode.add(new OrgTreeNode(organization, sifo));
					sifo=new SiteInfo(shacode+".cts","Care Trusts",99,"");
					ptNode.add(new OrgTreeNode(organization, sifo));
				}
				sifo=new SiteInfo(theLine[0],theLine[1],2,alladdress);
				// The info link for a PCT is built from its organisation code only.
				String textLib="http://www.gpcontract.co.uk/pct.php?orgcode="+theLine[0];
				OrgTreeNode pctNode=new OrgTreeNode(organization, sifo,textLib);
				ptNode.add(pctNode);
				sifo=new SiteInfo(theLine[0]+".gps","GP Practices", 99, alladdress);
				pctNode.add(new OrgTreeNode(organization, sifo));
			}
			if(ears!=null)ears.organizationUpdate(new OrgTreeEvent(this,0,sifo));
			Date currentDate=new Date(System.currentTimeMillis());
			try{
				String thescript="UPDATE OrgTable SET Name='"+StringUtil.getEscString(theLine[1],organization.apoEscape)+
				"',Addr_01='"+StringUtil.getEscString(theLine[4],organization.apoEscape)+
				"',Addr_02='"+StringUtil.getEscString(theLine[5],organization.apoEscape)+
				"',Addr_03='"+StringUtil.getEscString(theLine[6],organization.apoEscape)+
				"',Addr_04='"+StringUtil.getEscString(theLine[7],organization.apoEscape)+
				"',Addr_05='"+StringUtil.getEscString(theLine[8],organization.apoEscape)+
				"',Postcode='"+StringUtil.getEscString(theLine[9],organization.apoEscape)+
				"',InsertDate="+NCaseUI.getNormalizedDate(currentDate)+
				",InsertTime="+NCaseUI.getNormalizedTime(currentDate)+
				",Owner="+"'NACS.PCT'"+
				",GroupName='"+StringUtil.getEscString(shacode,organization.apoEscape)+"'"+
				" WHERE Code='"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"'";
				// tTrans counts SQL statements sent: one UPDATE per row, plus one INSERT when the
				// UPDATE changed nothing.
				tTrans++;
				if(newmodel.doEncapsulatedUpdate(thescript,true)<1){
					tTrans++;
					thescript="INSERT into OrgTable Values("+
					"'"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[1],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[4],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[5],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[6],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[7],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[8],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[9],organization.apoEscape)+"',"+
					NCaseUI.getNormalizedDate(currentDate)+","+
					NCaseUI.getNormalizedTime(currentDate)+","+
					"'NACS.PCT'"+",'"+
					StringUtil.getEscString(shacode,organization.apoEscape)+"')";
					// insertTX counts successful inserts. updateTX counts rows where both the
					// UPDATE and the INSERT changed nothing. doneTX counts rows the UPDATE alone
					// handled.
					if(newmodel.doEncapsulatedUpdate(thescript,true)>0){
						insertTX++;
					}else{
						updateTX++;
					}
				}else{
					doneTX++;
				}
			}catch (Exception e){e.printStackTrace();}
		}
		newmodel.closeEncapsulationChannel();
		String[] all=new String[hLines.size()];
		for(int i=0;i<all.length;i++)all[i]=(String)hLines.elementAt(i);
		// Elapsed time is printed in seconds.
		System.out.println("OrgTree parsed "+all.length+" PCTs in "+tTrans+" Transactions @"+((double)System.currentTimeMillis() - p1)/1000.0);
		return all;
	}
	
	/**
	 * Variant that loads only the PCTs of one SHA. Every matching row gets a new node added
	 * directly under startpoint, with no search for an existing one. GroupName is taken from
	 * parentID rather than from the row.
	 */
	private String[] parsePCTs
	(String localezipdir,RisListModel newmodel,OrgTreeNode startpoint,String parentID){
		
		File oroot=new File(localezipdir,"ocsissue");
		File oroot2=new File(oroot,"data");
		File zipfile=new File(oroot2,"epctcur.zip");
		if(!zipfile.exists()){
			zipfile=new File(localezipdir,"epctcur.zip");
			if(!zipfile.exists()){zipfile=new File(localezipdir,"epctcur.csv");}
		}
		ZippedCSVList zippedlist=organization.new ZippedCSVList(zipfile,"epctcur.csv");
		String[] theLine;
		Vector hLines=new Vector();
		int insertTX=0;
		int updateTX=0;
		int doneTX=0;
		while ((theLine= zippedlist.getNextLine())!=null){
			if(aborted)return null;// Return NULL not Empty String
			if(theLine.length<4) continue;
			String shacode=theLine[3];
			// The parent match ignores case. Rows belonging to other SHAs are skipped without a
			// message.
			if(!parentID.equalsIgnoreCase(shacode)){
				continue;
			}
			if(theLine.length>=12 && theLine[11].length()>=6){continue;}
			String alladdress="";
			for(int f=4;f<=9;f++){
			  if(theLine.length>f){
				if(theLine[f].trim().length()<1){continue;}
				if(f>4){alladdress+=",";}
				alladdress+=theLine[f];
			  }
			}
			SiteInfo sifo=new SiteInfo(theLine[0],theLine[1],2,alladdress);
			String textLib="http://www.gpcontract.co.uk/pct.php?orgcode="+theLine[0];
			OrgTreeNode pctNode=new OrgTreeNode(organization, sifo,textLib);
			OrgTreeNode ptNode=pctNode;
			startpoint.add(ptNode);
			hLines.addElement(theLine[0]);
			if(ears!=null)ears.organizationUpdate(new OrgTreeEvent(this,0,sifo));
			Date currentDate=new Date(System.currentTimeMillis());
			try{
				String thescript="UPDATE OrgTable SET Name='"+StringUtil.getEscString(theLine[1],organization.apoEscape)+
				"',Addr_01='"+StringUtil.getEscString(theLine[4],organization.apoEscape)+
				"',Addr_02='"+StringUtil.getEscString(theLine[5],organization.apoEscape)+
				"',Addr_03='"+StringUtil.getEscString(theLine[6],organization.apoEscape)+
				"',Addr_04='"+StringUtil.getEscString(theLine[7],organization.apoEscape)+
				"',Addr_05='"+StringUtil.getEscString(theLine[8],organization.apoEscape)+
				"',Postcode='"+StringUtil.getEscString(theLine[9],organization.apoEscape)+
				"',InsertDate="+NCaseUI.getNormalizedDate(currentDate)+
				",InsertTime="+NCaseUI.getNormalizedTime(currentDate)+
				",Owner="+"'NACS.PCT'"+
				",GroupName='"+StringUtil.getEscString(parentID,organization.apoEscape)+"'"+
				" WHERE Code='"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"'";
				if(newmodel.doEncapsulatedUpdate(thescript,true)<1){
					thescript="INSERT into OrgTable Values("+
					"'"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[1],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[4],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[5],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[6],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[7],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[8],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[9],organization.apoEscape)+"',"+
					NCaseUI.getNormalizedDate(currentDate)+","+
					NCaseUI.getNormalizedTime(currentDate)+","+
					"'NACS.PCT'"+",'"+
					StringUtil.getEscString(parentID,organization.apoEscape)+"')";
					if(newmodel.doEncapsulatedUpdate(thescript,true)>0){
						insertTX++;
					}else{
						updateTX++;
					}
				}else{
					doneTX++;
				}
			}catch (Exception e){e.printStackTrace();}
			sifo=new SiteInfo(theLine[0]+".gps","GP Practices", 99, alladdress);
			ptNode.add(new OrgTreeNode(organization, sifo));
		}
		newmodel.closeEncapsulationChannel();
		String[] all=new String[hLines.size()];
		for(int i=0;i<all.length;i++)all[i]=(String)hLines.elementAt(i);
		return all;
	}
	/**
	 * Loads the Welsh health boards of one parent. The parent match ignores case, and a row with a
	 * different parent is logged and skipped.
	 */
	private String[] parseWelshLHBs
	(String localezipdir,RisListModel newmodel,OrgTreeNode startpoint,String parentID){
		File oroot=new File(localezipdir,"ocsissue");
		File oroot2=new File(oroot,"data");
		File zipfile=new File(oroot2,"wlhb.zip");
		if(!zipfile.exists()){
			zipfile=new File(localezipdir,"wlhb.zip");
			if(!zipfile.exists()){zipfile=new File(localezipdir,"WLHB.csv");}
		}
		ZippedCSVList zippedlist=organization.new ZippedCSVList(zipfile,"WLHB.csv");
		String[] theLine;
		Vector hLines=new Vector();
		while ((theLine= zippedlist.getNextLine())!=null){
			if(aborted)return null;// Return NULL not Empty String
			if(theLine.length<4) continue;
			String shacode=theLine[3];
			if(!parentID.equalsIgnoreCase(shacode)){
				System.out.println("NACSParser Unexpected WLHB parent = "+shacode);
				continue;
			}
			if(theLine.length>=12 && theLine[11].length()>=6){continue;}
			String alladdress="";
			for(int f=4;f<=9;f++){
			  if(theLine.length>f){
				if(theLine[f].trim().length()<1){continue;}
				if(f>4){alladdress+=",";}
				alladdress+=theLine[f];
			  }
			}
			OrgTreeNode ptNode=null;
			ptNode=organization.findNode(startpoint,theLine[0]);
			SiteInfo sifo=new SiteInfo(theLine[0],theLine[1],2,alladdress);
			
			// An existing board always has its info overwritten. A new board gets a GP Practices
			// child.
			if(ptNode!=null){
				ptNode.setInfo(sifo);
			}else{
				ptNode=new OrgTreeNode(organization, sifo);
				startpoint.add(ptNode);
				sifo=new SiteInfo(theLine[0]+".gps","GP Practices", 99, alladdress);
				ptNode.add(new OrgTreeNode(organization, sifo));
			}
			
			hLines.addElement(theLine[0]);
			// For a new board, sifo now refers to the GP Practices child. The listener then
			// receives that child's info, not the board's.
			if(ears!=null)ears.organizationUpdate(new OrgTreeEvent(this,0,sifo));
			Date currentDate=new Date(System.currentTimeMillis());
			try{
				String script="UPDATE OrgTable SET Name='"+StringUtil.getEscString(theLine[1],organization.apoEscape)+
				"',Addr_01='"+StringUtil.getEscString(theLine[4],organization.apoEscape)+
				"',Addr_02='"+StringUtil.getEscString(theLine[5],organization.apoEscape)+
				"',Addr_03='"+StringUtil.getEscString(theLine[6],organization.apoEscape)+
				"',Addr_04='"+StringUtil.getEscString(theLine[7],organization.apoEscape)+
				"',Addr_05='"+StringUtil.getEscString(theLine[8],organization.apoEscape)+
				"',Postcode='"+StringUtil.getEscString(theLine[9],organization.apoEscape)+
				"',InsertDate="+NCaseUI.getNormalizedDate(currentDate)+
				",InsertTime="+NCaseUI.getNormalizedTime(currentDate)+
				",Owner="+"'NACS.WLHB'"+
				",GroupName='"+StringUtil.getEscString(parentID,organization.apoEscape)+"'"+
				" WHERE Code='"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"'";
				int changedrows=newmodel.doEncapsulatedUpdate(script,true);
				if(changedrows<1){
					script="INSERT into OrgTable Values("+
					"'"+StringUtil.getEscString(theLine[0],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[1],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[4],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[5],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[6],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[7],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[8],organization.apoEscape)+"','"+
					StringUtil.getEscString(theLine[9],organization.apoEscape)+"',"+
					NCaseUI.getNormalizedDate(currentDate)+","+
					NCaseUI.getNormalizedTime(currentDate)+","+
					"'NACS.WLHB'"+",'"+
					StringUtil.getEscString(parentID,organization.apoEscape)+"')";
					newmodel.doEncapsulatedUpdate(script,true);
				}
			}catch (Exception e){e.printStackTrace();}
		}
		newmodel.closeEncapsulationChannel();
		String[] all=new String[hLines.size()];
		for(int i=0;i<all.length;i++)all[i]=(String)hLines.elementAt(i);
		return all;
	}
	/**
	 * The owning tree supplies findNode, apoEscape and the ZippedCSVList factory. The listener and
	 * abort flag start unset.
	 */
	public NACSParser(OrganizationTree theorg){
		organization=theorg;
	}
  }
}
