/*
 * Lists DICOM-style studies from an SQL database as fixed-width text rows and lets them be
 * expanded, deleted or fetched. doQuery turns query parameters, keyed by tag strings, into a chain
 * of " AND" clauses on PatientLevel and StudyLevel. It runs one select and pads each result column
 * into a row whose character ranges match defaultFields, so initFields and doQuery must agree on
 * the column order. Expansion and getDataURLs build a SQLSeriesList narrowed to one study UID.
 * deleteEntry walks series, images and instance rows, removing each file locally or over FTP and
 * then removing its database rows.
 */
package ncase.query;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
 * QueryListModel to access study root SQL server.
 *
 *
 */
public class SQLStudyRootList extends SQLListModel
{
/**
 * Decided once, on the first doQuery, from usesModalities(); it picks which select is built and
 * whether the modality and source filters are applied.
 */
protected boolean useModalities;
/**
 * Decided alongside useModalities from usesProcedure(); together they fix how many columns the
 * explicit selects return and which row fields are filled.
 */
protected boolean useProcedure;
/**
 * Guards the one-time probe in doQuery, so later queries reuse the first answer for useModalities
 * and useProcedure.
 */
private boolean determinedFields;
/**
 * Parallel to defaultFields: the name at index i labels the character range at index i, and both
 * arrays hold 22 entries.
 */
public static String[] defaultFieldNames = {"Patient Name","Patient ID","Study ID","Modalities","Accession Number","Study Date","Sex","DOB","Source","AEs","Study UID","Procedure","Referrer","Study Description","Study Status","Study Time","Total Series","Total Images","Other Patient IDs","Insert Date","Insert Time","Patient Address"};
/**
 * Each entry is "start,end" over a row string, and each span equals the padField width doQuery
 * uses for that column. For example, 0,29 spans 30 characters for the name padded to 30, and
 * 558,757 spans 200 for the address. Changing a width here needs the matching padField call
 * changed, or every later column shifts.
 */
public static String[] defaultFields = {"0,29","30,61","62,81","82,113","114,133","134,143","144,147","148,158","159,208","209,248","249,348","349,368","369,398","399,462","463,478","479,490","491,496","497,502","503,534","535,545","546,557","558,757"};


	/**
	 * Passes null parameters to the superclass.
	 */
	public SQLStudyRootList(String file)
	{
		super(file,null);
	} 

	/**
	 * Same as the three-argument form with caching off.
	 */
	public SQLStudyRootList(String file,Hashtable params)
	{
		super(file,params,false);
	} 

	public SQLStudyRootList(String file,Hashtable params,boolean cache)
	{
		super(file,params,cache);
	} 

	public String getQueryProcess()
	{
		return("sql-study-root");
	}

	public int getLevel()
	{
		return(2);
	}

	public boolean isStudyList()
	{
		return(true);
	}

	public boolean isExpandable()
	{
		return(true);
	}

	/**
	 * The table must be installed first, because each following line looks a column up by name in
	 * fields. Each column's visibility then comes from a service option with the shown default.
	 * For example, Study UID stays hidden unless Show.studyuid is true, while Accession Number
	 * shows unless Show.accession is false.
	 */
	public void initFields()
	{
		initFields(defaultFields,defaultFieldNames);
		fields.setFieldVisible(fields.getFieldIndex("Study UID"),getServiceOptionBoolean("Show.studyuid",false));
		fields.setFieldVisible(fields.getFieldIndex("Accession Number"),getServiceOptionBoolean("Show.accession",true));
		fields.setFieldVisible(fields.getFieldIndex("Sex"),getServiceOptionBoolean("Query.sex",true));
		fields.setFieldVisible(fields.getFieldIndex("Modalities"),getServiceOptionBoolean("Query.modality",true));
		fields.setFieldVisible(fields.getFieldIndex("Source"),getServiceOptionBoolean("Query.source",false));
		fields.setFieldVisible(fields.getFieldIndex("Procedure"),getServiceOptionBoolean("Query.procedure",true));
		fields.setFieldVisible(fields.getFieldIndex("Referrer"),getServiceOptionBoolean("Query.referrer",true));
		fields.setFieldVisible(fields.getFieldIndex("Study Description"),getServiceOptionBoolean("Query.studydes",true));
		fields.setFieldVisible(fields.getFieldIndex("Study Status"),getServiceOptionBoolean("Query.studystate",false));
		fields.setFieldVisible(fields.getFieldIndex("Study Time"),getServiceOptionBoolean("Query.studytime",true));
		fields.setFieldVisible(fields.getFieldIndex("Other Patient IDs"),getServiceOptionBoolean("Query.otherids",true));
		fields.setFieldVisible(fields.getFieldIndex("Patient Address"),getServiceOptionBoolean("Query.pataddr",true));
	}

	/**
	 * Only PatientTreeNode parents expand. The node's text is used as the row entry, and the cast
	 * holds because getExpansionInstance here always builds a SQLSeriesList.
	 */
	public void expand(DefaultMutableTreeNode parent,int level)
	{
	PatientTreeNode patient;

		if (!(parent instanceof PatientTreeNode)) return;

		patient = (PatientTreeNode)parent; 
		expanding((SQLSeriesList) getExpansionInstance(patient.toString()),patient,level);
	}

	/**
	 * Copies the parameters so the child query does not alter this list's own. The row's Study UID
	 * is added under [0x0020][0x000d], the key doQuery reads into siu, and proxy, login, services
	 * and name are carried over. If the row has no Study UID, the copy goes out without that
	 * filter.
	 */
	public QueryListModel getExpansionInstance(String entry)
	{
	SQLSeriesList expansion;
	Hashtable params = getParamsCopy();
	String suid;
								
		suid = getFields().getFieldValue(entry,"Study UID");
		if (suid != null) params.put("[0x0020][0x000d]",suid);
		expansion = new SQLSeriesList(getLastQuery(),params);
		expansion.setProxy(getProxy());
		expansion.setLogin(login);
		expansion.setServices(services);
		expansion.setName(getName());
		return(expansion);
	}
	
	/**
	 * Returns early for anything but a PatientTreeNode and does nothing further in either case.
	 */
	public void nodeCreated(DefaultMutableTreeNode node)
	{
		if (!(node instanceof PatientTreeNode)) return;
	}

	/**
	 * The flag is ignored; the same three parameter keys are always returned.
	 */
	public String[] getParameterNames(boolean empty)
	{
		return(new String[]{"[0x0008][0x2111]","[0x0010][0x0020]","[0x0010][0x0010]"});
	}

