package reporting.swing.pregenerated;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A small component which will render a small clickable "option
 * menu" on its display.
 */
public class PregenMenu extends JComponent implements MouseListener, ActionListener
{
  /**
   * Options come from files found under the template root for the scan type and the lower-cased
   * listener title.
   */
  private String mScanType;
  private PregenReportHandler mP;
  private String[] mOptions;
  private PregeneratedDataListener mCallback;
  
  public PregenMenu(PregeneratedDataListener cb)
  {
    mP = new PregenReportHandler();
    mCallback = cb;
    addMouseListener(this);
  }
  
  public void setScanType(String scanType)
  {
    mScanType = scanType;
    // Without a listener there is no title, so no menu is shown.
    if (null != mCallback)
    {
      mOptions = mP.getOptions(mScanType, mCallback.getPregenTitle().toLowerCase());
    } else
    {
      mOptions = null;
    }
  }
  
  /* (non-Javadoc)
   * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
   */
  protected void paintComponent(Graphics g)
  {
    // Exit out if we dont have options.
    if (null == mOptions) { return; }
    
    // We want to paint an opaque component, so we construct a
    // giant menu button by finding the size of this component and
    // making a polygon that is triangular.
    int w = getWidth();
    int h = getHeight();
    
    // the rest of the drawn component is the same as our
    // background color
    g.setColor(getBackground());
    // Filling the full bounds keeps the component opaque before drawing the red triangle.
    g.fillRect(0, 0, w, h);
    
    // Draw our triangular button.
    g.setColor(Color.RED);
    Polygon triangle = new Polygon();
    triangle.addPoint(2, 2);
    triangle.addPoint(w - 2, 2);
    // The tip sits at two thirds of the height, e.g. height 12 gives y 7.
    triangle.addPoint(w / 2, (int)(h * .66));
    g.fillPolygon(triangle);
    
    // reset the color
    g.setColor(Color.BLACK);
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
   */
  public void mouseClicked(MouseEvent arg0)
  {
    if (null == mOptions) { return; }
    
    // A new menu is built on each click so it always reflects the current options.
    JPopupMenu popup = new JPopupMenu();
    
    for (int i = 0; i < mOptions.length; i++)
    {
      JMenuItem jmi = new JMenuItem(mOptions[i]);
      jmi.addActionListener(this);
      popup.add(jmi);
    }
    
    // Shown at the component's top left corner.
    popup.show(this, 0, 0);
  }
  
  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
   */
  public void mouseEntered(MouseEvent arg0) {}
  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
   */
  public void mouseExited(MouseEvent arg0) {}
  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
   */
  public void mousePressed(MouseEvent arg0) {}
  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
   */
  public void mouseReleased(MouseEvent arg0) {}
  
  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent e)
  {
    if (null != mCallback)
    {
      // The action command is the menu item's text, which is the template file name; a missing
      // file passes null to setText.
      mCallback.setText(mP.getPregenText(
          mScanType, 
          mCallback.getPregenTitle().toLowerCase(),
          e.getActionCommand()));
    }
  }

}
