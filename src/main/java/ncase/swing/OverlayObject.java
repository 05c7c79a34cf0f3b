package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ncase.util.NCaseUI;

/**
* An OverlayObject is an annotation (a label, a marker or a control) drawn by a
* TvOverlay over its overlay parent, usually a TvObject.
* x and y place the object's focus as fractions of the parent's data bounds;
* width and height are fractions of them too, or negative for the preferred
* size. A snappable object, or one not moveable with a negative x or y, sits at
* its anchor: 0 centre, 1 north, 2 north-east, 3 east, 4 south-east, 5 south,
* 6 south-west, 7 west, 8 north-west.
* Moveable objects are dragged with the mouse; their Draggable handles are
* dragged by their "focus" handle, the others adjust the object.
* @see TvOverlay
*/
public class OverlayObject extends JComponent implements MouseListener, MouseMotionListener {

	/** Space around the text. */
	protected static final int TEXT_MARGIN = 2;
	/** Size of the exit button. */
	protected static final int EXIT_SIZE = 11;

	/** The overlay parent (data parent). */
	protected JComponent parent;
	/** The colour map and the index of this object's colour in it. */
	public Color[] map;
	/**
	 * Used by setColorMap only when it indexes into the map.
	 */
	public int colorIndex;
	/** Where the object snaps to. */
	public int anchor;
	/** Position of the focus and size, as fractions of the parent data bounds. */
	public double x, y, width = -1, height = -1;
	/**
	 * selected is true while the mouse is over a moveable object; notRelevant keeps the object
	 * from being painted or hit.
	 */
	protected boolean isMoveable, isSnappable, selected, notRelevant;
	/** The fonts offered, and the one in use. */
	protected Font[] fonts;
	/**
	 * Index 1 is the configured font itself; 0 is 2 points smaller and 4 is 8 points larger.
	 */
	protected int fontIndex = 1;
	protected double zoom = 1.0;
	/** The Draggable handles by ID. */
	protected Hashtable draggables = new Hashtable();
	protected JComponent exitButton;
	/** A preferred size kept by subclasses, or null to work it out. */
	protected Dimension pSize;

	private String text;
	private String dicomTag = "";
	private boolean hidden, relativeToParent, sensitive, enableExit = true, isEditable = true, isAnnotation;
	private Dimension minimumParentSize;
	/**
	 * Parents narrower than 512 pixels get smaller text.
	 */
	private int newY, fontScaleFor = 512;
	private Vector listeners = new Vector();
	private Point pressed;

	public OverlayObject() {
		// No parent, no text and no position (-1).
		this(null, 0, null, -1, -1, 0);
	}

	/**
	* @param parent the overlay parent
	* @param colorIndex index of the colour in the colour map
	* @param text the text shown, lines split by "\n"
	* @param x the x position (see the class comment), -1 for none
	* @param y the y position, -1 for none
	* @param anchor where the object snaps to
	*/
	public OverlayObject(JComponent parent, int colorIndex, String text, int x, int y, int anchor) {
		this.parent = parent;
		this.colorIndex = colorIndex;
		this.text = text;
		// The int position is stored as a fraction; -1 means no position.
		this.x = x;
		this.y = y;
		this.anchor = anchor;
		setOpaque(false);
		setLayout(null);
		initFontList();
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	* Rebuilds the fonts from the annotation font setting ("TV.annotationFont").
	*/
	public void initFontList() {
		Font f = NCaseUI.getFont("TV.annotationFont", new Font("ariel", Font.PLAIN, 12));
		float s = f.getSize2D();
		// Five sizes around the setting: with 12 they are 10, 12, 14, 16 and 20 points.
		fonts = new Font[] { f.deriveFont(s - 2), f, f.deriveFont(s + 2), f.deriveFont(s + 4), f.deriveFont(s + 8) };
		// The modulo keeps any index set earlier inside the five fonts.
		setFont(fonts[fontIndex % fonts.length]);
	}

	// ---------------------------------------------------------------- state

	public JComponent getOverlayParent() { return parent; }
	public void setOverlayParent(JComponent parent) { this.parent = parent; }

	public void setValue(String text) {
		this.text = text;
		repaint();
	}
	protected String getValue() { return text; }

	public int getAnchor() { return anchor; }

	public boolean getIsMoveable() { return isMoveable; }
	public void setIsMoveable(boolean moveable) { isMoveable = moveable; }
	public boolean getIsSnappable() { return isSnappable; }
	public void setIsSnappable(boolean snappable) { isSnappable = snappable; }
	public boolean getRelativeToParent() { return relativeToParent; }
	/** When set, x and y are fractions of the whole parent, and the object stays inside it. */
	public void setRelativeToParent(boolean relative) { relativeToParent = relative; }

	public boolean getHidden() { return hidden; }
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		// The flag is kept apart from visibility, so paintDirect and contains can check it.
		setVisible(!hidden);
	}

