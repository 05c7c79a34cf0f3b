/*
 * Draws a 28x28 preview of a screen layout string: a white square with a black border and a grid
 * taken from the "cols*rows" part before any parenthesis. When a parenthesized "/"-separated list
 * follows, each outer cell is split again by its own entry, taken row by row.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.StringTokenizer;

/* A button icon for the onscreen display of a number of exams */
public class ScreenFormatIcon implements javax.swing.Icon
{

	private static int ICON_WIDTH    = 28;
	private static int ICON_HEIGHT   = 28;

	private String format;

	public ScreenFormatIcon(String sformat)
	{
		super();
		format  = sformat;
		
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		
		g.setColor(java.awt.Color.white);
		g.fillRect(x,y,ICON_WIDTH,ICON_HEIGHT);
		
		// Insets by one pixel, leaving a 26x26 area for the border and grid.
		x++;
		y++;
		int w = ICON_WIDTH - 2;
		int h = ICON_HEIGHT - 2;
		
		g.setColor(java.awt.Color.black);
		g.drawLine(x,y,x+w-1,y);
		g.drawLine(x+w-1,y,x+w-1,y+h-1);
		g.drawLine(x+w-1,y+h-1,x,y+h-1);
		g.drawLine(x,y+h-1,x,y);
		

		int op = format.indexOf("(");
		String outerFormat = format;
		String innerFormat = null;
		StringTokenizer tok = null;
		if (op > 0) {
			outerFormat = format.substring(0,op);
			// Drops the parentheses, taking the last character to be ")"; for example
			// "2*1(1*1/1*3)" gives outer "2*1" and inner "1*1/1*3".
			innerFormat = format.substring(op+1,format.length()-1);
			tok = new StringTokenizer(innerFormat,"/");
		}
		Dimension outer = getFormat(outerFormat);
	
		// Integer division: with 3 columns each is 26/3 = 8 pixels and the last cell takes the
		// remainder.
		int wsub = w / outer.width;
		int hsub = h / outer.height;
	
		for (int i=1; i < outer.width; i++) {
			g.drawLine(x+i*wsub, y, x+i*wsub, y+h-1);
		}
		for (int i=1; i < outer.height; i++) {
			g.drawLine(x, y+i*hsub, x+w-1, y+i*hsub);
		}
		
		if (op <= 0) return;
		
		try {
			int cx,cy;
			for (int yc = 0; yc < outer.height; yc++) {
				cy = y + yc * hsub;
				for (int xc = 0; xc < outer.width; xc++) {
					cx = x + xc * wsub;
					Dimension inner = getFormat(tok.nextToken());
					int wi = wsub / inner.width;
					int hi = hsub / inner.height;
					for (int i=1; i < inner.width; i++) {
						g.drawLine(cx+i*wi, cy, cx+i*wi, cy+hsub-1);
					}
					for (int i=1; i < inner.height; i++) {
						g.drawLine(cx, cy+i*hi, cx+wsub-1, cy+i*hi);
					}
					
				}
			}
		} catch (Exception e) { }

		
	}

	public int getIconWidth() {
		return ICON_WIDTH;
	}

	public int getIconHeight() {
		return ICON_HEIGHT;
	}

	/**
	 * Accepts "a*b" or "axb". A missing or non-numeric part leaves 0, which is raised to 1, so bad
	 * input draws a single cell and never divides by zero.
	 */
	private Dimension getFormat(String scrFormat) {
		Dimension d = new Dimension();
		try {
			StringTokenizer st = new StringTokenizer(scrFormat,"*x");
			d.width = Integer.parseInt(st.nextToken());
			d.height = Integer.parseInt(st.nextToken());
		} catch (Exception e) {
		}
		if (d.width < 1) { d.width = 1; }
		if (d.height < 1) { d.height = 1; }
		return d;
	}
}
