package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 Draws the visual summary of a dragging area.
 Users may choose one of two styles: SINGLE_AREA and MULTI_AREA.
 A single area is painted as a plain filled area.
 A multi-area is painted as multiple regions with a route between them.
 */
public class DragArea extends JComponent {
  public static final int SINGLE_AREA = 0;
  public static final int MULTI_AREA = 1;

  // translucent pastel colors for the regions of a multi-area.
  private static final Color BLUE = new Color(200, 200, 255, 128);
  private static final Color RED = new Color(255, 200, 200, 128);

  private int style = SINGLE_AREA;

  /**
   Sets the style of the drag component.
   Acceptable styles are SINGLE_AREA and MULTI_AREA.
   */
  public void setStyle(int style) {
    this.style = style;
  }

  public void paint(Graphics gr) {
    Dimension size = getSize();
    if (style == MULTI_AREA) {
      int w2 = size.width / 2;
      int h2 = size.height / 2;
      // With a 200x100 area, w2 is 100 and h2 is 50, giving offsets of 10 and 12 and regions of
      // 80x26.
      int xo = w2 / 10;
      int yo = h2 / 4;

      gr.setColor(BLUE);
      gr.fillRect(xo, yo, w2 - 2 * xo, h2 - 2 * yo);
      gr.setColor(RED);
      // The second region sits in the bottom-right quadrant, mirrored from the first in the
      // top-left.
      gr.fillRect(w2 + xo, h2 + yo, w2 - 2 * xo, h2 - 2 * yo);
      gr.setColor(Color.black);

      // draw a route showing dragging across quadrants.
      gr.drawLine(w2 / 2, yo + (h2 - 2 * yo), w2 / 2, size.height / 2);
      gr.drawLine(w2 / 2, size.height / 2, w2 + w2 / 2, size.height / 2);
      gr.drawLine(w2 + w2 / 2, size.height / 2, w2 + w2 / 2, h2 + yo);

      // draw border.
      gr.setColor(getBackground());
      // The border uses the background colour, so it only shows when that differs from what lies
      // beneath.
      gr.drawRoundRect(0, 0, size.width - 1, size.height - 1, 8, 8);
    } else {
      gr.setColor(getBackground());
      gr.fillRect(0, 0, size.width, size.height);
    }
  }
}
