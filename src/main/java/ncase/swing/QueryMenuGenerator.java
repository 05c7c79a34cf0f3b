/*
 * Supplies a popup menu given a query tree and x, y coordinates.
 */
package ncase.swing;

import javax.swing.JPopupMenu;
import javax.swing.JTree;

public interface QueryMenuGenerator {
        public abstract JPopupMenu makeMenu(JTree queryTree, int x, int y);
}
