/*
 * Tests the cardiac reports and their segment diagrams against a test server started once for the
 * class, which also serves the icon folder the diagram images load from. One test builds the
 * perfusion and MUGA reports and clicks a segment in each diagram. Another fills in each report's
 * text, presses Save and catches the StructuredReport passed to the complete listener. The last
 * two test SegmentModel and SegmentDiagram directly: segments are found by pixel colour, and a
 * click sets the selected state only when that state is within the colour range and the click is
 * over the image.
 */
package reporting;

import static ncase.swing.ComponentFinder.find;
import static org.junit.Assert.*;

import com.jaltetia.client.report.Report;
import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTextArea;

import ncase.dicom.ServerFixture;
import ncase.util.DataFile;
import ncase.util.NCaseUI;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import reporting.reports.cardiac.CardiacMugaReport;
import reporting.reports.cardiac.CardiacPerfusionReport;
import reporting.swing.diagrams.segment.SegmentColourPanel;
import reporting.swing.diagrams.segment.SegmentDataView;
import reporting.swing.diagrams.segment.SegmentDiagram;
import reporting.swing.diagrams.segment.SegmentModel;
import reporting.swing.diagrams.segment.StateSelector;

/**
 * The cardiac perfusion and MUGA reports (the stub of Report[0].stub) with their segment
 * diagrams from the server's icon folder, and the segment rules of the diagrams.
 */
public class CardiacReportTest {

    @BeforeClass
    public static void start() throws Exception {
        ServerFixture.start();
        // Points the UI at the fixture's desktop file and the icon cache at its gifs folder, which
        // the diagrams read their images from.
        new NCaseUI("http://127.0.0.1:" + ServerFixture.httpPort + "/desktop.txt");
        NCaseUI.setIconCache(NCaseUI.getServer() + "/gifs");
        // Sets the stub class that the first report entry uses.
        NCaseUI.addProperty("Report[0].stub", "reporting.reports.stubs.CardiacNMReport");
    }

