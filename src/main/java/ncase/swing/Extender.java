package ncase.swing;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 A small transparent panel that paints nothing.
 */
public class Extender extends JPanel {
  private int edge;

  /**
   * Creates and initializes a default extender.
   */
  public Extender() {
    this(0);
  }

  /**
   * Creates an extender for specified <i>orientation</i>.
   */
  public Extender(int orientation) {
    setOpaque(false);
    // An orientation of 0 makes this a top extender; every other value counts as not top.
    this.edge = orientation;
  }

  /// returns true for top, false otherwise
  public boolean isTopExtender() {
    return edge == 0;
  }

  // noop
  public void paint(Graphics g) {
  }
}
