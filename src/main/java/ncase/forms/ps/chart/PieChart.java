/*
 * Draws a pie chart with a depth effect on a Swing panel and shows a slice's title and share when
 * the mouse hovers over its top face. setChartValues stores the titles, colours and values and
 * sums the values. Each repaint then walks the slices five times, turning each value into an angle
 * and drawing bottom faces, cut faces, curved rims, grey edge lines and lastly top faces, so later
 * layers cover earlier ones. Painting records each slice's top-face arc in pieArc, and mouseMoved
 * hit-tests those arcs, so hovering finds nothing until a paint has run after new values were set.
 * Layout recomputes both ellipses from the current panel size.
 */
package ncase.forms.ps.chart;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

/**
 * The panel registers itself as its own motion listener in initialPanel, so only mouse moves over
 * this panel drive the hover label.
 */
public class PieChart extends JPanel implements MouseMotionListener{

	protected static Color  		BG_CR	= Color.WHITE;
	/**
	 * Font used for the hover label text.
	 */
	protected static Font   		D_F		= new Font("Arial", Font.BOLD, 12);
	/**
	 * Cursor shown while the mouse is off every slice; H_C replaces it while over one.
	 */
	protected static Cursor 		D_C		= new Cursor(Cursor.DEFAULT_CURSOR);
	protected static Cursor 		H_C		= new Cursor(Cursor.HAND_CURSOR);

	private static final long serialVersionUID = 20080708010600L;
	
	/**
	 * Set by mouseMoved only while the cursor is inside a slice's top face; drawLabel draws only
	 * when it is true.
	 */
	private boolean displayLabel	= false;
	
	/**
	 * Sum of all values as a double; stays 0 when no valid data is set or every value is 0.
	 */
	private double totalSize		= 0;
	
	/**
	 * Cursor position of the last hit, used as the lower-left corner of the label box.
	 */
	private int displayX			= -1;
	private int displayY			= -1;
	
	/**
	 * Held by reference, so later changes the caller makes to the array show on the next repaint;
	 * setChartValues keeps it the same length as pieTitle and pieColor.
	 */
	private int pieValue[]			= null;
	
	private Dimension dimension		= null;
	
	private Ellipse2D ellipse2D		= null;
	private Ellipse2D ellipse3D		= null;
	
	private Color pieColor[]		= null;
	private String pieTitle[]		= null;
	
	private String displayStr		= null;
	
	/**
	 * One entry per slice, filled during painting with the top-face pie arc; an entry stays null
	 * before the first paint and for slices whose angle is not positive.
	 */
	private Arc2D pieArc[]			= null;
	
	/**
	 * The constructor fixes the preferred, minimum and maximum size to the given size, and it
	 * builds the ellipses before the first paint.
	 */
	public PieChart(int width, int height) {
		dimension = new Dimension(width, height);
		initialPanel();
	}
	
	
	/**
	 * With a 600x400 panel the ellipses are 400 wide and 200 tall with a 100 px margin on each
	 * side; the top one starts at y = 200 - 400/8 = 150 and the lower one at 150 + 400/15 = 176,
	 * integer division giving a depth of 26 px.
	 */
	private void initialPanel(){
		setSize(dimension);
		setPreferredSize(dimension);
		setMaximumSize(dimension);
		setMinimumSize(dimension);
		
		setLayout(null);
		
		// ellipse2D is the top face of the pie, ellipse3D the same ellipse shifted down for the depth
		int y = (dimension.height/2) - ((dimension.width -200)/8);
		ellipse2D = new Ellipse2D.Double(100, y, dimension.width - 200, (dimension.height/2));
		ellipse3D = new Ellipse2D.Double(100, ((dimension.width -200)/15) + y, dimension.width - 200, (dimension.height/2));
		
		addMouseMotionListener(this);
	}

	private void drawBackGround(Graphics2D g2d){
		g2d.setColor(BG_CR);
		g2d.fillRect(0, 0, dimension.width, dimension.height);
	}
	
