/*
 * Full-screen frames, each placed on one screen with a SplitTabPane as content, plus static
 * helpers for screen counts, bounds and configurations. getFrameForMonitor tries the given
 * screen's configuration and falls back to a frame the size of the default screen. A cached list
 * of preferred screens from "FullScreen.screens" (default "2,1") drives getNthScreenNum and
 * nextFullscreenMonitor, which clamp their results to the screens that exist.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import ncase.util.NCaseUI;

public class Monitor extends JFrame {

	private int monitor;
	private SplitTabPane tabs;

	public Monitor(int monitor, String title, GraphicsConfiguration gc) {
		super(title, gc);
		this.monitor = monitor;
		this.tabs = new SplitTabPane();
		this.setContentPane(tabs);
		// With a null configuration from getConfig this throws, which makes getFrameForMonitor use
		// the title-only constructor instead.
		Rectangle r = gc.getBounds();
		System.out.println("Monitor "+monitor+" @ "+r);
		this.setBounds(r.x, r.y, r.width, r.height);
	}

	public Monitor(int monitor, String title) {
		this(monitor, title, getConfig(monitor));
	}

	/**
	 * Fallback frame at the origin with the default screen size, or 640x480 if the toolkit cannot
	 * report one.
	 */
	public Monitor(String title) {
		super(title);
		monitor=0;
		this.tabs = new SplitTabPane();
		this.setContentPane(tabs);
		Rectangle r = new Rectangle(0, 0, 640, 480);
		try {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			r.width = d.width;
			r.height = d.height;
		} catch (Exception ex) {}
		this.setBounds(r.x, r.y, r.width, r.height);
	}

	public SplitTabPane getTabs() {
		return this.tabs;
	}

	public void dispose() {
		try {
			this.setVisible(false);
		} catch (Exception ex) {}
		try {
			tabs.removeAll();
			tabs=null;
		} catch (Exception ex) {}
		try {
			super.dispose();
		} catch (Exception ex) {}
	}

	public static int getMonitorCount() {
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			int count = ge.getScreenDevices().length;
			// Reports at least 1 even when no screen devices are listed or the lookup throws.
			return count>0?count:1;
		} catch (Exception ex) {}
		return 1;
	}

	public static Rectangle getScreenBounds(int index) {
		Rectangle r = new Rectangle(0, 0, 640, 480);
		try {
			// A bad index makes getConfig return null, so getBounds throws here and the default
			// screen size is used.
			r = getConfig(index).getBounds();
		} catch (Exception ex) {
			try {
				Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
				r.width = d.width;
				r.height = d.height;
			} catch (Exception ex2) {}
		}
		return r;
	}

	public static Monitor getFrameForMonitor(int index, String title) {
		Monitor rv = null;
		try {
			GraphicsConfiguration gc = getConfig(index);
			rv = new Monitor(index, title, gc);
		} catch (Exception ex) {
			NCaseUI.trace("Monitor", "getFrameForMonitor["+ index+","+title+"]:"+ex, 3);
			try {
				rv = new Monitor(title);
			} catch (Exception ex2) {}
		}
		return rv;
	}

	/**
	 * Returns null instead of throwing when the index is out of range or the lookup fails.
	 */
	public static GraphicsConfiguration getConfig(int index) {
		GraphicsConfiguration rv = null;
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getScreenDevices()[index];
			rv = gd.getDefaultConfiguration();
		} catch (Exception ex) {
			NCaseUI.trace("Monitor", "getConfig failed for screen "+index+"<"+ex+">", 2);
		}
		return rv;
	}

	/**
	 * Parsed once and then shared; nextMonitorIndex is the cycling counter used by
	 * nextFullscreenMonitor.
	 */
	private static int[] imageScreens = null;
	private static int nextMonitorIndex = 0;

	public static int[] getFullScreenPrefs() {
		if(imageScreens == null) {
			String prop = NCaseUI.getString("FullScreen.screens","2,1");
			StringTokenizer st = new StringTokenizer(prop, ",");
			imageScreens = new int[st.countTokens()];
			for(int i=0; i<imageScreens.length; i++) {
			  try {
					// A token that is not a number is traced and leaves its slot at 0.
					imageScreens[i] = Integer.parseInt(st.nextToken());
			  } catch (Exception ex) {
					NCaseUI.trace("Monitor", "getFullScreenPrefs - bad arg "+ex+" <"+prop+">", 3);
				}
			}
		}
		return imageScreens;
	}

	/**
	 * Cycles 0, 1, … up to one less than the number of preferences, and clamps to the last screen;
	 * with two preferences and one screen it returns 0, then 1 clamped to 0.
	 */
	public static int nextFullscreenMonitor() {
		int rv = nextMonitorIndex;
		nextMonitorIndex = (nextMonitorIndex + 1) % getFullScreenPrefs().length;
		int maxIndex = getMonitorCount()-1;
		if(rv > maxIndex) {
			NCaseUI.trace("Monitor", "nextFullScreenMonitor @"+rv+" is not available", 3);
			rv = maxIndex;
		}
		return rv;
	}

	public static int getNthScreenNum(int n) {
		int[] prefs = getFullScreenPrefs();
		int rv = 1;
		// An n past the list reuses the last preference; with "2,1" on one screen, n=0 gives 2,
		// which is then clamped to 0.
		if(n >= prefs.length) {
			NCaseUI.trace("Monitor", "getNthScreenNum monitor @"+n+" is not available", 3);
			rv = prefs[prefs.length-1];
		} else {
			rv = prefs[n];
		}
		int maxIndex = getMonitorCount()-1;
		if(rv > maxIndex) {
			NCaseUI.trace("Monitor", "Preferred FullScreen monitor @"+rv+" is not available", 3);
			rv = maxIndex;
		}
		return rv;
	}

}
