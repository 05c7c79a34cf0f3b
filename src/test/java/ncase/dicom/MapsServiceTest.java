/*
 * Before each test, datasource 0 is registered as a MAPS source and the server's query config is
 * copied into the fixture's data folder; after each test the properties are removed and the
 * sources reset. The first test stores, finds and moves through the project's own DICOM client.
 * The other two drive dcmtk's command-line tools and are skipped when those tools are not
 * installed. A study counts as kept when image1.hd exists under study/MAPS, then the calling AE,
 * then the study UID.
 */
package ncase.dicom;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ncase.util.DicomFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * A called AE that names a MAPS source is served by DicomMapsService: what is stored there becomes
 * a MAPS study (header and data files), C-FIND lists it by the query config of the server
 * (server/config/nm_fm.hd) and C-MOVE sends it on as DICOM, here to the in-box and to dcmtk's storescp.
 */
public class MapsServiceTest {
    File inbox;

    /**
     * Runs before every test, so the data sources are rebuilt from these properties each time by
     * resetDataSources.
     */
    @Before
    public void maps() throws Exception {
        ServerFixture.start();
        File config = new File(ServerFixture.data, "config/nm_fm.hd");
        config.getParentFile().mkdirs();
        // REPLACE_EXISTING lets repeated setups overwrite the copy left by an earlier test.
        Files.copy(new File("server/config/nm_fm.hd").toPath(), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // In-box folder for the called AE INBOXSCP with the MAPS source, where the move in the
        // first test should deliver.
        inbox = new File(NCaseUI.getUserRoot(), "dcminbox/INBOXSCP/MAPS");
        NCaseUI.addProperty("pjuser.home", ServerFixture.data.getPath() + "/");
        NCaseUI.addProperty("datasource[0].name", "MAPS");
        NCaseUI.addProperty("datasource[0].type", "maps");
        NCaseUI.addProperty("datasource[0].value", "ftp://0.0.0.0/study/MAPS");
        NCaseUI.resetDataSources();
    }

    @After
    public void reset() {
        // Only pjuser.home and the source's value are removed; its name and type stay set until
        // the next setup.
        NCaseUI.removeProperty("pjuser.home");
        NCaseUI.removeProperty("datasource[0].value");
        NCaseUI.resetDataSources();
    }

    @Test(timeout = 60000)
    public void storeFindAndMove() throws Exception {
        String patient = "MAPS" + DicomServerTest.RUN;
        DicomFile df = DicomServerTest.store("SCU", patient, "MAPS");
        String study = DicomServerTest.uid(df, "[0x0020][0x000d]");
        // The calling AE, SCU, is part of the storage path, between study/MAPS and the study UID.
        File maps = new File(ServerFixture.data, "study/MAPS/SCU/" + study);
        assertTrue(new File(maps, "image1.hd").exists() && new File(maps, "image1.dt").exists());

        DicomServiceManager dsm = DicomServerTest.associate("SCU", "MAPS", DicomServerTest.STUDY_ROOT_FIND);
        dsm.find(patient, null, null, null, null, null, 1, false);
        Vector v = dsm.readServiceObject();
        dsm.release();
        // The first find result must carry the study UID of the object just stored.
        assertEquals(study, ((MessageItem) v.elementAt(0)).getUID("[0x0020][0x000d]"));

        dsm = DicomServerTest.associate("SCU", "MAPS", DicomServerTest.STUDY_ROOT_MOVE);
        dsm.move(patient, study, null, null, "INBOXSCP", false, -1, null);
        dsm.readServiceObject();
        dsm.release();
        // The move counts as delivered when the folder named from the study UID exists in the
        // in-box.
        assertTrue(new File(inbox, NCaseUI.uidToDirectory(study)).isDirectory());
    }

    /** An NM object of a new study (dcmtk's dcmodify on the test object), in dir. */
    static String nm(File dir, String study) throws Exception {
        File f = new File(dir, study + ".dcm");
        Files.copy(new File(IndependentToolTest.SC).toPath(), f.toPath());
        // dcmodify edits the copy in place, without a backup, setting the SOP class, modality NM
        // and the three UIDs; for study S the series is S.1 and the instance is S.1.1.
        Process p = new ProcessBuilder("dcmodify", "-nb", "-i", "(0008,0016)=1.2.840.10008.5.1.4.1.1.20", "-i", "(0008,0060)=NM",
                "-i", "(0020,000d)=" + study, "-i", "(0020,000e)=" + study + ".1", "-i", "(0008,0018)=" + study + ".1.1",
                f.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return study;
    }

    static String newStudy(int n) {
        // The current millis keep UIDs unique across runs, and n separates studies made within the
        // same millisecond.
        return "1.2.826.0.1.3680043.2.1143.9." + System.currentTimeMillis() + "." + n;
    }

    /** Two NM studies stored by dcmtk's storescu on one association are both kept as MAPS studies. */
    @Test(timeout = 60000)
    public void twoStudiesOnOneAssociation() throws Exception {
        assumeTrue(new File("/usr/bin/storescu").exists());
        File dir = Files.createTempDirectory("nm").toFile();
        String a = nm(dir, newStudy(1)), b = nm(dir, newStudy(2));
        // With +sd storescu sends every file in the folder, so both studies go over one
        // association.
        String out = IndependentToolTest.runAt("MAPS", "storescu", "+sd", dir.getPath());
        assertFalse(out, out.indexOf("Store Failed") >= 0);
        for (String study : new String[] { a, b })
            assertTrue(study, new File(ServerFixture.data, "study/MAPS/TOOL/" + study + "/image1.hd").exists());
    }

    /** A MAPS study moved to dcmtk's storescp arrives there as DICOM that dcmdump reads without complaint. */
    @Test(timeout = 60000)
    public void moveToStorescp() throws Exception {
        assumeTrue(new File("/usr/bin/storescp").exists());
        File dir = Files.createTempDirectory("nm").toFile();
        String study = nm(dir, newStudy(3));
        IndependentToolTest.runAt("MAPS", "storescu", new File(dir, study + ".dcm").getPath());
        File out = Files.createTempDirectory("storescp").toFile();
        int port = ServerFixture.freePort();
        Process scp = new ProcessBuilder("storescp", "-aet", "MAPSSCP", "-od", out.getPath(), "" + port).start();
        // Tells the server where the move destination MAPSSCP listens; it is removed in finally.
        NCaseUI.addProperty("MAPSSCP.HostPort", "127.0.0.1:" + port);
        try {
            // Waits at most 50 times 100 ms for storescp to accept connections before moving.
            for (int i = 0; i < 50 && !ServerFixture.listening(port); i++) Thread.sleep(100);
            String moved = IndependentToolTest.runAt("MAPS", "movescu", "-S", "-aem", "MAPSSCP", "-k", "QueryRetrieveLevel=STUDY",
                    "-k", "StudyInstanceUID=" + study, "");
            assertTrue(moved, moved.indexOf("Final Move Response (Success)") > 0);
            File[] got = out.listFiles();
            // Exactly one file must have arrived in storescp's output folder.
            assertEquals(1, got.length);
            Process dump = new ProcessBuilder("dcmdump", got[0].getPath()).redirectErrorStream(true).start();
            String text = new String(dump.getInputStream().readAllBytes());
            assertEquals(text, 0, dump.waitFor());
            // The leading newline lets a warning or error on dcmdump's first line match too; the
            // text must also contain the study UID.
            assertTrue(text, text.indexOf(study) > 0 && ("\n" + text).indexOf("\nW: ") < 0 && ("\n" + text).indexOf("\nE: ") < 0);
        }
        finally {
            // storescp is stopped in finally so a failed assertion does not leave it holding the
            // port.
            scp.destroy();
            NCaseUI.removeProperty("MAPSSCP.HostPort");
        }
    }
}
