package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ncase.tree.RisListModel;
import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;
import ncase.util.SiteInfo;

public class OrganizationTree extends JPanel implements MouseListener,ActionListener,CellEditorListener {
    private RisListModel theris;
    private NACSDbLoader ld = null;
    
    /**
     * Load data from the NACS database
     */ 
    protected static class NACSDbLoader extends Thread {
        private OrgTreeListener listener;
        private final OrganizationTree organization;
        
        private String [] loadTrustSites(RisListModel ris,OrgTreeNode hosp,OrgTreeNode clin,OrgTreeNode dent,OrgTreeNode oth,String trustCode,String site) {
            Vector sites = new Vector();
            // quotes in the group code are doubled so the value stays inside the SQL literal
            String q = "SELECT * FROM OrgTable WHERE Owner='NACS.TRUST.SITE' AND GroupName='"+String.valueOf(site).replace("'","''")+"' ORDER BY Name";
            try {
                Vector v = ris.doEncapsulatedQuery(q);
                for ( int i=0; i < v.size(); i++ ) {
                     String [] data = (String[]) v.elementAt(i);
                     String code = data[0];
                     String name = data[1];
                     String addr = "";
                     // Columns 2 to 7 are joined with commas into one address. For example "1 High
                     // St","Town","","","","X1" gives "1 High St,Town,,,,X1". A leading empty
                     // column adds no comma, because nothing has been written yet.
                     for ( int j=2; j<8; j++ ) {
                        String bit = data[j];
                        if ( addr.length() > 0 ) addr += ",";
                        addr += bit;
                     }              
                     
                     // The dental test comes first, since the hospital and clinic tests below
                     // would also match these names. Dental sites get type 8.
                     if ( name.indexOf("DENTAL CENTRE") >= 0 ||
                          name.indexOf(" DENTISTRY") >= 0 ||
                          name.indexOf("DENTAL HOSPITAL") >= 0 ||
                          name.indexOf("DENTAL CLINIC") >= 0 ) {
                        SiteInfo nsi = new SiteInfo(code,name,8,addr);
                        // Spaces become '+' in the search query, so "ST MARY HOSPITAL" gives
                        // q=ST+MARY+HOSPITAL. Other characters in the name are not escaped.
                        OrgTreeNode siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                        siteNode.setAllowsChildren(false);
                        dent.add(siteNode);
                        if ( listener != null ) 
                            listener.organizationUpdate(new OrgTreeEvent(this,0,nsi));
                     }
                     else if ( name.indexOf("HOSPITAL") >= 0 ||    
                                 name.indexOf("INFIRMARY") >= 0 ) {
                           SiteInfo nsi = new SiteInfo(code,name,4,addr);
                           OrgTreeNode siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                           siteNode.setAllowsChildren(false);
                           hosp.add(siteNode);
                           if ( listener != null ) 
                               listener.organizationUpdate(new OrgTreeEvent(this,0,nsi));
                     }
                     else if (name.indexOf("CLINIC") >= 0 ||
                              name.indexOf("MEDICAL CENTRE") >= 0 ||
                              name.indexOf("ORTHOPAEDIC CENTRE") >= 0 ||
                              name.indexOf("PRIMARY CARE CENTRE") >= 0 ||
                              name.indexOf("TREATMENT CENTRE") >= 0 ||
                              name.indexOf(" SURGERY") >= 0 ||
                              name.indexOf(" PRACTICE") >= 0 ||
                              name.indexOf("HEALTH CENTRE") >= 0 ) {     
                              SiteInfo nsi = new SiteInfo(code,name,5,addr);
                              OrgTreeNode siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                              siteNode.setAllowsChildren(false);
                              clin.add(siteNode);
                              if ( listener != null ) 
                                  listener.organizationUpdate(new OrgTreeEvent(this,0,nsi));
                     }
                     else {
                        SiteInfo nsi = new SiteInfo(code,name,999,addr);
                        // Sites that fall into no group get "nhs+" in front of the query, and type
                        // 999.
                        OrgTreeNode siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q=nhs+"+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                        siteNode.setAllowsChildren(false);
                        oth.add(siteNode);
                        if ( listener != null ) 
                            listener.organizationUpdate(new OrgTreeEvent(this,0,nsi));
                     }
                   
                }
             }
            catch (Exception e) {e.printStackTrace();}   
            // An empty dental group is marked as a leaf, so it shows no expand handle.
            if ( dent.getChildCount() == 0 ) dent.setAllowsChildren(false);

            String [] s = new String [sites.size()];
            for ( int i=0; i<s.length; i++ )
                s[i]= (String) sites.elementAt(i);                        
            return s;

        }
    
