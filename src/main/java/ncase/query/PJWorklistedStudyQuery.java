/*
 * Builds a SQL query over a RIS database's patient, order and study tables from query parameters
 * keyed by DICOM tag strings, runs it, and turns each returned row into one fixed-width text
 * record whose column offsets match defaultFields. doQuery reads each parameter, treats null,
 * "null" or blank as no filter, and appends one WHERE clause for each remaining value. It then
 * executes the query with a five-minute timeout and pads each column into the record before
 * addFixedElement. The nonWorklist and hasDataWorklist flags must be set before doQuery, since
 * they change the accession-number join and drop the order status filter. expand and
 * getExpansionInstance open a series-level list for a row's Study UID unless the service option
 * Query.maxLevel is "2".
 */
package ncase.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.Modality;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

/**
 * A derivative of the Study Query that queries a MySQL database with PJRis sql
 * statements.
 * 
 */
public class PJWorklistedStudyQuery extends PJRisClient {
    /**
     * Contains the Default Human Readable Field Names
     */
    public static String[] defaultFieldNames = new String[] { "Accession Number", "Procedure Code", "Procedure",
            "Station", "Station AE", "Study Date", "Study Time", "Duration", "Site", "Request Date", "Booked Date",
            "Referrer Code", "Referrer", "Study Status", "Modalities", "Study UID", "Coding Scheme", "Study ID",
            "Referral Source", "Study Comments", "Booked By", "Confirmed By", "Patient Name", "Patient ID", "DOB",
            "Sex", "Study Description" };

    /**
     * Contains the Default starting values for Field Indices
     */
    public static String[] defaultFields = new String[] { "0,15", "16,31", "32,63", "64,95", "96,111", "112,125",
            "126,135", "136,151", "152,183", "184,197", "198,211", "212,227", "228,251", "252,283", "284,315",
            "316,379", "380,411", "412,427", "428,491", "492,619", "620,683", "684,747", "748,779", "780,811",
            "812,823", "824,833", "834,865" };

    /**
     * When true, the study/order join uses "<>" on accession number instead of "=", and doQuery
     * adds no order status filter.
     */
    protected boolean nonWorklist = false;

    /**
     * When true, doQuery adds no order status filter, but studies and orders must still share an
     * accession number.
     */
    protected boolean hasDataWorklist = false;

    public PJWorklistedStudyQuery(String host) {
        super(host, null);
    }

    public PJWorklistedStudyQuery(String host, Hashtable params) {
        super(host, params);
    }

    /**
     * Turn on the ability to query for studies whose accession number does NOT
     * match the order's accession number.
     */
    public void setNonWorklistQuery(boolean nonWorklist) {
        this.nonWorklist = nonWorklist;
    }

    /**
     * Read only inside doQuery, so it takes effect on the next query run.
     */
    public void setHasPrimaryDataQuery(boolean hasDataWorklist) {
        this.hasDataWorklist = hasDataWorklist;
    }

    public String getQueryProcess() {
        return "pjris-wl-studies";
    }

    /**
     * In this layout the "Study Status" range (252,283) holds StudyLevel.Priv, the 11th result
     * column, padded to 32 characters.
     */
    public int getStatusField() {
        return getFields().getFieldIndex("Study Status");
    }

    /**
     * Return the study level.
     */
    public int getLevel() {
        return 2;
    }

    public boolean isStudyList() {
        return true;
    }

    /**
     * Return true if the server supports other query levels. If true, Then the
     * Query dialog will offer other levels to expand to for the selected level
     */
    public boolean isExpandable() {
        // Unlike the one-argument overload, this always answers true and ignores Query.maxLevel.
        return true;
    }

