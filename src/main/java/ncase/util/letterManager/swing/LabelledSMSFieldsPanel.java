package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import ncase.swing.LabelledPanel;
import ncase.util.LocaleListener;

/** Labelled Panel handling user-input fields for the NCase SMS Message.
    It specifically handles details such as Recipient details and Scheduling details,
    although it does so by dividing the fields into two individual classes.
    @see SMSFieldsPanel
    @see SchedulerPanel
*/

public class LabelledSMSFieldsPanel extends LabelledPanel implements LocaleListener {

  protected SMSFieldsPanel sfpPanel;
  protected SchedulerPanel schedPanel;

  /** Constructor. */
  public LabelledSMSFieldsPanel() {
    setLayout(null);
    setBgColor(new Color(202,202,254));
    setTitle("SMS Details");
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    sfpPanel = new SMSFieldsPanel();
    add(sfpPanel);
    schedPanel = new SchedulerPanel();
    add(schedPanel);
  }
  
  /** Update the UI to the current locale. */
  public void updateUILocale() {
    schedPanel.updateUILocale();
    sfpPanel.updateUILocale();
  }

  /**
   * Width is the wider of the two children and height is their sum, each plus insets. For example,
   * 300x40 over 250x60 with insets of 20 top and 5 elsewhere gives 310x125.
   */
  public Dimension getPreferredSize() {
    // The Dimension returned by the child is modified in place and returned.
    Dimension sizeOne = sfpPanel.getPreferredSize();
    Dimension sizeTwo = schedPanel.getPreferredSize();
    Insets insets = getInsets();
    if (sizeTwo.width > sizeOne.width) {
      sizeOne.width = sizeTwo.width;
    }
    sizeOne.width += insets.left + insets.right;
    sizeOne.height += sizeTwo.height + insets.top + insets.bottom;
    return sizeOne;
  }

  public void doLayout() {
    Dimension pSize = sfpPanel.getPreferredSize();
    Dimension cSize = schedPanel.getPreferredSize();
    Insets insets = getInsets();
    Dimension mySize = getSize();
    // Both children stretch to the full inner width but keep their preferred heights; the
    // scheduler sits directly below the fields panel, and any spare height stays empty.
    sfpPanel.setBounds(insets.left, insets.top, mySize.width - (insets.left + insets.right), pSize.height);
    schedPanel.setBounds(insets.left, insets.top + pSize.height, mySize.width - (insets.left + insets.right), cSize.height);
  }
}
