package ncase.ftp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import ncase.dicom.ServerFixture;

/**
 * An Apache FtpServer on loopback with one user, USER/PASSWORD, whose home is a new folder.
 */
public class FtpFixture {
    public static final String USER = "pacs";
    public static final String PASSWORD = "secret1";
    /**
     * A new temporary folder is made for each fixture, so files put by one test are not seen by
     * another.
     */
    public final File home;
    public final int port;
    private final FtpServer server;

    /** @param port 0 for a free port */
    public FtpFixture(int port) throws Exception {
        home = Files.createTempDirectory("ftphome").toFile();
        // 0 is replaced by a free port before the listener is built, so the field holds the real
        // number that url uses.
        if (port == 0)
            port = ServerFixture.freePort();
        this.port = port;
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        sf.addListener("default", lf.createListener());
        PropertiesUserManagerFactory uf = new PropertiesUserManagerFactory();
        // Cleartext encryption means the stored password is compared exactly as given at login.
        uf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager um = uf.createUserManager();
        BaseUser u = new BaseUser();
        u.setName(USER);
        u.setPassword(PASSWORD);
        u.setHomeDirectory(home.getPath());
        // WritePermission is the only authority given to the user.
        u.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
        um.save(u);
        sf.setUserManager(um);
        server = sf.createServer();
        server.start();
    }

    /** Writes a file under the home folder. */
    public File put(String path, byte[] bytes) throws Exception {
        // path is relative to the home and may contain folders. For "img/a.dcm", the folder
        // home/img is created first by mkdirs.
        File f = new File(home, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    public String url(String path) {
        return "ftp://127.0.0.1:" + port + "/" + path;
    }

    public void stop() {
        server.stop();
    }
}
