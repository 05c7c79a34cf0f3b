/*
 * Builds a cardiac perfusion report pane. Each section is registered under a named key with
 * addField, the demographics and report form are placed in one tab container and the short and
 * long axis diagrams in another, and both containers and a splash page section are set into
 * quadrants of the pane. The constructor has to finish before setDataSet, which relies on the
 * splash and demographics sections it creates. setDataSet sends the whole dataset to the splash
 * page and fills the demographics and the registered fields from the first element's map only when
 * the dataset holds a single study.
 */
package reporting.reports.cardiac;

import com.jaltetia.client.report.swing.DemographicsInput;
import com.jaltetia.client.report.swing.ReportPane;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingConstants;

import ncase.swing.SplashPage;
import ncase.util.Study;

import reporting.reports.cardiac.sections.CardiacPerfusionReportSection;
import reporting.reports.cardiac.sections.LongAxisPerfusionDiagrams;
import reporting.reports.cardiac.sections.ShortAxisPerfusionDiagrams;
import reporting.reports.templated.TemplatedReport;
import reporting.swing.SplashPageReportSection;
import reporting.swing.TabbedReportSection;

public class CardiacPerfusionReport extends ReportPane {
	
	public static final String REPORT = "REPORT";

	public static final String DEMOGRAPHICS = "DEMOGRAPHICS";

	public static final String SHORT_AXIS_PERFUSION_DIAGRAMS = "SHORT_AXIS_PERFUSION_DIAGRAMS";

	public static final String LONG_AXIS_PERFUSION_DIAGRAMS = "LONG_AXIS_PERFUSION_DIAGRAMS";
	
	private TabbedReportSection mFormTabs = new TabbedReportSection();
	/**
	 * Second tab container, placed in quadrant 3, switching between the short and long axis
	 * diagram sections.
	 */
	private TabbedReportSection mDiagramTabs = new TabbedReportSection();
	private ShortAxisPerfusionDiagrams mSADiagrams = new ShortAxisPerfusionDiagrams();
	private LongAxisPerfusionDiagrams mLADiagrams;
	private DemographicsInput mDemo;
	private CardiacPerfusionReportSection mReport;
	private SplashPageReportSection mSplash;
	
	public CardiacPerfusionReport(Vector dataset) {
		// this() runs first so the sections exist before setDataSet uses mSplash and mDemo;
		// calling setDataSet earlier would hit null fields.
		this();
		setDataSet(dataset);
	}
	
	public CardiacPerfusionReport() {		
		// the study's keys, filled by setDataSet as in a templated report
		for (int i = 0; i < TemplatedReport.REQUIRED_KEYS.length; i++) addField(TemplatedReport.REQUIRED_KEYS[i], "");
		// mSADiagrams is built at field initialisation, so it exists before its addField.
		addField(SHORT_AXIS_PERFUSION_DIAGRAMS, mSADiagrams);
		
		// Unlike mSADiagrams, this section is only built here, so this assignment must stay above
		// its addField call.
		mLADiagrams = new LongAxisPerfusionDiagrams();
		addField(LONG_AXIS_PERFUSION_DIAGRAMS, mLADiagrams);
		
		//patient demographics
		mDemo = new DemographicsInput();
		addField(DEMOGRAPHICS, mDemo);
		
		//the report section
		mReport = new CardiacPerfusionReportSection();
		addField(REPORT, mReport);

		//the splash page section
		mSplash = new SplashPageReportSection();
		
		//and lastly tab them together
		mFormTabs.addTab("Patient Details", mDemo);
		mFormTabs.addTab("ReportPane", mReport);
		
		// Both diagram sections are registered as fields above and also shown here as tabs, so one
		// object serves both roles.
		mDiagramTabs.addTab("Short Axis Details", mSADiagrams);
		mDiagramTabs.addTab("Long Axis Details", mLADiagrams);
		
		//set them up as matchstick
		setNorthWeightX(30);
		setSouthWeightX(30);
		
		//now place them in the appropriate quadrants
		mFormTabs.setSectionSize(2);
		mDiagramTabs.setSectionSize(1);
		mDiagramTabs.setSectionOrientation(SwingConstants.VERTICAL);
		
		mSplash.setSectionSize(2);
		
		//quadrants: 0 north west, 1 south west, 3 south east
		add(mFormTabs, 0);
		add(mSplash, 1);
		add(mDiagramTabs, 3);
	}
	
	/**
	 * @see com.jaltetia.client.report.swing.ReportPane#getReportSplash()
	 */
	public SplashPage getReportSplash() {
		return mSplash.getSplash();
	}
	
	/* (non-Javadoc)
	 * @see com.jaltetia.client.report.swing.ReportPane#setDataSet(java.util.Vector)
	 */
	public void setDataSet(Vector dataset) {
		mSplash.getSplash().setDataSet(dataset);
		// Only a single-study dataset fills the demographics and fields; with several studies or
		// none, only the splash page receives data. The first element is cast to Map and must be
		// one.
		if (Study.isOneStudy(dataset)) {
			mDemo.setValues((Map) dataset.firstElement());
			setValues((Map) dataset.firstElement());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.jaltetia.client.report.swing.ReportPane#print(java.awt.Graphics, java.awt.print.PageFormat, int)
	 */
	public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
		return 0;
	}

	
	/* (non-Javadoc)
	 * @see com.jaltetia.client.report.Report#addValidReportListener(java.beans.PropertyChangeListener)
	 */
	public void addValidReportListener(PropertyChangeListener l) {
	}

	
	/* (non-Javadoc)
	 * @see com.jaltetia.client.report.Report#isValidReport()
	 */
	public boolean isValidReport() {
		return true;
	}	
}
