package ncase.swing.schedule;

/**
 * One timed item of a day: its id, its data and its start and duration in minutes past midnight.
 * DiaryDayModel keeps these in start order to lay the day out.
 */
public class DayItem
{
	private int start;
	private int duration;
	private Object id;
	private Object data;
	private boolean visible = true;

	public DayItem(Object id, Object data, int start, int duration)
	{
		this.id = id;
		this.data = data;
		this.start = start;
		this.duration = duration;
	}

	public int getStart()
	{
		return start;
	}

	public void setStart(int x)
	{
		start = x;
	}

	/**
	 * For example, start 540 and duration 30 give an end of 570.
	 */
	public int getEnd()
	{
		return start + duration;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int x)
	{
		duration = x;
	}

	public Object getData()
	{
		return data;
	}

	public boolean isID(Object _id)
	{
		// A null id never matches, not even another null.
		return _id != null && id != null && _id.equals(id);
	}

	public void setVisible(boolean yorn)
	{
		visible = yorn;
	}

	public boolean isVisible()
	{
		return visible;
	}
}
