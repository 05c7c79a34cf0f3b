/*
 * Combo-box pane for TV.MasterClockSpeed, the cine clock tick in ms: it shows the stored value,
 * which is 20 when unset, and stores the chosen VALUES entry on selection.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Tick of the cine master clock in milliseconds (TV.MasterClockSpeed).
 *
 */
public class MasterClockSelector extends SingleComboWidget {
    private static final long serialVersionUID = 1L;
    private static final String[] VALUES = { "1", "5", "10", "20", "40", "50", "100" };

    public MasterClockSelector(Dimension preferredSize) {
        super(preferredSize);
        setTitle("Master Clock Selector");
        setComboBox("Master Clock Tick (ms) :", VALUES);
        setSelectedValue(NCaseUI.getString("TV.MasterClockSpeed", "20"));
    }

    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            // The index is read back against VALUES, the array the combo was filled from; picking
            // "50" gives index 5 and stores "50".
            NCaseUI.addProperty("TV.MasterClockSpeed", VALUES[getSelectedValueIndex()]);
        }
    }
}
