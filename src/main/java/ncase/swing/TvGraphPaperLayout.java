package ncase.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
* Lays out the cells of a screen as rectangles on graph paper: each cell's
* rectangle (put by its index) is scaled from the paper, which is the extent
* of all the rectangles, to the container.
*/
public class TvGraphPaperLayout extends TvGridLayout {

	private Hashtable cells = new Hashtable();
	private boolean maximized;

	public TvGraphPaperLayout() {
		super("1x1");
	}

	/** Places cell index (an Integer) at the rectangle r of the paper. */
	public void put(Object index, Rectangle r) {
		cells.put(index, r);
	}

	public int getCellCount() {
		return cells.size();
	}

	/** A maximized cell fills the container, as in a grid. */
	public void setMaximized(Dimension d, int i) {
		super.setMaximized(d, i);
		maximized = d != null;
	}

	public void layoutContainer(Container mom) {
		// A maximized cell is laid out by the grid and fills the container, so the paper
		// rectangles are ignored.
		if (maximized) {
			super.layoutContainer(mom);
			return;
		}
		// The paper starts at 1x1, so an empty layout never divides by zero. It grows to the
		// farthest right and bottom edges of the rectangles.
		Dimension paper = new Dimension(1, 1);
		for (java.util.Enumeration e = cells.elements(); e.hasMoreElements();) {
			Rectangle r = (Rectangle) e.nextElement();
			paper.width = Math.max(paper.width, r.x + r.width);
			paper.height = Math.max(paper.height, r.y + r.height);
		}
		Insets in = mom.getInsets();
		// Paper units are scaled to pixels. For example, a paper 4 wide in a 400-pixel container
		// gives sx 100, so x 1 with width 2 covers pixels 100 to 300.
		double sx = (double) (mom.getWidth() - in.left - in.right) / paper.width;
		double sy = (double) (mom.getHeight() - in.top - in.bottom) / paper.height;
		for (int i = 0; i < mom.getComponentCount(); i++) {
			Component c = mom.getComponent(i);
			Rectangle r = (Rectangle) cells.get(new Integer(i));
			// A component with no rectangle for its index is hidden, not left where it was.
			if (r == null) {
				c.setVisible(false);
				continue;
			}
			c.setBounds(in.left + (int) (r.x * sx), in.top + (int) (r.y * sy), (int) (r.width * sx), (int) (r.height * sy));
			c.doLayout();
			c.setVisible(true);
		}
	}
}
