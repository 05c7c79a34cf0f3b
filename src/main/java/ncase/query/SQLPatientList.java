/*
 * Runs patient searches against a SQL database and fills this list model with one fixed-width text
 * row per patient, for display in a query tree. doQuery reads the search parameters and builds a
 * SELECT. It targets a patient/events schema when the last query contains ":ntdfs:" after its
 * first character. Otherwise it targets PatientLevel, joined to StudyLevel whenever any
 * study-level filter is present. Each result column is padded into the character offsets listed in
 * defaultFields. expand and getExpansionInstance turn a chosen patient row into a child study or
 * event list carrying that patient's ID and name plus this list's proxy, login, services and name.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
A list of patient elements obtained from a database query.
*/

public class SQLPatientList extends SQLListModel {
	
	/**
	 * When false, doQuery adds no modality or institution filter, even if those parameters are
	 * set.
	 */
	protected boolean useModalities;
	/**
	 * When false, doQuery adds no procedure filter.
	 */
	protected boolean useProcedure;
	/**
	 * Set on the first doQuery, so usesModalities and usesProcedure are asked once per instance
	 * and the answers are reused by later queries.
	 */
	private boolean determinedFields; // determined useModalities and useProcedure

	/**
	 * Column titles, paired by index with the ranges in defaultFields when initFields is called.
	 */
	static public String[] defaultFieldNames = {
		"Patient ID",
		"Patient Name",
		"DOB",
		"Sex",
		"Other Patient IDs",
		"Address",
		"Postcode",
		"Phone",
		"Other Patient Names",
		"Insert Date"
	};

	/**
	 * Each entry is "start,end" character offsets into the row string doQuery builds. For example,
	 * "0,31" and "32,61" span the same 32 and 30 characters that doQuery passes to padField for
	 * the patient number and name.
	 */
	static public String[] defaultFields = {
		"0,31",      // Patient ID
		"32,61",     // Patient Name
		"62,71",     // DOB
		"72,82",     // Sex
		"83,106",    // Other Patient IDs
		"107,206",   // Patient Address
		"207,222",	// Postcode
		"223,286",	// Tel. No
		"287,318",    // Other Patient names
		"319,329"    // Insert Date
	};

	/**
	 * The where text goes to the superclass with no parameter table.
	 */
	public SQLPatientList(String where) {
		super(where, null);
	}

	public String getQueryProcess() {
		return "sql-patient";
	}

	public int getLevel() { return 1; }

	public boolean isStudyList() { return false; };

	public boolean isExpandable() { return true; };

	public void initFields() {
		initFields(defaultFields, defaultFieldNames);
	}

	/**
	 * Nodes other than PatientTreeNode are ignored. The node's toString is the row key used to
	 * look up that patient's fields for the child list.
	 */
	public void expand(DefaultMutableTreeNode node, int expansion) {
		if (!(node instanceof PatientTreeNode)) {
			return;
		}

		PatientTreeNode pnode = (PatientTreeNode)node;
		SQLListModel lm = (SQLListModel)getExpansionInstance(pnode.toString());

		expanding(lm, pnode, expansion);
	}

	/**
	 * Works on a copy of the parameters, so this list's own search values are not changed by the
	 * expansion.
	 */
	public QueryListModel getExpansionInstance(String patientName) {
		// modify current params
		Hashtable params = getParamsCopy();

		// The patient ID parameter is always overwritten, even when the row's ID is blank, so a
		// filter on another patient cannot carry over into the child list.
		String patID = getFields().getFieldValue(patientName, "patient id").trim();
		params.put("[0x0010][0x0020]", patID);

		// The name is added only alongside a non-empty ID. A row without an ID keeps whatever name
		// parameter was already in the copy.
		if (patID.length() > 0) {
			params.put("[0x0010][0x0010]", getFields().getFieldValue(patientName, "patient name").trim());
		}

		QueryListModel lm;
		
		// The ":ntdfs:" test matches the one in doQuery, so a patient found in the events schema
		// expands into an event list rather than a study list.
		if (lastQuery.indexOf(":ntdfs:")>0) {
			lm = new SQLCrisEventList(getLastQuery(), params);
		}
		else {
			lm = new SQLStudyList(getLastQuery(), params);
		}

		// The child list queries through the same proxy, login and services as this list and shows
		// the same name.
		lm.setProxy(getProxy());
		lm.setLogin(login);
		lm.setServices(services);
		lm.setName(getName());

		return lm;
	}

