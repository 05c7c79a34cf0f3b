/*
 * Holds one crosshair state: a plane code, a position and size as fractions, and a separate
 * normalized position. The normalized position starts equal to x and y and can be overridden with
 * setNormalizedXY. invertX and invertY change the event in place, so every listener that shares
 * one event sees the change.
 */
package ncase.swing;

/**
 * Crosshair orientation events.
 *
 * @see ncase.swing.CrosshairListener
 **/

public class CrosshairEvent {

  /**
   * Crosshair passes its plane field through unchanged, with no check against these codes.
   */
  public static final int REF_PLANE = 0;
  public static final int AXIAL_PLANE = 1;
  public static final int COR_PLANE = 2;
  public static final int SAG_PLANE = 3;
  public static final int OBLIQUE = 4;

  /**
   * Plane (prefer axial, coronal, sagittal)
   **/

  private int plane;

  /**
   * Normalized coords (0-1)
   **/

  private double x, y;
  /**
   * Kept apart from x and y, so inverting or overriding one pair leaves the other as it was.
   */
  private double nx, ny;

  /**
   * Normalized width and height (0-1)
   **/

  private double w, h;

  /**
   * Source object
   **/

  private Object src;
  /**
   * Stays null until setOwner is called; the constructor does not set it.
   */
  private Object owner;

  public CrosshairEvent(Object src,
                        int plane,
                        double x, double y,
                        double w, double h) {
    this.src = src;
    this.plane = plane;
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    nx = x;
    ny = y;
  }

  public int getPlane() {
    return plane;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getNormalizedX() {
    return nx;
  }

  public double getNormalizedY() {
    return ny;
  }

  public double getWidth() {
    return w;
  }

  public double getHeight() {
    return h;
  }

  public Object getSource() {
    return src;
  }

  public void setOwner(Object parent) {
    owner = parent;
  }

  public Object getOwner() {
    return owner;
  }

  public void setNormalizedXY(double x, double y) {
    nx = x;
    ny = y;
  }

  /**
   * Mirrors the position and negates the width, so the second edge also mirrors: x=0.25 and w=0.5
   * become x=0.75 and w=-0.5, and the edge moves from 0.75 to 0.25.
   */
  public void invertX() {
    this.x = 1 - x;
    this.w = 0 - w;
  }

  public void invertY() {
    this.y = 1 - y;
    this.h = 0 - h;
  }
}
