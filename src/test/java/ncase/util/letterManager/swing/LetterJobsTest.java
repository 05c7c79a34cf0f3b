/*
 * Builds letters for a patient, stores them through LetterManager, and checks each one's dispatch
 * type and status as the RIS letter query returns them. start sets the connection, mail, SMS and
 * print properties once, before every test. letter fills a LetterCreator from a fixed patient
 * header, collect adds one page and the dispatch details and stores it, and letters and waitFor
 * read the results back. startDispatch creates one LetterManagerPanel that all tests share, and
 * that panel moves stored letters on. Each patient ID is a test's own prefix letter plus RUN, so
 * no test's queries see another test's letters.
 */
package ncase.util.letterManager.swing;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import ncase.dicom.ServerFixture;
import ncase.pop.MailFixture;
import ncase.query.QueryFactory;
import ncase.tree.QueryListModel;
import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.letterManager.Letter;
import ncase.util.letterManager.LetterCreator;
import ncase.util.letterManager.LetterDispatchException;
import ncase.util.letterManager.LetterManager;

/**
 * Letters for a patient: made from a served template and dispatched by e-mail, SMS and post (the
 * printer stand-in writing to printer.folder), and the letter screen, against the started server,
 * its database and a mail server.
 */
public class LetterJobsTest {
    /**
     * The current time written in base 36. It makes patient IDs that differ from one run to the
     * next, so letters left in the database by an earlier run never match this run's queries.
     */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Receives the SMTP mail that the e-mail and SMS managers send; mailTo searches its received
     * messages.
     */
    static MailFixture mail;
    /**
     * Created once by startDispatch and then shared by every later test, so later tests get the
     * dispatch that is already running.
     */
    static LetterManagerPanel dispatch;
    /**
     * Temporary folder given as printer.folder; letterByPostIsPrinted expects exactly one file in
     * it.
     */
    static File printed;

    @BeforeClass
    public static void start() throws Exception {
        // Must run before the properties below, because they read the fixture's DICOM and HTTP
        // ports.
        ServerFixture.start();
        mail = new MailFixture();
        // The RIS login reuses the DICOM storage user and password from the same configuration.
        NCaseUI.addProperty("RisService.user", NCaseUI.getString("DicomService.storageUser"));
        NCaseUI.addProperty("RisService.pw", NCaseUI.getString("DicomService.storagePW"));
        NCaseUI.addProperty("Report.defaultDestination", "dicom://127.0.0.1:" + ServerFixture.dicomPort + "/PJ_SCP/PJ_SCU");
        // loadTemplate("generic.appointment") in the e-mail test fetches its template from this
        // served library.
        NCaseUI.addProperty("Templates.library", "http://127.0.0.1:" + ServerFixture.httpPort + "/templates");
        NCaseUI.addProperty("LetterManager.emailer.host", "127.0.0.1");
        NCaseUI.addProperty("LetterManager.emailer.port", "" + mail.smtpPort);
        NCaseUI.addProperty("LetterManager.sms.gateway", "@example.org");
        NCaseUI.addProperty("LetterManager.emailManager.enabled", "true");
        NCaseUI.addProperty("LetterManager.smsManager.enabled", "true");
        NCaseUI.addProperty("LetterManager.printManager.enabled", "true");
        // Each test class run gets a new empty folder, so the file count in the print test starts
        // at zero.
        printed = Files.createTempDirectory("printed").toFile();
        System.setProperty("printer.folder", printed.getPath());
        // Each name is joined to the prefix, for example "LetterManager.EmailManagerRefresh", and
        // all four get the same value.
        String[] refresh = {"EmailManagerRefresh", "SMSManagerRefresh", "PrintManagerRefresh", "ScheduleCheckRefresh"};
        for (int i = 0; i < refresh.length; i++)
            NCaseUI.addProperty("LetterManager." + refresh[i], "300");
    }

    /**
     * All letters share one patient header and differ only in patient ID, context and single
     * dispatch method. The letter ID and reference are "L" and "R" plus the patient ID.
     */
    static LetterCreator letter(String patient, String context, String method) {
        Hdr h = new Hdr();
        h.put("[0x0010][0x0010]", "SMITH^JOHN^^MR");
        h.put("[0x0010][0x0020]", patient);
        h.put("[0x0010][0x1040]", "12^High Street^^Norwich^Norfolk^^NR1 1AA");
        h.put("[0x0010][0x2154]", "07700900123");
        // The study UID is derived after the patient fields are in the header, so it is made from
        // the header as filled up to this point.
        h.put("[0x0020][0x000d]", DicomDict.uniqueInstanceID(h));
        // The appointment date lies far ahead, so every schedule the tests use falls before the
        // appointment.
        h.put("[0x0008][0x0020]", "20991231");
        h.put("[0x0008][0x0030]", "093000");
        h.put("[0x0032][0x1060]", "CT Head");
        LetterCreator lc = new LetterCreator(h);
        lc.setContext(context);
        lc.setLetterID("L" + patient);
        lc.setRefNumber("R" + patient);
        lc.setDispatchPrefs(new String[] {method});
        return lc;
    }

