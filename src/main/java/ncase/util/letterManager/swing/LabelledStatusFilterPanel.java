package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import ncase.swing.LabelledPanel;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/** Labelled Panel holding the letter status filters.
    @see StatusFilterPanel
*/

public class LabelledStatusFilterPanel extends LabelledPanel implements LocaleListener {

  protected StatusFilterPanel sfpPanel;

  /** Constructor. */
  public LabelledStatusFilterPanel() {
    setLayout(null);
    setTitle( NCaseUI.getTranslation("Status") );
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    setBgColor(new Color(202,202,254));
    sfpPanel = new StatusFilterPanel();
    add(sfpPanel);
  }

  public void updateUILocale() {
    setTitle( NCaseUI.getTranslation("Status") );
    sfpPanel.updateUILocale();
  }

  public Dimension getPreferredSize() {
    Insets insets = getInsets();
    Dimension pSize = sfpPanel.getPreferredSize();
    pSize.width += insets.left + insets.right;
    pSize.height += insets.top + insets.bottom;
    return pSize;
  }

  public void doLayout() {
    Insets insets = getInsets();
    Dimension mySize = getSize();
    sfpPanel.setBounds(insets.left, insets.top, mySize.width - (insets.left + insets.right), mySize.height - (insets.top + insets.bottom));
    sfpPanel.doLayout();
  }
}
