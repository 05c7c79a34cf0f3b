package ncase.util;

import java.awt.Dimension;

/**
 * This class will generate a Dimension from an integer value 
 * suitable for arranging a given number of images in a raster.
 * For example ...
 * <pre>
 *  1 will generate (1,1)
 *  9 will generate (3,3)
 * 10 will generate (3,4) if wide=true or (4,3) if wide=false
 * </pre>
 * so you could arrange 10 images into a raster of 4 rows x 3 
 * columns or 3 rows x 4 columns depending on what the ratio of 
 * height:width is for those images. 
 */

public class RasterDimension extends Dimension
{
	public RasterDimension(int n)
	{
		this(n,false);
	}

	public RasterDimension(int n, boolean wide)
	{
		// Starts at 1x1, so any n below 1 yields a single cell instead of a zero-size raster.
		super(1,1);

		if (n<1)
			return;

		// Three is special-cased to 2x2; the general path would give 1x3, a strip rather than a
		// near-square grid.
		if (n==3)
		{
			width = 2;
			height = 2;
			return;
		}

		// Floor of the square root as one side, then grow the other until width*height covers n,
		// e.g. 10 gives 3 and 3, then 3x4.
		width = (int)Math.sqrt(n);
		height = n/width;

		while (n>(height*width))
		{
			if (height>width)
				width++;
			else
				height++;
		}

		// Swap so that wide=false puts the larger side in height.
		if (!wide)
		{
			int i = height;
			height = width;
			width = i;
		}
	}
}
