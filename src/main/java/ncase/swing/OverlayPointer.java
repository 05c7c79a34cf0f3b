package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Enumeration;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ncase.util.NCaseUI;

/**
* A pointer marks a point of the image (its focus) and shows its label at the
* end of a tail; in line mode it measures the length from the focus to its
* "measure" handle. Its measurements show under the label.
* Subclasses (boxes, angles) add handles of their own; all handles stay inside
* the pointer, which grows and shifts to hold them.
*/
public class OverlayPointer extends OverlayObject {

	/** Length of the tail from the label to the focus. */
	protected static final int TAIL = 16;
	/**
	 * The margin kept around the content, half a handle plus one pixel, so a handle centred on the
	 * content's edge still fits inside the pointer.
	 */
	private static final int M = Draggable.SIZE / 2 + 1;

	protected boolean isLine, isMeasurement, isInverted, isAdjusting, isDragging;
	private boolean masked;

	public OverlayPointer(JComponent parent, int colorIndex, String names, int x, int y, int anchor) {
		super(parent, colorIndex, names, x, y, anchor);
	}

	/**
	* Line mode: the pointer measures from its focus to a second point.
	*/
	public void setLineMode(boolean line) {
		// Clearing pSize lets the next getPreferredSize start from the content again, so the
		// pointer can shrink. The measure handle itself is only added by layoutDraggables, and
		// only for a moveable pointer.
		isLine = line;
		if (!line)
			removeDraggable("measure");
		pSize = null;
	}

	public void setMeasurementsVisible(boolean visible) {
		isMeasurement = visible;
		pSize = null;
		fit();
	}

	/** A moveable pointer gets its handles at once. */
	public void setIsMoveable(boolean moveable) {
		super.setIsMoveable(moveable);
		if (moveable) {
			layoutDraggables();
			fit();
		}
	}

	/** Removes the pointer. */
	public void delete() {
		// Only a masked pointer over AccessibleData is removed as a mask. This happens before the
		// listeners are told of the removal and before the pointer is disposed.
		if (masked && parent instanceof AccessibleData)
			((AccessibleData) parent).removeMask((Mask) this);
		masked = false;
		informListeners(true);
		dispose();
	}

	protected void doExit() {
		delete();
	}

	// ---------------------------------------------------------------- measurements

	public int getNumberOfMeasurements() {
		return 1;
	}

	/**
	* The length of the line, or the value of the pixel under the focus.
	*/
	public String getMeasurement(int i) {
		if (!(parent instanceof AccessibleData))
			return "";
		// Measuring is done on the image owner, not on the parent itself.
		AccessibleData data = ((AccessibleData) parent).getImageOwner();
		Rectangle r = data.getDataBounds();
		Dimension d = data.getDataSize();
		if (isLine) {
			Draggable m = getDraggable("measure");
			// A line with no measure handle, or an image with no area on screen, gives no length;
			// the check also keeps the divisions below off zero.
			if (m == null || r.width <= 0 || r.height <= 0)
				return "";
			Point f = getFocus(), p = getDraggableLocation(m);
			RoiStatistics stats = data.measureMask(null);
			// Screen offset to data pixels to physical units: 50 screen pixels over r.width 200
			// showing d.width 512 gives 128 data pixels, and times pixelWidth 0.5 gives 64.
			double lx = (p.x - f.x) * (double) d.width / r.width * stats.pixelWidth;
			double ly = (p.y - f.y) * (double) d.height / r.height * stats.pixelHeight;
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(1);
			return NCaseUI.getTranslation("Length") + " " + nf.format(Math.sqrt(lx * lx + ly * ly)) + " " + stats.sizeUnits;
		}
		// The pointer's x and y are multiplied by the data size, so they are fractions of it; the
		// product is truncated to a pixel index.
		return data.getPixelDescription((int) (x * d.width), (int) (y * d.height));
	}

	/** The measurements shown, one a line, or null. */
	protected String getMeasurementLines() {
		// Subclasses may report more measurements; with none, the result is null and no
		// measurement area is shown.
		if (!isMeasurement || getNumberOfMeasurements() < 1)
			return null;
		String s = getMeasurement(0);
		for (int i = 1; i < getNumberOfMeasurements(); i++)
			s += "\n" + getMeasurement(i);
		return s;
	}

	private String getLabel() {
		return getValue() == null ? "" : getValue();
	}

	// ---------------------------------------------------------------- geometry

	/** The focus handle, or under the label before there is one. */
	public Point getFocus(Dimension size) {
		Draggable d = getDraggable("focus");
		if (d != null)
			return getDraggableLocation(d);
		// Without handles, the focus sits one tail right of and below the label's default corner,
		// which is where layoutDraggables puts the tail handle.
		return new Point(M + TAIL, M + textSize(getLabel()).height + TAIL);
	}

