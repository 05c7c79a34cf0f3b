package ncase.tree;

import javax.swing.JPopupMenu;

/**
 * Used by popup menus to get a menu by name.
 */
public interface MenuSource {
  /**
   * Name selects which popup menu to return.
   */
  public JPopupMenu getMenu(String name);
}
