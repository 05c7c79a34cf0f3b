package ncase.query;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.Study;

/**
* A JList model class for manipulating a list of strings representing MAPS
* FileStructure study names
****/

public class MapsStudyList extends DefaultMapsList {
	public static String defaultFieldNames[] = { "STUDY", "ATTR", "PATIENT NAME",
				"Details"
	};

	/**
	 * Character ranges within each list line, matched by position to defaultFieldNames.
	 */
	public static String defaultFields[] = { "0,14", "15,21", "22,44", "45,99" };

	private Study study;

	public MapsStudyList(String str) {
		super(str);
	}

	public MapsStudyList(String str, Hashtable hashtable) {
		super(str, hashtable);
	}

	public String getQueryProcess() {
		return PROCESS_MAPS_STUDY;
	}

	public void initFields() {
		if (config != null && config.size() > 0) {
			super.initFields(); // get from config file
		} else {
			initFields(defaultFields, defaultFieldNames);
		}
	}

	// Overridden for MAPS
	public void doQuery(String queryString) throws QueryException {
		doCGIQuery(queryString);
		// Filtering depends on the raw CGI results, so it must run after the query.
		filterResults();
	}

	public static boolean isStudyList(String queryString) {
		int idx;
		// With "?", only a query with exactly one "/" after the "?" is a study list, e.g.
		// "?site/x" but not "?site/x/y".
		if ((idx = queryString.indexOf("?")) > 0) {
			int dx = queryString.indexOf("/", idx+1);
			if (dx > 0 && queryString.indexOf("/", dx+1) < 0) {
				return true;
			} else {
				return false;
			}
		} else if ((idx = queryString.lastIndexOf("/study/")) >= 0) {
			// A wildcard in a "/study/" path never counts as a study list.
			if (queryString.indexOf("*") > 0) {
				return false;
			}
			int dx = queryString.indexOf("/", idx+7);
			if (dx > 0) {
				// Series, if a series name is present, will not be empty
				int sx = queryString.indexOf("/", dx+1);
				if (sx > 0) {
					// "/study/site/name/" is accepted because its last token is empty; any deeper
					// path is not.
					if (queryString.length() == (sx+1)) {
						// trailing slash, empty last token
						return true;
					} else {
						return false;
					}
				} else {
					if (queryString.length() == (dx+1)) {
						return false; // empty last token
					} else {
						return true; // study level
					}
				}
			} else {
				return false;
			}
		} else {
			// Check valid site
			try {
				// A path with neither "?" nor "/study/" counts as a study list only if its
				// ".filestore" can be opened; any failure yields false.
				URL url = new URL(queryString+"/.filestore");
				URLConnection uc = url.openConnection();
				InputStream is = uc.getInputStream();
				is.close();
				return true;
			} catch (Exception ex) { }
		}
		return false;
	}

	public boolean isStudyList() {
		return true;
	}

	public boolean isExpandable() {
		return true;
	}

	// expand a study node into its files
	public void expand(DefaultMutableTreeNode treeNode, int level) {
		if (!(treeNode instanceof PatientTreeNode)) {
			System.out.println("MapsStudyList.expand: Not a PatientTreeNode");
			return;
		}
		PatientTreeNode ptn = (PatientTreeNode)treeNode;
		// create new query model to retrieve the files of the study
		MapsFileList ql = (MapsFileList)getExpansionInstance(ptn.toString());
		expanding(ql, ptn, level); // retrieves and inserts new query results into the tree
	}

	/**
	 * Returns a new instance of a QueryListModel that can return the files inside a specified STUDY.
	 */
	public QueryListModel getExpansionInstance(String listName) {
		ListFields fields = getFields();

		String study = null;
		if (fields == null) {
			int idx = listName.indexOf(" ");
			if (idx > 0) {
				study = listName.substring(0, idx);
			} else {
				study = listName;
			}
		} else {
			// The uid field is tried first, then the "study" field; only the part before the first
			// space is used in the path.
			study = fields.getFieldValue(listName, "study uid");
		}

		if (study == null || study.trim().length() < 1) {
			if (fields != null) {
				study = fields.getFieldValue(listName, "study");
			}
			if (study == null || study.trim().length() < 1) {
				System.out.println("MapsStudyList: No STUDY name or uid");
				return null;
			}
		}

		int idx = study.indexOf(" ");
		if (idx > 0) {
			study = study.substring(0, idx);
		}

		String q = getLastQuery()+"/"+study;
		MapsFileList ql = new MapsFileList(q, getParameters());
		ql.setLogin(login);
		ql.setServices(services);
		ql.setName(getName());
		return ql;
	}

