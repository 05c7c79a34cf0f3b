package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

/**
 A dynamically-divisible TabbedMenuPane.

 Contains two TabbedMenuPanes, one on the right and one on the left that
 can be accessed through the getLeft() and getRight() methods.
 The <tt>setSplitAt(int, double)</tt> method moves tabs between the panes
 so that <tt>tabNum</tt> tabs are on the left and the rest are on the right.

 When tabs are added to a DividedTabPane, they are put into the right tab pane.
 Indexes of tabs count the tabs of the left pane first, followed by those of the right pane.
*/
public class DividedTabPane extends JPanel implements TabbedMenuPaneListener {

  /**
   * Index rule for every public method here: indexes below the left pane's tab count address the
   * left pane, the rest the right pane minus that count.
   */
  private boolean tabSplitAdjustable;
  private TabbedMenuPane currentPane;
  private int orientation; //0 for horiz 1 for vert
  private double leftDivision;

  public DividedTabPane() {
    this(1);
  }

  /**
   Constructs a new DividedTabPane with a divider of orientation <tt>orientation</tt>.
   An orientation of 0 places the tabs on the left side.
   */
  public DividedTabPane(int orientation) {
    this.orientation = orientation;
    setLayout(null);
    // Child order matters: component 0 is the left pane and component 1 the right one, as getLeft
    // and getRight rely on it.
    add(new TabbedMenuPane());
    add(new TabbedMenuPane());
    getLeft().addTabSelectionListener(this);
    getRight().addTabSelectionListener(this);
    if (orientation == 0) {
      getLeft().setTabPlacement(JTabbedPane.LEFT);
      getRight().setTabPlacement(JTabbedPane.LEFT);
    }
    // Until a pane reports a tab change, selection is read from the right pane, where new tabs go.
    currentPane = getRight();
  }

  /**
   Sets the divided position of the split tabbedPane.
  */
  public void setDivision(double d) {
    leftDivision = d;
    revalidate();
  }

  /**
   Lays out the layout of the split tabbedPane.
  */
  public void doLayout() {
    Dimension size = getSize();
    // leftDivision is a fraction of the width; 0.25 on a 400-pixel panel gives the left pane 100
    // pixels and the right 300.
    int plit = (int) (leftDivision * size.width);
    getLeft().setBounds(0, 0, plit, size.height);
    getRight().setBounds(plit, 0, size.width - plit, size.height);
  }

  // returns.
  public int getOrientation() {
    return orientation;
  }

  // same as stateChanged(ChangeEvent p)
  public void stateChanged(Object pane, ChangeEvent p) {
    // Remembers which pane last changed selection so getSelectedIndex can add the left count when
    // needed.
    currentPane = (TabbedMenuPane) pane;
    stateChanged(p);
  }

  // Users can overide when tabs change.
  public void stateChanged(ChangeEvent p) {
  };

  /**
   Removes all tabs from <b>both</b> TabbedMenuPanes. Components and tab names are also discarded,
   resulting in complete removal of all tab components.
  */
  public void removeAll() {
    getLeft().removeAll();
    getRight().removeAll();
  }

  /**
   Returns the index of the selected tab in the tab pane that is in focus.
  */
  public int getSelectedIndex() {
    if (currentPane == getLeft()) {
      return currentPane.getSelectedIndex();
    } else {
      // With 3 left tabs and tab 1 selected on the right, the combined index is 4; an empty right
      // selection of -1 yields 2.
      return getLeft().getTabCount() + currentPane.getSelectedIndex();
    }
  }

  /**
   Returns the component of the currently selected tab.
  */
  public Component getSelectedComponent() {
    return getComponentAt(getSelectedIndex());
  }

  /**
   Sets selected index in the tab list.
  */
  public void setSelectedIndex(int index) {
    getTabPane(index).setSelectedIndex(getTabIndex(index));
  }

  /**
   Returns the component at tab <i>index</i>.
  */
  public Component getComponentAt(int index) {
    return getTabPane(index).getComponentAt(getTabIndex(index));
  }

  /**
   Returns the bounds of tab <i>index</i>.
  */
  public Rectangle getBoundsAt(int index) {
    return getTabPane(index).getBoundsAt(getTabIndex(index));
  }

