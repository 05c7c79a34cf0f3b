/*
 * Holds one job that pairs a DICOM file path with a destination URL, plus optional source and
 * destination AE titles and a loaded DicomFile. Two jobs are equal when both path and URL match,
 * with null matching only null; the AE titles and dfl play no part in equality.
 */
package ncase.dicom;

import ncase.util.DicomFile;

public class QueuedJob {

    public String dcmPath;
    public String destinationURL;
    public String srcAE;
    public String destAE;
    
    public DicomFile dfl;

    public QueuedJob(String dcmPath, String destinationURL) {
        this.dcmPath = dcmPath;
        this.destinationURL = destinationURL;
    }

    @Override
    public boolean equals(Object obj) {
        if( null==obj ) {
            return false;
        }
        if( obj instanceof QueuedJob ) {
            QueuedJob other = (QueuedJob)obj;
            if( null!=this.dcmPath ) {
                if( !this.dcmPath.equals(other.dcmPath) ) {
                    return false;
                }
            } else if( null!=other.dcmPath ) {
                return false;
            }
            if( null!=this.destinationURL ) {
                if( !this.destinationURL.equals(other.destinationURL) ) {
                    return false;
                }
            } else if( null!=other.destinationURL ) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    @Override
    public String toString() {
        // The trailing flag shows only whether dfl is set, not which file it holds.
        return "QueuedJob["+dcmPath+" To "+destinationURL+","+(dfl!=null)+"]";
    }

}
