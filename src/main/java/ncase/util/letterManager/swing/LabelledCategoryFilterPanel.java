package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import ncase.swing.LabelledPanel;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/** Labelled Panel holding the letter category filter.
    @see CategoryFilterPanel
*/

public class LabelledCategoryFilterPanel extends LabelledPanel implements LocaleListener {

  protected CategoryFilterPanel cfpPanel;

  /** Constructor. */
  public LabelledCategoryFilterPanel() {
    setLayout(null);
    setTitle( NCaseUI.getTranslation("Category") );
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    setBgColor(new Color(202,202,254));
    cfpPanel = new CategoryFilterPanel();
    add(cfpPanel);
  }

  public void updateUILocale() {
    setTitle( NCaseUI.getTranslation("Category") );
    cfpPanel.updateUILocale();
  }

  public Dimension getPreferredSize() {
    Insets insets = getInsets();
    Dimension pSize = cfpPanel.getPreferredSize();
    pSize.width += insets.left + insets.right;
    pSize.height += insets.top + insets.bottom;
    return pSize;
  }

  public void doLayout() {
    Insets insets = getInsets();
    Dimension mySize = getSize();
    cfpPanel.setBounds(insets.left, insets.top, mySize.width - (insets.left + insets.right), mySize.height - (insets.top + insets.bottom));
    cfpPanel.doLayout();
  }
}
