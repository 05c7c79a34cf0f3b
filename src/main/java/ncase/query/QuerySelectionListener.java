package ncase.query;

import java.util.Vector;

/**
 * QuerySelectionListener is notified whenever a query list is enumerated or selected
 *
 */
public interface QuerySelectionListener {
    /**
     * Called when the selection moves within a query list.
     */
    void selectionChanged(Object selected, Vector treePath);
    /**
     * Called when a selected entry is chosen, with its tree path.
     */
    void selectionChosen(Object selected, Vector treePath);

}
