/*
 * Runs the recorder end to end against the in-process DICOM server. The one-time setup stores a
 * fresh study, writes the recorder's config, starts the recorder and connects a Swing console to
 * its message server. The static home directory and console array carry that state into both
 * tests, so each test needs the setup to have run first. The recording test waits for a disc image
 * in the robot's output folder and for the console to report it completed. The mail test drives
 * the console's mail settings and waits for the message.
 */
package com.zallalio;

import static ncase.swing.ComponentFinder.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import com.zallalio.gui.MDSPanel;
import com.zallalio.msg.MessageServer;
import com.zallalio.rc.MDSRecorder;
import com.zallalio.rc.RCDB;

import ncase.dicom.DicomServiceManager;
import ncase.dicom.ServerFixture;
import ncase.util.DicomDict;
import ncase.util.DicomFile;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Record a disc for a study: the recorder's scanner finds the new study, the image maker stages it,
 * the recorder orders the disc from the stand-in robot, and the console shows it.
 */
public class RecordDiscTest {

	/**
	 * Looks at every JList in the console and matches each element's string form by substring, so
	 * a message line only has to contain the text; it returns false when no list holds it, and
	 * callers poll until it returns true.
	 */
	static boolean shows(MDSPanel console, String text) {
		for (JList list : find(console, JList.class)) {
			ListModel m = list.getModel();
			for (int i = 0; i < m.getSize(); i++)
				if (String.valueOf(m.getElementAt(i)).contains(text))
					return true;
		}
		return false;
	}

	/**
	 * Temporary folder that setup makes user.home; the recorder's config and staging folders and
	 * the robot folders all resolve under it.
	 */
	static File home;
	/**
	 * One-element array so the lambda run on the event thread can hand the new console back to the
	 * static field.
	 */
	static MDSPanel[] console = new MDSPanel[1];

	@BeforeClass
	public static void startRecorderAndConsole() throws Exception {
		// Both properties are set before the recorder starts, so its config and robot paths point
		// into this temporary folder.
		home = Files.createTempDirectory("mds").toFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("rimage.robot", home + "/robot");
		ServerFixture.start();
		// The port is chosen before the recorder starts because the console's port field is later
		// filled from this same value.
		MessageServer.MSG_PORT = ServerFixture.freePort();

		// The sample object gets new study, series and instance UIDs and a time-based patient ID,
		// so each run stores a study the recorder has not handled before.
		DicomFile df = new DicomFile(true, "src/test/resources/ncase/dicom/sc.dcm");
		String study = DicomDict.uniqueInstanceID(df);
		df.put("[0x0020][0x000d]", study);
		df.put("[0x0020][0x000e]", DicomDict.uniqueInstanceID(df));
		df.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(df));
		df.put("[0x0010][0x0020]", "REC" + Long.toString(System.currentTimeMillis(), 36));
		df.dontKeepIOD();
		// Stored with calling AE SCANNER and called AE MDSRECORDER, the same pair that DS_QUERY
		// below names, so the recorder's scan can find it.
		DicomServiceManager dsm = new DicomServiceManager(new Socket("127.0.0.1", ServerFixture.dicomPort), false);
		dsm.doStore(df, "SCANNER", "MDSRECORDER");
		dsm.dispose();

		new File(home, "mds/rc").mkdirs();
		FileWriter cnf = new FileWriter(new File(home, "mds/rc/mdsrc.cnf"));
		cnf.write("DS_QUERY=dicom://127.0.0.1:" + ServerFixture.dicomPort + "/MDSRECORDER/SCANNER\nDS_TYPE=Dicom_s\n"
				+ "DF_STUD=" + ServerFixture.data + "/study/MDSRECORDER\nDF_ACCP=0\nCIR_TIME=1000\n"
				+ "DIR_PJHM=" + new File("server").getAbsolutePath() + "\n"
				+ "DIR_XML=" + new File("stubs/com/rimage/xml").getAbsolutePath() + "/\n");
		cnf.close();

		MDSRecorder.main(new String[0]);
		// invokeAndWait returns only after the console exists and Connect has been clicked, so the
		// tests never see a null console.
		SwingUtilities.invokeAndWait(() -> {
			console[0] = new MDSPanel();
			JButton connect = null;
			for (JButton b : find(console[0], JButton.class))
				if ("Connect".equals(b.getText()))
					connect = b;
			// The first two text fields beside the Connect button are taken as host and then port;
			// changing their order in the panel breaks this.
			List<JTextField> fields = find(connect.getParent(), JTextField.class);
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText("" + MessageServer.MSG_PORT);
			connect.doClick();
		});
	}

	@Test(timeout = 120000)
	public void recordDiscForStudy() throws Exception {
		File[] discs;
		// listFiles gives null until robot/out exists, so the null check has to come before the
		// length check.
		while ((discs = new File(home, "robot/out").listFiles()) == null || discs.length == 0)
			Thread.sleep(500);
		// The label is the file name without .iso; for example, "ABC.iso" gives "ABC", and the
		// console is searched for "|002|022|ABC#Completed".
		String label = discs[0].getName().replace(".iso", "");
		while (!shows(console[0], "|002|022|" + label + "#Completed"))
			Thread.sleep(200);
		// The disc image is opened as a zip archive; besides the study it has to hold the three
		// viewer entries checked below.
		ZipFile disc = new ZipFile(discs[0]);
		assertTrue("the study is on the disc", disc.size() > 0);
		for (String viewer : new String[] {"dt.jar", "ncase.jar", "local/desktop.txt"})
			assertTrue(viewer, disc.getEntry(viewer) != null);
		disc.close();
		// The staging folder under mds/rc must be empty once the disc is done; if the folder were
		// missing, list() would return null and this line would throw.
		assertEquals("the study's staging folder is gone", 0, new File(home, "mds/rc/cds").list().length);
	}

	/** The mail settings the console sends are confirmed by mail (SMTP's port, on another loopback address). */
	@Test(timeout = 60000)
	public void consoleSetsMailAlerts() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(ServerSetup.PORT_SMTP, "127.0.0.2", "smtp"));
		mail.start();
		try {
			console[0].postMail("false", "127.0.0.2", "mds@example.org", "admin@example.org", "null", "null");
			assertTrue(mail.waitForIncomingEmail(30000, 1));
			MimeMessage m = mail.getReceivedMessages()[0];
			assertEquals("[MDS][Information]", m.getSubject());
			assertEquals("admin@example.org", m.getAllRecipients()[0].toString());
			// The flag is read only after the mail has arrived, so the recorder has applied the
			// settings the console posted by then.
			assertTrue(RCDB.MAIL_ON);
		}
		finally {
			// Stopped in finally so the SMTP port is released even when an assertion fails.
			mail.stop();
		}
	}
}
