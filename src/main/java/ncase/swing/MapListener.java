package ncase.swing;

/**
 * Consume the locations of known mappings; the source
 * is likely to be some MapDisplay component.
 *
 */
public interface MapListener {
  /**
   * Called when the source has no location to display
   * but has the image ready.
   */
  public void updateMap( Object source );

  /**
   * Called when the source has been updated and
   * a location is visible, given as fractions of the
   * map's width and height.
   */
  public void locationVisible( Object source, double x, double y );

}
