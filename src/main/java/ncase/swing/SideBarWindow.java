/*
 * Shows a split pane that holds a side bar and a scrolled application view, and lets callers lay
 * an overlay scroll pane or temporary drag areas over it on higher layers of the layered pane.
 * doLayout stretches the split pane and any overlay to the full bounds, while drag areas keep the
 * size the caller gives them. Adding or removing an overlay notifies the single page listener.
 * After dispose, the split pane, side bar and containers are null: guarded methods such as
 * getSplit return defaults, and the others must not be called.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * <code>SideBarWindow</code> is a swing container that displays a dynamic sidebar and an application window.
 *
 */
public class SideBarWindow extends JLayeredPane implements DragAreaManager {
	//layer definitions
	protected static final int SIDEBAR_LAYER = 10;
	/**
	 * JLayeredPane paints higher layer numbers above lower ones, so an overlay placed on this
	 * layer covers the split pane on SIDEBAR_LAYER.
	 */
	protected static final int APPLICATION_LAYER = 100;
	protected static final int OVERLAY_LAYER = 1000;
	/**
	 * Drag areas go on the highest layer here, so they paint above both the split pane and any
	 * overlay.
	 */
	protected static final int DRAG_LAYER = 2000;

	protected static final Color DBLUE = new Color(107, 137, 171);

	/**
	 * Holds one listener only; addDisplayPageListener replaces any earlier one.
	 */
	private DisplayPageListener pageListener; //object to be notified when the overlay changes

	protected JSplitPane jsp;  //splits the side bar and the application
	/**
	 * Restored by hideSplit(false); hideSplit(true) overwrites it with the current divider size
	 * before setting the divider size to zero.
	 */
	protected int divSize = 4; //Divider size of the split
	protected SideBar sb;
	protected JScrollPane appContainer;

	private JComponent overlay;  //replacement component to be displayed on app part
	private JComponent lastPage = null;  //previous page component
	private JComponent nextPage = null;  //next page component

	/**
	 * Creates an empty SideBarWindow with no application component.
	 */
	public SideBarWindow() {
		this(null, true);
	}

	/**
	 * Creates a SideBarWindow with a application component.
	 */
	public SideBarWindow(JComponent application) {
		this(application, true);
	}

