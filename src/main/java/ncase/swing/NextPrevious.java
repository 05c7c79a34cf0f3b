/*
 * Shows a previous arrow and a next arrow, each a 32x32 ArrowButton placed left to right in that
 * order, which gives the 64x32 preferred size. Each button passes mouse presses to the shared
 * listener as the action command FSprevious or FSnext. Each button also switches among three
 * prebuilt images for its normal, hovered and pressed looks.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/** The NextPrevious component consists of a Previous and a Next arrow button.
  */
public class NextPrevious
	extends javax.swing.JComponent
{
	// State
	protected ActionListener listener;
	
	// Constructors
	public NextPrevious(ActionListener listener)
	{
		this.listener = listener;
		setOpaque(false);
		setLayout(null);
		add(new ArrowButton(this, listener, false));
		add(new ArrowButton(this, listener, true));
	}

	// Overides
	public Dimension getPreferredSize()
	{
		return new Dimension(64, 32);
	}

	/** Lays out the Next/Previous buttons
	  */
	public void doLayout()
	{
		int x = 0;
		int y = 0;
		
		try
		{
			int counter = 0;
			
			// Ends when getComponent runs past the last child and throws. Each child gets its
			// preferred size, one after another along a single row.
			while (true)
			{
				JComponent c = (JComponent)getComponent(counter++);
				
				Dimension dim = c.getPreferredSize();
				c.setBounds(x, y, dim.width, dim.height);
				
				x += dim.width;
			}
		}
		catch (Exception e)
		{
			// end of components
		}
	}
	
	
	/** Arrow buttons for next/previous
	  */
	protected static class ArrowButton
		extends javax.swing.JComponent
		implements java.awt.event.MouseListener
	{
		// State
		private ActionListener listener;
		private boolean isNext;
		private BufferedImage image;
		private BufferedImage rollover;
		private BufferedImage unpressed;
		private BufferedImage pressed;
		
		private final NextPrevious nextPrevious;
		
		
		// Constructor
		public ArrowButton(NextPrevious nextPrevious, ActionListener listener, boolean isNext)
		{
			this.nextPrevious = nextPrevious;
			
			this.listener = listener;
			this.isNext = isNext;
			
			addMouseListener(this);
			
			setOpaque(false);
			
			// Each image holds a triangle with x at 4 and 28 and y at 4, 16 and 28. It points
			// right for next and is mirrored for previous, and its first edge is drawn as a
			// highlight line.
			unpressed = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
			java.awt.Graphics g = unpressed.getGraphics();
			
			int[] xpoly = new int[3];
			int[] ypoly = new int[3];
			ypoly[0] = 4;
			ypoly[1] = 16;
			ypoly[2] = 28;
			if (isNext)
			{
				xpoly[0] = 4;
				xpoly[1] = 28;
				xpoly[2] = 4;
			}
			else
			{
				xpoly[0] = 28;
				xpoly[1] = 4;
				xpoly[2] = 28;
			}
			
			g.setColor(new Color(0x88CCCCCC));
			g.fillPolygon(xpoly, ypoly, 3);
			
			g.setColor(new Color(0x88EEEEEE));
			g.drawLine(xpoly[0], ypoly[0], xpoly[1], ypoly[1]);
			
			g.dispose();
			
			
			
			
			// The pressed image also draws a one-pixel square frame along the image border in the
			// fill colour.
			pressed = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
			g = pressed.getGraphics();
			
			ypoly[0] = 4;
			ypoly[1] = 16;
			ypoly[2] = 28;
			if (isNext)
			{
				xpoly[0] = 4;
				xpoly[1] = 28;
				xpoly[2] = 4;
			}
			else
			{
				xpoly[0] = 28;
				xpoly[1] = 4;
				xpoly[2] = 28;
			}
			
			g.setColor(new Color(0x88CCCCCC));
			g.fillPolygon(xpoly, ypoly, 3);
			
			g.drawLine(0, 0, 31, 0);
			g.drawLine(0, 0, 0, 31);
			g.drawLine(31, 0, 31, 31);
			g.drawLine(0, 31, 31, 31);
			
			g.setColor(new Color(0x88EEEEEE));
			g.drawLine(xpoly[0], ypoly[0], xpoly[1], ypoly[1]);
			
			g.dispose();
			
			
			
			
			// The hovered image keeps the same shape in lighter colours.
			rollover = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
			g = rollover.getGraphics();
			
			ypoly[0] = 4;
			ypoly[1] = 16;
			ypoly[2] = 28;
			if (isNext)
			{
				xpoly[0] = 4;
				xpoly[1] = 28;
				xpoly[2] = 4;
			}
			else
			{
				xpoly[0] = 28;
				xpoly[1] = 4;
				xpoly[2] = 28;
			}
			
			g.setColor(new Color(0x88CCFFCC));
			g.fillPolygon(xpoly, ypoly, 3);
			
			g.setColor(new Color(0x88FFFFFF));
			g.drawLine(xpoly[0], ypoly[0], xpoly[1], ypoly[1]);
			
			g.dispose();
			
			
			
			
			this.image = unpressed;
		}
		
		public Dimension getPreferredSize()
		{
			return new Dimension(32, 32);
		}
	
	
		// Interface methods
		public void mouseEntered(java.awt.event.MouseEvent e)
		{
			image = rollover;
			repaint();
		}
		
		public void mouseExited(java.awt.event.MouseEvent e)
		{
			image = unpressed;
			repaint();
		}
		
		/**
		 * The action fires on press, not on release or click, so holding the button down sends one
		 * event.
		 */
		public void mousePressed(java.awt.event.MouseEvent e)
		{
			image = pressed;
			repaint();
			
			if (isNext)
			{
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FSnext"));
			}
			else
			{
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FSprevious"));
			}
		}
		
		public void mouseReleased(java.awt.event.MouseEvent e)
		{
			// Release shows the hovered image again; the exit handler later restores the normal
			// one.
			image = rollover;
			repaint();
		}
		
		public void mouseClicked(java.awt.event.MouseEvent e)
		{
			// NOOP
		}
		
		public void paint(Graphics g)
		{
			Dimension dim = getSize();
			
			// The current image is stretched to the component's size, so bounds other than 32x32
			// scale the arrow.
			g.drawImage(image, 0, 0, dim.width, dim.height, null);
		}
	}
}
