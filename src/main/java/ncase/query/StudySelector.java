package ncase.query;

import com.jaltetia.client.report.ReportCompleteListener;
import com.jaltetia.client.report.render.ReportLetterRenderer;
import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import ncase.dicom.DicomPrinter;
import ncase.mail.MailComposer;
import ncase.protocol.Protocol;
import ncase.protocols.ProtocolManager;
import ncase.swing.ContentRenderer;
import ncase.swing.DiaryChangeListener;
import ncase.swing.DisplayPageListener;
import ncase.swing.ImageSelectionListener;
import ncase.swing.InfoOnlySplashPage;
import ncase.swing.OverlayObject;
import ncase.swing.PasswordDialogue;
import ncase.swing.PukkaApp;
import ncase.swing.SplashPage;
import ncase.swing.SplitTabPane;
import ncase.swing.Tv;
import ncase.swing.TvContainer;
import ncase.swing.TvMenu;
import ncase.swing.TvObject;
import ncase.swing.TvRasterLayout;
import ncase.swing.TvSet;
import ncase.tree.DefaultThumbnailServer;
import ncase.tree.EmptyListNode;
import ncase.tree.PatientListTitleNode;
import ncase.tree.PatientRootNode;
import ncase.tree.PatientTreeListener;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.Thumbnail;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DataSource;
import ncase.util.DataSourceEvent;
import ncase.util.DataSourceListener;
import ncase.util.DialogGenerator;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Disposable;
import ncase.util.Hdr;
import ncase.util.HeaderFileLoader;
import ncase.util.KeyObjectListener;
import ncase.util.ListFields;
import ncase.util.LocaleListener;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.PrintDriver;
import ncase.util.ProgressInfo;
import ncase.util.QueryChangeListener;
import ncase.util.SecondaryCaptureFile;
import ncase.util.SendToListener;
import ncase.util.TextFile;
import ncase.util.WindowPreset;

/**
 * A tab pane of splash displays <br>
 * that may contain a query page linked to a tree view of the results.
 */
public class StudySelector extends SplitTabPane implements PukkaApp, ImageSelectionListener, PatientTreeListener,ActionListener,DisplayPageListener,DataSourceListener,ListModelProvider,SendToListener,DialogGenerator,ReportCompleteListener,KeyListener,KeyObjectListener,TransferListener,LocaleListener {
	protected QueryStep query;
	protected QueryResultsStep queryResults,findResults;
	protected java.util.Vector queryPages;
	protected String queryResultsTitle;
	protected ContentRenderer splash;
	protected SplashPage autoView;
	protected Component lastPage;
	protected TabTitleFormat tabFormat;
	protected java.awt.event.ActionListener dt;
	protected java.awt.event.ActionListener listener;
	protected ImageSelectionListener selectionListener;
	protected TransferManager copier;
	protected PasswordDialogue pwd;
	protected AdacTransferDialogue atd;
	protected DicomPrinterDialogue dpd;
	protected Shortcuts workFlowHelper;
	private transient java.awt.Image tile;
	private transient int dragMode=1;
	private transient String annoType="Point";
	private QuerySelectionListener querySelectionListener;
	private boolean hasBeenPainted=false;
	private javax.swing.JComponent stats=null;
	private DiaryChangeListener diaryViewListener=null;
	private int tabIconSize=24;
	private String diaryFilter=null;
	private transient String adacPassword=null;

	/** Make an empty StudySelector */
	public StudySelector() {
		this(null,true);
	}
	
	/** Make an empty StudySelector, but specify the Title for the QueryResultsStep if you are using Query Results */
	public StudySelector(String title,boolean showQuery) {
		queryResultsTitle=title;
		setBackground(NCaseUI.getColor("StudySelector.backgroundColor",new java.awt.Color(0x587ce8)));
		setOpaque(NCaseUI.getBoolean("StudySelector.isOpaque",false));
		setFont(NCaseUI.getFont("StudySelector.font",new java.awt.Font("ariel",java.awt.Font.PLAIN,12)));
		javax.swing.ImageIcon i=NCaseUI.getIcon(NCaseUI.getString("StudySelector.tileImage"));
		if (i!=null) tile=i.getImage();

		String format=NCaseUI.getString("Splash.TabTitleFormat","PatientName,SPACE,-,SPACE,PatientID,SPACE,(,StudyDate,)");
		tabFormat=new TabTitleFormat(format);
		query=new QueryStep();
		if (showQuery && NCaseUI.getBoolean("Query.show",true)) {
			String s=NCaseUI.getString("Query.tabTitle","Query");
			Thumbnail th=new Thumbnail(NCaseUI.getIcon("query.gif"));
			th.setPreferredSize(new java.awt.Dimension(tabIconSize,tabIconSize));
			addTab(NCaseUI.getTranslation(s),th,query);
			setBackgroundAt(indexOfComponent(query),NCaseUI.getColor("Query.backgroundColor",new java.awt.Color(0xa5b5f3)));
		}
		String action=NCaseUI.getString("Splash.defaultMouseAction");
		try {
			// The action has the form "mode,type", for example "2,Line". A missing value or a
			// number that cannot be parsed keeps the defaults 1 and "Point".
			int cut=action.indexOf(",");
			dragMode=Integer.parseInt(action.substring(0,cut));
			annoType=action.substring(cut+1);
		} catch (Exception e1) { /* keep the defaults */ }

		// if an exam is to be display rather than the query
		// display that as a single exam view
		action=NCaseUI.getString("Desktop.autoView");
		if (action != null) {
			ImageFileList q=new ImageFileList(action);
			q.initFields();
			try {
				q.doQuery(action);
				autoView=new SplashPage();
				autoView.setDragMode(dragMode,annoType);
				autoView.addDisplayPageListener(this);
				autoView.addSendToListener(this);
				addTab(NCaseUI.getTranslation("Loading")+"...",NCaseUI.getIcon("status/ok.gif"),(javax.swing.JComponent)autoView.getRenderer());
				int ndx=indexOfComponent((javax.swing.JComponent)autoView.getRenderer());
				setBackgroundAt(ndx,new java.awt.Color(0xa5f3b5));
				java.util.Vector v=q.getAllFiles();
				// if we succeed then set the dataset to the autoView
				if (v.size()>0) {
					autoView.setDataSet(v);
					DataFile d=autoView.getTvData(0);
					String viewTitle=autoView.getTitle(false);
					if (d!=null) setTitleAt(ndx,tabFormat.getTitle(d,viewTitle));
					else setTitleAt(ndx,viewTitle);
				} else setTitleAt(ndx,"Empty");
			} catch (Exception e1) {
				NCaseUI.trace("StudySelector","init autoView: "+e1,2);
				e1.printStackTrace();
			}
		}
		NCaseUI.addDataSourceListener(this);
	}

	/** Set a listener to receive Diary View toggle signals */
	public void setDiaryViewListener(DiaryChangeListener diaryViewListener) {
		this.diaryViewListener=diaryViewListener;
		if (queryResults!=null) queryResults.setDiaryViewListener(diaryViewListener);
		if (workFlowHelper!=null) workFlowHelper.setDiaryViewListener(diaryViewListener);
	}

	/**
	 * Set tab title and set a font suitable for displaying the characters of this title
	 */
	public void setTitleAt(int tabNdx,String title) {
		// canDisplayUpTo returns -1 only when the whole title can be drawn. Otherwise a font that
		// can draw these characters is chosen.
		if (getFont().canDisplayUpTo(title)>=0) setFont(NCaseUI.getCapableFont("StudySelector.font",title,getFont()));
		super.setTitleAt(tabNdx,title);
	}

	/** Set Transfer Manager */
	public void setTransferManager(TransferManager copier) {
		this.copier=copier;
		if (this.copier!=null) this.copier.addQueryModelProvider(this);
		if (this.copier!=null) this.copier.setTransferListener(this);
	}

	/** Set the desktop ActionListener */
  public void setDesktopListener(java.awt.event.ActionListener dt) {
    this.dt=dt;
  }

  /** Set a Hyperlink ActionListener */
  public void setActionListener(java.awt.event.ActionListener listener) {
    this.listener=listener;
  	if (listener!=null && autoView!=null) autoView.addActionListener(listener);
  }

  /** Set an ImageSelectionListener */
  public void setSelectionListener(ImageSelectionListener listener) {
    this.selectionListener=listener;
  }

  /** Set a way to take over processing of the QueryResults pane */
  public void setQuerySelectionListener(QuerySelectionListener listener) {
    this.querySelectionListener=listener;
  }

  /** Make the QueryStep listen to modality/date changes */
  public void addQueryChangeListener(QueryChangeListener l) {
  	query.addQueryChangeListener(l);
  }
  /**
   * Add a default query parameter with a auto fill value that is independent of the query:
   * - Unless any value is typed in by user this default value is used if this field is required.
   */
  public void addQueryParameter(String tag,String defaultVal,String autoFillVal) {
  	query.addQueryParameter(tag,defaultVal,autoFillVal);
  }

  /**
   * Add a default query parameter with a auto fill value that is independent of the query:
   * - Unless a value is typed in by user this default value is used if this field is required.
   */
  public void addQueryParameter(String tag,String autoFillVal) {
  	query.addQueryParameter(tag,autoFillVal);
  }

	/**
	 * Pass in an the last set of filter parameters from another StudySelector
	 */
	public void addQueryParameters(java.util.Hashtable filter) {
		query.setFilter(filter);
		if (workFlowHelper!=null) workFlowHelper.setQueryFilter(filter);
	}

	/** Find the index of a SplashPage of ProtocolManager or MailContentViewer if one is being displayed */
	public int getSplashIndex() {
		for (int i=0; i<getTabCount(); i++) {
			Component c=getComponentAt(i);
		  if (c instanceof SplashPage || c instanceof ProtocolManager || c instanceof MailContentViewer || c instanceof StudyReviewer) return i;
		  }
		return -1;
	}

	/** Find the index of a ContentRenderer if one is being displayed */
	public int getDisplayIndex() {
		for (int i=0; i<getTabCount(); i++) {
			Component c=getComponentAt(i);
		  if (c instanceof ncase.swing.ContentRenderer) return i;
		  }
		return -1;
	}

	/** Returns the application name */
	public String getName() {
		return "Pukka-J DICOM Explorer";
		}

  /** Get the (first) QueryResultsStep of this viewer */
  public QueryResultsStep getQueryResultsStep() {
    if (queryResults==null) {
      queryResults=addQueryResultsStep();
    	if (NCaseUI.getBoolean("PatientTree.show",true)) {
				String title=queryResultsTitle;
				if (title==null) title=NCaseUI.getString("PatientTree.tabTitle","Patients");
				String icon=NCaseUI.getString("PatientTree.tabGif");
				if (icon==null) icon="results.gif";
				Thumbnail th=new Thumbnail(NCaseUI.getIcon(icon));
				th.setPreferredSize(new java.awt.Dimension(tabIconSize,tabIconSize));
				addTab(NCaseUI.getTranslation(title),th,queryResults);
				setBackgroundAt(indexOfComponent(queryResults),NCaseUI.getColor("PatientTree.backgroundColor",new java.awt.Color(0xe8e8e8)));
				}
      return queryResults;
    } else return queryResults;
  }

  /** Add another QueryResultsStep to this viewer */
  public QueryResultsStep addQueryResultsStep() {
    QueryResultsStep newQueryResults=new QueryResultsStep();
    newQueryResults.addPatientTreeListener(this);
    newQueryResults.addImageSelectionListener(this);
    newQueryResults.addShortcutKeyListener(this);
    if (diaryViewListener!=null) newQueryResults.setDiaryViewListener(diaryViewListener);
		int style=NCaseUI.getInteger("patienttree.style");
		if (style!=0) newQueryResults.setResultsStyle(style);
		// The first results step becomes the base page and starts no history.
		if (queryResults==null) return newQueryResults;
    if (queryPages!=null) {
      for (int i=0; i<queryPages.size(); i++) {
        // Going to a new page from an earlier one drops every page after the current one, like
        // browser history. For example, pages [A,B,C] with B current become [A,B,new].
        if (queryResults==(QueryResultsStep)queryPages.elementAt(i)) {
          // we are somewhere in the list, so, remove the stuff ahead of us
          for (int i2=queryPages.size()-1; i2>i; i2--) queryPages.removeElementAt(i2);
          break;
          }
        }
    } else {
      queryPages=new java.util.Vector();
      queryPages.addElement(queryResults);
      }
    queryPages.addElement(newQueryResults);
    return newQueryResults;
  }

  /**
   * Indicates if a next page is available; the task page answers for itself when it is selected.
   */
  public boolean hasNextPage() {
  	Component c=getComponentAt(getSelectedIndex());
  	if (c instanceof Shortcuts) return ((Shortcuts)c).hasNextPage();
  	if (queryPages==null) return false;
    return (queryPages.size()>1 && queryResults!=(QueryResultsStep)queryPages.elementAt(queryPages.size()-1));
    }

  /** Indicates if a previous page is available; the task page answers for itself when it is selected.
   */
  public boolean hasBackPage() {
  	Component c=getComponentAt(getSelectedIndex());
  	if (c instanceof Shortcuts) return ((Shortcuts)c).hasBackPage();
  	if (queryPages==null) return false;
    return (queryPages.size()>1 && queryResults!=(QueryResultsStep)queryPages.elementAt(0));
    }


	/**
   *  <b>In Diary view, move to the next day</b><br>
   *  or if a page is available it will display  QueryResultsStep.
   */
  public void nextPage() {
  	Component c=getComponentAt(getSelectedIndex());
  	if (c instanceof Shortcuts) {((Shortcuts)c).nextPage(); return;}
    QueryResultsStep newQueryResults=queryResults;
    if (queryPages!=null && queryPages.size()>0) {
      // Walks backward from the end and stops at the current page, so newQueryResults ends as the
      // page just after it.
      for (int i=queryPages.size()-1; i>=0; i--) {
        if (queryResults==(QueryResultsStep)queryPages.elementAt(i)) {
          break;
        } else newQueryResults=(QueryResultsStep)queryPages.elementAt(i);
        }
      if (newQueryResults!=queryResults) {
        int ndx=indexOfComponent(queryResults);
        queryResults=newQueryResults;
        setComponentAt(ndx, queryResults);
        queryResults.repaint();
	if (selectionListener!=null) selectionListener.selectionChanged(this,null);
        }
      }

    }

