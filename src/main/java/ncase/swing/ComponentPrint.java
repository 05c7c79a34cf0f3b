/*
 * Prints one Swing component or buffered image on a single page, scaled evenly to fit. The content
 * is kept in one shared field, set by a constructor or by setPrintable. The no-argument print()
 * puts this object into a one-page Book and calls checkOrientation to pick portrait or landscape
 * from the content's shape. It then shows the print dialog and, if the user confirms, runs the
 * job, which calls print(Graphics, PageFormat, int) back to draw. An edge flag, read from the
 * "Print.edges" setting and changeable through printToEdges, makes that drawing use the whole
 * paper instead of the imageable area.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JComponent;

import ncase.util.NCaseUI;
import ncase.util.PrintDriver;

public class ComponentPrint extends PrintDriver implements Printable {

  /**
   * Holds either a Component or a BufferedImage. Each method tests for BufferedImage and otherwise
   * casts to Component, so only these two types can be drawn. Null means there is nothing to
   * print.
   */
  protected Object /*Component or BufferedImage*/ component;

  /**
   * Starts from the "Print.edges" setting, with false passed as the default.
   */
  private boolean toEdges = NCaseUI.getBoolean ("Print.edges", false);

  public ComponentPrint ()
  {
  }

  public ComponentPrint (JComponent c)
  {
    component = c;
  }

  public ComponentPrint (BufferedImage bi)
  {
    component = bi;
  }

  public ComponentPrint (JComponent [] c)
  {
  }

  /**
   * Uses landscape only when the content is strictly wider than tall, so square or taller content
   * gets portrait. Leaves the format alone when no content is set.
   */
  public void checkOrientation (PageFormat pf)
  {
    if (component == null) return;
    if (component instanceof BufferedImage)
    {
      if (((BufferedImage) component).getWidth() > ((BufferedImage) component).getHeight())
	pf.setOrientation (PageFormat.LANDSCAPE);
      else
	pf.setOrientation (PageFormat.PORTRAIT);
    }
    else
    {
      if (((Component) component).getWidth() > ((Component) component).getHeight())
	pf.setOrientation (PageFormat.LANDSCAPE);
      else
	pf.setOrientation (PageFormat.PORTRAIT);
    }
  }

  /**
   * Only page 0 exists, so the job prints exactly one page, and no page when the content is null.
   */
  public int print (Graphics g, PageFormat pf, int page)
  {
    if (component == null) return NO_SUCH_PAGE;
    if (page != 0) return NO_SUCH_PAGE;

    g.setClip (0, 0, (int) pf.getWidth(), (int) pf.getHeight());

    double x = pf.getImageableX();
    double y = pf.getImageableY();

    int width = 0, height = 0; // of component
    if (component instanceof BufferedImage)
    {
      width = ((BufferedImage) component).getWidth();
      height = ((BufferedImage) component).getHeight();
    }
    else
    {
      width = ((Component) component).getWidth();
      height = ((Component) component).getHeight();
    }

    double w = pf.getImageableWidth();
    double h = pf.getImageableHeight();

    // Ignores the margins: the origin moves to the paper corner and the target size becomes the
    // whole paper.
    if (toEdges)
    {
      x = y = 0.0d;
      w = pf.getWidth();
      h = pf.getHeight();
    }

    System.out.println ("ComponentPrint "+width+","+height+" on "+w+","+h);

    // use the smaller of the two scale factors to keep "squareness"
    double factor = h / (double) height;
    AffineTransform trans;
    // For example, an 800x600 component on a 500x700 area gives h/height of about 1.167 and
    // w/width of 0.625. Since 1.167 is not smaller, both axes scale by 0.625, giving 500x375,
    // which fits the width.
    if (factor < (w / (double) width))
      trans = AffineTransform.getScaleInstance (factor, factor);
    else
      trans = AffineTransform.getScaleInstance (w / (double) width, w / (double) width);

    // Concatenating the scale onto the translation scales content coordinates first and then
    // shifts them to (x, y). The content's origin therefore lands at the margin corner, or at the
    // paper corner in edge mode.
    AffineTransform ptrans = AffineTransform.getTranslateInstance (x, y);
    ptrans.concatenate (trans);

    RenderingHints rh;

    if (g instanceof Graphics2D)
    {
      ((Graphics2D) g).transform (ptrans);
      // The quality hints with bilinear interpolation are set only for images drawn through a
      // Graphics2D. Components are drawn with the hints already in place.
      if (component instanceof BufferedImage)
      {
	rh = new RenderingHints (RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	rh.put (RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
	rh.put (RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	rh.put (RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	rh.put (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	rh.put (RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
	((Graphics2D) g).setRenderingHints (rh);
	System.out.println ("Print hints = "+rh);
      }
    }

    // Drawing at 0,0 relies on the transform above for both placement and size.
    if (component instanceof BufferedImage)
      g.drawImage ((BufferedImage) component, 0, 0, null);
    else
      ((Component) component).printAll (g);

    return PAGE_EXISTS;
  }

  public void setPrintable (JComponent c)
  {
    component = c;
  }

  public void setPrintable (BufferedImage bi)
  {
    component = bi;
  }

  public void print ()
  {
    PrinterJob pj = PrinterJob.getPrinterJob();
    Book book = new Book();
    PageFormat pf = pj.defaultPage();
    book.append (this, pf);
    pj.setPageable (book);
    checkOrientation (pf);
    if (pj.printDialog())
    {
      try { pj.print(); }
      catch (PrinterException e) { e.printStackTrace(); }
    }
  }

  /**
   * Overrides the setting read at construction and is used the next time a page is drawn.
   */
  public void printToEdges (boolean toEdges)
  {
    this.toEdges = toEdges;
  }

}
