package ncase.pop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ncase.query.MailServer;
import ncase.query.MailedImageContent;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.EmailDataDestination;
import ncase.util.JPegDataFile;
import ncase.util.NCaseUI;

/**
 * The mail jobs against an SMTP and POP3 server on loopback; the mail caches go to a new home
 * folder.
 */
public class MailJobsTest {
    /**
     * Every setting the tests add. They are removed after each test so one test's mail route does
     * not carry into the next.
     */
    private static final String[] SETTINGS = { "Mail.to.host", "Mail.to.port", "Mail.to.account",
        "alias[0].ae", "alias[0].host", "alias[0].port", "alias[0].account", "alias[0].to" };
    private MailFixture mf;
    private String home;

    @Before
    public void start() throws Exception {
        mf = new MailFixture();
        // The real home is kept for restoring, and a new empty folder replaces it. This way each
        // test's mail caches and in-box database start empty.
        home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        NCaseUI.setUser(MailFixture.USER, MailFixture.PASSWORD);
    }

    @After
    public void stop() {
        mf.stop();
        System.setProperty("user.home", home);
        NCaseUI.setUser(null, null);
        for (int i = 0; i < SETTINGS.length; i++)
            NCaseUI.removeProperty(SETTINGS[i]);
    }

    /** The explorer's Mail source for the mailbox: its one message, opened. */
    private DataFile[] readInbox(String url) throws Exception {
        MailServer inbox = new MailServer(url);
        inbox.setLogin(MailFixture.USER + ":" + MailFixture.PASSWORD);
        inbox.doQuery(inbox.getLastQuery());
        // Polls up to 100 times at 100 ms, about 10 s, until the query reports 100 percent.
        for (int i = 0; i < 100 && inbox.getPercentThru() < 100; i++)
            Thread.sleep(100);
        // Exactly one message is expected, so a message left from an earlier send fails the test.
        assertEquals(1, inbox.getSize());
        return inbox.getDataFiles(0);
    }

    /**
     * A mail composed with a header and an image, as MailComposer hands it to the explorer's
     * mail server, is sent by SMTP and read back by POP3 in the Mail source: the image comes
     * back with the header's fields.
     */
    @Test
    public void composedMailIsSentAndReadBack() throws Exception {
        // Mail.to.host carries the POP3 host and port. Mail.to.port carries the SMTP port.
        NCaseUI.addProperty("Mail.to.host", "127.0.0.1:" + mf.popPort);
        NCaseUI.addProperty("Mail.to.port", "" + mf.smtpPort);
        NCaseUI.addProperty("Mail.to.account", MailFixture.ADDRESS);
        // A 32 by 24 image, so the dimension read back, 32, is its width.
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_BYTE_GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        MailedImageContent mic = new MailedImageContent();
        mic.addContent("Header", "name=Doe^John\npatient id=P123\n", MailedImageContent.HDR, 0, 0);
        mic.addContent("Image 1", jpeg.toByteArray(), MailedImageContent.IMG, 0, 1);
        mic.setEncryptAll();

        MailServer sender = new MailServer(NCaseUI.getMailService());
        sender.setIsSentLog(true);
        sender.initMailSession();
        sender.setLogin(MailFixture.USER + ":" + MailFixture.PASSWORD);
        sender.send("Scan of P123", new String[] { MailFixture.ADDRESS }, null, null, mic);

        DataFile[] dfs = readInbox(NCaseUI.getMailService());
        assertEquals(1, dfs.length);
        assertTrue(dfs[0] instanceof JPegDataFile);
        assertEquals("P123", dfs[0].getString("patient id"));
        assertEquals(32, dfs[0].getInteger("dimension", 0));
    }

    /**
     * The Mail source opened again on the same mailbox, whose message is now in the in-box
     * database, with no sent log: the message is listed again.
     */
    @Test
    public void inboxReadAgainListsTheMessageInItsDatabase() throws Exception {
        // Runs the whole first test, so the in-box database under this home already holds the
        // message. readInbox then still asserts exactly one, not a duplicate.
        composedMailIsSentAndReadBack();
        readInbox(NCaseUI.getMailService());
    }

    /**
     * DICOM forwarded to an AE that is an e-mail alias: ImageMailer mails it to the alias's
     * mailbox and the Mail source reads the image back.
     */
    @Test
    public void dicomForwardedByMailIsReadBack() throws Exception {
        NCaseUI.addProperty("alias[0].ae", "MAILBOX");
        NCaseUI.addProperty("alias[0].host", "127.0.0.1");
        NCaseUI.addProperty("alias[0].port", "" + mf.smtpPort);
        NCaseUI.addProperty("alias[0].account", "pacs@example.org");
        NCaseUI.addProperty("alias[0].to", MailFixture.ADDRESS);
        DicomFile df = new DicomFile(16, 12);
        short[] px = (short[]) df.getData();
        // 16 × 12 = 192 pixels with values 0 to 191 × 7 = 1337, all distinct. A dropped or
        // reordered pixel therefore fails the array compare.
        for (int i = 0; i < px.length; i++)
            px[i] = (short) (i * 7);
        df.put("[0x0010][0x0020]", "P123");

        // The alias is looked up by the AE name set above.
        EmailDataDestination mailbox = (EmailDataDestination) NCaseUI.getAllEmailAliases().get("MAILBOX");
        new ImageMailer(mailbox).send(df, "1.2.3.4");

        // The credentials go in the URL here, not in the Mail.to settings, which this test leaves
        // unset.
        DataFile[] dfs = readInbox("pop3://" + MailFixture.USER + ":" + MailFixture.PASSWORD + "@127.0.0.1:" + mf.popPort);
        assertEquals(1, dfs.length);
        assertEquals("P123", dfs[0].getString("[0x0010][0x0020]"));
        assertArrayEquals(px, (short[]) dfs[0].getData());
    }
}
