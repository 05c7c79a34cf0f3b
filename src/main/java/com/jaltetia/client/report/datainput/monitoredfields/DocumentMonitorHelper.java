package com.jaltetia.client.report.datainput.monitoredfields;

import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * This class can be used as a helper to report events on document changes.
 */
public class DocumentMonitorHelper implements DocumentListener {

  /**
   * Created lazily on the first add, so it may be null until then.
   */
  private Vector monitors;

  private JTextComponent source;

  private Document doc;

  private String fieldName;

  private MonitoredFieldEvent e;

  /**
   * Tracks whether the text was empty at the last check. It is the baseline used to detect EMPTIED
   * or FILLED transitions.
   */
  private boolean emptyFlag = false;

  /**
   * Create a DocumentMonitorHelper object.
   * 
   * @param newFieldName the name of the field this monitor is 'helping' monitor
   * @param jTextComponent the JTextComponent containing the document to
   *        monitor.
   */
  public DocumentMonitorHelper(String newFieldName, JTextComponent jTextComponent) {
    this.fieldName = newFieldName;
    setMonitoredComponent(jTextComponent);
  }

  /**
   * Add a MonitoredFieldChangeListener.
   * 
   * @param newListener the MonitoredFieldChangeListener to add
   */
  public void addMonitoredFieldChangeListener(MonitoredFieldChangeListener newListener) {
    if (null == monitors) {
      monitors = new Vector();
    }
    if (!monitors.contains(newListener)) {
      monitors.add(newListener);
    }
  }

  /**
   * Remove the passed MonitoredFieldChangeListener.
   * 
   * @param listener the MonitoredFieldChangeListener to remove
   */
  public void removeMonitoredFieldChangeListener(MonitoredFieldChangeListener listener) {
    if (null != monitors) {
      monitors.remove(listener);
    }
  }

  /**
   * Get the registered MonitoredFieldChangeListeners
   * 
   * @return a MonitoredFieldChangeListener [], possibly empty, never null.
   */
  public MonitoredFieldChangeListener[] getMonitoredFieldChangeListeners() {
    // monitors is only created in addMonitoredFieldChangeListener, so it may still be null here.
    if (null == monitors) {
      return new MonitoredFieldChangeListener[0];
    }
    MonitoredFieldChangeListener[] result = new MonitoredFieldChangeListener[monitors.size()];
    return (MonitoredFieldChangeListener[]) monitors.toArray(result);
  }

  /**
   * Set the JTextComponent whose document is to be monitored.
   * 
   * @param jTextComponent the JTextComponent containing the Document
   */
  public void setMonitoredComponent(JTextComponent jTextComponent) {
    // Detaches from the previous document first, so the helper never listens to two documents at
    // once.
    if (null != doc) {
      doc.removeDocumentListener(this);
    }
    this.source = jTextComponent;
    if (null != this.source) {
      doc = source.getDocument();
      doc.addDocumentListener(this);
      // Resets the baseline to the new text, so switching documents itself produces no EMPTIED or
      // FILLED event.
      emptyFlag = "".equals(source.getText());
    }
  }

  /**
   * Get the potential state change.
   * 
   * @return the potential state change based on the current and former states
   */
  private int getStateChange() {
    // Only the change between "" and non-empty is reported. For example, "a" changing to "ab"
    // gives NO_CHANGE, while "a" changing to "" gives EMPTIED and updates emptyFlag.
    boolean empty = "".equals(source.getText());
    if (empty != this.emptyFlag) {
      emptyFlag = empty;
      return empty ? MonitoredFieldEvent.EMPTIED : MonitoredFieldEvent.FILLED;
    }
    return MonitoredFieldEvent.NO_CHANGE;
  }

  /**
   * Called when text is inserted into the monitored document.
   * 
   * @param evt the DocumentEvent received
   */
  public void insertUpdate(DocumentEvent evt) {
    // The event object is shared across all three callbacks. Its fields are overwritten on each
    // notification.
    if (null == e) {
      e = new MonitoredFieldEvent(source);
    }
    e.setSource(source);
    e.setFieldName(fieldName);
    // Calling getStateChange updates emptyFlag, so each transition is reported exactly once.
    e.setStateChange(getStateChange());
    fireMonitoredFieldChangeEvent(e);
  }

  /**
   * Called when text is removed from the monitored document.
   * 
   * @param evt the DocumentEvent received
   */
  public void removeUpdate(DocumentEvent evt) {
    if (null == e) {
      e = new MonitoredFieldEvent(source);
    }
    e.setSource(source);
    e.setFieldName(fieldName);
    e.setStateChange(getStateChange());
    fireMonitoredFieldChangeEvent(e);
  }

  /**
   * Called when attributes of the monitored document change.
   * 
   * @param evt the DocumentEvent received
   */
  public void changedUpdate(DocumentEvent evt) {
    if (null == e) {
      e = new MonitoredFieldEvent(source);
    }
    e.setSource(source);
    e.setFieldName(fieldName);
    e.setStateChange(getStateChange());
    fireMonitoredFieldChangeEvent(e);
  }

  /**
   * Forward the passed event to all registered monitors.
   * 
   * @param evt the MonitoredFieldEvent that was passed to <i>this</i> object
   */
  private void fireMonitoredFieldChangeEvent(MonitoredFieldEvent evt) {
    // This guard lets document edits made before any listener is added pass silently.
    if (null == monitors) {
      return;
    }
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
