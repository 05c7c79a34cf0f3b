/*
 * Holds the reader's settings as mutable static fields with built-in defaults, and keeps them in a
 * key=value config file under the MDS home directory. setRDDB points the paths at a home directory
 * and loads that file, or writes the defaults when it cannot be read. getInfo and updateInfo
 * exchange the same settings as '#'-separated key=value text, and updateInfo also saves them. On
 * Windows the config file is hidden after each save and unhidden before the next. setMail and
 * postMail use the mail fields to send notices over SMTP port 25, and getUID makes timestamp-based
 * ids.
 */
package com.zallalio.rd;

import com.zallalio.mail.MailMessage;
import com.zallalio.mail.PostMan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 *
 * Database class to store the system settings
 */
public class RDDB {

    public static int NUM_BIN = 1;
    public static int DS_TIMOUT = 36000;
    public static String DS_NAME = "MDSREADER";
    public static String DS_QUERY = "dicom://localhost:104/MDSREADER/EXAMPLEAE";
    public static String DS_TYPE = "Dicom_s";
    public static String DS_LOGIN = "admin:PASSWORD_PLACEHOLDER";
    /**
     * These path fields are computed once at class load from user.home. setRDDB recomputes
     * MDS_HOME, DIR_LOG and DIR_CNF but leaves DIR_TMP and DIR_XML unless the config sets them.
     */
    public static String DIR_HOME = System.getProperty("user.home");
    public static String DIR_SPRT = System.getProperty("file.separator");
    public static String MDS_HOME = DIR_HOME + DIR_SPRT + "mds" + DIR_SPRT + "rd";
    public static String DIR_LOG = MDS_HOME + DIR_SPRT + "service.log";
    public static String DIR_CNF = MDS_HOME + DIR_SPRT + "mdsrd.cnf";
    public static String DIR_TMP = "D:/MDSTemp/";
    public static String DIR_XML = "C:/Rimage/XML/";
    public static String RD_CID = "PJMDSLoader";
    public static String RD_HOST = "localhost";
    /**
     * MDSReader overwrites this before setRDDB runs, so it is only the value used when neither the
     * constructor nor the config sets one.
     */
    public static String RD_PORT = "4664";
    // Mail option
    public static boolean MAIL_ON = false;
    public static boolean MAIL_AUTH = false;
    /**
     * Mail fields stay null until set. A null is saved as the text "null", and only MAIL_USER and
     * MAIL_PWD are turned back into null on reading.
     */
    public static String MAIL_SERVER = null;
    public static String MAIL_FROM = null;
    public static String MAIL_TO = null;
    public static String MAIL_USER = null;
    public static String MAIL_PWD = null;
    /**
     * Last timestamp handed out by getUID, used to stop two calls from returning the same value.
     */
    private static String lastUID = "";

