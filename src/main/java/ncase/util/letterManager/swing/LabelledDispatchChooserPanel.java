package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import ncase.swing.LabelledPanel;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/** Labelled Panel holding the dispatch method check boxes.
    @see DispatchChooserPanel
*/

public class LabelledDispatchChooserPanel extends LabelledPanel implements LocaleListener {

  public DispatchChooserPanel disChoo;

  /** Constructor. */
  public LabelledDispatchChooserPanel() {
    setLayout(null);
    setTitle( NCaseUI.getTranslation("Dispatch") );
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    setBgColor(new Color(202,202,254));
    disChoo = new DispatchChooserPanel();
    add(disChoo);
  }

  public void updateUILocale() {
    setTitle( NCaseUI.getTranslation("Dispatch") );
    disChoo.updateUILocale();
  }

  public Dimension getPreferredSize() {
    Insets insets = getInsets();
    Dimension pSize = disChoo.getPreferredSize();
    pSize.width += insets.left + insets.right;
    pSize.height += insets.top + insets.bottom;
    return pSize;
  }

  public void doLayout() {
    Insets insets = getInsets();
    Dimension mySize = getSize();
    disChoo.setBounds(insets.left, insets.top, mySize.width - (insets.left + insets.right), mySize.height - (insets.top + insets.bottom));
    disChoo.doLayout();
  }
}
