package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * An internal frame used by a wizard, getting its <code>AdminParams</code> and
 * desktop size from a WizardSupervisor.
 *
 * A WizardWindow shows a header panel with a title and icon <code>HeaderPanel</code>,
 * a status line for informative and error messages <code>StatusPanel</code>, and a
 * button control panel with Back, Next and Cancel buttons <code>ButtonPanel</code>.
 */
public class WizardWindow extends JInternalFrame implements ActionListener
{ 

	/**
	 * Modal height and width
	 */
	private static int width = 550;
	private static int height = 400;
	private Dimension desktopSize;
	protected HeaderPanel headerPanel;
	protected ButtonPanel buttonPanel;
	protected StatusPanel statusPanel;

    /**
	 * Parent frame for supervisory functions
	 */
	WizardSupervisor manager;
	
	/**
	 * Internal data set
	 */
    AdminParams params;

	/** Constructor
	 *
	 * @param manager Super class informative alterations to the frame.
	 */
	public WizardWindow (WizardSupervisor manager)
	{ 
		this.manager = manager;
		// The supervisor must already have its params and size when this runs, because they are
		// read once and cached here.
		params = manager.getParams();
		desktopSize = manager.getSize();
		
		// All three panels are created before any setter can be called; the header, status and
		// button methods assume they exist.
		this.headerPanel = new HeaderPanel(this);
		this.statusPanel = new StatusPanel(this);
		this.buttonPanel = new ButtonPanel(this);		
		
		setResizable(false);
		setSize(width,height);
 		// The size has to be set first, because centering uses the static width and height against
 		// the desktop size.
 		setLocation (getLocationX(),getLocationY());
    }
	
	/**
	 * @return the mutable data set for the wizard
	 */ 
    public AdminParams getParams()
    {
    	return params;
    }			
    
    /** Centers the frame horizontally on the desktop
    * @return X screen location
    */      
    public int getLocationX()
    {
    	// Without a known desktop size, the frame is offset by its own width and height instead of
    	// being centered.
    	if (desktopSize.width == 0) 
    		 return width;
    	else 
    		 return (( desktopSize.width-width)/2);
    } 
    
    /** Centers the frame vertically on the desktop
	* @return Y screen location
	*/      
    public int getLocationY()
    {
    	if (desktopSize.height == 0) 
   			 return  height;
   		else 
    		 return (( desktopSize.height-height)/2);
    	 
    }		
 
	/**
	 * The header panel for the title of the wizard
	 * @return HeaderPanel this window, facilitating changing of text values describing
	 * the series of actions that have been performed for data entry
	 */		
	public HeaderPanel getHeaderPanel()
	{		
	   return headerPanel;
     }	    
	
	/**
	 * @param header the text label describing actions and settings with in the window
	 * such as 'Checking mount point availability'
	 */
	public void setHeader(String header)
	{
		headerPanel.setHeader(header);
	}
	
	/**
	 * @param running boolean value to determine if this frame can be canceled
	 */
	public void enableCancel(boolean running)
	{                     
		buttonPanel.getCancelButton().setEnabled(running);
	}	                          
		
	/**
   * @param running boolean value to determine if this frame can go back to a previous series of actions (window interaction) entered from the wizard
   */
	public void enableBack(boolean running)
	{                     
		buttonPanel.getBackButton().setEnabled(running);
	}	                          
		
	/**
	* Changes the text of the cancel button
	* @param label the new button text
	*/
	public void setCancelText(String label)
	{                     
		buttonPanel.getCancelButton().setText(label);
	}
	
	/**
	* Add this frame to a <code>JButton</code> action listening interface,
	* so that the host class can change this frames status at will
	* @param listener interface instance
	*/
	public void addActionListener(ActionListener listener)
	{			
		// The same listener receives events from Back, Next and Cancel, and it can tell them apart
		// through the button names set in ButtonPanel.
		buttonPanel.addActionListener(listener);			
	}			
	
	/**
	 * Explicitly enables or disables the buttons in the <code>buttonPanel</code>
	 * @param value boolean condition used to decide to enable the buttons
	 */
	void enableControlButtons (boolean value)
	{			
		buttonPanel.enableControlButtons(value);
	}	
		
	public void actionPerformed(ActionEvent ae) {}  	
  			
	/**
	 * The status panel that is alloted space for showing informative messages in the wizard
	 * @return WizardWindow.StatusPanel of this window
	 *
	 */
	public StatusPanel getStatusPanel()
    {			
		return statusPanel;
    }	    
	
	/**
	 * @param string error text that will be shown in red to the user
	 */
	public void setError(String string)
	{
    	statusPanel.setError(string);
    }		 
	
	/**
	 * @param string informative text that will be shown in black within the alotted label
	 */
	public void setInfo(String string)
	{		
    	statusPanel.setInfo(string);
    }		
	
	/**
	 * Removes all stale text from the label 
	 */
	public void clearStatus()
	{		
		statusPanel.clearStatus();
    }	
	
