/*
 * Carries feedback from a running process to a ProcessListener: a type code plus an optional value
 * and detail string. Constructors that take no type default to PROGRESS.
 */
package ncase.swing;

/**
 * ProcessEvent
 *
 */
public class ProcessEvent {

	/**
	 * The type codes run from 0 to 4. Nothing in this class checks that a type passed in lies in
	 * this range.
	 */
	public static final int PROGRESS = 0;
	public static final int FINISH = 1;
	public static final int ABORT = 2;
	public static final int ERROR = 3;
	public static final int CANCEL_ENABLE = 4;

	private int eventType;
	private String value;
	private String detail;

	/**
	 * Constructor
	 */
	public ProcessEvent(int eventType) {
		this.eventType = eventType;
	}

	/**
	 * Constructor
	 */
	public ProcessEvent(String value) {
		this(PROGRESS, value);
	}

	/**
	 * Constructor
	 */
	public ProcessEvent(String value, String detail) {
		this(PROGRESS, value, detail);
	}
	
	/**
	 * Constructor
	 */
	public ProcessEvent(int eventType, String value) {
		this.eventType = eventType;
		this.value = value;
	}

	
	/**
	 * Constructor
	 */
	public ProcessEvent(int eventType, String value, String detail) {
		this.eventType = eventType;
		this.value = value;
		this.detail = detail;
	}

	
	/**
	 * Get the event type 
	 */
	public int getEventType() {
		return eventType;
	}

	/**
	 * Set the event value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Get the event value
	 */
	public String getValue() {
		return value;
	}

	
	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
	
	public String toString() {
		// Joins the parts with colons and prints unset strings as "null". For example, new
		// ProcessEvent("50%") gives "0:50%:null".
		return (eventType + ":" + value + ":" + detail); 
	}
}
