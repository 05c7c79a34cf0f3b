/*
 * Yes/no pane for ExplorerTool.diary.enabled: it shows the stored value, which is false when
 * unset, and writes the choice as soon as a button is selected.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Shows or hides the diary bar of the Explorer window (ExplorerTool.diary.enabled).
 *
 */
public class DiaryBarEnabler extends BooleanWidgetLoader {
    private static final long serialVersionUID = 1L;

    public DiaryBarEnabler(Dimension preferredSize) {
        super(preferredSize);
        setTitle("Diary Bar Enabler");
        setToolLabel("Diary Bar Switch : ");
        setTrueRadioButtonTitle("Turn on the Diary Bar");
        setFalseRadioButtonTitle("Turn off the Diary Bar");
        selectButton(NCaseUI.getBoolean("ExplorerTool.diary.enabled", false));
    }

    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);
        // Writing only on SELECTED skips the DESELECTED event of the other button, so one switch
        // gives one write.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            NCaseUI.addProperty("ExplorerTool.diary.enabled", getSelectedSetting());
        }
    }
}
