package ncase.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.Test;

import ncase.query.MapsFileList;
import ncase.query.MapsImageServer;
import ncase.swing.PacsLogin;
import ncase.util.DataFile;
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
            // The FTP check uses port 21, so the test is skipped when that port cannot be bound.
            ftp = new FtpFixture(FTPClient.CONTROL_PORT);
        } catch (Exception e) {
            Assume.assumeNoException("port 21 is taken", e);
        }
        try {
            // The settings URL's host is loopback, where the FTP check looks for the account;
            // nothing answers on port 1.
            new NCaseUI("http://127.0.0.1:1/desktop.txt");
            NCaseUI.addProperty("Login.validator", "ftp");
            final String[] heard = new String[1];
            // The listener records the action command; null means no login passed.
            PacsLogin login = new PacsLogin(null, e -> heard[0] = e.getActionCommand(), false);

            logIn(login, FtpFixture.USER, "wrong-password");
            // A rejected password must not reach the listener.
            assertNull(heard[0]);

            logIn(login, FtpFixture.USER, FtpFixture.PASSWORD);
            // An accepted login sends the user and the password in the command.
            assertEquals("Login=" + FtpFixture.USER + "=" + FtpFixture.PASSWORD, heard[0]);
        } finally {
            ftp.stop();
            // leaves NCaseUI as the other tests find it: no server, no settings
            new NCaseUI("none");
            NCaseUI.setUser(null, null);
        }
    }

    /**
     * Fills the first plain text field and the first password field, then presses login.
     */
    private static void logIn(PacsLogin login, String user, String password) {
        field(login, JTextField.class, false).setText(user);
        field(login, JPasswordField.class, true).setText(password);
        login.actionPerformed(new ActionEvent(login, ActionEvent.ACTION_PERFORMED, "login"));
    }

    /**
     * A depth-first search returning the first match, or null. JPasswordField is a JTextField, so
     * the password flag is what tells the two fields apart.
     */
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
     * The images of a study folder on an FTP server are listed from their headers, and a row
     * is fetched with its pixels and the study's patient details.
     */
    @Test
    public void imagesAreListedAndFetchedByFtp() throws Exception {
        FtpFixture ftp = new FtpFixture(0);
        try {
            // 4 x 3 pixels of 16 bits each, written big-endian with the high byte first: 300 is
            // 0x012C, giving bytes 0x01 and 0x2C. The largest value, 11 x 300 = 3300, fits in a
            // short.
            short[] px = new short[4 * 3];
            byte[] dt = new byte[px.length * 2];
            for (int i = 0; i < px.length; i++) {
                px[i] = (short) (i * 300);
                dt[2 * i] = (byte) (px[i] >> 8);
                dt[2 * i + 1] = (byte) px[i];
            }
            ftp.put("study/s1/patient_details.hd", "name:=Doe^John\n".getBytes());
            // The dimensions 4 x 3 x 1 must match the 12 pixels in the .dt file.
            ftp.put("study/s1/image1.hd", "dimension[0]:=4\ndimension[1]:=3\ndimension[2]:=1\nlabel:=Anterior\n".getBytes());
            ftp.put("study/s1/image1.dt", dt);

            MapsFileList list = new MapsFileList(ftp.url("study/s1"));
            list.setLogin(FtpFixture.USER + ":" + FtpFixture.PASSWORD);
            list.setImageServer(new MapsImageServer());
            list.doQuery(list.getLastQuery());
            assertEquals(1, list.getSize());
            DataFile df = list.getDataFile(0, null);
            assertEquals("Doe^John", df.getString("name"));
            assertEquals("Anterior", df.getString("label"));
            // The pixels read back must equal the shorts that were encoded.
            assertArrayEquals(px, (short[]) df.loadData());
        } finally {
            ftp.stop();
        }
    }
}
