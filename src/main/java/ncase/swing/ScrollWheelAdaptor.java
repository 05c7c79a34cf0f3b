/*
 * Registers itself as the mouse-wheel listener of one component and hands each wheel event back to
 * that component, which must implement ScrollWheelListener.
 */
package ncase.swing;

import java.awt.event.MouseWheelEvent;

/* Forwards mouse-wheel events to a ScrollWheelListener component */
public class ScrollWheelAdaptor implements java.awt.event.MouseWheelListener
{


	private java.awt.Component dest;

	public ScrollWheelAdaptor()
	{
		super();
	}

	public void addListener(java.awt.Component component) {
		dest = component;
		component.addMouseWheelListener(this);

	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		ScrollWheelListener sl = (ScrollWheelListener)dest;
		sl.mouseWheelMoved( e );

	}



}
