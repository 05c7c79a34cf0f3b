package ncase.util;

import java.util.Hashtable;

/**
 * <p>
 * An event passed to a {@link FilterUpdateListener filter update event listener},<br>
 * specifying what GUI component generated the event, and the new
 * values for the query parameters after the user changed them in the GUI.
 */
public class FilterUpdateEvent {

	/**
	 * Both fields are set once in the constructor and never replaced, though the table itself is
	 * handed out as is.
	 */
	private Object src;
	private Hashtable params;

	/**
	 * Constructs a new {@link FilterUpdateEvent}.
	 */
	public FilterUpdateEvent(Object src, Hashtable params) {
		this.src = src;
		this.params = params;
	}

	/**
	 * Calling java GUI that user interacted with to generate this event.
	 * 
	 * @return calling GUI component object
	 */
	public Object getSource() {
		return src;
	}

	/**
	 * Table of new values for query parameters, with name-value pairs the user
	 * selected in the calling GUI.
	 * 
	 * @return parameter type -> value mapping
	 */
	public Hashtable getParams() {
		// Returns the same table the event was built with, so changes made by one listener are
		// seen by any other holding this event.
		return params;
	}
}
