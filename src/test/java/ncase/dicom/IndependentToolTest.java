package ncase.dicom;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import ncase.hl7.Hl7ServiceManager;

/**
 * The started server against an independent DICOM tool, Debian's dcmtk (echoscu, storescu,
 * findscu, movescu), including the modality worklist.
 */
public class IndependentToolTest {
    static final String SC = "src/test/resources/ncase/dicom/sc.dcm";
    static final String STUDY = "StudyInstanceUID=1.2.826.0.1.3680043.2.1143.1";

    @BeforeClass
    public static void startServer() throws Exception {
        assumeTrue(new File("/usr/bin/echoscu").exists());
        ServerFixture.start();
    }

    static String run(String... cmd) throws Exception {
        return runAt("PJ_SCP", cmd);
    }

    /** Runs the tool against the server's called AE; the last argument is a file ("" for none). */
    static String runAt(String called, String... cmd) throws Exception {
        String[] all = new String[cmd.length + 6];
        System.arraycopy(cmd, 0, all, 0, cmd.length - 1);
        all[cmd.length - 1] = "-v";
        all[cmd.length] = "-aet";
        all[cmd.length + 1] = "TOOL";
        all[cmd.length + 2] = "-aec";
        all[cmd.length + 3] = called;
        all[cmd.length + 4] = "127.0.0.1";
        all[cmd.length + 5] = "" + ServerFixture.dicomPort;
        String[] withFile = all;
        if (cmd[cmd.length - 1].length() > 0) {
            withFile = new String[all.length + 1];
            System.arraycopy(all, 0, withFile, 0, all.length);
            withFile[all.length] = cmd[cmd.length - 1];
        }
        Process p = new ProcessBuilder(withFile).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void echoStoreFindMove() throws Exception {
        assertTrue(run("echoscu", "").indexOf("Echo Response (Success)") > 0);
        assertTrue(run("storescu", SC).indexOf("Store Response (Success)") > 0);
        String found = run("findscu", "-S", "-k", "QueryRetrieveLevel=SERIES", "-k", STUDY, "-k", "SeriesInstanceUID", "");
        assertTrue(found, found.indexOf("1.2.826.0.1.3680043.2.1143.1.1]") > 0);
        String moved = run("movescu", "-S", "-aem", "INBOXSCP", "-k", "QueryRetrieveLevel=STUDY", "-k", STUDY, "");
        assertTrue(moved, moved.indexOf("Final Move Response (Success)") > 0);
    }

    /** An order for today from HL7 is on the worklist. */
    @Test
    public void modalityWorklist() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String acc = "W" + Long.toString(System.currentTimeMillis(), 36);
        Hl7ServiceManager sm = new Hl7ServiceManager(new Socket("127.0.0.1", ServerFixture.hl7Port));
        sm.sendMessage("\u000bMSH|^~\\&|HIS|HOSP|PACS|RAD|" + today + "120000||ORM^O01|" + acc + "|P|2.3\rPID|||P" + acc
                + "||Work^List||19800202|F\rPV1||O\rORC|NW|O" + acc + "|" + acc + "||SC\rOBR|1|O" + acc + "|" + acc
                + "|XRCHEST^Chest|||" + today + "120000||||||||||||||||||F\u001c\r");
        sm.dispose();
        String wl = run("findscu", "-W", "-k", "ScheduledProcedureStepSequence[0].Modality", "-k", "PatientID",
                "-k", "AccessionNumber=" + acc, "");
        assertTrue(wl, wl.indexOf("P" + acc) > 0);
    }
}
