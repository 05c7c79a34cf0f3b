package ncase.tar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;

import ncase.util.DicomFile;

/**
 * The rules of TarArchive that the CD browser and the file list rest on.
 */
public class TarArchiveTest {

    /**
     * A file that is not a tar archive fails on its first header, which is how the lists tell
     * archives from other files; a gzipped DICOM entry opens as DICOM; a missing entry throws.
     */
    @Test
    public void entriesAndOtherFiles() throws Exception {
        // 2048 bytes are four 512-byte tar blocks of 'x', which cannot form a valid header.
        byte[] text = new byte[2048];
        Arrays.fill(text, (byte) 'x');
        try {
            new TarArchive(new ByteArrayInputStream(text)).getNextEntry();
            fail("text taken as a tar archive");
        } catch (InvalidHeaderException e) {
        }

        // A 4 by 3 DICOM image with only a patient ID set.
        DicomFile df = new DicomFile(4, 3);
        df.put("[0x0010][0x0020]", "P123");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gz);
        out.write(df.serializeIOD(true));
        // The gzip stream is closed before its bytes are taken, so its trailer is written.
        out.close();
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        TarArchiveOutputStream tar = new TarArchiveOutputStream(archive);
        TarJobsTest.add(tar, "series1/im1.dcm.gz", gz.toByteArray());
        // The tar stream is closed before its bytes are read, so the archive's end blocks are
        // written.
        tar.close();

        TarArchive ta = new TarArchive(new ByteArrayInputStream(archive.toByteArray()));
        // The .gz entry is unzipped and read as DICOM.
        assertEquals("P123", ta.getDataFile("series1/im1.dcm.gz").getString("[0x0010][0x0020]"));
        try {
            // A name that is not in the archive throws FileNotFoundException rather than returning
            // null.
            new TarArchive(new ByteArrayInputStream(archive.toByteArray())).getDataFile("series1/im2.dcm");
            fail("missing entry found");
        } catch (FileNotFoundException e) {
        }
    }
}
