/*
 * Declares a mask, named by an ID, that works on byte buffers.
 */
package ncase.swing;

public interface Mask {

  public String getMaskID();

  public void mask ( byte[] buffer, int width, int height );

  public void or ( byte[] buffer, int x, int y );

}
