package com.jaltetia.client.report.datainput.monitoredfields;

/**
 * A named field with a string value whose changes can be monitored.
 */
public interface MonitoredField {

  /**
   * Implementations in this package ignore a listener that is already registered.
   */
  void addMonitoredFieldChangeListener(MonitoredFieldChangeListener monitor);

  void removeMonitoredFieldChangeListener(MonitoredFieldChangeListener monitor);

  MonitoredFieldChangeListener[] getMonitoredFieldChangeListeners();

  /**
   * CombinedFieldMonitorHelper treats "" as the empty state.
   */
  String getValue();

  void setValue(String value);

  String getName();
}
