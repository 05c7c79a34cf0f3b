package ncase.query;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Random;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import ncase.forms.ps.PSSearchEvent;
import ncase.forms.ps.PSToolPanel;
import ncase.swing.ComponentFinder;
import ncase.util.DataSource;
import ncase.util.NCaseUI;
import ncase.util.ps.PS;

import org.junit.Assume;
import org.junit.Test;

/**
 * Statistics: the tab StudySelector loads by name counts the studies of a day on the PACS (a day
 * with none is done with no totals), and offers only the sources whose study list it reads.
 */
public class StatsTest {

	/**
	 * Returns the text of the first label under c that starts with prefix, or null if there is
	 * none.
	 */
	static String text(Container c, String prefix) {
		for (JLabel l : ComponentFinder.find(c, JLabel.class))
			if (l.getText() != null && l.getText().startsWith(prefix))
				return l.getText();
		return null;
	}

	@Test(timeout = 60000)
	public void studiesOfTheDayAreCounted() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ExplorerServerJobsTest.startServer();
		Random r = new Random();
		// A random day in 1800..1899, so this run's studies are likely the only ones on it. Days
		// up to 28 exist in every month, and y - 100 falls in the 1700s, where no study is stored.
		int y = 1800+r.nextInt(100), m = 1+r.nextInt(12), d = 1+r.nextInt(28);
		ExplorerServerJobsTest.store("QT"+ExplorerServerJobsTest.RUN, 2, String.format("%d%02d%02d", y, m, d));
		DataSource ds = new DataSource();
		ds.type = QueryFactory.QUERY_DICOM_S;
		ds.queryString = ExplorerServerJobsTest.pacs;
		ds.name = "QStats";
		// The source is added for these searches and removed afterwards.
		NCaseUI.addDataSource(ds);
		// a day that holds no study: done, with no totals
		assertEquals("Entry Num: ", text(search(y - 100, m, d), "Entry Num:"));
		Stats stats = search(y, m, d);
		NCaseUI.removeDataSource(ds);
		assertEquals("Entry Num: 1", text(stats, "Entry Num:"));
	}

	/** The tab searching the day on QStats, once its status says Done. */
	static Stats search(int y, int m, int d) throws Exception {
		// The tab is created by class name, the way StudySelector loads it.
		Stats stats = (Stats)Class.forName("ncase.query.Stats").newInstance();
		PSSearchEvent e = new PSSearchEvent();
		e.dsName = "QStats";
		e.mode = PS.MID;
		// Start and end are the same day, from 00:00:00 to 23:59:59.
		e.sYear = e.eYear = y;
		e.sMonth = e.eMonth = m;
		e.sDay = e.eDay = d;
		e.sHour = e.sMin = e.sSec = 0;
		e.eHour = 23;
		e.eMin = e.eSec = 59;
		stats.searchStart(e);
		// Only the test timeout bounds this wait.
		while (!"Status: Done".equals(text(stats, "Status:")))
			Thread.sleep(100);
		return stats;
	}

	/** With the shipped settings the DICOM study sources are offered; the RIS, SQL PACS, files... are not. */
	@Test
	public void onlyTheStudySourcesAreOffered() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Loads the shipped settings in place of the current ones. The sources are expected in
		// this order.
		new NCaseUI("file:" + new File("server/desktop.txt").getAbsolutePath());
		Stats stats = (Stats)Class.forName("ncase.query.Stats").newInstance();
		PSToolPanel tools = ComponentFinder.find(stats, PSToolPanel.class).get(0);
		JComboBox sources = ComponentFinder.find(tools, JComboBox.class).get(0);
		StringBuilder offered = new StringBuilder();
		for (int i = 0; i < sources.getItemCount(); i++)
			offered.append(sources.getItemAt(i)).append(';');
		assertEquals("PACS;Archive;", offered.toString());
	}
}
