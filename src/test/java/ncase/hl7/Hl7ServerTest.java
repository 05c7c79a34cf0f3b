package ncase.hl7;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.FileReader;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hl7.util.HL7MsgViewer;

import ncase.dicom.ServerFixture;
import ncase.query.HL7ListModel;
import ncase.query.HL7MessageDialog;
import ncase.swing.ButtonBar;
import ncase.swing.ComponentFinder;
import ncase.util.NCaseUI;

/**
 * HL7 into the RIS tables of the started server, the embedded query and the relay to a node.
 */
public class Hl7ServerTest {
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    static final String MSH = "MSH|^~\\&|HIS|HOSP|PACS|RAD|20240101120000||";

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    static Hl7Message send(String type, String id, String body) throws Exception {
        Hl7ServiceManager sm = new Hl7ServiceManager(new Socket("127.0.0.1", ServerFixture.hl7Port));
        Hl7Message reply = sm.sendMessage("\u000b" + MSH + type + "|" + id + "|P|2.3\r" + body + "\u001c\r");
        sm.dispose();
        return reply;
    }

    static String select(String sql, String value) throws Exception {
        Connection c = ServerFixture.db();
        PreparedStatement s = c.prepareStatement(sql);
        s.setString(1, value);
        ResultSet rs = s.executeQuery();
        String r = rs.next() ? rs.getString(1) : null;
        c.close();
        return r;
    }

    static final String PID = "PID|||P" + RUN + "||Smith^Jane||19800202|F\r";

    @Test
    public void adtRegistersThePatient() throws Exception {
        Hl7Message ack = send("ADT^A04", "A" + RUN, "EVN|A04|20240101120000\r" + PID + "PV1||O");
        assertEquals("AA", ack.getString("MSA", 1));
        assertEquals("Smith^Jane", select("SELECT PatNam FROM PatientLevel WHERE PatID=?", "P" + RUN));
    }

    @Test
    public void orderReportAndCancel() throws Exception {
        String acc = "C" + RUN;
        String orc = "ORC|NW|O" + RUN + "|" + acc + "||SC\r";
        String obr = "OBR|1|O" + RUN + "|" + acc + "|XRCHEST^Chest|||20240101120000||||||||||||||||||F\r";
        assertEquals("AA", send("ORM^O01", "M" + RUN, PID + "PV1||O\r" + orc + obr).getString("MSA", 1));
        assertEquals("SC", select("SELECT Status FROM OrderTable WHERE AccNum=?", acc));
        assertEquals("AA", send("ORU^R01", "R" + RUN, PID + obr + "OBX|1|TX|REP^Report||Normal.||||||F").getString("MSA", 1));
        assertEquals("AA", send("SIU^S15", "S" + RUN, "SCH|O" + RUN + "|" + acc + "\r" + PID + "ORC|CA|O" + RUN + "|" + acc).getString("MSA", 1));
        assertEquals("CANCELLED", select("SELECT Status FROM OrderTable WHERE AccNum=?", acc));
    }

    @Test
    public void embeddedQueryIsAnsweredByEdr() throws Exception {
        send("ADT^A04", "Q" + RUN, "EVN|A04|20240101120000\rPID|||Q" + RUN + "||Query^Quinn||19800202|F\rPV1||O");
        Hl7Message edr = send("EQQ^Q04", "E" + RUN, "EQL|Q1|R|SQL|SELECT PatNam FROM PatientLevel WHERE PatID='Q" + RUN + "'");
        assertEquals("EDR", edr.getMessageType());
        assertTrue(new String(edr.serialize(false)).indexOf("Query\\S\\Quinn") > 0);
    }

    /** The RIS client's SQL with an '@' in it, e.g. an e-mail address, runs as written. */
    @Test
    public void embeddedQueryWithAnAtSign() throws Exception {
        HL7ListModel ris = new HL7ListModel("hl7://127.0.0.1:" + ServerFixture.hl7Port + "/PJ/RIS/TEST/EXPLORER");
        assertEquals("a@b.org", ((String[]) ris.doEncapsulatedQuery("SELECT 'a@b.org'").elementAt(0))[0]);
    }

    @Test
    public void badQueryIsRefused() throws Exception {
        Hl7Message ack = send("EQQ^Q04", "F" + RUN, "EQL|Q1|R|SQL|SELECT * FROM NoSuchTable");
        assertEquals("AE", ack.getString("MSA", 1));
    }

