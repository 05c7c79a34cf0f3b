package ncase.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.net.ftp.FTPReply;
import org.junit.Assume;
import org.junit.Test;

/**
 * The rules of FTPClient that the lists, headers and the upgrade wizard rest on.
 */
public class FTPClientTest {

    /**
     * A refused command throws the server's reply code; a gzip file is unzipped with a running
     * byte count; a cut-short fetch gives the first bytes and leaves the connection usable.
     */
    @Test
    public void fetchRules() throws Exception {
        FtpFixture ftp = new FtpFixture(0);
        try {
            // The seed 1 makes the bytes the same on every run; random data barely compresses, so
            // the gzip copy stays close to 100000 bytes.
            byte[] image = new byte[100000];
            new Random(1).nextBytes(image);
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(gz);
            out.write(image);
            out.close();
            ftp.put("img/a.dcm", image);
            ftp.put("img/a.dcm.gz", gz.toByteArray());

            FTPClient c = new FTPClient("127.0.0.1:" + ftp.port);
            try {
                c.login(FtpFixture.USER, "wrong-password");
                fail("login accepted");
            } catch (FTPException e) {
                // A rejected login carries the 530 reply.
                assertEquals(FTPReply.NOT_LOGGED_IN, e.getReplyCode());
            }
            c.login(FtpFixture.USER, FtpFixture.PASSWORD);
            // Binary mode keeps the bytes unchanged.
            c.setType(FTPTransferType.BINARY);
            try {
                c.get("img/none.dcm");
                fail("missing file fetched");
            } catch (FTPException e) {
                // A missing file carries the 550 reply.
                assertEquals(FTPReply.FILE_UNAVAILABLE, e.getReplyCode());
            }
            final int[] soFar = new int[1];
            // With unzipping on, the callback's running count is of compressed bytes, so its last
            // value equals the gzip size, not the image size.
            assertArrayEquals(image, c.get("img/a.dcm.gz", n -> soFar[0] = n, true));
            assertEquals(gz.size(), soFar[0]);

            // A limit of 1024 returns the first 1024 bytes; the full fetch after it shows the
            // connection is still usable, and that a leading slash resolves the same way.
            assertArrayEquals(Arrays.copyOf(image, 1024), c.get("img/a.dcm", null, false, 1024));
            assertArrayEquals(image, c.get("/img/a.dcm"));
            c.quit();
        } finally {
            ftp.stop();
        }
    }

    /**
     * The upgrade wizard's FTPServer (port 21): the home from the PWD reply, long listings split
     * into folders and files, a missing folder, and the version of a jar fetched over FTP.
     */
    @Test
    public void serverListing() throws Exception {
        FtpFixture ftp = null;
        try {
            // FTPServer always uses port 21, so the test is skipped when that port cannot be
            // bound.
            ftp = new FtpFixture(FTPClient.CONTROL_PORT);
        } catch (Exception e) {
            Assume.assumeNoException("port 21 is taken", e);
        }
        try {
            Manifest m = new Manifest();
            m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            m.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, "5.3.5");
            ByteArrayOutputStream jar = new ByteArrayOutputStream();
            // An empty jar whose manifest carries only the version that getJarVersion reads.
            new JarOutputStream(jar, m).close();
            ftp.put("install/ncase.jar", jar.toByteArray());
            ftp.put("install/lib/readme.txt", "x".getBytes());

            FTPServer server = new FTPServer(new ConnectDef("127.0.0.1", FtpFixture.USER, FtpFixture.PASSWORD));
            server.connect();
            server.setBin();
            // The user's home folder appears as "/".
            assertEquals("/", server.getHome());
            // Folders are listed as full paths, files as bare names.
            assertEquals(Arrays.asList("/install/lib"), server.listDirectories("/install"));
            assertEquals(Arrays.asList("ncase.jar"), server.listFiles("/install", true));
            assertTrue(server.existDir("/install/lib"));
            assertFalse(server.existDir("/install/none"));
            assertEquals("5.3.5", server.getJarVersion("/install/ncase.jar"));
            server.disconnect();
        } finally {
            ftp.stop();
        }
    }
}
