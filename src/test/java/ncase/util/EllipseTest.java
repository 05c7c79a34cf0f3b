package ncase.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** The ellipse fitted to a mask by its moments, and drawn back over the image. */
public class EllipseTest {

	@Test
	public void fitsAFilledEllipse() {
		int w = 64, h = 64;
		short[] mask = new short[w * h];
		// semi-axes 10 along x, 20 along y, centred on (30, 25)
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double dx = (x - 30) / 10.0, dy = (y - 25) / 20.0;
				if (dx * dx + dy * dy <= 1)
					mask[y * w + x] = 1;
			}
		Ellipse e = new Ellipse(mask, w, h);
		assertEquals(30, e.xCenter, 0.1);
		assertEquals(25, e.yCenter, 0.1);
		// major and minor are full axis lengths, twice the semi-axes of 20 and 10, with a pixel
		// and a half of slack for the grid.
		assertEquals(40, e.major, 1.5);
		assertEquals(20, e.minor, 1.5);
		// The long axis runs along y, so the angle is a quarter turn; its sign may be either,
		// hence the abs.
		assertEquals(Math.PI / 2, Math.abs(e.angle), 0.01);

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		e.drawEllipse(g, 0, 0, w, h);
		// the outline passes the ends of the axes, not the centre
		assertEquals(0, img.getRaster().getSample(30, 25, 0));
		// The top end of the major axis is at y = 25 - 20 = 5, and the left end of the minor axis
		// at x = 30 - 10 = 20; one pixel either way allows for rounding.
		assertTrue(img.getRaster().getSample(30, 5, 0) > 0 || img.getRaster().getSample(30, 6, 0) > 0);
		assertTrue(img.getRaster().getSample(20, 25, 0) > 0 || img.getRaster().getSample(21, 25, 0) > 0);
	}
}
