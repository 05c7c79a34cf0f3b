package ncase.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.beans.PropertyVetoException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

import ncase.util.MasterServer;
import ncase.util.NCaseUI;

/**
 * WizardWindowMgr is a desktop pane
 * that manages wizard windows. This
 * class also implements the WizardSupervisor
 * interface.
 */
public class WizardWindowMgr extends JDesktopPane implements WizardSupervisor {

	
	/********************************
	 * Upgrade Process
	 ********************************/ 
	private static ArrayList upgrade = new ArrayList();
	static {
		// Wizard window titles in step order; each must match a window title and a branch in
		// selectWizardWindow, or navigation cannot find or build it.
		upgrade.add("Task Chooser");
		upgrade.add("Server Connection");
		upgrade.add("Installation Directory Chooser");
		upgrade.add("Upload Process");
		upgrade.add("Task Summary");
	}
	
	/********************************
	 * Backup Process
	 ********************************/ 
	private static ArrayList backup = new ArrayList();
	static {
		backup.add("Task Chooser");
		backup.add("Server Connection");
		backup.add("Task Summary");
	}
	
	/********************************
	 * Test Mode
	 ********************************/ 
	private static ArrayList test = new ArrayList();
	static {
		test.add("Task Chooser");
		test.add("Task Summary");
	}
	
	/**
	 * Maps the value set by setAction to its step list; any other action makes the lookups in
	 * next/back return null.
	 */
	private static HashMap tasks = new HashMap();
	static {
		tasks.put("upgrade",upgrade);
		tasks.put("backup",backup);
		tasks.put("test",test);
	}
	
	/** The <code>AdminParams</code> parameters */
	private AdminParams params;

	/** The title for this program */
	private String title;

	/** The title's font */
	private Font titleFont;

	/** The title's font metrics */
	private FontMetrics titleFontMetrics;

	/** The selected task */
	private String action;
	
	/** 
	 * Creates a wizard window manager.
	 *
	 * @param params  Properties for this window
	 */
	public WizardWindowMgr(AdminParams params) {

		this.params = params;

		// Set up the title
		title = new StringBuffer()
		            .append("Dicom Explorer ")
		            .append(params.getNcaseVersionExt())
		            .toString();
		
		HashMap fontmap = new HashMap();		
		fontmap.put(TextAttribute.FAMILY, "SanSerif");
		fontmap.put(TextAttribute.SIZE, new Float(36));
		fontmap.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		fontmap.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		titleFont = new Font(fontmap);
		// Metrics are taken once here, so paintComponent does not measure the font on every
		// repaint.
		titleFontMetrics = getFontMetrics(titleFont);

	}

	// -----------------------------------
	// Helper methods
	// -----------------------------------

	/** @return The AdminParams properties */
	public AdminParams getParams() {

		return this.params;

	}

	/** Starts the wizard */
	public void start() {
		
		
		TaskWindow window = new TaskWindow(this);
		window.setVisible(true);
		add(window);
		repaint();

		// Make this window the selected one
		try {
			// The window is added and shown before selection, because a frame not yet in the pane
			// cannot become the selected frame.
			window.setSelected(true);
		}
		catch (PropertyVetoException ignore) {
			System.out.println("PropertyVetoException in WizardWindowMgr has been thrown.");
			System.out.println(ignore.getMessage());
		}
		window.requestFocus();
	}

	/**
	 * Sets the program mode.
	 *
	 * @param action The program mode.
	 */
	public void setAction(String action) {
		this.action = action;
	}
	
	/**
	 * Gets the program mode.
	 *
	 * @return  The program mode.
	 */
	public String getAction() {
		return this.action;
	}

    // -----------------------------------
	// Paint Methods
	// -----------------------------------

