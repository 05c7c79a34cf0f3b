/*
 * Shows one study, and prior studies chosen beside it, in a sidebar window whose content is a
 * Splasher layered pane wrapping a SplashPage. setStudy builds a VirtualStudy for the primary
 * study, and getVirtualPrior builds and caches one VirtualStudy per prior study UID in
 * priorStudies, so the Splasher's scroll and update handling can ask the right study for better
 * images. Data sets arrive through Splasher.setDataSet, which either replaces the whole page or
 * updates only the Tv objects whose series changed, swapping empty placeholders for loaded series.
 * Nested panels make up the review tools, and a FetchQ feeds a FetchQSink thread that prefetches
 * images in batches.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ncase.swing.ButtonBar;
import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.ImageSelectionListener;
import ncase.swing.LabelledComponent;
import ncase.swing.PullDownMenuIcon;
import ncase.swing.SideBarLoadingNotice;
import ncase.swing.SideBarWindow;
import ncase.swing.SplashPage;
import ncase.swing.Tv;
import ncase.swing.TvContainer;
import ncase.swing.TvPane;
import ncase.swing.colour.ColorBarContainer;
import ncase.tree.EmptyListNode;
import ncase.tree.PatientRootNode;
import ncase.tree.PatientTreeNode;
import ncase.tree.PatientTreeRenderer;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.tree.Thumbnail;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomFile;
import ncase.util.Disposable;
import ncase.util.EmptyDataFile;
import ncase.util.Hdr;
import ncase.util.JPegDataFile;
import ncase.util.ListFields;
import ncase.util.MessageDataFile;
import ncase.util.MessageItem;
import ncase.util.Modality;
import ncase.util.NCaseUI;

/**
 * The listener callbacks for data files, query results, speech focus and actions are empty here,
 * so those events have no effect in this class. The ContentRenderer methods forward to the
 * SplashPage held by splash, and the class always reports one study on one page.
 */
public class StudyReviewer extends SideBarWindow implements DataFileListener,QueryResultListener, ContentRenderer,ActionListener, Disposable, SpeechFocusListener, PropertyChangeListener {
    /**
     * VirtualStudy of the primary study, replaced on each setStudy call and set to null by
     * dispose; getVirtualPrior, getUnsatisfiedQLength and the Splasher all read it without a null
     * check, so they need setStudy to have run first.
     */
    protected VirtualStudy vs;
    /**
     * Prior study UID to VirtualStudy, filled on demand by getVirtualPrior; Splasher.dispose
     * disposes every entry, clears the map and sets it to null.
     */
    protected Hashtable priorStudies;
    protected Vector selectedPriors;
    /**
     * Compression method string handed to every VirtualStudy through
     * setPreferredCompressionMethod; it stays "GZIP" unless the constructor finds wavelet reading
     * enabled and supported.
     */
    protected String prefMethod = "GZIP";
    /**
     * Compression ratio passed to the Splasher as its preferred minimum and to every getImages
     * call made by FetchQSink; 4 unless the wavelet ratio property says otherwise.
     */
    protected int prefComp = 4;
    /**
     * Prepended to every property key with no separator, so a prefix of "ct" reads
     * "ctreview.autoscroll" and an empty prefix reads "review.autoscroll". The exact values "ct",
     * "mr" and "pt" also switch on slice-location ordering in setStudy.
     */
    protected String propPrefix = "";
    /**
     * When true, the Splasher prints trace lines to standard output during setDataSet and
     * findUpdatedSeries.
     */
    protected boolean debug = false;

    /**
     * Only the most recent listener passed to addActionListener is kept.
     */
    protected ActionListener parentListener = null;

    /**
     * Group name under which ReviewButtons adds each of its buttons.
     */
    protected final static String REVIEW_TOOLS = "Review Tools";
    /**
     * ABLUE backs the tool panels and modality labels; AGREEN text on a CREAM background marks a
     * SeriesEntry as displayed.
     */
    protected final static java.awt.Color ABLUE = new java.awt.Color(157,187,230);
    protected final static java.awt.Color AGREEN = new java.awt.Color(50,128,0);
    protected final static java.awt.Color CREAM = new java.awt.Color(255,248,232);
    /**
     * Content pane created in the constructor and installed with setApplication; set to null by
     * dispose, after which getPrimaryModality returns null.
     */
    protected Splasher splash;

    /**
     * Connection given to setStudy and handed back by getPacsConnection; prior studies use
     * QueryFactory's connection instead.
     */
    protected DicomStudyRootList pacs;
    protected String studyUID;

    /**
     * An empty prefix makes every property key unprefixed.
     */
    public StudyReviewer() {
        this("");
    }

    /**
     * Wavelet preferences apply only when the usewavelet property (default true) is set and
     * JPegDataFile.readsWavelet() is true; then prefMethod becomes the wavelet method string and
     * prefComp comes from the ratio property, default 4.
     */
    public StudyReviewer(String propPrefix) {
        super();
	priorStudies = new Hashtable();
        this.propPrefix = propPrefix;
        if(NCaseUI.getBoolean(propPrefix+"review.usewavelet",true)
        && JPegDataFile.readsWavelet()) {
            prefMethod = "1.2.840.10008.1.2.4.91";
            prefComp = NCaseUI.getInteger(propPrefix+"review.wavelet.ratio",4);
        }

	// The Splasher is given this reviewer so its nested logic can reach vs, priorStudies and
	// debug; setPreferredCompression runs after prefComp is settled, so the Splasher sees the
	// wavelet ratio.
	splash = new Splasher(this);
	splash.setParentReport(this);
	splash.addProgressListener(this);
	splash.setPreferredCompression(prefComp);
	splash.setPrefersAutoscroll(NCaseUI.getBoolean(propPrefix+"review.autoscroll",true));

	// The divider listener is added after resetSplit, so restoring the saved location is not
	// written straight back to the properties.
	setApplication(splash);
	resetSplit();
	jsp.addPropertyChangeListener(this);
    }

