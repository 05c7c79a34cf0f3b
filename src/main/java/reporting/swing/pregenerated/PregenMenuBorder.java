/*
 * Paints a titled line border. The title is drawn in bold at the top, over a gap cleared in a line
 * border that starts half a title line down. The insets reserve one title line plus two pixels on
 * top and 5 pixels on the other sides. Helper methods report a box one font height wide, placed at
 * x 5 just left of the title gap, and the inner area.
 */
package reporting.swing.pregenerated;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;

import javax.swing.border.AbstractBorder;
import javax.swing.border.LineBorder;

public class PregenMenuBorder extends AbstractBorder
{
  private LineBorder mLb;
  private String mTitle;
  private Color mColor;
  
  public PregenMenuBorder(String title)
  {
    this(title, Color.BLACK);
  }
  
  public PregenMenuBorder(String title, Color c)
  {
    super();
    mColor = c;
    mLb = new LineBorder(c);
    mTitle = title;
  }
  
  public Dimension getPregenMenuSize(Component comp)
  {
    FontMetrics fm;
    Font f = comp.getFont().deriveFont(Font.BOLD);
    fm = comp.getFontMetrics(f);

    int height = fm.getHeight();
    // The width is the bold line height and the height is its ascent.
    return new Dimension(height, fm.getAscent());
  }
  
  public Point getPregenMenuLocation(Component comp)
  {
    int height = comp.getFontMetrics(comp.getFont().deriveFont(Font.BOLD)).getHeight();
    return new Point(5, 2);
  }


  /* (non-Javadoc)
   * @see javax.swing.border.Border#getBorderInsets(java.awt.Component, java.awt.Insets)
   */
  public Insets getBorderInsets(Component comp, Insets insets)
  {
    FontMetrics fm = comp.getFontMetrics(comp.getFont().deriveFont(Font.BOLD));
    insets.top = fm.getHeight() + 2;
    insets.left = 5;
    insets.bottom = 5;
    insets.right = 5;
    return insets;
  }

  /* (non-Javadoc)
   * @see javax.swing.border.Border#getBorderInsets(java.awt.Component)
   */
  public Insets getBorderInsets(Component c)
  {
    Insets insets = new Insets(0, 0, 0, 0);
    return getBorderInsets(c, insets);
  }
  
  public Rectangle getInteriorRectangle(Component c, int x, int y, int width, int height)
  {
    FontMetrics fm = c.getFontMetrics(c.getFont().deriveFont(Font.BOLD));
    int fontHeight = fm.getHeight();
    // For example, a bold font height of 16 at origin (0,0) with size 200x100 gives (5, 32, 190,
    // 79).
    return new Rectangle(
        x + 5,
        y + (fontHeight * 2),
        width - 10,
        height - fontHeight - 5
        );
  }

  /* (non-Javadoc)
   * @see javax.swing.border.Border#isBorderOpaque()
   */
  public boolean isBorderOpaque() { return false; }

  /* (non-Javadoc)
   * @see javax.swing.border.Border#paintBorder(java.awt.Component, java.awt.Graphics, int, int, int, int)
   */
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Font f = c.getFont().deriveFont(Font.BOLD);
    // g is left with the bold font, and at the end with mColor as its colour.
    g.setFont(f);
    FontMetrics fm = c.getFontMetrics(f);
    LineMetrics lm = fm.getLineMetrics(mTitle, g);
    int fontHeight = (int)lm.getHeight();
    
    // Build the border itself.
    int stringWidth = fm.stringWidth(mTitle);
    // For example, a title line height of 16 and a title width of 60 give a line border starting
    // at y+8, a cleared gap at x 22 that is 62 wide and 16 high, and the title drawn from x 23 on
    // its ascent.
    mLb.paintBorder(c, g, x + 2, y + fontHeight / 2, width - 4, height - 2 - fontHeight / 2);
    
    // Paint out the area for text
    g.setColor(c.getBackground());
    g.fillRect(fontHeight + 6, 0, stringWidth + 2, fontHeight);
    
    // Paint the text
    g.setColor(mColor);
    g.drawString(mTitle, fontHeight + 7, (int)lm.getAscent());
    
  }

}
