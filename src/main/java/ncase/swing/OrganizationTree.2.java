package ncase.swing;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Date;
import javax.swing.JPanel;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ncase.tree.RisListModel;
import ncase.util.DicomDict;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.SiteInfo;
import ncase.util.StringUtil;

/** Displays the organizations configured within the RIS in a JTree.
 */
public class OrganizationTree extends JPanel 
    implements MouseListener, ActionListener, CellEditorListener {

  // cached internal components
  private RisListModel theris;
  private OrgTree otree;
  private OrgTreeNode rootNode;

  // escape used for apostrophes in SQL string values
  private String apoEscape = "'";

  private boolean chartLoaded = false;

  private NACSParser nacsLoader = null;

  /** Obtain a node below childNode given its code. The direct
   * children are checked first, then their subtrees are searched.
   */
  private OrgTreeNode findNode(OrgTreeNode childNode, String code) {
    // A leaf has no descendants to search. This also ends the recursion.
    int cc = childNode.getChildCount();
    if (cc < 1) return null;
    OrgTreeNode node;
    // All direct children are checked before any subtree is searched, so a match nearer the top
    // wins over a deeper one with the same code.
    for (int i=0; i<cc; i++) {
      node = (OrgTreeNode) childNode.getChildAt(i);
      if (code.equals(node.getCode())) return node;
    }
    for (int i=0; i<cc; i++) {
      node = findNode( (OrgTreeNode) childNode.getChildAt(i), code);
      if (node != null) return node;
    }
    return null;
  }

  /** Activates the NACS loading process with the specified NACS
   * configuration and passes the given OrgTreeListener to the loader.
   */
  public void loadNACSFiles(final String nacsConfig, final OrgTreeListener otl) {
    // With no RIS model nothing is started and no error is reported.
    if (theris == null) return;
    // Each call replaces the reference to any earlier loader without aborting it. Only the newest
    // loader can then be cancelled.
    nacsLoader = new NACSParser(this, nacsConfig, this, theris, otl);
    nacsLoader.start();
  }

  /** Cancels the loading of the NACS file.
   */
  public void cancelNACSLoader() {
    if (nacsLoader == null) return;
    nacsLoader.abortLoad();
    // The reference is cleared so that a second cancel does nothing.
    nacsLoader = null;
  }

  /** Short canned invocation to getCodeOfTail. */
  public String getSelectedNodeCode() {
    return getCodeOfTail(getSelectionPath());
  }
  /** Short canned invocation to getNameOfTail. */
  public String getSelectedNodeName() {
    return getNameOfTail(getSelectionPath());
  }

  /** Returns the code of the last tree node in the given TreePath. Return
   * an empty string if the tail of the TreePath is not an appropriate type.
   */
  public String getCodeOfTail(TreePath tp) {
    if (tp == null) return "";
    Object o = tp.getLastPathComponent();
    if (o instanceof OrgTreeNode) {
      OrgTreeNode node = (OrgTreeNode) o;
      String tmp = node.getCode();
      return tmp;
    }
    return "";
  }

  /** Returns the name of the tail of the given TreePath. Return
   * an empty string if the TreePath is null.
   */
  public String getNameOfTail(TreePath tp) {
    if (tp == null) return "";
    Object o = tp.getLastPathComponent();
    // This uses the node's toString, so the tail does not need to be an OrgTreeNode.
    return o.toString();
  }

  /** Returns the type of the last tree node in the given TreePath. Return
   * 999 if the tail of the TreePath is not an appropriate type.
   */
  public int getTypeOfTail(TreePath tp) {
    // 999 marks a missing or non-OrgTreeNode tail. It is also one of the site types that
    // deleteNodeAndChildren treats as an OrgTable row.
    if (tp == null) return 999;
    Object o = tp.getLastPathComponent();
    if (o instanceof OrgTreeNode) {
      OrgTreeNode node = (OrgTreeNode) o;
      return node.getType();
    }
    return 999;
  }

  /** Returns the SiteInfo of the last tree node in the given TreePath. Return
   * null if the tail of the TreePath is not an appropriate type.
   */
  public SiteInfo getTailSiteInfo(TreePath tp) {
    if (tp == null) return null;
    Object o = tp.getLastPathComponent();
    if (o instanceof OrgTreeNode) {
      OrgTreeNode node = (OrgTreeNode) o;
      SiteInfo sinfo = node.getInfo();
      return sinfo;
    }
    return null;
  }

  /** Add a new group practice referrer record to the RIS. This is not
   * added to the tree.
   */
  public void addReferrer(String code, String patientName, String orgCode,
                          String[] addr,
                          String plist, String cover)
    throws QueryException
  {
    addReferrer("GP",code,patientName,orgCode,addr,plist,cover,"INSERTED");
  }
  
  /** Add a new referrer record to the RIS. This is not
   * added to the tree.
   */
  public void addReferrer(String type, String code, String patientName, String orgCode,
                          String[] addr,
                          String plist, String cover, String insertStatus)
    throws QueryException
  {
    if (theris == null) throw new QueryException("addReferrer: No RisListModel");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    // Values are inserted by position, so their order must match the column order of ReferTable.
    // addr must have at least six entries, or an ArrayIndexOutOfBoundsException is thrown before
    // any SQL runs.
    String sql = "INSERT into ReferTable Values('"+StringUtil.getEscString(code,apoEscape)+"','";
    sql += StringUtil.getEscString(patientName,apoEscape) + "','";
    sql += StringUtil.getEscString(type,apoEscape) + "','";
    sql += StringUtil.getEscString(addr[0],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[1],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[2],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[3],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[4],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[5],apoEscape) + "','";
    sql += StringUtil.getEscString(plist,apoEscape) + "','";
    sql += StringUtil.getEscString(insertStatus,apoEscape) + "','" + StringUtil.getEscString(orgCode,apoEscape) + "','";
    // The date and time are added unquoted, as returned by NCaseUI. GroupName is built as cover +
    // "." + orgCode.
    sql += StringUtil.getEscString(cover,apoEscape) + "'," + nd + "," + nt + "," + "'LOCAL.GP','" + StringUtil.getEscString(cover,apoEscape) + "." + StringUtil.getEscString(orgCode,apoEscape) + "')";
          
    theris.doEncapsulatedUpdate(sql);
  }

  /** Update an existing referrer record in the RIS. This is not
   * updated in the tree.
   */
  public void updateReferrer(String type, String code, String patientName, String orgCode,
                          String[] addr, String plist, String cover, String insertStatus)
    throws QueryException
  {
    if (theris == null) throw new QueryException("updateReferrer: No RIS");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    String sql = "UPDATE ReferTable SET ";
    sql += "Name='" + StringUtil.getEscString(patientName,apoEscape) + "',";
    sql += "Type='" + StringUtil.getEscString(type,apoEscape) + "',";
    sql += "Addr_01='" + StringUtil.getEscString(addr[0],apoEscape) + "',";
    sql += "Addr_02='" + StringUtil.getEscString(addr[1],apoEscape) + "',";
    sql += "Addr_03='" + StringUtil.getEscString(addr[2],apoEscape) + "',";
    sql += "Addr_04='" + StringUtil.getEscString(addr[3],apoEscape) + "',";
    sql += "Addr_05='" + StringUtil.getEscString(addr[4],apoEscape) + "',";
    sql += "Postcode='" + StringUtil.getEscString(addr[5],apoEscape) + "',";
    sql += "Phones='" + StringUtil.getEscString(plist,apoEscape) + "',";
    sql += "Status='" + StringUtil.getEscString(insertStatus,apoEscape) + "',";
    sql += "GroupParent='" + StringUtil.getEscString(orgCode,apoEscape) + "',";
    sql += "OrgParent='" + StringUtil.getEscString(cover,apoEscape) + "',";
    sql += "InsertDate=" + nd + ","; 
    sql += "InsertTime=" + nt + ",";
    sql += "Owner='LOCAL.GP',";
    // GroupName is written as cover + "." + orgCode, matching addReferrer.
    sql += "GroupName='" + StringUtil.getEscString(cover,apoEscape) + "." + StringUtil.getEscString(orgCode,apoEscape) + "' ";
    sql += "WHERE Code='" + StringUtil.getEscString(code,apoEscape) + "'";
    theris.doEncapsulatedUpdate(sql);
  }

  /** Add a new organization record to the RIS. The new node is
   * also added to the tree and selected.
   * @param code - the code of the new organization
   * @param type - FOLDER, SITE, MOBILE, otherwise treated as ORG
   */
public void addOrg(String code, String orgName, String type, String[] addr,
                     String orgCode)
    throws QueryException
  {
    if (theris == null) throw new QueryException("addOrg: No RIS");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    String empty = "";
    // Values are inserted by position. Owner is written as "LOCAL." followed by the type, and addr
    // must have at least six entries.
    String sql = "INSERT into OrgTable Values('" + StringUtil.getEscString(code,apoEscape) + "','";
    sql += StringUtil.getEscString(orgName,apoEscape) + "','";
    sql += StringUtil.getEscString(addr[0],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[1],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[2],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[3],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[4],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[5],apoEscape) + "',";
    sql += nd + "," + nt + "," + "'LOCAL." + StringUtil.getEscString(type,apoEscape) + "','" + StringUtil.getEscString(orgCode,apoEscape) + "')";
    theris.doEncapsulatedUpdate(sql);
    // following updates the tree
    String is = "";
    // Null and empty lines are skipped, so this string does not keep the field positions.
    for (int i=0; i<addr.length; i++) {
      if (addr[i] != null && addr[i].length()>0) {
        if (is.length()>0) is += ",";
        is += addr[i];
      }
    }
    // note parent might not be an ORG
    OrgTreeNode pnode = getTreeRoot(orgCode);
    // The RIS insert has already been done. A missing parent only leaves the tree without the new
    // node.
    if (pnode == null) {
      NCaseUI.trace("OrganizationTree","addOrg - parent node not found:" + orgCode,3);
      return;
    }
    SiteInfo sinfo;
    // These site type numbers must match those tested in deleteNodeAndChildren and deleteChildren.
    // Any unlisted type becomes ORG (2).
    if ("FOLDER".equals(type))
        sinfo = new SiteInfo(code, orgName, 99, is);
    else if ("SITE".equals(type))
        sinfo = new SiteInfo(code, orgName, 0, is);
    else if ("MOBILE".equals(type))
        sinfo = new SiteInfo(code, orgName, 1, is);
    else sinfo = new SiteInfo(code, orgName, 2, is);
    OrgTreeNode node = new OrgTreeNode(this, sinfo, null);
    // The model must be reloaded after the child is added, or the JTree will not show it.
    pnode.add(node);
    ((DefaultTreeModel) otree.getModel()).reload(pnode);
    TreePath tp = getTreePath(node);
    otree.setSelectionPath(tp);
    otree.scrollPathToVisible(tp);
  }

  /** Add a new practice or group record to the RIS. The new node is
   * also added to the tree and selected.
   * @param code - the code of the new record
   * @param type - GROUP, otherwise treated as a practice
   */
  public void addPracticeOrGroup(String code, 
                                 String orgName, 
                                 String type, 
                                 String[] addr,
                                 String plist, 
                                 String orgParent)
    throws QueryException
  {
    if (theris == null) throw new QueryException("addPractice: No RIS");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    String empty = "";
    String insertStatus = "INSERTED";
    // Values are inserted by position, and orgParent is written into two columns. insertStatus is
    // a constant, so it is not escaped.
    String sql = "INSERT into ReferGroupTable Values('" + StringUtil.getEscString(code,apoEscape) + "','";
    sql += StringUtil.getEscString(orgName,apoEscape) + "','";
    sql += StringUtil.getEscString(type,apoEscape) + "','";
    sql += StringUtil.getEscString(addr[0],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[1],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[2],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[3],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[4],apoEscape) + "','";
    sql += StringUtil.getEscString(addr[5],apoEscape) + "','";
    sql += StringUtil.getEscString(plist,apoEscape) + "','";
    sql += insertStatus + "','" + StringUtil.getEscString(orgParent,apoEscape) + "',";
    sql += nd + "," + nt + "," + "'LOCAL." + StringUtil.getEscString(type,apoEscape) + "','" + StringUtil.getEscString(orgParent,apoEscape) + "')";
    theris.doEncapsulatedUpdate(sql);
    // following updates the tree
    String is = "";
    // Unlike addOrg, empty and null lines are kept. For example, {"A", "", null} gives "A,,null".
    for (int i=0; i<addr.length; i++) {
      if (is.length()>0) is += ",";
      is += addr[i];
    }
    // note parent might not be an ORG
    OrgTreeNode pnode = getTreeRoot(orgParent);
    // The RIS insert has already been done. A missing parent only leaves the tree without the new
    // node.
    if (pnode == null) {
      NCaseUI.trace("OrganizationTree","addOrg - parent node not found:" + orgParent,3);
      return;
    }
    SiteInfo sinfo;
    int sitetype = 3; // practice
    if ("GROUP".equals(type)) sitetype = 10;
    else {
      // A practice goes under the parent's ".gps" child when that child exists, and otherwise
      // directly under the parent. Groups always go directly under the parent.
      OrgTreeNode onode = getTreeRoot(orgParent + ".gps");
      if (onode != null) pnode = onode; // switch to "gps" node
    }
    sinfo = new SiteInfo(code, orgName, sitetype, is, orgParent, plist);
    OrgTreeNode node = new OrgTreeNode(this, sinfo, null);
    pnode.add(node);
    ((DefaultTreeModel) otree.getModel()).reload(pnode);
    TreePath tp = getTreePath(node);
    otree.setSelectionPath(tp);
    otree.scrollPathToVisible(tp);
  }

  /** Update an existing practice or group record in the RIS. The node
   * is also updated in the tree and selected.
   * @param code - the code of the record
   * @param type - GROUP, otherwise treated as a practice
   */
  public void updatePracticeOrGroup(String code, 
                                    String orgName, 
                                    String type, 
                                    String[] addr,
                                    String plist, 
                                    String orgParent)
    throws QueryException
  {
    if (theris == null) throw new QueryException("updatePracticeOrGroup: No RIS");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    String empty = "";
    String insertStatus = "UPDATED";
    // find the node in the tree and get what the old parent was
    String oldParentCode = orgParent;
    // The parent code is taken from the tree when the node is found. Otherwise it falls back to
    // the new orgParent. This value is written into GroupName below.
    OrgTreeNode onode = findNode(rootNode,code);
    if (onode != null) {
      OrgTreeNode opnode = (OrgTreeNode) onode.getParent();
      // This throws NullPointerException if the node found has no parent, that is, if code matches
      // a detached node.
      oldParentCode = opnode.getCode();
    }
    String sql = "UPDATE ReferGroupTable SET ";
    sql += "Name='" + StringUtil.getEscString(orgName,apoEscape) + "',";
    sql += "Type='" + StringUtil.getEscString(type,apoEscape) + "',";
    sql += "Addr_01='" + StringUtil.getEscString(addr[0],apoEscape) + "',";
    sql += "Addr_02='" + StringUtil.getEscString(addr[1],apoEscape) + "',";
    sql += "Addr_03='" + StringUtil.getEscString(addr[2],apoEscape) + "',";
    sql += "Addr_04='" + StringUtil.getEscString(addr[3],apoEscape) + "',";
    sql += "Addr_05='" + StringUtil.getEscString(addr[4],apoEscape) + "',";
    sql += "Postcode='" + StringUtil.getEscString(addr[5],apoEscape) + "',";
    sql += "Phones='" + StringUtil.getEscString(plist,apoEscape) + "',";
    sql += "Status='" + insertStatus + "',";
    sql += "OrgParent='" + StringUtil.getEscString(orgParent,apoEscape) + "',";
    sql += "InsertDate=" + nd + ",";
    sql += "InsertTime=" + nt + ",";
    sql += "Owner='LOCAL." + StringUtil.getEscString(type,apoEscape) + "',";
    sql += "GroupName='" + StringUtil.getEscString(oldParentCode,apoEscape) + "' ";
    sql += "WHERE Code='" + StringUtil.getEscString(code,apoEscape) + "'";
    theris.doEncapsulatedUpdate(sql);
    // following updates the tree
    String is = "";
    // Empty and null lines are kept here, so positions stay aligned with the six address fields.
    for (int i=0; i<addr.length; i++) {
      if (is.length()>0) is += ",";
      is += addr[i];
    }
    // The RIS row has already been updated at this point. A node missing from the tree only skips
    // the tree refresh.
    if (onode == null) {
      NCaseUI.trace("OrganizationTree","updateOrg - node not found:" + code,3);
      return;
    }
    int sitetype = 3; // practice
    if ("GROUP".equals(type)) sitetype = 10;
    SiteInfo sinfo = new SiteInfo(code, orgName, sitetype, is, orgParent, plist);
    onode.setInfo(sinfo);
    ((DefaultTreeModel) otree.getModel()).reload(onode);
    TreePath tp = getTreePath(onode);
    otree.setSelectionPath(tp);
    otree.scrollPathToVisible(tp);
  }

  /** Update an existing organization record in the RIS. The node
   * is also updated in the tree and selected.
   * @param code - the code of the record
   * @param type - GROUP, ORG, SITE, MOBILE or FOLDER, otherwise treated
   * as a practice
   */
  public void updateOrg(String code, 
                        String orgName, 
                        String type,
                        String[] addr,
                        String plist, 
                        String orgParent)
    throws QueryException
  {
    if (theris == null) throw new QueryException("updateOrg: No RIS");
    Date d = new Date(System.currentTimeMillis());
    String nd = NCaseUI.getNormalizedDate(d);
    String nt = NCaseUI.getNormalizedTime(d);
    String empty = "";
    // find the node in the tree and get what the old parent was
    String oldParentCode = orgParent;
    OrgTreeNode onode = findNode(rootNode,code);
    if (onode != null) {
      OrgTreeNode opnode = (OrgTreeNode) onode.getParent();
      // This throws NullPointerException if the node found has no parent.
      oldParentCode = opnode.getCode();
    }
    String sql = "UPDATE OrgTable SET ";
    sql += "Name='" + StringUtil.getEscString(orgName,apoEscape) + "',";
    sql += "Addr_01='" + StringUtil.getEscString(addr[0],apoEscape) + "',";
    sql += "Addr_02='" + StringUtil.getEscString(addr[1],apoEscape) + "',";
    sql += "Addr_03='" + StringUtil.getEscString(addr[2],apoEscape) + "',";
    sql += "Addr_04='" + StringUtil.getEscString(addr[3],apoEscape) + "',";
    sql += "Addr_05='" + StringUtil.getEscString(addr[4],apoEscape) + "',";
    sql += "Postcode='" + StringUtil.getEscString(addr[5],apoEscape) + "',";
    sql += "InsertDate=" + nd + ",";
    sql += "InsertTime=" + nt + " ";
    sql += "WHERE Code='" + StringUtil.getEscString(code,apoEscape) + "'";
    theris.doEncapsulatedUpdate(sql);
    // The type string maps to the same site type numbers used by addOrg and deleteNodeAndChildren.
    // An unrecognised type becomes practice (3).
    int stype = 3;
    if ("GROUP".equals(type)) stype = 10;
    else if ("ORG".equals(type)) stype = 2;
    else if ("SITE".equals(type)) stype = 0;
    else if ("MOBILE".equals(type)) stype = 1;
    else if ("FOLDER".equals(type)) stype = 99;
    // following updates the tree
    String is = "";
    // Null and empty address lines are skipped. For example, {"1 High St", "", null, "Town", "",
    // "AB1"} gives "1 High St,Town,AB1".
    for (int i=0; i<addr.length; i++) {
      if (addr[i] != null && addr[i].length()>0) {
        if (is.length()>0) is += ",";
        is += addr[i];
      }
    }
    // The RIS row has already been updated at this point. A node missing from the tree only skips
    // the tree refresh.
    if (onode == null) {
      NCaseUI.trace("OrganizationTree","updateOrg - node not found:" + code,3);
      return;
    }
    onode.setInfo(new SiteInfo(code, orgName, stype, is, orgParent, plist));
    ((DefaultTreeModel) otree.getModel()).reload(onode);
    TreePath tp = getTreePath(onode);
    otree.setSelectionPath(tp);
    otree.scrollPathToVisible(tp);
  }
  
  /** Delete a particular node and all of its children from both RIS and
   * tree structure.
   * Do not use the deleted node or its children subsequently.
   * Listeners are told about each deleted entry. Return
   * the number of deleted rows.
   */
  public int deleteNodeAndChildren(String cd, OrgTreeListener otl) 
    throws QueryException {
    if (theris == null) throw new QueryException("deleteNode: No RIS");
    OrgTreeNode node = findNode(rootNode,cd);
    // kill all the children, too
    int count = deleteChildren(node,otl);
    if (node != null) {
      TreeNode tnode = node.getParent();
      if (tnode != null) {
        // The node is detached before any SQL runs. If a later delete throws, the node is already
        // gone from the tree while its rows may still be in the RIS.
        node.removeFromParent();
        SiteInfo sinfo = node.getInfo();
        // also delete everything in the entity table for this location
        try {
          String esql = "DELETE FROM EntityTable WHERE Location='";
          esql += StringUtil.getEscString(sinfo.code,apoEscape) + "'";
          theris.doEncapsulatedUpdate(esql);
        }
        catch (Exception ex) {
          NCaseUI.trace("OrganizationTree",
                        "deleteNodeAndChildren failed to delete devices at " + sinfo.code,3);
        }
        if (sinfo.siteType == 2 || sinfo.siteType == 4 || sinfo.siteType == 8 ||
            sinfo.siteType == 0 || sinfo.siteType == 1 || sinfo.siteType == 999
            || sinfo.siteType == 5) { // site, mobile, ORG and related types
          String sql = "DELETE FROM OrgTable WHERE Code='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
          int rows = theris.doEncapsulatedUpdate(sql);
          count += rows;
        }
        else if (sinfo.siteType == 3 || sinfo.siteType == 10) {
          // ReferTable rows are matched on GroupParent, not Code, so every referrer belonging to
          // this practice or group is removed before the group row itself. The listener is told
          // the number of referrers removed.
          String sql = "DELETE FROM ReferTable WHERE GroupParent='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
          int rows = theris.doEncapsulatedUpdate(sql);
          count += rows;
          if (otl != null) {
            otl.gpsDeleted(sinfo, rows);
          }
          String sql2 = "DELETE FROM ReferGroupTable WHERE Code='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
          int rows2 = theris.doEncapsulatedUpdate(sql2);
          count += rows2;
        }
        if (otl != null) {
          OrgTreeEvent oev = new OrgTreeEvent(this, 1, sinfo);
          otl.organizationUpdate(oev);
        }
        DefaultTreeModel dtm = (DefaultTreeModel) otree.getModel();
        dtm.reload(tnode);
        TreePath tp = getTreePath((OrgTreeNode) tnode);
        otree.setSelectionPath(tp);
        otree.scrollPathToVisible(tp);
      }
    }
    return count;
  }

  /** Delete all children and resource records. */
  protected int deleteChildren(OrgTreeNode childNode, OrgTreeListener otl)
    throws QueryException {
    if (childNode == null) return 0;
    int cc = childNode.getChildCount();
    int count = 0;
    for (int i=0; i<cc; i++) {
      OrgTreeNode node = (OrgTreeNode) childNode.getChildAt(i);
      // Recursion goes first, so grandchildren are counted and reported to the listener before
      // their parent.
      count += deleteChildren(node, otl);
      SiteInfo sinfo = node.getInfo();
      // Unlike deleteNodeAndChildren, only ORG (2), practice (3) and group (10) children lose
      // table rows. Site, mobile and folder children are only removed from the tree, and no
      // EntityTable rows are deleted for them.
      if (sinfo.siteType == 2) {
        String sql = "DELETE FROM OrgTable WHERE Code='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
        int rows = theris.doEncapsulatedUpdate(sql);
        count += rows;
      }
      else if (sinfo.siteType == 3 || sinfo.siteType == 10) {
        String sql = "DELETE FROM ReferTable WHERE GroupParent='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
        int rows = theris.doEncapsulatedUpdate(sql);
        count += rows;
        if (otl != null) {
          otl.gpsDeleted(sinfo, rows);
        }
        String sql2 = "DELETE FROM ReferGroupTable WHERE Code='" + StringUtil.getEscString(sinfo.code,apoEscape) + "'";
        int rows2 = theris.doEncapsulatedUpdate(sql2);
        count += rows2;
      }
      if (otl != null) {
        OrgTreeEvent oev = new OrgTreeEvent(this, 1, sinfo);
        otl.organizationUpdate(oev);
      }
    }
    // The children are removed only after every SQL delete has succeeded. If a query throws, the
    // subtree stays in the tree.
    childNode.removeAllChildren();
    return count;
  }

  public TreeModel getModel() { return otree.getModel(); }
  public void setEditable(boolean b) { otree.setEditable(b); }
  public boolean getChartLoaded() { return chartLoaded; }
  public void setChartLoaded(boolean b) { chartLoaded = b; }

  public String[] listCodes(OrgTreeNode node) {
    int cc = node.getChildCount();
    // The array has one slot per direct child, in child order. A leaf gives an empty array.
    String[] codes = new String[cc];
    for (int i=0; i<cc; i++) {
      OrgTreeNode child = (OrgTreeNode) node.getChildAt(i);
      String code = child.getCode();
      codes[i] = code;
    }
    return codes;
  }

  /** Delete a ReferTable record from the RIS. This
   * does not update the tree.
   */
  public void deleteReferrer(String code) throws QueryException {
    if (theris == null) throw new QueryException("deleteReferrer:No RIS");
    String sql = "DELETE FROM ReferTable WHERE Code='" + StringUtil.getEscString(code,apoEscape) + "'";
    theris.doEncapsulatedUpdate(sql);
  }

  /** Get a unique referrer code built from the enterprise unique number
   * and the configured referrer prefix.
   */
  public String getUniqueReferrerID() {
    String upid = DicomDict.uniquePatientID(this);
    String uid = getEnterpriseUniqueNumber(upid);
    // restrict to 8 chars and put the prefix in front of it
    if (uid.length()>8) {
      String xx = NCaseUI.getString("Referrer.prefix", "G-");
      uid = xx + uid.substring(uid.length()-8);
    }
    else uid = NCaseUI.getString("Referrer.prefix", "G-") + uid;
    return uid;
  }

}
