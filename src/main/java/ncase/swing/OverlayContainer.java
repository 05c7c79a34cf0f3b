package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
* An OverlayObject holding other components (a Tv...) under a title bar
* with its exit button. Renderings of the overlay show containers even when
* the other objects are left out.
*/
public class OverlayContainer extends OverlayObject {

	private static final int TITLE_HEIGHT = 20;

	public OverlayContainer(JComponent parent, int colorIndex, String text, int x, int y, int anchor) {
		super(parent, colorIndex, text, x, y, anchor);
	}

	/** The height of the title bar, which holds the exit button. */
	public int getTitleBarHeight() {
		// Zero while no exit button shows; otherwise the button's height plus a margin above and
		// below.
		return (exitButton != null && exitButton.isVisible()) ? exitButton.getHeight() + 2 * TEXT_MARGIN : 0;
	}

	/** The exit button, at the right of the title bar, is sized for a title. */
	protected void placeExit() {
		// The container's exit button is TITLE_HEIGHT (20) square, larger than the EXIT_SIZE
		// button of other objects.
		exitButton.setBounds(getWidth() - getInsets().right - TITLE_HEIGHT, getInsets().top, TITLE_HEIGHT, TITLE_HEIGHT);
	}

	/** The exit button of a container shows whenever it is enabled. */
	protected boolean showExit() {
		// Unlike other objects, showing the button depends neither on being moveable nor on the
		// mouse; setEnableExit still turns it off.
		return true;
	}

	/** Paints the container with its components. */
	public void paintDirect(Graphics g, int x, int y, int w, int h) {
		Dimension d = getSize();
		// A hidden or empty container draws nothing, which also keeps the scale below from
		// dividing by zero.
		if (getHidden() || d.width <= 0 || d.height <= 0)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		g2.scale((double) w / d.width, (double) h / d.height);
		// paint, not paintOO, so the child components are rendered too.
		paint(g2);
		g2.dispose();
	}
}
