package ncase.query;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPListener;
import ncase.ftp.FTPTransferType;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.StringUtil;

/**
* This class extends DefaultListModel to 
* display and play files resolved by querying a remote JDBC compliant SQL Database.
* It implements methods to establish and release the
* connections and handle whatever functions are common for all the SQL queries
* 
* @see DefaultListModel
* @see MysqlSacrifice
*/
public class SQLListModel extends DefaultListModel implements ncase.ftp.FTPListener {
		
		
	/**
	* @serial int maxQueryResults Maximum results to return, 0 for no limit
	* @see #setMaxResults
	*/
	protected int maxQueryResults = 0;
	
	// progress state of the current ftp transfer

	private int ftpFiles = 0 ;
	private int ftpFileNum = 0 ;
	private int ftpSize = 0;
	private ProgressInfo ftpPi = null;

	// ==================================================================================================================
	// Class Variables and Constants
	// ==================================================================================================================
	

	/**
	* @serial fieldLookup
	*
	* Structure that caches which columns (fields) exist in a result set, to avoid asking the database again
	* Note we assume that once a column exists or not it cannot change
	*
	* @see #dbResultContainsField
	*/

	public static final Hashtable fieldLookup = new Hashtable ( ) ;
	
	/** * @serial createdDB - databases whose tables have already been created, dont do it again */
	private static Vector createdDB = new Vector ( );

	// ==================================================================================================================
	// Table Definitions
	// each column is name, type, optional null constraint and optional key
	// ==================================================================================================================

// ==================================================================================================================
// Patient Level Table
// ==================================================================================================================

/**
 * @serial patientLevel  Column (field) name, definitions and 2nd level indexes for the Patient Level Table
 */
public static final String patientLevel[][] = {
	{"PatNam","varchar(64)","not null"},
	{"PatID","varchar(64)","not null","PRIMARY KEY"},
	{"PatBirDat","int","not null"},
	{"PatBirTim","real"},
	{"PatSex","varchar(16)","not null"},
	{"NumPatRelStu","int","not null"},
	{"NumPatRelSer","int","not null"},
	{"NumPatRelIma","int","not null"},
	{"InsertDate","int","not null"},
	{"InsertTime","real","not null"},
	{"Owner","varchar(16)"},
	{"GroupName","varchar(16)"},
	{"Priv","varchar(9)"},
	{"OtherIDs","varchar(255)"},
	{"Postcode","varchar(16)"},
	{"Phones","varchar(64)"},
	{"PatAddr","varchar(255)"},
	{"OtherNames","varchar(64)","not null"},
	{"Pregnant","varchar(3)","not null"},
	{"Weight","real","not null"},
	{"Height","real","not null"},
	{"Confidentiality","varchar(16)","not null"},
	{"Allergies","varchar(64)","not null"},
	{"Alerts","varchar(64)","not null"},

	{"State","varchar(16)","not null"},

	{"Comments","varchar(128)","not null"}
	};
	public static final String patientLevelIndexes[][] = {
		{"PatID","UNIQUE"},
		{"PatNam","INDEX"},
		{"OtherIDs","INDEX"},
		{"PatAddr","INDEX"},
		{"Phones","INDEX"},
		{"Postcode","INDEX"}
	};

// ==================================================================================================================
// Network Entity Table
// ==================================================================================================================

	public static final String entityTable[][] = {
	{"EntityType","varchar(16)","not null"},
	{"EntityID","varchar(32)","not null","PRIMARY KEY"},	// the key
	{"Description","varchar(64)","not null"},
	{"Location","varchar(64)","not null"},
	{"Organization","varchar(64)","not null"},
	{"AETs","varchar(64)","not null"},
	{"Modalities","varchar(16)","not null"}
	};
	public static final String entityIndexes[][] = {
		{"EntityID","UNIQUE"}
	};

// ==================================================================================================================
// Procedures Available
// ==================================================================================================================
	public static final String examTable[][] = {
	{"ProcCode","varchar(16)","not null","PRIMARY KEY"},
	{"Description","varchar(64)","not null"},
	{"Modality","varchar(16)","not null"},
	{"BodyPart","varchar(40)","not null"},
	{"CodeScheme","varchar(32)"},
	{"CodeRevision","varchar(16)"},	// coding scheme revision
	{"ExpectedDuration","int","not null"}
	};
	public static final String examTableIndexes[][] = {
		{"ProcCode","UNIQUE"},
		{"Description","INDEX"},
		{"Modality","INDEX"},
		{"BodyPart","INDEX"},
	};
// ==================================================================================================================
// Study Level Table
// ==================================================================================================================

