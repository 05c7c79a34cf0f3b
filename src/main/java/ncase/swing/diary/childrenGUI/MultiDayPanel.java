package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ncase.swing.DiaryToolTipManager;
import ncase.swing.MouseHandler;
import ncase.util.EntityInfo;
import ncase.util.Hdr;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

/**
 * Shows multiple DiaryDayPanels side by side.
 * This is a simple layout mgr; drag/click logic lives elsewhere.
 */
public class MultiDayPanel extends javax.swing.JPanel
                           implements DayListener, LocaleListener
{
  // Selected panel
  private DiaryDayPanel selectedDay=null;
  // Shared actionListener
  private ActionListener dayActionListener;
  // Shared fonts
  private Font hourFont, minuteFont;

  // Actual pixel height is adjusted in pixelsPerMinute is modified
  protected double pixelsPerMinute=2.0;

  // These, by default, all correspond to Diary.workingweek[<dayOfWeek>]
  // where dayOfWeek is an integer from 1 to 7.
  // Explicitly set for components.
  private int preferredMinTopTimeSlot=7*60; // 0700
  private int preferredPreTime = 30;
  private int preferredMaxTopTimeSlot = 19*60; // 1900
  private int preferredPostTime = 30;

  // shared by all
  private DiaryToolTipManager ttManager=null;
  private ActionListener updownListener=null;
  // Currentfilter
  private EntityInfo [] currentFilter=null;

  /**
   * Creates one day panel per day.
   */
  public MultiDayPanel(int numDays, ActionListener listener)
  {
    this.dayActionListener = listener;
    reloadHourAndMinuteFont();
    // First be sure to get the working day correct.
    updateWorkingDay();

    // With a null layout, doLayout below places each day by hand.
    setLayout(null);
  
    for (int i=0; i < numDays; i++)
    {
      DiaryDayPanel ddpanel = new DiaryDayPanel(i==0, i==numDays-1,
                                                currentFilter);
      ddpanel.setLeftPageRightEdge(i < numDays -1);
      ddpanel.setRightPageLeftEdge(i>0);
      // for 1 or 2 days, first is left and second right justified, otherwise justify on left
      if (numDays <= 2)
      {
        if (i==0) ddpanel.setLeftJustified();
        else ddpanel.setRightJustified();
      }
      else ddpanel.setLeftJustified();
      // ttManager is still null in the constructor; setDiaryToolTipManager installs it afterwards.
      ddpanel.setDiaryToolTipManager(ttManager);
      ddpanel.setActionHandler(listener);
      // Only the first day shows "yesterday" and only the last shows "tomorrow".
      ddpanel.setYesterdayEnabled(i==0, dayActionListener);
      ddpanel.setTomorrowEnabled(i==(numDays-1), dayActionListener);
      ddpanel.setTimeFonts(hourFont,minuteFont);
      ddpanel.setPixelsPerMinute(pixelsPerMinute);
      ddpanel.addDayListener(this);
      ddpanel.setPreferredWorkingDay(preferredMinTopTimeSlot,
                          preferredMaxTopTimeSlot,preferredPreTime,preferredPostTime);
      // We want to show year and month on first.
      if (i==0)
        ddpanel.setTitleDateFormat("dd MMM yyyy (EEE)");
      else
        ddpanel.setTitleDateFormat("dd (EEE)");
      add(ddpanel);
    }
  }

  /**
   * Called when resized. Used to determine layout of the components.
   * Left (page) edge and pageRight edge days need extra space.
   */
  public void doLayout()
  {
    int nDays = getNumDays();
    if (nDays < 1)
      return;
    
    Dimension dim = getSize();
    int leftExtra = ((DiaryDayPanel)getComponent(0)).getDiaryLeftMargin();
    int rightExtra = ((DiaryDayPanel)getComponent(nDays -1)).getDiaryRightMargin();
    // Both margins come out of the width before it is split evenly. For example, 700 wide with
    // margins 40 and 20 over 4 days gives w = 160.
    int w = (dim.width - (leftExtra+rightExtra))/nDays;
    if (w < 1)
      // no size yet!
      return;

    int pos=0;
    for (int i=0; i < nDays; i++)
    {
      Component comp= getComponent(i);
      // The last day takes whatever width is left, so its right margin and any rounding remainder
      // end up here. In the example above it is 700 - 360 = 340.
      if (i==(nDays-1))
        comp.setBounds(pos, 0, dim.width-pos, dim.height);
      else
      {
        // First and last have extra area.
        if (i==0)
        {
          comp.setBounds(pos, 0, w+leftExtra, dim.height);
          pos += w+leftExtra;
        }
        else
        {
          comp.setBounds(pos, 0, w, dim.height);
          pos += w;
        }
      }
      comp.doLayout();
    }
  }
  
  /**
   * Assigns consecutive dates to the day panels, starting with the given date.
   */
  public void setPanelDate(Calendar cal)
  {
    int nDays = getNumDays();
    // Normalized to first day
    long time = cal.getTime().getTime();
    // This is never read; each day gets its own Calendar instead.
    Calendar day1 = Calendar.getInstance();
    
    for (int i=0; i < nDays; i++)
    {
      DiaryDayPanel ddpanel = (DiaryDayPanel)getComponent(i);
      ddpanel.setPreferredWorkingDay(preferredMinTopTimeSlot,
                          preferredMaxTopTimeSlot,preferredPreTime,preferredPostTime);

      Calendar dayI = Calendar.getInstance();
      dayI.setTime(new Date(time));
      ddpanel.setPanelDate(dayI);
      // Each day is one calendar day after the previous, so a daylight-saving change still lands
      // on the next date.
      Calendar next = (Calendar)dayI.clone();
      next.add(Calendar.DATE, 1);
      time = next.getTime().getTime(); // Next day.
    }
  }
  
  /**
   * Simply add to the day panels.
   * Catching mousePressed and seting the day 1st.
   */
  public void setDiaryMouseHandler(MouseHandler h)
  {
    MouseInterposer mh = new MouseInterposer(h);
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).setDiaryMouseHandler(mh);
    }
  }

  /**
   * Keep track of the action handler and add it to all days.
   */
  public void setActionHandler(ActionHandler ah)
  {
    dayActionListener = ah;
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).setActionHandler(ah);
    }
  }

  /**
   * Returns true if it is for a schedule.
   * Note: uses the schedule associated with this action!
   */
  public boolean isScheduleAction(Object srcObj)
  {
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      DiaryDayPanel ddp = (DiaryDayPanel)getComponent(i);
      if (ddp.isSchedulePanelAction(srcObj))
      {
        // Selected this day
        selectedDay=ddp;
        return true;
      }
    }
    return false;
  }
  
  /**
   * The selected schedule id, or null if none.
   */
  public Integer getSelectScheduleID()
  {
    int schID = getSchedulePanelID();
    // A negative panel ID means no selection and is reported as null.
    return (schID < 0) ? null : new Integer(schID);
  }
  
  /**
   * --DiaryPanelInter--
   * Really the selected day to whom this refers.
   */
  public int getSchedulePanelID()
  {
    return selectedDay != null ? selectedDay.getSchedulePanelID() : -1;
  }

  /**
   * Always a first day.
   */
  public DiaryDayPanel getCurrentDay()
  {
    if (selectedDay == null)
      selectedDay = (DiaryDayPanel)getComponent(0);
    return selectedDay;
  }
  
  /**
   * --DiaryPanelInter--
   */
   public String getNormalizedDate()
   {
     int nDays = getNumDays();
     // (first day as yyyyMMdd)-(last day as yyyyMMdd)
     if (nDays < 1)
       return new String();
     DiaryDayPanel d1 = (DiaryDayPanel)getComponent(0);
     DiaryDayPanel d2= (DiaryDayPanel)getComponent(nDays-1);
     return d1.getNormalizedDate()+"-"+d2.getNormalizedDate();
   }
   
   /**
    * --DiaryPanelInter--
    * The normalized date of the first day.
    */
   public String getStartDate()
   {
     // Throws if there are no panels, unlike getNormalizedDate, which returns an empty string.
     DiaryDayPanel d1 = (DiaryDayPanel)getComponent(0);
     return d1.getNormalizedDate();
   }
   
   /**
    * --MultiDayPanel--
    */
   public DiaryDayPanel getDayAt(int x, int y)
   {
     int nDays = getNumDays();
     for (int i=0; i < nDays; i++)
     {
       DiaryDayPanel ddp = (DiaryDayPanel)getComponent(i);
       if (ddp.getBounds().contains(x,y))
         return ddp;
     }
     return null;
   }

  /**
   * Returns the sum of the individual day preferred widths and the
   * largest preferred height.
   */
  public Dimension getPreferredSize()
  {
    int nDays = getNumDays();

		int prefWidth=0;
		int prefHeight =0;
		for (int i=0; i < nDays; i++)
		{
			DiaryDayPanel ddp = (DiaryDayPanel)getComponent(i);
			Dimension dim = ddp.getPreferredSize();
			prefHeight = dim.height > prefHeight ? dim.height : prefHeight;
			prefWidth += dim.width;
		}
		return new Dimension(prefWidth, prefHeight);
  }
   
   /**
    * --MultiDayPanel--
    * Return the time for the absolute x,y.
    *  x is absolute in the parent ALDiaryPanel
    */
   public Date getTimeAt(int x, int y)
   {
     DiaryDayPanel ddp = getDayAt(x, y);
     if (ddp == null)
       return null;
     // The y r/n, is r/t top of diary panel, NOT
     // the location of the day panel.
     return ddp.getTimeAt(y-ddp.getLocation().y);
   }

  /**
   * --DiaryPanelInter--
   */
  public void removeAllScheduleItems()
  {
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).removeAllScheduleItems();
    }
  }

  /**
   * --DiaryPanelInter--
   * Removes for all days.
   */
  public void removeAllBgItems()
  {
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).removeAllBgItems();
    }
  }
  
  /**
   * --DiaryPanelInter--
   * Adjusts for start and end dates.
   */
  public void addBgItem(Hdr hdr) { adjustBgItem(0, hdr, true); }
  
  /**
   * Add a bgitem at this index
   */
  public void addBgItem(int idx, Hdr hdr) { adjustBgItem(idx, hdr, true); }
  
  /**
   * -DiaryPanelInter--
   * Adjusts for start and end dates.
   */
  public void updateBgItem(Hdr hdr) { adjustBgItem(0, hdr, false); }
  
  /**
   * This will either add or update the item on every day within its
   * start/end dates (normalized dates).
   * Keep in mind that some of the endDates are not normalized dates!
   */
  protected void adjustBgItem(int idx, Hdr hdr, boolean add)
  {
    String startDateStr = hdr.getString("Event Start Date");
    String endDateStr = hdr.getString("Event End Date");
    
    int iStart = 0, iEnd =0;
    try
    {
      iStart = Integer.parseInt(startDateStr);
      
    }
    catch(Exception e) {}
    // Dates are compared as yyyyMMdd integers, so numeric order matches date order. A missing or
    // unparsable start date stays 0 and the item is skipped.
    if (iStart < 1)
      // No start date, we won't add it.
      return;

    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      DiaryDayPanel ddp = (DiaryDayPanel)getComponent(i);
      
      int iNorm = 0;
      try
      {
        iNorm = Integer.parseInt(ddp.getNormalizedDate());
      }
      catch(Exception e) {continue;}
      
      // Day is on or after the start date.
      if (iNorm >= iStart)
      {
        try
        {
          iEnd = Integer.parseInt(endDateStr);
          
        }
        catch(Exception e) {iEnd = 0;}

        // An empty or unparsable end date becomes 0, which shows the item on every day from the
        // start onwards.
        if (iEnd == 0 || iNorm <= iEnd) // If 0, it's "open-ended"
        {
          if (add)
            ddp.addBgItem(hdr);
          else
            ddp.updateBgItem(hdr);
        }
      }
    }
  }

  /**
   * --DiaryPanelInter--
   * Really like DayPanel but associate hashmap w/ dates. Schedules whose
   * date matches no dayPanel are ignored.
   */
  public void loadSchedule(MouseHandler h,ArrayList schedules)
  {
    // One interposer wraps the handler for every day so that each mouse event first records which
    // day it came from.
    MouseInterposer mh = new MouseInterposer(h);

    // assign individually!
    int nDays = getNumDays();
    if (nDays < 1)
      return;
      
    // One list per day
    ArrayList [] dateLists = new ArrayList[nDays];

    for (int i=0; i < schedules.size(); i++)
    {
      HashMap sch = (HashMap)schedules.get(i);
      String scheDate = (String)sch.get("SCHE_DATE");
      
      for (int j=0; j < nDays; j++)
      {
        DiaryDayPanel ddp = (DiaryDayPanel)getComponent(j);
        // This throws if a schedule has no SCHE_DATE while a panel has a date, or if a panel's
        // normalized date is null.
        if (ddp.getNormalizedDate().equals(scheDate) )
        {
          if (dateLists[j]==null)
            dateLists[j] = new ArrayList();
          // Found it
          dateLists[j].add(sch);
        }
      }
    }
    
    for (int j=0; j < nDays; j++)
    {
      if (dateLists[j]!=null)
      {
        DiaryDayPanel ddp = (DiaryDayPanel)getComponent(j);
        ddp.loadSchedule(mh, dateLists[j]);
      }
    }
  }

  /**
   * --DiaryPanelInter--
   */
  public boolean isPanelAction(Object obj,int mx, int my)
  { return false; }
      
   /**
    * --DiaryPanelInter--
    */
   public void displaySchedules() {}

   /**
    * --DiaryPanelInter--
    */
   public void setEditorVisible(boolean isVisible)
   {
     // All day.
     int nDays = getNumDays();
     for (int i=0; i < nDays; i++)
     {
       ((DiaryDayPanel)getComponent(i)).setEditorVisible(isVisible);
     }
   }

   /**
    * Special diary tool tip manager shared by many
    */
   public void setDiaryToolTipManager(DiaryToolTipManager mgr)
   {
     this.ttManager = mgr;
          
     // For each day!          
     int nDays = getNumDays();
     for (int i=0; i < nDays; i++)
     {
       ((DiaryDayPanel)getComponent(i)).setDiaryToolTipManager(mgr);
     }
   }
   
   /**
    * --DiaryPanelInter--
    */
   public void setTipPanel(boolean isShowing, String [] tips) {}

   /**
    * --DiaryPanelInter--
    * Assign the icon to all dayPanels
    */
  public void setTaskIcon(String iconURL)
  {
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).setTaskIcon(iconURL);
    }
  }

   /**
    * --DiaryPanelInter--
    * Central place to assign font. First in the individual days, then
    * the shared time fonts.
    */
   public void updateDayFont()
   {
     int nDays = getNumDays();
     for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).updateDayFont(false);
    }
    // Fonts are reloaded after the days update, and then given to every day.
    reloadHourAndMinuteFont();
   }
  
  /**
   * --DiaryPanelInter--
   * Really the selected day.
   */
  public int getScheduledMinutes()
  {
    return selectedDay != null ? selectedDay.getScheduledMinutes() : 0;
  }
  
  /**
   * --DiaryPanelInter--
   */
   public void setDayStartMins(Object panelID, int mins)
  {
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).setTopTimeSlot(mins);
    }
  }

  /**
   * How many days visible
   */
  public int getNumDays()
  {
    return getComponentCount();
  }
  
  /**
   * Set the number of days.
   */
  public void setNumDays(int numDays)
  {
    int oldNumDays = getNumDays();
    
    // Preserve parms that can be inherited from old.
    int oldTopSlot=-1;
    MouseHandler oldMouseHandler=null;
    MouseHandler oldDiaryMouseHandler=null;
    if (oldNumDays > 0)
    {
      oldTopSlot = ((DiaryDayPanel)getComponent(0)).getTopTimeSlot();
      oldMouseHandler = ((DiaryDayPanel)getComponent(0)).getMouseHandler();
      oldDiaryMouseHandler = ((DiaryDayPanel)getComponent(0)).getDiaryMouseHandler();
    }
    
    // Be sure not to change unnecessary pieces.
    if (numDays > oldNumDays)
    {
      // Adding from oldNumDays on. Remove the last one and redo!
      remove(oldNumDays-1);
      for (int i=oldNumDays-1; i < numDays; i++)
      {
        DiaryDayPanel ddpanel = new DiaryDayPanel(i==0, i==numDays-1,
                                                  currentFilter);
        ddpanel.setLeftPageRightEdge(i < numDays -1);
        ddpanel.setRightPageLeftEdge(i>0);
        // for 1 or 2 days, first is left and second right justified
        if (numDays <= 2)
        {
          if (i==0) ddpanel.setLeftJustified();
          else ddpanel.setRightJustified();
        }
        ddpanel.setDiaryToolTipManager(ttManager);
        // Default all workingDays to the same!
        ddpanel.setPreferredWorkingDay(preferredMinTopTimeSlot,
                            preferredMaxTopTimeSlot,preferredPreTime,preferredPostTime);
        ddpanel.setActionHandler(dayActionListener);
        ddpanel.setYesterdayEnabled(i==0, dayActionListener);
        // "tomorrow" only on the last day.
        ddpanel.setTomorrowEnabled(i==(numDays-1), dayActionListener);
        
         ddpanel.setTimeFonts(hourFont,minuteFont);
        // A negative oldTopSlot means there were no old days to inherit a top time slot from.
        if (oldTopSlot >= 0)
          ddpanel.setTopTimeSlot(oldTopSlot);
        // Inherit other parms
        if (oldMouseHandler != null)
        {
          ddpanel.addHandler(oldMouseHandler);
          ddpanel.getTitle().addMouseListener(oldMouseHandler);
        }
        // Copied even when null, so a panel built after an empty panel gets a null diary mouse
        // handler.
        ddpanel.setDiaryMouseHandler(oldDiaryMouseHandler);
        ddpanel.setPixelsPerMinute(getPixelsPerMinute());

        ddpanel.addDayListener(this);
        if (i==0)
          ddpanel.setTitleDateFormat("MMMMM yyyy    dd, (EEEEE)");
        else
          ddpanel.setTitleDateFormat("dd, (EEEEE)");

        add(ddpanel);
      }
    }
    else if ( numDays < oldNumDays)
    {
      // Removing to numDays, including the new last one.
      for (int i=oldNumDays-1; i >= numDays-1 && i >= 0; i--)
        remove(i);
      // Now refresh the last one.
      int i = numDays-1;
      // Shrinking to 0 days gives i = -1 here, and a panel is still built and added, so zero days
      // leaves one panel behind.
      DiaryDayPanel ddpanel = new DiaryDayPanel(i==0, true,
                                                  currentFilter);
      ddpanel.setRightPageLeftEdge(i>0);
      // for 1 or 2 days, first is left and second right justified
      if (numDays <= 2)
      {
        if (i==0) ddpanel.setLeftJustified();
        else ddpanel.setRightJustified();
      }
      ddpanel.setDiaryToolTipManager(ttManager);
      // This is the last panel, we need to set the working day.
      ddpanel.setPreferredWorkingDay(preferredMinTopTimeSlot,
                          preferredMaxTopTimeSlot,preferredPreTime,preferredPostTime);
      ddpanel.setActionHandler(dayActionListener);
      ddpanel.setYesterdayEnabled(i==0, dayActionListener);
      // Last day has "tomorrow" enabled.
      ddpanel.setTomorrowEnabled(true, dayActionListener);
      ddpanel.setTimeFonts(hourFont,minuteFont);
      ddpanel.setPixelsPerMinute(getPixelsPerMinute());
      if (oldTopSlot >= 0)
        ddpanel.setTopTimeSlot(oldTopSlot);
      // Inherit other parms
      if (oldMouseHandler != null)
      {
        ddpanel.addHandler(oldMouseHandler);
        ddpanel.getTitle().addMouseListener(oldMouseHandler);
      }
      ddpanel.setDiaryMouseHandler(oldDiaryMouseHandler);
      ddpanel.addDayListener(this);
      if (i==0)
        ddpanel.setTitleDateFormat("MMMMM yyyy    dd, (EEEEE)");
      else
        ddpanel.setTitleDateFormat("dd, (EEEEE)");

      add(ddpanel);
    }

    // Every remaining day is refreshed, because panels kept from before still carry the page-end
    // flags of the old count.
    for (int i=0; i < numDays; i++)
    {
      DiaryDayPanel dp = (DiaryDayPanel)getComponent(i);
      // First is 0 and last is num -1
      dp.setPageEnds(i==0, i==(numDays-1));
      // Note: these are handled in doLayout.
    }
            
    // Layout and repaint are called directly so the new count shows without waiting for a resize.
    doLayout();
    repaint();
  }
  
  public double getPixelsPerMinute()
  { return pixelsPerMinute; }
  
  /**
   * set an new pixels/minutes. Assign to all the children. Sadly, the
   * new height is set the next time all the components get painted or sized.
   */
  public void setPixelsPerMinute(double p)
  {
    this.pixelsPerMinute = p;
    
    // Assign ratio to all the children.
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      DiaryDayPanel dp = (DiaryDayPanel)getComponent(i);
      dp.setPixelsPerMinute(p);
    }
  }
  
  /**
   * --DiaryPanelInter--
   * Create a hdr from the current day's selection.
   */
  public Hdr fixSelection(
    String title, String postIt, Color dlgColor, int backIndex)
  {
    DiaryDayPanel ddp = getCurrentDay();
    // The dayPanel will create it properly at this time.
    Hdr h = ddp.fixSelection(title, postIt, dlgColor,backIndex);
    // Add it!
    addBgItem(this.getIndexOfDay(ddp)+1, h);
    return h;
  }
  
  /**
   * Which # are we!
   */
  protected int getIndexOfDay(DiaryDayPanel dp)
  {
    for (int i=0; i < this.getComponentCount(); i++)
      if (dp == getComponent(i))
        return i;
    return -1;
  }
  
  /**
   * --DiaryPanelInter--
   * Delete from all days.
   */
  public void deleteBgItem(Hdr h)
  {
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).deleteBgItem(h);
    }
  }

  public void updateWorkingDay()
  {
    calculateBestWorkingDay();
  }
  
  // Looks at the working days and calculates the
  // min/max. Note: we are ALWAYS using the default day settings.
  private void calculateBestWorkingDay()
  {
    // The range starts at 0900 to 1700, so configured hours can only widen it, never narrow it.
    int minTime=9*60, maxTime=17*60;
    int minPreTime=0, maxPostTime=0;
    for (int i=1; i < 8; i++)
    {
      String pref = "Diary.workingweek["+i+"]";
      // Days with no enabled setting count as enabled.
      if (!NCaseUI.getBoolean(pref+".enabled",true))
        continue; // Ignore disabled days.

      String preTimeStr = NCaseUI.getString(pref+".pretime");
      int preTimeVal = 0;
      if (preTimeStr != null)
      {
        try
        {
          preTimeVal = Integer.parseInt(preTimeStr);
          // The largest pre-time and post-time over all enabled days are used, so every day fits.
          if (preTimeVal > minPreTime)
            minPreTime = preTimeVal;
        }
        catch(Exception e)
        {
          System.out.println("MultiDayPanel working day:Bad preTime = "+
          preTimeStr+" for "+pref);
        }
      }

      String startTimeStr = NCaseUI.getString(pref+".starttime");
      if (startTimeStr != null)
      {
        try
        {
          // could be like 11:00 or 09:00
          int adjVal = Integer.parseInt(startTimeStr.substring(0,2))*60
            + Integer.parseInt(startTimeStr.substring(3));
          if (adjVal < minTime)
            minTime = adjVal;
        }
        catch(Exception e)
        {
          System.out.println("MultiDayPanel working day:Bad startTime = "+
          startTimeStr+" for "+pref);
        }
      }
      
      // Post time
      int postTimeVal = 0;
      String postTimeStr = NCaseUI.getString(pref+".posttime");
      if (postTimeStr != null)
      {
        try
        {
          postTimeVal = Integer.parseInt(postTimeStr);
          if (postTimeVal > maxPostTime)
            maxPostTime = postTimeVal;
        }
        catch(Exception e)
        {
          System.out.println("MultiDayPanel working day:Bad postTime = "+
          postTimeStr+" for "+pref);
        }
      }

      String endTimeStr =
        NCaseUI.getString(pref+".endtime");
      if (endTimeStr != null)
      {
        try
        {
          // could be like 11:00 or 09:00
          int adjVal = Integer.parseInt(endTimeStr.substring(0,2))*60
            + Integer.parseInt(endTimeStr.substring(3));
          if (adjVal > maxTime)
            maxTime = adjVal;
        }
        catch(Exception e)
        {
          System.out.println("MultiDayPanel working day:Bad endTime = "+
          endTimeStr+" for "+pref);
        }
      }
    }

    // Save!
    preferredMinTopTimeSlot = minTime-minPreTime;
    preferredPreTime = minPreTime;
    // The bottom slot includes the post-time margin. For example, a 1800 end with 60 post minutes
    // gives 1140 (1900).
    preferredMaxTopTimeSlot = maxTime+maxPostTime;
    preferredPostTime = maxPostTime;

    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).setPreferredWorkingDay(
        preferredMinTopTimeSlot, preferredMaxTopTimeSlot,
        preferredPreTime,preferredPostTime);
    }
  }

  /**
   * Reloads the hour and minute fonts and passes them to all days.
   */
  protected void reloadHourAndMinuteFont()
  {
    // The week settings take priority over the day settings, with Arial as the final fallback.
    this.hourFont = NCaseUI.getFont("Diary.week.hourFont",
      NCaseUI.getFont("Diary.day.hourFont",
      new Font("Arial", Font.PLAIN, 12)));
    this.minuteFont =
      NCaseUI.getFont("Diary.week.minuteFont",
        NCaseUI.getFont("Diary.day.minuteFont",
        new Font("Arial", Font.PLAIN, 10)));
        
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).setTimeFonts(hourFont,minuteFont);
    }
  }

  /**
   * Called when the location filter changes.
   * I just pass it on and store it.
   */
  public void setLocationFilter(EntityInfo [] filter)
  {
    this.currentFilter = filter;
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).setLocationFilter(filter);
    }
  }
  
  /**
   * Called when the locale changes. We pass this on.
   */
  public void updateUILocale()
  {
    int nDays = getNumDays();
    for (int i=0; i < nDays; i++)
    {
      ((DiaryDayPanel)getComponent(i)).updateUILocale();
    }
  }

  /**
   * Kill all children.
   */
  public void dispose()
  {
    try
    {
      int nDays = getNumDays();
      for (int i=0; i < nDays; i++)
      {
        ((DiaryDayPanel)getComponent(i)).dispose();
      }
    }
    catch(Exception e) {}
    selectedDay=null;
    dayActionListener=null;
    hourFont=null; minuteFont=null;
    ttManager=null;
    updownListener=null;
    currentFilter=null;
    
    removeAll();
  }
  /**
   * Internal class to catch a click and do something.
   * Allows day to be selected.
   */
  private class MouseInterposer extends MouseHandler
  {
    private MouseHandler parent;
    public MouseInterposer(MouseHandler parent)
    {
      this.parent=parent;
    }
    
    public void mousePressed(MouseEvent e)
    {
      setCurrentDay(e);
      DiaryDayPanel ddp = getCurrentDay();
      // A press on a day's title never reaches the wrapped handler. It fires "date=yyyyMMdd" on
      // the day action listener instead.
      if (ddp.isTitleEvent(e))
      {
        if (dayActionListener != null)
        {
          // Fire on "date=yyyyMMdd"
          dayActionListener.actionPerformed(new ActionEvent(ddp,
            ActionEvent.ACTION_PERFORMED, 
           "date="+ddp.getNormalizedDate()));
        }
      }
      else
        parent.mousePressed(e);
    }
    
    public void mouseClicked(MouseEvent e) 
    { 
      setCurrentDay(e);
      parent.mouseClicked(e); 
    }
    public void mouseReleased(MouseEvent e) 
    { 
      setCurrentDay(e);
      parent.mouseReleased(e); 
    }
    public void mouseEntered(MouseEvent e) 
    { 
      setCurrentDay(e);
      parent.mouseEntered(e); 
    }
    /**
     * Exit is the only event that does not change the selected day.
     */
    public void mouseExited(MouseEvent e) 
    { parent.mouseExited(e); }
    
    public void mouseDragged(MouseEvent e) 
    { 
      setCurrentDay(e);
      parent.mouseDragged(e); 
    }
    public void mouseMoved(MouseEvent e) 
    { 
      setCurrentDay(e);
      parent.mouseMoved(e); 
    }
    
    /**
     * Assume day is passed back as parent of action.
     */
    private void setCurrentDay(MouseEvent e)
    {
      Object src = e.getSource();
      if (src instanceof DiaryDayPanel)
      { selectedDay = (DiaryDayPanel)src;}
      else
      {
        // When a child component sent the event, the enclosing DiaryDayPanel is found by walking
        // up its ancestors. The class is loaded once and cached.
        Object obj = javax.swing.SwingUtilities.getAncestorOfClass(
          diaryDayPanelClass != null ? diaryDayPanelClass :
          (diaryDayPanelClass=loadClass("ncase.swing.diary.childrenGUI.DiaryDayPanel")),
          (Component)src);
        // If no enclosing day is found, the previously selected day is kept.
        if (obj != null)
          selectedDay = (DiaryDayPanel)obj;
      }
    }
  }

  static Class diaryDayPanelClass;

  /**
   * Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
   */
  static Class loadClass(java.lang.String className) throws NoClassDefFoundError
  {
    try {
      return java.lang.Class.forName(className);
    } catch (java.lang.ClassNotFoundException ex) {
      throw new java.lang.NoClassDefFoundError(ex.getMessage());
    }
  }
}
