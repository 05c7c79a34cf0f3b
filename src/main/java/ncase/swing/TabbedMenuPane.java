/*
 * Extends a tabbed pane so that a right-button press on the already selected tab pops up the menu
 * registered for that tab's component. Menus live in a table inside a private mouse adapter, keyed
 * by component, and the pane's setMenu, removeMenu, getJPopupMenu and collapseMenu forward to it.
 * Each selection change arms the adapter to swallow the next press, then relays the event to
 * registered TabbedMenuPaneListeners. The pane also decides which tabs may be closed, disposes
 * their components on close, and chooses its own UI delegate.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import ncase.util.Disposable;
import ncase.util.MenuGenerator;
import ncase.util.NCaseUI;

/*
 * Class designed to be included as a tab pane in a frame, dialog
 * or applet. Pops up a JPopupMenu for each tab that has one, specified
 * using setMenu(). 
 */

public class TabbedMenuPane extends JTabbedPane implements ChangeListener, MenuGenerator, ClosableTabManager {
	// Prefix of the Mac look-and-feel UI class names
	private static final String MAC_UI = "apple.laf.";
	/**
	 * The passed delegate is kept only when it is not a Mac one and the closabletabs setting, true
	 * by default, is off; otherwise a basic or closable-tab delegate replaces it.
	 */
	public void setUI(TabbedPaneUI ui) {
		// The Mac UI is replaced by the basic UI
		if (ui.getClass().getName().startsWith(MAC_UI)) {
			super.setUI(new BasicTabbedPaneUI());
		} else if (NCaseUI.getBoolean("closabletabs", true)) {
			super.setUI(new ClosableTabUI());
		} else {
			super.setUI(ui);
		}
	}
	
	private static class TabMenuMouseAdapter extends MouseAdapter {
	
		private boolean menuDisabled;
		private Hashtable menus;
		private JPopupMenu lastMenu;
		private TabbedMenuPane tabs;
		private final TabbedMenuPane pane;
		public TabMenuMouseAdapter(TabbedMenuPane pane, TabbedMenuPane tabs) {
			this.pane = pane;
			this.tabs = tabs;
			menus = new Hashtable();
		}
		
		/**
		 * Called on every selection change, so the next press is discarded and the flag cleared.
		 */
		public void disableMenu() {
			menuDisabled = true;
		}
		
		public void setMenu(Component c, JPopupMenu m) {
			if (m == null) {
				removeMenu(c);
				return;
			}
			menus.put(c, m);
		}
		
		public void removeMenu(Component c) {
			menus.remove(c);
		} 
			
		public void mousePressed(MouseEvent ev) {
			if (menuDisabled) {
				// Discard
				menuDisabled = false;
				return;
			}
			
			int	    tabIndex;
			
			if ((tabIndex = getTabIndexAt(ev.getX(), ev.getY())) < 0) {
				return;
			}
			
			// Presses on a tab other than the selected one open nothing, so a menu only appears
			// for the tab already showing.
			if (tabIndex != tabs.getSelectedIndex())
				return;
				
			Component c = tabs.getComponentAt(tabIndex);
			
			JPopupMenu menu = (JPopupMenu)menus.get(c);
			
			if ((menu != null) && (SwingUtilities.isRightMouseButton(ev))) {
				menu.show(tabs, ev.getX(), ev.getY());
				lastMenu = menu;
			}
		}
		
		private void collapseMenu() {
			if ((lastMenu == null) || (! lastMenu.isVisible())) 
				return;
				
			lastMenu.setVisible(false);
		}
		
		/**
		 * Walks tab indices from 0 and returns the first whose bounds contain the point; past the
		 * last tab getBoundsAt throws, which yields -1.
		 */
		private int getTabIndexAt(int x, int y) {
			try {
				int i = 0;
				for (;;) {
					Rectangle r = tabs.getBoundsAt(i);
					if (r == null) {
						return -1;
					}
					if (r.contains(x, y)) {
						return i;
					}
					i++;
				}
			}
			catch (Exception ex) {
				return -1;
			}
		}
	}
	
	private TabMenuMouseAdapter mouseAdapter;
	private Vector listeners;
	
	public TabbedMenuPane() {
		this.mouseAdapter = new TabMenuMouseAdapter(this, this);
		addMouseListener(mouseAdapter);
		addChangeListener(this);
		this.listeners = new Vector();
	}
	
	public void collapseMenu() {
		mouseAdapter.collapseMenu();
	}
	
	/**
	 * Receive state changed events when a new
	 * tab is selected or the state of an existing
	 * tab is changed.
	 */
	public void addTabSelectionListener(TabbedMenuPaneListener listener) {
		if (listeners.contains(listener))
			return;
		listeners.addElement(listener);
	}
	
	public void setMenu(Component c, JPopupMenu m) {
		mouseAdapter.setMenu(c, m);
	}
	
	public void removeMenu(Component c) {
		mouseAdapter.removeMenu(c);
	}
	
	/**
	 * Each listener is called in order with this pane as source; the loop ends when elementAt runs
	 * past the last element and its exception is caught.
	 */
	public void stateChanged(ChangeEvent ev) {
		mouseAdapter.disableMenu();
		int	i = 0;
		try {
			for (;;) {
				((TabbedMenuPaneListener)listeners.
										elementAt(i++)).
										stateChanged(this, 
										ev);
			}
		}
		catch (Exception ex) { 
			// Exhausted listeners
		}
	}
	
	public Component getComponentAt(int index) {
		return (super.getComponentAt(index));
	}
	
	public JPopupMenu getJPopupMenu(Component c) {
		return ((JPopupMenu)mouseAdapter.menus.get(c));
	}
	
	/**
	 * Reporting zero size leaves the space this pane gets wholly to the enclosing layout.
	 */
	public Dimension getPreferredSize() {
		return (new Dimension(0, 0));
	}
	
	public Dimension getMinimumSize() {
		return (new Dimension(0, 0));
	}
	
	/** ClosableTabManager implementation */
	
	public boolean isClosable(int index) {
		// For example, with one tab open nothing is closable; with three, only tabs whose
		// component implements Disposable are.
		if (getTabCount() < 2) {
			// Can't close the last tab
			return false;
		}
		return (getComponentAt(index) instanceof Disposable);
	}
	
	public void closeTab(int index) {
		// A Disposable component is disposed before its tab is removed; the tab is removed in
		// every case.
		Component c = getComponentAt(index);
		if (c instanceof Disposable) {
			((Disposable)c).dispose();
			NCaseUI.reportMemory("Dispose Tab");
		}
		removeTabAt(index);
	}
		
}