    /**
     * Runs attrib only on Windows and does nothing on other systems. exec starts a separate
     * process and does not wait for it to finish.
     */
    private static void hiddenFile(File file) {
        String OS = System.getProperty("os.name").toLowerCase();
        if (OS.indexOf("windows") >= 0) {
            try {
                Runtime.getRuntime().exec("attrib +H \"" + file.getAbsolutePath() + "\"");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void unhiddenFile(File file) {
        String OS = System.getProperty("os.name").toLowerCase();
        if (OS.indexOf("windows") >= 0) {
            try {
                Runtime.getRuntime().exec("attrib -H \"" + file.getAbsolutePath() + "\"");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Function to create unique id from the current UTC time, prefixed with the tag
     */
    public static synchronized String getUID(String tag) {
        String temp = "";
        do {
            SimpleDateFormat dF = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
            dF.setTimeZone(TimeZone.getTimeZone("UTC"));
            temp = dF.format(new Date());
        } while (temp.equals(lastUID));
        lastUID = temp;
        return tag + temp;
    }

    /**
     * Returns false when the file is missing or cannot be read, which makes setRDDB write the
     * defaults instead.
     */
    private static boolean loadProperties() {
        try {
            FileReader fR = new FileReader(DIR_CNF);
            BufferedReader bR = new BufferedReader(fR);
            String line[];
            while (bR.ready()) {
                // The split stops at the first '=', so a value may itself contain '='. Keys that
                // are not listed are ignored, and a later line overrides an earlier one.
                line = bR.readLine().split("=", 2);
                if (line[0].equals("DS_NAME")) {
                    DS_NAME = line[1];
                } else if (line[0].equals("DS_QUERY")) {
                    DS_QUERY = line[1];
                } else if (line[0].equals("DS_TYPE")) {
                    DS_TYPE = line[1];
                } else if (line[0].equals("DS_LOGIN")) {
                    DS_LOGIN = line[1];
                } else if (line[0].equals("DS_TIMOUT")) {
                    DS_TIMOUT = Integer.parseInt(line[1]);
                } else if (line[0].equals("DIR_TMP")) {
                    DIR_TMP = line[1];
                } else if (line[0].equals("DIR_XML")) {
                    DIR_XML = line[1];
                } else if (line[0].equals("RD_CID")) {
                    RD_CID = line[1];
                } else if (line[0].equals("RD_HOST")) {
                    RD_HOST = line[1];
                } else if (line[0].equals("RD_PORT")) {
                    RD_PORT = line[1];
                } else if (line[0].equals("NUM_BIN")) {
                    NUM_BIN = Integer.parseInt(line[1]);
                } // Mail option
                else if (line[0].equals("MAIL_ON")) {
                    // Only the exact lowercase text "true" turns the flag on.
                    MAIL_ON = line[1].equals("true");
                } else if (line[0].equals("MAIL_AUTH")) {
                    MAIL_AUTH = line[1].equals("true");
                } else if (line[0].equals("MAIL_SERVER")) {
                    MAIL_SERVER = line[1];
                } else if (line[0].equals("MAIL_FROM")) {
                    MAIL_FROM = line[1];
                } else if (line[0].equals("MAIL_TO")) {
                    MAIL_TO = line[1];
                } else if (line[0].equals("MAIL_USER")) {
                    MAIL_USER = line[1];
                    if (MAIL_USER.equals("null")) {
                        MAIL_USER = null;
                    }
                } else if (line[0].equals("MAIL_PWD")) {
                    MAIL_PWD = line[1];
                    if (MAIL_PWD.equals("null")) {
                        MAIL_PWD = null;
                    }
                }
            }
            bR.close();
            fR.close();
            return true;
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Rewrites the whole file with all 18 keys that loadProperties reads, so a save and a load
     * round-trip every setting. Any exception makes it return false.
     */
    private static boolean saveProperties() {
        try {
            File tmp = new File(DIR_CNF);
            if (tmp.exists()) {
                unhiddenFile(tmp);
            }
            // The unhide runs as a separate process that exec does not wait for, so this polls
            // once a second until the file is no longer hidden before opening it.
            while(tmp.isHidden())
                Thread.sleep(1000);
            FileWriter fw = new FileWriter(tmp, false);
            BufferedWriter bW = new BufferedWriter(fw);

            // Dicom server option
            bW.write("DS_NAME=" + DS_NAME);
            bW.newLine();
            bW.write("DS_QUERY=" + DS_QUERY);
            bW.newLine();
            bW.write("DS_TYPE=" + DS_TYPE);
            bW.newLine();
            bW.write("DS_LOGIN=" + DS_LOGIN);
            bW.newLine();
            bW.write("DS_TIMOUT=" + DS_TIMOUT);
            bW.newLine();
            bW.write("DIR_TMP=" + DIR_TMP);
            bW.newLine();
            bW.write("DIR_XML=" + DIR_XML);
            bW.newLine();
            // Rimage option
            bW.write("RD_CID=" + RD_CID);
            bW.newLine();
            bW.write("RD_HOST=" + RD_HOST);
            bW.newLine();
            bW.write("RD_PORT=" + RD_PORT);
            bW.newLine();
            bW.write("NUM_BIN=" + NUM_BIN);
            bW.newLine();
            // Mail option
            bW.write("MAIL_ON=" + MAIL_ON);
            bW.newLine();
            bW.write("MAIL_AUTH=" + MAIL_AUTH);
            bW.newLine();
            bW.write("MAIL_SERVER=" + MAIL_SERVER);
            bW.newLine();
            bW.write("MAIL_FROM=" + MAIL_FROM);
            bW.newLine();
            bW.write("MAIL_TO=" + MAIL_TO);
            bW.newLine();
            bW.write("MAIL_USER=" + MAIL_USER);
            bW.newLine();
            bW.write("MAIL_PWD=" + MAIL_PWD);
            bW.newLine();
            bW.close();
            fw.close();
            // Re-hides the file, which is why later saves must unhide it first.
            hiddenFile(tmp);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * If dir is null the current DIR_HOME is kept. With dir "/home/u/mds", MDS_HOME becomes
     * "/home/u/mds/rd" and the config is "/home/u/mds/rd/mdsrd.cnf".
     */
    public static void setRDDB(String dir) {
        String log = null;
        if (dir != null) {
            File tmp = new File(dir);
            if (!tmp.exists()) {
                tmp.mkdirs();
            }
            DIR_HOME = dir;
        }
        MDS_HOME = DIR_HOME + DIR_SPRT + "rd";
        DIR_LOG = MDS_HOME + DIR_SPRT + "service.log";
        DIR_CNF = MDS_HOME + DIR_SPRT + "mdsrd.cnf";
        // MDS_HOME must exist before loading or saving, because saveProperties writes the config
        // into it.
        File tmp = new File(MDS_HOME);
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
        if (!loadProperties()) {
            saveProperties();
        }
        // Created after loading because the config may change DIR_TMP.
        tmp = new File(DIR_TMP);
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
    }

    /**
     * Builds '#'-joined key=value pairs with no trailing '#'. The mail entries appear only when
     * MAIL_ON is set, and MAIL_ON itself is never included, so feeding this text back to
     * updateInfo leaves the mail switch alone.
     */
    public static String getInfo() {
        String info = "";
        // Dicom settings
        info += "DS_NAME=" + DS_NAME + "#";
        info += "DS_QUERY=" + DS_QUERY + "#";
        info += "DS_NAME=" + DS_NAME + "#";
        info += "DS_TYPE=" + DS_TYPE + "#";
        info += "DS_LOGIN=" + DS_LOGIN + "#";
        info += "DS_TIMOUT=" + DS_TIMOUT + "#";
        info += "DIR_TMP=" + DIR_TMP + "#";
        info += "DIR_XML=" + DIR_XML + "#";
        // Rimage settings
        info += "RD_CID=" + RD_CID + "#";
        info += "RD_HOST=" + RD_HOST + "#";
        info += "RD_PORT=" + RD_PORT + "#";
        if (!MAIL_ON) {
            info += "NUM_BIN=" + NUM_BIN;
        } else {
            info += "NUM_BIN=" + NUM_BIN + "#";
            // Mail settings
            info += "MAIL_AUTH=" + MAIL_AUTH + "#";
            info += "MAIL_SERVER=" + MAIL_SERVER + "#";
            info += "MAIL_FROM=" + MAIL_FROM + "#";
            info += "MAIL_TO=" + MAIL_TO + "#";
            info += "MAIL_USER=" + MAIL_USER + "#";
            info += "MAIL_PWD=" + MAIL_PWD;
        }
        return info;
    }

    /**
     * Takes text in the getInfo format, where values cannot contain '#' but may contain '='.
     * Unknown keys are skipped, a repeated key keeps its last value, and the file is saved even
     * when nothing matched.
     */
    public static void updateInfo(String info) {
        String[] buff = info.split("#");
        String[] temp;
        for (int i = 0; i < buff.length; ++i) {
            temp = buff[i].split("=", 2);
            if (temp[0].equals("DS_NAME")) {
                DS_NAME = temp[1];
            } else if (temp[0].equals("DS_QUERY")) {
                DS_QUERY = temp[1];
            } else if (temp[0].equals("DS_TYPE")) {
                DS_TYPE = temp[1];
            } else if (temp[0].equals("DS_LOGIN")) {
                DS_LOGIN = temp[1];
            } else if (temp[0].equals("DS_TIMOUT")) {
                DS_TIMOUT = Integer.parseInt(temp[1]);
            } else if (temp[0].equals("DIR_TMP")) {
                DIR_TMP = temp[1];
            } else if (temp[0].equals("DIR_XML")) {
                DIR_XML = temp[1];
            } else if (temp[0].equals("RD_CID")) {
                RD_CID = temp[1];
            } else if (temp[0].equals("RD_HOST")) {
                RD_HOST = temp[1];
            } else if (temp[0].equals("RD_PORT")) {
                RD_PORT = temp[1];
            } else if (temp[0].equals("NUM_BIN")) {
                NUM_BIN = Integer.parseInt(temp[1]);
            } // Mail option
            else if (temp[0].equals("MAIL_ON")) {
                // The Boolean(String) constructor accepts "true" in any letter case, unlike
                // loadProperties, which needs the exact lowercase text.
                MAIL_ON = new Boolean(temp[1]);
            } else if (temp[0].equals("MAIL_AUTH")) {
                MAIL_AUTH = new Boolean(temp[1]);
            } else if (temp[0].equals("MAIL_SERVER")) {
                MAIL_SERVER = temp[1];
            } else if (temp[0].equals("MAIL_FROM")) {
                MAIL_FROM = temp[1];
            } else if (temp[0].equals("MAIL_TO")) {
                MAIL_TO = temp[1];
            } else if (temp[0].equals("MAIL_USER")) {
                MAIL_USER = temp[1];
                if (MAIL_USER.equals("null")) {
                    MAIL_USER = null;
                }
            } else if (temp[0].equals("MAIL_PWD")) {
                MAIL_PWD = temp[1];
                if (MAIL_PWD.equals("null")) {
                    MAIL_PWD = null;
                }
            }
        }
        saveProperties();
    }

    /**
     * Expects "auth#server#from#to#user#pwd". For "true#S#F#T#U#P" every field is set. When auth
     * is not "true", only the first four fields are read and the user and password keep their
     * earlier values. Mail is switched on and saved, then a confirmation is sent.
     */
    public static void setMail(String info) {
        MAIL_ON = true;
        String[] buff = info.split("#");
        if (buff[0].equals("true")) {
            MAIL_AUTH = true;
            MAIL_USER = buff[4];
            MAIL_PWD = buff[5];
        } else {
            MAIL_AUTH = false;
        }
        MAIL_SERVER = buff[1];
        MAIL_FROM = buff[2];
        MAIL_TO = buff[3];
        saveProperties();
        postMail("Important MDS information will deliver to this address");
    }

    /**
     * MAIL_TO must be set before calling. It is split on ';' and empty parts are skipped, so
     * "A;;B;" reaches A and B.
     */
    public static void postMail(String content) {
        String[] temp = MAIL_TO.split(";");
        PostMan shipper = new PostMan();
        MailMessage mM = null;
        for (int i = 0; i < temp.length; ++i) {
            if (temp[i].length() > 0) {
                mM = MailMessage.newMail(MAIL_FROM,
                        temp[i],
                        MAIL_FROM,
                        temp[i],
                        "[MDS][Information]",
                        content,
                        RDDB.getUID(""),
                        MAIL_USER,
                        MAIL_PWD);
                // Each recipient gets its own connect, send and disconnect cycle to MAIL_SERVER on
                // port 25, with a fresh getUID value passed into each message.
                shipper.connectServer(MAIL_SERVER, 25);
                shipper.sendMail(mM);
                shipper.disconnectServer();
            }
        }
    }
}
