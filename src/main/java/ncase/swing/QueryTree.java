/*
 * A JTree subclass that shows lists of query results and ties them to cursor, mouse, drag-and-drop
 * and model-change handling. Mouse presses go through TreeMenuMouseAdapter: double-clicks become
 * "display", "open" or renderer-supplied commands sent to the tree's own actionPerformed, and
 * right-clicks show a popup from the row renderer or from a QueryMenuGenerator. Drags carry the
 * tree itself as the Transferable, and a drop hands the selected paths and the target path to
 * every PatientTreeListener. Query model callbacks walk the whole tree model to sync list models
 * that share a query process and to reorder sibling nodes. TreeGUI controls line colour, expand
 * icons and vertical scrolling.
 */
package ncase.swing;

import com.sun.java.swing.plaf.windows.WindowsTreeUI;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ncase.tree.PatientListEntryRenderer;
import ncase.tree.PatientListTitleNode;
import ncase.tree.PatientTitleRenderer;
import ncase.tree.PatientTreeListener;
import ncase.tree.PatientTreeNode;
import ncase.tree.PatientTreeRenderer;
import ncase.tree.QueryListModel;
import ncase.util.BusyStatusListener;
import ncase.util.HyperLinkListener;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.QueryModelListener;

public class QueryTree extends JTree implements
	ActionListener, BusyStatusListener,
	QueryModelListener,
    DragSourceListener, DragGestureListener,
    Transferable, DropTargetListener, Autoscroll

