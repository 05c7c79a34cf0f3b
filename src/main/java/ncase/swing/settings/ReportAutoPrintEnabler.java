/*
 * Radio-button switch for report auto-print: the constructor selects the button matching
 * report.autoprint.enabled, off when unset, and each SELECTED event stores the chosen setting
 * under that key.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * On off switch for report autoprint
 * 
 */
public class ReportAutoPrintEnabler extends BooleanWidgetLoader {
    private static final long serialVersionUID = 1L;

    public ReportAutoPrintEnabler(Dimension preferredSize) {
        super(preferredSize);
        this.setTitle("Report Auto-Print Enabler");
        this.setToolLabel("Auto-print Switch : ");
        this.setTrueRadioButtonTitle("Turn on report auto-print");
        this.setFalseRadioButtonTitle("Turn off the report auto-print");
        selectButton(NCaseUI.getBoolean("report.autoprint.enabled", false));
    }

    //we do nothing if it's not selected
    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);

        // DESELECTED events are ignored; the base handler has already run before this check, so
        // the saved value follows the button just selected.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            NCaseUI.addProperty("report.autoprint.enabled",
                    getSelectedSetting());
        }
    }
}
