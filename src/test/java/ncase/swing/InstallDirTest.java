package ncase.swing;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import ncase.ftp.ConnectDef;
import ncase.ftp.FTPServer;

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
 * pacs/secret1, home /srv/ftphome), or else one of the test's own.
 */
public class InstallDirTest {

    @Rule
    public TemporaryFolder site = new TemporaryFolder();

    private FtpServer ftp;
    private File home;

    @Before
    public void startServer() throws Exception {
        try {
            new java.net.Socket("127.0.0.1", 21).close();
            home = new File("/srv/ftphome");
            return;
        } catch (java.io.IOException none) {
            home = site.getRoot();
        }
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
    public void stopServer() {
        if (ftp != null) ftp.stop();
        new File(home, "htdocs/ncase.jar").delete();
        new File(home, "htdocs/index.html").delete();
        new File(home, "htdocs").delete();
    }

    @Test
    public void theServerStepFindsTheDeployedDirectory() throws Exception {
        File htdocs = new File(home, "htdocs");
        htdocs.mkdir();
        new FileOutputStream(new File(htdocs, "ncase.jar")).close();
        new FileOutputStream(new File(htdocs, "index.html")).close();

        AdminParams params = new AdminParams();
        InstallDir dir = new InstallDir(new FTPServer(new ConnectDef("127.0.0.1", "pacs", "secret1")),
            params.getSearchPath());
        final ArrayList events = new ArrayList();
        dir.addProcessListener(new ProcessListener() {
            public void processFeedback(ProcessEvent e) { events.add(new Integer(e.getEventType())); }
        });
        dir.run();

        assertEquals(new Integer(1), events.get(events.size() - 1));
        assertEquals("./htdocs", dir.getDir());
    }
}
