/*
 * Paints tabbed-pane tabs with an extra close icon on each tab the pane reports as closable, and
 * closes such a tab when a mouse press lands on that icon. Width calculation reserves room for the
 * icon, layoutLabel places the label and the icon, and paintTab draws them. The closable check
 * only applies when the pane is a ClosableTabManager. The mouse handler keeps a pending close
 * between the press and the release.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

public class ClosableTabUI extends BasicTabbedPaneUI {
	/**
	 * Shared by all tabs: layoutLabel overwrites it for each tab, and paintTab reads it right
	 * after, so it only holds the tab being painted.
	 */
	protected Rectangle closeRect = new Rectangle(0,0,0,0);
	protected Thumbnail closeIcon;
	/**
	 * Used for tab width, icon placement and the press hit test, so changing it keeps all three in
	 * step.
	 */
	protected Dimension closeSize = new Dimension(10,10);
		
	public ClosableTabUI() {
		//use the exit icon for the close icon...
		closeIcon = new Thumbnail(NCaseUI.getIcon("exit.gif"));
		closeIcon.setPreferredSize(closeSize);
	}
	
	/**
	 * Replaces the basic press handling, so tab selection and focus on press are done by
	 * ClosableMouseHandler.
	 */
	protected MouseListener createMouseListener() { 
		return new ClosableMouseHandler(this); 
	}
	
	protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
		// A tab measuring 60 px becomes 86 px when closable (10 + 16 extra) and 68 px otherwise;
		// the 8 px covers the label shift in layoutLabel.
		if (tabPane instanceof ClosableTabManager && ((ClosableTabManager) tabPane).isClosable(tabIndex)) {
			//if there is an exit icon then add more space to the tab width for it
			return super.calculateTabWidth(tabPlacement, tabIndex, metrics) + closeSize.width + 16;
		}
		else
			return super.calculateTabWidth(tabPlacement, tabIndex, metrics) + 8;
	}
	
	protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
		Rectangle tabRect = rects[tabIndex];
		boolean selected = tabPane.getSelectedIndex() == tabIndex;
		
		//no graphics translation is done for rotated tabs
		paintTabBackground(g, tabPlacement, tabIndex, tabRect.x, tabRect.y, tabRect.width, tabRect.height, selected);
		paintTabBorder(g, tabPlacement, tabIndex, tabRect.x, tabRect.y, tabRect.width, tabRect.height, selected);
		String title = tabPane.getTitleAt(tabIndex);
		Font f = tabPane.getFont();
		FontMetrics fm = g.getFontMetrics(f);
		Icon icon = getIconForTab(tabIndex);
		
		// This call also sets closeRect for this tab, so it must come before the close icon is
		// painted.
		layoutLabel(tabPlacement, fm, tabIndex, title, icon, tabRect, iconRect, textRect, selected);
		paintText(g, tabPlacement, f, fm, tabIndex, title, textRect, selected);
		paintIcon(g, tabPlacement, tabIndex, icon, iconRect, selected);
		if (tabPane instanceof ClosableTabManager && ((ClosableTabManager) tabPane).isClosable(tabIndex) ) {
			paintIcon(g, tabPlacement, tabIndex, closeIcon, closeRect, selected);
			//draw a soft border if this is the selected tab
			if (selected) {
				g.setColor(Color.gray);
				// With closeRect at x=100 and width 10, the frame spans 98 to 111, leaving a small
				// margin around the icon.
				g.drawRect(closeRect.x-2, closeRect.y-2, closeRect.width+3, closeRect.height+3);
			}
		}
	}
	
	/**
	 * The tab's HTML view is put on the pane only while layoutCompoundLabel measures the label,
	 * and is cleared straight after.
	 */
	protected void layoutLabel(int tabPlacement, FontMetrics fm, int tabIndex, String title, Icon icon, Rectangle tabRect, Rectangle iconRect, Rectangle textRect, boolean isSelected) {		
		//reset the label rectangles before laying them out
		iconRect.y = 0;
		iconRect.x = 0;
		textRect.y = 0;
		textRect.x = 0;
		
		View v = getTextViewForTab(tabIndex);
		if (v != null) tabPane.putClientProperty("html", v);
		
		SwingUtilities.layoutCompoundLabel(tabPane, fm, title, icon, 
		 SwingUtilities.CENTER, SwingUtilities.LEFT, SwingUtilities.CENTER,
		 SwingUtilities.TRAILING, tabRect, iconRect, textRect, textIconGap);
		
		tabPane.putClientProperty("html", null);
		
		int xNudge = getTabLabelShiftX(tabPlacement, tabIndex, isSelected);
		int yNudge = getTabLabelShiftY(tabPlacement, tabIndex, isSelected);
		
		// Shifts the label right by 8 px, using the 8 px that calculateTabWidth adds to every tab.
		iconRect.x += xNudge+8;
		iconRect.y += yNudge;
		textRect.x += xNudge+8;
		textRect.y += yNudge;
		
		// For a tab at x=200 with width 86, the icon spans 268 to 278, leaving 8 px at the right
		// edge.
		closeRect.x = tabRect.x + tabRect.width - (closeSize.width+8);
		closeRect.y = iconRect.y + (iconRect.height / 2) - (closeSize.height / 2);
		closeRect.width = closeSize.width;
		closeRect.height = closeSize.height;
	}
	
	/**
	 * Brings the layout up to date before reading the inherited tab rectangles, so a press on a
	 * stale layout still finds its tab; returns -1 when no tab contains the point.
	 */
	private int getTabAt(int x, int y) {
		if (!tabPane.isValid()) tabPane.validate();
		
		//check if validated
		if (!tabPane.isValid()) ((TabbedPaneLayout)tabPane.getLayout()).calculateLayoutInfo();
		
		int count = tabPane.getTabCount();
		for(int i=0;i<count;i++) {
			if (rects[i].contains(x,y))
				return i;
		}		
		return -1;
	}
	
	private static class ClosableMouseHandler extends MouseAdapter {
		private boolean isCloseEvent;
		private int tabToClose;
		private final ClosableTabUI ui;
		
		private ClosableMouseHandler(ClosableTabUI thisUI) {
			this.ui = thisUI;
		}
	
		public void mousePressed(MouseEvent e) {
			// Cleared on every press, so a release with no matching close press does nothing.
			isCloseEvent = false;
			if (!ui.tabPane.isEnabled())
	            return;
			int tabIndex = ui.getTabAt(e.getX(), e.getY());
			if (tabIndex >= 0 && ui.tabPane.isEnabledAt(tabIndex)) {
				if (tabIndex == ui.tabPane.getSelectedIndex()) {
					if (ui.tabPane.isRequestFocusEnabled()) {
						ui.tabPane.requestFocus();
	                	ui.tabPane.repaint(ui.getTabBounds(ui.tabPane, tabIndex));
					 }
	            }
				else 
					ui.tabPane.setSelectedIndex(tabIndex);
	
				//check whether the exit button was pressed
				if (ui.tabPane instanceof ClosableTabManager && ((ClosableTabManager) ui.tabPane).isClosable(tabIndex)) {
					// The hit box is centred on the tab's height rather than on the icon, so it
					// can differ slightly from closeRect.
					Rectangle bounds = ui.getTabBounds(ui.tabPane, tabIndex);
					//use rough bounds to check that the click occurred within the close icon
					Rectangle closeBounds = new Rectangle(bounds.x + bounds.width - (ui.closeSize.width+8), bounds.y + (bounds.height / 2) - (ui.closeSize.height / 2), ui.closeSize.width, ui.closeSize.height);
					if (closeBounds.contains(e.getX(), e.getY())) {
						isCloseEvent = true;
						tabToClose = tabIndex;
						ui.tabPane.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
	    			}
	    		}
	        }	
		}
	
		/**
		 * The tab closes on release wherever the pointer is, as long as the press hit the icon;
		 * the cast holds because the flag is only set for a ClosableTabManager.
		 */
		public void mouseReleased(MouseEvent e) {
			if (!isCloseEvent) return;
			((ClosableTabManager) ui.tabPane).closeTab(tabToClose);	
			ui.tabPane.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
		}
	}

}
