/*
 * Draws a line chart along a fixed list of axis titles. setChartAxis sets the titles with zeroed
 * values, and setChartValues copies in the values whose titles match. drawLines, called from
 * BaseChart.paintComponent, writes the titles and joins neighboring values with shaded segments 30
 * pixels apart. setChartValues reads the axis arrays, so setChartAxis must be called first.
 */
package ncase.forms.ps.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

public class LineChart extends BaseChart
{
	public static Color LINE_COLOR = new Color(255, 200, 100, 150);
	private static final long serialVersionUID = 20080707235129L;
	
	/**
	 * First axis title that drawRule draws; both setChartAxis overloads reset it to 0.
	 */
	private int startIndex = 0;
	private int []ruleValue = null;
	private String[]ruleTitle = null;
	
	public LineChart(int width, int height)
	{
		super(width, height);
	}
	
	private void drawLine(Graphics2D g2D, int startX, int startY, int endX, int endY)
	{
		g2D.setColor(SD_CR);
		// Draws a shadow line and a filled ribbon offset 15 right and up, then the value line on
		// top in dark gray.
		g2D.drawLine(startX + 15, startY-15,endX + 15,endY-15);
		g2D.setColor(LINE_COLOR);
		g2D.fillPolygon(new int[]{startX + 15,startX,endX,endX + 15}, new int[]{startY - 15,startY,endY,endY - 15},4);
		g2D.setColor(BS_CR);
		g2D.drawLine(startX, startY, endX, endY);
	}
	
	private void drawRule(Graphics2D g2D)
	{
		if(ruleTitle != null)
		{
			g2D.setColor(BS_CR);
			g2D.setFont(LB_FT);
			for(int i = this.startIndex; i < this.ruleTitle.length; i++)
			{
				// Title i sits at i*30+5, 5 pixels left of its data point at i*30+10.
				int x = i * 30 + 5;
				g2D.transform(AffineTransform.getTranslateInstance(x, dimension.height-40));
				g2D.transform(AffineTransform.getRotateInstance(Math.PI/6));
				g2D.drawString(this.ruleTitle[i],0,0);
				g2D.transform(AffineTransform.getRotateInstance(-Math.PI/6));
				g2D.transform(AffineTransform.getTranslateInstance(-x,-dimension.height+40));
			}
		}
	}
	
	protected void drawLines(Graphics2D g2D)
	{
		drawRule(g2D);
		if(ruleValue != null)
		{
			int instY = dimension.height-50;
			int _value= 0;
			float scale    = (dimension.height-75)/maxValue;
			for(int i = 1; i < ruleTitle.length; i++)
			{
				_value = (int)(ruleValue[i-1] * scale);
				// Segment i joins point i-1 to point i. Example: height 300 and maxValue 100 give
				// a scale of 2.25, so values 40 and 80 land at y 160 and 70.
				drawLine(g2D, (i-1) * 30 + 10, instY-_value, i * 30 + 10 , instY-(int)(ruleValue[i]*scale));	
			}
		}
	}
	
	public void setChartValues(String[]title, int[]value)
	{
		this.maxValue = 0;
		if(title != null && value != null && title.length == value.length)
		{
			for(int i = 0; i < ruleTitle.length; i++)
			{
				for(int j = 0; j < title.length; j++)
				{
					// Titles match ignoring case; if several given titles match one axis title,
					// the last wins, and axis slots with no match keep their earlier value.
					if(ruleTitle[i].toLowerCase().equals(title[j].toLowerCase()))
					{
						ruleValue[i] = value[j];
					}
				}
				maxValue = maxValue > ruleValue[i] ? maxValue : ruleValue[i];
			}
			// The maximum also covers given values whose titles are not on the axis, so a large
			// one flattens the drawn line.
			for(int i = 0; i < value.length; i++)
			{
				maxValue = maxValue > value[i] ? maxValue : value[i];
			}
		}
		
		this.repaint();
	}
	
	public void setChartAxis(String []rule)
	{
		ruleTitle = null;
		ruleValue = null;
		if(rule != null)
		{
		    startIndex  = 0;
			ruleTitle = rule;
			// Every axis value starts at zero until setChartValues fills it.
			ruleValue = new int[rule.length];
		}	
	}
	
	public void setChartAxis(ArrayList rule)
	{
		ruleTitle = null;
		ruleValue = null;
		if(rule != null)
		{
			int len = rule.size();
			startIndex  = 0;
			ruleTitle = new String[len];
			ruleValue = new int[len];
			for(int i = 0; i < len; i++)
			{
				// Each element must be a String, or the cast throws ClassCastException.
				ruleTitle[i] = (String)rule.get(i);
			}
		}	
	}
}
