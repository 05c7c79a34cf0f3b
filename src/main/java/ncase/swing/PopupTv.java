/*
 * Shows a Tv viewer in a movable, closable overlay with a painted title bar. Its size is kept as
 * fractions of the parent's data bounds, so it scales with the parent. Four corner draggables,
 * "tl", "tr", "bl" and "br", resize it. Each corner drag works out a new box size, stores it as
 * fractions, rebuilds the corners around the centred focus point and lays the Tv out again.
 * Closing hides the overlay and the Tv rather than disposing them.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ncase.util.CurveFile;
import ncase.util.DataFile;

/**
 * PopupTv
 *
 */
public class PopupTv extends OverlayContainer implements PopupMenuListener {

	private Tv tv;
	private String tvtitle;
  	private Font titleBarFont;
	/**
	 * Box width and height as fractions of the data bounds. For example, w = 256 on 512-wide
	 * bounds gives 0.5, and getBoxWidth turns that back into (int)(0.5*512+0.5) = 256.
	 */
	protected double width, height;
	private Dimension tvsize;

	/**
	 * Constructor
	 */
	public PopupTv(JComponent parent, int w, int h) {
		this("Associated Data", parent, w, h);
	}	

	/**
	 * Constructor
	 */
	public PopupTv(String title, JComponent parent,  int w, int h) {
		super(parent, 0, null, -1, -1, 6);
		this.tvtitle = title;

  		titleBarFont = new Font("Arial", Font.BOLD, 16);

  		setIsMoveable(true); //enable the draggables
  		setIsSnappable(false);
  		setRelativeToParent(true);
  		setEnableExit(true);

  		Rectangle bounds = getDataBounds();
  		//make the bounds proportional at the parents scale
		width = (double) w / (double) bounds.width;
		height = (double) h / (double) bounds.height;
		tvsize = new Dimension(w, h);
		
		tv = new Tv();
		// The overlay listens to the Tv's mouse events as well as its own, so dragging and popups
		// still work while the pointer is over the Tv.
		tv.addMouseListener(this);      //be sure popup works while Tv:MouseListener active
		tv.addMouseMotionListener(this);

		add(tv);
	}
	
	/**
	 * Return the DICOM tag identifier the PopupTv image belongs to
	 *
	 * @return String   "7FE0 0010" for ordinary images or "5000 3000" for curves
	 */  
	public String dicomTag() {
		if (tv.getDataFile() instanceof CurveFile)
			return "[0x5000][0x3000]";
		else
			return "[0x7fe0][0x0010]";
	}

	/**
	 * Paint the OverlayContainer
	 */
	public void paint(Graphics g) {
		// Nothing at all is painted while the parent is missing or not showing.
		if (parent == null || !parent.isShowing())
			return;

		if (exitButton != null && exitButton.isVisible()) {
			getSize();
			Rectangle rect = exitButton.getBounds();
			Insets insets = getInsets();
			g.setColor(SystemColor.activeCaption);
			// The title bar runs from the left inset to 4 pixels short of the exit button. The
			// text baseline sits 4 pixels above the button's bottom edge.
			g.fillRoundRect(insets.left, rect.y, (rect.x - (insets.left+4)), rect.height, (rect.height/3), (rect.height/3));
			g.setColor(SystemColor.activeCaptionText);
			g.setFont(titleBarFont);
			g.drawString(tvtitle, insets.left+4, (rect.y + rect.height) - 4);
		}
	    super.paint(g);
	}

	/**
	 * Layout the container
	 */
	public void doLayout() {
		super.doLayout();   //aligns the exit button

		Dimension d = getSize();
		int titlebar, x, y, w, h;
		
		// The Tv fills everything below the title bar inside the insets. A zero-sized container is
		// skipped so that the Tv never gets negative bounds.
		if (d.width > 0 && d.height > 0) {
			Insets insets = getInsets();
			titlebar = insets.top + getTitleBarHeight();
			x = insets.left;
			y = titlebar;
			w = d.width - (insets.left + insets.right);
			h = d.height - (titlebar + insets.bottom);	
			
			tv.setBounds(x, y, w, h);
			tv.invalidate();
			tv.doLayout();
		}
	}

