/*
 * Holds one borderless, single-line text field under a translated title. doLayout stretches the
 * field over the whole area inside the insets. The preferred size, which is also the minimum, is
 * the field's own preferred size raised to a floor and then grown by the insets.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JTextField;

import ncase.swing.LabelledPanel;
import ncase.util.NCaseUI;

/** Labelled Panel handling user input on the Subject field.
*/

public class LabelledSubjetField extends LabelledPanel {

  protected JTextField txfSubject;

  /** Constructor. */
  public LabelledSubjetField() {
    setLayout(null);
    setTitle( NCaseUI.getTranslation("Subject") );
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    setBgColor(new Color(202,202,254));
    txfSubject = new JTextField();
    txfSubject.setEnabled(true);
    txfSubject.setEditable(true);
    txfSubject.setBackground(Color.white);
    txfSubject.setForeground(Color.DARK_GRAY);
    txfSubject.setBorder(null);
    txfSubject.setFont(new Font("Arial", Font.BOLD, 14));
    add(txfSubject);
  }

  public void doLayout() {
    Insets insets = getInsets();
    Dimension mySize = getSize();
    // The field fills everything inside the insets, so it grows and shrinks with the panel.
    txfSubject.setBounds(insets.left, insets.top, mySize.width - (insets.left + insets.right), mySize.height - (insets.top + insets.bottom));
  }

  public Dimension getPreferredSize() {
    Insets insets = getInsets();
    Dimension pSize = txfSubject.getPreferredSize();
    // Floors of 200x30 apply before the insets are added; for example, a field preferring 80x20
    // with insets of 5 on every side gives 210x40.
    if (pSize.width < 200) {
      pSize.width = 200;
    }
    if (pSize.height < 30) {
      pSize.height = 30;
    }
    pSize.width += insets.left + insets.right;
    pSize.height += insets.top + insets.bottom;
    return pSize;
  }

  /**
   * Returning the preferred size stops layouts from shrinking the panel below the floors.
   */
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }
}
