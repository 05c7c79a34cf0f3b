/*
 * Receives CSVReader progress: the file size on open, the offset after each line, and the close.
 */
package ncase.util.csv;

public interface CSVListener{
	
	public void fileSizeValue(long size);
	public void readFile(String fileName, int filePointer);
	public void finishFile();

}
