package ncase.util.letterManager.swing;

import java.util.Hashtable;

/**
 * Event to pass all the changes back from the chooser.
 */
public class UpdateDetailsEvent {
	/**
	 * The table is kept as passed, not copied.
	 */
	private Hashtable fields;

	/**
	 * Creates a new UpdateDetailsEvent object.
	 */
	public UpdateDetailsEvent(Hashtable fields) {
		this.fields = fields;
	}

	/**
	 * Get the fields
	 * @return the changed fields
	 */
	public Hashtable getFields() {
		return fields;
	}
}