	/**
	* Returns the value of a tag, falling back to non-tag fields such as "STUDY", "patient name" or "date",
	* and to study details from the server if "Query.checkAllSources" is set.
	**/
	public String getFieldValue(String listName, String tag) {
		// This tag always answers "study -q" without consulting the list.
		if (tag.equals("[0x0008][0x2111]")) {
			return "study -q";
		}
		String s = super.getFieldValue(listName, tag);
		if (s != null) {
			// Values present in the list win over any derived or server value.
			return s; // don't wanna override value from list!
		}

		// Server lookups happen only when "Query.checkAllSources" is true, since each may open a
		// new request.
		boolean all = NCaseUI.getBoolean("Query.checkAllSources", false);
		if (tag.equalsIgnoreCase("study")) {
			// A missing "study" field has nothing further to fall back on.
			return s; // no more checks
		}
		String study = super.getFieldValue(listName, "study uid");
		if (study == null || study.trim().length() < 1) {
			study = super.getFieldValue(listName, "study");
			if (study == null || study.trim().length() < 1) {
				return s;
			}
		}
		String query = getLastQuery()+"/"+study;
		if (tag.equals("[0x0020][0x000d]")) { // study instance uid
			if (all) {
				s = getStudyDetail(query, "study uid");
			}
			// Without a server answer the study name stands in for the instance uid.
			if (s == null) {
				s = study;
			}
		} else if (tag.equals("[0x0020][0x0010]")) { // study id
			s = study;
		}
		if (s != null && s.trim().length() > 0) {
			return s;
		}

		if (all && tag.equals("[0x0008][0x1030]")) { // study desc
			s = getStudyDetail(query, "study type");
		} else if (tag.equals("[0x0008][0x0060]")) { // modality
			if (all) {
				s = getStudyDetail(query, "modality");
			}
			if (s == null) {
				s = "NM";
			}
		} else if (tag.equals("[0x0008][0x0030]")) { // time
			if (all) {
				s = getStudyDetail(query, "time");
			}
			if (s == null) {
				// Defaults keep modality, time and date non-null: "NM", "000000", "00000000".
				s = "000000";
			}
		} else if (tag.equals("[0x0008][0x0020]")) { // date
			String date = super.getFieldValue(listName, "date");
			if (date == null) {
				date = super.getFieldValue(listName, "STUDY DATE");
			}
			if (date == null) {
				if (all) {
					date = getStudyDetail(query, "date");
				} else {
					date = "00000000";
				}
			}
			s = NCaseUI.getNormalizedDate(date, getDateFormat());
		} else if (tag.equals("[0x0010][0x0010]")) { // pat name
			s = super.getFieldValue(listName, "patient name");
			if (s == null) {
				s = super.getFieldValue(listName, "name");
			}
			if (all && (s == null || s.trim().length() < 1)) {
				s = getStudyDetail(query, "name");
			}
		} else if (all && tag.equals("[0x0010][0x0020]")) { // pat id
			s = getStudyDetail(query, "patient id");
		} else if (all && tag.equals("[0x0010][0x0030]")) { // pat dob
			s = getStudyDetail(query, "dob");
		} else if (all && tag.equals("[0x0010][0x0040]")) { // sex
			s = getStudyDetail(query, "sex");
		} else if (all && tag.equals("[0x0008][0x0050]")) { // Acc #
			s = getStudyDetail(query, "accession number");
		} else if (all && tag.equals("[0x0008][0x0090]")) { // Ref Phys Name
			s = getStudyDetail(query, "physician name");
		}
		if (s != null) {
			return s;
		}

		if (tag.equals("[0x0020][0x1208]")) { // num images
			// Counting images loads the study from the server, so it is tried only after all other
			// sources.
			s = ""+getNumStudyImages(study);
		}
		// Unknown tags give an empty string, never null.
		if (s == null) {
			s = "";
		}
		return s;
	}

	private int getNumStudyImages(String study) {
		if (study == null || study.trim().length() < 1) {
			return 0;
		}
		int cnt = 0;
		String query = getLastQuery()+"/"+study;
		try {
			// reuse the cached study if it has the same path
			if (this.study == null || !this.study.getPath().equals(query)) {
				this.study = new Study(query);
				this.study.initStudy();
			}
			cnt = this.study.getNumImages();
		} catch (Exception ex) { }
		return cnt;
	}

	public int getLevel() {
		return 2;
	}
} // end
