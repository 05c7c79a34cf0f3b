package ncase.query;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * TabTitleFormat
 * Service: adapt tab headings
 */

public class TabTitleFormat
{
// local
private Vector		queryFormat=new Vector();
private Vector		dfFormat=new Vector();

/**
 * format=
 * @param format string, e.g. PatientName, SPACE, ID
 */
public TabTitleFormat(String format)
{
// Each comma-separated token maps to a query field name and a data file field name, kept in step
// across the two vectors at the same index.
StringTokenizer	tokens=new StringTokenizer(format, ",");
try
	{
	// The loop ends when nextToken throws at the end of the input; entries parsed so far are kept.
	while (true)
		{
		String	token=tokens.nextToken().trim();
		if (token.equals("PatientName"))
			{
			queryFormat.addElement(new String("patient name"));
			dfFormat.addElement("name");
			}
		else if (token.equals("StudyDate"))
			{
			queryFormat.addElement(new String("study date"));
			dfFormat.addElement("date");
			}
		else if (token.equals("AccessionNumber"))
			{
			queryFormat.addElement(new String("access_no"));
			dfFormat.addElement("accession number");
			}
		else if (token.equals("Modality"))
			{
			queryFormat.addElement(new String("modality"));
			dfFormat.addElement("modality");
			}
		else if (token.equals("PatientID"))
			{
			queryFormat.addElement(new String("patient id"));
			dfFormat.addElement("patient id");
			}
		else if (token.equals("NL"))	// newline
			{
			// The one-character separators are what getTitle later detects by length 1 and appends
			// as text.
			queryFormat.addElement(new String("\n"));
			dfFormat.addElement(new String("\n"));
			}
		else if (token.equals("COMMA"))	// comma
			{
			queryFormat.addElement(new String(","));
			dfFormat.addElement(new String(","));
			}
		else if (token.equals("SPACE"))	// space
			{
			queryFormat.addElement(new String(" "));
			dfFormat.addElement(new String(" "));
			}
		else	// taken as given
			{
			// Unknown tokens are kept as given; if one is a single character, getTitle treats it
			// as a literal separator.
			queryFormat.addElement(new String(token));
			dfFormat.addElement(new String(token));
			}
		}
	}
catch (Exception e) {return;}
}


/**
 * getTitle returns title string for the header provided or defaults to
 * @param hdr
 * @param defaultTitle
 * @return title string
 */
public String getTitle(Hdr hdr, String defaultTitle)
{
String title=defaultTitle;
String titled="";

try
	{
	int		pos=0;	
	while (true)
		{
		// The loop ends by elementAt running past the end; the catch then adopts the assembled
		// title, or keeps the default if it is empty.
		String		fieldName=(String)dfFormat.elementAt(pos++);
		if (fieldName.length()==1)	// separator
			titled=titled+fieldName;
		else
			{
			String	value=hdr.getString(fieldName);
			String	dicomName=DicomDict.getDicomName(fieldName);
			if (value==null)
				value=hdr.getString(dicomName);
			// A field with no value prints its own name, so the title never silently drops a part.
			if (value==null)
				titled=titled+fieldName;
			else if (DicomDict.isDate(dicomName))
				titled=titled+NCaseUI.getFormattedDate(value);
			else if (DicomDict.isTime(dicomName))
				titled=titled+NCaseUI.getFormattedTime(value);
			else if (DicomDict.isName(dicomName))
				titled=titled+value.replace('^', ' ').replace('=', ',');
			else
				titled=titled+value;
			}
		}
	}
catch (Exception e) {if (titled.length()>0) title=titled;}

return title;
}


/**
 * gets field value, falling back to the query parameters
 * @param treeNode
 * @param fieldName
 * @return value, or null if no field
 */
private String getFieldValue(PatientTreeNode treeNode, String fieldName)
{
try
	{
	QueryListModel	listModel=treeNode.getListModel();
	String		value=listModel.getFields().getFieldValue(treeNode.toString(), fieldName);
	if (value!=null)
		return value;

// cure the name misses
	Hashtable	params=listModel.getParameters();
	Object		v=params.get(fieldName);
	if (v!=null)
		return (String)v;

// and try with the dicom name
	String		dicomName=DicomDict.getDicomName(fieldName);
	// A reference comparison; it is taken to mean no separate DICOM name exists, so the second
	// lookup is skipped.
	if (dicomName==fieldName)
		return null;

	v=params.get(dicomName);
	if (!(v instanceof String))
		return null;
	value=(String)v;
	// The literal text "null" in the parameters counts as no value.
	if ("null".equals(value))
		return null;

	return value;
	}
catch (Exception e)
	{
	}

return null;
}


/**
 * getTitle returns title string for the tree node provided or defaults to
 * @param treeNode
 * @param defaultTitle
 * @return title string
 */
public String getTitle(PatientTreeNode treeNode, String defaultTitle)
{
String title=defaultTitle;
String titled="";

try
	{
	int		pos=0;	
	while (true)
		{
		String		fieldName=(String)queryFormat.elementAt(pos++);
		if (fieldName.length()==1)	// separator
			titled=titled+fieldName;
		else
			{
			String		value=getFieldValue(treeNode, fieldName);
			if (value==null)
				titled=titled+fieldName;
			else if (DicomDict.isDate(fieldName))
				titled=titled+NCaseUI.getFormattedDate(value);
			else if (DicomDict.isTime(fieldName))
				titled=titled+NCaseUI.getFormattedTime(value);
			else if (DicomDict.isName(fieldName))
				titled=titled+value.replace('^', ' ').replace('=', ',');
			else
				titled=titled+value;
			}
		}
	}
catch (Exception e) {if (titled.length()>0) title=titled;}

return title;
}


}; // TabTitleFormat
