package ncase.swing;

import java.awt.Rectangle;

import javax.swing.JComponent;

/**
* Listens to an OverlayObjectGenerator and to the OverlayObjects it owns.
* @see TvOverlay
*/
public interface OverlayObjectListener {

	/**
	* An object was added by its owner.
	*/
	public void addOverlayObject (JComponent object);

	/**
	* The owner has repainted the given area.
	*/
	public void parentRepainted (Rectangle r);

	/**
	* The owner has changed its shape; its objects are given.
	*/
	public void parentChangedShape (JComponent[] objects);

	/**
	* An object was moved by the user, or asked to be removed (remove true).
	*/
	public void objectEvent (JComponent object, boolean remove);
}
