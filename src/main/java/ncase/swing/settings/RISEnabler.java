/*
 * Radio-button switch that shows the saved Ris.enabled value, defaulting to off, and writes the
 * chosen setting back to that property.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Control the on/off switch for the Worklist Manager
 * 
 */
public class RISEnabler extends BooleanWidgetLoader {
    private static final long serialVersionUID = 1L;

    public RISEnabler(Dimension preferredSize) {
        super(preferredSize);
        this.setTitle("WorkList Manager Enabler");
        this.setToolLabel("Worklist Manager Switch : ");
        this.setTrueRadioButtonTitle("Turn on the Worklist Manager");
        this.setFalseRadioButtonTitle("Turn off the Worklist Manager");
        selectButton(NCaseUI.getBoolean("Ris.enabled", false));
    }

    //we do nothing if it's not selected
    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);

        // The base handler runs first; only SELECTED events save, so DESELECTED events leave the
        // property untouched.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            NCaseUI.addProperty("Ris.enabled", getSelectedSetting() );
        }
    }
}