	/**
	 * Get the PopupTV insets
	 */
	public Insets getInsets() {
		Insets insets = super.getInsets();	
		insets.left += 2;
		insets.top += 2;
		insets.right++;
		insets.bottom += 5;
		return insets;
	}

	/**
	 * Drag a Draggable by reposition it at x,y and adjust the corners
	 *
	 * @param drag Draggable
	 * @param x int
	 * @param y int
	 */
	public void dragDraggable( Draggable drag, int x, int y ) {
		super.dragDraggable(drag, x, y);

		String drag_id = drag.getID();
		int newWidth = getBoxWidth();
		int newHeight = getBoxHeight();

		// The new size comes from the dragged corner and its two neighbours. For example, dragging
		// "tl" gives width = tr.x - tl.x and height = bl.y - tl.y.
		if ("tl".equals(drag_id)) {
			Point make = getDraggableLocation(drag);
			Point tr = getDraggableLocation(getDraggable("tr"));
			Point bl = getDraggableLocation(getDraggable("bl"));
			newWidth = tr.x - make.x;
			newHeight = bl.y - make.y;
		}
		else if ("tr".equals(drag_id)) {
			Point make = getDraggableLocation(drag);
			Point tl = getDraggableLocation(getDraggable("tl"));
			Point br = getDraggableLocation(getDraggable("br"));
			newWidth = make.x - tl.x;
			newHeight = br.y - make.y;
		}
		else if ("br".equals(drag_id)) {
			Point make = getDraggableLocation(drag);
			Point bl = getDraggableLocation(getDraggable("bl"));
			Point tr = getDraggableLocation(getDraggable("tr"));
			newWidth = make.x - bl.x;
			newHeight = make.y - tr.y;
		}
		else if ("bl".equals(drag_id)) {
			Point make = getDraggableLocation(drag);
			Point br = getDraggableLocation(getDraggable("br"));
			Point tl = getDraggableLocation(getDraggable("tl"));
			newWidth = br.x - make.x;
			newHeight = make.y - tl.y;
		}

		Rectangle bounds = getDataBounds();

		// Each side has a floor of 32 pixels, so a drag that leaves 20 pixels still yields 32.
		if (newWidth < 32)
			newWidth = 32;

		if (newHeight < 32)
			newHeight = 32;

		//make the bounds proportional at the parents scale
		width = ((double) newWidth + 0.5) / (double) bounds.width;
		height = ((double) newHeight + 0.5) / (double) bounds.height;

  		// Clearing the cached preferred size makes getPreferredSize compute it again from the new
  		// box. The corners are then re-added around the focus, so the box stays centred whichever
  		// corner moved.
  		pSize = null;
  		snapCorners();

		try {
			Enumeration e = draggables.elements();
	
			// runs until the enumeration is exhausted and throws
			while (true) {
				Draggable d = (Draggable) e.nextElement();
				// The dragged corner and the "focus" draggable are left alone. Every other
				// draggable is lifted and dragged again through the base class at 0,0.
				if (d != drag && !"focus".equals(d.getID())) {
					liftDraggable(d, 0, 0);
					super.dragDraggable(d, 0, 0);
  				}
  			}
		}
		catch (Exception e) {
		}
		
		//redraw everything!
  		doLayout();
  	}
	
	/**
	 * Layout the Draggables
	 */
	protected void layoutDraggables() {
		super.layoutDraggables();
		// The corners are created only on the first layout, when "tl" does not exist yet. Later
		// layouts keep the existing corners.
		if (getDraggable("tl") == null)
  			snapCorners();
  	}

