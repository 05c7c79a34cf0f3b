package ncase.util;

import javax.swing.JMenu;

/**
 * Because of many possible applications, only those components which
 * can generate a popup menu will be able to send popup menu items to 
 * a component. This interface is used to define this.
 */

public interface SendToListener
{
	/**
	 * The implementing class should return the SendTo JMenu
	 * specific to the DataFiles that have been passed in.
	 *
	 * @param source The source component which initiated this call
	 * @param files The array of files to pass to whatever consumes them
	 */
	
	public JMenu getSendToMenu(Object source, DataFile[] files);
}
