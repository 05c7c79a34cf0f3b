package ncase.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import javax.swing.SwingUtilities;

import ncase.protocol.Protocol;
import ncase.protocols.ProtocolManager;
import ncase.query.DicomStudyRootList;
import ncase.tree.DefaultThumbnailServer;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;

import org.junit.Test;

/**
 * The MAPS renal and MUGA pages: the shipped protocol rules (server/icons) give an NM study's
 * double-click its MAPS protocol, which the explorer loads into a protocol manager, on the native
 * stand-ins of the renderer and its analyses.
 */
public class MapsPagesTest {

	/** What a double-click on a PACS study of this modality and description does. */
	static String doubleClick(DefaultThumbnailServer rules, String modality, String description) {
		DicomStudyRootList studies = new DicomStudyRootList("dicom://127.0.0.1:1/PJ_SCP/MAPS");
		studies.initFields();
		ListFields f = studies.getFields();
		String row = f.setFieldValue(f.setFieldValue("", "Modalities", modality), "Study Description", description);
		return rules.getThumbnail(studies.getQueryProcess(), row, f).getDefaultAction();
	}

	static void open(String load) throws Exception {
		final ProtocolManager[] page = new ProtocolManager[1];
		final Protocol p = (Protocol) Class.forName(load.substring("load ".length())).newInstance();
		SwingUtilities.invokeAndWait(() -> {
			page[0] = new ProtocolManager(p);
			page[0].addActionListener(e -> { });
		});
		MapsWindow maps = (MapsWindow) p.getPages()[0];
		assertEquals("MAPS", maps.getTitle());
		assertNotEquals("the page has a display", 0, maps.getDspec());
		page[0].setDataFiles(new DataFile[] { new DicomFile(true, "src/test/resources/ncase/dicom/sc.dcm") });
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> p.dispose());
	}

	@Test(timeout = 30000)
	public void renalAndMugaPages() throws Exception {
		Properties shipped = new Properties(); // the desktop's served settings
		shipped.load(new FileReader("server/desktop.txt"));
		NCaseUI.addProperty("nmreview.autorun", shipped.getProperty("nmreview.autorun", "true"));
		DefaultThumbnailServer rules = new DefaultThumbnailServer();
		rules.init(new File("server/icons").toURI().toString());
		assertEquals("load ncase.protocols.RenalProtocol", doubleClick(rules, "NM", "Renogram"));
		assertEquals("load ncase.protocols.MugaProtocol", doubleClick(rules, "NM", "MUGA rest"));
		assertEquals("no MAPS protocol for a CT", "builtin=CT Review", doubleClick(rules, "CT", "Renogram"));
		open(doubleClick(rules, "NM", "Renal scan"));
		open(doubleClick(rules, "NM", "Gated blood pool"));
	}
}
