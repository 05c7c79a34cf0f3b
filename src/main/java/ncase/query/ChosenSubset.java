/*
 * Shows images in a SplashPage across the left three quarters of the panel, with a save control on
 * the right quarter, and stores what the user selects. Images arrive through dataUpdate,
 * setDataSet or setParentSplash, and setParentSplash also adds a screen grab of another renderer's
 * page. The popup menu switches the page's selection between Series and Image. The Save button
 * reaches actionPerformed and then doSave, which builds the files, runs optional script
 * notifications before and after, and either hands the files to the key object listener or writes
 * them as DICOM to a local directory. The configured cache path decides both which control is
 * shown and which of those two routes a save takes.
 */
package ncase.query;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import ncase.dicom.DicomCacheService;
import ncase.notify.ScriptNotifier;
import ncase.swing.Banner;
import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.SplashPage;
import ncase.swing.TvContainer;
import ncase.swing.TvMenuGenerator;
import ncase.swing.TvObject;
import ncase.swing.TvSet;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.KeyObjectListener;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.SecondaryCaptureFile;
import ncase.util.Study;

/**
 * Shows a chosen subset of images and saves the selection
 * as key objects, with a save control beside the page.
 */

public class ChosenSubset extends JPanel
implements DataFileListener, ContentRenderer, ActionListener,
DisplayPageListener, TvMenuGenerator {
	/**
	 * The displayed page. dispose sets it to null, which is why most methods below check it first
	 * and fall back to null or a default.
	 */
	private SplashPage splash;
	/**
	 * Page listeners recorded by addDisplayPageListener, each at most once, and cleared by
	 * dispose.
	 */
	private Vector listeners;
	/**
	 * Renderer whose page setParentSplash captured; getParentReport prefers it over this panel.
	 */
	private ContentRenderer parentSplash;
	/**
	 * Single listener slot: addKeyObjectListener replaces any earlier listener rather than adding
	 * to a list.
	 */
	private KeyObjectListener koListener;
	/**
	 * Last SecondaryCaptureFile built by grabScreen; doSave looks for this exact object in the
	 * selection so it can keep it in place of a re-rendered screen.
	 */
	private DataFile splashScreenGrab;
	/**
	 * A SubsetControl for the persistent paths or an EmbeddedSubsetControl for a plain directory;
	 * doLayout relies on it being set in the constructor.
	 */
	private JComponent control;

	public ChosenSubset() {
		super();
		// No layout manager: doLayout places the page and the control by hand.
		setLayout(null);
		splash = new SplashPage();
		splash.setParentReport(this);
		splash.setTvMenuGenerator(this);
		// Starts with selection by Image, using the same mode number that actionPerformed passes
		// when the menu switches to Series or Image.
		splash.setDragMode(6,"Image");
		add(splash);
		// Only the non-embedded SubsetControl has the checkbox that doSave reads to decide whether
		// to save rendered screens.
		if (isEmbedded()) {
			control = new EmbeddedSubsetControl(this,this);
		}
		else {
			control = new SubsetControl(this,this); 
		}
		add(control);
		listeners = new Vector();
		// Every new panel calls clearCache, so the cache directory is passed to
		// DefaultListModel.deleteDirs each time a panel is created.
		clearCache();
	}
	
	/**
	 * True only for a plain directory path. This is the exact negation of the persistent test in
	 * doSave: "$DEFAULT_PACS" or a "dicom:" or "file:" prefix gives false, and any other path such
	 * as a local folder gives true.
	 */
	private boolean isEmbedded() {
		String dir = getSubsetCachePath();
		return (!"$DEFAULT_PACS".equals(dir)
			&& !dir.startsWith("dicom:")
			&& !dir.startsWith("file:"));
	}

	/**
	 * Splits the width 75/25 using integer arithmetic; for an 801 pixel panel the page gets 600
	 * pixels and the control gets the remaining 201.
	 */
	public void doLayout() {
		Dimension d = getSize();
		int wide = (d.width*75)/100;
		if (splash != null) {
			splash.setBounds(0, 0, wide, d.height);
		}
		control.setBounds(wide,0,d.width - wide,d.height);
	}

	public void dataLoaded(Component c) {
		splash.repaint();
	}
	public void dataUpdated(Component c) {}
	public void pageRemoved(Component c) {}
	
	/**
	 * @return the directory where the selected key objects are saved.
	 * Returns "$DEFAULT_PACS" by default.
	 */
	public static String getSubsetCachePath() {
		return NCaseUI.getString("ChosenSubset.path","$DEFAULT_PACS");
	}
	/**
	 * Clears the subset cache directory.
	 */
	public static void clearCache() {
		try {
			// A failure here is only traced at level 2, so construction goes on even if the
			// directory cannot be cleared.
			DefaultListModel.deleteDirs(getSubsetCachePath(),false);
		}
		catch (Exception e) {
			NCaseUI.trace("ChosenSubset",
				"clearCache:"+e,2);
		}

	}
	
	/**
	 * Menu items send "select=Series" or "select=Image", and substring(7) strips the prefix to
	 * leave "Series" or "Image". Any other command, such as the button's "savesubset", starts a
	 * save of the displayed page.
	 */
	public void actionPerformed(ActionEvent e) {
		String co = e.getActionCommand();
		if (co.startsWith("select=")) {
			if (splash != null) {
				splash.setDragMode(6,co.substring(7));
			}
			return;
		}
		doSave(splash);
	}

	public void doSave(SplashPage splash) {
		doSave(splash,false);
	}
	/**
	 * Saves the selection of the given page; when returnData is set,
	 * a grab of the whole page is saved instead.
	 */
	public void doSave(SplashPage pane,boolean returnData) {
		String dir = getSubsetCachePath();
		// Persistent paths never touch the local disk here; the files go to the key object
		// listener instead.
		boolean persistent = ("$DEFAULT_PACS".equals(dir)
			|| dir.startsWith("dicom:")
			|| dir.startsWith("file:"));
		// A local directory is created on demand, and the save is abandoned if creation throws.
		if (!persistent) {
			File dirf = new File(dir);
			if (!dirf.exists()) {
				try {
					dirf.mkdirs();
				}
				catch (Exception ex) {
					NCaseUI.trace("ChosenSubset",
						"doSave could not create:"+dir,2);
					return;
				}
			}
		}
		try {
			// These settings supply the defaults. On a SubsetControl, the checkbox state replaces
			// the saveCapture setting for this save.
			boolean includeScreen = NCaseUI.getBoolean(
				"ChosenSubset.saveCapture",true);
			boolean includeUI = NCaseUI.getBoolean(
				"ChosenSubset.saveAnnotations", true);
			boolean burnIn = NCaseUI.getBoolean(
				"ChosenSubset.burnDemographics", false);
			
			if (control instanceof SubsetControl) {
				SubsetControl sc = (SubsetControl) control;
				includeScreen =  sc.getSaveRGB();
			}
				
			// The selection is built in one of three ways: a grab of the whole page, screens
			// rendered at 512 by 512, or the selected files themselves restamped with new values.
			Vector selection = null;
			if (returnData) {
				// With capture on and dataOnly off, grabScreen starts from an empty vector, so the
				// result holds only the new screen grab.
				selection = grabScreen(pane,true,false);
			}
			else if (includeScreen) {
				// When an earlier grab exists, the raw selection is read first so that the grab
				// object can later be found by its position.
				Vector oldSelection = null;
				if (splashScreenGrab != null) {
					oldSelection = 
						(Vector) getSelectedSubset(pane,0);
				}
				selection = 
				getSelectedScreens(pane,0,
					includeUI,burnIn,
					512,
					512);
				// If the grab sits at index i in the raw selection, it replaces the rendered
				// screen at the same index i. The grab is then saved as it is rather than
				// re-rendered.
				if (oldSelection != null) {
					for (int i=0;i<oldSelection.size();i++) {
						DataFile df = (DataFile)oldSelection.elementAt(i);
						if (df == splashScreenGrab) {
							selection.setElementAt(df,i);
							break;
						}
					}
				}
			}
			else {
				// All selected files get one shared generated UID, the translated "Key Objects"
				// label (by default only when not embedded), and the current normalized date and
				// time, all written into the tags shown.
				selection = (Vector) getSelectedSubset(pane,0);
				try{
					String instanceUID = 
						DicomDict.uniqueInstanceID(this);
					Date now = Calendar.getInstance().getTime();
					String instanceDate = NCaseUI.getNormalizedDate(now);
					String instanceTime = NCaseUI.getNormalizedTime(now);
					for (int i=0;i<selection.size();i++) {
						DataFile df = (DataFile)
							selection.elementAt(i);
						df.put("[0x0020][0x000e]",instanceUID);
						if (NCaseUI.getBoolean("ChosenSubset.labelSeries",
							!isEmbedded())) {
							df.put("[0x0008][0x103e]",
								NCaseUI.getTranslation("Key Objects"));
						}
						df.put("[0x0008][0x0021]",instanceDate);
						df.put("[0x0008][0x0031]",instanceTime);
					}
				} catch(Exception ex){}
			}
			// Covers a null result from the page as well as an empty one; nothing is notified or
			// stored in either case.
			if (selection == null || selection.size() == 0) {
				NCaseUI.trace("ChosenSubset",
					"doSave action with no selection",3);
				return;
			}
			// The start notification runs only when a ChosenSubset.startNotify location is
			// configured and an Applet is found among the page's ancestors.
			String location = 
				NCaseUI.getString("ChosenSubset.startNotify");
			if (location != null) try {
				Component c = pane;
				Applet applet = null;
				// The loop has an empty body: it climbs parents until it reaches an Applet or runs
				// out of parents.
				while ((c = c.getParent()) != null
					&& !(c instanceof Applet));
				if (c instanceof Applet) {
					applet = (Applet) c;
					ScriptNotifier sn = 
						new ScriptNotifier(applet,location);
					sn.start();
				}
			}
			catch (Exception ex) {
				NCaseUI.trace("ChosenSubset",
					"doSave Start Notify failed <"
					+location+">:"+ex,2);
			}

			// On a persistent path the files are copied into an array and handed to the listener;
			// if no listener is set, this branch does nothing.
			if (persistent) {
				if (koListener != null) {
					DataFile[] keyObjects = new DataFile[selection.size()];
					for (int i=0;i<keyObjects.length;i++) {
						keyObjects[i] = (DataFile) selection.elementAt(i);
					}
					koListener.keyObjectsSelected(this, keyObjects);
				}
			}
			else {
				// Handle writing to disk here.
				DicomCacheService cache = 
					new DicomCacheService();
				for (int i=0;i<selection.size();i++) {
					DataFile df = (DataFile) selection.elementAt(i);
					if (!(df instanceof DicomFile)) {
						df = new DicomFile(df);
					}
					// The DICOM message is built from the file before its path is changed.
					MessageItem mi =
						((DicomFile)df).toDicomMessage();
					df.path = dir+NCaseUI.getFileSeparator()+
						NCaseUI.uidToFilename(
						df.getString("[0x0008][0x0018]"));
					try {
						df.flush();
						cache.storeDicomHdr(dir,mi);
					}
					catch (Exception ex) {
						NCaseUI.trace("ChosenSubset",
							"doSave dfl<"+dir+"> Failed:"+ex,2);
					}
				}
			}
			// The second notification is sent only after the files have been handed over or
			// written, using its own ChosenSubset.notify location.
			location = 
				NCaseUI.getString("ChosenSubset.notify");
			if (location != null) try {
				Component c = pane;
				Applet applet = null;
				while ((c = c.getParent()) != null
					&& !(c instanceof Applet));
				if (c instanceof Applet) {
					applet = (Applet) c;
					ScriptNotifier sn = 
						new ScriptNotifier(applet,location);
					sn.start();
				}
			}
			catch (Exception e) {
				NCaseUI.trace("ChosenSubset",
					"doSave Notify failed <"
					+location+">:"+e,2);
			}
		}
		catch (Exception e) {
			NCaseUI.trace("ChosenSubset",
				"doSave action failed:"+e,2);
		}
	}

	/**
	 * Searches this panel and then each ancestor in turn, and returns the first one that is an
	 * AlertService, or null if none is found.
	 */
	public AlertService getAlertService() {
		Component parent = this;
		while (parent != null) {
			if (parent instanceof AlertService) {
				return (AlertService) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Only events with id 0 are handled. A Vector finishes the alert and becomes the page data,
	 * while a ProgressInfo updates the progress percentage.
	 */
	public void dataUpdate(DataFileEvent d) {
		if (d.eventId != 0) {
			return;
		}
		if (d.data instanceof Vector) {
			AlertService svc = getAlertService();
			if (svc != null) svc.alertDone(this);
			if (splash == null) return;
			splash.setDataSet((Vector) d.data);
		}
		else if (d.data instanceof ProgressInfo) {
			AlertService svc = getAlertService();
			if (svc != null) svc.setAlertPercent(this,
				"Reading data..",d.percentThru);
		}
	}

	public SplashPage getSplash() { return splash; }
	public boolean isShowingData() {
		return (splash != null && splash.isShowingData());
	}

	/**
	 * After this the page is null, and the delegating methods return null or defaults.
	 * setParentSplash and setDataSet with data still use the page without a check.
	 */
	public void dispose() {
		AlertService svc = getAlertService();
		if (svc != null) svc.alertDone(this);
		if (splash != null) {
			splash.dispose();
			splash = null;
		}
		listeners.removeAllElements();
		parentSplash = null;
		koListener = null;
		splashScreenGrab = null;
	}
	
	/**
	 * Each listener is registered with the current page and recorded locally at most once.
	 */
	public void addDisplayPageListener(DisplayPageListener l) {
		if (splash != null) splash.addDisplayPageListener(l);
		if (!listeners.contains(l)) listeners.add(l);
	}
	
	public Component getRenderer()  {
		return this;
	}
	/**
	 * The panel presents a single page; every per-page method returns null for any page number
	 * other than 0.
	 */
	public int getNumPages() {
		return 1;
	}
	public Hdr getPageHeader(int p) {
		if (splash == null || p != 0) return null;
		return splash.getPageHeader(0);
	}
	public String getPageReport(int p, String f) {
		return null;
	}

	public void setParentReport(Object r) {}
	public Object getParentReport() {
		if (parentSplash != null) return parentSplash;
		else return this;
	}
	/**
	 * Shows the parent page's data with, if ChosenSubset.includeScreen is on (the default), a grab
	 * of that page appended. The page must not have been disposed yet.
	 */
	public void setParentSplash(ContentRenderer p) {
		parentSplash = p;
		
		// Grab a screen of the parent page and show it with the page data..
		Vector dfl = grabScreen(parentSplash,NCaseUI.getBoolean(
			"ChosenSubset.includeScreen",true),true);
		splash.setDataSet(dfl,Study.isOneStudy(dfl),null,false);
	}
	/**
	 * Returns the model's page data when dataOnly is set, otherwise null, and with capture on adds
	 * a SecondaryCaptureFile of the rendered page. For three images from one study, with dataOnly
	 * set, the result has four entries: a new vector holding the three images, then the grab,
	 * which lists each image whose class and image UIDs are both present as a source. The model's
	 * own vector is copied rather than appended to.
	 */
	private Vector grabScreen(ContentRenderer model,boolean capture,
		boolean dataOnly) {
		Vector aSet = (Vector) model.getPageData(0);
		Vector dest = null;
		if (dataOnly) dest = aSet;
		boolean oneStudy = true;
		if (aSet != null) {
			// With no page data, oneStudy stays true, and the grab is built with a null header.
			oneStudy = Study.isOneStudy(aSet);
		}
		if (capture) {
			Dimension d = model.getRenderedSize();
			Object screenGrab = model.getPageImage(0,true,true,true,true,false,
				d.width,d.height);
			if (screenGrab instanceof java.awt.Image) {
				Hdr head = null;
				String StudyUID = null;
				if (aSet != null && aSet.size() > 0) {
					head = (Hdr) aSet.elementAt(0);
					StudyUID = head.getString("[0x0020][0x000d]");
				}
				// Only when all data is from one study does the grab take the first file's header;
				// otherwise it is built from the image alone.
				SecondaryCaptureFile grab = 
					(oneStudy) ? new SecondaryCaptureFile((java.awt.Image)screenGrab,head)
					: new SecondaryCaptureFile((java.awt.Image)screenGrab);
				
				if (StudyUID != null) {
					grab.put("[0x0020][0x000d]",StudyUID);
				}
				grab.put("[0x0008][0x103e]",
					NCaseUI.getTranslation("Screen Grab"));
				if (dest == null || dest.size() < 1) {
					dest = new Vector();
				}
				else {
					Vector temp = new Vector();
					for (int i=0;i<dest.size();i++) {
						DataFile df = (DataFile) dest.elementAt(i);
						String ClassUID = df.getString("[0x0008][0x0016]");
						String ImageUID = df.getString("[0x0008][0x0018]");
						if (ClassUID != null && ImageUID != null) {
							grab.addSourceImageItem(
							ClassUID,ImageUID);
						}
						temp.addElement(df);
					}
					dest = temp;
				}
				dest.addElement(grab);
				splashScreenGrab = grab;
			}
			else {
				// A non-Image grab is only printed; dest is returned without a grab, and
				// splashScreenGrab keeps its old value.
				System.out.println("ChosenSubset has no support for screen capture type="
					+screenGrab);
			}
		} // capture selected.
		return dest;
	}
	public ContentRenderer getContentRenderer() {
		return parentSplash;
	}

	/**
	 * Only mode 0 is rendered; the other arguments are passed through to the page.
	 */
	public Object getPageImage(int mode,boolean f, boolean a, boolean m,
	boolean t, boolean c, int width, int height) {
		if (splash == null || mode != 0) return null;
		return splash.getPageImage(0,f,a,m,t,c,width,height);
	}

	public Object getPageData(int p) {
		if (splash == null || p != 0) return null;
		return splash.getPageData(0);
	}
	public Object getSelectedSubset(int p) {
		return getSelectedSubset(splash, p);
	}
	public Object getSelectedSubset(SplashPage pane,int p) {
		if (pane == null || p != 0) return null;
		return pane.getSelectedSubset(0);
	}
	public Vector getSelectedScreens(SplashPage pane,
		int p,boolean includeUI,boolean demographics,
		int width, int height) {
		if (pane == null || p != 0) return null;
		return pane.getSelectedScreens(0,includeUI,demographics,width,height);
	}
	public Dimension getRenderedSize() {
		if (splash != null) return splash.getRenderedSize();
		return getSize();
	}
	/**
	 * The alert is ended even when the set is null or empty, but such a set leaves the page
	 * unchanged.
	 */
	public void setDataSet(Vector aSet) {
		AlertService svc = getAlertService();
		if (svc != null) svc.alertDone(this);
		if (aSet == null || aSet.size() < 1) return;
		splash.setDataSet(aSet);
	}
	public String getTitle(boolean full) {
		if (splash != null) {
			return splash.getTitle(full);
		}
		else return "Subset..";
	}
	public void setTitle(String title) {
		if (splash != null) {
			splash.setTitle(title);
		}
	}
	public boolean getIsOneStudy() {
		if (splash != null) return splash.getIsOneStudy();
		else return false;
	}
	public TvContainer getTv() {
		if (splash != null) return splash.getTv();
		else return null;
	}
	public DataFile getTvData(int index) {
		if (splash != null) return splash.getTvData(index);
		else return null;
	}
	public void addKeyObjectListener(KeyObjectListener l) {
		this.koListener = l;
	}
	/**
	 * Builds the two selection-mode items, then moves every JMenuItem from the enclosing TvSet's
	 * menu into an "Image.." submenu. The loop runs from the end so that removals do not shift the
	 * indices still to be visited, and as a result the submenu lists the items in reverse order.
	 * Components that are not menu items stay behind in the discarded menu.
	 */
	public JPopupMenu makeMenu(TvObject host,int x, int y) {
		JMenuItem mi;
		JPopupMenu pop = new JPopupMenu("Key Objects");
			mi = new JMenuItem("Select Series",
				NCaseUI.getIcon("selectseries.gif"));
			mi.setActionCommand("select=Series");
			mi.addActionListener(this);
			mi.putClientProperty("Owner",host);
			pop.add(mi);
			mi = new JMenuItem("Select Image",
				NCaseUI.getIcon("selectimage.gif"));
			mi.setActionCommand("select=Image");
			mi.addActionListener(this);
			mi.putClientProperty("Owner",host);
			pop.add(mi);

		JPopupMenu pop0 = null;
		// The TvSet class is looked up once and cached in the static field.
		TvSet tvSet = (TvSet) SwingUtilities.getAncestorOfClass(
			tvSetClass != null ? tvSetClass :
			(tvSetClass = loadClass("ncase.swing.TvSet")),host);
		if (tvSet != null) {
			pop0 = tvSet.makeMenu(host,x,y);
		}
		if (pop0 != null) {
			JMenu sub = null;
			int ct = pop0.getComponentCount();
			Component c;
			for (int i=ct-1;i>=0;i--) {
				c = pop0.getComponent(i);
				if (c instanceof JMenuItem) {
					if (sub == null) sub = new JMenu("Image..");
					pop0.remove(c);
					sub.add(c);
				}
			}
			if (sub != null) pop.add(sub);
		}
		return pop;
	}
	public void collapseMenu() {
	}
	
	static Class tvSetClass;
	/**
	 * Turns a missing class into a NoClassDefFoundError, so the failure is not a checked exception
	 * for callers.
	 */
	static Class loadClass (String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * The right-hand control for the persistent paths: a checkbox, a Save button whose action goes
	 * to the given listener, and a help text.
	 */
	private static class SubsetControl extends JPanel {

		private JButton save;
		private JTextArea help;
		private Color bg;
		private JCheckBox saveRGB;
		private final ChosenSubset owner;

		public SubsetControl(ChosenSubset owner,ActionListener doSave) {
			super();
			this.owner = owner;
			setLayout(null);
			setOpaque(true);
			bg = NCaseUI.getColor("ChosenSubset.bg",Color.white);
			setBackground(bg);
			String iconName = NCaseUI.getString("ChosenSubset.savegif","savesubset");
			saveRGB = new JCheckBox("Save as a Secondary Capture");
			// Starts from the same setting that doSave uses as its default; doSave then reads the
			// checkbox state through getSaveRGB.
			saveRGB.setSelected(NCaseUI.getBoolean("ChosenSubset.saveCapture",true));
			saveRGB.setBackground(bg);
			add(saveRGB);
			save = new JButton(NCaseUI.getString("ChosenSubset.title","Save"),
				NCaseUI.getIcon(iconName+".gif"));
			save.setBackground(bg);
			save.setFont(new Font("Arial",Font.BOLD,18));
			save.setActionCommand("savesubset");
			save.addActionListener(doSave);
			save.setHorizontalTextPosition(SwingConstants.CENTER);
			save.setVerticalTextPosition(SwingConstants.BOTTOM);
			save.setBorderPainted(false);
			save.setFocusPainted(false);
			save.setRolloverEnabled(true);
			save.setRolloverIcon(NCaseUI.getIcon(iconName+"ro.gif"));
			add(save);
			help = new JTextArea();
			help.setBackground(bg);
			add(help);
			help.setText("Press the Save button\nto confirm your selection");
		}
		
		public boolean getSaveRGB() {
			return saveRGB.isSelected();
		}

		/**
		 * The checkbox goes at the top left (4,8), the button is centred horizontally 4 pixels
		 * above the bottom, and the help text is centred. For a 200 pixel wide panel and a 100
		 * pixel button, the button's x is 50.
		 */
		public void doLayout() {
			Dimension d = getSize();
			Dimension saveD = saveRGB.getPreferredSize();
			int saveX = 4;
			int saveY = 8;
			saveRGB.setBounds(saveX,saveY,saveD.width,saveD.height);
			saveD = save.getPreferredSize();
			saveX = (d.width - saveD.width)/2;
			saveY = d.height - (saveD.height + 4);
			save.setBounds(saveX,saveY,saveD.width,saveD.height);
			Dimension d2 = help.getPreferredSize();
			int wide = (d.width - d2.width)/2;
			int high = (d.height - d2.height)/2;
			help.setBounds(wide,high,d2.width,d2.height);
		}
	}

	/**
	 * The control for a plain directory: a Banner with a configurable icon and no checkbox, so
	 * doSave keeps the saveCapture setting as it is.
	 */
	private static class EmbeddedSubsetControl extends Banner {

		private JButton save;
		private JTextArea help;
		private Color bg;
		private final ChosenSubset owner;

		public EmbeddedSubsetControl(ChosenSubset owner,ActionListener doSave) {
			super(NCaseUI.getIcon(NCaseUI.getString(
				"ChosenSubset.banner", "excelicare.gif")));
			this.owner = owner;
			setLayout(null);
			bg = NCaseUI.getColor("ChosenSubset.bg",Color.white);
			setBackground(bg);
			String iconName = NCaseUI.getString("ChosenSubset.savegif","savesubset");
			save = new JButton(NCaseUI.getString("ChosenSubset.title","Save"),
				NCaseUI.getIcon(iconName+".gif"));
			save.setBackground(bg);
			save.setFont(new Font("Arial",Font.BOLD,18));
			save.setActionCommand("savesubset");
			save.addActionListener(doSave);
			save.setHorizontalTextPosition(SwingConstants.CENTER);
			save.setVerticalTextPosition(SwingConstants.BOTTOM);
			save.setBorderPainted(false);
			save.setFocusPainted(false);
			save.setRolloverEnabled(true);
			save.setRolloverIcon(NCaseUI.getIcon(iconName+"ro.gif"));
			add(save);
			help = new JTextArea();
			help.setBackground(bg);
			add(help);
			help.setText("Press the Save button\nto confirm your selection");
		}
		
		/**
		 * The button is centred horizontally 4 pixels above the bottom, and the help text is
		 * centred in the panel.
		 */
		public void doLayout() {
			Dimension d = getSize();
			Dimension d2 = save.getPreferredSize();
			int saveX = (d.width - d2.width)/2;
			int saveY = d.height - (d2.height + 4);
			save.setBounds(saveX,saveY,d2.width,d2.height);
			d2 = help.getPreferredSize();
			int wide = (d.width - d2.width)/2;
			int high = (d.height - d2.height)/2;
			help.setBounds(wide,high,d2.width,d2.height);
		}
	}
}
