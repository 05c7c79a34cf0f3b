/*
 * Lists the images of one series, or of a single instance, by querying ImageLevel joined with
 * InstanceTable over JDBC. Each result row is packed into a fixed-width record whose character
 * ranges match defaultFields, and stored through addFixedElement. getDataURLs and getDataFile
 * later read the Path range back out of that stored record. setIgnoreSops only affects a doQuery
 * called after it, because the exclusion clauses are built while the query is prepared.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.util.DataFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.TextFile;

/** SQLImageList models a list of images returned from a SQL server.
 */
public class SQLImageList extends SQLListModel
{
/** Default Field Names. */
static public String[] defaultFieldNames = 
{
"Image Number",
"X",
"Y",
"Frames",
"Label",
"Image UID",
"Sop Class",
"Path",
"Slice Location",
};

/** Default field column ranges. */
static public String[] defaultFields = 
{
"0,5",
"6,10",
"11,15",
"16,20",
"21,52",
"53,152",
"153,216",
"217,536",
"537,552",
};

/** Constructor */
public SQLImageList( String services )
{
	super( services, null );
}

/** Constructor */
public SQLImageList( String services, Hashtable services_params )
{
	this( services, services_params, false );
}

/** Constructor */
public SQLImageList(String services, Hashtable services_params, boolean verbose_on )
{
	super( services, services_params, verbose_on );
}

public String getQueryProcess()
{
	return "sql-image";
}

public int getLevel()
{
	return 4;
}

public boolean isStudyList()
{
	return false;
}

public boolean isSeriesList()
{
	return false;
}

public boolean isDataList()
{
	return true;
}	

/** SOP classes that should not be displayed in the list. */

private Vector ignoreSOPs = null;

/** Sets the SOP Classes which should NOT be listed. */
public void setIgnoreSops( Vector vec )
{
	ignoreSOPs = vec;
}

public void initFields()
{
	initFields( defaultFields, defaultFieldNames );
	// Label is visible only when Query.imageid is on, and Image UID unless Show.instuid is off.
	// Path is always hidden, but it stays in the record so getDataURLs and getDataFile can read
	// it.
	fields.setFieldVisible(fields.getFieldIndex("Label"), getServiceOptionBoolean("Query.imageid", false));
	fields.setFieldVisible(fields.getFieldIndex("Image UID"), getServiceOptionBoolean("Show.instuid", true));
	fields.setFieldVisible(fields.getFieldIndex("Path"), false);
}

public boolean isExpandable()
{
	return false;
}	

public void expand(DefaultMutableTreeNode parentNode, int level)
{
}

public void nodeCreated( DefaultMutableTreeNode new_node )
{
	if( !(new_node instanceof PatientTreeNode) ) return;
}

public String[] getParameterNames( boolean strict )
{
	return new String[] {
		"[0x0008][0x2111]",
		"[0x0020][0x000e]"
	};
}	

public void doQuery( String query_url ) throws QueryException
{
	removeAllElements();
	setQuery( query_url );

	// A missing, blank or literal "null" series UID becomes empty, which makes the query fail at
	// the check just inside the try block.
	String orig_series_uid = getParameter("[0x0020][0x000e]");
	if( orig_series_uid == null || orig_series_uid.equals("null") || 
		orig_series_uid.trim().length()==0 )
		orig_series_uid = "";

	// A missing, blank or literal "null" instance UID becomes null. It only narrows the query when
	// it has at least two characters.
	String orig_sop_inst_uid = getParameter("[0x0008][0x0018]"); // may be null
	if( orig_sop_inst_uid == null || orig_sop_inst_uid.equals("null") || 
		orig_sop_inst_uid.trim().length()==0 )
		orig_sop_inst_uid = null;

	Connection con = null;
	String studyDescription = null;

	// Both descriptions act purely as flags: either one being non-null selects the wider SELECT
	// that includes Frames and Label.
	if(getServiceOptionBoolean("Query.imageid", false) || 
		getParameter("[0x0054][0x0400]")!=null) studyDescription = "";
	String imageSlabDescription = null;
	if(getParameter("[0x0028][0x0008]")!=null || 
		getServiceOptionBoolean("Query.frames", false)) imageSlabDescription = "";
	// Frames and Label are only selected when asked for
	try {
		String findme;
		if( orig_series_uid.length() == 0 )
		{
			throw new QueryException("SQLImageList: no series uid");
		}

		con = openConnection();
		if(imageSlabDescription == null && studyDescription == null) {
			findme = "Select ImageLevel.ImaNum,ImageLevel.Col,ImageLevel.Row,ImageLevel.SOPInsUID,ImageLevel.SOPClaUID,ImageLevel.SliceLoc,InstanceTable.Medium,InstanceTable.Path FROM ImageLevel,InstanceTable WHERE ImageLevel.SOPInsUID=InstanceTable.ImageUID ";
		} else {
			findme = "Select ImageLevel.ImaNum,ImageLevel.Col,ImageLevel.Row,ImageLevel.Frames,ImageLevel.Label,ImageLevel.SOPInsUID,ImageLevel.SOPClaUID,ImageLevel.SliceLoc,InstanceTable.Medium,InstanceTable.Path FROM ImageLevel,InstanceTable WHERE ImageLevel.SOPInsUID=InstanceTable.ImageUID ";
		}
		String match_uid;
		// The first placeholder is matched against either SOPInsUID or SerParent, so a single
		// instance UID takes priority over the series.
		if (orig_sop_inst_uid != null && orig_sop_inst_uid.length()>=2) {
			findme += " AND ImageLevel.SOPInsUID=?";
			match_uid = orig_sop_inst_uid;
		} else {
			findme += " AND ImageLevel.SerParent=?";
			match_uid = orig_series_uid;
		}

		// Each ignored SOP class adds one clause. These are bound from index 2, so two ignored
		// classes fill parameters 2 and 3.
		if (ignoreSOPs != null && ignoreSOPs.size() > 0) {
			for (int i = 0; i < ignoreSOPs.size(); i++){
				findme += " AND ImageLevel.SOPClaUID<>?";
			}
		}

		if(verbose || NCaseUI.getBoolean("SQLDebug"))
			NCaseUI.trace("SQLImageList", "sql="+ findme, 99);

		PreparedStatement st = con.prepareStatement(findme);
		st.setString(1, match_uid);
		if (ignoreSOPs != null && ignoreSOPs.size() > 0) {
			for (int i = 0; i < ignoreSOPs.size(); i++){
				String s = (String)ignoreSOPs.elementAt(i);
				st.setString(i+2, s);
			}
		}

		if(st.execute()) {
			ResultSet rs = st.getResultSet();
			rs.getMetaData().getColumnCount();
			while(rs.next()) {
				String row;
				int path_col;
				// For the narrow query Medium is column 7 and the frames and label slots are blank
				// padding. Both branches therefore give 217 characters before Path, matching the
				// 217 start in defaultFields.
				if(studyDescription==null && imageSlabDescription==null) {
					row = ListFields.padField(rs.getString(1).trim(), 6)+
					ListFields.padField(rs.getString(2), 5)+
					ListFields.padField(rs.getString(3), 5)+
					ListFields.padField(null, 5)+  // frames column, a blank one
					ListFields.padField(null, 32)+  // label column, ignore
					ListFields.padField(rs.getString(4), 100)+
					ListFields.padField(rs.getString(5), 64);
					path_col = 7;
				} else {
					row = ListFields.padField(rs.getString(1).trim(), 6)+ 
					ListFields.padField(rs.getString(2), 5)+
					ListFields.padField(rs.getString(3), 5)+
					ListFields.padField(rs.getString(4), 5)+  // frames column
					ListFields.padField(rs.getString(5), 32)+  // label column
					ListFields.padField(rs.getString(6), 100)+
					ListFields.padField(rs.getString(7), 64);
					path_col = 9;
				}
				// path_col names the Medium column. Path is the next column and slice location the
				// one before. A non-empty Medium is appended in brackets, so Path "a/b" with
				// Medium "M1" becomes "a/b[M1]", padded to 320 characters.
				String label = rs.getString(path_col);  // Medium
				String imageDescription;
				if(label != null && label.trim().length() > 0)
					imageDescription = ListFields.padField(
						rs.getString(path_col+1)+"["+label+"]", 320);
				else
					imageDescription = ListFields.padField(
						rs.getString(path_col+1), 320);

				// slice location is the column before Medium
				row = row+imageDescription+
					ListFields.padField(rs.getString(path_col-1), 16);
				addFixedElement(row);
			}
		    try{rs.close();}catch(Exception ee){}
		    try{st.close();}catch(Exception ee){}
		}
	} catch(Exception e) {
		// Any failure, including the missing series UID, closes the connection if one was opened
		// and rethrows the error wrapped in a QueryException.
		try{con.close();}catch(Exception ee){}
		throw new QueryException("sql statement failed", e);
	}

	try{con.close();}catch(Exception ee){}
	// An order of 0 means none was chosen, so results fall back to order 5 on Image Number.
	if( order==0 ) 
	{
		order=5;
		orderField="Image Number";
	}
	setOrder(orderField, order, true );
}

public String[] getDataURLs( int index )
{
	String[] urls = new String[1];
	urls[0] = ((String) getElementAt(index));
	// The value returned is the trimmed Path range, including any bracketed Medium suffix added in
	// doQuery.
	urls[0] = getFields().getFieldValue(urls[0], "Path");
	urls[0] = urls[0].trim();
	return urls;
}

/** Retrieves the file from the {index} position. 
 */
public DataFile getDataFile( int index, ProgressInfo pinfo )
{
	String path = ((String) getElementAt(index));
	path = getFields().getFieldValue(path, "Path");
	path = path.trim();
	try
	{
		// On failure a TextFile carrying the error message is returned instead of throwing, so
		// callers get a DataFile either way.
		return ftpGetSOP(path, pinfo);
	}
	catch( Exception e )
	{
		String msg = "getDataFile ftp failed:"+e;
		NCaseUI.trace("SQLImageList", msg, 2);
		TextFile tf = new TextFile();
		tf.setText("SQLImageList:"+msg);
		return tf;
	}
}

public DataFile[] getDataFiles( int index, ProgressInfo pinfo )
{
	DataFile df = getDataFile( index, pinfo );
	// Returns null only if getDataFile does. Otherwise the result is a one-element array.
	if( df == null ) return null;
	DataFile[] list = new DataFile[1];
	list[0] = df;
	return list;
}

}
