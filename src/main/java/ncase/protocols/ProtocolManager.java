/*
 * Shows a Protocol's pages as tabs in a SplitTabPane, with an optional ReportArea docked below,
 * and implements ContentRenderer so it can be used where a single SplashPage would be. The
 * protocol drives it through protocolActionEvent: type 1 adds a page component as a tab (possibly
 * on a separate Monitor frame), types 2 and 3 retitle or re-icon a tab, and type 5 sets or hides
 * the report text. setDataFiles hands work to run on a new thread, which sorts the files,
 * fingerprints them, gives them to the protocol and starts it. Child managers made by
 * getSingleMonitorInstance sit in managers and receive forwarded listener, report and dispose
 * calls, while Monitor frames opened for pages sit in screens. Drag mode, annotation type, editor
 * and action listener are kept so pages added later get the same setup.
 */
package ncase.protocols;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPopupMenu;

import ncase.protocol.Protocol;
import ncase.protocol.ProtocolEvent;
import ncase.protocol.ProtocolListener;
import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.Monitor;
import ncase.swing.ReportArea;
import ncase.swing.SplashPage;
import ncase.swing.SplitTabPane;
import ncase.swing.TabbedMenuPaneListener;
import ncase.swing.TvContainer;
import ncase.swing.TvMenuGenerator;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileSorter;
import ncase.util.EmptyDataFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class ProtocolManager extends JLayeredPane implements
              ProtocolListener, ContentRenderer, Runnable {
   // Fields:
   private Protocol protocol;
   /**
    * One tab per page; dispose sets it to null, after which most methods would throw.
    */
   private SplitTabPane tabs;
   /**
    * Null whenever reports are hidden; reportsEnabled tests exactly this, and showReports creates
    * or drops the area.
    */
   private ReportArea report = null;
   /**
    * Returned by getTitle(false) in place of the protocol title when set.
    */
   private String title;
   protected DisplayPageListener listener;
   protected ActionListener alistener;
   /**
    * Drag mode and annotation type are reapplied to every SplashPage added later, from
    * layoutProtocol, protocolActionEvent or addPageAt.
    */
   private int dragMode;
   private String annoType = "Point";
   protected Object parentReport;
   /**
    * Passed to each new SplashPage as its TvMenuGenerator when not null.
    */
   private TvMenuGenerator editor;
   /**
    * Child managers keyed "Monitor" plus the monitor number; type 1 events for that number are
    * routed to them.
    */
   private Hashtable managers;
   /**
    * Negative for a top-level manager; only such a manager registers with the protocol and opens
    * Monitor frames.
    */
   private int monitor;
   /**
    * Set by setDataFiles, then replaced in run by the sorted array.
    */
   private DataFile[] files;
   /**
    * Monitor frames keyed "Monitor" plus number; brought to front when this is shown and disposed
    * with it.
    */
   private Hashtable screens;

   public ProtocolManager(Protocol protocol) {
      this(protocol, null, -1);
   }
   public ProtocolManager(Protocol protocol, TvMenuGenerator editor) {
      this(protocol, editor, -1);
   }
   /**
    * Only a manager built with a negative screen listens to the protocol; per-monitor instances
    * get their events forwarded by the parent.
    */
   public ProtocolManager(Protocol protocol, TvMenuGenerator editor, int screen){
      screens = new Hashtable();
      this.protocol = protocol;
      this.editor = editor;
      managers = new Hashtable();
      monitor = screen;
      if(protocol != null && screen < 0) {
         protocol.addProtocolListener(this);
      }

      // Lay out the real estate:
      setLayout(null);
      setBackground(Color.black);
	  tabs = new SplitTabPane();

      // The report area is always built here; showReports(false) later removes and nulls it.
      report = new ReportArea(
         NCaseUI.getInteger("Protocol.minimumReportLines"));
      report.setEditable(NCaseUI.getBoolean("Protocol.editReport"));

      setLayer(report, 10);
      // Missing settings default to a black, opaque tab pane.
      tabs.setBackground(NCaseUI.getColor("Protocol.backgroundColor",
         Color.black));
      tabs.setOpaque(NCaseUI.getBoolean("Protocol.isOpaque", true));
      setLayer(tabs, 10);

      add(tabs);
      add(report);
   }


   /**
    * The child copies the current listeners and report visibility, and is stored under its monitor
    * key, replacing any earlier child for the same monitor.
    */
   public ProtocolManager getSingleMonitorInstance(int monitor) {
      ProtocolManager pm
         = new ProtocolManager(protocol, editor, monitor);
      if(alistener != null) pm.addActionListener(alistener);
      if(listener != null) pm.addDisplayPageListener(listener);
      pm.showReports(report != null && report.isVisible());
      managers.put("Monitor" + monitor, pm);
      return(pm);
   }

   /**
    * Layout is done by hand: the report takes its preferred height at the bottom and the tabs fill
    * the rest, e.g. 800x600 with a 120-pixel report puts the report at y=480 and the tabs at
    * 800x480; with no report the tabs fill everything.
    */
   public void doLayout() {
      Dimension sz = getSize();
      int rptHeight = 0;
      if(report != null && report.isVisible()) {
         rptHeight = report.getPreferredSize().height;
         report.setBounds(0, sz.height - rptHeight, sz.width, rptHeight);
      }
      tabs.setBounds(0, 0, sz.width, sz.height - rptHeight);
   }

   /**
    * Forwarded to every child, and kept here too so later children and the dataLoaded and
    * pageRemoved calls use it.
    */
   public void addDisplayPageListener(DisplayPageListener dpl) {
      if(managers != null && managers.size() > 0) {
         Enumeration en = managers.elements();
         while(en.hasMoreElements()) {
            ((ProtocolManager)en.nextElement()).addDisplayPageListener(dpl);
         }
      }
      // Only one listener is kept; a second call replaces the first.
      listener = dpl;
   }

   public void setParentReport(Object parent) {
      parentReport = parent;
   }
   public Object getParentReport() {
      return(parentReport);
   }

   /**
    * Showing recreates the area only if none exists; hiding removes and nulls it.
    */
   public void showReports(boolean showThem) {
      if(showThem) {
         if(report == null) {
            report = new ReportArea(
               NCaseUI.getInteger("Protocol.minimumReportLines"));
            report.setEditable(NCaseUI.getBoolean("Protocol.editReport"));

            add(report);
         }
      } else {
         if(report != null) {
            remove(report);
            report = null;
         }
      }
      // Children follow the same setting so every monitor agrees.
      if(managers != null && managers.size() > 0) {
         Enumeration en = managers.elements();
         while(en.hasMoreElements()) {
            ((ProtocolManager)en.nextElement()).showReports(showThem);
         }
      }
      // Relayout is asked for only once this is in a container.
      if(getParent() != null) {
         revalidate();
         repaint();
      }
   }

   public boolean reportsEnabled() {
      return(report != null);
   }

   /**
    * When children exist the listener goes only to them and is not stored here; otherwise it
    * replaces the stored one and is added to each existing SplashPage tab.
    */
   public void addActionListener(ActionListener al) {
      if(managers != null && managers.size() > 0) {
         Enumeration en = managers.elements();
         while(en.hasMoreElements()) {
            ((ProtocolManager)en.nextElement()).addActionListener(al);
         }
         return;
      }
      alistener = al;
      int i = 0;
      try {
         // Walks every tab; SplitTabPane answers null past the last index rather than throwing.
         while(i < tabs.getTabCount()) {
            Component c = tabs.getComponentAt(i++);
            if(c instanceof SplashPage) ((SplashPage)c).addActionListener(al);
         }
      } catch(Exception ex) {}
   }

   /**
    * Zero when the selected tab is not a SplashPage.
    */
   public int getNumVisibleSeries() {
      SplashPage sp = getCurrentSplash();
      if(sp == null) return(0);
      return(sp.getNumVisibleSeries());
   }

   /**
    * Measures the first tab, not the selected one; with no tabs this component's own size is used.
    */
   public Dimension getRenderedSize() {
      if(tabs.getTabCount() < 1) return(getSize());
      Component c = tabs.getComponentAt(0);
      if(c instanceof SplashPage) {
         return(((SplashPage)c).getRenderedSize());
      }
      return(c.getSize());
   }

   /**
    * Data arrives through setDataFiles instead, so both calls are ignored.
    */
   public void setDataSet(Vector files) { }
   public void dataUpdate(DataFileEvent dfe) { }


   public Component getRenderer() {
      return(this);
   }

   /**
    * The current title is always the protocol's; otherwise the setTitle value, falling back to the
    * protocol's when none was set.
    */
   public String getTitle(boolean isCurrent) {
      return(isCurrent || title == null? protocol.getTitle() : title);
   }

   /**
    * An out-of-range index yields a placeholder text instead of an exception; the setters below
    * ignore such indexes.
    */
   public String getPageTitle(int pageNum) {
      if(pageNum < 0 || pageNum >= tabs.getTabCount()) {
         return("No Such Page(" + pageNum + ")");
      }
      return(tabs.getTitleAt(pageNum));
   }

   public void setPageTitle(int pageNum, String newTitle) {
      if(pageNum < 0 || pageNum >= tabs.getTabCount()) return;
      tabs.setTitleAt(pageNum, newTitle);
   }

   public void setPageMenu(int pageNum, JPopupMenu menu) {
      if(pageNum < 0 || pageNum >= tabs.getTabCount()) return;
      tabs.setMenuAt(pageNum, menu);
   }

   public Icon getPageIcon(int pageNum) {
      if(pageNum < 0 || pageNum >= tabs.getTabCount()) return(null);
      return(tabs.getIconAt(pageNum));
   }

   public void setPageIcon(int pageNum, ImageIcon icon) {
      if(pageNum < 0 || pageNum >= tabs.getTabCount()) return;
      tabs.setIconAt(pageNum, icon);
   }

   public void setTitle(String title) {
      this.title = title;
   }

   /**
    * Delegates to the selected page; null when it is not a SplashPage.
    */
   public DataFile getTvData(int offset) {
      SplashPage sp = getCurrentSplash();
      return(sp != null? sp.getTvData(offset) : null);
   }

   public int getCurrentPageNum() { return tabs.getSelectedIndex(); }
   public void setCurrentPageNum(int num) { tabs.setSelectedIndex(num); }

   /**
    * Null when nothing is selected or the selected tab holds another component.
    */
   public SplashPage getCurrentSplash() {
      Component cur = tabs.getSelectedComponent();
      return(cur instanceof SplashPage? (SplashPage)cur : null);
   }

   /**
    * Stored so pages added later get the same mode; every tab's page gets it now.
    */
   public void setDragMode(int dragMode, String annoType) {
      this.dragMode = dragMode;
      this.annoType = annoType;
      int i = 0;
      // Errors while walking the tabs are swallowed, leaving the stored mode in place.
      try {
         while(i < tabs.getTabCount()) {
            Component c = tabs.getComponentAt(i++);
            if(c instanceof SplashPage) {
               ((SplashPage)c).setDragMode(dragMode, annoType);
            }
         }
      } catch(Exception ex) {
      }
   }

   // the following methods are part of the ContentRenderer interface, so that
   // ProtocolManagers can work instead of SplashPages

   public TvContainer getTv() { return(null); }
   /**
    * Every tab counts as its own one-page SplashPage, so the delegating methods below always ask
    * that page for its page 0.
    */
   public boolean getIsOneStudy() { return(true); }
   public int getNumPages() { return(tabs.getTabCount()); }

   /**
    * Only indexes past the end are checked here; a tab holding another component gives null.
    */
   public Hdr getPageHeader(int j) {
      if(tabs.getTabCount() <= j) return(null);
      Component c = tabs.getComponentAt(j);
      if(!(c instanceof SplashPage)) return(null);
      return(((SplashPage)c).getPageHeader(0));
   }

   /**
    * Base for the page-level lookups: null past the end or for non-SplashPage tabs.
    */
   public SplashPage getPage(int j) {
      if(tabs.getTabCount() <= j) return(null);
      Component c = tabs.getComponentAt(j);
      if(!(c instanceof SplashPage)) return(null);
      return((SplashPage)c);
   }

   public String getPageReport(int j, String localName) {
      SplashPage sp = getPage(j);
      if(sp == null) return(null);
      return(sp.getPageReport(0, localName));
   }

   public Object getPageImage(int j, boolean a, boolean b, boolean c,
                              boolean d, boolean e, int w, int h) {
      SplashPage sp = getPage(j);
      if(sp == null) return(null);
      return(sp.getPageImage(0, a, b, c, d, e, w, h));
   }

   public Object getPageData(int j) {
      SplashPage sp = getPage(j);
      if(sp == null) return(null);
      return(sp.getPageData(0));
   }

   /**
    * The subset is the whole data of that page.
    */
   public Object getSelectedSubset(int pageNum) {
      return(getPageData(pageNum));
   }

   /**
    * Type 1 adds a page, 2 retitles and 3 re-icons a tab in this manager's own tabs, and 5 sets or
    * hides the report; other types are ignored.
    */
   public void protocolActionEvent(ProtocolEvent pe) {
      // now process the protocol action event - what to do depends on eventType
      if(pe.eventType == 1) {
         // for an 'add data' action event, src should be the page graphics
         // component to insert
         if(pe.src.getParent() != null) return;
         // The monitor number is the text before the first comma of pe.value, e.g. "2,3,Stress"
         // gives 2; with no comma or no number it stays 0.
         int mon = 0;
         try {
            String s = pe.value.substring(0, pe.value.indexOf(","));
            mon = Integer.parseInt(s);
         } catch(Exception ex3) { }
         // A child registered for that monitor handles the whole event instead.
         Object m = managers.get("Monitor" + mon);
         if(m != null) {
            ((ProtocolManager)m).protocolActionEvent(pe);
            return;
         }
         // Only a top-level manager moves pages for monitor 1 or above onto a separate frame, and
         // only when several monitors exist.
         int monCount = Monitor.getMonitorCount();
         SplitTabPane aTabs = tabs;
         if(monitor < 0 && mon > 0 && monCount > 1) {
            int m2 = monCount - 1;
            // Too high a number is clamped, e.g. two monitors and mon 3 give mon 1; the frame is
            // made once, cached and shown, and if none is given the tab stays here.
            if(mon > m2) mon = m2;
            Monitor scr = (Monitor)
               screens.get("Monitor" + mon);
            if(scr == null) {
               scr = Monitor.getFrameForMonitor(mon, getTitle(false));
               if(scr != null) {
                  screens.put("Monitor" + mon, scr);
                  scr.show();
               }
            }
            if(scr != null) aTabs = scr.getTabs();
         }

         // "1,4" gives "Monitor 2, Page 4"; a third token such as "1,4,Rest" replaces the title
         // entirely with "Rest".
         String titleSuggest = "Monitor " + (mon + 1);
         try {
            StringTokenizer tok = new StringTokenizer(pe.value, ",");
            tok.nextToken(); // don't need monitor we already know
            String p = tok.nextToken();
            titleSuggest += ", Page " + p;
            titleSuggest = tok.nextToken();
         } catch(Exception ex2) { }
         if(pe.src.getParent() == null) {
            // The filled icon is used once the page data holds at least one non-empty DataFile,
            // the same rule updateTabIcons applies.
            ImageIcon tabIcon = NCaseUI.getIcon("splish.gif");
            if(pe.src instanceof SplashPage) {
               Object o = ((SplashPage)pe.src).getPageData(0);
               if(o != null && o instanceof Vector) {
                  Vector v = (Vector)o;
                  for(int j=0; j<v.size(); j++) {
                     DataFile df = (DataFile)v.elementAt(j);
                     if(!(df instanceof EmptyDataFile)) {
                        tabIcon = NCaseUI.getIcon("splash.gif");
                        break;
                     }
                  }
               }
            }
            // A trailing "Extra Items" tab keeps its last place by inserting before it, unless the
            // new tab is itself "Extra Items".
            int ptTab = -1;

            // insert before an existing extra items tab, if there is one
            if(!NCaseUI.getTranslation("Extra Items").equals(titleSuggest)
                  && aTabs.getTabCount() > 0) {
               String lastTitle
                  = aTabs.getTitleAt(aTabs.getTabCount()-1);
               if(NCaseUI.getTranslation("Extra Items").equals(lastTitle)) {
                  ptTab = aTabs.getTabCount()-1;
               }
            }

            // Insertion errors are printed, and the page setup below still runs.
            try {
               if(ptTab >= 0) {
                  aTabs.insertTab(titleSuggest, tabIcon, pe.src, ptTab);
               } else {
                  aTabs.addTab(titleSuggest, tabIcon, pe.src);
               }
            } catch(Exception ex) { ex.printStackTrace(); }

            // Added pages get the same ignored lists, drag mode, editor and listener as pages set
            // up by layoutProtocol.
            if (pe.src instanceof SplashPage) {
               ((SplashPage)pe.src).setIgnoredSeries(
                  protocol.listIgnoredSeries());
               ((SplashPage)pe.src).setIgnoredImages(
                  protocol.listIgnoredImages());
               ((SplashPage)pe.src).setDragMode(dragMode, annoType);
               if(editor != null) {
                  ((SplashPage)pe.src).setTvMenuGenerator(editor);
               }
               if(alistener != null) {
                  ((SplashPage)pe.src).addActionListener(alistener);
               }
            }
         }
         // Fired after each page added here; pages that already had a parent returned earlier.
         if(alistener != null) {
            alistener.actionPerformed(new ActionEvent(
               this, ActionEvent.ACTION_PERFORMED, "selectdata"));
         }
      } else if (pe.eventType == 2) {
         // The index refers to this manager's own tabs, never a Monitor frame's.
         tabs.setTitleAt(pe.page, pe.value);
         tabs.revalidate();
		} else if (pe.eventType == 3) {
			tabs.setIconAt(pe.page, NCaseUI.getIcon(pe.value));
         tabs.revalidate();
      } else if(pe.eventType == 5
            && report != null) {
         if(pe.value != null) {
            report.setText(pe.value);
         } else {
            showReports(false);
         }
      }
   }

   /**
    * Every Monitor frame opened by this manager is brought to the front whenever it is shown.
    */
   protected void processComponentEvent(ComponentEvent ce) {
      super.processComponentEvent(ce);
      if(ce.getID() == ComponentEvent.COMPONENT_SHOWN && screens != null
            && screens.size() > 0) {
         Enumeration en = screens.elements();
         while(en.hasMoreElements()) {
            ((Monitor)en.nextElement()).toFront();
         }
      }
   }


   /**
    * Rebuilds all tabs from the protocol's pages; with no pages the tabs are left empty.
    */
   public void layoutProtocol() {
      // prepare graphical assets
      Color tabColor = NCaseUI.getColor("Protocol.backgroundColor",
         Color.white);
      ImageIcon splashIcon = NCaseUI.getIcon("splash.gif");
      ImageIcon splishIcon = NCaseUI.getIcon("splish.gif");
      // Clearing first drops any tabs from an earlier layout.
      tabs.removeAll();
      JComponent[] pages = protocol.getPages();
      if(pages == null) {
         return;
      }

      String[] titles = protocol.getPageTitles();
      Boolean[] states = protocol.getPageState();
      try {
         int count = 0;
         // No bound check: the loop ends when pages[count] runs past the array and the outer catch
         // absorbs it; pages already in a container are skipped.
         while(true) {
            if(pages[count].getParent() != null) {
               count++;
               continue;
            }
            boolean hasData = false;
            // Titles and states arrays shorter than pages leave the default title and the empty
            // icon.
            String title = "Page "+(count+1);
            try {
               hasData = states[count].booleanValue();
            } catch(Exception ex2) { }
            try {
               title = titles[count];
            } catch(Exception ex1) { }
            tabs.addTab(title, hasData? splashIcon : splishIcon, pages[count]);
            int pg = tabs.indexOfComponent(pages[count]);
            tabs.setBackgroundAt(pg, tabColor);
            if (pages[count] instanceof SplashPage) {
               ((SplashPage)pages[count]).setIgnoredSeries(
                  protocol.listIgnoredSeries());
               ((SplashPage)pages[count]).setIgnoredImages(
                  protocol.listIgnoredImages());
               ((SplashPage)pages[count]).setDragMode(dragMode, annoType);
               if(editor != null) {
                  ((SplashPage)pages[count]).setTvMenuGenerator(editor);
               }
               // "selectdata" is fired once per SplashPage set up, while a listener is present.
               if(alistener != null) {
                  ((SplashPage)pages[count]).addActionListener(alistener);
                  alistener.actionPerformed(new ActionEvent(
                     this, ActionEvent.ACTION_PERFORMED, "selectdata"));
               }
            }
            count++;
         }
      } catch(Exception ex) { }
      // Protocol text fills the report; null hides reports.
      if(report != null) {
         String html = protocol.getProtocolText();
         if(html != null) {
            report.setText(html);
         } else {
            showReports(false);
         }
      }
   }

   /**
    * Returns at once; the protocol work runs on a new thread, off the Swing event thread.
    */
   public void setDataFiles(DataFile[] files) {
      this.files = files;
      (new Thread(this)).start();
   }

   /**
    * Order matters: the fingerprint is set before the protocol receives the files, listeners are
    * told before the protocol starts, and an empty or null array makes files[0] throw, which is
    * printed so the protocol never starts.
    */
   public void run() {
      files = filterIgnoredSet(files);
      files = DataFileSorter.sort(files);
      // Computed on the sorted array; getFingerPrint only sorts its own strings, so file order
      // does not change the value.
      protocol.setFingerPrint(getFingerPrint(files));
      protocol.setDataFiles(files);
      if(listener != null) {
         try {
            listener.dataLoaded(this);
			} catch(Exception ex1) { ex1.printStackTrace(); }
      }
      // The study URL comes from the first file only.
      try {
         String studyURL = files[0].getStudyURL();
         protocol.startProtocol(studyURL);
      } catch(Exception ex2) { ex2.printStackTrace(); }
   }

   public String getFingerPrint() {
      return(getFingerPrint(files));
   }

   /**
    * Null or empty input gives "Generic"; otherwise each file yields "study/series" from two tags
    * (series falling back to "label", then "None"), duplicates are dropped, and the hash of the
    * joined list is returned as decimal text.
    */
   public static String getFingerPrint(DataFile[] files) {
      if(files == null || files.length == 0) return("Generic");

      // Study defaults to "Missing" when its tag is absent.
      Vector uids = new Vector();
      int i;
      for(i=0; i<files.length; i++) {
         String study = files[i].getString("[0x0008][0x103e]", "Missing");
         String series = files[i].getString("[0x0054][0x0400]",
            files[i].getString("label", "None"));
         String uid = study + "/" + series;
         if(!uids.contains(uid)) {
            boolean wasAdded = false;
            // Insertion keeps the list in ascending String order, so equal sets give equal
            // fingerprints.
            for(int j=0; j<uids.size(); j++) {
               if(uid.compareTo((String)uids.elementAt(j)) < 0) {
                  uids.insertElementAt(uid, j);
                  wasAdded = true;
                  break;
               }
            }
            if(!wasAdded) uids.addElement(uid);
         }
      }

      // The first entry stands plain and later ones are wrapped, e.g. "A/1" and "B/2" give
      // "A/1,[B/2]".
      String allUids = null;
      for(i=0; i<uids.size(); i++) {
         String uid = (String)uids.elementAt(i);
         if(allUids == null) allUids = uid;
         else allUids += ",[" + uid + "]";
      }
      // Never null here, since at least one file added an entry.
      return(Integer.toString(allUids.hashCode()));
   }


   private DataFile[] filterIgnoredSet(DataFile[] files) {
      return(files);
   }

   /**
    * Listeners hear of removal each time this leaves a container, not only on dispose.
    */
   public void removeNotify() {
      super.removeNotify();
      if(listener != null) listener.pageRemoved(this);
   }

   /**
    * Tears down frames, children, protocol and tabs, each in its own catch so one failure does not
    * stop the rest; the manager cannot be used afterwards.
    */
   public void dispose() {
      try {
         Enumeration en = screens.elements();
         while(en.hasMoreElements()) ((Monitor)en.nextElement()).dispose();
         screens.clear();
      } catch(Exception ex0) { }
      screens = null;

      try {
         Enumeration en = managers.elements();
         while(en.hasMoreElements()) {
            ProtocolManager pm = (ProtocolManager)en.nextElement();
            try {
               pm.dispose();
            } catch(Exception ex) { }
         }
         managers.clear();
      } catch(Exception ex0) { }
      managers = null;

      try {
         protocol.dispose();
      } catch(Exception ex1) { }
      protocol = null;
      try {
         tabs.removeAll();
      } catch(Exception ex2) { }
      tabs = null;
      report = null;
      listener = null;
      alistener = null;
      files = null;
      parentReport = null;
      editor = null;
   }

   /**
    * Every tab must be a SplashPage, since getPage gives null otherwise and the data lookup would
    * then throw.
    */
   public void updateTabIcons() {
      // go thru each tab and determine if data - use icons to show this
      int tc = getNumPages();
      ImageIcon tabIcon = NCaseUI.getIcon("splash.gif");
      ImageIcon emptyIcon = NCaseUI.getIcon("splish.gif");
      // Same rule as for added pages: any non-empty DataFile gives the filled icon.
      for(int t=0; t<tc; t++) {
         SplashPage sp = getPage(t);
         Object o = sp.getPageData(0);
         boolean hasData = false;
         if(o != null && o instanceof Vector) {
            Vector v = (Vector)o;
            for(int j=0; j<v.size(); j++) {
               DataFile df = (DataFile)v.elementAt(j);
               if(!(df instanceof EmptyDataFile)) {
                  hasData = true;
                  break;
               }
            }
         }
         if(hasData) tabs.setIconAt(t, tabIcon);
         else tabs.setIconAt(t, emptyIcon);
      }
   }

   public void addPageSelectionListener(TabbedMenuPaneListener tmpl) {
      tabs.addTabSelectionListener(tmpl);
   }

   /**
    * Inserts an empty SplashPage named after its position, then renumbers later tabs, e.g.
    * inserting at 1 before "Page 2" makes that tab "Page 3".
    */
   public void addPageAt(int pageNum) {
      SplashPage sp = new SplashPage();
      sp.setDragMode(dragMode, annoType);
      if(editor != null) sp.setTvMenuGenerator(editor);

      tabs.insertTab("Page " + (pageNum + 1),
         NCaseUI.getIcon("splish.gif"), sp, pageNum);
      renumberPagesFrom(pageNum + 1);
   }

   public void addPageAt(int pageNum, JComponent comp, Icon ic, String title) {
      tabs.insertTab(title, ic, comp, pageNum);
      renumberPagesFrom(pageNum + 1);
   }

   /**
    * Only titles of the form "Page <integer>" are renamed to their position plus one: "Page 7" at
    * index 2 becomes "Page 3", while "Page A" and custom titles stay.
    */
   private void renumberPagesFrom(int start) {
      int tc = getNumPages();
      for(int t=start; t<tc; t++) {
         String title = tabs.getTitleAt(t);
         if(title.startsWith("Page ")) {
            String num = title.substring(5);
            try {
               // only renumber titles that are plain page numbers
               Integer.parseInt(num);
               tabs.setTitleAt(t, "Page " + (t + 1));
            } catch(Exception ex) { }
         }
      }
   }

   public void removePageAt(int pageNum) {
      removePageAt(pageNum, true);
   }

   /**
    * With cannibalize set, the page's non-empty data files are first moved to the last page (to
    * the one before it when the last page is removed), so that page must be a SplashPage.
    */
   public void removePageAt(int pageNum, boolean cannibalize) {
      if(cannibalize) {
         // move this page's data to the last page, or the previous one if this is the last
         Object o = getPage(pageNum).getPageData(0);
         int count = 0;
         // With a single page there is no target and its data goes with the tab; with 4 pages,
         // removing index 3 sends data to index 2.
         SplashPage sp = pageNum < getNumPages()-1? getPage(getNumPages()-1)
            : (pageNum > 0? getPage(pageNum-1) : null);
         if(sp != null && o != null && o instanceof Vector) {
            Vector v = (Vector)o;
            for(int j=0; j<v.size(); j++) {
               DataFile df = (DataFile)v.elementAt(j);
               if(!(df instanceof EmptyDataFile)) {
                  sp.addDataFile(df);
               }
            }
         }
      }
      // Renumbering from the removed index closes the gap in plain numbered titles.
      tabs.removeTabAt(pageNum);
      renumberPagesFrom(pageNum);
      // Icons are refreshed since the receiving page may now hold data.
      if(cannibalize) updateTabIcons();
   }

   public String toString() {
      return("ProtocolManager["+monitor
         +","+title+","+super.toString() + "]");
   }
}
