/*
 * Configures the inherited widget for the YBREncoding.Full422.enabled property, titling its true
 * and false choices YBR_FULL_422 and YBR_PARTIAL_422, and stores the choice through NCaseUI.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

public class YBRSelector extends BooleanWidgetLoader {

	private static final long serialVersionUID = 1L;

	public YBRSelector(Dimension dim){
		super(dim);
		setTitle("YBR Encoding Selector");
		setToolLabel("Encoding Switch : ");
		setTrueRadioButtonTitle("Use YBR_FULL_422");
		setFalseRadioButtonTitle("Use YBR_PARTIAL_422");
		selectButton(NCaseUI.getBoolean("YBREncoding.Full422.enabled",true));
	}
	
	public void itemStateChanged(ItemEvent ie) {
		super.itemStateChanged(ie);
		// Only SELECTED events store; DESELECTED events still reach the parent.
		if(ie.getStateChange() == ItemEvent.SELECTED) NCaseUI.addProperty("YBREncoding.Full422.enabled",this.getSelectedSetting());
	}
}
