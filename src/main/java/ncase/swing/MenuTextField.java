package ncase.swing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.util.NCaseUI;

/**
 * Displays a dropdown list. Items can be `translated'
 * according to the translation table (if one has been loaded).
 *
 */
public class MenuTextField extends JPanel implements ActionListener {

  private JComboBox box;
  private String[] menu;  // the translation keys
  private Vector listeners;

  /**
   * Create a textfield with a dropdown list of values.
   * Values are translated in the NCaseUI translation table, if one
   * exists.
   *
   * <p><em>The values should be the translation keys</em>,
   * as the original keys are what is tracked -
   * <em>only the displayed value is localised.</em>
   *
   * @param items the translatable menu keys
   * @param index the initially selected item
   */
  public MenuTextField( String[] items, int index ) {
    // Using a null layout here means doLayout makes the combo box fill the whole panel.
    setLayout(null);
    menu = items;
    listeners = new Vector();

    // Only the displayed labels are translated; menu keeps the keys that getText returns.
    String[] labels = new String[items.length];
    for ( int i=0; i<items.length; i++ ) {
      labels[i] = NCaseUI.getTranslation( items[i] );
    }

    box = new JComboBox(labels);
    box.setSelectedIndex(index);
    box.addActionListener(this);

    add(box);
  }

  public void addSelectionListener ( ListSelectionListener l ) {
    if ( !listeners.contains( l ) )
      listeners.addElement( l );
  }

  public void doLayout() {
    Dimension size = getSize();
    box.setBounds( 0,0,size.width,size.height );
  }

  public Dimension getPreferredSize() {
    return box.getPreferredSize();
  }

  public void actionPerformed ( ActionEvent e ) {
    // Cheesy but easy: inform all listeners with a fake event
    // (any failures result in the end-of-loop, so if anything's
    // removed it _should_ break cleanly)
    int index = box.getSelectedIndex();
    try {
      // The event carries the selected index as both its first and last index.
      ListSelectionEvent ev = new ListSelectionEvent(this, index, index, false );
      int i=0;
      // This loop ends when elementAt runs past the last listener and throws. An exception from
      // any listener also ends it, so later listeners are skipped.
      while(true) {
        ((ListSelectionListener) listeners.elementAt(i++)).valueChanged(ev);
      }
    } catch ( Exception ex ) {
      // break
    }
  }

  public String getText() {
    int index = box.getSelectedIndex();
    // With nothing selected this returns an empty string, not a key.
    if ( index < 0 ) return "";
    return menu[index];
  }

  /**
   * Pass the string through the current translation table, and select
   * it accordingly.
   */
  public void setText( String s ) {
    // The item is matched by its translated label. A value that is not in the list may be taken as
    // an edited value or ignored, depending on whether the box is editable.
    box.setSelectedItem ( NCaseUI.getTranslation(s) );
  }

  public void setSelectedIndex ( int index ) {
    box.setSelectedIndex ( index );
  }

  public int getSelection() {
    return box.getSelectedIndex();
  }

  public void setEditable( boolean editS ) {
    // This enables or disables the combo box; it does not make its text editable.
    box.setEnabled ( editS );
  }

}
