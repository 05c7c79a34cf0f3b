package ncase.dicom;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import ncase.query.SQLListModel;
import ncase.query.SQLTableExistsException;
import ncase.util.DataFileListener;

/**
 * Dicom archive DB Service. Keeps local info on Archives based on the attributes recorded in the SQL db.
 *
 */
public class DicomCacheService extends DicomService implements FilenameFilter,DataFileListener
{
	protected SQLListModel sqlConnector;

	/** Retrieve full id of a series: description, series number and parent study uid.
	 * @param connection A valid db connection
	 * @param series_uid The textual uid of the series
	 * @param studyUid the uid of the study
	 * @param instanceUid the series instance uid looked up in the db
	 * @return description>+<series number>+<study uid, or null if not found
	 * @throw DicomException if the series has a different parent study.
	 */
	private String getSeriesIdentifier(Connection connection,String series_uid,String studyUid, String instanceUid) throws DicomException
	{
		// Any SQL failure is printed and yields null, so callers cannot tell "not found" from
		// "query failed".
		PreparedStatement stmt=null;
		String identifier=null;
		try {
			String qry =
				"SELECT SerNum,SerDes,StuParent from SeriesLevel WHERE SerInsUID=?";
			stmt =connection.prepareStatement(qry);
			stmt.setString(1,instanceUid);
			if (stmt.execute() ) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					// StuParent is trimmed before comparing, so trailing padding from char columns
					// does not cause a false mismatch; a null StuParent raises an exception that
					// the outer catch swallows, giving null.
					String s = rs.getString(3).trim();// this study_uid replaces that in series table!
					if (!s.equals(studyUid))
					{
						// The statement is closed here because the thrown DicomException is caught
						// by the catch below, logged, and the method then returns null rather than
						// propagating it.
						try { stmt.close(); } catch(Exception e) {}
						throw new DicomException("DicomCacheService:A series can only have one parent study uid["
										+instanceUid+" has "+s+" not "+studyUid);
					}
					String serNum=rs.getString(1).trim();
					s = rs.getString(2).trim();
					// A literal "null" description is stored for missing values and is shown as an
					// empty string, so an example result is ">+<3>+<1.2.3" for series 3 of study
					// 1.2.3.
					if ("null".equals(s))
						s="";
					// The ">+<" separator joins description, series number and study uid; callers
					// splitting this must use the same token.
					identifier = s+">+<"+serNum+">+<"+studyUid;
					rs.close();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		try { stmt.close(); } catch(Exception e) {} // no failure should lead to exception
		return identifier;
	}

	/** Retrieve the parent series of an image.
	 * @param connection A valid db connection
	 * @param sopInstanceUid the SOP instance uid looked up in the db
	 * @return the SerParent of that image, or null if not found
	 */
	private String getImageIdentifier(Connection connection,String seriesIdentifier,String studyUid,String seriesUid,String sopInstanceUid)
	{
		String imageIdentifier = null;
		PreparedStatement stmt=null;
		try {
			String qry =
				"SELECT SerParent from ImageLevel WHERE SopInsUID=?";
			stmt =connection.prepareStatement(qry);
			stmt.setString(1,sopInstanceUid);
			if (stmt.execute() )
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) { // found one
					// Only the first matching row is used; duplicate SopInsUID rows are ignored.
					imageIdentifier = rs.getString(1).trim();
				}
			}
		}catch (Exception e2) {e2.printStackTrace();}
		// stmt is null if prepareStatement failed; the close then throws and is swallowed.
		try { stmt.close(); } catch(Exception e) {} // no failure should lead to exception
		return imageIdentifier;
	}

	/** Not implemented; always reports failure.
	 */
	public boolean makeLocalDb()
	{
		System.out.println("DicomCacheService.makeLocalDb not implemented");
		return false;
	}

	// maintain required tables in DB
	public boolean checkDBVersion()
	{
		if (sqlConnector == null) return false;
		Statement stmt=null;
		Connection connection;
		boolean modified = false;
		try { connection =sqlConnector.openConnection();
		} catch (Exception e) {
			return false; // no db
		}

		// version 1.1
		boolean upgrade11=true;
		try {
			stmt =connection.createStatement();
			// The WHERE value matches no row; the query is run only to get result metadata so
			// findColumn can test for the Label column.
			if (stmt.execute("SELECT * from ImageLevel WHERE SerParent='NOSUCHID'")) {
				ResultSet rs = stmt.getResultSet();
				try{
					// findColumn throws when the column is absent, leaving upgrade11 true; it
					// never returns a negative index.
					if( rs.findColumn("Label") >= 0) upgrade11=false;
				}catch(Exception e){}
				try{
				rs.close();
				}catch(Exception e){}
			}
		}catch (Exception e) {
			System.out.println("DICOM Db update check(1.1):"+e);
			// If the probe query itself fails the table is taken as unusable and the upgrade is
			// skipped rather than attempted.
			upgrade11=false;
		}
		try{stmt.close();}catch(Exception e){}
		// Every column is added in its own statement so one failure, such as a column already
		// present, does not stop the rest.
		if (upgrade11) {
			System.out.println("DICOM Db update 1.1...");
			// could check if each exists but this way reruns ok (& checks all updated even if one column was present)
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE ImageLevel ADD (SliceLoc char(32))");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add SliceLoc:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE ImageLevel ADD (Frames int)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Frames:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE ImageLevel ADD (Label char(64))");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Label:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE SeriesLevel ADD (SerDat int)");
				// modified is set only when the ALTER succeeds, because the assignment follows
				// execute.
				modified=true;	
			}catch (Exception e) {
				System.out.println("DICOM Db Add SerDat:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE SeriesLevel ADD (SerTim int)");
				modified=true;	
			}catch (Exception e) {
				System.out.println("DICOM Db Add SerTim:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE StudyLevel ADD (proc char(64))");
				modified=true;	
			}catch (Exception e) {
				System.out.println("DICOM Db Add proc:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute(
				"ALTER TABLE PatientLevel ADD (OtherIDs varchar(255))");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add OtherIDs:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}
		// version 1.2
		boolean upgrade12=true;
		try {
			stmt =connection.createStatement();
			if (stmt.execute("SELECT * from SeriesLevel WHERE StuParent='NOSUCHID'")) {
				ResultSet rs = stmt.getResultSet();
				try{
					if( rs.findColumn("Modality") >= 0) upgrade12=false;
				}catch(Exception e){}
				try{
				rs.close();
				}catch(Exception e){}
			}
		}catch (Exception e) {
			System.out.println("DICOM Db update check(1.2):"+e);
			upgrade12=false;
		}
		try{stmt.close();}catch(Exception e){}
		if (upgrade12) {
			System.out.println("DICOM Db update 1.2...");
			// rename of series Mod field
			try {
				stmt =connection.createStatement();
				// The Mod rename must run before the StudyLevel Modality rename is relied on; the
				// probe checks SeriesLevel.Modality, which only the first rename creates.
				stmt.execute("ALTER TABLE SeriesLevel CHANGE Mod Modality char(16) NOT NULL");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change Mod->Modality:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			// rename of Modality to Modalities
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE StudyLevel CHANGE Modality Modalities varchar(255) NOT NULL");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change Modality->Modalities:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}

		// version 5.0
		boolean upgrade50=true;
		try {
			stmt =connection.createStatement();
			if (stmt.execute("SELECT * from PatientLevel WHERE PatID='NOSUCHID'")) {
				ResultSet rs = stmt.getResultSet();
				try{
					if( rs.findColumn("OtherNames") >= 0) upgrade50=false;
				}catch(Exception e){}
				try{
				rs.close();
				}catch(Exception e){}
			}
		}catch (Exception e) {
			System.out.println("DICOM Db update check(5.0):"+e);
			upgrade50=false;
		}
		try{stmt.close();}catch(Exception e){}
		if (upgrade50) {
			System.out.println("DICOM Db update 5.0...");
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Postcode char(16))");
				modified=true;
			}catch (Exception e) {
				// Duplicate-column errors are expected when some of these columns already exist,
				// so only other errors are printed.
				if (e.toString().indexOf("Duplicate column")<0)
					System.out.println("DICOM Db Add Postcode:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Phones char(64))");
				modified=true;
			}catch (Exception e) {
				if (e.toString().indexOf("Duplicate column")<0)
					System.out.println("DICOM Db Add Phones:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (PatAddr varchar(255))");
				modified=true;
			}catch (Exception e) {
				if (e.toString().indexOf("Duplicate column")<0)
					System.out.println("DICOM Db Add PatAddr:"+e);
			}
			try{stmt.close();}catch(Exception e){}

			try {
				stmt =connection.createStatement();
				// These columns are NOT NULL with no default, so the ALTER depends on the database
				// filling existing rows with an implicit default.
				stmt.execute("ALTER TABLE PatientLevel ADD (OtherNames char(64) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add OtherNames:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Pregnant char(3) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Pregnant:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Weight real not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Weight:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Height real not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Height:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Confidentiality char(16) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Confidentiality:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Allergies char(64) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Allergies:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Alerts char(64) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Alerts:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (State char(16) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add State:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD (Comments char(128) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Comments:"+e);
			}
			try{stmt.close();}catch(Exception e){}

			try {
				stmt =connection.createStatement();
				// Indexes are added after their columns; an index on a missing column fails and is
				// only logged.
				stmt.execute("ALTER TABLE PatientLevel ADD INDEX PL_OtherIDs_index (OtherIDs)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Index OtherIDs:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD INDEX PL_PatAddr_index (PatAddr)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Index PatAddr:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD INDEX PL_Phones_index (Phones)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Index Phones:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE PatientLevel ADD INDEX PL_Postcode_index (Postcode)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Index Postcode:"+e);
			}
			try{stmt.close();}catch(Exception e){}
			// and now same for study
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE StudyLevel ADD (Comments char(128) not null)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add Study Comments:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}

		// create RIS tables; existing ones are left as they are
		try{
			// The RIS tables are created before the 5.1 and later probes, which query OrderTable
			// and DiaryTable and would otherwise fail and skip those upgrades.
			sqlConnector.createTable(connection, "EntityTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"ExamTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"OrderTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"EventTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"OrgTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"ReferGroupTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"ReferTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		try{
			sqlConnector.createTable(connection,"DiaryTable",false);
		}catch(SQLTableExistsException e) {}
		catch(SQLException e){
			System.out.println("DICOM Db Add Ris tables:"+e);
		}
		// 5.1 new field OrderTable bookedDuration int
		boolean upgrade512=true;
		try {
			stmt =connection.createStatement();
			// PatParent is used only to get an empty result whose metadata shows whether
			// bookedDuration exists.
			if (stmt.execute("SELECT * from OrderTable WHERE PatParent='NOSUCHID'")) {
				ResultSet rs = stmt.getResultSet();
				try{
					if( rs.findColumn("bookedDuration") >= 0) upgrade512=false;
				}catch(Exception e){}
				try{
				rs.close();
				}catch(Exception e){}
			}
		}catch (Exception e) {
			System.out.println("DICOM Db update check(5.1):"+e);
			upgrade512=false;
		}
		try{stmt.close();}catch(Exception e){}
		if (upgrade512) {
			System.out.println("DICOM Db update 5.1...");
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE OrderTable ADD (bookedDuration int)");
				modified=true;	
			}catch (Exception e) {
				System.out.println("DICOM Db Add bookedDuration:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}

		// 5.1.5 rename DiaryTable User column to EventUser
		boolean upgrade515=true;
		try {
			stmt =connection.createStatement();
			if (stmt.execute("SELECT * from DiaryTable WHERE EventUID='NOSUCHID'")) {
				ResultSet rs = stmt.getResultSet();
				try{
					if( rs.findColumn("EventUser") >= 0) upgrade515=false;
				}catch(Exception e){}
				try{
				rs.close();
				}catch(Exception e){}
			}
		}catch (Exception e) {
			System.out.println("DICOM Db update check(5.1.5):"+e);
			upgrade515=false;
		}
		try{stmt.close();}catch(Exception e){}
		if (upgrade515) {
			System.out.println("DICOM Db update 5.1.5...");
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE DiaryTable CHANGE User EventUser varchar(64) NOT NULL");
				modified=true;	
			}catch (Exception e) {
				System.out.println("DICOM Db Change User->EventUser:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}

		// 5.2.2 add Ris table
		boolean upgrade522=true;
		try {
			stmt =connection.createStatement();
			// Unlike the column probes, this only checks that the query runs; any failure is taken
			// to mean RisTable is missing.
			stmt.execute("SELECT * from RisTable WHERE Token='0'");
			upgrade522=false;	// table exists
		}catch (Exception e) {
			// assume we've not got Ris table
		}
		try{stmt.close();}catch(Exception e){}
		// MySQL alters a column type with MODIFY and no keyword, other databases with ALTER ...
		// SET DATA TYPE; for example OrgTable.Name becomes "ALTER TABLE OrgTable MODIFY Name
		// VARCHAR(128)" on MySQL.
		String when="ALTER";
		String how=" SET DATA TYPE ";
		if (sqlConnector.isMysql()) {
			when="MODIFY";how="";
		}
		// The widening is tied to the RisTable probe, so it runs once, in the same pass that first
		// creates RisTable.
		if (upgrade522) {
			System.out.println("DICOM Db update 5.2.2...");
			// widen name, status and group fields of the RIS tables
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE OrgTable "+when+" Name "+how+"VARCHAR(128)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change OrgTable.Name->varchar(128):"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE ReferTable "+when+" Status "+how+"VARCHAR(16)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change ReferTable.Status->varchar(16):"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE ReferGroupTable "+when+" GroupName "+how+"VARCHAR(32)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change ReferGroupTable.GroupName->varchar(32):"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE ReferTable "+when+" GroupName "+how+"VARCHAR(32)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change ReferTable.GroupName->varchar(32):"+e);
			}
			try{stmt.close();}catch(Exception e){}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE OrgTable "+when+" GroupName "+how+"VARCHAR(32)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Change OrgTable.GroupName->varchar(32):"+e);
			}
			try{stmt.close();}catch(Exception e){}

			try{
				// RisTable is created last, so a run that fails before this point repeats the
				// widening on the next call.
				sqlConnector.createTable(connection,"RisTable",false);
				modified=true;
			}catch(SQLTableExistsException e) {}
			catch(SQLException e){
				System.out.println("DICOM Db Add RisTable:"+e);
			}
		}
		// 5.3.3 add ForwardTable & OrderTable.ExtRefNum field
		boolean upgrade533=true;
		try {
			stmt =connection.createStatement();
			// As with RisTable, any failure of this probe is treated as the table being absent,
			// which also triggers adding OrderTable.ExtRefNum.
			stmt.execute("SELECT * from ForwardTable WHERE JobUID='UNMATCHABLE'");
			upgrade533=false;
		}catch (Exception e) {
			//by default assume we've not got fwd table
		}
		try{stmt.close();}catch(Exception e){}
		if (upgrade533) {
			System.out.println("DICOM Db update 5.3.3...");
			try{
				sqlConnector.createTable(connection,"ForwardTable",false);
				modified=true;
			}catch(SQLTableExistsException e) {}
			catch(SQLException e){
				System.out.println("DICOM Db Add ForwardTable:"+e);
			}
			try {
				stmt =connection.createStatement();
				stmt.execute("ALTER TABLE OrderTable ADD ExtRefNum varchar(32)");
				modified=true;
			}catch (Exception e) {
				System.out.println("DICOM Db Add ExtRefNum:"+e);
			}
			try{stmt.close();}catch(Exception e){}
		}

		// The connection opened above is never closed in this method.
		return modified;
	}
}
