package com.jaltetia.client.report.datainput.monitoredfields;

import java.util.Vector;

/**
 * This class an be used to combine individual MonitoredFields, to create a
 * 'compound' field.
 */
public class CombinedFieldMonitorHelper implements MonitoredFieldChangeListener {

  /**
   * Registered listeners; index i pairs with the interest stored at index i of interests.
   */
  private Vector monitors;

  private String fieldName;

  private Vector fields;

  /**
   * Interest codes boxed as Integer, parallel to monitors. They are recorded but never consulted
   * when firing, so every listener receives every event.
   */
  private Vector interests;

  /**
   * A single event object is reused for every notification, so listeners must not keep a reference
   * to it past their callback.
   */
  private MonitoredFieldEvent e;

  /**
   * Create a CombinedFieldMonitorHelper object.
   * 
   * @param newFieldName the name of the combined field
   */
  public CombinedFieldMonitorHelper(String newFieldName) {
    this.fieldName = newFieldName;
  }

  /**
   * Add an individual field to the combined field.
   * 
   * @param newField the MonitoredField to add
   */
  public void addMonitoredField(MonitoredField newField) {
    // Created lazily. A helper with no fields added will throw in monitoredFieldChanged when
    // fields.contains is reached.
    if (null == fields) {
      fields = new Vector();
    }
    // Adding the same field twice neither duplicates it nor registers this helper as its listener
    // a second time.
    if (!fields.contains(newField)) {
      fields.add(newField);
      newField.addMonitoredFieldChangeListener(this);
    }
  }

  /**
   * Add a listener for any change to this field.
   * 
   * @param newListener the MonitoredFieldChangeListener to add
   */
  public void monitorField(MonitoredFieldChangeListener newListener) {
    monitorField(MonitoredFieldEvent.INTEREST_ALL, newListener);
  }

  /**
   * Add a listener for change(s) of interest to this field.
   * 
   * @param interest the type of field event the caller is interested in
   * @param newListener the MonitoredFieldChangeListener to add
   */
  public void monitorField(int interest, MonitoredFieldChangeListener newListener) {
    // Both lists are created together so that their indices stay aligned.
    if (null == monitors) {
      monitors = new Vector();
      interests = new Vector();
    }
    // A listener already present is ignored even if a different interest is passed, so its first
    // interest is the one kept.
    if (!monitors.contains(newListener)) {
      monitors.add(newListener);
      interests.add(new Integer(interest));
    }
  }

  /**
   * Implementation of the MonitoredFieldChangeListener interface method. Only
   * fires the appropriate metacomponent field event if the source of the
   * monitoredFieldChanged(MonitoredFieldEvent) method invocation was a member
   * of this compound field.
   * 
   * @param evt the MonitoredFieldEvent received
   */
  public void monitoredFieldChanged(MonitoredFieldEvent evt) {
    Object obj = evt.getSource();
    // Events from fields that were never added through addMonitoredField are dropped here.
    if (!fields.contains(obj))
      return;
    if (null == e) {
      e = new MonitoredFieldEvent(this);
    }
    // The source and field name are reset on every call because the event object is shared.
    e.setSource(this);
    e.setFieldName(fieldName);
    // getStateChange must be computed from the incoming evt before firing, since that event still
    // names the component field as its source.
    e.setStateChange(getStateChange(evt));
    fireMonitoredFieldChangeEvent(e);
  }

  /**
   * With the passed event case in hand, we return:
   * <ul>
   * <li>MonitoredFieldEvent.FILLED if and only if MonitoredFieldEvent evt
   * indicates a change to filled for the caller and all other components in this
   * combined field are empty.</li> <li>MonitoredFieldEvent.EMPTIED if and only
   * if MonitoredFieldEvent evt indicates a emptied for the caller and all other
   * components in this combined field are empty.</li>
   * <li>MonitoredFieldEvent.NO_CHANGE in all other cases.</li>
   * </ul>
   * 
   * @param evt the MonitoredFieldEvent that was passed to this class
   * @return MonitoredFieldEvent.FILLED, MonitoredFieldEvent.EMPTIED or
   *         MonitoredFieldEvent.NO_CHANGE as decribed above
   * @see MonitoredFieldEvent#FILLED FILLED
   * @see MonitoredFieldEvent#EMPTIED EMPTIED
   * @see MonitoredFieldEvent#NO_CHANGE NO_CHANGE
   */
  private int getStateChange(MonitoredFieldEvent evt) {
    // For a two-field combination, filling field A while field B is "" yields FILLED. Filling A
    // while B holds "x" yields NO_CHANGE, because the compound was already non-empty.
    if (evt.getSource() instanceof MonitoredField) {
      MonitoredField mf = (MonitoredField) evt.getSource();
      int stateChange = evt.getStateChange();
      boolean empty = areAllOthersEmpty(mf);
      if (MonitoredFieldEvent.EMPTIED == stateChange && empty) {
        return MonitoredFieldEvent.EMPTIED;
      }
      if (MonitoredFieldEvent.FILLED == stateChange && empty) {
        return MonitoredFieldEvent.FILLED;
      }
    }
    return MonitoredFieldEvent.NO_CHANGE;
  }

  /**
   * Return true if the value returned by getValue() for all MonitoredFields ib
   * this combined field , save that passed to us, are equal to the empty string.
   * 
   * @param mf the field to leave out of the check
   * @return whether all other fields return "" from getValue()
   */
  private boolean areAllOthersEmpty(MonitoredField mf) {
    for (int i = 0; i < fields.size(); i++) {
      MonitoredField testField = (MonitoredField) fields.get(i);
      // Comparison is by identity, so the field that raised the event is skipped. A null value
      // counts as non-empty.
      if (mf != testField && !"".equals(testField.getValue())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Forward the passed event to all registered monitors.
   * 
   * @param evt the MonitoredFieldEvent that was passed to <i>this</i> object
   */
  private void fireMonitoredFieldChangeEvent(MonitoredFieldEvent evt) {
    // This throws if no listener was ever registered, because monitors is still null. A listener
    // that throws is logged and the remaining listeners are still notified.
    for (int i = 0; i < monitors.size(); i++) {
      MonitoredFieldChangeListener mfcl = (MonitoredFieldChangeListener) monitors.get(i);
      try {
        mfcl.monitoredFieldChanged(evt);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
