package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * KO Include Screen Enabler<P>
 *
 */

public class KOIncludeScreenEnabler extends BooleanWidgetLoader{
	private static final long serialVersionUID=1L;
	
	/**
	 * 
	 * Constructs the KO Include Screen Enabler
	 * 
	 * @param windowSize
	 * The size of the window
	 *
	 */

	public KOIncludeScreenEnabler(Dimension windowSize) {
		super(windowSize);

		//set the name of this panel
		setTitle("KO Include Screen Selector");

		//set the tool label and the two options
		setToolLabel("Include Screen Switch : ");
		// True maps to including the screen; without a stored value the default shown is false.
		setTrueRadioButtonTitle("Include Screen");
		setFalseRadioButtonTitle("Don't Include Screen");

		//set the selected button to the value from the NCaseUI
		selectButton(NCaseUI.getBoolean("chosenSubset.includeScreen", false));
	}
	
	public void itemStateChanged(ItemEvent event){
		super.itemStateChanged(event);
		// Only the SELECTED event is handled, so the deselected button does not write the property
		// a second time.
		if(event.getStateChange() == ItemEvent.SELECTED){
			NCaseUI.addProperty("chosenSubset.includeScreen", getSelectedSetting());
		}
	}
	
}
