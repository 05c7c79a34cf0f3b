package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Burn Demographics Enabler<P>
 *
 */


public class KOBurnDemographicsEnabler extends BooleanWidgetLoader{
	private static final long serialVersionUID=1L;

	/**
	 *
	 * Constructs the Burn Demographics Enabler
	 *
	 * @param windowSize
	 * The size of the window
	 *
	 */
	public KOBurnDemographicsEnabler(Dimension windowSize) {
		super(windowSize);

		//set the name of this panel
		setTitle("KO Burn Demographics Enabler");

		//set the tool label and the two options
		setToolLabel("Burn Demographics Switch : ");
		// True maps to burning demographics in; nothing is stored until the user changes the
		// selection.
		setTrueRadioButtonTitle("Burn Demographics");
		setFalseRadioButtonTitle("Don't Burn Demographics");

		//set the selected button to the value from the NCaseUI
		selectButton(NCaseUI.getBoolean("chosenSubset.burnDemographics", false));
	}

	public void itemStateChanged(ItemEvent event){
		super.itemStateChanged(event);
		// A radio change also fires a DESELECTED event for the other button; reacting only to
		// SELECTED writes the property once per change.
		if(event.getStateChange() == ItemEvent.SELECTED){
			NCaseUI.addProperty("chosenSubset.burnDemographics", getSelectedSetting());
		}
	}
}
