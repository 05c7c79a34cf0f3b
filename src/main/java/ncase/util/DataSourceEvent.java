/*
 * Carries one change notice: an eventSource object, a src object, and a type code for CREATED,
 * CHANGED or REMOVED.
 */
package ncase.util;

public class DataSourceEvent
{
	public static final int CREATED = 0;
	public static final int CHANGED = 1;
	public static final int REMOVED = 2;

	public Object eventSource;
	public Object src;
	public int type;

	public DataSourceEvent(Object eventSource, Object src, int type)
	{
		this.eventSource = eventSource;
		this.src = src;
		this.type = type;
	}
}
