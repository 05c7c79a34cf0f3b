package com.lib.reporting;

import com.jaltetia.dicom.util.StructuredReport;

/**
 * A listener to report when the structured report completes, setup by Reporting module.
 */
public interface ReportingListener {

    /**
     * A listener calls this method to report when the structure report completes
     * 
     * @param sr The structure report
     * @param needDisplay A flag for renedering a RTF report at screen
     * @param needSave A flag to indicate to save this report to the patient data
     */
    public void reportComplete(StructuredReport sr, boolean needDisplay, boolean needSave);
}