    /**
     * Progress events the Splasher posts to its progress listener arrive here and do nothing in
     * this class.
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
    }

    public void setStudy(String studyUID, DicomStudyRootList pacs) {
	// Same as the three-argument form with no first series header.
	setStudy(studyUID,pacs,null);
    }

    /**
     * Shows the loading notice, then builds a fresh VirtualStudy, registers this reviewer for its
     * data and query events and sets its compression before initStudy, so no result can arrive
     * before the listeners and preferences are in place. Any exception is printed and swallowed,
     * leaving the loading notice visible.
     */
    public void setStudy(String studyUID, DicomStudyRootList pacs, Hdr firstSeries) {
	this.pacs = pacs;
	this.studyUID = studyUID;

	splash.setLoading(NCaseUI.getTranslation("Loading")+"...",true);
	try {
	    vs = new VirtualStudy();
	    vs.addDataFileListener(this);
	    vs.addQueryResultListener(this);
	    vs.setPreferredCompressionMethod(prefMethod);
            // The match is exact and case-sensitive, so a prefix of "CT" or "ct." does not turn on
            // slice-location ordering.
            if("ct".equals(propPrefix)||"mr".equals(propPrefix)
            ||"pt".equals(propPrefix)) {
                vs.orderImagesBySliceLocation();
            }
	    vs.initStudy(pacs,studyUID,firstSeries);
	} catch(Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Data, query and speech-focus callbacks below are required by the implemented interfaces and
     * are empty here.
     */
    public void dataUpdate(DataFileEvent dfe) {
    }

    public void queryDone(Object query, Object result) {
    }

    public void queryUpdate(Object query, Object result, Object error) {
    }

    public void resetSplit() {
	// A missing property leaves the current split alone; a value that does not parse as an integer
	// is ignored in the same way.
	String split = NCaseUI.getString(propPrefix+"review.sidebar.split");
	if(split!=null) {
	    try {
		setSplit(Integer.parseInt(split));
	    } catch(Exception e) {
	    }
	}
    }

    public int getNumVisibleSeries() {
	// The SplashPage count is floored at 1, so a page reporting 0 visible series yields 1.
	int nr = splash.getSplash().getNumVisibleSeries();
	if(nr<1) {
	    nr = 1;
	}
	return nr;
    }

    public void setDragMode(int buttons, String mode) {
	splash.getSplash().setDragMode(buttons,mode);
    }

    public SplashPage getSplash() { return splash.getSplash(); }

    public void addActionListener(ActionListener l) {
        // Replaces the previous listener rather than adding to it, both here and in the Splasher,
        // so only the last one registered receives events.
        parentListener = l;
	splash.addActionListener(l);
    }

    public void dispose() {
	// The divider listener is removed first so the teardown's layout changes are not saved as the
	// split position. Each later step is guarded so one failing dispose does not stop the rest.
	try {
	    jsp.removePropertyChangeListener(this);
	} catch(Exception e) {
	}

	studyUID = null;
	parentListener = null;
	try { vs.dispose(); } catch(Exception e) { }
	vs = null;
	// vs is already null when Splasher.dispose runs, so its own attempt to dispose vs does
	// nothing; it does dispose and clear every prior study in priorStudies.
	try { splash.dispose(); } catch(Exception e) { }
	splash = null;
	pacs = null;
	super.dispose();
    }

    //within QueryResultListener api
    public QueryListModel getPacsConnection() {
	// Returns the connection from the last setStudy call, or null before any call and after
	// dispose.
	return pacs;
    }

    public void addDisplayPageListener(DisplayPageListener l) {
	splash.getSplash().addDisplayPageListener(l);
    }

    //ContentRenderer API...
    public Component getRenderer() { return this; }
    /**
     * Size is this window's current size, not the SplashPage's.
     */
    public Dimension getRenderedSize() { return this.getSize(); }
    public void setDataSet(Vector newSet) {
	splash.getSplash().setDataSet(newSet);
    }
    /**
     * Goes through the Splasher, which passes the report on to its SplashPage, so getParentReport
     * reads it back from the SplashPage.
     */
    public void setParentReport(Object report) {
	splash.setParentReport(report);
    }
    public Object getParentReport() {
	return splash.getSplash().getParentReport();
    }
    public String getTitle(boolean trySecondary) {
	return splash.getSplash().getTitle(trySecondary);
    }
    public void setTitle(String title) {
	splash.getSplash().setTitle(title);
    }
    public DataFile getTvData(int pageNo) {
	return splash.getSplash().getTvData(pageNo);
    }
    public TvContainer getTv() {
	return splash.getSplash().getTv();
    }
    /**
     * Both answers are fixed: one study, one page, whatever the data set holds.
     */
    public boolean getIsOneStudy() { return true; }
    public int getNumPages() { return 1; }
    public Hdr getPageHeader(int pageNo) {
	return splash.getSplash().getPageHeader(pageNo);
    }
    public String getPageReport(int pageNo, String type) {
	return splash.getSplash().getPageReport(pageNo,type);
    }
    public Object getPageData(int pageNo) {
	return splash.getSplash().getPageData(pageNo);
    }
    public Object getSelectedSubset(int pageNo) {
	return splash.getSplash().getSelectedSubset(pageNo);
    }
    public Object getPageImage(int pageNo, boolean topNFirst,
            boolean separateTitle, boolean magnify, boolean scalePanes,
	    boolean scaleWindows,
            int baseWidth, int baseHeight) {
	return splash.getSplash().getPageImage(pageNo,
		topNFirst,
		separateTitle,
		magnify,scalePanes,
		scaleWindows,
		baseWidth,baseHeight);
    }
    //end content renderer api

    protected VirtualStudy getVirtualPrior(String studyUID, Hdr series) {
	// Resolves a study UID to its VirtualStudy: null or blank gives null, the primary study's UID
	// gives vs, and any other UID gives the cached entry or a new one. vs must already be set,
	// since its UID is compared before the cache is consulted.
	if(studyUID==null || studyUID.trim().length()<1) {
	    return null;
	} else if(studyUID.equals(vs.getStudyUID())) {
	    return vs;
	} else {
	    VirtualStudy vstudy = (VirtualStudy)priorStudies.get(studyUID);
	    if(series!=null) {
                // The instance and series UIDs are removed from a clone, not from the caller's
                // header, so the header passed to initStudy for a new prior carries neither UID.
                // If the study is already cached, the header is not used.
                Hdr hdr = (Hdr)series.clone();
                hdr.remove("[0x0008][0x0018]");
                hdr.remove("[0x0020][0x000e]");
                series = hdr;
	    }
	    if(vstudy==null) {
	        vstudy = new VirtualStudy();
	        vstudy.addDataFileListener(this);
	        vstudy.addQueryResultListener(this);
		vstudy.setPreferredCompressionMethod(prefMethod);
                // The entry is cached before initStudy, so repeated lookups during initialisation
                // return the same instance, and a failed initialisation still leaves that instance
                // in the map.
                priorStudies.put(studyUID,vstudy);
	        try {
	            vstudy.initStudy(QueryFactory.getPacsConnection(),studyUID,series);
		} catch(Exception e) {
		    e.printStackTrace();
		}
	    }
	    return vstudy;
	}
    }

    protected int getUnsatisfiedQLength() {
	// Sums pending requests over the primary study and every cached prior; for example 3 pending
	// on the primary and 2 and 0 on two priors gives 5.
	int total = vs.getUnsatisfiedQLength();
	Enumeration studies = priorStudies.elements();
	while(studies.hasMoreElements()) {
	    VirtualStudy vstudy = (VirtualStudy)studies.nextElement();
	    total += vstudy.getUnsatisfiedQLength();
	}
	return total;
    }

    public String getPrimaryModality() {
	// Null after dispose; otherwise the Splasher's value, which is an empty string until
	// setPrimaryModality is called.
	if(splash==null) {
	    return null;
	}
	return splash.getPrimaryModality();
    }

    public String getPrimaryStudyUID() {
	// Null after dispose or before setStudy.
	if(vs==null) {
	    return null;
	}
	return vs.getStudyUID();
    }

    public void propertyChange(java.beans.PropertyChangeEvent pce) {
        JSplitPane jsp = this.jsp;
	// Each divider move is saved to the local properties straight away; save failures are ignored.
	if(JSplitPane.DIVIDER_LOCATION_PROPERTY.equals(pce.getPropertyName())) {
	    int location = getSplit();
	    // Zero or negative locations are never stored, so resetSplit never restores them.
	    if(location>0) {
	        NCaseUI.addProperty(propPrefix+"review.sidebar.split",location+"");
		try { NCaseUI.saveLocalProps(); } catch(Exception e) { }
	    }
	}
    }

    public void speechFocusGained() {
    }

    public void speechFocusLost() {
    }

    /**
     * Called by SpeechInputMonitor whenever the input volume is above 0.01; it is empty here and
     * protected, so a subclass can react to speech.
     */
    protected void someoneIsSpeaking() {
    }

    //data contents merged splash page and eventually containing the TvContainer
    protected static class Splasher extends JLayeredPane
        implements ActionListener, DisplayPageListener, Runnable {
        /**
         * SplashPage holding the Tv container; nearly every method below reaches the Tv objects
         * through splash.getTv().
         */
        private SplashPage splash;
        /**
         * Titled frame around the SplashPage, on layer 10 below the loading notice and the
         * progress widgets.
         */
        private LabelledComponent roundedSplash;
	/**
	 * Single downstream listener; actionPerformed forwards every event to it after its own
	 * handling, and addActionListener replaces it.
	 */
	private ActionListener listener;
	/**
	 * Receives the "progress[seriesUID]=n/total" events built in the update path of setDataSet.
	 */
	private ActionListener progressListener;
	private SideBarLoadingNotice loadingNotice;
	/**
	 * -1 until setPreferredCompression; when positive, scrolling asks getImages with this ratio,
	 * otherwise getBetterRes is used.
	 */
	private int preferredMinCompression;
	/**
	 * Series UID to its ProgressWidget; widgets live on layer 30, above the content and the
	 * loading notice.
	 */
	private Hashtable progWidgets;
        /**
         * hideStudyDetail and autoCrop are applied to each Tv once, on the first "selectdata"
         * event that reaches it.
         */
        private boolean hideStudyDetail;
        private String fixedTitle;
        private boolean autoCrop;
        /**
         * Compared with each swapped-in series' [0x0008][0x0060] value to choose its colour bar;
         * with the default empty string any non-empty value differs, so that Tv shows a colour
         * bar.
         */
        private String primaryModality;
        private final StudyReviewer reviewer;
        public Splasher(StudyReviewer reviewer) {
            this.reviewer = reviewer;
	    preferredMinCompression = -1;
	    progWidgets = new Hashtable();
            hideStudyDetail = false;
            fixedTitle = null;
            autoCrop = false;
            primaryModality = "";
            // Null layout: doLayout positions the framed content, the loading notice and the
            // progress widgets by hand.
            setLayout(null);
            setOpaque(true);
            setBackground(new java.awt.Color(137,167,201));

            //the splash page is the actual contents
            splash = new SplashPage();
            roundedSplash = new LabelledComponent("No Study Description",splash);
            roundedSplash.setBgColor(new java.awt.Color(157,187,230,128));

            putLayer(roundedSplash,10);
            add(roundedSplash);

            // Events from the SplashPage, including "selectdata" and "scrolled", come through
            // actionPerformed here.
            splash.addActionListener(this);

            //the loading notice initially overlays the content
            loadingNotice = new SideBarLoadingNotice();
            loadingNotice.setOpaque(false);

            putLayer(loadingNotice,20);
            add(loadingNotice);
        }

        public void setPrimaryModality(String modality) {
            this.primaryModality = modality;
        }

        public void hideColorBar(boolean b) {
            splash.getTv().hideLocalColorBar(b);
        }

        public void setDefaultWindowIndex(int idx) {
            splash.getTv().setDefaultWindowIndex(idx);
        }

	public boolean scroll(int diff) {
            // Moves every Tv one cine frame in the direction of diff, whatever its size, clamped
            // to the first and last pane. Returns true if at least one Tv moved; with diff 0, or
            // with all Tv objects already at the limit, it returns false.
            TvContainer tv = splash.getTv();
	    boolean ok = false;
	    for(int tvn=0; tvn<tv.getNumTvs(); tvn++) {
		Tv t = tv.getTv(tvn);
		int dx = t.getCineFrame();
		if(diff<0 && dx>0) {
		    ok = true;
		    t.setCineFrame(dx -1);
		} else if(diff>0 && dx<t.getNumPanes()-1) {
		    ok = true;
		    t.setCineFrame(dx +1);
		}
	    }
	    return ok;
	}

        /**
         * Zoom stays within 1 to 3 and keeps the current pan point as focus; for example 2.8
         * stepped up by 0.5 becomes 3, and 1.2 stepped down by 0.5 becomes 1. Returns true if any
         * Tv was below the limit in the requested direction.
         */
        public boolean stepZoom(boolean bigger, double by) {
            TvContainer tv = splash.getTv();
	    boolean ok = false;
	    for(int tvn=0; tvn<tv.getNumTvs(); tvn++) {
		Tv t = tv.getTv(tvn);
		Point focus = t.getPan();
		double factor = t.getZoom();
		if(factor<3 && bigger) {
		    ok = true;
		    factor += by;
		    if(factor>3) {
			factor = 3;
		    }
		    t.setZoom(factor,focus);
		    // A zero cine step keeps the current frame; it follows every zoom and pan change in
		    // this class.
		    t.stepCineFrame(0);
		} else if(factor>1 && !bigger) {
		    ok = true;
		    factor -= by;
		    if(factor<1) {
			factor=1;
		    }
		    t.setZoom(factor,focus);
		    t.stepCineFrame(0);
		}
	    }
	    return ok;
	}

	/**
	 * Moves the pan point of every Tv by one unit per call for the codes u, d, l, r, ul, ur, dl
	 * and dr. A move is allowed only if the first pane's data bounds, shifted one pixel the same
	 * way and clipped to the pane, still overlap it by more than 64 pixels on each axis that
	 * moves; an overlap of exactly 64 is refused. Unknown codes move nothing.
	 */
	public boolean stepPan(String dir) {
            TvContainer tv = splash.getTv();
	    boolean ok = false;
	    for(int tvn=0; tvn<tv.getNumTvs(); tvn++) {
		Tv t = tv.getTv(tvn);
		// Tv objects with no panes are skipped, since the test needs pane 0.
		if(t.getNumPanes()<1) {
		    continue;
		}
		Point focus = t.getPan();
		TvPane pane = t.getPane(0);
		Rectangle2D image = pane.getDataBounds();
		Dimension size = pane.getSize();
		// Clip is the pane's own area starting at 0,0, which the shifted data bounds are
		// intersected with.
		Rectangle2D clip = new Rectangle(0,0,size.width,size.height);
		if("u".equals(dir)) {
		    Rectangle2D.Double atLeast = new Rectangle2D.Double(image.getX(),image.getY()-1,image.getWidth(),image.getHeight());
		    atLeast = (Rectangle2D.Double)atLeast.createIntersection(clip);
		    if(atLeast.getHeight()>64) {
			ok = true;
			focus.y--;
			t.setPan(focus);
		    }
		} else if("ur".equals(dir)) {
		    Rectangle2D.Double atLeast = new Rectangle2D.Double(image.getX()+1,image.getY()-1,image.getWidth(),image.getHeight());
		    atLeast = (Rectangle2D.Double)atLeast.createIntersection(clip);
		    if(atLeast.getHeight()>64 && atLeast.getWidth()>64) {
			ok = true;
			focus.x++;
			focus.y--;
			t.setPan(focus);
		    }
		} else if("d".equals(dir)) {
		    Rectangle2D.Double atLeast = new Rectangle2D.Double(image.getX(),image.getY()+1,image.getWidth(),image.getHeight());
		    atLeast = (Rectangle2D.Double)atLeast.createIntersection(clip);
		    if(atLeast.getHeight()>64) {
			ok = true;
			focus.y++;
			t.setPan(focus);
		    }
		} else if("dr".equals(dir)) {
		    Rectangle2D.Double atLeast = new Rectangle2D.Double(image.getX()+1,image.getY()+1,image.getWidth(),image.getHeight());
		    atLeast = (Rectangle2D.Double)atLeast.createIntersection(clip);
		    if(atLeast.getHeight()>64 && atLeast.getWidth()>64) {
			ok = true;
			focus.x++;
			focus.y++;
			t.setPan(focus);
		    }
		} else if("r".equals(dir)) {
		    Rectangle2D.Double atLeast = new Rectangle2D.Double(image.getX()+1,image.getY(),image.getWidth(),image.getHeight());
		    atLeast = (Rectangle2D.Double)atLeast.createIntersection(clip);
		    if(atLeast.getWidth()>64) {
			ok = true;
			focus.x++;
			t.setPan(focus);
		    }
		} else if("l".equals(dir)) {
		    Rectangle2D.Double atLeast = new Rectangle2D.Double(image.getX()-1,image.getY(),image.getWidth(),image.getHeight());
		    atLeast = (Rectangle2D.Double)atLeast.createIntersection(clip);
		    if(atLeast.getWidth()>64) {
			ok = true;
			focus.x--;
			t.setPan(focus);
		    }
		} else if("dl".equals(dir)) {
		    Rectangle2D.Double atLeast = new Rectangle2D.Double(image.getX()-1,image.getY()+1,image.getWidth(),image.getHeight());
		    atLeast = (Rectangle2D.Double)atLeast.createIntersection(clip);
		    if(atLeast.getHeight()>64 && atLeast.getWidth()>64) {
			ok = true;
			focus.x--;
			focus.y++;
			t.setPan(focus);
		    }
		} else if("ul".equals(dir)) {
		    Rectangle2D.Double atLeast = new Rectangle2D.Double(image.getX()-1,image.getY()-1,image.getWidth(),image.getHeight());
		    atLeast = (Rectangle2D.Double)atLeast.createIntersection(clip);
		    if(atLeast.getHeight()>64 && atLeast.getWidth()>64) {
			ok = true;
			focus.x--;
			focus.y--;
			t.setPan(focus);
		    }
		}
		t.stepCineFrame(0);
	    }
	    return ok;
	}

	public void resetPanAndZoom() {
            // Puts every Tv back to zoom 1 focused at 0,0 and pan 0,0.
            TvContainer tv = splash.getTv();
	    for(int tvn=0; tvn<tv.getNumTvs(); tvn++) {
		Tv t = tv.getTv(tvn);
		t.setZoom(1,new Point(0,0));
		t.setPan(new Point(0,0));
		t.stepCineFrame(0);
	    }
	}

	public void selectSliceOffset(double pct) {
            // Maps pct onto the frame range of each Tv, truncating; 0.5 with 11 panes selects
            // frame 5, and 1.0 selects the last. pct is expected between 0 and 1 and is not
            // clamped here. Tv objects with fewer than two panes are left alone.
            TvContainer tv = splash.getTv();
	    for(int tvn=0; tvn<tv.getNumTvs(); tvn++) {
		Tv t = tv.getTv(tvn);
		int numPanes = t.getNumPanes();
		if(numPanes<2) {
		    continue;
		}
		t.setCineFrame((int)(pct*(numPanes-1)));
	    }
	}

        public boolean stepWindow(String op) {
            // Each operation drags one colour bar handle by a fixed amount: middle, upper and
            // lower by 0.25 and width by 1.0, signed by direction. No colour bar or an unknown
            // operation returns false; otherwise the colour bar's own result is returned.
            ColorBarContainer cb = splash.getTv().getColorBar();
            if(cb==null) {
                return false;
            } else if("up".equals(op)) {
		return cb.injectDragEvent("middle",+0.25);
            } else if("down".equals(op)) {
		return cb.injectDragEvent("middle",-0.25);
            } else if("satup".equals(op)) {
		return cb.injectDragEvent("upper",+0.25);
            } else if("satdown".equals(op)) {
		return cb.injectDragEvent("upper",-0.25);
            } else if("bgup".equals(op)) {
		return cb.injectDragEvent("lower",+0.25);
            } else if("bgdown".equals(op)) {
		return cb.injectDragEvent("lower",-0.25);
            } else if("wider".equals(op)) {
		return cb.injectDragEvent("width",+1.0);
            } else if("narrower".equals(op)) {
		return cb.injectDragEvent("width",-1.0);
	    } else {
		return false;
	    }
        }

        public String getPrimaryModality() {
            return primaryModality;
        }

        public void hideStudyInfo(boolean hide) {
            hideStudyDetail = hide;
        }

        public void setAutoCrop(boolean crop) {
            autoCrop = crop;
        }

        public void setFixedTitle(String title) {
            // The title shows immediately on the frame around the SplashPage.
            fixedTitle = title;
            roundedSplash.setTitle(fixedTitle);
        }

	public void setPreferredCompression(int preferred) {
	    // Stored only; read by the "scrolled" handling in actionPerformed.
	    this.preferredMinCompression = preferred;
	}

	public void setPrefersAutoscroll(boolean b) {
	    splash.setPrefersAutoscroll(b);
	}

        public void addActionListener(ActionListener l) {
            listener = l;
        }

	public void addProgressListener(ActionListener l) {
	    progressListener = l;
	}

	public void setProgressVisible(String seriesUID, boolean visible) {
	    // Only hiding has an effect: the widget for that series is removed and forgotten, so a
	    // later setProgress creates a fresh one.
	    if(visible) {
		return; //not effective currently
	    }
	    ProgressWidget pw = (ProgressWidget)progWidgets.get(seriesUID);
	    if(pw!=null) {
		remove(pw);
		progWidgets.remove(seriesUID);
		repaint();
	    }
	}

	public void dropAllProgress() {
	    // Removes every widget and empties the map; unlike setProgressVisible it does not repaint.
	    Enumeration widgets = progWidgets.elements();
	    while(widgets.hasMoreElements()) {
		ProgressWidget widget = (ProgressWidget)widgets.nextElement();
		remove(widget);
	    }
	    progWidgets.clear();
	}

	public void setProgress(String seriesUID, String cur, String total) {
	    // Creates the widget for a series on first use, on layer 30; layoutFloaters positions it
	    // during the next doLayout. The text is the two strings as given, "cur of total".
	    ProgressWidget pw = (ProgressWidget)progWidgets.get(seriesUID);
	    if(pw==null) {
		pw = new ProgressWidget(reviewer,seriesUID);
		progWidgets.put(seriesUID,pw);
		putLayer(pw,30);
		add(pw);
		repaint();
	    }
	    pw.setProgress(cur,total);
	}

	public String[] listAllSeries() {
	    // Same as listAllSeries(false): series from every study.
	    return listAllSeries(false);
	}

	public String[] listAllSeries(boolean onlyOthers) {
	    // Collects distinct series UIDs in data-set order from the DataFile members of page 0;
	    // other members are ignored and null page data gives null. With onlyOthers, members whose
	    // study UID equals the primary study's are dropped, which needs reviewer.vs to be set;
	    // without it the check short-circuits and vs is never touched.
	    Object data = splash.getPageData(0);
	    if(data==null) {
		return null;
	    }
	    Vector newSet = (Vector)data;
	    Vector series = new Vector();
	    for(int j=0; j<newSet.size(); j++) {
		Object member = newSet.elementAt(j);
		if(member instanceof DataFile) {
		    DataFile dfl = (DataFile)member;
		    if(!onlyOthers || !reviewer.vs.getStudyUID().equals(dfl.getString("[0x0020][0x000d]"))) {
			String uid = dfl.getString("[0x0020][0x000e]");
			if(uid!=null && !series.contains(uid)) {
			    series.addElement(uid);
			}
		    }
		}
	    }
	    String[] out = new String[series.size()];
	    for(int i=0; i<out.length; i++) {
		out[i] = (String)series.elementAt(i);
	    }
	    return out;
	}

	public String[] getDisplayedPriors() {
	    // Series shown from studies other than the primary one.
	    return listAllSeries(true);
	}

	public String[] listAllImages(boolean onlyPriorSeries) {
	    // Collects distinct instance UIDs in data-set order from the DataFile members of page 0;
	    // when onlyPriorSeries is true, only members whose study UID equals the primary study's
	    // are kept.
	    Object data = splash.getPageData(0);
	    if(data==null) {
		return null;
	    }
	    Vector newSet = (Vector)data;
	    Vector images = new Vector();
	    for(int j=0; j<newSet.size(); j++) {
		Object member = newSet.elementAt(j);
		if(member instanceof DataFile) {
		    DataFile dfl = (DataFile)member;
		    if(!onlyPriorSeries || reviewer.vs.getStudyUID().equals(dfl.getString("[0x0020][0x000d]"))) {
			String uid = dfl.getString("[0x0008][0x0018]");
			if(uid!=null && !images.contains(uid)) {
			    images.addElement(uid);
			}
		    }
		}
	    }
	    String[] out = new String[images.size()];
	    for(int i=0; i<out.length; i++) {
		out[i] = (String)images.elementAt(i);
	    }
	    return out;
	}

        public void doLayout() {
            // The framed content fills the pane below a 10-pixel strip. The loading notice, when
            // visible, is a quarter of each dimension, centred in that area; for 400 by 300 it is
            // 100 by 75 at x 150, y 10 plus (300 minus 85) halved, which is 117.
            java.awt.Dimension size = getSize();
            if(roundedSplash!=null) {
                roundedSplash.setBounds(0,10,size.width,size.height-10);
                roundedSplash.doLayout();
                if(loadingNotice!=null && loadingNotice.isVisible()) {
                    java.awt.Dimension loadSize = new java.awt.Dimension(size.width/4,size.height/4);
		    loadingNotice.setBounds((size.width-loadSize.width)/2,10+(size.height-(10+loadSize.height))/2,loadSize.width,loadSize.height);
                }
            }

	    // Progress widgets are placed last so they use the Tv positions just laid out.
	    layoutFloaters();
        }

	protected void layoutFloaters() {
	    // Each progress widget is pinned 20 pixels left of and 4 below the top-right corner of the
	    // Tv showing its series, converted into this pane's coordinates; widgets whose series has
	    // no Tv are hidden.
	    for(int i=0; i<getComponentCount(); i++) {
		Component c = getComponent(i);
		if(c instanceof ProgressWidget) {
		    ProgressWidget floater = (ProgressWidget)c;
		    Tv tv = findTvForSeries(floater.getSeriesUID());
		    if(tv==null) {
			floater.setVisible(false);
		    } else {
			Dimension tvSize = tv.getSize();
			Dimension pwSize = floater.getPreferredSize();
			Point location = SwingUtilities.convertPoint(tv,
				new Point(tvSize.width-pwSize.width,0),this);
			c.setBounds(location.x-20,location.y+4,pwSize.width,pwSize.height);
		    }
		}
	    }
	}

	private Tv findTvForSeries(String forUID) {
	    // Returns the first Tv whose data file has the given series UID, or null for a null UID or
	    // no match.
	    if(forUID==null) {
		return null;
	    }
            TvContainer tv = splash.getTv();
	    int n = tv.getNumTvs();
	    for(int i=0; i<n; i++) {
		Tv series = tv.getTv(i);
		if(forUID.equals(series.getDataFile().getString("[0x0020][0x000e]"))) {
		    return series;
		}
	    }
	    return null;
	}

	public int getTvCount() {
            // Zero when the SplashPage has no Tv container.
            TvContainer tv = splash.getTv();
	    if(tv!=null) {
		return tv.getNumTvs();
	    } else {
		return 0;
	    }
	}

        public Dimension getPreferredSize() {
            return new Dimension(256,256);
        }

        /**
         * The DisplayPageListener callbacks are required by the interface and are empty here.
         */
        public void dataLoaded(java.awt.Component c) {
        }
        public void pageRemoved(java.awt.Component c) {
        }
        public void dataUpdated(java.awt.Component c) {
        }

        public void actionPerformed(java.awt.event.ActionEvent ae) {
            // Handles "selectdata" and "scrolled" from the Tv container; every event, handled or
            // not, is then forwarded to listener.
            String cmd = ae.getActionCommand();
            Object src = ae.getSource();
            // Each Tv gets one-time setup, marked by the "HasSetMatrix" client property so later
            // "selectdata" events do not reset its matrix, detail visibility or crop; doneSetData
            // is called once per newly set-up Tv. Any exception, such as a source that is not a Tv
            // container, is swallowed.
            if("selectdata".equals(cmd)) {
                //setup tv defaults (ie, patient / study titles)
		try {
                    TvContainer tv = (TvContainer)src;
		    for(int i=0; i<tv.getNumTvs(); i++) {
			Tv subTv = tv.getTv(i);
                        DataFile dfl = subTv.getDataFile();
			//avoid duplicates (could be more than one session??)
			if(subTv.getClientProperty("HasSetMatrix")==null) {
			    subTv.setMatrix(1);
                            subTv.setPatientDetailsVisible(!hideStudyDetail);
                            subTv.setStudyDetailsVisible(!hideStudyDetail);
                            if(autoCrop) {
                                subTv.setAutoCrop(true,true);
                            }
			    subTv.putClientProperty("HasSetMatrix",
				new Boolean(true));
			    splash.doneSetData();
			}
		    }
		} catch(Exception anything) {
		}
                // When the event arrived off the event dispatch thread, run() is queued on it to
                // lay out the Tv container and this pane; on the event thread no extra layout is
                // done.
                if(!SwingUtilities.isEventDispatchThread()) {
		    try {
                        SwingUtilities.invokeLater(this);
		    } catch(Exception e) {
		    }
                }

            } else if("scrolled".equals(cmd)) {
		// For each Tv, requests better images for the instances in its visible range, index slice
		// up to slice plus the number of visible panes minus one, then refreshes its compression
		// warning. The VirtualStudy comes from getVirtualPrior, which also returns the primary
		// study when the UIDs match.
		try {
                    TvContainer tv = (TvContainer)src;
		    for(int i=0; i<tv.getNumTvs(); i++) {
			Tv subTv = tv.getTv(i);
			int slice = subTv.getScrollableIndex();
			int sliceWidth = subTv.getVisiblePanes();
			DataFile dfl = subTv.getDataFile();

         		//when we scroll, we "become" more intersted in those
         		//patient images and less interested in the others.
         		//as a result, we need to know the patient id, the
         		//series number and the image number currently
         		//displayed.
         
         		String priorStudy = dfl.getString("[0x0020][0x000d]");
         		String priorSeries = dfl.getString("[0x0020][0x000e]");
			// A file without a series UID requests nothing, but its warning is still refreshed
			// below.
			if(priorSeries!=null) {
			    VirtualStudy vstudy;
			    vstudy = reviewer.getVirtualPrior(priorStudy,dfl);
			    if(vstudy==null) {
				continue; //bad info to make a call here
			    }
			    Vector lookedAt = new Vector();
			    // Per-slice instance UIDs fall back to the file-level UID, and lookedAt drops
			    // repeats, so a file whose slices share one UID is requested once per scroll.
			    for(int k=slice; k<slice+sliceWidth; k++) {
				String priorInstance = dfl.getString("[0x0008][0x0018]",k);
				if(priorInstance==null) {
				    priorInstance = dfl.getString("[0x0008][0x0018]");
				}
				if(priorInstance==null) {
				    continue;
				} else if(lookedAt.contains(priorInstance)) {
				    continue;
				}
				// With a preferred ratio the images are requested at that ratio; otherwise the
				// slice's [0x0009][0x3102] value, or the file-level one, is passed to getBetterRes
				// when present.
				if(preferredMinCompression>0) {
				    vstudy.getImages(priorSeries,priorInstance,
						preferredMinCompression);
				} else {
				    String transfer = dfl.getString("[0x0009][0x3102]",k);
				    if(transfer==null) {
					transfer = dfl.getString("[0x0009][0x3102]");
				    }
				    if(transfer==null) {
					vstudy.getBetterRes(priorSeries,priorInstance);
				    } else {
					vstudy.getBetterRes(priorSeries,priorInstance,transfer);
				    }
				}
				lookedAt.addElement(priorInstance);
			    }
			    lookedAt.clear();
			}

			// Warnings are set only for MessageDataFile data with a real item at the current
			// slice; a missing item or an EmptyDataFile leaves the warning untouched.
			if(dfl instanceof MessageDataFile) {
			    Object item = ((MessageDataFile)dfl).getDataAt(slice);
			    if(item==null || item instanceof EmptyDataFile) {
				//avoid warnings for invisible images
			    } else {
				String compressed = 
                                dfl.getString("[0x0009][0x3102]",slice);
				if(compressed!=null) {
				    try {
					// A ratio above 4 shows a warning with the parsed double, so "10" reads
					// "Compressed Image 10.0:1"; 4 or less clears it. A value that does not parse
					// is printed and leaves the warning as it was.
					double comp = new Double(compressed.trim()).doubleValue();
					if(comp>4) {
					    subTv.setWarning(NCaseUI.getTranslation("Compressed Image")+" "+comp+":1");
					} else {
					    subTv.setWarning(null);
					}
				    } catch(Exception e) {
					e.printStackTrace();
				    }
				}
			    }
			}
		    }
		} catch(Exception e) {
		}
            }
	    if(listener!=null) {
		listener.actionPerformed(ae);
	    }
        }

        public java.util.Vector getDataSet() {
            // Page 0's data cast to a Vector; null when no data set has been given.
            return (java.util.Vector)splash.getPageData(0);
        }

        public void setLoading(boolean b) { setLoading("",b); }
        /**
         * The notice is re-centred only while visible, at the next doLayout.
         */
        public void setLoading(String message, boolean b) {
            loadingNotice.setText(message);
            loadingNotice.setVisible(b);
        }

	public void addDataSet(Vector newSet) {
	    // Message items become DicomFile objects using their containing syntax; any other
	    // non-DataFile member, or a failed conversion, stops the loop and leaves the items already
	    // added in place. Each added Tv has its local colour bar hidden.
	    for(int i=0; i<newSet.size(); i++) {
		Object item = newSet.elementAt(i);

		//only cast it in this direction, to preserve compression
		if(item instanceof MessageItem) {
		    try {
			item = new DicomFile((MessageItem)item,((MessageItem)item).getContainingSyntax());
		    } catch(Exception e) {
			e.printStackTrace();
			return;
		    }
		} else if(!(item instanceof DataFile)) {
		    NCaseUI.trace("StudyReviewer","unexpected add request:"+item,2);
		    return;
		}
		Tv tvItem = splash.addDataFile((DataFile)item);
		if(tvItem!=null) {
		    tvItem.hideLocalColorBar(true);
		}
	    }
	}

	//rather than a preexisting DataFile, this method takes the basic
	//required information to add a tv to the screen and sets it to an
	//"empty" state, in which images from a priors patient may be loaded.
	public void addTvFor(String studyUID, String seriesUID, String priorUID, Hdr basicInfo) {
	    // The placeholder copies basicInfo, then has its study and series UIDs overwritten and
	    // modality copied with an empty default. A null priorUID removes the instance UID, which
	    // later lets findUpdatedSeries take the first file of the same series as its replacement.
	    EmptyDataFile empty = new EmptyDataFile();
	    empty.copy(basicInfo); //patient info
	    empty.put("[0x0020][0x000d]",studyUID); //assign study id
	    empty.put("[0x0020][0x000e]",seriesUID);
	    empty.put("[0x0008][0x0060]",basicInfo.getString("[0x0008][0x0060]",""));
	    if(priorUID==null) {
		empty.remove("[0x0008][0x0018]");
	    } else {
		empty.put("[0x0008][0x0018]",priorUID);
	    }
	    Tv tvItem = splash.addDataFile(empty);
	    if(tvItem!=null) {
		tvItem.hideLocalColorBar(true);
	    }
	}

	public void removePriors(String forThisOne) {
	    // Delegates to the SplashPage, which is handed the one identifier to keep.
	    splash.removeDataFilesNotIn(forThisOne);
	}

	//lays out the tv container and then this pane
	public void run() {
            // The Tv container is laid out first, so layoutFloaters then reads the new Tv sizes
            // and positions.
            splash.getTv().doLayout();
            doLayout();
	}

	public void removeTv(Tv item) {
	    // The removal is by the Tv's data file; the true flag is passed through to the SplashPage.
	    splash.removeDataFile(item.getDataFile(),true);
	}

        public void addKillerBs(ActionListener kill) {
            // Only Tv objects present now receive the listener; Tv objects added later do not.
            TvContainer tv = splash.getTv();
	    int n = tv.getNumTvs();
	    for(int i=0; i<n; i++) {
		tv.getTv(i).addKillerB(kill);
	    }
	    tv.repaint();
        }

	public void removeKillerBs() {
            TvContainer tv = splash.getTv();
	    int n = tv.getNumTvs();
	    for(int i=0; i<n; i++) {
		tv.getTv(i).removeKillerB();
	    }
	}

	/**
	 * Three paths: a null set clears the page; no current page data or a null updated list
	 * replaces the whole page; otherwise only Tv objects whose series appear in updated are
	 * refreshed.
	 */
	public void setDataSet(Vector newSet, Vector updated) {
	    if(newSet==null) {
		splash.setDataSet(null);
	  	return;	       
	    } else if(splash.getPageData(0)==null
	    ||updated==null) {
		
		//check for compression types that cast out to DICOM container
                //to preserve compression method
        	if(newSet.size()<1) {
         	    NCaseUI.trace("StudyReviewer.Splasher","setDataSet - unexpected empty data set",3);
         	    return;
        	}
		// Message items are converted to DicomFile objects before display; one failed conversion
		// prints the error and drops the entire set, so nothing is shown from it.
		Vector ordered = new Vector();
		for(int i=0; i<newSet.size(); i++) {
		    Object o = newSet.elementAt(i);
        	    if(o instanceof MessageItem) {
			try {
            		    o = new DicomFile((MessageItem)o,((MessageItem)o).getContainingSyntax());
			} catch(Exception e) {
			    e.printStackTrace();
			    return;
			}
        	    }
		    ordered.addElement(o);
		}
		if(reviewer.debug) {
	            System.out.println("StudyReviewer setDataSet["+ordered.size()+"]...");
		}
		splash.setDataSet(ordered,true);
		if(reviewer.debug) {
	            System.out.println("StudyReviewer setDataSet ok");
		}
		return;
	    } else {
		if(reviewer.debug) {
	            System.out.println("StudyReviewer splasher update...");
		}
            	TvContainer tv = splash.getTv();
		// Tv objects without a data file are skipped; for the others, tvIsUpdating decides whether
		// this update concerns them.
		for(int i=0; i<tv.getNumTvs(); i++) {
		    Tv singleSeries = tv.getTv(i);
		    DataFile currentFile = singleSeries.getDataFile();
		    if(currentFile==null) {
			continue;
		    }
		    if(tvIsUpdating(singleSeries,updated)) {
		        DataFile newFile = findUpdatedSeries(newSet,currentFile);
			// A placeholder whose prior study has started loading is swapped for a real file taken
			// from that study's templated series. With several templates the one whose instance
			// UID matches the placeholder is chosen; if none matches, the loop leaves the last
			// template in item, and with no instance UID the first is taken.
			if(newFile instanceof EmptyDataFile) {
			    String priorStudyUID = newFile.getString("[0x0020][0x000d]");
			    if(priorStudyUID!=null) {
				VirtualStudy vstudy = reviewer.getVirtualPrior(priorStudyUID,newFile);
				if(vstudy!=null && vstudy.hasStartedLoading()) {
				    String priorSeriesUID = newFile.getString("[0x0020][0x000e]");
				    if(priorSeriesUID!=null) {
					//ask for the series...
					Vector templates = vstudy.getTemplatedSeries(priorSeriesUID);
					if(templates.size()>0) {
					    //make a dfl out of whatever is the first
					    //recognizeable message item...
					    Object item = null;
					    if(templates.size()>1) {
						//insure that we only get one...
						String instanceUID = newFile.getString("[0x0008][0x0018]");
						if(instanceUID!=null) {
						    for(int z=0; z<templates.size(); z++) {
							item=templates.elementAt(z);
							if(item instanceof MessageDataFile
							&& instanceUID.equals(((MessageDataFile)item).getString("[0x0008][0x0018]"))) {
							    break;
							}
						    }
						} else {
						    System.out.println("StudyReviewer split prior series in one tv!");
						    item = templates.elementAt(0); //dont know what else ot do
						}
					    } else {
						item = templates.elementAt(0);
					    }
					    // The placeholder is removed from the container's data set and the new
					    // file appended at the end, so the set's order changes.
					    tv.getDataSet().remove(newFile);
					    if(item instanceof DataFile) {
						newFile = (DataFile)item;
					    } else if(item instanceof MessageItem) {
                				try {
                    				    newFile = new DicomFile((MessageItem)item,
							((MessageItem)item).getContainingSyntax());
                				} catch(Exception e) {
                    				    e.printStackTrace();
               					    return;
                				}
					    }
					    tv.getDataSet().addElement(newFile);

					    //wham a new data file to replace the empty one
					    if(!primaryModality.equals(newFile.getString("[0x0008][0x0060]"))) {
						singleSeries.showColorBar(true);
						singleSeries.hideLocalColorBar(true);
					    } else {
						singleSeries.showColorBar(false);
					    }
                    			    // The new file gets a one-pane matrix and its own scale; the
                    			    // shared cine timer starts for cineable Tv objects, and cine
                    			    // runs only when the file prefers it.
                    			    singleSeries.setDataFile(newFile);
					    singleSeries.setMatrix(1);

                    			    singleSeries.installOwnScale();
					    if(singleSeries.getCineable()) {
	                				if(reviewer.debug) {
							    System.out.println("StudyReviewer splasher update start cine clock");
							}
                					tv.getTvSet().startCineTimer();
							if(newFile.prefersCine()) {
							    singleSeries.setCineActive(true);
							}
					    }

					    singleSeries.validate();
					    singleSeries.repaint();

					    // Returns after the first swap, so any other Tv in this update waits for a
					    // later call.
					    return;
					}
				    }
				}
			    }
			}
			// No match leaves the Tv alone, and so does a file whose "review.loaded.all" flag is
			// set; otherwise the Tv is updated in place with the updated list.
			if(newFile==null) {
			    if(reviewer.debug) {
				System.out.println("StudyReviewer splasher update not in this set");
			    }
			} else if(newFile.getBoolean("review.loaded.all")) {
			} else {
			    if(reviewer.debug) {
			        System.out.println("StudyReviewer splasher update tv now...");
			    }
                    	    singleSeries.updateDataFile(newFile,updated);
			    if(singleSeries.getCineable()) {
			        if(reviewer.debug) {
				    System.out.println("StudyReviewer splasher update start cine clock");
				}
                        	tv.getTvSet().startCineTimer();
			    }
			    // The warning is cleared first, then set again only if the current slice's ratio
			    // is above 4.
			    singleSeries.setWarning(null);

			    //decorate with compression warnings
			    String priorSeries = newFile.getString("[0x0020][0x000e]");
			    String priorStudy = newFile.getString("[0x0020][0x000d]");

			    // Defaults to the primary study; a file with a study UID is resolved through
			    // getVirtualPrior instead, which may return null for a blank UID.
			    VirtualStudy vstudy = reviewer.vs;
			    if(priorStudy!=null) {
				vstudy = reviewer.getVirtualPrior(priorStudy,newFile);
			    }

			    if(priorSeries!=null) {
			        int slice = singleSeries.getScrollableIndex();
			        String priorInstance = newFile.getString("[0x0008][0x0018]",slice);
				if(priorInstance==null) {
			            priorInstance = newFile.getString("[0x0008][0x0018]");
				}
				// Per-slice value first, then the file-level value; "4.0" gives no warning, "12"
				// gives "Compressed Image 12.0:1".
				String comp = newFile.getString("[0x0009][0x3102]",slice);
				if(comp==null) {
				    comp = newFile.getString("[0x0009][0x3102]");
				}
				if(newFile instanceof MessageDataFile) {
				    if(reviewer.debug) {
				        System.out.println("StudyReviewer tv slice compression@"+slice+"="+comp);
				    }
				    Object item = ((MessageDataFile)newFile).getDataAt(slice);
				    if(item==null
				    || item instanceof EmptyDataFile) {
					//avoid warnings for invisible images
				    } else if(comp!=null) {
					try {
					    double d = new Double(comp.trim()).doubleValue();
					    if(d>4) {
						singleSeries.setWarning(NCaseUI.getTranslation("Compressed Image")+" "+d+":1");
					    }
					} catch(Exception e) {
					    e.printStackTrace();
					}
				    }
				}
			    }

			    // Counts the file's slices, dimension[2], whose instance UID the study holds at
			    // medium or high resolution, and reports only when at least one is held. A
			    // 40-slice series with 12 held sends the command progress[seriesUID]=12/40, with
			    // the series UID trimmed.
			    if(progressListener!=null
			    && vstudy!=null) {
				int numSliceless = 0;
				for(int z=0; z<newFile.dimension[2]; z++) {
				    String sliceUID = newFile.getString("[0x0008][0x0018]",z);
				    if(vstudy.hasMediumOrHiRes(sliceUID)) {
					numSliceless++;
				    }
				}
				if(reviewer.debug) {
				    System.out.println("Progress is "+numSliceless+"/"+newFile.dimension[2]);
				}
				if(numSliceless>0) {
				    progressListener.actionPerformed(
					new java.awt.event.ActionEvent(this,
						java.awt.event.ActionEvent.ACTION_PERFORMED,
						"progress["+newFile.getString("[0x0020][0x000e]","").trim()+"]="+numSliceless+"/"+newFile.dimension[2]));
				}
			    }
			}
		    }
		}
		return;
	    }
	}

	private boolean tvIsUpdating(Tv tv, Vector updated) {
	    // Any doubt counts as updating: an empty or null list, or a Tv lacking a data file, study
	    // UID or series UID, returns true.
	    if(updated==null || updated.size()<1) {
		return true;
	    }
	    DataFile dfl = tv.getDataFile();
	    if(dfl==null) {
		return true;
	    }
	    String studyID = dfl.getString("[0x0020][0x000d]");
	    if(studyID==null) {
		return true;
	    }
	    String seriesID = dfl.getString("[0x0020][0x000e]");
	    if(seriesID==null) {
		return true;	
	    }
	    return updateContainsSeries(updated,studyID,seriesID);
	}

	private boolean updateContainsSeries(Vector updated, String studyID, String seriesID) {
	    // Matches trimmed study and series UIDs. An entry lacking either UID, including one that
	    // is neither a MessageItem nor a DataFile, makes the answer true at once.
	    for(int i=0; i<updated.size(); i++) {
		String studyUID = null;
		String seriesUID = null;
		Object item = updated.elementAt(i);
		if(item instanceof MessageItem) {
		    MessageItem mit = (MessageItem)item;
		    seriesUID = mit.getString("[0x0020][0x000e]");
		    studyUID = mit.getString("[0x0020][0x000d]");
		} else if(item instanceof DataFile) {
		    DataFile dfl = (DataFile)item;
		    seriesUID = dfl.getString("[0x0020][0x000e]");
		    studyUID = dfl.getString("[0x0020][0x000d]");
		}
		if(studyUID==null || seriesUID==null) {
		    return true;
		} else if(studyUID.trim().equals(studyID.trim())
		&& seriesUID.trim().equals(seriesID.trim())) {
		    return true;
		}
	    }
	    return false;
	}

	private DataFile findUpdatedSeries(Vector newSet, Object old) {
	    // Finds the entry in newSet that stands for old: the same object, or one with the same
	    // trimmed series UID whose instance UIDs also match. Null input or an old entry without a
	    // series UID gives null.
	    if(newSet==null || old==null) {
		if(reviewer.debug) {
		    System.out.println("StudyReviewer findUpdated series - nothing to update");
		}
		return null;
	    }
	    String oldSeries = null;
	    String oldRefInst = null;
	    int dimZ = 1;
	    if(old instanceof EmptyDataFile) {
		if(reviewer.debug) {
		    System.out.println("StudyReviewer findUpdated series for empty dfl");
		}
		oldSeries = ((EmptyDataFile)old).getString("[0x0020][0x000e]");
		dimZ = ((EmptyDataFile)old).dimension[2];
		// Uses the file-level instance UID, falling back to slice 0's value.
		oldRefInst = ((EmptyDataFile)old).getString("[0x0008][0x0018]",
		((EmptyDataFile)old).getString("[0x0008][0x0018]",0));
	    } else if(old instanceof DataFile) {
		if(reviewer.debug) {
		    System.out.println("StudyReviewer findUpdated series for dfl");
		}
		oldSeries = ((DataFile)old).getString("[0x0020][0x000e]");
		dimZ = ((DataFile)old).dimension[2];
		oldRefInst = ((DataFile)old).getString("[0x0008][0x0018]",
		((DataFile)old).getString("[0x0008][0x0018]",0));
	    } else if(old instanceof MessageItem) {
		if(reviewer.debug) {
		    System.out.println("StudyReviewer findUpdated series for MIT");
		}
                oldSeries = ((MessageItem)old).getString("[0x0020][0x000e]");
		String strDimZ = ((MessageItem)old).getString("[0x0028][0x0008]");
		oldRefInst = ((MessageItem)old).getString("[0x0008][0x0018]");
		// A missing or non-numeric frame value leaves dimZ at 1.
		try {
		    dimZ = Integer.parseInt(strDimZ.trim());
		} catch(Exception e) {
		}
            } else {
		System.out.println("StudyReviewer findUpdated series for unexpected:"+old);
	    }
	    if(oldSeries==null) {
		if(reviewer.debug) {
		    System.out.println("StudyReviewer findUpdated series - old has null series uid");
		}
		return null;
	    }
	    oldSeries = oldSeries.trim();
	    for(int i=0; i<newSet.size(); i++) {
		Object item = newSet.elementAt(i);
		// The identical object is returned straight away, cast to DataFile.
		if(item == old) {
		    if(reviewer.debug) {
			System.out.println("StudyReviewer findUpdated series - found copy");
		    }
		    return (DataFile)item; //should all be DFLs
		}

		String newUID = null;
		String newRefInst = null;
		int newZ = 1;
		// Candidates read the file-level instance UID, falling back to slice 0's, and the
		// same-series test compares trimmed UIDs.
		if(item instanceof DataFile) {
		    newUID = ((DataFile)item).getString("[0x0020][0x000e]");
                    newRefInst = ((DataFile)item).getString("[0x0008][0x0018]");
                    if(newRefInst==null) {
                        newRefInst = ((DataFile)item).getString("[0x0008][0x0018]",0);
                    }
		    newZ = ((DataFile)item).dimension[2];
		} else if(item instanceof MessageItem) {
		    newUID = ((MessageItem)item).getString("[0x0020][0x000e]");
		    newRefInst = ((MessageItem)item).getString("[0x0008][0x0018]");
		    String strDimZ = ((MessageItem)item).getString("[0x0028][0x0008]");
		    try {
			newZ = Integer.parseInt(strDimZ.trim());
		    } catch(Exception e) {
		    }
		}
		if(newUID==null) {
		    if(reviewer.debug) {
			System.out.println("StudyReviewer findUpdated series - new has null series uid");
		    }
		} else if(!oldSeries.equals(newUID.trim())) {
		    if(reviewer.debug) {
			System.out.println("StudyReviewer findUpdated series - not this one: "+newUID);
		    }
                } else {
		    // A placeholder without an instance UID accepts the first same-series entry. Otherwise
		    // both instance UIDs must exist and match after trimming, or the search moves on.
		    // Matching message items are converted to DicomFile, and a failed conversion returns
		    // null instead of trying later entries.
		    if(old instanceof EmptyDataFile && oldRefInst==null) {
		        if(item instanceof DataFile) {
			    DataFile updated = (DataFile)item;
			    if(reviewer.debug) {
			        System.out.println("StudyReviewer findUpdated EMPTY series - found:"+item);
			    }
			    return updated;
			} else {
		            try {
			        if(reviewer.debug) {
				    System.out.println("StudyReviewer findUpdated EMPTY series - found MIT");
			        }
			        return new DicomFile((MessageItem)item,((MessageItem)item).getContainingSyntax());
		    	    } catch(Exception e) {
				e.printStackTrace();
				return null;
		    	    }
		        }
		    } else if(oldRefInst==null || newRefInst==null) {
                        if(reviewer.debug) {
                            System.out.println("StudyReviewer findUpdated series - Missing sopuid");
                        }
		    } else if(!oldRefInst.trim().equals(newRefInst.trim())) {
		        if(reviewer.debug) {
			    System.out.println("StudyReviewer findUpdated series - SOPUID Not this one");
			}
		    } else if(item instanceof DataFile) {
                        DataFile updated = (DataFile)item;
			if(reviewer.debug) {
			    System.out.println("StudyReviewer findUpdated series - found:"+item);
			}
                        return updated;
                    } else {
		        try {
			    if(reviewer.debug) {
				System.out.println("StudyReviewer findUpdated series - found MIT");
			    }
			    return new DicomFile((MessageItem)item,((MessageItem)item).getContainingSyntax());
		    	} catch(Exception e) {
			    e.printStackTrace();
			    return null;
		    	}
		    }
		}
	    }
	    if(reviewer.debug) {
		System.out.println("StudyReviewer findUpdated series - Not found");
	    }
	    return null;
	}

	public void setParentReport(Object report) {
	    splash.setParentReport(report);
	}

        public void dispose() {
	    // Tears down the reviewer's studies as well as this pane. When called from
	    // StudyReviewer.dispose, reviewer.vs is already null, so only the priors are disposed
	    // here; every step is guarded so one failure does not stop the rest.
	    listener = null;
            loadingNotice = null;
            fixedTitle = null;
	    try { reviewer.vs.dispose(); } catch(Exception e) { }
	    reviewer.vs = null;
	    try {
        	Enumeration studies = reviewer.priorStudies.elements();
        	while(studies.hasMoreElements()) {
            	    VirtualStudy vstudy = (VirtualStudy)studies.nextElement();
		    vstudy.dispose();
		}
		reviewer.priorStudies.clear();
	    } catch(Exception e) {
	    }
	    reviewer.priorStudies = null;
	    try { reviewer.selectedPriors.clear(); } catch(Exception e) { }
	    reviewer.selectedPriors = null;
	    try { progWidgets.clear(); } catch(Exception e) { }
	    progWidgets = null;
	    try { splash.dispose(); } catch(Exception e) {} 
	    splash = null;
	    try { roundedSplash.removeAll(); } catch(Exception e) { }
	    roundedSplash = null;
	    removeAll();
	}

	public SplashPage getSplash() { return splash; }
	/**
	 * Turns on image cross-references between this SplashPage and the Tv container of the other
	 * Splasher.
	 */
	public void setXRefVisible(boolean b,
		String loc,
		Splasher split) {
	    splash.setXRefVisible(true,"image",split.getSplash().getTv());
	}
    }

    /**
     * Black box with a white label showing "cur of max", placed by Splasher.layoutFloaters over
     * the Tv of series seruid.
     */
    protected static class ProgressWidget extends JPanel {
	private JLabel label;
	private String seruid;

	private final StudyReviewer reviewer;

	public ProgressWidget(StudyReviewer reviewer, String seruid) {
            this.reviewer = reviewer;
	    this.seruid = seruid;
	    setBackground(Color.black);
	    setLayout(null);
	    label = new JLabel();
	    label.setFont(new Font("Arial",Font.BOLD,16));
	    label.setForeground(Color.white);
	    label.setBackground(Color.black);
	    label.setOpaque(true);
	    add(label);
	}

	public Dimension getPreferredSize() {
	    // Fixed 100 by 34, which layoutFloaters uses both for its size and for its offset from the
	    // Tv corner.
	    return new Dimension(100,34);
	}

	public void doLayout() {
	    Dimension size = getSize();
	    label.setBounds(0,0,size.width,size.height);
	}

	public void setProgress(String cur, String max) {
	    label.setText(cur+" of "+max);
	}

	public String getSeriesUID() {
	    return seruid;
	}
    }

    //repaints a component once when run
    protected class QuickPainter implements Runnable {
        private Component thingToPaint;
        public QuickPainter(Component thingToPaint) {
            this.thingToPaint = thingToPaint;
        }
        public void run() {
            thingToPaint.repaint();
            // The reference is dropped after painting, so each instance repaints once; a second
            // run would fail on the null reference.
            thingToPaint = null;
        }
    }

    /**
     * Review tool sidebar: ReviewButtons across the top, a tabbed pane with a Series tab at index
     * 0 and a Priors tab at index 1 below, and a translucent GuiBlocker over everything until
     * enable() is called.
     */
    protected static class ReviewTools extends JLayeredPane
    implements MouseListener, Runnable {

        private ReviewButtons control;
        private JTabbedPane directory;
        private StudyDirectory study;
        private PatientDirectory priors;
        private JComponent blocker;
        private Hdr demographics;
	/**
	 * Index of the series chosen by stepSeries; -1 means none yet.
	 */
	private int currentSeriesNum = -1;
        
        private final StudyReviewer reviewer;
        public ReviewTools(StudyReviewer reviewer, ActionListener l) {
            this.reviewer = reviewer;
            demographics = null;

            setBackground(ABLUE);
            setLayout(null);

            control = new ReviewButtons(reviewer,l);
            putLayer(control,5);
            add(control);

            directory = new JTabbedPane();
            putLayer(directory,5);
            add(directory);

	    Thumbnail seriestn = new Thumbnail(NCaseUI.getIcon("file.gif"));
	    seriestn.setPreferredSize(new java.awt.Dimension(18,18));

	    study = new StudyDirectory(reviewer,l);
	    directory.addTab(NCaseUI.getTranslation("Series"),seriestn,study);

	    Thumbnail priorstn = new Thumbnail(NCaseUI.getIcon("AnalyzeImageContents.gif"));
	    priorstn.setPreferredSize(new java.awt.Dimension(18,18));

	    priors = new PatientDirectory(reviewer,l);
	    directory.addTab(NCaseUI.getTranslation("Priors"),priorstn,priors);
            // The Priors tab stays disabled until run() has loaded the prior query results.
            directory.setEnabledAt(1,false);

            blocker = new GuiBlocker(reviewer);
            // The mouse listener makes the blocker take clicks over the pane; the handlers are
            // empty, so those clicks do nothing until enable() removes the blocker.
            blocker.addMouseListener(this);
            putLayer(blocker,10);
            add(blocker);
        }

	public void stepSeries(int dir) {
	    // Switches to the Series tab and wraps around the list: with 5 series, +1 from 4 gives 0
	    // and -1 from 0 gives 4; from -1, +1 gives 0. The next and back buttons are then disabled
	    // at the last and first series.
	    directory.setSelectedIndex(0);
	    currentSeriesNum += dir;
	    if(currentSeriesNum<0) {
		currentSeriesNum = study.getSeriesCount()-1;
	    } else if(currentSeriesNum>(study.getSeriesCount()-1)) {
		currentSeriesNum = 0;
	    }
	    control.setButtonEnabled("sernext",currentSeriesNum<(study.getSeriesCount()-1));
	    control.setButtonEnabled("serback",currentSeriesNum>0);
	    study.selectSeriesNum(currentSeriesNum);
	}

	public void setDefaultWindowIndex(int idx) {
	    // Index 0 presses win1, index 1 presses win2, and any other value releases both.
	    control.setButtonPressed("win1",idx==0);
	    control.setButtonPressed("win2",idx==1);
	}

        public void mouseEntered(java.awt.event.MouseEvent me) {}
        public void mouseExited(java.awt.event.MouseEvent me) {}
        public void mouseReleased(java.awt.event.MouseEvent me) {}
        public void mousePressed(java.awt.event.MouseEvent me) {}
        public void mouseClicked(java.awt.event.MouseEvent me) {}

        public void setPatient(Hdr demographics) {
            // Must be called before enable(), since run() needs the demographics.
            this.demographics = demographics;
        }

        //removes the blocker and queries for priors in the background
        public void enable() {
            // The blocker is removed only once, but each call starts a new thread, so a second
            // call runs the priors query again.
            if(blocker!=null) {
                blocker.removeMouseListener(this);
                remove(blocker);
                blocker = null;
                repaint();
            }
            Thread t = new Thread(this);
            t.start();
        }

        public void run() {
            // Queries the patient's studies by patient ID on a background thread, drops the
            // current study from the results, and hands the list to the Priors tab. Missing
            // demographics, a blank patient ID or a failed query leave the tab disabled.
            if(demographics==null) {
                NCaseUI.trace("SliceReviewer","run priors failed:No Demographics",2);
                return;
            }
            String patid = demographics.getString("[0x0010][0x0020]");
            if(patid==null || patid.trim().length()<1) {
                NCaseUI.trace("SliceReviewer","run priors failed:No Patient ID",2);
                return;
            }
            try {
    	        DicomStudyRootList pacs = QueryFactory.getPacsConnection();
	        pacs.setMaxQueryLevel(3);
	        pacs.setParameter("[0x0010][0x0020]",patid);
	        pacs.doQuery();

		String OurUID = demographics.getString("[0x0020][0x000d]");
		if(OurUID!=null && OurUID.trim().length()>0) {
		    ListFields fields = pacs.getFields();
		    // Only the first entry whose "Study UID" equals the current study is removed.
		    for(int i=0; i<pacs.size(); i++) {
			String uid = fields.getFieldValue((String)pacs.elementAt(i),
						"Study UID");
			if(OurUID.equals(uid)) {
			    pacs.removeElementAt(i);
			    break;
			}
	 	    }
		}

		//grab the priors ListPanel
		priors.setResults(pacs);
            } catch(Exception e) {
                NCaseUI.trace("SliceReviewer","run priors query failed:"+e,2);
                return;
            }
            directory.setEnabledAt(1,true);
        }

	public void setBusy(boolean b) {
	    // While busy the pane shows a wait cursor and both directories are disabled.
	    if(b) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    } else {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    }
	    study.setEnabled(!b);
	    priors.setEnabled(!b);
	}

	public Vector getSelectedPriors() {
	    return priors.getSelectedPriors();
	}

	public void setSeriesList(DicomSeriesList series) {
	    study.setSeriesList(series);
	}

	public void setDisplayedSeries(String[] series, String[] priors) {
	    // With more than one displayed series the step buttons are disabled. With exactly one and
	    // no current index, the index becomes that series' position and the buttons are left
	    // alone; otherwise the buttons follow the current index.
	    study.setDisplayedSeries(series,priors);
	    if(series!=null && series.length>1) {
		control.setButtonEnabled("sernext",false);
		control.setButtonEnabled("serback",false);
	    } else if(currentSeriesNum<0) {
		if(series!=null && series.length==1) {
		    currentSeriesNum = study.getIndexOfSeries(series[0]);
		} else {
		    control.setButtonEnabled("sernext",false);
		    control.setButtonEnabled("serback",false);
		}
	    } else {
	        control.setButtonEnabled("sernext",currentSeriesNum<(study.getSeriesCount()-1));
	        control.setButtonEnabled("serback",currentSeriesNum>0);
	    }
	}

	public void setDisplayedPriors(String[] priors) {
	    this.priors.setDisplayedPriors(priors);
	}

	public void setProgress(String seriesUID, String cur, String max) {
	    study.setProgress(seriesUID,cur,max);
	}

        public void setButtonPressed(String function, boolean pressed) {
            control.setButtonPressed(function,pressed);
        }

        public boolean getButtonPressed(String function) {
            return control.getButtonPressed(function);
        }

        public void doLayout() {
            // The button bar takes its preferred height at the top, the directory fills the rest,
            // and the blocker, while present, covers the whole pane.
            java.awt.Dimension size = getSize();

            java.awt.Dimension back = control.getPreferredSize();
            control.setBounds(0,0,size.width,back.height);

            directory.setBounds(0,back.height,size.width,size.height - back.height);

            if(blocker!=null) {
                blocker.setBounds(0,0,size.width,size.height);
            }
        }

        /**
         * Width is fixed at 200 while height may range from 200 to 400.
         */
        public Dimension getPreferredSize() {
            return new Dimension(200,200);
        }

	public Dimension getMinimumSize() {
	    return new Dimension(200,200);
	}

	public Dimension getMaximumSize() {
	    return new Dimension(200,400);
	}

        public void dispose() {
            try { control.dispose(); } catch(Exception e) { }
            control = null;
            blocker = null;
            demographics = null;
            try { study.dispose(); } catch(Exception e) { }
            study = null;
            try { priors.dispose(); } catch(Exception e) { }
            priors = null;
            try { directory.removeAll(); } catch(Exception e) { }
            directory = null;
            removeAll();
        }
    }
    //end review tools

    protected static class GuiBlocker extends JComponent {
        
        private final StudyReviewer reviewer;
        /**
         * A green fill with alpha 64 lets the tools show through, and the wait cursor shows over
         * the blocked area.
         */
        public GuiBlocker(StudyReviewer reviewer) {
            this.reviewer = reviewer;
            setBackground(new java.awt.Color(140,255,140,64));
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        /**
         * Fills its bounds with the background colour and draws nothing else.
         */
        public void paint(java.awt.Graphics g) {
            java.awt.Dimension size = getSize();
            g.setColor(getBackground());
            g.fillRect(0,0,size.width,size.height);
        }
    }

    /**
     * Tree of the patient's prior studies, series and images. Choosing a series or image sends
     * "changepriors" to the listener; a multi-image series of a modality other than CT, MR or PT
     * is first expanded to image level, once per series.
     */
    protected static class PatientDirectory extends JPanel
    implements ImageSelectionListener {

        private QueryResultsStep qrs;
        private PriorCellRenderer pcr;
        private ActionListener listener;
	/**
	 * Series UIDs already expanded to image level; getSelectedPriors keeps only image selections
	 * for these.
	 */
	private Vector expandedSeries;

        private final StudyReviewer reviewer;
        public PatientDirectory(StudyReviewer reviewer, ActionListener l) {
            this.reviewer = reviewer;
	    expandedSeries = new Vector();
            this.listener = l;
            setBackground(Color.white);
            setLayout(null);

            qrs = new QueryResultsStep();
            qrs.setResultsStyle(1);
            qrs.addImageSelectionListener(this);
            add(qrs);

	    pcr = new PriorCellRenderer(reviewer);
            qrs.setTreeCellRenderer(pcr);
            qrs.setEmptyCellRenderer(pcr);
        }

	public void setDisplayedPriors(String[] uids) {
	    // Clears the selection, then selects each node two levels below the root whose "Series
	    // UID" is in uids; nodes at other depths or backed by other list models are never
	    // selected. An empty or null array leaves nothing selected.
	    JTree tree = qrs.getTree();
	    if(tree==null) {
		return;
	    } else {
		tree.setSelectionRow(-1);
	    }
	    if(uids==null || uids.length<1) {
		return;
	    }
	    TreeNode root = (TreeNode)tree.getModel().getRoot();
	    for(int i=0; i<root.getChildCount(); i++) {
		TreeNode patient = root.getChildAt(i);
		for(int j=0; j<patient.getChildCount(); j++) {
		    TreeNode series = patient.getChildAt(j);
		    if(series instanceof PatientTreeNode) {
		        PatientTreeNode node = (PatientTreeNode)series;
			QueryListModel listModel = node.getListModel();
			if(!(listModel instanceof DicomSeriesList)) {
			    continue;
			}
			ListFields fields = listModel.getFields();
			String uid = fields.getFieldValue(node.toString(),
				"Series UID");
			if(uid==null) {
			    continue;
			}
			for(int k=0; k<uids.length; k++) {
			    if(uid.equals(uids[k])) {
				tree.addSelectionPath(
				new TreePath(new Object[] { root, patient, series}));
			        break;
			    }
			}
		    }
		}
	    }
	}
        
        public void selectionChanged(Object root, Vector selectedItems) {
            // Acts on the first tree node in the selection that leads to an action, then stops;
            // selections that are not tree paths or tree nodes are skipped.
            if(selectedItems==null || selectedItems.size()<1) {
                return;
            }
            for(int i=0; i<selectedItems.size(); i++) {
                Object selection = selectedItems.elementAt(i);
                if(!(selection instanceof TreePath)) {
                    continue;
                }
                TreePath tp = (TreePath)selection;
                selection = tp.getPathComponent(tp.getPathCount()-1);
                if(!(selection instanceof PatientTreeNode)) {
                    continue;
                }
		PatientTreeNode node = (PatientTreeNode)selection;
                QueryListModel listModel = node.getListModel();
                // An image-level node fires "changepriors" at once.
                if(listModel instanceof DicomImageList) {
                    if(listener!=null) {
			try {
            		    listener.actionPerformed(new java.awt.event.ActionEvent(this,
                        		java.awt.event.ActionEvent.ACTION_PERFORMED,"changepriors"));
			} catch(Exception e) {
			    e.printStackTrace();
			}
                    }
                    break; //only one click, 
                } else if(listModel instanceof DicomSeriesList) {
		    // A series node with more than one child, with no Series UID, or already expanded is
		    // skipped.
		    if(node.getChildCount()>1) {
			continue; //no expansion is necessary
		    }
		    ListFields fields = listModel.getFields();
		    String suid = fields.getFieldValue(node.toString(),"Series UID");
		    if(suid==null
		    || expandedSeries.contains(suid)) {
			continue; //no expansion requested, or no expansion possible
		    }
		    String imageCount = fields.getFieldValue(node.toString(),"Images in Series");
		    int numImages = 0;
		    try {
			numImages = Integer.parseInt(imageCount);
		    } catch(Exception e) {
		    }
		    // A missing or non-numeric image count gives 0, so the series fires "changepriors"
		    // without expansion. A "US" series of 20 images is expanded by scheduling an instance
		    // query, while a "CT" series of 200 fires "changepriors".
		    if(numImages>1) {
			String modality = fields.getFieldValue(node.toString(),"Modality");
			if(!"CT".equals(modality)
			&& !"MR".equals(modality)
			&& !"PT".equals(modality)) {
            		    expandedSeries.addElement(suid);
			    QueryListModel instances = ((DicomSeriesList)listModel).getExpansionInstance(node.toString());
			    node.setAllowsChildren(true);
			    instances.setNode(node);
			    instances.addQueryResultListener(qrs);
			    try {
			        instances.scheduleQuery(0);
			    } catch(Exception e) {
			        e.printStackTrace();
			    }
			    continue;
			}
                    }
		    if(listener!=null) {
			try {
		            listener.actionPerformed(new java.awt.event.ActionEvent(this,
                                java.awt.event.ActionEvent.ACTION_PERFORMED,"changepriors"));
			} catch(Exception e) {
			    e.printStackTrace();
			}
		    }
		    break; //only one click, 
		}
            }
        }

        public void setEnabled(boolean b) {
            // After dispose qrs is null and this does nothing.
            if(qrs==null) {
                return;
            }
            JTree tree = qrs.getTree();
            if(tree!=null) {
                tree.setEnabled(b);
            }
            if(b) {
                qrs.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            } else {
                qrs.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
        }
        
        public Vector getSelectedPriors() {
            // Drops selections without a series UID; for an expanded series only image selections,
            // those with a non-blank instance UID, are kept. A null or empty selection is returned
            // as it came.
            Vector patients = qrs.getSelectedDetails();
            if(patients==null || patients.size()<1) {
                return patients;
            }
	    Vector tonly = new Vector();
	    for(int i=0; i<patients.size(); i++) {
		Hdr series = (Hdr)patients.elementAt(i);
		String seriesUID = series.getString("[0x0020][0x000e]");
		if(seriesUID==null) {
		    continue;
		}
		if(expandedSeries.contains(seriesUID)) {
		    String image = series.getString("[0x0008][0x0018]");
		    if(image==null
		    || image.trim().length()<1) {
			continue;
		    }
		}
		tonly.addElement(series);
	    }
            return tonly;
        }

        public void doLayout() {
            Dimension size = getSize();
            qrs.setBounds(0,0,size.width,size.height);
        }

        public void setResults(DicomStudyRootList psl) {
            // The list is wired to the results tree and given its root node before queryDone, so
            // results the list already holds are shown at once.
            psl.addQueryResultListener(qrs);
	    psl.setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer());
            PatientRootNode node = new PatientRootNode("",psl,0);
	    node.setAllowsChildren(true);
            psl.setNode(node);
            qrs.setRoot(node,false,false,true);
            qrs.getTree().setTreeLinesVisible(true);
            qrs.getTree().setShowsRootHandles(true);
            qrs.getTree().setForeground(qrs.getForeground());
            qrs.queryDone(psl,node);
        }

        public void dispose() {
	    listener = null;
	    pcr = null;
	    try { expandedSeries.clear(); } catch(Exception e) { }
	    expandedSeries = null;
            try { qrs.dispose(); } catch(Exception e) { }
            qrs = null;
            removeAll();
        }
    }

    /**
     * One renderer for every tree level: image rows go to a PatientTreeRenderer, series rows reuse
     * one SeriesEntry and study rows one StudyEntry, each refilled per call. Empty-list nodes and
     * unknown list models render this label, which reads "No Matches Found".
     */
    protected static class PriorCellRenderer extends JLabel
    implements TreeCellRenderer {
	private SeriesEntry se;
	private StudyEntry ste;
        private PatientTreeRenderer ptr;
        
        private final StudyReviewer reviewer;
        public PriorCellRenderer(StudyReviewer reviewer) {
            super(NCaseUI.getTranslation("No Matches Found"));
            this.reviewer = reviewer;
            setBackground(Color.white);

	    se = new SeriesEntry(reviewer,null,"","","");
	    // The prototype "9999" fixes the number column at the width of four digits plus 4 pixels.
	    se.setPrototypeNum("9999");

	    ste = new StudyEntry(reviewer);
	    // The study date column is 12 pixels wider than the series rows' offset to their
	    // description, which is the number column width plus 32.
	    ste.setDateWidth(se.getOffsetToDescription()+12);

            ptr = new PatientTreeRenderer();
            ptr.setStyle(2);
            ptr.setAlternateRowColour(true);
        }
        
        public Component getTreeCellRendererComponent(JTree tree, Object value,
        boolean selected, boolean expanded, boolean leaf, int row,boolean hasFocus) {

            if(value instanceof EmptyListNode) {
                return this;
            }

            // Every other node must be a PatientTreeNode, or the cast fails.
            PatientTreeNode node = (PatientTreeNode)value;
	    QueryListModel listModel = node.getListModel();
	    ListFields fields = listModel.getFields();
            String reference = node.toString();

            //we use the listModel to get the details
            if(listModel instanceof DicomImageList) {
                return ptr.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row,hasFocus);
            } else if(listModel instanceof DicomSeriesList) {
		String suid = fields.getFieldValue(reference,"Series UID");
		String numi = fields.getFieldValue(reference,"Images in Series");
		String desc = fields.getFieldValue(reference,"Series Description");

		se.setValues(suid,numi,desc);
		// Selected series rows use the displayed look: green text on cream, add button disabled.
		se.setDisplayed(selected);

                return se;
            } else if(listModel instanceof DicomStudyList) {
                String d = fields.getFieldValue(reference,"Study Date");
                String m = fields.getFieldValue(reference,"Modalities");
                String sd = fields.getFieldValue(reference,"Study Description");

		// Only the primary modalities are shown, and the date is reformatted for display.
		ste.setValues(Modality.filterPrimaryModalities(m),
		    NCaseUI.getFormattedDate(d,null),sd);

		return ste;
            } else {
                return this;
            }
        }
        
        public Dimension getPreferredSize() {
            return new Dimension(250,25);
        }
    }

    /**
     * Scrolling wrapper around a SeriesList; every method delegates to it.
     */
    protected static class StudyDirectory extends JPanel {
        private JScrollPane scrollable;
        private SeriesList seriesList;

        private final StudyReviewer reviewer;
        public StudyDirectory(StudyReviewer reviewer, ActionListener l) {
            this.reviewer = reviewer;
            setLayout(null);

	    seriesList = new SeriesList(reviewer,l);

            scrollable = new JScrollPane(seriesList);
            scrollable.setBackground(Color.white);
            add(scrollable);
        }

	public void selectSeriesNum(int idx) {
	    seriesList.selectIndex(idx);
	}

	public void setSeriesList(DicomSeriesList list) {
	    seriesList.setList(list);
	}

	public void setDisplayedSeries(String[] current, String[] prior) {
	    seriesList.setDisplayedSeries(current,prior);
	}

	public int getIndexOfSeries(String seruid) {
	    return seriesList.getIndexOfSeries(seruid);
	}

	public int getSeriesCount() {
	    return seriesList.getSeriesCount();
	}

	public void setProgress(String seriesUID, String cur, String max) {
	    seriesList.setProgress(seriesUID,cur,max);
	}

        public void doLayout() {
            Dimension size = getSize();
            scrollable.setBounds(0,0,size.width,size.height);
        }

	public void dispose() {
	    try { seriesList.dispose(); } catch(Exception e) {}
	    seriesList = null;
            scrollable = null;
	    removeAll();
	}

        public void setEnabled(boolean b) {
	    seriesList.setEnabled(b);
        }
    }

    /**
     * One SeriesEntry per series, in list order, so a component index is a series index for
     * stepSeries and getIndexOfSeries.
     */
    protected static class SeriesList extends JPanel {
        private ActionListener listener;

        private final StudyReviewer reviewer;
        public SeriesList(StudyReviewer reviewer, ActionListener l) {
            this.reviewer = reviewer;
            this.listener = l;

            setBackground(Color.white);
            setLayout(null);
        }

	public void selectIndex(int idx) {
	    // An index outside the list, or a component that is not a SeriesEntry, prints the
	    // exception and selects nothing.
	    try {
		((SeriesEntry)getComponent(idx)).doSelect();
	    } catch(Exception e) {
		e.printStackTrace();
	    }
	}

	public void setList(DicomSeriesList list) {
	    // Entries are appended after any already present, one per list row, all sharing the same
	    // listener.
	    ListFields fields = list.getFields();
	    for(int i=0; i<list.size(); i++) {
		String ref = (String)list.elementAt(i);
		String uid = fields.getFieldValue(ref,"Series UID");
		String desc = fields.getFieldValue(ref,"Series Description");
		String imgs = fields.getFieldValue(ref,"Images in Series");

		SeriesEntry entry = new SeriesEntry(reviewer,listener,uid,imgs,desc);
		add(entry);
	    }
	}

	public void setDisplayedSeries(String[] current, String[] prior) {
	    // An entry is marked displayed when its UID is in either current or prior; null arrays
	    // count as empty.
	    for(int i=0; i<getComponentCount(); i++) {
		SeriesEntry entry = (SeriesEntry)getComponent(i);
		String uid = entry.getUID();
		boolean flag = false;
		if(current!=null) {
		    for(int k=0; k<current.length; k++) {
	 		if(uid.equals(current[k])) {
			    flag = true;
			    break;
			}
		    }
	        }
		if(!flag && prior!=null) {
		    for(int k=0; k<prior.length; k++) {
			if(uid.equals(prior[k])) {
			    flag = true;
			    break;
			}
		    }
		}
		entry.setDisplayed(flag);
	    }
	}

	/**
	 * Returns the first matching position, or -1.
	 */
	public int getIndexOfSeries(String seruid) {
	    for(int i=0; i<getComponentCount(); i++) {
		String uid = ((SeriesEntry)getComponent(i)).getUID();
		if(seruid.equals(uid)) {
		    return i;
		}
	    }
	    return -1;
	}

	public int getSeriesCount() {
	    return getComponentCount();
	}

	public void setProgress(String seriesUID, String cur, String max) {
	    // Only the first entry with that UID is updated. Progress is an integer percentage: 7 of
	    // 20 gives 35. A maximum of 0 is ignored, and non-numeric strings throw
	    // NumberFormatException to the caller.
	    for(int i=0; i<getComponentCount(); i++) {
		SeriesEntry entry = (SeriesEntry)getComponent(i);
		String uid = entry.getUID();
		if(seriesUID.equals(uid)) {
		    int curI = Integer.parseInt(cur);
		    int maxI = Integer.parseInt(max);
		    if(maxI>0) {
			entry.setPercentThru(100*curI/maxI);
		    }
		    return;
		}
	    }
	}

	public void setEnabled(boolean b) {
	    for(int i=0; i<getComponentCount(); i++) {
	        ((SeriesEntry)getComponent(i)).setEnabled(b);
	    }
	}

	public void doLayout() {
	    // All entries share the widest number label, so descriptions line up; entries are stacked
	    // at their preferred heights across the full width.
	    int maxNumWidth = 0;
	    for(int i=0; i<getComponentCount(); i++) {
		SeriesEntry entry = (SeriesEntry)getComponent(i);
		int w = entry.getNumWidth();
		if(w>maxNumWidth) {
		    maxNumWidth = w;
		}
	    }
	    
	    Dimension size = getSize();

	    int y = 0;
	    for(int i=0; i<getComponentCount(); i++) {
		SeriesEntry entry = (SeriesEntry)getComponent(i);
		entry.setPreferredNumWidth(maxNumWidth);
		Dimension entrySize = entry.getPreferredSize();
		entry.setBounds(0,y,size.width,entrySize.height);
		y += entrySize.height;
	    }
	}

	public Dimension getPreferredSize() {
	    // Sums the entries' heights and takes the widest entry's width.
	    Dimension size = new Dimension(0,0);
	    for(int i=0; i<getComponentCount(); i++) {
		Dimension child = getComponent(i).getPreferredSize();
		size.height += child.height;
		if(child.width>size.width) {
		    size.width = child.width;
		}
	    }
	    return size;
	}

	public void dispose() {
	    removeAll();
	}
    }

    /**
     * One series row: an add button, an image count and a description. Pressing the button sends
     * "addseries=" plus the UID, and pressing the description sends "selseries=" plus the UID.
     * State is the load percentage, whether the series is displayed, and whether the row is
     * enabled.
     */
    protected static class SeriesEntry extends JPanel implements MouseListener {
	/**
	 * -1 until set; then the number column uses this width instead of its label's own.
	 */
	private int maxNumWidth;
	private JLabel numl;
	private JLabel descl;
	private JButton addb;

	private Font notLoadedFont;
	private Font loadedFont;
	private Thumbnail plustn;
	private Thumbnail plusrotn;
	private Thumbnail inmemtn;
	private Thumbnail loadedtn;

	private String seruid;
	private boolean displayed = false;
	private boolean enabled = true;

	/**
	 * 0 to 100 as set by setPercentThru; values strictly between shade the row in paint.
	 */
	private int percentLoaded = 0;

	private ActionListener listener;

	private final StudyReviewer reviewer;
	public SeriesEntry(StudyReviewer reviewer, ActionListener l, String seruid,
	String numi, String desc) {

            this.reviewer = reviewer;

	    this.maxNumWidth = -1;

	    this.seruid = seruid;
	    this.listener = l;

 	    setBackground(Color.white);
	    setLayout(null);

	    loadedFont = new java.awt.Font("Arial",java.awt.Font.BOLD,12);
	    notLoadedFont = new java.awt.Font("Arial",java.awt.Font.ITALIC,12);

	    loadedtn = new Thumbnail(NCaseUI.getIcon("layerback.gif"));
	    loadedtn.setPreferredSize(new java.awt.Dimension(14,14));

	    numl = new JLabel(numi);
	    numl.setBackground(new java.awt.Color(210,210,255));
	    numl.setHorizontalAlignment(SwingConstants.RIGHT);
	    numl.setOpaque(true);
            numl.setFont(notLoadedFont);
	    add(numl);

	    if(desc==null || desc.trim().length()<1) {
		desc = NCaseUI.getTranslation("No Series Description");
		descl = new JLabel(desc);
	    } else {
	        descl = new JLabel(desc);
	    }
	    descl.setBackground(Color.white);
	    descl.setOpaque(true); //because of lines
            descl.setFont(notLoadedFont);
	    descl.addMouseListener(this);
	    add(descl);

	    plustn = new Thumbnail(NCaseUI.getIcon("plus.gif"));
	    plustn.setPreferredSize(new java.awt.Dimension(14,14));

	    addb = new JButton(plustn);
	    addb.setActionCommand("addseries="+seruid);
	    addb.addActionListener(l);
	    addb.setContentAreaFilled(false);
	    addb.setFocusPainted(false);

	    plusrotn = new Thumbnail(NCaseUI.getIcon("add.gif"));
	    plusrotn.setPreferredSize(new java.awt.Dimension(14,14));

	    addb.setRolloverIcon(plusrotn);
	    addb.setRolloverEnabled(true);

	    inmemtn = new Thumbnail(NCaseUI.getIcon("tv.gif"));
	    inmemtn.setPreferredSize(new java.awt.Dimension(14,14));

	    // Disabled add button shows the in-memory icon until the series is displayed, when
	    // setDisplayed swaps in the loaded icon.
	    addb.setDisabledIcon(inmemtn);
	    add(addb);
	}

	public void setValues(String suid, String numi, String desc) {
	    // Lets PriorCellRenderer reuse one entry for every series row; a blank description shows
	    // the translated "No Series Description".
	    this.seruid = suid;

	    if(desc==null || desc.trim().length()<1) {
		desc = NCaseUI.getTranslation("No Series Description");
		descl.setText(desc);
	    } else {
	        descl.setText(desc);
	    }
	    numl.setText(numi);
	}

	public String getUID() {
	    return seruid;
	}

	public void setPercentThru(int pct) {
	    // At 100 or more the labels turn bold and, unless displayed, the add button shows the
	    // in-memory icon. Fonts are never set back to italic.
	    percentLoaded = pct;
	    if(percentLoaded>=100) {
		numl.setFont(loadedFont);
		descl.setFont(loadedFont);

		if(!displayed) {
		    addb.setIcon(inmemtn);
		    addb.setRolloverIcon(plustn);
		}
	    }
	    repaint();
	}

	public void setEnabled(boolean b) {
	    // The add button is enabled only when the row is enabled and the series is not displayed.
	    this.enabled = b;
	    descl.setEnabled(b);
	    numl.setEnabled(b);
	    addb.setEnabled(b && !displayed);
	}

	public void setDisplayed(boolean b) {
	    // A call with the current state returns at once. Displayed rows show green on cream with
	    // the loaded icon; undisplayed rows go back to black on white with an icon chosen by load
	    // state.
	    if(displayed==b) {
		return; //no change
	    }

	    this.displayed = b;

	    if(displayed) {
		addb.setDisabledIcon(loadedtn);
		numl.setForeground(AGREEN);
		descl.setForeground(AGREEN);
		setBackground(CREAM);
		descl.setBackground(CREAM);
	    } else {
		numl.setForeground(Color.black);
		descl.setForeground(Color.black);
		setBackground(Color.white);
		descl.setBackground(Color.white);

		if(percentLoaded>=100) {
		    addb.setIcon(inmemtn);
		    addb.setRolloverIcon(plustn);
		} else {
		    addb.setIcon(plustn);
		}
	    }
	    addb.setEnabled(enabled && !displayed);
	}

	public void mouseEntered(MouseEvent me) {
	    // Hover highlights the description only when the row can still be selected.
	    if(!displayed && enabled) {
		descl.setForeground(Color.blue);
	    }
	}

	public void mouseExited(MouseEvent me) {
	    if(!displayed && enabled) {
	        descl.setForeground(Color.black);
	    }
	}

	public void mousePressed(MouseEvent me) {
	    doSelect();
	}

	public void doSelect() {
	    // Fires "selseries" only when a listener exists, the series is not displayed and the row
	    // is enabled; stepSeries uses this same path.
	    if(listener!=null && !displayed && enabled) {
		listener.actionPerformed(
		    new ActionEvent(this,ActionEvent.ACTION_PERFORMED,
			"selseries="+seruid));
	    }
	}

	public void mouseClicked(MouseEvent me) {}
	public void mouseReleased(MouseEvent me) {}

	public void paint(Graphics g) {
	    super.paint(g);
	    // Shades the loaded fraction from the left; at 35 percent of a 200-pixel row that is 70
	    // pixels. Rows at 0 or 100 percent are not shaded.
	    if(percentLoaded>0 && percentLoaded<100) {
		Dimension size = getSize();
		g.setColor(new Color(200,140,140,128));
		g.fillRect(0,0,size.width*percentLoaded/100,size.height);
	    }
	}

	public void doLayout() {
	    // Button 16 by 16 at x 4, centred vertically; number column from x 28; description from
	    // the number column's end plus 4 to the right edge. With a 30-pixel column the description
	    // starts at 62.
	    Dimension size = getSize();
	    
	    int x = 4;
	    addb.setBounds(x,(size.height-16)/2,16,16);
	    x += 16 + 8;

	    Dimension nums = numl.getPreferredSize();
	    if(maxNumWidth>0) {
	        numl.setBounds(x,0,maxNumWidth,size.height);
		x = x +maxNumWidth+4;
	    } else {
	        numl.setBounds(x,0,nums.width,size.height);
		x = x + nums.width +4;
	    }

	    descl.setBounds(x,0,size.width-x,size.height);
	}

	public int getNumWidth() {
	    return numl.getPreferredSize().width;
	}

	public void setPreferredNumWidth(int max) {
	    this.maxNumWidth = max;
	}

	public int getOffsetToDescription() {
	    // 4 plus 16 plus 8 before the column and 4 after it make 32, matching doLayout; a 30-pixel
	    // column gives 62.
	    if(maxNumWidth>0) {
		return maxNumWidth+32;
	    } else {
		return numl.getPreferredSize().width+32;
	    }
	}
	
	public void setPrototypeNum(String proto) {
	    // Needs the label's font metrics, which the component must be able to supply when called.
	    maxNumWidth = getFontMetrics(numl.getFont()).stringWidth(proto) + 4;
	}

	public Dimension getPreferredSize() {
	    // Description plus number width plus 40 for the button and gaps, at least 20 pixels high
	    // and never shorter than the number label.
	    Dimension size = descl.getPreferredSize();
	    if(maxNumWidth>0) {
		size.width += maxNumWidth;
	    } else {
		size.width += numl.getPreferredSize().width;
	    }
	    Dimension nums = numl.getPreferredSize();
	    if(nums.height>size.height) {
		size.height = nums.height;
	    }
	    if(size.height<20) {
		size.height = 20;
	    }
	    size.width += 40;
	    return size;
	}
    }

    /**
     * Study row for the priors tree: date, modality list on a blue background, and description. A
     * dateWidth of -1 lets the date label use its own width.
     */
    protected static class StudyEntry extends JPanel {
	private JLabel date;
	private JLabel modalities;
	private JLabel description;
	private int dateWidth = -1;
	
	private final StudyReviewer reviewer;
	public StudyEntry(StudyReviewer reviewer) {
            this.reviewer = reviewer;
	    setBackground(Color.white);
	    setLayout(null);

	    Font font = new java.awt.Font("Arial",java.awt.Font.PLAIN,12);
	    date = new JLabel();
	    date.setFont(font);
	    add(date);

	    modalities = new JLabel();
	    modalities.setOpaque(true);
	    modalities.setBackground(ABLUE);
	    modalities.setFont(font);
	    add(modalities);

	    description = new JLabel();
	    description.setFont(font);
	    add(description);
	}

	public void setValues(String modalities, String date, String description) {
	    this.date.setText(date);
	    this.modalities.setText(modalities);
	    this.description.setText(description);
	}

	public void setDateWidth(int width) {
	    this.dateWidth = width;
	}

	//preferred is with eight pixel seperators and four pixels of head room
	public Dimension getPreferredSize() {
	    // With a fixed date width only one separator is added: description 120, date 76 and
	    // modalities 30 give 234.
	    Dimension size = description.getPreferredSize();
	    Dimension msize = modalities.getPreferredSize();
	    if(dateWidth<0) {
	        Dimension dsize = date.getPreferredSize();
		size.width += 8 + dsize.width + 8 + msize.width;
	    } else {
		size.width += dateWidth + 8 + msize.width;
	    }
	    if(msize.height>size.height) {
		size.height = msize.height;
	    }
	    size.height += 4;
	    return size;
	}

	public void doLayout() {
	    // Labels are placed left to right at their preferred sizes with 4-pixel gaps, the date at
	    // dateWidth when set.
	    int x = 0;
            Dimension dsize = date.getPreferredSize();
	    if(dateWidth<0) {
                date.setBounds(x,0,dsize.width,dsize.height);
                x = x + dsize.width + 4;
	    } else {
                date.setBounds(x,0,dateWidth,dsize.height);
		x = x + dateWidth + 4;
	    }
            Dimension msize = modalities.getPreferredSize();
            modalities.setBounds(x,0,msize.width,msize.height);
	    x = x +msize.width + 4;
	    Dimension dsize2 = description.getPreferredSize();
            description.setBounds(x,0,dsize2.width,dsize2.height);
	}
    }

    /**
     * Button bar of review toggles, all added under REVIEW_TOOLS, plus a compression label that
     * opens a menu of wavelet ratios; a chosen ratio is saved to the properties and passed to the
     * bar's listener.
     */
    protected static class ReviewButtons extends ButtonBar implements MouseListener {
        private JLabel compression;
        private JPopupMenu wavemen;

	private final StudyReviewer reviewer;
	public ReviewButtons(StudyReviewer reviewer, ActionListener l) {
	    super(l);
	    this.reviewer = reviewer;

	    SpeechMonitor sm = SpeechMonitor.getMonitorInstance();
	    // The speech button is enabled only when speech is installed, and starts pressed when the
	    // monitor is listening.
	    ButtonBar.BarButton speech = new ButtonBar.BarButton(this,
		"Speech","microphone","speech",l,sm.isSpeechInstalled());

	    speech.setPressed(sm.isListening());
	    addButton(speech,REVIEW_TOOLS);

	    ButtonBar.BarButton autoscroll = new ButtonBar.BarButton(this,
		"Auto Scroll","slice","autoscroll",l,true);
	    autoscroll.setPressed(
	    NCaseUI.getBoolean(reviewer.propPrefix+"review.autoscroll",true));
	    addButton(autoscroll,REVIEW_TOOLS);

	    addButton(new ButtonBar.BarButton(this,
		"Window 1","window","win1",l,true),REVIEW_TOOLS);

	    // Window 2 starts pressed and Window 1 does not; ReviewTools.setDefaultWindowIndex changes
	    // them later.
	    ButtonBar.BarButton window2 = new ButtonBar.BarButton(this,
		"Window 2","window","win2",l,true);
	    window2.setPressed(true);
	    addButton(window2,REVIEW_TOOLS);

	    // Both series step buttons start disabled; ReviewTools enables them as series are stepped
	    // through.
	    addButton(new ButtonBar.BarButton(this,
		    "Previous Series","back","serback",l,false),REVIEW_TOOLS);
	    addButton(new ButtonBar.BarButton(this,
		    "Next Series","forward","sernext",l,false),REVIEW_TOOLS);

	    ButtonBar.BarButton wavelet = new ButtonBar.BarButton(this,"Wavelet","wavelet","wavelet",l,true);
	    // Same test as the StudyReviewer constructor, so the button matches whether wavelet
	    // preferences were applied.
	    wavelet.setPressed(NCaseUI.getBoolean(reviewer.propPrefix+"review.usewavelet",true)
	    && JPegDataFile.readsWavelet());
	    addButton(wavelet,REVIEW_TOOLS);

	    compression = new JLabel();
            compression.setOpaque(true);
            compression.setBackground(ABLUE);
            compression.addMouseListener(this);
            add(compression);

	    if(wavelet.isSelected()) {
                // A ratio of 4 or less reads "Lossless"; 10 reads "10:1". The label shows only
                // when the wavelet button is pressed.
                int ratio = NCaseUI.getInteger(reviewer.propPrefix+"review.wavelet.ratio");
                if(ratio<=4) {
                    compression.setText(NCaseUI.getTranslation("Lossless"));
                } else {
                    compression.setText(""+ratio+":1");
                }
                compression.setIcon(new PullDownMenuIcon());
            } else {
                compression.setVisible(false);
            }

	    selectSmallButtons(true);
	    setHandlesEnabled(false);
	    setBackground(ABLUE);
	    setBorder(null);

            wavemen = new JPopupMenu();
            // The first item sends "wc=4:1" under the label "Lossless"; the others send "wc=" plus
            // their own text, all handled by this bar's actionPerformed.
            String[] menuItems = new String[] { "5:1","10:1","15:1","20:1","25:1","30:1" };
            JMenuItem closer = new JMenuItem(NCaseUI.getTranslation("Lossless"));
            closer.setActionCommand("wc=4:1");
            closer.addActionListener(this);
            wavemen.add(closer);
            for(int i=0; i<menuItems.length; i++) {
                closer = new JMenuItem(menuItems[i]);
                closer.setActionCommand("wc="+menuItems[i]);
                closer.addActionListener(this);
                wavemen.add(closer);
            }
	}

	public void actionPerformed(ActionEvent ae) {
            // For "wc=" commands the number before the colon is saved as the ratio property, so
            // "wc=15:1" stores 15, and the event is forwarded to the bar's listener. Other
            // commands go to ButtonBar.
            String action = ae.getActionCommand();
            if(action.startsWith("wc=")) {
                String components = action.substring(3);
                if("4:1".equals(components)) {
                    compression.setText(NCaseUI.getTranslation("Lossless"));
                } else {
                    compression.setText(components);
                }
                int match = Integer.parseInt(components.substring(0,components.indexOf(":")));
                NCaseUI.addProperty(reviewer.propPrefix+"review.wavelet.ratio",match + "");
                try { NCaseUI.saveLocalProps(); } catch(Exception e) { }
		if(listener!=null) {
		    listener.actionPerformed(ae);
		}
            } else {
		super.actionPerformed(ae);
            }
	}

        public void mousePressed(MouseEvent me) {
            // The menu opens at the press position on the compression label.
            if(me.getSource()==compression) {
                wavemen.show(compression,me.getX(),me.getY());
            }
        }

        public void mouseReleased(MouseEvent me) {
        }

        public void mouseClicked(MouseEvent me) {
        }

        public void mouseEntered(java.awt.event.MouseEvent me) {
        }
        public void mouseExited(java.awt.event.MouseEvent me) {
        }

	public void setButtonPressed(String function, boolean depressed) {
	    super.setButtonPressed(function,depressed);
	    // After any change the compression label's visibility follows the wavelet button.
	    compression.setVisible(getButtonPressed("wavelet"));
	}

        public void dispose() {
            try { compression.removeMouseListener(this); } catch(Exception e) { }
            compression = null;
            wavemen = null;
            super.dispose();
        }
    }

    /**
     * Microphone icon, LED volume meter and a speech bubble of recognised words. The first
     * recognised action of each phrase, with angle brackets removed, is sent to the listener, and
     * "speechon" and "speechoff" also switch this panel on and off.
     */
    protected static class SpeechInputMonitor extends JPanel
    implements SpeechMonitorListener, SpeechFocusListener {

        private SpeechMonitor sm;
        private ActionListener listener;
        private VolumeIndicator vi;
        private Thumbnail mike;
        private Thumbnail nomike;
        private JLabel icon;
        private SpeechBubble spoken;

        private final StudyReviewer reviewer;
        public SpeechInputMonitor(StudyReviewer reviewer, SpeechMonitor sm, ActionListener l) {
            this.reviewer = reviewer;
            mike = new Thumbnail(NCaseUI.getIcon("microphonero.gif"));
            nomike = new Thumbnail(NCaseUI.getIcon("microphoneoff.gif"));

            this.sm = sm;
            this.listener = l;

            setBackground(ABLUE);
            setLayout(null);

            vi = new VolumeIndicator(reviewer);
            add(vi);

            icon = new JLabel(mike);
            nomike.setEnabled(false);
 	    icon.setDisabledIcon(nomike);
            add(icon);

            spoken = new SpeechBubble(reviewer);
            add(spoken);

            sm.addSpeechListener(this);

            // Starts enabled only when the monitor is already listening.
            setEnabled(sm.isListening());
        }

	public Dimension getPreferredSize() {
	    return new Dimension(200,48);
	}

	public Dimension getMaximumSize() {
	    return new Dimension(200,64);
	}

	public Dimension getMinimumSize() {
	    return getPreferredSize();
	}

	public void doLayout() {
            // With a 48-pixel height the icon is 40 by 40 at 4,4, the meter is 8 pixels tall
            // starting at x 48, and the bubble starts at x 40, y 16 and is 28 high.
            java.awt.Dimension size = getSize();

	    mike.setPreferredSize(new Dimension(size.height-8,size.height-8));
	    nomike.setPreferredSize(new Dimension(size.height-8,size.height-8));

            icon.setBounds(4,4,size.height-8,size.height-8);
            vi.setBounds(size.height,4,size.width-(size.height+4),8);
            spoken.setBounds(size.height-8,16,size.width+4-size.height,size.height-20);
	}

	public void audioVolume(float v) {
	    // Above 0.01 the reviewer's someoneIsSpeaking hook is called.
	    vi.setVolume(v);
            if(v>0.01) {
                reviewer.someoneIsSpeaking();
            }
	}

	public void outputDictation(String[] actions, String[][] asArrays) {
	    // Each non-empty phrase is joined with single spaces and shown in black while enabled.
	    // Without actions the text turns red; otherwise actions[0] is used for every phrase,
	    // "<speechon>" becoming "speechon", and it is sent to the listener, which must not be
	    // null.
	    for(int i=0; i<asArrays.length; i++) {
		String[] asArray = asArrays[i];
		if(asArray==null || asArray.length<1) {
		    continue;
		}
                String words = "";
                for(int w=0; w<asArray.length; w++) {
                    if(w>0) { words += " "; }
                    words += asArray[w];
                }
                if(isEnabled()) {
                    spoken.setText(words);
                    spoken.setForeground(Color.black);
                }
	
	        if(actions==null || actions.length<=0) {
		    if(isEnabled()) {
			spoken.setForeground(Color.red);
		    }
	        } else {
		    String action = actions[0];
		    if(action.startsWith("<")) {
			action = action.substring(1,action.length()-1);
		    }
                    if("speechon".equals(action)) {
                        setEnabled(true);
			spoken.setForeground(Color.black);
			spoken.setText(words);
                    } else if("speechoff".equals(action)) {
                        setEnabled(false);
                    }
		    listener.actionPerformed(new java.awt.event.ActionEvent(
			this,java.awt.event.ActionEvent.ACTION_PERFORMED,action));
	        }
	    }
	}

	public void stopListening(boolean b) {
	    // true stops the monitor and disables the panel; false resumes both.
	    if(sm!=null) {
		sm.setListening(!b);
	    }
	    setEnabled(!b);
	}

	public void setEnabled(boolean b) {
            super.setEnabled(b);
            icon.setEnabled(b);
            spoken.setEnabled(b);
	}

        public void speechFocusGained() {
            // Focus gain and loss add and remove this panel as a speech listener, so only the
            // focused monitor receives speech.
            if(sm!=null) {
                sm.addSpeechListener(this);
            }
        }

        public void speechFocusLost() {
            if(sm!=null) {
                sm.removeSpeechListener(this);
            }
        }

	public void dispose() {
            try { sm.removeSpeechListener(this); } catch(Exception e) { }
            vi = null;
	    sm = null;
            icon = null;
            mike = null;
	    removeAll();
	}

	public void setLocalGuiGrammar(String[][] phrases) {
	    try {
		// The grammar is stored under the prefix plus "grammar"; failures are printed and ignored.
		sm.setLocalGuiGrammar(reviewer.propPrefix+"grammar",phrases);
	    } catch(Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Non-opaque white speech bubble: a rounded body offset by px with a small tail on the left,
     * drawn only while enabled, and a label inset inside the body.
     */
    private static class SpeechBubble extends JPanel {
        private javax.swing.JLabel label;
        /**
         * Width of the tail area; the body starts at this x and the label at px plus 2.
         */
        private int px = 16;
        
        private final StudyReviewer reviewer;
        public SpeechBubble(StudyReviewer reviewer) {
            this.reviewer = reviewer;
            setOpaque(false);
            setLayout(null);

            label = new javax.swing.JLabel();
            add(label);
        }

        public void setText(String text) {
            if(label!=null) {
                label.setText(text);
            }
        }

        public void setForeground(Color c) {
            if(label!=null) {
                label.setForeground(c);
            }
        }

        public void setEnabled(boolean b) {
            super.setEnabled(b);
            if(label!=null) {
                label.setEnabled(b);
            }
        }

        public void doLayout() {
            java.awt.Dimension size = getSize();
            if(label!=null) {
                label.setBounds(px+2,2,size.width-(px+4),size.height-4);
            }
        }

        public void paint(Graphics g) {
            // With px 16 the tail joins 0,6, 20,2 and 16,10, and the body fills from x 16 with
            // 10-pixel rounded corners; children are painted over it.
            java.awt.Dimension size = getSize();
            g.setColor(Color.white);
            if(isEnabled()) {
                int px_pts[] = new int[3];
                int py_pts[] = new int[3];
                px_pts[0] = 0;
                py_pts[0] = 6;
                px_pts[1] = px+4;
                py_pts[1] = 2;
                px_pts[2] = px;
                py_pts[2] = 10;
                g.fillPolygon(px_pts,py_pts,3);
            }
            g.fillRoundRect(px,0,size.width-px,size.height,10,10);
            paintChildren(g);
        }
    }

    /**
     * Ten LEDs left to right: five green, three amber and two red.
     */
    private static class VolumeIndicator extends JComponent {
        private float volume = 0;
        private final StudyReviewer reviewer;
        public VolumeIndicator(StudyReviewer reviewer) {
            this.reviewer = reviewer;
            setLayout(null);

            java.awt.Color green = new java.awt.Color(80,233,80);
            java.awt.Color amber = new java.awt.Color(233,181,22);
            java.awt.Color red = new java.awt.Color(233,80,80);
            for(int i=0; i<5; i++) {
                add(new Led(reviewer,green));
            }
            for(int i=0; i<3; i++) {
                add(new Led(reviewer,amber));
            }
            for(int i=0; i<2; i++) {
                add(new Led(reviewer,red));
            }
        }
        
        public void setVolume(float volume) {
            // Maps the volume to a lit count, which jumps from 1 straight to 3: 0.025 lights 4 and
            // 0.5 lights all 10. The last lit LED is flagged as the peak only when its index is
            // above the current peak; unlit LEDs fade on their own timers.
            int count = 0;
            if(volume<0.001) {
                count = 0;
            } else if(volume<0.01) {
                count = 1;
            } else if(volume<0.02) {
                count = 3;
            } else if(volume<0.03) {
                count = 4;
            } else if(volume<0.05) {
                count = 5;
            } else if(volume<0.1) {
                count = 6;
            } else if(volume<0.2) {
                count = 7;
            } else if(volume<0.3) {
                count = 8;
            } else if(volume<0.4) {
                count = 9;
            } else {
                count = 10;
            }
            int max = getMaxLevel();
            for(int i=0; i<count; i++) {
                ((Led)getComponent(i)).activate(i==(count-1) && i>max);
            }
        }

        public void doLayout() {
            // Ten equal widths with 5-pixel gaps and a 1-pixel margin; a 150-pixel meter gives
            // widths of 10 at x 1, 16, 31 and so on.
            Dimension size = getSize();
            int padding = 5;
            int width = (size.width - (padding*9)-2)/10;
            for(int i=0; i<getComponentCount(); i++) {
                getComponent(i).setBounds(1+(i*(width+padding)),1,width,size.height-2);
            }
        }

        public int getMaxLevel() {
            // Index of the highest LED flagged as peak, or -1 when none is.
            int highest = -1;
            for(int i=0; i<getComponentCount(); i++) {
                if(((Led)getComponent(i)).isMax()) { highest = i; }
            }
            return highest;
        }
    }

    /**
     * LED whose brightness drops by 5 percent every 40 ms from 1.0 to a floor of 0.2, about 32
     * ticks or 1.3 seconds, after which its timer stops and the peak flag clears.
     */
    private static class Led extends JComponent implements ActionListener {
        private double brightness = 0.2;
        private Timer fader = null;
        private boolean isMaxLevel = false;
        private final StudyReviewer reviewer;
        public Led(StudyReviewer reviewer, java.awt.Color color) {
            this.reviewer = reviewer;
            setBackground(color);
        }
        
        public void activate(boolean maxLevel) {
            // Resets brightness to full; a timer is created only when none is running, so repeated
            // activation reuses it.
            brightness = 1.0;
            isMaxLevel = maxLevel;
            if(fader==null) {
                fader = new Timer(40,this);
                fader.setRepeats(true);
                fader.setCoalesce(true);
                fader.start();
            }
            repaint();
        }
        public boolean isMax() {
            return isMaxLevel;
        }
        public void notMax() {
            isMaxLevel = false;
        }
        public void paint(java.awt.Graphics g) {
            // A peak LED is drawn fully opaque; others use brightness as alpha, 0.2 giving 51 of
            // 255.
            java.awt.Color color = getBackground();
            if(!isMaxLevel) {
                color = new java.awt.Color(color.getRed(),
                    color.getGreen(),
                    color.getBlue(),
                    (int)(brightness*255));
            }
            java.awt.Dimension size = getSize();
            g.setColor(color);
            g.fillRect(0,0,size.width,size.height);
        }
        
        public void actionPerformed(java.awt.event.ActionEvent ae) {
            brightness *= 0.95;
            if(brightness<0.2) {
                try { fader.stop(); } catch(Exception e) { }
                fader = null;
                isMaxLevel = false;
                brightness = 0.2;
            }
            repaint();
        }
    }

    /**
     * Background thread that drains a FetchQ: prior requests first, then primary series numbers,
     * fetching each series' images in a set order with throttling, and resuming from the saved
     * index after a suspension.
     */
    protected static class FetchQSink extends Thread {
        private FetchQ lfq;
        private boolean fetchQRequired;
	/**
	 * True while a series' images are being requested; cleared at the top of each loop pass.
	 */
	private boolean fetching;

        private final StudyReviewer reviewer;
        public FetchQSink(StudyReviewer reviewer, FetchQ lfq) {
            super("FetchQSink");
            this.reviewer = reviewer;
            this.lfq = lfq;
            fetchQRequired = true;
        }

	public boolean isFetching() {
	    return fetching;
	}

        public void dispose() {
            // Clearing the flag ends the loop; the interrupt wakes any sleep, and a sleep that
            // throws ends run() at once.
            fetchQRequired = false;
            try { this.interrupt(); } catch(Exception e) { }
        }

        public void run() {
            // Polls every 250 ms while suspended or while both queues are empty.
            while(fetchQRequired) {
		fetching = false;
                while(lfq.isSuspended()) {
                    try { Thread.sleep(250); } catch(Exception e) { return; }
                    if(!fetchQRequired) { return; }
                }
                if(lfq.getActiveFetchQSize()<1) {
                    try { Thread.sleep(250); } catch(Exception e) { return; }
                    if(!fetchQRequired) { return; }
                    continue;
                }


		VirtualStudy vfs = reviewer.vs;
		String seriesUID = null;
		String priorSeries = null;
		Object requested = lfq.getNextFetchable();
		if(requested==null) {
		    try { Thread.sleep(250); } catch(Exception e) { return; }
                    if(!fetchQRequired) { return; }
                    continue;
		} else if(requested instanceof Integer) {
		    // An Integer is a series number of the primary study; a negative number is treated as
		    // nothing to do yet. A number without a series UID is dequeued.
		    int seriesNumber = ((Integer)requested).intValue();
		    if(seriesNumber<0) {
                        try { Thread.sleep(250); } catch(Exception e) { return; }
                        if(!fetchQRequired) { return; }
                        continue;
		    }
                    seriesUID = vfs.getSeriesUID(seriesNumber);
                    if(seriesUID==null) {
                        System.out.println("SliceRev no series uid for sernum="+seriesNumber+" in "+vfs.getStudyUID());
			if(vfs == reviewer.vs) {
			    lfq.done();
			} else {
			    lfq.priorDone();
			}
                        continue;
                    }
		    priorSeries = null;
		    requested = vfs.listImagesInSeries(seriesNumber);
		} else {
		    // Any other request is read as a header naming a prior study and series, whose images
		    // come from that study's VirtualStudy.
		    Hdr ref = (Hdr)requested;
		    String priorStudy = ref.getString("[0x0020][0x000d]");
		    priorSeries = ref.getString("[0x0020][0x000e]");
		    vfs = reviewer.getVirtualPrior(priorStudy,ref);
		    requested = vfs.listImagesInSeries(priorSeries,true);
		}


		String[] order = (String[])requested;
		// Nothing to fetch dequeues the request from whichever queue it came from.
		if(order==null || order.length<1) {
                    if(vfs == reviewer.vs) {
                        lfq.done();
                    } else {
                        lfq.priorDone();
                    }
                    continue;
		}

		// Resumes from the saved index for that series, keyed by prior series UID or primary
		// series UID; an index past the end dequeues the request.
		int lastIndex = lfq.getLastIndex(priorSeries!=null?priorSeries:seriesUID);
		if(lastIndex>=order.length) {
                    if(vfs == reviewer.vs) {
                        lfq.done();
                    } else {
                        lfq.priorDone();
                    }
		    continue;
		}

		//go get all the images in thiis series
		fetching = true;
		try {
		    // The first image is requested alone, and the loop then waits until the study has no
		    // pending requests before batching the rest; a failure here ends the thread.
		    vfs.getImages(priorSeries!=null?priorSeries:seriesUID, order[lastIndex],reviewer.prefComp);
		} catch(Exception e) {
		    NCaseUI.trace("StudyReviewer","run getImages 0 failed:"+e,2);
		    return;
		}

		lfq.setLastIndex(priorSeries!=null?priorSeries:seriesUID,lastIndex+1);
		if(lfq.isSuspended()) {
		    continue;
		}

                try {
                    while(vfs.getUnsatisfiedQLength()>0) {
                        Thread.sleep(100);
                    }
                } catch(Exception e) {
                    return;
                }

		int batchSize = 5;

		// Full batches of 5 from lastIndex, each requested from its highest index downwards. With
		// 23 images from 0 that is 4 batches, the first asking 4, 3, 2, 1, since 0 is already
		// requested.
		int numBatches = (order.length-lastIndex)/batchSize;
		boolean quitNow = false;

		for(int nbatch=0; nbatch<numBatches; nbatch++) {
		    for(int nimg=lastIndex+(nbatch*batchSize)+(batchSize-1); nimg>=lastIndex+(nbatch*batchSize); nimg--) {
		        if(nbatch==0 && nimg==lastIndex) {
			     continue; //already asked for it...
                        }
			try {
		            vfs.getImages(priorSeries!=null?priorSeries:seriesUID,
				order[nimg],reviewer.prefComp);
			} catch(Exception e) {
			    if(reviewer.vs!=null) {
		 	        NCaseUI.trace("StudyReviewer","run getImages failed:"+e,2);
			    }
		 	    return;
			}
                        if(lfq.isSuspended()) {
                            quitNow = true;
                            break;
                        }
		    }
		    if(quitNow || lfq.isSuspended()) {
			quitNow = true;
			break;
		    }
		    // Records the batch's highest index, 4 after the first batch from 0, so a resumed
		    // fetch starts from there.
		    lfq.setLastIndex(priorSeries!=null?priorSeries:seriesUID,lastIndex+(nbatch*batchSize)+(batchSize-1));


                    try {
                        // Waits until at most 2 requests are pending before the next batch.
                        while(vfs.getUnsatisfiedQLength()>2) {
                            Thread.sleep(100);
                        }
                    } catch(Exception e) {
                        return;
                    }
		}
		if(quitNow || lfq.isSuspended()) {
		    continue;
		}

                //fetch the remainder that does not fill a batch, from the end backwards
                boolean terminate = false;
                // Images left over after the full batches are requested from the end backwards,
                // 22, 21 and 20 in the example. Suspension stops the request without dequeuing it,
                // so it resumes later; a failed request also stops the loop but then dequeues.
                for(int nimg=order.length-1; nimg>=lastIndex+(numBatches*batchSize); nimg--) {
		    try {
		        vfs.getImages(priorSeries!=null?priorSeries:seriesUID,
				order[nimg],reviewer.prefComp);
		    } catch(Exception e) {
			if(reviewer.vs!=null) {
		 	    NCaseUI.trace("StudyReviewer","run getImages failed:"+e,2);
			}
		 	break;
		    }
        	    if(nimg>lastIndex+(numBatches*batchSize)
		    && lfq.isSuspended()) {
            		terminate = true;
            		break;
        	    }
                }
                if(terminate) {
                    continue;
                } else if(vfs == reviewer.vs) {
                    lfq.done();
                } else {
                    lfq.priorDone();
                }
            }
        }
    }

    /**
     * Two work queues read by FetchQSink: q holds primary series numbers and priors holds prior
     * headers, served first. getNextFetchable only peeks, so the head stays until done or
     * priorDone removes it; lastIndex keeps resume positions, and dispose sets everything to null
     * so later calls do nothing.
     */
    protected class FetchQ {
	private Hashtable lastIndex;
        private Vector q;
	private Vector priors;
        private boolean suspended;

        public FetchQ() {
	    suspended = false;
            q = new Vector();
	    priors = new Vector();
	    lastIndex = new Hashtable();
	}
	
	//includes active, by definition
	public int getActiveFetchQSize() {
	    // Zero after dispose.
	    if(q==null) {
		return 0;
	    } else {
		return q.size()+priors.size();
	    }
	}

	public synchronized Object getNextFetchable() {
	    // Priors take precedence over primary series; null when both are empty or after dispose.
	    if(q==null) {
		return null;
	    } else if(priors.size()>0) {
		return priors.elementAt(0);
	    } else if(q.size()>0) {
		return q.elementAt(0);
	    } else {
		return null;
	    }
	}

        public synchronized void addRequest(int sernum) {
	    // Appends a series number only when it is not already queued.
	    if(q==null) {
		return;
	    }
            Integer sno = new Integer(sernum);
            if(!q.contains(sno)) {
                q.addElement(sno);
            }
        }

	public synchronized void addPriorsRequest(Vector imgLevel) {
	    // Replaces the whole prior list; null just empties it.
	    if(priors==null) {
		return;
	    } else {
		priors.clear();
	    }
	    if(imgLevel==null) {
		return; //immediately done
	    } else {
		for(int i=0; i<imgLevel.size(); i++) {
		    priors.addElement(imgLevel.elementAt(i));
		}
	    }
	}

        public synchronized void insert(int sernum) {
	    // Moves or puts a series number at the front: with 3, 5, 7 queued, insert(7) gives 7, 3, 5
	    // and insert(9) gives 9, 3, 5, 7.
	    if(q==null) {
		return;
	    }
            Integer sno = new Integer(sernum);
            if(!q.contains(sno)) {
                if(q.size()>0) {
                    q.insertElementAt(sno,0);
                } else {
                    q.addElement(sno);
                }
            } else {
                if(q.size()>1) {
                    q.remove(sno);
                    q.insertElementAt(sno,0);
                }
            }
        }

        public synchronized void done() {
	    // Removes the head of the primary queue; an empty queue is left as is.
	    if(q==null) {
		return;
	    }
            if(q.size()>0) {
                q.removeElementAt(0);
            }
        }

	public synchronized void priorDone() {
	    if(priors==null) {
		return;
	    }
	    if(priors.size()>0) {
		priors.removeElementAt(0);
	    }
	}

        public void setLastIndex(String seriesUID, int last) {
	    // Resume index per series UID; does nothing after dispose.
	    if(lastIndex==null) {
		return;
	    } else {
		lastIndex.put(seriesUID,new Integer(last));
	    }
	}

	public int getLastIndex(String seriesUID) {
	    // Unknown series start at 0.
	    if(lastIndex==null) {
		return 0;
	    } else {
		Integer i = (Integer)lastIndex.get(seriesUID);
		if(i==null) {
		    return 0;
		} else {
		    return i.intValue();
		}
	    }
	}

        public void suspend() {
            // FetchQSink checks the flag between requests and waits while it is set.
            this.suspended = true;
        }

        public boolean isSuspended() {
            return suspended;
        }

        public void resume() {
            this.suspended = false;
        }

        public void dispose() {
            // Suspends first so the sink goes idle, then clears and drops every structure.
            this.suspended = true;
	    try { lastIndex.clear(); } catch(Exception e) { }
	    this.lastIndex = null;
            try { q.clear(); } catch(Exception e) { }
            this.q = null;
            try { priors.clear(); } catch(Exception e) { }
            this.priors = null;
        }
    }
}
