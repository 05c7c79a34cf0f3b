package ncase.tree;

/**
 * Receives notifications when a column's width, position or order changes.
 */
public interface ColumnChangeListener {
  /**
   * Width is the column's new width.
   */
  public void columnWidthChanged(Object source, Object key, int width);
  public void columnSwapped(Object source, Object key, int direction, int distance);
  /**
   * Run gives the ordering applied to the column.
   */
  public void columnOrdered(Object source, Object key, int run);
}
