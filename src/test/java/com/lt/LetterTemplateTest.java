package com.lt;

import static ncase.swing.ComponentFinder.find;
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;

import org.junit.Test;

import com.lt.gui.ComReplaceImage;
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
    static final String ID = "Surname,0,[0x0010][0x0010],0";

    /** The template as the letter panel saves it. */
    static String save(PagePanel pp) {
        final String[] xml = new String[1];
        Letter letter = Letter.newInstance("test", "1");
        letter.addLetterListener(new LetterListener() {
            public void letterReplacementGroup(HashMap map) { }
            public void exportLetter(String content) { xml[0] = content; }
        });
        pp.savePage(letter);
        letter.exportLetter();
        return xml[0];
    }

    /** Text typed on the page and a word of it selected, as the designer does it. */
    static PagePanel typed(LetterPanel lp) throws BadLocationException {
        LetterPanel.getLetterImages(lp);
        PagePanel pp = find(lp, PagePanel.class).get(0);
        PagePart body = pp.getBody();
        lp.gainFocusAction(pp, body);
        body.getDocument().insertString(0, "Dear Surname,\n", null);
        // a selection made with the mouse leaves the caret at its end
        body.select(5, 12);
        return pp;
    }

    /** The selected word made a replacement. */
    static String design() throws BadLocationException {
        LetterPanel lp = LetterPanel.newPanel();
        PagePanel pp = typed(lp);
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
                HashMap filled = new HashMap(text[0]);
                Hdr patient = new Hdr();
                patient.put("[0x0010][0x0010]", "SMITH^JOHN");
                new ReplacementEngine("L1", "R1").runEngine(filled, patient);
                lp.setReplaceText(filled);
                LetterPanel.getLetterImages(lp);
                page[0] = find(lp, PagePanel.class).get(0).getBody().getText();
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(xml[0], xml[0].indexOf("ID=\"" + ID + "\"") > 0);
        assertEquals("Surname", text[0].get(ID));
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
        assertTrue(xml[0], xml[0].indexOf("ID=\"Signature\" Length=\"1\" Position=\"5\"") > 0);
    }

    /** After a middle area is deleted the letter is still filled, and a new area gets a free number. */
    @Test
    public void letterIsFilledAfterAMiddleAreaIsDeleted() throws Exception {
        final String[] ids = new String[3];
        SwingUtilities.invokeAndWait(() -> {
            try {
                LetterPanel lp = LetterPanel.newPanel();
                PagePart body = typed(lp).getBody();
                for (int i = 0; i < 3; i++) lp.addTextAreaAction("area " + i, 100, 50);
                JMenuItem del = new JMenuItem();
                del.putClientProperty("area", body.getArea(1));
                body.actionPerformed(new ActionEvent(del, ActionEvent.ACTION_PERFORMED, "delarea"));
                body.setReplaceText(new HashMap());
                ids[0] = body.getArea(1).getText();
                ids[1] = body.getArea(1).getPageID();
                ids[2] = body.getNextAreaID();
            }
            catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("area 2", ids[0]);
        assertFalse(ids[2].equals(ids[1]));
    }

    /** A replaced image placed at a text position is painted with its frame. */
    @Test
    public void replacedImageAtAPositionIsPainted() throws Exception {
        Position at = new PlainDocument().getStartPosition();
        ComReplaceImage cri = new ComReplaceImage(at, 0, 0, 80, 40);
        BufferedImage img = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
        cri.paint(img.getGraphics());
        assertEquals(0xFF808080, img.getRGB(0, 0));
    }

    /** A replaced image whose top edge is dragged up and a little sideways grows in height only. */
    @Test
    public void replacedImageResizedByItsTopEdge() throws Exception {
        ComReplaceImage cri = new ComReplaceImage("Signature", 80, 40);
        cri.dispatchEvent(new MouseEvent(cri, MouseEvent.MOUSE_PRESSED, 0, 0, 40, 3, 1, false));
        cri.dispatchEvent(new MouseEvent(cri, MouseEvent.MOUSE_RELEASED, 0, 0, 50, -17, 1, false));
        assertEquals(new Dimension(80, 60), cri.getSize());
    }

    /** The served list of templates comes in after the reply has started; a local template of a served name stays local. */
    @Test
    public void libraryListsTheServedTemplates() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/templates", x -> {
            x.sendResponseHeaders(200, 0);
            OutputStream os = x.getResponseBody();
            os.flush();
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            os.write("generic.appointment.ltx\nnotes.txt\nmemo.ltx\n".getBytes());
            os.close();
        });
        http.start();
        try {
            NCaseUI.addProperty("Templates.library", "http://127.0.0.1:" + http.getAddress().getPort() + "/templates");
            File home = Files.createTempDirectory("home").toFile();
            NCaseUI.addProperty("pjuser.home", home.getPath() + File.separator);
            File memo = new File(home, "memo.ltx");
            Files.write(memo.toPath(), "<letter/>".getBytes());
            LTM ltm = LTM.newInstance();
            ltm.addLocalTemplate(memo);
            ltm.run();
            assertTrue(Arrays.asList(ltm.getTemplateList()).contains("generic.appointment"));
            assertFalse(Arrays.asList(ltm.getTemplateList()).contains("notes"));
            assertTrue(ltm.isServedTemplate("generic.appointment"));
            assertFalse(ltm.isServedTemplate("memo"));
        }
        finally {
            NCaseUI.removeProperty("pjuser.home");
            http.stop(0);
        }
    }
}
