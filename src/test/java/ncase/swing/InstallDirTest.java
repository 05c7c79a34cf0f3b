/*
 * Checks the upgrade wizard end to end against real loopback servers. startServer reuses an FTP
 * server already listening on port 21, or else starts its own rooted in a temporary folder, and
 * records the home directory in the shared field. The test runs InstallDir over FTP to find the
 * directory holding the deployed files. It then hands that directory and an HTTP master server to
 * the wizard's Upload Process step, starting a local server on port 80 if none answers, and
 * compares the uploaded file with its source. stopServer stops only a server the test started and
 * removes the htdocs tree from whichever home was used.
 */
package ncase.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JInternalFrame;

import ncase.dicom.DicomServerStart;
import ncase.ftp.ConnectDef;
import ncase.ftp.FTPServer;
import ncase.util.MasterServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The upgrade wizard's "Server Connection" step: the installation directory found on an FTP
 * server on this machine (FTPServer connects to port 21): the one already running there (account
 * pacs/secret1, home /srv/ftphome), or else one of the test's own; then its "Upload Process" step
 * from the master server, this project's server with its HTTP on port 80 (the one already running
 * there, or else one of the test's own).
 */
public class InstallDirTest {

    /**
     * A fresh folder for each test; it becomes the FTP account's home when the test runs its own
     * server, and it also holds the generated server settings file.
     */
    @Rule
    public TemporaryFolder site = new TemporaryFolder();

    /**
     * Stays null when an existing FTP server was found, which is how stopServer knows not to stop
     * anything.
     */
    private FtpServer ftp;
    private File home;

    @Before
    public void startServer() throws Exception {
        // A successful connect to port 21 means a server is already there, so the test uses that
        // server's fixed home and skips starting its own.
        try {
            new java.net.Socket("127.0.0.1", 21).close();
            home = new File("/srv/ftphome");
            return;
        } catch (java.io.IOException none) {
            // The connect failed, so the test's own server will serve the temporary folder.
            home = site.getRoot();
        }
        // The listener binds to loopback on port 21, the port FTPServer connects to, and the
        // single account gets WritePermission so the later upload can create files under its home.
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("pacs");
        user.setPassword("secret1");
        user.setHomeDirectory(site.getRoot().getPath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    @After
    public void stopServer() throws Exception {
        if (ftp != null) ftp.stop();
        // Files.walk yields each directory before its contents, so reverse order deletes files
        // before the directories that hold them and each directory is empty when its turn comes.
        Files.walk(new File(home, "htdocs").toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    @Test
    public void theServerStepFindsTheDeployedDirectoryAndTheUploadFillsIt() throws Exception {
        File htdocs = new File(home, "htdocs");
        // Two empty files in htdocs are what the search is expected to find; the test then
        // requires InstallDir to report this directory.
        htdocs.mkdir();
        new FileOutputStream(new File(htdocs, "ncase.jar")).close();
        new FileOutputStream(new File(htdocs, "index.html")).close();

        AdminParams params = new AdminParams();
        // The FTP account matches the one the test's own server creates, and AdminParams supplies
        // the list of paths InstallDir searches.
        InstallDir dir = new InstallDir(new FTPServer(new ConnectDef("127.0.0.1", "pacs", "secret1")),
            params.getSearchPath());
        final ArrayList events = new ArrayList();
        dir.addProcessListener(new ProcessListener() {
            public void processFeedback(ProcessEvent e) { events.add(new Integer(e.getEventType())); }
        });
        // run is called on the test thread, so every event has been recorded by the time the
        // assertions read the list.
        dir.run();

        // The test requires the last event reported to have type 1, and the found path to be
        // relative to the FTP home.
        assertEquals(new Integer(1), events.get(events.size() - 1));
        assertEquals("./htdocs", dir.getDir());

        try {
            // No HTTP server answers on port 80, so a settings file is written that serves the
            // project's server folder over HTTP on that port, and the server is started from it.
            new java.net.Socket("127.0.0.1", 80).close();
        } catch (java.io.IOException none) {
            File settings = site.newFile("server.txt");
            FileWriter w = new FileWriter(settings);
            w.write("DicomService.port=0\nHttpService.port=80\nHttpService.root=" + new File("server").getAbsolutePath() + "\n");
            w.close();
            DicomServerStart.start(settings.getPath());
        }
        params.setInstallDir(dir);
        params.setMasterServer(new MasterServer("http", "127.0.0.1"));
        WizardWindowMgr mgr = new WizardWindowMgr(params);
        mgr.setAction("upgrade");
        mgr.selectWizardWindow("Upload Process");
        // Clicking the button named nextButton in the wizard's first frame starts the upload.
        for (JButton b : ComponentFinder.find(mgr.getAllFrames()[0], JButton.class))
            if ("nextButton".equals(b.getName())) b.doClick();
        boolean summary = false;
        // Polls up to 300 times at 100 ms, about 30 seconds, for a visible frame titled Task
        // Summary, which the test takes as the upload's end.
        for (int i = 0; i < 300 && !summary; i++) {
            Thread.sleep(100);
            for (JInternalFrame f : mgr.getAllFrames()) summary |= f.getTitle().equals("Task Summary") && f.isVisible();
        }
        assertTrue(summary);
        // The uploaded copy under htdocs must match server/local/dt.html byte for byte, the file
        // the master server serves from its root.
        assertArrayEquals(Files.readAllBytes(new File("server/local/dt.html").toPath()),
            Files.readAllBytes(new File(htdocs, "local/dt.html").toPath()));
    }
}
