package ncase.dicom;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.util.Hdr;
import ncase.util.MedicalAlarm;
import ncase.util.NCaseUI;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
*
* Title:        NuclearCase runtime application
* Description:  Alarm checking supports multiple hosting systems.
*
*/

public class DicomAlarmChecker {

    private String serviceURL;
    private String jdbcurl;
    private String dbuser;
    private String dbpw;

    /** Cache alarms for a short time */
    private static final Hashtable alarmCache = new Hashtable();

    //<editor-fold defaultstate="collapsed" desc="Constructor">

    /**
    * Create an AlarmChecker. If the serviceURL is cris:// then patient ID's will
    * be verified too.
    */
    public DicomAlarmChecker(String serviceURL)  throws RISException {
        this.serviceURL=serviceURL;
        //-----------------------------------------------///
        // Check HSS           ///////////////////////////////
        if (serviceURL.startsWith("cris://")) {
            try {
                Class.forName( "org.apache.log4j.Logger" );
                Logger hssLogger = Logger.getLogger("hss.ntdfs");
                hssLogger.setLevel(Level.INFO);
                ConsoleAppender appender=
                    new ConsoleAppender(new SimpleLayout());
                appender.setName("PJ NTDFS CONSOLE LOGGER");
                appender.activateOptions();
                hssLogger.addAppender(appender);
            } catch (Exception e) {
                throw new RISException("DicomAlarmChecker - Missing the log4j logger log4j.jar");
            }
            try {
                // Loading the driver class lets DriverManager find it for jdbc:ntdfs URLs.
                Class.forName( "hss.ntdfs.Driver" );
            } catch (Exception e) {
                throw new RISException("DicomAlarmChecker - Missing the ntdfs jdbc driver ntdfs.jar");
            }
        } //-----------------------------------------------///
        // Extract usr/pw from the serviceURL
        int usrpwPos = serviceURL.indexOf("[");
        if (usrpwPos<=0) {
            throw new RISException("DicomAlarmChecker - no [user,pw] for "+serviceURL);
        } else {
            String jdbc= serviceURL.substring(0,usrpwPos);
            // schemePos+3 skips the "://". Every scheme is mapped to jdbc:ntdfs.
            int schemePos=jdbc.indexOf(":");
            // read the host part and drop the scheme
            jdbcurl="jdbc:ntdfs:"+jdbc.substring(schemePos+3);
            String usr = serviceURL.substring(usrpwPos+1);
            if (!usr.endsWith("]")) {
                throw new RISException("DicomAlarmChecker - no user/pw in "+serviceURL);
            } else {
                usr = usr.substring(0,usr.length()-1);
            }
            // A comma or colon separates user from password, so neither may contain one. Tokens
            // after the second are ignored.
            StringTokenizer st = new StringTokenizer(usr,",:");
            if (st.countTokens()<2) {
                throw new RISException("DicomAlarmChecker - no [user,pw] in "+serviceURL);
            }
            dbuser=st.nextToken();
            dbpw=st.nextToken();

        }
    }//</editor-fold>

    /**
    * Check for CRIS alarms on this patient ID
    * @param patid The patient's CRIS number
    * @return A string which describes any alarms found
    */
    public String doAlarmCollection(String patid) throws RISException {
        return doAlarmCollection(patid,null);
    }

    /**
    * Check for CRIS alarms on this patient ID
    * @param patid The patient's CRIS number
    * @return A string which describes any alarms found
    */
    public String doAlarmCollection(String patid, Hdr patientInfo) throws RISException {
        MedicalAlarm[] maarr=null;
        // The cache is static and keyed by patid alone, so all checkers share it whatever their
        // serviceURL.
        Object value = alarmCache.get(patid);
        if (value!=null) {
            // Use alarms from the cache
            maarr = (MedicalAlarm[])value;
        } else {
            // Go and fetch alarms
            maarr = getAllHSSAlarms(patid,patientInfo);
        }
        // If cris number does not  match anyone at all, make one alarm for the whole
        // collection process to die on cleanly
        if (maarr==null || maarr.length<1) {
            maarr= new MedicalAlarm[1];
            // The placeholder has no text, so the result is null. Caching it keeps an unknown
            // patid from querying again until the entry expires.
            maarr[0] = new MedicalAlarm(patid,null,0.0,null,null);
        }
        // put alarms in the cache, to stop excessive DB access (only for the main patid)
        alarmCache.put(patid,maarr);
        // Pruning runs on every call, cache hits included.
        deleteOldCachedAlarmReferences();

        String result=null;
        for (int i=0; i<maarr.length;i++) {
            String alarm = maarr[i].text1;
            if (alarm!=null) {
                String t2=maarr[i].text2;
                // A blank text2 is left off rather than adding a trailing comma.
                if (t2!=null && t2.trim().length()>0) {
                    alarm = alarm+","+t2;
                }
                // Text is upper-cased in the system locale, and alarms are joined with a
                // backslash, the DICOM value separator: LATEX,SEVERE and ASTHMA give
                // LATEX,SEVERE\ASTHMA.
                alarm = alarm.toUpperCase(NCaseUI.getSystemLocale());
                if (result==null) {
                    result=alarm;
                } else {
                    result = result+"\\"+alarm;
                }
            }
        }
        return result;
    }


    /**
     * Get all alarms
     * @returns An array of MedicalAlarm entities
     */
    public MedicalAlarm[] getAllAlarms() throws RISException {
        return getAllAlarms(null);
    }

    /**
    * Get all alarms in the RIS
    * @returns An array of MedicalAlarm entities
    */
    public MedicalAlarm[] getAllAlarms(String patid) throws RISException {
        return getAllHSSAlarms(patid,null);
    }

