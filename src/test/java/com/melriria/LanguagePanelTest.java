/*
 * Drives the LanguagePanel in a frame: a translation is typed beside a source string, saved
 * through a modal file chooser, cleared with New Language File, and read back by opening the same
 * file. The saved line must hold the non-ASCII character as a backslash-u escape that UnicodeUtil
 * turns back into the typed text, and the key uses an underscore for the space, as in Save_Report.
 */
package com.melriria;

import static org.junit.Assert.*;
import static ncase.swing.ComponentFinder.find;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The language editor: the program's strings listed beside their translations, saved as a
 * .props file with \\uXXXX escapes and opened again.
 */
public class LanguagePanelTest {

    /** Presses a button whose file chooser is modal, and chooses the file in it. */
    static void choose(final JButton b, final File f) throws Exception {
        // invokeLater, not invokeAndWait: the click opens a modal chooser that does not return
        // until closed, so the test thread must stay free to find and approve it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
        // Up to 100 rounds of 50 ms, about five seconds, looking for a visible dialog that
        // contains a JFileChooser.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (w.isVisible() && !find(w, JFileChooser.class).isEmpty() && w instanceof javax.swing.JDialog) {
                    final JFileChooser fc = find(w, JFileChooser.class).get(0);
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            // Selecting and then approving closes the chooser and lets the pending
                            // doClick continue with the chosen file.
                            fc.setSelectedFile(f);
                            fc.approveSelection();
                        }
                    });
                    // An empty task; waiting for it lets the events queued before it run first, so
                    // the save or open has finished when choose returns.
                    SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
                    return;
                }
            Thread.sleep(50);
        }
        fail("no file chooser");
    }

    /**
     * Finds the read-only field showing sample, then the editable field with the same parent and
     * y, which is the translation on that row; if sample is absent, s stays null and the second
     * loop throws.
     */
    static JTextField translation(LanguagePanel p, String sample) {
        JTextField s = null;
        for (JTextField f : find(p, JTextField.class))
            if (!f.isEditable() && sample.equals(f.getText())) s = f;
        for (JTextField f : find(p, JTextField.class))
            if (f.isEditable() && f.getY() == s.getY() && f.getParent() == s.getParent()) return f;
        return null;
    }

    static JButton button(LanguagePanel p, String text) {
        for (JButton b : find(p, JButton.class))
            if (text.equals(b.getText())) return b;
        return null;
    }

    @Test(timeout = 120000)
    public void translationIsSavedAndOpened() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final LanguagePanel p = new LanguagePanel();
        JFrame f = new JFrame();
        f.setContentPane(p);
        f.pack();
        f.setVisible(true);
        translation(p, "Save Report").setText("Speichern \u00fcber");
        File props = File.createTempFile("deu", ".props");
        choose(button(p, "Save Language to File..."), props);
        List<String> lines = Files.readAllLines(props.toPath());
        // Upper-casing lets the check accept either hex case in the escape.
        assertTrue(lineFor(lines), lineFor(lines).toUpperCase().indexOf("\\U00FC") > 0);
        assertEquals("Speichern \u00fcber", UnicodeUtil.UnicodeToString(lineFor(lines).substring("Save_Report=".length())));
        // An untranslated string is written with its source text as the value.
        assertTrue(lines.contains("Report=Report"));

        button(p, "New Language File").doClick();
        // New Language File empties the translations.
        assertEquals("", translation(p, "Save Report").getText());
        choose(button(p, "Open a Language File..."), props);
        assertEquals("Speichern \u00fcber", translation(p, "Save Report").getText());
        f.dispose();
    }

    /**
     * Returns the Save_Report line, or an empty string so the asserts fail with a message instead
     * of throwing.
     */
    static String lineFor(List<String> lines) {
        for (String l : lines)
            if (l.startsWith("Save_Report=")) return l;
        return "";
    }
}
