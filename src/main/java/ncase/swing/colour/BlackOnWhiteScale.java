package ncase.swing.colour;

import java.awt.Color;

/**
 * A color scale consisting of 256 colors ranging from white to black.
 */
public class BlackOnWhiteScale extends ColorScale
		{
		/** Name of colorscale */
		public final static String NAME = "Black on White";


		/**
		 * Constructs a black on white color scale of 256 colors.
		 */
		public BlackOnWhiteScale()
			{
			// Defaults to 256 entries, no overlay color and an offset of -1; init receives them
			// unchanged.
			this(256,null,-1);
			}

		/**
		 * Constructs a black on white color scale of user defined size
		 * with a user defined overlay color.
		 */
		public BlackOnWhiteScale(int size,Color overlay,int offset)
			{
			this.name = NAME;
			init(size,overlay,offset);
			}

		/** Get the overlay colors specific for the BlackOnWhiteScale. */
		public Color[] getOverlayColors()
			{
			// Black goes first, ahead of the stored overlays, so the returned array is always one
			// longer than overlays.
			Color[] clrs = new Color[overlays.length+1];
			clrs[0] = Color.black;
			System.arraycopy(overlays,0,clrs,1,overlays.length);
			return clrs;
			}

		/**
		 * Set the percentage range [min,max] of the gray ramp inside the
		 * color map. Below the range the map is filled with the start color,
		 * above it with the end color.
		 * @param min lower limit in percent
		 * @param max upper limit in percent
		 * @param inverted true: black to white, false: white to black
		 */
		protected void setScale(double min, double max, boolean inverted)
			{
			if (red == null)
				return;
			// Percentages map onto entries 0..length-1; with 256 entries and maxPercent 100, min
			// 10 gives index 25 and max 90 gives index 229.
			int mn = (int)((red.length-1) * min / maxPercent);
			int mx = (int)((red.length-1) * max / maxPercent);
			int len = mx - mn;
			// A zero or negative span is forced to 1 so the step below never divides by zero.
			if (len<=0)
				len = 1;
			// Gray step per entry, so the ramp spans 0..255 across [mn,mx).
			double dx =  255./((double)len);
			int idx;
			if (inverted)
				{
				for (int i=0 ; i<mn ; i++) {
					// Entries are shifted by offset; indices pushed outside the arrays are skipped
					// by the empty catch.
					idx = i+offset;
					try {
						red[idx] = green[idx] = blue[idx] = 0x00;
						}
					catch (ArrayIndexOutOfBoundsException aioobe) {
						}
					}
				for (int i=mn ; i<mx ; i++) {
					idx = i+offset;
					try {
						// The byte cast wraps, so 128..255 are stored as negative bytes, which is
						// the usual unsigned color value.
						red[idx] = green[idx] = blue[idx] = (byte) ((i-mn)*dx);
						}
					catch (ArrayIndexOutOfBoundsException aioobe) {
						}
					}
				for (int i=mx ; i<red.length ; i++) {
					idx = i+offset;
					try {
						red[idx] = green[idx] = blue[idx] = (byte)0xFF;
						}
					catch (ArrayIndexOutOfBoundsException aioobe) {
						}
					}
				}
			else
				{
				for (int i=0 ; i<mn ; i++) {
					idx = i+offset;
					try {
						red[idx] = green[idx] = blue[idx] = (byte)0xFF;
						}
					catch (ArrayIndexOutOfBoundsException aioobe) {
					    	}
					}
				for (int i=mn ; i<mx ; i++) {
					idx = i+offset;
					try {
						// Descending ramp: 255 at mn, nearing 0 at mx.
						red[idx] = green[idx] = blue[idx] = (byte)(255.0 - (i-mn)*dx);
						}
					catch (ArrayIndexOutOfBoundsException aioobe) {
						}
					}
				for (int i=mx ; i<red.length ; i++) {
					idx = i+offset;
					try {
						red[idx] = green[idx] = blue[idx] = 0x00;
						}
					catch (ArrayIndexOutOfBoundsException aioobe) {
						}
					}
				}
			}

		}
