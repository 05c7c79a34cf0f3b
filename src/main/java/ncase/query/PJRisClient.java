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

    protected static SimpleDateFormat ddf = new SimpleDateFormat("yyyyMMdd");
    protected static SimpleDateFormat stf = new SimpleDateFormat("yyyyMMdd HHmmss");

    private Connection encapsulationConnection = null;

    /**
     * Static, so a lookup set through setGPLookup on any instance replaces it for all instances.
     */
    protected static Hashtable gps = null;
    protected static ProcedureCode[] codeCache = null;
    protected static Hashtable entities = null;
    private boolean useRequestDate = false;

    protected static int messageNum = 0;
    protected static LTM ltmCreator = null;
    protected static boolean madeLetterBefore = false;
    protected static EventOutputQ eventRecorder = null;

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
            if (con == null) return;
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
}
