package com.zallalio;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.zallalio.msg.MessageServer;
import com.zallalio.rd.MDSReader;

import ncase.dicom.ServerFixture;
import ncase.util.DicomDict;
import ncase.util.DicomFile;

import org.junit.Test;

/**
 * Read a disc back into the PACS: the reader's loader has the stand-in robot map and read the next
 * disc of its input bin, and the importer stores the disc's DICOM files to the PACS.
 */
public class ReadDiscTest {

	/** A DICOM file of a new study, with its instance UID. */
	static byte[] newStudy(String[] uid) throws Exception {
		DicomFile df = new DicomFile(true, "src/test/resources/ncase/dicom/sc.dcm");
		// Fresh study, series and instance UIDs on each call, so the stored object never matches
		// one from an earlier run.
		df.put("[0x0020][0x000d]", DicomDict.uniqueInstanceID(df));
		df.put("[0x0020][0x000e]", DicomDict.uniqueInstanceID(df));
		// The SOP instance UID is handed back through uid[0], so the test can poll the PACS for
		// that exact instance.
		df.put("[0x0008][0x0018]", uid[0] = DicomDict.uniqueInstanceID(df));
		// The patient ID is the clock in base 36, so it changes every millisecond.
		df.put("[0x0010][0x0020]", "DISC" + Long.toString(System.currentTimeMillis(), 36));
		df.dontKeepIOD();
		return df.serializeIOD(true, true, false);
	}

	@Test(timeout = 60000)
	public void readDiscIntoPacs() throws Exception {
		ServerFixture.start();
		File home = Files.createTempDirectory("mds").toFile();
		// The reader's settings are written under this home, so it must be redirected before
		// MDSReader.main runs.
		System.setProperty("user.home", home.getPath());
		System.setProperty("rimage.robot", home + "/robot");
		MessageServer.MSG_PORT = 0;
		new File(home, "mds/rd").mkdirs();
		FileWriter cnf = new FileWriter(new File(home, "mds/rd/mdsrd.cnf"));
		cnf.write("DS_QUERY=dicom://127.0.0.1:" + ServerFixture.dicomPort + "/PJ_SCP/MDSREADER\nDS_TYPE=Dicom_s\n"
				+ "DIR_TMP=" + home + "/tmp/\nDIR_XML=" + new File("stubs/com/rimage/xml").getAbsolutePath() + "/\n");
		cnf.close();

		String[] uid = new String[1];
		File disc = new File(home, "robot/in/disc1.iso");
		disc.getParentFile().mkdirs();
		// The disc image is written as a zip archive: a DICOM folder, the study as DICOM/IM1, and
		// an empty index.html.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(disc));
		zip.putNextEntry(new ZipEntry("DICOM/"));
		zip.putNextEntry(new ZipEntry("DICOM/IM1"));
		zip.write(newStudy(uid));
		zip.putNextEntry(new ZipEntry("index.html"));
		zip.close();

		MDSReader.main(new String[0]);
		// Polls until the PACS has a row for the instance; the 60 s test timeout bounds the wait.
		while (ServerFixture.rows(uid[0]) == 0)
			Thread.sleep(200);
		// The loader takes the disc out of the input bin once it has read it.
		assertFalse("the disc left the robot", disc.exists());
	}
}
