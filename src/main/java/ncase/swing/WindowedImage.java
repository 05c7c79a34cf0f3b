package ncase.swing;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Enumeration;
import java.util.Hashtable;

import ncase.util.NCaseUI;

/**
* An extension of java.awt.image.BufferedImage that 
* windows image data using a window-level & window-width
* or window-min & window-max, as well as using a color index model
* look-up table.
*/
public class WindowedImage extends BufferedImage
{
	/**
	 * Window bounds after any LUT mapping.
	 */
	private double winMin = 0.0;
	private double winMax = 0.0;

	/**
	 * Window bounds as last passed to setWindow, before any LUT mapping; setLut re-applies the
	 * window only when either is nonzero.
	 */
	private double inMin = 0.0;
	private double inMax = 0.0;

	/** table to apply window range */
	private byte[] window;

	/** 16-bit scan line data to be windowed */
	public short[] data;
	/* offset to data */
	public int offset;
	
	/** table to apply VOI LUT [x]=pixelvalue */
	public int[] lut;
	public int lutFirstValue;
	public int lutLength;

	/** visual width of image with overlay */
	public int width;
	
	/** visual height of image with overlay */
	public int height; 
	
	/** offset to the upper left corner of sourcewidth X sourceheight inside the model */
	public int sourceoffset = 0;
	
	/** width of image from the source without resizing */
	public int sourcewidth;
	public int sourceheight;
	
	/** maskable overlays */
	protected java.util.Hashtable masks;
	
	/** optional mask; output pixels where it is nonzero are cleared to black */
	protected byte[] zmask;
	
	/** redraw with Image.BLACK as transparent */
	protected boolean transparent;
		
	/**
	 * Windowed grayscale image; a window table is built for large sources.
	 */
	public WindowedImage (int width, int height, int sourceoffset, int sourcewidth, int sourceheight) {
		super(sourcewidth, sourceheight, BufferedImage.TYPE_BYTE_GRAY);
		this.sourceoffset = sourceoffset;
		this.sourcewidth = sourcewidth;
		this.sourceheight = sourceheight; 
		this.width = width;
		this.height = height;
		// The 65536-entry window table costs 64 KB, so it is only built when the image has more
		// than 131072 pixels, e.g. 512x512 = 262144 gets a table and 256x256 = 65536 scales each
		// pixel directly.
		if (sourcewidth * sourceheight > 131072)
			window = new byte[65536];
	}
	
	/**
	 * Implicit space model
	 */
	public WindowedImage (int width, int height) {
		super(width, height, BufferedImage.TYPE_BYTE_GRAY);
	}
	
	/**
	 * Windowed image with a layed over IndexColorModel defined in the superclass.
	 * @param width visual width for the benefit of maskers
	 * @param height visual height for the benefit of maskers
	 * @param sourceoffset the initial write offset into the model
	 * @param sourcewidth the width of the source into the model
	 * @param sourceheight the height of the source into the model
	 * @param model the index color model to write byte arrays into
	 */
	public WindowedImage (int width, int height, int sourceoffset, int sourcewidth, int sourceheight, IndexColorModel model) {
		super(sourcewidth, sourceheight, BufferedImage.TYPE_BYTE_INDEXED, model);
		this.sourceoffset = sourceoffset;
		this.sourcewidth = sourcewidth;
		this.sourceheight = sourceheight; 
		this.width = width;
		this.height = height;
		if (sourcewidth * sourceheight > 131072)
			window = new byte[65536];
	}
	
	/**
	 * Extends an index color model to implicit space  
	 */
	public WindowedImage (int width, int height, IndexColorModel model) {
		this(width, height, 0, width, height, model);
	}
	
	/**
	 * Constructor for a subimage
	 * @param width visual width for the benefit of maskers
	 * @param height visual height for the benefit of maskers
	 * @param sourceoffset the initial write offset for clients into the model
	 */
	public WindowedImage (int width, int height, int sourceoffset, ColorModel model, WritableRaster raster) {
		super(model, raster, false, null);
		this.width = width;
		this.height = height;
		this.sourceoffset = sourceoffset;
		this.sourcewidth = raster.getWidth();
		this.sourceheight = raster.getHeight();
		if (sourcewidth * sourceheight > 131072)
			window = new byte[65536];
	}
	
