// Stand-in for the Acrobat Viewer bean (com.adobe.acrobat, no longer to be had): the page
// transform its PDFDocument draws with, a java.awt.geom.AffineTransform.
package com.adobe.acrobat.sidecar;

public class AffineTransform extends java.awt.geom.AffineTransform {

	/** The matrix [a c e; b d f], as in PDF. */
	public AffineTransform(double a, double b, double c, double d, double e, double f) {
		super(a, b, c, d, e, f);
	}
}
