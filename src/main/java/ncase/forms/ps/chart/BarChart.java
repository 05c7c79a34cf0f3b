/*
 * Draws a pseudo-3D bar chart over the BaseChart grid. setChartValues stores matching title, color
 * and value arrays and records the largest value. drawBars, called from BaseChart.paintComponent,
 * scales each value against that maximum and draws one bar per entry from left to right.
 */
package ncase.forms.ps.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class BarChart extends BaseChart
{
	private static final long serialVersionUID = 20080706174658L;
	
	/**
	 * Parallel arrays, where index i of each describes the same bar; all three are null when no
	 * data is set.
	 */
	private int     []barValue = null;
	private Color []barColor = null;
	private String[]barTitle = null;
	
	public BarChart(int width, int height)
	{
		super(width, height);
	}
	
	private void drawBar(Graphics2D g2D, String barTitle, Color barColor, int x, int barHeight)
	{
		// Skips bars whose front face would pass the right end of the axis. Example: width 235
		// with 10 bars gives 40-pixel slots from x 20, so bars at 20, 60, 100 and 140 are drawn,
		// but not the one at 180, since 210 is not less than 210.
		if(x + 30 < dimension.width-25)
		{
			//Shodow
			g2D.setColor(SD_CR);
			g2D.drawLine(x+15, dimension.height-65-barHeight,x+15,dimension.height-65);
			g2D.drawLine(x, dimension.height-50, x+15, dimension.height-65);
			
			//Bar-Frame
			int []xPoints = new int[]{x,x+30,x+45,x+45,x+15, x};
			// Outline corners: a 30-wide front face rising from the axis, plus a top and right
			// side shifted 15 pixels right and up for depth.
			int []yPoints = new int[]{dimension.height-50,dimension.height-50,dimension.height-65,dimension.height-65-barHeight,dimension.height-65-barHeight,dimension.height-50-barHeight};
			g2D.setColor(barColor);
			g2D.fillPolygon(xPoints, yPoints,6);
			
			g2D.setColor(SD_CR);
			g2D.drawLine(x+30, dimension.height-50-barHeight,x+45, dimension.height-65-barHeight);
			g2D.drawPolyline(new int[]{x,x+15,x+45,x+45,x+30},new int[]{dimension.height-50-barHeight,dimension.height-65-barHeight,dimension.height-65-barHeight,dimension.height-65,dimension.height-50}, 5);
			g2D.drawPolygon(new int[]{x,x+30,x+30,x},new int[]{dimension.height-50,dimension.height-50, dimension.height-50-barHeight, dimension.height-50-barHeight}, 4);
			
			//BS_TEXT
			g2D.setColor(BS_CR);
			g2D.setFont(LB_FT);
			// Turns the label 30 degrees below the bar start, then undoes rotation and translation
			// in reverse order so later drawing uses plain coordinates.
			g2D.transform(AffineTransform.getTranslateInstance(x+10, dimension.height-40));
			g2D.transform(AffineTransform.getRotateInstance(Math.PI/6));
			g2D.drawString(barTitle,0,0);
			g2D.transform(AffineTransform.getRotateInstance(-Math.PI/6));
			g2D.transform(AffineTransform.getTranslateInstance(-x-10,-dimension.height+40));
			
			barTitle = null;
			barColor = null;
		}
	}
	
	protected void drawBars(Graphics2D g2D)
	{
		if(barTitle != null && barTitle.length > 0)
		{
			// Pixels per unit: with height 300 and a maximum of 150, the plot is 225 tall, so each
			// unit is 1.5 pixels and the tallest bar fills the plot.
			float scale    = (dimension.height-75)/maxValue;
			// Slots never go below 40 pixels, so with many bars the later ones fall past the edge
			// and drawBar skips them.
			int   _width   = (dimension.width-35)/(barTitle.length);
			if(_width < 40) _width = 40;
			for(int i = 0; i < barTitle.length; i++)
			{
				drawBar(g2D, barTitle[i], barColor[i], i*_width+20, (int)(barValue[i]*scale));
			}
		}
	}
	
	public void setChartValues(String[]title, Color[]color, int[]value)
	{
		this.barTitle = null;
		this.barColor = null;
		this.barValue = null;
		this.maxValue = 0;
		// If the lengths differ, the chart is cleared and maxValue stays 0.
		if(title != null && color != null && value != null && title.length == color.length && title.length == value.length)
		{
			this.barTitle = title;
			this.barColor = color;
			this.barValue = value;
			
			for(int i = 0; i < this.barValue.length; i++)
			{
				maxValue = maxValue > barValue[i] ? maxValue : barValue[i];
			}
			
		}
		this.repaint();
    }
}
