package com.jaltetia.client.report.datainput.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JPanel;

/**
 * A panel holding a group of buttons laid out in rows of mCols columns; its
 * value is the action command of the selected button.
 */
public class ButtonGroupField extends JPanel {

  private ButtonGroup mGroup;

  /**
   * The number of buttons per row. Both doLayout and getPreferredSize skip all work when it is not
   * positive.
   */
  private int mCols = 2;

  public ButtonGroupField() {
    mGroup = new ButtonGroup();
  }

  public ButtonGroup getButtonGroup() {
    return mGroup;
  }

  private void update() {
    // The layout manager is replaced on each add or remove, but doLayout is overridden, so
    // positions come from doLayout rather than from this GridLayout.
    GridLayout layout = new GridLayout(mGroup.getButtonCount(), 1);
    layout.setVgap(0);
    setLayout(layout);
  }

  /**
   * Places the buttons row by row, mCols per row, each at its preferred size.
   */
  public void doLayout() {
    if (mCols > 0) {
      Enumeration i = mGroup.getElements();
      int y = 0;
      int rh = 0;
      while (i.hasMoreElements()) {
        int x = 0;
        // Each row is as tall as its tallest button. With mCols 2 and buttons of heights 20 and
        // 24, the row is 24 high and the next row starts at y 24.
        rh = 0;
        // The last row may be only partly filled when the button count is not a multiple of mCols.
        for (int col = 1; col <= mCols; col++) {
          if (i.hasMoreElements()) {
            AbstractButton b = (AbstractButton) i.nextElement();
            rh = Math.max(rh, b.getPreferredSize().height);
            b.setLocation(x, y);
            b.setSize(b.getPreferredSize());
            x += b.getPreferredSize().width;
          }
        }
        y += rh;
      }
    }
  }

  /**
   * The widest row and the sum of the row heights, using the same layout as
   * doLayout().
   * 
   * @return the preferred size, or null if mCols is not positive
   */
  public Dimension getPreferredSize() {
    if (mCols > 0) {
      int w = 0;
      int h = 0;
      int rw = 0;
      int rh = 0;
      int rm = 0;
      Enumeration i = mGroup.getElements();
      while (i.hasMoreElements()) {
        rw = 0;
        rh = 0;
        for (int col = 1; col <= mCols; col++) {

          if (i.hasMoreElements()) {
            AbstractButton b = (AbstractButton) i.nextElement();
            // With mCols 2 and buttons of width 50, 60 and 40, the rows are 110 and 40 wide, so w
            // is 110.
            rw = rw + b.getPreferredSize().width;
            rh = Math.max(rh, b.getPreferredSize().height);
          }
        }
        w = Math.max(w, rw);
        h = h + rh;
        rh = rw = 0;
        rm = 0;
      }
      return new Dimension(w, h);
    }
    // Callers such as getMinimumSize also receive null in this case.
    return null;
  }

  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  public String toString() {
    return getValue();
  }

  void add(AbstractButton b) {
    mGroup.add(b);
    // This calls super.addImpl directly, because calling this class's addImpl would recurse back
    // into add.
    super.addImpl(b, null, -1);
    update();
  }

  /**
   * Only AbstractButtons may be added; they also join the button group.
   * 
   * @param comp the component to add
   * @param constraints ignored
   * @param index ignored
   */
  protected void addImpl(Component comp, Object constraints, int index) {
    // Every add(Component) route in Container ends here, so non-button components are rejected
    // with an exception.
    if (comp instanceof AbstractButton) {
      add((AbstractButton) comp);
    } else {
      throw new UnsupportedOperationException(
          "Cannot add arbritrary components to this container. Use public void add(AbstractButton) instead.");
    }
  }

  void remove(AbstractButton b) {
    mGroup.remove(b);
    super.remove(b);
    update();
  }

  public Enumeration getElements() {
    return mGroup.getElements();
  }

  public ButtonModel getSelection() {
    return mGroup.getSelection();
  }

  void setSelected(ButtonModel m, boolean b) {
    mGroup.setSelected(m, b);
  }

  boolean isSelected(ButtonModel m) {
    return mGroup.isSelected(m);
  }

  int getButtonCount() {
    return mGroup.getButtonCount();
  }

  /**
   * The action command of the selected button.
   * 
   * @return the action command, or "" if nothing is selected
   */
  public String getValue() {
    ButtonModel selection = mGroup.getSelection();
    if (null == selection) {
      // An empty string rather than null means "no selection", matching the emptiness check used
      // by the monitored fields.
      return "";
    } else {
      Enumeration buttons = mGroup.getElements();
      while (buttons.hasMoreElements()) {
        AbstractButton button = (AbstractButton) buttons.nextElement();
        if (button.getModel() == selection) {
          return button.getActionCommand();
        }
      }
      return selection.getActionCommand();
    }
  }

  /**
   * Selects the button whose action command equals the passed value.
   * 
   * @param value the action command to select
   */
  public void setValue(String value) {
    Enumeration buttons = mGroup.getElements();
    while (buttons.hasMoreElements()) {
      AbstractButton button = (AbstractButton) buttons.nextElement();
      // This throws if a button has a null action command. Selecting a match deselects the others
      // through the group. If no button matches, the current selection is left unchanged.
      if (button.getActionCommand().equals(value)) {
        button.setSelected(true);
      }
    }
  }
}
