package ncase.util;

/**
 * Base data source on top of a dicom file; provides no raw data by default.
 */
 

public class DicomDataClass extends DicomFile
{
    /**
     * No raw data and no files by default.
     */
    public byte[] getRawData(int sliceNumber) {
    	return null;
    }
    
    public int getNumFiles() {
    	return 0;
    }
}
