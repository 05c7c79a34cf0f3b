/*
 * Checks the CD image options dialog. Settings staged with setValues stay locked until New CD
 * resets them; OK and Cancel set editStatus. A full burn runs through the explorer against
 * in-process servers, checks the staged folder for the install jars and for anonymized data, then
 * reads the staged disc back through its own CD source. The Before hook skips every test without a
 * display.
 */
package ncase.query;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ncase.dicom.ServerFixture;
import ncase.tree.QueryListModel;
import ncase.util.DataSource;
import ncase.util.NCaseUI;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** The options of a CD image (QueryResultsStep "burn" and "newCD"). */
public class CDWriteParameterEditorTest {

	@Before
	public void needsDisplay() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	/**
	 * Depth-first search of the component tree for the first button whose text matches exactly;
	 * returns null when none matches, so a caller calling a method on the result would throw
	 * NullPointerException.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton)k).getText()))
				return (AbstractButton)k;
			if (k instanceof Container) {
				AbstractButton b = button((Container)k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	public void stagedCdKeepsItsSettingsUntilNewCd() {
		CDWriteParameterEditor ed = new CDWriteParameterEditor(null);
		final Vector commands = new Vector();
		ed.addResetListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { commands.addElement(e.getActionCommand()); }
		});
		// Loading staged CD settings disables Encrypt, and New CD then reports itself to reset
		// listeners with the action command "newCD".
		ed.setValues(true, "ID9", "ANON^A", true, true, true, "Label", true, "pw");
		assertFalse(button(ed.getContentPane(), "Encrypt").isEnabled());
		button(ed.getContentPane(), "New CD").doClick();
		assertEquals("newCD", commands.elementAt(0));
		// Preferences with every option off, as for a new CD, enable Encrypt again and disable New
		// CD.
		ed.setPreferences(false, null, null, false, false, false, null, false, null);
		assertTrue(button(ed.getContentPane(), "Encrypt").isEnabled());
		assertFalse(button(ed.getContentPane(), "New CD").isEnabled());
		ed.disposeDialog();
	}

	@Test
	public void okWritesWithTheChosenOptionsAndCancelDoesNot() {
		CDWriteParameterEditor ed = new CDWriteParameterEditor(null);
		ed.setPreferences(true, "ID9", "ANON^A", false, false, true, "My CD", false, null);
		button(ed.getContentPane(), "OK").doClick();
		// OK makes editStatus true; the Cancel click below turns it back to false.
		assertTrue(ed.editStatus());
		assertTrue(ed.anonymize());
		assertEquals("ANON^A", ed.getPatientName());
		assertEquals("My CD", ed.getCDLabel());
		button(ed.getContentPane(), "Cancel").doClick();
		assertFalse(ed.editStatus());
		ed.disposeDialog();
	}

	/** Burn to CD/DVD with "Include the Explorer": the master server's install set goes on the disc beside its start. */
	@Test(timeout = 120000)
	public void burnWithTheExplorerStagesTheInstallSet() throws Exception {
		// the desktop's settings from the server's HTTP, the in-process server's own on top of them
		ServerFixture.start();
		// Order matters: the desktop settings come first, server.txt is loaded over them, and only
		// then is the explorer's server started.
		new NCaseUI("http://127.0.0.1:"+ServerFixture.httpPort+"/desktop.txt");
		NCaseUI.justLoadProps("file:"+new File(ServerFixture.data, "server.txt"));
		ExplorerServerJobsTest.startServer();
		// A fresh home folder is set before the stager path is taken.
		System.setProperty("user.home", Files.createTempDirectory("burn").toString());
		File stager = new File(CDImageMaker.getStagerPath());
		stager.mkdirs();
		ExplorerServerJobsTest.store("QB"+ExplorerServerJobsTest.RUN, 1);
		QueryResultsStep step = ExplorerSelectionTest.select(ExplorerServerJobsTest.find(ExplorerServerJobsTest.pacs, "QB"+ExplorerServerJobsTest.RUN));
		ExplorerSelectionTest.act(step, step, "burn");
		final CDWriteParameterEditor ed = ExplorerSelectionTest.showing(CDWriteParameterEditor.class);
		// Clicks and typing run on the event thread; the first text field gets the anonymized name
		// and the second the ID that the disc's listing is later expected to show.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button(ed.getContentPane(), "Include the Explorer").doClick();
				button(ed.getContentPane(), "Anonymize").doClick();
				List<JTextField> typed = ncase.swing.ComponentFinder.find(ed.getContentPane(), JTextField.class);
				typed.get(0).setText("ANON^CD");
				typed.get(1).setText("CDID");
				button(ed.getContentPane(), "OK").doClick();
			}
		});
		File bat = new File(stager, "ViewImages.bat");
		// No bound of its own; the 120-second test timeout ends the wait if the batch file never
		// appears.
		while (!bat.exists())
			Thread.sleep(200);
		// length() is 0 for a missing file, so each jar must exist and be non-empty.
		for (String jar : new String[] {"dt.jar", "ncase.jar", "gifs.jar", "icons.jar"})
			assertTrue(jar, new File(stager, jar).length() > 0);
		assertTrue(new String(Files.readAllBytes(bat.toPath())).contains("-jar dt.jar"));
		// the images and the DICOMDIR hold the typed name and ID, not the patient's
		assertTrue(new String(Files.readAllBytes(new File(stager, "DICOMDIR").toPath()), "ISO-8859-1").contains("ANON^CD"));
		// ISO-8859-1 maps every byte to one char, so any file decodes and the search for the
		// original patient ID works on its raw bytes; every staged file must lack it.
		for (Path f : Files.walk(stager.toPath()).filter(Files::isRegularFile).toArray(Path[]::new))
			assertFalse(f.toString(), new String(Files.readAllBytes(f), "ISO-8859-1").contains("QB"+ExplorerServerJobsTest.RUN));
		// the disc's explorer started in its folder (Desktop.main): its CD source lists the study and opens its images
		new NCaseUI("file:"+new File(stager, "desktop.txt").getAbsolutePath());
		// The first data source in the disc's settings is its CD source.
		QueryListModel cd = QueryFactory.createQuery((DataSource)NCaseUI.getDataSources().elementAt(0));
		cd.doQuery();
		assertEquals(1, cd.size());
		// trim drops any DICOM padding on the stored ID.
		assertEquals("CDID", cd.getDataFiles(0, null)[0].getString("[0x0010][0x0020]").trim());
	}
}