	/**
	 * The order matters: bottom faces first and top faces last, so each layer paints over the
	 * parts of the earlier ones it hides.
	 */
	private void drawPies(Graphics2D g2d){
		if(pieTitle != null){
			drawBases(g2d);
			drawInnerFrames(g2d);
			
			drawOutterFrames(g2d);
			drawConnectFrames(g2d);
			
			drawTops(g2d);
		}
	}
	
	/**
	 * Fills a slice of the lower ellipse with a light grey outline; the later layers cover most of
	 * it.
	 */
	private void drawBase(Graphics2D g2d, Color objColor, double startAngle, double angle_val){
		Arc2D.Double arc2d = new Arc2D.Double(ellipse3D.getBounds2D(), startAngle, angle_val, Arc2D.PIE);
		
		g2d.setColor(objColor);
		g2d.fill(arc2d);
		g2d.setColor(Color.LIGHT_GRAY);
		g2d.draw(arc2d);
		arc2d = null;
	}

	/**
	 * Fills the two flat cut faces of a slice, each joining the top and lower ellipse at one of
	 * the slice's straight edges.
	 */
	private void drawInnerFrame(Graphics2D g2d, Color objColor, double startAngle, double angle_val){
		Arc2D arc2d_base = new Arc2D.Double(ellipse2D.getBounds2D(), startAngle, angle_val, Arc2D.PIE);
		Arc2D arc2d_shadow = new Arc2D.Double(ellipse3D.getBounds2D(), startAngle, angle_val, Arc2D.PIE);
		
		Point2D start_point1 = arc2d_base.getStartPoint();
		Point2D start_point2 = arc2d_shadow.getStartPoint();
		Point2D end_point1 = arc2d_base.getEndPoint();
		Point2D end_point2 = arc2d_shadow.getEndPoint();
		
		double centerX = arc2d_base.getCenterX();
		double centerY = arc2d_base.getCenterY();
		
		double s1_x = start_point1.getX();
		double s1_y = start_point1.getY();
		
		double s2_x = start_point2.getX();
		double s2_y = start_point2.getY();
		
		double e1_x = end_point1.getX();
		double e1_y = end_point1.getY();
		
		double e2_x = end_point2.getX();
		double e2_y = end_point2.getY();
		
		g2d.setColor(objColor);
		// The quadrilateral runs from the top centre to the lower centre, then to the lower and
		// top start points; its coordinates are truncated to int.
		g2d.fillPolygon(new int[]{(int)centerX, (int)arc2d_shadow.getCenterX(), (int)s2_x, (int)s1_x}, new int[]{(int)centerY, (int)arc2d_shadow.getCenterY(), (int)s2_y, (int)s1_y}, 4);
		g2d.fillPolygon(new int[]{(int)centerX, (int)arc2d_shadow.getCenterX(), (int)e2_x, (int)e1_x}, new int[]{(int)centerY, (int)arc2d_shadow.getCenterY(), (int)e2_y, (int)e1_y}, 4);
		
		arc2d_base = null;
		arc2d_shadow = null;
		start_point1 = null;
		start_point2 = null;
		end_point1 = null;
		end_point2 = null;
	
	}	
	
