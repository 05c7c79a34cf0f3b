package ncase.query;

/**
 * Interface for responding to size changes of an editor.
 */
public interface EditorListener
{
	/**
	 * Indicate the preferred size of this container has changed.
	 */
	void editorSizeChange();
}
