package ncase.swing;

import java.util.Vector;

/** Allows an application to listen to changes in the tree view's
 * selections in the side bar.
 */
public interface SideBarTvListener {
        /**
         * geneNames holds the names selected in the tree view. This is called after each change.
         */
        public void sideBarTvSelectionChanged(Object source, Vector geneNames);
}
