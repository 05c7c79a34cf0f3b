/*
 * Lays out up to four sections in a two-by-two grid below a submit bar, and passes report settings
 * through to that bar. Sections can only enter through add(ReportSection, int), which stores them
 * in a cell array. addImpl checks every other add against that array. On each layout pass,
 * calculateRatios turns the sections' minimum sizes, the cells that share a section, the lock
 * flags and any explicit weights into percentage weights. doLayout may then replace the east
 * weight, and calculateSizes turns the weights into the pixel splits that place each section once.
 */
package com.jaltetia.client.report.swing;

import com.jaltetia.client.report.Report;
import com.jaltetia.client.report.ReportCompleteListener;
import com.jaltetia.client.report.datainput.swing.DataInputJPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.util.Arrays;

import reporting.swing.InvalidOrientationException;
import reporting.swing.InvalidPositionException;

/**
 * A swing report that places its sections into the north west, north east, south west
 * and south east cells of a grid, with a submit bar above them. A large section spans
 * two neighbouring cells, either horizontally or vertically.
 *
 * The share of width and height each cell gets is derived from the minimum sizes of
 * the sections, unless a weight has been set explicitly.
 */
public abstract class ReportPane extends DataInputJPanel implements Report
{
  /**
   * Cell indexes into mSections, with rows NORTH and SOUTH and columns WEST and EAST, so adding 1
   * moves one column right and adding 2 moves one row down.
   */
  public static final int NORTH_WEST = 0;
  public static final int NORTH_EAST = 1;
  public static final int SOUTH_WEST = 2;
  public static final int SOUTH_EAST = 3;

  /**
   * add also uses these as the offset from a large section's first cell to its second: HORIZONTAL
   * (1) reaches the next column and VERTICAL (2) the next row.
   */
  public static final int HORIZONTAL = 1;
  public static final int VERTICAL = 2;

  /**
   * One slot per cell; a section that spans two cells is stored in both, and calculateRatios and
   * doLayout detect spans by comparing these references.
   */
  private ReportSection[] mSections = new ReportSection[4];
  private SubmitReportBar mButtonBar;

  /**
   * Pixel splits set by calculateSizes: mNorthX is the width of the north west cell, mSouthX the
   * width of the south west cell, mWestY the height of the north west cell and mEastY the height
   * of the north east cell; the other cells take what remains.
   */
  private int mNorthX = 0;
  private int mEastY = 0;
  private int mSouthX = 0;
  private int mWestY = 0;
  private boolean mLockX = false;
  private boolean mLockY = false;
  /**
   * Percentages of the grid width or height, recomputed on every layout pass; a weight of 100
   * gives a spanning section the whole row or column.
   */
  private int mNorthWeightX = 0;
  private int mWestWeightY = 0;
  private int mSouthWeightX = 0;
  private int mEastWeightY = 0;
  /**
   * A negative value means no explicit weight; zero or more replaces the derived weight at the end
   * of calculateRatios.
   */
  private int mSetNorthWeightX = -1;
  private int mSetWestWeightY = -1;
  private int mSetSouthWeightX = -1;
  private int mSetEastWeightY = -1;
  private int mRespectSize;

  /**
   * Instantiates a new report pane.
   */
  public ReportPane ()
  {
    super();
    // With a null layout, all placement is left to doLayout.
    setLayout(null);

    mButtonBar = new SubmitReportBar (this, null);
    // Calling super.addImpl bypasses this class's addImpl, which would reject the bar because the
    // bar is not in mSections.
    super.addImpl(mButtonBar, null, 0);
  }

  /**
   * Adds a section at the given cell position.
   * 
   * @param so the section
   * @param position the cell position
   */
  public void add (ReportSection so, int position)
  {
    // Valid positions are 0 to 3, and the orientation must be exactly HORIZONTAL or VERTICAL even
    // for a single-cell section.
    if (position < 0 || position >= mSections.length)
      throw new InvalidPositionException (position);
    else if (so.getSectionOrientation() != VERTICAL && 
        so.getSectionOrientation() != HORIZONTAL)
      throw new InvalidOrientationException (so.getSectionOrientation());
    else
    {
      // The section must be in mSections before add(so) runs, because Container.add goes through
      // addImpl, which accepts only components already held there.
      mSections[position] = so;
      add(so);

      // a large section also occupies the neighbouring cell in its orientation
      if (so.getSectionOrientation() > 0 && so.getSectionSize() == 2)
      {
        // Example: a horizontal section at NORTH_WEST (0) also fills NORTH_EAST (1), and a
        // vertical one at NORTH_EAST (1) also fills SOUTH_EAST (3).
        mSections[position + so.getSectionOrientation()] = so;
        if (so.getSectionOrientation() == HORIZONTAL)
          mLockY = true;
        else
          mLockX = true;
      }
    }
  }

