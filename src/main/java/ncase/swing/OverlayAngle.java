package ncase.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class OverlayAngle extends OverlayPointer
{
	protected String[]			measurements = { "Degrees", "Radians" };
	
	/** Constructor. */
	public OverlayAngle(
				JComponent parent, int id, String names,
				int x, int y, int z)
	{	super(parent, id, names, -1, -1, 5);
		isLine = false;
		// Steps two fonts ahead of the inherited choice, with the modulo keeping the index in
		// range.
		fontIndex = (fontIndex + 2) % fonts.length;
		setFont(fonts[fontIndex]);
	}

	/** Used to make and provide an object owner popup menu. */
	public JPopupMenu makeOOMenu()
	{	return null; }
	
/* *********************
 * OO COORD SYSTEM
 ********************* */
 	
 	/** Returns the bounds of the data in the parent. */
	protected Rectangle getDataBounds()
	{	if(parent==null) return new Rectangle(0,0,0,0);
		if(parent instanceof AccessibleData)
			return ((AccessibleData)parent).getDataBounds();
		return parent.getBounds();
	}

	/** Returns the minimal bounds available to display the focus. */
	public Rectangle getFocusBounds(Dimension size)
	{	// oversize to allow pixel blank region for dragging
		Point focus = getFocus(size);
		// This is a fixed 180 pixel square that starts 25 pixels before the focus. It covers the
		// default arm ends at +60/+40 and +10/+60 plus the 20 to 42 pixel arc and label.
		return new Rectangle(focus.x - 25, focus.y - 25, 180, 180);
	}
	
	/** Returns the preferred size for component display. */
	public Dimension getPreferredSize()
	{	// oversize to allow pixel blank region for dragging
		if(pSize!=null) return pSize;
		Rectangle focus = getFocusBounds(getSize());
		return new Dimension(focus.width + 50, focus.height + 50);
	}
	
	/** Resets the dragging peers usable for resizing. */
	protected void layoutDraggables()
	{	super.layoutDraggables();
		// is first time initialization necessary?
		if(getDraggable("p1")==null)
		{	snapAngle();
			// The parent layout runs a second time so that p1 and p2, which snapAngle just added,
			// get laid out with the rest.
			super.layoutDraggables();
		}
	}
	
	/** Places the two arm end points of the angle relative to the focus. */
	private void snapAngle()
	{	Point focus = getFocus(getSize());
		addDraggable("p1", new Point(focus.x + 60, focus.y + 40));
		layoutDraggable(getDraggable("p1"));
		addDraggable("p2", new Point(focus.x + 10, focus.y + 60));
		layoutDraggable(getDraggable("p2"));
		// The angle has no tail. Only the focus, p1 and p2 stay draggable.
		removeDraggable("tail");
	}
	
/* *********************
 * RENDERING
 ********************* */
	
	/** Called to render marks into the component. */
	public void paint(Graphics g)
	{	if(parent==null || !parent.isShowing()) return;
		paintOO(g);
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
		g.setColor(getForeground());
		Draggable draggable = getDraggable("focus");
		if(draggable==null)
		{	layoutDraggables();
			draggable = getDraggable("focus");
		}
		Rectangle rect = draggable.getBounds();
		int x1 = rect.x + rect. width/2;
		int y1 = rect.y + rect. height/2;
		draggable = getDraggable("p1");
		if(draggable==null)
		{	snapAngle();
			draggable = getDraggable("p1");
		}
		rect = draggable.getBounds();
		int x2 = rect.x + rect. width/2;
		int y2 = rect.y + rect. height/2;
		rect = getDraggable("p2").getBounds();
		int x3 = rect.x + rect. width/2;
		int y3 = rect.y + rect. height/2;
		g.drawLine(x + x1, y + y1, x + x2, y + y2);
		g.drawLine(x + x1, y + y1, x + x3, y + y3);
		g.drawLine(x + x2 - 4, y + y2, x + x2 + 4, y + y2);
		g.drawLine(x + x2, y + y2 - 4, x + x2, y + y2 + 4);
		g.drawLine(x + x3 - 4, y + y3, x + x3 + 4, y + y3);
		g.drawLine(x + x3, y + y3 - 4, x + x3, y + y3 + 4);
		double ang1 = 0.0;
		// A vertical arm divides by zero, giving infinity and an angle of 90 degrees, and a zero
		// arm gives NaN and a degree value of 0. The catch swallows anything else and leaves 0.
		try {	ang1 = Math.atan( Math.abs((double)(y2-y1)/(x2-x1)) ); }
		catch(Exception ee) {}
		int degrees1 = (int)( ang1 * 180 / Math.PI);
		// Screen y grows downward, so the arm's direction is mapped to the standard
		// counterclockwise angle that drawArc expects. For example, p1 at (+60,+40) from the focus
		// has an atan of about 33 degrees and becomes 360 - 33 = 327.
		if(y2<=y1)
		{	if(x2<x1) degrees1 = 180 - degrees1; }
		else if(x2<x1) degrees1 = 180 + degrees1;
		else degrees1 = 360 - degrees1; // y2>y1 && x2>=x1
		// now the other
		double ang2 = 0.0;
		try {	ang2 = Math.atan( Math.abs((double)(y3-y1)/(x3-x1)) ); }
		catch(Exception ee) {}
		int degrees2 = (int)( ang2 * 180 / Math.PI);
		if(y3<=y1)
		{	if(x3<x1) degrees2 = 180 - degrees2; }
		else if(x3<x1) degrees2 = 180 + degrees2;
		else degrees2 = 360 - degrees2; // y3>y1 && x3>=x1
		// getRadians is the unsigned angle between the arms, 0 to 180 degrees, negated here so the
		// arc sweeps clockwise by default.
		int sweep = -(int)(getRadians() * 180 / Math.PI);
		double sweep2 = Math.abs(sweep);
		// Below 3 degrees no arc is drawn. The sign flips when p2 lies counterclockwise of p1 by
		// less than 180 degrees, so the arc spans the inner angle.
		if(sweep2<=180 && sweep2>2)
		{	if(degrees1>degrees2)
			{	if(degrees1-degrees2 > 180) sweep = -sweep; }
			else if(degrees2-degrees1 < 180) sweep = -sweep;
			g.drawArc(x + x1-20, y + y1-20, 40, 40, degrees1, sweep);
			g.drawArc(x + x1-19, y + y1-19, 38, 38, degrees1, sweep);
		}
		// This is the midpoint of the drawn arc in degrees, used to place the label along the
		// bisector.
		double ang3d = (double)degrees1 + (double)sweep/2;
		FontMetrics fm = getFontMetrics(getFont());
		String measure = ""+ Math.abs(sweep) +"°";
		int width = fm.stringWidth(measure);
		int height = fm.getHeight();
		// Narrow angles put the label at radius 20, mirrored through the focus, so it does not
		// crowd the arc. Wider ones put it at radius 42, outside the 40 pixel arc.
		if(Math.abs(sweep)<30)
		{	int w2 = (int)(20 *Math.cos(ang3d * Math.PI/180));
			int h2 = (int)(20 *Math.sin(ang3d * Math.PI/180));
			g.drawString(measure, x + x1-(w2 + width/2) , y +y1+(h2 + height/2));
		}
		else
		{	int w2 = (int)(42 *Math.cos(ang3d * Math.PI/180));
			int h2 = (int)(42 *Math.sin(ang3d * Math.PI/180));
			g.drawString(measure, x + x1 + w2 - width/2, y +y1-(h2- height/2));
		}
	}

/* *********************
 * MEASUREMENTS
 ********************* */
	
	/** Returns the number of recognized measurement types. */
	public int getNumberOfMeasurements()
	{	return 2; }
	
	/** Returns a pre-formatted description of the measurement. */
	public String getMeasurement(int i)
	{	if(i==0) return ""+ (int)( getRadians() * 180 / Math.PI) + " Degrees";
		NumberFormat f = NumberFormat.getNumberInstance();
		f.setMaximumFractionDigits(2);
		return ""+ f.format(getRadians()) + " Radians";
	}
	
	/** Returns the angle between the two arms at the focus. */
	private double getRadians()
	{	Draggable draggable = getDraggable("focus");
		if(draggable==null) return 0;
		Rectangle rect = draggable.getBounds();
		draggable = getDraggable("p1");
		if(draggable==null) return 0;
		Rectangle r1 = draggable.getBounds();
		Rectangle r2 = getDraggable("p2").getBounds();
		// These first offsets use integer halving while the p2 offsets use doubles, so an
		// odd-sized draggable shifts p1 by half a pixel.
		double x1 = (r1.x + r1.width/2) -(rect.x + rect.width/2);
		double y1 = (r1.y + r1.height/2) -(rect.y + rect.height/2);
		double x2 = (r2.x + r2.width/2.0) -(rect.x + rect.width/2.0);
		double y2 = (r2.y + r2.height/2.0) -(rect.y + rect.height/2.0);
		double num = x1*x2 + y1*y2;
		double den1 = Math.sqrt( x1*x1 + y1*y1 );
		double den2 = Math.sqrt( x2*x2 + y2*y2 );
		double radians = 0.0;
		// When either arm has zero length, den is 0, the division gives NaN, and acos returns NaN
		// with no exception. The catch does not turn that into 0.
		try {	radians = Math.acos( num/(den1*den2) ); }
		catch(Exception ee) {}
		return radians;	
	}
}
