package ncase.swing;

import javax.swing.event.ChangeEvent;

public interface TabbedMenuPaneListener {

	/**
	 * Fired by a JTabbedPane associated with this
	 */
	 public void stateChanged(Object source, ChangeEvent ev);
	 
}
