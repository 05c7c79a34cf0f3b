package ncase.swing.colour;

import java.awt.Color;

/**
 * Colour scale in equal steps of colour, from black through blue, cyan, green, yellow and red to
 * white.
 */
public class CequalScale extends ExplicitColorScale {

	public static final String NAME = "CEqual";

	public static final Color[] OVERLAYS = {
		Color.white,Color.magenta,Color.pink,Color.orange,Color.blue,
		Color.green,Color.red,Color.cyan
	};

	/**
	 * Nine control colours, black first and white last, are passed with 256 to ramp. Their order
	 * is the order of the scale.
	 */
	public static final int[][] COLOURS = ramp(new int[][] {
		{0,0,0},{0,0,140},{0,90,255},{0,200,200},{0,200,0},{200,220,0},{255,150,0},{230,0,0},{255,255,255}
	}, 256);

	public CequalScale() {
		this(256,null,-1);
	}

	public CequalScale(int quality, Color gridColour, int flags) {
		name = NAME;
		overlays = OVERLAYS;
		colours = COLOURS;
		init(quality,gridColour,flags);
	}
}
