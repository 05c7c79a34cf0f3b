/*
 * Serves a patient list drawn from a RIS database, reached only through the inherited encapsulated
 * query and update calls, and sends HL7 messages for patient and order changes. doQuery turns the
 * parameter table, keyed by tag strings, into a SQL WHERE clause over PatientLevel, and joins
 * OrderTable when any order-level filter is set. Each result row is a fixed-width line whose
 * columns are cut out by defaultFields, and expand reads those columns back to open an
 * HL7ExamQuery for one patient. getProcedureStats and getRequestStats fold the rows of the
 * OrderTable-to-EventTable join into one OrderSummary per accession number before counting them.
 * The remaining methods build ADT or ORM messages through HL7Factory, check the ACK reply where
 * one is read, or issue single SQL statements against the entity, exam, order and event tables.
 */
package ncase.query;

import com.hl7.util.HL7Factory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.hl7.Hl7Exception;
import ncase.hl7.Hl7Message;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.tree.RisListModel;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.GPInfo;
import ncase.util.Hdr;
import ncase.util.HistogramAnalysis;
import ncase.util.MessageException;
import ncase.util.NCaseUI;
import ncase.util.NHSNumber;
import ncase.util.OrderSummary;
import ncase.util.ProcedureInfo;
import ncase.util.QueryException;
import ncase.util.RequestInfo;
import ncase.util.StatsListener;
import ncase.util.StringUtil;

public class HL7PatientList extends HL7ListModel implements RisListModel{

  /**
   * Column titles paired by index with defaultFields; both hold eleven entries in the same order
   * as the eleven PatientLevel columns that doQuery selects.
   */
  public static String [] defaultFieldNames = {
    "Patient ID","Patient Name","DOB","Sex","Other Patient IDs","Address","Postcode","Phone","Other Patient Names","Insert Date","Comments"
  };

  /**
   * Each entry is a "start,end" character span of one column in a result line, so "0,31" holds the
   * patient ID and "32,71" the name; getFieldValue in expand relies on these spans.
   */
  public static String [] defaultFields = {
    "0,31","32,71","72,81","82,92","93,116","117,216","217,232","233,296","297,328","329,339","340,457"
  };

  /**
   * Starts with no parameters, login or services; they must be set before doQuery or expansion can
   * use them.
   */
  public HL7PatientList(String q){
    this(q,null,null,null);
  }

  public HL7PatientList(String q,Hashtable p,String l,String s){
    super(q,p,l,s);
  }

  /**
   * Installs the fixed-width layout; it must run before getFields() can cut columns out of a row
   * string.
   */
  public void initFields(){
    initFields(defaultFields, defaultFieldNames); }

  public String getQueryProcess(){
    return "hl7-patient";
  }

  /**
   * Only patient nodes can be expanded; any other node type, or a node whose text is blank,
   * returns without creating a child query.
   */
  public void expand(DefaultMutableTreeNode parent, int lvl){
    if (!(parent instanceof PatientTreeNode))
      return;

    PatientTreeNode pn = (PatientTreeNode)parent;

    // The node's text is the whole fixed-width result line, so each field is cut out of it by its
    // column span.
    String after = pn.toString();

    if (after.trim().length()<1)
      return;

    // A null result from the factory means nothing to expand.
    QueryListModel more = getExpansionInstance(after);
    if (more==null)
      return;

    // Hands the child query to the inherited expansion logic along with the node and its tree
    // level.
    expanding((HL7ListModel)more,pn,lvl);
  }

  /**
   * Copies the current parameters so that the new query does not change this list's own filters,
   * then narrows them to one patient.
   */
  public QueryListModel getExpansionInstance(String after){
    Hashtable p = getParamsCopy();

    // The padded column value is trimmed, because the fixed-width layout pads each field out to
    // its span.
    p.put("[0x0010][0x0020]",
          getFields().getFieldValue(after,"patient id").trim());

    p.put("[0x0010][0x0010]",
          getFields().getFieldValue(after,"patient name").trim());

    // Built from the last query text, so the exam list runs against the same source as this list.
    QueryListModel more = new HL7ExamQuery(getLastQuery(),p);

    // The proxy, login, services and name are copied so the child query reaches the same server
    // under the same identity.
    more.setProxy(getProxy());
    more.setLogin(login);
    more.setServices(services);
    more.setName(getName());

    return more;
  }

  /**
   * Patient lists sit at tree level 1, and expanding a row yields the exam list below it.
   */
  public int getLevel(){
    return 1; }

  public boolean isStudyList(){
    return false; }

  public boolean isExpandable(){
    return true; }

