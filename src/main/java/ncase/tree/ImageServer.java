package ncase.tree;

import java.io.IOException;

import ncase.util.DataFile;

/**
 * Supplies data files for images.
 */
public interface ImageServer {
    /**
     * Must be called before data files are requested.
     */
    public void initImageServer(String basicDicom);
    
  /**
   * Sets the user name and password.
   */
    public void setUser(String userName, String password);
    
    /**
     * Looks up a file by the serial number of an instance or series; lookup failures surface as
     * IOException.
     */
    public DataFile getDataFile(String serialNumberOfInstanceOrSeries) throws IOException;
    
}
