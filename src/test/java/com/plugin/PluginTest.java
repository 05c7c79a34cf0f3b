/*
 * Runs a publish-then-install round trip against the server fixture's plugin folder. First the
 * shipped plugin.list must give an empty manager with no download-failure dialog. Then
 * PluginInstaller's creator form writes a plug-in jar and list entries into that folder. Finally
 * the manager is reopened over HTTP and installs the plug-in into a temporary JRE directory,
 * declining the licence once and accepting it the second time. The shipped list bytes are kept in
 * a field so the @After method can restore the folder; the helpers poll windows and move clicks
 * onto the event thread.
 */
package com.plugin;

import static org.junit.Assert.*;
import static ncase.swing.ComponentFinder.find;

import com.dorvevan.PluginInstaller;
import com.dorvevan.gui.PluginInsertGUI;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ncase.dicom.ServerFixture;
import ncase.util.NCaseUI;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The server's plug-in list as shipped (empty), then a plug-in created into the server's plug-in
 * folder (plugin.list and its jar) and installed from it over the server's HTTP: its licence
 * refused once, then accepted.
 */
public class PluginTest {

    /**
     * Contents of plugin.list before the test; null if the test stopped before reading it, in
     * which case unpublish leaves the list alone.
     */
    private byte[] shipped;