	/**
	 * Creates a SideBarWindow with a application component and location.
	 * @param application application component
	 * @param leftOrder specifies if the sidebar should be on the left
	 */
	public SideBarWindow(JComponent application, boolean leftOrder) {
		sb = new SideBar();
		if (application == null)
			appContainer = new JScrollPane();
		else
			appContainer = new JScrollPane(application);
		// leftOrder only chooses which side of the horizontal split holds the side bar.
		if (leftOrder)
			jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, sb, appContainer);
		else
			jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, appContainer, sb);
		jsp.setBackground(DBLUE);
		// The layer is set before add so the split pane goes straight onto SIDEBAR_LAYER.
		putLayer(jsp, SIDEBAR_LAYER);
		add(jsp);
	}

	/**
	 * Children are sized here by hand; drag areas from activateArea are left at the size they were
	 * given.
	 */
	public void doLayout() {
		Dimension size = getSize();
		if (jsp != null)
			jsp.setBounds(0, 0, size.width, size.height);
		if (overlay != null)
			overlay.setBounds(0, 0, size.width, size.height);
	}

	public Dimension getPreferredSize() {
		// The JScrollPane class is resolved once and cached in the static field for later calls.
		if (scrollPaneClass == null) scrollPaneClass = loadClass("javax.swing.JScrollPane");
		JScrollPane p = (JScrollPane)SwingUtilities.getAncestorOfClass(scrollPaneClass, this);
		// Inside a scroll pane, the window asks for that pane's size less 25 pixels each way, e.g.
		// an 800x600 scroll pane gives 775x575.
		if (p != null) {
			Dimension size = p.getSize();
			size.width -= 25;
			size.height -= 25;
			return size;
		}

		// Otherwise it adds the two sides' preferred widths and takes the taller height, e.g.
		// 200x300 and 500x400 give 700x400; the divider width is not counted.
		Dimension left = jsp.getLeftComponent().getPreferredSize();
		Dimension right = jsp.getRightComponent().getPreferredSize();
		if (left.height > right.height) {
			return new Dimension(left.width + right.width, left.height);
		}
		return new Dimension(left.width + right.width, right.height);
	}

	public void setApplication(JComponent app) {
		appContainer.setViewportView(app);
	}

	public Component getApplication() {
		return appContainer.getViewport().getView();
	}

	public void setApplicationOverlay(JComponent component) {
		// The old overlay is removed first, so at most one overlay is ever a child.
		if (overlay != null)
			remove(overlay);
		// Each call wraps the component in a new scroll pane; getApplicationOverlay depends on
		// this wrapping to unwrap the view.
		overlay = new JScrollPane(component);
		if (overlay != null) {
			putLayer(overlay, APPLICATION_LAYER);
			add(overlay);
			// Layout is run at once so the new overlay gets full bounds before it is repainted.
			doLayout();
			repaint();

			if (pageListener != null)
				pageListener.dataLoaded(this);
		}
	}

	public Component getApplicationOverlay() {
		if (overlay != null)
			return ((JScrollPane) overlay).getViewport().getView();
		return null;
	}

	public void removeApplicationOverlay() {
		if (overlay != null) {
			remove(overlay);
			overlay = null;
			repaint();

			if (pageListener != null)
				pageListener.dataLoaded(this);
		}
	}

	public void addSideBarApplication(String name, JComponent application) {
		addSideBarApplication(name, application, true);
	}

	public void addSideBarApplication(String name, JComponent application, boolean isExpanded) {
		sb.addApplication(name, application, isExpanded);
	}

	public void addSideBarApplication(String name, JComponent application, boolean isExpanded, int rows) {
		sb.addApplication(name, application, isExpanded, rows);
	}

	public void removeSideBarApplication(String name) {
		sb.removeApplication(name);
	}

	public int countSideBarApps() {
		// Counts the side bar's direct child components.
		return sb.getComponentCount();
	}

	public void addDisplayPageListener(DisplayPageListener listener) {
		pageListener = listener;
	}

	public void dispose() {
		pageListener = null;
		jsp = null;
		// Errors from the side bar's dispose are swallowed so the remaining references are still
		// cleared.
		try {
			sb.dispose();
		}
		catch (Exception e) {}
		sb = null;
		appContainer = null;
		overlay = null;
		removeAll();
	}

	public void setSideBarHGap(int pix) {
		if (sb != null)
			sb.setHGap(pix);
	}

	public int getSplit() {
		if (jsp == null)
			return 0;

		return jsp.getDividerLocation();
	}

	public void setSplit(int loc) {
		if (jsp != null)
			jsp.setDividerLocation(loc);
	}

	public void hideSplit(boolean set) {
		if (jsp == null)
			return;

		// A zero divider size at location 0 gives all the width to the right-hand component.
		if (set) {
			divSize = jsp.getDividerSize();
			jsp.setDividerSize(0);
			jsp.setDividerLocation(0);
		}
		else {
			jsp.setDividerSize(divSize);
			// The divider goes back to the components' preferred sizes, not to the location it had
			// before hiding.
			jsp.resetToPreferredSizes();
		}
	}

	public boolean isSplit() {
		if (jsp == null)
			return false;

		// A zero divider size, as set by hideSplit(true), counts as not split.
		return jsp.getDividerSize() > 0;
	}

	/**
	 * The caller keeps the returned area and must pass it to deactivateArea to take it off the
	 * drag layer.
	 */
	public DragArea activateArea(Dimension size, Color background) {
		DragArea area = new DragArea();
		area.setBackground(background);
		area.setSize(size);
		putLayer(area, DRAG_LAYER);
		add(area);
		return area;
	}

	public void deactivateArea(DragArea area) {
		remove(area);
		repaint();
	}

	public boolean acceptDrop(Object owner, Object object, Point location, JComponent component) {
		// Every drop is refused.
		return false;
	}

	/**
	 * The next and last pages are only stored here; no code in this class reads them.
	 */
	public void setNextPage(JComponent next) {
		nextPage = next;
	}

	public void setLastPage(JComponent last) {
		lastPage = last;
	}

	public JComponent getNextPage() {
		return nextPage;
	}

	public JComponent getLastPage() {
		return lastPage;
	}

	static Class scrollPaneClass;

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
