package ncase.query;

import java.util.Hashtable;

/** Study root DICOM study list */
public class DicomStudyRootList extends DicomStudyList {

	/** Create a general DICOM study list from saved documents */
	public DicomStudyRootList(String query) {  super(query); }
	/**
	* Create a Study list using a named path or Host URL, using Dicom services if needed
	@param query local path or URL query
	@param params Hashtable of parameters to the DICOM query
	*/
	public DicomStudyRootList(String query,Hashtable params) { super(query,params); }
	/**
	*Create a Study list using a named path or Host URL, using Dicom services if needed
	@param query local path or URL query
	@param params Hashtable of parameters to the DICOM query
	@param defaults passed on to the study list
	*/
	public DicomStudyRootList(String query,Hashtable params,boolean defaults) { super(query,params,defaults); }

	public String getQueryProcess() { return "dicom_s_list_studies"; }

	/**
	 * Study root lists hide no fields.
	 */
	protected void hideUnrequiredFields() {
	}

	public Object clone() {
		DicomStudyRootList listModel =
			new DicomStudyRootList(getLastQuery(),(Hashtable)getParameters().clone());
		copyQueryDetails(listModel);
		return listModel;
	}
}