    /** A message whose closing CR arrives in a later write is still read and answered. */
    @Test(timeout = 30000)
    public void messageWithItsLastByteSentLaterIsAnswered() throws Exception {
        Socket s = new Socket("127.0.0.1", ServerFixture.hl7Port);
        s.getOutputStream().write(("\u000b" + MSH + "ADT^A04|B" + RUN + "|P|2.3\rEVN|A04|20240101120000\r" + PID + "PV1||O\u001c").getBytes());
        Thread.sleep(500);
        s.getOutputStream().write('\r');
        assertEquals("AA", new Hl7Message(new Hl7Stream(s)).getString("MSA", 1));
        s.close();
    }

    /** With two clients connected, a query's result goes back to the client that asked. */
    @Test(timeout = 30000)
    public void queryResultGoesToTheClientThatAsked() throws Exception {
        Hl7ServiceManager first = new Hl7ServiceManager(new Socket("127.0.0.1", ServerFixture.hl7Port));
        first.sendMessage("\u000b" + MSH + "ADT^A04|W" + RUN + "|P|2.3\rEVN|A04|20240101120000\rPID|||W" + RUN + "||Two^Wendy||19800202|F\rPV1||O\u001c\r");
        Hl7ServiceManager second = new Hl7ServiceManager(new Socket("127.0.0.1", ServerFixture.hl7Port));
        second.sendMessage("\u000b" + MSH + "ADT^A04|Z" + RUN + "|P|2.3\rEVN|A04|20240101120000\rPID|||Z" + RUN + "||Two^Zoe||19800202|F\rPV1||O\u001c\r");
        Hl7Message edr = first.sendMessage("\u000b" + MSH + "EQQ^Q04|Y" + RUN + "|P|2.3\rEQL|Q1|R|SQL|SELECT PatNam FROM PatientLevel WHERE PatID='W" + RUN + "'\u001c\r");
        assertTrue(new String(edr.serialize(false)).indexOf("Two\\S\\Wendy") > 0);
        first.dispose();
        second.dispose();
    }

    /** A message for a receiver with a known node is passed on to it. */
    @Test
    public void relayToTheReceiversNode() throws Exception {
        ServerSocket node = new ServerSocket(0);
        node.setSoTimeout(20000);
        NCaseUI.addProperty("hl7node[RELAYFAC+RELAYAPP].hostport", "127.0.0.1:" + node.getLocalPort());
        Hl7ServiceManager sm = new Hl7ServiceManager(new Socket("127.0.0.1", ServerFixture.hl7Port));
        sm.sendMessage("\u000bMSH|^~\\&|HIS|HOSP|RELAYAPP|RELAYFAC|20240101120000||ADT^A08|X" + RUN + "|P|2.3\r" + PID + "\u001c\r");
        sm.dispose();
        Socket in = node.accept();
        in.setSoTimeout(20000);
        InputStream is = in.getInputStream();
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = is.read()) >= 0 && c != Hl7Message.END_BLOCK) sb.append((char) c);
        in.close();
        node.close();
        assertTrue(sb.toString(), sb.indexOf("ADT^A08|X" + RUN) > 0);
    }

    /** The HL7 viewer (File > Open > HL7 Message…) sends to the PACS of the shipped settings, at its DICOM port as prefilled. */
    @Test(timeout = 30000)
    public void viewerSendsToThePacsAddress() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Properties shipped = new Properties();
        shipped.load(new FileReader("server/desktop.txt"));
        for (String key : shipped.stringPropertyNames())
            if (key.startsWith("datasource[0].") || key.equals("DefaultPacsService"))
                NCaseUI.addProperty(key, shipped.getProperty(key).replace(":11112/", ":" + ServerFixture.dicomPort + "/"));
        NCaseUI.resetDataSources();
        HL7MessageDialog dialog = new HL7MessageDialog(null, "HL7 Message Client");
        assertTrue(dialog.setMessage(MSH + "ADT^A04|V" + RUN + "|P|2.3\r" + PID + "PV1||O", null, null, null, null, null));
        SwingUtilities.invokeAndWait(() -> ComponentFinder.find(dialog, ButtonBar.class).get(0).getButton("sendmess").doClick());
        JTree replies = ComponentFinder.find(ComponentFinder.find(dialog, HL7MsgViewer.class).get(0), JTree.class).get(0);
        while (replies.getModel().getRoot().toString().indexOf("MSA|AA") < 0) Thread.sleep(100);
        dialog.dispose();
    }
}
