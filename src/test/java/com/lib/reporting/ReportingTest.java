/*
 * Starts the shared server fixture once and points NCaseUI at its desktop.txt, then drives the
 * Reporting component inside a Swing frame. The print helper sets two datasets, types findings,
 * ticks a checkbox and presses Print; the RTF dialog opens, its text is captured, and only after
 * the dialog is disposed does the completion listener receive the structured report. The tests
 * check the rendered RTF and the handed-on report fields, and that loading a new dataset into the
 * same form clears typed text and selections.
 */
package com.lib.reporting;

import static org.junit.Assert.*;
import static ncase.swing.ComponentFinder.find;

import com.jaltetia.client.report.ReportCompleteListener;
import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import ncase.dicom.ServerFixture;
import ncase.util.DataFile;
import ncase.util.NCaseUI;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RTF report: the form filled in from the study, printed through the server's
 * report.rtf (here, with no word processor, in the RTF dialog) and handed on
 * as a structured report once the rendered report is closed.
 */
public class ReportingTest {

    /**
     * Runs once for the class: the server must be up before NCaseUI reads the desktop
     * configuration from its HTTP port.
     */
    @BeforeClass
    public static void start() throws Exception {
        ServerFixture.start();
        new NCaseUI("http://127.0.0.1:" + ServerFixture.httpPort + "/desktop.txt");
    }

    /**
     * Returns the first button under c whose label equals text exactly, or null when there is
     * none.
     */
    static AbstractButton button(Component c, String text) {
        for (AbstractButton b : find(c, AbstractButton.class))
            if (text.equals(b.getText())) return b;
        return null;
    }

    /** Prints the report, reads the rendered RTF and closes it; returns what was handed on. */
    Object[] print() throws Exception {
        DataFile df = new DataFile();
        df.put("[0x0010][0x0010]", "Smith^John");
        df.put("[0x0010][0x0020]", "P123");
        df.put("[0x0010][0x0040]", "M");
        df.put("[0x0008][0x0050]", "ACC1");
        df.put("[0x0008][0x1030]", "CHEST PA");
        df.put("[0x0008][0x0020]", "20240102");
        df.put("[0x0008][0x0090]", "Dr^Who");
        df.put("[0x0008][0x0060]", "CR");
        Vector v = new Vector();
        v.add(df);
        v.add(df.clone());
        final Reporting rep = new Reporting();
        rep.setDataSet(v);
        // Slots: 0 the structured report, 1 the save flag, 2 the RTF text read from the dialog;
        // slot 0 stays null until the listener runs.
        final Object[] done = new Object[3];
        rep.setReportCompleteListener(new ReportCompleteListener() {
            public void reportCompleted(Object src, String url, StructuredReport sr, boolean save) {
                done[0] = sr;
                done[1] = Boolean.valueOf(save);
            }
        });
        final JFrame f = new JFrame();
        // Adding, packing and showing run on the event thread and finish before the form is
        // searched.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                f.getContentPane().add(rep);
                f.pack();
                f.setVisible(true);
            }
        });
        final ReportingPanel form = find(rep, ReportingPanel.class).get(0);
        // The first text area is prefilled from the dataset and starts with the values of the two
        // tags, each followed by two spaces.
        assertTrue(find(form, JTextArea.class).get(0).getText().startsWith("ACC1  CHEST PA  "));
        // The second text area holds the findings; this text must reach both the RTF and the
        // structured report.
        find(form, JTextArea.class).get(1).setText("Lungs clear.\nHeart normal.");
        button(form, "Refer to specialist").setSelected(true);
        // invokeAndWait returns once the click handler has run, so the RTF dialog is expected to
        // be showing when the windows are scanned.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button(form, "Print").doClick();
            }
        });
        RTFDialog dlg = null;
        // Keeps the last visible RTFDialog among all windows of the VM; null fails the next
        // assertion.
        for (Window w : Window.getWindows())
            if (w instanceof RTFDialog && w.isVisible()) dlg = (RTFDialog) w;
        assertNotNull("no RTF dialog", dlg);
        javax.swing.text.Document doc = find(dlg, JTextPane.class).get(0).getDocument();
        done[2] = doc.getText(0, doc.getLength());
        // The report must not be handed on while the rendered RTF is still open.
        assertNull("handed on before the report is closed", done[0]);
        dlg.setVisible(false);
        dlg.dispose();
        // Polls up to 100 times at 50 ms, about five seconds, because the listener may run some
        // time after the dialog is disposed.
        for (int i = 0; i < 100 && done[0] == null; i++) Thread.sleep(50);
        f.dispose();
        return done;
    }

    @Test
    public void rtfReportIsPrintedThenHandedOn() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Object[] done = print();
        String rtf = (String) done[2];
        assertTrue(rtf, rtf.indexOf("Examination Report") >= 0);
        // The name stored as family^given is expected upper-cased with the given name first, then
        // a tab and the ID.
        assertTrue(rtf, rtf.indexOf("Patient: JOHN SMITH\tID: P123") >= 0);
        assertTrue(rtf, rtf.indexOf("Lungs clear.\nHeart normal.") >= 0);
        // A selected checkbox renders as [X] and an unselected one as [ ].
        assertTrue(rtf, rtf.indexOf("[X] Refer to specialist") >= 0);
        assertTrue(rtf, rtf.indexOf("[ ] No further action") >= 0);
        assertTrue(rtf, rtf.indexOf("Examination: CHEST PA ") >= 0);
        StructuredReport sr = (StructuredReport) done[0];
        assertNotNull(sr);
        // The listener's save flag must be true.
        assertEquals(Boolean.TRUE, done[1]);
        assertEquals("Lungs clear.\nHeart normal.", sr.getString("[0x0020][0x4000]"));
        assertEquals("APPROVED", sr.getString("[0x300e][0x0002]"));
        assertEquals("ACC1", sr.getString("[0x0008][0x0050]"));
        // The checkbox state also travels in the structured report, under SR.ACT.4 as the string
        // true.
        assertEquals("true", sr.getString("SR.ACT.4"));
    }

    /** The form of the next study holds nothing typed for the study before. */
    @Test
    public void nextStudyStartsWithAnEmptyReport() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Reporting rep = new Reporting();
        Vector v = new Vector();
        DataFile df = new DataFile();
        df.put("[0x0010][0x0020]", "P123");
        df.put("[0x0008][0x0060]", "CR");
        v.add(df);
        rep.setDataSet(v);
        ReportingPanel form = find(rep, ReportingPanel.class).get(0);
        find(form, JTextArea.class).get(1).setText("Lungs clear.");
        button(form, "Refer to specialist").setSelected(true);
        df = new DataFile();
        df.put("[0x0010][0x0020]", "P456");
        df.put("[0x0008][0x0060]", "CR");
        // The same vector and the same form are reused: only the dataset in slot 0 changes before
        // setDataSet is called again.
        v.set(0, df);
        rep.setDataSet(v);
        StructuredReport sr = form.getReportingObj().getSR();
        assertEquals("P456", sr.getString("[0x0010][0x0020]"));
        // The two-argument getString returns its default when the findings are not set, so an
        // empty result means the typed text was dropped.
        assertEquals("", sr.getString("[0x0020][0x4000]", ""));
        assertFalse(button(form, "Refer to specialist").isSelected());
    }
}
