/*
 * Runs a worklisted-study search against an SQL store reached through the HL7 query layer and
 * turns each result row into one fixed-width text line for a list model. doQuery reads
 * DICOM-tagged search parameters, builds a SELECT that joins PatientLevel, OrderTable and
 * StudyLevel, and sends it through doEncapsulatedQuery. It then lays the columns out at the
 * offsets declared in defaultFields. Two flags, set before doQuery, choose between matched orders,
 * unmatched studies, or no status filter. getExpansionInstance and expand let a study line be
 * opened into a DICOM series query on the same server.
 */
package ncase.query;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.HL7URL;
import ncase.util.ListFields;
import ncase.util.Modality;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

/*A bean that encapsulates the results of a query.  */
public class HL7WorklistedStudyQuery extends HL7ListModel {

    /**
     * Column titles, parallel to defaultFields: the entry at each index names the span at the same
     * index, and both arrays hold 27 entries.
     */
    public static String defaultFieldNames[] = {"Accession Number", "Procedure Code", "Procedure", "Station", "Station AE", "Study Date", "Study Time",
            "Duration", "Site", "Request Date", "Booked Date", "Referrer Code", "Referrer", "Study Status", "Modalities",
            "Study UID", "Coding Scheme", "Study ID", "Referral Source",
            "Study Comments", "Booked By", "Confirmed By",
            "Patient Name", "Patient ID", "DOB", "Sex", "Study Description"
    };
    /**
     * Inclusive start,end character offsets of each column in a row string. Each width, for
     * example "0,15" giving 16, must equal the width passed to ListFields.padField for that column
     * in doQuery, or later columns shift.
     */
    public static String defaultFields[] = {"0,15", "16,31", "32,63", "64,95",
            "96,111", "112,125", "126,135", "136,151", "152,183", "184,197",
            "198,211", "212,227", "228,251", "252,283", "284,315", "316,379",
            "380,411", "412,427", "428,491", "492,619", "620,683", "684,747",
            "748,779", "780,811", "812,823", "824,833", "834,865"
    };

    /**
     * When true, doQuery joins StudyLevel to OrderTable with AccNum <> instead of =, and the order
     * status filter is dropped.
     */
    protected boolean nonWorklist = false;
    /**
     * When true, with nonWorklist false, the order status filter is also dropped, so matched
     * orders of any status are listed.
     */
    protected boolean hasDataWorklist = false;

    public HL7WorklistedStudyQuery(String logName) {
        super(logName, null);
    }

    public HL7WorklistedStudyQuery(String logName, Hashtable param) {
        super(logName, param);
    }

    public void setNonWorklistQuery(boolean non) {
        this.nonWorklist = non;
    }

    public void setHasPrimaryDataQuery(boolean non) {
        this.hasDataWorklist = non;
    }

    public String getQueryProcess() {
        return "hl7-wl-studies";
    }

    /**
     * The "Study Status" span is filled from StudyLevel.Priv in doQuery, so this index points at
     * that value.
     */
    public int getStatusField() {
        return getFields().getFieldIndex("Study Status");
    }

    public int getLevel() {
        return 2;
    }

    public boolean isStudyList() {
        return true;
    }

    public boolean isExpandable() {
        return true;
    }

    /**
     * The key is not consulted; only the "Query.maxLevel" service option decides, and a value of
     * exactly "2" turns expansion off.
     */
    public boolean isExpandable(String key) {
        String maxLevelStr = getServiceOption("Query.maxLevel");
        if ("2".equals(maxLevelStr)) {
            return false;    // no sub-query
        }
        return true;
    }

    public void initFields() {
        initFields(defaultFields, defaultFieldNames);
    }

    /**
     * The node's string form is taken as a row line, from which getExpansionInstance cuts the
     * Study UID span. Non-patient nodes, blank lines and a null expansion model all leave the tree
     * unchanged.
     */
    public void expand(DefaultMutableTreeNode parent, int maxHits) {
        if (!(parent instanceof PatientTreeNode)) {
            return;
        }
        PatientTreeNode node = (PatientTreeNode) parent;
        String selStr = node.toString();
        if (selStr.trim().length() < 1) {
            return;
        }
        QueryListModel series = getExpansionInstance(selStr);
        if (series == null) {
            return;
        }
        expanding((DicomListModel) series, node, maxHits);
    }

