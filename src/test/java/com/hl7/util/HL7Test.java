package com.hl7.util;

import static org.junit.Assert.*;

import com.hl7.core.DataManager;
import com.hl7.core.messages.ADT;
import com.hl7.core.segments.DSP;
import com.hl7.core.segments.EQL;
import com.hl7.core.segments.Segment;

import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.JTree;

import ncase.dicom.ServerFixture;
import ncase.swing.ComponentFinder;
import ncase.util.Hdr;

import org.junit.Assume;
import org.junit.Test;

/**
 * HL7 messages built from a study's header, shown in the viewer and sent with the postman
 * to the server's HL7 listener; the escaping they rest on.
 */
public class HL7Test {

    static ADT admit() {
        Hdr h = new Hdr();
        h.put("[0x0010][0x0020]", "P77");
        h.put("[0x0010][0x0010]", "Post^Pat");
        h.put("[0x0010][0x0030]", "19800202");
        h.put("[0x0010][0x0040]", "F");
        return HL7Factory.createADTMessage(h, "A04");
    }

    static String segment(String msg, String name) {
        for (String s : msg.split("\r"))
            if (s.startsWith(name + "|") || s.startsWith("\u000b" + name + "|")) return s;
        return null;
    }

    @Test
    public void messageIsBuiltShownAndPosted() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        String msg = admit().toString();
        assertTrue(msg.startsWith("\u000bMSH|^~\\&|"));
        assertTrue(msg.endsWith("\u001c\r"));
        assertTrue(segment(msg, "MSH").indexOf("|ADT^A04|") > 0);
        String[] pid = segment(msg, "PID").split("\\|", -1);
        assertTrue(pid[3], pid[3].startsWith("P77"));
        assertEquals("Post^Pat", pid[5].substring(0, 8));

        HL7Viewer viewer = new HL7Viewer();
        assertTrue(viewer.setMessage(msg));
        assertEquals(1, viewer.getMessages().length);
        assertTrue(viewer.getMessages()[0].indexOf("PID|") > 0);

        ServerFixture.start();
        final Vector events = new Vector();
        HL7PostmanIntf ears = new HL7PostmanIntf() {
            public void acceptRequest(String id, long t) { events.add("accept " + id); }
            public void sendRequest(String id, String m, long t) { events.add("sent " + id); }
            public void senderReplay(String id, String m, long t) { events.add("reply " + m); }
            public void errorInformation(String id, String m, long t) { events.add("error " + m); }
        };
        HL7Postman postman = HL7Postman.newInstance("127.0.0.1", "" + ServerFixture.hl7Port, ears, true);
        assertEquals(-1, postman.sendMessage("MSH|no frame end"));
        assertEquals(1, postman.sendMessage(msg));
        for (int i = 0; i < 100 && events.size() < 3; i++) Thread.sleep(50);
        assertEquals("accept 0", events.get(0));
        assertEquals("sent 0", events.get(1));
        String reply = (String) events.get(2);
        assertTrue(reply, reply.startsWith("reply ") && reply.indexOf("MSA|AA|") > 0);

        // two messages in a row: each gets its own reply
        events.clear();
        assertEquals(1, postman.sendMessage(msg));
        assertEquals(1, postman.sendMessage(msg));
        for (int i = 0; i < 100 && events.size() < 6; i++) Thread.sleep(50);
        int replies = 0;
        for (Object e : events) if (((String) e).startsWith("reply ") && ((String) e).indexOf("MSA|AA|") > 0) replies++;
        assertEquals(events.toString(), 2, replies);
        assertNotNull(postman.getViewer());

        // its two threads do not keep the program from ending
        int threads = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getEnclosingClass() == HL7Postman.class) {
                assertTrue(t.getClass().getName(), t.isDaemon());
                threads++;
            }
        assertTrue(threads >= 2);
    }

    /** The viewer shows a frame's text without its end bytes, to the last segment's last character. */
    @Test
    public void viewerShowsWholeFrame() {
        HL7MsgViewer viewer = new HL7MsgViewer();
        assertTrue(viewer.setMessage("\u000bMSH|^~\\&|HIS\rPV1||O\u001c\r", null, null, null, null, null));
        assertEquals("MSH|^~\\&|HIS\rPV1||O", ComponentFinder.find(viewer, JTree.class).get(0).getModel().getRoot().toString());
        assertTrue(viewer.setMessage("\u000b\u001c\r", null, null, null, null, null));
    }

    /** The delimiters in a text are escaped in the segment and restored when it is read. */
    @Test
    public void escaping() {
        String text = "a|b^c&d~e\\f";
        assertEquals("a\\F\\b\\S\\c\\T\\d\\R\\e\\E\\f", Segment.translateStringtoHL7(text));
        assertEquals(text, Segment.translateHL7toString(Segment.translateStringtoHL7(text)));
        assertEquals("\\X\\", Segment.translateHL7toString("\\X\\"));
        assertEquals("Dr \\C2D62\\Smith", DataManager.decodeData("Dr \\C2D62\\Smith"));
        assertEquals("Dr \\C2D41", DataManager.decodeData("Dr \\C2D41"));
        assertEquals("Dr Smith", DataManager.decodeData("Dr \\C2842\\Smith"));

        DSP dsp = new DSP("1", "Dose 5|10 mg^day", "");
        String wire = dsp.toString();
        assertEquals(6, wire.split("\\|", -1).length);
        assertEquals("Dose 5|10 mg^day", new DSP(wire.trim()).getDataLine());

        EQL eql = new EQL("Q1", "D", new String[] {"select a from t where b='x|y'", "select 1.5"});
        String seg = new String(eql.serialize());
        String[] back = new EQL(seg.trim()).getQueryStatement();
        assertEquals("select a from t where b='x|y'", back[0]);
        assertEquals("select 1.5", back[1]);
    }
}
