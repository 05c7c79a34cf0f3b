package ncase.util;

import java.awt.Graphics;

/**
 * Roi for a polygon or polyline shape.
 *
 * Draws lines without regard for intensities.
 *
 * @see Roi
 */
public class PolyRoi implements Roi
{
	/** Points defining a polyline */
	private double[][] coords;
	private boolean isClosed;

	public PolyRoi(double[] c, int ndims){
		this(c, ndims, false);
	}
	/**
	 * Create a polygon or polyline, depending on the closed flag.
	 */
	public PolyRoi(double[] c, int ndims, boolean closed){
		this.isClosed = closed;
		// Values come in flat groups of ndims, and a partial trailing group is dropped, so 7
		// values with ndims 2 give 3 points.
		int nPts = c.length/ndims;
		this.coords = new double[nPts][];
		for ( int i=0; i<nPts; i++ ){
			this.coords[i] = new double[ndims];
			for ( int j=0; j<ndims; j++ ) this.coords[i][j] = c[i*ndims + j];
		}
	}
	/**
	 * Create a polygon or polyline, depending on the closed flag.
	 */
	public PolyRoi(short[] s, int ndims, boolean closed){
		this.isClosed = closed;
		int nPts = s.length/ndims;
		this.coords = new double[nPts][];
		for ( int i=0; i<nPts; i++ ){
			this.coords[i] = new double[ndims];
			for ( int j=0; j<ndims; j++ ) this.coords[i][j] = s[i*ndims + j];
		}
	}
	/**
	 * Create a polygon or polyline
	 */
	public PolyRoi(){
	}
	/**
	 * @return "PolyRoi"
	 */
	public String toString(){
		return "PolyRoi";
	}
	/**
	 * Draw the shape into the specified graphics as connected lines.
	 *
	 * @param g		AWT graphics context
	 * @param rx	This shape's relative x offset in the graphics context
	 * @param ry	This shape's relative y offset in the graphics context
	 * @param xScale	This shape's x scale in the graphics context
	 * @param yScale	This shape's y scale in the graphics context
	 */
	public void draw(Graphics g, int rx, int ry, int xScale, int yScale){
		// The no-argument constructor leaves coords null, so nothing is drawn.
		if ( null == this.coords ) return;

		// Each point needs at least 2 values. Any exception, such as an empty point list, ends
		// drawing quietly after the lines already drawn.
		try{
			double[] p0 = this.coords[0];
			// Each value is scaled, truncated to int, then offset: 2.7 with scale 3 and rx 10
			// gives 18.
			int x0 = rx + (int) (p0[0] * xScale);
			int y0 = ry + (int) (p0[1] * yScale);
			for ( int i = 1; i<this.coords.length; i++ ){
				double[] p1 = this.coords[i];
				int x1 = rx + (int) (p1[0] * xScale);
				int y1 = ry + (int) (p1[1] * yScale);
				g.drawLine(x0, y0, x1, y1);
				x0 = x1;
				y0 = y1;
			}
			// A closed shape adds the segment back to the first point.
			if ( this.isClosed ){
				double[] p1 = this.coords[0];
				int x1 = rx + (int) (p1[0] * xScale);
				int y1 = ry + (int) (p1[1] * yScale);
				g.drawLine(x0, y0, x1, y1);
			}
		}
		catch (Exception e){;}
	}
}