	/**
   * <b>In Diary view, move to the previous day</b><br>
   * or if a page is available it will move <b>back</b> to the previous QueryResultsStep page.
   */
  public void previousPage() {
  	Component c=getComponentAt(getSelectedIndex());
  	if (c instanceof Shortcuts) {((Shortcuts)c).previousPage(); return;}
    QueryResultsStep newQueryResults=queryResults;
    if (queryPages!=null && queryPages.size()>0) {
      // Walks forward and stops at the current page, so newQueryResults ends as the page just
      // before it. At the first page it stays unchanged.
      for (int i=0; i<queryPages.size(); i++) {
        if (queryResults==(QueryResultsStep)queryPages.elementAt(i)) {
          break;
        } else newQueryResults=(QueryResultsStep)queryPages.elementAt(i);
        }
      if (newQueryResults!=queryResults) {
        int ndx=indexOfComponent(queryResults);
        queryResults=newQueryResults;
        setComponentAt(ndx,queryResults);
        queryResults.repaint();
	if (selectionListener!=null) selectionListener.selectionChanged(this,null);
        }
      }
    }

  /**
   * Squash the list of query pages, leaving only the original query results page.  This method must be called before setting a different style so that the query can get re-executed.
   */
  public void resetQueryPages() {
  	resetQueryPages(true);
  }

	/**
   * Squash the list of query pages, leaving only the original query results page.  This method must be called before setting a different style so that the query can get re-executed.  The replaceComponent flag tells us whether or not to actually call setComponentAt (because sometimes we just want to leave things in the hands of some other method.
   */
  public void resetQueryPages(boolean replaceComponent) {
    // Does nothing when there is no history, so it can be called before any query has run.
    if (queryResults==null || queryPages==null) return;
    int ndx=indexOfComponent(queryResults);
    queryResults=(QueryResultsStep)queryPages.elementAt(0);
    if (replaceComponent) setComponentAt(ndx,queryResults);
    // Index 0 is kept as the live page, and only the later pages are disposed.
    for (int i=1; i<queryPages.size(); i++) ((QueryResultsStep)queryPages.elementAt(i)).dispose(); // these are alternate instances for which we no longer have a use
    queryPages.clear();
    queryPages=null;
    }

	/**
   * Set the style of the Query results.
   */
  public void setResultsStyle(int style) {
  	resetQueryPages(true);
    if (queryResults!=null) queryResults.setResultsStyle(style);
  }

