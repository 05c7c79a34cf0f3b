package ncase.tar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;

import ncase.query.CDQueryModel;
import ncase.query.ImageFileList;
import ncase.util.DataFile;

/**
 * Reading studies from a tar archive on a CD or tape.
 */
public class TarJobsTest {

    static void add(TarArchiveOutputStream tar, String name, byte[] bytes) throws Exception {
        TarArchiveEntry e = new TarArchiveEntry(name);
        e.setSize(bytes.length);
        tar.putArchiveEntry(e);
        tar.write(bytes);
        tar.closeArchiveEntry();
    }

    /**
     * A backup archive lists its images (a header and its .dt pixels) as rows of the CD
     * browser, and a row opens as the image.
     */
    @Test
    public void imageIsReadFromBackupArchive() throws Exception {
        File archive = new File(Files.createTempDirectory("cd").toFile(), "bu0001");
        short[] px = new short[4 * 3];
        byte[] dt = new byte[px.length * 2];
        for (int i = 0; i < px.length; i++) {
            px[i] = (short) (i * 300);
            dt[2 * i] = (byte) (px[i] >> 8);
            dt[2 * i + 1] = (byte) px[i];
        }
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive));
        add(tar, "study1/image1.hd", "name:=Doe^John\ndimension[0]:=4\ndimension[1]:=3\ndimension[2]:=1\n".getBytes());
        add(tar, "study1/image1.dt", dt);
        tar.close();

        CDQueryModel cd = new CDQueryModel("First Mounted CD", archive.getPath());
        cd.doQuery(null);
        assertEquals(1, cd.getSize());
        DataFile df = cd.getDataFile(0, null);
        assertEquals("Doe^John", df.getString("name"));
        assertArrayEquals(px, (short[]) df.loadData());
    }

    /**
     * The explorer's File source on a tar archive lists its folders, and a folder's DICOM entry
     * opens as the image.
     */
    @Test
    public void dicomIsReadFromArchiveInTheExplorer() throws Exception {
        File archive = new File(Files.createTempDirectory("tar").toFile(), "images.tar");
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive));
        add(tar, "study/sc.dcm",
            Files.readAllBytes(Paths.get(getClass().getResource("/ncase/dicom/sc.dcm").toURI())));
        tar.close();

        ImageFileList list = new ImageFileList("file:" + archive.getPath());
        list.initFields();
        list.doQuery();
        assertEquals(1, list.getSize());
        ImageFileList study = (ImageFileList) list.getExpansionInstance((String) list.getElementAt(0));
        study.initFields();
        study.doQuery();
        assertEquals(1, study.getSize());
        DataFile df = study.getDataFile(0, null);
        assertEquals("PID1", df.getString("[0x0010][0x0020]"));
        assertArrayEquals(new short[] { 0, 0x40, 0x80, 0xff }, (short[]) df.loadData());
    }

    /** An archive's row asked for by its element name, the row text the list holds, opens as the image. */
    @Test
    public void archiveRowOpensByItsElementName() throws Exception {
        File archive = new File(Files.createTempDirectory("tar").toFile(), "images.tar");
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive));
        add(tar, "sc.dcm", Files.readAllBytes(Paths.get(getClass().getResource("/ncase/dicom/sc.dcm").toURI())));
        tar.close();

        ImageFileList list = new ImageFileList("file:" + archive.getPath());
        list.initFields();
        list.doQuery();
        DataFile[] df = list.getDataFiles((String) list.getElementAt(0), null);
        assertEquals("PID1", df[0].getString("[0x0010][0x0020]"));
    }
}
