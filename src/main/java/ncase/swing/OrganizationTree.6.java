package ncase.swing;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.event.CellEditorListener;

import ncase.tree.RisListModel;
import ncase.util.SiteInfo;

/**
* An organizational tree, based on health organization structure of England &
* Wales (NHS). Loads the tree of health sites with telephone contact
* information.
*/
public class OrganizationTree extends JPanel implements MouseListener, ActionListener, CellEditorListener {

    /**
     * Background loader that fills an OrgTreeNode hierarchy from OrgTable and ReferGroupTable
     * rows, reporting each added site to the listener, if one is set, with an OrgTreeEvent.
     */
    protected static class NACSDbLoader extends Thread{
        private OrgTreeListener listener;
        private OrganizationTree organizationTree;

        /**
         * Adds one node per SHA under root, each with fixed group children whose codes are the SHA
         * code plus a suffix (".pcts", ".trusts", ".cts", or ".lhbs" and ".trusts" for Q99). The
         * flat loaders later find parents by these codes, so this must run first. Returns the SHA
         * codes in name order; on a query failure it returns whatever was gathered before the
         * exception.
         */
        private String[] loadSHAs(RisListModel model, OrgTreeNode root){
            Vector v=new Vector();
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='NACS.SHA' AND GroupName='NHS' ORDER BY Name";
            try {
                // Each row is read as a String array with at least eight columns: code, name, then
                // six telephone columns at indexes 2 to 7.
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String orgCode=rowdata[0];
                    String orgName=rowdata[1];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        // The separator goes in before every column after the first, so six
                        // columns always give five commas. Empty columns still add their comma,
                        // for example "a,,,,,".
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    //
                    SiteInfo siteInfo = new SiteInfo(orgCode,orgName,2,telno3);
                    // Only spaces are turned into '+'; other characters in the name go into the
                    // query string as they are.
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+orgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    OrgTreeNode sha = new OrgTreeNode(organizationTree,siteInfo,searchUrl);
                    root.add(sha);
                    // Only nodes that were added to the tree are recorded in v, so the returned
                    // array matches the added children.
                    v.addElement(orgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,siteInfo));
                    }
                    //
                    if("Q99".equals(orgCode)){
                        //Q99 holds local health boards and trusts
                        SiteInfo lhbSites = new SiteInfo(orgCode+".lhbs","Local Health Boards",99,telno3);
                        sha.add(new OrgTreeNode(organizationTree,lhbSites));
                        //
                        SiteInfo trustSites = new SiteInfo(orgCode+".trusts","NHS Trusts",99,telno3);
                        sha.add(new OrgTreeNode(organizationTree,trustSites));
                    }else{
                        //PCTs, trusts and care trusts
                        SiteInfo pctSites = new SiteInfo(orgCode+".pcts","PCTs",99,telno3);
                        sha.add(new OrgTreeNode(organizationTree,pctSites));
                        //
                        SiteInfo trustSites = new SiteInfo(orgCode+".trusts","NHS Trusts",99,telno3);
                        sha.add(new OrgTreeNode(organizationTree,trustSites));
                        //
                        SiteInfo ctSites = new SiteInfo(orgCode+".cts","Care Trusts",99,telno3);
                        sha.add(new OrgTreeNode(organizationTree,ctSites));
                    }
                }
            } catch (Exception e) {
                // A failed query or a short row stops the loop. Nodes already added stay in the
                // tree.
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Loads the PCTs of one SHA under the given node. shaOrgCode is quoted by doubling single
         * quotes. A null code is written into the SQL as the text null inside quotes, so it
         * matches no ordinary group.
         */
        private String[] loadPCTs(RisListModel model, OrgTreeNode OHS, String shaOrgCode){
            Vector v=new Vector();
            String s_owner="NACS.PCT";
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='"+s_owner+"' AND GroupName='"+(shaOrgCode==null?null:shaOrgCode.replace("'","''"))+"' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String orgCode=rowdata[0];
                    String orgName=rowdata[1];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    //
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+orgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    SiteInfo pctSiteInfo = new SiteInfo(orgCode,orgName,2,telno3);
                    OrgTreeNode pct = new OrgTreeNode(organizationTree,pctSiteInfo,searchUrl);
                    OHS.add(pct);
                    v.addElement(orgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,pctSiteInfo));
                    }
                    //PCT might have one or more GP practices
                    SiteInfo gpSites = new SiteInfo(orgCode+".gps","GP Practices",99,telno3);
                    // The GP group node gets the parent's search URL. The Q99 and trust site
                    // groups are built without one.
                    pct.add(new OrgTreeNode(organizationTree,gpSites,searchUrl));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Loads every PCT at once and hangs each one under its SHA's ".pcts" group node. This
         * needs loadSHAs to have run on the same root. Rows need at least twelve columns, and
         * index 11 holds the SHA code.
         */
        private String[] loadPCTs(RisListModel model, OrgTreeNode root){
            Vector v=new Vector();
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='NACS.PCT' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String parentOrgCode = rowdata[0];
                    String parentOrgName = rowdata[1];
                    String parentTelnoX  = "";
                    //concatenate parent org telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(parentTelnoX.length()>0){
                            parentTelnoX+=",";
                        }
                        parentTelnoX+=telnoX;
                    }
                    String shaOrgCode = rowdata[11];
                    //
                    if(shaOrgCode.startsWith("Q99")){
                        //PCTs under Q99 are skipped
                        continue;
                    }
                    //
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+parentOrgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    SiteInfo parentSiteInfo = new SiteInfo(parentOrgCode,parentOrgName,2,parentTelnoX);
                    OrgTreeNode parentSite = new OrgTreeNode(organizationTree,parentSiteInfo,searchUrl);
                    // A missing group means the SHA is not loaded or is a Q99 code. The row is
                    // logged and left out of the result.
                    OrgTreeNode pctGroup = organizationTree.findNode(root,shaOrgCode+".pcts");
                    if(pctGroup==null){
                        System.out.println("OrgTree - no parent node for PCT "+parentOrgCode+", "+parentOrgName+", "+shaOrgCode);
                        continue;
                    }
                    pctGroup.add(parentSite);
                    v.addElement(parentOrgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,parentSiteInfo));
                    }
                    //PCT might have one or more GP practices
                    SiteInfo gpSites = new SiteInfo(parentOrgCode+".gps","GP Practices",99,parentTelnoX);
                    parentSite.add(new OrgTreeNode(organizationTree,gpSites,searchUrl));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Same pattern as the per-SHA PCT loader, but reads NACS.WLHB rows. It is meant for the
         * Q99 ".lhbs" group.
         */
        private String[] loadWelshLHBs(RisListModel model, OrgTreeNode OHS, String shaOrgCode){
            Vector v=new Vector();
            String s_owner="NACS.WLHB";
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='"+s_owner+"' AND GroupName='"+(shaOrgCode==null?null:shaOrgCode.replace("'","''"))+"' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String orgCode=rowdata[0];
                    String orgName=rowdata[1];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    //
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+orgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    SiteInfo cmpSiteInfo = new SiteInfo(orgCode,orgName,2,telno3);
                    OrgTreeNode pct = new OrgTreeNode(organizationTree,cmpSiteInfo,searchUrl);
                    OHS.add(pct);
                    v.addElement(orgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,cmpSiteInfo));
                    }
                    //LHB might have one or more GP practices
                    SiteInfo gpSites = new SiteInfo(orgCode+".gps","GP Practices",99,telno3);
                    pct.add(new OrgTreeNode(organizationTree,gpSites,searchUrl));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Loads the care trusts of one SHA under the given node, each with a GP Practices group
         * for later practice loading.
         */
        private String[] loadCareTrusts(RisListModel model, OrgTreeNode OHS, String shaOrgCode){
            Vector v=new Vector();
            String s_owner="NACS.CT";
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='"+s_owner+"' AND GroupName='"+(shaOrgCode==null?null:shaOrgCode.replace("'","''"))+"' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String orgCode=rowdata[0];
                    String orgName=rowdata[1];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    //
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+orgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    SiteInfo ctSiteInfo = new SiteInfo(orgCode,orgName,2,telno3);
                    OrgTreeNode ctSite = new OrgTreeNode(organizationTree,ctSiteInfo,searchUrl);
                    OHS.add(ctSite);
                    v.addElement(orgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,ctSiteInfo));
                    }
                    //care trust might have one or more GP practices
                    SiteInfo gpSites = new SiteInfo(orgCode+".gps","GP Practices",99,telno3);
                    ctSite.add(new OrgTreeNode(organizationTree,gpSites,searchUrl));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Flat care trust loader. Unlike the PCT loader it has no Q99 skip, so Q99 rows find no
         * ".cts" node and are dropped through the null check below.
         */
        private String[] loadCareTrusts(RisListModel model, OrgTreeNode root){
            Vector v=new Vector();
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='NACS.CT' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String parentOrgCode = rowdata[0];
                    String parentOrgName = rowdata[1];
                    String parentTelnoX  = "";
                    //concatenate parent org telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(parentTelnoX.length()>0){
                            parentTelnoX+=",";
                        }
                        parentTelnoX+=telnoX;
                    }
                    String shaOrgCode = rowdata[11];
                    //
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+parentOrgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    SiteInfo parentSiteInfo = new SiteInfo(parentOrgCode,parentOrgName,2,parentTelnoX);
                    OrgTreeNode ctGroup = organizationTree.findNode(root,shaOrgCode+".cts");
                    if(ctGroup==null){
                        System.out.println("OrgTree - no parent node for Care Trust "+parentOrgCode+", "+parentOrgName+", "+shaOrgCode);
                        continue;
                    }
                    // The node is created only after its parent is found, so dropped rows build
                    // nothing.
                    OrgTreeNode ctNode = new OrgTreeNode(organizationTree,parentSiteInfo,searchUrl);
                    ctGroup.add(ctNode);
                    v.addElement(parentOrgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,parentSiteInfo));
                    }
                    //GP practices
                    SiteInfo gpSites = new SiteInfo(parentOrgCode+".gps","GP Practices",99,parentTelnoX);
                    ctNode.add(new OrgTreeNode(organizationTree,gpSites,searchUrl));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Loads the trusts of one SHA. Each trust gets four fixed site groups, with the trust code
         * plus ".hsp", ".clinic", ".dental" or ".other". Later lookups rely on these suffixes.
         */
        private String[] loadTrusts(RisListModel model, OrgTreeNode OHS, String shaOrgCode){
            Vector v=new Vector();
            String s_owner="NACS.TRUST";
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='"+s_owner+"' AND GroupName='"+(shaOrgCode==null?null:shaOrgCode.replace("'","''"))+"' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String orgCode=rowdata[0];
                    String orgName=rowdata[1];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    //
                    SiteInfo trustSiteInfo = new SiteInfo(orgCode,orgName,2,telno3);
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+orgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    OrgTreeNode trustSite = new OrgTreeNode(organizationTree,trustSiteInfo,searchUrl);
                    OHS.add(trustSite);
                    v.addElement(orgCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,trustSiteInfo));
                    }
                    //trust has several groups of sites
                    SiteInfo hspSites = new SiteInfo(orgCode+".hsp","Hospitals",99,telno3);
                    trustSite.add(new OrgTreeNode(organizationTree,hspSites));
                    SiteInfo clinicSites = new SiteInfo(orgCode+".clinic","Clinics, Surgeries & Health Centres",99,telno3);
                    trustSite.add(new OrgTreeNode(organizationTree,clinicSites));
                    SiteInfo dentalSites = new SiteInfo(orgCode+".dental","Dental Centres",99,telno3);
                    trustSite.add(new OrgTreeNode(organizationTree,dentalSites));
                    SiteInfo otherSites = new SiteInfo(orgCode+".other","Other Trust Sites",99,telno3);
                    trustSite.add(new OrgTreeNode(organizationTree,otherSites));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Flat trust loader. It hangs each trust under "<SHA>.trusts", which exists for Q99 as
         * well. It returns nothing, unlike the other flat loaders.
         */
        private void loadTrusts(RisListModel model, OrgTreeNode root){
            String sqlSource =
                    "SELECT * FROM OrgTable WHERE Owner='NACS.TRUST' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String parentOrgCode = rowdata[0];
                    String parentOrgName = rowdata[1];
                    String parentShaCode = rowdata[11];
                    //
                    String parentTelnoX  = "";
                    //concatenate parent org telephone numbers
                    for(int j=2;j<=7;j++){
                        String telnoX=rowdata[j];
                        if(parentTelnoX.length()>0){
                            parentTelnoX+=",";
                        }
                        parentTelnoX+=telnoX;
                    }
                    //
                    SiteInfo trustSiteInfo = new SiteInfo(parentOrgCode,parentOrgName,2,parentTelnoX);
                    String searchUrl="http://www.google.co.uk/search?hl=en&q="+parentOrgName.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB";
                    OrgTreeNode trustSite = new OrgTreeNode(organizationTree,trustSiteInfo,searchUrl);
                    OrgTreeNode trustsNode = organizationTree.findNode(root,parentShaCode+".trusts");
                    if(trustsNode==null){
                        System.out.println("OrgTree - no parent node for trust "+parentOrgCode+", "+parentOrgName+", "+parentShaCode);
                        continue;
                    }
                    trustsNode.add(trustSite);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,trustSiteInfo));
                    }
                    //trust has several groups of sites
                    SiteInfo hspSites = new SiteInfo(parentOrgCode+".hsp","Hospitals",99,parentTelnoX);
                    trustSite.add(new OrgTreeNode(organizationTree,hspSites));
                    SiteInfo clinicSites = new SiteInfo(parentOrgCode+".clinic","Clinics, Surgeries & Health Centres",99,parentTelnoX);
                    trustSite.add(new OrgTreeNode(organizationTree,clinicSites));
                    SiteInfo dentalSites = new SiteInfo(parentOrgCode+".dental","Dental Centres",99,parentTelnoX);
                    trustSite.add(new OrgTreeNode(organizationTree,dentalSites));
                    SiteInfo otherSites = new SiteInfo(parentOrgCode+".other","Other Trust Sites",99,parentTelnoX);
                    trustSite.add(new OrgTreeNode(organizationTree,otherSites));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Loads the practices of one parent group from ReferGroupTable. Its column layout differs
         * from OrgTable: code and name, a record type at index 2, phones at indexes 3 to 8, the
         * contact at index 9, and the parent org at index 11. trustOrgCode is not used in the
         * query.
         */
        private String[] loadPractices(RisListModel model, OrgTreeNode trustNode, String trustOrgCode, String parentGroupCode){
            Vector v=new Vector();
            String s_owner="NACS.PRACTICE";
            String s_parentGroup=parentGroupCode;
            String sqlSource =
                    "SELECT * FROM ReferGroupTable WHERE Owner='"+s_owner+"' AND GroupName='"+(s_parentGroup==null?null:s_parentGroup.replace("'","''"))+"' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String groupCode=rowdata[0];
                    String groupName=rowdata[1];
                    String recType  =rowdata[2];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=3;j<=8;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    String contactName=rowdata[9];
                    String parentTrustOrgCode=rowdata[11];
                    //
                    SiteInfo siteInfo = new SiteInfo(groupCode,groupName,3,telno3,parentTrustOrgCode,contactName);
                    // The practice code is appended to the URL without any encoding.
                    String search = "http://www.gpcontract.co.uk/surgery.php?orgcode="+groupCode;
                    OrgTreeNode gpPractice = new OrgTreeNode(organizationTree,siteInfo,search);
                    //children nodes are not allowed
                    gpPractice.setAllowsChildren(false);
                    //owner value of the source rows
                    gpPractice.setOwner("NACS.PRACTICE");
                    trustNode.add(gpPractice);
                    v.addElement(groupCode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,siteInfo));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create an array of the elements
            String[] branchArray = new String[v.size()];
            for (int i=0;i<branchArray.length;i++){
                branchArray[i]=(String) v.elementAt(i);
            }
            return branchArray;
        }

        /**
         * Places every practice by the PCT code at index 15. The ".gps" group node is tried first,
         * then a node with the bare code. The earlier loaders must already have built the PCT, LHB
         * or care trust nodes, or the row is dropped. Rows need at least sixteen columns.
         */
        private void loadPractices(RisListModel model, OrgTreeNode root){
            String sqlSource = "SELECT * FROM ReferGroupTable WHERE Owner='NACS.PRACTICE' ORDER BY Name";
            try {
                Vector dataVector = model.doEncapsulatedQuery(sqlSource);
                nextGPpractice:
                for(int i=0;i<dataVector.size();i++){
                    String[] rowdata=(String[]) dataVector.elementAt(i);
                    //
                    String groupCode=rowdata[0];
                    String groupName=rowdata[1];
                    String recType  =rowdata[2];
                    String telno3="";
                    //concatenate telephone numbers
                    for(int j=3;j<=8;j++){
                        String telnoX=rowdata[j];
                        if(telno3.length()>0){
                            telno3+=",";
                        }
                        telno3+=telnoX;
                    }
                    String contactName=rowdata[9];
                    String sParentOrg=rowdata[11];
                    String parentPct =rowdata[15];
                    //
                    //find parent PCT node
                    OrgTreeNode parentNode=organizationTree.findNode(root,parentPct+".gps");//looking for group node titled GP Practices
                    // With a bare-code match, the practice goes directly under that node, beside
                    // its group children.
                    if(parentNode==null){
                        //GP practice directly under PCT
                        parentNode = organizationTree.findNode(root,parentPct);//looking for PCT level node
                        if(parentNode==null){
                            //no parent is found
                            System.out.println("OrgTree no parent for gp group="+groupCode+","+parentPct+" org parent="+sParentOrg);
                            // The labelled continue moves on to the next row. Only the outer loop
                            // is running here, so a plain continue would do the same.
                            continue nextGPpractice;
                        }
                    }
                    SiteInfo siteInfo = new SiteInfo(groupCode,groupName,3,telno3,sParentOrg,contactName);
                    String search = "http://www.gpcontract.co.uk/surgery.php?orgcode="+groupCode;
                    OrgTreeNode gpPracticeNode = new OrgTreeNode(organizationTree,siteInfo,search);
                    //children nodes are not allowed
                    gpPracticeNode.setAllowsChildren(false);
                    // Unlike the per-group loader, this sets no owner on the node. Code that reads
                    // the owner would see the two loaders' nodes differently.
                    parentNode.add(gpPracticeNode);
                    if(listener!=null){
                        listener.organizationUpdate(new OrgTreeEvent(this,0,siteInfo));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