        /**
         * Loads every trust site in one query and files each one under its owner's group node,
         * found by the key owner plus ".dental", ".hsp", ".clinic" or ".other". The group nodes
         * must already be in the tree under trust.
         */
        private void loadTrustSites(RisListModel ris,OrgTreeNode trust) {
            String q = "SELECT * FROM OrgTable WHERE Owner='NACS.TRUST.SITE' ORDER BY Name";
            try {
                Vector v = ris.doEncapsulatedQuery(q);
                for ( int i=0; i < v.size(); i++ ) {
                     String [] data = (String[]) v.elementAt(i);
                     String code = data[0];
                     String name = data[1];
                     String addr = "";
                     for ( int j=2; j<8; j++ ) {
                        String bit = data[j];
                        if ( addr.length() > 0 ) addr += ",";
                        addr += bit;
                     }              
                     // Column 11 holds the owner code used to build the group key.
                     String owner = data[11];
                     OrgTreeNode group = null;
                     SiteInfo nsi = null;
                     OrgTreeNode siteNode = null;
                     if ( name.indexOf("DENTAL CENTRE") >= 0 ||
                          name.indexOf(" DENTISTRY") >= 0 ||
                          name.indexOf("DENTAL HOSPITAL") >= 0 ||
                          name.indexOf("DENTAL CLINIC") >= 0 ) {
                        group = organization.findNode(trust,owner+".dental");
                        nsi = new SiteInfo(code,name,8,addr);
                        siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                     }
                     else if ( name.indexOf("HOSPITAL") >= 0 ||    
                                 name.indexOf("INFIRMARY") >= 0 ) {
                           group = organization.findNode(trust,owner+".hsp");
                           nsi = new SiteInfo(code,name,4,addr);
                           siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                     }
                     else if (name.indexOf("CLINIC") >= 0 ||
                              name.indexOf("MEDICAL CENTRE") >= 0 ||
                              name.indexOf("ORTHOPAEDIC CENTRE") >= 0 ||
                              name.indexOf("PRIMARY CARE CENTRE") >= 0 ||
                              name.indexOf("TREATMENT CENTRE") >= 0 ||
                              name.indexOf(" SURGERY") >= 0 ||
                              name.indexOf(" PRACTICE") >= 0 ||
                              name.indexOf("HEALTH CENTRE") >= 0 ) {               
                              group = organization.findNode(trust,owner+".clinic");
                              nsi = new SiteInfo(code,name,5,addr);
                              siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q="+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                     }
                     else {
                        group = organization.findNode(trust,owner+".other");
                        nsi = new SiteInfo(code,name,999,addr);
                        siteNode = new OrgTreeNode(organization,nsi,"http://www.google.co.uk/search?hl=en&q=nhs+"+name.replace(' ','+')+"&meta=cr%3DcountryUK%7CcountryGB");
                    }
                
                    // A site whose group node is not found is reported and skipped, not added
                    // anywhere.
                    if ( group == null ) {
                        System.out.println("OrgTree - no parent node for trust site "+code+", "+name+", "+owner );
                    }
                    else {
                        siteNode.setAllowsChildren(false);
                        group.add(siteNode);
                        if ( listener != null ) 
                            listener.organizationUpdate(new OrgTreeEvent(this,0,nsi));
                    }
                }
            }
            catch (Exception e) {e.printStackTrace();}         
        }
    }  
    


   /**
    * tree that loads the children of a node from the database just before it expands
    */    
    protected static class OrgTree extends QueryTree implements TreeWillExpandListener {
        private final OrganizationTree organization;
        
        public OrgTree(OrganizationTree org,TreeNode root,boolean root_visible) {
            super(root,root_visible);
            organization = org;
            addTreeWillExpandListener(this);
            autoIndent = NCaseUI.getBoolean("OrganizationTree.autoIndent",false);
        }
        
        public void actionPerformed(ActionEvent ev) {
            ev.getActionCommand();
        }
    
        public Insets getInsets() {
            return new Insets(4,4,4,16);
        }
        
