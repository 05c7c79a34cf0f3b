/*
 * Runs a search for error events in the event table and turns each returned row into one
 * fixed-width text record. doQuery first clears earlier results and loads the caller's where
 * clause through setQuery, then reads search values back with getParameter. It turns patient ID,
 * name, birth date, insert date and insert time into extra SQL conditions on a SELECT that always
 * keeps EventType like 'ERROR_%'. It then runs the query through doEncapsulatedQuery, pads each
 * column to a set width and stores the joined line with addFixedElement. The column offsets in
 * defaultFields must match those pad widths, so a display can cut the records back into fields.
 */
package ncase.query;

import java.util.Hashtable;
import java.util.Vector;

import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

/**
 * Query for error events of the HL7 monitor event table.
 */
public class ErrorEventQuery extends PJRisClient {

    /**
     * Constructor
     *
     */
    public ErrorEventQuery(String connection) {
        this(connection, null,null,null);
      }
    public ErrorEventQuery(String connection,Hashtable defs){
        this(connection,defs,null,null);
    }
    public ErrorEventQuery(String connection, Hashtable defs,String user,String password) {
        super(connection, defs);
        // The login is only set when both user and password are given, joined as "user:password";
        // a lone user or password is ignored.
        if (user!=null&&password!=null) setLogin(user+":"+password);
    }
    /**
     * get the process
     */
    public String getQueryProcess() {
        // Process name reported for this query type.
        return "hl7-monitor";
    }

     /**
      * Display names, in the same order as the column ranges in defaultFields and as the columns
      * doQuery writes.
      */
     static public String []defaultFieldNames={
         "Accession Number", "Patient ID", "Patient Name", "Patient DoB",
             "Owner", "Source", "Event Date", "Event Time", "Event Type",
             "Insert Date", "Insert Time", "Event User", "Status",
             "Description", "Comments", "Event UID"
         };
   /**
    * Inclusive start,end character offsets of each field in a record, matching the padField widths
    * in doQuery. For example, the 16-character accession number takes 0-15 and the 64-character
    * patient ID takes 16-79. The last field ends at 824, so a record is 825 characters long.
    */
   static public String []defaultFields={"0,15","16,79","80,143","144,157","158,189",
             "190,253","254,267","268,277","278,309","310,323","324,333",
             "334,357","358,377","378,505","506,760","761,824"};

