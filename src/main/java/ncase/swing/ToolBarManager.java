package ncase.swing;

import javax.swing.JMenu;

/**
 * Groups the administration functions offered through
 * the tool bar and the Tools menu.
 */
public interface ToolBarManager {

	/**
	 * Return the Tools menu.
	 */
	public JMenu getToolsMenu();
	
}
