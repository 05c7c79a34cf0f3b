/*
 * Builds the query list model for a data source. It matches the source type case-insensitively
 * and, for some types, prefixes or markers in the query string. It then gives every model the
 * shared thumbnail and Maps image servers plus the source's name, login, charset, storage and
 * field settings. Helper lookups read configured service names from NCaseUI to return the PACS,
 * worklist and RIS connections, each with its own chain of fallbacks. Mail servers are held in
 * three static tables keyed by URL, so repeated lookups share one instance until clearServers
 * empties them.
 */
package ncase.query;

import java.util.Hashtable;
import java.util.Vector;

import ncase.dicom.DicomCacheService;
import ncase.tree.DefaultThumbnailServer;
import ncase.tree.QueryListModel;
import ncase.tree.RisListModel;
import ncase.util.DataSource;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/** 
 * QueryFactory creates the list models used by
 * the UI from data sources.
 *
 */
public class QueryFactory{

    // Query identifier for DataSource.type
    
    /** Query a Dicom service at patient level */
    public static String QUERY_DICOM 	= "Dicom";

    /** Query a Dicom service */
    public static String QUERY_DICOM_S = "Dicom_s";

    /** Query a Dicom modality worklist */
    public static String QUERY_DICOM_W = "Dicom_w";

    /** Query a Maps Server */
    public static String QUERY_MAPS     = "Maps";

    /**
     * Builds a DicomStudyRootList, the same model as QUERY_DICOM_S.
     */
    public static String QUERY_LOCAL     = "Local";

    /** A file model for a directory full of interfiles */
    public static String QUERY_INTERFILE     = "Interfile";

    /** Image databased in ADAC format */
    public static String QUERY_ADAC = "Adac";

    /** Image databased in Micas format */
    public static String QUERY_MICAS = "Micas";

    /** An SQL database */
    public static String QUERY_SQL = "SQL";

    /**
     * Builds an HL7PatientList from the whole query string.
     */
    public static String QUERY_HL7 = "HL7";

    /** ECAT images */
    public static String QUERY_ECAT     = "Ecat";

    /** RIS */
    public static String QUERY_RIS     = "Ris";
    /**
     * Needs the mail service to be enabled. The MailServer that is built is also stored in the
     * plain mail cache under its query string.
     */
    public static String QUERY_MAIL    = "Mail";
    public static String QUERY_SENT_MAIL    = "SentMail";

    /**
     * Builds an ImageFileList over the query string.
     */
    public static String QUERY_FILE = "File";
    
    /**
     * Plain mail servers by URL. createQuery also stores servers here, replacing any earlier entry
     * for the same query string.
     */
    private static final Hashtable<String, MailServer> mailServerCache = new Hashtable<String, MailServer>();
    /**
     * This table and the next hold sent-log and report-log servers by URL. Only getMailServer
     * fills them.
     */
    private static final Hashtable<String, MailServer> mailSendCache = new Hashtable<String, MailServer>();
    private static final Hashtable<String, MailServer> mailReportCache = new Hashtable<String, MailServer>();

// STATIC FACTORY ---------------------------------------

    public static QueryListModel createQuery(DataSource src) throws QueryException {
	// -1 leaves the Maps configuration timeout unset, since only positive values are applied.
	return createQuery(src, -1);
    }

