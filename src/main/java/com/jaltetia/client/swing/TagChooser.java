/*
 * Editable combo box for choosing a DICOM tag, either by typing or from a preset list of names,
 * wrapped in a component that is itself an ItemSelectable. Every edit, key or selection calls
 * updateDisplay, which turns the text red when DicomDict does not recognise it. Item and document
 * changes also fire an ItemEvent to listeners registered on this component. These listeners are
 * kept in JComponent's listenerList under the ItemListener class, which is looked up by name and
 * cached in itemListenerClass.
 */
package com.jaltetia.client.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ncase.util.DicomDict;

public class TagChooser extends JComponent 
implements ActionListener, KeyListener, ItemListener, DocumentListener, ItemSelectable {
  private JComboBox tag;
  private Vector listeners;
  private String[] presetTags = new String[] { 
    "Modality",
    "Station Name",
    "Institution Name",
    "Manufacturer",
    "Procedure",
    "Body Part",
    "Image Position"
  };

  public static void main(String[] args) {
    JFrame jf = new JFrame("Test TagChooser");
    jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    TagChooser tc = new TagChooser();
    jf.getContentPane().add(tc);
    jf.pack();
    jf.setVisible(true);
  }

  public TagChooser() {
    listeners = new Vector();
    // With no layout manager, doLayout alone places the combo and stretches it over this
    // component's whole area.
    setLayout(null);
    tag = new JComboBox(presetTags);
    // The combo's width is taken from this text rather than from the longest preset.
    tag.setPrototypeDisplayValue("[0x####][0x####]");
    tag.setEditable(true);
    tag.addActionListener(this);
    tag.addKeyListener(this);
    tag.addItemListener(this);
    tag.setBorder(new CompoundBorder(new LineBorder(Color.black, 2), 
                                     new EmptyBorder(0, 2, 0, 0)));
    try {
      Component comp = tag.getEditor().getEditorComponent();
      // The document listener sees each character inserted or removed in the editor. Listeners are
      // therefore notified while the user types, not only when the combo commits a value.
      if(comp instanceof JTextField) {
        ((JTextField)comp).getDocument().addDocumentListener(this);
      }
    }catch(Exception ex) {
    }
    add(tag);
  }

  // Override method in Container superclass
  public void doLayout() {
    Dimension size = getSize();
    // For example, given a 300x25 area, the combo is placed at (0,0) with size 300x25.
    tag.setLocation(0,0);
    tag.setSize(size);
  }

  public Dimension getMaximumSize() {
    return tag.getMaximumSize();
  }

  public Dimension getMinimumSize() {
    return tag.getMinimumSize();
  }

  /**
   * Size hints come from the combo, so containers lay out this wrapper as if it were the combo.
   */
  public Dimension getPreferredSize() {
    return tag.getPreferredSize();
  }

  public void addItemListener(ItemListener l) {
    listenerList.add(
      (itemListenerClass == null) ? 
        (itemListenerClass = classForName("java.awt.event.ItemListener")) : 
        itemListenerClass, 
      l
    );
  }

  public void removeItemListener(ItemListener l) {
    listenerList.remove(
      (itemListenerClass == null) ? 
        (itemListenerClass = classForName("java.awt.event.ItemListener")) : 
        itemListenerClass,
      l
    );
  }

  public ItemListener[] getItemListeners() {
    return (ItemListener[]) (listenerList.getListeners(
      (itemListenerClass == null) ?
       (itemListenerClass = classForName("java.awt.event.ItemListener")) : 
       itemListenerClass
    ));
  }

  private void fireItemEvent() {
    ItemListener[] listeners = (ItemListener[]) (
      (listenerList.getListeners(
        (itemListenerClass == null) ?
          (itemListenerClass = classForName("java.awt.event.ItemListener")) :
          itemListenerClass)
      )
    );
    ItemEvent e = null;
    // SELECTED means the current text maps to a known tag and DESELECTED means it does not. The
    // item is always the raw text. ITEM_FIRST has the same value as ItemEvent.ITEM_STATE_CHANGED.
    if(isValidTagSelected())
      e = new ItemEvent(this, ItemEvent.ITEM_FIRST, getSelectedTag(), ItemEvent.SELECTED);
    else
      e = new ItemEvent(this, ItemEvent.ITEM_FIRST, getSelectedTag(), ItemEvent.DESELECTED);

    // Listeners are called from last registered to first; with three registered, index 2 is
    // notified first.
    for (int i = listeners.length-1;
      i>=0;
      i--) {
       listeners[i].itemStateChanged(e);
      }

  }

  public void actionPerformed(ActionEvent e) {
    updateDisplay();
  }

  public void keyPressed(KeyEvent e) {
    updateDisplay();
  }

  public void keyReleased(KeyEvent e) {
    updateDisplay();
  }

  public void keyTyped(KeyEvent e) {
    updateDisplay();
  }

  public void itemStateChanged(ItemEvent e) {
    updateDisplay();
    fireItemEvent();
  }

  public void changedUpdate(DocumentEvent e) {
    updateDisplay();
    fireItemEvent();
  }
  public void insertUpdate(DocumentEvent e) {
    updateDisplay();
    fireItemEvent();
  }
  public void removeUpdate(DocumentEvent e) {
    updateDisplay();
    fireItemEvent();
  }

  public void updateDisplay() {
    try {
      // If the editor is not a text field, the failure is ignored and the colour stays unchanged.
      JTextField comp = (JTextField)(tag.getEditor().getEditorComponent());
      if(isValidTagSelected()){
        comp.setForeground(Color.black);
      }else {
        comp.setForeground(Color.red);
      }
    }catch(Exception ex) {
    }
  }

  public boolean isValidTagSelected() {
    // The text is first mapped to a DICOM name by DicomDict.getDicomName, and that name is then
    // checked with DicomDict.isDicomTag.
    return DicomDict.isDicomTag(DicomDict.getDicomName(getSelectedTag()));
  }

  public String getSelectedTag() {
    try {
      // Reads the editor's live text, which can differ from the selected item while the user
      // types. If the editor is not a text field, the selected item is used instead.
      return ((JTextField)(tag.getEditor().getEditorComponent())).getText();
    }catch(Exception ex) {}

    return ((String) tag.getSelectedItem());
  }

  public String getSelectedTagDicomName() {
     return DicomDict.getDicomName(getSelectedTag());
  }

  public void setSelectedTag(String s) {
    tag.setSelectedItem(s);
    updateDisplay();
  }

  public String getSelectedTagType() {
    String[] info = DicomDict.getInfo(getSelectedTagDicomName());
    if(info != null) {
      // Index 0 of DicomDict's info array is returned as the type, and index 2 below as the
      // description. Both methods return null when getInfo returns null.
      return info[0];
    }
    return null;
  }

  public String getSelectedTagDescription() {
    String[] info = DicomDict.getInfo(getSelectedTagDicomName());
    if(info != null) {
      return info[2];
    }
    return null;
  }

  public Object[] getSelectedObjects() {
    Object[] o = new Object[1];
    // The array always has one element, the current text, even when that text is not a valid tag.
    o[0] = (Object) getSelectedTag();
    return o;
  }

  // Cached class of java.awt.event.ItemListener
  static Class itemListenerClass;

  // Loads a class by name, rethrowing a missing class as an error
  static Class classForName(String s) {
    try {
      // Callers store the result in itemListenerClass, so this lookup runs only while that cache
      // is empty. A missing class becomes an unchecked error, so callers need no catch.
      return Class.forName(s);
    }catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
