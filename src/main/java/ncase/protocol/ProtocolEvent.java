package ncase.protocol;

import javax.swing.JComponent;

/**
 * Instances of this class represent events that get sent to the
 * listeners of a protocol.
 */
public class ProtocolEvent
{
	/**
	 * A new page was added to the protocol.
	 */
	public static final int NEW_PAGE_EVENT    = 1;

	/**
	 * The page title changed; the new title is expected in the event's value field.
	 */
	public static final int NEW_PAGE_TITLE    = 2;

	/**
	 * The icon of a page changed.
	 */
	public static final int NEW_PAGE_ICON     = 3;

	/**
	 * The protocol's banner changed.
	 */
	public static final int NEW_BANNER				= 4;

	/**
	 * The report text of a page changed.
	 */
	public static final int NEW_PAGE_REPORT		= 5;

	/**
	 * The page that's changing.
	 */
	public int page;

	/**
	 * The object that generated the event
	 */
	public JComponent src;

	/**
	 * The event type.
	 */
	public int eventType;

	/**
	 * Normally null, some events don't use this.
	 */
	public String value;

	/** An event being fired by a page in a protocol.
	 */
	public ProtocolEvent(int _eventType, JComponent _src)
	{
		// No page is tied to this event, so page is -1 and value is null.
		eventType = _eventType;
		src = _src;
		value = null;
		page = -1;
	}

	/**
	 * Event tied to a given page; value stays null.
	 */
	public ProtocolEvent (int _eventType, JComponent _src, int _page)
	{
		eventType = _eventType;
		src = _src;
		value = null;
		page = _page;
	}

	/**
	 * Event tied to a page that also carries a text value, such as a new title or a page name.
	 */
	public ProtocolEvent (int _eventType, JComponent _src, int _page, String _value)
	{
		eventType = _eventType;
		src = _src;
		page = _page;
		value = _value;
	}

	/**
	 * Unknown event types are still printed, labelled "Unknown", so stray codes show up in logs.
	 */
	public String toString()
	{
		String evt = "Unknown";

		switch(eventType)
		{
			case NEW_PAGE_EVENT:
				evt = "New Page";
				break;
			case NEW_PAGE_TITLE:
				evt = "New Page Title";
				break;
			case NEW_PAGE_ICON:
				evt = "New Page Icon";
				break;
			case NEW_BANNER:
				evt = "New Banner";
				break;
			case NEW_PAGE_REPORT:
				evt = "New Report";
				break;

		}
		return("Protocol Event, " + evt + " <src=" + src +
						", page=" + page + ", val=" + value + ">");
	}

}
