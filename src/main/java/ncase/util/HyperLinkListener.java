package ncase.util;

/**
 * Receives the component and the click coordinates so it can decide whether a link was hit.
 */
public interface HyperLinkListener{

	/**
	 * Called when a hyperlink is clicked at the given position of a component
	 */
	public void checkForLink(Object component, int x, int y);

}