  protected void addImpl(Component sc, Object constraints, int position) 
  {
    // Membership is tested by reference against the four cells.
    if (Arrays.asList(mSections).contains(sc))
      super.addImpl (sc, constraints, position);
    else
      throw new IllegalArgumentException ("Cannot add arbritrary components, Use public void add(ReportSection, int) instead..");
  }
  
  public void doLayout ()
  {
    Dimension bSize = mButtonBar.getPreferredSize();
    Insets i = getInsets();
    
    int w = getWidth() - i.left - i.right;
    // The grid gets the inner height minus the bar's preferred height and starts directly below
    // the bar.
    int h = getHeight() - bSize.height - i.top - i.bottom;
    
    mButtonBar.setBounds (i.left, i.top, w, bSize.height);
    
    // This must run before the east override below, since it sets mEastWeightY too.
    calculateRatios ();
    
    // the east weight is taken from the south east section's minimum height when the east split
    // is free: no explicit weight, no row lock and no section spanning the east column or a row
    int tHeight = mSections[SOUTH_EAST].getMinimumSize().height;
    // This replaces whatever calculateRatios chose for the east split in that case.
    if (mSetEastWeightY < 0 && !mLockY
        && mSections[NORTH_EAST] != mSections[SOUTH_EAST]
        && mSections[NORTH_WEST] != mSections[NORTH_EAST]
        && mSections[SOUTH_WEST] != mSections[SOUTH_EAST])
      mEastWeightY = calculateRatio (h - tHeight, tHeight);
    
    // Example of the east override: with h = 400 and a south east minimum height of 100,
    // calculateRatio(300, 100) gives 75, so mEastY becomes 300 and the south east cell gets
    // exactly its minimum of 100.
    calculateSizes (w, h);
    
    // Each of the four slots is dereferenced, so every cell must hold a section by the time the
    // pane is laid out.
    for (int i2 = 0; i2 < mSections.length; i2++)
    {
      ReportSection so = mSections[i2];
      Point p = new Point (i.left, i.top + bSize.height);
      
      Dimension d = new Dimension();
      boolean skip = false;
      
      int oSize = so.getSectionSize();
      
      // The starting cell of a span gets the full extent because calculateRatios set the spanned
      // weight to 100, unless an explicit weight replaced it: a horizontal section at NORTH_WEST
      // gets width mNorthX = w, and a vertical one at NORTH_EAST gets height mEastY = h.
      if (oSize == 2)
      {
        // a large section is laid out only from its first cell
        if (1 == i2 && so.getSectionOrientation() == HORIZONTAL)
          skip = true;
        else if (2 == i2 && so.getSectionOrientation() == VERTICAL)
          skip = true;
        else if (3 == i2)
          skip = true;         
      }
      
      if (!skip) 
      {
        switch (i2)
        {
        case NORTH_WEST:
          d.width  = mNorthX;
          d.height = mWestY;
          break;
        case NORTH_EAST:
          // The north east cell takes the width the north west cell leaves, so together they fill
          // w exactly.
          p.x += mNorthX;
          d.width  = w - mNorthX;
          d.height = mEastY;
          break;
        case SOUTH_WEST:
          p.y += mWestY;
          d.width  = mSouthX;
          d.height = h - mWestY;
          break;
        case SOUTH_EAST:
          p.x += mSouthX;
          // The south east corner uses the south row's column split and the east column's row
          // split, which can differ from the north and west splits when nothing is locked.
          p.y += mEastY;
          d.width  = w - mSouthX;
          d.height = h - mEastY;
          break;
        }
        
        so.setLocation(p);
        so.setSize(d);
      }
    }
  } 

  /**
   * Example: w = 500 with mNorthWeightX = 40 gives mNorthX = 200; results are truncated toward
   * zero.
   */
  private void calculateSizes (int w, int h)
  {
    mNorthX = calculateSize(w, mNorthWeightX);
    mSouthX = calculateSize(w, mSouthWeightX);
    mEastY = calculateSize(h, mEastWeightY);
    mWestY = calculateSize(h, mWestWeightY);
  }

