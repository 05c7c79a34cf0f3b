/*
 * Builds a FoldingPane with two folds and clicks the first title twice. The test checks the folded
 * state, the height lost while folded, and the Close and Open commands sent to the listener, then
 * finds the folds again by name and index.
 */
package ncase.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * The folds of a mail attachment: a click on a title closes or opens its fold and tells the
 * composer, which lays the attachments out again.
 */
public class FoldingPaneTest {

    @Test
    public void aClickOnATitleFoldsAndTellsTheListener() {
        final List<String> heard = new ArrayList<String>();
        FoldingPane pane = new FoldingPane();
        pane.listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) { heard.add(e.getActionCommand()); }
        };
        JLabel report = new JLabel("report");
        // A fixed height of 50 makes the shrink exact: folding drops the pane's height by that 50.
        report.setPreferredSize(new Dimension(100, 50));
        pane.addFold("Report", report, false);
        // The last argument true adds this fold already folded, as the final assertion checks.
        pane.addFold("Image", new JLabel("image"), true);
        int open = pane.getPreferredSize().height;

        // The first child is the title button of the first fold.
        JButton title = (JButton)pane.getComponent(0);
        title.doClick();
        assertTrue(pane.isFolded(0));
        assertEquals(open - 50, pane.getPreferredSize().height);
        title.doClick();
        assertFalse(pane.isFolded(0));
        assertEquals("[CloseFold, OpenFold]", heard.toString());

        assertSame(report, pane.getFold("Report"));
        assertEquals("Image", pane.getFoldName(1));
        assertTrue(pane.isFolded(1));
    }
}
