package ncase.query;

import java.util.Hashtable;
import java.util.StringTokenizer;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPListener;
import ncase.ftp.FTPTransferType;
import ncase.tree.QueryListModel;
import ncase.util.AdacFile;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.TextFile;

/**
*	Model for a patient listing.
*/
public class AdacListModel extends DefaultListModel implements FTPListener {
	// protocol configuration
	protected boolean relativeAddress;
	/**
	 * Field names pair by index with patientFields; each entry is a "start,end" column range
	 * within a line.
	 */
	public static String [] patientNames = {"Patient Name",
										 "Patient ID",
										 "Study ID",
										 "Study Date",
										 "Sex",
										 "DOB",
										 "Study UID",
										 "Filenames",
										};
public static String [] patientFields = {"0,31",
									  "32,41",
									  "42,61",
									  "62,71",
									  "72,73",
									  "74,83",
									  "84,153",
									  "154,253",
									 };

	/**
	 * Series names pair by index with seriesFields in the same "start,end" form.
	 */
	public static String []  seriesNames = {"Series Description", "Modality", "X", "Y", "Frames", "Sub-type", "Comments", "Series UID", "Filenames"};
	public static String []  seriesFields = {"0,31", "32,35", "36,41", "42,47", "48,53", "54,69", "70,101", "102,171", "172,271"};
	private int transferNum = 0;
	private int transferTotal = 0;
	private int transferSize = 0;
	private ProgressInfo ftpPi = null;

	/**
	 * Creates a new AdacListModel instance.
	 *
	 * @param name the model argument
	  *
	  * @throws QueryException Exception creating ListModel
	 */
	public AdacListModel(String name) throws QueryException {
		super(name);
	}

	public AdacListModel(String name, Hashtable options) throws QueryException {
		super(name, options);
	}

	public String getPatientRoot() {
		String root = null;
		Object ftp = null;

		// grab pertinent URL fields
		try {
			// The scheme prefix is taken to be 6 characters long; the root is everything from the
			// first slash after it.
			root = lastQuery.substring(lastQuery.indexOf("/", 6));
		} catch (Exception e) {
			NCaseUI.trace("AdacListModel", "getPatientRoot - Malformed URL:" + e,
				2);
		}

		// If the URL could not be parsed, root is still null here.
		if (root.startsWith("/") && relativeAddress)
			root = root.substring(1);
		return root;
	}

	/**
	 * Extracts the host name from the query URL, to be used with FTP.
	 *
	 * @return	host name to be used with FTP call
	 */
	public String getHost() throws QueryException {
		String host = null;

		// grab pertinent URL fields
		try {
			// The host is the text between the 6-character prefix and the next slash.
			host = lastQuery.substring(6, lastQuery.indexOf("/", 6));
		} catch (Exception e) {
			throw new QueryException("AdacListModel: Malformed URL");
		}

		return host;
	}

	/**
	*	When set, the patient root is used without its leading slash.
	*/
	public void setRelativeAddressing(boolean bval) {
		relativeAddress = bval;
	}

	public DataFile getDataFile(int index, ProgressInfo pi) {
		DataFile[] df = getDataFiles(index, pi);

		if ((df != null) && (df.length > 0))
			return df[0];
		else
			return null;
	}

	public DataFile[] getDataFiles(int index, ProgressInfo pi) {
		String[] names = getFilenames(this, index);

		if ((names == null) || (names.length < 1))
			return null;

		return fetchFiles(names, pi);
	}

	protected DataFile[] fetchFiles(String[] names, ProgressInfo pi) {
		String host = null;
		String folder;
		try {
			host = getHost();
			// Both host and root come from the last query; if either fails, no files are returned.
			folder = getPatientRoot() + "/";
		} catch (Exception e) {
			return null;
		}

		FTPClient ftpc = null;
		DataFile[] res = new DataFile[names.length];

		// These fields hold the state of the current transfer for ftpSoFar, which runs during
		// ftpc.get.
		transferNum = 0;
		transferTotal = names.length;
		ftpPi = pi;

		try {
			informDataFileListeners(new DataFileEvent(this, pi,
					0, 0, 1, transferTotal));
			ftpc = new FTPClient(host);
			ftpc.login(getLoginName(), getPassword());
			ftpc.setType(FTPTransferType.BINARY);

			for (int i = 0; i < transferTotal; i++) {
				transferNum = i + 1;
				informDataFileListeners(new DataFileEvent(this, pi,
						1, 0, transferNum, transferTotal));

				// determine the size of file about to be ftp'd for TRANSFER event
				try {
					// The fifth space-separated token of the listing line is read as the file
					// size; on failure the size is -1, and ftpSoFar then reports nothing.
					String[] dir = ftpc.dir(folder + names[i], true);
					StringTokenizer st = new StringTokenizer(dir[0], " "); // get size
					for (int j = 0; j < 4; j++)
						st.nextToken();
					transferSize = Integer.parseInt(st.nextToken());
				} catch (Exception e) {
					transferSize = -1;
				}

				// get the image from the server, and finish normally
				res[i] = new AdacFile(folder + names[i],
										ftpc.get(folder + names[i], this),
										host);

				informDataFileListeners(new DataFileEvent(this, pi, 100, 0,
						transferNum, transferTotal));
			}
			try {
				ftpc.quit();
			} catch (Exception e) {}
		} catch (Exception e) {
			try {
				ftpc.quit();
			} catch (Exception ee) {}

			// send error in trace text
			res = new DataFile[1];
			TextFile tf = new TextFile();
			tf.setText("AdacListModel: " + e);
			res[0] = tf;
		}
		return res;
	}

	protected String[] getFilenames(QueryListModel list, int index) {
		ListFields fields = list.getFields();
		if (fields == null)
			return null;

		Object obj = list.getElementAt(index);
		if (obj == null)
			return null;

		String fline = fields.getFieldValue((String) obj, "Filenames");
		if ((fline == null) || (fline.length() < 1))
			return null;

		// Filenames holds a comma-separated list; empty tokens are skipped by the tokenizer.
		StringTokenizer st = new StringTokenizer(fline, ",");
		String[] names = new String[st.countTokens()];
		for (int i = 0; i < names.length; i++)
			names[i] = st.nextToken();

		return names;
	}

	/**
	*	Implement FTPListener interface.
	*	o inform listeners of the transfer progress
	*/
	public void ftpSoFar(int numBytes) {
		// Progress runs from 1 to 100; e.g. 5000 of 10000 bytes gives 1 + 49 = 50.
		if ((transferSize > 0) && (ftpPi != null))
			informDataFileListeners(
							new DataFileEvent(this, ftpPi,
								1 + (numBytes * 99 / transferSize), 0, transferNum, transferTotal));
							// +1 to show something is being done if very big file
	}
}
