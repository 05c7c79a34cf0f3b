package com.jaltetia.dicom.util.fs;

import java.io.File;
import java.io.FileFilter;

/**
 * Filters file so DICOM files aged exceeding a minimum date is accepted and 
 * other files rejected.
 * 
 * The aging is checked by looking at the files "last modification date".
 * 
 */
public class DicomFilesOlderThanFilter
    implements FileFilter
{

    private long minage;

    public DicomFilesOlderThanFilter(long minage) {
        this.minage = minage;
    }

    /**
     * A file counts as older when lastModified < minage, with minage in epoch milliseconds. A
     * directory must pass the same age test, so a recently touched directory hides its older
     * files.
     */
    public boolean accept(File file) {
    	if (file.lastModified() < minage) {
	        if (!file.isDirectory()) {
		        String name = file.getName();
		        return (name.endsWith(".dcm")) || (name.endsWith(".dcm.gz"));
	        }
	        return true;
    	}
    	return false;
    }
}