        /**
         * Children are loaded only on the first expansion. A node that already has children is
         * loaded again only when it is "GP Practices" and none of its children is owned by
         * NACS.PRACTICE.
         */
        public void treeWillExpand(TreeExpansionEvent ev) throws ExpandVetoException {
            // Nothing is loaded until both the list model and the loader are set.
            if ( organization.theris == null || organization.ld == null ) return;   
            Object o = ev.getPath().getLastPathComponent();
            if ( o instanceof OrgTreeNode ) {
                OrgTreeNode otn = (OrgTreeNode) o;
                SiteInfo si = otn.getInfo();
                if ( otn.getChildCount() > 0 ) {
                    boolean full = false;
                    if ( "GP Practices".equals(si.name) ) {
                        full = true;
                        for ( int i=0; i<otn.getChildCount(); i++ ) {
                            OrgTreeNode child = (OrgTreeNode) otn.getChildAt(i);
                            child.getInfo();
                            if ( "NACS.PRACTICE".equals(child.getOwner()) ) full = false;
                        }
                    }
                    if ( !full ) return;
                }
                if ( "GP Practices".equals(si.name) ) {
                    // The trust node is taken as two levels above the group's parent. This only
                    // works if the tree keeps that exact depth.
                    OrgTreeNode supergroup = (OrgTreeNode) otn.getParent();
                    OrgTreeNode trust = (OrgTreeNode) supergroup.getParent().getParent();
                    SiteInfo ti = trust.getInfo();
                    organization.ld.loadPractices(organization.theris,otn,ti.code,supergroup.getInfo().code);
                } else if ( "Hospitals".equals(si.name)||"Clinics, Surgeries & Health Centres".equals(si.name)||
                            "Dental Centres".equals(si.name)||"Other Trust Sites".equals(si.name)) {
                    OrgTreeNode supergroup = (OrgTreeNode) otn.getParent();
                    OrgTreeNode trust = (OrgTreeNode) supergroup.getParent().getParent();
                    SiteInfo ti = trust.getInfo();
                    // The parent's children are passed in the order 0 hospitals, 1 clinics, 2
                    // dental, 3 other. This must match the order in which those group nodes were
                    // added.
                    organization.ld.loadTrustSites(organization.theris,(OrgTreeNode) supergroup.getChildAt(0),(OrgTreeNode) supergroup.getChildAt(1),(OrgTreeNode) supergroup.getChildAt(2),(OrgTreeNode) supergroup.getChildAt(3),ti.code,supergroup.getInfo().code);
                }
            }
        }
        
        public void treeWillCollapse(TreeExpansionEvent ev) throws ExpandVetoException {
        }
        
   
        public void collapseAll() {
            expandAll(false);   
        }

        public void expandAll(boolean expand) { 
            TreeNode root = (TreeNode) getModel().getRoot();
            // Traverse tree from root 
            expandAll(new TreePath(root), expand);
        }
   
        /**
         * Recurses into every child before handling parent. Children are expanded or collapsed
         * first, and parent last.
         */
        private void expandAll(TreePath parent, boolean expand) {
            // Traverse children 
            TreeNode node = (TreeNode) parent.getLastPathComponent();
            if (node.getChildCount() >= 0) {
                for (Enumeration e=node.children(); e.hasMoreElements(); ) {
                    TreeNode n = (TreeNode) e.nextElement();
                    TreePath path = parent.pathByAddingChild(n);
                    expandAll(path, expand);
                }
            }
            // Expansion or collapse must be done bottom-up 
            if (expand) {
                expandPath(parent);
            } else {
                collapsePath(parent);
            }
        }    
    }  
    

  private class OrgTreeRenderer implements TreeCellRenderer,TreeCellEditor,KeyListener {
    private JLabel renderer;
    private JTextField editor;
    private Vector editListeners;
    private Thumbnail folder,site,nhs,org,group,practice,truck;
    private Color fg=Color.black;
    
    public OrgTreeRenderer() {
        renderer = new JLabel();
        editor = new JTextField();
        editor.addKeyListener(this);
        editListeners = new Vector();
        // Every icon is 16x16 except the NHS logo, which is 32x13.
        Dimension icsize = new Dimension(16,16);
        folder = new Thumbnail(NCaseUI.getIcon("query/files.gif"));
        folder.setPreferredSize(icsize);  
        site = new Thumbnail(NCaseUI.getIcon("query/site.gif"));
        site.setPreferredSize(icsize);  
        practice = new Thumbnail(NCaseUI.getIcon("query/practice.gif"));
        practice.setPreferredSize(icsize);  
        org = new Thumbnail(NCaseUI.getIcon("query/organization.gif"));
        org.setPreferredSize(icsize);  
        group = new Thumbnail(NCaseUI.getIcon("query/group.gif"));
        group.setPreferredSize(icsize);  
        truck = new Thumbnail(NCaseUI.getIcon("query/mobile.gif"));
        truck.setPreferredSize(icsize);  
        nhs = new Thumbnail(NCaseUI.getIcon("query/nhs.gif"));
        nhs.setPreferredSize(new Dimension(32,13));  
  }

  public void setBackground(Color col) {
        renderer.setBackground(col);
    }
    
    public void setForeground(Color col) {
         fg=col;
         renderer.setForeground(col);
    }
    
    public void keyTyped(KeyEvent ev) {
        // Enter or Return in the edit field ends editing and tells every registered listener.
        if ( ev.getKeyChar() == '\n' || ev.getKeyChar() == '\r' ) stopCellEditing();
    }
    
    public void keyPressed(KeyEvent ev) {
    }
    
    public void keyReleased(KeyEvent ev) {
    }
    