	public static final String studyLevel[][] = {
	{"StuDat","int","not null"},	// 0008,0020
	{"StuTim","real","not null"},	// 0008,0030
	{"AccNum","varchar(16)","not null"},	// 0008,0050
	{"StuID","varchar(16)","not null"},	// 0020,0010
	{"StuInsUID","varchar(64)","not null","PRIMARY KEY"},// 0020,000D
	{"RefPhyNam","varchar(64)","not null"},	// 0008,0090
	{"StuDes","varchar(64)"},

	{"PatAge","varchar(4)"},

	{"PatSiz","varchar(16)"},
	{"PatWei","varchar(16)"},
	
	{"NumStuRelSer","int","not null"},
	{"NumStuRelIma","int","not null"},
	
	{"InsertDate","int","not null"},
	{"InsertTime","real","not null"},
	{"Owner","varchar(16)"},
	{"GroupName","varchar(16)"},
	{"Priv","varchar(9)"},

	{"PatParent","varchar(64)","not null"}, // key to Patient Level table

	{"modalities","varchar(255)"},

	{"source","varchar(64)"},
	{"proc","varchar(64)"},

	{"Comments","varchar(128)","not null"}
	};
	public static final String studyLevelIndexes[][] = {
		{"StuInsUID","UNIQUE"},
		{"StuID","INDEX"},
		{"StuDat","INDEX"},
		{"AccNum","INDEX"},
		{"PatParent","INDEX"},
		{"modalities","INDEX"}
	};
// ==================================================================================================================
// Series Level Table
// ==================================================================================================================
public static final String seriesLevel[][] = {
	{"Modality","varchar(16)","not null"},
	{"SerNum","varchar(12)","not null"},
	{"SerInsUID","varchar(64)","not null","PRIMARY KEY"},	// 0020,000E
	{"ProNam","varchar(64)"},
	{"SerDes","varchar(64)"},
	{"BodParExa","varchar(16)"},	// 0018,0015
	{"ViePos","varchar(16)"},
	
	{"NumSerRelIma","int","not null"},
	
	{"InsertDate","int","not null"},
	{"InsertTime","real","not null"},
	{"Owner","varchar(16)"},
	{"GroupName","varchar(16)"},
	{"Priv","varchar(9)"},
	
	{"StuParent","varchar(64)","not null"}, // key to Study Level table

	{"SerDat","int"},
	{"SerTim","int"}
	};
	public static final String seriesLevelIndexes[][] = {
		{"SerInsUID","UNIQUE"},
		{"StuParent","INDEX"}
	};
// ==================================================================================================================
// Image Level Table
// ==================================================================================================================
public static final String imageLevel[][] = {
	{"ImaNum","varchar(12)","not null"},	// 0020,0013
	{"SOPInsUID","varchar(64)","not null","PRIMARY KEY"},	// 0008,0018
	{"SOPClaUID","varchar(64)","not null"},	// 0008,0016
	{"SamPerPix","int","not null"},
	{"PhoInt","varchar(16)","not null"},
	{"Row","int","not null"},
	{"Col","int","not null"},
	{"BitAll","int","not null"},
	{"BitSto","int","not null"},
	{"PixRep","int","not null"},
	{"PatOri","varchar(16)"},
	
	{"InsertDate","int","not null"},
	{"InsertTime","real","not null"},
	{"Owner","varchar(16)"},
	{"GroupName","varchar(16)"},
	{"Priv","varchar(9)"},

	{"SerParent","varchar(64)","not null"},
	{"SliceLoc","varchar(32)"},
	{"Frames","int"},

	{"Label","varchar(64)"}
	};
	public static final String imageLevelIndexes[][] = {
		{"SOPInsUID","UNIQUE"},
		{"SerParent","INDEX"}
	};
// ==================================================================================================================
// Locally held Files Table
// ==================================================================================================================

public static final String instanceTable[][] = {
	{"ImageUID","varchar(64)","not null","PRIMARY KEY"},	// link to images
	{"RespondingTitle","varchar(16)","not null"},
	{"Medium","varchar(32)"},
	{"Path","varchar(255)","not null"},	// local path
	{"Size","int","not null"},
	{"Transfer","varchar(64)","not null"}
	};
	public static final String instanceTableIndexes[][] = {
		{"ImageUID","UNIQUE"},
		{"RespondingTitle","INDEX"},
	};
// ==================================================================================================================
// Event Log Table
// ==================================================================================================================

public static final String eventTable[][] = {
	{"EventDat","int","not null"},
	{"EventTim","real","not null"},
	{"EventUID","varchar(64)","not null","PRIMARY KEY"},
	{"EventType","varchar(16)","not null"},
	{"EventDesc","varchar(128)","not null"},
	{"EventStatus","varchar(32)","not null"},
	{"EventUser","varchar(64)","not null"},
	{"EventSrc","varchar(64)","not null"},

	{"PatNam","varchar(64)","not null"},
	{"PatID","varchar(64)","not null"},
	{"PatBirDat","int","not null"},	// 0010,0030
	{"Institution","varchar(64)","not null"},
	{"AccNum","varchar(16)"},
	{"StuID","varchar(16)"},
	{"StuInsUID","varchar(64)"},
	{"SerInsUID","varchar(64)"},
	{"InstanceUID","varchar(64)"},
	{"InsertDate","int","not null"},
	{"InsertTime","real","not null"},
	{"Owner","varchar(16)"},
	{"GroupName","varchar(16)"},

	{"EventData","varchar(255)"}
	};
	public static final String eventTableIndexes[][] = {
		{"EventUID","UNIQUE"},
		{"EventDat","INDEX"},
		{"EventType","INDEX"}
	};
// ==================================================================================================================
// Order Table
// ==================================================================================================================

public static final String orderTable[][] = {
	{"StuDat","int","not null"},
	{"StuTim","real","not null"},
	{"AccNum","varchar(16)","not null"},
	{"StuID","varchar(16)","not null"},
	{"StuInsUID","varchar(64)","not null","PRIMARY KEY"},

	{"Referrer","varchar(16)","not null"},
	{"RefDat","int","not null"},
	{"Booker","varchar(64)","not null"},

	{"Checker","varchar(64)"},
	{"ChkDat","int","not null"},
	
	{"InsertDate","int","not null"},
	{"InsertTime","real","not null"},
	{"Owner","varchar(16)"},
	{"GroupName","varchar(16)"},
	{"Status","varchar(32)"},
	{"PatParent","varchar(64)","not null"}, // key to Patient Level table

	{"Modalities","varchar(32)"},

	{"Source","varchar(64)"},
	{"TargetAE","varchar(24)"},
	{"TargetName","varchar(24)"},

	{"ProcCode","varchar(64)"},

	{"SiteCode","varchar(16)"},
	{"Comments","varchar(128)","not null"},

	{"bookedDuration","int","not null"},
	{"ExtRefNum","varchar(32)"}
	};
	public static final String orderTableIndexes[][] = {
		{"StuInsUID","UNIQUE"},
		{"StuID","INDEX"},
		{"StuDat","INDEX"},
		{"ProcCode","INDEX"},
		{"Referrer","INDEX"},
		{"AccNum","INDEX"},
		{"PatParent","INDEX"},
		{"Modalities","INDEX"}
	};

// ==================================================================================================================
// Organisation List Table
// ==================================================================================================================

public static final String orgTable[][] = {
	{"Code","varchar(16)","not null","PRIMARY KEY"},
	{"Name","varchar(128)","not null"},
	{"Addr_01","varchar(35)","not null"},
	{"Addr_02","varchar(35)"},
	{"Addr_03","varchar(35)"},
	{"Addr_04","varchar(35)"},
	{"Addr_05","varchar(35)"},
	{"Postcode","varchar(16)","not null"},
	
	{"InsertDate","int","not null"},
	{"InsertTime","real","not null"},
	
	{"Owner","varchar(16)"},
	{"GroupName","varchar(32)"}
	};
	public static final String orgIndexes[][] = {
	{"Code","UNIQUE"},
	{"Name","INDEX"},
	{"Postcode","INDEX"}
	};

// ==================================================================================================================
// Referrer Group Table
// ==================================================================================================================

public static final String referrerGroupTable[][] = {
	{"Code","varchar(16)","not null","PRIMARY KEY"},
	{"Name","varchar(50)","not null"},
	{"Type","varchar(16)","not null"},
	{"Addr_01","varchar(35)","not null"},
	{"Addr_02","varchar(35)"},
	{"Addr_03","varchar(35)"},
	{"Addr_04","varchar(35)"},
	{"Addr_05","varchar(35)"},
	{"Postcode","varchar(16)","not null"},
	{"Phones","varchar(64)"},
	{"Status","varchar(8)","not null"},
	{"OrgParent","varchar(16)","not null"},
	{"InsertDate","int","not null"},
	{"InsertTime","real","not null"},
	{"Owner","varchar(16)"},
	{"GroupName","varchar(32)"}
	};
	public static final String referrerGroupIndexes[][] = {
	{"Code","UNIQUE"},
	{"Name","INDEX"},
	{"Status","INDEX"},
	{"Postcode","INDEX"}
	};
// ==================================================================================================================
// Referrer Table
// ==================================================================================================================
public static final String referrerTable[][] = {
	{"Code","varchar(16)","not null","PRIMARY KEY"},
	{"Name","varchar(50)","not null"},
	{"Type","varchar(16)","not null"},
	{"Addr_01","varchar(35)","not null"},
	{"Addr_02","varchar(35)"},
	{"Addr_03","varchar(35)"},
	{"Addr_04","varchar(35)"},
	{"Addr_05","varchar(35)"},
	{"Postcode","varchar(16)","not null"},
	{"Phones","varchar(64)"},
	{"Status","varchar(16)","not null"},
	{"GroupParent","varchar(16)"},
	{"OrgParent","varchar(16)"},
	{"InsertDate","int","not null"},
	{"InsertTime","real","not null"},
	{"Owner","varchar(16)"},
	{"GroupName","varchar(32)"}
	};
	public static final String referrerIndexes[][] = {
	{"Code","UNIQUE"},
	{"Name","INDEX"},
	{"Type","INDEX"},
	{"Status","INDEX"},
	{"Postcode","INDEX"}
	};
// ==================================================================================================================
// Diary Table
// ==================================================================================================================

public static final String diaryTable[][] = {
	{"StartDat","int","not null"},
	{"StartTim","real","not null"},

	{"LinkToAccNum","varchar(16)","not null"},
	{"EventType","varchar(32)","not null"},
	{"EventStyle","varchar(128)","not null"},
	{"EventRules","varchar(255)","not null"},
	{"EventUID","varchar(64)","not null","PRIMARY KEY"},

	{"EndDat","int","not null"},
	{"EventUser","varchar(64)","not null"},

	{"InsertDate","int","not null"},
	{"InsertTime","real","not null"},
	{"Owner","varchar(16)"},
	{"GroupName","varchar(16)"},

	{"Status","varchar(32)"},
	{"Source","varchar(64)"},
	{"Comments","varchar(255)","not null"},
	{"Duration","int","not null"}
	};
	public static final String diaryIndexes[][] = {
		{"EventUID","UNIQUE"},
		{"LinkToAccNum","INDEX"},
		{"StartDat","INDEX"},
		{"EndDat","INDEX"},
		{"EventType","INDEX"}
	};

public static final String risTable[][] = {
	{"Token","varchar(16)","not null"},
	{"id","int","not null","auto_increment PRIMARY KEY"}
	};
	
