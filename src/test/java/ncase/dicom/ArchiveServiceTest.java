/*
 * Checks the archive service's database post-fix. The test stores an object, renames its patient
 * directly in PatientLevel, then reloads the stored file and applies the fix twice. The first call
 * must copy the new name into the object and report a change; the second call, on the already
 * fixed object, must return false.
 */
package ncase.dicom;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

import ncase.util.DicomFile;

/**
 * The rules of the archive service: the database post-fix before an object is sent on.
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
        // The connection is closed before the fix runs, so the update is committed through its own
        // connection.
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
}
