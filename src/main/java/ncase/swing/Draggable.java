package ncase.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;

/**
 A draggable anchor component, identified by an id and holding
 a pair of fractional coordinates.
*/
public class Draggable extends JComponent {
  public static final int SIZE = 12;
  public static final Dimension FOCUS_SIZE = new Dimension(SIZE, SIZE);

  private String id;
  /**
   * Fractional coordinates kept as given and returned by getFX and getFY; this class does not use
   * them to place itself.
   */
  private double x, y;
  private int originx, originy;
  private boolean highlight;
  private boolean selectable;
  private boolean isLabel;

  //Constructs a new Draggable.
  public Draggable(String id, double nx, double ny) {
    this.id = id;
    x = nx;
    y = ny;
    highlight = false;
    setLayout(null);
    setOpaque(true);
    setBackground(Color.red);
  }

  /**
   Sets the origin anchor point.
   */
  public void setOrigin(double ox, double oy) {
    this.x = ox;
    this.y = oy;
  }

  public Dimension getPreferredSize() {
    return FOCUS_SIZE;
  }

  /**
   Marks this anchor point as the label anchor for a roi.
   Simply sets a boolean flag so that users of this anchor
   can treat this place specially.
   */
  public void setLabelAnchor(boolean b) {
    isLabel = b;
  }

  /**
   Returns true if this is for a label anchor.
   */
  public boolean isLabelAnchor() {
    return isLabel;
  }

  /**
   Returns a string representation of this anchor.
  */
  public String toString() {
    return "Draggable[" + id + "," + x + "," + y + "]";
  }

  /**
   Paints draggable.
   */
  public void paint(Graphics gr) {
    // nothing to paint unless highlighted or selectable
    if (!highlight && !selectable) {
      // Without highlight or selectable the anchor stays invisible, though it still takes its
      // bounds.
      return;
    }

    gr.setColor(getBackground());
    Dimension size = getSize();

    // draw stretched corner
    if ("tl".equals(id)) {
      gr.drawLine(0, 0, size.width - 1, 0);
      gr.drawLine(2, 2, size.width - 1, 2);
      gr.drawLine(0, 0, 0, size.height - 1);
      gr.drawLine(2, 2, 2, size.height - 1);
    } else if ("bl".equals(id)) {
      gr.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
      gr.drawLine(2, size.height - 3, size.width - 1, size.height - 3);
      gr.drawLine(0, 0, 0, size.height - 1);
      gr.drawLine(2, 0, 2, size.height - 3);
    } else if ("tr".equals(id)) {
      gr.drawLine(0, 0, size.width - 1, 0);
      gr.drawLine(0, 2, size.width - 3, 2);
      gr.drawLine(size.width - 1, 0, size.width - 1, size.height - 1);
      gr.drawLine(size.width - 3, 2, size.width - 3, size.height - 1);
    } else if ("br".equals(id)) {
      gr.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
      gr.drawLine(0, size.height - 3, size.width - 3, size.height - 3);
      gr.drawLine(size.width - 1, 0, size.width - 1, size.height - 1);
      gr.drawLine(size.width - 3, 0, size.width - 3, size.height - 3);
    } else if (highlight) {
      // draw filled circle if focus, otherwise a filled square
      if ("focus".equals(id)) {
        // Widths are reduced by one so the shape stays inside the clip at its right and bottom
        // edges.
        gr.fillArc(0, 0, size.width - 1, size.height - 1, 0, 360);
      } else {
        gr.fillRect(0, 0, size.width - 1, size.height - 1);
      }
    } else {
      // draw cross if focus, and an empty circle
      if ("focus".equals(id)) {
        gr.drawLine(size.width / 2, 0, size.width / 2, size.height - 1);
        gr.drawLine(0, size.height / 2, size.width - 1, size.height / 2);
      }
      gr.drawArc(0, 0, size.width - 1, size.height - 1, 0, 360);
    }
  }

  /**
   Sets draggable as selectable.
   If selectable, draggable will be painted.
   */
  public void setSelectable(boolean b) {
    selectable = b;
    repaint();
  }

  /**
   * Set origin of where draggable is dragged.
   */
  public void setDragOrigin(int ox, int oy) {
    this.originx = ox;
    this.originy = oy;
  }

  /**
    Returns x coordinate.
   */
  public double getFX() {
    return x;
  }

  /**
   Returns y coordinate.
   */
  public double getFY() {
    return y;
  }

  /**
   returns the origin
  */
  public Point getDragOrigin() {
    return new Point(originx, originy);
  }

  /**
   Sets draggable as selected.
   If selected, draggable will highlight itself and change to move cursor.
   */
  public void setSelected(boolean b) {
    if (b) {
      // The move cursor signals a selected anchor can be dragged; deselecting restores the
      // default.
      setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    } else {
      setCursor(Cursor.getDefaultCursor());
    }
    highlight = b;
    repaint();
  }

  /**
    Returns handle ID
  */
  public String getID() {
    return id;
  }
}
