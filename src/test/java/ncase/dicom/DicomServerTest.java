/*
 * Tests run the started fixture server's DICOM services through DicomServiceManager on plain
 * sockets to the fixture's port: echo, find, get, move, streamed gets, configuration and login.
 * store() makes a new study from a sample file with fresh UIDs and stores it. Each test then
 * associates with its service's abstract syntax and reads the answer with readServiceObject.
 * Patient IDs end in RUN, so studies left in the database by earlier runs never match a query. The
 * server is started once before the class's tests.
 */
package ncase.dicom;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * The DICOM jobs of the started server, through the program's own SCU (DicomServiceManager).
 */
public class DicomServerTest {
    /**
     * Study Root Query/Retrieve SOP class UIDs of the DICOM standard for C-FIND, C-MOVE and C-GET.
     */
    static final String STUDY_ROOT_FIND = "1.2.840.10008.5.1.4.1.2.2.1";
    static final String STUDY_ROOT_MOVE = "1.2.840.10008.5.1.4.1.2.2.2";
    static final String STUDY_ROOT_GET = "1.2.840.10008.5.1.4.1.2.2.3";

    /** patient IDs of this run: the database outlives the tests */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    /**
     * Runs once before any test of the class, so every test finds the server listening.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    /** A new study of one instance from the test object, stored by the calling AE. */
    static DicomFile store(String calling, String patientId) throws Exception {
        // Overloads default the called AE to PJ_SCP and the accession number to ACC1.
        return store(calling, patientId, "PJ_SCP");
    }

    static DicomFile store(String calling, String patientId, String called) throws Exception {
        return store(calling, patientId, called, "ACC1");
    }

