/*
 * Runs the templated report from the server's template.xml end to end: listing, opening it in a
 * frame, filling a section from pre-generated text and a template choice, and saving it. The saved
 * result is caught by a completion listener. The other two tests parse small template files
 * against server/template.dtd to check validation, extras, modality and type matching, and comment
 * handling.
 */
package reporting;

import static org.junit.Assert.*;
import static ncase.swing.ComponentFinder.find;

import com.jaltetia.client.report.Report;
import com.jaltetia.client.report.ReportCompleteListener;
import com.jaltetia.dicom.util.StructuredReport;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import ncase.dicom.ServerFixture;
import ncase.util.DataFile;
import ncase.util.NCaseUI;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import reporting.reports.templated.ReportSelect;
import reporting.reports.templated.TemplateParser;
import reporting.reports.templated.TemplatedReport;
import reporting.reports.templated.TemplatedReportSection;
import reporting.swing.pregenerated.PregenMenu;
import reporting.swing.pregenerated.PregenReportHandler;

/**
 * The templated report: the template list and a report from the server's template.xml,
 * filled in and saved as a structured report; and the template rules.
 */
public class TemplatedReportTest {
    /**
     * Root of the pre-generated texts: a folder per report title holds a folder per section, and
     * each file's name becomes a menu item whose contents are inserted.
     */
    static File pregen;

