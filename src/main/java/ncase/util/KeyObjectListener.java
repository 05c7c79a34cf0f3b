package ncase.util;

/**
 * <P>A KeyObjectListener keeps track of changes in selected Objects
 * so that a user of this interface can respond to the current selection.
 */
public interface KeyObjectListener {
  /**
   * Called with the source of the change and the DataFiles currently selected as key objects.
   */
  public void keyObjectsSelected(java.lang.Object source, DataFile[] keyObjects);
}