	/** Check whether the results are currently showing in diary view */
	public boolean diaryIsVisible() {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts && workFlowHelper.diaryIsVisible()) return true;
		if (queryResults!=null) return queryResults.isDiaryStyle();
		return false;
	}

	/**
	 * Check whether we have the data tab
	 */
	public boolean hasDataTab() {
		for (int i=0; i<getTabCount(); i++) if (getComponentAt(i) instanceof ncase.swing.ContentRenderer) return true;
		return false;
	}

	/**
	 * Set the diary range
	 */
	public void setDiaryRange(String range) {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) {workFlowHelper.setDiaryRange(range); return;}
		if (queryResults!=null) queryResults.setDiaryRange(range);
	}

	/**
	 * Set the filter for tasks with description or patient name matching the given expression
	 * - Use nulls to clear the filter
	 */
	public void updateDiaryFilter(String filter) {
		diaryFilter=filter;
  	if (workFlowHelper!=null) workFlowHelper.setDiaryFilter(filter);
		if (queryResults!=null) queryResults.setDiaryFilter(filter);
	}

	/**
	 * Set the study date filter and resubmit the queries
	 */
	public void setDateRange(String today) {
		if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) {workFlowHelper.setDateRange(today); return;}
		if (query!=null) {
			java.util.Hashtable dup=query.getFilter();
			dup.put("[0x0008][0x0020]",today);
			query.setFilter(dup);
			if (queryResults!=null) queryResults.setDiaryBusy(true);
			submitQueries();
		}
	}

	/** Get the diary granularity, always 1 day if only see the data tabs */
	public int getDiaryDisplayDays() {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) return workFlowHelper.getDiaryDisplayDays();
		if (queryResults!=null) return queryResults.getDiaryDisplayDays();
		return 1;
	}

	/** Set the diary granularity, ignored if only see the data tabs */
	public void setDiaryStyle(String style) {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) {workFlowHelper.setDiaryStyle(style); return;}
		if (queryResults!=null) queryResults.setDiaryStyle(style);
	}

	/**
	 * Get the navigation sidebar visibility<br>
	 * If we are in diary view then the diary's sidebar else the sidebar- queries on left, results on right<br>
	 * If only see the data tabs then returns false
	 */
	public boolean getSidebarVisible() {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) return workFlowHelper.getSidebarVisible();
		if (queryResults!=null) return queryResults.getSidebarVisible();
		return false;
	}

	/**
	 * Get the site selector visibility<br>
	 * If we are in diary view then the diary's sidebar else the sidebar- queries on left, results on right<br>
	 * If only see the data tabs then returns false
	 */
	public boolean getSiteSelectorVisible() {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) return workFlowHelper.getSiteSelectorVisible();
		if (queryResults!=null) return queryResults.getSiteSelectorVisible();
		return false;
	}

	/**
	 * Get the calendar of the Diary View<br>
	 */
	public boolean getCalendarVisible() {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) return workFlowHelper.getCalendarVisible();
		if (queryResults!=null) return queryResults.getCalendarVisible();
		return false;
	}

	/**
	 * Get whether we show the modality filter options of the Diary View<br>
	 */
	public boolean getModalitiesVisible() {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) return workFlowHelper.getModFilterVisible();
		if (queryResults!=null) return queryResults.getModFilterVisible();
		return false;
	}

	/**
	 * Get whether we show the procedure filter options of the Diary View<br>
	 */
	public boolean getDiaryProcedureVisible() {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) return workFlowHelper.getProcedureVisible();
		if (queryResults!=null) return queryResults.getDiaryProcedureVisible();
		return false;
	}

	/**
	 * Get whether we show the Pending Display for the Diary View<br>
	 */
	public boolean getPendingVisible() {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) return workFlowHelper.getPendingVisible();
		if (queryResults!=null) return queryResults.getPendingVisible();
		return false;
	}

	/** Propagate property change to the query results */
	public void updateProperty(String prop,String val) {
		if (queryResults!=null) {
			queryResults.updateProperty(prop,val);
			if ("PatientTreeTitle.font".equalsIgnoreCase(prop)) submitQueries();
			}
		if (workFlowHelper!=null) workFlowHelper.updateProperty(prop,val);
	}

	/** Look for and reset any TvAnnos that use this font */
	public void updateTvAnnoFont(String prop) {
		for (int i=0; i<getTabCount(); i++) {
			javax.swing.JComponent c=(javax.swing.JComponent)getComponentAt(i);
			if (updateTvAnnoFont(c,prop)) c.repaint();
		}
	}

	private boolean updateTvAnnoFont(javax.swing.JComponent c,String prop) {
		boolean found=false;
		if (c instanceof OverlayObject) {
			((OverlayObject)c).initFontList();
			found=true;
		}
		int i,sz=c.getComponentCount();
		java.awt.Component s;
		for (i=0; i<sz; i++) {
			s=c.getComponent(i);
			if (s instanceof javax.swing.JComponent && updateTvAnnoFont((javax.swing.JComponent)s,prop)) found=true;
		}
		if (found) {
			doLayout();
			repaint();
		}
		return found;
	}

	/** Look for and reset any TvAnnos */
	public void updateTvAnno() {
		for (int i=0; i<getTabCount(); i++) {
			Component c=getComponentAt(i);
			if (c instanceof SplashPage) ((SplashPage)c).updateTvAnno();
			else if (c instanceof StudyReviewer) ((StudyReviewer)c).getSplash().updateTvAnno();
		}
	}

	/** Set the navigation sidebar visibility<br>
	 * If we are in diary view then the diary's sidebar else the sidebar- queries on left, results on right<br>
	 * Has no impact if only see the data tabs
	 */
	public void setSidebarVisible(boolean enabled) {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) {workFlowHelper.setSidebarVisible(enabled); return;}
		if (queryResults!=null) queryResults.setSidebarVisible(enabled);
	}

	/**
	 * Set the site selector visibility<br>
	 * If we are in diary view then the diary's sidebar else the sidebar- queries on left, results on right<br>
	 * Has no impact if only see the data tabs
	 */
	public void setSiteSelectorVisible(boolean enabled) {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) {workFlowHelper.setSiteSelectorVisible(enabled); return;}
		if (queryResults!=null) queryResults.setSiteSelectorVisible(enabled);
	}

	/**
	 * Set the calendar of the Diary View<br>
	 */
	public void setCalendarVisible(boolean enabled) {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) {workFlowHelper.setCalendarVisible(enabled); return;}
		if (queryResults!=null) queryResults.setCalendarVisible(enabled);
	}

	/**
	 * Set the modality filter options of the Diary View<br>
	 */
	public void setModalitiesVisible(boolean enabled) {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) {workFlowHelper.setModFilterVisible(enabled); return;}
		if (queryResults!=null) queryResults.setModFilterVisible(enabled);
	}

	/**
	 * Set the Pending Display of the Diary View<br>
	 */
	public void setPendingVisible(boolean enabled) {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) {workFlowHelper.setPendingVisible(enabled); return;}
		if (queryResults!=null) queryResults.setPendingVisible(enabled);
	}

	/**
	 * Set the procedure filter options of the Diary View<br>
	 */
	public void setDiaryProcedureVisible(boolean enabled) {
  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) {workFlowHelper.setProcedureVisible(enabled); return;}
		if (queryResults!=null) queryResults.setDiaryProcedureVisible(enabled);
	}

	/** Update a tab's icon and title when it has data in it */
	public void dataLoaded(Component c) {
  	if (c instanceof Shortcuts) {
  		int ndx=indexOfComponent((javax.swing.JComponent)c);
  		if (ndx>=0) {
	  		setTitleAt(ndx,((Shortcuts)c).getShortcutTitle());
	  		setIconAt(ndx,((Thumbnail)((Shortcuts)c).getShortcutIcon()).getImageIcon());
  		}
  	} else if (c instanceof SplashPage) {
  		Component parent=(Component)(((SplashPage)c).getParentReport());
  		if (parent instanceof MailContentViewer) {
  			c=parent;
  		} else if (parent instanceof StudyReviewer) {
  			c=parent;
  		}
  	}
  	if (c instanceof ContentRenderer) {
  		ContentRenderer cr=(ContentRenderer)c;
  		int ndx=indexOfComponent((javax.swing.JComponent)cr.getRenderer());
  		String title;
  		if (cr.getIsOneStudy()) {
  			title=tabFormat.getTitle(cr.getTvData(0),cr.getTitle(false));
  			cr.setTitle(title);
  		} else title=cr.getTitle(false);
			setTitleAt(ndx,title);
			if (c instanceof StudyReviewer) {
				String modality=((StudyReviewer)c).getPrimaryModality();
				Thumbnail th;
				if (modality!=null && modality.length()==2) th=new Thumbnail(NCaseUI.getIcon("modality/eg/"+modality+".jpg"));
				else th=new Thumbnail(NCaseUI.getIcon("pluginmake.gif"));
				th.setPreferredSize(new java.awt.Dimension(tabIconSize,tabIconSize));
				setIconAt(ndx,th.getImageIcon());
			}
  	}
    if (listener!=null) listener.actionPerformed(new java.awt.event.ActionEvent(c,java.awt.event.ActionEvent.ACTION_PERFORMED,"selectdata"));
	}

	/** Pass on a data update from a MailComposer */
	public void dataUpdated(Component c) {
		if (!(c instanceof MailComposer)) {
			return;
		}
    if (listener!=null) listener.actionPerformed(new java.awt.event.ActionEvent(c,java.awt.event.ActionEvent.ACTION_PERFORMED,"dataupdated"));
	}

	// because this calls dispose, so we must be very careful in other places that may dispose the SplashPage
  public void pageRemoved(Component c) {
  	if (c instanceof MailContentViewer) {
			// A viewer with no tab is taken to be shown full screen, and the listener is asked to
			// close it.
			int ndx=getIndexOfContainedComponent((javax.swing.JComponent)c);
			if (ndx<0) {
				if (listener!=null) listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"disposefs"));
			} else removeTabAt(ndx);
			((MailContentViewer)c).dispose();
			removeMenu(c);
			return;
  	} else if (c instanceof ExternalReport) {
			if (listener!=null) listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"report="));
			((ExternalReport)c).dispose();
			return;
  		}
  	setSplashType("splash");
    if (listener!=null) listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"selectdata"));
	}

 /** turn the Patients title red */
 public void treeHasChanged() {
   if (queryResults==null) return;
   setForegroundAt(indexOfComponent(queryResults),NCaseUI.getColor("PatientTree.updateColor",java.awt.Color.red));
   }

 /** Resubmit the queries to refresh the tree */
 public void treeUpdate() {
  query.submitQueries(queryResults);
  }

  /** Ask a SplashPage to refresh itself */
  public void displaySelection() {
    if (querySelectionListener!=null) {
   		querySelectionListener.selectionChosen(queryResults.getTree(),queryResults.getImageSelection());
   		return;
   	}
	  if (splash==null) return;
	  setSelectedIndex(getIndexOfContainedComponent((javax.swing.JComponent)splash.getRenderer()));
   	}

	/** Try and initiate a plugin with the selected Image(s) or Series */
 	public void displaySelection(String plugin,boolean reset) {
 		TreePath[] p=queryResults.getSelection();
 		if (p==null || p.length!=1) return;
 		PatientTreeNode now=queryResults.getFirstSelectedNode();
 		if (now==null) return;
		if (!("CT Review".equals(plugin) ||
			"MR Review".equals(plugin) ||
			"CR Review".equals(plugin) ||
			"US Review".equals(plugin) ||
			"NM Review".equals(plugin) ||
			"XA Review".equals(plugin))) {
	 		// list the series of the selected node and sort them by the remembered descriptions
	 		now.setVetoExpansion(true); // stop the tree from replacing us
	 		QueryListModel series=now.getListModel().getExpansionInstance(now.toString());
	 		java.util.Vector goList=new java.util.Vector();
	 		java.util.Vector doMajority=new java.util.Vector();
	 		java.util.Vector allSeries=new java.util.Vector();
			String modality,desc,uid;
			try {
				series.doQuery();
				int count=series.size();
				ListFields f=series.getFields();
				int ndx,dndx;
				String key;
				for (ndx=0; ndx<count; ndx++) {
					uid=(String)series.elementAt(ndx);
					modality=f.getFieldValue(uid,"Modality");
					desc=f.getFieldValue(uid,"Series Description");
			 		// A series without a modality or description can never be matched, so it is
			 		// left for the user to choose.
			 		if (modality==null || desc==null) {
			 			doMajority.addElement(uid);
			 		} else {
						key=plugin+"."+modality+".description";
						// Remembered descriptions are stored under plugin.modality.description[0],
						// [1], and so on. The scan stops at the first missing index.
						dndx=0;
						boolean gotSeries=false;
						do {
							String descNdx=key+"["+dndx+"]";
							String descToCompare=NCaseUI.getString(descNdx);
							dndx++;
							if (descToCompare==null) {
								break;
							} else {
			 					// When reset is set, every remembered description for this
			 					// modality is removed and none can match, so the user is asked
			 					// again.
			 					if (reset) {
									// clear the description
									NCaseUI.removeProperty(descNdx);
								} else {
									if (descToCompare.equalsIgnoreCase(desc)) {
										// we have seen this one before
										gotSeries=true;
										break;
									}
								}
							}
						} while(true);
		 				allSeries.addElement(uid);
		 				if (gotSeries) {
							goList.addElement(uid);
		 				} else doMajority.addElement(uid);
		 			}
				}
			} catch(Exception e) {
				// give up on this node
				now.setVetoExpansion(false);
				NCaseUI.trace("StudySelector","displaySelection ("+plugin+") Failed:"+e,2);
	 		}

int majority=1;
String majorityString="This plugin is best used by preselecting the appropriate Series";
String majorityTitle="Select Series";
String[] mandatoryMods=null;
String[] optionalMods=null;
Thumbnail thumb=new Thumbnail(NCaseUI.getIcon(plugin+".gif"));

	 		if ("Fusion".equalsIgnoreCase(plugin)) {
	 			// we should either take both series or prompt based on a default selection
				majority=2;
				mandatoryMods=new String[]{"PT|NM","CT"};
				majorityTitle="Choose Series for the PET/CT, SPECT/CT Viewer";
				majorityString="You do not appear to have used the Fusion viewer for this mix of Series\n"+
					"You should select only the series that you want to load for fast start up.\n"+
					"The system can remember this choice and automatically launch the viewer\n"+
					"next time with the same Series selected. If you have sufficient Memory you can select\n"+
					"all relevant images & the viewer will allow you to switch between appropriate Series.";
				// Fusion needs two series. If exactly two are unmatched, they are taken as they
				// are. With more than two, they are used only when they hold exactly one PT or NM
				// series and one CT series.
				if (goList.size()<majority) {
				 	if (doMajority.size()==2) goList=doMajority;
				 	else if (doMajority.size()>2) {
				 		int ctCount=0;
				 		int petCount=0;
				 		try {
					 		ListFields f=series.getFields();
				 			for (int i=0; i<doMajority.size(); i++) {
				 				String modality2=f.getFieldValue((String)doMajority.elementAt(i),"Modality");
				 				if ("CT".equalsIgnoreCase(modality2))
				 					ctCount++;
				 				else if ("PT".equalsIgnoreCase(modality2))
				 					petCount++;
				 				else if ("NM".equalsIgnoreCase(modality2))
				 					petCount++;
				 			}
				 		} catch (Exception e) {
				 		// give up on this node
				 		}
				 		if (petCount==1 && ctCount==1)
				 			goList=doMajority;
				 	}
				}
	 		}
	 		// The chooser is shown only when too few series are remembered and at least one is
	 		// left to choose.
	 		if (goList.size()<majority && doMajority.size()>0) {
				goList=getViewerSeriesPrefs(plugin,majorityTitle,majorityString,thumb,series.getFields(),allSeries,mandatoryMods,optionalMods);
	 		}
	 		if (goList.size()>=majority) {
				if (splash==null) {
					splash=new SplashPage();
					((SplashPage)splash).setDragMode(dragMode,annoType);
					((SplashPage)splash).addSendToListener(this);
				    if (listener!=null) ((SplashPage)splash).addActionListener(listener);
					javax.swing.JPopupMenu m=createSplashMenu(splash.getRenderer());
				 	setMenu(splash.getRenderer(),m);
					splash.addDisplayPageListener(this);
					addTab(NCaseUI.getTranslation(plugin)+"...",NCaseUI.getIcon("status/ok.gif"),(javax.swing.JComponent)splash.getRenderer());
				}
				// This looks up the splash object itself, not its renderer. The tab was added with
				// the renderer, so the two must be the same component for the index to be valid.
				int cn=indexOfComponent((javax.swing.JComponent)splash);

				// hand the content over to the loader
				ContentRenderer myContent=splash;
				// The splash field is cleared before loading starts, so the SplashLoader owns the
				// content and the next selection change does not close its tab.
				splash=null;

			    setSelectedIndex(cn);
			    thumb.setPreferredSize(new java.awt.Dimension(tabIconSize,tabIconSize));
			    setIconAt(cn,thumb.getImageIcon());
				int goCount=goList.size();
				int[] ndxs=new int[goCount];
				goCount=0;
				java.util.Vector l=new java.util.Vector();
				int count=series.size();
				for (int i=0; i<count; i++) {
					// Collects series indexes in list order. The same model is added once per
					// chosen series, so l and ndxs stay the same length.
					if (goList.contains((String)series.elementAt(i))) {
						ndxs[goCount++]=i;
						l.addElement(series);
					}
				}
				HeaderFileLoader loader=new HeaderFileLoader(l,ndxs);
				loader.addDataFileListener(new SplashLoader(this,myContent));
				loader.start();
			} else {
				// give up on this node
				now.setVetoExpansion(false);
			}
			return;
		}
 		// a review plugin: open a study reviewer on a study root that can zstream
 		QueryListModel queryList=now.getListModel();
 		if (!(queryList instanceof DicomStudyRootList)) return;
 		DicomStudyRootList rootList=(DicomStudyRootList)queryList;
		boolean willzstream=rootList.getServiceOptionBoolean("zstream",false);
		if (!willzstream) return;
		ListFields parent=queryList.getFields();
		String studyUID=parent.getFieldValue(now.toString(),"Study UID");
		if (!DicomDict.isUID(studyUID)) {
			NCaseUI.trace("StudySelector","Slice Review Selection (Invalid Study UID)",2);
			return;
		}
	 	// go and make the review tab
   		now.setVetoExpansion(true); // stop the tree from replacing us
  		StudyReviewer review;
  		if ("CT Review".equals(plugin)) {
 			review=new CTStudyReviewer();
  		} else if ("CR Review".equals(plugin)) {
 			review=new CRStudyReviewer();
  		} else if ("US Review".equals(plugin)) {
 			review=new USStudyReviewer();
  		} else if ("NM Review".equals(plugin)) {
 			review=new NMStudyReviewer();
  		} else if ("XA Review".equals(plugin)) {
 			review=new XAStudyReviewer();
  		} else {
 			review=new MRStudyReviewer();
  		}
  		if (listener!=null) review.addActionListener(listener);
		addTab(NCaseUI.getTranslation(plugin)+"...",NCaseUI.getIcon("status/ok.gif"),review);
		if (listener!=null) listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"selecttab"));
		Hdr h=new Hdr(parent.getAllFieldValues(now.toString(),true));
		review.setStudy(studyUID,rootList,h);
		int cn=indexOfComponent(review);
		javax.swing.JPopupMenu m=createSplashMenu(review);
 		review.addDisplayPageListener(this);
		setMenu(review,m);
	    setSelectedIndex(cn);
 	}

  /** Ask the query results to open a selected node, as if the user had clicked on it. */
  public void openSelection() {
    if (querySelectionListener!=null) {
   		querySelectionListener.selectionChosen(queryResults.getTree(),queryResults.getImageSelection());
   		return;
   		}
    }

  /**
   * Tell the dialogue to display itself as an overlay to the current page
   */
  public void addUserFilter() {
    query.getUserQuery(this);
    }

  /**
   * Query should move the given filter to front of the list if possible or clear the filter entry
   */
  public void setSelectedFilter(String userFilterName) {
    query.setSelectedFilter(userFilterName);
    }

 /**
  * Follow the Node with a lookup of the other of Study or Series
  */
 public void followLink(TreePath now,int mode) {
 	//  mode 1 = related studies, otherwise series
 	if (mode==0) return;
	PatientTreeNode newRoot;
	QueryListModel qm;
	MapsImageServer mis=ImageServerFactory.getMapsServer();
	DefaultThumbnailServer dts=ImageServerFactory.getDefaultThumbnailServer();
	if (mode==1) {
		newRoot=new PatientRootNode(NCaseUI.getTranslation("Related Study Query")+"...",null,0);
		PatientTreeNode parent=(PatientTreeNode)now.getLastPathComponent();
		// Placeholder kept if no name can be read. The related query then searches for the surname
		// followed by " *".
		String patientName="xxxx";
		java.util.Hashtable params=new java.util.Hashtable();
		try {
			ListFields f=parent.getListModel().getFields();
			String uid=parent.toString();
			String fullName=f.getFieldValue(uid,"Patient Name");
			java.util.StringTokenizer items=new java.util.StringTokenizer(fullName,"^ ");
			patientName=items.nextToken()+" *";
			params.put("[0x0010][0x0010]",patientName);
			} catch(Exception e) {
			}
		qm=new MergedQueryList(getConnectionModels(),params);
		qm.setThumbnailServer(dts);
		qm.setImageServer(mis);
		PatientTreeNode subRoot=new PatientRootNode(NCaseUI.getTranslation("Related Studies For ")+" "+patientName,qm,0);
		subRoot.setAllowsChildren(true);
		qm.setNode(subRoot);
		newRoot.add(subRoot);
		QueryResultsStep qrs=addQueryResultsStep();
		// The new results page replaces the current one in the same tab.
		setComponentAt(indexOfComponent(queryResults),qrs);
		queryResults=qrs;
		qm.addQueryResultListener(qrs);
		qrs.setResultsStyle(1);
		qrs.setRoot(newRoot,false,false);
		try {qm.scheduleQuery();} catch (Exception e) { e.printStackTrace(); }
	} else {
		newRoot=new PatientRootNode(NCaseUI.getTranslation("Series Query")+"...",null,0);
		PatientTreeNode parent=(PatientTreeNode)now.getLastPathComponent();
		qm=parent.getListModel().getExpansionInstance(parent.toString());
		qm.setThumbnailServer(dts);
		qm.setImageServer(mis);
		PatientTreeNode subRoot=new PatientRootNode(parent.toString(),qm,0);
		subRoot.setAllowsChildren(true);
		qm.setNode(subRoot);
		newRoot.add(subRoot);
		QueryResultsStep qrs=addQueryResultsStep();
		setComponentAt(indexOfComponent(queryResults),qrs);
		queryResults=qrs;
		qm.addQueryResultListener(qrs);
		qrs.setRoot(newRoot);
		qrs.setResultsStyle(1);
		try {qm.scheduleQuery();} catch (Exception e) { e.printStackTrace(); }
		}
	if (selectionListener!=null) selectionListener.selectionChanged(this,null);
	}

 /** Answer a move by C-MOVE */
 public boolean moveSelection(TreePath[] nodes,Object destination) {
 	if (nodes==null) return false;
 	for (int i=0; i<nodes.length; i++) {
 		Object node=null;
	 	try {
	 		node=nodes[i].getLastPathComponent();
	 		DicomListModel src=(DicomListModel)((PatientTreeNode)node).getListModel();
	 		String patientUID=null,studyUID=null,seriesUID=null,imageUID=null;
	 		int level=src.getLevel();
	 		// Level 2 moves a study, level 3 a series and level 4 one image. The parent UIDs come
	 		// from the query parameters. Any failure stops the moves that remain.
	 		if (level==2) {
	 			studyUID=src.getFields().getFieldValue(node.toString(),"Study UID");
	 		} else if (level==3) {
	 			seriesUID=src.getFields().getFieldValue(node.toString(),"Series UID");
	 			studyUID=src.getParameter("[0x0020][0x000d]");
	 		} else if (level==4) {
	 			ListFields f=src.getFields();
	 			studyUID=src.getParameter("[0x0020][0x000d]");
	 			seriesUID=src.getParameter("[0x0020][0x000e]");
	 			imageUID=f.getFieldValue(node.toString(),"Image UID");
	 		}
	 		CMoveProgress progress=new CMoveProgress(NCaseUI.getParentFrame(this),NCaseUI.getTranslation("C-Move progress")+"...",src,patientUID,studyUID,seriesUID,imageUID,destination.toString());
	 		progress.setVisible(true);
	 		progress.startMove();
	 		} catch (Exception e) {
	 			NCaseUI.trace("StudySelector","Move Exception:"+e,2);
	 			return false;
	 		}
 		}
 	return true;
 	}

  /** Answer a drop of the selection onto the destination */
  public boolean copySelection(TreePath[] selection,Object destination) {
  	QueryListModel dstList=null;
  	Object lastP=null;
  	if (!(destination instanceof String)) {
		try {
		  lastP=((TreePath)destination).getLastPathComponent();
		  if (lastP instanceof EmptyListNode) {
			dstList=((EmptyListNode)lastP).getListModel();
		  } else if (lastP instanceof PatientListTitleNode) {
			dstList=((PatientListTitleNode)lastP).getListModel();
		  } else if (lastP instanceof PatientTreeNode) {
			dstList=((PatientTreeNode)lastP).getListModel();
		  }
		  // Copies only go to a list that accepts stored objects. A destination that is not a
		  // usable list fails here through the catch.
		  if (!dstList.isStorageClassProvider()) {
  			NCaseUI.trace("StudySelector","copySelection destination no write permission",3);
  			return false;
  		}
		} catch (Exception e) {
			return false;
		}
		} else {
			String u=(String)destination;
			try {
				if (u.startsWith("dicom:") || u.startsWith("dicom_s:")) dstList=new DicomStudyRootList(u);
				else dstList=new PseudoListModel(u);
			} catch (Exception e) {
  				NCaseUI.trace("StudySelector","copySelection destination bad dicom url "+u,3);
				return false;
			}
		}
  	if (dstList==null) return false;
  	Object node;
  	TreePath[] nodes=selection;
 	for (int i=0; i<nodes.length; i++) {
 		node=null;
	 	try {
	 		node=nodes[i].getLastPathComponent();
	 		QueryListModel src=((PatientTreeNode)node).getListModel();
	 		// Skips copying a list onto itself, and skips a source whose last query equals the
	 		// destination's.
	 		if (src!=dstList) {
	 			// check if the source is already in the destination list
	 			String srcModelURL=src.getLastQuery();
	 			if (srcModelURL!=null && !srcModelURL.equals(dstList.getLastQuery())) doCopy(src,node.toString(),dstList);
	 			}
	 		} catch (Exception e) {
	 			NCaseUI.trace("StudySelector","copy exception=>"+e,2);
	 		}
 		}
  	// Without a TransferManager the copy ran inline, so the destination is requeried here.
  	// Otherwise the copier refreshes it.
  	if (copier==null && !(destination instanceof String)) {
  		// copy was synchronous, so requery the destination
  		try { dstList.scheduleQuery(); } catch (Exception e) {}
  	}
 	return true;
  }

  /**
   * Fire the command to copy this node and it's children to the given destination, the destination list had better have it's query filled ahead of us
   */
  private boolean doCopy(QueryListModel src,String UID,QueryListModel dstList) {
  	DataFile[] df;
  	int ndx=src.indexOf(UID);
  	// The list may have been requeried since the selection was made, so a UID that is gone aborts
  	// the copy.
  	if (ndx<0) {
  		// the query has been updated and we do not hold this node any longer
  		NCaseUI.trace("StudySelector","doCopy list has changed for "+UID,2);
  		return false;
  	}
  	if (copier!=null) {
  		String[] allDestinationURLs=src.getDataURLs(ndx);
  		if (allDestinationURLs!=null) {
			// inject the URL list into the TransferManager
  			copier.setVisible(true);
			copier.schedule(src.getLastQuery(),allDestinationURLs,dstList.getLastQuery());
  		} else {
			// gonna have to go with the query model for now
  			String[] ndxs=new String[1];
  			ndxs[0]=""+ndx;
			copier.schedule(src,ndxs,dstList.getLastQuery());
  		}
  		// copier to take care of destination list refresh
  		return false;
  	}
  	// synch here, we have to do the copy of what is in the list.
  	df=src.getDataFiles(ndx,null);
	if (df==null) {
		NCaseUI.trace("StudySelector","doCopy list is empty "+UID,3);
		return false;
	}
	for (int j=0; j<df.length; j++) {
		// Text files are not stored.
		if (df[j] instanceof TextFile) continue;
		try {dstList.store(df[j],src.getAETitle());}
		catch (Exception e) {
	  			NCaseUI.trace("StudySelector","doCopy exception "+e,2);
				return false;
		}
	}
	return true;
  }

	/** Load the given protocol with the data of the selected node */
	public void loadProtocol(Protocol p) {
		PatientTreeNode now=queryResults.getFirstSelectedNode();
		String title=tabFormat.getTitle(now,NCaseUI.getTranslation(p.toString()));
		javax.swing.Icon i=null;
		try {
			QueryListModel queryList=now.getListModel();
			i=queryList.getThumbnailServer().getThumbnail(queryList.getQueryProcess(),now.toString(),queryList.getFields(),new java.awt.Dimension(24,24));
		} catch (Exception e) {}
		if (i==null) i=NCaseUI.getIcon("protocol.gif");
	  loadProtocol(p,queryResults.getFileLoader(),title,i,null);
		}

	/** Manage the loading of data into a protocol */
	public void loadProtocol(Protocol p,HeaderFileLoader loader,String title,javax.swing.Icon icon,DisplayPageListener pageListener) {
		if (splash!=null) {
			int ndx=indexOfComponent((javax.swing.JComponent)splash.getRenderer());
			if (ndx>=0) removeTabAt(ndx);
			splash.dispose();
			splash=null;
		}
		NCaseUI.reportMemory("Load Protocol");
		ProtocolManager protocolManager=new ProtocolManager(p);
	    if (listener!=null) protocolManager.addActionListener(listener);
		protocolManager.layoutProtocol(); // the pages the protocol made before the manager listened
		addTab(title,icon,protocolManager);
		int cn=indexOfComponent((javax.swing.JComponent)protocolManager);
		setBackgroundAt(cn,NCaseUI.getColor("Protocol.backgroundColor",new java.awt.Color(0xa8bff3)));
		try {
			setSelectedIndex(cn);
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			javax.swing.JPopupMenu m=createProtocolMenu(protocolManager);
		 	setMenu(protocolManager,m);
		} catch(Exception e) {
			e.printStackTrace();
		}
		loader.addDataFileListener(new ProtocolLoader(protocolManager,p));
		loader.start(p.listIgnoredSeries(),p.listIgnoredImages());
   	}

 	protected javax.swing.JPopupMenu createProtocolMenu(ProtocolManager p) {
 		return createMenu(p,true);
 	}

 	protected javax.swing.JPopupMenu createSplashMenu(Component i) {
 		return createMenu(i,false);
 	}

	protected javax.swing.JPopupMenu createMenu(Component i,boolean isProtocol) {
		javax.swing.JPopupMenu m=new javax.swing.JPopupMenu();
		javax.swing.JMenuItem item;
    	Thumbnail th=new Thumbnail(NCaseUI.getIcon("off.gif"));
    	th.setPreferredSize(TvMenu.getPreferredIconSize()); // uses tv icon size for convenience
        item=new javax.swing.JMenuItem(NCaseUI.getTranslation("Close"),th);
		item.setActionCommand("delete");
		item.addActionListener(this);
		item.putClientProperty("Tab",i);
		m.add(item);
	if (NCaseUI.getBoolean("Print.allowed",true)) {
    		th=new Thumbnail(NCaseUI.getIcon("print.gif"));
    		th.setPreferredSize(TvMenu.getPreferredIconSize()); // uses tv icon size for convenience
			item=new javax.swing.JMenuItem(NCaseUI.getTranslation("Print.."),th);
			item.setActionCommand("print");
			item.addActionListener(this);
			item.putClientProperty("Tab",i);
			if (PrintDriver.getPrintDriver()==null) item.setEnabled(false);
			m.add(item);
		}
		return m;
	}

	/**
	 * Pass on a report action event to the mail, subset and report tabs
	 */
	public void reportActionPerformed(java.awt.event.ActionEvent e) {
		Component c;
		for (int i=0; i<getTabCount(); i++) {
			c=getComponentAt(i);
			if (c instanceof MailComposer) ((MailComposer)c).actionPerformed(e);
			else if (c instanceof ChosenSubset) ((ChosenSubset)c).actionPerformed(e);
			else if (c instanceof ExternalReport) ((ExternalReport)c).actionPerformed(e);
		}
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		String cmd=e.getActionCommand();
		javax.swing.JComponent source=(javax.swing.JComponent)e.getSource();
		javax.swing.JComponent tab=(javax.swing.JComponent)source.getClientProperty("Tab");
		if ("delete".equals(cmd)) {
			int ndx=indexOfComponent(tab);
			if (tab instanceof ProtocolManager) {
				((ProtocolManager)tab).dispose();
			} else if (tab instanceof ContentRenderer) {
				((ContentRenderer)tab).dispose();
			} else if (tab instanceof StudyReviewer) {
				((StudyReviewer)tab).dispose();
			}
			removeTabAt(ndx);
			removeMenu(tab);
			NCaseUI.reportMemory("Dispose Tab");
      		if (listener!=null) listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"tabdeleted"));
		} else if ("print".equals(cmd)) {
			PrintDriver.getPrintDriver(tab).print();
		} else if (cmd.startsWith("send=") && "Adac".equals(cmd.substring(5))) {
			doAdacNativeTransfer((String)source.getClientProperty("FetchIP"),(String[])source.getClientProperty("FetchIDS"));
		}
	}

	/** Paint the selector's background */
	public void paint(java.awt.Graphics g) {
		if (tile!=null) {
			int tw=tile.getWidth(null);
			int th=tile.getHeight(null);
			if (tw>0 && th>0) {
				java.awt.Dimension d=getSize();
				for (int y=0; y<d.height; y+=th)
					for (int x=0; x<d.width; x+=tw) g.drawImage(tile,x,y,null);
			}
		}
		super.paint(g);
		hasBeenPainted=true;
	}



  /** Answer a delete for the query results. */
  public void deleteSelection() {
    queryResults.deleteSelection();
    }

  /** Finds out whether the delete action is valid for the selection. */
  public boolean anySelectionDeletable() {
    return queryResults.anySelectionDeletable();
    }

  /** Whether the selected file is a report file */
  public boolean selectionIsAReport() {
    return queryResults.selectionIsAReport();
    }

  /** Get details of the selected report file */
  public ncase.util.Hdr getSelectedReportDetails() {
    return queryResults.getSelectedReportDetails();
    }

  /** Part of being an ImageSelectionListener, so we can forward a selection */
  public void selectionChanged(Object eventSource,java.util.Vector selection) {
  	// A QuerySelectionListener takes over completely, so no splash tab is made and the selection
  	// listener is not told.
  	if (querySelectionListener!=null) {
  		try {
  			querySelectionListener.selectionChanged(eventSource,selection);
  		} catch (Exception e3) {
  			NCaseUI.trace("StudySelector","selectionChanged interpose<"+querySelectionListener+">: "+e3,3);
  		}
		return;
  	}
  	int splashNdx=-1;
	if (splash!=null) {
		// have we got a current Splash
		Component c=splash.getRenderer();
		if (c!=null) splashNdx=indexOfComponent((javax.swing.JComponent)c);
	}
	// An empty or null selection closes any open selection tab.
	if (selection==null || selection.size()<=0) {
		if (splashNdx>=0) {
			// we have no selection and there is an open tab that should be closed
			removeTabAt(splashNdx);
			splash.dispose();
			splash=null;
		} // otherwise there is nothing to show and nothing showing
	} else {
		// some thing to show
		if (splashNdx<0) {
			// make and add new Splash
			splash=getContentViewer(eventSource,selection);
			addTab(NCaseUI.getTranslation("Selection")+"...",NCaseUI.getIcon("status/ok.gif"),(javax.swing.JComponent)splash.getRenderer());
			setBackgroundAt(indexOfComponent(((javax.swing.JComponent)splash.getRenderer())),new java.awt.Color(0xa5f3b5));
		} else {
			// otherwise show the data when it becomes available
			splash=getContentViewer(eventSource,selection);
			setComponentAt(splashNdx,(javax.swing.JComponent)splash.getRenderer());
		}
	}
	if (selectionListener!=null) {
		try {
			selectionListener.selectionChanged(this,selection);
		} catch (Exception e2) {
			NCaseUI.trace("StudySelector","selectionChanged listener<"+selectionListener+">: "+e2,3);
		}
	}
  }

	protected ContentRenderer getContentViewer(Object eventSource,java.util.Vector selection) {
		ContentRenderer r=null;
		SplashPage s=null;
		if (NCaseUI.getBoolean("Query.only")) {
			s=new InfoOnlySplashPage();
			// Each detail header merges the list's query parameters with the node's own fields.
			if (eventSource instanceof PatientTree) {
				Hdr[] details=new Hdr[selection.size()];
				for (int i=0; i<selection.size(); i++) {
					Object node=((TreePath)selection.elementAt(i)).getLastPathComponent();
					QueryListModel queryList=((PatientTreeNode)node).getListModel();
					java.util.Hashtable h=queryList.getParameters();
					details[i]=new Hdr();
					details[i].copy(h);
					h=queryList.getFields().getAllFieldValues(node.toString());
					details[i].copy(h);
				}
				((InfoOnlySplashPage)s).setDetails(details);
			}
			r=s;
		} else if (eventSource instanceof PatientTree && selection.size()==1 &&
		  ((PatientTreeNode)((TreePath)selection.elementAt(0)).getLastPathComponent()).getListModel() instanceof MailServer && NCaseUI.getBoolean("Mail.willreply")) {
			MailContentViewer viewer=new MailContentViewer();
			viewer.addDisplayPageListener(this);
			r=viewer;
			s=viewer.getSplash();
		}
		if (r==null) r=s=new SplashPage();
		s.setDragMode(dragMode,annoType);
		s.addSendToListener(this);
		if (listener!=null) s.addActionListener(listener);
		return r;
	}

  /**
   * Do all the usual stuff and update the pages when the selected tab changes
   */
  public void stateChanged(javax.swing.event.ChangeEvent e) {
  	super.stateChanged(e);
  	//always get the current raw selection from above
	Component c=getComponentAt(getSelectedIndex());
	// Re-selecting the same page does nothing, so queries are not resubmitted and the splash is
	// not torn down.
	if (c==lastPage) return;

	SpeechMonitor.getMonitorInstance().contextChange();
	if (c instanceof SpeechFocusListener) ((SpeechFocusListener)c).speechFocusGained();

	if (queryResults!=null && lastPage==queryResults && c!=queryResults) queryResults.noNewEntries();

	int splashNdx=-1;
	if (splash!=null) splashNdx=indexOfComponent((javax.swing.JComponent)splash.getRenderer());

	// The temporary selection splash lives only while its tab is selected. Leaving it closes and
	// disposes it.
	if (splashNdx>=0 && c!=splash.getRenderer()) {
		removeTabAt(splashNdx);
		splash.dispose();
		splash=null;
	}
	if (splash!=null && c==splash.getRenderer()) initSplash();
	else if (c==queryResults) {
		// Resubmits only after the first paint, so a tab change during start-up does not fire a
		// query.
		if (query.isModified() && hasBeenPainted) {
			resetQueryPages();
			query.submitQueries(queryResults);
		}
		setForegroundAt(getSelectedIndex(),NCaseUI.getColor("PatientTree.foregroundColor",java.awt.Color.black));
	}
	lastPage=c;

	if (listener==null) return;
	if (c instanceof SplashPage || c instanceof ProtocolManager || c instanceof StudyReviewer) {
    	listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"selectdata"));
	} else if (c instanceof MailContentViewer) listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"selectmail"));
	else listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"selecttab"));
  }

  /** If there are any data updates then resubmit the queries */
  public void dataSourceUpdate(DataSourceEvent event) {
  	if (query==null) {
  		System.out.println("StudySelectory: unexpected data update");
  		return;
  	}
	// dispose all the alternate instances for which we no longer have a use
  	resetQueryPages();
	query.submitQueries(queryResults);
  }

	public ContentRenderer initSplash() {
		ContentRenderer r=splash;
		javax.swing.JPopupMenu m=createSplashMenu(splash.getRenderer());
		splash.addDisplayPageListener(this);
		setMenu(splash.getRenderer(),m);
		int cn=indexOfComponent((javax.swing.JComponent)splash.getRenderer());
		setBackgroundAt(cn,NCaseUI.getColor("Splash.backgroundColor",new java.awt.Color(0xa5b5f3)));
		setIconAt(cn,NCaseUI.getIcon("splash.gif"));
		// An info-only page has nothing to fetch unless Query.only.fetch is set.
		if (splash instanceof InfoOnlySplashPage && !NCaseUI.getBoolean("Query.only.fetch")) {
			// details only, nothing to load
			splash=null;
			return r;
		}
	    SplashLoader loader=new SplashLoader(this,splash);
		HeaderFileLoader hl;
		// If the find-results tab was the last page, the files come from its loader and not from
		// the main patient tree.
		if (lastPage!=null && lastPage==findResults) hl=findResults.getFileLoader();
		else hl=queryResults.getFileLoader();
		if (hl!=null) {
			hl.addDataFileListener(loader);
			hl.start();
    	}
		// The loader now owns the page. Clearing the field keeps the next tab change from removing
		// and disposing the page as a stale splash.
		splash=null; // gc
		return r;
		}
	public void loadSplash(HeaderFileLoader hl,DisplayPageListener listener) {
	}


  /** Part of being a QueryModelProvider */
  public int getNumDefinedQueries() {
  	if (query==null) return 0;
    return query.getNumDefinedQueries();
    }

  /** Get the query step as the FilterGenerator */
  public ncase.util.FilterGenerator getFilterGenerator() {
    return query;
    }

  /** Resynchronize the queryPages and query objects to tell them to execute */
  public void submitQueries() {
  	int theQueryComp=-1,otherComp=-1;
  	boolean go=true;
  	if (queryResults!=null) {
  		go=false;
  		theQueryComp=indexOfComponent(queryResults);
  		if (theQueryComp>=0) setForegroundAt(theQueryComp,NCaseUI.getColor("PatientTree.foregroundColor",java.awt.Color.black));
  	}
    resetQueryPages();
    // this is the point where, for the first query, we finally get to create the patientTree
    query.submitQueries(getQueryResultsStep());
  	// The tab index is looked up again, because the call above may have made the results tab for
  	// the first time.
  	if (queryResults!=null) theQueryComp=indexOfComponent(queryResults);
    // workFlowHelper is not tested for null here, since a Shortcuts tab is only present when the
    // tasks tab exists.
    if (getSelectedComponent() instanceof Shortcuts && workFlowHelper.hasDiary()) workFlowHelper.showDiary();
    else if (go && workFlowHelper!=null && NCaseUI.getBoolean("desktop.ris.autoShow",true)) {
		otherComp=indexOfComponent(workFlowHelper);
		if (otherComp>=0) setSelectedIndex(otherComp);
    }
    else if (theQueryComp>=0 && NCaseUI.getBoolean("PatientTree.autoShow",true)) setSelectedIndex(theQueryComp);
    }

  /** Part of being a QueryModelProvider */
  public void addQuery(DataSource s,QueryListModel m) {
    query.addQuery(s,m);
    }

  /** Part of being a QueryModelProvider */
  public void removeQuery(DataSource s) {
    query.removeQuery(s);
    }

  /** Part of being a QueryModelProvider */
  public void removeQuery(String root) {
    query.removeQuery(root);
    }

  /** Part of being a QueryModelProvider */
  public void removeQuery(QueryListModel m) {
    query.removeQuery(m);
    }

  /** Get the last filter written from the dialogue */
  public java.util.Hashtable getQueryFilter() {
  	return query.getFilter();
  	}

  /** Tell the query step options of <i>constraints</i> that are not to be used */
  public void excludeFilterOptions(String[] tags) {
  	query.excludeFilterOptions(tags);
  }



