package ncase.query;

/**
 * Told the new height of an InfoPanel after it is expanded or collapsed.
 */
public interface InfoPanelListener
{
	/**
	 * @param source the InfoPanel when resizing.
	 * @param newHeight the new height of the panel.
	 */
	void resizePanel(Object source, int newHeight);
}
