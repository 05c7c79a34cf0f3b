package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Save Annotations Enabler<P>
 *
 */

public class KOSaveAnnotationsEnabler  extends BooleanWidgetLoader{

	private static final long serialVersionUID=1L;
	
	/**
	 * 
	 * Constructs the KO Save Annotations Enabler
	 *
	 * @param windowSize
	 * The size of the window
	 *
	 */
	
	public KOSaveAnnotationsEnabler(Dimension windowSize) {
		super(windowSize);

		//set the name of this panel
		setTitle("KO Save Annotations Enabler");

		//set the tool label and the two options
		setToolLabel("Save Annotations Switch : ");
		// Unlike the other KO switches, this one defaults to true when no value is stored.
		setTrueRadioButtonTitle("Save Annotations");
		setFalseRadioButtonTitle("Don't Save Annotations");

		//set the selected button to the value from the NCaseUI
		selectButton(NCaseUI.getBoolean("chosenSubset.saveAnnotations", true));
	}

	public void itemStateChanged(ItemEvent event){
		super.itemStateChanged(event);
		// Only the SELECTED event is handled, so one change writes the property once.
		if(event.getStateChange() == ItemEvent.SELECTED){
			NCaseUI.addProperty("chosenSubset.saveAnnotations", getSelectedSetting());
		}
	}
	
}
