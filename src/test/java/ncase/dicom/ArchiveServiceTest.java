package ncase.dicom;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

import ncase.util.DicomFile;
import ncase.util.NCaseUI;

/**
 * The rules of the archive service: the database post-fix before an object is sent on, and the
 * local AE and port that stand in for a called AE.
 */
public class ArchiveServiceTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @Test
    public void postFixTakesThePatientFromTheDatabase() throws Exception {
        String pid = "FIX" + DicomServerTest.RUN;
        DicomFile stored = DicomServerTest.store("SCU", pid);
        Connection c = ServerFixture.db();
        PreparedStatement s = c.prepareStatement("UPDATE PatientLevel SET PatNam='Renamed^Rita' WHERE PatID=?");
        s.setString(1, pid);
        s.executeUpdate();
        c.close();
        DicomArchiveService das = new DicomArchiveService(null);
        DicomFile df = new DicomFile(true, das.getImagePath(DicomServerTest.uid(stored, "[0x0008][0x0018]")));
        assertTrue(das.doDBPostFix(df));
        assertEquals("Renamed^Rita", df.getString("[0x0010][0x0010]").trim());
        assertFalse(das.doDBPostFix(df));
    }

    @Test
    public void postFixLeavesAnUnknownStudy() throws Exception {
        DicomFile df = new DicomFile(true, "src/test/resources/ncase/dicom/sc.dcm");
        df.put("[0x0020][0x000d]", "1.2.3.4.5.6.7.8.9.0.unknown");
        assertFalse(new DicomArchiveService(null).doDBPostFix(df));
    }

    @Test
    public void localAEAndPortForACalledAE() throws Exception {
        NCaseUI.addProperty("datasource[1].name", "PACSB");
        NCaseUI.addProperty("datasource[1].value", "dicom://0.0.0.0:104/PACSB/ME");
        NCaseUI.addProperty("datasource[1].services", "perms=QRS;server=CACHEAE:6001");
        NCaseUI.addProperty("datasource[0].value", "dicom://0.0.0.0:104/PACSA/ME");
        NCaseUI.resetDataSources();
        try {
            DicomArchiveService das = new DicomArchiveService(null);
            assertEquals("CACHEAE", das.getLocalServiceAE("PACSB", "CALLER"));
            assertEquals(6001, das.getLocalStorePort("PACSB"));
            assertEquals("CALLER", das.getLocalServiceAE("PACSA", "CALLER"));
            assertEquals(5002, das.getLocalStorePort("PACSA"));
        }
        finally {
            NCaseUI.removeProperty("datasource[0].value");
            NCaseUI.resetDataSources();
        }
    }
}
