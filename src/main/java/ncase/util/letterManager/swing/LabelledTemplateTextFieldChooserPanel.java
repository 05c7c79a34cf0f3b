/*
 * Shows a TemplateTextFieldChooserPanel inside a borderless scroll pane under a title. Layout fits
 * the scroll pane to the inner area. The preferred size is measured from the chooser itself, not
 * from the scroll pane.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JScrollPane;

import ncase.swing.LabelledPanel;
import ncase.util.LocaleListener;

/** 
  Labelled Panel holding a scrollable TemplateTextFieldChooserPanel.
  @see TemplateTextFieldChooserPanel
*/

public class LabelledTemplateTextFieldChooserPanel extends LabelledPanel implements LocaleListener {

  protected TemplateTextFieldChooserPanel chooser;
  protected JScrollPane scpChooser;

  /** Constructor. */
  public LabelledTemplateTextFieldChooserPanel() {
    setLayout(null);
    setTitle("Template Text Replacement");
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    setBgColor(new Color(202,202,254));
    chooser = new TemplateTextFieldChooserPanel();
    // Scrollbars appear only when the inner area is smaller than the chooser's preferred size.
    scpChooser = new JScrollPane(chooser, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scpChooser.setBorder(null);
    add(scpChooser);
  }
  
  /**
   * Only the chooser is told of locale changes; the title is set once as a literal and never
   * translated.
   */
  public void updateUILocale() {
    chooser.updateUILocale();
  }

  public Dimension getPreferredSize() {
    Insets insets = getInsets();
    // Sizing from the chooser means that, at the preferred size, the scroll pane's viewport can
    // show the whole chooser.
    Dimension pSize = chooser.getPreferredSize();
    pSize.width += insets.left + insets.right;
    pSize.height += insets.top + insets.bottom;
    return pSize;
  }

  public void doLayout() {
    Insets insets = getInsets();
    Dimension mySize = getSize();
    scpChooser.setBounds(insets.left, insets.top, mySize.width - (insets.left + insets.right), mySize.height - (insets.top + insets.bottom));
  }
}