	/**
	 * Arc2D angles run counterclockwise from 3 o'clock and screen y grows downward, so 0 to 180 is
	 * the upper (back) half of the ellipse and 180 to 360 the lower (front) half; the rim band is
	 * built differently on each side.
	 */
	private void drawOutterFrame(Graphics2D g2d, Color objColor, double startAngle, double angle_val){
		g2d.setColor(objColor);
		
		// The whole slice lies in the back half here.
		if(startAngle < 180){
			if(startAngle + angle_val < 180){
				Arc2D arc2d_base = new Arc2D.Double(ellipse2D.getBounds2D(), startAngle, angle_val, Arc2D.OPEN);
				Arc2D arc2d_shadow = new Arc2D.Double(ellipse3D.getBounds2D(), startAngle, angle_val, Arc2D.OPEN);
				
				Point2D start_point1 = arc2d_base.getStartPoint();
				Point2D end_point1 = arc2d_base.getEndPoint();
				
				Point2D start_point2 = arc2d_shadow.getStartPoint();
				Point2D end_point2 = arc2d_shadow.getEndPoint();
				
				GeneralPath linePath = new GeneralPath();
				linePath.moveTo((float)start_point1.getX(), (float)start_point1.getY());
				linePath.lineTo((float)end_point1.getX(), (float)end_point1.getY());
				linePath.lineTo((float)end_point2.getX(), (float)end_point2.getY());
				linePath.lineTo((float)start_point2.getX(), (float)start_point2.getY());
				linePath.lineTo((float)start_point1.getX(), (float)start_point1.getY());
				
				// An Area built from an OPEN arc is closed by its chord, so these are chord
				// segments; the top segment joined with the chord quadrilateral, minus the lower
				// segment, leaves the band between the two curves.
				Area outShape = new Area(linePath);
				Area arc1_shape = new Area(arc2d_base);
				Area tmpShape = new Area(arc2d_shadow);
				
				outShape.subtract(tmpShape);
				arc1_shape.subtract(tmpShape);
				arc1_shape.add(outShape);
				
				g2d.fill(arc1_shape);
				
				arc2d_base = null;
				arc2d_shadow = null;
				start_point1 = null;
				end_point1 = null;
				
				start_point2 = null;
				end_point2 = null;
				
				linePath = null;
			}else{
				// A slice crossing 180 is split: with start 150 and extent 60, the first piece
				// covers 150 to 180 (extent 30) and the second covers 180 to 180 + (60 - 180 +
				// 150) = 210.
				Arc2D arc2d_base = new Arc2D.Double(ellipse2D.getBounds2D(), startAngle, 180 - startAngle, Arc2D.OPEN);
				Arc2D arc2d_shadow = new Arc2D.Double(ellipse3D.getBounds2D(), startAngle, 180 - startAngle, Arc2D.OPEN);
				
				Point2D start_point1 = arc2d_base.getStartPoint();
				Point2D end_point1 = arc2d_base.getEndPoint();
				
				Point2D start_point2 = arc2d_shadow.getStartPoint();
				Point2D end_point2 = arc2d_shadow.getEndPoint();
				
				GeneralPath linePath = new GeneralPath();
				linePath.moveTo((float)start_point1.getX(), (float)start_point1.getY());
				linePath.lineTo((float)end_point1.getX(), (float)end_point1.getY());
				linePath.lineTo((float)end_point2.getX(), (float)end_point2.getY());
				linePath.lineTo((float)start_point2.getX(), (float)start_point2.getY());
				linePath.lineTo((float)start_point1.getX(), (float)start_point1.getY());
				
				Area outShape = new Area(linePath);
				Area arc1_shape = new Area(arc2d_base);
				Area tmpShape = new Area(arc2d_shadow);
				
				outShape.subtract(tmpShape);
				arc1_shape.subtract(tmpShape);
				arc1_shape.add(outShape);
				
				g2d.fill(arc1_shape);
				
				arc2d_base = new Arc2D.Double(ellipse2D.getBounds2D(), 180, angle_val - 180 + startAngle, Arc2D.OPEN);
				arc2d_shadow = new Arc2D.Double(ellipse3D.getBounds2D(), 180, angle_val - 180 + startAngle, Arc2D.OPEN);
				
				start_point1 = arc2d_base.getStartPoint();
				end_point1 = arc2d_base.getEndPoint();
				
				start_point2 = arc2d_shadow.getStartPoint();
				end_point2 = arc2d_shadow.getEndPoint();
				
				linePath = new GeneralPath();
				linePath.moveTo((float)start_point1.getX(), (float)start_point1.getY());
				linePath.lineTo((float)end_point1.getX(), (float)end_point1.getY());
				linePath.lineTo((float)end_point2.getX(), (float)end_point2.getY());
				linePath.lineTo((float)start_point2.getX(), (float)start_point2.getY());
				linePath.lineTo((float)start_point1.getX(), (float)start_point1.getY());
				
				outShape = new Area(linePath);
				arc1_shape = new Area(arc2d_base);
				tmpShape = new Area(arc2d_shadow);
				
				// In the front half the segments hang below their chords, so the roles swap: the
				// lower segment joined with the quadrilateral, minus the top segment, gives the
				// band.
				tmpShape.subtract(arc1_shape);
				outShape.subtract(arc1_shape);
				outShape.add(tmpShape);
				
				g2d.fill(outShape);
				
				
				arc2d_base = null;
				arc2d_shadow = null;
				start_point1 = null;
				end_point1 = null;
				
				start_point2 = null;
				end_point2 = null;
				
				linePath = null;
				
				outShape = null;
				arc1_shape = null;
				tmpShape = null;
			}
		}else{
			// Angles accumulate from 0 toward 360, so a slice starting at or past 180 stays in the
			// front half and gets the same swapped construction.
			Arc2D arc2d_base = new Arc2D.Double(ellipse2D.getBounds2D(), startAngle, angle_val, Arc2D.OPEN);
			Arc2D arc2d_shadow = new Arc2D.Double(ellipse3D.getBounds2D(), startAngle, angle_val, Arc2D.OPEN);
			
			Point2D start_point1 = arc2d_base.getStartPoint();
			Point2D end_point1 = arc2d_base.getEndPoint();
			
			Point2D start_point2 = arc2d_shadow.getStartPoint();
			Point2D end_point2 = arc2d_shadow.getEndPoint();
			
			GeneralPath linePath = new GeneralPath();
			linePath.moveTo((float)start_point1.getX(), (float)start_point1.getY());
			linePath.lineTo((float)end_point1.getX(), (float)end_point1.getY());
			linePath.lineTo((float)end_point2.getX(), (float)end_point2.getY());
			linePath.lineTo((float)start_point2.getX(), (float)start_point2.getY());
			linePath.lineTo((float)start_point1.getX(), (float)start_point1.getY());
			
			Area outShape = new Area(linePath);
			Area arc1_shape = new Area(arc2d_shadow);
			Area tmpShape = new Area(arc2d_base);
			
			outShape.subtract(tmpShape);
			arc1_shape.subtract(tmpShape);
			arc1_shape.add(outShape);
			
			g2d.fill(arc1_shape);
			
			arc2d_base = null;
			arc2d_shadow = null;
			start_point1 = null;
			end_point1 = null;
			
			start_point2 = null;
			end_point2 = null;
			
			linePath = null;
			
			outShape = null;
			arc1_shape = null;
			tmpShape = null;
		}
	}
	
