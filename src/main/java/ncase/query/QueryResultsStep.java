/*
 * Shows query results either as a patient tree or as a diary view inside this scroll pane, and
 * keeps tree nodes in step with the query list models behind them. Expansion requests are vetoed
 * and handed to the node's model. The model's queryUpdate and queryDone callbacks are moved onto
 * the event thread by Expander, and then either merge entries into the existing children or
 * rebuild them through expandNode. Selection changes go to image selection listeners, and the
 * popup built by makeMenu sends action commands that actionPerformed turns into copy, move, merge,
 * delete, edit, compare, report and CD burning work. The same actionPerformed also receives the
 * repeating update timer, which carries no command and repaints visible top-level lists that are
 * loading. The first instance also starts an HPSynchronizer thread that copies new hanging
 * protocols from a library into a local cache after asking the user through actionPerformed.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ncase.swing.BasicListModel;
import ncase.swing.DiaryChangeListener;
import ncase.swing.ImageFileFilter;
import ncase.swing.ImageSelectionListener;
import ncase.swing.ProgressPanel;
import ncase.swing.QueryMenuGenerator;
import ncase.swing.QueryPropsDialog;
import ncase.swing.StatusAttributes;
import ncase.swing.TipDisplayer;
import ncase.tree.EmptyListNode;
import ncase.tree.PatientListEntryRenderer;
import ncase.tree.PatientListTitleNode;
import ncase.tree.PatientRootNode;
import ncase.tree.PatientTitleRenderer;
import ncase.tree.PatientTreeListener;
import ncase.tree.PatientTreeNode;
import ncase.tree.PatientTreeRenderer;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.tree.RisListModel;
import ncase.tree.Thumbnail;
import ncase.tree.ThumbnailServer;
import ncase.util.BusyStatusListener;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DataFileSource;
import ncase.util.DataSource;
import ncase.util.DialogGenerator;
import ncase.util.DicomFile;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.HeaderFileLoader;
import ncase.util.HyperLinkListener;
import ncase.util.JPegDataFile;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryBusyException;
import ncase.util.QueryException;
import ncase.util.QueryModelListener;

/**
 * Acts as the listener for its own tree, renderer, timer, mouse and keys, and as list model
 * provider and ListModelRenderer for others; many methods dereference tree and so need setRoot to
 * have run first.
 */
public class QueryResultsStep extends JScrollPane implements TreeWillExpandListener, QueryResultListener, TreeSelectionListener, QueryModelListener, Runnable, BusyStatusListener, TreeExpansionListener, ActionListener, QueryMenuGenerator, DataFileListener, DialogGenerator, ListModelProvider, MouseMotionListener, HyperLinkListener, ListModelRenderer, KeyListener, TransferListener {
    /**
     * Carries a query callback from a worker thread onto the event thread: a complete expander
     * replays queryDone, otherwise queryUpdate is replayed with the model itself as the added
     * object.
     */
    class Expander implements Runnable {
	QueryListModel list;
	DefaultMutableTreeNode node;
	/**
	 * True replays queryDone, false replays queryUpdate; the two-argument constructor sets true.
	 */
	boolean complete; // if false then it's a queryUpdate

	Expander (QueryListModel list, DefaultMutableTreeNode node) { 
	    this.list = list; this.node = node;
	    complete = true;
	}

	Expander (QueryListModel list, DefaultMutableTreeNode node, boolean complete) { 
	    this.list = list; this.node = node;
	    this.complete=complete;
	}

	/**
	 * Exceptions from the replayed callback are printed and swallowed, and the pending marker is
	 * still cleared afterwards.
	 */
	public void run () {
	    try {
		if (complete) {
		    queryDone (list, node);
		} else {
		    queryUpdate (list, node, list); 
		}
	    } catch (Exception ex) {
		ex.printStackTrace ();
	    }
	    // Clearing expanderID lets queryUpdate post a fresh expander; until this line, updates
	    // arriving from other threads are not queued again, and the queued run reads the model's
	    // state as it is when it runs.
	    expanderID = null;
	}
    }

    /**
     * Diary shown in place of the tree while non-null; isDiaryStyle and all the diary accessors
     * test this field.
     */
    protected RisDiary diaryView;

    protected PatientTreeRenderer dtr;
    /**
     * Created on the first setRoot call and reused afterwards with each new root.
     */
    protected PatientTree tree;
    /**
     * Rendering style: 0 shows the root and may show tree lines and root handles; 2 hides the root
     * and alternates row colours; other values hide the root, add 16 pixels of row height and
     * follow hyperlinks.
     */
    protected int treeStyle = 0;
    /**
     * font used for tree rendering
     */
    protected Font treeFont = NCaseUI.getFont("PatientTree.font", 
					      new Font("Arial", Font.PLAIN, 12));

    /**
     * ImageSelectionListener objects told of each selection change; a listener that throws is
     * removed in valueChanged.
     */
    private transient Vector selectionListeners;
    private transient PatientTreeListener treeListener;
    private KeyListener keyListener;
    /**
     * Paths of selected entries that their model calls displayable, kept in step by valueChanged
     * and cleared by setRoot.
     */
    private transient Vector selection;
    /**
     * Maps a model's last query string to the ErrorListModel collecting its failures, so repeated
     * failures of one query add to the same list.
     */
    private transient Hashtable failures;
    /**
     * When true, lists with the same query share column fields and sort order through updateModel
     * and findPredicateModel.
     */
    private boolean shareProcessTitles;
    protected boolean addExpansionTitles = true;
    protected boolean treeLinesVisible = true;
    /**
     * From PatientTree.autoExpand; lets expandNode open some new entries straight away.
     */
    private boolean autoExpand;
    /**
     * Set by the first paint; the timer repaint in actionPerformed waits for it.
     */
    private boolean hasBeenPainted = false;
    /**
     * Set when column settings change and cleared after a successful save; makeMenu offers "Save
     * Column Settings" while it is true.
     */
    private boolean userPrefsNeedSaving;

    /**
     * Fires every 200 ms after a 1 s start delay with a null action command, which actionPerformed
     * treats as a repaint tick.
     */
    private Timer updateTimer;
    /**
     * Paths captured by the copy command and handed to the tree listener on paste.
     */
    private TreePath [] clipboard;
    private QueryPropsDialog qpd;
    private ProtocolWizard protocolWizard;
    /**
     * Shared by all instances so only the first one constructed starts a hanging protocol
     * synchronizer.
     */
    private static boolean synchronizedProtocols = false;
    private boolean cdBurningAllowed = true;
    private CDWriteParameterEditor ed;
    private boolean editAllowed = true;
    private boolean menusDisabled = false;
    private DiaryChangeListener diaryViewListener = null;
    private DiffDialog diff;
    private String diaryFilter = null;
    private MergePatientDialog mpd;
    private StatusLegend iconHelper = null;
    private EditProgress editProgress = null;
    /**
     * The queued update expander, or null when none is pending; queryUpdate posts a new one only
     * while this is null.
     */
    private Expander expanderID = null;


    /**
     * initRenderer runs first because it creates the renderer that setResultsStyle and
     * setBackground use; preferences for auto-expansion, CD burning and editing are then read and
     * the update timer started.
     */
    public QueryResultsStep () {
	initRenderer();
	selectionListeners = new Vector();
	selection = new Vector();
	failures = new Hashtable();
	shareProcessTitles = false;
	autoExpand = NCaseUI.getBoolean ("PatientTree.autoExpand", false);
	cdBurningAllowed = 
	    NCaseUI.getBoolean("CDBurning.allowed", true);
	editAllowed = NCaseUI.getBoolean("Edit.allowed", true);
	updateTimer = new Timer (200, this);
	updateTimer.setRepeats (true);
	updateTimer.setInitialDelay (1000);
	updateTimer.start ();
	// The synchronizer gets this step both as owner and as ActionListener, so its HPNeedsUpdate
	// and HPUpdated messages arrive in actionPerformed.
	if (!synchronizedProtocols) {
	    synchronizedProtocols = true;
	    new HPSynchronizer(this, this).start ();
	}
    }

    /**
     * Registers this step as the renderer's query model listener before applying the
     * PatientTree.style preference.
     */
    protected void initRenderer () {
	dtr = new PatientTreeRenderer ();
	dtr.addQueryModelListener (this);
	setResultsStyle (NCaseUI.getInteger ("PatientTree.style", 0));
    }

    // keystroke handling is used by shortcut keys for
    // compact mode
    public void keyTyped (KeyEvent ev) {
	// Forwards to the shortcut listener when one has been set; setRoot adds this step as the
	// tree's key listener.
	if (keyListener != null) keyListener.keyTyped (ev);
    }

    public void keyPressed (KeyEvent ev) {
	if (keyListener != null) keyListener.keyPressed (ev);
	
    }