    /**
     * Polls all windows up to 200 times at 50 ms, about ten seconds, for a visible Frame or Dialog
     * with exactly this title; other window types get a null title and never match.
     */
    static Window window(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
                if (w.isVisible() && title.equals(t)) return w;
            }
            Thread.sleep(50);
        }
        fail("no window " + title);
        return null;
    }

    static void click(final AbstractButton b) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /**
     * Returns the n-th button labelled text, counting from 0 in find's order; n is decremented
     * only when the label matches.
     */
    static AbstractButton button(Component c, String text, int n) {
        for (AbstractButton b : find(c, AbstractButton.class))
            if (text.equals(b.getText()) && n-- == 0) return b;
        return null;
    }

    /** Chooses files in the modal file chooser that is open or about to open. */
    static void choose(final File... f) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w.isVisible() && w instanceof Dialog && !find(w, JFileChooser.class).isEmpty()) {
                    final JFileChooser fc = find(w, JFileChooser.class).get(0);
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            // A multi-selection chooser receives the whole array; f[0] is also set
                            // as the single selected file.
                            if (fc.isMultiSelectionEnabled()) fc.setSelectedFiles(f);
                            fc.setSelectedFile(f[0]);
                            fc.approveSelection();
                        }
                    });
                    // An empty task; waiting for it lets the events queued before it run first, so
                    // the action that follows the approval has run before the test goes on.
                    SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
                    return;
                }
            Thread.sleep(50);
        }
        fail("no file chooser");
    }

    /**
     * Clicks without waiting, for buttons whose handler opens a modal chooser that choose then
     * answers from the test thread.
     */
    static void later(final AbstractButton b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    @Test(timeout = 120000)
    public void pluginIsPublishedThenInstalledFromTheServer() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ServerFixture.start();
        final File folder = new File("server/plugin").getAbsoluteFile(), served = new File(folder, "plugin.list");
        shipped = Files.readAllBytes(served.toPath());
        File jre = Files.createTempDirectory("jre").toFile();
        // Installation targets are redirected into a fresh temporary directory, so the checks
        // below look under jre/bin and jre/lib/ext.
        PluginDataBag.JREDIR = jre.getPath();
        PluginDataBag.JREEXT = jre.getPath() + "/lib/ext";
        // the shipped empty list, served by the server: the manager opens empty and shows no failure
        Window manager = manager();
        // For about two seconds (40 × 50 ms), no visible dialog with the list-download info title
        // may appear; the assertion message is the download error text.
        for (int i = 0; i < 40; i++) {
            for (Window w : Window.getWindows())
                assertFalse(PluginDataBag.VAL_ERRO_LISTDL, w.isVisible() && w instanceof Dialog && PluginDataBag.TIT_INFO_LDLIST.equals(((Dialog) w).getTitle()));
            Thread.sleep(50);
        }
        assertEquals(0, find(manager, JList.class).get(0).getModel().getSize());
        manager.dispose();

        // publish as the README says: Create Plugin with no HTTP server asks for the plug-in folder, the server's
        File src = Files.createTempDirectory("pluginsrc").toFile();
        File tool = new File(src, "viewer.sh"), lib = new File(src, "viewer.jar"), lic = new File(src, "licence.txt");
        Files.write(tool.toPath(), "echo viewer\n".getBytes());
        Files.write(lib.toPath(), "PK".getBytes());
        Files.write(lic.toPath(), "You agree to the terms.".getBytes());
        new NCaseUI("none");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new PluginInstaller();
            }
        });
        choose(folder);
        Window creator = window(com.dorvevan.PluginIDataBag.TIT_INFO_JFRAME);
        click(button(creator, com.dorvevan.PluginIDataBag.LAB_BUTN_NEWPLG, 0));
        PluginInsertGUI form = null;
        // Waits up to 100 × 20 ms for any visible window that contains the insert form; form stays
        // null if none shows.
        for (int i = 0; i < 100 && form == null; i++) {
            for (Window w : Window.getWindows())
                if (w.isVisible() && !find(w, PluginInsertGUI.class).isEmpty()) form = find(w, PluginInsertGUI.class).get(0);
            Thread.sleep(20);
        }
        // Text fields in the order find returns them: 0 the name, 1 the version, 2 the licence
        // path.
        List<JTextField> fields = find(form, JTextField.class);
        fields.get(0).setText("Viewer");
        fields.get(1).setText("1.0");
        find(form, JTextArea.class).get(0).setText("3D viewer");
        fields.get(2).setText(lic.getPath());
        // The first two Add buttons open choosers for the executable and the library and are
        // answered by choose; the third is clicked synchronously and is expected to publish.
        later(button(form, "Add", 0));
        choose(tool);
        later(button(form, "Add", 1));
        choose(lib);
        click(button(form, "Add", 2));
        // The jar is named Plugin_<version>.jar, inside a folder named after the plug-in.
        assertTrue(new File(folder, "Viewer/Plugin_1.0.jar").exists());
        List<String> list = Files.readAllLines(served.toPath());
        assertTrue(list.toString(), list.contains("name=Viewer") && list.contains("location=Viewer/Plugin_1.0.jar")
                   && list.contains("licence=licence.txt") && list.contains("bin=viewer.sh") && list.contains("ext=viewer.jar"));
        creator.dispose();

        // Install Plugin... lists it; its licence refused once, then accepted
        manager = manager();
        final JList plugins = find(manager, JList.class).get(0);
        // The list fills after the window opens; waits up to about five seconds for its first
        // entry.
        for (int i = 0; i < 100 && plugins.getModel().getSize() < 1; i++) Thread.sleep(50);
        assertEquals("Viewer", plugins.getModel().getElementAt(0).toString());

        // Two passes: the first declines the licence and the second accepts it.
        for (int attempt = 0; attempt < 2; attempt++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Clearing before selecting index 0 makes the second pass set the selection
                    // anew.
                    plugins.clearSelection();
                    plugins.setSelectedIndex(0);
                }
            });
            click(button(manager, PluginDataBag.LAB_BUTN_INSTAL, 0));
            Window licence = window(PluginDataBag.TIT_INFO_LCVIEW);
            String text = "";
            // The licence text reaches the editor pane after the window shows, so its document is
            // re-read every 50 ms until it holds the expected text.
            for (int i = 0; i < 100 && text.indexOf("You agree") < 0; i++) {
                Thread.sleep(50);
                JEditorPane p = find(licence, JEditorPane.class).get(0);
                text = p.getDocument().getText(0, p.getDocument().getLength());
            }
            assertTrue(text, text.indexOf("You agree to the terms.") >= 0);
            click(button(licence, attempt == 0 ? PluginDataBag.LAB_BUTN_DECLIN : PluginDataBag.LAB_BUTN_ACCEPT, 0));
            if (attempt == 0) {
                // After declining, nothing may be installed: no executable in bin and no
                // Viewer=1.0 line in plugin.lst.
                assertFalse(new File(jre, "bin/viewer.sh").exists());
                assertFalse(new File(jre, "lib/ext/plugin.lst").exists() && Files.readAllLines(new File(jre, "lib/ext/plugin.lst").toPath()).contains("Viewer=1.0"));
            }
        }
        // The executable is copied byte for byte to jre/bin, the library goes to jre/lib/ext, and
        // plugin.lst records name=version.
        assertEquals("echo viewer\n", new String(Files.readAllBytes(new File(jre, "bin/viewer.sh").toPath())));
        assertTrue(new File(jre, "lib/ext/viewer.jar").exists());
        assertTrue(Files.readAllLines(new File(jre, "lib/ext/plugin.lst").toPath()).contains("Viewer=1.0"));
        manager.dispose();
    }

    /** The server's plug-in folder as shipped again. */
    @After
    public void unpublish() throws Exception {
        // Runs after each test, also when it failed: the shipped list is written back, then the
        // Viewer folder's files are deleted one level deep, followed by the folder.
        if (shipped != null) Files.write(new File("server/plugin/plugin.list").toPath(), shipped);
        File made = new File("server/plugin/Viewer");
        if (made.isDirectory()) {
            for (File f : made.listFiles()) f.delete();
            made.delete();
        }
    }

    /** Tools > Plugins > Install Plugin... of a desktop started from the server's desktop.txt. */
    static Window manager() throws Exception {
        // The desktop is set up from the fixture's desktop.txt before the manager opens, so the
        // list is fetched over the server's HTTP.
        new NCaseUI("http://127.0.0.1:" + ServerFixture.httpPort + "/desktop.txt");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Plugin is built on the event thread with no owner frame; its window is then
                // found by title.
                new Plugin((Frame) null);
            }
        });
        return window(PluginDataBag.TIT_MAIN_PJMANG);
    }
}
