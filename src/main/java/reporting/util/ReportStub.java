package reporting.util;

import com.jaltetia.client.report.Report;

/**
 * A lightweight entry for a family of reports, loaded by ReportFactory by class name
 * (a public no-argument constructor is needed). It lists and titles its reports and
 * builds the Report only when one is asked for.
 */
public interface ReportStub
{
    /** The prefix of this stub's report ids ("prefix.name"). */
    public String getStubPrefix();

    /** Where the stub finds its templates (the Report[n].resources setting). */
    public void setResources(String resources);

    /** The modalities served; "*" means all. */
    public String[] getModalities();

    /** The reports for the given modalities and study types (comma lists). */
    public String[] getReportList(String mods, String type);

    /** The reports offered whatever the modality. */
    public String[] getDefaultReports();

    public String getReportTitle(String reportName);

    /**
     * Called only when a report is wanted; the list and title methods do not build one.
     */
    public Report getInstance(String reportName);
}
