package com.jaltetia.client.report.datainput;

import com.jaltetia.client.report.datainput.monitoredfields.MonitoredField;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldChangeListener;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldEvent;
import com.jaltetia.client.report.datainput.swing.ButtonGroupField;

import java.awt.Container;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 *
 * <p>Title: jaltetia</p>
 * <p>Description: Class to help objects which implement data input</p>
 *
 */

public class DataInputHelper implements DataInput,MonitoredFieldChangeListener{

    /**
     * Maps each key to its field object: a Swing component, a MonitoredField, a plain String or a
     * nested DataInput. The field's type decides how values are read and written.
     */
    private Hashtable fields=new Hashtable();
    /**
     * Holds one JLabel per component field, in the order the fields were added. The label's
     * labelFor links it back to its field, which is how removal finds it.
     */
    private Vector displayOrder=new Vector();
    /**
     * When this is null, fields are only recorded and nothing is added to a container.
     */
    private Container ui;
    /**
     * Maps a field key to a two-element array: index 0 holds the listeners and index 1 holds their
     * modes. The two vectors are filled in step, so position i in one matches position i in the
     * other.
     */
    private Hashtable listeners;

    public DataInputHelper() {
        listeners=new Hashtable();
    }


    public DataInputHelper(Container oUi){
        ui=oUi;
        listeners=new Hashtable();
    }

    /**
     * Method to specify a field to be monitored (for example, to demand that the user fill in this field perhaps)
     * @param strFieldToMonitor the key of the field to monitor
     * @param oListener the listener to call once the field has been monitored
     */
    public void monitorField(String strFieldToMonitor, MonitoredFieldChangeListener oListener){
        //mode 0: notify on every change
        monitorField(strFieldToMonitor,0,oListener);
    }


    /**
     * Method to specify a field to be monitored (e.g. to demand that the user fils in this field)
     * @param strFieldToMonitor the key of the field to monitor
     * @param iListenerMode the mode of operation by which the method should enact the listener when data in the field
     * changes (0 to always notify, 1 to notify only when the empty state of the field changes)
     * @param oListener the listener to call when monitoring events occurs
     */

    public void monitorField(String strFieldToMonitor, int iListenerMode, MonitoredFieldChangeListener oListener){
        // The first registration for a key creates the pair of vectors. Later registrations append
        // to it, so the same listener added twice is notified twice.
        Vector[] vListenerTuples=(Vector[])listeners.get(strFieldToMonitor);
        if (null==vListenerTuples){
            vListenerTuples=new Vector[2];
            vListenerTuples[0]=new Vector();
            vListenerTuples[1]=new Vector();
            listeners.put(strFieldToMonitor,vListenerTuples);
        }
        Vector vListeners=vListenerTuples[0];
        Vector vModes=vListenerTuples[1];
        // Listener and mode are added together to keep the two vectors aligned by index.
        vListeners.add(oListener);
        vModes.add(new Integer(iListenerMode));
    }


