/*
 * Lists Structured Report series by building one SQL query over the patient, study and series
 * tables and turning each result row into a fixed-width text line. doQuery reads tag-keyed search
 * parameters, appends a WHERE clause for each non-empty one, runs the query through
 * doEncapsulatedQuery and stores each padded line with addFixedElement. The column ranges set by
 * initFields are how the stored lines are read back: getStatusField and getDataFiles locate values
 * by field name within those ranges. doQuery also updates the shared progress value percentThru,
 * the updating flag and lastQueryTook. getDataFiles reads Study UID and Series UID from a stored
 * line, so it can only serve rows already filled in by doQuery.
 */
package ncase.query;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.StringUtil;

/**
* HL7ReportQuery is the HL7 Report query model.
* It lists the Structured Report series.
*/
public class HL7ReportQuery extends HL7ListModel { 
    
    
    /** Default Field Names */
    public static String defaultFieldNames[] = { "Patient Name", "DOB", "Patient ID", "Accession Number",
                                                 "Study UID", "Series UID", "Series Status", "Body Part",
                                                 "Series Date", "Series Time", "Series Description", "Series View",
                                                 "Procedure", "Modalities", "Study Status", "Other Patient IDs",
                                                 "Study Description", "Study Date", "Modality", "Study ID"};
    
    /** Default Field Ranges */
    public static String defaultFields[] = { "0,31", "32,43", "44,67", "68,91", "92,155", "156,219", "220,235", "236,251",
                                             "252,263", "264,273", "274,337", "338,353", "354,417", "418,433", "434,449",
                                             "450,473", "474,505", "506,517", "518,533", "534,549"};
    
    
    /** 
    * Construct a HL7ReportQuery entry.
    *   
    * @param query the query string
    */
    public HL7ReportQuery(String query) {
        // Passes null properties, so this entry carries only the query string.
        super(query, null);
    }
        
    
    /** 
    * Construct a HL7ReportQuery entry.
    *   
    * @param query the query string
    * @param properties the query properties
    */
    public HL7ReportQuery(String query, Hashtable properties) {
        super(query, properties);
    }
    
    
    /** Return the QueryProcess for this type of QueryString */
    public String getQueryProcess() {
        // Identifies the query process that handles this model.
        return("hl7-reports");
    }