    /**
    * Get all alarms in the RIS
    * @returns An array of MedicalAlarm entities
    */
    public MedicalAlarm[] getAllAlarms(String patid, Hdr patientInfo) throws RISException {
        return getAllHSSAlarms(patid,patientInfo);
    }


    /**
    * Get all alarm entries in or just for one patient
    */
    private MedicalAlarm[] getAllHSSAlarms(String patid, Hdr patientInfo) throws RISException {
        if (patid!=null) {
            // check the patid is an integer
            try {
                // patid is pasted into the SQL text, so it must parse as an int: digits with an
                // optional sign, within int range.
                Integer.parseInt(patid);
            } catch (Exception e) {
                throw new RISException("DicomAlarmChecker:getAllHSSAlarms illegal CRIS number:"+patid);
            }
        }
        Connection connection=null;
        Vector mav = new Vector();
        try {
            connection = DriverManager.getConnection(this.jdbcurl,dbuser,dbpw);
            if (patid!=null) {
                try {
                    // compare patient id, name, forenames, title, dob and sex
                    Statement s = connection.createStatement();
                    // execute returns false when there is no result set.
                    boolean worked = s.execute("SELECT * FROM patient WHERE computer_number="+patid+";");
                    if (!worked) {
                        try {
                            s.close();
                        } catch (Exception e) {
                        }
                        throw new RISException("No match for CRIS number: "+patid);
                    }
                    ResultSet rs = s.getResultSet();
                    if (!rs.next()) {
                        try {
                            rs.close();
                        } catch (Exception e) {
                        }
                        try {
                            s.close();
                        } catch (Exception e) {
                        }
                        throw new RISException("No patient for CRIS number: "+patid);
                    } else if (patientInfo!=null) {
                        // Compare the patient info to make sure that the CRIS ID really corresponds to the right identity
                        if (!cmpRISPatient(patientInfo,rs.getString("surname"),rs.getString("forenames"),
                                            rs.getString("title"),rs.getString("dob"),rs.getString("sex"))) {
                            try {
                                rs.close();
                            } catch (Exception e) {
                            }
                            try {
                                s.close();
                            } catch (Exception e) {
                            }
                            throw new RISException("Patient does not match CRIS number: "+patid);
                        }
                    }
                    try {
                        s.close();
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    // This also catches the RISExceptions thrown above, which are rethrown wrapped
                    // as "Failed to check id".
                    if (e.toString().indexOf("did not return any data")>=0) {
                        // no data returned - no patid found
                        throw new RISException("No Patient with CRIS Number:"+patid);
                    } else {
                        throw new RISException("Failed to check id:"+e);
                    }
                }
            }
            Statement s1 = connection.createStatement();
            String sql;
            if (patid==null) {
                sql = "SELECT * FROM alarm;";
            } else {
                sql = "SELECT * FROM alarm WHERE computer_number="+patid+";";
            }
            boolean status = s1.execute(sql);
            if (status) {
                ResultSet rs = s1.getResultSet();
                while (rs.next()) {
                    mav.addElement(new MedicalAlarm(
                        rs.getString("computer_number"),
                        rs.getString("alarm_code"),
                        rs.getInt("severity"),
                        rs.getString("text_1"),
                        rs.getString("text_2")
                    ));
                }
                try {
                    rs.close();
                } catch (Exception e) {
                }
                try {
                    s1.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            // A driver message containing "did not return any data" counts as no alarms and falls
            // through to an empty array. Any other failure closes the connection and throws. If
            // getConnection failed, connection is null, and the failing close is ignored.
            if (e.toString().indexOf("did not return any data")<0) {
                try {
                    connection.close();
                } catch (Exception ce) {
                }
                throw new RISException("DicomAlarmChecker:getAllHSSAlarms failed:"+e);
            }
        }
        try {
            connection.close();
        } catch (Exception e) {
        }
        // A patient with no alarms gives a zero-length array, never null.
        MedicalAlarm[] maa = new MedicalAlarm[mav.size()];
        for (int i=0;i<maa.length;i++) {
            maa[i]=(MedicalAlarm)mav.elementAt(i);
        }
        return maa;
    }

    /**
    * Delete old alarm references from the cache after 24 hours
    */
    private void deleteOldCachedAlarmReferences() {
        // keys() and elements() are read in parallel, relying on both walking the table in the
        // same order.
        Enumeration keys = alarmCache.keys();
        Enumeration values = alarmCache.elements();
        long nowtime = System.currentTimeMillis();
        while (keys.hasMoreElements()) {
            String patid=(String)keys.nextElement();
            MedicalAlarm[] keyAlarms=(MedicalAlarm[])values.nextElement();
            boolean deleted=true;
            try {
                // Only the first alarm's createdAt dates the entry. Arrays stored by
                // doAlarmCollection always have at least one element.
                long createdAt=keyAlarms[0].createdAt;
                long delta=nowtime-createdAt;
                System.out.println("Check delete alarm "+keyAlarms[0].patid+" age is "+(delta/(60*1000L))+" mins");
                //24 hours
                if (delta<1000L*60*60*24) {
                    deleted=false;
                }
            } catch (Exception e) {
                // unreadable entries are dropped from the cache
            }
            if (deleted) {
                alarmCache.remove(patid);
            }
        }
    }

    /**
    * Patient identity check; currently every patient is accepted
    **/
    private boolean cmpRISPatient(Hdr patientInfo,String sc,String g,String t, String d,String sx) {
        return true;
    }

}
