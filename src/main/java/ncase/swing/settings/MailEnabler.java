package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.NCaseUI;

/**
 * Mail Enabler<P>
 */


public class MailEnabler extends BooleanWidgetLoader{
	private static final long serialVersionUID=1L;

	/**
	 *
	 * Constructs the Mail Enabler
	 *
	 * @param windowSize
	 * The size of the window
	 *
	 */
	public MailEnabler(Dimension windowSize) {
		super(windowSize);

		//set the name of this panel
		setTitle("E-Mail Enabler");

		//set the tool label and the two options
		setToolLabel("E-Mail Switch : ");
		// True enables the e-mail tool; without a stored value the default is on.
		setTrueRadioButtonTitle("Turn on the E-Mail tool");
		setFalseRadioButtonTitle("Turn off the E-Mail tool");

		//set the selected button to the value from the NCaseUI
		selectButton(NCaseUI.getBoolean("mail.to.enabled", true));
	}

	public void itemStateChanged(ItemEvent event){
		super.itemStateChanged(event);
		// Only the SELECTED event is handled, so one change writes the property once.
		if(event.getStateChange() == ItemEvent.SELECTED){
			NCaseUI.addProperty("mail.to.enabled", getSelectedSetting());
		}
	}
}
