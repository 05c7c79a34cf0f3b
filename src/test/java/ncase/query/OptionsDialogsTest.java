/*
 * Exercises the explorer's options dialog against a running server: unticking modality defaults,
 * logging in and connecting from the server options, keeping a storage age through a flush, and
 * adding a group in the users and groups screen. The helpers below find buttons by action command,
 * click them on the event thread and walk nested tab panes by translated title. Class setup starts
 * the server once and turns off profile saving. Teardown removes that property and the two NM
 * dynamic defaults. Every test needs a display.
 */
package ncase.query;

import static ncase.swing.ComponentFinder.find;
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The explorer's options: modality defaults, the server's settings, and its users and groups. */
public class OptionsDialogsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Assume skips the whole class, rather than failing it, on a headless machine, since every
		// test builds Swing windows.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Reuses ExplorerServerJobsTest's server start; its pacs connection and RUN suffix are
		// read by the tests below.
		ExplorerServerJobsTest.startServer();
		NCaseUI.addProperty("Desktop.saveProfile", "false"); // no profile in the home folder
	}

	@AfterClass
	public static void restore() {
		NCaseUI.removeProperty("Desktop.saveProfile");
		// Clears the NM dynamic defaults that the modality test may leave set, so later classes do
		// not read its unticked boxes.
		NCaseUI.removeProperty("Default.NM.Dynamic.cine");
		NCaseUI.removeProperty("Default.NM.Dynamic.rgbToMono");
	}

	/**
	 * Returns the first button whose action command matches, or null; a missing button then fails
	 * as a NullPointerException inside click.
	 */
	static AbstractButton button(Container c, String command) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (command.equals(b.getActionCommand()))
				return b;
		return null;
	}

	static void click(final AbstractButton b) throws Exception {
		// invokeAndWait runs doClick on the event thread and returns only after the action
		// listeners finish, so the next assertion sees their effect.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	static Container tab(Container c, String title) {
		// Takes the pane itself or the first one found inside c. The title is translated first,
		// and a title not found gives index -1, which getComponentAt rejects with an exception.
		JTabbedPane tp = c instanceof JTabbedPane ? (JTabbedPane)c : find(c, JTabbedPane.class).get(0);
		return (Container)tp.getComponentAt(tp.indexOfTab(NCaseUI.getTranslation(title)));
	}

	@Test
	public void modalityDefaultAppliedIsWhatTheViewerReads() throws Exception {
		String[] ticks = { "Convert RGB to Grey Scale", "Auto Start Cine" };
		ExplorerOptions options = new ExplorerOptions(null, "Settings", false);
		// Three tab levels deep: Modality, then NM, then Dynamic.
		Container dynamic = tab(tab(tab(options, "Modality.."), "NM"), "Dynamic");
		// Before the dialog applies anything, the NM protocol has no cine value.
		assertEquals(null, new ProtocolUI("NM", 1).getValue("cine"));
		for (JCheckBox b : find(dynamic, JCheckBox.class))
			for (String t : ticks)
				if (b.getText().equals(NCaseUI.getTranslation(t)))
					b.setSelected(false);
		// OK applies the unticked boxes; afterwards the protocol reads the string false.
		click(button(options.getContentPane(), "OK"));
		assertEquals("false", new ProtocolUI("NM", 1).getValue("cine"));

		// reopened, both boxes stay unticked
		options = new ExplorerOptions(null, "Settings", false);
		for (JCheckBox b : find(tab(tab(tab(options, "Modality.."), "NM"), "Dynamic"), JCheckBox.class))
			for (String t : ticks)
				if (b.getText().equals(NCaseUI.getTranslation(t)))
					assertFalse(t, b.isSelected());
		options.dispose();
	}

	@Test
	public void serverOptionsConnectToTheServersSettings() throws Exception {
		ExplorerOptions options = new ExplorerOptions(null, "Settings", false);
		ServerOptions server = ExplorerSelectionTest.find(options, ServerOptions.class);
		// Fills the login: any password field gets the storage password, and a text field showing
		// admin gets the storage user.
		for (JTextField f : find(server, JTextField.class))
			if (f instanceof JPasswordField)
				f.setText(NCaseUI.getString("DicomService.storagePW"));
			else if ("admin".equals(f.getText()))
				f.setText(NCaseUI.getString("DicomService.storageUser"));
		// Ping, then connect, each waited for; the Security tab read next must already list the
		// connected server's AEs.
		click(button(server, "ping"));
		click(button(server, "connect"));
		// the security tab lists the AEs of the server's settings
		JTable aes = find(tab(server, "Security"), JTable.class).get(0);
		List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < aes.getRowCount(); i++)
			titles.add(aes.getValueAt(i, 0));
		// On failure the message shows every title that was found.
		assertTrue(titles.toString(), titles.contains("ARCHIVE"));
		options.dispose();
	}

	@Test
	public void storageKeptForTwelveMonthsStaysTwelveMonths() throws Exception {
		Hdr props = new Hdr();
		// Twelve 30-day months in seconds: 12 * 30 * 24 * 60 * 60 = 31,104,000, which fits in an
		// int, kept as a string for Hdr.
		String twelveMonths = "" + 12 * 30 * 24 * 60 * 60;
		props.put("dicomcache.maxAge", twelveMonths);
		// StoragePane is reached by reflection through its declared constructor; null is passed
		// for its ServerOptions parameter, so only the Hdr feeds it.
		Constructor<?> c = Class.forName("ncase.query.ServerOptions$StoragePane")
			.getDeclaredConstructor(ServerOptions.class, Hdr.class);
		c.setAccessible(true);
		Object pane = c.newInstance(null, props);
		Method flush = pane.getClass().getDeclaredMethod("flush");
		flush.setAccessible(true);
		// flush writes the pane's values back into props; the age read back must equal the seconds
		// put in.
		flush.invoke(pane);
		assertEquals(twelveMonths, props.getString("dicomcache.maxAge"));
	}

	/** The users and groups screen as the shortcuts open it, on the server's settings. */
	static UsersAndGroups usersAndGroups() throws Exception {
		UsersAndGroups uag = new UsersAndGroups();
		uag.setPacsConnection(ExplorerServerJobsTest.pacs);
		JList groups = find(uag, JList.class).get(0);
		// Polls up to 100 times at 100 ms, about 10 s, while the list holds exactly as many
		// entries as UserUtil.defaultRoles; it returns after that wait either way.
		for (int i = 0; i < 100 && groups.getModel().getSize() == ncase.util.UserUtil.defaultRoles.length; i++)
			Thread.sleep(100);
		return uag;
	}

	@Test
	public void groupAddedAndAppliedIsThereWhenReopened() throws Exception {
		// Sets the current user to the storage account from the settings before the screen opens.
		NCaseUI.setUser(NCaseUI.getString("DicomService.storageUser"), NCaseUI.getString("DicomService.storagePW"));
		final String group = "qg"+ExplorerServerJobsTest.RUN; // the settings keep names in lower case
		UsersAndGroups uag = usersAndGroups();
		final AbstractButton add = button(uag, "addgroup");
		// The click is not waited on; the dialog it opens is found by the polling below while it
		// is still showing.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				add.doClick();
			}
		});
		JDialog dlg = null;
		// Polls every 50 ms, up to 100 times, for a showing JDialog. Within a pass the last one
		// found is kept, and dlg stays null if none appears.
		for (int i = 0; i < 100 && dlg == null; i++, Thread.sleep(50))
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && w instanceof JDialog)
					dlg = (JDialog)w;
		find(dlg, JTextField.class).get(0).setText(group);
		click(button(dlg, "apply"));
		// The dialog's apply adds the group, then the screen's apply sends its changes.
		click(button(uag, "apply"));
		// A freshly opened screen reads the groups back, so the name proves the group was kept.
		JList groups = find(usersAndGroups(), JList.class).get(0);
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < groups.getModel().getSize(); i++)
			names.add(groups.getModel().getElementAt(i));
		assertTrue(names.toString(), names.contains(group));
	}
}
