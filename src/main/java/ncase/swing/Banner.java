/*
 * Draws a background fill, an optional icon and an optional text label on top. ImageIcons are
 * stretched to the component's width at their own aspect ratio, while other icons are drawn at
 * natural size from the top-left corner. The preferred size comes from the icon when it has a
 * positive width, and otherwise is 512 wide with a configurable height; the minimum size equals
 * it.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * A JComponent which can display a single textual label and optional Icon.  
 */
public class Banner extends JComponent {

  protected String label;
  protected Icon icon;
  private int preferredHeight=0;

  public Banner(String label, Icon icon)	{
    this.label = label;
    this.icon = icon;
    setOpaque( true);
  }

  public Banner(  Icon icon) {
    this( null, icon);
  }

  public Banner(  String label)
  {
    this( label, null);
  }

  public Banner() {
    this( null, null);
  }

	public void setBanner(String label, Icon icon) {
    this.label = label;
    this.icon = icon;
    repaint();
  }

  /**
   * Used only when there is no icon of positive width; zero or negative falls back to 30.
   */
  public void setPreferredHeight( int preferredHeight) {
    this.preferredHeight = preferredHeight;
  }

  public void paint( Graphics g)
  {
    // Fills the whole area itself, since the constructor declares the component opaque.
    g.setColor( getBackground());
    g.fillRect( 0, 0, getSize().width, getSize().height);
    super.paint( g);

    if (icon != null) {
      if (icon instanceof ImageIcon) {
        try {
          ImageIcon ii = (ImageIcon) icon;
          Image i = ((ImageIcon) icon).getImage();
          // Needs a loaded image with positive width and height before scaling; any exception is
          // swallowed, so the label still draws.
          if (i != null && 
              i.getWidth( null) > 0 &&
              ii.getIconHeight() > 0) {
            Dimension d = getSize();
            // Keeps the aspect ratio at full width: a 100x50 image in a 300-wide banner draws
            // 300x150, clipped if the banner is shorter.
            int th = (ii.getIconHeight() * d.width) / ii.getIconWidth();
            g.drawImage( i, 0, 0, d.width, th, null);
          }
        } catch (Exception e) {}
      } else {
        icon.paintIcon( this, g, 0, 0);
      }
    }
    if (label != null) {
      g.setColor( getForeground());
      // The label baseline sits 2 pixels above the bottom, drawn over any icon.
      g.drawString( label, 2, getSize().height - 2);
    }
  }

  public void print( Graphics g) {
    paint( g);
  }

  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  public Dimension getPreferredSize() {
    // An icon with positive width dictates the size and overrides preferredHeight.
    if (icon != null) {
        try {
            if (icon.getIconWidth() > 0)
                return new Dimension( icon.getIconWidth(), icon.getIconHeight());
        } catch (Exception e) {}
    }
    if (preferredHeight > 0)
      return new Dimension( 512, preferredHeight);
    else
      return new Dimension( 512, 30);
  }

}
