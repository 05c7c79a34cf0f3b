package com.jaltetia.client.report.datainput;

import com.jaltetia.client.report.datainput.monitoredfields.MonitoredField;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldChangeListener;
import com.jaltetia.client.report.datainput.swing.ButtonGroupField;

import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * <p>Title: jaltetia</p>
 * <p>Description: Interface which defines a Java Bean which is able to receive data in which to populate (or simply
 * pass to other delegate objects)</p>
 *
 */

public interface DataInput {

    /**
     * Method to specify a field to be monitored (for example, to demand that the user fill in this field perhaps)
     * @param strFieldToMonitor the key of the field to monitor
     * @param oListener the listener to call once the field has been monitored
     */
    public void monitorField(String strFieldToMonitor, MonitoredFieldChangeListener oListener);


    /**
     * Method to specify a field to be monitored (e.g. to demand that the user fils in this field)
     * @param strFieldToMonitor the key of the field to monitor
     * @param iListenerMode the mode of operation by which the method should enact the listener when data in the field
     * changes (0 to always notify, 1 to notify only when the empty state of the field changes)
     * @param oListener the listener to call when monitoring events occurs
     */
    public void monitorField(String strFieldToMonitor, int iListenerMode, MonitoredFieldChangeListener oListener);

    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add decorated as a monitored field.
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, MonitoredField oField);

    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add decorated as a monitored field.
     * @param bRenderForUi if true, then the key will be rendered as a label next to the ui component in any
     * hosting environment.
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, MonitoredField oField, boolean bRenderForUi);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oSubFields the field to add as a monitored sub field
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, DataInput oSubFields);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, JTextField oField);

    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, JLabel oField);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, JTextArea oField);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, ButtonGroupField oField);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, JComboBox oField);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param strField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, String strField);


    /**
     * Method to add subfields to a field.  This method detects if n*subfields are going in or not or just
     * one, and rearranges accordingly.
     * @param strKey the unique key for the sibling set
     * @param oSubFields the data input for the sibling set
     * @return true if the field was added, otherwise false (e.g. due to an already existing key)
     */
    public boolean addSubFields(String strKey, DataInput oSubFields);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add decorated as a monitored field.
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, MonitoredField oField);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, JTextField oField);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, JLabel oField);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, JTextArea oField);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, ButtonGroupField oField);


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, JComboBox oField);



    /**
     * Method to remove a field from the data input object.
     * @param strKey the unique key for the field/value pair
     * @return true if the field was successfully removed, otherwise false
     */
    public boolean removeField(String strKey);


    /**
     * Method to set a value for a field
     * @param strKey the unique key for the field/value pair
     * @param strValue the value
     */
    public void setValue(String strKey, String strValue);


    /**
     * Method to set a value for a field
     * @param strKey the unique key for the field/value pair
     * @param strValue the value
     * @param bAddIfAbsent true to create the key/field-value pair if it does not exist.  If false, then the
     * method will be a no-op
     */
    public void setValue(String strKey, String strValue, boolean bAddIfAbsent);


    /**
     * Method to set multiple values for a field
     * @param mKeyedValues the values keyed the field id
     */
    public void setValues(Map mKeyedValues);


    /**
     * Method to set multiple values for a field
     * @param mKeyedValues the values keyed the field id
     * @param bAddIfAbsent true to create the key/field-value pais if they do not exist.  If false, then the
     * method will be a no-op
     */
    public void setValues(Map mKeyedValues, boolean bAddIfAbsent);


    /**
     * Method to get the value associated with  a certain key
     * @param strKey the unique key for the value
     * @return the value or null if there is none
     */
    public String getValue(String strKey);


    /**
     * Method to get the value associated with  a certain key
     * @param strKey the unique key for the value
     * @param strDefaultReturnValue the default return value if the key has no associated value
     * @return the value or the default return value if there is none
     */
    public String getValue(String strKey, String strDefaultReturnValue);


    /**
     * Method to get the associated map of key-values
     * @return the map of key-values
     */
    public Map getValues();


    /**
     * Method to get the associated map of key-values
     * @param bFlatStructure whether or not to return the key-values in complex form (i.e. with
     * map values) or in a simple key-value form (i.e. where the keys are at the top level,
     * with dotted levels (e.g. the key in failure.1.fault).  If this is set to true then such
     * sub fields will have the purely local sub-fields keys in their hash tables, e.g. the fault key
     * above will be in the failure Hashtable with the key "1"
     * @return the map of key-values
     */
    public Map getValues(boolean bFlatStructure);


    /**
     * Method to clear any values stored
     */
    public void clear();


    /**
     * Method to describe the data input
     * @return the description
     */
    public String toString();
}
