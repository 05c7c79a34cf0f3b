/*
 * Radio-button setting that reads and writes the TV.OneShotMeasurements property, where true picks
 * the single measurement tool and false picks multiple tools.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/** The <code>MultiMeasurementSelector</code> class allows the user to select
 * a single measurement within the thumbnail viewer.
 */

public class MultiMeasurementSelector extends BooleanWidgetLoader {
	
	private static final long serialVersionUID = 1L;
	
	public MultiMeasurementSelector(Dimension size) {
		super(size);
		setTitle("Multi-Measurement Settings");
		setToolLabel("Number of Measurements : ");
		setTrueRadioButtonTitle("Single Measurement Tool");
		setFalseRadioButtonTitle("Multiple Measurement Tools");
		// The stored value picks the initial button; if the property is absent it defaults to
		// true, the single tool.
		selectButton(NCaseUI.getBoolean("TV.OneShotMeasurements", true));
	}
	
	public void itemStateChanged(ItemEvent e) {
		
		super.itemStateChanged(e);
		// Writing only on SELECTED skips the deselection event of the old button, and the value is
		// read after the superclass has handled the event.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			NCaseUI.addProperty("TV.OneShotMeasurements", this.getSelectedSetting());
		}
	}
}
