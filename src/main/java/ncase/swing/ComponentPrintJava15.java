/*
 * Prints the same content as its parent, but also passes the chosen orientation to the print
 * dialog and the print job through a print request attribute set, so both start out matching the
 * content's shape.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;

/**
 * Variant of ComponentPrint that passes print request attributes
 * (orientation) to the print dialog and the print job.
 */
public class ComponentPrintJava15 extends ComponentPrint {

  public ComponentPrintJava15 ()
  {
  }

  /**
   * Uses the parent's rule, where strictly wider content is landscape, but records the result both
   * in the PageFormat and in the caller's attribute set. print() below calls this overload, not
   * the inherited one.
   */
  public void checkOrientation (PageFormat pf, HashPrintRequestAttributeSet patts)
  {
    if (component == null) return;
    if (component instanceof BufferedImage)
    {
      if (((BufferedImage) component).getWidth() > ((BufferedImage) component).getHeight())
      {
	pf.setOrientation (PageFormat.LANDSCAPE);
	patts.add (OrientationRequested.LANDSCAPE);
      }
      else
      {
	pf.setOrientation (PageFormat.PORTRAIT);
	patts.add (OrientationRequested.PORTRAIT);
      }
    }
    else
    {
      if (((Component) component).getWidth() > ((Component) component).getHeight())
      {
	pf.setOrientation (PageFormat.LANDSCAPE);
	patts.add (OrientationRequested.LANDSCAPE);
      }
      else
      {
	pf.setOrientation (PageFormat.PORTRAIT);
	patts.add (OrientationRequested.PORTRAIT);
      }
    }
  }

  public void print ()
  {
    // Unlike the parent, returns before any printer job or dialog is created when no content is
    // set.
    if (component == null) return;
    PrinterJob pj = PrinterJob.getPrinterJob();
    Book book = new Book();
    PageFormat pf = pj.defaultPage();
    book.append (this, pf);
    pj.setPageable (book);
    HashPrintRequestAttributeSet patts = new HashPrintRequestAttributeSet();
    checkOrientation (pf, patts);
    // The same attribute set goes to the dialog and to the job, so choices the dialog writes back
    // into patts are the ones the job prints with.
    if (pj.printDialog(patts))
    {
      try { pj.print(patts); }
      catch (PrinterException e) { e.printStackTrace(); }
    }
  }

}
