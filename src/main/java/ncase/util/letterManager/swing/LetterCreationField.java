package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/** Widget handling user-input on a labelled text field
    in the creatable letter dialog.
*/

public class LetterCreationField extends JPanel implements LocaleListener {

  protected JLabel lblFieldIcon;
  protected JLabel lblFieldName;
  protected JTextField txfEntryField;
  /** The original label string, which appears above the text field. */
  private String label;
  /** The font, coordinated with the font for the label name. */
  private Font preferredFont;

  /** Constructor.
      Creates the icon, label, and text field, then adds those to the panel.
  */
  public LetterCreationField() {
    setLayout(null);
    setBackground(Color.white);
    label = "";
    preferredFont = new Font("Arial", Font.PLAIN, 12);
    lblFieldIcon = new JLabel( NCaseUI.getIcon("off.gif") );
    lblFieldName = new JLabel(label);
    lblFieldName.setFont(preferredFont);
    txfEntryField = new JTextField();
    txfEntryField.setFont(preferredFont);
    txfEntryField.setBorder(new CompoundBorder(new LineBorder(Color.lightGray,1),new EmptyBorder(0,5,0,0)));
    add(lblFieldIcon);
    add(lblFieldName);
    add(txfEntryField);
  }

  /** Update the UI to the current locale. */
  public void updateUILocale() {
    lblFieldName.setText( NCaseUI.getTranslation(label) );
    checkFont();
  }

  /** If the text of the label field and the text field cannot be displayed
  correctly in the preferred font, this changes the font to one that can be
  displayed.
  */
  private void checkFont() {
    Font tempFont = preferredFont;
    // The current field text is included, but checkFont runs only on label or font changes, so
    // text typed later is not rechecked.
    String subString = lblFieldName.getText() + txfEntryField.getText();
    // A value of -1 means the whole string is displayable; any index at or above 0 triggers a
    // search for a capable font.
    if (tempFont.canDisplayUpTo(subString) >= 0) {
      tempFont = NCaseUI.getCapableFont("letter.field.font",subString,tempFont);
    }
    lblFieldName.setFont(tempFont);
    txfEntryField.setFont(tempFont);
  }

  /**
   * This uses the same geometry as LetterCreationCombo: a square icon of height minus 4 when
   * present, then the label over the field, each (height/2)-3 tall.
   */
  public void doLayout() {
    if (lblFieldIcon.getIcon() != null) {
      lblFieldIcon.setSize(getSize().height - 4, getSize().height - 4);
      lblFieldIcon.setLocation(2,2);
    } else {
      lblFieldIcon.setSize(0,0);
      lblFieldIcon.setLocation(2,2);
    }
    lblFieldName.setSize(getSize().width - lblFieldIcon.getSize().width - lblFieldIcon.getLocation().x - 5, (getSize().height/2)-3);
    lblFieldName.setLocation(lblFieldIcon.getLocation().x + lblFieldIcon.getSize().width + 2, 2);
    txfEntryField.setSize(getSize().width - lblFieldIcon.getSize().width - lblFieldIcon.getLocation().x- 5, (getSize().height/2)-3);
    txfEntryField.setLocation(lblFieldIcon.getLocation().x + lblFieldIcon.getSize().width + 2, lblFieldName.getLocation().y + lblFieldName.getSize().height + 1);
  }

  /**
   * The fixed size matches the 50 pixel row height that LetterFieldsPanel gives each field.
   */
  public Dimension getPreferredSize() { return new Dimension(100, 50); }

  /** Permits an external class to set the preferred font of the label and text field. */
  protected void setTextFont(Font f) {
    preferredFont = f;
    checkFont();
  }

  /** Allows an external class to set the text of the label. */
  protected void setLabelText(String st) {
    label = st;
    lblFieldName.setText( NCaseUI.getTranslation(label) );
    checkFont();
  }

  /** Allows an external class to set the icon of the label. */
  protected void setIcon(ImageIcon icon) {
    lblFieldIcon.setIcon(icon);
  }
}
