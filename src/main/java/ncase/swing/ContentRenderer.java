/*
 * Defines what pageable report content must supply: a component that renders it, its size, title,
 * data set and update handling, and a link to a parent report. It also gives per-page access to
 * headers, report text, data, selections and images, with getNumPages bounding the page indexes.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.Hdr;

/**
 * Minimal methods for content that can be rendered and paged.
 */
public interface ContentRenderer {

  public void dispose();

  public void addDisplayPageListener (DisplayPageListener l);

  /**
   * Get main renderer.
   */
  public Component getRenderer();

  /**
   * Get size of rendered content.
   */
  public Dimension getRenderedSize();

  public void setDataSet (Vector dataSet);

  public void dataUpdate (DataFileEvent e);

  public void setParentReport (Object parentReport);
  public Object getParentReport();

  public String getTitle (boolean withDetail);

  public void setTitle (String title);

  public DataFile getTvData (int pid);
  public TvContainer getTv ();

  public boolean getIsOneStudy();

  public int getNumPages();

  public Hdr getPageHeader (int pageIndex);
  public String getPageReport (int pageIndex, String reportText);

  public Object getPageData (int pageIndex);
  public Object getSelectedSubset (int pageIndex);
  /**
   * The boolean flags choose which parts go into the page image. The return type is Object, so its
   * form is left to each implementation.
   */
  public Object getPageImage (int pageIndex, boolean header, boolean details,
			      boolean trends, boolean overlays, boolean clips,
			      int offspringIndex, int offspringSize);

}