	/**
	 * Superclass constructor for subimages
	 */
	public WindowedImage (ColorModel model, WritableRaster raster) {
		this(raster.getWidth(), raster.getHeight(), 0, model, raster);
	}

	public void flush () {
		super.flush();
		data = null;
		window = null;
	}

	/**
	 * Set a VOI LUT window to constrain output to a target bit range
	 * @param lut values given as output
	 * @param lutFirstValue the VOI to be mapped to an output min value
	 * @param lutLength the VOI range
	 */
	public void setLut (int[] lut, int lutFirstValue, int lutLength) {
		this.lut = lut;
		this.lutFirstValue = lutFirstValue;
		this.lutLength = lutLength;
		// Re-applying the stored window maps it through the new LUT. Both bounds at zero count as
		// "no window yet" and are skipped.
		if (inMin != 0 || inMax != 0) setWindow(inMin,inMax);
	}

	/**
	 * Sets whether black should be treated as transparent.
	 */
	public void setTransparent (boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * Maskable overlays
	 */
	public void setMasks (java.util.Hashtable masks) {
		this.masks = masks;
	}

	/**
	 * Render an uint16 scanline that spans the columnar width listed in the constructor
	 *
	 * @param data array of uint16 or intelshorts
	 * @param offset the index of the line to window
	 */
	public void setData (short[] data, int offset) {
		this.data = data;
		this.offset = offset;
		windowData();
	}
	
	/**
	 * @return 0-65535 min as last passed to setWindow, before any LUT mapping
	 */
	public double getWinMin() {
		return inMin;
	}
		
	/**
	 * @return 0-65535 max as last passed to setWindow, before any LUT mapping
	 */
	public double getWinMax() {
		return inMax;
	}
	
	/**
	 * Window data within a bit range to achieve an output range of 0 to 255
	 * @param winMin minimum value to scale the output byte range 0
	 * @param winMax maximum value to scale the output byte range 255
	 */
	public void setWindow (double winMin, double winMax) {
		double scaler;
		int i, uint16Max;

		// validate range over uint16
		if (winMax < 0)
			winMax = 0;
		else if (winMax > 65535)
			winMax = 65535;
		if (winMin < 0)
			winMin = 0;
		else if (winMin > winMax)
			winMin = winMax;
		inMin = winMin;
		inMax = winMax;
	
		/*
		* normalize the overlay vs. voi, if defined
		* if the value is out of LUT range, peg to the first or last LUT value
		*/
		if (lut != null) {
			// A LUT shorter than lutLength ends up here when an index runs out of bounds. The
			// error is only traced, and winMin and winMax keep whatever values they had reached by
			// then.
			try {
				uint16Max = lutFirstValue + lutLength - 1;
				// Inputs outside lutFirstValue..lutFirstValue+lutLength-1 take the first or last
				// LUT entry; inputs inside are passed through the LUT as unsigned 16-bit values.
				if (winMin < lutFirstValue)
					winMin = lut[0];
				else if (winMin > uint16Max)
					winMin = lut[lut.length - 1];
				else
					winMin = (lut[(int)winMin - lutFirstValue] & 65535);
				if (winMax < lutFirstValue)
					winMax = lut[0];
				else if (winMax > uint16Max)
					winMax = lut[lut.length - 1];
				else
					winMax = (lut[(int)winMax - lutFirstValue] & 65535);
				// A decreasing LUT can invert the bounds, so they are swapped to keep winMin <=
				// winMax for the table loops.
				if (winMin > winMax) {
					double swap = winMin;
					winMin = winMax;
					winMax = swap;
				}
			} catch (Exception ex) {
				NCaseUI.trace("WindowedImage","setWindow - > " + winMin + "," + winMax + " for VOI LUT:" + ex, 3);
			}
		}

		this.winMin = winMin;
		this.winMax = winMax;

		if (window != null) {
			// Spreads winMax - winMin + 1 input values over 256 output bytes, e.g. 0..1023 gives a
			// scaler of 4, so input 1023 maps to 255.
			scaler = (winMax - winMin + 1.0)/256.0;
			// These three loops must run in this order, since they share i. Values below winMin
			// become black, values inside the window are scaled, and values above winMax become
			// white.
			for (i=0; i < winMin; i++) window[i] = (byte)0;
			for (; i <= winMax; i++) window[i] = (byte)((i - winMin)/scaler);
			for (; i < 65536; i++) window[i] = (byte)255;
		}
		windowData();
	}

	/**
	 * apply overlay masks again
	 */
	public void maskData() {
		Enumeration elements;
		byte[] data;

		// get reference to array in this raster
		if (this.data == null || (data = getOutput()) == null)
			return;

		if (transparent) { }

		// clear anything from the mask larger than 0 by setting black
		if (zmask != null)
			try {
				// There is no bounds check: the loop runs until an index is out of range in either
				// zmask or the output, and that exception ends it. A zmask shorter than the output
				// therefore only masks its own length.
				for (int i = 0;;i++)
					if (zmask[i] != 0)
						data[i] = 0;
			} catch (Exception ex) { }

		// apply masks
		if (masks == null || masks.size() < 1) return;
		// Every value in masks must be a Mask, or the cast throws.
		for (elements = masks.elements(); elements.hasMoreElements();)
			((Mask)elements.nextElement()).mask(data, sourcewidth, sourceheight);
	}

	/**
	 * Applies the frame buffer to the maskable model, applying a short[].
	 */
	public void windowData() {
		int i, imageend;
		// Reading starts at the caller's line offset plus the fixed offset of this subimage inside
		// the source.
		int in=offset + sourceoffset;
		int out=0;
		double scaler;
		byte[] data;
		int uint16Max;
	
		// leave if nothing to do
		if (this.data == null || (data = getOutput()) == null)
			return;
	
		/*
		* window lines within the scan buffer
		*/
		if (sourcewidth == width && window != null) {
			if (lut != null) {
		
				/*
				* apply VOI LUT according to window min and max then
				* look the result up in the window table
				* added min/max around the LUT
				*/
				uint16Max = lutFirstValue + lutLength - 1;
				try {
					// There is no bounds check in these loops: they unroll by four or eight and
					// run until an index leaves data, the output or a table, and the exception
					// ends them. A trailing partial group is written up to that point.
					for(;;) {
						// Java shorts are signed, so raw values of 32768 and above read here as
						// negative and take the below-range branch. The LUT index also uses the
						// signed value.
						if (this.data[in] < lutFirstValue) { data[out++] = window[lut[0] & 0xFFFF]; in++; }
						else if (this.data[in] > uint16Max) { data[out++] = window[lut[lutLength - 1] & 0xFFFF]; in++; }
						else data[out++] = window[lut[this.data[in++] - lutFirstValue] & 0xFFFF];
						if (this.data[in] < lutFirstValue) { data[out++] = window[lut[0] & 0xFFFF]; in++; }
						else if (this.data[in] > uint16Max) { data[out++] = window[lut[lutLength - 1] & 0xFFFF]; in++; }
						else data[out++] = window[lut[this.data[in++] - lutFirstValue] & 0xFFFF];
						if (this.data[in] < lutFirstValue) { data[out++] = window[lut[0] & 0xFFFF]; in++; }
						else if (this.data[in] > uint16Max) { data[out++] = window[lut[lutLength - 1] & 0xFFFF]; in++; }
						else data[out++] = window[lut[this.data[in++] - lutFirstValue] & 0xFFFF];
						if (this.data[in] < lutFirstValue) { data[out++] = window[lut[0] & 0xFFFF]; in++; }
						else if (this.data[in] > uint16Max) { data[out++] = window[lut[lutLength - 1] & 0xFFFF]; in++; }
						else data[out++] = window[lut[this.data[in++] - lutFirstValue] & 0xFFFF];
					}
				} catch (Exception ex) { }
		
			} else {
		
				/*
				* apply no VOI LUT version of the algorithm,
				* looking each unsigned value up in the window table
				*/
				try {
					for(;;) {
						// Masking with 0xFFFF turns the signed short into its unsigned 0..65535
						// value, which is exactly the window table range.
						data[out++] = window[this.data[in++] & 0xFFFF];
						data[out++] = window[this.data[in++] & 0xFFFF];
						data[out++] = window[this.data[in++] & 0xFFFF];
						data[out++] = window[this.data[in++] & 0xFFFF];
						data[out++] = window[this.data[in++] & 0xFFFF];
						data[out++] = window[this.data[in++] & 0xFFFF];
						data[out++] = window[this.data[in++] & 0xFFFF];
						data[out++] = window[this.data[in++] & 0xFFFF];
					}
				} catch (Exception ex) { }		
		
			}
			maskData();
			return;
		}
	
		/*
		* full-width lines without a window table: scale each
		* unsigned value directly into the output byte range
		*/
		if (sourcewidth == width) {
			scaler = (winMax - winMin + 1.0)/256.0;
		
			/*
			* apply VOI LUT according according to window range
			*/
			if (lut != null) {
		
				/* remember for >  overflow errors */
				uint16Max = lutFirstValue + lutLength - 1;
				try {
					for(;;) {
						if (this.data[in] < lutFirstValue) {
							if ((i = lut[0] & 0xFFFF) < winMin) data[out++] = 0;
							else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
							else data[out++] = (byte)255;
							in++;
						} else if (this.data[in] > uint16Max) {
							if ((i = lut[lutLength - 1] & 0xFFFF) < winMin) data[out++] = 0;
							else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
							else data[out++] = (byte)255;
							in++;
						} else {
							// Here i reuses the loop variable as a temporary for the LUT output.
							if ((i = lut[this.data[in++] - lutFirstValue] & 0xFFFF) < winMin) data[out++] = 0;
							else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
							else data[out++] = (byte)255;
						}
						if (this.data[in] < lutFirstValue) {
							if ((i = lut[0] & 0xFFFF) < winMin) data[out++] = 0;
							else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
							else data[out++] = (byte)255;
							in++;
						} else if (this.data[in] > uint16Max) {
							if ((i = lut[lutLength - 1] & 0xFFFF) < winMin) data[out++] = 0;
							else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
							else data[out++] = (byte)255;
							in++;
						} else {
							if ((i = lut[this.data[in++] - lutFirstValue] & 0xFFFF) < winMin) data[out++] = 0;
							else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
							else data[out++] = (byte)255;
						}
						if (this.data[in] < lutFirstValue) {
							if ((i = lut[0] & 0xFFFF) < winMin) data[out++] = 0;
							else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
							else data[out++] = (byte)255;
							in++;
						} else if (this.data[in] > uint16Max) {
							if ((i = lut[lutLength - 1] & 0xFFFF) < winMin) data[out++] = 0;
							else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
							else data[out++] = (byte)255;
							in++;
						} else {
							if ((i = lut[this.data[in++] - lutFirstValue] & 0xFFFF) < winMin) data[out++] = 0;
							else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
							else data[out++] = (byte)255;
						}
					}
				} catch (Exception ex) { } 
		
			} else {
		
				/*
				* apply no VOI LUT version of the algorithm
				*/
				try {
					for(;;) {
						if ((i = this.data[in++] & 0xFFFF) < winMin) data[out++] = 0;
						else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
						else data[out++] = (byte)255;
						if ((i = this.data[in++] & 0xFFFF) < winMin) data[out++] = 0;
						else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
						else data[out++] = (byte)255;
						if ((i = this.data[in++] & 0xFFFF) < winMin) data[out++] = 0;
						else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
						else data[out++] = (byte)255;
						if ((i = this.data[in++] & 0xFFFF) < winMin) data[out++] = 0;
						else if (i <= winMax) data[out++] = (byte)((i - winMin)/scaler);
						else data[out++] = (byte)255;
					}
				} catch (Exception ex) { }
		
			}
			maskData();
			return;
		}
	
		/*
		* subsections: the same algorithms as above, but each source line of
		* sourcewidth values is read and then the input pointer skips ahead to the
		* next line of width values, while the output is filled contiguously.
		*/
		if (window != null) {
			try {
				if (lut != null) {
					uint16Max = lutFirstValue + lutLength - 1;
					for(;;) {
						// Copies one source row of sourcewidth pixels, then skips the remaining
						// width - sourcewidth input values to reach the next row, e.g. width 512
						// and sourcewidth 256 skip 256.
						for (i=0; i++ < sourcewidth;) {
							if (this.data[in] < lutFirstValue) { data[out++] = window[lut[0] & 0xFFFF]; in++; }
							else if (this.data[in] > uint16Max) { data[out++] = window[lut[lutLength - 1] & 0xFFFF]; in++; }
							else data[out++] = window[lut[this.data[in++] - lutFirstValue] & 0xFFFF];
						}
						in += (width - sourcewidth);
					}
				}
				// A LUT loop above only leaves through an exception, so this plain loop runs only
				// when lut is null.
				for(;;) {
					for (i=0; i++ < sourcewidth;)
						data[out++] = window[this.data[in++] & 0xFFFF];
					in += (width - sourcewidth);
				}
			} catch (Exception ex) {
				// Reaching the end of the input or output is the normal way out of the loops, so
				// the masks are applied here and the method returns without falling through to the
				// direct scaling.
				maskData();
				return;
			}
		}

		// This runs only when there is no window table and the rows are narrower than width.
		scaler = (winMax - winMin + 1.0)/256.0;
		try {
			if (lut != null) {
				uint16Max = lutFirstValue + lutLength - 1;
				for(;;) {
					for (i=0; i++ < sourcewidth;) {
						if (this.data[in] < lutFirstValue) {
							if ((imageend = lut[0] & 0xFFFF) < winMin) data[out++] = 0;
							else if (imageend <= winMax) data[out++] = (byte)((imageend - winMin)/scaler);
							else data[out++] = (byte)255;
							in++;
						} else if (this.data[in] > uint16Max) {
							if ((imageend = lut[lutLength - 1] & 0xFFFF) < winMin) data[out++] = 0;
							else if (imageend <= winMax) data[out++] = (byte)((imageend - winMin)/scaler);
							else data[out++] = (byte)255;
							in++;
						} else {
							if ((imageend = lut[this.data[in++] - lutFirstValue] & 0xFFFF) < winMin) data[out++] = 0;
							else if(imageend <= winMax) data[out++] = (byte)((imageend - winMin)/scaler);
							else data[out++] = (byte)255;
						}
					}
					in += (width - sourcewidth);
				}
			} else {
				for(;;) {
					for (i=0; i++ < sourcewidth;) {
						if ((imageend = this.data[in++] & 0xFFFF) < winMin) data[out++] = 0;
						else if (imageend <= winMax) data[out++] = (byte)((imageend - winMin)/scaler);
						else data[out++] = (byte)255;
					}
					in += (width - sourcewidth);
				}
			}
		} catch (Exception ex) {
			maskData();
			return;
		}
	}

	public String toString() {
		byte[] data = getOutput();
		return "WindowedImage[ " + getWidth() + "," + getHeight() + " ] @" + data;
	}

	/**
	 * Dithers the false color image.
	 */
	private void doOrderedDither(byte[] data, int width, int height) {
		int i;
		// This is a 4x4 ordered-dither threshold matrix. A pixel is cleared when its value divided
		// by 8 falls below the threshold for its row and column.
		int[][] dither = { {1,9,3,11}, {13,5,15,7}, {4,12,2,10}, {16,8,14,6} };
		try {
			for (i=0;;i++)
				if (((data[i]&0xff)+1)>>3 < dither[(i/width)%4][(i%4)]) data[i]=0;
		} catch (Exception e) { }
		return;
	}

	/**
	 * Sets a mask whose nonzero entries clear the matching output pixels to black.
	 */
	public void setZMask (byte[] zmask) {
		this.zmask = zmask;
	}
	
	
	public byte[] getOutput() {
		// Returns the raster's own backing array, so writes into it change the image. This needs a
		// byte-backed raster; any other data buffer makes the cast fail.
		return ((DataBufferByte)getRaster().getDataBuffer()).getData();
	}

}
