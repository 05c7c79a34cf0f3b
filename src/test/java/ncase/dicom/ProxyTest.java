package ncase.dicom;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

import ncase.util.NCaseUI;

/**
 * A called AE that names a remote DICOM source is proxied: dcmtk's storescu (explicit VR, so the
 * cache adds the file meta group to the object) stores three objects on one association through
 * the proxy; each is cached here and passed on to the remote, dcmtk's dcmqrscp, which takes only a
 * plain data set (0.0.0.0 reaches this machine but is not taken as local).
 */
public class ProxyTest {
    @Test(timeout = 60000)
    public void storeIsCachedAndPassedOn() throws Exception {
        // Skipped, not failed, where dcmqrscp is not installed.
        assumeTrue(new File("/usr/bin/dcmqrscp").exists());
        ServerFixture.start();
        int port = ServerFixture.freePort();
        File db = Files.createTempDirectory("dcmqrscp").toFile();
        File cfg = new File(db, "dcmqrscp.cfg");
        FileWriter w = new FileWriter(cfg);
        // One AE, REMOTE, stores read-write into db. Empty host and vendor tables with ANY let any
        // calling AE, the proxy included, store.
        w.write("NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 4\nHostTable BEGIN\nHostTable END\n"
                + "VendorTable BEGIN\nVendorTable END\nAETable BEGIN\nREMOTE " + db.getPath() + " RW (9, 1024mb) ANY\nAETable END\n");
        w.close();
        Process remote = new ProcessBuilder("dcmqrscp", "-c", cfg.getPath()).start();
        // Waits up to 5 s for dcmqrscp to listen.
        for (int i = 0; i < 50 && !ServerFixture.listening(port); i++) Thread.sleep(100);
        NCaseUI.addProperty("datasource[0].name", "REMOTE");
        NCaseUI.addProperty("datasource[0].type", "dicom");
        NCaseUI.addProperty("datasource[0].value", "dicom://0.0.0.0:" + port + "/REMOTE/PROXY");
        NCaseUI.resetDataSources();
        File objects = Files.createTempDirectory("proxyobjects").toFile();
        // Each copy gets its own SOP Instance UID, so the three count as three objects at the
        // remote.
        for (int i = 1; i <= 3; i++) {
            File copy = new File(objects, "sc" + i + ".dcm");
            Files.copy(new File(IndependentToolTest.SC).toPath(), copy.toPath());
            // waitFor makes sure each copy is changed before storescu reads the folder.
            new ProcessBuilder("dcmodify", "-nb", "-m", "SOPInstanceUID=1.2.826.0.1.3680043.2.1143.1.1.1." + i, copy.getPath()).start().waitFor();
        }
        try {
            String out = IndependentToolTest.runAt("REMOTE", "storescu", "+sd", objects.getPath());
            assertTrue(out, out.indexOf("Store Response (Success)") > 0 && out.indexOf("Release Failed") < 0);
            // The remote's stored objects are counted by the SC_ prefix of their file names.
            assertEquals(3, db.list((dir, name) -> name.startsWith("SC_")).length);
            String sop = "1.2.826.0.1.3680043.2.1143.1.1.1.3";
            // The last object is also in the local cache, under the source's name.
            assertTrue(DicomServerTest.find(new File(NCaseUI.getLocalStudyRoot(), "REMOTE"), NCaseUI.uidToFilename(sop)));
        }
        finally {
            // In finally, so dcmqrscp stops and the source entry goes even when an assertion
            // fails.
            remote.destroy();
            NCaseUI.removeProperty("datasource[0].value");
            NCaseUI.resetDataSources();
        }
    }
}
