/*
 * Checks that a MandatoryComboBox of two modalities tells its action listeners of a real choice
 * but not of resetToUnselected, after which hasBeenSelected is false.
 */
package ncase.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A choice that must be made: outside listeners hear only real items, not the placeholder.
 */
public class MandatoryComboBoxTest {

    @Test
    public void resettingTellsTheListenersNothing() {
        final MandatoryComboBox box = new MandatoryComboBox(new String[] { "CT", "MR" });
        final List<String> heard = new ArrayList<String>();
        box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { heard.add(box.getSelectedString()); }
        });
        box.setSelectedIndex(1);
        box.resetToUnselected();
        assertFalse(box.hasBeenSelected());
        // Only the MR choice is heard; the reset adds no entry.
        assertEquals("[MR]", heard.toString());
    }
}