	/**
	 * Depends only on the login name, compared case-insensitively to "admin"; the entry itself is
	 * not examined.
	 */
	public boolean isDeletable(String entry)
	{
		if ("admin".equalsIgnoreCase(getLoginName()))
			return(true);
		return(false);
	}

	/**
	 * Removes one study row by its Study UID under getLock(). For each series, every image goes
	 * through deleteSOP, then the series row is deleted and the last file directory seen is
	 * removed as a directory. After the StudyLevel row goes, the parent of that directory is
	 * removed too. A null connection returns quietly. Any failure closes the connection and is
	 * rethrown as a QueryException, leaving whatever rows were already deleted gone.
	 */
	public void deleteEntry(String entry) throws QueryException
	{
	PreparedStatement select;
	ResultSet rs;
	String studyUID;
	String patientID;
	String deletedPath;
	PreparedStatement sopSelect;
	ResultSet sopRS;
	String seriesUID;
	PreparedStatement delete;
	PreparedStatement sops;
	Connection con = null;

		studyUID = fields.getFieldValue(entry,"Study UID");
		patientID = fields.getFieldValue(entry,"Patient ID");
		deletedPath = null;
		// Holding the shared lock keeps a delete from interleaving with other work on the same
		// lock.
		synchronized(getLock()) {
			try {
				con = openConnection();
				if (con == null) return;

				select = con.prepareStatement("Select serinsuid FROM SeriesLevel where stuparent=?");
				select.setString(1,studyUID);
				if (select.execute()) {
					rs = select.getResultSet();
					while (rs.next()) {
						seriesUID = rs.getString("serinsuid");
						// A fresh statement per series selects that series' images; deleteSOP both
						// removes the file and returns its directory.
						sopSelect = con.prepareStatement("Select sopinsuid FROM ImageLevel where serparent=?");
						sopSelect.setString(1,seriesUID);
						if (sopSelect.execute()) {
							sopRS = sopSelect.getResultSet();
							while (sopRS.next())
								deletedPath = deleteSOP(con,sopRS.getString("sopinsuid"));
							sopRS.close();
							sopSelect.close();
						}
						delete = con.prepareStatement("Delete FROM SeriesLevel where serinsuid=?");
						delete.setString(1,seriesUID);
						delete.execute(); 
						delete.close();
						// deletedPath keeps the value from the last image processed, so the series
						// directory is removed only after all its images and the series row are
						// gone.
						if (deletedPath != null) ftpDeleteSOP(deletedPath,true); 
					}
					rs.close();
					select.close();
				} 
				delete = con.prepareStatement("Delete FROM StudyLevel where stuinsuid=?");
				delete.setString(1,studyUID);
				delete.execute(); 
				delete.close();
				// Strips the last path component but keeps any "[medium]" tag so ftpDeleteSOP
				// still routes to the right host. For example, "/data/ST1/SE1[disk2]" becomes
				// "/data/ST1" plus "[disk2]", giving "/data/ST1[disk2]". A bracket at index 0 is
				// not treated as a tag.
				if (deletedPath != null) { 
					String medium = "";
					int bracket = deletedPath.lastIndexOf("[");
					if (bracket > 0) {
						medium = deletedPath.substring(bracket);
						deletedPath = deletedPath.substring(0,bracket);
					}
					int index = deletedPath.lastIndexOf("/");
					String sep = "/";
					// Backslash is the separator only when it occurs after the last forward slash,
					// so Windows-style stored paths are split correctly.
					if (deletedPath.lastIndexOf("\\") > index) sep = "\\";
					deletedPath = deletedPath.substring(0,deletedPath.lastIndexOf(sep))+medium;
					ftpDeleteSOP(deletedPath,true); 
				}
				// Looks up the patient's remaining studies; the first row is read but nothing is
				// done with it.
				sops = con.prepareStatement("Select stuinsuid FROM StudyLevel where patparent=?");
				sops.setString(1,patientID);
				if (sops.execute()) {	
					rs = sops.getResultSet();
					if (rs.next()) {
					}
					rs.close();
					sops.close();
				}
			} 
			catch (Exception e) {
				// The connection is closed before rethrowing, since the normal close below is
				// skipped on this path.
				try {con.close();} catch (Exception c) {}
				throw(new QueryException("SQLStudyRootList delete Exception:"+e)); 
			} 
			try {con.close();} catch (Exception c) {}
		} 
	}

	/**
	 * Deletes a single file rather than a whole directory.
	 */
	private String ftpDeleteSOP(String entry) throws QueryException
	{
		return(ftpDeleteSOP(entry,false));
	}

