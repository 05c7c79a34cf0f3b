package ncase.swing;

/**
* A component owning OverlayObjects (annotations, cursors) that a TvOverlay
* displays for it.
* @see TvOverlay
*/
public interface OverlayObjectGenerator {

	/**
	* Register a listener told of added objects and of changes to the owner.
	*/
	public void addOverlayObjectListener (OverlayObjectListener listener);

	/**
	* The objects owned, or null when there are none.
	*/
	public OverlayObject[] getOverlayObjects ();
}
