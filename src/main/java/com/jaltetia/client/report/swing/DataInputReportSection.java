package com.jaltetia.client.report.swing;

import com.jaltetia.client.report.datainput.DataInput;
import com.jaltetia.client.report.datainput.DataInputHelper;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredField;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldChangeListener;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldEvent;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredJTextField;
import com.jaltetia.client.report.datainput.swing.ButtonGroupField;
import com.jaltetia.client.report.datainput.swing.DataInputJPanel;

import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A report section which implements the DataInput interface
 */
public class DataInputReportSection extends ReportSection implements DataInput
{
	/**
	 * Created with this section, so the helper can act on this section's own component.
	 */
	private DataInputHelper helper = new DataInputHelper (this);

	/**
	 * Test method
	 * @param args Command line arguments
	 */
	public static void main (String[] args)
	{
		DataInput panel = new DataInputJPanel ();

		// Create a text field
		String NAME = "FIELD";
		// The field's name must match the name passed to monitorField below, because the monitor
		// finds the field by that name.
		MonitoredField field = new MonitoredJTextField (NAME, 25);
		panel.addField ("Name:", field.getName(), field);
		
		// Monitor the name field
		panel.monitorField (NAME, 1, new MonitoredFieldChangeListener () {
			public void monitoredFieldChanged (MonitoredFieldEvent event) {
			}
		});

		// Construct component
		JFrame frame = new JFrame ();
		frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
		// The cast assumes the DataInput in use is a JPanel, which DataInputJPanel is here.
		frame.setContentPane ((JPanel)panel);
		frame.setSize (300, 200);
		frame.setVisible (true);
	}