  /**
   * Runs in three stages: read and normalize every filter, append " AND ..." clauses to one WHERE
   * string, then run the query and report progress and timing.
   */
  public void doQuery(String q) throws QueryException {
    long start = System.currentTimeMillis();

    // percentThru is the progress value shown to listeners: 0 here, 2 once the SQL is built, and
    // 100 once the query has returned or failed.
    percentThru = 0;

    setUpdating(true);

    // Existing rows are cleared before the new query starts, so a failed query leaves the list
    // empty.
    removeAllElements();

    setQuery(q);

    // Each parameter read below ends up either as its trimmed text or as "", and the literal text
    // "null" counts as absent; later checks test length() only.
    String patid = getParameter("[0x0010][0x0020]");
    if (patid==null ||
        patid.equals("null") ||
        patid.trim().length()==0)
      patid = "";

    String otherids = getParameter("[0x0010][0x1000]");
    if (otherids==null ||
      otherids.equals("null") ||
      otherids.trim().length()==0)
      otherids = "";

    String patname = getParameter("[0x0010][0x0010]");
    if (patname==null ||
        patname.equals("null") ||
        patname.trim().length()==0)
      patname = "";

    String addr = getParameter("[0x0010][0x1040]");
    if( addr == null ||
        addr.equals("null") ||
        addr.trim().length() == 0)
      addr = "";

    String phone = getParameter("[0x0010][0x2154]");
    if( phone == null ||
        phone.equals("null") ||
        phone.trim().length()==0)
      phone = "";

    // A lone "-" is treated as no date, so an open range with no bounds adds no clause.
    String dob = getParameter("[0x0010][0x0030]");
    if (dob==null ||
        dob.equals("null") ||
        dob.equals("-") ||
        dob.trim().length()==0)
      dob = "";

    String sex = getParameter("[0x0010][0x0040]");
    if (sex==null ||
        sex.equals("null") ||
        sex.trim().length()==0)
      sex = "";

    String insertdate = getParameter("[0x0008][0x0012]");

    if( insertdate == null ||
        insertdate.equals("null") ||
        insertdate.equals("-") ||
        insertdate.trim().length() == 0){
      insertdate = "";}

    String scnd = getParameter("[0x0008][0x0020]");
    if (scnd==null ||
        scnd.equals("null") ||
        scnd.equals("-") ||
        scnd.trim().length()==0)
      scnd = "";

    String pinst = getParameter("[0x0020][0x0010]");
    if (pinst==null ||
        pinst.equals("null") ||
        pinst.trim().length()==0)
      pinst = "";

    String accnum = getParameter("[0x0008][0x0050]");
    if (accnum==null ||
        accnum.equals("null") ||
        accnum.trim().length()==0)
      accnum = "";

    // The first of the two modality keys wins when both are set; the second is read only when the
    // first is absent.
    String modality = getParameter("[0x0008][0x0061]");
    if (modality==null ||
        modality.equals("null") ||
        modality.trim().length()==0) {
      modality = getParameter("[0x0008][0x0060]");
      if (modality==null ||
          modality.equals("null") ||
          modality.trim().length()==0)
        modality = "";
    }

    String exdesc = getParameter("[0x0008][0x1030]");
    if (exdesc==null ||
        exdesc.equals("null") ||
        exdesc.trim().length()==0)
      exdesc = "";

    String orderstatus = getParameter("[0x0032][0x000a]");
    if (orderstatus==null ||
        orderstatus.equals("null") ||
        orderstatus.trim().length()==0)
      orderstatus = "";

    String tscnd = getParameter("[0x0008][0x0030]");
    if (tscnd==null ||
        tscnd.equals("null") ||
        tscnd.trim().length()==0)
      tscnd = "";


    String pcode = getParameter("[0x0032][0x1060]");
    if (pcode==null ||
        pcode.equals("null") ||
        pcode.trim().length()==0)
      pcode = "";

    String ref = getParameter("[0x0008][0x0090]");
    if (ref==null ||
        ref.equals("null") ||
        ref.trim().length()==0)
      ref = "";

    String sid = getParameter("[0x0020][0x000d]");
    if (sid==null ||
        sid.equals("null") ||
        sid.trim().length()==0)
      sid = "";

    String site = getParameter("[0x0008][0x0080]");
    if (site==null ||
        site.equals("null") ||
        site.trim().length()==0)
      site = "";

    // Falls back to the second key when the first is empty, in the same way as modality.
    String aet = getParameter("[0x0000][0x1030]");
    if( aet == null ||
        aet.equals("null") ||
        aet.trim().length()==0) {
      aet = getParameter("[0x0040][0x0001]");
      if( aet == null ||
          aet.equals("null") ||
          aet.trim().length()==0)
        aet = "";
    }

    // Every clause appended to where begins with " AND ", so the finished string can follow the
    // join condition directly or have its first " AND" cut off.
    String where = "";
    // join1 records that a filter touches OrderTable, which switches the query to the joined,
    // DISTINCT form.
    boolean join1 = false;

    // A "*" in the ID turns an exact match into LIKE, with "*" becoming "%"; "AB*" gives PatID
    // LIKE 'AB%'.
    if (patid.length()>0){
      if (patid.indexOf("*") >= 0){
        //Escape illegal characters
        where +=
        " AND PatientLevel.PatID LIKE '" +
        StringUtil.getEscString(patid,getApostropheEscapeChar())
        .replace('*','%')+"'"; }
      else
        where +=
        " AND PatientLevel.PatID='"+
        StringUtil.getEscString(patid,getApostropheEscapeChar())+"'";}

    if(otherids.length()>0){
      if (otherids.indexOf("*") >= 0){
        //Escape illegal characters
        where +=
        " AND PatientLevel.OtherIDs LIKE '" +
        StringUtil.getEscString(otherids,getApostropheEscapeChar())
        .replace('*','%')+"'"; }
      else
        where +=
        " AND PatientLevel.OtherIDs='"+
        StringUtil.getEscString(otherids,getApostropheEscapeChar())+"'";
    }

    // Names are always matched with LIKE and in upper case on both sides, so a value without "*"
    // still acts as a case-insensitive exact match.
    if (patname.length()>0)
      where +=
      " AND UPPER( PatientLevel.PatNam ) LIKE '"+
      StringUtil.getEscString(patname,getApostropheEscapeChar())
      .replace('*','%')
      .toUpperCase()+"'";

    // A value wrapped in brackets, such as "[AB1*]", searches the postcode column with the
    // brackets removed; any other value searches the address column.
    if(addr.length()>0){
      if(addr.startsWith("[") &&
         addr.endsWith("]"))
        where += " AND UPPER(PatientLevel.Postcode) LIKE '" +
          StringUtil.getEscString(addr.substring(1,addr.length()-1),
                          getApostropheEscapeChar())
          .replace('*','%')
          .toUpperCase(NCaseUI.getSystemLocale()) + "'";
      else
        where +=
        " AND UPPER(PatientLevel.PatAddr) LIKE '" +
        StringUtil.getEscString(addr,getApostropheEscapeChar())
        .replace('*','%')
        .toUpperCase(NCaseUI.getSystemLocale()) + "'";
    }

    // Phone numbers always use LIKE, so a value without "*" must match the whole stored text.
    if( phone.length() > 0){
      where += " AND PatientLevel.Phones LIKE '"+
        StringUtil.getEscString(phone,getApostropheEscapeChar())
        .replace('*','%')+"'"; }

    // A single-character value adds no clause. Each branch checks with Integer.parseInt that the
    // normalized date is numeric; a null or non-numeric result throws, and the bound is traced and
    // dropped instead of being placed unquoted in the SQL.
    if (dob.length()>1){
      int pos = -1;
      String frm = null;
      String to = null;
      if ((pos=dob.indexOf("-")) >= 0){
        // "-X" gives an upper bound only, "X-" a lower bound only, and "X-Y" both bounds; all
        // bounds are inclusive.
        if (dob.startsWith("-")){
          String dod = NCaseUI.getNormalizedDate(dob.substring(pos+1),null);
          try {
            Integer.parseInt(dod);
            where += " AND PatientLevel.PatBirDat<="+dod; }
          catch (Exception e){
            NCaseUI.trace(
              "HL7PatientList",
              "doQuery: Invalid DOB="+dob+" Ignored",
              3); }}

        else if (dob.endsWith("-")){
          String dod = NCaseUI.getNormalizedDate(dob.substring(0,pos),null);
          try {
            Integer.parseInt(dod);
            where += " AND PatientLevel.PatBirDat>="+dod; }
          catch (Exception e){
            NCaseUI.trace(
              "HL7PatientList",
              "doQuery: Invalid DOB="+dob+" Ignored",
              3); }}

        else {
          String from = NCaseUI.getNormalizedDate(dob.substring(0,pos),null);
          String to2 = NCaseUI.getNormalizedDate(dob.substring(pos+1),null);
          try {
            Integer.parseInt(from);
            Integer.parseInt(to2);
            where += " AND PatientLevel.PatBirDat>="+from+
              " AND PatientLevel.PatBirDat<="+to2; }
          catch (Exception e){
            NCaseUI.trace(
              "HL7PatientList",
              "doQuery: Invalid DOB="+dob+" Ignored",
              3); }}

      } else {
        // A value with no dash is matched exactly.
        String dod = NCaseUI.getNormalizedDate(dob,null);
        try {
          Integer.parseInt(dod);
          where += " AND PatientLevel.PatBirDat="+dod; }
        catch (Exception e){
          NCaseUI.trace(
            "HL7PatientList",
            "doQuery: Invalid DOB="+dob+" Ignored",
            3); }}}

    // Sex is upper-cased before it is compared, so "m" matches a stored "M".
    if (sex.length()>0)
      where += " AND PatientLevel.PatSex='"+
        StringUtil.getEscString(sex.toUpperCase(NCaseUI.getSystemLocale()),getApostropheEscapeChar())+"'";

    //Map other parameters to join queries
    if (accnum.length()>0){
      // From here on every filter names an OrderTable column, so setting join1 makes the joined
      // form of the query pull the patients who have a matching order.
      join1=true;
      where += " AND OrderTable.AccNum LIKE '"+
        StringUtil.getEscString(accnum,getApostropheEscapeChar()).replace('*','%')+"'"; }

    if (aet.length()>0){
      join1=true;
      where += " AND OrderTable.TargetAE LIKE '"+
        StringUtil.getEscString(aet,getApostropheEscapeChar()).replace('*','%')+"'"; }

    if (sid.length()>0){
      join1=true;
      where += " AND OrderTable.StuInsUID LIKE '"+
        StringUtil.getEscString(sid,getApostropheEscapeChar()).replace('*','%')+"'"; }

    if (orderstatus.length()>0){
      join1=true;
      where += " AND OrderTable.Status LIKE '"+
        StringUtil.getEscString(orderstatus,getApostropheEscapeChar()).replace('*','%')+"'";}

    if (ref.length()>0){
      join1=true;
      // indexOf > 0 means a leading "|" does not start the multi-value form; that value is matched
      // as a single referrer instead.
      if (ref.indexOf("|") > 0){
        // multi
        StringTokenizer st = new StringTokenizer(ref,"|");
        ref = where + " AND (";
        int count = 0;
        while (st.hasMoreTokens()){
          String val = StringUtil.getEscString(st.nextToken(),getApostropheEscapeChar());
          if (count++ > 0)
            ref += " OR";
          if (val.indexOf("*") >= 0)
            ref += " OrderTable.Referrer LIKE '"+val.replace('*','%')+"'";
          else
            ref += " OrderTable.Referrer='"+val+"'"; }
        ref += ")";
        where = ref; }

      else if (ref.indexOf("*") >= 0)
        where +=
          " AND OrderTable.Referrer LIKE '" +
          StringUtil.getEscString(ref,getApostropheEscapeChar())
          .replace('*','%')+"'";
      else
        where +=
        " AND OrderTable.Referrer='" +
        StringUtil.getEscString(ref,getApostropheEscapeChar())+"'";
    }

    if (modality.length()>0){
      join1=true;
      // Escaping and upper-casing happen before the split, so every token, and each pattern built
      // from it, is already upper case.
      modality = StringUtil.getEscString(modality.toUpperCase(NCaseUI.getSystemLocale()),getApostropheEscapeChar());
      // The multi-value form rebuilds where in the same way as the referrer list, ORing one
      // condition per token.
      if (modality.indexOf("|") > 0){
        // multi
        StringTokenizer st = new StringTokenizer(modality,"|");
        modality = where + " AND (";
        int count = 0;
        while (st.hasMoreTokens()){
          String val = st.nextToken();
          if (count++ > 0)
            modality += " OR";
          // Modalities holds a comma-separated list, so a plain token is tried as the first item,
          // the last item, a middle item or the only item; "CT" matches "CT,MR", "MR,CT",
          // "US,CT,MR" and "CT", but not "CTA".
          if (val.indexOf("*") >= 0)
            modality += " OrderTable.Modalities LIKE '"+val.replace('*','%')+"'";
          else
            modality +=
            " (OrderTable.Modalities LIKE '"+val+",%' OR" +
            " OrderTable.Modalities LIKE '%,"+val+"' OR" +
            " OrderTable.Modalities LIKE '%,"+val+",%' OR" +
            " OrderTable.Modalities='"+val+"')"; }
        modality += ")";
        where = modality; }

      else if (modality.indexOf("*") >= 0)
        where +=
          " AND OrderTable.Modalities LIKE '"+modality.replace('*','%')+"'";

      else
        where +=
          " AND (OrderTable.Modalities LIKE '"+modality+",%'" +
          " OR OrderTable.Modalities LIKE '%,"+modality+"'" +
          " OR OrderTable.Modalities LIKE '%,"+modality+",%'"+
          " OR OrderTable.Modalities='"+modality+"')";}

    // Procedure and site codes are wrapped in "%...%", so any substring matches; "MR" matches
    // "XMRHEAD".
    if (pcode.length()>0){
      join1=true;
      where +=
        " AND OrderTable.ProcCode LIKE '%" +
        StringUtil.getEscString(pcode,getApostropheEscapeChar())
        .replace('*','%')
        .toUpperCase(NCaseUI.getSystemLocale())+"%'"; }

    if (site.length()>0){
      join1=true;
      where += " AND OrderTable.SiteCode LIKE '%" +
        StringUtil.getEscString(site,getApostropheEscapeChar())
        .replace('*','%')
        .toUpperCase(NCaseUI.getSystemLocale())+"%'"; }

    if (pinst.length()>0){
      join1=true;
      where += " AND OrderTable.StuID LIKE '"+
        StringUtil.getEscString(pinst,getApostropheEscapeChar()).replace('*','%')+"'"; }

    boolean sdout = false;
    // Any non-empty study date sets join1, even when the value is later found invalid and adds no
    // clause.
    if (scnd.length()>0){
      join1=true;
      // A leading dash (dp of 0) leaves from empty, so "-X" gives only an upper bound; exceptions
      // from normalizing either side leave that side empty.
      if (scnd.indexOf("-") >= 0){
        // s-d
        String from = "";
        String to = "";
        try {
          int dp = scnd.indexOf("-");
          if (dp > 0)
            from = NCaseUI.getNormalizedDate(scnd.substring(0,dp),null);
          to = NCaseUI.getNormalizedDate(scnd.substring(dp+1),null);
        } catch (Exception e){ }
        // Bounds that are not all digits are dropped one by one, so "X-junk" still keeps its lower
        // bound.
        if (!isDigits(from))
          from = "";
        if (!isDigits(to))
          to = "";
        if (from.length()>0)
          where += " AND OrderTable.StuDat >="+from;
        if (to.length()>0)
          where += " AND OrderTable.StuDat <="+to;
        if (from.length()>0 || to.length()>0)
          sdout = true; }
      else if (isDigits(scnd))
        where += " AND OrderTable.StuDat="+scnd;
      else
        NCaseUI.trace(
          "HL7PatientList",
          "doQuery: Invalid study date="+scnd+" Ignored",
          3); }

    // Unlike the study date, join1 is set here only when a bound is actually appended.
    if (tscnd.length()>0){
      int tp = 0;
      if ((tp=tscnd.indexOf("-")) >= 0){
        // s-d
        String to3 = NCaseUI.getNormalizedTime(tscnd.substring(0,tp));

        if (to3.length()>0){
          // Time bounds are padded with zeros and cut to six digits, so a normalized "0930"
          // becomes "093000"; a single value with no dash is used as it is, without padding.
          to3+="000000";
          to3 = to3.substring(0,6);
          if (isDigits(to3)){
            where += " AND OrderTable.StuTim >="+to3;
            join1 = true; }}

        to3 = NCaseUI.getNormalizedTime(tscnd.substring(tp+1));

        if (to3.length()>0){
          to3+="000000";
          to3 = to3.substring(0,6);
          if (isDigits(to3)){
            where += " AND OrderTable.StuTim <="+to3;
            join1 = true; }}

      } else if (isDigits(tscnd)) {
        // single
        where += " AND OrderTable.StuTim="+tscnd;
        join1 = true; }
      else
        NCaseUI.trace(
          "HL7PatientList",
          "doQuery: Invalid study time="+tscnd+" Ignored",
          3); }

    // Insert dates follow the same range rules as study dates, but compare a PatientLevel column,
    // so they never require the join.
    if( insertdate.length() > 0 ){
      if( insertdate.indexOf( "-" ) >= 0 ){
        //Range
        String insertfrom = "";
        String insertto = "";
        try{
          int dp = insertdate.indexOf( "-" );
          if( dp > 0 )
            insertfrom = NCaseUI.getNormalizedDate( insertdate.substring( 0, dp ), null );
          insertto = NCaseUI.getNormalizedDate( insertdate.substring( dp + 1 ), null );
        }catch( Exception e ){}

        if( !isDigits( insertfrom ) )
          insertfrom = "";
        if( !isDigits( insertto ) )
          insertto = "";

        if( insertfrom.length() > 0 )
          where += " AND PatientLevel.InsertDate >=" + insertfrom;
        if( insertto.length() > 0 )
          where += " AND PatientLevel.InsertDate <=" + insertto;
        if (insertfrom.length()>0 || insertto.length()>0)
          sdout = true;
      }else if( isDigits( insertdate ) ){
        where += " AND PatientLevel.InsertDate=" + insertdate;
      }else{
        NCaseUI.trace(
          "HL7PatientList",
          "doQuery: Invalid insert date="+insertdate+" Ignored",
          3);
      }
    }

    String query="";

    // The join can return one patient once per matching order, and DISTINCT folds those duplicates
    // into a single row.
    if (join1){
      query = "SELECT DISTINCT " +
        "PatientLevel.PatID,PatientLevel.PatNam,"+
        "PatientLevel.PatBirDat,PatientLevel.PatSex,PatientLevel.OtherIDs,"+
        "PatientLevel.PatAddr,PatientLevel.Postcode,PatientLevel.Phones,"+
        "PatientLevel.OtherNames,PatientLevel.InsertDate,PatientLevel.Comments"+
        " FROM PatientLevel,OrderTable" +
        " WHERE OrderTable.PatParent=PatientLevel.PatID";

      if (where.length()>0)
        query += where; }

    else {
      query = "SELECT " +
        "PatientLevel.PatID,PatientLevel.PatNam,"+
        "PatientLevel.PatBirDat,PatientLevel.PatSex,PatientLevel.OtherIDs,"+
        "PatientLevel.PatAddr,PatientLevel.Postcode,PatientLevel.Phones,"+
        "PatientLevel.OtherNames,PatientLevel.InsertDate,PatientLevel.Comments"+

        " FROM PatientLevel";

      // substring(4) drops the leading " AND" and keeps the space after it, giving "WHERE
      // PatientLevel...".
      if (where.length()>0)
        query += " WHERE "+where.substring(4); }

    // The error is held rather than thrown at once, so that progress, timing and
    // setUpdating(false) are all set before it is rethrown.
    QueryException err = null;

    percentThru = 2;

    // Exceptions other than QueryException are wrapped, so callers only have to handle
    // QueryException.
    try {
      fireQuery(query); }
    catch (QueryException e){
      err = e; }
    catch (Exception e){
      err = new QueryException("HL7PatientList query failed",e); }

    percentThru = 100;

    // Elapsed time is stored in seconds; 2500 ms gives 2.5.
    lastQueryTook = ((double)(System.currentTimeMillis()-start))/1000.0;

    setUpdating(false);

    if (err!=null)
      throw err;
  }

