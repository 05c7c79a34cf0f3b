package ncase.swing.colour;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * Base class for defining image palletes/color scales.
 */
public class ColorScale {

  /*
   * For these purpose color means shade and color scale means grey scale. 
   */

  protected String name = "Predefined White on Black";
  /**
   * Overlay colours are handed out by index; getOverlayColorModel cycles through them, so overlay
   * level i uses entry (i - 1) mod 8.
   */
  protected Color[] overlays = { Color.red, Color.green, Color.blue, Color.orange, Color.pink, Color.magenta, Color.yellow, Color.cyan };

  // full range color model, and the one windowed between background and saturation
  protected transient IndexColorModel cm, windowedCm;

  /**
   * Red, green and blue always have the same length, the scale length, and are rebuilt in place by
   * every makeColorModel call.
   */
  protected byte red[];
  protected byte green[];
  protected byte blue[];
  /**
   * Limits are percentages of maxPercent, not of 100; with maxPercent 200, a saturation of 100 is
   * half way up the scale.
   */
  protected int maxPercent = 100;
  protected double saturation = maxPercent;
  protected double background = 0;
  /**
   * Rotates the ramp by this many levels; entries shifted past either end are dropped and keep
   * their previous values.
   */
  protected int offset = 0;
  /**
   * A negative value means no transparent index.
   */
  protected int transparent = -1;
  protected Color level0; // colour of level 0, can be null
  /**
   * Factory scale number; user LUTs are looked up by this value.
   */
  protected int scaleNum = 0;

  /**
   * The VOI LUT is only stored here; this class never applies it when building the colour models.
   */
  protected int[] lut;
  protected int firstValue, lutLength; // for lut

  protected boolean invertedScale = false; // i.e. white on black

  /**
   * Constructs a ColorScale with the given scaleLength level0 overlay color and
   * transparent index. Note that the actual length of the scale may vary.
   *
   * @param scaleLength length of indexed color scale.
   * @param level0 base color level for overlay display
   * @param transparent index of transparent scale level
   */
  public ColorScale(int scaleLength, Color level0, int transparent) {
    // A scaleLength of 0 or less leaves the arrays null, so the colour models are built lazily on
    // first request.
    init(scaleLength, level0, transparent);
  }

  /**
   * Constructs the default ColorScale.
   */
  public ColorScale() {
  }

  /**
   * Inializes a ColorScale with the given scaleLength level0 overlay color and
   * transparent index. Note that the actual length of the scale may vary.
   *
   * @param scaleLength length of indexed color scale.
   * @param level0 base color level for overlay display.
   * @param transparent index of transparent scale level.
   */
  public void init(int scaleLength, Color level0, int transparent) {
    init(scaleLength, level0, transparent, false);
  }

  /**
   * Initializes a ColorScale with the given scaleLength level0 overlay color and
   * transparent index. Note that the actual length of the scale may vary.
   *
   * @param scaleLength length of indexed color scale.
   * @param level0 base color level for overlay display
   * @param transparent index of transparent scale level
   * @param invertScale if true draw the scale from white to black
   */
  public void init(int scaleLength, Color level0, int transparent, boolean invertScale) {
    // Level0, transparency and inversion are set before the arrays so makeColorModel sees the new
    // values.
    this.level0 = level0;
    this.transparent = transparent;
    this.invertedScale = invertScale;
    // With a non-positive length the previous arrays and models stay in place.
    if (scaleLength > 0) {
      red = new byte[scaleLength];
      green = new byte[scaleLength];
      blue = new byte[scaleLength];
      makeColorModel(invertScale);
    }
  }

  /**
   * Sets the identification number for the ColorScale.
   */
  public void setScaleNum(int n) {
    scaleNum = n;
  }

  /**
   * Returns the identification number for the ColorScale.
   */
  public int getScaleNum() {
    return scaleNum;
  }

  /**
   * Stores a VOI LUT with the ColorScale.
   */
  public void setVOILut(int[] lut, int firstValue, int lutLength) {
    this.lut = lut;
    this.firstValue = firstValue;
    this.lutLength = lutLength;
  }

  /**
   * Returns the length of the stored VOI LUT.
   */
  public int getVOILutLength() {
    return lutLength;
  }

  /**
   * Returns the first value of the stored VOI LUT.
   */
  public int getVOIFirstValue() {
    return firstValue;
  }

  /**
   * Returns the stored VOI LUT.
   */
  public int[] getVOIData() {
    return lut;
  }

  /**
   * Constructs/returns a new IndexColorModel with this scale.
   */
  public ColorModel getColorModel() {
    if (red == null) {
      // Builds a 256 level scale with no transparency when none exists yet.
      init(256, null, -1); // just in case
    }
    return cm;
  }

