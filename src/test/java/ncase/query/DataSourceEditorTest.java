/*
 * Builds the settings of two sources, a DICOM PACS and a mail inbox, in a Hdr and edits them
 * through DataSourceEditor's actions. flush writes the edits back into that Hdr, which the
 * assertions then re-read with NCaseUI.getDataSources.
 */
package ncase.query;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.util.Vector;

import ncase.util.DataSource;
import ncase.util.DataSourceEvent;
import ncase.util.DataSourceListener;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

import org.junit.Test;

/** The data sources options tab (ExplorerOptions) and the group and proxy source lists (UsersAndGroups, ServerOptions). */
public class DataSourceEditorTest {

	private static Hdr twoSources() {
		new NCaseUI();
		Hdr h = new Hdr();
		h.put("datasource[0].value", "dicom://127.0.0.1:104/PJ_SCP/PJ_SCU");
		h.put("datasource[0].name", "Pacs");
		h.put("datasource[0].type", "Dicom_s");
		h.put("datasource[1].value", "pop3://u:p@127.0.0.1:110");
		h.put("datasource[1].name", "Inbox");
		h.put("datasource[1].type", "Mail");
		return h;
	}

	@Test
	public void addedSourceIsKeptInTheHdrAndReported() {
		Hdr h = twoSources();
		final Vector events = new Vector();
		DataSourceEditor ed = new DataSourceEditor(new DataSourceListener() {
			public void dataSourceUpdate(DataSourceEvent e) { events.addElement(e); }
		}, false, false, h);
		// "new" appends a third source, of type Dicom_s, and fires a CREATED event to the
		// listener.
		ed.actionPerformed(new ActionEvent(ed, 0, "new"));
		ed.flush();
		Vector ds = NCaseUI.getDataSources(h);
		assertEquals(3, ds.size());
		assertEquals(DataSourceEvent.CREATED, ((DataSourceEvent)events.elementAt(0)).type);
		assertEquals("Dicom_s", ((DataSource)ds.elementAt(2)).type);
	}

	@Test
	public void hiddenMailSourceSurvivesDelete() {
		Hdr h = twoSources();
		DataSourceEditor ed = new DataSourceEditor(null, false, false, h);
		// The inbox is hidden from the list, so the first listed is Pacs and deleting it leaves
		// only Inbox.
		ed.actionPerformed(new ActionEvent(ed, 0, "delete")); // the first listed: Pacs
		ed.flush();
		Vector ds = NCaseUI.getDataSources(h);
		assertEquals(1, ds.size());
		assertEquals("Inbox", ((DataSource)ds.elementAt(0)).name);
	}
}
