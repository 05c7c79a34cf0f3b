/*
 * Master switch for the reporting tool: it preselects the button from report.enabled, read without
 * the explicit false default its sibling switches pass, and saves the chosen setting on each
 * SELECTED event.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Master on/off switch for the report module
 * 
 */
public class ReportingEnabler extends BooleanWidgetLoader {
    private static final long serialVersionUID = 1L;

    public ReportingEnabler(Dimension preferredSize) {
        super(preferredSize);
        this.setTitle("Reporting Enabler");
        this.setToolLabel("Reporting Switch : ");
        this.setTrueRadioButtonTitle("Turn on the Reporting tool");
        this.setFalseRadioButtonTitle("Turn off the Reporting tool");
        selectButton(NCaseUI.getBoolean("report.enabled"));
    }

    //we do nothing if it's not selected
    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);

        // Ignoring DESELECTED events leaves the write to the event for the newly chosen button.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            NCaseUI.addProperty("report.enabled", getSelectedSetting());
        }
    }
}
