/*
 * A fixed-size panel titled "Errors" that holds a FieldErrorReporter filling the space inside its
 * insets. Because the layout is null, doLayout sets the reporter's size and position by hand on
 * each layout pass.
 */
package ncase.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import ncase.swing.LabelledPanel;

/**
 * A "Fixed" (i.e. not resizable) size Panel containing a FieldErrorReporter
 * <P>It includes a title ("Errors").
 */
public class LabelledFieldErrorReporter extends LabelledPanel {

  private Dimension dimension;
  private Dimension usableDimensions;
  protected FieldErrorReporter reporter;

  public LabelledFieldErrorReporter() {
    this(new Dimension(400, 500));
  }

  public LabelledFieldErrorReporter(Dimension dimension) {
    this.dimension = dimension;
    // Setting the size, preferred, maximum and minimum to one value keeps parent layouts from
    // resizing the panel.
    setSize(dimension);
    setPreferredSize(dimension);
    setMaximumSize(dimension);
    setMinimumSize(dimension);

    setLayout(null);
    setupPanel();
  }

  private void setupPanel() {

    setTitle("Errors");
    setTitleFont(new Font("Arial", Font.BOLD, 12));
    setOpaque(false);
    setBackground(Color.white);

    // The first size comes from the insets present at setup, and doLayout recomputes it later.
    usableDimensions = new Dimension(
        getSize().width - getInsets().right - getInsets().left,
        getSize().height - getInsets().bottom - getInsets().top);

    reporter = new FieldErrorReporter(usableDimensions);
    reporter.setBorder(null);
    add(reporter);
  }

  public void doLayout() {
    // A 400x500 panel with 10-pixel insets on every side gives a 380x480 reporter placed at
    // (10,10).
    usableDimensions = new Dimension(
        getSize().width - getInsets().right - getInsets().left,
        getSize().height - getInsets().bottom - getInsets().top);
    reporter.setSize(usableDimensions);
    reporter.setLocation(getInsets().left, getInsets().top);
  }

  public FieldErrorReporter getErrorReporter() {
    return reporter;
  }
}
