package ncase.util;

/**
 * Told when the user changes the value of a query field.
 */
public interface FieldChangeListener {

	/**
	 * field names the query field; value is its new text.
	 */
	public void fieldChange(String field, String value);
}
