package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.util.Enumeration;

import javax.swing.JComponent;

import ncase.util.DicomDict;

public class OverlayBox extends OverlayPointer implements Mask
{
	protected double			width, height;
	protected boolean			showBox;

	protected String[] measurements =
		{ "Length","Area","Min","Max","Average","STD" };
	
	/** Mask ID. */
	protected String			instanceID;
	
	/** Constructor. */
	public OverlayBox(JComponent parent, int id, String names, int x, int y, int z)
	{	super(parent, id, names, -1, -1, 5);
		// The ID is fixed at construction and returned by getMaskID.
		instanceID = DicomDict.uniqueInstanceID(this);
		showBox = true;
		Rectangle rect = getDataBounds();
		// width and height are stored as fractions of the data bounds, so the box scales with
		// zoom. The starting size is 64 pixels, or 0.1 of the bounds when those are empty.
		if(rect.width<=0) width = 0.1; else width = 64/(double)rect.width;
		if(rect.height<=0) height = 0.1; else height = 64/(double)rect.height;
	}
	
	/** Returns the focus. */
	public Point getFocus(Dimension size)
	{	Point focus = super.getFocus(size);
		if(focus==null) return focus;
		if(getDraggable("focus")!=null) return focus;
		int w = getBoxWidth(), h = getBoxHeight();
		// Before a focus draggable exists, the base focus is treated as the top-left corner, so
		// the box is centered a half-size away from it.
		return new Point(focus.x + w/2, focus.y + h/2);
	}
	
	/** Returns the OO coord system size of the bounding box. */
	public int getBoxWidth()
	{	if(parent==null) return 0;
		Rectangle rect = getDataBounds();
		// Adding 0.5 before the cast rounds to the nearest pixel for non-negative sizes.
		return (int)(width * rect.width + 0.5);
	}
	
	/** Returns the bounds of the data in the parent. */
	protected Rectangle getDataBounds()
	{	if(parent==null) return new Rectangle(0,0,0,0);
		if(parent instanceof AccessibleData)
			return ((AccessibleData)parent).getDataBounds();
		return parent.getBounds();
	}
	
	/** Returns the OO coord system size of the bounding box. */
	public int getBoxHeight()
	{	if(parent==null) return 0;
		Rectangle rect = getDataBounds();
		return (int)(height * rect.height + 0.5);
	}
	
	/** Returns the OO coord system bounds of the pointer region.
	    Override to supply your own bounds/peers/control points/handles.
	    Should be in the OO coords. */
	public Rectangle getFocusBounds(Dimension size)
	{	Point focus = getFocus(size);
		if(focus==null) return super.getFocusBounds(size);
		int w = getBoxWidth(), h = getBoxHeight();
		return new Rectangle(focus.x - w/2, focus.y - h/2, w, h);
	}
	
	/** Returns the currently preferred size for component display. */
	public Dimension getPreferredSize()
	{	if(pSize!=null) return pSize;
		Dimension d = super.getPreferredSize();
		Rectangle rect = getFocusBounds(getSize());
		if(isMeasurement)
			return new Dimension(d.width + rect.width + 24, d.height + rect.height/2);
		return new Dimension(d.width + rect.width/2, d.height + rect.height/2);
	}
	
	/** Resets the dragging peers usable for resizing. */
	protected void layoutDraggables()
	{	super.layoutDraggables();
		// is first time initialization necessary?
		if(getDraggable("tl")==null) snapCorners();
	}
	
	/** Sets the mask to a rectangular coords. centered at the focus. */
	private void snapCorners()
	{	int w = getBoxWidth()/2, h = getBoxHeight()/2;
		Point focus = getFocus(getSize());
		addDraggable("tl", new Point(focus.x - w, focus.y - h));
			layoutDraggable(getDraggable("tl"));
		addDraggable("tr", new Point(focus.x + w, focus.y - h));
			layoutDraggable(getDraggable("tr"));
		addDraggable("bl", new Point(focus.x - w, focus.y + h));
			layoutDraggable(getDraggable("bl"));
		addDraggable("br", new Point(focus.x + w, focus.y + h));
			layoutDraggable(getDraggable("br"));
	}
	
