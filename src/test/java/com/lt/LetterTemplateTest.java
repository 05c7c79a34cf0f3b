package com.lt;

import static ncase.swing.ComponentFinder.find;
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.Test;

import com.lt.gui.LetterPanel;
import com.lt.gui.PagePanel;
import com.lt.gui.PagePart;
import com.ralvovio.LTM;
import com.sun.net.httpserver.HttpServer;

import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Letter templates: designed in the letter panel, saved and loaded again, and listed by the
 * template library from the server.
 */
public class LetterTemplateTest {
    /**
     * The replacement ID as the designer builds it; it must appear verbatim in the saved XML and
     * as the key of the replace text.
     */
    static final String ID = "Surname,0,[0x0010][0x0010],0";

    /** The template as the letter panel saves it. */
    static String save(PagePanel pp) {
        // The export arrives through the listener, so it is caught in a one-element array.
        final String[] xml = new String[1];
        Letter letter = Letter.newInstance("test", "1");
        letter.addLetterListener(new LetterListener() {
            public void letterReplacementGroup(HashMap map) { }
            public void exportLetter(String content) { xml[0] = content; }
        });
        pp.savePage(letter);
        // This must follow savePage, which puts the page's content into the letter.
        letter.exportLetter();
        return xml[0];
    }

    /** Text typed on the page and a word of it selected, as the designer does it. */
    static PagePanel typed(LetterPanel lp) throws BadLocationException {
        LetterPanel.getLetterImages(lp);
        PagePanel pp = find(lp, PagePanel.class).get(0);
        PagePart body = pp.getBody();
        lp.gainFocusAction(pp, body);
        // The text starts at offset 0, so offsets 5 to 12 cover "Surname" and leave out the comma
        // at 12.
        body.getDocument().insertString(0, "Dear Surname,\n", null);
        // a selection made with the mouse leaves the caret at its end
        body.select(5, 12);
        return pp;
    }

    /** The selected word made a replacement. */
    static String design() throws BadLocationException {
        LetterPanel lp = LetterPanel.newPanel();
        PagePanel pp = typed(lp);
        // The same offsets as the selection made in typed().
        lp.replaceTextAction(ID, "Surname", 5, 12);
        return save(pp);
    }

    @Test
    public void designedTemplateIsFilledForAPatient() throws Exception {
        // on the event thread, as the designer and the letter screen do it (the pages are painted as they change)
        final String[] xml = new String[1];
        final HashMap[] text = new HashMap[1];
        final String[] page = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                xml[0] = design();
                LetterPanel lp = LetterPanel.newPanel();
                lp.loadLetter(xml[0]);
                text[0] = lp.getReplaceText();
                // The engine fills a copy, so text[0] keeps the template's own value checked
                // below.
                HashMap filled = new HashMap(text[0]);
                Hdr patient = new Hdr();
                patient.put("[0x0010][0x0010]", "SMITH^JOHN");
                new ReplacementEngine("L1", "R1").runEngine(filled, patient);
                lp.setReplaceText(filled);
                LetterPanel.getLetterImages(lp);
                page[0] = find(lp, PagePanel.class).get(0).getBody().getText();
            }
            catch (Exception e) {
                // A checked exception cannot leave the Runnable; invokeAndWait reports the wrapped
                // one as an InvocationTargetException.
                throw new IllegalStateException(e);
            }
        });
        assertTrue(xml[0], xml[0].indexOf("ID=\"" + ID + "\"") > 0);
        assertEquals("Surname", text[0].get(ID));
        // The page shows SMITH where Surname stood.
        assertTrue(page[0], page[0].startsWith("Dear SMITH,"));
    }

    /** An image put in place of selected text is saved where the text stood. */
    @Test
    public void replacedImageIsSavedWhereTheSelectionStood() throws Exception {
        // on the event thread, as the designer does it: the caret follows the edits and the
        // image's component is placed in the page at once
        final String[] xml = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                LetterPanel lp = LetterPanel.newPanel();
                PagePanel pp = typed(lp);
                lp.replaceImageAction("Signature", new int[] { 20, 10 }, 5, 12);
                xml[0] = save(pp);
            }
            catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        });
        // The seven selected characters become one element of length 1 at the selection's start,
        // offset 5.
        assertTrue(xml[0], xml[0].indexOf("ID=\"Signature\" Length=\"1\" Position=\"5\"") > 0);
    }

    /** The served list of templates comes in after the reply has started. */
    @Test
    public void libraryListsTheServedTemplates() throws Exception {
        // Port 0 takes any free port; it is read back for the library URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/templates", x -> {
            // Length 0 sends the reply chunked; the headers are flushed first and the list follows
            // 300 ms later.
            x.sendResponseHeaders(200, 0);
            OutputStream os = x.getResponseBody();
            os.flush();
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            // Only the .ltx name is listed, without its extension; notes.txt must not appear.
            os.write("generic.appointment.ltx\nnotes.txt\n".getBytes());
            os.close();
        });
        http.start();
        try {
            NCaseUI.addProperty("Templates.library", "http://127.0.0.1:" + http.getAddress().getPort() + "/templates");
            LTM ltm = LTM.newInstance();
            ltm.run();
            assertTrue(Arrays.asList(ltm.getTemplateList()).contains("generic.appointment"));
            assertFalse(Arrays.asList(ltm.getTemplateList()).contains("notes"));
            assertTrue(ltm.isServedTemplate("generic.appointment"));
        }
        finally {
            http.stop(0);
        }
    }
}
