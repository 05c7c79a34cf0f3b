/*
 * Shows a row of DiaryDayPanel columns, one per consecutive date, and routes every setting,
 * selection and schedule change to each of them. Settings are also kept in fields so that
 * setNumDays can rebuild the days and reapply them, along with the start date. setWindow takes one
 * date window of a ScheduleModel and hands each item to the day whose normalized date equals the
 * item's start date. It also wraps the caller's mouse handler in MouseInterposer, which records
 * the day of each mouse event so that getCurrentDay follows the user.
 */
package ncase.swing.schedule;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ncase.swing.DiaryToolTipManager;
import ncase.swing.MouseHandler;
import ncase.util.DateUtil;
import ncase.util.EntityInfo;
import ncase.util.Hdr;
import ncase.util.LocaleListener;

/**
 * One window of the scheduler's diary: consecutive days side by side, each a DiaryDayPanel, fed
 * from one date window of the ScheduleModel. Scrolling one day scrolls them all.
 */
public class MultiDayView extends JPanel implements DayListener, LocaleListener
{
	private ActionListener actionListener;
	private boolean first, last;
	/**
	 * Set by MouseInterposer and cleared on every rebuild, since the old panels are gone.
	 */
	private DiaryDayPanel selectedDay = null;
	private EntityInfo[] currentFilter = null;
	private DiaryToolTipManager ttManager = null;
	private ScheduleSelectionListener selListener = null;
	private String taskIcon = null;
	private String groupMode = null;
	private Object selectionSource = null;
	private ScheduleItem selection = null;
	private boolean groupingDisabled = false;
	/**
	 * -1 means never set; only a positive value is pushed to the days.
	 */
	private double pixelsPerMinute = -1;
	private ScheduleModel data = null;
	/**
	 * Window index passed to the model when items are booked through addProcedureGroup.
	 */
	private int windowIndex = 0;
	private MouseHandler mouseHandler = null;
	private boolean autoScrollUp = true, autoScrollDown = true;

	/**
	 * first: the window shows the "yesterday" button on its first day; last: "tomorrow" on its last.
	 */
	public MultiDayView(int days, ActionListener listener, boolean first, boolean last)
	{
		// Kept so that a later setNumDays gives the rebuilt first and last days the same
		// navigation buttons.
		this.actionListener = listener;
		this.first = first;
		this.last = last;
		setLayout(null);
		setNumDays(days);
	}

	/**
	 * Rebuilds the days; their date, schedule and settings are carried over.
	 */
	public void setNumDays(int days)
	{
		// The start date lives only in the day panels, so it must be read before removeAll; on
		// first construction there are no children and nothing is restored.
		String start = (getNumDays() > 0) ? getStartDate() : null;
		removeAll();
		for(int ii = 0; ii < days; ii++)
		{
			// With one day both flags are true, so the single panel is both first and last.
			DiaryDayPanel ddp = new DiaryDayPanel(ii == 0, ii == days - 1, currentFilter, actionListener);
			ddp.setLeftPageRightEdge(ii < days - 1);
			ddp.setRightPageLeftEdge(ii > 0);
			// Only with one or two days does a later day go right-justified: for two days, day 0
			// is left and day 1 right; for three, all are left.
			if(days <= 2 && ii > 0)
				ddp.setRightJustified();
			else
				ddp.setLeftJustified();
			ddp.setTitleDateFormat((ii == 0) ? "dd MMM yyyy (EEE)" : "dd (EEE)");
			ddp.setActionHandler(actionListener);
			// The yesterday button can only be on day 0 and the tomorrow button only on the last
			// day.
			ddp.setYesterdayEnabled(first && ii == 0);
			ddp.setTomorrowEnabled(last && ii == days - 1);
			ddp.setKillable(false);
			ddp.addDayListener(this);
			ddp.setDiaryToolTipManager(ttManager);
			ddp.setScheduleSelectionListener(selListener);
			ddp.setTaskIcon(taskIcon);
			if(groupMode != null)
				ddp.setGroupMode(groupMode);
			ddp.setSelectedItem(selectionSource, selection);
			ddp.setGroupingDisabled(groupingDisabled);
			ddp.setAutoScrollToView(autoScrollUp, autoScrollDown);
			if(pixelsPerMinute > 0)
				ddp.setPixelsPerMinute(pixelsPerMinute);
			ddp.setScheduleModel(data);
			if(mouseHandler != null)
				ddp.setDiaryMouseHandler(mouseHandler);
			add(ddp);
		}
		selectedDay = null;
		// Restores the old start date, so the new days continue from the same first date.
		if(start != null)
			setPanelDate(start);
		doLayout();
	}