    public static QueryListModel createQuery(DataSource src, int timeoutSec) throws QueryException {

	// check the cached maps server
	MapsImageServer ms = ImageServerFactory.getMapsServer();
	DefaultThumbnailServer cs = ImageServerFactory.getDefaultThumbnailServer();

	QueryListModel model = null;

	if(src.type.equalsIgnoreCase(QUERY_MAPS)){
	    if(MapsStudyList.isStudyList(src.queryString))
		model = new MapsStudyList(src.queryString);
	    else if(MapsFSList.isFSList(src.queryString)){
		// A '*' counts only when it is not the first character. "a*" gives index 1 and picks the
		// study list, while "*a" gives 0 and does not.
		if(src.queryString.indexOf("*") > 0)
		    model = new MapsFSStudyList(src.queryString);
		else
		    model = new MapsFSList(src.queryString);
	    } else {
		if(src.queryString.indexOf("*") > 0)
		    model = new MapsFSStudyList(src.queryString);
		else
		    model = new MapsDiscList(src.queryString);
	    }
	    // Only Maps models get the timeout, and only when it is positive.
	    if(timeoutSec > 0)
		((DefaultListModel)model).setConfigTimeout(timeoutSec);
	} else if(src.type.equalsIgnoreCase(QUERY_LOCAL)){
	    model = new DicomStudyRootList(src.queryString);
	} else if(src.type.equalsIgnoreCase(QUERY_ADAC)){
	    model = new AdacPatientList(src.queryString);
	} else if(src.type.equalsIgnoreCase(QUERY_INTERFILE)){
	    model = new InterfileList(src.queryString);
	} else if(src.type.equalsIgnoreCase(QUERY_ECAT)){
	    model = new EcatList(src.queryString);
	} else if(src.type.equalsIgnoreCase(QUERY_MICAS)){
	    model = new MicasList(src.queryString);
	} else if(src.type.equalsIgnoreCase(QUERY_MAIL)){
	    if(!NCaseUI.mailServiceEnabled())
		throw new QueryException("QueryFactory: No email service");
	    
	    model = new MailServer(src.queryString);
	    mailServerCache.put(src.queryString, (MailServer)model);
	} else if(src.type.equalsIgnoreCase(QUERY_FILE)){
	    model = new ImageFileList(src.queryString);
	} else if(src.type.equalsIgnoreCase(QUERY_RIS)){
		// The prefix is cut before the string is passed on: "cris:" is 5 characters and "pjris:"
		// is 6. HL7 models keep the whole string.
		if(src.queryString.startsWith("cris:")){
			model = new SQLCrisProcedureList(src.queryString.substring(5));
		}else if(src.queryString.startsWith("pjris:")){
			model = new PJRisClient(src.queryString.substring(6));
		}else if(src.queryString.startsWith("hl7:") || src.queryString.startsWith("shl7:")){
			model = new HL7PatientList(src.queryString);
		}else
			throw new QueryException("Unknown ris type:" + src.queryString, null);
	}else if(src.type.equalsIgnoreCase(QUERY_SQL)){
	        // The marker counts only after the first character. The whole string, marker included,
	        // goes to the CRIS list.
	        if(src.queryString.indexOf("ntdfs:")>0){
	                model = new SQLCrisProcedureList(src.queryString);
	        }else{
		   model = new SQLStudyRootList(src.queryString);
		}
	} else if(src.type.equalsIgnoreCase(QUERY_HL7)){
		model = new HL7PatientList(src.queryString);
	} else if(src.type.equalsIgnoreCase(QUERY_DICOM_S)){
	    model = new DicomStudyRootList(src.queryString);
	} else if(src.type.equalsIgnoreCase(QUERY_DICOM_W)){
		model = new DicomModalityWorklistModel(src.queryString);
	} else if(src.type.equalsIgnoreCase(QUERY_DICOM)){
	    model = new DicomPatientList(src.queryString);
	} else
	    throw new QueryException("Unknown query type:"+src.type, null);

	// Every branch that does not throw leaves model set, so these shared settings apply to all
	// types.
	model.setDataSource(src);
	model.setName(src.name);
	model.setProxy(src.isProxy);
	model.setServices(src.services);
	model.setThumbnailServer(cs);
	model.setImageServer(ms);
	model.setDefaultCharset(src.charset);
	model.setStorageURL(src.storeURL);
	model.setLogin(src.login);
	model.setConfigFile(src.configFile);
	String prefs;
	// Optional field layout for each source and level, looked up under a key such as
	// "Fields[Archive][" + level + "]" for a source named Archive.
	if((prefs = NCaseUI.getString("Fields["+src.name+"]["+model.getLevel()+"]")) != null)
	    model.setFieldPreferences(prefs);

	return model;
    }
    
