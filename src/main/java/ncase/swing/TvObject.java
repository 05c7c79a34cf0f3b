/*
 * A Swing panel that acts as a base display cell: it holds one DataFile, an array of overlay
 * objects, selection, maximize, stack and cine state. Many view operations (zoom, pan, rotation,
 * cine stepping, masks) are neutral defaults that change nothing. Overlays are kept newest-first,
 * and getters hand out array copies, preferring a temporary overlay when one is set. Anchored
 * overlays are stacked per anchor key and re-aligned whenever setBounds changes the size, after
 * which overlay listeners hear of the shape change. Several loops end by catching the exception
 * thrown when they run past the end of an array or vector.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import ncase.swing.colour.ColorBarEvent;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.NCaseUI;

public class TvObject extends JPanel
        implements OverlayObjectGenerator, AccessibleData {
    /**
     * These are instance fields, not static constants; getDecrement compares cineDirection with
     * CINE_REVERSE, and setDecrement only ever stores REVERSE or FORWARD, never UNDEFINED.
     */
    public int CINE_UNDEFINED = 0;
    public int CINE_FORWARD = 1;
    public int CINE_REVERSE = 2;

    /**
     * A null file makes selectable and containsData false and getNumberOfImages return -1.
     */
    protected DataFile file, overlayedData;
    protected boolean showGrid, isIgnored;

    private Vector listeners;
    protected Vector tvListeners;
    /**
     * overlayObjects is the owned list with the most recently added or re-added object at index 0.
     * tempOverlay, while non-null, replaces it in getOverlayObjects, but not in
     * getOwnedOverlayObjects or getOOIndex.
     */
    protected OverlayObject[] overlayObjects, tempOverlay;
    /**
     * location maps an Integer anchor key to the summed preferred heights placed so far under that
     * key, and anchored maps the same key to a Vector of its objects in placement order; both are
     * created together and reset together.
     */
    protected Hashtable location=null, anchored=null;

    protected boolean autoAnnotate;
    protected boolean viewPatientDetails=true;
    protected boolean viewStudyDetails=true;
    protected boolean viewImageDetails=true;
    protected boolean viewAssociatedData=true;

    protected boolean maximized;
    protected Color borderColor= NCaseUI.getColor("Tv.selectedColor", Color.red);
    protected boolean selected, windowSelection;

    protected boolean cineActive, cinePaused, cineYoYo;
    protected int cineDirection;
    protected int cineFrame;
    /**
     * Runs during construction: the TV.DefaultFrameRate setting (default "25" frames per second)
     * becomes milliseconds per frame, so 25 gives 40, and cineSpeed starts from that value.
     */
    protected int defaultCineSpeed = getDefaultCineSpeed("25");
    protected int cineSpeed = defaultCineSpeed;
    protected long displayTime;

    protected boolean stack;
    protected int stackIndex;

    private Color fg, bg;
    protected String protocol;
    protected Icon bgGif;
    protected boolean tile;
    protected String id = null;
    /**
     * Keyed by getMaskID, so adding a mask whose ID is already present replaces the earlier mask.
     */
    protected Hashtable masks = new Hashtable();
    protected boolean debug;

    public TvObject() { this(false); }
    public TvObject(boolean autoAnnotate) {
        super();
        // setRasterFormat casts getLayout() to TvRasterLayout and quietly does nothing if another
        // layout has been installed.
        setLayout(new TvRasterLayout());
        this.autoAnnotate = autoAnnotate;
        displayTime = System.currentTimeMillis();
    }

    public ScreenFormatUI getScreenFormatUI(Frame parent) {
        return new ScreenFormatUI(parent);
    }

    /**
     * Scans the parent's children until it finds this panel; with no parent (NullPointerException)
     * or when getComponent runs past the end, the catch yields -1.
     */
    public int getIndex() {
        try {
            Container parent = getParent();
            for(int i=0; true; i++) {
                if(parent.getComponent(i) == this) return i;
            }
        } catch(Exception e) {}
        return -1;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setSelected(boolean selected) { this.selected = selected; }
    /**
     * The MouseEvent is ignored here; only the flag is stored.
     */
    public void setSelected(boolean selected, MouseEvent me) { this.selected = selected; }
    public boolean isSelected() { return selected; }
    public void setWindowSelection(boolean ws) { windowSelection = ws; }

    public boolean selectable() { return file != null; }
    /**
     * With window selection off, windowing applies to all cells.
     */
    public boolean windowAll() { return !windowSelection; }
    public boolean patientDetailsVisible() { return viewPatientDetails; }
    public boolean studyDetailsVisible() { return viewStudyDetails; }
    public boolean imageDetailsVisible() { return viewImageDetails; }
    /**
     * Reads the actual visibility of the owned overlays rather than the viewAssociatedData flag:
     * true as soon as one visible overlay carries either of the two tags below.
     */
    public boolean associatedDataVisible() {
        OverlayObject[] oo = getOwnedOverlayObjects();
        if(oo == null) return false;
        for(int i=0; i<oo.length; i++) {
            String dt = oo[i].dicomTag();
            if((dt.equals("[0x5000][0x3000]") || dt.equals("[0x7fe0][0x0010]")) && oo[i].isVisible())
                return true;
        }
        return false;
    }

    public void setPatientDetailsVisible(boolean b) { viewPatientDetails = b; updateOverlaySelection(); }
    public void setStudyDetailsVisible(boolean b) { viewStudyDetails = b; updateOverlaySelection(); }
    public void setImageDetailsVisible(boolean b) { viewImageDetails = b; updateOverlaySelection(); }
    public void setAssociatedDataVisible(boolean b) { viewAssociatedData = b; updateOverlaySelection(); }
    /**
     * The four setters above change one flag and then re-apply all of them here. The order of
     * tests matters: [0x0008][0x0018] is skipped, so its hidden state is never touched although
     * its group would send it to study details. The two listed 0x0020 tags go to image details
     * before the group rule sends other 0x0020 tags to study details. For example,
     * [0x0020][0x0013] with viewImageDetails false is hidden whatever viewStudyDetails is. Tags in
     * other groups keep their state. The array is a copy, but its elements are the owned objects,
     * so setHidden acts on them.
     */
    protected void updateOverlaySelection() {
        OverlayObject[] oo = getOwnedOverlayObjects();
        if(oo == null) return;
        for(int i=0; i<oo.length; i++) {
            String dicomTag = oo[i].dicomTag();
            int group = DicomDict.getDicomGroup(dicomTag);
            if(dicomTag.equals("[0x0008][0x0018]")) continue;
            else if(dicomTag.equals("[0x5000][0x3000]") || dicomTag.equals("[0x7fe0][0x0010]"))
                oo[i].setHidden(!viewAssociatedData);
            else if(dicomTag.equals("[0x0020][0x0011]") || dicomTag.equals("[0x0020][0x0013]"))
                oo[i].setHidden(!viewImageDetails);
            else if(group == 0x10 || group == 0x38) oo[i].setHidden(!viewPatientDetails);
            else if(group == 0x20 || group == 0x8 || group == 0x32) oo[i].setHidden(!viewStudyDetails);
        }
    }

    public void setID(String id) { this.id = id; }
    public String getID() { return id; }

    public void addTvListener(TvListener listener) {
        // The contains check is only needed once the vector exists; a listener already present is
        // not added twice.
        if(tvListeners == null) tvListeners = new Vector();
        else if(tvListeners.contains(listener)) return;
        tvListeners.addElement(listener);
    }

    public void removeTvListener(TvListener listener) {
        if(tvListeners == null) return;
        tvListeners.removeElement(listener);
    }

    /**
     * Listeners run in registration order; an exception from one is traced and stops the listeners
     * after it.
     */
    protected void informTvListeners(TvEvent w) {
        if(tvListeners == null) return;
        try {
            for(int i=0; i<tvListeners.size(); i++)
                ((TvListener)tvListeners.elementAt(i)).tvActionPerformed(w);
        } catch(Exception e) { NCaseUI.trace("TvObject", "informTvListeners crash:"+e, 3); }
    }

    public Insets getInsets() {
        // A one-pixel inset on every side when the grid is shown leaves room for the one-pixel
        // rectangle that paint draws.
        if(showGrid) return new Insets(1,1,1,1);
        return new Insets(0,0,0,0);
    }

    public void setShowGrid(boolean gg) { showGrid = gg; }
    public void setIgnored(boolean gg) { isIgnored = gg; }
    public boolean getIgnored() { return this.isIgnored; }

    /**
     * These four overrides keep the colours in private fields and do not call the superclass
     * setters, so the superclass's own colour property change and repaint are not triggered; the
     * getters return whatever was last stored here.
     */
    public Color getForeground() { return fg; }
    public Color getBackground() { return bg; }
    public void setForeground(Color c) { fg = c; }
    public void setBackground(Color c) { bg = c; }



    /**
     * Rotation, zoom and pan are neutral defaults: setters change nothing, setZoom and setPan
     * report false, and getters return 0, 1 and the origin.
     */
    public void setRotation(double rot) {}
    public double getRotation() { return 0.0; }

    public boolean setZoom(double newZoom, Point oc) { return false; }
    public double getZoom() { return 1.0; }

    public boolean setPan(Point newPan) { return false; }
    public Point getPan() { return new Point(0, 0); }

    public String getModality() {
        // Any exception, including one from a null file, gives the modality "OT".
        try {
            return getDataFile().getModalityName();
        } catch(Exception e) {}
        return "OT";
    }

    public void mirrorX() {}
    public void mirrorY() {}
    public void setUpdating(boolean v) {}
    /**
     * The third entry of the file's dimension array is taken as the image count.
     */
    public int getNumberOfImages() { return file == null ? -1 : file.dimension[2]; }

    public DataFile getDataFile() { return file; }
    public void setParentDataFile(DataFile df) { file = df; }
    public AccessibleData getImageOwner() { return this; }

    public void setAutoCrop(boolean yes) {}
    public boolean getCroppable() { return false; }
    public boolean getCropped() { return false; }

    /**
     * Walks from this panel up through its parents and returns the first component that implements
     * AlertService, this panel included; null if none does.
     */
    public AlertService getAlertService() {
        Component c = this;
        while(c != null) {
            if(c instanceof AlertService) return (AlertService)c;
            c = c.getParent();
        }
        return null;
    }

    /**
     * A file whose PID is the text "Image Unavailable" counts as empty; a missing PID still counts
     * as data.
     */
    public boolean containsData() {
        if(file == null) return false;
        String pid = file.getString("PID");
        if(pid != null && pid.equals("Image Unavailable")) return false;
        return true;
    }

    // returns milliseconds per frame
    public int getPreferredCineSpeed() {
	// Reads header tag [0x0018][0x0040] as an integer frame rate and accepts only 1 to 30,
	// converting it to milliseconds per frame by integer division: 30 gives 33, 7 gives 142. A
	// missing value, a value parseInt rejects (such as "12.5"), or one outside the range falls
	// back to defaultCineSpeed.
	int frameRate;
        if(file == null)
            return defaultCineSpeed;

        String s;
        s = file.getString("[0x0018][0x0040]");
        if(s == null)
            return defaultCineSpeed;

	try {
	    frameRate = Integer.parseInt(s);
	} catch(Exception e) {
            System.out.println("Unable to load cine rate from Dicom Header");
            e.printStackTrace();
            // Converts the default back to frames per second for the message: 40 ms prints 25.
            System.out.println("\nUsing default prefFrameRate = "+ (1000/defaultCineSpeed));
            return defaultCineSpeed;
        }
        if(frameRate <= 0 || frameRate > 30){
	   System.out.println("Returned Cine Rate Out of Range = "+frameRate
                                +" using default value = "+(1000/defaultCineSpeed) );
           return defaultCineSpeed;
	}
        // frameRate is reused to hold milliseconds per frame from here on.
        frameRate = 1000/frameRate;
	return frameRate;
    }

    private int getDefaultCineSpeed(String defaultFrameRate) {
       String dfr_Str=NCaseUI.getString("TV.DefaultFrameRate", defaultFrameRate);
       // A setting that is not an integer throws NumberFormatException, and "0" throws
       // ArithmeticException on the division below; "30" gives 33.
       int dfr_Int = Integer.parseInt(dfr_Str);
       return 1000/dfr_Int;
    }

    // ******* for the TvLayout *******

    public void setMaximized(boolean max, int sz, int ti) {
        // Asking for the current state returns at once without touching layout or the update time.
        // When maximizing, the panel's position among its siblings is handed to the parent's
        // TvLayout with Dimension(sz, ti); when restoring, null is passed with index 0. If the
        // panel is not found among the children the method returns without any change; other
        // failures such as a non-JComponent parent or a non-TvLayout layout are swallowed, leave
        // maximized unchanged, and still update the timestamp.
        if(maximized == max) return;
        try {
            JComponent parent = (JComponent)getParent();
            TvLayout layout = (TvLayout)parent.getLayout();
            int i=0;
            if(max) {
                try {
                    while(parent.getComponent(i) != this) i++;
                } catch(Exception e) { return; }

                layout.setMaximized(new Dimension(sz, ti), i);
            } else
                layout.setMaximized(null, i);

            // The flag is set only after the layout has accepted the change, and before the parent
            // is laid out again.
            maximized = max;
            layout.layoutContainer(parent);
            parent.revalidate();
        } catch(Exception e) {}
        setUpdateTime();
    }
    /**
     * Maximizing with no size given uses 1 by 1.
     */
    public void setMaximized(boolean max) { setMaximized(max, 1, 1); }
    public boolean getMaximized(){ return maximized; }

    public void setRasterFormat(int breadth, int height) {
        try {
            ((TvRasterLayout)getLayout()).setFormat(breadth, height);
        } catch(Exception e) {}
    }

    public boolean colorBarAllowed() { return false; }

    // is this image stackable?
    public boolean getStackable() { return false; }
    public boolean getStackActive() { return stack; }
    public void setStackActive(boolean stack) { this.stack = stack; }

    // do you have components?
    public int getScrollableCount() { return getComponentCount(); }
    public int getScrollableIndex() { return stackIndex; }
    public void setScrollableIndex(int index) { stackIndex = index; }

    // display repaint
    public void setUpdateTime() { displayTime = System.currentTimeMillis(); }
    /**
     * Milliseconds since the last setUpdateTime, or since construction if it has not been called.
     */
    public int getMillisSinceLastUpdate() {
        return (int)(System.currentTimeMillis() - displayTime);
    }

    // cineing
    public boolean getCineable() { return false; }
    public boolean getCinePaused() { return cinePaused; }
    public void setCinePaused(boolean pause) { cinePaused = pause; }
    public boolean getCineActive() { return cineActive; }
    /**
     * Starting or stopping cine both clear the pause and rewind to frame 0.
     */
    public void setCineActive(boolean a) { cineActive = a; cinePaused = false; cineFrame = 0; }
    public int getCineFrame() { return cineFrame; }
    public int getCineDirection() { return cineDirection; }
    public void setCineDirection(int c) { cineDirection = c; }
    public boolean getCineYoYo() { return cineYoYo; }
    public void setCineYoYo(boolean p) { cineYoYo = p; }
    public boolean getDecrement() { return cineDirection == CINE_REVERSE; }
    public void setDecrement(boolean p) {
                if( p ) cineDirection = CINE_REVERSE;
                else cineDirection = CINE_FORWARD;
    }

    public void showNextCineFrame() { }
    public void showPreviousCineFrame() { }
    public void stepCineFrame() { }

    public void setCineSpeed(int x) { cineSpeed = x; }
    public int getCineSpeed() { return cineSpeed; }

    public void setProtocolName(String proto) { protocol = proto; }
    public String getProtocolName() { return protocol; }

    // bounds of the displayed data; here the whole component
    public Rectangle getDataBounds() {
        // The whole component from its origin; getImageArea and getDataSize follow the same size,
        // so overriding getDataBounds also changes getImageArea.
        Dimension d = getSize();
        return new Rectangle(0, 0, d.width, d.height);
    }
    public Dimension getDataSize() { return getSize(); }
    public Rectangle getImageArea() { return getDataBounds(); }

    //set a background icon and display style
    public void setTile(Icon img, boolean isTile) { bgGif = img; tile = isTile; }


    /**
     * Painting order: the superclass background, then the optional icon, then any Swing Border,
     * then the children, then the grid and the ignored wash on top. Tiling uses ceiling division,
     * so a 100-pixel width with a 30-pixel icon gives (100+29)/30 = 4 columns, the last clipped.
     * Untiled, or when the icon reports no positive size, it is centred; an icon larger than the
     * panel gets negative offsets and is cropped on both sides.
     */
    public void paint(Graphics g) {
        Dimension d = getSize();
        super.paintComponent(g);
        if(bgGif != null) {
            int itemWidth = bgGif.getIconWidth();
            int itemHeight = bgGif.getIconHeight();
            if(tile && itemWidth > 0 && itemHeight > 0) {
                int numHorz = (d.width + itemWidth - 1)/itemWidth;
                int numVert = (d.height + itemHeight - 1)/itemHeight;
                for(int y=0; y<numVert; y++) {
                    for(int x=0; x<numHorz; x++)
                        bgGif.paintIcon(this, g, x*itemWidth, y*itemHeight);
                }
            } else bgGif.paintIcon(this, g, (d.width-itemWidth)/2, (d.height-itemHeight)/2);
        }
        // The icon sits over the background and under the border and the children.
        paintBorder(g);
        paintChildren(g);

        if(showGrid) {
            g.setColor(getForeground());
            // Drawn at width-1 and height-1 so the outline falls inside the one-pixel inset from
            // getInsets.
            g.drawRect(0, 0, d.width-1, d.height-1);
        }

        if(isIgnored) {
            // A half-transparent white wash drawn last, so it dims the children as well as the
            // background.
            g.setColor(new Color(255, 255, 255, 128));
            g.fillRect(0, 0, d.width, d.height);
        }
    }


    public void addOverlayObjectListener(OverlayObjectListener l) {
        if(listeners == null) listeners = new Vector();
        if(!listeners.contains(l)) listeners.addElement(l);
    }

    /**
     * Callers get a fresh array and may reorder it freely; the elements are still the stored
     * objects.
     */
    public OverlayObject[] getOverlayObjects() {
        if(tempOverlay != null) return copyOOs(tempOverlay);
        else return copyOOs(overlayObjects);
    }

    public OverlayObject[] getOwnedOverlayObjects() {
        return copyOOs(overlayObjects);
    }

    private OverlayObject[] copyOOs(OverlayObject[] objects) {
        if(objects == null) return null;
        OverlayObject[] oo = new OverlayObject[objects.length];
        System.arraycopy(objects, 0, oo, 0, objects.length);
        return oo;
    }

    // only to be called during loading, stacking, etc. Otherwise, use addOverlayObject
    public void setOverlayObjects(OverlayObject[] graphics) { overlayObjects = graphics; }

    // while set, getOverlayObjects() returns this overlay instead of the owned one
    public void setTemporaryOverlay(OverlayObject[] og) {
        // Passing null returns getOverlayObjects to the owned list.
        tempOverlay = og;
    }

    /**
     * Compares by identity; a null array or an object not present ends in the catch and yields -1.
     */
    public int getOOIndex(OverlayObject graphic) {
        try {
            int i = 0;
            while(overlayObjects[i] != graphic) i++;
            return i;
        } catch(Exception e) {}
        return -1;
    }

    public boolean isOverlayObject(OverlayObject oo) {
        if(getOOIndex(oo) < 0) return false;
        return true;
    }

    // add it to the front of the array, and optionally notify the listeners
    public void addOverlayObject(OverlayObject graphic, boolean loading) {
        // A graphic already present is swapped with slot 0 rather than shifted, so re-adding C to
        // [A,B,C] gives [C,B,A]. A new graphic goes into a new array one longer with the old
        // contents moved right, so adding D to [A,B] gives [D,A,B]. Listeners hear of the graphic
        // only when loading is true, whether it was new or re-added; the loop ends on the
        // exception past the last listener or when there are no listeners, and an exception from a
        // listener silently skips the rest.
        int index;

        // shift to first position
        if( (index = getOOIndex(graphic)) >= 0) {
            OverlayObject temp = overlayObjects[0];
            overlayObjects[0] = overlayObjects[index];
            overlayObjects[index] = temp;
        }

        // add to beginning of array
        else if(overlayObjects == null) {
            overlayObjects = new OverlayObject[1];
            overlayObjects[0] = graphic;
        } else {
            try {
                int len = overlayObjects.length;
                OverlayObject[] moreObjects = new OverlayObject[len+1];
                System.arraycopy(overlayObjects, 0, moreObjects, 1, len);
                moreObjects[0] = graphic;
                overlayObjects = moreObjects;
            } catch(Exception e) {}
        }

        // notify the listeners
        if(loading) {
            try {
                for(int i=0; true; i++)
                    ((OverlayObjectListener)listeners.elementAt(i)).addOverlayObject(graphic);
            } catch(Exception e) {}
        }
    }
    /**
     * The one-argument form always notifies the listeners.
     */
    public void addOverlayObject(OverlayObject graphic) { addOverlayObject(graphic, true); }

    /**
     * Detaches the graphic from its AWT parent even if it is not in the list, then rebuilds the
     * array without every identical entry. It does not call dispose, and removing the last object
     * leaves a zero-length array rather than null.
     */
    public void removeOverlayObject(OverlayObject graphic) {
        if(graphic == null) return;
        Container parent = graphic.getParent();
        if(parent != null) parent.remove(graphic);
        if(overlayObjects == null) return;
        Vector vector = new Vector();
        for(int i=0; i<overlayObjects.length; i++) {
     	    if(graphic != overlayObjects[i]) vector.addElement(overlayObjects[i]);
        }

        overlayObjects = new OverlayObject[vector.size()];
        for(int i=0; i<overlayObjects.length; i++) {
            overlayObjects[i] = (OverlayObject)vector.elementAt(i);
        }
    }

    // remove ALL the annotations. If we find any cursors, we need to retain them.
    public void removeAllOverlayObjects() {
        // Moves each TvCursor to the front in its original order while disposing and detaching
        // every other object; the loop ends on the exception past the end (or on a null array),
        // and the catch trims the array to the kept cursors. For example, [A, C1, B, C2] becomes
        // [C1, C2].
        int loc = 0;
        try {
            int i=0;
            while(true) {
                OverlayObject s = overlayObjects[i++];
                if(s instanceof TvCursor) overlayObjects[loc++] = s;

                // remove it from your hierarchy
                else {
                    Container parent = s.getParent();
                    if(parent != null) {
                        s.dispose();
                        parent.remove(s);
                    } else s.dispose();
                }
            }
        } catch(Exception e) {
            // With no cursors kept the array becomes null, not empty.
            if(loc == 0) overlayObjects = null;
            else {
                OverlayObject[] tempOO = new OverlayObject[loc];
                System.arraycopy(overlayObjects, 0, tempOO, 0, loc);
                overlayObjects = tempOO;
            }

            //re-initialize these
            location = null;
            anchored = null;
        }
    }

    // assumes that cursors are always before other annotation types!!
    public boolean allCursors(OverlayObject[] objects) {
        // True when the array is null, empty or holds only TvCursor objects; false at the first
        // element that is not one, including a null element.
        try {
            int i=0;
            while(objects[i++] instanceof TvCursor);
            return false;
        } catch(Exception e) { return true; }
    }

    /**
     * Only Integer anchor keys are handled; each key keeps its own running total of preferred
     * heights. With anchor 4 and heights 12 then 15: the first gets y = 0 + 24 = 24 and the total
     * becomes 12; the second gets y = 12 + 30 = 42 and the total becomes 27. Anchor 2 with height
     * 12 and no KillerB gives y = 0 + 36 + 10 = 46.
     */
    public void setOverlayObjectLocation(OverlayObject oo, Object o) {
        if(o == null)
            return;

        if(!(o instanceof Integer))
            return;

        if(location == null) {
            location = new Hashtable();
            anchored = new Hashtable();
        }

        int height = oo.getPreferredSize().height;
        int y = 0;
        if(location.containsKey(o)) { // anchor the ROIs one after the other to top/bottom
            Vector v = (Vector)anchored.get(o);
            // An object already placed under this key is not placed again; one placed under a
            // different key is added here as well.
            if(v.contains(oo)) return;

            y = ((Integer)location.get(o)).intValue();
            location.put(o, new Integer(y+height));
            v.addElement(oo);
        } else {
            location.put(o, new Integer(height));
            Vector v = new Vector();
            v.addElement(oo);
            anchored.put(o, v);
        }

        // The extra offsets use this object's own height, not the running total.
        int anchor = ((Integer)o).intValue();
        if(anchor == 2 && !(oo instanceof KillerB))
            y += height*3 + 10; // bumps the killerBs out of the way
        else if(anchor == 4) y += 2*height; // bumps the ROIs out of the way

        oo.setNewY(y);
    }

    /**
     * Recomputes every anchored position from scratch with current preferred heights and the
     * stored order, using the same offsets as setOverlayObjectLocation, so height changes are
     * picked up; the totals in location are left as they were. Each Vector from elements() is
     * paired with the next key from keys().
     */
    public void alignAnchoredOOs() {
        if(anchored == null) return;

        Enumeration e = anchored.elements();
        Enumeration k = anchored.keys();
        while(e.hasMoreElements()) {
            Vector v = (Vector)e.nextElement();
            int anchor = ((Integer)k.nextElement()).intValue();
            int total = 0;
            for(int j=0; j<v.size(); j++) {
                OverlayObject oo = (OverlayObject)v.elementAt(j);
                int height = oo.getPreferredSize().height;
                int y = total;
                if(anchor == 2  && !(oo instanceof KillerB))
                    y = total + height*3 + 10;
                else if(anchor == 4)
                    y = total + 2*height;
                total += height;
                oo.setNewY(y);
            }
        }
    }

    /**
     * Clears listener lists, disposes and drops every overlay, releases data and appearance
     * references, removes all children, then strips mouse, motion and key listeners; each step is
     * guarded so null fields do not stop the rest.
     */
    public void dispose() {
        try { listeners.clear(); } catch(Exception e) {}
        listeners = null;
        try { tvListeners.clear(); } catch(Exception e) {}
        tvListeners = null;

        try {
            for(int i=0; i<overlayObjects.length; i++) {
                overlayObjects[i].dispose();
                overlayObjects[i] = null;
            }
        } catch(Exception e) {}

        overlayObjects = null;
        tempOverlay = null;
        overlayedData = null;

        bgGif = null;
        fg = null;
        bg = null;
        protocol = null;

        id = null;
        anchored = null;
        location = null;

        file = null;

        removeAll();
        try {
            // The Class objects are looked up once and cached in static fields; getListeners
            // returns an array of that listener type, so the cast holds.
            Class c = mouseListenerClass;
            if(c == null) c = mouseListenerClass = classForName("java.awt.event.MouseListener");
            MouseListener[] l = (MouseListener[])getListeners(c);
            for(int i=0; i<l.length; i++) removeMouseListener(l[i]);
        } catch(Exception e) {}

        try {
            Class c = mouseMotionListenerClass;
            if(c == null) c = mouseMotionListenerClass = classForName("java.awt.event.MouseMotionListener");
            MouseMotionListener[] l = (MouseMotionListener[])getListeners(c);
            for(int i=0; i<l.length; i++) removeMouseMotionListener(l[i]);
        } catch(Exception e) {}

        try {
            Class c = keyListenerClass;
            if(c == null) c = keyListenerClass = classForName("java.awt.event.KeyListener");
            KeyListener[] l = (KeyListener[])getListeners(c);
            for(int i=0; i<l.length; i++) removeKeyListener(l[i]);
        } catch(Exception e) {}

    }

    protected void notifyRepaint() {
        try {
            // Bounds come from getBounds, so listeners receive the panel's rectangle in its
            // parent's coordinates.
            for(int i=0; i<listeners.size(); i++) {
                ((OverlayObjectListener)listeners.elementAt(i)).parentRepainted(getBounds());
            }
        } catch(Exception e) { e.printStackTrace(); }
    }

    public void notifyShapeChange() {
        if(listeners == null) return;
        // Uses getOverlayObjects, so the temporary overlay is reported while one is set; nothing
        // is sent when there are no overlays.
        OverlayObject[] oo = getOverlayObjects();
        if(oo == null || oo.length < 1) return;
        try {
            for(int i=0; i<listeners.size(); i++) {
                ((OverlayObjectListener)listeners.elementAt(i)).parentChangedShape(oo);
            }
        } catch(Exception e) { e.printStackTrace(); }
    }

    public void setBounds(int x, int y, int breadth, int height) {
        Rectangle b = getBounds();
        // Only a real change of position or size lays out, re-aligns anchored overlays and
        // notifies listeners, so repeated identical bounds cost nothing.
        if(b.x != x || b.y != y || b.width != breadth || b.height != height) {
            super.setBounds(x, y, breadth, height);
            doLayout(); // the overlays are placed on the image area as it is laid out now
            alignAnchoredOOs();
            notifyShapeChange();
        }
    }

    public void colorBarChange(ColorBarEvent e) {
        // Only logs the event; no colour bar handling is done here.
        System.out.println("TvObject: caught ColorBarEvent:"+e);
    }

    // for annotations only: auto-picks an annotation color so it differs from the others,
    //   by returning the color index least used by the editable annotations.
    public int getNextOverlayColor() {
        // With editable colour indexes 0, 0, 1, 2 the array is [2,1,1] and index 1 is chosen,
        // since only a strictly lower count replaces the best and ties keep the lower index. The
        // highest index is taken over all objects, editable or not, so an extra non-editable
        // object at index 3 gives [2,1,1,0] and returns 3. A null overlay array reaches the outer
        // catch and gives 0, and negative indexes are skipped by the inner catch.
        int bestIndex = 0;
        try {
            // The count array runs from 0 to the highest color index in use, so that index is
            // counted too. With no objects the result is 0.
            int[] count = new int[getMaxOverlayColorIndex()+1];
            try {
                int i=0;
                while(true) {
                    OverlayObject oo = overlayObjects[i++];
                    if(oo.getIsEditable()) {
                        try { count[oo.colorIndex]++; } catch(Exception e) {}
                    }
                }
            } catch(Exception e) {
                int minVal = count[0];
                try {
                    int i=1;
                    while(true) {
                        if(count[i] < minVal) {
                            bestIndex = i;
                            minVal = count[i];
                        }
                        i++;
                    }
                } catch(Exception f) {}
            }
        } catch(Exception g) {}
        return bestIndex;
    }

    /**
     * Only the end-of-array exception is caught here; a null overlay array throws to the caller.
     */
    private int getMaxOverlayColorIndex() {
        int maxIndex = 0;
        try {
            int i=0;
            while(true) {
                int currIndex = overlayObjects[i++].colorIndex;
                if(currIndex > maxIndex) maxIndex = currIndex;
            }
        } catch(ArrayIndexOutOfBoundsException e) {}
        return maxIndex;
    }

    // schedule repaint
    public void scheduleRepaint() {
        // Starts from the parent and asks the first Repaintable ancestor to repaint this panel;
        // with no such ancestor nothing happens.
        Container parent = this;
        try {
            while((parent = parent.getParent()) != null) {
                if(parent instanceof Repaintable) {
                    ((Repaintable)parent).repaint(this);
                    return;
                }
            }
        } catch(Exception e) {}
    }

    public String toString() {
        Rectangle r = getBounds();
        // Produces the class name with x, y, width and height, plus the file's text when a file is
        // set.
        String s = getClass().getName()+"["+r.x+","+r.y+","+r.width+","+r.height;
        if(file != null) s+=(","+file.toString());
        return s+"]";
    }

    /**
     * No-op here; measureMask likewise returns a fresh RoiStatistics without measuring anything.
     */
    public void updateMask(Mask mask) {
    }

    public void addMask(Mask mask) {
        masks.put(mask.getMaskID(),mask);
    }

    public void removeMask(Mask mask) {
        masks.remove(mask.getMaskID());
    }

    public Hashtable getMasks() {
        return masks;
    }

    public void setOverlayedData(DataFile df) { overlayedData = df; }
    public DataFile getOverlayedData() { return overlayedData; }


    public RoiStatistics measureMask(Mask mask) {
        return new RoiStatistics();
    }

    // describes the pixel position as "@ x, y"
    public String getPixelDescription(int x, int y) {
        return "@ "+x+", "+y;
    }

    protected void paintBorder(Graphics g, int thickness) {
        paintBorder(g, thickness, getSize(), borderColor, 0, 0);
    }
    protected void paintBorder(Graphics g, int thickness, Dimension s, int xOffset, int yOffset) {
        paintBorder(g, thickness, s, borderColor, xOffset, yOffset);
    }

    protected void paintBorder(Graphics g, int thickness, Dimension s) {
        paintBorder(g, thickness, s, borderColor, 0, 0);
    }
    protected void paintBorder(Graphics g, int thickness, Dimension s, Color color) {
        paintBorder(g, thickness, s, color, 0, 0);
    }

    protected void paintBorder(Graphics g, int thickness, Dimension s, Color color, int xOffset, int yOffset) {
        g.setColor(color);
        // Thickness below 2 draws an outline; otherwise four filled bars are laid along the edges,
        // the bottom and right ones pulled in by the offsets. With thickness 3, size 100 by 80 and
        // zero offsets, the bars cover rows 0 to 2 and 77 to 79 and columns 0 to 2 and 97 to 99.
        if(thickness < 2)
            g.drawRect(xOffset, yOffset, s.width, s.height);
        else {
            g.fillRect(xOffset, yOffset, s.width, thickness);
            g.fillRect(xOffset, s.height-(thickness+yOffset), s.width, thickness);
            g.fillRect(xOffset, yOffset, thickness, s.height);
            g.fillRect(s.width-(thickness+xOffset), yOffset, thickness, s.height);
        }
    }

    protected void clearBorder(Graphics g, int thickness) {
        // Paints over the border area in the background colour with the same geometry.
        paintBorder(g, thickness, getSize(), getBackground());
    }

    /**
     * Compares the panel's bounds, which are in parent coordinates, with the parent's size placed
     * at the origin; any overlap counts as partly visible.
     */
    public boolean isPartlyVisible() {
        if(!isVisible()) return false;       // e.g. in a JTabbedPane, not VISIBLE
        Component c = getParent();
        if(c == null) return false;          // not in a container
        Rectangle r = c.getBounds();
        r.x = 0;                                    // align to margins of parent container
        r.y = 0;
        return getBounds().intersects(r);
    }


    // listener classes, looked up lazily in dispose()
    static Class mouseListenerClass, mouseMotionListenerClass, keyListenerClass;

    static Class classForName(String name) {
        try {
            // The checked ClassNotFoundException is turned into a NoClassDefFoundError so callers
            // need no throws clause.
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