    /**
     * One label is shared by all rows. Every call sets the text, icon and colour again, so no
     * state carries over from the row drawn before.
     */
    public synchronized Component getTreeCellRendererComponent(
                           JTree tree,
                           Object value,
                           boolean sel,
                           boolean expanded,
                           boolean leaf,
                           int row,
                           boolean hasFocus) {

        renderer.setText(value.toString());
        if ( value instanceof OrgTreeNode ) {
            OrgTreeNode otn = (OrgTreeNode) value;
            SiteInfo si = otn.getInfo();
            // siteType picks the icon: 0 site, 1 mobile, 2 organisation (the NHS logo when the
            // name is "NHS"), 3 practice, 10 group. Any other value, including 4, 5, 8 and 999,
            // shows the folder.
            switch ( si.siteType ) {
                case 0:
                    renderer.setIcon(site); break;   
                case 1:
                    renderer.setIcon(truck); break;
                case 2:
                    if ( "NHS".equals(si.name) ) renderer.setIcon(nhs);
                    else renderer.setIcon(org); break;   
                case 3:
                    renderer.setIcon(practice); break;    
                case 10:
                    renderer.setIcon(group); break;
                default:
                    renderer.setIcon(folder); break;   
             }   
        }   
        else 
            renderer.setIcon(folder);   
        // Selected rows are drawn in red. Other rows use the last colour passed to setForeground.
        if ( sel ) renderer.setForeground(Color.red);
        else  renderer.setForeground(fg);
        return renderer;
     }
     
    public Component getTreeCellEditorComponent(JTree tree,
                                              Object value,
                                              boolean isSelected,
                                              boolean expanded,
                                              boolean leaf,
                                              int row) {
        editor.setText(value.toString());
        if ( isSelected ) renderer.setForeground(Color.green);
        else  renderer.setForeground(Color.black);
        return editor;
    }

    public void addCellEditorListener (CellEditorListener l) {
        // A listener is added only once, no matter how many times it is registered.
        if ( !editListeners.contains(l) ) editListeners.addElement(l);
    }
        
    public void removeCellEditorListener (CellEditorListener l) {
        editListeners.removeElement(l);
    }
    
    public boolean shouldSelectCell(EventObject ev) {
        return true;
    } 
    
    public boolean isCellEditable(EventObject ev) {
        return true;
    }

    public Object getCellEditorValue() {
        return editor.getText();
    }

    /**
     * Walks the listeners until elementAt runs past the end. The exception that follows ends the
     * loop, and the method then returns true. A listener that throws also ends the loop, so
     * listeners after it are not told.
     */
    public boolean stopCellEditing() {
        int cur = 0;
        try {
            while ( true ) 
                ((CellEditorListener) editListeners.elementAt(cur++)).editingStopped(new ChangeEvent(this));
        }
        catch (Exception e) { return true; }
    }

    /**
     * Same loop as stopCellEditing. Running past the end, or a listener throwing, ends the
     * notifications.
     */
    public void cancelCellEditing() {
        int cur = 0;
        try {
            while ( true )
                ((CellEditorListener) editListeners.elementAt(cur++)).editingCanceled(new ChangeEvent(this));
        }
        catch (Exception e) { return; }
    }
 }   
  


public static class OrgTreeNode extends DefaultMutableTreeNode {
    private SiteInfo info;
    private String web;
    private BufferedImage snapshot;
    /**
     * The owner tag decides in treeWillExpand whether a "GP Practices" node is loaded again.
     */
    private String nodeOwner;   // used to determine loading from db
    private final OrganizationTree organization;
    
    public OrgTreeNode(OrganizationTree tree,SiteInfo nsi) {
        this(tree,nsi,null,null);
    }
    
    public OrgTreeNode(OrganizationTree tree,SiteInfo nsi,String url) {
        this(tree,nsi,url,null);
    }
    
    public OrgTreeNode(OrganizationTree tree,SiteInfo nsi,String url,BufferedImage img) {
        // The node's user object, and so its shown text, is the site name. setInfo keeps the two
        // in step.
        super(nsi.name);
        this.organization = tree;
        info = nsi;
        web = url;
        snapshot = img;
    }
    
    public void setOwner(String owner) {nodeOwner=owner;}
    public String getOwner() {return nodeOwner;}
    
    public SiteInfo getInfo() {return info;}
    public String getURL() {return web;}
    public BufferedImage getSnapshot() {return snapshot;}
    /**
     * A new URL without an image clears the old snapshot, so a stale picture is not kept.
     */
    public void setURL(String url) {web=url;snapshot=null;}
    public void setURL(String url,BufferedImage img) {web=url;snapshot=img;}
    public String getCode() {return info.code;}
    public int getType() {return info.siteType;}
    public void setInfo(SiteInfo nsi) {
        info = nsi;
        setUserObject(info.name);
    }
}
    
    
}	// end OrganizationTree
