package ncase.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ncase.protocols.MapsProtocol;
import ncase.protocols.MugaProtocol;
import ncase.protocols.RenalProtocol;

import org.junit.Test;

/**
 * The MAPS renal and MUGA pages, on the native stand-ins of the renderer and its analyses.
 */
public class MapsPagesTest {

	static void run(final MapsProtocol[] protocol, final String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> protocol[0] = "Renal".equals(name) ? new RenalProtocol() : new MugaProtocol());
		JComponent[] pages = protocol[0].getPages();
		assertEquals("MAPS", ((MapsWindow) pages[0]).getTitle());
		assertNotEquals("the page has a display", 0, ((MapsWindow) pages[0]).getDspec());
		protocol[0].startProtocol("file:/tmp/maps/study1");
	}

	@Test
	public void renalAndMugaPages() throws Exception {
		MapsProtocol[] renal = new MapsProtocol[1], muga = new MapsProtocol[1];
		run(renal, "Renal");
		run(muga, "Muga");
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {
			renal[0].dispose();
			muga[0].dispose();
		});
	}
}
