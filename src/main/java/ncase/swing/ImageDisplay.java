package ncase.swing;

import java.awt.Image;

import ncase.util.Hdr;

/**
 *ImageDisplay interface.
 */
public interface ImageDisplay{


  /**
   * vw and vh give the viewport size used for rendering.
   */
  public Image getRendered(
      boolean allowMask, boolean allowOverlays,
      boolean allowInterp, boolean leeway,
      int vw, int vh);


  /**
   *Details of the study shown.
   */
  public Hdr getStudyDetails();

}
