package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.swing.colour.ColorBarEventListener;
import ncase.swing.colour.ColorScaleFactory;
import ncase.util.DataFile;
import ncase.util.Modality;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;
import ncase.util.WindowPreset;

/**
 * A display host that lays out one TV component plus an optional local ColorBarContainer, a
 * scrollbar and a widget set; without a local bar it follows a parent bar's changes.
 */
public class TvWindow extends TvObject implements ColorBarEventListener, AdjustmentListener, TvWidgetListener {
  // STATE VARIABLES
  protected ColorBarContainer parentBar = null;
  protected boolean allowColorBar = true;
  protected boolean hideColorBar = false;
  protected int colorBars = 1;
  protected int colorBarAnchor = SwingConstants.EAST;
  protected boolean showColorBarLimits = true;
  protected int defaultWindowIndex = 1;

  protected int[] winCentres = null;
  protected int[] winWidths = null;
  protected boolean fusion;
  protected int overlayDrawMode = 4;
  protected int fusionMixLevel = 50;
  
  protected TvWidgetSet widgets = null;
  protected TvWidgetListener widgetInterpose = null;
  // METHODS
  /**
  * Constructor for a TvWindow.
  * @param boolean addOwnColorBar - if a ColorBarContainer is to be created when the TvWindow is constructed
  * @param boolean doubleBuffered - passed to internal component creation
  */
  public TvWindow(boolean addOwnColorBar, boolean doubleBuffered){
    super(doubleBuffered);
    
    // Null layout: doLayout() places every child by hand, so any added child needs a case there or
    // it keeps zero bounds.
    setLayout(null);
    
    if (addOwnColorBar) {
      ColorBarContainer container = new ColorBarContainer();
      container.setAlignment(colorBarAnchor);
      container.addColorBarListener(this);
      addTvComponent(container);
    } // if
  } // constructor(boolean, boolean)
  /**
  * Constructor for a double buffered TvWindow.
  * @param boolean addColorBar - if a ColorBarContainer is to be created when the TvWindow is constructed
  */
  public TvWindow(boolean addColorBar){
    this(addColorBar, true);
  } // constructor(boolean)
  /**
  * Constructor for a double buffered TvWindow, no internal ColorBarContainer is created.
  */
  public TvWindow(){
    this(false, true);
  } // constructor
  /**
  * Layout the TvComponent, place the embedded ColorBarContainer and ScrollBar
  */
  public void doLayout() {
    Dimension dim = getSize();
    JScrollBar sb = getScrollBar();
    Dimension b;
    // accomodate the scrollbar - if any  
    if (sb != null && sb.isVisible() == true) {
      b = sb.getPreferredSize();
      if (sb.getOrientation() == JScrollBar.VERTICAL) {
        // The vertical bar hugs the right edge with a 2 pixel margin; the width it takes is cut
        // from the area left for the colour bar and image.
        sb.setBounds(dim.width-(b.width+2), 2, b.width, dim.height-4);
        dim.width-=b.width;
      } // if
      else {
        sb.setBounds(2, dim.height-(b.height+2), dim.width-4, b.height);
        dim.height-=b.height;
      } // if
    } // if
    int tx=2, ty=2;
    int widgetHeight = 0;
    
    ColorBarContainer cbc = getLocalColorBar();
    
    // arrange the widgets
    if (widgets != null && widgets.isVisible()) {
      b = widgets.getPreferredSize();
      int w = b.width;
      int h = b.height;

      // Remembered so an EAST colour bar can start below the widgets, which share its column.
      widgetHeight = h;
  
      if (cbc != null && cbc.isVisible() == true && colorBarAnchor == SwingConstants.EAST) {
        b = cbc.getPreferredSize();
        // With an EAST bar the widgets take the bar's width, so both line up in one column.
        w = b.width; 
      } // if
      // lay it out on top of the ColorBar, or in the parent's area if none it exists
      widgets.setBounds(dim.width - (w + 2), ty, w, h);      
    } // if
    
    // arrange the colorbar in the appropriate position
    if (cbc != null && cbc.isVisible() == true) {
      b = cbc.getPreferredSize();
      switch (colorBarAnchor) {
        case SwingConstants.NORTH:
          cbc.setBounds(2, 2, dim.width-4, b.height);
          ty+=b.height;
          dim.height-=b.height;
          break;
        case SwingConstants.EAST:
          // Starts at widgetHeight+2 and is that much shorter, so it never overlaps the widgets
          // placed above.
          cbc.setBounds(dim.width-(b.width+2), widgetHeight+2, b.width, dim.height-(4+widgetHeight));
          dim.width-=b.width;
          break;
        case SwingConstants.WEST:
          cbc.setBounds(2, 2, b.width, dim.height-4);
          tx+=b.width;
          dim.width-=b.width;
          break;
        case SwingConstants.SOUTH: default:
          cbc.setBounds(2, dim.height-(b.height+2), dim.width-4, b.height);
          dim.height-=b.height;
          break;
      } // switch
    } // if
    // allow the tvcomponent to fill remaining space and then lay itself out
    JComponent jc = getTvComponent();
    if (jc != null) {
      // tx/ty already skip a WEST or NORTH bar; the -4 leaves the 2 pixel margin on each side,
      // e.g. a 400x300 area with a 40 wide EAST bar gives 356x296 at (2,2).
      jc.setBounds(tx, ty, dim.width-4, dim.height-4);
      jc.doLayout();
    } // if
  } // doLayout()
  /**
  * Query if if the TvWindow can utilize a ColorBar - this does not mean that a legal target is visible.
  * @return boolean true if shows a ColorBar - if any registered
  */
  public boolean colorBarAllowed() {return allowColorBar;}
  /**
  * Indicate if the TvWindow can support the modality of a ColorBar, must be true for a TvWindow to have showColorBar() true.
  * @param b - boolean, true if the TvWindow is allowed to display a ColorBar
  */
  public void setColorBarAllowed(boolean b) {
    allowColorBar = b;
    // Disallowing also removes a local bar already shown, so showColorBar(true) must not be relied
    // on afterwards.
    if (allowColorBar == false) showColorBar(false);
  } // setColorBarAllowed(boolean)
  /**
  * Add a Component to the visual facility of the TvWindow, given special cases for ColorBarContainer and ScrollBar
  * @param comp - Component to add to the TvWindow
  */
  public void addTvComponent(Component comp) {
    if (comp == null) return;
    
    // Only one display component is kept: adding anything other than a colour bar or scrollbar
    // first removes the current one.
    if (comp instanceof ColorBarContainer == false && comp instanceof JScrollBar == false) {
      JComponent p = getTvComponent();
      if (p != null) {
        remove(p);
        p = null;
      } // if
    } // if
    add(comp);
  } // addTvComponent(Component)
  /**
  * Obtain the non-ColorBarContainer Component if any that contains the bits of the TvWindow for display
  * @return JComponent where bits of the TvWindow reside on paint, null if no such thing as yet
  */
  public JComponent getTvComponent() {
    JComponent p = null;
    Component c;
    try {
      // Walks children until getComponent throws past the end; the catch ends the loop, so an
      // empty window returns null.
      for (int i=0;;i++) {
        c = getComponent(i);
        if (c instanceof ColorBarContainer || c instanceof JScrollBar) continue;
        if (c instanceof TvObject || c instanceof TvGraphSet || c instanceof XrefPane || c instanceof OverlayObjectGenerator) return (JComponent)c;
        // Falls back to the last unknown child; the message is printed only when such a fallback
        // was picked.
        p = (JComponent)c; // and pick the last one - risky so report it
      } // for
    } // try
    catch(Exception e) {
      if (p != null) {
        System.out.println("TvWindow<"+this+">non-standard tv component="+p);
      } // if
    } // catch
    
    return p;
  } // getTvComponent()
  /**
  * Maximize the TvWindow, and enable the scrollbar of the enclosing TvWindow
  * if maximized while this one has no scrollbar, disable it otherwise
  * @param max boolean value to indicate the state of maximization that the owning JInternalFrame is in
  * @param dw int value to indicate the width of the Desktop that owns the JInternalFrame
  * @param dh int value to indicate the height of the Desktop that owns the JInternalFrame
  */
  public void setMaximized(boolean max, int dw, int dh) {
    super.setMaximized(max, dw, dh);
    // manipulate the scrollbar of the enclosing TvWindow as needed if the TvObject is maximized
    JScrollBar scrollbar = getScrollBar();
    try {
      JComponent parent=this;
      // Climbs ancestors until a TvWindow; with none, the cast or null parent throws and the call
      // does nothing more.
      do {
        parent=(JComponent)parent.getParent();
      } while (parent instanceof TvWindow == false);
      TvWindow tvwindow = (TvWindow)parent;
      // The outer window scrolls only when this maximized window has no scrollbar of its own, so
      // two bars never drive the same frames.
      if (max == true && scrollbar == null) tvwindow.setScrollbarEnabled(true);
      else tvwindow.setScrollbarEnabled(false);
    } // try
    catch (Exception e) {
    } // catch
  } // setMaximized
  /**
  * Query if the scrollbar is in use by the TvObject
  * @return boolean true if on or around the TvObject - false otherwise
  */
  public boolean getScrollbarEnabled() {
    JScrollBar scrollbar = getScrollBar();
    if (scrollbar != null) return scrollbar.isVisible();
    return false;
  } // getScrollbarEnabled()
  /**
  * Toggle the scrollbar on and off as needed
  * @param b - if the scrollbar is to be in use by this TvWindow or not
  */
  public void setScrollbarEnabled(boolean b) {
    JScrollBar jsb = getScrollBar();
    if (jsb != null) {
      // Any existing bar is dropped first, so enabling twice still leaves one bar, rebuilt with
      // the current anchor and frame count.
      remove(jsb);
    } // if
    
    if (b == true) {
      // The scrollbar runs alongside the colour bar: vertical for EAST/WEST anchors, horizontal
      // otherwise.
      if (colorBarAnchor == SwingConstants.EAST || colorBarAnchor == SwingConstants.WEST) {
        jsb = new JScrollBar();
      } // if
      else {
        jsb = new JScrollBar(JScrollBar.HORIZONTAL);
      } // if
      
      addTvComponent(jsb);
      // Extent 1 over 0..count, so each value is one frame index.
      jsb.setValues(getScrollableIndex(), 1, 0, getScrollableCount());
      jsb.addAdjustmentListener(this);
    } // if
    
    if (isShowing() == true) {
      validate();
      notifyShapeChange(); 
    } // if
  } // setScrollbarEnabled(boolean)
  public void setFusionMode(boolean b) {
    fusion = b;
  } // setFusionMode(boolean)
  public boolean getFusionMode() {return fusion;}
  /**
  * Returns the number of images in the TvObject array - if any
  * @return int - the number of frames in the current window
  */
  public int getScrollableCount() {
    JComponent tvCompo = getTvComponent();
    if (tvCompo instanceof TvObject) return ((TvObject)tvCompo).getScrollableCount();
    return super.getScrollableCount();
  } // getScrollableCount()
  /**
  * Sets the currently index image in a TvObject array, with a true argument to the two argument form of this method
  * @param frameIndex int index of the image in the array - if any
  */
  public void setScrollableIndex(int frameIndex) {setScrollableIndex(frameIndex, true);}
  /**
  * Sets the currently index image in a TvObject array, with a boolean flag to query scheduling of paint event
  * @param frameIndex int index of the image in the array - if any
  * @param yes - if an immediately scheduled paint event is allowed to occur
  */
  public void setScrollableIndex(int frameIndex, boolean yes) {
    JScrollBar jsb = getScrollBar();
    // Comparing first avoids re-firing adjustmentValueChanged, which would call back into this
    // method.
    if (jsb != null && jsb.getValue() != frameIndex) jsb.setValue(frameIndex);
    if (this.stackIndex != frameIndex) {
      this.stackIndex = frameIndex;
      if (yes == true) scheduleRepaint();
    } // if
  } // setScrollableIndex(int)
  /**
  * Custom method to paint the TvWindow, in order to restrict the bounding rectangle to do flip-on-focus effect on select/unselect
  * @param g Graphics context where the TvWindow is to be painted to
  */
  public void paint(Graphics g) {
    if (isOpaque() == true) {
      Dimension dim = getSize();
      g.setColor(getBackground());
      // A selected window leaves a 1 pixel unpainted border, giving the focus outline.
      if (isSelected() == false) g.fillRect(0, 0, dim.width, dim.height);        
      else g.fillRect(1, 1, dim.width-2, dim.height-2);
    } // if
    paintChildren(g);    
  } // paint()
  /**
  * Implementation of the AdjustmentListener interface, do not invoke directly,
  * will call setScrollableIndex(int) in response to user intervention with the included ScrollBar
  */
  public void adjustmentValueChanged(AdjustmentEvent e) {
    setScrollableIndex(e.getValue());
  } // adjustmentValueChanged(AdjustmentEvent)
  /**
  * Set a parent ColorBarContainer that the TvWindow can follow
  * @param parentBar - parent ColorBarContainer that is to be followed
  */
  public void setParentColorBar(ColorBarContainer parentBar) {
    // Same bar twice is a no-op, avoiding a double listener registration.
    if (this.parentBar == parentBar) return;

    if (this.parentBar != null) {
      this.parentBar.removeColorBarListener(this);
      this.parentBar = null;
    } // if

    ColorBarContainer cbc = getLocalColorBar();

    this.parentBar = parentBar;

    // Only follows the parent when no local bar exists; eventType 2 copies the parent's background
    // at once.
    if (cbc == null && this.parentBar != null) {
      colorBarChange(new ColorBarEvent(this.parentBar.getBar(), 2));
      this.parentBar.addColorBarListener(this);

      setModality(); 
    } // if
  } // setParentColorBar(ColorBarContainer)
  /**
  * Apply the settings of a Modality to the current ColorBarContainer
  * @param modality - Modality of image data to extract some settings from
  */
  public void setModality(Modality modality) {
    try {
      ColorBarContainer colorBarC = getColorBar();

      if (colorBarC == null) return;

      colorBarC.setMonochrome(modality.getPrefersMono());
      if (modality.getPrefersAbsolute() == true) colorBarC.setAbsolute(true);
      colorBarC.setUnits(modality.getUnits());
    } // try
    catch (Exception exception) {
      exception.printStackTrace();
    } // catch
  } // setModality()
  /**
  * Public
  * set the modality based on the modality of the file of the TvWindow, if any
  */
  public void setModality() {
    if (file != null) setModality(file.getModality());
  } // setModality()
  /**
  * Public
  * Reposition the embedded ColorBarContainer, if any, on the TvWindow and adjust the host ScrollBar if required
  * @param orient int with directional constants specified in SwingConstants
  */
  public void setColorBarOrientation(int orient) {
    colorBarAnchor=orient;

    ColorBarContainer cbc = getColorBar();
    JScrollBar jsb = getScrollBar();

    // A bar borrowed from the parent is never moved or re-added here.
    if (cbc == null || cbc == parentBar) return;

    // Remove and re-add so the container's new alignment is picked up; the scrollbar is
    // re-oriented to match.
    remove(cbc);
    cbc.setAlignment(colorBarAnchor);
    addTvComponent(cbc);
    if (jsb != null) {
      remove(jsb);
      if (colorBarAnchor == SwingConstants.EAST || colorBarAnchor == SwingConstants.WEST) {
        jsb.setOrientation(JScrollBar.VERTICAL);
      } // if
      else {
        jsb.setOrientation(JScrollBar.HORIZONTAL);
      } // if
      addTvComponent(jsb);
    } // if
  } // setColorBarOrientation(int)
  public void showColorBarLimits(boolean b) {
    showColorBarLimits=b;
    ColorBarContainer cbc = getColorBar();
    if (cbc != null) cbc.showColorBarLimits(showColorBarLimits);
  } // showColorBarLimits(boolean)
  /**
  * Public
  * Toggle the proper displaying of the TvWindow local ColorBarContainer, constructing one if necessary
  * @param boolean yes - set to display the ColorBarContainer local to the TvWindow
  */
  public void showColorBar(boolean yes) {
    ColorBarContainer cbc = getLocalColorBar();
    // A new bar copies the parent's bar count and scales so switching to it keeps the same look.
    if (cbc == null && yes == true) {
      cbc = new ColorBarContainer();
      cbc.addColorBarListener(this);
      cbc.setAlignment(colorBarAnchor);
      cbc.showColorBarLimits(showColorBarLimits);
      if (parentBar != null) {
        int nb=parentBar.getNumBars();
        cbc.setNumBars(nb);
        for (int i=0;i<nb;i++) cbc.setScale(i,parentBar.getScaleNum(i));
      } // if
      addTvComponent(cbc);
    } // if
    else if (cbc != null && yes == true) {
      // An existing bar is only re-shown, and stays hidden if hideLocalColorBar(true) was set.
      cbc.setVisible(!hideColorBar);
    } // if
    else if (cbc != null && yes == false) {
      remove(cbc);
    } // if

    // Listening moves wholly to the local bar or back to the parent, never both.
    if (yes == true) {
      if (parentBar != null) parentBar.removeColorBarListener(this);
      cbc.addColorBarListener(this);
      if (file != null) setModality();
    } // if
    else {
      if (cbc != null) cbc.removeColorBarListener(this);
      if (parentBar != null) parentBar.addColorBarListener(this);
    } // if
    
    validate();
    notifyShapeChange();
  } // showColorBar(boolean)
  public JScrollBar getScrollBar() {
    try {
      Component c;
      int i = 0;
      do {
        c = getComponent(i++);
      } while (c instanceof JScrollBar == false);
      return (JScrollBar)c;
    } // try
    catch (Exception exception) {
    } // catch
    return null;
  } // getScrollBar()
  public ColorBarContainer getLocalColorBar() {
    Component c;
    ColorBarContainer cbc = null;
    try {
      int i = 0;
      do {
        c = getComponent(i++);
      } while (c instanceof ColorBarContainer == false);
      cbc = (ColorBarContainer)c;
    } // try
    catch (Exception exception) {
    } // catch
   
    return cbc;
  } // getLocalColorBar()
  public void hideLocalColorBar(boolean yes) {
    hideColorBar = yes;
    ColorBarContainer cbc = getLocalColorBar();
    if (cbc == null) return;

    cbc.setVisible(!hideColorBar);
  } // hideLocalColorBar(boolean)
  public boolean colorBarIsHidden() {
    ColorBarContainer cbc = getLocalColorBar();
    if (cbc == null) return false;

    // Hidden counts only when both the flag is set and the bar is actually not visible.
    return !cbc.isVisible() && hideColorBar;
  } // colorBarIsHidden()
  public ColorBarContainer getColorBar() {
    ColorBarContainer cbc = getLocalColorBar();

    // A local bar hidden by request is still the target; otherwise an invisible local bar defers
    // to the parent.
    if (cbc == null) return parentBar;
    if (cbc.isVisible() == true) return cbc;
    if (hideColorBar == true) return cbc;
    return parentBar;
  } // getColorBar()
  public  boolean colorBarIsVisible() {
    ColorBarContainer cbc = getColorBar();
    return cbc != null && cbc != parentBar && (cbc.isVisible() == true || hideColorBar == true);
  } // colorBarIsVisible()
  public Rectangle getImageArea() {
    JComponent tvCompo = getTvComponent();
    if (tvCompo != null) {
      Rectangle rect = tvCompo.getBounds();
      if (tvCompo instanceof TvObject) {
        TvObject tv = (TvObject)tvCompo;
        Rectangle r = tv.getImageArea();

        rect.x+=r.x;
        rect.y+=r.y;
      } // if
      return rect;
    } // if

    Dimension dim = getSize();
    int x=0, y=0;
    if (colorBarIsVisible() == true) {
      Dimension colorBarD=getColorBar().getSize();
      switch (colorBarAnchor) {
        case SwingConstants.NORTH:
          dim.height-=colorBarD.height;
          y=0;
          break;
        case SwingConstants.EAST:
          dim.width-=colorBarD.width;
          break;
        case SwingConstants.WEST:
          dim.width-=colorBarD.width;
          x=colorBarD.width;
          break;
        case SwingConstants.SOUTH: default:
          dim.height-=colorBarD.height;
          y=colorBarD.height;
          break;
      } // switch
    } // if

    return new Rectangle(x, y, dim.width,dim.height);
  } // getImageArea()
  public void colorBarChange(ColorBarEvent e) {
    if (e.eventType == 2) {
      setBackground(((ColorBar)e.eventSource).getBackgroundColor());
    } // if
  } // colorBarChange(ColorBarEvent)
  public void setScale(int scale) {
    ColorBarContainer colorBarC = getColorBar();
    // Scale changes never reach a parent's bar from here.
    if (colorBarC != null && colorBarC != parentBar) {
      colorBarC.setScale(scale);
    } // if
  } // setScale(int)
  public void dispose() {
    if (parentBar != null) parentBar.removeColorBarListener(this);
    parentBar = null;
    int nc = getComponentCount();
    for (int i=0;i<nc;i++) {
      Component c = getComponent(i);
      if (c instanceof ColorBarContainer) {
        ColorBarContainer cbc = (ColorBarContainer)c;
        cbc.dispose();
      } // if
      else if (c instanceof TvObject) {
        TvObject tvobj = (TvObject)c;
        tvobj.dispose();
      } // if
    } // for
    
    // Passing false drops the widget set and its listeners before removeAll().
    enableWidgetSet(false, null);
    
    removeAll();
    super.dispose();
  } // dispose()
  public void installDefaultWindow(ProtocolUI url) {installDefaultWindow(url, true);}
  public void installDefaultWindow(ProtocolUI url, boolean yes) {
    ColorBarContainer cbc = getColorBar();

    if (cbc == null) return;
    // The default window is applied at most once per bar.
    if (cbc.getDefaultWindowInstalled() == true) return;

    WindowPreset preset = null;
    String presetStr = null;

    if (url != null) {
      presetStr = url.getValue("preset");
      if (presetStr != null) preset = new WindowPreset(presetStr);
    } // if

    winCentres=null;
    winWidths=null;
    if (file == null) return;
    determineFileWindows();

    file.getModalityName();
    if (preset != null) cbc.setPreset(preset);
    else if (winWidths != null && winCentres != null) {
      int wi=defaultWindowIndex;
      // Clamps the index to the last window the file lists; an empty list gives -1 and skips the
      // block.
      if (wi >= winWidths.length) wi=winWidths.length-1; // range check so we have a valid window
      if (wi >= 0 && wi < winWidths.length && wi < winCentres.length) {
        int cc=winCentres[wi];
        int cw=winWidths[wi];
        int tw=(int)(getMaskedTrueMax()-getMaskedTrueMin());
        // A width wider than the data range is cut to that range and recentred; e.g. min 0, max
        // 1000, width 4000 gives width 1000, centre 500.
        if (cw > tw) {
          cw=tw;
          cc=(int)(getMaskedTrueMin()+cw/2);
        } // if
        // Passing !yes as the last flag lets the single-argument form use false.
        cbc.setAbsWindow(cc, cw, yes == false);
      } // if
    } // if

    cbc.setDefaultWindowInstalled(true);
  } // installDefaultWindow()
  public double getMaskedTrueMax() {return file != null ? file.getTrueMax() : 0.0;}
  public double getMaskedTrueMin() {return file != null ? file.getTrueMin() : 0.0;}
  public void enableWidgetSet(boolean b) {
    int[] types=null;
    if (b == true) {
      types=new int[1];
      types[0]=0;
    } // if
    enableWidgetSet(b, types);
  } // enableWidgetSet(boolean)
  public void enableWidgetSet(boolean b, int[] types) {
    // Creating and removing are symmetric: listener added with the set and removed before it is
    // dropped.
    if (widgets == null && b == true) {
      widgets = new TvWidgetSet();
      widgets.addListener(this);
      add(widgets);
    } // if
    else if (widgets != null && b == false) {
      remove(widgets);
      widgets.removeAllListeners();
      widgets=null;
    } // if
    if (widgets != null) widgets.setTypes(types);
  } // enableWidgetSet(boolean, int[])
  /**
  * Implementation of the TvWidgetListener interface for notification back from imbedded widget components
  * @param source - what originated the widget action
  * @param action - what kind of stuff was done to the widget
  */
  public void widgetPressed(Object source, int action) {
    if (widgetInterpose != null) widgetInterpose.widgetPressed(this, action);
  } // widgetPressed(Object, int)
  public void setWidgetListener(TvWidgetListener listener) {widgetInterpose=listener;}
  /**
  * Setter method for the mixing mode whenever overlays are being used
  * @param md int constant for mode
  */
  public void setOverlayMixMode(int md) {overlayDrawMode=md;}
  public int getOverlayMixMode() {return overlayDrawMode;}
  public void setDefaultWindowIndex(int ind) {defaultWindowIndex=ind;}
  protected void determineFileWindows() {
    // Parsed once; installDefaultWindow clears both arrays to force a re-read.
    if (winCentres != null || winWidths != null) return;
    if (file == null) return;
    String wcs=file.getString("[0x0028][0x1050]");
    if (wcs != null) {
      // Values are backslash separated; each becomes an int by truncation, and a bad token leaves
      // 0 in its slot.
      StringTokenizer st=new StringTokenizer(wcs,"\\");
      winCentres=new int[st.countTokens()];
      for (int i=0;i<winCentres.length;i++) {
        wcs=st.nextToken();
        try {
          winCentres[i]=(int)(new Double(wcs).doubleValue());
        } // try
        catch(Exception e) {NCaseUI.trace("TvWindow","installDefaultWindow wc="+wcs,3);}
      } // for
    } // if
    wcs=file.getString("[0x0028][0x1051]");
    if (wcs != null) {
      StringTokenizer st=new StringTokenizer(wcs,"\\");
      winWidths=new int[st.countTokens()];
      for (int i=0;i<winWidths.length;i++) {
        wcs=st.nextToken();
        try {
          winWidths[i]=(int)(new Double(wcs).doubleValue());
        } // try
        catch(Exception e) {NCaseUI.trace("TvWindow","installDefaultWindow ww="+wcs,3);}
      } // for
    } // if
  } // determineFileWindows()
  protected int installFileScale() {return installFileScale(file);}
  /**
  * Add in a file-specific color scale/lut if a VOI LUT Sequence is present in a DICOM-type DataFile
  */
  protected int installFileScale(DataFile dicomfile) {
    int scaleIndex=-1;
    int[] desc=dicomfile.getIntegerArray("[0x0028][0x3010][0].[0x0028][0x3002]");
    int[] data=dicomfile.getIntegerArray("[0x0028][0x3010][0].[0x0028][0x3006]");
    // Needs a three-value descriptor and at least desc[0] data entries; otherwise -1 means no
    // scale added.
    if (desc.length != 3 || data.length < desc[0]) return scaleIndex; // at least bail out
    // Name falls back to the second string, then "LUT", with the units or "RESCALE" appended.
    String lut=dicomfile.getString("[0x0028][0x3010][0].[0x0028][0x3003]", dicomfile.getString("[0x0008][0x103e]", "LUT"));
    lut+="/"+dicomfile.getString("[0x0028][0x1054]", "RESCALE");

    scaleIndex=ColorScaleFactory.addVOILut(lut,desc,data);
    // An inverted copy is added too, but only the plain scale's index is returned.
    ColorScaleFactory.addVOILut(lut+"/INVERTED",desc,data,1);
    return scaleIndex;
  } // installFileScale(DataFile)
  public void installOwnScale() {
    int si=installFileScale();
    if (si >= 0) {
      ColorBarContainer cbc = getColorBar();
      if (cbc != null) cbc.setScale(si);
    } // if
  } // installOwnScale()
} // TvWindow