	/**
	 * Draws grey edges: from centre to centre, and down the slice's start and end edges. It also
	 * records the slice's top arc, which drawTop later replaces with an equal arc.
	 */
	private void drawConnectFrame(Graphics2D g2d, Color objColor, double startAngle, double angle_val, int pos){
		pieArc[pos] = new Arc2D.Double(ellipse2D.getBounds2D(), startAngle, angle_val, Arc2D.PIE);
		Arc2D arc2d_shadow = new Arc2D.Double(ellipse3D.getBounds2D(), startAngle, angle_val, Arc2D.PIE);
		
		Point2D start_point1 = pieArc[pos].getStartPoint();
		Point2D start_point2 = arc2d_shadow.getStartPoint();
		Point2D end_point1 = pieArc[pos].getEndPoint();
		Point2D end_point2 = arc2d_shadow.getEndPoint();
		
		double centerX = pieArc[pos].getCenterX();
		double centerY = pieArc[pos].getCenterY();
		
		double sx1 = start_point1.getX();
		double sy1 = start_point1.getY();
		
		double sx2 = start_point2.getX();
		double sy2 = start_point2.getY();
		
		double ex1 = end_point1.getX();
		double ey1 = end_point1.getY();
		
		double ex2 = end_point2.getX();
		double ey2 = end_point2.getY();
		
		g2d.setColor(Color.LIGHT_GRAY);
		g2d.drawLine((int)centerX, (int)centerY, (int)arc2d_shadow.getCenterX(), (int)arc2d_shadow.getCenterY());
		g2d.drawLine((int)sx1, (int)sy1, (int)sx2, (int)sy2);
		g2d.drawLine((int)ex1, (int)ey1, (int)ex2, (int)ey2);
		
		arc2d_shadow = null;
		
		start_point1 = null;
		start_point2 = null;
		end_point1 = null;
		end_point2 = null;
	}
	