	/** Called to update peers as a specific one is dragged. */
	public void dragDraggable(Draggable d, int x, int y)
	{	super.dragDraggable(d, x, y);
		String ID = d.getID();
		if("focus".equals(ID))
		{	snapCorners();
			// Re-snapping, then settling the focus and each corner with a zero drag, keeps all
			// five draggables mutually consistent after the focus moves. The final snap realigns
			// the corners to the settled focus.
			super.dragDraggable(d, 0, 0);
			snapCorners();
			Draggable corner = getDraggable("tl");
			liftDraggable(corner, 0, 0); super.dragDraggable(corner, 0, 0);
			corner = getDraggable("br");
			liftDraggable(corner, 0, 0); super.dragDraggable(corner, 0, 0);
			corner = getDraggable("tr");
			liftDraggable(corner, 0, 0); super.dragDraggable(corner, 0, 0);
			corner = getDraggable("bl");
			liftDraggable(corner, 0, 0); super.dragDraggable(corner, 0, 0);
			super.dragDraggable(d, 0, 0);
			snapCorners();
			return;
		}
		// The tail and measure points do not change the box size.
		if("tail".equals(ID)||"measure".equals(ID)) return; // pre-locked
		// resize the box
		int w = getBoxWidth(), h = getBoxHeight();
		// The dragged corner's new location, together with its two neighbours, gives the new width
		// and height. The opposite corner stays as the fixed reference.
		if("tl".equals(ID))
		{	Point xy = getDraggableLocation(d);
			Point p = getDraggableLocation(getDraggable("tr"));
			Point p2 = getDraggableLocation(getDraggable("bl"));
			w = (p.x - xy.x);
			h = (p2.y - xy.y);
		}
		else if("tr".equals(ID))
		{	Point xy = getDraggableLocation(d);
			Point p = getDraggableLocation(getDraggable("tl"));
			Point p2 = getDraggableLocation(getDraggable("br"));
			w = (xy.x - p.x);
			h = (p2.y - xy.y);
		}
		else if("br".equals(ID))
		{	Point xy = getDraggableLocation(d);
			Point p = getDraggableLocation(getDraggable("bl"));
			Point p2 = getDraggableLocation(getDraggable("tr"));
			w = (xy.x - p.x);
			h = (xy.y - p2.y);
		}
		else if("bl".equals(ID))
		{	Point xy = getDraggableLocation(d);
			Point p = getDraggableLocation(getDraggable("br"));
			Point p2 = getDraggableLocation(getDraggable("tl"));
			w = (p.x - xy.x);
			h = (xy.y - p2.y);
		}
		Rectangle rect = getDataBounds();
		// An 8 pixel minimum keeps the box from collapsing or inverting when a corner is dragged
		// past its neighbour.
		if(w<8) w = 8; if(h<8) h = 8;
		// The size is converted back to a fraction of the data bounds. For example, a 63 pixel
		// width over 512 pixels of data gives (63.5)/512, about 0.124.
		width = (w+0.5)/rect.width;
		height = (h+0.5)/rect.height;
		pSize = null;
		snapCorners();
		// fix the center point
		Draggable focus = getDraggable("focus");
		liftDraggable(focus, 0, 0);
		super.dragDraggable(focus, 0, 0);
		// fix the other points
		try {
		// Every draggable except the one being dragged and the focus is re-seated after the
		// resize. Any exception here ends the pass silently.
		for(Enumeration e = draggables.elements();e.hasMoreElements();)
		{	Draggable d2 = (Draggable) e.nextElement();
			if(d2==d||"focus".equals(d2.getID()))
				continue; // skip this one
			else
			{	liftDraggable(d2, 0, 0);
				super.dragDraggable(d2, 0, 0);
			}
		}
		} catch(Exception ee) {}
	}
	