	public Rectangle getFocusBounds(Dimension size) {
		Point f = getFocus(size);
		return new Rectangle(f.x - Draggable.SIZE / 2, f.y - Draggable.SIZE / 2, Draggable.SIZE, Draggable.SIZE);
	}

	/** Where the label's lower left corner is. */
	private Point getTail() {
		Draggable t = getDraggable("tail");
		if (t != null)
			return getDraggableLocation(t);
		return new Point(M, M + textSize(getLabel()).height);
	}

	/** The label sits above the tail's end. */
	private Rectangle getTextBounds() {
		Dimension t = textSize(getLabel());
		Point p = getTail();
		return new Rectangle(p.x, p.y - t.height, t.width + 2 * TEXT_MARGIN, t.height);
	}

	/** The measurements sit right of the focus, or under the middle of a line. */
	private Rectangle getMeasurementBounds() {
		String s = getMeasurementLines();
		Rectangle r = getFocusBounds(getSize());
		Draggable m = getDraggable("measure");
		if (isLine && m != null) {
			Point f = getFocus(getSize()), p = getDraggableLocation(m);
			r = new Rectangle((f.x + p.x) / 2, (f.y + p.y) / 2 + TEXT_MARGIN, 0, 0);
		}
		if (s == null)
			return new Rectangle(r.x + r.width, r.y, 0, 0);
		Dimension t = textSize(s);
		return new Rectangle(r.x + r.width + TEXT_MARGIN, r.y, t.width + 2 * TEXT_MARGIN, t.height);
	}

	/** The area of the label, the focus, the measurements and the handles. */
	private Rectangle getContentBounds() {
		Rectangle u = getTextBounds().union(getFocusBounds(getSize())).union(getMeasurementBounds());
		// The handles are children of the pointer, so their bounds are already in its coordinates.
		for (Enumeration e = draggables.elements(); e.hasMoreElements();)
			u = u.union(((Component) e.nextElement()).getBounds());
		return u;
	}

	public Dimension getPreferredSize() {
		if (pSize != null)
			return pSize;
		// A moveable pointer gets its handles before it is first measured, so its size includes
		// them.
		if (isMoveable && getDraggable("focus") == null)
			layoutDraggables();
		Rectangle u = getContentBounds();
		// The size runs from the pointer's own origin, not from u.x, and adds a margin M on the
		// right and at the bottom.
		return new Dimension(u.x + u.width + M, u.y + u.height + M);
	}

