/*
 * Gives every child of a container the same rectangle inside its insets, so all the layers overlap
 * exactly. The preferred size is the largest child size in each direction, plus the insets.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
* Lays the layers of a TvSet one over the other, each filling the container.
*/
public class OverlayLayout implements LayoutManager {

	/**
	 * No constraints are kept, because layout reads the container's children directly.
	 */
	public void addLayoutComponent(String name, Component c) {
	}

	public void removeLayoutComponent(Component c) {
	}

	/**
	 * Width and height are maximised separately: children of 100x20 and 40x80 give 100x80 before
	 * the insets.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Dimension d = new Dimension(0, 0);
		for (int i = 0; i < parent.getComponentCount(); i++) {
			Dimension p = parent.getComponent(i).getPreferredSize();
			d.width = Math.max(d.width, p.width);
			d.height = Math.max(d.height, p.height);
		}
		Insets in = parent.getInsets();
		d.width += in.left + in.right;
		d.height += in.top + in.bottom;
		return d;
	}

	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(0, 0);
	}

	/**
	 * A container smaller than its insets gives a negative size, which is passed on unchanged.
	 */
	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int w = parent.getWidth() - in.left - in.right, h = parent.getHeight() - in.top - in.bottom;
		for (int i = 0; i < parent.getComponentCount(); i++)
			parent.getComponent(i).setBounds(in.left, in.top, w, h);
	}
}
