package ncase.swing;

import java.awt.Dimension;

import javax.swing.JComponent;

/** 
 * Interface that can be implemented by other objects that take part
 * in the state-sensitive transition of WizardWindow objects and the Wizard
 * dialog of which they subclass. All interaction from one window to a dialog
 * instance can be facilitated by these calls, transmitting information and 
 * allowing relatively simple acts such as canceling and resizing which would
 * alter the frame of the dialog itself.
 *
 */
public interface WizardSupervisor {
	
	/** 
	 * An internal data set shared by the windows of the wizard.
	 *
	 * @return AdminParams internal data set to the wizard 
	 */
	public AdminParams getParams();		
	/**
	 * Frame size of the wizard
	 * @return Dimension of the dialog frame
	 */
	public Dimension getSize();
	
	/**
	 * Callback from window cancellations, cancelling the wizard.
	 * @param component the component used for sizing the confirm dialog within the frame
	 */
	public void cancelWizard(JComponent component);
	
	/**
	 * Callback to navigate backwards in the wizard framework
	 * @param contentName the unique name for a WizardWindow that back will show behind the
	 * current WizardWindow. The unique name is initialized by an instantiated WizardWindow
	 * subclass
	 * @see WizardWindow
	 */
	public void backWizardWindow(String contentName);
	
	/**
	 * Calllback to navigate Forwards in the wizard framework
	 * @param panelName the unique name for a WizardWindow that next will show behind the
	 * current WizardWindow. The unique name is initialized by an instantiated WizardWindow
	 * subclass.
	 * @see WizardWindow
	 */
	public void nextWizardWindow(String panelName);
	
	/**
	 * String value to get actions that may be taking place 
	 * @return String value describing the action being performed by the wizard, to be
	 * queried and/or set later in instances.
	 */
	public String getAction();
	
	/**
	 * Sets the String value describing an action being performed by the wizard.
	 * @param action String value describing action, e.g., 'creating new file'
	 */
	public void setAction(String action);
}