	private String ftpDeleteSOP(String entry,boolean removeDir) throws QueryException
	{
	String path;
	int index,index2,index3;
	FTPClient client = null;
	String host = null;
	String dbHost = "localhost";
	String strDirectory;
	String ip,sip;
	String localhost;
	String destip;
	String candidate = entry;

		try {
			strDirectory = getLastQuery();
			index = strDirectory.indexOf("://")+3;
			index2 = strDirectory.indexOf("/",index);
			index3 = strDirectory.indexOf(":",index);
			if (index3 > 0 && index3 < index2) index2 = index3;
			dbHost = strDirectory.substring(index,index2);
		} 
		catch (Exception e) {
			NCaseUI.trace("SQLStudyRootList","ftpDeleteSOP - no host",2);
			throw(new QueryException("SQLStudyRootList.ftpDeleteSOP: no host",e));
		} 

		try {
			// InetAddress.toString() gives "name/address", so the text after "/" (the address) is
			// kept for comparison; any failure falls back to "localhost".
			sip = InetAddress.getLocalHost().toString();
			index = sip.indexOf("/");
			if (index >= 0){ 
				localhost = sip.substring(index+1);
			}
			else localhost = sip;
		}
		catch (Exception e) {
			localhost = "localhost";
		}

		// A trailing "[...]" tag names where the file lives. The part after its last "/" is
		// compared with the local address; a match means the file is local, otherwise getLocalNAT
		// maps it to a reachable host. The tag is then cut from the path.
		index = candidate.lastIndexOf("[");
		if (index > 0) {
			ip = candidate.substring(index+1,candidate.lastIndexOf("]")).trim();
			destip = ip.substring(ip.lastIndexOf("/")+1);
				if (localhost.equals(destip)) host = destip;
				else host = NCaseUI.getLocalNAT(destip);
			candidate = candidate.substring(0,index).trim();
		}

		// Splits the last three path parts into study, dir and file. For "/data/ST1/SE1/img.dcm"
		// this gives fileName "ST1/SE1/img.dcm", later used as the relative FTP fallback under
		// "study".
		index = candidate.lastIndexOf("/");
		String sep = "/";
		if (candidate.lastIndexOf("\\") > index) sep = "\\";
		String file = candidate.substring(candidate.lastIndexOf(sep)+1);
		path = candidate.substring(0,candidate.length()-(file.length()+1));
		String dir = path.substring(path.lastIndexOf(sep)+1);
		path = path.substring(0,path.length()-(dir.length()+1));
		String study = path.substring(path.lastIndexOf(sep)+1);
		String fileName = study+sep+dir+sep+file;
		String directory = null;

		// Deletes directly on disk when the tagged host is this machine, or when there is no tag
		// and the database host is literally "localhost". A file that is already absent counts as
		// success.
		if ((host != null && host.equals(localhost)) || ((host == null) && "localhost".equalsIgnoreCase(dbHost))) {
			// local
			try {
				File check1 = new File(candidate);
				directory = check1.getParent();
				if (check1.delete() || (!check1.exists())) return(directory);
				throw(new QueryException("SQLStudyRootList delete dcm failed:"+candidate));
			} 
			catch (Exception e) {
				throw(new QueryException("SQLStudyRootList: ftpDeleteSOP - local",e));
			}
		}
		else if (host == null) 
			host = dbHost;
		if (client == null) client = openFTP(host);
		try {
			directory = candidate.substring(0,candidate.lastIndexOf(sep));
			String filename = "study"+sep+fileName;
			int jumpBackOnFail = 1;

			// try the full path first, then the relative study path
			try {
				// A drive prefix such as "C:" (colon at index 1 or 2) is dropped and backslashes
				// become "/". For example, "C:\data\ST1" becomes "/data/ST1", the form an FTP path
				// is tried in.
				int s=candidate.indexOf(":");
				if ((s > 0) && (s < 3))
					candidate = candidate.substring(s+1).replace('\\','/');

				if (removeDir) {
					removeFTPDir(client,candidate);
				}
				else
					client.delete(candidate);
			}
			catch (Exception e) {
				// If the absolute path fails, the same item is retried as "study" plus the
				// relative study/dir/file path; a failure there goes to the outer handler.
				jumpBackOnFail = 0;
				if (removeDir) {
					removeFTPDir(client,filename);
				}
				else
					client.delete(filename);
			}
		}
		catch (Exception e) {
			try {client.quit();} catch (Exception c) {}
			// Server replies meaning the item is already gone ("No such file", "No files found")
			// are treated as success and still return the directory; any other FTP error is traced
			// and rethrown.
			if ((e.toString().indexOf("No such file") < 0) &&
				(e.toString().indexOf("No files found") < 0)) {
				NCaseUI.trace("SQLStudyRootList","ftpDeleteSOP - FTP exception="+e,2);
				throw(new QueryException("SQLStudyRootList: ftpDeleteSOP",e)); 
			}
			return(directory);
		}
		try {client.quit();} catch (Exception c) {}
		return(directory);
	}

	/**
	 * Deletes a remote directory depth-first: each listed name is deleted, and a name the server
	 * rejects with "Is a directory" is emptied recursively. Other per-entry delete errors are
	 * ignored. A failed listing is only traced, and the final rmdir still runs; its failure
	 * propagates to the caller.
	 */
	private void removeFTPDir(FTPClient client,String path) throws FTPException,IOException
	{
	String[] dirs=null;

		try {
			dirs = client.dir(path);
		}
		catch (Exception e) {
			if (e.toString().indexOf("No files found") < 0) 
				NCaseUI.trace("SQLStudyRootList","removeFTPDir - Could not stat dir<"+path+"> FTP exception="+e,2);
		}
		if (dirs != null) {
			for (int i=0;i<dirs.length;++i) {
				try {client.delete(dirs[i]);}
				catch (FTPException e) {
					if (e.toString().indexOf("Is a directory") >= 0) 
						removeFTPDir(client,dirs[i]);
				}
			}
		}
		client.rmdir(path);
	}

	/**
	 * Each matching instance file is deleted first, and then its rows in InstanceTable and
	 * ImageLevel. A non-empty medium is appended as "[medium]" so ftpDeleteSOP can find the host.
	 * Returns the directory of the last file, with its "[medium]" when there is one, or null when
	 * there was no row.
	 */
	private String deleteSOP(Connection con,String suid) throws QueryException
	{
	PreparedStatement stmt;
	ResultSet rs;
	String medium;
	String path=null;
	PreparedStatement sop;
	
		// Rows are deleted only after ftpDeleteSOP returns, so a failed file deletion leaves the
		// database rows in place and the QueryException ends deleteEntry.
		try {
			stmt = con.prepareStatement("Select medium,path FROM InstanceTable where imageUID=?");
			stmt.setString(1,suid);
			if (stmt.execute()) {
				rs = stmt.getResultSet();
				while (rs.next()) {
					medium = rs.getString("medium");
					path = rs.getString("path");
					if ((medium != null) && (medium.length() > 0))	
						{
						path = ftpDeleteSOP(path+"["+medium+"]");
						// The returned directory is tagged again with the medium so deleteEntry
						// can later remove it on the same host.
						if (path != null) path += "["+medium+"]";
						}
					else
						path = ftpDeleteSOP(path);
					sop = con.prepareStatement("Delete FROM InstanceTable where ImageUID=?");
					sop.setString(1,suid);
					sop.execute(); 
					sop.close();
					sop = con.prepareStatement("Delete FROM ImageLevel where sopinsuid=?");
					sop.setString(1,suid);
					sop.execute(); 
					sop.close();
				}
				rs.close();
				stmt.close();
			} 
			return(path); 
		}
		catch (Exception e) {
			throw(new QueryException("SQLStudyRootList.deleteSOP",e));
		}
	}