	/** Called by parent to change display zoom. */
	public void setZoom(double z)
	{	zoom = z;
		Draggable focus = getDraggable("focus");
		if(focus==null) return;
		// The corners are recomputed from the fractional size at the new zoom before the focus is
		// re-seated.
		snapCorners(); liftDraggable(focus, 0, 0); super.dragDraggable(focus, 0, 0);
	}
	
/* *********************
 * RENDERING
 ********************* */
	
	/** Called to render marks into the component. */
	public void paint(Graphics g)
	{	if(parent==null || !parent.isShowing()) return;
		if(showBox)
		{	g.setColor(getForeground());
			Rectangle rect = getFocusBounds(getSize());
			g.drawRect(rect.x, rect.y, rect.width, rect.height);
		}
		super.paint(g);
	}
	
	/** Paints the overlay in OO coords. */
	protected void paintOO(Graphics g)
	{	Dimension size = getSize();
		paintOO(g, 0, 0, size.width, size.height);
	}
	
	/** Paints the overlay in OO coords at the given offset. */
	protected void paintOO(Graphics g, int x, int y, int w, int h)
	{	super.paintOO(g, x, y, w, h);
		if(showBox)
		{	g.setColor(getForeground());
			Rectangle rect = getFocusBounds(new Dimension(w, h));
			g.drawRect(x + rect.x, y + rect.y, rect.width, rect.height);
		}
	}
	
	/** Called to return a unique identifier for the mask. */
	public String getMaskID()
	{	return instanceID; }
	
	/** Called by parent to apply mask's custom clipping. All pixel data in the
	 	array which refer to excluded areas should be set to zero. */
	public void mask(byte[] arr, int w, int h)
	{	Rectangle rect = getFocusBounds(getSize());
		if(parent instanceof AccessibleData)
		{	Rectangle data = ((AccessibleData)parent).getDataBounds();
			// The box is converted from display pixels to array cells. For example, 1024 display
			// pixels over a 512-cell array gives a scale of 2, so a 100 pixel box covers 50 cells.
			double scaleX = (double)data.width/w;
			double scaleY = (double)data.height/h;
			rect.width = (int)((double)rect.width/scaleX);
			rect.height = (int)((double)rect.height/scaleY);
		}
		// x and y are fractional centre coordinates, so multiplying by the array size gives the
		// centre cell. The span is clipped to stay inside 0..w-1 and 0..h-1.
		int oox = (int)(x*w) - rect.width/2;
		int xw = rect.width;
		if(oox<0)
		{	xw += oox; oox = 0; }
		if(oox + xw > w)
		{	xw = w-oox; }
		int ooy = (int)(y*h) - rect.height/2;
		int yw = rect.height;
		if(ooy<0)
		{	yw += ooy; ooy = 0; }
		if(ooy + yw > h)
		{	yw = h-ooy; }
		// Inverted masks clear everything outside the box: the rows above, the left and right
		// margins of the box rows, and the rows below. Otherwise only the inside is cleared.
		if(isInverted)
		{	for(int i=0,ii=ooy*w; i<ii; i++) arr[i] = (byte)0;
			for(int y2=ooy; y2<ooy+yw; y2++)
			{	for(int x2=0,index=w*y2; x2<oox; x2++) arr[index++] = 0;
				for(int x2=oox+xw,index=w*y2+oox+xw; x2<w; x2++) arr[index++] = 0;
			}
			for(int i=(ooy+yw)*w,ii=h*w; i<ii; i++) arr[i] = (byte)0;
		}
		else
		{	for(int y2=ooy; y2<ooy+yw; y2++)
			{	for(int x2=oox,index=w*y2+x2; x2<oox+xw; x2++)
				{	arr[index++] = 0; } }
		}
	}
	