    static DicomFile store(String calling, String patientId, String called, String accession) throws Exception {
        // The sample path is relative, so the tests must run from the project directory.
        DicomFile df = new DicomFile(true, new File("src/test/resources/ncase/dicom/sc.dcm").getPath());
        df.put("[0x0008][0x0050]", accession);
        // New study, series and instance UIDs on every call make each call a separate study, even
        // when the patient ID repeats as in streamedGets.
        df.put("[0x0020][0x000d]", DicomDict.uniqueInstanceID(df));
        df.put("[0x0020][0x000e]", DicomDict.uniqueInstanceID(df));
        df.put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(df));
        df.put("[0x0010][0x0020]", patientId);
        df.dontKeepIOD();
        DicomServiceManager dsm = new DicomServiceManager(new Socket("127.0.0.1", ServerFixture.dicomPort), false);
        dsm.doStore(df, calling, called);
        dsm.dispose();
        // The returned file lets callers read back the UIDs the server now holds.
        return df;
    }

    /**
     * Proposes the single given abstract syntax. associate returns false on acceptance, hence
     * assertFalse; the caller owns the manager and must release or dispose it.
     */
    static DicomServiceManager associate(String calling, String called, String syntax) throws Exception {
        DicomServiceManager dsm = new DicomServiceManager(new Socket("127.0.0.1", ServerFixture.dicomPort), false);
        DicomPDU pdu = new DicomPDU(DicomPDU.A_ASSOCIATE_RQ, calling, called);
        pdu.setAbstractSyntax(syntax);
        assertFalse("association refused", dsm.associate(pdu));
        return dsm;
    }

    /**
     * trim drops the space or NUL padding DICOM puts on odd-length values, so UIDs compare equal
     * with those in replies.
     */
    static String uid(DicomFile df, String key) {
        return df.getString(key).trim();
    }

    @Test
    public void echo() throws Exception {
        // The Verification SOP class; the test passes if the echo and its reply raise no
        // exception.
        DicomServiceManager dsm = associate("SCU", "PJ_SCP", "1.2.840.10008.1.1");
        dsm.ping();
        dsm.readServiceObject();
        dsm.release();
    }

    @Test
    public void storeThenFindStudy() throws Exception {
        DicomFile df = store("SCU", "FIND1" + RUN);
        DicomServiceManager dsm = associate("SCU", "PJ_SCP", STUDY_ROOT_FIND);
        dsm.find("FIND1" + RUN, null, null, null, null, null, 1, false);
        Vector v = dsm.readServiceObject();
        dsm.release();
        // Exactly one match is expected because the patient ID is unique to this run and test.
        assertEquals(1, v.size());
        assertEquals(uid(df, "[0x0020][0x000d]"), ((MessageItem) v.elementAt(0)).getUID("[0x0020][0x000d]"));
    }

    @Test
    public void getImage() throws Exception {
        DicomFile df = store("SCU", "GET1" + RUN);
        DicomServiceManager dsm = associate("SCU", "PJ_SCP", STUDY_ROOT_GET);
        // Asks for one instance by study, series and instance UID; the single reply item must
        // carry that instance's UID.
        dsm.getImage("GET1" + RUN, uid(df, "[0x0020][0x000d]"), uid(df, "[0x0020][0x000e]"), uid(df, "[0x0008][0x0018]"), false);
        Vector v = dsm.readServiceObject();
        dsm.release();
        assertEquals(1, v.size());
        assertEquals(uid(df, "[0x0008][0x0018]"), ((MessageItem) v.elementAt(0)).getUID("[0x0008][0x0018]"));
    }

    /** The move sends the study to the in-box, which files it under its own root. */
    @Test
    public void moveStudyToInBox() throws Exception {
        DicomFile df = store("SCU", "MOVE1" + RUN);
        DicomServiceManager dsm = associate("SCU", "PJ_SCP", STUDY_ROOT_MOVE);
        dsm.move("MOVE1" + RUN, uid(df, "[0x0020][0x000d]"), null, null, "INBOXSCP", false, -1, null);
        dsm.readServiceObject();
        dsm.release();
        String name = NCaseUI.uidToFilename(uid(df, "[0x0008][0x0018]"));
        // The file is searched for anywhere below dcminbox, since the in-box files it in
        // subfolders of its own choosing.
        assertTrue(find(new File(NCaseUI.getUserRoot(), "dcminbox"), name));
    }

    @Test(expected = DicomException.class)
    public void moveToUnknownAEFails() throws Exception {
        DicomFile df = store("SCU", "MOVE2" + RUN);
        DicomServiceManager dsm = associate("SCU", "PJ_SCP", STUDY_ROOT_MOVE);
        try {
            // The failure may come from the move request or from reading its reply; either passes
            // the test.
            dsm.move("MOVE2" + RUN, uid(df, "[0x0020][0x000d]"), null, null, "NOWHERE", false, -1, null);
            dsm.readServiceObject();
        }
        finally {
            // dispose, not release, since the association may already be broken here.
            dsm.dispose();
        }
    }

    /** The streaming association queues the gets and answers each one in turn. */
    @Test(timeout = 30000)
    public void streamedGets() throws Exception {
        DicomFile a = store("SCU", "STREAM" + RUN);
        DicomFile b = store("SCU", "STREAM" + RUN);
        DicomServiceManager dsm = associate("SCU", "PJ_SCP", "1.2.826.0.1.3680043.2.526.5.1.5.1");
        // Both gets are sent before any reply is read, so the server must queue them; contains is
        // used because the order of the answers is not checked.
        dsm.getImage(null, uid(a, "[0x0020][0x000d]"), uid(a, "[0x0020][0x000e]"), uid(a, "[0x0008][0x0018]"), false, null);
        dsm.getImage(null, uid(b, "[0x0020][0x000d]"), uid(b, "[0x0020][0x000e]"), uid(b, "[0x0008][0x0018]"), false, null);
        Vector got = new Vector();
        for (int i = 0; i < 2; i++) {
            got.addElement(((MessageItem) dsm.readServiceObject(null, true, true).elementAt(0)).getUID("[0x0008][0x0018]"));
        }
        dsm.release();
        assertTrue(got.contains(uid(a, "[0x0008][0x0018]")));
        assertTrue(got.contains(uid(b, "[0x0008][0x0018]")));
    }

    /** A get on the streaming association that cannot be sent aborts it: the requester is not left waiting. */
    @Test(timeout = 30000, expected = DicomException.class)
    public void streamedGetFailureAborts() throws Exception {
        DicomServiceManager dsm = associate("SCU", "PJ_SCP", "1.2.826.0.1.3680043.2.526.5.1.5.1");
        try {
            // A study UID built from the current time matches no stored study; the timeout fails
            // the test if the requester hangs instead of getting a DicomException.
            dsm.getImage(null, "1.2.3." + System.currentTimeMillis(), null, null, false, null);
            dsm.readServiceObject(null, true, true);
        }
        finally {
            dsm.dispose();
        }
    }

    /**
     * An administrative association: calling AE PJ_ADMIN, digest mode on, same abstract syntax as
     * serverConfig in the grouping tests.
     */
    static DicomServiceManager admin() throws Exception {
        DicomServiceManager dsm = new DicomServiceManager(new Socket("127.0.0.1", ServerFixture.dicomPort), false);
        DicomPDU pdu = new DicomPDU(DicomPDU.A_ASSOCIATE_RQ, "PJ_ADMIN", "PJ_SCP");
        pdu.setDigestMode(true);
        pdu.setAbstractSyntax("1.2.826.0.1.3680043.2.526.5.1.4.1");
        assertFalse(dsm.associate(pdu));
        return dsm;
    }

    static String config(Hdr update) throws Exception {
        char[] pw = NCaseUI.getString("DicomService.storagePW").toCharArray();
        DicomServiceManager dsm;
        // An update is sent and acknowledged on its own association, then a fresh one reads the
        // configuration back, so the returned text shows what the server kept.
        if (update != null) {
            dsm = admin();
            dsm.sendConfig(NCaseUI.getString("DicomService.storageUser"), pw, update);
            dsm.readServiceObject();
            dsm.dispose();
        }
        dsm = admin();
        dsm.queryConfig(NCaseUI.getString("DicomService.storageUser"), pw);
        Vector v = dsm.readServiceObject();
        dsm.release();
        return ((MessageItem) v.elementAt(0)).getString("[0x0009][0x1000]");
    }

    /** The server settings as ServerOptions reads and saves them. */
    @Test
    public void serverConfiguration() throws Exception {
        // Lower case makes the key match regardless of how the server spells its case.
        assertTrue(config(null).toLowerCase().indexOf("dicomservice.port=" + ServerFixture.dicomPort) >= 0);
        // the whole configuration goes back, as ServerOptions sends it
        Hdr update = new Hdr();
        // Every local property goes into the update, plus a marker key holding RUN that must come
        // back in the saved text.
        for (java.util.Enumeration e = NCaseUI.getPropertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            update.put(key, NCaseUI.getString(key));
        }
        update.put("ServerTest.saved", RUN);
        assertTrue(config(update).indexOf(RUN) > 0);
    }

    /** The desktop's DICOM login: the user's profile comes back for the right password only. */
    static Vector login(String user, String pw) throws Exception {
        // Unlike admin(), calls as PJ_SCU and also checks that the provider name starts with DEX.
        DicomServiceManager dsm = new DicomServiceManager(new Socket("127.0.0.1", ServerFixture.dicomPort), false);
        DicomPDU pdu = new DicomPDU(DicomPDU.A_ASSOCIATE_RQ, "PJ_SCU", "PJ_SCP");
        pdu.setDigestMode(true);
        pdu.setAbstractSyntax("1.2.826.0.1.3680043.2.526.5.1.4.1");
        assertFalse(dsm.associate(pdu));
        assertTrue(dsm.getServiceProvider().startsWith("DEX"));
        try {
            dsm.queryUserConfig(user, pw.toCharArray());
            return dsm.readServiceObject();
        }
        catch (DicomException e) {
            return new Vector();
        }
        finally {
            dsm.dispose();
        }
    }

    @Test
    public void loginAndProfile() throws Exception {
        String user = NCaseUI.getString("DicomService.storageUser");
        Vector v = login(user, NCaseUI.getString("DicomService.storagePW"));
        assertNotNull(((MessageItem) v.elementAt(0)).getValue("[0x0009][0x1003]"));
        // With a wrong password the test accepts either no reply item or one without the profile
        // element.
        v = login(user, "wrong");
        assertTrue(v.size() == 0 || ((MessageItem) v.elementAt(0)).getValue("[0x0009][0x1003]") == null);
    }

    /**
     * Depth-first search: subdirectories are searched but never matched by name, and only files
     * are matched, by name prefix; listFiles returning null ends that branch with false.
     */
    static boolean find(File dir, String prefix) {
        File[] all = dir.listFiles();
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].isDirectory() ? find(all[i], prefix) : all[i].getName().startsWith(prefix)) return true;
        }
        return false;
    }
}
