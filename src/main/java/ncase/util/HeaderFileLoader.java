package ncase.util;

import java.util.Vector;

/**
 * Loads headers on its own thread and forwards progress events from each source to its own
 * listeners.
 */
public class HeaderFileLoader extends Thread implements DataFileListener{

	protected Vector sources;	// of DataFileSource
	/**
	 * Parallel to sources: fileIndexes[i] is the file to load from sources.elementAt(i), so both
	 * must be the same length.
	 */
	protected int[] fileIndexes;
	
	protected String[] seriesToSkip;
	protected String[][] imagesToSkip;

	protected Vector fileList;	// of DataFile
	protected Vector listeners;	// of DataFileListener
	
	/**
	 * Multi-threaded object designed to load DataFiles from DataFileSources
	 * Represents a series loader (sources and their n images) or single
	 * image (in sources only)
	 *
	 * Results are passed back to listeners with informListeners(DataFileEvent)
	 *
	 * @param sources Vector of DataFileSource
	 * @param fileIndexes index of the file to load for each source
	 */
	public HeaderFileLoader(Vector sources, int[] fileIndexes) {

		super("HeaderFileLoader");
		this.sources = sources;
		this.fileIndexes = fileIndexes;

		this.listeners = new Vector();
	}

	public void addDataFileListener(DataFileListener dfl){

		if(!listeners.contains(dfl))
			listeners.addElement(dfl);
	}

	public void removeDataFileListener(DataFileListener dfl){

		listeners.remove(dfl);
	}

	public Vector getFileList() {
		return fileList;
	}

	/**
	 * Starts loading, skipping the given series and images
	 */
	public void start(String[] seriesToSkip, String[][] imagesToSkip){

		this.seriesToSkip = seriesToSkip;
		this.imagesToSkip = imagesToSkip;
		super.start();
	}

	public void run(){

		Vector dataFiles = new Vector();
		try{
			// count series and images in set...
			ProgressInfo progress = new ProgressInfo();
			Vector sourceMapList = new Vector();
			for(int i=0; i<sources.size(); i++){

				DataFileSource source = (DataFileSource)sources.elementAt(i);
				if( source.isSeriesList())	// boolean
					progress.numberOfSeries++;	// int counter
				else
					progress.numberOfImages++;	// int counter
				// find source in list...
				boolean addSource = true;
				// Groups requests by source identity so each source is asked once with all of its
				// indexes.
				for(int j=0; j<sourceMapList.size(); j++){

					Object mapEntry[] = (Object[])sourceMapList.elementAt(j);
					if(mapEntry[0] == source){

						addSource = false;
						Vector v = (Vector)mapEntry[1];
						Integer I = new Integer(fileIndexes[i]);
						v.addElement(I);
						break;
					}
				} // end for j
				if(addSource){

					Object mapEntry[] = new Object[2];
					mapEntry[0] = source;
					Vector v = new Vector();
					Integer I = new Integer(fileIndexes[i]);
					v.addElement(I);
					mapEntry[1] = v;
					sourceMapList.addElement(mapEntry);
				}
			} // end for i
			// now load the sources...
			for(int i=0; i<sourceMapList.size(); i++){

				Object mapEntry[] = (Object[])sourceMapList.elementAt(i);

				// get source file...
				DataFileSource dfs = (DataFileSource)mapEntry[0];

				// get list of files to load...
				Vector v = (Vector)mapEntry[1];
				int[] fileIndexes = new int[v.size()];
				for(int j=0; j<fileIndexes.length; j++){
					Integer I = (Integer)v.elementAt(j);
					fileIndexes[j] = I.intValue();
				}

				// Load listeners..
				if(listeners.size() > 0) 
					dfs.addDataFileListener(this);

				// Load files...
				DataFile dfl[] = dfs.getDataFiles(fileIndexes, progress, seriesToSkip, imagesToSkip);

				// Add loaded sources to files...
				for(int j=0; j<dfl.length; j++){

					// Drops null results and files already collected from an earlier source.
					if( dfl[j] != null &&
						!DataFile.containsDFL(dataFiles, dfl[j]) ){

						dataFiles.addElement(dfl[j]);
					}
				}  // end for j

				dfs.removeDataFileListener(this);

			}  // end for i
		}catch(Exception ex){
			NCaseUI.trace("HeaderFileLoader", "Load Exception:"+ex, 2);
		}
		// send all done updates only once...
		fileList = dataFiles;
		// A single completion event with progress 100 is sent whether or not loading failed.
		DataFileEvent dfe = new DataFileEvent(this, fileList, 100);
		informListeners(dfe);
	}

	private void informListeners(DataFileEvent dfe){

		for(int i=0; i<listeners.size(); i++){

			DataFileListener dfl = (DataFileListener)listeners.elementAt(i);
			// One failing listener does not stop the others from being told.
			try{
				dfl.dataUpdate(dfe);
			}catch(Exception ex){
				NCaseUI.trace("HeaderFileLoader", "Update Exception["+dfl+"]:"+ex, 2);
			}
		}
	}

	// DataFileListener interface
	public void dataUpdate(DataFileEvent dfe){

		informListeners(dfe);
	}
}