  /**
   * Table creation and each Hl7Message server operation below always throw, since this list only
   * queries and sends outbound messages.
   */
  public void createTable(Object tag, String student, boolean execute) throws Exception {
    throw new Hl7Exception(
      "createTable is unsupported"); }

  public Hl7Message addPatient(Object tag, Hl7Message adt) throws Hl7Exception {
    throw new Hl7Exception(
      "Server function (addPatient) not supported"); }

  public Hl7Message updatePatient(Object tag, Hl7Message adt) throws Hl7Exception {
    throw new Hl7Exception(
      "Server function (updatePatient) not supported"); }

  public Hl7Message mergePatient(Object tag, Hl7Message adt) throws Hl7Exception {
    throw new Hl7Exception(
      "Server function (mergePatient) not supported"); }

  public Hl7Message processOrder(Object tag, Hl7Message orm) throws Hl7Exception {
    throw new Hl7Exception(
      "Server function (processOrder) not supported"); }

  public Hl7Message addReport(Object tag, Hl7Message adt) throws Hl7Exception {
    throw new Hl7Exception(
      "Server function (addReport) not supported"); }

  /**
   * Uses the study date column as the date window.
   */
  public Vector getProcedureStats(Date since,
                                  int days,
                                  String site,
                                  String ref,
                                  String pct,
                                  StatsListener sl,
                                  HistogramAnalysis ha){

    return getProcedureStats("StuDat",since,days,site,ref,pct,sl,ha); }

