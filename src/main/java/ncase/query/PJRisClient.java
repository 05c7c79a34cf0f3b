package ncase.query;
import com.ralvovio.LTM;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.tree.DefaultMutableTreeNode;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.RisListModel;
import ncase.util.EventRecorder;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.OrderSummary;
import ncase.util.ProcedureCode;
import ncase.util.QueryException;
import java.math.BigDecimal;
import java.util.Date;
import ncase.dicom.DicomCacheService;
import ncase.dicom.DicomFileEditor;
import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Message;
import ncase.hl7.Hl7ServiceManager;
import ncase.util.DateUtil;
import ncase.util.Hdr;
import ncase.util.MessageException;
import ncase.util.NHSNumber;
import java.sql.PreparedStatement;
import ncase.util.DicomDict;
import com.hl7.core.datatypes.demographics.XAD;
import com.hl7.core.datatypes.demographics.XCN;
import com.hl7.core.datatypes.demographics.XPN;
import com.hl7.core.messages.ORM;
import com.hl7.core.segments.OBR;
import com.hl7.core.segments.ORC;
import com.hl7.core.segments.PID;
import com.hl7.core.segments.PV1;
import ncase.util.Address;
import ncase.util.DicomName;
import ncase.util.GPInfo;
import ncase.hl7.Hl7Dict;
import ncase.hl7.Hl7Field;
import ncase.util.SiteInfo;
import ncase.util.letterManager.LetterCreator;
import com.jaltetia.dicom.util.BasicStructuredReport;
import com.jaltetia.dicom.util.SrCode;
import com.jaltetia.dicom.util.StructuredReport;
import java.util.StringTokenizer;
import ncase.dicom.DicomException;
import ncase.util.StatusInfo;
import ncase.hl7.Hl7Tokenizer;
import ncase.util.EmptyStringTokenizer;
import ncase.util.HistogramAnalysis;
import ncase.util.ProcedureInfo;
import ncase.util.RequestInfo;
import ncase.util.StatsListener;
import java.util.Enumeration;
import ncase.util.StringUtil;
import java.net.InetAddress;
import java.security.MessageDigest;
import ncase.util.EntityInfo;
import java.io.FileInputStream;
import java.net.Socket;
import ncase.net.SSLSocketMaker;
import ncase.util.DicomURL;
import com.lt.Letter;
import java.awt.image.BufferedImage;
import javax.swing.SwingUtilities;
import ncase.util.letterManager.LetterFile;

public class PJRisClient extends SQLListModel implements RisListModel, EventRecorder
{
    public static final String AUTO_ADD_UNKNOWN_PATIENT        = "orderaddp";
    public static final String AUTO_ADD_UNKNOWN_PATIENT_REPORT = "reportaddp";
    public static final String AUTO_ADD_UPDATED_PATIENT        = "updateaddp";
    public static final String AUTO_UPDATE_PATIENT_WITH_ORDER  = "orderammendp";
    public static final String AUTO_CHANGE_PATIENT_WITH_ORDER  = "orderchangep";
    public static final String AUTO_UPDATE_PATIENT_WITH_REPORT = "reportammendp";
    public static final String AUTO_UPDATE_ORDER_WITH_REPORT   = "reportammendo";
    public static final String AUTO_UPDATE_REFERRER            = "updategp" ;
    public static final String AUTO_ADD_EXAM_CODE             = "orderadde";
    public static final String AUTO_UPDATE_EXAM_CODE           = "orderupdatee";
    public static final String SKIP_OLD_REPLACED_ORDERS        = "updatehasoldexam";

    public static final String UPDATE_PATIENT_REREGISTERED      = "updateexisting";
    public static final String MERGE_PATIENT_REREGISTERED       = "updatemerge";
    public static final String MERGE_PATIENT_UNKNOWN            = "unknownmerge";

    public static final String REFERRER_CODE = "Referrer Code";

    /**
     * Column labels, paired by index with defaultFields.
     */
    public static String[] defaultFieldNames = new String[]{
        "Patient ID", "Patient Name", "DOB", "Sex", "Other Patient IDs",
        "Address", "Postcode", "Phone", "Other Patient Names", "Comments" };
    /**
     * Start and end character offsets of each column within a row string built by doQuery. Each
     * width equals the pad width used there, e.g. "0,31" is the 32-character patient ID and
     * "32,71" is the 40-character name. Changing a pad width means shifting every later offset
     * here.
     */
    public static String[] defaultFields = new String[]{
        "0,31", "32,71", "72,81", "82,91", "92,115",
        "116,215", "216,231", "232,295", "296,327", "328,455" };

    // handy formatters for dates
    protected static SimpleDateFormat ddf = new SimpleDateFormat("yyyyMMdd");
    protected static SimpleDateFormat stf = new SimpleDateFormat("yyyyMMdd HHmmss");

    private Connection encapsulationConnection = null;

    /**
     * Static, so a lookup set through setGPLookup on any instance replaces it for all instances.
     */
    protected static Hashtable gps = null;
    protected static ProcedureCode[] codeCache = null;
    // cached entity details, keyed by entity ID
    protected static Hashtable entities = null;
    private boolean useRequestDate = false;

    protected static int messageNum = 0;
    protected static LTM ltmCreator = null;
    protected static boolean madeLetterBefore = false;
    /**
     * Shared by every instance of this class. addEvent starts it on demand, so it may still be
     * null before the first event is recorded.
     */
    protected static EventOutputQ eventRecorder = null;

    /**The order being collected by getNextOrderSummary*/
    private OrderSummary nextOrder = null;

    public PJRisClient(String query)
    {
        this(query, null);
    }

    public PJRisClient(String query, Hashtable queryParameters)
    {
        super(query, queryParameters);
    }

    /**
     * Keeps a single shared EventOutputQ running. If its thread has died, a new one is started on
     * a fresh connection and the queued events it had not sent are imported, so nothing already
     * queued is lost.
     */
    protected void ensureEventOutputQRunning() throws SQLException
    {
        if (eventRecorder == null)
        {
            eventRecorder = new EventOutputQ(this, openConnection());
            eventRecorder.start();
            return;
        }

        if (eventRecorder.isAlive())
            return;

        NCaseUI.trace("PJRisClient", "Event Recorder has stopped running!",
                      2);

        // Shut down before the unsent queue is read, so the queue no longer changes while it is
        // copied.
        eventRecorder.shutdown(false);
        Vector unsentEvents = eventRecorder.getUnsentQ();

        eventRecorder = new EventOutputQ(this, openConnection());
        eventRecorder.importQ(unsentEvents);
        eventRecorder.start();
    }

    /**
     * The patient ID given here is meant to match no rows. Only the result columns are inspected,
     * to see whether OrderTable has a bookedDuration column.
     */
    protected boolean usesExamDuration()
    {
        return dbResultContainsField("SELECT * from OrderTable"
                                   + " WHERE PatParent='NOSUCHID'",
                                     "bookedDuration");
    }

    public String getQueryProcess() { return "pjris"; }

    public int getLevel() { return 1; }
    public boolean isStudyList() { return false; }
    public boolean isDisplayable(String context) { return false; }
    public boolean isExpandable() { return true; }
    public void initFields() { initFields(defaultFields, defaultFieldNames); }

    public void expand(DefaultMutableTreeNode node, int level)
    {
        // Only patient nodes expand. A node whose text is blank has no patient to look up.
        if (!(node instanceof PatientTreeNode)) return;

        PatientTreeNode pNode = (PatientTreeNode)node;

        String str = pNode.toString();
        if (str.trim().length() < 1) return;

        QueryListModel model = getExpansionInstance(str);

        if (model == null) return;

        expanding((SQLListModel)model, pNode, level);
    }

    /**
     * Builds an exam list limited to this patient. The ID and name are cut from the fixed-width
     * row text and stored under the DICOM patient ID and patient name tags.
     */
    public QueryListModel getExpansionInstance(String pString)
    {
        Hashtable params = getParamsCopy();

        String patID = getFields().getFieldValue(pString, "patient id");
        params.put("[0x0010][0x0020]", patID.trim());

        String patName = getFields().getFieldValue(pString, "patient name");
        params.put("[0x0010][0x0010]", patName.trim());

        QueryListModel exams = new PJRisExamList(getLastQuery(), params);
        exams.setProxy(getProxy());
        exams.setLogin(login);
        exams.setServices(services);
        exams.setName(getName());

        return exams;
    }

    public QueryListModel getOrderQuery()
    {
        Hashtable params = getParamsCopy();

        QueryListModel orders = new PJRisExamList(getLastQuery(), params);
        orders.setProxy(getProxy());
        orders.setLogin(login);
        orders.setServices(services);
        orders.setName(getName());

        return orders;
    }

    public QueryListModel getWorklistQuery()
    {
        Hashtable params = getParamsCopy();

        QueryListModel wList = new PJRisWorklist(getLastQuery(), params);
        wList.setProxy(getProxy());
        wList.setLogin(login);
        wList.setServices(services);
        wList.setName(getName());

        return wList;
    }

    public QueryListModel getWorklistedStudyQuery()
    {
        Hashtable params = getParamsCopy();

        QueryListModel wList = new PJWorklistedStudyQuery(getLastQuery(),
                                                          params);
        wList.setProxy(getProxy());
        wList.setLogin(login);
        wList.setServices(services);
        wList.setName(getName());

        return wList;
    }

    public QueryListModel getLetterQuery()
    {
        Hashtable params = getParamsCopy();

        QueryListModel letters = new PJLetterQuery(getLastQuery(), params);
        letters.setProxy(getProxy());
        letters.setLogin(login);
        letters.setServices(services);
        letters.setName(getName());

        return letters;
    }

    public QueryListModel getReportQuery()
    {
        Hashtable params = getParamsCopy();

        QueryListModel reports = new PJReportQuery(getLastQuery(), params);
        reports.setProxy(getProxy());
        reports.setLogin(login);
        reports.setServices(services);
        reports.setName(getName());

        return reports;
    }

    public QueryListModel getEventQuery()
    {
        Hashtable params = getParamsCopy();

        QueryListModel events = new PJRisEventList(getLastQuery(), params);
        events.setProxy(getProxy());
        events.setLogin(login);
        events.setServices(services);
        events.setName(getName());

        return events;
    }

    /**
     * There is no referrer query for this source, so callers must handle null.
     */
    public QueryListModel getReferrerQuery()
    {
        return null;
    }

    /**
     * Each DICOM-tag parameter is normalised so that null, the text "null" or blank all become "".
     * Every filter below is then added only for a non-empty value, and '*' in a value becomes the
     * SQL '%' wildcard.
     */
    public void doQuery(String user) throws QueryException
    {
        long previousTime = System.currentTimeMillis();
        percentThru = 0;
        setUpdating(true);
        removeAllElements();
        setQuery(user);

        String patientID = getParameter("[0x0010][0x0020]");
        if (patientID == null || patientID.equals("null")
            || patientID.trim().length() == 0)
            patientID = "";
        String otherPIDs = getParameter("[0x0010][0x1000]");
        if (otherPIDs == null || otherPIDs.equals("null")
            || otherPIDs.trim().length() == 0)
            otherPIDs = "";
        String patientName = getParameter("[0x0010][0x0010]");
        if (patientName == null || patientName.equals("null")
            || patientName.trim().length() == 0)
            patientName = "";
        String rischisID = getParameter("[0x0008][0x0050]");
        if (rischisID == null || rischisID.equals("null")
            || rischisID.trim().length() == 0)
            rischisID = "";
        String wlStatus = getParameter("[0x0040][0x0020]");
        if (wlStatus == null || wlStatus.equals("null")
            || wlStatus.trim().length() == 0)
            wlStatus = "";
        String targetEntity = getParameter("[0x0040][0x0010]");
        if (targetEntity == null || targetEntity.equals("null")
            || targetEntity.trim().length() == 0)
            targetEntity = "";
        String targetAE = getParameter("[0x0040][0x0001]");
        if (targetAE == null || targetAE.equals("null")
            || targetAE.trim().length() == 0)
            targetAE = "";

        String address = getParameter("[0x0010][0x1040]");
        if (address == null || address.equals("null")
            || address.trim().length() == 0)
            address = "";

        // an address given in square brackets is a postcode search
        String postcode = "";
        if (address.startsWith("[") && address.endsWith("]"))
        {
            // For example, "[AB1 2CD]" searches Postcode for "AB1 2CD" and drops the address
            // filter.
            postcode = address.substring(1, address.length() -1);
            address = "";
        }

        String phones = getParameter("[0x0010][0x2154]");
        if (phones == null || phones.equals("null")
            || phones.trim().length() == 0)
            phones = "";

        String sex = getParameter("[0x0010][0x0040]");
        if (sex == null || sex.equals("null")
            || sex.trim().length() == 0)
            sex = "";

        String date = getParameter("[0x0010][0x0030]");
        if (date == null || date.equals("null")
            || date.trim().length() == 0)
            date = "";

        String code = getParameter("[0x0032][0x1060]");
        if (code == null || code.equals("null")
            || code.trim().length() == 0)
            code = "";

        String modality = getParameter("[0x0008][0x0060]");
        if (modality == null || modality.equals("null")
            || modality.trim().length() == 0)
            modality = "";

        String studyDate = getParameter("[0x0008][0x0020]");
        if (studyDate == null || studyDate.equals("null")
            || studyDate.trim().length() == 0)
            studyDate = "";

        String modifiedSince = "";
        String conjunction = "";
        String filter = "";

        Connection con = null;

        try
        {
            con = openConnection();
            if (con == null) { percentThru = 100; setUpdating(false); return; }
            Statement stmt = con.createStatement();

            percentThru = 1;
            ResultSet rs = null;

            // The OrderTable join is used only when some order-level field is filtered. Otherwise
            // each patient would appear once per order. A study date of just "-" counts as no
            // filter.
            if ((studyDate.length() > 0 && !"-".equals(studyDate))
                || rischisID.length() > 0 || modality.length() > 0
                || targetEntity.length() > 0 || targetAE.length() > 0
                || code.length() > 0 || wlStatus.length() > 0)
                filter = "SELECT PatientLevel.PatNam,PatientLevel.PatID,"
                       +"PatientLevel.PatBirDat,PatientLevel.PatSex,"
                       +"PatientLevel.OtherIDs,PatientLevel.Postcode,"
                       +"PatientLevel.Phones,PatientLevel.PatAddr,"
                       +"PatientLevel.OtherNames,PatientLevel.Comments,"
                       +"OrderTable.StuDat,OrderTable.ProcCode,"
                       +"OrderTable.Modalities,OrderTable.AccNum,"
                       +"OrderTable.Status,OrderTable.TargetAE,"
                       +"OrderTable.TargetName"
                       +" FROM PatientLevel,OrderTable"
                       +" WHERE OrderTable.PatParent=PatientLevel.PatID";
            else
                filter = "SELECT PatientLevel.PatNam,PatientLevel.PatID,"
                       +"PatientLevel.PatBirDat,PatientLevel.PatSex,"
                       +"PatientLevel.OtherIDs,PatientLevel.Postcode,"
                       +"PatientLevel.Phones,PatientLevel.PatAddr,"
                       +"PatientLevel.OtherNames,PatientLevel.Comments"
                       +" FROM PatientLevel"
                       +" WHERE PatientLevel.Owner LIKE '%'";

            if (patientName.length() > 0)
            {
                // Upper-cased on both sides so the name match ignores case.
                patientName = getEscString(patientName).replace('*', '%')
                                                       .toUpperCase();
                filter += " AND UPPER(patnam) LIKE '"+patientName+"'";
            }

            if (patientID.length() > 0)
            {
                // Without '*' an exact match is used instead of LIKE.
                if (patientID.indexOf("*") >= 0)
                {
                    patientID = getEscString(patientID).replace('*', '%');
                    filter += " AND PatID LIKE '"+patientID+"'";
                }
                else
                {
                    patientID = getEscString(patientID);
                    filter += " AND PatID='"+patientID+"'";
                }
            }
            if (otherPIDs.length() > 0)
            {
                if (otherPIDs.indexOf("*") >= 0)
                {
                    otherPIDs = getEscString(otherPIDs).replace('*', '%');
                    filter += " AND OtherIDs LIKE '"+otherPIDs+"'";
                }
                else
                {
                    otherPIDs = getEscString(otherPIDs);
                    filter += " AND OtherIDs='"+otherPIDs+"'";
                }
            }

            if (sex.length() > 0)
                filter +=" AND PatSex LIKE '"+getEscString(sex).replace('*', '%')+"'";

            if (address.length() > 0)
            {
                address = getEscString(address).replace('*', '%');
                filter +=" AND PatAddr LIKE '"+address+"'";
            }

            if (postcode.length() > 0)
            {
                filter +=" AND Postcode LIKE '"+getEscString(postcode).replace('*', '%')+"'";
            }

            if (phones.length() > 0)
            {
                filter +=" AND Phones LIKE '"+getEscString(phones).replace('*', '%')+"'";
            }

            if (date.length() > 0)
                filter += " AND PatBirDat="+dateLiteral(date);

            if (rischisID.length() > 0)
            {
                if (rischisID.indexOf("*") >= 0)
                    filter += " AND OrderTable.AccNum LIKE '"
                           +getEscString(rischisID).replace('*', '%')+"'";
                else
                    filter += " AND OrderTable.AccNum='"+getEscString(rischisID)+"'";
            }

            if (wlStatus.length() > 0)
                filter += " AND OrderTable.Status LIKE '"
                         +getEscString(wlStatus).replace('*', '%')+"'";

            if (targetEntity.length() > 0)
                filter += " AND OrderTable.targetName LIKE '"
                       +getEscString(targetEntity).replace('*', '%')+"'";

            // An order whose targetAE is '*' matches any requested AE.
            if (targetAE.length() > 0)
                filter += " AND (OrderTable.targetAE LIKE '"
                       +getEscString(targetAE).replace('*', '%')+"' OR "
                       +"OrderTable.targetAE='*')";

            if (code.length() > 0)
                filter += " AND OrderTable.ProcCode LIKE '"
                                   +getEscString(code).replace('*', '%')+"'";

            if (modality.length() > 0)
                filter += " AND OrderTable.Modalities LIKE '"
                                   +getEscString(modality).replace('*', '%')+"'";

            // a study date may be a "from-to" range with either end open
            if (studyDate.length() > 1 && !"-".equals(studyDate))
            {
                int hy = studyDate.indexOf("-");

                if (hy >= 0)
                {
                    if (hy > 0)
                    {
                        String fromStudyDate = studyDate.substring(0, hy);

                        if (useRequestDate)
                            filter += " AND OrderTable.RefDat>="+dateLiteral(fromStudyDate);
                        else
                            filter += " AND OrderTable.StuDat>="+dateLiteral(fromStudyDate);
                    }

                    String toStudyDate = studyDate.substring(hy + 1);

                    if (toStudyDate.length() > 0)
                    {
                        if (useRequestDate)
                            filter += " AND OrderTable.RefDat<="+dateLiteral(toStudyDate);
                        else
                            filter += " AND OrderTable.StuDat<="+dateLiteral(toStudyDate);
                    }
                }
                else
                    filter += " AND OrderTable.StuDat="+dateLiteral(studyDate);
            }

            // A maxQueryResults of 0 or less leaves both the fetch size and the row cap further
            // down unset.
            if (maxQueryResults > 0) stmt.setFetchSize(maxQueryResults);
        
        ListFields fg = getFields();

        if (stmt.execute(filter))
        {
            percentThru = 90;
            rs = stmt.getResultSet();
            rs.getMetaData().getColumnCount();
            int count = 0;

            while (rs.next())
            {
                count++;

                // Each row is built as fixed-width columns whose widths must stay in step with
                // defaultFields.
                StringBuffer str = new StringBuffer();

                str.append(ListFields.padField(rs.getString(2), 32));//pid
                str.append(ListFields.padField(NCaseUI
                                               .fromUnicode(rs.getString(1)),
                                               40));//name

                String dob = rs.getString(3);
                // A stored birth date of "0" is shown as blank.
                if ("0".equals(dob)) dob = "";

                str.append(ListFields.padField(dob, 10));//dob
                str.append(ListFields.padField(rs.getString(4), 10));//sex

                String otherPIDStr = rs.getString(5);
                int del = -1;
                // Only the first of several comma-separated other IDs fits the column.
                if ((del = otherPIDStr.indexOf(",")) >= 0)
                    otherPIDStr = otherPIDStr.substring(0, del);

                str.append(ListFields.padField(otherPIDStr, 24));//other pids

                String postcodeStr = rs.getString(6);
                if (postcodeStr == null) postcodeStr = "";

                String addressStr = rs.getString(8);
                if (addressStr == null) addressStr = "";

                // The postcode is appended to the address with a '^' separator unless it is
                // already at the end, or is 2 characters or fewer.
                if (postcodeStr.length() > 2 && !addressStr.endsWith(postcodeStr))
                    addressStr += "^" + postcodeStr;

                str.append(ListFields.padField(addressStr,100));//address

                str.append(ListFields.padField(postcodeStr,16));//postcode

                String phoneStr = rs.getString(7);
                if (phoneStr == null) phoneStr = "";
                else if (phoneStr.indexOf("^") >= 0)
                    phoneStr = phoneStr.replace('^', ' ').trim();

                str.append(ListFields.padField(phoneStr,64));//phones

                str.append(ListFields.padField(rs.getString(9), 32));//other n

                str.append(ListFields.padField(rs.getString(10), 128));//comm

                String originallistFields = str.toString();
                // Rows are compared in the query-field layout so that duplicate patients are added
                // only once. The row kept is still in the original layout.
                String queryField = convertOriginalFields(originallistFields, fg);
                if (!contains(queryField))
                    addFixedElement(originallistFields);

                // Counts every row read, duplicates included, so fewer than maxQueryResults rows
                // may end up in the list.
                if (count == maxQueryResults) break;
            }
        }
        }
        catch (Exception e)
        {
            // On any failure, including a date that is not numeric, the updating flag is cleared
            // and the elapsed time recorded before the error is rethrown. A failure while closing
            // the connection is ignored.
            setUpdating(false);
            lastQueryTook = System.currentTimeMillis() - previousTime;
            // Stored in whole seconds, e.g. 2500 ms becomes 2.
            lastQueryTook /= 1000;

            try
            {
                con.close();
            }
            catch (Exception cE) { }

            throw new QueryException("PJRisClient: sql statement failed", e);
        }

        try
        {
            con.close();
        }
        catch (Exception e)
        {}

        percentThru = 100;
        lastQueryTook = System.currentTimeMillis() - previousTime;
        lastQueryTook /= 1000;

        setUpdating(false);
    }

    public void setGPLookup(Hashtable gpMap) {
        gps = gpMap;
    }

    public void setUseRequestDate(boolean b) { useRequestDate = b; }

    /**
     * Parses the value as a long, so leading zeros are dropped ("0101" gives "101"). Text that is
     * not numeric throws NumberFormatException.
     */
    private static String dateLiteral(String value)
    {
        return String.valueOf(Long.parseLong(value.trim()));
    }


  /**
   * Registers a new patient from the given details
   * @param  hdr  the details of the patient to be registered
   * @returns  the patient ID used for the registration
   */
  public String registerPatient(Hdr hdr) throws MessageException
  {
    String patID = null;
    String patName = hdr.getString("[0x0010][0x0010]"); // DICOM Name
    if(patName == null)
    { patName = hdr.getString("Patient Information.Surname","")+
                "^"+hdr.getString("Patient Information.First Name","")+
                "^"+hdr.getString("Patient Information.Middle Name(s)","")+
                "^"+hdr.getString("Patient Information.Surname.title","");
    }
    // The default "0" is used when no date of birth is given.
    String patDoB = NCaseUI.getNormalizedDate(hdr.getString("Patient Information.Date of Birth","0"),
                                              null);
    // An unusable date normalises to blank. It is replaced with "0" because the birth date is
    // written as a bare numeric literal, and a blank would leave no value in the SQL.
    if(patDoB.trim().length()<1) patDoB = "0";
    String patSex = hdr.getString("Patient Information.Sex","").toUpperCase().trim();
    // Sex is reduced to its first letter. Anything else that is not blank becomes "O", and blank
    // stays blank.
    if(patSex.startsWith("M")) patSex = "M";
    else if(patSex.startsWith("F")) patSex = "F";
    else if(patSex.length()>0) patSex = "O";
    String otherIDs = hdr.getString("Patient Information.NHS Number","");
    String address = hdr.getString("Address Information.House Name or Number","")+","+
                     hdr.getString("Address Information.Address 1","")+","+
                     hdr.getString("Address Information.Address 2","")+","+
                     hdr.getString("Address Information.Postal Town","")+","+
                     hdr.getString("Address Information.County/State","")+","+
                     hdr.getString("Address Information.Country","")+","+
                     hdr.getString("Address Information.Post Code","");
    String postcode = hdr.getString("Address Information.Post Code","");
    String phones = hdr.getString("Phone Numbers.Home","")+","+
                    hdr.getString("Phone Numbers.Work","")+","+
                    hdr.getString("Phone Numbers.Mobile","");                   
    // The NHS number becomes the patient id only for GB sites with the option set, and only if it
    // parses. On failure the number is left as given and a generated id is used instead.
    if(NCaseUI.isGB() && NCaseUI.getBoolean("ris.primaryid.usenhs"))
    { try
      { NHSNumber nhsn = new NHSNumber(otherIDs);
        patID = nhsn.getStandardForm();
        // The other-ids field gets the same standard form as the id, so both columns hold one
        // spelling of the number.
        otherIDs = patID;
      }
      catch(Exception xx)
      { NCaseUI.trace("PJRisClient",
                      "registerPatient cannot use nhs number="+otherIDs,3);
      }
    }
    if(patID == null)
    { patID = getNextPatId();
    }
    String hostname = getLoginName();
    int hnLen = hostname.length();
    // The login is cut to 16 characters, the same limit the register call applies to its owner
    // field.
    if(hnLen > 16)
    { hostname = hostname.substring(0,16);
    }
    else if(hnLen < 1)
    { hostname = "anon@127.0.0.1";
    }
    // This value is passed as the realm, which the register call stores as the group.
    String lineOrCourt = "RIS";
    String comments = hdr.getString("[0x0010][0x4000]");
    if(comments == null) comments = "";
    // Notes over 128 characters are only traced here. The register call cuts them to 128.
    if(comments.length()>128)
    { NCaseUI.trace("PJRisClient",
                    "registerPatient Patient Notes too long(truncated):"+patID,
                    3);
    }                    
    return registerPatient(lineOrCourt, hostname, 
                           patID, otherIDs, patName, 
                           patDoB, patSex, postcode,
                           phones, address, 
                           "", comments);
  }
  
  /**
   * Merge two patient records, thus redirecting all patient RIS details
   * AND PACS data plus patient level annotation.
   * @param  serviceManager  the Hl7ServiceManager that builds the responses
   * @param  hl7Msg  the HL7 message embodying the merge request
   * @returns  an HL7 response (an error response if the merge could not be done)
   */
  public Hl7Message mergePatient(Object serviceManager, Hl7Message hl7Msg) 
  throws Hl7Exception
  {
    String aet = hl7Msg.getCallingAE();
    // The called AE is kept for the unknown-merge and update-merge action checks and for the event
    // record.
    String cet = hl7Msg.getCalledAE(); // save in case of unknownmerge

    Hdr patDa = getPatientDetails(hl7Msg);
    patDa.put("[0x0010][0x4000]", // Reset to make sure we got all the notes
              getAllNotes(hl7Msg));
    String patID = getPatientId(hl7Msg);
    // An empty id is not rejected here. The conflict check decides what happens to it.
    if(patID.length() == 0) { }
    patDa.put("[0x0010][0x0020]",patID);
    // Check that patID is in our database
    try{ 
      // The switch relies on the check returning -1 for an unknown id, 0 for a match, 1 for
      // conflicting details and 2 for an id that needs updating. Any other value falls through to
      // the merge with no action.
      int pci = checkPatientConflict(patDa);
      switch(pci)
      {
        case -1:
          NCaseUI.trace("PJRisClient",
                        "Merge Patient with unknown ID <"+hl7Msg.getInstancePath()+">",
                        2);
          if(getTakeAction("unknownmerge",
                           hl7Msg.getCallingFacApp(),
                           cet,
                           hl7Msg.getMessageClass()))
          { // Add it then
            // When the action is allowed, an unknown surviving patient is added first so the merge
            // has a target record. The response from that add is not used.
            addPatient(serviceManager, hl7Msg, true);
          }
          else return ((Hl7ServiceManager)serviceManager).getErrorResponse(hl7Msg,
                          "PJRisClient mergePatient<"+aet+
                          ">Patient is not in the db["+patID+"]");
        break;
        case 0:
          // we are fine - do nothing and drop through
        break;
        case 1:
          NCaseUI.trace("PJRisClient",
                        "Merge Patient with conflicting ID <"+hl7Msg.getInstancePath()+">",
                        2);
          // We just need to overwrite the details
          if(getTakeAction("updatemerge", 
                           hl7Msg.getCallingFacApp(),
                           cet,
                           hl7Msg.getMessageClass()))
          { // overwrite with these details
            updatePatient(serviceManager, hl7Msg, true);
          }
          else return ((Hl7ServiceManager)serviceManager).getErrorResponse(hl7Msg, 
                           "PJRisClient mergePatient<"+aet+
                           ">Patient Does not match our details["+patID+"]");
        break;
        case 2:
          // The ID details have to be updated
          NCaseUI.trace("PJRisClient",
                        "mergePatient ID needs updating "+patID+
                        " <"+hl7Msg.getInstancePath()+">",
                        3);
          // This case updates without asking for permission, unlike the conflicting-details case.
          updatePatient(serviceManager, hl7Msg, true);
        break;
      } // End of switch      
    } // end of try
    catch(Exception xx)
    { NCaseUI.trace("PJRisClient",
                    "mergePatient - no check possible for Patient ID <"+
                    hl7Msg.getInstancePath()+">:"+xx,
                    2);
      return ((Hl7ServiceManager)serviceManager).getErrorResponse(hl7Msg, 
               "PJRisClient mergePatient<"+aet+">Patient Identity could not be checked["+patID+"]:"+xx);
    }
    // Now get the old patient details
    String foldID = "";
    // An A24 link message carries the second id in the second PID segment. Other merge events
    // carry it in MRG. In both cases only the first repetition is used.
    if("A24".equals(hl7Msg.getEventType()))
    { foldID = hl7Msg.getComponent(1,"PID",3,0,0); // The 1st element on this repeating field
    }
    else foldID = hl7Msg.getComponent("MRG",1,0,0); // only 1st folds       
    // A missing or self-referencing second id is acknowledged as processed, not rejected, so the
    // sender does not retry a message that has nothing to do.
    if(foldID.length()<1)
    { // No usable id
      NCaseUI.trace("PJRisClient",
                    "mergePatient - no Primary MRG Patient ID <"+
                    hl7Msg.getInstancePath()+">",
                    3);
      return ((Hl7ServiceManager)serviceManager).getProcessOkResponse(hl7Msg);   
    }
    if(foldID.equals(patID))
    { NCaseUI.trace("PJRisClient",
                    "mergePatient - Primary MRG Patient ID is the Current ID! <"+
                    hl7Msg.getInstancePath()+">",
                    3);
      return ((Hl7ServiceManager)serviceManager).getProcessOkResponse(hl7Msg);
    }             
    Hdr seconDa = null;
    try{ 
      // if its an NHS Number tidy it up
      String idType = "";
      String civsID = ""; // system that allocated the id
      if("A24".equals(hl7Msg.getEventType()))
      { idType = hl7Msg.getComponent(1,"PID",3,0,3); 
        civsID = hl7Msg.getComponent(1,"PID",3,0,4); 
      }
      else
      {  idType = hl7Msg.getComponent("MRG",1,0,3);
         civsID = hl7Msg.getComponent("MRG",1,0,4);
      }
      // The id is reformatted to the standard NHS form only when the id type or the assigning
      // system says NHS. If parsing fails, the raw id is kept and the lookup proceeds with it.
      if(idType.startsWith("NHS")
      || civsID.startsWith("NHS"))
      { try{ 
          NHSNumber nhsn = new NHSNumber(foldID);
          foldID = nhsn.getStandardForm();
        }
        catch(Exception xx)
        { NCaseUI.trace("PJRisClient",
                        "mergePatient - Bad Id Claims its an NHS Number:"+foldID+
                        " but fails:"+xx+" @"+
                        hl7Msg.getInstancePath(),
                        2);
        }    
      }                    
      seconDa = getPatientDetails(foldID);
      // The second record is tagged with its own id so that the editor can match the records to
      // rewrite.
      seconDa.put("[0x0010][0x0020]",foldID);
      // Check that foldID is in our database
      if(seconDa == null || seconDa.size() < 1)
      {
        NCaseUI.trace("PJRisClient",
                      "mergePatient["+hl7Msg.getEventType()+"] - 2ND ID ["+
                      foldID+"] <"+
                      hl7Msg.getInstancePath()+
                      ">:Does not exist",
                      3);
        // An unknown second id is also acknowledged as processed, because there is nothing to fold
        // into the surviving patient.
        return ((Hl7ServiceManager)serviceManager).getProcessOkResponse(hl7Msg);
      }                  
    } // end of try
    catch(Exception xx)
    { NCaseUI.trace("PJRisClient",
                    "mergePatient - no check possible for 2ND ID <"+
                    hl7Msg.getInstancePath()+">:"+xx,
                    2);
      return ((Hl7ServiceManager)serviceManager).getErrorResponse(hl7Msg, 
               "PJRisClient mergePatient<"+aet+">2ND Patient Identity could not be checked["+foldID+"]:"+xx);
    }
    String mrgName = "";
    if("A24".equals(hl7Msg.getEventType()))
    { // This may be left empty
      mrgName = hl7Msg.getString(1,"PID",5,0); 
    }
    else mrgName = hl7Msg.getString("MRG",6);
    // A name made only of HL7 component separators counts as empty. A name mismatch is traced but
    // does not stop the merge.
    if(mrgName.replace('^',' ').trim().length()>0)
    { mrgName = convertHL7NameToDicom(mrgName, hl7Msg.getVersion());
      if(!DicomCacheService.couldEqual(mrgName, seconDa.getString("[0x0010][0x0010]",""))) 
      { NCaseUI.trace("PJRisClient",
                      "mergePatient - MRG ID ["+foldID+"] has different name["+
                      mrgName+"!="+
                      seconDa.getString("[0x0010][0x0010]","")+
                      "] <"+
                      hl7Msg.getInstancePath()+">",
                      3);
      }               
    }
    // Now all the checks should be passed and all that is
    // needed is to change the patient ID in the records
    // that refer to the 2ND id.
    patDa.put("[0x0009][0x0010]","Pukka-J RIS");
    // These private tags record the operator, date and time of the merge on the surviving
    // patient's data.
    patDa.put("[0x0009][0x4001]","HL7 merge");
    patDa.put("[0x0009][0x4002]",patDa.getString("[0x0008][0x1070]",""));
    patDa.put("[0x0009][0x4020]",DateUtil.today());
    patDa.put("[0x0009][0x4021]",DateUtil.currentTime());
    
    // Wait for the editor to finish its work
    DicomFileEditor dfer = new DicomFileEditor(patDa,seconDa);
    dfer.start();
    while(dfer.isAlive())
    { try{ Thread.sleep(1000);}catch(Exception xx){break;}
    }
    // Make an event record fold2->fold1
    try{
      String when = hl7Msg.getString("MSH",7);
      String spare = "0";
      // The message time in MSH-7 is split into an 8-character date and up to 6 characters of
      // time. For example, "20240131093015.123" gives the date "20240131" and the time "093015". A
      // date-only stamp keeps the time "0".
      if(when.length() > 8)
      { spare = when.substring(8);
        if(spare.length() > 6) spare = spare.substring(0,6);
        when = when.substring(0,8);
      }
      addEvent(when,spare,
               "MERGEP,"+hl7Msg.getMessageClass(),
               "Merge "+foldID+"=>"+patID,
               "MERGEP",
               patDa.getString("[0x0008][0x1070]","BROKER"),
               ((Hl7ServiceManager)serviceManager).getRemoteConnection(),
               mrgName, foldID,
               "", "", "", "", "", "", "", aet,cet,
               ""+hl7Msg.getInstancePath());
    }
    catch(Exception xx)
    { NCaseUI.trace("PJRisClient",
                    "mergePatient - MRG ID ["+foldID+
                    "] event not recorded:"+xx,
                    2);
    }
    return ((Hl7ServiceManager)serviceManager).getProcessOkResponse(hl7Msg);
  }

  /**
   * Will update a patient's details without changing the notes
   */
  public void updatePatient(String realm,
                            String login,
                            String patientId, 
                            String otherIds, 
                            String patientName, 
                            String birthDate, 
                            String sex,
                            String postcode, 
                            String phones,
                            String address,
                            String otherNames)
  throws MessageException
  { // Call another
    updatePatient(realm,login,patientId,otherIds,patientName,birthDate,sex,
                  postcode, phones, address, otherNames, null);  
  }
  
  /**
   * Will update a patient's details
   * For notes on fields see registerPatient comment
   * @param  phones  a calculated field composed from the sub list
   * @param  address  a calculated field from the discreet fields
   * @param  login  the hostname of the user agent 
   * @param  patientNotes A new value for the current notes
   */
  public void updatePatient(String realm,
                            String login,
                            String patientId, 
                            String otherIds, 
                            String patientName, 
                            String birthDate, 
                            String sex,
                            String postcode, 
                            String phones,
                            String address,
                            String otherNames,
                            String patientNotes)
  throws MessageException
  {
    Connection pjrcon = null;
    // Postcodes longer than 16 characters are cut to fit, with a trace.
    if(postcode != null && postcode.length()>16)
    { NCaseUI.trace("PJRisClient","updatePatient: Unlikely postcode value="+postcode+
                                  " Must be truncated",
                    3);
      postcode = postcode.substring(0,16);
    }
    try{ pjrcon = openConnection();
         // No connection means the update is silently skipped. No exception is raised.
         if(pjrcon == null) return;
         Statement ust = pjrcon.createStatement(); 
         String updat1 =  "UPDATE PatientLevel SET "+
                          "PatNam='"+
                          getEscString(patientName)+"',"+
                          "PatBirDat="+getNumericLiteral(birthDate)+","+
                          "PatSex='"+getEscString(sex)+"',"+
                          "Priv='U',"+
                          "OtherIDs='"+
                          getEscString(otherIds)+"',"+
                          "Postcode='"+ 
                          getEscString(postcode)+"',"+
                          "Phones='"+getEscString(phones.replace('\\',','))+"',"+
                          "PatAddr='"+getEscString(address)+"',"+
                          "OtherNames='"+
                          getEscString(otherNames)+"'";
         // Notes are changed only when new text is given. Null or empty keeps the stored notes,
         // which is how the shorter overload leaves them untouched.
         if(patientNotes != null && patientNotes.length()>0)
         { updat1 = updat1+
                    ",Comments='"+getEscString(patientNotes)+"'";
         }
         updat1 = updat1+
                  " WHERE PatID='"+getEscString(patientId)+"'"; 
         try{ ust.executeUpdate(updat1); }
         catch(Exception parse)
         { NCaseUI.trace("PJRisClient","updatePatient:"+parse, 2); 
           // The statement text is traced before rethrowing. The outer catch then wraps the error
           // in a MessageException after closing the connection.
           throw parse;
         }
         ust.close();       
       }
    catch(Exception xx)
    { try{ pjrcon.close(); }catch(Exception y){}
      throw new MessageException("PJRisClient updatePatient:"+xx);
    }
    try{ pjrcon.close(); 
       }
    catch(Exception nn){}             
  }
  
  /**
   * Registers a new patient with empty notes
   * @param  requestedId  the patient Id to register
   * @returns  the requested patient Id or null
   */
  public String registerPatient(String realm,
                                String login,
                                String requestedId, 
                                String otherIds, 
                                String patientName, 
                                String birthDate, 
                                String sex,
                                String postcode, 
                                String phones,
                                String address,
                                String otherNames)
  throws MessageException
  { // Call another
    return registerPatient(realm,login,requestedId,otherIds,patientName,birthDate,sex,
                           postcode, phones, address, otherNames, "");  
  }
  

  /**
   * Registers a new patient; a numeric suffix is added to the id
   * while the insert reports a duplicate entry
   * @param  requestedId  the patient Id to register
   * @returns  the requested patient Id or null if no connection
   */
  public String registerPatient(String realm,
                                String login,
                                String requestedId, 
                                String otherIds, 
                                String patientName, 
                                String birthDate, 
                                String sex,
                                String postcode, 
                                String phones,
                                String address,
                                String otherNames,
                                String patientNotes)
  throws MessageException
  {
    Connection pjrcon = null;
    String prevSite = "";
    double easting = 0.0;
    double northing = 0.0;
    String currentImageId = "";
    // The group and owner are cut to 16 characters, and the notes to 128, before the insert.
    if(realm.length()>16)
    { NCaseUI.trace("PJRisClient","registerPatient for "+realm+" (Group) will be truncated",
                    3);
      realm = realm.substring(0,16);
    }
    if(login.length()>16)
    { NCaseUI.trace("PJRisClient","registerPatient for "+login+" (Owner) will be truncated",
                    3);
      login = login.substring(0,16);
    } 
    // A null notes value would throw here. Both register paths pass non-null text.
    if(patientNotes.length()>128)
    { NCaseUI.trace("PJRisClient","registerPatient for "+login+" (Patient Comments) will be truncated",
                    3);
      patientNotes = patientNotes.substring(0,128);
    }                              
    try{ pjrcon = openConnection();
         // No connection returns null, and no insert is attempted.
         if(pjrcon == null) return null;
         Date rightNow = new Date(System.currentTimeMillis());
         String dateCreated = NCaseUI.getNormalizedDate(rightNow);
         String timeCreated = NCaseUI.getNormalizedTime(rightNow);
         int dupses = 0;
         String nextpid = requestedId;
         boolean inserted = false;
         // The loop runs until one insert succeeds. Each clash adds one more attempt with a new
         // suffix, so the number of tries grows with the number of existing ids sharing the
         // prefix.
         while(!inserted)
         { Statement ust = pjrcon.createStatement();
           // The values are given by position with no column list, so their order and count must
           // match the column order of PatientLevel exactly. Adding or moving a column there means
           // changing this list too.
           String insert =  "INSERT into PatientLevel Values('"+
                            getEscString(patientName)+"',"+
                            "'"+getEscString(nextpid)+"',"+
                            getNumericLiteral(birthDate)+","+
                            "0,'"+
                            getEscString(sex)+"',"+
                            "0,0,0,"+
                            dateCreated+","+timeCreated+",'"+
                            getEscString(login)+"','"+
                            getEscString(realm)+"','C','"+
                            getEscString(otherIds)+"','"+
                            getEscString(postcode)+"','"+
                            getEscString(phones)+"','"+
                            getEscString(address)+"','"+
                            getEscString(otherNames)+"','"+
                            getEscString(prevSite)+"',"+
                            easting+","+northing+",'"+
                            getEscString(currentImageId)+"','','','','"+
                            getEscString(patientNotes)+"')";
           try{ ust.executeUpdate(insert);
                inserted = true;
              }
           catch(Exception parse)
           { if(parse.toString().indexOf("Duplicate entry") < 0) 
             { NCaseUI.trace("PJRisClient","registerPatient("+insert+"):"+parse, 2); 
               throw parse;
             }
             dupses++;
             // The retry id is the requested id with the count appended, so "ABC" is tried as
             // "ABC1", then "ABC2", and so on. It is never built from the previous retry, which
             // would give "ABC12".
             nextpid = requestedId+dupses; // Try again
           }
           ust.close();
         } // while loop      
       }
    catch(Exception xx)
    { try{ pjrcon.close(); }catch(Exception y){}
      throw new MessageException("PJRisClient registerPatient:"+xx);
    }
    try{ pjrcon.close(); 
       }
    catch(Exception nn){}             
    // The returned value is the id as requested, without any suffix added by the retry loop.
    return requestedId;
  }
  
  /**
   * Adds the patient described in the HL7 message
   * @param  serviceManager  the Hl7ServiceManager that builds the responses
   * @param  hl7Msg  the HL7 message holding the patient details
   * @returns  an HL7 response
   */
  public Hl7Message addPatient(Object serviceManager, Hl7Message hl7Msg)
  throws Hl7Exception
  {
    return addPatient(serviceManager, hl7Msg, false);
  }

  /**
   * Renders a numeric column value as an SQL number literal
   * @param  value  the numeric text (null gives NULL)
   * @returns  the literal text
   */
  private static String getNumericLiteral(String value)
  {
    if(value == null) return "NULL";
    // BigDecimal rejects text that is not a number by throwing NumberFormatException. That happens
    // before any statement runs, so the caller's catch turns it into a MessageException.
    // Plain-string form keeps a value such as "1E+3" from reaching the SQL in exponent form; it is
    // written as "1000".
    return new BigDecimal(value.trim()).toPlainString();
  }


    public Hl7Message addPatient(Object service, Hl7Message message, boolean checked) throws Hl7Exception {
        //
        // Register a patient from an HL7 message
        //
        String aet = message.getCallingAE();
        String calledAet = message.getCalledAE();
        //
        // Get the full details so that we can check if we have already done
        // the patient or if we need to create a full patient record
        //
        Hdr details = getPatientDetails(message);
        details.put("[0x0010][0x4000]", getAllNotes(message)); 
        
        // Get the patients new ID or one to use for our RIS
        String id = getPatientId(message);
        // With no ID in the message a new one is generated, and the conflict check is skipped
        // because there is nothing to compare.
        if (id.length() == 0) {
            // We must generate an ID
            id = getNextPatId();
        } else if(!checked){
            //
            // An ID in the message, check for Patient conflicts to detect twin issues
            //
            try {
                // The result drives the flow: -1 means unknown and the patient is registered; 0
                // means already present and nothing is done; 1 means a conflict, which updates
                // only if "updateexisting" is allowed and otherwise rejects; 2 means the patient
                // is known and is updated. Any other value falls through to registration.
                int exists = checkPatientConflict(details);
                switch (exists) {
                    case -1: {
                        // Unknown
                        break;
                    }
                    case 0: {
                        //
                        // We already have patient details, carry on regardless
                        //
                        NCaseUI.trace("PJRisClient", "addPatient already added "+
                                       id+" <"+message.getInstancePath()+">", 3);
                        return ((Hl7ServiceManager)service).getProcessOkResponse(message);
                    }
                    case 1: {
                        // Cannot live with it, action depends on use
                        NCaseUI.trace("PJRisClient", "register Patient with conflicting ID <"+
                                       message.getInstancePath()+">", 2);
                        //
                        // We cannot register this ID, try to update the existing details if that is allowed
                        //
                        if(getTakeAction("updateexisting", message.getCallingFacApp(), calledAet, message.getMessageClass())) {
                            // Passing checked=true stops updatePatient from running the conflict
                            // check again, which could otherwise route it back into addPatient.
                            updatePatient(service, message, true);
                            return ((Hl7ServiceManager)service).getProcessOkResponse(message);
                        } 
                        return ((Hl7ServiceManager)service).getErrorResponse(message,
                                "PJRisClient addPatient<"+aet+
                                ">Patient Does not match our details["+id+"]");
                    }
                    case 2: {
                        // Update
                        NCaseUI.trace("PJRisClient", "addPatient already added (updating) "+
                                       id+" <"+message.getInstancePath()+">", 3);
                        updatePatient(service, message, true);
                        return ((Hl7ServiceManager)service).getProcessOkResponse(message);
                    }
                }
            } catch (Exception e) {
                NCaseUI.trace("PJRisClient", "addPatient - no check possible for Patient ID <"+
                               message.getInstancePath()+">:"+e, 2);
                return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient addPatient<"+aet+
                        ">Patient Identity could not be checked["+id+"]:"+e);
            }
        }
        // The chosen ID, whether from the message or generated, is written into the details before
        // registering.
        details.put("[0x0010][0x0020]", id);
        //
        // We are ready to add the patient
        //
        String newID;
        String timeOfEvent;
        //
        // Need to catch errors and pass correct error response back
        //
        try {
            newID = registerPatient(calledAet, aet, id, 
                details.getString("[0x0010][0x1000]",""), 
                details.getString("[0x0010][0x0010]",""), 
                details.getString("[0x0010][0x0030]",""), 
                details.getString("[0x0010][0x0040]",""), 
                details.getString("POSTCODE",""), 
                details.getString("[0x0010][0x2154]",""), 
                details.getString("[0x0010][0x1040]",""), 
                details.getString("[0x0010][0x1001]",""),
                details.getString("[0x0010][0x4000]",""));
            timeOfEvent = message.getString("MSH", 7);
            // MSH-7 holds the message date/time as digits; the first 8 are the date and up to 6
            // more the time. For example "20240315143022.5" gives date "20240315" and hours
            // "143022"; a date-only value leaves hours as "0".
            String hours="0"; // Zero
            if (timeOfEvent.length() > 8) {
                hours = timeOfEvent.substring(8);
                if (hours.length() > 6) hours = hours.substring(0, 6);
                timeOfEvent = timeOfEvent.substring(0, 8);
            }
            // Failures in event recording share the registration catch, so an error response can
            // be sent even though the patient was already registered.
            addEvent(timeOfEvent, hours, "REGP,"+message.getMessageClass(),
                 "Register Patient from HL7 message", "REGP",
                 details.getString("[0x0008][0x1070]", "BROKER"),
                 ((Hl7ServiceManager)service).getRemoteConnection(),
                 details.getString("[0x0010][0x0010]",""),
                 newID, 
                 details.getString("[0x0010][0x0030]",""), 
                 details.getString("[0x0008][0x0080]",""),
                 "", "", "", "", "",
                 aet, calledAet, message.getInstancePath()+"");
        } catch (Exception e) {
             NCaseUI.trace("PJRisClient", "registerPatient Exception:"+e, 2);
             return ((Hl7ServiceManager)service).getErrorResponse(message,
                    "PJRisClient register patient Exception:"+e);
        }
        return ((Hl7ServiceManager)service).getProcessOkResponse(message);
    }

    //
    // Update with checking for conflicts
    //
    public Hl7Message updatePatient(Object service, Hl7Message message) throws Hl7Exception {
        return updatePatient(service, message, false);
    }

    public Hl7Message updatePatient(Object service, Hl7Message message, boolean checked) throws Hl7Exception {

        String aet = message.getCallingAE();
        String calledAet = message.getCalledAE();
        String eventType = message.getEventType();
        Hdr details = getPatientDetails(message);
        details.put("[0x0010][0x4000]", getAllNotes(message)); 
        
        String id = getPatientId(message);
        if (id.length() == 0) {
            NCaseUI.trace("PJRisClient", "updatePatient with no ID! <"+
                           message.getInstancePath()+">", 2);
            return ((Hl7ServiceManager)service).getErrorResponse(message,
                    "PJRisClient update patient with no id");
        }
        // Callers coming from addPatient pass checked=true because the conflict check has already
        // been run there.
        if (!checked) {
            //
            // An ID check for Patient conflicts to detect twin issues
            //
            try {
                int exists = checkPatientConflict(details);
                switch (exists) {
                    case -1: {
                        // Unknown, we have not seen this one
                        NCaseUI.trace("PJRisClient", "updatePatient unknown patient "+
                                       id+" <"+message.getInstancePath()+">", 3);
                        //
                        // If we are permissive then add the patient
                        // and continue with the update
                        //
                        if(getTakeAction("updateaddp", message.getCallingFacApp(), calledAet, message.getMessageClass())) {
                            // Passing checked=true skips the conflict check in addPatient, because
                            // that check would find the same unknown patient and could loop
                            // between the two methods.
                            addPatient(service, message, true);
                            // For an A10 arrival the patient is also attended so their workitems
                            // move to the worklist, just as for a known patient.
                            if ("A10".equals(eventType)) {
                                NCaseUI.trace("PJRisClient", "updatePatient unknown patient has arrived "+
                                               id+" <"+message.getInstancePath()+">", 3);
                                attendPatient(service, id, details, message);
                            }
                            return ((Hl7ServiceManager)service).getProcessOkResponse(message);
                        }
                        //
                        // Otherwise reject the message
                        // 
                        return ((Hl7ServiceManager)service).getErrorResponse(message,
                                "PJRisClient updatePatient<"+aet+
                                ">Patient does not exist["+id+"]");
                    }
                    // A known patient on a non-A10 event breaks out and falls through to the
                    // update below; only A10 returns early after attending.
                    case 0: {
                        //
                        // We already have patient details, pass an arrival on to the worklist
                        //
                        if ("A10".equals(eventType)) {
                            //
                            // Must attend the patient to move workitems to worklist
                            //
                            try {
                                attendPatient(service, id, details, message);
                            } catch (Exception e) {
                                return ((Hl7ServiceManager)service).getErrorResponse(message,
                                        "PJRisClient attend Patient<"+aet+
                                        "> ID["+id+"] failed:"+e);
                            } 
                            return ((Hl7ServiceManager)service).getProcessOkResponse(message);
                        } else {
                            //
                            // Carry on with the update
                            //
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                NCaseUI.trace("PJRisClient", "updatePatient - no check possible for Patient ID <"+
                            message.getInstancePath()+">:"+e, 2);
                return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient updatePatient<"+aet+
                        ">Patient Identity could not be checked["+id+"]:"+e);
            }
        } // end of checked
         
        //
        // We know the patient
        //
        if ("A10".equals(eventType)) {
            // Something has ARRIVED
            try {
            updatePatient(calledAet, aet, id, 
                details.getString("[0x0010][0x1000]",""), 
                details.getString("[0x0010][0x0010]",""), 
                details.getString("[0x0010][0x0030]",""), 
                details.getString("[0x0010][0x0040]",""), 
                details.getString("POSTCODE",""), 
                details.getString("[0x0010][0x2154]",""), 
                details.getString("[0x0010][0x1040]",""), 
                details.getString("[0x0010][0x1001]",""),
                details.getString("[0x0010][0x4000]",""));
            } catch (Exception e) {
                 NCaseUI.trace("PJRisClient", "updatePatient Exception:"+e, 2);
                 return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient update patient Exception:"+e);
            }
            try {
                attendPatient(service, id, details, message);
            } catch (Exception e) {
                return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient attend Patient<"+aet+
                        "> ID["+id+"] failed:"+e);
            }
        } else if ("A08".equals(eventType)) {
            //
            Hdr oldDetails = null;
            try {
                oldDetails = getPatientDetails(id); 
            } catch (Exception e) {
                    NCaseUI.trace("PJRisClient", "updatePatient no Old Values:"+e, 2);
                    return ((Hl7ServiceManager)service).getErrorResponse(message,
                            "PJRisClient update Patient<"+aet+
                            "> ID["+id+"] failed to get old details:"+e);
            }
            // With no old details there is nothing to match in the files, so the edit is refused
            // rather than run blind.
            if ((oldDetails == null) || (oldDetails.size() <= 0)) {
                return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient update Patient<"+aet+
                        "> ID["+id+"] failed to get old details");
            }
            // Make sure that id was put back into the old details
            oldDetails.put("[0x0010][0x0020]", id);
            // Private group 0009 tags record who changed the files, how and when.
            details.put("[0x0009][0x0010]", "Pukka-J RIS");
            details.put("[0x0009][0x4001]", "HL7 update");
            details.put("[0x0009][0x4002]", details.getString("[0x0008][0x1070]", ""));
            details.put("[0x0009][0x4020]", DateUtil.today());
            details.put("[0x0009][0x4021]", DateUtil.currentTime());
            DicomFileEditor editor = new DicomFileEditor(details, oldDetails);
            editor.start();
            // The editor runs on its own thread but this method waits for it, so the reply is sent
            // only after editing ends; an interrupt stops the wait early and the method goes on
            // while the editor is still running.
            while (editor.isAlive()) {
                try {
                    Thread.sleep(1000); //loop until editor has finished
                } catch (Exception err) {
                    break;
                }
            }
            try {
                String timeOfEvent = message.getString("MSH", 7);
                // Same split of MSH-7 as in addPatient: the first 8 characters are the date, the
                // next up to 6 the time, and "0" when there is no time part.
                String hours="0"; // Zero
                if (timeOfEvent.length() > 8) {
                    hours = timeOfEvent.substring(8);
                    if (hours.length() > 6) hours = hours.substring(0, 6);
                    timeOfEvent = timeOfEvent.substring(0, 8);
                }
                addEvent(timeOfEvent, hours, "UPDATEP,"+message.getMessageClass(),
                     "Update "+id, "UPDATEP",
                     details.getString("[0x0008][0x1070]", "BROKER"),
                     ((Hl7ServiceManager)service).getRemoteConnection(),
                     details.getString("[0x0010][0x0010]",""),
                     id, "", "", "", "", "", "", "",
                     aet, calledAet, message.getInstancePath()+"");
            } catch (Exception e) {
                 // A failure to record the event is only traced; the update still returns an OK
                 // response.
                 NCaseUI.trace("PJRisClient", "updatePatient - ["+id+"] event not recorded:"+e, 2);
            }
        } else {
            // Any other event, a plain update of the patient details
            try {
            updatePatient(calledAet, aet, id, 
                details.getString("[0x0010][0x1000]",""), 
                details.getString("[0x0010][0x0010]",""), 
                details.getString("[0x0010][0x0030]",""), 
                details.getString("[0x0010][0x0040]",""), 
                details.getString("POSTCODE",""), 
                details.getString("[0x0010][0x2154]",""), 
                details.getString("[0x0010][0x1040]",""), 
                details.getString("[0x0010][0x1001]",""),
                details.getString("[0x0010][0x4000]",""));
            } catch (Exception e) {
                NCaseUI.trace("PJRisClient", "updatePatient Exception["+eventType+"]:"+e, 2);
                return ((Hl7ServiceManager)service).getErrorResponse(message,
                        "PJRisClient update patient Exception["+eventType+"]:"+e);
            }
        }
        return ((Hl7ServiceManager)service).getProcessOkResponse(message);
    }
 
    public void updatePatient(Hdr details) throws MessageException {
        // Only a missing ID is rejected; an empty string passes on to the update.
        String id = details.getString("[0x0010][0x0020]");
        if (id == null) {
            throw new MessageException("PJRisClient: updatePatient with no ID");
        }
        //
        // In the UK put the NHS number into its standard form
        //
        if(NCaseUI.isGB()) {      
            String nhsnum = details.getString("[0x0010][0x1000]");
            try {
                details.put("[0x0010][0x1000]", (new NHSNumber(nhsnum)).getStandardForm());
            } catch (Exception err3) {
                // Can't reformat for some reason
            }
        }
        try {
        updatePatient("RIS", "CLIENT", id, 
            details.getString("[0x0010][0x1000]",""), 
            details.getString("[0x0010][0x0010]",""), 
            details.getString("[0x0010][0x0030]",""), 
            details.getString("[0x0010][0x0040]",""), 
            details.getString("POSTCODE",""), 
            details.getString("[0x0010][0x2154]",""), 
            details.getString("[0x0010][0x1040]",""), 
            details.getString("[0x0010][0x1001]",""),
            details.getString("[0x0010][0x4000]",""));
        } catch (Exception e) {
            throw new MessageException("PJRisClient.updatePatient(Hdr) Exception:"+e);
        }
    } 

    //
    // This takes the details in previous items of the interface and calls the full add method.
    // The accession number used is generated by this DB
    //
    public String addOrder(String station, String userid, String patient,
        String startdate, String starttime, String requester,
        String scheduled, String code, String reference, String desc,
        String body, String admitting, String symbol, String department, String priority, String physician,
        String consultant, String referrer, String notes, String messageType) throws MessageException {
        // Each call takes a fresh accession number from the database, so retrying the call creates
        // a second order rather than repeating the first.
        String accession = getNextAccession();
        return addOrder(accession, station, userid, patient, startdate, starttime, requester, scheduled,
                        code, reference, desc, body, admitting, symbol, department, priority, physician,
                        consultant, referrer, notes, messageType, getDurationOfProcedure(desc));
    }

    //
    // This takes the details in previous items of the interface and calls the full add method.
    // The accession number used is generated by this DB
    // It also allows a duration of the exam to be passed in
    //
    public String addOrder(String station, String userid, String patient,
        String startdate, String starttime, String requester,
        String scheduled, String code, String reference, String desc,
        String body, String admitting, String symbol, String department, String priority, String physician,
        String consultant, String referrer, String notes, String messageType, int durn_minutes) throws MessageException {
        String accession = getNextAccession();
        return addOrder(accession, station, userid, patient, startdate, starttime, requester, scheduled,
                        code, reference, desc, body, admitting, symbol, department, priority, physician,
                        consultant, referrer, notes, messageType, durn_minutes);
    }

    //
    // This takes the details in previous items of the interface and calls the full add method.
    // It does NOT guarantee that the accession number used is generated by this DB
    //
    public String addOrder(String accession,
        String station, String userid, String patient,
        String startdate, String starttime, String requester,
        String scheduled, String code, String reference, String desc,
        String body, String admitting, String symbol, String department, String priority, String physician,
        String consultant, String referrer, String notes, String messageType) throws MessageException {
        return addOrder(accession, station, userid, patient, startdate, starttime, requester, scheduled,
                        code, reference, desc, body, admitting, symbol, department, priority, physician,
                        consultant, referrer, notes, messageType, getDurationOfProcedure(desc));
    }

    //
    // This takes the details in previous items of the interface and calls the full add method.
    // It does not guarantee that the accession number used is generated by this DB
    // It also allows a duration of the exam to be passed in
    //
    public String addOrder(String accession,
        String station, String userid, String patient,
        String startdate, String starttime, String requester,
        String scheduled, String code, String reference, String desc,
        String body, String orderType, String urgency, String department, String priority, String physician,
        String consultant, String referrer, String notes, String messageType, int durn_minutes) throws MessageException {
        return addOrder(accession, station, userid, patient, startdate, starttime, requester, scheduled,
                        code, reference, desc, body, orderType, urgency, department, priority, physician,
                        consultant, referrer, notes, messageType, durn_minutes, null);
    }

    //
    // Adds the order to the OrderTable, truncating values that are too long
    //
    public String addOrder(String accession,
        String station, String userid, String patient,
        String startdate, String starttime, String requester,
        String scheduled, String code, String reference, String desc,
        String body, String orderType, String urgency, String department, String priority, String physician,
        String consultant, String referrer, String notes, String messageType, int durn_minutes, String uid) throws MessageException {
        Connection db = null;
        // A missing or malformed UID is replaced by one derived from patient and accession, so the
        // same patient and accession always yield the same instance UID.
        if (!DicomDict.isUID(uid)) {
            uid = DicomDict.uniqueInstanceID(patient+"+"+accession);
        }
        //
        // Do last ditch checks for lengths
        //
        if (station.length() > 16) {
            NCaseUI.trace("PJRisClient", "addOrder for "+station+
                          " (Group) will be truncated", 3);
            station = station.substring(0, 16);
        }
        if (userid.length() > 16) {
            NCaseUI.trace("PJRisClient", "addOrder for "+userid+
                          " (Owner) will be truncated", 3);
            userid = userid.substring(0, 16);
        }
        //
        // Ensure referral date is a number, otherwise 0
        //
         if((scheduled == null)||(scheduled.trim().length() < 1)) scheduled="0";
        else if (scheduled.length() > 8) scheduled = scheduled.substring(0, 8);
        try {
            Integer.parseInt(scheduled);
        } catch (Exception err3) {
            NCaseUI.trace("PJRisClient", "addOrder< accession="+accession+" > Bad referral Date="+scheduled,3);
            scheduled = "0";
        }
        //
        // Ensure scheduled date is a number, otherwise 0
        //
        if((startdate == null)||(startdate.trim().length() < 1)) startdate="0";
        else if (startdate.length() > 8) startdate = startdate.substring(0, 8);
        try {
            Integer.parseInt(startdate);
        } catch (Exception err4) {
            NCaseUI.trace("PJRisClient", "addOrder< accession="+accession+" > Bad study Date="+startdate, 3);
            startdate = "0";
        }
        //
        // Ensure scheduled time is a number, though it may be big
        //
        if((starttime == null)||(starttime.trim().length() < 1)) starttime="0";
        try {
            new Double(starttime);
        } catch (Exception err4) {
            NCaseUI.trace("PJRisClient", "addOrder< accession="+accession+" > Bad study Time="+starttime, 3);
            starttime = "0";
        }
        //
        // Ensure target name is not wayyy too long
        //
        if (consultant.length() > 24) {
            String truncedName = consultant.substring(0, 24);
            NCaseUI.trace("PJRisClient", "addOrder:Target Name truncated["+consultant+"] to "+truncedName, 3);
            consultant = truncedName;
        }
        //
        // Truncate the comments to 128 characters
        //
        String realNotes = (notes == null) ? "" : notes;
        if (realNotes.length() > 128) {
            NCaseUI.trace("PJRisClient", "addOrder:Comments truncated "+realNotes, 3);
            realNotes = realNotes.substring(0, 128);
        }

        try{
                db = openConnection();
                // A null connection returns null instead of the accession, so callers must treat
                // null as "not added" rather than expecting an exception.
                if (db == null) return null;
                Date arrivedDate=new Date(System.currentTimeMillis());
                String addedDate = NCaseUI.getNormalizedDate(arrivedDate);
                String addedTime = NCaseUI.getNormalizedTime(arrivedDate);
// Parameters are bound by position, so the order of the setString calls below must match the
// OrderTable column order exactly; adding or moving a column means changing both the placeholder
// count and the binding sequence.
String sqls = "INSERT into OrderTable Values("+                  
                "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
        // The exam duration column is optional: when usesExamDuration() is false the statement has
        // one fewer placeholder and the duration is never bound, so this test and the one at the
        // binding step must stay in step.
        if (usesExamDuration()) sqls +=
                ",?";
        sqls +=
                ",?"+
                ")";
PreparedStatement ss = db.prepareStatement(sqls);
try {
                   int p = 1;
                   ss.setString(p++, startdate);
                   ss.setString(p++, starttime);
                   ss.setString(p++, accession);
                   ss.setString(p++, reference);
                   ss.setString(p++, uid);
                   ss.setString(p++, requester);
                   ss.setString(p++, scheduled);
                   ss.setString(p++, department);
                   ss.setString(p++, urgency);
                   ss.setString(p++, code);
                   ss.setString(p++, addedDate);
                   ss.setString(p++, addedTime);
                   ss.setString(p++, userid);
                   ss.setString(p++, station);
                   ss.setString(p++, referrer);
                   ss.setString(p++, patient);
                   ss.setString(p++, priority);
                   ss.setString(p++, orderType);
                   ss.setString(p++, physician);
                   ss.setString(p++, consultant);
                   ss.setString(p++, desc);
                   ss.setString(p++, body);
                   ss.setString(p++, realNotes);
                   // Same test as when building the SQL; binding the duration without its
                   // placeholder, or skipping it with the placeholder present, shifts messageType
                   // and the insert fails.
                   if (usesExamDuration()) ss.setInt(p++, durn_minutes);
                   ss.setString(p++, messageType);
                   ss.executeUpdate();
        } catch (Exception ee) {
                NCaseUI.trace("PJRisClient", "addOrder:"+ee+
                              " ["+sqls+"]", 2);
            // The exception is rethrown so the outer handler closes the connection and wraps it in
            // a MessageException; the statement is not closed on this path.
            throw ee;
        }
                try {ss.close();} catch (Exception e) {}
        } catch (Exception e) { try{db.close();} catch(Exception e2) {} 
                throw new MessageException("PJRisClient addOrder:"+e);}
        try{db.close();} catch(Exception e) {}
        return accession;
    }


//------------------------------------------------------------------------------
//	add a diary event to the DB
//------------------------------------------------------------------------------
  public void addDiaryEvent(String eventUID,String linkToAccNum,
							String owner,String aet,
							String startDate,String startTime,String endDate,
							String user,String rules,String status,String comment,
							String type,String style,String location,int duration)
					throws MessageException
	{
		// Stays null until openConnection succeeds. The outer catch below only closes it after
		// that point.
		Connection con = null;

        	// The date is written into the SQL without quotes, so it must parse as an integer. An
        	// empty, null or unparsable value is stored as 0 instead.
        	if(endDate != null && endDate.trim().length() >= 1)
		{
                	try
                	{
					Integer.parseInt(endDate);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
									"addDiaryEvent: Bad end Date="+endDate,3);
					endDate="0"; // prevent update of broken data
				}
			}
        	else endDate="0";

        	// Same rule as the end date: only an integer goes into the unquoted SQL, and anything
        	// else becomes 0.
        	if(startDate != null && startDate.trim().length() >= 1)
		{
                	try
                	{
					Integer.parseInt(startDate);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
									"addDiaryEvent:Bad start Date="+startDate,3);
					startDate="0"; // prevent update of broken data
				}
			}
        	else startDate="0";

        	// The start time may carry a fraction, so it is checked as a Double rather than an
        	// int. An empty or unparsable value becomes 0.
        	if(startTime != null && startTime.trim().length() >= 1)
		{
                	try
                	{
					Double start_time=new Double(startTime);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
								"addDiaryEvent: Bad start Time="+startTime,3);
					startTime="0"; // prevent update of broken data
				}
			}
        	else startTime="0";
		
		try
		{
			con = openConnection();
			// With no connection the insert is skipped silently. The caller gets no exception.
			if(con == null)	return;
    		Statement st           	= null;

			// The current date and time are stored with the row as its creation stamp.
			Date tod=new Date(System.currentTimeMillis());
                String datStr=NCaseUI.getNormalizedDate(tod);
                String timStr=NCaseUI.getNormalizedTime(tod);
			
			st = con.createStatement();
			// Values are positional and must match the DiaryTable column order. The numeric fields
			// go in unquoted, and the text fields are escaped and single-quoted.
			String lst = "INSERT into DiaryTable Values("+
						startDate+","+startTime+
						",'"+getEscString(linkToAccNum)+"'"+
              ",'"+getEscString(user)+"'"+
              ",'"+getEscString(rules)+"'"+
              ",'"+getEscString(type)+"'"+
						",'"+getEscString(eventUID)+"'"+
						","+endDate+
              ",'"+getEscString(comment)+"'"+
						","+datStr+
                    ","+timStr+
                    ",'"+getEscString(aet)+"'"+
                    ",'"+getEscString(owner)+"'"+
                    ",'"+getEscString(style)+"'"+
                    ",'"+getEscString(status)+"'"+
                    ",'"+getEscString(location)+"'"+
                    ","+duration;
                   
			lst = lst+")";
	try
	{
			st.executeUpdate(lst);
	}
	catch(Exception e)
	{
		// The failing SQL is traced here before rethrowing, because the wrapping MessageException
		// below carries only the error text.
		NCaseUI.trace("PJRisClient","addDiaryEvent:"+
					  e+" ["+lst+"]",2);
		throw e;
	}
			try{st.close();}catch(Exception e){}
		}
		catch(Exception e)
		{
			// Any failure closes the connection and is reported to the caller as a
			// MessageException.
			try{con.close();}catch(Exception e2){}
			throw new MessageException("PJRisClient addDiaryEvent:"+e);
		}
		try{con.close();}catch(Exception e){}
		}

//------------------------------------------------------------------------------
//	update a diary event in the DB
//------------------------------------------------------------------------------
  public void updateDiaryEvent(String eventUID,String linkToAccNum,
               String startDate,String startTime,String endDate,
               String type,String style,String user,String rules,String status,
               String comment,int duration)
			throws MessageException
	{
		Connection con = null;

        	// The numeric fields are checked exactly as in addDiaryEvent, because they also go
        	// into the SQL unquoted.
        	if(endDate != null && endDate.trim().length() >= 1)
		{
                	try
                	{
					Integer.parseInt(endDate);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
									"updateDiaryEvent: Bad end Date="+endDate,3);
					endDate="0"; // prevent update of broken data
				}
			}
        	else endDate="0";

        	if(startDate != null && startDate.trim().length() >= 1)
		{
                	try
                	{
					Integer.parseInt(startDate);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
									"updateDiaryEvent:Bad start Date="+startDate,3);
					startDate="0"; // prevent update of broken data
				}
			}
        	else startDate="0";

        	if(startTime != null && startTime.trim().length() >= 1)
		{
                	try
                	{
					Double start_time=new Double(startTime);
				}
				catch(Exception e)
				{
					NCaseUI.trace("PJRisClient",
								"updateDiaryEvent: Bad start Time="+startTime,3);
					startTime="0"; // prevent update of broken data
				}
			}
        	else startTime="0";
		
		try
		{
			con = openConnection();
			// With no connection the update is skipped silently.
			if(con == null)	return;
    		Statement st           	= null;

			Date tod=new Date(System.currentTimeMillis());
                String datStr=NCaseUI.getNormalizedDate(tod);
                String timStr=NCaseUI.getNormalizedTime(tod);
			
			st = con.createStatement();
			// Owner, AET and Location are not part of the SET list, so they keep the values set at
			// insert time.
			String lst = "UPDATE DiaryTable SET"+
				 " StartDat="+startDate+
				 ",StartTim="+startTime+
				 ",LinkToAccNum='"+getEscString(linkToAccNum)+"'"+
		 		 ",EventType='"+getEscString(type)+"'"+
		 		 ",EventStyle='"+getEscString(style)+"'"+
				 ",EventRules='"+getEscString(rules)+"'"+
				 ",EndDat="+endDate+
				 ",EventUser='"+getEscString(user)+"'"+
				 ",Status='"+getEscString(status)+"'"+
				 ",Comments='"+getEscString(comment)+"'"+
				 ",Duration="+duration;

				// Rows are matched by EventUID. An unknown UID updates nothing and raises no
				// error.
				lst = lst+" WHERE EventUID='"+getEscString(eventUID)+"'";

			try{
				st.executeUpdate(lst);
				}
			catch(Exception e)
			{
				NCaseUI.trace("PJRisClient","updateDiaryEvent:"+
							  e+" ["+lst+"]",2);
				throw e;
			}
			try{st.close();}catch(Exception e){}
		}
		catch(Exception e)
		{
			try{con.close();}catch(Exception e2){}
			throw new MessageException("PJRisClient updateDiaryEvent:"+e);
		}
		try{con.close();}catch(Exception e){}
		}

//------------------------------------------------------------------------------
//	delete a diary event in the DB
//------------------------------------------------------------------------------
  public boolean deleteDiaryEvent(String eventUID)
	{
		Connection con = null;

		String	lst		    = null;
		boolean ok		    = false;
		
		try
		{
			con = openConnection();
			if(con == null) return ok;

			lst = "DELETE FROM DiaryTable WHERE EventUID='"+getEscString(eventUID)+"'";

			Statement st = con.createStatement();

			st.executeUpdate(lst);
			ok = true;

			try{st.close();}catch(Exception e){}
		}
		catch(Exception e) 
		{ NCaseUI.trace("PJRisClient","deleteDiaryEvent failed: "+e+
							" for <"+lst+">",2);
		}

		try{con.close();}catch(Exception e){}

		return ok;
  }

//------------------------------------------------------------------------------
//  List Diary Events for a given day
//------------------------------------------------------------------------------
  public Vector queryDiaryEvents(String dicomStartDate,String dicomEndDate,
									String user,String AET)
 	{
        	Vector list = new Vector();

		// The start date must be exactly eight characters. Anything else returns an empty list
		// without touching the database.
		if(dicomStartDate == null || dicomStartDate.length() != 8)
		{
			NCaseUI.trace("PJRisClient","queryDiaryEvents requires a DICOM start date NOT <"+
										dicomStartDate+">",3);
			return list;
		}

		// With no end date, the range is the start date alone.
		if(dicomEndDate == null || dicomEndDate.trim().length() < 1)
										dicomEndDate=dicomStartDate;

		Connection con = null;
        	String sql = null;

        	try
		{
			con = openConnection();
			if(con == null) return list;

			// Both dates are compared as integers. A non-numeric start date fails here, and the
			// first pass is then only traced.
			sql = "SELECT EventUID,Comments,EventType,EventStyle,EventRules,StartDat,"+
										"StartTim,EndDat,EventUser,Duration,Owner FROM DiaryTable WHERE "+
								"Status='ACTIVE' AND "+
								"StartDat>="+Integer.parseInt(dicomStartDate.trim())+" AND "+
								"StartDat<="+Integer.parseInt(dicomEndDate.trim())+" AND "+
								"EndDat<="+Integer.parseInt(dicomEndDate.trim());

	    		Statement st=con.createStatement();
			if(st.execute(sql))
			{
				ResultSet rs = st.getResultSet();
				boolean found = false;
				while(rs.next())
				{
					// don't add duplicate event 
					found=false;
					String eventUID=rs.getString(1);
					for(int ei=0;ei<list.size();++ei)
						if(eventUID.equals(((Hdr)list.elementAt(ei)).getString("Event UID")))
						{
							found=true;
							break;
						}
					if(!found)
					{
						Hdr hdr  = new Hdr();

						hdr.put("Event UID",              eventUID);
						hdr.put("Event Comments",         rs.getString(2));
						hdr.put("Event Type",             rs.getString(3));
						hdr.put("Event Style",            rs.getString(4));
						hdr.put("Event Repeat Rules",     rs.getString(5));
						hdr.put("Event Start Date",       ""+rs.getInt(6));
						// The stored start time is cut down to an int before formatting, so any
						// fractional part is dropped.
						hdr.put("Event Start Time",       NCaseUI.getNormalizedTime(
																	""+(int)rs.getDouble(7)));
						hdr.put("Event End Date",         ""+rs.getInt(8));
						hdr.put("Event Author",           rs.getString(9));
						hdr.put("Event Duration", ""+rs.getInt(10));
                        // The Owner column is exposed under the "Event AET" key.
                        hdr.put("Event AET",             rs.getString(11));

						list.addElement(hdr);
					}
				}
				try{rs.close();}catch(Exception e){}
			}
			
			try{st.close();}catch(Exception e){}
        	}
 		catch(Exception e)
		{ 
					NCaseUI.trace("PJRisClient","list diary bg events failed: "+e+
									" <"+sql+">",2);
		}
// now get repeating events
        try
        {
            sql = "SELECT EventUID,Comments,EventType,EventStyle,EventRules,StartDat,"+
									"StartTim,EndDat,EventUser,Duration,Owner FROM DiaryTable WHERE "+
									"Status='ACTIVE' AND "+
									"StartDat<="+Integer.parseInt(dicomStartDate.trim())+" AND EndDat=0";

	    		Statement st=con.createStatement();
			if(st.execute(sql))
			{
				ResultSet rs = st.getResultSet();
				boolean found = false;
				while(rs.next())
				{
					found=false;
					String eventUID=rs.getString(1);

					for(int ei=0;ei<list.size();++ei)
						if(eventUID.equals(((Hdr)list.elementAt(ei)).getString("Event UID")))
						{
							found=true;
							break;
						}

					if(!found)
					{
						Hdr hdr  = new Hdr();

						hdr.put("Event UID",              eventUID);
						hdr.put("Event Comments",         rs.getString(2));
						hdr.put("Event Type",             rs.getString(3));
						hdr.put("Event Style",            rs.getString(4));
						hdr.put("Event Repeat Rules",     rs.getString(5));
						hdr.put("Event Start Date",       ""+rs.getInt(6));
						hdr.put("Event Start Time",       NCaseUI.getNormalizedTime(
																	""+(int)rs.getDouble(7)));
						hdr.put("Event End Date",         ""+rs.getInt(8));
						hdr.put("Event Author", 			rs.getString(9));
						hdr.put("Event Duration", ""+rs.getInt(10));
                        hdr.put("Event AET",             rs.getString(11));

						list.addElement(hdr);
					}
				}
				try{rs.close();}catch(Exception e){}
			}
			
			try{st.close();}catch(Exception e){}
		}
		catch(Exception e)
		{
					NCaseUI.trace("PJRisClient","list diary repeating events failed: "+e+
									" <"+sql+">",2);
		}
		// The list may hold only the results of the pass that succeeded. Failures are traced, not
		// thrown.
		try{con.close();}catch(Exception e){}
		return list;
 }

//-------------------------------------------------------------------
//	queue an event with the event recorder
//------------------------------------------------------------------------------
	public void addEvent(String eventDate,String eventTime,
						 String eventType,String user,
						 String eventStatus,String eventUser,
						 String source,String patientName,String patientID,
						 String patientSex,String bodyPart,String accessionNumber,String studyID,
						 String studyUID,String patientIdExported,String weight,
						 String creator,String sender, String info)	throws MessageException
	{
		try
		{
			// Makes sure the shared queue exists before use. Any failure, including the queue's
			// own, comes back as a MessageException.
			ensureEventOutputQRunning();

			eventRecorder.addEvent(eventDate,eventTime,
								   eventType,user,
								   eventStatus,eventUser,
								   source,patientName,patientID,
								   patientSex,bodyPart,accessionNumber,studyID,
								   studyUID,patientIdExported,weight,
								   creator,sender,info);
		}
		catch(Exception e)
		{
			throw new MessageException("addEventToQ:"+e);
		}
  }

//-------------------------------------------------------------------
	public void updateOrder(Hdr orderData) throws MessageException
	{
		// Fixed branch and user values identify orders created through this client.
		String branchCode						= "RIS";
		String accessionNumber 		= orderData.getString("[0x0008][0x0050]");
		String userName 					= "RISCLIENT";
		
		// An order without an accession number gets a newly allocated one. The same number is then
		// used in the audit event.
		if(accessionNumber == null || accessionNumber.trim().length() < 1)
					accessionNumber = getNextAccession();

		String procedureCode			= orderData.getString("[0x0040][0x1001]","");
		int duration=0;

		String placerOrderNumber	= orderData.getString("[0x0040][0x2016]",""); // Placers Order number

		// Duration is expected in seconds. If the value is not a plain integer, it is read as
		// minutes and converted, so 30 minutes becomes 1800.
		String durstr = orderData.getString("Duration"); // study duration in seconds
    	try
		{
			duration=Integer.parseInt(durstr);
		}
		catch(Exception e)
		{
			String tmp=orderData.getString("Duration");
			duration=NCaseUI.getDurationMins(tmp)*60;
		}
		// A zero duration, whether given or derived, falls back to the procedure's default
		// duration.
		if(duration == 0)
		{
			duration=getDurationOfProcedure(procedureCode);
		}

		String referrerCode				= orderData.getString("Referrer Code","");

		String referrerTiming			= orderData.getString("[0x0032][0x1033]"); 
		// Referral timing falls back in order: the referrer's type if a referrer code is given,
		// otherwise the local source details.
		if(referrerTiming == null || referrerTiming.trim().length() < 1)
		{
			if(referrerCode.length() > 0)
			{
						referrerTiming=getGPInfo(referrerCode).type;
			}
			else
			{
				referrerTiming=getLocalSourceDetails();
			}
		}

		int requestPriority=0;
		// The numbered comments follow the parameter positions of the 24-argument overload.
		// Reordering values here shifts them into the wrong fields.
		updateOrder(
			accessionNumber,											// 1
	    	branchCode,													// 2
	    	userName,													// 3
	    	orderData.getString("[0x0010][0x0020]"),	// 4
	    	orderData.getString("[0x0008][0x0020]"),	// 5
			orderData.getString("[0x0008][0x0030]"),	// 6
			referrerCode,															// 7
			orderData.getString("[0x0040][0x2004]","0"),	// 8
			orderData.getString("[0x0032][0x0032]","0"),	// 9
			orderData.getString("[0x0020][0x0010]","0"),	// 10
			procedureCode,														// 11
			orderData.getString("[0x0008][0x0080]",""),// 12
			referrerTiming,														// 13
			orderData.getString("[0x0008][0x1048]",""),// 14
			orderData.getString("[0x0040][0x2008]",""),// 15 Special Needs
			orderData.getString("[0x0008][0x0060]",orderData.getString("[0x0008][0x0061]","OT")),// 16
			orderData.getString("[0x0032][0x1021]",orderData.getString("[0x0040][0x0001]","*")),// 17 Req. Physician ID
			orderData.getString("[0x0032][0x1020]",orderData.getString("[0x0008][0x1010]","")),// 18 Requesting location
			orderData.getString("[0x0032][0x000a]","PENDING"),// 19 Study Status
			orderData.getString("[0x0032][0x4000]",""),// 20 Study Comments
			placerOrderNumber,  // 21
			duration,						// 22 seconds
			orderData.getString("[0x0020][0x000d]"),// 23 Study UID for study
			orderData.getString("[0x0038][0x0008]")  // 24 Study arrival Date/Time
			);
			
					//
					// add event to audit trail
					//
				Date tod=new Date(System.currentTimeMillis());
				String datStr=NCaseUI.getNormalizedDate(tod);
				String timStr=NCaseUI.getNormalizedTime(tod);

			// The order update has already run by this point. A failure to record the audit event
			// is only traced and does not undo the order.
			try
			{ 
				addEvent(datStr,timStr, 								 // Date, Time
					"NEWR,HDR",  // Type
					"Update Order from Client",
					orderData.getString("[0x0032][0x000a]","ROR"), // Status
					orderData.getString("[0x0008][0x1070]",NCaseUI.getUser()), // User
					getLocalSourceDetails(), // Source
					orderData.getString("[0x0010][0x0010]",""),	
					orderData.getString("[0x0010][0x0020]",""),	
					orderData.getString("[0x0010][0x0030]","0"),	
					orderData.getString("[0x0032][0x1020]",""),	
					accessionNumber,	
					orderData.getString("[0x0020][0x0010]","0"),	
					orderData.getString("[0x0020][0x000d]",""),	
					"",
					"",	
					userName, // Creator
					branchCode,  // Sender/Receiver
					orderData.getString("[0x0038][0x0008]","")  // Study Arrival Date/Time
					);
			}
			catch(Exception e)
			{
				NCaseUI.trace("PJRisClient","updateOrder from Hdr failed to record event:"+e,2);
			}
	}

//-------------------------------------------------------------------
	public void updateOrder(
						String accessionNumber,	// 1 Accession Number
				    	String userName,	// 2 User
				    	String branchCode,	// 3 Branch Code
				    	String patientID,	// 4 Patients ID
				    	String patientAge,	// 5 Patient Age
						String patientSex,// 6 Patient Gender 
						String referrerCode,	// 7 Requesting code 
						String registrationDate, // 8 Order Date
						String requestDate,	// 9 Request Date/Time
						String studyID,	// 10 External Study Identifier
						String icdCodes,	// 11 Procedure Code
						String requestType,	// 12 Request Type 
						String referreralTiming,// 13 Referral Timing
						String insurerNumber,	// 14 Insurer Number
						String clinicalHistory,	//	 15 Special Needs
						String modality,// 16
						String requestingPhysicianID,	//17
						String requestingLocation,	//18
						String orderStatus,	//19
						String orderComments,	//20
						String placerOrderNumber,  // 21 placer order number
						String studyInstanceUID
					    )	throws MessageException
	{
		// Duration is taken from the procedure code, and no arrival date/time is passed.
		updateOrder(accessionNumber,userName,branchCode,patientID,patientAge,patientSex,
						referrerCode,registrationDate,requestDate,studyID,icdCodes,requestType,
						referreralTiming,insurerNumber,clinicalHistory,modality,
						requestingPhysicianID,requestingLocation,orderStatus,
						orderComments,placerOrderNumber,getDurationOfProcedure(icdCodes),
						studyInstanceUID,null);
	}

//-------------------------------------------------------------------
	public void updateOrder(
						String accessionNumber,	// 1 Accession Number
				    	String userName,	// 2 User
				    	String branchCode,	// 3 Branch Code
				    	String patientID,	// 4 Patients ID
				    	String patientAge,	// 5 Patient Age
						String patientSex,// 6 Patient Gender 
						String referrerCode,	// 7 Requesting code 
						String registrationDate, // 8 Order Date
						String requestDate,	// 9 Request Date/Time
						String studyID,	// 10 External Study Identifier
						String icdCodes,	// 11 Procedure Code
						String requestType,	// 12 Request Type 
						String referreralTiming,// 13 Referral Timing
						String insurerNumber,	// 14 Insurer Number
						String clinicalHistory,	//	 15 Special Needs
						String modality,// 16
						String requestingPhysicianID,	//17
						String requestingLocation,	//18
						String orderStatus,	//19
						String orderComments,	//20
						String placerOrderNumber,  // 21 placer order number
						int duration,
						String studyInstanceUID
					    )	throws MessageException
	{
		// Same as the call above, but with the caller's duration in seconds.
		updateOrder(accessionNumber,userName,branchCode,patientID,patientAge,patientSex,
						referrerCode,registrationDate,requestDate,studyID,icdCodes,requestType,
						referreralTiming,insurerNumber,clinicalHistory,modality,
						requestingPhysicianID,requestingLocation,orderStatus,
						orderComments,placerOrderNumber,duration,studyInstanceUID,null);
	}


  /**
   * Rewrites the order row for accNum, and its StudyLevel rows, from the given fields. When the
   * "hl7" service option is on and status starts with "CA" or is "REJECTED", an HL7 ORM cancel is
   * tried first; if it is sent the method returns without touching the database.
   */
  public void updateOrder(String accNum,  String StuVerPhyNam,  String ActFlg,   
          String patPar, String StuDat,   String StuTim, 
          String referrer, String refDate,
          String chkDate, String StuID, String proCod,
          String sitCod, String source,  
          String checker,  
          String booker, String modalities,
          String targetAE, String targetName, String status,
          String comments, String extRefNum, int slotDuration,
          String StuInsUID,
          String cancelReason
                          ) throws MessageException {

    // Date fields are spliced into SQL unquoted, so anything that does not parse as an int becomes
    // "0". Null or blank also becomes "0".
    if (refDate != null && refDate.trim().length() >= 1) {
        // Only the first 8 characters are kept, so "20240115103000" is checked and stored as
        // "20240115".
        if(refDate.length()>8) {
            refDate = refDate.substring(0,8);
        }
        try {
            Integer.parseInt(refDate);
        } catch (Exception e) {
            NCaseUI.trace("PJRisClient","updateOrder< accession=" + accNum +
                    " > Bad referral Date="+refDate,3);
            refDate = "0";
        }            
    } else {refDate = "0";}
    if (StuDat != null && StuDat.trim().length() >= 1) {
        if(StuDat.length()>8) {
            StuDat = StuDat.substring(0,8);
        }
        try {
            Integer.parseInt(StuDat);
        } catch (Exception e) {
            NCaseUI.trace("PJRisClient","updateOrder< accession=" + accNum +
                    " > Bad study Date="+StuDat,3);
            StuDat = "0";
        }            
    } else {StuDat = "0";}
    // Unlike the referral and study dates, the checked date is not cut to 8 characters, so a
    // longer value fails the int parse and becomes "0".
    if (chkDate != null && chkDate.trim().length() >= 1) {
        try {
            Integer.parseInt(chkDate);
        } catch (Exception e) {
            NCaseUI.trace("PJRisClient","updateOrder< accession=" + accNum +
                    " > Bad checked Date="+chkDate,3);
            chkDate = "0";
        }            
    } else {chkDate = "0";}
    
    // targetName must not be null here. Values over 24 characters are cut, e.g. 30 characters
    // become the first 24.
    if(targetName.length()>24) {
        String truncated = targetName.substring(0,24);
        NCaseUI.trace("PJRisClient","updateOrder:Target Name truncated[" + targetName +"] to "+truncated,
            3);
        targetName = truncated;
    }
    // The cut to 128 characters is applied after escaping, so the stored text is at most 128
    // characters, though the cut can split an escape sequence.
    String escComments =  getEscString(comments);
    if(escComments.length() > 128) {
        NCaseUI.trace("PJRisClient","updateOrder:Comments truncated "+escComments,
            3);
        escComments = escComments.substring(0,128);
    }
    // Study time is checked as a Double rather than an int, so fractional times such as "103000.5"
    // pass. Null, blank or bad values become "0".
    if (StuTim != null && StuTim.trim().length() >= 1) {
        try {
            new Double(StuTim);
        } catch (Exception e) {
            NCaseUI.trace("PJRisClient","updateOrder< accession=" + accNum +
                    " > Bad study Time="+StuTim,3);
            StuTim = "0";
        }            
    } else {StuTim = "0";}
    
    DicomStudyRootList accessTable = QueryFactory.getPacsConnection();
    // status must not be null here, or startsWith throws.
    if (accessTable != null && accessTable.getServiceOptionBoolean(
                                                "hl7",false)
                            && (status.startsWith("CA")
                                || "REJECTED".equals(status))) {
        // cancel or reject triggers need to send HL7
        Hl7ServiceManager manager = makeHl7Connection(accessTable);
        // If no HL7 connection is made, the method falls through to the database update.
        if (manager != null) {
            try {
                /* need patient details */
                Hdr patient = getPatientDetails(patPar);
                PID patientid = new PID();
                String externalID = patient.getString("[0x0010][0x1000]");
                String extType = "";
                String extAssign = "";
                // With no external patient ID in the header, patPar is used for both IDs.
                if (externalID == null || externalID.trim().length() < 1) {
                    externalID = patPar;
                }
                String primaryPersonIdType = "";
                String primaryPersonIdAssign = "";
                String primPat = patPar;
                // Coding an ID as an NHS number (type M11, assigner NHSN) is tried only in GB or
                // when NHS numbers are mandatory. If the number does not parse, the ID is sent
                // uncoded.
                if ((NCaseUI.isGB() || NCaseUI.getBoolean("nhs.number.mandatory"))) {
                    if (NCaseUI.getBoolean("ris.primaryid.usenhs")) {
                        try {
                            NHSNumber nhsn = new NHSNumber(patPar);
                            primPat = nhsn.getNormalizedForm();
                            primaryPersonIdType = "M11";
                            primaryPersonIdAssign = "NHSN";
                        } catch (Exception ex) {
                            NCaseUI.trace("PJRisClient","construct HL7 coded primary id:"+ex,3);
                        }
                    }
                    try {
                        NHSNumber nhsn = new NHSNumber(externalID);
                        externalID = nhsn.getNormalizedForm();
                        extType = "M11";
                        extAssign = "NHSN";
                    } catch (Exception ex) {
                        
                    }
                }
                patientid.setPatientID(primPat,primaryPersonIdType,
                                        primaryPersonIdAssign);
                patientid.addPatientIDToList(externalID, extType, extAssign);
                DicomName pname = new DicomName(
                                        patient.getString("[0x0010][0x0010]",""));
                // This one array is reused for the patient, referrer, booker and checker names.
                // Each XPN or XCN is filled before the next overwrite, and element 1 is always
                // null.
                String [] surnames = new String [2];
                surnames[0] = pname.getSurname();
                surnames[1] = null;
                XPN patName = XPN.newInstance(surnames,
                                                pname.getFirstName(),null);
                patName.setMiddleName(pname.getMiddleName(),null);
                patName.setPrefix(pname.getTitle(),null);
                patientid.addPatientNameToList(patName);
                patientid.setPatientDOB(
                                patient.getString("[0x0010][0x0030]",""));
                patientid.setPatientSex(
                                patient.getString("[0x0010][0x0040]",""));
                Address pAddress = new Address(
                                patient.getString("[0x0010][0x1040]",""));
                XAD patAdd = XAD.newInstance();
                // Address components 0 and 1 are joined with a comma into the street part.
                // Components 2 to 6 map to other designation, city, province, country and
                // postcode.
                patAdd.setAddress(pAddress.getAddressComponent(0) 
                                    + "," + pAddress.getAddressComponent(1),
                                        null);
                patAdd.setOtherDesignation(
                                pAddress.getAddressComponent(2),null);
                patAdd.setCity(
                                pAddress.getAddressComponent(3),null);
                patAdd.setProvince(
                                pAddress.getAddressComponent(4),null);
                patAdd.setCountry(
                                pAddress.getAddressComponent(5),null);
                patAdd.setPostCode(
                                pAddress.getAddressComponent(6),null);
                patientid.addPatientAddressToList(patAdd);
                
                PV1 patVisit = new PV1();
                patVisit.setSetID(StuID);
                GPInfo refDetails = getReferrerDetails(referrer);
                DicomName refname = new DicomName(refDetails.name);
                surnames[0] = refname.getSurname();
                surnames[1] = null;
                XCN refPer = XCN.newInstance();
                refPer.setFamilyName(surnames,null);
                refPer.setGivenName(refname.getFirstName(),null);
                refPer.setID(referrer,null);
                refPer.setMiddleName(refname.getMiddleName(),null);
                refPer.setPrefix(refname.getTitle(),null);
                patVisit.addReferrToList(refPer);
                ORC orc = new ORC();
                orc.setPlacerOrderNum(StuID);
                orc.setFillerOrderNum(accNum);
                orc.setOrderControl("CA");
                orc.setStatusFlag("CA");
                // The slot end is the study time in seconds plus slotDuration, times 1000 for
                // milliseconds. For example, 10:30:00 with a 900 s slot gives 10:45:00.
                Date schDate = DateUtil.getTimeOfDay(StuDat,
                            (long)((NCaseUI.todToSecondsSinceMidnight(StuTim)
                            +slotDuration)*1000.0));
                String sDate = NCaseUI.getNormalizedDate(schDate);
                String sTime = NCaseUI.getNormalizedTime(schDate);
                // The quantity/timing field holds start (StuDat+StuTim) and end (sDate+sTime).
                orc.setQuantityTiming(StuDat + StuTim,sDate+sTime);
                if(booker != null) {
                    // Leading "^" characters are dropped so an empty first component does not
                    // shift the name parts.
                    while(booker.startsWith("^")) {
                        booker = booker.substring(1);
                    }
                }
                DicomName bookerName = new DicomName(booker);
                surnames[0] = bookerName.getSurname();
                surnames[1] = null;
                XCN enterer = XCN.newInstance();
                enterer.setFamilyName(surnames,null);
                enterer.setGivenName(bookerName.getFirstName(),null);
                enterer.setID("",null);
                enterer.setMiddleName(bookerName.getMiddleName(),null);
                enterer.setPrefix(bookerName.getTitle(),null);
                orc.addEntererToList(enterer);
                DicomName cName = new DicomName(checker);
                surnames[0] = cName.getSurname();
                surnames[1] = null;
                XCN verifier = XCN.newInstance();
                verifier.setFamilyName(surnames,null);
                verifier.setGivenName(cName.getFirstName(),null);
                verifier.setID("",null);
                verifier.setMiddleName(cName.getMiddleName(),null);
                verifier.setPrefix(cName.getTitle(),null);
                orc.addVerifierToList(verifier);
                orc.addProviderToList(refPer);
                if(cancelReason != null && cancelReason.trim().length() > 0) {
                    orc.setReason(RisConstants.getCodeForCancelReason(cancelReason),
                        cancelReason);
                }
                OBR obr = new OBR();
                obr.setSetID("1");
                obr.setPlacerOrderNum(StuID);
                obr.setFillerOrderNum(accNum);
                
                obr.setServiceID(proCod,getNameOfProcedure(proCod),null);
                obr.setClinicalInfo(comments);
                // A target AE of "*" means no specific AE, so only the modalities go into the
                // diagnostic code. Otherwise the AE is appended after "^".
                if ("*".equals(targetAE)) {
                    obr.setDiagnosticCode(modalities);
                } else {
                    obr.setDiagnosticCode(modalities + "^" + targetAE);
                }
                ORM clientOrder = new ORM(patientid,patVisit,orc,obr);
                String app =  NCaseUI.getString("Desktop.sessionID");
                // The session ID is cut to 8 characters. "NOID" is used when it is absent or
                // blank.
                if (app != null && app.trim().length() > 0) {
                    if (app.length() > 8) {
                        app =app.substring(0,8);
                    }
                } else {
                  app = "NOID";  
                }
                clientOrder.setApplicationNames("PJSCU",app,
                        "PJIIS",NCaseUI.getVersionId());
                Hl7Message answer = manager.sendMessage(clientOrder.toString());
                // A reply that is not an ACK is only printed. The method still returns without
                // updating the database.
                if (!"ACK".equals(answer.getMessageType())) {
                    System.out.println("PJRisClient send orm failed:" + answer);
                }

                manager.dispose();
                return;
            } catch (Exception e) {
                try {
                    manager.dispose();
                } catch (Exception e1) {

                }
                NCaseUI.trace("PJRisClient","updateOrder using HL7 failed:" + e,2);
            }

        }
    }
    Connection con = null;
    try {
      con = openConnection();
      // With no database connection the update is silently skipped.
      if (con == null) {
        return;
      }
      Date now = new Date(System.currentTimeMillis());
      // These results are not used.
      NCaseUI.getNormalizedDate(now);
      NCaseUI.getNormalizedTime(now);
      String sql = null;
      Statement st = con.createStatement();
      sql = "UPDATE OrderTable SET StuDat=" + StuDat + "," + 
              "StuTim=" + StuTim + ",StuID='"+getEscString(StuID)+"',Referrer='"+
              getEscString(referrer) + "',RefDat=" + refDate + ",Booker='"+
              getEscString(booker)+"',Checker='" +getEscString(checker)+
              "',ChkDat="+ chkDate + ",Status='"+getEscString(status) +
              "',PatParent='" + getEscString(patPar)+
              "',Modalities='" + getEscString(modalities)+
        "',Source='" + getEscString(source) + "',TargetAE='" + getEscString(targetAE) +
        "',TargetName='" + getEscString(targetName)+"',ProcCode='" + getEscString(proCod) +
        "',SiteCode='" + getEscString(sitCod) +
        "',Comments='" + escComments + "'";
      if(usesExamDuration()) {
        sql += ",bookedDuration="+slotDuration;
      }
      sql += ",ExtRefNum='"+getEscString(extRefNum)+"'";
      sql +=   " WHERE AccNum='" + getEscString(accNum) +"'";
      // A null StuInsUID matches every row with this accession. A non-null value narrows the match
      // to that instance UID.
      if (StuInsUID != null) {
          sql += " AND StuInsUID='" + getEscString(StuInsUID) + "'";
      }
      // Failure of either main update is logged, rethrown, and reported as a MessageException
      // after the connection is closed.
      try {
      st.executeUpdate(sql);
      } catch(Exception e) {
          NCaseUI.trace("PJRisClient","updateOrder:"+e,2);
        throw e;
      }
      sql = "UPDATE StudyLevel SET StuDat=" + StuDat + "," + 
              "StuTim=" + StuTim + ",StuID='"+getEscString(StuID) + "',StuDes='" +
              getEscString(getNameOfProcedure(proCod)) + "',RefPhyNam='" +
              getEscString(getReferrersName(referrer)) + "'" ;
      sql +=   " WHERE AccNum='" + getEscString(accNum) +"'";
      try {
      st.executeUpdate(sql);
      } catch(Exception sle) {
          NCaseUI.trace("PJRisClient","updateOrder(StudyLevel):"+sle,2);
        throw sle;
      }
      // Setting WAITING also moves sibling orders of the same study and patient from PENDING,
      // CONFIRMED or SC* to WAITING. A failure here is only logged.
      if ("WAITING".equals(status)) {
          sql = "UPDATE OrderTable SET Status='WAITING' WHERE StuID='"
                  +getEscString(StuID) + "' AND "+
                  "PatParent='" + getEscString(patPar) + "' AND " +
                  "(Status='PENDING' OR Status='CONFIRMED' OR Status LIKE 'SC%')";
          try {
              st.executeUpdate(sql);
          } catch (Exception e) {
              NCaseUI.trace("PJRisClient","updateOrder(UNCONFIRM):"+e,2);
          }
      } else if(status.startsWith("SC")) {
          sql = "UPDATE OrderTable SET StuDat="+StuDat +"," 
                  + "StuTim="+StuTim+" WHERE "+
                  "StuID='" + getEscString(StuID)+"' AND " +
                  "Modalities='" + getEscString(modalities) +
                  "' AND (Status='CONFIRMED' OR Status='WAITING') AND "+
                  "PatParent='" + getEscString(patPar) + "'";
          try {
              st.executeUpdate(sql);
          } catch (Exception e) {
              NCaseUI.trace("PJRisClient","updateOrder(Parent.Generic):"+e,2);
          }
      }
    } catch (Exception ex) {
        try {
            // con is non-null here, because a null connection returned before the try body ran.
            con.close();
        } catch (Exception e) {}
        throw new MessageException("PJRisClient updateOrder:"+ex);
    }
    try {
      con.close();
    } catch (Exception e) {}
  }

  /**create a new order from a client message
   * @param client request for a new order
   * @return accession number of the new order, or null if adding it failed
   */
  public String processOrder(Hdr client) throws MessageException {
    // A missing or blank accession number is replaced by getNextAccession().
    String accessionNum = client.getString("[0x0008][0x0050]");
    if (accessionNum == null || accessionNum.trim().length() < 1) {
      accessionNum = getNextAccession();
    }
    String targetName;
    String targetAE;
    // Orders created this way are always stored with the fixed target AE "RIS" and name
    // "RISCLIENT".
    targetAE = "RIS";
    targetName = "RISCLIENT";
    String referrer = client.getString("Referrer Code","");
    String source = client.getString("[0x0032][0x1033]");
    if (source == null || source.trim().length() < 1) {
      // With no source in the header, the source comes from the referrer's GP type, or from local
      // details when there is no referrer code.
      if (referrer.length() > 0) {
         source = getGPInfo(referrer).type;
      } else {
        source = this.getLocalSourceDetails();
      }
    }
    String procCode = client.getString("[0x0040][0x1001]","");
    String extRefNum = client.getString("[0x0040][0x2016]","");
    int duration = 0;
    int slotDur;
    // "Duration" is read as whole seconds first. If that fails it is read as minutes, e.g. a value
    // of 15 minutes gives 900 s. A zero result falls back to the procedure's default duration.
    try {
        slotDur = Integer.parseInt(client.getString("Duration"));
    } catch (Exception e) {
        duration = NCaseUI.getDurationMins(client.getString("Duration"));
        slotDur = duration * 60; 
    }
    if (slotDur == 0) {
        slotDur = getDurationOfProcedure(procCode);
    }
    try {
      addOrder(accessionNum,targetAE,targetName,
                client.getString("[0x0010][0x0020]","NOPATID"),            // patientid
                client.getString("[0x0008][0x0020]","0"),   // study date
                client.getString("[0x0008][0x0030]","0"),            // study time
                referrer,                                      // referrer code
                client.getString("[0x0040][0x2004]","0"),   // ref date
                client.getString("[0x0032][0x0032]","0"),     // checked date
                client.getString("[0x0020][0x0010]","0"),               //  studyID
                procCode,            // procedure code
                client.getString("[0x0008][0x0080]",""),     // site code
                source,
                client.getString("[0x0008][0x1048]",""),     // physician who checked           
                client.getString("[0x0040][0x2008]",""),     // order entered by
                client.getString("[0x0008][0x0060]","OT"), // modalities 
                client.getString("[0x0032][0x1021]","*"), // AE
                client.getString("[0x0032][0x1020]",""),      // target name             
                client.getString("[0x0032][0x000a]","PENDING"),           // status             
                client.getString("[0x0032][0x4000]",""),
                extRefNum,slotDur,client.getString("[0x0020][0x000d]"));
                Date now = new Date(System.currentTimeMillis());
                String sDate =     NCaseUI.getNormalizedDate(now);
                String sTime =     NCaseUI.getNormalizedTime(now);
                // The event is recorded only after addOrder succeeds. A failure in either is
                // logged and the method returns null.
                addEvent(sDate,sTime,"NEW,ORDER","Order from Client",
                    client.getString("[0x0032][0x000a]","NEW"),
                    client.getString("[0x0008][0x1070]",NCaseUI.getUser()),
                    getLocalSourceDetails(),
                    client.getString("[0x0010][0x0010]",""),
                    client.getString("[0x0010][0x0020]",""),
                    client.getString("[0x0010][0x0030]","0"),
                    client.getString("[0x0008][0x0080]",""),
                    accessionNum,client.getString("[0x0020][0x0010]","0"),
                    "","","",
                    targetName,targetAE,"");
      return accessionNum;
    } catch (Exception e) {
        NCaseUI.trace("PJRisClient","process order - add order failed:"+e,2);
    }
    return null;
  }


     //==================================
    //         HL7 SUPPORT
  /**
   * Process an HL7 order message (ORM, or an SIU^S15 cancellation).<BR>
   * 1. Identify the Patient ID in the message<BR>
   * 2. Check the patient details against the stored details<BR>
   * 3. If not known: if permitted, add the patient, else report patient unknown<BR>
   * 4. If in conflict: if permitted, update the patient, else report the conflict<BR>
   * 5. For each ORC order, check the service identity and add or update it<BR>
   * 6. Add, update, hold, discontinue, replace or cancel the order according to
   * its order control, logging an event for each action.<BR>
   * @param mgr - the Hl7ServiceManager that received the message
   * @param hl7msg - the HL7 message to be processed
   * @return Hl7Message - the response (ACK) message.
   */
    public Hl7Message processOrder(Object mgr, Hl7Message hl7msg) throws Hl7Exception {
        Hl7ServiceManager mgrin = (Hl7ServiceManager)mgr;
        // The OK acknowledgement is built first. Every path that does not replace it with an error
        // response returns this one.
        Hl7Message ret = mgrin.getProcessOkResponse(hl7msg);

        // order processing can be switched off
        if (!NCaseUI.getBoolean("ris.process.orm",true)) return ret;

        String calledae = hl7msg.getCalledAE();
        String chl = hl7msg.getCallingAE();
        // MSH-7 is split into rcv, its first 8 characters, and seq, the next 6 characters at most.
        // A 14-character value gives 8 + 6. A value of 8 characters or fewer keeps seq as "0" and
        // rcv as given.
        String rcv = hl7msg.getString("MSH", 7); // message date/time
        String seq = "0";
        int x = rcv.length();
        if (x > 8) {
            seq = rcv.substring(8);
            if (seq.length() > 6) seq = seq.substring(0, 6);
            rcv = rcv.substring(0, 8);
        }
        // 1.Identify Patient ID in message
        String patientID = getPatientId(hl7msg);
        Hdr patdetails = getPatientDetails(hl7msg);
        // Only ORC repeat 0 is parsed here. It gives the accession number and event fields used
        // for the patient checks. A null result means the message is not to be processed, and it
        // is still acknowledged as OK.
        Hdr msghdr = parseOrder(hl7msg, 0);
        if (msghdr == null) {
            NCaseUI.trace("PJRisClient", "Don't Process Order", 3);
            return ret;
        }
        String accessionNo = msghdr.getString("[0x0008][0x0050]", "");

        // An order with no patient ID is always rejected. An error event is recorded first so it
        // shows in the event browser.
        if (patientID.length() == 0) {
            NCaseUI.trace("PJRisClient",
                    "process order with no Patient ID <" + hl7msg.getInstancePath() + ">", 2);
            // log error event against this order/patient
            try {
                addEvent(rcv, seq, "ERROR_PID", // etype
                        "Missing Patient ID from HL7 message", // content
                        "ERROR_PID", // evtag short summary message in event browser
                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                        patdetails.getString("[0x0010][0x0010]", ""), // Patient Name
                        patdetails.getString("[0x0010][0x0020]", ""), // Patient ID
                        patdetails.getString("[0x0010][0x0030]", "0"), // Patient Date of Birth
                        msghdr.getString("[0x0008][0x0080]", ""), // location
                        accessionNo, // Accession/order#
                        msghdr.getString("[0x0020][0x0010]", "0"), // placer number
                        "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
            } catch (MessageException ignore) {
                NCaseUI.trace("PJRisClient", "Unable to log event for HL7 Message with missing Patient ID <"
                        + hl7msg.getInstancePath() + ">", 2);
            }
            ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">No Patient ID");
            return ret;
        }
        try {
            // 2.Query details of patient
            // 3.If not known: if permitted add patient, else report patient unknown
            // 4.else detect any conflict in patient details, update if permitted
            int patstatus = checkPatientConflict(patdetails);
            // checkPatientConflict returns -1 for an unknown patient, 0 for a match, 1 for a major
            // conflict and 2 for a minor one. Any other value falls through to order processing
            // without any patient action.
            switch (patstatus) {
            case -1: { // unknown patient
                // Each permission is looked up by action name, calling facility/application,
                // called AE and message class. So the same sender can be treated differently per
                // message type.
                if (!getTakeAction("orderaddp", hl7msg.getCallingFacApp(), calledae, hl7msg.getMessageClass())) {
                    NCaseUI.trace("PJRisClient", "process order for unregistered Patient ID <"
                            + hl7msg.getInstancePath() + ">", 2);
                    try {
                        addEvent(rcv, seq, "ERROR_PAT", "Patient Not Registered", "ERROR_PAT",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""), accessionNo,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e) {
                        NCaseUI.trace("PJRisClient", "Unable to log event for HL7 Message for unregistered patient <"
                                + hl7msg.getInstancePath() + ">", 2);
                    }
                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                            + "Patient Not Registered[" + patientID + "]");
                    return ret;
                }
                // The patient is added before the event is logged. If addPatient throws, the outer
                // catch rejects the order with ERROR_NOCHK and no NEWP event is written.
                addPatient(mgr, hl7msg, true);
                addEvent(rcv, seq, "NEWP" + "," + hl7msg.getMessageClass(),
                        "Process Order (Patient Unknown) from HL7 message", "NEWP",
                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                        patdetails.getString("[0x0010][0x0010]", ""),
                        patdetails.getString("[0x0010][0x0020]", ""),
                        patdetails.getString("[0x0010][0x0030]", "0"),
                        msghdr.getString("[0x0008][0x0080]", ""), accessionNo,
                        msghdr.getString("[0x0020][0x0010]", "0"),
                        "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
            }
                break;
            case 0:
                break; // OK
            case 1: { // major conflict
                if (getTakeAction("orderchangep", hl7msg.getCallingFacApp(), calledae, hl7msg.getMessageClass())) {
                    // Major conflict but allow order to change details
                    NCaseUI.trace("PJRisClient", "Order requires change of details for Patient ID=" + patientID + " <"
                            + hl7msg.getInstancePath() + ">", 3);

                    // updatePatient runs before the CHANGEP event. If it throws, the order is
                    // rejected by the outer catch.
                    updatePatient(mgr, hl7msg);
                    addEvent(rcv, seq, "CHANGEP" + "," + hl7msg.getMessageClass(),
                            "Process Order (Patient Changes) from HL7 message",
                            "CHANGEP",
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            msghdr.getString("[0x0008][0x0080]", ""),
                            accessionNo,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } else {
                    NCaseUI.trace("PJRisClient", "process order for conflicting Patient ID=" + patientID + " <"
                            + hl7msg.getInstancePath() + ">", 2);
                    // log error event against this order/patient
                    try {
                        addEvent(rcv, seq, "ERROR_DEM",
                                "Patient Details Conflict",
                                "ERROR_DEM",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                accessionNo,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e) {
                        NCaseUI.trace("PJRisClient", "Unable to log event for HL7 Message for conflicting patient details <"
                                + hl7msg.getInstancePath() + ">", 2);
                    }
                    // Couldn't process patient details
                    if (NCaseUI.getBoolean("HL7.detailedConflictResponse[" + chl + "]", false)) {
                        String chk = getConflictDetails(patdetails);
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + " Patient Does not match our details[" + patientID + "]\n" + chk);
                        return ret;
                    } else {
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "Patient Does not match our details[" + patientID + "]");
                        return ret;
                    }
                }
            }
                break; // major conflict
            case 2: {
                if (getTakeAction("orderammendp", hl7msg.getCallingFacApp(), calledae, hl7msg.getMessageClass())) {
                    // minor conflict where order allowed to change details
                    updatePatient(mgr, hl7msg);
                    addEvent(rcv, seq, "UPDATEP" + "," + hl7msg.getMessageClass(),
                            "Process Order (Patient Update) from HL7 message",
                            "UPDATEP",
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            msghdr.getString("[0x0008][0x0080]", ""),
                            accessionNo,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } else {
                    // minor conflict - patient details not changed
                    NCaseUI.trace("PJRisClient", "process order with different details for Patient ID=" + patientID + " <"
                            + hl7msg.getInstancePath() + ">", 3);
                    // log Warning event against this order/patient
                    try {
                        // A minor conflict without update permission is only a warning. Order
                        // processing continues with the stored patient details.
                        addEvent(rcv, seq, "WARNING_DEM" + "," + hl7msg.getMessageClass(),
                                "Patient Details Conflict",
                                "WARNING_DEM",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                accessionNo,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e) {
                        NCaseUI
                                .trace(
                                        "PJRisClient",
                                        "Unable to log event for HL7 Message for minor patient details conflict <"
                                                + hl7msg.getInstancePath() + ">", 2);
                    }
                }
            }
            }

        } catch (Exception ex) {
            // Any exception from the patient checks, including from addPatient or updatePatient,
            // rejects the whole message, so no order is stored without a checked patient.
            NCaseUI.trace("PJRisClient", "process order - no check possible for Patient ID <" + hl7msg.getInstancePath()
                    + ">:" + ex, 2);
            // error condition - don't allow order through
            try {
                addEvent(rcv, seq, "ERROR_NOCHK",
                        "Unable to Check Patient Details",
                        "ERROR_NOCHK",
                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                        patdetails.getString("[0x0010][0x0010]", ""),
                        patdetails.getString("[0x0010][0x0020]", ""),
                        patdetails.getString("[0x0010][0x0030]", "0"),
                        msghdr.getString("[0x0008][0x0080]", ""),
                        accessionNo,
                        msghdr.getString("[0x0020][0x0010]", "0"),
                        "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
            } catch (MessageException e) {
                NCaseUI.trace("PJRisClient",
                        "Unable to log event when unable to check patient details for HL7 Message <"
                                + hl7msg.getInstancePath() + ">", 2);
            }
            ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                    + "Patient Identity could not be checked[" + patientID + "]:" + ex);
            return ret;
        }
        // An SIU^S15 cancels a whole order group by placer number. It is handled before the ORC
        // check because such a message is not required to carry ORC segments.
        if ("SIU^S15".equals(hl7msg.getMessageClass())) {
            String placerno = msghdr.getString("[0x0020][0x0010]", "");
            // The group cancellation needs a placer number. An empty one is rejected before
            // anything is changed.
            if (placerno.length() < 1) {
                NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">" + "SIU CancelOrderGroup Failed["
                        + patientID + "," + accessionNo + "]: Missing placer number", 2);
                ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                        + "SIU CancelOrderGroup Failed[" + patientID + "," + accessionNo + "]:" + "No Placer Number");
                return ret;
            }
            try {
                cancelOrderGroup(placerno, accessionNo, calledae, chl, patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                        msghdr.getString("[0x0008][0x0030]", "0"), msghdr.getString("[0x0040][0x2004]", "0"));
                addEvent(rcv, seq, "CA" + "," + hl7msg.getMessageClass(), "CANCEL Order Group",
                        "-",
                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                        patdetails.getString("[0x0010][0x0010]", ""),
                        patdetails.getString("[0x0010][0x0020]", ""),
                        patdetails.getString("[0x0010][0x0030]", "0"),
                        msghdr.getString("[0x0008][0x0080]", ""),
                        accessionNo,
                        placerno, "", "", "",
                        chl, calledae, "" + hl7msg.getInstancePath());
                // notification service
                checkForPlacerCancelEvent(patientID, placerno, chl, accessionNo, msghdr.getString("[0x0038][0x0008]",
                        "CAG0^Reason Not Specified"));

            } catch (Exception ex) {
                NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">" + "SIU CancelOrderGroup Failed["
                        + patientID + "," + accessionNo + "]:" + ex, 2);
                try {
                    addEvent(rcv, seq, "ERROR_CORG",
                            "Cancel SIU Order Group Failed",
                            "ERROR_CORG",
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            msghdr.getString("[0x0008][0x0080]", ""),
                            accessionNo,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } catch (MessageException e) {
                    NCaseUI
                            .trace("PJRisClient", "Unable to log error event for SIU \"Cancel Order Group\" [" + patientID
                                    + "] <" + hl7msg.getInstancePath() + ">", 2);
                }
                ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                        + "SIU CancelOrderGroup Failed[" + patientID + "," + accessionNo + "]:" + ex);
                return ret;
            }
            // An SIU^S15 never goes on to per-ORC processing.
            return ret;
        }
        // Apart from SIU^S15, a message without an ORC segment is rejected, since every action
        // below is driven by ORC-1.
        if (!hl7msg.containsSegment("ORC")) {
            NCaseUI.trace("PJRisClient", "process order with no ORC <" + hl7msg.getInstancePath() + ">", 2);
            // error condition - don't allow order through
            try {
                addEvent(rcv, seq, "ERROR_NO_ORC",
                        "No ORC Segment in Order Message",
                        "ERROR_NO_ORC",
                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                        patdetails.getString("[0x0010][0x0010]", ""),
                        patdetails.getString("[0x0010][0x0020]", ""),
                        patdetails.getString("[0x0010][0x0030]", "0"),
                        msghdr.getString("[0x0008][0x0080]", ""),
                        accessionNo,
                        msghdr.getString("[0x0020][0x0010]", "0"),
                        "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
            } catch (MessageException e) {
                NCaseUI.trace(
                        "PJRisClient",
                        "Unable to log error event for \"No ORC Segment for HL7 Message\" <" + hl7msg.getInstancePath() + ">",
                        2);
            }
            ret = mgrin.getErrorResponse(hl7msg, "Order message contains no order control (ORC)");
            return ret;
        }
        // Each ORC repeat is one order and is processed in turn. An error response part-way
        // through returns at once, so orders from earlier repeats stay stored and later repeats
        // are not processed.
        int cnt = hl7msg.getSegmentRepeatCount("ORC");
        // filler numbers already cancelled while replacing orders
        Vector fillerNumbers = new Vector();
        for (int i = 0; i < cnt; i++) {
            // msghdr is replaced by the dataset of the current repeat. Location and service ID are
            // written into it below, so it must not be shared between repeats.
            msghdr = parseOrder(hl7msg, i);
            String placer = msghdr.getString("[0x0008][0x0050]", "");
            String filler = "";
            // OBR-24 gives the default modality (component 0) and service ID (component 1). A
            // configured mapping for the service ID overrides component 1.
            String modality = hl7msg.getComponent(i, "OBR", 24, 0, 0); // OBR 24.0
            String sc = hl7msg.getComponent(i, "OBR", 24, 0, 1); // OBR 24.1
            String diag = ""; // Dx code

            // get mapping for Service ID
            Hl7Field toDcm = getHl7ToDicomMapping(hl7msg.getCallingFacApp(), "[0x0032][0x1020]", hl7msg.getMessageClass());
            // A mapping with components reads the first listed component. A mapping without
            // components reads component 0 of the mapped field.
            if (toDcm != null) {
                if (toDcm.getComponentCount() > 0) sc = hl7msg.getComponent(i, toDcm.getSeg(), toDcm.getField(), toDcm
                        .getRepeatIndex(), toDcm.getComponent(0));
                else sc = hl7msg.getComponent(i, toDcm.getSeg(), toDcm.getField(), toDcm.getRepeatIndex(), 0);
            }
            // get mapping for Location
            Hl7Field lc = getHl7ToDicomMapping(hl7msg.getCallingFacApp(), "[0x0008][0x0080]", hl7msg.getMessageClass());
            String st;
            if (lc != null) {
                if (lc.getComponentCount() > 0) st = hl7msg.getComponent(i, lc.getSeg(), lc.getField(), lc.getRepeatIndex(), lc
                        .getComponent(0));
                else st = hl7msg.getComponent(i, lc.getSeg(), lc.getField(), lc.getRepeatIndex(), 0);
            } else {
                // The location is taken from the first non-blank source in this order: OBR-24.2,
                // PV1-11, the target location for the service ID, then the order's own location
                // or, failing that, the local institution code.
                st = hl7msg.getComponent(i, "OBR", 24, 0, 2); // OBR 24.2

                if (st == null || st.trim().length() == 0) st = hl7msg.getString("PV1", 11); // use PV1 instead

                if (st == null || st.trim().length() == 0) {
                    // use targetLocation to look up and set from targets
                    st = this.getTargetLocation(sc);
                    if (st == null || st.trim().length() == 0) {
                        // if still missing use local institution
                        st = msghdr.getString("[0x0008][0x0080]", NCaseUI.getLocalInstitutionCode());
                    }
                }
            }
            // A still-blank location is replaced by the service ID. A longer one is cut to 16
            // characters, so a 20-character code keeps its first 16.
            if (st == null || st.trim().length() < 1) {
                st = sc; // substitute service id for missing location
            } else {
                if (st.length() > 16) {
                    NCaseUI.trace("PJRisClient", "location code too long:" + st, 3);
                    st = st.substring(0, 16);
                }
            }
            // The chosen location is stored back into the order dataset, so event logging and
            // updates that read [0x0008][0x0080] see it.
            msghdr.put("[0x0008][0x0080]", st); // add target location to local dataset.

            // reset SC in case mapping override was used.
            toDcm = getHl7ToDicomMapping(hl7msg.getCallingFacApp(), "[0x0032][0x1020]", hl7msg.getMessageClass());
            if (toDcm != null) {
                if (toDcm.getComponentCount() > 0) sc = hl7msg.getComponent(i, toDcm.getSeg(), toDcm.getField(), toDcm
                        .getRepeatIndex(), toDcm.getComponent(0));
                else sc = hl7msg.getComponent(i, toDcm.getSeg(), toDcm.getField(), toDcm.getRepeatIndex(), 0);
            }

            msghdr.put("[0x0032][0x1020]", sc); // add overridden service id of filler order to local dataset

            // Service modalities come from the OBR-24 modality first. If that gives an empty
            // string, the modality from the order dataset is used.
            String smd = getServiceModalities(modality);
            if ("".equals(smd)) // still not set, then use default from HL7 message
            smd = msghdr.getString("[0x0008][0x0061]", "");// modality default

            String rendPhys = msghdr.getString("[0x0040][0x2016]", "");
            int subt = 0;
            int dur = 0;
            // Duration is taken as whole seconds when it parses as an integer. Otherwise it is
            // read as minutes by getDurationMins and multiplied by 60, so 20 minutes gives 1200.
            try {
                // Duration seconds
                dur = Integer.parseInt(msghdr.getString("Duration"));
            } catch (Exception ex) {
                dur = NCaseUI.getDurationMins(msghdr.getString("Duration")) * 60;
            }

            //get mapping for Target AE
            Hl7Field toDcm1 = getHl7ToDicomMapping(hl7msg.getCallingFacApp(), "[0x0032][0x1021]", hl7msg.getMessageClass());
            String aet = "";
            // The target AE comes from a configured mapping when one exists. Otherwise it comes
            // from the target AEs for the service ID.
            if (toDcm1 != null) {
                if (toDcm1.getComponentCount() > 0) aet = hl7msg.getComponent(i, toDcm1.getSeg(), toDcm1.getField(), toDcm1
                        .getRepeatIndex(), toDcm1.getComponent(0));
                else aet = hl7msg.getComponent(i, toDcm1.getSeg(), toDcm1.getField(), toDcm1.getRepeatIndex(), 0);
            } else {
                aet = getTargetAES(sc);
            }

            int prestatus = 0;
            // A blank service ID skips the service identity check, and aet keeps the value found
            // above.
            if (sc.trim().length() > 0) {
                // check the service identity and add or update it
                prestatus = checkEntityConflict(sc, getTargetDescription(sc), st, // Loc
                        getTargetOrg(sc), // Org
                        aet, // AET
                        smd); // smd

                // checkEntityConflict returns 0 for a match, -1 for an unknown service, 1 for a
                // major change and anything else for a minor change.
                switch (prestatus) {
                case 0:
                    break;
                case -1:
                    try {
                        addEntity("HL7ServiceID", sc, getTargetDescription(sc), st, getTargetOrg(sc), aet, smd);
                        // log Info event message against this order/patient
                        addEvent(rcv, seq, "NEWS" + "," + hl7msg.getMessageClass(),
                                "Process Order (Service Unknown) in HL7 message[" + sc + "]",
                                "NEWS=" + sc + "/" + modality,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st, // location
                                placer, // Accession/order#
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        // A failure to add or change the service identity is logged but does not
                        // reject the order. Processing of this ORC continues.
                        try {
                            addEvent(rcv, seq, "ERROR_NEWS",
                                    "New Service Identity " + sc + " Modalities=" + smd + " could not be added.",
                                    "ERROR_NEWS=" + sc + "/" + modality,
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Unable to add new entity\" <" + hl7msg.getInstancePath()
                                            + ">", 2);
                        }
                        NCaseUI.trace("PJRisClient", "processOrder - new service identity " + sc + " Modalities=" + smd
                                + " Could not be added:" + e, 2);
                    }
                    break;
                case 1:
                    NCaseUI.trace("PJRisClient", "processOrder - change of service identity " + sc
                            + " with Modalities="+ smd+ " @location="+ st, 3);
                    try {
                        updateEntity("HL7ServiceID", sc, getTargetDescription(sc), st, getTargetOrg(sc), aet, smd);
                        addEvent(rcv, seq, "MODS" + "," + hl7msg.getMessageClass(),
                                "Process Order (Service Changed) in HL7 message[" + sc + "]",
                                "MODS=" + sc + "/" + modality + "/" + st,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        try {
                            addEvent(rcv, seq, "ERROR_MODS",
                                    "Service Identity " + sc + " Modalities=" + smd + " could not be changed.",
                                    "ERROR_MODS=" + sc + "/" + modality + "/" + st,
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Unable to change entity\" <" + hl7msg.getInstancePath()
                                            + ">", 2);
                        }

                        NCaseUI.trace("PJRisClient", "processOrder - Modified service identity(" + st + ") " + sc
                                + " Modalities="+ smd+ " Could not be changed:"+ e, 2);
                    }
                    break; // major change
                default: // minor change
                    NCaseUI.trace("PJRisClient", "processOrder - service identity " + sc + " with Modalities=" + smd
                            + " has modified data", 99);
                    try {
                        // The minor-change update uses getTargetAES(sc) rather than the mapped
                        // aet.
                        updateEntity("HL7ServiceID", sc, getTargetDescription(sc), st, getTargetOrg(sc), getTargetAES(sc),
                                smd);
                        addEvent(rcv, seq, "REPS" + "," + hl7msg.getMessageClass(),
                                "Process Order (Service Updated) in HL7 message[" + sc + "]",
                                "REPS=" + sc + "/" + modality + "/" + st,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        try {
                            addEvent(rcv, seq, "ERROR_REPS",
                                    "Update Service Identity " + sc + " Modalities=" + smd + " could not be changed.",
                                    "ERROR_REPS=" + sc + "/" + modality + "/" + st,
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Unable to change entity\" <" + hl7msg.getInstancePath()
                                            + ">", 2);
                        }
                        NCaseUI.trace("PJRisClient", "processOrder - Update service identity(" + st + ") " + sc
                                + " Modalities="+ smd+ " Could not be changed:"+ e, 2);
                    }
                }
                // After the service check, the target AE is replaced by the one stored for the
                // service identity, or "*" when none is stored.
                aet = getEntityDetails(sc).getString("[0x0032][0x1021]", "*");
            }

            msghdr.put("[0x0032][0x1020]", sc); // add overridden service id of filler order to local dataset
            String hl7orc = hl7msg.getString(i, "ORC", 1);

            // For a new order control, checkOrderConflict gives -1 for an unknown order, which is
            // added, and 0 for a matching order, whose status only is set. Any other value updates
            // the existing order as a replacement or repeat.
            if (Hl7Dict.ORDER_NEW.equals(hl7orc)) {
                prestatus = checkOrderConflict(msghdr);
                if (prestatus == -1) {
                    // order is new
                    try {
                        addOrder(placer, calledae, // Dflt SAE
                                chl, // src AET
                                patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"),
                                msghdr.getString("Referrer Code", ""),
                                msghdr.getString("[0x0040][0x2004]", "0"),
                                msghdr.getString("[0x0032][0x0032]", "0"),
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                msghdr.getString("[0x0040][0x1001]", ""),
                                st, // location
                                mgrin.getRemoteConnection(), // remote application
                                msghdr.getString("[0x0008][0x1048]", ""),
                                msghdr.getString("[0x0040][0x2008]", ""),
                                smd, // Modality
                                aet, sc, msghdr.getString("[0x0032][0x000a]", "PENDING"), // Order Status Code.
                                msghdr.getString("[0x0032][0x4000]", ""),
                                rendPhys
                        );

                        // log Info event message against this order/patient
                        addEvent(rcv, seq, "NEW" + "," + hl7msg.getMessageClass(),
                                "Order from HL7 message",
                                msghdr.getString("[0x0032][0x000a]", "NEW"),
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "process order - add order event failed <" + hl7msg.getInstancePath()
                                + ">:"+ e, 2);
                        try {
                            addEvent(rcv, seq, "ERROR_NEW",
                                    "Add order event failed",
                                    msghdr.getString("[0x0032][0x000a]", "ERROR_NEW"),
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log event for \"Unable to add Order\" <" + hl7msg.getInstancePath() + ">",
                                    2);
                        }
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "Add Event Failed[" + patientID + "," + placer + "]:" + e);
                        return ret;
                    }
                } else if (prestatus == 0) {
                    NCaseUI.trace("PJRisClient", "process order - add order NOT REQUIRED <" + hl7msg.getInstancePath()
                            + ">: Already added", 2);
                    // order exists and is OK
                    try {
                        // A failure to set the status of an existing matching order is only
                        // traced, and the message is still acknowledged.
                        setOrderStatus(placer, calledae, chl, msghdr.getString("[0x0032][0x000a]", "SCHEDULED"));
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "process order - add order NOT REQUIRED <" + hl7msg.getInstancePath()
                                + ">: set status:"+ e, 2);
                    }
                } else {
                    if (prestatus == 1) {
                        // major order change required
                        NCaseUI.trace("PJRisClient", "process order - add order PROCEDURE CHANGE <"
                                + hl7msg.getInstancePath() + ">: Does not match current procedure for " + "PatId=" + patientID
                                + " Order=" + placer, 3);
                    }
                    // existing conflicting order
                    try {
                        updateOrder(placer, calledae, // Dflt SAE
                                chl, // src AET
                                patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"),
                                msghdr.getString("Referrer Code", ""),
                                msghdr.getString("[0x0040][0x2004]", "0"),
                                msghdr.getString("[0x0032][0x0032]", "0"),
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                msghdr.getString("[0x0040][0x1001]", ""),
                                sc,
                                mgrin.getRemoteConnection(), // remote application
                                msghdr.getString("[0x0008][0x1048]", ""),
                                msghdr.getString("[0x0040][0x2008]", ""),
                                smd, // Modality
                                aet, sc, msghdr.getString("[0x0032][0x000a]", "PENDING"), // Order Status Code
                                msghdr.getString("[0x0032][0x4000]", ""),
                                rendPhys, dur, msghdr.getString("[0x0020][0x000d]"),
                                msghdr.getString("[0x0038][0x0008]")); // reason field

                        addEvent(rcv, seq, "NEWR" + "," + hl7msg.getMessageClass(),
                                "Replacement or Repeat Order (NW) from HL7 message",
                                msghdr.getString("[0x0032][0x000a]", "ROR"),
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "process order - update order details failed <"
                                + hl7msg.getInstancePath() + ">:" + e, 2);
                        try {
                            addEvent(rcv, seq, "ERROR_NEWR",
                                    "Update order details failed",
                                    msghdr.getString("[0x0032][0x000a]", "ERROR_NEWR"),
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI
                                    .trace(
                                            "PJRisClient",
                                            "Unable to log error event for \"Replace or Repeat Order Details\" <"
                                                    + hl7msg.getInstancePath() + ">", 2);
                        }

                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "Update Details Failed[" + patientID + "," + placer + "]:" + e);
                        return ret;
                    }
                }
                // Only an order whose dataset status is CONFIRMED triggers the placer confirmation
                // notification.
                if ("CONFIRMED".equals(msghdr.getString("[0x0032][0x000a]"))) {
                    checkForPlacerConfirmedEvent(patientID, msghdr.getString("[0x0020][0x0010]", "0"), chl, placer);
                }
            } else if (Hl7Dict.ORDER_CANCEL_RQ.equals(hl7orc) ||
                    Hl7Dict.ORDER_CANCELED.equals(hl7orc)) {
                // A placer of "*" cancels the whole order group by placer number. It returns at
                // once, so any later ORC repeats are not processed.
                if ("*".equals(placer)) {
                    // cancel all existing orders
                    String placerno = msghdr.getString("[0x0020][0x0010]");
                    try {
                        cancelOrderGroup(placerno, placer, calledae, chl, patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"), msghdr.getString("[0x0040][0x2004]", "0"));
                        addEvent(rcv, seq, "CA" + "," + hl7msg.getMessageClass(), "CANCEL Order Group",
                                "-",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                placer,
                                placerno, "", "", "",
                                chl, calledae, "" + hl7msg.getInstancePath());

                        // notification service
                        checkForPlacerCancelEvent(patientID, placerno, chl, placer, msghdr.getString("[0x0038][0x0008]",
                                "CAG0^Reason Not Specified"));

                        return ret;
                    } catch (Exception ex) {
                        NCaseUI
                                .trace("PJRisClient", "PJRisClient processOrder<" + chl + ">"
                                        + "CancelOrderGroup Failed[" + patientID + "," + placer + "]:" + ex,
                                        2);
                        try {
                            addEvent(rcv, seq, "ERROR_CORG",
                                    "Cancel Order Group Failed",
                                    "ERROR_CORG",
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    msghdr.getString("[0x0008][0x0080]", ""),
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Cancel Order Group\" [" + patientID + "] <"
                                            + hl7msg.getInstancePath() + ">", 2);
                        }
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "CancelOrderGroup Failed[" + patientID + "," + placer + "]:" + ex);
                        return ret;
                    }
                }
                // cancel one existing order
                if (checkOrderConflict(msghdr) == -1) {
                    // no such order, record it as cancelled
                    NCaseUI.trace("PJRisClient", "Cancel order - Order=" + placer + " No Such Order for PatId="
                            + patientID + " <" + hl7msg.getInstancePath() + ">", 2);
                    try {
                        addOrder(placer, calledae, // Dflt SAE
                                chl, // src AET
                                patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"),
                                msghdr.getString("Referrer Code", ""),
                                msghdr.getString("[0x0040][0x2004]", "0"),
                                msghdr.getString("[0x0032][0x0032]", "0"),
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                msghdr.getString("[0x0040][0x1001]", ""),
                                sc,
                                mgrin.getRemoteConnection(), // remote application
                                msghdr.getString("[0x0008][0x1048]", ""),
                                msghdr.getString("[0x0040][0x2008]", ""),
                                smd, // Modality
                                aet, sc, "CANCELLED", // Order Status Code.
                                msghdr.getString("[0x0032][0x4000]", ""),
                                rendPhys
                        );
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "Cancel order - Order=" + placer
                                + " Add Non-existent CANCELLED order failed for PatId=" + patientID + " <"
                                + hl7msg.getInstancePath() + ">:" + e, 2);
                    }
                    try {
                        addEvent(rcv, seq, "ERROR_MOR",
                                "Cancel order - No Such Order",
                                "ERROR_MOR",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e) {
                        NCaseUI.trace("PJRisClient", "Unable to log event for \"Missing Order \" <" + hl7msg.getInstancePath()
                                + ">", 2);
                    }
                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">" + "Cancel Order["
                            + patientID + "," + placer + "]: No such order");
                    return ret;
                }
                // The set ID prefix is stripped only when the channel is configured for it. For
                // example "2-12345" becomes "12345", and a value starting with "-" is kept whole.
                String filler2delete = placer;
                if (getPrefixAccessionWithSetID(chl)) {
                    int di = filler2delete.indexOf("-");
                    if (di > 0) filler2delete = filler2delete.substring(di + 1);
                }
                // If the filler orders cannot be cancelled, the message is rejected with NOT
                // CANCELLED.
                if (!cancelFillerOrders(filler2delete, mgrin.getRemoteConnection(), calledae, chl, patdetails, msghdr)) {
                    NCaseUI.trace("PJRisClient", "Cancel order - Order=" + placer
                            + " Order could not be cancelled <" + hl7msg.getInstancePath() + ">", 2);
                    try {
                        addEvent(rcv, seq, "NOT CANCELLED" + "," + hl7msg.getMessageClass(),
                                "FAILED Cancel Request from HL7 message",
                                "CANCEL ERROR",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "Cancel order - Order=" + placer
                                + " Cancel Failure not RECORDED <" + hl7msg.getInstancePath() + ">", 3);
                    }
                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">" + "Cancel Order["
                            + patientID + "," + placer + "]: NOT CANCELLED");
                    return ret;
                }
                // log Info event message against this order/patient
                try {
                    addEvent(rcv, seq, "CANCEL" + "," + hl7msg.getMessageClass(),
                            "Cancel Request from HL7 message",
                            "OK",
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            st,
                            placer,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } catch (Exception e) {
                    NCaseUI.trace("PJRisClient", "Cancel order - Order=" + placer
                            + " Cancel Event not RECORDED <" + hl7msg.getInstancePath() + ">", 3);
                }

                // A cancellation from the placer also cancels the rest of its order group and
                // returns, which skips any later ORC repeats.
                if (msghdr.getBoolean("from.placer")) {
                    // placer requests cancellation
                    String placerno = msghdr.getString("[0x0020][0x0010]");
                    try {
                        cancelOrderGroup(placerno, placer, calledae, chl, patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"), msghdr.getString("[0x0040][0x2004]", "0"));

                        addEvent(rcv, seq, "CA" + "," + hl7msg.getMessageClass(), "CANCEL Placer Order",
                                "-",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                placer,
                                placerno, "", "", "",
                                chl, calledae, "" + hl7msg.getInstancePath());

                        return ret;
                    } catch (Exception ex) {
                        NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">"
                                + "CancelOrderGroup Failed[" + patientID + "," + placer + "]:" + ex, 2);
                        try {
                            addEvent(rcv, seq, "ERROR_CORG",
                                    "Cancel Order Group Failed",
                                    "ERROR_CORG",
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    msghdr.getString("[0x0008][0x0080]", ""),
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Cancel Order Group\" [" + patientID + "] <"
                                            + hl7msg.getInstancePath() + ">", 2);
                        }
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "CancelOrderGroup Failed[" + patientID + "," + placer + "]:" + ex);
                        return ret;
                    }
                }
                // notification service
                String placerno = msghdr.getString("[0x0020][0x0010]");
                // The cancellation notification is sent only when a placer number is present.
                if (placerno != null && placerno.length() > 0) {
                    checkForPlacerCancelEvent(patientID, placerno, chl, filler2delete, msghdr.getString(
                            "[0x0038][0x0008]", "CAG0^Reason Not Specified"));
                }
            } else if (Hl7Dict.HOLD_ORDER.equals(hl7orc)) {
                // A hold order is stored with status WAITING.
                String oStatus = "WAITING";
                try {
                    updateOrder(placer, calledae, // Dflt SAE
                            chl, // src AET
                            patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                            msghdr.getString("[0x0008][0x0030]", "0"),
                            msghdr.getString("Referrer Code", ""),
                            msghdr.getString("[0x0040][0x2004]", "0"),
                            msghdr.getString("[0x0032][0x0032]", "0"),
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            msghdr.getString("[0x0040][0x1001]", ""),
                            st, // location
                            mgrin.getRemoteConnection(), // remote application
                            msghdr.getString("[0x0008][0x1048]", ""),
                            msghdr.getString("[0x0040][0x2008]", ""),
                            smd, // Modality
                            aet, sc, oStatus,
                            msghdr.getString("[0x0032][0x4000]", ""),
                            rendPhys,
                            null
                    );

                    addEvent(rcv, seq, "ONHOLD" + "," + hl7msg.getMessageClass(),
                            "Hold Order from HL7 message",
                            oStatus,
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            st,
                            placer,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } catch (Exception e) {
                    NCaseUI.trace("PJRisClient", "process order - set order on hold failed <"
                            + hl7msg.getInstancePath() + ">:"+ e, 2);
                    try {
                        addEvent(rcv, seq, "ERROR_ONHOLD",
                                "Process order - set order on hold failed",
                                oStatus,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e1) {
                        NCaseUI.trace("PJRisClient",
                                "Unable to log error event for \"Place Order On Hold\" <" + hl7msg.getInstancePath() + ">",
                                2);
                    }

                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                            + "On Hold Failed[" + patientID + "," + placer + "]:" + e);
                    return ret;
                }
            } else if (Hl7Dict.REPLACEMENT_ORDER.equals(hl7orc) ||
                    Hl7Dict.ORDER_STATUS_CHANGED.equals(hl7orc) ||
                    Hl7Dict.EXCHANGE_ORDER.equals(hl7orc)) {
                // A placer exchange (XO) reschedules the whole order group. It needs a placer
                // number that is not blank and not "0". Otherwise it is rejected with ERROR_RESNP.
                if (msghdr.getBoolean("from.placer") && Hl7Dict.EXCHANGE_ORDER.equals(hl7orc)) {
                    // placer order exchange, requires placer number
                    String placerno = msghdr.getString("[0x0020][0x0010]", "");
                    if (placerno.trim().length() >= 1 && !"0".equals(placerno)) {
                        try {
                            rescheduleOrderGroup(placerno, placer, calledae, chl, patientID, msghdr.getString(
                                    "[0x0008][0x0020]", "0"), msghdr.getString("[0x0008][0x0030]", "0"), msghdr.getString(
                                    "[0x0040][0x2004]", "0"), msghdr.getString("[0x0008][0x0080]", ""), // Location
                                    rendPhys);

                            addEvent(rcv, seq, "XO" + "," + hl7msg.getMessageClass(),
                                    "XO Placer Order",
                                    "-",
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    msghdr.getString("[0x0008][0x0080]", ""), // location
                                    placer,
                                    placerno, "", "", "",
                                    chl, calledae, "" + hl7msg.getInstancePath());

                            // notification service
                            String ost = msghdr.getString("[0x0032][0x000a]", "SCHEDULED");
                            // Appointment letters are sent only for a status that does not start
                            // with "CA", is not REJECTED, and has a normalized study date.
                            if (!ost.startsWith("CA") && !"REJECTED".equals(ost)
                                    && NCaseUI.isNormalizedDate(msghdr.getString("[0x0008][0x0020]"))) {

                                if (NCaseUI.jvmIsAtLeast(1.4)) {
                                    sendAppointmentLetters(placerno, placer, calledae, chl, patientID, msghdr
                                            .getString("[0x0008][0x0020]", "0"),
                                            msghdr.getString("[0x0008][0x0030]", "0")
                                    );
                                } else {
                                    NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">"
                                            + "RescheduleOrderGroup sendAppointmentLetters[" + patientID + ","
                                            + placer + "]: Requires at least java 1.5 to make a letter",
                                            3);
                                }
                            }
                            // A successful placer exchange returns at once, so later ORC repeats
                            // are not processed.
                            return ret;
                        } catch (Exception ex) {
                            NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">"
                                    + "RescheduleOrderGroup Failed[" + patientID + "," + placer + "]:" + ex,
                                    2);

                            // The exception message becomes the event content. A message longer
                            // than 128 characters is cut to its first 127.
                            String et = ex.getMessage();
                            if (et != null && et.length() > 128) et = et.substring(0, 127);

                            try {
                                addEvent(rcv, seq, "ERROR_RESCOR",
                                        et,
                                        "ERROR_RESCOR",
                                        msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                        patdetails.getString("[0x0010][0x0010]", ""),
                                        patdetails.getString("[0x0010][0x0020]", ""),
                                        patdetails.getString("[0x0010][0x0030]", "0"),
                                        msghdr.getString("[0x0008][0x0080]", ""),
                                        placer,
                                        msghdr.getString("[0x0020][0x0010]", "0"),
                                        "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                            } catch (MessageException e) {
                                NCaseUI
                                        .trace("PJRisClient",
                                                "Unable to log error event for \"Reschedule Order Group\" <"
                                                        + hl7msg.getInstancePath() + ">", 2);
                            }

                            ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                    + "RescheduleOrderGroup Failed[" + patientID + "," + placer + "]:" + ex);
                            return ret;

                        }
                    }
                    NCaseUI.trace("PJRisClient", "PJRisClient processOrder<" + chl + ">"
                            + "RescheduleOrderGroup Failed[" + patientID + "," + placer + "]:"
                            + "Placer number required in XO", 2);
                    try {
                        addEvent(rcv, seq, "ERROR_RESNP",
                                "Reschedule Order from HL7 message - No Placer",
                                "ERROR_RESNP",
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e) {
                        NCaseUI.trace("PJRisClient", "Unable to log error event for \"Reschedule Order\" <"
                                + hl7msg.getInstancePath() + ">", 2);
                    }
                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                            + "Replace Failed[" + patientID + "," + placer + "]:"
                            + "Placer number required in XO");
                    return ret;
                }

                // filler number of the order to replace: placer number without any set ID prefix
                String filler2delete = placer;
                // Unlike the cancel branch, this always strips a set ID prefix, whatever
                // getPrefixAccessionWithSetID says. For example "2-12345" becomes "12345". di > 0
                // leaves a value that starts with "-" unchanged.
                int di = filler2delete.indexOf("-");
                if (di > 0) filler2delete = filler2delete.substring(di + 1);

                // cancel the original orders only once per filler number
                if (!fillerNumbers.contains(filler2delete)) {

                    boolean cancellationOK = cancelFillerOrders(filler2delete, mgrin.getRemoteConnection(), calledae,
                            chl, patdetails, msghdr);

                    // A failed cancellation of the original order is only traced. The replacement
                    // is still added or updated.
                    if (!cancellationOK) {
                        NCaseUI.trace("PJRisClient", "Replace order - Order=" + placer
                                + " Original order could not be cancelled <" + hl7msg.getInstancePath() + ">",
                                3);
                    }
                    fillerNumbers.addElement(filler2delete);
                }

                // With the "updatehasoldexam" action enabled, the even ORC repeats (0, 2, 4, ...)
                // skip being added or updated here. Their filler orders have already been
                // cancelled above, so only the odd repeats go on to add or update an order.
                if (getTakeAction("updatehasoldexam", hl7msg.getCallingFacApp(), calledae, hl7msg.getMessageClass())
                        && (i & 1) == 0) {

                    NCaseUI.trace("PJRisClient", "Replace order - Order=" + placer
                            + " Original order not added <" + hl7msg.getInstancePath() + ">", 3);

                    continue; // for each order
                }
                // Proxy only
                if (NCaseUI.getBoolean("ris.isProxy", false)) {
                    updateProxyOrder(msghdr, patdetails);
                }

                // A replacement for an order not yet stored is added as new, with SCHEDULED as the
                // default status.
                if (checkOrderConflict(msghdr) == -1) {
                    NCaseUI.trace("PJRisClient", "Replace order - Order=" + placer + " is NEW <"
                            + hl7msg.getInstancePath() + ">", 3);
                    try {
                        addOrder(placer, calledae, // Dflt SAE
                                chl, // src AET
                                patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"),
                                msghdr.getString("Referrer Code", ""),
                                msghdr.getString("[0x0040][0x2004]", "0"),
                                msghdr.getString("[0x0032][0x0032]", "0"),
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                msghdr.getString("[0x0040][0x1001]", ""),
                                sc,
                                mgrin.getRemoteConnection(), // remote application
                                msghdr.getString("[0x0008][0x1048]", ""),
                                msghdr.getString("[0x0040][0x2008]", ""),
                                smd, // Modality
                                aet, sc, msghdr.getString("[0x0032][0x000a]", "SCHEDULED"), // Status
                                msghdr.getString("[0x0032][0x4000]", ""),
                                rendPhys
                        );
                        addEvent(rcv, seq, "NEW" + "," + hl7msg.getMessageClass(),
                                "Replacement Order (Unknown) from HL7 message",
                                msghdr.getString("[0x0032][0x000a]", "SCHEDULED"),
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                msghdr.getString("[0x0008][0x0080]", ""),
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "process order - replace order failed <" + hl7msg.getInstancePath()
                                + ">:" + e, 2);
                        try {
                            addEvent(rcv, seq, "ERROR_NEW_RESCOR",
                                    "Error - Replacement Order (Unknown) from HL7 message",
                                    msghdr.getString("[0x0032][0x000a]", "SCHEDULED"),
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    msghdr.getString("[0x0008][0x0080]", ""),
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Replacement Order (Unknown)\" <"
                                            + hl7msg.getInstancePath() + ">", 2);
                        }
                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "Replace Failed[" + patientID + "," + placer + "]:" + e);
                        return ret;
                    }
                } else {
                    // normal case.
                    String oStatus = msghdr.getString("[0x0032][0x000a]", "SCHEDULED");
                    try {
                        updateOrder(placer, calledae, // Dflt SAE
                                chl, // src AET
                                patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                                msghdr.getString("[0x0008][0x0030]", "0"),
                                msghdr.getString("Referrer Code", ""),
                                msghdr.getString("[0x0040][0x2004]", "0"),
                                msghdr.getString("[0x0032][0x0032]", "0"),
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                msghdr.getString("[0x0040][0x1001]", ""),
                                msghdr.getString("[0x0008][0x0080]", sc), // Location
                                mgrin.getRemoteConnection(), // remote application
                                msghdr.getString("[0x0008][0x1048]", ""),
                                msghdr.getString("[0x0040][0x2008]", ""),
                                smd, // Modality
                                aet, sc, oStatus, // Status Code.
                                msghdr.getString("[0x0032][0x4000]", ""),
                                rendPhys,
                                dur, // time
                                msghdr.getString("[0x0020][0x000d]"),
                                msghdr.getString("[0x0038][0x0008]")); // reason field

                        String ae = "Replacement Order from HL7 message";
                        // A replacement with status CM is logged as a completed order.
                        if ("CM".equals(oStatus)) ae = "Order Completed (HL7 message)";
                        addEvent(rcv, seq, "REPLACE" + "," + hl7msg.getMessageClass(),
                                ae,
                                oStatus,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());

                    } catch (Exception e) {
                        NCaseUI.trace("PJRisClient", "process order - update order failed <" + hl7msg.getInstancePath()
                                + ">:" + e, 2);
                        try {
                            addEvent(rcv, seq, "ERROR_REPLACE",
                                    "Error - Replacement Order (Unknown) from HL7 message",
                                    oStatus,
                                    msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                    patdetails.getString("[0x0010][0x0010]", ""),
                                    patdetails.getString("[0x0010][0x0020]", ""),
                                    patdetails.getString("[0x0010][0x0030]", "0"),
                                    st,
                                    placer,
                                    msghdr.getString("[0x0020][0x0010]", "0"),
                                    "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                        } catch (MessageException e1) {
                            NCaseUI.trace("PJRisClient",
                                    "Unable to log error event for \"Replacement Order (Unknown)\" <"
                                            + hl7msg.getInstancePath() + ">", 2);
                        }

                        ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                                + "Update Failed[" + patientID + "," + placer + "]:" + e);
                        return ret;
                    }

                    // notification service -on success
                    if ("CONFIRMED".equals(oStatus)) {
                        String placerno = msghdr.getString("[0x0020][0x0010]");

                        if (placerno != null && placerno.length() > 0) checkForPlacerConfirmedEvent(patientID, placerno,
                                chl, filler2delete);
                    } else if ( oStatus.startsWith("CA") ||
                            "REJECTED".equals(oStatus)) {

                        String placerno = msghdr.getString("[0x0020][0x0010]");
                        if (placerno != null && placerno.length() > 0) checkForPlacerCancelEvent(patientID, placerno, chl,
                                filler2delete, msghdr.getString("[0x0038][0x0008]", "CAG0^Reason Not Specified"));
                    }
                }
            } else if (Hl7Dict.DISCONTINUE_ORDER.equals(hl7orc)) {
                // A discontinued order is stored with status DELETED. The event content carries
                // the reason, or "Reason Unspecified" when none is given.
                String oStatus = "DELETED";
                String reason = "Discontinue Order (HL7):" + msghdr.getString("[0x0032][0x4000]", "Reason Unspecified");
                try {
                    updateOrder(placer, calledae, // Dflt SAE
                            chl, // src AET
                            patientID, msghdr.getString("[0x0008][0x0020]", "0"),
                            msghdr.getString("[0x0008][0x0030]", "0"),
                            msghdr.getString("Referrer Code", ""),
                            msghdr.getString("[0x0040][0x2004]", "0"),
                            msghdr.getString("[0x0032][0x0032]", "0"),
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            msghdr.getString("[0x0040][0x1001]", ""),
                            st, // location
                            mgrin.getRemoteConnection(), // remote application
                            msghdr.getString("[0x0008][0x1048]", ""),
                            msghdr.getString("[0x0040][0x2008]", ""),
                            smd, // Modality
                            aet, sc, oStatus,
                            msghdr.getString("[0x0032][0x4000]", ""),
                            rendPhys,
                            null
                    );

                    addEvent(rcv, seq, "DELETE" + "," + hl7msg.getMessageClass(),
                            reason,
                            oStatus,
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            st,
                            placer,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } catch (Exception e) {
                    NCaseUI.trace("PJRisClient", "process order - discontinue order failed <"
                            + hl7msg.getInstancePath() + ">:"+ e, 2);
                    try {
                        addEvent(rcv, seq, "ERROR_DELETE",
                                reason,
                                oStatus,
                                msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                                patdetails.getString("[0x0010][0x0010]", ""),
                                patdetails.getString("[0x0010][0x0020]", ""),
                                patdetails.getString("[0x0010][0x0030]", "0"),
                                st,
                                placer,
                                msghdr.getString("[0x0020][0x0010]", "0"),
                                "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                    } catch (MessageException e1) {
                        NCaseUI.trace("PJRisClient",
                                "Unable to log error event for " + reason + " <" + hl7msg.getInstancePath() + ">",
                                2);
                    }

                    ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                            + "Discontinue Order Failed[" + patientID + "," + placer + "]:" + e);
                    return ret;
                }
            } else {
                // An unknown order control rejects the message and stops at this repeat. Orders
                // from earlier repeats remain stored.
                NCaseUI.trace("PJRisClient", "processOrder: unknown order control=" + hl7orc + " in message "
                        + hl7msg.getInstancePath(), 2);
                // log error event against this order/patient
                try {
                    addEvent(rcv, seq, "ERROR_UNORCON",
                            "Error - Unknown Order Control",
                            "ERROR",
                            msghdr.getString("[0x0008][0x1070]", "BROKER"), mgrin.getRemoteConnection(),
                            patdetails.getString("[0x0010][0x0010]", ""),
                            patdetails.getString("[0x0010][0x0020]", ""),
                            patdetails.getString("[0x0010][0x0030]", "0"),
                            st,
                            placer,
                            msghdr.getString("[0x0020][0x0010]", "0"),
                            "", "", "", chl, calledae, "" + hl7msg.getInstancePath());
                } catch (MessageException e) {
                    NCaseUI.trace("PJRisClient", "Unable to log error event for \"Unknown Order Control\" <"
                            + hl7msg.getInstancePath() + ">", 2);
                }

                ret = mgrin.getErrorResponse(hl7msg, "PJRisClient processOrder<" + chl + ">"
                        + "Unknown Order Control=" + hl7orc + "[" + patientID + "," + placer
                        + "]");
                return ret;

            }
        }
        // This is reached only when every ORC repeat was processed without an error response.
        return ret;
    }


    private void sendAppointmentLetters(String accNum, String installationPatID,
                                        String tokens, String outFolder, String siteCode, String callerAET,
                                        String callingAET) throws SQLException {

        java.sql.Connection con = openConnection();
        if (con == null) throw new SQLException("sendAppointmentLetters:No SQL Connection");

        java.sql.Statement st = con.createStatement();
        StringBuffer cmd = new StringBuffer(
                "SELECT OrderTable.StuDat,OrderTable.StuTim,OrderTable.AccNum,PatientLevel.PatNam,PatientLevel.PatAddr,PatientLevel.PatSex,PatientLevel.PatBirDat,OrderTable.ProcCode,OrderTable.SiteCode,OrderTable.StuInsUID,OrderTable.Modalities FROM PatientLevel,OrderTable " +
                        " WHERE PatientLevel.PatID='"
        );
        cmd.append(siteCode);
        cmd.append("' AND OrderTable.PatParent=PatientLevel.PatID ");
        cmd.append(" AND StuID='");
        cmd.append(accNum);
        cmd.append("' AND StuDat=");
        cmd.append(callerAET);
        cmd.append(" AND Status LIKE 'SC%'");
        ncase.util.Hdr h;
        java.util.Vector lstHdr = new java.util.Vector();
        try {
            java.sql.ResultSet rs;
            st.execute(cmd.toString());
            rs = st.getResultSet();
            while (rs.next()) {
                h = new Hdr();
                h.put("[0x0010][0x0020]", siteCode);
                h.put("[0x0020][0x0010]", accNum);
                h.put("[0x0008][0x0020]", rs.getString(1));
                h.put("[0x0008][0x0030]", rs.getString(2));
                h.put("[0x0008][0x0050]", rs.getString(3));
                h.put("[0x0010][0x0010]", rs.getString(4));
                h.put("[0x0010][0x1040]", rs.getString(5));
                h.put("[0x0010][0x0040]", rs.getString(6));
                h.put("[0x0010][0x0030]", rs.getString(7));
                h.put("[0x0032][0x1060]", getNameOfProcedure(rs.getString(8)));
                SiteInfo siteInf = getSiteInfo(rs.getString(9));
                if (siteInf != null) {
                    h.put("[0x0008][0x0080]", siteInf.name);
                } else {
                    h.put("[0x0008][0x0080]", NCaseUI.getLocalInstitutionName());
                }
                h.put("[0x0020][0x000d]", rs.getString(10));
                h.put("[0x0008][0x0060]", rs.getString(11));
                lstHdr.addElement(h);
            }
            rs.close();
            st.close();
        } catch (java.sql.SQLException ex) {
            try {
                st.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
            throw ex;
        }

        try {
            con.close();
        } catch (Exception e) {
        }
        if (lstHdr.size() < 1) {
            return;
        }

        try {
            for (int x = 0; x < lstHdr.size(); x++) {
                h = (ncase.util.Hdr) lstHdr.elementAt(x);
                LetterCreator lc = new LetterCreator(h);
                lc.setContext("Appointment Letter");
                lc.setRefNumber(h.getString("[0x0008][0x0050]", ""));
                lc.setLetterID(h.getString("[0x0020][0x0010]", DicomDict.uniqueAccessionNumber()));
                if (madeLetterBefore) {
                    BackgroundLetterCreator bgLetter = new BackgroundLetterCreator(this, lc, outFolder, tokens, true);
                    bgLetter.start();
                } else {
                    try {
                        BackgroundLetterCreator bgLetter = new BackgroundLetterCreator(this, lc, outFolder, tokens, false);
                        bgLetter.start();
                        // ==== Wait for init to complete
                        while (bgLetter.isPrinting()) {
                            try {
                                Thread.sleep(250);
                            } catch (Exception ex) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    madeLetterBefore = true;
                    BackgroundLetterCreator bgLetter = new BackgroundLetterCreator(this, lc, outFolder, tokens, true);
                    bgLetter.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reschedules all orders of a study group.
     */
    private void rescheduleOrderGroup(String siteCode, String accNum, String patID, String callingAET,
                                      String installationPatID, String sFrom, String sTo, String moveAET,
                                      String callerAET, String calledAET)
            throws ncase.hl7.Hl7Exception, java.sql.SQLException {
        java.sql.Connection con = openConnection();
        if (con == null) {
            throw new SQLException("rescheduleOrderGroup:No SQL Connection");
        }

        StringBuffer cmd;
        java.sql.Statement st;

        // Check for GENERIC scheduled by IGNORING update.
        st = con.createStatement();
        cmd = new StringBuffer("UPDATE OrderTable SET StuDat=");
        cmd.append(sFrom);
        cmd.append(",StuTim=");
        cmd.append(sTo);
        cmd.append(",SiteCode='");
        cmd.append(callerAET);
        cmd.append("',ExtRefNum='");
        cmd.append(calledAET);
        cmd.append("' WHERE AccNum='");
        cmd.append(accNum);
        cmd.append("' AND StuID='");
        cmd.append(siteCode);
        cmd.append("' AND PatParent='");
        cmd.append(installationPatID);
        cmd.append("' AND (Status='WAITING' OR Status='CONFIRMED')");
        int nIgnored = st.executeUpdate(cmd.toString());
        if (nIgnored != 1) {
            try {
                st.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
            throw new Hl7Exception("rescheduleOrderGroup[" + siteCode + "/" + accNum + "]: " + "No valid generic ( Check not Cancelled! )");
        }
        try {
            st.close();
        } catch (Exception ex) {
        }

        // Check orders for update
        Vector vOrders = new Vector();
        java.sql.Statement stFind = con.createStatement();
        cmd = new StringBuffer("SELECT StuDat,StuTim,AccNum,Status FROM OrderTable WHERE StuID='");
        cmd.append(siteCode);
        cmd.append("' AND PatParent='");
        cmd.append(installationPatID);
        cmd.append("'");
        if (stFind.execute(cmd.toString())) {
            java.sql.ResultSet rs = stFind.getResultSet();
            rs.getMetaData();
            while (rs.next()) {
                if (accNum.equals(rs.getString(3))) {
                    continue;
                }
                String sOrder[] = new String[4];
                sOrder[0] = rs.getString(1);
                sOrder[1] = rs.getString(2);
                sOrder[2] = rs.getString(3);
                sOrder[3] = rs.getString(4);
                vOrders.addElement(sOrder);
            }
            try {
                rs.close();
            } catch (Exception ex) {
            }
        }

        // Cleanup ALL OBJECTS
        try {
            stFind.close();
        } catch (Exception ex) {
        }
        if (vOrders.size() < 1) {
            try {
                con.close();
            } catch (Exception ex) {
            }
            return;
        }

        // === Determine status of all orders
        int nSched = 0;
        int nPend = 0;
        int nArr = 0;
        long earliestScheduled = 0;
        for (int x = 0; x < vOrders.size(); x++) {
            String sOrder[] = (String[]) vOrders.elementAt(x);
            String sStat = sOrder[3];
            if ("SCHEDULED&STARTED".equals(sStat)) {
                try {
                    con.close();
                } catch (Exception ex) {
                }
                throw new Hl7Exception("rescheduleOrderGroup[" + siteCode + "/" + accNum + "]: " + "Order already started");
            }
            if ("SCHEDULED&ARRIVED".equals(sStat)) {
                if (!ncase.util.DateUtil.today().equals(sFrom)) {
                    try {
                        con.close();
                    } catch (Exception ex) {
                    }
                    throw new Hl7Exception("rescheduleOrderGroup[" + siteCode + "/" + accNum + "]: " + "Patient has Arrived & its NOT Today!");
                }
                // Determine earliest scheduled time
                long l = ncase.util.DateUtil.convertDicomDateToSystemTime(sOrder[0], sOrder[1]);
                if (l > 0) {
                    if (earliestScheduled == 0 || l < earliestScheduled) {
                        earliestScheduled = l;
                    }
                }
                nArr++;
            } else {
                if ("UNCONFIRMED".equals(sStat)) {
                    nArr++; // Treated like arrived
                } else {
                    if ("FINISHED".equals(sStat) || "COMPLETED".equals(sStat) || "CM".equals(sStat)) {
                        try {
                            con.close();
                        } catch (Exception ex) {
                        }
                        throw new Hl7Exception("rescheduleOrderGroup[" + siteCode + "/" + accNum + "]: " + "Order already completed");
                    } else {
                        if (sStat.startsWith("SC")) {
                            // Determine earliest scheduled time
                            long l = ncase.util.DateUtil.convertDicomDateToSystemTime(sOrder[0], sOrder[1]);
                            if (l > 0) {
                                if (earliestScheduled == 0 || l < earliestScheduled) {
                                    earliestScheduled = l;
                                }
                            }
                            nSched++;
                        } else {
                            nPend++;
                        }
                    }
                }
            }
        }

        // ==== Simple logic: if more than one other order is scheduled, shift each by its offset from the earliest one.
        if (nSched > 1 && earliestScheduled > 0) {
            long lNewDate = ncase.util.DateUtil.convertDicomDateToSystemTime(sFrom, sTo);
            for (int x = 0; x < vOrders.size(); x++) {
                String sOrder[] = (String[]) vOrders.elementAt(x);
                String sStat = sOrder[3];
                if (sStat.startsWith("SC")) {

                    String sDate = sFrom;
                    String sTime = sTo;
                    if (earliestScheduled > 0) {
                        try {
                            if (Integer.parseInt(sOrder[0]) > 0) {
                                long lOrderDate = ncase.util.DateUtil.convertDicomDateToSystemTime(sOrder[0], sOrder[1]);
                                if (lOrderDate > earliestScheduled) {
                                    lOrderDate -= earliestScheduled;
                                    if (lOrderDate > 0) {
                                        // Calculate offset
                                        // Earliest scheduled is the reference time compared to reference time received
                                        Date d = new Date(lNewDate + lOrderDate);
                                        sDate = NCaseUI.getNormalizedDate(d);
                                        sTime = NCaseUI.getNormalizedTime(d);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            NCaseUI.trace("PJRisClient", "rescheduleOrderGroup:found bad scheduled date=" + sOrder[0] + " for Acc=" + sOrder[2], 3);
                        }
                    }

                    cmd = new StringBuffer("UPDATE OrderTable SET StuDat=");
                    cmd.append(sDate);
                    cmd.append(",StuTim=");
                    cmd.append(sTime);
                    cmd.append(",SiteCode='");
                    cmd.append(callerAET);
                    cmd.append("'");
                    cmd.append(",ExtRefNum='");
                    cmd.append(calledAET);
                    cmd.append("'");
                } else {
                    if ("PENDING".equals(sStat)) {
                        cmd = new StringBuffer("UPDATE OrderTable SET StuDat=");
                        cmd.append(sFrom);
                        cmd.append(",StuTim=");
                        cmd.append(sTo);
                        cmd.append(",Status='SCHEDULED',SiteCode='");
                        cmd.append(callerAET);
                        cmd.append("'");
                        cmd.append(",ExtRefNum='");
                        cmd.append(calledAET);
                        cmd.append("'");
                    } else {
                        // UN-Confirmed
                        cmd = new StringBuffer("UPDATE OrderTable SET StuDat=");
                        cmd.append(sFrom);
                        cmd.append(",StuTim=");
                        cmd.append(sTo);
                        cmd.append(",SiteCode='");
                        cmd.append(callerAET);
                        cmd.append("'");
                        cmd.append(",ExtRefNum='");
                        cmd.append(calledAET);
                        cmd.append("'");
                    }
                }
                cmd.append(" WHERE StuID='");
                cmd.append(siteCode);
                cmd.append("' AND AccNum='");
                cmd.append(sOrder[2]);
                cmd.append("' AND PatParent='");
                cmd.append(installationPatID);
                cmd.append("'");

                Statement stUpdate = con.createStatement();
                stUpdate.executeUpdate(cmd.toString());
                try {
                    stUpdate.close();
                } catch (Exception ex) {
                }
            }
            // ==== END SIMPLE LOGIC
        } else {

            // Logic: Update ALL and all scheduled to explicit period.
            cmd = new StringBuffer("UPDATE OrderTable SET StuDat=");
            cmd.append(sFrom);
            cmd.append(",StuTim=");
            cmd.append(sTo);
            cmd.append(",SiteCode='");
            cmd.append(callerAET);
            cmd.append("',ExtRefNum='");
            cmd.append(calledAET);
            cmd.append("' WHERE StuID='");
            cmd.append(siteCode);
            cmd.append("' AND PatParent='");
            cmd.append(installationPatID);
            cmd.append("'");

            // begin update items
            Statement stUpdate = con.createStatement();
            stUpdate.executeUpdate(cmd.toString());
            try {
                stUpdate.close();
            } catch (Exception ex) {
            }

            // Pending orders become scheduled
            if (nPend > 0) {
                cmd = new StringBuffer("UPDATE OrderTable SET Status='SCHEDULED',SiteCode='");
                cmd.append(callerAET);
                cmd.append("',ExtRefNum='");
                cmd.append(calledAET);
                cmd.append("' WHERE StuID='");
                cmd.append(siteCode);
                cmd.append("' AND PatParent='");
                cmd.append(installationPatID);
                cmd.append("'");
                cmd.append(" AND Status='PENDING'");
                Statement stUpdate2 = con.createStatement();
                stUpdate2.executeUpdate(cmd.toString());
                try {
                    stUpdate2.close();
                } catch (Exception ex) {
                }
            }
        }

        // Also update StudyLevel, if any
        if (NCaseUI.getBoolean("ris.ordersupdatestudies", true)) {
            java.sql.Statement stFindUp = con.createStatement();
            System.out.println("PJRisClient rescheduleOrderGroup update studies " + installationPatID + "," + siteCode);
            int nStudyUp = 0;
            cmd = new StringBuffer("SELECT StuDat,StuTim,AccNum,Status FROM OrderTable WHERE StuID='");
            cmd.append(siteCode);
            cmd.append("' AND PatParent='");
            cmd.append(installationPatID);
            cmd.append("'");
            if (stFindUp.execute(cmd.toString())) {
                java.sql.ResultSet rsUp = stFindUp.getResultSet();
                while (rsUp.next()) {
                    String sOrderStat = rsUp.getString(4);
                    if ("WAITING".equals(sOrderStat) || "CONFIRMED".equals(sOrderStat)) {
                        System.out.println("PJRisClient rescheduleOrderGroup skip generic");
                        continue;
                    }

                    Statement stT = con.createStatement();
                    cmd = new StringBuffer("UPDATE Studylevel SET StuDat=");
                    cmd.append(rsUp.getString(1));
                    cmd.append(",");
                    cmd.append("StuTim=");
                    cmd.append(rsUp.getString(2));
                    cmd.append(" WHERE PatParent='");
                    cmd.append(installationPatID);
                    cmd.append("'");
                    cmd.append(" AND AccNum='");
                    cmd.append(rsUp.getString(3));
                    cmd.append("' AND StuID='");
                    cmd.append(siteCode);
                    cmd.append("'");
                    nStudyUp += stT.executeUpdate(cmd.toString());
                    try {
                        stT.close();
                    } catch (Exception ex) {
                    }
                }

                try {
                    rsUp.close();
                } catch (Exception ex) {
                }
            }
            System.out.println("PJRisClient rescheduleOrderGroup changed " + nStudyUp + " study level instances");
            try {
                stFindUp.close();
            } catch (Exception ex) {
            }

            //  ** update dicom files
            if (nStudyUp > 0 && NCaseUI.getBoolean("ris.ordersupdatestudydata", true)) {
                try {
                    DicomCacheService dcs = new DicomCacheService();
                    int nUpdated = dcs.updateStudiesForPlacer(installationPatID, siteCode);
                    System.out.println("PJRisClient rescheduleOrderGroup changed " + nUpdated + " DICOM Objects");
                    dcs.dispose();
                } catch (Exception ex) {
                    NCaseUI.trace("PJRisClient", "rescheduleOrderGroup: Files not updated:" + ex, 2);
                }
            }
        }

        try {
            con.close();
        } catch (Exception e) {
        }
    }

    /**
     * Method MAY throw errors
     */
    private void cancelOrderGroup(String siteCode, String callerAET, String calledAET, String callingAET,
                                  String PatID, String StudyDate, String StudyTime, String AccNum)
            throws ncase.hl7.Hl7Exception, java.sql.SQLException {
        java.sql.Connection con = openConnection();
        if (con == null) {
            throw new SQLException("CancelOrderGroup:No SQL Connection");
        }

        StringBuffer cmd;
        java.sql.Statement st;

        st = con.createStatement();
        cmd = new StringBuffer("UPDATE OrderTable SET Status='CANCELLED' WHERE StuID='");
        cmd.append(siteCode);
        cmd.append("' AND PatParent='");
        cmd.append(PatID);
        cmd.append("'");

        st.executeUpdate(cmd.toString());
        try {
            st.close();
        } catch (Exception ex) {
        }
        try {
            con.close();
        } catch (Exception e2) {
        }
    }

    /**
     * Cancel order
     */
    public void cancelOrderGroup(String patID, String accessionNumber, Hdr d, String holdReason) throws Exception {
        cancelOrderGroup(accessionNumber, "", "", "", patID, "", "", "");
    }


    //process an HL7 report message: check patient, service and order details,
    //then save the observations of each order as a structured report
    public Hl7Message addReport(Object oParent, Hl7Message oHl7) throws Hl7Exception {
        // The caller must be an Hl7ServiceManager, since its responses and remote connection are
        // used throughout.
        Hl7ServiceManager oMan = (Hl7ServiceManager) oParent;
        // The OK reply is prepared up front and returned only when every order has gone through
        // without an error return.
        Hl7Message oResp = oMan.getProcessOkResponse(oHl7);
        boolean bTakeAction = NCaseUI.getBoolean("ris.process.oru",true);

        String callingAE = oHl7.getCallingAE();
        String facApp = "RIS.REPORTS";

        //date
        String strDate = oHl7.getString("MSH", 7);
        String strTime = "0";
        // MSH-7 is split after its first 8 characters. The date keeps those 8, and the time takes
        // the rest, so a 14-character stamp gives a 6-character time. A value of 8 characters or
        // fewer leaves the time as "0".
        if (strDate.length() > 8) {
            strTime = strDate.substring(8);
            strDate = strDate.substring(0, 8);
        }

        String patientId = getPatientId(oHl7);

        if (patientId.length() == 0) {
            NCaseUI.trace("PJRisClient", "add report with no Patient ID <"+oHl7.getInstancePath()+">", 2);
            return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">No Patient ID");
        }

        //add patient if necessary
        Hdr oPatDets = getPatientDetails(oHl7);

        try {
            // Patient states are -1 unknown, 0 identical, 1 conflicting (rejected) and 2 different
            // but amendable. Any other value passes through without action.
            int nPatState = checkPatientConflict(oPatDets);

            // If adding is permitted but ris.process.oru is false, the patient is not added, and
            // processing continues so the message can still be validated.
            if (nPatState == -1) {
                //add patient if permitted to.
                if (getTakeAction("reportaddp", oHl7.getCallingFacApp(), facApp, oHl7.getMessageClass())) {
                    //add a report can still be parsed if patient is undefined
                    if (bTakeAction) {
                        addPatient(oMan, oHl7, true);

                        //now record an event
                        addEvent(strDate, strTime, "NEWP,"+oHl7.getMessageClass(),
                                "Add Report (Patient Unknown) from HL7 message", "NEWP",
                                oPatDets.getString("[0x0008][0x1070]","BROKER") ,
                                oMan.getRemoteConnection(), //hl7 connection
                                oPatDets.getString("[0x0010][0x0010]", ""), //patient name as recorded in HL7
                                oPatDets.getString("[0x0010][0x0020]", ""), //patient id as recorded in HL7
                                oPatDets.getString("[0x0010][0x0030]", "0"), //patient dob as recorded in HL7
                                "", "", "", "", "", "",
                                callingAE, facApp, oHl7.getInstancePath() + "");
                    }
                } else {
                    //log
                    NCaseUI.trace("PJRisClient", "add report for unregistered Patient ID <"+oHl7.getInstancePath()+">", 2);
                    return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Patient Not Registered[" + patientId + "]");
                }
            } else if (nPatState == 0) {
                //OK patient matches existing details
            } else if (nPatState == 1) {
                //conflict in patient details
                NCaseUI.trace("PJRisClient", "addReport for conflicting Patient ID <"+oHl7.getInstancePath()+">", 2);

                //give more details in response message if allowed
                if (NCaseUI.getBoolean("HL7.detailedConflictResponse[" + callingAE + "]", false)) {
                    String details = getConflictDetails(oPatDets);
                    return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">" + " Patient Does not match our details[" + patientId + "]\n" + details);
                } else {
                    // Conflict details are only echoed back to callers enabled per calling AE,
                    // since the detailed reply exposes our stored details.
                    return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Patient Does not match our details[" + patientId + "]");
                }
            } else if (nPatState == 2) {
                //allow patient to be modified if configured to do so
                if (getTakeAction("reportammendp", oHl7.getCallingFacApp(), facApp, oHl7.getMessageClass())) {
                    if (bTakeAction) {
                        updatePatient(oMan, oHl7);
                    }
                } else {
                    //no change permitted !!!
                    System.out.println("PJRisClient (report) patient " + patientId + " has different details");
                }
            }
        } catch (Exception oError) {
            //log a warning and reject the message
            NCaseUI.trace("PJRisClient", "add report - no check possible for Patient ID[" + patientId + "] <"+oHl7.getInstancePath()+">:" + oError, 2);
            return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Patient Identity could not be checked[" + patientId + "]:" + oError);
        }

        //maybe enforce site code
        if (NCaseUI.getBoolean("RIS.RejectIfMissingSiteCode", false)) {
            String strCode = oHl7.getString("PV1", 3);
            // An empty or absent PV1-3 rejects the message, but only when
            // RIS.RejectIfMissingSiteCode is set.
            if ("".equals(strCode) || strCode == null) {
                //log
                NCaseUI.trace("PJRisClient", "add report with no Site Code <"+oHl7.getInstancePath()+">", 2);
                return oMan.getErrorResponse(oHl7, "Report message contains no site code (PV1-3)");
            }
        }

        //check vital components exist
        if (!oHl7.containsSegment("OBR")) {
            //log
            NCaseUI.trace("PJRisClient", "add report with no OBR <"+oHl7.getInstancePath()+">", 2);
            return oMan.getErrorResponse(oHl7, "Report message contains no exam details (OBR)");
        }
        if (!oHl7.containsSegment("OBX")) {
            //log
            NCaseUI.trace("PJRisClient", "add report with no OBX <"+oHl7.getInstancePath()+">", 2);
            return oMan.getErrorResponse(oHl7, "Report message contains no observation (OBX)");
        }


        int nOrdCount = oHl7.getSegmentRepeatCount("OBR");
        //batch of exam details ?
        int nBaseObsNum = 0;
        // Batches are only traced when they will actually be processed.
        if (nOrdCount > 1 && bTakeAction) {
            NCaseUI.trace("PJRisClient", "processReport - found Batch of " + nOrdCount + " in + "+oHl7.getInstancePath(), 99);
        }

        // When ris.process.oru is false, the message is still fully validated (patient, site code,
        // OBR and OBX) and acknowledged as OK, but no order, service or report is written. Patient
        // handling above also skips its writes in this mode.
        if (!bTakeAction) {
            return oResp;
        }

        // Each OBR is handled as its own order. An error return partway through a batch leaves the
        // orders already processed in place, because earlier iterations have already saved.
        for (int nOrdNum = 0; nOrdNum < nOrdCount; nOrdNum++) {

            String notes = "";
            // The order number passed to addOrder and updateOrder is always empty here.
            String strOrdNum = "";

            //identify Service applicable to all Observation in this Order
            String strService = oHl7.getComponent(nOrdNum, "OBR", 24, 0, 0);
            String strEntityId = oHl7.getComponent(nOrdNum, "OBR", 24, 0, 1);
            String modality = getServiceModalities(strService);

            // The service check runs only when OBR-24 carries an entity id. Otherwise notes stays
            // empty and strEntityId is passed on blank.
            if (strEntityId.trim().length() > 0) {
                int nServState = checkEntityConflict(strEntityId, getTargetDescription(strEntityId), getTargetLocation(strEntityId), getTargetOrg(strEntityId),
                    getTargetAES(strEntityId), modality);

                // Failing to register a new service is only logged, so the report is still stored
                // against the order.
                if (nServState == -1) {
                    try {
                        addEntity("HL7ServiceID", strEntityId, getTargetDescription(strEntityId), getTargetOrg(strEntityId), "", getTargetAES(strEntityId),
                            modality);

                        //write to application log
                        addEvent(strDate, strTime, "NEWS,"+oHl7.getMessageClass(),
                                "Add Report (Service Unknown) in HL7 message[" + strEntityId + "]",
                                "NEWS=" + strEntityId + "/" + strService,
                                oPatDets.getString("[0x0008][0x1070]","BROKER") ,
                                oMan.getRemoteConnection(), //hl7 connection
                                oPatDets.getString("[0x0010][0x0010]", ""), //patient name as recorded in HL7
                                oPatDets.getString("[0x0010][0x0020]", ""), //patient id as recorded in HL7
                                oPatDets.getString("[0x0010][0x0030]", "0"), //patient dob as recorded in HL7
                                "", "", "", "", "", "",
                                callingAE, facApp, oHl7.getInstancePath() + "");
                    } catch (Exception oError) {
                        //log warning message
                        NCaseUI.trace("PJRisClient", "addReport - new service identity " + strEntityId + " Modalities=" + modality + " Could not be added:" + oError, 2);
                    }
                } else if (nServState == 0) {
                    //OK service matches existing details
                } else if (nServState == 1) {
                    //conflict in service details - just log it
                    NCaseUI.trace("PJRisClient", "addReport - change of service identity " + strEntityId + " with Modalities=" + modality, 3);

                } else {
                    NCaseUI.trace("PJRisClient", "addReport - service identity " + strEntityId + " with Modalities=" + modality + " now has associated data", 99);
                }

                //requesting service of the entity
                Hdr oEntDets = getEntityDetails(strEntityId);
                notes = oEntDets.getString("[0x0032][0x1021]", "");
            }

            Hdr oObrDets = null;
            //process the OBR to pick up key info
            try {
                // A parse failure of this OBR aborts the rest of the batch with an error reply.
                oObrDets = parseObservationRequest(nOrdNum, oHl7, "");
            } catch (Exception oError) {
                //log warning message
                NCaseUI.trace("PJRisClient", "add report Failed: " + oError + " <"+oHl7.getInstancePath()+">", 2);
                return oMan.getErrorResponse(oHl7, "Report message parse Error=" + oError);
            }

            String accessionNum = oObrDets.getString("[0x0008][0x0050]", "");

            // Order states mirror the patient ones: -1 unknown (added as REPORTED), 0 identical, 1
            // conflicting, and anything else differing. The last two are updated only when
            // reportammendo is permitted.
            int nState = checkOrderConflict(oObrDets);

            //process the order information for issues
            if (nState == -1) {
                //unknown order - add it
                NCaseUI.trace("PJRisClient", "Add Report - Order=" + accessionNum + " is Unknown <"+oHl7.getInstancePath()+">", 3);
                try {

                    addOrder(accessionNum, facApp, callingAE, patientId,
                            oObrDets.getString("[0x0008][0x0020]", "0"),
                            oObrDets.getString("[0x0008][0x0030]", "0"),
                            oObrDets.getString("Referrer Code", ""),
                            oObrDets.getString("[0x0040][0x2004]", "0"),
                            oObrDets.getString("[0x0032][0x0032]", "0"),
                            oObrDets.getString("[0x0020][0x0010]", "0"),
                            oObrDets.getString("[0x0040][0x1001]", ""),
                            oObrDets.getString("[0x0008][0x0080]", ""),
                            oMan.getRemoteConnection(),
                            oObrDets.getString("[0x0008][0x1048]", ""),
                            oObrDets.getString("[0x0040][0x2008]", ""),
                            modality,
                            notes,
                            strEntityId,
                            "REPORTED",
                            oObrDets.getString("[0x0032][0x4000]", ""),
                            strOrdNum);

                    //write to application log
                    addEvent(strDate, strTime, "RR,"+oHl7.getMessageClass(),
                            "Referenced Order from HL7 report message",
                            oObrDets.getString("[0x0032][0x000a]", "REPORTED"),
                            oObrDets.getString("[0x0008][0x1070]", "BROKER"),
                            oMan.getRemoteConnection(), //connection
                            oPatDets.getString("[0x0010][0x0010]", ""), //patient name as recorded in HL7
                            oPatDets.getString("[0x0010][0x0020]", ""), //patient id as recorded in HL7
                            oPatDets.getString("[0x0010][0x0030]", "0"), //patient dob as recorded in HL7
                            oObrDets.getString("[0x0008][0x0080]", ""),
                            accessionNum,
                            oObrDets.getString("[0x0020][0x0010]", "0"),
                            "", "", "",
                            callingAE, facApp, oHl7.getInstancePath() + "");

                } catch (Exception oError) {
                    //log
                    NCaseUI.trace("PJRisClient", "add report - add order failed <"+oHl7.getInstancePath()+">:" + oError, 2);
                    return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">add order[" + patientId + "," + accessionNum + "]:" + oError);
                }
            } else if (nState == 0) {
                //OK order has identical details
            } else {
                //record exists but needs changing ?
                if (nState == 1) {
                    NCaseUI.trace("PJRisClient", "add report - Conflicting order details <"+oHl7.getInstancePath()+">", 2);

                    //allow exam to be modified ?
                    if (getTakeAction("reportammendo", oHl7.getCallingFacApp(), facApp, oHl7.getMessageClass())) {
                        try {
                            updateOrder(accessionNum, facApp, callingAE,
                                    patientId,
                                    oObrDets.getString("[0x0008][0x0020]", "0"),
                                    oObrDets.getString("[0x0008][0x0030]", "0"),
                                    oObrDets.getString("Referrer Code", ""),
                                    oObrDets.getString("[0x0040][0x2004]", "0"),
                                    oObrDets.getString("[0x0032][0x0032]", "0"),
                                    oObrDets.getString("[0x0020][0x0010]", "0"),
                                    oObrDets.getString("[0x0040][0x1001]", ""),
                                    oObrDets.getString("[0x0008][0x0080]", ""),
                                    oMan.getRemoteConnection(),
                                    oObrDets.getString("[0x0008][0x1048]", ""),
                                    oObrDets.getString("[0x0040][0x2008]", ""),
                                    modality,
                                    notes,
                                    strEntityId,
                                    "REPORTED",
                                    oObrDets.getString("[0x0032][0x4000]", ""),
                                    strOrdNum, null);

                            addEvent(strDate, strTime, "XO,"+oHl7.getMessageClass(),
                                    "Replace Referenced Order in HL7 report message",
                                    oObrDets.getString("[0x0032][0x000a]", "REPORTED"),
                                    oObrDets.getString("[0x0008][0x1070]", "BROKER"),
                                    oMan.getRemoteConnection(), //connection
                                    oPatDets.getString("[0x0010][0x0010]", ""), //patient name as recorded in HL7
                                    oPatDets.getString("[0x0010][0x0020]", ""), //patient id as recorded in HL7
                                    oPatDets.getString("[0x0010][0x0030]", "0"), //patient dob as recorded in HL7
                                    oObrDets.getString("[0x0008][0x0080]", ""),
                                    accessionNum,
                                    oObrDets.getString("[0x0020][0x0010]", "0"),
                                    "", "", "",
                                    callingAE, facApp, oHl7.getInstancePath() + "");
                        } catch (Exception oError) {
                            //log
                            NCaseUI.trace("PJRisClient", "add report - Replace order details failed:" + oError + " <"+oHl7.getInstancePath()+">", 2);
                            return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Replace exam details[" + patientId + "," + accessionNum + "] Failed:" + oError);
                        }
                    } else {
                        // When amendment is not permitted, only the status is moved to REPORTED. A
                        // failure here is logged and the report is still saved.
                        try {
                            //at least change the status to "REPORTED" so as to make a start on this thing
                            setOrderStatus(accessionNum, facApp, callingAE,
                                    "REPORTED");
                        } catch (Exception oError) {
                            //log
                            NCaseUI.trace("PJRisClient", "add report - Update order status failed:" + oError + " <"+oHl7.getInstancePath()+">", 2);

                        }
                    }
                } else {
                    //just allow to be modified if permitted
                    if (getTakeAction("reportammendo", oHl7.getCallingFacApp(), facApp, oHl7.getMessageClass())) {
                        try {
                            updateOrder(accessionNum, facApp, callingAE,
                                    patientId,
                                    oObrDets.getString("[0x0008][0x0020]", "0"),
                                    oObrDets.getString("[0x0008][0x0030]", "0"),
                                    oObrDets.getString("Referrer Code", ""),
                                    oObrDets.getString("[0x0040][0x2004]", "0"),
                                    oObrDets.getString("[0x0032][0x0032]", "0"),
                                    oObrDets.getString("[0x0020][0x0010]", "0"),
                                    oObrDets.getString("[0x0040][0x1001]", ""),
                                    oObrDets.getString("[0x0008][0x0080]", ""),
                                    oMan.getRemoteConnection(),
                                    oObrDets.getString("[0x0008][0x1048]", ""),
                                    oObrDets.getString("[0x0040][0x2008]", ""),
                                    modality,
                                    notes,
                                    strEntityId,
                                    "REPORTED",
                                    oObrDets.getString("[0x0032][0x4000]", ""),
                                    strOrdNum, null);

                            addEvent(strDate, strTime, "RO,"+oHl7.getMessageClass(),
                                    "Change Referenced Order in HL7 report message",
                                    oObrDets.getString("[0x0032][0x000a]", "REPORTED"),
                                    oObrDets.getString("[0x0008][0x1070]", "BROKER"),
                                    oMan.getRemoteConnection(), //connection
                                    oPatDets.getString("[0x0010][0x0010]", ""), //patient name as recorded in HL7
                                    oPatDets.getString("[0x0010][0x0020]", ""), //patient id as recorded in HL7
                                    oPatDets.getString("[0x0010][0x0030]", "0"), //patient dob as recorded in HL7
                                    oObrDets.getString("[0x0008][0x0080]", ""),
                                    accessionNum,
                                    oObrDets.getString("[0x0020][0x0010]", "0"),
                                    "", "", "",
                                    callingAE, facApp, oHl7.getInstancePath() + "");
                        } catch (Exception oError) {
                            //log
                            NCaseUI.trace("PJRisClient", "add report - Change order details failed:" + oError + " <"+oHl7.getInstancePath()+">", 2);
                            return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Change exam details[" + patientId + "," + accessionNum + "] Failed:" + oError);
                        }
                    } else {
                        try {
                            //at least change the status to "REPORTED" so as to make a start on this thing
                            setOrderStatus(accessionNum, facApp, callingAE,
                                    "REPORTED");

                        } catch (Exception oError) {
                            //log
                            NCaseUI.trace("PJRisClient", "add report - Update order status failed:" + oError + " <"+oHl7.getInstancePath()+">", 2);
                        }
                    }
                }
            }

            //find the studies for this accession number
            String studyUids[] = listStudiesWithAccessionNum(patientId, accessionNum);
            // Studies are looked up in order: images with this accession, then orders with it,
            // then a generated UID built from patient id and accession. That way a report always
            // has a study to attach to.
            if (studyUids == null || studyUids.length < 1) {
                NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - No Images for <"+oHl7.getInstancePath()+"> Acc=" + accessionNum, 3);
                //fall back to orders with this accession number
                studyUids = listOrdersWithAccessionNum(patientId, accessionNum);
                if (studyUids == null || studyUids.length < 1) {
                    NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - No study for <"+oHl7.getInstancePath()+"> Acc=" + accessionNum, 3);
                    //create a report - but pick a uid for it
                    studyUids = new String[1];
                    studyUids[0] = DicomDict.uniqueInstanceID(patientId + "+" + accessionNum);
                }
            } else if (studyUids.length > 5) {
                NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - Too Many studies for <"+oHl7.getInstancePath()+"> Acc=" + accessionNum + " study count=" + studyUids.length, 3);
                //create a report - but pick a uid for it
                studyUids = new String[1];
                studyUids[0] = DicomDict.uniqueInstanceID(patientId + "+" + accessionNum);
            }

            int nReportCount = oHl7.getObservationSegmentCount(nOrdNum, "OBX");

            //copy useful info from order
            oPatDets.copy(oObrDets);
            BasicStructuredReport oReport = new BasicStructuredReport(oPatDets);
            oReport.put("[0x0008][0x0070]", "Pukka-J");
            oReport.put("[0x0018][0x1020]", NCaseUI.getVersion());
            String strDescription = NCaseUI.getTranslation("Structured Report");

            // With exactly one observation, its OBX-3 text becomes the series description. Several
            // observations keep the translated generic title.
            if (nReportCount == 1) { //use the observation name as description if only one report
                String strCode = oHl7.getComponent(0, "OBX", 3, 0, 1);
                if (strCode.trim().length() > 0) {
                    strDescription = strCode;
                }
            }
            oReport.put("[0x0008][0x103e]", strDescription);

            String strBodyPart = "";

            // A body part is only looked up when there is a single observation. An unmapped
            // procedure leaves it empty and is traced.
            if (nReportCount == 1) {
                String sProc = oHl7.getComponent(0, "OBX", 3, 0, 0);
                if (sProc.trim().length() > 0) {
                    strBodyPart = getBodyPartForProcedure(sProc);
                    if (strBodyPart == null || strBodyPart.trim().length() < 1) {
                        strBodyPart = "";
                        NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - No bodypart for " + sProc + " <"+oHl7.getInstancePath()+"> Acc=" + accessionNum, 3);
                    }
                }
            }
            oReport.put("[0x0018][0x0015]", strBodyPart);

            //Institution Name lookup
            String sLocation = oObrDets.getString("[0x0032][0x1020]");
            if (sLocation.length() > 0) {
                NCaseUI.trace("PJRisClient", "addReport no institution lookup for <" + sLocation + "> in "+oHl7.getInstancePath(), 3);
            }

            // The institution name and address always come from local settings. The order's
            // location is only traced, not looked up.
            String sInstName = NCaseUI.getLocalInstitutionName(); //local default
            oReport.put("[0x0008][0x0080]", sInstName);
            oReport.put("[0x0008][0x0081]", NCaseUI.getLocalInstitutionAddress());
            oReport.setReporter(oObrDets.getString("[0x0008][0x1060]"),
                    sInstName);
            oReport.put("[0x4008][0x010a]", oObrDets.getString("[0x4008][0x010a]", ""));

            // If no value was supplied, the patient id is stored as the NHS number, but only if it
            // passes NHSNumber validation. This applies in GB or when nhs.number.mandatory is set.
            if (oPatDets.getString("[0x0010][0x1000]", "").trim().length() < 1)  {
                if (NCaseUI.isGB() || NCaseUI.getBoolean("nhs.number.mandatory")) {
                    //use the patient id as NHS number if it validates as one
                    String strNHS = oPatDets.getString("[0x0010][0x0020]", "");
                    try {
                        new NHSNumber(strNHS);
                        oReport.put("[0x0010][0x1000]", strNHS);
                    } catch (Exception oError) {
                        //not an NHS number - do not store it
                    }
                }
            }

            NCaseUI.trace("PJRisClient", "addReport no Referrer lookup for <" + accessionNum + "> in "+oHl7.getInstancePath(), 3);

            oReport.put("[0x300e][0x0002]", oObrDets.getString("[0x0038][0x0008]"));
            oReport.put("[0x0008][0x0021]", oObrDets.getString("[0x0032][0x0034]"));
            oReport.put("[0x0008][0x0031]", oObrDets.getString("[0x0032][0x0035]"));

            //date and time regardless of report transaction/format
            oReport.put("[0x0008][0x0023]",oHl7.getMessageDate());
            oReport.put("[0x0008][0x0033]",oHl7.getMessageTime());

            //major HL7 specific processing for Report
            String sBody = "";
            boolean gotBody = false;
            for (int nRep = 0; nRep < nReportCount; nRep++) {
                Hdr oBodyDets = parseReport(nBaseObsNum + nRep, oHl7);
                String conc = getSRConceptFromOBXHeading(oBodyDets.getString("[0x0009][0x5051]"));
                //notes/contents
                String notes2 = oBodyDets.getString("[0x0009][0x5052]");
                // An empty observation adds only a newline to the plain text. It adds no report
                // body item and does not count as content.
                if (notes2 == null || notes2.trim().length() < 1) {
                    sBody += "\n";
                } else {
                    sBody += "\n" + notes2;
                    oReport.addReportBody(conc, notes2);
                    gotBody = true;
                }
            }
            //have processed all OBX segments in this order

            //only save a report if some observation had content
            if (gotBody) {
                //also place text of reports in this datatype for conversion etc
                oReport.put("[0x0020][0x4000]", sBody);

                // A save failure returns an error for the whole message. Reports saved for earlier
                // orders in the batch remain.
                try {
                    //save the report
                    saveStructuredReport(oReport, callingAE, facApp, studyUids);
                } catch (Exception oError) {
                    NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - " + oError + " <"+oHl7.getInstancePath()+"> Acc=" + accessionNum, 2);
                    return oMan.getErrorResponse(oHl7, "PJRisClient addReport<" + callingAE + ">Failed to save report[" + patientId + "," + accessionNum + "] " + oError);
                }
            } else {
                NCaseUI.trace("PJRisClient", "add report[" + patientId + "] - No Report content in <"+oHl7.getInstancePath()+"> Acc=" + accessionNum, 3);
            }

            // The OBX index runs across the whole message, so each order's observations start
            // after those of the earlier orders. For example, with 3 OBX in the first OBR and 2 in
            // the second, the second order reads OBX 3 and 4.
            nBaseObsNum += nReportCount;
        }

        return oResp;
    }


	/**
	 * Get a local code that corresponds to a DICOM SR Header in an HL7 OBX segment.
	 */
	private String getSRConceptFromOBXHeading(String s) { 
		
		return SrCode.IMPRESSIONS.getMeaning(); }

	/**
	 * Save the Structured report for each study, and update the study status.
	 * Previous reports of a study that was already reported are marked as superseded.
	 */
	private void saveStructuredReport(StructuredReport sr, String callAE, String calledAE, String [] uids) throws DicomException{
		String sourceAE = "PJRisClient";
		DicomCacheService service = new DicomCacheService();
		service.setDebug(NCaseUI.getBoolean("DicomService.debug") || NCaseUI.getBoolean("Hl7Service.debug"));

		// The same sr object is reused for every study, so study-level fields copied from an
		// earlier uid stay in it unless this study's details overwrite them.
		for(int i=0; i<uids.length; i++){ sr.put("[0x0020][0x000d]", uids[i]);
			Hdr studyDetails = getStudyDetails(uids[i]);
			// Study details and AE titles are taken only when the study has a Study ID; otherwise
			// the AE values passed in or found earlier are used.
			if(studyDetails.get("[0x0020][0x0010]") != null) { sr.copy(studyDetails); // copy in study-level details
				String aet = (String) studyDetails.get("callingAE");
				if(aet != null && aet.length() > 0) { callAE = aet; } 
				aet = (String) studyDetails.get("calledAE");
				if(aet != null && aet.length() > 0) { calledAE = aet; } }
			else { NCaseUI.trace(sourceAE, "Store SR with no Study ID for "+uids[i], 3); }
			// Each SR gets new series and instance UIDs, taken from the service identity, the loop
			// index and the current time.
			String num = DicomDict.uniqueInstanceID(service.toString()+"+"+i+"+"+System.currentTimeMillis()); // Generate a new series uid
			sr.put("[0x0020][0x000e]", num); // SeriesInstanceUID
			sr.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(num+"."+i)); // SOPInstanceUID
			// Any status other than 0 stops the loop, so studies later in the array are not
			// stored.
			int status = service.dicomStore(sr.toDicomMessage(), callAE, calledAE, false);
			if(status != 0) { throw new DicomException("PJRisClient SR store returned 0x"+Integer.toHexString(status)+" Comment:"
				+service.getErrorComment()); }
			Connection con = null;
			try { // try to alter the study status by toggling the appropriate element of the 'Priv' string..
				con = openConnection();
				// With no database connection, the SR has already been stored, but the status
				// update is skipped for this study.
				if(con == null) { continue; }
				PreparedStatement st = con.prepareStatement("SELECT Priv from StudyLevel WHERE StuInsUID=?"); boolean isSuper = false;
				st.setString(1, uids[i]);
				if(st.execute()) {
					ResultSet rs = st.getResultSet();
					if(rs.next()) {
						// In Priv, '-' works as an empty slot; it is turned into a space and
						// trimmed before letters are tested or added, so the stored value loses
						// its dashes.
						String priv = rs.getString(1).replace('-',' ').trim();
						// 'R' marks the study as reported; if it is already there, this SR
						// replaces an earlier report, and the older SR series are marked
						// superseded below.
						if(priv.indexOf("R") < 0) { priv+="R"; } else { isSuper = true; }
						// When ORU reports count as approved, 'a' is added and any 'v' flag is
						// removed; otherwise 'v' may be added if they count only as verified.
						if(NCaseUI.getBoolean("orusareapproved", true)) { if(priv.indexOf("a") < 0) { priv+="a"; }
							int n = priv.indexOf("v");
							// This removes only the first 'v', working at the start, middle or end
							// of the string.
							if(n>=0) { if(n>0) { if(n < priv.length()-1) { priv = priv.substring(0, n)+priv.substring(n+1); } else { priv = priv.substring(0, n); } } else { priv = priv.substring(1); } } }
						else if(NCaseUI.getBoolean("orusareverified")) { if(priv.indexOf("v") < 0) { priv+="v"; } }
						PreparedStatement up = con.prepareStatement("UPDATE StudyLevel SET Priv=? WHERE StuInsUID=?");
						up.setString(1, priv); up.setString(2, uids[i]);
						int rows = up.executeUpdate(); up.close();
						if(rows == 0) {
							NCaseUI.trace(sourceAE, "Store SR Could not update status to reported for "+uids[i]+": Rows=0", 3); }
						}
					rs.close();
					}
				st.close();
				// This runs after the Priv update so that only the newly stored series, num, keeps
				// the 'Structured Report' description.
				if( isSuper ) { try{ markReportsAsSuperseded(con, uids[i], num); } catch (Exception x) {
					NCaseUI.trace(sourceAE, "Store SR Could not Supersede previous reports for "+uids[i]+":"+x, 3); } } }
			catch (Exception x) {
				NCaseUI.trace(sourceAE, "Store SR Could not update status to reported for "+uids[i]+":"+x, 3); }
			// The connection is closed on every path, including after continue; a null con just
			// raises an exception that is ignored.
			try { con.close(); } catch (Exception x) {}
			}
		}

	/**
	 * change the SerDes of the other SR series of the study so that they are not selected as Primary.
	 * @param con Connection to use.
	 * @param stuUid StudyUID to visit.
	 * @param serUid SeriesUID to omit.
	 * @throws SQLException
	 */
	private void markReportsAsSuperseded(Connection con, String stuUid, String serUid) throws SQLException {
		PreparedStatement st = con.prepareStatement("UPDATE SeriesLevel SET SerDes='Superseded Report'"
				+ " WHERE StuParent=? AND SerInsUID<>?"
				+ " AND SerDes='Structured Report' AND Modality='SR'");
		st.setString(1, stuUid); st.setString(2, serUid);
		if(st.executeUpdate() > 0){ }
		st.close(); }

	/* 
	 * @return list of exams available (String){code, description, modality,bodypart,scheme,revision,duration}
	 */
	public String [] [] listKnownProcedures(boolean refresh) throws Hl7Exception{
		// The cache is static and shared by every instance; when it is served, scheme, revision
		// and the first description columns come back as empty strings.
		if(refresh) { codeCache = null; }
		if(codeCache != null) {
			String [][] rc = new String[codeCache.length][];
			for(int i=0; i<rc.length; i++){
				rc[i] = new String[7];
				rc[i][0] = codeCache[i].code; rc[i][1] = codeCache[i].name; rc[i][2] = codeCache[i].modality; 
				rc[i][3] = codeCache[i].bodypart; rc[i][4] = ""; rc[i][5] = ""; rc[i][6] = ""+codeCache[i].duration; }
			return rc; }
		Connection con = null;
		Vector v = new Vector();
		try{ con = openConnection();
			if(con == null) { return null; }
			Statement st = con.createStatement();
			if(st.execute("SELECT ProcCode,Description,Modality,BodyPart,CodeScheme,CodeRevision,ExpectedDuration"
					+" FROM ExamTable")) { 
				ResultSet rs = st.getResultSet();
				rs.getMetaData();
				while(rs.next()) { String [] m = new String[7]; m[0] = rs.getString(1); m[1] = rs.getString(2); m[2] = rs.getString(3); 
					m[3] = rs.getString(4); m[4] = rs.getString(5); m[5] = rs.getString(6); m[6] = ""+rs.getInt(7); v.addElement(m); }
				try { rs.close(); } catch (Exception x) {} }
			try { st.close(); } catch (Exception x) {} } 
		catch (Exception x) { try { con.close(); } catch (Exception y){}
			throw new Hl7Exception("PJRisClient list known procedures:"+x); }
		try { con.close(); } catch (Exception x) {}
		String [][] rc = new String[v.size()][];
		// The cache is rebuilt only after a successful query; a failed query throws and leaves the
		// old cache alone.
		codeCache = new ProcedureCode[rc.length];
		for(int i=0; i<rc.length; i++){ rc[i] = (String []) v.elementAt(i); 
		int ExamDuration = 0;
		// A duration that cannot be parsed is recorded as 0 and logged, not treated as an error.
		try{ ExamDuration = Integer.parseInt(rc[i][6]); } 
		catch (Exception x){ NCaseUI.trace("PJRisClient", "Exam duration = "+rc[i][6]+" =>"+x , 2); }
		codeCache[i] = new ProcedureCode(rc[i][0], rc[i][1], rc[i][2], rc[i][3], ExamDuration); }
		return rc; }

	public StatusInfo [] listStatusCodes(){ return new StatusInfo[0];}

	public java.util.Hashtable listGPs(){ return new java.util.Hashtable(); }

	protected String getNextPatId() { 
		String sitePrefix = NCaseUI.getLocalInstitutionCode() + NCaseUI.getString("Department.prefix", "X");
		String ys = NCaseUI.getNormalizedDate(new java.util.Date(System.currentTimeMillis())); // YYYYMMDD
		String num = sitePrefix + ys.substring (2,4); // prefix + YY
		// Month 1 to 9 stays a digit and 10 to 12 become 'A' to 'C', so the month always takes one
		// character; for example 2024-11-05 gives YY "24", then 'B', then '5'.
		int mn = Integer.parseInt(ys.substring (4,6)); if(mn > 9) { num += new String(new char[]{(char)('A'+(mn-10))}); } else { num += mn; }   // months 10-12 as A-C
		// Day 10 gives 'A' and day 31 gives 'V', so the date part is always three characters after
		// YY.
		int dy = Integer.parseInt(ys.substring (6)); if(dy > 9) { num += new String(new char[]{(char)('A'+(dy-10))}); } else { num += dy; }   // days 10-31 as A-V
		// The random suffix length is kept between 2 and 6 digits, whatever the setting says.
		int sz = NCaseUI.getInteger("patid.rndsize", 3); if (sz<2) { sz=2; } else if (sz>6) { sz=6; }
		// This gives 10^sz - 1, so for sz=3 mx is about 999; because exp/log can land a little
		// under the true power, the cast may cut it one lower.
		int mx = (int) Math.exp (Math.log(10)*sz) - 1;
		// Prefixing six zeros and keeping the last sz characters left-pads the random value, so 42
		// with sz=3 becomes "042".
		int guid = (int)(Math.random()*mx); String ppp = "000000"+guid;
		num += ppp.substring(ppp.length()-sz);
		return num; }

	protected String getNextAccession() {
		String sitePrefix = NCaseUI.getString("Institution.code", "X");
		sitePrefix += "-" + NCaseUI.getString ("Department.prefix", "");
		String ts = DateUtil.getHexEncodedTimeStamp();
		sitePrefix += ts;
		String seq = "";
		// A negative value means no RIS sequence number is available, so a random number of 2 to 6
		// digits is used instead.
		int rc = getNextRisNumber();
		if(rc < 0){ int sz = NCaseUI.getInteger("accession.rndsize", 4); if (sz<2) { sz=2; } else if (sz>6) { sz=6; }
			int mx = (int) Math.exp (Math.log(10)*sz) - 1; int guid = (int)(Math.random()*mx); String ppp = "000000"+guid;
			seq += ppp.substring(ppp.length()-sz); } // zero-padded random digits
		else   seq += rc;
		String rn = sitePrefix + seq;
		// Accession numbers are held to 16 characters; if the result is longer, the prefix is kept
		// and only the last m characters of the sequence remain.
		if(rn.length() > 16) { int m = 16 - sitePrefix.length();
			// When fewer than 3 characters would be left for the sequence, the timestamp and
			// sequence are kept whole and the fixed prefix is shortened instead.
			if(m < 3) { NCaseUI.trace("PJRisClient", "getNextAccessionNum:"
					+ "Site prefix must be too long<"+sitePrefix+">", 3); 
				sitePrefix = sitePrefix.substring(0, sitePrefix.length()-ts.length());
				// This keeps 16 - (ts + seq) characters of the prefix, so prefix + ts + seq comes
				// to exactly 16.
				sitePrefix = sitePrefix.substring(0, 16- (ts.length()+seq.length()));
				rn = sitePrefix + ts +seq; }
			else { String s = seq.substring(seq.length() - m); rn = sitePrefix + s; } }
		return rn; }
	
	/**
	 * get the patient id from the mapped HL7 field, or else from PID-3, PID-2 or PID-4,
	 * in standard form where it is flagged as an NHS number.
	 * @see #getHl7ToDicomMapping
	 */
	protected String getPatientId(Hl7Message msg){ String id = "", auth="", type="";
		Hl7Field fld = getHl7ToDicomMapping(msg.getCallingFacApp(), "[0x0010][0x0020]", msg.getMessageClass());
		if(fld != null) { if(fld.getComponentCount() > 0) { id = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), fld.getComponent(0)); }
		else id = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), 0); }
		if (fld == null) {
			id = msg.getComponent("PID", 3, 0, 0); auth = msg.getComponent("PID", 3, 0, 3); type = msg.getComponent("PID", 3, 0, 4);
			if(id.length() < 1) { id = msg.getComponent("PID", 2, 0, 0); auth = msg.getComponent("PID", 2, 0, 3); type = msg.getComponent("PID", 2, 0, 4);
								if(id.length() < 1) { id = msg.getComponent("PID", 4, 0, 0); auth = msg.getComponent("PID", 4,0,3); type = msg.getComponent("PID", 4,0,4);
								if(id.length() > 0) {
									NCaseUI.trace("PJRisClient", "getPatientID only found alternate id="+id+" in "+msg.getInstancePath(), 2); } } } }
		// Ids of one character are never normalised; longer ones are put in NHS standard form when
		// flagged by the authority or type, or when the setting forces it.
		if(id.length() > 1 && (auth.startsWith("NHS") || type.startsWith("NHS") || NCaseUI.getBoolean("ris.primaryid.usenhs")) ) {
			try { id = new NHSNumber(id).getStandardForm(); }
			catch (Exception x) { NCaseUI.trace("PJRisClient", "getPatientID - Id Should be an NHS Number:"+id+
					" but fails:"+x+" @"+msg.getInstancePath(), 2); } }
		return id; }

	protected String getAllNotes(Hl7Message msg) {
		String rc = ""; int nte = msg.getSegmentRepeatCount("NTE");
		if(nte < 1) { return rc; }
		for(int i=0; i<nte; i++){
			String sc = msg.getComponent(i, "NTE", 3, 0, 0);
			rc += sc + "\n"; }
		return rc; }

	/**
	 * get a Hdr with basic patient data (+ some defaults)
	 * checks that nhs no is valid if masquerading as the patid
	 */
	protected Hdr getPatientDetails(Hl7Message msg) { Hdr pat = new Hdr();
		String goo = getPatientId(msg); pat.put("[0x0010][0x0020]", goo);
		String str = "", type = "", auth = "";
		Hl7Field fld = getHl7ToDicomMapping(msg.getCallingFacApp(), "[0x0010][0x1000]", msg.getMessageClass());
		if(fld != null) { if(fld.getComponentCount() > 0) { str = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), fld.getComponent(0)); }
		else str = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), 0); }
		else { str = msg.getComponent("PID", 4, 0, 0); auth = msg.getComponent("PID", 4, 0, 3); type = msg.getComponent("PID", 4, 0, 4);
		if(str.length() < 1) { str = msg.getComponent("PID", 2, 0, 0); auth = msg.getComponent("PID", 2, 0, 3); type = msg.getComponent("PID", 2, 0, 4); } }
		if(str.length() > 1 && (auth.startsWith("NHS") || type.startsWith("NHS")) ) {
			try { str = new NHSNumber(str).getStandardForm(); }
			catch (Exception x) { NCaseUI.trace("PJRisClient", "getPatientDetails - Other Id Claims its an NHS Number:"+str+
					" but fails:"+x+" @"+msg.getInstancePath(), 2); } }
		else { if(str.length() < 1 && ( NCaseUI.isGB() || NCaseUI.getBoolean("nhs.number.mandatory") ) ) {
			// The patient id is used as the NHS number only if NHSNumber accepts it; otherwise the
			// field is left empty.
			try { new NHSNumber(goo); str = goo; } catch (Exception x) { } } } // set nhs num to patid if valid & not already present
		pat.put("[0x0010][0x1000]", str);
		str = ""; fld = getHl7ToDicomMapping(msg.getCallingFacApp(), "[0x0010][0x0010]", msg.getMessageClass());
		if(fld != null) { if(fld.getComponentCount() > 0) { str = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), fld.getComponent(0)); }
		else str = msg.getString(fld.getSeg(), fld.getField(), fld.getRepeatIndex()); }
		else { if(usePatientAlias(msg.getCallingAE())) { str = msg.getString("PID", 9); }
			else str = msg.getString("PID", 5); }
		pat.put("[0x0010][0x0010]", convertHL7NameToDicom(str, msg.getVersion()));
		str = ""; fld = getHl7ToDicomMapping(msg.getCallingFacApp(), "[0x0010][0x1001]", msg.getMessageClass());
		if(fld != null) { if(fld.getComponentCount() > 0) { str = msg.getComponent(0, fld.getSeg(), fld.getField(), fld.getRepeatIndex(), fld.getComponent(0)); }
		else str = msg.getString(fld.getSeg(), fld.getField(), fld.getRepeatIndex()); }
		else { if(usePatientAlias(msg.getCallingAE())) { str = msg.getString("PID", 5); }
			else str = msg.getString("PID", 9); }
		pat.put("[0x0010][0x1001]", convertHL7NameToDicom(str, msg.getVersion()));
		// A birth date shorter than 8 characters is stored as "0"; a longer one is cut to
		// YYYYMMDD.
		str = msg.getString("PID", 7); if(str.length() < 8) { str = "0"; } else { str = str.substring(0, 8); }
		pat.put("[0x0010][0x0030]", str); 
		str = msg.getComponent("PID", 11, 0, 0);
		// In version 2.4, street text after '&' is dropped.
		if("2.4".equals(msg.getVersion()) && str.indexOf("&")> 0) { str = str.substring(0, str.indexOf("&")); }
		int n = new StringTokenizer(str, ",").countTokens();
		String t = msg.getComponent("PID", 11, 0, 1);
		if(t.trim().length() > 1) { str += ","+t; n++; }
		// The address is padded to at least three comma fields before the city, state and country
		// parts are added, and the postcode comes last.
		while(n < 3) { str += ","; n++; }
		t = msg.getComponent("PID", 11, 0, 2); str += ","+t;
		t = msg.getComponent("PID", 11, 0, 3); str += ","+t;
		String pcd = msg.getComponent("PID", 11, 0, 4); 
		t = msg.getComponent("PID", 11, 0, 5); str += ","+t; // country
		str += ","+pcd;
		pat.put("[0x0010][0x1040]", str); pat.put("POSTCODE", pcd);
		str = parsePhoneNumber(msg.getString("PID", 13), msg);
		t = msg.getString("PID", 14); str += ","+parsePhoneNumber(t, msg);
		pat.put("[0x0010][0x2154]", str);
		str = msg.getString("PID", 8); pat.put("[0x0010][0x0040]", str);
		str = msg.getString("EVN", 5); if(str.length() > 0) { pat.put("[0x0008][0x1070]", str); } // may be in some ADT events (the ones that record actions by the op)
		return pat; }

	/**
	 * Joins every non-blank repetition of an XTN field into one comma-separated string. A
	 * repetition that has component separators uses component 1 when it has text. Otherwise it is
	 * built from country, area and local number plus " ext " and the extension. If the local
	 * number is empty, the next component is used instead.
	 */
	private String parsePhoneNumber(String seg, Hl7Message msg)
	{
		String phoneNum = "";
		String tmpNum;
		String s;
		Hl7Tokenizer st = new Hl7Tokenizer(seg, msg.repeatChar, msg.escapeChar);
		int tc = st.countTokens();
		for (int i=0; i<tc; i++)
		{
			tmpNum = st.nextToken();
			if (tmpNum.trim().length() >= 1)
			{
				if (tmpNum.indexOf("^") >= 0)
				{
					EmptyStringTokenizer ct =
							new EmptyStringTokenizer(tmpNum, "^");
					try
					{
						// The tokenizer is walked in a fixed order: component 2 is skipped here,
						// and components 3 and 4 are skipped below. Removing any nextToken call
						// shifts country, area, local and extension onto the wrong components.
						s = ct.nextToken().trim();  //str 1 if it has text, use it
						ct.nextToken();
						if (s.length() < 1)
						{
							ct.nextToken();
							ct.nextToken();
							String country = ct.nextToken();
							String area = ct.nextToken();
							String local = ct.nextToken().trim();
							String ext = ct.nextToken();
							if (local.length() > 0)
							{
								tmpNum = (new StringBuffer().append(country).append(" ").append(area).append(" ").append(local)).toString().trim();
								if (ext!=null && ext.trim().length()>0)
								{
									tmpNum = (new StringBuffer().append(tmpNum).append(" ext ").append(ext)).toString();
								}
							}
							else
							{
								s = ct.nextToken();
								if (s!=null)
								{
									tmpNum = s;
									if (tmpNum.trim().length()<1)
									{
										// A repetition with no usable text adds nothing to the
										// list, so no empty entry and no stray comma appear.
										continue;
									}
								}
							}
						}
						else
						{
							tmpNum = s;
						}
					}
					catch (Exception e)
					{
						NCaseUI.trace("PJRisClient",
								new StringBuffer().append("failed to parse XTN @").append(msg.getInstancePath()).
																				toString(), 2);
						tmpNum=tmpNum.replace('^', ' ');
						tmpNum=tmpNum.trim();
					}
				}
				// Cuts at the last 'C' that is not at index 0. For example, "555 1234C" becomes
				// "555 1234". A leading 'C' is kept.
				s = "C";
				int j = tmpNum.lastIndexOf(s);
				if (j > 0)
				{
					tmpNum = tmpNum.substring(0,j);
				}
				if (phoneNum.length() > 0)
				{
					phoneNum = (new StringBuffer().append(phoneNum).append(",").append(tmpNum)).toString();
				}
				else
				{
					phoneNum = tmpNum;
				}
			}
		}
		return phoneNum;
	}

	/**
	 * Builds one order header from the ORC segment of record recNo and then merges in the OBR
	 * fields; SIU^S15 messages go to parseSIU instead. Each DICOM tag first looks for a configured
	 * HL7 mapping for the calling facility and message class, and falls back to a fixed ORC or PV1
	 * field only when no mapping exists.
	 */
	protected Hdr parseOrder(Hl7Message msg, int recNo) throws Hl7Exception
	{
		if ("SIU^S15".equals(msg.getMessageClass()))
		{
			return parseSIU(msg, recNo);
		}
		Hdr order = new Hdr();
		String Code = "";
		Hl7Field hf =null;
		String OC = msg.getComponent(recNo, "ORC", 1, 0, 0);
		// A blank order control is treated as "NW".
		if (OC.length() < 1)
		{
			OC="NW";
		}
		String AccNum="";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0040][0x2016]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				AccNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				AccNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}

		}
		else
		{
			AccNum =msg.getString(recNo, "PV1", 5);
		}
		if (AccNum.length()>0)
		{
			order.put("[0x0040][0x2016]", AccNum);
		}
		String StudyUid="";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0020][0x0010]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				StudyUid = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				StudyUid = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			StudyUid = msg.getComponent(recNo, "ORC", 2,0,0 );
		}
		if (StudyUid.length()> 0) order.put("[0x0020][0x0010]", StudyUid);
		String accessionNum = getFillerNumber(order, msg, recNo, msg.getMessageClass());
		order.put("[0x0008][0x0050]", accessionNum);
		String pt1 = msg.getComponent(recNo, "ORC", 4, 0, 0);
		String stat = msg.getString(recNo, "ORC", 5);
		// A blank ORC-5 becomes SCHEDULED or WAITING depending on the ORM.BlankStatusIsScheduled
		// setting, so the status tag is always set.
		if (stat.length() == 0)
		{
			stat = NCaseUI.getBoolean("ORM.BlankStatusIsScheduled") ?
				"SCHEDULED" : "WAITING";
		}
		order.put("[0x0032][0x000a]", stat);
		String pt2 = msg.getString(recNo, "ORC", 6);
		String pt3 = msg.getString(recNo, "ORC", 7);
		// The duration is kept only when both ORC-7 times parse and the gap is between 1 and 7199
		// seconds. For example, 10:00 to 10:30 gives "1800". This reads the first record's ORC,
		// not recNo.
		if (pt3!=null && pt3.length() > 0) {
			long startTime = DateUtil.convertDicomDateTimeToSystemTime(msg.getComponent("ORC", 7,0, 3));
			long endTime = DateUtil.convertDicomDateTimeToSystemTime(msg.getComponent("ORC", 7, 0, 4));
			if (startTime > 0 && endTime > 0) {
				int duration = (int) ((endTime - startTime) / 1000L);
				if (duration > 0 && duration < 7200) {
					order.put("duration", "" + duration);
				}
			}
		}
		String d = "";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0040][0x2004]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			d = msg.getString(recNo, "ORC", 9);
		}
		if (d.length()> 0)
		{
			// Values longer than 8 characters are cut to the first 8. An empty value is stored as
			// "0", so the tag is always present.
			if (d.length()> 8)
			{
				order.put("[0x0040][0x2004]", d.substring(0, 8));

			}
			else
			{
				order.put("[0x0040][0x2004]", d);
			}
		}
		else
		{
			order.put("[0x0040][0x2004]", "0");
		}

		d = "";
		hf =getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0040][0x2008]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			d = msg.getString(recNo, "ORC", 10);
		}
		order.put("[0x0040][0x2008]", d);
		d = "";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0008][0x1048]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			d = msg.getString(recNo, "ORC", 11);
		}
		order.put("[0x0008][0x1048]", d);
		hf =getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0032][0x0032]",msg.getMessageClass());
		d = "";
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				d = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			d = msg.getString(recNo, "ORC", 15);
		}
		if (d.length() > 0)
		{
			if (d.length() > 8)
			{
				order.put("[0x0032][0x0032]", d.substring(0, 8));
			}
			else
			{
				order.put("[0x0032][0x0032]", d);
			}
		}
		else order.put("[0x0032][0x0032]", "0");
		hf =getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0008][0x0090]",msg.getMessageClass());
		String referrer = "", code = "", suffix="";
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				code = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
				// With a mapping, the name and suffix are read from the two components after the
				// mapped code component. Without one, they come from components 0, 1 and 2.
				referrer = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0) + 1);
				suffix = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0) + 2);
			}
			else
			{
				code = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
				referrer = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),1);
				suffix = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),2);
			}
		}
		else
		{
			code = msg.getComponent(recNo, "ORC", 12, 0, 0);
			referrer = msg.getComponent(recNo, "ORC", 12, 0, 1);
			suffix = msg.getComponent(recNo, "ORC", 12, 0, 2);
		}

		if ( suffix.length()>0)
		{
			referrer = (new StringBuffer().append(referrer).append(" ").append(suffix)).toString();
		}
		// If no name component is present, the whole ORC-12 string is used and the code checks are
		// skipped.
		if (referrer.length() < 1)
		{
			referrer = msg.getString(recNo, "ORC", 12);
		}
		else
		{
			// A named referrer with a blank code rejects the whole order unless
			// ris.allow.referrers.without.code is set.
			if ((code.trim().length()< 1) &&
					NCaseUI.getBoolean("ris.allow.referrers.without.code")==false)
			{
				throw new Hl7Exception("Order<" + AccNum +"," + accessionNum +
						"> referrer " + referrer + " has no code @" + msg.getInstancePath());
			}
			//check for referrer code consistency
			int res = checkReferrerConflict(code, referrer);
			// -1 adds the code/name pair. 0 means it is consistent. Any other result is logged,
			// and the stored entry is updated only if the updategp action is enabled. Failures to
			// add or update are logged and do not stop the order.
			switch (res)
			{
				case -1:
					try
					{
						addReferrer(code, referrer, msg.getCallingAE(), msg.getCalledAE());
					}
					catch (Exception e)
					{
						NCaseUI.trace("PJRisClient",
								new StringBuffer().append("parseOrder - gpCheck add reference for ").
								append(code).append(" as ").append(referrer).append(" Failed:").append(e).toString(),
								2);
					}
					break;
				case 0:
					//no problem
					break;
				default:
					NCaseUI.trace("PJRisClient",
							new StringBuffer().append("parseOrder - gpCheck found Inconsistent reference for ").
							append(code).append(" as ").append(referrer).append(" <").
							append(msg.getInstancePath()).append(">").toString(),
							2);
					boolean updateGP = getTakeAction("updategp", msg.getCallingFacApp(),
							msg.getCalledAE(), msg.getMessageClass());
					if (updateGP)
					{
						try
						{
							updateReferrer(code, referrer, msg.getCallingAE(), msg.getCalledAE());
						}
						catch (Exception e)
						{
							NCaseUI.trace("PJRisClient",
									new StringBuffer().append("parseOrder - gpCheck update reference for ").
									append(code).append(" as ").append(referrer).append(" Failed:").append(e).
									append(" <").append(msg.getInstancePath()).append(">").toString(), 2);
						}
					}
			}
		}
		order.put("[0x0008][0x0090]", referrer);
		order.put("Referrer Code", code);
		String comment = msg.getString(recNo, "ORC", 16);
		// Only cancelled or rejected orders copy the ORC-16 comment into the visit status tag.
		if (OC.startsWith("CA") || "REJECTED".equals(OC))
		{
			order.put("[0x0038][0x0008]", comment);  //Visit Status ID
		}
		order.put("[0x0040][0x1400]", comment);  //Requested Procedure Comments
		hf =getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0032][0x4000]",msg.getMessageClass());
		// Study comments default to ORC-16 only when no mapping is configured for that tag. When a
		// mapping exists, this method does not set the tag.
		if (hf==null)
		{
			order.put("[0x0032][0x4000]", comment);  //Study Comments
		}
		String loc = "";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0008][0x0080]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				loc = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				loc = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			loc = msg.getString(recNo,"ORC", 17);
		}
		order.put("[0x0008][0x0080]", loc);
		order.put("[0x0008][0x1070]", msg.getString(recNo, "ORC", 19));
		Hdr obr = parseObservationRequest(recNo, msg, OC);
		// The OBR values are copied last, so they may replace fields set above.
		order.copy(obr);
		return order;
	}

	/**
	 * Handles only S15 events and returns null for any other event type. The status is always set
	 * to "CA".
	 */
	protected Hdr parseSIU(Hl7Message msg, int recNo) throws Hl7Exception
	{
		String evt = msg.getEventType();
		if (!"S15".equals(evt))
		{
			return null;
		}
		Hdr order = new Hdr();
		order.put("[0x0032][0x000a]", "CA");
		String AccNum="";
		Hl7Field hf =null;
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0040][0x2016]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				AccNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				AccNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			// Falls back to SCH-1, then SCH-2 when SCH-1 is empty.
			AccNum =msg.getString(recNo, "SCH", 1);
			if (AccNum.length()< 1)
			{
				AccNum = msg.getString(recNo, "SCH", 2);
			}
		}
		if (AccNum.length()>0)
		{
			order.put("[0x0040][0x2016]", AccNum);
		}
		// With no mapping, the study UID defaults to the value chosen for 0040,2016.
		String StudyUid=AccNum;
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0020][0x0010]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				StudyUid = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				StudyUid = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		if (StudyUid.length()> 0) order.put("[0x0020][0x0010]", StudyUid);
		String accessionNum ="";
		hf = getHl7ToDicomMapping(msg.getCallingFacApp(),"[0x0008][0x0050]",msg.getMessageClass());
		if (hf!=null)
		{
			if (hf.getComponentCount()>0)
			{
				accessionNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),hf.getComponent(0));
			}
			else
			{
				accessionNum = msg.getComponent(recNo,hf.getSeg(), hf.getField(),hf.getRepeatIndex(),0);
			}
		}
		else
		{
			accessionNum = msg.getString(recNo, "SCH", 2);
		}
		if (accessionNum.length() > 0) order.put("[0x0008][0x0050]", accessionNum);
		String s = msg.getString(recNo, "SCH", 6);
		if (s.length()>0) order.put("[0x0038][0x0008]", s);
		s =msg.getString(recNo, "SCH", 20);
		if (s.length()> 0) order.put("[0x0008][0x1070]", s);
		s = msg.getString(recNo, "SCH", 22);
		if (s.length()>0) order.put("[0x0008][0x0080]", s);
		return order;
	}

	
	private Hdr parseObservationRequest(int groupIndex, Hl7Message msg, String action) throws Hl7Exception {
		Hdr hdr = new Hdr();
		
		// 1 Set Id, Observation Request
		String ACC1 = msg.getString(groupIndex, "OBR", 1);
		
		String accession = getFillerNumber(hdr, msg, groupIndex, msg.getMessageClass());
		
		// When enabled for the calling AE, the accession becomes "X"+OBR-1+"-"+filler, e.g. set 2
		// with filler 555 gives "X2-555".
		if (getPrefixAccessionWithSetID(msg.getCallingAE()))
			hdr.put("[0x0008][0x0050]", "X"+ACC1+"-"+accession);
		else hdr.put("[0x0008][0x0050]", accession);
		
		// 24 Diagnostic Service ID
		String diagnosticServiceId = msg.getComponent(groupIndex, "OBR", 24, 0, 0);
		
		String examCode = "";
		String examDesc = "";
		String examVers = "";
		String codingScheme = "";
		
		// 4 Universal Service ID
		Hl7Field hl7Field = getHl7ToDicomMapping(msg.getCallingFacApp(),
				"[0x0040][0x1001]", msg.getMessageClass());
		
		if (hl7Field != null) {
			if (hl7Field.getComponentCount() > 0) {
				examCode = msg.getComponent(groupIndex,
						hl7Field.getSeg(), hl7Field.getField(),
						hl7Field.getRepeatIndex(), hl7Field.getComponent(0));
			} else {
				examCode = msg.getComponent(groupIndex,
						hl7Field.getSeg(), hl7Field.getField(),
						hl7Field.getRepeatIndex(), 0);
			}
		} else {
			examCode = msg.getString(groupIndex, "OBR", 4);
		}
		
		// With no exam code from the mapping or OBR-4, the code falls back to OBX-3. If that is
		// also empty, XO, CA and HD may borrow the code from an existing order. Any other action
		// gets "NONE"/"UNSPECIFIED EXAM".
		if ( examCode.length() < 1 ) {
			//
			// No exam code
			//
			// 3 Observation Identifier
			String obxExamCode = msg.getString(groupIndex, "OBX", 3);
			
			if ( obxExamCode.length() < 1 ) {
				
				if ("XO".equals(action) || "CA".equals(action) || "HD".equals(action)) {
					//
					// There is allowed to be no exam code or description for a change
					//
					// Try to identify the existing order and update from it
					//
					String patId = getPatientId(msg);
					
					String[] accessions = 
						listOrdersWithAccessionNum(patId,accession);
					
					// If no order matches, the message still goes through under the placeholder
					// exam instead of failing. More than one match, or an order with no details or
					// no exam code, throws instead.
					if (accessions == null || accessions.length < 1) {
						
						NCaseUI.trace("PJRisClient",
								"parseObservationRequest - "+action+" could not find an existing order" +
										" for "+patId+" in "+msg.getInstancePath(),2);
						examCode = "NONE";
						examDesc = "UNSPECIFIED EXAM";
					} else {
						if (accessions.length > 1) {
							
							throw new Hl7Exception(action+" without exam details" +
									" references more than 1 exam"+accession+" @"+msg.getInstancePath());
							
						}
						
						Hdr ohdr = getOrderDetails(accessions[0]);
						if (ohdr == null || ohdr.size() < 1) {
							
							throw new Hl7Exception(action+" could not change the referenced order"
									+" "+accession+" @"+msg.getInstancePath());
						} 
							
						examCode = ohdr.getString("[0x0040][0x1001]","");
						if (examCode.length() < 1) {
							throw new Hl7Exception(action+" referenced order "+accession+" has no exam code @"+msg.getInstancePath());
						}
						examDesc = ohdr.getString("[0x0008][0x1030]","");
						
					}
				} else {  
					
					examCode = "NONE";
					examDesc = "UNSPECIFIED EXAM";
				
				}
			} else {
				
				// 3 Observation Identifier
				examCode = msg.getComponent(groupIndex, "OBX", 3, 0, 0);
				
				// 3 Observation Identifier
				examDesc = msg.getComponent(groupIndex, "OBX", 3, 0, 1);
				
				// 3 Observation Identifier
				codingScheme = msg.getComponent(groupIndex, "OBX", 3, 0, 2);
				
			}
			examVers = "1.0";
			
		} else {
			
			// This repeats the mapping lookup from above so the code is read component by
			// component. OBR-4 falls back to component 0, while the first read took the whole
			// field.
			Hl7Field hl7Field1 = getHl7ToDicomMapping(msg.getCallingFacApp(),
					"[0x0040][0x1001]", msg.getMessageClass());
			
			if (hl7Field1 != null) {
				if (hl7Field1.getComponentCount() > 0) {
					examCode = msg.getComponent(groupIndex,
							hl7Field1.getSeg(), hl7Field1.getField(),
							hl7Field1.getRepeatIndex(), hl7Field1.getComponent(0));
				} else {
					examCode = msg.getComponent(groupIndex,
							hl7Field1.getSeg(), hl7Field1.getField(),
							hl7Field1.getRepeatIndex(), 0);
				}
			} else {
				// 4 Universal Service ID
				examCode = msg.getComponent(groupIndex, "OBR", 4, 0, 0);
			}
			
			Hl7Field hl7Field2 = getHl7ToDicomMapping(msg.getCallingFacApp(),
					"[0x0032][0x1060]", msg.getMessageClass());
			
			if (hl7Field2 != null) {
				if (hl7Field2.getComponentCount() > 0) {
					examDesc = msg.getComponent(groupIndex,
							hl7Field2.getSeg(), hl7Field2.getField(),
							hl7Field2.getRepeatIndex(), hl7Field2.getComponent(0));
				} else {
					examDesc = msg.getComponent(groupIndex,
							hl7Field2.getSeg(), hl7Field2.getField(),
							hl7Field2.getRepeatIndex(), 0);
				}
			} else {
				// 2 Text
				
				examDesc = msg.getComponent(groupIndex, "OBR", 4, 0, 1);
			}
			
			Hl7Field hl7Field3 = getHl7ToDicomMapping(msg.getCallingFacApp(),
					"[0x0008][0x0102]", msg.getMessageClass());
			
			if (hl7Field3 != null) {
				if (hl7Field3.getComponentCount() > 0) {
					codingScheme = msg.getComponent(groupIndex,
							hl7Field3.getSeg(), hl7Field3.getField(),
							hl7Field3.getRepeatIndex(), hl7Field3.getComponent(0));
				} else {
					codingScheme = msg.getComponent(groupIndex,
							hl7Field3.getSeg(), hl7Field3.getField(),
							hl7Field3.getRepeatIndex(), 0);
				}
			} else {
				// 3 Name Of Coding System
				codingScheme = msg.getComponent(groupIndex, "OBR", 4, 0, 2);
			}
			
			examVers = "1.0";
		}
		
		// An empty coding scheme is stored as "LOCAL", so add and update never get a blank scheme.
		if (codingScheme.length() < 1) {
			
			codingScheme = "LOCAL";
			
		} 
		
		// 13 Relevant Clinical Information
		
		String patComment = "";
		
		Hl7Field hl7Field4 = getHl7ToDicomMapping(msg.getCallingFacApp(),
				"[0x0032][0x4000]", msg.getMessageClass());
		
		if (hl7Field4 != null) {
			if (hl7Field4.getComponentCount() > 0) {
				patComment = msg.getComponent(groupIndex,
						hl7Field4.getSeg(), hl7Field4.getField(),
						hl7Field4.getRepeatIndex(), hl7Field4.getComponent(0));
			} else {
				patComment = msg.getComponent(groupIndex,
						hl7Field4.getSeg(), hl7Field4.getField(),
						hl7Field4.getRepeatIndex(), 0);
			}
		} else {
			patComment = msg.getString(groupIndex, "OBR", 13);
		}
		
		if (patComment.length() > 0) {
			
			hdr.put("[0x0032][0x4000]",convertHl7Text(patComment));
			
		} 
		
		//
		// date/time
		//
		String s = "";
		
		Hl7Field hl7Field6 = getHl7ToDicomMapping(msg.getCallingFacApp(),
				"[0x0008][0x0020]", msg.getMessageClass());
		
		if (hl7Field6 != null) {
			if (hl7Field6.getComponentCount() > 0) {
				s = msg.getComponent(groupIndex,
						hl7Field6.getSeg(), hl7Field6.getField(),
						hl7Field6.getRepeatIndex(), hl7Field6.getComponent(0));
			} else {
				s = msg.getComponent(groupIndex,
						hl7Field6.getSeg(), hl7Field6.getField(),
						hl7Field6.getRepeatIndex(), 0);
			}
		} else {
			// 27 Quantity/Timing - start date/time
			s = msg.getComponent(groupIndex, "OBR", 27, 0, 3);
		}
		
		// The study date comes from the mapping or OBR-27 component 3. It falls back to OBR-7 and
		// then ORC-7 component 3, and if all are empty date and time stay "0".
		if (s.length() == 0) {
			
			// 7 Observation Date/Time
			s = msg.getString(groupIndex, "OBR", 7);

		}
		
		if (s.length() == 0) {
			
			s = msg.getComponent("ORC", 7, 0, 3);
			
		}
		
		String date = "0";
		String time = "0";
		
		// Everything past the first 8 characters is the time, padded or cut to 6 digits. For
		// example "2024031509" gives time "090000" and "20240315093015123" gives "093015". A value
		// of 8 characters or fewer is taken whole as the date and leaves time at "0".
		if (s.length() > 8) {
			date = s.substring(0, 8); // YYYYMMDD
			time = s.substring(8);
			if (time.length() > 6) {
				time = time.substring(0, 6); // HHMMSS
				
			} else if (time.length() < 6) {
				time = (time+"000000").substring(0, 6);
			}
		} else if (s.length() > 0) {
			date = s;
		}
		
		// 0008/0020 Study Date
		hdr.put("[0x0008][0x0020]", date);
		
		// 0008/0030 Study Time
		hdr.put("[0x0008][0x0030]", time);
		
		// 0032/0034 Requested Procedure Date
		
		s = msg.getString(groupIndex, "OBR", 7);
		// OBR-7 is split the same way, but the time part is not padded or cut. An empty value
		// stores "0" for both date and time.
		if (s.length() > 8) {
			hdr.put("[0x0032][0x0034]", s.substring(0, 8));
			hdr.put("[0x0032][0x0035]", s.substring(8));
		} else if(s.length() > 0){
			hdr.put("[0x0032][0x0034]",s);
			hdr.put("[0x0032][0x0035]","0");
		} else {
			hdr.put("[0x0032][0x0034]","0");
			hdr.put("[0x0032][0x0035]","0");
		}
		
		String tmpDate_a = msg.getComponent(groupIndex,"OBX",14,0,3);

		if (tmpDate_a.length() > 0){
			hdr.put("[0x0040][0xa032]", tmpDate_a);
		}
		
		int requestDelay = 0;
		
		//
		// Request delay from ORC-7 compared to the study time
		//
		s = msg.getComponent("ORC",7,0,4);

		if (s.length() > 8){
			String tmpDate = s.substring(0,8);
			String tmpTime = s.substring(8);
			if(tmpTime.length() > 6) {
				tmpTime = tmpTime.substring(0, 6); // HHMMSS
				
			}
			// The delay is only taken when ORC-7 falls on the same date as the study and a study
			// time exists. Only values above 0 and up to 7200 are kept; anything else leaves the
			// delay at 0.
			if(tmpDate.equals(date) && (!time.equals("0"))) {
				int delay = DateUtil.timeDifference(time,tmpTime);
				if(delay > 0 && delay <= 7200) { // 2 hours max
					requestDelay = delay;
				}
			}
						
		}
		
		// OBR-24 gives the modality. When it is empty the modality is looked up from the exam
		// code, and "EC" is stored as "US".
		String modality = diagnosticServiceId;
		if ("".equals(modality)) {
			if (examCode.length() > 0)
				modality = this.getModalityOfProcedure(examCode);
		} else if ("EC".equals(modality)) {
			modality = "US";
		}
		
		hdr.put("[0x0008][0x0061]", modality);
		
		// A result of -1 adds the exam code, but only when "orderadde" is allowed, and throws
		// otherwise. A result of 1 updates it only when "orderupdatee" is allowed. Values above 1
		// and 0 leave the exam table untouched.
		int nonMatch = checkExamConflict(examCode, examDesc, requestDelay);
		// nonMatch can be -1 exam code not in db, or > 0 exam code does not match existing exam code
		String examType = "GENERIC";
		if("injection".equalsIgnoreCase(modality))
			examType = "INJECTION";

		if (nonMatch == -1) {
			if (getTakeAction("orderadde",msg.getCallingFacApp(),msg.getCalledAE(),msg.getMessageClass())) {
				
				NCaseUI.trace("PJRisClient","parseObservationRequest " +
						"ExamCode " + examCode + " < " + examDesc + "," + requestDelay +
						"> is New and will be added as a " + examType + " [" + modality +"]",3);
				
				if (!addExamCode(examCode, examDesc, modality, examType, codingScheme,
						examVers,requestDelay)) {
					
					throw new Hl7Exception("ExamCode " + examCode + " <" + examDesc +
					"> not added to db");
				
				}
			} else{
				throw new Hl7Exception("ExamCode " + examCode + " <" + examDesc +
				"> Not in db & not added");
			}
		} else if (nonMatch >= 1) {
			if (nonMatch == 1 && getTakeAction("orderupdatee",msg.getCallingFacApp(),msg.getCalledAE(),msg.getMessageClass())) {
				
				NCaseUI.trace("PJRisClient","parseObservationRequest " +
						"ExamCode " + examCode + " < " + examDesc + "," + requestDelay +
						"> does not match existing db definition",3);
				
				if (!updateExamCode(examCode, examDesc, modality, examType, codingScheme,
						examVers,requestDelay)) {
					
					throw new Hl7Exception("ExamCode " + examCode + " <" + examDesc +
					"> not modified in db");
					
				}
			}
		}
		
		hdr.put("[0x0040][0x1001]", examCode);
		
		s = msg.getString(groupIndex, "OBR", 5);
		
		hdr.put("[0x0040][0x1003]",s);
		
		
		
		s = msg.getComponent(groupIndex, "OBR", 16, 0, 0);
		s = msg.getComponent(groupIndex, "OBR", 16, 0, 1);
		if(s.length() > 0) {
			hdr.put("[0x0032][0x1032]", s);
			// The hdr is new in this method and nothing has set this key yet, so OBR-16 component
			// 1 is also stored here whenever it is non-empty.
			String s1 = hdr.getString("[0x0040][0x2008]");
			if ( (s1==null) || s1.replace('^',' ').trim().length() < 1)
			hdr.put("[0x0040][0x2008]", s);
		}
		
		
		s = diagnosticServiceId;
		
		Hl7Field hl7Field5 = getHl7ToDicomMapping(msg.getCallingFacApp(),
				"[0x0032][0x1020]", msg.getMessageClass());
		
		if (hl7Field5 != null) {
			if (hl7Field5.getComponentCount() > 0) {
				s = msg.getComponent(groupIndex,
						hl7Field5.getSeg(), hl7Field5.getField(),
						hl7Field5.getRepeatIndex(), hl7Field5.getComponent(0));
			} else {
			    s = msg.getComponent(groupIndex,
						hl7Field5.getSeg(), hl7Field5.getField(),
						hl7Field5.getRepeatIndex(), 0);
			}
		} else {
			// Without a mapping, PV1-11 replaces the OBR-24 value and is also stored as the
			// institution name. An empty PV1-11 leaves the OBR-24 value.
			String pv1Location = msg.getString("PV1",11);
			
			if (pv1Location.length() > 0){
				
				s = pv1Location;
				hdr.put("[0x0008][0x0080]",s);// Institution Name
				
			}
			
		}
		
		hdr.put("[0x0032][0x1020]",s);
		
		String resultStatus = msg.getString(groupIndex, "OBR", 25);
		
		if (resultStatus != null && resultStatus.trim().length()>0) {
			
			hdr.put("[0x0038][0x0008]", resultStatus);
			
		}
		
		
		s = msg.getString(groupIndex, "OBX", 11);
		
		// OBX-11 is used first, with OBR-25 as the fallback. This key is written even when both
		// are empty.
		if (s.length() > 0) {
			
			hdr.put("[0x4008][0x0212]", s);
			
		} else {
			
			hdr.put("[0x4008][0x0212]", resultStatus);
			
		}
		
		String tmp_givenName;
		String tmp_othername;
		String tmp_middlename;
		String tmp_suffixname;
		String tmp_prefixname;
		
		msg.getComponent(groupIndex, "OBR", 32, 0, 0);
		
		tmp_givenName = msg.getComponent(groupIndex, "OBR", 32, 0, 1);
		
		tmp_middlename = msg.getComponent(groupIndex, "OBR", 32, 0, 2);
		
		tmp_prefixname = msg.getComponent(groupIndex, "OBR", 32, 0, 3);
		
		tmp_suffixname = msg.getComponent(groupIndex, "OBR", 32, 0, 4);
		
		tmp_othername = msg.getComponent(groupIndex, "OBR", 32, 0, 5);
		
		// The names are built as "given suffix^middle^prefix^other". The trim drops the space when
		// the suffix is empty, e.g. "ANN^B^DR^" for given ANN, middle B, prefix DR.
		hdr.put("[0x0008][0x1060]",((tmp_givenName + " " + tmp_suffixname).trim())+ "^" + tmp_middlename + "^" +
				tmp_prefixname + "^" + tmp_othername);
		
		
		msg.getComponent(groupIndex, "OBR", 35, 0, 0);
		
		tmp_givenName = msg.getComponent(groupIndex, "OBR", 35, 0, 1);
		
		tmp_middlename = msg.getComponent(groupIndex, "OBR", 35, 0, 2);
		
		tmp_prefixname = msg.getComponent(groupIndex, "OBR", 35, 0, 3);
		
		tmp_suffixname = msg.getComponent(groupIndex, "OBR", 35, 0, 4);
		
		tmp_othername = msg.getComponent(groupIndex, "OBR", 35, 0, 5);
		
		hdr.put("[0x4008][0x010a]",((tmp_givenName + " " + tmp_suffixname).trim())+ "^" + tmp_middlename + "^" +
				tmp_prefixname + "^" + tmp_othername);
		
		s = msg.getString(groupIndex, "OBR", 46);
		
		if (s.length() > 0) {
			
			// The "REF^" prefix and the last "^"-separated component are dropped. For example
			// "REF^A^B^C" becomes "A^B". A "^" at index 0 is kept.
			if(s.startsWith("REF^")) {
				s = s.substring(4);
			}  
			int i = s.lastIndexOf("^");
			if (i > 0)
				s = s.substring(0,i);
			hdr.put("[0x0009][0x4000]", s);
			
		}
		
		return hdr;
		
	}
	
	/**
	 * Only OBX-3 and OBX-5 are stored. The other OBX reads leave their values unused.
	 */
	private Hdr parseReport(int groupIndex, Hl7Message msg) throws Hl7Exception {
		Hdr hdr = new Hdr();
		
		msg.getString(groupIndex, "OBX", 1);
		msg.getString(groupIndex, "OBX", 2);
		
		String s = msg.getString(groupIndex, "OBX", 3);
		hdr.put("[0x0009][0x5051]", s);
		
		msg.getString(groupIndex, "OBX", 4);
		
		s = msg.getString(groupIndex, "OBX", 5);
		hdr.put("[0x0009][0x5052]", s);
		
		return hdr;
	}
		
	/**
	 * This always returns an empty list.
	 */
	public Vector getSites() {
		return new Vector();
	}


    /**
     * Get stats on referrals, cancellations, etc
     */
    public Vector getRequestStats(Date d, int duration, String site, String source, String pct, StatsListener sl) {
        Vector v = new Vector();
        Connection conn = null;
        long st = d.getTime();
        try {
            conn = openConnection();
            if (conn == null) {
                return v;
            }
            // This query just returns the list of bookings
            // and then selects from the rows in Java code
            String startDate = ddf.format(new Date(st));
            // the range covers 'duration' days counted from the given date
            String endDate = DateUtil.relativeDate(startDate, duration - 1);
            // The dates are yyyyMMdd strings spliced into the SQL as bare numbers, so the date
            // columns are compared numerically; only the site code goes in as a bound parameter.
            String pj = "SELECT OrderTable.StuTim,OrderTable.Status,OrderTable.StuDat,"+
            "OrderTable.ProcCode,OrderTable.ChkDat,OrderTable.RefDat,"+
            "EventTable.EventDat,EventTable.EventTim,EventTable.AccNum,"+
            "OrderTable.Referrer,OrderTable.Source,"+
            "EventTable.EventType,EventTable.EventStatus "+
            "FROM OrderTable,EventTable WHERE "+
            "OrderTable.AccNum=EventTable.AccNum AND "+
            "OrderTable.ChkDat>="+startDate+" AND OrderTable.ChkDat<="+endDate;
            // The '?' for the site is added only when a site is named, and the same test must
            // guard setString below so the parameter count matches.
            if (!("*".equals(site))) {
                pj = pj + " AND OrderTable.SiteCode=?";
            }
            // "*" and "ALL" both mean every source; any value other than "GP" selects everything
            // that is not GP.
            if (!("*".equals(source)) && !("ALL".equalsIgnoreCase(source))) {
                if ("GP".equals(source)) {
                    pj = pj + " AND OrderTable.Source='GP'";
                } else {
                    pj = pj + " AND OrderTable.Source<>'GP'";
                }
            }
            // Rows come grouped by accession number with the latest event first within each group.
            pj = pj+" ORDER BY EventTable.AccNum,EventTable.EventDat DESC,EventTable.EventTim DESC";
            // notify the listener that work is starting
            if (sl != null) {
                try {
                    sl.statsProgress(0, -1, v, true, null);
                }
                catch (Exception ix) {
                    NCaseUI.trace("PJRisClient","getRequestStats notify stats progress failed:"+ix,2);
                }
            }
            //
            // now do it !!!
            //
            PreparedStatement st1 = conn.prepareStatement(pj);
            if (!("*".equals(site))) {
                st1.setString(1, site);
            }
            if (sl != null) {
                sl.statsProgress("Finding Bookings...", true, null);
            }
            if (st1.execute()) {
                String lastAccno = null;
                ResultSet rs = st1.getResultSet();
                OrderSummary os = null;
                int bookings = 0;
                while ((os = getNextOrderSummary(rs)) != null) {
                        // find GP's PCT
                        GPInfo gpi = getGPInfo(os.referrerCode);
                        // A PCT filter of one character or fewer, or null, is treated as no
                        // filter, so every booking is counted.
                        if (pct != null && pct.length()>1 && !(pct.equals(gpi.pctCode))) {
                            // skip this booking
                            continue;
                        }
                        bookings++;
                        // find existing entry for this procedure
                        RequestInfo pi = null;
                        for (int i=0; i<v.size(); i++) {
                            RequestInfo test = (RequestInfo)v.elementAt(i);
                            if (os.procCode.equals(test.code)) {
                                pi = test;
                                break;
                            }
                        }
                        if (pi == null) {
                            pi = new RequestInfo(os.procCode, getNameOfProcedure(os.procCode), getModalityOfProcedure(os.procCode));
                            v.addElement(pi);
                        }
                        // now we have a RequestInfo (pi) to update with what's new
                        pi.totalRequested++;
                        if ("PENDING".equals(os.currentStatus)) {
                            pi.totalWaiting++;
                        }
                        else if ("CANCELLED".equals(os.currentStatus)) {
                            pi.totalCancelled++;
                        }
                        else if ("REJECTED".equals(os.currentStatus)) {
                            pi.totalRejected++;
                        }
                        else {
                            pi.totalBooked++;
                            // A date that fails to parse counts as a date error, and the scan
                            // goes on with the next booking.
                            try {
                            Date referred = ddf.parse(os.referralDate);
                            Date booked = ddf.parse(os.bookedDate);
                            // Both dates are whole days parsed from yyyyMMdd, so the difference is
                            // a whole number of days apart from daylight-saving shifts; a referral
                            // on the 1st booked on the 8th gives 7.0.
                            double refDays = (double)(booked.getTime()-referred.getTime())/(double)(1000*86400);
                            if (refDays < 0.0D) {
                                // a booking dated before its referral counts as an error
                                pi.errors++;
                                refDays = -refDays;
                            }
                            if (refDays > pi.longestTimeFromReqToBooked) {
                                pi.longestTimeFromReqToBooked = refDays;
                            }
                            pi.timeFromReqToBooked += refDays;
                            }
                            catch (Exception px) {
                                pi.errors++;
                            }
                        }
                }
                try {
                    rs.close();
                }
                catch (Exception xx) {}
            }
            try {
                st1.close();
            }
            catch (Exception xx) {}
        }
        catch (Exception ie) {
            NCaseUI.trace("PJRisClient","getRequestStats failed:"+ie,2);
        }
        // Reached both after success and after a failure; if openConnection threw, conn is null
        // and the NullPointerException is swallowed here.
        try {
            conn.close();
        }
        catch (Exception xxx) {}

        return v;
    } // getRequestStats


    /**
     * Get per-procedure booking, attendance and scan statistics
     */
    public Vector getProcedureStats(Date d, int duration, String site, String source, String pct, StatsListener sl, HistogramAnalysis h) {
        return getProcedureStats("StuDat", d, duration, site, source, pct, sl, h);
    }

    /**
     * Get per-procedure booking, attendance and scan statistics,
     * selecting orders by the given date column
     */
    public Vector getProcedureStats(String datecolumn, Date d, int duration, String site, String source, String pct, StatsListener sl, HistogramAnalysis h) {
        Vector v = new Vector();
        Connection conn = null;
        long st = d.getTime();
        try {
            conn = openConnection();
            if (conn == null) {
                return v;
            }
            // This query just returns the list of bookings
            // and then selects from the rows in Java code
            String startDate = ddf.format(new Date(st));
            // the range covers 'duration' days counted from the given date
            String endDate = DateUtil.relativeDate(startDate, duration - 1);
            String pj = "SELECT OrderTable.StuTim,OrderTable.Status,OrderTable.StuDat,"+
            "OrderTable.ProcCode,OrderTable.ChkDat,OrderTable.RefDat,"+
            "EventTable.EventDat,EventTable.EventTim,EventTable.AccNum,"+
            "OrderTable.Referrer,OrderTable.Source,"+
            "EventTable.EventType,EventTable.EventStatus "+
            "FROM OrderTable,EventTable WHERE "+
            "OrderTable.AccNum=EventTable.AccNum AND OrderTable."+datecolumn+">="+startDate+" AND "+
            "OrderTable."+datecolumn+"<="+endDate;
            if (!("*".equals(site))) {
                pj = pj + " AND OrderTable.SiteCode=?";
            }
            if (!("*".equals(source)) && !("ALL".equalsIgnoreCase(source))) {
                if ("GP".equals(source)) {
                    pj = pj + " AND OrderTable.Source='GP'";
                } else {
                    pj = pj + " AND OrderTable.Source<>'GP'";
                }
            }
            pj = pj+" ORDER BY EventTable.AccNum,EventTable.EventDat DESC,EventTable.EventTim DESC";
            // notify the listener that work is starting
            if (sl != null) {
                try {
                    sl.statsProgress(0, -1, v, true, h);
                }
                catch (Exception ix) {
                    NCaseUI.trace("PJRisClient","getProcedureStats notify stats progress failed:"+ix,2);
                }
            }
            //
            // now do it !!!
            //
            PreparedStatement st1 = conn.prepareStatement(pj);
            if (!("*".equals(site))) {
                st1.setString(1, site);
            }
            if (sl != null) {
                sl.statsProgress("Querying the RIS...", true, null);
            }
            if (st1.execute()) {
                String lastAccno = null;
                ResultSet rs = st1.getResultSet();
                OrderSummary os = null;
                int bookings = 0;
                while ((os = getNextOrderSummary(rs)) != null) {
                        // find GP's PCT
                        GPInfo gpi = getGPInfo(os.referrerCode);
                        if (pct != null && pct.length()>1 && !(pct.equals(gpi.pctCode))) {
                            // skip this booking
                            continue;
                        }
                        bookings++;
                        // Every returned row is treated as arrived; attendance depends only on the
                        // status.
                        boolean arrived = true;
                        boolean attended = false;
                        // attended, started or completed all count as attendance
                        if ("SCHEDULED&ATTENDED".equals(os.currentStatus)) {
                            attended = true;
                        } else if ("SCHEDULED&STARTED".equals(os.currentStatus)) {
                            attended = true;
                        } else if ("COMPLETED".equals(os.currentStatus)) {
                            attended = true;
                        }
                        boolean completed = false;
                        Date attendDate = null;
                        Date completeDate = null;
                        Date studyDate = null;
                        try {
                            studyDate = ddf.parse(os.studyDate);
                        }
                        catch (Exception ie) {}
                        // find existing entry for this procedure
                        ProcedureInfo pi = null;
                        // matchIndex is the position in v of the procedure's entry, found or newly
                        // added, and is passed to the listener.
                        int matchIndex = 0;
                        for (int i=0; i<v.size(); i++) {
                            ProcedureInfo test = (ProcedureInfo)v.elementAt(i);
                            if (os.procCode.equals(test.code)) {
                                pi = test;
                                matchIndex = i;
                                break;
                            }
                        }
                        if (pi == null) {
                            pi = new ProcedureInfo(os.procCode, getNameOfProcedure(os.procCode), getModalityOfProcedure(os.procCode));
                            v.addElement(pi);
                            matchIndex = v.size()-1;
                        }
                        // now we have a ProcedureInfo (pi) to update with what's new
                        pi.totalBooked++;
                        pi.addReferrer(os.referrerCode, gpi.type);
                        // calculate latest 'wait time' in weeks here, falling back to the referral date
                        try {
                            // Wait is measured in weeks from the booking date to the study date; a
                            // week is 604800000 ms, so a 14-day gap gives 2.0. Only positive waits
                            // are kept.
                            double wd = (double)(studyDate.getTime()-ddf.parse(os.bookedDate).getTime())/(double)((long)7 * (long)24 * (long)60 * (long)60 * (long) 1000);
                            if (wd > 0.0D) {
                                double[] na = new double[pi.waitWeeks.length + 1];
                                // The new value is put at index 0, so waitWeeks holds the newest
                                // value first; the array is copied on every booking.
                                System.arraycopy(pi.waitWeeks, 0, na, 1, pi.waitWeeks.length);
                                na[0] = wd;
                                pi.waitWeeks = na;
                            }
                        }
                        catch (Exception e) {
                            try {
                                double wd = (double)(studyDate.getTime()-ddf.parse(os.referralDate).getTime())/(double)((long)7 * (long)24 * (long)60 * (long)60 * (long) 1000);
                                if (wd > 0.0D) {
                                    double[] na = new double[pi.waitWeeks.length + 1];
                                    System.arraycopy(pi.waitWeeks, 0, na, 1, pi.waitWeeks.length);
                                    na[0] = wd;
                                    pi.waitWeeks = na;
                                }
                            }
                            catch (Exception e2) {}
                        }
                        if (attended) {
                            pi.totalAttended++;
                            pi.referrerAttended(os.referrerCode, gpi.type);
                            String arrivedTime = os.attendTime;
                            long arrivedTimeInMillis = 0, startScanTimeInMillis = 0, completeTimeInMillis = 0;
                            try {
                                // times are all taken on the start date of the range
                                Date arrivedDate = stf.parse(startDate+" "+arrivedTime);
                                startScanTimeInMillis = stf.parse(startDate+" "+os.startScanTime).getTime();
                                completeTimeInMillis = stf.parse(startDate+" "+os.completeTime).getTime();
                                arrivedTimeInMillis = arrivedDate.getTime();
                            }
                            catch (Exception xx) {}
                            if (completeTimeInMillis < startScanTimeInMillis) {
                                pi.scanEndBeforeStart++;
                            }
                            // A scan start of zero means no scan time, so the booking counts as
                            // attended but not scanned.
                            if (startScanTimeInMillis > 0) {
                                // has been scanned
                                completed = true;
                                pi.totalScanned++;
                                pi.referrerScanned(os.referrerCode, gpi.type);
                                if (startScanTimeInMillis < arrivedTimeInMillis) {
                                    pi.scannedBeforeArrived++;
                                }
                                else {
                                    // Wait from arrival to scan start is stored only when an
                                    // arrival time was parsed, newest first.
                                    if (arrivedTimeInMillis > 0) {
                                        // wait time kept in millis
                                        long waitMillis = startScanTimeInMillis - arrivedTimeInMillis;
                                        int[] nia = new int[pi.waitTimes.length+1];
                                        System.arraycopy(pi.waitTimes, 0, nia, 1, pi.waitTimes.length);
                                        nia[0] = (int)waitMillis;
                                        pi.waitTimes = nia;
                                    }
                                }
                                // Scan durations are stored only when the end is after the start;
                                // both values are milliseconds cast to int.
                                if (completeTimeInMillis > 0 && completeTimeInMillis > startScanTimeInMillis) {
                                    // scan time kept in millis
                                    long examTime = (completeTimeInMillis - startScanTimeInMillis);
                                    int[] nia = new int[pi.scanTimes.length+1];
                                    System.arraycopy(pi.scanTimes, 0, nia, 1, pi.scanTimes.length);
                                    nia[0] = (int)examTime;
                                    pi.scanTimes = nia;
                                }
                            }
                        }
                        // binning for histogram here
                        if (h != null) {
                            h.addEvent(os.referrerCode, arrived, attended, completed, studyDate);
                        }
                        // report progress
                        if (sl != null) {
                            try {
                                // The first argument cycles 0..99 with the number of counted
                                // bookings, and matchIndex names the entry that was just updated.
                                sl.statsProgress(bookings%100, matchIndex, v, false, h);
                            }
                            catch (Exception cc) {
                                NCaseUI.trace("PJRisClient","getProcedureStats notify failed:"+cc,2);
                            }
                        }
                }
                try {
                    rs.close();
                }
                catch (Exception xx) {}
            }
            try {
                st1.close();
            }
            catch (Exception xx) {}
        }
        catch (Exception ie) {
            NCaseUI.trace("PJRisClient","getProcedureStats failed:"+ie,2);
        }
        try {
            conn.close();
        }
        catch (Exception xxx) {}
        return v;
    } // getProcedureStats

    /**
     * get a list of all current PCTs
     * @return a String[] or null
     */
     public String[] listAllPCTS() {
        Connection conn = null;
        Vector pcts = new Vector();
        try {
            String pj = null;
            conn = openConnection();
            if (conn == null) {
                return null;
            }
            pj = "SELECT Name,Code from OrgTable WHERE Owner='NACS.PCT' ORDER BY Name";
            Statement st = conn.createStatement();
            if (st.execute(pj)) {
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    // Each entry reads "Name (Code)".
                    pcts.addElement(rs.getString(1)+" ("+rs.getString(2)+")");
                }
                try {
                    rs.close();
                }
                catch (Exception e) {}
            }
            try {
                st.close();
            }
            catch (Exception xx) {}
        }
        catch (Exception e) {
            // The connection is closed here and again after the catch; the second close on a
            // closed or null connection is swallowed.
            try {
                conn.close();
            }
            catch (Exception ee) {}
            NCaseUI.trace("PJRisClient","getAllPCTs error:"+e, 2);
        }
        try {
            conn.close();
        }
        catch (Exception xxx) {}

        // An empty list is returned as null rather than an empty array.
        if (pcts.size() < 1) {
            return null;
        }
        String[] pa = new String[pcts.size()];
        for (int i=0; i<pa.length; i++) {
            pa[i] = (String) pcts.elementAt(i);
        }
        return pa;
     }


     /**
      * use caching like GP stuff
      *
      * @return a string or null
      */
     public String getNameOfProcedure(String code) {
        // The cache is filled once and shared by every instance; if loading fails it is set to an
        // empty array so later calls skip the load.
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
                // When the list cannot be loaded, the code itself stands in for its name.
                return code;
            }
        }
        for (int i=0; i<codeCache.length; i++) {
            if (codeCache[i].code.equals(code)) {
                return codeCache[i].name;
            }
        }
        // not cached, so look it up in the database
        Connection conn = null;
        String name = code;
        try {
            conn = openConnection();
            if (conn == null) {
                // With no connection this returns null, unlike the other paths which return the
                // code.
                return null;
            }
            String pj = "SELECT Description,Modality,BodyPart FROM ExamTable WHERE ProcCode=?";
            PreparedStatement st = conn.prepareStatement(pj);
            st.setString(1, code);
            if (st.execute()) {
                ResultSet rs = st.getResultSet();
                // Each matching row is added to the cache, and the name from the last row is
                // returned; with no rows the code is returned.
                while (rs.next()) {
                    name = rs.getString(1);
                    cacheProcedureCode(new ProcedureCode(code, name, rs.getString(2), rs.getString(3)));
                }
                try {
                    rs.close();
                }
                catch (Exception x) {}
            }
            try {
                st.close();
            }
            catch (Exception x) {}
        }
        catch (Exception xx) {
            NCaseUI.trace("PJRisClient","getNameOfProcedure["+code+"] failed:"+xx,2);
        }
        try {
            conn.close();
        }
        catch (Exception xxx) {}
        return name;
    } // getNameOfProcedure


     /**
     * use caching like GP stuff
     *
     * @return the number of cached procedure codes
     */
     public int getTotalKnownProcedures() {
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
            }
        }
        return codeCache.length;
    } // getTotalKnownProcedures


    /**
     * use caching like GP stuff
     *
     * @return the body part, or "" if unlisted
     */
     public String getBodyPartForProcedure(String code) {
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
                return "";
            }
        }
        for (int i=0; i<codeCache.length; i++) {
            if (codeCache[i].code.equals(code)) {
                return codeCache[i].bodypart;
            }
        }
        return "";
    } // getBodyPartForProcedure


    /**
     * Retrieve corresponding exam code for description if known
     */
    public String getExamCodeForDescription(String modality, String description) {
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
                return null;
            }
        }
        for (int i=0; i<codeCache.length; i++) {
            if (codeCache[i].modality.equalsIgnoreCase(modality) && codeCache[i].name.equalsIgnoreCase(description)) {
                return (codeCache[i].code);
            }
        }
        return null;
    } // getExamCodeForDescription


    /**
     * use caching like GP stuff
     *
     * @return a string or "OT" if unlisted
     */
     public String getModalityOfProcedure(String code) {
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
                return "OT";
            }
        }
        for (int i=0; i<codeCache.length; i++) {
            if (codeCache[i].code.equals(code)) {
                return (codeCache[i].modality);
            }
        }
        return "OT";
    } // getModalityOfProcedure


    /**
     * use caching like GP stuff
     *
     * @return the duration, or the configured default if unlisted
     */
     public int getDurationOfProcedure(String code) {
        if (codeCache == null) {
            codeCache = listProcedures();
            if (codeCache == null) {
                codeCache = new ProcedureCode[0];
                // The default comes from the Exam.defaultDuration setting, 900 if unset.
                return NCaseUI.getInteger("Exam.defaultDuration", 900);
            }
        }
        for (int i=0; i<codeCache.length; i++) {
            if (codeCache[i].code.equals(code)) {
                return (codeCache[i].duration);
            }
        }
        return NCaseUI.getInteger("Exam.defaultDuration", 900);
     } // getDurationOfProcedure


    /**
     * return all procedure codes; loading the known procedures fills codeCache
     */
    protected ProcedureCode[] listProcedures() {
        if (codeCache != null) {
            return codeCache;
        }
        String[][] ca = (String[][])null;
        try {
            // The result in ca is not used; codeCache is returned, so it is only filled if
            // listKnownProcedures fills it.
            ca = listKnownProcedures(false);
        }
        catch (Exception e) {
            NCaseUI.trace("PJRisClient","listProcedures failed:"+e,2);
            return null;
        }
        return codeCache;
    }

     /**
     * Return the latest GP details for a referrer code
     */
    public GPInfo getGPInfo(String referrerCode) {
        // The GP cache is shared by all instances and loaded once; lookups fall back to
        // getReferrerDetails per code.
        if (gps == null) {
            loadLocalGPCache();
        }
        GPInfo cached = null;
        try {
            cached = (GPInfo) gps.get(referrerCode);
        }
        catch (Exception x) {}
        if (cached != null) {
            return cached;
        }
        GPInfo gpi = null;
        try {
            gpi = getReferrerDetails(referrerCode);
            if (gpi != null) {
                if (gps == null) {
                    gps = new Hashtable();
                }
                gps.put(referrerCode, gpi);
            }
        }
        catch (Exception xx) {
            NCaseUI.trace("PJRisClient","getReferrerDetails<"+referrerCode+"> Failed:"+xx,2);
        }
        if (gpi == null) {
            // Unknown referrers get a placeholder using the code as both code and name; it is not
            // cached, so it is looked up again next time.
            gpi = new GPInfo(referrerCode, referrerCode, "", "", "");
        }
        return gpi;
     }

     public SiteInfo getSiteInfo(String code) {
        Connection conn = null;
        SiteInfo si = null;
        String pj = null;
        try {
            conn = openConnection();
            if (conn == null) {
                return null;
            }
            pj = "SELECT * FROM OrgTable WHERE Code=?";
            PreparedStatement st = conn.prepareStatement(pj);
            st.setString(1, code);
            if (st.execute()) {
                ResultSet rs = st.getResultSet();
                String address = "";
                String type = "Unknown";
                if (rs != null && rs.next()) {
                    // construct a SiteInfo object
                    String name = rs.getString(2);
                    // Columns 3 to 8 are joined with commas; nulls leave an empty slot, so the
                    // result always holds five commas.
                    for (int i=3; i<=8; i++) {
                        if (i>3) {
                            address = address + ",";
                        }
                        String ad = rs.getString(i);
                        if (ad != null) {
                            address = address + ad;
                        }
                    }
                    // Column 12 is read as the site type, so OrgTable must have at least 12
                    // columns in this order.
                    type = rs.getString(12);
                    si = new SiteInfo(code, name, 0, address, type);
                }
                try {
                    rs.close();
                }
                catch (Exception x) {}
            }
            try {
                st.close();
            }
            catch (Exception x) {}
        }
        catch (Exception xx) {
            NCaseUI.trace("PJRisClient","getSiteInfo failed["+code+"/"+pj+"]:"+xx,2);
        }
        try {
            conn.close();
        }
        catch (Exception xxx) {}
        return si;
     }

    public int getNumGPs() {
        if (gps == null) {
            loadLocalGPCache();
        }
        // The load may leave the cache null, in which case the count is 0.
        if (gps != null) {
            return gps.size();
        }
        return 0;
    }


/**
 * Returns the GP cache, keyed on code.
 * It is loaded once from localgpcache.hd in the user root.
 * If the file can't be read an empty cache is returned.
 */
public Hashtable loadLocalGPCache()
{
    // The cache is static, so the first successful load is shared by every instance. Later edits
    // to localgpcache.hd are not seen until the class is reloaded.
    if (gps!=null)
    { return gps;
    }

    String fn=NCaseUI.getUserRoot()+NCaseUI.getFileSeparator()+"localgpcache.hd";
    try
    { Hdr gpdb=new Hdr(fn);
      // The table is assigned before parsing. If Hdr construction succeeds, a file whose entries
      // are all malformed still leaves an empty, non-null cache that is never reloaded.
      gps=new Hashtable();
      for (Enumeration e=gpdb.elements();e.hasMoreElements();)
      { String gp=(String)(e.nextElement());
        // Each entry needs at least six ";"-separated fields: code;name;unused;group;org;type. A
        // shorter entry runs out of tokens and is skipped by the catch below.
        StringTokenizer st=new StringTokenizer(gp,";");
        try
        { String code=st.nextToken();
          String name=st.nextToken();
          // third field unused
          st.nextToken();
          String grpCode=st.nextToken();
          String orgCode=st.nextToken();
          String type=st.nextToken();
          GPInfo gpi=new GPInfo(code,type,name,grpCode,orgCode);
          // A later entry with a duplicate code replaces the earlier one.
          gps.put(code,gpi); // keyed on the code.
        }
        catch(Exception ex)
        { continue; // probably a bad entry
        }
      }
      return gps;
    }
    catch(Exception ex)
    { return makeLocalGPCache();
    }
}

/**
 * Returns an empty GP cache.
 */
private Hashtable makeLocalGPCache()
{ return new Hashtable();
}

/**
 * Lists the differences in name, sex and birth date between the stored patient and the given details.
 */
private String getConflictDetails(Hdr notSQLDetails) throws Hl7Exception
{
	String details="";
	Connection c=null;
	try
	{
		String uhno=notSQLDetails.getString("[0x0010][0x0020]","NOPATID");
		c=openConnection();
		if (c==null)
		{ return "SQL connection = null";
		}
		String query="SELECT PatNam,PatBirDat,PatSex FROM PatientLevel WHERE PatID=?";
		PreparedStatement s=c.prepareStatement(query);
		s.setString(1,uhno);
		if (s.execute())
		{
			ResultSet r=s.getResultSet();
			if (r!=null)
			{
			   	if (r.next())
				{
					// name,birdate,sex
				    String sName=r.getString(1);
				    String sBirDate=r.getString(2);
					String sSex=r.getString(3);
					boolean match=isNameMatch(sName,notSQLDetails.getString("[0x0010][0x0010]"));
					if (!match)
					{
					 details+=sName+" <> "+notSQLDetails.getString("[0x0010][0x0010]")+"\n";
					}
					// Sex and birth date are read without a null check. A NULL column throws
					// NullPointerException, which the outer catch reports as an Hl7Exception.
					if(!sSex.equalsIgnoreCase(notSQLDetails.getString("[0x0010][0x0040]","")))
					{
					 details+=sSex+" <> "+notSQLDetails.getString("[0x0010][0x0040]","")+"\n";
					}
					if(!sBirDate.equals(notSQLDetails.getString("[0x0010][0x0030]")))
					{
					 // The last difference has no trailing newline, so the result has no final
					 // line break.
					 details+=sBirDate+" <> "+notSQLDetails.getString("[0x0010][0x0030]");
					}
				}
				try
				{ r.close();
				}
				catch(Exception ex)
				{}
			}
		}
		try
		{
			s.close();
		}
		catch (Exception e)
		{}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		// Any SQL or null-value failure becomes an Hl7Exception, after the connection is closed.
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check consistency<").append(ex).append("> for patid=").append(notSQLDetails.getString("[0x0010][0x0020]")).toString());
	}
	try
	{
		c.close();
	}
	catch (Exception e)
	{}
	return details;
}

/**
 * Check Patient Consistency.
 * @return -1 = not found, 0 = consistent, 1 = inconsistent, 2 = consistent but address or phone differ.
 */
private int checkPatientConflict(Hdr notSQLDetails) throws Hl7Exception
{
	// -1 is also returned when no connection could be opened, so it cannot be told apart from
	// "patient not found".
	int consistence = -1;
	Connection c=null;
	try
	{
		String uhno=notSQLDetails.getString("[0x0010][0x0020]","NOPATID");
		c=openConnection();
		if (c==null)
		{ return consistence;
		}
		String query="SELECT PatNam,PatBirDat,PatSex,PatAddr,Phones FROM PatientLevel WHERE PatID=?";
		PreparedStatement s=c.prepareStatement(query);
		s.setString(1,uhno);
		if (s.execute())
		{
			ResultSet r=s.getResultSet();
			if (r!=null)
			{
			   	if (r.next())
				{
					// name,birdate,sex
				    String sName=r.getString(1);
				    String sBirDate=r.getString(2);
					String sSex=r.getString(3);
					String sAddr=r.getString(4);
					String sPhone=r.getString(5);
					// Address, phone and sex default to "" so a NULL column does not throw, but a
					// NULL name or birth date still does.
					if(sAddr==null)
					{ sAddr="";
					}
					if(sPhone==null)
					{ sPhone="";
					}
					if(sSex==null)
					{ sSex="";
					}
					boolean match=isNameMatch(sName,notSQLDetails.getString("[0x0010][0x0010]"));
					// Name, sex and birth date decide between 1 and the matching cases. Address
					// and phone only choose between 0 and 2.
					if(match && sSex.equalsIgnoreCase(notSQLDetails.getString("[0x0010][0x0040]","")) && sBirDate.equals(notSQLDetails.getString("[0x0010][0x0030]")))
					{
					   if(sAddr.equals(notSQLDetails.getString("[0x0010][0x1040]")) && sPhone.equals(notSQLDetails.getString("[0x0010][0x2154]")))
					   {
					     consistence=0;
					   }
					   else
					   { consistence=2;
					   }
					}
					else
					{ consistence=1;
					}
				}
				try
				{ r.close();
				}
				catch(Exception ex)
				{}
			}
		}
		try
		{
			s.close();
		}
		catch (Exception e)
		{}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check consistency<").append(ex).append("> for patid=").append(notSQLDetails.getString("[0x0010][0x0020]")).toString());
	}
	try
	{
		c.close();
	}
	catch (Exception e)
	{}
	return consistence;
}

/**
 * Moves a proxy order from its old accession number ("[0x0020][0x0010]" of one) to the new one
 * ("[0x0008][0x0050]" of one) for the patient of loadedOne, and records the change in the event table.
 */
private void updateProxyOrder(Hdr one,Hdr loadedOne) throws Hl7Exception
{
	// First get Event details before they are changed.
    final java.util.Date now=new java.util.Date(System.currentTimeMillis());
	String today=NCaseUI.getNormalizedDate(now);
    String time=NCaseUI.getNormalizedTime(now);
	// Passing the time through Double.parseDouble turns it into a numeric literal, because it is
	// spliced into the INSERT unquoted. For example "093005" becomes "93005.0".
	time=new StringBuffer().append("").append(Double.parseDouble(time)).toString();

	String oldAcc = one.getString("[0x0020][0x0010]","");
	String newAcc = one.getString("[0x0008][0x0050]");
	String uhno = loadedOne.getString("[0x0010][0x0020]");
	String owner ="";
	String oldEventData ="";
	Connection c=null;
	Connection c2=null;

    try
    {
		// Each phase opens its own connection. The read, the two updates and the event insert do
		// not share a transaction.
		c=openConnection();
        String sql="SELECT Owner, EventData from EventTable where AccNum=? AND PatID=?";
        PreparedStatement s=c.prepareStatement(sql);
        s.setString(1,oldAcc);
        s.setString(2,uhno);
        if (s.execute())
        {
            ResultSet r=s.getResultSet();
            // If the old accession has no event for this patient, the method returns before
            // OrderTable is touched. In that case the order keeps its old accession number.
            if (r==null || !r.next())
            {
				// no event for this order, nothing to move
				try
				{ c.close();
				}
				catch (Exception e)
				{}
				return;
			}
			owner = r.getString(1);
			oldEventData= r.getString(2);
		}
	}
	catch(Exception ex)
    { ex.printStackTrace();
    }
	try
    { c.close();
    }
    catch (Exception e)
    {}

	// Now update the old order with the new accnum
	try
    {
		c2=openConnection();
        // OrderTable links to the patient through PatParent, while EventTable uses PatID. Both
        // updates are limited to this patient so another patient's order with the same number
        // stays unchanged.
        String sql="UPDATE OrderTable SET AccNum=? where AccNum=? AND PatParent=?";
        PreparedStatement s2=c2.prepareStatement(sql);
        s2.setString(1,newAcc);
        s2.setString(2,oldAcc);
        s2.setString(3,uhno);
		s2.executeUpdate();
		sql="UPDATE EventTable SET AccNum=? where AccNum=? AND PatID=?";
		PreparedStatement s2e=c2.prepareStatement(sql);
		s2e.setString(1,newAcc);
		s2e.setString(2,oldAcc);
		s2e.setString(3,uhno);
		s2e.executeUpdate();
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
		try
		{
			c2.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not update proxy order<").append(ex).append("> with Accession=").append(newAcc).toString());
	}

	try
	{ c2.close();
	}
	catch (Exception e)
	{ }

	// Record the re-allocation in the event table
	String eventSql="INSERT into EventTable Values("+today+","+time+",?,'"
		+"RE_ALLOC','"+"RE_ALLOC','"+"RE_ALLOC','"+"RIS_PROXY',"
		+"?,'"+"','',0,'',?"
		+",?,'"+"','','',"+today
		+","+time+",'RIS_PROXY','"+"RIS_PROXY',"
		+"?)";
	Connection c3=null;
	try
	{   c3=openConnection();
		PreparedStatement s3=c3.prepareStatement(eventSql);
		s3.setString(1,owner+"/"+oldAcc);
		s3.setString(2,owner);
		s3.setString(3,newAcc);
		s3.setString(4,oldAcc);
		s3.setString(5,oldEventData);
		s3.executeUpdate();

	}
	catch (Exception ex)
    { // not serious, so no exception thrown.
        // A failed event insert is only traced, because the accession move above has already been
        // written.
        NCaseUI.trace("PJRisClient",new StringBuffer().append("getFillerForPlacer.addEvent[ALLOC]<").append(eventSql).append(">:").append(ex).toString(),2);
	}
	try
	{ c3.close();
	}
    catch (Exception e2)
    {}
}

/**
 * Check order consistency.
 * @return -1 = not found, 0 = consistent, 1 = procedure or date differ, 2 = other details differ.
 */
private int checkOrderConflict(Hdr notSQLDetails) throws Hl7Exception
{
  int consistence = -1;
    Connection c=null;
	try
	{
		String uhno=notSQLDetails.getString("[0x0008][0x0050]","");
		c=openConnection();
	    if (c==null)
		{ return consistence;
		}
		String query="SELECT ProcCode,StuDat,StuTim,Referrer,Status,SiteCode FROM OrderTable WHERE AccNum=?";
        PreparedStatement s=c.prepareStatement(query);
        s.setString(1,uhno);
		if (s.execute())
		{
		 	ResultSet r=s.getResultSet();
			if (r!=null)
			{
		      	if (r.next())
				{
		            String sProcCode=r.getString(1);
		            String sStuDat=r.getString(2);
					String sStuTim=r.getString(3);
					// The stored time is normalized before it is compared with [0x0008][0x0030]. A
					// raw column value could differ in format from an equal time.
					sStuTim = NCaseUI.getNormalizedTime(sStuTim);
					String sReferrer=r.getString(4);
					String sStatus=r.getString(5);
					String sSiteCode=r.getString(6);
				    // Procedure code and study date are checked first. Any mismatch there gives 1,
				    // even if the other fields also differ.
				    if(sProcCode.equals(notSQLDetails.getString("[0x0040][0x1001]")) && sStuDat.equals(notSQLDetails.getString("[0x0008][0x0020]")))
					{
					   if(sReferrer.equals(notSQLDetails.getString("[0x0008][0x0090]")) && sStatus.equals(notSQLDetails.getString("[0x0032][0x000a]")) && sSiteCode.equals(notSQLDetails.getString("[0x0032][0x1020]")) && sStuTim.equals(notSQLDetails.getString("[0x0008][0x0030]")))
					   {
					     consistence=0;
					   }
					   else
					   { consistence=2;
					   }
					}
					else
					{ consistence=1;
					}
			   }
			   try
			   { r.close();
	           }
    	       catch(Exception ex)
        	   {}
	       }
		}
	   try
	   {
			s.close();
	   }
	   catch (Exception e)
	   {}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check order<").append(ex).append("> with Accession=").append(notSQLDetails.getString("[0x0008][0x0050]")).toString());
	}
	try
	{
	   c.close();
	}
	catch (Exception e)
	{}
	return consistence;
}

/**
 * Check procedure consistency.
 * @return -1 = not found, 0 = consistent, 1 = description differs, 2 = expected duration differs.
 */
private int checkExamConflict(String procCode,String descr,int expectedDuration) throws Hl7Exception
{
  int consistence = -1;
    Connection c=null;
	try
	{
		c=openConnection();
	    if (c==null)
		{ return consistence;
		}
		String query="SELECT Description,ExpectedDuration FROM ExamTable WHERE ProcCode=?";
        PreparedStatement s=c.prepareStatement(query);
        s.setString(1,procCode);
		if (s.execute())
		{
		 	ResultSet r=s.getResultSet();
			if (r!=null)
			{
		      	if (r.next())
				{
		            String oldDescription = r.getString(1);
					if (! oldDescription.equals(descr))
					{
						consistence=1;
					}
					else
					{
						consistence=0;
						// A duration of zero or less means "not given", so only the description is
						// compared.
						if (expectedDuration > 0)
					    {
							if(r.getInt(2) != expectedDuration)
							{
						        consistence=2;
							}
					   }
					}
				}
			   try
			   { r.close();
	           }
    	       catch(Exception ex)
        	   {}
	       }
		}
	   try
	   {
			s.close();
	   }
	   catch (Exception e)
	   {}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check Procedure<").append(ex).append("> with ProcCode=").append(procCode).toString());
	}
	try
	{
	   c.close();
	}
	catch (Exception e)
	{}
	return consistence;
}

/**
 * Check entity consistency.
 * @return -1 = not found, 0 = consistent, 1 = description differs, 2 = other details differ.
 */
private int checkEntityConflict(String entityID,String descr,String loc,String org,String aets,String modalities) throws Hl7Exception
{
  int consistence = -1;
    Connection c=null;
	try
	{
		c=openConnection();
	    if (c==null)
		{ return consistence;
		}
		String query="SELECT Description,Location,Organization,AETs,Modalities FROM EntityTable WHERE EntityID=?";
        PreparedStatement s=c.prepareStatement(query);
        s.setString(1,entityID);
		if (s.execute())
		{
		 	ResultSet r=s.getResultSet();
			if (r!=null)
			{
		      	if (r.next())
				{
		            String oldDescr = r.getString(1);
					String oldLoc = r.getString(2);
					String oldOrg = r.getString(3);
					String oldAETs = r.getString(4);
					String oldModality = r.getString(5);
					// The description is compared first. A differing description gives 1 even when
					// other fields also differ.
					if (!oldDescr.equals(descr))
					{
						consistence=1;
					}
					else if(oldLoc.equals(loc) && oldOrg.equals(org) && oldAETs.equals(aets) && oldModality.equals(modalities))
					{
						consistence=0;
					}
					else
					{
						consistence=2;
					}
				}
			   try
			   { r.close();
	           }
    	       catch(Exception ex)
        	   {}
	       }
		}
	   try
	   {
			s.close();
	   }
	   catch (Exception e)
	   {}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check Entity<").append(ex).append("> with EntityID=").append(entityID).toString());
	}
	try
	{
	   c.close();
	}
	catch (Exception e)
	{}
	return consistence;
}

/**
 * Check Referrer conflict based on code and name.
 * @return -1 - not found, 0 - no conflict, 1 - the name differs
 */
private int checkReferrerConflict(String code,String name) throws Hl7Exception
{
  int consistence = -1;
    Connection c=null;
	try
	{
	    c=openConnection();
	    if (c==null)
		{ return consistence;
		}
		String query="SELECT Name from ReferTable WHERE Code=?";
        PreparedStatement s=c.prepareStatement(query);
        s.setString(1,code);
		if (s.execute())
		{
		 	ResultSet r=s.getResultSet();
			if (r!=null)
			{
		      	if (r.next())
				{
		            String oldName = r.getString(1);
					if (!oldName.equals(name))
					{
						consistence=1;
					}
					else
					{
						consistence=0;
					}
				}
			   try
			   { r.close();
	           }
    	       catch(Exception ex)
        	   {}
	       }
		}
	   try
	   {
			s.close();
	   }
	   catch (Exception e)
	   {}
	}
	catch(Exception ex)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{}
		throw new Hl7Exception(new StringBuffer().append("PJRisClient could not check Referrer<").append(ex).append("> with Code=").append(code).toString());
	}
	try
	{
	   c.close();
	}
	catch (Exception e)
	{}
	return consistence;
}


/**
 * Reads an entity's description, location, organization, AE titles and modalities into a Hdr keyed
 * by the matching tags.
 */
private Hdr getEntityDetails(String entityID) throws Hl7Exception
{
  // If the connection cannot be opened or the entity is not found, an empty Hdr is returned rather
  // than null.
  Hdr details = new Hdr();
  Connection c=null;
  try
  {
	  c=openConnection();
	  if (c==null)
	  { return details;
	  }
	  String query="SELECT Description,Location,Organization,AETs,Modalities FROM EntityTable WHERE EntityID=?";
      PreparedStatement s=c.prepareStatement(query);
      s.setString(1,entityID);
	  if (s.execute())
	  {
		  ResultSet r=s.getResultSet();
		  if (r!=null)
		  {
		   	if (r.next())
			{
		      details.put("[0x0008][0x1010]",r.getString(1));
			  details.put("[0x0032][0x1020]",r.getString(2));
		      details.put("[0x0008][0x0080]",r.getString(3));
			  details.put("[0x0032][0x1021]",r.getString(4));
			  details.put("[0x0008][0x0060]",r.getString(5));
			}
			try
			{ r.close();
			}
    	    catch(Exception ex)
        	{}
	    }
	}
	try
	{
	   s.close();
	}
	catch (Exception e)
	{}
  }
  catch(Exception ex)
  {
	  try
	  {
		c.close();
	  }
	  catch (Exception e)
	  {}
	  throw new Hl7Exception(new StringBuffer().append("PJRisClient getEntityDetails<").append(ex).append("> with EntityID=").append(entityID).toString());
  }
  try
  {
	 c.close();
	}
	catch (Exception e)
	{}
  return details;
}

/**
 * Looks up a referrer by code, with its organisation name and address.
 * Falls back to the referrer table alone if that finds nothing.
 */
private GPInfo getReferrerDetails(String code) throws Hl7Exception
{
  // Returns null when the connection cannot be opened or the code is in neither query.
  Connection c=null;
  GPInfo gpi=null;
  try
  {
	  c=openConnection();
	  if (c==null)
	  { return gpi;
	  }
      String query="SELECT ReferTable.Type,ReferTable.Name,ReferTable.GroupParent,ReferTable.OrgParent,OrgTable.Name,ReferTable.Addr_01,ReferTable.Addr_02,ReferTable.Addr_03,ReferTable.Addr_04,ReferTable.Addr_05,ReferTable.Postcode,ReferTable.Phones FROM ReferTable,OrgTable WHERE ReferTable.Code=? AND ReferTable.OrgParent=OrgTable.Code";
	  PreparedStatement s=c.prepareStatement(query);
	  s.setString(1,code);
	  if (s.execute())
	  {
		  ResultSet r=s.getResultSet();
		  if (r!=null)
		  {
		   		if (r.next())
				{
					Address addr = new Address(r.getString(6),
					 				 	 	   r.getString(7),
											   r.getString(8),
											   r.getString(9),
											   r.getString(10),
											   "",
											   r.getString(11));
					// The address is built from five lines with an empty sixth slot and the
					// postcode.
					gpi=new GPInfo(code,r.getString(1),r.getString(2),r.getString(3),r.getString(4),r.getString(5),null,"0", addr.getAddress(),r.getString(12));
		        }
		  }
		try
		{ r.close();
		}
		catch(Exception ex)
		{}
	  }
	try
	{
	   s.close();
	}
	catch (Exception e)
	{}
  }
  catch(Exception ex)
  {
	try
	{
	  c.close();
	}
	catch (Exception e)
	{}
	throw new Hl7Exception(new StringBuffer().append("PJRisClient getReferrerDetails<").append(ex).append("> with code=").append(code).toString());
  }

	// if nothing was found (a proxy has no organisation), get type, name and codes from the referrer table alone
	if (gpi!=null)
	{
		try
		{
		 	c.close();
		}
		catch (Exception e)
		{}
		return gpi;
	}
	// try again just looking for code in table
	try
	{
	   String query="SELECT ReferTable.Type,ReferTable.Name,ReferTable.GroupParent,ReferTable.OrgParent FROM ReferTable WHERE ReferTable.Code=?";
	   PreparedStatement s=c.prepareStatement(query);
	   s.setString(1,code);
	   if (s.execute())
	   {
		  ResultSet r=s.getResultSet();
		  if (r!=null)
		  {
			 	// The fallback query runs on the same connection as the join; it is still open
			 	// here because the join path closes it only on failure or when a match was found.
			 	if (r.next())
			   {
						// This fallback GPInfo has an empty organisation name and no address or
						// phones.
						gpi=new GPInfo(code,r.getString(1),r.getString(2),r.getString(3),r.getString(4),"");
					}
					 try
					 { r.close();
					 }
					 catch(Exception ex)
					 {}
		  }
	  }
	  
	  try
	  {
		 s.close();
	  }
	  catch (Exception e)
	  {}
   }
   catch(Exception ex)
	 {
	   try
		 {
			  c.close();
		 }
		 catch (Exception e)
		 {}
		 throw new Hl7Exception(new StringBuffer().append("PJRisClient getReferrerDetails<").append(ex).append("> without group, code=").append(code).toString());
	 }

	try
	{
	   c.close();
	}
	catch (Exception e)
	{}
  return gpi;
}


	// external API and service activation -------------

	private boolean getTakeAction (String what, String hl7Orc, String hl7Obr, String hl7Msh)
	{
		// executed actions
		if ("orderaddp".equals (what)) return true;
		if ("reportaddp".equals (what)) return true;
		if ("orderadde".equals (what)) return true;

		// programmables:

		if ("orderupdatee".equals (what))
		{
			// A key looks like "hl7addtodb[procedure definitions][<orc>].<msh>"; when it is
			// absent, Ris.order.autoUpdateExam decides, and that defaults to false.
			return NCaseUI.getBoolean ("hl7addtodb[procedure definitions]["+hl7Orc+"]."+hl7Msh,NCaseUI.getBoolean ("Ris.order.autoUpdateExam",false));
		}
		if ("orderammendp".equals (what))
		{
			return NCaseUI.getBoolean ("hl7addtodb[demographics]["+hl7Orc+"]."+hl7Msh,true);
		}
		if ("orderchangep".equals (what))
		{
			return NCaseUI.getBoolean ("hl7addtodb[demographics]["+hl7Orc+"]."+hl7Msh,true);
		}
		if ("updateaddp".equals (what))
		{
			return true;
		}
		if ("reportammendp".equals (what))
		{
			return NCaseUI.getBoolean ("hl7addtodb[demographics]["+hl7Orc+"]."+hl7Msh,NCaseUI.getBoolean ("Ris.report.autoUpdatePatient",true));
		}
		if ("reportammendo".equals (what))
		{
			return NCaseUI.getBoolean ("hl7addtodb[order details]["+hl7Orc+"]."+hl7Msh,NCaseUI.getBoolean ("Ris.report.autoUpdateOrder",false));
		}
		if ("updategp".equals (what))
		{
			return NCaseUI.getBoolean ("hl7addtodb[referrer details]["+hl7Orc+"]."+hl7Msh,NCaseUI.getBoolean ("Ris.order.autoUpdateReferrer",false));
		}
		if ("updatehasoldexam".equals (what))
		{
			return false;
		}
		if ("updateexisting".equals (what))
		{
			return true;
		}
		if ("updatemerge".equals (what))
		{
			return true;
		}
		if ("unknownmerge".equals (what))
		{
			return true;
		}

		return false;
	}


	/**
	 * Returns whether the insert ran. The cache is updated even when the insert fails or throws,
	 * so later lookups can see a code the database lacks. An early return on a null connection
	 * skips the cache.
	 */
	public boolean addExamCode (String code, String description, String modality, String region, String scheme, String version, int duration)
	{
		Connection conn = null;
		boolean ok 		= false;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return false;
			}

			Statement stmt = conn.createStatement ();			
			stmt.executeUpdate ("INSERT into ExamTable Values('"+getEscString (code)+"','"+getEscString (description)+"',"+
																"'"+getEscString (modality)+"','"+getEscString (region)+
																"','"+getEscString (scheme)+"','"+getEscString (version)+"',"+
																duration+")");
			ok = true;

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","addExamCode failed:"+e,2);
		}

		// conn may be null when openConnection threw; the NullPointerException is swallowed here.
		try { conn.close (); }
		catch (Exception ex){ }

		// Duration is passed to the cache, but scheme and version are not.
		cacheProcedureCode (new ProcedureCode (code,description,modality,region,duration)); 

		return ok;
	}

	/**
	 * The UPDATE matching no ProcCode still reports true, and the cache still gains the code.
	 */
	private boolean updateExamCode (String code, String description, String modality, String region, String scheme, String version, int duration)
	{
		Connection conn = null;
		boolean ok 		= false;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return false;
			}

			Statement stmt = conn.createStatement ();			
			stmt.executeUpdate ("UPDATE ExamTable SET Description='"+getEscString (description)+"',"+
													"Modality='"+getEscString (modality)+"',"+
													"BodyPart='"+getEscString (region)+"',"+
													"CodeScheme='"+getEscString (scheme)+"',"+
													"CodeRevision='"+getEscString (version)+"',"+
													"ExpectedDuration="+duration+" "+
											    "WHERE ProcCode='"+getEscString (code)+"'");
			ok = true;

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","updateExamCode failed:"+e,2);
		}

		try { conn.close (); }
		catch (Exception ex){ }

		cacheProcedureCode (new ProcedureCode (code,description,modality,region,duration)); 

		return ok;
	}


	/**
	 * Replaces the cached entry with the same code, or else appends one. Running past the end of
	 * the array or a null cache ends the search by exception. Each append copies the whole array,
	 * and codes are compared by their code field only.
	 */
	protected void cacheProcedureCode (ProcedureCode code)
	{
		try
		{
			int i = 0;

			while (true)
			{
				if (codeCache[i].code.equals (code.code))
				{
					codeCache[i] = code;

					return;
				}

				i++;
			}
		}
		catch (Exception ex)
		{
			// not found
		}

		// When codeCache is still null, a one-element array is created.
		if (codeCache != null)
		{
			ProcedureCode [] tmp = new ProcedureCode [codeCache.length+1];

			System.arraycopy (codeCache,0,tmp,0,codeCache.length);

			tmp [codeCache.length] = code;

			codeCache = tmp;
		}
		else
		{
			codeCache = new ProcedureCode [1];
			codeCache [0] = code;
		}
	}


	public boolean addEntity (String type, String id, String description, String location, String organisation, String aets, String modalities)
	{
		Connection conn = null;
		boolean ok 		= false;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return false;
			}

			Statement stmt = conn.createStatement ();			
			stmt.executeUpdate ("INSERT into EntityTable Values('"+getEscString (type)+"','"+getEscString (id)+"','"+getEscString (description)+"',"+
																"'"+getEscString (location)+"','"+getEscString (organisation)+
																"','"+getEscString (aets)+"','"+getEscString (modalities)+"')");
			ok = true;

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","addEntity failed:"+e,2);
		}

		try { conn.close (); }
		catch (Exception ex){ }

		return ok;
	}

	/**
	 * Keyed on EntityID; type is updated along with the other columns, so an entity can change its
	 * type.
	 */
	public boolean updateEntity (String type, String id, String description, String location, String organisation, String aets, String modalities)
	{
		Connection conn = null;
		boolean ok 		= false;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return false;
			}

			Statement stmt = conn.createStatement ();			
			stmt.executeUpdate ("UPDATE EntityTable SET EntityType='"+getEscString (type)+"',Description='"+getEscString (description)+"',"+
															"Location='"+getEscString (location)+"',"+
															"Organization='"+getEscString (organisation)+"',"+
															"AETs='"+getEscString (aets)+"',"+
															"Modalities='"+getEscString (modalities)+"' "+
											    "WHERE EntityID='"+getEscString (id)+"'");
			ok = true;

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","updateEntity failed:"+e,2);
		}

		try { conn.close (); }
		catch (Exception ex){ }

		return ok;
	}

	private void addReferrer (String code, String name, String groupName, String org) throws Hl7Exception
	{
		// stub the call into the generic update, all must use the same arrangement
		addReferrer ("REFERRER",code,name,"","","","","","","","ADDED","","",groupName,org);
	}



	/**
	 * org and groupName are cut to 16 characters before writing; the other fields are sent as
	 * given. A null org or groupName throws before any connection is opened. Database failures
	 * come back as Hl7Exception; a null connection returns silently.
	 */
	private void addReferrer (String type, String code, String firstName, String addr1, String addr2, 
										  String addr3, String addr4, String addr5, String pCode,
										  String phones, String status, String entGroup, String entName,
										  String groupName, String org) throws Hl7Exception
	{
		if (org.length ()>16)
		{
			NCaseUI.trace ("PJRisClient","addReferrer for "+org+" (Group) will be truncated",3);
			org = org.substring (0,16);
		}

		if (groupName.length ()>16)
		{
			NCaseUI.trace ("PJRisClient","addReferrer for "+groupName+" (Owner) will be truncated",3);
			groupName = groupName.substring (0,16);
		}

		Connection conn = null;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return;
			}

			Statement stmt = conn.createStatement ();

			Date rightNow = new Date (System.currentTimeMillis ());

			String dateNow = NCaseUI.getNormalizedDate (rightNow);
			String timeNow = NCaseUI.getNormalizedTime (rightNow);

			// write the referrer to the database for future reference
			stmt.executeUpdate ("INSERT into ReferTable Values('"+getEscString (code)+"','"+getEscString (firstName)+"','"+getEscString (type)+"',"+
																 "'"+getEscString (addr1)+"','"+getEscString (addr2)+"','"+getEscString (addr3)+"',"+
																 "'"+getEscString (addr4)+"','"+getEscString (addr5)+"','"+getEscString (pCode)+"',"+
																 "'"+getEscString (phones)+"','"+getEscString (status)+"',"+
																 "'"+getEscString (entGroup)+"','"+getEscString (entName)+"',"+
																 dateNow+","+timeNow+","+
																 "'"+getEscString (groupName)+"','"+getEscString (org)+"')");

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","addReferrer failed:"+e,2);
			throw new Hl7Exception ("addReferrer failed:"+e);
		}

		try { conn.close (); }
		catch (Exception ex){ }
	}


	private void updateReferrer (String code, String firstName, String groupName, String org) throws Hl7Exception
	{
		// stub the call into the generic update, all must use the same arrangement
		updateReferrer ("REFERRER",code,firstName,"","","","","","","","AMMENDED","","",groupName,org);
	}



	/**
	 * Unlike addReferrer, the fields are not truncated and the date and time columns, group name
	 * and org are not updated.
	 */
	private void updateReferrer (String type, String code, String firstName, String addr1, String addr2, 
										  String addr3, String addr4, String addr5, String pCode,
										  String phones, String status,String entGroup, String entName,
										  String groupName, String org) throws Hl7Exception
	{
		Connection conn = null;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return;
			}

			Statement stmt = conn.createStatement ();

			Date rightNow = new Date (System.currentTimeMillis ());

			NCaseUI.getNormalizedDate (rightNow);
			NCaseUI.getNormalizedTime (rightNow);

			// write Referrer to the database for future reference
			stmt.executeUpdate ("UPDATE ReferTable SET Name='"+getEscString (firstName)+"',Type='"+getEscString (type)+"',Addr_01='"+getEscString (addr1)+"',Addr_02='"+getEscString (addr2)+"',"+
																	 "Addr_03='"+getEscString (addr3)+"',Addr_04='"+getEscString (addr4)+"',Addr_05='"+getEscString (addr5)+"',"+
																	 "Postcode='"+getEscString (pCode)+"',Phones='"+getEscString (phones)+"',Status='"+getEscString (status)+"',"+
																	 "GroupParent='"+getEscString (entGroup)+"',OrgParent='"+getEscString (entName)+"' WHERE Code='"+getEscString (code)+"'");

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			NCaseUI.trace ("PJRisClient","updateReferrer failed:"+e,2);
			throw new Hl7Exception ("updateReferrer failed:"+e);
		}

		try { conn.close (); }
		catch (Exception ex){ }
	}


	/**
	 * Details for an entity are cached in the shared static table only when the lookup returns
	 * fields. A miss is therefore queried again on every call. A blank description yields the
	 * group ID itself.
	 */
	public String getStationDescription (String groupID)
	{
		if (entities==null)
		{
			entities = new Hashtable ();
		}
		else
		{
			Object old = entities.get (groupID);

			if (old!=null)
			{
				String desc = ((Hdr)old).getString ("[0x0008][0x1010]",groupID);

				if (desc.trim ().length ()<1)
				{
					return groupID;
				}

				return desc;
			}
		}

		// not seen yet

		Hdr tmp = new Hdr ();

		try
		{
 			tmp = getEntityDetails (groupID);

			if (tmp.size ()>0)
			{
				entities.put (groupID,tmp);
			}
		}
		catch (Exception ex)
		{
			NCaseUI.trace ("PJRisClient","getStationDescription failed:"+ex,2);
		}

		String desc = tmp.getString ("[0x0008][0x1010]",groupID);

		if (desc.trim ().length ()<1)
		{
			return groupID;
		}

		return desc;
	}

		
	/**
	 * Known two-letter modality codes pass straight through. A cached entity with blank modalities
	 * gives "OT", while a fresh lookup with blank modalities gives the group ID back. The two
	 * paths disagree.
	 */
	public String getStationModalities (String groupID)
	{
		if ((groupID.length ()==2)&&(("CR".equals (groupID))||
													("MR".equals (groupID))||
													("NM".equals (groupID))||
													("CT".equals (groupID))||
													("US".equals (groupID))||
													("DX".equals (groupID))||
													("PT".equals (groupID))||
													("XA".equals (groupID))))
		{
			// already a modality code, just return it
			return groupID;
		}


		if (entities==null)
		{
			entities = new Hashtable ();
		}
		else
		{
			Object old = entities.get (groupID);

			if (old!=null)
			{
				String modalities = ((Hdr)old).getString ("[0x0008][0x0060]",groupID);

				if (modalities.trim ().length ()<1)
				{
					return "OT";
				}

				return modalities;
			}
		}

		// not seen yet

		Hdr tmp = new Hdr ();

		try
		{
 			tmp = getEntityDetails (groupID);

			if (tmp.size ()>0)
			{
				entities.put (groupID,tmp);
			}
		}
		catch (Exception ex)
		{
			NCaseUI.trace ("PJRisClient","getStationModalities failed:"+ex,2);
		}

		String modalities = tmp.getString ("[0x0008][0x0060]",groupID);

		if (modalities.trim ().length ()<1)
		{
			return groupID;
		}

		return modalities;
	}

	public String getReferrersName (String code)
	{
		GPInfo details = getGPInfo (code);

		// Falls back to the code when the name is empty; this needs getGPInfo to return a non-null
		// name.
		if (details.name.length ()<1)
		{
			return code;
		}

		return details.name;
	}

	// high level service help --------------------------

	public boolean cancelFillerOrders (String callingFac, String callingApp, String type, String version, Hdr responseHash, Hdr oruHash)
	{
		// create a list of orders, then cancel them all.
		Connection conn				= null;
		boolean ok 						= false;
		Vector cancelOrders 		= new Vector ();

		try
		{
			// get the orders
			conn = openConnection ();

			if (conn == null)
			{
				return false;
			}

			Date rightNow 		= new Date (System.currentTimeMillis ());
			NCaseUI.getNormalizedDate (rightNow);
			NCaseUI.getNormalizedTime (rightNow);

			Statement stmt = conn.createStatement ();

			String query = null;
			
			// getPrefixAccessionWithSetID is always false here, so only the plain LIKE branch runs
			// unless a subclass overrides it. Without wildcards in callingFac that LIKE acts as an
			// exact match.
			if (getPrefixAccessionWithSetID (version))
			{
				// match accession numbers carrying a set ID prefix
				query = "SELECT AccNum FROM OrderTable WHERE AccNum LIKE 'X%-"+getEscString (callingFac)+"'";
			}
			else
			{
				query = "SELECT AccNum FROM OrderTable WHERE AccNum LIKE '"+getEscString (callingFac)+"'";
			}

			ok = stmt.execute (query);

			if (ok)
			{
				// got something
				ResultSet rs = null;
				int count = 0;
				rs = stmt.getResultSet ();

				while ((rs!=null)&&(rs.next ()))
				{
					cancelOrders.addElement (rs.getString (1));
				}

				try { rs.close (); }
				catch (Exception ex) { }
			}

			try { stmt.close (); }
			catch (Exception ex) { }
		}
		catch (Exception e)
		{ 
			try { conn.close (); }
			catch (Exception ex) { }

			NCaseUI.trace ("PJRisClient","cancelFillerOrders<"+callingFac+"> Query failed:"+e,2);

			return false;
		}

		// close the connection before updating the .Status
		try { conn.close (); }
		catch (Exception ex){ }

		boolean allOk = true;

		// cancel the list of orders
		for (int i=0; i<cancelOrders.size (); i++)
		{
			String tmpAcc = (String)cancelOrders.elementAt (i);

			// The arguments are shifted against cancelOrder's parameters: callingApp lands in
			// callingFac, type in callingApp, and so on. A failure on one order does not stop the
			// rest.
			ok = cancelOrder (tmpAcc,callingApp,type,version,responseHash,oruHash);

			if (!ok)
			{
				// failure cancelling an order
				NCaseUI.trace ("PJRisClient","cancelFillerOrders<"+tmpAcc+"> Cancel exam failed",2);

				allOk = false;
			}
		}

		return allOk;
	}


	public boolean cancelOrder (String accNum, String callingFac, String callingApp, String type, Hdr headerData, Hdr oruHash)
	{
		boolean ok = true;

		// the order is CANCELLED

		String comment = oruHash.getString ("[0x0038][0x0008]");
	
		// The comment falls back from [0x0038][0x0008] to [0x0032][0x4000]. Both may be null, and
		// then the status is set without a comment.
		if ((comment==null)||(comment.trim ().length ()<1))
		{
			// fall back to the requesting comments as the reason
			comment = oruHash.getString ("[0x0032][0x4000]");
		}

		try
		{
			// The callingApp and type values take the fromFac and fromApp slots; these are not
			// used in the SQL.
			setOrderStatus (accNum,callingApp,type,"CANCELLED",comment);
		}
		catch (Exception e)
		{
			NCaseUI.trace ("PJRisClient","Cancel Order setStatus CANCELLED:"+e,2);
			ok = false;
		}

		return ok;
	}



	public void setOrderStatus (String accNum, String fromFac, String fromApp, String status) throws Hl7Exception
	{
		setOrderStatus (accNum,fromFac,fromApp,status,null);
	}


	public void setOrderStatus (String accNum, String fromFac, String fromApp, String status, String comment) throws Hl7Exception
	{
		Connection conn = null;

		try
		{
			// update database
			conn = openConnection ();

			if (conn == null)
			{
				return;
			}

			Statement stmt = conn.createStatement ();

			String query = null;

			// A blank comment leaves the existing Comments column untouched instead of clearing
			// it.
			if ((comment!=null)&&(comment.trim ().length ()>0))
			{
				query = "UPDATE OrderTable SET Status='"+getEscString (status)+"',Comments='"+getEscString (comment)+"'"+
							" WHERE AccNum='"+getEscString (accNum)+"'";
			}
			else
			{
				query = "UPDATE OrderTable SET Status='"+getEscString (status)+"'"+
							" WHERE AccNum='"+getEscString (accNum)+"'";
			}

			try
			{
				stmt.executeUpdate (query);
			}
			catch (Exception e)
			{
				NCaseUI.trace ("PJRisClient","setOrderStatus:"+e,2);

				throw e;
			}
		}
		catch (Exception e)
		{ 
			try { conn.close (); }
			catch (Exception ex) { }

			// Any failure, including a rethrown SQL error, reaches the caller as Hl7Exception. An
			// update that matches no AccNum is not an error.
			throw new Hl7Exception ("PJRisClient setOrderStatus<"+e+"> for order="+accNum);
		}

		try { conn.close (); }
		catch (Exception ex){ }
	}


	// utility, type/revision based implementation --------------------

	protected boolean getFillerFromORC (String callingApp)
	{
		// The match is a substring match, case-sensitive.
		if (callingApp.indexOf ("MediSystems")>=0)
		{
			return true;
		}

		return false;
	}

	protected boolean getPrefixAccessionWithSetID (String revision)
	{
		return false;
	}

	protected String getFillerNumber (Hdr headerData, Hl7Message tmp, int fieldPos)
	{
		return getFillerNumber (headerData,tmp,fieldPos,tmp.getMessageClass ());
	}

	protected String getFillerNumber (Hdr headerData, Hl7Message tmp, int fieldPos, String version)
	{
		String ideal = "";

		// --  ORC-4 Placer Group Number
		// --  ORC-2 Placer Order Number  
		// --  ORC-3 Filler Order Number
		// --  OBR-2 Placer Order Number 
		// --  OBR-3 Filler Order Number

		
		String placerGroupNumber = tmp.getComponent (fieldPos,"ORC",4,0,0);

		// All three parts must hold: a non-empty ORC-4 that matches ORC-2 while ORC-3 is still
		// blank. A group order that already has a filler number falls through to the normal
		// lookup.
		if ((placerGroupNumber.length ()>0)&&(placerGroupNumber.equals (tmp.getComponent (fieldPos,"ORC",2,0,0)))&&
			 (tmp.getComponent (fieldPos,"ORC",3,0,0).length ()==0))
		{
			// group order without a filler number
			return "*";
		}

		Hl7Field mappedPos = getHl7ToDicomMapping (tmp.getCallingFacApp (),"[0x0008][0x0050]",version);

		if (mappedPos!=null)
		{
			// check whether the mapping names a component
			String tmpID = "";

			// With no component named, component index 0 is read, the same index used for plain
			// fields elsewhere in this method.
			if (mappedPos.getComponentCount ()>0)
			{
				tmpID = tmp.getComponent (fieldPos,mappedPos.getSeg (),mappedPos.getField (),mappedPos.getRepeatIndex (),mappedPos.getComponent (0));
			}
			else
			{
				// not a component but the field
				tmpID = tmp.getComponent (fieldPos,mappedPos.getSeg (),mappedPos.getField (),mappedPos.getRepeatIndex (),0);
			}

			if (tmpID.length ()>0)
			{
				ideal = tmpID;

				return ideal;
			}
		}

		// The check uses the calling AE and not the facility; for these callers ORC is tried
		// before OBR, filler before placer.
		if (getFillerFromORC (tmp.getCallingAE ()))
		{
			// ORC-3 Filler Order Number
			ideal = tmp.getComponent (fieldPos,"ORC",3,0,0);

			if (ideal.length ()==0)
			{
				// still not set, so use OBR
				// OBR-3 Filler Order Number
				ideal = tmp.getComponent (fieldPos,"OBR",3,0,0);

				if (ideal.length ()==0)
				{
					// still not set, so use ORC
					// ORC-2 Placer Order Number
					ideal = tmp.getComponent (fieldPos,"ORC",2,0,0);

					if (ideal.length ()==0)
					{
						// still not set, so use OBR
						// OBR-2 Placer Order Number
						ideal = tmp.getComponent (fieldPos,"OBR",2,0,0);
					}
				}
			}
		}
		else
		{
			// OBR-3 Filler Order Number
			ideal = tmp.getComponent (fieldPos,"OBR",3,0,0);

			if (ideal.length ()==0)
			{
				// Acting as filler, which is the default when the flag is unset: an existing
				// placer number is mapped to a re-used filler number, and a fresh accession is
				// only generated when both OBR-2 and ORC-2 are empty.
				if (NCaseUI.getBoolean ("ris.isFiller",true))
				{
					// OBR-2 Placer Order Number
					String placerID = tmp.getComponent (fieldPos,"OBR",2,0,0);

					if (placerID.length ()<1)
					{
						placerID = tmp.getComponent (fieldPos,"ORC",2,0,0);
					}

					if (placerID.length ()>0)
					{
						// The key for re-use is either the calling AE or the called AE, so
						// switching this flag changes which stored filler number a placer ID maps
						// to.
						if (NCaseUI.getBoolean ("Ris.placer.isUniqueCaller"))
						{
							// re-use number per calling device
							ideal = getFillerForPlacer (placerID,tmp.getCallingAE (),tmp.getInstancePath ());
						}
						else
						{	
							// re-use per dicom node.

							ideal = getFillerForPlacer (placerID,tmp.getCalledAE (),tmp.getInstancePath ());
						}
					
						// mark the number as derived from the placer
						headerData.put ("from.placer","true");
					}
					else
					{
						// no placer order ID, generate one
						ideal = getNextAccession ();
					}
				}
				else if (NCaseUI.getBoolean ("ris.isProxy",false))
				{
					// OBR-2 Placer Order Number
					String placerID = tmp.getComponent (fieldPos,"OBR",2,0,0);

					if (placerID.length ()<1)
					{
						placerID = tmp.getComponent (fieldPos,"ORC",2,0,0);
					}

					if (placerID.length ()>0)
					{
						// In proxy mode no accession is generated; with no placer ID the result
						// stays empty.
						ideal = getProxyFillerForPlacer (placerID,tmp.getCallingAE (),tmp.getInstancePath ());
						headerData.put ("from.placer","true");
					}
				}
				else
				{
					// <none>, use a placer number.
					// OBR-2 Placer Order Number
					String placerID = tmp.getComponent (fieldPos,"OBR",2,0,0);

					// This fallback reads ORC-3, the filler field, not ORC-2 as the other branches
					// do.
					if (placerID.length ()==0)
					{
						// fall back to ORC-3
						placerID = tmp.getComponent (fieldPos,"ORC",3,0,0);
					}

					ideal = placerID;
				}
			}
		}

		return ideal;
	}

	protected String getServiceModalities (String from)
	{
		// Only EC is translated, case-insensitively; every other value is returned unchanged.
		if (("EC".equalsIgnoreCase (from)))
		{
			// EC is reported as US
			
			return "US";
		}

		return from;
	}


	/**Override this method for subtypes of PJRisClient to translate the Orgs*/
	protected String getTargetOrg(String orgID)
	{
		return orgID;
	}

	/**Get the full name of the location in which this scan is taking place*/
	protected String getTargetLocation(String entityID)
	{
		// The first call only creates the cache; later calls return a cached entity without a
		// database lookup.
		if (entities == null)
		{
			entities = new Hashtable();
		}
		else
		{
			Object o = entities.get(entityID);

			if (o != null)
			{
				String val = ((Hdr)o).getString("[0x0032][0x1020]", entityID);

				if (val.trim().length() < 1)
				{
					return entityID;
				}

				return val;
			}
		}

		Hdr details = new Hdr();

		try
		{
			details = getEntityDetails(entityID);

			// Only details that were found are cached, so an unknown entity is looked up again on
			// every call.
			if (details.size() > 0)
			{
				entities.put(entityID, details);
			}
		}
		catch (Exception e)
		{
			ncase.util.NCaseUI.trace("PJRisClient", "getTargetLocation failed:" + e, 2);
		}

		// Falls back to the entity id when the location is absent or blank, including when the
		// lookup failed.
		String val = details.getString("[0x0032][0x1020]", entityID);

		if (val.trim().length() < 1)
		{
			return entityID;
		}

		return val;
	}

	/**Get the AE title of this entity*/
	protected String getTargetAES(String entityID)
	{
		// A blank or null entity id gives "*" and the cache is never read or written.
		if ((entityID == null) || (entityID.trim().length() < 1))
		{
			return("*");
		}

		if (entities == null)
		{
			entities = new Hashtable();
		}
		else
		{
			Object o = entities.get(entityID);

			if (o != null)
			{
				String val = ((Hdr)o).getString("[0x0032][0x1021]", entityID);

				if (val.trim().length() < 1)
				{
					return entityID;
				}

				return val;
			}
		}

		Hdr details = new Hdr();

		try
		{
			details = getEntityDetails(entityID);

			if (details.size() > 0)
			{
				entities.put(entityID, details);
			}
		}
		catch (Exception e)
		{
			ncase.util.NCaseUI.trace("PJRisClient", "getTargetAES failed:" + e, 2);
		}

		// Falls back to the entity id when the AE title is absent or blank.
		String val = details.getString("[0x0032][0x1021]", entityID);

		if (val.trim().length() < 1)
		{
			return entityID;
		}

		return val;
	}

	/**Get the station description of this entity*/
	protected String getTargetDescription(String entityID)
	{
		return getStationDescription(entityID);
	}

	/**Should we attempt to look up a specific alias to match patient IDs against in audits and order searches?
	 * Defined in preferences as HL7.preference[-source-].usePatientAlias or HL7.preference.usePatientAlias
	 */
	protected boolean usePatientAlias(String msgSource)
	{
		// The preference for this source wins, then the general preference, then false.
		return NCaseUI.getBoolean("HL7.preference[" + msgSource + "].usePatientAlias",
			NCaseUI.getBoolean("HL7.preference.usePatientAlias", false));
	}

	/**List the study instance UIDs with this accession number for this patient*/
	private String[] listStudiesWithAccessionNum(String patientID, String acc)
	{
		Connection c = null;
		java.util.Vector vals = new java.util.Vector();

		try
		{
			c = openConnection();

			if (c == null)
			{
				return null;
			}

			PreparedStatement s = c.prepareStatement("SELECT StuInsUID FROM StudyLevel WHERE AccNum=? AND PatParent=?");
			s.setString(1, acc);
			s.setString(2, patientID);

			if (s.execute())
			{
				ResultSet rs = s.getResultSet();
				String val = null;

				while ((rs != null) && rs.next())
				{
					vals.addElement(rs.getString(1));
				}

				try
				{
					rs.close();
				}
				catch (Exception e)
				{;
				}

				rs = null;
			}
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			ncase.util.NCaseUI.trace("PJRisClient", "listStudiesWithAccession<" + acc + "> Query failed:" + e, 2);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		// No matching rows, a failed query or no connection all give null, never an empty array.
		if (vals.size() == 0)
		{
			return null;
		}

		String[] results = new String[vals.size()];

		for (int i = 0; i < results.length; i++)
		{
			results[i] = (String)vals.elementAt(i);
		}
		vals = null;

		return results;
	}

	/**List the study instance UIDs of the orders with this accession number for this patient*/
	private String[] listOrdersWithAccessionNum(String patientID, String acc)
	{
		Connection c = null;
		java.util.Vector vals = new java.util.Vector();

		try
		{
			c = openConnection();

			if (c == null)
			{
				return null;
			}

			PreparedStatement s = c.prepareStatement("SELECT StuInsUID FROM OrderTable WHERE AccNum=? AND PatParent=?");
			s.setString(1, acc);
			s.setString(2, patientID);

			if (s.execute())
			{
				ResultSet rs = s.getResultSet();
				String val = null;

				while ((rs != null) && rs.next())
				{
					vals.addElement(rs.getString(1));
				}

				try
				{
					rs.close();
				}
				catch (Exception e)
				{;
				}

				rs = null;
			}
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			ncase.util.NCaseUI.trace("PJRisClient", "listOrdersWithAccession<" + acc + "> Query failed:" + e, 2);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		if (vals.size() == 0)
		{
			return null;
		}

		String[] results = new String[vals.size()];

		for (int i = 0; i < results.length; i++)
		{
			results[i] = (String)vals.elementAt(i);
		}
		vals = null;

		return results;
	}

	/**Get details of this study*/
	private Hdr getStudyDetails(String id)
	{
		Connection c = null;
		Hdr hdr = new Hdr();

		try
		{
			c = openConnection();

			if (c == null)
			{
				return hdr;
			}

			PreparedStatement s = c.prepareStatement("SELECT StuID,StuDes,GroupName,Owner from StudyLevel WHERE " +
					"StuInsUID=?");
			s.setString(1, id);

			if (s.execute())
			{
				ResultSet rs = s.getResultSet();
				String val = null;

				// When several rows share the UID, the last row's values win.
				while ((rs != null) && rs.next())
				{
					hdr.put("[0x0020][0x0010]", rs.getString(1));
					hdr.put("[0x0008][0x1030]", rs.getString(2));
					hdr.put("calledAE", rs.getString(3));
					hdr.put("callingAE", rs.getString(4));
				}

				try
				{
					rs.close();
				}
				catch (Exception e)
				{;
				}

				rs = null;
			}
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			ncase.util.NCaseUI.trace("PJRisClient", "getStudyDetails<" + id + "> Query failed:" + e, 2);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		return hdr;
	}

	/**Get details of this order*/
	private Hdr getOrderDetails(String id)
	{
		Connection c = null;
		Hdr hdr = new Hdr();

		try
		{
			c = openConnection();

			if (c == null)
			{
				return hdr;
			}

			PreparedStatement s = c.prepareStatement("SELECT StuID,ProcCode from OrderTable WHERE " +
					"StuInsUID=?");
			s.setString(1, id);

			if (s.execute())
			{
				ResultSet rs = s.getResultSet();
				String val = null;

				while ((rs != null) && rs.next())
				{
					hdr.put("[0x0020][0x0010]", rs.getString(1));
					String proc = rs.getString(2);
					hdr.put("[0x0040][0x1001]", proc);
					hdr.put("[0x0008][0x1030]", getNameOfProcedure(proc));
				}

				try
				{
					rs.close();
				}
				catch (Exception e)
				{;
				}

				rs = null;
			}
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			ncase.util.NCaseUI.trace("PJRisClient", "getOrderDetails<" + id + "> Query failed:" + e, 2);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		return hdr;
	}

	/**Describe the local host*/
	private String getLocalSourceDetails()
	{
		try
		{
			return InetAddress.getLocalHost().toString();
		}
		catch (Exception e)
		{
		}

		return "localhost";
	}

	/**Check whether two names could be equal*/
	private boolean isNameMatch(String name1, String name2)
	{
		return DicomCacheService.couldEqual(name1, name2);
	}

	/**Get a mapping from resource properties that should have the format:
	 *Hl7ToDicom<mappingName>[source]=Hl7FieldKey
	 */
	protected Hl7Field getHl7ToDicomMapping(String source, String mappingName)
	{
		return getHl7ToDicomMapping(source, mappingName, null);
	}

	/**Get a mapping from resource properties that should have the format:
	 *Hl7ToDicom<mappingName>[source].childKey=Hl7FieldKey
	 *falling back to the part of childKey before '^', then to the source and the general mapping
	 */
	protected Hl7Field getHl7ToDicomMapping(String source, String mappingName, String childKey)
	{
		String localMapping = null;

		if (childKey != null)
		{
			int dot = -1;

			// A child key such as "A^B" is looked up in full, then as "A", then by source alone,
			// then as the general mapping; a '^' at position 0 skips the "A" step.
			if ((dot = childKey.indexOf("^")) > 0)
			{
				localMapping = NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]." + childKey,
					NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]." + childKey.substring(0, dot),
						NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]", NCaseUI.getString("Hl7ToDicom" + mappingName))));
			}
			else
			{
				localMapping = NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]." + childKey,
					NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]", NCaseUI.getString("Hl7ToDicom" + mappingName)));
			}
		}
		else
		{
			localMapping = NCaseUI.getString("Hl7ToDicom" + mappingName + "[" + source + "]",
					NCaseUI.getString("Hl7ToDicom" + mappingName));
		}

		// A mapping that is blank or not set at all gives null and no Hl7Field.
		if ((localMapping == null) || (localMapping.trim().length() < 1))
		{
			return null;
		}

		return new Hl7Field(localMapping);
	}

	/**Get the formatted duration of this procedure*/
	protected String getProcedureDuration(String id)
	{
		int seconds = getDurationOfProcedure(id);

		return getFormattedDuration(seconds);
	}

	/**Format a number of seconds as days followed by H:m:s,
	 *naming the unit when only one of hours, minutes or seconds is shown
	 */
	protected String getFormattedDuration(int seconds)
	{
		int remSeconds = seconds;
		int days = 0;
		int hours = 0;
		int minutes = 0;
		int secs = 0;
		String text = "";

		// Zero would give an empty string through the steps below, so it returns "0" here.
		if (seconds == 0)
		{
			return ("0");
		}

		// Splits into days, hours, minutes and seconds; for example 90061 seconds gives 1 day, 1
		// hour, 1 minute and 1 second, written "1 Day 1:1:1".
		days = remSeconds / (24 * 60 * 60);
		remSeconds -= (days * (24 * 60 * 60));

		// Calculate Hours
		hours = remSeconds / (60 * 60);
		remSeconds -= (hours * (60 * 60));

		// Calculate Minutes
		minutes = remSeconds / 60;
		remSeconds -= (minutes * 60);

		// Calculate Seconds
		secs = remSeconds;

		// Format the Text String
		boolean isHours = false;
		boolean isMinutes = false;

		if (days > 0)
		{
			text += days + " Day";

			if (days > 1)
			{
				text += "s";
			}
		}

		// Hours are shown whenever days are shown with a smaller part, even at zero, so 86401
		// seconds gives "1 Day 0:0:1".
		if ((hours > 0) || ((days > 0) && ((minutes > 0) || (secs > 0))))
		{
			isHours = true;

			if (days > 0)
			{
				text += " ";
			}
			text += hours;

			// A unit name is added only when the number stands alone, so 7200 gives "2 Hours" and
			// 3660 gives "1:1".
			if ((days == 0) && (minutes == 0) && (secs == 0))
			{
				text += " Hour";
				if (hours > 1)
				{
					text += "s";
				}
			}
		}

		if ((minutes > 0) || (isHours && (secs > 0)))
		{
			isMinutes = true;

			if (isHours)
			{
				text += ":";
			}
			text += minutes;

			if (!isHours && (secs == 0))
			{
				text += " Minute";
				if (minutes > 1)
				{
					text += "s";
				}
			}
		}

		if (secs > 0)
		{
			if (isMinutes)
			{
				text += ":";
			}
			text += secs;

			if (!isHours && !isMinutes)
			{
				text += " Second";
				if (secs > 1)
				{
					text += "s";
				}
			}
		}

		return text;
	}

	/**Implement clone on this type to allow cloning of this object*/
	public Object clone()
	{
		// The parameter table is cloned so the copy does not share it with this client.
		PJRisClient clone = new PJRisClient(this.getLastQuery(), (Hashtable)this.getParameters().clone());
		this.copyQueryDetails(clone);
		return clone;
	}

	/**Get the next order summary*/
	private OrderSummary getNextOrderSummary(ResultSet rs) throws SQLException
	{
		if (rs == null)
		{
			return null;
		}

		// Rows must arrive ordered by accession number, because one order is built from
		// consecutive rows with the same accession and a change of accession closes it.
		while (rs.next())
		{
			// Extract the details
			String acc = rs.getString(9);
			String name = rs.getString(4);
			String id = rs.getString(10);
			String status = rs.getString(2);
			String state = rs.getString(13);
			String rdate = rs.getString(6);
			String bdate = rs.getString(5);
			String adate = rs.getString(7);
			String atime = rs.getString(8);
			rs.getString(12);
			String scanTime = rs.getString(11);
			String sdate = rs.getString(3);
			String stime = rs.getString(1);

			// nextOrder carries the first row of the following group between calls, so calls with
			// different result sets must not overlap on one client.
			if (nextOrder == null)
			{
				// if this is the first group then add it
				nextOrder = new OrderSummary(acc, name, id, scanTime);
				this.updateOrderSummary(nextOrder, status, state, adate, atime, rdate, bdate, sdate, stime);
			}
			else if (!nextOrder.accession.equals(acc))
			{
				// if this is not the next group then return the last order
				// then create a new one
				OrderSummary o = nextOrder;
				nextOrder = new OrderSummary(acc, name, id, scanTime);
				this.updateOrderSummary(nextOrder, status, state, adate, atime, rdate, bdate, sdate, stime);
				// The row just read already belongs to the new order, so it is stored in nextOrder
				// and the finished order is returned.
				return o;
			}
			else
			{
				// same accession, so add this record to the current order
				this.updateOrderSummary(nextOrder, status, state, adate, atime, rdate, bdate, sdate, stime);
			}
		}
		// at the end of the record list return the last order
		OrderSummary o = nextOrder;
		nextOrder = null;
		return o;
	}

	private void updateOrderSummary(OrderSummary o, String status, String state, String adate, String atime, String rdate, String bdate, String sdate, String stime)
	{
		// The study, referral and booking details come from the first row of the group only; a
		// currentStatus of null marks an order no row has filled yet.
		if (o.currentStatus == null)
		{
			o.studyDate = sdate;
			o.studyTime = stime;
			o.currentStatus = status;
			o.referralDate = rdate;
			o.bookedDate = bdate;
		}

		if ("SCHEDULED&ATTENDED".equals(state))
		{
			// Each event time is taken from the first row of that state, with "0" meaning the time
			// is still unset.
			if ("0".equals(o.attendDate))
			{
				o.attendDate = adate;
				o.attendTime = atime;
			}
		}
		else if ("SCHEDULED&STARTED".equals(state))
		{
			if ("0".equals(o.startScanDate))
			{
				o.startScanDate = adate;
				o.startScanTime = atime;
			}
		}
		else if ("COMPLETED".equals(state))
		{
			if ("0".equals(o.completeDate))
			{
				o.completeDate = adate;
				o.completeTime = atime;
			}
		}
	}

	/**Create the named table on this connection*/
	public void createTable(Object connection, String tableName, boolean dropFirst) throws Exception
	{
		if (!(connection instanceof Connection))
		{
			throw new SQLException("PJRisClient:Unsupported Connection=" + connection);
		}

		createTable((Connection)connection, tableName, dropFirst);
	}

	/**Change the status of all orders part of this accession*/
	public void changeOrderGroupStatus(String episode, String accNum, String newState, String reason) throws Exception
	{
		Connection c = null;

		try
		{
			c = openConnection();

			if (c == null)
			{
				return;
			}

			String sql = "UPDATE OrderTable SET Status=? WHERE PatParent=? AND StuID=?";

			// Setting an order to PENDING only changes orders whose status begins with SC.
			if ("PENDING".equals(newState))
			{
				sql += " AND Status LIKE 'SC%'";
			}

			PreparedStatement s = c.prepareStatement(sql);
			s.setString(1, newState);
			s.setString(2, episode);
			s.setString(3, accNum);

			try
			{
				s.executeUpdate();
			}
			catch (Exception e)
			{
				ncase.util.NCaseUI.trace("PJRisClient", "changeOrderGroupStatus:" + e, 2);
				throw e;
			}

			s.close();
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			c = null;
			// Any failure, including a statement that could not be prepared, is rethrown as a
			// MessageException after the connection is closed.
			throw new MessageException("PJRisClient changeOrderGroupStatus:" + e);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;
	}

	/**Delete all orders with this status once the group id has been checked*/
	public void deleteOrderGroupStatus(String episode, String newState) throws Exception
	{
		// The group id is only checked here; the delete removes every order with this status,
		// whatever the group.
		if ((episode == null) || (episode.trim().length() < 1) || ("0".equals(episode)))
		{
			throw new MessageException("deleteOrderGroupStatus: Bad group id=" + episode);
		}

		Connection c = null;

		try
		{
			c = openConnection();

			if (c == null)
			{
				return;
			}

			// Every row whose status matches is deleted across the whole table.
			PreparedStatement s = c.prepareStatement("DELETE FROM OrderTable WHERE Status=?");
			s.setString(1, newState);

			try
			{
				s.executeUpdate();
			}
			catch (Exception e)
			{
				ncase.util.NCaseUI.trace("PJRisClient", "deleteOrderGroupStatus:" + e, 2);
				throw e;
			}

			s.close();
			s = null;
		}
		catch (Exception e)
		{
			try
			{
				c.close();
			}
			catch (Exception e2)
			{;
			}
			c = null;
			throw new MessageException("PJRisClient deleteOrderGroupStatus:" + e);
		}

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;
	}

	/**List the entities entries at this location*/
	public EntityInfo[] listEntities(String location) throws SQLException
	{
		Connection c = openConnection();

		if (c == null)
		{
			return null;
		}

		String sql = null;

		// A null location or "*" lists every entity; any other value is bound as the Location
		// filter.
		if ((location == null) || ("*".equals(location)))
		{
			sql = "SELECT * FROM EntityTable";
		}
		else
		{
			sql = "SELECT * FROM EntityTable WHERE Location=?";
		}

		PreparedStatement s = c.prepareStatement(sql);

		if ((location != null) && !("*".equals(location)))
		{
			s.setString(1, location);
		}

		Vector vals = new Vector();

		if (s.execute())
		{
			EntityInfo info = null;
			ResultSet rs = s.getResultSet();

			while (rs.next())
			{
				// 1 marks a room, 0 any other entity
				int type = 0;

				// The first column decides the type: 1 for "ROOM", 0 for anything else.
				if ("ROOM".equals(rs.getString(1)))
				{
					type = 1;
				}

				info = new EntityInfo(type, rs.getString(2), rs.getString(3),
					rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7));
				vals.addElement(info);
			}

			rs.close();
			rs = null;
		}

		s.close();
		s = null;

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		EntityInfo[] values = new EntityInfo[vals.size()];

		for (int i = 0; i < values.length; i++)
		{
			values[i] = (EntityInfo)vals.elementAt(i);
		}

		return values;
	}

	/**Delete the entity with this id*/
	public void deleteEntity(String id) throws Exception
	{
		Connection c = null;
		PreparedStatement s = null;
		String sql = null;

		c = openConnection();

		if (c == null)
		{
			return;
		}

		sql = "DELETE FROM EntityTable WHERE EntityID=?";

		// A failure is held until the statement and connection are closed, then rethrown.
		Exception x = null;

		try
		{
			s = c.prepareStatement(sql);
			s.setString(1, id);
			s.executeUpdate();
		}
		catch (Exception e)
		{
			x = e;
		}

		try
		{
			s.close();
		}
		catch (Exception e)
		{;
		}
		s = null;

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		if (x != null)
		{
			throw (x);
		}
	}

	/**Change HL7 \E\.br\E\ line breaks into new lines*/
	private String convertHl7Text(String s)
	{
		String out = "";
		int index = -1;

		// Each nine-character break sequence becomes a new line; for example "a\E\.br\E\b" gives
		// "a", new line, "b".
		while ((index = s.indexOf("\\E\\.br\\E\\")) >= 0)
		{
			out += s.substring(0, index) + "\n";
			s = s.substring(index + 9);
		}

		out += s;

		return out;
	}

	// Get the next number from the RIS sequence
	public int getNextRisNumber()
	{
		Connection c = null;
		Statement s = null;
		// The token is the current time in milliseconds plus the host address, hashed with MD5 and
		// cut to its last 16 hex characters, so two callers are unlikely to insert the same marker
		// row at once.
		String token = "" + System.currentTimeMillis();

		try
		{
			c = openConnection();

			if (c == null)
			{
				return -1;
			}

			try
			{
				token += InetAddress.getLocalHost().getHostAddress();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				token += "127.0.0.1";
			}

			try
			{
				MessageDigest m = MessageDigest.getInstance("MD5");
				m.update(token.getBytes());

				token = StringUtil.toHex(m.digest());
			}
			catch (Exception e)
			{;
			}

			// An MD5 digest in hex is 32 characters, so only the last 16 are kept; if hashing
			// failed the raw token is cut the same way.
			if (token.length() > 16)
			{
				token = token.substring(token.length() - 16);
			}

			// Insert a reference token
			s = c.createStatement();
			s.executeUpdate("INSERT INTO RisTable(Token) VALUES('" + token + "')");
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}

			// Now take this reference and find out where it was in the sequence
			s = c.createStatement();
			// The database assigns the id when the marker row is inserted, so reading it back by
			// token gives this caller's place in the sequence; the marker row is deleted
			// afterwards.
			s.execute("SELECT id FROM RisTable WHERE Token='" + token + "'");
			ResultSet rs = s.getResultSet();

			rs.next();

			String ref = token;
			token = rs.getString(1);

			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}

			// Now delete the reference record
			s = c.createStatement();
			s.executeUpdate("DELETE FROM RisTable WHERE Token='" + ref + "'");
			try
			{
				s.close();
			}
			catch (Exception e)
			{;
			}
		}
		catch (SQLException e)
		{
			ncase.util.NCaseUI.trace("PJRisClient", "getNextRisNumber failed[" + token + "]:" + e, 2);
		}

		try
		{
			s.close();
		}
		catch (Exception e)
		{;
		}
		s = null;

		try
		{
			c.close();
		}
		catch (Exception e)
		{;
		}
		c = null;

		try
		{
			// On success token now holds the id read back; if any SQL step failed it still holds
			// the hex marker or the raw time string, which fails to parse and gives -1. An id too
			// large for an int also gives -1.
			return Integer.parseInt(token);
		}
		catch (Exception e)
		{;
		}

		return -1;
	}



	private Hl7ServiceManager makeHl7Connection(DicomStudyRootList reply)
	{
		try {
			DicomURL dURL = new DicomURL(reply.getLastQuery());
			Socket s;
			if(dURL.isOverSSL())
				s = SSLSocketMaker.createSocket(
					dURL.getServer(), dURL.getPort());
			else
				s = new Socket(dURL.getServer(), dURL.getPort());
			return new Hl7ServiceManager(s);
			}
		catch(Exception e) {
			NCaseUI.trace("PJRisClient","makeHL7Connection failed:"+e,2);
			return(null);
			}
		}


	protected Hdr getPatientDetails(String patientID) throws SQLException
	{
		String NAME   = "[0x0010][0x0010]";
		String DOB    = "[0x0010][0x0030]";
		String SEX    = "[0x0010][0x0040]";
		String OTHRID = "[0x0010][0x1000]";
		String ADDR   = "[0x0010][0x1040]";
		String ONAMES = "[0x0010][0x1001]";

		Hdr ret      = new Hdr();
		Connection c = openConnection();

		if(c==null) return(null);
		String query =
			"SELECT PatNam,PatBirDat,PatSex,OtherIDs,PatAddr,OtherNames" +
			" FROM PatientLevel WHERE PatID=?";

		PreparedStatement s  = c.prepareStatement(query);
		s.setString(1, patientID);
		if(s.execute()) {
			ResultSet rs = s.getResultSet();
			if(rs.next()) {
				ret.put(NAME,   rs.getString(1));
				ret.put(DOB,    rs.getString(2));
				ret.put(SEX,    rs.getString(3));
				ret.put(OTHRID, rs.getString(4));
				ret.put(ADDR,   rs.getString(5));
				ret.put(ONAMES, rs.getString(6));
				}
			rs.close();
			}
		s.close();
		try { c.close(); }
		catch (Exception e) {
			}
		return(ret);
		}

	private String getFillerForPlacer(String placerID, String studyID,
		String filePath)
	{
		Connection c = null;
		PreparedStatement  s = null;
		String query =
			"SELECT AccNum from EventTable WHERE EventUID=?";
		String ret   = null;

		if(filePath==null) filePath = "";
		try {
			c = openConnection();
			if(c==null) return(getNextAccession());

			s = c.prepareStatement(query);
			s.setString(1, studyID+"/"+placerID);
			if(s.execute()) {
				ResultSet rs = s.getResultSet();
				if(rs.next())
					ret = rs.getString(1);
				rs.close();
				}
			s.close();

			if(ret==null) {
				ret =  getNextAccession();

				Date now = new Date(System.currentTimeMillis());

				String sDate = NCaseUI.getNormalizedDate(now);
				String sTime = NCaseUI.getNormalizedTime(now);
				String sNum  = (new Double(sTime)).doubleValue()+"";

				query =
					"INSERT into EventTable Values("+sDate+","+sNum+",?"+
					",'ALLOC','ALLOC','ALLOC','RIS',?"+
					",'','',0,'',?,?"+
					",'','','',"+sDate+","+sNum+",'RIS','RIS',?)";
				s = c.prepareStatement(query);
				s.setString(1, studyID+"/"+placerID);
				s.setString(2, studyID);
				s.setString(3, ret);
				s.setString(4, placerID);
				s.setString(5, filePath);
				try { s.executeUpdate(); }
				catch (Exception e) {
					NCaseUI.trace("PJRisClient","getFillerForPlacer.addEvent[ALLOC]<"+
						query+">:"+e,2);
					}
				try { s.close(); }
				catch (Exception e) {
					}
				}
			}
		catch(Exception e) {
			NCaseUI.trace("PJRisClient","getFillerForPlacer["+placerID+
				"] failed:"+e,2);
			}
		try { c.close(); }
		catch (Exception e) {
			}
		return((ret==null) ? getNextAccession() : ret);
		}



	/** Get the Filler Accession no for a given placer order no.
	 *  Will return the placer no if the filler cannot be found.
	 */
	private String getProxyFillerForPlacer(String placerID, String studyID,
		String filePath)
	{
		Connection c = null;
		PreparedStatement  s = null;
		String query =
			"SELECT AccNum from EventTable WHERE EventUID=?";
		String ret   = null;

		if(filePath==null) filePath = "";
		try {
			c = openConnection();
			if(c==null) return(placerID);

			s = c.prepareStatement(query);
			s.setString(1, studyID+"/"+placerID);
			if(s.execute()) {
				ResultSet rs = s.getResultSet();
				if(rs.next())
					ret = rs.getString(1);
				rs.close();
				}
			s.close();
		}
		catch(Exception e) {
			NCaseUI.trace("PJRisClient","getProxyFillerForPlacer["+placerID+
				"] failed:"+e,2);
			}
		try { c.close(); }
		catch (Exception e) {
			}
		return((ret==null) ? placerID : ret);
		}



	private boolean checkForPlacerConfirmedEvent(String EMPI, String placerID,
		String studyID, String status)
	{
		String query =
			"SELECT AccNum,ProcCode,Status,Owner FROM OrderTable" +
			" WHERE PatParent=? AND StuID=?";
		Connection c  = null;
		int found     = 0;
		String genID  = null;

		try {
			c = openConnection();

			PreparedStatement s = c.prepareStatement(query);
			s.setString(1, EMPI);
			s.setString(2, placerID);
			if(s.execute()) {
				ResultSet  rs = s.getResultSet();
				while(rs.next()) {
					String accNum = rs.getString(1);
					String pCode  = rs.getString(2);
					String sta    = rs.getString(3);
					String own    = rs.getString(4);

					String pName  = getBodyPartForProcedure(pCode);
					if("GENERIC".equals(pName)) {
						genID=accNum;
						found++;
						}

					if(sta.startsWith("CA")) continue;  // cancelled
					if("REJECTED".equals(sta)) continue;
					}
				rs.close();
				}
			s.close();
			}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient","checkForPlacerConfirmEvent["+placerID+
				"] failed:"+e,2);
			}
		try { c.close(); }
		catch (Exception ee) {
			}
		if(found>1) {
			NCaseUI.trace("PJRisClient","checkForPlacerConfirmEvent["+placerID+
				"] Found more than 1 generic for placer="+found+
				", this is not advisable",3);
			return(false);
			}
		else if(found<1) return(false);

		byte[] origMsg = getOriginalPlacerMessage(placerID,genID);
		if(origMsg==null) return(false);

		try {
			Hl7Message msg = new Hl7Message(origMsg);

			String s1 = msg.getString("MSH",3);
			String s2 = msg.getString("MSH",4);
			String s3 = msg.getString("MSH",5);
			String s4 = msg.getString("MSH",6);

			if(NCaseUI.getBoolean("ris.placer.confirmwith.orr",true)) {
				msg.putValue("MSH",9,"ORR^O02");
				String[] segHL7 = { "AA",msg.getMessageId(),"","","F","" };
				msg.addSegment("MSA",segHL7,1);
				}

			msg.putValue("MSH",3,s3);
			msg.putValue("MSH",4,s4);
			msg.putValue("MSH",5,s1);
			msg.putValue("MSH",6,s2);

			String date = ncase.util.DateUtil.today();
			String time = NCaseUI.getNormalizedTime(new java.util.Date());

			// drop the fractional seconds
			int x = time.indexOf(".");
			if(x>0) time = time.substring(0,x);
			msg.putValue("MSH",7,(date+time));

			String ts  = DateUtil.getHexEncodedTimeStamp(true)+"-"+(++messageNum);

			msg.putValue("MSH",10,ts);

			if(NCaseUI.getBoolean("ris.placer.confirmwith.orr",true))
				msg.putValue("ORC",1,"OK");
			else
				msg.putValue("ORC",1,"SC");
			msg.putValue("ORC",5,"SC");

			if(NCaseUI.getBoolean("ris.placer.confirmwith.orr",true)) {
				msg.deleteSegment("PV1");
				msg.deleteSegment("NTE");
				msg.deleteSegment("OBR");
				}

			NCaseUI.getBroker().sendMessage(msg,null);
			}
		catch(Exception e) {
			NCaseUI.trace("PJRisClient","checkForPlacerConfirmEvent["+placerID+
				"] failed to convert & queue original placer message:"+e,
				2);
			}
		return(true);
		}


	private boolean checkForPlacerCancelEvent(String EMPI, String placerID,
		String ownerSAE, String studyID, String status)
	{
		String query =
			"SELECT AccNum,ProcCode,Status,Owner FROM OrderTable" +
			" WHERE PatParent=? AND StuID=?";
		Connection c  = null;
		int found     = 0;
		String genID  = null;
		boolean succ  = true;

		try {
			c = openConnection();

			PreparedStatement s = c.prepareStatement(query);
			s.setString(1, EMPI);
			s.setString(2, placerID);
			if(s.execute()) {
				ResultSet  rs = s.getResultSet();
				while(rs.next()) {
					String accNum = rs.getString(1);
					String pCode  = rs.getString(2);
					String sta    = rs.getString(3);
					String own    = rs.getString(4);

					if((own!=null)&&own.equals(ownerSAE)) {
						if(sta.startsWith("CA")) continue;  // cancelled
						if("REJECTED".equals(sta)) continue;
						}

					String pName  = getBodyPartForProcedure(pCode);
					if("GENERIC".equals(pName)) {
						genID=accNum;
						found++;
						}

					if(sta.startsWith("CA")) continue;  // cancelled
					if("REJECTED".equals(sta)) continue;
					if("GENERIC".equals(pName)) continue;

					succ = false;
					break;
					}
				rs.close();
				}
			s.close();
			}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient","checkForPlacerCancelEvent["+placerID+
				"] failed:"+e,2);
			}
		try { c.close(); }
		catch (Exception ee) {
			}
		if(found>1) {
			NCaseUI.trace("PJRisClient","checkForPlacerCancelEvent["+placerID+
				"] Found more than 1 generic for placer="+found+
				", this is not advisable",3);
			}
		if(succ&&(found==1)) {
			byte[] origMsg = getOriginalPlacerMessage(placerID,genID);
			if(origMsg!=null) {
				try {
					Hl7Message msg = new Hl7Message(origMsg);

					String s1 = msg.getString("MSH",3);
					String s2 = msg.getString("MSH",5);
					String s3 = msg.getString("MSH",4);
					String s4 = msg.getString("MSH",6);

					if(NCaseUI.getBoolean("ris.placer.cancelwith.orr",true)) {
						msg.putValue("MSH",9,"ORR^O02");
						String[] segHL7 = { "AA",msg.getMessageId(),"","","F","" };
						msg.addSegment("MSA",segHL7,1);
						}

					msg.putValue("MSH",3,s2);
					msg.putValue("MSH",5,s1);
					msg.putValue("MSH",4,s4);
					msg.putValue("MSH",6,s3);

					String date = ncase.util.DateUtil.today();
					String time = NCaseUI.getNormalizedTime(new java.util.Date());

					// drop the fractional seconds
					int x = time.indexOf(".");
					if(x>0) time = time.substring(0,x);
					msg.putValue("MSH",7,(date+time));

					String ts  = DateUtil.getHexEncodedTimeStamp(true)+"-"+(++messageNum);
					msg.putValue("MSH",10,ts);

					if(NCaseUI.getBoolean("ris.placer.cancelwith.orr",true))
						msg.putValue("ORC",1,"UA");
					else
						msg.putValue("ORC",1,"CA");

					msg.putValue("ORC",5,"CA");
					msg.putValue("ORC",16,status);

					if(NCaseUI.getBoolean("ris.placer.cancelwith.orr",true)) {
						msg.deleteSegment("PV1");
						msg.deleteSegment("NTE");
						msg.deleteSegment("OBR");
						}

					NCaseUI.getBroker().sendMessage(msg,null);
					}
				catch(Exception e) {
					NCaseUI.trace("PJRisClient","checkForPlacerCancelEvent["+placerID+
						"] failed to convert & queue original placer message:"+e,
						2);
					}
				}
			else {
				NCaseUI.trace("PJRisClient","checkForPlacerCancelEvent["+placerID+
					"] failed to read original placer message:"+"Message unavailable",
					2);
				}
			}
		return(succ);
		}


	private byte[] getOriginalPlacerMessage(String studyID, String fillerID)
	{
		Connection c = null;
		String query =
			"SELECT EventData FROM EventTable" +
			" WHERE EventType='ALLOC' AND AccNum=? AND "+
			"StuID=?";
		byte[] ret = null;

		try {
			c = openConnection();

			PreparedStatement s = c.prepareStatement(query);
			s.setString(1, fillerID);
			s.setString(2, studyID);
			if(s.execute()) {
				ResultSet  rs = s.getResultSet();
				if(rs.next()) {
					String msgFile = rs.getString(1);
					if((msgFile!=null)&&(msgFile.length()>0)) {
						try {
							FileInputStream fis = new FileInputStream(msgFile);
							int len = fis.available();
							ret     = new byte[len];
							fis.read(ret);
							fis.close();
							}
						catch(Exception e) {
							NCaseUI.trace("PJRisClient","getOriginalPlacerMessage["+
								studyID+"] read failed:"+e,2);
							}
						}
					}
				rs.close();
				}
			s.close();
			}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient","getOriginalPlacerMessage["+studyID+
				"] failed:"+e,2);
			}
		try { c.close(); }
		catch (Exception ex) {
			}
		return(ret);
		}




	protected void attendPatient(Object comm, String EMPI, Hdr dsRef, Hl7Message msg)
		throws Hl7Exception, MessageException
	{
		Connection c  = null;
		String today  = DateUtil.today();
		String AETick = msg.getCallingAE();
		Vector accNos = new Vector();

		String query =
			"SELECT AccNum FROM OrderTable WHERE PatParent=?"+
			" AND StuDat<="+today+" AND " +
			"(Status='SCHEDULED' OR Status='SCHEDULED&EDITABLE' OR "+
			"Status='SC' OR Status='SCHEDULED&ATTENDED'";
		if("PJ+WEBCLIENT".equals(AETick))
			query += " OR Status='SCHEDULED&STARTED')";
		else
			query += ")";
		try {
			c = openConnection();
			PreparedStatement s = c.prepareStatement(query);
			s.setString(1, EMPI);
			s.execute();
			ResultSet rs = s.getResultSet();
			while(rs.next())
				accNos.addElement(rs.getString(1));
			rs.close();
			s.close();
			}
		catch(Exception e) {
			try { c.close(); } catch (Exception ex) { }
			NCaseUI.trace("PJRisClient","attendPatient <"+EMPI+
				"> query failed:"+e,2);
			throw new Hl7Exception("PJRisClient attendPatient Failed: "+e);
			}

		if(accNos.size()<1) {
			NCaseUI.trace("PJRisClient","attendPatient <"+EMPI+
				"> Has no Scheduled Exams",3);
			throw new Hl7Exception("PJRisClient attendPatient<"+EMPI+
				">: Has No Scheduled Exams booked today OR Exam is already in progress");
			}

		query =
			"UPDATE OrderTable SET Status='SCHEDULED&ATTENDED'" +
			" WHERE PatParent=? AND StuDat<="+today+" AND " +
			"(Status='SCHEDULED' OR Status='SCHEDULED&EDITABLE' OR "+
			"Status='SC'";
		if("PJ+WEBCLIENT".equals(AETick))
			query += " OR Status='SCHEDULED&STARTED')";
		else
			query += ")";
		try {
			PreparedStatement s = c.prepareStatement(query);
			s.setString(1, EMPI);
			s.executeUpdate();
			s.close();
			}
		catch(Exception e) {
			try { c.close(); } catch(Exception ex) { }
			NCaseUI.trace("PJRisClient","attendPatient <"+EMPI+
				"> failed:"+e,2);
			throw new Hl7Exception("PJRisClient attendPatient Failed: "+e);
			}
		try { c.close(); } catch (Exception ee) { }

		String sDate = msg.getString("MSH",7);
		String sNum  = "0";

		if(sDate.length()>8) {
			sNum  = sDate.substring(8);
			if(sNum.length()>6) sNum = sNum.substring(0,6);
			sDate = sDate.substring(0,8);
			}

		// order id from ORC-2
		String THsyOrdId=msg.getComponent(0,"ORC",2,0,0);

		for(int i=0;i<accNos.size();i++) {
			String aNo = (String)accNos.elementAt(i);
			addEvent(sDate,sNum,"ATTEND,"+msg.getMessageClass(),
				"Attended["+(accNos.size())+"] from HL7 message",
				"SCHEDULED&ATTENDED",
				dsRef.getString("[0x0008][0x1070]","BROKER"),
				((Hl7ServiceManager)comm).getRemoteConnection(),
				dsRef.getString("[0x0010][0x0010]",""),
				EMPI,dsRef.getString("[0x0010][0x0030]","0"),
				"*",aNo,THsyOrdId,"","","",AETick,msg.getCalledAE(),(""+msg.getInstancePath()));
			}
		}


	/** Send an encapsulated Query string
	 *  @param sql The SQL Query
	 */
	public Vector doEncapsulatedQuery(String sql)
		throws QueryException
	{
		return(doEncapsulatedQuery(sql,false));
		}


	/** Send an encapsulated Query string
	 *  @param sql The SQL Query
	 *  @param keepLink True to keep the connection open for later calls
	 *  @return Vector of results (String[])
	 */
	public Vector doEncapsulatedQuery(String sql, boolean keepLink)
		throws QueryException
	{
		Vector out = new Vector();

		try {
			if(encapsulationConnection==null)
				encapsulationConnection = openConnection();
			Statement s = encapsulationConnection.createStatement();
			if(isSQLQuery(sql)) {
				boolean had = s.execute(sql);
				if(had) {
					ResultSet rs  = s.getResultSet();
					int cols      = rs.getMetaData().getColumnCount();
					while(rs.next()) {
						String[] str = new String[cols];
						for(int i=0;i<str.length;i++) str[i] = rs.getString(i+1);
						out.add(str);
						}
					rs.close();
					}
				}
			else {
				int updates = s.executeUpdate(sql);
				String[] aRow = { updates+" rows effected" };
				out.add(aRow);
				}
			s.close();
			s = null;
			}
		catch(Exception e) {
			try { encapsulationConnection.close(); } catch(Exception ex) { }
			encapsulationConnection = null;
			throw new QueryException("PJRisClient doEncapsulatedQuery:"+e);
			}
		if(!keepLink) {
			try { encapsulationConnection.close(); } catch (Exception ex) { }
			encapsulationConnection = null;
			}
		return(out);
		}


	/** Send an encapsulated Update string
	 *  @param sql The SQL statement
	 */
	public int doEncapsulatedUpdate(String sql)
		throws QueryException
	{
		return(doEncapsulatedUpdate(sql,false));
		}

	
	/**
	 * Any result that is not one row of one column is still reported as 1, so callers cannot tell
	 * a failed update from one that changed a single row.
	 */
	public int doEncapsulatedUpdate(String query, boolean mustReturnData) throws QueryException {
		Vector result;
		
		result = doEncapsulatedQuery( query, mustReturnData );
		if (result.size() == 1 ) {
			//expect 1 column only.
			try {
				String[] row = (String[]) result.elementAt(0);
				if (row.length != 1) {
					NCaseUI.trace("PJRisClient", "doEncapsulatedUpdate returned unexpected column count="+row.length+" from <"+query+">", 3);
					// return just 1 to say it worked
				}
				else {
					String msg = row[0];
					// just get count from start of row
					return Integer.parseInt( msg.substring( 0, msg.indexOf(" ")) );
				}
			}
			catch (Exception e) {
				// just 1 will do it
				e.printStackTrace();
			}
		}
		else {
			NCaseUI.trace("PJRisClient", "doEncapsulatedUpdate returned unexpected result size="+result.size()+" from <"+query+">", 3);
		}
		// return just 1 to say done, whatever
		return 1;
	}
	
	
	
	public void closeEncapsulationChannel() {
		try {
			encapsulationConnection.close();
		}
		catch (Exception e) {
			
		}
		// The field is cleared even when close fails or the connection was already null.
		encapsulationConnection = null;
	}
	
	public boolean deleteProcedure(String id) {
		boolean result = false;
		Connection sqlConnection = null;
		String sql = "";
		
		try {
			sqlConnection = openConnection();
			Statement stmt = sqlConnection.createStatement();
			sql = "DELETE from ExamTable WHERE ProcCode='"+StringUtil.getEscString(id)+"'";
			int nr = stmt.executeUpdate(sql);
			// True only when at least one row was affected. Any exception is traced and gives
			// false.
			if (nr > 0 )
				result = true;
			stmt.close();
		}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient", "deleteProcedure failed:"+e, 2);
		}
		// The close is in its own try because sqlConnection stays null when openConnection fails.
		try {
			sqlConnection.close();
		}
		catch (Exception e) {
		}

		return result;
	}
	public boolean updateProcedure(String key, 	
							String description, String bodypart, 
							String modality, int duration) {
		boolean result = false;
		Connection sqlConnection = null;
		String sql = "";
		
		try {
			sqlConnection = openConnection();
			Statement stmt = sqlConnection.createStatement();
			sql = "UPDATE ExamTable SET Modality='"+StringUtil.getEscString(modality)+
						"',Description='"+StringUtil.getEscString(description)+"',ExpectedDuration="+duration+
						",BodyPart='"+StringUtil.getEscString(bodypart)+"' WHERE ProcCode='"+StringUtil.getEscString(key)+"'";
			int nr = stmt.executeUpdate(sql);
			if (nr > 0 )
				result = true;
			stmt.close();
		}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient", "updateProcedure failed:"+e, 2);
		}
		try {
			sqlConnection.close();
		}
		catch (Exception e) {
		}

		return result;
	}
	
	public boolean isProcedureDefined(String key) {
		
		// The procedure list is read once and shared by all instances. A failed listing is cached
		// as empty, so it is not retried and every key reports undefined until codeCache is reset.
		if (codeCache == null) {
			
			codeCache = listProcedures();
			if (codeCache == null) {
				codeCache = new ProcedureCode[0]; //empty
				return false;
			}
		}

		for (int i=0; i < codeCache.length; i++) {
			if (codeCache[i].code.equals(key)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean addProcedure(String key, 	
							String description, String bodypart, 
							String modality, int duration) {
		boolean result = false;
		Connection sqlConnection = null;
		String sql = "";
		
		try {
			sqlConnection = openConnection();
			Statement stmt = sqlConnection.createStatement();
			// The columns are written in this order: key, description, modality, bodypart, two
			// empty strings, then duration.
			sql = "INSERT INTO ExamTable VALUES( '"+StringUtil.getEscString(key)+
						"','"+StringUtil.getEscString(description)+"','"+StringUtil.getEscString(modality)+"','"+StringUtil.getEscString(bodypart)+
						"','','',"+duration+")";
			int nr = stmt.executeUpdate(sql);
			if (nr > 0 )
				result = true;
			stmt.close();
		}
		catch (Exception e) {
			NCaseUI.trace("PJRisClient", "addProcedure failed:"+e, 2);
		}
		try {
			sqlConnection.close();
		}
		catch (Exception e) {
		}

		return result;
	}

	private static class EventOutputQ extends Thread 
												implements EventRecorder {
		private final PJRisClient owner;
		private Connection sqlConnection;
		private boolean accepting;
		private boolean isFlushing;
		
		private Vector queue;
		private int recorded;
		
		public EventOutputQ(PJRisClient owner, Connection connection) {
			super();
			this.owner = owner;
			recorded = 0;
			
			sqlConnection = connection;
			queue = new Vector();
			accepting = true;
		}
		
		public void run() {
			
			try {
				// The loop polls about once a second while the queue is empty and every half
				// second while events are arriving. It stops when the connection reports closed or
				// when shutdown clears accepting.
				while (accepting) {
					
					if (sqlConnection.isClosed()) {
						accepting = false;
						NCaseUI.trace("PJRisClient", "event q exit["+recorded+"]: Connection closed by server", 3);
						return;
					}
					
					int nr = flush();
					if (nr < 1) {
						try { sleep(1000L); } catch (Exception e) {}
					}
					else
						try { sleep(500L); } catch (Exception e) {}
				}
			}
			catch (Exception e) {
				NCaseUI.trace("PJRisClient", "event q exit["+recorded+"]:"+e, 2);
			}
		}
		public int flush() throws Exception {
			
			// Only one thread may drain the queue at a time. A second caller, such as shutdown
			// running while the background loop is flushing, returns 0 at once instead of writing
			// the same head event twice.
			synchronized (queue) {
				if (isFlushing) {
					return 0;
				}
				isFlushing = true;
			}
			int nr = 0;
			while (queue.size() > 0) {
				// The head event is removed only after it has been written, so an exception leaves
				// every later event still queued in order.
				String[] field = (String[]) queue.elementAt(0);
				try {
					addEventImmediately(field[0] //date
							,field[1] //time
							,field[2] 
							,field[3] 
							,field[4] 
							,field[5] 
							,field[6] 
							,field[7] 
							,field[8] 
							,field[9] 
							,field[10] 
							,field[11] 
							,field[12] 
							,field[13] 
							,field[14] 
							,field[15] 
							,field[16] 
							,field[17] 
							,field[18]); //extra
				}
				catch (Exception e) {
					String msg = "EVENT[";
					for (int i=0; i < field.length; i++) {
						if (i > 0)
							msg += ",";
						msg += field[i];
					}
					NCaseUI.trace("PJRisClient", "addEventImmediately failed for "+msg+"]:"+e, 2);
					isFlushing = false;
					
					// on a link failure the event stays queued for a later retry
					if (e.toString().indexOf("link failure") < 0) {
						queue.removeElementAt(0);
					}
					throw e;
				}
				nr++;
				recorded++;
				queue.removeElementAt(0);
			}
			isFlushing = false;
			return nr;
		}
		public void addEvent(	String date
							,String time
							,String level 
							,String type 
							,String agent 
							,String serSource 
							,String object 
							,String status 
							,String target 
							,String count 
							,String text 
							,String recipient 
							,String userID 
							,String optional 
							,String agentType 
							,String priority 
							,String eventOwner 
							,String eventGroup 
							,String extra) throws Exception {
			
			if (!accepting)
				throw new IllegalStateException("OutputEventQ closed");
			String[] field = new String[19];
			field[0] = date;
			field[1] = time;
			field[2] = level;
			field[3] = type;
			field[4] = agent;
			field[5] = serSource;
			field[6] = object;
			field[7] = status;
			field[8] = target;
			field[9] = count;
			field[10] = text;
			field[11] = recipient;
			field[12] = userID;
			field[13] = optional;
			field[14] = agentType;
			field[15] = priority;
			field[16] = eventOwner;
			field[17] = eventGroup;
			field[18] = extra;
			queue.addElement(field);
		}
		public void addEventImmediately(	String date
							,String time
							,String level 
							,String type 
							,String agent 
							,String serSource 
							,String object 
							,String status 
							,String target 
							,String count 
							,String text 
							,String recipient 
							,String userID 
							,String optional 
							,String agentType 
							,String priority 
							,String eventOwner 
							,String eventGroup 
							,String extra) throws Exception {
			
			
			String sql;
			String outTime;
			
			// owner and group are cut to 16 characters
			if (eventOwner.length() > 16) {
				NCaseUI.trace("PJRisClient", "addEvent for "+eventOwner+" (owner) will be truncated", 3);
				eventOwner = eventOwner.substring(0,16);
			}
			if (eventGroup.length() > 16) {
				NCaseUI.trace("PJRisClient", "addEvent for "+eventGroup+" (group) will be truncated", 3);
				eventGroup = eventGroup.substring(0,16);
			}
			Date now = new Date( System.currentTimeMillis() );
			String todayNorm = NCaseUI.getNormalizedDate( now );
			String nowNorm = NCaseUI.getNormalizedTime( now );
			
			// The record time is also written with a ".0" ending, matching the outTime format.
			String nowInt = "" + (new Double(nowNorm)).doubleValue();
			Statement stmt = null;
				
			stmt = sqlConnection.createStatement();
			
			// A count that is not an integer is written as 0. A date that is not an integer
			// becomes today's normalized date.
			try {	Integer.parseInt(count);	}
			catch (Exception e) { count = "0";	}
			
			try {	Integer.parseInt(date); }
			catch( Exception eNoDate) { date = todayNorm; }
			
			// The time is rewritten through Double, so "93015" is written as "93015.0". A time
			// that does not parse becomes the current time.
			try {	outTime = "" + (new Double(time)).doubleValue(); }
			catch( Exception eNoTime) { outTime = nowInt; }
			
			String uid = DicomDict.uniqueInstanceID( target+"+"+recipient );
			
			sql = "INSERT into EventTable Values("
					+date+","
					+outTime+","
					+"'"+uid+"',"
					+"'"+owner.getEscString(level)+"',"
					+"'"+owner.getEscString(type)+"',"
					+"'"+owner.getEscString(agent)+"',"
					+"'"+owner.getEscString(serSource)+"',"
					+"'"+owner.getEscString(object)+"',"	
					+"'"+owner.getEscString(status)+"',"	
					+"'"+owner.getEscString(target)+"',"
					+count+","
					+"'"+owner.getEscString(text)+"',"	
					+"'"+owner.getEscString(recipient)+"',"
					+"'"+owner.getEscString(userID)+"',"
					+"'"+owner.getEscString(optional)+"'," 
					+"'"+owner.getEscString(agentType)+"'," 
					+"'"+owner.getEscString(priority)+"'," 
					+todayNorm+","
					+nowInt+","
					+"'"+owner.getEscString(eventOwner)+"',"
					+"'"+owner.getEscString(eventGroup)+"',"
					+"'"+StringUtil.escapeBackslashes(owner.getEscString(extra))+"'"
					+")";
			try {
				stmt.executeUpdate(sql);
			}
			catch (Exception e) {
				NCaseUI.trace("PJRisClient", "addEvent<"+sql+">:"+e, 2);
				throw e;
			}
		}
		
		/**
		 * Returns the live queue rather than a copy, so it can be handed to importQ of a new
		 * queue.
		 */
		public Vector getUnsentQ() {
			return queue;
		}
		public void importQ(Vector oldQ) {
			if (oldQ == null)
				return;
			for (int i=0; i < oldQ.size(); i++) {
				queue.addElement( oldQ.elementAt(i) );
			}
		}
		public void shutdown() {
			shutdown(true); //flush first
		}
		public void shutdown(boolean flush) {
			// Accepting is cleared before the final flush, so addEvent rejects new events while
			// the last ones are written and the connection is closed.
			accepting = false;
			if (flush) {
				try {
					flush();
				}
				catch (Exception e) {	}
			}
			try {
				sqlConnection.close();
			}
			catch (Exception e) {}
			sqlConnection = null;
		}
	}
	private static class BackgroundLetterCreator extends Thread {
		
		private final PJRisClient owner;
		private LetterCreator toDo;
		private String callingAE;
		private String calledAE;
		private boolean doSave;
		/**
		 * Stays true until the run ends by any path, so callers poll it to learn when the letter
		 * is finished.
		 */
		private boolean isPrinting; //also used to note completion.
		private boolean isGraphicsThread;
		
		public BackgroundLetterCreator(	PJRisClient owner,
										LetterCreator toDo, 
										String callingAE,
										String calledAE,
										boolean save) {
			this.owner = owner;
			this.toDo = toDo;
			this.callingAE = callingAE;
			this.calledAE = calledAE;
			doSave = save;
			isPrinting = true;
			isGraphicsThread = false;
		}
		
		public boolean isPrinting() {
			
			return isPrinting;
		}
		
		public void run() {
			
			// the letter pages are created on the Swing event thread,
			// so this runs itself again from there
			if (!isGraphicsThread) {
				isGraphicsThread = true;
				try {
					SwingUtilities.invokeAndWait(this);
				}
				catch (Exception e) {e.printStackTrace(); isPrinting = false; }
				return;
			}

			Hdr demographics = toDo.getDemographics();
			
			try {
				if (ltmCreator == null) {
					ltmCreator = LTM.newInstance();
				}
				// A template named for the modality is tried first; otherwise letter.appointment
				// is used, and then generic.appointment.
				String template = NCaseUI.getString( 
						"letter.appointment["+demographics.getString( "[0x0008][0x0060]","*")+"]",
						NCaseUI.getString( "letter.appointment", "generic.appointment"));
				
				BufferedImage[] pages;
				
				Object rereadTemplate = null;
				java.io.InputStream reader = null;
				byte[] templateData;
				try {
					// The server is a URL (file: or http:), as ReportWorklist reads its templates.
					reader = new java.net.URL(	NCaseUI.getServer()
										+"/templates/"
										+template
										+".ltx").openStream();
					templateData = reader.readAllBytes();
					reader.close();
					rereadTemplate = new String( templateData);
					
					Letter letter = Letter.newInstance();
					if (letter.importLetter((String) rereadTemplate)) {
						pages = letter.createPages( demographics, toDo.getLetterID(), toDo.getRefNumber() );
						
						// Without saving, the pages are built but nothing is stored or marked.
						if (!doSave) {
							isPrinting = false;
							return;
						}
					
						LetterFile letterFile = new LetterFile(pages);
						letterFile.copy(demographics);
						letterFile.put("[0x0008][0x103e]","Appointment Letter"); 
						letterFile.put("[0x0008][0x0021]", DateUtil.today()); 
						letterFile.put("[0x0008][0x0031]", DateUtil.currentTime()); 
						String myUID = DicomDict.uniqueInstanceID( letterFile );
						letterFile.put("[0x0020][0x000e]",myUID); 
						
						letterFile.put("[0x0032][0x1060]",demographics.getString("[0x0010][0x1040]","") );
						letterFile.put("[0x0018][0x0015]", "LETTER"); 
						letterFile.put("[0x0008][0x0060]", "OT"); 
						letterFile.put("[0x0018][0x5101]",demographics.getString("[0x0020][0x0010]",""));
						letterFile.put("[0x0009][0x5060]", demographics.getString("[0x0010][0x1040]",""));
								
						DicomCacheService letterSaver = new DicomCacheService();
						
						if (NCaseUI.getBoolean( "ris.letters.gzip", true ) ) {
							
							letterFile.put("[0x0008][0x0016]","1.2.826.0.1.3680043.2.526.0.1.1.1");
						}
						int sentStatus = letterSaver.dicomStore( 
												letterFile.toDicomMessage(), callingAE,
												"RIS.LETTERS", false);
						// A non-zero store status means the letter was not saved, so the series
						// update below is skipped.
						if (sentStatus != 0) {
							isPrinting = false;
							NCaseUI.trace("PJRisClient", "save letter returned 0x"+Integer.toHexString(sentStatus)+" Comment:"+letterSaver.getErrorComment(), 2);
							isPrinting = false;
							return;
						}
						
						// mark the stored letter series as scheduled
						Connection sqlConnection = null;
						try {
							sqlConnection = owner.openConnection();
							Statement stmt = sqlConnection.createStatement();
							
							int result;
							// Marks the stored series with Priv 's', matched by the series UID
							// generated just above.
							String sql = "UPDATE SeriesLevel SET Priv='s' WHERE SerInsUID='"+myUID+"'";
							
							result = stmt.executeUpdate(sql);
							if (result != 1) {
								NCaseUI.trace("PJRisClient", "Set scheduled Letter status, unexpected result:"+result+" for "+myUID, 2);
							}
							stmt.close();
						} catch (Exception e) {
							NCaseUI.trace("PJRisClient", "Set scheduled Letter status:"+e, 2); 
						}
						try {
							sqlConnection.close();
						}
						catch (Exception e) {}
					}
					else {
						NCaseUI.trace("PJRisClient", "loadTemplate "+template+" : Import Failed", 2);
					}
				}
				catch (Exception fnfe) {
					NCaseUI.trace("PJRisClient", "loadTemplate "+template+" :Failed:"+fnfe, 2);
					isPrinting = false;
					return;
				}
			}
			catch (Exception e) {
				NCaseUI.trace("PJRisClient", "loadTemplate Failed:"+e, 2);
			}
			isPrinting = false;
		}
	}
	
	private String convertHL7NameToDicom(String pjName, String unused) {
		
		String result = "";
		// Empty components are kept as tokens, so positions stay fixed; for example
		// "Smith&x^John^Q^Jr^Dr" becomes "Smith^John^Q^Dr^Jr".
		EmptyStringTokenizer emt = new EmptyStringTokenizer( pjName, "^" );
		
		if (emt.hasMoreTokens() ) {
			String lname = emt.nextToken();
			// Only text after a non-leading "&" is cut off; a name starting with "&" is kept
			// whole.
			if (lname.indexOf("&") > 0) {
				lname = lname.substring(0, lname.indexOf("&"));
			}
			result = lname; 
			if (emt.hasMoreTokens() ) {
				String fname = emt.nextToken();
				result += "^"+fname;
				if (emt.hasMoreTokens() ) {
					String mname = emt.nextToken();
					result += "^"+mname;
					String prefix = "";
					String suffix = "";
					
					// The fourth HL7 component is read as the suffix and the fifth as the prefix,
					// and they are written back in prefix-then-suffix order. Prefix stays empty
					// when only four components exist.
					if (emt.hasMoreTokens() ) {
						
						suffix = emt.nextToken();
					
						if (emt.hasMoreTokens() ) {
							
							prefix = emt.nextToken();
						}
						result += "^"+prefix+"^"+suffix;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the index of the keyN-th match, counting from 1; for example "a^b^c" with keyN 2 and
	 * "^" gives 3. KeyN 0 or fewer, or too few matches, give -1.
	 */
	private int getPointerToNthOccurence(String full, int keyN, String match ) {
		int ptr = -1;
		int ix = keyN;
		while (ix > 0) {
			ix--;
			ptr = full.indexOf( match, ptr+1 );
			if (ptr < 0) return -1;
		}
		return ptr;
	}
	
	private boolean isSQLQuery(String sql) {
		boolean result = false;
		
		if (sql == null) return false;
		
		String test = sql.trim();
		// Only the first word counts, compared without regard to case, so "select * from x" and
		// "SHOW tables" both count as queries.
		int space = test.indexOf(" "); // only the first word counts
		
		if (space > 0) test = test.substring(0,space);
		test = test.toUpperCase( NCaseUI.getSystemLocale() );
		
		if ( "SELECT".equals(test) )	result = true;
		else if ( "DESCRIBE".equals(test) )	result = true;
		else if ( "SHOW".equals(test) )	result = true;
						
		return result;
	}
	
	public void dispose() {
		super.dispose();
	}
}