	/** Called by parent to merge this mask's region into the array. All pixel
	 	data in the array which refer to included areas are set to one. */
	public void or(byte[] arr, int w, int h)
	{	Rectangle rect = getFocusBounds(getSize());
		if(parent instanceof AccessibleData)
		{	Rectangle data = ((AccessibleData)parent).getDataBounds();
			double scaleX = (double)data.width/w;
			double scaleY = (double)data.height/h;
			rect.width = (int)((double)rect.width/scaleX);
			rect.height = (int)((double)rect.height/scaleY);
		}
		int oox = (int)(x*w) - rect.width/2;
		int xw = rect.width;
		if(oox<0)
		{	xw += oox; oox = 0; }
		if(oox + xw > w)
		{	xw = w-oox; }
		int ooy = (int)(y*h) - rect.height/2;
		int yw = rect.height;
		if(ooy<0)
		{	yw += ooy; ooy = 0; }
		if(ooy + yw > h)
		{	yw = h-ooy; }
		if(isInverted)
		{	for(int i=0,ii=ooy*w; i<ii; i++) arr[i] = (byte)1;
			for(int y2=ooy; y2<ooy+yw; y2++)
			{	for(int x2=0,index=w*y2; x2<oox; x2++) arr[index++] = 1;
				for(int x2=oox+xw,index=w*y2+oox+xw; x2<w; x2++) arr[index++] = 1;
			}
			for(int i=(ooy+yw)*w,ii=h*w; i<ii; i++) arr[i] = (byte)1;
		}
		else
		{	for(int y2=ooy; y2<ooy+yw; y2++)
			{	for(int x2=oox,index=w*y2+x2; x2<oox+xw; x2++)
				{	arr[index++] = 1; } }
		}
	}

/* *********************
 * MEASUREMENTS
 ********************* */
	
	/** Returns the number of recognized measurement types. */
	public int getNumberOfMeasurements()
	{	return 6; }
	
	/** Returns a pre-formatted description of the measurement. */
	public String getMeasurement(int i)
	{	RoiStatistics stats  = new RoiStatistics();
		// While the box is being moved or resized, only the label is returned, which avoids a
		// statistics pass on every drag step.
		if(isAdjusting || isDragging)
		{	try {	return measurements[i]; }
			catch(Exception ee) { return "Measure?" + i; }
		}
		// Without AccessibleData the statistics stay at their defaults.
		if(parent instanceof AccessibleData)
			stats = ((AccessibleData)parent).getImageOwner().measureMask(this);
		double length = getRoiLength(stats.pixelWidth, stats.pixelHeight);
		NumberFormat f = NumberFormat.getNumberInstance();
		f.setMaximumFractionDigits(1);
		// The formatted text is cached in measurements, so later drags show the last value.
		if(i==0) measurements[i] =
			"Length "+ f.format(length) +" "+ stats.sizeUnits;
		if(i==1) measurements[i] =
			"Area "+ f.format(stats.area) +" sq "+ stats.sizeUnits;
		if(i==2) measurements[i] =
			"Min "+ f.format(stats.min) +" "+ stats.pixelUnits;
		if(i==3) measurements[i] =
			"Max "+ f.format(stats.max) +" "+ stats.pixelUnits;
		if(i==4) measurements[i] =
			"Average "+ f.format(stats.average) +" "+ stats.pixelUnits;
		if(i==5) measurements[i] =
			"STD "+ f.format(stats.sd);
		// An index outside 0..5 throws here and falls back to the base class.
		try {	return measurements[i]; }
		catch(Exception ee) { return super.getMeasurement(i); }
	}
	
	/** Returns the perimeter of the box in data units. */
	public double getRoiLength(double pw, double ph)
	{
		Rectangle rect = getFocusBounds(getSize());
		if(parent instanceof AccessibleData)
		{	Rectangle data = ((AccessibleData)parent).getImageOwner().getDataBounds();
			Dimension d = ((AccessibleData)parent).getImageOwner().getDataSize();
			double scaleX = (double)data.width/d.width;
			double scaleY = (double)data.height/d.height;
			rect.width = (int)((double)rect.width/scaleX);
			rect.height = (int)((double)rect.height/scaleY);
		}
		// The perimeter is two widths times the pixel width plus two heights times the pixel
		// height, after the box is scaled to data cells. The local names are swapped relative to
		// their axes.
		double Ly = 2*rect.width*pw;
		double Lx = 2*rect.height*ph;
		return Ly+Lx;
	}
}