/** Show or hide the statistics tab */
public void showStats(boolean onOff) {
  if (onOff) {
    if (stats==null) {
      try {
        Class statsClass=Class.forName("ncase.query.Stats");
		stats=(javax.swing.JComponent)statsClass.newInstance();
		Thumbnail th=new Thumbnail(NCaseUI.getIcon("stats.gif"));
		th.setPreferredSize(new java.awt.Dimension(tabIconSize,tabIconSize));
		addTab(NCaseUI.getTranslation("Statistics"),th,stats);
		int ndx=indexOfComponent(stats);
		setBackgroundAt(ndx,java.awt.Color.white);
		setSelectedIndex(ndx);
      } catch (Exception e) {}
    }
  } else if (stats!=null) {
	  	int x=indexOfComponent(stats);
	  	if (x>=0) removeTabAt(x);
	    stats=null;
  	}
}

  public void dispose() {
  	NCaseUI.removeDataSourceListener(this);
	// dispose all the alternate instances for which we no longer have a use
  	resetQueryPages(false);
  	closeAll();
  	try {
  		if (query!=null) query.dispose();
  		if (queryResults!=null) queryResults.dispose();
  		if (findResults!=null) findResults.dispose();
  		if (splash!=null) splash.dispose();
  		if (autoView!=null) autoView.dispose();
  	} catch (Exception e) {}
  	query=null;
  	queryResults=null;
  	splash=null;
  	lastPage=null;
  	removeAll();
  	}


