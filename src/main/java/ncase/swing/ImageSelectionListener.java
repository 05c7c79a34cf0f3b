package ncase.swing;

import java.util.Vector;

/**
 *Notified when the selection of images changes.
 */
public interface ImageSelectionListener{


  /**
   * selection holds the items chosen at the time of the change.
   */
  public void selectionChanged(Object source,Vector selection);


}
