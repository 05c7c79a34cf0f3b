/*
 * Offers two fixed nuclear-medicine cardiac reports to the reporting framework through the
 * ReportStub interface. REPORTS and TITLES are parallel arrays, so index i gives a report name and
 * its display title. getInstance maps REPORTS[0] and REPORTS[1] to the two report classes by
 * position. A caller filters with getReportList, shows titles with getReportTitle and builds a
 * report with getInstance. An unknown name is traced, and then either the name itself or null is
 * returned.
 */
package reporting.reports.stubs;

import com.jaltetia.client.report.Report;

import ncase.util.NCaseUI;

import reporting.reports.cardiac.CardiacMugaReport;
import reporting.reports.cardiac.CardiacPerfusionReport;
import reporting.util.ReportStub;

/**
 * Stub for the Cardiac MUGA and Cardiac perfusion reports
 */
public class CardiacNMReport implements ReportStub
{
    private static final String[] MODS = {"NM"};
    private static final String[] REPORTS = {"MUGA", "PERFUSION"};
    private static final String[] TITLES = {"Cardiac Muga Report",
                                            "Cardiac Perfusion Report"};

    public CardiacNMReport()
    {
        return;
    }

    public String getStubPrefix()
    {
        return "cardiacNM";
    }

    public void setResources(String resources)
    {
        return;
    }

    public String[] getModalities()
    {
        // Returns the shared array itself, unlike getReportList, which hands back a copy.
        return MODS;
    }

    public String[] getReportList(String mods, String type)
    {
        // These are plain case-sensitive substring tests: mods "CT,NM" with type "cardiac stress"
        // matches, while type "Cardiac" does not.
        if((mods.indexOf("NM") >= 0 || mods.indexOf("*") >= 0) &&
           (type.indexOf("cardiac") >= 0 || type.indexOf("*") >= 0))
        {
            /* Return a copy of the REPORTS array */
            String[] list = new String[REPORTS.length];
            for(int i = 0; i < REPORTS.length; i++)
            {
                list[i] = REPORTS[i];
            }
            return list;
        }
        else
        {
            return new String[0]; // no match
        }
    }

    public String[] getDefaultReports()
    {
        // Nothing loaded by default
        return new String[0];
    }

    public String getReportTitle(String reportName)
    {
        for(int i = 0; i < REPORTS.length; i++)
        {
            if(reportName.equals(REPORTS[i]))
            {
                return TITLES[i];
            }
        }

        /* Trace */
        NCaseUI.trace(getClass().getName(),
                      "Report name not found in list. " + reportName, 
                      3);

        /* Return */
        return reportName;
    }

    public Report getInstance(String reportName)
    {
        // The indexes must stay aligned with REPORTS; reordering that array would change which
        // class each name builds.
        if(reportName.equals(REPORTS[0]))
        {
            return new CardiacMugaReport();
        }
        else if(reportName.equals(REPORTS[1]))
        {
            return new CardiacPerfusionReport();
        }
        else
        {
            /* Trace */
            NCaseUI.trace(getClass().getName(),
                          "Report name not found in list. " + reportName, 
                          3);

            /* Return */
            return null;
        }
    }
}
