package com.jaltetia.client.report.datainput.monitoredfields;

/**
 * Describes a change to a monitored field, including whether it became empty
 * or filled.
 */
public class MonitoredFieldEvent {

  /**
   * INTEREST_ALL and NO_CHANGE share the value 0 but belong to different codes.
   */
  public static final int INTEREST_ALL = 0;

  public static final int INTEREST_EMPTY = 1;

  /**
   * State-change codes as returned by getStateChange(). NO_CHANGE is also the default.
   */
  public static final int NO_CHANGE = 0;

  public static final int EMPTIED = 1;

  public static final int FILLED = 2;

  private String fieldName;

  /**
   * The source is mutable, because the monitor helpers reuse a single event object and re-point
   * its source.
   */
  private Object source;

  private int stateChange = NO_CHANGE;

  public MonitoredFieldEvent(Object source) {
    this.source = source;
  }

  public Object getSource() {
    return source;
  }

  public void setSource(Object source) {
    this.source = source;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public int getStateChange() {
    return stateChange;
  }

  public void setStateChange(int stateChange) {
    this.stateChange = stateChange;
  }

  /**
   * Whether the field changed between empty and filled.
   * 
   * @return true if the state change is EMPTIED or FILLED
   */
  public boolean hasEmptyStateChanged() {
    return (EMPTIED == stateChange || FILLED == stateChange) ? true : false;
  }

  /**
   * Formats as name - code - source, with the code printed as a raw number, for example "city - 2
   * - ...".
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(fieldName);
    sb.append(" - ");
    sb.append(stateChange);
    sb.append(" - ");
    sb.append(source);
    return sb.toString();
  }
}
