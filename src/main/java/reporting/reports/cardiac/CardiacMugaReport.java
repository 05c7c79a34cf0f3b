/*
 * Builds a cardiac MUGA report pane. Each section is registered under a named key with addField,
 * the demographics and report form are grouped into tabs, and the tabs, a splash page section and
 * the LAO diagrams are placed into quadrants of the pane. The no-argument constructor must run
 * before setDataSet, since setDataSet uses the splash and demographics sections it creates.
 * setDataSet sends the whole dataset to the splash page and copies the first element's map into
 * the demographics and the registered fields only when the dataset holds one study. main loads one
 * DICOM file and shows the report in a frame.
 */
package reporting.reports.cardiac;

import com.jaltetia.client.report.swing.DemographicsForReporting;
import com.jaltetia.client.report.swing.ReportPane;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ncase.swing.SplashPage;
import ncase.util.DicomFile;
import ncase.util.Study;

import reporting.reports.cardiac.sections.CardiacMugaReportSection;
import reporting.reports.cardiac.sections.LAOMugaDiagrams;
import reporting.reports.templated.TemplatedReport;
import reporting.swing.SplashPageReportSection;
import reporting.swing.TabbedReportSection;

public class CardiacMugaReport extends ReportPane {

	private static final String REPORT = "REPORT";

	private static final String LAO_DIAGRAMS = "LAO_DIAGRAMS";

	private static final String DEMOGRAPHICS = "DEMOGRAPHICS";

	/**
	 * Tab container for quadrant 0; mDemo and mReport go into it and are also registered as
	 * fields, so the same objects are both displayed and keyed.
	 */
	private TabbedReportSection mFormTabs = new TabbedReportSection();
	private SplashPageReportSection mSplash;
	private DemographicsForReporting mDemo;
	private LAOMugaDiagrams mLAODiagrams = new LAOMugaDiagrams();
	private CardiacMugaReportSection mReport;


	public CardiacMugaReport(Vector dataset) {
		// this() runs first so mSplash and mDemo exist when setDataSet reaches them; reversing the
		// order would dereference null fields.
		this();
		setDataSet(dataset);
	}

	public CardiacMugaReport() {
		// the study's keys, filled by setDataSet as in a templated report
		for (int i = 0; i < TemplatedReport.REQUIRED_KEYS.length; i++) addField(TemplatedReport.REQUIRED_KEYS[i], "");
		// mLAODiagrams is created at field initialisation, so it is ready here, unlike the
		// sections constructed below.
		addField(LAO_DIAGRAMS, mLAODiagrams);

		//patient demographics
		mDemo = new DemographicsForReporting();
		addField(DEMOGRAPHICS, mDemo);

		//the report section
		mReport = new CardiacMugaReportSection();
		addField(REPORT, mReport);

		// the splash page section
		mSplash = new SplashPageReportSection();

		// and lastly tab them together
		mFormTabs.addTab("Patient Details", mDemo);
		mFormTabs.addTab("ReportPane", mReport);

		// set them up as matchstick
		setNorthWeightX(30);
		setSouthWeightX(30);

		// now place them in the appropriate quadrants
		mFormTabs.setSectionSize(2);
		mLAODiagrams.setSectionSize(1);
		mLAODiagrams.setSectionOrientation(SwingConstants.VERTICAL);

		mSplash.setSectionSize(2);

		// quadrants: 0 north west, 1 south west, 3 south east
		add(mFormTabs, 0);
		add(mSplash, 1);
		add(mLAODiagrams, 3);
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see com.jaltetia.client.report.swing.ReportPane#print(java.awt.Graphics,
	 *      java.awt.print.PageFormat, int)
	 */
	public int print(Graphics g, PageFormat pf, int page)
			throws PrinterException {
		return 0;
	}


	/**
	 * @see com.jaltetia.client.report.swing.ReportPane#getReportSplash()
	 */
	public SplashPage getReportSplash() {
		return mSplash.getSplash();
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see com.jaltetia.client.report.Report#toString()
	 */
	public String toString() {
		return null;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see com.jaltetia.client.report.swing.ReportPane#setDataSet(java.util.Vector)
	 */
	public void setDataSet(Vector dataset) {
		mSplash.getSplash().setDataSet(dataset);
		// Demographics and field values are copied only for a single-study dataset; with several
		// studies or none, only the splash page gets data. The first element is cast to Map, so it
		// must be one.
		if (Study.isOneStudy(dataset)) {
			mDemo.setValues((Map) dataset.firstElement());
			setValues((Map) dataset.firstElement());
		}
	}


	public void addValidReportListener(PropertyChangeListener listener) {
	}


	public boolean isValidReport() {
		return true;
	}


	public void setOrientation(int orientation) {
	}

	/**
	 * Test harness.
	 */
	public static void main(String[] args){
		String fileName = "cardiac.dcm";
		if(args.length > 0){
			fileName = args[0];
		}
		Object tmpObj = null;
		Vector dataset = new Vector();
		try {
			// A file that fails to load is only reported, leaving the dataset empty; the report
			// still opens, with the splash page given that empty dataset.
			tmpObj = new DicomFile(fileName);
			dataset.add(tmpObj);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		CardiacMugaReport r = new CardiacMugaReport(dataset);
		r.setValue("[0x0010][0x0010]", "jane Example");
		r.setValue("[0x0010][0x0040]", "M");

		JFrame f = new JFrame("CardiacMugaReport Test");
		// Closing the frame exits the JVM, which ends the harness.
		f.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		JPanel panel = (JPanel)f.getContentPane();
		panel.add(r);

		f.setSize(800, 600);
		f.setVisible(true);
	}

}
