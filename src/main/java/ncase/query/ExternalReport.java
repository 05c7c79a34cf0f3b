/*
 * Wraps a report component in a panel so that it can act as a splash page and ContentRenderer.
 * setParentSplash gathers the distinct objects from the Vector data of every page of the parent
 * splash, builds the report component once through getReportRenderer and adds it; doLayout
 * stretches it to fill the panel. setReportCompleteListener and setReportDestination must come
 * before setParentSplash, since their values are handed over only when the report is built. Most
 * renderer methods pass page 0 on to the parent splash or return fixed values.
 */
package ncase.query;

import com.lib.reporting.Reporting;
import com.jaltetia.client.report.Report;
import com.jaltetia.client.report.ReportCompleteListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.SplashPage;
import ncase.swing.TvContainer;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.Hdr;

import reporting.ReportFactory;
import reporting.reports.cardiac.CardiacMugaReport;
import reporting.reports.cardiac.CardiacPerfusionReport;

/**
 * ExternalReport.java contains layout for a report.Report implementation
 * to be used as a 'splash' page in explorertool
 */

public class ExternalReport extends JPanel implements DataFileListener, ContentRenderer, ActionListener, DisplayPageListener {
	/**
	 * Display page listeners without duplicates, cleared in dispose.
	 */
	private Vector listeners;
	
	private ReportCompleteListener ears;
	private ContentRenderer parentSplash;
	
	private JComponent pr;
	private String reportName=null;
	private String destUrl;
	
	/** construct a default perf * */
	public ExternalReport() {
		this(null);
	}
	
	/** construct the named report; null gives a default perf * */
	public ExternalReport(String reportName) {
		// Null layout: doLayout places the report child by hand at full size.
		setLayout(null);
		listeners=new Vector();
		this.reportName=reportName;		
	}
		
	public void doLayout() {
		Dimension d=getSize();
		
		if (pr != null)
			pr.setBounds(0,0,d.width,d.height);
	}
	
	public void dataLoaded(Component dataSrc) {
	}
	
	public void dataUpdated(Component dataSrc) {
	}
	
	public void pageRemoved(Component dataSrc) { }
	
	public void actionPerformed(ActionEvent ae) { }
	
	/**
	 * Walks up the parent chain to the nearest AlertService ancestor; null if there is none.
	 */
	public AlertService getAlertService() {
		Component c=this;
		while(c!=null) {
			if (c instanceof AlertService) break;
			c=c.getParent();
		}
		return (c==null) ? null : (AlertService)c;
	}
	
	public void dataUpdate(DataFileEvent dfe) {}
	
	
	public SplashPage getSplash() {
		// The parent must be a SplashPage, or the cast throws.
		return (SplashPage)parentSplash;
	}
	
	public SplashPage getReportSplash() {
		// Null for the cardiac reports, or before setParentSplash has built a report.
		if (pr instanceof Report) return ((Report)pr).getReportSplash();
		if (pr instanceof Reporting) return ((Reporting)pr).getReportSplash();
		return null;
	}
	
	public boolean isShowingData() {
		return true;
	}
	
	/**
	 * Tells the enclosing AlertService that this page is done, then drops the listeners and the
	 * report.
	 */
	public void dispose() {
		AlertService as=getAlertService();
		if (as!=null) as.alertDone(this);
		listeners.removeAllElements();
		pr=null;
	}
	
	/** implement the displayPageListener part of report */
	public void addDisplayPageListener(DisplayPageListener dp) {
		if (!listeners.contains(dp)) listeners.add(dp);
	}
	
	/** implement the contentRenderer part of report */
	public Component getRenderer() {
		return (Component)this;
	}
	
	public int getNumPages() {
		return 1;
	}
	
	/**
	 * Only page 0 has a header, taken from the parent splash.
	 */
	public Hdr getPageHeader(int index) {
		if (parentSplash !=null && index==0) {
			return parentSplash.getPageHeader(0);
		}
		return null;
	}
	
	public String getPageReport(int index, String strTypeHTML) {
		return null;
	}
	
	public void setParentReport(Object o) {}
	
