/*
 * Receives progress updates that carry data and a completion percentage.
 */
package ncase.query;

public interface ScannerListener {
  public void filmUpdate(Object data, int percent);
}
