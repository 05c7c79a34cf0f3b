/*
 * Wraps a Swing text area so it can act as a MonitoredField. Each constructor attaches a
 * DocumentMonitorHelper to the component's current document, so document edits reach registered
 * listeners as MonitoredFieldEvents carrying this field's name. Listener calls are delegated to
 * that helper, and the value is simply the text, so an empty area yields "", which is what
 * CombinedFieldMonitorHelper tests for.
 */
package com.jaltetia.client.report.datainput.monitoredfields;

import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * A JTextArea whose document changes are reported as MonitoredFieldEvents.
 */
public class MonitoredJTextArea extends JTextArea implements MonitoredField {

  private DocumentMonitorHelper monitor;

  public MonitoredJTextArea(String fieldName) {
    // The helper is built after super() has installed the document, so it records whether the
    // starting text is empty, and the first edit is judged against that instead of being reported
    // on its own.
    this.monitor = new DocumentMonitorHelper(fieldName, this);
    // Component's getName() then returns fieldName, which satisfies MonitoredField.getName().
    setName(fieldName);
  }

  public MonitoredJTextArea(String fieldName, Document doc, String text, int rows, int columns) {
    super(doc, text, rows, columns);
    this.monitor = new DocumentMonitorHelper(fieldName, this);
    setName(fieldName);
  }

  public MonitoredJTextArea(String fieldName, Document doc) {
    super(doc);
    this.monitor = new DocumentMonitorHelper(fieldName, this);
    setName(fieldName);
  }

  public MonitoredJTextArea(String fieldName, int rows, int columns) {
    super(rows, columns);
    this.monitor = new DocumentMonitorHelper(fieldName, this);
    setName(fieldName);
  }

  public MonitoredJTextArea(String fieldName, String text, int rows, int columns) {
    super(text, rows, columns);
    this.monitor = new DocumentMonitorHelper(fieldName, this);
    setName(fieldName);
  }

  public MonitoredJTextArea(String fieldName, String text) {
    super(text);
    this.monitor = new DocumentMonitorHelper(fieldName, this);
    setName(fieldName);
  }

  /**
   * Replaces the document and moves the monitoring to the new one. The monitor
   * is still null while the superclass constructor runs.
   * 
   * @param document the new Document
   */
  public void setDocument(Document document) {
    super.setDocument(document);
    if (null != monitor) {
      // Detaches the helper from the old document, listens to the new one and re-reads emptiness,
      // so the next edit is compared with the new document's text.
      monitor.setMonitoredComponent(this);
    }
  }

  public void addMonitoredFieldChangeListener(MonitoredFieldChangeListener monitor) {
    this.monitor.addMonitoredFieldChangeListener(monitor);
  }

  public void removeMonitoredFieldChangeListener(MonitoredFieldChangeListener monitor) {
    this.monitor.removeMonitoredFieldChangeListener(monitor);
  }

  public MonitoredFieldChangeListener[] getMonitoredFieldChangeListeners() {
    return this.monitor.getMonitoredFieldChangeListeners();
  }

  public String getValue() {
    return this.getText();
  }

  public void setValue(String value) {
    this.setText(value);
  }
}