	/**
	 * Shows the exception as error text in red
	 * @param ex the exception pertaining to the current error being shown
	 */
	void displayException(Exception ex) {
		// A plain Exception shows only its message. Subclasses are prefixed with their class name
		// so that the error type stays visible.
		if (ex.getClass().getName().equals("java.lang.Exception")) {
			setError(ex.getMessage());
		} else {
			setError(
				ex.getClass().getName() + " : " +
				ex.getMessage()
			);
		}
	}
	
	/**
	 * Shows the exception carried by the event as error text in red
	 * @param ex the event pertaining to the current error being shown
	 */
	void displayException(ProcessEvent ex) {
		// Here the event value carries the exception class name and the detail carries the
		// message.
		if (ex.getValue().equals("java.lang.Exception")) {
			setError(ex.getDetail());
		} else {
			setError(
				ex.getValue() + " : " +
				ex.getDetail()
			);
		}
	}
	

	/**
	 * Subclasser overrideable method to determine what happened on the series
	 * of button click events that comprise the back, forward, finish and cancel buttons
	 */
	public void update () { }
  
	//	Button panel
	private static class ButtonPanel extends JPanel
	{    
		private JButton backButton, nextButton, cancelButton;
		private final WizardWindow owner;
					
		public ButtonPanel (WizardWindow owner)
		{ 
			this.owner = owner;
			
			Dimension dimension = new Dimension (73,27);
			 
			backButton = new JButton ("Back");
			// These component names let listeners and lookups identify each button without keeping
			// references to them.
			backButton.setName("backButton");
			backButton.setPreferredSize (dimension);
			backButton.setMinimumSize (dimension);
            
			nextButton = new JButton ("Next");
			nextButton.setName("nextButton");
			nextButton.setPreferredSize (dimension);
			nextButton.setMinimumSize (dimension);
			
			cancelButton = new JButton ("Cancel");
			cancelButton.setName("cancelButton");
			cancelButton.setPreferredSize (dimension);
			cancelButton.setMinimumSize (dimension); 
						 
			// The fixed 544-pixel panel width fits inside the 550-wide frame; the status and
			// header panels use the same width.
			dimension = new Dimension (544,35);
			setPreferredSize (dimension);
			setMinimumSize (dimension);
			setLayout (new FlowLayout (FlowLayout.CENTER,5,6));
			 
			add (backButton);
			add (nextButton);
			add (cancelButton);
		} 
		              
		public JButton getBackButton() 
		{
			return backButton;
		}
		  
		public JButton getNextButton() 
		{
			return nextButton;
		}
		 
		public JButton getCancelButton() 
		{
			return cancelButton;
		}
		 
		void addActionListener (ActionListener listener)
		{            
			backButton.addActionListener(listener);
			nextButton.addActionListener(listener);
			cancelButton.addActionListener(listener);
		} 
		 
		void enableControlButtons (boolean value)
		{            
			backButton.setEnabled (value);
			nextButton.setEnabled (value);
			cancelButton.setEnabled (value);
		} 
	}
					
	//  Status panel
	private static class StatusPanel extends JPanel
	{   
		private JLabel label;
		private final WizardWindow owner;
		public StatusPanel (WizardWindow owner)
		{ 
			this.owner = owner;
			label = new JLabel();
			Dimension dimension = new Dimension (544,25);
			setPreferredSize (dimension);
			setMinimumSize (dimension);
			setLayout (new FlowLayout (FlowLayout.LEFT,5,4));
			add (label);
		}	
			
		public void setError (String string)
		{	
			// The colour is set on every call, so switching between error and info always
			// recolours the label.
			this.label.setForeground (new Color (255,0,0));
			this.label.setText (string);
		}  
		 
		public void setInfo (String string)
		{
			this.label.setForeground (new Color (0,0,0));
			this.label.setText (string);
		}  
		
		public void clearStatus ()
		{
			// Only the text is cleared, so the colour stays from the last call until the next
			// setError or setInfo.
			this.label.setText ("");
		}
	}
	
	//  Header panel
	private static class HeaderPanel extends JPanel { 
		
		private JLabel label;
		private final WizardWindow owner;

		public HeaderPanel (WizardWindow owner)
		{ 
			this.owner = owner;
			
			label = new JLabel ("");
			Font font = label.getFont();
			label.setFont(new Font(font.getName(),Font.BOLD, font.getSize()));		
			JLabel image = new JLabel (NCaseUI.getIcon("blueface.gif"));

			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();

			constraints.gridx = 0;
			// The label takes the free horizontal space on the left, which keeps the icon pushed
			// to the right edge.
			constraints.weightx = 0.5;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets (0,20,0,0);
			layout.setConstraints (label,constraints);
 
			constraints.gridx = 1;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.insets = new Insets (0,0,0,20);
			layout.setConstraints (image,constraints); 
 
			Dimension dimension = new Dimension (544,60);
			setPreferredSize (dimension);
			setMinimumSize (dimension);
			setBackground (new Color (255,255,255));
			setLayout (layout);

			add (label);
			add (image); 			 
		}
		
		public void setHeader (String string) {
			this.label.setText (string);
		}		 
	}
}
