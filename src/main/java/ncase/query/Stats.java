package ncase.query;

import java.util.Vector;

import ncase.forms.ps.PSPanel;
import ncase.util.DataSource;
import ncase.util.NCaseUI;

/**
 * The statistics tab of the StudySelector (loaded by name in showStats): the PSPanel on the
 * desktop's data sources.
 */
public class Stats extends PSPanel {

	public Stats() {
		super();
		Vector all = NCaseUI.getDataSources();
		Vector v = new Vector();
		for (int i=0;i<all.size();i++) {
			DataSource ds = (DataSource)all.elementAt(i);
			if (ds.queryString != null && !"system".equals(ds.queryString))
				v.addElement(ds);
		}
		setDataSources((DataSource[])v.toArray(new DataSource[v.size()]));
	}
}