	/**
	 * Runs one study search and refills the list. Parameters are normalized to "" when absent,
	 * then each non-empty one appends a clause to restriction, one of four selects is chosen, and
	 * every result row is padded into the defaultFields layout. percentThru goes 0, 1, 90, 100,
	 * updating is on for the whole run, and lastQueryTook is in seconds.
	 */
	public void doQuery(String query) throws QueryException
	{
	long tookMsecs = System.currentTimeMillis();
	String name,addr,phones;
	String id,otherIDs;
	String sex,dob;
	String sd,modalities,source;
	String acc;
	String siu,sid;
	String labas;
	String owner;
	String groupname;
	String reftxr;
	String studes;
	String sas;
	String sql,restriction;
	Connection con = null;
	String insertDate;
	String stutim;
	boolean dateRanged;
	boolean useCase;

		// The field probe runs only on the first call and its result stays for the life of this
		// list.
		if (!determinedFields) {
			useModalities = usesModalities();
			useProcedure = usesProcedure();
			determinedFields = true;
		}
		// The list is emptied and progress reset before any parameter is read, so a failing query
		// leaves an empty list.
		percentThru = 0;
		setUpdating(true);
		removeAllElements();
		setQuery(query);
		id = getParameter("[0x0010][0x0020]");
		// A missing value, the literal text "null" or blanks all mean "no filter" and become "".
		// The date parameters below also treat a lone "-" that way.
		if ((id == null) || id.equals("null") || (id.trim().length() == 0)) id = "";
		otherIDs = getParameter("[0x0010][0x1000]");
		if ((otherIDs == null) || otherIDs.equals("null") || (otherIDs.trim().length() == 0)) otherIDs = "";
		name = getParameter("[0x0010][0x0010]");
		if ((name == null) || name.equals("null") || (name.trim().length() == 0)) name = "";
		addr = getParameter("[0x0010][0x1040]");
		if ((addr == null) || addr.equals("null") || (addr.trim().length() == 0)) addr = "";
		phones = getParameter("[0x0010][0x2154]");
		if ((phones == null) || phones.equals("null") || (phones.trim().length() == 0)) phones = "";
		dob = getParameter("[0x0010][0x0030]");
		if ((dob == null) || dob.equals("null") || dob.equals("-") || (dob.trim().length() == 0)) dob = "";
		sex = getParameter("[0x0010][0x0040]");
		if ((sex == null) || sex.equals("null") || (sex.trim().length() == 0)) sex = "";
		sd = getParameter("[0x0008][0x0020]");
		if ((sd == null) || sd.equals("null") || sd.equals("-") || (sd.trim().length() == 0)) sd = "";
		insertDate = getParameter("[0x0008][0x0012]");
		if ((insertDate == null) || insertDate.equals("null") || insertDate.equals("-") || (insertDate.trim().length() == 0)) insertDate = "";
		sid = getParameter("[0x0020][0x0010]");
		if ((sid == null) || sid.equals("null") || (sid.trim().length() == 0)) sid = "";
		acc = getParameter("[0x0008][0x0050]");
		if ((acc == null) || acc.equals("null") || (acc.trim().length() == 0)) acc = "";
		// The second modality key is used only when the first yields nothing.
		modalities = getParameter("[0x0008][0x0061]");
		if ((modalities == null) || modalities.equals("null") || (modalities.trim().length() == 0))
			modalities = getParameter("[0x0008][0x0060]");
		if ((modalities == null) || modalities.equals("null") || (modalities.trim().length() == 0)) 
			modalities = "";
		studes = getParameter("[0x0008][0x1030]");
		if ((studes == null) || studes.equals("null") || (studes.trim().length() == 0)) studes = "";
		sas = getParameter("[0x0032][0x000a]");
		if ((sas == null) || sas.equals("null") || (sas.trim().length() == 0)) sas = "";
		stutim = getParameter("[0x0008][0x0030]");
		if ((stutim == null) || stutim.equals("null") || (stutim.trim().length() == 0)) stutim = "";
		labas = getParameter("[0x0032][0x1060]");
		if ((labas == null) || labas.equals("null") || (labas.trim().length() == 0)) labas = "";
		reftxr = getParameter("[0x0008][0x0090]");
		if ((reftxr == null) || reftxr.equals("null") || (reftxr.trim().length() == 0)) reftxr = "";
		siu = getParameter("[0x0020][0x000d]");
		if ((siu == null) || siu.equals("null") || (siu.trim().length() == 0)) siu = "";
		source = getParameter("[0x0008][0x0080]");
		if ((source == null) || source.equals("null") || (source.trim().length() == 0)) source = "";
		// owner and groupname each try a second key when the first is empty.
		owner = getParameter("[0x0000][0x1030]");
		if ((owner == null) || owner.equals("null") || (owner.trim().length() == 0)) {
			owner = getParameter("[0x0040][0x0241]");
			if ((owner == null) || owner.equals("null") || (owner.trim().length() == 0)) owner = "";
		}
		groupname = getParameter("[0x0000][0x0600]");
		if ((groupname == null) || groupname.equals("null") || (groupname.trim().length() == 0)) {
			groupname = getParameter("[0x0008][0x0054]");
			if ((groupname == null) || groupname.equals("null") || (groupname.trim().length() == 0)) groupname = "";
		}

		try {
			con = openConnection();
			// With no connection the list is left empty and marked complete; no exception is
			// raised.
			if (con == null) { percentThru = 100; setUpdating(false); return; }
			Statement stmt = con.createStatement();
			percentThru = 1;
			// read columns by position when the select lists them explicitly
			boolean bindUse = false;

			// Every clause must begin with " AND" because the JOIN forms below turn the chain into
			// a WHERE by dropping its first four characters. For example, " AND
			// PatientLevel.PatID='7'" becomes " WHERE  PatientLevel.PatID='7'".
			restriction = "";
			// set when a closed date range is given
			dateRanged = false;
			// After escaping, a "*" in the value selects LIKE with "*" turned into "%"; otherwise
			// the match is exact. For example, "AB*" gives PatID LIKE 'AB%'.
			if (id.length() > 0) {
				if (id.indexOf("*") >= 0) {
					restriction += " AND PatientLevel.PatID LIKE '"+getEscString(id).replace('*','%')+"'";
				} else {
					restriction += " AND PatientLevel.PatID='"+getEscString(id)+"'";
				}
			}
			if (otherIDs.length() > 0) {
				if (otherIDs.indexOf("*") >= 0) {
					restriction += " AND PatientLevel.OtherIDs LIKE '"+getEscString(otherIDs).replace('*','%')+"'";
				} else {
					restriction += " AND PatientLevel.OtherIDs='"+getEscString(otherIDs)+"'";
				}
			}
			// Name, address and phones are always matched with LIKE on uppercased column and
			// value, so the match ignores case.
			if (name.length() > 0) 
				restriction += " AND UPPER( PatientLevel.PatNam ) LIKE '"+getEscString(name).replace('*','%').toUpperCase()+"'";
			if (addr.length() > 0) 
				restriction += " AND UPPER( PatientLevel.PatAddr ) LIKE '"+getEscString(addr).replace('*','%').toUpperCase()+"'";
			if (phones.length() > 0) 
				restriction += " AND UPPER( PatientLevel.Phones ) LIKE '"+getEscString(phones).replace('*','%').toUpperCase()+"'";
			if (sex.length() > 0) 
				restriction += " AND PatientLevel.PatSex='"+getEscString(sex).toUpperCase()+"'";

			// A single character is ignored. "-D" sets an upper bound, "D-" a lower bound, "D1-D2"
			// both, and "D" an exact match, each after getNormalizedDate. A bound enters the SQL
			// only if it parses as an int; otherwise it is traced and skipped. For example,
			// normalized "19500101-19601231" gives PatBirDat>=19500101 AND PatBirDat<=19601231.
			if (dob.length() > 1) {
			String dobn,dobn2;
			int index1;

				dobn = dobn2 = null;
				if ((index1 = dob.indexOf("-")) >= 0) {
					if (dob.startsWith("-")) { 	
						dobn = NCaseUI.getNormalizedDate(dob.substring(index1+1),null); 
						try {int i1=java.lang.Integer.parseInt(dobn);
							restriction += " AND PatientLevel.PatBirDat<="+dobn;
						}
						catch (Exception e) {
							NCaseUI.trace("SQLStudyList","doQuery: Invalid DOB="+dob+" Ignored",3);
						}
					}
					else if (dob.endsWith("-")) {
						dobn = NCaseUI.getNormalizedDate(dob.substring(0,index1),null); 
						try {int i1=java.lang.Integer.parseInt(dobn);
							restriction += " AND PatientLevel.PatBirDat>="+dobn;
						}
						catch (Exception e) {
							NCaseUI.trace("SQLStudyList","doQuery: Invalid DOB="+dob+" Ignored",3);
						}
					}
					else { 
						dobn = NCaseUI.getNormalizedDate(dob.substring(0,index1),null); 
						dobn2 = NCaseUI.getNormalizedDate(dob.substring(index1+1),null); 
						try {int i1=java.lang.Integer.parseInt(dobn);
							 i1=java.lang.Integer.parseInt(dobn2);
							restriction += " AND PatientLevel.PatBirDat>="+dobn+
										  " AND PatientLevel.PatBirDat<="+dobn2;
						}
						catch (Exception e) {
							NCaseUI.trace("SQLStudyList","doQuery: Invalid DOB="+dob+" Ignored",3);
						}
					}
				} else {
					dobn = NCaseUI.getNormalizedDate(dob,null);
					try {int i1=java.lang.Integer.parseInt(dobn);
						restriction += " AND PatientLevel.PatBirDat="+dobn;
					}
					catch (Exception e) {
						NCaseUI.trace("SQLStudyList","doQuery: Invalid DOB="+dob+" Ignored",3);
					}
				} 
			}

			if (acc.length() > 0) 
				restriction += " AND StudyLevel.accnum LIKE '"+getEscString(acc).replace('*','%')+"'";
			if (owner.length() > 0) 
				restriction += " AND StudyLevel.Owner LIKE '"+getEscString(owner).replace('*','%')+"'";
			// With "|", the alternatives are ORed inside one parenthesized AND clause, and a
			// leading "!" on an alternative negates it. For example, "A|!B*" gives AND
			// (StudyLevel.GroupName='A' OR StudyLevel.GroupName NOT LIKE 'B%'). A "|" at index 0
			// does not count, so such a value falls to the single-value branches.
			if (groupname.length() > 0) {
				if (groupname.indexOf("|") > 0) {
					StringTokenizer st = new StringTokenizer(groupname,"|");
					String gn;
					String query3 = restriction+" AND (";

					while (st.hasMoreTokens()) {
						gn = st.nextToken();
						if (gn.startsWith("!")) {
							gn = gn.substring(1);
							if (gn.indexOf("*") >= 0) 
								query3 += "StudyLevel.GroupName NOT LIKE '"+getEscString(gn).replace('*','%')+"'";
							else
								query3 += "StudyLevel.GroupName<>'"+getEscString(gn)+"'";
						} else {
							if (gn.indexOf("*") >= 0) 
								query3 += "StudyLevel.GroupName LIKE '"+getEscString(gn).replace('*','%')+"'";
							else
								query3 += "StudyLevel.GroupName='"+getEscString(gn)+"'";
						}
						if (st.hasMoreTokens()) query3 += " OR ";
					}
					restriction = query3+")";
				}
				else if (groupname.startsWith("!")) {
					groupname = groupname.substring(1);
					if (groupname.indexOf("*") >= 0) 
						restriction += " AND StudyLevel.GroupName NOT LIKE '"+getEscString(groupname).replace('*','%')+"'";
					else
						restriction += " AND StudyLevel.GroupName<>'"+getEscString(groupname)+"'";
				} else {
					if (groupname.indexOf("*") >= 0) 
						restriction += " AND StudyLevel.GroupName LIKE '"+getEscString(groupname).replace('*','%')+"'";
					else
						restriction += " AND StudyLevel.GroupName='"+getEscString(groupname)+"'";
				}
			}
			if (siu.length() > 0) 
				restriction += " AND StudyLevel.StuInsUID LIKE '"+getEscString(siu).replace('*','%')+"'";
			if (studes.length() > 0) 
				restriction += " AND StudyLevel.StuDes LIKE '"+getEscString(studes).replace('*','%')+"'";

			// A value containing "|" becomes a REGEXP built by processRegexp. A leading "!" gives
			// NOT LIKE, and anything else LIKE with "*" as "%".
			if (sas.length() > 0) {
				if (sas.indexOf("|") > 0) { 
					restriction += " AND StudyLevel.Priv REGEXP '"+processRegexp(getEscString(sas))+"'";
				}
				else if (sas.startsWith("!")) {
					sas = sas.substring(1);
					restriction += " AND StudyLevel.Priv NOT LIKE '"+getEscString(sas).replace('*','%')+"'";
				}
				else
					restriction += " AND StudyLevel.Priv LIKE '"+getEscString(sas).replace('*','%')+"'";
			}

			if (reftxr.length() > 0) {
				if (reftxr.indexOf("|") > 0) { 
					restriction += " AND StudyLevel.RefPhyNam REGEXP '"+processRegexp(getEscString(reftxr))+"'";
				} else 
					restriction += " AND StudyLevel.RefPhyNam LIKE '"+getEscString(reftxr).replace('*','%')+"'";
			}

			// Modality and source filters apply only when the database reports the modality
			// column. Each value is uppercased with the system locale first.
			if (useModalities) {
				if (modalities.length() > 0) {
					String mqr;
					modalities = getEscString(modalities).toUpperCase(NCaseUI.getSystemLocale()); 
					if (modalities.indexOf("|") > 0) {
						mqr = restriction + " AND (";
						StringTokenizer st = new StringTokenizer(modalities,"|");
						int tcount=0;
						String modality;
						while (st.hasMoreTokens()) {
							modality = st.nextToken();
							if (tcount++ > 0) mqr += " OR";
							if (modality.indexOf("*") >= 0) {
								mqr += " StudyLevel.Modalities LIKE '"+
												modality.replace('*','%')+"'";
							} else {
								// Modalities is matched as a comma-separated list: first item,
								// last item, middle item or the whole value. For example, "CT"
								// matches "CT,MR", "MR,CT", "MR,CT,US" and "CT" but not "CTA,MR".
								mqr += " (StudyLevel.Modalities LIKE '"+modality+",%'"+
									" OR StudyLevel.Modalities LIKE '%,"+modality+"'"+
									" OR "+"StudyLevel.Modalities LIKE '%,"+modality+",%'"+
									" OR "+"StudyLevel.Modalities='"+modality+"')";
							}
						}
						restriction = mqr+")";
					} else {
						if (modalities.indexOf("*") >= 0) {
							restriction += " AND StudyLevel.Modalities LIKE '"+
										   modalities.replace('*','%')+"'";
						} else {
							restriction += " AND (StudyLevel.Modalities LIKE '"+modalities+",%'"+
									" OR StudyLevel.Modalities LIKE '%,"+modalities+"'"+
									" OR "+"StudyLevel.Modalities LIKE '%,"+modalities+",%'"+
									" OR "+"StudyLevel.Modalities='"+modalities+"')";
						}
					}
				}
				// Source is matched anywhere in the column, since "%" wraps the value on both
				// sides.
				if (source.length() > 0) 
					restriction += " AND UPPER( StudyLevel.source ) LIKE '%"+getEscString(source).replace('*','%').toUpperCase()+"%'";
			}

			// The procedure filter is applied only when the procedure column is in use, and
			// matches the value anywhere in StudyLevel.proc.
			if (useProcedure) {
				if (labas.length() > 0)
					restriction += " AND StudyLevel.proc LIKE '%"+getEscString(labas).replace('*','%').toUpperCase()+"%'";
			}
			if (sid.length() > 0) {
				if (sid.indexOf("|") > 0) { 
					restriction += " AND StudyLevel.StuID REGEXP '"+processRegexp(getEscString(sid))+"'";
				} else 
					restriction += " AND StudyLevel.StuID LIKE '"+getEscString(sid).replace('*','%')+"'";
			}

			if (sd.length() > 0) {
				// A trailing "-" leaves StringTokenizer with a single token. The second nextToken
				// then throws and is silently ignored, which gives an open-ended range; a leading "-"
				// skips the lower bound. dateRanged is set only when both ends are present.
				if (sd.indexOf("-") >= 0) {
				// date range clause
				StringTokenizer st;
					st = new StringTokenizer(sd,"-");
				String sdn,sdn2;

					sdn = "";
					sdn2 = "";
					try {
						if (!sd.trim().startsWith("-"))
							sdn = NCaseUI.getNormalizedDate(st.nextToken(),null);
						sdn2 = st.nextToken();
						sdn2 = NCaseUI.getNormalizedDate(sdn2,null);
					}
					catch (Exception e) {
					}

					// sqlNumber writes the bound unquoted; a bound that is not a number throws
					// here and the whole query fails through the catch below.
					if (sdn.length() > 0)
						restriction += " AND StudyLevel.StuDat >="+sqlNumber(sdn);
					if (sdn2.length() > 0)
						restriction += " AND StudyLevel.StuDat <="+sqlNumber(sdn2);
					if ((sdn.length() > 0) && (sdn2.length() > 0)) dateRanged = true;

				} else { // simple match equals
					// The exact study date goes to sqlNumber as given, without getNormalizedDate.
					restriction += " AND StudyLevel.StuDat="+sqlNumber(sd);
				} 
			}

			// Each end of a time range is normalized and padded with zeros to six digits, so
			// "0930-1200" gives StuTim >=093000 AND StuTim <=120000. An end that normalizes to ""
			// adds no bound, and a value without "-" is matched exactly as given.
			if (stutim.length() > 0) {
				int index1;
				String startTime;
				String endTime;
				if ((index1 = stutim.indexOf("-")) >= 0) {
					startTime = NCaseUI.getNormalizedTime(stutim.substring(0,index1)); 
					if (startTime.length() > 0) {
						startTime = (startTime+"000000").substring(0,6);
						restriction += " AND StudyLevel.StuTim >="+sqlNumber(startTime);
					}
					endTime = NCaseUI.getNormalizedTime(stutim.substring(index1+1));
					if (endTime.length() > 0) {
						endTime = (endTime+"000000").substring(0,6);
						restriction += " AND StudyLevel.StuTim <="+sqlNumber(endTime);
					}
				} else { 
					restriction += " AND StudyLevel.StuTim="+sqlNumber(stutim);
				} 
			}

			// Parsed like the study date. A closed insert-date range also sets dateRanged.
			if (insertDate.length() > 0) {
				if (insertDate.indexOf("-") >= 0) {
				// date range clause 
				StringTokenizer st;
					st = new StringTokenizer(insertDate,"-");
				String insertDate2,insertDate3;

					insertDate2 = "";
					insertDate3 = "";
					try {
						if (!insertDate.trim().startsWith("-"))
							insertDate2 = NCaseUI.getNormalizedDate(st.nextToken(),null);
						insertDate3 = st.nextToken();
						insertDate3 = NCaseUI.getNormalizedDate(insertDate3,null);
					}
					catch (Exception e) {
					}

					if (insertDate2.length() > 0)
						restriction += " AND StudyLevel.InsertDate >="+sqlNumber(insertDate2);
					if (insertDate3.length() > 0)
						restriction += " AND StudyLevel.InsertDate <="+sqlNumber(insertDate3);
					if ((insertDate2.length() > 0) && (insertDate3.length() > 0)) dateRanged = true;

				} else {
					restriction += " AND StudyLevel.InsertDate="+sqlNumber(insertDate);
				} 
			}

			// UseAnsiSQL defaults to true on MySQL and selects a SELECT * form whose columns are
			// read by name. STRAIGHT_JOIN, used on MySQL 5.0+ with a closed date range, makes
			// MySQL join the tables in the order written, with StudyLevel first. The older MySQL
			// form already has a WHERE, so the " AND" chain is appended unchanged.
			useCase = NCaseUI.getBoolean("UseAnsiSQL",isMysql());
			if (useCase) {
				if (isMysql()) {
					if (NCaseUI.jvmIsAtLeast(1.4) && isMysql(con,5.0)) {
						if (dateRanged)
							sql = "Select STRAIGHT_JOIN * FROM StudyLevel JOIN PatientLevel ON StudyLevel.PatParent=PatientLevel.PatID";
						else
							sql = "Select * FROM StudyLevel JOIN PatientLevel ON StudyLevel.PatParent=PatientLevel.PatID";
						if (restriction.length() > 0) restriction = " WHERE "+restriction.substring(4); 

					} else {
						sql = "Select * FROM PatientLevel,StudyLevel WHERE StudyLevel.PatParent=PatientLevel.PatID";
					}
				} else {
					sql = "Select * FROM StudyLevel JOIN PatientLevel ON StudyLevel.PatParent=PatientLevel.PatID";
					if (restriction.length() > 0) restriction = " WHERE "+restriction.substring(4); 
				}
			}
			else if (useProcedure && useModalities) {
				bindUse = true;
				sql = "Select PatientLevel.PatNam,PatientLevel.PatID,StudyLevel.StuID,StudyLevel.AccNum,StudyLevel.StuDat,PatientLevel.PatSex,PatientLevel.PatBirDat,StudyLevel.GroupName,StudyLevel.Owner,StudyLevel.StuInsUID,StudyLevel.RefPhyNam,StudyLevel.StuDes,StudyLevel.Priv,StudyLevel.StuTim,StudyLevel.NumStuRelSer,StudyLevel.NumStuRelIma,StudyLevel.source,StudyLevel.Modalities,StudyLevel.proc,PatientLevel.OtherIDs,StudyLevel.InsertDate,StudyLevel.InsertTime,PatientLevel.PatAddr FROM PatientLevel,StudyLevel WHERE StudyLevel.PatParent=PatientLevel.PatID";
			}
			else if (useModalities) {
				/** modalities only **/
				bindUse = true;
				sql = "Select PatientLevel.PatNam,PatientLevel.PatID,StudyLevel.StuID,StudyLevel.AccNum,StudyLevel.StuDat,PatientLevel.PatSex,PatientLevel.PatBirDat,StudyLevel.GroupName,StudyLevel.Owner,StudyLevel.StuInsUID,StudyLevel.RefPhyNam,StudyLevel.StuDes,StudyLevel.Priv,StudyLevel.StuTim,StudyLevel.NumStuRelSer,StudyLevel.NumStuRelIma,StudyLevel.source,StudyLevel.Modalities FROM PatientLevel,StudyLevel WHERE StudyLevel.PatParent=PatientLevel.PatID";
			}
			else {
				bindUse = true;
				sql = "Select PatientLevel.PatNam,PatientLevel.PatID,StudyLevel.StuID,StudyLevel.AccNum,StudyLevel.StuDat,PatientLevel.PatSex,PatientLevel.PatBirDat,StudyLevel.GroupName,StudyLevel.Owner,StudyLevel.StuInsUid,StudyLevel.RefPhyNam,StudyLevel.StuDes,StudyLevel.Priv,StudyLevel.StuTim,StudyLevel.NumStuRelSer,StudyLevel.NumStuRelIma FROM PatientLevel,StudyLevel WHERE StudyLevel.PatParent=PatientLevel.PatID";
			}

			if (restriction.length() > 0)
				sql += restriction;

			// The fetch size is only a hint to the driver; the row cap itself is enforced at the
			// end of the loop.
			if (maxQueryResults > 0)
				stmt.setFetchSize(maxQueryResults);

			if (verbose || NCaseUI.getBoolean("SQLDebug")) 
				NCaseUI.trace("SQLStudyRootList","sql<"+bindUse+">="+sql,99);
			if (stmt.execute(sql)) {
			ResultSet rs;
			String row;
			int rowCount=0;
				
				percentThru = 90;	
				rs = stmt.getResultSet();
				rs.getMetaData().getColumnCount();
				while (rs.next()) {
					++rowCount;
					name = bindUse ? rs.getString(1) : rs.getString("PatientLevel.PatNam");
					name = NCaseUI.fromUnicode(name);
					// The row is built in defaultFields order, and each padField width equals that
					// column's span, so name, patient ID and study ID fill offsets 0 to 81.
					row = bindUse ?
						 ListFields.padField(name,30)+
						 ListFields.padField(rs.getString(2),32)+
						 ListFields.padField(rs.getString(3),20) :
						 ListFields.padField(name,30)+
						 ListFields.padField(rs.getString("PatientLevel.PatID"),32)+
						 ListFields.padField(rs.getString("StudyLevel.StuID"),20);
					// Column 18 exists only in the modality selects, so otherwise 32 blanks keep
					// later offsets in place.
					if (useModalities) {
						row +=  bindUse ?
								ListFields.padField(rs.getString(18),32) :
								ListFields.padField(rs.getString("StudyLevel.Modalities"),32);
					} else {
						row += ListFields.padField(null,32);
					}
					// Source is column 17 in both modality selects; the SELECT * form reads it by
					// name, which also happens when only the procedure column is in use. Otherwise
					// 50 blanks hold its place.
					if (useModalities || (useProcedure && !bindUse)) {
						row += bindUse ?
							   ListFields.padField(rs.getString(4),20)+
							   ListFields.padField(rs.getString(5),10)+
							   ListFields.padField(rs.getString(6),4)+
							   ListFields.padField(rs.getString(7),11)+
							   ListFields.padField(rs.getString(17),50) :
							   ListFields.padField(rs.getString("StudyLevel.accnum"),20)+
							   ListFields.padField(rs.getString("StudyLevel.studat"),10)+
							   ListFields.padField(rs.getString("PatientLevel.patsex"),4)+
							   ListFields.padField(rs.getString("PatientLevel.patbirdat"),11)+
							   ListFields.padField(rs.getString("StudyLevel.source"),50);
					} else {
						row += bindUse ?
							   ListFields.padField(rs.getString(4),20)+
							   ListFields.padField(rs.getString(5),10)+
							   ListFields.padField(rs.getString(6),4)+
							   ListFields.padField(rs.getString(7),11)+
							   ListFields.padField(null,50) :
							   ListFields.padField(rs.getString("StudyLevel.accnum"),20)+
							   ListFields.padField(rs.getString("StudyLevel.studat"),10)+
							   ListFields.padField(rs.getString("PatientLevel.patsex"),4)+
							   ListFields.padField(rs.getString("PatientLevel.patbirdat"),11)+
							   ListFields.padField(null,50);
					}
					// The AEs field joins group name and owner with "/"; a null value is
					// concatenated as the text "null".
					row +=  bindUse ?
							ListFields.padField(rs.getString(8)+"/"+rs.getString(9),40) :
							ListFields.padField(rs.getString("StudyLevel.groupname")+"/"+
												rs.getString("StudyLevel.owner"),40);
					row +=  bindUse ?
							ListFields.padField(rs.getString(10),100) :
							ListFields.padField(rs.getString("StudyLevel.stuinsuid"),100);

					// The procedure is column 19 only in the select that includes both flags; in
					// the SELECT * form it is read by name whenever the procedure column is in
					// use.
					if (useProcedure && (useModalities || !bindUse)) {
					String ascii;
						if (bindUse) {
							ascii = NCaseUI.fromUnicode(rs.getString(19));
							row += ListFields.padField(ascii,20);
						} else {
							ascii = NCaseUI.fromUnicode(rs.getString("StudyLevel.proc"));
							row += ListFields.padField(ascii,20);
						}
					} else {
						row += ListFields.padField(null,20);
					}

					// getInt yields 0 for a SQL NULL series or image count, and getDecimalTime
					// yields "" for a blank or out-of-range time.
					row +=  bindUse ?
							ListFields.padField(rs.getString(11),30)+
							ListFields.padField(NCaseUI.fromUnicode(rs.getString(12)),64)+
							ListFields.padField(rs.getString(13),16)+
							ListFields.padField(getDecimalTime(rs.getString(14)),12)+
							ListFields.padField(""+rs.getInt(15),6)+
							ListFields.padField(""+rs.getInt(16),6) :
							ListFields.padField(rs.getString("StudyLevel.refphynam"),30)+
							ListFields.padField(NCaseUI.fromUnicode(rs.getString("StudyLevel.studes")),64)+
							ListFields.padField(rs.getString("StudyLevel.priv"),16)+
							ListFields.padField(getDecimalTime(rs.getString("StudyLevel.stutim")),12)+
							ListFields.padField(""+rs.getInt("StudyLevel.numsturelser"),6)+
							ListFields.padField(""+rs.getInt("StudyLevel.numsturelima"),6);

					// The last four fields are added only when both flags hold; otherwise the row
					// ends at offset 502, after Total Images.
					if (useProcedure && useModalities) 
						row = bindUse ?
							row+ListFields.padField(rs.getString(20),32)+
							    ListFields.padField(rs.getString(21),11)+
							    ListFields.padField(getDecimalTime(rs.getString(22)),12)+
							    ListFields.padField(rs.getString(23),200) :
							row+ListFields.padField(rs.getString("PatientLevel.OtherIDs"),32)+
							    ListFields.padField(rs.getString("StudyLevel.InsertDate"),11)+
							    ListFields.padField(getDecimalTime(rs.getString("StudyLevel.InsertTime")),12)+
							    ListFields.padField(rs.getString("PatientLevel.PatAddr"),200);
					addFixedElement(row);
					// A positive maxQueryResults stops reading after that many rows; zero or less
					// reads every row.
					if ((maxQueryResults > 0) && (rowCount >= maxQueryResults)) break;
				} // while next 

				try {rs.close();} catch (Exception c) {}
				try {stmt.close();} catch (Exception c) {}
			}
		} 
		catch (Exception e) {
			// On failure progress is not set to 100, the connection is closed, and the error is
			// rethrown with the last query and login name.
			setUpdating(false);
			lastQueryTook = (System.currentTimeMillis()-tookMsecs)/1000.0;
			try {con.close();} catch (Exception c) {}
			System.out.println("SQLStudyRootList failed: "+e);
			throw(new QueryException("sql["+lastQuery+"] for "+getLoginName()+" statement failed",e));
		}

		// On success the connection is closed only after all rows are read.
		try {con.close();} catch (Exception c) {}
		percentThru = 100; 
		lastQueryTook = (System.currentTimeMillis()-tookMsecs)/1000.0;
		setUpdating(false);
	}

