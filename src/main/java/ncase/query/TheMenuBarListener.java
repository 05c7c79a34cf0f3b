/*
 * Receives TheMenuBar selections: key, label, component type name, source and command.
 */
package ncase.query;

public interface TheMenuBarListener
{
	public void menuSelected(String _menuID, String _menuText, String _menuType,
			Object _source, String _command);
}