  /**
   * Builds one ProcedureInfo per procedure code with booked, attended and scanned counts, waits in
   * weeks from booking or referral to study, and in-day arrival-to-scan and scan durations. Any
   * failure is traced and whatever has been gathered so far is returned.
   */
  public Vector getProcedureStats(String dateCol,
                                  Date since,
                                  int days,
                                  String site,
                                  String ref,
                                  String pct,
                                  StatsListener sl,
                                  HistogramAnalysis ha){

    Vector entries = new Vector();

    // ide is the window start in milliseconds since the epoch.
    long ide = since.getTime();

    try {
      // get all the orders (and events) for the period
      String start = ddf.format(new Date(ide));
      // The window is inclusive at both ends, from start to relativeDate(start, days - 1).
      String stop = DateUtil.relativeDate(start, days - 1);

      // Column order here fixes the row indices used throughout: 0 StuTim, 1 Status, 2 StuDat, 3
      // ProcCode, 4 ChkDat, 5 RefDat, 6 event InsertDate, 7 event InsertTime, 8 AccNum, 9
      // Referrer, 10 Source, 11 EventType, 12 EventStatus.
      String query =
        "SELECT OrderTable.StuTim,OrderTable.Status,OrderTable.StuDat," +
        "OrderTable.ProcCode,OrderTable.ChkDat,OrderTable.RefDat," +
        "EventTable.InsertDate,EventTable.InsertTime,EventTable.AccNum," +
        "OrderTable.Referrer,OrderTable.Source,EventTable.EventType," +
        "EventTable.EventStatus " +
        "FROM OrderTable,EventTable " +
        "WHERE OrderTable.AccNum=EventTable.AccNum " +
        "AND OrderTable."+dateCol+">="+start+" " +
        "AND OrderTable."+dateCol+"<="+stop;


      // "*" means every site; any other value must match the site code exactly.
      if (!"*".equals(site))
        // look for site only
        query += " AND OrderTable.SiteCode='"+esc(site)+"'";

      // check referrer type
      if (!"*".equals(ref) &&
          !"ALL".equalsIgnoreCase(ref)){

        // Only the exact value "GP" selects GP sources; any other value apart from "*" or "ALL"
        // selects every source that is not GP.
        if ("GP".equals(ref))
          query += " AND OrderTable.Source='GP'";
        else
          query += " AND OrderTable.Source<>'GP'"; }

      // Sorting by accession and then newest event first keeps all of one order's rows together,
      // with its newest event first.
      query +=
        " ORDER BY EventTable.AccNum,EventTable.InsertDate DESC," +
        "EventTable.InsertTime DESC";

      // The first notice, with offset -1 and the flag true, tells the listener that a new, empty
      // result set is starting; a failing listener is traced and does not stop the run.
      if (sl!=null){
        try {sl.statsProgress(0,-1,entries,true,ha); }
        catch (Exception e){
          NCaseUI.trace(
            "HL7PatientList",
            "getProcedureStats notify stats progress failed:"+e,
            2); }}

      if (sl!=null)
        sl.statsProgress("Querying the RIS...",true,null);

      Vector rows = doEncapsulatedQuery(query);

      int linesread = 0;

      // Maps accession number to its OrderSummary, which collects the events of every row for that
      // order.
      Hashtable current = new Hashtable();

      for (int rr=0; rr<rows.size(); rr++){
        String [] row = (String[])rows.elementAt(rr);
        OrderSummary os = null;
        // The first row of an accession creates the summary and later rows only add event times to
        // it; a row that cannot be summarised is skipped.
        if ((os = (OrderSummary)current.get(row[8]))==null){
          os = makeOrderSummary(row);
          if (os==null) // error already logged
            // throw it away and move on.
            continue;
          current.put(row[8],os); }
        else
          updateOrderSummary(os,row);

        // find out which PCT this referrer belongs to
        GPInfo gp = getGPInfo(os.referrerCode);
        // A PCT filter of one character or less is ignored; otherwise rows whose referrer belongs
        // to another PCT are dropped after they have updated the summary.
        if (pct!=null &&
            pct.length()>1 &&
            !pct.equals(gp.pctCode)){
          // skip this one - not right PCT
          continue; }

        // linesread counts rows that pass the PCT filter, including older rows skipped just below,
        // so it is not an order count.
        linesread++;

        // look down list to see if there is a later one for this accnum
        // (if so - ignore it).
        boolean ignore = false;
        // Only the last row of each accession is counted, after the summary has taken in every
        // earlier row; for rows at indices 3, 4 and 5 of one accession, 3 and 4 find a later match
        // and are skipped.
        for (int jj=rr+1; jj<rows.size(); jj++){
          String [] newrow = (String[])rows.elementAt(jj);
          if (row[8].equals(newrow[8])){
            // cancel this one - its out of date.
            ignore = true;
            break; }}

        if (ignore)
          //this is an older entry - ignore it
          continue;

        boolean bookedOK = true;

        // One way or another - did they come?

        boolean came = false;
        // Any of these status values means the patient attended.
        if ("SCHEDULED&ATTENDED".equals(os.currentStatus) ||
            "SCHEDULED&STARTED".equals(os.currentStatus) ||
            "FINISHED".equals(os.currentStatus) ||
            "REPORTED".equals(os.currentStatus) ||
            "RE".equals(os.currentStatus) ||
            "CM".equals(os.currentStatus) ||
            "COMPLETED".equals(os.currentStatus))
          came = true;

        // Although they came, did they get seen?

        boolean seen = false;

        Date studyDate = null;

        // A date that cannot be parsed leaves studyDate null, and the wait calculations below then
        // fail and are skipped.
        try { studyDate = ddf.parse(os.studyDate); }
        catch (Exception e){ }

        // OK add it in
        ProcedureInfo pi = null;
        int offset = 0;
        // Linear search for the entry with this procedure code; offset keeps its index so the
        // listener can refresh that one entry.
        for (int qq=0; qq<entries.size(); qq++){
          ProcedureInfo ppi = (ProcedureInfo)entries.elementAt(qq);
          if (os.procCode.equals(ppi.code)){
            pi = ppi;
            offset = qq;
            break;}}
        if (pi==null){
          pi = new ProcedureInfo(
            os.procCode,
            getNameOfProcedure(os.procCode),
            getModalityOfProcedure(os.procCode));
          entries.addElement(pi);
          offset = entries.size()-1;}

        pi.totalBooked++;
        // and add referrer if I can.
        pi.addReferrer(os.referrerCode,gp.type);

        // calculate wait times (in weeks) for this booking.
        try {
          // book --> attend
          double ww = (studyDate.getTime()-
                       ddf.parse(os.bookedDate).getTime())/604800000.0;
          // ww is the book-to-study gap in weeks (604800000 ms); a zero or negative gap is not
          // recorded. Each new value is put at index 0, so the array keeps the newest values
          // first.
          if (ww > 0){
            double [] ffff = new double[pi.waitWeeks.length+1];
            System.arraycopy(pi.waitWeeks,0,ffff,1,pi.waitWeeks.length);
            ffff[0] = ww;
            pi.waitWeeks = ffff; }}

        catch (Exception e){

          // Reached when the booked date cannot be parsed, or the study date is missing, and
          // measures from the referral date instead.
          try {
          // referral --> attend
          double ww = (studyDate.getTime()-
                       ddf.parse(os.referralDate).getTime())/604800000.0;
          if (ww > 0){
            double [] ffff = new double[pi.waitWeeks.length+1];
            System.arraycopy(pi.waitWeeks,0,ffff,1,pi.waitWeeks.length);
            ffff[0] = ww;
            pi.waitWeeks = ffff; }}
          catch (Exception x){ } }

        // the patient came - were they also scanned?
        if (came){
          pi.totalAttended++;
          pi.referrerAttended(os.referrerCode,gp.type);

          String atime = os.attendTime;

          long att = 0;
          long stt = 0;
          long ctt = 0;
          // All three times are parsed on the same date, the window start, so only their time of
          // day counts. att is assigned last, so it stays 0 unless all three parse; stt stays 0 if
          // the arrival time or the start time fails.
          try {
            Date atDate = stf.parse(start+" "+atime);
            stt = stf.parse(start+" "+os.startScanTime).getTime();
            ctt = stf.parse(start+" "+os.completeTime).getTime();
            att = atDate.getTime();
          }catch (Exception e){ }

          if (ctt < stt)
            // this must be a bad completion time
            pi.scanEndBeforeStart++;

          // a known scan start time means the patient was scanned
          if (stt > 0){
            // A parsed scan start counts as seen, even without an arrival time.
            seen = true;
            pi.totalScanned++;
            pi.referrerScanned(os.referrerCode,gp.type);
            // Arrival-to-scan waits are stored in milliseconds cast to int and are only recorded
            // when a real arrival time came before the start.
            if (stt < att)
              pi.scannedBeforeArrived++;
            else if (att > 0){
              // record wait time
              long zz = stt-att;
              int [] fff = new int[pi.waitTimes.length+1];
              System.arraycopy(pi.waitTimes,0,fff,1,pi.waitTimes.length);
              fff[0] = (int)zz;
              pi.waitTimes = fff; }
            // Scan durations are stored in milliseconds, only when the completion comes after the
            // start.
            if (ctt > 0){
              if (ctt > stt){
                // record scan time
              long nn = ctt-stt;
              int [] ggg = new int[pi.scanTimes.length+1];
              System.arraycopy(pi.scanTimes,0,ggg,1,pi.scanTimes.length);
              ggg[0] = (int)nn;
              pi.scanTimes = ggg;}}}}

        if (ha!=null)
          ha.addEvent(os.referrerCode,bookedOK,came,seen,studyDate);

        // and tell the display
        if (sl!=null){
          // linesread % 100 is passed as a progress value that runs from 0 to 99 and wraps back to
          // 0.
          try {
            sl.statsProgress(linesread%100,offset,entries,false,ha); }
          catch (Exception e){
            NCaseUI.trace(
              "HL7PatientList",
              "getProcedureStats notify failed:"+e,
              2); }}}}

    catch (Exception e){
      NCaseUI.trace(
        "HL7PatientList",
        "getProcedureStats failed:"+e,
        2); }

    return entries;
  }

