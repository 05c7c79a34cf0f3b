/*
 * Declares a source of data files that returns them by a single index or an array of indices,
 * reports progress through a ProgressInfo, can also take tag and value arrays, and registers data
 * file listeners.
 */
package ncase.util;

public interface DataFileSource {
	public DataFile[] getDataFiles(int index, ProgressInfo progress);
	public DataFile[] getDataFiles(int index, ProgressInfo progress, String[] tags, String[][] values);
	public DataFile[] getDataFiles(int[] indices, ProgressInfo progress, String[] tags, String[][] values);
	public DataFile getDataFile(int index, ProgressInfo progress);
	public boolean isDataList();
	public boolean isSeriesList();
	public boolean isDisplayable(int index);
	public void addDataFileListener(DataFileListener dfl);
	public void removeDataFileListener(DataFileListener dfl);
}