  /**
   * With no spans, each row splits by its two minimum widths and each column by its two minimum
   * heights. A lock instead makes both rows use the widest section of each column, or both columns
   * the tallest of each row. A spanned row or column gets weight 100, and the split across the
   * other direction uses the largest minimum on the opposite side.
   */
  private void calculateRatios ()
  {
    Dimension[] tDims = new Dimension[mSections.length];
    for (int i = 0; i < mSections.length; i++)
      tDims[i] = mSections[i].getMinimumSize();

    boolean northSame, southSame, westSame, eastSame;

    northSame = (mSections[NORTH_WEST] == mSections[NORTH_EAST]);
    southSame = (mSections[SOUTH_WEST] == mSections[SOUTH_EAST]);
    westSame = (mSections[NORTH_WEST] == mSections[SOUTH_WEST]);
    eastSame = (mSections[NORTH_EAST] == mSections[SOUTH_EAST]);

    if ((!northSame && !southSame && !westSame && !eastSame))
    {
      mNorthWeightX = calculateRatio(tDims[NORTH_WEST].width, tDims[NORTH_EAST].width);
      mSouthWeightX = calculateRatio(tDims[SOUTH_WEST].width, tDims[SOUTH_EAST].width);

      mWestWeightY = calculateRatio(tDims[NORTH_WEST].height, tDims[SOUTH_WEST].height);
      mEastWeightY = calculateRatio(tDims[NORTH_EAST].height, tDims[SOUTH_EAST].height);

      if (mLockX)
      {
        // Example: widths NW 100, SW 300, NE 200 and SE 100 give calculateRatio(300, 200) = 60 for
        // both rows.
        mNorthWeightX = calculateRatio (Math.max(tDims[NORTH_WEST].width, tDims[SOUTH_WEST].width), 
            Math.max(tDims[NORTH_EAST].width, tDims[SOUTH_EAST].width));  
        mSouthWeightX = mNorthWeightX;
      }

      if (mLockY)
      {
        mWestWeightY = calculateRatio (Math.max(tDims[NORTH_WEST].height, tDims[NORTH_EAST].height), 
            Math.max(tDims[SOUTH_WEST].height, tDims[SOUTH_EAST].height));
        mEastWeightY = mWestWeightY;
      }
    }
    else 
      if (westSame && !eastSame)
      {
        // A vertical section fills the west column, so both rows split at the same x and only the
        // east column keeps its own row split.
        int w = Math.max(tDims[NORTH_EAST].width, tDims[SOUTH_EAST].width);
        mNorthWeightX = calculateRatio(tDims[NORTH_WEST].width, w);
        mSouthWeightX = mNorthWeightX;
        mWestWeightY = 100;
        mEastWeightY = calculateRatio(tDims[NORTH_EAST].height, tDims[SOUTH_EAST].height);
      }

      else if (eastSame && !westSame)
      {
        int w = Math.max(tDims[NORTH_WEST].width, tDims[SOUTH_WEST].width);
        mNorthWeightX = calculateRatio(w, tDims[NORTH_EAST].width);
        mSouthWeightX = mNorthWeightX;
        mEastWeightY = 100;
        mWestWeightY = calculateRatio(tDims[NORTH_WEST].height, tDims[SOUTH_WEST].height);
      }

        else if (westSame && eastSame)
        {
          mNorthWeightX = calculateRatio(tDims[NORTH_WEST].width, tDims[NORTH_EAST].width);
          mSouthWeightX = mNorthWeightX;
          mEastWeightY = 100;
          mWestWeightY = 100;
        }

          else if (northSame && !southSame) 
          {
            // A horizontal section fills the north row, and its height is weighed against the
            // taller of the two south sections.
            int h = Math.max(tDims[SOUTH_WEST].height, tDims[SOUTH_EAST].height);
            mWestWeightY = calculateRatio(tDims[NORTH_WEST].height, h);
            mEastWeightY = mWestWeightY;
            mNorthWeightX = 100;
            mSouthWeightX = calculateRatio(tDims[SOUTH_WEST].width, tDims[SOUTH_EAST].width);
          }

            else if (southSame && !northSame)
            {
              mWestWeightY = calculateRatio(Math.max(tDims[NORTH_WEST].height, tDims[NORTH_EAST].height), 
                  tDims[SOUTH_WEST].height);
              mEastWeightY = mWestWeightY;
              mSouthWeightX = 100;
              mNorthWeightX = calculateRatio(tDims[NORTH_WEST].width, tDims[NORTH_EAST].width);
            }

              else if (northSame && southSame)
              {
                // With both rows spanned, the rows split by the two spanning sections' heights.
                mNorthWeightX = 100;
                mSouthWeightX = 100;
                mEastWeightY = calculateRatio(tDims[NORTH_WEST].height, tDims[SOUTH_WEST].height);
                mWestWeightY = mEastWeightY;
              }

    // Explicit weights win over every derived case, including the 100 given to a span.
    if (mSetNorthWeightX >= 0)
      mNorthWeightX = mSetNorthWeightX;

    if (mSetSouthWeightX >= 0)
      mSouthWeightX = mSetSouthWeightX;

    if (mSetEastWeightY >= 0)
      mEastWeightY = mSetEastWeightY;

    if (mSetWestWeightY >= 0)
      mWestWeightY = mSetWestWeightY; 
  }

