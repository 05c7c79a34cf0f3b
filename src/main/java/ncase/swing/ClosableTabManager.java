package ncase.swing;

/**
 * Interface for closing tabs by index.
 */
public interface ClosableTabManager
{
  /**
   * queries if that index is allowed to be closed.
   */
  public boolean isClosable(int index);

  /**
   * Causes the program to close the component at this index.
   */
  public void closeTab(int index);
}
