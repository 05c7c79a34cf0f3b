package reporting.reports.templated;

import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldChangeListener;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldEvent;
import com.jaltetia.client.report.swing.DemographicsForReporting;
import com.jaltetia.client.report.swing.DemographicsInput;
import com.jaltetia.client.report.swing.ReportPane;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Vector;

import ncase.swing.SplashPage;
import ncase.util.Study;

import reporting.swing.SplashPageReportSection;
import reporting.swing.TabbedReportSection;

/**
 * An example of how a specificy report can be created.
 */
public class TemplatedReport extends ReportPane implements MonitoredFieldChangeListener {

    public final static String VALID_REPORT = "VALID_REPORT";

    /** Pane that holds the different sections that makeup the report. */
    private TabbedReportSection mTabs;
    /** Pane holding reference to the Demographics component to the study.  */
    private DemographicsInput mDemo;
    /** Pane holding the scan report. */
    private TemplatedReportEntryPanel mScan;
    /** Pane holding the splash page summary. */
    private SplashPageReportSection mSplash;

    /**
     * Holds the validity last reported, so monitoredFieldChanged fires VALID_REPORT only when the
     * value actually flips.
     */
    private boolean wasValidReport = false;

    /**
     * Template of field keys that should be added to any report being
     * produced. These fields reference data elements that are automatically
     * extracted from the DICOM file of the scan the report is being created
     * for.
     */
    public static final String[] REQUIRED_KEYS =
                                 {"[0x0008][0x0020]", // StudyDate
                                  "[0x0008][0x0030]", // StudyTime
                                  "[0x0040][0x0253]",
                                  "[0x0008][0x0020]", // StudyDate
                                  "[0x0040][0x1001]", // RequestedProcedureId
                                  "[0x0020][0x000d]", // StudyInstanceUID
                                  "[0x0020][0x0010]", // StudyID
                                  "[0x0008][0x1030]", // StudyDescription
                                  "[0x0008][0x0050]"  // AccessionNumber
                                 };

    /** Builds a new report from a report entry scan component. */
    public TemplatedReport(TemplatedReportEntryPanel scan) {

        mTabs = new TabbedReportSection();
        mDemo = new DemographicsForReporting();
        mScan = scan;
        mSplash = new SplashPageReportSection();



        // add the report specific data that should be included in every report
        mTabs.addTab("Patient Details", mDemo);
        mTabs.addTab("Report", scan);

        // in case the report is only a collection of other reports
        if (null == mScan) {
            // Tab index 1 is the "Report" tab added just above; it is disabled rather than left
            // out so the tab order stays the same.
            mTabs.setEnabledAt(1, false);
        }

        mTabs.setSectionSize(2);
        mSplash.setSectionSize(2);
        this.setNorthWeightX(40);

        add(mTabs, 0);
        add(mSplash, 1);

        // The DICOM keys are added with empty values first so that every report carries them even
        // when no dataset is ever set.
        addEmptyFields(REQUIRED_KEYS);
        addSubFields("DEMOGRAPHICS", mDemo);
        // The constructor uses mScan here and when registering monitors, so both are skipped
        // for a null scan panel, just as the tab above was guarded for it.
        if (null != mScan) {
            addSubFields(TemplatedReportEntryPanel.REPORT_TEXT, mScan);

            // register fields that we need to monitor
            registerFieldMonitors();
        }

        // we don't want the following line to be called until after the
        // report has been completed setup.
        wasValidReport = isValidReport();
    }


    private void registerFieldMonitors() {
        // Index 0 ties this report to the first section, the same one isValidReport checks.
        mScan.monitorField(TemplatedReportEntryPanel.REPORT_TEXT, 0, this);
    }

    private void addEmptyFields(String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            addField(keys[i], "");
        }
    }
    /**
     * See the superclass overriding of this method for details.
     */
    public void setDataSet(Vector dataset) {
        // The single-argument form works out whether the vector holds one study and passes that to
        // the full overload.
        setDataSet(dataset, Study.isOneStudy(dataset));
    }


    /**
     * See the superclass overriding of this method for details.
     */
    public void setDataSet(Vector dataset, boolean oneStudy) {
        mSplash.getSplash().setDataSet(dataset, oneStudy);
        setOneStudyDataSet(dataset);
    }


    /**
     * See the superclass overriding of this method for details.
     */
    public void setDataSet(Vector dataset, boolean oneStudy,
                           Vector TagsToDisplay) {
        mSplash.getSplash().setDataSet(dataset, oneStudy, TagsToDisplay);
        setOneStudyDataSet(dataset);
    }


    /**
     * See the superclass overriding of this method for details.
     */
    public void setDataSet(Vector dataset, boolean oneStudy,
                           Vector TagsToDisplay,
                           boolean importantTagsVisible) {
        mSplash.getSplash().setDataSet(dataset, oneStudy, TagsToDisplay,
                                       importantTagsVisible);
        setOneStudyDataSet(dataset);
    }


    /**
     * Demographics and report values are copied only when the dataset is one study, and then only
     * from its first element; a mixed dataset leaves the fields as they were.
     */
    private void setOneStudyDataSet(Vector dataset) {
        if (Study.isOneStudy(dataset)) {
            mDemo.setValues((Map) dataset.firstElement());
            setValues((Map) dataset.firstElement());
        }
    }

    public int print(Graphics g, PageFormat pf, int i) {
        return 0;
    }

    /**
     * @returns the String representation of a default report.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
		buff.append("Study UID "+ getValue("[0x0020][0x000d]")+ "\n");
        if (null != mDemo) {
            buff.append(mDemo.toString());
        }
        if (null != mScan) {
            // The buffer always holds the study UID line by this point, so the blank-line
            // separator is always added.
            if (buff.length() > 0) {
                buff.append("\n\n");
            }
            buff.append(mScan.toString());
        }
        return(buff.toString());
    }

    /**
     * Add a property listener to be informed if the report validity has changed.
     */
    public void addValidReportListener(PropertyChangeListener listener) {
        addPropertyChangeListener(VALID_REPORT, listener);
    }

    /**
     * Should find a way to generalize this for multiple sections
     */
    public boolean isValidReport() {
        try {
            // The free text of the first section must have been entered.
            String value = mScan.getValue((TemplatedReportEntryPanel.REPORT_TEXT + "_0."
                                                        + TemplatedReportSection.FREETEXT));
                                                        
            if (value.length() > 0) {
                return(true);
            }
        }
        catch (Exception e) {}

        return(false);
    }

    /**
     * Fires a VALID_REPORT property change event when the validity of
     * the report has changed.
     */
    public void monitoredFieldChanged(MonitoredFieldEvent e) {
        boolean isValidReport = isValidReport();
        if (wasValidReport != isValidReport) {
            // The old value is passed before wasValidReport is updated, so listeners receive the
            // true previous state.
            firePropertyChange(VALID_REPORT, wasValidReport, isValidReport);
            wasValidReport = isValidReport;
        }
    }
    /**
     * @returns the splash page linked to this report.
     */
    public SplashPage getReportSplash() {
        return(mSplash.getSplash());
    }
}
