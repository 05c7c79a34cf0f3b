/*
 * Radio-button switch that preselects from stats.enabled, off when unset, and stores the chosen
 * setting back under that key.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Control the on/off switch for the Stats options
 * 
 */
public class StatsEnabler extends BooleanWidgetLoader {
    private static final long serialVersionUID = 1L;

    public StatsEnabler(Dimension preferredSize) {
        super(preferredSize);
        this.setTitle("Statistics Enabler");
        this.setToolLabel("Stats Button Switch : ");
        this.setTrueRadioButtonTitle("Turn on the Stats Options");
        this.setFalseRadioButtonTitle("Turn off the Stats Options");
        selectButton(NCaseUI.getBoolean("stats.enabled", false));
    }

    //we do nothing if it's not selected
    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);

        // The base handler runs first; DESELECTED events are skipped so only the newly chosen
        // button's setting is written.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            NCaseUI.addProperty("stats.enabled", getSelectedSetting() );
        }
    }
}
