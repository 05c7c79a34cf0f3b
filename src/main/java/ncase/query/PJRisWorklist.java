/*
 * Runs a worklist search over order and patient tables and turns each joined row into one
 * fixed-width text record. The character ranges for the record's columns come from defaultFields
 * and their labels from defaultFieldNames. doQuery reads the search parameters, builds the filter,
 * picks one of several SQL shapes and pads each column into the record before adding it to the
 * list. Expanding a record reads its accession number and builds a PJRisEventList that carries
 * that number in a copy of this query's parameters. The service option Query.maxLevel set to "2"
 * turns expansion off in both isExpandable and getExpansionInstance.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

public class PJRisWorklist extends PJRisClient {

  public PJRisWorklist( String aQuery ) {
    super( aQuery, null );
  }

  public PJRisWorklist( String aQuery, Hashtable params ) {
    super( aQuery, params );
  }

  public String getQueryProcess() {
    return "pjris-wl";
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
   * The item text is ignored. This runs the same Query.maxLevel test as getExpansionInstance, so a
   * node is offered for expansion exactly when a child list would be built. An absent option or
   * any value other than "2" leaves expansion on.
   */
  public boolean isExpandable( String itemText ) {
    String maxLevel = getServiceOption( "Query.maxLevel" );
    if ( maxLevel != null ) {
      if ( "2".equals( maxLevel ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * The two tables are parallel: entry i of defaultFields gives the character range of the column
   * labelled by entry i of defaultFieldNames.
   */
  public void initFields() {
    initFields( defaultFields, defaultFieldNames );
  }

  /**
   * There are 31 labels, in the same order as the ranges in defaultFields and the padField calls
   * in doQuery. Reordering one without the others mislabels columns.
   */
  public static String[] defaultFieldNames = {
    "Patient ID", "Patient Name", "DOB", "Sex",
      "Other Patient IDs", "Address", "Postcode", "Phone", "Other Patient Names",
      "Accession Number", "Procedure Code", "Procedure", "Station", "Station AE", 
      "Study Date", "Study Time", "Site", "Request Date", "Booked Date", "Referrer Code", 
      "Referrer", "Status", "Modalities", "Study UID", "Coding Scheme", "Study ID",
      "Referral Source", "Study Comments", "Booked By", "Confirmed By", "Duration"
  };

  /**
   * Each entry is an inclusive "start,end" range, so its width is end - start + 1. For example,
   * "32,61" is 30 characters, the width doQuery passes for the patient name. The last range ends
   * at 1057, so a full record is 1058 characters. Each width here must match the padField width
   * used for the same column in doQuery.
   */
  public static String[] defaultFields = {
    "0,31",    // patient ID - 32
    "32,61",  // name - 30
    "62,71",
    "72,81",
    "82,105",
    "106,205",      // address - 100
    "206,221",      // postcode - 16
    "222,285",      // phones ...  - 64
    "286,317",   // other patient names  - 32
    "318,333",   // accession number - 16
    "334,349",   // proc code - 16
    "350,381",   // procedure - 32
    "382,413",   // target name - 32
    "414,429",   // target AE - 16
    "430,443",     // study date - 14
    "444,453",     // study time - 10
    "454,485",      // site - 32
    "486,499",     // request date - 14
    "500,513",     // booked date - 14
    "514,529",     // referer code - 16
    "530,553",     // referer - 24
    "554,577",     // status - 24
    "578,609",     // modalities - 32 
    "610,673",     // StudyUID - 64
    "674,705",     // coding scheme - 32
    "706,721",     // StudyID - 16
    "722,785",     // Source - 64
    "786,913",     // Study Comments - 128
    "914,977",     // booking user 64
    "978,1041",     // confirming user 64
    "1042,1057",     // duration 16        
  };

  /**
   * Only patient nodes are expanded; any other node type is left alone. The node's text is the
   * fixed-width record built by doQuery.
   */
  public void expand( DefaultMutableTreeNode original, int insertPosition ) {
    if ( original instanceof PatientTreeNode )
      ;
    else
      return;

    PatientTreeNode patientNode = ( PatientTreeNode ) original;
    QueryListModel childStudyList = getExpansionInstance( patientNode.toString() );
    expanding( ( SQLListModel ) childStudyList, patientNode, insertPosition );
  }

  /**
   * nodeText must be a record laid out by defaultFields, because the accession number is read from
   * it by column.
   */
  public QueryListModel getExpansionInstance( String nodeText ) {

    String maxLevel = getServiceOption( "Query.maxLevel" );
    if ( maxLevel != null ) {
      if ( "2".equals( maxLevel ) ) {
        return null;
      }
    }

    // The child list's parameters start from getParamsCopy, and the accession number is added to
    // that table.
    Hashtable newParams = getParamsCopy();

    // This reads the "Accession Number" range (318 to 333) of the record and trims the padding off
    // it.
    String accessionNumber = getFields().getFieldValue( nodeText, "Accession Number" ).trim();

    // The child is filtered on the accession number of the selected order. It uses the same key
    // that doQuery reads as its accession number filter.
    newParams.put( "[0x0008][0x0050]", accessionNumber );
    QueryListModel eventList = new PJRisEventList( getLastQuery(), newParams );
    // The child takes over this list's proxy, login, services and name, so it can query the same
    // source under the same identity.
    eventList.setProxy( getProxy() );
    eventList.setLogin( login );
    eventList.setServices( services );
    eventList.setName( getName() );
    return eventList;
  }

  public void doQuery( String query ) throws QueryException {

    // This start time feeds lastQueryTook on all three exit paths: no connection, failure and
    // success.
    long then = System.currentTimeMillis();
    percentThru = 0;

    // The list is marked as updating and emptied before it is refilled, so rows from an earlier
    // search never mix with the new ones.
    setUpdating( true );
    removeAllElements();

    setQuery( query );

    // For each parameter, null, the literal text "null" and a blank value all become "", which
    // means no filter on that column.
    String pid = getParameter( "[0x0010][0x0020]" );    // patient id
    if ( pid == null || pid.equals( "null" ) || pid.trim().length() == 0 )
      pid = "";

    String name = getParameter( "[0x0010][0x0010]" );   // patient name
    if ( name == null || name.equals( "null" ) || name.trim().length() == 0 )
      name = "";

    String studyDate = getParameter( "[0x0008][0x0020]" );  // study date
    if ( studyDate == null || studyDate.equals( "null" ) || studyDate.trim().length() == 0 )
      studyDate = "";

    // For modality and AE title, a lone "*" also means no filter.
    String modality = getParameter( "[0x0008][0x0060]" );    // modality
    if ( modality == null || modality.equals( "null" ) || "*".equals( modality ) || modality.trim().length() == 0 )
      modality = "";

    String aeTitle = getParameter( "[0x0040][0x0001]" );     // ae title
    if ( aeTitle == null || aeTitle.equals( "null" ) || "*".equals( aeTitle ) || aeTitle.trim().length() == 0 )
      aeTitle = "";

    String status = getParameter( "[0x0040][0x0020]" );  // status
    if ( status == null || status.equals( "null" ) || status.trim().length() == 0 )
      status = "";

    String accessionNumber = getParameter( "[0x0008][0x0050]" );  // accession number
    if ( accessionNumber == null || accessionNumber.equals( "null" ) || accessionNumber.trim().length() == 0 )
      accessionNumber = "";

    Connection con = null;

    String sql = null;

    try {
      // Every condition is added with a leading " AND ". In the JOIN shapes, substring(4) drops
      // the first " AND" to start the WHERE clause. In the comma-join shapes, the conditions
      // follow the join condition as they are.
      String where = "";

      // A patient id containing "*" becomes a LIKE pattern with each "*" turned into "%". Any
      // other id is an exact match.
      if ( pid.length() > 0 ) {
        if ( pid.indexOf( "*" ) >= 0 ) {
          where += " AND OrderTable.PatParent LIKE '" + ncase.util.StringUtil.getEscString( pid ).replace( '*', '%' ) + "'";
        } else {
          where += " AND OrderTable.PatParent='" + ncase.util.StringUtil.getEscString( pid ) + "'";
        }
      }

      // The name is always matched with LIKE on upper-cased text on both sides, so a name without
      // "*" is an exact match that ignores case.
      if ( name.length() > 0 ) {
        where += " AND UPPER( PatientLevel.PatNam ) LIKE '" + ncase.util.StringUtil.getEscString( name ).replace( '*', '%' ).toUpperCase() + "'";
      }

      if ( modality.length() > 0 ) {
        where += " AND OrderTable.Modalities LIKE '" + StringUtil.getEscString( modality ).replace( '*', '%' ) + "'";
      }

      if ( accessionNumber.length() > 0 ) {
        if ( accessionNumber.indexOf( "*" ) >= 0 )
          where += " AND OrderTable.AccNum LIKE '" + StringUtil.getEscString( accessionNumber ).replace( '*', '%' ) + "'";
        else
          where += " AND OrderTable.AccNum='" + StringUtil.getEscString( accessionNumber ) + "'";

      }

      // Orders whose TargetAE is "*" match any requested AE title, as well as orders for that
      // exact title.
      if ( aeTitle.length() > 0 ) {
        where += " AND (OrderTable.TargetAE='" + StringUtil.getEscString( aeTitle ) + "' OR " +
          "OrderTable.TargetAE='*')";
      }

      // A "|" after the first character sends the status through processRegexp as a REGEXP match.
      // Otherwise a leading "!" negates a LIKE match. For example, "!DONE" becomes Status NOT LIKE
      // 'DONE'.
      if ( status.length() > 0 ) {
        if ( status.indexOf( "|" ) > 0 ) {
          where += " AND OrderTable.Status REGEXP '" + processRegexp( ncase.util.StringUtil.getEscString( status ) ) + "'";
        } else {
          if ( status.startsWith( "!" ) ) {
            String statusVal = status.substring( 1 );
            where += " AND OrderTable.Status NOT LIKE '" + StringUtil.getEscString( statusVal ).replace( '*', '%' ) + "'";
          } else
            where += " AND OrderTable.Status LIKE '" + StringUtil.getEscString( status ).replace( '*', '%' ) + "'";
        }
      }

      boolean dateRanging = false;

      // The date forms are FROM-TO, FROM- (lower bound only), -TO (upper bound only) and a single
      // date with no dash. A lone "-" means no filter.
      if ( studyDate.length() > 0 && !( "-".equals( studyDate ) ) ) {

        int index = studyDate.indexOf( "-" );

        if ( index >= 0 ) {

          // dateRanging is set for any dash form. It only matters in the MySQL 5 branch, where it
          // selects STRAIGHT_JOIN.
          dateRanging = true;

          if ( index > 0 ) {      // from date in range
            String fromDate = studyDate.substring( 0, index );
            where += " AND OrderTable.StuDat>=" + dateLiteral( fromDate );
          }

          String toDate = studyDate.substring( index + 1 );
          if ( toDate.length() > 0 ) {
            where += " AND OrderTable.StuDat<=" + dateLiteral( toDate );
          }
        } else {                // single date
          where += " AND OrderTable.StuDat=" + dateLiteral( studyDate );
        }
      }


      // When no connection is returned, the method ends without throwing. The list is left empty
      // and progress is shown as complete.
      con = openConnection();
      if ( con == null ) {
        percentThru = 100;
        lastQueryTook = ( System.currentTimeMillis() - then ) / 1000.0;
        setUpdating( false );
        return;
      }

      // The UseAnsiSQL setting defaults to whether the source is MySQL. When it is false, the
      // comma-join form with the join condition in WHERE is always used.
      if ( NCaseUI.getBoolean( "UseAnsiSQL", isMysql() ) ) {

        if ( isMysql() ) {

          if ( isMysql( con, 5.0 ) ) {
            // version 5 use join syntax
            if ( dateRanging ) {
              // STRAIGHT_JOIN makes MySQL join the tables in the listed order, reading OrderTable
              // first. That ordering is used only for date-range searches.
              sql = "Select STRAIGHT_JOIN " +
                "PatientLevel.PatID," +
                "PatientLevel.PatNam," +
                "PatientLevel.PatBirDat," +
                "PatientLevel.PatSex," +
                "PatientLevel.OtherIDs," +
                "PatientLevel.Postcode," +
                "PatientLevel.PatAddr," +
                "PatientLevel.Phones," +
                "PatientLevel.OtherNames," +
                "OrderTable.AccNum," +
                "OrderTable.ProcCode," +
                "OrderTable.TargetAE," +
                "OrderTable.TargetName," +
                "OrderTable.StuDat," +
                "OrderTable.StuTim," +
                "OrderTable.SiteCode," +
                "OrderTable.RefDat," +
                "OrderTable.ChkDat," +
                "OrderTable.Referrer," +
                "OrderTable.Status," +
                "OrderTable.Modalities," +
                "OrderTable.StuInsUID," +
                "OrderTable.StuID," +
                "OrderTable.Source," +
                "OrderTable.Comments," +
                "OrderTable.Booker," +
                "OrderTable.Checker";
              // bookedDuration becomes result column 28 only under this condition. The row loop
              // reads column 28 under the same test, so the two must change together.
              if ( usesExamDuration() )
                sql += ",OrderTable.bookedDuration";
              sql += " FROM OrderTable JOIN PatientLevel ON " +
                "OrderTable.PatParent=PatientLevel.PatID";
            } else {
              sql = "Select " +
                "PatientLevel.PatID," +
                "PatientLevel.PatNam," +
                "PatientLevel.PatBirDat," +
                "PatientLevel.PatSex," +
                "PatientLevel.OtherIDs," +
                "PatientLevel.Postcode," +
                "PatientLevel.PatAddr," +
                "PatientLevel.Phones," +
                "PatientLevel.OtherNames," +
                "OrderTable.AccNum," +
                "OrderTable.ProcCode," +
                "OrderTable.TargetAE," +
                "OrderTable.TargetName," +
                "OrderTable.StuDat," +
                "OrderTable.StuTim," +
                "OrderTable.SiteCode," +
                "OrderTable.RefDat," +
                "OrderTable.ChkDat," +
                "OrderTable.Referrer," +
                "OrderTable.Status," +
                "OrderTable.Modalities," +
                "OrderTable.StuInsUID," +
                "OrderTable.StuID," +
                "OrderTable.Source," +
                "OrderTable.Comments," +
                "OrderTable.Booker," +
                "OrderTable.Checker";
              if ( usesExamDuration() )
                sql += ",OrderTable.bookedDuration";
              sql += " FROM OrderTable JOIN PatientLevel ON " +
                "OrderTable.PatParent=PatientLevel.PatID";
            }

            if ( where.length() > 0 )
              where = " WHERE " + where.substring( 4 );
          } else {
            // version 4 without join syntax
            sql = "Select " +
              "PatientLevel.PatID," +
              "PatientLevel.PatNam," +
              "PatientLevel.PatBirDat," +
              "PatientLevel.PatSex," +
              "PatientLevel.OtherIDs," +
              "PatientLevel.Postcode," +
              "PatientLevel.PatAddr," +
              "PatientLevel.Phones," +
              "PatientLevel.OtherNames," +
              "OrderTable.AccNum," +
              "OrderTable.ProcCode," +
              "OrderTable.TargetAE," +
              "OrderTable.TargetName," +
              "OrderTable.StuDat," +
              "OrderTable.StuTim," +
              "OrderTable.SiteCode," +
              "OrderTable.RefDat," +
              "OrderTable.ChkDat," +
              "OrderTable.Referrer," +
              "OrderTable.Status," +
              "OrderTable.Modalities," +
              "OrderTable.StuInsUID," +
              "OrderTable.StuID," +
              "OrderTable.Source," +
              "OrderTable.Comments," +
              "OrderTable.Booker," +
              "OrderTable.Checker";
            if ( usesExamDuration() )
              sql += ",OrderTable.bookedDuration";
            sql += " FROM PatientLevel,OrderTable WHERE " +
              "OrderTable.PatParent=PatientLevel.PatID";
          }

        } else {
          // join syntax for non-mysql database
          sql = " Select " +
            "PatientLevel.PatID," +
            "PatientLevel.PatNam," +
            "PatientLevel.PatBirDat," +
            "PatientLevel.PatSex," +
            "PatientLevel.OtherIDs," +
            "PatientLevel.Postcode," +
            "PatientLevel.PatAddr," +
            "PatientLevel.Phones," +
            "PatientLevel.OtherNames," +
            "OrderTable.AccNum," +
            "OrderTable.ProcCode," +
            "OrderTable.TargetAE," +
            "OrderTable.TargetName," +
            "OrderTable.StuDat," +
            "OrderTable.StuTim," +
            "OrderTable.SiteCode," +
            "OrderTable.RefDat," +
            "OrderTable.ChkDat," +
            "OrderTable.Referrer," +
            "OrderTable.Status," +
            "OrderTable.Modalities," +
            "OrderTable.StuInsUID," +
            "OrderTable.StuID," +
            "OrderTable.Source," +
            "OrderTable.Comments," +
            "OrderTable.Booker," +
            "OrderTable.Checker";
          if ( usesExamDuration() )
            sql += ",OrderTable.bookedDuration";
          sql += " FROM OrderTable JOIN PatientLevel ON " +
            "OrderTable.PatParent=PatientLevel.PatID";

          if ( where.length() > 0 )
            where = " WHERE " + where.substring( 4 );
        }
      } else {
        // without join syntax 
        sql = " Select " +
          "PatientLevel.PatID," +
          "PatientLevel.PatNam," +
          "PatientLevel.PatBirDat," +
          "PatientLevel.PatSex," +
          "PatientLevel.OtherIDs," +
          "PatientLevel.Postcode," +
          "PatientLevel.PatAddr," +
          "PatientLevel.Phones," +
          "PatientLevel.OtherNames," +
          "OrderTable.AccNum," +
          "OrderTable.ProcCode," +
          "OrderTable.TargetAE," +
          "OrderTable.TargetName," +
          "OrderTable.StuDat," +
          "OrderTable.StuTim," +
          "OrderTable.SiteCode," +
          "OrderTable.RefDat," +
          "OrderTable.ChkDat," +
          "OrderTable.Referrer," +
          "OrderTable.Status," +
          "OrderTable.Modalities," +
          "OrderTable.StuInsUID," +
          "OrderTable.StuID," +
          "OrderTable.Source," +
          "OrderTable.Comments," +
          "OrderTable.Booker," +
          "OrderTable.Checker";
        if ( usesExamDuration() )
          sql += ",OrderTable.bookedDuration";
        sql += " FROM PatientLevel,OrderTable WHERE " +
          "OrderTable.PatParent=PatientLevel.PatID";
      }

      if ( where.length() > 0 )
        sql += where;

      // add the order by
      sql += " ORDER BY OrderTable.StuDat,OrderTable.StuTim";

      // percentThru moves from 1 to 90 once the statement has run. It is not updated per row.
      Statement stmt = con.createStatement();
      percentThru = 1;

      String field;

      if ( stmt.execute( sql ) ) {

        percentThru = 90;

        String listValue;

        ResultSet rs = stmt.getResultSet();
        while ( rs.next() ) {

          // Result columns are read by position, so this sequence must follow the SELECT list. The
          // record order differs in two places: postcode (6) and address (7) are swapped, and so
          // are target AE (12) and target name (13).
          listValue = ListFields.padField( rs.getString( 1 ), 32 );  // patient id
          listValue += ListFields.padField( NCaseUI.fromUnicode( rs.getString( 2 ) ), 30 ); // patient name

          field = rs.getString( 3 );  // date of birth
          // A date of birth stored as "0" is shown blank.
          if ( "0".equals( field ) )
            field = "";
          listValue += ListFields.padField( field, 10 );  // date of birth

          field = rs.getString( 4 );  // sex

          listValue += ListFields.padField( field, 10 );  // sex

          field = rs.getString( 5 );  // other Ids
          if ( field == null )
            field = "";
          int commaIndex = 0;

          // Only the text before the first comma of the other-IDs value is kept.
          if ( ( commaIndex = field.indexOf( "," ) ) >= 0 )          // only show the first id
            field = field.substring( 0, commaIndex );

          listValue += ListFields.padField( field, 24 );  // other Ids

          field = rs.getString( 6 );  // postcode
          if ( field == null )
            field = "";
          String addr = rs.getString( 7 );  // address
          if ( addr == null )
            addr = "";

          // check if address already contains the postcode
          if ( field.length() > 2 && !addr.endsWith( field ) ) {
            addr += "^" + field;
          }
          listValue += ListFields.padField( addr, 100 );

          listValue += ListFields.padField( field, 16 );  // postcode

          field = rs.getString( 8 );  // phones
          if ( field == null )
            field = "";

          listValue += ListFields.padField( field, 64 );

          field = rs.getString( 9 );  // other patient names
          listValue += ListFields.padField( NCaseUI.fromUnicode( field ), 32 );

          field = rs.getString( 10 );  // Accession Number
          listValue += ListFields.padField( field, 16 );

          field = rs.getString( 11 );  // proc code
          String procCode = field;
          listValue += ListFields.padField( field, 16 );

          // The Procedure column holds the name looked up from the procedure code, not a database
          // column.
          field = getNameOfProcedure( procCode );

          listValue += ListFields.padField( field, 32 );

          field = rs.getString( 12 );  // target ae
          // Despite its name, procName holds the TargetAE value. It is written to the Station AE
          // slot after the target name, to follow the record layout.
          String procName = field;


          field = rs.getString( 13 );  // target name

          listValue += ListFields.padField( field, 32 );
          listValue += ListFields.padField( procName, 16 );     // station AE
          listValue += ListFields.padField( rs.getString( 14 ), 14 ); // study date

          field = rs.getString( 15 );  // study time
          // A time that passes isNormalizedTime is left-padded with zeros to six digits before any
          // fractional part, which is then put back. For example, "93015.5" splits into "93015"
          // and ".5", is padded to "093015" and becomes "093015.5".
          if ( NCaseUI.isNormalizedTime( field ) ) {
            String millis = null;
            int dotPos = 0;
            if ( ( dotPos = field.indexOf( "." ) ) > 0 ) {
              millis = field.substring( dotPos );
              field = field.substring( 0, dotPos );
            }
            if ( field.length() < 6 )
              field = "000000".substring( 0, 6 - field.length() ) + field;

            if ( millis != null )
              field = field + millis;
          }

          listValue += ListFields.padField( field, 10 );

          field = rs.getString( 16 );  // site code
          // The Site column shows the location returned for the site code, not the code itself.
          listValue += ListFields.padField( getTargetLocation( field ), 32 );

          field = rs.getString( 17 );  // request date
          listValue += ListFields.padField( field, 14 );

          field = rs.getString( 18 );  // booked date
          listValue += ListFields.padField( field, 14 );

          field = rs.getString( 19 );  // referrer code
          String referrerCode = field;
          listValue += ListFields.padField( field, 16 );

          // The referrer's name is looked up from the referrer code read just before it.
          field = getReferrersName( referrerCode );    // referrers name
          listValue += ListFields.padField( field, 24 );

          field = rs.getString( 20 );  // status
          listValue += ListFields.padField( field, 24 );

          field = rs.getString( 21 );  // modalities
          listValue += ListFields.padField( field, 32 );

          field = rs.getString( 22 );  // study uid
          listValue += ListFields.padField( field, 64 );

          // The coding scheme has no source column, so 32 blank characters keep the following
          // columns at their offsets.
          field = "";   // coding scheme does not exist     
          listValue += ListFields.padField( field, 32 );

          field = rs.getString( 23 );  // study id
          listValue += ListFields.padField( field, 16 );

          field = rs.getString( 24 );  // source of referral
          listValue += ListFields.padField( field, 64 );

          field = rs.getString( 25 );  // study comments
          listValue += ListFields.padField( field, 128 );

          field = rs.getString( 26 );  // booking user
          listValue += ListFields.padField( field, 64 );

          field = rs.getString( 27 );  // confirming user
          listValue += ListFields.padField( field, 64 );

          if ( usesExamDuration() ) {
            // getInt returns 0 for SQL NULL as well as for zero. Both cases fall back to the
            // procedure's default duration, and any other value is formatted by
            // getFormattedDuration.
            int duration = rs.getInt( 28 );

            if ( duration == 0 ) {
              field = getProcedureDuration( procCode );
              listValue += ListFields.padField( field, 16 );
            } else {
              field = getFormattedDuration( duration );
              listValue += ListFields.padField( field, 16 );
            }
          } else {
            // Without booked durations, every row shows the duration given for its procedure code.
            field = getProcedureDuration( procCode );
            listValue += ListFields.padField( field, 16 );
          }

          addFixedElement( listValue );
        }
      }

    } catch ( Exception ex ) {
      // On failure, the connection is closed, the timing is recorded and updating is cleared
      // before the error is rethrown. The rethrown QueryException includes the SQL text built so
      // far, which is null if the failure came before the SELECT was built.
      try {
        con.close();
      } catch ( Exception ex2 ) {
      }
      lastQueryTook = ( System.currentTimeMillis() - then ) / 1000.0;
      setUpdating( false );
      throw new QueryException( "PJRisWorklist:sql (" + sql + ")", ex );
    }

    try {
      con.close();
    } catch ( Exception ex2 ) {
    }

    // The success path ends the same way as the failure path, with progress set to 100.
    percentThru = 100;
    lastQueryTook = ( System.currentTimeMillis() - then ) / 1000.0;
    setUpdating( false );

  }

  /**
   * The trimmed value is parsed as a long and printed back, so the date goes into the SQL unquoted
   * and as digits only. Leading zeros are dropped. Non-numeric text throws NumberFormatException,
   * which doQuery turns into a QueryException.
   */
  private static String dateLiteral( String value ) {
    return String.valueOf( Long.parseLong( value.trim() ) );
  }

  public Object clone() {
    // Hashtable.clone copies the table but not its keys or values. Changing which parameters the
    // clone holds leaves this list unchanged, and copyQueryDetails then fills in the remaining
    // query state.
    PJRisWorklist instance = new PJRisWorklist( getLastQuery(), ( Hashtable ) getParameters().clone() );
    copyQueryDetails( instance );
    return instance;
  }

}
