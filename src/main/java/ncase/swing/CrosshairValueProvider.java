package ncase.swing;

/**
 * Crosshair orientation events for a value provider.
 *
 **/

public interface CrosshairValueProvider {
  /**
   * Coordinates are fractions 0..1; the array is drawn one string per line, and null means no
   * value text.
   */
  public String[] getValuesFor(Object c, double x, double y);
}
