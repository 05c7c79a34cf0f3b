/*
 * Stacks two text-entry fields and three editable combo fields for letter details in one column.
 * The constructor labels each field, clears its icon, and gives the context combo a preset list.
 * It also gives the owner and source combos the host name when one is known. The two vectors set
 * the add order, the layout order and which widgets setAllEnabled toggles, so a new entry must be
 * placed in one of them. doLayout steps each entry down by 55 pixels, text fields first.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JPanel;

import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/**
  Panel containing user-input fields that are used by the dialog to create letters.
*/

public class LetterFieldsPanel extends JPanel implements LocaleListener {

  protected Vector vctLetFields;
  protected Vector vctLetCombos;
  protected LetterCreationField lcdLetterID, lcdRefNo;
  protected LetterCreationCombo lcdContext, lcdStatus, lcdOwner, lcdSource;
  /**
   * The host name is read once, when the panel is built; if it is null, the owner and source
   * combos start empty.
   */
  private String systemName = NCaseUI.getHostName();
  /**
   * The first entry is an empty string, so the context combo first shows a blank choice.
   */
  protected String[] strPresetContexts = {"", "Appointment", "Cancellation", "Report"};

  public LetterFieldsPanel() {
    setLayout(null);
    setBackground(Color.white);
    vctLetFields = new Vector();
    vctLetCombos = new Vector();
    lcdLetterID = new LetterCreationField();
    lcdLetterID.setLabelText("Letter ID");
    // With a null icon, the field's layout gives the icon a 0x0 size, so the label and entry start
    // at x=4.
    lcdLetterID.setIcon(null);
    lcdRefNo = new LetterCreationField();
    lcdRefNo.setLabelText("Letter Reference Number");
    lcdRefNo.setIcon(null);
    lcdContext = new LetterCreationCombo();
    lcdContext.setLabelText("Letter Context");
    lcdContext.setIcon(null);
    for (int i=0; i<strPresetContexts.length; i++) {
      lcdContext.cboEntryField.addItem(strPresetContexts[i]);
    }
    lcdOwner = new LetterCreationCombo();
    lcdOwner.setLabelText("Letter Owner");
    lcdOwner.setIcon(null);
    if (systemName != null) {
      lcdOwner.cboEntryField.addItem(systemName);
    }
    lcdSource = new LetterCreationCombo();
    lcdSource.setLabelText("Letter Source");
    lcdSource.setIcon(null);
    if (systemName != null) {
      lcdSource.cboEntryField.addItem(systemName);
    }
    vctLetFields.addElement(lcdLetterID);
    vctLetFields.addElement(lcdRefNo);
    vctLetCombos.addElement(lcdContext);
    vctLetCombos.addElement(lcdOwner);
    vctLetCombos.addElement(lcdSource);
    for (int i=0; i<vctLetFields.size(); i++) {
      // The vectors are raw types; these casts only hold while each vector stores its own widget
      // class.
      add((LetterCreationField)vctLetFields.elementAt(i));
    }
    for (int i=0; i<vctLetCombos.size(); i++) {
      add((LetterCreationCombo)vctLetCombos.elementAt(i));
    }
  }//end constructor
  
  /** Update the UI to the current locale. */
  public void updateUILocale() {
    // All five children implement LocaleListener, so each one retranslates its label and rechecks
    // its font.
    for (int i=0; i<getComponentCount(); i++) {
      Component c = getComponent(i);
      if (c instanceof LocaleListener) {
        ((LocaleListener) c).updateUILocale();
      }
    }
  }

  /**
   * Only the entry widgets are toggled; the labels stay as they are.
   */
  protected void setAllEnabled(boolean val) {
    for (int i=0; i<vctLetFields.size(); i++) {
      ((LetterCreationField)vctLetFields.elementAt(i)).txfEntryField.setEnabled(val);
    }
    for (int i=0; i<vctLetCombos.size(); i++) {
      ((LetterCreationCombo)vctLetCombos.elementAt(i)).cboEntryField.setEnabled(val);
    }
  }//end setAllEnabled

  public void doLayout() {
    int ycoord = 0;
    LetterCreationField tempField;
    LetterCreationCombo tempCombo;
    for (int i=0; i<vctLetFields.size(); i++) {
      tempField = (LetterCreationField)vctLetFields.elementAt(i);
      // Each entry is 10 pixels narrower than the panel and centred, 50 high; at a width of 300,
      // every entry is 290 wide at x=5.
      tempField.setSize(getSize().width - 10, 50);
      tempField.setLocation((getSize().width - tempField.getSize().width)/2, ycoord);
      ycoord+=55;
    }//end for
    for (int i=0; i<vctLetCombos.size(); i++) {
      tempCombo = (LetterCreationCombo)vctLetCombos.elementAt(i);
      tempCombo.setSize(getSize().width - 10, 50);
      tempCombo.setLocation((getSize().width - tempCombo.getSize().width)/2, ycoord);
      // The 5 extra pixels in each 55 step leave a gap; the text fields sit at y 0 and 55, and the
      // combos at 110, 165 and 220.
      ycoord+=55;
    }//end for
  }//end doLayout

  public Dimension getPreferredSize() {
    // The height is 55 for each child, so five children give 275; the width of 50 sets only a
    // small floor.
    return new Dimension(50, getComponentCount() * 55);
  }//end getPreferredSize

}//end class
