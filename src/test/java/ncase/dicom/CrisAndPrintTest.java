/*
 * Exercises the CRIS queries through a JDBC URL with the ntdfs scheme, the referral-document
 * service and DICOM print. Each CRIS test inserts patient, event and exam rows keyed by a
 * time-derived number so that runs do not collide, then looks the exam up by accession "X-" plus
 * that key. The referral test also puts a JPEG on an FTP server in a folder path built from the
 * key's digits and waits for the service to add a series to a newly stored study. The print test
 * captures standard output to read the printer's log.
 */
package ncase.dicom;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPTransferType;
import ncase.ftp.FtpFixture;
import ncase.query.SQLCrisProcedureList;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;

/**
 * CRIS lists and referral documents through the replacement ntdfs driver, and DICOM print to the
 * printer stand-in.
 */
public class CrisAndPrintTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @Test
    public void crisProcedureList() throws Exception {
        String url = "jdbc:ntdfs:127.0.0.1:3306/cris";
        String user = NCaseUI.getString("DicomService.storageUser");
        String pw = NCaseUI.getString("DicomService.storagePW");
        // The remainder modulo 1e9 always fits in an int. For example, millis ending in 123456789
        // give key 123456789: patient "C123456789", event and exam key 123456789, and accession
        // "X-123456789".
        int key = (int) (System.currentTimeMillis() % 1000000000L);
        // Loading the driver class lets DriverManager resolve jdbc:ntdfs URLs.
        Class.forName("hss.ntdfs.Driver");
        Connection c = DriverManager.getConnection(url, user, pw);
        // Values are given by position, so they follow the column order of the patient table; the
        // question mark is the computer number.
        ServerFixture.update(c, "INSERT INTO patient VALUES (?,'Crisp','Carol','Mrs','1960-05-04','F','N')", "C" + key);
        ServerFixture.update(c, "INSERT INTO events (event_key,computer_number,date,time,site,referrer,attended,deleted)"
                + " VALUES (?,?,'2024-01-02','09:00:00','MAIN','G123','Y','N')", "" + key, "C" + key);
        ServerFixture.update(c, "INSERT INTO exams (exam_key,event_key,examination,date,start_time,end_time,booked_time,status,deleted)"
                + " VALUES (?,?,'XCHES','2024-01-02','09:10:00','09:20:00','09:00:00','CO','N')", "" + key, "" + key);
        c.close();
        SQLCrisProcedureList list = new SQLCrisProcedureList(url);
        list.setLogin(user + ":" + pw);
        // The accession names the exam inserted above, and the query must return exactly that one
        // row.
        list.setParameter("[0x0008][0x0050]", "X-" + key);
        list.doQuery();
        assertEquals(1, list.getSize());
        // The line must contain surname, forename and title in that order; indexOf greater than 0
        // also requires text before them.
        assertTrue(((String) list.getElementAt(0)).indexOf("Crisp Carol Mrs") > 0);
    }

    /** With a GP lookup loaded, an event without a referrer is still listed. */
    @Test
    public void crisProcedureWithoutReferrer() throws Exception {
        String url = "jdbc:ntdfs:127.0.0.1:3306/cris";
        String user = NCaseUI.getString("DicomService.storageUser");
        String pw = NCaseUI.getString("DicomService.storagePW");
        // Plus one keeps this key different from crisProcedureList's even when both tests run in
        // the same millisecond.
        int key = (int) (System.currentTimeMillis() % 1000000000L) + 1;
        Class.forName("hss.ntdfs.Driver");
        Connection c = DriverManager.getConnection(url, user, pw);
        ServerFixture.update(c, "INSERT INTO patient VALUES (?,'Norris','Nina','Ms','1970-03-02','F','N')", "C" + key);
        // This events row leaves out the referrer column, which is the case under test.
        ServerFixture.update(c, "INSERT INTO events (event_key,computer_number,date,time,site,attended,deleted)"
                + " VALUES (?,?,'2024-01-03','10:00:00','MAIN','Y','N')", "" + key, "C" + key);
        ServerFixture.update(c, "INSERT INTO exams (exam_key,event_key,examination,date,start_time,end_time,booked_time,status,deleted)"
                + " VALUES (?,?,'XCHES','2024-01-03','10:10:00','10:20:00','10:00:00','CO','N')", "" + key, "" + key);
        c.close();
        SQLCrisProcedureList list = new SQLCrisProcedureList(url);
        // An empty lookup table is enough to switch the GP lookup on; it is reset to null in
        // finally so other tests run without it.
        list.setGPLookup(new Hashtable());
        try {
            list.setLogin(user + ":" + pw);
            list.setParameter("[0x0008][0x0050]", "X-" + key);
            list.doQuery();
            assertEquals(1, list.getSize());
        } finally {
            list.setGPLookup(null);
        }
    }

    /**
     * A study whose accession names a CRIS exam gets the exam's scanned referral (a JPEG on the
     * FTP server of the CRIS host, port 21) as a series of its own.
     */
    @Test(timeout = 120000)
    public void referralDocumentsFromCris() throws Exception {
        String user = NCaseUI.getString("DicomService.storageUser");
        String pw = NCaseUI.getString("DicomService.storagePW");
        // The key always has eight digits, from 10000000 to 89999999, so it splits into two-digit
        // folder names.
        int key = 10000000 + (int) (System.currentTimeMillis() % 80000000L);
        Class.forName("hss.ntdfs.Driver");
        Connection c = DriverManager.getConnection("jdbc:ntdfs:127.0.0.1:3306/cris", user, pw);
        ServerFixture.update(c, "INSERT INTO exams (exam_key,event_key,deleted) VALUES (?,?,'N')", "" + key, "" + key);
        ServerFixture.update(c, "INSERT INTO avdata (`KEY`,FOREIGN_TABLE,FOREIGN_KEY,DELETED) VALUES (?,'EVENTS',?,'N')", "" + key, "" + key);
        c.close();
        // the in-process FTP server where port 21 is free, else this machine's, with the same account
        FtpFixture own = null;
        // The own FTP server is tried on the control port; if that fails, the exception is
        // ignored, own stays null, and the server already on this machine is used with the same
        // account.
        try {
            own = new FtpFixture(FTPClient.CONTROL_PORT);
        }
        catch (Exception e) {
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        FTPClient ftp = new FTPClient("127.0.0.1");
        ftp.login(FtpFixture.USER, FtpFixture.PASSWORD);
        ftp.setType(FTPTransferType.BINARY);
        String dir = "/rdcs-test";
        String padded = "" + key;
        // For key 12345678 the loop makes /rdcs-test, then /rdcs-test/12, /rdcs-test/12/34 and
        // /rdcs-test/12/34/56; the last two digits never become a folder. Errors from mkdir are
        // ignored so that folders left by earlier runs do no harm.
        for (int i = 0; i <= 6; i += 2) {
            try {
                ftp.mkdir(dir);
            }
            catch (Exception exists) {
            }
            if (i < 6) dir += "/" + padded.substring(i, i + 2);
        }
        // The file is named by the full key inside the last folder, for example
        // /rdcs-test/12/34/56/12345678.
        ftp.put(jpeg.toByteArray(), dir + "/" + key);
        ftp.quit();
        // The root given to the service matches the folder tree built above.
        NCaseUI.addProperty("RDCS.ftpRoot", "/rdcs-test");
        // The brackets carry the database user and password, followed by the FTP user and
        // password.
        DicomRDCS rdcs = new DicomRDCS("cris://127.0.0.1:3306/cris[" + user + "," + pw + ","
                + FtpFixture.USER + "," + FtpFixture.PASSWORD + "]");
        rdcs.setRoot(Files.createTempDirectory("rdcs").toString());
        rdcs.setIdleTime(200);
        rdcs.start();
        try {
            // The accession "X-" plus key ties the stored study to the exam row inserted above.
            DicomFile df = DicomServerTest.store("SCU", "RDCS" + DicomServerTest.RUN, "PJ_SCP", "X-" + key);
            Connection db = ServerFixture.db();
            PreparedStatement q = db.prepareStatement(
                "SELECT COUNT(*) FROM SeriesLevel WHERE StuParent=? AND SerDes='Referral Documents'");
            q.setString(1, DicomServerTest.uid(df, "[0x0020][0x000d]"));
            int n = 0;
            // Polls the count of series described as Referral Documents under the study until one
            // appears; if none appears, the test timeout ends it.
            while (n == 0) {
                Thread.sleep(200);
                ResultSet rs = q.executeQuery();
                rs.next();
                n = rs.getInt(1);
            }
            db.close();
        }
        finally {
            rdcs.abort();
            // The service is unregistered as a storage listener so that stores in later tests do
            // not start it.
            NCaseUI.removeStorageListener(rdcs);
            if (own != null) own.stop();
        }
    }

    @Test
    public void printToThePrinter() throws Exception {
        // The URL gives the printer's host and port, called AE PRINTER and calling AE SCU.
        DicomPrinter printer = new DicomPrinter("dicom://127.0.0.1:10400/PRINTER/SCU");
        printer.open();
        printer.setFilmSize("14INX17IN");
        Vector q = new Vector();
        q.addElement(new DicomFile(true, new File("src/test/resources/ncase/dicom/sc.dcm").getPath()));
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            printer.printJobAndClose(q);
            // Waits at most 100 times 100 ms, that is 10 seconds, for the printer's "job done"
            // line.
            for (int i = 0; i < 100 && log.toString().indexOf("job done") < 0; i++) Thread.sleep(100);
        }
        finally {
            System.setOut(out);
        }
        // The log must report a film of one image for PRINTER at the host and port used above.
        assertTrue(log.toString(), log.toString().indexOf("film of 1 image(s) for PRINTER@127.0.0.1:10400") >= 0);
    }
}
