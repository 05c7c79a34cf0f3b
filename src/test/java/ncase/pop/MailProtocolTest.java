/*
 * Runs the SMTP and POP3 classes against a GreenMail server from MailFixture, a new one per test,
 * stopped in a finally block so its ports are freed even when an assertion fails. One test sends
 * two messages over SMTP and reads them back over POP3. Another puts a hand-written MIME message
 * straight into the mailbox to check how POP3 unfolds headers and flattens nested multiparts. The
 * third checks that refused logins are thrown. Each POP3 session runs connect, login, list or
 * retrieve, logout, then disconnect.
 */
package ncase.pop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * The rules of SMTP and POP3 that MailServer and ImageMailer rest on.
 */
public class MailProtocolTest {

    /**
     * Two messages sent over one kept-open session come back with the mark MailServer takes
     * them by (X-Mailer pukka-j-), their number and unique id, and their parts: the part fields
     * in each part's Hdr, base64 text that decodes to the bytes sent, and text lines that begin
     * with a dot unchanged.
     */
    @Test
    public void sentMessagesAreReadBack() throws Exception {
        MailFixture mf = new MailFixture();
        try {
            // A fixed seed gives the same 30000 random bytes on every run; only the decoded bytes
            // are compared, so the base64 layout doesn't matter.
            byte[] image = new byte[30000];
            new Random(2).nextBytes(image);
            SMTP smtp = new SMTP("127.0.0.1", mf.smtpPort);
            smtp.setUser(MailFixture.USER, MailFixture.PASSWORD);
            smtp.setFrom(null, "pacs@example.org");
            smtp.addTo(null, MailFixture.ADDRESS);
            smtp.setSubject("Fwd:P123");
            smtp.addHeaderField("pj-mid", "m-0-2");
            Hdr h = new Hdr();
            h.put("pj-type", "4");
            h.put("pj-title", "images");
            // The part's Hdr fields pj-type and pj-title go out as part fields and are read back
            // from the retrieved part's Hdr, with pj-type read as the integer 4.
            smtp.addAttachment(new MessagePart(new String(Encoding.encode(image)), "image/dcm", h, "base64"));
            // Has a line that is a lone dot and one starting with two dots; SMTP dot-stuffing must
            // double a leading dot on send and POP3 must strip it on read, or the lone dot would
            // end the message data early.
            smtp.addAttachment(new MessagePart("<p>\n.\n..two</p>", "text/html", new Hdr(), "7bit"));
            // The true flag keeps the session open; the returned session object is passed to the
            // second send so both messages go over one connection.
            Object session = smtp.send(null, true);
            // Drops the added header fields so the second message can carry its own pj-mid, m-1-2.
            smtp.clearHeaders();
            smtp.addHeaderField("pj-mid", "m-1-2");
            smtp.send(session, false);

            POP3 pop = new POP3("127.0.0.1", mf.popPort);
            pop.connect();
            pop.login(MailFixture.USER, MailFixture.PASSWORD);
            // One Hdr per message in mailbox order, so index 1 is the second message sent; POP3
            // numbers messages from 1, which is why its Message-num is "2".
            Hdr[] headers = pop.listHeaders();
            assertEquals(2, headers.length);
            assertEquals("m-1-2", headers[1].getString("pj-mid"));
            assertEquals("2", headers[1].getString("Message-num"));
            assertTrue(headers[1].getString("Message-uid").length() > 0);
            assertTrue(headers[0].getString("X-Mailer").startsWith("pukka-j-"));

            // Message number 1 in POP3's 1-based numbering is the first message sent, the one
            // carrying both parts.
            MessagePart[] parts = pop.retrieveMessage(1, null).getBody();
            assertEquals(2, parts.length);
            assertEquals("image/dcm", parts[0].getContentType());
            assertEquals("images", parts[0].getHdr().getString("pj-title"));
            assertEquals(4, parts[0].getHdr().getInteger("pj-type"));
            assertArrayEquals(image, Encoding.decode(parts[0].getText().getBytes()));
            assertEquals("<p>\n.\n..two</p>", parts[1].getText());
            pop.logout();
            pop.disconnect();
        } finally {
            mf.stop();
        }
    }