	/** Hit on the label, the focus or a handle only. */
	public boolean contains(int px, int py) {
		// Most of the pointer's rectangle is see-through; only these parts take the mouse, so
		// clicks elsewhere reach what lies under it.
		if (!super.contains(px, py))
			return false;
		if (getTextBounds().contains(px, py) || getFocusBounds(getSize()).contains(px, py)
				|| getMeasurementBounds().contains(px, py))
			return true;
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c.isVisible() && c.getBounds().contains(px, py))
				return true;
		}
		return false;
	}

	/** The exit button sits at the end of the label. */
	protected void placeExit() {
		Rectangle t = getTextBounds();
		exitButton.setBounds(t.x + t.width, t.y, EXIT_SIZE, EXIT_SIZE);
	}

	protected void layoutDraggables() {
		super.layoutDraggables();
		if (!isMoveable)
			return;
		Point f = getFocus(getSize());
		// The tail handle is added once; later layouts keep it where the user dragged it.
		if (getDraggable("tail") == null) {
			addDraggable("tail", new Point(M, M + textSize(getLabel()).height));
			layoutDraggable(getDraggable("tail"));
		}
		if (isLine && getDraggable("measure") == null) {
			// A new measure handle starts four tails, 64 pixels, to the right of the focus.
			addDraggable("measure", new Point(f.x + 4 * TAIL, f.y));
			layoutDraggable(getDraggable("measure"));
		}
	}

	/**
	* Moves the handle, then keeps all the handles inside: what went past the top
	* or left shifts everything (the next layout moves the pointer back), and the
	* preferred size grows to what went past the right or bottom.
	*/
	public void dragDraggable(Draggable d, int x, int y) {
		super.dragDraggable(d, x, y);
		Rectangle u = getContentBounds();
		// Content reaching to u.x = -10 shifts every handle 10 pixels right.
		int sx = Math.max(0, -u.x), sy = Math.max(0, -u.y);
		if (sx > 0 || sy > 0)
			for (Enumeration e = draggables.elements(); e.hasMoreElements();) {
				Draggable h = (Draggable) e.nextElement();
				h.setOrigin(h.getFX() + sx, h.getFY() + sy);
				layoutDraggable(h);
			}
		fit();
	}

	/**
	* Grows a fixed preferred size to hold the content; true if it grew.
	*/
	private boolean fit() {
		// getPreferredSize returns pSize once it is set, so fit only ever grows the size;
		// shrinking needs pSize cleared first.
		Rectangle u = getContentBounds();
		Dimension p = getPreferredSize();
		int w = u.x + u.width + M, h = u.y + u.height + M;
		if (w <= p.width && h <= p.height)
			return false;
		pSize = new Dimension(Math.max(w, p.width), Math.max(h, p.height));
		return true;
	}

	// ---------------------------------------------------------------- rendering

	protected void paintOO(Graphics g, int x, int y, int w, int h) {
		Point f = getFocus(getSize());
		Rectangle r = getFocusBounds(getSize());
		Point t = getTail();
		g.setColor(getForeground());
		// the tail, from the label to the edge of the focus
		if (getDraggable("tail") != null && !r.contains(t)) {
			// The tail's end is clamped to the focus box: tail (10,10) with a box at (30,40) ends
			// at (30,40).
			int ex = Math.min(Math.max(t.x, r.x), r.x + r.width);
			int ey = Math.min(Math.max(t.y, r.y), r.y + r.height);
			g.drawLine(x + t.x, y + t.y, x + ex, y + ey);
		}
		g.drawLine(x + f.x - 4, y + f.y, x + f.x + 4, y + f.y);
		g.drawLine(x + f.x, y + f.y - 4, x + f.x, y + f.y + 4);
		Draggable m = getDraggable("measure");
		if (isLine && m != null) {
			Point p = getDraggableLocation(m);
			g.drawLine(x + f.x, y + f.y, x + p.x, y + p.y);
			g.drawLine(x + p.x - 4, y + p.y, x + p.x + 4, y + p.y);
			g.drawLine(x + p.x, y + p.y - 4, x + p.x, y + p.y + 4);
		}
		g.setFont(getScaledFont());
		FontMetrics fm = g.getFontMetrics();
		Rectangle b = getTextBounds();
		drawLines(g, fm, getLabel(), x + b.x + TEXT_MARGIN, y + b.y + fm.getAscent());
		String s = getMeasurementLines();
		if (s != null) {
			b = getMeasurementBounds();
			drawLines(g, fm, s, x + b.x + TEXT_MARGIN, y + b.y + fm.getAscent());
		}
	}

	private void drawLines(Graphics g, FontMetrics fm, String s, int tx, int ty) {
		String[] lines = s.split("\n");
		for (int i = 0; i < lines.length; i++, ty += fm.getHeight())
			g.drawString(lines[i], tx, ty);
	}

	// ---------------------------------------------------------------- mouse

	public void mousePressed(MouseEvent e) {
		boolean left = isMoveable && !SwingUtilities.isRightMouseButton(e);
		// Dragging the focus handle counts as moving the whole pointer; every other handle adjusts
		// its shape.
		boolean handle = e.getSource() instanceof Draggable && !"focus".equals(((Draggable) e.getSource()).getID());
		isAdjusting = left && handle;
		isDragging = left && !handle;
		super.mousePressed(e);
	}

	public void mouseReleased(MouseEvent e) {
		// The flags are read before they are cleared, so the mask and the size are updated once,
		// from the final shape, after the release.
		boolean changed = isAdjusting || isDragging;
		isAdjusting = isDragging = false;
		super.mouseReleased(e);
		if (changed) {
			if (masked && parent instanceof AccessibleData)
				((AccessibleData) parent).updateMask((Mask) this);
			fit();
			doReshape();
		}
	}

	/**
	* Measurements on or off, masking the image by a region, and delete.
	*/
	public JPopupMenu makeOOMenu() {
		JPopupMenu menu = new JPopupMenu();
		final JCheckBoxMenuItem measure = new JCheckBoxMenuItem(NCaseUI.getTranslation("Measurements"), isMeasurement);
		final JCheckBoxMenuItem mask = new JCheckBoxMenuItem(NCaseUI.getTranslation("Mask"), masked);
		final JCheckBoxMenuItem invert = new JCheckBoxMenuItem(NCaseUI.getTranslation("Invert Mask"), isInverted);
		final JMenuItem delete = new JMenuItem(NCaseUI.getTranslation("Delete"));
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AccessibleData data = parent instanceof AccessibleData ? (AccessibleData) parent : null;
				if (e.getSource() == measure)
					setMeasurementsVisible(measure.isSelected());
				else if (e.getSource() == delete) {
					delete();
					return;
				} else if (e.getSource() == mask) {
					masked = mask.isSelected();
					if (masked)
						data.addMask((Mask) OverlayPointer.this);
					else
						data.removeMask((Mask) OverlayPointer.this);
				} else {
					isInverted = invert.isSelected();
					if (masked)
						data.updateMask((Mask) OverlayPointer.this);
				}
				doReshape();
			}
		};
		menu.add(measure);
		measure.addActionListener(l);
		// The mask items appear only for a Mask over AccessibleData, which is what the listener's
		// mask branches rely on.
		if (this instanceof Mask && parent instanceof AccessibleData) {
			menu.add(mask);
			mask.addActionListener(l);
			menu.add(invert);
			invert.addActionListener(l);
		}
		menu.add(delete);
		delete.addActionListener(l);
		return menu;
	}
}