/** A small minimum size so that the parent container does the sizing. */
public java.awt.Dimension getMinimumSize() {
	return new java.awt.Dimension(256,256);
	}

	/**
   * Count the visible series on both sides of the split
   */
	public int getTotalVisibleSeriesCount() {
  	int total=0,ans;
  	Component cc=getLeft().getSelectedComponent();
  	if (cc instanceof MailContentViewer) cc=((MailContentViewer)cc).getSplash();
  	if (cc instanceof SplashPage) {
  		ans=((SplashPage)cc).getNumVisibleSeries();
  		total+=ans;
  	} else if (cc instanceof ProtocolManager) {
  		ans=((ProtocolManager)cc).getNumVisibleSeries();
  		total+=ans;
  	} else if (cc instanceof StudyReviewer) {
  		ans=((StudyReviewer)cc).getNumVisibleSeries();
  		total+=ans;
  	}

  	cc=getRight().getSelectedComponent();
  	if (cc instanceof MailContentViewer) cc=((MailContentViewer)cc).getSplash();
  	if (cc instanceof SplashPage) {
  		ans=((SplashPage)cc).getNumVisibleSeries();
  		total+=ans;
  	} else if (cc instanceof ProtocolManager) {
  		ans=((ProtocolManager)cc).getNumVisibleSeries();
  		total+=ans;
  	} else if (cc instanceof StudyReviewer) {
  		ans=((StudyReviewer)cc).getNumVisibleSeries();
  		total+=ans;
  	}
  	return total;
	}

	/**
   * Try to get the screenful count of the displayable series
   */
	public int getVisibleSeriesCount() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return 0;
  	return splash.getNumVisibleSeries();
	}

  /** Try to get the number of series displayable */
  public int getSeriesCount() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return 0;
  	return splash.getNumSeries();
  	}

  /** Answer defensive copy of all the datasets up on the screen */
  public DataFile[] getDisplayedDataSet() {
  	java.util.Vector fileVector=null;
  	Component c=getSelectedComponent();

  	// first try and get the data from the real ContentRenderers on the selected page
  	if (c instanceof ncase.swing.ContentRenderer) {
  		ContentRenderer cr=(ncase.swing.ContentRenderer)c;
  		int q,q2,pages=cr.getNumPages();
  		Object data;
  		Object o;
  		fileVector=new java.util.Vector();
  		for (q=0; q<pages; q++) {
  			data=cr.getPageData(q);
  			if (data instanceof java.util.Vector) {
  				java.util.Vector list=(java.util.Vector)data;
  				for (q2=0; q2<list.size(); q2++) {
  					o=list.elementAt(q2);
  					if (!fileVector.contains(o)) fileVector.addElement(o);
  				}
  			}
  		}
  	}

  	if ((fileVector==null || fileVector.size()==0)) {
	  	// try to get the data from the currently displayed SplashPage mixture, or a ProtocolManager, or a StudyReviewer
  		SplashPage splash=getCurrentSplash();
  		if (splash==null) return null;
	  	Object data=splash.getPageData(0);
	  	if (data==null) return null;
	  	if (data instanceof java.util.Vector) fileVector=(java.util.Vector)data;
  	}

  	// done digging - check what we got
  	if (fileVector!=null) {
	  	// ended up with a list - make a defensive copy of the array
	  	DataFile[] df=new DataFile[fileVector.size()];
	  	int q;
	  	Object data;
	  	for (q=0; q<df.length; q++) {
	  		data=fileVector.elementAt(q);
	  		if (data instanceof DataFile) df[q]=(DataFile)data;
	  		else if (data instanceof MessageItem) {
		  		// Not the right answer, but make one up so as not to worry about position
	  			df[q]=new ncase.util.EmptyDataFile();
	  		} else {
	  			NCaseUI.trace("StudySelector","getDisplayedData: found unexpected data element",3);
		  		// Not the right answer, but make one up so as not to worry about position
	  			df[q]=new ncase.util.EmptyDataFile();
	  		}
	  	}
	  	return df;
	} else return null;
  }

  /** Try to get the total number of Tvs */
  public int getNumTvs() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return 0;
  	return splash.getNumTvs();
  	}

  /** Try to get the number of Tvs currently visible */
  public int getNumVisTvs() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return 0;
  	return splash.getNumVisTvs();
  	}
  /** Try to get the Tv offset in the image display */
  public int getTvOffset() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return 0;
  	return splash.getTvOffset();
  	}

  /** ask if triangulation is currently selected */
  public boolean triangulationSelected() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return false;
    return splash.triangulationSelected();
  	}

  /** ask if fusion is currently selected */
  public boolean fusionSelected() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return false;
    return splash.fusionSelected();
  	}

  /** ask if the current series is triangulatable */
  public boolean currentIsTriangulatable() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return false;
    return splash.isTriangulatable();
  	}

  /** Turn triangulation on or off */
  public void setTriangulate(boolean on) {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
    splash.doTriangulation(on);
	if (listener!=null) listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"selectdata"));
  }

	/** Turn crossreferencing on or off */
	public void setXref(boolean on) {
	  	SplashPage splash=getCurrentSplash();
	  	if (splash==null) return;
	    splash.setXRefVisible(on);
		if (listener!=null) listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"selectdata"));
	}

	/**
	 * Turn on crossreferencing with the given pixel values
	 */
	public void setXref(String pixelValues) {
	  	SplashPage splash=getCurrentSplash();
	  	if (splash==null) return;
	    splash.setXRefVisible(true,pixelValues);
		if (listener!=null) listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"selectdata"));
	}

	/** Return true if cross referencing is set to be displayed in the current image */
	public boolean isXrefed() {
  	SplashPage splash=getCurrentSplash();
  	if (null!=splash) return splash.isXrefed();
  	return false;
	}

  /** Ask if the current screen could be xrefed */
  public boolean currentCouldBeXRefed() {
  	SplashPage splash=getCurrentSplash();
  	if (null!=splash) return splash.currentCouldBeXRefed();
  	return false;
  	}

	/** Allow or disallow CD burning from the query results */
	public void setCDBurningAllowed(boolean enabled) {
		if (queryResults!=null) queryResults.setCDBurningAllowed(enabled);
	}

  /** Print the currently selected splash - natively for a single report or HIGH LUT shape image, otherwise with the PrintDriver */
  public void printSplash() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
	boolean printNative=false;

	try {
		// Native printing needs:
		// (a). one data file in the Tv
		// (b). the data file must be a StructuredReport OR have a HIGH presentation LUT shape
		java.util.Vector v=splash.getTv().getDataSet();
		// Printing natively needs exactly one file. Any failure falls back to the PrintDriver.
		if (v.size()==1) {
			DataFile df=(DataFile)v.firstElement();
			if (df instanceof StructuredReport) {
				ReportLetterRenderer srr=new ReportLetterRenderer((StructuredReport)df);
				srr.print();
				printNative=true;
			} else if ("HIGH".equals(df.getString("[0x2010][0x0052]","STANDARD"))) {
				SecondaryCaptureFile scf=new SecondaryCaptureFile(df);
				scf.print();
				printNative=true;
			}
		}
	} catch (Exception e) {
		printNative=false;
	}
	if (!printNative) PrintDriver.getPrintDriver(splash).print();
  }

  /** Send the current splash to a Dicom Printer */
  public void dicomPrint() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
  	Object o=splash.getPageData(0);
  	if (!(o instanceof java.util.Vector)) {
  		NCaseUI.trace("StudySelector","dicomPrint Unexpected data:"+o,2);
  		return;
  	}
  	java.util.Vector pdataItems=(java.util.Vector)o;
  	if (pdataItems.size()<1) return;
  	// get the printer url,
  	String printerURL=null;
  	String filmSize,orientation,layout;
  	dpd=new DicomPrinterDialogue(NCaseUI.getParentFrame(this),"Dicom Print...");
  	dpd.setVisible(true);
  	// dpd is assigned just above, so it is still set here unless another call, such as
  	// collapseDialog, cleared it while the dialog was showing.
  	if (dpd==null) return; // give up
  	if (dpd.getCancelled()) return;
  	printerURL=dpd.getSelectedPrinterURL();
  	filmSize=dpd.getSelectedFilmSize();
  	orientation=dpd.getSelectedOrientation();
  	layout=dpd.getSelectedLayout();
  	// The layout is sent as "STANDARD\" followed by the chosen layout, for example STANDARD\2,2.
  	layout="STANDARD\\"+layout;
  	// done with dpd, dispose it
  	dpd=null;
  	if (printerURL==null) return; // give up
  	// make the printer
  	DicomPrinter printer;
  	try {
  		printer=new DicomPrinter(printerURL);
  		printer.open();
  		printer.setFilmSize(filmSize);
  		printer.setOrientation(orientation);
  		printer.setFormat(layout);
  	} catch (Exception e) {
  		NCaseUI.trace("StudySelector","dicomPrint Open Exception:"+e,2);
  		return;
  	}
  	try {
  		// print the job, printer.close()
  		printer.printJobAndClose(pdataItems);
  	} catch (Exception e) {
  		NCaseUI.trace("StudySelector","dicomPrint Exception:"+e,2);
  	}
  }

  /** Close the current splash Page */
  public void closeCurrentSplash() {
  	SplashPage current=getCurrentSplash();
  	if (current==null) return;
	Object currentReport=current.getParentReport();
	if (currentReport==null) currentReport=current;
	removeTabAt(indexOfComponent((javax.swing.JComponent)currentReport));
	removeMenu((Component)currentReport);
	if (currentReport instanceof MailContentViewer) ((MailContentViewer)currentReport).dispose();
	else current.dispose();
}

  /**
   * Replace the current page with a viewer for the given report type
   * - mail, subset and the report types wrap the current page
   * - any other type restores the page that was under the current report
   */
  public void setSplashType(String reportType) {
  	if ("mail".equals(reportType)) {
	  	SplashPage current=getCurrentSplash();
  		if (current==null) return;
  		Component top=current;
  		Component currentReport=(Component)current.getParentReport();
  		if (currentReport instanceof MailContentViewer) top=currentReport;
  		int ndx=getIndexOfContainedComponent((javax.swing.JComponent)top);
  		if (ndx<0) {
  			System.out.println("StudySelector no tab for mailing:"+top);
  			return;
  			}
  		MailComposer mailer=new MailComposer();
  		mailer.addDisplayPageListener(this);
  		mailer.setContentRenderer(current);
  		setComponentAt(ndx,mailer);
  		Thumbnail th=new Thumbnail(NCaseUI.getIcon("message.gif"));
  		th.setPreferredSize(new java.awt.Dimension(tabIconSize,tabIconSize));
  		setIconAt(ndx,th.getImageIcon());
  	} else if ("subset".equals(reportType)) {
	  	SplashPage current=getCurrentSplash();
  		if (current==null) return;
  		ChosenSubset cs=new ChosenSubset();
  		cs.addDisplayPageListener(this);
  		cs.addKeyObjectListener(this);
  		Component top=current;
  		Component currentReport=(Component)current.getParentReport();
  		if (currentReport instanceof MailContentViewer) top=currentReport;
  		int ndx=getIndexOfContainedComponent((javax.swing.JComponent)top);
  		setComponentAt(ndx,cs);
		String insignia=NCaseUI.getString("ChosenSubset.gif","subset");
		Thumbnail th=new Thumbnail(NCaseUI.getIcon(insignia+".gif"));
  		th.setPreferredSize(new java.awt.Dimension(tabIconSize,tabIconSize));
  		setIconAt(ndx,th.getImageIcon());
  		cs.setParentSplash(current);
  	} else if ("perfusion".equals(reportType) || "muga".equals(reportType)) {
	  	Component tab=getSelectedComponent();
	  	ExternalReport er;
	  	if (tab instanceof ContentRenderer) {
	  		er=new ExternalReport(reportType);
			er.addDisplayPageListener(this);
			int ndx=getIndexOfContainedComponent((javax.swing.JComponent)tab);
	  		setComponentAt(ndx,er);
	  		setIconAt(ndx,NCaseUI.getIcon("reported.gif"));
			er.setParentSplash((ContentRenderer)tab);
	  	}
  	} else if ("rtf".equals(reportType)) {
	  	Component tab=getSelectedComponent();
	  	ExternalReport er;
	  	if (tab instanceof ContentRenderer) {
	  		er=new ExternalReport(reportType);
			er.addDisplayPageListener(this);
			er.setReportCompleteListener(this);
			er.setReportDestination(NCaseUI.getString("Report.defaultDestination",null));
			int ndx=getIndexOfContainedComponent((javax.swing.JComponent)tab);
	  		setComponentAt(ndx,er);
	  		setIconAt(ndx,NCaseUI.getIcon("reported.gif"));
			er.setParentSplash((ContentRenderer)tab);
	    	if (listener!=null) {
	    		SplashPage sp=er.getReportSplash();
	    		if (sp!=null) sp.addActionListener(listener);
	    	}
	  	}
  	} else if (reportType.startsWith("template=")) {
	  	Component tab=getSelectedComponent();
	  	ExternalReport er;
	  	if (tab instanceof ContentRenderer) {
	  		er=new ExternalReport(reportType.substring(9));
			er.addDisplayPageListener(this);
			er.setReportCompleteListener(this);
			er.setReportDestination(NCaseUI.getString("Report.defaultDestination",null));
			int ndx=getIndexOfContainedComponent((javax.swing.JComponent)tab);
	  		setComponentAt(ndx,er);
	  		setIconAt(ndx,NCaseUI.getIcon("reported.gif"));
			er.setParentSplash((ContentRenderer)tab);
	    	if (listener!=null) {
	    		SplashPage sp=er.getReportSplash();
	    		if (sp!=null) sp.addActionListener(listener);
	    	}
	  	}
	} else {
  		Component tab=getCurrentReport();
  		if (tab==null) return;
  		int ndx=getIndexOfContainedComponent((javax.swing.JComponent)tab);
  		if (ndx<0) {
  			System.out.println("StudySelector no tab for "+tab);
  			return;
  			}
  		// when removing a Mail Composer, a ChosenSubset, or an ExternalReport
  		// we have to replace it with the Component it was initialized with
  		if (tab instanceof MailComposer) {
  			ContentRenderer c=((MailComposer)tab).getContentRenderer();
  			if (c instanceof SplashPage) {
  				Object parent=((SplashPage)c).getParentReport();
  				if (parent!=null) {
					setComponentAt(ndx,(javax.swing.JComponent)parent);
				} else {
					setComponentAt(ndx,(SplashPage)c);
				}
  			}
  		} else if (tab instanceof ChosenSubset) {
  			ContentRenderer c=((ChosenSubset)tab).getContentRenderer();
  			if (c instanceof SplashPage) {
  				Object parent=((SplashPage)c).getParentReport();
  				if (parent!=null) {
					setComponentAt(ndx,(javax.swing.JComponent)parent);
				} else {
					setComponentAt(ndx,(SplashPage)c);
				}
  			}
  		} else if (tab instanceof ExternalReport) {
  			Object c=((ExternalReport)tab).getParentReport();
  			if (c!=null) {setComponentAt(ndx,(javax.swing.JComponent)c);((ExternalReport)tab).dispose();}
  		}
		setIconAt(ndx,NCaseUI.getIcon("splash.gif"));
  	}
  	repaint();
    if (selectionListener!=null) selectionListener.selectionChanged(this,null);
  }

  /** get count of images (select could be image or series) */
  public int getCurrentImageCount() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return 0;
    TvObject[] tvo=splash.getSelection();
    if (tvo==null || tvo.length!=1) return 0;
    Tv tv;
	if (tvo[0] instanceof Tv) {
		tv=(Tv)tvo[0];
	} else return 0;
	return tv.getPaneCount();
	}

  /** get selection offset */
  public int getCurrentImageOffset() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return 0;
    TvObject[] tvo=splash.getSelection();
    if (tvo==null || tvo.length!=1) return 0;
    if (!(tvo[0] instanceof Tv)) return 0;
    Tv tv=(Tv)tvo[0];
    int sndx=tv.getScrollableIndex();
