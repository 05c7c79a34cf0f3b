package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * KO Save as SC Selector<P>
 *
 */

public class KOSaveTypeSelector  extends BooleanWidgetLoader{

	private static final long serialVersionUID=1L;
	
	/**
	 * 
	 * Constructs the KO Save As SC Selector
	 * 
	 * @param windowSize
	 * The size of the window
	 *
	 */

	public KOSaveTypeSelector(Dimension windowSize) {
		super(windowSize);

		//set the name of this panel
		setTitle("KO Save Type Selector");

		//set the tool label and the two options
		setToolLabel("Save as SC Switch : ");
		// True maps to saving as SC; without a stored value the default is true.
		setTrueRadioButtonTitle("Save as SC");
		setFalseRadioButtonTitle("Don't save as SC");

		//set the selected button to the value from the NCaseUI
		selectButton(NCaseUI.getBoolean("chosenSubset.saveCapture", true));
	}
	
	public void itemStateChanged(ItemEvent event){
		super.itemStateChanged(event);
		// Only the SELECTED event is handled, so one change writes the property once.
		if(event.getStateChange() == ItemEvent.SELECTED){
			NCaseUI.addProperty("chosenSubset.saveCapture", getSelectedSetting());
		}
	}
	
}