	/**
	 * Wraps the single entry in a one-element array for ftpGetSOPs, and reports any failure as an
	 * IOException carrying the cause's text.
	 */
	public DataFile[] getDataFiles(String entry) throws IOException 
	{
	String[] urls = new String[1];
	
		urls[0] = entry;
		try { 
			return(ftpGetSOPs(urls,null));
		}
		catch (Exception e) {
			throw(new IOException("SQLStudyList getDataFiles ftp failed:"+e));
		}
	}

	/**
	 * Runs a new series query for the row's Study UID and concatenates each series' URLs in series
	 * order, skipping series that return none. For example, two URLs then three give five, the
	 * first two from the first series. Returns null when nothing is found or on any exception,
	 * including a row without a Study UID.
	 */
	public String[] getDataURLs(int index)
	{
	String[] urls = null;

		try {
		Hashtable params = getParamsCopy();
		String entry = (String) getElementAt(index);
		SQLSeriesList series;

			params.put("[0x0020][0x000d]",getFields().getFieldValue(entry,"Study UID").trim());
			series = new SQLSeriesList(getLastQuery(),params);
			series.initFields();
			series.setLogin(login);
			series.setServices(services);
			series.setProxy(getProxy());
			series.doQuery();
			for (int i=0;i<series.size();++i) {
			String[] some = series.getDataURLs(i);
			String[] some2;
				if ((some == null) || (some.length <= 0)) continue;
				if (urls == null) urls = some;
				else {
					some2 = new String[some.length+urls.length];
					System.arraycopy(urls,0,some2,0,urls.length);
					System.arraycopy(some,0,some2,urls.length,some.length);
					urls = some2;
				}
			}
			series.dispose();
			return(urls);
		}
		catch (Exception e) {
			NCaseUI.trace("SQLSeriesList","getDataURLs list failed:"+e,2);
			return(null);
		}
	}

