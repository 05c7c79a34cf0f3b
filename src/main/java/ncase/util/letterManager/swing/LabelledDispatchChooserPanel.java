/*
 * Wraps a DispatchChooserPanel under a translated "Dispatch" title, in bold 12-point Arial on the
 * letter screen's background colour, and passes locale changes on so the title and the check boxes
 * are both translated again.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Font;

import ncase.swing.LabelledComponent;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/** Labelled Panel holding the dispatch method check boxes.
    @see DispatchChooserPanel
*/

public class LabelledDispatchChooserPanel extends LabelledComponent implements LocaleListener {

  public DispatchChooserPanel disChoo;

  /** Constructor. */
  public LabelledDispatchChooserPanel() {
    super(NCaseUI.getTranslation("Dispatch"), new DispatchChooserPanel());
    // Public, so the letter screen can reach the dispatch check boxes; the cast needs the panel
    // given to super to be the first child.
    disChoo = (DispatchChooserPanel) getComponent(0);
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    setBgColor(new Color(202,202,254));
  }

  public void updateUILocale() {
    setTitle( NCaseUI.getTranslation("Dispatch") );
    disChoo.updateUILocale();
  }
}
