package ncase.dicom;

import static org.junit.Assert.*;

import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

import ncase.hl7.Hl7ServiceManager;

/**
 * The server folder and the service tools (/loginfo, /msglist, /msginfo) over HTTP.
 */
public class ServiceToolsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerFixture.httpPort + path).openConnection();
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
        InputStream is = c.getInputStream();
        String s = new String(is.readAllBytes(), "UTF8");
        is.close();
        return s;
    }

    @Test
    public void serverFolder() throws Exception {
        assertTrue(get("/login/login.html").indexOf("<embed name=\"login\">") > 0);
        assertTrue(get("/plugin").indexOf("plugin.list") >= 0);
        assertNull(get("/nothing.html"));
        assertNull(get("/../pom.xml"));
    }

    @Test
    public void logLines() throws Exception {
        FileWriter w = new FileWriter(ServerFixture.data.getPath() + "/server.log");
        w.write("one\ntwo\nthree\n");
        w.close();
        assertEquals("$HD$\none\ntwo\n$WAN$\n", get("/loginfo?from=0&size=2&top=true"));
        assertNull(get("/loginfo?from=x&size=2"));
    }

    /** A log shorter than the page, read from its end, is shown from its first line. */
    @Test
    public void logTail() throws Exception {
        FileWriter w = new FileWriter(ServerFixture.data.getPath() + "/server.log");
        w.write("one\ntwo\nthree\n");
        w.close();
        assertEquals("$HD$\n$TI$\none\ntwo\nthree\n$WAN$\n", get("/loginfo?from=0&size=5&top=false"));
    }

    /** A received HL7 message is listed for its patient and then read back. */
    @Test
    public void messages() throws Exception {
        String pid = "T" + Long.toString(System.currentTimeMillis(), 36);
        Hl7ServiceManager sm = new Hl7ServiceManager(new Socket("127.0.0.1", ServerFixture.hl7Port));
        sm.sendMessage("\u000bMSH|^~\\&|HIS|HOSP|PACS|RAD|20240101120000||ADT^A04|" + pid + "|P|2.3\rPID|||" + pid
                + "||Tools^Tom||19800202|M\u001c\r");
        sm.dispose();
        String list = get("/msglist?patid=" + pid);
        for (int i = 0; i < 100 && list.indexOf(pid) < 0; i++) {
            Thread.sleep(100);
            list = get("/msglist?patid=" + pid);
        }
        assertTrue(list, list.indexOf(pid) > 0);
        String path = list.split("\\|\\|")[3];
        assertTrue(get("/msginfo?path=" + path).indexOf("ADT^A04|" + pid) > 0);
    }

    /** A file outside the message store, such as the server's settings, is not served. */
    @Test
    public void fileOutsideTheMessagesIsNotRead() throws Exception {
        assertEquals("$REQUESTISOUTOFDATESETKONG$\n", get("/msginfo?path=" + ServerFixture.data.getPath() + "/server.txt"));
    }
}