    public void nodeCreated(DefaultMutableTreeNode node) {
		if (!(node instanceof PatientTreeNode)) {
			return;
		}

	}

	/**
	 * menuQuery is ignored, and the same three parameter keys come back every time.
	 */
	public String[] getParameterNames(boolean menuQuery) {
		return new String[] {
			"[0x0008][0x2111]",
			"[0x0010][0x0020]", // pid
			"[0x0010][0x0010]"  // pnam
		};
	}
	
	public void doQuery(String query) throws QueryException {
		long fn_start = System.currentTimeMillis();
		
		// The column checks run only before the first query of this instance.
		if (!determinedFields) {
			useModalities = usesModalities();
			useProcedure = usesProcedure();
			determinedFields = true;
		}

		// Progress goes 0, then 1 once a statement exists, 90 after execution, and 100 at the end.
		// The list is emptied before any database work.
		percentThru = 0;
		setUpdating(true);
		removeAllElements();
		setQuery(query);

		// Each parameter below is reduced to "" when it is null, the literal text "null" or blank.
		// For the study date, insert date and DOB, a lone "-" also counts as empty, so a range
		// with neither end adds no filter.
		String patID = getParameter("[0x0010][0x0020]");
		if (patID == null || patID.equals("null") || patID.trim().length() == 0) patID = "";
		String otherIds = getParameter("[0x0010][0x1000]");
		if (otherIds == null || otherIds.equals("null") || otherIds.trim().length() == 0) otherIds = "";
		String pnam = getParameter("[0x0010][0x0010]");
		if (pnam == null || pnam.equals("null") || pnam.trim().length() == 0) pnam = "";
		String sex = getParameter("[0x0010][0x0040]");
		if (sex == null || sex.equals("null") || sex.trim().length() == 0) sex = "";
		String address = getParameter("[0x0010][0x1040]");
		if (address == null || address.equals("null") || address.trim().length() == 0) address = "";
		String postcode = getParameter("[0x0010][0x2154]");
		if (postcode == null || postcode.equals("null") || postcode.trim().length() == 0) postcode = "";
		String accnum = getParameter("[0x0008][0x0050]");
		if (accnum == null || accnum.equals("null") || accnum.trim().length() == 0) accnum = "";
		String stuiddate = getParameter("[0x0008][0x0020]");
		if (stuiddate == null || stuiddate.equals("null") || stuiddate.equals("-") || stuiddate.trim().length() == 0) stuiddate = "";
		String description = getParameter("[0x0008][0x1030]");
		if (description == null || description.equals("null") || description.trim().length() == 0) description = "";
		String instid = getParameter("[0x0008][0x0012]");
		if (instid == null || instid.equals("null") || instid.equals("-") || instid.trim().length() == 0) instid = "";
		String referrer = getParameter("[0x0008][0x0090]");
		if (referrer == null || referrer.equals("null") || referrer.trim().length() == 0) referrer = "";
		String dob = getParameter("[0x0010][0x0030]");
		if (dob == null || dob.equals("null") || dob.equals("-") || dob.trim().length() == 0) dob = "";
		String stuuid = getParameter("[0x0020][0x0010]");
		if (stuuid == null || stuuid.equals("null") || stuuid.trim().length() == 0) stuuid = "";
		
		// The first source-modality key is preferred. The second is read only when the first is
		// empty.
		String sourceMod = getParameter("[0x0008][0x0061]");
		if (sourceMod == null || sourceMod.equals("null") || sourceMod.trim().length() == 0) {
			sourceMod = getParameter("[0x0008][0x0060]");
			if (sourceMod == null || sourceMod.equals("null") || sourceMod.trim().length() == 0) sourceMod = "";
		}

		String siteID = getParameter("[0x0032][0x000a]");
		if (siteID == null || siteID.equals("null") || siteID.trim().length() == 0) siteID = "";
		String procedure = getParameter("[0x0032][0x1060]");
		if (procedure == null || procedure.equals("null") || procedure.trim().length() == 0) procedure = "";
		String studyTime = getParameter("[0x0008][0x0030]");
		if (studyTime == null || studyTime.equals("null") || studyTime.trim().length() == 0) studyTime = "";
		String stuInsUID = getParameter("[0x0020][0x000d]");
		if (stuInsUID == null || stuInsUID.equals("null") || stuInsUID.trim().length() == 0) stuInsUID = "";
		String institution = getParameter("[0x0008][0x0080]");
		if (institution == null || institution.equals("null") || institution.trim().length() == 0) institution = "";

		// Owner and group each fall back to a second parameter key when the first is empty.
		String owner = getParameter("[0x0000][0x1030]");
		if (owner == null || owner.equals("null") || owner.trim().length() == 0) {
			owner = getParameter("[0x0040][0x0241]");
			if (owner == null || owner.equals("null") || owner.trim().length() == 0) {
				owner = "";
			}
		}

		String group = getParameter("[0x0000][0x0600]");
		if (group == null || group.equals("null") || group.trim().length() == 0) {
			group = getParameter("[0x0008][0x0054]");
			if (group == null || group.equals("null") || group.trim().length() == 0) {
				group = "";
			}
		}

		String orig = "";
		String convert = "";
		Connection conn = null;
		boolean studyQuery = false;
		String sql = null;

		try {
			conn = openConnection();
			// Without a connection, the method returns with the list empty and updating switched
			// off, and no exception is raised.
			if (conn == null) { percentThru = 100; setUpdating(false); return; }
			Statement statement = conn.createStatement();
			percentThru=1;
			
			// indexOf must be greater than 0, so a query that begins with ":ntdfs:" takes the
			// PatientLevel branch.
			if (lastQuery.indexOf(":ntdfs:")>0) {
				sql = "SELECT surname,computer_number,dob,forenames,sex,title,nhs_number,address_1,address_2,address_3,address_4,postcode_1,postcode_2,telephone,telephone2,tel_mobile,surname_anagram FROM patient";

				// The filters are exclusive here: patient ID wins over name, and name wins over
				// date. sqlNumber throws on a non-numeric ID, which ends up as a QueryException.
				if (patID.length() > 0) {
					sql += " WHERE computer_number="+sqlNumber(patID);
				}
				else if (pnam.length() > 0) {
					// Asterisks become spaces and the ends are trimmed, so "SMITH*" searches for
					// the exact surname "SMITH".
					sql += " WHERE surname='"+getEscString(pnam.replace('*', ' ').trim())+"'";
				}
				else {
					// An 8-digit value abcdefgh is rewritten as abcd-ef-gh. A value that already
					// contains "-", such as a range, falls to the else branch and is replaced by
					// today's date.
					if (stuiddate.length() > 0 && stuiddate.indexOf("-")<0) {
						stuiddate = stuiddate.substring(0,4)+"-"+stuiddate.substring(4,6)+"-"+stuiddate.substring(6);
					}
					else {
						// no single study date given, so use the current date
						long today = System.currentTimeMillis();
						Date d = new Date(today);
						
						String ds = NCaseUI.getNormalizedDate(d);
						stuiddate = ds.substring(0,4)+"-"+ds.substring(4,6)+"-"+ds.substring(6);
					}
					// This query replaces the one above with a join against events for the chosen
					// day. It selects 19 columns, and the 18th is the creation date.
					sql = "SELECT patient.surname,patient.computer_number,patient.dob,patient.forenames,patient.sex,patient.title,patient.nhs_number,patient.address_1,patient.address_2,patient.address_3,patient.address_4,patient.postcode_1,patient.postcode_2,patient.telephone,patient.telephone2,patient.tel_mobile,patient.surname_anagram,patient.creation_date,events.event_key FROM patient,events";
					sql += " WHERE patient.computer_number=events.computer_number AND events.date='"+getEscString(stuiddate)+"'";
				}
			}
			else {
				// Every clause is appended with a leading " AND ". Later, either that prefix is
				// cut to start a WHERE, or the clauses are appended after an existing join
				// condition.
				String where = "";
				if (patID.length() > 0) {
					if (patID.indexOf("*") >= 0) {
						where += " AND PatientLevel.PatID LIKE '"+getEscString(patID).replace('*', '%')+"'";
					}
					else {
						where += " AND PatientLevel.PatID='"+getEscString(patID)+"'";
					}
				}

				if (otherIds.length() > 0) {
					if (otherIds.indexOf("*") >= 0) {
						where += " AND PatientLevel.OtherIDs LIKE '"+getEscString(otherIds).replace('*', '%')+"'";
					}
					else {
						where += " AND PatientLevel.OtherIDs='"+getEscString(otherIds)+"'";
					}
				}

				// Both the column and the pattern are upper-cased, so the name match ignores case.
				if (pnam.length() > 0) {
					// match UPPERCASE elements
					where += " AND UPPER( PatientLevel.PatNam ) LIKE '"+getEscString(pnam).replace('*', '%').toUpperCase()+"'";
				}
	
				if (address.length() > 0) {
					// An address wrapped in brackets searches the postcode column instead. For
					// example, "[AB1*]" becomes Postcode LIKE 'AB1%'.
					if (address.startsWith("[") && address.endsWith("]")) {
						String position = getEscString(address.substring(1, address.length()-1)).replace('*', '%').toUpperCase();
						where += " AND PatientLevel.Postcode LIKE '"+position+"'";
					}
					else {
						where += " AND UPPER( PatientLevel.PatAddr ) LIKE '"+getEscString(address).replace('*', '%').toUpperCase()+"'";
					}
				}


				if (postcode.length() > 0) {
					where += " AND PatientLevel.Phones LIKE '"+getEscString(postcode).replace('*', '%')+"'";
				}

				// A single character is ignored. Every date form below must normalize to something
				// Integer.parseInt accepts, or the clause is dropped and a trace is logged instead
				// of failing the query.
				if (dob.length() > 1) {
					String s = null;
					String e = null;
					int dash;
					if ((dash=dob.indexOf("-")) >= 0) {
						// "-X" gives an upper bound only. "X-" gives a lower bound only. "X-Y"
						// gives both bounds. A value with no dash is matched exactly.
						if (dob.startsWith("-")) {
							e = NCaseUI.getNormalizedDate(dob.substring(dash+1), null);
							try {
								Integer.parseInt(e); // check e parses to a number
								where += " AND PatientLevel.PatBirDat<="+e;
							} catch (Exception ex) {
								NCaseUI.trace("SQLPatientList", "doQuery: Invalid DOB="+dob+" Ignored", 3);
							}
						} else if (dob.endsWith("-")) {
							s = NCaseUI.getNormalizedDate(dob.substring(0, dash), null);
							try {
								Integer.parseInt(s);
								where += " AND PatientLevel.PatBirDat>="+s;
							} catch (Exception ex) {
								NCaseUI.trace("SQLPatientList", "doQuery: Invalid DOB="+dob+" Ignored", 3);
							}
						} else {
							s = NCaseUI.getNormalizedDate(dob.substring(0, dash), null);
							e = NCaseUI.getNormalizedDate(dob.substring(dash+1), null);
							try {
								Integer.parseInt(s);
								Integer.parseInt(e);
								where += " AND PatientLevel.PatBirDat>="+s + " AND PatientLevel.PatBirDat<="+e;
							} catch (Exception ex) {
								NCaseUI.trace("SQLPatientList", "doQuery: Invalid DOB="+dob+" Ignored", 3);
							}
						}
					} else {
						String d = NCaseUI.getNormalizedDate(dob, null);
						try {
							Integer.parseInt(d); // Parse to check number
							where += " AND PatientLevel.PatBirDat="+d;
						} catch (Exception ex) {
							NCaseUI.trace("SQLPatientList", "doQuery: Invalid DOB="+dob+" Ignored", 3);
						}
					}
				}

				if (sex.length() > 0) {
					where += " AND PatientLevel.PatSex='"+getEscString(sex.toUpperCase())+"'";
				}

				// Each filter from here on tests StudyLevel columns, so it sets studyQuery to
				// force the join with StudyLevel.
				if (accnum.length() > 0) {
					where += " AND StudyLevel.accnum LIKE '"+getEscString(accnum).replace('*', '%')+"'";
					studyQuery = true;
				}

				if (owner.length() > 0) {
					where += " AND StudyLevel.Owner LIKE '"+getEscString(owner).replace('*', '%')+"'";
					studyQuery = true;
				}

				if (group.length() > 0) {
					where += " AND StudyLevel.GroupName LIKE '"+getEscString(group).replace('*', '%')+"'";
					studyQuery = true;
				}

				if (stuInsUID.length() > 0) {
					where += " AND StudyLevel.StuInsUID LIKE '"+getEscString(stuInsUID).replace('*', '%')+"'";
					studyQuery = true;
				}

				if (description.length() > 0) {
					where += " AND StudyLevel.StuDes LIKE '"+getEscString(description).replace('*', '%')+"'";
					studyQuery = true;
				}

				if (siteID.length() > 0) {
					where += " AND StudyLevel.Priv LIKE '"+getEscString(siteID).replace('*', '%')+"'";
					studyQuery = true;
				}

				if (referrer.length() > 0) {
					// A "|" after the first character switches to a regular-expression match built
					// by processRegexp. Otherwise "*" works as the LIKE wildcard.
					if (referrer.indexOf("|") > 0) {
						where += " AND StudyLevel.RefPhyNam REGEXP '"+processRegexp(getEscString(referrer))+"'";
					} else {
						where += " AND StudyLevel.RefPhyNam LIKE '"+getEscString(referrer).replace('*', '%')+"'";
					}
					studyQuery = true;
				}

				// Modality matching uses a regular expression when "|" appears, LIKE when "*"
				// appears, and equality otherwise, always upper-cased. Institution is matched as a
				// substring, with % on both sides.
				if (useModalities) {
					if (sourceMod.length() > 0) {
						if (sourceMod.indexOf("|") > 0) {
							where += " AND StudyLevel.Modalities REGEXP '"+processRegexp(getEscString(sourceMod)).toUpperCase()+"'";
						}
						else if (sourceMod.indexOf("*") >= 0) {
							where += " AND StudyLevel.Modalities LIKE '"+getEscString(sourceMod).replace('*', '%').toUpperCase()+"'";
						}
						else {
							where += " AND StudyLevel.Modalities='"+getEscString(sourceMod).toUpperCase()+"'";
						}
						studyQuery = true;
					}

					if (institution.length() > 0) {
						where += " AND UPPER( StudyLevel.source ) LIKE '%"+getEscString(institution).replace('*', '%').toUpperCase() + "%'";
						studyQuery = true;
					}
				}

				if (useProcedure) {
					if (procedure.length() > 0) {
						where += " AND StudyLevel.proc LIKE '%"+getEscString(procedure).replace('*', '%').toUpperCase() + "%'";
						studyQuery = true;
					}
				}

				if (stuuid.length() > 0) {
					where += " AND StudyLevel.StuID LIKE '"+getEscString(stuuid).replace('*', '%')+"'";
					studyQuery = true;
				}


				// Set when a study-date or insert-date range yields a bound. It selects the
				// STRAIGHT_JOIN form of the MySQL query.
				boolean containsExtraStudyLevelFields = false;
				if (stuiddate.length() > 0) {
					studyQuery = true;

					// The tokenizer skips empty tokens. "A-B" gives from=A and to=B. "-B" skips
					// from and sets to=B. "A-" sets from=A, and then the second nextToken throws,
					// which the empty catch absorbs, so only the lower bound is applied.
					if (stuiddate.indexOf("-") >= 0) {
						// contains hyphen so it is a study date range
						String from = "";
						String to = "";

						try {
							StringTokenizer st = new StringTokenizer(stuiddate, "-");
							if (!stuiddate.trim().startsWith("-"))
								from = NCaseUI.getNormalizedDate(st.nextToken(), null);
							to = NCaseUI.getNormalizedDate(st.nextToken(), null);
						}
						catch (Exception e) {
						}

						if (from.length() > 0) {
							where += " AND StudyLevel.StuDat >="+sqlNumber(from);
						}

						if (to.length() > 0) {
							where += " AND StudyLevel.StuDat <="+sqlNumber(to);
						}

						if (from.length() > 0 || to.length() > 0) {
							containsExtraStudyLevelFields = true;
						}
					}
					else {
						where += " AND StudyLevel.StuDat="+sqlNumber(stuiddate);
					}
				}

				if (studyTime.length() > 0) {
					//"-" is used to determine a time range
					int dash;
					// Each end is normalized and then right-padded with zeros to six digits. For
					// example, a normalized "0930" becomes "093000". A value with no dash is
					// passed straight to sqlNumber without normalizing.
					if ((dash=studyTime.indexOf("-")) >= 0) {
						String from = NCaseUI.getNormalizedTime(studyTime.substring(0, dash));
						if (from.length() > 0) {
							// normalize for seconds - make sure there are enough 0s in case of piss poor time info
							from = (from + "000000").substring(0, 6);
							where += " AND StudyLevel.StuTim >="+sqlNumber(from);
							studyQuery=true;
						}

						String to = NCaseUI.getNormalizedTime(studyTime.substring(dash+1));
						if (to.length() > 0) {
							// normalize for seconds - make sure there are enough 0s in case of piss poor time info
							to = (to + "000000").substring(0, 6);
							where += " AND StudyLevel.StuTim <="+sqlNumber(to);
							studyQuery=true;
						}
					}
					else {
						// just starttime
						where += " AND StudyLevel.StuTim="+sqlNumber(studyTime);
						studyQuery=true;
					}
				}

				// Insert-date ranges follow the same tokenizer rules as study dates, but they
				// filter PatientLevel and do not set studyQuery on their own.
				if (instid.length() > 0) {
					if (instid.indexOf("-") >= 0) {
						// contains hyphen so it is an insert date range
						String from = "";
						String to = "";

						try {
							StringTokenizer st = new StringTokenizer(instid, "-");
							if (!instid.trim().startsWith("-"))
								from = NCaseUI.getNormalizedDate(st.nextToken(), null);
							to = NCaseUI.getNormalizedDate(st.nextToken(), null);
						}
						catch (Exception e) {
						}

						if (from.length() > 0) {
							where += " AND PatientLevel.InsertDate >="+sqlNumber(from);
						}

						if (to.length() > 0) {
							where += " AND PatientLevel.InsertDate <="+sqlNumber(to);
						}

						if (from.length() > 0 || to.length() > 0) {
							containsExtraStudyLevelFields = true;
						}
					}
					else {
						where += " AND PatientLevel.InsertDate="+sqlNumber(instid);
					}
				}

				// UseAnsiSQL defaults to true on MySQL. ANSI mode uses JOIN ... ON and turns the
				// clauses into a WHERE. The non-ANSI forms already contain "WHERE
				// StudyLevel.PatParent=...", so the " AND ..." clauses are appended to that
				// condition as they stand.
				if (studyQuery) {
					if (NCaseUI.getBoolean("UseAnsiSQL", isMysql())) {
						if (isMysql()) {
							// JOIN syntax is used only when the JVM is at least 1.4 and the server
							// is MySQL 5.0 or newer.
							if (NCaseUI.jvmIsAtLeast(1.4) && isMysql(conn, 5.0)) {
								// !!!!! use STRAIGHT_JOIN for better speed
								if (containsExtraStudyLevelFields) {
									sql = "Select STRAIGHT_JOIN PatientLevel.PatNam,PatientLevel.PatID,PatientLevel.PatBirDat,PatientLevel.PatSex,PatientLevel.OtherIDs,PatientLevel.PatAddr,PatientLevel.Postcode,PatientLevel.Phones,PatientLevel.OtherNames,PatientLevel.InsertDate FROM PatientLevel JOIN StudyLevel ON StudyLevel.PatParent=PatientLevel.PatID";
								}
								else {
									sql = "Select PatientLevel.PatNam,PatientLevel.PatID,PatientLevel.PatBirDat,PatientLevel.PatSex,PatientLevel.OtherIDs,PatientLevel.PatAddr,PatientLevel.Postcode,PatientLevel.Phones,PatientLevel.OtherNames,PatientLevel.InsertDate FROM PatientLevel JOIN StudyLevel ON StudyLevel.PatParent=PatientLevel.PatID";
								}

								// substring(4) drops " AND" from the first clause. For example, "
								// AND PatientLevel.PatID='7'" becomes " WHERE
								// PatientLevel.PatID='7'".
								if (where.length() > 0) {
									where = " WHERE "+where.substring(4);
								}
							}
							else {
								// mysql < 5.0 or jvm < 1.4
								sql = "Select PatientLevel.PatNam,PatientLevel.PatID,PatientLevel.PatBirDat,PatientLevel.PatSex,PatientLevel.OtherIDs,PatientLevel.PatAddr,PatientLevel.Postcode,PatientLevel.Phones,PatientLevel.OtherNames,PatientLevel.InsertDate FROM PatientLevel,StudyLevel WHERE StudyLevel.PatParent=PatientLevel.PatID";
							}
						}
						else {
							// NOT MYSQL!!!!!
							sql = "Select PatientLevel.PatNam,PatientLevel.PatID,PatientLevel.PatBirDat,PatientLevel.PatSex,PatientLevel.OtherIDs,PatientLevel.PatAddr,PatientLevel.Postcode,PatientLevel.Phones,PatientLevel.OtherNames,PatientLevel.InsertDate FROM PatientLevel JOIN StudyLevel ON StudyLevel.PatParent=PatientLevel.PatID";
							if (where.length() > 0) {
								where = " WHERE "+where.substring(4);
							}
						}
					}
					else{
						sql = "Select PatientLevel.PatNam,PatientLevel.PatID,PatientLevel.PatBirDat,PatientLevel.PatSex,PatientLevel.OtherIDs,PatientLevel.PatAddr,PatientLevel.Postcode,PatientLevel.Phones,PatientLevel.OtherNames,PatientLevel.InsertDate FROM PatientLevel,StudyLevel WHERE StudyLevel.PatParent=PatientLevel.PatID";
					}
				}
				else {
					// No study-level filter is set, so only PatientLevel is read and each patient
					// can come back at most once.
					sql = "Select PatientLevel.PatNam,PatientLevel.PatID,PatientLevel.PatBirDat,PatientLevel.PatSex,PatientLevel.OtherIDs,PatientLevel.PatAddr,PatientLevel.Postcode,PatientLevel.Phones,PatientLevel.OtherNames,PatientLevel.InsertDate FROM PatientLevel";
					if (where.length() > 0) {
						where = " WHERE "+where.substring(4);
					}
				}

				if (where.length() > 0) {
					sql += where;
				}

			}



			// The fetch size only hints how many rows to fetch at a time. The actual cap is the
			// check at the end of the row loop.
			if (maxQueryResults > 0) {
				statement.setFetchSize(maxQueryResults);
			}

			if (NCaseUI.getBoolean("SQLDebug")) {
				NCaseUI.trace("SQLPatientList", "sql<"+studyQuery+">="+sql, 99);
			}
			if (statement.execute(sql)) {
				percentThru = 90;
				ResultSet results = statement.getResultSet();
				// The column count shows which marker query ran: the patient-only form has 17
				// columns, while the events join has 19.
				int count = results.getMetaData().getColumnCount();

				int resultCount = 0;
				while (results.next()) {
					resultCount++;
					String val = null;
					if (lastQuery.indexOf(":ntdfs:")>0) {
						// Each piece is padded in the order of defaultFields. In the events
						// schema, the "name" is surname, forenames and title joined by spaces, the
						// other-ID slot holds nhs_number, and the other-names slot holds
						// surname_anagram.
						val = ListFields.padField(results.getString(2), 32);//patient number
						val += ListFields.padField(results.getString(1)+" "+results.getString(4)+" "+results.getString(6), 30);//name
						String dobql = results.getString(3);
						// A DOB stored as "0" is shown blank.
						if ("0".equals(dobql)) dobql = "";
						val += ListFields.padField(dobql, 11);//dob
						val += ListFields.padField(results.getString(5), 10);//sex
						val += ListFields.padField(results.getString(7), 24);//nhs number
						val += ListFields.padField(results.getString(8)+","+results.getString(9)+","+results.getString(10)+","+results.getString(11), 100);//addy
						val += ListFields.padField(results.getString(12)+" "+results.getString(13), 16);//postcode
						val += ListFields.padField(results.getString(14)+","+results.getString(15)+","+results.getString(16), 64);//telephones
						val += ListFields.padField(results.getString(17), 32);//surname anagram
						// the patient-only queries do not select the creation date
						String datecreate = count >= 18 ? results.getString(18) : "";
						if ("0".equals(datecreate)) datecreate = ""; 
						val += ListFields.padField(datecreate, 11);//datecreate
					}
					else {
						// The name column goes through fromUnicode and is then placed after the
						// 32-character patient number, matching the column order of defaultFields.
						val = NCaseUI.fromUnicode(results.getString(1));
						val = ListFields.padField(results.getString(2), 32)+ListFields.padField(val, 30);//2 patient number
						String s = results.getString(3);
						if ("0".equals(s)) s = "";
						val += ListFields.padField(s, 11);//3 dob
						val += ListFields.padField(results.getString(4), 10);//4 sex
						val += ListFields.padField(results.getString(5), 24);//5 other pid
						val += ListFields.padField(results.getString(6), 100);//6 address
						val += ListFields.padField(results.getString(7), 16);//7 postcode
						val += ListFields.padField(results.getString(8), 64);//8 phones
						val += ListFields.padField(results.getString(9), 32);//9 other names
						val += ListFields.padField(results.getString(10), 32);//10 insertdate
					}
					// A join returns one row per matching study, so a patient can appear several
					// times. Rows are converted to the current field layout before the contains
					// check, so repeats are skipped.
					if (studyQuery) {
						// ensure element is converted to original field mappings
						val = convertOriginalFields(val, getFields());

						if (contains(val)) {
							continue;
						}
						addElement(val);
					}
					else {
						addFixedElement(val);
					}
							
					// resultCount also counts skipped duplicates, so fewer than maxQueryResults
					// rows may be kept. A limit of zero or less is never reached.
					if (resultCount == maxQueryResults) {
						break;
					}
				}
			}
		} catch (Exception e) {
			// On failure the elapsed time is still recorded. Any error while closing, including a
			// connection that was never opened, is swallowed. The original exception is wrapped
			// together with the SQL text.
			setUpdating(false);
			lastQueryTook = (System.currentTimeMillis()-fn_start)/1000.0;
			try {
				conn.close();
			} catch (Exception ignored) {}
			System.out.println("SQLPatientList failed: " + e);
			throw new QueryException("sql statement failed<"+sql+">", e);
		}

		try {
			conn.close();
		}
		catch (Exception ignored) {
		}

		percentThru = 100;
		// Elapsed milliseconds are stored as seconds. For example, 1500 ms gives 1.5.
		lastQueryTook = (System.currentTimeMillis()-fn_start)/1000.0;
		setUpdating(false);
	}

	/**
	 * Trims the value and returns it only if it is digits with an optional single decimal part.
	 * For example, " 123 " returns "123" and "12.5" passes, while "12-5" or "" throws
	 * IllegalArgumentException. Inside doQuery that exception becomes a QueryException.
	 */
	private static String sqlNumber(String value) {
		String v = value.trim();
		if (!v.matches("\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("not a number: " + value);
		}
		return v;
	}
}
