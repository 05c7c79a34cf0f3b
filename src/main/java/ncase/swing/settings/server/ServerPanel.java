/*
 * A headed panel holding a tabbed pane with a single "Users" tab, whose UsersPanel is given a new
 * empty Hdr. The constructor creates the parts, places the tabs by absolute bounds, then adds
 * them.
 */
package ncase.swing.settings.server;

import javax.swing.JTabbedPane;

import ncase.swing.HeadedPanel;
import ncase.util.Hdr;

public class ServerPanel extends HeadedPanel {
	
	private static final long serialVersionUID = 1L;
	
	private JTabbedPane 		stp;
	private UsersPanel 			pnlUsers;
	private Hdr props;
	
	public ServerPanel() {
		super();
		initialise();
		setFurniture();
		addFurniture();
	}
	
	private void initialise() {
		props = new Hdr();

		pnlUsers = new UsersPanel(props);
		stp = new JTabbedPane();
	}
	
	private void setFurniture() {
		stp.setBounds(8,186,468,306);
	}
	
	private void addFurniture() {
		stp.add("Users", pnlUsers);
		this.add(stp);
	}
	


}
