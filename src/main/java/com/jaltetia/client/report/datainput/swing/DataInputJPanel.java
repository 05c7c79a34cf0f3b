/*
 * Implements DataInput for a Swing panel by forwarding every call, unchanged, to one
 * DataInputHelper bound to this panel, so subclasses only lay out components and register them
 * with addField. Return values, flags and maps pass straight through, so the handling of names,
 * qualifiers and monitoring is whatever the helper does.
 */
package com.jaltetia.client.report.datainput.swing;

import com.jaltetia.client.report.datainput.DataInput;
import com.jaltetia.client.report.datainput.DataInputHelper;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredField;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldChangeListener;
import com.jaltetia.client.report.datainput.monitoredfields.MonitoredFieldEvent;

import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * This is intended to be a base class for an implementation of DataInput using
 * an JPanel, that makes the task of implementing this interface as easy as
 * possible. All DataInput methods are delegated to a DataInputHelper.
 */
public class DataInputJPanel extends JPanel implements DataInput {

  /**
   * Created in the field initializer, which runs before any subclass constructor body, so
   * subclasses can register fields from their own constructors.
   */
  private DataInputHelper helper = new DataInputHelper(this);

  /**
   * Fire a MonitoredFieldEvent.
   * 
   * @param evt the event to pass on to the monitors.
   */
  protected void fireMonitoredFieldEvent(MonitoredFieldEvent evt) {
    // Lets a subclass report a change it detects itself, by handing the event to the helper's
    // monitoredFieldChanged.
    helper.monitoredFieldChanged(evt);
  }

  public void monitorField(String fieldName, MonitoredFieldChangeListener listener) {
    helper.monitorField(fieldName, listener);
  }

  /**
   * Takes an interest code alongside the field name; MonitoredFieldEvent defines INTEREST_ALL (0)
   * and INTEREST_EMPTY (1).
   */
  public void monitorField(String fieldName, int interest, MonitoredFieldChangeListener listener) {
    helper.monitorField(fieldName, interest, listener);
  }

  public boolean addField(String fieldName, ButtonGroupField field) {
    return helper.addField(fieldName, field);
  }

  public boolean addField(String fieldName, JComboBox field) {
    return helper.addField(fieldName, field);
  }

  public boolean addField(String fieldName, JLabel field) {
    return helper.addField(fieldName, field);
  }

  public boolean addField(String fieldName, JTextArea field) {
    return helper.addField(fieldName, field);
  }

  /**
   * A MonitoredJTextField is both a JTextField and a MonitoredField, so passing one with that
   * static type matches this overload and the next equally and fails to compile; cast it to the
   * overload wanted. MonitoredJTextArea has the same clash with the JTextArea version.
   */
  public boolean addField(String fieldName, JTextField field) {
    return helper.addField(fieldName, field);
  }

  public boolean addField(String fieldName, MonitoredField field) {
    return helper.addField(fieldName, field);
  }

  public boolean addField(String fieldName, MonitoredField field, boolean flag) {
    return helper.addField(fieldName, field, flag);
  }

  public boolean addField(String fieldName, DataInput input) {
    return helper.addField(fieldName, input);
  }

  public boolean addField(String fieldName, String qualifier, ButtonGroupField field) {
    return helper.addField(fieldName, qualifier, field);
  }

  public boolean addField(String fieldName, String qualifier, JComboBox field) {
    return helper.addField(fieldName, qualifier, field);
  }

  public boolean addField(String fieldName, String qualifier, JLabel field) {
    return helper.addField(fieldName, qualifier, field);
  }

  public boolean addField(String fieldName, String qualifier, JTextArea field) {
    return helper.addField(fieldName, qualifier, field);
  }

  /**
   * The qualifier overloads have the same JTextField/MonitoredField and JTextArea/MonitoredField
   * ambiguity as the two-argument ones.
   */
  public boolean addField(String fieldName, String qualifier, JTextField field) {
    return helper.addField(fieldName, qualifier, field);
  }

  public boolean addField(String fieldName, String qualifier, MonitoredField field) {
    return helper.addField(fieldName, qualifier, field);
  }

  /**
   * This form takes two Strings; a call with a literal null second argument matches many addField
   * overloads equally and will not compile.
   */
  public boolean addField(String fieldName, String qualifier) {
    return helper.addField(fieldName, qualifier);
  }

  public boolean addSubFields(String fieldName, DataInput input) {
    return helper.addSubFields(fieldName, input);
  }

  public void clear() {
    helper.clear();
  }

  public Vector getComponentsToDisplay() {
    // Returns whatever Vector the helper returns; no copy is made here.
    return helper.getComponentsToDisplay();
  }

  public String getValue(String fieldName, String qualifier) {
    return helper.getValue(fieldName, qualifier);
  }

  public String getValue(String fieldName) {
    return helper.getValue(fieldName);
  }

  public Map getValues() {
    return helper.getValues();
  }

  public Map getValues(boolean flag) {
    return helper.getValues(flag);
  }

  public boolean removeField(String fieldName) {
    return helper.removeField(fieldName);
  }

  public void setValue(String fieldName, String value, boolean flag) {
    helper.setValue(fieldName, value, flag);
  }

  public void setValue(String fieldName, String value) {
    helper.setValue(fieldName, value);
  }

  public void setValues(Map values, boolean flag) {
    helper.setValues(values, flag);
  }

  public void setValues(Map values) {
    helper.setValues(values);
  }
}