    /** The pacs connection is the one used to store reports. This allows
     * the default destination to be defined
     */
    public static DicomStudyRootList getPacsConnection(){
		// Falls back in this order: the named DefaultPacsService if it builds a
		// DicomStudyRootList, then the Report.defaultDestination string as a study root query,
		// then a LocalDataBase unless DicomCache.show is false, and finally null.
		String defaultDS = NCaseUI.getString("DefaultPacsService");
		
		if(defaultDS != null){
			DataSource dataSrc = NCaseUI.getDataSourceNamed(defaultDS);
			if(dataSrc != null){
				try{
					QueryListModel model = QueryFactory.createQuery(dataSrc);
					if(model instanceof DicomStudyRootList)
						return (DicomStudyRootList)model;
					else
						NCaseUI.trace("QueryFactory", "getPacsConnection cant use "+defaultDS+" it is not a DICOM study root["+model+"]", 2);
				}catch(Exception e){
					NCaseUI.trace("QueryFactory", "getPacsConnection cant use "+defaultDS+" it does not make a DICOM study root:"+e, 2);
				}
				
			}
		}
		defaultDS = NCaseUI.getString("Report.defaultDestination");
		if(defaultDS != null)
			return new DicomStudyRootList(defaultDS);
	    if(NCaseUI.getBoolean("DicomCache.show",true)){
	    	return new LocalDataBase();
	    }
	    return null;
    } 
    
    public static DicomModalityWorklistModel getWorklistConnection(){
		// There is no further fallback here. A missing source, one that fails to build, or one
		// that is not a worklist gives null.
		String defaultDS = NCaseUI.getString("DefaultWLService");
		
		if(defaultDS != null){
			DataSource dataSrc = NCaseUI.getDataSourceNamed(defaultDS);
			if(dataSrc != null){
				try{
					QueryListModel model = QueryFactory.createQuery(dataSrc);
					if(model instanceof DicomModalityWorklistModel)
						return (DicomModalityWorklistModel)model;
					NCaseUI.trace("QueryFactory", "getWorklistConnection cant use "+defaultDS+" it is not a DICOM wl model["+model+"]", 2);
				}catch(Exception e){
					NCaseUI.trace("QueryFactory", "getWorklistConnection cant use "+defaultDS+" it does not make a DICOM wl:"+e, 2);
				}
				return null;
			}
		}
		return null;
    }
    