	/** Draws the gradient background and title */
	public void paintComponent(Graphics g) {

		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;

		// 1. Lay down the background
		g2.setPaint (new GradientPaint (0.0f, 0.0f, Color.blue,
		             0.0f, (float) getHeight(), Color.black));
		g2.fillRect(0, 0, getWidth(), getHeight());

		// 2. Draw the title
		g2.setFont (titleFont);
		g2.setColor (Color.white);
		// Baseline is 30 pixels of top margin plus the ascent, so the top of the tallest glyph
		// sits about 30 pixels down.
		int height = 30 + titleFontMetrics.getAscent();
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.drawString(title, 40 ,height);
		// Antialiasing is switched off again so later painting with this Graphics does not inherit
		// it.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	// -----------------------------------
	// Wizard Supervisor Methods
	// -----------------------------------

	/** Proceed to the next wizard window */
	public void nextWizardWindow(String x) {
			
		// Find window named string x
		ArrayList table = (ArrayList)tasks.get(this.action);
		String temp = null;
		int i = 0;
		// Linear search for x; if x is not in the list, get throws IndexOutOfBoundsException when
		// the list runs out. Afterwards i is one past the match.
		do {
			temp = (String)table.get(i++);
		} while(!temp.equals(x));
		temp = null;
		String call = null;
		// After the last step navigation wraps round to the first, e.g. "Task Summary" in test
		// mode leads to "Task Chooser".
		if(i == table.size())
		    call = (String)table.get(0);
		else
		    call = (String)table.get(i);
		selectWizardWindow(call);
	}

	/** Go back to the previous wizard window */
	public void backWizardWindow(String x) {
		
		// Find window named string x
		ArrayList table = (ArrayList)tasks.get(this.action);
		String temp = null;
		int i = 0;
		do {
			temp = (String)table.get(i++);
		} while(!temp.equals(x));
		temp = null;
		
		// i == 1 means x is the first step, so there is nothing before it and the call does
		// nothing.
		if(i == 1) {
		    return;
		}
		else {
		    // i is one past the match, so i-2 is the step before it, e.g. "Server Connection" at
		    // index 1 leads to index 0.
		    temp = (String)table.get(i-2);
		    selectWizardWindow(temp);
		}
	}
	
	/** Cancel wizard */
	public void cancelWizard(JComponent c) {
		
		int choice = JOptionPane.showConfirmDialog(c,
			                                       "Do you wish to cancel the task?",
			                                       "Select An Option",
			                                       JOptionPane.YES_NO_OPTION);
		if(choice == JOptionPane.YES_OPTION) {
			// Select task window
			selectWizardWindow("Task Chooser");
			// The chooser is shown before this window is hidden, so the desktop never has no
			// visible wizard window.
			c.setVisible(false);
		}		                              
	}

	/** Selects a wizard window */
	public void selectWizardWindow(String x) {

		JInternalFrame[] frames = getAllFrames();
		boolean found = false;
		// Find window to call - named as string x
		for(int i = 0; i < frames.length; i++) {
			// Existing frames are reused by title; every match is refreshed and shown, and no
			// other frame is hidden here.
			if (frames[i].getTitle().equals(x)) {
				((WizardWindow)frames[i]).update();
				frames[i].setVisible(true);
				found = true;
			}
		}
		// A window is created only on first request; an unknown title creates nothing.
		if (!found) {
			// Create requested window 
		    if (x.equals("Task Chooser")) {
		        TaskWindow window = new TaskWindow(this);
		        add(window);
		        window.setVisible(true);
		    }
		    else if (x.equals("Server Connection")) {
		        ServerWindow window = new ServerWindow(this);
		        add(window);
		        window.setVisible(true);
		    }
		    else if(x.equals("Installation Directory Chooser")) {
		    	InstallDirWindow window = new InstallDirWindow(this);
		    	add(window);
		    	window.setVisible(true);
		    }
		    else if(x.equals("Upload Process")) {
		    	UploadWindow window = new UploadWindow(this);
		    	add(window);
		    	window.setVisible(true);
		    }
		    else if(x.equals("Task Summary")) {
		    	TaskFinishWindow window = new TaskFinishWindow(this);
		    	add(window);
		    	window.setVisible(true);
		    }

		}
	}

	/** Cleans up the frames */
	public void destroy() {

		// Dispose all wizard windows
		JInternalFrame[] frames = this.getAllFrames();
		for(int i = 0; i < frames.length; i++) {
			// Each dispose is guarded so one failing frame does not stop the rest from being
			// disposed.
			try {
				frames[i].dispose();
			}
			catch (Exception ignored) {
			}
		}

	}

	/**
	 * Starts the wizard in a frame: <code>WizardWindowMgr [master server URL]</code>. The settings
	 * are the master server's desktop.txt (or ./desktop.txt); the master server gives the files
	 * to install, and the version of the ncase.jar in ext, if any, stands before it.
	 */
	public static void main(String[] args) throws Exception {
		AdminParams params = new AdminParams();
		String base = args.length > 0 ? args[0] : new java.io.File("").toURI().toString();
		if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
		new NCaseUI(base + "/desktop.txt");
		URL url = new URL(base);
		if (!"file".equals(url.getProtocol())) {
			// MasterServer builds its URLs from the protocol and host; a non-default port goes with
			// the host.
			String host = url.getPort() != -1 ? url.getHost() + ":" + url.getPort() : url.getHost();
			MasterServer master = new MasterServer(url.getProtocol(), host);
			params.setMasterServer(master);
			params.setUseTimestamps(master.useTimestamps());
		}
		try { params.setNcaseVersionExt(UploadProcess.getJarVersion("ncase.jar")); } catch (Exception e) {}

		JFrame frame = new JFrame("Dicom Explorer " + params.getNcaseVersionExt());
		WizardWindowMgr mgr = new WizardWindowMgr(params);
		frame.setContentPane(mgr);
		frame.setSize(800, 600);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		mgr.start();
	}

}
