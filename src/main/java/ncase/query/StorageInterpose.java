package ncase.query;

import ncase.util.DataFile;

/**
 * StorageInterpose
 * Service: an interception interface
 */

public interface StorageInterpose
{

/**
 * hook to adjust dataFile on storage
 * @param dataFile
 * @return changed dataFile 
 */
public DataFile doStoreChanges(DataFile dataFile);


}; // StorageInterpose
