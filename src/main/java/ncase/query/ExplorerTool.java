/*
 * Hosts the study-explorer screen: a manually laid out panel that stacks an optional menu bar, a
 * container of button bars and a StudySelector that fills the rest. Action commands from the bars,
 * menus, dialogs and a startup timer all arrive at actionPerformed, which turns each command
 * string into calls on the StudySelector, the two control bars or one of several lazily built
 * dialogs. No command is acted on until the startup timer from submitQueries has fired and set
 * queriesStarted. After selection or view changes, selectionUpdate recomputes which buttons are
 * enabled from the StudySelector's state. Separately, rearrange moves image views (Tv) between
 * splash pages and per-monitor FullScreen windows, which are kept in the fullscreen array.
 */
package ncase.query;

import com.dalriria.GroupBlock;
import com.dalriria.GroupListener;
import com.dalriria.GroupingPanel;
import com.plugin.Plugin;
import com.dorvevan.PluginInstaller;
import com.jaltetia.client.scanner.Scanner;
import com.jaltetia.client.scanner.TwainScanner;
import com.zalrovia.gui.ServicePanel;
import com.melriria.LanguagePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ncase.forms.PostProcessDialog;
import ncase.forms.TemplateManager;
import ncase.forms.exam.ExamDialog;
import ncase.forms.referrer.ReferrerListener;
import ncase.forms.referrer.ReferrerManagement;
import ncase.hl7.Hl7Message;
import ncase.mail.MailComposer;
import ncase.swing.ButtonBarContainer;
import ncase.swing.ContentRenderer;
import ncase.swing.DiaryChangeListener;
import ncase.swing.DisplayPageListener;
import ncase.swing.ImageFileFilter;
import ncase.swing.ImageSelectionListener;
import ncase.swing.Monitor;
import ncase.swing.PostProcessListener;
import ncase.swing.PukkaApp;
import ncase.swing.RearrangeManager;
import ncase.swing.RootWindow;
import ncase.swing.ScannerOptionsDialog;
import ncase.swing.ScreenFormatIcon;
import ncase.swing.SearchBar;
import ncase.swing.SplashPage;
import ncase.swing.ToolBarManager;
import ncase.swing.Tv;
import ncase.swing.TvContainer;
import ncase.swing.TvMenu;
import ncase.swing.WaveletCompressorDialog;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.RisListModel;
import ncase.tree.Thumbnail;
import ncase.util.BuildID;
import ncase.util.DataFile;
import ncase.util.DataSource;
import ncase.util.DialogGenerator;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.JPegDataFile;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.PAM;
import ncase.util.QueryChangeListener;
import ncase.util.RasterDimension;
import ncase.util.WindowPreset;
import ncase.util.letterManager.LetterCreator;
import ncase.util.letterManager.LetterSentListener;
import ncase.util.letterManager.swing.LetterCreatorPanel;

/**
 * Registers itself as the listener for most of its children, so one instance receives button
 * actions, selection, query, diary, scanner, referrer, post-process, menu and locale callbacks.
 * The layout manager is null, so every child is positioned only by doLayout.
 */
