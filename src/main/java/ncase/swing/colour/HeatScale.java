/*
 * Supplies a fixed colour table running from black through dark reds, then orange and yellow, to
 * near white, and hands it to the explicit-table scale. The constructor sets the name, the overlay
 * choices and the table before calling init, so the table is in place when the scale is built. The
 * no-argument constructor passes a size of 256, no overlay and an offset of -1 to the full
 * constructor.
 */
package ncase.swing.colour;

import java.awt.Color;

/**
 * Colour scale running from black through red and yellow to white.
 */
public class HeatScale extends ExplicitColorScale {

  public static final String NAME = "Heat";

  /**
   * Red rises by 4 per row from black until it stops at 252; green starts rising once red has
   * reached 116 and blue once red has reached 228, with blue taking larger steps of 20 near the
   * end before reaching 252.
   */
  public static final int[][] COLOURS = new int[][]{
      {0, 0, 0},
      {4, 0, 0},
      {8, 0, 0},
      {12, 0, 0},
      {16, 0, 0},
      {20, 0, 0},
      {24, 0, 0},
      {28, 0, 0},
      {32, 0, 0},
      {36, 0, 0},
      {40, 0, 0},
      {44, 0, 0},
      {48, 0, 0},
      {52, 0, 0},
      {56, 0, 0},
      {60, 0, 0},
      {64, 0, 0},
      {68, 0, 0},
      {72, 0, 0},
      {76, 0, 0},
      {80, 0, 0},
      {84, 0, 0},
      {88, 0, 0},
      {92, 0, 0},
      {96, 0, 0},
      {100, 0, 0},
      {104, 0, 0},
      {108, 0, 0},
      {112, 0, 0},
      {116, 4, 0},
      {120, 8, 0},
      {124, 12, 0},
      {128, 16, 0},
      {132, 20, 0},
      {136, 24, 0},
      {140, 28, 0},
      {144, 32, 0},
      {148, 36, 0},
      {152, 40, 0},
      {156, 44, 0},
      {160, 48, 0},
      {164, 52, 0},
      {168, 56, 0},
      {172, 60, 0},
      {176, 64, 0},
      {180, 68, 0},
      {184, 72, 0},
      {188, 76, 0},
      {192, 80, 0},
      {196, 84, 0},
      {200, 88, 0},
      {204, 92, 0},
      {208, 96, 0},
      {212, 100, 0},
      {216, 104, 0},
      {220, 108, 0},
      {224, 112, 0},
      {228, 116, 4},
      {232, 120, 8},
      {236, 124, 12},
      {240, 128, 16},
      {244, 132, 20},
      {248, 136, 24},
      {252, 140, 28},
      {252, 144, 32},
      {252, 148, 36},
      {252, 152, 40},
      {252, 156, 44},
      {252, 160, 48},
      {252, 164, 52},
      {252, 168, 56},
      {252, 172, 60},
      {252, 176, 64},
      {252, 180, 68},
      {252, 184, 72},
      {252, 188, 76},
      {252, 192, 80},
      {252, 196, 84},
      {252, 200, 88},
      {252, 204, 92},
      {252, 208, 96},
      {252, 212, 100},
      {252, 216, 104},
      {252, 220, 108},
      {252, 224, 112},
      {252, 228, 116},
      {252, 232, 120},
      {252, 236, 124},
      {252, 240, 128},
      {252, 244, 132},
      {252, 248, 136},
      {252, 252, 140},
      {252, 252, 160},
      {252, 252, 164},
      {252, 252, 168},
      {252, 252, 172},
      {252, 252, 192},
      {252, 252, 196},
      {252, 252, 200},
      {252, 252, 204},
      {252, 252, 224},
      {252, 252, 228},
      {252, 252, 232},
      {252, 252, 236},
      {252, 252, 240},
      {252, 252, 244},
      {252, 252, 248},
      {252, 252, 252}

  };

  /**
   * These colours are assigned to the inherited overlays field by the constructor.
   */
  public static final Color[] OVERLAYS = new Color[]{
      Color.white,
      Color.blue,
      Color.green,
      Color.yellow,
      Color.orange,
      Color.pink,
      Color.magenta,
      Color.cyan
  };

  public HeatScale() {
    this(256
        , null, -1
    );

  }


  public HeatScale(int size, Color overlay, int offset) {
    // The no-argument parent constructor is used so that init runs only after colours is set; if
    // colours were still null, setScale would fall back to the plain colour scale instead of this
    // table.
    super();
    this.name = NAME;
    this.overlays = OVERLAYS;
    this.colours = COLOURS;
    init(size, overlay, offset);
  }

}