    @BeforeClass
    public static void start() throws Exception {
        ServerFixture.start();
        // Loads the desktop configuration served by the fixture before any report is built.
        new NCaseUI("http://127.0.0.1:" + ServerFixture.httpPort + "/desktop.txt");
        pregen = Files.createTempDirectory("TemplateRoot").toFile();
        // Gives the "Chest X-ray Report" title a "lungs" section with one text, "normal", which
        // the test later picks from the menu.
        File dir = new File(pregen, "Chest X-ray Report/lungs");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, "normal"));
        w.write("Normal lungs.\n");
        w.close();
        PregenReportHandler.setTemplateRoot(pregen.getPath());
    }

    @Test
    public void templatedReportIsListedFilledAndSaved() throws Exception {
        // Skipped without a display, because the report is shown in a real JFrame.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ReportFactory rf = ReportFactory.getInstance();
        // For CR CHEST, the chest and standard templates are listed but the cardiac one is not.
        List<String> list = Arrays.asList(rf.getReportList("CR", "CHEST"));
        assertTrue(list.toString(), list.contains("templated.chest") && list.contains("templated.standard"));
        assertFalse(list.contains("templated.cardiac"));
        assertEquals("Chest X-ray Report", rf.getReportTitles(new String[] {"templated.chest"})[0]);

        final Report r = rf.getInstance("templated.chest");
        assertTrue(r instanceof TemplatedReport);
        // One-element arrays let the anonymous listener hand back the saved report and its
        // destination.
        final StructuredReport[] saved = new StructuredReport[1];
        final String[] dest = new String[1];
        r.setCompleteListener(new ReportCompleteListener() {
            public void reportCompleted(Object src, String url, StructuredReport sr, boolean out) {
                saved[0] = sr;
                dest[0] = url;
            }
        });
        // The test expects the destination to reach the listener unchanged.
        r.setDestinationUrl("$DEFAULT_PACS");
        // A single data set with patient name, ID, study UID and modality CR; the saved report
        // must carry the patient ID over.
        DataFile df = new DataFile();
        df.put("[0x0010][0x0010]", "Smith^John");
        df.put("[0x0010][0x0020]", "P123");
        df.put("[0x0020][0x000d]", "1.2.3.4");
        df.put("[0x0008][0x0060]", "CR");
        Vector v = new Vector();
        v.add(df);
        r.setDataSet(v);

        final JFrame f = new JFrame();
        // Built on the event thread and waited for, so the sections exist before find looks for
        // them.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                f.getContentPane().add((Component) r);
                f.setSize(900, 700);
                f.setVisible(true);
                // The second tab is selected before the sections are looked up.
                find(f, javax.swing.JTabbedPane.class).get(0).setSelectedIndex(1);
            }
        });
        List<TemplatedReportSection> sections = find((Component) r, TemplatedReportSection.class);
        assertEquals(2, sections.size());
        TemplatedReportSection lungs = sections.get(0);
        assertEquals("Lungs", lungs.getSectionTitle());

        // the pre-generated text of the section, from its menu
        final PregenMenu menu = find(lungs, PregenMenu.class).get(0);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // A click on the section's menu opens its popup of pre-generated texts.
                menu.dispatchEvent(new MouseEvent(menu, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            }
        });
        // The popup is looked up first on the menu selection path and otherwise among the frame's
        // layered pane popups. Its first item is used.
        JMenuItem item = null;
        for (MenuElement m : javax.swing.MenuSelectionManager.defaultManager().getSelectedPath())
            if (m instanceof JPopupMenu) item = (JMenuItem) ((JPopupMenu) m).getComponent(0);
        if (item == null)
            for (JPopupMenu p : find(f.getLayeredPane(), JPopupMenu.class)) item = (JMenuItem) p.getComponent(0);
        assertNotNull("no pre-generated text menu", item);
        assertEquals("normal", item.getText());
        // Inserts "Normal lungs." into the section.
        item.doClick();

        // a choice from the template
        JComboBox box = find(find(lungs, ReportSelect.class).get(0), JComboBox.class).get(0);
        // Picks the option shown as "Clear", whose text "The lungs are clear." must appear in the
        // saved report.
        for (int i = 0; i < box.getItemCount(); i++)
            if ("Clear".equals(box.getItemAt(i).toString())) box.setSelectedIndex(i);

        JButton save = null;
        for (JButton b : find((Component) r, JButton.class))
            if ("Save Report".equals(b.getText())) save = b;
        assertTrue(save.isEnabled());
        save.doClick();
        f.dispose();

        assertEquals("$DEFAULT_PACS", dest[0]);
        // All saved values are joined into one string, so each expected text is searched for
        // anywhere in it.
        String all = String.valueOf(saved[0].values());
        assertTrue(all, all.indexOf("Normal lungs.") >= 0);
        assertTrue(all, all.indexOf("The lungs are clear.") >= 0);
        assertEquals("P123", saved[0].getString("[0x0010][0x0020]"));
    }

    @Test
    public void templateRules() throws Exception {
        File t = File.createTempFile("template", ".xml");
        // The DOCTYPE names template.dtd relative to the file, so the DTD is copied next to the
        // temporary template.
        Files.copy(new File("server/template.dtd").toPath(), new File(t.getParent(), "template.dtd").toPath(),
                   java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // an option with no optionstring breaks the DTD: the template is refused
        FileWriter w = new FileWriter(t);
        w.write("<?xml version=\"1.0\"?><!DOCTYPE templates SYSTEM \"template.dtd\"><templates>"
                + "<template name=\"a\" modalities=\"CT\" type=\"*\"><title>A</title><headline/>"
                + "<section><name>S</name><select><option><name>x</name></option></select></section>"
                + "</template></templates>");
        w.close();
        try {
            // The parser validates against the DTD and throws ParseException for the option that
            // lacks its optionstring.
            new TemplateParser(t.toURI().toString());
            fail("invalid template accepted");
        }
        catch (ParseException expected) {
        }
        // a valid one: extras sit where their text stops, and the lists follow modality and type
        w = new FileWriter(t);
        w.write("<?xml version=\"1.0\"?><!DOCTYPE templates SYSTEM \"template.dtd\"><templates>"
                + "<template name=\"a\" modalities=\"CT,MR\" type=\"HEAD\"><title>A</title><headline/>"
                + "<section><name>S</name><select><option><name>x</name>"
                + "<optionstring>On the <extra options=\"left|right\"/> side</optionstring></option></select></section>"
                + "</template></templates>");
        w.close();
        TemplateParser p = new TemplateParser(t.toURI().toString());
        assertEquals(Arrays.asList("a"), Arrays.asList(p.getReportNamesList()));
        assertEquals("CT,MR", p.getReportModalitiesList()[0]);
        reporting.reports.stubs.TemplatedReportStub stub = new reporting.reports.stubs.TemplatedReportStub();
        stub.setResources(t.toURI().toString());
        // "MR" is among "CT,MR" and the type "HEAD" matches; the type "CHEST" does not.
        assertEquals(1, stub.getReportList("MR", "HEAD").length);
        assertEquals(0, stub.getReportList("MR", "CHEST").length);
        // The list "NM,CT" matches because it shares CT, and "*" matches any type.
        assertEquals(1, stub.getReportList("NM,CT", "*").length);
        assertEquals("A", stub.getReportTitle("a"));
        JComponent scan = p.getTemplatedReport("a");
        JComboBox box = find(scan, JComboBox.class).get(0);
        reporting.reports.templated.ReportOption o = (reporting.reports.templated.ReportOption) box.getItemAt(1);
        // The extra element is removed, which leaves two spaces between "the" and "side".
        assertEquals("On the  side", o.getOptionString());
        // Position 7 is the length of "On the ", where the extra's text stopped.
        assertEquals(7, o.getExtraOptions()[0].getPosition());
        assertEquals(Arrays.asList("left", "right"), Arrays.asList(o.getExtraOptions()[0].getOptions()));
        // A template name that is not defined gives null.
        assertNull(p.getTemplatedReport("b"));
    }

    /** A comment between templates and a section with an empty base text. */
    @Test
    public void aTemplateAfterACommentIsBuilt() throws Exception {
        File t = File.createTempFile("template", ".xml");
        Files.copy(new File("server/template.dtd").toPath(), new File(t.getParent(), "template.dtd").toPath(),
                   java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        FileWriter w = new FileWriter(t);
        // A comment sits before the template element, and the section's baseText is empty.
        w.write("<?xml version=\"1.0\"?><!DOCTYPE templates SYSTEM \"template.dtd\"><templates>"
                + "<!-- head reports --><template name=\"a\" modalities=\"CT\" type=\"*\"><title>A</title><headline/>"
                + "<section><name>S</name><baseText></baseText></section>"
                + "</template></templates>");
        w.close();
        TemplateParser p = new TemplateParser(t.toURI().toString());
        // Despite both, the template is parsed and builds its one section.
        assertEquals(1, find(p.getTemplatedReport("a"), TemplatedReportSection.class).size());
    }
}
