/*
 * Wraps a StatusFilterPanel under a translated "Status" title, in bold 12-point Arial on the
 * letter screen's background colour, and passes locale changes on so the title and the filters are
 * both translated again.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Font;

import ncase.swing.LabelledComponent;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/** Labelled Panel holding the letter status filters.
    @see StatusFilterPanel
*/

public class LabelledStatusFilterPanel extends LabelledComponent implements LocaleListener {

  protected StatusFilterPanel sfpPanel;

  /** Constructor. */
  public LabelledStatusFilterPanel() {
    super(NCaseUI.getTranslation("Status"), new StatusFilterPanel());
    // The cast needs the panel given to super to be the first child.
    sfpPanel = (StatusFilterPanel) getComponent(0);
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    setBgColor(new Color(202,202,254));
  }

  public void updateUILocale() {
    setTitle( NCaseUI.getTranslation("Status") );
    sfpPanel.updateUILocale();
  }
}
