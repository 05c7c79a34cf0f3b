/*
 * Builds a fixed-size preferences panel with Servers and Prefs tabs. The constructor sets the
 * system look and feel, points NCaseUI at desktop.txt in the working directory and reads local
 * properties before either tab panel is created. main shows it in a frame of the same 512 by 604
 * size.
 */
package ncase.swing.settings;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import ncase.swing.settings.server.ServerPanel;
import ncase.util.NCaseUI;

public class UserPreferencesPanel extends JPanel{
	private static final long serialVersionUID = 1L;
	private static int EWIDTH = 512;
	private static int EHEIGHT = 604;
	private URL dirURL = null;
	private JTabbedPane tp;
	private ServerPanel sp;
	private PrefsPanel pp;

	public UserPreferencesPanel(){
		initialisePanel();
		setFurniture();
		addFurniture();
	}

	private void initialisePanel(){
		setLayout(null);
		// Failure to set the look and feel is ignored, leaving the default in use.
		String _laf = UIManager.getSystemLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(_laf);
		} catch (Exception excS) {
		}
		String path = getCodeBase().toString();
		// Drops a trailing slash so appending "/desktop.txt" yields a single separator.
		if(path.endsWith("/")) path=path.substring(0, path.length() - 1);
		System.out.println("Loading props = " + path + "/desktop.txt");
		new NCaseUI(path + "/desktop.txt");
		try {
			NCaseUI.readLocalProps();
		} catch (IOException e) {
			e.printStackTrace();
		}
		tp = new JTabbedPane();
		sp = new ServerPanel();
		pp = new PrefsPanel();
	}

	private void setFurniture(){
		// Leaves room for the frame border and title bar: 512 − 24 = 488 wide, 604 − 72 = 532
		// high.
		tp.setBounds(8, 8, EWIDTH - 24, EHEIGHT - 72);
	}

	private void addFurniture(){
		tp.add("Servers",sp);
		tp.add("Prefs",pp);
		this.add(tp);
	}

	public URL getCodeBase(){
		// An empty File resolves to the current working directory, which becomes a file: URL.
		File dir = new File("");
		try {
			dirURL = new URL("file:" + dir.getAbsolutePath());
		}
		catch (MalformedURLException mue){
			mue.printStackTrace();
		}
		return dirURL;
	}

	public static void main(String[] args){
		JFrame preferences = new JFrame();
		preferences.setTitle("User Preferences");
		preferences.getContentPane().add(new UserPreferencesPanel());
		preferences.setSize(EWIDTH, EHEIGHT);
		preferences.setResizable(false);
		preferences.setVisible(true);
		preferences.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
	}
}
