package ncase.swing;

import java.awt.Component;

/**
 Interface for a listener of when pages are added/removed to/from a display pane.
*/
public interface DisplayPageListener {
  /// added new tab
  public void dataLoaded(Component dataset);

  /// updated dataset
  public void dataUpdated(Component dataset);

  /// removed tab
  public void pageRemoved(Component dataset);
}