    @Test
    public void perfusionAndMugaReportsShowTheirDiagrams() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        DataFile df = new DataFile();
        df.put("[0x0010][0x0010]", "Heart^Harry");
        df.put("[0x0008][0x0060]", "NM");
        Vector v = new Vector();
        v.add(df);
        List<SegmentDiagram> perfusion = find(new CardiacPerfusionReport(v), SegmentDiagram.class);
        // Ten perfusion diagrams and two MUGA ones, each 128 by 128, the image size the click
        // arithmetic below divides by.
        assertEquals(10, perfusion.size());
        for (SegmentDiagram d : perfusion)
            assertEquals(new Dimension(128, 128), d.getPreferredSize());
        List<SegmentDiagram> muga = find(new CardiacMugaReport(v), SegmentDiagram.class);
        assertEquals(2, muga.size());
        assertEquals(new Dimension(128, 128), muga.get(0).getPreferredSize());
        // each diagram takes the state chosen in its colour key where a segment is clicked (at its top)
        perfusion.addAll(muga);
        for (SegmentDiagram d : perfusion) {
            // Clicking component 1 of the colour key selects the state that the assertion below
            // expects, state 1.
            Component tile = ((SegmentColourPanel) d.getStateSelector()).getComponent(1);
            tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
            d.setSize(400, 400);
            d.doLayout();
            java.awt.Insets i = d.getInsets();
            // The scale fits the image inside the insets and keeps its aspect; for a 400 square
            // with no insets it is 400/128 = 3.125.
            double scale = Math.min((400.0 - i.left - i.right) / 128, (400.0 - i.top - i.bottom) / 128);
            // Image point (64.5, 16.5), near the top middle, mapped to the panel; with no insets
            // that is (201, 51).
            d.mouseClicked(new MouseEvent(d, MouseEvent.MOUSE_CLICKED, 0, 0, (int) ((64.5 + i.left) * scale), (int) ((16.5 + i.top) * scale), 1, false, MouseEvent.BUTTON1));
            // Passing the segment text as the message prints all of it when the check fails.
            assertTrue(d.getSegmentsData(), d.getSegmentsData().contains("Segment State: 1]"));
        }
    }

    /** Report > Report Templates on an NM study: each report shows its patient and saves its text into the study. */
    @Test
    public void reportsAreSavedIntoTheirStudy() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        DataFile df = new DataFile();
        df.put("[0x0010][0x0010]", "Heart^Harry");
        df.put("[0x0010][0x0020]", "CRT27");
        df.put("[0x0020][0x000d]", "1.2.826.0.1.3680043.2.27.1");
        df.put("[0x0008][0x0060]", "NM");
        Vector v = new Vector();
        v.add(df);
        for (String name : new String[] {"cardiacNM.PERFUSION", "cardiacNM.MUGA"}) {
            // as the menu's ExternalReport makes it
            Report r = ReportFactory.getInstance().getInstance(name);
            final StructuredReport[] saved = new StructuredReport[1];
            // The listener is called on save; only the StructuredReport argument is kept.
            r.setCompleteListener((src, url, sr, out) -> saved[0] = sr);
            r.setDataSet(v);
            // The exact class check skips JTextArea subclasses, so only plain text areas get the
            // text.
            for (JTextArea t : find((Component) r, JTextArea.class))
                if (t.getClass() == JTextArea.class) t.setText("Normal wall motion.");
            for (JButton b : find((Component) r, JButton.class))
                if ("Save Report".equals(b.getText())) b.doClick();
            // The template name is the assertion message, so a failure shows which report it came
            // from; the saved report must carry the ID and study UID from the data set and the
            // typed text.
            assertEquals(name, "CRT27", saved[0].getString("[0x0010][0x0020]"));
            assertEquals(name, "1.2.826.0.1.3680043.2.27.1", saved[0].getString("[0x0020][0x000d]"));
            assertEquals(name, "Normal wall motion.", saved[0].getString("[0x0020][0x4000]"));
        }
    }

    /** Two segments, by their colours; a click sets the selected state of the one under it. */
    @Test
    public void segmentsFollowTheirColours() {
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 20; x++)
                img.setRGB(x, y, x < 10 ? 0x996633 : 0x0000ff); // COLOR1 (153,102,51), COLOR6 (0,0,255)
        // One white pixel in the bottom right corner matches no segment colour and gives segment 0
        // below.
        img.setRGB(19, 9, 0xffffff);
        final int[] state = {2};
        StateSelector sel = new StateSelector() {
            public int getSelectedState() { return state[0]; }
            // Three colours in the range: state 2 is accepted below and state 3 is not.
            public int[] getColourRange() { return new int[] {0xff00ff00, 0xffffff00, 0xffff0000}; }
        };
        SegmentModel m = new SegmentModel(img, sel.getColourRange());
        assertEquals(1, m.determineSegment(3, 3));
        assertEquals(6, m.determineSegment(15, 3));
        assertEquals(0, m.determineSegment(19, 9));
        // (0, 10) is one row below the 10-pixel-high image, so points outside it also give segment
        // 0.
        assertEquals(0, m.determineSegment(0, 10));

        SegmentDataView view = new SegmentDataView();
        SegmentDiagram d = new SegmentDiagram("Apex", img, sel, view);
        d.setSize(400, 200);
        d.doLayout();
        java.awt.Insets i = d.getInsets();
        // 400 wide over 20 pixels and 200 high over 10 both give 20 with no insets, so image point
        // (15.5, 3.5) becomes panel point (310, 70).
        double scale = Math.min((400.0 - i.left - i.right) / 20, (200.0 - i.top - i.bottom) / 10);
        d.mouseClicked(new MouseEvent(d, MouseEvent.MOUSE_CLICKED, 0, 0, (int) (i.left + 15.5 * scale), (int) (i.top + 3.5 * scale), 1, false, MouseEvent.BUTTON1));
        // Segments are listed in ascending number, each with state 0 until clicked; the click on
        // the blue half set segment 6 to state 2.
        assertEquals("Apex [[Segment: 1 Segment State: 0][Segment: 6 Segment State: 2]]", d.getSegmentsData());
        d.mouseMoved(new MouseEvent(d, MouseEvent.MOUSE_MOVED, 0, 0, (int) (i.left + 4.5 * scale), (int) (i.top + 4.5 * scale), 0, false));
        // Moving the mouse over the left half shows segment 1 in the data view without changing
        // its state.
        assertEquals("Segment: 1 Segment State: 0", view.getText());
        // a state outside the colour range is not taken
        state[0] = 3;
        d.mouseClicked(new MouseEvent(d, MouseEvent.MOUSE_CLICKED, 0, 0, (int) (i.left + 4.5 * scale), (int) (i.top + 4.5 * scale), 1, false, MouseEvent.BUTTON1));
        assertEquals("Apex [[Segment: 1 Segment State: 0][Segment: 6 Segment State: 2]]", d.getSegmentsData());
        // a click right of the image, in a panel wider than it, changes no segment
        state[0] = 1;
        d.setSize(800, 200);
        d.doLayout();
        // 800 wide gives 40 across but 20 down, so the scale stays 20 and x = 25.5 image pixels
        // falls past the image's 20-pixel width.
        scale = Math.min((800.0 - i.left - i.right) / 20, (200.0 - i.top - i.bottom) / 10);
        d.mouseClicked(new MouseEvent(d, MouseEvent.MOUSE_CLICKED, 0, 0, (int) (i.left + 25.5 * scale), (int) (i.top + 3.5 * scale), 1, false, MouseEvent.BUTTON1));
        assertEquals("Apex [[Segment: 1 Segment State: 0][Segment: 6 Segment State: 2]]", d.getSegmentsData());
    }

    /** A diagram whose image file is missing fails when it is made, not later when it is painted. */
    @Test(expected = IllegalArgumentException.class)
    public void aMissingImageFileFailsTheDiagram() {
        StateSelector sel = new StateSelector() {
            public int getSelectedState() { return 1; }
            public int[] getColourRange() { return new int[] {0xff00ff00, 0xffffff00}; }
        };
        // The path names no existing image; the expected exception must come from this
        // constructor, since nothing follows it.
        new SegmentDiagram("Apex", "images/no_such_segment_image.gif", sel, new SegmentDataView());
    }
}
