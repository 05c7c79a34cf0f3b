package ncase.swing;

import javax.swing.JComponent;

/**
 * Interface defining a method to cause an area to be repainted, typically
 * called when data has changed.  It is similar to the standard repaint() call
 * in Component, but has an additional variant which allows partial invalidation
 * of the component.
 */
public interface Repaintable {

  /**
   * Cause a repaint of this interface.
   */
  public void repaint();

  /**
   * Cause a repaint of the specified component.
   */
  public void repaint( JComponent o );

}