	// relation between a sop instance and a forwarding job
	public static final String forwardTable[][] = {
	{"JobUID","varchar(64)","not null","PRIMARY KEY"},
	{"JobClass","varchar(16)","not null"},
	{"JobStatus","varchar(32)","not null"},
	{"EventCount","int","not null"},
	{"StuUID","varchar(64)","not null"},
	{"SerUID","varchar(64)","not null"},
	{"SopUID","varchar(64)","not null"},
	
	{"InsertDate","int","not null"},
	{"InsertTime","real","not null"},
	{"SeqNum","int","not null"},
	{"Source","varchar(64)","not null"},	
	{"Destination","varchar(128)","not null"},
	{"SendDate","int","not null"},
	{"SendTime","real","not null"},
	{"AccNum","varchar(16)","not null"},

	{"OrderStatus","varchar(32)","not null"},

	{"SchedDate","int","not null"},
	{"SchedTime","real","not null"},
	{"SchedZ","varchar(32)","not null"},
	{"Path","varchar(255)","not null"},
	{"DoneDate","int","not null"},
	{"DoneTime","real","not null"}
	};
	public static final String forwardTableIndexes[][] = {
		{"JobUID","UNIQUE"},
		{"JobClass","INDEX"},
		{"JobStatus","INDEX"},
		{"StuUID","INDEX"},
		{"SerUID","INDEX"},
		{"SopUID","INDEX"},
		{"AccNum","INDEX"},
	};
	
// ==================================================================================================================
// Database Table Summary
// table name, index prefix, columns, indexes
// ==================================================================================================================
	public static final Object allTables[][] = {
		{"PatientLevel","PL",patientLevel,patientLevelIndexes},
		{"EntityTable","NT",entityTable,entityIndexes},
		{"ExamTable","ET",examTable,examTableIndexes},
		{"StudyLevel","SL",studyLevel,studyLevelIndexes},
		{"SeriesLevel","SL",seriesLevel,seriesLevelIndexes},
		{"ImageLevel","IL",imageLevel,imageLevelIndexes},

		{"InstanceTable","IT",instanceTable,instanceTableIndexes},
		{"OrderTable","OT",orderTable,orderTableIndexes},
		{"EventTable","EV",eventTable,eventTableIndexes},

		{"OrgTable","OG",orgTable,orgIndexes},
		{"ReferGroupTable","RG",referrerGroupTable,referrerGroupIndexes},
		{"ReferTable","RT",referrerTable,referrerIndexes},
		
		{"DiaryTable","DT",diaryTable,diaryIndexes},

		{"RisTable","XX",risTable,null},
		{"ForwardTable","FT",forwardTable,forwardTableIndexes}
	};
		
