package ncase.query;

import ncase.util.DataFile;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;

/** 
 * Simple list based ADAC query process - reads images
 * from a remote FTP server. ADAC query : A simple flat list of records based on a database read of a pegsys database.
 *
 * ADAC series list is a lineList detail of a record of some form.
 * In the ADAC database there is a list element associated with each
 * patient with a title that looks like this : Name, Birthdate(ISO),
 * StudyUID, NewFilenames\n ...
 */
public class AdacSeriesList extends AdacListModel {

	// least information about parent needed to update in place or eliminate
	// when there are no series
	private String parentStudy;

	public AdacSeriesList (String query) throws QueryException {
		super (query);
	}

	public String getQueryProcess() {
		return "adac_series_list";
	}
	public void initFields () {
		initFields (seriesFields, seriesNames);
	}
	public int getLevel () {
		return 3;
	}

	/**
	 * The real query takes place earlier in the parent list;
	 * this only reports the query as finished.
	 */
	public void doQuery (String serviceQuery) {
		setUpdating (false);
		percentThru = 100;

		// Rows were already added by the parent list, so listeners are told at once.
		informQueryResultListeners ();
	}

	public boolean isDataList () {
		return true;
	}
	public DataFile getDataFile (int selectedItem, ProgressInfo progressStatus) {
		DataFile[] files = getDataFiles (selectedItem, progressStatus);
		if (files == null || files.length < 1)    // aborted
			return null;
		// Only the first fetched file is returned.
		return files[0];
	}
	// fetches the remote files of the selected item
	public DataFile[] getDataFiles (int selectedItem, ProgressInfo progressStatus) {
		// Returns null when the row has no file names.
		String[] filenames = getFilenames (this, selectedItem);
		if (filenames == null || filenames.length < 1)
			return null;
		return fetchFiles (filenames, progressStatus);
	}

	/**
	 * This is the parent row with Filenames cleared. AdacPatientList looks it up by exact match.
	 */
	public void setParentEntry (String entry) {
		parentStudy = entry;
	}
	public String getParentEntry () {
		return parentStudy;
	}


	/**
	 * If running, halt connection or service request.
	 * May be safely called even if no request is running.
	 * @param flags 1 aborts an ongoing query; other values are passed on to the superclass.
	 */
	public void dispose(int flags) {
		// Flag 1 only aborts. The superclass dispose is not called in that case.
		if (flags == 1) {
			abortQuery();
		}
		else
			super.dispose (flags);
	}
}
