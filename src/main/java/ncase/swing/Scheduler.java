/*
 * Hosts a swappable schedule view, a day diary or a month planner, in a layered pane, with a
 * floating tooltip on a higher layer. Date windows, entities, fields and the symbol field are
 * cached here so that a newly created view can be set up again. Setting 31 or more display days
 * swaps in the planner, and fewer swaps the diary back. schedule() starts a background DiaryQuery
 * that reads items and backgrounds from the data source and hands them to the current view on the
 * event thread; any earlier query is marked superseded first. Edits made in the view come back
 * through the ScheduleListener callbacks and go to the source, and successful ones rerun the
 * query.
 */
package ncase.swing;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Calendar;

import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import ncase.swing.schedule.DateWindow;
import ncase.swing.schedule.DefaultScheduleModel;
import ncase.swing.schedule.DiaryView;
import ncase.swing.schedule.MonthPlanner;
import ncase.swing.schedule.ScheduleItem;
import ncase.swing.schedule.ScheduleListener;
import ncase.swing.schedule.ScheduleModel;
import ncase.swing.schedule.ScheduleSelectionListener;
import ncase.swing.schedule.ScheduleView;
import ncase.swing.schedule.ScheduleViewFactory;
import ncase.swing.schedule.ScheduledCellRenderer;
import ncase.swing.schedule.ScheduledDataSource;
import ncase.swing.schedule.TimeWindow;
import ncase.util.Hdr;