	/**
	 * Fires a monitor field event
	 * @param event The monitor field event
	 */
	protected void fireMonitoredFieldEvent (MonitoredFieldEvent event) 
	{
		helper.monitoredFieldChanged (event);
	}
	/**
	 * Monitor a given field for changes
	 * @param name The name of the field
	 * @param listener The class which has been registered for field change notifications
	 */
	public void monitorField (String name, MonitoredFieldChangeListener listener)
	{
		helper.monitorField (name, listener);
	}
	/**
	 * Monitor a given field for changes
	 * @param name The name of the field
	 * @param timeBetweenChecks The time between checks
	 * @param listener The class which has been registered for field change notifications
	 */
	public void monitorField (String name, int timeBetweenChecks, MonitoredFieldChangeListener listener)
	{
		helper.monitorField (name, timeBetweenChecks, listener);
	}
	/**
	 * Adds a button group field
	 * @param caption The caption of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, ButtonGroupField field)
	{
		// Each addField overload hands the helper the caption and the field. The helper's result
		// tells whether the field was added.
		return helper.addField (caption, field);
	}
	/**
	 * Adds a combo box field
	 * @param caption The caption of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, JComboBox field)
	{
		return helper.addField (caption, field);
	}
	/**
	 * Adds a label field
	 * @param caption The caption of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, JLabel field)
	{
		return helper.addField (caption, field);
	}
	/**
	 * Adds a text area field
	 * @param caption The caption of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, JTextArea field)
	{
		return helper.addField (caption, field);
	}
	/**
	 * Adds a text field
	 * @param caption The caption of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, JTextField field)
	{
		return helper.addField (caption, field);
	}
	/**
	 * Adds a monitored field
	 * @param caption The caption of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, MonitoredField field)
	{
		return helper.addField (caption, field);
	}
	/**
	 * Adds a monitored field
	 * @param caption The caption of the field
	 * @param field The field to add
	 * @param legalValues The legal values flag
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, MonitoredField field, boolean legalValues)
	{
		return helper.addField (caption, field, legalValues);
	}
	/**
	 * Adds a sub data input object into the current class
	 * @param caption The caption
	 * @param panel The panel
	 * @return True if added successfully
	 */
	public boolean addField (String caption, DataInput panel)
	{
		return helper.addField (caption, panel);
	}
	/**
	 * Adds a button group field
	 * @param caption The caption of the field
	 * @param name The name of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, String name, ButtonGroupField field)
	{
		return helper.addField (caption, name, field);
	}
	/**
	 * Adds a combo box field
	 * @param caption The caption of the field
	 * @param name The name of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, String name, JComboBox field)
	{
		return helper.addField (caption, name, field);
	}
	/**
	 * Adds a label field
	 * @param caption The caption of the field
	 * @param name The name of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, String name, JLabel field)
	{
		return helper.addField (caption, name, field);
	}
	/**
	 * Adds a text area field
	 * @param caption The caption of the field
	 * @param name The name of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, String name, JTextArea field)
	{
		return helper.addField (caption, name, field);
	}
	/**
	 * Adds a text field
	 * @param caption The caption of the field
	 * @param name The name of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, String name, JTextField field)
	{
		return helper.addField (caption, name, field);
	}
	/**
	 * Adds a monitored field
	 * @param caption The caption of the field
	 * @param name The name of the field
	 * @param field The field to add
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, String name, MonitoredField field)
	{
		return helper.addField (caption, name, field);
	}
	/**
	 * Adds a label field
	 * @param caption The caption of the field
	 * @param name The name of the field
	 * @return True if the field was added successfully
	 */
	public boolean addField (String caption, String name)
	{
		return helper.addField (caption, name);
	}
	/**
	 * Adds sub fields
	 * @param name The name of the field
	 * @param panels The data input to add
	 * @return True if the field was added successfully
	 */
	public boolean addSubFields (String name, DataInput panels)
	{
		return helper.addSubFields (name, panels);
	}	
	/**
	 * Clear all data
	 */
	public void clear ()
	{
		helper.clear ();
	}
	/**
	 * Returns the components to be displayed in a vector
	 * @return The components to add to the data input interface
	 */
	public Vector getComponentsToDisplay ()
	{
		return helper.getComponentsToDisplay ();
	}
	/**
	 * Returns the value of a field
	 * @param name The name of the field
	 * @param izzat Passed on to the helper
	 * @return The set code of the field or null if not set
	 */
	public String getValue (String name, String izzat)
	{
		return helper.getValue (name, izzat);
	}
	/**
	 * Returns the value of a field
	 * @param name The name of the field (as given by the component.getName() value)
	 * @return The set code of the field or null if not set
	 */
	public String getValue (String name)
	{
		return helper.getValue (name);
	}
	/**
	 * Returns a map of field value objects
	 * @return The map of fields - with the name of the field as the key
	 */
	public Map getValues ()
	{
		return helper.getValues ();
	}
	/**
	 * Return a filtered collection of values and their keys
	 * @param remOriginalValues Remove the original values
	 * @return The filtered set of values
	 */
	public Map getValues (boolean remOriginalValues)
	{
		return helper.getValues (remOriginalValues);
	}
	/**
	 * Removes a given field
	 * @param name The name of the field
	 * @return True if the field was removed successfully
	 */
	public boolean removeField (String name)
	{
		return helper.removeField (name);
	}
	/**
	 * Sets the value of a field
	 * @param name The name of the field (as given by the component.getName() value)
	 * @param value The value of the field
	 * @param fire True if a value change should be fired, else false
	 */
	public void setValue (String name, String value, boolean fire)
	{
		helper.setValue (name, value, fire);
	}
	/**
	 * Sets the value of a field
	 * @param name The name of the field (as given by the component.getName() value)
	 * @param value The value of the field
	 */
	public void setValue (String name, String value)
	{
		helper.setValue (name, value);
	}
	/**
	 * Sets a collection of values
	 * @param values The values to set, indexed by the field name
	 * @param ignoreMonitors True if monitors should be ignored
	 */
	public void setValues (Map values, boolean ignoreMonitors)
	{
		helper.setValues (values, ignoreMonitors);
	}
	/**
	 * Sets a collection of values
	 * @param values The values to set, indexed by the field name
	 */
	public void setValues (Map values)
	{
		helper.setValues (values);
	}
}
