// Stand-in for the JTwain TWAIN wrapper (a native scanner driver that can't be had here): one
// scanner that is always present and acquires a blank white page.
package net.norlario.jtwain;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class JTwain {

	private static final String SOURCE = "Stand-in Scanner";
	private static boolean dsmOpen, dsOpen;
	private static int pixelType = 2;

	public static boolean init() {
		return true;
	}

	public static void openDSM() throws JTwainException {
		dsmOpen = true;
	}

	public static void closeDSM() throws JTwainException {
		dsOpen = false;
		dsmOpen = false;
	}

	public static String getFirstDS() throws JTwainException {
		if (!dsmOpen)
			throw new JTwainException("source manager not open");
		return SOURCE;
	}

	public static String getDefaultDS() throws JTwainException {
		return getFirstDS();
	}

	public static void openDS(String name) throws JTwainException {
		if (!SOURCE.equals(name))
			throw new JTwainException("no source " + name);
		dsOpen = true;
	}

	public static void closeDS() throws JTwainException {
		dsOpen = false;
	}

	/** 0 black and white, 1 grey, 2 RGB. */
	public static void setPixelType(int type) throws JTwainException, UnsupportedCapabilityException {
		if (type < 0 || type > 2)
			throw new UnsupportedCapabilityException();
		pixelType = type;
	}

	/** A blank A4 page at 100 dpi. */
	public static Image[] acquire() throws JTwainException {
		if (!dsOpen)
			throw new JTwainException("source not open");
		BufferedImage page = new BufferedImage(827, 1169, pixelType == 2 ? BufferedImage.TYPE_INT_RGB
				: pixelType == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_BYTE_BINARY);
		Graphics g = page.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());
		g.dispose();
		return new Image[] { page };
	}

	/** Acquire from the default source, opening and closing it around the scan. */
	public static Image _acquire() throws JTwainException {
		openDSM();
		openDS(getDefaultDS());
		try {
			return acquire()[0];
		} finally {
			closeDSM();
		}
	}
}
