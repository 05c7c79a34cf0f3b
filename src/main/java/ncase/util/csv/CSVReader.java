package ncase.util.csv;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
This class encapsulates the reading of a comma separated value, CSV, file.  
Note that the definition of a CSV file is not very exact.
*/
public class CSVReader{
	
	public static final String READ_ONLY="r";
	
	///////////////////////////////////////////////////////////////////////////////////
	// LISTENERS
	///////////////////////////////////////////////////////////////////////////////////
	private static ArrayList listeners=null;
	
	private static void fireGetFileSize(long size){
		if (listeners!=null){
			for (int i=0;i<listeners.size();i++){
				((CSVListener)listeners.get(i)).fileSizeValue(size);
			}
		}
	}
	
	private static void fireGetFileRead(String path, int filePointer){
		if (listeners!=null){
			for (int i=0;i<listeners.size();i++){
				((CSVListener)listeners.get(i)).readFile(path, filePointer);
			}
		}
	}
	
	private static void fireFinishFile(){
		if (listeners!=null){
			for (int i=0;i<listeners.size();i++){
				((CSVListener)listeners.get(i)).finishFile();
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
		
	/**
	This method opens a .csv file.
	
	@param path - the file path
	@return a RandomAccessFile object.
	*/
	public static RandomAccessFile openCSV(String path){
		File file = new File(path);
		if (file.exists()&&(path.toLowerCase().endsWith(".csv"))){
			fireGetFileSize(file.length());
			try{
				return new RandomAccessFile(file, READ_ONLY);
			}catch(Exception ex){ex.printStackTrace();}
		}
		return null;
	}
	
	/**
	Closes a RandomAccessFile to release file resources.
	
	@param file the RandomAccessFile to be closed.
	@return true if successful, false otherwise
	*/
	public static boolean closeCSV(RandomAccessFile file){
		if (file!=null){
			fireFinishFile();
			try{
				file.close();
				return true;
			}catch(Exception ex){ex.printStackTrace();}
		}
		return false;
	}
	
	/**
	This method reads a line of information from the RandomAccessFile.  
	This method returns null at the End Of the File;
	
	@param file The RandomAccessFile to read,
	@return a text string, if not End Of File
	*/
	public static String loadCSV(RandomAccessFile file, String path){
		if (file!=null){
			try{
				String result=file.readLine();
				if (result!=null){
					fireGetFileRead(path, ((int)file.getFilePointer()));
				}
				return result;
			}catch(Exception ex){ex.printStackTrace();}
		}
		return null;
	}
	
	/**add lisetner*/
	public boolean addCSVListener(CSVListener listener){
		if (listeners==null){
			listeners=new ArrayList();
		}
		// Adding the same listener twice is ignored and returns false.
		if (!listeners.contains(listener)){
			return listeners.add(listener);
		}
		return false;
	}
	
	/**remove lisetner*/
	public boolean removeCSVListener(CSVListener listener){
		if (listeners!=null){
			return listeners.remove(listener);
		}
		return false;
	}
}