    public void initFields(){
        initFields(defaultFields,defaultFieldNames);
    }
    /** QUERY ******************************************/
    public void doQuery(String whereClause)
            throws QueryException {
        // Results from any earlier run are dropped first, so each call holds only this query's
        // rows. setQuery must run before the getParameter calls, which read values parsed from
        // whereClause.
        removeAllElements();
        setQuery(whereClause);
        String patientId = getParameter("[0x0010][0x0020]");
        // Missing values, the literal text "null" and blank strings all become "" so that later
        // checks only need to test the length.
        if (patientId==null || patientId.equals("null") || patientId.trim().length()==0) patientId = "";
        String patientName = getParameter("[0x0010][0x0010]");
        if (patientName==null || patientName.equals("null") ||  patientName.trim().length()==0) patientName = "";
        String dob = getParameter("[0x0010][0x0030]");
        if (dob==null || dob.equals("null") || dob.equals("-") || dob.trim().length()==0) dob = "";
        // The value read here as accNum is what the Insert Date section below filters on.
        String accNum = getParameter("[0x0008][0x0012]");
        if (accNum==null || accNum.equals("null") || accNum.equals("-") || accNum.trim().length()==0) accNum = "";
        String studyTim = getParameter("[0x0008][0x0013]");
        if (studyTim==null || studyTim.equals("null") || studyTim.trim().length()==0) studyTim = "";

        // build WHERE clause
        String clause = "";

        // Patient Id
        if (patientId.length()>0) {
            // A '*' anywhere switches to LIKE, with each '*' turned into the SQL '%' wildcard;
            // without one, an exact match is used. Apostrophes are escaped before the value is
            // placed in quotes.
            if (patientId.indexOf("*")>=0) {
                clause = clause+" AND EventTable.PatID LIKE '"+
                	StringUtil.getEscString(patientId, getApostropheEscapeChar()).replace('*','%')+"'";
            } else {
                clause = clause+" AND EventTable.PatID='"+ StringUtil.getEscString(patientId, getApostropheEscapeChar())+"'";
            }
        }

        // Patient Name
        if (patientName.length()>0) {
            if (StringUtil.containsNonAscii(patientName)) {
                // no case folding for non-ASCII names
                clause = clause+" AND EventTable.PatNam LIKE '"+
                	StringUtil.getEscString(StringUtil.escapeAllUnicode(patientName), getApostropheEscapeChar()).replace('*','%') +"'";
            } else {
                // ASCII names are compared without regard to case: the column is wrapped in UPPER
                // and the pattern is upper-cased with the system locale. A search for "smi*" then
                // matches stored "Smith".
                clause = clause+" AND UPPER( EventTable.PatNam ) LIKE '"+
                	StringUtil.getEscString(StringUtil.escapeAllUnicode(patientName), getApostropheEscapeChar()).replace('*','%').toUpperCase(NCaseUI.getSystemLocale())+"'";
            }
        }

        // Patient DateOfBirth
        if (dob.length()>1) {
            String dobTmp = null;
            String dob2 = null;
            int pos = -1;
            if ((pos=dob.indexOf("-"))>=0) {
                // use range
                if (dob.startsWith("-")) {
                    // " AND ? - dob" --> " AND dob <= ?"
                    dob2 = dob.substring(pos+1);
                    dob2 = NCaseUI.getNormalizedDate(dob2, null);
                    try {
                        // The normalized date must parse as an int to be used as a bare number in
                        // SQL. If it does not, the bound is dropped and only a trace line is
                        // written.
                        Integer.parseInt(dob2); // is it a number ?
                        clause = clause+" AND EventTable.PatBirDat<="+dob2;
                    } catch (Exception parseErr) {
                        // invalid date --> ignore
                        NCaseUI.trace("HL7MonitorQuery","doQuery: Invalid DOB="+dob+" Ignored",3);
                    }
                } else if (dob.endsWith("-")) {
                    // " AND dob - ?" --> " AND dob >= ?"
                    dob2 = dob.substring(0,pos);
                    dob2 = NCaseUI.getNormalizedDate(dob2, null);
                    try {
                        Integer.parseInt(dob2); // is it a number ?
                        clause = clause+" AND EventTable.PatBirDat>="+dob2;
                    } catch (Exception parseErr) {
                        // invalid date --> ignore
                        NCaseUI.trace("HL7MonitorQuery","doQuery: Invalid DOB="+dob+" Ignored",3);
                    }
                } else {
                    // " AND dob1 - dob2" --> " AND dob >= ? AND dob <= ?"
                    dobTmp = dob.substring(0,pos);
                    dobTmp = NCaseUI.getNormalizedDate(dobTmp, null);
                    dob2 = dob.substring(pos+1);
                    dob2 = NCaseUI.getNormalizedDate(dob2, null);
                    try {
                        Integer.parseInt(dobTmp); // are they normalized ?
                        Integer.parseInt(dob2); // are they normalized ?
                        // Both ends must parse, or the whole range is skipped. For example,
                        // "19800101-19901231" gives PatBirDat>=19800101 AND PatBirDat<=19901231,
                        // provided normalization leaves those digits unchanged.
                        clause = clause+" AND EventTable.PatBirDat>="+dobTmp+" AND EventTable.PatBirDat<="+dob2;
                    } catch (Exception parseErr) {
                        // invalid date --> ignore
                        NCaseUI.trace("HL7MonitorQuery","doQuery: Invalid DOB="+dob+" Ignored",3);
                    }
                }
            } else {
                dob2 = NCaseUI.getNormalizedDate(dob, null);
                try {
                    Integer.parseInt(dob2); // is it a number ?
                    clause = clause+" AND EventTable.PatBirDat="+dob2;
                } catch (Exception parseErr) {
                    // invalid date --> ignore
                    NCaseUI.trace("HL7MonitorQuery","doQuery: Invalid DOB="+dob+" Ignored",3);
                }
            }
        }

        // Insert Date
        String studyDat = accNum;
        if (studyDat.length()>0) {
            if (studyDat.indexOf("-")>=0) {
                String startTime = "";
                String endTime = "";
                try {
                    int sep = studyDat.indexOf("-");
                    // Either side of the dash may be empty. "-20200101" sets only the upper bound,
                    // because sep is 0. "20200101-" sets only the lower bound, because sep is the
                    // last index.
                    if (sep>0) startTime = NCaseUI.getNormalizedDate(studyDat.substring(0,sep), null);
                    if (sep<studyDat.length()-1) endTime = NCaseUI.getNormalizedDate(studyDat.substring(sep+1), null);
                } catch (Exception tokenErr) {};
                // From
                if (startTime.length()>0) {
                    clause = clause + " AND EventTable.InsertDate >="+startTime;
                }
                // To
                if (endTime.length()>0) {
                    clause = clause + " AND EventTable.InsertDate <="+endTime;
                }
            } else if (studyDat.trim().matches("[0-9.]+")) {
                // Without a dash, the value is used as an exact match only if it contains nothing
                // but digits and dots. Anything else is ignored.
                clause = clause + " AND EventTable.InsertDate="+studyDat;
            } else {
                // not a number --> ignore
                NCaseUI.trace("HL7MonitorQuery","doQuery: Invalid insert date="+studyDat+" Ignored",3);
            }
        }

        // Insert Time
        String studyTime = studyTim;
        if (studyTime.length()>0) {
            int pos = -1;
            if ((pos=studyTime.indexOf("-"))>=0) {
                // from time (fill missing minutes/seconds)
                String time = NCaseUI.getNormalizedTime(studyTime.substring(0,pos));
                if (time.length()>0) {
                    // Right-padding with zeros and cutting to six characters gives HHMMSS. A
                    // normalized value of "1430" becomes "143000"; a longer value is cut to its
                    // first six characters.
                    time = (time+"000000").substring(0,6);
                    clause = clause+" AND EventTable.InsertTime >="+time;
                }
                // to time (fill missing minutes/seconds)
                time = NCaseUI.getNormalizedTime(studyTime.substring(pos+1));
                if (time.length()>0) {
                    time = (time+"000000").substring(0,6);
                    clause = clause+" AND EventTable.InsertTime <="+time;
                }
            } else if (studyTime.trim().matches("[0-9.]+")) {
                // exact time
                clause = clause+" AND EventTable.InsertTime="+studyTime;
            } else {
                // not a number --> ignore
                NCaseUI.trace("HL7MonitorQuery","doQuery: Invalid insert time="+studyTime+" Ignored",3);
            }
        }
        try {
            String sqlstr="";
			sqlstr = "SELECT AccNum, PatID, PatNam, PatBirDat, Owner,"+
			         "EventSrc,EventDat,EventTim,EventType,"+
					 "InsertDate,InsertTime,EventUser,EventStatus,"+
					 "EventDesc,EventData,EventUID"+
                	 " FROM EventTable WHERE EventType like 'ERROR_%' ";
            if (clause.length() > 0) {
                sqlstr += clause;
            }
            // Rows come back sorted by insert date and then insert time. Each row is a String[]
            // indexed in the SELECT column order.
            Vector vecRes = doEncapsulatedQuery(sqlstr+" order by InsertDate, InsertTime");
            // ----------------------------------------
            // analyze query result to build fixed words
            String tmp, accessionNum, eventTime, insertTime;
            for (int ii=0; ii < vecRes.size(); ii++) {
                tmp = "";
                // result fieldnames in this order and same order as vecRes:
                String[] sar = (String[]) vecRes.elementAt(ii);
                accessionNum = ListFields.padField(sar[0],16);     // Accession number
                tmp += accessionNum;
                tmp += ListFields.padField(sar[1],64);  //Pat ID
                tmp += ListFields.padField(sar[2],64);  //PatName
                tmp += ListFields.padField(sar[3],14);  //DOB
                tmp += ListFields.padField(sar[4],32);  //Owner
                tmp += ListFields.padField(sar[5],64); // Event Source
                tmp += ListFields.padField(sar[6],14); // Event Date
                // event time
                eventTime = sar[7];
                int dotPos = eventTime.indexOf(".");
                // A time whose whole-number part has an odd length gets a leading zero, so the
                // hour has two digits. For example, "93015" becomes "093015" and "93015.5", with
                // the dot at index 5, becomes "093015.5".
                if (((dotPos>0)&&((dotPos&0x01)==1))
                    ||((dotPos<0)&&((eventTime.length()&0x01)==1)))
                    eventTime="0"+eventTime;
                tmp += ListFields.padField(eventTime,10);
                tmp += ListFields.padField(sar[8],32); // Event Type
                tmp += ListFields.padField(sar[9],14); // Insert Date
                // insert time
                insertTime = sar[10];
                int dot1st = insertTime.indexOf(".");
                if (((dot1st>0)&&((dot1st&0x01)==1))
                    ||((dot1st<0)&&((insertTime.length()&0x01)==1)))
                    insertTime="0"+insertTime;
                tmp += ListFields.padField(insertTime,10);
                tmp += ListFields.padField(sar[11],24); // Event User
                tmp += ListFields.padField(sar[12],20); // Event Status
                tmp += ListFields.padField(sar[13],128); // Description (error in this case).
                tmp += ListFields.padField(sar[14],255); // Event Data
                // Event UID
                tmp += ListFields.padField(sar[15],64);

                // Each row becomes one 825-character record laid out as described in
                // defaultFields.
                addFixedElement(tmp);
            }
        }
        catch (Exception e) {
        // Any failure while building, running or formatting the query is wrapped in a
        // QueryException with the cause kept.
        throw new QueryException("HL7MonitorQuery: failed",e);
      }
    }
}
