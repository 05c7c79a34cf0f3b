package ncase.swing.colour;

import java.awt.Color;

/**
 * Ten flat colour bands, one for each tenth of the window, so levels read as contours.
 */
public class ContourScale extends ExplicitColorScale {

	public static final String NAME = "10% Contours";

	public static final Color[] OVERLAYS = {
		Color.white,Color.green,Color.yellow,Color.orange,Color.pink,
		Color.magenta,Color.red,Color.cyan
	};

	/**
	 * One row a band, from the lowest tenth to the highest.
	 */
	public static final int[][] COLOURS = {
		{0,0,0},{0,0,160},{0,80,255},{0,200,255},{0,200,90},
		{140,230,0},{255,255,0},{255,150,0},{230,0,0},{255,255,255}
	};

	public ContourScale() {
		this(256,null,-1);
	}

	public ContourScale(int quality, Color gridColour, int flags) {
		name = NAME;
		overlays = OVERLAYS;
		colours = COLOURS;
		init(quality,gridColour,flags);
	}

	/**
	 * Entries below the window take the first band and those above it the last; inside, entry i
	 * of a window low..high is in band (i-low+1)*10/(high-low), so a level of n tenths
	 * (getRGB(n/10.0)) falls in band n.
	 */
	protected void setScale(double lowpercent, double highpercent, boolean inverted) {
		if (red == null) {
			return;
		}
		// These are the window's ends as table indices, in proportion to maxPercent. With 256
		// entries and a window from a quarter to three quarters of maxPercent, low is 63 and high
		// is 191.
		int low = (int) (((red.length - 1) * lowpercent) / maxPercent);
		int high = (int) (((red.length - 1) * highpercent) / maxPercent);
		// span is at least 1, so an empty or reversed window never divides by zero.
		int span = Math.max(1, high - low);
		for (int i = 0; i < red.length; i++) {
			// For example, with low 63 and span 128, entry 75 gives (13*10)/128 = band 1.
			int band = (i < low) ? 0 : Math.min(COLOURS.length - 1, (i - low + 1) * COLOURS.length / span);
			if (inverted) {
				band = COLOURS.length - 1 - band;
			}
			// offset shifts where the scale starts in the table, and positions wrap past the end.
			int pos = (i + offset) % red.length;
			red[pos] = (byte) COLOURS[band][0];
			green[pos] = (byte) COLOURS[band][1];
			blue[pos] = (byte) COLOURS[band][2];
		}
	}
}