	/** Cleared when the parent is hidden or too small to show the object. */
	public void setRelevant(boolean relevant) { notRelevant = !relevant; }

	public Dimension getMinimumParentSize() { return minimumParentSize; }
	public void setMinimumParentSize(int w, int h) { minimumParentSize = new Dimension(w, h); }

	public int getNewY() { return newY; }
	/** Offset from the anchor, for objects stacked at the same anchor. */
	public void setNewY(int y) { newY = y; }

	/** The DICOM tag the object shows, as "[0xgggg][0xeeee]". */
	public String dicomTag() { return dicomTag; }
	/**
	 * null is kept as "", so dicomTag and isOrientation never see null.
	 */
	public void setDicomAssociation(String tag) { dicomTag = (tag == null) ? "" : tag; }

	/** An orientation marker, shows the patient orientation (0020,0020). */
	public boolean isOrientation() { return "[0x0020][0x0020]".equals(dicomTag); }

	/** Confidential content, left out of renderings unless asked for. */
	public void mustEncrypt(boolean encrypt) { sensitive = encrypt; }
	public boolean isSensitive() { return sensitive; }

	/** A user's annotation: its text can be edited unless set not editable. */
	public void setIsAnnotation(boolean annotation) { isAnnotation = annotation; }
	public void setIsEditable(boolean editable) { isEditable = editable; }
	/**
	 * Both flags are needed; isEditable starts true, isAnnotation false.
	 */
	public boolean getIsEditable() { return isEditable && isAnnotation; }

	public void setEnableExit(boolean enable) {
		enableExit = enable;
		updateExit();
	}

	/** Shows measurements, for the objects that measure. */
	public void setMeasurementsVisible(boolean visible) {
	}

	public void setZoom(double zoom) { this.zoom = zoom; }

	public void setColorMap(Color[] map) {
		this.map = map;
		// With no map or an index outside it, the current foreground stays.
		if (map != null && colorIndex >= 0 && colorIndex < map.length)
			setForeground(map[colorIndex]);
	}

	/** The text is drawn smaller on parents narrower than this width. */
	public void setFontScaleFor(int w) { fontScaleFor = w; }

	/**
	* The ratio of the font scale at the parent's width to the one at the width given.
	*/
	public double getFontScalingTo(int w) {
		// With fontScaleFor 512, a parent 256 wide and w = 512, this is 0.5 / 1.0 = 0.5.
		return fontScale(parentWidth()) / fontScale(w);
	}

	private double fontScale(int w) {
		// A width of zero or less counts as full scale, as does any width from fontScaleFor up;
		// 256 of 512 gives 0.5.
		return (w <= 0 || w >= fontScaleFor) ? 1.0 : (double) w / (double) fontScaleFor;
	}

	private int parentWidth() {
		return (parent == null) ? 0 : parent.getWidth();
	}

	/** The font scaled for the parent's width. */
	protected Font getScaledFont() {
		Font f = getFont();
		double s = fontScale(parentWidth());
		if (s >= 1.0)
			return f;
		// Never below 8 points: 12 points at scale 0.5 gives 6, raised to 8.
		return f.deriveFont((float) Math.max(8.0, f.getSize2D() * s));
	}

	/** Whether the parent and its ancestors are visible. */
	public boolean visibleParent() {
		for (Component c = parent; c != null; c = c.getParent())
			if (!c.isVisible())
				return false;
		// Also false when there is no parent.
		return parent != null;
	}