    /**
     * Returns null when "Query.maxLevel" is "2", or when parsing the last query URL or building
     * the series list throws. The tag [0x0020][0x000d] is set in a copy of the parameters, so this
     * model's own parameters keep no study UID.
     */
    public QueryListModel getExpansionInstance(String study) {
        String maxLevelStr = getServiceOption("Query.maxLevel");
        if ("2".equals(maxLevelStr)) {
            return null;    // no sub-query
        }
        QueryListModel studyList;
        Hashtable params = getParamsCopy();

        params.put("[0x0020][0x000d]", getFields().getFieldValue(study, "Study UID").trim());
        try {
            // The DICOM address reuses the server, port, called and calling application of the
            // last HL7 query, so getLastQuery must already hold a query that parses as an HL7URL.
            HL7URL url = new HL7URL(getLastQuery());
            String surl = "dicom://" + url.getServer() + ":" + url.getPort()
                    + "/" + url.getCalledApp() + "/" + url.getCallingApp();
            studyList = new DicomSeriesList(surl, params);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        // The child model takes this model's proxy, login, services and name so that it runs with
        // the same settings.
        studyList.setProxy(getProxy());
        studyList.setLogin(login);
        studyList.setServices(services);
        studyList.setName(getName());
        return studyList;
    }

    /**
     * * Performs an HL7 SQL request
     */
    public void doQuery(String query)
            throws QueryException {

        // Start time for lastQueryTook, which is stored in seconds at the end.
        long t0 = System.currentTimeMillis();

        percentThru = 0;
        setUpdating(true);
        // The list is cleared before the query, so on failure the model stays empty.
        this.removeAllElements();
        setQuery(query);

        String patNam, patID, patBirDat, patSex, otherIDs;
        String stuDat, stuDes;
        String modality, refphynam, priv, targetAe, accNum;
        int index;

        // Each search parameter is read by its DICOM tag. A null, the literal text "null" or a
        // blank value counts as "no filter" and becomes "", and every later check tests length() >
        // 0.
        patID = getParameter("[0x0010][0x0020]");
        if (patID == null || patID.equals("null") || patID.trim().length() == 0) {
            patID = "";
        }

        otherIDs = getParameter("[0x0010][0x1000]");
        if (otherIDs == null || otherIDs.equals("null") || otherIDs.trim().length() == 0) {
            otherIDs = "";
        }

        accNum = getParameter("[0x0008][0x0050]");
        if (accNum == null || accNum.equals("null") || accNum.trim().length() == 0) {
            accNum = "";
        }

        patNam = getParameter("[0x0010][0x0010]");
        if (patNam == null || patNam.equals("null") || patNam.trim().length() == 0) {
            patNam = "";
        }
        String patAddr = getParameter("[0x0010][0x1040]");
        if (patAddr == null || patAddr.equals("null") || patAddr.trim().length() == 0) {
            patAddr = "";
        }
        String phones = getParameter("[0x0010][0x2154]");
        if (phones == null || phones.equals("null") || phones.trim().length() == 0) {
            phones = "";
        }
        // "-" on its own is an open date range at both ends and is treated as absent. The later
        // length() > 1 check also ignores any one-character value.
        patBirDat = getParameter("[0x0010][0x0030]");
        if (patBirDat == null || patBirDat.equals("null") || patBirDat.equals("-") || patBirDat.trim().length() == 0) {
            patBirDat = "";
        }
        patSex = getParameter("[0x0010][0x0040]");
        if (patSex == null || patSex.equals("null") || patSex.trim().length() == 0) {
            patSex = "";
        }
        stuDat = getParameter("[0x0008][0x0020]");
        if (stuDat == null || stuDat.equals("null") || stuDat.trim().length() == 0) {
            stuDat = "";
        }
        // A lone "*" means any modality, so it adds no condition.
        modality = getParameter("[0x0008][0x0060]");
        if (modality == null || modality.equals("null") || "*".equals(modality)
                || modality.trim().length() == 0) {
            modality = "";
        }
        // A lone "*" means any target AE and adds no condition.
        targetAe = getParameter("[0x0040][0x0001]");
        if (targetAe == null || targetAe.equals("null") || "*".equals(targetAe)
                || targetAe.trim().length() == 0) {
            targetAe = "";
        }
        priv = getParameter("[0x0032][0x000a]");
        if (priv == null || priv.equals("null") || priv.trim().length() == 0) {
            priv = "";
        }
        refphynam = getParameter("[0x0008][0x0090]");
        if (refphynam == null || refphynam.equals("null") || refphynam.trim().length() == 0) {
            refphynam = "";
        }
        stuDes = getParameter("[0x0008][0x1030]");
        if (stuDes == null || stuDes.equals("null") || stuDes.trim().length() == 0) {
            stuDes = "";
        }
        try {
            String theQuery =
                    "SELECT OrderTable.AccNum,OrderTable.ProcCode,OrderTable.TargetAE,"
                    + "OrderTable.TargetName,StudyLevel.StuDat,StudyLevel.StuTim,"
                    + "OrderTable.SiteCode,"
                    + "OrderTable.RefDat,OrderTable.ChkDat,"
                    + "OrderTable.Referrer,StudyLevel.Priv,"
                    + "StudyLevel.Modalities,StudyLevel.StuInsUID,"
                    + "StudyLevel.StuID,OrderTable.Source,OrderTable.Comments,"
                    + "OrderTable.Booker,OrderTable.Checker,"
                    + "OrderTable.bookedDuration,PatientLevel.PatNam,"
                    + "PatientLevel.PatID,"
                    + "PatientLevel.PatBirDat,PatientLevel.PatSex,StudyLevel.StuDes";
            theQuery = theQuery + " FROM PatientLevel,OrderTable,StudyLevel"
                    + " WHERE ";
            // With nonWorklist the join keeps study rows whose accession number differs from the
            // order's, while date and patient must still match.
            String operator = (nonWorklist) ? "<>" : "=";
            theQuery += " StudyLevel.AccNum"
                    + operator
                    + "OrderTable.AccNum"
                    + " AND StudyLevel.StuDat=OrderTable.StuDat"
                    + " AND StudyLevel.PatParent=OrderTable.PatParent"
                    + " AND StudyLevel.PatParent=PatientLevel.PatID";
            // The status filter applies only to plain worklist queries. With "ris.mustattend"
            // unset or true, only completed orders (CM or COMPLETED) pass; when it is false,
            // scheduled orders (SC or SCHEDULED) also pass.
            if (!nonWorklist && !hasDataWorklist) {
                if (NCaseUI.getBoolean("ris.mustattend", true)) {
                    theQuery += " AND (OrderTable.Status='CM' OR OrderTable.Status='COMPLETED')";
                } else {
                    theQuery += " AND (OrderTable.Status='SC' OR OrderTable.Status='SCHEDULED' OR OrderTable.Status='CM' OR OrderTable.Status='COMPLETED')";
                }
            }

            if (patID.length() > 0) {
                // Any "*" in the ID switches to LIKE. The value is escaped first and * becomes %
                // afterwards, so the wildcard added is not itself escaped.
                if (patID.indexOf("*") >= 0) {
                    theQuery = theQuery + " AND PatientLevel.PatID LIKE '"
                            + StringUtil.getEscString(patID).replace('*', '%')
                            + "'";
                } else {
                    theQuery = theQuery + " AND PatientLevel.PatID='"
                            + StringUtil.getEscString(patID) + "'";
                }
            }
            if (otherIDs.length() > 0) {
                if (otherIDs.indexOf("*") >= 0) {
                    theQuery = theQuery + " AND PatientLevel.OtherIDs LIKE '"
                            + StringUtil.getEscString(otherIDs).replace('*', '%')
                            + "'";
                } else {
                    theQuery = theQuery + " AND PatientLevel.OtherIDs='"
                            + StringUtil.getEscString(otherIDs) + "'";
                }
            }
            // Name, address and phone are always matched with LIKE on upper-cased text, so the
            // match ignores case and a value without * acts as an exact match.
            if (patNam.length() > 0) {
                theQuery = theQuery + " AND UPPER( PatientLevel.PatNam ) LIKE '" + StringUtil.getEscString(patNam).replace('*', '%').toUpperCase() + "'";
            }
            if (patAddr.length() > 0) {
                theQuery = theQuery + " AND UPPER( PatientLevel.PatAddr ) LIKE '" + StringUtil.getEscString(patAddr).replace('*', '%').toUpperCase() + "'";
            }
            if (phones.length() > 0) {
                theQuery = theQuery + " AND UPPER( PatientLevel.Phones ) LIKE '" + StringUtil.getEscString(phones).replace('*', '%').toUpperCase() + "'";
            }
            if (patSex.length() > 0) {
                // Sex is upper-cased before escaping and compared for equality.
                theQuery = theQuery + " AND PatientLevel.PatSex='" + StringUtil.getEscString(patSex.toUpperCase()) + "'";
            }
            // Birth dates accept "d", "-d", "d-" and "d1-d2". Each part is normalized, and a
            // condition is added only if the result parses as an int; otherwise the whole DOB
            // filter is skipped and a trace is logged. The bound is inserted without quotes, so it
            // is compared as a number.
            if (patBirDat.length() > 1) {
                String s0 = null;
                String s1 = null;
                if ((index = patBirDat.indexOf("-")) >= 0) {
                    if (patBirDat.startsWith("-")) {
                        s1 = NCaseUI.getNormalizedDate(patBirDat.substring(index + 1), null);
                        try {
                            Integer.parseInt(s1);
                            theQuery += " AND PatientLevel.PatBirDat<=" + s1;
                        } catch (Exception ex) {
                            NCaseUI.trace("SQLStudyList", "doQuery: Invalid DOB=" + patBirDat + " Ignored", 3);
                        }
                    } else if (patBirDat.endsWith("-")) {
                        s0 = NCaseUI.getNormalizedDate(patBirDat.substring(0, index), null);
                        try {
                            Integer.parseInt(s0);
                            theQuery += " AND PatientLevel.PatBirDat>=" + s0;
                        } catch (Exception ex) {
                            NCaseUI.trace("SQLStudyList", "doQuery: Invalid DOB=" + patBirDat + " Ignored", 3);
                        }
                    } else {
                        // With both bounds given, either one failing to parse drops both
                        // conditions, because the two appends come after both parse calls.
                        s0 = NCaseUI.getNormalizedDate(patBirDat.substring(0, index), null);
                        s1 = NCaseUI.getNormalizedDate(patBirDat.substring(index + 1), null);
                        try {
                            Integer.parseInt(s0);
                            Integer.parseInt(s1);
                            theQuery += " AND PatientLevel.PatBirDat>=" + s0;
                            theQuery += " AND PatientLevel.PatBirDat<=" + s1;
                        } catch (Exception ex) {
                            NCaseUI.trace("SQLStudyList", "doQuery: Invalid DOB=" + patBirDat + " Ignored", 3);
                        }
                    }
                } else {
                    String dob = NCaseUI.getNormalizedDate(patBirDat, null);
                    try {
                        Integer.parseInt(dob);
                        theQuery += " AND PatientLevel.PatBirDat=" + dob;
                    } catch (Exception ex) {
                        NCaseUI.trace("SQLStudyList", "doQuery: Invalid DOB=" + patBirDat + " Ignored", 3);
                    }

                }
            }
            // The accession filter works like the patient ID filter: exact match unless the value
            // contains "*".
            if (accNum.length() > 0) {
                if (accNum.indexOf("*") >= 0) {
                    theQuery = theQuery + " AND StudyLevel.accnum LIKE '"
                            + StringUtil.getEscString(accNum).replace('*', '%')
                            + "'";
                } else {
                    theQuery = theQuery + " AND StudyLevel.accnum='" + StringUtil.getEscString(accNum)
                            + "'";
                }
            }
            if (stuDes.length() > 0) {
                theQuery = theQuery + " AND StudyLevel.StuDes LIKE '" + StringUtil.getEscString(stuDes).replace('*', '%') + "'";
            }
            // Priv accepts a |-separated list joined by OR inside parentheses. This applies only
            // when "|" is past the first character. In the list, a token becomes LIKE only when
            // its "*" is past the first character; otherwise it is compared exactly. For example
            // "A|B*" gives (Priv='A' OR Priv LIKE 'B%').
            if (priv.length() > 0) {
                if (priv.indexOf("|") > 0) {
                    theQuery = theQuery + " AND (";
                    StringTokenizer st = new StringTokenizer(priv, "|");
                    int i = 0;
                    while (st.hasMoreTokens()) {
                        String pat = st.nextToken();
                        if (i > 0) {
                            theQuery += " OR";
                        }
                        i++;
                        if (pat.indexOf("*") > 0) {
                            theQuery += " StudyLevel.Priv LIKE '" + StringUtil.getEscString(pat).replace('*', '%') + "'";
                        } else {
                            theQuery += " StudyLevel.Priv='" + StringUtil.getEscString(pat) + "'";
                        }
                    }
                    theQuery += ")";
                } else {
                    // A single value starting with "!" is negated with NOT LIKE, so "!X*" excludes
                    // every Priv beginning with X.
                    if (priv.startsWith("!")) {
                        String pat = priv.substring(1);
                        theQuery += " AND StudyLevel.Priv NOT LIKE '" + StringUtil.getEscString(pat).replace('*', '%') + "'";

                    } else {
                        theQuery += " AND StudyLevel.Priv LIKE '" + StringUtil.getEscString(priv).replace('*', '%') + "'";
                    }
                }
            }
            // Referring physician follows the same list rules as Priv but has no "!" form, and a
            // single value is always matched with LIKE.
            if (refphynam.length() > 0) {
                if (refphynam.indexOf("|") > 0) {
                    theQuery = theQuery + " AND (";
                    StringTokenizer st = new StringTokenizer(refphynam, "|");
                    int i = 0;
                    while (st.hasMoreTokens()) {
                        String pat = st.nextToken();
                        if (i > 0) {
                            theQuery += " OR";
                        }
                        i++;
                        if (pat.indexOf("*") > 0) {
                            theQuery += " StudyLevel.RefPhyNam LIKE '" + StringUtil.getEscString(pat).replace('*', '%') + "'";
                        } else {
                            theQuery += " StudyLevel.RefPhyNam='" + StringUtil.getEscString(pat) + "'";
                        }
                    }
                    theQuery += ")";
                } else {
                    theQuery = theQuery + " AND StudyLevel.RefPhyNam LIKE '" + StringUtil.getEscString(refphynam).replace('*', '%') + "'";
                }
            }
            // Modality matches OrderTable.Modalities with the same list rules. A single value uses
            // LIKE only when its "*" is past the first character.
            if (modality.length() > 0) {
                if (modality.indexOf("|") > 0) {
                    theQuery = theQuery + " AND (";
                    StringTokenizer st = new StringTokenizer(modality, "|");
                    int i = 0;
                    while (st.hasMoreTokens()) {
                        String mod = st.nextToken();
                        if (i > 0) {
                            theQuery += " OR";
                        }
                        i++;
                        if (mod.indexOf("*") > 0) {
                            theQuery += " OrderTable.Modalities LIKE '" + StringUtil.getEscString(mod).replace('*', '%') + "'";
                        } else {
                            theQuery += " OrderTable.Modalities='" + StringUtil.getEscString(mod) + "'";
                        }
                    }
                    theQuery += ")";
                } else {
                    if (modality.indexOf("*") > 0) {
                        theQuery += " AND OrderTable.Modalities LIKE '"
                                + StringUtil.getEscString(modality).replace('*', '%') + "'";
                    } else {
                        theQuery += " AND OrderTable.Modalities='" + StringUtil.getEscString(modality)
                                + "'";
                    }
                }
            }
            // Orders whose target AE is stored as '*' are included with any requested AE.
            if (targetAe.length() > 0) {
                theQuery += " AND (OrderTable.TargetAE='" + StringUtil.getEscString(targetAe) + "' OR "
                        + "OrderTable.TargetAE='*')";
            }
            // Study date accepts "d", "d-", "-d" or "d1-d2". A leading "-" gives index 0, which
            // skips the lower bound. A trailing "-" leaves an empty upper part, which skips the
            // upper bound. Unlike DOB, the bounds are quoted, so they are compared as strings.
            if (stuDat.length() > 0 && !"-".equals(stuDat)) {
                index = stuDat.indexOf("-");
                if (index >= 0) {
                    String s0;
                    if (index > 0) {
                        s0 = stuDat.substring(0, index);
                        theQuery += " AND OrderTable.StuDat>='" + StringUtil.getEscString(s0) + "'";
                    }
                    s0 = stuDat.substring(index + 1);
                    if (s0.length() > 0) {
                        theQuery += " AND OrderTable.StuDat<='" + StringUtil.getEscString(s0) + "'";
                    }
                } else {
                    theQuery = theQuery + " AND OrderTable.StuDat='" + StringUtil.getEscString(stuDat) + "'";
                }
            }
            // Ordering by study date, then time, sets the order of the list lines, since rows are
            // appended in result order.
            theQuery += " ORDER BY StudyLevel.StuDat,StudyLevel.StuTim";

            // percentThru is progress in percent: 1 once the query is sent, 90 when rows come
            // back, 100 at the end.
            percentThru = 1;
            Vector v = doEncapsulatedQuery(theQuery);
            percentThru = 90;

            for (int i = 0; i < v.size(); i++) {
                String[] row = (String[]) v.elementAt(i);
                // only rows with primary modalities are listed
                String modString = Modality.filterPrimaryModalities(row[11]);
                // A null or empty result from the primary-modality filter also drops the row, so
                // studies with only non-primary modalities never appear.
                if (modString == null || modString.length() < 1) {
                    continue;
                }

                // The patID variable is reused as the buffer for the line being built. Each
                // padField width below matches the span of the same column in defaultFields.
                patID = ListFields.padField(row[0], 16);
                String procCode = row[1];
                patID += ListFields.padField(procCode, 16);

                patID += ListFields.padField(getNameOfProcedure(procCode), 32);
                // Station AE (row[2]) is written after station name (row[3]), matching the column
                // order in defaultFields rather than the SELECT order.
                String station = row[2];
                patID += ListFields.padField(row[3], 32);
                patID += ListFields.padField(station, 16);

                patID += ListFields.padField(row[4], 14);
                patID += ListFields.padField(NCaseUI.getNormalizedTime(row[5]), 10);

                // The booked duration is used when it parses as a non-zero number of minutes. A
                // missing, non-numeric or zero value falls back to the default duration of the
                // procedure code.
                int minutes = 0;
                try {
                    minutes = Integer.parseInt(row[18].trim());
                } catch (Exception e) {
                }
                if (minutes == 0) {
                    patID += ListFields.padField(getProcedureDuration(procCode), 16);
                } else {
                    patID += ListFields.padField(getFormattedDuration(minutes), 16);
                }

                String scode = row[6];
                patID += ListFields.padField(getTargetLocation(scode), 32);
                patID += ListFields.padField(row[7], 14);
                patID += ListFields.padField(row[8], 14);

                String rphysiciancode = row[9];
                patID += ListFields.padField(rphysiciancode, 16);
                patID += ListFields.padField(getReferrersName(rphysiciancode), 24);
                // Priv fills the Study Status span.
                patID += ListFields.padField(row[10], 32);

                patID += ListFields.padField(modString, 32);

                patID += ListFields.padField(row[12], 64);
                // The Coding Scheme span is always blank.
                patID += ListFields.padField("", 32);
                patID += ListFields.padField(row[13], 16);
                patID += ListFields.padField(row[14], 64);
                patID += ListFields.padField(row[15], 128);
                patID += ListFields.padField(row[16], 64);
                patID += ListFields.padField(row[17], 64);
                // Columns from index 19 on are patient name, ID, birth date, sex and study
                // description, in SELECT order.
                int idx = 19;
                patID += ListFields.padField(row[idx++], 32);
                patID += ListFields.padField(row[idx++], 32);
                patID += ListFields.padField(row[idx++], 12);
                patID += ListFields.padField(row[idx++], 10);
                patID += ListFields.padField(row[idx++], 32);
                addFixedElement(patID);
            }
        } catch (Exception ex) {
            // Any failure while building, running or formatting clears the updating flag before
            // rethrowing. Rows added before the failure stay in the list, and percentThru and
            // lastQueryTook are not updated.
            setUpdating(false);
            throw new QueryException("HL7WorlistedStudyQuery: failed", ex);
        }
        percentThru = 100;
        // Elapsed time in seconds, for example 2500 ms gives 2.5.
        lastQueryTook = (System.currentTimeMillis() - t0) / 1000.0;
        setUpdating(false);
    }
}