  /**
   * Inverts the current contrast for this ColorScale.
   */
  public void invertScale(boolean inverted) {
    // Always resets to 256 levels and drops any level0 colour or transparent index set earlier.
    init(256, null, -1, inverted);
  }

  /**
   * Constructs/returns a new IndexColorModel with this scale, and the given
   * parameters.
   */
  public ColorModel getColorModel(boolean inverted) {
    if (red == null) {
      if (inverted) {
        // The inverted default makes index 0 transparent.
        init(256, null, 0);
      } else {
        init(256, null, -1);
      }
      return cm;
    }
    if (inverted) {
      // Returns a fresh model with index 0 transparent and level0 left as the scale shade; cm
      // itself is not changed.
      return getColorModel(null, 0);
    } else {
      return cm;
    }
  }

  /**
   * Constructs/returns a new IndexColorModel with this scale, and the given
   * parameters.
   */
  public ColorModel getColorModel(Color level0, int transparent) {
    // Copies the full range shades of cm so that changing level 0 here never alters the shared scale or cm.
    byte[] red2 = new byte[red.length];
    cm.getReds(red2);
    byte[] green2 = new byte[green.length];
    cm.getGreens(green2);
    byte[] blue2 = new byte[blue.length];
    cm.getBlues(blue2);
    if (level0 != null) {
      red2[0] = (byte) (level0.getRed() & 0xFF);
      green2[0] = (byte) (level0.getGreen() & 0xFF);
      blue2[0] = (byte) (level0.getBlue() & 0xFF);
    }

    IndexColorModel cm3 = null;
    // Assumes init has run; red is null otherwise and this throws.
    if (transparent >= 0) {
      cm3 = new IndexColorModel(8, red2.length, red2, green2, blue2, transparent);
    } else {
      cm3 = new IndexColorModel(8, red2.length, red2, green2, blue2);
    }
    return cm3;
  }

  /**
   * Gets the windowedColorModel attribute of the ColorScale object
   *
   * @return The windowedColorModel value
   */
  public ColorModel getWindowedColorModel() {
    if (red == null) {
      init(256, null, -1); // just in case
    }
    // Same as cm unless background or saturation has moved from 0 and maxPercent.
    return windowedCm;
  }

  /**
   * returns true if this ColorScale is a straight black to white (or
   * vice-versa) one channel gray scale.
   */
  public boolean isMonochrome() {
    // Subclasses with colour entries are expected to override this; the base scale is pure grey.
    return true;
  }

  /**
   * Number of color scale levels in this ColorScale.
   */
  public int getScaleLength() {
    if (red == null) {
      return 0;
    }
    return red.length;
  }

  public Color[] getOverlayColors() {
    return overlays;
  }

  /**
   * Gets the overlayColorModel attribute of the ColorScale object
   *
   * @return The overlayColorModel value
   */
  public IndexColorModel getOverlayColorModel() {

    Color[] o = getOverlayColors();

    byte[] r1 = new byte[256];
    byte[] g1 = new byte[256];
    byte[] b1 = new byte[256];

    // Index 0 is left black and becomes transparent below, so only levels 1 to 255 show overlays.
    for (int i = 1; i < 256; i++) {
      int argb1 = o[(i - 1) % o.length].getRGB();
      r1[i] = (byte) ((argb1 >> 16) & 0xFF);
      g1[i] = (byte) ((argb1 >> 8) & 0xFF);
      b1[i] = (byte) (argb1 & 0xFF);

    }

    return new IndexColorModel(8, r1.length, r1, g1, b1, 0);
  }

  public void setLimits(double saturation, double background) {
    this.saturation = saturation;
    this.background = background;
    // Rebuilds both models at once; the limits take effect only through windowedCm.
    makeColorModel(invertedScale);
  }

  public void setMaxPercent(int maxPercent) {
    this.maxPercent = maxPercent;
    // Keeps saturation within the new range; background is not clamped.
    if (this.saturation > maxPercent) {
      this.saturation = maxPercent;
    }
    makeColorModel(invertedScale);
  }

  public void setScaleRotationOffset(int offset) {
    this.offset = offset;
    makeColorModel(invertedScale);
  }

  public int getScaleRotationOffset() {
    return offset;
  }

  public double getBackground() {
    return background;
  }

  public double getSaturation() {
    return saturation;
  }

  public String getName() {
    return name;
  }

  public void setName(String s) {
    name = s;
  }

  // Implimentation 
  protected void setScale(double lowerPercent, double upperPercent) {
    setScale(lowerPercent, upperPercent, false);
  }

