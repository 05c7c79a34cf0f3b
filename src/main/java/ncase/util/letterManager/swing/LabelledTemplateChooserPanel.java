/*
 * Frames a TemplateChooserPanel in a titled panel. doLayout fits the chooser to the area inside
 * the insets. The preferred size adds fixed padding on top of the chooser's own needs.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import ncase.swing.LabelledPanel;
import ncase.util.NCaseUI;

/** Labelled Panel handling user input on the Template Chooser Panel.
*/

public class LabelledTemplateChooserPanel extends LabelledPanel {

  protected TemplateChooserPanel chooser;

  /** Constructor. */
  public LabelledTemplateChooserPanel() {
    setLayout(null);
    setTitle( NCaseUI.getTranslation("Templates") );
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    setBgColor(new Color(202,202,254));
    chooser = new TemplateChooserPanel();
    chooser.setBorder(null);
    add(chooser);
  }

  public void doLayout() {
    Insets insets = getInsets();
    Dimension mySize = getSize();
    // The chooser fills the whole inner area, whatever size the panel is given.
    chooser.setBounds(insets.left, insets.top, mySize.width - (insets.left + insets.right), mySize.height - (insets.top + insets.bottom));
  }

  public Dimension getPreferredSize() {
    Insets insets = getInsets();
    Dimension pSize = chooser.getPreferredSize();
    // Padding of 64 wide and 128 high is added beyond the insets; for example, a chooser
    // preferring 300x200 with zero insets gives 364x328.
    pSize.width += insets.left + insets.right + 64;
    pSize.height += insets.top + insets.bottom + 128;
    return pSize;
  }
}
