/*
 * Defines the Thallium colour scale for ExplicitColorScale: eight overlay colours and a 16-row
 * table made of an all-zero row, 14 graded rows and an all-255 row. The constructors store these
 * before calling init, and the no-argument form uses quality 256, no grid colour and flags -1.
 */
package ncase.swing.colour;

import java.awt.Color;

public class ThalliumScale extends ExplicitColorScale {

	public static final String NAME = "Thallium";

	public static final Color[] OVERLAYS = {
		Color.white,Color.green,Color.yellow,Color.orange,Color.pink,
		Color.magenta,Color.red,Color.cyan
	};

	public static final int[][] COLOURS = {
		{0,0,0},{0,0,105},{0,0,140},{0,40,140},
		{0,80,150},{0,135,150},{0,200,130},{0,220,90},
		{40,240,0},{150,240,0},{180,210,0},{210,210,0},
		{240,180,0},{240,90,0},{240,0,0},
		
		{255,255,255}
	};
	
	public ThalliumScale() {
		this(256,null,-1);
	}
		
	public ThalliumScale(int quality, Color gridColour, int flags) {
		name = NAME;
		overlays = OVERLAYS;
		colours = COLOURS;
		init(quality,gridColour,flags);
	}
	
}