	/**
	 * Every child is a DiaryDayPanel because setNumDays adds nothing else; getDay relies on this
	 * for its cast.
	 */
	public int getNumDays()
	{
		return getComponentCount();
	}

	private DiaryDayPanel getDay(int ii)
	{
		return (DiaryDayPanel)getComponent(ii);
	}

	/**
	 * The days share the width; the first and last also get their margins.
	 */
	public void doLayout()
	{
		int nDays = getNumDays();
		if(nDays < 1)
			return;
		Dimension dim = getSize();
		int leftExtra = getDay(0).getDiaryLeftMargin();
		int rightExtra = getDay(nDays - 1).getDiaryRightMargin();
		// Example: width 1000, left margin 40, right margin 20, three days gives w = 940 / 3 =
		// 313. Day 0 is 353 wide, day 1 is 313 at x 353, and the last is 1000 - 666 = 334, taking
		// the right margin plus the rounding remainder.
		int w = (dim.width - (leftExtra + rightExtra)) / nDays;
		// When the view is too narrow, layout is skipped and the days keep their previous bounds.
		if(w < 1)
			return;
		int pos = 0;
		for(int ii = 0; ii < nDays; ii++)
		{
			Component comp = getComponent(ii);
			int width = (ii == nDays - 1) ? dim.width - pos : (ii == 0) ? w + leftExtra : w;
			comp.setBounds(pos, 0, width, dim.height);
			comp.doLayout();
			pos += width;
		}
	}

	/**
	 * The days from this date on.
	 */
	public void setPanelDate(Calendar cal)
	{
		for(int ii = 0; ii < getNumDays(); ii++)
		{
			// Each day gets its own copy, so the caller's Calendar is left unchanged; adding to
			// DAY_OF_MONTH rolls over month and year ends.
			Calendar day = Calendar.getInstance();
			day.setTime(cal.getTime());
			day.add(Calendar.DAY_OF_MONTH, ii);
			getDay(ii).setPanelDate(day);
		}
	}

	/**
	 * The days from this yyyyMMdd date on.
	 */
	public void setPanelDate(String date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(DateUtil.convertDicomDateToSystemTime(date));
		setPanelDate(cal);
	}

	public String getStartDate()
	{
		// Needs at least one day, because getComponent(0) throws when the view is empty.
		return getDay(0).getNormalizedDate();
	}

	public boolean containsDate(String date)
	{
		for(int ii = 0; ii < getNumDays(); ii++)
			if(getDay(ii).getNormalizedDate().equals(date))
				return true;
		return false;
	}

	/**
	 * The column of this device (AE title) on this date, or null.
	 */
	public DiaryDayForEntity getEntity(String date, String aet)
	{
		for(int ii = 0; ii < getNumDays(); ii++)
		{
			DiaryDayPanel ddp = getDay(ii);
			if(!ddp.getNormalizedDate().equals(date))
				continue;
			// Scans only the columns of the matching day and returns the first whose AE title
			// matches.
			for(int jj = 0; jj < ddp.countEntities(); jj++)
				if(ddp.getEntity(jj).getEntityInfo().matchesAET(aet))
					return ddp.getEntity(jj);
		}
		return null;
	}

