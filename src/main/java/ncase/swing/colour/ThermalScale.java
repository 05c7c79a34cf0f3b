package ncase.swing.colour;

import java.awt.Color;

/**
 * Scale running from black through purple, red, orange and yellow to white, as a thermal camera
 * shows heat.
 */
public class ThermalScale extends ExplicitColorScale {

	public static final String NAME = "Thermal";

	public static final Color[] OVERLAYS = {
		Color.white,Color.green,Color.cyan,Color.blue,Color.pink,
		Color.magenta,Color.orange,Color.yellow
	};

	/**
	 * Seven control colours, black first and white last, are passed with 256 to ramp. Their order
	 * is the order of the scale.
	 */
	public static final int[][] COLOURS = ramp(new int[][] {
		{0,0,0},{60,0,110},{190,0,100},{240,40,0},{255,140,0},{255,230,60},{255,255,255}
	}, 256);

	public ThermalScale() {
		this(256,null,-1);
	}

	public ThermalScale(int quality, Color gridColour, int flags) {
		name = NAME;
		overlays = OVERLAYS;
		colours = COLOURS;
		init(quality,gridColour,flags);
	}
}
