/*
 * Runs a letter-list query and fills this list model with its rows. doQuery reads search values
 * from the attribute string and turns each non-empty one into an extra AND condition on a SELECT.
 * That SELECT joins the patient, study and series tables and keeps only series in group
 * 'RIS.LETTERS'. The query runs through doEncapsulatedQuery, and each returned row is packed into
 * one fixed-width string whose column spans are defaultFields, labelled by defaultFieldNames. The
 * list is flat, since every expansion hook returns false or null, and percentThru and the updating
 * flag are set at each stage of doQuery.
 */
package ncase.query;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

public class HL7LetterQuery extends HL7ListModel {
	/**
	 * Column labels, one per span in defaultFields and in the same order as the SELECT list and
	 * the padded key built in doQuery; all three hold 16 entries and must stay aligned.
	 */
	public static String defaultFieldNames[] = {"Patient Name","DOB","Patient ID","Accession Number","Study UID",
												"Series UID","Series Status",
												"Body Part","Series Date","Series Time","Series Description",
												"Series View","Procedure","Modality","Study Status",
												"Other Patient IDs"												
												};
	/**
	 * Inclusive start,end character spans into each row string. Each span's length equals the
	 * padField width used in doQuery: "0,31" is 32 characters for the name and "264,273" is 10 for
	 * the series time. Changing one width therefore means shifting every later span.
	 */
	public static String defaultFields[] = { "0,31","32,43","44,67","68,91","92,155","156,219","220,235",
												"236,251","252,263","264,273","274,337","338,353",
												"354,417","418,433","434,449","450,473"};

	public HL7LetterQuery(String host) {
		super(host,null);
	}

	public HL7LetterQuery(String host,Hashtable attrs) {
		super(host,attrs);
	}

	public String getQueryProcess() {
		return "hl7-letters";
	}

	public int getLevel() {
		return 3;		
	}

	public boolean isStudyList() {
		return false;
	}

	public boolean isExpandable() {
		return false;
	}

	public boolean isExpandable(String element) {
		return false;
	}

	/**
	 * Loads the fixed spans and labels declared above through the inherited two-array initFields.
	 */
	public void initFields() {
		initFields(defaultFields,defaultFieldNames);
	}

	public void expand(DefaultMutableTreeNode ancestor,int row) {
		// no expanding
	}

	/**
	 * Returns null because no row is expandable, consistent with both isExpandable overloads
	 * returning false.
	 */
	public QueryListModel getExpansionInstance(String element) {
		return null;
	}