	/**
	 * The day of the last mouse event, else the first.
	 */
	public DiaryDayPanel getCurrentDay()
	{
		// Falls back to day 0 if no mouse event has been seen or the recorded day was removed by a
		// rebuild.
		if(selectedDay == null || selectedDay.getParent() != this)
			selectedDay = getDay(0);
		return selectedDay;
	}

	/**
	 * Shows the items of date window `index` of the model, each on the day of its start.
	 */
	public void setWindow(MouseHandler handler, ScheduleModel model, int index, boolean refresh)
	{
		// A new interposer wraps the given handler on each call, and the same wrapper goes to
		// every day and to later rebuilds.
		mouseHandler = new MouseInterposer(handler);
		data = model;
		windowIndex = index;
		int nDays = getNumDays();
		ArrayList[] lists = new ArrayList[nDays];
		for(int ii = 0; ii < nDays; ii++)
		{
			lists[ii] = new ArrayList();
			getDay(ii).setScheduleModel(model);
			getDay(ii).setDiaryMouseHandler(mouseHandler);
		}
		// A null model or an index past the last window gives no items, but each day still
		// receives loadSchedule with an empty list.
		int size = (model == null || index >= model.getDateWindowCount()) ? 0 : model.getWindowSize(index);
		for(int ii = 0; ii < size; ii++)
		{
			ScheduleItem item = model.getItem(index, ii);
			String date = item.getNormalizedStartDate();
			// Items whose start date is not one of this window's days are dropped.
			for(int jj = 0; jj < nDays; jj++)
				if(getDay(jj).getNormalizedDate().equals(date))
					lists[jj].add(item);
		}
		for(int ii = 0; ii < nDays; ii++)
			getDay(ii).loadSchedule(mouseHandler, lists[ii]);
		if(refresh)
			repaint();
	}

	public void clear()
	{
		for(int ii = 0; ii < getNumDays(); ii++)
		{
			getDay(ii).removeAllScheduleItems();
			getDay(ii).removeAllBgItems();
		}
	}

	/**
	 * A background item goes on each day from its start date to its end date; an end of 0 or
	 * none means every day from the start.
	 */
	public void addBgItem(Hdr hdr)
	{
		adjustBgItem(hdr, true);
	}

	public void updateBgItem(Hdr hdr)
	{
		adjustBgItem(hdr, false);
	}

	private void adjustBgItem(Hdr hdr, boolean add)
	{
		int start = 0, end = 0;
		try
		{
			// Dates are parsed as yyyyMMdd integers, so numeric order matches calendar order and
			// the range test below is a plain comparison.
			start = Integer.parseInt(hdr.getString("Event Start Date"));
		}
		catch(Exception e) {}
		// A missing or unparseable start leaves start at 0, so the item is not placed anywhere.
		if(start < 1)
			return;
		try
		{
			// A missing or unparseable end leaves end at 0, which makes the range open-ended.
			end = Integer.parseInt(hdr.getString("Event End Date"));
		}
		catch(Exception e) {}
		for(int ii = 0; ii < getNumDays(); ii++)
		{
			int day;
			try
			{
				// A day whose date does not parse is skipped, not failed.
				day = Integer.parseInt(getDay(ii).getNormalizedDate());
			}
			catch(Exception e)
			{
				continue;
			}
			// Both ends of the range are inclusive.
			if(day >= start && (end == 0 || day <= end))
			{
				if(add)
					getDay(ii).addBgItem(hdr);
				else
					getDay(ii).updateBgItem(hdr);
			}
		}
	}