	/**
	* * @serial driversLoaded keep track across all threads of which query URLs have had their driver loaded
	*/

	private static final Hashtable driversLoaded = new Hashtable ( );

	// ==================================================================================================================
	// Methods
	// ==================================================================================================================

	/**
	* set up the object. Build is same as ListModel, properties may contain login user name / password
	*/
	public SQLListModel (String q, Hashtable p ) {
        this(q, p, false, null,null);
    }

	/**
	* set up the object - overloaded to add queueFlag
	*/
	public SQLListModel (String q, Hashtable p, boolean queueFlag ) {
        this(q, p, queueFlag, null,null);
    }

	/**
	* set up the object - overloaded to provide login/password
	*/
	public SQLListModel (String q, Hashtable p, boolean queueFlag, String login_user, String login_pswd ) {
		super(q, p);
		if (q == null)
			NCaseUI.trace("SQLListModel","init: null query",3);
		// A missing login or password is passed on as the text "null" inside "user:password".
		this.setLogin(login_user+":"+login_pswd);
	}

	private void initConnection ( ) {

		// check this driver hasn't been loaded yet
		if (driversLoaded.containsKey(lastQuery))
			return;
		driversLoaded.put(lastQuery,new Boolean(true));

		if (lastQuery.startsWith("jdbc:postgresql")) {
			try { Class.forName("org.postgresql.Driver"); }
			catch (Exception e) {
				NCaseUI.trace("SQLListModel","Missing Postgres JDBC driver",2);
				return;
			}
		} else if (lastQuery.startsWith("jdbc:mysql")) {
			try {
				// A MysqlSacrifice thread is started and given up to 250 ms before the MySQL
				// driver is loaded; errors from it are ignored.
				Thread thr = new MysqlSacrifice();
				thr.start();
				thr.join(250);
			} catch (Exception e) {}
			try { Class.forName("com.mysql.jdbc.Driver"); }
			catch (Exception e) {
				NCaseUI.trace("SQLListModel","Missing Mysql JDBC driver",2);
				return;
			}
		} else if (lastQuery.startsWith("jdbc:ntdfs")) {
			try { Class.forName("hss.ntdfs.Driver"); }
			catch (Exception e) {
				NCaseUI.trace("SQLListModel","Missing ntdfs JDBC driver",2);
				return;
			}
		} else if (lastQuery.startsWith("jdbc:derby")) {
			try { Class.forName("org.apache.derby.jdbc.EmbeddedDriver"); }
			catch (Exception e) {
				NCaseUI.trace("SQLListModel","Missing derby Embedded JDBC driver",2);
				return;
			}
		} else {
			NCaseUI.trace("SQLListModel","Missing JDBC driver for "+lastQuery,2);
			return;
		}

		NCaseUI.trace("SQLListModel","query is "+lastQuery,4);

		// makes the tables if the query asks for create=true
	Connection conn = null;
		// indexOf must be above 0, so an option string at the very start of the URL is not
		// honoured.
		if (lastQuery.indexOf("create=true") > 0) {
			boolean drop = (lastQuery.indexOf("drop=true") > 0);
			// strip off the options so it can be reused
			int semiIx = lastQuery.indexOf(";");
			if (semiIx > 0)
				lastQuery = lastQuery.substring(0,semiIx);

			// dont do every time!

			if (!createdDB.contains(lastQuery)) {
				createdDB.addElement(lastQuery.trim());

				// Only non-MySQL URLs get ";create=true" put back, which the embedded derby driver
				// needs to create the database when it connects.
				if (isMysql()) NCaseUI.trace("SQLListModel","Unsupported option:CREATE "+lastQuery,3);
				else lastQuery = lastQuery + ";create=true";

				try {
					conn = openConnection();
					if (conn==null) return;
					for (int i=0; i < allTables.length;i++) {
						Object thisObj[] = allTables[i];
						createTable(
							conn,drop,
							(String)thisObj[0],
							(String[][])thisObj[2],
							(String[][])thisObj[3],
							(String)thisObj[1]);
					}
		
				} catch (SQLTableExistsException sqte) {
					try { conn.close(); } catch (Exception e) {} // clean up
					return;
				} catch (Exception e) {
        	NCaseUI.trace("SQLListModel","init - create tables failed:"+e,2);
				}
			}
		}
		// conn is null when no tables were made; the guard absorbs the resulting exception.
		try { conn.close(); } catch (Exception e) {} // clean up
	}

