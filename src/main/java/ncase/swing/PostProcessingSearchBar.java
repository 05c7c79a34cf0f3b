/*
 * Search bar for post-processing, with three fields and its own property group, and small buttons
 * selected at construction.
 */
package ncase.swing;

import java.awt.event.ActionListener;

/**
 * PostProcessingSearchBar
 *
 */
public class PostProcessingSearchBar extends SearchBar {

   	protected static final String PP_SEARCH_GROUP = "PPSearch";

	/**
	 * Each row pairs a visible label with the DICOM tag it searches, written as bracketed group
	 * and element.
	 */
	private static final String[][] ppSearchFields = {
   	   	{"Patient Name", "[0x0010][0x0010]"},
	    	{"Patient ID", "[0x0010][0x0020]"},
		{"Accession Number", "[0x0008][0x0050]"}
	};
	
	public PostProcessingSearchBar(ActionListener l) {
		super("", l);
		selectSmallButtons(true);	
	}

	protected String[][] getSearchFields() {
		return ppSearchFields;
	}	

	protected String getPropertyRoot() {
		return PP_SEARCH_GROUP;
	}
}