  /**
   * Counts requests by procedure code over the booking-date (ChkDat) window, with the same site,
   * referrer and PCT filters and the same newest-first folding per accession as getProcedureStats.
   */
  public Vector getRequestStats(Date ide,
                                int days,
                                String site,
                                String ref,
                                String pct,
                                StatsListener sl) {
    Vector entries = new Vector();

    QueryException err = null;

    long ids = ide.getTime();

    try {
      String value = ddf.format(new Date(ids));
      // Same inclusive window as getProcedureStats, from value to relativeDate(value, days - 1).
      String mil = DateUtil.relativeDate(value, days - 1);

      String query =
        "SELECT OrderTable.StuTim,OrderTable.Status,OrderTable.StuDat," +
        "OrderTable.ProcCode,OrderTable.ChkDat,OrderTable.RefDat," +
        "EventTable.InsertDate,EventTable.InsertTime,EventTable.AccNum," +
        "OrderTable.Referrer,OrderTable.Source,EventTable.EventType," +
        "EventTable.EventStatus " +
        "FROM OrderTable,EventTable " +
        "WHERE OrderTable.AccNum=EventTable.AccNum " +
        "AND OrderTable.ChkDat>="+value+" " +
        "AND OrderTable.ChkDat<="+mil;

      if (!"*".equals(site))
        query += " AND OrderTable.SiteCode='"+esc(site)+"'";

      if (!"*".equals(ref) &&
          !"ALL".equalsIgnoreCase(ref)){

        if ("GP".equals(ref))
          query +=
          " AND OrderTable.Source='GP'";
        else
          query +=
          " AND OrderTable.Source<>'GP'";}

      query += " ORDER BY EventTable.AccNum,EventTable.InsertDate DESC," +
        "EventTable.InsertTime DESC";

      if (sl!=null){
        try{ sl.statsProgress(0,-1,entries,true,null);}
        catch(Exception e){
          NCaseUI.trace(
          "HL7PatientList",
          "getRequestStats notify stats progress failed:"+e,
          2);}}

      if (sl!=null)
        sl.statsProgress("Finding Bookings...",true,null);

      Vector rows = doEncapsulatedQuery(query);
      int linesread = 0;
      Hashtable current = new Hashtable();

      for (int rw=0; rw<rows.size(); rw++){
        String [] row = (String[])rows.elementAt(rw);

        OrderSummary os = null;

        // Summaries per accession are built and updated exactly as in getProcedureStats, so the
        // status used below is the one from the newest event.
        if ((os = (OrderSummary)current.get(row[8]))==null){
          os = makeOrderSummary(row);
          if (os==null) // error already logged
            // throw it away and move on.
            continue;
          current.put(row[8],os); }
        else
          updateOrderSummary(os,row);

        GPInfo gp = getGPInfo(os.referrerCode);

        if (pct!=null &&
            pct.length()>1 &&
            !pct.equals(gp.pctCode)){
          // skip this one - not right PCT
          continue; }

        linesread++;

        boolean ignore = false;

        // As above, only the final row of each accession goes on to be counted.
        for (int jj=rw+1; jj<rows.size(); jj++){
          String [] newrow = (String[])rows.elementAt(jj);
          if (row[8].equals(newrow[8])){
            // cancel this one - its out of date.
            ignore = true;
            break; }}

        if (ignore)
            //this is an older entry - ignore it
            continue;

        // OK add it in
        RequestInfo ri = null;
        for (int qq=0; qq<entries.size(); qq++){
          RequestInfo rrr = (RequestInfo)entries.elementAt(qq);
          if (os.procCode.equals(rrr.code)){
            ri = rrr;
            break;}}
        if (ri==null){
          ri = new RequestInfo(
            os.procCode,
            getNameOfProcedure(os.procCode),
            getModalityOfProcedure(os.procCode));
          entries.addElement(ri); }

        // Every counted order adds to the total requested, and then to exactly one of waiting,
        // cancelled, rejected or booked.
        ri.totalRequested++;

        if ("PENDING".equals(os.currentStatus)){
          ri.totalWaiting++; }
        else if ("CANCELLED".equals(os.currentStatus)){
          ri.totalCancelled++; }
        else if ("REJECTED".equals(os.currentStatus)){
          ri.totalRejected++; }
        else {
          // Any status other than the three listed counts as booked.
          ri.totalBooked++;
          try {
          Date rel = ddf.parse(os.referralDate);
          Date teh = ddf.parse(os.bookedDate);
          // iub is the gap in days (86400000 ms) from referral to booking; 3.5 days of difference
          // gives 3.5.
          double iub = (teh.getTime()-
                        rel.getTime())/86400000.0;
          // A booking dated before its referral counts as an error, but its absolute gap is still
          // added to the totals.
          if (iub < 0){
            ri.errors++;
            iub = -iub;
            }

          if (iub > ri.longestTimeFromReqToBooked)
            ri.longestTimeFromReqToBooked = iub;
          ri.timeFromReqToBooked += iub; }
          catch (Exception x){
            ri.errors++; } }}}

    catch (Exception e){
      NCaseUI.trace(
        "HL7PatientList",
        "getRequestStats failed:"+e,
        2); }

    return entries;
  }

