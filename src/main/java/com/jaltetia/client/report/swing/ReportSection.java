/*
 * A panel carrying two settings that ReportPane reads when it is added: how many cells it covers
 * (1 by default, 2 for a span) and the direction of a span, which is VERTICAL by default.
 */
package com.jaltetia.client.report.swing;

import java.awt.Dimension;

import javax.swing.JPanel;

public abstract class ReportSection extends JPanel {

  private int mSectionSize = 1;
  private int mSectionOrientation = ReportPane.VERTICAL;

  public int getSectionOrientation() {
    return mSectionOrientation;
  }

  public void setSectionOrientation(int sectionOrientation) {
    mSectionOrientation = sectionOrientation;
  }

  public int getSectionSize() {
    return mSectionSize;
  }

  public void setSectionSize(int sectionSize) {
    mSectionSize = sectionSize;
  }

  public Dimension getMinimumSize() {
    return super.getMinimumSize();
  }
}
