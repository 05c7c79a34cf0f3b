package ncase.swing;

/**
 * Contract for header-value editors, which give separate encoded and displayed forms of a value.
 */
public interface HeaderEditorComponent {

	/** Called to determine whether the value in the component is valid. */
	public boolean isValidValue();

	/** Gets the text encoded in the editor component, in an appropriate format. */
	public String getText();

	/**
	 * Gets a displayable version of the encoded text; may be different than
	 * the encoded text depending on the type of renderer.
	 */
	public String getDisplayedItem();

	/**
	 * Expected to load encoded text, as returned by getText.
	 */
	public void setText(String s);

	public void setBounds(int x, int y, int width, int height);
}