public class ExplorerTool extends JPanel implements PukkaApp, ActionListener, 
	ImageSelectionListener, ToolBarManager, DialogGenerator, 
	PropertyChangeListener, DisplayPageListener, QueryChangeListener, 
    ScannerListener, RearrangeManager, DiaryChangeListener, ReferrerListener, Secretary, PostProcessListener, TheMenuBarListener, LocaleListener
{
    // UI components
    private JMenuBar menubar;
    /**
     * Created only when a menu bar exists and the build is a beta; it takes the right-hand end of
     * the menu bar's row.
     */
    private JComponent rightMenubar;
    /**
     * Main content area; most commands are delegated to it and most enable states are read back
     * from it.
     */
    private StudySelector studies;
    /**
     * Explorer button bar; it is also the main target of enable-state updates in selectionUpdate.
     */
    private ExplorerToolControls control;
    /**
     * Cursor and image-mode button bar; its drag mode is kept in step with the StudySelector's
     * drag mode by many commands.
     */
    private TvModeControls cursorModes;
    
    /**
     * Exists only when the diary or Ris option was on at construction; otherwise null, and
     * setEmbedded sets it back to null.
     */
    private DiaryControls diaryControl = null;
    /**
     * Exists only while the search option is on; propertyChange creates and removes it at run time
     * and setEmbedded drops it.
     */
    private SearchBar quickSearch = null;
    
    /**
     * Receives an "AddWindow" action when the New=Window command is chosen; also handed on to the
     * StudySelector.
     */
    private ActionListener desktop;
    /**
     * Built on first use by several commands, then reused with different panes enabled;
     * updateUILocale discards it so it is rebuilt with new translations.
     */
    private ExplorerOptions options;

    private ButtonBarContainer bars;
    /**
     * Built lazily by selectionChanged or filmUpdate and shared with the StudySelector; dispose
     * releases it.
     */
    private TransferManager copier;
    private AboutDialog about;
    private ReferrerManagement referrerManager;
    private ExamDialog procedureManager;
    private TemplateManager tempMan;
    private PostProcessDialog ppDialog;
    private WaveletCompressorDialog compressorDialog;

    /**
     * Gate for actionPerformed: set only when the startup timer fires, and every other command is
     * ignored while it is false.
     */
    private boolean queriesStarted = false;
    /**
     * One slot per monitor counted at construction; a null slot means no FullScreen window is open
     * there, and closeAllFullscreens returns every slot to null.
     */
    private FullScreen fullscreen[]; // one per monitor
    /**
     * Assigned only by the scan command just before doScan; doScan does nothing while it is null.
     */
    private Scanner scanner;
    /**
     * Holds the last letter dialog; takeALetterPlease disposes it and builds a new one each time.
     */
    private LetterCreationDialog letterCreationDialog;
    
    /**
     * Builds the bars in index order (Explorer 0, Search 1, Diary 2, Cursors 3) before the
     * StudySelector, then wires the StudySelector to the bars. selectionUpdate must come after
     * both exist, because it reads StudySelector state and writes to both control bars.
     */
    public ExplorerTool() {
		super();
        setLayout(null);
        // Sized once from the monitor count at this moment; later slot indexes come from Monitor
        // and must stay below this length.
        fullscreen = new FullScreen[Monitor.getMonitorCount()];
        
        // The menu bar is off unless the setting is explicitly true; propertyChange can add or
        // remove it later.
        if (NCaseUI.getBoolean("ExplorerTool.menu.enabled", false)) {
            menubar = createExplorerMenuBar();
            add(menubar);
        }
		if (menubar != null && BuildID.isBeta()) {
			// Label text is the version, a Greek beta sign and the build ID, drawn by the nested
			// BuildIDPanel.
			rightMenubar = new BuildIDPanel(this, NCaseUI.getVersion() + " \u03b2: " + BuildID.getBuildID());
			rightMenubar.setBackground(new Color(240,240,255)); // wildly imprecise colour matching...
			add(rightMenubar);
		}
        bars = new ButtonBarContainer();
        // The container's PreferredSize changes come back to propertyChange, which revalidates so
        // the StudySelector is resized under the bars.
        bars.addPropertyChangeListener(this);
        add(bars);
        control = new ExplorerToolControls(this, NCaseUI.getBoolean("mail.to.enabled", true));

        // Medium buttons are used whenever any of search, diary or Ris is enabled; the cursor bar
        // below applies the same three-way rule.
        control.selectMediumButtons(
        		NCaseUI.getBoolean("ExplorerTool.search.enabled", false)
        		|| NCaseUI.getBoolean("ExplorerTool.diary.enabled", false)
        		|| NCaseUI.getBoolean("Ris.enabled", false));
        bars.addButtonBar(control, "Explorer", 0);
        
        if (NCaseUI.getBoolean("ExplorerTool.search.enabled", false)) {
	        quickSearch = new SearchBar(this);
	        quickSearch.selectSmallButtons(true);
	        bars.addButtonBar(quickSearch, "Search", 1);
        }
        
        if (NCaseUI.getBoolean("ExplorerTool.diary.enabled", false) || NCaseUI.getBoolean("Ris.enabled", false)) {
	        diaryControl = new DiaryControls(this);
	        diaryControl.selectMediumButtons(true);
	        // Diary buttons start disabled and are enabled by the view=diary command or by
	        // selectionUpdate when the diary is visible.
	        diaryControl.setButtonsEnabled(false);
	        diaryControl.addAutoHideListener(this);
	        // Auto-hide notifications from this bar are sent to this panel, which relays out on
	        // the "autohide" and "autohideDone" commands.
	        diaryControl.setAutoHide(true);
	        diaryControl.setAutoHideSlowly(true);
	        bars.addButtonBar(diaryControl, "Diary", 2);
        }
        
		cursorModes = new TvModeControls(this);
        // Disabled until selectionUpdate finds displayed tabs.
        cursorModes.setButtonsEnabled(false);

		cursorModes.selectMediumButtons(
				NCaseUI.getBoolean("ExplorerTool.search.enabled", false)
				|| NCaseUI.getBoolean("ExplorerTool.diary.enabled", false)
				|| NCaseUI.getBoolean("Ris.enabled", false));

		// Only in auto-hide mode does this panel register for the cursor bar's auto-hide
		// notifications; otherwise the bar is kept permanently shown.
		if (NCaseUI.getBoolean("ExplorerTool.autohide", false)) {
			cursorModes.addAutoHideListener(this);
			cursorModes.setAutoHide(true);
			cursorModes.setAutoHideSlowly(true);
		}
		else {
				cursorModes.setAutoHide(false);
				cursorModes.setAutoHideSlowly(false);
		}
        bars.addButtonBar(cursorModes, "Cursors", 3);
        
        studies = new StudySelector();
        // The StudySelector reports actions, image selection, query changes and diary view changes
        // back to this panel.
        studies.setActionListener(this);
        studies.setSelectionListener(this);
        studies.addQueryChangeListener(this);
        studies.setDiaryViewListener(this);
        add(studies);
        
        // listen to filter changes
        if (quickSearch != null)
        	quickSearch.addFilterGenerator(studies.getFilterGenerator());
        // Starts the cursor bar showing the same drag mode and type the StudySelector already
        // uses.
        cursorModes.setDragMode(studies.getDragMode(), studies.getDragType());

        // Sets the initial enable states; with nothing displayed yet most tools end up disabled.
        selectionUpdate();
        
        // The workflow view opens at startup only when both settings are true.
        if (NCaseUI.getBoolean("ris.enabled") && NCaseUI.getBoolean("desktop.ris.autoshow")) {
            studies.showWorkflow(true, this);
        }
        
        // Also receives global setting changes; propertyChange tells these apart from the bar
        // container's PreferredSize events by property name.
        NCaseUI.addPropertyChangeListener(this);
	}


	/**
	 * Lay out the menu bar, the button bars and the study selector below them.
	 */
	public void doLayout() {
		// Passes false, so the StudySelector only gets new bounds here and lays itself out through
		// normal validation.
		doLayout(false);
	}

	/**
	 * Lay out the menu bar, the button bars and the study selector below them.
	 */
	protected void doLayout(boolean doLayout) {


		// Stacks children from the top: menu bar row, then the bar container at its preferred
		// height, then the StudySelector filling what is left. Example: an 800x600 panel with a 22
		// pixel menu bar, a right panel 150 wide and bars 40 high puts the right panel at x 649,
		// gives the menu bar width 650, places the bars at y 22 and gives the StudySelector y 62
		// and height 538.
		Dimension d = getSize();
		int y = 0;
		
        // Main menubar
        if (menubar != null) {
        	Dimension dm = menubar.getPreferredSize();
        	int mbWidth = d.width;
        	if (rightMenubar != null) {
        		Dimension dr = rightMenubar.getPreferredSize();
				rightMenubar.setBounds(d.width-(dr.width+1), 0, dr.width, dm.height);
				mbWidth -= dr.width;
        	}
            menubar.setBounds(0, 0, mbWidth, dm.height);
            y = dm.height;
        }

        // button bars
        Dimension cd = bars.getPreferredSize();
        bars.setBounds(0, y, d.width, cd.height);
        bars.doLayout();

        // Frame below
        studies.setBounds(0, y + cd.height, d.width, d.height - (cd.height + y));
        // True only for the "autohideDone" command, so the StudySelector is laid out immediately
        // once the bars finish hiding or showing.
        if (doLayout) studies.doLayout(); // resize immediately when scrolling
	}
	
	
	/**
	 * Kept here for the New=Window command and passed on so the StudySelector can notify the same
	 * listener.
	 */
	public void setDesktopListener(ActionListener al) {
		this.desktop = al;
		studies.setDesktopListener(al);
	}
	
	public void addQueryParameter(String name, String value, String searchOp) {
		studies.addQueryParameter(name,value,searchOp);
	}
	
	// delay startup queries until UI has been displayed
	public void submitQueries() {
		// Uses this panel as the timer's listener; actionPerformed recognises the Timer source,
		// sets queriesStarted and runs the queries once, one second after this call.
		Timer t = new Timer(1000, this);
		t.setRepeats(false);
		t.start();
	}

	/**
	 * Overrides Component.getName with a fixed application name.
	 */
	public String getName() { return "Dicom Explorer Pukka-J" ; }

	/**
	 * Releases the transfer manager and clears it so a later selection would build a new one, then
	 * disposes the StudySelector.
	 */
	public void dispose() {
	    if (copier != null) {    
	        copier.dispose();
	        copier = null;
	    }
		studies.dispose();
	}
	
	/**
	 * A single if/else chain, so only the first matching property is handled. Prefix tests are
	 * case-sensitive while several single-key tests ignore case.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String property = evt.getPropertyName();
		if ("PreferredSize".equals(property)) {
			// Studies panel needs to resize to maximize its size...
			revalidate();
			repaint();
		}
		else
        if (property.startsWith("ExplorerTool")) {
            // Turning the menu on builds a fresh menu bar and adds it; turning it off removes it.
            // Both cases rerun doLayout so the bars move to the new top edge.
            if ("ExplorerTool.menu.enabled".equals(property)) {
                if (NCaseUI.getBoolean("ExplorerTool.menu.enabled", false)) {
                    menubar = createExplorerMenuBar();
                    add(menubar);
                    doLayout();
                }
                else if (menubar != null) {
                    remove(menubar);
                    menubar = null;
                    doLayout();
                }
            }
            else 
            if ("ExplorerTool.search.enabled".equals(property)) {
                if (NCaseUI.getBoolean("ExplorerTool.search.enabled", false)) {
                    // The search bar is only built when absent; it is sized to the bar container's
                    // current width and laid out before being added so its buttons are placed for
                    // that width.
                    if (quickSearch == null) {
                        quickSearch = new SearchBar(this);
                        quickSearch.selectSmallButtons(true);
                        Dimension sd = quickSearch.getPreferredSize();
                        sd.width = bars.getSize().width;
                        quickSearch.setSize(sd);
                        quickSearch.doLayout();
                        bars.addButtonBar(quickSearch, "Search", 1);
                        doLayout();
                    }
                }
                else
                if (quickSearch != null) {
                    // Removed by the name it was added under, and the field is cleared so the next
                    // enable builds a new bar.
                    bars.removeBar("Search");
                    quickSearch = null;
                    doLayout();
                }
            }
        }
        else
        if (property.startsWith("PatRegForm")||property.startsWith("AddReq")||property.startsWith("PatientTree")||property.startsWith("diary.")||property.startsWith("Diary.")) {
            // make sure editor panels are updated dynamically
            studies.updateProperty(property, (String)evt.getNewValue());
        }
		else
		if ("Ris.enabled".equalsIgnoreCase(property)) {
			// Each of these four feature switches is read back from NCaseUI rather than taken from
			// the event value.
			control.setRisEnabled(NCaseUI.getBoolean("Ris.enabled", false));
		}
		else
		if ("Stats.enabled".equalsIgnoreCase(property)) {
			control.setStatsEnabled(NCaseUI.getBoolean("Stats.enabled", false));
		}
		else
		if ("report.enabled".equalsIgnoreCase(property)) {
			control.setReportsEnabled(NCaseUI.getBoolean("report.enabled", false));
		}
		else
		if ("mail.to.enabled".equalsIgnoreCase(property)) {
			control.setMailEnabled(NCaseUI.getBoolean("mail.to.enabled", true));
		}
		else
		if ("TV.annotationFont".equalsIgnoreCase(property)) {
			// The event's new value is taken as the font name.
			String fontName = (String)evt.getNewValue();
			studies.updateTvAnnoFont(fontName);
		}
		else
		if (
				"BuiltInFusion.autorun".equalsIgnoreCase(property) ||
				"BuiltInFusion.nm.autorun".equalsIgnoreCase(property)) {
	        // A change to either fusion autorun switch reruns the queries so results reflect the
	        // new setting.
	        studies.submitQueries();
		}
		else
		if (property.startsWith("Default.")) {
			// Any setting beginning with "Default." refreshes the view annotations.
			studies.updateTvAnno();
		}
		
	}

	// PukkaApp methods - default action
	public void actionPerformed(ActionEvent be) {
		
		// startup query
		if (be.getSource() instanceof Timer) {
			// The timer check comes first so the startup timer always gets past the queriesStarted
			// gate; returning here also skips setSplitScreenOption.
			queriesStarted = true;
			studies.submitQueries();
			return;
		}
		else
		if (!queriesStarted) return;

		// Each command string matches at most one branch; most branches fall through to
		// setSplitScreenOption at the end, while branches that return early skip it.
		String ac = be.getActionCommand();
		if (ac.equals("delete")) {
			studies.deleteSelection();
		}
		else
		if (ac.equals("print")) {
			studies.printSplash();
		}
		else
		if (ac.equals("dprint")) {
			studies.dicomPrint();
		}
		else
			
		if (ac.equals("refresh")) {
			studies.submitQueries();
		}
		else
		if (ac.equals("autohide")) {
			// Auto-hide in progress relays out without forcing the StudySelector; "autohideDone"
			// below forces it.
			doLayout(false);
		}
		else
		if (ac.equals("autohideDone")) {
			doLayout(true);
		}
		else
		if (ac.equals("search")) {
			// copy view-specific filters to list model
			if (quickSearch != null) {
				// do the query
				Hashtable qTable = quickSearch.getQuery();
				// The search bar's query table is merged into the StudySelector's parameters
				// before the queries run again, then the diary buttons are refreshed.
				studies.addQueryParameters(qTable);
				studies.submitQueries();
				updateDiaryControls();
			}
		}
		else
		if (ac.equals("home")) {
			// Returns to the start state: all tabs and fullscreen windows closed, storage
			// listeners cleared, and the queries rerun.
			studies.closeAll();
			closeAllFullscreens();
			NCaseUI.clearStorageListeners();
			studies.submitQueries();
		}
		else
		if (ac.equals("closetab")) {
			studies.closeCurrentClosable();
		}
		else
		if (ac.equals("calendar")) {
			// Each of these toggles reads the current visibility from the StudySelector and sets
			// the opposite.
			studies.setCalendarVisible( ! studies.getCalendarVisible());
		}
		else
		if (ac.equals("modalities")) {
			studies.setModalitiesVisible( ! studies.getModalitiesVisible());
		}
		else
		if (ac.equals("sidebar")) {
			studies.setSidebarVisible( ! studies.getSidebarVisible());
		}
		else
		if (ac.equals("requests")) {
			studies.setPendingVisible( ! studies.getPendingVisible());
		}
		else
		if (ac.equals("sites")) {
			studies.setSiteSelectorVisible( ! studies.getSiteSelectorVisible());
		}
		else
		if (ac.equals("procs")) {
			studies.setDiaryProcedureVisible( ! studies.getDiaryProcedureVisible());
		}
		else
		if (ac.equals("rishome")) {
			studies.closeAll();
			studies.showWorkflow(true, this);
		}
		else
		if (ac.equals("mail")) {
			// Switches between the mail page and the plain splash page and sets the report button
			// state to match.
			if (studies.currentIsMail()) {
				studies.setSplashType("splash");
				control.setReportDisplayed(false);
			}
			else {
				studies.setSplashType("mail");
				control.setReportDisplayed(true, true);
			}
			selectionUpdate();
		}
		else
			
		// KEY OBJECT STUFF
			
		if (ac.equals("keyobject")) {
			
			// When a key object page is showing, the command returns to the splash page. Otherwise
			// the subset auto-save settings are tried first and each returns at once after saving,
			// which skips the page change and selectionUpdate.
			if (control.getKODisplayed()) {
				studies.setSplashType("splash");
				control.setKODisplayed(false);
			}
			else {
				// autosave-as-subset handling
				if (NCaseUI.getBoolean("ChosenSubset.autoSave", true) && studies.isShowingSubsetSelection()) { // a subset is being selected
						studies.saveChosenSubset();
						return;
				}
				if (NCaseUI.getBoolean("ChosenSubset.autoSaveScreen", false)) {
						studies.saveScreenAsSubset();
						return;
				}
				studies.setSplashType("subset");
				control.setKODisplayed(true);
			}
			selectionUpdate();
		}
		else
			
		// REPORT STUFF
		if (ac.startsWith("report=")) {
			// The report name is what follows the 7-character prefix, so "report=summary" asks for
			// splash type "summary"; a second press while a report is selected returns to the
			// splash page.
			if (control.getReportSelected()) {
				studies.setSplashType("splash");
				control.setReportDisplayed(false);
			}
			else {
				studies.setSplashType(ac.substring(7));
				control.setReportDisplayed(true);
			}
			selectionUpdate();
		}
		else
		if (ac.startsWith("template=")) {
			if (control.getReportSelected()) {
				studies.setSplashType("splash");
				control.setReportDisplayed(false);
			}
			else {
				// Unlike the report branch, the whole command, prefix included, is passed as the
				// splash type.
				studies.setSplashType(ac);
				control.setReportDisplayed(true);
			}
			selectionUpdate();
		}
		else
		
		// selection stuff
		if (ac.equals("splitscreen")) {
			// Needs at least one display tab; returning early also skips setSplitScreenOption.
			// Example: with 3 tabs and no split, the view is split at 3 with a 0.3333 ratio and
			// tab 2 is selected.
			int currentTabs = studies.getDisplayIndex(); // nb not index of current tab
			if (currentTabs <= 0) return;

			if (studies.isSplit()) {
				studies.setSplitAt(0, 0.0);
				control.setIsSplit(false);
			}
			else {
				studies.setSplitAt(currentTabs, 0.3333);
				studies.setSelectedIndex(currentTabs-1); // back to last tab
				control.setIsSplit(true);
			}
		}
		else
		if (ac.equals("stats")) {
			// Both calls read the old stats state, so the view and the button flip together.
			studies.showStats( ! control.getStatsDisplayed());
			control.setStatsDisplayed( ! control.getStatsDisplayed());
		}
		else
		if (ac.equals("preferences") || ac.equals("profile")) {
			// The options dialog is built once; on reuse every pane is re-enabled first, and the
			// "profile" command then narrows it to the modality and preference panes. The wait
			// cursor stays until setVisible returns.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (options == null) {
			    Frame parent = NCaseUI.getParentFrame(this);
			    options = new ExplorerOptions(parent, NCaseUI.getTranslation("Settings"), NCaseUI.mailServiceEnabled());
			    options.setOptionListener(this);
			}
			else {
				options.dataSourcePrefsEnabled(true);
				options.serverPrefsEnabled(true);
				options.modalityPrefsEnabled(true);
				options.mailPrefsEnabled(NCaseUI.mailServiceEnabled());
				options.prefsPrefsEnabled(true);
			}
			NCaseUI.setThrottle(2000);
			if ("profile".equals(ac)) {
				options.dataSourcePrefsEnabled(false);
				options.serverPrefsEnabled(false);
				options.modalityPrefsEnabled(true);
				options.mailPrefsEnabled(false);
				options.prefsPrefsEnabled(true);
			}
			options.setVisible(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		else
		if (ac.startsWith("view=")) {
			// Maps tree, query and table to result styles 0, 1 and 2 and disables the diary
			// buttons. Diary maps to 100, enables them and returns without rerunning the queries.
			// Merged, unmerged and custom fall through to the rerun; any other name is printed and
			// still reruns.
			String view = ac.substring(5);
			if ("tree".equals(view)) {
				studies.setResultsStyle(0);
				if (diaryControl != null) diaryControl.setButtonsEnabled(false);
			}
			else
			if ("query".equals(view))  {
				studies.setResultsStyle(1);
				if (diaryControl != null) diaryControl.setButtonsEnabled(false);
			}
			else
			if ("table".equals(view))  {
				studies.setResultsStyle(2);
				if (diaryControl != null) diaryControl.setButtonsEnabled(false);
			}
			else
			if ("diary".equals(view))  {
				studies.setResultsStyle(100);
				if (diaryControl != null) {
					diaryControl.setButtonsEnabled(true);
					updateDiaryControls();
				}
				return;
			}
			else
			if ("merged".equals(view) || "unmerged".equals(view) || "custom".equals(view)) {
				// ignore these as they mean nothing
			}
			else
			{
				System.out.println("ExplorerTool: unknown view option "+view);
			}

	        // dynamically update results display on change in view option
			studies.submitQueries();
			selectionUpdate();
		}
        else
        if (ac.startsWith("diary=")) {
            // The "procs" button is enabled only for the "day" range.
            String range = ac.substring(6);
            diaryControl.setButtonEnabled("procs", "day".equals(range));
            studies.setDiaryRange(range);
        }
        else
        if (ac.equals("today")) {
            // Moves the date range to today's date in the normalised form NCaseUI uses.
            studies.setDateRange(NCaseUI.getNormalizedDate(new Date(System.currentTimeMillis())));
        }
        else
        if (ac.startsWith("diarytype=")) {
        	String mode = ac.substring(10);
        	studies.setDiaryStyle(mode);
        }
		else
		if (ac.equals("scan")) {
            // Works only when a single study is selected and a scanner is installed. The options
            // dialog picks the document type; cancelling stops the scan, and any unlisted type
            // keeps the default destination and the "Scanned Documents" description.
            if (studies.isSingleStudySelected() && NCaseUI.getScannerInstalled()) {
            	String calledAE = null; // default behaviour
            	String studyDesc = NCaseUI.getTranslation("Scanned Documents");
                if (NCaseUI.getBoolean("scanner.showoptions", true)) {
                    ScannerOptionsDialog optionsDialog = new ScannerOptionsDialog(NCaseUI.getParentFrame(this));
                    optionsDialog.show();
                    if (optionsDialog.isCancelled()) return;                    
                    String docType = optionsDialog.getDocType();
                    if ("Consent".equalsIgnoreCase(docType)) {
                        calledAE = "RIS.CONSENT";
                        studyDesc = NCaseUI.getTranslation("Consent Form");
                    }
                    else if ("Referral".equalsIgnoreCase(docType)) {
                        calledAE = "RIS.SCANNED";
                        studyDesc = NCaseUI.getTranslation("Scanned Referral Documents");
                    }
                    else if ("Note".equalsIgnoreCase(docType)) {
                        calledAE = "RIS.NOTES";
                        studyDesc =  NCaseUI.getTranslation("Scanned Notes");
                    }
                }
                // The destination is the study list's storage URL, falling back to its last query;
                // if neither exists, or the selection's list model is not a DicomStudyList,
                // nothing is scanned.
                PatientTreeNode responseNode = studies.getQueryResultsStep().getFirstSelectedNode();
                QueryListModel qlm = responseNode.getListModel();
                if (qlm instanceof DicomStudyList) {
                	// TODO which is the correct server - QLM or a property ?
                    DicomStudyList dsl = (DicomStudyList)qlm; 
                    String destination = dsl.getStorageURL();
                    if (null == destination)
                    	destination = dsl.getLastQuery();
                    if (null != destination) {
                        scanner = TwainScanner.getInstance();
                        // The patient fields of the selected node are copied so the series fields
                        // added below change only this copy.
                        Hdr demographics = getDemographicsFromSelection(responseNode);
                        // add desc and date now-ish
                        demographics.put("[0x0008][0x0021]", // SeriesDate
                                NCaseUI.getNormalizedDate(new Date()));
                        demographics.put("[0x0008][0x0031]", // SeriesTime
                                NCaseUI.getNormalizedTime(new Date()));
                        demographics.put("[0x0008][0x103e]", // SeriesDesc
                                studyDesc);
                        try {
                            // With a document type chosen, its called AE (for example
                            // "RIS.CONSENT") replaces the one in the destination URL. Without one,
                            // a destination equal to the default PACS connection's last query is
                            // replaced by null. A failure here is only traced and the scan still
                            // runs with the destination as it stands.
                            if (calledAE != null) {
                                DicomURL urlObj = new DicomURL(destination);
                                urlObj.setCalledAE(calledAE);
                                destination = urlObj.toString();
                            }
                            else {
                                // check for default connection
                                if (destination.equals(QueryFactory.getPacsConnection().getLastQuery()))
                                    destination = null;
                            }
                        }
                        catch (Exception e) {
                            NCaseUI.trace("ExplorerTool",
                                    "scan action error: "+e, 3);
                        }
                        doScan(destination, demographics);
                    }
                }
                
            }
		}
		else
		if (ac.equals("selecttab")) {
			// Tab and data selection changes only need the enable states recomputed.
			selectionUpdate();
		}
		else
		if (ac.equals("selectdata")) {
			selectionUpdate();
		}
		else
		if (ac.equals("scrolled")) {
			scrollUpdate();
		}
        else
        if (ac.equals("disposefs")) {
            closeAllFullscreens();
        }
        else
		if (ac.equals("fullscreen")) {
			// for each monitor, display a fullscreen window
			JComponent client = getMaximizableParent(be.getSource());
			if (client == null) return;
			String title = "FullScreen";
			if (client instanceof ContentRenderer) {
				title = ((ContentRenderer)client).getTitle(false);
			}

			// see if window already tied to target screen
			int screenID = Monitor.nextFullscreenMonitor();
			if (fullscreen[screenID] != null) { // already one on that screen
				// simply change the client component
				fullscreen[screenID].setClient(title, (JComponent)be.getSource());
			}
			else {
			    int monitor = Monitor.getNthScreenNum(screenID);
			    fullscreen[screenID] = new FullScreen(
			    	NCaseUI.getParentFrame(this), title, (JComponent)be.getSource(), monitor);
			    fullscreen[screenID].setRearrangeManager(this);
			}
			NCaseUI.setThrottle(4000);
			fullscreen[screenID].setVisible(true);
		}
		else
		if (ac.equals("selectmail")) {
			selectionUpdate();
		}
		else
		if (ac.equals("window")) {
			// Drag modes by command: window 1, zoom 2, pan 3, rearrange 4, overlay 5, select 6,
			// measure 7, slice 8, magnify 9. Window, slice, pan and rearrange do not update the
			// cursor bar.
			studies.setDragMode(1);
		}
		else
		if (ac.equals("zoom") || ac.startsWith("zoom=Zoo")) { // either => selected
			studies.setDragMode(2);
            cursorModes.setDragMode(2);
		}
		else
		if (ac.startsWith("zoom=Mag")) { // mag => toggle
			studies.setDragMode(9);
            cursorModes.setDragMode(9);
		}
		else
		if (ac.startsWith("overlay")) {
			// The argument starts after "overlay" and one separator, so "overlay=arrow" passes
			// "arrow".
			studies.setDragMode(5, ac.substring(8));
            cursorModes.setDragMode(5);
		}
		else
		if (ac.equals("slice")) {
			studies.setDragMode(8);
		}
		else
		if (ac.startsWith("measure")) {
			// As with overlay, "measure=length" passes "length".
			studies.setDragMode(7, ac.substring(8));
            cursorModes.setDragMode(7);
		}
		else
		if (ac.equals("page-forward")) {
			studies.nextPage();
		}
		else
		if (ac.equals("page-back")) {
			studies.previousPage();
		}
		else
		if (ac.equals("back-se")) {
			studies.stepCurrentSeries(-1);
		}
		else
		if (ac.equals("forward-se")) {
			studies.stepCurrentSeries(1);
		}
		else
		if (ac.equals("back-im")) {
			studies.stepCurrentImage(-1);
		}
		else
		if (ac.equals("forward-im")) {
			studies.stepCurrentImage(1);
		}
		else
			
		// sub-menu actions
		if (ac.startsWith("tools")) {
			// The part after "tools" and one separator picks the bar: a name starting "Standard"
			// toggles the Explorer bar, anything else toggles the cursor bar.
			String subOp = ac.substring(6);
			if (subOp.startsWith("Standard")) {
				control.setVisible( ! control.isVisible());
			}
			else {
				cursorModes.setVisible( ! cursorModes.isVisible());
			}
		}
		else
		if (ac.startsWith("zoom=X ")) {
			// "zoom=X 2.0" zooms by 2.0; text that is not a number throws a NumberFormatException
			// out of this method.
			String sFactor = ac.substring(7);
			double factor = Double.valueOf(sFactor).doubleValue();
			studies.doZoom(factor);
		}
		else
		if (ac.startsWith("Preset=")) {
			// The preset is built from the name after "Preset=".
			String name = ac.substring(7);
			
			studies.setWindowPreset(new WindowPreset(name));
		}
		else
		if (ac.equals("EditPresets")) {
			studies.startPresetEditor();
		}
		else
		if (ac.equals("rotate")) {
			// Plain "rotate" turns by 90 degrees; "rotate=180" turns by the given number of
			// degrees.
			studies.doRotate(90.0);
		}
		else
		if (ac.startsWith("rotate=")) {
			double rotation = Double.valueOf(ac.substring(7)).doubleValue();
			studies.doRotate(rotation);
		}
		else
		if (ac.equals("mirrorx")) {
			// Axis 0 for mirrorx and 1 for mirrory.
			studies.doMirror(0);
		}
		else
		if (ac.equals("mirrory")) {
			studies.doMirror(1);
		}
		else
		if (ac.equals("pan")) {
			studies.setDragMode(3);
		}
		else
		if (ac.equals("rearrange")) {
			studies.setDragMode(4);
		}
		else
		if (ac.startsWith("select=")) { // cursor extended menu items
			// The text after "select=" is passed as the select mode's argument.
			studies.setDragMode(6, // select 
				ac.substring(7));
            cursorModes.setDragMode(6);
		}
		else
		if (ac.startsWith("dragmode=")) { // cursor button items
			// "dragmode=4" sets mode 4 on both the cursor bar and the StudySelector, with no
			// argument.
			int mode = Integer.parseInt(ac.substring(9));
            cursorModes.setDragMode(mode);
			studies.setDragMode(mode, null);
		}
		else
		if (ac.startsWith("triangulate")) {
			// "triangulate=true" or "=false" sets the state; plain "triangulate" toggles it. The
			// cursor bar is then set from the StudySelector's actual state rather than from the
			// request.
			if (ac.startsWith("triangulate=")) {
				Boolean triangulate = new Boolean(ac.substring(12));
				studies.setTriangulate(triangulate);
			}
			else {
				studies.setTriangulate( ! studies.triangulationSelected());
			}
			cursorModes.setTriangulated(studies.triangulationSelected());
		}
		else
		if (ac.startsWith("xref")) {
			// "xref=..." passes its mode text; plain "xref" toggles cross-referencing.
			if (ac.startsWith("xref=")) {
				String xModes = ac.substring(5);
				studies.setXref(xModes);
			}
			else {
				studies.setXref( ! studies.isXrefed());
			}
			selectionUpdate();
		}
        else
        if (ac.startsWith("setmatrix")) {
            // Anything from the first ';' on is dropped, so "setmatrix=3*2;x" asks for "3*2"; a
            // ';' at position 0 is not stripped. Plain "setmatrix" uses "2*1".
            if (ac.startsWith("setmatrix=")) {
                String layout = ac.substring(10);
            	int pos;
            	if ((pos = layout.indexOf(";")) > 0)
            		layout = layout.substring(0, pos);
                studies.setPreferredMatrix(layout);
            }
            else {
                studies.setPreferredMatrix("2*1");
            }
        	selectionUpdate();
        }
        else
        if (ac.startsWith("screenformat")) {
            // Same default as setmatrix, but the layout text after the prefix is passed unchanged.
            if (ac.startsWith("screenformat=")) {
                studies.setPreferredLayout(ac.substring(13));
            }
            else {
                studies.setPreferredLayout("2*1");
            }
        }
        else
		if (ac.equals("cancel")) {
			studies.reportActionPerformed(be);
		}
		else
		if (ac.equals("dataupdated")) {
			// Only a MailComposer source is handled; the options dialog is built if needed and is
			// given the image resolution and the uncompressed and compressed sizes for display.
			Object ml = be.getSource();
			if (ml instanceof MailComposer) {
				if (options == null) {
				    Frame parent = NCaseUI.getParentFrame(this);
				    options = new ExplorerOptions(parent, NCaseUI.getTranslation("Explorer Options"), NCaseUI.mailServiceEnabled());
				    options.setOptionListener(this);
				}
				MailComposer mc = (MailComposer)ml;
				Rectangle bounds = mc.getImageBounds();
				options.setImageResolution(bounds.width, bounds.height);
				options.setRealImageSize(mc.getUncompressedImageSize());
				options.setImageSize(mc.getCompressedImageSize());
			}
		}
		else {
			// These archive and image format options are forwarded to the report handling
			// unchanged.
			if (ac.startsWith("quality=")
			|| ac.startsWith("encrypt")
			|| ac.startsWith("imagetype")
			|| ac.startsWith("show")
			|| ac.startsWith("imagesize=")) {
				studies.reportActionPerformed(be); // pass archive and imageFormat options
			}
			else
            if (ac.startsWith("language")) {
                LanguageDialog languageDialog = new LanguageDialog(this, NCaseUI.getParentFrame(this), NCaseUI.getTranslation("Languages"), true);
                languageDialog.show();
            }
            else
            if (ac.equals("servicetools")) {
                ServiceOptionsDialog dialog = new ServiceOptionsDialog(this, NCaseUI.getParentFrame(this), NCaseUI.getTranslation("Service Tools"), true);

                // framed dialog in parent centre
                Dimension pSize = this.getSize();
                Dimension d = dialog.getSize();
                Point p = new Point(0,0);
                SwingUtilities.convertPointToScreen(p, this);
                p.x += (pSize.width-d.width)/2;
                p.y += (pSize.height-d.height)/2;
                dialog.setLocation(p);

                dialog.show();
            }
			else
			if (ac.startsWith("New=")) {
				// Sub-operations are matched by prefix on the text after "New=".
				String subOp = ac.substring(4);
				if (subOp.startsWith("Filter")) {
					studies.addUserFilter();
				}
				else
				if (subOp.startsWith("Window")) {
					// ActionListener to desktop which assembles data from selection
					if ( desktop != null) {
						desktop.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "AddWindow"));
					}
				}
				else
				if (subOp.startsWith("template")) {
					if (tempMan == null) {
						tempMan = new TemplateManager(NCaseUI.getParentFrame(this), NCaseUI.getTranslation("Letter Templates"));
					}
					tempMan.show();
				}
				else
				if (subOp.startsWith("Referrer")) {
					// Referrer management needs a RIS connection; without one the command returns
					// early.
					RisListModel rm = QueryFactory.getRisConnection();
					if (rm == null) return;

					if (referrerManager == null) {
						// The first use builds the manager with this panel as listener; later uses
						// re-register this panel and reopen the connection before showing it.
						referrerManager = ReferrerManagement.getInstance(
							NCaseUI.getParentFrame(this), NCaseUI.getTranslation("Referrer Management"), false, true, this);
						referrerManager.setRis(rm);
					}
					else {
						referrerManager.addReferrerListener(this);
						referrerManager.openConnection(); // in case we closed it since
					}
					referrerManager.setVisible(true);
				}
				else
				if (subOp.startsWith("Letter")) {
					// The three letter commands differ only in the dispatch method passed on.
					takeALetterPlease(this, null, null, "POST");
				}
				else
				if (subOp.startsWith("Fax")) {
					takeALetterPlease(this, null, null, "FAX");
				}
				else
				if (subOp.startsWith("Email")) {
					takeALetterPlease(this, null, null, "EMAIL");
				}
				else
				if (subOp.startsWith("Procedure")) {
					// Built once in browse mode, since select mode is turned off.
					if (procedureManager == null) {
						procedureManager = new ExamDialog(
					    		NCaseUI.getParentFrame(this), NCaseUI.getTranslation("Exam Manager"), true, null);
					    procedureManager.setSelectMode(false);
					}
					procedureManager.setVisible(true);
				}
				else
				if (subOp.startsWith("GroupedProcedure")) {
					// A new grouping dialog is built, packed and centred over this panel on every
					// use.
					GroupedProceduresDialog groupDialog = new GroupedProceduresDialog(
							this, NCaseUI.getParentFrame(this), NCaseUI.getTranslation("Procedure Groups"), true);
					groupDialog.pack();
					// framed dialog in parent centre
					Dimension pSize = this.getSize();
					Dimension d = groupDialog.getSize();
					Point p = new Point(0,0);
					SwingUtilities.convertPointToScreen(p, this);
					p.x += (pSize.width-d.width)/2;
					p.y += (pSize.height-d.height)/2;
					groupDialog.setLocation(p);
					groupDialog.show();
				}
				else
				if (subOp.startsWith("Connect")) {
					// Reuses the options dialog but leaves only the data source pane enabled.
					if (options == null) {
					    Frame parent = NCaseUI.getParentFrame(this);
					    options = new ExplorerOptions(parent, NCaseUI.getTranslation("Explorer Options"), NCaseUI.mailServiceEnabled());
					    options.setOptionListener(this);
					}
					// configure for source management only
					options.dataSourcePrefsEnabled(true);
					options.serverPrefsEnabled(false);
					options.modalityPrefsEnabled(false);
					options.mailPrefsEnabled(false);
					options.prefsPrefsEnabled(false);
					NCaseUI.setThrottle(2000);
					options.setVisible(true);
				}
			}
			else
			if (ac.startsWith("Open=")) {
				// The text after "Open=" chooses HL7, File or DICOMDIR, ignoring case; any other
				// value is traced and the command ends before a chooser is shown.
				String subOp = ac.substring(5);
				// present file filter and select
				JFileChooser fc = new JFileChooser();
				fc.setPreferredSize(new Dimension(480,380));
				ImageFileFilter imgFilter = new ImageFileFilter();
				String fileExt = null;

				if (subOp.equalsIgnoreCase("HL7")) {
					fileExt = "dat";
					imgFilter.addExtension(fileExt);
					imgFilter.setDescription("HL7 Message (." +fileExt +")");
				}
				else
				if (subOp.equalsIgnoreCase("File")) {
					imgFilter.addExtension("dcm");
					imgFilter.addExtension("gif");
					imgFilter.addExtension("jpg");
					imgFilter.addExtension("pdf");
					imgFilter.setDescription("Image File");
				}
				else
				if (subOp.equalsIgnoreCase("DICOMDIR")) {
					imgFilter.setDescription("DICOMDIR");
				}
				else {
					NCaseUI.trace("ExplorerTool", "Unknown open option="+subOp, 3);
					return;
				}
				fc.addChoosableFileFilter(imgFilter);

				// set current directory to last one used

				String dirString = NCaseUI.getString("hl7.import.path");
				if (dirString!=null)
					fc.setCurrentDirectory(new File(dirString));
				int result = fc.showOpenDialog(NCaseUI.getParentFrame(this));

				File testFile = null;
				// Cancelling or closing the chooser ends the command with nothing opened.
				if (result != JFileChooser.APPROVE_OPTION) {
					// user cancels command
					return;
				}
				testFile = fc.getSelectedFile();
				NCaseUI.addProperty("hl7.import.path", fc.getCurrentDirectory().getPath());

				if (testFile != null) {
					// check filter extension
					String fileName = testFile.getName();
					if (fileExt != null && !fileName.endsWith("."+fileExt)) {
						fileName = fileName + "." + fileExt;
					}
				}
				if (testFile == null) return;

				// check contents wrt format
				if (subOp.equalsIgnoreCase("HL7")) {

					// The whole file is read in one call into a buffer sized by available(); a
					// read failure is traced and nothing is shown.
					byte data[] = null;

					try {
						FileInputStream in = new FileInputStream(testFile);
						data = new byte[in.available()];
						in.read(data);
						in.close();
					}
					catch (Exception ex) {
						NCaseUI.trace("ExplorerTool",
							"Failed to read HL7 file "+testFile.getPath()+":"+ex, 2);
						return;
					}

					if (data == null || data.length < 1) return;

					String message = null;
					
					try {
						// Converts the raw bytes into the message text; if that fails the stack
						// trace is printed and no dialog appears.
						message = Hl7Message.fixHL7Data(data);
					}
					catch (Exception e) {
						e.printStackTrace();
						return;
					}
					HL7MessageDialog hl7Dialog = new HL7MessageDialog(
						NCaseUI.getParentFrame(this), NCaseUI.getTranslation("HL7 Message Client"));
					// A message the dialog rejects is traced and not shown.
					if (!hl7Dialog.setMessage(message, null, null, null, null, null)) {
						NCaseUI.trace("ExplorerTool",
							"Failed to read HL7 file "+testFile.getPath()+": HL7 Verifier failed", 2);
						return;
					}

					// framed dialog in parent centre
					Dimension pSize = this.getSize();
					Dimension d = hl7Dialog.getSize();
					Point p = new Point(0,0);
					SwingUtilities.convertPointToScreen(p, this);
					p.x += (pSize.width-d.width)/2;
					p.y += (pSize.height-d.height)/2;
					hl7Dialog.setLocation(p);

					hl7Dialog.show();
				}
				else
				if (subOp.equalsIgnoreCase("File")) {
					// the File source's reader, picked by extension
					studies.addDerivedImage(new ImageFileList(testFile.getParent()).getDataFiles(testFile.getPath())[0], testFile.getName());
				}
				else
				if (subOp.equalsIgnoreCase("DICOMDIR")) {
					// listed as a Local source reads it
					DataSource ds = new DataSource();
					// The directory file becomes a selected local data source named by its path,
					// is added as a query and the queries rerun; a failure to create the query is
					// traced and nothing is added.
					ds.type = QueryFactory.QUERY_LOCAL;
					ds.name = testFile.getPath();
					ds.queryString = "file:/"+testFile.getPath();
					ds.selected = true;
					try {
						studies.addQuery(ds, QueryFactory.createQuery(ds));
					}
					catch (Exception ex) {
						NCaseUI.trace("ExplorerTool",
							"Failed to read DICOMDIR "+testFile.getPath()+":"+ex, 2);
						return;
					}
					studies.submitQueries();
				}
				
			}
			else // domain 
			if (ac.startsWith("domain=")) {
				// Selects the named domain filter and reruns the queries with it.
				String domain = ac.substring(7);
				studies.setSelectedFilter(domain);
				studies.submitQueries();
			}
			else
			if (ac.equals("about")) {
				// Built and centred once; later uses show it at its first position.
				if (about == null) {
					about = new AboutDialog();
		            // framed dialog in parent centre
		            Dimension pSize = this.getSize();
		            Dimension d = about.getSize();
		            Point p = new Point(0,0);
		            SwingUtilities.convertPointToScreen(p, this);
		            p.x += (pSize.width-d.width)/2;
		            p.y += (pSize.height-d.height)/2;
		            about.setLocation(p);
				}
				about.show();
			}
			else
			if (ac.equals("plugins")) {
				new Plugin(NCaseUI.getParentFrame(this));
			}
			else
			if (ac.equals("mkplugin")) {
				new PluginInstaller();
			}
			else
			if (ac.equals("cmdprompt")) {
				new RisCommandDialog(NCaseUI.getParentFrame(this), "SQL over HL7").show();
			}
			else
            if ("apply".equals(ac)) {
                // nothing to do
            }
            else
            if ("logout".equals(ac)) {
                // Finds an enclosing PAM window through the cached class; when there is one it
                // shows its screen lock, otherwise the whole JVM exits.
                PAM root = (PAM)SwingUtilities.getAncestorOfClass(pamClass != null ? pamClass : (pamClass = classForName("ncase.util.PAM")), this);
                if (root != null) {
                    root.showScreenLock(true);
                }
                else {
                    System.exit(0);
                }
            }
            else
            if ("tabdeleted".equals(ac)) {
                // sign off a la Queries
            }
            else
            if (ac.startsWith("diaryscale=")) {
                // Reads the single character after "diaryscale=" as the number of pixels per
                // minute, so "diaryscale=2" gives 2.
                studies.setDiaryPixelsPerMin(Integer.parseInt(ac.substring(11,12)));
            }
            else
            if (ac.startsWith("dshow=")) {
                // The diary filter is taken from the diary bar's status filter, not from the
                // command text.
                studies.updateDiaryFilter(diaryControl.getStatusFilter());
            }			
            else
            if (ac.startsWith("locale=")) {
                // Language to swap into a running instance of NCaseUI
                try {
                    // "locale=en_GB" becomes language "en", country "GB". Text without an
                    // underscore makes nextToken throw, which is caught and printed, leaving the
                    // locale unchanged.
                    StringTokenizer st = new StringTokenizer(ac.substring(7),"_");
                    Locale locale = new Locale( st.nextToken(), st.nextToken(), "");
                    System.out.println("ExplorerTool Switch Locale to "+locale);
                    Locale.setDefault(locale);
                    NCaseUI.setTranslation(locale);
                    // update all known components here
                    updateUILocale();
                } catch (Exception e) {e.printStackTrace();}
            }			
            else
            if (ac.startsWith("compressor=")) {
                // Needs a current splash page whose first page data is a Vector of exactly one
                // data file; otherwise the command ends quietly.
                SplashPage page = studies.getCurrentSplash();
                if (page == null) return;
                Object data = page.getPageData(0);
                if (data == null || !(data instanceof Vector) || ((Vector)data).size() != 1) return; // single datafile only
                DataFile dataFile = (DataFile)((Vector)data).elementAt(0);
                if (ac.equals("compressor=wavelet")) {
                    compressorDialog = new WaveletCompressorDialog(NCaseUI.getParentFrame(this),
                            NCaseUI.getTranslation("Wavelet Compression Tool"));
                    compressorDialog.setInputData(dataFile);
                    compressorDialog.show();
                }
            }			
			else {
				// Unrecognised commands are only traced.
				NCaseUI.trace("ExplorerTool", "actionPerformed ignored = "+ac, 3);
			}
		}
	    // Runs after every branch that did not return, keeping the split button in step with the
	    // number of display tabs.
	    setSplitScreenOption();	    
	}

	/**
	 * The options dialog is hidden and dropped so it is rebuilt with the new translations; the
	 * dispose call's failure, including when options is null, is swallowed. Each present bar, the
	 * StudySelector and any enclosing RootWindow then refresh their text.
	 */
	public void updateUILocale() {
		if (options != null && options.isVisible())
			options.setVisible(false);
		try {options.dispose();} catch (Exception e) {}
		options = null;
		if (menubar != null && menubar instanceof LocaleListener)
			((LocaleListener)menubar).updateUILocale();
		if (quickSearch != null) quickSearch.updateUILocale();
		if (studies != null) 	studies.updateUILocale();
		if (cursorModes != null) cursorModes.updateUILocale();
		if (control != null) control.updateUILocale();
		if (diaryControl != null) diaryControl.updateUILocale();
		RootWindow rw = (RootWindow)SwingUtilities.getAncestorOfClass(rootWindowClass != null ? rootWindowClass : (rootWindowClass = classForName("ncase.swing.RootWindow")), this);
		if (rw != null) rw.updateUILocale();
	}


	// Secretary message - the default method is to post a letter
	public void takeALetterPlease(Object creator, String letterID, Vector whoTo) { 
		// Letters without an explicit method are sent by post.
		takeALetterPlease(creator,letterID, whoTo,"POST");
	}
	// Post a letter, by default about the current selection
	public void takeALetterPlease(Object creator, String letterID, Vector whoTo, String method) {
		// With no recipients given, the selected details are used. When a report is selected, its
		// fields are copied into the first recipient's header; a failure there is printed and the
		// letter dialog is still built.
		if (whoTo == null)
			whoTo = studies.getSelectedDetails();
		// Only one letter dialog exists at a time: the previous one is hidden and disposed before
		// the new one is created.
		if (letterCreationDialog != null) {
			letterCreationDialog.setVisible(false);
			letterCreationDialog.dispose();
		}
		// add report details if report selected
		String windowTitle = "Create a Letter";
		String context = "Appointment Letter";
		if (studies.selectionIsAReport()) {
			windowTitle = "Post this Report";
			context = "Report Letter";
			Hdr report = studies.getSelectedReportDetails();
			try {
				Hdr b = (Hdr)whoTo.elementAt(0);
				b.copy(report);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The context string ("Appointment Letter" or "Report Letter") is passed in the dialog's
		// letter ID slot, which LetterCreationDialog uses as the letter context.
		letterCreationDialog = new LetterCreationDialog(this,
			NCaseUI.getParentFrame(this), NCaseUI.getTranslation(windowTitle), true, whoTo, context, method);
		letterCreationDialog.setVisible(true);
	}
	
    /**
     * Reads counts and capabilities from the StudySelector once, then sets every related button
     * state. Print and cursor tools need at least one visible series tab. Arrange and
     * cross-reference need more than one, and format needs more than one series with no
     * triangulation.
     */
    public void selectionUpdate() {
    	int displayTabs = studies.getTotalVisibleSeriesCount(); 
    	int series = studies.getSeriesCount();
    	boolean hasMultiImages = studies.currentIsReformatable(); // some 3D seriess in here 
    	boolean isTriangulatable = studies.currentIsTriangulatable();
    	boolean couldBeXrefed = studies.currentCouldBeXRefed();

    	control.setPrintEnabled(displayTabs > 0);
    	control.setReportDisplayed(
    			studies.currentIsReport() || studies.currentIsMail(), 
    			studies.currentIsMail());
    	// Reports stay disabled while a key object is shown, even when tabs exist.
    	control.setReportEnabled(
    			(!studies.currentIsKeyObject()) 
    			&&
    			(displayTabs > 0 || studies.currentIsReport() || studies.currentIsMail()));
    	control.setNavigation(studies.hasBackPage(), studies.hasNextPage());
    	control.setKODisplayed(studies.currentIsKeyObject());

    	// Key objects can be chosen with any displayed tab, report, mail or key object page.
    	control.setKeyObjectsEnabled(
    		displayTabs > 0 || studies.currentIsReport() || studies.currentIsMail() || studies.currentIsKeyObject());
    	control.setReportableData(studies.getDisplayedDataSet());

    	// enable navigation and zoom tools
    	cursorModes.setButtonsEnabled(
    		displayTabs > 0, studies.hasDataTab());
    	cursorModes.setArrangeEnabled(
    		displayTabs > 1); // more than one tab
    	cursorModes.setFormatEnabled(
    		(!studies.triangulationSelected()) // format examination as a whole
    		&& (series > 1)); // more than one series
    	cursorModes.setMatrixEnabled(hasMultiImages);
    	// Image operations also need loaded image data and a view that is not triangulated.
    	cursorModes.setImageOpsEnabled(displayTabs >  0
    			&& studies.currentIsImage() // has some loaded imagery
    			&& !studies.triangulationSelected());  // not a triangulated view
    	cursorModes.setTriangulationEnabled(isTriangulatable);
    	cursorModes.setTriangulated(studies.triangulationSelected());
        cursorModes.setFused(studies.fusionSelected());
    	cursorModes.setXrefEnabled(couldBeXrefed && displayTabs > 1);
		cursorModes.setXrefOn(studies.isXrefed());

		// update diary controls if in use
		if (diaryControl != null) {
			// Diary buttons follow the diary's visibility, and their toggle states are refreshed
			// only while it is visible.
			boolean diaryIsVisible = studies.diaryIsVisible(); 
			diaryControl.setButtonsEnabled(diaryIsVisible);
			if (diaryIsVisible) updateDiaryControls();
		}
		
		// check for scrolling
		scrollUpdate();
		
		// layout controls
  	  	int preferredTabs = studies.getVisibleSeriesCount();
  	  	String defSeriesLayout;

  	  	// Default series layout: 2 visible series give "1x1", exactly 1 uses a RasterDimension
  	  	// built from the series count, and any other count, including 0 or 3, gives "2x1".
  	  	if (preferredTabs == 2) {
  	  		defSeriesLayout = "1x1";
  	  	}
  	  	else
  	  	if (preferredTabs != 1) {
  	  		defSeriesLayout = "2x1";
  	  	}
  	  	else {
  	  		RasterDimension matrixDim = new RasterDimension(series);
  	  		defSeriesLayout = "" 
  	  			+ matrixDim.width + "x" + matrixDim.height;
  	  	}
  	  	cursorModes.setDefaultSeriesLayout(defSeriesLayout, new ScreenFormatIcon(defSeriesLayout));
    	// The default image layout is computed only for reformatable data, with the same rule
    	// applied to visible and total image counts.
    	if (hasMultiImages) {
			int preferredImages = studies.getVisibleImageCount();
			int totalImages = studies.getCurrentImageCount();
    	
			String defImageLayout;
			if (preferredImages == 2) {
				defImageLayout = "1x1";
			}
			else
			if (preferredImages != 1) {
				defImageLayout = "2x1";
			}
			else {
				RasterDimension matDim = new RasterDimension(totalImages);
				defImageLayout = ""+matDim.width+"x"+matDim.height;
			}
			cursorModes.setDefaultImageLayout(defImageLayout, new ScreenFormatIcon(defImageLayout));
    	}
    }
	
    // REVISIT need to do something here
	private void scrollUpdate() {
	}
    
	public void repaint() {
		// Every repaint request first passes 1000 to NCaseUI.setThrottle.
		NCaseUI.setThrottle(1000);
		super.repaint();
	}

	//ImageSelectionListener message
	public void selectionChanged(Object selector, Vector dataSelected) {
		
		// if "Query only" don't get this object - nothing useful can be done with images anyway
		if (!NCaseUI.getBoolean("Query.only")) {
			// In query-only mode no transfer manager is built and the delete and navigation
			// buttons are left as they are; the scan button is updated in either mode unless its
			// setting is false.
			if (copier == null) {
			    Frame parent = NCaseUI.getParentFrame(this);
			    copier = new TransferManager(
			    	parent, NCaseUI.getTranslation("Copying")+"...");
                studies.setTransferManager(copier);
			}
			control.setDeleteEnabled(studies.anySelectionDeletable());
			control.setNavigation(studies.hasBackPage(), studies.hasNextPage());
		}

		if (NCaseUI.getBoolean("explorertool.canaddscanneddocs", true))		
			control.setScanEnabled(studies.isSingleStudySelected());
	}
	
	/**
	 * Hides every open dialog. The post-process and compressor dialogs are also disposed and
	 * cleared so they are rebuilt next time, while the others are kept for reuse; all fullscreen
	 * windows are closed.
	 */
	public void collapseDialog() {
		if (options != null && options.isVisible())	{
			options.setVisible(false);
		}

		if (copier != null && copier.isVisible()) {
			copier.setVisible(false);
		}

		if (about != null && about.isVisible()) {
			about.setVisible(false);
		}

		if (referrerManager != null && referrerManager.isVisible()) {
			referrerManager.done();
		}
		
		if (ppDialog != null && ppDialog.isVisible()) {
			ppDialog.setVisible(false);
			ppDialog.dispose();
			ppDialog = null;
		}
		
		if (compressorDialog != null && compressorDialog.isVisible()) {
			compressorDialog.setVisible(false);
			compressorDialog.dispose();
			compressorDialog = null;
		}
		
		if (procedureManager != null && procedureManager.isVisible())
			procedureManager.setVisible(false);

		if (letterCreationDialog != null && letterCreationDialog.isVisible())
			letterCreationDialog.setVisible(false);
		
		if (tempMan != null && tempMan.isVisible()) {
			tempMan.collapseDialog();
			tempMan.setVisible(false);
		}
        // delete all fullscreen
        closeAllFullscreens();
	}

	// Create tools submenu
	public JMenu getToolsMenu() {
		// Each entry's state image is "off.gif" while its bar is visible and "on.gif" while
		// hidden; the wavelet tool item is added only when JPegDataFile reports wavelet output is
		// available.
		String[] toolMenu = { "Standard Buttons", "Image Modes" };
		String[] stateImages = new String[toolMenu.length];
		
		if (control.isVisible()) {
			stateImages[0] = "off.gif";
		}
		else {
			stateImages[0] = "on.gif";
		}

		if (cursorModes.isVisible()) {
			stateImages[1] = "off.gif";
		}
		else {
			stateImages[1] = "on.gif";
		}
		
		TvMenu tools = new TvMenu("Tools", "tools.gif", toolMenu, stateImages, this, null, 0, 0);
		
		if (JPegDataFile.writesWavelet())
			tools.add(tools.makeItem(this, new Point(), null, "wavelet", "Wavelet Compression Tool", "compressor", NCaseUI.getIcon("wavelet.gif")));
		
		return tools;
	}

	private void setSplitScreenOption() {
		// Split is offered only when the StudySelector reports at least one display tab.
		control.setIsSplit(studies.isSplit());
		int currentTabs = studies.getDisplayIndex(); // nb not index of current tab
		control.setSplitEnabled(currentTabs > 0);
		studies.setSplitEnabled(currentTabs > 0);
	}

	/**
	 * Walks up the ancestors of the source to the nearest SplashPage and returns it, or its parent
	 * report when that is a MailContentViewer. Returns null when the source is not a JComponent,
	 * when a non-JComponent container is reached first, or when no SplashPage is found.
	 */
	private JComponent getMaximizableParent(Object source) {
		if (! (source instanceof JComponent)) return null;
		
		JComponent parent = (JComponent)source;
		Object relPar = null;
		SplashPage holder = null;
		// loop up to SplashPage & report it
		Container c;
		while ((c = parent.getParent()) != null) {
			if (c instanceof SplashPage) {
				holder = (SplashPage)c;
				break;
			}
			if (c instanceof JComponent)
				parent = (JComponent)c;
			else break;
		}
		relPar = holder;
		if (holder != null) {
			// check for maximizable report
			Object c2 = holder.getParentReport();
			if (c2 instanceof MailContentViewer)
				relPar = c2;
		}
		
		return (JComponent)relPar;
	}

	//DisplayPageListener messages
	public void dataLoaded(Component source) { }

	public void dataUpdated(Component source) { }

	public void pageRemoved(Component source) {
		// Closing the fullscreens first means no window still shows the page being closed.
		closeAllFullscreens();
		studies.closeCurrentSplash();
	}
	

    public void closeAllFullscreens() {
    	// Each window's client is cleared before it is hidden and disposed, and the slot is set to
    	// null so the fullscreen command and rearrange can reuse it.
    	int nTotal = fullscreen.length;
    	for (int i=0; i<nTotal; i++) {	    	
    		if (fullscreen[i] != null) {
    			fullscreen[i].setClient(null,null);
    			if (fullscreen[i].isVisible())
    				fullscreen[i].hide();
    			fullscreen[i].dispose();
    			fullscreen[i] = null;
    		}
    	}
    }

    public void closeAll() {
    	closeAllFullscreens();
        studies.closeAll();
	}
    
	public void menuSelected(
		String menuType, String subMenuType, String subGroupType, Object selectedItem, String value) {
		// map value as action event and re-issue
		if (value != null) actionPerformed(new ActionEvent(selectedItem, ActionEvent.ACTION_PERFORMED, value)); 
	}
	
	protected JMenuBar createExplorerMenuBar() {
        // Sized to the panel's current width and preferred height; this panel receives its menu
        // selections through menuSelected.
        PJMenuBar menubar = new PJMenuBar();
        menubar.addMenuBarListener(this);
        Dimension menuSize = menubar.getPreferredSize();
        menubar.setBounds(0, 0, getSize().width, menuSize.height);
        menubar.doLayout();
		return menubar;
	}
	
	// Called when the query is changed - update the quick search filter
	public void queryChanged(Object source) { 
		// Only QueryStep sources carry a filter; it is copied into the search bar when that bar
		// exists.
		if (source instanceof QueryStep) {
			QueryStep results = (QueryStep)source;
			if (quickSearch != null)
				quickSearch.setFilter(results.getFilter());
		}
	}
	
	
	// Listener record for Scanner/queryResults/Tv pipeline
	public void doScan(String destination, Hdr demographics) {
	    // The wait cursor stays until filmUpdate receives status 2 or 5; the scanner reports back
	    // to this panel.
	    if (scanner != null)
	    {
			// set hourglass cursor
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	        scanner.doScan(destination, demographics, this);
	    }
	}

	/**
	 * Status 2 and status 5 both restore the cursor; any other status is ignored and leaves the
	 * wait cursor in place.
	 */
	public void filmUpdate(Object scanner, int status) {
		if (2 == status) {
			// reset cursor
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			// grab image as DicomFile
			DicomFile defaultFormat = ((Scanner)scanner).getScannedImageAsDicom();
			defaultFormat.put("[0x0008][0x0060]", "SC"); // modality code for scanned documents is SC 
			studies.addDerivedImage(defaultFormat);
			// A null or empty destination from the scanner is replaced by "$DEFAULT_PACS". The
			// transfer manager is built if needed, shown, and given the scanned file to send.
			String dest = ((Scanner)scanner).getDestinationUrl();
	        if (null == dest || "".equals(dest))
	            dest = "$DEFAULT_PACS";
			//send it to default pacs in background
	        if (copier == null) {
			    Frame parent = NCaseUI.getParentFrame(this);
				copier = new TransferManager(
                        parent, NCaseUI.getTranslation("Copying")+"...");
                if (studies != null) {
                    studies.setTransferManager(copier);
                }
	        }
	        copier.setVisible(true);
	        copier.schedule(defaultFormat, dest);
		}
		else if (5 == status) {
			// reset cursor
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			String message = "No image received from scanner. Please check connections and try again.";

			JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.WARNING_MESSAGE);
		}		
	}


	private Hdr getDemographicsFromSelection(PatientTreeNode selectedNode) {
		Hdr editValues = new Hdr();//patient demographics
	    // The fields come from the node's list model, keyed by the node's string form, and are
	    // copied into a new header so later changes do not touch the model's values.
	    editValues.copy(selectedNode.getListModel().getFields().getAllFieldValues(selectedNode.toString(), true));
	    return editValues;
	  }
	
	
	// RearrangeManager interface
	public boolean rearrange(Object component, Point loc) {
		if (!(component instanceof Tv)) return false;
		Tv tv = (Tv)component;
        DataFile df = tv.getDataFile();
        if (df == null) return false;
        
        recordDisplaySettings(df, tv);

        boolean inStudies = false;
        // loc is in screen coordinates. A copy is converted into this panel's space so the
        // original stays usable against screen-space fullscreen bounds.
        Point p = new Point(loc.x, loc.y);
		// The copy is converted to this panel's space for the StudySelector test, while the
		// original screen point is kept for the fullscreen and monitor tests.
		SwingUtilities.convertPointFromScreen(p, this);
		if (studies.getBounds().contains(p)) inStudies = true;
			
		// reposition to an existing fullscreen? 
        if (fullscreen != null && !inStudies) { // not over a current closed splash
	        for (int i=0; i<fullscreen.length; i++) {
	        	if (fullscreen[i] != null && fullscreen[i].getBounds().contains(loc)) {
	        		// Dropping onto a window that already shows this data just brings that window
	        		// forward and moves nothing.
	        		if (fullscreen[i].hasDataFile(df)) {
	        			fullscreen[i].setVisible(true);
	        			return false;
	        		}
	        		
	        		addToFullscreen(tv, fullscreen[i]);
	        		return true; // removes tv from current container
	        	}
	        }
        }
        
        // reposition to an existing splash page?
        FullScreen ownFS = (FullScreen)SwingUtilities.getAncestorOfClass(
        		fullScreenClass != null ? fullScreenClass : (fullScreenClass = classForName("ncase.query.FullScreen")),
						tv);
        // Only a Tv that already lives in a FullScreen can be moved back onto a splash page, and
        // only when series are visible.
        if (ownFS != null) { // moving a fullscreen

	        if (studies.getTotalVisibleSeriesCount() < 1) return false;

			if (inStudies) { // over a current splash
	        		Point offset = studies.getLocation();
	        		// The point is shifted into the StudySelector's space; for example, with the
	        		// StudySelector at (0,62), panel point (300,200) becomes (300,138).
	        		SplashPage sp = studies.getSplashAt(p.x-offset.x, p.y-offset.y);
		        	if (sp == null) return false;
		        	
		        	// modal triangulation view active - don't move images
		        	if (sp.triangulationSelected())
		        		return false;
		        	
		        	if (sp.isDisplaying(df))
		        		return false;
		        	
		        	addToSplash(tv, sp);
		        	
		        	return true; // removes tv from current container
			}
	    }
        
        // A new window is made only on a monitor that contains the drop point, does not intersect
        // an open FullScreen and does not contain this panel's top-left corner. The first empty
        // slot is used; with no slot free, nothing moves.
        int monitors = Monitor.getMonitorCount();
        // need to make a new FullScreen view
        for (int m=0; m<monitors; m++) {
        	Rectangle screen = Monitor.getScreenBounds(m);
        	if (screen.contains(loc)) {
        		// abort if this overlaps an existing fullscreen
	        	if (fullscreen != null) {
	        		for (int i=0; i<fullscreen.length; i++) {
	        			if (fullscreen[i] != null && fullscreen[i].getBounds().intersects(screen))
	        				return false;
	        		}
	        	}
	        	// abort if over parent window
	        	Point loc2 = this.getLocation();
	        	SwingUtilities.convertPointToScreen(loc2, this);
	        	if (screen.contains(loc2))
	        		return false;
	        			        	
        		// find an empty fullscreen and use it
	        	for (int i=0; i<fullscreen.length; i++) {
	        		if (fullscreen[i] == null) {
			            String title = "FullScreen";
			            JComponent client = getMaximizableParent(tv);
			        	if (client instanceof ContentRenderer) {
							title = ((ContentRenderer)client).getTitle(false);
						}
						
		        		fullscreen[i] = new FullScreen(NCaseUI.getParentFrame(this), title, tv, m);		        	
		        		fullscreen[i].setRearrangeManager(this);
			            fullscreen[i].setVisible(true);
		        		
			            return true; // removes tv from current container
	        		}
	        	}
    		
	        	return false; // no fullscreen created
	        }
        }
        	
        return false; // outside the screen - bounce
	}

	/**
	 * Moves data rather than components: the data file is removed from the Tv's TvContainer and
	 * added to the target window. Any failure, such as having no container ancestor, is printed
	 * and the move stops there.
	 */
	private void addToFullscreen(Tv tv, FullScreen fs) {
        DataFile df = tv.getDataFile();
        if (df == null) return;

		// get src splash and kill old tv by removing its DataFile
        try {
        	((TvContainer)SwingUtilities
					.getAncestorOfClass(tvContainerClass != null ? tvContainerClass : (tvContainerClass = classForName("ncase.swing.TvContainer")), tv)).removeDataFile(df);
            
            fs.addDataFile(df);
            
        	fs.setVisible(true);
        }
        catch (Exception e) {
        	System.out.println("ExplorerTool addToFullScreen:"+e);
        }
	}

	/**
	 * Same move as addToFullscreen, but the data is added to the splash page's own Tv.
	 */
	private void addToSplash(Tv tv, SplashPage sp) {
        DataFile df = tv.getDataFile();
        if (df == null) return;

		// get src splash and kill old tv by removing its DataFile
        try {
        	((TvContainer)SwingUtilities
					.getAncestorOfClass(tvContainerClass != null ? tvContainerClass : (tvContainerClass = classForName("ncase.swing.TvContainer")), tv)).removeDataFile(df);
			
        	sp.getTv().addDataFile(df);
        }
        catch (Exception e) {
        	System.out.println("ExplorerTool addToSplash:"+e);
        }
	}

	
	/**
	 * Stores the Tv's zoom, colour bar presence and pan offset as strings in the data file before
	 * it leaves its current view.
	 */
	private void recordDisplaySettings(DataFile df, Tv tv) {
    	df.put("Runtime.display.set", "true");
    	df.put("Runtime.display.zoom", ""+tv.getZoom());
    	if (tv.getLocalColorBar() != null)
    		df.put("Runtime.display.cb", "true");
    	else
    		df.put("Runtime.display.cb", "false");
    	Point np = tv.getPan();
    	df.put("Runtime.display.panx", ""+np.x);
    	df.put("Runtime.display.pany", ""+np.y);
				
	}


	
	/**
	 * Copies the StudySelector's diary day count and panel visibility into the diary bar; does
	 * nothing when there is no diary bar.
	 */
	private void updateDiaryControls() {
		if (diaryControl == null) return;
		int days = studies.getDiaryDisplayDays();
		diaryControl.setDisplayDays(days);
		diaryControl.setCalendarVisible(studies.getCalendarVisible());
		diaryControl.setModalitiesVisible(studies.getModalitiesVisible());
		diaryControl.setProcedureVisible(studies.getDiaryProcedureVisible());
		diaryControl.setAdditionsEnabled(studies.getPendingVisible());
		diaryControl.setSiteSelectorVisible(studies.getSiteSelectorVisible());
		diaryControl.setSidebarVisible(studies.getSidebarVisible());
	}

	//////////////////////////////////////////////////////////////////////

	// DiaryChangeListener interface

	public void diaryDisplayDays(int days) {
    	// These listener methods forward each diary change to the diary bar only when it exists.
    	if (diaryControl != null) diaryControl.setDisplayDays(days);
	}

	public void diaryAdditionsEnabled(boolean set) {
    	if (diaryControl != null) diaryControl.setAdditionsEnabled(set);
	}

	public void diaryCalendarEnabled(boolean set) {
    	if (diaryControl != null) diaryControl.setCalendarVisible(set);
	}

	public void diaryModFilterEnabled(boolean set) {
    	if (diaryControl != null) diaryControl.setModalitiesVisible(set);
	}

	public void diarySidebarEnabled(boolean set) {
    	if (diaryControl != null) diaryControl.setSidebarVisible(set);
	}

	public void diarySiteSelectorEnabled(boolean set) {
    	if (diaryControl != null) diaryControl.setSiteSelectorVisible(set);
	}

	public void diaryProcedureEnabled(boolean set) {
    	if (diaryControl != null) diaryControl.setProcedureVisible(set);
	}

	/**
	 * Return the embedded {@link StudySelector StudySelector}. 
	 */
	public StudySelector getStudySelector() {
		return studies;
	}

	/**
	 * Return the embedded {@link TvModeControls TvModeControls}. 
	 */
	public TvModeControls getTvModeControls() {
		return cursorModes;
	}

	// ReferrerListener interface

	public void dataImported() { ; }

	public void dataDeleted(String[] results, String[] patients, String[] dates, String[] times, String[] modalities) {
		// no-op
	}

	public void dataUpdated(String[] results, String[] patients, String[] dates, String[] times, String[] modalities) {
		// no-op
	}

	public void dataSelected(String status, String diaryNote, String fhDate, String fhTime, String department) {
		 // A selection in referrer management closes that dialog.
		 referrerManager.done();
	}
	
	// PostProcessListener interface
	public void postProcess(Object src, Hdr hdr) {
		// Built once and reused; the header is processed before the dialog is shown.
		if (ppDialog == null)
			ppDialog = new PostProcessDialog(NCaseUI.getParentFrame(this), NCaseUI.getTranslation("Post Process"));
		ppDialog.doImmediateProcessing(hdr);
        ppDialog.show();
	}

	/**
	 * Strips the panel down for embedding: the diary, search and Explorer bars and the menu bar
	 * are removed, and the cursor bar is forced visible with auto-hide off. The control field
	 * stays set, so later enable-state updates still reach the removed bar.
	 */
	public void setEmbedded() {
        if (diaryControl != null) {
            bars.removeBar("Diary");
            diaryControl = null;
        }
        if (quickSearch != null) {
        	bars.removeBar("Search");
        	quickSearch = null;
        }
		if (cursorModes != null) {
			cursorModes.setAutoHide(false);
			cursorModes.setAutoHideSlowly(false);
			cursorModes.setVisible(true);
		}
		if (control != null) {
			bars.removeBar("Explorer");
		}
		if (menubar != null) {
            remove(menubar);
            menubar = null;
		}
	}
    /**
     * Converts ClassNotFoundException into NoClassDefFoundError; runtime exceptions pass through
     * unchanged.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
        catch (RuntimeException x) {
            throw x;
        }
    }

    /**
     * Each class is looked up on first use and cached here for the SwingUtilities ancestor
     * searches.
     */
    static Class pamClass, rootWindowClass, fullScreenClass, tvContainerClass;

	/**
	 * Beta build label drawn beside the menu bar. It paints a white base and a translucent
	 * gradient, then a warning badge scaled to a square of height minus 4, then the text in gray.
	 */
	private static class BuildIDPanel extends JPanel {
		private String id;
		private Font font;
		private Image badge;
		private final ExplorerTool explorer;
		
        public BuildIDPanel(ExplorerTool explorer, String txt) {
            super();
            this.explorer = explorer;
            id = txt;
        	font = new Font("Arial", Font.BOLD, 12);
        	badge = new Thumbnail(NCaseUI.getIcon("warning.gif")).getImage();
        }
 
    	public void paint(Graphics g) {
    		Graphics2D g2d = (Graphics2D)g;
    		Dimension size = getSize();
    		
    		g.setColor(Color.white);
    		g.fillRect(0, 0, size.width, size.height);
    		g2d.setPaint(new GradientPaint(0, 0, new Color(255,255,255,200), 0, size.height, getDarkBackground(),true));
    		g.fillRect(0, 0, size.width, size.height);
    		
    		g.drawImage(badge, 2, 2, size.height-4, size.height-4, null);
    		g.setFont(font);
    		
    		g.setColor(Color.gray);
    		FontMetrics fm = getFontMetrics(font);
    		// Centres the text by its ascent; for height 24 and ascent 12 the baseline is 24 - (24
    		// - 12)/2 = 18.
    		int baseline = size.height - (size.height-fm.getAscent())/2;
    		g.drawString(id, size.height+4, baseline);    		

    		g.drawLine(0,0,0,size.height-1);
    		g.drawLine(0,size.height-2,size.width-1,size.height-2);
    	}

    	public Dimension getPreferredSize() {
    		FontMetrics fm = getFontMetrics(font);
    		
    		// Width is the text width plus 28 for the badge and margins, so 100 pixels of text
    		// give 128; the height is always 24.
    		return new Dimension(fm.stringWidth(id)+24+4, 24);
    	}
    	
    	private Color getDarkBackground() {
    		return new Color(180,180,255,200);
    	}
	}
    
	/**
	 * Edits procedure groups saved in local settings. The constructor loads the exam table, then
	 * reads blocks 0, 1, 2 and so on until setGroup fails, and each grouping callback writes the
	 * panel's current groups back to the settings.
	 */
	private static class GroupedProceduresDialog extends JDialog implements GroupListener {

		private final ExplorerTool explorer;
		
		public GroupedProceduresDialog(ExplorerTool explorer, Frame parent, String title, boolean modal) {
			super(parent, title, modal);
			this.explorer = explorer;
			GroupingPanel panel = new GroupingPanel(this);
			panel.loadExamTable();

			// load local properties for groups (if any)
			Hdr props = NCaseUI.getAllGroupedProcedures();
			// With no stored groups the panel starts empty; a failure while loading is traced and
			// printed, and the dialog still opens.
			if (props.size() > 0) {
				try {
					int gc = 0;
					Vector groupBlocks = new Vector();
					while (true) {
						GroupBlock block = new GroupBlock();
						if (block.setGroup(props, gc++))
							groupBlocks.addElement(block);
						else break;
					}
					// load all the panel blocks
					panel.loadGroups(groupBlocks);
				}
				catch (Exception e) {
		        	NCaseUI.trace("ExplorerTool", "GroupedProceduresDialog - init failed:"+e, 2);
		        	e.printStackTrace();
				}

			}
			setContentPane(panel);
			pack();
		}
		
		public void doneGrouping() {
			setVisible(false);
		}

		public void newGroup(GroupBlock newGroup) {
			updateLocalProps();
		}

		public void updateGroup(String oldGroup, GroupBlock groupBlock) {
			updateLocalProps();
		}

		public void deleteGroup(GroupBlock groupBlock) {
			updateLocalProps();
		}

		/**
		 * Writes every key of every group header back to local settings, then deletes the
		 * "groupedproc[n]." keys from the first index past the current groups until an index with
		 * no code is found. Example: with 3 groups where 5 were stored, indices 3 and 4 are
		 * removed and the loop stops at 5.
		 */
		protected void updateLocalProps() {
			GroupingPanel panel = (GroupingPanel)getContentPane();
			Vector groups = panel.getGroups();
			for (int lp=0; lp<groups.size(); lp++) {
				Hdr props = (Hdr)groups.elementAt(lp);
				for (Enumeration e=props.keys(); e.hasMoreElements(); ) {
					String key = (String)e.nextElement();
					NCaseUI.addProperty(key, props.getString(key, ""));
				}
			}
			
			// remove any groups after these in local properties
			int lp = groups.size();
			while (true) {
				String index = "groupedproc["+lp+++"].";
				if (NCaseUI.getString(index+"code") == null) break;
				
				NCaseUI.removeProperty(index+"code");
				NCaseUI.removeProperty(index+"name");
				NCaseUI.removeProperty(index+"description");
				NCaseUI.removeProperty(index+"procs");
				NCaseUI.removeProperty(index+"type");
				NCaseUI.removeProperty(index+"icon");
			}
			
		}

	}
	
	/**
	 * Letter editor dialog. A LetterCreator is built only when at least one detail header is
	 * given, using the first one; otherwise the panel gets a null creator.
	 */
	private static class LetterCreationDialog extends JDialog implements LetterSentListener {

		private final ExplorerTool explorer;
		
		public LetterCreationDialog(
			ExplorerTool explorer, Frame parent, String title, boolean modal, Vector detailsList, String letterID, String dispatchPref) {
			
			super(parent, title, modal);
			this.explorer = explorer;
			
			LetterCreator lc = null;
			// create the letter content pane hooked up to the data source as notifier
			if (detailsList != null && detailsList.size() > 0)  {
				Hdr details = (Hdr)detailsList.elementAt(0);
				lc = new LetterCreator(details);
				// Sets the address field names, a single dispatch preference, the context, and the
				// reference number and letter ID read from the details, with a new unique
				// accession number when the ID is missing.
				lc.setAddressNames(  new String[] {"House Name or Number", "Address Line 1", "Address Line 2", "Postal Town", "County", "Country", "Post Code"} );
				String[] prefs = new String[1];
				prefs[0] = dispatchPref;
				lc.setDispatchPrefs(prefs);
				lc.setContext(letterID);
				lc.setRefNumber(details.getString("[0x0008][0x0050]", ""));
				lc.setLetterID(details.getString("[0x0020][0x0010]", DicomDict.uniqueAccessionNumber()));
			}
			LetterCreatorPanel panel = new LetterCreatorPanel(lc);
			panel.addLetterSentListener(this);
			panel.setRis(QueryFactory.getRisConnection());
			setContentPane(panel);
			pack();
			setResizable(true);
			
	        // center on screen
	        Toolkit tk = Toolkit.getDefaultToolkit();
	        Dimension pSize = tk.getScreenSize();
	        Dimension d = getSize();
	        // Centres on the screen rather than on the parent; a 600x400 dialog on a 1920x1080
	        // screen goes to (660,340).
	        Rectangle b = new Rectangle((pSize.width-d.width)/2, (pSize.height-d.height)/2, d.width, d.height);
	        setBounds(b);
		}

		public void letterSent(Object recipient, Object letter) {
			// Sending a letter hides the dialog.
			setVisible(false);
		}
	}

	/**
	 * Modal or modeless dialog wrapping a ServicePanel, packed to its size; the caller centres it
	 * over the explorer panel.
	 */
	private static class ServiceOptionsDialog extends JDialog {
		private final ExplorerTool explorer;
		
		public ServiceOptionsDialog(ExplorerTool parent, Frame frame, String title, boolean modal) {
			super(frame, title, modal);
			
			explorer = parent;
			
            ServicePanel pane = new ServicePanel();
            setContentPane(pane);
            
            pack();
		}
	}

	/**
	 * Dialog wrapping a LanguagePanel, packed to its size and opened by the "language" command.
	 */
	private static class LanguageDialog extends JDialog {
		private final ExplorerTool explorer;
		
		public LanguageDialog(ExplorerTool parent, Frame frame, String title, boolean modal) {
			super(frame, title, modal);
			
			explorer = parent;
			
            LanguagePanel pane = new LanguagePanel();
            setContentPane(pane);
            
            pack();
		}

	}


    
}
