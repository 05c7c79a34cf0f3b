package ncase.swing.colour;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

public class ColorBar extends JComponent
	implements MouseListener, MouseMotionListener,
			   ColorBarEventListener, ActionListener
{
    /** Minimum preferred thickness of the bar, in pixels */
    public static final int MINSIZE = 16;

    /** The ColorScale backing this JComponent */
    private ColorScale scale;
    /** The number of the scale in the factory */
    private int scaleNumber;

    /** The image for this component */
    private transient Image barimage;
    private Dimension size;

    /** Is the scale currently using the bonus max % range? */
    private boolean overrange;

    /** Determines whether dragging events are to be responded to. */
    private boolean dragEventsEnabled = true;

    /** previous mouse position when dragging the window */
    private Point dragOffset;

    /** offset step for cine action */
    private int cineStep;
    /** time between cine steps */
    private int cineTime;
    /** Timer that provides communication to the cine events */
    private transient Timer cineTimer;

    /** listener that can be passed events */
    private ColorBarEventListener listener = null;

    /** orientation of colour bar */
    private int alignment;
    /**
     * Two contstants to allow drawing a border around the colorbar,
     * this keeps it from disappearing on extreme gradients
     */
    private int borderSize;
    /**
     * Two contstants to allow drawing a border around the colorbar,
     * this keeps it from disappearing on extreme gradients
     */
    private Color borderColor;

    /** Variable to enable drawing the midpoint stroke */
    private boolean showRange;

    /** The colour for the midpoint bar */
    private Color rangeColor;

    /** The colour for the alternate (non-linear) midpoint bar */
    private Color nonLinearRangeColor;

    /** Should the scale show a simple popup menu of colour schemes? */
    private boolean showLocalMenu = false;

    /** Flag to determine whether or not we have an inverted scale */
    private boolean invertedScale = false;

    /** modality for filtering windows presets */
    private String modality = "*";

    /** Allows a visual indication of a selected preset */
    private String presetName = null;

    /**
     * Construct a colour bar with the specified alignment.
     * @param alignment the alignment to set for the colour bar
     */
    public ColorBar(int alignment)
    {  // boilerplate initialisation code
        this.alignment = alignment;
        showRange = NCaseUI.getBoolean("ColorBar.showRange", true);
        nonLinearRangeColor = Color.red;
        cineTime = NCaseUI.getInteger("ColorBar.rotateTime", 30); // 30 ms
        setLayout(null);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * Construct a colour bar with a vertical orientation.
     */
    public ColorBar()
    {
        // This constructor defaults the alignment to 3, which is handled as a vertical layout
        // throughout.
        this(3);
    }

    /**
     * Return the modality
     */
    public String getModality()
    {
        return modality;
    }

    /**
     * Set the modality for windowing presets
     */
    public void setModality(String modality)
    {
        if (modality == null)
        {
            this.modality = "*";
        }
        else
        {
            this.modality = modality;
        }
    }

    /**
     * Show a local popup menu of colour schemes on right click
     */
    public void setShowLocalMenu(boolean show)
    {
        showLocalMenu = show;
    }

    /**
     * Key mechanism for forwarding events and handling customising
     * behaviour.
     * @param event the event that has been generated
     */
    public void colorBarChange(ColorBarEvent event)
    {
        // change listener to this so we can modify window/level
        if (event.eventType == 6)
        {
            if (showLocalMenu)
            {
			    // The throttle is set before the menu is shown, and again during drags.
			    NCaseUI.setThrottle(1000);
                makeScaleMenu().show(
                    this,
                    event.x,
                    event.y);
            }
            else if (listener != null)
            {  // have to pass the event along, translation as well.
                // The right-click coordinates are relative to the limit component. Adding its
                // location makes them relative to this bar before they are forwarded.
                Point translation = ((JComponent)event.eventSource).getLocation();
                listener.colorBarChange(
                    new ColorBarEvent(this,
                    event.eventType,
                    event.x + translation.x,
                    event.y + translation.y));
            }
        }
        else if (event.eventType == 3) // window/level
        {
            // The limits changed because of a limit drag. The cached image and the scale limits
            // are refreshed, then the event is re-sourced to this bar.
            barimage = null;
            getColorScale().setLimits(
                getLimit(0).getValue(),
                getLimit(1).getValue());
            setLimitTextColors();
            repaint();

            event.eventSource = this;
            if (listener != null)
            {
                listener.colorBarChange(event);
            }
        }
        else if (event.eventType == 5) // mouse down
        {
            event.eventSource = this;
            if (listener != null)
            {
                listener.colorBarChange(event);
            }
        }
        else
        {
            if (listener != null)
            {
                listener.colorBarChange(event);
            }
        }
    }

    /**
     * Detect mouse release on the ColorBar, and notify the listener, if one
     * has been added.
     * @param event the MouseEvent generated
     */
    public void mouseReleased(MouseEvent event)
    {
        // A right-button release is ignored because a right press only opens a menu.
        if (listener != null && !SwingUtilities.isRightMouseButton(event))
        {
            listener.colorBarChange(new ColorBarEvent(this, 3, true));
        }
    }

    /**
     * Detect mouse press on the ColorBar, and notify the listener, if one
     * has been added.
     * @param event the MouseEvent generated
     */
    public void mousePressed(MouseEvent event)
    {
        // reset to deal with interactive changes.
        dragOffset = new Point(event.getX(), event.getY());

        // A right press either opens the local scale menu or forwards type 6 with bar coordinates,
        // so the listener can show its own menu.
        if (SwingUtilities.isRightMouseButton(event))       // show the reduced function menu for color
        {
            if (showLocalMenu)
            {
                // power save hack
			    NCaseUI.setThrottle(1000);
                makeScaleMenu().show(
                    this,
                    event.getX(),
                    event.getY());
            }
            else if (listener != null)
            {
                listener.colorBarChange(new ColorBarEvent(this, 6, event.getX(), event.getY()));
            }
        }
        else // left click
        {
            if (listener != null)
            {
                listener.colorBarChange(new ColorBarEvent(this, 5, true));
            }
        }
    }

    public void mouseClicked(MouseEvent event)
    {
    }

    public void mouseEntered(MouseEvent event)
    {
    }

    public void mouseExited(MouseEvent event)
    {
    }

    public void mouseMoved(MouseEvent event)
    {

	// Keep screensaver at bay whilst the mouse is moving.
	NCaseUI.notDead = true;

    }

    /**
     * Sets the value of dragEventsEnabled to enableDragEvents
     * @param newDragEventsEnabled the new value (true = enabled)
     */
    public void setDragEventsEnabled(boolean newDragEventsEnabled)
    {
        dragEventsEnabled = newDragEventsEnabled;
    }

    /**
     * Method to support listener events.
     * @param event MouseEvent Object
     */
    public void mouseDragged(MouseEvent event)
    {

	// Keep screensaver at bay whilst dragging.
	NCaseUI.notDead = true;

        if (!dragEventsEnabled)
            return;

        if (!SwingUtilities.isRightMouseButton(event))  // pass all events to here, when captured, if drag events are enabled
        {
            // now the main bit of the event
            double change;
            double rangeStart = getLimit(0).getValue();
            double rangeEnd = getLimit(1).getValue();
            int maxVal = 100;
            if (overrange)
            {
                maxVal = 200;
            }
            // assess if horizontal or vertical movement
            if (alignment != 7 && alignment != 3)
            {
                // Pixel movement is turned into percent of the full range. For example, dragging
                // 20 px on a 200 px wide bar with a maximum of 100 gives a change of 10. The
                // offset is updated on each event, so the change is incremental.
                change = ((double)(event.getX() - dragOffset.x) * maxVal) / (double)(getSize().width);
                dragOffset.x = event.getX();
            }
            else
            {
                // Vertical bars grow upward, so moving the mouse up (a smaller y) gives a positive
                // change.
                change = ((double)(dragOffset.y - event.getY()) * maxVal) / (double)(getSize().height);
                dragOffset.y = event.getY();
            }
	    NCaseUI.setThrottle(500);	//power-save hack
            // set values appropriately, without bigger bits of the window going out
            // of range
            if ((rangeStart + change) <= maxVal && (rangeEnd + change) >= 0) // no overlap
            {
                setWindowLevel((rangeEnd + change), (rangeStart + change));
            }
            else if ((rangeStart + change) > maxVal && rangeStart < maxVal) // need to set properly
            {
                double solveChangeAmount = (maxVal - rangeStart);
                setWindowLevel((rangeEnd + solveChangeAmount), (double)(maxVal));
            }
            else if ((rangeEnd + change) < 0 && rangeEnd > 0) // need to set properly
            {
                setWindowLevel(0, (rangeStart - rangeEnd));
            }
        }
        // do nothing for right mouse click
    }

    /**
     * Start cine on this control
     * @param step in position for movement
     */
    public synchronized void startCine(int step)
    {
        // A step of 0 means stop. A running timer is reused and only its step is changed.
        if (step == 0)
        {
            stopCine();
            return;
        }
        cineStep = step;
        if (cineTimer == null)
        {
            cineTimer = new Timer(cineTime, this);
            cineTimer.setCoalesce(true);
            cineTimer.setRepeats(true);
            cineTimer.start();
        }
    }

    /**
     * Stop cine on this control
     */
    public synchronized void stopCine()
    {
        // The timer is stopped inside a try block because stopCine may be called when no timer
        // exists, and the resulting exception is ignored. The rotation is then reset so the scale
        // returns to its unrotated state.
        cineStep = 0;
        try
        {
            cineTimer.stop();
            cineTimer = null;
        }
        catch (Exception e)
        {
            // no timer was running
        }
        if (getColorScale().getScaleRotationOffset() != 0)
        {
            getColorScale().setScaleRotationOffset(0);
            barimage = null;
            setLimitTextColors();
            repaint();
            if (listener != null)
            {
                listener.colorBarChange(new ColorBarEvent(this, 2));
            }
        }
    }

    /**
     * Is the animation running in positive or negative direction?
     */
    public boolean getCineUp()
    {
        if (cineStep > 0)
            return true;
        return false;
    }

    /**
     * Is the cine still running?
     * @return true if the cine timer is running.
     */
    public boolean getCineActive()
    {
        if (cineTimer != null)
            return true;
        return false;
    }

    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() instanceof Timer) // must be rotating
        {
            // Adding the scale length before the modulo keeps the offset non-negative for a
            // negative step. For example, with a length of 256, an offset of 0 and a step of -3,
            // the result is 253.
            getColorScale().setScaleRotationOffset(
                (getColorScale().getScaleRotationOffset() + (getColorScale().getScaleLength() + cineStep))
                % getColorScale().getScaleLength());
            barimage = null;
            setLimitTextColors();
            repaint();
            if (listener != null)
            {
                listener.colorBarChange(new ColorBarEvent(this, 2, true));
            }
        }
        else // must be right click menu
        {
            String event_command = event.getActionCommand();
            if ("switchmode".equals(event_command))
            {
                // The absolute/percentage mode is toggled on both limits, which keeps them in
                // agreement.
                setIsAbsolute(!isAbsolute());
            }
            else if (event_command.startsWith("Scale="))
            {
                // The command carries the scale index after the six-character "Scale=" prefix.
                setScale(Integer.parseInt(event_command.substring(6)));
            }
            repaint();
        }
    }

    /**
     * Execute a container's layout manager.
     */
    public void doLayout()
    {
        getLimit(1).setBounds();
        getLimit(0).setBounds();
    }

    public void showLimitBorder(boolean flag)
    {
        getLimit(1).setShowBorder(flag);
        getLimit(0).setShowBorder(flag);
    }

    public boolean isRange200()
    {
        return overrange;
    }

    public boolean isAbsolute()
    {
        return getLimit(0).getAbsolute();
    }

    public void setIsAbsolute(boolean flag)
    {
        getLimit(0).setAbsolute(flag);
        getLimit(1).setAbsolute(flag);
    }

    public boolean isSeriesMax()
    {
        // The upper limit's study-max flag is read, and its negation is reported as series-max.
        return !getLimit(0).getStudyMax();
    }

    public void setIsSeriesMax(boolean flag)
    {
        getLimit(0).setStudyMax(!flag);
        getLimit(1).setStudyMax(!flag);
    }

    public void setIsRange200(boolean flag)
    {  // translate a flag into an actual max %
        overrange = flag;
        if (flag)
        {
            getColorScale().setMaxPercent(200);
        }
        else
        {
            getColorScale().setMaxPercent(100);
        }
        getLimit(0).setOverrange(flag);
        getLimit(1).setOverrange(flag);
    }

    public void setAbsMinMax(double backgroundValue, double saturationValue)
    {
        getLimit(0).setAbsValues(backgroundValue, saturationValue);
        getLimit(1).setAbsValues(backgroundValue, saturationValue);
    }

    public double getAbsBackground()
    {
        return getLimit(1).getAbsValue();
    }

    public double getAbsSaturation()
    {
        return getLimit(0).getAbsValue();
    }

    public void setUnits(String units)
    {
        getLimit(0).setUnits(units);
        getLimit(1).setUnits(units);
    }

    public String getUnits()
    {
        return getLimit(0).getUnits();
    }

    public ColorScale getColorScale()
    {
        if (scale == null)
        {
            scale = ColorScaleFactory.getScale(0, 256, null, -1); // default colour depth
        }

        return scale;
    }

    public WindowPreset getWindowPreset()
    {
        if (isAbsolute())
        {
            return new WindowPreset("current w/l", modality, getAbsBackground(),
            getAbsSaturation(), getUnits(), ColorScaleFactory.getName(getScaleNum()),
            getScaleNum(), null);
        }
        else
        {
            return new WindowPreset("current w/l", modality, getWindowBackground(),
            getWindowSaturation(), "%", ColorScaleFactory.getName(getScaleNum()),
            getScaleNum(), null);
        }
    }

    /**Get the ColorBarLimit with the Component Type specified.
     *
     * @param type the type of Limit to return.
     * @return the ColorBarLimit subcomponent of the ColorBar.
     */
    private ColorBarLimit getLimit(int type)
    {

        // The children are scanned until one of the requested type is found. Running past the last
        // child, or finding a child that is not a ColorBarLimit, throws, and the catch then builds
        // both limits. Every accessor here therefore creates the pair lazily on first use.
        try
        {
            int i = 0;
            while (true)
            {
                ColorBarLimit cbl = (ColorBarLimit)getComponent(i++);
                if (cbl.getType() == type)
                {
                    return cbl;
                }
            }
        }
        catch (Exception e)
        {
            boolean showLimitBorder = NCaseUI.getBoolean("ColorBar.showLimitBorder", false);

            // one of the limits does not exist - rebuild, setting values appropriately
            ColorBarLimit upperLimit = new ColorBarLimit(0, 100.0);
            ColorBarLimit lowerLimit = new ColorBarLimit(1, 0.0);

            upperLimit.setOppositeLimit(lowerLimit);
            upperLimit.addEventListener(this);
            upperLimit.setAlignment(alignment);
            upperLimit.setShowBorder(showLimitBorder);

            lowerLimit.setOppositeLimit(upperLimit);
            lowerLimit.addEventListener(this);
            lowerLimit.setAlignment(alignment);
            lowerLimit.setShowBorder(showLimitBorder);

            // add to component
            add(upperLimit);
            add(lowerLimit);

            // set proper colores
            setLimitTextColors();

            // return the proper limit
            if (type == 0)
            {
                return upperLimit;
            }
            return lowerLimit;
        }
    }

    public void setAlignment(int alignment)
    {
        this.alignment = alignment;
        getLimit(0).setAlignment(alignment);
        getLimit(1).setAlignment(alignment);
    }

    public double getAbsMax()
    {
        return getLimit(0).getAbsMax();
    }

    public double getAbsMin()
    {
        return getLimit(0).getAbsMin();
    }

    public int getAlignment()
    {
        return alignment;
    }

    public void showColorBarLimits(boolean flag)
    {
        getLimit(0).showValue(flag);
        getLimit(1).showValue(flag);
    }

    public int getIndex()
    {
        Container parent = getParent();
        if (parent == null)
        {
            return -1;
        }

        for (int i = 0; i < parent.getComponentCount(); i++)
        {
            if (parent.getComponent(i) == this)
            {
                return i;
            }
        }

        return -1;
    }

    public IndexColorModel getScale(boolean midpoint)
    {
        return (IndexColorModel)getColorScale().getColorModel(midpoint);
    }

    public IndexColorModel getScale()
    {
        return (IndexColorModel)getColorScale().getColorModel();
    }

    public IndexColorModel getOverlayScale()
    {
        return getColorScale().getOverlayColorModel();
    }

    public boolean isMonochrome()
    {
        return getColorScale().isMonochrome();
    }

    public int getScaleNum()
    {
        return scaleNumber;
    }

    public Color[] getOverlayColors()
    {
        return getColorScale().getOverlayColors();
    }

    public Color getBackgroundColor()
    {
        IndexColorModel colorModel = getScale();
        if (invertedScale)
        {
            // For an inverted scale, the background is the last colour in the map rather than the
            // first.
            return new Color(colorModel.getRGB(colorModel.getMapSize() - 1));
        }
        else
        {
            return new Color(colorModel.getRGB(0));
        }
    }

    /**
     * @param i a numeric in the range 0 to 100 for overrange = false,
     * or 0 to 200 for overrange = true
     * @return the index, in a nominal scale based on the depth
     * of the colour scale, for the individual colour.
     */
    public int getColorLevel(int i)
    {

        // A percent is mapped to a scale index and then clamped to the model's size. For example,
        // with a length of 256 and i = 50 at a maximum of 100, the index is 127.
        int i2;
        if (overrange)
            i2 = ((getColorScale().getScaleLength() - 1) * i) / 200;
        else
            i2 = ((getColorScale().getScaleLength() - 1) * i) / 100;

        if (i2 < 0)
            i2 = 0;
        ColorModel colorModel = getColorScale().getWindowedColorModel();

        if (colorModel instanceof IndexColorModel)
        {
            int maxSize = ((IndexColorModel) colorModel).getMapSize() - 1;
            if (i2 > maxSize)
                i2 = maxSize;
        }

        return colorModel.getRGB(i2);

    }

    public int getScaleLength()
    {
        return getColorScale().getScaleLength();
    }

    public void setScale(int scaleNumber)
    {
        setScale(scaleNumber, invertedScale);
    }

    public void setScale(int scaleNumber, boolean invert)
    {
        // The current limits are saved before the scale is replaced, because the new scale starts
        // at its defaults.
        double saveSat = getWindowSaturation();
        double saveBack = getWindowBackground();

        scale = ColorScaleFactory.getScale(scaleNumber);
        scale.invertScale(invert);
        this.scaleNumber = scaleNumber;

        if (listener != null)
        {
            listener.colorBarChange(new ColorBarEvent(this, 2));
        }

        int max = 100;
        if (overrange)
        {
            max = 200;
            scale.setMaxPercent(max);
        }

        // The saved limits are reapplied only when they differ from the default full window of 0
        // to max.
        if (!(saveBack == 0 && saveSat == max)) // NOT default
        {
            scale.setLimits(saveSat, saveBack);
            if (listener != null)
            {
                listener.colorBarChange(new ColorBarEvent(this, 3));
            }
        }

        barimage = null;
        setLimitTextColors();

        repaint();

    }

    public void invertScale(boolean flag)
    {
        if (invertedScale == flag) // no work
        {
            // no action
        }
        else
        {
            invertedScale = flag;
            getColorScale().invertScale(flag);
            barimage = null;
            setLimitTextColors();
            repaint();

            if (listener != null)
            {
                listener.colorBarChange(new ColorBarEvent(this, 2));
            }

        }
    }

    /**
     * @return If the scale is Inverted, or not.
     */
    public boolean getInverted()
    {
        return invertedScale;
    }

    public double getWindowBackground()
    {
        return getColorScale().getBackground();
    }

    public double getWindowSaturation()
    {
        return getColorScale().getSaturation();
    }

    /**
     * @return true if the windowing was actually changed, false if there was no need to.
     */
    public boolean setWindowLevel(double windowSize, double windowLevel)
    {
        return setWindowLevel(windowSize, windowLevel,false);
    }

    /**
     * @return true if the windowing was actually changed, false if there was no need to.
     */
    public boolean setWindowLevel(double windowSize, double windowLevel, boolean silent)
    {

        // The window is clamped to 0..100, or to 0..200 when overrange is set. The lower value
        // (windowSize) is also forced not to exceed the upper value (windowLevel).
        if (windowLevel < 0)
        {
            windowLevel = 0;  // can't go below 0
        }
        if (windowSize > 100)
        {
            if (overrange)
            {
                if (windowSize > 200)
                    windowSize = 200;
            }
            else
                windowSize = 100;  // can't go above 100
        }
        if (windowSize > windowLevel)
        {
            windowSize = windowLevel;
        }

        // check to see if any changes have actually happened
        boolean changed = setLower(windowSize,false) | setUpper(windowLevel,false);


        // now set the colour scale
        if (changed)
        {
            // The colour scale receives the upper value first, then the lower.
            getColorScale().setLimits(windowLevel, windowSize);

            barimage = null;
            setLimitTextColors();
            repaint();

            if (listener != null && !silent)
            {
                listener.colorBarChange(new ColorBarEvent(this, 3));
            }
        }
        return changed;
    }

    /**
     * @param level the Midpoint for the new window/level.
     * @param window the Width of the new window/level.
     */
    public boolean setAbsWindow(double level, double window)
    {
        return setAbsWindow(level, window, false);
    }

    public boolean setAbsWindow(double level, double window, boolean silent)
    {
        double windowBelow = level - (window / 2.0);  // get the absolute values
        double windowAbove = level + (window / 2.0);

        ColorBarLimit upper = getLimit(0);
        double absMin = upper.getAbsMin();
        double absMax = upper.getAbsMax();
        double delta = absMax - absMin;

        double percentAbove = 100.0;
        double percentBelow = 0.0;

        // With a zero absolute range, percentages can't be computed, so the full 0..100 window is
        // used.
        if(delta != 0) // only convert to percentages when there is an absolute range
        {


            // The window may extend past the absolute range by 90% of its own width. When it is
            // clamped at one end, it is shifted with its width kept. For example, with a window of
            // 100, the top may reach absMax + 90.
            double bleedoverAllowance = (90.0D * window) / 100.0D;
            double highVal = absMax + bleedoverAllowance;
            double lowVal = absMin - bleedoverAllowance;

            // do range and constraints checking
            if (windowAbove > highVal) // has changed upper value
            {
                windowAbove = highVal;
                windowBelow = windowAbove - window;
            }
            else if (windowBelow < lowVal) // has changed lower value
            {
                windowBelow = lowVal;
                windowAbove = windowBelow + window;
            }

            if (windowBelow > windowAbove) // can't happen.
            {
                windowBelow = windowAbove;
            }

            // Absolute values are turned into percent of the range. For example, with absMin 0,
            // absMax 1000 and windowBelow 250, the result is 25.
            percentBelow = ((windowBelow - absMin) * 100.0) / delta;
            percentAbove = ((windowAbove - absMin) * 100.0) / delta;
        }
        return setWindowLevel(percentBelow, percentAbove, silent);
    }

    /**
     * @param listener The value for the new listener.
     */
    public void addEventListener(ColorBarEventListener listener)
    {
	// Only a single listener is kept; it replaces any previous one
        this.listener = listener;
    }

    public void setBorderSize(int s)
    {
        borderSize = s;
    }

    public void setBorderColor(Color c)
    {
        borderColor = c;
    }

    public boolean setUpper(double i, boolean b)
    {
        ColorBarLimit upperLimit = getLimit(0);
        if (upperLimit.getValue() != i)
        {
            upperLimit.setValue(i, b);
            return true;
        }
        return false;
    }

    public boolean setUpper(double i)
    {
        return setUpper(i, true);
    }

    public boolean setLower(double i, boolean b)
    {
        ColorBarLimit lowerLimit = getLimit(1);
        if (lowerLimit.getValue() != i)
        {
            lowerLimit.setValue(i, b);
            return true;
        }
        return false;
    }

    public boolean setLower(double i)
    {
        return setLower(i, true);
    }

    private void paintBarBorder(Graphics g, int x, int y, Dimension d)
    {
        // paint a border around the bar
        if (borderSize > 0 && borderColor != null)
        {
            g.setColor(borderColor);
            g.fillRect(x, y,
                       d.width, borderSize);
            g.fillRect(x, y,
                       borderSize, d.height);
            g.fillRect(x + d.width - borderSize, y,
                       borderSize, d.height);
            g.fillRect(x, y + d.height - borderSize,
                       d.width, borderSize);
        }
    }

    public void paint(Graphics g)
    {
        Dimension d = getSize();
        try
        {
            paintScaled(g, 0, 0, d.width, d.height);
        }
        catch (Exception e)
        {
            // zero length colour bars seem to cause a problem
        }
    }

    /**
     * @param g 			The graphics context to paint into.
     * @param x 			The x-position of the painted image.
     * @param y             The y-position of the painted image.
     * @param width         The desired width of the painted image
     * @param height        The desired height of the painted image
     */
    public void paintScaled(Graphics g, int x, int y, int width, int height)
    {
        // The cached bar image is rebuilt whenever it was cleared or the requested size differs
        // from it. Any change to limits, scale or rotation must set barimage to null, or the old
        // colours keep being drawn.
        if (barimage == null || width != barimage.getWidth(null) || height != barimage.getHeight(null))
        {
            render(new Dimension(width, height));
        }

        // barimage should already be the correct size.
        if (barimage != null)
        {
            g.drawImage(barimage, x, y, null);
        }

        // draw the bar border in this method, not in render.
        paintBarBorder(g, x, y, new Dimension(width, height));

        Dimension actualSize = getSize(); // could be off by one here...

        // The limit bounds are in component coordinates. Dividing by these ratios maps them into
        // the requested painting size.
        double xRatio = (double)(actualSize.width) / (double)(width);
        double yRatio = (double)(actualSize.height) / (double)(height);

        // now draw upper and lower limits
        ColorBarLimit upper = getLimit(0);
        upper.paintScaled(g, x + (int)(upper.getBounds().x / xRatio),
                          y + (int)(upper.getBounds().y / yRatio),
                          new Dimension((int)(upper.getBounds().width / xRatio),
                                        (int)(upper.getBounds().height / yRatio)));
        ColorBarLimit lower = getLimit(1);
        lower.paintScaled(g, x + (int)(lower.getBounds().x / xRatio),
                          y + (int)(lower.getBounds().y / yRatio),
                          new Dimension((int)(lower.getBounds().width / xRatio),
                                        (int)(lower.getBounds().height / yRatio)));

        if (showRange)
        {
            Point startIndicator = new Point();
            Point endIndicator = new Point();

            // based on the painting coordinates, and NOT the real component size.

            if (alignment == 7 || alignment == 3)
            {
                // A bar narrower than 5 px skips the range stroke but still shows the limits.
                if (width < 5)
                {
                    return; // not enough room to paint
                }

                startIndicator.x = endIndicator.x = x + width / 2;
                startIndicator.y = y + (int)(upper.getLocation().y / yRatio) + (int)(upper.getBounds().height / yRatio);

                endIndicator.y = y + (int)(lower.getLocation().y / yRatio);
            }
            else
            {
                if (height < 5)
                {
                    return;
                }

                startIndicator.y = endIndicator.y = y + height / 2;
                startIndicator.x = x + (int)(lower.getLocation().x / xRatio) + (int)(lower.getBounds().width / xRatio);

                endIndicator.x = x + (int)(upper.getLocation().x / xRatio);
            }

            ColorScale scale = getColorScale();
            if (scale == null)
            {
                return;
            }

            // straight line for a linear, non-inverted scale
            if (!invertedScale && scale.getVOIData() == null)
            {
                g.setColor(rangeColor);
                g.drawLine(startIndicator.x, startIndicator.y,
                           endIndicator.x, endIndicator.y);
            }
            else
            {
                g.setColor(nonLinearRangeColor);
                // scale name
                String invertVal = scale.getName();

                // A scale with no VOI data reaches this branch only when inverted, and the label
                // shown is MONOCHROME1.
                if (scale.getVOIData() == null) // must be a monochrome file. no LUT
                {
                    invertVal = "MONOCHROME1";
                }

                if (alignment != 1 && alignment != 5)
                {
                    // paint a wavy line from top to bottom
                    int lastX = startIndicator.x;
                    int lastY = startIndicator.y;

                    // This gives four full sine periods (1440 degrees) between the two limits. The
                    // amplitude is half the limit's scaled thickness. A zero span divides by zero,
                    // but then the loop does not run.
                    double rotationScale = 1440.0 / (double)(endIndicator.y - startIndicator.y);
                    double maxLen = (getLimit(0).getBounds().width / (xRatio)) / 2.0;
                    for (int i = startIndicator.y + 1; i <= endIndicator.y; i++)
                    {
                        int centreOffset = (int)(Math.sin((double)(i - startIndicator.y) * rotationScale * Math.PI / 180.0D) * maxLen);
                        g.drawLine(lastX, lastY, startIndicator.x + centreOffset, i);
                        lastX = startIndicator.x + centreOffset;
                        lastY = i;
                    }
                }
                else
                {
                    // paint a wavy line from left to right, then the scale name
                    int lastX = startIndicator.x;
                    int lastY = startIndicator.y;

                    double rotationScale = 1440.0 / (double)(endIndicator.x - startIndicator.x);
                    double maxLen = (getLimit(0).getBounds().height / (yRatio)) / 2.0;
                    for (int i = startIndicator.x + 1; i <= endIndicator.x; i++)
                    {
                        int centreOffset = (int)(Math.sin((double)(i - startIndicator.x) * rotationScale * Math.PI / 180.0D) * maxLen);
                        g.drawLine(lastX, lastY, i, startIndicator.y + centreOffset);
                        lastX = i;
                        lastY = startIndicator.y + centreOffset;
                    }
                    Font font = getLimit(0).getFont();
                    FontMetrics metrics = this.getFontMetrics(font);
                    int fontWidth = metrics.stringWidth(invertVal);
                    // The name is drawn only when it fits in half the span between the limits.
                    if (fontWidth < (endIndicator.x - startIndicator.x) / 2)
                    {
                        // only paint if fits
                        g.setFont(font);
                        g.setColor(getColorScale().getOverlayColors()[0]);
                        g.drawString(invertVal, startIndicator.x + ((endIndicator.x - startIndicator.x - fontWidth) / 2),
                                     startIndicator.y + (metrics.getHeight() / 3));
                    }
                }
            }
        }
    }

    /**
     * @param g The graphics context to paint into.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    /**
     * Choose contrasting text colours for the limits and the range stroke colour.
     */
    private void setLimitTextColors()
    {
        ColorBarLimit upper = getLimit(0);
        ColorBarLimit lower = getLimit(1);

        double upperV = upper.getValue();
        double lowerV = lower.getValue();

        // XOR with 0xFFFFFF inverts the RGB of the colour under each limit, and the OR then forces
        // full alpha so the result is opaque.
        int inverseUpperValue = getColorLevel((int)upperV) ^ 0x00FFFFFF; // inverse colours
        int inverseLowerValue = getColorLevel((int)lowerV) ^ 0x00FFFFFF;

        // TODO - see if there's a simple way of choosing black / white based on simple formula
        inverseUpperValue = inverseUpperValue | 0xff000000;
        inverseLowerValue = inverseLowerValue | 0xff000000;

        upper.setColor(new Color(inverseUpperValue));
        lower.setColor(new Color(inverseLowerValue));

        int maxPercent = 100;
        if (overrange)
        {
            maxPercent = 200;
        }

        // verify that layout manager has not caused the lack of size..
        if (!(getSize().height == 0 || getSize().width == 0))
        {

            // set limits to have proper colours
            if (!(lowerV == maxPercent || upperV == 0)) // special cases
            {
                if (alignment != 7 && alignment != 3)
                {
                    if ((double)(lower.getLocation().x + (lower.getSize().width / 2)) *
                        (double)(maxPercent) / (double)(getSize().width) >= upperV) // coords in window
                    {
                        lower.setColor(new Color(inverseUpperValue));
                    }
                    if ((lowerV) >= (double)(upper.getLocation().x + (upper.getSize().width / 2)) *
                        (double)(maxPercent) / (double)(getSize().width)) // alternate condition -bottom of window
                    {
                        upper.setColor(new Color(inverseLowerValue));
                    }
                }
                else
                {
                    if ((double)(maxPercent)
                        - ((double)(lower.getLocation().y + (lower.getSize().height / 3)) *
                           (double)(maxPercent) / (double)(getSize().height)) >= upperV) // coords in window
                    {
                        lower.setColor(new Color(inverseUpperValue));
                    }
                    if ((lowerV) >= (double)(maxPercent)
                        - ((double)(upper.getLocation().y + ((2 * upper.getSize().height) / 3)) *
                           (double)(maxPercent) / (double)(getSize().height))) // alternate condition
                    {
                        upper.setColor(new Color(inverseLowerValue));
                    }
                }
            }
            else // set both colours to same value, maximised contrast
            {
                Color newColor = getColorScale().getOverlayColors()[1];
                upper.setColor(newColor);
                lower.setColor(newColor);
            }
        }

        int maxRefVal = 50;

        // The range stroke uses the colour at 50 percent of the scale. The non-linear colour set
        // in the constructor is overwritten here.
        rangeColor = new Color(getColorLevel(maxRefVal) | 0xff000000);
        nonLinearRangeColor = rangeColor;

    }

    /**
     * Build the bar image for the given size.
     */
    private void render(Dimension minimumSize)
    {

        // make a local version of this, for setting the border size.
        int localBorderSize = borderSize;

        // get rid of the border if there's no room for it.
        if (minimumSize.width < this.borderSize * 2)
        {
            localBorderSize = 0;

        }
        if (minimumSize.height < this.borderSize * 2)
        {
            localBorderSize = 0;
        }

        Dimension renderSize = new Dimension(minimumSize.width - 2 * localBorderSize, minimumSize.height - 2 * localBorderSize);

        // There is one byte per pixel, indexing the windowed colour model. A scale longer than 256
        // entries wraps when cast to byte. For example, with a length of 256 and a width of 128,
        // column 10 maps to index 20.
        byte[] pixelValues = new byte[renderSize.width * renderSize.height]; // to fill with proper bytes
            // first calculate the scale length
            if (alignment != 7 && alignment != 3) // x value determines it.
            {
                // cols define the horizontal colour, and rows replicate them vertically
                double colourPerByte = ((double)(getColorScale().getScaleLength())) / (double)(renderSize.width);
                for (int currentCol = 0; currentCol < renderSize.width; currentCol++)
                {
                    byte currentColor = (byte)((double)(currentCol) * colourPerByte);

                    for (int currentRow = 0; currentRow < renderSize.height; currentRow++)
                    {
                        pixelValues[currentCol + currentRow * renderSize.width] = currentColor;
                    }
                }
            }
            else
            {
                // rows defin the vertical colours, cols replicate them horizontally
                double colourPerByte = ((double)(getColorScale().getScaleLength())) / (double)(renderSize.height);
                for (int currentRow = 0; currentRow < renderSize.height; currentRow++)
                {
                    int lineStart = currentRow * renderSize.width;
                    // Vertical bars run from the top of the scale down to 0, so the highest colour
                    // sits at the top. For example, with a length of 256 and a height of 64, row 0
                    // maps to index 255 and row 63 maps to index 3.
                    byte currentColor = (byte)((double)(getColorScale().getScaleLength() - 1) - ((double)(currentRow) * colourPerByte));

                    for (int currentCol = 0; currentCol < renderSize.width; currentCol++)
                    {

                        pixelValues[lineStart + currentCol] = currentColor;
                    }
                }
            }
            // The image is built at the size left inside the border. paintBarBorder later draws
            // the border over the edge of the full area at (x, y), so it is not drawn here.
            barimage = createImage(new MemoryImageSource(renderSize.width, renderSize.height, getColorScale().getWindowedColorModel(), pixelValues, 0, renderSize.width));
    }

    public Dimension getPreferredSize()
    {
        // must account for min value specification

        ColorBarLimit upperLimit = getLimit(0);
        FontMetrics metrics = this.getFontMetrics(upperLimit.getFont());

        int absMaxInt = (int)(upperLimit.getAbsMax());

        // The width is sized for at least a three-digit value, so the preferred size does not
        // change when small absolute values are shown.
        if (absMaxInt < 999)
        {
            absMaxInt = 999; // set to biggest text that we can fit into that is reasonable, if no larger
        }

        if (alignment == 7 || alignment == 3)
        {
            // base the size on the units, and max absolute value of values,
            //limits could be off the edge of the screen anyway
            String toGo;
            if (isAbsolute()) // use the max absolute value
            {
                toGo = "" + absMaxInt;
            }
            else
            {
                toGo = "200"; // dummy size value
            }

            int width = metrics.stringWidth(toGo);

            if (width < MINSIZE)
            {
                width = MINSIZE;
            }

            // A value of -1 in the other axis leaves that dimension to the layout.
            return new Dimension(width, -1);
        }

        // default for horizontal layout
        int height = metrics.getHeight();

        if (height < MINSIZE)
        {
            height = MINSIZE;
        }

        return new Dimension(-1, height);
    }

    // Preset Stuff
    public void setPresetName(String presetName)
    {
        this.presetName = presetName;
    }

    public String getPresetName()
    {
        return presetName;
    }

    public String toString()
    {
        return new StringBuffer("ColorBar[").append(scaleNumber).
        append(",").append(getAbsMin()).
        append(",").append(getAbsMax()).
        append(",").append(getScale()).
        append("]").toString();
    }

    /**
     * tell everything to dispose
     */
    public void dispose()
    {
        try
        {
            cineTimer.stop();
            cineTimer = null;
        }catch(Exception eeps){}
        try
        {
            // The children are disposed until the index runs out. The resulting exception ends the
            // loop, and all cleanup happens in the catch.
            int n = 0;
            while (true)
            {
                ((ColorBarLimit)getComponent(n++)).dispose();
            }
        }
        catch (Exception e)
        { // fall out out of above loop
            scale = null;
            listener = null;
            barimage = null;
            dragOffset = null;
            size = null;
            presetName = null;
            removeAll();
            try {
                MouseListener[] mouseListeners = getListeners(MouseListener.class);
                for (int i=0; i<mouseListeners.length; i++)
                    removeMouseListener(mouseListeners[i]);
            }catch(Exception eeps){}
            try {
                MouseMotionListener[] motionListeners = getListeners(MouseMotionListener.class);
                for (int i=0; i<motionListeners.length; i++)
                    removeMouseMotionListener(motionListeners[i]);
            }catch(Exception eeps){}
        }
    }

    private JPopupMenu makeScaleMenu()
    {
        JPopupMenu ret = new JPopupMenu(NCaseUI.getTranslation("Color"));
        // window level absolute/percentage toggle
        String modeLabel = "Absolute W/L";
        if(isAbsolute())
            modeLabel = "Percentage W/L";
        JMenuItem mItem  = new JMenuItem(NCaseUI.getTranslation(modeLabel), NCaseUI.getIcon("absolute.gif"));
        mItem.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
        mItem.setActionCommand("switchmode");
        mItem.addActionListener(this);
        ret.add(mItem);
        // Simple colors choose system
        ret.add(new SimpleColorMenu(this, this));
        return ret;
    }

    private static class SimpleColorMenu extends JMenu
    {
        private final ColorBar colorBar;

        public SimpleColorMenu(ColorBar colorBar, ActionListener listener)
        {
            this.colorBar = colorBar;

            init(NCaseUI.getTranslation("Colors"), NCaseUI.getIcon("rainbow.gif"));
            setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
            // Each menu item carries its scale index in the action command, and actionPerformed
            // reads it back.
            for (int i = 0, numCS = ColorScaleFactory.getNumberOfDefinedScales(); i < numCS; i++)
            {
                JMenuItem item = new JMenuItem(ColorScaleFactory.getName(i));
                item.addActionListener(listener);
                item.setActionCommand("Scale=" + i);
                item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
                add(item);
            }
        }
    }

    public void copy(ColorBar colorBar)
    {
        invertedScale = colorBar.getInverted();
        setScale(colorBar.getScaleNum(), invertedScale);
        setIsAbsolute(colorBar.isAbsolute());
        setUnits(colorBar.getUnits());
        // The absolute range is set before each value, so the copied percentages are read against
        // the matching range. Only the last setValue call notifies.
        getLimit(1).setAbsValues(colorBar.getAbsMin(), colorBar.getAbsMax());
        getLimit(1).setValue(colorBar.getLimit(1).getValue(),false);
        getLimit(0).setAbsValues(colorBar.getAbsMin(), colorBar.getAbsMax());
        getLimit(0).setValue(colorBar.getLimit(0).getValue(),true);
    }

    public boolean injectDragEvent(String limit, double amount)
    {
        if("upper".equals(limit))
        {
            // The upper limit is moved only if it stays within 0..100 and does not drop below the
            // lower limit. The method returns false without changing anything otherwise.
            double nu = getLimit(0).getValue() + amount;
            if(nu < 0)
                return false; // lower bound
            if(nu > 100)
                return false; // upper bound
            if(nu < getLimit(1).getValue())
                return false; // below lower limit
            getLimit(0).setValue(nu,true);
            return true;

        }else if("lower".equals(limit))
        {
            double nu = getLimit(1).getValue() + amount;
            if(nu < 0)
                return false; // lower bound
            if(nu > 100)
                return false; // upper bound
            if(nu > getLimit(0).getValue())
                return false; // above upper limit
            getLimit(1).setValue(nu,true);
            return true;

        }else if("middle".equals(limit))
        {
            // Both limits move by the same amount, so the width is kept. The move is rejected if
            // either limit would leave 0..100.
            double _lower = getLimit(1).getValue() + amount;
            double _upper = getLimit(0).getValue() + amount;
            if (_upper < 0 || _upper > 100)
                return false;
            if(_lower < 0 || _lower > 100)
                return false;
            getLimit(1).setValue(_lower,true);
            getLimit(0).setValue(_upper,true);
            return true;

        }else if("width".equals(limit))
        {
            double _lower = getLimit(1).getValue();
            double _upper = getLimit(0).getValue();
            // Half the amount is taken off the lower limit and half added to the upper, so the
            // centre is kept. A negative amount narrows the window but never lets the limits
            // cross.
            _lower -= (amount / 2);
            _upper += (amount / 2);
            if (_upper < 0 || _upper > 100)
                return false;
            if(_lower < 0 || _lower > 100)
                return false;
            if(_upper < _lower)
                return false;
            getLimit(1).setValue(_lower,true);
            getLimit(0).setValue(_upper,true);
            return true;
        }
        return false;
    }
}
