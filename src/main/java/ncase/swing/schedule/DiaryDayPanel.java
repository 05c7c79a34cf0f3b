package ncase.swing.schedule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import ncase.swing.DiaryToolTipManager;
import ncase.swing.Extender;
import ncase.swing.MouseHandler;
import ncase.tree.Thumbnail;
import ncase.util.DateUtil;
import ncase.util.EntityInfo;
import ncase.util.Hdr;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/**
 * Columns are found by scanning the children for DiaryDayForEntity instances, so the order in
 * which they were added gives the column order, with index 0 leftmost.
 */
public class DiaryDayPanel
extends JPanel
implements DayListener, LocaleListener
{
	private DayTitle				titleLabel;
	/**
	 * Current column. After the constructor it is the last column created. Probe methods and
	 * MouseInterposer replace it, and single-column methods such as closeEditor, getTimeAt and
	 * setBgItemBounds act on it.
	 */
	private DiaryDayForEntity	entity;
 	private JButton				yesterdayButton, tomorrowButton, addWindowButton, rmWindowButton;
	/**
	 * The whole list last given to loadSchedule, before it is split by AET. It is null when
	 * nothing is loaded, and it is kept so setLocationFilter can split it again for a new set of
	 * columns.
	 */
	private ArrayList				unfilteredSchedule = null;
	private MouseHandler			scheduleHandler = null;
	private boolean				showTime = false, showScrollbar = false;

	private DayListener			dayListener = null;
	private ActionListener		bgActionListener = null;
	private DiaryToolTipManager	ttm = null;
	/**
	 * A value of -1 means unset. setLocationFilter passes these to rebuilt columns only when the
	 * minimum top slot is at least 0.
	 */
	private int						preferredMinTopTimeSlot= -1, preferredMaxTopTimeSlot = -1,
										preferredPreTime = -1, preferredPostTime = -1;
	/**
	 * Every background item added with filtered false, checked for duplicates with contains.
	 * setLocationFilter replays this list after the columns change.
	 */
	private Vector					unfilteredBg = new Vector();
	private Calendar				dayDate = null;
	/**
	 * Makes scrollToNowVisible run once for each date, on the first loadSchedule after
	 * setPanelDate.
	 */
	private boolean				hasAutoScrolled = false;
	private boolean				autoScrollToViewUp = true, autoScrollToViewDown = true;
	private MouseHandler			diaryInterposer = null, mhInterposer = null;
	private ScheduleModel		schedModel = null;
	private ScheduleSelectionListener selListener = null;
	private ScheduleItem			selection = null;
	/**
	 * Stored so columns created later by setLocationFilter get the same grouping mode as the
	 * existing ones.
	 */
	private String					groupMode = "[0x0010][0x0020]";
	private boolean				showDelta = false;
	private int						deltaDays = 0;
	private DeltaDayButton		ddb;

	public DiaryDayPanel (	boolean showTime,
							boolean showScrollbar,
							EntityInfo[] locations,
							ActionListener actionListener)
	{
		super();
		this.showTime = showTime;
		this.showScrollbar = showScrollbar;

		setLayout(null);
		setBackground(Color.white);

		titleLabel = new DayTitle();
		add(titleLabel);

		//	If there are no filters - then use a single default entity
		EntityInfo[] entities = locations;
		// With no filters, a single wildcard entity stands in, so the panel always has at least
		// one column.
		if(entities == null)
		{
			EntityInfo ei = new EntityInfo(0, "*", "The Diary", "*", "*", "*");
			entities = new EntityInfo[1];
			entities[0] = ei;
		}

		for(int ii = 0; ii < entities.length; ii++)
		{
			// Only the first column draws the time axis and only the last draws the scrollbar. For
			// example, with three locations and both flags true, column 0 gets (true,false),
			// column 1 gets (false,false) and column 2 gets (false,true).
			entity = new DiaryDayForEntity((ii == 0) && showTime, (ii == entities.length - 1) && showScrollbar);
			entity.setEntityInfo(entities[ii]);
			entity.addDayListener(this);
			// An outer column draws a page edge only on the side where it shows no time axis or
			// scrollbar.
			entity.setRightPageLeftEdge((ii == 0) && !showTime);
			entity.setLeftPageRightEdge((ii == entities.length - 1) && !showScrollbar);
			add(entity);
		}

 		Dimension d = new Dimension((getTitleHeight() - 5), (getTitleHeight() - 5));
		Thumbnail t1 = new Thumbnail(NCaseUI.getIcon("back.gif"));
		t1.setPreferredSize(d);

		// UpDownButton starts hidden, so these buttons take no title space until the
		// setYesterdayEnabled, setTomorrowEnabled or setKillable calls show them. Their action
		// commands reach the listener passed in.
		yesterdayButton = new UpDownButton(this, "back", "yesterday");
		yesterdayButton.addActionListener(actionListener);
		add(yesterdayButton);

		tomorrowButton = new UpDownButton(this, "forward", "tomorrow");
		tomorrowButton.addActionListener(actionListener);
		add(tomorrowButton);

		rmWindowButton = new UpDownButton(this, "off", "rmwindow");
		rmWindowButton.addActionListener(actionListener);
		add(rmWindowButton);

		addWindowButton = new UpDownButton(this, "on", "addwindow");
		addWindowButton.addActionListener(actionListener);
		add(addWindowButton);

		// The delta button stays hidden until showDeltaDays is called.
		ddb = new DeltaDayButton(this);
		ddb.addActionListener(actionListener);
		ddb.setVisible(false);
		add(ddb);
	}

	/**
	 * Only the last column receives the edge flag. Every other column is reset to false.
	 */
	public void setLeftPageRightEdge(boolean pageRight)
	{
		titleLabel.setLeftPageRightEdge(pageRight);
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setLeftPageRightEdge( (ii == (nn - 1)) && pageRight);
	}

	/**
	 * Only the first column receives the edge flag.
	 */
	public void setRightPageLeftEdge(boolean pageLeft)
	{
		titleLabel.setRightPageLeftEdge(pageLeft);
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setRightPageLeftEdge( (ii == 0) && pageLeft);
	}

	public void setLeftJustified()
	{
		titleLabel.setLeftJustified();
	}

	public void setRightJustified()
	{
		titleLabel.setRightJustified();
	}
	/**
	 * The title itself, or a press on this panel inside the title bounds, counts as a title event.
	 * For the panel case the event coordinates are already in panel space, so no conversion is
	 * needed.
	 */
	public boolean isTitleEvent(MouseEvent e)
	{
		if(e.getSource() instanceof DayTitle)
			return true;

		if(e.getSource() == this)
		{
			Point p = new Point(e.getX(), e.getY());
			return titleLabel.getBounds().contains(p);
		}

		return false;
	}

	public DayTitle getTitle()
	{
		return titleLabel;
	}

	public void setTopTimeSlot(int topSlot)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setTopTimeSlot(topSlot);
	}

	/**
	 * Returns an empty string until setPanelDate has been called.
	 */
	public String getNormalizedDate()
	{
		if(dayDate == null)
			return "";
		return NCaseUI.getNormalizedDate(dayDate.getTime());
	}

	public void setTitleDateFormat(String format)
	{
		if(titleLabel != null)
			titleLabel.setDateFormat(format);
	}

	public void setTitleRollOverEnabled(boolean enabled)
	{
		if(titleLabel != null)
			titleLabel.setRollOverEnabled(enabled);
	}

	public void updateWorkingDay()
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).updateWorkingDay();
	}

	public void setAutoScrollToView(boolean up, boolean down)
	{
		autoScrollToViewUp = up;
		autoScrollToViewDown = down;

		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setAutoScrollToView(up, down);
	}

	/**
	 * Acts only on the current column, so it relies on an earlier probe or mouse event having
	 * selected the right one.
	 */
	public void closeEditor()
	{
		if(entity != null)
			entity.closeEditor();
	}

	public void updateScheduleItem(ScheduleItem item)
	{
		if(entity != null)
			entity.updateScheduleItem(item);
	}

	/**
	 * Stamps the current column's AETs on the new item so that later addBgItem or updateBgItem
	 * calls send it back to the same column. Recording it in unfilteredBg keeps it across a filter
	 * change.
	 */
	public Hdr fixSelection(String modality, String procDescr, Color colour, int stroke)
	{
		Hdr scheduleItem = entity.fixSelection(modality, procDescr, colour, stroke);
		scheduleItem.put("Event AET", entity.getEntityInfo().aets);
		if(!unfilteredBg.contains(scheduleItem))
			unfilteredBg.addElement(scheduleItem);
		return scheduleItem;
	}

	public void setTimeFonts(Font font, Font headerFont)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setTimeFonts(font, headerFont);
	}

	public void updateDayFont()
	{
		updateDayFont(true);
	}

	public void updateDayFont(boolean doAntiAlias)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).updateDayFont(doAntiAlias);
	}

	public void setDiaryToolTipManager(DiaryToolTipManager ttm)
	{
		this.ttm = ttm;
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setDiaryToolTipManager(ttm);
	}

	/**
	 * Only one listener is stored. It is also what setLocationFilter registers on columns it
	 * creates later, in place of this panel.
	 */
	public void addDayListener(DayListener dl)
	{
		this.dayListener = dl;
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).addDayListener(dl);
	}

	public void setYesterdayEnabled(boolean state)
	{
		yesterdayButton.setVisible(state);
	}

	/**
	 * The add-window button is shown and hidden together with the tomorrow button.
	 */
	public void setTomorrowEnabled(boolean state)
	{
		tomorrowButton.setVisible(state);
		addWindowButton.setVisible(state);
	}

	public void setKillable(boolean state)
	{
		rmWindowButton.setVisible(state);
	}

	/**
	 * Stores the day count shown as "+N" and sets the button's visibility. doLayout reserves space
	 * for the button only while it is visible.
	 */
	public void showDeltaDays(boolean state, int daysPast)
	{
		ddb.setDays(daysPast);
		ddb.setVisible(state);
	}

	public void setScheduleSelectionListener(ScheduleSelectionListener listener)
	{
		selListener = listener;
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setScheduleSelectionListener(listener);
	}

	public void setSelectedItem(Object source, ScheduleItem selItem)
	{
		selection = selItem;
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setSelectedItem(source, selItem);
	}

	public void setDaySelectPanelVisible(boolean state)
	{
		entity.setDaySelectPanelVisible(state);
	}

	/**
	 * startTime is turned into seconds, and the first six characters of the resulting time-of-day
	 * string are stored. For example, 570 minutes becomes 34200 seconds. A duration of 45 is
	 * stored as the text "45 Minutes" and as 2700 seconds. The model is updated before the current
	 * column, and that column is updated only when setPanel is true.
	 */
	public void updateEvent(	ScheduleItem item,
									int startTime,		//	minutes past midnight
									int duration,			//	minutes duration
									boolean setPanel)
	{
		String time = NCaseUI.secondsSinceMidnightToTOD(((double)startTime) * 60).substring(0, 6);
		item.put("[0x0008][0x0030]", time);
		item.put("duration", "" + duration + " Minutes");
		item.setStartTime(DateUtil.convertDicomDateToSystemTime(item.getNormalizedStartDate(), time));
		item.setDuration(duration * 60);

		if(schedModel != null)
			schedModel.update(item);

		if(setPanel)
			entity.updateEvent(item, startTime, duration);
	}

	/**
	 * Takes the first column that owns the item and adds that column's AETs to the properties it
	 * returns. If no column owns the item, an empty Hdr is returned.
	 */
	public Hdr getBgItemProps(Object item)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity eee = getEntity(ii);
			if(eee.isBgItem(item) || eee.isRemark(item) || eee.isDayLabel(item))
			{
				Hdr props = eee.getBgItemProps(item);
				props.put("Event AET", eee.getEntityInfo().aets);
				return props;
			}
		}
		return new Hdr();
	}

	public void setScheduleModel(ScheduleModel schedModel)
	{
		this.schedModel = schedModel;
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setScheduleModel(schedModel);
	}

	/**
	 * Unlike getBgItemProps, this does not stop at the first owner. The props object passed in is
	 * changed in place, getting each owning column's AETs.
	 */
	public void setBgItemProps(Object item, Hdr props)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity eee = getEntity(ii);
			if(eee.isBgItem(item) || eee.isRemark(item) || eee.isDayLabel(item))
			{
				props.put("Event AET", eee.getEntityInfo().aets);
				eee.setBgItemProps(item, props);
			}
		}
	}

	/**
	 * The left margin comes from the first column and the right margin from the last, because
	 * those are the two outer edges of the day.
	 */
	public int getDiaryLeftMargin()
	{
		return getEntity(0).getDiaryLeftMargin();
	}

	public int getDiaryRightMargin()
	{
		return getEntity(countEntities() - 1).getDiaryRightMargin();
	}

	public int getScheduledMinutes()
	{
		return entity.getScheduledMinutes();
	}

	/**
	 * The first pass checks the column bounds in panel coordinates. The second pass converts the
	 * point into each column and accepts an x inside its width whose y maps to a minute in
	 * 0..1439. The first match wins in both passes, and null means neither pass matched.
	 */
	public EntityInfo getEntityAt(int x, int y)
	{
		int ii, nn = countEntities();
		for(ii = 0; ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			Rectangle r = d.getBounds();
			if(r.contains(x, y))
				return d.getEntityInfo();
		}

		for(ii = 0; ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			Dimension dim = d.getSize();
			Point pt = SwingUtilities.convertPoint(this, new Point(x, y), d);
			int mins = d.getMinsPastMidnightAt(pt.y);
			if( (pt.x >= 0) && (pt.x < dim.width) && (mins >= 0) && (mins < 1440))
				return d.getEntityInfo();
		}
		return null;
	}

	/**
	 * The caller's default wins when it matches. Otherwise the first matching column is used, and
	 * null means none matched.
	 */
	public EntityInfo getEntityFor(String mod, EntityInfo edefault)
	{
		if(edefault.matchesModalities(mod))
			return edefault;

		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			EntityInfo e = getEntity(ii).getEntityInfo();
			if(e.matchesModalities(mod))
				return e;
		}

		return null;
	}

	/**
	 * Converts a panel y into the current column's coordinates before asking that column for the
	 * minute.
	 */
	public int getMinsPastMidnightAt(int y)
	{
		Point pt = SwingUtilities.convertPoint(this, new Point(0, y), entity);
		return entity.getMinsPastMidnightAt(pt.y);
	}

	/**
	 * Whole days are counted from minutes past midnight with integer division. For example, 1500
	 * gives 1 day, so the next date. A value of -30 truncates to 0 and stays on this date.
	 */
	public String getNormalizedDateAt(int y)
	{
		int mpm = getMinsPastMidnightAt(y);
		int days = mpm / 1440;
		return DateUtil.relativeDate(getNormalizedDate(), days);
	}

	/**
	 * The minute is folded into one day and then snapped with a step of 5. For example, 1500
	 * becomes 60, or 3,600,000 ms. The date's system time is added only when a date string exists.
	 */
	public String getNormalizedTimeAt(int y)
	{
		int t = getMinsPastMidnightAt(y) % 1440;
		t = entity.getNearestTimeSlot(t, 5);
		long time = ((long)t) * 60 * 1000;

		// Generate the date
		String date = getNormalizedDateAt(y);
		if( (date != null) && (date.length() > 0))
			time += DateUtil.convertDicomDateToSystemTime(date);

		return NCaseUI.getNormalizedTime(new Date(time));
	}

	public int getYFor(int minsPastMidnight)
	{
		return entity.getYFor(minsPastMidnight);
	}

	/**
	 * This is the probe pattern used by the methods that follow: the first column that claims the
	 * source becomes the current column. Callers then use the single-column methods on it.
	 */
	public boolean isSchedulePanelAction(Object source)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.isSchedulePanelAction(source))
			{
				entity = d;
				return true;
			}
		}
		return false;
	}

	/**
	 * An Extender resolves through its parent DiaryItem. Any other source gives null.
	 */
	public ScheduleItem getSchedulePanelAttributes(Object source)
	{
		if(source instanceof Extender)
		{
			Container c = ((Extender)source).getParent();
			return (c instanceof DiaryItem) ? ((DiaryItem)c).getAttributes() : null;
		}

		if(source instanceof DiaryItem)
		{
			DiaryItem d = (DiaryItem)source;
			return d.getAttributes();
		}
		return null;
	}

	public boolean isScheduleLimitsAction(Object source)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.isScheduleLimitsAction(source))
			{
				entity = d;
				return true;
			}
		}
		return false;
	}

	public boolean isBgItem(Object source)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.isBgItem(source))
			{
				entity = d;
				return true;
			}
		}
		return false;
	}

	public boolean isDayLabel(Object source)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.isDayLabel(source))
			{
				entity = d;
				return true;
			}
		}
		return false;
	}

	public boolean isBgItemLimitsAction(Object source)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.isBgItemLimitsAction(source))
			{
				entity = d;
				return true;
			}
		}
		return false;
	}

	public boolean isBgItemLimitStartAction(Object source)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.isBgItemLimitStartAction(source))
			{
				entity = d;
				return true;
			}
		}
		return false;
	}

	public boolean getMovable(Object source)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.getMovable(source))
			{
				entity = d;
				return true;
			}
		}
		return false;
	}

	public boolean getEditable(Object source)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.getEditable(source))
			{
				entity = d;
				return true;
			}
		}
		return false;
	}

	public boolean getDeletable(Object source)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.getDeletable(source))
			{
				entity = d;
				return true;
			}
		}
		return false;
	}

	public boolean isPanelAction(Object source, int x, int y)
	{
		boolean isAction = false;
		// A source of this panel is tested against each column in that column's own coordinates,
		// and the first column that accepts becomes current.
		if(source == this)
		{
			for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			{
				DiaryDayForEntity d = getEntity(ii);
				Point p = SwingUtilities.convertPoint(this, new Point(x, y), d);
				if(d.isPanelAction(d, p.x, p.y))
				{
					entity = d;
					isAction = true;
					break;
				}
			}
		}
		else if(source instanceof DiaryDayForEntity)
		{
			SwingUtilities.convertPoint(this, new Point(x, y), entity);
			isAction = entity.isPanelAction(source, x, y);
		}
		return isAction;
	}

	public boolean isScheduleLimitStartAction(Object source)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.isScheduleLimitStartAction(source))
			{
				entity = d;
				return true;
			}
		}
		return false;
	}

	public boolean isBgItemAction(Object source)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.isBgItemAction(source))
			{
				entity = d;
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the origin is converted into the current column's coordinates. The width and height
	 * pass through unchanged.
	 */
	public void setBgItemBounds(Object item, int x, int y, int width, int height)
	{
		Point p = SwingUtilities.convertPoint(this, new Point(x, y), entity);
		entity.setBgItemBounds(item, p.x, p.y, width, height);
	}

	public void setSchedulePanelBounds(int x, int y, int width, int height)
	{
		Point p = SwingUtilities.convertPoint(this, new Point(x, y), entity);
		entity.setSchedulePanelBounds(p.x, p.y, width, height);
	}

	public boolean isSchedulePanelChangable(Object source)
	{
		return entity.isSchedulePanelChangable(source);
	}

	public boolean isSchedulePanelUnlockable(Object source)
	{
		return entity.isSchedulePanelUnlockable(source);
	}

	/**
	 * The rectangle returned by the column is moved into panel coordinates before it is returned.
	 */
	public Rectangle getSchedulePanelBounds()
	{
		Rectangle r = entity.getSchedulePanelBounds();
		Point p = SwingUtilities.convertPoint(entity, new Point(r.x, r.y), this);
		r.x = p.x;
		r.y = p.y;
		return r;
	}

	public int getTopTimeSlot()
	{
		return entity.getTopTimeSlot();
	}

	public void setEditorVisible(boolean state)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setEditorVisible(state);
	}

	public Date getTimeAt(int y)
	{
		return entity.getTimeAt(y);
	}

	public void addBgItem(Hdr item)
	{
		addBgItem(item, false);
	}

	/**
	 * filtered is true only when setLocationFilter replays unfilteredBg, which keeps replayed
	 * items from being recorded twice. Routing uses "Event AET", defaulting to "*", and stops at
	 * the first matching column. An item that matches no column stays recorded but is not shown.
	 */
	public void addBgItem(Hdr item, boolean filtered)
	{
		if(!filtered)
		{
			if(unfilteredBg.contains(item))
				return;

			unfilteredBg.addElement(item);
		}

		String aet = item.getString("Event AET", "*");

		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity eee = getEntity(ii);
			if(eee.getEntityInfo().matchesAET(aet))
			{
				eee.addBgItem(item);
				return;
			}
		}
	}

	/**
	 * The first column able to delete the item becomes current. Then every recorded copy with the
	 * same Event UID is removed, walking backwards so that removals do not shift indices not yet
	 * visited. If no column can delete the item, an empty Hdr is returned.
	 */
	public Hdr deleteBgItem(Object item)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d.getDeletable(item))
			{
				entity = d;
				Hdr deleted = d.deleteBgItem(item);
				for(int jj = unfilteredBg.size() - 1; jj >= 0; jj--)
					if(deleted.getString("Event UID", "").equals(((Hdr)unfilteredBg.elementAt(jj)).getString("Event UID")))
						unfilteredBg.removeElementAt(jj);
				return deleted;
			}
		}
		return new Hdr();
	}

	public void updateBgItem(Hdr item)
	{
		// An empty AET is treated as the wildcard "*", so the item still reaches a column.
		String aet = item.getString("Event AET", "*");

		if(aet.length() < 1)
			aet = "*";

		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity eee = getEntity(ii);
			if(eee.getEntityInfo().matchesAET(aet))
			{
				eee.updateBgItem(item);
				return;
			}
		}
	}

	public void removeAllBgItems()
	{
		unfilteredBg.clear();
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).removeAllBgItems();
	}

	public void removeProcedureGroup(ScheduleItem group)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).removeProcedureGroup(group);
	}

	/**
	 * A column is tried only when the point lies inside its width and maps to a minute within one
	 * day. If that column refuses the group, the column chosen by modality gets one attempt and
	 * its result is returned. When no column exists for that modality, the scan goes on to the
	 * next columns.
	 */
	public boolean addProcedureGroup(ScheduleItem scheduledProcedures, Point pt)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			Rectangle r = d.getBounds();
			Point p = SwingUtilities.convertPoint(this, pt, d);

			int mins = d.getMinsPastMidnightAt(p.y);

			if( (p.x >= 0) && (p.x < r.width) && (mins >= 0) && (mins < 1440))
			{
				if(d.addScheduleItem(scheduledProcedures, p))
					return true;
				// Takes the first key, falls back to the second key, and then to an empty string.
				String modality = scheduledProcedures.getString("[0x0008][0x0061]", scheduledProcedures.getString("[0x0008][0x0060]", ""));
				d = findEntityFor(modality);
				if(d != null)
					return d.addScheduleItem(scheduledProcedures, p);
			}
		}

		return false;
	}

	/**
	 * A column with an explicit modality list beats a wildcard column ("*" or empty) whatever
	 * their order. The first matching wildcard column is kept as the fallback, and null means no
	 * column matched.
	 */
	public DiaryDayForEntity findEntityFor(String modality)
	{
		int N = countEntities();
		DiaryDayForEntity def = null;

		for(int ii = 0; ii < N; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			EntityInfo e = d.getEntityInfo();
			if(e.matchesModalities(modality))
			{
				if("*".equals(e.modalities) || "".equals(e.modalities))
				{
					if(def == null)
						def = d;
				}
				else if( (e.modalities != null) && (e.modalities.length() > 0))
					return d;
			}
		}

		return def;
	}

	public void scrollToView(Point coord, int duration, Point otherCoord)
	{
		entity.scrollToView(coord, duration, otherCoord);
	}

	public void setActionHandler(ActionListener actionHandler)
	{
		this.bgActionListener = actionHandler;
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setActionHandler(actionHandler);
	}

	/**
	 * Wraps the handler so every event first sets the current column. The one wrapper is shared by
	 * all columns and is reused for columns added later.
	 */
	public void setDiaryMouseHandler(MouseHandler handler)
	{
		diaryInterposer = new MouseInterposer(handler);
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setDiaryMouseHandler(diaryInterposer);
	}

	public MouseHandler getDiaryMouseHandler()
	{
		return diaryInterposer;
	}

	public void addHandler(MouseHandler handler)
	{
		mhInterposer = new MouseInterposer(handler);
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).addHandler(mhInterposer);
	}

	public MouseHandler getMouseHandler()
	{
		return mhInterposer;
	}

	/**
	 * Left to right the strip holds the yesterday button, then the delta button. From the right
	 * edge inward it holds tomorrow, remove and add. The title takes the width left in between.
	 */
	public void doLayout()
	{
		Dimension size = getSize();

		int remW = size.width;
		int curX = 0;
		int titleHeight = getTitleHeight();
 		int buttonWidth = 0;

		if(yesterdayButton.isVisible())
		{
			Dimension dfb = yesterdayButton.getPreferredSize();
			yesterdayButton.setBounds(0, 0,  dfb.width, dfb.height);
			remW -= dfb.width;
			curX += dfb.width;
 			buttonWidth = dfb.width;
		}

		if(ddb.isVisible())
		{
			Dimension dfb = ddb.getPreferredSize();
			ddb.setBounds(curX, 0,  dfb.width, dfb.height);
			remW -= dfb.width;
			curX += dfb.width;
			if(dfb.width > buttonWidth)
				buttonWidth = dfb.width;
		}

		int curR = size.width;

		if(tomorrowButton.isVisible())
		{
			Dimension dfb = yesterdayButton.getPreferredSize();
			tomorrowButton.setBounds(curR - dfb.width, 0, dfb.width, dfb.height);
			remW -= dfb.width;
			curR -= dfb.width;
		}

		if(rmWindowButton.isVisible())
		{
			Dimension dfb = rmWindowButton.getPreferredSize();
			rmWindowButton.setBounds(curR - dfb.width, 0, dfb.width, dfb.height);
			remW -= dfb.width;
			curR -= dfb.width;
		}

		if(addWindowButton.isVisible())
		{
			Dimension dfb = addWindowButton.getPreferredSize();
			addWindowButton.setBounds(curR - dfb.width, 0, dfb.width, dfb.height);
			remW -= dfb.width;
 			curR -= dfb.width;
		}

		// buttonWidth is the widest visible left-hand button. Subtracting it keeps the title text
		// lined up with the diary area below.
		titleLabel.setLeftMargin(getDiaryLeftMargin() - buttonWidth);
		titleLabel.setBounds(curX, 0, remW, titleHeight);

		// The title strip is laid out even when there are no columns.
		int nn = countEntities();
		if(nn < 1)
			return;

		int deductions = size.width;
		int ii;
		for(ii = 0; ii < nn; ii++)
		{
			DiaryDayForEntity e = getEntity(ii);
			deductions -= (e.getDiaryLeftMargin() + e.getDiaryRightMargin());
		}

		// A zero or negative width left after margins means the panel has no real size yet.
		if(deductions <= 0)
			return;	//	Not ready for layout yet

		// Each column gets its own margins plus an equal share of the rest, and the last column
		// takes whatever remains so integer rounding is absorbed. For example, with a width of
		// 1000 and three columns whose margins total 60 each, the remainder is 820 and each share
		// is 273. The columns then sit at x 0, 333 and 666, and the last is 334 wide.
		int wPerE = deductions / nn;
		int curXs = 0;

		for(ii = 0; ii < nn; ii++)
		{
			DiaryDayForEntity e = getEntity(ii);

			if(ii == (nn - 1))
				e.setBounds(curXs, titleHeight, size.width - curXs, size.height - titleHeight);
			else
			{
				int eee = e.getDiaryLeftMargin() + e.getDiaryRightMargin();
				e.setBounds(curXs, titleHeight, wPerE + eee, size.height - titleHeight);
				curXs += wPerE + eee;
			}
		}
	}

	public int countEntities()
	{
		int count = 0;
		for(int ii = 0, nn = getComponentCount(); ii < nn; ii++)
			if(getComponent(ii) instanceof DiaryDayForEntity)
				count++;
		return count;
	}

	/**
	 * Returns null when idx is not below the column count.
	 */
	public DiaryDayForEntity getEntity(int idx)
	{
		int count = 0;
		for(int ii = 0, nn = getComponentCount(); ii < nn; ii++)
		{
			Component c = getComponent(ii);
			if(c instanceof DiaryDayForEntity)
			{
				if(count == idx)
					return (DiaryDayForEntity)c;

				count++;
			}
		}
		return null;
	}

	/**
	 * Falls back to the first column when no current column has been chosen.
	 */
	public DiaryDayForEntity getCurrentEntity()
	{
		if(entity == null)
			entity = getEntity(0);
		return entity;
	}

	public double getPixelsPerMinute()
	{
		return entity.getPixelsPerMinute();
	}

	public void setPixelsPerMinute(double pixelsPerMinute)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setPixelsPerMinute(pixelsPerMinute);
	}

	public void setPreferredWorkingDay(int minTopTimeSlot, int maxTopTimeSlot, int preTime, int postTime)
	{
		preferredMinTopTimeSlot = minTopTimeSlot;
		preferredPreTime = preTime;
		preferredMaxTopTimeSlot = maxTopTimeSlot;
		preferredPostTime = postTime;

		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setPreferredWorkingDay(minTopTimeSlot, maxTopTimeSlot, preTime, postTime);
	}

	public int[] getSelectionDetails()
	{
		return entity.getSelectionDetails();
	}

	public void setPanelDate(Calendar calDate)
	{
		setPanelDate(calDate, true);
	}

	/**
	 * Setting the same instant again does nothing, which keeps the loaded items. Any real change
	 * clears the stored schedule and background items, because they belong to the old date.
	 */
	public void setPanelDate(Calendar calDate, boolean scrollToNow)
	{
		if(dayDate != null)
		{
			if( (calDate != null) && (dayDate.getTime().getTime() == calDate.getTime().getTime()))
				return;
		}

		// Passing false for scrollToNow marks the scroll as already done, so loadSchedule will not
		// move the view.
		hasAutoScrolled = !scrollToNow;
		unfilteredSchedule = null;
		unfilteredBg.clear();

		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setPanelDate(calDate);

		// Keeps a copy of the time, so later changes to the caller's Calendar do not change this
		// panel's date.
		dayDate = Calendar.getInstance();
		dayDate.setTime(calDate.getTime());
		titleLabel.setDate(calDate);
		repaint();
	}

	/**
	 * Works only when the shown date is today. It centres the current time in the first column's
	 * visible height. For example, with a height of 620, a title of 20 and 1.0 pixel per minute,
	 * 600 minutes are visible, so at 14:00 the top becomes 840 minus 300, which is 540. A negative
	 * result is clamped to 0. Passing this panel as the source means no column is skipped.
	 */
	public void scrollToNowVisible()
	{
		if(countEntities() > 0)
			if(DateUtil.today().equals(getNormalizedDate()))
			{
				DiaryDayForEntity d = getEntity(0);
				Dimension dim = d.getSize();
				int visible = (int)((dim.height - d.getTitleHeight()) / d.getPixelsPerMinute());
				Calendar c = Calendar.getInstance();
				int minutes = (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE) - (visible / 2);
				if(minutes < 0)
					minutes = 0;
				setDayStartMins(this, minutes);
			}
	}

	public void removeAllScheduleItems()
	{
		unfilteredSchedule = null;
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).removeAllScheduleItems();
	}

	/**
	 * Each item goes to the first column whose AETs match its AET key, which defaults to "*".
	 * Items that match no column are not shown but stay in unfilteredSchedule. One interposer
	 * wraps the handler for all columns on each load.
	 */
	public void loadSchedule(MouseHandler schedHandler, ArrayList schedule)
	{
		unfilteredSchedule = schedule;
		scheduleHandler = schedHandler;

		MouseInterposer mi = new MouseInterposer(schedHandler);
		int ii, nn = countEntities();
		ArrayList schedules[] = new ArrayList[nn];

		for(ii = 0; ii < nn; ii++)
			schedules[ii] = new ArrayList();

		for(ii = 0; ii < schedule.size(); ii++)
		{
			ScheduleItem sss = (ScheduleItem)schedule.get(ii);
			String aet = sss.getString("[0x0040][0x0001]", "*");

			for(int jj = 0; jj < nn; jj++)
			{
				if(getEntity(jj).getEntityInfo().matchesAET(aet))
				{
					schedules[jj].add(sss);
					break;
				}
			}
		}

		for(ii = 0; ii < nn; ii++)
		{
			DiaryDayForEntity eee = getEntity(ii);
			eee.loadSchedule(mi, schedules[ii]);
		}

		// The auto-scroll runs only once per date, after the columns hold their items.
		if(!hasAutoScrolled)
		{
			scrollToNowVisible();
			hasAutoScrolled = true;
		}
	}

	public void setTaskIcon(String icon)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setTaskIcon(icon);
	}

	public void setGroupMode(String mode)
	{
		groupMode = mode;
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setGroupMode(mode);
	}

	/**
	 * Adds 10 pixels of padding to the title's preferred height. Before the title exists the
	 * height is 0.
	 */
	public int getTitleHeight()
	{
		if(titleLabel != null)
			return titleLabel.getPreferredHeight() + 10;
		return 0;
	}

	/**
	 * The source column has already scrolled itself, so only the other columns are brought to the
	 * same top slot to keep them in step.
	 */
	public void setDayStartMins(Object source, int minuteSlot)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			DiaryDayForEntity d = getEntity(ii);
			if(d != source)
				d.setTopTimeSlot(minuteSlot);
		}
	}

	/**
	 * Column 0 must exist, because its scroll position and zoom are saved first and reapplied to
	 * every column after the rebuild.
	 */
	public void setLocationFilter(EntityInfo[] locationFilter)
	{
		int countDestinations = countEntities();

		// Save the scroll point and pixels per minute
		int topSlot = getEntity(0).getTopTimeSlot();
		double savePP = getEntity(0).getPixelsPerMinute();

		// Ensure there are enough destinations
		if(countDestinations < locationFilter.length)
		{
			// Need to add more
			for(int ii = countDestinations; ii < locationFilter.length; ii++)
			{
				DiaryDayForEntity e = new DiaryDayForEntity(	(ii == 0) && showTime,
																		(ii == (locationFilter.length - 1)) && showScrollbar);

				e.setScheduleModel(schedModel);
				e.setScheduleSelectionListener(selListener);
				e.setSelectedItem(this, selection);
				e.setGroupMode(groupMode);
				e.setAutoScrollToView(autoScrollToViewUp, autoScrollToViewDown);

				if(dayListener != null)
					e.addDayListener(dayListener);
				else
					e.addDayListener(this);

				if(mhInterposer != null)
					e.addHandler(mhInterposer);

				if(diaryInterposer != null)
					e.setDiaryMouseHandler(diaryInterposer);

				e.setActionHandler(bgActionListener);

				if(ttm != null)
					e.setDiaryToolTipManager(ttm);

				add(e);
			}
		}
		else if(countDestinations > locationFilter.length)
		{
			// Extra columns are removed from the right end, which keeps the left-hand columns and
			// their positions.
			for(int ii = (countDestinations - 1); ii >= locationFilter.length; ii--)
				remove(getEntity(ii));
		}

		// Layout runs before each column is reset, so the columns have real sizes when they
		// receive their date and items.
		doLayout();

		for(int ii = 0; ii < locationFilter.length; ii++)
		{
			DiaryDayForEntity e = getEntity(ii);
			e.removeAllScheduleItems();
			e.removeAllBgItems();
			e.setEntityInfo(locationFilter[ii]);
			if(preferredMinTopTimeSlot >= 0)
				e.setPreferredWorkingDay(preferredMinTopTimeSlot, preferredMaxTopTimeSlot, preferredPreTime, preferredPostTime);

			// Page ends and edges are recomputed for every column, because which column is first
			// or last may have changed.
			e.setPageEnds((ii == 0) && showTime, (ii == (locationFilter.length - 1)) && showScrollbar);
			e.setRightPageLeftEdge((ii == 0) && !showTime);
			e.setLeftPageRightEdge((ii == (locationFilter.length - 1)) && !showScrollbar);
			e.setPixelsPerMinute(savePP);
			e.setTopTimeSlot(topSlot);
			if(dayDate != null)
				e.setPanelDate(dayDate);
		}

		// Replays the stored background items and the schedule so they are shared out over the new
		// set of locations.
		for(int ii = 0; ii < unfilteredBg.size(); ii++)
			addBgItem((Hdr)unfilteredBg.elementAt(ii), true);

		if(unfilteredSchedule != null)
			loadSchedule(scheduleHandler, unfilteredSchedule);
	}

	public void setPageEnds(boolean showTime, boolean showScrollbar)
	{
		this.showTime = showTime;
		this.showScrollbar = showScrollbar;
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setPageEnds((ii == 0) && showTime, (ii == (nn - 1)) && showScrollbar);
	}

	public void updateUILocale()
	{
		if(titleLabel != null)
			titleLabel.updateUILocale();

		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).updateUILocale();
	}

	/**
	 * Unlike most setters, this reaches every child, including the title and the buttons.
	 */
	public void setEnabled(boolean state)
	{
		super.setEnabled(state);

		for(int ii = 0; ii < getComponentCount(); ii++)
			getComponent(ii).setEnabled(state);
	}

	public void setGroupingDisabled(boolean state)
	{
		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setGroupingDisabled(state);
	}

	public void setCursor(Cursor cursor)
	{
		super.setCursor(cursor);

		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
			getEntity(ii).setCursor(cursor);
	}

	/**
	 * Every item in the chain must have a column for its modality, or the drop is refused.
	 */
	public boolean willAcceptDrop(ScheduleItem oi)
	{
		for(int ii = 0; ii < oi.getChainLength(); ii++)
		{
			ScheduleItem ss = oi.getChainItem(ii);
			String modality = ss.getString("[0x0008][0x0061]", ss.getString("[0x0008][0x0060]", ""));
			if(findEntityFor(modality) == null)
				return false;
		}

		return true;
	}

	/**
	 * Collects the distinct modality lists, with an empty list counted as "*", joins them with
	 * commas and turns backslashes into commas. For example, columns "CT\MR", "*" and "CT\MR" give
	 * "CT,MR,*".
	 */
	public String listModalities()
	{
		String result = "";
		Vector v = new Vector();

		for(int ii = 0, nn = countEntities(); ii < nn; ii++)
		{
			EntityInfo e = getEntity(ii).getEntityInfo();
			String mod = "*";
			if( (e.modalities != null) && (e.modalities.length() > 0))
				mod = e.modalities;
			if(!v.contains(mod))
			{
				v.addElement(mod);
				if(result.length() > 0)
					result += ",";
				result += (mod.replace('\\', ','));
			}
		}

		return result;
	}

	public void dispose()
	{
		// Failures from disposing a column are ignored so the rest of the clean-up still runs.
		try
		{
			for(int ii = 0, nn = countEntities(); ii < nn; ii++)
				getEntity(ii).dispose();
		}
		catch(Exception e)
		{
		}

		titleLabel = null;
		entity = null;
		yesterdayButton = null;
		ddb = null;
		tomorrowButton = null;
		addWindowButton = null;
		try
		{
			unfilteredSchedule.clear();
		}
		catch(Exception e1)
		{
			// May be null
		}
		unfilteredSchedule = null;
		scheduleHandler = null;
		dayListener = null;
		bgActionListener = null;
		ttm = null;
		try
		{
			unfilteredBg.clear();
		}
		catch(Exception e2)
		{
			// May be null
		}

		unfilteredBg = null;
		dayDate = null;
		diaryInterposer = null;
		mhInterposer = null;
		schedModel = null;
		removeAll();
	}

	/**
	 * Sets the current column before passing each event on to the wrapped handler, so
	 * single-column calls made from that handler act on the column the event came from.
	 * mouseExited leaves the current column unchanged.
	 */
	private class MouseInterposer
	extends MouseHandler
	{
		private MouseHandler parent;

		public MouseInterposer(MouseHandler parent)
		{
			super();
			this.parent = parent;
		}

		public void mousePressed(MouseEvent e)
		{
			setCurrentEntity(e);
			if(parent != null)
				parent.mousePressed(e);
		}

		public void mouseClicked(MouseEvent e)
		{
			setCurrentEntity(e);
			if(parent != null)
				parent.mouseClicked(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			setCurrentEntity(e);
			if(parent != null)
				parent.mouseReleased(e);
		}

		public void mouseEntered(MouseEvent e)
		{
			setCurrentEntity(e);
			if(parent != null)
				parent.mouseEntered(e);
		}

		public void mouseExited(MouseEvent e)
		{
			if(parent != null)
				parent.mouseExited(e);
		}

		public void mouseDragged(MouseEvent e)
		{
			setCurrentEntity(e);
			if(parent != null)
				parent.mouseDragged(e);
		}

		public void mouseMoved(MouseEvent e)
		{
			setCurrentEntity(e);
			if(parent != null)
				parent.mouseMoved(e);
		}

		/**
		 * A column source is used directly. Otherwise the nearest DiaryDayForEntity ancestor is
		 * used, and if none is found the current column stays as it was.
		 */
		private void setCurrentEntity(MouseEvent e)
		{
			Object src = e.getSource();
			if(src instanceof DiaryDayForEntity)
			{
				entity = (DiaryDayForEntity)src;
				return;
			}

			Component c = (Component)src;
			DiaryDayForEntity p = (DiaryDayForEntity)SwingUtilities.getAncestorOfClass(DiaryDayForEntity.class, c);
			if(p != null)
				entity = p;
		}
	}


	/**
	 * A 24-pixel square button that shows only its icon. The rollover icon is 26 pixels and the
	 * normal and disabled icons are 22, with the disabled one drawn disabled. It starts hidden.
	 */
	private static class UpDownButton
	extends JButton
	{
		private final DiaryDayPanel owner;

		public UpDownButton(DiaryDayPanel owner, String icon, String command)
		{
			super();
			this.owner = owner;
			setOpaque(false);
			int height = 24;
			Dimension d = new Dimension(height, height);
			setPreferredSize(d);
			Thumbnail t1 = new Thumbnail(NCaseUI.getIcon(icon + ".gif"));
			t1.setPreferredSize(new Dimension(height - 2, height - 2));
			setIcon(t1);
			setActionCommand(command);
			setBorderPainted(false);
			setContentAreaFilled(false);
			setBorder(BorderFactory.createEtchedBorder(Color.white, Color.gray));
			setFocusPainted(false);

			// Roll over
			setRolloverEnabled(true);
			Thumbnail t2 = new Thumbnail(NCaseUI.getIcon(icon + ".gif"));
			t2.setPreferredSize(new Dimension(height + 2, height + 2));
			setRolloverIcon(t2);

			Thumbnail t3 = new Thumbnail(NCaseUI.getIcon(icon + ".gif"));
			t3.setPreferredSize(new Dimension(height - 2, height - 2));
			t3.setEnabled(false);
			setDisabledIcon(t3);

			setVisible(false);
		}
	}

	/**
	 * Draws "+N" text in place of a button. Hovering adds a blue border and text, and pressing
	 * opens a menu of day offsets.
	 */
	static private class DeltaDayButton
	extends JComponent
	implements MouseListener
	{
		private int 				days;
		private Border				border;
		private ActionListener	listener;
		private final DiaryDayPanel owner;

		public DeltaDayButton(DiaryDayPanel owner)
		{
			super();
			this.owner = owner;
			days = 0;
			border = BorderFactory.createLineBorder(Color.blue);
			listener = null;
			addMouseListener(this);
			setForeground(Color.black);
		}

		public void addActionListener(ActionListener listener)
		{
			this.listener = listener;
		}

		/**
		 * The width follows the text width at 14-point bold plus 4 pixels, so it grows with the
		 * number of digits. The height is fixed at 16.
		 */
		public Dimension getPreferredSize()
		{
			Font f = new Font("Arial", Font.BOLD, 14);
			FontMetrics fm = getFontMetrics(f);
			int width = fm.stringWidth("+" + days) + 4;
			return new Dimension(width, 16);
		}

		/**
		 * The font size follows the height, less 2. Nothing is drawn below 8 pixels high, and when
		 * disabled the text is half-transparent grey.
		 */
		public void paint(Graphics g)
		{
			super.paint(g);
			Dimension d = getSize();

			if(d.height < 8)
				return;

			g.setFont(new Font("Arial", Font.BOLD, d.height - 2));

			if(!isEnabled())
				g.setColor(new Color(128, 128, 128, 128));
			else
				g.setColor(getForeground());

			g.drawString("+" + days, 2, d.height - 2);
		}

		public void setDays(int days)
		{
			this.days = days;
		}

		/**
		 * The menu opens on press, at the press point. A disabled button ignores the press.
		 */
		public void mousePressed(MouseEvent e)
		{
			if(!isEnabled())
				return;

			JPopupMenu menu = makeDeltaMenu();
			menu.show(this, e.getX(), e.getY());
		}

		public void mouseReleased(MouseEvent e) {}

		public void mouseClicked(MouseEvent e) {}

		public void mouseEntered(MouseEvent e)
		{
			setBorder(border);
			setForeground(Color.blue);
			repaint();
		}

		public void mouseExited(MouseEvent e)
		{
			setBorder(null);
			setForeground(Color.black);
			repaint();
		}

		/**
		 * Items offer 1 to 7 days, then 2 to 4 weeks sent as 14, 21 and 28. Each item carries its
		 * offset in the command "deltadays=N" and the parent panel in the "DiaryEntity" property,
		 * so the one listener can tell which panel the choice came from.
		 */
		private JPopupMenu makeDeltaMenu()
		{
			JPopupMenu menu = new JPopupMenu();
			menu.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));

			Thumbnail icon = new Thumbnail(NCaseUI.getIcon("plus.gif"));
			icon.setPreferredSize(new Dimension(18, 18));
			JMenuItem item;

			for(int ii = 1; ii <= 7; ii++)
			{
				if(ii == 1)
					item = new JMenuItem("" + ii + " " + NCaseUI.getTranslation("Day"), icon);
				else
					item = new JMenuItem("" + ii + " " + NCaseUI.getTranslation("Days"), icon);

				item.putClientProperty("DiaryEntity", getParent());
				item.setActionCommand("deltadays=" + ii);
				if(listener != null)
					item.addActionListener(listener);
				item.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
				menu.add(item);
			}

			for(int ii = 2; ii <= 4; ii++)
			{
				item = new JMenuItem("" + ii + " " + NCaseUI.getTranslation("Weeks"), icon);
				item.putClientProperty("DiaryEntity", getParent());
				item.setActionCommand("deltadays=" + (ii * 7));
				if(listener != null)
					item.addActionListener(listener);
				item.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
				menu.add(item);
			}

			return menu;
		}
	}
}
