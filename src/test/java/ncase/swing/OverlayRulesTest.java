/*
 * Tests overlay objects on a TvObject parent watched by a TvOverlay: anchoring, fractional moves
 * and drags, hiding, removal, annotation colours, pointer handles, and box and circle masks. It
 * also checks ContourScale bands, TvGraphPaperLayout scaling, TvCursor clients and font scaling.
 * place builds a fresh null-layout panel for each call. The static parent and overlay fields are
 * the only state the tests share, and label and most tests replace parent before use.
 */
package ncase.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ncase.swing.colour.ContourScale;

import org.junit.Test;

/**
 * The rules the overlay objects rest on: where a TvOverlay puts them, how they move, are
 * removed and mask, and the layouts and scales beside them.
 */
public class OverlayRulesTest {

	/** A 400x300 parent in an overlay of the same size, as in a TvSet. */
	static TvObject parent;
	/**
	 * Replaced by each call to place.
	 */
	static TvOverlay overlay;

	static OverlayObject place(OverlayObject o) {
		// A null layout keeps the bounds set below exactly as given.
		JPanel set = new JPanel(null);
		overlay = new TvOverlay();
		overlay.setBounds(0, 0, 400, 300);
		parent.setBounds(0, 0, 400, 300);
		set.add(overlay);
		set.add(parent);
		// Registered before the object is added, so the overlay hears of the addition.
		parent.addOverlayObjectListener(overlay);
		parent.addOverlayObject(o);
		return o;
	}

	static OverlayObject label(int anchor) {
		parent = new TvObject();
		// A fresh parent for each label, so no objects from an earlier test are carried over.
		return new OverlayObject(parent, 0, "Label", -1, -1, anchor);
	}

	@Test
	public void snappedObjectsSitAtTheirAnchorAndMovedOnesKeepTheirFocusOnTheirFraction() {
		OverlayObject se = place(label(4));
		Rectangle b = se.getBounds();
		// south east: right 8 and bottom 4 pixels in
		assertEquals(400 - 8, b.x + b.width);
		assertEquals(300 - 4, b.y + b.height);
		OverlayObject moved = place(label(7));
		moved.setIsMoveable(true);
		// Fractions of the 400x300 parent: 0.25 * 400 = 100 and 0.5 * 300 = 150, where the focus
		// point must land.
		moved.setLocation(0.25, 0.5);
		Point f = moved.getFocus();
		assertEquals(100, moved.getX() + f.x);
		assertEquals(150, moved.getY() + f.y);
		// a drag moves it by the pointer's movement, and its fraction follows
		moved.mousePressed(new java.awt.event.MouseEvent(moved, 501, 0, 16, 5, 5, 1, false));
		moved.mouseDragged(new java.awt.event.MouseEvent(moved, 506, 0, 16, 45, 35, 1, false));
		moved.mouseReleased(new java.awt.event.MouseEvent(moved, 502, 0, 16, 5, 5, 1, false));
		// 40 / 400 = 0.1 added to 0.25 gives 0.35, and 30 / 300 = 0.1 added to 0.5 gives 0.6.
		assertEquals(0.35, moved.x, 1e-9);
		assertEquals(0.6, moved.y, 1e-9);
	}

	@Test
	public void objectsOfAHiddenOrSmallParentAreNotShownNorHit() {
		OverlayObject o = label(4);
		// The minimum of 500x500 exceeds the 400x300 parent, so the object takes no hit even at
		// (2, 2).
		o.setMinimumParentSize(500, 500);
		place(o);
		assertFalse(o.contains(2, 2));
		parent.setVisible(false);
		assertFalse(o.visibleParent());
	}

	@Test
	public void exitRemovesTheObjectFromItsParentAndTheOverlay() {
		OverlayObject o = place(label(7));
		o.setIsMoveable(true);
		o.doExit();
		assertNull(o.getParent());
		assertEquals(0, parent.getOwnedOverlayObjects().length);
	}

	@Test
	public void aNewAnnotationTakesTheLeastUsedColour() {
		parent = new TvObject();
		// Two annotations use colour 0 and one uses colour 1; the next expected is 1, the less
		// used of the two.
		int[] colours = { 0, 0, 1 };
		for (int i = 0; i < colours.length; i++) {
			OverlayObject o = new OverlayObject(parent, colours[i], "A", -1, -1, 7);
			o.setIsAnnotation(true);
			parent.addOverlayObject(o);
		}
		assertEquals(1, parent.getNextOverlayColor());
	}

	@Test
	public void aHandleDraggedPastTheEdgeShiftsThePointerWhichStaysOnItsPoint() {
		parent = new TvObject();
		OverlayPointer p = new OverlayPointer(parent, 0, "P", -1, -1, 1);
		place(p);
		p.setIsMoveable(true);
		p.setLocation(0.5, 0.5);
		Draggable tail = p.getDraggable("tail");
		Point before = p.getDraggableLocation(tail);
		// no move: the handle stays
		p.liftDraggable(tail, 0, 0);
		p.dragDraggable(tail, 0, 0);
		assertEquals(before, p.getDraggableLocation(tail));
		// Dragging 100 to the left pushes the handle past the edge; after reshaping, the handle is
		// back inside, while the focus stays at 0.5 of 400x300, that is (200, 150).
		p.dragDraggable(tail, -100, 0);
		p.doReshape();
		assertTrue(p.getDraggableLocation(tail).x > 0);
		Point f = p.getFocus();
		assertEquals(200, p.getX() + f.x);
		assertEquals(150, p.getY() + f.y);
	}

