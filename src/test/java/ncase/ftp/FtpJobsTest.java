package ncase.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.Test;

import ncase.swing.PacsLogin;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * The FTP jobs against an FTP server on loopback.
 */
public class FtpJobsTest {

    /**
     * Login.validator=ftp: the desktop's login screen lets a user in only when the FTP server on
     * the host the settings came from (port 21) takes the account.
     */
    @Test
    public void desktopLoginIsCheckedByTheFtpServer() throws Exception {
        FtpFixture ftp = null;
        try {
            ftp = new FtpFixture(FTPClient.CONTROL_PORT);
        } catch (Exception e) {
            Assume.assumeNoException("port 21 is taken", e);
        }
        try {
            new NCaseUI("http://127.0.0.1:1/desktop.txt");
            NCaseUI.addProperty("Login.validator", "ftp");
            final String[] heard = new String[1];
            PacsLogin login = new PacsLogin(null, e -> heard[0] = e.getActionCommand(), false);

            logIn(login, FtpFixture.USER, "wrong-password");
            assertNull(heard[0]);

            logIn(login, FtpFixture.USER, FtpFixture.PASSWORD);
            assertEquals("Login=" + FtpFixture.USER + "=" + FtpFixture.PASSWORD, heard[0]);
        } finally {
            ftp.stop();
        }
    }

    private static void logIn(PacsLogin login, String user, String password) {
        field(login, JTextField.class, false).setText(user);
        field(login, JPasswordField.class, true).setText(password);
        login.actionPerformed(new ActionEvent(login, ActionEvent.ACTION_PERFORMED, "login"));
    }

    private static JTextField field(Container c, Class type, boolean password) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (child instanceof JPasswordField) == password)
                return (JTextField) child;
            if (child instanceof Container) {
                JTextField f = field((Container) child, type, password);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /**
     * A header named by an ftp:// URL is fetched from the FTP server with the header's account.
     */
    @Test
    public void headerIsFetchedByFtpUrl() throws Exception {
        FtpFixture ftp = new FtpFixture(0);
        try {
            ftp.put("studies/s1/patient_details.hd", "name:=Doe^John\npatient id:=P123\n".getBytes());
            Hdr h = new Hdr(ftp.url("studies/s1/patient_details.hd"), FtpFixture.USER, FtpFixture.PASSWORD);
            assertEquals("Doe^John", h.getString("name"));
            assertEquals("P123", h.getString("patient id"));
        } finally {
            ftp.stop();
        }
    }
}
