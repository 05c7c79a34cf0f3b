/*
 * Hosts one or two ColorBar children in a GridLayout, tracks which one is current, and relays
 * their changes to registered ColorBarEventListener objects. Listeners report per-bar min/max
 * ranges through setMinMax. These are kept in one table per bar slot and merged by
 * installAbsoluteLimits into absMin/absMax, which are pushed to the bar. Bar events come in
 * through colorBarChange and go out through fireEvent, either directly on the calling thread or
 * through qEvent, which hands them to a single background thread (run) that delivers only the
 * latest pending event. A popup menu built from the nested menu classes sends string commands back
 * to actionPerformed, which parses them into calls on the setters.
 */
package ncase.swing.colour;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import ncase.tree.Thumbnail;
import ncase.util.MenuGenerator;
import ncase.util.WindowPreset;

/** Container for ColorBars. Contains all operations for manipulating and
    displaying the ColorBar. */
public class ColorBarContainer extends JComponent
 implements ColorBarEventListener, ActionListener, MenuGenerator, Runnable {
    /**
     * Bounds for the items offered by ScalesMenu. setLayoutSpec keeps its own literal check of
     * 1..2, and absMin/absMax/limits hold exactly two slots, so raising MAX_COLOR_BARS alone would
     * let setNumBars index past those arrays.
     */
    public static final int MIN_COLOR_BARS=1;
    public static final int MAX_COLOR_BARS=2;
    private static final Dimension iconsz = new Dimension(24, 24); // size of menu icons
    /**
     * Applied to each new ColorBar and read by isHorizontal. Values 5 and 1 stack bars as grid
     * rows; any other value lines them up as columns.
     */
    private int alignment = 3;
    private transient Vector listeners;          // colorBar listeners
    /**
     * One table per bar slot, keyed by the listener object (or by a String after copy), each value
     * a RealPoint whose x is that listener's minimum and y its maximum.
     */
    private transient Hashtable limits[];        // (RealPoint)Listener key=>min/max data
    /**
     * Index of the child bar that the overloads without an index act on. setWindowLevel,
     * getWindowSaturation(int), setScale and colorBarChange move it as a side effect.
     */
    private int currentBar;                      // current bar within container
    private transient JPopupMenu menu=null;
    private boolean menu_enabled=true;
    private PresetWindowEditor windowEditor;
    private boolean changeColorsAllowed = true;
    private boolean rotateColorsAllowed = true;
    private boolean splitColorsAllowed = true;
    private boolean absModeAllowed = true;
    private boolean perSeriesScalingAllowed = false;
    private boolean monochrome = false;
    /**
     * Merged range per bar slot, rebuilt by installAbsoluteLimits. It falls back to 0..4095
     * whenever that slot's table is empty.
     */
    private double absMin[]={0,0};  // absolute limits for each window
    private double absMax[]={4095,4095};
    private boolean showLimits = true;
    private boolean showLimitBorders = false;
    /**
     * Pending payload for the dispatch thread: either an Integer event code or a whole
     * ColorBarEvent. Integer 0 means nothing to deliver, and null marks a disposed container.
     */
    private transient Object windowEvent;      // inbound event
    /**
     * Read and replaced only inside synchronized(this) blocks in qEvent and run, which is what
     * limits dispatch to one live thread.
     */
    private transient Thread eventThread;
    private boolean defaultWindowInstalled = false;
    private boolean invertedScales = false;
    /**
     * When positive, getPreferredSize returns this fixed length along the stacking axis instead of
     * summing the children.
     */
    private int maxsize = 0;   // max size of container in pixels

    /**
     * Order matters here. The limits tables and the GridLayout must exist before setNumBars(1),
     * because that call casts getLayout() to GridLayout and the new bar reads absMin/absMax for
     * slot 0.
     */
    public ColorBarContainer(){
        listeners = new Vector();
        limits = new Hashtable[2];
        for(int i=0;i<limits.length;i++)
           limits[i] = new Hashtable();
        setLayout(new GridLayout());
        setNumBars(1);
        // Seeded with code 0 so a dispatch pass that finds no new event fires nothing.
        windowEvent = new Integer(0);
    }

    public boolean isListener(ColorBarEventListener listener){
      return listeners.contains(listener);
    }

    /** add a listener of colour bar events */
    public void addColorBarListener(ColorBarEventListener listener){
        // Duplicates are ignored, so each listener receives one call per fired event.
        if(listeners.contains(listener)) return;
        listeners.addElement(listener);
    }

    /** remove a listener of colour bar events */
    public void removeColorBarListener(ColorBarEventListener listener){
        // Drops the listener and its recorded range from every slot. It re-merges each existing
        // bar and queues code 3 only if the merged range moved. Example: slot 0 holds A=(0,100)
        // and B=(10,500); removing B leaves 0..100, absMax changes from 500 to 100, and the event
        // is queued.
        listeners.removeElement(listener);
        for(int i=0;i<limits.length;i++){
          if(limits[i].containsKey(listener)){
              limits[i].remove(listener);
              double max=absMax[i],min=absMin[i];
              // Slots without a bar are skipped because installAbsoluteLimits ends by calling
              // setAbsMinMax on the bar at that index.
              if(i<getNumBars()){
                installAbsoluteLimits(i);
                if(max!=absMax[i] || min!=absMin[i]){
                  qEvent(3);
                }
             }
           }
        }
    }

    /** removes all color bar listeners from container */
    public void removeAllColorBarListeners(){
        // Clears every range and resets existing bars to 0..4095 without queuing any event.
        listeners.removeAllElements();
        for(int i=0;i<limits.length;i++){
          limits[i].clear();
          if(i<getNumBars()) installAbsoluteLimits(i);
        }
    }

    /** removes all color bar listeners handled by a component from container */
    public void removeAllColorBarListeners(JComponent comp){
        // Removes comp and every listener that is a JComponent inside comp
        // (SwingUtilities.isDescendingFrom also matches comp itself), together with their ranges
        // in both slots.
        listeners.removeElement(comp);
        for(int i=0;i<limits.length;i++){
           limits[i].remove(comp);
           // Walks backwards so that removing an element does not shift an unvisited one into the
           // current index.
           for(int j=listeners.size()-1;j>=0;j--){
               Object obj =  listeners.elementAt(j);
               if(obj instanceof JComponent){
                  if(SwingUtilities.isDescendingFrom((JComponent)obj,comp)){
                      listeners.removeElement(obj);
                      for(int k=0;k<limits.length;k++) limits[k].remove(obj);
                  }
              }
           }
           if(i<getNumBars()) installAbsoluteLimits(i);
        }
    }

    /** returns the series min and max limits indexed by listener */
    public Hashtable[] getLimits(){
        // Returns the live array itself. copy() on another container reads these tables, and
        // changes made through it affect this container.
        return limits;
    }

    // Dispatch the event on a separate thread unless one is already running
    private void qEvent(int ev){
       // Boxes the code so run can tell plain codes apart from full ColorBarEvent payloads.
       qEvent(new Integer(ev));
    }

    /**
     * Coalesces events. While the thread is busy with A, queuing B and then C leaves only C in
     * windowEvent, so B is never delivered. Because run compares payloads by identity and each
     * code is boxed with new Integer, re-queuing the same code still counts as a new event.
     */
    private void qEvent(Object obj){
     synchronized(this){
       // Only one dispatch thread at a time; an event queued while one is alive replaces any
       // still waiting, and that thread delivers it before it ends.
       if(eventThread!=null&&eventThread.isAlive()){
          windowEvent = obj;
          return;
       }
       // windowEvent is set before start and under the same lock, so the new thread reads the
       // event it was created for.
       eventThread = new Thread(this,"ColorBarContainer Event Thread");
       windowEvent = obj;
       eventThread.start();
     }
    }

    /** set current window min and max values */
    public void setMinMax(ColorBarEventListener listener,double min, double max){
       setMinMax(listener,min,max,0);
    }
    /**
     * The bar index must be 0 or 1, the size of limits. The listener's range is recorded first, so
     * later merges include it even when this call returns early.
     */
    public void setMinMax(ColorBarEventListener listener,double min, double max,int bar){
       double oldMax = absMax[bar];
       double oldMin = absMin[bar];
       RealPoint ip = new RealPoint(min,max);
       limits[bar].put(listener,ip);
       // Returns early when the new pair equals the bar's combined limits; the listener's range
       // is still recorded in the table.
       if(oldMax==max&&oldMin==min) return;
       // The merge takes every recorded range for the bar. Listeners learn of the change on the
       // dispatch thread, not on the caller's thread.
       installAbsoluteLimits(bar);
       qEvent(3);
    }

    /** if true windows to MIN/MAX values when no listeners to windows */
    public void setDefaultWindowInstalled(boolean flag){
       // Turning the flag off discards every recorded range and returns existing bars to 0..4095.
       // Turning it on only stores the flag. The null check covers calls made after dispose.
       defaultWindowInstalled = flag;
       if(!flag && limits!=null){
          for(int i=0;i<limits.length;i++){
              limits[i].clear();
              if(i<getNumBars()) installAbsoluteLimits(i);
          }
      }
    }

    /** returns true if default windows are installed if no listeners */
    public boolean getDefaultWindowInstalled(){
        return defaultWindowInstalled;
    }

    /** install absolute limits for a given bar. */
    private void installAbsoluteLimits(int bar){
       absMin[bar]=0;
       absMax[bar]=4095;
       try{
         Enumeration ef = limits[bar].elements();
         RealPoint tmp = (RealPoint)ef.nextElement(); // get first pair
         absMin[bar]=tmp.x; absMax[bar]=tmp.y; // set to first pair
         // The loop ends when nextElement throws NoSuchElementException, which is caught below. An
         // empty table throws at the first call, leaving the 0..4095 defaults in place.
         while(true){
            tmp = (RealPoint)ef.nextElement();
            if(tmp.x<absMin[bar]) absMin[bar]=tmp.x; // set new min
            if(tmp.y>absMax[bar]) absMax[bar]=tmp.y; // set new max
         }
        }catch(Exception ex){}
        getBar(bar).setAbsMinMax(absMin[bar],absMax[bar]);
    }

    /** hide the colour bar popup menu and the preset editor */
    public void collapseMenu(){
      // Hides the editor and closes any open submenus before the popup itself. Clearing menu makes
      // the next request build a new one.
      if(windowEditor!=null) windowEditor.setVisible(false);
      if(menu!=null && menu.isVisible()){
        MenuElement me[] = menu.getSubElements();
        if(me!=null) ncase.util.NCaseUI.collapseMenuElements(me);
        menu.setVisible(false);
        menu = null;
      }
    }

    /**
     * Routes bar events by code. Code 3 makes its bar current and is queued unless windowSelected
     * is set. Codes 4 and 5 from the current bar drop 4 and forward 5; from another bar they
     * switch current and forward a fresh code 2. Code 6 opens the popup. Other codes are forwarded
     * as they are.
     */
    public void colorBarChange(ColorBarEvent e) {
        boolean forward=false,queue=false;
        switch(e.eventType) {
        case 3:
            if(e.eventSource instanceof ColorBar)
               currentBar = getBarIndex(e.eventSource);
            forward = true;
            queue = !e.windowSelected;
            break;
        case 4:
        case 5:
            if(e.eventSource instanceof ColorBar){
                if(currentBar==getBarIndex(e.eventSource)){
                  if(e.eventType==4) return;
                } else {
                   currentBar = getBarIndex(e.eventSource);
                   // The replacement event names the bar that was just made current as its source,
                   // through getBar().
                   e=new ColorBarEvent(getBar(),2);
                }
                forward = true;
            }
            break;
        case 6:
            // The source must be a child ColorBar, since its index and modality feed the menu.
            ColorBar cb = (ColorBar)e.eventSource;
            makeColorBarMenu(cb);
            if(menu_enabled&&menu!=null&&cb!=null){
                // Makes the clicked bar current (firing code 4 if it changed) before any menu
                // command acts on currentBar.
                setBar(cb);
                // Shifts the show point by the menu's height for alignment 5 and by its width for
                // alignment 3, so the popup's bottom or right edge lands at the click.
                if(cb.getAlignment()==5)
                   e.y -= menu.getPreferredSize().height;
                else if(cb.getAlignment()==3)
                   e.x -= menu.getPreferredSize().width;
                ncase.util.NCaseUI.setThrottle(1000);
                menu.show((Component)e.eventSource,e.x,e.y);
            }
            break;
        default:
            forward = true;
        }
        // Queuing takes precedence over direct forwarding.
        if(queue) qEvent(e);
        else if(forward) fireEvent(e);
    }

    /** fire to listeners directly */
    private void fireEvent(Object source,int who){
       // Wraps a code in a new event with the given source. The overload below uses the current
       // bar as that source.
       fireEvent(new ColorBarEvent(source,who));
    }
    private void fireEvent(int who){
       fireEvent(getBar(),who);
    }
    /** fire an event to each listener */
    private void fireEvent(ColorBarEvent e){
        // Delivers on the caller's thread. The loop ends when elementAt runs past the end and
        // throws. Each listener's own exception is caught and printed, so one failure does not
        // stop the rest. After dispose the listener vector is null, and the outer catch makes this
        // a no-op.
        try{
        for(int i=0;true;i++){
            ColorBarEventListener cbl=(ColorBarEventListener)listeners.elementAt(i);
            try{
               cbl.colorBarChange(e);
            }catch(Exception ex){
               System.out.println("colorBarChange crash in "+cbl+" for Event="+e);
           }
        }
       }catch(Exception ex){}
    }

    public void setAlignment(int whereitis){
        setAlignment(currentBar,whereitis);
    }

    /**
     * The alignment is stored for the whole container (isHorizontal and future bars) but is
     * applied to only one bar. The grid's rows and columns change only at the next setNumBars that
     * alters the count. A bad index returns after the field has been updated.
     */
    public void setAlignment(int bar,int whereitis){
        alignment = whereitis;
        ColorBar cbar = null;
        try{cbar = (ColorBar)getComponent(bar);}catch(Exception e){return;}
        if(cbar!=null){
            cbar.setAlignment(alignment);
            validate();
        }
    }

    private boolean isHorizontal(){
       return (alignment==5 || alignment==1);
    }

    /**
     * Returns early when nothing changes; otherwise it inverts children one by one until
     * getComponent throws past the last one.
     */
    public void setInverted(boolean flag){
        if(invertedScales==flag) return;
        invertedScales = flag;
        int i=0;
        ColorBar cb = null;
        try{
          while(true){
             cb = (ColorBar)getComponent(i++);
             cb.invertScale(flag);
          }
       }catch(Exception ex){} // for all bars
    }

    public boolean getInverted(){ return invertedScales; }

    /**
     * Only bar 0 is forced. If it is not already monochrome it gets scale number 0, and inversion
     * is reapplied after the scale change, as setScale does. The catch covers the case where bar 0
     * does not exist yet.
     */
    public void setMonochrome(boolean flag){
        monochrome = flag;
        menu = null;
        if(!monochrome) return;
        try{
            ColorBar cb = getBar(0);
            if(!cb.isMonochrome()){ // shift to monochrome
                cb.setScale(0);
                if(invertedScales) cb.invertScale(true);
            }
        }catch(Exception e){} // bar may not be present yet
    }

    public void setUnits(String units){
       getBar().setUnits(units);
    }

    public void setUnits(int index,String units){
       getBar(index).setUnits(units);
    }

    public String getUnits(){
       return getBar().getUnits();
    }

    public String getUnits(int index){
       return getBar(index).getUnits();
    }

    public boolean getMonochrome(){ return monochrome; }

    public ColorBar getBar(){ return getBar(currentBar); }
    /**
     * Returns null for an index with no child, which callers such as setUnits and setPreset do not
     * check.
     */
    public ColorBar getBar(int index){
        try{ return (ColorBar)getComponent(index); }catch(Exception e){}
        return null;
    }
    public int getCurrentBar(){ return currentBar; }
    /**
     * Returns -1 for a bar that is not a child, where getBarIndex throws instead.
     */
    public int getIndex(ColorBar cb){
      for(int i=0;i<getNumBars();i++) if(getBar(i)==cb) return i;
      return -1;
    }

    /**
     * Every child is a ColorBar added by setNumBars, so the child count is the bar count.
     */
    public int getNumBars(){
        return getComponentCount();
    }

    /**
     * Intended counts are 1..2. The grid shape is set before children are added or removed.
     * Shrinking drops bars from the end and clamps currentBar. Growing gives each new bar the
     * container's mode, display flags and that slot's merged limits; going from 1 to 2 creates bar
     * 1 with absMin[1]..absMax[1]. Either path fires code 9.
     */
    public void setNumBars(int num){
        int max;
        if((max = getNumBars())==num) return;
        setBarLayout(num);
        if(max>num){ // scale down
            while(max>num){ remove(--max); }
            if(currentBar>=num) currentBar = num-1;
            fireEvent(this,9); // repack settings
        } else if(max<num){ // grow
            while(max<num){
                ColorBar cb = new ColorBar(alignment);
                cb.setIsAbsolute(getAbsolute());
                cb.setAbsMinMax(absMin[max],absMax[max]);
                // Reads the UI setting, which defaults to true when it is not set.
                cb.setDragEventsEnabled(ncase.util.NCaseUI.getBoolean("ColorBar.dragUpdate",true));
                cb.showColorBarLimits(showLimits);
                cb.showLimitBorder(showLimitBorders);
                // Events from the new bar come back into colorBarChange.
                cb.addEventListener(this);
                add(cb,max++);
            }
            fireEvent(this,9); // repack settings
        }
        validate();
    }

    /** enable popup menu for colour bars */
    public void setMenuEnabled(boolean flag){
        menu_enabled = flag;
    }

    /** returns true if popup menu for colour bars is enabled */
    public boolean getMenuEnabled(){
        return menu_enabled;
    }

    /**
     * The flag is also stored so bars created later by setNumBars pick it up.
     */
    public void showColorBarLimits(boolean flag){
        showLimits = flag;
        for(int i=0;i<getNumBars();i++) ((ColorBar)getComponent(i)).showColorBarLimits(flag);
    }

    public void setShowLimitBorders(boolean flag){
        showLimitBorders = flag;
        for(int i=0;i<getNumBars();i++) ((ColorBar)getComponent(i)).showLimitBorder(flag);
    }

    /** set current calibration bar */
    public void setBar(int indx){
        if(currentBar==indx) return;
        currentBar=indx;
        fireEvent(4);
    }

    /** get calibration bar index */
    private int getBarIndex(Object obj)
        throws ArrayIndexOutOfBoundsException{
        int indx=0;
        while(getComponent(indx)!=obj){
            indx++;
        }
        return indx;
    }

    /** get current absolute or percentage mode */
    public boolean getAbsolute(){
        try{ return ((ColorBar)getComponent(0)).isAbsolute(); }catch(Exception e){}
        return false;
    }

    /** get current scaling of window by 0..1 or 0..2 */
    public boolean getRange200(){
        try{ return ((ColorBar)getComponent(0)).isRange200(); }catch(Exception e){}
        return false;
    }

    /** set absolute or percentage mode of a bar */
    public void setAbsolute(int bar,boolean flag ){
        if(!absModeAllowed) return;
        try{
            if(getBar(bar).isAbsolute()!=flag){
                getBar(bar).setIsAbsolute(flag);
                fireEvent(2);
            }
        }catch(Exception e){}
    }

    /**
     * Gated by perSeriesScalingAllowed, which starts false. Otherwise it follows the same
     * change-then-fire-2 pattern as setAbsolute(int,boolean).
     */
    public void setSeriesMax(int bar,boolean flag){
        if(!perSeriesScalingAllowed) return;
        try{
            if(getBar(bar).isSeriesMax()!=flag){
                getBar(bar).setIsSeriesMax(flag);
                fireEvent(2);
            }
        } catch(Exception e){}
    }

    /** set absolute or percentage mode */
    public void setAbsolute(boolean flag){
        // Compared against bar 0 only, then applied to every child. Clearing menu drops the built
        // popup, whose Absolute item label depends on this mode.
        if(!absModeAllowed) return;
        if(getAbsolute()==flag) return;
        menu = null;
        int i=0;
        try{
            while(true){
                ((ColorBar)getComponent(i++)).setIsAbsolute(flag);
            }
        }catch(Exception e){}
        fireEvent(2);
    }

    /** set whether window values should be scaled 0..1 or 0..2 */
    public void setRange200(boolean flag){
        // Same pattern as setAbsolute(boolean), but it notifies with code 3 instead of 2.
        if(getRange200()==flag) return;
        menu = null;
        int i=0;
        try{
            while(true){
                ((ColorBar)getComponent(i++)).setIsRange200(flag);
            }
        }catch(Exception e){}
        fireEvent(3);
    }

    /** set calibration bar for colour operations */
    private void setBar(ColorBar colorbar){
        // A bar that is not a child is ignored, because the exception from getBarIndex is
        // swallowed.
        try{
          int indx = getBarIndex(colorbar);
          setBar(indx);
        } catch(Exception ex){
        }
    }

    /** returns the current colour bar colour scale */
    public ColorModel getScale(int index,boolean curved){
        // Returns null when no bar exists at the index.
        try{
            return ((ColorBar)getComponent(index)).getScale(curved);
        }catch(Exception e){}
        return null;
    }
    public ColorModel getScale(int index){
       return getScale(index,false);
    }
    public ColorModel getScale(boolean curved){
        return getScale(currentBar,curved);
    }
    public ColorModel getScale(){
        return getScale(currentBar,false);
    }
    public ColorScale getColorScale(int index){
        try{
           return ((ColorBar)getComponent(index)).getColorScale();
        }catch(Exception e){}
        return null;
    }
    public ColorScale getColorScale(){
        return getColorScale(currentBar);
    }
    /** get colorModel information relayed to container */
    public Color[] getOverlayColors(){
        return getOverlayColors(currentBar);
    }
    public Color[] getOverlayColors(int index){
        ColorBar cbar = null;
        try{ cbar = (ColorBar)getComponent(index); }catch(Exception e){ return null; }
        return cbar.getOverlayColors();
    }
    public int getColorLevel(int index){
        ColorBar cbar = null;
        try{ cbar = (ColorBar)getComponent(currentBar); }catch(Exception e){return 0;}
        return (cbar!=null) ? cbar.getColorLevel(index) : 0;
    }
    public int getScaleLength(){
        ColorBar cbar = null;
        try{ cbar = (ColorBar)getComponent(currentBar); }catch(Exception e){return 0;}
        return (cbar!=null) ? cbar.getScaleLength() : 0;
    }
    public int getScaleNum(){ return getScaleNum(currentBar); }
    public int getScaleNum(int index){
        ColorBar cbar = null;
        try{ cbar = (ColorBar)getComponent(index); }catch(Exception e){return 0;}
        return (cbar!=null) ? cbar.getScaleNum() : 0;
    }
    public String getScaleName(){
        return ColorScaleFactory.getName(getScaleNum());
    }
    public void setBarBorderSize(int index,int size){
        ColorBar cbar = null;
        try{ cbar = (ColorBar)getComponent(index); }catch(Exception e){return;}
        if(cbar!=null) cbar.setBorderSize(size);
    }
    public void setBarBorderSize(int size){
        setBarBorderSize(currentBar,size);
    }
    public void setBarBorderColor(int index,Color color){
        ColorBar cbar = null;
        try{ cbar = (ColorBar)getComponent(index); }catch(Exception e){return;}
        if(cbar!=null) cbar.setBorderColor(color);
    }
    public void setBarBorderColor(Color color){
        setBarBorderColor(currentBar,color);
    }
    public void setWindowLevel(double val,double win){
        setWindowLevel(currentBar,val,win);
    }
    /** get window saturation value */
    public double getWindowSaturation(){
        return getWindowSaturation(currentBar);
    }
    /** get window background value */
    public double getWindowBackground(){
        return getWindowBackground(currentBar);
    }

    /**
     * The index becomes current even when the level is unchanged. Code 3 fires synchronously only
     * when the bar reports a change. An ArrayIndexOutOfBoundsException raised inside the bar is
     * swallowed.
     */
    public void setWindowLevel(int index,double val,double win){
        ColorBar cbar = null;
        try{ cbar = (ColorBar)getComponent(index); }catch(Exception e){ return; }
        if(cbar!=null){
            currentBar = index;
            try {
                if(cbar.setWindowLevel(val, win)) {
                    fireEvent(3);
                }
            }catch(ArrayIndexOutOfBoundsException aioob) {}
        }
    }

    public void setAbsWindow(double val,double win){
        setAbsWindow(currentBar,val,win,false);
    }

    public void setAbsWindow(double val,double win,boolean quiet){
        setAbsWindow(currentBar,val,win,quiet);
    }

    public void setAbsWindow(int index,double val,double win){
        setAbsWindow(index,val,win,false);
    }

    /**
     * Unlike setWindowLevel, this leaves currentBar alone. quiet suppresses the code-3
     * notification, but the bar is still updated.
     */
    public void setAbsWindow(int index,double val,double win,boolean quiet){
        ColorBar cbar = null;
        try{ cbar = (ColorBar)getComponent(index); }catch(Exception e){ return; }
        if(cbar.setAbsWindow(val,win,false))
           if(!quiet) fireEvent(3);
    }

    /** get window saturation value */
    public double getWindowSaturation(int index){
        // Reading also makes the index current. It returns -1 when no bar exists there.
        ColorBar cbar = null;
        try{ cbar = (ColorBar)getComponent(index); }catch(Exception e){ return -1; }
        if(cbar!=null){
            currentBar = index;
            return cbar.getWindowSaturation();
        }
        return -1;
    }

    /** get background saturation value */
    public double getWindowBackground(int index){
        try{ return ((ColorBar)getComponent(index)).getWindowBackground(); }catch(Exception e){ return -1; }
    }

    /**
     * Bar 0 refuses non-monochrome scales while monochrome is set. No event is fired here. The
     * index becomes current only when the scale number actually differs.
     */
    public void setScale(int index,int snum){
        if(index==0 && monochrome && !ColorScaleFactory.isMono(snum)) return;
        ColorBar cbar = null;
        try{ cbar = (ColorBar)getComponent(index); }catch(Exception e){return;}
        if(cbar.getScaleNum()!=snum){
           currentBar = index;
           cbar.setScale(snum);
           // Inversion is reapplied after the scale is replaced.
           if(invertedScales) cbar.invertScale(true);
        }
     }

    /**
     * x2 and y2 act as total extents that are divided evenly with integer division. Example:
     * y2=101 with two stacked bars gives dy=50, so the bars are drawn at y1 and y1+50 and the
     * final pixel row stays unpainted.
     */
    public void paintScaled(Graphics g,int x1,int y1,int x2,int y2){
        int n = getNumBars();
        if(isHorizontal()){ // bars are along the Y axis
           int dy = y2/n;
           for(int i=0;i<n;i++){
                ((ColorBar)getComponent(i)).paintScaled(g,x1,y1,x2,dy);
                y1 += dy;
           }
        } else { // bar is along the X axis
           int dx = x2/n;
           for(int i=0;i<n;i++){
                ((ColorBar)getComponent(i)).paintScaled(g,x1,y1,dx,y2);
                x1 += dx;
           }
        }
   }
   public Dimension getMinimumSize(){
       return getPreferredSize();
   }
   public Dimension getPreferredSize(){
        // -1 marks the cross axis as having no preferred length. Along the stacking axis the
        // result is maxsize when set, otherwise the sum of the children, found by looping until
        // getComponent throws. Example: two stacked bars preferring heights 20 and 30 give
        // (-1,50).
        Dimension dim = null;
        if(isHorizontal()){ // gangue up vertically
            if(maxsize>0) return new Dimension(-1,maxsize);
            else dim = new Dimension(-1,0);
        } else { // gangue up horizontally
            if(maxsize>0) return new Dimension(maxsize,-1);
            else dim = new Dimension(0,-1);
        }
        int i=0;
        try{
          Component comp;
          while(true){
            comp = getComponent(i++);
            if(isHorizontal()) dim.height += comp.getPreferredSize().height;
            else               dim.width += comp.getPreferredSize().width;
          }
        }catch(Exception e){}
        return dim;
   }
   public void setMaxSize(int maxsize){
      this.maxsize=maxsize;
   }
   public void setScale(int i){
      setScale(currentBar,i);
   }

    // Dispatch the queued window event to the listeners
    @Override
        public void run(){
            // Queued listeners are called on this background thread, not the Swing event thread,
            // so they run concurrently with UI code.
            try{
              Object next = windowEvent;
              while(next!=null){
                if(!(next instanceof Integer)){
                    fireEvent((ColorBarEvent)next);
                }else{
                    int ev = ((Integer)next).intValue();
                    if(ev!=0) fireEvent(ev);
                }
                // An event queued meanwhile is delivered next. Otherwise clears eventThread only
                // if it is still this thread, then resets to Integer 0 so a later run with no new
                // event fires nothing.
                synchronized(this){
                    if(next!=windowEvent){
                        next = windowEvent;
                    }else{
                        if(eventThread==Thread.currentThread()) eventThread=null;
                        windowEvent = new Integer(0);
                        next = null;
                    }
                }
              }
            } catch(Exception error) {
               // dispose sets windowEvent to null, so a crash of a run racing with dispose is not
               // traced.
               if(windowEvent!=null){
                   ncase.util.NCaseUI.trace("ColorBarContainer","crash in event run:"+error,3);
               }
            }
    }

    // Menu action handlers
    @Override
        public void actionPerformed(ActionEvent event){

        // Commands are prefix-parsed. A malformed number in Scale=, Scales= or Rotate= throws
        // NumberFormatException out of this method. Example: "Absolute=true=4" is cut to "true=4",
        // and the first "="-separated token "true" selects absolute mode.
        String cmd = event.getActionCommand();
        if(cmd.startsWith("Scale=")){
            int n = Integer.parseInt(cmd.substring(6, cmd.length()));
            setScale(currentBar,n);
        } else if(cmd.startsWith("Scales=")){
            int s=Integer.parseInt(cmd.substring(7,cmd.length()));
            setNumBars(s);
        } else if(cmd.equals("Swap")){
            // Requires two bars. It swaps their scale numbers directly on the bars, reapplies
            // inversion, and then routes a code-1 event through colorBarChange, whose default
            // branch forwards it.
            int s1,s2;
            s1 = getBar(0).getScaleNum();
            s2 = getBar(1).getScaleNum();
            getBar(1).setScale(s1);
            if(invertedScales) getBar(1).invertScale(true);
            getBar(0).setScale(s2);
            if(invertedScales) getBar(0).invertScale(true);
            colorBarChange(new ColorBarEvent(getBar(),1));
        } else if(cmd.startsWith("Rotate=")){
            int i=Integer.parseInt(cmd.substring(7,cmd.length()));
            // A nonzero value starts rotation in that direction (the menu sends 1 or -1); 0 stops
            // it. Clearing menu forces a rebuild that reflects the new rotation state.
            if(i!=0) getBar().startCine(i);
            else getBar().stopCine();
            menu = null;
        } else if(cmd.startsWith("Preset=")){
           setPreset(new WindowPreset(cmd.substring(7)));
        } else if(cmd.equals("EditPresets")){
           doEditPresets(getBar());
        } else if(cmd.startsWith("Absolute=")){
            java.util.StringTokenizer st = new java.util.StringTokenizer(cmd.substring(9,cmd.length()),"=");
            try{
              Boolean abs = Boolean.valueOf(st.nextToken());
              setAbsolute(currentBar,abs.booleanValue());
            }catch(Exception e){
              return;
           }
        } else if(cmd.startsWith("seriesmax=")){
            Boolean sm =  Boolean.valueOf(cmd.substring(10));
            setSeriesMax(currentBar,sm.booleanValue());
        } else if(cmd.startsWith("Overrange=")){
            java.util.StringTokenizer st = new java.util.StringTokenizer(cmd.substring(10,cmd.length()),"=");
            try{
              Boolean range = Boolean.valueOf(st.nextToken());
              setRange200(range.booleanValue());
            }catch(Exception e){ return; }
            // Notification with code 1 happens only if the range flag was parsed, because the
            // catch above returns first.
            colorBarChange(new ColorBarEvent(getBar(),1));
        }
        ncase.util.NCaseUI.setThrottle(1000);
    }


    /** returns the preset name of the current bar */
    public String getPresetName(){
       return getBar().getPresetName();
    }

    /** set current/single bar for window preset */
    public void setPreset(WindowPreset preset){
        setPreset(currentBar,preset);
    }
    /** set window preset for a given bar */
    public void setPreset(int bar,WindowPreset preset){
        // A negative scalenum is resolved from scalename and written back into the caller's preset
        // object. If neither is usable, the preset is traced and ignored.
        if(preset.scalenum<0){
           if(preset.scalename == null){
             ncase.util.NCaseUI.trace("ColorBarContainer","setPreset="+preset+" has no scale name or number",2);
             return;
           }
           preset.scalenum = ColorScaleFactory.getNumber(preset.scalename);
        }
        getBar(bar).setPresetName(preset.name);
        setScale(bar,preset.scalenum);
        setUnits(bar,preset.units);
        // "%" presets use percentage mode with min and max passed straight to setWindowLevel.
        // Others switch to absolute mode with a centre and width truncated to int. Example:
        // min=-100 and max=300 give w=400 and centre (int)(-100+200)=100.
        if("%".equals(preset.units)){ // force to percentage mode for display
            getBar(bar).setIsAbsolute(false); // force to percentage mode
            setWindowLevel(bar,preset.min,preset.max);
        } else {
            getBar(bar).setIsAbsolute(true); // force to absolute mode for display
            double w = preset.max-preset.min;
            setAbsWindow(bar,(int)(preset.min+w/2),(int)w);
        }
        // Code 2 is fired directly with the preset's bar as the source, in addition to any code 3
        // from the window calls above.
        fireEvent(new ColorBarEvent(getBar(bar), 2));
    }

    // Return current preset window selection
    public WindowPreset getWindowPreset(){ return getWindowPreset(currentBar); }
    public WindowPreset getWindowPreset(int bar){
        return getBar(bar).getWindowPreset();
    }

    /** set whether window can be change by abs/% */
    public void setAbsModeAllowed(boolean flag){ absModeAllowed = flag; }

    /** set whether window can be locked to series max */
    public void setSeriesScalingAllowed(boolean flag){ perSeriesScalingAllowed = flag; }

    /** window modality for preset selection */
    public String getModality(){ return getModality(currentBar); }
    /**
     * Returns whatever modality the bar at that index holds.
     */
    public String getModality(int bar){
        return getBar(bar).getModality();
    }
    public void setModality(String modality){
        setModality(currentBar,modality);
    }
    public void setModality(int bar,String modality){
        getBar(bar).setModality(modality);
    }

    /** create ColorBarMenu for popup menu */
    private void makeColorBarMenu(ColorBar evSource){
        // Builds a new popup on each call. The colour and bar-count menus need
        // changeColorsAllowed, and rotation needs rotateColorsAllowed. The preset menu is always
        // added, and the overrange item always comes last.
        ColorMenu cm    = null;
        ScalesMenu sm   = null;
        if(changeColorsAllowed){
          cm = new ColorMenu(this,this,getBarIndex(evSource));
          sm = new ScalesMenu(this,this);
        }
        RotateMenu rm = null;
        if(rotateColorsAllowed) rm = new RotateMenu(this,this);
        PresetWindowMenu pm = new PresetWindowMenu(this,evSource.getModality());
        JMenuItem  absmenu=null,overrangemenu=null,seriesmenu=null;
        if(absModeAllowed){
            // The label names the mode the item switches to, and the command carries the negated
            // current mode.
            String s="Absolute W/L";
            if(getAbsolute()) s="Percentage W/L";
            Thumbnail icon = new Thumbnail(ncase.util.NCaseUI.getIcon("absolute.gif"));
            icon.setPreferredSize(iconsz);
            absmenu  = new JMenuItem(ncase.util.NCaseUI.getTranslation(s),icon);
            absmenu.setActionCommand("Absolute="+(!getAbsolute())+"=4");
            absmenu.addActionListener(this);
            absmenu.setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
        }
        if(perSeriesScalingAllowed){
            String cmd="seriesmax=true",s="Series Max W/L";
            Thumbnail icon;
            // The label, icon and command all describe the opposite of the current bar's
            // series-max state.
            if(getBar().isSeriesMax()){
              s = "Study Max W/L";
              cmd = "seriesmax=false";
              icon = new Thumbnail(ncase.util.NCaseUI.getIcon("windowseriesoff.gif"));
            } else {
              icon = new Thumbnail(ncase.util.NCaseUI.getIcon("windowserieson.gif"));
            }
            icon.setPreferredSize(iconsz);
            seriesmenu = new JMenuItem(ncase.util.NCaseUI.getTranslation(s),icon);
            seriesmenu.setActionCommand(cmd);
            seriesmenu.addActionListener(this);
            seriesmenu.setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
        }
        // The item offers the other window range: 0-100% when the window currently runs to 200%,
        // and 0-200% otherwise.
        if(getRange200()){  // window is 0..2 set to 0..1
            Thumbnail icon = new Thumbnail(ncase.util.NCaseUI.getIcon("range100.gif"));
            icon.setPreferredSize(iconsz);
            overrangemenu = new JMenuItem("0-100%",icon);
        } else {         // window is 0..1 set to 0..2
            Thumbnail icon = new Thumbnail(ncase.util.NCaseUI.getIcon("range200.gif"));
            icon.setPreferredSize(iconsz);
            overrangemenu = new JMenuItem("0-200%",icon);
         }
        String s;
        if(absmenu==null) s="Overrange="+(!getRange200())+"=4";
        else s = "Overrange="+(!getRange200())+"=5";
        overrangemenu.setActionCommand(s);
        overrangemenu.addActionListener(this);
        overrangemenu.setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
        menu = new JPopupMenu(ncase.util.NCaseUI.getTranslation("Color"));
        menu.setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
        if(cm!=null) menu.add(cm);
        if(sm!=null) menu.add(sm);
        if(rm!=null) menu.add(rm);
        if(pm!=null) menu.add(pm);
        if(absmenu!=null) menu.add(absmenu);
        if(seriesmenu!=null) menu.add(seriesmenu);
        menu.add(overrangemenu);
    }

    private void enableRotateStop(boolean stop){
      if(menu==null) return;
    }

    /**
     * Restores the construction defaults for every flag and limit, empties the range tables, and
     * sets each bar to percentage mode with no modality. Listeners and the bar count are kept, the
     * bars' own absolute limits are not pushed again, and no event is fired.
     */
    public void reset(){
        changeColorsAllowed = true;
        rotateColorsAllowed = true;
        splitColorsAllowed = true;
        absModeAllowed = true;
        perSeriesScalingAllowed = false;
        monochrome = false;
        absMin[0]=0;
        absMin[1]=0;
        absMax[0]=4095;
        absMax[1]=4095;
        defaultWindowInstalled = false;
        showLimits = true;
        showLimitBorders = false;
        invertedScales = false;
        if(limits!=null) for(int i=0;i<limits.length;i++) if(limits[i]!=null) limits[i].clear();
        for(int i=0;i<getNumBars();i++) {
            getBar(i).setModality(null);
            getBar(i).setIsAbsolute(false);
        }
    }

    public void dispose(){
        // Tears down in order: listeners and tables are released, then the bars are disposed while
        // still reachable as children, and finally they are removed.
        if(listeners!=null){ listeners.clear(); listeners=null; }
        if(limits!=null){
            for(int i=0; i<limits.length; i++){
                limits[i].clear();
                limits[i] = null;
            }
            limits = null;
        }
        int n = getNumBars();
        for(int i=0;i<n;i++) {
            getBar(i).dispose();
        }
        // Nulling windowEvent makes a racing dispatch pass stop without tracing.
        windowEvent = null;
        eventThread = null;
        absMin = null;
        absMax = null;
        menu = null;
        removeAll();
    }

    private void setBarLayout(int n){
        // Relies on the GridLayout installed by the constructor. Stacked bars get n rows and one
        // column; otherwise one row and n columns.
        GridLayout gl=(GridLayout)getLayout();
        if(isHorizontal()){
           gl.setRows(n);
           gl.setColumns(1);
        } else {
           gl.setRows(1);
           gl.setColumns(n);
        }
    }

    public void doEditPresets(ColorBar cb){
        // The editor is created on first use and reused afterwards. The ColorBar argument is not
        // consulted.
        if(windowEditor==null)
           windowEditor = new PresetWindowEditor(ncase.util.NCaseUI.getParentFrame(this),ncase.util.NCaseUI.getTranslation("Preset Window Editor"));
        ncase.util.NCaseUI.setThrottle(2000);
        windowEditor.setVisible(true);
    }

    public void startPresetEditor(){
        doEditPresets(getBar());
    }

    /** copies the settings of the container passed in */
    public void copy(ColorBarContainer cbc){
        if(cbc==null){
           System.out.println("ColorBarContainer copy settings from null");
           return;
        }
        if(getNumBars()!=cbc.getNumBars()){
           setNumBars(cbc.getNumBars());
           fireEvent(this,9); // repack settings
        }
        setMonochrome(cbc.getMonochrome());
        invertedScales = cbc.getInverted();
        for(int i=0;i<getNumBars();i++) getBar(i).copy(cbc.getBar(i));
        currentBar = cbc.getCurrentBar();
        // Drops String-keyed entries left by an earlier copy, while ranges registered by real
        // listeners stay.
        for(int i=0;i<limits.length;i++){
            Hashtable tblp = limits[i];
            Enumeration ef = tblp.keys();
            while(ef.hasMoreElements()){
              Object obj = ef.nextElement();
              if(obj instanceof String) tblp.remove(obj);
            }
        }
        // The source's ranges are re-keyed by the toString of their listeners, so this container
        // keeps no references to the other container's listeners and the next copy replaces them.
        // Keys and values are read from two parallel enumerations of the same table.
        Hashtable[] limts = cbc.getLimits();
        if(limts!=null) for(int i=0;i<limts.length;i++){
          Hashtable tbl = limts[i];
          Enumeration ekeys = tbl.keys();
          Enumeration evalues = tbl.elements();
          while(ekeys.hasMoreElements()) limits[i].put(ekeys.nextElement().toString(),evalues.nextElement());
        }
        fireEvent(2);
    }

    @Override
        public String toString(){
         // Only bar 0's merged limits appear in the text.
         return "ColorBarContainer["+getInverted()+","+getNumBars()+","+
            changeColorsAllowed+","+rotateColorsAllowed+","+splitColorsAllowed+","+
            absModeAllowed+","+perSeriesScalingAllowed+","+monochrome+",defWI="+defaultWindowInstalled+","+
            showLimits+",<"+absMin[0]+","+absMax[0]+">]";
    }

    // return spec of "N/scale/absolute" with a scale/absolute pair per bar
    public String getLayoutSpec(){
       // Example: two bars, the first with scale 3 in absolute mode and the second with scale 0 in
       // percentage mode, give "2/3/true/0/false".
       String spec  = ""+getNumBars();
       ColorBar cb = null;
       for(int i=0;i<getNumBars();i++){
           cb = getBar(i);
           spec += "/"+cb.getScaleNum()+"/"+cb.isAbsolute();
       }
       return spec;
    }

    // configure to spec of "N/scale/absolute" with a scale/absolute pair per bar
    public void setLayoutSpec(String spec){
       // The count is applied only when it is 1 or 2, followed by an immediate doLayout. Then one
       // scale/absolute pair is read for each bar now present. A short or malformed spec throws
       // and is printed, and bars already updated keep their changes.
       try{
           java.util.StringTokenizer st;
           st = new java.util.StringTokenizer(spec,"/");

           int n = Integer.parseInt(st.nextToken());
           if(n>0 && n<3){
              if(getNumBars()!=n){
                 setNumBars(n);
                 doLayout();
              }
           }
           ColorBar cb;
           for(int i=0;i<getNumBars();i++){
               cb = getBar(i);
               cb.setScale(Integer.parseInt(st.nextToken()));
               // Any text other than "true" (ignoring case) reads as false.
               cb.setIsAbsolute(Boolean.valueOf(st.nextToken()));
           }
       }catch(Exception ex){
         System.out.println("ColorBarContainer replay spec:"+ex);
       }
    }

    public void cloneBarSettings(int i,ColorBar cb){
       // The given bar takes cb's background as the level value and its saturation as the window.
       // It becomes current, and code 3 fires if the bar changed.
       setWindowLevel(i,cb.getWindowBackground(),cb.getWindowSaturation());
    }

    // pass a drag value on to the current bar
    public boolean injectDragEvent(String data,double val){
       // Forwards to the current bar and returns that bar's answer.
       return getBar(currentBar).injectDragEvent(data,val);
    }

    /**
     * A min/max pair stored in the limits tables, with x as the minimum and y as the maximum.
     */
    class RealPoint {
        RealPoint(double x,double y){ this.x=x; this.y=y; }
        double x,y;
    }

 // Thumbnail menu for color operations

 private static class ScalesMenu extends JMenu { // select how many bars
     private final ColorBarContainer owner;
    public ScalesMenu(ColorBarContainer cb,ActionListener al){
       owner = cb;
       Thumbnail icon;
       if(cb.getNumBars()<2) icon = new Thumbnail(ncase.util.NCaseUI.getIcon("AddColorBar.gif"));
       else           icon = new Thumbnail(ncase.util.NCaseUI.getIcon("RemoveColorBar.gif"));
       icon.setPreferredSize(iconsz);
       init(ncase.util.NCaseUI.getTranslation("Bars"),icon);
       setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
       for(int i=MIN_COLOR_BARS;i<=MAX_COLOR_BARS;i++){
          String title = "  "+i+"  ";
          JMenuItem cmi = new JMenuItem(title);
          cmi.addActionListener(al);
          cmi.setActionCommand("Scales="+i);
          cmi.setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
          if(cb.getNumBars()==i) cmi.setEnabled(false);
          add(cmi);
       }
       if(cb.getNumBars()==2){
          JMenuItem cmi = new JMenuItem("  Swap");
          cmi.addActionListener(al);
          cmi.setActionCommand("Swap");
          cmi.setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
          add(cmi);
       }
    }
 }

 /**
  * Lists every defined scale as a "Scale=n" command. For bar 0 in monochrome mode it leaves out
  * non-monochrome scales, matching what setScale accepts.
  */
 private static class ColorMenu extends JMenu {
    private final ColorBarContainer owner;
    public ColorMenu(ColorBarContainer cb,ActionListener al,int bar){
      owner = cb;
      Thumbnail icon = new Thumbnail(ncase.util.NCaseUI.getIcon("rainbow.gif"));
      icon.setPreferredSize(iconsz);
      init(ncase.util.NCaseUI.getTranslation("Colors"),icon);
      setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
      int max = ColorScaleFactory.getNumberOfDefinedScales();
      for(int i=0;i<max;i++){
         if(cb.monochrome && bar==0){
            if(!ColorScaleFactory.isMono(i)) continue;
         }
         JMenuItem cmi = new JMenuItem(ColorScaleFactory.getName(i));
         cmi.addActionListener(al);
         cmi.setActionCommand("Scale="+i);
         cmi.setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
         add(cmi);
      }
    }
 }

 /**
  * Items depend on the current bar's cine state. When inactive it offers Up and Down. When
  * rotating up it offers Down and Stop, and when rotating down it offers Up and Stop. Each item
  * sends Rotate=1, -1 or 0 to actionPerformed.
  */
 private static class RotateMenu extends JMenu {
     private final ColorBarContainer owner;
    public RotateMenu(ColorBarContainer cb,ActionListener al){
      owner = cb;
      Thumbnail icon = new Thumbnail(ncase.util.NCaseUI.getIcon("rotateColors.gif"));
      icon.setPreferredSize(iconsz);
      init(ncase.util.NCaseUI.getTranslation("Rotate"),icon);
      setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
      boolean active = cb.getBar().getCineActive();
      boolean up = cb.getBar().getCineUp();
      if(!active || (active && !up)){
        icon = new Thumbnail(ncase.util.NCaseUI.getIcon("rotateColorsUp.gif"));
        icon.setPreferredSize(iconsz);
        JMenuItem mi = new JMenuItem(ncase.util.NCaseUI.getTranslation("Up"),icon);
        mi.addActionListener(al);
        mi.setActionCommand("Rotate=1");
        mi.setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
        add(mi);
      }
      if(!active || (active && up)){
        icon = new Thumbnail(ncase.util.NCaseUI.getIcon("rotateColorsDown.gif"));
        icon.setPreferredSize(iconsz);
        JMenuItem mi = new JMenuItem(ncase.util.NCaseUI.getTranslation("Down"),icon);
        mi.addActionListener(al);
        mi.setActionCommand("Rotate=-1");
        mi.setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
        add(mi);
      }
      if(active){
        icon = new Thumbnail(ncase.util.NCaseUI.getIcon("rotateColorsStop.gif"));
        icon.setPreferredSize(iconsz);
        JMenuItem mi = new JMenuItem(ncase.util.NCaseUI.getTranslation("Stop"),icon);
        mi.addActionListener(al);
        mi.setActionCommand("Rotate=0");
        mi.setBackground(ncase.util.NCaseUI.getColor("TvMenu.colour",Color.white));
        add(mi);
      }
    }
 }
}
