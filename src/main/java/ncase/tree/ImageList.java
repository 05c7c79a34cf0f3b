package ncase.tree;

import ncase.util.DataFile;

/**
 * A list of images, each entry backed by a data file.
 */
public interface ImageList {
    
    /**
     * Returns the data file of one entry.
     * @param whichOne The index of the entry.
     * @return The data file of that entry.
     */
    public DataFile getDataFile(int whichOne);
}
