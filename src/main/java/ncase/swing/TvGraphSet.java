package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import javax.swing.JScrollPane;

import ncase.util.DataFile;

/**
* Draws sets of curves (time-activity curves, profiles...) as graphs, one
* under the other, each set in its own graph. A marker can show one sample.
* It is painted by its pane, over the pane.
*/
public class TvGraphSet extends JScrollPane {

	private Vector sets = new Vector();	// of GraphCurve[]
	private Color[] colors = { Color.white, Color.red, Color.green, Color.blue, Color.yellow, Color.cyan, Color.magenta };
	private Color background;
	private int preferredGraphHeight = -1;
	private int band = -1, bandColor;

	public TvGraphSet() {
		setOpaque(false);
		setBorder(null);
	}

	/** Adds a graph of the curves of the data's first curve group. */
	public void addCurveSet(DataFile file) {
		if (file == null || file.getNumCurveGroups() < 1)
			return;
		DataFile group = file.getCurveGroup(0);
		int n = group.getNumCurves(0);
		// A negative curve count gives an empty set, which paintGraph skips.
		GraphCurve[] curves = new GraphCurve[Math.max(0, n)];
		for (int i = 0; i < curves.length; i++)
			curves[i] = new GraphCurve(group, i, group.getCurve(0, i, 1));
		sets.addElement(curves);
		layoutGraphs();
	}

	/** The curve colours, and the colour scale whose lowest colour fills the graphs. */
	public void setColors(Color[] colors, IndexColorModel scale) {
		if (colors != null && colors.length > 0)
			this.colors = colors;
		// Entry 0 of the scale fills each plot area. With no scale, the plot is left unfilled.
		background = (scale == null) ? null : new Color(scale.getRGB(0));
		repaint();
	}

	public void setPreferredGraphHeight(int height) {
		preferredGraphHeight = height;
		layoutGraphs();
	}

	/** Marks the sample given in the colour of that index, or none for a negative sample. */
	public void setCurrentBand(int band, int color) {
		this.band = band;
		bandColor = color;
		repaint();
	}

	/** The graphs are laid out as they are painted. */
	public void layoutGraphs() {
		repaint();
	}

	/** Draws the graphs over this set, or over its parent before it is laid out. */
	public void paint(Graphics g) {
		Dimension d = getSize();
		// Before layout this set has no size yet, so the parent's size is used.
		if ((d.width <= 0 || d.height <= 0) && getParent() != null)
			d = getParent().getSize();
		paintGraphs(g, d.width, d.height);
	}

	public void dispose() {
		for (int i = 0; i < sets.size(); i++) {
			GraphCurve[] c = (GraphCurve[]) sets.elementAt(i);
			for (int j = 0; j < c.length; j++)
				c[j].destroy();
		}
		sets.clear();
	}

	/** Draws every graph over the size given. */
	private void paintGraphs(Graphics g, int w, int h) {
		int n = sets.size();
		if (n < 1 || w <= 0 || h <= 0)
			return;
		// Each graph gets an equal share of the height, capped by a positive preferred height. For
		// example, 600 pixels for 3 sets gives 200 each, or 150 each with a preferred height of
		// 150. A height of 0 or -1 means no cap.
		int gh = h / n;
		if (preferredGraphHeight > 0 && preferredGraphHeight < gh)
			gh = preferredGraphHeight;
		for (int i = 0; i < n; i++)
			paintGraph(g, (GraphCurve[]) sets.elementAt(i), 0, i * gh, w, gh);
	}

	private void paintGraph(Graphics g, GraphCurve[] curves, int x, int y, int w, int h) {
		if (curves.length < 1 || curves[0].getData() == null)
			return;
		FontMetrics fm = g.getFontMetrics();
		// The plot leaves a text line above it for the title and one below it for the time labels,
		// plus a 4-pixel margin.
		int top = y + fm.getHeight() + 4, left = x + 4, right = x + w - 4, bottom = y + h - fm.getHeight() - 4;
		if (right <= left || bottom <= top)
			return;
		int samples = curves[0].getData().length;
		// Times come from the first curve, and every curve of the set is drawn against that axis.
		float t0 = curves[0].getTimeInSeconds(0), t1 = curves[0].getTimeInSeconds(samples - 1);
		// Both bounds start at 0, so the value axis always includes zero.
		float min = 0, max = 0;
		for (int i = 0; i < curves.length; i++) {
			min = Math.min(min, curves[i].getMinimum());
			max = Math.max(max, curves[i].getMaximum());
		}
		// Flat data, or a single sample, would give a zero range and divide by zero, so such a
		// range is widened by 1.
		if (max <= min)
			max = min + 1;
		if (t1 <= t0)
			t1 = t0 + 1;
		if (background != null) {
			g.setColor(background);
			g.fillRect(left, top, right - left, bottom - top);
		}
		g.setColor(colors[0]);
		g.drawRect(left, top, right - left, bottom - top);
		g.drawString(curves[0].getTitle() + "  " + curves[0].getDescription(), left, y + fm.getAscent() + 2);
		g.drawString("" + max, left + 2, top + fm.getAscent());
		g.drawString("" + min, left + 2, bottom - fm.getDescent());
		String s = "" + t1;
		g.drawString("" + t0, left, bottom + fm.getAscent() + 2);
		g.drawString(s, right - fm.stringWidth(s), bottom + fm.getAscent() + 2);
		for (int c = 0; c < curves.length; c++) {
			float[] d = curves[c].getData();
			if (d == null)
				continue;
			// Curve c takes colour c+1, keeping colour 0 for the frame and text. Colours wrap when
			// there are more curves than colours.
			g.setColor(colors[(c + 1) % colors.length]);
			int px = 0, py = 0;
			for (int i = 0; i < d.length; i++) {
				int cx = left + (int) ((curves[c].getTimeInSeconds(i) - t0) * (right - left) / (t1 - t0));
				// y grows downwards, so values are measured up from the bottom. With min 0, max 10
				// and a 100-pixel plot, the value 5 lands 50 pixels above the bottom.
				int cy = bottom - (int) ((d[i] - min) * (bottom - top) / (max - min));
				if (i > 0)
					g.drawLine(px, py, cx, cy);
				px = cx;
				py = cy;
			}
		}
		// The marker is drawn only for a sample index inside the first curve.
		if (band >= 0 && band < samples) {
			g.setColor(colors[bandColor % colors.length]);
			int bx = left + (int) ((curves[0].getTimeInSeconds(band) - t0) * (right - left) / (t1 - t0));
			g.drawLine(bx, top, bx, bottom);
		}
	}

}