	/**
	 * Drawn last, so the top faces cover all earlier layers; the arc stored here is the shape
	 * mouseMoved tests.
	 */
	private void drawTop(Graphics2D g2d, Color objColor, double startAngle, double angle_val, int pos){
		pieArc[pos] = new Arc2D.Double(ellipse2D.getBounds2D(), startAngle, angle_val, Arc2D.PIE);
		
		g2d.setColor(objColor);
		g2d.fill(pieArc[pos]);
		g2d.setColor(Color.LIGHT_GRAY);
		g2d.draw(pieArc[pos]);
	}
	
	
	private void drawBases(Graphics2D g2d){
		double startAngle = 0;
		
		double angle_val = 0;
		
		for(int i = 0 ; i < pieTitle.length ; i++){
			
			// pieValue[i]*360.0 is double arithmetic, so large values do not overflow.
			// The result is then divided as a double: values {1,1,2} give a total of 4 and angles
			// 90, 90 and 180. When every value is 0, 0/0.0 is NaN, and NaN > 0 is false, so
			// nothing is drawn.
			angle_val = (pieValue[i]*360.0)/totalSize;
			
			if(angle_val > 0){
				drawBase(g2d, pieColor[i], startAngle, angle_val);
			}
			
			// Advancing by each slice's angle makes slice i start where slice i-1 ended; all five
			// loops use the same arithmetic, which keeps the layers of one slice aligned.
			startAngle += angle_val;
		}
	}

	private void drawInnerFrames(Graphics2D g2d){
		double startAngle = 0;
		
		double angle_val = 0;
		
		for(int i = 0 ; i < pieTitle.length ; i++){
			
			// Same angle formula as drawBases; a change here must be copied to the other loops.
			angle_val = (pieValue[i]*360.0)/totalSize;
			
			if(angle_val > 0){
				drawInnerFrame(g2d, pieColor[i], startAngle, angle_val);
			}
			
			startAngle += angle_val;
		}
	}
	
	private void drawOutterFrames(Graphics2D g2d){
		double startAngle = 0;
		
		double angle_val = 0;
		
		for(int i = 0 ; i < pieTitle.length ; i++){
			
			angle_val = (pieValue[i]*360.0)/totalSize;

			if(angle_val > 0){
				drawOutterFrame(g2d, pieColor[i], startAngle, angle_val);
			}
			
			startAngle += angle_val;
		}
	}
	
	private void drawConnectFrames(Graphics2D g2d){
		double startAngle = 0;
		
		double angle_val = 0;
		
		for(int i = 0 ; i < pieTitle.length ; i++){
			
			angle_val = (pieValue[i]*360.0)/totalSize;

			if(angle_val > 0){
				// The index is passed so the arc lands in the matching pieArc slot.
				drawConnectFrame(g2d, pieColor[i], startAngle, angle_val, i);
			}

			startAngle += angle_val;
		}
	}
	
	private void drawTops(Graphics2D g2d){
		double startAngle = 0;
		
		double angle_val = 0;
		
		for(int i = 0 ; i < pieTitle.length ; i++){
			
			angle_val = (pieValue[i]*360.0)/totalSize;

			if(angle_val > 0){
				// The slot index ties the stored hit shape to pieTitle[i] and pieValue[i] in
				// mouseMoved.
				drawTop(g2d, pieColor[i], startAngle, angle_val, i);
			}

			startAngle += angle_val;
		}
	}
	
	/**
	 * The yellow box is 20 px tall and sits just above the cursor; it is 10 px wider than the text
	 * on each side, and the baseline is 5 px above the cursor's y.
	 */
	private void drawLabel(Graphics2D g2d){
		if(displayLabel){
			g2d.setFont(D_F);
			
			int w = g2d.getFontMetrics().stringWidth(displayStr) + 20;
			
			g2d.setColor(Color.YELLOW);
			
			g2d.fillRect(displayX, displayY - 20, w, 20);

			g2d.setColor(Color.DARK_GRAY);
			g2d.drawRect(displayX, displayY - 20, w, 20);
			
			g2d.drawString(displayStr, displayX + 10, displayY - 5);
		}
	}
	
