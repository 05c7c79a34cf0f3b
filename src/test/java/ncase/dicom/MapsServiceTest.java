package ncase.dicom;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.Test;

import ncase.util.DicomFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * A called AE that names a MAPS source is served by DicomMapsService: what is stored there becomes
 * a MAPS study (header and data files), C-FIND lists it by the query config of the server
 * (server/config/nm_fm.hd) and C-MOVE sends it on as DICOM, here to the in-box.
 */
public class MapsServiceTest {
    @Test(timeout = 60000)
    public void storeFindAndMove() throws Exception {
        ServerFixture.start();
        File config = new File(ServerFixture.data, "config/nm_fm.hd");
        config.getParentFile().mkdirs();
        Files.copy(new File("server/config/nm_fm.hd").toPath(), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File inbox = new File(NCaseUI.getUserRoot(), "dcminbox/INBOXSCP/MAPS");
        NCaseUI.addProperty("pjuser.home", ServerFixture.data.getPath() + "/");
        NCaseUI.addProperty("datasource[0].name", "MAPS");
        NCaseUI.addProperty("datasource[0].type", "maps");
        NCaseUI.addProperty("datasource[0].value", "ftp://0.0.0.0/study/MAPS");
        NCaseUI.resetDataSources();
        try {
            String patient = "MAPS" + DicomServerTest.RUN;
            DicomFile df = DicomServerTest.store("SCU", patient, "MAPS");
            String study = DicomServerTest.uid(df, "[0x0020][0x000d]");
            File maps = new File(ServerFixture.data, "study/MAPS/SCU/" + study);
            assertTrue(new File(maps, "image1.hd").exists() && new File(maps, "image1.dt").exists());

            DicomServiceManager dsm = DicomServerTest.associate("SCU", "MAPS", DicomServerTest.STUDY_ROOT_FIND);
            dsm.find(patient, null, null, null, null, null, 1, false);
            Vector v = dsm.readServiceObject();
            dsm.release();
            assertEquals(study, ((MessageItem) v.elementAt(0)).getUID("[0x0020][0x000d]"));

            dsm = DicomServerTest.associate("SCU", "MAPS", DicomServerTest.STUDY_ROOT_MOVE);
            dsm.move(patient, study, null, null, "INBOXSCP", false, -1, null);
            dsm.readServiceObject();
            dsm.release();
            assertTrue(new File(inbox, NCaseUI.uidToDirectory(study)).isDirectory());
        }
        finally {
            NCaseUI.removeProperty("pjuser.home");
            NCaseUI.removeProperty("datasource[0].value");
            NCaseUI.resetDataSources();
        }
    }
}
