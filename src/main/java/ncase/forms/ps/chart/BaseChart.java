/*
 * Base panel for fixed-size charts. paintComponent draws a striped background, an optional level
 * meter, the subclass bars and lines through two empty hook methods, and finally the axis frame.
 * Pressing and dragging the left button shows a horizontal level line at the pointer, labeled with
 * the value that height stands for, computed from the maxValue that subclasses set; releasing
 * hides it. The dimension field is shared with subclasses, and all drawing coordinates derive from
 * it.
 */
package ncase.forms.ps.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

public class BaseChart extends JPanel implements MouseListener, MouseMotionListener
{
	public static Color    BG_CR = Color.WHITE;
	protected static Color BF_CR = new Color(230, 240, 255);
	protected static Color BS_CR =  Color.DARK_GRAY;
	protected static Color TS_CR =  Color.GRAY;
	protected static Color SD_CR =  Color.LIGHT_GRAY;
	protected static Color LV_CR = new Color(0,0,0,20);
	protected static Font  LB_FT = new Font("Arial",Font.BOLD,12);
	private static final long serialVersionUID = 20080625215122L;
	
	/**
	 * Level meter state: pointer position, the button of the current press, and the value shown
	 * while showLvl is true.
	 */
	private boolean showLvl       = false;
	private int []baseLine_X   = null;
	private int []baseLine_Y   = null;
	private int     xLvl       = -1;
	private int     yLvl       = -1;
	private int     button     = -1;
	
	protected int     lvlValue = -1;
	/**
	 * Largest chart value, kept by subclasses; bar scaling and the level value divide by it.
	 */
	protected float   maxValue = -1;
	protected Dimension dimension = null;
	
	public BaseChart(int width, int height)
	{
		super();
		this.dimension = new Dimension(width,height);
		initialPanel();
		setGraphic();
	}
	
	private void initialPanel()
	{
		// Minimum, preferred and maximum sizes are all pinned to one dimension, so layout managers
		// keep the chart at this size.
		this.setSize(this.dimension);
		this.setPreferredSize(this.dimension);
		this.setMaximumSize(this.dimension);
		this.setMinimumSize(this.dimension);
		this.setLayout(null);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
	}
	
	private void setGraphic()
	{
		// Axis polyline: from (10,25) down to (10,height-50), then right to (width-25,height-50).
		baseLine_X = new int[]{10,10,dimension.width-25};
		baseLine_Y = new int[]{25, dimension.height - 50, dimension.height-50};
	}
	
	private void drawBackGround(Graphics2D g2D)
	{
		// Example: height 300 gives h 235 and stripes at y 135 and 35, each 50 tall; a last pass
		// with h -65 clamps y to 10 with height -25.
		int h = dimension.height-65;
		g2D.setColor(BG_CR);
		g2D.fillRect(0,0,dimension.width, dimension.height);
		g2D.setColor(BF_CR);	
		// alternating horizontal stripes every 100 pixels
		while(h > 10)
		{
			h -= 100;
			g2D.fillRect(25,h < 10 ? 10 : h,dimension.width-35,h < 10 ? h+40 : 50);
		}
		g2D.setColor(SD_CR);
		g2D.drawRect(25,10,dimension.width-35, dimension.height-75);
		g2D.drawLine(10, dimension.height - 50, 25,dimension.height-65);
	}
	
	private void drawFrame(Graphics2D g2D)
	{
		if(showLvl)
		{
			g2D.setColor(SD_CR);
			g2D.drawLine(10, yLvl, xLvl, yLvl);
		}
		g2D.setColor(BS_CR);
		g2D.drawPolyline(baseLine_X, baseLine_Y, 3);
	}
	