	/**
	 * Changes the existing Dimension object in place and leaves the preferred, minimum and maximum
	 * sizes set by the constructor unchanged. The ellipse formula repeats initialPanel's and must
	 * stay in step with it.
	 */
	public void setPanelSize(int width, int height){
		dimension.width = width;
		dimension.height = height;
		
		setSize(dimension);
		
		int y = (dimension.height/2) - ((dimension.width -200)/8);
		
		ellipse2D = new Ellipse2D.Double(100, y, dimension.width - 200, (dimension.height/2));
		ellipse3D = new Ellipse2D.Double(100, ((dimension.width -200)/15) + y, dimension.width - 200, (dimension.height/2));
	}
	
	/**
	 * Keeps the given Dimension by reference; doLayout passes the object returned by getSize().
	 */
	public void setPanelSize(Dimension d){
		dimension = d;
		setSize(dimension);
		
		int y = (dimension.height/2) - ((dimension.width -200)/8);
		
		ellipse2D = new Ellipse2D.Double(100, y, dimension.width - 200, (dimension.height/2));
		ellipse3D = new Ellipse2D.Double(100, ((dimension.width -200)/15) + y, dimension.width - 200, (dimension.height/2));
	}
	
	/**
	 * The fields are cleared first, so null arrays or arrays of unequal length leave an empty
	 * chart rather than stale data. Empty arrays pass the check but draw nothing.
	 */
	public void setChartValues(String pieTitle[], Color pieColor[], int pieValue[]){
		this.pieTitle = null;
		this.pieColor = null;
		this.pieValue = null;
		pieArc = null;
		totalSize = 0;
		
		if(pieTitle != null && pieColor != null && pieValue != null && pieTitle.length == pieColor.length && pieTitle.length == pieValue.length){
			this.pieTitle = pieTitle;
			this.pieColor = pieColor;
			this.pieValue = pieValue;
			
			// A new array starts with all entries null, so the hover test finds nothing until the
			// next paint fills it.
			pieArc = new Arc2D[this.pieValue.length];
			
			for(int i = 0; i < this.pieValue.length; i++){
				// totalSize is a double, so the sum cannot overflow here.
				totalSize += this.pieValue[i];
			}
		}
		
		// The chart is redrawn on the next paint; after that pass pieArc holds the new hit shapes.
		repaint();
	}
	
	/**
	 * super.paintComponent is not called; drawBackGround fills the whole area with BG_CR instead.
	 */
	protected void paintComponent(Graphics g){
		Graphics2D g2d = (Graphics2D)g;
		
		// Antialiasing smooths the curved edges of the ellipses and the Area shapes.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		drawBackGround(g2d);
		drawPies(g2d);
		
		drawLabel(g2d);
		
		g2d.dispose();
		g2d = null;
	}
	
	/**
	 * Each layout pass recomputes the ellipses from the current size, so the chart follows any
	 * resize made by the parent layout.
	 */
	public void doLayout(){
		setPanelSize(getSize());
	}
	
	/**
	 * Dragging does not update the hover label.
	 */
	public void mouseDragged(MouseEvent e) {
		
	}


	public void mouseMoved(MouseEvent e) {
		if(e.getSource().equals(this)){
			displayLabel = false;
			setCursor(D_C);
			
			int x = e.getX();
			int y = e.getY();
			
			if(pieArc != null){
				// Slices are checked in index order and the first one that contains the point
				// wins.
				for(int i = 0; i < pieArc.length; i++){
					if(pieArc[i] != null && pieArc[i].contains(x, y)){
						displayLabel = true;
						
						displayX = x;
						displayY = y;
						
						// The share is truncated: values {1,1,2} give a total of 4, so slice 0
						// shows 100/4.0 = 25 as "25%", and values {1,2} show 100/3.0 = 33.3 as
						// "33%".
						displayStr = pieTitle[i] + ": " + (int)((pieValue[i] * 100)/totalSize) + "%";
						
						setCursor(H_C);
						
						break;
					}
				}
			}
			
			// The panel repaints on every move so the label follows the cursor or disappears once
			// it leaves all slices.
			repaint();
		}
	}
	
}
