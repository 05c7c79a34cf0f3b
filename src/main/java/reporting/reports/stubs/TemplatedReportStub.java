/*
 * Offers reports described in an XML template file, plus one built-in DEFAULT report, through the
 * ReportStub interface. setResources must run first: it builds a TemplateParser from the given
 * path, and every template lookup goes through that parser. getReportList filters the parser's
 * parallel name, modality and type arrays against comma-separated requests. getReportTitle and
 * getInstance resolve a single name, and DEFAULT is handled without the parser.
 */
package reporting.reports.stubs;

import com.jaltetia.client.report.Report;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import ncase.util.NCaseUI;

import reporting.reports.templated.TemplateParser;
import reporting.reports.templated.TemplatedReport;
import reporting.reports.templated.TemplatedReportEntryPanel;
import reporting.util.ReportStub;

/**
 * Stub for any reports generated from a template
 */
public class TemplatedReportStub implements ReportStub
{
    private static final String[] MODS = {"*"};

    private String template = null;
    private TemplateParser mParser = null;

    private static final String DEFAULT_NAME = "DEFAULT";
    private static final String DEFAULT_TITLE = "Default Report";
    private static final String[] DEFAULT_LIST = {DEFAULT_NAME};

    public TemplatedReportStub()
    {
        /* Do Nothing */
    }

    public String getStubPrefix()
    {
        return "templated";
    }

    public void setResources(String resources)
    {
        template = resources;
        // The parser is built only once, so later calls change template but keep the first parser.
        // A failed parse leaves mParser null, so the next call tries again with its path.
        if(null == mParser)
        {
            try
            {
                mParser = new TemplateParser(template);
            }
            catch(ParseException pe)
            {
                NCaseUI.trace(getClass().getName(), 
                              pe.getMessage() +
                              " : Unable to parse report template file.",
                              3);
            }
            catch(IOException ioe)
            {
                NCaseUI.trace(getClass().getName(), 
                              ioe.getMessage() +
                              " : Unable to open report template file.", 
                              3);
            }
        }
    }

    public String[] getModalities()
    {
        return MODS;
    }

    public String[] getReportList(String mods, String stype)
    {
        // With no resources set, or after a failed parse, no template reports are offered.
        if(null == mParser)
        {
            /* Just return an empty list */
            return new String[0];
        }

        String[] namesList = mParser.getReportNamesList();
        String[] modsList = mParser.getReportModalitiesList();
        String[] typeList = mParser.getReportTypesList();

        ArrayList reportList = new ArrayList();

        String search;
        String[] modsArray, typeArray;

        /* Divide the lists into arrays on the commas */
        search = mods;
        modsArray = getSplitList(search, ",");
        search = stype;
        typeArray = getSplitList(search, ",");

        /* Add matching report names to the list */
        for(int i = 0; i < namesList.length; i++)
        {
            // modsList and typeList share indexes with namesList, so entry i of each describes the
            // same template.
            search = modsList[i];
            String[] modsMine = getSplitList(search, ",");
            search = typeList[i];
            String[] typeMine = getSplitList(search, ",");

            // A template with modalities "NM,CT" and type "cardiac" is listed for mods "CT" and
            // stype "*": CT matches CT, and the wildcard matches cardiac. Items are compared
            // untrimmed, so "NM, CT" yields " CT", which does not match a request for "CT".
            if(compareLists(modsMine, modsArray) && compareLists(typeMine, typeArray))
            {
                reportList.add(namesList[i]);
            }
        }

        return (String[]) reportList.toArray(new String[0]);
    }

    public String[] getDefaultReports()
    {
        return new String[] {DEFAULT_NAME};
    }

    public String getReportTitle(String reportName)
    {
        /* Special Case: Default Report */
        if(reportName.equals(DEFAULT_NAME))
        {
            return DEFAULT_TITLE;
        }
        
        // Non-default names need the parser built by setResources. The first matching name wins,
        // and its title comes from the same index.
        String[] namesList = mParser.getReportNamesList();
        String[] titlesList = mParser.getReportTitlesList();

        for(int i = 0; i < namesList.length; i++)
        {
            if(reportName.equals(namesList[i]))
            {
                return titlesList[i];
            }
        }

        /* Trace */
        NCaseUI.trace(getClass().getName(), 
                      "Report name not found in template list. " + reportName, 
                      3);

        /* Return */
        return reportName;
    }

    public Report getInstance(String reportName)
    {
        /* Special Case: Default Report */
        if(reportName.equals(DEFAULT_NAME))
        {
            // The default report is built from fixed text and needs no template, so it is
            // available even when parsing failed.
            TemplatedReportEntryPanel scan =
                TemplatedReportEntryPanel.createDefaultReportScan(
                                                        "Default Report",
                                                        "something for a headline");

            return new TemplatedReport(scan);
        } 

        /*
         * The parser returns null if the report name was not found
         */
        return new TemplatedReport(mParser.getTemplatedReport(reportName));
    }

    /**
     * Checks whether two lists share an element; a "*" in either list
     * matches anything.
     */
    private boolean compareLists(String[] listA, String[] listB)
    {
        // Returns on the first matching pair. An empty list in either argument never matches, not
        // even against "*".
        for(int i = 0; i < listA.length; i++)
        {
            for(int j = 0; j < listB.length; j++)
            {
                if(listA[i].equals(listB[j]) ||
                   listA[i].equals("*") ||
                   listB[j].equals("*"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private String[] getSplitList(String check, String split)
    {
        String[] list;

        // Splits only when a separator appears after the first character: "NM,CT" gives two items,
        // while ",NM" and "NM" stay single items. String.split also drops trailing empty items, so
        // "NM," gives just "NM".
        if(check.indexOf(split) > 0)
        {
            list = check.split(split);
        }
        else
        {
            list = new String[1];
            list[0] = check;
        }

        return list;
    }
}
