package com.jaltetia.client.report;

import com.jaltetia.dicom.util.StructuredReport;

/**
 * <p>Title: jaltetia</p>
 * <p>Description: The interface which defines the completed method to be used when the results of a report
 * are to be received</p>
 *
 */

public interface ReportCompleteListener {

    /**
     * Method which will be called when a report has been completed (either referred or signed off - depending on
     * the status).  Note that the grammar and spelling are packed into the report anyway and so are
     * unlikely to be required other than for printing of a human decorated report.
     * @param oSource The object originating the results (e.g. the component)
     * @param strStatus One of the REPORTED/REFERRED values of ReportStatus
     * @param oReport The decorated report
     * @param bSpellAndGrammarAnyway whether or not jaltetia is sure that the words and sentences are sensible
     */
    public void reportCompleted(Object oSource, String strStatus, StructuredReport oReport, boolean bSpellAndGrammarAnyway);


}