    public boolean isExpandable(String prototype) {
        /* No next level if QueryMaxLevel=2 is set in lst file */
        Object sys_maxlevel = getServiceOption("Query.maxLevel");
        // The prototype is not used. Only an option value equal to the String "2" stops expansion;
        // an Integer 2 or "2 " would not match.
        if ("2".equals(sys_maxlevel)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Initializes the fields from the default field layout.
     */
    public void initFields() {
        // The two arrays are parallel: entry i of defaultFields is the inclusive "start,end" range
        // of the field named by entry i of defaultFieldNames. Each width equals the padField width
        // used in doQuery, e.g. "0,15" is the 16-character accession number.
        initFields(defaultFields, defaultFieldNames);
    }

    public void expand(DefaultMutableTreeNode treeNode, int level) {
        /* Only patient tree nodes with a non-blank name are expanded */
        if (!(treeNode instanceof PatientTreeNode))
            return;
        // The node's text is the fixed-width row, later used as the prototype from which the Study
        // UID is cut, so a blank row has nothing to expand.
        PatientTreeNode node = (PatientTreeNode) treeNode;
        String nodename = node.toString();
        if (nodename.trim().length() < 1)
            return;

        // Null means expansion is switched off by Query.maxLevel, and the node is left unchanged.
        QueryListModel expand = this.getExpansionInstance(nodename);
        if (expand == null)
            return;
        else
            expanding((SQLListModel) expand, node, level);
    }

    /**
     * Return a QueryListModel used to expand the given node.
     */
    public QueryListModel getExpansionInstance(String prototype) {
        /* No next level if QueryMaxLevel=2 is set in lst file */
        Object sys_maxlevel = getServiceOption("Query.maxLevel");
        if ("2".equals(sys_maxlevel)) {
            return null;
        }
        // The Study UID goes under the DICOM Study Instance UID tag (0020,000D), so the series
        // list is limited to this study's series.
        Hashtable expansionParams = getParamsCopy();
        // The UID is cut from offsets 316-379 of the row and trimmed of its padding.
        expansionParams.put("[0x0020][0x000d]", getFields().getFieldValue(prototype, "Study UID").trim());
        // The series list reuses the last query string, proxy, login, services and name, so it
        // runs against the same service as this study list.
        QueryListModel queryList = new SQLSeriesList(this.getLastQuery(), expansionParams);
        queryList.setProxy(this.getProxy());
        queryList.setLogin(login);
        queryList.setServices(services);
        queryList.setName(getName());
        return queryList;
    }

    /**
     * Conduct the query.
     */
    public void doQuery(String origQuery) throws QueryException {
        // Used only to compute lastQueryTook on the success path.
        long startTime = System.currentTimeMillis();
        percentThru = 0;
        setUpdating(true);
        // Earlier rows are cleared before the new query, so a failed query leaves the list empty.
        removeAllElements();
        setQuery(origQuery);
        // The keys are DICOM tags: Patient ID, then Other Patient IDs, Accession Number, Patient
        // Name, Address, Telephone Numbers, Birth Date, Sex, Study Date, Modality, Scheduled
        // Station AE Title, Study Status ID, Referring Physician's Name and Study Description. A
        // null, literal "null" or whitespace-only value becomes "", which means no filter.
        String pid = getParameter("[0x0010][0x0020]");
        if (pid == null || pid.equals("null") || pid.trim().length() == 0)
            pid = "";
        String pidRes = getParameter("[0x0010][0x1000]");
        if (pidRes == null || pidRes.equals("null") || pidRes.trim().length() == 0)
            pidRes = "";
        String accnum = getParameter("[0x0008][0x0050]");
        if (accnum == null || accnum.equals("null") || accnum.trim().length() == 0)
            accnum = "";
        String lname = getParameter("[0x0010][0x0010]");

        if (lname == null || lname.equals("null") || lname.trim().length() == 0)
            lname = "";
        String address = getParameter("[0x0010][0x1040]");
        if (address == null || address.equals("null") || address.trim().length() == 0)
            address = "";
        String phones = getParameter("[0x0010][0x2154]");
        if (phones == null || phones.equals("null") || phones.trim().length() == 0)
            phones = "";
        String dobstr = getParameter("[0x0010][0x0030]");
        // A lone "-" also means no birth date filter, because it names neither end of a range.
        if (dobstr == null || dobstr.equals("null") || dobstr.equals("-") || dobstr.trim().length() == 0)
            dobstr = "";

        String sex = getParameter("[0x0010][0x0040]");
        if (sex == null || sex.equals("null") || sex.trim().length() == 0)
            sex = "";
        String date = getParameter("[0x0008][0x0020]");
        if (date == null || date.equals("null") || date.trim().length() == 0)
            date = "";
        String modalityStr = getParameter("[0x0008][0x0060]");
        // For modality and station AE, "*" alone means no filter rather than a LIKE match.
        if (modalityStr == null || modalityStr.equals("null") || "*".equals(modalityStr)
                || modalityStr.trim().length() == 0)
            modalityStr = "";
        String target = getParameter("[0x0040][0x0001]");
        if (target == null || target.equals("null") || "*".equals(target) || target.trim().length() == 0)
            target = "";
        String privileges = getParameter("[0x0032][0x000a]");
        if (privileges == null || privileges.equals("null") || privileges.trim().length() == 0)
            privileges = "";
        String reads = getParameter("[0x0008][0x0090]");
        if (reads == null || reads.equals("null") || reads.trim().length() == 0)
            reads = "";
        String stuDes = getParameter("[0x0008][0x1030]");
        if (stuDes == null || stuDes.equals("null") || stuDes.trim().length() == 0)
            stuDes = "";
        String stuDesQuery = stuDes;
        Connection con = null;
        String studyinfoQuery = null;
        String q;

        // The comparison between StudyLevel.AccNum and OrderTable.AccNum is chosen here and
        // spliced into the WHERE clause below.
        String matchString = "=";
        if (nonWorklist)
            matchString = "<>";
        try {
            // The result column order matters: columns 1-18 are read by index in the row loop.
            // Column 19 is bookedDuration only when usesExamDuration is true, and the patient
            // columns shift by one in that case.
            q = "SELECT OrderTable.AccNum,OrderTable.ProcCode,OrderTable.TargetAE,OrderTable.TargetName,"
                    + "StudyLevel.StuDat,StudyLevel.StuTim,OrderTable.SiteCode,OrderTable.RefDat,OrderTable.ChkDat,OrderTable.Referrer,"
                    + "StudyLevel.Priv,StudyLevel.Modalities,StudyLevel.StuInsUID,StudyLevel.StuID,OrderTable.Source,OrderTable.Comments,OrderTable.Booker,OrderTable.Checker";

            // usesExamDuration is called again in the row loop; both calls must agree, or the
            // patient columns are read from the wrong indices.
            if (usesExamDuration())
                q += ",OrderTable.bookedDuration";

            q += ",PatientLevel.PatNam,PatientLevel.PatID,PatientLevel.PatBirDat,PatientLevel.PatSex,StudyLevel.StuDes"
                    + " FROM PatientLevel,OrderTable,StudyLevel" + " WHERE  StudyLevel.AccNum" + matchString
                    + "OrderTable.AccNum" + " AND StudyLevel.StuDat=OrderTable.StuDat"
                    + " AND StudyLevel.PatParent=OrderTable.PatParent"
                    + " AND StudyLevel.PatParent=PatientLevel.PatID";

            // Omit the status filter in getting NonWorklistStudies

            if (nonWorklist || hasDataWorklist) {
                // omit out the status
            } else if (NCaseUI.getBoolean("ris.mustattend", true)) {
                // Worklist mode with ris.mustattend on, which is the default, lists only completed
                // orders. With it off, scheduled orders are listed too.
                q += " AND (OrderTable.Status='CM' OR OrderTable.Status='COMPLETED')";
            } else {
                q += " AND (OrderTable.Status='SC' OR OrderTable.Status='SCHEDULED' OR OrderTable.Status='CM' OR OrderTable.Status='COMPLETED')";
            }

            // A "*" anywhere makes this a LIKE with each "*" turned into "%", e.g. "12*" gives
            // LIKE '12%'. Without one it is an exact match. Escaping is applied before the
            // replacement.
            if (pid.length() > 0) {
                if (pid.indexOf("*") >= 0) {
                    q += " AND PatientLevel.PatID LIKE '" + StringUtil.getEscString(pid).replace('*', '%') + "'";
                } else {
                    q += " AND PatientLevel.PatID='" + StringUtil.getEscString(pid) + "'";
                }
            }
            if (pidRes.length() > 0) {
                if (pidRes.indexOf("*") >= 0) {
                    q += " AND PatientLevel.OtherIDs LIKE '" + StringUtil.getEscString(pidRes).replace('*', '%') + "'";
                } else {
                    q += " AND PatientLevel.OtherIDs='" + StringUtil.getEscString(pidRes) + "'";
                }
            }
            // Name, address and phones always use LIKE with both sides upper-cased, so the match
            // ignores case. A value without "*" must still match the whole column.
            if (lname.length() > 0) {
                q += " AND UPPER( PatientLevel.PatNam ) LIKE '"
                        + StringUtil.getEscString(lname).replace('*', '%').toUpperCase() + "'";
            }
            if (address.length() > 0) {
                q += " AND UPPER( PatientLevel.PatAddr ) LIKE '"
                        + StringUtil.getEscString(address).replace('*', '%').toUpperCase() + "'";
            }
            if (phones.length() > 0) {
                q += " AND UPPER( PatientLevel.Phones ) LIKE '"
                        + StringUtil.getEscString(phones).replace('*', '%').toUpperCase() + "'";
            }
            if (sex.length() > 0) {
                // Only the parameter is upper-cased, so the match depends on PatSex being stored
                // in upper case.
                q += " AND PatientLevel.PatSex='" + StringUtil.getEscString(sex).toUpperCase() + "'";
            }
            // Values shorter than two characters are ignored. The first "-" splits the value: "-X"
            // gives PatBirDat<=X, "X-" gives >=X, "X-Y" gives both bounds, and no dash gives
            // equality. Each bound is normalized and must parse as an int; otherwise only that
            // clause is dropped with a trace, and the query still runs.
            if (dobstr.length() > 1) {
                int index;
                String dobs = null;
                String dobe = null;
                if ((index = dobstr.indexOf("-")) >= 0) {
                    if (dobstr.startsWith("-")) {
                        dobs = NCaseUI.getNormalizedDate(dobstr.substring(index + 1), null);
                        try {
                            Integer.parseInt(dobs);
                            q += " AND PatientLevel.PatBirDat<=" + dobs;
                        } catch (Exception ex) {
                            NCaseUI.trace("SQLStudyList", "doQuery: Invalid DOB=" + dobstr + " Ignored", 3);
                        }
                    } else if (dobstr.endsWith("-")) {
                        dobs = NCaseUI.getNormalizedDate(dobstr.substring(0, index), null);
                        try {
                            Integer.parseInt(dobs);
                            q += " AND PatientLevel.PatBirDat>=" + dobs;
                        } catch (Exception ex) {
                            NCaseUI.trace("SQLStudyList", "doQuery: Invalid DOB=" + dobstr + " Ignored", 3);
                        }
                    } else {
                        dobs = NCaseUI.getNormalizedDate(dobstr.substring(0, index), null);
                        dobe = NCaseUI.getNormalizedDate(dobstr.substring(index + 1), null);
                        try {
                            Integer.parseInt(dobs);
                            Integer.parseInt(dobe);
                            q += " AND PatientLevel.PatBirDat>=" + dobs + " AND PatientLevel.PatBirDat<=" + dobe;
                        } catch (Exception ex) {
                            NCaseUI.trace("SQLStudyList", "doQuery: Invalid DOB=" + dobstr + " Ignored", 3);
                        }
                    }
                } else {
                    dobs = NCaseUI.getNormalizedDate(dobstr, null);
                    try {
                        Integer.parseInt(dobs);
                        q += " AND PatientLevel.PatBirDat=" + dobs;
                    } catch (Exception ex) {
                        NCaseUI.trace("SQLStudyList", "doQuery: Invalid DOB=" + dobstr + " Ignored", 3);
                    }
                }
            }
            // The accession filter applies to StudyLevel, not OrderTable, so it also narrows
            // non-worklist studies whose accession differs from the order's.
            if (accnum.length() > 0) {
                if (accnum.indexOf("*") >= 0) {
                    q += " AND StudyLevel.accnum LIKE '" + StringUtil.getEscString(accnum).replace('*', '%') + "'";
                } else {
                    q += " AND StudyLevel.accnum='" + StringUtil.getEscString(accnum) + "'";
                }
            }
            // Study description always uses LIKE, so without "*" it behaves as an exact match.
            if (stuDesQuery.length() > 0) {

                q += " AND StudyLevel.StuDes LIKE '" + StringUtil.getEscString(stuDesQuery).replace('*', '%') + "'";

            }
            if (privileges.length() > 0) {
                // "|" counts as alternation only after the first character, and it is tested
                // before "!". So "!A|B" goes to the REGEXP branch with the "!" still in place. A
                // leading "!" otherwise negates a LIKE.
                if (privileges.indexOf("|") > 0) {
                    q += " AND StudyLevel.Priv REGEXP '" + processRegexp(StringUtil.getEscString(privileges)) + "'";
                } else if (privileges.startsWith("!")) {
                    privileges = privileges.substring(1);
                    q += " AND StudyLevel.Priv NOT LIKE '" + StringUtil.getEscString(privileges).replace('*', '%') + "'";
                } else {
                    q += " AND StudyLevel.Priv LIKE '" + StringUtil.getEscString(privileges).replace('*', '%') + "'";
                }
            }
            if (reads.length() > 0) {
                if (reads.indexOf("|") > 0) {
                    q += " AND StudyLevel.RefPhyNam REGEXP '" + processRegexp(StringUtil.getEscString(reads)) + "'";
                } else {
                    q += " AND StudyLevel.RefPhyNam LIKE '" + StringUtil.getEscString(reads).replace('*', '%') + "'";
                }
            }
            // Alternatives are ORed inside one parenthesised group. For example, "CT|M*" gives AND
            // ( OrderTable.Modalities='CT' OR OrderTable.Modalities LIKE 'M%'). A "*" counts as a
            // wildcard only after the first character, so "*CT" is compared literally.
            // StringTokenizer skips empty pieces such as those in "CT||MR".
            if (modalityStr.length() > 0) {
                if (modalityStr.indexOf("|") > 0) {
                    String tempstr = q + " AND (";
                    StringTokenizer st = new StringTokenizer(modalityStr, "|");
                    String token;
                    for (int i = 0; st.hasMoreTokens(); i++) {
                        token = st.nextToken();
                        if (i > 0)
                            tempstr += " OR";
                        if (token.indexOf("*") > 0) {
                            tempstr += " OrderTable.Modalities LIKE '" + StringUtil.getEscString(token).replace('*', '%') + "'";
                        } else {
                            tempstr += " OrderTable.Modalities='" + StringUtil.getEscString(token) + "'";
                        }
                    }
                    q = tempstr + ")";
                } else if (modalityStr.indexOf("*") > 0) {
                    q += " AND OrderTable.Modalities LIKE '" + StringUtil.getEscString(modalityStr).replace('*', '%') + "'";
                } else {
                    q += " AND OrderTable.Modalities='" + StringUtil.getEscString(modalityStr) + "'";
                }
            }

            if (target.length() > 0) {
                // Orders whose TargetAE is "*" match any requested station as well as the exact
                // AE.
                q += " AND (OrderTable.TargetAE='" + StringUtil.getEscString(target) + "' OR " + "OrderTable.TargetAE='*')";
            }
            // "A-B" gives a range, "A-" only a start and "-B" only an end, and a value without a
            // dash is matched exactly. numericDate throws on non-digits. Unlike a bad birth date,
            // this fails the whole query with a QueryException.
            if (date.length() > 0 && !"-".equals(date)) {
                int index = date.indexOf("-");
                if (index >= 0) {
                    if (index > 0) {
                        String dateS = date.substring(0, index); // start date
                        q += " AND OrderTable.StuDat>=" + numericDate(dateS);
                    }
                    String dateS = date.substring(index + 1); // end date
                    if (dateS.length() > 0)
                        q += " AND OrderTable.StuDat<=" + numericDate(dateS);
                } else {
                    q += " AND OrderTable.StuDat=" + numericDate(date);
                }
            }

            // Rows come back in study date then time order, and that is the order in which they
            // are added to the list.
            studyinfoQuery = q + " ORDER BY StudyLevel.StuDat,StudyLevel.StuTim";

            con = openConnection();

            // we submit the Query to the PJRis Database
            Statement pjrisStmt = con.createStatement();
            // The timeout is in seconds. Progress jumps from 1 to 90 to 100 with no steps in
            // between.
            pjrisStmt.setQueryTimeout(300); // 5 minutes
            percentThru = 1;

            // execute returns false when the statement yields no result set; then no rows are
            // added, but the query still counts as successful.
            if (pjrisStmt.execute(studyinfoQuery)) {
                percentThru = 90;

                ResultSet rs2 = pjrisStmt.getResultSet();

                while (rs2.next()) {

                    // Only primary modalities count; studies without any are skipped
                    String modalities = rs2.getString(12);

                    // Rows whose modalities have no primary modality left after filtering are
                    // skipped, so the list can hold fewer entries than the SQL returned.
                    modalities = Modality.filterPrimaryModalities(modalities);

                    if (modalities == null || modalities.length() < 1) {
                        continue;
                    }

                    String strAccessionNumber = rs2.getString(1);
                    strAccessionNumber = ListFields.padField(strAccessionNumber, 16);

                    String proccode = rs2.getString(2);

                    // q is reused here as the record buffer. Each padField width below must equal
                    // the width of the matching defaultFields range, or later fields shift.
                    q = strAccessionNumber;
                    q += ListFields.padField(proccode, 16);

                    String procedure = getNameOfProcedure(proccode);

                    q += ListFields.padField(procedure, 32);

                    // The station name (column 4) goes before the station AE (column 3), matching
                    // the order of defaultFieldNames.
                    String targetAE = rs2.getString(3);
                    q += ListFields.padField(rs2.getString(4), 32);
                    q += ListFields.padField(targetAE, 16);

                    q += ListFields.padField(rs2.getString(5), 14);

                    String studyTime = NCaseUI.getNormalizedTime(rs2.getString(6));
                    q += ListFields.padField(studyTime, 10);

                    if (usesExamDuration()) {
                        // getInt returns 0 for SQL NULL as well as for a stored 0, and both fall
                        // back to the procedure's default duration.
                        int bookedDuration = rs2.getInt(19);
                        if (bookedDuration == 0) {
                            q += ListFields.padField(getProcedureDuration(proccode), 16);
                        } else {
                            q += ListFields.padField(getFormattedDuration(bookedDuration), 16);
                        }
                    } else {
                        q += ListFields.padField(getProcedureDuration(proccode), 16);
                    }

                    String siteCode = rs2.getString(7);
                    // The site code is not kept in the record; only the location looked up from it
                    // is.
                    String site = getTargetLocation(siteCode);
                    q += ListFields.padField(site, 32);

                    q += ListFields.padField(rs2.getString(8), 14);

                    q += ListFields.padField(rs2.getString(9), 14);

                    String referrerCode = rs2.getString(10);
                    q += ListFields.padField(referrerCode, 16);
                    // Both the referrer code (16) and its looked-up name (24) are stored, so the
                    // record keeps both forms.
                    String referrerName = getReferrersName(referrerCode);
                    q += ListFields.padField(referrerName, 24);

                    q += ListFields.padField(rs2.getString(11), 32);
                    // The filtered primary modalities are written, not the raw column value.
                    q += ListFields.padField(modalities, 32);

                    // uid
                    String thisUID = rs2.getString(13);
                    q += ListFields.padField(thisUID, 64);

                    // uidCS
                    q += ListFields.padField("", 32);

                    // studyID
                    String thisStudyID = rs2.getString(14);
                    q += ListFields.padField(thisStudyID, 16);

                    String referralSource = rs2.getString(15);
                    String studyComment = rs2.getString(16);
                    String bookedBy = rs2.getString(17);
                    String checkedBy = rs2.getString(18);
                    q += ListFields.padField(referralSource, 64);
                    q += ListFields.padField(studyComment, 128);
                    q += ListFields.padField(bookedBy, 64);
                    q += ListFields.padField(checkedBy, 64);

                    // patient columns follow the optional booked duration column
                    int column = 19;
                    if (usesExamDuration())
                        column++;
                    
                    q += ListFields.padField(rs2.getString(column++), 32);
                    q += ListFields.padField(rs2.getString(column++), 32);
                    q += ListFields.padField(rs2.getString(column++), 12);

                    q += ListFields.padField(rs2.getString(column++), 10);

                    String studyDescription = rs2.getString(column++);
                    q += ListFields.padField(studyDescription, 32);

                    // Each record is 866 characters long (offsets 0-865), one per qualifying row.
                    addFixedElement(q);
                }

            } // if studyinfo query has results
        } catch (Exception ex) {
            // con is still null if the failure came before openConnection, for example from
            // numericDate. The resulting exception from close is swallowed here, so the original
            // cause is the one reported.
            try {
                con.close();
            } catch (Exception ex2) {
            }
            // The updating flag is cleared on this path too; only the success path records
            // lastQueryTook.
            setUpdating(false);
            // The SQL or parse failure is kept as the cause. percentThru is left at whatever value
            // it had reached.
            throw new QueryException("PJWorlistedStudyQuery:sql statement failed", ex);
        }
        try {
            con.close();
        } catch (Exception ex) {
        }
        percentThru = 100;
        // Elapsed milliseconds are converted to seconds, e.g. 2350 ms gives 2.35.
        lastQueryTook = (double) (System.currentTimeMillis() - startTime) / (double) 1000;
        setUpdating(false);
    } // doQuery

    /**
     * Returns the given date value if it consists of digits only.
     */
    private static String numericDate(String value) {
        // Surrounding spaces are trimmed before the check, e.g. " 123 " returns "123", while an
        // empty value or one containing any non-digit, such as "12/3", throws
        // NumberFormatException.
        String v = value.trim();
        if (v.length() == 0)
            throw new NumberFormatException("Invalid date: " + value);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c < '0' || c > '9')
                throw new NumberFormatException("Invalid date: " + value);
        }
        return v;
    }
}
