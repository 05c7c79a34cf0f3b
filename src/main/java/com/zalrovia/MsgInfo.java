/*
 * Serves message listings and message file contents as byte arrays, answering URL-style query
 * strings. For search parameters, loadMsgList runs a MsgChecker directory scan. The scan's results
 * come back through the shared MCAdaptor into msgList while the caller polls the loading flag. A
 * single patid parameter instead queries EventTable over the connection opened by
 * establishDBConnection. Listing lines join fields with "||" and end with a fixed marker line, and
 * empty or failed lookups return the fixed no-data response. loadMsg returns one file's raw bytes
 * after checking that it lies under the message cache directory.
 */
package com.zalrovia;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import ncase.query.SQLListModel;
import ncase.util.NCaseUI;

public class MsgInfo{
    private static final String className="MsgInfo";
    /**
     * Cleared by the adaptor's searchDone and reset to true after each wait, so every search
     * blocks until its own end is reported. It is volatile so the polling loop sees a change made
     * on another thread.
     */
    private static volatile boolean loading=true;
    private static MCAdaptor mca = new MCAdaptor();
    /**
     * Shared by every patient lookup; while it is null (before establishDBConnection succeeds, or
     * after closeDBConnection) those lookups give the no-data response.
     */
    private static Connection connection = null;
    /**
     * Holds result lines for the search in progress; replaced by a new Vector before each scan and
     * set to null once read.
     */
    private static Vector msgList = null;