public class Scheduler extends JLayeredPane
						implements ncase.util.Disposable,
									ncase.util.LocaleListener,
									DiaryToolTipManager,
									ScheduleListener {

	/**
	 * Depths passed to putLayer: higher numbers paint above lower ones, so the tooltip layer sits
	 * over the diary view.
	 */
	protected static final int DIARY_LAYER = 10;
	protected static final int CONNECTIONS_LAYER = 50;
	protected static final int TOOLTIP_LAYER = 100;

	protected DragAreaManager dam = null;

	private ScheduleView view = null;
	private DateWindow[] windows;
	private ScheduledDataSource source;
	private ScheduleModel model;

	private java.util.Vector listeners = new java.util.Vector();
	private ncase.util.EntityInfo[] entityList = null;
	private String symbolField = null;
	private String[] fieldList = null;
	/**
	 * Both filters are read by every DiaryQuery and passed unchanged to the source's getSchedule;
	 * setModalityFilter and setDiaryFilter replace them and rerun the query.
	 */
	private String modalityFilter = "";
	private String statusFilter = "SC*|FINISHED";

	private java.awt.event.ActionListener actionListener = null;

	private DiaryQuery diaryQuery = null;
	private DiaryToolTip tooltip = null;

	public Scheduler() {
		this("diary");
	}

	/**
	 * A null layout means doLayout places the view by hand. The final setDateWindow gives a
	 * one-window default, so windows is never null after construction unless later set so.
	 */
	public Scheduler(String viewName) {
		setLayout(null);
		model = new DefaultScheduleModel();
		view = ScheduleViewFactory.getView("diary");
		view.addScheduleListener(this);
		view.setToolTipManager(this);
		putLayer(view,DIARY_LAYER);
		add(view);

		tooltip = new DiaryToolTip();
		tooltip.setVisible(false);
		putLayer(tooltip,TOOLTIP_LAYER);
		add(tooltip);

		setDateWindow(new DateWindow());
	}

	public void setDragManager(DragAreaManager dam) {
		this.dam = dam;
		view.setDragManager(dam);
	}
	
	public boolean willAcceptDrop(ScheduleItem item) {
		return view.willAcceptDrop(item);
	}
	
	public String listDiaryModalities() {
		return view.listDiaryModalities();
	}

	public boolean addProcedureGroup(ScheduleItem item, Point point, boolean copy) {
		return view.addProcedureGroup(item, point, copy);
	}

	public void removeProcedureGroup(ScheduleItem item) {
		view.removeProcedureGroup(item);
	}

	/**
	 * The view fills the whole pane; the tooltip is not laid out here because showTip places it.
	 */
	public void doLayout() {
		if (view == null) return;
		Dimension size = getSize();
		view.setBounds(0, 0, size.width, size.height);
		view.doLayout();
	}

	public Dimension getPreferredSize() {
		if (view == null)
			return super.getPreferredSize();
		else
			return view.getPreferredSize();
	}

	public void setDateWindows(DateWindow[] windows) {
		this.windows = windows;

		// A planner view showing a window under 31 days is replaced by a diary, with the same
		// 31-day threshold as setDiaryDisplayDays; for example a first window of 7 days while the
		// planner shows brings back the diary.
		if (this.windows != null 
				&& this.windows.length >= 1 
				&& this.windows[0].getDays() < 31
				&& view instanceof MonthPlanner)
		{
			this.remove(view);
			view = ScheduleViewFactory.getView("diary");
			view.addScheduleListener(this);
			view.setToolTipManager(this);
			view.setDragManager(dam);
			putLayer(view,DIARY_LAYER);
			this.add(view);
		}
		view.setDateWindows(windows);
	}

	public void setDateWindow(DateWindow window) {
		DateWindow[] windows = new DateWindow[1];
		windows[0] = window;
		setDateWindows(windows);
	}

	public void setTimeWindow(TimeWindow timeWindow) {
		view.setTimeWindow(timeWindow);
	}

	/**
	 * Nothing happens until both windows and a source are set. Flagging the previous query stops
	 * it at its next check, so it cannot overwrite newer results; the wait cursor is reset by the
	 * last event-thread task of a query that runs to its end.
	 */
	public void schedule() {
		if (windows == null || source == null) {
			return;
		}
		if (diaryQuery != null) diaryQuery.replaced();
		diaryQuery = new DiaryQuery(this);
		view.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		diaryQuery.start();
	}
	
	public void setDiaryFilter(String filter) {
		statusFilter = filter;
		schedule();
	}

	public void setScheduleSource(ScheduledDataSource source) {
		this.source = source;
	}

	public void addScheduleListener(ScheduleListener listener) {
		if (!listeners.contains(listener)) listeners.addElement(listener);
	}

	public void removeScheduleListener(ScheduleListener listener) {
		listeners.removeElement(listener);
	}

	public void setScheduleModel(ScheduleModel model) throws IllegalStateException {
		// Queries read owner.model, so the model can only be swapped before the first schedule()
		// creates one.
		if (diaryQuery != null) throw new IllegalStateException("Cant Set Scheduler Model After Start");
		this.model = model;
	}

	/**
	 * The cached date windows, entities, symbol field and fields are applied to the new view; with
	 * reschedule false no query is started for it.
	 */
	public void setScheduleView(String name,boolean reschedule) {
		view.dispose();
		this.removeAll();
		view = ScheduleViewFactory.getView(name);
		view.addScheduleListener(this);
		view.setDragManager(dam);
		view.setDateWindows(windows);
		view.setEntities(entityList);
		view.setSymbolField(symbolField);
		view.setFields(fieldList);
		view.setToolTipManager(this);
		this.add(view);
		if (reschedule) {
			schedule();
		}
	}

	public int getDiaryDisplayDays() {
			// Falls back to 1 when no window is set.
			return (windows != null && windows.length >= 1) ? 
					windows[0].getDays() : 1;
	}

	/**
	 * Every window takes the new day count before the view is chosen.
	 */
	public void setDiaryDisplayDays(int days) {
		if (windows == null || windows.length < 1) return;
		for (int i=0; i < windows.length; i++) {
			windows[i].setDays(days);
		}

		// At 31 or more days only the first window is kept and its start moves to day 1 of its
		// month; for example a window starting on the 17th becomes one window starting on the 1st.
		if (days >= 31) {
			if (!(view instanceof MonthPlanner)) {
				if (view != null) {
					this.remove(view);
				}
				DateWindow firstWindow = windows[0];
				windows = new DateWindow[1];
				windows[0] = firstWindow;
				java.util.Calendar calDate = firstWindow.getCalendarDate();
				calDate.set(Calendar.DAY_OF_MONTH,1);
				firstWindow.setStartTime(calDate);
				view = ScheduleViewFactory.getView("planner");
				view.addScheduleListener(this);
				view.setToolTipManager(this);
				view.setDragManager(dam);
				putLayer(view,DIARY_LAYER);
				this.add(view);
			}
		} else {
			if (!(view instanceof DiaryView)) {
				if (view != null) {
					this.remove(view);
				}
				view = ScheduleViewFactory.getView("diary");
				view.addScheduleListener(this);
				view.setToolTipManager(this);
				view.setDragManager(dam);
				putLayer(view,DIARY_LAYER);
				this.add(view);
			}
		}
		// setDateWindows applies the under-31 check again and hands the windows to the view;
		// entities are re-sent and a fresh query is started.
		setDateWindows(windows);
		view.setEntities(entityList);
		schedule();


	}

	public void setScheduledCellRenderer(ScheduledCellRenderer renderer) {
		view.setScheduledCellRenderer(renderer);
	}

	public void setSelectionListener(ScheduleSelectionListener listener) {
		view.setParentSelectionListener(listener);
	}

	public void scheduleSelected(Object obj, ScheduleItem item) {
		view.scheduleSelected(obj, item);
	}

	public void setEntities(ncase.util.EntityInfo[] entities) {
		entityList = entities;
		view.setEntities(entityList);
	}

	public void setModalityFilter(String modFilter) {
		this.modalityFilter = modFilter;
		schedule();
	}
	
	public void setGroupMode(String mode) {
		view.setGroupMode(mode);
	}

	public void setSymbolField(String field) {
		this.symbolField = field;
		view.setSymbolField(symbolField);
	}
	
	public void updateDayFont() {
		view.reloadFonts();
	}

	public void updateWorkingDay() {
		view.updateWorkingDay();
	}

	/**
	 * Builds a new tooltip with the old bounds and layer; it stays hidden until the next
	 * showDiaryToolTip.
	 */
	public void updateTooltip() {
		Rectangle bounds = tooltip.getBounds();
		this.remove(tooltip);
		tooltip = new DiaryToolTip();
		tooltip.setVisible(false);
		tooltip.setBounds(bounds);
		putLayer(tooltip,TOOLTIP_LAYER);
		this.add(tooltip);
	}
	

	public void setPixelsPerMinute(double value) {
		view.setPixelsPerMinute(value);
	}
	
	public void setFields(String[] fields) {
		fieldList = fields;
		view.setFields(fieldList);
	}

	/**
	 * A null text hides the tip. Otherwise the point is converted from component c's coordinates
	 * into this pane's, so the tip lands over the hovered spot however deeply c is nested.
	 */
	public void showDiaryToolTip(java.awt.Component c, int x, int y, String text) {
		if (text == null) {
			tooltip.setVisible(false);
			return;
		}
		Point p = SwingUtilities.convertPoint(c,new Point(x,y),this);
		tooltip.showTip(p.x,p.y,text);
	}

	public void updateUILocale() {
		view.updateUILocale();
	}

	/**
	 * Returns null when no model is set.
	 */
	public java.util.Vector getListOfUniqueValues(String field) {
		if (model == null) return null;
		return model.getListOfUniqueValues(field);
	}

	/**
	 * When the planner is showing, the view falls back to a diary carrying all cached settings,
	 * and the action listener gets a "days=1" command. A query is started in every case.
	 */
	public void dateWindowUpdate(DateWindow[] windows) {
		this.windows = windows;
		if (view instanceof MonthPlanner) {
			this.remove(view);
			view = ScheduleViewFactory.getView("diary");
			view.addScheduleListener(this);
			view.setToolTipManager(this);
			view.setDragManager(dam);
			view.setDateWindows(windows);
			view.setEntities(entityList);
			view.setSymbolField(symbolField);
			view.setFields(fieldList);
			putLayer(view,DIARY_LAYER);
			this.add(view);
			// tell the listener the display went back to a single day
			if (actionListener != null) {
				actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "days=1"));
			}
		}
		schedule();
	}

	/**
	 * Background fetch of items and backgrounds for each date window; the superceded flag lets a
	 * newer query cut it short between steps. What it found is handed to the view on the event thread.
	 */
	private static class DiaryQuery extends Thread {

		private final Scheduler owner;
		/**
		 * Set by replaced() from another thread and checked only between fetches, so a fetch
		 * already under way runs to completion before the query stops.
		 */
		private boolean superceded;

		public DiaryQuery(Scheduler scheduler) {
			super("Scheduler-query");
			owner = scheduler;
			superceded = false;
		}

		public void run() {
			
			// Source and windows are read once, so later setter calls do not change the query that
			// is running; the filters are read on each fetch.
			ScheduledDataSource schedSrc = owner.source;
			DateWindow[] dateWindow = owner.windows;
			if (schedSrc == null || dateWindow == null) return;
			ScheduleModel foundItems;

			try {
				// Results go into a fresh model built for these windows, not into owner.model.
				foundItems = owner.model.getNewWindowInstance(dateWindow);
				
				for (int i=0; (i < dateWindow.length && !superceded); i++) {
					ScheduleItem[] diary = schedSrc.getSchedule(
						dateWindow[i], owner.modalityFilter, owner.statusFilter);
					if (diary == null) {
						System.out.println("Scheduler: NULL window?");
					} else {
						if (superceded) break;
						foundItems.add(diary,i);
						// Each window except the last is pushed with true as soon as it arrives;
						// the complete set is pushed once with false after the loop. With 3
						// windows that is true after windows 0 and 1, then one final false.
						if (i < dateWindow.length - 1) {
							SwingUtilities.invokeLater(new Runnable() { public void run() { owner.view.setWindow(foundItems, true); } });
						}
					}
				}
				if (superceded) {
					return;
				} else {
					SwingUtilities.invokeLater(new Runnable() { public void run() { owner.view.setWindow(foundItems, false); } });
				}
				//now collect backgrounds
				for (int i=0; i < dateWindow.length; i++) {
					final java.util.Vector back = schedSrc.getBackground(dateWindow[i]);
					if (superceded) return;
					// A final copy of the index is needed because the anonymous Runnable can only
					// capture final locals.
					final int window = i;
					SwingUtilities.invokeLater(new Runnable() { public void run() { owner.view.setWindowBackground(back,window); } });
				}
				// Runs after all backgrounds are queued, so the default cursor and enabled state
				// return only once the whole query is delivered.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						owner.view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						owner.setEnabled(true);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void replaced() {
			superceded = true;
		}

	}

	/**
	 * Only one listener is kept; a second call replaces the first.
	 */
	public void addActionListener(java.awt.event.ActionListener listener) {
		this.actionListener = listener;
	}
	
	/**
	 * Status changes go to the source without a reschedule, unlike edits and additions.
	 */
	public boolean statusUpdate(ScheduleItem item) {
		if (source == null) return false;
		return source.diaryStatusEvent(item);	
	}
	
	public boolean editUpdate(ScheduleItem item) {
		if (source == null) return false;
		if (source.diaryEditEvent(item)) {
			schedule();
			return true;
		} else {
			return false;
		}
	}

	public boolean addUpdate(ScheduleItem item) {
		if (source == null) return false;
		if (source.diaryAddEvent(item)) {
			schedule();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Refreshes only when addFlag is false; with addFlag true the source result is returned with
	 * no new query.
	 */
	public boolean moveGroup(ScheduleItem procGrp, long oldDate, boolean addFlag) {
		if (source == null) return false;
		if (source.diaryGroupMove(procGrp, oldDate,addFlag)) {
			if (!addFlag) schedule();
			return true;
		} else {
			return false;
		} 
	}


	/**
	 * Descheduling sets the group's status to "PENDING" at the source, then refreshes.
	 */
	public boolean descheduleGroup(ScheduleItem item) {
		if (source == null) return false;
		if (source.diaryGroupStatus(item,"PENDING")) {
			schedule();
			return true;
		} else {
			return false;
		} 
	}

	public boolean diaryAction(String action, Hdr key) {
		if (source == null) return false;
		if (source.diaryAction(action,key)) {
			return true;
		} else {
			return false;
		} 
	}

	/**
	 * Both overrides pass the state on to the view, so the query's wait cursor and enabling also
	 * reach it.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (view != null) view.setEnabled(enabled);
	}
	public void setCursor(java.awt.Cursor cursor) {
		super.setCursor(cursor);
		if (view != null) view.setCursor(cursor);
	}

	/**
	 * Each release is wrapped on its own, so a null field or a failing dispose does not stop the
	 * rest. A running query is flagged so it stops at its next check.
	 */
	public void dispose() {
		try {
			view.dispose();
		} catch (Exception e) { }

		view = null;
		try {
			listeners.clear();
		} catch (Exception e) { }
		listeners = null;

		try {
			diaryQuery.replaced();
		} catch (Exception e) { }
		diaryQuery = null;

		try {
			model.dispose();
		} catch (Exception e) { }
		model = null;

		this.removeAll();

		windows = null;
		source = null;
		entityList = null;
		symbolField = null;
		fieldList = null;

		tooltip = null;
		dam = null;
	}

}
