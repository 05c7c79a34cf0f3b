package ncase.dicom;

/**
 * DicomEvent
 *
 */

public class DicomEvent
	{
	/** Event ids */
	public static final int UNDEFINED			= 0;
	/**
	 * Carries the received MessageItem as eventData.
	 */
	public static final int RECEIVED_RESPONSE	= 10;
	/**
	 * Sent from DicomBox.close() with no data.
	 */
	public static final int SERVICE_CLOSING		= 100;

	/** Body of this event */
	public  int		eventId			= UNDEFINED;
	public  Object  eventData;
	public  Object  eventSource;

	/** Create an event without source */
	public DicomEvent(int id)
		{
		eventId = id;
		}

	/** Create an event with a source */
	public DicomEvent(int id, Object source)
		{
		eventId = id;
		eventSource = source;
		}

	/** Create an event with a source and data */
	public DicomEvent(int id, Object source, Object data)
		{
		eventId = id;
		eventSource = source;
		eventData		= data;
		}

	/** Format the event for easy printing */
	public String toString()
		{
		return "DicomEvent<" + eventId + ", " + eventData + ">";
		}
	}
