package ncase.dicom;

import ncase.util.DicomFile;
import ncase.util.NCaseUI;

/**
 * class to process images for quarantine.
 *  So far just a place holder that logs each job...
 */


public class DicomQuarantineService extends DicomForwarder {

    public DicomQuarantineService() {
        // Name passed to DicomForwarder; jobs are read from the local pre-forward cache set below.
        super("DicomQuarantineService");
        setRoot(NCaseUI.getLocalPreForwardCache());
    }

    
    /**
     * Returning true reports every job as handled; nothing is done beyond logging.
     */
    protected boolean processJob(QueuedJob job, DicomFile df) {
        System.out.println("DicomQuarantineService processing " + df);
        return true;
    }
    
}