	/**
	* allow results to be limited
	*/

	public void setMaxResults(int max) {
		// Zero or negative values both mean no limit.
		if (max > 0)
			maxQueryResults = max;
		else
			maxQueryResults = 0;
	}

// ------------------------------------------------------------------------------
// GetDataURLs
// ------------------------------------------------------------------------------
		/**
		 * Not supported for SQL queries.
		 * @param acc the index in a List Model
		 * @return always null
		 */

	public String[] getDataURLs (int acc) {
		return null;
	}


// ------------------------------------------------------------------------------
// getDataFile Done from derived classes
// ------------------------------------------------------------------------------
	/**
	* Not supported here, derived classes fetch the data.
	* @param acc the index in List Model.
	* @param pi synchronisation object can just be null
	* @return always null
	*/
	public DataFile getDataFile(int acc, ProgressInfo pi) {
		return null;
	}
	public DataFile[] getDataFiles(int acc, ProgressInfo pi) {
		return null;
	}
	protected DicomFile ftpGetSOP (String theRemoteSharedSubSOP, ProgressInfo pi) throws QueryException {
		String singlePayload[] = new String[1];
		singlePayload[0] = theRemoteSharedSubSOP;
		// A single path is sent through the batch method, so the same parsing, progress events and
		// exceptions apply.
		return ftpGetSOPs(singlePayload,pi)[0];
	}
	protected DicomFile[] ftpGetSOPs (String[] theRemoteSharedSubSOPs, ProgressInfo pi) throws QueryException {
		String thisQuery = "localhost";
		// the host is taken from the query URL
		try {
			String theQuery = getLastQuery();
			int startProto = theQuery.indexOf("://") + 3;
			int endProto = theQuery.indexOf("/",startProto);
			int doubleDot = theQuery.indexOf(":",startProto);
			if (doubleDot > 0 && doubleDot < endProto) endProto = doubleDot;
			thisQuery = theQuery.substring(startProto,endProto);
		} catch (Exception e) {
			NCaseUI.trace("SQLListModel","ftpGetSOP - no host",2);
			throw new QueryException("SQLListModel: no host",e);
		}
		FTPClient ftpClient = null;
		// The progress fields are instance state shared with ftpSoFar, so only one transfer per
		// model can report correctly at a time.
		ftpPi = pi;
		DicomFile[] df2 = new DicomFile[theRemoteSharedSubSOPs.length];
		ftpFiles = theRemoteSharedSubSOPs.length;

		String thisIP;
		try {
			thisIP = InetAddress.getLocalHost().toString();
			int slashAt = thisIP.indexOf("/");
			if (slashAt >= 0)
				thisIP = thisIP.substring(slashAt+1);
		} catch (Exception e) {
            thisIP = "localhost";
		}
		// Each file raises a start event at 0 percent; status 3 is raised on failure and 100 on a
		// successful load.
		for (int i = 0; i < ftpFiles ; i++) {
			ftpFileNum = i+1;
			informDataFileListeners (new DataFileEvent(this,pi,0,
					0,ftpFileNum,ftpFiles));
			String thisQuery2 = null; // the host to try
			// now inspect subsop and see whats there and decode it
			String rawSOP  = theRemoteSharedSubSOPs[i].trim();
			// A trailing "[dir/name]" part marks a file held on a known host; only then is
			// thisQuery2 set, so the local-file branch below can only be taken for such entries.
			int poc = rawSOP.lastIndexOf("[");
			if (poc > 0) {
				String psom = rawSOP.substring(poc+1,rawSOP.lastIndexOf("]")).trim();
				int seek = psom.lastIndexOf("/");
				// TODO we dont use the DIR bit yet
				String theShortName = null;
				String theLongDIR = null;
				if (seek >= 0) {
					theShortName = psom.substring(seek+1);
					theLongDIR = psom.substring(0,seek);
				} else {
					theShortName =  psom;
				}
				thisQuery2 = thisQuery;
				// The host is translated through the local NAT mapping only when it is not this
				// machine's own address, so a match with thisIP still selects the local-file
				// branch.
				if (!thisIP.equals(thisQuery2)) thisQuery2 = NCaseUI.getLocalNAT(thisQuery2);
				rawSOP = rawSOP.substring(0,poc).trim();
			}

			// The separator is whichever of "/" or "\\" occurs last, so Windows and Unix style
			// paths both split into file, scan directory and host directory.
			int lastSep = rawSOP.lastIndexOf("/");
			String sepChar = "/";
			if (rawSOP.lastIndexOf("\\") > lastSep) {
				sepChar = "\\";
			}

			// The path is assumed to have at least three levels; "a/host/scan/f.dcm" gives
			// fileName "f.dcm", scanDir "scan", hostDir "host" and localName "host/scan/f.dcm".
			// Shorter paths make substring throw before any transfer starts.
			String fileName = rawSOP.substring(rawSOP.lastIndexOf(sepChar)+1);
			String fileDir = rawSOP.substring(0,rawSOP.length()-(fileName.length()+1));
			String scanDir = fileDir.substring(fileDir.lastIndexOf(sepChar)+1);
			String netDir = fileDir.substring(0,fileDir.length()-(scanDir.length()+1));
			String hostDir = netDir.substring(netDir.lastIndexOf(sepChar)+1);
			String localName = hostDir+sepChar+scanDir+sepChar+fileName;

			if (thisQuery2 != null && thisQuery2.equals(thisIP)) { // local file
				try {
					df2[i] = new DicomFile(rawSOP);
				} catch (Exception e) {
					informDataFileListeners (new DataFileEvent(this,pi,0,
						3,ftpFileNum,ftpFiles));
					throw new QueryException("SQLListModel: ftpGetSOP - local",e);
				}
			} else {
				byte[] sop = null;
				if (thisQuery2==null) {
					thisQuery2 = thisQuery;
				}
				// One FTP session is opened on the first remote file and reused for the rest;
				// every host after the first in the same batch is ignored.
				if (ftpClient == null) {
					ftpClient = openFTP(thisQuery2);
				}
				try {
					String progBSubdir = "study"+sepChar+"dicom"+sepChar+localName;
					ftpSize = 0;
					boolean tryGetFullPath = true;
					try {
						String[] junks = null;
						try {
							// drop a drive letter and use forward slashes
							int colonAt = rawSOP.indexOf(":");
							if (colonAt > 0 && colonAt < 3)
								rawSOP = rawSOP.substring(colonAt+1).replace('\\','/');
							junks = ftpClient.dir(rawSOP,true);
						} catch (Exception e) { // fall back to the study directory layout
							tryGetFullPath = false;
							junks = ftpClient.dir(progBSubdir,true);
						}
						// the size is the last number in the first five columns of the listing
						int colCount = 0;
						int findIx = 0;
						while (colCount < 5) {
							int resPos = junks[0].indexOf(" ",findIx);
							if (resPos < 0)
								resPos = junks[0].length();

							try { ftpSize = Integer.parseInt(junks[0].substring(findIx,resPos)); }
							catch (Exception e) {}

							findIx = resPos;
							// Runs of spaces are skipped; reaching the end of the line throws,
							// which is caught below and leaves ftpSize as found so far.
							while (junks[0].charAt(findIx) == ' ')
								findIx++;
							colCount++;
						}
					} catch (Exception e) {} // the size is only used for progress
					sop = tryGetFullPath ? getSOP(ftpClient,rawSOP,this) : getSOP(ftpClient,progBSubdir,this);
				} catch (Exception e) {
					try {	ftpClient.quit(); } catch (Exception axon) {}
					NCaseUI.trace("SQLListModel","ftpGetSOP - FTP exception="+e,2);
					informDataFileListeners (new DataFileEvent(this,pi,0,
						3,ftpFileNum,ftpFiles));
					throw new QueryException("SQLListModel: ftGetSOP",e);
				}

				// A null download leaves df2[i] null without any error, so callers must allow null
				// entries in the returned array.
				if (sop != null) {
					try { // try to load it
						df2[i] = new DicomFile(sop);
						informDataFileListeners (new DataFileEvent(this,pi,100,
							0,ftpFileNum,ftpFiles));
					} catch (Exception e) {
						NCaseUI.trace("SQLListModel","new DicomFile() exception="+e,2);
						try { ftpClient.quit(); } catch (Exception axon) {}
						NCaseUI.trace("SQLListModel","FTP Quit=>" +thisQuery,4);
						informDataFileListeners (new DataFileEvent(this,pi,0,
							3,ftpFileNum,ftpFiles));
						throw new QueryException("SQLListModel: new DicomFile",e);
					}
				}
			}
		}
		NCaseUI.trace("SQLListModel","FTP Quit=>" + thisQuery,4);
		// The quit is wrapped because ftpClient is still null when every file was local.
		try { ftpClient.quit(); } catch (Exception axon) {}
		return df2;
	}
	protected byte[] getSOP(FTPClient ftpClient, String subPath, ncase.ftp.FTPListener monitor) throws IOException, FTPException {
		// Files ending in ".gz" are fetched with the last flag set and others with it clear, so
		// the name decides how the bytes are handled.
		if (subPath.endsWith(".gz")) return ftpClient.get(subPath,monitor,true);
		else return ftpClient.get(subPath,monitor,false);
	}
	protected FTPClient openFTP(String host) throws QueryException {
		FTPClient ftpClient = null;
		try {
			ftpClient = new FTPClient(host);
			ftpClient.setTimeout(getTimeoutInMillis());
			ftpClient.login(getLoginName(), getPassword());
			ftpClient.setType(FTPTransferType.BINARY);
		} catch (Exception e) {
			// The quit is guarded because construction may have failed and left ftpClient null.
			try {	ftpClient.quit(); } catch (Exception axon) {}
			throw new QueryException("SQLListModel.openFTP["+host+"]",e);
		}
		return ftpClient;
	}
	public void ftpSoFar (int sofar) {

		int perutt = 0;
		// Without a known size the progress assumes 262144 bytes, so 131072 bytes reads as 50
		// percent. The value is capped at 99 so only the completion event shows 100.
		if (ftpSize > 0) perutt = (sofar*100)/ftpSize;
		else perutt = (sofar*100)/262144;
		if (perutt >= 100) perutt = 99;
		informDataFileListeners (new DataFileEvent(this,ftpPi,perutt,0,ftpFileNum,ftpFiles));
	}

