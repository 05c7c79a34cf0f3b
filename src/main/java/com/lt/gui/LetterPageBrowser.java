/*
 * Shows a vertical column of page thumbnails and reports which one the user clicks. Each page gets
 * a PageLabel kept in pageList, numbered from one and stacked by doLayout at a fixed holder
 * height. A label's index in that list is what selectPage takes and what listeners receive through
 * changePage. A label holds a reference to its page component and renders it into an offscreen
 * image, which is refreshed only when the label is selected or updatePageLabel runs, so thumbnails
 * of unselected pages can lag behind edits. Selection is a per-label flag: selectPage and clicks
 * set it on the matching label and clear it on the rest.
 */
package com.lt.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LetterPageBrowser
	extends JPanel
	implements MouseListener
{
	/**
	 * Thumbnail area in pixels; paint fills this rectangle white and scales the page image into
	 * it.
	 */
	private static final int PAGE_WIDTH = 150;
	private static final int PAGE_HEIGHT = 200;
	
	/**
	 * Gap above, left and right of the thumbnail inside its holder; it is also added once to the
	 * whole panel's preferred width and height.
	 */
	private static final int MARGIN = 16;
	
	/**
	 * Strip below the thumbnail where PageLabel.doLayout places the page number.
	 */
	private static final int BOTMARGIN = 25;
	
	/**
	 * A holder is 150+2*16 = 182 wide and 200+16+25 = 241 tall; doLayout steps each label down by
	 * exactly this height, so holders touch with no extra gap.
	 */
	private static final int HOLDER_WIDTH = PAGE_WIDTH + MARGIN*2;
	private static final int HOLDER_HEIGHT = PAGE_HEIGHT + MARGIN + BOTMARGIN;
	
	/**
	 * PageLabel entries in display order; a label's position here is the page index sent to
	 * listeners.
	 */
	private ArrayList pageList = null;	
	private Vector listeners = null;
	
	public LetterPageBrowser()
	{
		super();
		
		setLayout(null);
		setBackground(Color.darkGray);
		
		pageList = new ArrayList();
	}//-- end of method
	
	
	/**
	 * Listeners receive this browser, not the page component, as the source of changePage.
	 */
	private void firePageChangeAction(int _index)
	{
		if (listeners != null)
		{
			int length = listeners.size();
			for (int i = 0; i < length; i++)
			{
				LetterPanelListener current = (LetterPanelListener)listeners.get(i);
				if (current != null)
				{
					current.changePage(this, _index);
				}
				current = null;
			}//-- end of for
		}
	}//-- end of method
	
	
	/**
	 * Height is the sum of label heights and width the widest label, each plus one MARGIN; three
	 * labels give 198 x 739, which is exactly where doLayout ends the third label (16 + 3*241).
	 */
	public Dimension getPreferredSize()
	{
		int length = pageList.size();
		Dimension dim = new Dimension(0,0);
		
		for (int i = 0; i < length; i++ )
		{
			PageLabel current = (PageLabel)pageList.get(i);
			Dimension curDim = current.getPreferredSize();
			dim.height+=curDim.height;
			if (curDim.width > dim.width)
			{
				dim.width = curDim.width;
			}
		}
			
		dim.width+=MARGIN;
		dim.height+=MARGIN;
		
		return dim;
	}//-- end of method
	
	/**
	 * Labels are centred in the current width and placed top to bottom from MARGIN, so the first
	 * three start at y = 16, 257 and 498.
	 */
	public void doLayout()
	{
		int length = pageList.size();
		Dimension panelSize = getSize();
		int topMargin = MARGIN;
		
		for (int i = 0; i < length; i++)
		{
			PageLabel current = (PageLabel)pageList.get(i);
			Dimension curDim = current.getPreferredSize();
			current.setBounds((panelSize.width-curDim.width)/2, topMargin, curDim.width,curDim.height);
			current = null;
			curDim = null;
			topMargin+=HOLDER_HEIGHT;
		}
		
		panelSize = null;
	}//-- end of method
	
	public void addPageLabel()
	{
		addPageLabel(null);
	}//-- end of method
	
	
	/**
	 * The new label shows size+1, one more than its zero-based index; selectPage(oldIndex) then
	 * selects it, which renders the page a second time through updatePage.
	 */
	public void addPageLabel(Component _page)
	{
		int oldIndex = pageList.size();
		PageLabel pageLabel = new PageLabel(this, oldIndex + 1, this);
		add(pageLabel);
		pageList.add(pageLabel);
		
		doLayout();
		
		if (_page != null)
		{
			pageLabel.setPage(_page);
		}
		
		selectPage(oldIndex);
	}//-- end of method
	
	
	/**
	 * Only the last label is taken off; the other labels keep the numbers fixed when they were
	 * built.
	 */
	public void removePageLabel()
	{
		if (pageList == null || pageList.size() <= 0)
		{
			return;
		}
		
		int length = pageList.size();
		PageLabel pageLabel = (PageLabel)pageList.get(length - 1);
		remove(pageLabel);
		pageList.remove(pageLabel);
		pageLabel = null;
	}//-- end of method
	
	
	public boolean addLetterPanelListener(LetterPanelListener _listener)
	{
		if (listeners == null)
		{
			listeners = new Vector();		
		}
		return listeners.add(_listener);
	}//-- end of method


	public boolean removeLetterPanelListener(LetterPanelListener _listener)
	{
		if (listeners == null)
		{
			return false;		
		}
		return listeners.remove(_listener);
	}//-- end of method
	
	
	/**
	 * An index outside the list leaves every label unselected; only the selected label's thumbnail
	 * is re-rendered.
	 */
	public void selectPage(int _index)
	{
		int length = pageList.size();
		for (int i = 0; i < length; i++)
		{
			PageLabel current = (PageLabel)pageList.get(i);
			if (current != null)
			{
				if (i == _index)
				{
					current.selected = true;
					current.updatePage();
				}
				else
				{
					current.selected = false;
				}
			}
			current = null;
		}//-- end of for
		
		repaint();
	}//-- end of method
	
	
	/**
	 * Walks the child components rather than pageList and refreshes every thumbnail, selected or
	 * not.
	 */
	public void updatePageLabel()
	{
		int length = getComponentCount();	
		for (int i = 0; i < length; i++)
		{
			Component current = getComponent(i);
			if (current instanceof PageLabel)
			{
				PageLabel pl = (PageLabel)current;
				pl.updatePage();
				pl = null;
			}
			current = null;
		}
	}//-- end of method
	
	
/*************************************
	clean routine
*************************************/	
	public void cleanPages()
	{
		// With the list emptied, the next addPageLabel numbers its label 1 again.
		if (pageList != null)
		{
			pageList.clear();
		}
		removeAll();	
	}//-- end of method
	
	
/********************************
	MouseListener actions. 
*********************************/
	public void mouseClicked(MouseEvent _me)
	{
		// The source is compared with each label in pageList; listeners are told before the
		// clicked label's thumbnail is re-rendered.
		Object src = _me.getSource();
		if (src instanceof PageLabel && pageList != null)
		{
			int length = pageList.size();
			for (int i = 0; i < length; i++)
			{
				PageLabel current = (PageLabel)pageList.get(i);
				if (current != null)
				{
					if (current.equals(src))
					{
						current.selected = true;
						firePageChangeAction(i);
						current.updatePage();
					}
					else
					{
						current.selected = false;
					}
				}
				current = null;
			}//-- end of for
			
			repaint();
		}
	}//-- end of method

	public void mouseEntered(MouseEvent _me)
	{
	
	}//-- end of method

	public void mouseExited(MouseEvent _me)
	{
	
	}//-- end of method

	public void mousePressed(MouseEvent _me)
	{
	
	}//-- end of method

	public void mouseReleased(MouseEvent _me)
	{
	
	}//-- end of method



//--- Inner Class
	private static class PageLabel extends JLabel
	{
		/**
		 * Set by the enclosing browser's selectPage and mouseClicked; paint draws the highlight
		 * when true.
		 */
		private boolean selected = false;
		private Color bdc = new Color(0, 102, 204);
		/**
		 * Same blue as bdc with alpha 100, so the highlight fill is translucent.
		 */
		private Color bgc = new Color(0, 102, 204, 100);
		private JLabel numberLabel = null; 
		private Component page = null;
		/**
		 * Full-size rendering of page; stays null until setPage is given a page with nonzero size.
		 */
		private BufferedImage pageim = null;
		
		/**
		 * The browser passed as listener receives this label's clicks, which is what drives
		 * selection.
		 */
		private PageLabel(LetterPageBrowser _pb, int _number, MouseListener _listener)
		{
			super();
			addMouseListener(_listener);
			numberLabel = new JLabel(_number + "");
			numberLabel.setHorizontalAlignment(JLabel.CENTER);
			numberLabel.setForeground(Color.white);
			add(numberLabel);
		}
		
		
		public Dimension getPreferredSize()
		{
			return new Dimension(HOLDER_WIDTH, HOLDER_HEIGHT);
		}//-- end of method
		
		public void doLayout()
		{
			Dimension curDim = getSize();
			Dimension labelDim = numberLabel.getPreferredSize();
			// Centres the number on the bottom edge of the label, inside the BOTMARGIN strip.
			numberLabel.setBounds( (curDim.width-labelDim.width)/2,
				curDim.height-labelDim.height, labelDim.width, labelDim.height);
			curDim = null;
			labelDim = null;
		}//-- end of method
		
		
		public void paint(Graphics _grahpics)
		{
			Graphics2D g2D = (Graphics2D)_grahpics;
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
			
			Dimension curDim = getSize();
			// The rounded highlight is drawn with antialiasing on; the hints are then replaced for
			// the image step, where antialiasing is off and bilinear interpolation smooths the
			// scale-down.
			if (selected)
			{
				g2D.setColor(bgc);
				g2D.fillRoundRect(0, 0, 
					curDim.width-1, curDim.height-1, 20, 20);
				g2D.setColor(bdc);
				g2D.drawRoundRect(0, 0, 
					curDim.width-1, curDim.height-1, 20, 20);
			}
			
			g2D.setColor(Color.white);
			g2D.fillRect(16, 16, PAGE_WIDTH, PAGE_HEIGHT);
			
			
			RenderingHints rh = new RenderingHints(
         		RenderingHints.KEY_RENDERING,
         		RenderingHints.VALUE_RENDER_QUALITY);
         	rh.put(RenderingHints.KEY_COLOR_RENDERING,
         		RenderingHints.VALUE_COLOR_RENDER_QUALITY);
         	rh.put(RenderingHints.KEY_INTERPOLATION,
         		RenderingHints.VALUE_INTERPOLATION_BILINEAR);	
         	rh.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
         		RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);	
         	rh.put(RenderingHints.KEY_ANTIALIASING,
         		RenderingHints.VALUE_ANTIALIAS_OFF);	
         	rh.put(RenderingHints.KEY_DITHERING ,
         		RenderingHints.VALUE_DITHER_DISABLE);	
         		
         		
         	g2D.setRenderingHints(rh);
         	
			super.paint(_grahpics);
			
			
			// drawImage stretches the full page to 150x200 whatever its aspect ratio.
			if(pageim != null)
			{
				/* We want to paint the page image */
				_grahpics.drawImage(pageim, MARGIN, MARGIN, 
					PAGE_WIDTH, PAGE_HEIGHT, null);
			}
			
			g2D = null;
			curDim = null;
		}//-- end of method
		
		public void setPage(Component _page)
		{
			page = _page;
			pageim = makePageImage();
		}//-- end of method	
		
		/**
		 * Renders the page at its full current size into an ARGB image, and paint() then scales it
		 * down to the thumbnail. A page with zero width or height gives no image.
		 */
		public BufferedImage makePageImage()
		{
			if (page == null)
			{
				return null;
			}
			Dimension originalSize = page.getSize();
			if (originalSize.width <= 0 || originalSize.height <= 0)
			{
				return null;
			}
			BufferedImage image = new BufferedImage(originalSize.width, 
				originalSize.height, BufferedImage.TYPE_INT_ARGB);
			
			Graphics newG = image.getGraphics();

			RenderingHints rh = new RenderingHints(
         		RenderingHints.KEY_RENDERING,
         		RenderingHints.VALUE_RENDER_QUALITY);
         	rh.put(RenderingHints.KEY_COLOR_RENDERING,
         		RenderingHints.VALUE_COLOR_RENDER_QUALITY);
         	rh.put(RenderingHints.KEY_INTERPOLATION,
         		RenderingHints.VALUE_INTERPOLATION_BILINEAR);	
         	rh.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
         		RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);	
         	rh.put(RenderingHints.KEY_ANTIALIASING,
         		RenderingHints.VALUE_ANTIALIAS_OFF);	
         	rh.put(RenderingHints.KEY_DITHERING ,
         		RenderingHints.VALUE_DITHER_DISABLE);	
         		
         	((Graphics2D)newG).setRenderingHints(rh);

			// The page paints itself and its children into the image from its own origin.
			page.paint(newG);
			newG.dispose();			
			
			originalSize = null;
			newG = null;
			
			return image;
		}//-- end of method
		
		/**
		 * Re-renders from the page's current state, so edits made since setPage appear in the
		 * thumbnail.
		 */
		public void updatePage()
		{
			pageim = makePageImage();
			repaint();
		}//-- end of method

		
	}//-- end of class
	
	
}//-- end of class
