/*
 * Shows pending requests as a draggable list beside a diary. A background query fetches requests
 * whose status is PENDING and wraps each row in a ScheduleItem. Rows of the same patient can be
 * chained into groups, then filtered by modality, before they reach the nested list component.
 * ListOfRequests floats a copy of a pressed row over the list and, given a DragAreaManager, lets
 * it be dragged out; on a drop it applies timing to the group and removes it if the manager
 * accepts it. The menu classes emit command strings that actionPerformed turns into saved
 * settings, requeries or RIS status changes, and the selectedItem field is shared by all parts for
 * highlighting.
 */
package ncase.forms.penders;

import com.dalriria.GroupBlock;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.query.QueryFactory;
import ncase.swing.CancelOrderMenu;
import ncase.swing.DragArea;
import ncase.swing.DragAreaManager;
import ncase.swing.LabelledPanel;
import ncase.swing.schedule.DiaryItem;
import ncase.swing.schedule.ScheduleItem;
import ncase.swing.schedule.ScheduleSelectionListener;
import ncase.swing.settings.DiaryImageKey;
import ncase.tree.QueryListModel;
import ncase.tree.Thumbnail;
import ncase.util.DicomDict;
import ncase.util.DicomName;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;

// ======================================================================
/**
 * The penders tool; lists all the requests associated with
 * schedule items that have not been performed yet.
 */
