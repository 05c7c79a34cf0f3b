/*
 * Fills the inherited red, green and blue byte tables from an explicit table of RGB rows, or
 * defers to the plain colour scale when no table is set. Positions below low take one end row of
 * the table, positions from low up to high step through the table in order, and positions from
 * high onward take the other end row. The inverted flag swaps which end is used where. Each
 * position is shifted by offset and wrapped by the table length. The ramp helper builds such
 * tables from a few key colours by linear interpolation.
 */
package ncase.swing.colour;

import java.awt.Color;

/**
 * ExplicitColorScale stretches an explicit table of colours over the part of the scale that lies between
 * a low and a high percentage of maxPercent.
 **/
public class ExplicitColorScale extends ColorScale {

  protected int[][] colours;

  public ExplicitColorScale() {
    super();
  }

  public ExplicitColorScale(int size, Color overlay, int offset) {
    super(size, overlay, offset);
  }

  /**
   * A table of n rows running evenly through the key colours, for scales given by a few colours.
   */
  protected static int[][] ramp(int[][] keys, int n) {
    // Row i sits at fraction i/(n-1) along the key list and mixes its two neighbouring keys by the
    // fractional part; e.g. three keys and n=5 give at=1.5 for i=3, so that row is halfway between
    // keys[1] and keys[2].
    int[][] rows = new int[n][3];
    for (int i = 0; i < n; i++) {
      double at = (double) i * (keys.length - 1) / (n - 1);
      // For the last row at equals keys.length-1, so k is clamped to the last pair and f becomes
      // 1, giving exactly the final key instead of reading past the array.
      int k = Math.min((int) at, keys.length - 2);
      double f = at - k;
      for (int c = 0; c < 3; c++) {
        rows[i][c] = (int) Math.round(keys[k][c] + f * (keys[k + 1][c] - keys[k][c]));
      }
    }
    return rows;
  }

  public boolean isMonochrome() {

    return false;
  }

  protected void setScale(double lowpercent, double highpercent, boolean inverted) {
    // without an explicit table the plain colour scale is used


    if (colours == null) {
      super.setScale(lowpercent, highpercent, inverted);
      return;
    }
    if (red == null) {
      return;
    }


    int numcolour = colours.length;
    double spread;

    int low, high, span;
    int pos;

    if (inverted) {

      // low and high are the scale positions at the given shares of maxPercent, truncated; e.g.
      // with 256 entries and lowpercent a quarter of maxPercent, low is (int) 63.75 = 63.
      low = (int) (((red.length - 1) * lowpercent) / maxPercent);
      high = (int) (((red.length - 1) * highpercent) / maxPercent);
      span = high - low;

      // Clamping span to at least 1 keeps the division below from dividing by zero when high is
      // not above low.
      if (span <= 0) {
        span = 1;
      }

      // spread is the number of table rows advanced per scale position; e.g. 101 rows over a span
      // of 50 gives 2, so position low+10 takes row 80 here and row 20 when not inverted.
      spread = ((double) ((numcolour - 1))) / (double) (span);

      for (int i = 0; i < low; i++) {
        // Adding offset rotates the whole scale; writes that land outside the arrays are caught
        // and that position is left unchanged.
        pos = (i + offset) % red.length;
        try {

          red[pos] = (byte) colours[numcolour - 1][0];
          green[pos] = (byte) colours[numcolour - 1][1];
          blue[pos] = (byte) colours[numcolour - 1][2];

        }
        catch (ArrayIndexOutOfBoundsException f) {
        }
      }

      for (int i = low; i < high; i++) {
        pos = (i + offset) % red.length;
        try {
          // The row index counts down from the last row, so the inverted scale runs the table
          // backwards.
          red[pos] = (byte) colours[(int) (numcolour - 1 - (double) ((i - low)) * spread)][0];
          green[pos] = (byte) colours[(int) (numcolour - 1 - (double) ((i - low)) * spread)][1];
          blue[pos] = (byte) colours[(int) (numcolour - 1 - (double) ((i - low)) * spread)][2];
        }
        catch (ArrayIndexOutOfBoundsException f) {
        }
      }


      // Above high the inverted scale holds row 0, the opposite end from the non-inverted branch.
      for (int i = high; i < red.length; i++) {
        pos = (i + offset) % red.length;
        try {
          red[pos] = (byte) colours[0][0];
          green[pos] = (byte) colours[0][1];
          blue[pos] = (byte) colours[0][2];
        }
        catch (ArrayIndexOutOfBoundsException f) {
        }
      }
    }
    else {

      low = (int) (((red.length - 1) * lowpercent) / maxPercent);
      high = (int) (((red.length - 1) * highpercent) / maxPercent);
      span = high - low;

      if (span <= 0) {
        span = 1;
      }

      spread = (((double) numcolour - 1)) / (double) (span);

      for (int i = 0; i < low; i++) {
        pos = (i + offset) % red.length;
        try {

          // The int-to-byte casts keep the low eight bits, so table values 128 to 255 are stored
          // as negative bytes.
          red[pos] = (byte) colours[0][0];
          green[pos] = (byte) colours[0][1];
          blue[pos] = (byte) colours[0][2];

        }
        catch (ArrayIndexOutOfBoundsException f) {
        }
      }

      for (int i = low; i < high; i++) {
        pos = (i + offset) % red.length;
        try {
          // Here the row index counts up from row 0, since (i - low) * spread grows from zero.
          red[pos] = (byte) colours[(int) ((double) ((i - low)) * spread)][0];
          green[pos] = (byte) colours[(int) ((double) ((i - low)) * spread)][1];
          blue[pos] = (byte) colours[(int) ((double) ((i - low)) * spread)][2];
        }
        catch (ArrayIndexOutOfBoundsException f) {
        }
      }

      for (int i = high; i < red.length; i++) {
        pos = (i + offset) % red.length;
        try {
          red[pos] = (byte) colours[numcolour - 1][0];
          green[pos] = (byte) colours[numcolour - 1][1];
          blue[pos] = (byte) colours[numcolour - 1][2];
        }
        catch (ArrayIndexOutOfBoundsException f) {
        }
      }
    }
  }


}
