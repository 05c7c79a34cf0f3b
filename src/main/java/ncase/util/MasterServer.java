package ncase.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.jar.Attributes;

/** 
 * Utility functions for downloading files from the 'Master Server'.
 */
public class MasterServer {

    /**
     * protocol and domain make up the base of every URL built by this class.
     */
    String protocol;

    String domain;

    /**
     * Construct a MasterServer object that connects using the given protocol 
     * from the given domain.
     * 
     * @param protocol "http" or "https"
     * 
     * @param domain the host name, followed by ":port" for a non-default port
     */
    public MasterServer(String protocol, String domain) {
        this.protocol = protocol;
        this.domain = domain;
    }

    /**
     * Get unable to correctly transfer Date stamps from
     * https connections made through the browser plugin.
     * @return true if can wrt timestamps
     */
    public boolean useTimestamps() throws Exception {
        URL url = new URL(protocol + "://" + domain + "/ncase.jar");
        URLConnection conn = url.openConnection();

        // Connections of this plugin class are detected by name, so timestamps are not used for
        // them.
        if (conn.getClass().getName().equals(
                "sun.plugin.protocol.jdk12.https.BrowserHttpsURLConnection")) {
            return false;
        }
        return true;
    }
    
    /**
     * Get the timestamp of the given artifact.
     * 
     * @param name the name of the remote resource.
     * @return the timestamp
     */
    public Date getTimestamp(String name) throws Exception {
        URL url = null;
        
        url = new URL(protocol + "://" + domain + name);

        URLConnection conn = url.openConnection();
        conn.connect();

        // getLastModified returns 0 when the header is missing, which gives a Date at the epoch.
        long stamp = conn.getLastModified();
        Date rc = new Date(stamp);
        
        // Only HTTP connections are disconnected; any other type is left as it is.
        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).disconnect();
        } else if(conn instanceof URLConnection) {
        } else {
            System.out.println(conn.getClass().getName());
        }
        
        conn = null;
        return rc;
    }
    
    /**
     * Download the named artifact from the master server
     * 
     * @param name
     *            the name of the remote artifact
     * @return the downloaded artifact
     */
    public byte[] downloadBytes(String name) throws Exception {
        URL url = new URL(protocol + "://" + domain + name);

        return urlToBytes(url);
    }

    public byte[] urlToBytes(URL url) throws Exception {
        byte[] data;

        InputStream in = url.openStream();
        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The stream is copied one byte at a time until end of stream; the buffered stream keeps
        // this from reading the network byte by byte.
        for (int result = bis.read(); result != -1; result = bis.read()) {
            buf.write(result);
        }
        // The stream is closed only on success, so it stays open if a read throws.
        bis.close();
        data = buf.toByteArray();
        buf.flush();

        return data;
    }

    /** 
     * Read the jar manifests version
     */
    public String getJarVersion(String jarname) throws Exception {
        // The jar URL ends in "!/" so that the connection refers to the archive itself and its
        // manifest can be read.
        String jarurl = "jar:" + protocol +"://"+ domain+"/"+jarname+"!/";
        JarURLConnection connection = (JarURLConnection)(new URL(jarurl ).openConnection());
        Attributes attr = connection.getMainAttributes();
        String vname = attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
        // A manifest with no Specification-Version gives an empty string instead of null.
        if (vname==null) {
            vname = "";
        }
        return vname ;
    }

    
    
    /**
     * Get a description of this master server
     * 
     * @return short name of Master Server
     */
    public String toString() {
        return protocol + ":" + domain;
    }
}
