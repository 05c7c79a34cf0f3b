/*
 * Tests a procedure group's round trip from a GroupBlock through the settings into the grouping
 * panel, then out to the server's configuration. They also check the scroll range of the exam list
 * once its group is opened. groupsArePublished needs a display and the started server fixture. It
 * first puts the group into the settings, then reads it back, then publishes it and reads the
 * server's configuration through serverConfig.
 */
package com.dalriria;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JScrollBar;

import ncase.dicom.DicomServiceManager;
import ncase.dicom.ServerFixture;
import ncase.query.QueryFactory;
import ncase.swing.ComponentFinder;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

import org.junit.Assume;
import org.junit.Test;

/**
 * Procedure groups: kept in the settings as groupedproc[n].*, shown in the grouping panel
 * and published to the PACS's configuration.
 */
public class GroupingTest {

    /**
     * Opens an association over the PACS connection with the configuration abstract syntax and
     * queries the configuration with the current user and password. It frees the association and
     * returns the text of element [0x0009][0x1000] of the first reply item; an empty reply throws
     * from elementAt(0).
     */
    static String serverConfig() throws Exception {
        DicomServiceManager m = QueryFactory.getPacsConnection().openAssociation("1.2.826.0.1.3680043.2.526.5.1.4.1", false, false);
        m.queryConfig(NCaseUI.getUser(), NCaseUI.getPassword().toCharArray());
        Vector v = m.readServiceObject();
        m.release();
        m.dispose();
        return ((MessageItem) v.elementAt(0)).getString("[0x0009][0x1000]");
    }

    @Test
    public void groupsArePublished() throws Exception {
        // Skipped without a display, since the panels are real Swing components.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ServerFixture.start();
        // The storage credentials are made the current user, so serverConfig logs in with an
        // account the fixture accepts.
        NCaseUI.setUser(NCaseUI.getString("DicomService.storageUser"), NCaseUI.getString("DicomService.storagePW"));
        NCaseUI.addProperty("Report.defaultDestination", "dicom://127.0.0.1:" + ServerFixture.dicomPort + "/PJ_SCP/PJ_SCU");

        GroupBlock gb = new GroupBlock("CARD", "Cardiac", "NM", "Stress and rest", "blood", "{NM1|Stress|NM}{NM2|Rest|NM}");
        // toHeader(0) turns the group into settings keys for index 0; copying each into the
        // properties lets getAllGroupedProcedures find it.
        Hdr h = gb.toHeader(0);
        for (Object k : h.keySet()) NCaseUI.addProperty((String) k, h.get(k));

        GroupingPanel panel = new GroupingPanel();
        GroupBlock back = new GroupBlock();
        // Reading index 0 back turns "blood" into "blood.gif" and the two braced entries into two
        // String[] rows, whose second has "Rest" in field 1.
        assertTrue(back.setGroup(NCaseUI.getAllGroupedProcedures(), 0));
        assertEquals("CARD", back.code);
        assertEquals("blood.gif", back.icon);
        assertEquals(2, back.procedures.size());
        assertEquals("Rest", ((String[]) back.procedures.get(1))[1]);
        panel.loadGroup(back);
        assertEquals(1, panel.getGroups().size());

        panel.publish();
        String config = serverConfig();
        assertNotNull(config);
        // Compared in lower case, so the check holds whatever case the server writes the key or
        // the code in.
        assertTrue(config, config.toLowerCase().indexOf("groupedproc[0].code=card") >= 0);
    }

    @Test
    public void examListScrollsToItsLastRow() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ExamListPanel exams = new ExamListPanel("Exams");
        for (int i = 0; i < 10; i++) exams.addExamElement("NM" + i, "Bone", "E" + i, "Whole body");
        exams.finishAdding();
        exams.setSize(250, 400);
        exams.doLayout();
        ProcScrollPaneEx list = exams.pspe;
        BufferedImage image = new BufferedImage(list.getWidth(), list.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Painted into an offscreen image, so the list gets its painted layout without a window.
        list.paint(image.getGraphics());
        // open the group: 20 + 10 * 50 pixels of rows in a 285-pixel view
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 5, 1, false));
        list.paint(image.getGraphics());
        JScrollBar bar = ComponentFinder.find(list, JScrollBar.class).get(0);
        assertEquals(520, bar.getMaximum());
        assertEquals(285, bar.getVisibleAmount());
    }
}