    public static RisListModel getRisConnection(){
	// RisService.db takes priority, and DicomService.db is read only as its default.
	String risDS = NCaseUI.getString("RisService.db",NCaseUI.getString("DicomService.db"));
	RisListModel model = null;
	if(risDS != null){
		if(risDS.startsWith("hl7:") || risDS.startsWith("shl7:"))
			model = new HL7PatientList(risDS);
		else{
			// Any other string is treated as a PJRisClient URL with an optional "pjris:" prefix
			// removed. It gets a user:password login built from the RIS settings or, failing
			// those, the storage settings.
			if(risDS.startsWith("pjris:"))
				risDS = risDS.substring(6);
			model = new PJRisClient(risDS);
			String login = NCaseUI.getString("RisService.user", NCaseUI.getString("DicomService.StorageUser","admin"));
			String pw = NCaseUI.getString("RisService.pw",NCaseUI.getString("DicomService.StoragePW","<password>"));
			model.setLogin(login+":"+pw);
		}
	    model.setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer());
	    
	    // For an embedded Derby database the schema version is checked once. A failure is only
	    // printed, and the model is still returned.
	    if(risDS.indexOf("jdbc:derby:")>=0){
	    	try{
	    	    DicomCacheService db  = new DicomCacheService(risDS); 
	    	    db.checkDBVersion();
	    	}catch(Exception e){
	    		System.out.println("QueryFactory check derby version:"+e);
	    	}
	    }
	    
	    return model;
	}
	// With nothing configured, the first RIS-type source whose query string contains "pjris" and
	// builds without error is used. Failures are traced and the scan continues.
	Vector strSrc = NCaseUI.getDataSources();
	for(int i = 0; i < strSrc.size(); i++){
	    DataSource src = (DataSource)strSrc.elementAt(i);
	    if(src.queryString != null && "RIS".equalsIgnoreCase(src.type)){
		if(src.queryString.indexOf("pjris")>=0){ 
		    try{
			return QueryFactory.getRisConnection(src);
		    }catch(Exception e){
    			NCaseUI.trace("QueryFactory", "getRisConnection using "+src.queryString+" caused Exception:"+e, 2);
		    }		    
		}
	    }
	}
	// Last resort when no source qualifies: a PJRisClient on a fixed local MySQL database.
	model = new PJRisClient("jdbc:mysql://127.0.0.1:3306/dicom");
	model.setLogin("admin:<password>");
	model.setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer());
	return model;
    }

    /** get the connection identified by the data source
     * @param src data source whose query string has the format "RISTYPE:[connection url]"
     * @return the ris
     * @exception QueryException thrown for bad connection strings
     *
     */
    public static RisListModel getRisConnection(DataSource src) throws QueryException{
	RisListModel model = null;
	try{
	    // The type is the text before the first ':'. With no ':' indexOf returns -1 and substring
	    // throws. The catch turns that, and the unknown-type exception too, into a bad-url
	    // QueryException.
	    String type = src.queryString.substring(0, src.queryString.indexOf(":"));
	    if("cris".equals(type)){
		model = new SQLCrisProcedureList(src.queryString.substring(5));
	    }
	    else if("pjris".equals(type)){
		    	model = new PJRisClient(src.queryString.substring(6));
	    	}
	    
	    else if("hl7".equals(type)){
	    		model = new HL7PatientList(src.queryString);
	    }
	    else
		throw new QueryException("QueryFactory: Unknown ris:"+src.queryString);
	}catch(Exception e){
	    throw new QueryException("QueryFactory: bad ris url:"+src.queryString);
	}

	// Unlike createQuery, only the thumbnail server, login, name, proxy and services are set here.
	model.setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer());
	model.setLogin(src.login);
	model.setName(src.name);
	model.setProxy(src.isProxy);
	model.setServices(src.services);
	return model;
    }

    public static MailServer getMailServer(String url)
	throws QueryException
    {
	// Looks up and caches a plain mail server, not a sent or report log.
	return getMailServer(url, false, false);
    }

    public static void clearServers(){
	mailSendCache.clear();
	mailReportCache.clear();
	mailServerCache.clear();
    }

    public static MailServer getMailServer(String url, boolean isSentLog, boolean isReportLog) 
	throws QueryException
    {
	// isSentLog is checked first, so when both flags are true the sent-log table is used for
	// lookup and storage. Both flags are still set on the new server.
	MailServer server = null;
	if(isSentLog)
	    server = mailSendCache.get(url);
	else if(isReportLog)
	    server = mailReportCache.get(url);
	else
	    server = mailServerCache.get(url);
	if(server == null){
	    try{
		server = new MailServer(url);
	    }catch(Exception e){
		// A construction failure is wrapped and nothing is cached, so the next call tries again.
		throw new QueryException("QueryFactory: No email service", e);
	    }
	    // Log servers get the thumbnail server, their flags and an initialized mail session before
	    // they are cached. Plain servers are cached as built.
	    if(isSentLog || isReportLog){
		server.setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer());
		server.setIsSentLog(isSentLog);
		server.setIsReportLog(isReportLog);
		server.initMailSession();
		if(isSentLog)
		    mailSendCache.put(url, server);
		else
		    mailReportCache.put(url, server);
	    }else
		mailServerCache.put(url, server);

	}
	return server;
    }

}
