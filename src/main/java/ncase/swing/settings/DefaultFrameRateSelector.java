/*
 * Combo-box pane for TV.DefaultFrameRate: it shows the stored rate, which is 25 when unset, and
 * stores the chosen entry of VALUES on selection.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Cine frame rate used when the DICOM header gives none (TV.DefaultFrameRate).
 *
 */
public class DefaultFrameRateSelector extends SingleComboWidget {
    private static final long serialVersionUID = 1L;
    private static final String[] VALUES = { "1", "2", "5", "10", "12", "15", "20", "25", "30" };

    public DefaultFrameRateSelector(Dimension preferredSize) {
        super(preferredSize);
        setTitle("Default Frame Rate Selector");
        setComboBox("Default Frame Rate (fps) :", VALUES);
        setSelectedValue(NCaseUI.getString("TV.DefaultFrameRate", "25"));
    }

    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            // setComboBox was given VALUES, so the index is read back against the same array;
            // choosing "12" gives index 4 and stores "12".
            NCaseUI.addProperty("TV.DefaultFrameRate", VALUES[getSelectedValueIndex()]);
        }
    }
}
