package ncase.swing.colour;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

import ncase.util.NCaseUI;

/**
 * This class holds the class names of various color scales. New color scale
 * definitions can be added to the built-in list.
 */
public class ColorScaleFactory {

  /**
   * These numbers index both classes and names, so the three lists must stay in the same order.
   */
  public static final int WHITE_ON_BLACK = 0;
  public static final int BLACK_ON_WHITE = 1;
  public static final int HEAT = 2;
  public static final int THALLIUM = 3;
  public static final int COOL = 4;
  public static final int SOKOLOFF = 5;
  public static final int CONTOUR = 6;
  public static final int CEQUAL = 7;
  public static final int SIXTEEN = 8;
  public static final int VERY_COOL = 9;
  public static final int RAINBOW = 10;
  public static final int THERMAL = 11;
  private final static String[] classes = {
    "WhiteOnBlackScale",
    "BlackOnWhiteScale",
    "HeatScale",
    "ThalliumScale",
    "CoolScale",
    "SokoloffScale",
    "ContourScale",
    "CequalScale",
    "SixteenColours",
    "VeryCoolScale",
    "RainbowScale",
    "ThermalScale",};
  // must be same order as above
  protected static String names[] = {
    "White on Black",
    "Black on White",
    "Heat",
    "Thallium",
    "Cool",
    "Sokoloff",
    "10% Contours",
    "CEqual",
    "Sixteen Colours",
    "Very Cool",
    "Rainbow",
    "Thermal"
  };
  /**
   * Maps a user LUT name to its ColorScale; the scale numbers start at names.length.
   */
  protected static Hashtable userLuts;

  /**
   * Creates a ColorScale object given the scale number and scale.
   *
   * @param n The scale number.
   * @param numLevels Number of color levels for this ColorScale.
   * @param color0 The background color.
   * @param trColorIndex Index of the transparent color.
   * @return Colorscale Object.
   */
  public static ColorScale getScale(
          int n, int numLevels, Color color0, int trColorIndex) {

    // User LUTs are matched by scale number and reused, so init resets the same shared object.
    if (n >= classes.length && userLuts != null) {
      ColorScale cs;
      for (Enumeration e = userLuts.elements(); e.hasMoreElements();) {
        cs = (ColorScale) e.nextElement();
        if (cs.getScaleNum() == n) {
          cs.init(numLevels, color0, trColorIndex);
          return cs;
        }
      }
    }

    ColorScale cs = null;
    try {
      // Numbers past the built in list wrap with modulo, so an unmatched user number still gives a
      // built in scale; a negative n throws before the catch.
      cs = (ColorScale) Class.forName("ncase.swing.colour."
              + classes[n % classes.length]).newInstance();
    } catch (Exception ex) {
      System.out.println("Failed to Load Color class: " + ex.toString());
      // Any loading failure falls back to the plain grey scale.
      cs = new ColorScale();
    }
    cs.init(numLevels, color0, trColorIndex);
    return cs;
  }

  /**
   * Creates a ColorScale object given the scale number and scale.
   *
   * @param n The scale number.
   * @return Colorscale Object.
   */
  public static ColorScale getScale(int n) {
    return getScale(n, 256, (Color) null, -1);
  }

  /**
   * Returns the number of built-in and user defined scales.
   *
   * @return The numberOfDefinedScales value
   */
  public static int getNumberOfDefinedScales() {
    if (userLuts != null) {
      return classes.length + userLuts.size();
    }
    return classes.length;
  }

  /**
   * Returns the name of the given scale.
   *
   * @param scaleNumber the scale number.
   * @return The name value
   */
  public static String getName(int scaleNumber) {
    if (scaleNumber >= 0 && scaleNumber < names.length) {
      return names[scaleNumber];
    }
    if (userLuts == null) {
      return "Scale " + scaleNumber;
    }
    Enumeration en1, en2;
    String name;
    // Keys and elements of a Hashtable enumerate in matching order, so each name pairs with its
    // own scale.
    for (en1 = userLuts.keys(), en2 = userLuts.elements();
            en2.hasMoreElements();) {
      name = (String) en1.nextElement();
      if (((ColorScale) en2.nextElement()).getScaleNum() == scaleNumber) {
        return name;
      }
    }
    return "Scale " + scaleNumber;
  }

  //Returns true if the scale is only black - white or white - black
  public static boolean isMono(int n) {
    if (n < 2) {
      return true;
    } // <2 => black & white scales
    if (n < names.length || userLuts == null
            || n >= names.length + userLuts.size()) {
      // Numbers past every defined scale wrap the same way getScale wraps them.
      return n % names.length < 2;
    } else {
      return true;
    } // user VOI lut
  }

  /**
   * Returns a number given a name.
   *
   * @param name the scale name.
   * @return The number value
   */
  public static int getNumber(String name) {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equalsIgnoreCase(name)) {
        return i;
      }
    }
    Enumeration en1, en2;
    String key;
    ColorScale scale;

    if (userLuts == null) {
      return "bw".equalsIgnoreCase(name) ? 1 : 0;
    }
    for (en1 = userLuts.keys(), en2 = userLuts.elements();
            en2.hasMoreElements();) {
      key = (String) en1.nextElement();
      scale = (ColorScale) en2.nextElement();
      if (key.equalsIgnoreCase(name)) {
        return scale.getScaleNum();
      }
    }

    // Checked only after user names, so a user LUT called bw takes priority.
    if ("bw".equalsIgnoreCase(name)) {
      return 1;
    }
    // Unknown names fall back to scale 0.
    return 0;
  }

  /**
   * Adds a VOI LUT as a ColourScale object.
   */
  public static int addVOILut(String name, int[] lutDescriptor, int[] lutData) {
    return addVOILut(name, lutDescriptor, lutData, 0);
  }

  /**
   * Adds a VOI LUT as a ColourScale object.
   */
  public static int addVOILut(String name, int[] lutDescriptor, int[] lutData, int type) {
    if (userLuts == null) {
      userLuts = new Hashtable();
    }
    ColorScale cs = null;

    try {
      // Type chooses which built in class holds the LUT; it wraps modulo the number of classes.
      cs = (ColorScale) Class.forName("ncase.swing.colour."
              + classes[type % classes.length]).newInstance();
    } catch (Exception ex) {
      cs = new ColorScale();
    }
    int firstValue = lutDescriptor[1];
    // Values above 32767 are read as signed 16 bit; for example 65535 becomes -1. The byte swapped
    // value is only traced.
    if (firstValue > java.lang.Short.MAX_VALUE) {
      int firstValue1 = ((firstValue & 0xFF) << 8);
      int firstValue2 = ((firstValue >> 8) & 0xFF);
      short firstValueSigned = (short) firstValue;
      NCaseUI.trace("ColorScaleFactory", "addVOILut probably signed or byte swapped 'first value' was " + lutDescriptor[1]
              + " signed is " + firstValueSigned + " if byte swapped " + (firstValue1 | firstValue2) + " (using signed)", 3);
      firstValue = firstValueSigned;
    }
    cs.setVOILut(lutData, firstValue, lutDescriptor[0]);

    int sn;
    ColorScale existing = (ColorScale) userLuts.get(name);
    // Replacing a named LUT keeps its number so existing references still resolve.
    if (existing != null) {
      sn = existing.getScaleNum();
    } else {
      // New numbers follow the built in ones; with twelve built ins the first user LUT is 12.
      sn = names.length + userLuts.size();
    }
    cs.setScaleNum(sn);
    cs.setName(name);
    userLuts.put(name, cs);
    return sn;
  }
}
