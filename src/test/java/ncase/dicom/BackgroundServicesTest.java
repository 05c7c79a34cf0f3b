/*
 * Starts the shared server once; then each test turns on one background service and polls until
 * its effect shows, leaving the JUnit timeout to fail a test that never sees it. Forwarding is
 * seen as a file under a second listener's folder, mail as a received message, ageing as the
 * database row disappearing, and quarantine as the service's line on standard output.
 */
package ncase.dicom;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import ncase.util.DicomFile;
import ncase.util.NCaseUI;

/**
 * The background services that the settings turn on: forwarding, ageing and quarantine.
 */
public class BackgroundServicesTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    /** What FWD stores is forwarded to DEST (a second listener) by the forwarder. */
    @Test(timeout = 120000)
    public void forwardToAnotherAE() throws Exception {
        // The second listener must be running before the store, so the forwarder has somewhere to
        // connect.
        DICOMServer dest = new DICOMServer(ServerFixture.destPort, true);
        dest.start();
        DicomFile df = DicomServerTest.store("FWD", "FWD" + DicomServerTest.RUN);
        // The forwarded copy is looked for by the file name derived from the instance UID, under
        // DEST/PJ_SCP in the local study root.
        String name = NCaseUI.uidToFilename(DicomServerTest.uid(df, "[0x0008][0x0018]"));
        File arrived = new File(NCaseUI.getLocalStudyRoot(), "DEST/PJ_SCP");
        while (!DicomServerTest.find(arrived, name)) Thread.sleep(500);
        dest.dispose();
    }

    /** What MAIL stores goes by e-mail to the alias that the rule names. */
    @Test(timeout = 120000)
    public void forwardByMail() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(ServerFixture.smtpPort, "127.0.0.1", "smtp"));
        mail.start();
        try {
            DicomServerTest.store("MAIL", "MAIL" + DicomServerTest.RUN);
            while (mail.getReceivedMessages().length == 0) Thread.sleep(500);
            assertEquals("radiology@example.org", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        }
        finally {
            mail.stop();
        }
    }

    @Test(timeout = 60000)
    public void ageing() throws Exception {
        DicomFile df = DicomServerTest.store("SCU", "AGE" + DicomServerTest.RUN);
        String sop = DicomServerTest.uid(df, "[0x0008][0x0018]");
        assertEquals(1, ServerFixture.rows(sop));
        Thread.sleep(2000);
        // maxAge is lowered only after the object has waited two seconds, and it is put back to
        // 36500 in finally so the objects of later tests are not aged away.
        NCaseUI.addProperty("Dicomcache.maxAge", "1");
        DicomAger ager = new DicomAger();
        ager.start();
        try {
            while (ServerFixture.rows(sop) > 0) Thread.sleep(200);
        }
        finally {
            ager.abort();
            NCaseUI.addProperty("Dicomcache.maxAge", "36500");
        }
    }

    @Test(timeout = 60000)
    public void quarantine() throws Exception {
        // The file sits four folders deep under DEST/PJ_SCP in the pre-forward cache, where the
        // quarantine service looks for held objects.
        File held = new File(NCaseUI.getLocalPreForwardCache(), "DEST/PJ_SCP/Q1/Q2/x.dcm");
        held.getParentFile().mkdirs();
        Files.copy(new File("src/test/resources/ncase/dicom/sc.dcm").toPath(), held.toPath());
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard output is captured because the service's log line is the only sign checked; the
        // original stream is restored in finally.
        System.setOut(new PrintStream(log, true));
        DicomQuarantineService q = new DicomQuarantineService();
        // A minimum age of zero lets the file copied just now qualify at once.
        q.setFileMinAge(0);
        q.start();
        try {
            while (log.toString().indexOf("DicomQuarantineService processing") < 0) Thread.sleep(200);
        }
        finally {
            q.abort();
            System.setOut(out);
            held.delete();
        }
    }
}