	public Object getParentReport() {
		return parentSplash !=null ? parentSplash : this;
	}
	
	/**
	 * Parent must be non-null. Objects are deduplicated across pages: pages holding [a,b] and
	 * [b,c] give [a,b,c]; page data that is not a Vector is ignored.
	 */
	public void setParentSplash(ContentRenderer parent) {
		this.parentSplash =parent;
		Vector reportdataset=new Vector();
		int np=parentSplash.getNumPages();
		for (int n=0; n < np; n++) {
			Object o=parentSplash.getPageData(n);
			if (o instanceof Vector) {
				Vector df=(Vector)o;
				for (int op=0; op < df.size(); op++) {
					Object oo=df.elementAt(op);
					if (!reportdataset.contains(oo)) reportdataset.addElement(oo);
				}				
			}
		}		
		try {
			pr=getReportRenderer(reportdataset);
			add(pr);
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	protected JComponent getReportRenderer(Vector reportdataset) {	
		JComponent localr;
		
		// Returns the existing report, so each panel builds its report only once.
		if (pr!=null) return pr;
		// "muga", "perfusion" and "rtf" are built directly; any other name comes from
		// ReportFactory; a null name gives a perfusion report.
		if (reportName!=null) {
			if ("muga".equals(reportName)) localr=(JComponent)new CardiacMugaReport(reportdataset);
			else if ("perfusion".equals(reportName)) localr=(JComponent)new CardiacPerfusionReport(reportdataset);
			else if ("rtf".equals(reportName)) {
			    Reporting r=new Reporting(); 
			    r.setDataSet(reportdataset);
			    r.setReportCompleteListener(ears);
			    r.setReportDestination(destUrl);				
			    localr=(JComponent)r;
			}
			else {
			    Report r=ReportFactory.getInstance().getInstance(reportName); 
			    // Listener and destination are set before the data set is passed in.
			    r.setCompleteListener(ears);
			    r.setDestinationUrl(destUrl);
			    for (DataFile d : (Vector<DataFile>)reportdataset) {
				}
			    r.setDataSet(reportdataset);
			    localr=(JComponent)r;
			}
		}
		else {
			localr=(JComponent)new CardiacPerfusionReport(reportdataset);
		}
		return localr;
	}
	
	public ContentRenderer getContentRenderer() {
		return parentSplash;
	}
	
	public Object getPageImage(int index,boolean overlay,boolean ms, boolean g, boolean w, boolean sec,int cw, int ch) {
		if (parentSplash!=null && index == 0) {
			return parentSplash.getPageImage(0,overlay,ms,g,w,sec,cw,ch);
		}
		return null;
	}
	
	public Object getPageData(int index) {
		if (parentSplash!=null && index == 0) {
			return parentSplash.getPageData(0);
		}
		return null;
	}
	
	public Object getSelectedSubset(int index) {
		return null;
	}
	
	public Dimension getRenderedSize() {
		return getSize();
	}
	
	public void setDataSet(Vector v) {
		// Only tells the AlertService it is done; the vector itself is not stored.
		AlertService as=getAlertService();
		if (as!=null) as.alertDone(this);
		if (v==null || v.size() < 1) return;
	}
	
	public String getTitle(boolean detailed) {
		// "Perfusion.." is used when there is no parent splash.
		return parentSplash !=null ? parentSplash.getTitle(detailed) : "Perfusion..";
	}
	
	public void setTitle(String s) {
		if (parentSplash !=null) parentSplash.setTitle(s);
	}
	
	public boolean getIsOneStudy() {
		return (parentSplash !=null) ? parentSplash.getIsOneStudy() : false;
	}
	
	public TvContainer getTv() {
		return null;
	}
	
	public DataFile getTvData(int index) {
		return parentSplash!=null ? parentSplash.getTvData(index) : null;
	}
	
	public void setReportCompleteListener(ReportCompleteListener rcl) {
		// Must be set before setParentSplash; it is read only when the report is built.
		this.ears=rcl;
	}
	
	public void setReportDestination(String dest) {
		this.destUrl=dest;
	}
}
