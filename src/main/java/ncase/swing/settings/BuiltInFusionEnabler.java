/*
 * Yes/no pane for BuiltInFusion.autorun: it shows the stored value, which is true when unset, and
 * stores the choice as soon as a button is selected.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Whether PET/CT fusion runs when a study is opened (BuiltInFusion.autorun).
 *
 */
public class BuiltInFusionEnabler extends BooleanWidgetLoader {
    private static final long serialVersionUID = 1L;

    public BuiltInFusionEnabler(Dimension preferredSize) {
        super(preferredSize);
        setTitle("Fusion Autorun Enabler");
        setToolLabel("Fusion Autorun Switch : ");
        setTrueRadioButtonTitle("Turn on fusion autorun");
        setFalseRadioButtonTitle("Turn off fusion autorun");
        selectButton(NCaseUI.getBoolean("BuiltInFusion.autorun", true));
    }

    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);
        // Only the SELECTED event of a switch writes, not the DESELECTED event of the other
        // button, so each change is stored once.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            NCaseUI.addProperty("BuiltInFusion.autorun", getSelectedSetting());
        }
    }
}
