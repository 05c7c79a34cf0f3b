/*
 * Accepts regular files whose names end in ".dcm" or ".dcm.gz"; directories are accepted or
 * rejected as a group by a flag that the no-argument constructor sets to false.
 */
package com.jaltetia.dicom.util.fs;

import java.io.File;
import java.io.FileFilter;

/**
 * Filters files so DICOM files are accepted and other files rejected.
 * 
 */
public class DicomFileFilter
    implements FileFilter
{

    private boolean includeDirs = false;

    public DicomFileFilter() {
        this(false);
    }

    public DicomFileFilter(boolean includeDirs) {
        super();
        this.includeDirs = includeDirs;
    }

    public boolean accept(File file) {
        if (file.isDirectory())
            return includeDirs;
        String name = file.getName();
        // The suffix check is case-sensitive, so "scan.DCM" is rejected.
        return (name.endsWith(".dcm")) || (name.endsWith(".dcm.gz"));
    }
}
