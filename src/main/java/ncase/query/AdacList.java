package ncase.query;

import java.util.Vector;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPTransferType;
import ncase.util.AdacFile;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
*	This thread locates the image files for each patient record.
*	It supports the periodic filling of the query listing with new data.
*/
public class AdacList extends Thread {
	private FTPClient ftpc;
	private Hdr db;
	private DefaultListModel list;
	private boolean aborted = false;
	private String host;

	private int percentThru = 0;
	/**
	 * Creates a new AdacList object.
	 *
	 * @param host		    host the images are read from
	 * @param ftpc          ftp connection
	 * @param db            local cache of patient list lines
	 * @param list          listing of patients
	 */
	public AdacList(String host, FTPClient ftpc, Hdr db, DefaultListModel list) {
		super("Adac List");

		this.ftpc = ftpc;
		this.db = db;
		this.list = list;
		this.host = host;
	}

	public void run() {
		int deltaChanges = 0;
		int remoteModified = 0;
		Vector newData = new Vector();
		Vector newRows = new Vector();

		try {
			int fsize = list.getSize();
			ListFields fields = list.getFields();
			String proot = list.getPatientRoot();
			int nLoadedPatients = getCompletedEntryCount();

			long tStart = System.currentTimeMillis();
			// progress is measured against the original number of entries
			int total = fsize;

			// loop thru files
			for (int i = 0; i < fsize; i++) {
				// Progress counts rows that already had a patient name plus those filled so far,
				// against the list size taken at the start; e.g. 30 of 120 gives 25.
				percentThru = (nLoadedPatients * 100) / total;
				if (aborted)
					break;
				String f = (String)list.getElementAt(i);
				String val = fields.getFieldValue(f, "Patient Name");
				// Only rows with an empty patient name still need filling; named rows are skipped.
				if ((val == null) || (val.trim().length() <= 0)) {
					val = fields.getFieldValue(f, "Filenames");
					// Without a filename nothing can be fetched, so the row is marked and left out
					// of newData and deltaChanges.
					if (val == null) {
						NCaseUI.trace("AdacList", "AdacList.run - missing image filename !", 2);
						f = fields.setFieldValue(f, "Patient Name", "Missing Image");
						list.setElementAt(f, i);
					} else {
						String fline = db.getString(val);

						// do we have it in database already
						if (fline != null) {
							// A cached line is stored in original field layout and must be
							// converted to the list's layout before display.
							newData.addElement(list.convertOriginalFields(fline, fields));
							newRows.addElement(new Integer(i));
							deltaChanges++;
							nLoadedPatients++;
						// need to build the patient list line
						} else {
							// FTP a small amount of the file
							String imageFile = proot + "/" + val;
							// Only the first 1024 bytes are read; the header is expected to hold
							// the fields read below.
							byte [] data = ftpc.get(imageFile, null, false, 1024);
							try {
								// load AdacFile with limited amount of data
								AdacFile images = new AdacFile(proot + "/" + val, data, host, true);

								// fill out the patient list choices
								String auid = images.getStudyUID();
								String pname = images.getString("[0x0010][0x0010]", "unknown");
								fline = fields.setFieldValue(fields.setFieldValue(fields.setFieldValue(fields.setFieldValue(fields.setFieldValue(
											   fields.setFieldValue(fields.setFieldValue(f, "Patient Name",       pname),  "Patient ID",  images.getString("[0x0010][0x0020]", "")),
											   "Study ID",   images.getString("[0x0020][0x0010]", "")), "Study Date", images.getString("[0x0008][0x0020]", "00000000")),
											   "Sex",        images.getString("[0x0010][0x0040]",  "")), "DOB",      images.getString("[0x0010][0x0030]",  "00000000")),
											   "Study UID",  auid);

								String sd = images.getString("[0x0008][0x103e]");
								String mod = images.getString("[0x0008][0x0060]");
								String x = images.getString("[0x0028][0x0011]");
								String y = images.getString("[0x0028][0x0010]");
								String nframe = images.getString("[0x0028][0x0008]");
								// The subtype is used directly as an index into imageTypes.
								int idx = images.subtype;
								String stype = AdacFile.imageTypes [idx];
								String comment = images.getString("[0x0020][0x4000]");
								String suid = images.getString("[0x0020][0x000e]");

								fline = fields.setFieldValue(fields.setFieldValue(fields.setFieldValue(fields.setFieldValue(fields.setFieldValue(fields.setFieldValue(fields.setFieldValue(fields.setFieldValue(fline, "Series Description", sd), "Comments", comment),
											   "Modality", mod), "X",             x),          "Y",      y), "Frames",  nframe), "Sub-type",  stype), "Series UID",    suid);

								// save temporary entry -- formatted for user
								newData.addElement(fline);
								newRows.addElement(new Integer(i));
								deltaChanges++;
								nLoadedPatients++;
								// Set only when a header was read over FTP, so the server database
								// is uploaded only when the local cache gained entries.
								remoteModified = 1;

								// Checked before the cache write, so an aborted run does not store
								// this entry in the cache.
								if (aborted)
									break;
								// save long term data -- convert from tree view
								db.put(val, list.convertToOriginalFields(fline, fields));
							} catch (Exception e) {
								NCaseUI.trace("AdacList", "Problem with file "+ val +" =>" + e, 2);
							}
						}
						// incremental updates to display -- slice in Vector approx every 30 seconds or 10 entries
						if (((System.currentTimeMillis() - tStart) >= 30000) || (newData.size() > 9)) {
							// Each row that left the list moves the scan position and the loop end
							// back one to stay aligned.
							int removed = updateEntries(newData, newRows);
							i -= removed;                                          // offset changed entries
							fsize -= removed;                                      // fewer entries
							// flush the local cache
							try {
									db.flush();
							} catch (Exception e) {
									NCaseUI.trace("AdacList", "flush local cache =>" + e, 2);
							}

							// The slice is emptied only after every entry in it has been written
							// to the list.
							newData.removeAllElements();
							newRows.removeAllElements();
							deltaChanges = 0;
							if (!aborted)
								list.informQueryResultListeners();

							tStart = System.currentTimeMillis();
						// else slow down a little
						} else {
							try {
									// A short pause between entries when no update is due.
									Thread.sleep(20);
							} catch (Exception e) {}
						}
					}
				}
			}

			// filter results for the new fields
			if (!aborted)
				list.filterResults();
		} catch (Exception e) {
			// An exception here skips filtering but still runs the final update, close and
			// progress steps below.
			NCaseUI.trace("AdacPatientList.AdacList", "run - exception" + e, 2);
		}

		// final update
		if (deltaChanges > 0) {
			try {
				updateEntries(newData, newRows);

			} catch (Exception e) {
				NCaseUI.trace("AdacList", "run - last delta exception" + e, 2);
			}

			// flush the local cache
			try {
					db.flush();
			} catch (Exception e) {
					NCaseUI.trace("AdacList", "flush local cache @100%=>" + e, 2);
			}

			if (!aborted)
				list.informQueryResultListeners();
		}

		// save server DB
		if ((remoteModified != 0) && (list.getServiceOptionBoolean("save", false))) {
			// The server copy is replaced only when the "save" option is on.
			flushServerDB();
		}

		// close the connection
		try {
			ftpc.quit();
		} catch (Exception e) {}

		// Always set at the end, even after an abort or error, so pollers see completion.
		percentThru = 100;
	}