		/**
	* return whether a field name exists in a result - very useful for context sensitive drop down menu items
	* The Field Lookup is cached on first success
	*
	* @see #fieldLookup
	* @param query sql select statement, must include the field
	* @param field the field name to test
	*@return true is the field exists, false if we cant even connect
	*/
	protected boolean dbResultContainsField (
			String query, // must cover the field you are looking for
			String field) { // search on this field name

		// The cache key joins query and field with "+" and is static, so results are shared by
		// every model and never refreshed once stored.
		String forCache = query+"+"+field;
		if (fieldLookup.containsKey(forCache)) {// had the field been discovered before?
			return ((Boolean)fieldLookup.get(forCache)).booleanValue();
		} else if (lastQuery == null) {
			return false; // never tested
		} else {
			Connection conn = null;
			boolean has = false;
			try {
				conn = openConnection();
				if (conn==null) return false;
				Statement st = conn.createStatement();
				st.execute(query);
				ResultSet rs = st.getResultSet();
				try {
					// findColumn throws when the column is absent, which leaves has false.
					if (rs.findColumn(field) >= 0) has = true;
				} catch (Exception e) {}
				try { rs.close(); } catch (Exception e) {}
				try { st.close(); } catch (Exception stex) {}
			} catch (Exception e) {
				NCaseUI.trace("SQLListModel","dbResultContainsField["+field+"]: failed for "+lastQuery+" = "+e+" using query>"+query,2);
				try { conn.close(); } catch (Exception e2) {} // clean up
				// Connection or query failures return false without caching, so a later call tries
				// again.
				return false;
			}
			try { conn.close(); } catch (Exception e) {} // clean up
			fieldLookup.put(forCache,new Boolean(has));
			return has;
		}
	}
		/**
		* @return true if the current SQL variant can handle Unicode searches (anything but Mysql)
		*/
	public boolean dbIsUnicode() {
		return !(isMysql());
	}
		/**
		 * is the server we are querying Mysql? Sometimes needs to know to
		 * handle special stuff.
		 * 
		 * @return true if server is Mysql
		 */
	public boolean isMysql ( ) {
		return lastQuery.indexOf("jdbc:mysql:") >= 0;
	}
		/**
		 * is the server we are querying Mysql of at least a given version?
		 * 
		 * @param conn the connection to ask for the version
		 * @param versionCheck minimum version as major + minor/100
		 * @return true if server is Mysql and its version is at least versionCheck
		 */
	protected boolean isMysql (Connection conn, double versionCheck) {
		if (!isMysql()) return false;
		try {
			DatabaseMetaData mDB = conn.getMetaData();
			// Versions combine as major + minor/100, so 4.1 gives 4.01 and 5.0 gives 5.0; minor
			// numbers of 100 or more would overlap the next major.
			double versionNumber = mDB.getDatabaseMajorVersion() + mDB.getDatabaseMinorVersion()/100.0;
			if (versionNumber >= versionCheck) return true;
			else return false;
		} catch (Exception e) { // assume false on problems!!
		}
		return false;
	}
	/**
	* process a wildcard pattern (ie *'s are wildcards)
	* into a regular expression by replacing each * with .*
	*/
	protected String processRegexp (String phrase) {
		String search = "";
		int lastStar = 0;
		int star = 0;
		// Each "*" becomes ".*" and other characters, including regex metacharacters, pass through
		// unchanged; "ab*c" gives "ab.*c".
		while ((star = phrase.indexOf("*",lastStar)) >=0) {
			search = search + phrase.substring(lastStar,star)+".*";
			lastStar = star+1;
		}
		if (lastStar < phrase.length()) search = search + phrase.substring(lastStar);
		return search;
	}
	public void createTable (Connection conn, String tablename, boolean allowDrop) throws SQLException {
		int ti = 0;
		for (ti=0; ti < allTables.length;ti++) {
			Object thisObj[] = allTables[ti];
			// Names match without regard to case, and an unknown name ends in SQLException.
			if(tablename.equalsIgnoreCase((String)thisObj[0])) {		
				createTable(
					conn,allowDrop,
					(String)thisObj[0],
					(String[][])thisObj[2],
					(String[][])thisObj[3],
					(String)thisObj[1]
					);
				return;
			}
		}
		throw new SQLException("No Such Table="+tablename);
	}
		// allows null as an index list
	protected void createTable (
		Connection conn, boolean allowDrop,
		String tablename, String collist[][], String indexlist[][],
		String indexPrefix) throws SQLException {

		if (allowDrop) {
			try {
				Statement conn2 = conn.createStatement();
				conn2.execute("DROP TABLE "+tablename);
				System.out.println("SQLListModel "+tablename+" Dropped ok");
				try { conn2.close(); } catch (Exception e) {} // clean up
			} catch (SQLException e) {
				// a missing table is not an error
				if (e.toString().indexOf("does not exist") < 0) {
					NCaseUI.trace("SQLListModel","createTable DROP "+tablename+":"+e,2);
				}
			}
		}
		String createQuery = "CREATE TABLE "+tablename+" (";

		for (int fi=0; fi < collist.length; fi++) {
			String fieldDef[] = collist[fi];
			if (fi > 0) createQuery = createQuery+",";
			for (int fj=0; fj < fieldDef.length;fj++) {
				// the key column: Mysql only takes auto_increment here, keys are added as indexes below
				if (fj==3) {
					if (fieldDef[fj].startsWith("auto_increment")) {
						if (isMysql()) createQuery = createQuery+" "+fieldDef[fj];
						else createQuery = createQuery+" GENERATED ALWAYS AS IDENTITY (START WITH 1,INCREMENT BY 1)";

					} else if (!isMysql()) createQuery = createQuery+" "+fieldDef[fj];
				} else {
					if (fj > 0) createQuery = createQuery+" ";
					createQuery = createQuery + fieldDef[fj];
				}
			}
		}
		createQuery += ")";
		try {
			Statement conn1 = conn.createStatement();
			conn1.execute(createQuery);
			try { conn1.close(); } catch (Exception e) {} // clean up
		} catch (SQLException e) {
			// An "already exists" message is turned into SQLTableExistsException so the caller can
			// treat it as an existing schema rather than a failure.
			if (e.toString().indexOf("already exists") >= 0) throw new SQLTableExistsException(tablename);
			NCaseUI.trace("SQLListModel","createTable "+tablename+":"+e,2);
			throw e; // must stop
		}
		if (indexlist == null) return;
		for (int ii=0; ii < indexlist.length; ii++) {
			String thisIndex[] = indexlist[ii];
			String createUniqueQuery = null;

			if ("UNIQUE".equals(thisIndex[1])) {
				// Outside MySQL the UNIQUE entry is skipped because the inline PRIMARY KEY covers
				// that column.
				if (!isMysql()) continue; // already covered by the PRIMARY KEY
				createUniqueQuery =
					"ALTER TABLE "+tablename+" ADD UNIQUE "+
					 indexPrefix+"_"+thisIndex[0]+"_index"+
					 " ("+thisIndex[0]+")";
			} else {
				if (isMysql()) createUniqueQuery =
					"ALTER TABLE "+tablename+" ADD "+thisIndex[1]+" "+
					 indexPrefix+"_"+thisIndex[0]+"_index"+
					 " ("+thisIndex[0]+")";
				else createUniqueQuery =
					"CREATE "+thisIndex[1]+" "+
					indexPrefix+"_"+thisIndex[0]+"_index ON "+tablename+"("+thisIndex[0]+")";
			}

			try {
				Statement conn1 = conn.createStatement();
				conn1.execute(createUniqueQuery);
				try { conn1.close(); } catch (Exception e) {} // clean up
			} catch (SQLException e) {
				NCaseUI.trace("SQLListModel","createTable indexes for "+tablename+":"+e,2);
				throw e; // must stop
			}
		}
	}