	@Test
	public void boxAndCircleMasksCoverTheirRegionOrTheRestWhenInverted() {
		parent = new TvObject();
		parent.setBounds(0, 0, 100, 100);
		OverlayBox box = new OverlayBox(parent, 0, "B", -1, -1, 1);
		// A 200x200 box over a 100x100 parent; or sets mask cells of a 100 * 100 byte array.
		box.setBounds(0, 0, 200, 200);
		box.x = box.y = 0.5;
		byte[] a = new byte[100 * 100];
		box.or(a, 100, 100);
		int in = count(a);
		assertTrue(in > 0 && in < 10000);
		box.isInverted = true;
		byte[] b = new byte[100 * 100];
		box.or(b, 100, 100);
		// The inverted mask must be the exact complement of the 10,000 cells.
		assertEquals(10000 - in, count(b));
		OverlayCircle c = new OverlayCircle(parent, 0, "C", -1, -1, 1);
		c.setBounds(0, 0, 200, 200);
		c.x = c.y = 0.5;
		byte[] d = new byte[100 * 100];
		c.or(d, 100, 100);
		// The circle should cover about pi / 4, roughly 0.785, of the box's cells, within 0.05.
		assertEquals(Math.PI / 4, count(d) / (double) in, 0.05);
	}

	@Test
	public void aBoxOverTheCornerMasksOnlyItsPartInside() {
		parent = new TvObject();
		parent.setBounds(0, 0, 100, 100);
		OverlayBox box = new OverlayBox(parent, 0, "B", -1, -1, 1);
		box.setBounds(0, 0, 200, 200);
		box.x = box.y = 0.5;
		byte[] a = new byte[100 * 100];
		box.or(a, 100, 100);
		int in = count(a);
		// With its centre at the corner, about a quarter of the box lies inside; the tolerance is
		// the square root of the full count.
		box.x = box.y = 0;
		byte[] b = new byte[100 * 100];
		box.or(b, 100, 100);
		// a quarter of the box lies inside, in the top left corner
		assertEquals(in / 4.0, count(b), Math.sqrt(in));
	}

	/**
	 * Sums the bytes, which counts the set cells when or writes ones.
	 */
	static int count(byte[] a) {
		int n = 0;
		for (int i = 0; i < a.length; i++)
			n += a[i];
		return n;
	}

	@Test
	public void contourScaleHasTenEqualBandsAndTenthsFallInTheirOwn() {
		ContourScale s = new ContourScale();
		HashSet colours = new HashSet();
		// The ten tenths 0.0 to 0.9 must give ten different colours.
		for (int i = 0; i < 10; i++)
			colours.add(new Integer(s.getRGB(i / 10.0)));
		assertEquals(10, colours.size());
		int changes = 0;
		// Stepping through 256 levels from 0 to 1, the colour may change only 9 times: ten bands
		// have nine borders.
		for (int i = 1; i < 256; i++)
			changes += s.getRGB((i - 1) / 255.0) != s.getRGB(i / 255.0) ? 1 : 0;
		assertEquals(9, changes);
	}

	@Test
	public void graphPaperPlacesCellsScaledFromThePaper() {
		TvGraphPaperLayout gp = new TvGraphPaperLayout();
		// Paper cells span 100x100 units; in a 400x200 panel x scales by 4 and y by 2, so (50, 0,
		// 50, 50) becomes (200, 0, 200, 100). The third cell has no rectangle and is hidden.
		gp.put(new Integer(0), new Rectangle(0, 0, 50, 100));
		gp.put(new Integer(1), new Rectangle(50, 0, 50, 50));
		JPanel p = new JPanel(gp);
		JPanel[] cells = { new JPanel(), new JPanel(), new JPanel() };
		for (int i = 0; i < cells.length; i++)
			p.add(cells[i]);
		p.setSize(400, 200);
		gp.layoutContainer(p);
		assertEquals(new Rectangle(0, 0, 200, 200), cells[0].getBounds());
		assertEquals(new Rectangle(200, 0, 200, 100), cells[1].getBounds());
		assertFalse(cells[2].isVisible());
		// Once setMaximized is given index 1, cell 1 fills the whole 400x200 panel.
		gp.setMaximized(new java.awt.Dimension(1, 1), 1);
		gp.layoutContainer(p);
		assertEquals(new Rectangle(0, 0, 400, 200), cells[1].getBounds());
	}

	@Test
	public void aCursorShowsByItsClientAndWorksOnAll() {
		final boolean[] updating = new boolean[2];
		TvObject[] clients = new TvObject[2];
		for (int i = 0; i < 2; i++) {
			final int j = i;
			clients[i] = new TvObject() {
				public void setUpdating(boolean u) {
					updating[j] = u;
				}
			};
		}
		// Of the two clients, the cursor's overlay parent is clients[1], and activateClients
		// reaches both.
		TvCursor c = new TvCursor(clients, 1, 0, "X 1.0", 2, "Zoom...");
		assertEquals(clients[1], c.getOverlayParent());
		c.activateClients(true);
		assertTrue(updating[0] && updating[1]);
		// Index 2 is past the two clients and must throw.
		try {
			c.getClient(2);
			assertTrue(false);
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	@Test
	public void fontsShrinkOnNarrowParents() {
		OverlayObject o = label(8);
		parent.setSize(256, 256);
		// Fonts scaled for 512: a parent of 256 gives 2, capped at 1.0, and one of 1024 gives 512
		// / 1024 = 0.5.
		o.setFontScaleFor(512);
		assertEquals(1.0, o.getFontScalingTo(256), 1e-9);
		assertEquals(0.5, o.getFontScalingTo(1024), 1e-9);
		// An empty label on a plain JComponent has a preferred width of zero.
		assertEquals(0, new OverlayObject(new JComponent() {
		}, 0, "", -1, -1, 0).getPreferredSize().width);
	}
}
