/*
 * Presents two tab panes inside a split pane as one tab list: unified indexes start in the left
 * (or top) pane and continue into the right (or bottom) one. New tabs go to the right end.
 * Dragging the divider moves tabs between the panes so the split falls at the tab under the
 * divider, and pushing it to either end gathers every tab into one pane again. getTabPane and
 * getTabIndex turn a unified index into a pane and local index for the per-tab methods. The
 * divider is hidden by shrinking its width to zero, and selection events from both panes pass
 * through stateChanged to one listener.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

public class SplitTabPane extends JSplitPane implements TabbedMenuPaneListener {
	// attributes
	private boolean tabSplitAdjustable;
	/**
	 * Divider width saved while the divider is hidden, so showing it again restores the same
	 * width.
	 */
	private int lastDividerSize;
	/**
	 * Pane whose selection changed last; getSelectedIndex reads it. It starts as the right pane,
	 * where addTab puts new tabs.
	 */
	private TabbedMenuPane currentPane;

	// listeners
	private TabbedMenuPaneListener listener;

	/**
	 * Creates a new SplitTabPane.
	 */
	public SplitTabPane() {
		this(JSplitPane.HORIZONTAL_SPLIT);
	}

	/**
	 * Creates a new SplitTabPane.
	 */

	public SplitTabPane(int orientation) {
		super(orientation, true, new TabbedMenuPane(), new TabbedMenuPane());
		setOneTouchExpandable(true);
		// continuousLayout doubles as split state for doLayout. False means the next divider move
		// starts a new split at the tab under it; true means the panes are split and only a move
		// to either end collapses them.
		setContinuousLayout(false);
		tabSplitAdjustable = true;

		getLeft().addTabSelectionListener(this);
		getRight().addTabSelectionListener(this);

		if (orientation == JSplitPane.VERTICAL_SPLIT) {
			getLeft().setTabPlacement(JTabbedPane.LEFT);
			getRight().setTabPlacement(JTabbedPane.LEFT);
		}
		currentPane = getRight();
		// With no tabs yet the divider starts hidden.
		setSplitVisible(false);
	}

	// --- TabbedMenuPaneListener Interface ---

	public void stateChanged(Object source, javax.swing.event.ChangeEvent e) {
		// Records which pane fired so getSelectedIndex can offset a right-pane selection, then
		// runs the subclass hook and forwards to the single listener.
		currentPane = (TabbedMenuPane) source;
		stateChanged(e);
		if (listener != null) {
			listener.stateChanged(source, e);
		}
	}

	public void stateChanged(javax.swing.event.ChangeEvent e) {
		// override me
	}

	public void addTabSelectionListener(TabbedMenuPaneListener l) {
		// Only one listener is kept; a later call replaces the earlier one.
		listener = l;
	}

	// --- Attribute Accessing and Mutation ---

	public void removeAll() {
		getLeft().removeAll();
		getRight().removeAll();
		setSplitVisible(false);
	}

	public void setSplitEnabled(boolean b) {
		if (tabSplitAdjustable == b) {
			return;
		}
		tabSplitAdjustable = b;
		setSplitVisible(tabSplitAdjustable);
	}

	public boolean getSplitEnabled() {
		return tabSplitAdjustable;
	}

	/**
	 * Shows or hides the divider by its width alone. Showing requires splitting to be enabled and
	 * falls back to a width of 10 when none was saved; hiding first stores the current width.
	 */
	private void setSplitVisible(boolean b) {
		if (getSplitVisible() == b) {
			return;
		}
		if (b && tabSplitAdjustable) {
			if (lastDividerSize <= 0) {
				lastDividerSize = 10;
			}
			setDividerSize(lastDividerSize);
		} else {
			int size = getDividerSize();
			if (size > 0) {
				lastDividerSize = size;
				setDividerSize(0);
			}
		}
	}

	private boolean getSplitVisible() {
		return (getDividerSize() > 0);
	}

	// ---- Tab Pane Methods ---

	public int getSelectedIndex() {
		// With 3 tabs on the left and the right pane's second tab selected, the result is 3 + 1 =
		// 4.
		if (currentPane == getLeft()) {
			return currentPane.getSelectedIndex();
		}
		return getLeft().getTabCount() + currentPane.getSelectedIndex();
	}

	public Component getSelectedComponent() {
		try {
			return getComponentAt(getSelectedIndex());
		} catch (Exception e) {
		}
		return null;
	}

	public void setSelectedIndex(int index) {
		TabbedMenuPane pane;
		pane = getTabPane(index);
		int selectedIndex;
		selectedIndex = getTabIndex(index);
		pane.setSelectedIndex(selectedIndex);
	}

	public Component getComponentAt(int index) {
		// Only this accessor checks the range; the other per-tab methods pass the index straight
		// through.
		if (index < 0 || index >= getTabCount()) {
			return null;
		}
		return getTabPane(index).getComponentAt(getTabIndex(index));
	}

	public Rectangle getBoundsAt(int index) {
		return getTabPane(index).getBoundsAt(getTabIndex(index));
	}

	public void removeTabAt(int index) {
		JTabbedPane pane;
		pane = getTabPane(index);
		// Emptying a pane first gathers all tabs into the right pane, then looks the pane up again
		// because the index now maps there. For example, with left [A] and right [B, C], removing
		// 0 moves A to the right and removes it there at index 0.
		if (pane.getTabCount() == 1) {
			setSplitAt(0, 0);
			pane = getTabPane(index);
		}
		if (pane != null) {
			pane.removeTabAt(getTabIndex(index));
		}
		setSplitVisible(getTabCount() > 1);
	}

	public void setMenu(Component component, JPopupMenu menu) {
		getLeft().setMenu(component, menu);
		getRight().setMenu(component, menu);
	}

	public void setMenuAt(int index, JPopupMenu menu) {
		getTabPane(index).setMenu(getComponentAt(index), menu);
	}

	public void removeMenu(Component component) {
		getLeft().removeMenu(component);
		getRight().removeMenu(component);
	}

	public boolean isSplit() {
		return (getLeft().getTabCount() != 0 && getRight().getTabCount() != 0);
	}

	public void addTab(String title, Icon icon, JComponent component) {
		// The right pane holds the end of the unified order, so appending there puts the tab last.
		getRight().addTab(title, icon, component);
		setSplitVisible(getTabCount() > 1);
	}

	public void insertTab(String title, Icon icon, JComponent component, int index) {
		TabbedMenuPane pane = getTabPane(index);
		pane.insertTab(title, icon, component, null, getTabIndex(index));
		setSplitVisible(getTabCount() > 1);
	}

	public void remove(Component component) {
		try {
			getLeft().remove(component);
		} catch (Exception e1) {
		}
		try {
			getRight().remove(component);
		} catch (Exception e2) {
		}
	}

	public void setTitleAt(int index, String title) {
		getTabPane(index).setTitleAt(getTabIndex(index), title);
		getTabPane(index).revalidate();
	}

	public String getTitleAt(int index) {
		return getTabPane(index).getTitleAt(getTabIndex(index));
	}

	public Icon getIconAt(int index) {
		return getTabPane(index).getIconAt(getTabIndex(index));
	}

	public void setFont(Font font) {
		try {
			getLeft().setFont(font);
		} catch (Exception e1) {
		}
		try {
			getRight().setFont(font);
		} catch (Exception e2) {
		}
	}

	public Font getFont() {
		try {
			return getLeft().getFont();
		} catch (Exception e1) {
		}
		try {
			return getRight().getFont();
		} catch (Exception e2) {
		}
		return super.getFont();
	}

	public void setIconAt(int index, ImageIcon icon) {
		getTabPane(index).setIconAt(getTabIndex(index), icon);
		getTabPane(index).revalidate();
	}

	public void setBackgroundAt(int index, Color color) {
		getTabPane(index).setBackgroundAt(getTabIndex(index), color);
	}

	public void setComponentAt(int index, JComponent component) {
		getTabPane(index).setComponentAt(getTabIndex(index), component);
	}

	public int getTabCount() {
		return getLeft().getTabCount() + getRight().getTabCount();
	}

	public void setForegroundAt(int index, Color color) {
		getTabPane(index).setForegroundAt(getTabIndex(index), color);
	}

	public int indexOfComponent(JComponent component) {
		int index;
		try {
			// A component found on the left keeps its index; one found on the right is offset by
			// the left tab count.
			index = getLeft().indexOfComponent(component);
			if (index >= 0) {
				return index;
			}
		} catch (Exception e3) {
		}
		int ntabs = getLeft().getTabCount();
		try {
			index = getRight().indexOfComponent(component);
			if (index < 0) {
				return -1;
			} else {
				return ntabs + index;
			}
		} catch (Exception e4) {
		}
		return -1;
	}

	// ---- Layout Methods ---

	public void doLayout() {
		Dimension dim = getSize();
		if (dim == null || dim.width <= 0) {
			return;
		}
		int divloc = getDividerLocation();
		// lastDividerLocation is the inherited JSplitPane field, updated after every layout here,
		// so a difference means the divider moved since the last layout.
		if (divloc != lastDividerLocation) {
			if (continuousLayout) {
				// At the maximum every tab moves to the left pane, and at the minimum every tab
				// moves to the right. Either way the flag drops so the next move starts a fresh
				// split.
				if (divloc >= getMaximumDividerLocation()) {
					if (getRight().getTabCount() > 0) {
						doTabSplit(getTabCount());
					}
					setContinuousLayout(false);
				} else if (divloc <= getMinimumDividerLocation()) {
					if (getLeft().getTabCount() > 0) {
						doTabSplit(0);
					}
					setContinuousLayout(false);
				}
			} else {
				setContinuousLayout(true);
				// The tab whose header lies under the divider becomes the first on the right, and
				// one tab always stays on the left when there are two or more.
				int idx = getTabAtX(divloc);
				if (idx == 0 && getTabCount() > 1) {
					idx = 1;
				}
				doTabSplit(idx);
			}
		}
		super.doLayout();
		lastDividerLocation = getDividerLocation();
	}

	public void setSplitAt(int index, double alloc) {
		// Raising the flag and recording the location keeps the layout triggered by this divider
		// move from being treated as a new split.
		continuousLayout = true;
		setDividerLocation(alloc);
		lastDividerLocation = getDividerLocation();

		doTabSplit(index);

		// An allocation of 0 collapses everything to the right, so the flag drops and the next
		// drag starts a new split.
		if (alloc == 0) {
			continuousLayout = false;
		} else {
			continuousLayout = true;
		}
		lastDividerLocation = getDividerLocation();
		getLeft().validate();
		getRight().validate();
	}

	// --- Convenience Methods ---

	protected TabbedMenuPane getLeft() {
		if (getOrientation() == JSplitPane.VERTICAL_SPLIT) {
			return (TabbedMenuPane) getTopComponent();
		}
		return (TabbedMenuPane) getLeftComponent();
	}

	protected TabbedMenuPane getRight() {
		if (getOrientation() == JSplitPane.VERTICAL_SPLIT) {
			return (TabbedMenuPane) getBottomComponent();
		}
		return (TabbedMenuPane) getRightComponent();
	}

	private TabbedMenuPane getTabPane(int index) {
		// Indexes below the left tab count belong to the left pane; all others, including
		// out-of-range ones, go to the right pane.
		if (getLeft().getTabCount() > index) {
			return getLeft();
		}
		return getRight();
	}

	private int getTabIndex(int index) {
		if (getLeft().getTabCount() > index) {
			return index;
		}
		return index - getLeft().getTabCount();
	}

	/**
	 * Moves tabs, keeping their unified order and background colours, until exactly idx of them
	 * sit in the left pane, then restores a selection on both sides.
	 */
	private void doTabSplit(int idx) {

		int ntabs = getTabCount();
		TabbedMenuPane left = getLeft();
		TabbedMenuPane right = getRight();
		int nleft = left.getTabCount();
		boolean modified = false;
		// save the selection on both sides
		int s_left = -1;
		int s_right = -1;
		if (left.getTabCount() > 0) {
			s_left = left.getSelectedIndex();
		}
		if (right.getTabCount() > 0) {
			s_right = right.getSelectedIndex();
		}
		// The right pane's first tab is appended to the left each time: left [A] and right [B, C,
		// D] with idx 3 move B then C, giving [A, B, C] and [D].
		if (nleft < idx) {
			for (int i = nleft; i < idx; i++) {
				if (right.getTabCount() < 1) {
					break;
				}
				Component comp = right.getComponentAt(0);
				String title = right.getTitleAt(0);
				Icon icon = right.getIconAt(0);
				Color color = right.getBackgroundAt(0);
				right.removeTabAt(0);
				left.addTab(title, icon, comp);
				left.setBackgroundAt(i, color);
				modified = true;
			}
			// A left pane with no prior selection selects its last moved tab. The right selection
			// shifts down by the number moved and is clamped, or becomes -1 if the right pane is
			// empty.
			if (s_left == -1) {
				s_left = left.getTabCount() - 1;
			}
			if (s_right >= 0) {
				s_right = Math.max(0, s_right - (left.getTabCount() - nleft));
			}
			if (right.getTabCount() <= 0) {
				s_right = -1;
			} else if (right.getTabCount() <= s_right) {
				s_right = right.getTabCount() - 1;
			}
		} else if (nleft > idx) {
			// The left pane's last tab is inserted at the front of the right each time, so left
			// [A, B, C] with idx 1 moves C then B, and the right begins [B, C].
			for (int i = nleft - 1; i >= idx; i--) {
				int l = left.getTabCount() - 1;
				if (l < 0) {
					break;
				}
				Component comp = left.getComponentAt(l);
				String title = left.getTitleAt(l);
				Icon icon = left.getIconAt(l);
				Color color = left.getBackgroundAt(l);
				left.removeTabAt(l);
				right.insertTab(title, icon, comp, title, 0);
				right.setBackgroundAt(0, color);
				modified = true;
			}
			if (s_right == -1) {
				s_right = right.getTabCount() - 1;
			} else {
				// The moved tabs land before the right selection, so it shifts up by nleft - idx.
				s_right += nleft - idx;
			}
			if (left.getTabCount() <= 0) {
				s_left = -1;
			} else if (left.getTabCount() <= s_left) {
				s_left = left.getTabCount() - 1;
			}
		}
		if (modified) {
			// Clearing to -1 first makes the following set a real change, so listeners hear of it
			// even when the local number stays the same.
			right.setSelectedIndex(-1);
			if (s_right >= 0) {
				right.setSelectedIndex(s_right);
			}
			left.setSelectedIndex(-1);
			if (s_left >= 0) {
				left.setSelectedIndex(s_left);
			}
		}

		revalidate();
		repaint();
	}

	private int getTabAtX(int loc) {
		TabbedMenuPane pane;
		Point pt;
		Rectangle rect;
		int x;
		boolean vertical = getOrientation() == JSplitPane.VERTICAL_SPLIT;
		try {
			pane = getLeft();
			pt = pane.getLocation();
			// Converts the divider location from split pane coordinates into the pane's own
			// coordinates, where its tab bounds live.
			x = vertical ? loc - pt.y : loc - pt.x;
			int i = 0;
			do {
				// Tabs are tried in order until one spans the position; asking past the last tab
				// throws, which ends this pane's search.
				rect = pane.getBoundsAt(i);
				if (vertical ? (x >= rect.y && x < rect.y + rect.height)
						: (x >= rect.x && x < rect.x + rect.width)) {
					return i;
				}
				i++;
			} while (true);
		} catch (Exception e1) {
		}
		try {
			pane = getRight();
			pt = pane.getLocation();
			x = vertical ? loc - pt.y : loc - pt.x;
			int i = 0;
			do {
				rect = pane.getBoundsAt(i);
				if (vertical ? (x >= rect.y && x < rect.y + rect.height)
						: (x >= rect.x && x < rect.x + rect.width)) {
					return getLeft().getTabCount() + i;
				}
				i++;
			} while (true);
		} catch (Exception e2) {
		}
		// A position over no tab header maps to the last tab.
		return getTabCount() - 1;
	}

}
