/*
 * Runs as a background thread that repeatedly removes DICOM images older than a configured age,
 * given in seconds, from the local cache. Each pass of run reads its settings afresh, then
 * doAgeCheckCycle picks a scan of the local study root when the DicomCacheService has no database
 * URL, or an index query through that service otherwise. Between passes the thread sleeps; abort
 * sets the flag and interrupts the sleep so the loop ends.
 */
package ncase.dicom;

import com.jaltetia.dicom.util.fs.ArchiveFS;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import ncase.util.NCaseUI;

/**
*  DICOM archive ager
*  Makes calls to the local cache and deletes all images older than
* NCaseUI.getInteger("Dicomcache.maxAge")
*/
public class DicomAger extends Thread {

    private boolean aborted=false;
    private DicomCacheService localServer;

    public DicomAger(){
        super("DicomAger");
        localServer = new DicomCacheService();
    }

    /**
    * Start the ager
    */
    public void run(){
        // Checked only once; when false the thread ends at once and never ages the cache.
        if (!NCaseUI.getBoolean("DicomCache.allowAutoDelete")) {
            NCaseUI.trace("DicomAger","run - auto delete is disabled",3);
            return;
        }
        while (!aborted) {
            boolean doit=true;
            // Read every pass and true by default, so turning it off pauses deletion without
            // ending the thread.
            if (!NCaseUI.getBoolean("DicomService.commit",true)) {
                NCaseUI.trace("DicomAger","run - auto delete is off",99);
                doit=false;
            }
            int maxAge = NCaseUI.getInteger("Dicomcache.maxAge");
            // A zero or negative maxAge means images are kept forever.
            if (doit && maxAge<=0) {
                NCaseUI.trace("DicomAger","run - keep forever is set...",99);
                doit=false;
            }
            if (doit) {
                // We are aging the DICOM cache - do the delete cycle
                doAgeCheckCycle(maxAge);
            }
            try {
                // The interval is in seconds, 3600 by default, so one hour between passes; an
                // interrupt from abort ends the sleep early and the flag then stops the loop.
                Thread.sleep(1000*NCaseUI.getInteger("Ager.checkInterval",3600));
            } catch (Exception e) {
            }
        }
    }

    public void abort() {
        aborted=true;
        interrupt();
    }

    /**
    * Delete old images
    */
    private void doAgeCheckCycle(int maxAge) {
        if (localServer.getDBUrl()==null) {
            doFileBasedAgeCheckCycle(maxAge);
        } else {
            doSQLBasedAgeCheckCycle(maxAge);
        }
    }

    /**
    * Delete old files
    */
    private void doFileBasedAgeCheckCycle(int maxAge) {
        ArchiveFS afs = new ArchiveFS(NCaseUI.getLocalStudyRoot());
        // The product is computed as a long so large ages do not overflow int; e.g. maxAge 86400
        // puts the cutoff one day before now.
        long cutOffAge = System.currentTimeMillis()-maxAge*1000L;
        File[] files = afs.listDicomFiles(afs.getRoot(),cutOffAge);
        for (int i=0; i<files.length;i++) {
            try {
                if (!afs.deleteFile(files[i])) {
                    NCaseUI.trace("DicomAger","Failed to delete old file: "+files[i].getPath(),3);
                }
            } catch (IOException e) {
                NCaseUI.trace("DicomAger","Failed to delete old file: "+files[i].getPath(),2);
            }
        }
    }

    /**
    * Delete old files, using the SOP index to calculate which files should be deleted
    */
    private void doSQLBasedAgeCheckCycle(int maxAge) {
        // Caps how many index entries one pass fetches, 2000 by default.
        int maxRs = NCaseUI.getInteger("Ager.maxQueryResult",2000);
        long cutOffAge = System.currentTimeMillis()-maxAge*1000L;
        Vector entries;
        // Chooses whether age is judged by study date or by the time of insertion into the cache.
        if (NCaseUI.getBoolean("Ager.useStudyDate")) {
            entries = localServer.getInstancesAgedBefore(new Date(cutOffAge),maxRs);
        } else {
            entries = localServer.getInstancesInsertedBefore(new Date(cutOffAge),maxRs);
        }
        for (int i=0; i<entries.size(); i++) {
            // Each entry is seven strings: study, series and SOP UIDs, study and series dates,
            // sender AE title and file path.
            String[] entry = (String[])entries.get(i);
            String studyUID = entry[0];
            String seriesUID = entry[1];
            String sopUID = entry[2];
            String studyDateString = entry[3];
            String seriesDateString = entry[4];
            String senderAETitle = entry[5];
            String file = entry[6];
            // Images from the WIZPUBLISHER AE title are never aged out.
            if (!"WIZPUBLISHER".equals(senderAETitle)) {
                // a valid study date means the entry is old; otherwise fall back to the file's age
                int studyDate = 0;
                try {
                    studyDate = Integer.parseInt(studyDateString);
                } catch (Exception e) {
                }
                // && binds before ||: a parsed study date such as 20010315 counts as old at once,
                // while an empty, unparsable or 19700101 date falls through to the file's
                // modification time, which is checked only then.
                if (studyDate!=0 && studyDate!=19700101 || checkFileDelete(file,cutOffAge)) {
                    // it's old enough - delete it
                    try {
                        NCaseUI.trace("DicomAger","Delete SOP["+studyUID+","+seriesUID+","+sopUID+"]...",3);
                        // Any status other than Status.OK is logged with the service's error
                        // comment; an exception is logged and the loop goes on to the next entry.
                        if (localServer.delete(QueryLevel.getQueryLevel(0),
                                                studyUID,seriesUID,sopUID,localServer)!=Status.OK) {
                            // something went wrong with the delete
                            NCaseUI.trace("DicomAger","delete["+studyUID+","+seriesUID+","+sopUID+"]:"+
                                                                            localServer.getErrorComment(),2);
                        } else {
                            NCaseUI.trace("DicomAger","Delete SOP "+sopUID+" OK",3);
                        }
                    } catch (Exception e) {
                        NCaseUI.trace("DicomAger","delete["+studyUID+","+seriesUID+","+sopUID+"]:"+e,2);
                    }
                }
            }
        }
    }

    private boolean checkFileDelete(String file, long cutOffAge) {
        try {
            File f = new File(file);
            // File.lastModified returns 0 for a file that does not exist, so such a file counts as
            // older than the cutoff.
            if (f.lastModified()<cutOffAge) {
                return true;
            }
        } catch (Exception e) {
            NCaseUI.trace("DicomAger","checkFileDelete["+file+"] failed: "+e,2);
        }
        return false;
    }
}
