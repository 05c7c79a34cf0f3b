package com.lt.gui;

import com.lt.Letter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.text.Caret;

/**
 * Swing panel that holds every page of a letter in pageList but keeps at most one page added as a
 * child, the one being shown. Most methods find that page by scanning the children for a member of
 * pageList. pageList is null before the first page is added and again after clear() or after the
 * last page is removed.
 */
public class LetterPageBase
	extends JPanel
	implements MouseListener, MultiPageLetter
{
	private Dimension dimension		= null;
	private ArrayList pageList		= null;
	private LetterPanelListener lpl	= null;
	private LetterUndoManager lum	= null;
	private Vector listeners		= null;
	private int pageIndex			= 0;
	private Caret caret = null;
	
	/**
	 * Fixes the panel to one size by setting size, preferred, maximum and minimum alike, and uses
	 * no layout manager, so each page is placed by hand. The listener passed in is registered
	 * straight away.
	 */
	private LetterPageBase(Dimension _dimension, LetterPanelListener _lpl, LetterUndoManager _lum, Caret _caret)
	{
		
		lpl = _lpl;
		lum = _lum;
		caret = _caret;
		dimension = _dimension;

		setSize(dimension);
		setPreferredSize(dimension);
		setMaximumSize(dimension);
		setMinimumSize(dimension);
		setLayout(null);
		setBackground(Color.gray);													
		
		addLetterPanelListener(lpl);
	
	}


	/**
	 * Sends the new page index to every registered listener in order. Null entries are skipped, so
	 * adding a null listener does no harm here.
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
	*	Completely reset all pages ID for a new arrangement.
	*/
	private void resetPageID()
	{
		int length = pageList.size();
		for (int i = 0; i < length; i++)
		{
			PagePanel current = (PagePanel)pageList.get(i);
			current.setPageNumber(i);
			current = null;
		}	
	}//-- end of method
	
	
	/**
	*	Removes the page currently shown and shows the following page,
	*	or the preceding one if the removed page was the last.
	*/
	public boolean removeCurrentPage()
	{
		boolean status = false;
		if (pageList != null && pageList.size() > 1)
		{
			int length = getComponentCount();
			for(int i = 0; i < length; i++)
			{
				Component current = getComponent(i);
				int idx = -1;				
				if((idx = pageList.indexOf(current)) > -1)
				{
					remove(current);							
					
					PagePanel temp = null;
					try
					{
						// The page that follows is shown by default. When the removed page was the
						// last, get() throws and the page before it is shown instead. For example,
						// removing index 2 of 3 shows index 1.
						temp = (PagePanel)pageList.get(idx + 1);		
					}
					catch(IndexOutOfBoundsException ibe)
					{
						temp = (PagePanel)pageList.get(idx - 1);
					}
					
					add(temp);
					// The page is taken out of pageList only after the replacement has been picked
					// by its old index, so idx + 1 still points at the page that followed.
					pageList.remove(current);
					pageIndex = pageList.indexOf(temp);
					resetPageID();	
					status = true;
					firePageChangeAction(pageIndex);
					temp = null;
					break;
				}
				else
				{
					current = null;
					continue;
				}
			}//-- end of for
			repaint();
		}//-- end of if (pageList -- size > 1)
		
		return status;
	}//-- end of method
	
	
	/**
	 * Shows the page before the current one. On the first page nothing changes and no event is
	 * sent, although repaint still runs.
	 */
	public void scrollBack()
	{
		if (pageList != null && pageList.size() > 1)
		{
			int length = getComponentCount();
			for(int i = 0; i < length; i++)
			{
				Component current = getComponent(i);
				int idx = -1;
				if((idx = pageList.indexOf(current)) > -1)
				{
					if(idx != 0)
					{
						remove(current);
						
						current = null;
						pageIndex = idx - 1;
						add((PagePanel)pageList.get(pageIndex));	
						firePageChangeAction(pageIndex);
						break;
					}//-- end of if (idx != 0)
				}
				current = null;
			}//-- end of for
			repaint();
		}//-- end of if (pageList -- size > 1)
	}//-- end of method
	
	
	public void scrollNext()
	{
		if (pageList != null && pageList.size() > 1)
		{	
			if (pageList != null && pageList.size() > 1)
			{
				int length = getComponentCount();
				for(int i = 0; i < length; i++)
				{
					Component current = getComponent(i);
					int idx = -1;
					if((idx = pageList.indexOf(current)) > -1)
					{
						// Only steps forward when the current page is not the last one, so
						// pageIndex never passes the end of the list.
						if(idx != pageList.size()-1)
						{
							remove(current);
							
							current = null;
							pageIndex = idx + 1;
							add((PagePanel)pageList.get(pageIndex));	
							firePageChangeAction(pageIndex);
							break;
						}//-- end of if (idx != last)
					}
					current = null;
				}//-- end of for
				
				repaint();
			}//-- end of if (pageList -- size > 1)
		}//-- end of if (pageList -- size > 1)
	}//-- end of method
	
	
	/**
	 * Takes down the page on display, then adds a new page numbered by the current list size and
	 * makes it the one shown. Listeners get the new page's index.
	 */
	public PagePanel addPage()
	{
		/* Before adding, remove currently scrolled page. */
		int length = getComponentCount();
		for (int i = 0; i < length; i++)
		{
			Component current = getComponent(i);
			if (current instanceof PagePanel)
			{
				remove(current);
				break;
			}
			current = null;	
		}
		if (pageList == null)
		{
			pageList = new ArrayList();
		}
		PagePanel newCurrent = PagePanel.newPanel(pageList.size(), lpl, lum, caret);
		// The page sits 10 pixels in from each edge of this panel, which takes 20 off each
		// dimension. doLayout later sets fixed bounds of its own.
		newCurrent.setSize(dimension.width - 20, dimension.height - 20);
		newCurrent.setLocation(10,10);
		newCurrent.setParentLetter(this);
		add(newCurrent);
		
		pageList.add(newCurrent);
		firePageChangeAction(pageList.size()-1);
		return newCurrent;
	}//-- end of method
	
	
	/**
	*	Adds a page created with the given page number.
	*/
	public PagePanel addPage(int _index)
	{		
		/* Before adding, remove currently scrolled page. */
		int length = getComponentCount();
		for (int i = 0; i < length; i++)
		{
			Component current = getComponent(i);
			if (current instanceof PagePanel)
			{
				remove(current);
				break;
			}
			current = null;	
		}
		if (pageList == null)
		{
			pageList = new ArrayList();
		}

		PagePanel newCurrent = PagePanel.newPanel(_index, lpl, lum, caret);
		newCurrent.setSize(dimension.width - 20, dimension.height - 20);
		newCurrent.setLocation(10,10);
		newCurrent.setParentLetter(this);
		add(newCurrent);
		
		pageList.add(newCurrent);
		firePageChangeAction(pageList.size()-1);
		return newCurrent;
	}//-- end of method
	
	
	/**
	 * Places a page into the list without showing it. It and the pages after it are renumbered
	 * as i, which is zero-based, as resetPageID numbers them.
	 */
	private void insertPage(PagePanel _page, int _index)
	{
		_page.setSize(dimension.width - 20, dimension.height - 20);
		_page.setLocation(10,10);
		_page.setParentLetter(this);
		pageList.add(_index, _page);
	
		_page.doLayout();
		
		int length = pageList.size();
		for (int i = _index; i < length; i++)
		{
			((PagePanel)pageList.get(i)).setPageNumber(i);		
		}
	}//-- end of method
	
	
	
	/**
	 * Removes the last page in the list, not the page on display. When no page is left, pageList
	 * is set back to null so that hasPage and the getters report that it is empty.
	 */
	public void removePage()
	{
		if (pageList != null)
		{
			PagePanel page = (PagePanel)pageList.get(pageList.size() - 1);			
			page.cleanPage();
			remove(page);
			pageList.remove(pageList.size() - 1);
			page = null;
			
			if (pageList.size() == 0)
			{
				pageList = null;
			}
		}
	}//-- end of method
	
	
	public void setHeader(boolean _show)
	{
		if (pageList != null)
		{
			int length = pageList.size();
			if (length != 0)
			{
				for (int i = 0; i < length; i++)
				{
					PagePanel current = (PagePanel)pageList.get(i);
					current.setHeader(_show);
					current = null;
				}//-- end of for
			}
		}
	}//-- end of method
	
	
	public void setFooter(boolean _show)
	{
		if (pageList != null)
		{
			int length = pageList.size();
			if (length != 0)
			{
				for (int i = 0; i < length; i++)
				{
					PagePanel current = (PagePanel)pageList.get(i);
					current.setFooter(_show);
					current = null;
				}//-- end of for
			}
		}
	}//-- end of method
	
	
	public boolean hasPage()
	{
		boolean status = true;
		if (pageList == null || pageList.size() <= 0)
		{
			status = false;
		}
		return status;
	}//-- end of method
	
	
	public int getPageSize()
	{
		int status = 0;
		if (pageList == null)
		{
			status = 0;
		}
		else
		{
			status = pageList.size();
		}
		return status;
	}//-- end of method
	
	
	/**
	 * Every page is saved, and the result is true only if all of them succeed.
	 * This throws if pageList is null.
	 */
	public boolean savePages(Letter letter)
	{
		int length = pageList.size();
		boolean status = length > 0;
		for (int i = 0; i < length; i++)
		{
			PagePanel page = (PagePanel)pageList.get(i);
			status = page.savePage(letter) && status;
			page = null;
		}//-- end of for
		return status;
	}//-- end of method
	
	
	public void doLayout()
	{
		if (pageList != null)
		{
			int length = pageList.size();
			for (int i = 0; i < length; i++)
			{
				PagePanel current = (PagePanel)pageList.get(i);
				// Every page is given a fixed 996 by 1404 area centred in the panel. When the
				// panel is smaller than that, the offsets go negative.
				current.setBounds((dimension.width - 996)/2, (dimension.height - 1404)/2, 996, 1404);
				current.doLayout();
				current = null;
			}//-- end of for
		}

	}//-- end of method
	
	
	public void clear()
	{
		if (pageList != null)
		{
			pageList.clear();
			pageList = null;
		}
		removeAll();
	}//-- end of method
	
	
	/**
	 * Drops every page and starts again with one page numbered 0.
	 */
	public PagePanel newPages()
	{
		clear();
		return addPage(0);
	}//-- end of method
	
	
	public BufferedImage[] generatePageImages()
	{
		return generatePageImages(null);
	}//-- end of method
	
	
	/**
	 * Returns null when there are no pages. The loop reads size() again on every pass, so a page
	 * split off an overflowing page is inserted just after it and is rendered next, and it may
	 * split again. This call changes pageList for good.
	 */
	public BufferedImage[] generatePageImages(Dimension _targetSize)
	{
		if (pageList == null)
		{
			return null;
		}
		
		int oldIndex = pageIndex;
		
		Vector imageList = new Vector();
		/* Pages split off at an overflow are inserted and processed in turn. */
		for (int i = 0; i < pageList.size(); i++)
		{
			PagePanel current = (PagePanel)pageList.get(i);
			
			if (current.willOverflow())
			{
				PagePanel next = current.splitAtOverflow();
				BufferedImage image = current.generatePageImage(_targetSize);
				imageList.addElement(image);
				insertPage(next, i + 1);
			}
			else
			{
				BufferedImage image = current.generatePageImage(_targetSize);
				imageList.addElement(image);
				current = null;
			}
		}

		BufferedImage[] images = new BufferedImage[imageList.size()];
		for (int i = 0; i < images.length; i++)
		{
			images[i] = (BufferedImage)imageList.elementAt(i);
		}
		_targetSize = null;
		
		return images;
	}//-- end of method
	
	
	/**
	 * The casts work only because each PagePanel is also a Printable. The array comes out in page
	 * order.
	 */
	public Printable[] getPrintablePages()
	{
		if (pageList == null)
		{
			return null;
		}
		
		Printable[] pages = new Printable[pageList.size()];
		for (int i = 0; i < pages.length; i++)
		{
			pages[i] = (Printable)pageList.get(i);			
		}
		return pages;
	}//-- end of method
	
	
	/**
	 * Every page is given the map even after one fails. The result is true only if all of them
	 * succeed, and false when there are no pages.
	 */
	public boolean setReplaceText(HashMap _map)
	{
		boolean status = true;
		if (pageList == null || pageList.size() == 0)
		{
			status = false;
		}
		else
		{
			int length = pageList.size();
			for (int i = 0; i < length; i++)
			{
				PagePanel current = (PagePanel)pageList.get(i);
				if (!current.setReplaceText(_map))
				{
					status = false;
				}
				current = null;
			}//-- end of for
		}
		return status;
	}//-- end of method
	
	
	public boolean setReplaceImage(HashMap _map)
	{
		boolean status = true;
		if (pageList == null || pageList.size() == 0)
		{
			status = false;
		}
		else
		{
			int length = pageList.size();
			for (int i = 0; i < length; i++)
			{
				PagePanel current = (PagePanel)pageList.get(i);
				if (!current.setReplaceImage(_map))
				{
					status = false;
				}
				current = null;
			}//-- end of for
		}
		return status;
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
	
	
/*----------------------------------------------------------------
	Interface Method of MultiPageLetter 
-----------------------------------------------------------------*/			
	public void scrollTo(int _idx)
	{
		if (pageList != null)
		{
			int length = getComponentCount();
			for(int i = 0; i < length; i++)
			{
				Component current = getComponent(i);
				if (current instanceof PagePanel)
				{
					remove(current);
					current = null;
					break;
				}	
				current = null;
			}//-- end of for
			
			add((PagePanel)pageList.get(_idx));
			pageIndex = _idx;
			repaint();
		}
	}//-- end of method
	
	
	public static LetterPageBase newPanel(Dimension _dimension, LetterPanelListener _lpl, LetterUndoManager _lum)
	{	
		return new LetterPageBase(_dimension, _lpl, _lum, null);
	}//-- end of method
	
	public static LetterPageBase newPanel(Dimension _dimension, LetterPanelListener _lpl, LetterUndoManager _lum, Caret _caret)
	{	
		return new LetterPageBase(_dimension, _lpl, _lum, _caret);
	}//-- end of method
	
/*********************************
	Actions of Mouse Listener.
**********************************/
	public void mouseClicked(MouseEvent _me)
	{
	}

	public void mouseEntered(MouseEvent _me)
	{
	}

	public void mouseExited(MouseEvent _me)
	{
	}
	
	public void mousePressed(MouseEvent _me)
	{
	}//-- end of method
	
	public void mouseReleased(MouseEvent _me)
	{
	}//-- end of method
	

	
/*****************************
	Component Info Getter. 
*****************************/
	public Rectangle[] getTemplatableBounds(boolean _selectableOnly)
	{
		if (pageList == null)
		{
			return null;
		}
		int length = getComponentCount();
		Vector bounds = new Vector();
		for (int i = 0; i < length; i++)
		{
			Component current = getComponent(i);
			if (current instanceof PagePanel)
			{
				PagePanel page = (PagePanel)current;
				Vector tbd = page.getTemplatableBounds(_selectableOnly);
				if (tbd != null)
				{
					for (int j = 0; j < tbd.size(); j++)
					{
						bounds.addElement(tbd.elementAt(j));
					}//-- end of for
				}
				page = null;
			}
			current = null;
		}//-- end of for
		
		Rectangle[] bds = null;		
		bds = new Rectangle[bounds.size()];
		
		for (int i=0; i < bds.length; i++)
		{
			bds[i] = (Rectangle)bounds.elementAt(i);
		}
		
		return bds;
	}//-- end of method
	
	public Component[] getActiveComponents()
	{
		if (pageList == null)
		{
			return null;
		}
		
		int length = getComponentCount();
		Vector vector = new Vector();
		
		for (int i = 0; i < length; i++)
		{
			Component current = getComponent(i);
			if (current instanceof PagePanel)
			{
				PagePanel page = (PagePanel)current;
				Component[] curComponents = page.getActiveComponents();
				if (curComponents != null)
				{
					for (int j = 0; j < curComponents.length; j++)
					{
						vector.addElement(curComponents[j]);
					}//-- end of for (j)
				}
				page = null;	
				curComponents = null;
			}//-- end of if (current instanceof PagePanel)
			current = null;
		}//-- end of for (i)
		
		Component[] components = new Component[vector.size()];
		for (int i = 0; i < components.length; i++)
		{
			components[i] = (Component)vector.elementAt(i);
		}
		
		vector = null;
		
		return components;
	}//-- end of method	
	
	
}//-- end of class
