/*
 * Parses a DICOM location into protocol, host, port, called and calling AE titles, and a
 * slash-separated path whose first three segments are read as study, series and instance UIDs. The
 * constructor sets defaults, then fills fields from one of three forms: a dicom-style URL, a file
 * path ending in .dcm or .dcm.gz, or a file: URL. Any other form is rejected. toString rebuilds a
 * dicom-style URL from the current fields, so the AE setters change its output.
 */
package ncase.util;

import java.util.StringTokenizer;

/**
 * Convenience class for parsing the fields of a DICOM URL.
 */
public class DicomURL {

	private String protocol;
	private String host;
	private int port;
	private String path;
	private String calledAE;
	private String callingAE;
	private boolean overSSL;
	
	/**
	 * Constructor for DicomURL, converts the string containing the URL into its component parts.
	 * Can accept "dicom://", "dicom_s://", "sdicom://", "sdicom_s://", "file:/", or a path ending in ".dcm" or ".dcm.gz".
	 * @param url_ - String containing the DICOM URL.
	 * @exception NullPointerException
	 * @exception IllegalArgumentException
	 */
	public DicomURL(String url_) throws NullPointerException, IllegalArgumentException {
	
		// These defaults stay for any part the URL leaves out.
		protocol = "dicom";
		host = NCaseUI.getServer();
		port = 104;
		calledAE = "PJ_SCP";
		callingAE = "PJ_SCU";
        overSSL = false;
        
        if (url_ == null) {
        	throw new NullPointerException("DicomURL: init null");
        }

		if (
        	(url_.startsWith("dicom://")) ||
	        (url_.startsWith("dicom_s://")) ||
	        (url_.startsWith("sdicom://")) ||
	        (url_.startsWith("sdicom_s://"))
		) {
            this.overSSL = url_.startsWith("s");

            int pos = url_.indexOf("://");
            protocol = url_.substring(0, pos);
            pos += 3;

            int end = url_.indexOf("/", pos);
            if (end < 0)
            	host = (url_.substring(pos));
            else
            	host = (url_.substring(pos, end));

            if ((pos = host.indexOf(":")) >= 0) {
				try {
					port = Integer.parseInt(host.substring(pos+1));
				}
				catch (Exception e) {}

				host = host.substring(0, pos);
            }

            if ("$SERVER".equalsIgnoreCase(host) || host.trim().length() < 1)
            	host = NCaseUI.getServer();

            if (end < 0)
				return;

            pos = end+1;
            end = url_.indexOf("/", pos);
            if (end < 0)
            	return;

            calledAE = (url_.substring(pos, end));

            pos = end+1;
            end = url_.indexOf("/", pos);
            if (end < 0) {
				callingAE = (url_.substring(pos));
				return;
            }

            callingAE = (url_.substring(pos, end));

            pos = end+1;
            path   = (url_.substring(pos));
		}
		else if (url_.endsWith(".dcm") || url_.endsWith(".dcm.gz")) {
            // For /d/CAL/ING/st/se/img.dcm the path becomes st/se/img.dcm, the callingAE ING and
            // the calledAE CAL; with fewer directories the missing fields keep their defaults.
            int pos = lastDirectoryIndex(url_, 2);
            if (pos >= 0) {
            	path = (url_.substring(skipDelim(url_, pos)));

	            int end = lastDirectoryIndex(url_, 3);
	            if (end >= 0) {
					callingAE = (url_.substring(skipDelim(url_, end), pos));
					pos = end;

	            	end = lastDirectoryIndex(url_, 4);
	            	if (end >= 0) {
			            calledAE = (url_.substring(skipDelim(url_, end), pos));
	            	}
	            }
			}
		}
		else if (url_.startsWith("file:/")) {
		    // The path keeps its file: prefix.
		    path   = (url_.substring(0));
		    host = "localhost";
		}
		else {
        	throw new IllegalArgumentException("DicomURL: init URL:" + url_);
		}
	}

	// Info Routines ...

	public boolean isOverSSL() {
		return overSSL;
	}
	
	public String getCalledAE() {
		return calledAE;
	}
	
	public String getCallingAE() {
		return callingAE;
	}
	
	public void setCallingAE(String name_) {
		callingAE = name_;
	}
	
	public void setCalledAE(String name_) {
		calledAE = name_;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getStudyUID() {
		return getPathComponent(0);
	}

	public String getSeriesUID() {
		return getPathComponent(1);
	}

	public String getInstanceUID() {
		return getPathComponent(2);
	}

	/**
	 * Returns the path segment at a zero-based index, split on slashes, or null when the segment
	 * is missing or the split throws.
	 */
	private String getPathComponent(int iComponentToGet_){

		String Name = path;
		String delimiter = "/";
		String strComponent = "";
		int i;

		try{
			StringTokenizer tok = new StringTokenizer(Name,delimiter);

			for(i = 0;i <= iComponentToGet_;i++){
				strComponent = tok.nextToken();
			}

			return strComponent;
		}
		catch(Exception ex){
			return null;
		}
    }
	
	public String getServer() {
		return host;
	}
	
	public int getPort() {
		return port;
	}

	public boolean isRemote() {
		if (host == null || host.trim().length() < 1){
			return false;
		}

		return ((!"localhost".equalsIgnoreCase(host)) && (!"127.0.0.1".equals(host)));
	}
	
	// Parsing Helpers ...

	private int lastDirectoryIndex(String url, int directoryIndex) {
		int pos = -1;
		
		while (directoryIndex >= 0) {
			pos = url.lastIndexOf("/");
    		int posMS = url.lastIndexOf("\\");

    		if (posMS >= 0 && posMS > pos)
    			pos = posMS;

    		while (pos > 0) {
    			char c = url.charAt(pos-1);
    			if (c == '/' || c == '\\')
    				pos--;
    			else
    				break;
    		}
			
			--directoryIndex;
			if (directoryIndex >= 0 && pos >= 0)
				url = url.substring(0, pos);
		}
		
		return pos;
	}

	private int skipDelim(String url, int pos) {
		while (pos < url.length()) {
			char c = url.charAt(pos);
			if (c == '/' || c == '\\')
				pos++;
			else
				break;
		}
		
		return pos;
	}

	// Formatting Routines ...

	public String toString() {
        String url = protocol + "://" + host;
        // Port 104 is left out, and the path is added only when it is not empty.
        if (port != 104)
	        url += (":" + port);
        url += ("/" + calledAE);
        url += ("/" + callingAE);
        if (path != null && path.length() > 0)
            url += ("/" + path);
        return url;
	}
}
