/*
 * Searches a relational database for series that are structured reports and lists each hit as one
 * fixed-width text row. doQuery reads DICOM-tag search parameters through getParameter and adds a
 * WHERE clause for each one that is not empty. It runs the SELECT on a connection from
 * openConnection and appends each result through addFixedElement, updating percentThru and the
 * updating flag as it goes. The row layout comes from defaultFields and defaultFieldNames via
 * initFields. getDataFiles later reads the study and series UIDs back out of a stored row and asks
 * the PACS connection from QueryFactory for that series' files.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.StringUtil;

public class PJReportQuery extends PJRisClient {

    /**
     * Display names of the row columns. Entry i pairs with defaultFields[i], and the order matches
     * both the SELECT column order and the padding order in doQuery.
     */
    public static String[] defaultFieldNames = {
        "Patient Name", "DOB", "Patient ID", "Accession Number", "Study UID", "Series UID", "Series Status", "Body Part",
        "Series Date", "Series Time", "Series Description", "Series View", "Procedure", "Modalities", "Study Status",
        "Other Patient IDs", "Study Description", "Study Date", "Modality", "Study ID"
    };

    /**
     * Character range of each column within a row string. Each range spans exactly the width
     * padded in doQuery: "0,31" covers 32 characters for Patient Name and "32,43" covers 12 for
     * DOB, so the next column starts at 44. Changing one width in doQuery shifts every later range
     * here.
     */
    public static String[] defaultFields = {
        "0,31", "32,43", "44,67", "68,91", "92,155", "156,219", "220,235",
        "236,251", "252,263", "264,273", "274,337", "338,353", "354,417", 
        "418,433", "434,449", "450,473", "474,505", "506,517", "518,533", "534,549"
    };

    /**
     * Passes null base parameters to the parent constructor.
     */
    public PJReportQuery(String serverConnect) {
        super(serverConnect,null);
    }

    public PJReportQuery(String serverConnect, Hashtable baseParms) {
        super(serverConnect,baseParms);
    }

    /** Returns the name of the process to query for lists */
    public String getQueryProcess()
    {
        return "pjris-reports";
    }

    public int getStatusField()
    {
        // Looks the column up by its display name in the layout built by initFields, which gives
        // index 14 with the default arrays. Renaming "Study Status" in defaultFieldNames changes
        // what this returns.
        return getFields().getFieldIndex("Study Status");
    }

    public int getLevel()
    {
        return 3;
    }

    /** Indicates if this is a list of Studies */
    public boolean isStudyList()
    {
        return false;
    }

    /** Indicates if this is a list of Series */
    public boolean isSeriesList()
    {
        return true;
    }

    /** Indicates if this is a list of Data */
    public boolean isDataList()
    {
        return true;
    }

    public boolean isExpandable()
    {
        return false;
    }

    public boolean isExpandable( String row )
    {
        return false;
    }

    /**
     * Builds the column layout from the two static arrays, which must have the same length and
     * order.
     */
    public void initFields()
    {
        initFields( defaultFields, defaultFieldNames );
    }

    public QueryListModel getExpansionInstance( String query )
    {
	// Rows are leaves, so there is no expansion model to build.
	return null;
    }

    /** Does nothing; rows are not expandable. */
    public void expand( DefaultMutableTreeNode node, int row )
    {
    }

    /**
     * Clears the list, builds SQL from the current parameters, runs it and appends one row per
     * result. The updating flag is set to true first and reset to false on both the success and
     * the failure path. On failure the connection is closed and the cause is rethrown inside a
     * QueryException.
     */
    public void doQuery(String query) throws QueryException {

        long t1 = System.currentTimeMillis();

        // Progress moves from 0 while building, to 1 once the statement exists, to 90 after
        // execute returns a result set, and to 100 at the end.
        percentThru = 0;
        setUpdating(true);
        // Old rows are removed before anything else, so a failed query leaves the list empty.
        removeAllElements();
        setQuery(query);

        // Each parameter is keyed by its DICOM group/element tag. A missing value, the text "null"
        // or a blank string all become "", which makes the later length checks skip that filter.
        String patientID = getParameter("[0x0010][0x0020]");
        if (patientID == null || patientID.equals("null") || patientID.trim().length() == 0) {
            patientID = "";
        }
        String otherIDs = getParameter("[0x0010][0x1000]");
        if (otherIDs == null || otherIDs.equals("null") || otherIDs.trim().length() == 0) {
            otherIDs = "";
        }
        String accNum = getParameter("[0x0008][0x0050]");
        if (accNum == null || accNum.equals("null") || accNum.trim().length() == 0) {
            accNum = "";
        }
        String name = getParameter("[0x0010][0x0010]");
        if (name == null || name.equals("null") || name.trim().length() == 0) {
            name = "";
        }

        String address = getParameter("[0x0010][0x1040]");
        if (address == null || address.equals("null") || address.trim().length() == 0) {
            address = "";
        }
        String phones = getParameter("[0x0010][0x2154]");
        if (phones == null || phones.equals("null") || phones.trim().length() == 0) {
            phones = "";
        }
        String patientDOB = getParameter("[0x0010][0x0030]");
        // A lone "-" is also treated as empty here, because it would otherwise be read as a range
        // with no bounds.
        if (patientDOB == null || patientDOB.equals("null") || patientDOB.equals("-") || patientDOB.trim().length() == 0) {
            patientDOB = "";
        }
        String patientSex = getParameter("[0x0010][0x0040]");
        if (patientSex == null || patientSex.equals("null") || patientSex.trim().length() == 0) {
            patientSex = "";
        }
        String studyDate = getParameter("[0x0008][0x0020]");
        if (studyDate == null || studyDate.equals("null") || studyDate.trim().length() == 0) {
            studyDate = "";
        }
        String modality = getParameter("[0x0008][0x0060]");
        // A lone "*" for modality means any modality, so it is dropped and adds no clause.
        if (modality == null || modality.equals("null") || "*".equals(modality) || modality.trim().length() == 0) {
            modality = "";
        }
        String refPhys = getParameter("[0x0008][0x0090]");
        if (refPhys == null || refPhys.equals("null") || refPhys.trim().length() == 0) {
            refPhys = "";
        }
        String studyDescription = getParameter("[0x0008][0x1030]");
        if (studyDescription == null || studyDescription.equals("null") || studyDescription.trim().length() == 0) {
            studyDescription = "";
        }
        String bodyPart = getParameter("[0x0018][0x0015]");
        if (bodyPart == null || bodyPart.equals("null") || bodyPart.trim().length() == 0) {
            bodyPart = "";
        }
        String studyStatus = getParameter("[0x0032][0x000a]");
        if (studyStatus == null || studyStatus.equals("null") || studyStatus.trim().length() == 0) {
            studyStatus = "";
        }
        String seriesStatus = getParameter("[0x0100][0x0410]");
        if (seriesStatus == null || seriesStatus.equals("null") || seriesStatus.trim().length() == 0) {
            seriesStatus = "";
        }

        Connection con = null;

        try {
            // Joins series to study by study instance UID and study to patient by patient ID. It
            // keeps only series whose description is 'Structured Report', whose modality is 'SR'
            // and whose Priv value contains no 'd'. The 20 selected columns follow
            // defaultFieldNames in order, and the result indexes 1 to 20 read below depend on that
            // order.
            String sQuery = "SELECT"
                    + " PatientLevel.PatNam,PatientLevel.PatBirDat,PatientLevel.PatID,StudyLevel.AccNum,StudyLevel.StuInsUID,SeriesLevel.SerInsUID,"
                    + "SeriesLevel.Priv,SeriesLevel.BodParExa,SeriesLevel.SerDat,SeriesLevel.SerTim,SeriesLevel.SerDes,SeriesLevel.ViePos,"
                    + "SeriesLevel.ProNam,StudyLevel.Modalities,StudyLevel.Priv,"
                    + "PatientLevel.OtherIDs,StudyLevel.StuDes,StudyLevel.StuDat,"
                    + "SeriesLevel.Modality,StudyLevel.StuID"
                    + " FROM PatientLevel,StudyLevel,SeriesLevel WHERE"
                    + " SeriesLevel.StuParent=StudyLevel.StuInsUID"
                    + " AND StudyLevel.PatParent=PatientLevel.PatID AND SeriesLevel.SerDes='Structured Report' AND SeriesLevel.Priv NOT LIKE '%d%'"
                    + " AND SeriesLevel.Modality='SR'";

            if (patientID.length() > 0) {
                // Support wildcard
                if (patientID.indexOf("*") >= 0) {
                    // The value is escaped first and then each '*' becomes SQL '%', so "12*"
                    // becomes LIKE '12%'. A value without '*' gets an exact equality instead.
                    sQuery += " AND PatientLevel.PatID LIKE '" + StringUtil.getEscString(patientID).replace('*', '%') + "'";
                } else {
                    sQuery += " AND PatientLevel.PatID='" + StringUtil.getEscString(patientID) + "'";
                }
            }
            if (otherIDs.length() > 0) {
                // Support wildcard
                if (otherIDs.indexOf("*") >= 0) {
                    sQuery += " AND PatientLevel.OtherIDs LIKE '" + StringUtil.getEscString(otherIDs).replace('*', '%') + "'";
                } else {
                    sQuery += " AND PatientLevel.OtherIDs='" + StringUtil.getEscString(otherIDs) + "'";
                }
            }
            if (name.length() > 0) {
                // Name is always compared with LIKE on upper-cased text on both sides, so case is
                // ignored. With no '*' this acts as an exact, case-insensitive match.
                sQuery += " AND UPPER( PatientLevel.PatNam ) LIKE '" + StringUtil.getEscString(name).replace('*', '%').toUpperCase() + "'";
            }
            if (address.length() > 0) {
                sQuery += " AND UPPER( PatientLevel.PatAddr ) LIKE '" + StringUtil.getEscString(address).replace('*', '%').toUpperCase() + "'";
            }
            if (phones.length() > 0) {
                sQuery += " AND UPPER( PatientLevel.Phones ) LIKE '" + StringUtil.getEscString(phones).replace('*', '%').toUpperCase() + "'";
            }
            if (patientSex.length() > 0) {
                // Sex is upper-cased and must match exactly; no wildcard is supported.
                sQuery += " AND PatientLevel.PatSex='" + StringUtil.getEscString(patientSex).toUpperCase() + "'";
            }
            if (bodyPart.length() > 0) {
                // Support list
                if (bodyPart.indexOf("|") > 0) {
                    sQuery += " AND (";
                    StringTokenizer tok = new StringTokenizer(bodyPart, "|");
                    int i = 0;
                    while (tok.hasMoreTokens()) {
                        String entry = tok.nextToken();
                        // The counter puts OR only between entries, never before the first one.
                        if (i++ > 0) {
                            sQuery += " OR";
                        }
                        if (entry.indexOf("*") >= 0) {
                            sQuery += " SeriesLevel.BodParExa LIKE '" + StringUtil.getEscString(entry).replace('*', '%') + "'";
                        } else {
                            sQuery += " SeriesLevel.BodParExa='" + StringUtil.getEscString(entry) + "'";
                        }
                    }
                    sQuery += ")";
                } // Support wildcard
                else {
                    if (bodyPart.indexOf("*") >= 0) {
                        sQuery += " AND SeriesLevel.BodParExa LIKE '" + StringUtil.getEscString(bodyPart).replace('*', '%') + "'";
                    } else {
                        sQuery += " AND SeriesLevel.BodParExa='" + StringUtil.getEscString(bodyPart) + "'";
                    }
                }
            }

            // Accepted DOB forms are "-end", "start-", "start-end" and a single date. Each date
            // part is normalized by NCaseUI.getNormalizedDate and must parse as an int. If it does
            // not, only this DOB filter is dropped, with a trace message, and the query still
            // runs.
            if (patientDOB.length() > 1) {
                String stDate = null;
                String endDate = null;
                int sep = 0;
                // Support a range
                if ((sep = patientDOB.indexOf("-")) >= 0) {
                    // backwards
                    if (patientDOB.startsWith("-")) {
                        // For "-19800101", sep is 0, so the text after the dash is normalized and
                        // used as an upper bound: PatBirDat<= that value.
                        String date = patientDOB.substring(sep + 1);
                        endDate = NCaseUI.getNormalizedDate(date, null);
                        try {
                            // The parsed number itself is unused. The parse only confirms that the
                            // text placed unquoted in the SQL is numeric.
                            Integer.parseInt(endDate);
                            sQuery += " AND PatientLevel.PatBirDat<=" + endDate;
                        } catch (Exception ev) {
                            NCaseUI.trace("PJReportList", "doQuery: Invalid DOB=" + patientDOB + " Ignored", 3);
                        }
                    } // Forward
                    else if (patientDOB.endsWith("-")) {
                        // For "19700101-", sep is 8 and the text before the dash becomes a lower
                        // bound.
                        String date = patientDOB.substring(0, sep);
                        stDate = NCaseUI.getNormalizedDate(date, null);

                        try {
                            Integer.parseInt(stDate);
                            sQuery += " AND PatientLevel.PatBirDat>=" + stDate;
                        } catch (Exception ev) {
                            NCaseUI.trace("PJReportList", "doQuery: Invalid DOB=" + patientDOB + " Ignored", 3);
                        }
                    } // Range
                    else {
                        // For "19700101-19801231", sep is 8. Both halves are normalized, and both
                        // must parse before the pair of bounds is added.
                        String date = patientDOB.substring(0, sep);
                        stDate = NCaseUI.getNormalizedDate(date, null);
                        date = patientDOB.substring(sep + 1);
                        endDate = NCaseUI.getNormalizedDate(date, null);

                        try {
                            Integer.parseInt(stDate);
                            Integer.parseInt(endDate);
                            sQuery += " AND PatientLevel.PatBirDat>=" + stDate + " AND PatientLevel.PatBirDat<=" + endDate;
                        } catch (Exception ev) {
                            NCaseUI.trace("PJReportList", "doQuery: Invalid DOB=" + patientDOB + " Ignored", 3);
                        }
                    }
                } // Single date
                else {
                    // With no dash, the whole value is normalized and matched with equality.
                    stDate = NCaseUI.getNormalizedDate(patientDOB, null);
                    try {
                        Integer.parseInt(stDate);
                        sQuery += " AND PatientLevel.PatBirDat=" + stDate;
                    } catch (Exception ev) {
                        NCaseUI.trace("PJReportList", "doQuery: Invalid DOB=" + patientDOB + " Ignored", 3);
                    }
                }
            }

            if (accNum.length() > 0) {
                // Support wildcard
                if (accNum.indexOf("*") >= 0) {
                    // Same wildcard rule as the patient ID: escape the value, then map '*' to '%',
                    // or use equality when there is no '*'.
                    sQuery += " AND StudyLevel.accnum LIKE '" + StringUtil.getEscString(accNum).replace('*', '%') + "'";
                } else {
                    sQuery += " AND StudyLevel.accnum='" + StringUtil.getEscString(accNum) + "'";
                }
            }
            if (studyDescription.length() > 0) {
                // Study description always uses LIKE, so without '*' it is an exact match.
                sQuery += " AND StudyLevel.StuDes LIKE '" + StringUtil.getEscString(studyDescription).replace('*', '%') + "'";
            }
            if (studyStatus.length() > 0) {
                // Support list
                if (studyStatus.indexOf("|") > 0) {
                    // A list value is escaped and then passed to processRegexp, and its result is
                    // matched with REGEXP. This check runs first, so a value holding both '!' and
                    // '|' takes this branch.
                    sQuery += " AND StudyLevel.Priv REGEXP '" + processRegexp(StringUtil.getEscString(studyStatus)) + "'";
                } // Not clause - does not support list
                else if (studyStatus.startsWith("!")) {
                    // A leading '!' negates the match: "!D*" gives Priv NOT LIKE 'D%'.
                    String val = studyStatus.substring(1);
                    sQuery += " AND StudyLevel.Priv NOT LIKE '" + StringUtil.getEscString(val).replace('*', '%') + "'";
                } // Check for wildcard, no support for lists
                else {
                    sQuery += " AND StudyLevel.Priv LIKE '" + StringUtil.getEscString(studyStatus).replace('*', '%') + "'";
                }
            }
            if (seriesStatus.length() > 0) {
                // Support list
                if (seriesStatus.indexOf("|") > 0) {
                    // Series status follows the same three branches as study status, applied to
                    // SeriesLevel.Priv instead.
                    sQuery += " AND SeriesLevel.Priv REGEXP '" + processRegexp(StringUtil.getEscString(seriesStatus)) + "'";
                } // Not clause - does not support list
                else if (seriesStatus.startsWith("!")) {
                    String val = seriesStatus.substring(1);
                    sQuery += " AND SeriesLevel.Priv NOT LIKE '" + StringUtil.getEscString(val).replace('*', '%') + "'";
                } // Check for wildcard, no support for lists
                else {
                    sQuery += " AND SeriesLevel.Priv LIKE '" + StringUtil.getEscString(seriesStatus).replace('*', '%') + "'";
                }
            }
            if (refPhys.length() > 0) {
                // Support list
                if (refPhys.indexOf("|") > 0) {
                    // A referring physician list uses REGEXP via processRegexp; a single value
                    // uses LIKE with '*' mapped to '%'.
                    sQuery += " AND StudyLevel.RefPhyNam REGEXP '" + processRegexp(StringUtil.getEscString(refPhys)) + "'";
                } else {
                    sQuery += " AND StudyLevel.RefPhyNam LIKE '" + StringUtil.getEscString(refPhys).replace('*', '%') + "'";
                }
            }
            if (modality.length() > 0) {
                // Support list
                if (modality.indexOf("|") > 0) {
                    sQuery += " AND (";
                    StringTokenizer tok = new StringTokenizer(modality, "|");
                    int i = 0;
                    while (tok.hasMoreTokens()) {
                        String entry = tok.nextToken();
                        if (i++ > 0) {
                            sQuery += " OR";
                        }
                        // An entry with a '*' after its first character is used as a pattern.
                        // Otherwise the entry is wrapped in '%', so "CT" matches any Modalities
                        // value containing CT.
                        if (entry.indexOf("*") > 0) {
                            sQuery += " StudyLevel.Modalities LIKE '" + StringUtil.getEscString(entry).replace('*', '%') + "'";
                        } else {
                            sQuery += " StudyLevel.Modalities LIKE '%" + StringUtil.getEscString(entry) + "%'";
                        }
                    }
                    sQuery += ")";
                } // Support wildcard
                else {
                    if (modality.indexOf("*") > 0) {
                        sQuery += " AND StudyLevel.Modalities LIKE '" + StringUtil.getEscString(modality).replace('*', '%') + "'";
                    } else {
                        sQuery += " AND StudyLevel.Modalities LIKE '%" + StringUtil.getEscString(modality) + "%'";
                    }
                }
            }

            // Study date accepts a single date, "start-end", "start-" or "-end". Each part goes
            // through Long.parseLong, and non-numeric text throws an exception there. Unlike a bad
            // DOB, that exception reaches the outer catch and fails the whole query.
            if (studyDate.length() > 0 && !"-".equals(studyDate)) {
                // Support for ranges or specific dates
                int sep = studyDate.indexOf("-");
                if (sep >= 0) {
                    // When sep is 0 (as in "-20200101") no lower bound is added and only the text
                    // after the dash is used.
                    if (sep > 0) {
                        String stdate = studyDate.substring(0, sep);
                        sQuery += " AND StudyLevel.StuDat>=" + Long.parseLong(stdate.trim());
                    }
                    String indate = studyDate.substring(sep + 1);
                    if (indate.length() > 0) {
                        sQuery += " AND StudyLevel.StuDat<=" + Long.parseLong(indate.trim());
                    }
                } else {
                    sQuery += " AND StudyLevel.StuDat=" + Long.parseLong(studyDate.trim());
                }
            }

            // The connection is opened only after the SQL is fully built, so a parameter that
            // fails to parse ends the query before any connection exists.
            con = openConnection();

            Statement stmt = con.createStatement();
            percentThru = 1;

            // execute returns true when the first result is a ResultSet. Otherwise no rows are
            // added, but the statement is still closed.
            if (stmt.execute(sQuery)) {
                percentThru = 90;
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    // Column 10 holds series time as an integer number of seconds since midnight.
                    // It is converted to time-of-day text before being padded to 10 characters.
                    String sTime = NCaseUI.secondsSinceMidnightToTOD(rs.getInt(10));

                    // Each value is padded to the width of its range in defaultFields, and the
                    // concatenation order must match defaultFieldNames, or field lookups will read
                    // the wrong characters.
                    String element = ListFields.padField(rs.getString(1), 32);                  // Patient Name
                    element += ListFields.padField(rs.getString(2), 12);                                // DOB
                    element += ListFields.padField(rs.getString(3), 24);                                // Patient ID
                    element += ListFields.padField(rs.getString(4), 24);                                // Accession Number
                    element += ListFields.padField(rs.getString(5), 64);                                // Study UID
                    element += ListFields.padField(rs.getString(6), 64);                                // Series UID
                    element += ListFields.padField(rs.getString(7), 16);
                    element += ListFields.padField(rs.getString(8), 16);
                    element += ListFields.padField(rs.getString(9), 12);
                    element += ListFields.padField(sTime, 10);
                    element += ListFields.padField(rs.getString(11), 64);
                    element += ListFields.padField(rs.getString(12), 16);
                    element += ListFields.padField(rs.getString(13), 64);
                    element += ListFields.padField(rs.getString(14), 16);
                    element += ListFields.padField(rs.getString(15), 16);
                    element += ListFields.padField(rs.getString(16), 24);
                    element += ListFields.padField(rs.getString(17), 32);
                    element += ListFields.padField(rs.getString(18), 12);
                    element += ListFields.padField(rs.getString(19), 16);
                    element += ListFields.padField(rs.getString(20), 16);
                    // Stores the finished fixed-width row as one list element.
                    addFixedElement(element);
                }
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            try {
                stmt.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            // Closes the connection before rethrowing and ignores any error from close, so the
            // exception raised is the original cause wrapped in QueryException.
            try {
                con.close();
            } catch (Exception e1) {
            }
            setUpdating(false);
            throw new QueryException("PJReportQuery:sql statement failed", e);
        }
        try {
            con.close();
        } catch (Exception e1) {
        }
        percentThru = 100;
        // Elapsed milliseconds divided by 1000d gives fractional seconds, so 1500 ms is stored as
        // 1.5.
        lastQueryTook = (System.currentTimeMillis() - t1) / 1000d;
        setUpdating(false);
    }

    /** Gets the data files for a given row */
    public DataFile[] getDataFiles(int row, ProgressInfo progress) {
        // The stored row string is split by the same layout that initFields built, using the
        // column display names.
        String element = (String) elementAt(row);
        ListFields fields = getFields();
        String suid = fields.getFieldValue(element, "Study UID");
        String ser = fields.getFieldValue(element, "Series UID");

        try {
            QueryListModel sc;
            sc = QueryFactory.getPacsConnection();
            // Builds the request as the PACS connection's last query, then the study UID, then the
            // series UID, joined by '/'. Any exception is printed, and the method then returns
            // null instead of an array.
            return sc.getDataFiles(sc.getLastQuery() + "/" + suid + "/" + ser, progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
