/*
 * Builds image write parameters for JPEG 2000 output from a caller's ImageWriteParam, and can
 * print a parameter's settings for inspection. The two shorter overloads delegate to the full
 * builder, passing Double.MAX_VALUE as the rate and null tiling where those are not given. The
 * builder first switches the given parameter to explicit mode with its first compression type. A
 * J2K parameter then gets a freshly built J2K parameter in its place, which is lossy only for a
 * quality strictly between 0 and 1; any other parameter just has the quality set. analyzeParams
 * only reads and prints.
 */
package ncase.util;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.image.BufferedImage;

import javax.imageio.ImageWriteParam;

/**
 * J2K param creation using the stock ImageWriteParam or the J2K specific
 * one depending on the given parameter.
 */
public class JPeg2000Params {
	/**
	 * Create JPEG2000 parameters for BufferedImage at the maximum
	 * encoding rate.
	 */
	public static ImageWriteParam
		createJPeg2000Params(ImageWriteParam par, BufferedImage bimg,
		double quality) {
		// The rate is Double.MAX_VALUE and there is no tiling, but a quality inside (0,1) still
		// selects lossy mode.
		return createJPeg2000Params(par, bimg, quality, Double.MAX_VALUE, null);
	}

	/**
	 * Create JPEG2000 parameters for BufferedImage at the encoding
	 * rate specified (rate).
	 */
	public static ImageWriteParam
		createJPeg2000Params(ImageWriteParam par, BufferedImage bimg,
		double quality, double rate) {
		return createJPeg2000Params(par, bimg, quality, rate, null);
	}
	
	/**
	 * Create JPEG2000 parameters; a quality between 0 and 1 gives lossy
	 * compression at the given rate, otherwise lossless.
	 */
	public static ImageWriteParam
		createJPeg2000Params(ImageWriteParam par, BufferedImage bimg,
		double quality, double rate, int tiling[]) {
		// Determine recommended compression type
		String ctypes[] = par.getCompressionTypes();
		// Explicit mode is set only when the writer offers compression types, and the first listed
		// type is taken as the recommended one.
		if (ctypes != null && ctypes.length > 0) {
			par.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			par.setCompressionType(ctypes[0]);
		}

		if (par instanceof J2KImageWriteParam) {
			try {
				// A new object is built instead of changing par, so the mode and type just set on
				// par are not carried into the returned parameter.
				J2KImageWriteParam jpar = new J2KImageWriteParam();
				// Example: a quality of 0.8 takes the lossy branch, while 0, 1 or 1.5 all take the
				// lossless branch.
				if (quality > 0 && quality < 1) {
					jpar.setLossless(false);
					jpar.setEncodingRate(rate);
					// Tile size from the given tiling, else one tile for the whole image
					if (tiling != null) {
						// tiling needs at least two entries, tile width then tile height; the tile
						// grid offset is 0,0.
						jpar.setTiling(tiling[0], tiling[1], 0, 0);
					}
					else {
						// One tile covers the whole image, for example a single 512x512 tile for a
						// 512x512 image.
						jpar.setTiling(bimg.getWidth(), bimg.getHeight(), 0, 0);
					}
					jpar.setFilter("w5x3");
				}
				else {
					jpar.setEncodingRate(Double.MAX_VALUE);
					jpar.setFilter("w5x3");
					jpar.setLossless(true);
				}
				return jpar;
			}
			catch (Exception e) {
				e.printStackTrace();
				// On failure the caller's par comes back with only the explicit mode and type set
				// above, and no quality applied.
				return par;
			}
		}
		// Only parameters that are not J2K reach this line; the quality is narrowed to float for
		// ImageWriteParam.
		par.setCompressionQuality((float) quality);
		return par;
	}

	/**
	 * Dump out all the relevant characteristic of this parameter.
	 */
	public static void analyzeParams(ImageWriteParam par) {
		System.out.println("ImageWriteParam Analysis...");
		System.out.println("\tcanWriteTiles=" + par.canWriteTiles());
		// Tile details are printed only when the parameter supports tiling.
		if (par.canWriteTiles()) {
			System.out.println("\t\tcanOffsetTiles=" + par.canOffsetTiles());
			System.out.println("\t\ttilingMode=" + par.getTilingMode());
			System.out.println("\t\ttilingSize=" + par.getPreferredTileSizes());
		}
		System.out.println("\tcanWriteProgressive=" +
			par.canWriteProgressive());
		System.out.println("\tcanWriteCompressed=" + par.canWriteCompressed());
		if (par.canWriteCompressed()) {
			System.out.println("\t\tcompressionMode=" + par.getCompressionMode());
			// Type, lossless flag, quality and bit rate are printed only in explicit mode.
			if (par.getCompressionMode() == par.MODE_EXPLICIT) {
				System.out.println("\t\tcompressionType=" +
					par.getCompressionType());
				System.out.println("\t\tlossless=" +
					par.isCompressionLossless());
				float quality = par.getCompressionQuality();
				System.out.println("\t\tquality=" + quality);
				// The bit rate is queried for the quality value read just above.
				System.out.println("\t\tbitRate=" + par.getBitRate(quality));
			}
			String ctypes[] = par.getCompressionTypes();
			if (ctypes == null) {
				System.out.println("\t\tCompressionTypes unspecified");
			}
			else {
				System.out.println("\t\tCompressionTypes=" + ctypes.length);
				for (int i = 0; i < ctypes.length; i++) {
					System.out.println("\t\t\tType[" + i + "]=" + ctypes[i]);
				}
			}
			if (par.getCompressionMode() == par.MODE_EXPLICIT) {
				// ctypes is reused here to hold the quality descriptions.
				ctypes = par.getCompressionQualityDescriptions();
				if (ctypes == null) {
					System.out.println("\t\tCompressionOptions unspecified");
				}
				else {
					System.out.println("\t\tCompressionOptions=" + ctypes.length);
					for (int i = 0; i < ctypes.length; i++) {
						System.out.println("\t\t\tQuality[" + i + "]=" + ctypes[i]);
					}
				}
				float fty[] = par.getCompressionQualityValues();
				if (fty == null) {
					System.out.println("\t\tCompressionValues unspecified");
				}
				else {
					System.out.println("\t\tCompressionValues=" + fty.length);
					for (int i = 0; i < fty.length; i++) {
						System.out.println("\t\t\tValue[" + i + "]=" + fty[i]);
					}
				}
			}
		}

		if (par instanceof J2KImageWriteParam) {
			J2KImageWriteParam jpar = (J2KImageWriteParam) par;
			System.out.println("\tJ2Klossless=" + jpar.getLossless());
			System.out.println("\tJ2KencodingRate=" + jpar.getEncodingRate());
			System.out.println("\tJ2KcompT=" +
				jpar.getComponentTransformation());
			System.out.println("\tJ2KprogressionType=" +
				jpar.getProgressionType());
			System.out.println("\tJ2KfilterType=" + jpar.getFilter());
			int iii[] = jpar.getCodeBlockSize();
			// The code block size is printed only when at least two values are present.
			if (iii != null && iii.length > 1) {
				System.out.println("\tJ2KcodeBlock=" + iii[0] + "," + iii[1]);
			}
		}
	}
}
