/*
 * Follows the same pattern as the text area field, for a single-line Swing text field. Each
 * constructor hooks a DocumentMonitorHelper onto the installed document, and listener registration
 * is delegated to it. getValue and setValue map to the component text, so edits reach listeners as
 * named MonitoredFieldEvents.
 */
package com.jaltetia.client.report.datainput.monitoredfields;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A JTextField whose document changes are reported as MonitoredFieldEvents.
 */
public class MonitoredJTextField extends JTextField implements MonitoredField {

  private DocumentMonitorHelper monitor;

  public MonitoredJTextField(String fieldName) {
    // Set up after the superclass constructor, so the helper sees the final document and its
    // starting text.
    this.monitor = new DocumentMonitorHelper(fieldName, this);
    setName(fieldName);
  }

  public MonitoredJTextField(String fieldName, Document doc, String text, int columns) {
    super(doc, text, columns);
    this.monitor = new DocumentMonitorHelper(fieldName, this);
    setName(fieldName);
  }

  public MonitoredJTextField(String fieldName, int columns) {
    super(columns);
    this.monitor = new DocumentMonitorHelper(fieldName, this);
    setName(fieldName);
  }

  public MonitoredJTextField(String fieldName, String text, int columns) {
    super(text, columns);
    this.monitor = new DocumentMonitorHelper(fieldName, this);
    setName(fieldName);
  }

  public MonitoredJTextField(String fieldName, String text) {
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
      // Moves the helper's DocumentListener to the new document and resets its empty flag from the
      // current text.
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
    // setText changes the document, so listeners are notified through the helper's insertUpdate
    // and removeUpdate, just as for typed input.
    this.setText(value);
  }
}