    /** Return the status field index */
    public int getStatusField() {
        // Resolves through the field layout from initFields, so the index belongs to the "Study
        // Status" column at characters 434 to 449 of each line, not to the series status column.
        return(getFields().getFieldIndex("Study Status"));
    }

    
    /** Return the level of the list. */
    public int getLevel() {
        // Fixed level 3, matching a series list rather than a study list.
        return(3);
    }
    
    
    /** Return true if is a StudyList. */
    public boolean isStudyList() {
        return(false);
    }

    
    /** Return true if is a SeriesList. */
    public boolean isSeriesList() {
        return(true);
    }
    
    
    /** Return true if is a DataList. */
    public boolean isDataList() {
        return(true);
    }
    
    
    /** Return true if this list is expandable. */
    public boolean isExpandable() {
        // Rows are leaf entries: neither the list nor any single entry can be expanded, so expand
        // does nothing and getExpansionInstance returns null.
        return(false);
    }
    
    
    /** Return true if the specified entry is expandable. */
    public boolean isExpandable(String entry) {
        return(false);
    }

    
    /** Initialize the Fields for this list model. */
    public void initFields() {
        // Pairs each range with the name at the same position, so both arrays must keep the same
        // order and length (20 each); a line is 550 characters in all, since the last range ends
        // at 549.
        initFields(defaultFields, defaultFieldNames);
    }

    
    /** Expand the specified selection. */
    public void expand(DefaultMutableTreeNode selectedNode, int selectionRow) {
    }
    
    
    /** Return an instance for the specified expansion. */
    public QueryListModel getExpansionInstance(String expansionQuery) {
        return(null);
    }
    
    
    /** Do the PACS query. */
    public void doQuery(String query) throws QueryException {
        // Resets the list and progress before building the query. A failure clears the updating
        // flag before it throws QueryException.
        long startTime = System.currentTimeMillis();
        // Progress restarts at 0 and then moves to 1, 90 and 100 as the query is built, run and
        // formatted.
        percentThru = 0;
        setUpdating(true);
        removeAllElements();
        setQuery(query);
        
        // Each search value is read by its tag key in group/element form; null, the literal text
        // "null" and blank values all become empty, and an empty value later adds no criterion at
        // all.
        String origPid = getParameter("[0x0010][0x0020]");
        if((origPid == null) || (origPid.equals("null")) || (origPid.trim().length() == 0))
            origPid = "";
            
        String otherPids = getParameter("[0x0010][0x1000]");
        if((otherPids == null) || (otherPids.equals("null")) || (otherPids.trim().length() == 0))
            otherPids = "";
            
        String accessionNumber = getParameter("[0x0008][0x0050]");
        if((accessionNumber == null) || (accessionNumber.equals("null")) || (accessionNumber.trim().length() == 0))
            accessionNumber = "";
       
        String patientName = getParameter("[0x0010][0x0010]");
        if((patientName == null) || (patientName.equals("null")) || (patientName.trim().length() == 0))
            patientName = "";
       
        String patientAddress = getParameter("[0x0010][0x1040]");
        if((patientAddress == null) || (patientAddress.equals("null")) || (patientAddress.trim().length() == 0))
            patientAddress = "";
      
        String phones = getParameter("[0x0010][0x2154]");
        if((phones == null) || (phones.equals("null")) || (phones.trim().length() == 0))
            phones = "";
            
        String dob = getParameter("[0x0010][0x0030]");
        // A lone "-" date range has no bounds, so it counts as empty too.
        if((dob == null) || (dob.equals("null")) || (dob.equals("-")) || (dob.trim().length() == 0))
            dob = "";
            
        String sex = getParameter("[0x0010][0x0040]");
        if((sex == null) || (sex.equals("null")) || (sex.trim().length() == 0))
            sex = "";

        String studyDate = getParameter("[0x0008][0x0020]");
        if((studyDate == null) || (studyDate.equals("null")) || (studyDate.trim().length() == 0))
            studyDate = "";
            
        String modalitiesInStudy = getParameter("[0x0008][0x0060]");
        // A bare "*" for modalities would match everything, so it is dropped like an empty value.
        if((modalitiesInStudy == null) || (modalitiesInStudy.equals("null")) ||
           ("*".equals(modalitiesInStudy)) || (modalitiesInStudy.trim().length() == 0))
            modalitiesInStudy = "";

        String referringPhysician = getParameter("[0x0008][0x0090]");
        if((referringPhysician == null) || (referringPhysician.equals("null")) || (referringPhysician.trim().length() == 0))
            referringPhysician = "";
        
        String studyDescription = getParameter("[0x0008][0x1030]");
        if((studyDescription == null) || (studyDescription.equals("null")) || (studyDescription.trim().length() == 0))
            studyDescription = "";
            
        String bodyPart = getParameter("[0x0018][0x0015]");
        if((bodyPart == null) || (bodyPart.equals("null")) || (bodyPart.trim().length() == 0))
            bodyPart = "";
            
        String studyPriv = getParameter("[0x0032][0x000a]");
        if((studyPriv == null) || (studyPriv.equals("null")) || (studyPriv.trim().length() == 0))
            studyPriv = "";
            
        String seriesPriv = getParameter("[0x0100][0x0410]");
        if((seriesPriv == null) || (seriesPriv.equals("null")) || (seriesPriv.trim().length() == 0))
            seriesPriv = "";
            
        try {   
            // The base query joins series to study by study UID and study to patient by patient
            // ID. It keeps only series described as 'Structured Report' with modality SR whose
            // series status does not contain "d". Each later criterion is appended with " AND
            // ...".
            String qstr = "SELECT PatientLevel.PatNam,PatientLevel.PatBirDat,PatientLevel.PatID," +
                          "StudyLevel.AccNum,StudyLevel.StuInsUID,SeriesLevel.SerInsUID,SeriesLevel.Priv," +
                          "SeriesLevel.BodParExa,SeriesLevel.SerDat,SeriesLevel.SerTim,SeriesLevel.SerDes," +
                          "SeriesLevel.ViePos,SeriesLevel.ProNam,StudyLevel.Modalities,StudyLevel.Priv," + 
                          "PatientLevel.OtherIDs,StudyLevel.StuDes,StudyLevel.StuDat,SeriesLevel.Modality,StudyLevel.StuID "+
                          "FROM PatientLevel,StudyLevel,SeriesLevel "+
                          "WHERE SeriesLevel.StuParent=StudyLevel.StuInsUID AND " +
                          "StudyLevel.PatParent=PatientLevel.PatID AND "+
                          "SeriesLevel.SerDes='Structured Report' AND SeriesLevel.Priv NOT LIKE '%d%' AND SeriesLevel.Modality='SR'";
            // Add any search criteria.
            if(origPid.length() > 0) {
                // A "*" anywhere switches to LIKE with "*" turned into "%". Apostrophes are
                // escaped before that, so every value stays inside its quotes.
                if(origPid.indexOf("*") >= 0) {
                 qstr += " AND PatientLevel.PatID LIKE '" + StringUtil.getEscString(origPid, getApostropheEscapeChar()).replace('*', '%')+"'";
                } else {
                    qstr += " AND PatientLevel.PatID='" + StringUtil.getEscString(origPid, getApostropheEscapeChar()) + "'";
                }
            }
                
            if(otherPids.length() > 0) {
                if(otherPids.indexOf("*") >= 0) {
                    qstr += " AND PatientLevel.OtherIDs LIKE '" + StringUtil.getEscString(otherPids, getApostropheEscapeChar()).replace('*', '%')+"'";
                } else {
                    qstr += " AND PatientLevel.OtherIDs='" + StringUtil.getEscString(otherPids, getApostropheEscapeChar()) + "'";
                }
            }
                
            // Name, address and phone always use LIKE on uppercased text, so a value without "*"
            // still gives a case-insensitive exact match.
            if(patientName.length() > 0)
                qstr += " AND UPPER( PatientLevel.PatNam ) LIKE '" + StringUtil.getEscString(patientName, getApostropheEscapeChar()).replace('*', '%').toUpperCase()+"'";
               
            if(patientAddress.length() > 0)
                qstr += " AND UPPER( PatientLevel.PatAddr ) LIKE '" + StringUtil.getEscString(patientAddress, getApostropheEscapeChar()).replace('*', '%').toUpperCase()+"'";
            
            if(phones.length() > 0)
                qstr += " AND UPPER( PatientLevel.Phones ) LIKE '" + StringUtil.getEscString(phones, getApostropheEscapeChar()).replace('*', '%').toUpperCase()+"'";
                
 
            // Sex is compared for equality after uppercasing the value only, not the column.
            if(sex.length() > 0)
                qstr += " AND PatientLevel.PatSex='" + StringUtil.getEscString(sex, getApostropheEscapeChar()).toUpperCase()+"'";
               
                
            if(bodyPart.length() > 0) {
                // A "|" splits the value into OR-ed alternatives inside one bracket. For example
                // "HEAD|CHEST*" gives " AND ( SeriesLevel.BodParExa='HEAD' OR
                // SeriesLevel.BodParExa LIKE 'CHEST%')".
                if(bodyPart.indexOf("|") > 0){
                    qstr += " AND (";       
                    StringTokenizer st = new StringTokenizer(bodyPart, "|");
                    int i = 0;
                    while(st.hasMoreTokens()) {
                        String bp = StringUtil.getEscString(st.nextToken(), getApostropheEscapeChar());
                        // The counter puts " OR" before every alternative after the first, so the
                        // bracket never starts or ends with OR.
                        if(i > 0) {
                            qstr += " OR"; 
                        }
                        i++;
                        // Here "*" counts as a wildcard at any position, as for patient ID and
                        // accession number.
                        if(bp.indexOf("*") >= 0){
                        
                            qstr += " SeriesLevel.BodParExa LIKE '"+bp.replace('*', '%')+"'";
                        
                        }
                        else {
                            qstr += " SeriesLevel.BodParExa='" + bp+"'";
                        }
                    }
                    qstr += ")"; 
                } 
                else if(bodyPart.indexOf("*") >= 0){
                    qstr += " AND SeriesLevel.BodParExa LIKE '"+StringUtil.getEscString(bodyPart, getApostropheEscapeChar()).replace('*', '%')+"'";
                } 
                else {
                    qstr += " AND SeriesLevel.BodParExa='" + StringUtil.getEscString(bodyPart, getApostropheEscapeChar())+"'";
                }
            }
            
            
            // Four forms are accepted: "-X" gives an upper bound, "X-" a lower bound, "X-Y" both
            // bounds and a value with no dash an exact date. Each part first goes through
            // getNormalizedDate and is checked with parseInt because it is inlined without quotes.
            if(dob.length() > 1) {
                String s1 = null;
                String s2 = null;
                int ix1 = 0;
                ix1 = dob.indexOf("-");
                if(ix1 >= 0) {
                    if(dob.startsWith("-")) {
                        s1 = NCaseUI.getNormalizedDate(dob.substring(ix1 + 1), null);
                        try {
                            // If normalization returns a non-numeric string or null, parseInt
                            // throws and the catch only traces it, so the birth date criterion is
                            // left out and the query still runs.
                            Integer.parseInt(s1);// Check numeric
                            qstr += " AND PatientLevel.PatBirDat<=" + s1;
                        } 
                        catch(Exception ex) {
                            NCaseUI.trace("HL7ReportList", "doQuery: Invalid DOB=" + dob + " Ignored", 3);
                        }
                    }
                    else if(dob.endsWith("-")) {
                        s1 = NCaseUI.getNormalizedDate(dob.substring(0, ix1), null);
                        try {
                            Integer.parseInt(s1);// Check numeric
                            qstr += " AND PatientLevel.PatBirDat>=" + s1;
                        } 
                        catch(Exception ex) {
                            NCaseUI.trace("HL7ReportList", "doQuery: Invalid DOB=" + dob + " Ignored", 3);
                        }
                    }
                    else {
                        // Splits at the first dash. After normalization, "19500101-19601231" adds
                        // ">=19500101" and "<=19601231" on the birth date column; if either part
                        // fails the check, neither bound is added.
                        s1 = NCaseUI.getNormalizedDate(dob.substring(0, ix1), null);
                        s2 = NCaseUI.getNormalizedDate(dob.substring(ix1 + 1), null);
                        try { 
                            Integer.parseInt(s1);// Check numeric
                            Integer.parseInt(s2);// Check numeric
                            qstr += " AND PatientLevel.PatBirDat>=" + s1 + " AND PatientLevel.PatBirDat<=" + s2; 
                        } 
                        catch(Exception ex) {
                            NCaseUI.trace("HL7ReportList", "doQuery: Invalid DOB=" + dob + " Ignored", 3);
                        }
                    }
                } 
                else {
                    s1 = NCaseUI.getNormalizedDate(dob, null);
                    try {
                        Integer.parseInt(s1);// Check numeric
                        qstr += " AND PatientLevel.PatBirDat=" + s1;
                    } 
                    catch(Exception ex) {
                        NCaseUI.trace("HL7ReportList", "doQuery: Invalid DOB=" + dob + " Ignored", 3);
                    }
                }         
            }
            
            // Like patient ID: a "*" gives a LIKE pattern, otherwise an exact quoted match.
            if(accessionNumber.length() > 0)

                   if(accessionNumber.indexOf("*") >= 0)
                    qstr += " AND StudyLevel.accnum LIKE '"+StringUtil.getEscString(accessionNumber, getApostropheEscapeChar()).replace('*', '%')+"'";
                else
                    qstr += " AND StudyLevel.accnum='"+StringUtil.getEscString(accessionNumber, getApostropheEscapeChar())+"'";

            // Study description always uses LIKE, so "*" works as a wildcard and a plain value
            // must match the whole column.
            if(studyDescription.length() > 0)
                  qstr += " AND StudyLevel.StuDes LIKE '"+StringUtil.getEscString(studyDescription, getApostropheEscapeChar()).replace('*', '%')+"'";
                  
            // With "|", each alternative without a wildcard is wrapped in "%", so it matches as a
            // substring. With a leading "!", the rest becomes a NOT LIKE pattern, e.g. "!*x*"
            // gives " AND StudyLevel.Priv NOT LIKE '%x%'". Otherwise the value is one LIKE
            // pattern.
            if(studyPriv.length() > 0) {
                if((studyPriv.indexOf("|") > 0)) {
                    qstr += " AND (";       
                    StringTokenizer st = new StringTokenizer(studyPriv, "|");
                    int i = 0;
                    while(st.hasMoreTokens()) {
                        String bp = StringUtil.getEscString(st.nextToken(), getApostropheEscapeChar());
                        if(i > 0) {
                            qstr += " OR"; 
                        }
                        i++;
                        if(bp.indexOf("*") > 0) { 
                            qstr += " StudyLevel.Priv LIKE '"+bp.replace('*', '%')+"'";       
                        } 
                        else {
                            qstr += " StudyLevel.Priv LIKE '%" + bp + "%'"; 
                        }
                    }
                    qstr += ")"; 
                } 
                else if(studyPriv.startsWith("!")) {
                    String notPriv = studyPriv.substring(1);
                    qstr += " AND StudyLevel.Priv NOT LIKE '"+StringUtil.getEscString(notPriv, getApostropheEscapeChar()).replace('*', '%')+"'";
                } 
                else {
                    qstr += " AND StudyLevel.Priv LIKE '"+StringUtil.getEscString(studyPriv, getApostropheEscapeChar()).replace('*', '%')+"'";
                }
            }           
            
            // Same rules as the study status filter, applied to series status; they add to the
            // base query's exclusion of statuses containing "d".
            if(seriesPriv.length() > 0) {
                if((seriesPriv.indexOf("|") > 0)) {
                    qstr += " AND (";       
                    StringTokenizer st = new StringTokenizer(seriesPriv, "|");
                    int i = 0;
                    while(st.hasMoreTokens()) {
                        String bp = StringUtil.getEscString(st.nextToken(), getApostropheEscapeChar());
                        if(i>0) {
                            qstr += " OR"; 
                        }
                        i++;
                        if(bp.indexOf("*") > 0) {
                            qstr += " SeriesLevel.Priv LIKE '"+bp.replace('*', '%')+"'";
                        } 
                        else {
                            qstr += " SeriesLevel.Priv LIKE '%" + bp + "%'";
                        }
                    }
                    qstr += ")"; 
                } 
                else if(seriesPriv.startsWith("!")) {
                    String notPriv = seriesPriv.substring(1);
                    qstr += " AND SeriesLevel.Priv NOT LIKE '"+StringUtil.getEscString(notPriv, getApostropheEscapeChar()).replace('*', '%')+"'";
                } 
                else {
                    qstr += " AND SeriesLevel.Priv LIKE '"+StringUtil.getEscString(seriesPriv, getApostropheEscapeChar()).replace('*', '%')+"'";
                }
            }
            
           
            
            
            // Alternatives split by "|" are OR-ed substring matches; a single value is one LIKE
            // pattern where "*" is the wildcard.
            if(referringPhysician.length() > 0) {
                if((referringPhysician.indexOf("|") > 0)) {
                    qstr += " AND (";       
                    StringTokenizer st = new StringTokenizer(referringPhysician, "|");
                    int i = 0;
                    while(st.hasMoreTokens()) {
                        String bp = StringUtil.getEscString(st.nextToken(), getApostropheEscapeChar());
                        if(i > 0) {
                            qstr += " OR"; 
                        }
                        i++;
                        if(bp.indexOf("*") > 0) {
                            qstr += " StudyLevel.RefPhyNam LIKE '"+bp.replace('*', '%')+"'";
                        } 
                        else {
                            qstr += " StudyLevel.RefPhyNam LIKE '%" + bp + "%'";
                        }
                    }
                    qstr += ")"; 
                } 
                else
                    qstr += " AND StudyLevel.RefPhyNam LIKE '"+StringUtil.getEscString(referringPhysician, getApostropheEscapeChar()).replace('*', '%')+"'";          
            }

            // With no wildcard, the value is matched as a substring of the study's modalities
            // list, so "CT" gives LIKE '%CT%'; "|" alternatives are OR-ed the same way.
            if(modalitiesInStudy.length() > 0) {
                if((modalitiesInStudy.indexOf("|") > 0)) {
                    qstr += " AND (";       
                    StringTokenizer st = new StringTokenizer(modalitiesInStudy, "|");
                    int i = 0;
                    while(st.hasMoreTokens()) {
                        String bp = StringUtil.getEscString(st.nextToken(), getApostropheEscapeChar());
                        if(i > 0) {
                            qstr += " OR"; 
                        }
                        i++;
                        if(bp.indexOf("*") > 0) {
                            qstr += " StudyLevel.Modalities LIKE '"+bp.replace('*', '%')+"'";
                        } 
                        else {
                            qstr += " StudyLevel.Modalities LIKE '%" + bp + "%'";
                        }
                    }
                    qstr += ")"; 
                } 
                else if(modalitiesInStudy.indexOf("*") > 0) {
                    qstr += " AND StudyLevel.Modalities LIKE '"+StringUtil.getEscString(modalitiesInStudy, getApostropheEscapeChar()).replace('*', '%')+"'";
                } 
                else {
                    qstr += " AND StudyLevel.Modalities LIKE '%"+StringUtil.getEscString(modalitiesInStudy, getApostropheEscapeChar()) +"%'";
                }
            }
            
            // Accepts "A-B", "A-", "-B" or one exact value, each part trimmed and checked with
            // parseInt but not normalized as birth dates are. A bare "-" adds nothing.
            if((studyDate.length() > 0) && (!"-".equals(studyDate)) ) {
                int iix = studyDate.indexOf("-");
                try {
                    if(iix >= 0) {
                        // The bounds are collected apart from qstr, so if the upper part fails the
                        // numeric check after the lower part passed, neither bound reaches the
                        // query.
                        String dateClause = "";
                        if(iix > 0) {
                            String sd0 = studyDate.substring(0, iix).trim();
                            Integer.parseInt(sd0);// Check numeric
                            dateClause += " AND StudyLevel.StuDat>=" + sd0;
                        }
                        
                        String sd1 = studyDate.substring(iix + 1).trim();
                        if(sd1.length() > 0) {
                            Integer.parseInt(sd1);// Check numeric
                            dateClause += " AND StudyLevel.StuDat<=" + sd1;
                        }
                        qstr += dateClause;
                    } 
                    else {
                        String sd = studyDate.trim();
                        Integer.parseInt(sd);// Check numeric
                        qstr += " AND StudyLevel.StuDat=" + sd;
                    }
                } 
                catch(NumberFormatException ex) {
                    NCaseUI.trace("HL7ReportList", "doQuery: Invalid Study Date=" + studyDate + " Ignored", 3);
                }
                    
            }
            
            percentThru = 1;
            // Each element is a String array whose indices 0 to 19 follow the SELECT column order;
            // the padding below depends on that order.
            Vector resultVec = doEncapsulatedQuery(qstr);
            percentThru = 90;

            // Prepare the QueryString vector.
            for(int i = 0; i < resultVec.size(); i++) {
                String entry  = "";
            
                
                String[]curArray = (String[]) resultVec.elementAt(i);
                //The Time is stored as seconds 
                String serTim = "";
                try{
                    // If the stored value is missing or not an integer, the exception is ignored
                    // and the time column stays blank.
                    int seconds = Integer.parseInt(curArray[9]);
                    serTim = NCaseUI.secondsSinceMidnightToTOD (seconds);
                }catch(Exception e){};
                               
                // Each width equals the length of the matching range in defaultFields (name 32
                // covers 0 to 31, date of birth 12 covers 32 to 43, and so on), so a width change
                // must be made in both places or getFieldValue will read shifted values.
                entry = ListFields.padField(curArray[0], 32);          // Patient Name
                entry += ListFields.padField(curArray[1], 12);         // Date of Birth
                entry += ListFields.padField(curArray[2], 24);         // Patient ID
                entry += ListFields.padField(curArray[3], 24);         // Accession Number
                entry += ListFields.padField(curArray[4], 64);         // Study UID
                entry += ListFields.padField(curArray[5], 64);         // Series UID                
                entry += ListFields.padField(curArray[6], 16);         // Series Status
                entry += ListFields.padField(curArray[7], 16);         // Body Part
                entry += ListFields.padField(curArray[8], 12);         // Series Date
                entry += ListFields.padField(serTim, 10);   // Series Time
                entry += ListFields.padField(curArray[10], 64);        // Series Description
                entry += ListFields.padField(curArray[11], 16);        // Series View
                entry += ListFields.padField(curArray[12], 64);        // Procedure
                entry += ListFields.padField(curArray[13], 16);        // Modalities
                entry += ListFields.padField(curArray[14], 16);        // Study Status
                entry += ListFields.padField(curArray[15], 24);        // Other Patient IDs
                entry += ListFields.padField(curArray[16], 32);        // Study Description
                entry += ListFields.padField(curArray[17], 12);        // Study Date
                entry += ListFields.padField(curArray[18], 16);        // Modality
                entry += ListFields.padField(curArray[19], 16);        // StudyID
                // The whole padded line is stored as one element; the ranges from initFields are
                // the only way its columns are read back.
                addFixedElement(entry);
            }
        } catch(Exception ex) {
            setUpdating(false);
            throw(new QueryException("HL7ReportQuery: failed", ex));
        }
        percentThru = 100;
        // Elapsed time in seconds as a double, e.g. 2500 ms gives 2.5.
        lastQueryTook = (double) (System.currentTimeMillis() - startTime) / 1000d;
        setUpdating(false);
    }
    
    /** Get the DataFiles for the specified QueryString. */
    public DataFile[] getDataFiles(int ix, ProgressInfo progInfo) {  
        // ix is a row index into the lines stored by doQuery; both UIDs are cut out of that line
        // by their field ranges.
        String qs = (String) elementAt(ix);
        ListFields fields = getFields();
        String studyUid = fields.getFieldValue(qs, "Study UID");
        String seriesUid = fields.getFieldValue(qs, "Series UID");
        try {
            QueryListModel ql = QueryFactory.getPacsConnection();
            // The request path is the connection's last query followed by "/" and the study UID,
            // then "/" and the series UID. Any failure is printed and the method returns null, so
            // callers must handle a null array.
            return(ql.getDataFiles(ql.getLastQuery() + "/" + studyUid + "/" + seriesUid, progInfo));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return(null);
    }
}
