/*
 * Defines the Sokoloff colour scale as fixed tables handed to ExplicitColorScale: an eight-colour
 * overlay list and a table of three-value rows. The constructors store both, with the name, in
 * inherited fields and then call init.
 */
package ncase.swing.colour;

import java.awt.Color;

public class SokoloffScale extends ExplicitColorScale {

	public static final String NAME = "Sokoloff";

	public static final Color[] OVERLAYS = {
		Color.white,Color.blue,Color.green,Color.yellow,Color.orange,
		Color.pink,Color.magenta,Color.cyan
	};

	/**
	 * Holds 66 rows: an all-zero first row, 64 graded rows and an all-255 last row. The array is
	 * public and shared by every instance, because the constructor assigns it rather than copying
	 * it.
	 */
	public static final int[][] COLOURS = {
		{0,0,0},
		
		{51,0,68},{68,0,119},{68,0,153},
		{68,0,170},{68,0,187},{68,0,221},
		{85,0,238},{102,0,255},{51,34,255},
		{0,68,255},{0,119,255},{0,170,255},
		{0,187,255},{0,204,238},{0,221,255},
		{0,238,255},{0,255,255},{17,255,255},
		{51,255,238},{85,255,238},{85,255,221},
		{85,255,187},{85,255,153},{85,255,119},
		{68,255,85},{51,255,34},{102,255,0},
		{136,255,0},{153,255,0},{170,255,0},
		{187,255,0},{221,255,0},{238,255,0},
		{255,255,0},{255,255,17},{255,255,34},
		{255,255,51},{255,255,68},{255,238,68},
		{255,238,51},{255,204,51},{255,204,34},
		{255,187,34},{255,187,17},{255,170,17},
		{255,170,0},{255,153,0},{255,136,0},
		{255,119,0},{255,102,0},{255,85,0},
		{255,68,0},{255,51,0},{255,34,0},
		{255,17,51},{255,0,119},{255,0,153},
		{255,0,170},{255,34,187},{255,68,204},
		{255,119,204},{255,170,204},{255,187,221},
		{255,204,238},
		
		{255,255,255}
	};
	
	public SokoloffScale() {
		// Default settings: quality 256, no grid colour and flags -1.
		this(256,null,-1);
	}
		
	public SokoloffScale(int quality, Color gridColour, int flags) {
		// Assigned before init is called, so the fields are already set when it runs.
		name = NAME;
		overlays = OVERLAYS;
		colours = COLOURS;
		init(quality,gridColour,flags);
	}
	
}
