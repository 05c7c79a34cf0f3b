package ncase.swing;

/**
 * Crosshair events minus AWT.
 *
 **/

public interface CrosshairListener {
  /**
   * Called on release, on every step, and while dragging if continuous; exceptions are logged and
   * do not stop other listeners.
   */
  public void crosshairUpdate(CrosshairEvent e);
}