  /*
   * Returns the share of the first value in the sum of both, as a percentage.
   */
  private int calculateRatio (int i, int i2)
  {
    // Computes 100 * i / (i + i2) in float and truncates, so 150 and 50 give 75; a zero first
    // value gives 0, and two zeros give NaN, which the int cast turns into 0.
    return (int)(100.f / ((float)(i + i2) / i));
  }

  private int calculateSize (int p, int v) { return (int)(p / 100.f * v); }

  public Dimension getMinimumSize() {  return getPreferredSize(); }

  /**
   * Takes the wider of the two rows and the taller of the two columns, each summed from the cells'
   * minimum sizes.
   */
  public Dimension getPreferredSize()
  {
    Dimension[] tDims = new Dimension[mSections.length];
    for (int i = 0; i < mSections.length; i++)
      tDims[i] = mSections[i].getMinimumSize();

    int w1 = tDims[NORTH_WEST].width + tDims[NORTH_EAST].width;
    int w2 = tDims[SOUTH_WEST].width + tDims[SOUTH_EAST].width;
    int h1 = tDims[NORTH_WEST].height + tDims[SOUTH_WEST].height;
    int h2 = tDims[NORTH_EAST].height + tDims[SOUTH_EAST].height;

    return new Dimension (Math.max(w1,w2), Math.max(h1,h2));
  } 

  public void setRespectMinimumSize (int amt) { mRespectSize = amt; }

  public boolean isLockX() {
    return mLockX;
  }

  public void setLockX(boolean lockX) {
    mLockX = lockX;
  }

  public boolean isLockY() {
    return mLockY;
  }

  public void setLockY(boolean lockY) {
    mLockY = lockY;
  }

  /**
   * The weight getters return what the last layout pass computed, not a value given to the
   * matching setter.
   */
  public int getNorthWeightX() {
    return mNorthWeightX;
  }

  public int getSouthWeightX() {
    return mSouthWeightX;
  }

  public int getWestWeightY() {
    return mWestWeightY;
  }

  /**
   * The weight setters take effect at the next layout, and a negative value goes back to the
   * derived weight.
   */
  public void setNorthWeightX(int northWeightX) {
    mSetNorthWeightX = northWeightX;
  }

  public void setSouthWeightX(int southWeightX) {
    mSetSouthWeightX = southWeightX;
  }

  public void setWestWeightY(int westWeightY) {
    mSetWestWeightY = westWeightY;
  }

  public void setEastWeightY(int eastWeightY) {
    mSetEastWeightY = eastWeightY;
  }

  /**
   * 
   * @see com.jaltetia.client.report.Report#setCompleteListener(com.jaltetia.client.report.ReportCompleteListener)
   */
  public void setCompleteListener(ReportCompleteListener listener)
  {
    // Forwarded to the bar, which calls this listener when its save button is pressed.
    mButtonBar.setReportCompleteListener(listener);
  }

  /**
   * 
   * @see com.jaltetia.client.report.Report#setDestinationUrl(java.lang.String)
   */
  public void setDestinationUrl(String dest)
  {
    // The bar passes this destination to the listener with each completed report.
    mButtonBar.setDestinationUrl(dest);
  }
}
