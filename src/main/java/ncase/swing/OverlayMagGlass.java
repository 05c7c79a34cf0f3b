/*
 * Paints an enlarged part of the parent pane's grabbed image inside the box, then paints the
 * inherited box over it.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
* A magnifier: the box shows the image under it enlarged.
*/
public class OverlayMagGlass extends OverlayBox {

	private static final int MAGNIFICATION = 2;

	public OverlayMagGlass(JComponent parent, int id, String names, int x, int y, int z) {
		super(parent, id, names, x, y, z);
	}

	public int getNumberOfMeasurements() {
		return 0;
	}

	protected void paintOO(Graphics g, int x, int y, int w, int h) {
		Rectangle r = getFocusBounds(new Dimension(w, h));
		// A TvPane to grab from, a box larger than one pixel and a containing component are all
		// needed.
		if (parent instanceof TvPane && r.width > 1 && r.height > 1 && getParent() != null) {
			BufferedImage im = ((TvPane) parent).grabImage();
			Point c = SwingUtilities.convertPoint(this, getFocus(), parent);
			// The source area is the box size divided by MAGNIFICATION and is centred on the focus
			// in parent coordinates. A 100-pixel box samples 50 pixels, which drawImage stretches
			// to 100.
			int sw = r.width / MAGNIFICATION, sh = r.height / MAGNIFICATION;
			int sx = c.x - sw / 2, sy = c.y - sh / 2;
			g.drawImage(im, x + r.x, y + r.y, x + r.x + r.width, y + r.y + r.height, sx, sy, sx + sw, sy + sh, null);
		}
		// Runs after the image so that whatever the box draws lands on top of it.
		super.paintOO(g, x, y, w, h);
	}
}
