/*
 * Assembles one diary day from a title strip, two optional previous/next buttons and one
 * DiaryDayForEntity column per EntityInfo, placed side by side. Many calls are passed on to every
 * column. Others act only on the field entity, the "current" column. That field is moved by the
 * hit-test queries (isBgItem, getMovable and the like) and by MouseInterposer, which wraps each
 * supplied mouse handler and updates it before forwarding an event. Background items and schedule
 * rows are also kept here unsplit, so setLocationFilter can rebuild the columns and share the
 * items out again by AET matching. setPanelDate empties those caches when the day changes.
 */
package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ncase.swing.DiaryToolTipManager;
import ncase.swing.MouseHandler;
import ncase.tree.Thumbnail;
import ncase.util.EntityInfo;
import ncase.util.Hdr;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class DiaryDayPanel extends JPanel implements DayListener, LocaleListener
{
    private DayTitle titleLabel;
    /**
     * Current column. After construction it is the last column created. Methods that act on a
     * single column use it, so a query that selects a column must run before calls such as
     * setSchedulePanelBounds or getSchedulePanelID.
     */
    private DiaryDayForEntity entity;
    private JButton yesterdayButton, tomorrowButton;
    /**
     * Every schedule row given to loadSchedule, before the rows are split by Station AE. It is
     * null until a schedule is loaded and again after a date change or removeAllScheduleItems.
     * updateEvent edits its rows in place so that a later reload shows the new times.
     */
    private ArrayList unfilteredSchedule = null;
    /**
     * The handler as passed in, not wrapped, so setLocationFilter can call loadSchedule again, and
     * loadSchedule wraps it once more.
     */
    private MouseHandler scheduleHandler = null;
    /**
     * The first column gets the time ruler when showTime is set, and the last column gets the
     * scrollbar when showScrollbar is set.
     */
    private boolean showTime = false, showScrollbar = false;
    /**
     * Set by addDayListener. Columns created later by setLocationFilter are given this listener,
     * or this panel when it is null.
     */
    private DayListener dayListener = null;
    private ActionListener bgActionListener = null;
	private DiaryToolTipManager ttm = null;
	/**
	 * A value of -1 means no preferred working day was set. setLocationFilter reapplies these
	 * values only when the minimum is 0 or more.
	 */
	private int preferredMinTopTimeSlot = -1, preferredMaxTopTimeSlot = -1, preferredPreTime = -1, 
			preferredPostTime = -1;
	/**
	 * Background items for all columns. Each item is kept once, judged by contains, and replayed
	 * into the rebuilt columns by setLocationFilter.
	 */
	private Vector unfilteredBg = new Vector();
	/**
	 * A private Calendar copy of the shown day, or null before setPanelDate is first called.
	 */
	private Calendar dayDate = null;
	/**
	 * One interposer is shared by all columns and kept so that columns added later receive the
	 * same one.
	 */
	private MouseHandler diaryInterposer = null;
	private MouseHandler mhInterposer = null;
	
    public DiaryDayPanel()
    {
        this(true, true);
    }
    
    public DiaryDayPanel(boolean showTime, boolean showScrollbar)
    {
        this(showTime, showScrollbar, null);
    }
    
    /**
     * Builds the title, then one column per info in order, then the hidden navigation buttons. The
     * index decides which column gets the time ruler, the scrollbar and the page edges. With three
     * infos, column 0 may get the ruler or the right-page left edge, and column 2 may get the
     * scrollbar or the left-page right edge.
     */
    public DiaryDayPanel(boolean showTime, boolean showScrollbar, EntityInfo[] infos)
    {
        this.showTime = showTime;
        this.showScrollbar = showScrollbar;

        setLayout(null);
        setBackground(Color.white);
        
        titleLabel = new DayTitle();
        add(titleLabel);
        
        EntityInfo[] entityInfos;
        if (infos == null)
        {
            // no entity info given: use a single wildcard entity
            EntityInfo e = new EntityInfo(0, "*", "The Diary", "*", "*", "*");
            entityInfos = new EntityInfo[1];
            entityInfos[0] = e;
        } else
            entityInfos = infos;
            
        for (int i = 0; i < entityInfos.length; i++)
        {
            entity = new DiaryDayForEntity(i == 0 && showTime, i == entityInfos.length-1 && showScrollbar);
            entity.setEntityInfo(entityInfos[i]);
            // Each column reports day changes to this panel until addDayListener adds other
            // listeners.
            entity.addDayListener(this);
            entity.setRightPageLeftEdge(i == 0 && !showTime);
            entity.setLeftPageRightEdge(i == entityInfos.length-1 && !showScrollbar);
            add(entity);
        }

        Dimension d = new Dimension(getTitleHeight()-5, getTitleHeight()-5);
        Thumbnail yesterday = new Thumbnail(NCaseUI.getIcon("back.gif"));
        yesterday.setPreferredSize(d);
        // Both buttons start hidden and take no part in layout until setYesterdayEnabled or
        // setTomorrowEnabled makes them visible.
        yesterdayButton = new UpDownButton(this, "back", "yesterday");
        add(yesterdayButton);

        tomorrowButton = new UpDownButton(this, "forward", "tomorrow");
        add(tomorrowButton);
    }
    
    /**
     * The edge flag goes only to the last column. Every other column is cleared, so the edge stays
     * on the outer side of the page.
     */
    public void setLeftPageRightEdge(boolean b)
    {
        titleLabel.setLeftPageRightEdge(b);
        
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).setLeftPageRightEdge((i == count-1) && b);
    }
    
    /**
     * Only the first column takes the flag, which mirrors setLeftPageRightEdge.
     */
    public void setRightPageLeftEdge(boolean b)
    {
        titleLabel.setRightPageLeftEdge(b);
        
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).setRightPageLeftEdge((i == 0) && b);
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
     * An event whose source is this panel carries coordinates in this panel's space, so it counts
     * as a title event only when its point falls inside the title's bounds.
     */
    public boolean isTitleEvent(MouseEvent e)
    {
        if (e.getSource() instanceof DayTitle)
            return true;
            
        if (e.getSource() == this)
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
    
    /**
     * All columns get the same top slot, so the rows stay level across columns.
     */
    public void setTopTimeSlot(int h)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).setTopTimeSlot(h);
    }
    
    /**
     * Returns an empty string until setPanelDate has stored a date.
     */
    public String getNormalizedDate()
    {
    	if (this.dayDate == null)
			return "";
    	else
    	{
			return NCaseUI.getNormalizedDate(dayDate.getTime());
    	}
    }
    
    public void setTitleDateFormat(String str)
    {
        if (titleLabel != null)
            titleLabel.setDateFormat(str);
    }
   
    public void setTitleRollOverEnabled(boolean b)
    {
        if (titleLabel != null) 
        	titleLabel.setRollOverEnabled(b);
    }
    
    public void updateWorkingDay()
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).updateWorkingDay();
    }
    
    /**
     * The selection is fixed in the current column. The result is tagged with that column's AETs
     * so that addBgItem and updateBgItem later send it back to the same column. It is cached
     * unless an equal Hdr is already held.
     */
    public Hdr fixSelection(String date, String time, Color c, int mins)
    {
    	Hdr h = entity.fixSelection(date, time, c, mins);
    	h.put("Event AET", entity.getEntityInfo().aets);
    	
    	if (!unfilteredBg.contains(h))
    		unfilteredBg.addElement(h);
    		
    	return h;
    }
        
    public void setTimeFonts(Font smallFont, Font boldFont)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).setTimeFonts(smallFont, boldFont);
    }
    
    public void updateDayFont()
    {
        updateDayFont(true);
    }

    public void updateDayFont(boolean fontSizeChanged)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)        
            getEntity(i).updateDayFont(fontSizeChanged);
    }

	public void setDiaryToolTipManager(DiaryToolTipManager ttm)
	{
		this.ttm = ttm;
		
        int count = countEntities();
        for (int i = 0; i < count; i++)        
            getEntity(i).setDiaryToolTipManager(ttm);
	}
   
    /**
     * Only the newest listener is stored here, but each call adds the listener to every existing
     * column.
     */
    public void addDayListener(DayListener l)
    {
    	dayListener = l;

        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).addDayListener(l);
    }
        
    /**
     * The listener is added on each call with a non-null listener, so listeners build up over
     * repeated calls. Passing null changes visibility only. doLayout reads the visibility when it
     * places the title.
     */
    public void setYesterdayEnabled(boolean b, ActionListener l)
    {
        yesterdayButton.setVisible(b);
        if (l != null)
            yesterdayButton.addActionListener(l);
    }
    
    public void setTomorrowEnabled(boolean b, ActionListener l)
    {
        tomorrowButton.setVisible(b);
        if (l != null)
            tomorrowButton.addActionListener(l);
    } 
    
    public void setDaySelectPanelVisible(boolean b)
    {
    	entity.setDaySelectPanelVisible(b);
    }
        
    public void updateEvent(Object schedId, int startMins, int durationMins)
    {
        updateEvent(schedId, startMins, durationMins, true);
    }
        
    /**
     * When containsAET is false, the current column is left alone and only the cached row is
     * updated. schedId must be an Integer, because both sides are cast before comparing. Only the
     * first row with a matching SCHE_ID is changed.
     */
    public void updateEvent(Object schedId, int startMins, int durationMins, boolean containsAET)
    {
    	if (containsAET)
			entity.updateEvent(schedId, startMins, durationMins);
		
		if (unfilteredSchedule == null) 
			return;
			
		for (int index = 0; index < unfilteredSchedule.size(); index++)
		{
			HashMap row = (HashMap) unfilteredSchedule.get(index);
			if (((Integer) row.get("SCHE_ID")).intValue() != ((Integer) schedId).intValue())
				continue;
				
			String[] fields = (String[]) row.get("SCHE_FIELDS");
			String[] titles = (String[]) row.get("SCHE_TITLE");
			
			// Minutes become seconds for the formatter, so 90 minutes gives 5400.0 seconds. The
			// first six characters of the result are kept as the new start text.
			String newST = NCaseUI.secondsSinceMidnightToTOD(startMins*60.0).substring(0,6);
			
			for (int j = 0; j < fields.length; j++)
			{
				if ("Start Time".equals(fields[j]))
					titles[j] = newST;
				else if ("Duration".equals(fields[j]))
					titles[j] = "" + durationMins + " Minutes";
			}
			
			row.put("SCHE_ST", newST);
			row.put("SCHE_DUR", "" + durationMins);
			
			break;
		}
    }
    
    /**
     * Searches the columns in order. The first column that owns the object supplies its
     * properties, tagged with its AETs. An empty Hdr is returned when no column owns it.
     */
    public Hdr getBgItemProps(Object obj)
    {
		int count = countEntities();
		for (int i = 0; i < count; i++)
		{	
			DiaryDayForEntity e = getEntity(i);
			if (e.isBgItem(obj) || e.isRemark(obj) || e.isDayLabel(obj))
			{
				Hdr h = e.getBgItemProps(obj);
				h.put("Event AET", e.getEntityInfo().aets);
				return h;
			}
		}
    	
    	return new Hdr();
    }
    
    /**
     * Unlike getBgItemProps, this does not stop at the first match. Every column that owns the
     * object gets the properties, and props itself gains that column's Event AET.
     */
    public void setBgItemProps(Object obj, Hdr props)
    {
		int count = countEntities();
		for (int i = 0; i < count; i++)
		{
			DiaryDayForEntity e = getEntity(i);	
			if (e.isBgItem(obj) || e.isRemark(obj) || e.isDayLabel(obj))
			{
				props.put("Event AET", e.getEntityInfo().aets);
				e.setBgItemProps(obj, props);
			}
		}
    }
    
    public int getProcDurationMins(String procedure)
    {
        return entity.getProcDurationMins(procedure);
    }
    
    /**
     * The left margin comes from the first column and the right margin from the last, so at least
     * one column must exist.
     */
    public int getDiaryLeftMargin()
    {
        return getEntity(0).getDiaryLeftMargin();    
    }
    
    public int getDiaryRightMargin()
    {
        return getEntity(countEntities()-1).getDiaryRightMargin();    
    }

    public int getScheduledMinutes()
    {
        return entity.getScheduledMinutes();    
    }
    
    /**
     * Rectangle.contains takes x then y, so the first argument is tested as the horizontal
     * position and the second as the vertical one. Column bounds are relative to this panel, so
     * the point is in panel space. Returns null when no column contains the point.
     */
    public EntityInfo getEntityAt(int y, int x)
    {
        int count = countEntities();
        
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.getBounds().contains(y, x))
                return e.getEntityInfo();
        }
        
        return null;
    }
    
	/**
	 * e1 is preferred when it matches. Otherwise the first column whose info matches is returned,
	 * or null if none matches.
	 */
	public EntityInfo getEntityFor(String mods, EntityInfo e1)
	{
		if (e1.matchesModalities(mods))
			return e1;
		
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            EntityInfo e2 = getEntity(i).getEntityInfo();
            if (e2.matchesModalities(mods))
                return e2;
        }
        
		return null;
	}
    
    /**
     * The panel y is converted into the current column's space before the column maps it to
     * minutes.
     */
    public int getMinsPastMidnightAt(int y)
    {
        Point p = new Point(0, y);
        p = SwingUtilities.convertPoint(this, p, entity);
        return entity.getMinsPastMidnightAt(p.y);
    }
    
    /**
     * This and the similar queries below scan the columns in order. The first column that claims
     * the object becomes the current column as a side effect, which later single-column calls
     * depend on.
     */
    public boolean isSchedulePanelAction(Object arg0)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.isSchedulePanelAction(arg0))
            {
                entity = e;
                return true;
            }    
        }
        
        return false;
    }
    
    public boolean isScheduleLimitsAction(Object arg0)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.isScheduleLimitsAction(arg0))
            {
                entity = e;
                return true;
            }    
        }
        
        return false;
    }
    
    public boolean isBgItem(Object arg0)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.isBgItem(arg0))
            {
                entity = e;
                return true;
            }    
        }
        
        return false;
    }
    
    public boolean isDayLabel(Object arg0)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.isDayLabel(arg0))
            {
                entity = e;
                return true;
            }    
        }
        
        return false;
    }
    
    public boolean isBgItemLimitsAction(Object arg0)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.isBgItemLimitsAction(arg0))
            {
                entity = e;
                return true;
            }    
        }
        
        return false;
    }
    
    public boolean isBgItemLimitStartAction(Object arg0)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.isBgItemLimitStartAction(arg0))
            {
                entity = e;
                return true;
            }    
        }
        
        return false;
    }
    
    /**
     * A true result also moves the current column to the column that owns a movable object.
     */
    public boolean getMovable(Object obj)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.getMovable(obj))
            {
                entity = e;
                return true;
            }    
        }
        
        return false;
    }

    public boolean getEditable(Object obj)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.getEditable(obj))
            {
                entity = e;
                return true;
            }    
        }
        
        return false;
    }
    
    public boolean getDeletable(Object obj)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.getDeletable(obj))
            {
                entity = e;
                return true;
            }    
        }
        
        return false;
    }

    public void setSchedulePanelValue(String key, String value)
    {
        entity.setSchedulePanelValue(key, value);
    }
    
    public String getSchedulePanelValue(String key)
    {
        return entity.getSchedulePanelValue(key);
    }
    
    /**
     * When the source is this panel, the Point is built as (y, x), so the first int acts as the
     * horizontal position. It is converted into each column's space in turn, and the first column
     * that reports a hit becomes current. When the source is a column, the current column is asked
     * with the original values.
     */
    public boolean isPanelAction(Object arg0, int y, int x)
    {
        if (arg0 == this)
        {
            int count = countEntities();
            for (int i = 0; i < count; i++)
            {
                DiaryDayForEntity e = getEntity(i);
                Point p = new Point(y, x);
                p = SwingUtilities.convertPoint(this, p, e);

                if (e.isPanelAction(e, p.x, p.y))
                {
                    entity = e;
                    return true;
                }    
            }
        } else if (arg0 instanceof DiaryDayForEntity)
        {
            Point p = new Point(y, x);
            p = SwingUtilities.convertPoint(this, p, entity);
            
            return entity.isPanelAction(arg0, y, x);
        }
        
        return false;
    }
    
    public boolean isScheduleLimitStartAction(Object arg0)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.isScheduleLimitStartAction(arg0))
            {
                entity = e;
                return true;
            }    
        }
        return false;
    }

    public boolean isBgItemAction(Object arg0)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.isBgItemAction(arg0))
            {
                entity = e;
                return true;
            }    
        }
        return false;
    }
            
    /**
     * As in isPanelAction, the first int becomes the point's x. Only the origin is converted into
     * the current column's space. Width and height pass through unchanged.
     */
    public void setBgItemBounds(Object arg0, int y, int x, int w, int h)
    {
        Point p = new Point(y, x);
        p = SwingUtilities.convertPoint(this, p, entity);

        entity.setBgItemBounds(arg0, p.x, p.y, w, h);
    }

    public void setSchedulePanelBounds(int y, int x, int w, int h)
    {
        Point p = new Point(y, x);
        p = SwingUtilities.convertPoint(this, p, entity);
    
        entity.setSchedulePanelBounds(p.x, p.y, w, h);
    }
    
    public boolean isSchedulePanelChangable(Object changingPanel)
    {
        return entity.isSchedulePanelChangable(changingPanel);
    }
    
    public boolean isSchedulePanelUnlockable(Object changingPanel)
    {
        return entity.isSchedulePanelUnlockable(changingPanel);
    }    

    public int getSchedulePanelID()
    {
        return entity.getSchedulePanelID();
    }
        
    /**
     * The rectangle comes from the current column in that column's coordinates, and its origin is
     * moved into this panel's space before it is returned.
     */
    public Rectangle getSchedulePanelBounds()
    {
        Rectangle r = entity.getSchedulePanelBounds();
        
        Point p = new Point(r.x, r.y);
        p = SwingUtilities.convertPoint(entity, p, this);        
        r.x = p.x;
        r.y = p.y;
        
        return r;
    }
    
    public int getTopTimeSlot()
    {
        return entity.getTopTimeSlot();
    }
    
    public void setEditorVisible(boolean b)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).setEditorVisible(b);
    }
    
    public Date getTimeAt(int y)
    {
        return entity.getTimeAt(y);
    }
    
    public void addBgItem(Hdr arg0)
    {
    	addBgItem(arg0, false);
    }
        
    /**
     * isReload is true only when setLocationFilter replays the cache. In that case the item is not
     * cached again. An item without an Event AET defaults to "*". It goes to the first column
     * whose info matches. If no column matches, the item stays cached but is not shown until a
     * later filter adds a column that matches.
     */
    public void addBgItem(Hdr args, boolean isReload)
    {
    	if (!isReload)
    	{
    		if (unfilteredBg.contains(args))
    			return;
			unfilteredBg.addElement(args);
    	}
    	
		String aets = args.getString("Event AET", "*");
		
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            
            if (e.getEntityInfo().matchesAET(aets))
            {
                e.addBgItem(args);
                break;
            }
        }
      
    }
    
    /**
     * Deletes from the first column that reports the object deletable, which then becomes current.
     * Cached items are removed by Event UID and not by identity.
     */
    public Hdr deleteBgItem(Object obj)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            if (e.getDeletable(obj))
            {
            	entity = e;
            	Hdr h = entity.deleteBgItem(obj);
            	// The loop runs backwards so that a removal does not shift entries it has not
            	// reached yet. With three entries where indexes 2 and 0 match, index 2 is removed
            	// first and index 0 is still valid afterwards.
            	for (int j = unfilteredBg.size() - 1; j >= 0; j--)
            		if (h.getString("Event UID", "").equals(((Hdr) unfilteredBg.elementAt(j)).getString("Event UID")))
            			unfilteredBg.removeElementAt(j);
            	return h;
            }
        }
        
        return new Hdr();
    }
            
    /**
     * Routed the same way as addBgItem: only the first column whose info matches the item's AETs
     * is updated.
     */
    public void updateBgItem(Hdr args)
    {
		String aets = args.getString("Event AET", "*");
		
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            
            if (e.getEntityInfo().matchesAET(aets))
            {
                e.updateBgItem(args);
                break;
            }
        }
    }    
    
    /**
     * Clears the cache as well, so a later setLocationFilter has no items to replay.
     */
    public void removeAllBgItems()
    {
    	unfilteredBg.clear();

        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).removeAllBgItems();
    }
    
    public void scrollToView(Point arg0, int width, Point arg1)
    {
        entity.scrollToView(arg0, width, arg1);
    }
    
    public void setActionHandler(ActionListener l)
    {
		bgActionListener = l;
		
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).setActionHandler(l);
    }
    
    /**
     * The handler is wrapped so each event first selects the column it came from before the
     * handler runs.
     */
    public void setDiaryMouseHandler(MouseHandler l)
    {
		diaryInterposer = new MouseInterposer(l);
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).setDiaryMouseHandler(diaryInterposer);
    }
    public MouseHandler getDiaryMouseHandler() {
        return diaryInterposer;
    }
    
    /**
     * The interposer is stored so that columns added later in setLocationFilter get the same
     * wrapped handler.
     */
    public void addHandler(MouseHandler l)
    {
		mhInterposer = new MouseInterposer(l);
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).addHandler(mhInterposer);
    }
    
    public MouseHandler getMouseHandler() {
        return mhInterposer;
    }
    
    /**
     * The top row is getTitleHeight pixels high. Visible buttons are squares of that size at the
     * left and right ends, and the title fills the gap between them. The columns below share the
     * width left after all their margins. For example, a panel 801 wide with two columns whose
     * margins sum to 50 each leaves 701, so entityWidth is 350. The first column is 400 wide, and
     * the last takes the remaining 401.
     */
    public void doLayout()
    {
        Dimension d = getSize();
        int x = 0, y = 0, w = d.width, h = getTitleHeight(), 
            buttonW = 0;
                
        if (yesterdayButton.isVisible())
        {    
            yesterdayButton.setBounds(0, 0, h, h);
            w -= h;
            x += h; 
            buttonW += h;
        }
            
        if (tomorrowButton.isVisible())
        {
            tomorrowButton.setBounds(d.width-h, 0, h, h);
            w -= h;
        }
        
        // The title margin is reduced by the left button's width so the title text lines up with
        // the first column's diary area.
        titleLabel.setLeftMargin(getDiaryLeftMargin() - buttonW);
        titleLabel.setBounds(x, y, w, h);
        
        int count = countEntities();
        if (count < 1) 
            return;
       
        int width = d.width;
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            width -= e.getDiaryLeftMargin() + e.getDiaryRightMargin();
        }
        
        // When the margins use up the whole width, the columns keep their previous bounds.
        if (width <= 0)
        	return;
        
        int entityWidth = width / count;
            
        y = h;
        h = d.height - y;
        x = 0;
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);

            if (i == count - 1)
                e.setBounds(x, y, d.width-x, h);
            else
            {
                w = entityWidth + e.getDiaryLeftMargin() + e.getDiaryRightMargin();
                e.setBounds(x, y, w, h);
                x += w;
            }
        }
    }
    
    /**
     * Counts only the column children, so the title and buttons are not counted. The columns keep
     * the order in which they were added.
     */
    public int countEntities()
    {
        int count = 0;
        for (int i = 0; i < getComponentCount(); i++)
            if (getComponent(i) instanceof DiaryDayForEntity)
                count++;
        
        return count;
    }
    
    /**
     * The index counts columns only, skipping other children. Returns null when the index is
     * beyond the last column.
     */
    private DiaryDayForEntity getEntity(int index)
    {
        int j = 0;
        for (int i = 0; i < getComponentCount(); i++)
        {
            Component c = getComponent(i);
            if (c instanceof DiaryDayForEntity)
            {   
                if (j == index)
                    return (DiaryDayForEntity) c;
                else
                    j++;
            }
        }
        
        return null;
    }
    
    /**
     * Falls back to the first column when no column has been made current yet.
     */
    public DiaryDayForEntity getCurrentEntity() {
        if (entity == null)
            entity = getEntity(0);
        return entity;
    }
    
    public double getPixelsPerMinute()
    {
        return entity.getPixelsPerMinute();
    }
    
    public void setPixelsPerMinute(double n)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).setPixelsPerMinute(n);
    }
    
    /**
     * The values are also stored so that setLocationFilter can apply them to columns it
     * reconfigures.
     */
    public void setPreferredWorkingDay(int minTopTimeSlot, int maxTopTimeSlot, int preTime, int postTime)
    {
    	preferredMinTopTimeSlot = minTopTimeSlot;
    	preferredPreTime = preTime;
    	preferredMaxTopTimeSlot = maxTopTimeSlot;
    	preferredPostTime = postTime;
    	
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).setPreferredWorkingDay(minTopTimeSlot, maxTopTimeSlot, preTime, postTime);    
    }

    public int[] getSelectionDetails()
    {
        return entity.getSelectionDetails();    
    }
    
    /**
     * Nothing happens when the new date equals the stored one to the millisecond. Otherwise both
     * caches are emptied, because their items belong to the previous day. The date is copied into
     * a fresh Calendar, so later changes to d do not affect the stored date.
     */
    public void setPanelDate(Calendar d)
    {
    	if ((dayDate != null) && (d != null) && (dayDate.getTime().getTime() ==
			d.getTime().getTime()))
			return;
			
    	unfilteredSchedule = null;
    	unfilteredBg.clear();
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).setPanelDate(d);
            
        dayDate = Calendar.getInstance();
        dayDate.setTime(d.getTime());
            
        titleLabel.setDate(d);
        repaint();
    }
    
    public void removeAllScheduleItems()
    {
    	unfilteredSchedule = null;
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).removeAllScheduleItems();
    }
    
    /**
     * Rows are shared out by the title paired with the first "Station AE" field. Each row goes to
     * the first column whose info matches that value. A row with no such field, or with no
     * matching column, is not shown but stays in the cache. Every column receives a list, which
     * may be empty.
     */
    public void loadSchedule(MouseHandler l, ArrayList arg1)
    {
    	unfilteredSchedule = arg1;
    	scheduleHandler = l;
		l = new MouseInterposer(l);
    	
    	int count = countEntities();
    	ArrayList[] sched = new ArrayList[count];
    	for (int i = 0; i < count; i++)
    		sched[i] = new ArrayList();
    	
    	for (int index = 0; index < arg1.size(); index++)
    	{
			HashMap row = (HashMap) arg1.get(index);
					
			String[] fields = (String[]) row.get("SCHE_FIELDS");
			String[] titles = (String[]) row.get("SCHE_TITLE");
			
			for (int j = 0; j < fields.length; j++)
			{
				if ("Station AE".equals(fields[j]))
				{
					for (int i = 0; i < count; i++)
					{		
						if (getEntity(i).getEntityInfo().matchesAET(titles[j]))
						{
							sched[i].add(row);
							break;
						}
					}
					
					// Only the first Station AE field of a row is used.
					break;
				}
			}
		}

		for (int i = 0; i < count; i++)
			getEntity(i).loadSchedule(l, sched[i]);
    }
    
    public void setTaskIcon(String i)
    {     
        int count = countEntities();
        for (int index = 0; index < count; index++)
            getEntity(index).setTaskIcon(i);
    }   
        
    /**
     * Adds 10 pixels of padding to the title's preferred height. The buttons read this value when
     * they are built after the title exists.
     */
    public int getTitleHeight()
    {
        if (titleLabel != null)
            return titleLabel.getPreferredHeight() + 10;
        else
            return 0;
    }
    
    /**
     * Passes the source column's top slot to all the other columns so they scroll together. The
     * column given as me is skipped, since it already holds the value.
     */
    public void setDayStartMins(Object me, int topTimeSlot)
    {
        int count = countEntities();
        for (int i = 0; i < count; i++)
        {
            DiaryDayForEntity e = getEntity(i);
            
            if (e != me)
                e.setTopTimeSlot(topTimeSlot);
        }
    }
    
    /**
     * Makes the columns match infos one to one. The first column's top slot and scale are read
     * before any change, so new columns open at the same view. Columns are added or removed at the
     * end, and then all of them are reset. Each is cleared, given its info, working day, page
     * ends, scale, top slot and date, and then the cached background items and schedule rows are
     * shared out again.
     */
    public void setLocationFilter(EntityInfo[] infos)
    {
        int count = countEntities();
        int topTimeSlot = getEntity(0).getTopTimeSlot();
        double pixelsPerMinute = getEntity(0).getPixelsPerMinute();
         
        // Add Entities
        if (count < infos.length)
        {
            for (int i = count; i < infos.length; i++)
            {
                // A new column is wired with the same listeners, mouse interposers, action handler
                // and tooltip manager as the existing ones.
                DiaryDayForEntity e = new DiaryDayForEntity((i == 0) && showTime, (i == infos.length-1) && showScrollbar);
                
				if (dayListener != null)
					e.addDayListener(dayListener);
				else
					e.addDayListener(this);
                
                if (mhInterposer != null)
                    e.addHandler(mhInterposer);
                
                if (diaryInterposer != null)
                    e.setDiaryMouseHandler(diaryInterposer);
                
                e.setActionHandler(bgActionListener);
                
                if (ttm != null) e.setDiaryToolTipManager(ttm);
                add(e);
            }
        } else if (count > infos.length)
        {
        	// Remove Entities
            for (int i = count-1; i >= infos.length; i--)
                remove(getEntity(i));
        }

        // Prepare All Entities
        doLayout();
        for (int i = 0; i < infos.length; i++)
        {
        	DiaryDayForEntity e = getEntity(i);
        	e.removeAllScheduleItems();
        	e.removeAllBgItems();
            e.setEntityInfo(infos[i]);
            
            if (preferredMinTopTimeSlot >= 0)
	            e.setPreferredWorkingDay(preferredMinTopTimeSlot, preferredMaxTopTimeSlot,
	            	preferredPreTime, preferredPostTime);

            // Page ends and edges are reset on every column, because which column is first and
            // which is last may have changed.
            e.setPageEnds((i == 0) && showTime, (i == infos.length-1) && showScrollbar);
            e.setRightPageLeftEdge((i == 0) && !showTime);
            e.setLeftPageRightEdge((i == infos.length-1) && !showScrollbar);
            e.setPixelsPerMinute(pixelsPerMinute);            
            e.setTopTimeSlot(topTimeSlot);
            
            if (dayDate != null)
            	e.setPanelDate(dayDate);
        }
       
        for (int i = 0; i < unfilteredBg.size(); i++)
			addBgItem((Hdr) unfilteredBg.elementAt(i), true);//don't add to unfilteredBg again
        
        // Reloading uses the stored handler, which loadSchedule wraps again, and the full cached
        // row list.
        if (unfilteredSchedule != null)
        	loadSchedule(scheduleHandler, unfilteredSchedule);
    }
    
    /**
     * The flags are stored so that setLocationFilter keeps applying them to the first and last
     * columns.
     */
    public void setPageEnds(boolean showTime, boolean showScrollbar)
    {
        this.showTime = showTime;
        this.showScrollbar = showScrollbar;
        
        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).setPageEnds((i == 0) && showTime, (i == count-1) && showScrollbar);
    }
    
    public void updateUILocale()
    {
        if (titleLabel != null)
            titleLabel.updateUILocale();

        int count = countEntities();
        for (int i = 0; i < count; i++)
            getEntity(i).updateUILocale();
    }

	/**
	 * Exceptions while disposing columns or clearing the caches are ignored, so every reference
	 * below is still cleared. Clearing unfilteredSchedule also empties the list the caller passed
	 * to loadSchedule, because it is held by reference. After this call the panel cannot be used
	 * again.
	 */
	public void dispose()
	{
		try
		{
	        int count = countEntities();
	        for (int i = 0; i < count; i++)
	        	getEntity(i).dispose();
        } catch (Exception e)
        {
        }

		titleLabel = null;
		entity = null;
		yesterdayButton = null;
		tomorrowButton = null;
		
		try
		{
			unfilteredSchedule.clear();
		} catch (Exception e)
		{
		}
			
		unfilteredSchedule = null;
		scheduleHandler = null;
		dayListener = null;
		bgActionListener = null;
		ttm = null;
		
		try
		{
			unfilteredBg.clear();
		} catch (Exception e)
		{
		}
		
		unfilteredBg = null;
		dayDate = null;
		diaryInterposer = null;
		mhInterposer = null;

		removeAll();
	}

    /**
     * Square navigation button. Its icon and rollover icon are read from imgName.gif and
     * imgNamero.gif and sized two pixels under the title height. The panel is held only to read
     * that height. The button's action command tells listeners which button fired, and it starts
     * hidden.
     */
    private static class UpDownButton extends JButton
    {
        private final DiaryDayPanel diaryPanel;
        
        public UpDownButton(DiaryDayPanel diaryDayPanel, final String imgName, final String action)
        {
            diaryPanel = diaryDayPanel;
            
            setOpaque(false);

            Dimension d = new Dimension(diaryPanel.getTitleHeight()-2, diaryPanel.getTitleHeight()-2);
            Thumbnail yesterday = new Thumbnail(NCaseUI.getIcon(imgName+".gif"));
            yesterday.setPreferredSize(d);
            
            setIcon(yesterday);
            
            setActionCommand(action);
            
            setBorderPainted(false);
            setContentAreaFilled(false);
            setBorder(BorderFactory.createEtchedBorder(Color.white, Color.gray));
            setFocusPainted(false);
            setRolloverEnabled(true);
            Thumbnail yesterdayRO = new Thumbnail(NCaseUI.getIcon(imgName+"ro.gif"));
            yesterdayRO.setPreferredSize(d);
            setRolloverIcon(yesterdayRO);
            setVisible(false);
        }
    }

	/**
	 * Wraps a handler so that each event first makes the column it came from the panel's current
	 * column. Callbacks from the handler into DiaryDayPanel then act on that column.
	 */
	private class MouseInterposer extends MouseHandler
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
			parent.mousePressed(e);
		}
		
		public void mouseClicked(MouseEvent e)
		{
			setCurrentEntity(e);
			parent.mouseClicked(e);
		}
		
		public void mouseReleased(MouseEvent e)
		{
			setCurrentEntity(e);
			parent.mouseReleased(e);
		}
		
		public void mouseEntered(MouseEvent e)
		{
			setCurrentEntity(e);
			parent.mouseEntered(e);
		}
		
		/**
		 * Exit events are forwarded without changing the current column.
		 */
		public void mouseExited(MouseEvent e)
		{
			parent.mouseExited(e);
		}
		
		public void mouseDragged(MouseEvent e)
		{
			setCurrentEntity(e);
			parent.mouseDragged(e);
		}

		public void mouseMoved(MouseEvent e)
		{
			setCurrentEntity(e);
			parent.mouseMoved(e);
		}
		
		/**
		 * The source itself, or else its nearest ancestor of the column class, becomes current.
		 * When neither is a column, the current column is left as it was. The source must be a
		 * Component for the ancestor search.
		 */
		private void setCurrentEntity(MouseEvent arg0)
		{
			Object src = arg0.getSource();
			if (src instanceof DiaryDayForEntity)
			{
				entity = (DiaryDayForEntity) src;
				return;
			}
			
			DiaryDayForEntity gp = (DiaryDayForEntity)
				SwingUtilities.getAncestorOfClass((diaryDayForEntityClass != null) ? diaryDayForEntityClass : (diaryDayForEntityClass =
            	loadClass("ncase.swing.diary.childrenGUI.DiaryDayForEntity"))
				, (Component) src);
			
			if (gp != null)
				entity = gp;
		}
	}
    
    /**
     * The column class, looked up by name on first use in setCurrentEntity and reused after that.
     */
    static Class diaryDayForEntityClass;
	/**
	 * A failed lookup by name is rethrown as NoClassDefFoundError with the same message.
	 */
	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		} catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	         
}