    /**
     * A message from another mailer: folded and repeated header fields, and a multipart inside
     * a multipart, whose parts are all given in order.
     */
    @Test
    public void foreignMessageIsSplitIntoParts() throws Exception {
        MailFixture mf = new MailFixture();
        try {
            // The Subject is folded onto a line starting with a space, Received appears twice, and
            // an outer multipart/mixed with a preamble holds an inner multipart/alternative and a
            // delivery-status part.
            String raw = "From: a@example.org\r\nTo: doc@example.org\r\nReceived: one\r\nReceived: two\r\n"
                + "Subject: a long\r\n subject\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"outer\"\r\n\r\npreamble\r\n--outer\r\n"
                + "Content-Type: multipart/alternative; boundary=inner\r\n\r\n--inner\r\n"
                + "Content-Type: text/plain; charset=us-ascii\r\n\r\nhello\r\n--inner\r\n"
                + "Content-Type: text/html\r\n\r\n<b>hello</b>\r\n--inner--\r\n--outer\r\n"
                + "Content-Type: message/delivery-status\r\n\r\nStatus: 5.0.0\r\n--outer--\r\n";
            // Delivered through GreenMail's user manager rather than SMTP, so the headers reach
            // the mailbox exactly as written.
            mf.mail.getManagers().getUserManager().getUser(MailFixture.USER)
                .deliver(new MimeMessage(Session.getInstance(new java.util.Properties()), new ByteArrayInputStream(raw.getBytes())));

            POP3 pop = new POP3("127.0.0.1", mf.popPort);
            pop.connect();
            pop.login(MailFixture.USER, MailFixture.PASSWORD);
            Hdr h = pop.listHeader(1);
            // Unfolding joins "a long" and "subject" with one space.
            assertEquals("a long subject", h.getString("Subject"));
            // Index 1 asks for the second Received field, "two".
            assertEquals("two", h.getString("Received", 1));
            MessagePart[] parts = pop.retrieveMessage(1, null).getBody();
            // Three leaf parts: the two from the inner multipart plus the delivery status; the
            // multipart containers and the preamble are not listed.
            assertEquals(3, parts.length);
            assertEquals("text/plain", parts[0].getContentType());
            assertEquals("us-ascii", parts[0].getCharset());
            assertEquals("hello", parts[0].getText());
            assertEquals("<b>hello</b>", parts[1].getText());
            assertEquals("message/delivery-status", parts[2].getContentType());
            pop.logout();
            pop.disconnect();
        } finally {
            mf.stop();
        }
    }

    /**
     * A refused login is thrown, not passed over; SMTP logs in by the mechanism of the
     * Mail.to.auth setting.
     */
    @Test
    public void refusalsAreThrown() throws Exception {
        MailFixture mf = new MailFixture();
        try {
            POP3 pop = new POP3("127.0.0.1", mf.popPort);
            pop.connect();
            try {
                pop.login(MailFixture.USER, "wrong-password");
                fail("POP3 login accepted");
            } catch (POP3Exception e) {
                // The POP3 server answers PASS with -ERR, and the exception message starts with
                // the command that was refused.
                assertTrue(e.getMessage().startsWith("PASS: -ERR"));
            }
            pop.disconnect();

            // Removed in the finally block so later tests keep the default mechanism.
            NCaseUI.addProperty("Mail.to.auth", "PLAIN");
            // Collects the text of each COMMAND status event, one per line, so the AUTH command
            // sent can be looked for afterwards.
            final StringBuffer commands = new StringBuffer();
            SMTP smtp = new SMTP("127.0.0.1", mf.smtpPort);
            smtp.addStatusListener(e -> {
                if (e.getType() == MailStatusEvent.COMMAND)
                    commands.append(e.getMessage()).append('\n');
            });
            smtp.setUser(MailFixture.USER, "wrong-password");
            smtp.setFrom(null, "pacs@example.org");
            smtp.addTo(null, MailFixture.ADDRESS);
            try {
                smtp.send();
                fail("SMTP login accepted");
            } catch (SMTPException e) {
                // 535 is the SMTP reply for failed authentication.
                assertTrue(e.getMessage(), e.getMessage().indexOf("535") > 0);
            }
            // An index above 0 shows AUTH PLAIN was sent after at least one earlier command.
            assertTrue(commands.toString(), commands.indexOf("AUTH PLAIN\n") > 0);
            // A refused login must deliver nothing.
            assertEquals(0, mf.mail.getReceivedMessages().length);
        } finally {
            mf.stop();
            NCaseUI.removeProperty("Mail.to.auth");
        }
    }
}
