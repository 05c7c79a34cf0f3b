/*
 * Yes/no pane for the file menu switch, ExplorerTool.menu.enabled: it shows the stored value,
 * which is false when unset, and stores each new selection at once.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Shows or hides the file menu of the Explorer window (ExplorerTool.menu.enabled).
 *
 */
public class ExplorerToolSelector extends BooleanWidgetLoader {
    private static final long serialVersionUID = 1L;

    public ExplorerToolSelector(Dimension preferredSize) {
        super(preferredSize);
        setTitle("Explorer Tool Menu Selector");
        setToolLabel("File Menu Switch : ");
        setTrueRadioButtonTitle("Turn on the File Menu");
        setFalseRadioButtonTitle("Turn off the File Menu");
        selectButton(NCaseUI.getBoolean("ExplorerTool.menu.enabled", false));
    }

    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);
        // Only SELECTED writes; the paired DESELECTED event of the other button would otherwise
        // trigger a second write.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            NCaseUI.addProperty("ExplorerTool.menu.enabled", getSelectedSetting());
        }
    }
}