  protected void setScale(double lowerPercent, double upperPercent, boolean invertScale) {

    // Nothing to fill before init has allocated the arrays.
    if (red == null) {
      return; // just paranoia
    }
    // note the percentage in done in terms of maxPercent
    int bottom = (int) (((red.length - 1) * lowerPercent) / (maxPercent));
    // For 256 levels, maxPercent 100, lower 20 and upper 80: bottom = 51, top = 204, difference
    // 153, scale about 1.667.
    int top = (int) (((red.length - 1) * upperPercent) / (maxPercent));
    int difference = top - bottom;
    // Equal or crossed limits would divide by zero or flip the ramp; one step keeps it a hard
    // threshold.
    if (difference <= 0) {
      difference = 1;
    }
    double scale = ((double) (255)) / difference;

    int index = 0;

    if (invertScale) {
      for (int i = 0; i < bottom; i++) {
        index = i + offset;
        // The offset may push an index out of range; those levels are skipped rather than wrapped.
        if (index >= 0 && index < this.red.length) {
          red[index] = green[index] = blue[index] = (byte) (255); // white
        }
      }
      for (int i = bottom; i < top; i++) {
        index = i + offset;
        if (index >= 0 && index < this.red.length) {
          // At i = top - 1 the shade stays just above 0, so the ramp never quite reaches black
          // before the solid part.
          red[index] = green[index] = blue[index] = (byte) (255 - ((i - bottom) * scale));
        }
      }
      for (int i = top; i < this.red.length; i++) {
        index = i + offset;
        if (index >= 0 && index < this.red.length) {
          red[index] = green[index] = blue[index] = 0; // black
        }
      }
    } else {
      for (int i = 0; i < bottom; i++) {
        index = i + offset;
        if (index >= 0 && index < this.red.length) {
          red[index] = green[index] = blue[index] = (byte) (0); // black
        }
      }
      for (int i = bottom; i < top; i++) {
        index = i + offset;
        if (index >= 0 && index < this.red.length) {
          red[index] = green[index] = blue[index] = (byte) ((i - bottom) * scale);
        }
      }
      for (int i = top; i < this.red.length; i++) {
        index = i + offset;
        if (index >= 0 && index < this.red.length) {
          red[index] = green[index] = blue[index] = (byte) (255); // white
        }
      }
    }
  }

  /**
   * Order matters: the full scale is built first for cm, then the same arrays are refilled with
   * the window for windowedCm.
   */
  protected void makeColorModel(boolean invertScale) {

    if (this.red == null) {
      return;
    }
    // The full range build always uses 0 to maxPercent whatever the limits are.
    setScale(0, maxPercent, invertScale);
    // level 0 takes the level0 colour when one is set
    if (level0 != null) {
      red[0] = (byte) (level0.getRed() & 0xFF);
      green[0] = (byte) (level0.getGreen() & 0xFF);
      blue[0] = (byte) (level0.getBlue() & 0xFF);
    }
    if (transparent >= 0) {
      // IndexColorModel copies the arrays, so refilling them for the window below leaves cm
      // unchanged.
      cm = new IndexColorModel(8, red.length, red, green, blue, transparent);
    } else {
      cm = new IndexColorModel(8, red.length, red, green, blue);
    }

    // Without a window the shared model is reused and the arrays keep the full range shades.
    if (this.background == 0 && this.saturation == maxPercent) {
      this.windowedCm = cm;
      return;
    }

    // After this the arrays hold the windowed shades, which getRGB then reads.
    setScale(this.background, this.saturation, invertScale);
    if (level0 != null) {
      red[0] = (byte) (level0.getRed() & 0xFF); // paranoia
      green[0] = (byte) (level0.getGreen() & 0xFF);
      blue[0] = (byte) (level0.getBlue() & 0xFF);
    }

    if (transparent >= 0) {
      windowedCm = new IndexColorModel(8, red.length, red, green, blue, transparent);
    } else {
      windowedCm = new IndexColorModel(8, red.length, red, green, blue);
    }
  }

  /**
   * Describes ColorScale in a human readable form.
   */
  @Override
  public String toString() {
    return "ColorScale " + name;
  }

  /**
   * Disposes the ColorScale.
   */
  public void dispose() {
    // Later calls to getColorModel will rebuild a default scale because red is null.
    windowedCm = cm = null;
    red = null;
    green = null;
    blue = null;
    name = null;
  }

  /**
   * Makes the rgb value of the specified scale level.
   */
  public int getRGB(double level) {
    if (red == null) {
      return 0;
    }
    // Level is a fraction from 0 to 1; with 256 levels, 0.5 gives index 127. Values outside the
    // range are clamped.
    int index = (int) ((red.length - 1) * level);
    if (index < 0) {
      index = 0;
    } else if (index >= red.length) {
      index = red.length - 1;
    }
    // Packs 0xRRGGBB with a zero alpha byte.
    return ((red[index] & 0xff) << 16 | (green[index] & 0xff) << 8 | (blue[index] & 0xff));
  }
}