  /**
   Removes tab <i>index</i>.
  */
  public void removeTabAt(int index) {
    TabbedMenuPane pane = getTabPane(index);
    // Removing the last tab of a pane first merges every tab into the right pane, so the index is
    // looked up again afterwards.
    if (pane.getTabCount() == 1) {
      setSplitAt(0, 0);
      pane = getTabPane(index);
    }
    if (pane != null) {
      pane.removeTabAt(getTabIndex(index));
    }
  }

  /**
   * Sets popupMenu for component <i>c</i>.
   */
  public void setMenu(Component c, JPopupMenu popupMenu) {
    getLeft().setMenu(c, popupMenu);
    getRight().setMenu(c, popupMenu);
  }

  /**
   Removes popupMenu for component <i>c</i>.
  */
  public void removeMenu(Component c) {
    getLeft().removeMenu(c);
    getRight().removeMenu(c);
  }

  /**
   Returns true if the tabbed Menu is split.
  */
  public boolean isSplit() {
    // True only when both panes hold at least one tab.
    return getLeft().getTabCount() != 0 && getRight().getTabCount() != 0;
  }

  /**
   Add tab a tab to the tab list. Will place in right tab pane.
  */
  public void addTab(String t, Icon icon, JComponent c) {
    getRight().addTab(t, icon, c);
  }

  // removes a component.
  public void remove(Component comp) {
    // Each pane is tried on its own so a failure in one still lets the other drop the component.
    try {
      getLeft().remove(comp);
    } catch (Exception e) {
    }
    try {
      getRight().remove(comp);
    } catch (Exception e) {
    }
  }

  /**
   sets the tab title of a tab.
  */
  public void setTitleAt(int tabIndex, String title) {
    getTabPane(tabIndex).setTitleAt(getTabIndex(tabIndex), title);
    getTabPane(tabIndex).revalidate(); //needed to change tab title size
  }

  /**
   returns tab Title.
  */
  public String getTitleAt(int index) {
    return getTabPane(index).getTitleAt(getTabIndex(index));
  }

  /**
   sets the icon.
  */
  public void setIconAt(int tabIndex, ImageIcon icon) {
    getTabPane(tabIndex).setIconAt(getTabIndex(tabIndex), icon);
    getTabPane(tabIndex).revalidate(); //needed to change tab title size
  }

  /**
   sets the background.
  */
  public void setBackgroundAt(int tabIndex, Color c) {
    getTabPane(tabIndex).setBackgroundAt(getTabIndex(tabIndex), c);
  }

  /**
   Replaces the component at tab <i>tabIndex</i> with the component c.
  */
  public void setComponentAt(int tabIndex, JComponent c) {
    getTabPane(tabIndex).setComponentAt(getTabIndex(tabIndex), c);
  }

  /**
   Return number of tabs.
  */
  public int getTabCount() {
    return getLeft().getTabCount() + getRight().getTabCount();
  }

  /**
   sets the foreground.
  */
  public void setForegroundAt(int tabIndex, Color c) {
    getTabPane(tabIndex).setForegroundAt(getTabIndex(tabIndex), c);
  }

  /**
   Returns tab that has component.
  */
  public int indexOfComponent(JComponent c) {
    try {
      int index = getLeft().indexOfComponent(c);
      if (index >= 0) {
        return index;
      } //maybe current isn't divided
    } catch (Exception e) {
    }

    // Right-pane positions are offset by the left pane's tab count to give a combined index.
    int fail = getLeft().getTabCount();

    try {
      int index = getRight().indexOfComponent(c);
      if (index >= 0) {
        return fail + index;
      }
    } catch (Exception e) {
    }
    return -1; //failed to find.
  }

  /**
   Split the tab after tabNumbers tabNum.
   */
  public void setSplitAt(int tabNum, double d) {
    // The fraction d is not used here; the division width is set only through setDivision.
    doTabSplit(tabNum);
    getLeft().validate();
    getRight().validate();
  }

  protected TabbedMenuPane getLeft() {
    return (TabbedMenuPane) getComponent(0);
  }

  protected TabbedMenuPane getRight() {
    return (TabbedMenuPane) getComponent(1);
  }

  /*
   Returns the tab pane tabIndex is in.
   */
  private TabbedMenuPane getTabPane(int tabIndex) {
    if (getLeft().getTabCount() > tabIndex) {
      return getLeft();
    } else {
      return getRight();
    }
  }

  /*
   Returns the tab index of tabIndex in elther the left or right tab pane.
   */
  private int getTabIndex(int tabIndex) {
    if (getLeft().getTabCount() > tabIndex) {
      return tabIndex;
    } else {
      return tabIndex - getLeft().getTabCount();
    }
  }

