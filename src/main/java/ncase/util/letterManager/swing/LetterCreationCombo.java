package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/** 
  Widget handling editable combobox-based user input. Based on the
  LetterCreationField widget.
  @see LetterCreationField
*/

public class LetterCreationCombo extends JPanel implements LocaleListener {

  protected Dimension dimension;
  protected JLabel lblFieldIcon;
  protected JLabel lblFieldName;
  protected JComboBox cboEntryField;

  /** The original label string, which appears above the text field. */
  protected String label;
  /** The font, coordinated with the font for the label name. */
  private Font preferredFont;

  /** Constructor.
  Creates the icon, label, and editable combobox, all with the default font,
  then adds those to the panel.
  */
  public LetterCreationCombo() {
    setLayout(null);
    setBackground(Color.white);
    preferredFont = new Font("Arial", Font.PLAIN, 12);
    label = "";
    lblFieldIcon = new JLabel( NCaseUI.getIcon("off.gif") );
    lblFieldName = new JLabel(label);
    lblFieldName.setFont(preferredFont);

    cboEntryField = new JComboBox();
    cboEntryField.setFont(preferredFont);
    cboEntryField.setEditable(true);

    add(lblFieldIcon);
    add(lblFieldName);
    add(cboEntryField);
  }//end constructor
  
  /**
   * The stored untranslated label is kept so that it can be translated again on each locale
   * change.
   */
  public void updateUILocale() {
    lblFieldName.setText( NCaseUI.getTranslation(label) );
    checkFont();
  }

  /** If the text of the label field and the combo field cannot be displayed
  correctly in the preferred font, this changes the font to one that can be
  displayed.
  */
  public void checkFont() {
    Font tempFont = preferredFont;
    // The label text and every combo item are joined so that one font is chosen that can show all
    // of them.
    String subString = lblFieldName.getText() + getComboText();
    // canDisplayUpTo returns -1 only when every character is displayable; any other value means a
    // substitute font is needed.
    if (tempFont.canDisplayUpTo(subString) >= 0) {
      tempFont = NCaseUI.getCapableFont("letter.field.font",subString,tempFont);
    }

    lblFieldName.setFont(tempFont);
    cboEntryField.setFont(tempFont);
  }

  /** Retrieves all text from the combobox. */
  private String getComboText() {
    String temp = "";
    for (int i=0; i<cboEntryField.getItemCount(); i++) {
      // Each item is cast to String, so adding a non-String item throws ClassCastException here.
      temp = temp + (String) cboEntryField.getItemAt(i);
    }
    return temp;
  }

  public Dimension getPreferredSize() {
    Dimension labDim = lblFieldName.getPreferredSize();
    Dimension fieldDim = cboEntryField.getPreferredSize();
    // The width is fixed at 100, and the height fits the label plus the combo plus an 8 pixel
    // margin.
    labDim.width = 100;
    labDim.height += fieldDim.height + 8;
    return labDim;
  }//end getPreferredSize

  /**
   * The icon is a square as tall as the panel minus 4, or zero-sized when there is none. The label
   * takes the top half and the combo the bottom half to the right of the icon. For example, with a
   * 50 pixel height both get 22 pixels.
   */
  public void doLayout() {
    if (lblFieldIcon.getIcon() != null) {
      lblFieldIcon.setSize(getSize().height - 4, getSize().height - 4);
      lblFieldIcon.setLocation(2,2);
    } else {
      lblFieldIcon.setSize(0,0);
      lblFieldIcon.setLocation(2,2);
    }
    // The label and combo take the remaining width less a 5 pixel margin.
    lblFieldName.setSize(getSize().width - lblFieldIcon.getSize().width - lblFieldIcon.getLocation().x - 5, (getSize().height/2)-3);
    lblFieldName.setLocation(lblFieldIcon.getLocation().x + lblFieldIcon.getSize().width + 2, 2);
    cboEntryField.setSize(getSize().width - lblFieldIcon.getSize().width - lblFieldIcon.getLocation().x- 5, (getSize().height/2)-3);
    cboEntryField.setLocation(lblFieldIcon.getLocation().x + lblFieldIcon.getSize().width + 2, lblFieldName.getLocation().y + lblFieldName.getSize().height + 1);
  }//end doLayout

  /** Permits an external class to set the preferred font of the label and combobox. */
protected void setTextFont(Font f) {
    preferredFont = f;
    checkFont();
  }//end setTextFont

  /** Allows an external class to set the text of the label. */
  protected void setLabelText(String st) {
    label = st;
    lblFieldName.setText( NCaseUI.getTranslation(label) );
    checkFont();
  }//end setLabelText

  /** Allows an external class to set the icon of the label. */
  protected void setIcon(ImageIcon icon) {
    lblFieldIcon.setIcon(icon);
  }//end setIcon

}//end class