    /**
     * This helper registers itself on every monitored field it adds, then passes each event on to
     * the listeners registered for that field name.
     */
    public void monitoredFieldChanged(MonitoredFieldEvent oEvent) {
        Vector[] vListenerTuples=(Vector[])listeners.get(oEvent.getFieldName());
        if (null!=vListenerTuples){
            Vector vListeners=vListenerTuples[0];
            Vector vModes=vListenerTuples[1];
            // Mode 0 always notifies. Mode 1 notifies only when the field turns empty or stops
            // being empty. Any other mode value never notifies.
            for (int i=0;i<vListeners.size();i++){
                MonitoredFieldChangeListener oListener=(MonitoredFieldChangeListener)vListeners.get(i);
                int iMode=((Integer)vModes.get(i)).intValue();
                try {

                    //mode 0 always notifies, mode 1 only when the empty state has changed
                    if (0==iMode ||
                        (oEvent.hasEmptyStateChanged() && 1==iMode)){
                        // An exception from one listener is printed and then ignored, so the rest
                        // of the listeners for the same event are still called.
                        oListener.monitoredFieldChanged(oEvent);
                    }
                }
                catch (Exception e){
                    //prevent the propagation of errors from the listeners
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add decorated as a monitored field.
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, MonitoredField oField){
        // By default the field is shown with a label.
        return addField(strKey, oField, true);
    }

    
    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add decorated as a monitored field.
     * @param bRenderLabel if true, then the key will be rendered as a label next to the ui component in any
     * hosting environment.
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, MonitoredField oField, boolean bRenderLabel){
        boolean bAdded;
        if (bRenderLabel) {
            // The label path adds the field to the UI only when the field is a JComponent, and
            // that path registers this helper as a listener itself. A successful add below
            // therefore registers a second time.
            bAdded=addField("",strKey, oField);
        }
        else{
            // The Object overload records the field without making a label or touching the UI.
            bAdded=addField(strKey, (Object) oField);
        }
        if (bAdded) {
            oField.addMonitoredFieldChangeListener(this);
        return true;
        }
        return false;
    }


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, JTextField oField){
        // These single-key overloads give the label empty text.
        return addField("",strKey, oField);
    }



    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, JLabel oField){
        return addField("",strKey, oField);
    }



    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, JTextArea oField){
        return addField("",strKey, oField);
    }



    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, ButtonGroupField oField){
        return addField("",strKey, oField);
    }


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, JComboBox oField){
        return addField("",strKey, oField);
    }


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param strField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, String strField){
        // A String field stores its value directly in the map. A later set replaces the map entry
        // itself.
        return addField(strKey,(Object)strField);
    }



    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strKey, DataInput oField){
        // The nested DataInput is stored under one top-level key. Keys such as "key.sub" are then
        // routed into it.
        return addField(strKey,(Object)oField);
    }


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strKey the unique key with which to access the entry
     * @return true if the field was successfully added
     */
    private boolean addField(String strKey, Object oField){
        //check the field does not already exist and that it is not null
        if (null!=strKey && !fields.containsKey(strKey)){
            // Keys must be non-null and unique. A duplicate returns false and leaves the existing
            // field unchanged. The field itself may be null.
            fields.put(strKey,oField);
            return true;
        }
        return false;
    }


    /**
     * Method to add subfields to a field.  This method detects if n*subfields are going in or not or just
     * one, and rearranges accordingly.
     * @param strKey the unique key for the sibling set
     * @param oAllSubFields the data input for the sibling set
     * @return true if the field was added, otherwise false (e.g. due to an already existing key)
     */
    public boolean addSubFields(String strKey, DataInput oAllSubFields){
        // With a dotted key, the subfields are attached inside the DataInput already stored under
        // the first segment. For example, "a.b" adds "b" to the field stored as "a".
        if (hasFurtherSubLevels(strKey)) return addSubSubFields(strKey,oAllSubFields);
        else return addField(strKey,oAllSubFields);
    }


    /**
     * Method to add subfields to a field.  This method detects if n*subfields are going in or not or just
     * one, and rearranges accordingly.
     * @param strKey the unique key for the sibling set
     * @param oSubFields the data input for the sibling set
     * @return true if the field was added, otherwise false (e.g. due to an already existing key)
     */
    private boolean addSubSubFields(String strKey, DataInput oSubFields){
        // Only the first segment is resolved here. The rest of the key is passed to the nested
        // DataInput, which may split it again, so keys of any depth work step by step.
        Object oField=fields.get(getTopLevelFieldKey(strKey));
        if (null!=oField && oField instanceof DataInput){
            return ((DataInput)oField).addSubFields(getSubFieldKey(strKey),oSubFields);
        }
        return false;
    }


    /**
     * Method to determine whether sub fields have sub fields
     * @param strFieldKey the field with possibly subfields with their own subfields
     * @return true if this field has further subfields
     */
    private boolean hasFurtherSubLevels(String strFieldKey){
        // Any dot counts as a further level, including a trailing one such as "a.".
        return strFieldKey.indexOf('.')>=0;
    }


    /**
     * Method to get the top level field key for a field and disgard the subfield keys
     * @param strCompleteFieldKey the complete field specifier in dotted format (e.g. key.subkey.subsubkey)
     * @return the top level prefix (e.g. "key" above)
     */
    private String getTopLevelFieldKey(String strCompleteFieldKey){
        // The key is cut at the first dot: "a.b.c" gives "a". A key without a dot is returned
        // unchanged.
        int iSeparatorIndex=strCompleteFieldKey.indexOf('.');
        if (0<=iSeparatorIndex) return strCompleteFieldKey.substring(0,iSeparatorIndex);
        return strCompleteFieldKey;
    }


    /**
     * Method to get the field specifier with the top level field removed, e.g. key0.subkey.subsubkey -> subkey.subsubkey
     * @param strCompleteKey the complete key string (e.g. key.subkey.subsubkey)
     * @return the key with the top level prefix removed (e.g. "key" above)
     */
    private String getSubFieldKey(String strCompleteKey){
        // The key is cut after the first dot: "a.b.c" gives "b.c" and "a." gives "". A key without
        // a dot is returned as it is, not as "".
        int iSeparatorIndex=strCompleteKey.indexOf('.');
        if (0<=iSeparatorIndex){
            iSeparatorIndex++;
            if (iSeparatorIndex>=strCompleteKey.length()) return "";
            return strCompleteKey.substring(iSeparatorIndex);
        }
        return strCompleteKey;
    }




    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to monitor add
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, MonitoredField oField){
        // A MonitoredField that is not a JComponent gets no label, does not appear in the UI, and
        // is not registered with this helper as a listener here.
        if (oField instanceof JComponent){
            if (addField(strLabel, strKey, (JComponent)oField)){
                oField.addMonitoredFieldChangeListener(this);
                return true;
            }
            return false;
        }
        else{
            return addField(strKey,(Object)oField);
        }
    }


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, JTextField oField){
        return addField(strLabel, strKey, (JComponent)oField);
    }



    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, JLabel oField){
        // After the shared add, the JLabel's own labelFor is set to null. Otherwise it could be
        // mistaken for a display label when the label of another field is looked up.
        if (addField(strLabel, strKey, (JComponent)oField)){
            oField.setLabelFor(null);
            return true;
        }
        return false;
    }


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, JTextArea oField){
        return addField(strLabel, strKey, (JComponent)oField);
    }



    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, ButtonGroupField oField){
        return addField(strLabel, strKey, (JComponent)oField);
    }


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    public boolean addField(String strLabel, String strKey, JComboBox oField){
        return addField(strLabel, strKey, (JComponent)oField);
    }


    /**
     * Method to add an entry to the data input assuming it does not already exist.  The corresponding field name
     * will be the same as the key
     * @param strLabel the human readable label for the field
     * @param strKey the unique key with which to access the entry
     * @param oField the field to add
     * @return true if the field was successfully added
     */
    private boolean addField(String strLabel, String strKey, JComponent oField){
        // The label, name and UI steps run only when the key is new, so a failed add leaves the UI
        // and displayOrder unchanged.
        if (addField(strKey,(Object)oField)){
            //prepare the display label
            JLabel oLabel=new JLabel(strLabel);
            // removeFieldFromUi depends on this link to find the label again.
            oLabel.setLabelFor(oField);
            displayOrder.add(oLabel);

            //set the component name to the key
            oField.setName(strKey);

            //render if we have a target UI
            if (null!=ui){
                // Each label is added just before its field, so the container receives label and
                // field pairs in the order they were added.
                ui.add(oLabel);
                ui.add(oField);
            }
            return true;
        }
        return false;
    }


    /**
     * Method to remove a field from the data input object.
     * @param strKey the unique key for the field/value pair
     * @return true if the field was successfully removed, otherwise false
     */
    public boolean removeField(String strKey){
        //check to see if the field exists
        Object oField=fields.get(strKey);
        // A key whose field is null is reported as not found, even though the key is present in
        // the map.
        if (null!=oField){
           // The UI is cleared before the map entry is removed, while the field object is still
           // available.
           removeFieldFromUi(oField);
           fields.remove(strKey);
           return true;
       }
       return false;
    }


    /**
     * Method to remove a field from the UI if there is one, together with its associated label
     * @param oField the field to remove
     */
    private void removeFieldFromUi(Object oField){
        if (oField instanceof JComponent){
            JComponent oComponent=(JComponent)oField;
            int iLabelIndex=getLabelIndexForField(oComponent);
            // A field added without a label was never placed in the UI.
            if (iLabelIndex<0) return;
            // The label is removed by its position in displayOrder, which getLabelIndexForField
            // finds through the labelFor link.
            JLabel oLabel=(JLabel)displayOrder.remove(iLabelIndex);
            if (null!=ui){
                ui.remove(oLabel);
                ui.remove(oComponent);
            }
        }
    }


    /**
     * Method to find the position of the display label attached to a field
     * @param oField the field whose label is wanted
     * @return the index of the label in the display order, or -1 if there is none
     */
    private int getLabelIndexForField(JComponent oField){
        int i=0;
        Iterator iter=displayOrder.iterator();
        while (iter.hasNext()){
            JLabel oLabel=(JLabel)iter.next();
            // Matches by identity, not by equals.
            if (oLabel.getLabelFor()==oField) return i;
            i++;
        }
        return -1;
    }


    /**
     * Method to set multiple values for a field
     * @param mKeyedValues the values keyed the field id
     */
    public void setValues(Map mKeyedValues){
        setValues(mKeyedValues,false);
    }


    /**
     * Method to set multiple values for a field
     * @param mKeyedValues the values keyed the field id
     * @param bAddIfAbsent true to create the key/field-value pais if they do not exist.  If false, then the
     * method will be a no-op
     */
    public void setValues(Map mKeyedValues, boolean bAddIfAbsent){
        // Each value is turned into text with toString before it is stored.
        Set mKeys=mKeyedValues.keySet();
        Iterator iter=mKeys.iterator();
        while (iter.hasNext()){
            String strKey=(String)iter.next();
            setValue(strKey,mKeyedValues.get(strKey).toString(),bAddIfAbsent);
        }
    }


    /**
     * Method to set a value of a field
     * @param strKey the key of the field to be set
     * @param strValue the value
     */
    public void setValue(String strKey, String strValue){
        setValue(strKey,strValue,false);
    }


    /**
     * Method to set a value of a field
     * @param strKey the unique key for the field/value pair
     * @param strValue the value
     * @param bAddIfAbsent true to create the field if it does not exist.  If this is false and the field does not exist,
     * then the method will do nothing more
     */
    public void setValue(String strKey, String strValue, boolean bAddIfAbsent){
        //check to see if the field exists
        Object oField=fields.get(getTopLevelFieldKey(strKey));
        // A missing field is looked up by its top-level key only. With bAddIfAbsent set, a String
        // placeholder is used, so the value is stored as a plain String under the full key.
        if (null==oField){
            // An empty key is never created.
            if ("".equals(strKey)) return;
            if (bAddIfAbsent) oField="";
            else return;
        }
        setFieldValue(strKey,oField,strValue);
    }


    /**
     * Method to actually set the field value once it has been found
     * @param strKey the complete field key
     * @param strValue the new value
     * @param oField the associated field
     */
    private void setFieldValue(String strKey, Object oField, String strValue){
        // An empty key is ignored. This is how the walk down a nested key such as "a." stops.
        if (!"".equals(strKey)){
            if (oField instanceof MonitoredField){
                ((MonitoredField)oField).setValue(strValue);
            }
            else if (oField instanceof String){
                // The full key is used here, so a dotted key that reaches a String field is stored
                // as a separate flat entry.
                fields.put(strKey,strValue);
            }
            else if (oField instanceof JTextComponent){
                ((JTextComponent)oField).setText(strValue);
            }
            else if (oField instanceof JLabel){
                ((JLabel)oField).setText(strValue);
            }
            else if (oField instanceof ButtonGroupField){
                ((ButtonGroupField)oField).setValue(strValue);
            }
            else if (oField instanceof JComboBox){
                ((JComboBox)oField).setSelectedItem(strValue);
            }
            else if (oField instanceof DataInput){
                ((DataInput)oField).setValue(getSubFieldKey(strKey),strValue);
            }
        }

    }


    /**
     * Method to get the value of a field
     * @param strKey the unique key for the field/value pair
     * @return the value, or null if the field does not exist
     */
    public String getValue(String strKey){
        //check to see if the field exists
        Object oField=fields.get(getTopLevelFieldKey(strKey));
        // An empty key goes on even when no field exists. Only non-empty keys return null here.
        if (null==oField){
            if (!"".equals(strKey)) return null;
        }
        return getFieldValue(strKey,oField);
    }


    /**
     * Method to get the value of a field value once this field has been retrieved
     * @param strKey the complete field key
     * @param oField the field containing the value to be return
     * @return the value, or null if the field does not exist
     */
    private String getFieldValue(String strKey, Object oField){
        // An empty key asks for the object itself as text, so a nested DataInput returns its own
        // toString.
        if ("".equals(strKey)) return oField.toString();
        else{
            // A nested DataInput is searched only when the key has a dot. A plain key falls
            // through to toString on the DataInput.
            if (hasFurtherSubLevels(strKey) && oField instanceof DataInput){
                return ((DataInput)oField).getValue(getSubFieldKey(strKey));
            }
            else if (oField instanceof MonitoredField){
                return ((MonitoredField)oField).getValue();
            }
            else if (oField instanceof String){
                return (String)oField;
            }
            else if (oField instanceof JTextComponent){
                return ((JTextComponent)oField).getText();
            }
            else if (oField instanceof JLabel){
                return ((JLabel)oField).getText();
            }
            else if (oField instanceof ButtonGroupField){
                return ((ButtonGroupField)oField).getValue();
            }
            else if (oField instanceof JComboBox){
                Object oValue=((JComboBox)oField).getSelectedItem();
                // When nothing is selected in a combo box, "" is returned rather than null.
                return(null!=oValue?oValue.toString():"");
            }
            else{
                return oField.toString();
            }
        }
    }


    /**
     * Method to get the value associated with  a certain key
     * @param strKey the unique key for the value
     * @param strDefaultReturnValue the default return value if the key has no associated value
     * @return the value or the default return value if there is none
     */
    public String getValue(String strKey, String strDefaultReturnValue){
        // The default is used only when the result is null, so an empty value is returned as it
        // is.
        String strValue=getValue(strKey);
        if (null==strValue) strValue=strDefaultReturnValue;
        return strValue;
    }


    /**
     * Method to get the associated map of key-values
     * @return the map of key-values
     */
    public Map getValues(){
        return getValues(false);
    }


    /**
     * Method to get the associated map of key-values
     * @param bFlatStructure if true, the method will call getValues on
     * sub parts which are themselves data input objects and add their
     * values with their own keys.  If false, the keys of such sub fields
     * will be prefixed with the top level key (e.g. key.subkey).
     * @return the map of key-values
     */
    public Map getValues(boolean bFlatStructure){
        // Null fields are left out. A nested DataInput adds its entries to the result rather than
        // one value for its key.
        Hashtable htValues=new Hashtable();
        Set mKeys=fields.keySet();
        Iterator iter=mKeys.iterator();
        while (iter.hasNext()){
            String strKey=(String)iter.next();
            Object oField=fields.get(strKey);
            if (null!=oField){
                if (oField instanceof DataInput){
                    Map mGrouped;
                    // In flat mode the nested keys are added without a prefix, so they can
                    // overwrite top-level entries that have the same name.
                    if (bFlatStructure) mGrouped=((DataInput)oField).getValues(bFlatStructure);
                    else mGrouped=addTopLevelKeyToSubFields(strKey,(DataInput)oField);
                    htValues.putAll(mGrouped);
                }
                else{
                    String strValue=getFieldValue(strKey, oField);
                    htValues.put(strKey,strValue);
                }
            }
        }
        return htValues;
    }


    /**
     * Method to put the sub fields into a grouped set with keys prefixed with the top level field
     * @param strTopLevelKey the top level field key
     * @param oSubFields the data input object
     * @return the prefixed map of keys (e.g. key.subkey)
     */
    private Map addTopLevelKeyToSubFields(String strTopLevelKey, DataInput oSubFields){
        // Values from the nested DataInput are cast to String, so every value it returns must be a
        // String.
        Hashtable htFields=new Hashtable(oSubFields.getValues());
        Hashtable htValues=new Hashtable();
        Set mKeys=htFields.keySet();
        Iterator iter=mKeys.iterator();
        while (iter.hasNext()){
            String strKey=(String)iter.next();
            String strValue=(String)htFields.get(strKey);
            // For example, top key "a" with nested key "b" gives "a.b".
            String strGroupedKey=new StringBuffer().append(strTopLevelKey).append(".").append(strKey).toString();
            htValues.put(strGroupedKey,strValue);
        }
        return htValues;
    }


    /**
     * Method to discard any value stored
     */
   public void clear(){
        // Each field is set to "" through setValue, so component fields are blanked but the keys
        // stay. Nested DataInputs receive an empty subkey, which setFieldValue ignores.
        Set mKeys=fields.keySet();
        Iterator iter=mKeys.iterator();
        while (iter.hasNext()){
            String strKey=(String)iter.next();
            setValue(strKey,"");
        }
    }


    /**
     * Method to get a reference to the linked container
     * @return the link to the container
     */
    public Container getLinkedContainer(){
        return ui;
    }

    /**
     * Changing the container moves nothing. Fields that were already added stay in the previous
     * container.
     */
    public void setLinkedContainer(Container oContainer){
        ui=oContainer;
    }

    /**
     * Method to get the vector of labels to be displayed
     * @return the vector of labels to display
     */
    public Vector getComponentsToDisplay(){
        // This is the list this helper uses itself, not a copy, so changes made by the caller also
        // change the label lookup used for removal.
        return displayOrder;
    }
}
