package ncase.forms;

import ncase.util.Hdr;

/**
 * The front desk: today's bookings in the diary, where the reception marks each patient
 * attended (or not) as they arrive, through the diary item's menu. The shortcuts page makes it
 * once and shows the same desk on every visit.
 */
public class FrontDesk extends AddBookingForm
{
	public FrontDesk()
	{
		// Starts with no booking details.
		super(new Hdr());
		// One diary day, so only today's bookings show.
		setDiaryDisplayDays(1);
	}
}