    /**
     * Returns one line per matching .dat event, ordered by insert date then time, with nine
     * "||"-separated fields: parent folder name, file name, status, file URL, reply URLs, patient
     * ID, patient name, date and time.
     */
    private static byte[] loadMsgListInBytes(String patID){
        if( patID==null || connection==null )
            return getNoDataResponse();
        String sql="SELECT EventTable.EventData, EventTable.EventStatus, " +
                "EventTable.InsertDate, EventTable.InsertTime," +
                "EventTable.PatID,EventTable.PatNam " +
                "FROM EventTable WHERE ";
        sql+="EventTable.EventData LIKE '%.dat' AND EventTable.PatID LIKE ?";
        // a pattern already containing '%' is used as given
        String pattern=patID;
        // Example: "123" becomes "%123%", a contains match; "12*4" becomes "12%4"; "%12" is passed
        // unchanged.
        if( patID.indexOf("%")<0 ){
            if( patID.indexOf("*")<0 ){
                pattern="%"+patID+"%";
            }else{
                pattern=patID.replace('*','%');
            }
        }
        sql+=" ORDER BY EventTable.InsertDate,EventTable.InsertTime";
        try{
            PreparedStatement statement=connection.prepareStatement(sql);
            statement.setString(1, pattern);
            ResultSet rs=statement.executeQuery();
            ArrayList list=new ArrayList();
            File file=null;
            String path=null;
            String status=null;
            String pID=null;
            String pName=null;
            String idate=null;
            String itime=null;
            while( rs.next() ){
                path=rs.getString(1);
                status=rs.getString(2);
                idate=rs.getString(3);
                itime=rs.getString(4);
                pID=rs.getString(5);
                pName=rs.getString(6);
                file=new File(path);
                // Backslashes become forward slashes before the conversion, so separators of
                // either kind stored in the table give the same URL form.
                path=NCaseUI.pathToUrl(file.getPath().replace('\\','/'));
                list.add(file.getParentFile().getName()+"||"+
                file.getName()+"||"+
                status+"||"+
                path+"||"+
                    getReplies(file)+"||"+
                    pID+"||"+
                    pName+"||"+
                    idate+"||"+
                    itime+"\n");
            }
            rs.close();
            statement.close();
            // No rows, or an SQLException (printed above), falls through to the no-data response.
            if( list!=null && list.size()>0 ){
                StringBuffer buffer=new StringBuffer();
                int size=list.size();
                for( int i=0 ; i<size ; i++ ){
                    buffer.append(list.get(i).toString());
                }
                buffer.append("\n$WAN$\n");
                try{
                    // UTF-8 is tried first; the platform default encoding is only a fallback.
                    return buffer.toString().getBytes("UTF8");
                }catch(UnsupportedEncodingException e){
                }
                return buffer.toString().getBytes();
            }
        }catch(SQLException e){
            e.printStackTrace();
        }
        return getNoDataResponse();
    }
    private static byte[] getNoDataResponse(){
        String text = "$REQUESTISOUTOFDATESETKONG$\n";
        try{
            return text.getBytes("UTF8");
        }catch(UnsupportedEncodingException e){
        }
        return text.getBytes();
    }
    /**
     * Finds reply files beside a message: siblings whose name starts with the message file name
     * plus a dot and ends with ".reply", e.g. "a.dat.1.reply" for "a.dat". Their URLs are joined
     * by commas; with none the result is empty, and any exception returns what was gathered so
     * far.
     */
    private static String getReplies(File file){
        String baseName = file.getName()+".";
        String replies = "";
        try{
            File[] parent = file.getParentFile().listFiles();
            String name;
            for( int i=0 ; i<parent.length ; i++ ){
                name = parent[i].getName();
                if( name.endsWith(".reply") ){
                    if( name.indexOf(baseName)==0 ){
                        if( replies.length()>0 )
                            replies+=",";
                        replies+=NCaseUI.pathToUrl(parent[i].getPath().replace('\\','/'));
                    }
                }
            }
        }catch(Exception e1){
        }
        return replies;
    }
    /**
     * Starts a directory scan through the shared adaptor and blocks until it reports completion.
     * The bounded scan is used when either start or end differs from -1.
     */
    private static byte[] loadMsgListInBytes(String[] searchPath, boolean caseSensitive, int start, int end){
        if( searchPath==null )
            return getNoDataResponse();
        msgList=new Vector();
        if( start>-1 || end>-1 )
            MsgChecker.scanMsgDir(searchPath, start, end, caseSensitive, mca);
        else
            MsgChecker.scanMsgDir(searchPath, caseSensitive, mca);
        // wait until the adaptor reports the end of the search
        while( loading ){
            // Polled once a second; an interrupt only cuts one wait short.
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
            }
        }
        // Reset so the next search waits for its own searchDone.
        loading=true;
        if( msgList!=null && msgList.size()>0 ){
            StringBuffer buffer=new StringBuffer();
            int size=msgList.size();
            for( int i=0 ; i<size ; i++ )
                buffer.append(msgList.get(i).toString());
            // Dropped after copying so later adaptor calls cannot add to a finished result.
            msgList=null;
            buffer.append("\n$WAN$\n");
            try{
                return buffer.toString().getBytes("UTF8");
            }catch(UnsupportedEncodingException e){
            }
            return buffer.toString().getBytes();
        }
        msgList=null;
        return getNoDataResponse();
    }
    private static byte[] loadMsgInBytes(String path){
        try{
            // only files inside the message store are served
            if( !new File(path).getCanonicalFile().toPath().startsWith(new File(NCaseUI.getMessageCache()).getCanonicalFile().toPath()) )
                return getNoDataResponse();
            // The canonical form above resolves ".." and symbolic links, and Path.startsWith
            // compares whole name components, so a sibling folder whose name only begins with the
            // cache name fails the check. The file is then read in a single read call into an
            // array sized by available(); any exception is traced and gives the no-data response.
            FileInputStream fis=new FileInputStream(path);
            byte[] b=new byte[fis.available()];
            fis.read(b);
            fis.close();
            return b;
        }catch(Exception e){
            NCaseUI.trace(className, "loadMsgInBytes failed[" + path + "]:" + e, 3);
            return getNoDataResponse();
        }
    }
    /**
     * Splits on a literal separator. Leading and inner empty pieces are always kept, a trailing
     * one only when keepEmpty is true. Example: split("a,b,", ",", true) finds "," at 1 and 3,
     * adds "a" and "b", ends with i=4, the length, and so adds "", giving {"a","b",""}; with false
     * it gives {"a","b"}. A string without the separator comes back as one element.
     */
    public static String[] split(String all, String sep, boolean keepEmpty){
        if( all==null || sep==null )
            return null;
        String[] set=null;
        if( all.indexOf(sep)<0 ){
            set=new String[1];
            set[0]=all;
        }else{
            Vector v=new Vector();
            int i=0;
            int len=sep.length();
            int a=-1;
            while( (a=all.indexOf(sep,i))>-1 ){
                v.add(all.substring(i,a));
                i=a+len;
            }
            if( i<all.length() )
                v.add(all.substring(i));
            else if( i==all.length() && keepEmpty )
                v.add("");
            set=new String[v.size()];
            for( i=0 ; i<set.length ; i++ )
                set[i]=v.get(i).toString();
            v=null;
        }
        return set;
    }
    /**
     * Settings come from NCaseUI.getString with built-in defaults; on failure the error is printed
     * and connection keeps its previous value.
     */
    public static void establishDBConnection(){
        try{
            connection=new SQLListModel(NCaseUI.getString("dicomservice.db", "jdbc:mysql:localhost:3306/dicom"), null, false, NCaseUI
                    .getString("DicomService.storageuser", "admin"), NCaseUI.getString("DicomService.storagepw", "<DB_PASSWORD>")).openConnection();
        }catch(Exception e){
            System.out.println("MsgInfo: Cannot connect to the db:" + e);
        }
    }
    /**
     * The field is cleared even when close throws, so later patient lookups give the no-data
     * response.
     */
    public static void closeDBConnection(){
        if( connection!=null ){
            try{
                connection.close();
            }catch(Exception e){
                e.printStackTrace();
            }
            connection=null;
        }
    }
    /**
     * Parses a query string of the form search1=value1&search2=value2... and
     * returns the matching messages. The optional parameters "case" (searches
     * case-sensitively unless its value is not "true") and "from" and "to"
     * (numeric bounds) are supported. If "from" or "to" is not a valid
     * integer a null is returned. A single "patid=value" parameter looks the
     * messages up in the database instead.
     */
    public static byte[] loadMsgList(String query){
        if( query==null || query.length()<=0 )
            return getNoDataResponse();
        String pID = null;
        int idx = -1;
        // Only the text after the first '?' is parsed; a query without '?' gets the no-data
        // response.
        if( (idx=query.indexOf("?"))>-1 ){
            query=query.substring(idx+1);
            // Search mode is chosen when the parameters contain '&' or start with "search". Thus
            // "?patid=7" reaches the patient branch, but "?patid=7&x=1" enters search mode, where
            // patid is ignored and the search array is empty.
            if( (idx=query.indexOf("&"))>-1 || query.toLowerCase().startsWith("search") ){
                // A trailing '&' lets the loop below consume the last pair too.
                query=query.endsWith("&") ? query : query+"&";
                String name;
                String value;
                String pair;
                int start=-1;
                int end=-1;
                boolean caseSensitive=true;
                Vector vs=new Vector();
                while( (idx=query.indexOf("&"))>-1 ){
                    pair=query.substring(0,idx);
                    query=query.substring(idx+1);
                    // Pairs without '=' and unknown names are skipped; names are lower-cased so
                    // "Search1" or "FROM" also match.
                    if( (idx=pair.indexOf("="))>-1 ){
                        name=pair.substring(0,idx).toLowerCase();
                        value=pair.substring(idx+1);
                        if( name.equals("from") ){
                            try{
                                start=Integer.parseInt(value);
                            }catch(Exception e){
                                return null;
                            }
                        }else if( name.equals("to") ){
                            try{
                                end=Integer.parseInt(value);
                            }catch(Exception e){
                                return null;
                            }
                        }else if( name.equals("case") ){
                            if( !value.equals("true") )
                                caseSensitive=false;
                        }else if( name.startsWith("search") ){
                            try{
                                // Search values are URL-decoded as UTF-8; a patid value is used as
                                // received.
                                vs.add(java.net.URLDecoder.decode(value, "UTF-8"));
                            }catch(UnsupportedEncodingException e){
                                vs.add(value);
                            }
                        }
                    }
                    pair=null;
                }
                String[] search=new String[vs.size()];
                for( int i=0 ; i<search.length ; i++ )
                    search[i]=vs.get(i).toString();
                vs=null;
                return loadMsgListInBytes(search, caseSensitive, start, end);
            }else if( (idx=query.indexOf("="))>-1 ){
                String name=query.substring(0,idx).toLowerCase();
                if( name.equals("patid") ){
                    pID=query.substring(idx+1);
                }
                name=null;
            }
            if( pID!=null ){
                return loadMsgListInBytes(pID);
            }
        }
        return getNoDataResponse();
    }
    /**
     * When the first name is "path", everything after the first '=' is the path, so "?path=x&y=1"
     * yields "x&y=1"; it goes through NCaseUI.urlToPath before loading.
     */
    public static byte[] loadMsg(String query){
        if( query==null || query.length()<=0 )
            return getNoDataResponse();
        String path=null;
        int idx=-1;
        if( (idx=query.indexOf("?"))>-1 ){
            query=query.substring(idx+1);
            if( (idx=query.indexOf("="))>-1 ){
                String name=query.substring(0,idx).toLowerCase();
                if( name.equals("path") )
                    path=query.substring(idx+1);
                name=null;
            }
            if( path!=null ){
                return loadMsgInBytes(NCaseUI.urlToPath(path));
            }
        }
        return getNoDataResponse();
    }
    /**
     * Runs a sample ranged search and prints the reply; a null reply, from an unparsable from/to
     * value, prints "Nothing left".
     */
    public static void main(String[] args){
        byte[] b=MsgInfo
                .loadMsgList("HTTP://<HOST ADDRESS>/msglist?search1=NTPAA-9C7Bd13618&from=2009122000&to=2009122223&case=true");
        if( b==null )
            System.out.println("Nothing left");
        else
            System.out.println("BYTES\t" + new String(b));
    }
    /**
     * One instance is shared by every search: each found message is added to the current msgList
     * as path, "||", details and a newline, and searchDone releases the waiting loop.
     */
    private static class MCAdaptor implements MsgCheckerListener{
        public void messageFound(String path, String details){
            msgList.add(path + "||" + details + "\n");
        }
        public void searchDone(){
            loading=false;
        }
    }// MCAdaptor
}// MsgInfo