	/**
	 * Trims and renders the value through BigDecimal for an unquoted SQL literal: " 20200101 "
	 * becomes "20200101" and "2.0E+3" becomes "2000". Non-numeric text throws
	 * NumberFormatException.
	 */
	private String sqlNumber(String value)
	{
		return(new java.math.BigDecimal(value.trim()).toPlainString());
	}

	/**
	 * Parses the time as a double and zero-pads its integer part to six digits. Double's text
	 * keeps a ".0", so "93000" gives "093000.0" and "5" gives "000005.0". Values below 0 or at
	 * least 240000, and unparseable text, are traced and become "".
	 */
	private String getDecimalTime(String t)
	{
		if ((t == null) || (t.trim().length() < 1)) return("");
		try { 
			double d = new Double(t).doubleValue();
			if ((d < 0.0) || (d >= 240000.0)) {
				NCaseUI.trace("SQLStudyRootList","getDecimalTime from "+t+" Unexpected Value",3);
				return("");
			}
			if (d < 10.0)
				return("00000"+d); 
			else if (d < 100.0)
				return("0000"+d); 
			else if (d < 1000.0)
				return("000"+d); 
			else if (d < 10000.0)
				return("00"+d); 
			else if (d < 100000.0)
				return("0"+d); 
			else
				return(""+d); 
		} 
		catch (Exception e) {
			NCaseUI.trace("SQLStudyRootList","getDecimalTime from "+t+" caused Exception:"+e,3);
			return(""); 
		}
	}

}
