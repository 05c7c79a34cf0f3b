package ncase.query;

import java.util.Vector;

import ncase.forms.ps.PSPanel;
import ncase.util.DataSource;
import ncase.util.NCaseUI;

/**
 * The statistics tab of the StudySelector (loaded by name in showStats): the PSPanel on the
 * desktop's DICOM study sources. The statistics read the fields of a DICOM study list, the list
 * of the "Dicom Study" (Dicom_s) sources that the tab's own source form adds; other lists (the
 * RIS's patients, the SQL PACS, files, mail) do not hold them.
 */
public class Stats extends PSPanel {

	public Stats() {
		super();
		Vector all = NCaseUI.getDataSources();
		Vector v = new Vector();
		for (int i=0;i<all.size();i++) {
			DataSource ds = (DataSource)all.elementAt(i);
			// Only Dicom_s sources (type compared ignoring case) whose query string is set and is
			// not "system" feed the statistics.
			if (QueryFactory.QUERY_DICOM_S.equalsIgnoreCase(ds.type) && ds.queryString != null && !"system".equals(ds.queryString))
				v.addElement(ds);
		}
		setDataSources((DataSource[])v.toArray(new DataSource[v.size()]));
	}
}