  /**
   * Returns null when the row is missing or too short; the caller skips such rows.
   */
  private OrderSummary makeOrderSummary (String [] r){
    if (r==null)
      return null;
    try {
      // Indices follow the stats query's column order, so 8 is the accession, 4 the booking date
      // (ChkDat) and 6 and 7 the event's insert date and time.
      String accnum = r[8];
      String procCode = r[3];
      String refCode = r[9];
      String currentStatus = r[1];
      String eventStatus = r[12];
      String referralDate = r[5];
      String bookedDate = r[4];
      String attendDate = r[6];
      String attendTime = r[7];
      String eventType = r[11];
      String source = r[10];
      String studyDate = r[2];
      String studyTime = r[0];

      OrderSummary os =
        new OrderSummary(accnum,procCode,refCode,source);

      updateOrderSummary(
        os,
        currentStatus,
        eventStatus,
        attendDate,
        attendTime,
        referralDate,
        bookedDate,
        studyDate,
        studyTime);

      return os; }

    catch (Exception e){
      // The trace joins every cell with "|" and shows the row length against the 13 columns
      // expected.
      String out = "";
      for (int ii=0; ii<r.length; ii++)
        out += r[ii]+"|";
      NCaseUI.trace(
        "HL7PatientList",
        "makeOrderSummary failed["+r.length+"/13]="+out,
        3); }

    return null;
  }

  /**
   * Pulls the status, date and time columns out of a later row for the same accession.
   */
  private void updateOrderSummary (OrderSummary os,
                                   String [] r){

    String currentStatus = r[1];
    String eventStatus = r[12];
    String referralDate = r[5];
    String bookedDate = r[4];
    String attendDate = r[6];
    String attendTime = r[7];
    String studyDate = r[2];
    String studyTime = r[0];

    updateOrderSummary(
      os,
      currentStatus,
      eventStatus,
      attendDate,
      attendTime,
      referralDate,
      bookedDate,
      studyDate,
      studyTime);
  }

  /**
   * Rows arrive newest first, so the base fields come from the newest event, and each event time
   * is kept only while its field still holds "0", so the newest matching event wins.
   */
  private void updateOrderSummary (OrderSummary os,
                                   String currentStatus,
                                   String eventStatus,
                                   String attendDate,
                                   String attendTime,
                                   String referralDate,
                                   String bookedDate,
                                   String studyDate,
                                   String studyTime){

    if (os.currentStatus==null){
      // this is the first time we have seen this number
      os.studyDate = studyDate;
      os.studyTime = studyTime;
      os.currentStatus = currentStatus;
      os.referralDate = referralDate;
      os.bookedDate = bookedDate; }

    // The status of each event row decides which slot gets its insert date and time: attendance,
    // scan start or completion.
    if ("SCHEDULED&ATTENDED".equals(eventStatus)){

      if ("0".equals(os.attendDate)){
        os.attendDate = attendDate;
        os.attendTime = attendTime; }
    }

    else if ("SCHEDULED&STARTED".equals(eventStatus)){

      if ("0".equals(os.startScanDate)){
        os.startScanDate = attendDate;
        os.startScanTime = attendTime; }
    }

    else if ("COMPLETED".equals(eventStatus) ||
             "FINISHED".equals(eventStatus) ||
             "CM".equals(eventStatus) ||
             "REPORTED".equals(eventStatus) ||
             "RE".equals(eventStatus)){

      if ("0".equals(os.completeDate)){

        os.completeDate = attendDate;
        os.completeTime = attendTime;
      }
    }
  }

  /**
   * Like the six factory methods that follow, this builds a query of another type from the last
   * query text and gives it this list's name; no parameters are copied.
   */
  public QueryListModel getOrderQuery(){
    HL7ExamQuery eq = new HL7ExamQuery(getLastQuery());
    eq.setName(getName());
    return eq; }

  public QueryListModel getWorklistQuery(){
    HL7WorklistQuery wq = new HL7WorklistQuery(getLastQuery());
    wq.setName(getName());
    return wq; }

  public QueryListModel getReferrerQuery(){
    HL7ReferrerQuery rq = new HL7ReferrerQuery(getLastQuery());
    rq.setName(getName());
    return rq; }

  public QueryListModel getWorklistedStudyQuery(){
    HL7WorklistedStudyQuery wq = new HL7WorklistedStudyQuery(getLastQuery());
    wq.setName(getName());
    return wq; }

  public QueryListModel getLetterQuery(){
    HL7LetterQuery lq = new HL7LetterQuery(getLastQuery());
    lq.setName(getName());
    return lq; }

  public QueryListModel getReportQuery(){
    HL7ReportQuery rq = new HL7ReportQuery(getLastQuery());
    rq.setName(getName());
    return rq; }

  public QueryListModel getEventQuery(){
    HL7EventQuery eq = new HL7EventQuery(getLastQuery());
    eq.setName(getName());
    return eq; }

  /**
   * Returns the patient ID that was used. A blank ID is replaced first, either with the other-ID
   * value or with a newly generated ID, and is then sent in an ADT^A04 message.
   */
  public String registerPatient(Hdr ds) throws MessageException {
    String found = ds.getString("[0x0010][0x0020]");

    if (found==null ||
        found.trim().length()<1){

      found = ds.getString("[0x0010][0x1000]");

      // The other-ID value is used only if it is longer than one character, the locale check
      // passes, and the ris.primaryid.usenhs setting is on (it defaults to true).
      if (found != null &&
          found.trim().length() > 1 &&
          NCaseUI.isGB() &&
          NCaseUI.getBoolean("ris.primaryid.usenhs",true)){

        // The NHSNumber constructor acts as the check: if it throws, a new ID is generated
        // instead.
        try { NHSNumber nhsNo = new NHSNumber(found); }
        catch (Exception no){
          NCaseUI.trace(
            "HL7PatientList",
            "registerPatient cant use NHS Number="+found+
            " because:"+no,
            3);

          //Generate new patid
          found = getNextPatId();}}

      else
        found = getNextPatId();}

    // The chosen ID is written back into ds, so the ADT message and the caller both see it.
    ds.put("[0x0010][0x0020]",found);

    try{
      //create adt_a04
      sendMessage(HL7Factory.createADTMessage(ds,"A04").toString());}

    catch(Exception e){
      NCaseUI.trace(
        "HL7PatientList",
        "registerPatient send ADT failed:"+e,
        2);

      // A send failure is traced and then thrown as a MessageException carrying the cause's text.
      throw new MessageException("HL7PatientList: registerPatient:"+e); }

    return found;
  }

