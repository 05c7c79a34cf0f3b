/*
 * Stacks three layers in the same bounds (image cells, annotation overlay and interactive cursors)
 * and routes mouse, wheel, key, cine timer and context-menu events to the TvObject cells in the
 * image layer. A press finds the cell under the pointer with getTvAt, updates the parallel
 * selection and selectedIndex arrays, and then starts the active TvCursor, adds an annotation or
 * builds a popup menu, depending on dragMode and subType. Menu items return to actionPerformed as
 * lowercase command strings, with the target cell and click point stored as client properties. One
 * Swing Timer drives cine playback through doNextCineStep while any cell is playing; dialogs and
 * layout changes stop it and start it again. Layers are created lazily by getTvLayer, so callers
 * go through it rather than reading the layers array directly.
 */
package ncase.swing;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.tree.Thumbnail;
import ncase.util.DataFile;
import ncase.util.DialogGenerator;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.JPegDataFile;
import ncase.util.NCaseUI;
import ncase.util.SendToListener;
import ncase.util.WindowPreset;

/**
 * TvSet.java <BR>
 * Layout manager for Tv's implementing zoom / pan / window / user 
 * drawn annotations. Transitions between Tv regions can be done by 
 * double clicking on a cell in the wall -- transferring the contents
 * of that cell into a larger view. Returning back to the original
 * layout can be achieved by another double click event.
 * @see Tv
 * @see TvLayout
 */

