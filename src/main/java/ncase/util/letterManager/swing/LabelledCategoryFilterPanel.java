/*
 * Wraps a CategoryFilterPanel under a translated "Category" title, in bold 12-point Arial on the
 * letter screen's background colour, and passes locale changes on so the title and the inner panel
 * are both translated again.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Font;

import ncase.swing.LabelledComponent;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/** Labelled Panel holding the letter category filter.
    @see CategoryFilterPanel
*/

public class LabelledCategoryFilterPanel extends LabelledComponent implements LocaleListener {

  protected CategoryFilterPanel cfpPanel;

  /** Constructor. */
  public LabelledCategoryFilterPanel() {
    super(NCaseUI.getTranslation("Category"), new CategoryFilterPanel());
    // The cast needs the panel given to super to be the first child.
    cfpPanel = (CategoryFilterPanel) getComponent(0);
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    setBgColor(new Color(202,202,254));
  }

  public void updateUILocale() {
    setTitle( NCaseUI.getTranslation("Category") );
    cfpPanel.updateUILocale();
  }
}
