/*
 * Starts the server once for the whole test run in a new temporary folder, and gives the tests a
 * database connection and a few query helpers. start() copies the shipped server/server.txt into
 * that folder and appends the ports, paths, forwarding pairs and alias chosen here, then launches
 * the server from the copy. Tests call start() first and only then read the public port fields and
 * data. db() builds its connection from whatever settings NCaseUI holds when it is called.
 * settingsAndDb() loads the shipped settings into NCaseUI before it connects.
 */
package ncase.dicom;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ncase.util.NCaseUI;

import org.junit.Assume;

/**
 * Starts the server once for all tests, from the shipped server/server.txt (the database
 * connection is set there only) with free loopback ports and a data folder of its own.
 */
public class ServerFixture {
    /**
     * Each port comes from freePort() and stays 0 until start() has run.
     */
    public static int dicomPort, hl7Port, httpPort, inboxPort, destPort, smtpPort;
    /**
     * The folder that holds the written server.txt, the server.log that errorlog names, and the
     * study cache under data/study.
     */
    public static File data;
    /**
     * Set only at the end of start(), so a later call returns at once and keeps the same ports and
     * folder.
     */
    private static boolean started;

    public static synchronized void start() throws Exception {
        // start() is synchronized on the class, so a second caller waits here and then returns
        // without starting a second server.
        if (started) return;
        data = Files.createTempDirectory("dicomserver").toFile();
        dicomPort = freePort();
        hl7Port = freePort();
        httpPort = freePort();
        inboxPort = freePort();
        destPort = freePort();
        smtpPort = freePort();
        File settings = new File(data, "server.txt");
        FileWriter w = new FileWriter(settings);
        // The shipped settings go in unchanged first. The appended block starts with a newline, so
        // its first key gets a line of its own even if the shipped file has no trailing newline.
        w.write(new String(Files.readAllBytes(new File("server/server.txt").toPath())));
        // Index 0 pairs the called AE FWD with destPort. Index 1 pairs MAIL with MAILAE at port 1,
        // and alias[0] gives MAILAE the port smtpPort.
        w.write("\nDicomService.port=" + dicomPort + "\nHl7Service.port=" + hl7Port
                + "\nHttpService.port=" + httpPort + "\nHttpService.root=" + new File("server").getAbsolutePath()
                + "\nDicomCache.path=" + data.getPath() + "/study\nerrorlog=" + data.getPath() + "/server.log"
                + "\ninbox.port=" + inboxPort + "\nINBOXSCP.HostPort=127.0.0.1:" + inboxPort
                + "\nDEST.HostPort=127.0.0.1:" + destPort
                + "\nDicomCache.forwardFrom[0]=FWD/PJ_SCP\nDicomCache.forwardTo[0]=dicom://127.0.0.1:" + destPort + "/DEST/PJ_SCP"
                + "\nDicomCache.forwardFrom[1]=MAIL/PJ_SCP\nDicomCache.forwardTo[1]=dicom://127.0.0.1:1/MAILAE/PJ_SCP"
                + "\nalias[0].ae=MAILAE\nalias[0].host=127.0.0.1\nalias[0].port=" + smtpPort
                + "\nalias[0].to=radiology@example.org\nalias[0].account=pacs@example.org"
                + "\nForwarder.checkInterval=1\nDicomCache.allowAutoDelete=true\nDicomcache.maxAge=36500\nAger.checkInterval=3600\n");
        w.close();
        // The settings path given here is the copy in data, not the shipped file.
        DicomServerStart.start(settings.getPath());
        // Polls the DICOM port up to 50 times, 100 ms apart, for about 5 s in all. started is set
        // even if the port never opens.
        for (int i = 0; i < 50 && !listening(dicomPort); i++) Thread.sleep(100);
        started = true;
    }

    /** A connection to the server's database, as the settings name it. */
    public static Connection db() throws Exception {
        // Reads the URL, user and password from NCaseUI when called, so these settings must
        // already be loaded.
        return DriverManager.getConnection(NCaseUI.getString("DicomService.db"),
                NCaseUI.getString("DicomService.storageUser"), NCaseUI.getString("DicomService.storagePW"));
    }

    /** The settings of server/server.txt read as the desktop reads them (its screens need a display), and their database. */
    public static Connection settingsAndDb() throws Exception {
        // On a headless machine the test is skipped rather than failed.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // Constructing NCaseUI with a file: URL of the shipped settings loads them before db()
        // reads them.
        new NCaseUI("file:" + new File("server/server.txt").getAbsolutePath());
        return db();
    }

    /** How many instances of a SOP instance UID the database holds. */
    public static int rows(String sopUid) throws Exception {
        Connection c = db();
        PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM InstanceTable WHERE ImageUID=?");
        s.setString(1, sopUid);
        ResultSet rs = s.executeQuery();
        // COUNT(*) always yields one row, so next() succeeds and the result is 0 when nothing
        // matches.
        rs.next();
        int n = rs.getInt(1);
        // The method opens and closes its own connection, so callers pass only the UID.
        c.close();
        return n;
    }

    /** Runs an update with its values as parameters. */
    public static void update(Connection db, String sql, String... values) throws Exception {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so values[0] binds the first ?. Every value is bound as
            // a string.
            for (int i = 0; i < values.length; i++) s.setString(i + 1, values[i]);
            s.executeUpdate();
        }
    }

    public static int freePort() throws Exception {
        // Port 0 lets the OS pick any free port. The socket is closed before returning so the
        // server can bind that port itself.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    static boolean listening(int port) {
        try {
            // Connecting and closing at once is the probe. A refused or failed connect throws and
            // reads as not listening.
            new Socket("127.0.0.1", port).close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