	/**
	 * Writes the entries fetched since the last flush to the rows they were read from, kept in
	 * newRows. A true result from updateEntry means the row left the list, so the later rows move
	 * back one; the number of rows that left is returned.
	 */
	private int updateEntries(Vector newData, Vector newRows) throws QueryException {
		int removed = 0;
		for (int jj = 0; jj < newData.size(); jj++) {
			int j = ((Integer)newRows.elementAt(jj)).intValue() - removed;
			if (list.updateEntry(j, (String)newData.elementAt(jj)))
				removed++;
		}
		return removed;
	}

	/**
	 * Counts rows whose patient name is already filled in, as the starting point for progress.
	 */
	private int getCompletedEntryCount() {
		int res = 0;
		int fsize = list.getSize();
		ListFields fields = list.getFields();
		for (int i = 0; i < fsize; i++) {
			String f = (String)list.getElementAt(i);
			String val = fields.getFieldValue(f, "Patient Name");
			if ((val != null) && (val.trim().length() > 0))
				res++;
		}
		return res;
	}

	public int getPercentThru() {
		return percentThru;
	}

	public void abortListing() {
		aborted = true;
		try {
			// Closing the connection also interrupts a transfer in progress on the worker thread.
			ftpc.quit();

		} catch (Exception e) {}
	}

	protected void flushServerDB() {
		String pdbroot = list.getPatientRoot();
		try {
			ftpc.setType(FTPTransferType.BINARY);

			String dbfile = NCaseUI.getLocalDbCache(ftpc.getHost()) + "pegdb.hd";
			ftpc.put(dbfile, pdbroot + "/pegdb.hd");
		} catch (Exception e) {
			NCaseUI.trace("AdacList", "flushServerDB:" + e, 3);
		}
	}
}