NCaseUI.trace("StudySelector","getCurrentImageOffset = "+sndx,6);
    return sndx;
	}

  /** Step through the images of the selected series, wrapping around */
  public void stepCurrentImage(int dir) {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
    TvObject[] tvo=splash.getSelection();
    if (tvo==null || tvo.length!=1) return;
    if (!(tvo[0] instanceof Tv)) return;
    Tv tv=(Tv)tvo[0];
    int sndx=tv.getScrollableIndex();
    int vis=((TvRasterLayout)tv.getTvComponent().getLayout()).getCells();
    int max=tv.getPaneCount();
    // When everything already fits there is nothing to scroll.
    if (vis>=max) return;
    sndx+=dir;
    // Wraps around. For example, with 10 panes and 4 visible, stepping back from 0 goes to 6, and
    // stepping forward past 6 goes to 0.
    if (sndx<0) sndx=max-vis;
    else if (sndx>(max-vis)) sndx=0;
    tv.setScrollableIndex(sndx);
	}

  /** Step through the series, wrapping around */
  public void stepCurrentSeries(int dir) {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
    TvContainer tc=splash.getTv();
    int sndx=tc.getScrollableIndex();
    int vis=tc.getVisibleTvCount();
    int max=tc.getScrollableCount();
    if (vis>=max) return;
    sndx+=dir;
    if (sndx<0) sndx=max-vis;
    else if (sndx>(max-vis)) sndx=0;
    tc.getTvSet().selectTvAt(sndx);
    tc.setScrollableIndex(sndx);
	}

  /** get selection screen holds (select could be image or series) */
  public int getVisibleImageCount() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return 0;
  	return splash.getVisibleImageCount();
  	}

  /** Check whether the current selection is an active cine */
  public boolean currentIsActiveCine() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return false;
    TvObject[] tvo=splash.getSelection();
    if (tvo==null || tvo.length!=1) return false;
    for (int i=0; i<tvo.length; i++) {
        if (tvo[i] instanceof Tv) {
        	if (((Tv)tvo[i]).getCineActive()) return true;
        }
      }
    return false;
	}

	/** check whether we can affect the current selection */
	public boolean currentIsReformatable() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return false;
	  TvObject[] tvo=splash.getSelection();
	  if (tvo==null || tvo.length!=1) return false;
	  TvSet set;
	  for (int i=0; i<tvo.length; i++) {
	    if (!(tvo[i] instanceof Tv)) return false;
	    // Each selected Tv must sit inside a TvSet that allows reformatting.
	    set=this.getTvSetFor(tvo[i]);
	    if (set==null) return false;
	    if (!set.getReformatAllowed(tvo[i])) return false;
	    }
	  return true;
	}


  /** Check whether the current selection is a chosen subset */
  public boolean currentIsKeyObject() {
	if (getSelectedComponent() instanceof ChosenSubset) return true;
  	return false;
	}

  /** Check whether the current selection is part of a report */
  public boolean currentIsReport() {
	Component c=getSelectedComponent();
	if (c instanceof MailComposer) return false;
	else if (c instanceof ExternalReport) return true;
	try {
		c=getRight().getSelectedComponent();
		if (c instanceof MailComposer) return false;
		else if (c instanceof ExternalReport) return true;
  	} catch(Exception e) {
  		return false;
	}
  	return false;
	}

  /** Check whether the current selection is part of a mail */
  public boolean currentIsMail() {
	if (getSelectedComponent() instanceof MailComposer) return true;
	try {
		if (getRight().getSelectedComponent() instanceof MailComposer) return true;
  	} catch(Exception e) {
  		return false;
	}
  	return false;
	}

  /** Check whether the current selection is an image */
  public boolean currentIsImage() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return false;
    TvObject[] tvo=splash.getSelection();
    if (tvo==null || tvo.length!=1) return false;
    DataFile df;
    for (int i=0; i<tvo.length; i++) {
        if (tvo[i] instanceof Tv) {
        	df=((Tv)tvo[i]).getDataFile();
        	if (df!=null && df instanceof TextFile) return false;
        }
      }
    return true;
	}

  /** If the mouse is to be used draw etc (not pan)<br> Set the default when not dragging at all */
  public void setDragMode(int mode) {
  	setDragMode(mode,"Point");
  }

  /** If the mouse is to be used draw etc (not pan)<br> Set the default when not dragging at all<br>
   * The mode is passed on to all the pages */
  public void setDragMode(int mode,String type) {
  	dragMode=mode;
  	if (type!=null) annoType=type;
  	try {
		int i=0;
		Component c;
		// Every tab is told; getComponentAt gives null past the last tab.
		do {
			c=getComponentAt(i++);
			if (c instanceof SplashPage) {
				((SplashPage)c).setDragMode(mode,type);
			} else if (c instanceof ProtocolManager) {
				((ProtocolManager)c).setDragMode(mode,type);
			} else if (c instanceof MailContentViewer) {
				((MailContentViewer)c).getSplash().setDragMode(mode,type);
			} else if (c instanceof StudyReviewer) {
				((StudyReviewer)c).setDragMode(mode,type);
			}
		} while(i<getTabCount());
	} catch (Exception e) {}
  }

  /** Check what is the current mode */
  public int getDragMode() {
  	return dragMode;
  	}

  /** Get default annotation type */
  public String getDragType() {
  	return annoType;
  	}

  /** Try to set the user preferred layout */
  public void setPreferredLayout(String s) {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
    splash.screenFormat(s);
  	}

  /**
   * Ask a SplashPage to lay itself out to the given image matrix
   */
  public void setPreferredMatrix(String s) {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
  	splash.setImageMatrix(s);
  }

  /** Apply a zoom factor to the screen or current selection */
  public void doZoom(double factor) {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
	setDragMode(2,null);
    splash.doZoom(factor);
  	}

  /** Apply a rotate to the current selection */
  public void doRotate(double degrees) {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
    splash.doRotate(degrees);
  	}

  /** Apply a mirror to the current selection */
  public void doMirror(int flip) {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
    splash.doMirror(flip);
  	}

  /** Set the window preset */
  public void setWindowPreset(WindowPreset preset) {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
    splash.setWindowPreset(preset);
  	}

  /** Ask for a tiny preset editor to be displayed */
  public void startPresetEditor() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
    splash.startPresetEditor();
  	}

  /**
   * Compatible with sendTo for making a DataFile showable
   */
  public void addDerivedImage(DicomFile newData) {
    addDerivedImage(newData, "Scanned");
  	}
  /**
   * Compatible with sendTo for making a DataFile showable
   */
  public void addDerivedImage(DataFile newData, String optionalListModelProviderName) {
    SplashPage newSplash=new SplashPage();
    newSplash.addSendToListener(this);
    addTab(NCaseUI.getTranslation(optionalListModelProviderName),NCaseUI.getIcon("status/ok.gif"),newSplash);
    int cn=indexOfComponent((javax.swing.JComponent)newSplash);
    setBackgroundAt(cn,NCaseUI.getColor("Splash.backgroundColor",new java.awt.Color(0xa5b5f3)));
    javax.swing.JPopupMenu m=createSplashMenu(newSplash);
    newSplash.addDisplayPageListener(this);
    setMenu(newSplash,m);
    java.util.Vector v=new java.util.Vector();
    v.addElement(newData);
    newSplash.setDataSet(v,true);
    setSelectedIndex(cn);
  	}

	/** Get the current selected SplashPage or ProtocolManager or MailContentViewer */
	public SplashPage getCurrentSplash() {
		Component tab=getSelectedComponent();
	  	if (tab instanceof SplashPage) {
			return (SplashPage)tab;
		  	} else if (tab instanceof ProtocolManager) {
			return ((ProtocolManager)tab).getCurrentSplash();
		  	} else if (tab instanceof MailContentViewer) {
			return ((MailContentViewer)tab).getSplash();
		  	} else if (tab instanceof StudyReviewer) {
			return ((StudyReviewer)tab).getSplash();
		}
		// If the selected tab has no splash, the right pane is tried, then the left.
		tab=getRight().getSelectedComponent();
	  	if (tab instanceof SplashPage) {
			return (SplashPage)tab;
		  	} else if (tab instanceof ProtocolManager) {
			return ((ProtocolManager)tab).getCurrentSplash();
		  	} else if (tab instanceof MailContentViewer) {
			return ((MailContentViewer)tab).getSplash();
		  	} else if (tab instanceof StudyReviewer) {
			return ((StudyReviewer)tab).getSplash();
		}
		tab=getLeft().getSelectedComponent();
	  	if (tab instanceof SplashPage) {
			return (SplashPage)tab;
		  	} else if (tab instanceof ProtocolManager) {
			return ((ProtocolManager)tab).getCurrentSplash();
		  	} else if (tab instanceof MailContentViewer) {
			return ((MailContentViewer)tab).getSplash();
		  	} else if (tab instanceof StudyReviewer) {
			return ((StudyReviewer)tab).getSplash();
		  	}
		return null;
		}

	/** Get the current selected Chosen Subset or Mail Composer or External Report */
	private Component getCurrentReport() {
		Component tab=getSelectedComponent();
	  	if (tab instanceof MailComposer || tab instanceof ChosenSubset || tab instanceof ExternalReport)
		return tab;
		tab=getRight().getSelectedComponent();
	  if (tab instanceof MailComposer || tab instanceof ChosenSubset || tab instanceof ExternalReport)
		return tab;
		tab=getLeft().getSelectedComponent();
	  if (tab instanceof MailComposer || tab instanceof ChosenSubset || tab instanceof ExternalReport)
		return tab;
		return null;
		}

  private TvSet getTvSetFor(TvObject in) {
  	return (TvSet)SwingUtilities.getAncestorOfClass(TvSet.class,in);
  	}

  /** Close the current splash, mail or report */
  public void closeCurrentClosable() {
	Component div=getSelectedComponent();
	if (div instanceof Disposable) {
	 	int ndx=indexOfComponent((javax.swing.JComponent)div);
	 	((Disposable)div).dispose();
		removeTabAt(ndx);
		removeMenu(div);
		NCaseUI.reportMemory("Dispose Tab");
  		if (listener!=null) listener.actionPerformed(new java.awt.event.ActionEvent(this,java.awt.event.ActionEvent.ACTION_PERFORMED,"tabdeleted"));
	}
}

  /** Close all the tabs, mail or report or splash */
  public void closeAll() {
  	Component div;
	for (int ndx=getTabCount()-1; ndx>=0; ndx--) {
		div=getComponentAt(ndx);
		if (div instanceof SplashPage) {
			((SplashPage)div).dispose();
			removeTabAt(ndx);
		} else if (div instanceof ProtocolManager) {
			((ProtocolManager)div).dispose();
			removeTabAt(ndx);
		} else if (div instanceof StudyReviewer) {
			((StudyReviewer)div).dispose();
			removeTabAt(ndx);
		} else if (div instanceof ChosenSubset) {
			((ChosenSubset)div).dispose();
			removeTabAt(ndx);
		} else if (div instanceof ExternalReport) {
			((ExternalReport)div).dispose();
			removeTabAt(ndx);
		} else if (div instanceof MailComposer) {
			((MailComposer)div).dispose();
			removeTabAt(ndx);
		}
	 }
		NCaseUI.reportMemory("Close All");
}

  /**
   * Show or hide the workflow tasks tab
   */
  public void showWorkflow(boolean enable,ActionListener listener) {
  	if (enable) {
  		if (workFlowHelper==null) {
  		  	workFlowHelper=new Shortcuts();
  		  	if (diaryFilter!=null) workFlowHelper.setDiaryFilter(diaryFilter);
		  	workFlowHelper.addDisplayPageListener(this);
			if (listener!=null) workFlowHelper.addSystemListener(listener);
			if (diaryViewListener!=null) workFlowHelper.setDiaryViewListener(diaryViewListener);
			Thumbnail th=new Thumbnail(NCaseUI.getIcon("schedule.gif"));
			th.setPreferredSize(new java.awt.Dimension(tabIconSize,tabIconSize));
			// The tasks tab is always inserted first, and index 0 is selected below.
			insertTab(NCaseUI.getTranslation("Tasks"),th,workFlowHelper,0);
  		} else {
  			workFlowHelper.home();
  		}
  		setSelectedIndex(0);
  	} else if (workFlowHelper!=null) {
  		int workflowIndex=indexOfComponent(workFlowHelper);
  		if (workflowIndex>=0) removeTabAt(workflowIndex);
  		workFlowHelper=null;
  	}
  }

		/** Implements the ListModelProvider interface */
		public QueryListModel provideModel(String name,boolean asEmpty) {
			if (queryResults!=null) return queryResults.findModel(name);
			return null;
		}

	/** Add the given find results as a tab */
	public void addFindResults(QueryResultsStep newResults,java.awt.Color c,Icon icon,String title) {
		findResults=newResults;
		addTab(NCaseUI.getTranslation(title)+"...",icon,findResults);
		int ndx=indexOfComponent(findResults);
		setBackgroundAt(ndx,c);
	    setSelectedIndex(ndx);
	}

	/** Remove the tab if it holds the current find results */
	public void removeFindResults(QueryResultsStep newResults) {
		if (newResults!=null && findResults==newResults) {
			int ndx=indexOfComponent(newResults);
			if (ndx>=0) removeTabAt(ndx);
		}
	}

	/**
	 * Handle the dynamic menu for Pegasys Native Transfers
	 */
	public javax.swing.JMenu getSendToMenu(Object filer,DataFile[] df) {
		if (df==null || df.length<1) return null;
		boolean gotMenuItem=false;
		TvMenu menu=new TvMenu("Send to","reported.gif",this,null,0,0);
		javax.swing.JMenuItem item;
		if (filesAreOriginallyAdac(df) && dataSourceSupportsFTP(df)) {
			// gather the IPs and MIDs
			gotMenuItem=true;
			item=menu.makeItem(this,null,null,"Adac","Pegasys..","send","adac.gif");
			item.putClientProperty("FetchIP",getSourceIP(df[0]));
			item.putClientProperty("FetchIDS",getMediaIDs(df));
			menu.add(item);
		}
		if (gotMenuItem) return menu;
		return null;
	}

	private boolean filesAreOriginallyAdac(DataFile[] df) {
		String s;
		for (int i=0; i<df.length; i++) {
			// Every file must be DICOM and carry a non-blank value at this tag. A single file that
			// fails means no Pegasys entry.
			if (!(df[i] instanceof DicomFile)) return false;
			s=df[i].getString("[0x0088][0x0130]");
			if (s==null || s.trim().length()<1) return false;
		}
		return true;
	}

	private boolean dataSourceSupportsFTP(DataFile[] df) {
		String server=null;
		// Every file must come from the same remote server. A local or unparsable source URL rules
		// out the transfer.
		for (int i=0; i<df.length; i++) {
			try {
				DicomURL u=new DicomURL(df[i].getString("Source.url"));
				if (!u.isRemote()) return false;
				if (i==0) server=u.getServer();
				else if (!server.equals(u.getServer())) return false;
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	private String[] getMediaIDs(DataFile[] df) {
		String[] ids=new String[df.length];
		for (int i=0; i<ids.length; i++) ids[i]=df[i].getString("[0x0088][0x0130]");
		return ids;
	}

	private String getSourceIP(DataFile df) {
		try {
			DicomURL u=new DicomURL(df.getString("Source.url"));
			return u.getServer();
		} catch (Exception e) {
			// A source URL that cannot be parsed falls back to the local host.
			return "127.0.0.1";
		}
	}

	private void doAdacNativeTransfer(String server,String[] mids) {
		// get a dialogue to get a login and passwd
		pwd=new PasswordDialogue(ncase.util.NCaseUI.getParentFrame(this),"FTP access required to "+server);
		pwd.setUserName(NCaseUI.getString("Adac.srcUser","admin"));
		pwd.setPassword(adacPassword!=null?adacPassword:NCaseUI.getString("Adac.srcPW",""));
		boolean blocked=true;
		// The login is asked for again while the transfer reports that the source login failed.
		// Closing the password dialog from elsewhere makes pwd null, and that ends the loop.
		while (blocked) {
			if (pwd==null) return;
			java.awt.Dimension d=pwd.getSize();
			java.awt.Dimension parentD=this.getSize();
			Point p=new Point(0,0);
			SwingUtilities.convertPointToScreen(p,this);
			pwd.setLocation(p.x+(parentD.width-d.width)/2,p.y+(parentD.height-d.height)/2);
			pwd.setHeader(server);
			pwd.setPrompt("ADAC Native Archive");
			pwd.setVisible(true);
			if (pwd==null || pwd.getUserName()==null) return;

			// note first that we do the login on the src server!
			String pass=new String(pwd.getPassword());
			String user=pwd.getUserName();
			NCaseUI.addProperty("Adac.srcUser",user);
			// The password is kept only in this field. Only the user name is written to the saved
			// properties.
			adacPassword=pass;
			// remember the login
			try {
				NCaseUI.saveLocalProps();
			} catch (Exception e) {}
			// do a transfer
			atd=new AdacTransferDialogue(ncase.util.NCaseUI.getParentFrame(this),server,user,pass,mids);
			pwd.dispose();
			pwd=null;
			d=atd.getSize();
			atd.setLocation(p.x+(parentD.width-d.width)/2,p.y+(parentD.height-d.height)/2);
			atd.setVisible(true);
			blocked=atd.srcLoginFailed();
			atd.dispose();
			atd=null;
			if (blocked) {
				pwd=new PasswordDialogue(ncase.util.NCaseUI.getParentFrame(this),"FTP access required to "+server);
				pwd.setUserName(user);
				pwd.setPassword("");
			}
			}
	}

	public void setLocalDBVisible(boolean flag) {
		if (query!=null) query.enableLocalDB(flag);
	}

	public void showDataSources(boolean flag) {
		if (query!=null) query.showDataSources(flag);
	}

	/** Close any open dialog */
	public void collapseDialog() {
		if (pwd!=null) {
			pwd.setVisible(false);
			pwd.dispose();
			pwd=null;
		}
		if (atd!=null) {
			atd.setVisible(false);
			atd.dispose();
			atd=null;
		}
		if (dpd!=null) {
			dpd.setVisible(false);
			dpd.dispose();
			dpd=null;
		}
	}

	/** Tells query to turn ^ to * when used alone */
	public void setAutoWildcardNames(boolean on) {
		if (query!=null) {
			query.setAutoWildcardNames(on);
		}
	}

	/**
	 * Find the tab index of a component that may be nested inside a tab's container
	 */
	protected int getIndexOfContainedComponent(javax.swing.JComponent c) {
		int ndx=-1;
		// Climbs the parents until a tab holds the component. It returns -1 if it reaches this
		// selector or a parent that is not a JComponent.
		while (c!=null && (ndx=indexOfComponent(c))<0 && c!=this) {
			Container div=c.getParent();
			if (div instanceof javax.swing.JComponent) {
				c=(javax.swing.JComponent)div;
				continue;
			}
			c=null;
		}
		return ndx;
	}

	/**
	 * Get clones of all the current list models
	 */
	public QueryListModel[] getConnectionModels() {
		if (queryResults!=null) return queryResults.getClonedModels();
		return null;
	}

	/** Check whether the current splash is showing a subset selection */
	public boolean isShowingSubsetSelection() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return false;
		return splash.isShowingSubsetSelection();
	}

  /** save the chosen subset of the current splash */
  public void saveChosenSubset() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
	ChosenSubset s=new ChosenSubset();
	s.addKeyObjectListener(this);
	s.doSave(splash);
	splash.clearSubset();
	s.dispose();
  }

  /** save the current screen as a subset */
  public void saveScreenAsSubset() {
  	SplashPage splash=getCurrentSplash();
  	if (splash==null) return;
	ChosenSubset s=new ChosenSubset();
	s.addKeyObjectListener(this);
	s.doSave(splash,true);
	splash.clearSubset();
	s.dispose();
  }

	/** KeyObjectListener implementation: send the stored key objects to the configured destination */
	public void keyObjectsSelected(Object from,DataFile[] keyObjects) {
  	String dst=NCaseUI.getString("ChosenSubset.path","$DEFAULT_PACS");
	if (null!=copier) {
		// Closes the subset tab the same way a finished report is closed.
		pageRemoved(getCurrentReport()); // treat it just like a report
		copier.setVisible(true);
		for (int i=0; i<keyObjects.length; i++) {
			copier.schedule(keyObjects[i],dst);
		}
	}
	}

	/** get notification that the report has been stored */
	public void reportCompleted(Object from,String dstURL,StructuredReport report,boolean autoOutgoing) {
	  	pageRemoved(getCurrentReport()); // treat it just like a report splash
	  	if (autoOutgoing) {
		  	// A CPD report is stored under the local study root. Any other report with no
		  	// destination goes to $DEFAULT_PACS.
		  	if ("CPD".equals(report.getString("[0x300e][0x0002]",""))) {
		  		// CPD reports go to the local CPD list
	  			dstURL="file:/"+NCaseUI.getLocalStudyRoot()+"/CPD/PJ_SCU";
		  	} else if (null==dstURL || "".equals(dstURL)) dstURL="$DEFAULT_PACS";
		}
	  	if (NCaseUI.getBoolean("Report.autoShowCompleted")) addDerivedImage(report,"Report");
	  	if (autoOutgoing && null!=copier) {
			copier.setVisible(true);
			copier.schedule(report,dstURL);
	  	}
	}

	/** For some operations, we need to know that a single study has been selected */
	public boolean isSingleStudySelected() {
		TreePath[] l=queryResults.getTree().getSelectionPaths();
		if (l!=null && l.length==1) {
			Object o=l[0].getLastPathComponent();
			if (!(o instanceof PatientTreeNode)) return false;
			QueryListModel j=((PatientTreeNode)o).getListModel();
			if (j instanceof DicomStudyList) return true;
		}
		return false;
	}
		/**
		 * Get the current SplashPage if it is showing and contains the given point
		 */
		public ncase.swing.SplashPage getSplashAt(int x,int y) {
			SplashPage splash=getCurrentSplash();
			if (splash==null) return null;
			if (!splash.isShowing()) return null;
			if (!splash.getBounds().contains(x,y)) return null;
			return splash;
		}

	/** KeyListener interface implementation - not used */
	public void keyTyped(KeyEvent e) { }
	/** KeyListener interface implementation - not used */
	public void keyPressed(KeyEvent e) { }
	/** KeyListener interface implementation: Ctrl+F opens the query */
	public void keyReleased(KeyEvent e) {
		int mod=e.getModifiers();
		int code=e.getKeyCode();
      	// Both the old and the extended control flags are tested, so a Ctrl press is caught
      	// whichever form getModifiers reports.
      	if ((mod&(InputEvent.CTRL_DOWN_MASK|InputEvent.CTRL_MASK))!=0) {
      		if (code==KeyEvent.VK_F || code=='f') {
				int queryIndex=indexOfComponent(query);
				if (queryIndex>=0) {
					if (NCaseUI.getBoolean("Find.usePopup")) addUserFilter();
					else setSelectedIndex(queryIndex);
				}
				else addUserFilter();
			}
		}
	}

	/** Find the AlertService containing the component */
	public AlertService getAlertService(Component c) {
		while (c!=null) {
			if (c instanceof AlertService) return (AlertService)c;
			c=c.getParent();
		}
		return null;
	  }

	/**
	 * Implements a TransferListener: refresh the query of the list that received the transfer
	 */
	public void transferDone(Object caller,QueryListModel m) {
		if (query!=null) query.refreshQuery(m);
	}

	/** Set the diary scale */
	public void setDiaryPixelsPerMin(int min) {
		// Only scales of 1, 2 and 4 pixels per minute are accepted. Other values are logged and
		// ignored.
		if (min!=1 && min!=2 && min!=4) {
			NCaseUI.trace("StudySelector","setDiaryPixelsPerMin:diary scale is not supported="+min,3);
			return;
			}
	  	if (workFlowHelper!=null && getSelectedComponent() instanceof Shortcuts) {workFlowHelper.setDiaryPixelsPerMin(min); return;}
		if (queryResults!=null) queryResults.setDiaryPixelsPerMin(min);
	}

	/**
	 * When we don't know the viewer series through usage preference properties<br>
	 * we give the user the option to select some now and remember that for next time
	 */
	private java.util.Vector getViewerSeriesPrefs(String plugin,String title,String instructions,Thumbnail thumbnail,ListFields f,java.util.Vector allSeries,String[] mandatoryMods,String[] optionalMods) {
		java.util.Vector list;
		SeriesChooser sc=new SeriesChooser(NCaseUI.getParentFrame(this),title,instructions,thumbnail,f,allSeries);
		sc.setMandatoryModality(mandatoryMods);
		sc.setOptionalModality(optionalMods);
		sc.setVisible(true);

		list=sc.getSelection();
		boolean saveStatedSeries=sc.getDontAskAgain();

		sc.dispose();
		// Nothing chosen means nothing to remember.
		if (list.size()<=0) return list;
		if (saveStatedSeries) {
			String modality;
			String desc;
			String key;
			for (int loop=0; loop<list.size(); loop++) {
				String uid=(String)list.elementAt(loop);
				desc=f.getFieldValue(uid,"Series Description");
				modality=f.getFieldValue(uid,"Modality");
				if (desc!=null && desc.trim().length()>0 && modality!=null && modality.trim().length()>0) {
					key=plugin+"."+modality+".description";
					addViewerProperty(key,desc);
				} else System.out.println("StudySelector cannot save settings for the "+plugin+" Viewer as the Serie does not contain sufficient data("+modality+","+desc+")");
			}
			// save the updated property settings
			try {
				NCaseUI.saveLocalProps();
			} catch (Exception e) {
				NCaseUI.trace("StudySelector","getViewerSeriesPrefs Failed to save preferences:"+e,3);
			}
		}
		return list;
	}

	private void addViewerProperty(String key,String description) {
		int index=0;
		String s;
		// Appends the description at the first free index and does nothing if it is already
		// stored.
		do {
			s=NCaseUI.getString(key+"["+index+"]");
			if (s==null) {
				NCaseUI.addProperty(key+"["+index+"]",description);
				return;
			} else if (s.equals(description)) return;
			index++;
		} while (true);
	}

	public java.util.Vector getSelectedDetails() {
		java.util.Vector items=null;
		Component comp=getComponentAt(getSelectedIndex());
		if (comp instanceof Shortcuts) {
			Hdr h=((Shortcuts)comp).getPatientFilter();
			if (h!=null) {
				items=new java.util.Vector();
				items.addElement(h);
			}
		} else if (comp instanceof QueryResultsStep) {
			items=((QueryResultsStep)comp).getSelectedDetails();
		}
		return items;
	}

	public void updateUILocale() {
		int ndx;
		if (workFlowHelper!=null) {
			ndx=indexOfComponent(workFlowHelper);
  			if (ndx>=0) {
				workFlowHelper.updateUILocale();
		  		setTitleAt(ndx,workFlowHelper.getShortcutTitle());
			}
		}
		if (query!=null) {
			ndx=indexOfComponent(query);
			if (ndx>=0) {
			  	String s=NCaseUI.getString("Query.tabTitle","Query");
				setTitleAt(ndx,NCaseUI.getTranslation(s)+"...");
				query.updateUILocale();
			}
		}
		if (queryResults!=null) {
			ndx=indexOfComponent(queryResults);
			if (ndx>=0) {
				String title=queryResultsTitle;
				if (title==null) title=NCaseUI.getString("PatientTree.tabTitle","Patients");
		  		setTitleAt(ndx,NCaseUI.getTranslation(title)+"...");
				resetQueryPages();
				query.submitQueries(queryResults);
			}
		}
	}

	/**
	 * Passes the loaded files on to a ProtocolManager and reports the loading progress
	 */
	class ProtocolLoader implements DataFileListener,Runnable {
		protected Protocol p;
		protected ProtocolManager manager;
		protected DataFile[] files;
		ProtocolLoader(ProtocolManager m,Protocol p) {
			this.p=p;
			manager=m;
		}
		public void dataUpdate(DataFileEvent e) {
			// Ids 5, 10 and 9 are ignored, and so is every id other than 0. Only id 0 carries
			// progress or the finished file list.
			if (e.eventId==5) return;
			if (e.eventId==10) return;
			if (e.eventId==9) return;
			if (e.eventId!=0) return;

			ProgressInfo progress=null;
			if (e.data instanceof ProgressInfo) progress=(ProgressInfo)e.data;
			// put out a popup giving them feedback
			AlertService alertService=getAlertService(manager);
			if (alertService!=null && e.percentThru<100) {
				int percentThru=e.percentThru;
				if (e.totalImages>0) {
					// multi image case
					percentThru=(e.imagen-1)*100/e.totalImages+e.percentThru/e.totalImages;
				}
				if (progress!=null) {
					if (progress.isSeriesOp) {
						// pad the display so that we count a complete image even if we have the early percents coming in
						int seriesPercent=(progress.seriesNumber-1)*100/progress.numberOfSeries+percentThru/progress.numberOfSeries;
						alertService.setAlertPercent(manager,"Loading Series "+progress.seriesNumber+" of "+progress.numberOfSeries+" Image "+e.imagen+"/"+e.totalImages,seriesPercent);
					} else {
						// pad the display so that we count a complete image even if we have the early percents coming in
						if (progress.numberOfImages>1) {
							percentThru=percentThru/progress.numberOfImages+(progress.imageNumber-1)*100/progress.numberOfImages;
						}
						alertService.setAlertPercent(manager,"Loading Image "+progress.imageNumber+" of "+progress.numberOfImages,percentThru);
					}
				} else alertService.setAlertPercent(manager,"Loading "+e.imagen+" of "+e.totalImages,percentThru);
			} else if (alertService!=null) alertService.alertDone(manager);

			// Progress events stop here. Only a Vector payload is the loaded file set.
			if (!(e.data instanceof Vector)) return;

			Vector v=((Vector)e.data);
			int i=0;
			files=new DataFile[v.size()];
			for (; i<files.length; i++) files[i]=(DataFile)v.elementAt(i);
			if (alertService!=null) alertService.alertDone(manager);

			// The files are handed to the ProtocolManager on the event dispatch thread, because
			// the listener may be called from the loader's thread.
			SwingUtilities.invokeLater(this);
		}
		public void run() {
			// This renames whichever thread runs it, which after invokeLater is the event dispatch
			// thread.
			Thread.currentThread().setName("StudySelector-protocol loader");
			manager.setDataFiles(files);
		}
	}

	/**
	 * Loads the received files into a ContentRenderer on its own thread,
	 * cleaning up if it runs out of memory
	 */
	static class SplashLoader extends Thread implements DataFileListener {
		protected ContentRenderer page;
		protected Vector files;
		private final StudySelector studySelector;
		SplashLoader(StudySelector studySelector,ContentRenderer page) {
			// The thread runs inside a LoadMonitor group, so an OutOfMemoryError thrown by run()
			// reaches LoadMonitor.uncaughtException, which calls cleanUpAfterCrash on this loader.
			super(new LoadMonitor(studySelector),"StudySelector-splash loader");
			this.studySelector=studySelector;
			this.page=page;
		}

		public void dataUpdate(DataFileEvent e) {
			// Event id 5 goes straight to the page and never starts the load thread, even when it
			// carries data.
			if (e.eventId==5) {
				page.dataUpdate(e);
				return;
			}
			if (e.data instanceof Vector) {
				files=(Vector)e.data;
				// Starts this thread on the first Vector event. Thread.start throws
				// IllegalThreadStateException if a second Vector event arrives for the same
				// loader, so one loader serves one load.
				this.start();
			} else {
				// tell the splashpage
				page.dataUpdate(e);
			}
		}
		public void run() {
			try {
				page.setDataSet(files);
			} catch(Exception e) {
				e.printStackTrace();
				NCaseUI.trace("StudySelector.SplashLoader","setDataSet:"+e+"<"+files+" for "+page+">",2);
			}
			// Dropping the files and page after the load lets them be collected while the tab
			// lives on.
			files=null;
			page=null;
		}
		/**
		 * Called after an OutOfMemoryError. It disposes every loaded file, closes the page's tab
		 * and shows a warning. Any failure while freeing the files is ignored so the tab is still
		 * removed.
		 */
		public void cleanUpAfterCrash() {
			try {
				for (int i=0; i<files.size(); i++) ((DataFile)files.elementAt(i)).dispose();
				files.clear();
			} catch (Exception e) {}
			files=null;
			for (int i=0; i<studySelector.getTabCount(); i++) {
				if (studySelector.getComponentAt(i)==page) {
					// Sends a 100 percent event before the tab goes, so the page can end any
					// progress it is showing.
					page.dataUpdate(new DataFileEvent(this,null,100,1));
					studySelector.removeTabAt(i);
					break;
				}
			}
			try {
				page.dispose();
			} catch (Exception e) {}
			JOptionPane.showMessageDialog(null,"there is insufficient memory to display\nthis image.","Some Errors Occured",JOptionPane.WARNING_MESSAGE);
			page=null;
		}
	}

	static class LoadMonitor extends ThreadGroup {
		private final StudySelector studySelector;

		public LoadMonitor(final StudySelector studySelector) {
			super("StudySelector-LoadMonitor");
			this.studySelector=studySelector;
		}

		public void uncaughtException(Thread thread,Throwable e) {
			// Only an out-of-memory failure in a SplashLoader is tidied up. Other errors are only
			// printed.
			if (e instanceof OutOfMemoryError) {
				// let's tidy up
				if (thread instanceof SplashLoader) {
					System.out.println("StudySelector - Insufficient Memory");
					((SplashLoader)thread).cleanUpAfterCrash();
					NCaseUI.reportMemory("StudySelector cleanup");
				}
			} else {
				System.out.println("StudySelector - uncaught exception:"+e);
			}
		}
	}
}
