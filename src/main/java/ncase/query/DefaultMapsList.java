package ncase.query;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import ncase.util.Hdr;
import ncase.util.QueryException;
import ncase.util.Study;

/**
 *	QueryList model superclass for MAPS protocol.
 */
public abstract class DefaultMapsList extends MapsListModel {

	/** Query commands */
	public static String PROCESS_MAPS_DISC="disc -lf";
	public static String PROCESS_MAPS_FILESTORE="filestore -l";
	public static String PROCESS_MAPS_STUDY="study -q";	
	public static String PROCESS_MAPS_FILE="list_files -irtcl";

	/** The Study path. */
	private Study study;

	/** Construct a DefaultMapsList. */
	public DefaultMapsList(String name) {
		super(name);
	}
	public DefaultMapsList(String name, Hashtable param) {
		super(name,param);
	}
	/** 
	 *  Perform the CGI QUERY, or list a plain path via its list.html.
	 *
	 *	@param cgiArgs - the xxx?request - string to pass to target server in CGI bin.
	 */
	protected synchronized void doCGIQuery(String cgiArgs) throws QueryException {

		/*
		 * Get a list of all the studies on this part of the tree;
		 * we do this as a CGI process.
		 *
		 * e.g. http://server.example/nvision-bin/maps_gw_cgi?request=study
		 */
		String url = cgiArgs;
		InputStream is;
		URLConnection connection;
		URL myUrl;
	
		// is this a CGI gateway ?
		if (cgiArgs.indexOf("nvision-bin") < 0 && cgiArgs.indexOf("cgi-bin") < 0) {
			if (url.indexOf(":") < 0) url = "file:"+url;

			try {
				if (verbose) System.out.println("DefaultMapsList: "+url);

				myUrl = new URL(url+"/list.html");
				connection = myUrl.openConnection();
				is = connection.getInputStream();

				// The list is cleared and refilled under queryLock so readers holding the lock
				// never see a half-filled list.
				synchronized (queryLock) {
					removeAllElements();
					addHtmlList(is); 
				}
				is.close();
				return;			 
			}
			catch (Exception e) {
				throw new QueryException("Failed to list "+url,e);
			}
		}
		String newUrl;
		try {
			int i = url.indexOf("/",url.indexOf("//")+2)+1;
			int j = url.indexOf("?",i)+1;

			newUrl = url.substring(0,i)+"study/"+url.substring(j);
		}
		catch (Exception e) {
			throw new QueryException("CGI query malformed URL "+url,e);
		}
			
		try {
			// The request goes to the original URL, not newUrl.
			myUrl = new URL(url);
			connection = myUrl.openConnection();
			is = connection.getInputStream();

			synchronized (queryLock) {
				removeAllElements();
				addHtmlList(is); 
			}
			is.close();
		}
		catch (Exception e) {
			throw new QueryException("CGI query failed for "+newUrl,e);
		}
			
	}
	private void addHtmlList(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String element,line;
		int i;
		boolean isList = false;

		while ((line = br.readLine()) != null) {
			// Any line at all marks the response as non-empty; an empty response throws.
			isList = true;
			// Lines with <h1> give the heading text as an element; other lines count only if they
			// start with a file type prefix and end with <br>, which is stripped.
			if ((i=line.indexOf("<h1>")) < 0) {

				// list everything that looks like a file
				if ((line.startsWith("image") || line.startsWith("roi") ||
					line.startsWith("curve")|| line.startsWith("text") ||
					line.startsWith("list"))&&
					line.endsWith("<br>"))
						addFixedElement(line.substring(0,line.length()-"<br>".length()));
				continue;
			}
			element = line.substring(i+"<h1>".length(),line.indexOf("</h1>"));
			addFixedElement(element);
		}
		br.close();

		if (!isList)
			throw new IOException("Empty query result");
	}
	/** Return any query parameter names (none). */
	public String[] getParameterNames(){ return new String[0]; }
	/** Return any query parameter names (none). */
	public String[] getParameterNames(boolean sl){ return new String[0]; }
	/**
	 *  Return a named field from a File's header in a study.
	 *
	 *  @param patientPath - name of Patient Study e.g. "/Study1"
	 *  @param fileName - name of file in study
	 *  @param key - name of key in header e.g. "Patient Name"
	 */
	protected String getFileDetail(String patientPath, String fileName, String key) {

		String value = null;

		try
		{
			// load path if necessary
			if (study == null || !study.getPath().equals(patientPath)) {
				study = new Study(patientPath);
				study.initStudy();
			}
// assume ".hd" suffix
			Hdr details = study.getStudyHdrFile(fileName);
	
			value = details.getString(key);
System.out.println("DefaultMapsList loaded "+fileName+".hd in "+patientPath+" to get key = "+key+":="+value);
		}
		catch (Exception e) {
			System.out.println("Access to "+fileName+" in "+patientPath+"\n"+e.getMessage());
		}
		return value;
	}
	/**
	 *  Return a named field from the details of a patient study.
	 *
	 *  @param patientPath - name of Patient Study e.g. "/Study1"
	 *  @param key - name of key in header e.g. "Patient Name"
	 */
	protected String getStudyDetail(String patientPath, String key) {

		String value = null;

		try
		{
			// load path if necessary
			if (study == null || !study.getPath().equals(patientPath)) {
				study = new Study(patientPath);
				study.initStudy();
			}

			Hdr details = study.getPatientDetails();
	
			// try as is:
			value = details.getString(key);
	
			// try with first char uppercase
			if (value == null)
				value = details.getString(key.substring(0,1).toUpperCase()+key.substring(1).toLowerCase());
	
			// try with all lowercase
			if (value == null)
				value = details.getString(key.toLowerCase());
		}
		catch (Exception e) {
			System.out.println("MapsStudyList: No such patient detail ="+key+" in "+patientPath);
		}
		return value;
	}
}
