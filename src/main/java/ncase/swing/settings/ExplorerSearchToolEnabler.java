/*
 * Yes/no pane for ExplorerTool.search.enabled: the stored value is shown, false when unset, and
 * each newly selected button is written back at once.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Shows or hides the search bar of the Explorer window (ExplorerTool.search.enabled).
 *
 */
public class ExplorerSearchToolEnabler extends BooleanWidgetLoader {
    private static final long serialVersionUID = 1L;

    public ExplorerSearchToolEnabler(Dimension preferredSize) {
        super(preferredSize);
        setTitle("Explorer Search Tool Enabler");
        setToolLabel("Search Bar Switch : ");
        setTrueRadioButtonTitle("Turn on the Search Bar");
        setFalseRadioButtonTitle("Turn off the Search Bar");
        selectButton(NCaseUI.getBoolean("ExplorerTool.search.enabled", false));
    }

    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);
        // Each switch fires DESELECTED for the old button and SELECTED for the new one; acting
        // only on SELECTED stores the choice once.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            NCaseUI.addProperty("ExplorerTool.search.enabled", getSelectedSetting());
        }
    }
}