	/**
	* open a connection to the database of the last query, loading the driver
	* and creating the tables first if needed
	* @return the connection, null for a non embedded derby URL
	* @exception SQLException if the server or initialisation fails
	* @see Connection
	* @see DriverManager
	* @see #createTable
	*/
	public Connection openConnection ( ) throws SQLException {

		initConnection();
		Connection conn = null;
		// The login timeout is set process wide through DriverManager and affects every other JDBC
		// connection as well.
		DriverManager.setLoginTimeout(180);
		try {

			// Network derby URLs return null, so callers must check for a null connection.
			if (lastQuery.startsWith("jdbc:derby://")) {
				NCaseUI.trace("SQLListModel","No support for non embedded derby URL:"+lastQuery,3);
				return conn;

			} else if (lastQuery.startsWith("jdbc:derby:")) {
				// Embedded derby connects without the login name and password.
				conn = DriverManager.getConnection(lastQuery);
			} else {
				conn = DriverManager.getConnection(lastQuery,getLoginName(),getPassword());
			}
		} catch (Exception e) {
			if (e instanceof SQLException) throw (SQLException)e;
			NCaseUI.trace("SQLListModel","openConnection: Unexpected Exception:"+e,2);
			throw new SQLException("Unexpected SQL Exception: "+e);
		}
		return conn;
	}


