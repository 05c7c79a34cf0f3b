package ncase.query;

import static ncase.swing.ComponentFinder.find;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;

import ncase.pop.MailFixture;
import ncase.swing.ButtonBar;
import ncase.swing.DatePanel;
import ncase.swing.SearchBar;
import ncase.swing.ViewerTest;
import ncase.tree.PatientRootNode;
import ncase.tree.QueryListModel;
import ncase.util.DataSource;
import ncase.util.JPegDataFile;
import ncase.util.NCaseUI;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The explorer's search bar (ExplorerTool.search.enabled=true) clicked with the mouse: a typed
 * name searched, a typed filter name saved, the built-in domains searched.
 */
public class SearchBarTest {
	static Robot robot;
	JFrame frame;
	ExplorerTool tool;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ExplorerServerJobsTest.startServer();
		NCaseUI.addProperty("Desktop.saveProfile", "false");
		NCaseUI.addProperty("ExplorerTool.search.enabled", "true");
		robot = new Robot();
		robot.setAutoDelay(50);
	}

	/** The explorer closed as the desktop closes it: it no longer follows the settings' sources. */
	@After
	public void close() throws Exception {
		if (frame != null)
			SwingUtilities.invokeAndWait(() -> { tool.dispose(); frame.dispose(); });
	}

	/** The explorer's sources, each a name, a type and a value, in place of the settings' ones. */
	static void sources(String... s) {
		for (int i = 0; i < s.length / 3; i++) {
			NCaseUI.addProperty("datasource["+i+"].name", s[3 * i]);
			NCaseUI.addProperty("datasource["+i+"].type", s[3 * i + 1]);
			NCaseUI.addProperty("datasource["+i+"].value", s[3 * i + 2]);
			NCaseUI.addProperty("datasource["+i+"].selected", "true");
		}
		NCaseUI.removeProperty("datasource["+(s.length / 3)+"].value");
		NCaseUI.resetDataSources();
	}

	/** The explorer in a window on the screen, its start-up queries run. */
	ExplorerTool explorer() throws Exception {
		tool = ExplorerSourcesTest.explorer();
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			frame.setContentPane(tool);
			frame.setSize(1200, 800);
			frame.setVisible(true);
		});
		robot.waitForIdle();
		SwingUtilities.invokeAndWait(() -> ViewerTest.lay(tool));
		return tool;
	}

	/** A click of the mouse in the middle of the component. */
	static void press(Component c) throws Exception {
		Point[] p = new Point[1];
		SwingUtilities.invokeAndWait(() -> p[0] = c.getLocationOnScreen());
		robot.mouseMove(p[0].x + c.getWidth() / 2, p[0].y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		SwingUtilities.invokeAndWait(() -> { });
	}

	static AbstractButton button(Component c, String command) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (command.equals(b.getActionCommand()))
				return b;
		fail("no "+command);
		return null;
	}

	/** A text typed into the field after clicking it. */
	static void type(JTextComponent t, String text) throws Exception {
		press(t);
		SwingUtilities.invokeAndWait(() -> t.setText(text));
	}

	/** Start Search clicked: the sources searched, by name, with their lists. */
	static Map<String, QueryListModel> search(ExplorerTool tool) throws Exception {
		QueryResultsStep results = find(tool, StudySelector.class).get(0).getQueryResultsStep();
		Object before = results.getTree().getModel().getRoot();
		press(button(find(tool, SearchBar.class).get(0), "search"));
		Map<String, QueryListModel> searched = new TreeMap<String, QueryListModel>();
		for (int i = 0; i < 100 && results.getTree().getModel().getRoot() == before; i++)
			Thread.sleep(100);
		TreeModel tm = results.getTree().getModel();
		for (int i = 0; i < tm.getChildCount(tm.getRoot()); i++) {
			PatientRootNode n = (PatientRootNode)tm.getChild(tm.getRoot(), i);
			searched.put(n.toString().split("  ")[0], n.getChildModel());
		}
		return searched;
	}

	/** The number of rows the source lists once its search is done. */
	static int listed(QueryListModel m) throws Exception {
		for (int i = 0; i < 100 && (m.getPercentThru() < 100 || m.getUpdating()); i++)
			Thread.sleep(100);
		return m.size();
	}

	/** After a first search by name the field keeps its history: a second name typed is searched. */
	@Test(timeout = 120000)
	public void aSecondNameTypedIsSearched() throws Exception {
		String run = ExplorerServerJobsTest.RUN.toUpperCase();
		ExplorerServerJobsTest.store("QNA"+run, 1, null, "[0x0010][0x0010]", "QNA"+run);
		ExplorerServerJobsTest.store("QNB"+run, 1, null, "[0x0010][0x0010]", "QNB"+run);
		sources("PACS", "Dicom_s", ExplorerServerJobsTest.pacs);
		explorer();
		SearchBar bar = find(tool, SearchBar.class).get(0);
		for (String name : new String[] { "QNA"+run, "QNB"+run }) {
			type(find(find(bar, SearchBar.KvpPanel.class).get(0), JTextComponent.class).get(0), name);
			QueryListModel pacs = search(tool).get("PACS");
			assertEquals(name, 1, listed(pacs));
			assertEquals(name, pacs.getFields().getFieldValue((String)pacs.elementAt(0), "Patient Name").trim());
		}
	}

	/** File > New > Filter…: the filter is saved under the name typed, by clicking Save this Filter. */
	@Test(timeout = 60000)
	public void aFilterIsSavedUnderItsTypedName() throws Exception {
		sources("PACS", "Dicom_s", ExplorerServerJobsTest.pacs);
		explorer();
		SwingUtilities.invokeAndWait(ExplorerSourcesTest.item(find(tool, JMenuBar.class).get(0), "New=Filter")::doClick);
		robot.waitForIdle();
		java.awt.Window dialog = null;
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w.isShowing() && w instanceof javax.swing.JDialog)
				dialog = w;
		JComboBox filters = find(dialog, JComboBox.class).stream().filter(JComboBox::isEditable).findFirst().get();
		type((JTextComponent)filters.getEditor().getEditorComponent(), "ctflt");
		press(button(dialog, "savefilter"));
		assertEquals("ctflt", NCaseUI.getString("filter[ctflt].name"));
	}

	/** A field added to the search and then excluded stays out of it, also once another field is added. */
	@Test
	public void anExcludedAddedFieldStaysOutOfTheSearch() {
		FieldPanel fields = new FieldPanel();
		fields.addQuery("Station Name", "[0x0008][0x1010]", "CT1");
		fields.excludeFilterElement("[0x0008][0x1010]", true);
		fields.addQuery("Body Part Examined", "[0x0018][0x0015]", "HEAD");
		assertFalse(fields.getParameters().containsKey("[0x0008][0x1010]"));
		assertEquals("HEAD", fields.getParameters().get("[0x0018][0x0015]"));
	}

	/** A search with only an end date, kept as a filter and set back, has that date as its end date again. */
	@Test
	public void anEndDateAloneIsSetBackAsTheEndDate() {
		DatePanel dates = new DatePanel();
		for (JRadioButton b : find(dates, JRadioButton.class))
			if ("SELECTED RANGE".equals(b.getActionCommand())) b.doClick();
		find(dates, JTextField.class).get(1).setText(NCaseUI.getFormattedDate("20240131"));
		DatePanel restored = new DatePanel();
		restored.setParameter(dates.getParameter(true));
		assertEquals("", find(restored, JTextField.class).get(0).getText());
		assertEquals(NCaseUI.getFormattedDate("20240131"), find(restored, JTextField.class).get(1).getText());
	}

	/** The domains of New Search's menu, then Start Search: All Mail, Local Archives and CD search only their sources. */
	@Test(timeout = 300000) // each domain's clicks and lists may wait up to 50 s in all
	public void theBuiltInDomainsSearchTheirSources() throws Exception {
		MailFixture mail = new MailFixture();
		File drive = new File("D:\\");
		try {
			NCaseUI.addProperty("Mail.to.host", "127.0.0.1:"+mail.popPort);
			NCaseUI.addProperty("Mail.to.port", ""+mail.smtpPort);
			NCaseUI.addProperty("Mail.to.account", MailFixture.ADDRESS);
			NCaseUI.setUser(MailFixture.USER, MailFixture.PASSWORD);
			byte[] jpeg = JPegDataFile.createJPeg(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), 0.9);
			Files.write(tmp.newFile("photo.jpg").toPath(), jpeg);
			drive.mkdir();
			Files.write(new File(drive, "scan.jpg").toPath(), jpeg);
			NCaseUI.addProperty("datasource[1].login", MailFixture.USER+":"+MailFixture.PASSWORD);
			sources("PACS", "Dicom_s", ExplorerServerJobsTest.pacs, "Inbox", "Mail", "pop3://doc:x@127.0.0.1:"+mail.popPort,
				"Images", "File", "file://"+tmp.getRoot().getPath());
			MailedImageContent mic = new MailedImageContent();
			mic.addContent("Header", "name=Mailed^Study\npatient id=QML\n", MailedImageContent.HDR, 0, 0);
			mic.addContent("Image 1", jpeg, MailedImageContent.IMG, 0, 1);
			DataSource ds = new DataSource();
			ds.type = "Mail";
			ds.queryString = "pop3://doc:x@127.0.0.1:"+mail.popPort;
			ds.login = MailFixture.USER+":"+MailFixture.PASSWORD;
			((MailServer)QueryFactory.createQuery(ds)).send("QML study", new String[] { MailFixture.ADDRESS }, null, null, mic);
			explorer();
			ButtonBar.BarButton newSearch = (ButtonBar.BarButton)button(find(tool, SearchBar.class).get(0), "newsrch");
			// each domain: the source that lists its one study, then every source it may search
			String[][] domains = { { "All Mail", "Inbox", "Inbox,Sent Log,Reports" },
				{ "Local Archives", "Images", "Images,Local DataBase" }, { "CD", "First Mounted CD", "First Mounted CD" } };
			for (String[] d : domains) {
				press(newSearch.getPullDownButton());
				press(ExplorerSourcesTest.item(newSearch.getPullDownButton().getMenu(), "newsrch="+d[0]));
				Map<String, QueryListModel> searched = search(tool);
				assertTrue(d[0]+": "+searched.keySet(), searched.containsKey(d[1]) && Arrays.asList(d[2].split(",")).containsAll(searched.keySet()));
				assertEquals(d[0], 1, listed(searched.get(d[1])));
			}
		} finally {
			for (File f : drive.listFiles())
				f.delete();
			drive.delete();
			mail.stop();
		}
	}
}
