/*
 * Receives mouse-wheel events that ScrollWheelAdaptor forwards to its component.
 */
package ncase.swing;

import java.awt.event.MouseWheelEvent;

public interface ScrollWheelListener {


	public void mouseWheelMoved(MouseWheelEvent e);

}