	/**
	 * Clears the list, stores attrsStr, builds and runs the SQL, then adds one fixed-width element
	 * per returned row.
	 */
	public void doQuery(String attrsStr) throws QueryException {
		long startTime = System.currentTimeMillis();
		percentThru = 0;
		setUpdating(true);
		removeAllElements();
		// Stored before any of the getParameter calls that follow.
		setQuery(attrsStr);

		// Each value becomes an empty string when missing, the literal text "null" or blank, and
		// an empty value adds no condition; dob also treats "-" as empty and modality treats "*"
		// as empty.
		String patientID = getParameter("[0x0010][0x0020]");
		if (patientID == null || patientID.equals("null") || patientID.trim().length() == 0) patientID = ""; 

		String otherids = getParameter("[0x0010][0x1000]");
		if (otherids == null || otherids.equals("null") || otherids.trim().length() == 0) otherids = ""; 

		String accNum = getParameter("[0x0008][0x0050]");
		if (accNum == null || accNum.equals("null") || accNum.trim().length() == 0) accNum = ""; 

		String patientName = getParameter("[0x0010][0x0010]");
		if (patientName == null || patientName.equals("null") || patientName.trim().length() == 0) patientName = ""; 

		String patientAddress = getParameter("[0x0010][0x1040]");
		if (patientAddress == null || patientAddress.equals("null") || patientAddress.trim().length() == 0) patientAddress = ""; 

		String patientPhones = getParameter("[0x0010][0x2154]");
		if (patientPhones == null || patientPhones.equals("null") || patientPhones.trim().length() == 0) patientPhones = ""; 

		String dob = getParameter("[0x0010][0x0030]");
		if (dob == null || dob.equals("null") || dob.equals("-") || dob.trim().length() == 0) dob = ""; 

		String gender = getParameter("[0x0010][0x0040]");
		if (gender == null || gender.equals("null") || gender.trim().length() == 0) gender = ""; 

		String studyDate = getParameter("[0x0008][0x0021]");
		if (studyDate == null || studyDate.equals("null") || studyDate.trim().length() == 0) studyDate = ""; 

		String modality = getParameter("[0x0008][0x0060]");
		if (modality == null || modality.equals("null") || "*".equals(modality) || modality.trim().length() == 0) modality = ""; 

		String referPhys = getParameter("[0x0008][0x0090]");
		if (referPhys == null || referPhys.equals("null") || referPhys.trim().length() == 0) referPhys = ""; 

		String procDesc = getParameter("[0x0008][0x1030]");
		if (procDesc == null || procDesc.equals("null") || procDesc.trim().length() == 0) procDesc = ""; 

		String bodyPart = getParameter("[0x0018][0x0015]");
		if (bodyPart == null || bodyPart.equals("null") || bodyPart.trim().length() == 0) bodyPart = ""; 

		String studyStatus = getParameter("[0x0032][0x000a]");
		if (studyStatus == null || studyStatus.equals("null") || studyStatus.trim().length() == 0) studyStatus = ""; 

		String seriesStatus = getParameter("[0x0100][0x0410]");
		if (seriesStatus == null || seriesStatus.equals("null") || seriesStatus.trim().length() == 0) seriesStatus = ""; 

		try {
			// Base query joining series to study and study to patient. Its 16 selected columns are
			// read back by position as data[0] to data[15]. Every filter below appends with " AND
			// ", so their order does not change the result.
			String fromStudy = "SELECT "+
						"PatientLevel.PatNam,"+
						"PatientLevel.PatBirDat,"+
						"PatientLevel.PatID,"+
						"StudyLevel.AccNum,"+
						"StudyLevel.StuInsUID,"+
						"SeriesLevel.SerInsUID,"+
						"SeriesLevel.Priv,"+
						"SeriesLevel.BodParExa,"+
						"SeriesLevel.SerDat,"+
						"SeriesLevel.SerTim,"+
						"SeriesLevel.SerDes,"+
						"SeriesLevel.ViePos,"+
						"SeriesLevel.ProNam,"+
						"SeriesLevel.Modality,"+
						"StudyLevel.Priv,"+
						"PatientLevel.OtherIDs"+
						" FROM "+
						"PatientLevel,"+
						"StudyLevel,"+
						"SeriesLevel"+
						" WHERE "+
						"SeriesLevel.StuParent"+
						"="+
						"StudyLevel.StuInsUID"+
						" AND "+
						"StudyLevel.PatParent"+
						"="+
						"PatientLevel.PatID"+
						" AND "+
						"SeriesLevel.GroupName='RIS.LETTERS'";

			// A '*' anywhere switches to LIKE, with '*' turned into '%' after escaping through
			// getEscString, so 12* gives LIKE '12%'; otherwise the comparison is exact.
			if (patientID.length() > 0) {
				if (patientID.indexOf("*") >= 0) {
					fromStudy += " AND "+
							"PatientLevel.PatID"+
							" LIKE '" + StringUtil.getEscString(patientID,getApostropheEscapeChar()).replace('*','%') + "'";
				} else {
					fromStudy += " AND "+
							"PatientLevel.PatID"+
							"='" + StringUtil.getEscString(patientID,getApostropheEscapeChar()) + "'";
				}
			}
			
			if (otherids.length() > 0) {
				if (otherids.indexOf("*") >= 0) {
					fromStudy += " AND "+
							"PatientLevel.OtherIDs"+
							" LIKE '" + StringUtil.getEscString(otherids,getApostropheEscapeChar()).replace('*','%') + "'";
				} else {
					fromStudy += " AND "+
							"PatientLevel.OtherIDs"+
							"='" + StringUtil.getEscString(otherids,getApostropheEscapeChar()) + "'";
				}
			}
			
			// Name, address and phone filters always use LIKE on an upper-cased column and value,
			// so case is ignored, and a value without '*' must still match the whole text.
			if (patientName.length() > 0) {
				fromStudy += " AND UPPER( "+
						"PatientLevel.PatNam ) LIKE '" +
						StringUtil.getEscString(patientName,getApostropheEscapeChar()).replace('*','%').toUpperCase() + "'";
			}

			if (patientAddress.length() > 0) {
				fromStudy += " AND UPPER( "+
						"PatientLevel.PatAddr ) LIKE '" +
						StringUtil.getEscString(patientAddress,getApostropheEscapeChar()).replace('*','%').toUpperCase() + "'";
			}

			if (patientPhones.length() > 0) {
				fromStudy += " AND UPPER( "+
						"PatientLevel.Phones ) LIKE '" +
						StringUtil.getEscString(patientPhones,getApostropheEscapeChar()).replace('*','%').toUpperCase() + "'";
			}

			// Exact comparison; only the value is upper-cased, not the column.
			if (gender.length() > 0) {
				fromStudy += " AND "+
						"PatientLevel.PatSex"+
						"='" + StringUtil.getEscString(gender,getApostropheEscapeChar()).toUpperCase() + "'";
			}

			// A '|' after the first character splits the value into alternatives joined by OR
			// inside parentheses, each either LIKE or exact. For example HEAD|CHEST* gives AND (
			// SeriesLevel.BodParExa='HEAD' OR SeriesLevel.BodParExa LIKE 'CHEST%'). Otherwise the
			// value is handled as a single term.
			if (bodyPart.length() > 0) {
				if (bodyPart.indexOf("|") > 0) {
					String tmp = " AND (";
					StringTokenizer st = new StringTokenizer(bodyPart,"|");
					int j=0;
					while (st.hasMoreTokens()) {
						String bp = StringUtil.getEscString(st.nextToken(),getApostropheEscapeChar());
						// j counts tokens so that OR goes before every token except the first.
						if (j++ > 0) tmp += " OR";
						if (bp.indexOf("*") >= 0) {
							tmp += " "+
								"SeriesLevel.BodParExa"+
								" LIKE '" + bp.replace('*','%') + "'";
						} else {
							tmp += " "+
								"SeriesLevel.BodParExa"+
								"='" + bp + "'";
						}
					}
					tmp += ")";
					fromStudy += tmp;
				} else if (bodyPart.indexOf("*") >= 0) {
					fromStudy += " AND "+
							"SeriesLevel.BodParExa"+
							" LIKE '" + StringUtil.getEscString(bodyPart,getApostropheEscapeChar()).replace('*','%') + "'";
				} else {
					fromStudy += " AND "+
							"SeriesLevel.BodParExa"+
							"='" + StringUtil.getEscString(bodyPart,getApostropheEscapeChar()) + "'";
				}
			}

			// Needs at least two characters, so a single-character value adds no filter. Each side
			// goes through getNormalizedDate and must then parse as an int, or that condition is
			// skipped with a trace instead of failing the query; values are appended unquoted.
			if (dob.length() > 1) {
				// DOB, NO '-' means equals, '-#' means <=, '#-' means >=, '#-#' means between
				String startDOB = null;
				String endDOB = null;
				int k = -1;
				// Only the first '-' splits the value: A-B gives PatBirDat>=A AND PatBirDat<=B,
				// using the normalized forms of A and B.
				if ((k = dob.indexOf("-")) >= 0) {
					if (dob.startsWith("-")) {
						String tmp = NCaseUI.getNormalizedDate(dob.substring(k+1),null);
						try {
							Integer.parseInt(tmp);
							fromStudy += " AND "+
								"PatientLevel.PatBirDat"+
								"<="+tmp;
						} catch (Exception e) {
							NCaseUI.trace("HL7LetterQuery","doQuery: Invalid DOB="+dob+" Ignored",3);
						}
					} else if (dob.endsWith("-")) {
						String tmp = NCaseUI.getNormalizedDate(dob.substring(0,k),null);
						try {
							Integer.parseInt(tmp);
							fromStudy += " AND "+
								"PatientLevel.PatBirDat"+
								">="+tmp;
						} catch (Exception e) {
							NCaseUI.trace("HL7LetterQuery","doQuery: Invalid DOB="+dob+" Ignored",3);
						}
					} else {
						// Both parses run before the append, so if either side is not numeric,
						// neither bound is added.
						String tmp1 = NCaseUI.getNormalizedDate(dob.substring(0,k),null);
						String tmp2 = NCaseUI.getNormalizedDate(dob.substring(k+1),null);
						try {
							Integer.parseInt(tmp1);
							Integer.parseInt(tmp2);
							fromStudy += " AND "+
								"PatientLevel.PatBirDat"+
								">="+tmp1+" AND "+
								"PatientLevel.PatBirDat"+
								"<="+tmp2;
						} catch (Exception e) {
							NCaseUI.trace("HL7LetterQuery","doQuery: Invalid DOB="+dob+" Ignored",3);
						}
					}
				} else {
					String tmp = NCaseUI.getNormalizedDate(dob,null);
					try {
						Integer.parseInt(tmp);
						fromStudy += " AND "+
							"PatientLevel.PatBirDat"+
							"="+tmp;
					} catch (Exception e) {
						NCaseUI.trace("HL7LetterQuery","doQuery: Invalid DOB="+dob+" Ignored",3);
					}
				}
			}

			// Same '*' rule as patient ID, applied to StudyLevel.accnum.
			if (accNum.length() > 0) {
				if (accNum.indexOf("*") >= 0) {
					fromStudy += " AND "+
							"StudyLevel.accnum"+
							" LIKE '" + StringUtil.getEscString(accNum,getApostropheEscapeChar()).replace('*','%') + "'";
				} else {
					fromStudy += " AND "+
							"StudyLevel.accnum"+
							"='" + StringUtil.getEscString(accNum,getApostropheEscapeChar()) + "'";
				}
			}

			// Always LIKE, so a value without '*' must match the whole description.
			if (procDesc.length() > 0) {
				fromStudy += " AND "+
						"StudyLevel.StuDes"+
						" LIKE '" + StringUtil.getEscString(procDesc,getApostropheEscapeChar()).replace('*','%') + "'";
			}

			// '|' splits the value into OR alternatives, each either LIKE or exact. A single value
			// starting with '!' becomes NOT LIKE on the rest. Any other single value uses LIKE
			// with '*' turned into '%'.
			if (studyStatus.length() > 0) {
				if (studyStatus.indexOf("|") > 0) {
					String tmp = " AND (";
					StringTokenizer st = new StringTokenizer(studyStatus,"|");
					int j=0;
					while (st.hasMoreTokens()) {
						String ss = StringUtil.getEscString(st.nextToken(),getApostropheEscapeChar());
						if (j++ > 0) tmp += " OR";
						if (ss.indexOf("*") > 0) {
							tmp += " "+
								"StudyLevel.Priv"+
								" LIKE '" + ss.replace('*','%') + "'";
						} else {
							tmp += " "+
								"StudyLevel.Priv"+
								"='" + ss + "'";
						}
					}
					tmp += ")";
					fromStudy += tmp;
				} else if (studyStatus.startsWith("!")) {
					String ss = StringUtil.getEscString(studyStatus.substring(1),getApostropheEscapeChar());
					fromStudy += " AND "+
							"StudyLevel.Priv"+
							" NOT LIKE '" + ss.replace('*','%') + "'";
				} else {
					fromStudy += " AND "+
							"StudyLevel.Priv"+
							" LIKE '" + StringUtil.getEscString(studyStatus,getApostropheEscapeChar()).replace('*','%') + "'";
				}
			}

			// Same three forms as study status, applied to SeriesLevel.Priv.
			if (seriesStatus.length() > 0) {
				if (seriesStatus.indexOf("|") > 0) {
					String tmp = " AND (";
					StringTokenizer st = new StringTokenizer(seriesStatus,"|");
					int j=0;
					while (st.hasMoreTokens()) {
						String ss = StringUtil.getEscString(st.nextToken(),getApostropheEscapeChar());
						if (j++ > 0) tmp += " OR";
						if (ss.indexOf("*") > 0) {
							tmp += " "+
								"SeriesLevel.Priv"+
								" LIKE '" + ss.replace('*','%') + "'";
						} else {
							tmp += " "+
								"SeriesLevel.Priv"+
								"='" + ss + "'";
						}
					}
					tmp += ")";
					fromStudy += tmp;
				} else if (seriesStatus.startsWith("!")) {
					String ss = StringUtil.getEscString(seriesStatus.substring(1),getApostropheEscapeChar());
					fromStudy += " AND "+
							"SeriesLevel.Priv"+
							" NOT LIKE '" + ss.replace('*','%') + "'";
				} else {
					fromStudy += " AND "+
							"SeriesLevel.Priv"+
							" LIKE '" + StringUtil.getEscString(seriesStatus,getApostropheEscapeChar()).replace('*','%') + "'";
				}
			}

			// '|' gives OR alternatives as above; a single value always uses LIKE with '*' turned
			// into '%'.
			if (referPhys.length() > 0) {
				if (referPhys.indexOf("|") > 0) {
					String tmp = " AND (";
					StringTokenizer st = new StringTokenizer(referPhys,"|");
					int j=0;
					while (st.hasMoreTokens()) {
						String rp = StringUtil.getEscString(st.nextToken(),getApostropheEscapeChar());
						if (j++ > 0) tmp += " OR";
						if (rp.indexOf("*") > 0) {
							tmp += " "+
								"StudyLevel.RefPhyNam"+
								" LIKE '" + rp.replace('*','%') + "'";
						} else {
							tmp += " "+
								"StudyLevel.RefPhyNam"+
								"='" + rp + "'";
						}
					}
					tmp += ")";
					fromStudy += tmp;
				} else {
					fromStudy += " AND "+
							"StudyLevel.RefPhyNam"+
							" LIKE '" + 
							StringUtil.getEscString(referPhys,getApostropheEscapeChar()).replace('*','%') + "'";
				}
			}

			// Matches StudyLevel.Modalities, not the series Modality column that is selected; '|'
			// gives OR alternatives and a '*' gives LIKE.
			if (modality.length() > 0) {
				if (modality.indexOf("|") > 0) {
					String tmp = " AND (";
					StringTokenizer st = new StringTokenizer(modality,"|");
					int j=0;
					while (st.hasMoreTokens()) {
						String mod = StringUtil.getEscString(st.nextToken(),getApostropheEscapeChar());
						if (j++ > 0) tmp += " OR";
						if (mod.indexOf("*") > 0) {
							tmp += " "+
								"StudyLevel.Modalities"+
								" LIKE '" + mod.replace('*','%') + "'";
						} else {
							tmp += " "+
								"StudyLevel.Modalities"+
								"='" + mod + "'";
						}
					}
					tmp += ")";
					fromStudy += tmp;
				} else if (modality.indexOf("*") > 0) {
					fromStudy += " AND "+
							"StudyLevel.Modalities"+
							" LIKE '" + StringUtil.getEscString(modality,getApostropheEscapeChar()).replace('*','%') + "'";
				} else {
					fromStudy += " AND "+
							"StudyLevel.Modalities"+
							"='" + StringUtil.getEscString(modality,getApostropheEscapeChar()) + "'";
				}
			}

			// k locates the first '-'. Trimmed text before it adds SerDat>=, and trimmed text
			// after it adds SerDat<=, each only if non-empty and numeric. So A- adds only the
			// lower bound, -B only the upper, and a value with no '-' adds an equality. Unlike
			// dob, these values are not normalized.
			if (studyDate.length() > 0 && !"-".equals(studyDate)) {
				// studyDate, NO '-' means equals, '-#' means <=, '#-' means >=, '#-#' means between
				int k = studyDate.indexOf("-");
				if (k >= 0) {
					if (k > 0) {
						String tmp = studyDate.substring(0,k).trim();
						try {
							Integer.parseInt(tmp);
							fromStudy += " AND "+
								"SeriesLevel.SerDat"+
								">="+tmp;
						} catch (Exception e) {
							NCaseUI.trace("HL7LetterQuery","doQuery: Invalid Series Date="+studyDate+" Ignored",3);
						}
					}
					String tmp = studyDate.substring(k+1).trim();
					if (tmp.length() > 0) {
						try {
							Integer.parseInt(tmp);
							fromStudy += " AND "+
								"SeriesLevel.SerDat"+
								"<="+tmp;
						} catch (Exception e) {
							NCaseUI.trace("HL7LetterQuery","doQuery: Invalid Series Date="+studyDate+" Ignored",3);
						}
					}
				} else {
					String tmp = studyDate.trim();
					try {
						Integer.parseInt(tmp);
						fromStudy += " AND "+
							"SeriesLevel.SerDat"+
							"="+tmp;
					} catch (Exception e) {
						NCaseUI.trace("HL7LetterQuery","doQuery: Invalid Series Date="+studyDate+" Ignored",3);
					}
				}
			}

			// Progress is 1 while the query runs and 90 once rows are back; formatting the rows
			// covers the rest up to 100.
			percentThru = 1;
			Vector list = doEncapsulatedQuery(fromStudy);
			percentThru = 90;

			for (int i=0; i<list.size(); i++) {
				// Each row is a String[] in SELECT order, so data[9] is SerTim and data[15] is
				// OtherIDs.
				String[] data = (String[])list.elementAt(i);
				String seriesTime = "";
				try {
					// SerTim is read as seconds since midnight and formatted as a time of day; a
					// missing or non-numeric value leaves it empty rather than dropping the row.
					seriesTime = NCaseUI.secondsSinceMidnightToTOD(Integer.parseInt(data[9].trim()));
				} catch (Exception e) {
				}
				
				// Each column is padded to the width of its defaultFields span, so the offsets of
				// the concatenated string match those spans.
				String key = "";

				key += ListFields.padField(data[0],32);
				key += ListFields.padField(data[1],12);
				key += ListFields.padField(data[2],24);
				key += ListFields.padField(data[3],24);
				key += ListFields.padField(data[4],64);
				key += ListFields.padField(data[5],64);
				key += ListFields.padField(data[6],16);
				key += ListFields.padField(data[7],16);
				key += ListFields.padField(data[8],12);
				key += ListFields.padField(seriesTime,10);
				key += ListFields.padField(data[10],64);
				key += ListFields.padField(data[11],16);
				key += ListFields.padField(data[12],64);
				key += ListFields.padField(data[13],16);
				key += ListFields.padField(data[14],16);
				key += ListFields.padField(data[15],24);
				addFixedElement(key);
			}
			
		} catch (Exception e) {
			// Any failure while building or running the query, or while formatting rows, is
			// rethrown as a QueryException. In that case the timing below is not reached.
			setUpdating(false);
			throw new QueryException("HL7LetterQuery: failed",e);
		}
		// Reached only on success; lastQueryTook is in seconds, so 2500 ms gives 2.5.
		percentThru = 100;
		long endTime = System.currentTimeMillis();
		lastQueryTook = (double)(endTime - startTime)/1000.0;// seconds
		setUpdating(false);
	}
}
