package ncase.pop;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import ncase.dicom.ServerFixture;

/**
 * A GreenMail SMTP and POP3 server on free loopback ports with one mailbox, ADDRESS, whose
 * account is USER/PASSWORD.
 */
public class MailFixture {
    public static final String USER = "doc";
    public static final String PASSWORD = "secret1";
    public static final String ADDRESS = "doc@example.org";
    public final GreenMail mail;
    public final int smtpPort;
    public final int popPort;

    public MailFixture() throws Exception {
        // Two separate free ports, both bound to loopback only.
        smtpPort = ServerFixture.freePort();
        popPort = ServerFixture.freePort();
        mail = new GreenMail(new ServerSetup[] { new ServerSetup(smtpPort, "127.0.0.1", "smtp"),
                new ServerSetup(popPort, "127.0.0.1", "pop3") });
        mail.start();
        // The mailbox is created after start. Logins use USER, while mail is addressed to ADDRESS.
        mail.setUser(ADDRESS, USER, PASSWORD);
    }

    public void stop() {
        mail.stop();
    }
}
