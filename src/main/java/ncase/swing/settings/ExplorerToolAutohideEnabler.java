/*
 * Yes/no pane for ExplorerTool.autohide: it shows the stored value, which is false when unset, and
 * writes the choice as soon as a button is selected.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Autohide of the image tool bar of the Explorer window (ExplorerTool.autohide).
 *
 */
public class ExplorerToolAutohideEnabler extends BooleanWidgetLoader {
    private static final long serialVersionUID = 1L;

    public ExplorerToolAutohideEnabler(Dimension preferredSize) {
        super(preferredSize);
        setTitle("Explorer Tool Autohide Enabler");
        setToolLabel("Autohide Switch : ");
        setTrueRadioButtonTitle("Turn on autohide");
        setFalseRadioButtonTitle("Turn off autohide");
        selectButton(NCaseUI.getBoolean("ExplorerTool.autohide", false));
    }

    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);
        // The DESELECTED event of the other button is ignored, so the property is written once per
        // switch.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            NCaseUI.addProperty("ExplorerTool.autohide", getSelectedSetting());
        }
    }
}