		/**
		* @return true if the StudyLevel table has a Modalities field
		*/
	public boolean usesModalities ( ) {
		// The NOSUCHID filter is meant to return no rows, so only the column metadata is read.
		return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID'","Modalities");
	}

		/**
		* @return true if the StudyLevel table has a modality field
		*/
	public boolean usesModality ( ) {
		return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID'","modality");
	}

		/**
		* @return true if the StudyLevel table has a procedure field
		*/
	public boolean usesProcedure ( ) {
		return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID'","proc");
	}

		/**
		* @return true if the PatientLevel table has an OtherIDs field
		*/

	public boolean usesOtherIDs ( ) {
		return dbResultContainsField("SELECT * from PatientLevel WHERE PatID='NOSUCHID'","OtherIDs");
	}

		/**
		* @return true if the PatientLevel table has a PatAddr field
		*/

	public boolean usesPatAddress ( ) {
		return dbResultContainsField("SELECT * from PatientLevel WHERE PatID='NOSUCHID'","PatAddr");
	}
	public boolean usesSeriesDate ( ) {
		return dbResultContainsField("SELECT * from SeriesLevel WHERE StuParent='NOSUCHID'","SerDat");
	}

	// replaces the backslash of each \\u escape with a % wildcard
	protected String makeUnicodeSearchString(String suitedForLatin1) {
		String search = "";
		int pos = 0;
		while ((pos = suitedForLatin1.indexOf("\\u")) >= 0) {
			if (pos > 0) search = search + suitedForLatin1.substring(0,pos);
			search += "%";
			suitedForLatin1 = suitedForLatin1.substring(pos+1);
		}
		search += suitedForLatin1;
		return search;
	}
	/**
	* return the Escape Char for apostrophes: apostrophe for derby, backslash otherwise
	* 
	*  @return escape character
	*/
	public String getApostropheEscapeChar ( ) {
		// Without a query the backslash is used, as for non-derby databases; derby doubles the
		// apostrophe instead.
		if (lastQuery == null) return "\\";
		else if (lastQuery.startsWith("jdbc:derby")) return "'";
		else return "\\";
	}
	public String getEscString(String unQuotedString) {
		return StringUtil.getEscString(unQuotedString,getApostropheEscapeChar());
	}
}