{
	/**
	 * PatientTreeListeners that receive copySelection on each drop; dispose sets it to null, after
	 * which drop rejects every drop.
	 */
	protected Vector listeners;

	/**
	 * Only one hyperlink listener is held; removeHyperLinkListener clears it whatever argument is
	 * passed.
	 */
	protected HyperLinkListener hyperLinkListener;

	/**
	 * Last mouse position, written by CursorController so busyStatusChanged can recompute the
	 * cursor without a mouse event.
	 */
	protected Point p = new Point(0,0);
	protected boolean busy = false;

	/**
	 * When false, scrollRectToVisible forces x to 0 so horizontal scrolling stays at the left
	 * edge.
	 */
	protected boolean autoIndent;
	/**
	 * When true, updateModel runs with show=false, which copies fields from a changed model into
	 * every other model with the same query process.
	 */
	protected boolean shareProcessTitles = true;

    private transient CursorController cursorController = new CursorController(this);

    /**
     * Selection recorded by the menu adapter on a single left click.
     */
    protected transient TreePath singleClickPath;
    /**
     * Fallback popup source, used when the row renderer supplies no menu.
     */
    protected QueryMenuGenerator qmg;
    /**
     * Line and expand-icon state; setUI reuses it when swapping in a TreeGUI, and
     * setDefaultRenderer adds 16 pixels of row height when it is false.
     */
    protected boolean treeVisible = true;
    protected PatientTreeRenderer trend;

    /**
     * Built with this tree for both arguments, so tree and queryTree inside the adapter are the
     * same instance.
     */
    TreeMenuMouseAdapter menuListener = new TreeMenuMouseAdapter (this, this);


	public
	void processMouseMotionEvent (MouseEvent e) {
		// Sets the flag on every motion event before normal dispatch.
		NCaseUI.notDead = true;
		super.processMouseMotionEvent (e);
	}

	public
	void busyStatusChanged (Object source, boolean busy) {
		// Records the state first, then re-evaluates the cursor at the last known mouse position.
		this.busy = busy;
		updateCursor (p.x, p.y);
	}

	public
	void updateCursor (int x,int y) {
		TreePath path = getPathForLocation (x,y);
		// x=200 is a fixed probe column; if neither probe hits a row, the cursor depends only on
		// busy.
		if (path == null) {  // retry at a fixed x position, in case this is text in a linked node
			path = getPathForLocation (200, y);
			if (path == null) {
				if (busy) setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
				else setCursor (Cursor.getDefaultCursor());
				return;
			}
		}
		Object node = path.getLastPathComponent();
		// Rows whose node is not a PatientTreeNode leave the cursor as it was.
		if (node instanceof PatientTreeNode) {  // don't set busy cursor for root node
			PatientTreeNode ptn = (PatientTreeNode)node;
			// An updating list model forces the wait cursor even when not busy; any exception
			// here, such as from a null model, falls through to the busy-based choice.
			try {
				QueryListModel dm = ptn.getListModel();
				if (dm.getUpdating()) {
					setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
					return;
				}
			}
			catch (Exception e) {}
			if (busy) setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
			else setCursor (Cursor.getDefaultCursor());
		}
	}

	public
	QueryTree (TreeNode prototypeRoot, boolean asksAllowsChildren) {
		super (prototypeRoot,asksAllowsChildren);

		// The menu adapter is added in the constructor, so it runs after any mouse handler the UI
		// installed during super().
		addMouseListener (menuListener);

		addMouseMotionListener (getCursorController());
		listeners = new Vector();
		// Creates trend before the setFont call below, so the overridden setFont passes the font
		// to the renderer.
		setDefaultRenderer ();
		setAutoscrolls (true);  // autoscroll near edge

		setScrollsOnExpand (false);   // row expansion : (true) always expand on then top, (false) miminum vertical scrolling
		// The overridden setForeground only recolours TreeGUI lines and does not call super, so
		// this affects lines only if a TreeGUI is installed.
		setForeground (Color.black);
		// The font comes from the NCaseUI key, with the decoded font as the fallback.
		setFont (NCaseUI.getFont ("PatientTree.font", Font.decode("ariel-plain-12")));

		// enable drag-drop mechanism
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer (this, DnDConstants.ACTION_COPY_OR_MOVE, this);
		// The tree is both drag source and drop target, so a drag started here can be dropped back
		// onto it.
		new DropTarget (this, this);
		enableEvents (AWTEvent.INPUT_METHOD_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
	}

	public
	void setRoot (TreeNode root, boolean asksAllowsChildren) {
		// Replaces the whole model rather than just the root node.
		setModel (new DefaultTreeModel (root, asksAllowsChildren));
	}

	public
	void setTreeLinesVisible (boolean on) {
		// Installs a TreeGUI if one is not already active; for example, setTreeLinesVisible(false)
		// paints lines in the background colour and also hides expand icons and line painting.
		TreeUI tui = getUI();
		if (!(tui instanceof TreeGUI)) {
			tui = new TreeGUI (this);
			setUI ((TreeGUI)tui);
		}
		if (on) ((TreeGUI)tui).setLineColour (getForeground());
		else ((TreeGUI)tui).setLineColour (getBackground());
		((TreeGUI)tui).hideExpandIcons (!on);
		treeVisible = on;
	}


	public
	int getIndent() {
		TreeUI tui = getUI();
		if (tui instanceof TreeGUI) return ((TreeGUI)tui).getIndent();
		// 32 is the fallback indent when the active UI is not a TreeGUI.
		return 32;
	}

	public
	void setForeground (Color c) {
		TreeUI tui = getUI();
		if (tui instanceof TreeGUI) ((TreeGUI)tui).setLineColour (c);
	}

	// replace WindowsTreeUI with TreeGUI under JDK 1.4.2

	public
	void setUI (TreeUI newui) {
		// When JTree's constructor calls this, field initializers have not run yet, so treeVisible
		// still reads false at that point.
		if (newui instanceof WindowsTreeUI &&
			System.getProperty ("java.version").startsWith("1.4.2")) {
			newui = new TreeGUI (this);
			if (treeVisible) {
				Color fg = getForeground();
				if (fg == null) fg = Color.black;
				((TreeGUI)newui).setLineColour (fg);
			}
			else ((TreeGUI)newui).setLineColour (getBackground());
			((TreeGUI)newui).hideExpandIcons (!treeVisible);
		}
		super.setUI (newui);
	}


	public
	void repaint () {
		// The throttle is set on every repaint request before delegating.
		NCaseUI.setThrottle (1000);
		super.repaint ();  // paint tree
	}

	public
	void addTreeMouseListener(MouseListener l)
	{
		// The interposed listener gets non-left presses in place of the popup menu.
		menuListener.interposeListener(l);
	}

	public
	void addMenuGenerator (QueryMenuGenerator qmg) {
		this.qmg = qmg;
	}

	public
	void addHyperLinkListener (HyperLinkListener hyperLinkListener) {
		this.hyperLinkListener = hyperLinkListener;
	}

	public
	void removeHyperLinkListener (HyperLinkListener hyperLinkListener) {
		this.hyperLinkListener = null;
	}

	// Transferable

    public
    DataFlavor[] getTransferDataFlavors() {
        // The DataFlavor constructor can throw, for example when the type string cannot be parsed;
        // the method then returns null.
        try {
            DataFlavor[] query_res = new DataFlavor[1];
            query_res[0] = new DataFlavor ("text/query-results");
            return query_res;
        }
        catch (Exception e) {}
        return null;
    }

    public
    boolean isDataFlavorSupported (DataFlavor flavor) {
        // A prefix match, so the flavor is accepted even with MIME parameters.
        return flavor.getMimeType().startsWith ("text/query-results");
    }

    public
    Object getTransferData (DataFlavor flavor) {
    	// Returns the selection at the moment data is requested, not at drag start; this is null
    	// if nothing is selected.
    	if (flavor.getMimeType().startsWith ("text/query-results")) return (Object)(getSelectionPaths());
		return null;
	}

    // drag and drop

    public
    void dragGestureRecognized (DragGestureEvent event) {
		// Mouse-triggered drags start only on a single-click press over a PatientTreeNode; other
		// trigger events always start the drag.
		InputEvent iev = event.getTriggerEvent();
		if (iev instanceof MouseEvent) {
			MouseEvent mev = (MouseEvent)iev;
			if (mev.getClickCount() > 1) return;		// drag only single click
			int x = mev.getX();
			int y = mev.getY();
			TreePath path = getPathForLocation(x, y);
			if (path == null) return;

			Object node = path.getLastPathComponent();
			if (!(node instanceof PatientTreeNode)) return;
		}
   		event.startDrag (null, this, this); // default drag cursor
    }

    public
    void dragEnter (DragSourceDragEvent e) {
    }

    public
    void dragEnter (DropTargetDragEvent event) {

    }

    public
    void dragOver (DragSourceDragEvent e) { }

	public
    void dragOver (DropTargetDragEvent event) { }

    public
    void dragDropEnd (DragSourceDropEvent e) { }

    public
    void dragExit (DragSourceEvent event) {}

    public
    void dragExit (DropTargetEvent event) {}

    // called when a drop actually happens
    public
    void drop (DropTargetDropEvent event) {
		// After dispose, listeners is null and every drop is refused.
		if (listeners == null) {
			event.rejectDrop();
			return;
		}

		TreePath paths[] = null;
		DataFlavor flavors[] = event.getCurrentDataFlavors();

		// Uses the first supported flavor whose data can be read, and skips flavors that fail.
		for (int i = 0 ; i < flavors.length ; i++) {
			if (!isDataFlavorSupported(flavors[i])) {
				System.out.println ("Query tree refuses "+flavors[i].getMimeType());
				continue;
			}
			Transferable user_data = event.getTransferable();
			try {
				paths = (TreePath[]) user_data.getTransferData(flavors[i]);
				break;
			}
			catch (Exception e) {
				System.out.println ("Query tree failed for "+flavors[i]);
			}
		}
		if (paths == null) {
			event.rejectDrop();
			return;
		}
		Point p = event.getLocation();
		// The destination is null when the drop lands below the last row; listeners receive it as
		// is.
		TreePath destination = getPathForLocation (p.x, p.y);
		event.acceptDrop(DnDConstants.ACTION_MOVE);
		// Listeners are notified in registration order, and the drop completes only after all of
		// them return.
		for (int i=0 ; i<listeners.size() ; i++) {
			PatientTreeListener ptl = (PatientTreeListener)listeners.elementAt(i);
			ptl.copySelection (paths, destination);
		}
		event.dropComplete(true);
    }

    public
    void dropActionChanged (DragSourceDragEvent event) {
    }

    public
    void dropActionChanged (DropTargetDragEvent event) {
    }

    // auto scrolling during drag operation

    public
    Insets getAutoscrollInsets () {
    	Rectangle r = getVisibleRect();
    	Dimension size = getSize();
    	// Insets are measured from the component edges, so the autoscroll bands are 20 pixels
    	// inside the visible area; e.g. height 1000 with visible y=300, height 200 gives insets
    	// 320 and 520, active when y<320 or y>480.
    	return new Insets (r.y+20, 0, size.height-(r.y+r.height)+20, 0);
    }

    public
    void autoscroll (Point p) {
 		int row = getClosestRowForLocation (p.x, p.y);
 		if (row < 0) return;
 		Rectangle r = getVisibleRect();

		// A point nearer the top edge scrolls to the row above; otherwise it scrolls to the row
		// below, with bounds checks at both ends.
		if (Math.abs(p.y - r.y) <= Math.abs(r.y+r.height - p.y)) {		// top
   			if (row > 0) scrollRowToVisible (row-1);
   			return;
   		}

       	// must be close to bottom
       	if (row + 1 < getRowCount()) {
   			scrollRowToVisible (row+1);
   		}
	}


//................  'public' utils


    public
	MouseMotionListener getCursorController() {
		return (MouseMotionListener)cursorController;
	}

    public
    void addPatientTreeListener (PatientTreeListener ptl) {
    	// Null and duplicate listeners are ignored.
    	if (ptl == null) return;
    	if (!listeners.contains(ptl)) listeners.addElement(ptl);
    }

    //----------------------- JTree object callbacks ----------------------------

    public
    void actionPerformed (ActionEvent event) {
		// Receives the "display", "open" and renderer-action commands sent by the menu adapter.
		System.out.println (event);
    }

    public
    void setDefaultRenderer () {
		// One renderer instance serves as both renderer and cell editor; a new instance starts
		// with an empty cache.
		trend = new PatientTreeRenderer ();
		trend.setStyle (0);
		if (!treeVisible) trend.setExtraHeight (16);
		setCellRenderer ((TreeCellRenderer)trend);
		setCellEditor (trend);
    }

    public
    void scrollRectToVisible (Rectangle aRect)
	{
		// Changes the caller's rectangle in place.
		if (!autoIndent) aRect.x = 0;  // keep horizontal scroll at the left edge
		super.scrollRectToVisible (aRect);
	}

    public
    void dispose () {
		removeAll();
    	// After this, drops are rejected; busyStatusChanged reads p, so it must not be called
    	// after dispose.
    	cursorController = null;
    	if (trend != null) {
    		trend.clearCache();
    		trend = null;
    	}
		listeners = null;
		qmg = null;
		p = null;
	}

	public
	void reset () {
		if (trend != null) trend.clearCache();
	}

	public
	void useDefaultColumnChangeHandler () {
		// Requires the current cell renderer to be a PatientTreeRenderer; otherwise the cast
		// throws.
		PatientTreeRenderer ptr = (PatientTreeRenderer)getCellRenderer();
		ptr.addQueryModelListener(this);
	}

    public
	void validateList (QueryListModel ql) throws QueryException {
		validateList (ql, ql.getNode());
	}

    // reorders the PatientTreeNode children of brother to match the order of dm
    public
	void validateList (QueryListModel dm, DefaultMutableTreeNode brother) throws QueryException {
		// i indexes entries of dm, and index indexes children of brother; only PatientTreeNode
		// children consume an entry. Example: children [H,A,C,B] with dm [A,B,C]: H is skipped, A
		// matches, and C mismatches B, so B is found at j=3 and the two swap, giving [H,A,B,C].
		int i = 0;
		int index = 0;
		DefaultTreeModel dtm = (DefaultTreeModel)this.getModel();
		Object node2test, node1;
		String entry;
		while (true) {
			try {
				node1 = dtm.getChild(brother,index);
			}
			catch (Exception e) { return; }
			if (node1 == null) return;  // end of model tree
			if (!(node1 instanceof PatientTreeNode)) { // ignore list headers
				index++;
				continue;
			}
			entry = (String)dm.getElementAt(i);
			if (entry.equals(node1.toString())) {  // node in sync
				i++;
				index++;
				continue;
			}
			TreePath path1 = null;
			TreePath path2 = null;
			// This search has no catch, so an exception from getChild reaches the caller.
			for (int j=index+1 ;true ; j++) {  // find out of place node
				node2test = dtm.getChild(brother,j);
				if (node2test == null)
					throw new QueryException ("QueryTree: Validate Short Tree !", null);
				if (!(node2test instanceof PatientTreeNode)) continue; // ignore list headers
				if (entry.equals(node2test.toString())) {
					PatientTreeNode found = (PatientTreeNode)node2test;
					PatientTreeNode current = (PatientTreeNode)node1;
					// The later node is removed first so the earlier index stays valid.
					// Re-inserted nodes that have children are expanded, because removal drops
					// their expanded state.
					dtm.removeNodeFromParent(found);
					dtm.removeNodeFromParent(current);
					dtm.insertNodeInto(found, brother, index);
					dtm.insertNodeInto(current, brother, j);
					if (found.getChildCount() > 0)
					{
						path1 = new TreePath (found.getPath());
						expandPath (path1);
					}
					if (current.getChildCount() > 0)
					{
						path2 = new TreePath (current.getPath());
						expandPath (path2);
					}
					break;
				}
			}
			i++;
			index++;
		}
    }

	private
	void updateModel (TreeModel model, Object node, QueryListModel dataModel, boolean show, boolean updateOrder) throws QueryException
	{
		QueryListModel nodeModel = null;
		// Walks the tree depth first from node, acting only on nodes whose list model has the same
		// non-null query process as dataModel.
		String generatingProcess = dataModel.getQueryProcess();

		if (node instanceof PatientTreeNode) nodeModel = ((PatientTreeNode)node).getListModel();
		else if (node instanceof PatientListTitleNode) nodeModel = ((PatientListTitleNode)node).getListModel();

		// only update models from the same 'query'
		if (nodeModel != null && generatingProcess != null && generatingProcess.equals(nodeModel.getQueryProcess()))
		{
			if (show) {
				// With show=true, reaching the changed model's own node ends descent below it;
				// other models of that process are left untouched.
				if (nodeModel == dataModel) {
					if (updateOrder) {
						nodeModel.setOrder (dataModel.getOrderField(), dataModel.getOrder());
						validateList(nodeModel);
					}
					return;
				}
			}
			else {         // update query title lists
				// With show=false, every other model of the process copies dataModel's fields and
				// optionally its order, and descent continues.
				if (nodeModel != dataModel) nodeModel.cloneFieldsFromModel(dataModel);
				if (updateOrder) {
					nodeModel.setOrder (dataModel.getOrderField(), dataModel.getOrder());
					validateList(nodeModel);
				}
			}
		}

		int n = model.getChildCount (node);
		for (int i=0 ;i<n ; i++)
		{
			Object child = model.getChild (node, i);
			if (child != null) updateModel (model, child, dataModel, show, updateOrder);  // recurse
		}
	}



	public
	void queryOrderChanged (Object model) {
		TreeModel tm = this.getModel();

		try {
    		// After updating the whole tree, the changed model's own node list is validated again;
    		// cached row sizes are then discarded so the reordered rows are re-measured.
    		updateModel (tm, tm.getRoot(), (QueryListModel)model, !shareProcessTitles, true);
    		validateList ((QueryListModel)model, ((QueryListModel)model).getNode());

		invalidateTreeSizeCache();
		repaint();

    	}
    	catch (Exception e) { System.out.println ("QueryTree:"+e); e.printStackTrace(); }
	}

	public
	void queryModelChanged (Object model) {
    	TreeModel tm = getModel();

    	try {
    		// No reordering here; the walk only propagates model content.
    		updateModel (tm, tm.getRoot(), (QueryListModel)model, !shareProcessTitles, false);
    	}
    	catch (Exception e) { System.out.println ("QueryTree updateModel Exception: "+e); e.printStackTrace(); }
		invalidate();
		// Notifies accessibility only if an accessible context has already been created.
		if (accessibleContext != null) ((AccessibleJTree)this.accessibleContext).fireVisibleDataPropertyChange();
		repaint();
	}

	public
	void invalidateTreeSizeCache () {
		TreeUI tui = getUI();
		if (tui instanceof TreeGUI) ((TreeGUI)tui).invalidateTreeSizeCache();
	}


	public
	void setFont (Font font) {
		super.setFont (font);
		// trend is null until setDefaultRenderer runs, for example while the superclass
		// constructor sets the initial font.
		if (trend != null) trend.setFont(font);
	}


	//-----------------------  private classes  -----------------------------

	protected static class CursorController extends MouseMotionAdapter {
		private final QueryTree queryTree;
		protected CursorController ( QueryTree queryTree) { this.queryTree = queryTree; }
	    public
	    void mouseMoved (MouseEvent event) {
			// Stores the position in the tree's shared p for later busy-state updates.
			queryTree.p.x = event.getX();
			queryTree.p.y = event.getY();
			queryTree.updateCursor (event.getX(), event.getY());
	    }
	    public
	    void mouseDragged (MouseEvent e) {
	    	// Dragging scrolls the closest row into view; -1 means the tree has no rows.
	    	int row = queryTree.getClosestRowForLocation (e.getX(), e.getY());
	    	if (row < 0) return;
	    	queryTree.scrollRowToVisible (row);
	    }

	}
	protected static  class TreeMenuMouseAdapter extends MouseAdapter {
		private QueryTree tree;
	    private MouseListener interposeListener;
		private final QueryTree queryTree;
	    public TreeMenuMouseAdapter( QueryTree queryTree, QueryTree tr ) {
	    	this.queryTree = queryTree;
	    	tree = tr;
	    }
	    public void interposeListener( MouseListener interposeListener ) {
			this.interposeListener = interposeListener;
	    }
	    public void mousePressed(MouseEvent e) {
		  // Presses with Shift or Ctrl are ignored entirely by this adapter.
		  if (e.isShiftDown() || e.isControlDown()) return;
		  if (SwingUtilities.isLeftMouseButton(e)) {
			 if (e.getClickCount() == 1) {    // remember selection for double-click
				queryTree.singleClickPath  = tree.getSelectionPath();
				if (queryTree.hyperLinkListener != null) {
					// The adapter itself is passed as the source of the link check.
					queryTree.hyperLinkListener.checkForLink (this, e.getX(), e.getY());
				}
			 }
			 else
			 {
			 	if (e.getClickCount() == 2)
			 	{
			 		// A double-click acts on the current selection, not on the row under the
			 		// pointer.
			 		TreePath path  = tree.getSelectionPath();
			 		if (path == null) return;
					if (!path.equals(queryTree.singleClickPath) && queryTree.singleClickPath != null) {
					}
					Object node = path.getLastPathComponent();
					if (!(node instanceof PatientTreeNode)) return;
					QueryListModel dm = ((PatientTreeNode)node).getListModel();
				    if (dm != null) {
				    	TreeCellRenderer renderer = tree.getCellRenderer();
				    	if (renderer != null) {
				    		int x = e.getX();
				    		int y = e.getY();
							// Renders the node only to ask its component for a row-specific
							// action; the row index comes from the click location.
							Component c = renderer.getTreeCellRendererComponent (tree,
											node, false, false, false, tree.getRowForLocation(x, y), false);
			    			if (c instanceof PatientListEntryRenderer) {
								Rectangle r = tree.getPathBounds(path);
								String action = ((PatientListEntryRenderer)c).getAction();
								if (action != null) {
									ActionEvent qvent = new ActionEvent(node, ActionEvent.ACTION_PERFORMED, action);
									sendActionEvent (tree, qvent);
									return;
								}
							}
							// Data lists and non-expandable entries get "display"; any other node,
							// or any node when no renderer is set, gets "open".
							if (dm.isDataList() || !dm.isExpandable(node.toString()))  // leaf double-click
							{
								ActionEvent qvent = new ActionEvent(node, ActionEvent.ACTION_PERFORMED, "display");
								sendActionEvent (tree, qvent);
								return;
							}
				    	}
				    	ActionEvent event = new ActionEvent(node, ActionEvent.ACTION_PERFORMED, "open");
				    	sendActionEvent (tree, event);
				    }
				}
			 }
		  }
		  else  // other mouse buttons
		  {
		    TreeCellRenderer renderer = tree.getCellRenderer();
		    if (renderer == null) return;

		    int x = e.getX();
		    int y = e.getY();
			// a click in the tree drawing (left side) is retried further right
	    	TreePath path = tree.getPathForLocation(x, y);
	    	if (path == null) {
	    		// A click in the tree drawing on the left side is retried 50 pixels further right.
	    		path = tree.getPathForLocation(x + 50, y);
	    		if (path == null) {
	    				if (interposeListener != null) interposeListener.mousePressed(e);
							return;
	    			}
		    }
			Object node = path.getLastPathComponent();
			Component c = renderer.getTreeCellRendererComponent (tree,
											node, false, false, false, tree.getRowForLocation(x, y), false);
			// exceptions for query set nodes
		    if (c instanceof PatientTitleRenderer) return;
		    if (interposeListener != null) interposeListener.mousePressed(e);
			else {	// popup menu for query set nodes
			    if ((node instanceof PatientTreeNode)) {
					// Only the right button opens a menu; other buttons do nothing on these rows.
					if (!SwingUtilities.isRightMouseButton(e))
					  return;
					JPopupMenu menu = null;
					if (c instanceof PatientListEntryRenderer) {
						Rectangle r = tree.getPathBounds(path);
						// The renderer receives coordinates relative to the row's bounds.
						menu = ((PatientListEntryRenderer)c).getMenu(
													x-r.x, y-r.y, r.width, r.height);
					}
					if (menu == null) triggerMenuEvent (x,y);
					else {
						// Selects the clicked row first, then wires every menu item to the tree
						// before showing it.
						queryTree.setSelectionPath (path);
	 					setActionListener(menu,tree);
	 					menu.show(tree, x, y);
	 				}
				}
			}
		  }
		}
  //....................................................


		private
    	void sendActionEvent (ActionListener listener, ActionEvent event) {
    		// Shows the wait cursor while the callback runs synchronously; exceptions are caught
    		// so the default cursor is restored afterward.
    		queryTree.setCursor(new Cursor (Cursor.WAIT_CURSOR));
    		try {
    			listener.actionPerformed (event);
    		}
    		catch (Exception e) {
   				System.out.println ("QueryTree crash in callback "+listener+" "+e+" with event="+event);
    		}
    		queryTree.setCursor(new Cursor (Cursor.DEFAULT_CURSOR));
    	}

		private
		void triggerMenuEvent (int x, int y) {
			// Without a generator, a press that gets no renderer menu shows nothing.
			if (queryTree.qmg == null) return;
			queryTree.setCursor(new Cursor (Cursor.WAIT_CURSOR));
			JPopupMenu menu = queryTree.qmg.makeMenu (tree, x, y);
			queryTree.setCursor(new Cursor (Cursor.DEFAULT_CURSOR));
			if (menu != null) {
				menu.show(tree, x, y);
			}
		}

		private
		void setActionListener (JMenuItem m, ActionListener l) {
			if (m instanceof JMenu) {
				try {
					int i = 0;
					while (true) {
						// Recurses into submenus; the loop ends at a null, at the first component
						// that is not a JMenuItem, or when the index runs past the end, with the
						// exception swallowed.
						JMenuItem item = (JMenuItem)((JMenu)m).getMenuComponent(i++);
						if (item == null) return;
						setActionListener(item, l);
					}
				} catch (Exception e) { }
			}
			else {
				// Removing before adding keeps one registration when the same menu is shown again.
				m.removeActionListener(l);
				m.addActionListener(l);
			}
		}

		private
		void setActionListener (JPopupMenu m, ActionListener l) {
			JMenuItem item;
			try {
				int i = 0;
				while (true) {
					item = (JMenuItem)m.getComponent(i++);
					if (item == null) return;
					setActionListener (item, l);
				}
			} catch (Exception e) { }
		}
	}

//...................


	protected
	static
	class TreeGUI extends BasicTreeUI {
		/**
		 * Icons captured from UIManager at construction so hideExpandIcons(false) can restore
		 * them.
		 */
		private Icon visExpandedIcon;
		private Icon visCollapsedIcon;
		private final QueryTree queryTree;
	    private boolean hideTree;

		public
		TreeGUI (QueryTree tree) {
			queryTree = tree;
			visExpandedIcon = (Icon)UIManager.get("Tree.expandedIcon");
	    	visCollapsedIcon = (Icon)UIManager.get("Tree.collapsedIcon");
	    	hideTree = false;
	   		setHashColor (Color.black);
		}

		public
		void setLineColour (Color c) {
			// A null colour leaves the current line colour unchanged.
			if (c != null) {
				setHashColor (c);
			}
		}

	public
	void hideExpandIcons (boolean hide) {
		// Also suppresses line painting in paintVerticalLine and paintHorizontalLine.
		hideTree = hide;
		if (hide) {
			    		setExpandedIcon (null);
			    		setCollapsedIcon (null);
			    	}
		else {
			    		setExpandedIcon (visExpandedIcon);
			    		setCollapsedIcon (visCollapsedIcon);
			    	}
	}

		public
		int getIndent() {
			return totalChildIndent;
		}

		protected
		void ensureRowsAreVisible (int firstRow, int lastRow) {  // called by super class
			// Overrides the superclass scroll so the horizontal position is kept.
			if (tree == null || firstRow < 0 || lastRow >= getRowCount(tree)) return;
			// scroll y to lastRow height
			Rectangle rvis = tree.getVisibleRect();
			if (firstRow == lastRow) {
				Rectangle boundsBuffer = getPathBounds (tree, getPathForRow (tree, firstRow));
				if (boundsBuffer == null) return;
				boundsBuffer.x = rvis.x;
				boundsBuffer.width = rvis.width;
				tree.scrollRectToVisible (boundsBuffer);  // keeps horizontal position, scrolls vertically
			}
			else {
				// Extends the range until a row's bottom passes firstY plus the visible height.
				// Example: firstY=100, height 200 and 20-pixel rows: the row at y=300 ends at 320
				// > 300, so the scroll target spans y 100 to 320.
				Rectangle boundsBuffer = getPathBounds (tree, getPathForRow (tree, firstRow));
				Rectangle firstR = boundsBuffer;
				int firstY = firstR.y;
				int lastY = firstR.y + rvis.height;
				for (int i=firstRow+1 ; i<=lastRow ; i++) {
					boundsBuffer = getPathBounds (tree, getPathForRow (tree, i));
					if (boundsBuffer.y + boundsBuffer.height > lastY) i = lastRow;
				}
				tree.scrollRectToVisible(new Rectangle (rvis.x, firstY, 1, boundsBuffer.y+boundsBuffer.height-firstY));
			}
		}

	protected
	void paintVerticalLine (Graphics g, JComponent c, int x, int top, int bottom) {
		if (!hideTree) drawDashedVerticalLine (g, x, top, bottom);
	}

	protected
	void paintHorizontalLine (Graphics g, JComponent c, int y, int left, int right) {
		if (!hideTree) drawDashedHorizontalLine (g, y, left, right);
	}

	public
	void invalidateTreeSizeCache() {
		// treeState is null until the UI is installed.
		if (treeState != null) treeState.invalidateSizes();
	}

	public
	String toString () {
		return "QueryTree.TreeGUI<"+hideTree+","+getHashColor()+">";
	}

	}

}