  /**
   * Generates an accession number when it is missing and writes it into s before the ORM message
   * is built, so the message carries it; the number is returned.
   */
  public String processOrder(Hdr s) throws MessageException {
    String value = s.getString("[0x0008][0x0050]");

    if (value==null ||
        value.trim().length()<1){
      value = getNextAccession();
      s.put("[0x0008][0x0050]",value); }

    try{
      //create orm_o01
      sendMessage(HL7Factory.createORMMessage(s).toString());}

    catch(Exception e){
      NCaseUI.trace(
        "HL7PatientList",
        "processOrder send ORM failed:"+e,
        2);

      throw new MessageException("HL7PatientList: processOrder:"+e); }

    return value;
  }

  /**
   * Requires an accession number. Sends either an ADT^A10 for attendance or an ORM with an order
   * control code taken from the status, and accepts only an ACK whose MSA-1 is AA or CA.
   */
  public void updateOrder(Hdr s) throws MessageException {
    String value = s.getString("[0x0008][0x0050]");
    if (value==null ||
        value.trim().length()<1)
      throw new MessageException("HL7PatientList: updateOrder:No Accession Number");

    Hl7Message reply = null;

    //Optimisation to use ADT event
    //to emulate attendance...
    //Default could be turned off

    boolean optimise = false;

    // The ris.attendwith.adt setting defaults to true; when it is off, attendance is sent as an
    // ORM like any other status.
    if (NCaseUI.getBoolean("ris.attendwith.adt",true))
      optimise = true;

    String status = null;

    if (optimise &&
        "SCHEDULED&ATTENDED".equals(s.getString("[0x0032][0x000a]"))){

      try{reply = sendMessage(
        HL7Factory.createADTMessage(s,"A10").toString());}
      catch(Exception e){
        NCaseUI.trace(
          "HL7PatientList",
          "updateOrder send ADT^A10 failed:"+e,
          2);

        throw new MessageException("HL7PatientList: updateOrder:"+e); }}

    else {

      try {
        String ost = s.getString("[0x0032][0x000a]","");
        // The status picks the order control code: CANCELLED gives CA, DELETED gives DC, COMPLETED
        // gives SC with the status sent as CM, and anything else gives RO.
        String type = "RO";
        if ("CANCELLED".equals(ost))
          type = "CA";
        else
          if ("DELETED".equals(ost))
            type = "DC";
          else
            if ("COMPLETED".equals(ost)){
              type = "SC";
              ost = "CM"; }

            reply = sendMessage(
              HL7Factory.createORMMessage(type,s,ost).
              toString()); }

      catch (Exception e){
        NCaseUI.trace(
          "HL7PatientList",
          "updateOrder send ORM failed:"+e,
          2);

        throw new MessageException("HL7PatientList: updateOrder:"+e); }}

    // expecting an ACK
    if ("ACK".equals(reply.getMessageType())){
      // was it a goodun?
      String ack = reply.getComponent("MSA",1,0,0);
      // Any other acknowledgement code is treated as a rejection, and its MSA-3 text is traced and
      // put in the exception.
      if ("AA".equals(ack) ||
          "CA".equals(ack)){
        // done.
        return; }

      NCaseUI.trace(
          "HL7PatientList",
          "updateOrder reply was NACK:"+
          reply.getComponent("MSA",3,0,0),
          2);

      throw new MessageException(
        "Hl7PatientList updateOrder got NACK:"+
        reply.getComponent("MSA",3,0,0)); }
    else
      throw new MessageException(
        "Hl7PatientList updateOrder reply not ACK:"+
        reply.getMessageType());
  }

  /**
   * Sends a cancel (CA) ORM built from s and checks the reply the same way as updateOrder.
   */
  public void cancelOrderGroup(
    String patID,
    String uid,
    Hdr s,
    String msg) throws Exception {

    Hl7Message reply = null;
    try {
        String type = "RO";
            reply = sendMessage(HL7Factory.createORMMessage("CA",s,true).toString()); }
      catch (Exception e){
        NCaseUI.trace(
          "HL7PatientList",
          "cancelOrderGroup send ORM failed:"+e,
          2);

        throw new MessageException("HL7PatientList: cancelOrderGroup:"+e); }

    // expecting an ACK
    if ("ACK".equals(reply.getMessageType())){
      // was it a goodun?
      String ack = reply.getComponent("MSA",1,0,0);
      if ("AA".equals(ack) ||
          "CA".equals(ack)){
        // done.
        return; }

      NCaseUI.trace(
          "HL7PatientList",
          "cancelOrderGroup reply was NACK:"+
          reply.getComponent("MSA",3,0,0),
          2);

      throw new MessageException(
        "Hl7PatientList cancelOrderGroup got NACK:"+
        reply.getComponent("MSA",3,0,0)); }
    else
      throw new MessageException(
        "Hl7PatientList cancelOrderGroup reply not ACK:"+
        reply.getMessageType());
  }

  /**
   * Requires a patient ID and sends the changes as an ADT^A08, without reading a reply.
   */
  public void updatePatient(Hdr ds) throws MessageException {
    String found = ds.getString("[0x0010][0x0020]");

    if (found==null ||
        found.trim().length()<1)
      throw new MessageException("HL7PatientList: updatePatient without patid");

    try{
        sendMessage(HL7Factory.createADTMessage(ds,"A08").toString());}

    catch(Exception e){
      NCaseUI.trace(
        "HL7PatientList",
        "updatePatient send ADT failed:"+e,
        2);

      throw new MessageException("HL7PatientList: updatePatient:"+e); }
  }

  /**
   * The VALUES list is positional, so the argument order must match the column order of
   * EntityTable; returns false and traces on any failure.
   */
  public boolean addEntity(String tag,String type,String entity,
    String value,String field,String wl,String q){

    boolean okay = false;

    try {
      doEncapsulatedUpdate(
        "INSERT into EntityTable Values" +
        "('"+esc(tag)+
        "','"+esc(type)+
        "','"+StringUtil.getEscString(entity,getApostropheEscapeChar())+
        "','"+StringUtil.getEscString(value,getApostropheEscapeChar())+
        "','"+StringUtil.getEscString(field,getApostropheEscapeChar())+
        "','"+esc(wl)+
        "','"+esc(q)+"')");
      okay = true;}
    catch (Exception e){
      NCaseUI.trace(
        "HL7PatientList",
        "addEntity failed:"+e,
        2);
    }

    return okay;
  }

  /**
   * Maps tag to EntityType, entity to Description, value to Location, field to Organization, wl to
   * AETs and q to Modalities, and uses type as the EntityID key.
   */
  public boolean updateEntity(String tag,String type,String entity,
    String value,String field,String wl,String q){

    boolean okay = false;

    try {
      doEncapsulatedUpdate(
        "UPDATE EntityTable SET" +
        " EntityType='"+esc(tag)+
        "',Description='"+
        StringUtil.getEscString(entity,getApostropheEscapeChar())+
        "',Location='"+
        StringUtil.getEscString(value,getApostropheEscapeChar())+
        "',Organization='"+
        StringUtil.getEscString(field,getApostropheEscapeChar())+
        "',AETs='"+esc(wl)+
        "',Modalities='"+esc(q)+
        "' WHERE EntityID='"+esc(type)+"'");
      okay = true;}
    catch (Exception e){
      NCaseUI.trace(
        "HL7PatientList",
        "updateEntity failed:"+e,
        2); }

    return okay;
  }