  /**
   Moves tabs between the left and right panes so that tabNum tabs are on the left.
  */
  private synchronized void doTabSplit(int tabNum) {
    getTabCount();
    TabbedMenuPane left = getLeft();
    TabbedMenuPane right = getRight();
    int oldLeftCount = left.getTabCount();
    boolean swapedTabs = false;

    int leftTab2;
    if (left.getTabCount() > 0) {
      leftTab2 = left.getSelectedIndex();
    } else {
      leftTab2 = -1;
    }
    int rightTab2;
    if (right.getTabCount() > 0) {
      rightTab2 = right.getSelectedIndex();
    } else {
      rightTab2 = -1;
    }
    if (oldLeftCount < tabNum) {
      // Tabs move one at a time from the front of the right pane, stopping early if the right pane
      // runs out.
      for (int i = oldLeftCount; i < tabNum && right.getTabCount() >= 1; i++) {
        Component comp = right.getComponentAt(0);
        String t = right.getTitleAt(0);
        Icon icon = right.getIconAt(0);
        Color color = right.getBackgroundAt(0);
        // The tab is removed before being added to the left, as a component can belong to only one
        // tab pane.
        right.removeTabAt(0);
        left.addTab(t, icon, comp);
        left.setBackgroundAt(i, color);
        swapedTabs = true; //Change Made to the pane.
      }
      if (leftTab2 == -1) {
        leftTab2 = left.getTabCount() - 1;
      }
      // Each moved tab came from the front of the right pane, shifting its selection down.
      rightTab2 = Math.max(0, rightTab2 - (left.getTabCount() - oldLeftCount));
      if (right.getTabCount() <= 0) {
        rightTab2 = -1;
      } else if (right.getTabCount() <= rightTab2) {
        rightTab2 = right.getTabCount() - 1;
      }
    } else if (oldLeftCount > tabNum) { //Transfers from  Left to Right.
      for (int i = oldLeftCount - 1; i >= tabNum; i--) {

        int last = left.getTabCount() - 1;
        if (last < 0) {
          break;
        }
        Component comp = left.getComponentAt(last);
        String t = left.getTitleAt(last);
        Icon icon = left.getIconAt(last);
        Color color = left.getBackgroundAt(last);
        left.removeTabAt(last);
        // Inserting at position 0 keeps the original order, since the last left tab is moved
        // first.
        right.insertTab(t, icon, comp, t, 0);
        right.setBackgroundAt(0, color);
        swapedTabs = true; //Change Made to the pane.
      }

      if (rightTab2 == -1) {
        rightTab2 = right.getTabCount() - 1;
      } else {
        // Each moved tab lands in front of the right selection, shifting it by the number moved.
        rightTab2 += (oldLeftCount - tabNum);
      }
      if (left.getTabCount() <= 0) {
        leftTab2 = -1;
      } else if (left.getTabCount() <= leftTab2) {
        leftTab2 = left.getTabCount() - 1;
      }
    }

    if (swapedTabs) { // Need to update the current tabbed Menus.
      // Clearing first makes the following selection fire a change even when the index is
      // unchanged.
      right.setSelectedIndex(-1);
      if (rightTab2 >= 0) {
        right.setSelectedIndex(rightTab2);
      }

      left.setSelectedIndex(-1);
      if (leftTab2 >= 0) {
        left.setSelectedIndex(leftTab2);
      }
    }
    revalidate();
    repaint();
  } //doTabSplit()


  /**
   * Walks each pane's tab bounds until getBoundsAt throws past the last tab, then falls through to
   * the next pane or to the last tab.
   */
  private int getTabAtX(int x) {
    int tab = 0;

    try {
      TabbedMenuPane left = getLeft();
      int x2 = x - left.getLocation().x;
      while (true) {
        Rectangle r = left.getBoundsAt(tab);
        if (x2 >= r.x && x2 < r.x + r.width) {
          return tab;
        }
        tab++;
      }
    } catch (Exception e) {
    }

    try {
      tab = 0;
      TabbedMenuPane right = getRight();
      int x2 = x - right.getLocation().x;
      while (true) {
        Rectangle r = right.getBoundsAt(tab);
        if (x2 >= r.x && x2 < r.x + r.width) {
          return getLeft().getTabCount() + tab;
        }
        tab++;
      }
    } catch (Exception e) {
    }

    // had trouble.. return last tab.
    return getTabCount() - 1;
  }
}
