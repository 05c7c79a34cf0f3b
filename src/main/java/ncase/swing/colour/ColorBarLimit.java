package ncase.swing.colour;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import ncase.util.NCaseUI;

/**
 * <qh1>Description:</qh1>
 * A component for use in an ColorBar that sets a color window limit with
 * the mouse. The limit can be displayed in percentages -from 0 to 100- or
 * in absolute numbers -from minimum to maximum gray value in the study.
 */
public class ColorBarLimit 
        extends JComponent
        implements MouseListener, MouseMotionListener

	{
	/**
	 * Create one for the upper or higher limit
	 */
	public final static int UPPER      = 0;
	/**
	 * Create one for the lower or lowest limit
	 */
	public final static int LOWER      = 1;
	
	/** UPPER or LOWER limit */
	private int type;

	/** The scaling window limit in terms of percentage */
	private double percent;

	/** The absolute window maximum */
	public double absMax;
	/** The absolute window minimum */
	public double absMin;

	/** True if absolute values are shown instead of percentages */
	private boolean isAbsolute;

	/** True for an image, false for an overlay */
	private boolean isStudyMax;

	/** Is true if the range > 100 % is allowed */
	private boolean overrange;

	/** Listener for the color bar change */
	private ColorBarEventListener listener;
	
	/** Show the value label */
	private boolean displayValue;

	/** Draw a border around the value label */
	private boolean showBorder;

	/** The units */
	public String units;

	/** Color of text and arrow */
	private Color textcolor;
	
	/** Alignment of the text */
	private int alignment;
	
	/** Opposite limit for bound checks */
	private ColorBarLimit oppositeLimit;
	
	
	/**
	 * Create a color window limit in the colormap, either the upper or
	 * the lower limit.
	 * @param type type = UPPER for an upper limit, type = LOWER for a lower
	 * limit
	 * @param percent initial value in percent
	 */
	public ColorBarLimit(int type, double percent)
		{
		this.percent       = percent;
		this.isStudyMax    = true;
		this.type          = type;
		this.textcolor     = Color.red;
		this.alignment     = SwingConstants.WEST;
		this.displayValue  = true;

		addMouseListener(this);
		addMouseMotionListener(this);
		// The fallback font is used when NCaseUI has no "ColorBar.font" entry.
		setFont(NCaseUI.getFont("ColorBar.font",new Font("ariel",Font.PLAIN,10)));
		setToolTipText(getValueString());
		}

	/**
	 * Add an EventListener to the ColorBarLimit.
	 */
	public void addEventListener(ColorBarEventListener listener)
		{
		// Only one listener is held; a later call replaces the earlier one.
		this.listener = listener;
		}

	/**
	 * Set the second ColorBarLimit, which is the opposite of this one.
	 * @param opposite the second ColorBarLimit
	 */
	public void setOppositeLimit(ColorBarLimit opposite)
		{
		this.oppositeLimit = opposite;
		}

	/**
	 * Set showborder, a border around the colorbar labels */
	public void setShowBorder(boolean showb)
		{
		showBorder = showb;
		}

	/**
	 * For a [0, 200 % ] range set type to true (percentages >100 %).
	 */
        public void setOverrange(boolean overrange)
        	{
                this.overrange = overrange;
		// Leaving overrange mode clamps the value back to the 0..100 range.
		if (!this.overrange && percent > 100)
			percent = 100;
		
		setBounds();
		}
	
	
	/**
	 * Set the bar label value to units or percentages.
	 * @param absolute absolute = <code>true</code> shows values in unit of the label
	 */
	public void setAbsolute(boolean absolute)
		{
		/* If a new mode, recalculate and..*/
		if (absolute != isAbsolute)
			{
			// The label width changes between percent and units, so the bounds are recomputed.
			isAbsolute = absolute;
			/* .., set the bounds with new label size */
			setBounds();
			}
		}

	/**
	 * Get the bar label value unit or percentages.
	 * @return True if the bar is displaying absolute values (i.e. units).
	 *         False if it is displaying percentages
	 */
	public boolean getAbsolute()
		{
		return isAbsolute;
		}

	/**
	 * Set maximum intensity of the displayed image or overlay
	 * @param studymax true for image, false for overlay
	 */
	public void setStudyMax(boolean studymax)
		{
		isStudyMax = studymax;
		}

	/**
	 * Get type image or overlay
	 * @return type image = true, overlay = false
	 */
	public boolean getStudyMax()
		{
		return isStudyMax;
		}

	/**
	 * Get whether bar is upper or lower
	 * @return ColorBarLimit.UPPER or ColorBarLimit.LOWER.
	 */
	public int getType()
		{
		return type;
		}

	/**
	 * Moves the limit to the dragged position (determined by the x or y
	 * coordinate, depending on the alignment).
	 */	
	public void mouseDragged(MouseEvent evt) 
		{
		NCaseUI.notDead = true;
		if ( SwingUtilities.isRightMouseButton(evt) )
			return;

		// Throttling is set before every drag update.
		NCaseUI.setThrottle(500);

		// Position is taken relative to the parent, so the limit's own location is added to the
		// event point.
		Dimension sz = getParent().getSize();
		Point loc    = getLocation();
		double y     = 0;
		/*
		 * Range is [0, 200] % when overrange is allowed.
		 */
		int max = 100;
		if (overrange)
			{
			max = 200;
			}
			
			
		// Vertical bars count upward from the bottom; for example height 200, max 100 and parent y
		// 50 give 75 %.
		if (alignment == SwingConstants.WEST || alignment == SwingConstants.EAST)
			y = (double) max*(sz.height-(loc.y+evt.getY()))/(double) sz.height;
		else
			y = (double) max*(loc.x+evt.getX())/(double) sz.width;
	
		/* Check for limits */
		/* Dont allow the top < bottom or the bottom > top */
		if (oppositeLimit != null)
			{
			// An upper limit may not pass below the lower one, and a lower limit not above the
			// upper.
			if (type == UPPER)
				{
				if (y < oppositeLimit.getValue())
					y = oppositeLimit.getValue();
				}
			else
				{
				if (y > oppositeLimit.getValue())
					y = oppositeLimit.getValue();
				}
			}
		// Clamped to [0,max] after the opposite-limit check, so this clamp takes priority.
		if (y < 0)
			y = 0;
		else if (y>max)
			y = max;
		// Fires WINDOW_LEVEL_CHANGE on every drag step where the value changes.
		setValue(y);
		}
	
	/**
         * Called if the mouse is clicked in the component. 
	 */
	public void mouseClicked(MouseEvent evt) 
		{ }

	/**
         * Right button sends a MENU_SELECTED event, otherwise a
         * WINDOW_SELECTION event is sent.
	 */
	public void mousePressed(MouseEvent evt)
		{
		// A right press sends MENU_SELECTED with the click point; any other button sends
		// WINDOW_SELECTION.
		if (listener != null && SwingUtilities.isRightMouseButton(evt))
                        {
                        listener.colorBarChange(new ColorBarEvent(this,
                                ColorBarEvent.MENU_SELECTED,evt.getX(),evt.getY()));
                        }
                else if (listener != null)
			{
			listener.colorBarChange(new ColorBarEvent(this,
				ColorBarEvent.WINDOW_SELECTION,true));
			}
		}

	/**
	 * This component was selected, the given mouseEvent was occurred inside
	 * the component. Send a WINDOW_LEVEL_CHANGE event to the listener.
         */
	public void mouseReleased(MouseEvent evt)
		{
		// Releasing after a drag reports the final level; right releases are ignored because the
		// press opened a menu.
		if (listener != null && !SwingUtilities.isRightMouseButton(evt))
			listener.colorBarChange(new ColorBarEvent(this,
				ColorBarEvent.WINDOW_LEVEL_CHANGE,true));
		}

	/** MouseMoved: mark the UI as active */
	public void mouseMoved(MouseEvent evt)
		{
		NCaseUI.notDead = true;
		}

	/**
         * Indicates if the mouse entered the component: show tooltip with values.
	 * @param evt MouseEvent
	 */
	public void mouseEntered(MouseEvent evt)
		{ 
		setToolTipText(getValueString());
		// These settings apply to the shared ToolTipManager and so change tooltip timing for the
		// whole application until mouseExited restores them.
		ToolTipManager.sharedInstance().setInitialDelay(10);
		ToolTipManager.sharedInstance().setEnabled(true);
		}
	
	/**
         * Indicates if the mouse exited the component
	 * @param evt MouseEvent
	 */
	public void mouseExited(MouseEvent evt)
		{
		ToolTipManager.sharedInstance().setInitialDelay(500);
		}
        
	/**
	 * Set the alignment of the limit and update its bounds.
	 */
	public void setAlignment(int alignment)
		{
		this.alignment  = alignment;
		setBounds();
		}

	/**
	 * Set the color of the text and the arrow.
	 * @param fg Set color.
	 */
	public void setColor(Color fg)
		{
		textcolor = fg;
		}

	/**
	 * Display the values of this limit or not
	 * @param show = true: show ColorBar value
	 */
	public void showValue(boolean show)
		{
		displayValue = show;
		}
	
	/**
	 * Set the value (in percent) of the given bar limit and update the
	 * bounds and the tooltip.
	 * @param value
	 * @param fire Fire event to the listeners (true) or not (false)
	 */
	public void setValue(double value, boolean fire)
		{
		// An unchanged value returns early, with no relayout and no event.
		if (percent == value)
			return;
		percent = value;
		setBounds();
		setToolTipText(getValueString());
		if (listener != null && fire)
			listener.colorBarChange(new ColorBarEvent(this,
				ColorBarEvent.WINDOW_LEVEL_CHANGE));
		}

	/** Sets value and fires bar level change event. */
	public void setValue(double value)
		{
		setValue(value,true);
		}

	/**
	 * Set the min and max value to calculate absolute values.
	 * @param min Minimum absolute value
	 * @param max Maximum absolute value
	 */
	public void setAbsValues(double min, double max)
		{
		absMin = min;
		absMax = max;
		setBounds();
		setToolTipText(getValueString());
		}

	/**
	 * Get the value of this one in percent.
	 */
	public double getValue()
		{
		return percent;
		}
        
	/**
	 * Get (calculate) the absolute value of this one.
	 */
	public double getAbsValue()
		{
		// Linear map from percent to units; for example min 0, max 2000 and 150 % give 3000, since
		// percent may exceed 100.
		return absMin + (absMax-absMin)*percent/100;
		}

	/** Return the absolute maximum */
	public double getAbsMax()
		{
		return absMax;
		}

	/**
	 * Return the absolute minimum.
	 */
	public double getAbsMin()
		{
		return absMin;
		}

	/**
	 * Returns a string describing the current color window value.
	 * @return Current value string either showing the absolute number or
	 *         percentage string, depending on <code>absolute</code>.
	 */
	public String getValueString(boolean withunits)
		{
		String v;
		if (isAbsolute)
			{
			v = getAbsValue() + "";
			// A "%" unit is not appended, so the label cannot end in a doubled percent sign.
			if (withunits && units != null && !"%".equals(units))
				v += " " + units;
			}
		else
			{
			v = Math.round(percent) + "";
			if (withunits)
				v += " %";
			}
		return v;
		}
	
	/**
	 * Returns a string describing the current color window value, rounded.
	 * @return Current value string either showing the absolute number or
	 *         percentage string, depending on <code>absolute</code>.
	 */
	public String getIntValueString(boolean withunits)
		{
		String v;
		if (isAbsolute)
			{
			v = Math.round(getAbsValue()) + "";
			if (withunits && units != null && !"%".equals(units))
				v += " " + units;
			}
		else
			{
			v = Math.round(percent) + "";
			if (withunits)
				v += " %";
			}
		return v;
		}
	
	/**
	 * Set units for this bar
	 * @param units Units for this bar.
	 */
	public void setUnits(String units)
		{
		this.units = units;
		setBounds();
		// The tooltip is rebuilt here because the label text now carries the new units.
		setToolTipText(getValueString(true));
		}

	/**
	 * Get units for this bar
	 * @return Units for this bar.
	 */
	public String getUnits()
		{
		return units;
		}
	
	/**
	 * Returns a string describing the current color window value.
	 * @return Current value string either showing the absolute number or
	 *         percentage string, depending on <code>absolute</code>.
	 */
	public String getValueString()
		{
		return getValueString(true);
		}

	/**
	 * Paint the component (bounds bar) with its value label.
	 * @param g Graphics object to draw on
	 */   
	public void paint(Graphics g)
		{
		paintScaled(g,0,0,getSize());
		}
	
	/**
	 * Paints the component (bar), also paints the value label.
	 * @param g     Graphics object to draw on
	 * @param sx    Start position and
	 * @param sy    Start position and
	 * @param dim    Scaling properties
	 */   
	public void paintScaled(Graphics g, int sx, int sy, Dimension dim)
		{
		boolean showString = displayValue;
		boolean drawBox = false;
		String s = getIntValueString(true);
		
		g.setFont(getFont());
                FontMetrics fm = g.getFontMetrics(g.getFont());
                int height = fm.getHeight();
	
		/* First paint the label in the right position, then the box
		 * around it. */
		g.setColor(textcolor);
		// Anything under 5 pixels is drawn as a solid block.
		if (dim.height < 5 || dim.width < 5)
			{
			/* Too small for label and arrow: fill it */
			g.fillRect(sx,sy,dim.width,dim.height);
			return;
			}

		if (showString)
			{
			/* Label too high: no string */
			if (height > dim.height + 2)
				showString = false;
			else if (fm.stringWidth(s) > dim.width + 2)
				{
				/* Check for short value string */
				showString = true;
				s = getIntValueString(false);
				drawBox = true;
				if (fm.stringWidth(s) > dim.width + 4)
					/* Even short string isn't displayed */
					showString = false;
				}
			}
	
		int w = fm.stringWidth(s);

		int ty;
		int dx = 0;
		int[] x;
		int[] y;
                if (alignment != SwingConstants.WEST && alignment != SwingConstants.EAST)
			{
			/* Horizontal bar: arrow left or right of the label */
                	int pw = fm.charWidth('M');
			// Baseline is centered vertically within the component.
			ty     = dim.height - (dim.height - height)/2;
			dx     = (dim.width - (w+pw))/2;
			x      = new int[3];
			y      = new int[3];
			y[0]   = sy + ty - fm.getAscent();
			y[1]   = sy + ty - height/2;
			y[2]   = sy + ty - fm.getDescent();
			if (type == UPPER)
				{
				// Upper arrow points right at the far edge; lower arrow points left and shifts the
				// text by one 'M' width.
				x[0] = x[2] = sx + dim.width - pw;
				x[1] = sx + dim.width - 1;
				}
			else
				{
				x[0] = x[2] = sx + pw - 1;
				x[1] = sx;
				dx  += pw;
				}
			}
                else 
			{
			/* Vertical bar: arrow above or below the label */
			dx = (dim.width - w)/2;
			// Arrow width is half the text width but at least 6 pixels.
			int wp = w/2;
			if (wp < 6)
				wp = 6;
			x      = new int[3];
			y      = new int[3];
			x[0]   = sx + dx + w/4;
			x[1]   = x[0] + wp/2;
			x[2]   = x[0] + wp;
			if (type == UPPER)
				{
				ty = dim.height - 1;
				// Upper arrow apex is at the top, lower arrow apex at the bottom, so the arrow
				// points at the limit line.
				y[0] = y[2] = sy + ty - height;
				y[1] = sy;
				}
			else
				{
				ty = height;
				y[0] = y[2] = sy + ty + 1;
				y[1] = sy + dim.height - 1;
				}
			}
		
		if (!showString)
			{
                	if (alignment != SwingConstants.WEST && alignment != SwingConstants.EAST)
				{
				if (type == UPPER)
					{
					/* Box beside the arrow */
					g.drawRect(sx+1,sy+1,x[0]-sx-3,dim.height-2);
					}
				else
					{
					/* Box beside the arrow */
					g.drawRect(x[0]+1,sy+1,sx + dim.width-x[0]-2,dim.height-2);
					}
				}
			else 
				{
				/* Vertical bar */
				if (type == UPPER)
					{
					g.drawRect(sx+1,y[0]+1,dim.width-2,sy + dim.height-y[0]-2);
					}
				else
					{
					g.drawRect(sx+1,sy+1,dim.width-2,y[0]-sy-3);
					}
				}
			}
		else
			{
			g.drawString(s, sx+dx, sy + ty - fm.getDescent());
			/* Paint box around the string if explicitly set */
			if (showBorder && !drawBox)
				{
				if (height < (dim.height - 4))
					{
					if (w < (dim.width - 4))
						g.drawRoundRect(sx+dx-1,sy + ty - height+1,
							w+1, height-2, 
							w/4, height/4);
					}
				}
			}
		// The arrow is drawn in every case except the too-small branch.
		g.fillPolygon(new Polygon(x, y, 3));
		}

	/**
	 * Set the bounds (size) of this component.
	 */
	public void setBounds()
		{
		// Without a parent there is no size to lay out against, so nothing happens.
		if (getParent() == null)
			return;
			
		Dimension dim = getParent().getSize();
		Rectangle r;

		FontMetrics fm = getFontMetrics(getFont());
		/*
		 * Range is [0, 200] % when overrange is allowed.
		 */
		int max = 100;
		if (overrange)
			{
			max = 200;
			}
		
                if (alignment != SwingConstants.WEST && alignment != SwingConstants.EAST)
                	{
			int pw = fm.charWidth('M');
			int w  = fm.stringWidth(getIntValueString(true)) + pw + 
				fm.getLeading() + 4;

			/* Size of component, leaving space for the label */
			int x = (int) Math.round((double) dim.width*percent/max);
			
			if (type == UPPER)
				{
				// The upper box sits left of its mark and is pushed right of the lower limit's box
				// so the two never overlap.
				x -= w;
				/* Check for lower limit, x may not be < lower.right */
				if (oppositeLimit != null)
					{
					int beta = oppositeLimit.getLocation().x + 
						oppositeLimit.getSize().width;
					if (x < beta)
						x = beta;
					}
				}
			else
				{
				/* Check for upper limit */
				if (oppositeLimit != null)
					{
					int alfa = oppositeLimit.getLocation().x - w;
				
					// A lower limit at x 0 is never pulled left of the upper box.
					if (x > 0 && x > alfa)
						x = alfa;
					}
				}
			r = new Rectangle(x,0,w,dim.height - 1);
			}
                else 
			{
                	// Vertical axis is inverted: 0 % maps to the bottom; for example height 300,
                	// max 100 and 40 % give y 180.
                	int y = (int)Math.round((double) dim.height * (max-percent) / (double) max);
			// Box height is 1.5 text lines.
			int h = (3*fm.getHeight()) / 2;
			/* For placing */
			if (type == LOWER)
				{
				// The lower box hangs below its mark and stops at the upper box's bottom edge.
				y -= h;
				/* Check for upper limit, y may not be < upper.bottom */
				if (oppositeLimit != null)
					{
					int beta = oppositeLimit.getLocation().y + 
						oppositeLimit.getSize().height;
					if (y < beta)
						y = beta;
					}
				}
			else
				{
				/* Check for lower limit */
				if (oppositeLimit != null)
					{
					int alfa = oppositeLimit.getLocation().y - h;
					if (y > alfa)
						y = alfa;
					}
				}
			r = new Rectangle(0,y,dim.width - 1,h);
			}
		// Equal bounds would trigger no relayout, so an explicit repaint shows the new text.
		if (r.equals(getBounds()))
			{
			/* Bounds unchanged: just repaint */
			repaint();
			}
		else
			{
			setBounds(r);
			}
		}

	public void dispose()
		{
		// References are dropped and mouse listeners detached; any failure during removal is
		// ignored.
		oppositeLimit = null;
		listener      = null;
		units         = null;
		Object[] tmplist;
		try
			{
			// The listener Class objects are looked up once and cached in static fields.
			tmplist = getListeners(mouseListenerClass == null ? 
				mouseListenerClass = loadClass("java.awt.event.MouseListener") :
				mouseListenerClass);
			for (int li=0; li<tmplist.length; li++)
				removeMouseListener((MouseListener) tmplist[li]);
			}
		catch (Exception e)
			{ }
		try
			{
			tmplist = getListeners(mouseMotionListenerClass == null ? 
				mouseMotionListenerClass = 
				loadClass("java.awt.event.MouseMotionListener") :
				mouseMotionListenerClass);
			for (int li=0; li<tmplist.length; li++)
				removeMouseMotionListener((MouseMotionListener) tmplist[li]);
			}
		catch (Exception e)
			{ }
		}

	/*********************************************
	 * Listener classes, loaded on first use     *
	 ********************************************/
        static Class mouseListenerClass;
        static Class mouseMotionListenerClass;
        static Class loadClass(String cls)
                {
                try
                        {
                        return Class.forName(cls);
                        }
                catch(ClassNotFoundException cnfe)
                        {
                        // A missing core AWT class is rethrown as a linkage error rather than a
                        // checked exception.
                        throw new NoClassDefFoundError(cnfe.getMessage());
                        }
                }


	}