    public void keyReleased (KeyEvent ev) {
	if (keyListener != null) keyListener.keyReleased (ev);
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void addShortcutKeyListener (KeyListener keyListener) {
	this.keyListener = keyListener;
    }

    public void setTableShades (Color [] shades) {
	dtr.setTableShades (shades);
    }

    /**
     * sets the results style. If passed with a value of
     * 100 or more, then only the diary is used (no tree or
     * classic style is available until another style is set)
     */
    public void setResultsStyle (int treeStyle) {
	// Values of 100 or more only put the diary into the viewport, creating it once without query
	// parameters; treeStyle and the renderer keep their previous settings, and a repeated call
	// while the diary exists does nothing.
	if (treeStyle >= 100) {
	    if (diaryView == null) {
		loadDiary (false);
		setViewportView (diaryView);
		validate ();
	    }
	    return;
	}

	// Below 100 the style is stored and pushed to the renderer; only style 2 turns on alternating
	// row colours.
	this.treeStyle = treeStyle;
	dtr.setStyle (this.treeStyle);
	dtr.setAlternateRowColour (treeStyle == 2);

	Color backColor;
	// Classic style: no extra row height, a visible root, no hyperlink handling and a background
	// from PatientTree.backgroundColor.
	if (treeStyle == 0) {
	    dtr.setExtraHeight (0);
	    if (tree != null) {
		tree.setRootVisible (true);
		tree.removeHyperLinkListener (this);
	    }
	    backColor = 
		NCaseUI.getColor ("PatientTree.backgroundColor",
				  new Color (0x00e8e8e8));
	} else if (treeStyle == 2) {
	    // Alternating-rows style: the root is hidden and a fixed pale background is used.
	    dtr.setExtraHeight (0);
	    if (tree != null) {
		tree.setRootVisible (false);
	    }
	    backColor = new Color (0x00efefff);
	} else {
	    // Any other style: rows are 16 pixels taller, the root is hidden and this step listens for
	    // hyperlinks in the rows.
	    dtr.setExtraHeight (16);
	    if (tree != null) {
		tree.setRootVisible (false);
		tree.addHyperLinkListener (this);
	    }

	    backColor = Color.white;
	}

	// The colour goes to the renderer, the tree and this pane so all three match.
	dtr.setBackground (backColor);
	if (tree != null) {
	    tree.setBackground (backColor);
	}
	setBackground (backColor);
	setForeground (Color.black);

	// reinstate the tree view in place of the diary
        if (diaryView != null) {
	    // Leaving diary mode: the tree, if built, returns to the viewport before the diary is
	    // disposed and nulled, after which isDiaryStyle reports false.
	    if (tree != null) {
		setViewportView (tree);
		validate ();
	    }
	    diaryView.dispose ();
	    diaryView = null;
	}
    }

    /**
     * dtr can still be null when this runs before initRenderer has created it.
     */
    public void setBackground (Color back) {
	if (dtr != null) dtr.setBackground (back);
	super.setBackground (back);
    }

    /**
     * sets the query params of the diary view and reruns its query
     */
    public void setDiaryQueryParams (Hashtable queryParams) {
	// Does nothing outside diary mode; otherwise the new parameters take effect through an
	// immediate requery.
	if (diaryView == null) return;
	diaryView.setQueryParams (queryParams);
	diaryView.doQuery ();
    }

    public void setDiaryFilter (String filter) {
	// The filter is kept even without a diary so loadDiary can apply it once a diary is created.
	diaryFilter = filter;
	if (diaryView == null) return;
	diaryView.setDiaryFilter (filter);
    }

    public void setDiaryBusy (boolean busyFlag) {
	if (diaryView == null) return;
	diaryView.setBusy (busyFlag);
    }

    public void updateProperty (String key, String val) {
	// Tests run from most to least specific: working week, tooltip and date font keys are matched
	// before the general "Diary." prefix, so "Diary.dateFont" updates the day font and not the
	// symbols. Diary keys are ignored when no diary is shown.
	if (key.startsWith ("Diary.workingweek")) {
	    if (diaryView != null) diaryView.updateWorkingDay ();
	} else if (key.startsWith ("diary.tooltip")) {
	    if (diaryView != null) diaryView.updateTooltip ();
	} else if ("Diary.dateFont".equalsIgnoreCase (key) ||
		   "Diary.todayFont".equalsIgnoreCase (key)) {
	    if (diaryView != null) diaryView.updateDayFont ();
	} else if (key.startsWith ("Diary.")) {
	    if (diaryView != null) diaryView.updateSymbols ();
	} else if ("PatientTree.font".equalsIgnoreCase (key)) {
	    // Tree row and title fonts go straight to the renderer, followed by a repaint.
	    dtr.setFont (NCaseUI.getFont ("PatientTree.font"));
	    repaint ();
	} else if ("PatientTreeTitle.font".equalsIgnoreCase (key)) {
	    dtr.setTitleFont (NCaseUI.getFont ("PatientTreeTitle.font"));
	    repaint ();
	}
    }

    /**
     * sets the listener notified when the diary changes
     */
    public void setDiaryViewListener (DiaryChangeListener listener) {
	this.diaryViewListener = listener;
    }

    /**
     * Each visibility getter reports false when no diary exists, and each matching setter then
     * does nothing.
     */
    public boolean getSidebarVisible () {
	if (diaryView != null) return diaryView.getSidebarVisible ();
	return false;
    }

    public boolean getSiteSelectorVisible () {
	if (diaryView != null) return diaryView.getSiteSelectorVisible ();
	return false;
    }

    public boolean getCalendarVisible () {
	if (diaryView != null) return diaryView.getCalendarVisible ();
	return false;
    }

    public boolean getModFilterVisible () {
	if (diaryView != null) return diaryView.getModFilterVisible ();
	return false;
    }

    public boolean getDiaryProcedureVisible () {
	if (diaryView != null)  {
	    return diaryView.getProcedureVisible ();
	}
	return false;
    }

    public boolean getPendingVisible () {
	if (diaryView != null) return diaryView.getPendingVisible ();
	return false;
    }

    public void setCalendarVisible (boolean flag) {
	if (diaryView != null) diaryView.setCalendarVisible (flag);
    }

    public void setModFilterVisible (boolean flag) {
	if (diaryView != null) diaryView.setModFilterVisible (flag);
    }

    public void setSidebarVisible (boolean flag) {
	if (diaryView != null) diaryView.setSidebarVisible (flag);
    }

    public void setPendingVisible (boolean flag) {
	if (diaryView != null) diaryView.setPendingVisible (flag);
    }

    public void setSiteSelectorVisible (boolean flag) {
	if (diaryView != null) diaryView.setSiteSelectorVisible (flag);
    }

    public void setDiaryProcedureVisible (boolean flag) {
	if (diaryView != null) diaryView.setProcedureVisible (flag);
    }

    /**
     * Builds or resets the diary, then feeds it each top-level model of the tree: ordinary lists
     * by study date, time and duration with modality and description columns, RIS lists by their
     * worklist query with order columns. With withParams the diary is given the parameters of the
     * last model in the loop. The diary's query is scheduled at the end and a failure is only
     * traced.
     */
    protected void loadDiary (boolean withParams) {
	// An existing diary is reset and reinitialised; a new one picks up any filter stored earlier
	// by setDiaryFilter.
	if (diaryView != null) {
	    diaryView.reset ();
	    diaryView.initrd ();
	} else {
	    diaryView = new RisDiary ();
	    if (diaryFilter != null) diaryView.setDiaryFilter (diaryFilter);
	}

	// The change listener is added each time this runs.
	if (diaryViewListener != null) {
	    diaryView.addDiaryChangeListener (diaryViewListener);
	}

	QueryListModel [] models = getAllModels ();
	Hashtable initialDiaryQueryParams = null;
	if (models != null) {
	    QueryListModel model;
	    for (int m=0; m<models.length; m++) {
		// Overwritten on every pass, so the parameters used at the end come from the last model;
		// with no models they stay null.
		initialDiaryQueryParams = models[m].getParameters ();
		if (!(models[m] instanceof RisListModel)) {
		    String [] cols = {"Modalities", "Study Description"};
		    diaryView.addData (models[m], 
				       "Study Date", "Study Time", "Duration",
				       cols, false);
		} else {
		    // A RIS list contributes its worklist query, if it has one, instead of itself.
		    model =
			((RisListModel)models[m]).getWorklistQuery ();
		    if (model != null) {
			String [] cols = {"Modalities", "Sex",
					  "Procedure Code", "Procedure",
					  "Status", "Station",
					  "Referrer"};
			if (diaryFilter != null) {
			    // The worklist query is restricted on tag [0x0040][0x0020] to the diary filter, or
			    // to the pattern "SC*" when no filter is set.
			    model.setParameter ("[0x0040][0x0020]", diaryFilter);
			} else {
			    model.setParameter ("[0x0040][0x0020]", "SC*");
			}
			diaryView.addData (model, "Study Date", "Study Time",
					   "Duration", cols, true);
		    }
		}
	    }
	}
	if (withParams) {
	    diaryView.setQueryParams (initialDiaryQueryParams);
	}
	try {
	    diaryView.getDiaryQuery ().scheduleQuery ();
	} catch (Exception ex) {
	    NCaseUI.trace ("QueryResultsStep",
			   "loadDiary query:"+ex, 2);
	}
    }

    public boolean isDiaryStyle () {
	return diaryView != null;
    }

    public void setDiaryRange (String range) {
	if (diaryView == null) return;

	// Unknown range names leave the day count alone, and the diary is resized to its preferred
	// size either way. Example: "week" shows 7 days and "month" 31.
	if ("day".equals (range)) {
	    diaryView.setDisplayDays (1);
	} else if ("two".equals (range)) {
	    diaryView.setDisplayDays (2);
	} else if ("week".equals (range)) {
	    diaryView.setDisplayDays (7);
	} else if ("month".equals (range)) {
	    diaryView.setDisplayDays (31);
	}
	diaryView.setSize (diaryView.getPreferredSize ());
    }

    public void setDiaryPixelsPerMin (int pixelsPerMin) {
	if (diaryView == null)return;
	diaryView.setPixelsPerMinute (pixelsPerMin);
    }

    public void setDiaryStyle (String type) {
	if (diaryView == null) return;

	// "pages" selects renderer type 0; any other string, including null, selects type 1.
	if ("pages".equals (type)) {
	    diaryView.setRendererType (0);
	} else {
	    diaryView.setRendererType (1);
	}
	diaryView.setSize (diaryView.getPreferredSize ());
    }

    public int getDiaryDisplayDays () {
	// Reports 1 day when no diary is shown.
	if (diaryView == null) return 1;

	return diaryView.getDisplayDays ();
    }

    public void setRoot (PatientTreeNode rootNode) {
	// Style 1 shows neither the root nor the expanders; other styles show the root unless
	// PatientTree.showRoot is false.
	boolean showRoot = 
	    treeStyle != 1 &&
	    NCaseUI.getBoolean ("PatientTree.showRoot", true);
	
	setRoot (rootNode, showRoot, 
		 treeStyle != 1);
    }

    /**
     * Only makeMenu reads this flag.
     */
    public void setMenusEnabled (boolean b) {
	menusDisabled = !b;
    }
 
    /**
     * Type icons stay enabled in this overload.
     */
    public void setRoot (PatientTreeNode rootNode,
			 boolean showRootHandle, boolean showTreeExpanders) {
	setRoot (rootNode, showRootHandle, showTreeExpanders, true );
    }

    /**
     * Applied to the tree as well so the cursor also shows over the rows.
     */
    public void setCursor (Cursor curse) {
	super.setCursor (curse);
	if (tree != null) tree.setCursor (curse);
    }

    /**
     * Replaces the displayed results with rootNode. The timer is stopped while the tree is rebuilt
     * and the old root's models are disposed; the tree is created and wired up only on the first
     * call, and later calls reconfigure and reuse it.
     */
    public void setRoot (PatientTreeNode rootNode,
			 boolean showRootHandle, 
			 boolean showTreeExpanders, 
			 boolean showTypeIcons) {
	updateTimer.stop ();
	updateTimer.setInitialDelay (1000);

	// The selection and the renderer cache refer to the old nodes, so both are flushed before any
	// node is replaced; failures here are ignored.
	try {
	    // flush removed entries from the renderer cache
	    selection.removeAllElements ();
	    dtr.clearCache ();
	} catch (Exception ex) {;}
	dtr.setIconsEnabled (showTypeIcons);

	// The diary is emptied here and reloaded below when diary mode is active.
	if (diaryView != null) diaryView.clearDiary ();
	if (tree != null) {
	    try {
		// Every model under the old root is disposed with force 0 before the root is swapped.
		disposeNode ((PatientTreeNode)tree.getModel().getRoot ());
	    } catch (Exception ex) { ex.printStackTrace (); }
	    if (treeStyle != 1) {
		dtr.setExtraHeight (0);
	    } else {
		dtr.setExtraHeight (16);
	    }

	    // Tree lines and root handles belong only to style 0, whatever the flags say.
	    tree.setTreeLinesVisible ( treeStyle == 0 &&
				       treeLinesVisible);
	    tree.setRootVisible (showRootHandle);
	    tree.setShowsRootHandles 
		(treeStyle == 0 &&
		 showTreeExpanders);
	    tree.setRoot (rootNode, true);
	} else {
	    // First call: the tree is created and this step registered for its mouse motion, keys,
	    // menus, expansion, selection and patient tree events.
	    tree = new PatientTree (rootNode, true);
	    tree.addMouseMotionListener (this);
	    tree.addKeyListener       (this);
	    tree.setTreeLinesVisible 
		(treeStyle == 0 &&
		 treeLinesVisible);
	    if (treeStyle != 1) {
		dtr.setExtraHeight (0);
	    } else {
		dtr.setExtraHeight (16);
	    }
	    tree.addMenuGenerator (this);

	    // set the font for the tree
	    tree.setFont (treeFont);
	    dtr.setFont (treeFont);

	    // treeListener may still be null here; addPatientTreeListener adds it to the tree when it
	    // is set later.
	    tree.addPatientTreeListener (treeListener);
	    tree.addTreeWillExpandListener (this);
	    tree.addTreeExpansionListener (this);
	    tree.addTreeSelectionListener (this);
	    tree.setBackground (getBackground ());
	    // With tree lines turned off the foreground is set to the background colour.
	    if (treeLinesVisible) {
		tree.setForeground (getForeground ());
	    } else {
		tree.setForeground (getBackground ());
	    }
	    tree.setRootVisible (showRootHandle);
	    tree.setShowsRootHandles 
		(treeStyle == 0 &&
		 showTreeExpanders);
	    tree.setRowHeight (-1); // allows it to change as required
	    tree.setCellRenderer (dtr);
	    // The renderer doubles as cell editor, and an interrupted edit is stopped (kept) rather
	    // than cancelled.
	    tree.setEditable (true);
	    tree.setInvokesStopCellEditing (true);
	    tree.setCellEditor (dtr);
	}
	
	
	// Tree mode: the tree becomes the view and the update timer restarts with its 1 s delay. Diary
	// mode: the timer stays stopped and the diary is rebuilt with the new models' parameters.
	if (diaryView == null) {
	    setViewportView (tree);
	    updateTimer.start ();
	} else {
	    loadDiary (true);
	    setViewportView (diaryView);
	}
	validate ();
    }

    public void addImageSelectionListener (ImageSelectionListener listener) {
	// A listener is added only once however often it is registered.
	if (!selectionListeners.contains (listener))
	    selectionListeners.addElement (listener);
    }

    public void removeImageSelectionListener (ImageSelectionListener listener) {
	selectionListeners.removeElement (listener);
    }

    private transient static Class frameClass = null;
    /**
     * The Frame class object is looked up once and cached in frameClass; returns null when this
     * step is not inside a Frame.
     */
    protected Frame getFrame () {
	Frame frame = null;
	frame = (Frame)SwingUtilities.getAncestorOfClass 
	     ((frameClass != null ? frameClass :
	       (frameClass = classForName ("java.awt.Frame"))), this);
	return frame;
    }

    /**
     * returns true if the path looks like a local file path or a file URL
     */
    public static boolean isFileURL (String path) {
        // Decides by the position of the first colon. Example: "C:\data" (colon at 1) and "/data"
        // (no colon) count as local, "file:/x" matches "file:" directly, and "abcd:x" (colon at 4)
        // does not.
        if (path == null || path.trim ().length () < 1) return false;

        // for full file URL : file://
        int where = path.indexOf ("file:");
        if (where >= 0) return true;

        where = path.indexOf (":");
        // A colon at index 0 or 1, or none at all (-1), counts as a local path.
        if (where < 2) return true; // no colon, or too early for a scheme
        if (where > 2) return false; // a scheme such as a network protocol

        // now it might be a drive Letter
        return true;
    }


    private transient static Class secretaryClass = null;
    /**
     * Serves both menu items, which carry an action command, and update timer ticks, which carry
     * none. Commands with an argument have the form name=value and the value is taken after the
     * "name=" prefix, e.g. "moveto=X" moves the selection to X. The HPNeedsUpdate and HPUpdated
     * commands come from the hanging protocol synchronizer thread.
     */
    public void actionPerformed (ActionEvent ev) {
	String command = ev.getActionCommand ();
       
        if (command != null) {
            // The destination after "sendto=" is passed with the current selection to the tree
            // listener; without a tree listener the command is ignored.
            if (command.startsWith ("sendto")) {
                if (treeListener != null) {
		    TreePath [] paths = getSelection ();
		    treeListener.copySelection
			(paths, command.substring ("sendto=".length ()));
                }
            } else if (command.startsWith ("moveto")) {
                if (treeListener != null) {
		    TreePath [] paths = getSelection ();
		    treeListener.moveSelection
			(paths, command.substring ("moveto=".length ()));
                }
            } else if (command.equals ("New=Letter")) {
                // The letter composer is found as a Secretary ancestor of this step; the three
                // New= commands differ only in the delivery method passed.
                Secretary secretary =
		    (Secretary) SwingUtilities.getAncestorOfClass 
		    ((secretaryClass != null ? secretaryClass :
		      (secretaryClass = classForName ("ncase.query.Secretary"))), this);

                if (secretary != null) {
                    secretary.takeALetterPlease (this, null, null, "POST");
                }
            } else if (command.equals ("New=Fax")) {
                Secretary secretary = (Secretary) SwingUtilities.getAncestorOfClass 
		    ((secretaryClass != null ? secretaryClass :
		      (secretaryClass = classForName ("ncase.query.Secretary"))), this);

                if (secretary != null) {
                    secretary.takeALetterPlease (this, null, null, "FAX");
                }
            } else if (command.equals ("New=Email")) {
                Secretary secretary = (Secretary) SwingUtilities.getAncestorOfClass 
		    ((secretaryClass != null ? secretaryClass :
		      (secretaryClass = classForName ("ncase.query.Secretary"))), this);

                if (secretary != null) {
                    secretary.takeALetterPlease (this, null, null, "EMAIL");
                }
            } else if (command.equals ("copyselection")) {
		// Copy keeps the current paths; paste sends them to the path that was under the mouse when
		// the menu was built, carried in the item's "pasteto" property.
		clipboard = getSelection ();
            } else if (command.equals ("pasteselection")) {
                if (treeListener != null) {
                    TreePath pasteTo = (TreePath)
                        ((JComponent)ev.getSource ()).getClientProperty ("pasteto");
                    treeListener.copySelection (clipboard, pasteTo);
                }
            } else if (command.equals ("saveprefs")) {
                try {
                    // The flag is cleared only after the save succeeds, so the menu keeps offering
                    // the save after a failure.
                    NCaseUI.saveLocalProps ();
                    userPrefsNeedSaving = false;
                } catch (Exception ex) {
		    NCaseUI.trace ("QueryResultsStep",
				       "actionPerformed: saveprefs=>"+ex, 
				       3);
                }
            } else if (command.startsWith ("viewerprefs")) {
                if (treeListener != null) {
                    treeListener.displaySelection (command.substring ("viewerprefs=".length ()) ,
						   true);
                }
            } else if (command.equals ("protocolwiz")) {
                // Needs exactly one selected list entry with a model; otherwise, or on any
                // exception while reading it, the command is dropped.
                PatientTreeNode node;
                QueryListModel listModel;
                String nodeText;
		TreePath [] paths = getSelection ();
		try {
		    if (paths != null && paths.length == 1) {
			if (!(paths [0].getLastPathComponent() 
			      instanceof PatientTreeNode)) return;
			node = (PatientTreeNode) paths[0].getLastPathComponent();
			listModel = node.getListModel();
			nodeText = node.toString();
		    } else {
			return;
		    }
		} catch (Exception ex) { return; }

		if (listModel == null) return;
                // now bring up the protocol creation wizard
		tree.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
                // The wizard is created once and reused; it gets a file loader that expands the
                // entry down to images, built under a wait cursor.
                if (protocolWizard == null)
                    protocolWizard = new ProtocolWizard (NCaseUI.getParentFrame (this));
                protocolWizard.setQueryModel (listModel, nodeText, 
                                              getFileLoader (true, true)); 
		tree.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
                protocolWizard.setVisible (true);

                // now fixup the tree
                if (treeListener != null) {
                    // Once the wizard has been shown, the tree listener is asked to refresh the
                    // tree.
                    treeListener.treeUpdate ();
                    repaint ();
                }
		    
            } else if (command.equals ("deleteselection")) {
                deleteSelection ();
            } else if (command.startsWith ("mergeto")) {
		mergeSelection (command.substring ("mergeto=".length ()));     
            } else if (command.equals ("mergepatients")) {
                sendMergeMessage ();
            } else if (command.startsWith ("studystatus=")) {
                changeStudyStatus (command.substring ("studystatus=".length ()));
            } else if (command.equals ("comparefiles")) {
                // Needs exactly two selections; each is located in its own model by its text
                // before both go to the comparison dialog, which is created once.
                TreePath [] paths = getSelection ();
                if (paths == null || paths.length != 2) return;

                PatientTreeNode node;
                QueryListModel qlm1, qlm2;
                int index1, index2;
                try {
                    node = (PatientTreeNode)paths [0].getLastPathComponent ();
                    qlm1 = node.getListModel();
                    index1 = qlm1.indexOf (node.toString ());

                    node = (PatientTreeNode)paths [1].getLastPathComponent ();
                    qlm2 = node.getListModel();
                    index2 = qlm2.indexOf (node.toString ());
                                
                    if (diff == null)
                        diff = new DiffDialog (NCaseUI.getParentFrame (this),
					   "DicomDiff");
                    diff.analyze (qlm1, index1, qlm2, index2);
                    diff.show ();
                } catch (Exception ex) {
                    System.out.println ("DicomDiff Failed:"+ex);
                    ex.printStackTrace ();
                }
            } else if (command.equals ("editselectionheader")) {
                // Works on the first selected path only, taking it to be a list entry; makeMenu
                // enables this item only for a single editable selection.
                QueryListModel listModel;
                Object nodeText;
                int level;
		TreePath [] paths = getSelection ();

		listModel = 
		    ((PatientTreeNode) paths [0].getLastPathComponent()).getListModel ();
		level = listModel.getLevel ();
		nodeText = paths [0].getLastPathComponent ().toString ();
		
		// get which level and the appropriate header fields
                Hdr header = new Hdr ();
		// The header starts from every field value the list holds for the entry.
		header.copy (listModel.getFields ().getAllFieldValues (nodeText.toString(), true));
		
		// invoke the editor with the constructed header
                DicomEditor editor = new DicomEditor (NCaseUI.getParentFrame(this),
						      header, level,
						      listModel instanceof DicomStudyRootList,
						      listModel);

                // The editor is centred on the screen, or within an 800 by 600 area when the
                // screen size cannot be read.
                Dimension pref = editor.getSize();
                try
                {
                	Dimension screen = Toolkit.getDefaultToolkit ().getScreenSize ();
                	editor.setLocation
                	((screen.width  - pref.width)/2,
                			(screen.height - pref.height)/2);
                } catch (Exception ex)
                {
                	editor.setLocation
                	((800 - pref.width)/2,
                			(600 - pref.height)/2);
                }
		
		editor.setVisible (true);

		// Changes are applied only when the user edited something; the sync flag tells
		// editSelection whether the list's last query is a local path or file URL.
		if (editor.edited)
		{
			Hdr tags = editor.getEditResults ();
			boolean sync = isFileURL (listModel.getLastQuery ());
			
			editSelection (tags, editor.getEditLevel(),
					   listModel, (String)nodeText, sync);
		}
		
		editor.DisposeDialog ();
		
            } else if (command.equals ("props")) {
		// The model comes from the "model" client property set in makeMenu; a new properties
		// dialog replaces any one already open.
		QueryListModel listModel = (QueryListModel)
		    ((JComponent)ev.getSource ()).getClientProperty ("model");
                if (listModel == null) return;

		Hdr props = listModel.getQueryProperties ();
		if (props != null) {
		    if (qpd != null) qpd.dispose ();
		    qpd = new QueryPropsDialog (props);
		    qpd.setVisible (true);
		}
            } else if (command.equals ("savecsv")) {
		saveCSV ((QueryListModel)
			 ((JComponent)ev.getSource ()).getClientProperty ("model"));
            } else if (command.equals ("review")) { // review studies
		if (treeListener != null) {
		    treeListener.displaySelection ("Review", false);
		}
	    } else if (command.equals ("newCD")) { // clear out and burn again
		// Sent by the burn editor's reset: the stager is emptied and the editor reloaded with the
		// defaults, which getCDBurnParams now reads from the preferences.
		if (ed != null) {
		    clearCDStager ();
		    CDBurnParams params = getCDBurnParams ();
		    ed.setPreferences (params.anonymize, params.anonID,
				       params.anonName, params.addViewer, 
				       params.encrypt, params.addLabel, 
				       params.label, params.usePW, params.pw);
		}
            } else if (command.equals ("burn")) { // burn selected studies
		// Opens the burn editor, seeded with setValues when the stager already holds content and
		// with setPreferences otherwise. Cancel disposes the editor and returns; otherwise the
		// chosen options are saved as preferences and a CDImageMaker starts on the selected paths.
		TreePath [] paths = getSelection ();
		if (paths == null || paths.length < 1) return;

		ed = new CDWriteParameterEditor (NCaseUI.getParentFrame (this));
		ed.addResetListener (this);
		// get default params and stager contents
		CDBurnParams params = getCDBurnParams ();
		if (params.burnContent) {
		    ed.setValues (params.anonymize, params.anonID,
				  params.anonName, params.addViewer, 
				  params.encrypt, params.addLabel, 
				  params.label, params.usePW, params.pw);
		} else {
		    ed.setPreferences (params.anonymize, params.anonID,
				       params.anonName, params.addViewer, 
				       params.encrypt, params.addLabel, 
				       params.label, params.usePW, params.pw);
		}

		Dimension pref = ed.getSize ();
		try {
		    Dimension screen = Toolkit.getDefaultToolkit ().getScreenSize ();
		    ed.setLocation 
			((screen.width  - pref.width)/2,
			 (screen.height - pref.height)/2);
		} catch (Exception ex) { ed.setLocation
		    ((800 - pref.width)/2,
		     (600 - pref.height)/2);
		}

		ed.setVisible (true);
		// if cancelled return
		if (!ed.editStatus ()) {
		    ed.disposeDialog ();
		    ed = null;
		    return;
		}
		// Name and ID are read only when anonymising, the password only when protection is on, and
		// the label only when one is to be written.
		boolean viewer = ed.includeExplorer ();
		// get anon stuff if set
		String label = null;
		String name = null;
		String id = null;
		boolean anon = ed.anonymize ();

		if (anon) {
		    name = ed.getPatientName ();
		    id = ed.getPatientID ();
		}
		boolean flag = ed.pwdProtect ();
		boolean encrypt = ed.encrypt ();
		String pw = null;
		if (flag) {
		    pw = ed.getPassword ();
		}
		if (ed.writeLabel ()) {
		    label = ed.getCDLabel ();
		}
		// The label preference is stored as an empty string when no label is written, so
		// getCDBurnParams then leaves addLabel false.
		NCaseUI.addProperty ("CD Burn.encrypted", ""+encrypt);
		NCaseUI.addProperty ("CD Burn.protected", ""+flag);
		NCaseUI.addProperty ("CD Burn.viewer", ""+viewer);
		NCaseUI.addProperty ("CD Burn.anonymized", ""+anon);
		if (label == null) {
		    NCaseUI.addProperty ("CD Burn.label", "");
		} else {
		    NCaseUI.addProperty ("CD Burn.label", label);
		}
		try {
		    NCaseUI.saveLocalProps ();
		} catch (Exception ex) {
		    System.out.println 
			("Warning: CD Burn preferences could not be saved");
		}
		ed.disposeDialog ();
		ed = null;
                // The editor is disposed before the maker starts; the maker reports back through
                // this step as query model provider and transfer listener.
                CDImageMaker maker =
		    new CDImageMaker (NCaseUI.getParentFrame (this), paths,
				      viewer, anon, name, id, true,
				      flag, encrypt, label, pw, this);
		maker.addQueryModelProvider (this);
		maker.setTransferListener (this);
		maker.disposeOnDone (true);
		maker.setVisible (true);
            } else if (command.startsWith ("HPNeedsUpdate")) {
                // With the cache disabled the message is ignored, so the synchronizer carries on
                // without being vetoed.
                if (!NCaseUI.getBoolean ("HangingProtocol.cacheEnabled", true))
                    return;
                // ask the user whether to download the new protocols
                int val = JOptionPane.showConfirmDialog
                    (this, 
                     "There are new Hanging Protocols ready to download"+
		     "\nWould you like to download now...", "New Hanging Protocols",
                     JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Yes is 0; No or closing the dialog both veto.
                if (0 != val) {
                    // vetoes the download: the synchronizer stops on any exception
                    throw new ArithmeticException ("/ by zero");
                }
            } else if (command.startsWith ("HPUpdated")) {
                // The tree is reset in every case; with the cache disabled only a refresh follows,
                // otherwise the counts are reported first.
                tree.reset ();
                if (!NCaseUI.getBoolean ("HangingProtocol.cacheEnabled", true)) {
                    if (treeListener != null) {
                        treeListener.treeUpdate ();
                        repaint ();
                    }
                    return;
                }
                if (treeListener != null) {
                    StringTokenizer st =
			new StringTokenizer
			(command.substring ("HPUpdated ".length()), ",");
                    // The message reads "HPUpdated cached,updated,failed"; the cached count is
                    // parsed only to step past it. Example: "HPUpdated 5,3,1" reports 2 installed
                    // and 1 not installed.
                    Integer.parseInt(st.nextToken());
                    int updated = Integer.parseInt(st.nextToken());
                    int errors = Integer.parseInt(st.nextToken());
                    if (errors > 0) {
			JOptionPane.showMessageDialog
			    (this, ""+(updated-errors)+" Hanging Protocols Installed\n"+
			     errors+ " Not Installed (Check Console)",
			     "Some Errors Occured", JOptionPane.WARNING_MESSAGE);
                    } else {
			JOptionPane.showMessageDialog
			    (this, ""+updated+" Hanging Protocols Installed",
			     "Update Ok", JOptionPane.INFORMATION_MESSAGE);
                    }
                    treeListener.treeUpdate ();
                    repaint ();
                }
            }
        } else if (isVisible ()) { // autoupdater
	    // Timer tick, handled only while this pane is visible: repaints rows of top-level lists
	    // that lie in the visible area and whose model is updating or has just reached 100
	    // percent.
	    if (tree == null || tree.getModel () == null) return;
            PatientTreeNode root = (PatientTreeNode) tree.getModel().getRoot();
            if (root == null) return; // not likely, but possible

            QueryListModel listModel;
            TreeNode childNode;

            int cnt = root.getChildCount();
            Object [] pathElements = new Object [2];
            pathElements[0] = root;
            try { // trap if it's changing the children while you painting
                // Children can change during the loop; the exception that follows is swallowed and
                // the next tick tries again.
                for (int i = 0; i < cnt; i++) {
                    childNode = root.getChildAt(i);
                    if (childNode instanceof PatientRootNode) {
                        listModel = ((PatientRootNode)childNode).getChildModel();
                        if (listModel != null) {
                            pathElements[1] = childNode;
                            TreePath path = new TreePath(pathElements);
                            Rectangle bounds = tree.getPathBounds(path);
                            Rectangle paint = getViewport().getViewRect();
                            if (bounds != null && paint!= null &&
				paint.intersects(bounds)) {
                                int percent = listModel.getPercentThru();
                                if (listModel.getUpdating() || percent == 100) {
                                    if (tree.isVisible() && hasBeenPainted) {
                                        // The row is painted at once only on the event thread;
                                        // elsewhere the region is handed to the RepaintManager.
                                        if (SwingUtilities.isEventDispatchThread()) {
                                            tree.paintImmediately(bounds);
                                        } else {
                                            RepaintManager manager = RepaintManager.currentManager(tree);
                                            manager.addDirtyRegion(tree, bounds.x, bounds.y,
                                                                   bounds.width, bounds.height);
                                        }
                                    }
                                    // Setting -1 marks completion as shown, so a finished list
                                    // gets one last repaint and is then skipped by later ticks.
                                    if (percent == 100) listModel.setPercentThru (-1);
                                }
                            }
                        }
                    }
                }            
            } catch (Exception ex) { // cnt changed  
            }
        }
    }


    /**
     * returns the current Vector of selected displayable Tree Paths
     */
    public Vector getImageSelection () {
	// The live vector rather than a copy; valueChanged keeps changing it.
	return selection;
    }

    /**
     * returns a Vector with a Hdr of details for each selected node
     */
    public Vector getSelectedDetails () {
	// For each selected entry, merges the field values of the entry and each ancestor entry into
	// one Hdr, climbing while the model level is at least 1 and the parent is a list entry.
	// Returns null with no selection; selections that are not list entries are skipped.
	Hdr result;
	TreePath [] selection = getSelection ();
	if (selection == null || selection.length < 1) return null;
	Vector v = new Vector ();

	boolean alreadyHasSR = false;
	for (int i=0; i<selection.length; i++) {
	    Object o = selection[i].getLastPathComponent ();
	    if (o instanceof PatientTreeNode) {
		PatientTreeNode node = (PatientTreeNode)o;
		QueryListModel model = node.getListModel ();
		result = new Hdr ();
		while (model != null && model.getLevel () >= 1 &&
		       node != null) {
		    result.copy 
			(model.getFields ().getAllFieldValues (node.toString (), true));
		    // Only the first structured report found across the whole selection, at level 3 or
		    // deeper, has its data file merged in; later ones are not looked up.
		    if (!alreadyHasSR && model.getLevel () >= 3 &&
			"SR".equals (result.getString ("[0x0008][0x0060]"))) {
			// a structured report, so add the details of its data file
			try {
			    DataFile [] dfs = model.getDataFiles (model.indexOf (node.toString ()),
								  null);
			    alreadyHasSR = true;
			    if (dfs != null && dfs.length > 0) {
				int which = 0;
				if (dfs.length != 1) {
				    NCaseUI.trace ("QueryResultsStep",
						   "getSelectedDetails found ambiguous SR",
						   3);
				    which = dfs.length-1; // if many choose last
				}
				result.copy (dfs[which]);
			    }
			} catch (Exception ex) {
			    ex.printStackTrace ();
			}
		    }
		    // Climbing stops at the first parent that is not a PatientTreeNode.
		    TreeNode parent = node.getParent ();
		    if (!(parent instanceof PatientTreeNode)) {
			break;
		    }
		    node = (PatientTreeNode) parent;
		    model = node.getListModel ();
		}
		v.addElement (result);
	    }
	}
	return v;
    }

    /**
     * returns the current JTree on display. Maybe null.
     */
    public PatientTree getTree () {
        return tree;
    }

    //==========================================================
    //==================== Tree Helper Routines ================
    //==========================================================
	  
    //=========== Selection Helper Utiities ==============
	  
    /**
     * returns the first PatientTreeNode that was selected or null
     */
    public PatientTreeNode getFirstSelectedNode () {
	// Uses only the first selected path; returns null if it is not a list entry.
	TreePath [] selection = getSelection ();
	if (selection == null || selection.length <= 0) return null;
	Object o = selection[0].getLastPathComponent ();
	
	return (o instanceof PatientTreeNode) ? ((PatientTreeNode)o) : null;
    }
	  
    /**
     * returns the currently selected paths in the tree or null
     */
    public TreePath[] getSelection() {
	// Needs the tree built by setRoot; JTree returns null here when nothing is selected.
	return tree.getSelectionPaths ();
    }// End of getSelection ()

    /**
     * returns true if any current selection belongs to a list model
     * that allows it to be deleted
     */
    public boolean anySelectionDeletable () {
	// The delete.allowed preference switches deletion off altogether; otherwise one deletable
	// entry is enough.
	if (!NCaseUI.getBoolean ("delete.allowed", true)) return false;
	TreePath [] selection = getSelection ();
	if (selection == null || selection.length < 1) return false;

	Object o;
	PatientTreeNode node;
	QueryListModel listModel;
	for (int i=0; i<selection.length; i++) {
	    o = selection [i].getLastPathComponent ();
	    if (o instanceof PatientTreeNode) {
		node = (PatientTreeNode) o;
		listModel = node.getListModel ();

		if (listModel != null && listModel.isDeletable (node.toString ())) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * returns true if the current selections can be merged together:
     * at most one RIS or worklist entry with at least one other entry,
     * or else at least two mergable entries
     */
    public boolean allSelectionMergable () {
	// Counts selections by list kind. Examples: one worklist entry with one study gives true; two
	// studies give true; a single study, or two RIS entries, give false. Image and HL7 list
	// entries are counted nowhere, so they neither help nor block.
	int hl7 = 0;
	int study = 0;
	int series = 0;
	int other = 0;
	TreePath [] selection = getSelection ();
	if (selection == null || selection.length < 1) return false;

	Object o;
	PatientTreeNode node;
	QueryListModel listModel;
	for (int i=0; i<selection.length; i++) {
	    o = selection [i].getLastPathComponent ();
	    if (o instanceof PatientTreeNode) {
		node = (PatientTreeNode) o;
		listModel = node.getListModel ();

		if (listModel instanceof DicomModalityWorklistModel ||
		    listModel instanceof RisListModel) {
		    hl7++;
		} else if (listModel instanceof DicomStudyList) {
		    study++;
		} else if (listModel instanceof DicomSeriesList) {
		    series++;
		} else if (listModel instanceof DicomImageList ||
			   listModel instanceof HL7ListModel) { 
		    /* no way */
		} else {
		    other++;
		}
	    }
	}

	if (hl7 > 1) return false;
	if (hl7 == 1) return (study+series+other) > 0;

	return (study+series+other) > 1;
    }

    /**
     * returns true only if the single selection is a report, that is
     * a series of modality SR with the series description
     * "Structured Report"
     */
    public boolean selectionIsAReport () {
	// Reads the Modality and Series Description fields of a series list entry; any other list kind
	// is not treated as a report.
	TreePath [] selection = getSelection ();
	if (selection == null || selection.length != 1) return false;

	Object o = selection[0].getLastPathComponent ();
	if (!(o instanceof PatientTreeNode)) return false;

	QueryListModel qlm = ((PatientTreeNode)o).getListModel ();
	if (qlm == null) return false;

	if (qlm instanceof DicomSeriesList) {
	    ListFields fields = qlm.getFields ();

	    String sdesc = fields.getFieldValue (o.toString (), 
						 "Series Description");
	    if ("SR".equals 
		(fields.getFieldValue (o.toString (), "Modality")) &&
		"Structured Report".equals (sdesc)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * returns the details of the selected structured report as a Hdr,
     * or null if it can't be found. If the list has no data file for
     * the entry, the report is fetched from the PACS using the study
     * and series UIDs.
     */
    public Hdr getSelectedReportDetails () {
	// Looks first for a data file held by the list. If there is none, the study and series UIDs
	// come from the entry's fields or else the list's query parameters, and the report is fetched
	// from the PACS connection under its last query. Only a file whose modality is SR and whose
	// series description is "Structured Report" yields a result.
	TreePath [] selection = getSelection ();
	if (selection == null || selection.length != 1) return null;

	Object o = selection[0].getLastPathComponent ();
	if (!(o instanceof PatientTreeNode)) return null;

	QueryListModel qlm = ((PatientTreeNode)o).getListModel ();
	if (qlm == null) return null;

	ListFields fields = qlm.getFields ();

	Hdr df = null;
	try {
	    DataFile dataFile = null;
	    dataFile = qlm.getDataFile (qlm.indexOf (o.toString ()),
					null);
	    if (dataFile == null) {
		// fetch from the DICOM PACS using the study and series UIDs
		Hashtable parms = qlm.getParameters ();
	    
		String studyUID = fields.getFieldValue 
		    (o.toString (), "Study UID");
	    
		// With no study UID from either source there is nothing to fetch by, so null is returned.
		if (studyUID == null || studyUID.trim ().length () < 1) {
		    studyUID = (String) parms.get ("[0x0020][0x000d]");
		}
	    
		if (studyUID == null || studyUID.trim ().length () < 1) {
		    // no predicate possible so quit
		    return null;
		}
	    
		String seriesUID = fields.getFieldValue 
		    (o.toString (), "Series UID");
		
		if (seriesUID == null || seriesUID.trim ().length () < 1) {
		    seriesUID = (String) parms.get ("[0x0020][0x000e]");
		}
	    
		if (seriesUID == null || seriesUID.trim ().length () < 1) {
		    // no predicate possible so quit
		    return null;
		}
		QueryListModel qlp = QueryFactory.getPacsConnection ();
		
		// The path predicate is the connection's last query, the study UID and the series UID
		// joined by "/".
		String pathPredicate = 
		    qlp.getLastQuery () + "/" +
		    studyUID + "/" + seriesUID;
		
		DataFile [] dfsp = qlp.getDataFiles (pathPredicate);
		
		if (dfsp == null || dfsp.length < 1) {
		    System.out.println ("QRS SR not found on PACS");
		    return null;
		}
		
		// if multiple SR just get the last
		if (dfsp.length > 1) {
		    System.out.println ("QRS PACS got Multiple SRs="+
					dfsp.length);
		}
		// With several matches the last is used.
		dataFile = dfsp [dfsp.length-1];
	    }
	    
	    String modality = dataFile.getString ("[0x0008][0x0060]");
	    String sdesc = dataFile.getString ("[0x0008][0x103e]");
	    if ("SR".equals (modality) && 
		"Structured Report".equals (sdesc)) {
		
		df = new Hdr ();
		
		// Joins three report tags with "&", each defaulted when missing; a file with none of them
		// gives "COMPLETE&PROVISIONAL&UNVERIFIED". The joined value then replaces tag
		// [0x300e][0x0002] in the copy.
		String status = 
		    dataFile.getString ("[0x0040][0xa491]","COMPLETE")+"&"+
		    dataFile.getString ("[0x300e][0x0002]","PROVISIONAL")+"&"+
		    dataFile.getString ("[0x0040][0xa493]","UNVERIFIED");
		df.copy (dataFile);
		df.put ("[0x300e][0x0002]", status);
		// [0x4008][0x0300] is filled from [0x0020][0x4000], and [0x0008][0x1060] is set
		// explicitly, both defaulting to an empty string.
		df.put ("[0x4008][0x0300]", 
			dataFile.getString ("[0x0020][0x4000]", ""));
		df.put ("[0x0008][0x1060]",
			dataFile.getString ("[0x0008][0x1060]", ""));
	    }
	} catch (Exception ex) {
	    NCaseUI.trace ("QueryResultsStep", 
			   "getSelectedReportDetails failed: "+ex, 
			   2);
	}
	return df;
    }

    /**
     * only allow edit of a single selection that is deletable
     * and belongs to a DicomListModel
     */
    public boolean anySelectionEditable () {
	// Besides being a single deletable entry, the entry must come from a DicomListModel.
	TreePath [] selection = getSelection ();
	if (selection == null || selection.length != 1) return false;

	Object o = selection [0].getLastPathComponent ();
	if (!(o instanceof PatientTreeNode)) return false;

	PatientTreeNode node = (PatientTreeNode) o;
	QueryListModel listModel = node.getListModel ();
	if (listModel == null) return false;

	if (!(listModel.isDeletable (node.toString ()))) {
	    return false;
	}

	// must be dicom list
	if (listModel instanceof DicomListModel) {
	    return true;
	}

	return false;
    }

    //======================================================
    //==================== Selection Helper Ends ===========
    //======================================================

 
    /**
     * Returns a HeaderFileLoader for the current selection
     */
    public HeaderFileLoader getFileLoader () {
	// No expansion: each selected entry is loaded as it stands.
	return getFileLoader (false, false);
    }

    /**
     * Returns a HeaderFileLoader for the current selection; if either
     * flag is set, entries above image level are expanded to their images
     */
    public HeaderFileLoader getFileLoader (boolean noUIHint,
					   boolean hintIsSubSel) {
	// Builds parallel lists for the loader: v holds each item's model and vi the item's index in
	// that model. With either flag set, entries above image level are replaced by the images found
	// under them. Returns null with no selection.
	Vector v = new Vector();
	TreePath [] selection = getSelection ();
	if (selection == null)
	    return null;
	TreePath selectedPath;
	Object o;
	// Starts with one slot per selection and is resized whenever an entry expands into several
	// items.
	int vi [] = new int [selection.length];
	int index = 0;
	for(int i=0; i<selection.length; i++) {
	    selectedPath = selection [i];
	    o = selectedPath.getLastPathComponent ();
	    if (!(o instanceof PatientTreeNode)) continue;
	    PatientTreeNode node = (PatientTreeNode) o;
	    QueryListModel model = node.getListModel ();
	    if (!(model instanceof DataFileSource)) continue;

	    if ((noUIHint || hintIsSubSel) && model.getLevel () < 4) { // do expand
		QueryListModel subModel = model.getExpansionInstance (o.toString ());
		if (subModel != null) {
		    int segment [] = getExpansionSelection (vi, v, subModel, hintIsSubSel);
		    // Null (query failed) or vi itself (empty expansion) falls back to loading the entry
		    // unexpanded. Otherwise the entry's slot is replaced by the segment: with 3 selections
		    // and the first expanding to 5 images, vi grows to 3-1+5 = 7 slots and index moves to
		    // 5.
		    if (segment != null && segment != vi) {
			int ti [] = new int [vi.length-1+segment.length];
			if (index > 0) System.arraycopy (vi, 0, ti, 0, index);
			System.arraycopy (segment, 0, ti, index, segment.length);
			vi = ti;
			index += segment.length;
			continue;
		    }
		}
	    }
	    vi [index] = model.indexOf (o.toString ());
	    v.addElement (model);
	    index++;
	}
	return new HeaderFileLoader (v, vi);
    }

    /**
     * Queries the model and returns the indexes of its entries to load, adding each item's model
     * to v. Entries above image level in non-data or series lists are expanded recursively the
     * same way. Returns null if the query fails, or the caller's array unchanged when the list is
     * empty.
     */
    private int [] getExpansionSelection (int [] vi, Vector v, QueryListModel model,
					  boolean firstTwenty) {
	try {
	    model.doQuery ();
	} catch (Exception ex) {
	    NCaseUI.trace ("QueryResultsStep", 
			   "getExpansionSelection failed:"+ex+" <"+model+">",
			   2);
	    return null;
	}
	int s = model.size ();
	if (s == 0) return vi;
	int pa [] = new int [s];
	int index = 0;
	for (int i=0; i<s; i++) {
	    // Recursion applies to lists above image level that are not data lists, or that are series
	    // lists.
	    if (model.getLevel () < 4 &&
		(!model.isDataList () || model.isSeriesList ())) {
		QueryListModel subModel = 
		    model.getExpansionInstance (model.elementAt (i).toString ());
		
		// The sub-model's fields are initialised before its query; a failure there is ignored.
		try {
		    ((BasicListModel)subModel).initFields ();
		} catch (Exception ex) {}
		int s2 [] = getExpansionSelection (pa, v, subModel, firstTwenty);
		if (s2 != null && s2 != pa) {
		    int ti [] = new int [pa.length-1+s2.length];
		    if (index > 0) System.arraycopy (pa, 0, ti, 0, index);
		    System.arraycopy (s2, 0, ti, index, s2.length);
		    pa = ti;
		    index += s2.length;
		    continue;
		}		
	    } else if (firstTwenty && s > 16) {
		// too many entries: only take a slice from the middle of the list
		if (i < (s-8)/2) continue;
		if (i <= ((s-8)/2+8)) { }
		else break;
	    }
	    pa [index] = i;
	    v.addElement (model);
	    index++;
	}
	// The array was sized for every entry; it is trimmed to the slots actually filled.
	if (pa.length > index) {
	    int t [] = new int [index];
	    System.arraycopy (pa, 0, t, 0, index);
	    pa = t;
	}

	return pa;
    }

    /**
     * Only one tree listener is kept; it is added to the tree now if the tree exists, otherwise
     * when setRoot creates it.
     */
    public void addPatientTreeListener (PatientTreeListener treeListener) {
        this.treeListener = treeListener;
	if (tree != null) 
	    this.tree.addPatientTreeListener (treeListener);
    }	

    /**
     * Adds a child node for each entry of listModel under startNode, preceded by a title node when
     * addTitle is set and the node is still empty. An empty list gets an EmptyListNode instead.
     * Ends by telling the tree model that startNode's structure changed.
     */
    public void expandNode (DefaultMutableTreeNode startNode,
			    QueryListModel listModel, boolean addTitle) {
	// With no saved column settings for this list's name and level, fields and sort order are
	// taken from a tree model with the same query, when sharing is on and this is not an error
	// list.
	if (NCaseUI.getString ("Fields["+listModel.getName()+"]["+
			       listModel.getLevel ()+"]") == null) {
	    if (shareProcessTitles && !(listModel instanceof ErrorListModel)) {
		QueryListModel ql = findPredicateModel (listModel);
		if (ql != null) {
		    listModel.cloneFieldsFromModel (ql);
		    listModel.setOrder (ql.getOrderField (), ql.getOrder ());
		}
	    }
	}
	
	int idx = 0;
	// idx counts the title slot so the empty-list test below knows whether anything follows it.
	if (addTitle) {
	    idx++;
	    if (startNode.getChildCount () == 0) {
		// In style 1 a title is added only below depth 1.
		if (treeStyle != 1 ||
		    startNode.getLevel () > 1) {
		    startNode.add (new PatientListTitleNode (listModel));
		}
	    }
	}
	int limit = listModel.getSize ();

	// An empty list adds its marker only when startNode has no child beyond the title slot.
	if (limit <=0 && startNode.getChildCount () < idx + 1) {
	    startNode.add (new EmptyListNode (listModel));
	    return;
	}

	try {
	    // runs until getElementAt fails past the end of the list
	    int i = 0;
	    // Every exit from this loop goes through the catch below, which sends the structure
	    // change; an error on a middle entry ends it early the same way.
	    while (true) {
		String txt = (String)listModel.getElementAt (i);
		PatientTreeNode node = new PatientTreeNode (txt, listModel, i++);
		if (! listModel.isExpandable (txt)) 
		    node.setAllowsChildren (false);
		else
		    node.setAllowsChildren (true);
		startNode.add (node);
		listModel.nodeCreated (node);
		// Auto-expansion opens a new entry straight away only for filtered lists that are not
		// updating and are disc or file-system lists, or a study list with exactly one entry.
		if (autoExpand && isFiltered (listModel) && !listModel.getUpdating () &&
		    (listModel instanceof MapsDiscList || listModel instanceof MapsFSList ||
		     (listModel instanceof DicomStudyList && limit == 1))) {
		    listModel.expand (node, 0);
		}
	    }
	} catch (Exception ex) {
	    DefaultTreeModel model = (DefaultTreeModel) tree.getModel ();
	    model.nodeStructureChanged (startNode);
	}
    }
	
    /**
     * A list counts as filtered when isFiltered finds a real value among its query parameters.
     */
    private boolean isFiltered (QueryListModel model) {
	return isFiltered 
	    (model.getParameters ());
    }

    // a list is filtered if any parameter other than [0x0008][0x2111]
    // has a value other than "null" or "-"
    public static boolean isFiltered (Hashtable parms) {
	// Walks keys and values side by side; the key [0x0008][0x2111] and the values "null" and "-"
	// are ignored. Example: {"[0x0008][0x2111]": "x", "K": "-"} is not filtered, while any other
	// key holding "ABC*" is. An empty table is not filtered, and keys and values must be strings.
	Enumeration ekey = parms.keys ();
	Enumeration eval = parms.elements ();
	while (eval.hasMoreElements ()) {
	    String key = (String) ekey.nextElement ();
	    String val = (String) eval.nextElement ();
	    if (key.equals ("[0x0008][0x2111]") ||
		val.equals ("null") ||
		val.equals ("-")) // not filtered
		continue;

	    return true;
	}
	return false;
    }

    /**
     * Force 0 disposes every model below the node and the node's own model.
     */
    private void disposeNode (PatientTreeNode node) {
	disposeNode (node, 0);
    }

    /**
     * Removes and disposes the subtree below node bottom-up, passing force to each model's
     * dispose. Title nodes have their model disposed and are removed; other nodes are just
     * removed. With force 0 the node's own model is disposed too, so a collapse with force 1 keeps
     * the collapsed entry's model.
     */
    private void disposeNode (PatientTreeNode node, int force) {
	try {	    
	    QueryListModel listModel;
	    int cnt = node.getChildCount ();
	    TreeNode childNode;
	    // Children are visited from last to first so removing one doesn't shift those still to
	    // visit.
	    while (--cnt >= 0) {
		childNode = node.getChildAt (cnt);
		if (childNode instanceof PatientRootNode) {
		    PatientRootNode prn = (PatientRootNode)childNode;
		    disposeNode (prn, force);
		    listModel = prn.getChildModel ();
		    if (listModel != null)
			listModel.dispose (force);
		    prn.removeFromParent ();
		} else if (childNode instanceof PatientTreeNode) {
		    PatientTreeNode prn = (PatientTreeNode)childNode;
		    disposeNode (prn, force);
		    listModel = prn.getListModel ();
		    if (listModel != null)
			listModel.dispose (force);
		    prn.removeFromParent ();
		} else if (childNode instanceof PatientListTitleNode) {
		    listModel = ((PatientListTitleNode)childNode).getListModel ();
		    if (listModel != null)
			listModel.dispose (force);
		    node.remove ((DefaultMutableTreeNode) childNode);
		} else {
		    node.remove ((DefaultMutableTreeNode)childNode);
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace ();
	}
	
	if (force == 0) {
	    QueryListModel listModel = node.getListModel ();
	    if (listModel != null) listModel.dispose (force);
	}
    }

    /**
     * Collapsing an entry throws its children away; allowing children again lets treeWillExpand
     * ask the model to expand it anew. Top-level nodes are left untouched.
     */
    public void treeCollapsed (TreeExpansionEvent ev) {
	Object o = ev.getPath().getLastPathComponent ();
	if (o instanceof PatientRootNode) {
	} else if (o instanceof PatientTreeNode) {
	    PatientTreeNode node = (PatientTreeNode) o;
	    disposeNode (node, 1);
	    node.setExpanding (false);
	    node.setAllowsChildren (true);
	    DefaultTreeModel model = (DefaultTreeModel) tree.getModel ();
	    model.nodeStructureChanged (node);
	}
    }

    public void treeExpanded (TreeExpansionEvent e) {}

    public void treeWillCollapse (TreeExpansionEvent e)
	throws ExpandVetoException {}

    // expansion is always vetoed here: the model expands the node
    // itself and reports back through queryDone / queryUpdate
    public void treeWillExpand (TreeExpansionEvent ev)
	throws ExpandVetoException {
	// Acts only on list entries with no children yet; a node that already has children expands
	// normally.
	Object o = ev.getPath().getLastPathComponent ();
	if (o instanceof PatientTreeNode) {
	    PatientTreeNode node = (PatientTreeNode) o;
	    if (node.getChildCount () > 0) {
		return;
	    }

	    // A node already being filled is refused, and so is one flagged to refuse a single
	    // expansion, whose flag is cleared here.
	    if (node.getIsExpanding ()) throw new ExpandVetoException (ev);
	    if (node.getVetoExpansion ()) {
		node.setVetoExpansion (false);
		throw new ExpandVetoException (ev);
	    }

	    // Refused while the list holding this node is still updating.
	    if (node.getParent () != null) {
                MutableTreeNode checkWhetherUpdating;
                checkWhetherUpdating = (MutableTreeNode)node.getParent ();
                QueryListModel queryModel = null;
                if (checkWhetherUpdating instanceof PatientRootNode) {
                    queryModel = ((PatientRootNode)checkWhetherUpdating).getChildModel ();
                } else if (checkWhetherUpdating instanceof PatientTreeNode) {
                    queryModel = ((PatientTreeNode)checkWhetherUpdating).getListModel ();
                }
                if (queryModel != null && queryModel.getUpdating ()) {
                    throw new ExpandVetoException (ev);
                }
            }
	    // Top-level nodes expand through their child model, other entries through their own list
	    // model.
	    QueryListModel listModel = null;
	    if (node instanceof PatientRootNode) {
		listModel = ((PatientRootNode)node).getChildModel ();
	    } else {
		listModel = node.getListModel ();
	    }

	    if (listModel == null) {
		System.out.println ("QueryResultsStep no model for node = "+node);
		throw new ExpandVetoException (ev);
	    }

	    // A list that is updating or retrieving is refused outright.
	    if (listModel.getUpdating ()) {
		throw new ExpandVetoException (ev); // can't do too many things at once...
	    }
	    if (listModel.getRetrieving ()) {
		throw new ExpandVetoException (ev); // saving somewhere
	    }

	    // guard against expansion and update clashing
	    if (tree != null) {
		// The veto follows even a successful expand request, so JTree does not open the
		// still-empty node itself; queryDone later fills it and calls expandPath.
		synchronized (tree) {
		    listModel.expand (node, 0);
		    throw new ExpandVetoException (ev);
		}
	    }
	}
    }

    /** 
     * validates the model against its own tree node
     */
    public boolean validateList (QueryListModel ql) {
	// Uses the node the model reports as its own; any failure is reported as no change.
	try {
	    return validateList (ql, ql.getNode ());
	} catch (Exception ex) {
	    return false;
	}
    }

    /**
     * validates a tree node so that its children match the entries held
     * in the model, keeping the existing nodes and their expansion state.
     * Returns true if entries were added or removed.
     */
    public boolean validateList (QueryListModel model,
					 DefaultMutableTreeNode node) 
    throws QueryException {
        return validateList (model, node, true);
    }
    /**
     * Returns at once when the children already match. Otherwise entry children are detached with
     * their expansion recorded, then reinserted in the model's order, reusing a node whose field
     * identifier matches and creating one otherwise. Identifiers left over are entries that
     * disappeared. Tree model listeners are detached meanwhile and one nodeStructureChanged
     * follows, after which expanded descendants are reopened.
     */
    public boolean validateList (QueryListModel model,
				 DefaultMutableTreeNode node,
				 boolean doNewEntries) 
	throws QueryException {
        DefaultTreeModel treeModel = null;
        try {
            treeModel = (DefaultTreeModel) tree.getModel ();
            if (equalModels (model, treeModel, node)) return false;
        } catch (Exception ex) {
	    NCaseUI.trace ("QueryResultsStep",
			   "validateList: Crash on equality check "+ex, 
			   2);
            // If the tree model couldn't be read the list is reported as changed; a failed
            // comparison with a model in hand falls through to the rebuild.
            if (treeModel == null) return true;
        }

	boolean isNew = false;
        int cnt = treeModel.getChildCount (node);
        String txt;
        PatientTreeNode xnode;
	Hashtable hashed = new Hashtable ();
	EventListener [] gone = null;
	TreeModelListener tmv;
	// With the listeners removed the JTree does not react to each removal and insertion;
	// getListeners exists only from Java 1.3, so older runtimes keep them attached.
	if (NCaseUI.jvmIsAtLeast (1.3)) {
	    gone = treeModel.getListeners ((treeModelListenerClass != null ? treeModelListenerClass:
					    (treeModelListenerClass = 
					     classForName ("javax.swing.event.TreeModelListener"))));
	    for (int i=0; i<gone.length; i++) {
		tmv = (TreeModelListener)gone [i];
		treeModel.removeTreeModelListener (tmv);
	    }
	}

	ListFields fields = model.getFields ();
	
	try {
	    // Walking backwards keeps indexes valid while removing; each node's expansion is recorded
	    // before it goes.
	    for (int i=cnt-1; i>=0; i--) {
		Object child = treeModel.getChild (node, i);
		if (child instanceof PatientTreeNode) {
		    hashed.put (fields.getIdentifier (child.toString ()), child);
		    recordDescendantTogglePaths (treeModel, (PatientTreeNode)child);
		    node.remove (i);
		}
	    }
	} catch (Exception ex) {
	    NCaseUI.trace ("QueryResultsStep",
			   "validateList: Crash on node extract "+ex,
			   2);
	}

	model.getSize ();
	// Non-entry children such as the title stay in place, so reinserted entries start after them.
	int idx = treeModel.getChildCount (node);
	try {
	    for (int i=0; i<model.getSize (); ) {
		txt = (String) model.getElementAt (i++);
		String identifier = fields.getIdentifier (txt);
		Object qln = hashed.get (identifier);
		
		// New entries are flagged as new only under an entry that was validated before, and never
		// in error lists.
		if (qln == null) {
		    xnode = new PatientTreeNode (txt, model);
		    if (!(model instanceof ErrorListModel) &&
			node instanceof PatientTreeNode &&
			((PatientTreeNode)node).getValidated ()) {
			xnode.setNewEntry (true);
			isNew = true;
		    }
		    if (! model.isExpandable (txt))
			xnode.setAllowsChildren (false);
		    else
			xnode.setAllowsChildren (true);
		    qln = xnode;
		} else { 
		    // A reused node keeps its children and flags but takes the new text, so renderers see
		    // the updated values after the structure change.
		    hashed.remove (identifier);
		    
		    // must set this to cause it to update correctly
		    // in the case of a nodeStructureChanged event
		    ((DefaultMutableTreeNode)qln).setUserObject (txt);
		}
		
		node.insert ((MutableTreeNode)qln, idx++);
	    }
	} catch (Exception ex) {
	    NCaseUI.trace ("QueryResultsStep",
			   "validateList: Crash on node update "+ex,
			   2);
        }
        

	// if some still left these are elements that
	// were removed
	if (!hashed.isEmpty ()) {
	    isNew = true;
	}

	// put listeners back asap so other updates are ok
	if (gone != null) {
	    // Listeners come back before the structure event so the JTree receives it.
	    for (int i=0; i<gone.length; i++) {
		tmv = (TreeModelListener)gone [i];
		treeModel.addTreeModelListener (tmv);
	    }
	}
	
	
	try {
	    treeModel.nodeStructureChanged (node);
	} catch (Exception ex) {
	    NCaseUI.trace ("QueryResultsStep",
			   "validateList: Crash on node structure update "+ex,
			   2);
	}

	// Expansion recorded at removal is restored only below entry nodes.
	if (node instanceof PatientTreeNode) {
	    try {
		openCollapsedNodes (treeModel, (PatientTreeNode)node);
	    } catch (Exception ex) {
		NCaseUI.trace ("QueryResultsStep",
			       "validateList: Crash on node reopen "+ex,
			       2);
	    }
	}

	return isNew;
    }

    // a quick test whether the node's children already match
    // the entries of the model
    public boolean equalModels (QueryListModel ql, TreeModel tree,
				DefaultMutableTreeNode node) {
	// A leading non-entry child (the title) is skipped, then counts and texts must agree in order.
	// Example: children [title, A, B] against entries [A, B] match; [title, A] against [A, B] do
	// not. Any exception counts as a mismatch.
	try {
	    int cnt = tree.getChildCount (node);
	    int ofs = 0;
	    if (cnt > 0 && !(tree.getChild (node, ofs) instanceof PatientTreeNode)) {
		cnt--;
		ofs++;
	    }
            if (ql.getSize () != cnt) return false;

            String txt;
            for (int i=0, j=ofs; j<tree.getChildCount (node); i++, j++) {
                txt = (String) ql.getElementAt (i);
		Object o = tree.getChild (node, j);
                if (!txt.equals (o.toString ())) return false;
            }
            return true;
        } catch (Exception ex) {
	    NCaseUI.trace ("QueryResultsStep", "equalModels:"+ex, 2);
        }
        return false;
    }

    // reopens the child nodes that were expanded before validation
    private void openCollapsedNodes (DefaultTreeModel treeModel, PatientTreeNode node) {
	try {
	    int cnt = treeModel.getChildCount (node);
	    // Starts at child 1 as recordDescendantTogglePaths does; a reopened child's own children
	    // are then reopened too.
	    for (int i=1; i<cnt; i++) {
		Object o = treeModel.getChild (node, i);
		if (o instanceof PatientTreeNode) {
		    PatientTreeNode child = (PatientTreeNode)o;
		    if (child.getExpanded ()) {
			TreePath path = new TreePath (treeModel.getPathToRoot (child));
			tree.expandPath (path);
			openCollapsedNodes (treeModel, child);
		    }
		}
	    }
	} catch (Exception ex) {
	    System.out.println ("QueryResultsStep could not reopen nodes:"+ex);
	}
    }

    // records the expansion state of the node and its descendants
    private void recordDescendantTogglePaths (DefaultTreeModel treeModel, PatientTreeNode node) {
	// Stores whether the JTree currently shows this node expanded, so openCollapsedNodes can
	// restore it after validateList reinserts the node.
	TreePath path = new TreePath (treeModel.getPathToRoot (node));
	node.setExpanded (tree.isExpanded (path));
	int cnt = treeModel.getChildCount (node);
	for (int i=1; i<cnt; i++) {
	    Object o = treeModel.getChild (node, i);
	    if (o instanceof PatientTreeNode) {
		recordDescendantTogglePaths (treeModel, (PatientTreeNode)o);
	    }
	}
    }

    // the update timer only paints once the tree has been painted
    public void paint (Graphics g) {
	super.paint (g);
	hasBeenPainted = true;
    }

    // repaints the tree on the event thread
    public void run () {
        // Posted through invokeLater by queryModelChanged when a model changes off the event
        // thread; renames the running thread and repaints the tree.
        Thread.currentThread().setName ("QRS Tree Painter");
        tree.repaint ();
    }

    public void queryUpdate (Object sender, Object target, Object added) {
	// In diary mode each update just refreshes the diary from the sending model.
	if (diaryView != null && sender instanceof QueryListModel) {
	    diaryView.updateData ((QueryListModel)sender);
	    return;
	}

        if (sender instanceof QueryListModel && 
	    target instanceof PatientTreeNode) {
	    QueryListModel model = (QueryListModel)sender;
            PatientTreeNode node = (PatientTreeNode)target;
            // An entry already removed from its parent is ignored.
            if (node.getParent () == null) return; // removed from list

	    // Off the event thread at most one update expander is queued; later calls return without
	    // queueing, and the queued one reads the model when it runs.
	    if (!SwingUtilities.isEventDispatchThread ()) {
		if (expanderID == null) {
		    expanderID = new Expander (model, node, false);
		    SwingUtilities.invokeLater (expanderID);
		}
		return;
	    }
           
            QueryListModel lastModel = null;
            // Decides whether the model replaces the node's children. A leaf has nothing to
            // replace. If the last child is an entry, the list is replaced when its model class
            // differs from the sender's; if it is an empty marker, when the sender now has
            // entries. Example: an empty marker under a node whose model now holds 3 entries
            // counts as replaced.
            boolean replaced = true;
            try {
		if (node.isLeaf ())
		    replaced = false;
		else {
		    if (node.getLastChild () instanceof PatientTreeNode) {
			PatientTreeNode ptn = (PatientTreeNode)node.getLastChild ();
			lastModel = ptn.getListModel ();
			replaced = lastModel.getClass () != model.getClass ();
		    } else {
			lastModel = ((EmptyListNode)node.getLastChild ()).getListModel ();
			replaced = model.getSize () > 0;
		    }
		}
            } catch (Exception ex) {
                if (node.getLastChild () instanceof EmptyListNode) {
                    EmptyListNode eln = (EmptyListNode)node.getLastChild ();
                    lastModel = eln.getListModel ();

		    if (model.getSize () > 0) {
			replaced = true;
		    } else {
			replaced = false;
		    }
                }
            }
            
            // Same kind of list as shown: entries whose identifier is not yet among the children
            // are appended, and nothing is removed here.
            DefaultTreeModel model1 = (DefaultTreeModel) tree.getModel ();
	    // so this checks if the list has been replaced.
	    if (!replaced && lastModel != null) {
		// add the entries that are not in the tree yet
                int cnt = model1.getChildCount (node);
                String txt;
                PatientTreeNode qln;
		Hashtable hashed = new Hashtable ();
		boolean isNew = false;
		TreeModelListener tmv;
		EventListener [] gone = null;

		// detach the tree model listeners while the children change
		if (NCaseUI.jvmIsAtLeast (1.3)) {
		    // Tree model listeners are detached while children are inserted and put back before
		    // the single structure event below.
		    gone = model1.getListeners 
			((treeModelListenerClass != null ? treeModelListenerClass :
			  (treeModelListenerClass = 
			   classForName ("javax.swing.event.TreeModelListener"))));
		    for (int i=0; i<gone.length; i++) {
			tmv = (TreeModelListener)gone [i];
			model1.removeTreeModelListener (tmv);
		    }
		}

		ListFields fields = model.getFields ();
		

                for (int i=cnt-1; i>=0; i--) {
                    Object child = model1.getChild (node, i);
                    if (child instanceof PatientTreeNode) {
			hashed.put (fields.getIdentifier (child.toString ()), child);
                    }
                }


                model.getSize ();
                int idx = model1.getChildCount (node);
		try {
		    // New nodes go after the current children; an identifier already present is taken out
		    // of the table so each existing child matches only once.
		    for (int i=0; i<model.getSize (); ) {
			txt = (String) model.getElementAt (i++);
			String identifier = fields.getIdentifier (txt);
			
			if (hashed.get (identifier) == null) {
			    qln = new PatientTreeNode (txt, model);
			    if (!model.isExpandable (txt))
				qln.setAllowsChildren (false);
				else
				    qln.setAllowsChildren (true);
			    node.insert (qln, idx++);
			    
			    TreePath nts = new TreePath (qln.getPath ());
			    isNew = true;
			    // A new entry is flagged as new only when its parent has been validated before.
			    if (node instanceof PatientTreeNode &&
				node.getValidated ()) {
				qln.setNewEntry (true);
			    }
			} else hashed.remove (identifier);
		    }
		} catch (Exception ex) {
		    NCaseUI.trace ("QueryResultsStep",
				   "queryUpdate exception:"+ex, 
				   2);
		}
	    
                if (gone != null) {
                    for (int i=0; i<gone.length; i++) {
                        tmv = (TreeModelListener)gone [i];
                        model1.addTreeModelListener (tmv);
                    }
		}
		// The structure event and repaint are sent only when something was inserted.
		if (isNew) {
		    model1.nodeStructureChanged (node);
		    if (treeListener != null)
			repaint ();
		}
		return;
	    } else if (replaced /* <= true */ && lastModel != null) {
		// A different model, or entries arriving in place of the empty marker, means the old
		// children are dropped and rebuilt below; with lastModel null (a leaf) nothing is dropped.
		node.removeAllChildren ();
	    }

	    // Without saved column settings for this name and level, columns are copied from an
	    // equivalent model the renderer already holds.
	    if (NCaseUI.getString ("Fields["+model.getName ()+"]["+ 
				   model.getLevel ()+"]") == null) {
		QueryListModel ql = dtr.findEquivalentQueryModel (model);
		if (ql != null) 
		    model.cloneFieldsFromModel (ql);
	    }

	    // The rebuilt node is expanded in the JTree, which treeWillExpand lets through because the
	    // node now has children.
	    expandNode (node, model, addExpansionTitles);
            model1.nodeStructureChanged (node);
            TreePath nts = new TreePath (node.getPath ());
	    tree.expandPath (nts);
	    if (replaced && lastModel != null && treeListener != null) {
	    }
        }
    }

    public void queryDone (Object sender, Object target) {
	queryDone (sender, target, true);
    }
    public void queryDone (Object sender, Object target,
			   boolean doNewEntries) {
	// In diary mode a finished query just refreshes the diary.
	if (diaryView != null && sender instanceof QueryListModel) {
	    diaryView.updateData ((QueryListModel)sender);
	    return;
	}

        if (sender instanceof QueryListModel && 
	    target instanceof PatientTreeNode) {
            QueryListModel model = (QueryListModel)sender;

            // A busy failure is only traced and leaves the tree alone.
            QueryException qe = model.getFailure ();
	    
            if (qe != null) {
                if (qe instanceof QueryBusyException) {
                    NCaseUI.trace ("QueryResultsStep",
				       "queryDone busy node = "+model, 
				       3);
                    return;
                }

                // show the failure in an error list kept per query
                ErrorListModel eModel = null;
                // Other failures are collected per query string: each adds a timestamped line to
                // that query's error list, created with the default thumbnail server on the first
                // failure, and the error list is shown in place of the model.
                String hashKey = model.getLastQuery ();
                Object o = failures.get (hashKey);
                if (o != null) {
                    eModel = (ErrorListModel) o;
                } else {
                   eModel = new ErrorListModel (model);
		   eModel.setThumbnailServer (ImageServerFactory.getDefaultThumbnailServer());
                    failures.put (hashKey, eModel);
                }
                eModel.addElement 
		    (Calendar.getInstance ().getTime().toString ()+" "+qe.toString ());
                model = eModel;
            }

            PatientTreeNode node = (PatientTreeNode)target;
            // A node detached from the tree, other than the root, is disposed along with the model
            // instead of being filled.
            if (node.getParent () == null && 
		tree.getModel ().getRoot () != node) {
                disposeNode (node);
                model.dispose ();
                return; // removed from model
            }

	    // Off the event thread a new complete expander is queued on every call; unlike updates,
	    // these are not coalesced.
	    if (!SwingUtilities.isEventDispatchThread ()) {
		SwingUtilities.invokeLater (new Expander (model, node));
		return;
	    }
	    
            QueryListModel lastModel = null;

            boolean replaced = true;

            try {
		if (node.isLeaf ())
		    replaced = false;
		else {
		    if (node.getLastChild () instanceof PatientTreeNode) {
			PatientTreeNode  dhn = (PatientTreeNode)node.getLastChild ();
			lastModel = dhn.getListModel ();
			replaced = lastModel.getClass () != model.getClass ();
		    } else {
			lastModel = ((EmptyListNode)node.getLastChild ()).getListModel ();
			replaced = model.getSize () > 0;
		    }
		}
            } catch (Exception ex) {
		// Reading the last child failed: it is treated as an empty marker if possible; otherwise
		// lastModel stays null and the children are built from scratch below.
		try {
		    EmptyListNode eln = (EmptyListNode)node.getLastChild ();
		    lastModel = eln.getListModel ();
		    replaced = model.getSize () > 0;
		} catch (NoSuchElementException e) {
		} catch (Exception e) {
		}
            }

	    DefaultTreeModel defaultTreeModel 
		= (DefaultTreeModel) tree.getModel ();
	    // if not replaced then validate the existing children
	    if (!replaced && lastModel != null) {
		int idx = defaultTreeModel.getChildCount (node) - 1;
                boolean newEntry = false;
                // Same kind of list: validateList reconciles the children in place and keeps
                // expansion; the tree listener hears of it only when entries were added or
                // removed.
                try {
		    newEntry = validateList (model, node, doNewEntries);
		} catch (Exception ex) {
		    NCaseUI.trace ("QueryResultsStep",
				   "queryDone validation >"+ex+" @ "+node, 
				   2);
		}
		// Once validated, later additions under this node are flagged as new entries.
		node.setValidated (true);
		if (newEntry) {
		    if (treeListener != null) {
			treeListener.treeHasChanged ();
			repaint ();
                    }
                }
		return;
	    } else if (replaced /* <= true*/ && lastModel != null) {
		node.removeAllChildren ();
	    }
	    
	    if (NCaseUI.getString ("Fields["+model.getName ()+"]["+ 
				   model.getLevel ()+"]") == null) {
		QueryListModel ql = dtr.findEquivalentQueryModel (model);
		if (ql != null) 
		    model.cloneFieldsFromModel (ql);
	    }
			    
	    // Builds fresh children, signals the structure change and expands the node; the tree
	    // listener is told when an existing list was replaced.
	    expandNode (node, model, addExpansionTitles);
            defaultTreeModel.nodeStructureChanged (node);

	    TreePath nts = new TreePath (node.getPath());
	    tree.expandPath (nts);

	    if (replaced && lastModel != null && treeListener != null) {
		treeListener.treeHasChanged ();
	    }
	}
    }

    // returns the index of the entry of the list that matches
    // the text, or -1 if none does
    public int containsEntry (PatientTreeNode node, 
			      QueryListModel ql, String txt) {
	// Matches by field identifier when the list has fields, otherwise by the raw entry text;
	// returns the first matching index.
	ListFields fields = ql.getFields ();
	if (fields == null) {
	    for (int i=0; i<ql.getSize (); i++) {
		if (txt.equals (ql.getElementAt (i).toString ())) return i;
	    }
	    return -1;
	}
	txt = fields.getIdentifier (txt);

	for (int i=0; i<ql.getSize (); i++) {
	    if (txt.equals (fields.getIdentifier 
			    (ql.getElementAt (i).toString ()))) 
		return i;
	}
	return -1;
    }

    /** clears the new entry flag on every node of the tree
     */
    public void noNewEntries () {
	// Clears the flag on the root and every descendant, depth first.
	TreeModel tm = tree.getModel ();
	noNewEntries (tm, tm.getRoot ());
    }

    public void noNewEntries (TreeModel tm, Object o) {
	if (o instanceof PatientTreeNode) {
	    ((PatientTreeNode) o).setNewEntry(false);
	}
	int cnt = tm.getChildCount (o);
	Object obj;
	for (int i=0; i<cnt; i++) {
	    obj = tm.getChild (o, i);
	    if (obj != null)
		noNewEntries (tm, obj);
	}
    }

    /** finds a model in the tree with the same query as the given one
     */
    public QueryListModel findPredicateModel (QueryListModel model) {
	// Depth-first search from the root for a title or entry node whose model has the same query as
	// model.
	TreeModel tm = tree.getModel ();
	return findPredicate (tm, tm.getRoot (), model);
    }

    private QueryListModel findPredicate (TreeModel tm,
					  Object o, QueryListModel result) {
	if (result == null) return null;

	// Without a query process no model can match, so the search ends here with null.
	String queryProcess = result.getQueryProcess ();
	if (queryProcess == null) return null;

        if (o instanceof PatientListTitleNode) {
            QueryListModel qlm;
            qlm = ((PatientListTitleNode)o).getListModel ();
            if (qlm != null && result.equalsQuery (qlm))
                return qlm;
        } else if (o instanceof PatientTreeNode) {
            QueryListModel qlm;
            qlm = ((PatientTreeNode)o).getListModel ();
            if (qlm != null && result.equalsQuery (qlm))
                return qlm;
        }
	Object obj;
	QueryListModel found;
	// check children
	int cnt = tm.getChildCount (o);
	for (int i=0; i<cnt; i++) {
	    obj = tm.getChild (o, i);
	    if ((found = findPredicate (tm, obj, result)) != null)
		return found;
	}
	return null;
    }
	
    /**
     * Walks the tree applying the sender's layout to nodes whose model has the same query. With
     * cloneOnly only the sender's own node is touched, and only to re-apply its order and
     * revalidate when forceOrder is set. Otherwise each matching model copies the sender's fields
     * when no column settings are saved for it, and its order when forceOrder is set.
     */
    private void updateModel (TreeModel tm, 
			      Object o, QueryListModel qll,
			      boolean cloneOnly, boolean forceOrder) {
	QueryListModel target = null;
	QueryListModel result = qll;
	String queryProcess = result.getQueryProcess ();

        if (o instanceof PatientTreeNode) {
            target = ((PatientTreeNode)o).getListModel ();
        } else if (o instanceof PatientListTitleNode) {
            target = ((PatientListTitleNode)o).getListModel ();
        }

	if (target != null && 
	    queryProcess != null &&
	    target.equalsQuery (result)) {
	    if (cloneOnly) {
		if (target == result) {
		    if (forceOrder) {
			target.setOrder (result.getOrderField (), result.getOrder ());
			validateList (target);
		    }
		    return;
		}
	    } else {
		if (NCaseUI.getString ("Fields["+target.getName ()+"]["+
				       target.getLevel ()+"]") == null) {
		    target.cloneFieldsFromModel (result);
		}
	
		if (forceOrder) {
		    target.setOrder (result.getOrderField (), result.getOrder ());
		    validateList (target);
		}
	    }
	}

	Object obj;
	int cnt = tm.getChildCount (o);
	for (int i=0; i<cnt; i++) {
	    obj = tm.getChild (o, i);
	    // The walk descends only into children that have more than two children of their own.
	    if (tm.getChildCount (obj) > 2) {
		updateModel (tm, obj, qll, cloneOnly, forceOrder);
	    }
	}
    }


    /**
     * Saves the visible column layout of result under "Fields[name][level]", where name comes from
     * the nearest named model up the tree. The value lists each visible field's name and preferred
     * width, e.g. "Patient,120,Date,80". A changed value marks the preferences as needing a save.
     */
    private void updateFieldPreferences (Object o, QueryListModel result) {
	try {
	    int level = result.getLevel ();
	    // find the nearest named model up the tree
	    QueryListModel ql = result;
	    if (o instanceof TreeNode) {
		TreeNode node = (TreeNode) o;
		// Climbs from the node until a model with a name is found or the top is passed.
		while (ql.getName () == null) {
		    if (node instanceof PatientTreeNode) {
			ql = ((PatientTreeNode)node).getListModel ();
		    } else if (node instanceof PatientListTitleNode) {
			ql = ((PatientListTitleNode)node).getListModel ();
		    } else if (node instanceof PatientRootNode) {
			ql = ((PatientRootNode)node).getListModel ();
		    } else if (node == null) {
			break;
		    }
		    node = node.getParent ();
		}
	    }
	    String queryName = ql.getName ();
	    ListFields fields = result.getFields ();
	    // Built up as name,width pairs of the visible fields.
	    String listener = "";
	    for (int i=0; i <fields.getNumberOfFields (); i++) {
		ListField field = fields.getField (i);
		if (field.getVisible ()) {
		    if (listener.length () == 0) 
			listener = field.getName ()+","+
			    field.preferredWidth ();
		    else 
			listener = listener+","+field.getName()+","+
			    field.preferredWidth ();
		}
	    }
		
	    String val = "Fields["+queryName+"]["+level+"]";
	    String oldval = NCaseUI.getString (val);
	    // Only a new or different value is stored, so an unchanged layout doesn't trigger the save
	    // offer.
	    if (oldval == null ||
		!listener.equals (oldval)) {
		NCaseUI.addProperty (val, listener);
		userPrefsNeedSaving = true;
	    }
	} catch (Exception ex) {
	    System.out.println ("QueryResultsStep: failed to save Field preferences: "+
				ex);
	}
    }

    public void queryOrderChanged (Object sender) {
	// With sharing on, the new order is first applied to every model with the same query; then the
	// sender's own node is revalidated and the tree's cached row sizes are dropped.
	if (shareProcessTitles && !(sender instanceof ErrorListModel)) {
	    TreeModel tm = tree.getModel ();
	    updateModel (tm, tm.getRoot (), (QueryListModel)sender, true, true);
	}
	
	try {
	    validateList 
		((QueryListModel)sender, ((QueryListModel)sender).getNode ());
	    tree.invalidateTreeSizeCache ();
	    tree.repaint ();
	} catch (Exception ex) {
	    System.out.println ("QueryResultsStep.java:"+ex);
	}
    }

    public void queryModelChanged (Object sender) {
	TreeModel tm = tree.getModel ();
	QueryListModel qlm = (QueryListModel) sender;
	// The sender's visible columns are saved as preferences first. With sharing on, other models
	// with the same query copy its fields; otherwise only the sender itself is visited.
	updateFieldPreferences (qlm.getNode (), qlm);
	if (shareProcessTitles && 
	    !(sender instanceof ErrorListModel)) {
	    updateModel (tm, tm.getRoot (), qlm, false, false);
	} else {
	    updateModel (tm, tm.getRoot (), qlm, true, false);
	}
	try {
	    // The repaint happens directly on the event thread, otherwise through run() via
	    // invokeLater.
	    if (SwingUtilities.isEventDispatchThread ()) {
		tree.repaint ();
	    } else {
		SwingUtilities.invokeLater (this);
	    }
	} catch (Exception ex) { }
    }

    /**
     * Converts the numeric level to the name editEntry expects and applies the edited tags to the
     * entry; failures are traced, not thrown.
     */
    public void editSelection (Hdr tags, int level,
			       QueryListModel listModel,
			       String nodeText, boolean localFilePathIsURL)
    {
    	//levels are ;
    	//0=All
    	//1=Patient
    	//2=Study
    	//3=Series
    	//4=Image
	String levelString = "ALL";

	// Levels 1 to 4 map to PATIENT, STUDY, SERIES and IMAGE; anything else, including 0, is ALL.
	switch (level)
	{
	case 1:
			levelString = "PATIENT";
			break;
		case 2:
			levelString = "STUDY";
			break;
		case 3:
			levelString = "SERIES";
			break;
		case 4:
			levelString = "IMAGE";
			break;
		default:
			levelString = "ALL";
	}; 
		
		
	try
	{
		// For a DefaultListModel this step is added as data file listener, so that dataUpdate can
		// handle the events 13 and 15 it receives.
		if (listModel instanceof DefaultListModel)
		((DefaultListModel)listModel).addDataFileListener ((DataFileListener)this);			
			
		listModel.editEntry (levelString, tags, nodeText, localFilePathIsURL);
		return;
	} catch (Exception ex)
	{
		NCaseUI.trace ("QueryResultsStep",
			   "editSelection failed:"+ex, 
			   2);
	}
    }

    /**
     * Applies only to a single selected entry of a study or study root list; after the change that
     * list is requeried, and a failure of the requery is ignored.
     */
    public void changeStudyStatus (String newStatus) {
        TreePath [] paths = getSelection ();
        if (paths != null && paths.length == 1) {
            if (!(paths [0].getLastPathComponent () instanceof PatientTreeNode))
                return;
            PatientTreeNode node = 
		(PatientTreeNode)paths [0].getLastPathComponent ();
            QueryListModel listModel = node.getListModel ();
            if (listModel instanceof DicomStudyRootList ||
		listModel instanceof DicomStudyList) {
                try {
		    ((DicomListModel) listModel).changeStudyStatus
			(node.toString (), newStatus);
                    try {
                        listModel.scheduleQuery ();
                    } catch (Exception ex) {};
		    
                } catch (Exception ex) {
                    System.out.println 
			("QueryResultsStep.changeStudyStatus:"+ex);
                    return;
                }
            }
        }
    }

    // sends a merge message for two patients selected from the same HL7 list
    public void sendMergeMessage () {
        // Needs exactly two entries from one HL7 list; other lists, or entries from two different
        // lists, get a warning. After confirmation the merge dialog gets the details of both
        // selections.
        TreePath [] paths = getSelection ();
        if (paths == null || paths.length != 2) return;

	QueryListModel listModel = 
	    ((PatientTreeNode)paths [0].getLastPathComponent ()).getListModel ();

        if (!(listModel instanceof HL7ListModel)) {
	    JOptionPane.showMessageDialog
		(this, "Some Errors Occured When Merging:\n" + 
		 "RIS does not support merge["+
		 listModel.getLastQuery ()+"]", "HL7 Merge...", 
		 JOptionPane.WARNING_MESSAGE);
            return;
        }

	int val;
	Object o;
	o = ((PatientTreeNode)paths [1].getLastPathComponent ()).getListModel ();
	if (listModel != o) { // force the two selections to be from the exact same place
	    JOptionPane.showMessageDialog
		(this, "Some Errors Occured When Merging:\n" + 
		 "Merging from two places is not supported", "HL7 Merge...", 
		 JOptionPane.WARNING_MESSAGE);
	    return;
	}

	val = JOptionPane.showConfirmDialog
	    (this, "Are you sure you want to merge these Patients?" + 
	     "\nThis will merge all their images and Exam orders", 
	     "Confirm Merge",
	     JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	if (val != JOptionPane.YES_OPTION) return;

	mpd = new MergePatientDialog 
	    (NCaseUI.getParentFrame (this), 
	     NCaseUI.getTranslation ("Merge Patient ID")+"...",
	     getSelectedDetails (), (HL7ListModel) listModel);
	mpd.show ();
	mpd = null;
    }


    /**
     * Needs at least two selections and a confirmation. Each selected entry's model and text go
     * into parallel arrays, and the merge targets a new study root list on destination "to" with
     * the "digested" option set.
     */
    public void mergeSelection (String to) {
        TreePath [] paths = getSelection ();
        if (paths == null || paths.length < 2) return;

        int val;
	val = JOptionPane.showConfirmDialog
	    (this, 
	     "Are you sure you want to merge these items?" + 
	     "\nYou may have to confirm some actions if details" + 
	     "\nin the objects are inconsistent...", 
	     "Confirm Merge",
	     JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	if (val != JOptionPane.YES_OPTION) return;

	QueryListModel [] qld = new QueryListModel [paths.length];
	String [] qln = new String [paths.length];
	for (int i=0; i<paths.length; i++) {
	    Object o;
	    o = paths [i].getLastPathComponent ();
	    if (o instanceof PatientTreeNode) {
		qld [i] = ((PatientTreeNode)o).getListModel ();
		qln [i] = o.toString ();
	    }
	}

	DicomStudyRootList merged = new DicomStudyRootList (to);
	merged.setServiceOption ("digested", "true");
	MergeDialog md =
	    new MergeDialog (NCaseUI.getParentFrame (this),
			     NCaseUI.getTranslation ("Merging")+"...");
	md.show ();
	md.analyzeAndMerge (qld, qln, merged);
    }

    /**
     * Deletes every deletable selected entry after one confirmation, then requeries the lists
     * involved. Ordinary lists delete entry by entry; a mail server deletes all its selected
     * messages in one call.
     */
    public void deleteSelection () {
	TreePath [] selected = getSelection ();
        int val;

        if (selected == null) return;
	val = JOptionPane.showConfirmDialog
	    (this, "Are you sure you want to delete these items?", 
	     "Confirm Delete",
	     JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	if (val != JOptionPane.YES_OPTION) return;

	String [] qln = new String [selected.length];
	Object o;
	TreePath path;
	PatientTreeNode node;
	Vector v = new Vector ();
	QueryListModel tmp;
	QueryListModel [] qld = new QueryListModel [selected.length];
	int qlds = 0;
	String studyKey;
        for (int i=0; i<selected.length; i++) {
	    path = selected [i];
	    o = path.getLastPathComponent ();
	    if (o instanceof PatientTreeNode) {
		node = (PatientTreeNode)o;
		tmp = node.getListModel ();
                studyKey = node.toString ();
                // Entries the list does not allow to be deleted are skipped silently.
                if (!tmp.isDeletable (studyKey)) continue;
		boolean contained = false;
		// A model already in qld has had all its entries handled in one batch; only mail servers
		// are put there.
		for (int q=0; q<qlds; q++) {
		    if (qld [q] == tmp) {
			contained = true;
			break;
		    }
		}
		if (contained) continue; // skip it

                // a mail server deletes all its selected messages in one batch
                if (tmp instanceof MailServer) {
		    qld [qlds++] = tmp;
		    int cnt = 1;
                    // The batch is collected into qln from slot 0, so cnt counts this entry plus
                    // every later selection from the same server.
                    qln [0] = node.toString ();
                    // now collect all of the rest up
                    for (int i2=i+1; i2<selected.length; i2++) {
                        o = selected [i2].getLastPathComponent ();
                        if (o instanceof PatientTreeNode) {
                            node = (PatientTreeNode)o;
                            if (node.getListModel () == tmp) {
                                qln [cnt++] = node.toString ();
                            }
                        }
                    }
		    
                    // The array is trimmed to cnt when fewer than all selections belong to this
                    // server. Example: 5 selections with 2 from the server give a 2-element array.
                    String [] sel = qln;
                    try {
                        if (cnt < qln.length) {
                            sel = new String [cnt];
                            System.arraycopy (qln, 0, sel, 0, cnt);
                        }
                        ((MailServer)tmp).deleteMessages (sel);
                    } catch (QueryException ex) {
                        System.out.println ("QueryResultsStep.delete:"+ex);
                    }
                } else try {
		    // Requerying waits until the end, and v holds each list once however many entries it
		    // lost.
		    tmp.deleteEntry (studyKey);
		    // requery each model once at the end
		    if (!v.contains (tmp)) v.addElement (tmp);
		} catch (Exception ex) {
		    NCaseUI.trace ("QueryResultsStep",
				   "deleteSelection failed:"+ex, 
				   2);
		}
	    }
	}

	// if a list ended up empty, requery all the root lists
	boolean refetch = false;
	boolean repaint = false;
	// If any list was emptied by the deletion, every top-level list is requeried instead and the
	// method returns.
	for (int i=0; i<v.size (); i++) {
	    if (((QueryListModel)v.get (i)).getSize () == 0) {
		refetch = true;
		break;
	    }
	}

	// Each top-level list is rescheduled; a failure is printed and the others still run.
	if (refetch) {
	    PatientTreeNode ptn = (PatientTreeNode) tree.getModel ().getRoot ();
		int cnt = ptn.getChildCount ();
		TreeNode childNode;
		Object [] pathElements = new Object [2];
		pathElements [0] = ptn;
		for (int i=0; i<cnt; i++) {
		    childNode = ptn.getChildAt (i);
		    if (childNode instanceof PatientRootNode) {
			QueryListModel qlm = 
			    ((PatientRootNode)childNode).getChildModel ();
			try {
			    qlm.scheduleQuery ();
			}  catch (QueryException ex) {
			    ex.printStackTrace ();
			}
			repaint = true;
		    }
		}
		if (repaint) repaint ();
		return;
	}
	// now requery all of the clients
	for (int i=0; i<v.size (); i++) {
	    // Otherwise each list that lost entries, and each mail server, is requeried once.
	    tmp = (QueryListModel)v.elementAt (i);
	    try {
		tmp.scheduleQuery ();
		repaint = true;
	    } catch (Exception ex) {
		ex.printStackTrace ();
	    }
	}
        for (int i=0; i<qlds; i++) {
            try {
		qld [i].scheduleQuery ();              
		repaint = true;
            } catch (Exception ex) {
		ex.printStackTrace ();
            }
        }
	if (repaint) repaint ();
    }

    /**
     * Forwards busy state to the tree when one exists.
     */
    public void busyStatusChanged (Object source, boolean busyStatus) {
	if (tree != null) tree.busyStatusChanged (source, busyStatus);
    }

    // makes a menu item with an icon, translated text and this as listener
    private JMenuItem makeTreeMenuItem (String comment, 
					String action, String asset, boolean syncTrans) {
	// Builds an item with a 24x24 icon from asset, a translated label ("..." added when syncTrans
	// is set) and this step as listener; a second, disabled copy of the icon shows when the item
	// is disabled.
	Dimension smaller = new Dimension (24, 24);
	Color color = NCaseUI.getColor ("TvMenu.colour", Color.white);
	Thumbnail tn = new Thumbnail (NCaseUI.getIcon (asset));
	tn.setPreferredSize (smaller);
	comment = NCaseUI.getTranslation (comment);
	if (syncTrans) comment = comment+"...";
	JMenuItem menuItem = new JMenuItem (comment, tn);
	menuItem.setBackground (color);
	menuItem.setActionCommand(action);
	menuItem.addActionListener (this);
	tn = new Thumbnail (NCaseUI.getIcon (asset));
	tn.setEnabled (false);
	tn.setPreferredSize (smaller);
	menuItem.setDisabledIcon (tn);
	return menuItem;
    }

    /**
     * Builds the tree's popup from the current selection and the path under (x, y). Items send
     * action commands back to actionPerformed, and each item's enabled state is worked out here
     * from the kinds of list selected.
     */
    public JPopupMenu makeMenu (JTree tree, int x, int y) {
	// No menu at all when menus are switched off through setMenusEnabled(false) or Query.only is
	// set.
	if (menusDisabled || NCaseUI.getBoolean ("Query.only")) return null;
        // now build the 'actions'
        Color color = NCaseUI.getColor ("TvMenu.colour", Color.white);
        JPopupMenu popup = new JPopupMenu ();
        popup.setBackground (color);

        JMenuItem menuItem;
        JMenu subMenu;

	TreePath [] paths = getSelection ();
        boolean hasSelections = paths != null && paths.length > 0;
        boolean hasSingleSel = hasSelections && paths.length == 1;
	boolean hasDoubleSel = hasSelections && paths.length == 2;
	boolean hasMultipleSel = hasSelections && paths.length > 1;
        // isAllRis means every selection is a RIS entry; isAllImages means none is a RIS, HL7 or
        // worklist entry.
        boolean isAllRis = isAllRis (paths);
        boolean isAllImages = isAllImages (paths);

        // copy selections only works on images
        menuItem = makeTreeMenuItem ("Copy", "copyselection", "copy.gif", false);
        menuItem.setEnabled (isAllImages);
        popup.add (menuItem);

        // if we are over a destination point, enable paste
        TreePath pasteTo = tree.getPathForLocation (x, y);
        // Paste appears only when the mouse is over a row and is enabled only when something was
        // copied; the row's path travels in the "pasteto" property.
        if (pasteTo != null) {
            menuItem = 
		makeTreeMenuItem ("paste", "pasteselection", "paste.gif", false);
            menuItem.setEnabled (clipboard != null && clipboard.length > 0);
            menuItem.putClientProperty ("pasteto", pasteTo);
            popup.add (menuItem);
        }

	// get the active destinations
	Hashtable destinations = NCaseUI.getAllDestinations ();

	// found somewhere to copy to, and have a selection
	if (hasSelections &&
	    destinations != null && destinations.size () > 0) {
	    // Send to is listed whenever destinations exist but enabled only for image selections.
	    subMenu = makeDestinationsMenu (destinations, "Send to", "sendto", false);
	    subMenu.setEnabled (isAllImages);
	    popup.add (subMenu);
	}

	// moves between dicom servers for a single selection
	if (hasSingleSel) {
	    Object o = paths [0].getLastPathComponent ();
	    if (o instanceof PatientTreeNode) {
		PatientTreeNode node = (PatientTreeNode)o;
		QueryListModel model = node.getListModel ();
		// Moving between DICOM servers is offered only for a single DICOM entry whose list's last
		// query is not a local path.
		if (model instanceof DicomListModel &&
		    !isFileURL (model.getLastQuery ())) {
		    subMenu = makeServerMoveMenu ((DicomListModel)model);
		    if (subMenu != null) popup.add (subMenu);
		}
	    }
	}

	// handle report dispatch to Referrer
	if (hasSingleSel) {
	    // A single report offers dispatch to the referrer by post, fax or email; any other single
	    // entry offers a letter.
	    if (selectionIsAReport ()) {
		subMenu = makeSendReportMenu ();
		if (subMenu != null) popup.add (subMenu);
	    } else {
		menuItem = makeTreeMenuItem ("Send Letter", "New=Letter", "message.gif", true);
		popup.add (menuItem);
	    }
	}

	// compare two single dicom files
	if (isAllImages) {
	    // Compare is listed for image selections but enabled only for exactly two entries that are
	    // each a non-expandable image file or a DICOM image list entry.
	    boolean decomposed = false;
	    if (hasDoubleSel) {
		decomposed = true;
		for (int i=0; i<paths.length; i++) {
		    Object o = paths [i].getLastPathComponent ();
		    if (o instanceof PatientTreeNode) {
			PatientTreeNode node = (PatientTreeNode)o;
			QueryListModel model = node.getListModel ();
			if (model instanceof ImageFileList) {
			    if (((ImageFileList)model).isExpandable (node.toString ())) {
				decomposed = false;
				break;
			    }
			} else if (!(model instanceof DicomImageList)) {
			    decomposed = false;
			    break;
			}
		    }
		}
	    }

	    menuItem = makeTreeMenuItem ("Compare", "comparefiles", "compare.gif", true);
	    menuItem.setEnabled (decomposed);
	    popup.add (menuItem);
	}

	// Patient merge applies to exactly two RIS entries and is enabled by the
	// explorertool.patient.edit preference.
	if (isAllRis) {
	    if (hasDoubleSel) {
		menuItem = makeTreeMenuItem ("Merge Patients", "mergepatients", "headtofeet.gif", true);
		menuItem.setEnabled (NCaseUI.getBoolean ("explorertool.patient.edit"));
		popup.add (menuItem);
	    }
	} 

	// Merge to needs several mergable selections, the Merge.enabled preference and at least one
	// destination.
	if (hasMultipleSel && NCaseUI.getBoolean ("Merge.enabled", true) &&
	    allSelectionMergable ()) {
	    // found somewhere to copy to, and have a selection
	    if (destinations != null && destinations.size () > 0) {
		subMenu = makeDestinationsMenu (destinations, "Merge to", "mergeto", true);
		popup.add (subMenu);
	    }
	}
	
	if (editAllowed) {
		if (hasSingleSel) 
		{
				menuItem = makeTreeMenuItem ("Edit", "editselectionheader", "editpersonro.gif", true); 
				menuItem.setEnabled (anySelectionEditable ());
				popup.add (menuItem);
				
			Object o = paths [0].getLastPathComponent ();
			if (o instanceof PatientTreeNode) 
			{
				PatientTreeNode node = (PatientTreeNode)o;
				QueryListModel listModel = node.getListModel ();
	        	        
				// Study attributes need a single study entry whose list has a status field.
				if (listModel != null && listModel.getStatusField () >= 0 && 
				   (listModel instanceof DicomStudyRootList || listModel instanceof DicomStudyList) )				
				{
					// The status is read as a string of attribute codes; dashes become spaces and
					// the ends are trimmed before codes are looked up.
					String status  = listModel.getStatus (o.toString()).replace ('-', ' ').trim ();
					// At 9 or more characters no attribute can be added, only removed.
					boolean statusIsLong = status.length () >= 9;
					String attribDetails = null;
					String [][] attribs;
					int index = 0;
					
					subMenu = new QueryMenu
						(this, 
						 NCaseUI.getTranslation ("Study Attributes"), 
						 "datasource.gif");
					
					attribs = StatusAttributes.getUserAttributes (true);
					for (int i=0; i<attribs.length; i++) {
						menuItem = null;
						// A code already in the status yields a "Not ..." item whose command drops
						// the character at the match. Example: status "PU" and code "P" give
						// "studystatus=U".
						if ((index = status.indexOf (attribs[i][0])) >= 0) {
							menuItem = new JMenuItem
							(NCaseUI.getTranslation ("Not " + attribs[i][1]),
									StatusAttributes.getIconFor (attribs[i][0]));
							attribDetails = "";
							if (index > 0) 
							attribDetails = status.substring (0, index);
							// preserves all attribs
							if (index < status.length ()-1) 
							attribDetails += status.substring (index+1);
							menuItem.setActionCommand ("studystatus="+
											   attribDetails);
						} else if (!statusIsLong) {
							// An absent code yields an item that puts the code in front of the
							// status, e.g. code "X" with status "PU" gives "studystatus=XPU".
							menuItem = new JMenuItem
							(NCaseUI.getTranslation (attribs[i][1]),
									StatusAttributes.getIconFor (attribs[i][0]));
							menuItem.setActionCommand ("studystatus="+
											   attribs [i][0] + status);
						}
						if (menuItem != null) {
							menuItem.setBackground (color);
							menuItem.addActionListener (this);
							menuItem.setEnabled (anySelectionEditable ());
							subMenu.add (menuItem);
						}
					}
					popup.add (subMenu);
				}
			}
	      } 
      }
 
      // Display appears only when wavelet reading is available and a single study entry's list
      // streams wavelets.
      if (JPegDataFile.readsWavelet ()) {

        if (hasSingleSel) {
            menuItem = null;
            Object o = paths [0].getLastPathComponent ();
            if (o instanceof PatientTreeNode) {
		PatientTreeNode node = (PatientTreeNode)o;
		QueryListModel model = node.getListModel ();
	    
		if (model instanceof DicomStudyList) {
		    boolean streamWave = 
			((DicomStudyList)model).getServiceOptionBoolean ("StreamsWavelet", false);
		    if (streamWave) {
			menuItem = 
			    makeTreeMenuItem ("Display", "review", "pacs.gif", true);
			popup.add (menuItem);                            
		    }
		}
	    }
	}
	}
	
	// Delete is always listed, enabled according to anySelectionDeletable.
	menuItem = makeTreeMenuItem ("Delete", "deleteselection", "trashro.gif", false);
        menuItem.setEnabled (anySelectionDeletable ());
	popup.add (menuItem);

        Object o;

	// Properties and Save CSV refer to the list under the mouse, passed in the item's "model"
	// property; Save CSV is shown only when that list exists.
	if (pasteTo != null) {
            o = pasteTo.getLastPathComponent ();
            if (o instanceof PatientTreeNode) {
		QueryListModel model = ((PatientTreeNode)o).getListModel ();
                menuItem = 
		    makeTreeMenuItem ("Properties", "props", "preferencesro.gif", false);
		if (model != null) {
		    menuItem.putClientProperty ("model", model);
		} else {
		    menuItem.setEnabled (false);
		}
		menuItem.setEnabled (false); //disable for the moment
		popup.add (menuItem);

		if (model != null) {
		    menuItem = 
			makeTreeMenuItem ("Save CSV", "savecsv", "csv.gif", true);
		    menuItem.putClientProperty ("model", model);
		    popup.add (menuItem);
		}
            }
        }

	// Column settings changed since the last save can be saved from here when Desktop.saveProfile
	// allows it.
	if (userPrefsNeedSaving &&
	    NCaseUI.getBoolean ("Desktop.saveProfile", true))
	{
		menuItem = makeTreeMenuItem ("Save Column Settings", "saveprefs", 
					  "imagelabels.gif", false);
		menuItem.setBackground (color);
		menuItem.setActionCommand ("saveprefs");
		menuItem.addActionListener (this);
		popup.add (menuItem);
	}

	boolean protocolActive = false;
        TreeCellRenderer dtr;
	// For a single image entry the renderer is asked for the row's component; a "builtin=" action
	// on it becomes a viewer item named after the action, otherwise the Protocol Wizard is offered
	// when protocol editing is enabled.
	if (hasSingleSel && isAllImages) {
	    protocolActive = false;

            o = paths [0].getLastPathComponent ();
            dtr = tree.getCellRenderer ();
            if (o instanceof PatientTreeNode && dtr != null) {
		Component c = dtr.getTreeCellRendererComponent 
		    (tree, (PatientTreeNode)o, false, false, 
		     false, tree.getRowForLocation (x, y), false);
		String action = null;
		if (c instanceof PatientListEntryRenderer) {
		    action = ((PatientListEntryRenderer)c).getAction ();
		    if (action != null && action.startsWith ("builtin=")) {
			protocolActive = true;
			action = action.substring ("builtin=".length ());
			menuItem = 
			    makeTreeMenuItem (action, "viewerprefs="+action, "Fusion.gif", true);
			popup.add (menuItem);
		    }
		}
	    }

	    if (!protocolActive && NCaseUI.getBoolean ("HangingProtocol.editEnabled", true)) {
		// show the Protocol wizard entry
		menuItem = makeTreeMenuItem
		    ("Protocol Wizard", "protocolwiz", "wizard.gif", true);
		popup.add (menuItem);
	    }
	}

	// burn CDs of selected studies
	if (new File (CDImageMaker.getStagerPath ()).isDirectory () &&
	    cdBurningAllowed && isAllImages) {
	    // CD/DVD burning needs an existing stager directory, burning to be allowed and image-only
	    // selections.
	    menuItem = makeTreeMenuItem
		("Burn to CD/DVD", "burn", "cdburn.gif", true);
	    popup.add (menuItem);
	}

        return popup;
    }// End of makeMenu ()


    // true if every selection is an entry of a RIS list
    private boolean isAllRis (TreePath [] paths) {
	// False for an empty selection or any selection that is not a RIS list entry.
	if (paths == null || paths.length < 1) return false;

	Object o;
	for (int i=0; i<paths.length; i++) {
	    o = paths [i].getLastPathComponent ();
	    if (!(o instanceof PatientTreeNode)) {
		return false;
	    } else if (!(((PatientTreeNode)o).getListModel () instanceof RisListModel)) {
		return false;
	    }
	}
	return true;
    }
    
    // true if no selection is a RIS, HL7 or worklist entry
    private boolean isAllImages (TreePath [] paths) {
	// False for an empty selection, a non-entry, or any RIS, HL7 or worklist entry; entries with
	// no model pass.
	if (paths == null || paths.length < 1) return false;

	Object o;
	for (int i=0; i<paths.length; i++) {
	    o = paths [i].getLastPathComponent ();
	    if (!(o instanceof PatientTreeNode)) {
		return false;
	    } else {
		QueryListModel model = ((PatientTreeNode)o).getListModel ();
		if (model instanceof RisListModel ||
		    model instanceof HL7ListModel ||
		    model instanceof DicomModalityWorklistModel) {
		    return false;
		}
	    }
	}
	return true;
    }

    /**
     * Three dispatch items whose commands New=Letter, New=Fax and New=Email actionPerformed hands
     * to the Secretary ancestor.
     */
    private JMenu makeSendReportMenu () {
	Color color = NCaseUI.getColor ("TvMenu.colour", Color.white);
	JMenuItem menuItem;
	QueryMenu subMenu = new QueryMenu
	    (this, 
	     NCaseUI.getTranslation ("Dispatch Report")+"...", "referrer.gif");
	subMenu.setBackground (color);
	menuItem =
	    makeTreeMenuItem ("To Referrer by post", "New=Letter",
				  "message.gif", true);
	subMenu.add (menuItem);
	menuItem =
	    makeTreeMenuItem ("To Referrer by fax", "New=Fax",
				  "fax.gif", true);
	subMenu.add (menuItem);
	menuItem =
	    makeTreeMenuItem ("To Referrer by email", "New=Email",
				  "email.gif", false);
	subMenu.add (menuItem);
	return subMenu;
    }

    /**
     * makes the menu of move destinations configured for the
     * dicom service, plus the local database if shown
     */
    private JMenu makeServerMoveMenu (DicomListModel model) {
	// Collects move destinations from DicomService[name][n].moveAE, n counting from 0 until a key
	// is missing; each shows under its moveName, or its AE when no name is set. Example: entries 0
	// and 1 present and 2 missing give two items. Returns null when nothing is found.
	Hashtable destinations = new Hashtable ();

	// get the possible destinations
	int num = 0;
	String sel = model.getName ();
	String ae;
	do {
	    ae = NCaseUI.getString ("DicomService["+sel+"]["+num+"].moveAE");
	    if (ae == null) break;
	    
	    destinations.put (NCaseUI.getString
			      ("DicomService["+sel+"]["+num+"].moveName", ae), ae);

	    num++;
	} while (true);

        // The local database is added when DicomCache.show is set and either the list is not a
        // proxy or services are configured, using the list's calling AE as target.
        if (NCaseUI.getBoolean ("DicomCache.show") &&
	    (!model.getProxy() || NCaseUI.listServices ().length >= 1)) {
            destinations.put ("Local Database", model.getCallingAE ());
        }

	if (destinations.size () < 1) return null;

	// now make a menu based on this name/ae hash table
	Color color = NCaseUI.getColor ("TvMenu.colour", Color.white);
	JMenuItem menuItem;
	JMenu subMenu = new JMenu
	    (NCaseUI.getTranslation ("Move to")+"..");
	subMenu.setBackground (color);	

	// Keys and values come from two enumerations of the same table and are paired by position.
	Enumeration values = destinations.elements ();
	Enumeration keys = destinations.keys ();

	while (keys.hasMoreElements ()) {
	    String dests = (String) keys.nextElement ();
	    Object destArray = values.nextElement ();

	    menuItem = new JMenuItem (dests);

	    menuItem.setBackground (color);
	    menuItem.setActionCommand ("moveto="+destArray);
	    menuItem.addActionListener (this);
	    subMenu.add (menuItem);
	}

	return subMenu;
    }

    /**
     * makes a menu of the destinations, each item's command being
     * the action followed by "=" and the destination
     */
    private JMenu makeDestinationsMenu (Hashtable destinations, 
					String cmd, String act, boolean systematic) {
	// Each destination gives an item whose command is act=target. String targets are used as
	// given; a DataSource uses its store URL when it has one, else its query string, and read-only
	// sources are left out. With systematic, a Local Database item pointing at the local
	// database's MERGED folder is added last.
	Color color = NCaseUI.getColor ("TvMenu.colour", Color.white);
	JMenuItem menuItem;
	QueryMenu subMenu = 
	    new QueryMenu
	    (this, NCaseUI.getTranslation (cmd)+"...", "sendto.gif");

	Enumeration values = destinations.elements ();
	Enumeration keys = destinations.keys ();

	while (keys.hasMoreElements ()) {
	    String dests = (String) keys.nextElement ();
	    Object destArray = values.nextElement ();

	    menuItem = new JMenuItem (dests);

	    menuItem.setBackground (color);
	    if (destArray instanceof String) {
		menuItem.setActionCommand (act+"="+destArray);
	    } else if (destArray instanceof DataSource) {
		if (((DataSource)destArray).readOnly) continue;
		// if we have a store url then use url rather than scp etc.
		if (((DataSource)destArray).storeURL != null &&
		    ((DataSource)destArray).storeURL.trim ().length () > 0) {
		    menuItem.setActionCommand 
			(act+"="+((DataSource)destArray).storeURL);
		} else {
		    menuItem.setActionCommand 
			(act+"="+((DataSource)destArray).queryString);
		}
	    }
	    menuItem.addActionListener (this);
	    subMenu.add (menuItem);
	}

	// finally add the local database
	if (systematic && NCaseUI.getBoolean ("DicomCache.show", true)) {
	    String destArray = new LocalDataBase ().getLastQuery ()+
		NCaseUI.getFileSeparator ()+"MERGED";

	    menuItem = 
		new JMenuItem (NCaseUI.getTranslation ("Local Database"));
	    
	    menuItem.setBackground (color);
	    menuItem.setActionCommand (act+"="+destArray);
	    menuItem.addActionListener (this);
	    subMenu.add (menuItem);
	}
	return subMenu;
    }

    /**
     * Tracks selected paths whose entries the model calls displayable and tells every image
     * selection listener. Listeners get the selection vector when a displayable entry changed and
     * null otherwise; one that throws is removed.
     */
    public void valueChanged (TreeSelectionEvent ev) {
	hideToolTipText ();
	TreePath [] paths = ev.getPaths ();
	boolean changed = false;
	
	Object o;

	// Each changed path is added or removed according to the event; entries without a model or not
	// displayable are ignored.
	for (int i=0; i<paths.length; i++) {
	    o = paths [i].getLastPathComponent ();
	    if ((o instanceof PatientTreeNode)) {
		QueryListModel model = 
		    ((PatientTreeNode)o).getListModel ();
		if (model == null ||
		    !model.isDisplayable (((PatientTreeNode)o).toString ()))
		    continue;
	    
		if (ev.isAddedPath (paths [i])) {
		    this.selection.addElement (paths [i]);
		    changed = true;
		} else {
		    this.selection.removeElement (paths [i]);
		    changed = true;
		}
	    }
	}

	Vector v = this.selection;

	if (!changed) v = null; // listeners get null when nothing displayable changed

	if (selectionListeners == null) return;

	ImageSelectionListener isl;
	// Listeners are called from last to first, so removing a failing one doesn't skip another.
	for (int i=selectionListeners.size ()-1; i>=0; i--) {
	    isl = (ImageSelectionListener) selectionListeners.elementAt (i);
	    try {
		isl.selectionChanged (tree, v);
	    } catch (Exception ex) {
		NCaseUI.trace ("QueryResultsStep",
			       "valueChanged crashed in listener <"+isl+">:"+ex,
			       3);
		// remove it from the list
		selectionListeners.remove (isl);
	    }
	}
    }
	

    /**
     * Stops the timer, disposes every model under the root and the tree, and drops the references;
     * failures while disposing are ignored. Methods that use the tree fail after this.
     */
    public void dispose () {
	if (updateTimer != null) updateTimer.stop ();
	try {
	    disposeNode ((PatientTreeNode)tree.getModel ().getRoot ());
	    tree.dispose ();
	}
	catch (Exception ex) {};	    
	dtr = null;
	tree = null;
	treeListener = null;
	selectionListeners = null;
	selection = null;
	failures = null;
	removeAll ();
    }

    /**
     * Hides open dialogs; the properties and patient merge dialogs are also dropped, the others
     * kept for reuse.
     */
    public void collapseDialog () {
	if (qpd != null) {
	    qpd.setVisible (false);
	    qpd.dispose ();
	    qpd = null;
	}
	if (protocolWizard != null)
	    protocolWizard.setVisible (false);
	if (editProgress != null) 
	    editProgress.setVisible (false);
	if (diff != null)
	    diff.setVisible (false);
	if (mpd != null) {
	   mpd.setVisible (false);
	   mpd = null;
	}
    }
    
    /**
     * ListModelProvider interface
     */
    public QueryListModel provideModel (String query, boolean doQuery) {
	// Looks the query up among the displayed models.
	return findModel (query);
    }

    /**
     * finds a displayed model whose last query is equivalent to the
     * given query, searching two levels below the root
     */
    public QueryListModel findModel (String query) {
	TreeModel tm = tree.getModel ();
	return findModel (tm, tm.getRoot (), query, 2);
    }

    /**
     * Checks this node's model, then children down to depth levels below; the first model whose
     * last query equivalentModels accepts is returned. findModel(String) starts at the root with
     * depth 2.
     */
    private QueryListModel findModel (TreeModel tm, Object source, String query,
				      int depth) {
	QueryListModel result = null;
	if (source instanceof PatientTreeNode) {
	    result = ((PatientTreeNode)source).getListModel ();
        } else if (source instanceof PatientListTitleNode) {
	    result = ((PatientListTitleNode)source).getListModel ();
	}

	try {
	    if (result != null &&
		equivalentModels (query, result.getLastQuery ())) {
		return result;
	    }
	} catch (Exception ex) { ex.printStackTrace (); }

	// check next level kids here
	QueryListModel found = null;
	if (depth > 0) {
	    Object obj;
	    int cnt = tm.getChildCount (source);
	    for (int i=0; i<cnt; i++) {
		obj = tm.getChild (source, i);
		if ((found = findModel (tm, obj, query, depth-1)) != null)
		    return found;
	    }
	}
	return found;
    }

    /**
     * shows or hides the tree lines
     */
    public void setTreeLinesVisible (boolean treeLinesVisible) {
	// Stored for later setRoot calls and passed on to an existing tree.
	this.treeLinesVisible = treeLinesVisible;
	if (tree != null) tree.setTreeLinesVisible (treeLinesVisible);
    }

    /**
     * Example: "a/b" against "a:b/c" matches, since a and b agree with the first two tokens; "a/x"
     * against "a/b/c" does not. Equal token counts compare every token.
     */
    private boolean equivalentModels (String left, String right) {
	// split on slashes, backslashes and colons
	StringTokenizer qst = new StringTokenizer (left, "/:\\");
	StringTokenizer ast = new StringTokenizer (right, "/:\\");

	// find the longer of the two
	StringTokenizer ss = qst;
	StringTokenizer ls = ast;
	if (ast.countTokens () > qst.countTokens ()) {
	    ss = ast;
	    ls = qst;
	}

	// the shorter must match the start of the longer
	while (ls.hasMoreTokens ()) {
	    if (!ls.nextToken ().equals (ss.nextToken ())) return false;
	}
	return true;
    }

    /**
     * Only makeMenu reads this flag.
     */
    public void setCDBurningAllowed (boolean allowed) {
	cdBurningAllowed = allowed;
    }

    // encapsulates the parameters for CD burning which are
    // collected from the stager directory or the preferences
    private class CDBurnParams {
	/**
	 * True when the stager already holds content; the burn command then calls setValues instead of
	 * setPreferences.
	 */
	public boolean burnContent = false;
	public boolean anonymize = false;
	public String anonName = null;
	public String anonID = null;
	public boolean usePW = false;
	public String pw = null;
	public boolean encrypt = false;
	public boolean addViewer = false;
	public boolean addLabel = false;
	public String label = null;
    }
	
    /**
     * Reads the settings of a disc already being staged, falling back to the saved CD Burn
     * preferences when the stager shows no content.
     */
    protected CDBurnParams getCDBurnParams () {
	CDBurnParams params = new CDBurnParams ();

	// the stager contents set the parameters: desktop.txt holds the
	// anonymisation, password and label, dt.jar and ncase.jar mean a
	// viewer, criDmoiD means encryption and DICOMDIR means content
	String stager = CDImageMaker.getStagerPath ();
	// A failure while reading desktop.txt skips the rest of this try, including the viewer jar
	// check; the encryption and DICOMDIR checks below still run.
	if ((new File (stager)).isDirectory ()) {
	    try {
		Properties props = new Properties ();
		InputStream dtin = 
		    new FileInputStream (stager+ 
					 NCaseUI.getFileSeparator ()+"desktop.txt");
		props.load (dtin);
		if (dtin != null) { try { dtin.close (); } catch (Exception ex) {} }
		String temp = props.getProperty ("Anonymized.name");
		if (temp != null) {
		    params.burnContent = true;
		    params.anonymize = true;
		    params.anonName = temp;
		    params.anonID = props.getProperty ("Anonymized.id");
		}

		// The stored password is decoded with Encoding.decode before use.
		temp = props.getProperty ("Login.pw");
		
		if (temp != null) {
		    params.burnContent = true;
		    params.usePW = true;
		    params.pw = new String (Encoding.decode (temp.getBytes ()));
		}

		// A label alone does not count as staged content.
		temp = props.getProperty ("CDLabel");
		if (temp != null && temp.length () > 0) {
		    params.addLabel = true;
		    params.label = temp;
		}

		if ((new File (stager+ 
			       NCaseUI.getFileSeparator ()+"dt.jar")).exists () &&
		    (new File (stager+ 
			       NCaseUI.getFileSeparator ()+"ncase.jar")).exists ()) {
		    params.burnContent = true;
		    params.addViewer = true; // has the dt.jar & ncase.jar
		}
	    } catch (Exception ex) {}

	    if ((new File (stager+
			   NCaseUI.getFileSeparator ()+"criDmoiD")).exists ()) {
		params.burnContent = true;
		params.encrypt = true;
	    }

	    if ((new File (stager+
			   NCaseUI.getFileSeparator ()+"DICOMDIR")).exists ()) {
		params.burnContent = true;
	    }
	}
	
	// Staged content wins over the preferences entirely.
	if (params.burnContent) {
	    return params;
	}

	// otherwise get the defaults from the user preferences
	params.encrypt = 
	    NCaseUI.getBoolean ("CD Burn.encrypted", false);
	params.addViewer = 
	    NCaseUI.getBoolean ("CD Burn.viewer", false);
	params.usePW = NCaseUI.getBoolean ("CD Burn.protected", false);
	params.anonymize = 
	    NCaseUI.getBoolean ("CD Burn.anonymized", false);
	params.addLabel = false;
	params.label = NCaseUI.getString ("CD Burn.label");
	// A non-empty saved label turns the label on.
	if (params.label != null && params.label.length () > 0) params.addLabel = true;
	
	return params;
    }

    /**
     * Returns false when there is no stager directory.
     */
    private boolean clearCDStager () {
	String stager = CDImageMaker.getStagerPath ();
	if ((new File (stager)).isDirectory ()) {
	    return clearAll (new File (stager));
	}
	return false;
    }

    /**
     * Deletes everything inside file, depth first, and stops at the first entry that cannot be
     * deleted; file itself is kept. Returns true when the directory was emptied.
     */
    private boolean clearAll (File file) {
	try {
	    File [] list = file.listFiles ();
	    // listFiles gives null for a non-directory or an I/O error; there is nothing to delete
	    // then.
	    if (list == null) return true;
	    for (int i=0; i<list.length; i++) {
		if (list [i].isDirectory ())
		    if (!clearAll (list [i])) return false;

		if (!(list[i].delete ())) {
		    return false;
		}
	    }
	    return true;
	} catch (Exception ex) {
	    NCaseUI.trace ("QueryResultsStep",
			   "clearAll failed:"+ex, 
			   2);
	}
	return false;
    }

    /**
     * Handles data file events from edits: event 13 shows or updates the progress dialog, event 15
     * closes it and reports any error text or exception carried in the event.
     */
    public void dataUpdate (DataFileEvent e) {
	if (e.eventId == 15) { 
	    if (editProgress != null) {
		editProgress.setVisible (false);
		editProgress.dispose ();
		editProgress = null;
	    }

	    if (e.data != null && (e.data instanceof String ||
				   e.data instanceof Exception)) {
		NCaseUI.trace ("QueryResultsStep",
			       "Edit error="+e.data, 
			       2);
		String msg = ""+e.data;
		// When "editPatientDB " appears after the start of the message, only the text following it
		// is shown.
		int val = msg.indexOf ("editPatientDB ");
		if (val > 0) msg = msg.substring (val+"editPatientDB ".length ());
	
		JOptionPane.showMessageDialog
		    (this, "Some Errors Occured When Editing\n" + 
		     msg, "Dicom Editor...",
		     JOptionPane.WARNING_MESSAGE);	    
            }
          } else if (e.eventId == 13) {
            if (editProgress == null) {
                editProgress = new EditProgress (this, 
						 NCaseUI.getParentFrame (this), NCaseUI.getTranslation ("Edit progress") + "...");
            }
            editProgress.setVisible (true);
            editProgress.setProgress (e.imagen, e.totalImages);
        }
    }

    /**
     * Writes the model's entries to a chosen CSV file, one quoted value per visible field, with an
     * optional heading line. The chosen folder becomes the new local save path, and ".csv" is
     * appended when missing.
     */
    public void saveCSV (QueryListModel model) {
	JFileChooser chooser = new JFileChooser (NCaseUI.getLocalSavePath ());
	chooser.setPreferredSize (new Dimension (480, 380));
	chooser.setAccessory (new CSVFileAttributes ());
	try {
	    chooser.setSelectedFile (new File (model.getName ()));
	} catch (Exception ex) {}
	ImageFileFilter filter = new ImageFileFilter ();
	String ext = "csv";
	filter.addExtension (ext);
	filter.setDescription ("Comma Separated Values (.csv)");
	chooser.addChoosableFileFilter (filter);
	chooser.setFileHidingEnabled (false);
	if (chooser.showSaveDialog (NCaseUI.getParentFrame (this)) != JFileChooser.APPROVE_OPTION)
	    return;

	File selected = chooser.getSelectedFile ();
	File dir = chooser.getCurrentDirectory ();
	if (selected == null) return;

	String name = selected.getName ();
	// Example: "list" becomes "list.csv", while "list.csv" is kept.
	if (!name.endsWith ("."+ext)) name = name+"."+ext;
	NCaseUI.setLocalSavePath (dir.getAbsolutePath ());
	String path = dir.getAbsolutePath ()+NCaseUI.getFileSeparator ()+name;
	CSVFileAttributes attributes = (CSVFileAttributes) chooser.getAccessory ();
	try {
	    // The file is truncated first so an older, longer file leaves no trailing data.
	    RandomAccessFile out = new RandomAccessFile (path, "rw");
	    out.setLength (0);
	    int row = 0;
	    ListFields fields = model.getFields ();
	    if (attributes.getAddHeadings ()) {
		String line = "";
		for (int i=0; i<fields.getNumberOfFields (); i++) {
		    if (fields.getFieldVisible (i)) {
			String fieldName = fields.getFieldName (i);
			// Each value is quoted and any '/' inside becomes ',', e.g. "A/B" is written as "A,B"
			// in quotes.
			if (i > 0) line = line+",";
			line = line+"\""+fieldName.replace ('/', ',')+"\"";
		    }
		}
		out.write ((line+"\n").getBytes ());
	    }
	    // write rows until elementAt fails past the end of the list
	    while (true) {
		String entry;
		try {
		    // Rows are read until elementAt throws past the end; that exception is where the file
		    // is closed and the method returns.
		    entry = (String) model.elementAt (row++);
		} catch (Exception ex) {
		    out.close ();
		    return;
		}
		String line = "";
		for (int i=0; i<fields.getNumberOfFields (); i++) {
		    if (fields.getFieldVisible (i)) {
			String value = fields.getFieldDisplayVal (entry, i);
			if (i > 0) line = line+",";
			line = line+"\""+value.replace ('/', ',')+"\"";
		    }
		}
		out.write ((line+"\n").getBytes ());
	    }
	} catch (Exception ex) {
	    NCaseUI.trace ("QueryResults", "save csv file:"+ex, 2);
	}
    }

    /**
     * Non-modal dialog with a label and a progress bar laid out by hand at fixed positions in a
     * 512x200 window.
     */
    private static class EditProgress extends JDialog {
	private static final int WIDTH = 512;
	private static final int HEIGHT = 200;
	private final QueryResultsStep resultsStep;
	
	private JLabel textProgress;
	private ProgressPanel guiProgress;

	public EditProgress (QueryResultsStep rs,
			     Frame frame, String title) {
	    super (frame, title, false);
	    resultsStep = rs;

            JPanel content = new JPanel ();
	   // We Must do this to control everything
            content.setLayout (null);

            // do text area
            String text = "Edited 0 of 0";
            // Placed 40 pixels from the top; the bar follows 8 pixels below the label.
            textProgress = new JLabel (text);
            textProgress.setFont (new Font ("Arial", Font.PLAIN, 16));
            content.add (textProgress);
            Dimension tmp = textProgress.getPreferredSize ();
            int top = 40;
            textProgress.setBounds (10, top, WIDTH-20, tmp.height);
            top += tmp.height+8;

                    guiProgress = new ProgressPanel (0.0);
                    content.add (guiProgress);
                    guiProgress.setBounds (4, top, WIDTH-8, 24);
            
            // The abort button stays disabled.
            JButton button = new JButton ("Abort");
            button.setEnabled (false);
            content.add (button);
            tmp = button.getPreferredSize ();
            button.setBounds ((WIDTH-tmp.width)/2, HEIGHT-(40+tmp.height), tmp.width, tmp.height);

            content.setPreferredSize (new Dimension (WIDTH, HEIGHT));
            setContentPane (content);
            setDefaultCloseOperation (DISPOSE_ON_CLOSE);

            // Centred on the screen, or within 1024x768 when the screen size can't be read.
            tmp = new Dimension (1024, 768);
            try {tmp = Toolkit.getDefaultToolkit ().getScreenSize ();} catch (Exception ex) {};
            setBounds ((tmp.width-WIDTH)/2, (tmp.height-HEIGHT)/2, WIDTH, HEIGHT);
            setResizable (false);
        }
            /**
             * Example: 3 of 12 shows "Editing DICOM Object 3 of 12 25%..." with a quarter-full
             * bar; a max of 0 shows 0%.
             */
            public void setProgress (int value, int max) {
            double tmp = 0;
            if (max > 0) tmp = (value*100.0)/max;
           
            textProgress.setText ("Editing DICOM Object "+value+" of "+max+" "+
				  ((int)tmp)+"%...");
            guiProgress.setPercent (tmp);
	}
    }

    /**
     * synchronizes the local hanging protocol cache with the
     * hanging protocol library
     */
    private static class HPSynchronizer extends Thread {
	// the listener to tell when it needs to update
	private ActionListener updateListener;
	private final QueryResultsStep resultsStep;

	public HPSynchronizer (QueryResultsStep step) {
	    this (step, null);
	}

	/**
	 * Runs on its own named thread; al receives the HPNeedsUpdate and HPUpdated events.
	 */
	public HPSynchronizer (QueryResultsStep step, ActionListener al) {
	    super ("QRS Hanging protocol Synchronizer");
	    resultsStep = step;
	    updateListener = al;
	}

	public void run () {
	    syncWithServer ();
	}

	/**
	 * Lists the protocol library and the local cache, then copies each library protocol missing
	 * from the cache. The first missing one triggers an HPNeedsUpdate event, and an exception from
	 * it ends the run. When anything was updated, an HPUpdated event reports the cached, updated
	 * and failed counts.
	 */
	public void syncWithServer () {
	    long started = System.currentTimeMillis ();
	    // have to get the listing first
	    String protocolLib = NCaseUI.getString ("HangingProtocol.lib");
	    if (protocolLib == null) {
		System.out.println ("QRS no Hanging protocol lib");
		return;
	    }
	    // With caching off, protocols are still fetched and registered as icons but not written to
	    // disc.
	    boolean update = NCaseUI.getBoolean ("HangingProtocol.cacheEnabled", true);
	    String [][] versions = listLibrary (protocolLib);
	    long ended = System.currentTimeMillis ();
	    if (versions == null) {
		System.out.println ("QRS sync protocols("+
				    ((ended-started)/1000.0)+" Secs) Library Empty");
		return;
	    } else {
		System.out.println ("QRS sync protocols("+
				    ((ended-started)/1000.0)+" Secs) Library Size="+versions.length);
	    }
	    // compare against what we have in the cache
	    String cachePath = NCaseUI.getLocalIconCache ();
	    // A null cache list makes isCached report false, so every library protocol is treated as
	    // missing.
	    String [][] localList = listCache (cachePath);
	    boolean flagged = false;
	    int retrieved = 0;
	    int updated = 0;
	    int errors = 0;
	    for (int i=0; i<versions.length; i++) {
		String [] cacheEntry = versions [i];
		// A protocol counts as cached when some cache file has the same study and series UIDs.
		if (isCached (cacheEntry, localList)) {
		    // all set
		    retrieved++;
		} else {
		    // Only the first missing protocol asks the listener.
		    if (!flagged) {
			flagged = true;
			try {
			    updateListener.actionPerformed 
				(new ActionEvent (this, 
						  ActionEvent.ACTION_PERFORMED,
						  "HPNeedsUpdate "+cacheEntry [0]));
			} catch (Exception ex) {
			    // the listener vetoed the update
			    return;
			}
		    }
		    // now get the updated or new protocol and cache it
		    updated++;
		    // The library's study ID doubles as the cache file name.
		    if (!copyToCache (protocolLib, cacheEntry, cachePath, update)) {
			errors++;
		    }
		}
	    }

	    if (errors > 0) { 
		System.out.println ("QRS sync protocols CACHED="+retrieved+
				    " UPDATED="+updated+" FAILED="+errors+" in "+
				    ((System.currentTimeMillis ()-started)/1000.0)+" Seconds");
	    }

	    // if any were updated then send off
	    if (updated > 0 && updateListener != null) {
		try {
		    updateListener.actionPerformed 
			(new ActionEvent (this, 
					  ActionEvent.ACTION_PERFORMED,
					  "HPUpdated "+retrieved+","+updated+","+errors));
		} catch (Exception ex) {
		    NCaseUI.trace ("QueryResultsSet", 
				   "HPSynchronizer.syncWithServer done :"+ex,
				   2);
		}
	    }
	}

	// returns an array of [0]=study id [1]=study uid [2]=series uid
	private String [][] listLibrary (String proAE) {
	    // Queries studies with tag [0x0010][0x0020] set to "$PROTOCOL" and, for each, the UID of
	    // the last series listed. Returns rows of study ID, study UID and series UID, or null when
	    // nothing is found.
	    Vector v = new Vector ();

	    // list the protocol studies and the last series of each
	    DicomStudyRootList studyList = null;
	    try {
		studyList = new DicomStudyRootList (proAE);
		studyList.initFields ();
		studyList.setParameter ("[0x0010][0x0020]", "$PROTOCOL");
		studyList.doQuery ();
		int len = studyList.size ();
		ListFields lf = studyList.getFields ();
		for (int i=0; i<len; i++) {
		    String descr = (String) studyList.elementAt (i);
		    // study id
		    String [] details = new String [3];
		    details [0] = lf.getFieldValue (descr, "Study ID");
		    details [1] = lf.getFieldValue (descr, "Study UID");
		    try {
			DicomSeriesList seriesList = 
			    (DicomSeriesList) studyList.getExpansionInstance (descr);
			seriesList.setServiceOption ("Query.serdat", "true");
			seriesList.setServiceOption ("Query.sertim", "true");
			seriesList.doQuery ();
			ListFields seriesFields = seriesList.getFields ();
			// A study with no series is left out; one whose series query fails is still listed
			// with a null series UID.
			if (seriesList.size () < 1) continue;
			details [2] = seriesFields.getFieldValue ((String)seriesList.elementAt (seriesList.size ()-1),
								  "Series UID");
			seriesList.dispose ();
			seriesList = null;
		    } catch (Exception ex) {
			NCaseUI.trace ("QueryResultsSet", 
				       "HPSynchronizer.listLibrary series list("+
				       details [0]+"):"+ex, 
				       3);
		    }
		    v.addElement (details);
		}
		studyList.dispose ();
		studyList = null;
	    } catch (Exception ex) {
		NCaseUI.trace ("QueryResultsSet", 
			       "HPSynchronizer.listLibrary study list:"+ex,
			       3);
	    }
	    // Copies the collected rows into an array; an empty result is null rather than an empty
	    // array.
	    if (v.size () < 1) return null;
	    String [][] result = new String [v.size ()][];
	    for (int i=0; i<result.length; i++) 
		result [i] = (String [])v.elementAt (i);
	    return result;
	}

	// returns an array of [0]=file name [1]=study uid [2]=series uid
	private String [][] listCache (String cacheRoot) {
	    // Reads each file in the cache folder as DICOM and lists its name with its study and
	    // series UIDs. Names ending in "~" and files lacking either UID are skipped; returns null
	    // when nothing is listed.
	    Vector v = new Vector ();
	    DicomFile dicom;
	    String [] files;
	    try {
		files = (new File (cacheRoot)).list ();
		// no files in there ?
		if (files == null || files.length < 1) return null;
	    
		for (int i=0; i<files.length; i++) {
		    if (files [i].endsWith ("~")) continue;

		    try {
			dicom = new DicomFile (cacheRoot+ 
					       NCaseUI.getFileSeparator ()+files [i]);
		    
			String studyUID = dicom.getString ("[0x0020][0x000d]");
			if (studyUID == null || studyUID.length () < 1) {
			    NCaseUI.trace ("QueryResultsSet", 
					   "HPSynchronizer.listCache file("+files [i]+
					   "):"+"No Study UID",
					   3);
			    continue;
			}

			String seriesUID = dicom.getString ("[0x0020][0x000e]");
			if (seriesUID == null || seriesUID.length () < 1) {
			    NCaseUI.trace ("QueryResultsSet", 
					   "HPSynchronizer.listCache file("+files [i]+
					   "):"+"No Series UID",
					   3);
			    continue;
			}

			// retain file name for updating
			String [] details = new String [3];
			details [0] = files [i];
			details [1] = studyUID;
			details [2] = seriesUID;
			v.addElement (details);
		    } catch (Exception ex) {
			NCaseUI.trace ("QueryResultsSet", 
				       "HPSynchronizer.listCache file("+files [i]+
				       "):"+ex, 
				       3);
		    }
		}
	    } catch (Exception ex) {
		NCaseUI.trace ("QueryResultsSet", 
			       "HPSynchronizer.listCache files:"+ex, 
			       3);
		return null;
	    }
	    if (v.size () < 1) return null;
	    String [][] result = new String [v.size ()][];
	    for (int i=0; i<result.length; i++) 
		result [i] = (String [])v.elementAt (i);
	    return result;
	}

	/**
	 * Compares the UID columns only; column 0, study ID or file name, plays no part. A null cache
	 * gives false.
	 */
	private boolean isCached (String [] proUID, String [][] cacheSet) {
	    try {
		for (int i=0; i<cacheSet.length; i++) {
		    String [] cacheEntry = cacheSet [i];
		    if (cacheEntry [1].equals (proUID [1]) &&
			cacheEntry [2].equals (proUID [2])) {
			return true;
		    }
		}
	    } catch (Exception ex) {
	    }

	    return false;
	}
	
	/**
	 * Fetches one protocol by study and series UID, writes it to root under the library's study ID
	 * when doDownload is set, and registers it with the default thumbnail server. Returns false
	 * when the study is not unique, the series is missing, no file comes back or the write fails.
	 */
	private boolean copyToCache (String proAE,
				     String [] cacheEntry, String root, boolean doDownload) {
	    ThumbnailServer icons = ImageServerFactory.getDefaultThumbnailServer();
	    try {
		DicomStudyRootList sl = new DicomStudyRootList (proAE);
		sl.initFields ();
		sl.setParameter ("[0x0010][0x0020]", "$PROTOCOL");
		sl.setParameter ("[0x0020][0x000d]", cacheEntry [1]);
		sl.doQuery ();
		// The study query must match exactly one study.
		if (sl.size () != 1) {
		    sl.dispose ();
		    NCaseUI.trace ("QueryResultsSet", 
				   "HPSynchronizer.copyToCache file("+cacheEntry [0]+
				   "): More than 1 Identity", 3);
		    return false;
		}
		DicomSeriesList serList = 
		(DicomSeriesList) sl.getExpansionInstance ((String)sl.elementAt (0));
		sl.dispose ();
		serList.setParameter ("[0x0020][0x000e]", cacheEntry [2]);
		serList.doQuery ();
		if (serList.size () < 1) {
		    serList.dispose ();
		    NCaseUI.trace ("QueryResultsSet", 
				   "HPSynchronizer.copyToCache file("+cacheEntry [0]+
				   "): Not Found", 3);
		    return false;
		}
		
		serList.setProxy (true);

		// Files of the last series entry are fetched; with several, only the first is kept.
		DataFile [] dfs =
		    serList.getDataFiles (serList.size ()-1, 
					  new ProgressInfo ());
		serList.dispose ();
		if (dfs == null || dfs.length < 1) {
		    NCaseUI.trace ("QueryResultsSet", 
				   "HPSynchronizer.copyToCache file("+cacheEntry [0]+
				   "): No Result", 
				   3);
		    return false;
		}
		if (dfs.length > 1) {
		    NCaseUI.trace ("QueryResultsSet", 
				   "HPSynchronizer.copyToCache file("+cacheEntry [0]+
				   "):Too many results="+ dfs.length, 
				   3);
		}
		// The path is set before flush so the file is written into the cache under the study ID.
		dfs [0].path = root+NCaseUI.getFileSeparator ()+cacheEntry [0];
		boolean downloaded = false;
		if (doDownload) {
		    try {
			(new File (root)).mkdirs (); // just in case
			dfs [0].flush (); // write to disc
			downloaded = true;
		    } catch (Exception ex) {
			NCaseUI.trace ("QueryResultsSet", 
				       "HPSynchronizer.copyToCache file("+cacheEntry [0]+
				       "):"+ex, 
				       3);
		    }
		} else {
		    // Without download the protocol still counts as fetched and is registered.
		    downloaded = true;
		}
		// got to check for an icon here
		Object o = dfs [0].get ("[0x0009][0x1200]"); // check for icon
		// An embedded header stored as bytes under [0x0009][0x1200] is loaded and merged into the
		// file's values before registration.
		if (o != null && o instanceof byte[]) {
		    Hdr hdr = new Hdr ();
		    hdr.load ((byte [])o);
		    dfs [0].copy (hdr);
		}

		icons.addIcon (dfs [0].path, dfs [0]);
		return downloaded;
	    } catch (Exception ex) {
		NCaseUI.trace ("QueryResultsSet", 
			       "HPSynchronizer.copyToCache file("+cacheEntry [0]+
			       "):"+ex, 
			       3);
		return false;
	    }
	}
    }

    /**
     * Rounded, translucent panel listing each status code's icon and name, shown as the status
     * tooltip; its size follows the status length and a null status shrinks it to nothing.
     */
    private static class StatusLegend extends JPanel {
	private String status;
	private final QueryResultsStep resultsStep;

	public StatusLegend (QueryResultsStep rs) {
	    resultsStep = rs;
	    setLayout (null);
	    setOpaque (false);
	    setFont (new Font ("Arial", Font.BOLD, 14));
	}

	/**
	 * Null clears the status and sets size 0x0, which paint treats as nothing to draw.
	 */
	public void setStatus (String status) {
	    if (status == null) {
		this.status = null;
		setSize (0, 0);
		return;
	    }
	    // Dashes become spaces and the ends are trimmed; an unchanged status returns without
	    // resizing.
	    String meat = status.replace ('-', ' ').trim   ();
	    if (meat.equals (this.status)) return; // don't repaint

	    this.status = meat;

	    // Each line takes the icon height plus 4 pixels, or 34 when no icon is found for "P".
	    // Example: status "PU" with 16-pixel icons gives 2*20+4 = 44 pixels high, at a fixed width
	    // of 175.
	    int stepv = 4+30;	    
	    Icon r = StatusAttributes.getIconFor ("P");
	    if (r != null) stepv = 4+r.getIconHeight ();

	    setSize (175, this.status.length ()*stepv+4);
	}

	/**
	 * Compares after the same dash and trim cleanup; a null newStatus matches only a null status.
	 */
	public boolean hasStatus (String newStatus) {
	    if (status == null) {
		return newStatus == null;
	    }
	    newStatus = newStatus.replace ('-', ' ').trim ();
	    return status.equals (newStatus);
	}

	public void paint (Graphics g) {
	    Dimension pref = getSize ();
	    // Nothing is drawn below 5 pixels in either direction, which covers the cleared state.
	    if (pref.width < 5 || pref.height < 5) return;

	    int roundedBy = 20;
	    
	    // Warm off-white at alpha 225 of 255, so the tree shows faintly through.
	    g.setColor (new Color (255, 248, 232, 225));

	    g.fillRoundRect (0, 0, pref.width, pref.height,
			     roundedBy, roundedBy);
	    g.setColor (Color.black);
	    g.drawRoundRect (0, 0, pref.width-1, pref.height-1,
			     roundedBy, roundedBy);
	    if (status == null || status.length () < 1) return;

	    int ySpot = 4;
	    int stepv = 4;
	    g.setFont (getFont ());
	    Icon [] reps = StatusAttributes.getStatusIcons (status);
	    String [] meanings = StatusAttributes.getStatusNames (status);
	    // Icons that are null are skipped without moving down a line.
	    for (int i=0; i<reps.length; i++) {
		if (reps [i] == null) continue;
		reps [i].paintIcon (this, g, 2, ySpot);
		g.drawString (meanings [i], 2+reps [i].getIconWidth ()+4,
			      ySpot+getFont ().getSize ());
		ySpot += reps [i].getIconHeight ()+stepv;
	    }	    
	}
    }

    /**
     * Needs a TipDisplayer ancestor; the legend is created on first use and the tip is shown only
     * when the status differs from the one displayed.
     */
    public void showStatusToolTip (String status, int x,  int y) {
	TipDisplayer tipDisplayer =  (TipDisplayer) SwingUtilities.
	    getAncestorOfClass  ((tipDisplayerClass != null ? tipDisplayerClass:
	      (tipDisplayerClass =
	       classForName ("ncase.swing.TipDisplayer"))), this);
	if (tipDisplayer == null) return;
	if (iconHelper == null) iconHelper = new StatusLegend (this);

	// nothing to do if the status shown is the same
	if (iconHelper.hasStatus (status)) return;

	iconHelper.setStatus (status);
	tipDisplayer.showTip (iconHelper, tree, x, y);
    }

    /**
     * Hides the tip and clears the legend, so the same status can be shown again afterwards.
     */
    public void hideToolTipText () {
	if (iconHelper == null) return;

	TipDisplayer tipDisplayer =  (TipDisplayer) SwingUtilities.
	    getAncestorOfClass  ((tipDisplayerClass != null ? tipDisplayerClass:
	      (tipDisplayerClass =
	       classForName ("ncase.swing.TipDisplayer"))), this);
	if (tipDisplayer != null)
	    tipDisplayer.hideTip ();
	iconHelper.setStatus (null);
    }

    /**
     * Menu with a translated label, a 24x24 icon and the menu colour.
     */
    private static class QueryMenu extends JMenu {
	private final QueryResultsStep resultsStep;

	public QueryMenu (QueryResultsStep rs, String text, String fileName) {
	    resultsStep = rs;
	    Thumbnail tn =  new Thumbnail (NCaseUI.getIcon (fileName));
	    tn.setPreferredSize (new Dimension (24, 24));
	    init (text, tn);
	    setBackground (NCaseUI.getColor ("TvMenu.colour", Color.white));
	}
    }

    /**
     * True when (x, y) lies on a link drawn in an entry row; the row's renderer component is
     * prepared again and asked with coordinates relative to the row.
     */
    private boolean overLink (int x, int y) {
	TreePath tp = tree.getPathForLocation (x, y);
	if (tp == null) return false;

	Object o = tp.getLastPathComponent ();
	if (!(o instanceof PatientTreeNode)) return false;

	if (((PatientTreeNode)o).getListModel () == null) return false;

	Component c =
	    tree.getCellRenderer ().getTreeCellRendererComponent 
	    (tree, o, false, tree.isExpanded (tp),
	     tree.getModel ().isLeaf (o), 
	     tree.getRowForPath (tp), false);
	if (!(c instanceof PatientListEntryRenderer)) {
	    return false;
	}
	Rectangle re = tree.getPathBounds (tp);
	int xp = x-re.x;
	int yp = y-re.y;
	PatientListEntryRenderer pler = (PatientListEntryRenderer)c;
	if (pler.isOverLink (xp, yp)) return true;
	return false;
    }
    

    /**
     * if the point is over a link, tells the tree listener to follow it
     */
    public void checkForLink (Object source, int x, int y) {
	// Finds the link index under the point and asks the tree listener to follow it; failures are
	// ignored.
	if (treeListener == null) return;
        
    	if (overLink (x, y))
        {
            try {
                TreePath tp = tree.getPathForLocation (x, y);
                Object o = tp.getLastPathComponent ();
                
                Component c =
                    tree.getCellRenderer ().getTreeCellRendererComponent
                    (tree, o, false, tree.isExpanded (tp),
                     tree.getModel ().isLeaf (o),
                     tree.getRowForPath (tp), false);
                
                Rectangle re = tree.getPathBounds (tp);
                int xp = x-re.x;
                int yp = y-re.y;
                PatientListEntryRenderer pler = (PatientListEntryRenderer)c;
                int link = pler.getLinkIndex (xp, yp);
                if (link >= 0) {
                    treeListener.followLink (tp, link);
                }

            } catch (Exception ex) {
            }
        }
        
    }
    
    
    
    /**
     * Returns the entry's Study Status when (x, y) falls where it is drawn, else null. In style 1
     * that is a box below the icon, 24 pixels wide per status character and 24 high; in other
     * styles it is the Study Status column of the list's title, across the full row height.
     */
    private String overIconifiedStatusField (int x, int y) {
	try {
	    TreePath tp = tree.getPathForLocation (x, y);
	    PatientTreeNode ptn = (PatientTreeNode) tp.getLastPathComponent ();
	    QueryListModel ql = ptn.getListModel ();
	    
	    // Lists without a status field have nothing to show.
	    if (ql.getStatusField () < 0) return null;
	    
	    ListFields lf = ql.getFields ();
	    String status = lf.getFieldValue (ptn.toString (), "Study Status");
	    if (status == null || status.trim ().length () < 1) return null;
	    
	    if (dtr.getStyle () == 1) {
		PatientListEntryRenderer pler = (PatientListEntryRenderer)
		    tree.getCellRenderer ().getTreeCellRendererComponent 
		    (tree, ptn, false, tree.isExpanded (tp),
		     tree.getModel ().isLeaf (ptn), 
		     tree.getRowForPath (tp), false);
		Rectangle re = tree.getPathBounds (tp);
		
		// Example: a 3-character status covers 72 by 24 pixels starting at the renderer's margin.
		Rectangle statusRect = new Rectangle 
		    (pler.margin, pler.iconHeight+pler.iconVGap,
		     status.length ()*24,
		     24);

		if ((new Rectangle
		     (re.x+statusRect.x, re.y+statusRect.y, 
		      statusRect.width, statusRect.height)).contains (x, y))
		    return status;
	    } else {
		PatientTitleRenderer ptr = dtr.getTitleForModel (ql);
		if (ptr == null) return null;
		
		Rectangle re = tree.getPathBounds (tp);
		// the status field index among the visible fields
		int ix = lf.getVisibleFieldIndex ("Study Status");
		
		Rectangle fieldRect = ptr.getFieldBounds (ix);
		
		if ((new Rectangle
		     (re.x+fieldRect.x, re.y, fieldRect.width, re.height)).contains (x, y))
		    return status;
	    }
	} catch (Exception ex) {
	}
	return null;
    }

    public void mouseDragged (MouseEvent mae) {
    }

    public void mouseMoved (MouseEvent mae) {
	// A status under the pointer shows the legend; otherwise the legend is hidden, and in style 1
	// the cursor turns into a hand over links.
	int type = dtr.getStyle ();

	// look for icon state tips used to define the icon state
	String status = overIconifiedStatusField (mae.getX (), mae.getY ());

	if (status != null) {
	    status = status.replace ('-', ' ').trim ();
	    if (status.length () > 0) {
		showStatusToolTip 
		    (status, mae.getX (), mae.getY ());
		return;
	    }
	}
	
	hideToolTipText ();
	if (type == 1) {
	    if (overLink (mae.getX (), mae.getY ())) {
		tree.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
	    } else {
		tree.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
	    }
	}
    }
	  
    /** returns the JComponent for this ListModelRenderer */
    public JComponent getRenderer () { return this; }

    /** ListModelRenderer.getInstance method */
    public ListModelRenderer getInstance () { return new QueryResultsStep (); }

    /**
     * Stored so a tree created later gets the same font.
     */
    public void setFont (Font font) {
	treeFont = font;
	if (tree != null) tree.setFont (treeFont);
	if (dtr != null) dtr.setFont (treeFont);
    }

    /**
     * Collects the models of the root's top-level nodes; an empty array when there are none, null
     * only without a tree.
     */
    public QueryListModel [] getAllModels () {
	if (tree == null) return null;
	TreeModel tm = tree.getModel ();
	Object o = tm.getRoot ();
	QueryListModel [] qlms = null;
	Vector v = new Vector ();
	if (o instanceof DefaultMutableTreeNode) {
	    qlms = new QueryListModel 
		[((DefaultMutableTreeNode)o).getChildCount ()];
	    for (int i=0; i<qlms.length; i++) {
		TreeNode tn = ((DefaultMutableTreeNode)o).getChildAt (i);
		if (tn instanceof PatientRootNode) {
		    QueryListModel qlm = 
			((PatientRootNode)tn).getChildModel ();
		    if (qlm != null) v.add (qlm);
		}
	    }
	}
	qlms = new QueryListModel [v.size ()];
	for (int i=0; i<qlms.length; i++) 
	    qlms [i] = (QueryListModel) v.elementAt (i);
	return qlms;
    }

    /**
     * Clones each top-level model, keeping its position among the root's children; slots of other
     * nodes stay null.
     */
    public QueryListModel [] getClonedModels () {
	if (tree == null) return null;
	TreeModel tm = tree.getModel ();
	Object o = tm.getRoot ();
	QueryListModel [] allModels = null;
	if (o instanceof DefaultMutableTreeNode) {
	    allModels = new QueryListModel 
		[((DefaultMutableTreeNode)o).getChildCount ()];
	    for (int i=0; i<allModels.length; i++) {
		TreeNode tn = ((DefaultMutableTreeNode)o).getChildAt (i);
		if (tn instanceof PatientRootNode) {
		    QueryListModel qlm = 
			((PatientRootNode)tn).getChildModel ();
		    if (qlm != null) allModels [i] = (QueryListModel) qlm.clone ();
		}
	    }
	}
	return allModels;
    }

    public void transferDone (Object source, QueryListModel destPath) {
    }

    public void setNewTextColor (Color c) {
	if (dtr != null) 
	    dtr.setNewTextColor (c);
    }

    /**
     * Passed into the patient renderer rather than set on the tree.
     */
    public void setTreeCellRenderer (TreeCellRenderer dtr) {
	if (this.dtr != null) {
	    this.dtr.setTreeCellRenderer (dtr);
	}
    }

    public void setEmptyCellRenderer (TreeCellRenderer err) {
	if (this.dtr != null) 
	    this.dtr.setEmptyCellRenderer (err);
    }

    // cached class objects looked up by name
    private transient static Class treeModelListenerClass = null;
    private transient static Class tipDisplayerClass = null;


    /**
     * Turns a missing class into NoClassDefFoundError, so callers need no checked exception
     * handling.
     */
    static Class classForName (String className) {
	try {
	    return Class.forName (className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError (e.getMessage ());
	}
    }

}
