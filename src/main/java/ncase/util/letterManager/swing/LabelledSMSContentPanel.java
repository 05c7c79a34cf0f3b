/*
 * Wraps an SMSContentPanel in a titled LabelledPanel of fixed size, placing its one child by hand.
 * The constructor sets all four size hints to the same Dimension before setupPanel runs, so the
 * first inner area is computed from that size. doLayout later recomputes the inner area and fits
 * the content to it.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import ncase.swing.LabelledPanel;

/** Labelled Panel holding the SMS content panel for the LetterManager Package.
    @see SMSContentPanel
*/

public class LabelledSMSContentPanel extends LabelledPanel {

  private Dimension dimension, usableDimensions;
  protected SMSContentPanel content;

  /** Constructor setting the default dimension. */
  public LabelledSMSContentPanel() {
    // With no size given, the panel is 400x100.
    this(new Dimension(400,100));
  }

  /** Constructor that accepts a Dimension to set the panel to. */
  public LabelledSMSContentPanel(Dimension dimension) {
    this.dimension = dimension;
    setSize(this.dimension);
    setPreferredSize(this.dimension);
    setMaximumSize(this.dimension);
    setMinimumSize(this.dimension);
    setLayout(null);
    setupPanel();
  }

  private void setupPanel() {
    setTitle("Text Message");
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    setBgColor(new Color(202,202,254));
    // The inner area is the size minus the insets on each side; for example, 400x100 with insets
    // of 5 all round gives 390x90.
    usableDimensions = new Dimension( getSize().width - getInsets().right - getInsets().left , getSize().height - getInsets().bottom - getInsets().top );
    content = new SMSContentPanel(usableDimensions);
    content.setBorder(null);
    add(content);
  }

  public void doLayout() {
    usableDimensions = new Dimension( getSize().width - getInsets().right - getInsets().left , getSize().height - getInsets().bottom - getInsets().top );
    // The inner area is recomputed on every layout, so the content follows any change in size or
    // insets.
    content.setSize(usableDimensions);
    content.setLocation(getInsets().left, getInsets().top);
  }
}
