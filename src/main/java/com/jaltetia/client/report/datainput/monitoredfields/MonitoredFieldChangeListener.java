package com.jaltetia.client.report.datainput.monitoredfields;

/**
 * Receives notifications of changes to monitored fields.
 */
public interface MonitoredFieldChangeListener {

  /**
   * The event passed may be a reused instance, so copy any values that are needed later.
   */
  void monitoredFieldChanged(MonitoredFieldEvent evt);
}