    /** A letter of one small page handed straight to the LetterManager. */
    static void collect(LetterCreator lc, String recipient, String schedule) throws Exception {
        // One blank 60×80 page; the screen test expects the preview to take exactly this size.
        lc.setLetterImages(new Vector(Arrays.asList(new BufferedImage[] {new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB)})));
        // The one recipient string serves as postal address, SMS number and fax number, and the
        // one schedule serves letter, SMS and fax alike. "" means no schedule.
        String[] to = {recipient}, at = {schedule};
        lc.setAddressNames(new String[] {"Address"});
        lc.setAddresses(to);
        lc.setLetterSchedule(at);
        lc.setSMSNumbers(to);
        lc.setSMSText("Your CT Head is on 10 January.");
        lc.setSMSSchedule(at);
        lc.setFaxNumbers(to);
        lc.setFaxSchedule(at);
        // Refuses letters whose dispatch details are missing or unknown by throwing
        // LetterDispatchException; the refusal tests then expect that nothing was stored.
        LetterManager.letterCollection(lc);
    }

    /** The dispatch type and status of each letter of the patient, as the RIS lists them. */
    static String letters(String patient) throws Exception {
        // The RIS letter query reports the dispatch type in the "Body Part" field and the status
        // in the "Series Status" field.
        QueryListModel q = QueryFactory.getRisConnection().getLetterQuery();
        q.setParameter("[0x0010][0x0020]", patient);
        q.doQuery();
        Vector v = new Vector();
        for (int i = 0; i < q.size(); i++) {
            String row = (String) q.elementAt(i);
            v.addElement(q.getFields().getFieldValue(row, "Body Part").trim() + ":" + q.getFields().getFieldValue(row, "Series Status").trim());
        }
        // Sorting makes the result independent of row order, e.g. "[FAX:A, FAX:W]".
        java.util.Collections.sort(v);
        return v.toString();
    }

    /**
     * Polls every 200 ms with no limit of its own; the test's 60-second timeout is what ends a
     * wait that never succeeds.
     */
    static void waitFor(String patient, String expected) throws Exception {
        while (!expected.equals(letters(patient))) Thread.sleep(200);
    }

    /** The letter screen starts the dispatch. */
    static synchronized void startDispatch() {
        if (dispatch == null) dispatch = new LetterManagerPanel(new Dimension(800, 600), "*");
    }

    /**
     * Polls until a received message's first recipient equals the address exactly, then returns
     * the first match; like waitFor, only the test timeout stops it.
     */
    static MimeMessage mailTo(String address) throws Exception {
        while (true) {
            MimeMessage[] m = mail.mail.getReceivedMessages();
            for (int i = 0; i < m.length; i++)
                if (address.equals(m[i].getAllRecipients()[0].toString())) return m[i];
            Thread.sleep(200);
        }
    }

    @Test(timeout = 60000)
    public void letterFromTemplateIsEmailed() throws Exception {
        String patient = "E" + RUN;
        LetterCreatorPanel panel = new LetterCreatorPanel(letter(patient, "Appointment Letter", Letter.EMAIL));
        panel.setRis(QueryFactory.getRisConnection());
        // The template must load before the fields below are set, so that the typed address and
        // body are kept.
        panel.loadTemplate("generic.appointment");
        // The e-mail address is typed into the dispatch panel's field rather than set on the
        // LetterCreator.
        panel.sdpDispatch.lefpPanel.efpPanel.lcdEmailAddress.txfEntryField.setText(MailFixture.ADDRESS);
        panel.lbaBody.txaBody.setText("Your appointment letter is attached.");
        // The test expects send to return an empty Vector when the letter is accepted.
        assertEquals(new Vector(), panel.send());
        startDispatch();
        waitFor(patient, "[EMAIL:A]");
        MimeMessage m = mailTo(MailFixture.ADDRESS);
        assertEquals("Appointment Letter", m.getSubject());
        // Part 0 is the body text and part 1 the first page, attached as a PNG.
        assertEquals("page1.png", ((Multipart) m.getContent()).getBodyPart(1).getFileName());
    }

    @Test(timeout = 60000)
    public void smsGoesThroughTheMailGateway() throws Exception {
        String patient = "S" + RUN;
        collect(letter(patient, "Appointment Letter", Letter.SMS), "07700900123", "");
        startDispatch();
        waitFor(patient, "[SMS:A]");
        // The SMS text arrives as the subject of the mail sent to the gateway address.
        assertEquals("Your CT Head is on 10 January.", mailTo("07700900123@example.org").getSubject());
    }

    @Test(timeout = 60000)
    public void letterByPostIsPrinted() throws Exception {
        String patient = "P" + RUN;
        collect(letter(patient, "Appointment Letter", Letter.POST), "12^High Street", "");
        startDispatch();
        waitFor(patient, "[LETTER:A]");
        assertEquals(1, printed.list().length);
        // Splitting on the PostScript page marker gives one more piece than there are pages, so
        // one page gives 2 pieces, minus 1 is 1.
        assertEquals("one page", 1, new String(Files.readAllBytes(printed.listFiles()[0].toPath())).split("%%Page: ").length - 1);
    }

    /** A scheduled letter waits in status "s" and is released once its time has passed, before the appointment. */
    @Test(timeout = 60000)
    public void scheduledLetterIsReleasedWhenDue() throws Exception {
        String patient = "T" + RUN;
        // The schedule 20200101120000 is already past, so the letter is due as soon as dispatch
        // checks it.
        collect(letter(patient, "Appointment Letter", Letter.FAX), "01603000000", "20200101120000");
        // Read straight after storing, before this test starts the dispatch.
        assertEquals("[FAX:s]", letters(patient));
        startDispatch();
        // A fax is not sent by any manager here, so a released fax letter waits in W rather than
        // reaching A.
        waitFor(patient, "[FAX:W]");
    }

    @Test
    public void letterWithoutDispatchDetailsIsRefused() throws Exception {
        String patient = "X" + RUN;
        try {
            // "PIGEON" is not a dispatch method, so the letter is refused.
            collect(letter(patient, "Appointment Letter", "PIGEON"), "1", "");
            fail("unknown dispatch method");
        }
        catch (LetterDispatchException e) { }
        // E-mail dispatch, but collect fills only address, SMS and fax fields with "1", so no
        // e-mail address is set.
        LetterCreator lc = letter(patient, "Appointment Letter", Letter.EMAIL);
        try {
            collect(lc, "1", "");
            fail("no e-mail address");
        }
        catch (LetterDispatchException e) { }
        // Neither refused attempt left a row for this patient.
        assertEquals("[]", letters(patient));
    }

    /** A letter for post and e-mail without an e-mail address is refused before any copy is stored. */
    @Test
    public void letterForPostAndEmailWithoutAddressIsRefusedWhole() throws Exception {
        String patient = "Y" + RUN;
        LetterCreator lc = letter(patient, "Appointment Letter", Letter.POST);
        // Post has its address, but e-mail has none; the refusal must also stop the post copy.
        lc.setDispatchPrefs(new String[] {Letter.POST, Letter.EMAIL});
        try {
            collect(lc, "12^High Street", "");
            fail("no e-mail address");
        }
        catch (LetterDispatchException e) { }
        assertEquals("[]", letters(patient));
    }

    @Test(timeout = 60000)
    public void letterScreenFiltersShowsResendsAndMarksSent() throws Exception {
        String patient = "M" + RUN;
        // Two unscheduled fax letters in different contexts, which the category filter below tells
        // apart.
        collect(letter(patient, "Appointment Letter", Letter.FAX), "01603000000", "");
        collect(letter(patient, "Report Letter", Letter.FAX), "01603000000", "");
        // Opened for this patient only, and listing the two unsent letters.
        LetterManagerPanel screen = new LetterManagerPanel(new Dimension(1000, 700), patient);
        assertEquals(2, screen.tblLetters.getRowCount());

        // the category of the report letters
        ((LetterCreationCombo) screen.lfpFilter.lcfpFields.cfpPanel.getComponent(0)).cboEntryField.setSelectedIndex(3);
        screen.search();
        assertEquals(1, screen.tblLetters.getRowCount());
        // Column 4 holds the dispatch type.
        assertEquals("FAX", screen.tblLetters.getValueAt(0, 4));

        screen.tblLetters.setRowSelectionInterval(0, 0);
        // Selecting the row previews the letter at its page size, the 60×80 set in collect.
        assertEquals(new Dimension(60, 80), screen.llrLetter.letterRenderer.getPreferredSize());
        screen.btnSent.doClick();
        // Only the selected report letter becomes A; the appointment letter stays W.
        assertEquals("[FAX:A, FAX:W]", letters(patient));
        // The letter just marked sent no longer meets the unsent filter, and the other letter is
        // outside the report category, so no row is left.
        assertEquals(0, screen.tblLetters.getRowCount());

        // the completed letters, by post
        StatusFilterPanel status = screen.lfpFilter.lsfpFields.sfpPanel;
        // Turning all-unsent off and completed on makes the search show sent letters.
        status.chkAllUnsent.doClick();
        status.chkComp.doClick();
        ((LetterCreationCombo) screen.lfpFilter.lcfpFields.cfpPanel.getComponent(0)).cboEntryField.setSelectedIndex(0);
        // With post as the only method, the completed fax letter is hidden.
        screen.lfpFilter.ldcpFields.disChoo.chkPost.doClick();
        screen.search();
        assertEquals(0, screen.tblLetters.getRowCount());
        screen.lfpFilter.ldcpFields.disChoo.chkPost.doClick();
        screen.lfpFilter.ldcpFields.disChoo.chkFax.doClick();
        screen.search();
        assertEquals(1, screen.tblLetters.getRowCount());
        screen.tblLetters.setRowSelectionInterval(0, 0);
        screen.btnResend.doClick();
        // Resending puts the completed letter back to W, next to the one that was already waiting.
        assertEquals("[FAX:W, FAX:W]", letters(patient));
    }
}