// ======================================================================
public class PendersTool
    extends LabelledPanel
    implements Runnable, ActionListener, ScheduleSelectionListener
{

    //
    // fields
    //
    private boolean dropGroupsInTheSameSlot =
        NCaseUI.getBoolean("ris.diary.dropgroupsinparallel");
    /**
     * Field name used together with the patient ID ([0x0010][0x0020]) to decide which requests
     * share a group; the literal "off" turns grouping off everywhere. It is read from settings
     * through DicomDict.getDicomName, but a menu choice stores the raw text after "group=", so the
     * values compared elsewhere are "off", "[0x0010][0x0020]" or "[0x0020][0x0010]".
     */
    private String groupMode =
        DicomDict.getDicomName(NCaseUI.getString("ris.diary.grouprequests", "[0x0020][0x0010]"));
        
    /**
     * Sort field and sort type are handed to the worklist query's setOrder. Both are written back
     * to settings whenever a sort= command changes them, and OrderByMenu reads those settings to
     * label its items.
     */
    private String orderField =
    		NCaseUI.getString("ris.diary.request.order.field", "Request Date");
    private int orderType = 
    		NCaseUI.getInteger("ris.diary.request.order.type",2);
        
    /**
     * Only one outside listener is kept: addActionListener replaces it, and fireUpdateListEvent
     * tells it when the grouping mode changes.
     */
    private ActionListener listener;
    /**
     * Item chosen here or elsewhere, shared with the nested list classes, which highlight it and
     * every row with the same patient ID. It is set by scheduleSelected, by a mouse press on a row
     * and by list selection changes.
     */
    private ScheduleItem selectedItem =
        null;
    /**
     * Symbol field handed to every DiaryItem renderer and editor; setSymbolField changes it.
     */
    private String iconField =
        DiaryImageKey.getCurrentSymbolField();
    /**
     * Busy flag, true from doQuery until run finishes. While it is set, a second refresh is
     * dropped and the settings popup does not open.
     */
    private boolean updating =
        false;
        
    private ListOfRequests requestList;
    /**
     * Complete, grouped result of the last query. The list shows either this model itself or a
     * modality-filtered copy of it. It stays null until the first query ends, and while it is null
     * filterPenders does nothing.
     */
    private DefaultListModel allPenders = null;
    /**
     * Modality filter; null or empty shows every row.
     */
    private String modFilter = null;
    
    //
    // constructor
    //
    /**
     * Creates a new penders tool.
     */
    // ------------------------------------------------------------------
    public PendersTool() 
    // ------------------------------------------------------------------
    {
        super("Pending");

        this.setBgColor(new Color(200,200,255));
        Thumbnail t =
            new Thumbnail(NCaseUI.getIcon("star.gif"));
        t.setPreferredSize(new Dimension(10,10));
        // The title icon is registered with the command "showRequestMenu", which actionPerformed
        // answers by opening the order, group, drop and detail popup just below the title.
        this.setTitleComponent(new JLabel(t),
                               "showRequestMenu",
                               this);
        // The constructor fills nothing. Rows appear only after doQuery, and rows can be dragged
        // out only once setDragManager has supplied a manager.
        this.requestList =
            new ListOfRequests(this);
        this.add(requestList);
    }

    //
    // methods
    //
    public void setEnabled(boolean enabled)
    {
        // Passes the state on to the nested list so its rows render as disabled too.
        super.setEnabled(enabled);
        requestList.setEnabled(enabled);
    }

    // ------------------------------------------------------------------
    public void run()
    // ------------------------------------------------------------------
    {
        // Runs on the thread started by doQuery. It asks the RIS worklist for requests with status
        // PENDING, applies the saved order and wraps every returned row in a ScheduleItem keyed by
        // DicomDict.uniqueInstanceID, then groups and filters the rows into the list. Any
        // exception stops the build and is only traced, which leaves the displayed list unchanged.
        // The cursor and busy flag are reset afterwards in either case, so a failed query does not
        // block later refreshes.
        try {
            QueryListModel qm =
                QueryFactory.getRisConnection().getWorklistQuery();
            qm.setParameter("[0x0040][0x0020]", //request status
                            "PENDING");
            qm.doQuery();
            qm.setOrder(this.orderField,this.orderType);
            ListFields fields = qm.getFields();
            this.allPenders =
                new DefaultListModel();
            for(int i = 0; i < qm.size(); i++) {
                Hashtable item =
                    fields.getAllFieldValues((String)qm.elementAt(i),
                                             true);
                String uid =
                    DicomDict.uniqueInstanceID(item);
                ScheduleItem attrs =
                    new ScheduleItem(uid,
                                     0L,
                                     1200,
                                     item,
                                     false);
                this.allPenders.addElement(attrs);
            }
            // doGrouping empties the flat model as it works, so only the model it returns may be
            // kept.
            this.allPenders =
                this.doGrouping(this.allPenders);
            this.filterPenders();
        } 
        catch(Exception e) {
            NCaseUI.trace("PendersTool","run:" + e,2);
        }
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        this.updating =
            false;
    }

    // ------------------------------------------------------------------
    public void doQuery()
    // ------------------------------------------------------------------
    {
        // A request made while a query is still running is dropped, not queued.
        if(this.updating == true) { return; }
        this.updating =
            true;
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The query runs off the calling thread; run clears the busy flag when it is done.
        new Thread(this).start();
    }
    
    // ------------------------------------------------------------------
    private void filterPenders()
    // ------------------------------------------------------------------
    {
    	// Nothing can be filtered before the first query has finished. The filter value is kept
    	// and applied when run calls this method again.
    	if(this.allPenders == null) return;
    	DefaultListModel filtered =
    		this.allPenders;
    	// With a filter set, each top-level row is kept only if containsOnlyModalities accepts it
    	// for the filter text. A group lives inside a single top-level row, so it is shown or
    	// hidden as a whole.
    	if(this.modFilter != null && this.modFilter.length() > 0) {
    		DefaultListModel m2 =
    			new DefaultListModel();
    		for(int i = 0; i < filtered.size(); i++) {
    			ScheduleItem item = 
    				(ScheduleItem)filtered.elementAt(i);
    			if(item.containsOnlyModalities(this.modFilter)) {
    				m2.addElement(item);
    			}
    		}
    		filtered =
    			m2;
    	}
    	// Replacing the model builds a new list component inside SimpleListOfRequests, so any
    	// current list selection is lost.
    	this.requestList.setModel(filtered);
    }

    // ------------------------------------------------------------------
    private DefaultListModel doGrouping(DefaultListModel array)
    // ------------------------------------------------------------------
    {
        // Turns the flat model into one entry per group. It repeatedly takes the first remaining
        // row as the head, scans the rest, and moves into the head's chain every row with the same
        // patient ID and the same groupMode value, removing each one from the input. Rows with a
        // [0x0040][0x2016] value are placed by getOrderInChain so the chain follows step-ID order,
        // and a row that sorts before the head becomes the new head. The input is emptied unless
        // grouping is off, in which case it is returned unchanged.
        if("off".equals(this.groupMode)) {
            return array;
        }
        DefaultListModel groups =
            new DefaultListModel();
        while(array.size() > 0) {
            ScheduleItem base =
                (ScheduleItem)array.elementAt(0);
            // If the head lacks either matching field, the equals tests below compare against null
            // and fail, so that head stays alone.
            String field1 =
                base.getString(this.groupMode);
            String field2 =
                base.getString("[0x0010][0x0020]"); 
            String field3 =
                base.getString("[0x0040][0x2016]");
            groups.addElement(base);
            array.removeElementAt(0);
            int i =0;
            while(i < array.size()) {
                ScheduleItem item =
                    (ScheduleItem)array.elementAt(i);
                if(item.getString("[0x0010][0x0020]","").equals(field2)==false) {
                	i++;
                    continue;
                }
                if(item.getString(this.groupMode,"").equals(field1)==false) {
                	i++;
                	continue;
                }
                String field4 =
                	item.getString("[0x0040][0x2016]");
                // Rows without a step ID are appended to the end of the chain in scan order.
                if(field4 != null && field4.trim().length() > 0) {
                	int pos =
                		this.getOrderInChain(base,field4);
	                // Position 0 means the new row sorts before the current head. The new row
	                // replaces the head in groups, keeping its slot because the head was the last
	                // entry added. The old head is linked to the new row, and the new row becomes
	                // the base for the rest of the scan. The match values stay those of the
	                // original head, which the new head shares.
	                if(pos == 0) {
	                	groups.removeElement(base);
	                    groups.addElement(item);
	                    item.addLink(base);
	                    base =
	                        item;
	                }
	                else if(pos < 0) {
	                	// stick this request at the end of the chain
	                	base.addLink(item);
	                }
	                else {
	                    // insert this item in the position we found...
	                    base.insertLink(item,pos);
	                }	                
                }
                else {
	                base.addLink(item);
	            }
                // Removing the row here, rather than advancing i, keeps the scan on the row that
                // slides into this index.
                array.removeElementAt(i);
            }
        }
        return groups;    
    }

    // ------------------------------------------------------------------
    private int getOrderInChain(ScheduleItem parent, String newOrderID)
    // ------------------------------------------------------------------
    {
    	// Finds where a step ID belongs in a head's chain. It returns the first position whose
    	// item has no step ID, or whose ID the new one does not sort after by compareStepIDs, and
    	// -1 when the new ID sorts after every item, meaning append. Example: chain IDs "A.1",
    	// "A.5" with new "A.3" give 1, because "A.3" sorts after "A.1" but not after "A.5".
    	for(int i = 0; i < parent.getChainLength(); i++) {
    		ScheduleItem child =
    			parent.getChainItem(i);
    		String orderID =
    			child.getString("[0x0040][0x2016]");
    		if(orderID == null) {
    			return i;
    		}
    		if(this.compareStepIDs(newOrderID,orderID) <= 0) {
    			return i;
    		}
    	}
    	return -1;
    }
 
    // ------------------------------------------------------------------
    private int compareStepIDs(String s1, String s2)
    // ------------------------------------------------------------------
    {
    	// find the last period in the second ID
    	int p = s2.lastIndexOf(".");
    	// if no period, then s2 is not legitimate, 
    	// and s2 comes after any legit request...
    	if(p < 0) { return -1; }
    	// split off the prefix and suffix of s2...
    	String s2_prfx = s2.substring(0,p);
    	String s2_suff = s2.substring(p+1);
    	// find the last period in the first ID...
    	p = s1.lastIndexOf(".");
    	// if no period in 1, then it is bogus, and hence
    	// after any well-formed requests...
    	if(p < 0) { return 1; }
    	// split off the prefix and suffix of s1...
    	String s1_prfx = s1.substring(0,p);
    	String s1_suff = s1.substring(p+1);
    	// compare prefixes...
    	int x = s1_prfx.compareToIgnoreCase(s2_prfx);
    	// Step IDs are split at their last '.'. The prefixes are compared alphabetically ignoring
    	// case, and only when they are equal are the suffixes compared as integers. Example:
    	// "a.10" against "A.9" has equal prefixes and 10 > 9, so the result is 1, where a plain
    	// string comparison would put "10" first. Callers use only the sign of the result.
    	if(x != 0) {
    		// prefixes don't match: just use the alpha ordering
    		return x;
    	}
    	// prefixes match up: compare the suffixes (numerically)
    	int n1,n2;
    	n1 = n2 = 0;
    	try {
    		// s2's suffix is parsed first, so when both suffixes are non-numeric the result is -1.
    		n2 = Integer.parseInt(s2_suff);
    	}
    	catch(Exception e) {
    		// bogus suffix in s2: s1 comes first
    		return -1;
    	}
    	try {
    		n1 = Integer.parseInt(s1_suff);
    	}
    	catch(Exception e) {
    		// bogus suffix: s1 comes after
    		return 1;
    	}
    	if(n1 == n2) return 0;
    	if(n1 < n2) return -1;
    	return 1;
    }

    // ------------------------------------------------------------------
    public void scheduleSelected(Object source, 
                                 ScheduleItem item)
    // ------------------------------------------------------------------
    {
        // Called when an item is chosen elsewhere. It remembers the item for highlighting and
        // clears this list's own selection. SimpleListOfRequests.setSelectedItem stores the null
        // before clearing, so the resulting selection event is swallowed and not echoed back to
        // the selection listener.
        this.selectedItem =
            item;
        requestList.setSelectedItem(null);
        this.repaint();        
    }

    // ------------------------------------------------------------------
    public void addProcedureGroup(ScheduleItem group)
    // ------------------------------------------------------------------
    {
        // Resets a group before listing it. It writes PENDING into [0x0032][0x000a], zeroes
        // [0x0008][0x0020], [0x0008][0x0030] and the start time, and marks the group not
        // changeable. addItem then merges it into an existing entry for the same patient when
        // grouping is on.
        group.put("[0x0032][0x000a]", "PENDING");
        group.put("[0x0008][0x0020]", "0");
        group.put("[0x0008][0x0030]", "0");
        group.setStartTime(0L);
        group.setChangable(false);
        requestList.addItem(group);
    }

    // ------------------------------------------------------------------
    public void actionPerformed(ActionEvent ev)
    // ------------------------------------------------------------------
    {
        // Handles every command from the title popup, its submenus and the row menu. Setting
        // commands (drop, detail, group, sort) fall through to saveLocalProps at the end. The
        // cancel and unconfirm commands and any unknown command return before that point, so they
        // never save settings.
        String action =
            ev.getActionCommand();

        // Ignored while a query runs. A fresh popup is built each time, so the submenus reflect
        // the current settings and mode.
        if("showRequestMenu".equals(action)) {
        	if(this.updating == true) { return; }
            Rectangle anchor =
                this.getTitleComponentBounds();
            JPopupMenu menu =
                new JPopupMenu();
            
            OrderByMenu order = new OrderByMenu(this,this);
            menu.add(order);
            
            GroupByMenu item =
                new GroupByMenu(this,
                                this);
            menu.add(item);
            // Drop options only affect groups, so they are left out when grouping is off.
            if("off".equalsIgnoreCase(this.groupMode) == false) {
                DropMenu dropItem =
                    new DropMenu(this,
                                 this);
                menu.add(dropItem);
            }

            JMenuItem showItem = null;
            Dimension iconSize =
                new Dimension(32,32);
            // The item offers the opposite of the current detail setting: when detail is on it
            // reads Hide and sends detail=off.
            if(NCaseUI.getBoolean("diary.penders.showgroupdetail",true)){
                Thumbnail t = new Thumbnail(NCaseUI.getIcon("ebookingoff.gif"));
                t.setPreferredSize(iconSize);
                showItem =
                    new JMenuItem(NCaseUI.getTranslation("Hide Group Detail"),
                                  t);
                showItem.setActionCommand("detail=off");
            }
            else {
                Thumbnail t = new Thumbnail(NCaseUI.getIcon("ebooking.gif"));
                t.setPreferredSize(iconSize);
                showItem =
                    new JMenuItem(NCaseUI.getTranslation("Show Group Detail"),
                                  t);
                showItem.setActionCommand("detail=on");
            }
            showItem.addActionListener(this);
            menu.add(showItem);

            menu.show(this,
                      anchor.x,
                      anchor.y+anchor.height);
            return;
        }

        // The drop mode is read at drop time by ListOfRequests.mouseReleased, so no requery is
        // needed.
        if(action.equals("drop=parallel")) {
            this.dropGroupsInTheSameSlot = true;
            NCaseUI.addProperty("ris.diary.dropgroupsinparallel", "true");
        }
        else if(action.equals("drop=sequential")) {
            this.dropGroupsInTheSameSlot = false;
            NCaseUI.addProperty("ris.diary.dropgroupsinparallel", "false");
       }
        else if(action.equals("detail=off")) {
            // Group detail changes row heights, so the list is rebuilt through a new query.
            NCaseUI.addProperty("diary.penders.showgroupdetail", "false");
            this.doQuery();
        }
        else if(action.equals("detail=on")) {
            NCaseUI.addProperty("diary.penders.showgroupdetail", "true");
            this.doQuery();
        }
        else if(action.startsWith("group=")) {
            // Stores the raw text after "group=", for example "[0x0010][0x0020]", then tells the
            // outside listener before requerying.
            this.groupMode =
                action.substring(6);
            NCaseUI.addProperty("ris.diary.grouprequests", this.groupMode);
            this.fireUpdateListEvent(action); 
            this.doQuery();
        }
        else if(action.startsWith("sort=")) {
        	// Choosing the current field again moves type 3 to 4 and type 1 to 2, and leaves any
        	// other type as it is. Choosing a new field resets the type to 2 for "Request Date"
        	// and to 3 for any other field. Example: "Patient Name" at 3 picked again becomes 4,
        	// and picked once more stays 4. Both values are saved, then the list is requeried.
        	String newOrderField = action.substring(5);
            if(newOrderField.equals(orderField)){
                if( orderType == 3) {
                	orderType = 4;
                } else if( orderType == 1 ) {
                	orderType = 2;
                }
            } else {
            	orderField = newOrderField;
	            // Set a default order type		   	
	            if("Request Date".equals(orderField)) {
	            	orderType = 2;
	        	} else {
	        		orderType = 3;
	        	}
            }
            NCaseUI.addProperty(
            		"ris.diary.request.order.field", 
            		orderField);
            NCaseUI.addProperty(
            		"ris.diary.request.order.type", 
            		orderType+"");
            doQuery();
        }
        else if(action.startsWith("rqcancelorder[")) {
            // This is the row under the last right-click, recorded by
            // SimpleListOfRequests.mousePressed; it is null when no menu was opened on a row.
            ScheduleItem tgt = this.requestList.getMenuTarget();
            if(tgt == null) { return; }
            try {
                // The reason passed on is the command text after the 13-character "rqcancelorder"
                // prefix.
                String orderReason =
                    action.substring(13);
                String mrn = tgt.getString("[0x0010][0x0020]");
                String groupID = tgt.getString("[0x0020][0x0010]");
                // The patient's order group, identified by patient ID and [0x0020][0x0010], is set
                // to CANCELLED. The list is requeried only if that call succeeds, and a failure is
                // shown in a dialog.
                QueryFactory.getRisConnection()
                    .changeOrderGroupStatus(mrn,
                                             groupID,
                                             "CANCELLED",
                                             orderReason);
                this.doQuery();
            }
            catch(Exception e) {
                JOptionPane.showMessageDialog(this,
                                              "The Order Could not be Cancelled because:\n" + e);
            }
            return;
        }
        else if(action.equals("unconfirmed")) {
            ScheduleItem tgt = this.requestList.getMenuTarget();
            if(tgt == null) { return; }
            try {
                String mrn = tgt.getString("[0x0010][0x0020]");
                String groupID = tgt.getString("[0x0020][0x0010]");
                // Follows the same path as cancel but sets the group to WAITING with an empty
                // reason.
                QueryFactory.getRisConnection()
                    .changeOrderGroupStatus(mrn,
                							 groupID,
                                             "WAITING",
                                             "");
                this.doQuery();
            }
            catch(Exception e) {
                JOptionPane.showMessageDialog(this,
                                              "The Order Could not be Unconfirmed because:\n" + e);
            }
            return;
        }
        else {
            // Unknown commands end here without saving, including "delorder" and "showhistory"
            // from the disabled row-menu items.
            return;
        }
        // store the changed settings
        try {
            // Saves the properties changed above. A failure to save is ignored, and the in-memory
            // settings still apply.
            NCaseUI.saveLocalProps();
        }
        catch(Exception e) {}
    }

    // ------------------------------------------------------------------
    private void fireUpdateListEvent(String action)
    // ------------------------------------------------------------------
    {
        // Errors from the listener are printed and never reach actionPerformed, so the requery
        // that follows still runs.
        if(listener == null) { return; }
        try {
            listener.actionPerformed(new ActionEvent(this, 
                                                     ActionEvent.ACTION_PERFORMED, 
                                                     action));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------
    public void setSymbolField(String key)
    // ------------------------------------------------------------------
    {
        // Updates the icon on a row currently being pressed or dragged; other rows pick up the new
        // field on their next paint.
        this.requestList.setTaskIcon(key);
        this.iconField = key;
    }

    // ------------------------------------------------------------------
    public void doLayout()
    // ------------------------------------------------------------------
    {
        if(requestList == null) { return; }
        Dimension d = this.getSize();
        Insets b = this.getInsets();
        // The list fills the area inside the insets. Example: a 180x200 panel with a 20-pixel top
        // inset and no others gives a 180x180 list at (0,20).
        requestList.setBounds(b.left,
                              b.top,
                              d.width-(b.left + b.right),
                              d.height-(b.top + b.bottom));
        requestList.doLayout();
    }
    
    // ------------------------------------------------------------------
    public Dimension getPreferredSize()
    // ------------------------------------------------------------------
    {
        // The preferred size is fixed regardless of content, and the list scrolls within it.
        return new Dimension(180,200);
    }
    
    // ------------------------------------------------------------------
    public void addActionListener(ActionListener l)
    // ------------------------------------------------------------------
    {
        // Replaces any earlier listener; only one is kept.
        this.listener = l;
    }
    
    // ------------------------------------------------------------------
    public void setSelectionListener(ScheduleSelectionListener x)
    // ------------------------------------------------------------------
    {
        // The listener hears about rows both from list selection changes and from mouse presses on
        // a row.
        requestList.setSelectionListener(x);
    }
    
    // ------------------------------------------------------------------
    public boolean getDropGroupInParallel()
    // ------------------------------------------------------------------
    {
        // True means mouseReleased aligns a dropped group with alignGroup instead of spacing its
        // steps one after another.
        return this.dropGroupsInTheSameSlot;
    }
    
    // ------------------------------------------------------------------
    public void setDragManager(DragAreaManager dam)
    // ------------------------------------------------------------------
    {
        // Without a manager, rows can be pressed but not dragged out, because mouseDragged does
        // nothing while dam is null.
        this.requestList.setDragManager(dam);
    }

    // ------------------------------------------------------------------
    public void setModalityFilter(String modFilter)
    // ------------------------------------------------------------------
    {
        // Refilters the last result without running a new query.
        this.modFilter = modFilter;
        this.filterPenders();
    }
        
    // ------------------------------------------------------------------
    private class ListOfRequests
        extends JLayeredPane
        implements MouseListener, MouseMotionListener
    // ------------------------------------------------------------------
    {
        /**
         * Layered pane over the list. The scroll pane sits at DEFAULT_LAYER+10, and while a row is
         * pressed a separate editor showing that row sits above it at +20, over the row's visible
         * position. Dragging moves a drag area supplied by the DragAreaManager, not the editor,
         * and the release removes the editor.
         */
        private JScrollPane jsp;
        private ScheduleSelectionListener listener;
        private SimpleListOfRequests list;
        /**
         * Index under the last mouse press; -1 when the press hit no row.
         */
        private int currentSelection;
        /**
         * Floating copy of the pressed row, non-null only between mousePressed and mouseReleased.
         */
        private Component editor;
        private DragAreaManager dam;
        /**
         * Area created by the manager on the first drag event and deactivated on release; a
         * non-null value marks a drag in progress.
         */
        private DragArea dragArea;
        /**
         * Mouse position at the start of the drag, in the coordinates of the drag area's parent.
         */
        private Point dragStart;
        
        // ------------------------------------------------------------------
        public ListOfRequests(ActionListener handler)
        // ------------------------------------------------------------------
        {
            this.currentSelection = -1;
            this.dam =
                null;
            this.dragArea =
                null;
            this.dragStart =
                null;
            // With no layout manager, doLayout sizes the scroll pane by hand.
            this.setLayout(null);
            this.setOpaque(false);
            
            this.list =
                new SimpleListOfRequests(handler);
            this.jsp =
                new JScrollPane(list);
            this.jsp.setBorder(null);
            this.jsp.setOpaque(false);
            this.setLayer(jsp,
                          JLayeredPane.DEFAULT_LAYER.intValue()+10);
            this.add(jsp);
        }
        
        // ------------------------------------------------------------------
        public void setEnabled(boolean x)
        // ------------------------------------------------------------------
        {
            this.list.setEnabled(x);
        }
        
        // ------------------------------------------------------------------
        public ScheduleItem getMenuTarget()
        // ------------------------------------------------------------------
        {
            return this.list.getMenuTarget();
        }
       
        // ------------------------------------------------------------------
        public void setTaskIcon(String key)
        // ------------------------------------------------------------------
        {
            // Only a single-request editor gets the icon; a group editor, or no editor, is left
            // alone. The icon name comes from the setting "Diary.Symbol.<key>.<value>", using "*"
            // when the row has no value for the key, and a missing setting clears the icon.
            if(editor instanceof DiaryItem) {
                DiaryItem diaryItem =
                    (DiaryItem)editor;
                Hdr attrs =
                    diaryItem.getAttributes();
                String name = NCaseUI.getString("Diary.Symbol." + key +
                                                "." + attrs.getString(key,"*"));
                if (name == null) {
                    diaryItem.setIcon(null);
                }
                else {
                    diaryItem.setIcon(NCaseUI.getIcon(name).getImage());
                }
            }
        }
        
        // ------------------------------------------------------------------
        public void setModel(DefaultListModel model)
        // ------------------------------------------------------------------
        {
            // SimpleListOfRequests builds a new AList on every model change, so the press and drag
            // listeners must be attached again to the new list each time.
            list.setModel(model);
            list.getList().addMouseListener(this);
            list.getList().addMouseMotionListener(this);
        }
        
        // ------------------------------------------------------------------
        public void addItem(ScheduleItem attrs)
        // ------------------------------------------------------------------
        {
            // Adds one request or group to the displayed model. With grouping off, or when the
            // item has no patient ID, it is appended and scrolled into view. Otherwise it is
            // linked into the first entry with the same patient ID; when grouping by
            // [0x0020][0x0010], that entry's group value must also match. If no entry matches, the
            // item is appended.
            DefaultListModel m =
                (DefaultListModel)list.getList().getModel();
            if("off".equals(groupMode))
            {
                m.addElement(attrs);
                this.list.getList().ensureIndexIsVisible(m.getSize()-1);
                return;
            }
            String name =
                attrs.getString("[0x0010][0x0020]");
            if(name == null || name.length() < 1) {
                m.addElement(attrs);
                this.list.getList().ensureIndexIsVisible(m.getSize()-1);
                return;
            }
            String group =
                attrs.getString("[0x0020][0x0010]", "");
            int pos =
                -1;
            for(int i = 0; i < m.size(); i++) {
                ScheduleItem item =
                    (ScheduleItem)m.elementAt(i);
                if(name.equals(item.getString("[0x0010][0x0020]")) == true) {
                    if("[0x0020][0x0010]".equals(groupMode)) {
                        if(group.equals(item.getString("[0x0020][0x0010]")) == false) {
                            continue;
                        }
                    }
                    item.addLink(attrs); 
                    pos =
                        i;
                    break;
                }
            }
            if(pos < 0) {
                m.addElement(attrs);
                this.list.getList().ensureIndexIsVisible(m.getSize()-1);
            }
            else {
                // Reinstalling the same model builds a fresh AList, so the entry that grew is laid
                // out again at its new size.
                this.setModel(m);
                this.list.getList().ensureIndexIsVisible(pos);
            }
        }
        
        // ------------------------------------------------------------------
        public void doLayout()
        // ------------------------------------------------------------------
        {
            // The scroll pane fills this pane, which lets getSelectedBounds use viewport-relative
            // coordinates as coordinates in this pane.
            Dimension d = getSize();
            jsp.setBounds(0,
                          0,
                          d.width,
                          d.height);
            jsp.doLayout();
        }
        
        // ------------------------------------------------------------------
        public void setSelectionListener(ScheduleSelectionListener l)
        // ------------------------------------------------------------------
        {
            this.listener = l;
            this.list.setSelectionListener(l);
        }
        
        // ------------------------------------------------------------------
        public Component getEditor()
        // ------------------------------------------------------------------
        {
            return this.editor;
        }
        
        // ------------------------------------------------------------------
        public void mousePressed(MouseEvent ev) 
        // ------------------------------------------------------------------
        {
            // Presses arrive from the AList, so the point is in list coordinates. locationToIndex
            // returns the nearest row even below the last one.
            this.currentSelection = list.locationToIndex(ev.getPoint());
            if(this.currentSelection < 0) { return; }
            ScheduleItem request =
                list.getRequest(currentSelection);
            if(request == null) { return; }
            selectedItem = request;
            // Scrolling and the list itself stay switched off until release, so the list cannot
            // scroll away from the floating editor during a press or drag.
            list.getList().setAutoscrolls(false);
            list.getList().disableScroll(true);
            // A linked request, which is a group head, gets a GroupItem whose content depends on
            // the detail setting; a single request gets a DiaryItem.
            if(request.isLinked()) {
                this.editor =
                    new GroupItem();
                ((GroupItem)this.editor).setValues(request,
                                                   true,
                                                   false,
                                                   NCaseUI.getBoolean("diary.penders.showgroupdetail",true));
            }
            else {
                this.editor =
                    new DiaryItem();
                ((DiaryItem)this.editor).setValues(request,
                                                   0,
                                                   20,
                                                   true,
                                                   true,
                                                   false);
                ((DiaryItem)this.editor).setIconField(iconField);
            }
            // Places the editor over the selected row as seen through the viewport. Example: a row
            // at y=300 in a list scrolled by 250 appears at y=50 here.
            Rectangle b =
                this.getSelectedBounds(true);
            this.editor.setBounds(b.x,
                                  b.y,
                                  b.width,
                                  b.height);
            this.setLayer(this.editor,
                          JLayeredPane.DEFAULT_LAYER.intValue()+20);
            this.add(this.editor);
            // The listener set through setSelectionListener hears about the press immediately,
            // before any drag.
            if(this.listener != null) {
                this.listener.scheduleSelected(this,
                                               request);
            }
            this.repaint();
        }
        
        // ------------------------------------------------------------------
        public void mouseReleased(MouseEvent ev)
        // ------------------------------------------------------------------
        {
            // Undoes mousePressed's scroll lock before anything else, so the lock is lifted even
            // when no editor was created.
            list.getList().disableScroll(false);
            list.getList().setAutoscrolls(true);        
            if(this.editor == null) { return; }
            // Only a started drag can drop; a press and release without movement just removes the
            // editor.
            if(this.dragArea != null) {
                int x = ev.getX();
                int y = ev.getY();
                Dimension d =
                    ((Component)ev.getSource()).getSize();
                // A release inside the list's own bounds cancels the drop.
                if(x >= 0 && x < d.width && y >= 0 && y < d.height) {
                    // do nothing, mouse over the item, so just hide the item
                }
                else {
                    // item dropped on the diary, remove from this list and 
                    // reply with the correct offset
                    Point p =
                        SwingUtilities.convertPoint((Component)ev.getSource(),
                                                    new Point(ev.getX(),ev.getY()),
                                                    this.dragArea.getParent());
                    // For a group, the dropped object is the ScheduleItem from the list model
                    // itself, which removeElement below relies on to take the row out.
                    ScheduleItem item;
                    if(this.editor instanceof DiaryItem) {
                        item = ((DiaryItem)this.editor).getAttributes();
                    }
                    else {
                        item = ((GroupItem)this.editor).getAttributes();
                    }
                    // Timing is applied before the drop. In parallel mode the group is aligned.
                    // Otherwise, a configured procedure group gets its per-step timings, and any
                    // other group is spaced by ris.diary.mins.betweensteps multiplied by 60 (the
                    // default of 5 gives 300).
                    if(dropGroupsInTheSameSlot) {
                        item.alignGroup();
                    }
                    else {
                        Object matchedGC = null;
                        String gc =
                            this.isProcedureGroup(item);
                        if(gc != null) {
                            this.applyGroupTiming(gc,item);
                        }
                        else {
                            item.sequentializeGroup(NCaseUI.getInteger("ris.diary.mins.betweensteps",5)*60);
                        }
                    }
                    boolean dropped =
                        dam.acceptDrop(this,
                                       item,
                                       p,
                                       this.dragArea);
                    // The row leaves the list only when the manager accepts the drop.
                    if(dropped == true) {
                        ((DefaultListModel)this.list.getList().getModel()).removeElement(item);
                    }
                } 
                // The drag area is released whether or not the drop succeeded.
                this.dam.deactivateArea(this.dragArea);
                this.dragArea =
                    null;
                this.dragStart =
                    null;
            }
            this.remove(editor);
            editor = null;
            this.repaint();
        }
        
        // ------------------------------------------------------------------
        private String isProcedureGroup(ScheduleItem item)
        // ------------------------------------------------------------------
        {
            // Returns the text before the last '.' of the head's step ID when every chain item's
            // step ID starts with it, otherwise null. It also returns null when the head's ID has
            // no '.' or starts with one. Example: a head "A.1" whose chain IDs are "A.1" and "A.2"
            // returns "A".
            String step = 
                item.getString("[0x0040][0x2016]","");
            int pos = step.lastIndexOf(".");
            if(pos <= 0) { return null; }
            String pfx = step.substring(0,pos);
            for(int i = 0; i < item.getChainLength(); i++) {
                step =
                    item.getChainItem(i).getString("[0x0040][0x2016]","");
                if(step.startsWith(pfx) == false) {
                    return null;
                }
            }            
            return pfx;
        }
        
        // ------------------------------------------------------------------
        private void applyGroupTiming(String gc, ScheduleItem item)
        // ------------------------------------------------------------------
        {
            // find the steps...
            Hdr allProcs =
                NCaseUI.getAllGroupedProcedures();
            // Scans the settings groupedproc[i].code from 0 until one is missing; when no code
            // matches, the group is spaced sequentially. For the matching entry, GroupBlock lists
            // its parts. String[] entries of length 3 are gaps whose first element is a minute
            // count, and other entries are procedure steps. Each chain item is paired with the
            // next step in turn, and each item's step length is its own duration plus every gap
            // before the following step.
            for(int i = 0; true; i++) {
                String igc =
                    allProcs.getString("groupedproc["+i+"].code");
                if(igc == null) { 
                   // no match found.. default to sequential
                   item.sequentializeGroup(NCaseUI.getInteger("ris.diary.mins.betweensteps",5)*60);
                   return;
                }
                if(igc.equals(gc) == true) {
                    // we have a winner! get the parts
                    GroupBlock parts =
                        new GroupBlock();
                    parts.setGroup(allProcs,
                                   i);
                    // loop through the parts, adding timings as we go along
                    int totalMins =
                        0;
                    int pos =
                        0;
                    // Finds the first step and starts the running total from the head's duration:
                    // 20 minutes if it has none, and never below 10. Gap entries before that first
                    // step are skipped without being counted.
                    while(pos < parts.procedures.size()) {
                        String[] p =
                            (String[])parts.procedures.elementAt(pos++);
                        if(p.length == 3) { continue; }
                        totalMins =
                            20;
                        String durS = 
                            item.getString("duration");
                        if(durS != null) {
                            totalMins =
                                NCaseUI.getDurationMins(durS);
                            if(totalMins < 10) {
                                totalMins = 10;
                            }
                        }
                        break;
                    }
                    ScheduleItem current =
                        item;
                    int gi = 1;
                    // For each later chain item, gaps are added to the running total up to the
                    // next step. The previous item then gets the total through setStepMins, and
                    // the total restarts from this item's duration. Example: a head whose duration
                    // is read as 30 minutes, with parts step, gap of 15, step, gets 45. If the
                    // steps run out before the chain does, the whole group falls back to
                    // sequential spacing.
                    while(gi < item.getChainLength()) {
                        ScheduleItem next = 
                            item.getChainItem(gi);
                        int found = 0;
                        while(pos < parts.procedures.size()) {
                            String[] p =
                                (String[])parts.procedures.elementAt(pos++);
                            if(p.length == 3) { 
                                // A non-numeric gap value throws NumberFormatException out of the
                                // drop handling.
                                totalMins += Integer.parseInt(p[0]);
                                continue; 
                            }
                            current.setStepMins(totalMins);
                            current = next;
                            found = 1;
                            totalMins = 
                                20;
                            String durS = 
                                next.getString("duration");
                            if(durS != null) {
                                totalMins =
                                    NCaseUI.getDurationMins(durS);
                                if(totalMins < 10) {
                                    totalMins = 10;
                                }                            
                            }
                            break;
                        }
                        if(found <= 0) {
                            // no more steps in the group's timings
                            item.sequentializeGroup(NCaseUI.getInteger("ris.diary.mins.betweensteps",5)*60);
                            return;
                        }
                        gi++;
                    }
                    return;
                }
            }
        }

        // ------------------------------------------------------------------
        public void mouseDragged(MouseEvent ev)
        // ------------------------------------------------------------------
        {
            // There is nothing to drag without a pressed row and a manager.
            if(editor == null || this.dam == null) { return; }
            Rectangle r =
                editor.getBounds();
            // On the first drag event, asks the manager for an area with the editor's size and
            // colour. The area is placed where the editor appears, converted into the area
            // parent's coordinates, and the mouse position in those coordinates is recorded as the
            // drag start.
            if(this.dragArea == null) {
                this.dragArea =
                    this.dam.activateArea(new Dimension(r.width,
                                                        r.height),
                                          editor.getBackground());
                Point p = 
                    SwingUtilities.convertPoint(this,
                                                new Point(r.x,r.y),
                                                this.dragArea.getParent());
                r.x = p.x;
                r.y = p.y;
                this.dragStart =
                    SwingUtilities.convertPoint((Component)ev.getSource(),
                                                new Point(ev.getX(),ev.getY()),
                                                this.dragArea.getParent());
            }
            else {
                // Later events place the area at the editor's converted origin plus the mouse
                // movement since the start; the editor itself never moves. Example: origin
                // (200,140), start (210,150) and mouse now at (260,190) put the area at (250,180).
                Point pnew =
                    SwingUtilities.convertPoint((Component)ev.getSource(),
                                                new Point(ev.getX(),ev.getY()),
                                                this.dragArea.getParent());
                Point p = 
                    SwingUtilities.convertPoint(this,
                                                new Point(r.x,r.y),
                                                this.dragArea.getParent());
                r.x =
                    p.x;
                r.y =
                    p.y;
                r.y += 
                    (pnew.y - this.dragStart.y);
                r.x += 
                    (pnew.x - this.dragStart.x);
            }
            this.dragArea.setBounds(r);
        }
        
        // ------------------------------------------------------------------
        public void mouseMoved(MouseEvent ev) { }
        public void mouseClicked(MouseEvent ev) { }
        public void mouseExited(MouseEvent ev) { }
        public void mouseEntered(MouseEvent ev) { }

        // ------------------------------------------------------------------
        public void setSelectedItem(ScheduleItem item)
        // ------------------------------------------------------------------
        {
            list.setSelectedItem(item);
        }
        
        // ------------------------------------------------------------------
        public Rectangle getSelectedBounds(boolean view)
        // ------------------------------------------------------------------
        {
            // Returns the selected cell's bounds in list coordinates or, with view true, relative
            // to the visible part of the viewport. An empty rectangle at the origin is returned
            // when nothing is selected.
            int pos =
                list.getList().getSelectedIndex();
            if(pos < 0) { return new Rectangle(0,0,0,0); }
            Rectangle r =
                list.getList().getCellBounds(pos,pos);
            if(view == true) { 
                Rectangle vr =
                    jsp.getViewport().getViewRect();
                r.x -= vr.x; 
                r.y -= vr.y; 
            }
            return r;
        }
        
        // ------------------------------------------------------------------
        public void setDragManager(DragAreaManager dam)
        // ------------------------------------------------------------------
        {
            this.dam = dam;
        }
        
        // ------------------------------------------------------------------
        public void dispose()
        // ------------------------------------------------------------------
        {
            // Clears the references to the list, listener, manager, editor and any drag in
            // progress.
            this.list = null;
            this.listener = null;
            this.jsp = null;
            this.editor = null;
            this.dam = null;
            this.dragArea = null;
        }
        
    }
    
    // ------------------------------------------------------------------
    private class SimpleListOfRequests
        extends JPanel
        implements ListCellRenderer, ListSelectionListener, MouseListener
    // ------------------------------------------------------------------
    {
        /**
         * Panel that holds the current AList and serves as its cell renderer, selection listener
         * and right-click handler. The list is replaced on every setModel, and one DiaryItem and
         * one GroupItem are reused to paint all cells.
         */
        private AList list;
        private DiaryItem itemRenderer;
        private GroupItem groupRenderer;
        private ScheduleSelectionListener listener;
        /**
         * Last selection reported; valueChanged compares against it so each selection is reported
         * only once.
         */
        private ScheduleItem selection;
        /**
         * Row under the last right-click, read by the tool's cancel and unconfirm commands.
         */
        private ScheduleItem menuTarget;
        private ActionListener actionHandler;
        /**
         * Cache from group code to icon name; only icons that are found are stored.
         */
        private Hashtable icons =
            new Hashtable();
        
        // ------------------------------------------------------------------
        public SimpleListOfRequests(ActionListener handler)
        // ------------------------------------------------------------------
        {
            super();
            this.selection =
                null;
            this.actionHandler =
                handler;
            this.setLayout(null);
            this.setOpaque(true);
            this.setBackground(new Color(230,238,255));
            this.itemRenderer = 
                new DiaryItem();
            this.groupRenderer =
                new GroupItem();
        }
        
        // ------------------------------------------------------------------
        public void setEnabled(boolean x)
        // ------------------------------------------------------------------
        {
            super.setEnabled(x);
            this.list.setEnabled(x);
        }

        // ------------------------------------------------------------------
        public AList getList()
        // ------------------------------------------------------------------
        {
            return this.list;
        }
        
        // ------------------------------------------------------------------
        public ScheduleItem getMenuTarget()
        // ------------------------------------------------------------------
        {
            return this.menuTarget;
        }
        
        // ------------------------------------------------------------------
        public void setModel(DefaultListModel model)
        // ------------------------------------------------------------------
        {
            // Each model gets a new AList. The old one is removed from the panel, and the new one
            // gets this panel as renderer and listener. A fixed cell height of -1 lets each row
            // take its renderer's preferred height, so group rows can be taller. The panel is then
            // resized to the list's preferred size, since it has no layout manager and is the
            // scroll pane's view.
            if(list != null) { this.remove(list); }
            list = new AList(model);
            list.setFixedCellHeight(-1);
            list.setCellRenderer(this);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setBackground(this.getBackground());
            list.addListSelectionListener(this);
            list.addMouseListener(this);
            this.add(list);
            this.setSize(this.getPreferredSize());
        }

        // ------------------------------------------------------------------
        public void doLayout()
        // ------------------------------------------------------------------
        {
            if(list == null) { return; }
            Dimension d = this.getSize();
            list.setBounds(0,
                           0,
                           d.width,
                           d.height);
        }

        // ------------------------------------------------------------------
        public void setSelectionListener(ScheduleSelectionListener l)
        // ------------------------------------------------------------------
        {
            listener = l;
        }
        
        // ------------------------------------------------------------------
        public Dimension getPreferredSize()
        // ------------------------------------------------------------------
        {
            if(list != null) { return list.getPreferredSize(); }
            return super.getPreferredSize();
        }
        
        // ------------------------------------------------------------------
        public int locationToIndex(Point p)
        // ------------------------------------------------------------------
        {
            // Returns -1 before any model has been set.
            if(list != null) {
                return list.locationToIndex(p);
            }
            return -1;
        }
        
        // ------------------------------------------------------------------
        public Component getListCellRendererComponent(JList list, 
                                                      Object value, 
                                                      int index, 
                                                      boolean isSelected, 
                                                      boolean cellHasFocus) 
        // ------------------------------------------------------------------
        {
            // Group heads (linked items) are drawn with the shared GroupItem and other rows with
            // the shared DiaryItem. A row is highlighted when the list selects it or when it is
            // the tool's selectedItem. It is marked as in the selected group when it shares that
            // item's patient ID.
            ScheduleItem item = 
                (ScheduleItem)value;
            if(item.isLinked()) {
                groupRenderer.setValues(item,
                                        isSelected || item == selectedItem,
                                        inSelectedGroup(item),
                                        NCaseUI.getBoolean("diary.penders.showgroupdetail",true));
                Image icon = this.getIconForGroup(item);
                groupRenderer.setIconImage(icon);
                String groupName = this.getNameForGroup(item);
                groupRenderer.setGroupName(groupName);
                this.groupRenderer.setEnabled(isEnabled());
                return groupRenderer;
            }
            itemRenderer.setValues(item,
                                   0,
                                   10,
                                   true,
                                   isSelected || item == selectedItem,
                                   inSelectedGroup(item));
            itemRenderer.setIconField(iconField);
            this.itemRenderer.setEnabled(isEnabled());
            return itemRenderer;
        }

        // ------------------------------------------------------------------
        private String getGroupCode(ScheduleItem item)
        // ------------------------------------------------------------------
        {
            // Returns the text before the last '.' of the head's step ID when every chain item
            // from position 1 has an ID starting with that text plus the '.', otherwise null.
            // Keeping the '.' during the check means "AB.1" does not count as group "A". Example:
            // "A.1", "A.2", "A.3" give "A". A missing ID, or a head ID with no '.' or with one at
            // position 0, gives null.
            String gc =
                item.getString("[0x0040][0x2016]");
            if(gc == null || gc.indexOf(".") <= 0) { return null; }
            gc = 
                gc.substring(0,gc.lastIndexOf(".")+1);
            for(int p = 1; p < item.getChainLength(); p++) {
                String gc2 =
                    item.getChainItem(p).getString("[0x0040][0x2016]");
                if(gc2 == null || gc2.startsWith(gc) == false) {
                    return null;
                }
            }
            return gc.substring(0,gc.length()-1);
        }
        
        // ------------------------------------------------------------------
        private String getNameForGroup(ScheduleItem item)
        // ------------------------------------------------------------------
        {
            // Returns the code and its description from the first groupedproc[p] entry whose code
            // matches, scanning until an index has no code. It returns "" when there is no group
            // code or no matching entry.
            String gc =
                this.getGroupCode(item);
            if(gc == null) { return ""; }

            Hdr attrs =
                NCaseUI.getAllGroupedProcedures();
            for(int p = 0; true; p++) {
                String field =
                   "groupedproc["+p+"].code";
                String gc2 =
                    attrs.getString(field);
                if(gc2 == null) { break; }
                if(gc2.equals(gc) == true) {
                    return gc + " " +
                                 attrs.getString("groupedproc["+p+"].description",
                                 "");
                }
            }
            return "";
        }
        
        // ------------------------------------------------------------------
        private Image getIconForGroup(ScheduleItem item)
        // ------------------------------------------------------------------
        {
            // Starts from the generic group icon and swaps in the configured icon when the group
            // code has one.
            Thumbnail t =
                new Thumbnail(NCaseUI.getIcon("examgroup.gif"));
            String gc =
                this.getGroupCode(item);
            if(gc == null) { return t.getImage(); }
            String key =
                this.getIconForProcedureGroup(gc);
            if(key != null) {
                t =
                    new Thumbnail(NCaseUI.getIcon(key));
            }
            return t.getImage();
        }
        
        // ------------------------------------------------------------------
        private String getIconForProcedureGroup(String groupCode)
        // ------------------------------------------------------------------
        {
            // Looks up groupedproc[p].icon for the group code and caches it. A missing icon value,
            // or one of a single character, counts as none and is not cached, so that lookup is
            // repeated on every paint.
            String icon =
                (String)this.icons.get(groupCode);
            if(icon != null) { return icon; }
            Hdr allGroupedProcs =
                NCaseUI.getAllGroupedProcedures();
            for(int p = 0; true; p++) {
                String field =
                    "groupedproc["+p+"].code";
                String gc =
                    allGroupedProcs.getString(field);
                if(gc == null) { return null; }
                if(gc.equals(groupCode) == false) {
                    continue;
                }
                icon =
                    allGroupedProcs.getString("groupedproc["+p+"].icon");
                if(icon == null || icon.length() <= 1) { return null; }
                this.icons.put(groupCode,icon);
                return icon;
            }
        }
        
        // ------------------------------------------------------------------
        private boolean inSelectedGroup(ScheduleItem item)
        // ------------------------------------------------------------------
        {
            // True for any row with the same non-empty patient ID as the selected item, including
            // that item itself.
            if(selectedItem == null || item == null) { return false; }
            String name = selectedItem.getString("[0x0010][0x0020]");
            if(name == null || name.length() < 1) { return false; }
            return name.equals(item.getString("[0x0010][0x0020]"));
        }
        
        // ------------------------------------------------------------------
        public ScheduleItem getRequest(int selectedIndex)
        // ------------------------------------------------------------------
        {
            if(list == null) { return null; }
            // Out-of-range indexes return null instead of throwing an exception.
            if(selectedIndex < 0 || selectedIndex >= list.getModel().getSize()) {
                return null;
            }
            return (ScheduleItem)list.getModel().getElementAt(selectedIndex);
        }

        // ------------------------------------------------------------------
        public void setSelectedItem(ScheduleItem item)
        // ------------------------------------------------------------------
        {
            if(list == null) { return; }
            // The new selection is stored before the list changes, so valueChanged sees it as
            // already reported and does not notify the listener. Only changes the user makes are
            // reported.
            selection =
                item;
            if(selection == null) {
                list.getSelectionModel().clearSelection(); 
            }
            else {
                list.setSelectedValue(item,false);
            } 
        }
        
        // ------------------------------------------------------------------
        public void valueChanged(ListSelectionEvent ev)
        // ------------------------------------------------------------------
        {
            // Ignores events while the selection is still changing, and any repeat of the last
            // value. A new value, or a cleared selection, updates the tool's selectedItem and is
            // passed to the listener. Nothing is updated while no listener is set.
            if(ev.getValueIsAdjusting() == true) { return; }
            if(list == null || listener == null) { return; }
            Object c = list.getSelectedValue();
            if(selection == c) { return; }
            if(c != null) {
                selection = (ScheduleItem)c;
                selectedItem = selection;
                listener.scheduleSelected(this,
                                          selection);
            }  
            else {
                selection = null;
                selectedItem = selection;
                listener.scheduleSelected(this,
                                          null);
            }
            this.repaint();
        }
        
        // ------------------------------------------------------------------
        public void mouseEntered(MouseEvent ev) {}
        public void mouseExited(MouseEvent ev) {}
        public void mouseClicked(MouseEvent ev) {}
        public void mouseReleased(MouseEvent ev) {}
        // ------------------------------------------------------------------
        public void mousePressed(MouseEvent ev) 
        // ------------------------------------------------------------------
        {
            if(list == null) { return; }
            // A right-click opens the row menu only when the point lies inside a cell, because
            // locationToIndex returns the nearest row even past the last one. The row is stored as
            // menuTarget before the menu shows, so the menu's commands act on it.
            if(SwingUtilities.isRightMouseButton(ev)) {
                Point lo = new Point(ev.getX(),ev.getY());
                int i = list.locationToIndex(lo);
                if(i >= 0 && list.getCellBounds(i,i).contains(lo)) {
                    this.menuTarget = (ScheduleItem)list.getModel().getElementAt(i);
                    this.makePendersMenu().show(this.list,ev.getX(),ev.getY());
                }
            }
        }
        
        // ------------------------------------------------------------------
        private JPopupMenu makePendersMenu()
        // ------------------------------------------------------------------
        {
            JPopupMenu m =
                new JPopupMenu();
            // Items send their commands to the tool's actionPerformed. Cancel uses CancelOrderMenu
            // with the status PENDING, and Unconfirmed sends "unconfirmed". Delete and History are
            // built disabled, each with its own disabled icon.
            m.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));

            Dimension d =
                new Dimension(32,32);
            
            CancelOrderMenu cancelMenu =
                new CancelOrderMenu(this.actionHandler,
                                    "PENDING");
            m.add(cancelMenu);

            Thumbnail t = new Thumbnail(NCaseUI.getIcon("refcancel.gif"));
            t.setPreferredSize(d);
            JMenuItem cancelOption =
                new JMenuItem(NCaseUI.getTranslation("Unconfirmed"),
                              t);
            cancelOption.setActionCommand("unconfirmed");
            cancelOption.addActionListener(this.actionHandler);
            cancelOption.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
            m.add(cancelOption);

            t = new Thumbnail(NCaseUI.getIcon("trash.gif"));
            t.setPreferredSize(d);
            JMenuItem deleteOption =
                new JMenuItem(NCaseUI.getTranslation("Delete"),
                              t);
            deleteOption.setActionCommand("delorder");
            deleteOption.addActionListener(this.actionHandler);
            t = new Thumbnail(NCaseUI.getIcon("trash.gif"));
            t.setEnabled(false);
            t.setPreferredSize(d);
            deleteOption.setDisabledIcon(t);
            deleteOption.setEnabled(false);
            deleteOption.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
            m.add(deleteOption);

            t = new Thumbnail(NCaseUI.getIcon("history.gif"));
            t.setPreferredSize(d);
            JMenuItem showOption =
                new JMenuItem(NCaseUI.getTranslation("History.."),
                              t);
            showOption.setActionCommand("showhistory");
            showOption.addActionListener(this.actionHandler);
            t = new Thumbnail(NCaseUI.getIcon("history.gif"));
            t.setEnabled(false);
            t.setPreferredSize(d);
            showOption.setDisabledIcon(t);
            showOption.setEnabled(false);
            showOption.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
            m.add(showOption);

            return m;         
        }
        
    }
    
    // ------------------------------------------------------------------
    private static class GroupItem
        extends JComponent
    // ------------------------------------------------------------------
    {
        /**
         * Draws a group of requests; it serves both as the list's renderer and as the floating
         * editor during a drag.
         */
        private ScheduleItem attributes;
        private Color bgColor;
        private Color selectedColor;
        private Color inGroupColor;
        private Color stripColor;
        private Color transWhite;
        private Color borderColor;
        private Image icon;
        private String groupName;
        private boolean showGroupDetail;
        private Font tfont;
        private Font efont;
        
        // ------------------------------------------------------------------
        public GroupItem()
        // ------------------------------------------------------------------ 
        {
            super();
            this.attributes =
                null;
            this.bgColor =
                new Color(202,202,254);
            // An alpha of 140 makes these colours translucent over the gradient.
            this.selectedColor =
                new Color(80,180,80,140);
            this.inGroupColor =
                new Color(180,80,80,140);
            this.stripColor =
                new Color(120,120,255,140);
            this.transWhite =
                new Color(255,255,255,140);
            this.borderColor =
                Color.black;
            this.tfont =
                new Font("Arial",
                         Font.BOLD,
                         11);
            this.efont =
                new Font("Arial",
                         Font.PLAIN,
                         11);
            this.icon =
                new Thumbnail(NCaseUI.getIcon("examgroup.gif")).getImage();
        }
        
        // ------------------------------------------------------------------
        public void setValues(ScheduleItem attrs,
                              boolean selected,
                              boolean inGroup,
                              boolean showGroupDetail)
        // ------------------------------------------------------------------
        {
            this.attributes =
                attrs;
            this.showGroupDetail =
                showGroupDetail;
            // Selection takes precedence over the same-patient highlight.
            if(selected) {
                this.setBackground(this.selectedColor);
            }
            else if(inGroup) {
                this.setBackground(this.inGroupColor);
            }
            else {
                this.setBackground(this.bgColor);
            }
        }
        
        // ------------------------------------------------------------------
        public void setIconImage(Image icon)
        // ------------------------------------------------------------------
        {
            this.icon =
                icon;
        }
        
        // ------------------------------------------------------------------
        public void setGroupName(String groupName)
        // ------------------------------------------------------------------
        {
            this.groupName =
                groupName;
        }
        
        // ------------------------------------------------------------------
        public ScheduleItem getAttributes()
        // ------------------------------------------------------------------
        {
            return this.attributes;
        }
        
        // ------------------------------------------------------------------
        public Dimension getPreferredSize()
        // ------------------------------------------------------------------
        {
            // The height is 28 pixels, plus 16 per chain item when detail is shown, plus 18 when a
            // group name is set. Example: three items with detail and a name give 100x94. An empty
            // name still counts, because only null is tested.
            Dimension d =
                new Dimension(100,28);
            if(showGroupDetail && this.attributes != null) {
                d =
                    new Dimension(100,28+16*this.attributes.getChainLength());
            }
            if(this.groupName != null) {
                d.height += 18;
            }
            return d;
        }
        
        // ------------------------------------------------------------------
        public void paint(Graphics g)
        // ------------------------------------------------------------------
        {
            Dimension d = getSize();
            Graphics2D g2d = (Graphics2D)g;
            // Paints a gradient from translucent white down to the background colour, a stripe on
            // the left and a black rounded border. The text and a 16x16 icon in the top-left
            // corner follow.
            g2d.setPaint(new GradientPaint(0,0,transWhite,0,d.height,getBackground(),true));
            g2d.fillRoundRect(0,0,d.width,d.height,5,5);
            g2d.setPaint(new GradientPaint(0,0,stripColor,0,d.height,transWhite,true));
            g2d.fillRect(5,5,10,d.height-10);
            g2d.setColor(this.borderColor);
            g2d.drawRoundRect(0,0,d.width,d.height,5,5);
            if(this.attributes != null) {
                // height and space each line...
                int y = 16;
                g2d.setColor(Color.black);
                g2d.setFont(this.tfont);
                String patientName = 
                    DicomName.getFormattedName(attributes.getString("[0x0010][0x0010]"),true,false);
                // Text starts at x=20 to clear the stripe and the icon, and each further line is
                // 16 pixels lower: the patient name, then the group name, then one line per chain
                // item's [0x0032][0x1060] value.
                g2d.drawString(patientName,20,y);
                if(this.groupName != null) {
                    y += 16;
                    g2d.drawString(this.groupName,20,y);
                }
                if(this.showGroupDetail) {
                    g2d.setFont(this.efont);
                    for(int i = 0; i < this.attributes.getChainLength(); i++) {
                        ScheduleItem child = attributes.getChainItem(i);
                        // A null chain item ends the list of lines early.
                        if(child == null) { break; }
                        y += 16;
                        String name = 
                            child.getString("[0x0032][0x1060]","");
                        g2d.drawString(name,20,y);
                    }
                }
            }
            if(this.icon != null) { g2d.drawImage(this.icon,2,2,16,16,null); }
        }
    }
    
    // ------------------------------------------------------------------
    private static class AList
        extends JList
    // ------------------------------------------------------------------
    {
        /**
         * While this is true, scrollRectToVisible calls are ignored, so neither selection changes
         * nor autoscroll can move the view.
         */
        private boolean scrollDisabled;
        
        // ------------------------------------------------------------------
        public AList(DefaultListModel m)
        // ------------------------------------------------------------------
        {
            super(m);
        }
        
        // ------------------------------------------------------------------
        public void scrollRectToVisible(Rectangle r)
        // ------------------------------------------------------------------
        {
            if(scrollDisabled == false) {
                super.scrollRectToVisible(r);
            }
        }
        
        // ------------------------------------------------------------------
        public void disableScroll(boolean x)
        // ------------------------------------------------------------------
        {
            this.scrollDisabled =
                x;
            // Disabling scroll also disables the list, and re-enabling scroll enables it again.
            this.setEnabled(x == false);
        }
    }
	//
    // inner classes
    //
    // ------------------------------------------------------------------
    public static class OrderByMenu
	    extends JMenu
    // ------------------------------------------------------------------
	{
		private final PendersTool owner;
		
		public OrderByMenu(
				PendersTool owner, 
				ActionListener handler) 
		{ 
			this.owner = owner;
			
			// Labels are built from the saved settings, not from the tool's fields.
			// actionPerformed saves both values on every sort command, so the two normally agree.
			String fld = NCaseUI.getString("ris.diary.request.order.field", "Request Date");
			int typ = NCaseUI.getInteger("ris.diary.request.order.type",2);

			Thumbnail t = 
				new Thumbnail(NCaseUI.getIcon("Alphabetical.gif"));
			t.setPreferredSize(new Dimension(24,24));
			// init is JMenuItem's protected setup for the text and icon.
			this.init(
					NCaseUI.getTranslation("Order by"),
					t);    
			this.setBackground(
					NCaseUI.getColor("FrontDesk.Menu.colour", Color.white));
			
			JMenuItem objOption;

			// Procedure Sort
			t = 
				new Thumbnail(NCaseUI.getIcon("modality.gif"));
			t.setPreferredSize(new Dimension(24,24));
			// The Procedure and Patient Name items read Z-A when their field is current with type
			// 3, and A-Z otherwise. Request Date reads Newest First when it is current with type
			// 2, and Oldest First otherwise.
			if("Procedure".equalsIgnoreCase(fld)
					&& typ == 3) {
				objOption =
					new JMenuItem(
							NCaseUI.getTranslation("Procedure") + " ("
							+ NCaseUI.getTranslation("Z-A") + ")",
							t);
			} else {
				objOption =
					new JMenuItem(
							NCaseUI.getTranslation("Procedure") + " ("
							+ NCaseUI.getTranslation("A-Z") + ")",
							t);
			}
			// Every item sends "sort=" plus the field name, and the tool decides the new type.
			objOption.setActionCommand("sort=Procedure");
			objOption.addActionListener(handler);
			this.add(objOption);

			// Patient Sort
			t = new Thumbnail(NCaseUI.getIcon("findpatient.gif"));
			t.setPreferredSize(new Dimension(24,24));
			if("Patient Name".equalsIgnoreCase(fld)
					&& typ == 3) {
				objOption = 
					new JMenuItem(
							NCaseUI.getTranslation("Patient Name") + " ("
							+ NCaseUI.getTranslation("Z-A") + ")",
							t);
			} else {
				objOption = 
					new JMenuItem(
							NCaseUI.getTranslation("Patient Name") + " ("
							+ NCaseUI.getTranslation("A-Z") + ")",
							t);
			}
			objOption.setActionCommand("sort=Patient Name");
			objOption.addActionListener(handler);
			this.add(objOption);

			// Request Date Sort
			t = new Thumbnail(NCaseUI.getIcon("todayro.gif"));
			t.setPreferredSize(new Dimension(24,24));
			if("Request Date".equalsIgnoreCase(fld)
					&& typ == 2) {
				objOption = 
					new JMenuItem(
							NCaseUI.getTranslation("Request Date") + " ("
								+ NCaseUI.getTranslation("Newest First") + ")",
							t);
			} else {
				objOption =
					new JMenuItem(
							NCaseUI.getTranslation("Request Date") + " ("
								+ NCaseUI.getTranslation("Oldest First") + ")",
							t);
			}
			objOption.setActionCommand("sort=Request Date");
			objOption.addActionListener(handler);
			this.add(objOption);
   
		}	
	}
    
    // ------------------------------------------------------------------
    public static class DropMenu
        extends JMenu
    // ------------------------------------------------------------------
    {
        private final PendersTool owner;
        
        // ------------------------------------------------------------------
        public DropMenu(PendersTool owner, ActionListener handler)
        // ------------------------------------------------------------------
        {
            this.owner =
                owner;
            Thumbnail t =
                new Thumbnail(NCaseUI.getIcon("diary.gif"));
            t.setPreferredSize(new Dimension(24,24));
            this.init(NCaseUI.getTranslation("Drop groups in the Diary"),
                      t);
            this.setBackground(NCaseUI.getColor("FrontDesk.Menu.colour", Color.white));
            JMenuItem dropItem =
                null;
            
            t =
                new Thumbnail(NCaseUI.getIcon("calendar.gif"));
            t.setPreferredSize(new Dimension(24,24));
            dropItem =
                new JMenuItem(NCaseUI.getTranslation("Same slot"),
                              t);
            dropItem.setActionCommand("drop=parallel");
            t =
                new Thumbnail(NCaseUI.getIcon("calendar.gif"));
            t.setPreferredSize(new Dimension(24,24));
            t.setEnabled(false);
            dropItem.setDisabledIcon(t);
            // Only the option not currently in force is enabled; the other shows its disabled
            // icon.
            dropItem.setEnabled(owner.dropGroupsInTheSameSlot == false);
            dropItem.addActionListener(handler);
            this.add(dropItem);
            
            t =
                new Thumbnail(NCaseUI.getIcon("calendarro.gif"));
            t.setPreferredSize(new Dimension(24,24));
            dropItem =
                new JMenuItem(NCaseUI.getTranslation("Sequential slots"),
                              t);
            dropItem.setActionCommand("drop=sequential");
            t =
                new Thumbnail(NCaseUI.getIcon("calendarro.gif"));
            t.setPreferredSize(new Dimension(24,24));
            t.setEnabled(false);
            dropItem.setDisabledIcon(t);
            dropItem.setEnabled(owner.dropGroupsInTheSameSlot != false);
            dropItem.addActionListener(handler);
            this.add(dropItem);
        }
    }
        
    // ------------------------------------------------------------------
    public static class GroupByMenu
        extends JMenu
    // ------------------------------------------------------------------
    {
        private final PendersTool owner;
    
        // ------------------------------------------------------------------
        public GroupByMenu(PendersTool owner, ActionListener handler)
        // ------------------------------------------------------------------
        {
            this.owner = 
                owner;
            
            Thumbnail t =
                new Thumbnail(NCaseUI.getIcon("examgroupro.gif"));
            t.setPreferredSize(new Dimension(24,24));
            this.init(NCaseUI.getTranslation("Group by"),
                      t);
            this.setBackground(NCaseUI.getColor("FrontDesk.Menu.colour", Color.white));
            JMenuItem groupByOption =
                null;

            t =
                new Thumbnail(NCaseUI.getIcon("off.gif"));
            t.setPreferredSize(new Dimension(24,24));
            groupByOption =
                new JMenuItem(NCaseUI.getTranslation("No Grouping"),
                              t);
            groupByOption.setActionCommand("group=off");
            t =
                new Thumbnail(NCaseUI.getIcon("off.gif"));
            t.setPreferredSize(new Dimension(24,24));
            t.setEnabled(false);
            groupByOption.setDisabledIcon(t);
            // Each option is disabled while it matches the current mode. "off" is compared
            // ignoring case, and the field names are compared exactly.
            groupByOption.setEnabled("off".equalsIgnoreCase(owner.groupMode) == false);
            groupByOption.addActionListener(handler);
            this.add(groupByOption);

            t =
                new Thumbnail(NCaseUI.getIcon("findpatient.gif"));
            t.setPreferredSize(new Dimension(24,24));
            groupByOption =
                new JMenuItem(NCaseUI.getTranslation("Patient ID"),
                              t);
            // The command carries the field name, and actionPerformed stores the text after
            // "group=" as the new mode.
            groupByOption.setActionCommand("group=[0x0010][0x0020]");
            groupByOption.setEnabled("[0x0010][0x0020]".equals(owner.groupMode) == false);
            t =
                new Thumbnail(NCaseUI.getIcon("findpatient.gif"));
            t.setPreferredSize(new Dimension(24,24));
            t.setEnabled(false);
            groupByOption.setDisabledIcon(t);
            groupByOption.addActionListener(handler);
            this.add(groupByOption);
            
            t =
                new Thumbnail(NCaseUI.getIcon("todayro.gif"));
            t.setPreferredSize(new Dimension(24,24));
            groupByOption =
                new JMenuItem(NCaseUI.getTranslation("Procedure Group"),
                              t);
            groupByOption.setActionCommand("group=[0x0020][0x0010]");
            t =
                new Thumbnail(NCaseUI.getIcon("todayro.gif"));
            t.setPreferredSize(new Dimension(24,24));
            t.setEnabled(false);
            groupByOption.setDisabledIcon(t);
            groupByOption.setEnabled("[0x0020][0x0010]".equals(owner.groupMode) == false);
            groupByOption.addActionListener(handler);
            this.add(groupByOption);
        }   
    }

    // ------------------------------------------------------------------
    public void updateUILocale() 
    // ------------------------------------------------------------------
    {
    }

    // ------------------------------------------------------------------
    public void dispose()
    // ------------------------------------------------------------------
    {
        // Releases references and removes the child components. A failure inside the list's
        // dispose is ignored so the remaining steps still run.
        this.groupMode = null;
        this.listener = null;
        try { this.requestList.dispose(); } catch(Exception e) {}
        this.requestList = null;
        this.allPenders = null;
        this.modFilter = null;
        this.removeAll();
    }   
}
