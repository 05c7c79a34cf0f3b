package ncase.query;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.util.DataFile;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;

public abstract class MapsListModel extends DefaultListModel {
	public MapsListModel(String str) {
		super(str);
	}

	public MapsListModel(String str, Hashtable hashtable) {
		super(str, hashtable);
	}

	// lastQuery is either of the form scheme://host:port/?site...
	// or a direct path scheme://host:port/study/site...
	// The first form is rewritten to scheme://host:port/study/site...,
	// the second is returned as is.
	private String getDataPath() {
		int idx;
		if ((idx = lastQuery.indexOf("?")) > 0) {
			int idx2 = lastQuery.indexOf("://");
			idx2 = lastQuery.indexOf("/", idx2 + 3);
			return lastQuery.substring(0, idx2)+"/study/"+lastQuery.substring(idx+1);
		} else {
			return lastQuery;
		}
	}

	/**
	 * Returns the actual data files associated with the PACS object at <i>src index</i>.
	 * <i>pinfo</i> is for passing info between threads for progress bars.
	 **/
	public DataFile getDataFile(int index, ProgressInfo pinfo) {
		if (imageServer == null) {
			System.out.println("MapsListModel.getDataFile() from null = "+this);
			return null;
		}
		imageServer.setUser(getLoginName(), getPassword());
		synchronized (queryLock) {
			try {
				String listName = (String)getElementAt(index);
				String queryString = getDataPath();
				String url = null;

				// With two or more list fields the file name is DATA plus FILENUM; otherwise it is
				// cut from the list text itself.
				if (fields != null && fields.getNumberOfFields() >= 2) {
					url = queryString+"/"+
							   fields.getFieldValue(listName, "DATA")+
							   fields.getFieldValue(listName, "FILENUM");
				} else {
					int idx = listName.indexOf(" "); // trouble if space in name
					// Takes the text before the first space plus characters 5 to 7, trimmed; a
					// name shorter than 8 characters or without a space throws and null is
					// returned.
					url = queryString+"/"+listName.substring(0, idx)+listName.substring(5, 8).trim(); // "image1"
				}
				DataFile df = imageServer.getDataFile(url);
				// set SOP class and modality to NM
				df.put("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.20");
				df.put("[0x0008][0x0060]", "NM");
				return df;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} // end synchronized on queryLock
	}

	/**
	 * Returns the actual data files associated with the PACS object at <i>src index</i>.
	 * <i>pinfo</i> is for passing info between threads for progress bars.
	 **/
	public DataFile[] getDataFiles(int index, ProgressInfo pinfo) {
		// A data list holds single files, so the result is a one-element array that may contain
		// null.
		if (isDataList()) {
			DataFile df[] = new DataFile[1];
			df[0] = getDataFile(index, pinfo);
			return df;
		}
		if (imageServer == null) {
			NCaseUI.trace("MapsListModel", "getDataFiles() from null = "+this, 2);
			return null;
		}

		imageServer.setUser(getLoginName(), getPassword());
		Vector v = new Vector();

		synchronized (queryLock) {
			try {
				String listName = (String)getElementAt(index);
				int idx;
				String studyName = null;
				String queryString = getDataPath();

				String oldQ = queryString;
				// A "Filestore" field replaces the last path segment of the query with that path:
				// ".../a/b" with path "p" becomes ".../a/p".
				if (fields != null) { // Needed to get the PATH
					String path = fields.getFieldValue(listName, "Filestore");
					if (path != null) {
						if ((idx = queryString.lastIndexOf("/")) > 0) {
							oldQ = queryString.substring(0, idx);
							if ((idx = oldQ.lastIndexOf("/")) > 0) {
								oldQ = (oldQ.substring(0, idx+1))+path;
								queryString = oldQ;
							}
						}
					}
				}
				if (fields != null && fields.getNumberOfFields() >= 2) {
					studyName = fields.getFieldValue(listName, "STUDY");
				} else {
					studyName = listName.substring(0, listName.indexOf(" ")); // trouble if space in studyname
				}
				NCaseUI.trace("MapsListModel", "get all files from "+queryString+"/"+studyName, 4);

				// list of files is image1, image2..., then curve1..., then text1...
				int i;

				String url;
				// Files are probed as image1, image2... until one is missing, fails, or has
				// dimension 0; the same is then done for curves and texts, so the array keeps that
				// order.
				for (i=1; true; ) {
					try {
						url = queryString+"/"+studyName+"/image"+i;
						DataFile df = imageServer.getDataFile(url);
						// If df is null, listing for this object failed
						if (df != null) {
							if (df.getInteger("dimension", 0) > 0) {
								v.addElement(df);
							} else {
								break; // end of sublisting
							}
						} else {
							break;
						}
					}
					catch (Exception e) {
						break; // exception on last one probably
					}
					i++;
				}
				for (i=1; true; ) {
					try {
						url = queryString+"/"+studyName+"/curve"+i;
						DataFile df = imageServer.getDataFile(url);
						if (df != null) {
							if (df.getInteger("dimension", 0) > 0) {
								v.addElement(df);
							} else {
								break;
							}
						} else {
							break;
						}
					}
					catch (Exception e) {
						break;
					}
					i++;
				}
				for (i=1; true; ) {
					try {
						url = queryString+"/"+studyName+"/text"+i;
						DataFile df = imageServer.getDataFile(url);
						if (df != null) {
							if (df.getInteger("dimension", 0) > 0) {
								// Text entries are marked with data type 3 so they are handled
								// apart from images and curves.
								df.setDataType(3);
								v.addElement(df);
							} else {
								break;
							}
						} else {
							break;
						}
					}
					catch (Exception e) {
						break;
					}
					i++;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		} // end synchronized on queryLock
		// An empty study gives null, never an empty array.
		if (v.size() <= 0) {
			return null;
		}
		DataFile dfs[] = new DataFile[v.size()];
		try {
			// The loop ends only when the index runs past the array and the exception is
			// swallowed; an exception from put also ends it, leaving later entries untagged.
			for (int i = 0; true; i++) {
				dfs[i] = (DataFile)v.elementAt(i);
				// set SOP class and modality to NM
				dfs[i].put("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.20");
				dfs[i].put("[0x0008][0x0060]", "NM");
			}
		} catch (Exception ex) { }
		return dfs;
	}

/** Return AE Title from the last query, "MAPS" if it contains a wildcard **/
// http://hostname:port/study/site/aeTitle?instName
	public String getAETitle() {
		try {
			// The AE title is the first token after "?" or after the last "/study/"; with neither,
			// the whole query is tokenized.
			int idx = lastQuery.indexOf("?");
			if (idx >= 0) {
				idx++;
			} else {
				idx = lastQuery.lastIndexOf("/study/");
				if (idx >= 0) {
					idx = idx+"/study/".length();
				}
			}
			String uri = lastQuery.substring(idx);
			StringTokenizer tk = new StringTokenizer(uri, "/\\");
			String aet = tk.nextToken().trim();
			if (aet.length() > 0) {
				// A wildcard title cannot name one entity, so the fixed "MAPS" is used.
				if (aet.indexOf("*") >= 0) {
					aet = "MAPS";
				}
				return aet;
			}
		} catch (Exception ex) { }
		// Reached on an empty token, a missing token, or any parse error.
		return super.getAETitle();
	}
}