	/**
	* Sets the position, as fractions of the parent's data bounds, and places the object.
	*/
	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;
		// The new fractions take effect when the holder lays out again.
		doReshape();
	}

	/** Lays out the overlay holding this object again. */
	public void doReshape() {
		Container p = getParent();
		if (p != null) {
			p.doLayout();
			p.repaint();
		}
	}

	/**
	* A copy of this object for another parent.
	*/
	public OverlayObject copy(JComponent newParent) {
		// The position is passed as -1 and set below, since the constructor takes ints and would
		// cut the fractions off.
		OverlayObject o = new OverlayObject(newParent, colorIndex, text, -1, -1, anchor);
		o.x = x;
		o.y = y;
		o.width = width;
		o.height = height;
		o.isMoveable = isMoveable;
		o.isSnappable = isSnappable;
		o.relativeToParent = relativeToParent;
		o.dicomTag = dicomTag;
		o.sensitive = sensitive;
		// The same Dimension object is shared with the copy.
		o.minimumParentSize = minimumParentSize;
		o.newY = newY;
		o.fontScaleFor = fontScaleFor;
		o.isEditable = isEditable;
		o.isAnnotation = isAnnotation;
		o.enableExit = enableExit;
		o.fontIndex = fontIndex;
		// The font is taken as it is. Listeners, handles and the exit button are not copied.
		o.setFont(getFont());
		o.setColorMap(map);
		o.setHidden(hidden);
		return o;
	}

	// ---------------------------------------------------------------- listeners

	public void addObjectListener(OverlayObjectListener l) {
		// A listener already added is not added again.
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	/**
	* Tells the listeners that the object was moved, or is to be removed.
	*/
	protected void informListeners(boolean remove) {
		// A snapshot, so listeners added or cleared during the loop don't disturb it.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((OverlayObjectListener) l[i]).objectEvent(this, remove);
	}

	/**
	* The exit button was pressed: the object asks to be removed.
	*/
	protected void doExit() {
		// The object does not remove itself; the listeners do.
		informListeners(true);
	}

	public void dispose() {
		// With the parent null afterwards, visibleParent is false and paint draws nothing.
		listeners.clear();
		draggables.clear();
		removeAll();
		exitButton = null;
		parent = null;
		map = null;
	}

	// ---------------------------------------------------------------- geometry

	/** Space for the text; none for empty text. */
	public Dimension getPreferredSize() {
		// With null text the JComponent default applies; empty text takes no space.
		if (text == null)
			return super.getPreferredSize();
		if (text.length() == 0)
			return new Dimension(0, 0);
		Dimension d = textSize(text);
		// A margin on each side: text 50×15 gives 54×19.
		return new Dimension(d.width + 2 * TEXT_MARGIN, d.height + 2 * TEXT_MARGIN);
	}

	/** The size of the lines of text in the scaled font. */
	protected Dimension textSize(String s) {
		FontMetrics fm = getFontMetrics(getScaledFont());
		String[] lines = s.split("\n");
		int w = 0;
		for (int i = 0; i < lines.length; i++)
			w = Math.max(w, fm.stringWidth(lines[i]));
		// split drops trailing empty strings, so "a\n" counts as one line.
		return new Dimension(w, lines.length * fm.getHeight());
	}

	/** The point placed at x, y; the focus handle when there is one. */
	public Point getFocus() {
		return getFocus(getSize());
	}

	public Point getFocus(Dimension size) {
		// The focus handle's position comes first; otherwise the centre of the preferred size, not
		// of the current size.
		Draggable d = getDraggable("focus");
		if (d != null)
			return getDraggableLocation(d);
		Dimension p = getPreferredSize();
		return new Point(p.width / 2, p.height / 2);
	}

	public Rectangle getFocusBounds() {
		return getFocusBounds(getSize());
	}

	public Rectangle getFocusBounds(Dimension size) {
		return new Rectangle(0, 0, size.width, size.height);
	}

	/** Not shown, nor hit, while irrelevant or hidden. */
	public boolean contains(int px, int py) {
		// While hidden or irrelevant, the mouse passes through the object.
		return !notRelevant && !hidden && visibleParent() && super.contains(px, py);
	}

	public void doLayout() {
		super.doLayout();
		// Handles are laid out first, then the exit button is shown or hidden, then placed.
		layoutDraggables();
		updateExit();
		if (exitButton != null)
			placeExit();
	}

	/** Puts the exit button at the top right. */
	protected void placeExit() {
		exitButton.setBounds(getWidth() - getInsets().right - EXIT_SIZE, getInsets().top, EXIT_SIZE, EXIT_SIZE);
	}

	// ---------------------------------------------------------------- rendering

	public void paint(Graphics g) {
		if (!visibleParent() || notRelevant)
			return;
		// A moveable object gets its focus handle from layoutDraggables before it is painted.
		if (isMoveable && getDraggable("focus") == null)
			doLayout();
		// The object is painted before its children, so handles and the exit button lie on top.
		paintOO(g);
		super.paint(g);
	}

	/** Paints the object in its own coordinates. */
	protected void paintOO(Graphics g) {
		Dimension d = getSize();
		paintOO(g, 0, 0, d.width, d.height);
	}

	/** Paints the object at the offset given; w and h are its size. */
	protected void paintOO(Graphics g, int x, int y, int w, int h) {
		if (text == null || text.length() == 0)
			return;
		g.setFont(getScaledFont());
		g.setColor(getForeground());
		FontMetrics fm = g.getFontMetrics();
		String[] lines = text.split("\n");
		// The first baseline lies one ascent below the top margin.
		int ty = y + TEXT_MARGIN + fm.getAscent();
		// Room is kept at the right for the exit button while it shows.
		int right = (exitButton != null && exitButton.isVisible()) ? EXIT_SIZE + TEXT_MARGIN : TEXT_MARGIN;
		for (int i = 0; i < lines.length; i++) {
			int tx = x + TEXT_MARGIN;
			int sw = fm.stringWidth(lines[i]);
			// Anchors 2 to 4 (north-east to south-east) are right aligned; 0, 1 and 5 (centre,
			// north, south) are centred; the others are left aligned.
			if (anchor >= 2 && anchor <= 4)			// east: right aligned
				tx = x + w - right - sw;
			else if (anchor == 0 || anchor == 1 || anchor == 5)
				tx = x + (w - sw) / 2;
			g.drawString(lines[i], tx, ty);
			ty += fm.getHeight();
		}
	}

	/**
	* Paints the object onto another graphics, scaled into the rectangle given.
	*/
	public void paintDirect(Graphics g, int x, int y, int w, int h) {
		Dimension d = getSize();
		// Hidden or empty objects draw nothing, which also keeps the scale from dividing by zero.
		if (hidden || d.width <= 0 || d.height <= 0)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		g2.scale((double) w / d.width, (double) h / d.height);
		// paintOO, not paint, so handles and the exit button are left out; a 100×20 object drawn
		// into 200×40 is scaled by two.
		paintOO(g2, 0, 0, d.width, d.height);
		g2.dispose();
	}

	// ---------------------------------------------------------------- draggables

	/** Adds a handle at the point given, or moves the one with this ID there. */
	public void addDraggable(String id, Point p) {
		Draggable d = getDraggable(id);
		// An existing ID is moved, never duplicated.
		if (d != null) {
			d.setOrigin(p.x, p.y);
			return;
		}
		d = new Draggable(id, p.x, p.y);
		d.setOpaque(false);
		d.setSelectable(selected);
		d.addMouseListener(this);
		d.addMouseMotionListener(this);
		draggables.put(id, d);
		// Index 0 paints over the other children.
		add(d, 0);
	}

	public Draggable getDraggable(String id) {
		return (Draggable) draggables.get(id);
	}

	public void removeDraggable(String id) {
		Draggable d = (Draggable) draggables.remove(id);
		if (d != null)
			remove(d);
	}

	/** The centre of the handle, in this object's coordinates. */
	public Point getDraggableLocation(Draggable d) {
		// The handle's fractional origin is rounded to a pixel.
		return new Point((int) Math.round(d.getFX()), (int) Math.round(d.getFY()));
	}

	protected void layoutDraggable(Draggable d) {
		Dimension s = d.getPreferredSize();
		Point p = getDraggableLocation(d);
		// The handle is centred on its point.
		d.setBounds(p.x - s.width / 2, p.y - s.height / 2, s.width, s.height);
	}

	/** A moveable object gets its focus handle; all handles are placed. */
	protected void layoutDraggables() {
		// Handles of an object that is not moveable are not placed here.
		if (!isMoveable)
			return;
		if (getDraggable("focus") == null)
			addDraggable("focus", getFocus());
		for (Enumeration e = draggables.elements(); e.hasMoreElements();)
			layoutDraggable((Draggable) e.nextElement());
	}

	/** Takes hold of the handle at the point given. */
	public void liftDraggable(Draggable d, int x, int y) {
		d.setDragOrigin(x, y);
	}

	/**
	* The point taken hold of has moved to x, y: the handle follows it. Moving the
	* focus moves the object.
	*/
	public void dragDraggable(Draggable d, int x, int y) {
		Point o = d.getDragOrigin();
		// mousePressed lifts at 0, 0 and mouseDragged passes the offset from the press point, so
		// dx and dy are that offset.
		int dx = x - o.x, dy = y - o.y;
		if (dx != 0 || dy != 0) {
			if ("focus".equals(d.getID())) {
				Point p = getLocation();
				// int arguments pick Component.setLocation: the component moves in pixels while x
				// and y stay as they were.
				setLocation(p.x + dx, p.y + dy);
				informListeners(false);
			} else
				d.setOrigin(d.getFX() + dx, d.getFY() + dy);
		}
		layoutDraggable(d);
	}

	// ---------------------------------------------------------------- mouse

	/** The object's own menu, if any. */
	public JPopupMenu makeOOMenu() {
		return null;
	}

	public void mouseClicked(MouseEvent e) {
		// Only a left double click on an editable annotation edits the text.
		if (e.getClickCount() != 2 || !getIsEditable() || SwingUtilities.isRightMouseButton(e))
			return;
		String s = JOptionPane.showInputDialog(this, NCaseUI.getTranslation("Label"), text);
		// null means cancelled; an empty string is accepted and makes the object take no space.
		if (s != null) {
			setValue(s);
			doReshape();
		}
	}

	public void mousePressed(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) {
			JPopupMenu menu = makeOOMenu();
			if (menu != null)
				menu.show((Component) e.getSource(), e.getX(), e.getY());
			return;
		}
		if (!isMoveable)
			return;
		// The press point is in the source's coordinates; drags are measured from it.
		pressed = e.getPoint();
		if (e.getSource() instanceof Draggable) {
			Draggable d = (Draggable) e.getSource();
			d.setSelected(true);
			liftDraggable(d, 0, 0);
		}
	}

	public void mouseDragged(MouseEvent e) {
		// Drags that did not start with a left press on a moveable object are ignored.
		if (pressed == null)
			return;
		int dx = e.getX() - pressed.x, dy = e.getY() - pressed.y;
		Object src = e.getSource();
		// Only handles of this object are dragged here.
		if (src instanceof Draggable && draggables.contains(src)) {
			dragDraggable((Draggable) src, dx, dy);
			if (!"focus".equals(((Draggable) src).getID()))
				doReshape();
		} else if (dx != 0 || dy != 0) {
			Point p = getLocation();
			// pressed stays as it is: after the object moves, the mouse is back at pressed in its
			// coordinates, so each event gives only the step since the last.
			setLocation(p.x + dx, p.y + dy);
			informListeners(false);
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (pressed == null)
			return;
		pressed = null;
		if (e.getSource() instanceof Draggable)
			((Draggable) e.getSource()).setSelected(false);
		// Listeners hear of every release, even without movement.
		informListeners(false);
	}

	public void mouseEntered(MouseEvent e) {
		setSelected(true);
	}

	public void mouseExited(MouseEvent e) {
		// Leaving into a child that is still inside the object, such as a handle or the exit
		// button, keeps the selection.
		Point p = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), this);
		if (!super.contains(p.x, p.y))
			setSelected(false);
	}

	public void mouseMoved(MouseEvent e) {
	}

	/** The mouse is over a moveable object: its handles and exit button show. */
	private void setSelected(boolean sel) {
		// Objects that are not moveable are never selected.
		if (!isMoveable || selected == sel)
			return;
		selected = sel;
		for (Enumeration en = draggables.elements(); en.hasMoreElements();)
			((Draggable) en.nextElement()).setSelectable(sel);
		updateExit();
		repaint();
	}

	/** Whether the exit button shows (when enabled). */
	protected boolean showExit() {
		// By default the button shows only on a moveable object under the mouse.
		return isMoveable && selected;
	}

	private void updateExit() {
		boolean show = enableExit && showExit();
		if (show && exitButton == null) {
			exitButton = new ExitButton();
			// Created once, when first shown; after that it is only shown and hidden.
			add(exitButton, 0);
			placeExit();
		}
		if (exitButton != null)
			exitButton.setVisible(show);
	}

	/** A small box with a cross that removes the object. */
	private class ExitButton extends JComponent {
		ExitButton() {
			setToolTipText(NCaseUI.getTranslation("Close"));
			addMouseListener(new java.awt.event.MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// The press itself asks for removal; no release or click is awaited.
					doExit();
				}
			});
		}

		public void paint(Graphics g) {
			// Square on the width: s = 10 for an EXIT_SIZE button.
			int s = getWidth() - 1;
			g.setColor(Color.darkGray);
			g.fillRect(0, 0, s, s);
			g.setColor(OverlayObject.this.getForeground());
			g.drawRect(0, 0, s, s);
			g.drawLine(2, 2, s - 2, s - 2);
			g.drawLine(s - 2, 2, 2, s - 2);
		}
	}
}
