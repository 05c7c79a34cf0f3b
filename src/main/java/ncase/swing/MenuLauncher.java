package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.BevelBorder;

/**
 * General purpose low-resource menu launcher.
 * No images overlapping - just a triangle with a background
 * on request.
 *
 */
public class MenuLauncher extends JComponent{

  private boolean isButton;

  private Icon triangle;
  private Icon bg = null;

  private Point offset = null;

  public MenuLauncher() {
    this( true );
  }

  /**
   * Set whether or not this widget is a `button'
   * (in which case some simple border goodness is added)
   */
  public MenuLauncher ( boolean isButton ) {
    this.isButton = isButton;
    triangle = new PullDownMenuIcon();
    if ( isButton )
      setBorder( BorderFactory.createBevelBorder( BevelBorder.RAISED ) );
  }

  /**
   * Set a background which should be painted before
   * the menu triangle.
   *
   * @param bg background icon
   * @param x, y position of the triangle
   */
  public void setTargetBgIcon( Icon bg, int x, int y ) {
    this.bg = bg;
    offset = new Point(x,y);
  }

  public void paint ( Graphics g ) {

    Dimension d= getSize();
    g.setColor( getBackground() );
    g.fillRect (0,0,d.width,d.height);

    if ( bg != null )
      bg.paintIcon( this, g, 0, 0 );

    // The border is painted by hand because paint() is overridden and skips the normal border
    // painting.
    if ( isButton )
      getBorder().paintBorder( this,g,0,0,d.width,d.height );

    // The triangle is left out when it does not fit the component.
    if ( d.width < triangle.getIconWidth() ||
         d.height < triangle.getIconHeight() )
      return;

    // With no offset set, the triangle is centred in the component.
    if ( offset == null ) {
      triangle.paintIcon ( this, g,
                           (d.width - triangle.getIconWidth()) / 2,
                           (d.height - triangle.getIconHeight()) / 2  );
    } else {
      triangle.paintIcon ( this, g, offset.x, offset.y );
    }

  }

}
