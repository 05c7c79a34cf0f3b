/*
 * Lets the user build a list of modality codes: a dropdown at the top offers the primary
 * modalities not yet chosen, and a scrollable column of checked checkboxes below holds the chosen
 * ones. Picking a dropdown entry moves it into the checkbox column. Unchecking a checkbox moves it
 * back into the dropdown in label order. After either move, every registered listener gets an
 * ActionEvent with the pipe-delimited selection. The constructor restores the selection from the
 * "modalities.filter" property before the dropdown is built, so restored codes are left out of it,
 * and dispose writes the selection back.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ncase.util.LocaleListener;
import ncase.util.Modality;
import ncase.util.NCaseUI;

public class ModalitySelector extends JPanel implements ActionListener, LocaleListener {

  private SelectedModalityList selected;
  private JScrollPane jsp;
  private ModalityComboBox unselected;
  /**
   * Listeners notified by fireModalityChangeEvent; addActionListener skips one already present, so
   * each is called at most once per change.
   */
  private java.util.Vector listeners = new java.util.Vector();

  public ModalitySelector() {
    super();
    selected = new SelectedModalityList(this);
    selected.addActionListener(this);

    jsp = new JScrollPane(selected);
    add(jsp);
    // Must run before the dropdown is built, since getUnselectedModalities excludes whatever the
    // checkbox list already holds.
    loadSelection();
    unselected = new ModalityComboBox(this, getUnselectedModalities());
    unselected.addActionListener(this);
    add(unselected);
    checkFonts();
  }

  //"|"-delimited list
  public String getSelection() {
    return selected.getSelection();
  }

  public void addActionListener(ActionListener l) {
    if (!listeners.contains(l)) {
      listeners.addElement(l);
    }
  }

  private void fireModalityChangeEvent() {
    // The command carries the codes, e.g. "modalities=CT|MR", or just "modalities=" when nothing
    // is chosen.
    ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "modalities=" + getSelection());
    for (int i = 0; i < listeners.size(); i++) {
      // A listener that throws only has its trace printed, and the remaining listeners are still
      // called.
      try {
        ((ActionListener) (listeners.elementAt(i))).actionPerformed(ae);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public void doLayout() {
    Dimension sz = getSize();
    Dimension szDropdown = unselected.getPreferredSize();
    // The dropdown keeps its preferred height across the full width, and the scroll pane takes all
    // the height left below it.
    unselected.setBounds(0, 0, sz.width, szDropdown.height);
    jsp.setBounds(0, szDropdown.height, sz.width, sz.height - szDropdown.height);
    jsp.doLayout();
  }

  private void checkFonts() {
    java.awt.Font f = new java.awt.Font("Arial", java.awt.Font.BOLD, 12);
    String str = "";
    for (int i = 0; i < unselected.getItemCount(); i++) {
      str += unselected.getItemAt(i).toString();
    }
    // canDisplayUpTo gives -1 when the font can draw every character, so a replacement font is
    // only requested when some item text cannot be shown in bold Arial.
    if (f.canDisplayUpTo(str) >= 0) {
      f = NCaseUI.getCapableFont("form.font", str, f);
    }
    unselected.setFont(f);
  }

  public Dimension getPreferredSize() {
    Dimension szList = selected.getPreferredSize();
    Dimension szDropdown = unselected.getPreferredSize();
    if (szDropdown.width > szList.width) {
      // Width is the wider of the two parts, and height is both heights plus 30 pixels; a 120x60
      // list and a 150x25 dropdown give 150x115.
      return new Dimension(szDropdown.width, 30 + szList.height + szDropdown.height);
    } else {
      return new Dimension(szList.width, 30 + szList.height + szDropdown.height);
    }
  }

  public void actionPerformed(ActionEvent ae) {
    String item;
    // Dropdown events come from the combo box; all other events are checkbox clicks forwarded by
    // SelectedModalityList.
    if (ae.getSource() instanceof MandatoryComboBox) {
      item = unselected.getSelectedString();
      if (item == null) {
        return;
      }
      selected.addModality(item);
      // The entry is removed by its selected index before the box is reset, because the reset
      // changes that index.
      unselected.removeItemAt(unselected.getSelectedIndex());
      unselected.resetToUnselected();
    } else {
      // Takes out the first unchecked checkbox and returns its code, or null if every box is still
      // checked.
      item = selected.removeUnselectedModality();
      if (item == null) {
        return;
      }
      // Where the code sits in the freshly sorted list of unselected modalities; a code that is
      // not a primary modality (one restored from properties, say) gives -1 and is appended at the
      // end.
      int idx = getUnselectedModalityIndex(item);
      if (idx >= 0) {
        unselected.insertItemAt(item, idx);
      } else {
        unselected.addItem(item);
      }
    }
    fireModalityChangeEvent();
  }

  /**
   * Builds the codes that are not yet chosen, insertion-sorted by their translated common name, so
   * they appear in the order the user reads.
   */
  private String[] getUnselectedModalities() {
    String[] modalities = Modality.getPrimaryModalities();
    //cull out those already selected
    java.util.Vector unsel = new java.util.Vector();
    for (int i = 0; i < modalities.length; i++) {
      if (!selected.containsModality(modalities[i])) {
        String label = NCaseUI.getTranslation(Modality.getCommonName(modalities[i]));
        String[] item = { modalities[i], label };
        //alpha-sort into unsel
        int insertIndex = -1;
        for (int j = 0; j < unsel.size(); j++) {
          // The strict comparison puts an item before the first label greater than its own, so
          // equal labels keep their arrival order; labels "MR" then "CT" yield CT, MR.
          if (label.compareTo(((String[]) unsel.elementAt(j))[1]) < 0) {
            insertIndex = j;
            break;
          }
        }
        if (insertIndex >= 0) {
          unsel.insertElementAt(item, insertIndex);
        } else {
          unsel.addElement(item);
        }
      }
    }
    //assemble
    modalities = new String[unsel.size()];
    for (int i = 0; i < modalities.length; i++) {
      modalities[i] = ((String[]) unsel.elementAt(i))[0];
    }
    return modalities;
  }

  /**
   * Recomputes the whole sorted list on each call, and relies on the code having already left the
   * checkbox list so that it appears in that list.
   */
  private int getUnselectedModalityIndex(String modality) {
    String[] unsel = this.getUnselectedModalities();
    for (int i = 0; i < unsel.length; i++) {
      if (modality.equals(unsel[i])) {
        return i;
      }
    }
    return -1;
  }

  public void updateUILocale() {
    // The dropdown's labels are translated when it is built, so a locale change replaces it with a
    // new one in the same bounds and registers this panel on it again.
    java.awt.Rectangle r = unselected.getBounds();
    remove(unselected);
    unselected = new ModalityComboBox(this, getUnselectedModalities());
    unselected.addActionListener(this);
    unselected.setBounds(r);
    add(unselected);

    selected.updateUILocale();
    checkFonts();
  }

  public void dispose() {
    // Saving must come first, as getSelection reads the checkbox list that is released just after;
    // the panel cannot be used once this returns.
    saveSelection();
    selected.dispose();
    selected = null;
    unselected = null;
    jsp = null;
    try {
      listeners.clear();
    } catch (Exception ex) {}
    listeners = null;
    this.removeAll();
  }

  public void saveSelection() {
    NCaseUI.addProperty("modalities.filter", getSelection() + "");
    try {
      NCaseUI.saveLocalProps();
    } catch (Exception ex) {}
  }

  public void loadSelection() {
    // The stored value is pipe-delimited like getSelection, e.g. "CT|MR"; empty tokens are
    // skipped, and an absent property adds nothing.
    StringTokenizer st = new StringTokenizer(NCaseUI.getString("modalities.filter", ""), "|");
    while (st.hasMoreTokens()) {
      selected.addModality(st.nextToken());
    }
  }

  //switch to look gray/disable the controls
  public void setEnabled(boolean enable) {
    super.setEnabled(enable);
    if (unselected != null) {
      unselected.setEnabled(enable);
    }
    if (selected != null) {
      selected.setEnabled(enable);
    }
  }

  /**
   * Dropdown whose rows show "Common name (CODE)" while its items stay plain codes; the renderer
   * and the state fields come from MandatoryComboBox.
   */
  private static class ModalityComboBox extends MandatoryComboBox {
    private final ModalitySelector modalitySelector;
    public ModalityComboBox(ModalitySelector ModalitySelector, String[] items) {
      super(items);
      modalitySelector = ModalitySelector;
      setUnselectedBackground(Color.white);
      renderer.setFont(getFont());
    }

    public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      renderer.setBackground(selectionMade ? normalbg : unsetbg);
      // While the popup is open and nothing is chosen yet, the last row is drawn blank; a value
      // equal to the translated "Please Select" prompt is shown as is.
      if (selectionMade || index < getModel().getSize() - 1 || !isPopupVisible()) {
        if (value != null) {
          if (NCaseUI.getTranslation("Please Select").equals(value)) {
            renderer.setText((String) value);
          } else {
            renderer.setText(NCaseUI.getTranslation(Modality.getCommonName((String) value)) + " (" + (String) value + ")");
          }
        }
      } else {
        renderer.setText("");
      }
      return(renderer);
    }
  }

  /**
   * Null-layout panel that stacks one checkbox per chosen modality, labelled "Common name (CODE)",
   * and forwards their clicks to a single listener.
   */
  private static class SelectedModalityList extends JPanel implements ActionListener, LocaleListener {
    ActionListener l;
    private final ModalitySelector modalitySelector;

    public SelectedModalityList(ModalitySelector ModalitySelector) {
      modalitySelector = ModalitySelector;
      l = null;
      setLayout(null);
      setOpaque(false);
    }

    /**
     * Holds one listener only, so each call replaces the one before.
     */
    public void addActionListener(ActionListener l) {
      this.l = l;
    }

    public void updateUILocale() {
    }

    /**
     * Widest child and the sum of the child heights, which lets the scroll pane scroll once the
     * column outgrows it.
     */
    public Dimension getPreferredSize() {
      Dimension rv = new Dimension(0, 0);
      for (int i = 0; i < this.getComponentCount(); i++) {
        Dimension sz = getComponent(i).getPreferredSize();
        if (sz.width > rv.width) {
          rv.width = sz.width;
        }
        rv.height += sz.height;
      }
      return rv;
    }

    /**
     * Each checkbox gets the full panel width at its preferred height, placed one under another
     * from the top.
     */
    public void doLayout() {
      Dimension szSelf = getSize();
      int y = 0;
      for (int i = 0; i < getComponentCount(); i++) {
        Component comp = getComponent(i);
        Dimension sz = comp.getPreferredSize();
        comp.setBounds(0, y, szSelf.width, sz.height);
        y += sz.height;
      }
    }
    //switch to look gray/disable the controls
    public void setEnabled(boolean enable) {
      super.setEnabled(enable);
      for (int i = 0; i < getComponentCount(); i++) {
        getComponent(i).setEnabled(enable);
      }
    }

    public void addModality(String value) {
      JCheckBox c = new JCheckBox(NCaseUI.getTranslation(Modality.getCommonName(value)) + " (" + value + ")");
      c.setSelected(true);
      c.addActionListener(this);
      add(c);
    }

    public boolean containsModality(String mod) {
      for (int i = 0; i < getComponentCount(); i++) {
        String item = ((JCheckBox) getComponent(i)).getText();
        // The code is read back from the label as the text between the first "(" and the final
        // character.
        if (mod.equals(item.substring(item.indexOf("(") + 1, item.length() - 1))) {
          return true;
        }
      }
      return false;
    }

    public String removeUnselectedModality() {
      for (int i = 0; i < getComponentCount(); i++) {
        JCheckBox c = (JCheckBox) getComponent(i);
        if (!c.isSelected()) {
          String item = c.getText();
          remove(c);
          repaint();
          return item.substring(item.indexOf("(") + 1, item.length() - 1);
        }
      }
      return null;
    }

    public void actionPerformed(ActionEvent ae) {
      if (l != null) {
        l.actionPerformed(ae);
      }
    }

    /**
     * Codes are joined in checkbox order with "|", e.g. "CT|MR"; an empty list gives "".
     */
    public String getSelection() {
      String rv = "";
      for (int i = 0; i < getComponentCount(); i++) {
        String item = ((JCheckBox) getComponent(i)).getText();
        if (i > 0) {
          rv += "|";
        }
        rv += item.substring(item.indexOf("(") + 1, item.length() - 1);
      }
      return rv;
    }

    public void dispose() {
      removeAll();
    }

  }
}