	/**
	 * Snap corners
	 */
	private void snapCorners() {
		// Integer halving rounds odd sizes down. For example, a 257x128 box with focus (130,100)
		// puts "tl" at (2,36) and "br" at (258,164).
		int halfWidth = getBoxWidth() / 2;
		int halfHeight = getBoxHeight() / 2;
		Point focus = getFocus();

		//make four draggables and layout..what a drag!
		//top left
		addDraggable("tl", new Point(focus.x - halfWidth, focus.y - halfHeight));
		layoutDraggable(getDraggable("tl"));

		//top right
		addDraggable("tr", new Point(focus.x + halfWidth, focus.y - halfHeight));
		layoutDraggable(getDraggable("tr"));

		//bottom left
		addDraggable("bl", new Point(focus.x - halfWidth, focus.y + halfHeight));
		layoutDraggable(getDraggable("bl"));

		//bottom right
		addDraggable("br", new Point(focus.x + halfWidth, focus.y + halfHeight));
		layoutDraggable(getDraggable("br"));
	}

	/**
	 * Get the focus point (always centered)
	 */
	public Point getFocus() {
		// The focus is the centre of the box area below the title bar, not the centre of the whole
		// component.
		Insets insets = getInsets();
		int titlebar = insets.top + getTitleBarHeight();
		int actualWidth = getBoxWidth();
		int actualHeight = getBoxHeight();
		return new Point(insets.left + actualWidth / 2,
					 titlebar + actualHeight / 2);
	}

	/**
	 * Get the preferred size for the Overlay
	 */
	public Dimension getPreferredSize() {
		// pSize is returned as cached while set; dragDraggable clears it whenever the size
		// changes.
		if (pSize != null)
			return pSize;

		Insets insets = getInsets();
		int titlebar = insets.top + getTitleBarHeight();
		Rectangle bounds = getFocusBounds();
		return new Dimension(bounds.width + (insets.left + insets.right),
				     bounds.height + (titlebar + insets.bottom));
	}
	
	/**
	 * Get the width
	 */
	public int getBoxWidth() {
		Rectangle bounds = getDataBounds();
		return (int) (width * (double) bounds.width + 0.5);
	}

	/**
	 * Get the data bounds
	 */
	protected Rectangle getDataBounds() {
		// With no parent, the bounds fall back to 512x512, which keeps the size fractions defined.
		// An AccessibleData parent supplies its own data bounds instead of its component bounds.
		if (parent == null)
			return new Rectangle(0, 0, 512, 512);
		
		if (parent instanceof AccessibleData)
  			return ((AccessibleData) parent).getDataBounds();

		return parent.getBounds();
	}

	public int getBoxHeight() {
		Rectangle bounds = getDataBounds();
		return (int) (height * (double) bounds.height + 0.5);
	}

	public Rectangle getFocusBounds() {
		Point centre = getFocus();
		int width = getBoxWidth();
		int height = getBoxHeight();
		// Centred on the focus, so for an even width x equals the left inset.
		return new Rectangle(centre.x - width / 2, centre.y - height / 2,
				     width, height);
  	}

	public void setDataFile(DataFile df) {
		tv.setDataFile(df);
	}

	public void setGraphPreferences(int graph) {
		tv.setGraphPreferences(graph);
	}

	public void setAssociatedCurvePoint(int point, int colour) {
		tv.setAssociatedCurvePoint(point, colour);
	}
  
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
  
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
  
	public void popupMenuCanceled(PopupMenuEvent e) {}

	/**
	 * Do exit
	 */
	protected void doExit() {
		// Exit only hides the overlay, so it can be shown again with the same Tv and data.
		setHidden(true);
	   }
	
	/**
	 * Set if hidden
	 */
	public void setHidden(boolean flag) {
		super.setHidden(flag);
		// Read after the base call, so the Tv follows the overlay's resulting visibility.
		tv.setVisible(this.isVisible());
	}
}
