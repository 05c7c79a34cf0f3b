package com.jaltetia.dicom.util.fs;

import java.io.File;
import java.io.FileFilter;

/**
 * Filters file so DICOM files aged between a minimum and maximum date 
 * is accepted and other files rejected.
 * 
 * The aging is checked by looking at the files "last modification date".
 * 
 */
public class DicomFilesAgedBetweenFilter
    implements FileFilter
{

    private long maxage;
    private long minage;

    public DicomFilesAgedBetweenFilter(long minage, long maxage) {
        super();
        this.maxage = maxage;
        this.minage = minage;
    }

    /**
     * Directories are always accepted, whatever their modification time, so recursion can reach
     * the files inside them.
     */
    public boolean accept(File file) {
    	long date = file.lastModified();
    	
        if (!file.isDirectory()) {
        	// A file is kept only when maxage <= lastModified < minage. Both values are compared
        	// directly as epoch milliseconds.
        	if (date < maxage || date >= minage) {
        		return false;
        	}
	        String name = file.getName();
	        return (name.endsWith(".dcm")) || (name.endsWith(".dcm.gz"));
        }
        return true;
    }
}
