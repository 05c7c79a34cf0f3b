/*
 * Queries a relational database over JDBC for booked exams and turns each joined
 * events/patient/exams row into a fixed-width text row, whose column ranges are given by
 * defaultFields. The same connection URL, lastQuery, also serves procedure and request statistics
 * and lookups of status codes, sites, GPs and procedure names. doQuery builds SQL from the query
 * parameters, opens a fresh connection through DriverManager and adds one row per result.
 * Expanding a patient node hands a copy of the parameters to an SQLCrisEventList. The static
 * caches gps, codeCache, statusCodes, gpfile and gpCache are shared by every instance and filled
 * on first use. The write and order operations throw or return false or -1.
 */
package ncase.query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Message;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.RisListModel;
import ncase.util.EntityInfo;
import ncase.util.GPInfo;
import ncase.util.Hdr;
import ncase.util.HistogramAnalysis;
import ncase.util.ListFields;
import ncase.util.MessageException;
import ncase.util.NCaseUI;
import ncase.util.ProcedureCode;
import ncase.util.ProcedureInfo;
import ncase.util.QueryException;
import ncase.util.RequestInfo;
import ncase.util.SiteInfo;
import ncase.util.StatsListener;
import ncase.util.StatusInfo;

public class SQLCrisProcedureList
  extends SQLListModel
  implements RisListModel
{
  /**
   * Parses the yyyyMMdd values of the date parameter in doQuery; the parsed date is then
   * reformatted with sdf for the SQL literal.
   */
  private static SimpleDateFormat dicomDateFormat = new SimpleDateFormat("yyyyMMdd");
  /**
   * Format for date literals in the generated SQL and for parsing the date columns read back from
   * the database.
   */
  private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Joins a yyyy-MM-dd day with an HHmm time so that getProcedureStats can turn arrival, start and
   * end times into milliseconds and subtract them.
   */
  private static SimpleDateFormat stf = new SimpleDateFormat("yyyy-MM-dd HHmm");
  /**
   * Column titles, index-aligned with defaultFields and in the same order in which doQuery appends
   * values to a row.
   */
  public static String[] defaultFieldNames = new String[] {
    "Event Key", "Patient ID", "Patient Name", "DOB", "Attended", "Study Date", "Site", "Referrer",
    "Procedure", "Booked Time", "Arrival Time", "Study Time", "PCT", "Accession Number", "Status" };
  
  /**
   * Each entry is an inclusive "start,end" character range within a row, and its width matches the
   * padField width in doQuery. For example, "0,9" covers the 10-character event key and "10,22"
   * covers the 13-character patient ID, so a full row is 224 characters long.
   */
  public static String[] defaultFields = new String[] {
    "0,9", "10,22", "23,54", "55,67", "68,77", "78,90", "91,100", "101,110",
    "111,119", "120,129", "130,139", "140,149", "150,181", "182,213", "214,223" };
  
  /**
   * Rows of the GP CSV keyed by their first column, read at most once by makeLocalGPCache; it
   * stays null if the read failed.
   */
  private static Hashtable gpfile = null;
  /**
   * The gp table as returned by listGPs. It is fetched once, and its GPInfo objects are filled in
   * and reused in gps.
   */
  private static Hashtable gpCache = null;
  /**
   * Holds the semicolon-joined GP lines that makeLocalGPCache writes to localgpcache.hd.
   */
  private static Hdr localGPFile = null;
  /**
   * GP code to GPInfo. Because it is static, setGPLookup on any instance affects all of them. When
   * it is non-null, doQuery shows the PCT column and filters rows by PCT.
   */
  private static Hashtable gps = null;
  /**
   * Procedure codes from examcd. When loading fails, an empty array is stored, so the load is not
   * retried.
   */
  private static ProcedureCode[] codeCache = null;
  /**
   * Status codes from statuscd, cached after the first listStatusCodes call, even if that call
   * read nothing.
   */
  private static StatusInfo[] statusCodes = null;
  /**
   * When true, the two-ended date range in doQuery filters on events.request_date instead of
   * events.date. A single date always uses events.date.
   */
  private boolean useRequestDate = false;
  
  public SQLCrisProcedureList(String query)
  {
    // Passes null parameters, so every filter in doQuery falls back to its default.
    super(query, null);
  }
  
  public SQLCrisProcedureList(String query, Hashtable params)
  {
    super(query, params, false);
  }
  
  public String getQueryProcess()
  {
    return "sql-cris-procedures";
  }
  
  public void setGPLookup(Hashtable gps)
  {
    // Replaces the lookup for every instance, and it also stops loadLocalGPCache from reading or
    // rebuilding the file cache.
    SQLCrisProcedureList.gps = gps;
  }
  
  public void setUseRequestDate(boolean b)
  {
    System.out.println("SQLCrisProc use req date = " + b);
    useRequestDate = b;
  }
  
  public int getLevel()
  {
    return 2;
  }
  
  public boolean isStudyList()
  {
    return true;
  }
  
  public boolean isExpandable()
  {
    return true;
  }
  
  /**
   * Hides the event key column. The PCT column starts visible only while no GP lookup is
   * installed; doQuery shows it again once gps is set.
   */
  public void initFields()
  {
    initFields(defaultFields, defaultFieldNames);
    fields.setFieldVisible(fields.getFieldIndex("Event Key"), false);
    fields.setFieldVisible(fields.getFieldIndex("PCT"), gps == null);
  }
  
  /**
   * Only patient nodes expand. The node's string is the fixed-width row, from which the patient ID
   * and name are cut.
   */
  public void expand(DefaultMutableTreeNode node, int level)
  {
    if (!(node instanceof PatientTreeNode))
      return;
    PatientTreeNode patNode = (PatientTreeNode)node;
    expanding((SQLListModel)getExpansionInstance(patNode.toString()), patNode, level);
  }
  
  /**
   * Starts from getParamsCopy() and adds the trimmed patient ID and name cut from the row as
   * filters. The child list runs against the same lastQuery connection URL and takes this list's
   * proxy, login, services and name.
   */
  public QueryListModel getExpansionInstance(String element)
  {
    Hashtable queryParams = getParamsCopy();
    
    queryParams.put("[0x0010][0x0020]", getFields().getFieldValue(element, "Patient ID").trim());
    queryParams.put("[0x0010][0x0010]", getFields().getFieldValue(element, "Patient Name").trim());
    SQLCrisEventList expansionInstance = new SQLCrisEventList(getLastQuery(), queryParams);
    expansionInstance.setProxy(getProxy());
    expansionInstance.setLogin(login);
    expansionInstance.setServices(services);
    expansionInstance.setName(getName());
    return expansionInstance;
  }
  
  /**
   * Order and worklist requests are answered by this same list. The other query kinds below return
   * null.
   */
  public QueryListModel getOrderQuery()
  {
    return this;
  }
  
  public QueryListModel getWorklistQuery()
  {
    return this;
  }
  
  public QueryListModel getWorklistedStudyQuery()
  {
    return null;
  }
  
  public QueryListModel getLetterQuery()
  {
    return null;
  }
  
  public QueryListModel getReferrerQuery()
  {
    return null;
  }
  
  public QueryListModel getEventQuery()
  {
    return null;
  }
  
  public QueryListModel getReportQuery()
  {
    return null;
  }
  
  // doubles single quotes so a value can be embedded in an SQL string literal
  private static String sqlEscape(String value)
  {
    // Example: O'Neil becomes O''Neil. A null value stays null.
    return value == null ? null : value.replace("'", "''");
  }
  
  /**
   * Clears the rows and builds one SELECT from the parameters. It then runs the SELECT on a new
   * connection and appends one fixed-width row per result. Along the way, percentThru moves from 0
   * to 5, then 10, then through the rows, and finally to 100.
   */
  public void doQuery(String query)
    throws QueryException
  {
    long started = System.currentTimeMillis();
    percentThru = 0;
    setUpdating(true);
    removeAllElements();
    
    setQuery(query);
    
    // Each parameter that is null, the literal text "null" or blank is reset to a default. Most
    // reset to "" (no filter); refType, pctCode and referrer reset to "*".
    String procedure = getParameter("[0x0032][0x1060]");
    if ((procedure == null) || (procedure.equals("null")) || (procedure.trim().length() == 0)) {
      procedure = "";
    }
    String sites = getParameter("[0x0008][0x0080]");
    if ((sites == null) || (sites.equals("null")) || (sites.trim().length() == 0)) {
      sites = "";
    }
    String dates = getParameter("[0x0008][0x0020]");
    if ((dates == null) || (dates.equals("null")) || (dates.trim().length() == 0)) {
      dates = "";
    }
    String refType = getParameter("ReferralType");
    if ((refType == null) || (refType.equals("null")) || (refType.trim().length() == 0)) {
      refType = "*";
    }
    String pctCode = getParameter("PCT");
    if ((pctCode == null) || (pctCode.equals("null")) || (pctCode.trim().length() == 0)) {
      pctCode = "*";
    }
    // The PCT column is shown whenever a GP lookup exists, because its values come from that
    // lookup.
    if (gps != null) {
      getFields().setFieldVisible(getFields().getFieldIndex("PCT"), true);
    }
    String referrer = getParameter("[0x0008][0x0090]");
    if ((referrer == null) || (referrer.equals("null")) || (referrer.trim().length() == 0)) {
      referrer = "*";
    }
    String id = getParameter("[0x0010][0x0020]");
    if ((id == null) || (id.equals("null")) || (id.trim().length() == 0)) {
      id = "";
    }
    String name = getParameter("[0x0010][0x0010]");
    if ((name == null) || (name.equals("null")) || (name.trim().length() == 0)) {
      name = "";
    }
    String sex = getParameter("[0x0010][0x0040]");
    if ((sex == null) || (sex.equals("null")) || (sex.trim().length() == 0)) {
      sex = "";
    }
    String accn = getParameter("[0x0008][0x0050]");
    if ((accn == null) || (accn.equals("null")) || (accn.trim().length() == 0)) {
      accn = "";
    }
    // Rows display accession numbers with an "X-" prefix, so a value copied from the list
    // round-trips. For example, "X-1234" filters on exam_key '1234'.
    if (accn.startsWith("X-")) {
      accn = accn.substring(2);
    }
    
    Connection connection = null;
    String statusCode = getParameter("[0x0032][0x000a]");
    if ((statusCode == null) || (statusCode.equals("null")) || (statusCode.trim().length() == 0)) {
      statusCode = "";
    }
    
    // isIsaps is true when the connection URL does not contain "ntdfs". It picks how the surname
    // is matched here and which order column listStatusCodes reads.
    boolean isIsaps = lastQuery.indexOf("ntdfs") < 0;
    try
    {
      String sql = null;
      // There are three SELECT variants. With no status parameter, 16 columns are read and
      // exams.status is left out. With "*", exams.status is added as column 17 and no status
      // filter is applied. Any other value also filters on that status. Columns 1 to 16 keep the
      // same positions in every variant, so the rs.getString indices below stay valid.
      if (statusCode.length() < 1)
      {
        sql = "SELECT events.event_key,patient.computer_number,patient.surname,patient.forenames,patient.title,patient.dob,events.time,events.attended,exams.date,events.site,events.referrer,exams.exam_key,exams.examination,exams.start_time,exams.end_time,exams.booked_time FROM events,patient,exams WHERE events.event_key=exams.event_key AND events.computer_number=patient.computer_number AND patient.deleted='N' AND exams.deleted='N' AND events.deleted='N'";
      }
      else if ("*".equals(statusCode))
      {
        sql = "SELECT events.event_key,patient.computer_number,patient.surname,patient.forenames,patient.title,patient.dob,events.time,events.attended,exams.date,events.site,events.referrer,exams.exam_key,exams.examination,exams.start_time,exams.end_time,exams.booked_time,exams.status FROM events,patient,exams WHERE events.event_key=exams.event_key AND events.computer_number=patient.computer_number AND patient.deleted='N' AND exams.deleted='N' AND events.deleted='N'";
      }
      else
      {
        sql = "SELECT events.event_key,patient.computer_number,patient.surname,patient.forenames,patient.title,patient.dob,events.time,events.attended,exams.date,events.site,events.referrer,exams.exam_key,exams.examination,exams.start_time,exams.end_time,exams.booked_time,exams.status FROM events,patient,exams WHERE events.event_key=exams.event_key AND events.computer_number=patient.computer_number AND exams.status='" + sqlEscape(statusCode) + "' " + "AND patient.deleted='N' " + "AND exams.deleted='N' " + "AND events.deleted='N'";
      }
      
      if (procedure.length() > 0) {
        sql = sql + " AND exams.examination='" + sqlEscape(procedure) + "'";
      }
      if (accn.length() > 0) {
        sql = sql + " AND exams.exam_key='" + sqlEscape(accn) + "'";
      }
      // Only values longer than one character filter here, so a one-character site is ignored. The
      // same length rule applies to refType and referrer, which is why their "*" default adds no
      // filter.
      if (sites.length() > 1) {
        sql = sql + " AND events.site='" + sqlEscape(sites) + "'";
      }
      if (name.length() > 0) {
        // With isIsaps, the match is case-insensitive and * becomes the % wildcard, so "sm*" gives
        // UPPER(patient.surname) LIKE 'SM%'. Otherwise the match is exact, with * turned into a
        // space and trimmed, so "SMITH*" gives 'SMITH'.
        if (isIsaps) {
          sql = sql + " AND UPPER(patient.surname) LIKE '" + sqlEscape(name.replace('*', '%').toUpperCase()) + "'";
        }
        else
        {
          sql = sql + " AND patient.surname='" + sqlEscape(name.replace('*', ' ').trim()) + "'";
        }
      }
      if (id.length() > 0) {
        // The patient ID is matched exactly. Any * becomes a space before trimming, so a trailing
        // wildcard is dropped rather than honoured.
        sql = sql + " AND patient.computer_number='" + sqlEscape(id.replace('*', ' ').trim()) + "'";
      }
      if (sex.length() > 0) {
        sql = sql + " AND patient.sex='" + sqlEscape(sex) + "'";
      }
      // "All" (in any case) and the "*" default add no filter. Exactly "GP" keeps GP referrals,
      // and any other value keeps every referral that is not from a GP.
      if ((refType.length() > 1) && (!"All".equalsIgnoreCase(refType))) {
        if ("GP".equals(refType)) {
          sql = sql + " AND events.referal_source='GP'";
        } else {
          sql = sql + " AND events.referal_source<>'GP'";
        }
      }
      if (referrer.length() > 1) {
        sql = sql + " AND events.referrer='" + sqlEscape(referrer) + "'";
      }
      Date date = null;String startDate = null;String endDate = null;
      // A value containing "-" is a "from-to" range of yyyyMMdd dates. A side that is empty or
      // fails to parse is skipped, so "start-" sets only a lower bound and "-end" only an upper
      // bound. A value with no "-" matches one day exactly.
      if (dates.length() > 1) {
        int pos = dates.indexOf("-");
        if (pos >= 0)
        {
          try {
            date = dicomDateFormat.parse(dates.substring(0, pos));
            startDate = sdf.format(date);
            if (useRequestDate) {
              System.out.println("SQLCrisProcList start req " + startDate);
              sql = sql + " AND events.request_date>='" + startDate + "'";
            } else {
              sql = sql + " AND events.date>='" + startDate + "'";
            }
          } catch (Exception ex) {}
          try {
            date = dicomDateFormat.parse(dates.substring(pos + 1));
            endDate = sdf.format(date);
            
            if (useRequestDate) {
              System.out.println("SQLCrisProcList end req " + endDate);
              sql = sql + " AND events.request_date<='" + endDate + "'";
            }
            else {
              sql = sql + " AND events.date<='" + endDate + "'";
            }
          }
          catch (Exception ex) {}
        } else {
          try {
            date = dicomDateFormat.parse(dates);
            startDate = sdf.format(date);
            sql = sql + " AND events.date='" + startDate + "'";
          }
          catch (Exception ex) {}
        }
      }
      // Appends the closing semicolon to the finished statement.
      String sorted = sql + ";";
      
      // Each query opens its own connection, using lastQuery as the JDBC URL and the login held by
      // the model.
      connection = DriverManager.getConnection(lastQuery, getLoginName(), getPassword());
      Statement statement = connection.createStatement();
      percentThru = 5;
      // execute returns true only when the statement produced a result set; otherwise no rows are
      // added.
      if (statement.execute(sorted))
      {
        ResultSet rs = statement.getResultSet();
        
        percentThru = 10;
        int rcount = 0;
        int znextincr = 100;
        while (rs.next())
        {
          // Column 11 is events.referrer, the GP code that is looked up to find the PCT. With a
          // specific pctCode, rows whose referrer has no GP entry or a different PCT are skipped.
          // Skipped rows do not advance the progress value.
          String code = rs.getString(11);
          String pctAddress = "";
          if (gps != null)
          {
            GPInfo info = code != null ? (GPInfo)gps.get(code) : null;
            if (("*".equals(pctCode)) || ((info != null) && (pctCode.equals(info.pctCode))))
            {
              if (info != null) {
                pctAddress = info.pctAddress;
              }
            }
            else {
              continue;
            }
          }
          // The progress target grows by 100 each time the row count reaches it, so the value can
          // fall back. For example, row 99 gives 10+99*90/100 = 99, then the target becomes 200
          // and row 100 gives 10+100*90/200 = 55.
          percentThru = (10 + rcount * 90 / znextincr);
          rcount++; if (rcount >= znextincr) znextincr += 100;
          // Each value is appended to the running prefix, so each variable names the column just
          // added, not the whole string. The order of the appends must match defaultFields.
          String eventKey = ListFields.padField(rs.getString(1), 10);
          String computerNumber = eventKey + ListFields.padField(rs.getString(2), 13);
          // Surname, forenames and title share one 32-character column, joined with single spaces.
          String surname = computerNumber + ListFields.padField(rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5), 32);
          
          // Database dates are reformatted through getNormalizedDate to yyyy-MM-dd before padding.
          String dob = surname + ListFields.padField(NCaseUI.getNormalizedDate(rs.getString(6), "yyyy-MM-dd"), 13);
          String attended = dob + ListFields.padField(rs.getString(8), 10);
          String d = attended + ListFields.padField(NCaseUI.getNormalizedDate(rs.getString(9), "yyyy-MM-dd"), 13);
          String site = d + ListFields.padField(rs.getString(10), 10);
          String referrerCode = site + ListFields.padField(code, 10);
          String procedureCode = referrerCode + ListFields.padField(rs.getString(13), 9);
          // The columns titled Booked, Arrival and Study Time take exams.booked_time, events.time
          // and exams.start_time (result columns 16, 7 and 14).
          String bookedTime = procedureCode + ListFields.padField(rs.getString(16), 10);
          String time = bookedTime + ListFields.padField(rs.getString(7), 10);
          String startTime = time + ListFields.padField(rs.getString(14), 10);
          String pct = startTime + ListFields.padField(pctAddress, 32);
          
          // The accession column shows exam_key with the "X-" prefix that doQuery strips again
          // when it filters.
          String lastRow = pct + ListFields.padField("X-" + rs.getString(12), 32);
          // With no status parameter, the SELECT has no column 17, so the status column is padded
          // blank.
          if (statusCode.length() < 1) {
            lastRow = lastRow + ListFields.padField("", 10);
          } else {
            lastRow = lastRow + ListFields.padField(rs.getString(17), 10);
          }
          
          addFixedElement(lastRow);
        }
      }
    }
    catch (Exception e)
    {
      // An error whose text contains "statement did not return any data" is treated as an empty
      // result. Any other error closes the connection and is rethrown as a QueryException.
      if (e.toString().indexOf("statement did not return any data") < 0)
      {
        try {
          connection.close();
        }
        catch (Exception e1) {}
        throw new QueryException("sql statement failed", e);
      }
    }
    try {
      connection.close();
    }
    catch (Exception e) {}
    // Elapsed time of the whole call, in seconds.
    lastQueryTook = ((System.currentTimeMillis() - started) / 1000.0D);
    percentThru = 100;
    setUpdating(false);
  }
  
  /**
   * Reads every examcd row into a 7-element array: code, name and modality, then three empty
   * strings, then "0". Failures are traced rather than thrown, and the rows read before the
   * failure are still returned.
   */
  public String[][] listKnownProcedures(boolean checkOrder)
    throws Hl7Exception
  {
    Connection connection = null;
    Vector procs = new Vector();
    try
    {
      String sql = "SELECT * FROM examcd;";
      
      connection = DriverManager.getConnection(lastQuery, getLoginName(), getPassword());
      Statement statement = connection.createStatement();
      
      if (statement.execute(sql))
      {
        ResultSet rs = statement.getResultSet();
        while (rs.next())
        {
          String[] pc = new String[7];
          pc[0] = rs.getString("code");
          pc[1] = rs.getString("name");
          pc[2] = rs.getString("modality");
          pc[3] = "";
          pc[4] = "";
          pc[5] = "";
          pc[6] = "0";
          procs.addElement(pc);
        }
        try {
          rs.close();
        } catch (Exception e) {}
      }
      try {
        statement.close();
      }
      catch (Exception e) {}
    }
    catch (Exception e)
    {
      NCaseUI.trace("SqlCrisProcedureList", "listKnownProcedures failed:" + e, 2);
    }
    
    try
    {
      connection.close();
    }
    catch (Exception e) {}
    // Copies the collected rows into a plain array, which is empty when nothing was read.
    String[][] codes = new String[procs.size()][];
    for (int i = 0; i < codes.length; i++) {
      codes[i] = (String[])procs.elementAt(i);
    }
    return codes;
  }
  
  /**
   * After the first call, the cached array is returned without touching the database. This holds
   * even if the first call failed and cached an empty array.
   */
  public StatusInfo[] listStatusCodes()
  {
    if (statusCodes != null) return statusCodes;
    Connection connection = null;
    StatusInfo si = null;
    Vector codes = new Vector();
    try
    {
      String sql = "SELECT * FROM statuscd ORDER BY code;";
      
      connection = DriverManager.getConnection(lastQuery, getLoginName(), getPassword());
      Statement statement = connection.createStatement();
      
      // The ordering column is named "xorder" when the URL lacks "ntdfs" and "order" otherwise.
      boolean isIsaps = getLastQuery().indexOf("ntdfs") < 0;
      if (statement.execute(sql))
      {
        ResultSet rs = statement.getResultSet();
        while (rs.next())
        {
          if (isIsaps) {
            si = new StatusInfo(rs.getString("code"), rs.getString("category"), rs.getString("type"), rs.getString("short_desc"), rs.getString("long_desc"), rs.getString("xorder"));
          }
          else {
            si = new StatusInfo(rs.getString("code"), rs.getString("category"), rs.getString("type"), rs.getString("short_desc"), rs.getString("long_desc"), rs.getString("order"));
          }
          codes.addElement(si);
        }
        try {
          rs.close();
        } catch (Exception e) {}
      }
      try {
        statement.close();
      }
      catch (Exception e) {}
    }
    catch (Exception e)
    {
      NCaseUI.trace("SQLCrisProcedureList", "listStatusCodes failed[" + lastQuery + "]:" + e, 2);
    }
    
    try
    {
      connection.close();
    }
    catch (Exception e) {}
    statusCodes = new StatusInfo[codes.size()];
    for (int i = 0; i < statusCodes.length; i++) {
      statusCodes[i] = ((StatusInfo)codes.elementAt(i));
    }
    return statusCodes;
  }
  
  /**
   * The local table shadows the static gps, so this method only returns data. Each GP gets its
   * name from the row plus a blank practice, "-" as its PCT code and a blank address;
   * makeLocalGPCache fills these in later.
   */
  public Hashtable listGPs()
  {
    Connection connection = null;
    
    Hashtable gps = new Hashtable();
    try
    {
      String sql = "SELECT * FROM gp;";
      
      connection = DriverManager.getConnection(lastQuery, getLoginName(), getPassword());
      Statement statement = connection.createStatement();
      
      if (statement.execute(sql))
      {
        ResultSet rs = statement.getResultSet();
        while (rs.next())
        {
          String id = rs.getString("gmc_code");
          gps.put(id, new GPInfo(id, rs.getString("name"), "", "-", ""));
        }
        
        try
        {
          rs.close();
        } catch (Exception e) {}
      }
      try {
        statement.close();
      }
      catch (Exception e) {}
    }
    catch (Exception e)
    {
      NCaseUI.trace("SQLCrisProcedureList", "listGPs failed:" + e, 2);
    }
    
    try
    {
      connection.close();
    }
    catch (Exception e) {}
    return gps;
  }
  
  /**
   * Counts exams dated within the range into one ProcedureInfo per examination code, in first-seen
   * order. For attended rows it also collects weeks waited since booking, arrival-to-start times
   * and scan durations. A site of "*" means every site. A referralSource of "GP" or "Other"
   * filters by source, and any other value does not. A pct of null or length of at most 1 disables
   * the PCT filter.
   */
  public Vector getProcedureStats(Date date, int days, String site, String referralSource, String pct, StatsListener listener, HistogramAnalysis analysis)
  {
    Vector stats = new Vector();
    Connection connection = null;
    long firstMS = date.getTime();
    // The range covers days calendar days including the first. Example: days = 7 ends 6 days
    // after date. With days = 0, the end falls before the start and no rows match.
    Calendar last = Calendar.getInstance();
    last.setTime(date);
    last.add(Calendar.DAY_OF_MONTH, days - 1);
    long lastMS = last.getTimeInMillis();
    try
    {
      connection = DriverManager.getConnection(lastQuery, getLoginName(), getPassword());
      
      String startDate = sdf.format(new Date(firstMS));
      String endDate = sdf.format(new Date(lastMS));
      String sql = null;
      if (!"*".equals(site)) {
        sql = "SELECT events.time,events.attended,events.date_booked,exams.exam_key,exams.examination,exams.start_time,exams.end_time,exams.booked_time,events.referrer,events.referal_source,exams.date FROM events,patient,exams WHERE events.event_key=exams.event_key AND events.computer_number=patient.computer_number AND patient.deleted='N' AND exams.deleted='N' AND events.deleted='N' AND exams.date>='" + startDate + "' " + "AND exams.date<='" + endDate + "' " + "AND events.site=" + "'" + sqlEscape(site) + "'";
      }
      else
      {
        sql = "SELECT events.time,events.attended,events.date_booked,exams.exam_key,exams.examination,exams.start_time,exams.end_time,exams.booked_time,events.referrer,events.referal_source,exams.date FROM events,patient,exams WHERE events.event_key=exams.event_key AND events.computer_number=patient.computer_number AND patient.deleted='N' AND exams.deleted='N' AND events.deleted='N' AND exams.date>='" + startDate + "' " + "AND exams.date<='" + endDate + "'";
      }
      
      if ("GP".equals(referralSource)) {
        sql = sql + " AND events.referal_source='GP'";
      } else if ("Other".equals(referralSource)) {
        sql = sql + " AND events.referal_source<>'GP'";
      }
      String sorted = sql + ";";
      
      // The listener is told once before the query, with count 0, index -1 and a true flag, and
      // then once per counted row with a false flag.
      if (listener != null) {
        try {
          listener.statsProgress(0, -1, stats, true, analysis);
        }
        catch (Exception e) {
          NCaseUI.trace("SQLCrisProcedureList", "getProcedureStats notify stats progress failed:" + e, 2);
        }
        
      }
      Statement statement = connection.createStatement();
      if (listener != null) {
        listener.statsProgress("Querying the RIS...", true, null);
      }
      boolean gotResults = false;
      // As in doQuery, the "did not return any data" error counts as no results, while any other
      // error ends the method through the outer catch.
      try {
        gotResults = statement.execute(sorted);
      }
      catch (Exception e) {
        if (e.toString().indexOf("statement did not return any data") < 0)
          throw e;
      }
      if (gotResults)
      {
        ResultSet rs = null;
        try {
          rs = statement.getResultSet();
        }
        catch (Exception e) {
          if (e.toString().indexOf("statement did not return any data") < 0)
            throw e;
        }
        int rcount = 0;
        while ((rs != null) && (rs.next()))
        {
          // Column 9 is events.referrer. When a PCT filter is set, getGPInfo never returns null,
          // so an unknown referrer gets "-" as its PCT code and fails the match.
          String ref = rs.getString(9);
          if ((pct == null) || (pct.length() <= 1) || 
            (pct.equals(getGPInfo(ref).pctCode)))
          {
            rcount++;
            String proc = rs.getString(5);
            boolean booked = true;
            // A row counts as attended only when events.attended trims to "Y".
            boolean attended = "Y".equals(rs.getString(2).trim());
            boolean eventPerformed = false;
            String bookedDate = null;
            String startTime = null;
            String endTime = null;
            Date bdate = null;
            // Column 11, exams.date, becomes the date given to the analysis; it stays null if it
            // does not parse.
            String date2 = rs.getString(11);
            try {
              bdate = sdf.parse(date2);
            }
            catch (Exception e) {}
            ProcedureInfo pi = null;
            int knownCount = 0;
            // Linear search by code. knownCount is the index of the entry updated, and it is
            // reported to the listener.
            for (int i = 0; i < stats.size(); i++) {
              pi = (ProcedureInfo)stats.elementAt(i);
              if (proc.equals(pi.code)) {
                knownCount = i;
                break;
              }
              pi = null;
            }
            if (pi == null) {
              pi = new ProcedureInfo(proc, getNameOfProcedure(proc), getModalityOfProcedure(proc));
              stats.addElement(pi);
              knownCount = stats.size() - 1;
            }
            // Every counted row is booked. Attendance, scanning and the time lists are updated
            // only for attended rows.
            pi.totalBooked += 1;
            String rsrc = rs.getString(10);
            pi.addReferrer(ref, rsrc);
            if (attended) {
              pi.totalAttended += 1;
              pi.referrerAttended(ref, rsrc);
              bookedDate = rs.getString(3);
              startTime = rs.getString(6);
              endTime = rs.getString(7);
              String time = rs.getString(1);
              long arrivedMS = 0L; long startMS = 0L; long endMS = 0L;
              try {
                // Weeks from events.date_booked to the start of the range. For example, a booking
                // 14 days before the start gives 2.0, while a booking on or after the start gives
                // 0 or less and is not recorded. New values are put at index 0, so the arrays hold
                // the newest first.
                long waitMS = firstMS - sdf.parse(bookedDate).getTime();
                double waitWeeks = waitMS / 604800000.0D;
                if (waitWeeks > 0.0D) {
                  double[] ww = new double[pi.waitWeeks.length + 1];
                  System.arraycopy(pi.waitWeeks, 0, ww, 1, pi.waitWeeks.length);
                  ww[0] = waitWeeks;
                  pi.waitWeeks = ww;
                }
              }
              catch (Exception e) {}
              try
              {
                // All times are combined with the first day of the range rather than each exam's
                // own date, so only their time-of-day differences are meaningful. arrivedMS is
                // assigned last, so it stays 0 whenever any of the three parses fails.
                Date arrived = stf.parse(startDate + " " + time);
                startMS = stf.parse(startDate + " " + startTime).getTime();
                endMS = stf.parse(startDate + " " + endTime).getTime();
                arrivedMS = arrived.getTime();
              }
              catch (Exception e) {}
              if (endMS < startMS) {
                pi.scanEndBeforeStart += 1;
              }
              // A parsed start time marks the exam as performed. A start before arrival is counted
              // in scannedBeforeArrived. Otherwise, with a known arrival, the wait is recorded;
              // for example, arriving at 0930 and starting at 1000 stores 1800000 ms.
              if (startMS > 0L) {
                eventPerformed = true;
                pi.totalScanned += 1;
                pi.referrerScanned(ref, rsrc);
                if (startMS < arrivedMS) {
                  pi.scannedBeforeArrived += 1;
                } else if (arrivedMS > 0L) {
                  long diffMS = startMS - arrivedMS;
                  int[] wt = new int[pi.waitTimes.length + 1];
                  System.arraycopy(pi.waitTimes, 0, wt, 1, pi.waitTimes.length);
                  wt[0] = ((int)diffMS);
                  pi.waitTimes = wt;
                }
                // The scan duration is recorded only when the end is after the start. Milliseconds
                // are stored as int.
                if ((endMS > 0L) && (endMS > startMS)) {
                  long diffMS = endMS - startMS;
                  int[] st = new int[pi.scanTimes.length + 1];
                  System.arraycopy(pi.scanTimes, 0, st, 1, pi.scanTimes.length);
                  st[0] = ((int)diffMS);
                  pi.scanTimes = st;
                }
              }
            }
            
            // Every counted row is reported as booked, along with its attended and performed flags
            // and the exam date.
            if (analysis != null) {
              analysis.addEvent(ref, booked, attended, eventPerformed, bdate);
            }
            
            if (listener != null) {
              try {
                listener.statsProgress(rcount % 100, knownCount, stats, false, analysis);
              }
              catch (Exception e) {
                NCaseUI.trace("SQLCrisProcedureList", "getProcedureStats notify failed:" + e, 2);
              }
            }
          }
        }
        try {
          rs.close();
        } catch (Exception e) {}
      }
      try {
        statement.close();
      }
      catch (Exception e) {}
    }
    catch (Exception e)
    {
      NCaseUI.trace("SQLCrisProcedureList", "getProcedureStats failed:" + e, 2);
    }
    
    try
    {
      connection.close();
    }
    catch (Exception e) {}
    return stats;
  }
  
  /**
   * Counts requests whose events.request_date falls within the range, joined to each event's
   * current status row, into one RequestInfo per examination code. The listener is used without a
   * null check, so callers must pass one. site, referralSource and pct filter as in
   * getProcedureStats.
   */
  public Vector getRequestStats(Date date, int days, String site, String referralSource, String pct, StatsListener listener)
  {
    Vector stats = new Vector();
    Connection connection = null;
    long firstMS = date.getTime();
    Calendar last = Calendar.getInstance();
    last.setTime(date);
    last.add(Calendar.DAY_OF_MONTH, days - 1);
    long lastMS = last.getTimeInMillis();
    try
    {
      connection = DriverManager.getConnection(lastQuery, getLoginName(), getPassword());
      
      listener.statsProgress("Finding Bookings...", true, null);
      String startDate = sdf.format(new Date(firstMS));
      String endDate = sdf.format(new Date(lastMS));
      String sql = "SELECT events.request_date,events.date_booked,exams.examination,events.referrer,status.status_code FROM events,exams,status WHERE events.event_key=exams.event_key AND events.event_key=status.event_key AND exams.deleted='N' AND status.current='Y' AND events.deleted='N' AND events.request_date>=" + "'" + startDate + "' " + "AND events.request_date<=" + "'" + endDate + "'";
      
      if (!"*".equals(site)) {
        sql = sql + " AND events.site='" + sqlEscape(site) + "'";
      }
      if ("GP".equals(referralSource)) {
        sql = sql + " AND events.referal_source='GP'";
      } else if ("Other".equals(referralSource)) {
        sql = sql + " AND events.referal_source<>'GP'";
      }
      String sorted = sql + ";";
      
      Statement statement = connection.createStatement();
      boolean gotResults = false;
      try {
        gotResults = statement.execute(sorted);
      }
      catch (Exception e) {
        if (e.toString().indexOf("statement did not return any data") < 0)
          throw e;
      }
      if (gotResults)
      {
        ResultSet rs = null;
        try {
          rs = statement.getResultSet();
        }
        catch (Exception e) {
          if (e.toString().indexOf("statement did not return any data") < 0)
            throw e;
        }
        int rcount = 0;
        while ((rs != null) && (rs.next()))
        {
          String ref = rs.getString(4);
          if ((pct == null) || (pct.length() <= 1) || 
            (pct.equals(getGPInfo(ref).pctCode)))
          {
            rcount++;
            String proc = rs.getString(3);
            RequestInfo pi = null;
            for (int i = 0; i < stats.size(); i++) {
              RequestInfo ri = (RequestInfo)stats.elementAt(i);
              if (proc.equals(ri.code)) {
                pi = ri;
                break;
              }
            }
            if (pi == null) {
              pi = new RequestInfo(proc, getNameOfProcedure(proc), getModalityOfProcedure(proc));
              stats.addElement(pi);
            }
            pi.totalRequested += 1;
            // The category comes from getStatusInfo, and unknown codes get "U". W, C and R feed
            // the waiting, cancelled and rejected counters. Every other category, including "U",
            // is counted as booked and timed.
            StatusInfo si = getStatusInfo(rs.getString(5));
            if ("W".equals(si.cat)) {
              pi.totalWaiting += 1;
            } else if ("C".equals(si.cat)) {
              pi.totalCancelled += 1;
            } else if ("R".equals(si.cat)) {
              pi.totalRejected += 1;
            } else {
              pi.totalBooked += 1;
              // A date that fails to parse counts as a date error, and the loop goes on.
              try {
              Date reqDate = sdf.parse(rs.getString(1));
              Date bookingDate = sdf.parse(rs.getString(2));
              // Days from request to booking. For example, a request booked three days later adds
              // 3.0. A booking dated before its request counts as an error and is added as a
              // positive value.
              double diffDays = (bookingDate.getTime() - reqDate.getTime()) / 86400000.0D;
              
              if (diffDays < 0.0D) {
                pi.errors += 1;
                diffDays = -diffDays;
              }
              if (diffDays > pi.longestTimeFromReqToBooked) {
                pi.longestTimeFromReqToBooked = diffDays;
              }
              pi.timeFromReqToBooked += diffDays;
              } catch (Exception px) {
                pi.errors += 1;
              }
            }
          }
        }
        try {
          rs.close();
        } catch (Exception e) {}
      }
      try {
        statement.close();
      }
      catch (Exception e) {}
    }
    catch (Exception e)
    {
      NCaseUI.trace("SQLCrisProcedureList", "getRequestStats failed:" + e, 2);
    }
    
    try
    {
      connection.close();
    }
    catch (Exception e) {}
    return stats;
  }
  
  /**
   * This model cannot change orders or patients; each of these operations throws.
   */
  public void updateOrder(Hdr order)
    throws MessageException
  {
    throw new MessageException("SQLCrisProcedureList - unsupported op=updateOrder(hdr)");
  }
  
  public String processOrder(Hdr order) throws MessageException
  {
    throw new MessageException("SQLCrisProcedureList - unsupported op=processOrder(hdr)");
  }
  
  public Hl7Message processOrder(Object sender, Hl7Message order) throws Hl7Exception
  {
    throw new Hl7Exception("SQLCrisProcedureList - unsupported op=processOrder(hl7)");
  }
  
  public Hl7Message addReport(Object sender, Hl7Message order) throws Hl7Exception
  {
    throw new Hl7Exception("SQLCrisProcedureList - unsupported op=addReport(hl7)");
  }
  
  public Hl7Message addPatient(Object sender, Hl7Message order) throws Hl7Exception
  {
    throw new Hl7Exception("SQLCrisProcedureList - unsupported op=addPatient(hl7)");
  }
  
  public Hl7Message updatePatient(Object sender, Hl7Message order) throws Hl7Exception
  {
    throw new Hl7Exception("SQLCrisProcedureList - unsupported op=updatePatient(hl7)");
  }
  
  public Hl7Message mergePatient(Object sender, Hl7Message order) throws Hl7Exception
  {
    throw new Hl7Exception("SQLCrisProcedureList - unsupported op=mergePatient(hl7)");
  }
  
  public void updatePatient(Hdr order) throws MessageException
  {
    throw new MessageException("SQLCrisProcedureList - unsupported op=updatePatient(Hdr)");
  }
  
  public String registerPatient(Hdr order) throws MessageException
  {
    throw new MessageException("SQLCrisProcedureList - unsupported op=registerPatient(hdr)");
  }
  
  /**
   * Lists only sites whose image_number is greater than zero, ordered by code. On failure it
   * returns whatever was read before the error.
   */
  public Vector getSites()
  {
    Connection connection = null;
    Vector sites = new Vector();
    try {
      String sql = "SELECT * FROM sites WHERE image_number>0 ORDER BY code;";
      
      connection = DriverManager.getConnection(lastQuery, getLoginName(), getPassword());
      Statement statement = connection.createStatement();
      
      if (statement.execute(sql))
      {
        ResultSet rs = statement.getResultSet();
        while (rs.next())
        {
          sites.addElement(new SiteInfo(rs.getString("code"), rs.getString("name"), rs.getString("image_number"), rs.getString("image_date")));
        }
        
        try
        {
          rs.close();
        } catch (Exception e) {}
      }
      try {
        statement.close();
      }
      catch (Exception e) {}
    }
    catch (Exception e) {
      NCaseUI.trace("SQLCrisProcedureList", "getSites failed[" + lastQuery + "]:" + e, 2);
    }
    
    try
    {
      connection.close();
    }
    catch (Exception e) {}
    
    return sites;
  }
  
  /**
   * Loads the GP cache on first use. When a code is unknown, or is null (which a Hashtable lookup
   * rejects by throwing), the result is a placeholder with "-" as its PCT code, so callers never
   * receive null.
   */
  public GPInfo getGPInfo(String gmcCode)
  {
    if (gps == null) loadLocalGPCache();
    GPInfo gp = null;
    try
    {
      gp = (GPInfo)gps.get(gmcCode);
    }
    catch (Exception e) {}
    if (gp == null) {
      gp = new GPInfo(gmcCode, "", "", "-", "");
    }
    return gp;
  }
  
  public SiteInfo getSiteInfo(String sitecode)
  {
    return null;
  }
  
  public int getNumGPs()
  {
    // Returns 0 only if no cache could be loaded or built.
    if (gps == null) loadLocalGPCache();
    return gps != null ? gps.size() : 0;
  }
  
  /**
   * Each element of localgpcache.hd in the user root is a line split on ";" with empty fields
   * kept. Field 0 is the code, 1 the practice, 3 the PCT code, 4 the PCT address and 5 the name;
   * field 2 is not read. Lines with fewer than six fields are skipped. If the file cannot be read,
   * the cache is rebuilt from the database and the CSV.
   */
  public Hashtable loadLocalGPCache() {
    if (gps != null) {
      return gps;
    }
    String path = NCaseUI.getUserRoot() + NCaseUI.getFileSeparator() + "localgpcache.hd";
    try
    {
      Hdr cache = new Hdr(path);
      gps = new Hashtable();
      for (Enumeration en = cache.elements(); en.hasMoreElements();)
      {
        String gpString = (String)en.nextElement();
        String[] parts = gpString.split(";", -1);
        try {
          String gmcCode = parts[0];
          String practice = parts[1];
          String pctCode = parts[3];
          String pctAddress = parts[4];
          String name = parts[5];
          GPInfo gi = new GPInfo(gmcCode, name, practice, pctCode, pctAddress);
          gps.put(gmcCode, gi);
        }
        catch (Exception e) {}
      }
      return gps;
    }
    catch (Exception e) {}
    // Reached only when opening or reading the file throws.
    return makeLocalGPCache();
  }
  
  /**
   * Merges every GP from the gp table with its CSV row and writes the result out as
   * localgpcache.hd. The line format matches what loadLocalGPCache reads back.
   */
  private Hashtable makeLocalGPCache() {
    if (gpfile == null) { try
      {
        gpfile = readGPDataFile();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    // If listGPs fails, it returns an empty table, so the rebuilt cache and the written file are
    // empty.
    if (gpCache == null) { gpCache = listGPs();
    }
    localGPFile = new Hdr();
    gps = new Hashtable();
    Enumeration codes = gpCache.keys();
    while (codes.hasMoreElements())
    {
      String code = (String)codes.nextElement();
      String[] gpdata = gpfile != null ? (String[])gpfile.get(code) : null;
      GPInfo gpi = (GPInfo)gpCache.get(code);
      String line = "";
      // Without a CSV row, the line becomes "code;;;;" plus ";name", which has six fields with the
      // name at index 5, as loadLocalGPCache expects.
      if (gpdata == null) {
        line = code + ";;;;";
      } else {
        for (int i = 0; i < gpdata.length; i++) {
          if (i > 0) {
            line = line + ";" + gpdata[i];
          } else {
            line = line + gpdata[i];
          }
        }
        if (gpdata.length > 1) gpi.practice = gpdata[1];
        if (gpdata.length > 2) gpi.practice = gpdata[2];
        // Column 3 of the CSV row supplies the PCT code, and column 4 the PCT address, shown as
        // the PCT column and in listAllPCTS.
        if (gpdata.length > 3) gpi.pctCode = gpdata[3];
        if (gpdata.length > 4) gpi.pctAddress = gpdata[4];
      }
      // The name always goes last. For a five-column CSV row [C,P,X,T,A], the line becomes
      // "C;P;X;T;A;name", so T and A land at indices 3 and 4.
      line = line + ";" + gpi.name;
      localGPFile.put(code, line);
      gps.put(code, gpi);
    }
    // The path has to be set before flush so that the Hdr knows where to write.
    localGPFile.path = (NCaseUI.getUserRoot() + NCaseUI.getFileSeparator() + "localgpcache.hd");
    try {
      localGPFile.flush();
      System.out.println("Local GP cache = " + localGPFile.size());
    }
    catch (Exception e) {
      NCaseUI.trace("SQLCrisProcedureList", "flush local gp cache:" + e, 3);
    }
    
    return gps;
  }
  
  /**
   * Reads data/GPlist.csv from stats.jar in the JRE's lib/ext folder, one byte at a time. Each
   * byte becomes a one-character string, so only single-byte text comes through intact. Rows are
   * keyed by their first token, and a later row with the same key replaces an earlier one. Any
   * failure is rethrown as an IOException.
   */
  private Hashtable readGPDataFile() throws IOException
  {
    Hashtable table = new Hashtable();
    String filename = null;
    try {
      String home = System.getProperty("java.home") + "/lib/ext";
      filename = "jar:" + new File(home, "stats.jar").toURI() + "!/data/GPlist.csv";
      URL url = new URL(filename);
      URLConnection con = url.openConnection();
      InputStream bis = con.getInputStream();
      String line = "";
      byte[] tokenRep = new byte[1];
      for (int i = bis.read(); i >= 0; i = bis.read()) {
        tokenRep[0] = ((byte)i);
        String ch = new String(tokenRep);
        // A line ends at either \n or \r, and empty lines are skipped, so CRLF endings give no
        // blank rows. Only lines that end with a line break are stored.
        if (("\n".equals(ch)) || ("\r".equals(ch))) {
          if (line.length() > 0)
          {
            String[] tokenList = null;
            int index = 0;
            String token = null;
            while (index < line.length()) {
              // A quoted token runs to the next quote, and the index then skips that quote and the
              // following comma. For example, A,"B,C",D gives the tokens A, B,C and D.
              if ("\"".equals(line.substring(index, index + 1))) {
                int endBracketIndex = line.indexOf("\"", index + 1);
                
                if (endBracketIndex < 0) endBracketIndex = line.length();
                token = line.substring(index + 1, endBracketIndex);
                index = endBracketIndex + 2;
              }
              else {
                int endIndex = line.indexOf(",", index);
                if (endIndex < 0) endIndex = line.length();
                token = line.substring(index, endIndex);
                index = endIndex + 1;
              }
              if (tokenList == null)
              {
                tokenList = new String[1];
                tokenList[0] = token;
              }
              else
              {
                String[] tokenListCopy = new String[tokenList.length + 1];
                System.arraycopy(tokenList, 0, tokenListCopy, 0, tokenList.length);
                
                tokenListCopy[tokenList.length] = token;
                tokenList = tokenListCopy;
              }
            }
            table.put(tokenList[0], tokenList);
          }
          line = "";
        } else {
          line = line + ch;
        }
      }
      try {
        bis.close();
      }
      catch (Exception e) {}
      
      return table;
    }
    catch (Exception e)
    {
      throw new IOException("SQLCrisProcedureList.readGPDataFile:" + e);
    }
  }
  
  /**
   * Falls back to the code itself when no procedure matches or the procedure list could not be
   * loaded.
   */
  public String getNameOfProcedure(String code)
  {
    if (codeCache == null) {
      codeCache = listProcedures();
      if (codeCache == null) {
        codeCache = new ProcedureCode[0];
        return code;
      }
    }
    for (int i = 0; i < codeCache.length; i++) {
      if (codeCache[i].code.equals(code))
        return codeCache[i].name;
    }
    return code;
  }
  
  public int getTotalKnownProcedures()
  {
    if (codeCache == null) {
      codeCache = listProcedures();
      if (codeCache == null) {
        codeCache = new ProcedureCode[0];
      }
    }
    // Counts the cached procedures, which is 0 when loading failed.
    return codeCache.length;
  }
  
  public String getModalityOfProcedure(String code)
  {
    if (codeCache == null) {
      codeCache = listProcedures();
      if (codeCache == null) {
        codeCache = new ProcedureCode[0];
        return "OT";
      }
    }
    for (int i = 0; i < codeCache.length; i++) {
      if (codeCache[i].code.equals(code))
        return codeCache[i].modality;
    }
    // "OT" is the modality for any code not found in examcd.
    return "OT";
  }
  
  /**
   * Returns null only when listKnownProcedures throws. That method catches most database errors
   * itself and returns the rows read so far.
   */
  protected ProcedureCode[] listProcedures()
  {
    String[][] codes = (String[][])null;
    try {
      codes = listKnownProcedures(false);
    }
    catch (Exception e) {
      NCaseUI.trace("SQLCrisProcedureList", "listProcedures failed:" + e, 2);
      return null;
    }
    ProcedureCode[] procedures = new ProcedureCode[codes.length];
    for (int i = 0; i < procedures.length; i++) {
      String[] pc = codes[i];
      procedures[i] = new ProcedureCode(pc[0], pc[1], pc[2]);
    }
    return procedures;
  }
  
  /**
   * The first entry is always "All (*)". The remaining entries are unique "address(code)" strings,
   * kept sorted by insertion from index 1. Only PCT codes longer than two characters are listed,
   * which excludes the "-" placeholder. For example, inserting "B(x)" into ["All (*)", "C(y)"]
   * places it at index 1.
   */
  public String[] listAllPCTS() {
    Vector list = new Vector();
    list.addElement("All (*)");
    if (gps == null) { gps = loadLocalGPCache();
    }
    if (gps != null)
    {
      Enumeration e = gps.elements();
      while (e.hasMoreElements()) {
        GPInfo gpi = (GPInfo)e.nextElement();
        if ((gpi.pctCode != null) && (gpi.pctCode.length() > 2))
        {
          String pctName = gpi.pctAddress + "(" + gpi.pctCode + ")";
          if (!list.contains(pctName)) {
            int pos = list.size();
            for (int i = 1; i < list.size(); i++) {
              if (pctName.compareTo((String)list.elementAt(i)) < 0)
              {
                pos = i; break;
              }
            }
            list.insertElementAt(pctName, pos);
          }
        }
      }
    }
    String[] list2 = new String[list.size()];
    for (int i = 0; i < list2.length; i++) {
      list2[i] = ((String)list.elementAt(i));
    }
    return list2;
  }
  
  /**
   * Linear search of the cached codes. An unknown code gets category "U" and the description
   * "Unknown".
   */
  private StatusInfo getStatusInfo(String code)
  {
    if (statusCodes == null) {
      statusCodes = listStatusCodes();
      if (statusCodes == null) {
        statusCodes = new StatusInfo[0];
      }
    }
    try
    {
      for (int i = 0; i < statusCodes.length; i++) {
        if (statusCodes[i].code.equals(code)) {
          return statusCodes[i];
        }
      }
    } catch (Exception e) {}
    return new StatusInfo(code, "U", code, "Unknown", "Unknown code", "0");
  }
  
  /**
   * Table creation and order-group changes are rejected with an SQLException.
   */
  public void createTable(Object arg, String tableName, boolean carbonCopy)
    throws Exception
  {
    throw new SQLException("SQLCrisProcedureList:Cannot Create Tables");
  }
  
  public void changeOrderGroupStatus(String id, String status, String userInitials, String date)
    throws Exception
  {
    throw new SQLException("SQLCrisProcedureList:Cannot Change Order Status");
  }
  
  public void deleteOrderGroupStatus(String code, String cat)
    throws Exception
  {
    throw new SQLException("SQLCrisProcedureList:Cannot Delete Order Group");
  }
  
  public void cancelOrderGroup(String id, String statusCode, Hdr seg, String remarks) throws Exception
  {
    throw new SQLException("SQLCrisProcedureList:Cannot Cancel Order Group");
  }
  
  public EntityInfo[] listEntities(String type)
    throws Exception
  {
    throw new SQLException("SQLCrisProcedureList:listEntities unsupported op");
  }
  
  /**
   * Entities cannot be added or changed; the attempt is traced and false is returned.
   */
  public boolean addEntity(String ri, String name, String type, String careRecord, String address, String brief, String code)
  {
    NCaseUI.trace("SQLCrisProcedureList", "addEntity is not allowed", 2);
    return false;
  }
  
  public boolean updateEntity(String ri, String name, String type, String careRecord, String address, String brief, String code)
  {
    NCaseUI.trace("SQLCrisProcedureList", "updateEntity is not allowed", 2);
    return false;
  }
  
  public void deleteEntity(String ri) throws Exception
  {
    throw new SQLException("SQLCrisProcedureList:deleteEntity unsupported op");
  }
  
  /**
   * -1 is returned because this model cannot allocate RIS numbers.
   */
  public int getNextRisNumber()
  {
    return -1;
  }
  
  /**
   * The encapsulated query and update calls always throw a QueryException.
   */
  public Vector doEncapsulatedQuery(String query) throws QueryException
  {
    throw new QueryException("SQLCrisProcedureList no support for encapsulated query");
  }
  
  public Vector doEncapsulatedQuery(String query, boolean partialOK) throws QueryException
  {
    throw new QueryException("SQLCrisProcedureList no support for encapsulated query");
  }
  
  public int doEncapsulatedUpdate(String query) throws QueryException
  {
    throw new QueryException("SQLCrisProcedureList no support for encapsulated update");
  }
  
  public int doEncapsulatedUpdate(String query, boolean retry) throws QueryException
  {
    throw new QueryException("SQLCrisProcedureList no support for encapsulated update");
  }
  
  /**
   * No channel is ever opened, so there is nothing to close.
   */
  public void closeEncapsulationChannel() {}
  
  /**
   * Diary events are not stored here, so an empty list is returned for any range.
   */
  public Vector queryDiaryEvents(String fromDate, String toDate, String userInitials, String backgroundCategory)
  {
    return new Vector();
  }
  
  /**
   * Procedure edits are not supported, and every procedure check reports false.
   */
  public boolean deleteProcedure(String code)
  {
    return false;
  }
  
  public boolean updateProcedure(String code, String name, String modality, String category, int version) {
    return false;
  }
  
  public boolean isProcedureDefined(String code) {
    return false;
  }
  
  public boolean addProcedure(String code, String name, String modality, String category, int kind) {
    return false;
  }
  
  /**
   * Diary and event writes always throw a MessageException.
   */
  public void updateDiaryEvent(String owner, String category, String response, String notificationMethod, String venueCode, String location, String title, String startDateTime, String endDateTime, String recurrenceNumber, String recurrenceType, int version)
    throws MessageException
  {
    throw new MessageException("SQLCrisProcedureList does not support diary background events");
  }
  
  public boolean deleteDiaryEvent(String recurrenceNumber) { return false; }
  
  public void addDiaryEvent(String owner, String category, String response, String notificationMethod, String venueCode, String location, String title, String startDateTime, String endDateTime, String recurrenceNumber, String recurrenceType, String status, String creationDateTime, String responseDateTime, int version) throws MessageException
  {
    throw new MessageException("SQLCrisProcedureList does not support adding background events");
  }
  
  public void addEvent(String eventKey, String computerNumber, String surname, String forenames, String title, String date, String time, String attended, String arrivalTime, String site, String referrer, String examCode, String procedure, String referralSource, String dateTime, String startTime, String cancelledReason, String minScore, String maxScore)
    throws MessageException
  {
    throw new MessageException("SQLCrisProcedureList does not support addEvent");
  }
}