	private void drawLvlMeter(Graphics2D g2D)
	{
		if(showLvl)
		{
			// Translucent band from the left axis to the pointer, slanted 15 pixels up and right
			// like the bar tops.
			int[]yPolygon = new int[]{yLvl, yLvl - 15, yLvl - 15, yLvl};
			int[]xPolygon = new int[]{10, 25, xLvl + 15, xLvl};
			g2D.setColor(LV_CR);
			g2D.fillPolygon(xPolygon, yPolygon, 4);
			g2D.setColor(SD_CR);
			g2D.drawPolyline(xPolygon, yPolygon, 4);
			g2D.setColor(SD_CR);
			g2D.setFont(LB_FT);
			// Draws the value sheared in light gray as a shadow, undoes shear and translation in
			// reverse order, then draws it upright in dark gray.
			g2D.translate(xLvl-25,yLvl-3);
			g2D.shear(-1, 0);
			g2D.drawString(""+lvlValue,0,0);
			g2D.shear(1, 0);
			g2D.translate(-xLvl+25,-yLvl+3);
			g2D.setColor(BS_CR);
			g2D.drawString(""+lvlValue,xLvl-25,yLvl-3);
			xPolygon = null;
			yPolygon = null;
		}
	}
	
	public void setPanelSize(int width, int height)
	{
		// Changes the existing Dimension in place, while the other overload replaces the
		// reference; both recompute the axis through setGraphic.
		this.dimension.width = width;
		this.dimension.height= height;
		this.setSize(this.dimension);
		setGraphic();
	}
	
	public void setPanelSize(Dimension _dim)
	{
		this.dimension = _dim;
		this.setSize(this.dimension);
		setGraphic();
	}
	
	protected void drawBars(Graphics2D g2D)
	{
		
	}
	
	protected void drawLines(Graphics2D g2D)
	{
	}
	
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2D = (Graphics2D)g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Later layers paint over earlier ones, so the axis frame ends up on top of bars and
		// lines.
		drawBackGround(g2D);
		drawLvlMeter(g2D);
		drawBars(g2D);
		drawLines(g2D);
		drawFrame(g2D);
		g2D.dispose();
	}
	
	/* (non-Javadoc)<br>
	 * @see java.awt.Container#doLayout()
	 */
	public void doLayout()
	{
		this.setPanelSize(this.getSize());
	}

	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e)
	{
		
	}

	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e)
	{
		
	}

	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e)
	{
		
	}

	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e)
	{
		if(e.getSource().equals(this))
		{
			button = e.getButton();
			if(button == e.BUTTON1)
			{
				this.xLvl = e.getX();
				this.yLvl = e.getY();
				// The line shows only for presses inside x 50 to width-25 and y 25 to height-50,
				// but the value is computed either way.
				if(this.xLvl > 50 && this.xLvl < dimension.width-25 && this.yLvl > 25 && this.yLvl < dimension.height-50)
				{
					showLvl = true;
				}
				else
				{
					showLvl = false;
				}
				// Maps y back to a value. Example: height 300, maxValue 100 and y 150 give
				// (300-150-50)*100/225 = 44.4, truncated to 44, plus 1 = 45.
				this.lvlValue = (int)(((dimension.height-this.yLvl-50)*maxValue)/(dimension.height-75))+1;
				this.repaint();
			}
		}
	}

	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e)
	{
		if(e.getSource().equals(this))
		{
			this.button = -1;
			this.showLvl = false;
			this.repaint();
		}	
	}

	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent e)
	{
		// Only a drag that began with a left-button press moves the meter; here the left limit is
		// x 10 instead of 50.
		if(e.getSource().equals(this) && button == e.BUTTON1)
		{
			xLvl = e.getX();
			yLvl = e.getY();
			if(this.xLvl > 10 && this.xLvl < dimension.width-25 && this.yLvl > 25 && this.yLvl < dimension.height-50)
			{
				showLvl = true;
			}
			else
			{
				showLvl = false;
			}
			lvlValue = (int)(((dimension.height-this.yLvl-50)*maxValue)/(dimension.height-75))+1;
			this.repaint();
		}
	}
	
	/* (non-Javadoc)<br>
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e)
	{
		
	}
}
