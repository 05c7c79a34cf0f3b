/*
 * Yes/no pane for BuiltInFusion.nm.autorun, the SPECT/CT counterpart of the PET/CT switch: it
 * shows the stored value, which is true when unset, and stores each new selection at once.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Whether SPECT/CT fusion runs when a study is opened (BuiltInFusion.nm.autorun).
 *
 */
public class BuiltInNMFusionEnabler extends BooleanWidgetLoader {
    private static final long serialVersionUID = 1L;

    public BuiltInNMFusionEnabler(Dimension preferredSize) {
        super(preferredSize);
        setTitle("SPECT Fusion Autorun Enabler");
        setToolLabel("SPECT Fusion Autorun Switch : ");
        setTrueRadioButtonTitle("Turn on SPECT/CT fusion autorun");
        setFalseRadioButtonTitle("Turn off SPECT/CT fusion autorun");
        selectButton(NCaseUI.getBoolean("BuiltInFusion.nm.autorun", true));
    }

    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);
        // The DESELECTED event of the button being left is skipped, so a switch writes the
        // property once.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            NCaseUI.addProperty("BuiltInFusion.nm.autorun", getSelectedSetting());
        }
    }
}
