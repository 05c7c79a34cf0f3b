package ncase.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

/**
 * The ellipse with the same centre and second moments as a mask: every non-zero pixel of an
 * image counts. Centre in pixels; major and minor are the full axis lengths, angle is the
 * direction of the major axis from the x axis, in radians.
 */
public class Ellipse implements Roi {

	public double xCenter, yCenter, major, minor, angle;
	private int width, height;

	public Ellipse(short[] mask, int width, int height) {
		this.width = width;
		this.height = height;
		double n = 0, sx = 0, sy = 0;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				if (mask[y * width + x] != 0) {
					n++;
					sx += x;
					sy += y;
				}
		// An empty mask leaves the centre, axes and angle at zero.
		if (n == 0)
			return;
		xCenter = sx / n;
		yCenter = sy / n;
		double xx = 0, yy = 0, xy = 0;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				if (mask[y * width + x] != 0) {
					double dx = x - xCenter, dy = y - yCenter;
					xx += dx * dx;
					yy += dy * dy;
					xy += dx * dy;
				}
		// a pixel is a unit square: its own variance is 1/12 along each axis
		xx = xx / n + 1.0 / 12;
		yy = yy / n + 1.0 / 12;
		xy = xy / n;
		// common is the gap between the two eigenvalues of the covariance; e.g. xx=4, yy=1, xy=0
		// gives common 3, major 8 and minor 4.
		double common = Math.sqrt((xx - yy) * (xx - yy) + 4 * xy * xy);
		// a filled ellipse of semi-axis a has a variance of a*a/4 along it
		major = 4 * Math.sqrt((xx + yy + common) / 2);
		minor = 4 * Math.sqrt((xx + yy - common) / 2);
		// The angle is in image coordinates, where y points down.
		angle = 0.5 * Math.atan2(2 * xy, xx - yy);
	}

	/**
	 * Draw the outline, the image being shown at x, y in a w by h area.
	 */
	public void drawEllipse(Graphics g, int x, int y, int w, int h) {
		// Guards the scale below against a division by zero.
		if (width == 0 || height == 0)
			return;
		AffineTransform at = new AffineTransform();
		at.translate(x, y);
		// Maps image pixels onto the display area.
		at.scale(w / (double) width, h / (double) height);
		// Adding 0.5 moves from a pixel's corner to its centre.
		at.translate(xCenter + 0.5, yCenter + 0.5);
		at.rotate(angle);
		((Graphics2D) g).draw(at.createTransformedShape(
				new Ellipse2D.Double(-major / 2, -minor / 2, major, minor)));
	}

	public String toString() {
		return "Ellipse[" + xCenter + "," + yCenter + " " + major + "x" + minor + " " + angle + "]";
	}
}
