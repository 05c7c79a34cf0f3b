/*
 * Wraps an FTPClient connection built from a ConnectDef's host, user and password, and offers
 * directory navigation, transfers and parsing of Unix-style long listing lines. connect must come
 * before the other calls; it logs in on port 21 and records the starting directory as home, which
 * existDir, and so listDirectories, returns to after each probe. The listing methods fetch raw
 * lines through client.dir and pass each to the column parsers getPermissions, getName, getBytes
 * and getTimestamp, which read fixed whitespace-separated fields. A blank line in a listing marks
 * a switch to an alternate format in which directory names end with a colon.
 */
package ncase.ftp;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class FTPServer {

    ConnectDef connectDef;
    FTPClient client;
    /**
     * Directory reported by the server right after login; existDir changes back to it after every
     * probe.
     */
    String home;
    /**
     * True only after connect has logged in and read home; disconnect uses it to skip quit when
     * there is no session.
     */
    boolean isConnected = false;

    /**
     * Maps three-letter month abbreviations from listings to Calendar's zero-based month numbers,
     * so "Jan" is 0 and "Dec" is 11.
     */
    static HashMap months = new HashMap();

    static {
        months.put("Jan", new Integer(0)     );
        months.put("Feb", new Integer(1)     );
        months.put("Mar", new Integer(2)     );
        months.put("Apr", new Integer(3)     );
        months.put("May", new Integer(4)     );
        months.put("Jun", new Integer(5)     );
        months.put("Jul", new Integer(6)     );
        months.put("Aug", new Integer(7)     );
        months.put("Sep", new Integer(8)     );
        months.put("Oct", new Integer(9)     );
        months.put("Nov", new Integer(10)    );
        months.put("Dec", new Integer(11)    );
    }

    public FTPServer(ConnectDef connectDef) throws Exception {
        this.connectDef = connectDef;
    }

    // ***********************************************
    // PUBLIC METHODS
    // ***********************************************

    public String getHome() {
        return home;
    }

    public void testConnection() throws Exception {

        connect();
        disconnect();
    }

    public void connect() throws Exception {

        // Cleared first so a login or pwd failure leaves the object marked as disconnected.
        isConnected = false;

        String hostname = connectDef.getIp();
        String user     = connectDef.getUser();
        String password = connectDef.getPwd();

        Class.forName("ncase.ftp.FTPClient");
    
        int port = 21;
        client = new FTPClient(hostname, port);
        client.login(user, password);

        // Read after login so home is the server's starting directory for this user.
        home = pwd();

        isConnected = true;
    }

    private String cleanPwd(String pwdresp) {

        // Takes the text between the first and last double quote, so a reply of 257 "/home/u" is
        // current directory gives /home/u.
        return pwdresp.substring(pwdresp.indexOf("\"")+1,
                                 pwdresp.lastIndexOf("\""));

    }

    public void disconnect() throws Exception {
        if (isConnected) {
            try {
                client.quit();
            }
            catch (Exception e) {
                // Rethrown unchanged; the finally block still clears the flag, so a failed quit is
                // not retried by a later disconnect.
                throw e;
            }
            finally {
                isConnected = false;
            }
        }
    }

    public void setBin() throws Exception {
        client.setType(FTPTransferType.BINARY);
    }

    public boolean existDir(String dirName) throws Exception {

        boolean res = true;
        
        try {
            // just try a cd into the directory
            // if we're ok, then it exists
            cd(dirName);
            // Moves back to home rather than to the directory in use before the call, so callers
            // must not rely on the working directory surviving this method.
            cd(home);
            res = true;
        }
        catch (Exception e) {

            // it's not a critical exception if the dir doesn't exist
            // ok, return false and go on our way
            // possible error msgs are...
            //   No such file or directory
            //   The system cannot find the file specified

            if (isInString(e.getMessage(), "No such file or directory")) {
                res = false;
            }
            else if (isInString(e.getMessage(), "The system cannot find the file specified")) {
                res = false;
            }
            else {
                // Any other failure is printed and still counted as a missing directory, so this
                // method only throws nothing and only returns true after both cd calls succeed.
                System.out.println("existDir : "
                                   +e.getClass().getName()+" : "+e.getMessage());
                res = false;
            }
        }

        return res;
    }
    
    public ArrayList listDirectories(String dirName) throws Exception {
    
        ArrayList inRes = new ArrayList();
        ArrayList wuRes = new ArrayList();
        
        boolean wu    = false;
    
        String cmd = dirName;
        // The whole listing is fetched once; each directory found is then probed with extra cd
        // commands during the loop.
        String[] dirList = client.dir(cmd, true);
    
        for (int i=0; i<dirList.length; i++) {
    
          String line = dirList[i];
    
          // a blank line switches to the alternate listing format
          if (line.equals("")) {
            // The flag is never reset, so every later line is read in the colon format and
            // collected separately from the earlier ones.
            wu = true;
          }
          else {            
            // standard long listing
            if (wu == false) {
              // take care to skip the total line
              if (!isTotal(line)) {
                // Only entries whose permission string starts with d count as directories.
                if (getPermissions(line).indexOf("d") == 0) {
                  String tempDirName = getName(line);
                  String wholeName = null;
                  // Avoids a double slash: "/pub" with entry docs gives "/pub/docs", and "/pub/"
                  // gives the same.
                  if (dirName.substring(dirName.length()-1).equals("/")) {
                    wholeName = dirName+tempDirName;
                  }
                  else {
                    wholeName = dirName+"/"+tempDirName;
                  }
  
                  if (existDir(wholeName)) {
                    inRes.add(wholeName);
                  }
                }
              }
            }
            else {
              if (wu == true) {
                if (isWuDir(line)) {
                  // A line "server:" under dirName "/x" gives "/x/server"; no trailing-slash check
                  // is made here.
                  String wholeName = dirName+"/"+cleanWuDir(line);
                  if (existDir(wholeName)) {
                    wuRes.add(wholeName);
                  }
                }
              }
            }
          }
        }

        // Once a blank line has been seen, only the colon-format results are returned and the
        // standard-format ones are dropped.
        if (wu) {
            return wuRes;
        }
        else {
            return inRes;
        }
    }

    // sample of what we are dealing with...
    //  WINNT.SRV
    //  server:
    //  proxy:
    //  view:
    //  nt:
    //  common:
    private boolean isWuDir(String line) {
        
        // True only when the sole or first colon is the last character, so "nt:" matches while
        // "a:b:" and "WINNT.SRV" do not.
        if (line.indexOf(':') == (line.length()-1)) {
            return true;
        }
        else {
            return false;
        }
    }

    public String cleanWuDir(String line) {
        return line.substring(0,line.length()-1);
    }
    
    public ArrayList listFiles(String dirName) throws Exception {
        
        return listFiles(dirName, false);
    }
    
    public ArrayList listFiles(String dirName, boolean namesOnly) throws Exception {
    
        ArrayList res = new ArrayList();
    
        boolean wu    = false;
    
        String cmd = dirName;
        String[] dirList = client.dir(cmd, true);
    
        // Unlike listDirectories, the loop stops at the first blank line, so nothing after it is
        // read.
        for (int i=0; wu==false && i<dirList.length; i++) {
    
          String line = dirList[i];
    
          // a blank line ends the standard listing
          if (line.equals("")) {
            wu = true;
          }
          else {            
            // standard long listing
            if (wu==false) {
              // take care to skip the total line
              if (!isTotal(line)) {
                // Keeps every entry whose permissions do not start with d, which includes links
                // and other non-directory types.
                if (getPermissions(line).indexOf("d") != 0) {
                  if (namesOnly) {
                    res.add(getName(line));
                  }
                  else {
                    res.add(line);
                  }
                }
              }
            }
          }
        }

        return res;
    }

    private boolean isTotal(String line) {
        // Skips the summary line such as "total 24" that precedes long listings.
        if (line.substring(0,5).equals("total")) {
            return true;
        }
        else {
            return false;
        }
    }

    public byte[] get(String srcFile) throws Exception {

        return client.get(srcFile);
    }

    public void put(String srcFile, String dstFile) throws Exception {

        client.put(srcFile, dstFile);
    }

    public void put(byte[] buffer, String dstFile) throws Exception {

        client.put(buffer, dstFile);
    }

    public void cd(String dirName) throws Exception {
    
        client.chdir(dirName);
    }
    
    public void mkdir(String dirName) throws Exception {
        
        client.mkdir(dirName);
    }

    public String pwd() throws Exception {

        return cleanPwd(client.pwd());
    }

    // now for a bunch of get methods applicable to the RESULT of a
    // listing operation...

    public String getPermissions(String line) throws Exception {

        String res = null;

        StringTokenizer lineTokens = new StringTokenizer(line);

        int tc = lineTokens.countTokens();

        // Fewer than nine tokens means the line is not a long listing entry, so the call fails
        // instead of returning null.
        if (tc < 9) {
            // not formed properly?
            throw new Exception("Dodgy listing format! : "+lineTokens.countTokens());
        }

        int idx = 0;

        if (lineTokens.countTokens() >= 9) {
            res = lineTokens.nextToken();
        }

        return res;
    }

    /**
     * Returns the fifth column, the size, as in 2048 for "-rw-r--r-- 1 u g 2048 Mar 7 11:34
     * a.txt"; lines with fewer than nine tokens give 1.
     */
    public int getBytes(String line) {

        int res = 1;

        StringTokenizer lineTokens = new StringTokenizer(line);

        int idx = 0;

        if (lineTokens.countTokens() >= 9) {
            while(lineTokens.hasMoreTokens()) {
                String token = lineTokens.nextToken();
                if (idx == 4) {
                    res = Integer.parseInt(token);
                }
                idx++;
            }
        }

        return res;
    }

    public String getName(String line) throws Exception {
    
        String res = null;
        StringTokenizer lineTokens = new StringTokenizer(line);
    
        int idx = 0;
    
        // Tokens from the ninth on are rejoined with single spaces, so "my file.txt" survives but
        // runs of spaces in a name collapse to one; short lines give null.
        if (lineTokens.countTokens() >= 9) {
            while(lineTokens.hasMoreTokens()) {
                String token = lineTokens.nextToken();
                if (idx == 8) {
                    res = token;
                }
                if (idx > 8) {
                    res = res+" "+token;
                }
                idx++;
            }
        }
    
        return res;
    }

    public Date getTimestamp(String line) throws Exception {
    
        // with a file it should return a date...

        int month = 0;
        int day   = 0;
        int year  = 0;
        int hours = 0;
        int min   = 0;

        StringTokenizer lineTokens = new StringTokenizer(line);
    
        int idx = 0;
    
        // Columns 6 to 8 hold month, day, and either a year or an hour:minute time; for "Mar 7
        // 11:34" this yields month 2, day 7, the current year, 11 and 34.
        if (lineTokens.countTokens() >= 9) {
            while(lineTokens.hasMoreTokens()) {
                String token = lineTokens.nextToken();
                if (idx == 5) {
                    month = getMonth(token);
                }
                else if (idx == 6) {
                    day = Integer.parseInt(token);
                }
                else if (idx == 7) {
                    year  = getYear(token);
                    hours = getHours(token);
                    min   = getMinutes(token);
                }
                idx++;
            }
        }
    
        Calendar cal = Calendar.getInstance();
        // This overload sets only the fields given, so seconds and milliseconds keep the values
        // from the current time.
        cal.set(year,month,day,hours,min);
    
        return cal.getTime();
    }
    
    private int getYear(String yearS) throws Exception {

        int res = 0;
    
        // Listings show a time instead of a year for recent files, and the current year is used
        // then; "1999" gives 1999.
        if (yearS.indexOf(":") == -1) {
            // ok, it's a year
            res = Integer.parseInt(yearS);
        }
        else {
            // it's a date and time
            res = Calendar.getInstance().get(Calendar.YEAR);
        }
        return res;
    }
    
    private int getMonth(String monthS) throws Exception {

        int res = 0;
    
        // An abbreviation not in the map yields null here, and intValue then throws.
        Integer r = (Integer) months.get(monthS);
    
        res = r.intValue();
    
        return res;
    }
    
    private int getHours(String hourRes) throws Exception {

        int res = 0;
    
        // of the form 11:34
        if (hourRes.indexOf(":") == -1) {
          // A year-only column such as "1999" means no time of day, giving midnight.
          return 0;
        }
    
        String hourS = hourRes.substring(0, hourRes.indexOf(":"));
        res = Integer.parseInt(hourS);
    
        return res;
    }
    
    private int getMinutes(String minRes) throws Exception {
    
        int res = 0;
    
        // of the form 11:34
        if (minRes.indexOf(":") == -1) {
          return 0;
        }
        
        // "11:34" gives 34, the part after the colon.
        String minS = minRes.substring(minRes.indexOf(":")+1);
    
        res = Integer.parseInt(minS);
    
        return res;
    }

    public String getJarVersion(String jarName) throws Exception {

        // The whole jar is downloaded into memory and only its manifest is read.
        byte[] buffer = get(jarName);

        JarInputStream jIn = new JarInputStream(new ByteArrayInputStream(buffer));
        Manifest manifest = jIn.getManifest();


        Attributes attr = manifest.getMainAttributes();

        String res = attr.getValue(Attributes.Name.SPECIFICATION_VERSION);

        // A missing Specification-Version attribute is reported as an empty string rather than
        // null.
        if (res == null) {
            res = "";
        }

        jIn.close();

        return res;
    }
    
    private boolean isInString(String inString,
                               String lookFor) {

        // True when lookFor occurs anywhere in inString.
        boolean res = true;

        if (inString.indexOf(lookFor) == -1) {
            res = false;
        }

        return res;
    }
}