	public void deleteBgItem(Hdr hdr)
	{
		// Deletion goes to every day, whatever the item's dates.
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).deleteBgItem(hdr);
	}

	public void removeProcedureGroup(ScheduleItem item)
	{
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).removeProcedureGroup(item);
	}

	public boolean willAcceptDrop(ScheduleItem item)
	{
		// Only day 0 is asked; its answer stands for the whole window.
		return getNumDays() > 0 && getDay(0).willAcceptDrop(item);
	}

	/**
	 * Books the item, and the items chained to it, on the day under the point (in this view's
	 * coordinates); the chained items follow at their steps and are placed when their day is in
	 * this window. updateAll also enters them in the model.
	 */
	public boolean addProcedureGroup(ScheduleItem item, Point where, boolean updateAll)
	{
		for(int ii = 0; ii < getNumDays(); ii++)
		{
			DiaryDayPanel ddp = getDay(ii);
			// The point is in this view's coordinates, so the day is found by its bounds and the
			// point is converted into that day's coordinates.
			if(!ddp.getBounds().contains(where))
				continue;
			// A refused drop returns at once, before the model or the chained items are touched.
			if(!ddp.addProcedureGroup(item, SwingUtilities.convertPoint(this, where, ddp)))
				return false;
			if(updateAll && data != null)
				data.add(item, windowIndex);
			// Each chained item starts at the previous one's start plus the previous item's step
			// minutes. For a head at 09:00 with step 30, item 1 starts at 09:30; if its step is
			// 15, item 2 starts at 09:45.
			long start = item.getStartTime();
			for(int jj = 1; jj < item.getChainLength(); jj++)
			{
				start += item.getChainItem(jj - 1).getStepMins() * 60000L;
				item.getChainItem(jj).setStartTime(start);
			}
			addScheduledGroupOverlap(item);
			// Chained items go into the model only when their date is shown in this window.
			if(updateAll && data != null)
				for(int jj = 1; jj < item.getChainLength(); jj++)
					if(containsDate(item.getChainItem(jj).getNormalizedStartDate()))
						data.add(item.getChainItem(jj), windowIndex);
			repaint();
			return true;
		}
		// Reached when the point lies on no day.
		return false;
	}

	/**
	 * Places the items chained after the first on the days of this window that hold their date, in
	 * the column of their modality.
	 */
	public void addScheduledGroupOverlap(ScheduleItem item)
	{
		for(int jj = 1; jj < item.getChainLength(); jj++)
		{
			ScheduleItem kid = item.getChainItem(jj);
			String date = kid.getNormalizedStartDate();
			for(int ii = 0; ii < getNumDays(); ii++)
			{
				DiaryDayPanel ddp = getDay(ii);
				if(!ddp.getNormalizedDate().equals(date))
					continue;
				// The column is looked up by the first tag's value, falling back to the second
				// tag's, then to an empty string; an item with no matching column is skipped.
				DiaryDayForEntity entity = ddp.findEntityFor(kid.getString("[0x0008][0x0061]", kid.getString("[0x0008][0x0060]", "")));
				if(entity == null)
					continue;
				Rectangle r = entity.getBounds();
				// The item is placed at the column's horizontal centre, at the height for its
				// start minute.
				entity.addScheduleItem(kid, new Point(r.width / 2, entity.getYFor(kid.getStartMinsAfterMidnight())));
			}
		}
	}

	public boolean isInScheduleGroup(ScheduleItem item)
	{
		return data != null && data.isInGroup(item);
	}

	public void setSelectedItem(Object source, ScheduleItem item)
	{
		// Stored so that days built later by setNumDays show the same selection.
		selectionSource = source;
		selection = item;
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setSelectedItem(source, item);
	}

	public void setScheduleSelectionListener(ScheduleSelectionListener listener)
	{
		selListener = listener;
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setScheduleSelectionListener(listener);
	}

	public void setDiaryToolTipManager(DiaryToolTipManager mgr)
	{
		ttManager = mgr;
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setDiaryToolTipManager(mgr);
	}

	public void setTaskIcon(String field)
	{
		taskIcon = field;
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setTaskIcon(field);
	}

	public void setGroupMode(String mode)
	{
		groupMode = mode;
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setGroupMode(mode);
	}

	public void setGroupingDisabled(boolean disabled)
	{
		groupingDisabled = disabled;
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setGroupingDisabled(disabled);
	}

	public void setYesterdayEnabled(boolean state)
	{
		// Stored so that a later rebuild keeps the current button state.
		first = state;
		getDay(0).setYesterdayEnabled(state);
	}

	public void setTomorrowEnabled(boolean state)
	{
		last = state;
		getDay(getNumDays() - 1).setTomorrowEnabled(state);
	}

	public void setKillable(boolean state)
	{
		// Only the last day can be made killable.
		getDay(getNumDays() - 1).setKillable(state);
	}

	/**
	 * Shows on the first day how many days lie between this window and the one before.
	 */
	public void showDeltaDays(boolean state, int days)
	{
		getDay(0).showDeltaDays(state, days);
	}

	public void setAutoScrollToView(boolean up, boolean down)
	{
		autoScrollUp = up;
		autoScrollDown = down;
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setAutoScrollToView(up, down);
	}

	public void setPixelsPerMinute(double ppm)
	{
		pixelsPerMinute = ppm;
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setPixelsPerMinute(ppm);
	}

	/**
	 * One day scrolled: the others follow.
	 */
	public void setDayStartMins(Object caller, int mins)
	{
		// Every day, including the one that scrolled, receives the new start minute along with the
		// caller.
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setDayStartMins(caller, mins);
	}

	public void setLocationFilter(EntityInfo[] entities)
	{
		// A null filter is stored for days built later, but the existing days keep their current
		// filter.
		currentFilter = entities;
		if(entities == null)
			return;
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setLocationFilter(entities);
	}

	/**
	 * The modalities of the first day's columns.
	 */
	public String listDiaryModalities()
	{
		return (getNumDays() > 0) ? getDay(0).listModalities() : "";
	}

	public void updateWorkingDay()
	{
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).updateWorkingDay();
	}

	public void updateDayFont()
	{
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).updateDayFont();
	}

	public void updateUILocale()
	{
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).updateUILocale();
	}

	public void setCursor(Cursor cursor)
	{
		super.setCursor(cursor);
		// The cursor is set on each day as well as on this view.
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setCursor(cursor);
	}

	public void setEnabled(boolean state)
	{
		super.setEnabled(state);
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).setEnabled(state);
	}

	public void dispose()
	{
		// Each day is disposed before removeAll drops it, and the held model, selection and
		// handler are released afterwards.
		for(int ii = 0; ii < getNumDays(); ii++)
			getDay(ii).dispose();
		removeAll();
		data = null;
		selection = null;
		selectedDay = null;
		mouseHandler = null;
	}

	/**
	 * Records the day of each mouse event before passing it on.
	 */
	private class MouseInterposer extends MouseHandler
	{
		private MouseHandler parent;

		public MouseInterposer(MouseHandler parent)
		{
			this.parent = parent;
		}

		private void setCurrentDay(MouseEvent e)
		{
			Component c = (Component)e.getSource();
			// The event source can be the day itself or a component inside it, so the search walks
			// up to the enclosing DiaryDayPanel; a source outside any day leaves the recorded day
			// as it was.
			DiaryDayPanel ddp = (c instanceof DiaryDayPanel) ? (DiaryDayPanel)c
				: (DiaryDayPanel)SwingUtilities.getAncestorOfClass(DiaryDayPanel.class, c);
			if(ddp != null)
				selectedDay = ddp;
		}

		public void mousePressed(MouseEvent e) { setCurrentDay(e); if(parent != null) parent.mousePressed(e); }
		public void mouseClicked(MouseEvent e) { setCurrentDay(e); if(parent != null) parent.mouseClicked(e); }
		public void mouseReleased(MouseEvent e) { setCurrentDay(e); if(parent != null) parent.mouseReleased(e); }
		public void mouseEntered(MouseEvent e) { setCurrentDay(e); if(parent != null) parent.mouseEntered(e); }
		/**
		 * Exit events do not change the recorded day, so the day last entered or pressed stays
		 * current.
		 */
		public void mouseExited(MouseEvent e) { if(parent != null) parent.mouseExited(e); }
		public void mouseDragged(MouseEvent e) { setCurrentDay(e); if(parent != null) parent.mouseDragged(e); }
		public void mouseMoved(MouseEvent e) { setCurrentDay(e); if(parent != null) parent.mouseMoved(e); }
	}
}