public class TvSet extends JComponent implements 
  MouseListener, MouseMotionListener, ActionListener, Runnable, 
  OverlayObjectGenerator, OverlayObjectListener,  PopupMenuListener,  
  AncestorListener, KeyListener, CineMaker, Repaintable,
  TvMenuGenerator, DialogGenerator, FocusListener, ScrollWheelListener {
  
  /**
   * Size of the layers array; getTvLayer reduces any requested type modulo this value, so slots 0
   * to 2 are the only layers there are.
   */
  public static final int MAXLAYERS = 3;
  
  /**
   * Indices into layers, also used as the type argument to getTvLayer; the cursor layer holds
   * interactive TvCursor objects and Crosshairs, the overlay layer holds annotations, and the
   * image layer holds the TvObject cells.
   */
  public static final int CURSORS   = 0;
  public static final int OVERLAY   = 1;
  public static final int IMAGE     = 2;
  /**
   * Interaction modes kept in dragMode; mousePressed, mouseDragged and mouseReleased branch on
   * them, and DRAG_OFF matches none of those branches, so presses only select.
   */
  public static final int DRAG_OFF      = 0;
  public static final int DRAG_WINDOW   = 1;
  public static final int DRAG_ZOOM     = 2;
  public static final int DRAG_PAN      = 3;
  public static final int DRAG_REARRANGE= 4;
  public static final int DRAG_ANNO     = 5;
  public static final int SELECT_POINT  = 6;
  public static final int DRAG_MEASURE  = 7;
  public static final int DRAG_SLICE    = 8;   
  public static final int DRAG_MAGNIFIER= 9;   
  /**
   * Current interaction mode, set by setDragMode, setRearrangeMode and the pan, zoom, magnifier
   * and window menu commands.
   */
  private int dragMode = DRAG_OFF;
  
  /**
   * Qualifies dragMode: for DRAG_ANNO and DRAG_MEASURE it names the annotation kind passed to
   * addAnnotation, and for SELECT_POINT the values "Series" and "Image" choose what selectSubset
   * toggles.
   */
  private String subType = "Point";
  /**
   * Axis codes for doMirror; any value other than MIRROR_X mirrors about Y.
   */
  public static final int MIRROR_X = 0;
  public static final int MIRROR_Y = 1;
 
  /**
   * When set, mouseWheelMoved forwards every wheel event here and does none of its own slice
   * stepping.
   */
  private ScrollWheelListener scrollWheelListener;
  
  /* 	 Handler for rearranging results - 
	with default behaviour implemented */
  
  private RearrangeManager reram = null;
  
  /**
   * Static, so the pre-1.4 wheel warning is printed once per JVM rather than once per TvSet.
   */
  private static boolean warnScrollMessage = false;
  /**
   * Screen-format dialog supplied by the client; when null, screenFormat asks layers_ or the pane
   * for one.
   */
  private ScreenFormatUI ui = null;
  /**
   * Non-null exactly while a cine timer exists; cineTimerActive tests this, and stopCineTimer
   * nulls it so that ticks already queued can detect the stop.
   */
  private transient Timer cineTimer;
  /**
   * Timer period in milliseconds read from "TV.MasterClockSpeed" (default "20"); it also enters
   * the step threshold in doNextCineStep, and a non-numeric setting makes construction fail with
   * NumberFormatException.
   */
  private int masterClockSpeed = getMasterClockSpeed("20");
  /**
   * Timestamps of the previous and current timer ticks, used to measure the real interval between
   * ticks.
   */
  private long oldEventTime = 0;
  private long newEventTime = 0;


  /**
   * Ring buffer of the last ten tick intervals: count is the next slot, average holds the
   * intervals and res their mean, which doNextCineStep uses to correct for late ticks.
   */
  private int count = 0;
  private int [] average = new int[10];
  private int res= 0;
	 
  
  /**
   * The single cine control dialog, reused by "Control" until it is disposed; "Stop" disposes and
   * clears it.
   */
  private transient CineController cineDlg;
  
  /**
   * Most recently shown dialog, remembered so collapseDialog can hide it.
   */
  private JDialog prevDialog;
  
  /**
   * Visual layers: cursors, overlay and image
   */
  protected JComponent[] layers;
  
  /**
   * Static counter, so annotation labels are numbered across every TvSet in the JVM, not per
   * instance.
   */
  private static int labelCnt = 1;
  /**
   * Annotation colour index used when multiColour is off; otherwise each pane supplies its next
   * overlay colour.
   */
  private int colourIndex = 0;
  private boolean multiColour;
  /**
   * Double-click actions; the constructor sets at most one of these four to true from
   * "Tv.doubleClick", and dClickMaximize forces the maximize action.
   */
  private boolean doubleClickColourBar = false;
  private boolean doubleClickRearrange = false;
  private boolean doubleClickMax = false;
  private boolean doubleClickFullscreen = false;
  /**
   * Double-click fullscreen target: true sends the whole cell to goFullScreen, false sends only
   * the sub-pane under the pointer.
   */
  private boolean seriesFullscreen = false;
  
  /**
   * Context menu
   */
  
  private transient JPopupMenu menu;
  
  /**
   * Client-supplied popup menu; when set, a right click shows it instead of building one with
   * makeMenu.
   */
  private transient JPopupMenu mainMenu;
  
  /**
   * Optional replacement for this class's own makeMenu when a right click builds the context menu.
   */
  private transient TvMenuGenerator menuGen;

  /**
   * Switches that hide the Rotate submenu, disable layout reformatting and hide the Cine submenu
   * in makeMenu.
   */
  private boolean rotEnabled = true;
  private boolean reformatEnabled = true;
  private boolean cineMenuEnabled = true;

  /**
   * When set, makeMenu adds the menu it returns for the selected cells' data files.
   */
  private SendToListener sendToListener = null;
  
  /**
   * Colour bar
   */
  
  private transient ColorBarContainer bar;
    
  /**
   * Moveable object rubber banding state
   */
  private int xo, yo, incY, incX, threshX, threshY;
  private boolean pointerInteractionIsHiLo;
  private boolean pointerInteractionIsReverse;
  
  /**
   * The pane picked when the context menu was built
   */
  private transient TvObject currentPane = null;
  
  /**
   * The current client
   */
  
  private transient TvSetListener listener;
  
  /**
   * The current layout manager
   */
  
  private transient TvObject layers_;
  
  /**
   * The current image selection
   */
  
  private transient TvObject[] selection;
  /**
   * One-element array holding the cell of the latest selectable press, written by setTempSelection
   * and tested by testTempSelection.
   */
  private transient TvObject[] tempSelection;
  private transient TvObject lastSelection;
  /**
   * Parallel to selection: same length, and each entry is getIndex() of the cell at the same
   * position; setSelection, addSelection, removeSelection, selectAll and deSelectAll keep the two
   * aligned.
   */
  private int[] selectedIndex;
  
  /**
   * Lock object guarding lazy layer creation in getTvLayer; new Boolean gives a distinct instance
   * rather than the shared Boolean.FALSE.
   */
  private Boolean layerThreadSafe = new Boolean(false);
  
  /**
   * Popup menus currently showing, maintained by the PopupMenuListener methods; cine ticks do
   * nothing while it is non-empty.
   */
  protected transient Vector visibleMenus = new Vector();
  
  /**
   * Ensures listenForPopupMenus registers with the tab menu once; it becomes true only after a
   * successful registration.
   */
  protected transient boolean addedMenuListener = false;
  protected transient JPopupMenu tabMenu = null;
  /**
   * Cell where the last selectable press started; mouseReleased in rearrange mode swaps from it,
   * and it is cleared by double clicks, consumed presses and dialogs.
   */
  protected transient TvObject dragStart;
  
  /**
   * File chooser created on the first save and reused, so it reopens in the last directory.
   */
  protected transient JFileChooser jfc = null;

  /**
   * Returns the req-th component of the cursor layer that is not a Crosshair, counting from 0, or
   * null when there are fewer. Example: components [Crosshair, TvZoom, TvLut] with req 1 give the
   * TvLut. Callers walk cursors by raising req until the null result makes their next call throw,
   * which ends their loop.
   */
  private TvCursor getTvCursor(int req) {
    
    if (layers[CURSORS] != null) {
      
      TvOverlay layer = (TvOverlay) layers[CURSORS];
      int j = 0;
      int ncomps = layer.getComponentCount();
      
      for (int i = 0; i< ncomps; i++) {
        
        TvCursor curs= (TvCursor) layer.getComponent(i);
        
        if (!(curs instanceof Crosshair)) {
          
          
          // j counts only non-crosshair cursors, so req skips Crosshairs entirely.
          if (req == j)
            return curs;
          j++;
        }
      }
    }
    return null;
  }
  
  /**
   * Constructor.
   */
  public TvSet() {
    // OverlayLayout gives every layer the full bounds of this component, so cursors and
    // annotations line up with the images underneath.
    setLayout( new OverlayLayout());
    layers = new JComponent[MAXLAYERS];
    // Annotation colour and the pointer increment and threshold values come from NCaseUI settings,
    // with 4 and 5 as defaults.
    colourIndex = NCaseUI.getInteger("Tv.annotationColorIndex");
    incY = NCaseUI.getInteger("Tv.pointerInteractionIncA", 4);
    incX = NCaseUI.getInteger("Tv.pointerInteractionIncB", 4);
    threshX = NCaseUI.getInteger("Tv.pointerInteractionThreshX", 5);
    threshY = NCaseUI.getInteger("Tv.pointerInteractionThreshY", 5);
    pointerInteractionIsHiLo = true;
    pointerInteractionIsReverse = false;

    doubleClickColourBar = false;
    doubleClickRearrange = false;
	doubleClickMax = false;
	doubleClickFullscreen = false;
	
	// The double-click action defaults to "fullscreen"; a value matching none of the names below
	// leaves all four flags false, so a double click then only selects the cell.
	String dc = NCaseUI.getString("Tv.doubleClick", "fullscreen");
	
    seriesFullscreen = NCaseUI.getBoolean("Fullscreen.series", true);
    
	if (dc.equalsIgnoreCase("colorbar") || dc.equalsIgnoreCase("colourbar"))
		doubleClickColourBar = true;
	else if (dc.equalsIgnoreCase("rearrange"))
		doubleClickRearrange = true;
	else if (dc.equalsIgnoreCase("fullscreen"))
		doubleClickFullscreen = true;
	else if (dc.equalsIgnoreCase("maximise") || dc.equalsIgnoreCase("maximize"))
		doubleClickMax = true;
    
    multiColour = true;
    // Not opaque, so the layers are drawn without this component clearing the area first.
    setOpaque( false);
    
    addAncestorListener( this);
    // Enables key events, which keyReleased uses for arrow-key stepping and window presets.
    enableEvents( AWTEvent.INPUT_METHOD_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
    addKeyListener(this);
    addFocusListener(this);
        
    // The wheel adaptor is loaded by name and only on a 1.4 or later JVM, so older runtimes never
    // load it; any failure is logged and the component works without wheel support.
    if (NCaseUI.jvmIsAtLeast(1.4)) {
      try {  
        ScrollWheelAdaptor mouseListener = (ScrollWheelAdaptor) Class.forName("ncase.swing.ScrollWheelAdaptor").newInstance();
        mouseListener.addListener(this);
      } catch (Exception e) {
        System.out.println("No MouseWheel:"+e);
      }
    }
    else {
      if (!warnScrollMessage) {
        System.out.println("TvSet: Warning: MouseWheel is only supported from Java 1.4");
        warnScrollMessage = true;
      }
    }
  }
  
  
  /**
   * Make a double click maximize the clicked cell
   */
  
  public void dClickMaximize() {
  	// Switches the double-click action to maximize and clears the other three, so exactly one
  	// action fires.
  	doubleClickColourBar = false;
    doubleClickRearrange = false;
	doubleClickMax = true;
	doubleClickFullscreen = false;	
  }
  
  
  public void focusGained(FocusEvent e) {
  }
  
  public void focusLost(FocusEvent e) {
  }
  
  /**
   * Add setListener.
   */
  
  public void addSetListener(TvSetListener listener) {
    // A single listener; a later call replaces the earlier one.
    this.listener = listener;
  }
  

  /**
   * Add ScrollWheel listener
   */
  
  public void addWheelListener(ScrollWheelListener listener) {
  	// Only one wheel listener is held; adding replaces the previous one.
  	scrollWheelListener = listener;
  }
  
  /**
   * Remove ScrollWheel listener
   */
  
  public void removeWheelListener(ScrollWheelListener listener) {
  	// Removal happens only for the same instance; a different non-null listener is logged and the
  	// current one is kept.
  	if(scrollWheelListener == listener) {
  		scrollWheelListener = null;
  		return;
  	}
  	
  	if(listener != null && scrollWheelListener != null) {
  		System.out.println("TvSet has no WheelListener="+listener);
  	}
  	  	
  }
  
  /**
   * set the layout manager
   */
  
  public void setLayoutManager(TvObject layers_) {
    // Used by screenFormat as the source of the screen-format dialog when no ScreenFormatUI was
    // set.
    this.layers_ = layers_;
  }
  
  /** 
   * set the rearrange manager
   */
  
   public void setRearrangeManager(RearrangeManager reram) {
   		this.reram = reram;	
   }
    
    
  /**
   * Enables or disables rotation
   */
  
  public void setRotateEnabled( boolean rotEnabled) {
    this.rotEnabled = rotEnabled;
  }
  
  /**
   * Enables or disables cine menu
   */
  
  public void setCineMenuEnabled(boolean enable) {
    cineMenuEnabled= enable;
  }
    
  /**
   * Enables or disables reformat
   */
  
  public void setReformatEnabled( boolean reformatEnabled) {
    this.reformatEnabled = reformatEnabled;
  }
  
  /**  
   * Checks whether reformatting is allowed or not.
   */
  
  public boolean getReformatAllowed(TvObject pane) {
    // Reformatting requires the feature enabled, no cine running on the pane and at least one
    // image; pane must not be null.
    return ( reformatEnabled && !pane.getCineActive() && pane.getNumberOfImages()> 0);
  }
  
  
  /**
   * Handles cine timer ticks and menu commands
   */
  
  public void actionPerformed( ActionEvent ae) {
    
    // Two kinds of source arrive here: the cine Timer, and menu items built by tvMenuItem, TvMenu,
    // ViewMenu or CineMenu that carry the target and click point as client properties.
    Object srcObj = ae.getSource();
    if (srcObj instanceof Timer) {
      
      // A tick can still be queued after stopCineTimer cleared the field; the source timer is
      // stopped so no more arrive.
      if (cineTimer == null) {
        System.out.println("TvSet got cine event after stopped");
	try {
	     Timer timer = (Timer) ae.getSource();
	     timer.stop();
	} catch (Exception e) {
	}
        return;
      }
      
      // Ticks are skipped while NCaseUI is throttled, while this component is not on screen, or
      // while any popup is showing, so playback does not repaint over open menus.
      if (NCaseUI.isThrottled()) return;
      
      if (!isShowing()) return;
      
      if (menu != null && menu.isShowing()) return;
      
      if (!visibleMenus.isEmpty()) return;
      
      // Measures the real interval since the previous tick for the running average.
      newEventTime = System.currentTimeMillis();				
      int timing = (int) (newEventTime - oldEventTime);      			
      oldEventTime = newEventTime;							  			
    
      // Stores the interval in the ring buffer and recomputes the mean of all ten slots. Example:
      // nine slots of 20 ms and one of 30 ms give 210 / 10 = 21.
      average[count] = timing;									
      res = 0;
      int total = 0;    
       
      for (int i=0; i < 10; i++)								
             total +=  average[i];								
      res= total / 10;	 
   
      // Wraps the slot index after slot 9, so the buffer keeps the ten most recent intervals.
      count++;   
      if (count > 9) {
        count = 0;
      }
      
      // A failing step stops the timer so the same error is not raised on every following tick.
      try {
        doNextCineStep();
      } catch (Exception e) {
	System.out.println("TvSet: step cine failed");
	e.printStackTrace();
	stopCineTimer();
      }
    } else {
      
      
      // Commands are lowercase because tvMenuItem lowercases its keys; the "Point" property is
      // read only by the commands that use it.
      JComponent button = (JComponent) ae.getSource();
      String command = ae.getActionCommand();
      TvObject pane = (TvObject) button.getClientProperty("TvObject");
      Point point   = (Point)  button.getClientProperty("Point");
      
      // Maximizing first makes the pane the only selected cell.
      if ("maximize".equals( command)) {
        setSelection( pane, null);
        doMaximize( pane, true);
      }
      else if ("minimize".equals( command))
        doMaximize( pane, false);
      else if ("addcolorbar".equals( command)) {
        showColorBar( pane, true);
      }
      else if ("analyzeimagecontents".equals( command)) {
        // Maps the clicked sub-pane to the image it is showing: the displayed slot is (pane index
        // + cine frame) mod pane count, and the pane in that slot gives the image index. Example:
        // 4 panes, clicked index 1, cine frame 3 gives (1 + 3) % 4 = 0, so pane 0's index is used.
        try {
          Tv tv = (Tv) pane;
          Component obj = tv.getTvComponent().getComponentAt( point.x, point.y);
          int index = 0;
          if (obj instanceof TvPane) {
            index = ((TvPane) obj).getIndex();
            index = (index+ tv.getCineFrame())% tv.getNumPanes();
            index = ((TvPane) tv.getTvComponent().getComponent( index)).getIndex();
          }
	      doFileAnalysis( tv.getDataFile(),index);
        }
        catch (Exception e) { 
          NCaseUI.trace("TvSet","File analysis Exception="+e,2); 
          e.printStackTrace();
        }
      }
      else if ("removecolorbar".equals( command)) {
        showColorBar( pane, false);
      }
      else if (command.startsWith( "overlay=")) {
        // The text after "overlay=" (8 characters) names the annotation kind; the overlay layer is
        // invalidated so the new object is laid out.
        addAnnotation( pane, point, command.substring( 8), false);
        getTvLayer( OVERLAY).invalidate();
        pane.repaint();
      }
      else if (command.startsWith( "measure=")) {
        // Same as "overlay=" but with measurements shown on the new annotation.
        addAnnotation( pane, point, command.substring( 8), true);
        getTvLayer( OVERLAY).invalidate();
        pane.repaint();
      }
      else if (command.startsWith( "save=")) {
        // The text after "save=" is the chosen save option, which saveTv maps to a file format.
        saveTv( pane, point, command.substring( 5));
      }
      else if (command.startsWith( "rotate=")) {
        doRotate( pane, point, command.substring( 7));
      }
      else if (command.startsWith( "reset")) {
        // Restores zoom 1.0 and the pan origin.
        pane.setZoom( 1.0, new Point( 0, 0));
        pane.setPan( new Point( 0, 0));
      }
      else if (command.startsWith( "uncrop")) {
        pane.setAutoCrop(false);
      }
      else if (command.startsWith( "crop")) {
        pane.setAutoCrop(true);
      }
      else if (command.startsWith( "zoom=Mag")) {
      	// "zoom=Mag" must be tested before the general "zoom=" prefix, which it also matches; it
      	// places a magnifier annotation and switches the mode so later clicks add more.
      	dragMode = DRAG_MAGNIFIER;
      	if (listener != null) listener.setDragAction(DRAG_MAGNIFIER);
      	addAnnotation( pane, point, "Magnifier", true);
      	getTvLayer( OVERLAY).invalidate();
      	pane.repaint();      	
      }
      else if (command.startsWith( "zoom=")) {
        // Later drags over any cell recreate the zoom cursor there, because mouseDragged checks
        // dragMode.
        dragMode = DRAG_ZOOM;
        if (listener != null) listener.setDragAction(DRAG_ZOOM);
        doZoom( pane, point, command.substring( 5));
      } 
      else if (command.startsWith( "cine=")) {
        // The text after "cine=" is passed to doCineOption, for example "Start" or "Rate=25".
        doCineOption( pane, point, command.substring( 5));
      }
      else if (command.startsWith( "pan")) {
        // Pan and window set dragMode too, so a drag on another cell builds the matching cursor
        // for that cell.
        dragMode = DRAG_PAN;
        if (listener != null) listener.setDragAction(DRAG_PAN);
        doPan( pane);
      }
      else if (command.startsWith( "window")) {
        dragMode = DRAG_WINDOW;
        if (listener != null) listener.setDragAction(DRAG_WINDOW);
        doVariableLut( pane);
      }
      else if (command.startsWith( "interpolation")) {
        // Interpolation is not handled here
      }
      else if (command.startsWith( "setmatrix")) {
        setMatrix( pane);
      }
      else if (command.startsWith( "screenformat")) {
        screenFormat( pane);
      }
      else if (command.startsWith("view.")) {
      	// ViewMenu commands look like "view.studydetails=true"; the prefix is stripped before
      	// showDetails parses it.
      	showDetails(command.substring(5));
      }
    }
    
  }

  /* Show or hide detail labels on the selection */
   
  public void showDetails(String command) {
   	
   	// Parses the boolean after '=' (new Boolean gives true only for "true", ignoring case) and
   	// applies it to the selection, or to every cell when nothing is selected, which also leaves
   	// all cells selected. Example: "imagedetails=false" hides image details on each target.
   	boolean value;
   	
   	int index = command.indexOf("=");	
    value = (new Boolean(command.substring(index + 1))).booleanValue();
   	  	
   	TvObject[] target = getSelection();
   	
   	
   	if (target == null) {
   		target = selectAll();
   	}
   	
   	// The prefix before '=' picks the detail group; an unknown prefix changes nothing.
   	for (int i = 0; i < target.length; i++) {
   		if(command.startsWith("patient")) {
   			target[i].setPatientDetailsVisible(value);
   		}
   		else if (command.startsWith("study")) {
   			target[i].setStudyDetailsVisible(value);
   		}
   		else if (command.startsWith("image")) {
   			target[i].setImageDetailsVisible(value);
   		}		
   		else if (command.startsWith("associated")) {
   			target[i].setAssociatedDataVisible(value);
   		}
   	}
  }
  
  /** 
   * DataFile analysis
   */
  
  private void doFileAnalysis( DataFile dataFile, int imgNumber) {
    
    // For a file with more than one image, the non-indexed header values are first set for the
    // requested image, so the dialog shows that image's values.
    if (dataFile.dimension[2] > 1) dataFile.setDefaultsForNonIndexedKeys(imgNumber);
    
    Frame parentFrame = getParentFrame( this);
    
    FileAnalyzerDialog dlg = new FileAnalyzerDialog( parentFrame, dataFile);
    
    // Places the dialog from this component's bounds and the dialog's preferred size, then
    // converts the point to screen coordinates. Example: bounds (0,0,800,600) and a 400x300 dialog
    // give (200,150) before conversion.
    Rectangle r = getBounds();
    Point p = new Point( r.x+ (r.width/ 2)- (dlg.getPreferredSize().width/ 2),
    (r.height/ 2)+ r.y- (dlg.getPreferredSize().height/ 2));
    SwingUtilities.convertPointToScreen( p, this);
    dlg.setLocation( p);
    
    // Remembered so collapseDialog can hide it later.
    prevDialog = dlg;
    
    dlg.setVisible(true);
  }
  
  /** 
   * TV Save
   */
  
  private void saveTv( TvObject pane, Point point, String optionSelected) {
    
    // Walks up the parent chain to the first ImageDisplay and renders it at its current size
    // together with its study header; with no such ancestor there is nothing to save and the
    // method returns.
    Image image = null; Hdr hdr = null;
    
    for ( Component obj = this; obj.getParent() != null;) {
      
      Component parent = obj.getParent();
      
      if (parent instanceof ImageDisplay) {
        Dimension d = parent.getSize();
        image = ((ImageDisplay)parent).getRendered( true, true, true, true, d.width, d.height);
        hdr = ((ImageDisplay) parent).getStudyDetails();
        break;
      } else obj = parent;
    }
    
    if ( image == null) {
      System.out.println( "TvSet.saveTv() no content !");
      return;
    }
    
    // The chooser is created once at the saved local path; on reuse its filters are reset, so only
    // the filter for this format is offered.
    if ( jfc == null) {
      jfc = new JFileChooser( NCaseUI.getLocalSavePath());
      jfc.setPreferredSize( new Dimension( 480, 380));
    } else jfc.resetChoosableFileFilters();
    
    ImageFileFilter fileFilter = new ImageFileFilter();
    
    String extension, description;
    
    // The option prefix picks the format; anything other than JPeg or AVI is saved as DICOM, which
    // is the only case that shows the attributes accessory panel.
    if ( optionSelected.startsWith( "Save JPeg")) {
      extension = "jpg";
      description = "JPEG (*.jpg)";
      if (jfc.getAccessory() != null) {
        jfc.setAccessory(null);
      }
    } else if ( optionSelected.startsWith( "Save AVI")) {
      extension = "avi";
      description = "AVI (*.avi)";
      if (jfc.getAccessory() != null) {
        jfc.setAccessory(null);
      } 
    } else {
      extension = "dcm";
      description = "DICOM (*.dcm)";
      if ( jfc.getAccessory() == null) {
        jfc.setAccessory( new DicomFileAttributes( this));
      }
    }
    
    fileFilter.addExtension( extension);
    fileFilter.setDescription( description);
    jfc.addChoosableFileFilter( fileFilter);
    jfc.setFileHidingEnabled( false);
    
    int returnVal = jfc.showSaveDialog( getParentFrame( this));
    // On approval the extension is appended when missing: "scan" becomes "scan.jpg". endsWith is
    // case sensitive, so "scan.JPG" also gets ".jpg". The directory is remembered as the next save
    // path.
    if ( returnVal == JFileChooser.APPROVE_OPTION) {
      File file = jfc.getSelectedFile();
      File currentDirectory = jfc.getCurrentDirectory();
      if (file != null) {
        String name = file.getName();
        if ( !name.endsWith( "."+ extension))
        name+= "."+ extension;
        NCaseUI.setLocalSavePath( currentDirectory.getAbsolutePath());
        name = currentDirectory.getAbsolutePath()+ NCaseUI.getFileSeparator()+ name;
        
        if ( "jpg".equals( extension)) {
          try {
            // Encodes the rendered screen image at full quality; setLength(0) truncates an
            // existing file so no tail of older, longer content remains.
            double quality = 1.0;
            byte[] jpeg = JPegDataFile.createJPeg((BufferedImage) image, quality);
            RandomAccessFile rws = new RandomAccessFile(name,"rw");
            rws.setLength( 0);
            rws.write( jpeg);
            rws.close();
          } catch (Exception e) {
              System.out.println( "TvSet.tvSave JPG: " + e);
              e.printStackTrace();
          }
        } else if ( "avi".equals( extension)) {
          // AVI output is only made for cineable cells: playback is stopped, the cell is set to a
          // 1x1 layout for rendering, and afterwards the previous rows (format.height) and columns
          // (format.width) and the previous cine state are restored.
          if (((Tv) pane).getCineable()) {
              boolean cineActive = ((Tv) pane).getCineActive();
              if (cineActive)
                doCineOption(pane,point,"Stop");
              Dimension format = ((Tv) pane).getLayoutManager().getFormat();
              ((Tv) pane).setMatrix(1,1);
	      TvAviRenderer aviRenderer = null; 
              try {
                aviRenderer = new TvAviRenderer( (Tv) pane, (TvOverlay) layers[OVERLAY], name, 10);
                // A false result from init or processImages is turned into an exception so both
                // failures reach the same trace; the layout restore below runs either way.
                if (!aviRenderer.init()) throw new Exception( "AVI Render Exception");
                if (!aviRenderer.processImages()) throw new Exception( "AVI Render Exception");
              } catch (Exception e) {
                NCaseUI.trace( "TvSet", "AVI Render failer\n"+aviRenderer, 2);
              }
              ((Tv) pane).setMatrix(format.height, format.width);
              if (cineActive)
                doCineOption(pane,point,"Start");
              else
                doCineOption(pane,point,"Stop");
              repaint();
          } else {
            NCaseUI.trace( "TvSet", "Attempt to render a non-cineable file", 2);
          }
        } else /*dcm*/ {
          
          // The DICOM options come from the accessory panel that was attached when this format was
          // chosen.
          DicomFileAttributes attrs = (DicomFileAttributes) jfc.getAccessory();
          boolean part10 = attrs.getPart10();
          boolean rgb = attrs.getRGB();
          boolean explicit = attrs.getExplicit();
          boolean bigEndian = attrs.getBigEndian();
          String tSyntax = attrs.getTransferSyntax();
          boolean anonymize = attrs.getAnonymized();
          
          DicomFile iod = null;
          Hdr patientHdr = null;
          
          // With anonymize on, a fresh header holds the replacement name, plus the ID unless it
          // reads "UNCHANGED" in any case.
          if (anonymize) {
            patientHdr = new Hdr();
            patientHdr.put( "name", attrs.getPatientName());
            String id = attrs.getPatientId();
            if (!"UNCHANGED".equalsIgnoreCase( id)) patientHdr.put( "patient id",id);
            if (hdr != null) hdr.copy( patientHdr);
          }
          else
            patientHdr = hdr;
          
          try {
            // An RGB screen capture becomes a new DicomFile built from the rendered image;
            // otherwise the cell's own data is used, converted to a DicomFile only when it is not
            // one already.
            if (rgb)
              iod = new DicomFile( image, hdr);
            else {
              DataFile df = ((Tv) pane).getDataFile();
              if (!(df instanceof DicomFile))
                iod = new DicomFile( df);
              else
                iod = (DicomFile) df;
            }
            if (anonymize) iod.anonymize( patientHdr);
            
            iod.setTransferSyntax( tSyntax);
            
            saveDicomFile( name, iod, patientHdr, part10, explicit, bigEndian);
            
          } catch (Exception e) {
            System.out.println( "TvSet.tvSave DICOM: " + e);
            e.printStackTrace();
          }
        }
      }
    }
    
  }
  
  /**
   * Truncates the target, lets the file update its header from patientHdr, serializes it with the
   * chosen Part 10, explicit and byte-order options, and writes the bytes; I/O failures go to the
   * caller.
   */
  private void saveDicomFile( String filename, DicomFile df, Hdr patientHdr, boolean part10, boolean explicit, boolean bigendian) throws IOException {
    RandomAccessFile rws = new RandomAccessFile( filename, "rw");
    rws.setLength( 0);
    df.updateIOD( patientHdr);
    byte[] data = df.serializeIOD( part10, explicit, bigendian);
    rws.write( data);
    rws.close();
  }
  
  /** 
   * Add annotation
   */
  
  private void addAnnotation( TvObject tvObject, Point point, String annotation, boolean measure) {
    // Only Tv cells take annotations. The point is made local to the pane that was clicked, but
    // the object goes to the pane currently displaying that slot, (index + cine frame) mod pane
    // count, because cine rotates images through panes. Example: 4 panes, clicked index 2, cine
    // frame 3 gives pane 1.
    if ( !(tvObject instanceof Tv)) return;
    Tv tv = (Tv) tvObject;
    TvPane obj = (TvPane) tv.getTvComponent().getComponentAt( point.x, point.y);
    TvPane clicked = obj;
    Point p = obj.getLocation();
    point.x-= p.x;
    point.y-= p.y;
    // Overlays are added to currently visible pane :
    int pnum = (obj.getIndex()+ tv.getCineFrame())% tv.getNumPanes();
    
    obj = (TvPane) tv.getTvComponent().getComponent( pnum);
    // Labels read as the translated "Label" plus the shared counter, for example "Label7...".
    String tlabel = NCaseUI.getTranslation("Label")+labelCnt+"...";
    labelCnt++;
    
    OverlayObject onew;
    int newColorIndex = colourIndex;
    
    // With one-shot measurements on (the default), every existing OverlayPointer in the overlay
    // layer is deleted before the new annotation is added.
    if ( NCaseUI.getBoolean("tv.oneShotMeasurements", true)) {
    	// delete all existing pointers
    	TvOverlay tvOv = (TvOverlay)getTvLayer(OVERLAY);
    	for (int i = 0; i < tvOv.getComponentCount(); i++) {
    		Component compRef = tvOv.getComponent(i);
    		if(compRef instanceof OverlayPointer) {
    			((OverlayPointer)compRef).delete();
			}
    	}
    }
    
    // With multiColour, each new annotation takes the pane's next overlay colour instead of the
    // fixed index.
    if (multiColour)
      newColorIndex = obj.getNextOverlayColor();
    
    // The annotation name picks the class; "Line" is a pointer in line mode, and any unmatched
    // name, such as "Box", becomes an OverlayBox.
    if ( "Point".equals( annotation))
      onew  = new OverlayPointer( obj, newColorIndex, tlabel, point.x, point.y, 0x1);
    else if ("Line".equals( annotation)) {
      onew  = new OverlayPointer( obj, newColorIndex, tlabel, point.x, point.y, 0x1);
      ((OverlayPointer)onew).setLineMode(true);    	
    }
    else if ( "Label".equals( annotation))
      onew = new OverlayObject( obj, newColorIndex, tlabel, -1,-1, 0x7);
    else if ("Circle".equals( annotation))
      onew = new OverlayCircle( obj, newColorIndex, tlabel, point.x,point.y, 0x1);
    else if ( "Angle".equals( annotation))
      onew = new OverlayAngle( obj, newColorIndex, tlabel, point.x,point.y, 0x1);
    else if ( "Magnifier".equals( annotation))
      onew = new OverlayMagGlass( obj, newColorIndex, tlabel, point.x,point.y, 0x1);
    else onew = new OverlayBox( obj, newColorIndex, tlabel, point.x,point.y, 0x1);
    
    onew.setDicomAssociation( "[0x2040][0x0090]");
    
    // Measurements are only switched on, never off, here; plain overlays keep the object's
    // default.
    if ( measure) onew.setMeasurementsVisible( measure);
    
    // When the displaying pane differs from the clicked one, its overlays are handed to the
    // clicked pane and the new object is repositioned against the clicked pane's data bounds, so
    // it appears where the user clicked.
    addOO( obj, onew, point, annotation);
    if ( obj != clicked) {
      OverlayObject[] list = obj.getOwnedOverlayObjects();
      clicked.setTemporaryOverlay( list);  // Reunite overlay with parent
      ((TvOverlay) getTvLayer( OVERLAY)).reParent( clicked, list);
      
      // Location is stored as a fraction of the data bounds. Example: bounds (10,10,200,100) and
      // point (110,60) give xpos (110-10)/200 = 0.5 and ypos (60-10)/100 = 0.5.
      double xpos = 0.5, ypos = 0.5;
      
      Rectangle r = clicked.getDataBounds();
      
      int ww = r.width;
      int hh = r.height;
      try {
        xpos = (point.x- r.x)/ (double) ww;
        ypos = (point.y- r.y)/ (double) hh;
      } catch (Exception e) {}
      
      onew.setLocation( xpos, ypos);
    }
  }
  
  /**
   * Marks the object as a moveable annotation, takes its colours from the shared bar when one is
   * set or else from the pane's own bar (which needs obj to be a TvWindow), places it at the
   * fractional position with its preferred size and adds it to the pane.
   */
  private void addOO( TvObject obj, OverlayObject onew, Point point, String annotation) {
    onew.setIsMoveable( true);
    onew.setIsAnnotation( true);
    Color[] overlayColors;
    
    if (bar == null)
      overlayColors = ((TvWindow) obj).getColorBar().getOverlayColors( 0);
    else
      overlayColors = bar.getOverlayColors( 0);
    onew.setColorMap( overlayColors);
    
    double xpos = 0.5, ypos = 0.5;
    
    Rectangle r = obj.getDataBounds();
    
    int ww = r.width;
    int hh = r.height;
    try {
      xpos = (point.x- r.x)/ (double) ww;
      ypos = (point.y- r.y)/ (double) hh;
    } catch (Exception e) {}
    
    Dimension d = onew.getPreferredSize();
    onew.setLocation( xpos, ypos);
    onew.setSize( d.width, d.height);
    obj.addOverlayObject( onew);
  }
  
  /**
   * Add generated overlayObject.
   */
  
  public void addOverlayObject( JComponent overlayObject) {
    /* Doesn't do anything */
  }
  
  /**
   * Add OverlayObjectListener.
   */
  
  public void addOverlayObjectListener( OverlayObjectListener listener) {
    /* Doesn't do anything */
  }
  
  /**
   * Registration waits until an ancestor exists, because listenForPopupMenus searches the
   * ancestors for a TabbedMenuPane.
   */
  public void ancestorAdded( AncestorEvent e) {
    listenForPopupMenus();
  }
  
  public void ancestorMoved( AncestorEvent e) {
    
  }
  
  public void ancestorRemoved( AncestorEvent e) {
    
  }
  
  /**
   * Is anycine active?
   */
  
  public boolean anyCineActive() {
    // Walks the image layer until getComponent runs past the end and throws, returning true at the
    // first cell with cine active.
    JComponent p = getTvLayer( IMAGE);
    
    try {
      for ( int i=0; ; i++) {
        Component obj = p.getComponent( i);
        if ((obj instanceof TvObject) && ((TvObject) obj).getCineActive())
          return true;
      }
    } catch (Exception e) {}
    return false;
  }
  
  public boolean cineTimerActive() {
    return cineTimer != null;
  }
  /**
   * Clear all of the cursors.
   */
  
  public void clearCursors() {
    // Any active cursors
    TvOverlay cursors = (TvOverlay) getTvLayer( CURSORS);
    // nmax counts every component, crosshairs included; removal runs from the end so removing one
    // does not shift the indices still to be visited, and Crosshairs are kept.
    int nmax = cursors.getComponentCount();
    
    for ( int k=nmax- 1; k>= 0; k--) {
      Component obj = cursors.getComponent( k);
      if (!(obj instanceof Crosshair) && obj instanceof TvCursor) cursors.remove( obj);
    }
    
    // Leaves window mode on all cells, since the window cursor is gone.
    setWindowSelection( false);
    if ( nmax > 0) { // Repaint if the layer had any components
      showCursorActive( false);
      repaint();
    }
  }
  
  /**
   * Dispose of the components to aid GC
   */
  
  public void dispose() {
    
    // The timer is stopped first so no tick runs while layers are torn down.
    stopCineTimer();
    
    try {
      // Runs until the layer array is exhausted
      for ( int i = 0; ; i++) {
        // Overlay layers dispose themselves; other layers dispose each TvObject child before being
        // emptied and released.
        if (layers[i] instanceof TvOverlay)
          ((TvOverlay) layers[i]).dispose();
        else {
          JComponent tlayer = layers[i];
          int ncomps = tlayer.getComponentCount();
          for ( int j=0; j< ncomps; j++) {
            Component obj = tlayer.getComponent( j);
            if (obj instanceof TvObject)
              ((TvObject) obj).dispose();
          }
        }
        layers[i].removeAll();
        layers[i] = null;
      }
      
    } catch (Exception e) {
      
      // The field cleanup lives in the catch: the loop has no end test and leaves by an exception
      // when the index passes the array end or a layer is null.
      ui = null;
      reram = null;
      removeAll();
      layers = null;
      menu = null;
      mainMenu = null;
      tabMenu = null;
      menuGen = null;
      bar = null;
      listener = null;
      layers_ = null;
      selection = null;
      tempSelection = null;
      lastSelection = null;
      currentPane = null;
      dragStart = null;
      
      try {
        visibleMenus.clear();
      } catch (Exception e2) {
      }
      visibleMenus = null;
      jfc = null;
      
      scrollWheelListener = null;
      cineTimer = null;
      try {
        // cineDlg may be null here, so the call is guarded by the try.
        cineDlg.dispose();
      } catch (Exception e2) {
      }
      cineDlg = null;
      sendToListener = null;
      selectedIndex = null;
      
      try {
        // Removes every registered mouse, motion and key listener; the Class objects come from the
        // static cache, loaded on first use.
        MouseListener[] ml = (MouseListener[])getListeners(mouseListenerClass == null ? mouseListenerClass=loadClass("java.awt.event.MouseListener") : mouseListenerClass);
        for ( int i = 0; i < ml.length; i++) {
          removeMouseListener( ml[i]);
        }
      } catch( Exception e2) {
      }
      try {
        MouseMotionListener[] mml = (MouseMotionListener[])getListeners(mouseMotionListenerClass == null ? mouseMotionListenerClass=loadClass("java.awt.event.MouseMotionListener") : mouseMotionListenerClass);
        for ( int i = 0; i < mml.length; i++) {
          removeMouseMotionListener( mml[i]);
        }
      } catch( Exception e2) {
      }
      try {
        KeyListener[] kl = (KeyListener[])getListeners(keyListenerClass == null ? keyListenerClass=loadClass("java.awt.event.KeyListener") : keyListenerClass);
        for ( int i = 0; i < kl.length; i++) {
          removeKeyListener( kl[i]);
        }
      } catch( Exception e2) {
      }
    }
  }
  
  /**
   * Clear all images.
   */
  
  public void clearImages() {
    // Disposes each cell's resources but leaves the components in the layer.
    if ( layers[IMAGE] == null) return; // Already done ?
    
    JComponent comp = layers[IMAGE];
    
    int nmax = comp.getComponentCount();
    for ( int i=0; i< nmax; i++) {
      Component obj = comp.getComponent( i);
      if (obj instanceof TvObject) ((TvObject) obj).dispose();
    }
  }
  
  /**
   * Apply a cine option.
   */
  
  public void doCineOption( Object src, Point point, String param) {
    // param comes from menu commands, the cine dialog and saveTv: "Start", "Reverse", "SeeSaw",
    // "Stop", "Control", "Pause", "Restart", "StepUp", "StepBack" or "Rate=<fps>". After any of
    // them the timer is brought in line with anyCineActive and the listener is told.
    if ( !(src instanceof TvObject)) return;
    TvObject pane = (TvObject) src;
    Tv tv = null;
    TvWindow ref = null;
    int localIndex = -1;
    
    if (pane instanceof Tv) tv = (Tv) pane;
    
    if (tv != null) {
      ref = tv;
      tv.getPages();
    }
    
    if ( param.startsWith( "Start") || param.startsWith( "Reverse")
    || param.startsWith( "SeeSaw")) {
      // Cine is switched off before direction and yo-yo are changed and on again afterwards, so
      // playback restarts with the new settings.
      pane.setCineActive( false);
      
      // With auto options allowed and "Tv.autoMaximizeCine" on, the frame under the point is
      // maximized while playing and restored on Stop.
      if (tv.getAutoOptionsAllowed() && NCaseUI.getBoolean("Tv.autoMaximizeCine", true)) {
        doFrameMaximize( pane, point, true);	
        localIndex = -1;
      }
      
      // The scrollbar is disabled during playback so it does not fight the cine stepping.
      if (ref != null) ref.setScrollbarEnabled( false);
      
      /* Set cine defaults */
      
      if (param.startsWith( "R")) 
      pane.setCineDirection( pane.CINE_REVERSE);
      else 
      pane.setCineDirection( pane.CINE_FORWARD);
      
      if (param.startsWith( "See")) 
      pane.setCineYoYo(true);
      else
      pane.setCineYoYo(false);
      
      pane.setCineActive( true);
      
    } else if ( param.equals( "Stop")) {
      // Stopping re-enables the scrollbar only when the cell has something to scroll, and closes
      // any open cine dialog.
      pane.setCineActive( false);
      if (tv.getAutoOptionsAllowed() && NCaseUI.getBoolean("Tv.autoMaximizeCine", true)) {
        doFrameMaximize( pane, point, false);	
        localIndex = -1;
      }
      int visiblePanes= tv.getScrollableCount();
      if (ref != null && visiblePanes > 0) ref.setScrollbarEnabled( true);
      
      if ( cineDlg != null) { 
        cineDlg.setVisible( false);
        cineDlg.dispose();
        cineDlg = null;
      }
    } else if ( param.equals( "Control")) {
      
      // One dialog is created and placed over this component, or the existing one is retargeted;
      // its speed and pause and direction controls are then synced from the pane.
      if ( cineDlg == null || cineDlg.isDisposed()) {
        cineDlg = new CineController( getParentFrame( this), pane, point, this);
        Rectangle r = getBounds();
        Point p = new Point( r.x+ (r.width/ 2)- (cineDlg.getPreferredSize().width/ 2),
        (r.height/ 2)+ r.y- (cineDlg.getPreferredSize().height/ 2));
        SwingUtilities.convertPointToScreen( p, this);
        cineDlg.setLocation( p);
      }
      else
        cineDlg.setTarget( pane);
      
      cineDlg.setCineSpeed( pane.getCineSpeed());
      
      cineDlg.setPaused(!pane.getCineActive()||pane.getCinePaused(),
	  pane.getCineDirection()== pane.CINE_FORWARD, pane.getCineYoYo());

      prevDialog = cineDlg;
      
      cineDlg.setVisible(true);
      
      // Stopping and starting the running timer resets its schedule, so ticks line up again after
      // the dialog opens.
      if ( cineTimer != null && cineTimer.isRunning()) {
        cineTimer.stop();
        cineTimer.start(); // Resynch
      }
      
    } else if ( param.equals( "Pause")) {
      pane.setCinePaused( true);
      int visiblePanes= tv.getScrollableCount();
    } else if ( param.equals( "Restart")) {
      pane.setCinePaused( false);
      int indexForReset = -1;
      
      if (ref != null) ref.setScrollbarEnabled( false);
    } else if ( param.equals( "StepUp")) {
      if (!pane.getCinePaused()) pane.setCinePaused( true);
      
      pane.showNextCineFrame();
    } else if ( param.equals( "StepBack")) {
      if (!pane.getCinePaused()) pane.setCinePaused( true);
      
      pane.showPreviousCineFrame();
    } else if ( param.startsWith( "Rate=")) {
      
      // Rate is in frames per second and becomes milliseconds per frame: 25 gives 1000 / 25 = 40.
      // Zero or below pauses instead; non-numeric text throws NumberFormatException.
      int fps = Integer.parseInt( param.substring( 5));
      
      if (fps <= 0) { // Pause
      pane.setCinePaused( true);
      } else {
      int sp = 1000/ fps;
      
      if ( pane.getCinePaused()) pane.setCinePaused( false);
      pane.setCineSpeed( sp);
      }
    }
    
    // While paused, the scrollbar is enabled and moved to the current cine frame so manual
    // scrolling continues from the frame on screen.
    if ( pane.getCinePaused()) {
      int visiblePanes= tv.getScrollableCount();
      if (ref != null && visiblePanes > 0) {
        ref.setScrollbarEnabled( true);
        ref.setScrollableIndex( ref.getCineFrame());
      }
    }
    
    // The timer runs only while at least one cell is playing: it is started if missing and stopped
    // once none are active.
    boolean activeCine = anyCineActive();
    
    if ( activeCine && !cineTimerActive()) {
      startCineTimer();
    } else if (!activeCine) stopCineTimer();
    if ( listener != null) listener.cineChanged();
  }
  
  /**
   * Casts the i-th image-layer component to Tv; an index out of range throws.
   */
  public Tv getTv( int i) {
    return (Tv) getTvLayer( IMAGE).getComponent( i);
  }
  
  /**
   * Finds the first showing sub-pane of the window whose bounds contain point (in window
   * coordinates) and changes its maximized state only if it differs; no hit ends the search with
   * an exception, and then nothing happens.
   */
  public void doFrameMaximize( TvObject pane, Point point, boolean max) {
    
    try {
      TvWindow window = (TvWindow) pane;
      Component obj;
      int i = 0;
      while (true) {
        obj = window.getTvComponent().getComponent( i++);
        Point p = obj.getLocation();
        
        if ( obj.isShowing() && obj.contains( point.x- p.x, point.y- p.y))
          break;
      }
      pane = (TvObject) obj;
      if ( pane.getMaximized() != max)
        doMaximize( pane, max);
    } catch (Exception e) {}
  }
  
  /** 
   * TvSet maximize
   */
  
  public void doMaximize( TvObject pane, boolean max) {
    
    // Only parents laid out by TvLayout are handled. The maximized flag is stored, the owning Tv's
    // scrollbar is enabled when not all panes are visible and no cine is playing, then the layout
    // maximizes the pane's index as 1x1 or clears it. The overlay and cursor layers are laid out
    // again so they follow the new geometry.
    JComponent jc = (JComponent) pane.getParent();
    LayoutManager manager = jc.getLayout();
    
    if (!(manager instanceof TvLayout)) return;
    TvLayout lm = (TvLayout) manager;
    
    pane.setMaximized( max);
    
    Tv tv = null;
    
    if ( pane instanceof Tv) tv = (Tv) pane;
    else if ( pane instanceof TvPane)
      tv = (Tv) SwingUtilities.getAncestorOfClass( tvClass==null ?
      (tvClass=loadClass("ncase.swing.Tv")) : tvClass, pane);
    
    if (tv != null) {
      int visiblePanes = tv.getVisiblePanes();
      if (visiblePanes < tv.getPaneCount()) {
        boolean anyCineActive = anyCineActive();
        if (!anyCineActive) tv.setScrollbarEnabled( true);
      }
    }
    
    if ( max) {
      int index = findComponentIndex( pane);
      lm.setMaximized( new Dimension( 1, 1), index);
    } else {
      lm.setMaximized( null, 0);
    }
    
    jc.validate();
    
    getTvLayer( OVERLAY).doLayout();
    getTvLayer( CURSORS).doLayout();
    
    repaint();
  }
  
  /* Scroll to next frames in a cine */
  
  protected void doNextCineStep() {
    // Steps each showing, playing, unpaused cell once its elapsed time exceeds the cine speed
    // minus a correction res*(120 - 5*masterClockSpeed)/180. Example: speed 100, res 20, clock 20
    // gives 20*20/180 = 2, so the cell steps after 98 ms. A clock of 24 makes the correction 0.
    // The loop ends when getComponent throws past the last cell.
    JComponent layer = getTvLayer( IMAGE);
    int i=0;
    
    try {
      while (true) {
        Component c = layer.getComponent( i++);
        if ( c instanceof TvObject) {
          TvObject pane = (TvObject) c;
          if ( pane.isShowing()) {
            if ( pane.getCineActive() && !pane.getCinePaused()) {
              int millis = pane.getMillisSinceLastUpdate();
              if ( millis > pane.getCineSpeed()- (res* (120- (5* masterClockSpeed)))/ 180)
                pane.stepCineFrame();
            }
          }
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
    }
  }
  
  /**
   * Repaint the active region.
   */
  
  public void repaint( JComponent ref) {
    
    // Marks the area of ref, converted to this component's coordinates, dirty on the overlay
    // layer; RepaintManager paints it later, together with other dirty regions.
    Point p = SwingUtilities.convertPoint( ref, 0, 0, this);
    Dimension dim = ref.getSize();
    TvOverlay layer = (TvOverlay) getTvLayer( OVERLAY);
    
    RepaintManager.currentManager(layer).
    addDirtyRegion( layer, p.x, p.y, dim.width, dim.height);
  }
  
  /**
   * If pane is not already selected it becomes the only selection at index 0; the pan cursor then
   * starts from the current pan as "x,y", for example "12,-4".
   */
  public void doPan( TvObject pane) {
    Point pan = new Point( 0, 0);
    TvObject[] target = getSelection();
    int index = getSelectionIndex(pane);

    if (index < 0) {
    	target = setSelection( pane, null);
    	index = 0;
    }
    
    try {
      pan = pane.getPan();
    } catch (Exception e) {}
    
    setCursor( pane, new TvPan(target, index, IMAGE, pan.x+ "," + pan.y,
    IMAGE, NCaseUI.getTranslation("Pan") + "..."));
  }
  
  /**
   * The rotate submenu passes the angle as text; it is parsed and applied to this pane only.
   */
  private void doRotate( TvObject pane, Point point, String param) {
    double rot = Double.valueOf( param).doubleValue();
    pane.setRotation( rot);
  }
  
  /**
   * Applies the rotation to every selected cell; with no selection nothing happens.
   */
  public void doRotate( double rot) {
    TvObject[] target = getSelection();
    
    if ( target == null) return;
    
    int max = target.length;
    for ( int i = 0; i < max; i++) target[i].setRotation( rot);
  }
  
  /**
   * Applies the preset to each cell whose data, or overlaid data, has a matching modality value,
   * or to all cells for "*". Each colour bar is updated once, since cells can share one; a primary
   * match sets bar 0, an overlay-only match sets bar 1 when the container has two. Tv cells are
   * redrawn with stepCineFrame(0). The walk ends with an exception after the last cell.
   */
  public void setWindowPreset( WindowPreset preset) {
    JComponent layer = getTvLayer( IMAGE);
    int i=0;
    try {
      Vector vect = new Vector();
      while (true) {
        TvWindow obj = (TvWindow) layer.getComponent( i++);
        String modality = "";
        String modality2 = "";
        try {
          modality = obj.getDataFile().getString( "[0x0008][0x0060]", "");
          modality2 = obj.getOverlayedData().getString( "[0x0008][0x0060]", "");
        } catch (Exception e) {}
        if ( "*".equals(preset.modality) || modality.equalsIgnoreCase(preset.modality) || modality2.equalsIgnoreCase(preset.modality)) {
          ColorBarContainer cb = obj.getColorBar();
          if ( !vect.contains( cb)) {
            if ("*".equals(preset.modality) || modality.equalsIgnoreCase(preset.modality))
              cb.setPreset( 0,preset);
            else if ( cb.getNumBars() > 1)
              cb.setPreset( 1,preset);
            vect.addElement( cb);
            if ( obj instanceof Tv) { // Update all
            
              ((Tv) obj).stepCineFrame( 0);
            }
          }
        }
      }
    } catch (Exception e) {}
  }
  
  /** 
   * TvSet zoom
   */
  
  private void doZoom( TvObject pane, Point point, String param) {
    // "X <factor>", for example "X 2.0", zooms straight about the click point; any other text, or
    // a factor that fails to parse, opens the interactive zoom cursor.
    if ( param.startsWith( "X ")) {
      try {
        pane.setZoom( Double.valueOf(param.substring(2)).doubleValue(), point);
        return;
      } catch (Exception ex) {
      }
    }
    doVariableZoom( pane);
  }
      
  /**
   * The cursor starts from "X " plus the current zoom, for example "X 1.5"; an unselected pane
   * becomes the sole selection first.
   */
  private void doVariableZoom( TvObject pane) {
    String defaultZoom = "X 1.0";
    String base = defaultZoom.substring(0, 2);
    TvObject[] target = getSelection();
    int index = getSelectionIndex(pane);
    
    if (index < 0) {
    	target = setSelection( pane, null);
    	index = 0;
    }
    
    try {
      defaultZoom = base+ pane.getZoom();
    } catch (Exception e) {}
    
    setCursor( pane, new TvZoom( target, index, IMAGE, defaultZoom, IMAGE, NCaseUI.getTranslation("Zoom") + "..."));
  }
  
  /**
   * clearCursors runs first, so at most one interactive cursor exists at a time; this TvSet then
   * listens for the cursor's events (objectEvent) and acts as the layer's object generator.
   */
  protected void setCursor( TvObject pane, OverlayObject cursor) {
    clearCursors();
    
    try {
      cursor.setColorMap( ((TvWindow) pane).getColorBar().getOverlayColors( 0));
    } catch (Exception e) {}
    
    TvOverlay layer = (TvOverlay) getTvLayer( CURSORS);
    cursor.addObjectListener( this);
    layer.add( cursor);
    layer.addObjectGenerator( this);
    showCursorActive( true);
  }
  
  /**
   * Window-level cursor over the selection (or just obj). Its colour bar is obj's own when obj is
   * a TvWindow, otherwise the shared bar; the cells are put in window mode first.
   */
  private void doVariableLut( TvObject obj) {
    TvObject[] target= getSelection();
    int index = getSelectionIndex( obj);
    
    if ( index< 0) {
      target= setSelection( obj, null);
      index= 0;
    }

    ColorBarContainer container = bar;
    
    try {
      container = ((TvWindow) obj).getColorBar();
    } catch (Exception e) {}
    
    TvLut dlg = new TvLut( target, index, IMAGE, container, IMAGE,
    NCaseUI.getTranslation("Window") + "...");
    
    setWindowSelection( true);
    
    setCursor( obj, dlg);
  }
  

  /**
   * Walks the image layer until getComponent throws past the end.
   */
  public void setWindowSelection(boolean sel) {
	  JComponent layer = getTvLayer( IMAGE);
	  int i=0;
	  try {
	    
	    while (true) {
	      TvObject mvm = (TvObject) layer.getComponent(i);
	      mvm.setWindowSelection(sel);
	      i++;
	    }
	  } catch (Exception e) {}
	  
  }
  
  /* Zoom for independent views */
  
  public void doZoom( double rate) {
    // Zooms each selected cell with no anchor point, then updates any zoom cursor so its shown
    // value matches, for example "X 2.0".
    TvObject[] target = getSelection();
    if ( target == null) return;
    int max = target.length;
    for ( int i = 0; i < max; i++) {
      target[i].setZoom( rate,null); // No point
    }


    
    TvOverlay overln = (TvOverlay) getTvLayer(CURSORS);
    int comps = overln.getComponentCount();
		
    for ( int x=0; x< comps; x++)			
    {
      OverlayObject obj= (OverlayObject) overln.getComponent( x);			
      if ( obj instanceof TvZoom ) {
        ((TvZoom)obj).setValue( "X "+ rate);
      }
    }	
  }
  
  /* 	Mirror the selected images about the given axis */
  public void doMirror(int axis) {
    TvObject[] target = getSelection();
    
    if ( target == null) return;
    
    int max = target.length;
    // MIRROR_X mirrors each selected cell in X; any other axis value mirrors in Y.
    if ( axis == MIRROR_X) for ( int i = 0; i < max; i++) target[i].mirrorX();
    else for ( int i = 0; i < max; i++) target[i].mirrorY();
  }
  
  /**
   * Find index of component within container
   * @return Index of component [-1 if not a component of parent]
   */
  
  private int findComponentIndex( Component obj) {
    // Linear scan of the parent's children; -1 when obj has no parent or is not found, both ending
    // in an exception.
    try {
      Container parent = obj.getParent();
      int currIndex=0;
      while (true) {
        if ( parent.getComponent( currIndex) == obj) return currIndex;
        currIndex++;
      }
    } catch (Exception e) {
      return -1;
    }
  }
  
  private TvObject getDragStart() {
    return dragStart;
  }

  public boolean getRearrangeMode()
  {
  	return (dragMode == DRAG_REARRANGE);
  }

  public void setRearrangeMode(boolean mode)
  {
  	// Turning rearrange off sets DRAG_WINDOW, not the mode that was active before.
  	if(mode) {
  		dragMode = DRAG_REARRANGE;
  	}
  	else {
  		dragMode = DRAG_WINDOW;
  	}
  }

  public int getNumTvs() {
    return getTvLayer( IMAGE).getComponentCount();
  }
  
  /**
   * Returns the whole cursor layer, Crosshairs included, as an array, or null when that layer has
   * not been created.
   */
  public OverlayObject[] getOverlayObjects() {
	  if ( layers[CURSORS] == null) {
		  return null;
	  }
	  
	  TvOverlay overlay = (TvOverlay)layers[CURSORS];
	  int i;
	  int cnt = overlay.getComponentCount();

	  OverlayObject objArray[] = new OverlayObject[cnt];
	  	
	  for ( i=0; i< cnt; i++) {
		objArray[i] = (OverlayObject) overlay.getComponent(i);
	  }	  

	  return objArray;
  }
  
  /**
   * Find the parent frame
   */
  
  public Frame getParentFrame( Component obj) {
    // Returns the nearest Frame among obj and its ancestors, or null when none is found.
    if ( obj instanceof Frame) return (JFrame) obj;
    
    for ( Component result = obj; result != null;
    result = result.getParent())
      if ( result instanceof Frame) return (Frame) result;
    
    return null;
  }
  
  /* Find the parent toolbar manager */
  
  public ToolBarManager getToolBarManager() {
  	
  	// Nearest ancestor that is a ToolBarManager, or null; makeMenu adds its tools menu when one
  	// exists.
  	for ( Component result = this; result != null;
    result = result.getParent())
    	if (result instanceof ToolBarManager) { 
    		return (ToolBarManager) result;
    	}
    return null;
  }
  
  /**
   * Get the current selection.
   */
  
  public TvObject[] getSelection() {
    // Returns the live array, not a copy; null when nothing is selected.
    return selection;
  }
  /**
   *  select all
   */

   public TvObject[] selectAll() {
   	// Replaces the selection with every image-layer component in layer order, marking each
   	// selected and recording its index.
   	JComponent layer = getTvLayer( IMAGE);
    
    selection = new TvObject[layer.getComponentCount()];
    selectedIndex = new int[selection.length];
    
    for (int j = 0; j < selection.length; j++) {
    	selection[j] = (TvObject) layer.getComponent(j);
    	selection[j].setSelected(true);
    	selectedIndex[j] = selection[j].getIndex();
    }

    return selection;

   }

  public void selectTvAt( int x) {
    // An index with no component is ignored.
    JComponent c= getTvLayer( IMAGE);
    try {
      TvObject selected = (TvObject) c.getComponent( x);
      setSelection( selected, null);
    } catch (Exception e) {}
  }
  
  public void deSelectAll() {
    // Clears the selected flag on every cell through getTv, then drops both selection arrays.
    for ( int i = 0; i < getNumTvs(); i++) getTv( i).setSelected( false);
    selection = null;
    selectedIndex = null;
    repaint();
  }
  
  /**
   * Returns the first showing TvObject in the image layer whose bounds contain (x,y). When none
   * matches, the loop runs past the end and throws, and the fallback searches this component's
   * tree, then the parent's with this component's offset added. Example: this at (50,20) in its
   * parent and point (10,10) searches the parent at (60,30).
   */
  private TvObject getTvAt( int x, int y) { 
  	
    JComponent layer = getTvLayer( IMAGE);
    
    int i=0;
    try {
      while (true) {
        Component obj = layer.getComponent( i++);
        Point p = obj.getLocation();
        int px = x- p.x;
        int py = y- p.y;
        if (obj instanceof TvObject) {
          if ( obj.contains( px, py) && obj.isShowing()) {
            return (TvObject) obj;
          }
        }
      }
    } catch (Exception e) {
      Tv object = findTvAt( this, x, y);
      if(object == null) {
      	Container parent = this.getParent();
      	Point p = getLocation();
      	object = findTvAt(parent, x + p.x, y + p.y);
      }
      return object;
    }
  }
  
  /**
   * Depth-first search of visible children for a Tv containing the point, translating by each
   * child's location on the way down; a hit on anything that is not a Tv moves on to the next
   * sibling.
   */
  private Tv findTvAt( Component comp, int x, int y) {
    if ( comp instanceof Container) {
      Container cont = (Container) comp;
      Component[] clist = cont.getComponents();
      int max = clist.length;
      for ( int i = 0; i < max; i++) {
        Component obj = clist[i];
        if ( obj != null && obj.isVisible()) {
          Point p = obj.getLocation();
          
          if ( obj.contains( x-p.x, y-p.y)) {
            if ( obj instanceof Tv) return (Tv) obj;
            Component obj2;
            
            if ( obj instanceof Container)
              obj2 = findTvAt( obj, x-p.x, y-p.y);
            else
              obj2 = obj.getComponentAt( x-p.x, y-p.y);
            if ( obj2 != null && obj2.isVisible()) {
              if ( obj2 instanceof Tv) return (Tv) obj2;
              else continue;
            }
          }
        }
      }
    }
    return null;
  }
  
  /**
   * The overlay and cursor layers lie over the images, so an image that repaints has them painted again.
   */
  public boolean isOptimizedDrawingEnabled() {
    return false;
  }
  
  /**
   * Creates a layer on first request. Type is reduced modulo 3 (a request of 4 gives OVERLAY).
   * Overlay and cursor layers are TvOverlays; the image layer is a transparent TvObject with a
   * "1x1" TvGridLayout that sends its mouse events here. The new panel is inserted after the
   * layers that already exist, and since lower indices are painted in front, cursors stay above
   * overlays and both stay above images.
   */
  public JComponent getTvLayer( int type) {
    if ( layers == null) return null;
    int requested = type;
    type%= MAXLAYERS;
    int compno = 0;
    JComponent panel = null;
    synchronized (layerThreadSafe) {
      if ( layers[type] == null) {
        if ( type == OVERLAY || type == CURSORS) {
          
          panel = new TvOverlay();
          if ( layers[CURSORS] != null) compno++;
        } else {
          panel = new TvObject(); // Extends JComponent
          panel.addMouseListener( this);
          panel.addMouseMotionListener( this);
          
          panel.setOpaque( false);
          panel.setLayout( new TvGridLayout( "1x1"));
          
          
          panel.setFont( NCaseUI.getFont("Tv.font"));
          panel.setBackground( NCaseUI.getColor("Tv.backgroundColor"));
          
          if ( requested == IMAGE) {
            
            if ( layers[CURSORS] != null) compno++;
            if ( layers[OVERLAY] != null) compno++;
          }
        }
        
        layers[type] = panel;
      }
    }
    // The add happens outside the lock; panel is non-null only in the call that created the layer.
    if ( panel != null)
      add( panel, compno);
    
    return layers[type];
  }
  
  /**
   * A pane can be maximized when it is narrower or shorter than its parent; a missing parent gives
   * false.
   */
  private boolean isMaximizable( TvObject pane) {
    try {
      Container layout = pane.getParent();
      Dimension d = pane.getSize();
      Dimension d2 = layout.getSize();
      if ( d.width < d2.width || d.height < d2.height) return true;
    } catch (Exception e) {}
    return false;
  }
  
  /**
   * Registers with the popup menu of the selected tab in the nearest TabbedMenuPane, so
   * visibleMenus tracks it and cine pauses while it is open; if any step finds nothing, the flag
   * stays false and the next ancestorAdded tries again.
   */
  protected void listenForPopupMenus() {
    
    if ( !addedMenuListener) {
      TabbedMenuPane pane =
      (TabbedMenuPane) SwingUtilities.getAncestorOfClass(
      ( tabbedMenuPaneClass==null) ?
      	(tabbedMenuPaneClass=loadClass("ncase.swing.TabbedMenuPane")) : tabbedMenuPaneClass, this);
      
      if (pane != null) {
        if (pane.getSelectedIndex() >= 0) {
          Component ctab = pane.getComponentAt( pane.getSelectedIndex());
          if (ctab != null) {
            tabMenu = pane.getJPopupMenu( ctab);
            if (tabMenu != null) {
              tabMenu.addPopupMenuListener( this);
              addedMenuListener = true;
            }
          }
        }
      }
    } 
  }
  
  /**
   * Collapse pop up dialog (closes)
   */
  
  public void collapseDialog() {
    // Collapse dialog
    if ( prevDialog != null && prevDialog.isVisible()) {
      prevDialog.setVisible( false);
    }

    // Cancel the file chooser
    if (jfc != null && jfc.isVisible()) {
      jfc.cancelSelection();
    }

    
  }
  /**
   * Collapse pop up menu
   */
  
  public void collapseMenu() {
    // Collapses open submenus before hiding the menu, so none stay on screen after it closes.
    if ( menu != null && menu.isVisible()) {
      MenuElement[] me = menu.getSubElements();
      if (me != null) NCaseUI.collapseMenuElements( me);
      menu.setVisible( false);
    }
  }
  
  /**
   * Construct menu.
   */
  
  public JPopupMenu makeMenu( TvObject o, int x, int y) { 
    return makeMenu( o, x, y, false);
  }

  /**
   * Construct menu. -- force the creation of the menu independent of content
   * @return Popupmenu to visualise or null if no menu should be shown
   */
  
  public JPopupMenu makeMenu( TvObject o, int x, int y, boolean force) { 
  	// Returns null for a cell without data unless forced, and also when no items were added.
  	if (!force && o.getDataFile()== null) { // Allow force flag to override this
      return null;
  	}

	TvObject obj = o;
	TvObject selobj = null;
    int numberOfImages = obj.getNumberOfImages();
    JPopupMenu menu = new JPopupMenu();
    menu.setBackground( NCaseUI.getColor("TvMenu.colour", Color.white));
    
    // Finds the sub-pane under (x,y). With a start frame, the position tested is (i + startFrame)
    // mod npanes while the pane at i is recorded: with 4 panes and startFrame 1, i=0 tests pane 1
    // and i=3 tests pane 0. The loop ends by exception after the last pane.
    try {
      int i = 0;
      while (true) {
        Component c = ((TvWindow) o).getTvComponent().getComponent( i);
		Component d = null;
        Point p;
		int npanes = ((TvWindow) o).getTvComponent().getComponentCount();
		int startFrame = ((Tv) o).getStartFrame();
		
		if ( startFrame != 0) {
			if ( (npanes - i) > startFrame ) {
				d = ((TvWindow) o).getTvComponent().getComponent( i + startFrame); // add offset
			}
			
			if ( (npanes - i) <= startFrame ) {
				d = ((TvWindow) o).getTvComponent().getComponent( i - (npanes - startFrame));
			}
			
			p = d.getLocation();
			if ( d.isShowing() && d.contains(x - p.x, y - p.y )) {
				selobj = (TvObject) c;
				break;
			}
					
		} else {
			p = c.getLocation();
		
			if ( c.isShowing() && c.contains( x - p.x, y - p.y)) {
			  selobj = (TvObject) c;
			  break;
			}
		}
		i++;
	  }
    } catch (Exception ex) { }
    
    if ( selobj != null) currentPane = selobj;
    
    JMenuItem mi;
    JComponent submenu;
    
    int menuItems = 0;
    
    // The whole-cell colour bar item appears only when there are several cells and colour bars are
    // allowed.
    if ( numberOfImages > 0 && (obj instanceof TvWindow) && obj.colorBarAllowed()) {
      if ( getNumTvs()> 1) { // Only if n> 1
        if ( ((TvWindow) obj).colorBarIsVisible()) {
          if ( ((TvWindow) obj).colorBarIsHidden())
            mi = tvMenuItem( obj, "Show Color Bar", "AddColorBar");
          else
            mi = tvMenuItem( obj, "Remove Color Bar", "RemoveColorBar");
        } else
          mi = tvMenuItem( obj, "Add Color Bar", "AddColorBar");
        menu.add( mi);
        menuItems++;
      }
    }
    
    if ( selobj != null && (selobj instanceof TvWindow) && selobj.colorBarAllowed()) {
      if ( ((TvWindow) selobj).colorBarIsVisible())
        mi = tvMenuItem( selobj, "Remove Frame Color Bar", "RemoveColorBar");
      else
        mi = tvMenuItem( selobj, "Add Frame Color Bar", "AddColorBar");
      menu.add( mi);
    }

    mi = tvMenuItem( obj, "Show Header Info", "AnalyzeImageContents");
    // The header-info command needs the click point to find the clicked image, so the point is
    // attached.
    mi.putClientProperty( "Point", new Point( x, y));

    menu.add( mi);
    
    if ( numberOfImages > 0) {
      if ( selobj != null && selobj.getCroppable()) {
        if ( selobj.getCropped()) {
          mi = tvMenuItem( selobj, "UnCrop", "UnCrop");
        } else {
          mi = tvMenuItem( selobj, "Crop", "Crop");
        }
        menu.add( mi);
      }
    
      menu.add( new ViewMenu( this, this, obj, x, y));
      
      submenu = new TvMenu( "Overlay", "annotate.gif", TvMenuUtilities.annoOptions,
      TvMenuUtilities.annoGifs, this, obj, x, y);
      menu.add( submenu);
    }
    
    if (NCaseUI.getBoolean("splash.save.enabled", true)) {
      
        // Cineable cells get the save options list meant for cine data, others the plain one.
        if (obj.getCineable())
          submenu = new TvMenu( "Save", "menu/save.gif", TvMenuUtilities.saveCineOptions,
          TvMenuUtilities.saveCineGifs, this, obj, x, y);
        else
          submenu = new TvMenu( "Save", "menu/save.gif", TvMenuUtilities.saveOptions,
          TvMenuUtilities.saveGifs, this, obj, x, y);
        menu.add( submenu);
      
    }
      
    if ( numberOfImages > 0) {
      submenu = new TvMenu( "Zoom", "zoom.gif", TvMenuUtilities.zoomOptions, null,
      this, obj, x, y);
      menu.add( submenu);	     
      mi = tvMenuItem( obj, "Pan..", "Pan");
      menu.add( mi);
      mi = tvMenuItem( obj, "Window..", "window");
      menu.add( mi);
      if (obj instanceof TvWindow) {
        double z = ((TvWindow)obj).getZoom();
        Point p = ((TvWindow)obj).getPan();
        // Reset appears only when zoom or pan differ from their defaults.
        if (z != 1.0 || p.x != 0 || p.y!= 0) {
          mi = tvMenuItem( obj, "Reset Pan & Zoom", "Reset");
          menu.add( mi);
        }
      }
      if (rotEnabled) {
        submenu = new TvMenu( "Rotate", "rotate.gif", TvMenuUtilities.rotOptions, null,
        this, obj, x, y);
        menu.add( submenu);	     
      }
    }
    
    if ( getNumTvs() > 1) {
      mi = tvMenuItem( obj, "Screen Format", "ScreenFormat");
      menu.add( mi);
    }
    
    if ( numberOfImages > 0 && getReformatAllowed( obj)) {
      if ( currentPane != null)
        mi = tvMenuItem( obj, "Set Image Layout", "SetMatrix");
      else
        mi = tvMenuItem( obj, "Set Image Layout", "SetMatrix");
      menu.add( mi);
    }
    
    // Minimize for a maximized cell, Maximize only when the cell is smaller than its parent.
    if ( obj.getMaximized())
      menu.add( tvMenuItem( obj, "Minimize", "Minimize"));
    else if ( isMaximizable( obj))
      menu.add( tvMenuItem( obj, "Maximize", "Maximize"));
    
    if ( obj.getCineable() && cineMenuEnabled) 
      menu.add( new CineMenu( this, this, obj, x, y));
    
    if (sendToListener != null) {
      DataFile[] dfiles = null;
      TvObject[] tvs = getSelection();
        // Send-to works on the selected cells' data files, or on this cell's file when nothing is
        // selected.
        if (tvs == null || tvs.length < 1) {
          dfiles = new DataFile[1];
          dfiles[0] = obj.getDataFile();	
        } else {
          dfiles = new DataFile[tvs.length];
          for (int i=0; i<dfiles.length; i++) {
            dfiles[i] = tvs[i].getDataFile();	
          }
        }
        JMenu stMenu = sendToListener.getSendToMenu( this, dfiles);
        if (stMenu != null) {
          menu.add(stMenu);
    }
    }
	
	ToolBarManager _toolBarManager = getToolBarManager();
  if (_toolBarManager != null) {
  
  	menu.add(_toolBarManager.getToolsMenu());
	}	

    
    if ( menu.getComponentCount() == 0) return null;
    
    return menu;
  }
 
  public void maximizeCell(TvObject o, boolean on) {
    doMaximize(o, on);
  }
  
  public void mouseClicked( MouseEvent e) {
  }
  
  public void mouseDragged( MouseEvent e) {
    // Right-button drags do nothing, and a drag not over a cell does nothing.
    if (SwingUtilities.isRightMouseButton( e)) return; // No action for right mouse button
    // Get Mouse Adjusted Position
    TvCursor cursor;
    int x =  e.getX();
    int y =  e.getY();
    TvObject target;
    boolean dragFocus = false;
    if ( (target = getTvAt(x, y)) == null) return; // Exists ?
    
    // In zoom, pan and window modes, when the first cursor is not of the matching kind, one is
    // made for the cell under the pointer and started with this event, so a drag begins with no
    // press on a menu; the event then falls through to the deltaEvent loop.
    if ( dragMode == DRAG_ZOOM ) {
      cursor = getTvCursor(0);       
      if ( cursor instanceof TvZoom) {
        // do nothing - no update for a zoom drag
      } else {
        doVariableZoom( target);
        getTvCursor(0).initEvent( target, e);
      }
    } else if ( dragMode == DRAG_PAN ) {
      cursor = getTvCursor(0);       
      if ( cursor instanceof TvPan) {
        // do nothing - no update for a pan drag
      } else {
        doPan(target);
        getTvCursor(0).initEvent( target, e);
      }
    } else if ( dragMode == SELECT_POINT) {
    	cursor = getTvCursor(0); // allow drag events to be visualised on point selection tool      
      if ( cursor != null) { 
        cursor.initEvent( target, e);
      }
    } else if ( dragMode == DRAG_WINDOW) {
      cursor = getTvCursor(0);
      if ( cursor instanceof TvLut) {
        // do nothing - no update for a window drag
      } else {
        doVariableLut( target);
        getTvCursor(0).initEvent( target, e);
      }
    } else if ( dragMode == DRAG_SLICE  ) {
      if (!(target instanceof Tv)) return; 
      // Slice mode steps one image per threshold distance of vertical movement: cell height
      // divided by the slider maximum or scroll count, in integer arithmetic. Example: height 400
      // and 20 slices give 20 px. Moving up (negative deltaY) goes to the next image; yo is reset
      // only after a step, so small moves add up.
      int deltaY = y- yo;
      Dimension r = target.getSize();
      double dist = 1;
			
      ActionListener l = ((Tv) target).getDragSliceListener();
      int max = ((Tv) target).getDragSliceMax();
      if (l != null && max > 0) {
        dist = r.height/ max;			
			} else if ( target instanceof Tv) {
        dist = r.height/ ((Tv) target).getScrollableCount();
      }
      if ( Math.abs( deltaY) > dist) {
        yo = y;
				if ( l != null) {
					ActionEvent ae;
					if (deltaY < 0) ae = new ActionEvent(target, ActionEvent.ACTION_PERFORMED,"next");
					else ae = new ActionEvent(target, ActionEvent.ACTION_PERFORMED,"previous");
					l.actionPerformed( ae);
				}
				else {
	        if ( deltaY < 0) { 
	          ((Tv) target).showNextCineFrame();
	        }
	        else {
	          ((Tv) target).showPreviousCineFrame();
	        }
				}
      } 
      return;
    }
    
    // Every cursor gets the drag; the loop ends when getTvCursor returns null and the call throws.
    try {
      int i = 0;
      while (true ) {
        cursor = getTvCursor(i++);
        cursor.deltaEvent( target, e);
        dragFocus |= cursor.hasDragFocus();
      }
    } catch (Exception ex) {
    }
  }
  
  public void mouseWheelMoved( MouseWheelEvent e) {
  	// A registered wheel listener takes every event; otherwise each selected Tv steps, or its
  	// slice listener gets "next" or "previous".
  	if (scrollWheelListener != null) {
  		scrollWheelListener.mouseWheelMoved(e);
  		return;
  	}
    
    if (selection==null) return;
    int max = selection.length;
    for ( int i = 0; i < max; i++)
    if ( selection[i] instanceof Tv) {
      Tv pane = (Tv) selection[i];
      ActionListener l = pane.getDragSliceListener();
      // Forward steps stop when the last visible pane would pass the pane count: with 10 panes, 4
      // visible and cine frame 6, 6 + 4 is not below 10, so nothing happens. Backward steps stop
      // at frame 0.
      if ( e.getWheelRotation() > 0) {
				 if ( l != null) {
 			    	l.actionPerformed( new ActionEvent(pane, ActionEvent.ACTION_PERFORMED,"next"));
				}
      	else if ( pane.getCineFrame()+ pane.getVisiblePanes() < pane.getPaneCount()) {
          pane.showNextCineFrame();
        }	
      		
      } else {
        if ( l != null) {
 			    	l.actionPerformed( new ActionEvent(pane, ActionEvent.ACTION_PERFORMED,"previous"));
				}
        else if ( pane.getCineFrame() > 0) { 
        pane.showPreviousCineFrame();
        }
      }
    }
  }
  
  public void keyPressed( KeyEvent e ) {}
  
  public void keyReleased( KeyEvent e ) { 
    // Up and down arrows step the selected Tv cells, with "down" (text longer than 2) meaning
    // next; any other key is looked up as a window preset.
    String key = KeyEvent.getKeyText( e.getKeyCode());
    if ("up".equalsIgnoreCase( key) || "down".equalsIgnoreCase( key)) {	
      if (selection==null) return;
      int max = selection.length;
      for ( int i = 0; i < max; i++)
      if ( selection[i] instanceof Tv) {
        Tv pane = (Tv) selection[i];
        ActionListener l = pane.getDragSliceListener();
        String dir = "previous";
        if (key.length() > 2) 
        dir ="next";
        if ( l != null) {
 			    	l.actionPerformed( new ActionEvent(selection[i], ActionEvent.ACTION_PERFORMED,dir));
				}
				else if ("next".equals(dir)) {
          pane.showNextCineFrame();
        } else { 
          pane.showPreviousCineFrame();
        }
      }	 
    } else { // check for window preset
      WindowPreset preset = NCaseUI.getWindowPresetForKey( key);
      if (preset != null) {
        setWindowPreset( preset);
      }
    }
  }

  
  public void keyTyped( KeyEvent e ) {}
  
  public void mouseEntered( MouseEvent p1) {  
    // The hand cursor appears only when an interactive cursor exists; showCursorActive otherwise
    // shows the default one.
    showCursorActive( true);
  }
  
  public void mouseExited( MouseEvent p1) {  
    showCursorActive( false);
  }
  
  /* Test to see if alive */
  
  public void mouseMoved(MouseEvent e) {
    // Records pointer activity on NCaseUI.
    NCaseUI.notDead = true;
  }
  
  public void mousePressed( MouseEvent e) {
    // Handles a press in this order: a consumed event only selects; a double click runs the
    // configured action; otherwise a selectable cell starts a drag, opens a menu, changes the
    // selection or adds an annotation; a press elsewhere clears the selection.
    int x = e.getX();
    int y = e.getY();
    // Get Mouse Adjusted Position
    TvObject target = getTvAt( x, y);
    if (e.isConsumed()) {
      if (target != null) {
        clearCursors();
        setDragStart( null);
        setSelection( target, e);
      }
      return;
    }
    
    /* On a double click -- colour bar, maximize or fullscreen as configured */
    
    if (e.getClickCount() >= 2) {
      // A double click on empty space or a cell without data clears the selection, but only when
      // there are several cells.
      setDragStart( null);
      if ( target == null ||  target.getDataFile() == null){
        if ( getNumTvs() > 1) {
          deSelectAll();
        }
        return;
      } else {
        clearCursors();
        setSelection( target, e);
        
        if (doubleClickColourBar) {
          /* Add/remove colour bar to double clicked image */
          if (target instanceof TvWindow) {
             if ( ((TvWindow) target).colorBarIsVisible()) {
              		showColorBar( target, false);
             } else {
              		showColorBar( target, true);
             }
          }
        }
        /* Maximise target cell */
        else if (doubleClickMax) {
        	doMaximize( target, !target.getMaximized());
        }
        /* Fullscreen target cell, or target series */
        else if (doubleClickFullscreen) {
        	if (listener != null) {
        		// With seriesFullscreen the whole cell goes fullscreen; otherwise the component
        		// under the pointer inside the cell's inner view does.
        		if(seriesFullscreen) listener.goFullScreen(target);
        		else {
        			JComponent q = ((TvWindow)target).getTvComponent();
        			Point p = target.getLocation();
        			JComponent targetImage = (JComponent)q.getComponentAt(x-p.x, y-p.y);
        			
        			listener.goFullScreen(targetImage);
        		}
        	}
        }
      	
      	return;
    }
      
    }
    
    // Throttles NCaseUI, which the cine tick checks, and takes keyboard focus for arrow keys and
    // presets.
    NCaseUI.setThrottle(500);
    requestFocus();
    boolean v;
    
    if (target != null && target.selectable()) {
        
      // xo and yo record the press point; slice dragging measures vertical movement from yo.
      xo = x;
      yo = y;
      setTempSelection( target);
      lastSelection = target;
      setDragStart( target);

      v = SwingUtilities.isRightMouseButton( e);
      
      // A left press on a cell that an interactive cursor is working on goes to the cursors, or
      // toggles a subset in point-selection mode, instead of changing the selection.
      if ( tvCursorActive( target)&& !v) {
        
        if ( target.isSelected())
          target.setSelected( true, translateForTv( target, e));
        // ImageControl
        if ( cineDlg != null && !cineDlg.isDisposed() && target.getCineable())
          cineDlg.setTarget( target);
        
        if ( dragMode == SELECT_POINT && ( "Series".equals( subType) || "Image".equals( subType))) {
            selectSubset( target, translateForTv( target, e));
        } else {
        	try {
		    	int i = 0;
		    	while (true ) {
		        getTvCursor(i++).initEvent( target, e);
		      }
		    } catch (Exception ex) {
		    }
        }
      } else {
       
        if (v) { // Right mouse button
          clearCursors();
          if ( !target.isSelected()) setSelection( target, e);
          
          if (mainMenu != null) {
            showMenu( mainMenu, x, y);
          } else {
            // The wait cursor and a longer throttle cover the time spent building the menu; menu
            // coordinates are made local to the cell.
            setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
            NCaseUI.setThrottle( 2000);
            
            Point p = target.getLocation();
            if (menuGen != null)
              menu = menuGen.makeMenu( target, x- p.x, y- p.y);
            else
              menu = makeMenu( target, x- p.x, y- p.y);
            
            setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
            
            showMenu( menu, x, y);
          }
        } else if ( e.isControlDown()) {
          // Ctrl toggles the cell in a multiple selection.
          if (target.isSelected()) {
            removeSelection(target);
          } else {
            addSelection( target, e);
          }
          v = true;
          repaint();
        } else if ( e.isShiftDown()) {
          if (selection != null) {
            // Shift selects the range from the most recently added selected cell to this one, in
            // layer order.
            TvObject firstSelection = selection[selection.length-1];
            addRange( firstSelection,target,e);
            repaint();
          } else {
            setSelection( target, e);
          }
          v = true;
        } else {
          // A plain press selects the cell alone if it was not selected, clears any cursor, and
          // then acts according to dragMode and subType.
          if (!target.isSelected()) {
            setSelection( target, e);
            v= true;
          } else
            target.setSelected( true, translateForTv( target, e));
          // ImageControl 
          
          if ( cineDlg != null && !cineDlg.isDisposed() && target.getCineable())
            cineDlg.setTarget( target);
          
          clearCursors();
          
          if ( dragMode == SELECT_POINT) {
            if ( "Series".equals( subType) || "Image".equals( subType)) {
              selectSubset( target, translateForTv( target, e));
            }
          } else if ( dragMode == DRAG_ANNO) {
            // Annotation points are passed in cell coordinates.
            Point p = target.getLocation();
            addAnnotation( target, new Point( x- p.x, y- p.y), subType, false);
          } else if ( dragMode == DRAG_MEASURE) {
            Point p = target.getLocation();
            addAnnotation( target, new Point( x- p.x, y- p.y), subType, true);
          }else if ( dragMode == DRAG_MAGNIFIER) {
            Point p = target.getLocation();
            addAnnotation( target, new Point( x- p.x, y- p.y), "Magnifier", true);
          }
        }
      
        // The listener hears about every non-consumed press on a selectable cell that was not a
        // double click.
        if ( listener != null) listener.selectionChanged();
      }
    } else {
      deSelectAll();
    }
  }
  
  public void clearSubset() {
  	// Clears subset marks on every Tv cell; failures are only logged.
  	JComponent layer = getTvLayer( IMAGE);
  	Component c = null;
    int i = 0;
    
    try {
    	for( i = 0; i < layer.getComponentCount(); i++) {
    		c = layer.getComponent(i);
    		if (c instanceof Tv) ((Tv)c).clearSubset();
    	}
    }
    catch (Exception e) {System.out.println("TvSet clearSubset crashed: "+e);}
  	  	
  }

  /**
   * "Series" toggles the whole Tv in the subset; otherwise the frame of the pane under the event
   * is toggled. e is already in cell coordinates and is made local to the inner view. Failures are
   * ignored.
   */
  private void selectSubset( TvObject target, MouseEvent e) {
    if ( !(target instanceof Tv)) return;
    Tv tv = (Tv) target;
    
    if ( "Series".equals( subType)) {
      tv.setIncludedInSubset( !tv.includedInSubset());
    } else  { // Images
      try {
        JComponent c = tv.getTvComponent(); 
        Point p = c.getLocation();
        TvPane tvPane = (TvPane) c.getComponentAt( e.getX()- p.x, e.getY()- p.y);
			  int tempFrame = tvPane.getTempFrame();
			  tv.setIncludedInSubset( tempFrame, !tv.getIncludedInSubset(tempFrame));
			}
      catch (Exception ex) {}
    }
  }
  
  public void mouseReleased( MouseEvent e) {
    // Every cursor first gets the release; then in rearrange mode the drop is handled.
    TvObject target = getTvAt( e.getX(), e.getY());
    
   	try {
    	int i = 0;
    	while (true ) {
        getTvCursor(i++).updateEvent( target, e);
      }
    } catch (Exception ex) {
    }
    
    if ( dragMode == DRAG_REARRANGE) {
      TvObject fromTv = getDragStart();
      if (fromTv != null) { // No start Tv - no swop
      	Point point = new Point(e.getX(), e.getY());
		SwingUtilities.convertPointToScreen( point, this);
		boolean swapDone = false;

		try {
			// The RearrangeManager gets the first chance, with the drop point in screen
			// coordinates; if it swapped, nothing else happens. Any failure, including a missing
			// manager, falls through to the in-grid swap.
			swapDone = getRearrangeManager().rearrange( fromTv, point);
			if(swapDone) return;
		} catch(Exception genEx) {

		}

		if (!swapDone && ( fromTv != null && target != fromTv)) {
			JComponent c = getTvLayer( IMAGE);
			TvGridLayout layout = (TvGridLayout) c.getLayout();
			int fromIndex = findComponentIndex( getDragStart());
			
			// Fill empty cells with new Tvs so the drop target exists
			if( target == null) {
				// Dropping on an empty grid cell first pads the layer with new empty Tvs, tied to
				// the shared colour bar, up to the layout's cell count, lays it out and finds the
				// target again.
				int latentTVCount = layout.getCellCount();
				int actualTVCount = c.getComponentCount();
				JComponent TvLayer;				
				TvObject putTarget;
				TvOverlay overlay = (TvOverlay)getTvLayer(OVERLAY);
				
					for (int i = 0; i < latentTVCount - actualTVCount;i++)				
					{
						putTarget  =(TvObject) new Tv( overlay, false, false);
						Tv t = (Tv)putTarget;
						t.setParentColorBar(bar);
						if (bar != null) {
							bar.addColorBarListener( t);
							t.colorBarChange( new ColorBarEvent( bar.getBar(), 2) );
						}
						
						TvLayer = getTvLayer(IMAGE);				
						TvLayer.add(putTarget);
					}
					layout.layoutContainer(c);	
				target = getTvAt(e.getX(), e.getY());							
			}
			
			int toIndex = findComponentIndex( target);
			
			// Swap by re-adding: add moves target to fromIndex and then dragStart to toIndex.
			// Example [A,B,C] from 0 to 2: add(C,0) gives [C,A,B], add(A,2) gives [C,B,A].
			if ( fromIndex != -1 && toIndex != -1) {
				c.add( target, fromIndex);
				c.add( getDragStart(), toIndex);
				c.doLayout();
				((TvWindow) target).revalidate();
				target.notifyShapeChange();
				getTvLayer( OVERLAY).doLayout();
				getTvLayer( CURSORS).doLayout();
				repaint();
				c.repaint();
				// run() is queued to revalidate and repaint once the swap has been processed.
				SwingUtilities.invokeLater( this);
			}
		}
      }
    }
    
  }
  
  
  /**
   * When a cursor interaction starts, the pointer returns to default and window mode ends; every
   * event repaints.
   */
  public void objectEvent( JComponent obj, boolean start) {
    if (start) {
      showCursorActive( false);
      setWindowSelection( false);
    }
    repaint();
  }
  
  public void parentChangedShape( JComponent[] v) {
  }
  
  public void parentRepainted( Rectangle r) {
  }
  
  public void popupMenuCanceled( PopupMenuEvent e) {
    
  }
  
  /**
   * Keeps visibleMenus in step with the menus on screen; null after dispose.
   */
  public void popupMenuWillBecomeInvisible( PopupMenuEvent e) {
    if ( visibleMenus != null) visibleMenus.removeElement( e.getSource());
  }
  
  public void popupMenuWillBecomeVisible( PopupMenuEvent e) {
    if ( visibleMenus != null) visibleMenus.addElement( e.getSource());
  }
  
  /**
   * Queued after a rearrange: revalidates the first cell and repaints all layers; an empty layer
   * is ignored.
   */
  public void run() {
    Thread.currentThread().setName( "TvSet Repainter");
    
    JComponent content = getTvLayer( IMAGE);
    TvWindow tv = null;
    
    try {
      tv = (TvWindow) content.getComponent( 0);
      tv.revalidate();
      tv.notifyShapeChange();
      getTvLayer( OVERLAY).repaint();
      getTvLayer( CURSORS).repaint();
      repaint();
    } catch (Exception e) {}
    
  }
  
  public TvGridLayout getLayoutManager() {
    JComponent jc = getTvLayer( IMAGE);
    if (jc == null) return null;
    return (TvGridLayout) jc.getLayout();
  }

  /**
   * Uses the first cell as the dialog source; with no cells nothing happens.
   */
  public void screenFormat() {
    JComponent content = getTvLayer( IMAGE);
    TvObject obj = null;
    
    try {
      obj = (TvObject) content.getComponent( 0);
    } catch (Exception e) {}
    
    if ( obj != null) screenFormat( obj);
  }

  public void setScreenFormatUI( ScreenFormatUI ui) {
    this.ui = ui;
  }
  
  /**
   * The timer is stopped while the dialog is open and restarted only if it was running. The dialog
   * comes from the ScreenFormatUI field, else layers_, else obj; only a non-null result is
   * applied.
   */
  private void screenFormat( TvObject obj) {
    Frame parentFrame = getParentFrame( this);
    setDragStart( null);
    
    boolean cineTimer = cineTimerActive();
    if ( cineTimer) stopCineTimer();
    
    ScreenFormatUI ui = this.ui;
    if (ui == null) {
      if (layers_ != null)
        ui = layers_.getScreenFormatUI( parentFrame);
      else
        ui = obj.getScreenFormatUI( parentFrame);
    }
    
    Rectangle r = getBounds();
    
    Point p = new Point( r.x+ (r.width/ 2)- (ui.getPreferredSize().width/ 2),
    (r.height/ 2)+ r.y- (ui.getPreferredSize().height/ 2));
    SwingUtilities.convertPointToScreen( p, this);
    ui.setLocation( p);
    prevDialog = ui;
    ui.setVisible(true);
    
    String format = ui.getScreenFormat();
    ui.dispose();
    
    if ( format != null) screenFormat( format);
    
    if ( cineTimer) startCineTimer();
  }
  
  /**
   * Set screen format
   */
  
  public void screenFormat( String format) {
    // Applies a format string such as "1x1" to the image grid, reports the resulting cell count to
    // the listener and re-lays the layers, with the cine timer paused around it.
    boolean cineTimer = cineTimerActive();
    if ( cineTimer) stopCineTimer();
    TvGridLayout layoutManager = getLayoutManager();
    layoutManager.setFormat( format);
    int visiblePanes = layoutManager.getCellCount();
    
    if (listener != null) listener.setVisibleCellCount( visiblePanes);
    getTvLayer( IMAGE).revalidate();
    getTvLayer( OVERLAY).doLayout();
    getTvLayer( CURSORS).doLayout();
    repaint();
    if ( cineTimer) startCineTimer();
  }
  
  /**
   * The current format, as the layout's text form.
   */
  public String getScreenFormat() {
    TvGridLayout layoutManager = getLayoutManager();
    return layoutManager.toString();
  }
  
  public void setColorBar( ColorBarContainer bar) {
    this.bar = bar;
  }

  public void setClientMenu( JPopupMenu mainMenu) {
    this.mainMenu = mainMenu;
  }
  
  public JPopupMenu getClientMenu( ) {
    return this.mainMenu;
  }
  
  public void setMenuGenerator( TvMenuGenerator menuGen) {
    this.menuGen= menuGen;
  }
  
  /**
   * SELECT_POINT with "None" clears the subset and the selection and returns without changing the
   * mode; a null subType keeps the previous one. Any existing cursor is cleared so it does not act
   * under the new mode.
   */
  public void setDragMode( int dragMode, String subType) {
    if ( dragMode == SELECT_POINT && "None".equals( subType)) {
      clearSubset();
      deSelectAll();
      return;
    }
    this.dragMode = dragMode;
    if (subType != null) this.subType = subType;
    clearCursors();
  }
  
  public int getDragMode() {
    return dragMode;
  }
  
  public String getDragSubType() {
    return subType;
  }
  
  private void setDragStart( TvObject target) {
    dragStart = target;
  }
      
  /**
   * Asks for a rows x columns layout limited by "tv.maxMatrix" (default 6x6, width being columns
   * and height rows). Reset gives one pane per image, at least one; 0 rows or 0 columns changes
   * nothing. Example: 2 x 3 reports 6 visible images to the listener.
   */
  private void setMatrix( TvObject obj) {
    if ( !(obj instanceof Tv)) return;
    Tv tv = (Tv) obj;
    
    setDragStart( null);
    
    boolean cineTimer = cineTimerActive();
    if ( cineTimer) stopCineTimer();
    
		Dimension d = NCaseUI.getDimension("tv.maxMatrix","6x6");
		int maxRows = d.height;
		int maxCols = d.width;

    Frame parentFrame = getParentFrame( this);
    MatrixUI dlg = new MatrixUI( parentFrame, maxRows, maxCols);
    Rectangle r = getBounds();
    Point p = new Point( r.x+ (r.width/ 2)- (dlg.getPreferredSize().width/ 2),
    (r.height/ 2)+ r.y- (dlg.getPreferredSize().height/ 2));
    
    SwingUtilities.convertPointToScreen( p, this);
    dlg.setLocation( p);
    prevDialog = dlg;
            
    dlg.setVisible( true);
    int matrixRows = dlg.getRow();
    int matrixCols = dlg.getCol();
    
    int imageCount = tv.getNumberOfImages();
    if (imageCount < 1) imageCount = 1;
    
    if ( dlg.isReset()) {
      tv.setMatrix( imageCount);
    }
    else if (matrixRows != 0 && matrixCols != 0) {
      tv.setMatrix(matrixRows, matrixCols);
      imageCount = matrixRows * matrixCols;
    }
    // A maximized pane is restored first so the new layout is visible.
    if ( currentPane != null && currentPane.getMaximized())
      doMaximize( currentPane, false);
    
    tv.revalidate();
    getTvLayer( CURSORS).doLayout();
    
    if ( cineTimer) startCineTimer();
    repaint();
    if (listener != null) listener.setVisibleImageCount( imageCount);
  }
  

  /**
   * Set current image selection.
   */
  
  public TvObject[] setSelection( TvObject p1, MouseEvent event) {
    // Clears every cell and makes p1 the only selection; with an event the cell gets it translated
    // to its own coordinates.
    deSelectAll();
    selection = new TvObject[1];
    selection[0] = p1;
    if ( event != null)
      p1.setSelected( true, translateForTv( p1, event));
    else
      p1.setSelected( true);
    selectedIndex = new int[1];
    selectedIndex[0] = p1.getIndex();
    
    return selection;
  }
  
  /**
   * Subtracts the image layer's and then the cell's location from the event point. Example: event
   * (150,120), layer at (0,0), cell at (100,100) gives (50,20).
   */
  private MouseEvent translateForTv( TvObject tvObj, MouseEvent event) {
    if ( event == null) return null;
    int x = event.getX();
    int y = event.getY();
    JComponent jc = getTvLayer( IMAGE);
    Point pset = jc.getLocation();
    x-= pset.x;
    y-= pset.y;
    
    pset = tvObj.getLocation();
    x-= pset.x;
    y-= pset.y;
    
    return new MouseEvent( tvObj, event.getID(),
    event.getWhen(), event.getModifiers(), x, y, event.getClickCount(),
    event.isPopupTrigger());
  }
  
  /**
   * Appends p1, growing selection and selectedIndex by one each so they stay parallel; an already
   * selected cell is skipped, and a copy failure clears the whole selection.
   */
  private void addSelection( TvObject p1, MouseEvent event) {
    if (p1.isSelected()) return;
    if (selection == null || selection.length < 1)
      setSelection( p1, event);
    else {
      if (event == null) // no translation
        p1.setSelected( true);
      else
        p1.setSelected( true, translateForTv( p1, event));
      TvObject[] tvList = new TvObject[selection.length+ 1];
      int[] i2 = new int[selection.length+ 1];
      try {
        System.arraycopy( selection, 0, tvList, 0, selection.length);
        tvList[selection.length] = p1;
        System.arraycopy( selectedIndex, 0, i2, 0, selection.length);
        i2[selection.length] = p1.getIndex();
        selectedIndex = i2;
        selection = tvList;
      } catch (Exception e) {
        NCaseUI.trace( "TvSet", "addSelection copy exception = "+e, 2);
        deSelectAll();
      }
    }
  }
  
  /**
   * Walks the layer in order and selects every cell from whichever of p1 or p2 comes first through
   * the other, inclusive. Example: cells 0 to 5, p1 = 4, p2 = 1 selects 1, 2, 3 and 4.
   */
  private void addRange( TvObject p1, TvObject p2, MouseEvent event) {
    JComponent jc = getTvLayer( IMAGE);
    int i=0;
    boolean found = false;
    
    for ( i=0; i< jc.getComponentCount(); i++) {
      TvObject current = (TvObject) jc.getComponent( i);
      if ( current == p1 || current == p2) {
        
        if ( !current.isSelected())
          addSelection( current, event);
        if ( !found) found = true;
        else return;
        continue;
      }
      if (found) {
        if (!current.isSelected())
          addSelection( current, event);
      }
    }
  } 
  
  /**
   * @return Index of target image or -1 if not selected
   */

  private int getSelectionIndex( TvObject target) {
    // Position of target in the selection array, matched by identity.
    if ( selection == null) return -1;
    int i = 0;
    
    while (i < selection.length) {
      if (selection[i] == target)
        return i;
      i++;
    }
    return -1;
  }
  /**
   * Removing the only selected cell clears everything; otherwise both arrays are rebuilt without
   * position i. Example: [A,B,C] without B copies A, then C into slot 1.
   */
  private void removeSelection( TvObject p1) {
    if ( !p1.isSelected()) return;
    if (selection == null || selection.length < 2 )
      deSelectAll();
    else { // Needs to remove tvs
      p1.setSelected( false);
      TvObject[] tvList = new TvObject[selection.length- 1];
      int[] i2 = new int[selection.length- 1];
      try {
        int i= 0;
        while (i< selection.length) {
          if (selection[i] == p1) { // Do the copy
            System.arraycopy( selection, 0, tvList, 0, i);
            System.arraycopy( selectedIndex, 0, i2, 0, i);

            if (i< selection.length -1) { // Wedge in the rest
              System.arraycopy( selection, i+1, tvList, i,
              selection.length- (i+ 1));
              System.arraycopy( selectedIndex, i+1, i2, i,
              selection.length- (i+ 1));           	
            }
            
            selectedIndex = i2;
            selection = tvList;
            return;
          }
          i++;
        }
      } catch (Exception e) {
        NCaseUI.trace( "TvSet", "removeSelection exception = "+e, 2);
        deSelectAll();
      }
    }
  }
  
  private void setTempSelection( TvObject p1) {
    // Replaced on every selectable press, unlike the selection arrays.
    tempSelection = new TvObject[1];
    tempSelection[0] = p1;
  }
  
  public void showCBar( TvObject o, boolean show) {
    showColorBar( o, show);
  }
  
  /** 
   * Show color bar
   */
  
  private void showColorBar( TvObject o, boolean show) {
    // Showing a bar also un-hides the cell's local bar. The inner view is notified of the shape
    // change when it is a TvObject, otherwise the window itself, so the images re-lay around the
    // bar.
    if ( o instanceof TvWindow) {
      TvWindow tv = (TvWindow) o;
      if (show) tv.hideLocalColorBar( false);
      tv.showColorBar( show);
      tv.validate();
      JComponent parent = tv.getTvComponent();

      // Notify parent of change in shape
			if (parent != null && parent instanceof TvObject) {				
				((TvObject)parent).notifyShapeChange();
			}
			else {
				tv.notifyShapeChange();
			}
    }
  }
  
  /**
   * Hand cursor only while an interactive cursor exists and eventCheck is true.
   */
  private void showCursorActive( boolean eventCheck) {
    if (getTvCursor(0) != null && eventCheck) {
      setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
    }
    else {
      setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
    }
  }

  
  /**
   * Show the specified menu.
   */
  
  public void showMenu( JPopupMenu p, int x, int y) {
    // Stores p as the current menu, then shifts it left or up when it would extend past this
    // component's bounds. Example: bounds (0,0,800,600), menu width 200, x 700: 800 < 900, so x
    // becomes 500.
    menu = p;
    if ( menu != null) {
      Rectangle r = getBounds();
      Dimension d = menu.getPreferredSize();
      if ( r.x+ r.width< x+ d.width) x-= d.width;
      if ( r.y+ r.height< y+ d.height) y-= d.height;
      menu.show( this, x, y);
    }
  }
  
  /**
   * Does nothing if a timer exists. Ticks coalesce so a slow step does not pile up events; the
   * first tick waits 1000 ms, then one fires every masterClockSpeed ms.
   */
  public void startCineTimer() {
    if ( cineTimer == null) {
      cineTimer = new Timer( masterClockSpeed, this);
      cineTimer.setCoalesce(true);
      cineTimer.setRepeats(true);
      cineTimer.setInitialDelay(1000);
      cineTimer.start();
    }
  }
  
  /**
   * Removing this as listener and nulling the field means a tick queued before the stop is caught
   * by the null check in actionPerformed.
   */
  public void stopCineTimer() {
    if ( cineTimer != null) {
      cineTimer.stop();
      cineTimer.removeActionListener( this);
      cineTimer = null;
    }
  }
  
  /**
   * True when p1 is the cell of the latest press; the scan ends when the index runs off the array.
   */
  private boolean testTempSelection( TvObject p1) {
    boolean val = false;
    try {
      int i = 0;
      while (true) {
        val|= tempSelection[i++] == p1;
      }
    } catch (Exception e) {}
    return val;
  }
  
  /**
   * The key names the icon (key + ".gif") and, lowercased with the system locale, the command:
   * "AddColorBar" becomes "addcolorbar" for actionPerformed. Only the target cell is attached;
   * callers add "Point" when the command needs it.
   */
  public JMenuItem tvMenuItem( TvObject target, String description, String key) {
    Thumbnail t = new Thumbnail( NCaseUI.getIcon(key+".gif"));
    t.setPreferredSize( TvMenu.getPreferredIconSize());
    JMenuItem item = new JMenuItem( "      "+NCaseUI.getTranslation(description), t);
    item.setActionCommand( key.toLowerCase( NCaseUI.getSystemLocale()));
    item.addActionListener( this);
    item.putClientProperty( "TvObject", target);
    item.setBackground( NCaseUI.getColor("TvMenu.colour", Color.white));
    return item;
  }

  public void addSendToListener( SendToListener stl) {
    this.sendToListener = stl;
  }
  
  
  /** 
   * Check to see if a TvCursor is operating on the given pane
   */
  
  private boolean tvCursorActive( TvObject pane) {
    // True when any interactive cursor belongs to pane; the walk ends when getTvCursor returns
    // null and the call throws.
    int idx = 0;
	  
    try {
      while (true) { // Ends when the cursors run out
        TvCursor cursor = getTvCursor(idx++);
        if ( cursor.getOverlayParent() == pane) return true;
      }
    } catch (Exception e) {}
    return false;
  }

  /**
   * The explicitly set manager, else the nearest ancestor of that type, else null.
   */
  public RearrangeManager getRearrangeManager()
  {
	if ( reram != null)
		return reram;
	else
		return (RearrangeManager) SwingUtilities.getAncestorOfClass(
      		( rearrangeManagerClass==null) ?
      		(rearrangeManagerClass=loadClass("ncase.swing.RearrangeManager")) : rearrangeManagerClass, this);
  }


 /**
  * Parses the configured clock speed; a non-numeric value throws NumberFormatException.
  */
 private int getMasterClockSpeed(String def) {
   String speed = NCaseUI.getString( "TV.MasterClockSpeed", def);
   return Integer.parseInt( speed);
 }
  
 /**
  * Cine submenu whose items follow the target's state: playing and paused offers resume and single
  * steps, playing offers Pause, both offer Stop, stopped offers Start, and Control is always
  * present.
  */
 private static class CineMenu extends TvMenu  {
 	
  private final TvSet tvSet;
  
  public CineMenu( TvSet tvSet, ActionListener l, TvObject target, int x, int y) {
  	super( "Cine", "Cine.gif", l, target, x, y);
  	
  	this.tvSet = tvSet;
  	Point p = new Point( x, y);
    if ( target.getCineActive()) {
      if ( target.getCinePaused()) {
        add( makeItem( l, p, target, "Start", "Restart", "Cine"));
        add( makeItem( l, p, target, "StepUp","Step Forward","Cine"));
        add( makeItem( l, p, target, "StepBack","Step Back","Cine"));
      } else add( makeItem( l, p, target, "Pause", "Pause", "Cine"));    
      add( makeItem( l, p, target, "Stop", "Stop", "Cine"));
    } else add( makeItem( l, p, target, "Start", "Start", "Cine"));
    add( makeItem( l, p, target, "Control", "Control...", "Cine"));
  	
  	}		
 }
  
/**
 * View submenu toggling the detail groups. Each item shows the "off" icon while its group is
 * visible and the "on" icon while hidden, and its command carries the negated state, for example
 * "view.studydetails=false".
 */
private static class ViewMenu extends JMenu  {
 	
  private final TvSet tvSet;
  
  public ViewMenu( TvSet tvSet, ActionListener l, TvObject target, int x, int y) {
  	
  	this.tvSet = tvSet;
    JMenuItem mi;
    Thumbnail t0 = new Thumbnail( NCaseUI.getIcon("on.gif"));
    t0.setPreferredSize( TvMenu.getPreferredIconSize());
    Thumbnail t1 = new Thumbnail( NCaseUI.getIcon("off.gif"));
    t1.setPreferredSize( TvMenu.getPreferredIconSize());
    Color menuColour = NCaseUI.getColor("TvMenu.colour", Color.white);
  	Point p = new Point( x, y);
 	
 	Thumbnail std = new Thumbnail( NCaseUI.getIcon("imagelabels.gif"));
 	std.setPreferredSize(TvMenu.getPreferredIconSize());
 	this.init( "     "+NCaseUI.getTranslation( "View"), std);
  	this.setBackground( menuColour);
  	
  	// The patient item is left out when "Splash.hidePatientDetails" is set.
  	if ( !NCaseUI.getBoolean( "Splash.hidePatientDetails")) {
  		/* Patient Details */ 
  		if (target.patientDetailsVisible()) 
  			mi = new JMenuItem( NCaseUI.getTranslation( "Patient Details"), t1);
  		else
  			mi = new JMenuItem( NCaseUI.getTranslation( "Patient Details"), t0);
  		mi.setBackground( menuColour);
  		mi.addActionListener( l);
  		mi.setActionCommand( "view.patientdetails="+!target.patientDetailsVisible());   
  		mi.putClientProperty( "TvObject", target);
  		mi.putClientProperty( "Point", p);
  		add( mi);
  	}
  	
  	/* Study Details */ 
  	if (target.studyDetailsVisible()) 
  		mi = new JMenuItem( NCaseUI.getTranslation( "Study Details"), t1);
  	else
  		mi = new JMenuItem( NCaseUI.getTranslation( "Study Details"), t0);
  		mi.setBackground( menuColour);
  		mi.addActionListener( l);
  		mi.setActionCommand( "view.studydetails="+!target.studyDetailsVisible()); 
  		add( mi);
  	
  	/* Image Details */ 
  	if (target.imageDetailsVisible()) 
  		mi = new JMenuItem( NCaseUI.getTranslation( "Image Details"), t1);
  	else
  		mi = new JMenuItem( NCaseUI.getTranslation( "Image Details"), t0);
  	mi.setBackground( menuColour);
  	mi.addActionListener( l);
  	mi.setActionCommand( "view.imagedetails="+!target.imageDetailsVisible());   
  	add( mi);
  	
  	/* Associated Data Details */ 
	if (target.getDataFile().getNumCurveGroups() > 0) {
  		// The curves item is added only when the target's data file has curve groups, so the
  		// target must have a data file.
  		if (target.associatedDataVisible()) 
  			mi = new JMenuItem( NCaseUI.getTranslation( "Curve(s)"), t1);
  		else
  			mi = new JMenuItem( NCaseUI.getTranslation( "Curve(s)"), t0);
  		mi.setBackground( menuColour);
  		mi.addActionListener( l);
  		mi.setActionCommand( "view.associateddata="+!target.associatedDataVisible());   
  		add( mi);
    }
  }		
 }

 /**
  * Accessory panel in the save chooser holding the DICOM options that saveTv reads through the
  * getters; it uses no layout manager and places its children itself in doLayout.
  */
 private static class DicomFileAttributes extends JPanel implements ActionListener {
  private JLabel title;
  private JCheckBox part10, screenGrab, singleFile, useDicomDir, anon;
  private JComboBox syntax;
  private JLabel nameLabel, idLabel;
  private JTextField name, id;
  
  /**
   * Parallel to syntaxUIDS: the combo index chosen here picks the UID string at the same position.
   */
  private String[] syntaxOptions = { 
    "Default Transfer Syntax",
    "Explicit VR Little Endian",
    "Explicit VR Big Endian",
    "Lossless JPEG",
    "Lossy JPEG",
    "MPEG2",
    "Lossless JPEG2000",
    "Lossy JPEG2000"
  };
  
  private String[] syntaxUIDS = {
    "1.2.840.10008.1.2",
    "1.2.840.10008.1.2.1",
    "1.2.840.10008.1.2.2",
    "1.2.840.10008.1.2.4.70",
    "1.2.840.10008.1.2.4.50",
    "1.2.840.10008.1.2.4.100",
    "1.2.840.10008.1.2.4.90",
    "1.2.840.10008.1.2.4.91"
  };
  
  private final TvSet tvSet;
  
  public DicomFileAttributes( TvSet tvSet) {
    super();
    this.tvSet = tvSet;

    setBackground( Color.white);
    setBorder( BorderFactory.createLoweredBevelBorder());
    setLayout( null);
    
    title = new JLabel( "DICOM properties");
    title.setFont( new Font( "ariel", Font.BOLD, 12));
    add( title);
    
    part10 = new JCheckBox( "Part 10 Meta File(s)");
    part10.setBackground( Color.white);
    // Part 10 output is on by default.
    part10.setSelected( true); // Default
    add( part10);
    
    screenGrab = new JCheckBox( "RGB Screen Capture");
    screenGrab.setBackground( Color.white);
    screenGrab.addActionListener( this);
    add( screenGrab);
    
    singleFile = new JCheckBox( "Combine Images in Series");
    singleFile.setBackground( Color.white);
    // Combining and anonymizing start enabled because the RGB box starts unchecked;
    // actionPerformed keeps them in step afterwards.
    singleFile.setEnabled( !screenGrab.isSelected());
    add( singleFile);
        
    syntax = new JComboBox( syntaxOptions);
    add( syntax);
    
    useDicomDir = new JCheckBox( "Update DicomDir");
    useDicomDir.setBackground( Color.white);
    // Created disabled, and nothing in this class enables it.
    useDicomDir.setEnabled( false);
    add( useDicomDir);
   
    anon = new JCheckBox( "Anonymize");
    anon.setBackground( Color.white);
    anon.addActionListener( this);
    anon.setEnabled( !screenGrab.isSelected());
    add( anon);
            
    nameLabel = new JLabel( "Name:");
    // Name and ID controls are enabled only when anonymize is both enabled and checked.
    nameLabel.setEnabled( anon.isEnabled()&& anon.isSelected());
    add( nameLabel);
    
    name = new JTextField( "anon");
    name.setEnabled( anon.isEnabled()&& anon.isSelected());
    add( name);
    
    idLabel = new JLabel( "       ID:");
    idLabel.setEnabled( anon.isEnabled()&& anon.isSelected());
    add( idLabel);
    
    // "UNCHANGED" is the value saveTv treats as keeping the original patient ID.
    id = new JTextField( "UNCHANGED");
    id.setEnabled( anon.isEnabled()&& anon.isSelected());
    add( id);

  }
  
  public boolean getPart10() {
    return part10.isSelected();
  }
  
  public boolean getRGB() {
    return screenGrab.isSelected();
  }
  
  public boolean getExplicit() {
    // Any choice other than the first counts as explicit VR; only index 2 is big endian.
    return syntax.getSelectedIndex() > 0;
  }
  
  public boolean getBigEndian() {
    return syntax.getSelectedIndex() == 2;
  }
  
  public String getTransferSyntax() {
    // With no selection (-1) the UID of entry 0 is returned.
    int n = syntax.getSelectedIndex();
    if (n >= 0) {
      return syntaxUIDS[n];
    }
    return "1.2.840.10008.1.2";
  }
  
  public boolean getAnonymized() {
    return anon.isSelected();    
  }
  
  public boolean getCombine() {
    return singleFile.isSelected();
  }
  
  public String getPatientName() {
    return name.getText();
  }
  
  public String getPatientId() {
    return id.getText();
  }

  /**
   * Draws a separator just below the title, inset 4 px from each side.
   */
  public void paint( Graphics g) {
    super.paint( g);
    Dimension d = getSize();
    Dimension pref = title.getPreferredSize();
    g.setColor( Color.black);
    g.drawLine( 4, pref.height+4, d.width-4, pref.height+4);
  }
  
  public Dimension getPreferredSize() {
    // Fixed size, so the chooser always reserves the same room for the panel.
    return new Dimension( 180, 450);
  }

  public void actionPerformed( ActionEvent ae) {
    // An RGB capture disables combining and anonymizing; the ID and name controls then follow
    // anonymize's enabled and checked state.
    singleFile.setEnabled( !screenGrab.isSelected()); // Must be off for RGB!
    anon.setEnabled( !screenGrab.isSelected());     // Ditto
    idLabel.setEnabled( anon.isEnabled()&& anon.isSelected());
    id.setEnabled( idLabel.isEnabled()); // Match state of label
    nameLabel.setEnabled( idLabel.isEnabled()); // Ditto
    name.setEnabled( idLabel.isEnabled()); // Ditto
  }
  
  /**
   * Stacks the controls from (4,4) with 4 px gaps (6 after the title). Name and ID fields fill the
   * width left after their labels, minus 8: width 180 with a 40 px label gives x = 48 and field
   * width 180 - 56 = 124.
   */
  public void doLayout() {
    super.doLayout();
    Dimension d = getSize();
    
    int x = 4, y = 4;
    Dimension pref = title.getPreferredSize();
    title.setBounds( x, y, d.width- (2*y), pref.height);
    y+= pref.height+ 6;
    
    pref = part10.getPreferredSize();
    part10.setBounds( x, y, pref.width, pref.height);
    y+= pref.height+ 4;
    
    pref = screenGrab.getPreferredSize();
    screenGrab.setBounds( x, y, pref.width, pref.height);
    y+= pref.height+ 4;
    
    pref = singleFile.getPreferredSize();
    singleFile.setBounds( x, y, pref.width, pref.height);
    y+= pref.height+ 4;
    
    pref = syntax.getPreferredSize();
    syntax.setBounds( x, y, pref.width, pref.height);
    y+= pref.height+ 4;
    
    pref = useDicomDir.getPreferredSize();
    useDicomDir.setBounds( x, y, pref.width, pref.height);
    y+= pref.height+ 4;
    
    pref = anon.getPreferredSize();
    anon.setBounds( x, y, pref.width, pref.height);
    y+= pref.height+ 4;
    
    pref = nameLabel.getPreferredSize();
    nameLabel.setBounds( x, y, pref.width, pref.height);
    x+= pref.width+ 4;
    
    pref = name.getPreferredSize();
    name.setBounds( x, y, d.width- (x+ 8), pref.height); // Use all spare space
    y+= pref.height+ 4;
    
    x = 4;
    pref = idLabel.getPreferredSize();
    idLabel.setBounds( x, y, pref.width, pref.height);
    x+= pref.width+ 4;
    
    pref = id.getPreferredSize();
    id.setBounds( x, y, d.width- (x+ 8), pref.height); // Use all spare space
    y+= pref.height+ 4;
    
    
  }
 }

 // Cached classes for listener and ancestor lookups
 private static Class mouseListenerClass;
 /**
  * Class objects filled on first use by loadClass for the listener lookups in dispose and the
  * ancestor searches.
  */
 private static Class mouseMotionListenerClass;
 private static Class keyListenerClass;
 private static Class tvClass;
 private static Class tabbedMenuPaneClass;
 private static Class rearrangeManagerClass;
 
 /**
  * Turns ClassNotFoundException into NoClassDefFoundError, so callers need no checked-exception
  * handling.
  */
 static Class loadClass(String name) {
 	try {
 		return Class.forName(name);
 	} catch (ClassNotFoundException ex) {
 		throw new NoClassDefFoundError(ex.getMessage());
 	}
 }

}
