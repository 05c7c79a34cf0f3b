/*
 * Treats the focus bounds as an ellipse: it draws the outline over the inherited painting, writes
 * the ellipse into a byte mask of w by h cells, and estimates its perimeter in physical units. The
 * centre always comes from the fractional x and y, scaled by the target size.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
* A circular (elliptical) region of interest: the ellipse inside the box.
*/
public class OverlayCircle extends OverlayBox {

	public OverlayCircle(JComponent parent, int id, String names, int x, int y, int z) {
		super(parent, id, names, x, y, z);
		showBox = false;
	}

	protected void paintOO(Graphics g, int x, int y, int w, int h) {
		super.paintOO(g, x, y, w, h);
		g.setColor(getForeground());
		Rectangle r = getFocusBounds(new Dimension(w, h));
		g.drawOval(x + r.x, y + r.y, r.width, r.height);
	}

	/**
	 * Writes 0 to the region's cells and leaves all other cells as they were.
	 */
	public void mask(byte[] arr, int w, int h) {
		fill(arr, w, h, (byte) 0);
	}

	/**
	 * Writes 1 to the region's cells, adding them to what arr already holds.
	 */
	public void or(byte[] arr, int w, int h) {
		fill(arr, w, h, (byte) 1);
	}

	/** Sets the cells inside the ellipse, or outside it when inverted, to v. */
	private void fill(byte[] arr, int w, int h, byte v) {
		// The focus bounds are in screen pixels. With an AccessibleData parent they are rescaled
		// by mask size over data bounds, so a 100-pixel box over 200-pixel data bounds becomes 50
		// cells of a 100-cell mask.
		Rectangle rect = getFocusBounds(getSize());
		if (parent instanceof AccessibleData) {
			Rectangle data = ((AccessibleData) parent).getDataBounds();
			rect.width = (int) (rect.width * (double) w / data.width);
			rect.height = (int) (rect.height * (double) h / data.height);
		}
		// A bounds truncated to zero width or height leaves arr untouched.
		double cx = x * w, cy = y * h, rx = rect.width / 2.0, ry = rect.height / 2.0;
		if (rx <= 0 || ry <= 0)
			return;
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				// Each cell is tested at its centre. With cx 5 and rx 2, cell 6 gives dx 0.75,
				// which is inside, and cell 7 gives dx 1.25, which is outside. isInverted flips
				// the test.
				double dx = (i + 0.5 - cx) / rx, dy = (j + 0.5 - cy) / ry;
				if ((dx * dx + dy * dy <= 1.0) != isInverted)
					arr[j * w + i] = v;
			}
	}

	/** The circumference of the ellipse in data units. */
	public double getRoiLength(double pw, double ph) {
		// These bounds are rescaled to the image owner's data size rather than to a mask size.
		Rectangle rect = getFocusBounds(getSize());
		if (parent instanceof AccessibleData) {
			AccessibleData owner = ((AccessibleData) parent).getImageOwner();
			Rectangle data = owner.getDataBounds();
			Dimension d = owner.getDataSize();
			rect.width = (int) (rect.width * (double) d.width / data.width);
			rect.height = (int) (rect.height * (double) d.height / data.height);
		}
		// a and b are the semi-axes times the pixel sizes. When a and b are both 1, the result is
		// π(6 − 4) = 2π.
		double a = rect.width * pw / 2, b = rect.height * ph / 2;
		// Ramanujan's approximation
		return Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (a + 3 * b)));
	}
}
