package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * OverlayObject that to kill (i.e., destroy/remove) the tv
 * display.
 */
public class KillerB extends OverlayObject {

	public static final Thumbnail tn = new Thumbnail(NCaseUI.getIcon("off.gif"), 16, 16);

	private ActionListener killListener;

	/**
	 * Constructs a KillerB instance.
	 */
	public KillerB(JComponent parent, ActionListener al) {
		// The parent is kept so that it can serve as the source of the kill event.
		super(parent, 0, null, -1, -1, 2);
		killListener = al;
		setIsMoveable(false);
		setEnableExit(false);
		setToolTipText(NCaseUI.getTranslation("Close"));
	}

	/**
	 * Draw object only if parent visible.
	 */
	public void paint(Graphics pG0) {
		if (visibleParent() && !notRelevant) {
			tn.paintIcon(this, pG0, 0, 0);
		}   
	}
	
	/**
	 * Notify the kill listener that the Tv is to be closed.
	 */
	public void mousePressed(MouseEvent me) {
		// After disposeB the listener is null, so any clicks that follow do nothing.
		if (killListener == null) {
			return;
		}
		try {
		 	// The value 1001 equals ActionEvent.ACTION_PERFORMED, and "killtv" is the command
		 	// listeners check for.
		 	killListener.actionPerformed( new ActionEvent(parent, 1001, "killtv") );
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The mouse position adjusted by the focus bounds.
	 */
	public Point getFocus() {
		// Centre of the 16x16 icon.
		return new Point(8, 8);
	}
	public Dimension getPreferredSize() {
			return new Dimension(16, 16);
	}
	public Rectangle getFocusBounds() {
		return new Rectangle(0, 0, 16-1, 16-1);
	}
	/**
	 * Does nothing on purpose, so a general dispose leaves the button working. Only disposeB
	 * really releases it.
	 */
	public void dispose() {
	}
	public void disposeB() {
		super.dispose();
		killListener = null;
	}
	/**
	 * Disposed state is tracked only through the listener reference, so a KillerB built with a
	 * null listener counts as disposed straight away.
	 */
	public boolean isDisposed() {
		return killListener == null;
	}
}//End KillerB