  /**
   * Deletes by EntityID; failures go to the caller instead of being traced.
   */
  public void deleteEntity(String type) throws Exception{
  doEncapsulatedUpdate(
    "DELETE FROM EntityTable "+
    "WHERE EntityID='"+esc(type)+"'"); }

  /**
   * Sets status w on every order with patient tag and group q. Changing to PENDING only affects
   * orders whose status starts with "SC", so other statuses are left as they are.
   */
  public void changeOrderGroupStatus(String tag,String q,String w,String u) throws Exception {
    try {
      String query =
        "UPDATE OrderTable SET Status='"+esc(w)+"'"+
        " WHERE PatParent='"+esc(tag)+"'"+
        " AND StuID='"+esc(q)+"'";

      if ("PENDING".equals(w))
        query +=
        " AND Status LIKE 'SC%'";

      doEncapsulatedUpdate(query);

      //Record in event table
      try {
        // A failure to record the event is only traced, so the status change itself still stands.
        addEvent(DateUtil.today(),
                 NCaseUI.getNormalizedTime(new Date()),
                 "GROUP_UPDATE",
                 "Group status change",
                 w,
                 NCaseUI.getUser(),
                 "*",
                 "*",tag,"0",
                 NCaseUI.getLocalInstitutionCode(),"*",
                 q,
                 "*","*",
                 "*","WEBCLIENT","PJ",u); }

      catch (Exception e){
        NCaseUI.trace(
          "HL7PatientList",
          "changeOrderGroupStatus - not recorded:"+e,
          3); }}

    catch (Exception e){
      throw new MessageException(
        "HL7PatientList changeOrderGroupStatus:"+e); }
  }

  /**
   * Blank, null or "0" group IDs are refused before any SQL runs, so this method never issues the
   * delete without a group ID.
   */
  public void deleteOrderGroupStatus(String codes,String status) throws Exception {
    if (codes==null ||
        codes.trim().length()<1 ||
        "0".equals(codes))
     throw new MessageException(
       "deleteOrderGroupStatus: Bad group id="+codes);

    try {
      doEncapsulatedUpdate(
        "DELETE FROM OrderTable WHERE Status='"+esc(status)+"'"+
        " AND StuID='"+esc(codes)+"'"); }

    catch (Exception e){
      throw new MessageException(
        "HL7PatientList deleteOrderGroupStatus:"+e); }
  }

  /**
   * This list has no direct JDBC connection; all database work goes through the encapsulated query
   * and update calls.
   */
  public Connection openConnection() throws SQLException {
    throw new SQLException("HL7PatientList openConnection: no SQL support"); }

  /**
   * Returns true only when at least one ExamTable row was deleted.
   */
  public boolean deleteProcedure(String count){
    boolean returnCode = false;

    try{
      int updateReturn=doEncapsulatedUpdate(
                        "DELETE from ExamTable WHERE ProcCode='"+
                                  esc(count)+"'");
      if(updateReturn>0){
        returnCode = true; }}
    catch (Exception e){
      NCaseUI.trace(
        "HL7PatientList",
        "deleteProcedure failed:"+e,
        2);
    }

    return returnCode;
  }

  /**
   * count0 is the procedure code key, count1 the description, count2 the body part, count3 the
   * modality and count4 the expected duration, which is written unquoted as a number; returns true
   * when a row changed.
   */
  public boolean updateProcedure(String count0,String count1,String count2,String count3,int count4){
    boolean returnCode = false;

    try{
      int updateReturn=doEncapsulatedUpdate(
                       "UPDATE ExamTable SET Modality='"+esc(count3)+
                                            "',Description='"+
                                            StringUtil.getEscString(count1,getApostropheEscapeChar())+
                                            "',ExpectedDuration="+count4+
                                            ",BodyPart='"+
                                            StringUtil.getEscString(count2,getApostropheEscapeChar())+
                                            "' WHERE ProcCode='"+
                                            esc(count0)+"'");
    if(updateReturn>0){
      returnCode = true;
    }}
    catch (Exception e){
      NCaseUI.trace(
        "HL7PatientList",
        "updateProcedure failed:"+e,
        2);
    }

    return returnCode;
  }

  /**
   * Positional insert in the order code, description, modality, body part, two empty strings and
   * duration, so count3 is written before count2.
   */
  public boolean addProcedure(String count0,String count1,String count2,String count3,int count4){
    boolean returnCode = false;

    try{
      int updateReturn=doEncapsulatedUpdate(
                       "INSERT INTO ExamTable VALUES"+
                       "( '"+esc(count0)+"','"+
                       StringUtil.getEscString(count1,getApostropheEscapeChar())+"','"+
                       esc(count3)+"','"+
                       StringUtil.getEscString(count2,getApostropheEscapeChar())+
                       "','','',"+
                       count4+")");

      if(updateReturn>0){
      returnCode = true;
    }}
    catch (Exception e){
      NCaseUI.trace(
        "HL7PatientList",
        "addProcedure failed:"+e,
        2);
    }

    return returnCode;
  }

  /**
   * tag, count1 and count4 are written unquoted and must be numeric text; the third value is an ID
   * derived from pinst and procCode joined by "+", and the row's own insert date and time are
   * today and now. Failures go to the caller.
   */
  public void addEvent(String tag,String count1,String w,
  String u,String count2,String q,String count3,String v,
  String pinst,String count4,String e,String procCode,
  String r,String accnum,String x,String y,String f,
  String s,String sop) throws Exception {

      doEncapsulatedUpdate(
        "INSERT into EventTable Values" +
        "("+tag+
        ","+count1+
        ",'"+DicomDict.uniqueInstanceID
                     (pinst+"+"+procCode)+
        "','"+StringUtil.getEscString(w,getApostropheEscapeChar())+
        "','"+StringUtil.getEscString(u,getApostropheEscapeChar())+
        "','"+StringUtil.getEscString(count2,getApostropheEscapeChar())+
        "','"+StringUtil.getEscString(q,getApostropheEscapeChar())+
        "','"+StringUtil.getEscString(count3,getApostropheEscapeChar())+
        "','"+StringUtil.getEscString(v,getApostropheEscapeChar())+
        "','"+StringUtil.getEscString(pinst,getApostropheEscapeChar())+
        "',"+count4+
        ",'"+StringUtil.getEscString(e,getApostropheEscapeChar())+
        "','"+StringUtil.getEscString(procCode,getApostropheEscapeChar())+
        "','"+StringUtil.getEscString(r,getApostropheEscapeChar())+
        "','"+esc(accnum)+
        "','"+esc(x)+
        "','"+esc(y)+
        "',"+DateUtil.today()+
        ","+NCaseUI.getNormalizedTime(new Date())+
        ",'"+esc(f)+
        "','"+esc(s)+
        "','"+StringUtil.getEscString(sop,getApostropheEscapeChar())+
        "')");
   }

  /**
   * A null input returns null, which string concatenation then writes as the text null between the
   * quotes.
   */
  private String esc(String s){
    return s==null ? null : StringUtil.getEscString(s,getApostropheEscapeChar()); }

  /**
   * Returns true only for a non-empty string of ASCII digits: "123" is true, while "12a", "" and
   * null are false.
   */
  private static boolean isDigits(String s){
    if (s==null || s.length()==0)
      return false;
    for (int ii=0; ii<s.length(); ii++){
      char c = s.charAt(ii);
      if (c<'0' || c>'9')
        return false; }
    return true; }

  /**
   * The new list gets a shallow copy of the parameter table, so adding or removing keys later does
   * not affect this list.
   */
  public Object clone(){
    HL7PatientList list = new HL7PatientList(getLastQuery());
    Hashtable params = getParameters();
    if (params!=null)
      list.setParameters((Hashtable)params.clone());
    copyQueryDetails(list);
    return list; }

  public String toString(){
    return "Hl7PatientList["+super.toString()+"]"; }
}
