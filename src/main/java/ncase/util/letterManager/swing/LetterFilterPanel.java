package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

import ncase.swing.DatePanel;
import ncase.swing.LabelledComponent;
import ncase.util.LocaleListener;

/**
  Panel containing all labelled panels that are used to filter letters.
  Contains four separate panels to filter on Dispatch type, Category, Status,
  and Date.
*/

public class LetterFilterPanel extends JPanel implements LocaleListener {

  protected LabelledDispatchChooserPanel ldcpFields;
  protected LabelledStatusFilterPanel    lsfpFields;
  protected LabelledCategoryFilterPanel  lcfpFields;
  protected DatePanel datePanel;

  /** Constructor.
  Adds Dispatch, Date, Category, and Status panels.
  */
  public LetterFilterPanel() {
    setLayout(null);
    setBackground(new Color(202,202,254));
    
    //dispatch selection panel
    ldcpFields = new LabelledDispatchChooserPanel();
    add(ldcpFields);

    //date selection panel
    datePanel = new DatePanel(true);
    // The date panel is wrapped, so the loop in updateUILocale reaches only the wrapper; datePanel
    // is updated directly afterwards.
    add(new LabelledComponent("Date", datePanel));

    //category selection panel
    lcfpFields = new LabelledCategoryFilterPanel();
    add(lcfpFields);

    //status selection panel
    lsfpFields = new LabelledStatusFilterPanel();
    add(lsfpFields);
  }
  
  /** Update the UI to the current locale. */
  public void updateUILocale() {
    for (int i=0; i<getComponentCount(); i++) {
      Component c = getComponent(i);
      if (c instanceof LocaleListener) {
        ((LocaleListener) c).updateUILocale();
      }
    }
    // This covers the wrapped date panel, which the instanceof check above does not reach unless
    // LabelledComponent forwards the call itself.
    datePanel.updateUILocale();
  }

  /**
   * The width is the widest child and the height is the sum of all child heights, matching the
   * vertical stacking in doLayout.
   */
  public Dimension getPreferredSize() {
    Dimension wholeSize = new Dimension(0,0);
    for (int i=0; i<getComponentCount(); i++) {
      Component c = getComponent(i);
      Dimension size = c.getPreferredSize();
      if (size.width > wholeSize.width) {
        wholeSize.width = size.width;
      }
      wholeSize.height += size.height;
    }
    return wholeSize;
  }

  public void doLayout() {
    Dimension wholeSize = getSize();
    int y = 0;
    for (int i=0; i<getComponentCount(); i++) {
      Component c = getComponent(i);
      Dimension size = c.getPreferredSize();
      // Each child gets the full width at its preferred height, stacked in the order it was added.
      c.setBounds(0,y,wholeSize.width,size.height);
      // This forces the child to lay out at once with its new bounds.
      c.doLayout();
      y += size.height;
    }
  }

}//end LetterFilterPanel
