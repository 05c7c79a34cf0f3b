package ncase.dicom;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import ncase.query.SQLCrisProcedureList;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;

/**
 * CRIS lists through the replacement ntdfs driver, and DICOM print to the printer stand-in.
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
        int key = (int) (System.currentTimeMillis() % 1000000000L);
        Class.forName("hss.ntdfs.Driver");
        Connection c = DriverManager.getConnection(url, user, pw);
        Statement s = c.createStatement();
        s.execute("INSERT INTO patient VALUES ('C" + key + "','Crisp','Carol','Mrs','1960-05-04','F','N')");
        s.execute("INSERT INTO events (event_key,computer_number,date,time,site,referrer,attended,deleted)"
                + " VALUES (" + key + ",'C" + key + "','2024-01-02','09:00:00','MAIN','G123','Y','N')");
        s.execute("INSERT INTO exams (exam_key,event_key,examination,date,start_time,end_time,booked_time,status,deleted)"
                + " VALUES (" + key + "," + key + ",'XCHES','2024-01-02','09:10:00','09:20:00','09:00:00','CO','N')");
        c.close();
        SQLCrisProcedureList list = new SQLCrisProcedureList(url);
        list.setLogin(user + ":" + pw);
        list.setParameter("[0x0008][0x0050]", "X-" + key);
        list.doQuery();
        assertEquals(1, list.getSize());
        assertTrue(((String) list.getElementAt(0)).indexOf("Crisp Carol Mrs") > 0);
    }

    @Test
    public void printToThePrinter() throws Exception {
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
            for (int i = 0; i < 100 && log.toString().indexOf("job done") < 0; i++) Thread.sleep(100);
        }
        finally {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().indexOf("film of 1 image(s) for PRINTER@127.0.0.1:10400") >= 0);
    }
}
