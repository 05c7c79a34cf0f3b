/*
 * Shows one entity's diary page for a single day as a layered Swing pane: a time column, and an
 * hour grid scaled by pixelsPerMinute and scrolled by topTimeSlot, which is the minute shown at
 * the top of the page. Schedule items live in a DiaryDayModel and are not child components; paint
 * asks the model for a renderer per item at the current scroll and scale and paints it directly.
 * Remarks, day labels, reserved blocks, working-day blocks, the clock line and an open editor are
 * layered children, and layoutDiaryBackground places them from their minute values. Mouse events
 * from the pane and its children arrive here and go on to an inner DayMouseHandler, an optional
 * extra handler and the diary handler, or to the open editor when one exists. setPanelDate must
 * run before any method that reads the day's date; it rebuilds the working-day blocks and the
 * scroll range from configuration keyed by weekday.
 */
package ncase.swing.schedule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ncase.swing.DiaryToolTipManager;
import ncase.swing.Extender;
import ncase.swing.MouseHandler;
import ncase.swing.ScrollWheelAdaptor;
import ncase.swing.ScrollWheelListener;
import ncase.tree.Thumbnail;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.DicomName;
import ncase.util.EntityInfo;
import ncase.util.Hdr;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class DiaryDayForEntity extends JLayeredPane
	implements ScrollWheelListener,
			   MouseListener,
			   MouseMotionListener,
			   AdjustmentListener,
			   LocaleListener {
	
	/**
	 * Layer numbers for JLayeredPane, where a higher layer paints above a lower one: selection
	 * panel at 5, working-day blocks at 8, reserved blocks at 10, clock line at 12, remarks at 15,
	 * day labels at 20, the editor at 30, and title and scroll bar at 999.
	 */
	private static final int SELECTION_LAYER = 5;
	private static final int LABEL_LAYER     = 20;
	private static final int BACKGROUND_LAYER= 10;	
	private static final int WORKINGDAY_LAYER= 8;	
	private static final int CLOCK_LAYER     = 12;
	private static final int REMARK_LAYER    = 15;
	private static final int SCHEDULE_LAYER  = 30;
	private static final int TIP_LAYER       = 99;
	private static final int TOOL_LAYER      = 999;
	
	/**
	 * Vertical scale shared by getYFor, getMinsPastMidnightAt and all layout; at the default of 4
	 * one hour takes 240 pixels. TimeLine reads it directly to size its line.
	 */
	double pixelsPerMinute = 4D;
	
	private boolean   timeVisible   = true;
	/**
	 * Width of the left time column; calcTimeMargin recomputes it from the fonts, and
	 * getDiaryLeftMargin uses it only while timeVisible is set.
	 */
	private int       timeMargin    = 60;
	private boolean   workingDay    = true;
	/**
	 * The default working hours run from 480 to 1260 minutes past midnight; calculateWorkingDay
	 * replaces them with configured values.
	 */
	private int       workStartsMinsPastMid = 8 * 60;     // Working day starts 8 hrs past midnight
	private int       workEndsMinsPastMid   = 21 * 60;    // Working day finishes 21 hrs past midnight	
	private int       preWorkMins   = 0;
	private int       postWorkMins  = 0;
	/**
	 * Scroll range in minutes past midnight. Field initialisers run in declaration order, so these
	 * start as 480 and 1260, using the pre and post values of 0 declared just above.
	 */
	private int       minTopTimeSlot = workStartsMinsPastMid - preWorkMins;
	private int       maxTopTimeSlot = workEndsMinsPastMid + postWorkMins;
	/**
	 * A value of -1 means unset; getMinTopTimeSlot and getMaxTopTimeSlot use the preferred values
	 * only to widen the range, never to narrow it.
	 */
	private int       preferredMinTopTimeSlot = -1;
	private int       preferredMaxTopTimeSlot = -1;
	private int       preferredPreTime = -1;
	private int       preferredPostTime = -1;
	
	private String lastToolTipUID;    // remember last tooltip so do not show it again
	/**
	 * Grows to the widest preferred width of any added day label and is never reduced; both the
	 * label slots and the right margin are multiples of it.
	 */
	private int       dayLabelWidth = 20;
	/**
	 * Indexed by (label index - 1) modulo 4, so label 1 is orange and label 5 is orange again.
	 */
	private Color []  dayLabelColor = {
					Color.orange,
					Color.green,
					Color.pink,
					Color.blue
					};
	private int       scrollBarWidth = 20;
	private boolean   scrollbarEnabled = true;
	
	/**
	 * Read by scrollToView to decide whether a drag past the top or bottom edge may scroll the
	 * page.
	 */
	private boolean autoScrollToViewUp   = true;
	private boolean autoScrollToViewDown = true;
	
	/**
	 * Edge flags that make paint shade the right or left border and are passed on to the title.
	 */
	private boolean rple = false;//rightPageLeftEdge;
	private boolean lpre = false;//leftPageRightEdge;
	
	private DayListener       dayListener;

	/**
	 * The schedule model supplies the connection pairs drawn as tracks in paint; the selection is
	 * compared with those pairs in getTrackColor to pick the highlight colour.
	 */
	private ScheduleModel          schedModel = null;
	private ScheduleSelectionListener selListener = null; 
	private ScheduleItem	       selection = null;	
		
	private final static Color HISTORIC_PAGE_COLOR = new Color(220, 220, 220);
	private final static Color PAGE_COLOR = new Color(230, 238, 255);

	public static final Font DEFAULT_FONT = new Font("Arial", Font.BOLD, 11);
	private Font    hourFont;
	private Font    minuteFont;
        
	/**
	 * Public, so a caller may write it directly; setTopTimeSlot is the route that also moves the
	 * scroll bar and repositions the layered children.
	 */
	public int     topTimeSlot = workStartsMinsPastMid;    // Number of minutes past midnight of
	                                                       // top time slot. Defaults to the working day start time.
	private int     selectedSchedule = -1;

	private DayTitle   titleLabel;
	private JButton    yesterdayButton;
	private JButton    tomorrowButton;
	
	private JScrollBar      scrollBar;
	private SelectingPanel  selectPanel;

	private DayMouseHandler dmh;
	private ActionListener actionHandler;
	
	private MouseHandler diarymh;
	
	/**
	 * Stays null until setPanelDate runs; getNormalizedDate then returns an empty string, while
	 * getBgItemProps and fixSelection dereference it and would throw.
	 */
	private Calendar    dayDate = null;    	// Defines the date to display
	private DiaryDayModel dayModel;
	/**
	 * A separate DiaryItem added on SCHEDULE_LAYER over the item being edited. While it is
	 * non-null, click, release and drag events are retargeted to it, and most operations that
	 * change the model remove it first.
	 */
	private DiaryItem   editor = null;    	// Current open editor
	private MouseHandler pmh = null;
	private DiaryToolTipManager ttManager = null;
	
	private EntityInfo  theEntity;
	
	/**
	 * Key passed to getOutboundConnections to group items into tracks; null or "off" turns the
	 * tracks off in paint.
	 */
	private String groupMode = "[0x0020][0x0010]";
	private boolean groupingDisabled = false;
	
	/**
	 * Line marking the current time; it stays hidden unless this page shows today and the current
	 * minute lies within the visible area.
	 */
	private TimeLine theTime;
	
	public DiaryDayForEntity()
	{
		this(true, true);
	}
	
	public DiaryDayForEntity(boolean timeVisible, boolean scrollbarEnabled)
	{
		// The renderer is installed on the model before anything else, because every later drawing
		// and hit-test asks the model for renderer components.
		dayModel = new DiaryDayModel();
		dayModel.setDiaryItemRenderer(new DiaryItem());
		addMouseListener(this);
		addMouseMotionListener(this);
		this.timeVisible = timeVisible;
		this.scrollbarEnabled = scrollbarEnabled;
		
		dmh = new DayMouseHandler();
		titleLabel = new DayTitle();
		
		// The title is created before the buttons because getTitleHeight reads its preferred
		// height, and that height sizes the buttons and every vertical offset.
		putLayer(titleLabel, TOOL_LAYER);
		add(titleLabel);
		titleLabel.addMouseListener(this);
                
		titleLabel.addMouseMotionListener(this);
		Dimension upDownSize = new Dimension(getTitleHeight() - 5, getTitleHeight() - 5);
		
		Thumbnail t = new Thumbnail(NCaseUI.getIcon("back.gif"));
		t.setPreferredSize(upDownSize);
		
		yesterdayButton = new UpDownButton(this, "back", "yesterday");
		add(yesterdayButton);
		
		tomorrowButton = new UpDownButton(this, "forward", "tomorrow");
		add(tomorrowButton);
                
		// The scroll bar's value is topTimeSlot with an extent of 1 here; doLayout later sets the
		// extent to the number of visible minutes, so the thumb reflects the visible fraction of
		// the day.
		if (this.scrollbarEnabled)
		{
			scrollBar = new JScrollBar(JScrollBar.VERTICAL, topTimeSlot, 1, getMinTopTimeSlot(), getMaxTopTimeSlot());
			scrollBar.setBorder(BorderFactory.createLineBorder(Color.gray));
			putLayer(scrollBar, TOOL_LAYER);
			scrollBar.addAdjustmentListener(this);
			add(scrollBar);
		}
		
		// The selection overlay sits on the lowest layer and stays hidden until a left-button drag
		// on the page shows it.
		selectPanel = new SelectingPanel(this);

		selectPanel.setVisible(false);
		putLayer(selectPanel, SELECTION_LAYER);
		add(selectPanel);
		
		// The wheel adaptor is created by name only when the JVM reports version 1.4 or later; any
		// exception while creating or registering it is swallowed, which leaves the wheel
		// inactive.
		if (NCaseUI.jvmIsAtLeast(1.4))
		{
			try
			{
				((ScrollWheelAdaptor) Class.forName("ncase.swing.ScrollWheelAdaptor").newInstance()).addListener(this);
			}
			catch(java.lang.Exception ex)
			{
			}
		}
		else
			System.out.println("Warning: MouseWheel is only supported from Java 1.4");
		
		// The clock line starts hidden; updateClockLine shows it once a date equal to today is set
		// and the current minute is on screen.
		theTime = new TimeLine(this);
		theTime.setVisible(false);
		putLayer(theTime, CLOCK_LAYER);
		add(theTime);
		
		// Fonts are loaded last because calcTimeMargin needs font metrics for them.
		reloadHourAndMinuteFont();
		setBackground(Color.white);
	}
	

	public void setScheduleModel(ScheduleModel schedModel) {
		this.schedModel = schedModel;
	}

	public void setScheduleSelectionListener(ScheduleSelectionListener selListener) {
		this.selListener = selListener;
	}

	/**
	 * Keeps the selection in this panel and in the model. An open editor is removed unless the
	 * call names this panel as its source, so only a selection made elsewhere closes the editor.
	 */
	public void setSelectedItem(Object inSrc, ScheduleItem sel)
	{
		  selection = sel;
		  dayModel.setSelectedItem(sel);
		  if (inSrc != this && editor != null) 
		  {
			  remove(editor);
			  editor = null;
		  }
	}

	/**
	 * topB switches the time column and bottomB creates or removes the scroll bar; doLayout then
	 * recomputes the margins, which depend on both.
	 */
	public void setPageEnds(boolean topB, boolean bottomB)
	{
		timeVisible = topB;
		scrollbarEnabled = bottomB;
		if (scrollbarEnabled)
		{
			if (scrollBar == null)
			{
				scrollBar = new JScrollBar(JScrollBar.VERTICAL, topTimeSlot, 1, getMinTopTimeSlot(), getMaxTopTimeSlot());
				scrollBar.setBorder(BorderFactory.createLineBorder(Color.gray));
				putLayer(scrollBar, TOOL_LAYER);
				scrollBar.addAdjustmentListener(this);
				add(scrollBar);
			}
		}
		else
		{
			if (scrollBar != null)
			{
				remove(scrollBar);
				scrollBar = null;
			}
		}
		
		doLayout();
		repaint();
	}
	/**
	 * entity must not be null, since its description is read at once. A blank or missing
	 * description falls back to the aets field for the title.
	 */
	public void setEntityInfo(EntityInfo entity)
	{
		theEntity = entity;
		String titleLab = entity.description;
		if (titleLab == null || titleLab.trim().length() < 1)
		{
			titleLab = entity.aets;
		}
		
		setEntityDescription(titleLab);
	}
	public EntityInfo getEntityInfo()
	{
		return theEntity;
	}

	public void setLeftPageRightEdge(boolean flag)
	{
		lpre = flag;
		titleLabel.setLeftPageRightEdge(lpre);
	}
	
	public void setRightPageLeftEdge(boolean flag)
	{
		rple = flag;
		titleLabel.setRightPageLeftEdge(rple);
	}
	
	/**
	 * Uses an extra padding of 16 pixels, where reloadHourAndMinuteFont uses 24, so fonts set here
	 * give a narrower margin for the same metrics.
	 */
	public void setTimeFonts(Font hf, Font mf) 
	{
		hourFont = hf;
		minuteFont = mf;
		calcTimeMargin(16);
		doLayout();
	}

	public void setDiaryToolTipManager(DiaryToolTipManager ttMgr) {
		ttManager = ttMgr;
	}
	
	public void setYesterdayEnabled(boolean flag, ActionListener listener)
	{
		yesterdayButton.setVisible(flag);
		if (listener != null) yesterdayButton.addActionListener(listener);
	}
	public void setTomorrowEnabled(boolean flag, ActionListener listener)
	{
		tomorrowButton.setVisible(flag);
		if (listener != null) tomorrowButton.addActionListener(listener);
	}
	
	/**
	 * The margin is built from the widths of two sample two-digit strings, each with 8 pixels of
	 * padding, plus extra. For example, with 20-pixel strings and extra 16, the margin is
	 * 8+20+8+20+16 = 72.
	 */
	public void calcTimeMargin(int extra) 
	{

		timeMargin = 8 + getFontMetrics(hourFont).stringWidth("23");
		FontMetrics fm = getFontMetrics(minuteFont);
		timeMargin += 8 + fm.stringWidth("58");
		timeMargin += extra;
		
	}
	public void setActionHandler(ActionListener handler)
	{
		actionHandler = handler;	
		selectPanel.addActionListener(handler);
	}

	public void setDiaryMouseHandler(MouseHandler mh) 
	{
		diarymh = mh;
	}
	public MouseHandler getDiaryMouseHandler()
	{
		return diarymh;
	}

	/**
	 * Orders the two y values so a drag in either direction gives a positive height, and spans the
	 * width between the left and right margins.
	 */
	private void drawDaySelectingPanel(int fromY, int toY) 
	{
		Dimension dim = getSize();
		
		selectPanel.setBounds(getDiaryLeftMargin(),
				                      fromY < toY ? fromY : toY,
				                      dim.width - (getDiaryLeftMargin() + getDiaryRightMargin()),
				                      Math.abs(toY - fromY));
		if (!selectPanel.isVisible()) selectPanel.setVisible(true);	  
		repaint();
	}

	/**
	 * Adds the schedule to the model under its ID, at its own start minute and duration; the
	 * handler argument is not used.
	 */
	private void addSchedule(MouseHandler mh, ScheduleItem sched) {
		dayModel.addItem(sched.getID(), sched, sched.getStartMinsAfterMidnight(), sched.getDurationMins());
	}
// ===========================================================
// ====                 Drawing                         ======
// ===========================================================
	public void paint(Graphics g) 
	{	
		// The whole panel, time column included, is first filled with the background colour; the
		// page area right of the time column is then tinted by date.
		Dimension dim = getSize();
		Color col = getBackground();

		g.setColor(col);
		g.fillRect(0,0, dim.width, dim.height);
		// For today the page is split at the current minute: above it is the historic grey, below
		// it the page blue. A ypos above the page means the whole view is later than now, and a
		// ypos past the bottom means all of it is earlier.
		if (DateUtil.today().equals(getNormalizedDate()))
		{
			Calendar cal = Calendar.getInstance();
			int ypos = getYFor(cal.get(Calendar.HOUR_OF_DAY)* 60 + cal.get(Calendar.MINUTE));
	
			if (ypos < 0)
			{
				g.setColor(PAGE_COLOR);
				g.fillRect(getDiaryLeftMargin(),0, dim.width - getDiaryLeftMargin(), dim.height);
			}
			else
			{
				if (ypos >= dim.height)
				{
					g.setColor(HISTORIC_PAGE_COLOR);
					g.fillRect(getDiaryLeftMargin(),0, dim.width - getDiaryLeftMargin(), dim.height);
				}
				else
				{
                    g.setColor(HISTORIC_PAGE_COLOR);
					g.fillRect(getDiaryLeftMargin(),0, dim.width - getDiaryLeftMargin(), ypos);
					g.setColor(PAGE_COLOR);
					g.fillRect(getDiaryLeftMargin(),ypos, dim.width - getDiaryLeftMargin(), dim.height - ypos);
				}
			}
		}
		else if (DateUtil.isHistoric(getNormalizedDate()))
		{
			// A past date is shaded entirely grey, and any other date entirely page blue.
			g.setColor(HISTORIC_PAGE_COLOR);
			g.fillRect(getDiaryLeftMargin(),0, dim.width - getDiaryLeftMargin(), dim.height);
		}
		else 
		{
			g.setColor(PAGE_COLOR);
			g.fillRect(getDiaryLeftMargin(),0, dim.width - getDiaryLeftMargin(), dim.height);
		}

		int ypos, minsPast;

		g.setColor(Color.gray);
		g.drawLine(getDiaryLeftMargin(), 0, getDiaryLeftMargin(), dim.height);
		// The grid is walked one screen row per minute when zoomed in, or per pixel when at 1
		// pixel per minute or less. At fractional scales below 1, one row spans several minutes, so
		// the row takes the hour or half-hour that falls inside it, if any.
		int step = 1;
		if (getPixelsPerMinute() > 1)
		{
			step = (int)getPixelsPerMinute();
		}
		
		for (ypos=getTitleHeight(); ypos < dim.height; ypos+=step)
		{
			// Maps each row back to a minute; at 4 pixels per minute with the title 30 pixels tall
			// and topTimeSlot 480, rows 30, 34 and 38 give minutes 480, 481 and 482.
			minsPast =(int)( ((double)(ypos-getTitleHeight())/getPixelsPerMinute()) + topTimeSlot);
			if (getPixelsPerMinute() < 1D)
			{
				// At scales below 1 a row covers several minutes. For example, at 0.25 with
				// topTimeSlot 481, the row 7 pixels below the title covers minutes 509 to 512;
				// hourMins 540 is not below nextMins 513, but halfMins 510 is, so the row is drawn
				// as the half-hour line.
				int nextMins = (int)( ((double)(ypos+1-getTitleHeight())/getPixelsPerMinute()) + topTimeSlot);
				int hourMins = ((minsPast + 59) / 60) * 60;
				int halfMins = ((minsPast + 29) / 30) * 30;
				if (hourMins < nextMins) minsPast = hourMins;
				else if (halfMins < nextMins) minsPast = halfMins;
			}
			
			// Hour lines cross the full width, time column included; the label follows the line
			// only when the time column is shown.
			if (minsPast%60 == 0)
			{
				
				g.setColor(Color.gray);
				g.drawLine(0,ypos, dim.width, ypos);

				if (timeVisible)
				{
					g.setColor(Color.black);
					g.setFont(hourFont);
					
					// Hours are zero-padded to two digits, so minute 540 is labelled "09:00".
					int hoursPast = minsPast/60;
					String timeStr;

					if (hoursPast < 10)
					{
						timeStr = "0";
						timeStr += hoursPast;
					}
					else
					{
						timeStr = "";
						timeStr += hoursPast;
					}
					FontMetrics fm = getFontMetrics(hourFont);
					// The hour label baseline sits one font height below the line, so the text
					// hangs under the line it marks.
					g.drawString(timeStr + ":00", 5, ypos + fm.getHeight());
				}
			}
			else
			{
				if (minsPast%30 == 0)
				{
					g.setColor(Color.lightGray);
					g.drawLine(0,ypos, dim.width, ypos);
	
					// Half-hour lines are always drawn, but their "HH:30" label only appears above
					// 1 pixel per minute.
					if (timeVisible && getPixelsPerMinute() > 1D)
					{
						g.setColor(Color.gray);
						g.setFont(minuteFont);
	
						int hoursPast = minsPast/60;
						String timeStr;
	
						if (hoursPast < 10)
						{
							timeStr = "0";
							timeStr += hoursPast;
						}
						else
						{
							timeStr = "";
							timeStr += hoursPast;
						}
						g.drawString(timeStr + ":30", 5, ypos + 15);
					}
				}
				else
				{
					// Quarter-hour lines get a full-width line and a label only above 2 pixels per
					// minute; minsPast%60 is then 15 or 45, so labels read "09:15" or "09:45".
					if (minsPast%15 == 0)
					{
						if (getPixelsPerMinute() > 2D)
						{
							g.setColor(Color.lightGray);
							g.drawLine(0,ypos, dim.width, ypos);
							
							if (timeVisible)
							{
								g.setColor(Color.gray);
								g.setFont(minuteFont);

								int hoursPast = minsPast/60;
								String timeStr;

								if (hoursPast < 10)
								{
									timeStr = "0";
									timeStr += hoursPast;
								}
								else
								{
									timeStr = "";
									timeStr += hoursPast;
								}
								g.drawString(timeStr + ":" + (minsPast%60), 5, ypos + 15);
							}
						}
						else if (getPixelsPerMinute() > 1D)
						{
							// Between 1 and 2 pixels per minute, quarter-hour lines start at the
							// diary margin and carry no label.
							g.setColor(Color.lightGray);
							g.drawLine(getDiaryLeftMargin(),ypos, dim.width, ypos);
						}
							
					}
					else
					{
						// Five-minute lines appear only above 2 pixels per minute and stay out of
						// the time column.
						if (minsPast%5 == 0 && getPixelsPerMinute() > 2D)
						{
							g.setColor(Color.lightGray);
							g.drawLine(getDiaryLeftMargin(),ypos, dim.width, ypos);
						}
					}
					
				}
			}
		}
		
		// Children are painted after the grid so they cover it, and schedule items are painted
		// afterwards by direct calls so they sit above every layered child.
		paintChildren(g);
		
		if (lpre || rple)
		{
			Graphics2D g2 = (Graphics2D)g;
			int gradW = 15;
			double dark = 0.65D;
			
			Paint pt;
			
			// Edge shading is a 15-pixel gradient from a fully transparent background to 65% of
			// the background colour at alpha 92; it starts below the title.
			Color c2 = new Color((int)((double)col.getRed() * dark), (int)((double)col.getGreen() * dark), (int)((double)col.getBlue() * dark), 92);
			Color c1 = new Color(col.getRed(), col.getGreen(), col.getBlue(), 0);
			
			int startY = getTitleHeight();

			
			// The left page's right edge shades the right border, darkening toward the edge; the
			// right page's left edge shades the left border.
			if (lpre)
			{
				pt = new GradientPaint(dim.width - gradW,0, c1, dim.width - 1, 0,  c2, false);
				g2.setPaint(pt);
				g.fillRect(dim.width - gradW, startY, gradW, dim.height - startY);
			}
			
			if  (rple)
			{
				pt = new GradientPaint(0, 0, c2, gradW - 1, 0, c1, false);
				g2.setPaint(pt);
				g.fillRect(0,startY, gradW, dim.height - startY);
			}
		}
                 
        int len = dayModel.getSize();

        // The first rectangle, the page without either margin, clips what is painted. The second
        // keeps the full width less the right margin and is handed to the model as the page when
        // it positions renderers.
        Rectangle rectRelativeToPageContainingTodaysItem = new Rectangle(getDiaryLeftMargin(),
						               				             getTitleHeight(),
						               				             dim.width - (getDiaryLeftMargin() + getDiaryRightMargin()),
						               				             dim.height - getTitleHeight());												   

        Rectangle rectRelativeToPage = new Rectangle(getDiaryLeftMargin(),
   				            	   				      getTitleHeight(),
   				            	   				      dim.width - getDiaryRightMargin(),
   				            	   				      dim.height - getTitleHeight());

		// schedules in the same group are joined by connecting tracks
		if (!groupingDisabled && schedModel != null && groupMode != null && !"off".equals(groupMode))
		{
				int n;
				for (n=0; n<len; n++)
				{
						// For each item on the page, the schedule model returns a list of pairs;
						// in each pair element 0 is the source, marked at its bottom centre, and
						// element 1 is the target, marked at its top centre.
						ScheduleItem scd = (ScheduleItem)dayModel.getItem(n).getData();
						
						Vector v = schedModel.getOutboundConnections(scd, groupMode);
						
						if (v != null)
						{
								int alpha = 160;
								Color c = new Color(255, 255, 255, alpha);
								
								Graphics2D g2 = (Graphics2D)g;
								Point p1, p2;
		
								Component item;
        						Rectangle rect;
                               
								ScheduleItem [] outbounds;
								
								int i;
								for (i=0; i<v.size(); i++)
								{
										outbounds = (ScheduleItem [])v.elementAt(i);
										
										// Endpoint markers use alpha 160, and the pipe between
										// them uses alpha 60 from the second call below.
										Color mainColor = getTrackColor(outbounds, alpha);
								
										p1 = p2 = null;
										// The source's renderer is found by ID at the current
										// scroll and scale; only when part of it lies on the
										// visible page is a 16-pixel disc drawn at the bottom
										// centre of that visible part, which also sets p1.
										item = (Component)dayModel.getItemRenderer(dayModel.getItem(outbounds[0].getID()), 
           							  												 rectRelativeToPage,
           							  												 topTimeSlot,
           							  												 getPixelsPerMinute());
           								if (item != null)
           								{
           										rect = rectRelativeToPageContainingTodaysItem.intersection(item.getBounds());
           										
           										if (rect != null)
           										{
        													if (rect.width > 0 && rect.height > 0)
        													{
        															p1 = new Point(rect.x  + (rect.width/2), rect.y + rect.height);
        															g2.setPaint(new GradientPaint(p1.x - 8,p1.y - 7, mainColor, p1.x - 8,p1.y + 7, c, true));
                                                                    g.fillOval(p1.x - 8,p1.y - 8, 16, 16);
        													}
           										}
           								}
           								
           								item = (Component)dayModel.getItemRenderer(dayModel.getItem(outbounds[1].getID()), 
           																							rectRelativeToPage,
           																							topTimeSlot,
           																							getPixelsPerMinute());
           																							
           								if (item != null)
           								{
        													rect = rectRelativeToPageContainingTodaysItem.intersection(item.getBounds());
        													
        													if (rect != null)
        													{
        															if (rect.width > 0 && rect.height > 0)
        															{
        																	p2 = new Point(rect.x  + (rect.width/2), rect.y);
        																	
        																	if (p1 != null)
        																	{
        																			// When the target's centre lies within 10 pixels of
        																			// the source's and the source x falls inside the
        																			// target, the arrow moves to the source x so the
        																			// pipe runs straight down without a dog-leg.
        																			if (Math.abs(p2.x - p1.x) < 10)
        																			{
        																					if (p1.x > rect.x && p1.x < rect.x + rect.width)
        																					{
        																							p2.x = p1.x;
        																					}
        																			}
        																	}
												        					// A downward triangle 16 pixels wide whose apex lies
												        					// 16 pixels below the target's visible top edge.
												        					int [] x = new int[3];
												        					int [] y = new int[3];
												        					x[0] = p2.x - 8;
												        					x[1] = p2.x + 8;
												        					x[2] = p2.x;
												        					
												        					y[0] = p2.y;
												        					y[1] = p2.y;
												        					y[2] = p2.y + 16;
												        					
        														        g2.setPaint(new GradientPaint(p2.x,p2.y, mainColor, p2.x,p2.y + 16, c, true));
                                                                    g.fillPolygon(x,y,3);
        															}
        													}
           								}
           								
           								Color color = getTrackColor(outbounds, 60);
           								
           								// Pairs that share both compared keys are drawn with
           								// hatching in paintPipe.
           								boolean pgroup = isTrackPartOfAProcedureGroup(outbounds);
           								
           								// An end that is off the page has no point, so the pipe
           								// runs to the page's bottom edge from a visible source, or
           								// from the page's top edge to a visible target; with
           								// neither end visible nothing is drawn.
           								if (p1 != null && p2 != null)
           								{
           										paintPipe(g, color, pgroup, p1.x, p1.y, p2.x, p2.y);
           								}
           								else
           								{
           										if (p1 != null)
           										{
                                                        paintPipe(g, color, pgroup, p1.x, p1.y, p1.x, rectRelativeToPageContainingTodaysItem.y + rectRelativeToPageContainingTodaysItem.height);
           										}
           										else
           										{
        													if (p2 != null)
        													{
        															paintPipe(g, color, pgroup, p2.x, rectRelativeToPageContainingTodaysItem.y, p2.x, p2.y);
        													}
           										}
           								}
								}
						}
				}
		}

		Component item;
		Rectangle rect;
		int i;
		// Every model item gets a renderer positioned for the current topTimeSlot and scale; only
		// the part inside the page is painted, through a translated clipped context so the
		// renderer paints from its own origin.
		for (i=0; i<len; i++)
        {
        		item = (Component)dayModel.getItemRenderer(dayModel.getItem(i), 
        																					rectRelativeToPage,
        																					topTimeSlot,
        																					getPixelsPerMinute());

                rect = rectRelativeToPageContainingTodaysItem.intersection(item.getBounds());
                if (rect != null && rect.width > 0 && rect.height > 0)
                {
                        Graphics g2 = g.create(rect.x, rect.y, rect.width, rect.height);
                        			item.paint(g2);
                        			g2.dispose();
                }
        }
        
        // The open editor is painted last, clipped to the page, so it stays above the items drawn
        // by the loop before it.
        if (editor != null && editor.isVisible())
        {
        		rect = rectRelativeToPageContainingTodaysItem.intersection(editor.getBounds());
        		
                if (rect != null)
                {
                		Graphics g2 = g.create(rect.x, rect.y, rect.width, rect.height);
                		editor.paint(g2);
                		g2.dispose();
                }
        }

	}

// =================================================================
//                   Routines for connections/tracks/pipes
// =================================================================
    
    private Color getTrackColor(ScheduleItem [] outbounds, int alpha)
	{
			// A pair whose members share the selection's value for key [0x0010][0x0020] is drawn
			// dark red at alpha 128; all others are near-black at the given alpha. An empty or
			// missing selection value never matches.
			if (selection != null)
			{
					String selPatID = selection.getString("[0x0010][0x0020]");
					if (selPatID != null && selPatID.length() > 0)
					{
							int j;
							for (j=0; j<outbounds.length; j++)
							{
									if (selPatID.equals(outbounds[j].getString("[0x0010][0x0020]")))
									{
											return new Color(140, 40, 40, 128);
									}
							}
					}
			}
		
			return new Color(10, 10, 10, alpha);
	}
    
    /**
     * Missing values compare as empty strings, so two items that both lack both keys also count as
     * a group and get hatched.
     */
    private boolean isTrackPartOfAProcedureGroup(ScheduleItem [] outbounds)
	{
			return outbounds[0].getString("[0x0020][0x0010]", "").equals(outbounds[1].getString("[0x0020][0x0010]", ""))
					&&
					outbounds[0].getString("[0x0010][0x0020]", "").equals(outbounds[1].getString("[0x0010][0x0020]", ""));
	}

	/**
	 * Draws an 8-pixel-wide vertical bar or a three-part dog-leg from (x1,y1) down to (x2,y2);
	 * hatched stripes every 8 pixels are added when pgroup is set.
	 */
	private void paintPipe(Graphics g, Color color, boolean pgroup, int x1, int y1, int x2, int y2)
	{
			// Only downward pipes are drawn; a target at or above its source produces nothing.
			if (y2 <= y1)
			{
					return;
			}
			
			int h = 8;
			int onoffset = h/2;
			
			Color trans = new Color(255, 255, 255, 64);
			
			Graphics2D g2 = (Graphics2D)g;
			
			Color black = new Color(80,80,80, 128);
			Color white = new Color(180,180,180, 128);
			Color cross = new Color(120,120,120, 120);
			
			int yy;
			// Straight case: dark diagonal strokes go down first, the translucent bar covers them,
			// and light strokes go on top, giving a striped look.
			if (x1 == x2)
			{
					if (pgroup)
					{
							yy = y1;
							g.setColor(black);
							while (yy < y2 - onoffset) 
							{
				    				g.drawLine(x1 - 5, yy + onoffset, x1 + 5, yy);
				    				yy+=h;
				    		}
					}
					
					g2.setPaint(new GradientPaint(x1 - 4, y1, trans, x1 + 4, y1, color, true));
					g.fillRect(x1 - 4, y1, h , y2 - y1);
					
					if (pgroup)
					{
							yy = y1 + onoffset;
							g.setColor(white);
								while (yy < y2 - onoffset) 
								{
				    				g.drawLine(x1 - 5, yy , x1 + 5, yy + onoffset);
				    				yy+=h;
				    			}
				    }
							
			}
			else
			{
					// Dog-leg case: down from y1 to midy at x1, across at midy, then down from
					// midy to y2 at x2. For example, from (100,200) to (140,260), midy is 230; the
					// bars span y 200 to 230 at x 96 to 104, x 100 to 144 at y 226 to 234, and y
					// 230 to 260 at x 136 to 144.
					int midy = y1 + ((y2 - y1)/2);
					
					if (pgroup)
					{
							yy = y1;
							g.setColor(black);
								while (yy <midy - onoffset) 
								{
				    				g.drawLine(x1 - 5, yy + onoffset, x1 + 5, yy);
				    				yy+=h;
				    			}
				   	}
					
					g2.setPaint(new GradientPaint(x1 - 4, y1, trans, x1 + 4, y1, color, true));
					g.fillRect(x1 - 4, y1, h, midy - y1);
					if (pgroup)
					{
							g.setColor(white);
								yy = y1 + onoffset;
								while (yy <midy - onoffset) 
								{
				    				g.drawLine(x1 - 5, yy , x1 + 5, yy + onoffset);
				    				yy+=h;
				    			}
				    	}
					
					// The horizontal segment always runs from the smaller x to the larger plus 4,
					// so the same width results whichever way the pipe bends.
					if (x2 > x1)
					{
							g2.setPaint(new GradientPaint(x1 + 4, midy - 4, color, x1 + 4, midy + 4, trans, true));
							g.fillRect(x1, midy - 4, x2 - x1 + 4, 8);
							if (pgroup)
							{
									yy = midy;
									g.setColor(black);
										while (yy < y2 - onoffset) 
										{
						    				g.drawLine(x2 - 5, yy + onoffset, x2 + 5, yy);
						    				yy+=h;
						    			}
						    }
							
							g2.setPaint(new GradientPaint(x2 - 4, midy , trans, x2 + 4, midy , color, true));
							g.fillRect(x2 - 4, midy , h , y2 - midy);
							if (pgroup)
							{
									yy = midy + onoffset;
									g.setColor(white);
										while (yy < y2 - onoffset) 
										{
						    				g.drawLine(x2 - 5, yy, x2 + 5, yy + onoffset);
						    				yy+=h;
						    			}
						    }
					}
					else
					{
							g2.setPaint(new GradientPaint(x2 - 4 , midy - 4, trans, x2 - 4, midy + 4, color, true));
							g.fillRect(x2, midy - 4, x1 - x2 + 4, 8);
							if (pgroup)
							{
									yy = midy;
									g.setColor(black);
										while (yy < y2 - onoffset) 
										{
						    				g.drawLine(x2 - 5, yy + onoffset, x2 + 5, yy);
						    				yy+=h;
						    			}
						    }
							g2.setPaint(new GradientPaint(x2 - 4, midy, trans, x2 + 4, midy, color, true));
							g.fillRect(x2 - 4, midy, h , y2 - midy);
							if (pgroup)
							{
									yy = midy + onoffset;
									g.setColor(white);
										while (yy < y2 - onoffset)
										{
						    				g.drawLine(x2 - 5, yy, x2 + 5, yy + onoffset);
						    				yy+=h;
						    			}
						    }
					}
					
			}
	}


	/**
	 * Each notch moves the page 5 minutes, upward for negative rotation and downward for positive.
	 */
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		NCaseUI.notDead = true;
		
		Dimension dim = getSize();
		
		int notches = e.getWheelRotation();
		
		int height = dim.height;
										
		int delta = 5;
		delta *= notches;
		topTimeSlot += delta;
    	// Only one bound is checked per move: either the top is raised to the minimum, or the top
    	// is lowered so the visible span ends at the maximum. For example, at 4 pixels per minute
    	// with 400 pixels below the title, 100 minutes show, so with a maximum of 1260 the top
    	// stops at 1160.
    	if (topTimeSlot < getMinTopTimeSlot())
    	{
    		topTimeSlot = getMinTopTimeSlot();
    	}
    	else
    	{
    		if (topTimeSlot + ((int)((double)(height - getTitleHeight()) / getPixelsPerMinute())) > getMaxTopTimeSlot())
    		{
				topTimeSlot = getMaxTopTimeSlot() - ((int)(((double)(height - getTitleHeight()) / getPixelsPerMinute())));
	    	}
    	}
    	// Setting the scroll bar fires adjustmentValueChanged, and scrollPanel then returns at
    	// once because topTimeSlot already equals the new value.
    	if (scrollBar != null) scrollBar.setValue(topTimeSlot);
    	
    	layoutDiaryBackground();
    	
    	updateClockLine();
    	
		repaint();
		
		if (dayListener != null) dayListener.setDayStartMins( this, topTimeSlot);
		repaint();
	}
	
	public void addHandler(MouseHandler mh) 
	{
		pmh = mh;
	}
	public MouseHandler getMouseHandler() {
		return pmh;
	}

	

	/**
	 * Scroll bar moves arrive here; scrollPanel ignores a value equal to the current top, which
	 * breaks the loop with code that sets the bar itself.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		scrollPanel(e.getValue());
	}
	public void setTitleDateFormat(String format) {
		titleLabel.setDateFormat(format);
	}
	
	/**
	 * Each visible day button takes a square of title height in its corner, and the title fills
	 * the space between them.
	 */
	public void doLayout() {
		Dimension dim = getSize();
		int startX = 0;
		int maxX = dim.width;
		if (yesterdayButton.isVisible())
		{
			yesterdayButton.setBounds(0,0,getTitleHeight(),getTitleHeight());
			maxX -= getTitleHeight();
			startX += getTitleHeight();
		}
		if (tomorrowButton.isVisible())
		{
			tomorrowButton.setBounds(dim.width - getTitleHeight(),0,getTitleHeight(),getTitleHeight());
			maxX -= getTitleHeight();
		}
		titleLabel.setLeftMargin(getDiaryLeftMargin());
		titleLabel.setBounds(startX,0, maxX, getTitleHeight());
		// Shrinking the panel or raising the scale can push the visible end past the maximum, so
		// the top is pulled back; nothing here raises the top to the minimum.
		if (topTimeSlot + ((double)(dim.height - getTitleHeight()) / getPixelsPerMinute()) > getMaxTopTimeSlot())
    	{
			topTimeSlot = getMaxTopTimeSlot() - ((int)(((double)(dim.height - getTitleHeight()) / getPixelsPerMinute())));
    	}
		if (scrollBar != null)
		{
			int sbar = scrollBarWidth;
			
			scrollBar.setBounds(dim.width - sbar, getTitleHeight(), sbar, dim.height - getTitleHeight());
			// The extent is the number of visible minutes, so the thumb reflects the visible
			// fraction of the day.
			scrollBar.setValues(topTimeSlot, ((int)(((double)(dim.height - getTitleHeight()) / getPixelsPerMinute()))), getMinTopTimeSlot(), getMaxTopTimeSlot());
	    }
	    
	    layoutDiaryBackground();
	    
	    updateClockLine();
	    
	    // The editor's bounds depend on the geometry just changed, so it is removed and rebuilt by
	    // editItem from a renderer fetched again by ID.
	    if (editor != null)
	    {
	    		Dimension dim2 = getSize();
	   
	    		remove(editor);
	    		
	    		Rectangle rectRelativeToPage = new Rectangle(getDiaryLeftMargin(),
		    		                  				          getTitleHeight(),
		    		                  				          dim2.width - getDiaryRightMargin(),
		    		                  				          dim2.height - getTitleHeight());
	
                Component item = (Component)dayModel.getItemRenderer(editor.getID(), 
           															   rectRelativeToPage,
           															   topTimeSlot,getPixelsPerMinute());
           		
           				if (item instanceof DiaryItem)
           				{
           						editItem((DiaryItem)item);
           				}
	    }
	    
	  }
	    
	/**
	 * Repositions every layered child from its minute values through getYFor; called after each
	 * change of scroll, scale or size.
	 */
	private void layoutDiaryBackground()
	{
		
		Dimension dim = getSize();
		int i, n = getComponentCount();
		Component item;
		for (i=0; i<n; i++)
		{
			item = getComponent(i);
			if (item instanceof DiaryBgItem)
			{
				DiaryBgItem it = (DiaryBgItem)item;
				int y = getYFor(it.getStartMins());
				item.setBounds(getDiaryLeftMargin(),
							   y,
							   dim.width - (getDiaryLeftMargin() + getDiaryRightMargin()),
							   (int)(it.getDurationMins() * getPixelsPerMinute()));
			}
			else if (item instanceof DiaryRemark)
			{
				DiaryRemark wid = (DiaryRemark)item;
				Dimension d = wid.getPreferredSize();
				int y = getYFor(wid.getStartMins());
					int ww = d.width;
					if (getDiaryLeftMargin() + ww > dim.width - getDiaryRightMargin())
					{
							ww = dim.width - (getDiaryLeftMargin()+getDiaryRightMargin());
					}
					item.setBounds(getDiaryLeftMargin(),
								   y,
								   ww,
								   (int)(wid.getDurationMins() * getPixelsPerMinute()));
					item.doLayout();
			}
			else if (item instanceof DayLabel)
			{
				// Day labels stack leftwards from the right edge by index, skipping the scroll
				// bar. For example, with width 600, label width 20 and a 20-pixel scroll bar,
				// label 2 starts at 600-40-20 = 540.
				int sbar = 0;
				DayLabel lab = (DayLabel)item;
				int labelIndex = lab.getIndex();
				
				if (scrollBar != null && scrollBar.isVisible()) 
				{
					sbar = scrollBarWidth;
				}
				// Labels keep their slot by index, so removing label 1 leaves label 2 in place
				// with a gap.
				lab.setBounds(dim.width - (labelIndex*dayLabelWidth) - sbar,
							  getTitleHeight(),
							  dayLabelWidth,
							  dim.height - getTitleHeight());
			}
			else if (item instanceof DiaryItem)
			{
				// The editor keeps its x and width, and only its y and height follow the current
				// scroll and scale.
				DiaryItem wid = (DiaryItem)item;
				Rectangle r = item.getBounds();
				int y = getYFor(wid.getStartTime());
				item.setBounds(r.x,
							   y,
							   r.width,
							   (int)(wid.getDuration() * getPixelsPerMinute()));
			}
		}
	}
	
	/**
	 * True only for a point strictly inside the page area of this panel, between the margins and
	 * below the title.
	 */
	public boolean isPanelAction(Object obj, int x, int y)
	{
		if (this == obj)
		{
			Dimension dim = getSize();
			if (x > getDiaryLeftMargin() && x < (dim.width - getDiaryRightMargin()) && y > getTitleHeight() && y < dim.height) return true;
		}
		return false;
	}
	
	/**
	 * These predicates accept a component only when this panel is its direct parent, so components
	 * belonging to another day panel are rejected.
	 */
	public boolean isSchedulePanelAction(Object obj)
	{
		if (obj instanceof DiaryItem)
		{
			return ((Component)obj).getParent() == this;
		}
		return false;
	}
	public boolean isSchedulePanelChangable(Object obj)
	{
		if (obj instanceof DiaryItem)
		{
			return ((DiaryItem)obj).isChangable() && ((Component)obj).getParent() == this;
		}
		return false;
	}
	public boolean isSchedulePanelUnlockable(Object obj)
	{
		if (obj instanceof DiaryItem)
		{
			return ((DiaryItem)obj).isUnlockable() && ((Component)obj).getParent() == this;
		}
		return false;
	}

	/**
	 * An Extender is one of the drag handles of a DiaryItem, a remark or a reserved block; its
	 * parent, not the handle, must be a direct child here.
	 */
	public boolean isScheduleLimitsAction(Object obj)
	{
		if (obj instanceof Extender)
		{
			Component parent = ((Extender)obj).getParent();
			return (parent instanceof DiaryItem) && parent.getParent() == this;
		}
		return false;
	}
	public ScheduleItem getSchedulePanelAttributes(Object obj)
	{
		if (obj instanceof Extender)
		{
			Container parent = ((Extender)obj).getParent();
			if (parent instanceof DiaryItem)
			{
				return ((DiaryItem)parent).getAttributes();
			}
		}
		else if (obj instanceof DiaryItem)
		{
			return ((DiaryItem)obj).getAttributes();
		}
		return null;
	}

	
	public boolean isScheduleLimitStartAction(Object obj)
	{
		if (isScheduleLimitsAction(obj))
		{
			return ((Extender)obj).isTopExtender();
		}
		return false;
	}
	
	/**
	 * Matches handles on remarks and reserved blocks, as opposed to handles on schedule items.
	 */
	public boolean isBgItemLimitsAction(Object obj)
	{
		if (obj instanceof Extender)
		{
			Component parent = ((Extender)obj).getParent();
			return (parent instanceof DiaryRemark || parent instanceof DiaryBgItem) && parent.getParent() == this;
		}
		return false;
	}
	public boolean isBgItemLimitStartAction(Object obj)
	{
		if (isBgItemLimitsAction(obj))
		{
			return ((Extender)obj).isTopExtender();
		}
		return false;
	}
	public boolean isBgItemAction(Object obj)
	{
		return (obj instanceof DiaryRemark || 
		        obj instanceof DayLabel || 
		        obj instanceof DiaryBgItem) && ((Component)obj).getParent() == this;
	}
	/**
	 * Working-day blocks report getBlocksDiary as true and are excluded from editing, moving and
	 * deleting, so only user-created blocks can change.
	 */
	public boolean getEditable(Object obj)
	{
		return (obj instanceof DayLabel || 
		        (obj instanceof DiaryBgItem && !((DiaryBgItem)obj).getBlocksDiary())) && ((Component)obj).getParent() == this;
	}
	public boolean getMovable(Object obj)
	{
		return (obj instanceof DiaryRemark || 
		        (obj instanceof DiaryBgItem && !((DiaryBgItem)obj).getBlocksDiary())) && ((Component)obj).getParent() == this;
	}
	/**
	 * An Hdr is accepted without a parent check, because deleteBgItem finds the matching component
	 * by the UID in that header.
	 */
	public boolean getDeletable(Object obj)
	{
		return obj instanceof Hdr || ((obj instanceof DiaryRemark || obj instanceof DayLabel || (obj instanceof DiaryBgItem && !((DiaryBgItem)obj).getBlocksDiary())) && ((Component)obj).getParent() == this);
	}

	public boolean isBgItem(Object obj)
	{
		return obj instanceof DiaryBgItem && ((DiaryBgItem)obj).getParent() == this;
	}
	public boolean isDayLabel(Object obj)
	{
		return obj instanceof DayLabel && ((DayLabel)obj).getParent() == this;
	}
	public boolean isRemark(Object obj)
	{
		return obj instanceof DiaryRemark && ((DiaryRemark)obj).getParent() == this;
	}
	
	public void setPanelDate(Calendar cal) 
	{
		// Setting the same instant again does nothing, so repeated calls do not rebuild the
		// blocks.
		if (dayDate != null && cal != null && dayDate.getTime().getTime() == cal.getTime().getTime())
		{
			return;
		}
		// The date is copied into a Calendar owned by this panel, so later changes to the caller's
		// Calendar have no effect.
		dayDate = Calendar.getInstance();
		dayDate.setTime(cal.getTime());
		
		// Order matters: the old blocks go first, then calculateWorkingDay sets the range and
		// flags that addWorkingDayItems reads.
		removeWorkingDayItems();
		calculateWorkingDay();
		addWorkingDayItems();
		
		updateClockLine();
		
		repaint();
	}

	public void setEntityDescription(String text) {
		titleLabel.setLabelTitle(text);
	}

	/**
	 * Clears the model and the selection index; the open editor is left as it is.
	 */
	public void removeAllScheduleItems()
	{
		selectedSchedule = -1;
		dayModel.clear();	
	}

	/**
	 * Any open editor is dropped because the model entries it mirrors are about to be added to.
	 */
	public void loadSchedule(MouseHandler mhl, ArrayList scheds) {
		
		if (editor != null) 
		{
			remove(editor);
			editor = null;
		}
		
		// A present but non-numeric setting makes Integer.parseInt throw NumberFormatException out
		// of this method before any schedule is added.
		String minDurStr = NCaseUI.getString("Diary.Day.MinDur");
		String maxDurStr = NCaseUI.getString("Diary.Day.MaxDur");
		int minDur = minDurStr == null ? 5   : Integer.parseInt(minDurStr);
		int maxDur = maxDurStr == null ? 90  : Integer.parseInt(maxDurStr);
		
		int i;
		for (i=0; i<scheds.size(); i++)
		{
				addSchedule(mhl, (ScheduleItem)scheds.get(i));
		}

		repaint();
	}

	public void setDaySelectPanelVisible(boolean flag) {
		selectPanel.setVisible(flag);
	}
	
	/**
	 * Copies the visibility to the model entry with the editor's ID as well as to the editor.
	 */
	public void setEditorVisible(boolean flag) 
	{ 
		if (editor == null) return;
		if (editor.isVisible() == flag) return;
		String id = editor.getID();
		
		dayModel.setEventVisible(id, flag);
		editor.setVisible(flag);
	}
	
	public String getSchedulePanelID() {
		if (editor == null) return null;
		return editor.getID();
	}
	
	public Dimension getSchedulePanelSize() {
		if (editor == null) return new Dimension();
		return editor.getSize();
	}

	public Rectangle getSchedulePanelBounds() {
		if (editor == null) return new Rectangle();
		return editor.getBounds();
	}

	/**
	 * Converts the dragged pixels to minutes. For example, at 4 pixels per minute, title height 30
	 * and top 480, y 110 and height 120 give a start of 500 and an end of 530.
	 */
	public void setSchedulePanelBounds(int x, int y, int width, int height) 
	{
		if (editor == null) return;
		
		int startMins = getMinsPastMidnightAt(y);
		int endMins = startMins + (int)(height / getPixelsPerMinute());

		editor.setTimeLimits(startMins, endMins);
		
		editor.setPanelXLocation(x);
		editor.setPanelSize(width);
		
		editor.setBounds(x, y, width, height);
		
		dayModel.updateEvent(editor.getID(), startMins, endMins - startMins);
		
		Dimension dim2 = getSize();
   
		Rectangle rectRelativeToPage = new Rectangle(getDiaryLeftMargin(),
		                  				          getTitleHeight(),
		                  				          dim2.width - getDiaryRightMargin(),
		                  				          dim2.height - getTitleHeight());

        // After the model is updated, the editor takes the bounds the model computes for that
        // item, so it matches the item drawn beneath it.
        DiaryItemRenderer item = dayModel.getItemRenderer(editor.getID(), 
   															   rectRelativeToPage,
   															   topTimeSlot,getPixelsPerMinute());
   			if (item != null)
   			{
   				Rectangle r2 = item.getBounds();
   				editor.setBounds(r2);
   			}

		editor.doLayout();
		repaint();
	}
	
	public void setBgItemProps(Object obj, Hdr hdr)
	{
		if (obj instanceof DiaryBgItem)
		{
			((DiaryBgItem)obj).setProps(hdr);
		}
		else if (obj instanceof DayLabel)
		{
			((DayLabel)obj).setProps(hdr);
		}
	}
	/**
	 * Pixels become minutes as in setSchedulePanelBounds; a remark keeps its preferred width,
	 * while a reserved block takes the width it is given.
	 */
	public void setBgItemBounds(Object obj, int x, int y, int width, int height) 
	{
		
		int startMins = getMinsPastMidnightAt(y);
		int endMins = startMins + (int)(height / getPixelsPerMinute());
		
		if (obj instanceof DiaryRemark)
		{
			DiaryRemark wid = (DiaryRemark)obj;
			wid.setStartMins(startMins);
			wid.setDurationMins(endMins - startMins);
			wid.setBounds(x, y, wid.getPreferredSize().width, height);
		}
		else if (obj instanceof DiaryBgItem)
		{
			DiaryBgItem wid = (DiaryBgItem)obj;
			wid.setStartMins(startMins);
			wid.setDurationMins(endMins - startMins);
			wid.setBounds(x, y, width, height);
		}
	}
	/**
	 * Removes the matching child and returns a header holding its UID, plus the end date for a
	 * reserved block, for the caller to use in deleting the stored event.
	 */
	public Hdr deleteBgItem(Object obj)
	{
			Hdr hdr = new Hdr();
		if (obj instanceof DiaryRemark)
		{
			DiaryRemark it = (DiaryRemark)obj;
			hdr.put("Event UID", it.getUID());
			remove((Component)obj);
		}
		else if (obj instanceof DiaryBgItem)
		{
			DiaryBgItem it = (DiaryBgItem)obj;
			hdr.put("Event UID", it.getUID());
			hdr.put("Event End Date", it.getEndDate());

			remove((Component)obj);
		}
		else if (obj instanceof DayLabel)
		{
			DayLabel it = (DayLabel)obj;
			hdr.put("Event UID", it.getUID());
			remove((Component)obj);
			// Removing a day label changes the right margin, so the layout is redone.
			doLayout();
		}
		else if (obj instanceof Hdr)
		{
			// the item is identified by the UID held in the header
			hdr = (Hdr)obj;
			// A header without a UID is returned unchanged and nothing is removed; otherwise the
			// first child with that UID goes.
			String uid = hdr.getString("Event UID");
			if (uid == null)
			{
					return hdr;
			}
			Component comp;
			int i;
			for (i=0; i<getComponentCount(); i++)
			{
					comp = getComponent(i);
					if (comp instanceof DiaryBgItem)
					{
							DiaryBgItem it = (DiaryBgItem)comp;
							
							if (uid.equals(it.getUID()))
							{
									remove(it);
									doLayout();
									break;
							}
					}
					else if (comp instanceof DiaryRemark)
					{
							DiaryRemark it = (DiaryRemark)comp;
							
							if (uid.equals(it.getUID()))
							{
									remove(it);
									doLayout();
									break;
							}
					}
					else if (comp instanceof DayLabel)
					{
							DayLabel it = (DayLabel)comp;
							
							if (uid.equals(it.getUID()))
							{
									remove(it);
									doLayout();
									break;
							}
					}
			}
		}
		repaint();
		return hdr;
	}
	/**
	 * Builds an event header from the component's current bounds. Durations are stored in seconds,
	 * so a remark 120 pixels tall at 4 pixels per minute gives 30 minutes, stored as "1800".
	 */
	public Hdr getBgItemProps(Object obj) 
	{
		
		Hdr hdr = new Hdr();
		
		if (obj instanceof DiaryRemark)
		{
			String timeStr;
			
			DiaryRemark wid = (DiaryRemark)obj;
			hdr.put("Event Type",    "REMARK");
			hdr.put("Event Comments", wid.getText());
			hdr.put("Event UID", wid.getUID());
			
			Rectangle r = wid.getBounds();
			
			int startMins = getMinsPastMidnightAt(r.y);
			int dur       = (int)(r.height / getPixelsPerMinute());
			
			timeStr = "";
			timeStr += (startMins/60);
			timeStr += ":";
			timeStr += (startMins%60);
			timeStr = NCaseUI.getNormalizedTime(timeStr);
			
			hdr.put("Event Duration", "" + (dur*60));
			hdr.put("Event Start Time",    timeStr);
			hdr.put("Event Start Date", NCaseUI.getNormalizedDate(dayDate.getTime()));
			hdr.put("Event End Date", NCaseUI.getNormalizedDate(dayDate.getTime()));
			
		}
		else if (obj instanceof DiaryBgItem)
		{
			DiaryBgItem wid = (DiaryBgItem)obj;
			hdr.put("Event UID", wid.getUID());
			hdr.put("Event End Date", wid.getEndDate());
			
			Rectangle r = wid.getBounds();
			String timeStr = "";
			int startMins = getMinsPastMidnightAt(r.y);
			int dur       = (int)(r.height / getPixelsPerMinute());
			
			timeStr += (startMins/60);
			timeStr += ":";
			timeStr += (startMins%60);
			timeStr = NCaseUI.getNormalizedTime(timeStr);
			
			hdr.put("Event Type",    wid.getType());
			hdr.put("Event Comments", wid.getLabel());
			Color col = wid.getBackground();
			int style = wid.getStyle();
			if (col != null)
			{
					if (style >= 0)
					{
						hdr.put("Event Style", 
								"Style=" +
								style +
								",Color=0x" +
							    Integer.toHexString((col.getRGB() & 0x00FFFFFF)));
					}
			}
			hdr.put("Event Duration", "" + (dur*60));
			hdr.put("Event Start Time",    timeStr);
			
			String sd = wid.getStartDate();
			// A start date of "0" is replaced by the displayed day.
			if ("0".equals(sd)) sd = NCaseUI.getNormalizedDate(dayDate.getTime());
			hdr.put("Event Start Date", sd);
			
		}
		else if (obj instanceof DayLabel)
		{
			DayLabel wid = (DayLabel)obj;
			String id    = NCaseUI.getNormalizedDate(dayDate.getTime());
			hdr.put("Event UID", wid.getUID());
			hdr.put("Event Start Date", id);
			hdr.put("Event End Date", id);
			hdr.put("Event Type","TODAY");
			hdr.put("Event Comments", wid.getText());
			// A day label covers the whole day, 86400 seconds from midnight.
			hdr.put("Event Duration", "86400");
			hdr.put("Event Start Time","000000.0");
		}
		
		return hdr;
	}

	/**
	 * A null mode is always stored and repainted; it turns the tracks off.
	 */
	public void setGroupMode(String mode)
	{
			if (mode != null && mode.equals(groupMode))
			{
					return;
			}
	
			groupMode = mode;
	    	repaint();
	}

	/**
	 * The model chooses icons by the named field; on the event thread the panel repaints at once,
	 * elsewhere a repaint is queued.
	 */
	public void setTaskIcon(String taskIcon)
	{
    		dayModel.setIconForFieldname(taskIcon);
    		
    		if (isVisible())
    		{
    				invalidate();
    				Dimension dim = getSize();
					RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, dim.width, dim.height);	
    				if (SwingUtilities.isEventDispatchThread()) 
					{
						paintImmediately(0, 0, getWidth(), getHeight());
					}
					else repaint();    
    		}
    		
	}

	/**
	 * The editor's location plus this panel's location gives a point in the parent's coordinates;
	 * with no editor it is the panel's own location.
	 */
	public Point getSchedulePanelFrameLocation() {
		Point p = new Point(0,0);
		if (editor != null) p = editor.getLocation();
		Point p2 = getLocation();
		p.x += p2.x;
		p.y += p2.y;
		return p;
	}

	/**
	 * Converts the editor's height in pixels to minutes at the current scale; it is 0 with no
	 * editor.
	 */
	public int getScheduledMinutes() 
	{
		Rectangle r = getSchedulePanelBounds();
		return (int)(r.height / getPixelsPerMinute());
	}
	/**
	 * Inverse of getYFor, truncating toward zero; at 4 pixels per minute, title 30 and top 480, y
	 * 110 gives 500.
	 */
	public int getMinsPastMidnightAt(int y) 
	{
		return topTimeSlot + ((int)((double)(y - getTitleHeight()) / getPixelsPerMinute()));
	}
	/**
	 * Minute 500 with top 480 at 4 pixels per minute and title 30 maps to 30 + 80 = 110.
	 */
	public int getYFor(int minsPast) {
		return (int)(((double)(minsPast - topTimeSlot)) * getPixelsPerMinute()) + getTitleHeight();
	}
	public int getTopMargin() {
		return getTitleHeight();
	}
	
	/**
	 * Called from the scroll bar, so it leaves the bar alone, but unlike setTopTimeSlot it tells
	 * the day listener about the new top.
	 */
	public void scrollPanel(int minsPast) {
    	if (topTimeSlot == minsPast) return;
    	topTimeSlot = minsPast;
		Dimension dim = getSize();
		RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, dim.width, dim.height);	
    	
    	layoutDiaryBackground();
    	
    	updateClockLine();
    	
		repaint();
		
		if (dayListener != null) dayListener.setDayStartMins(this, topTimeSlot);
	}
	 
	 /**
	  * The clock line's old bounds are marked dirty before it moves, so no copy is left behind at
	  * the previous minute.
	  */
	 private void updateClockLine()
	{
		RepaintManager rp = RepaintManager.currentManager(this);
			
		if (DateUtil.today().equals(getNormalizedDate()))
		{
				if (theTime.isVisible())
				{
						Rectangle r = theTime.getBounds();
						rp.addDirtyRegion(this, r.x, r.y, r.width, r.height);
				}
		
				Dimension dim = getSize();
				Calendar cal = Calendar.getInstance();
				int ypos = getYFor(cal.get(Calendar.HOUR_OF_DAY)* 60 + cal.get(Calendar.MINUTE));
				
				// The line is shown only when the current minute lies strictly between the title's
				// bottom and the panel's bottom.
				if (ypos > getTitleHeight() && ypos < dim.height) 
				{
					Dimension d = theTime.getPreferredSize();
					// With the time column shown, the line starts 10 pixels into that column so
					// the clock face at its left end sits beside the times.
					if (timeVisible)
					{
						theTime.setBounds(getDiaryLeftMargin() - 10, ypos - d.height/2, dim.width - (getDiaryRightMargin() - 10), d.height);			
					}
					else
					{
						theTime.setBounds(getDiaryLeftMargin(), ypos - d.height/2, dim.width - getDiaryRightMargin(), d.height);
					}

					theTime.setShowClock(timeVisible);
					theTime.setTimeTip(cal);
					
					if (!theTime.isVisible())theTime.setVisible(true);
					
					Rectangle r = theTime.getBounds();
					rp.addDirtyRegion(this, r.x, r.y, r.width, r.height);
				}
				else
				{
						if (theTime.isVisible()) theTime.setVisible(false);
				}
		}
		else
		{
				if (theTime.isVisible()) theTime.setVisible(false);
		}
		
		
	}
	 public int getTopTimeSlot()
	{
		return topTimeSlot;
	}
	 /**
	  * Sets the top without clamping and keeps the scroll bar in step, but does not notify the day
	  * listener.
	  */
	 public void setTopTimeSlot(int top)
	{
		if (topTimeSlot == top) return;
		topTimeSlot = top;
		Dimension dim = getSize();
		RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, dim.width, dim.height);	
		if (scrollBar != null) scrollBar.setValue(topTimeSlot);
		layoutDiaryBackground();
		updateClockLine();		
		repaint();
	}

 	/**
 	 * Moves up one minute while the top is above the minimum.
 	 */
 	public void scrollUp() 
 	{
		Dimension dim = getSize();
		if (topTimeSlot > getMinTopTimeSlot())
		{
			topTimeSlot--;
			
			if (topTimeSlot < getMinTopTimeSlot()) 
			{
				topTimeSlot = getMinTopTimeSlot();
			}
			
			RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, dim.width, dim.height);	
			if (scrollBar != null) scrollBar.setValue(topTimeSlot);

			layoutDiaryBackground();
			
			repaint();
			if (dayListener != null) dayListener.setDayStartMins( this, topTimeSlot);
		}
		
	}
	 
	 
 	public void scrollDown() {
		Dimension dim = getSize();
   		// Moves down one minute only while the last visible minute is below the maximum, so the
   		// view never runs past it.
   		if (topTimeSlot + ((int)((dim.height - getTitleHeight()) / getPixelsPerMinute())) < getMaxTopTimeSlot())
    	{
			topTimeSlot++;
			RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, dim.width, dim.height);	
			if (scrollBar != null) scrollBar.setValue(topTimeSlot);

		    layoutDiaryBackground();
		    
			repaint();
			if (dayListener != null) dayListener.setDayStartMins( this, topTimeSlot);
		}
	}
	
	public double getPixelsPerMinute() {
		return pixelsPerMinute;
	}
	/**
	 * Every y position depends on the scale, so the full layout is redone.
	 */
	public void setPixelsPerMinute(double ppm)
	{
		if (pixelsPerMinute == ppm) return;
		
		pixelsPerMinute = ppm;
		doLayout();
		repaint();
	}

	public Hdr fixSelection(String ac, String text)
	{
		return fixSelection(ac, text, null, -1);
	}

	/**
	 * Turns the current selection overlay into a new event, adds it to the page with addBgItem,
	 * and returns its header; setPanelDate must have run first.
	 */
	public Hdr fixSelection(String ac, String text, Color col, int style)
	{
		Hdr hdr = new Hdr();
		Rectangle r = selectPanel.getBounds();
		selectPanel.setVisible(false);
		
		// The overlay is read before anything else changes; its y and height give the start minute
		// and the duration, stored in seconds.
		int startMins = getMinsPastMidnightAt(r.y);
		int dur       = (int)(r.height / getPixelsPerMinute());
		
		String timeStr = "";
		timeStr += (startMins/60);
		timeStr += ":";
		timeStr += (startMins%60);
		timeStr = NCaseUI.getNormalizedTime(timeStr);
		
		hdr.put("Event Type",    ac);
		hdr.put("Event Comments", text);
		if (col != null && style >= 0)
		{
				hdr.put("Event Style", 
						"Style=" +
						style +
						",Color=0x" +
					    Integer.toHexString((col.getRGB() & 0x00FFFFFF)));
		}
		hdr.put("Event Duration", "" + (dur*60));
		hdr.put("Event Start Time",    timeStr);
		hdr.put("Event Start Date", NCaseUI.getNormalizedDate(dayDate.getTime()));
		// A "TIME" event gets the end date "0", and addBgItem skips any such item on a day that is
		// not a working day.
		if ("TIME".equals(ac))
		{
			hdr.put("Event End Date", "0");
		}
		else
		{
			hdr.put("Event End Date", NCaseUI.getNormalizedDate(dayDate.getTime()));
		}		
		addBgItem(hdr);
		
		return hdr;
	}
	
	/**
	 * Creates a day label, remark or reserved block from an event header; a header without a UID
	 * gets the UID of the new component written back.
	 */
	public void addBgItem(Hdr hdr)
	{
		
		String ac        = hdr.getString("Event Type");
		String text      = hdr.getString("Event Comments");
		String uid       = hdr.getString("Event UID");
		String startDate = hdr.getString("Event Start Date");
		String end       = hdr.getString("Event End Date");
		
		String style = hdr.getString("Event Style");
		int parsedStyle = -1;
		Color parsedColor = null;
		
		// style spec has the form "Style=<n>,Color=0x<rrggbb>"
		if (style != null && style.trim().length() > 0)
		{
				try
				{
						// For "Style=1,Color=0xff8000" the style is the text between the first "="
						// and the comma, so 1; the colour starts 3 characters after the second "="
						// and is parsed in hex as ff8000. On failure, whatever was parsed before
						// the error is kept.
						int beg  = style.indexOf("=") + 1;
				    	parsedStyle = Integer.parseInt(style.substring(beg, style.indexOf(",")));
				    	int beg2  = style.indexOf("=", beg) + 3;
				    	parsedColor = new Color(Integer.parseInt(style.substring(beg2), 16));
				}
				catch(Exception e) 
				{
						System.out.println("DiaryDayForEntity got bad style spec=" + style + " caused Exception=" + e);
				}
		}
		
		// Duration and start are read from the header, with a floor of 10 minutes on the duration
		// and minute 0 for an unreadable start.
		int durationMins = getDurationForEvent(hdr);
		
		int startMins = getStartMinsForEvent(hdr);
		
		Rectangle r = getBoundsForEvent(hdr);

		if ("TODAY".equals(ac))
		{
			// Labels take the lowest free number from 1. The index picks both the colour,
			// cycling through dayLabelColor, and the right-to-left slot, so deleting a label does
			// not renumber the others.
			int id = getFreeDayLabelIndex();
			
			DayLabel label = new DayLabel(this, id, text, actionHandler);
		
			if (uid != null)
			{
				label.setUID(uid);
			}
			else
			{
				hdr.put("Event UID", label.getUID());
			}
			label.setText(text);
			label.addDragBoundsListener(this, this);
			int wid = label.getPreferredWidth();
			// Label width only grows, so one wide label widens the slots for every label.
			if (wid > dayLabelWidth) dayLabelWidth = wid;
			
			putLayer(label, LABEL_LAYER);
			
			label.setBackground(dayLabelColor[(id-1)%dayLabelColor.length]);
			
			Dimension dim = getSize();
			// The x here uses the full right margin, but the next layoutDiaryBackground puts the
			// label back in its slot from the scroll bar width.
			label.setBounds(dim.width - (id*dayLabelWidth) - getDiaryRightMargin(),
						    getTitleHeight(),
						    dayLabelWidth,
						    dim.height - getTitleHeight());
			
			// In a JLayeredPane index 0 places the component in front of others in its layer; the
			// layer itself comes from putLayer.
			add(label, 0);
		}
		else if ("REMARK".equals(ac))
		{
			DiaryRemark wid = new DiaryRemark(this, text, startMins, durationMins, actionHandler);
			if (uid != null)
			{
				wid.setUID(uid);
			}
			else
			{
				hdr.put("Event UID", wid.getUID());
			}
			wid.setText(text);
			
			putLayer(wid, REMARK_LAYER);
			
			r.width = wid.getPreferredSize().width;
			wid.setBounds(r);
			
			wid.addDragBoundsListener(this, this);
			
			add(wid, 0);
			
		}
		else
		{
			// Such an item is dropped on a non-working day with no repaint, and the header gets no
			// UID.
			if ("0".equals(end))
			{
				if (!workingDay) return;
			}
			
			DiaryBgItem wid = new DiaryBgItem(text, startMins, durationMins, actionHandler);
			wid.setPixelsPerMinute(getPixelsPerMinute());
			if (uid != null)
			{
				wid.setUID(uid);
			}
			else
			{
				hdr.put("Event UID", wid.getUID());
			}
			
			if (ac != null)
			{
				wid.setType(ac);
			}
			if (end != null)
			{
				wid.setEndDate(end);
			}
			if (startDate != null)
			{
				wid.setStartDate(startDate);
			}
			
			wid.addDragBoundsListener(this, this);
			// A missing style or style 1 shows cross-hatching; a missing or bad colour falls back
			// to a red.
			if (parsedStyle < 0 || parsedStyle == 1)
				wid.showCrossHatch(true);

			if (parsedColor == null)
			{
					wid.setBackground(new Color(225, 80, 80));
			}
			else
			{
					wid.setBackground(parsedColor);
			}
				
			putLayer(wid, BACKGROUND_LAYER);
			
			wid.setBounds(r);
			
			add(wid, 0);
			
		}
		repaint();
	}
	
	/**
	 * Converts the header's seconds to minutes with a floor of 10; 300 seconds gives 10, and 1800
	 * gives 30.
	 */
	private int getDurationForEvent(Hdr hdr)
	{
		int minDur = 10;
		int dur    = hdr.getInteger("Event Duration") / 60;
		
		if (dur > minDur) minDur = dur;
		
		return minDur;
	}
	
	/**
	 * Reads the first four characters as hours and minutes, so "093000.0" gives 570. Any parse
	 * error, null included, leaves 0 and logs unless the value is "0", null or empty.
	 */
	private int getStartMinsForEvent(Hdr hdr)
	{
		int startMins = 0;
		String timeStr = hdr.getString("Event Start Time");
		
		try
		{
			startMins = Integer.parseInt(timeStr.substring(0,2)) * 60 + Integer.parseInt(timeStr.substring(2,4));
		}
		catch(Exception e) 
		{ 
			if (!"0".equals(timeStr) && timeStr != null && timeStr.length() > 0)
			{
					System.out.println("DiaryDayForEntity got bad start time=" + timeStr + " caused Exception=" + e);
			}
		}
		
		return startMins;
	}
	
	/**
	 * Bounds across the page width at the event's start, at least 10 minutes tall, using the same
	 * floor as getDurationForEvent.
	 */
	private Rectangle getBoundsForEvent(Hdr hdr)
	{
		int minDuration = 10;
		int dur    = hdr.getInteger("Event Duration") / 60;
		
		if (dur > minDuration) minDuration = dur;
		
		int ypos = getYFor(getStartMinsForEvent(hdr));
			
		return new Rectangle(getDiaryLeftMargin(),
					         ypos,
					         getSize().width - (getDiaryLeftMargin() + getDiaryRightMargin()),
					         (int)(minDuration * getPixelsPerMinute()));
	}
	
	/**
	 * Only reserved blocks are matched by UID, not remarks or labels; the first match is updated
	 * and moved, and nothing happens without a UID.
	 */
	public void updateBgItem(Hdr hdr)
	{
		String uid = hdr.getString("Event UID");
		if (uid == null) 
		{
			return;
		}
		
		Component comp;
		int i;
		for (i=0; i<getComponentCount(); i++)
		{
			comp = getComponent(i);
			if (comp instanceof DiaryBgItem)
			{
				DiaryBgItem it = (DiaryBgItem)comp;
				if (uid.equals(it.getUID()))
				{
						it.setProps(hdr);
						it.setDurationMins(getDurationForEvent(hdr));
						it.setStartMins(getStartMinsForEvent(hdr));
	    						it.setBounds(getBoundsForEvent(hdr));
						return;
					}
			}
		}
	}
	
	public void removeAllBgItems()
	{
		if (editor != null) 
		{
				remove(editor);
				editor = null;
		}
		int i;
		Component comp;
		// Iterates backwards because each removal shifts later indices; working-day blocks stay.
		for (i=getComponentCount()-1; i>=0; i--)
		{
				comp = getComponent(i);
			if ((comp instanceof DiaryBgItem 
						&& !((DiaryBgItem)comp).getBlocksDiary()) 
				||
				comp instanceof DayLabel
				||
				comp instanceof DiaryRemark)
			{
					remove(comp);
			}
		}
	}
	
	/**
	 * The editor is dropped first, since the item it mirrors may be among those removed.
	 */
	public boolean removeProcedureGroup(ScheduleItem item)
	{
	
			if (editor != null) 
			{
					remove(editor);
					editor = null;
			}
	
	    	return dayModel.removeProcedureGroup(item.getID());
	}
	
	/**
	 * Places a dropped item on this day at a snapped time; returns false without changes when the
	 * entity rejects its modalities or the drop lies outside minutes 0 to 1439.
	 */
	public boolean addScheduleItem(ScheduleItem item, Point location) {
		String modalities = item.getString("[0x0008][0x0061]","");
		if (theEntity != null && theEntity.matchesModalities(modalities) == false) return false;
		int startMin = getMinsPastMidnightAt(location.y);
		if (startMin < 0 || startMin >= 24*60) return false;
		int snapMinutes = 5;
		
		startMin = getNearestTimeSlot(startMin, snapMinutes);
		// The start in milliseconds is minutes past midnight plus the system time of the displayed
		// date, when one is set.
		long millis = ((long)startMin) * 60L * 1000L;
		String dateStr = getNormalizedDate();
		if (dateStr != null && dateStr.length() > 0)
		{
			millis += DateUtil.convertDicomDateToSystemTime(dateStr);
		}
		item.setStartTime(millis);
		item.put("[0x0008][0x0020]", dateStr);
		item.put("[0x0008][0x0030]", NCaseUI.getNormalizedTime(new Date(millis)));
		item.put("[0x0032][0x000a]", "SCHEDULED&EDITABLE");
		item.setChangable(true);
		// Durations under 10 minutes become 10, and the item stores the result in seconds.
		int durationMin = NCaseUI.getDurationMins(item.getString("duration"));
		if (durationMin < 10) durationMin = 10;
		item.setDuration(durationMin * 60);

		// Without an entity the three location fields are left untouched; with one, each missing
		// field becomes "*".
		if (theEntity != null)
		{
			if (theEntity.organization != null)
			{
				item.put("[0x0008][0x0080]", theEntity.organization);
			}
			else
			{
				item.put("[0x0008][0x0080]", "*");
			}
			if (theEntity.aets != null)
			{
				item.put("[0x0040][0x0001]", theEntity.aets);
			}
			else
			{
				item.put("[0x0040][0x0001]", "*");
			}
			if (theEntity.location != null)
			{
				item.put("[0x0008][0x1010]", theEntity.location);
			}
			else
			{
				item.put("[0x0008][0x1010]", "*");
			}

		}
		else
		{
			System.out.println("DiarydayForEntity needs to adjust entity(null)");
		}

		return dayModel.addDayItem(item.getID(), item, startMin, durationMin);
	}
	
	/**
	 * Rounds to the nearest multiple, halves up: with a snap of 5, 572 becomes 570 and 573 becomes
	 * 575.
	 */
	public int getNearestTimeSlot(int rawMinutes, int snapMinutes) 
	{
		return ((rawMinutes + (snapMinutes/2)) / snapMinutes) * snapMinutes;
	}
	
	/**
	 * Returns the Calendar weekday (1 for Sunday) or 0 with no date, the overlay's start minute,
	 * and its length in minutes.
	 */
	public int [] getSelectionDetails()
	{
		int [] ret = new int[3];
		if (dayDate != null)
		{
			Calendar cal = dayDate;
			ret[0] = cal.get(Calendar.DAY_OF_WEEK);
		}
		
		Rectangle r = selectPanel.getBounds();
		ret[1] = getMinsPastMidnightAt(r.y);
		ret[2] = (int)(r.height / getPixelsPerMinute());
		return ret;
	}
	
	public int getNumDayLabels() 
	{
		int i, n = getComponentCount();
		int num = 0;
		for (i=0; i<n; i++)
		{
			if (getComponent(i) instanceof DayLabel) num++;
		}
		return num;
	}
	
	/**
	 * Finds the lowest index from 1 that no label uses; with labels 1 and 3 it returns 2.
	 */
	private int getFreeDayLabelIndex()
	{
		int id = 1;
		int i;
		for (i=0; i<getComponentCount(); i++)
		{
			Component comp = getComponent(i);
			if (comp instanceof DayLabel && ((DayLabel)comp).getIndex() == id)
			{
				id++;
				// Setting i to -1 restarts the scan after each hit, since a label with the new id
				// may appear earlier in the child list.
				i = -1;
			}
		}
		return id;
	}
	
	/**
	 * The right margin reserves room for every day label and for the scroll bar when it is
	 * visible.
	 */
	public int getDiaryRightMargin()
	{
		if (scrollBar != null && scrollBar.isVisible())
		{
			return scrollBarWidth + (getNumDayLabels() * dayLabelWidth);
		}
		return getNumDayLabels() * dayLabelWidth;
	}
	public int getDiaryLeftMargin()
	{
		return timeVisible ? timeMargin : 0;
	}
	public DayTitle getTitle() 
	{
		return titleLabel;
	}
	public String getNormalizedDate() {
		if (dayDate == null) return "";
		return NCaseUI.getNormalizedDate(dayDate.getTime());
	}
	/**
	 * Combines the minute at y with the displayed date.
	 */
	public Date getTimeAt(int y) {
		long millis = getMinsPastMidnightAt(y);
		millis *= 60 * 1000L;
		return DateUtil.getTimeOfDay(getNormalizedDate(), millis);
	}

	public void addDayListener(DayListener dayListener) {
		this.dayListener = dayListener;
	}
	
	/**
	 * Tall enough for the whole scroll range at the current scale: 480 to 1260 at 4 pixels per
	 * minute adds 3120 pixels below the title.
	 */
	public Dimension getPreferredSize() {
		Dimension d = null;
		d = new Dimension(80, 0);
		if (titleLabel != null)
		{
			d = titleLabel.getPreferredSize();
			d.width += 16;
		}
		d.height += (int)((getMaxTopTimeSlot() - getMinTopTimeSlot()) * getPixelsPerMinute());
		
		return d;
	}
	
	/**
	 * The preferred maximum counts only when it is above zero and above the configured one; the
	 * preferred minimum counts at zero and only below the configured one.
	 */
	protected int getMaxTopTimeSlot()
	{
		
		if (preferredMaxTopTimeSlot > 0)
		{
				return preferredMaxTopTimeSlot > maxTopTimeSlot ? preferredMaxTopTimeSlot : maxTopTimeSlot;
		}
		
		return maxTopTimeSlot;
	}
	protected int getMinTopTimeSlot()
	{
		
		if (preferredMinTopTimeSlot >= 0)
		{
				return preferredMinTopTimeSlot < minTopTimeSlot ? preferredMinTopTimeSlot : minTopTimeSlot;
		}
		
		return minTopTimeSlot;
	}
	

	/**
	 * Points from child components are converted to this panel's coordinates before any
	 * forwarding.
	 */
	public void mouseClicked(MouseEvent e) {
    	Point p = new Point(e.getX(), e.getY());
		if (e.getSource() != this) p = SwingUtilities.convertPoint((Component)e.getSource(), p, this);

		if (editor != null)
		{
			MouseHandler md = editor.getMouseHandler();
			if (md != null)
			{
				Point dp = editor.getLocation();
				// While an editor is open the click is rebuilt with the editor as source and
				// editor-relative coordinates, and only the editor's handler gets it.
				md.mouseClicked(new MouseEvent(editor, e.getID(), e.getWhen(), e.getModifiers(), p.x - dp.x, p.y - dp.y, e.getClickCount(), e.isPopupTrigger()));
			}
		}
		else
		{
			// The inner and extra handlers see only events whose source is the panel itself; the
			// diary handler also sees events from children.
			if (e.getSource() == this) 
			{
				dmh.mouseClicked(e);
				if (pmh != null) pmh.mouseClicked(e);
			}
			if (diarymh != null) diarymh.mouseClicked(e);
		}
	}
	
	/**
	 * Builds an editor over a renderer: values, icon, changeability and selection state are
	 * copied, and the border is red.
	 */
	private void editItem(DiaryItem eventItem)
	{
		if (eventItem == null) return;
		
		editor = new DiaryItem();
		
		ScheduleItem attr = eventItem.getAttributes();

		editor.setValues(attr, 
						 eventItem.getStartTime(), 
						 eventItem.getEndTime(), 
						 eventItem.isChangable(), 
						 attr == selection,
						 dayModel.isItemInSelectionGroup(attr));
		
		editor.setIcon(eventItem.getIcon());
		editor.setBorderCol(Color.red);
		editor.setMouseHandler(diarymh);
		editor.addDragBoundsListener(diarymh);
		
		Dimension dim2 = getSize();
   
		Rectangle rectRelativeToPage = new Rectangle(getDiaryLeftMargin(),
		                  				          getTitleHeight(),
		                  				          dim2.width - (getDiaryLeftMargin() + getDiaryRightMargin()),
		                  				          dim2.height - getTitleHeight());

		Rectangle r2 = eventItem.getBounds();
		// The editor is clipped to the page so it never covers the title or margins.
		r2 = rectRelativeToPage.intersection(r2);

		if (r2 != null)
		{
				editor.setBounds(r2);
		}
		else
		{
				r2 = eventItem.getBounds();
				editor.setBounds(r2);
		}

		editor.doLayout();
		
	    putLayer(editor, SCHEDULE_LAYER);
		add(editor);
	}
	
	/**
	 * Any press closes an open editor first; the press point is then hit-tested against the model.
	 */
	public void mousePressed(MouseEvent e) {

		Point p = new Point(e.getX(), e.getY());
		if (e.getSource() != this) p = SwingUtilities.convertPoint((Component)e.getSource(), p, this);

		Component item;
		
		if (editor != null)
		{
			// remove the editor - no matter what - if it is showing
			remove(editor);
			editor = null;
			
			repaint();
		}
		
		Dimension dim2 = getSize();
                    
		Rectangle rectRelativeToPageContainingTodaysItem = new Rectangle(getDiaryLeftMargin(),
		                  				          getTitleHeight(),
		                  				          dim2.width - getDiaryRightMargin(),
		                  				          dim2.height - getTitleHeight());
		
		if (e.getSource() == this)
		{
			item = (Component)dayModel.getItemRenderer(e.getX(), 
									 						   e.getY(),
									                  		   rectRelativeToPageContainingTodaysItem,
									          				   topTimeSlot,getPixelsPerMinute());
		}
		else
		{
			item = (Component)dayModel.getItemRenderer(p.x, 
									 						   p.y,
									                  		   rectRelativeToPageContainingTodaysItem,
									          				   topTimeSlot,getPixelsPerMinute());
		}
		
		// A hit reports the selection, opens an editor on the item, and forwards the press to the
		// diary handler retargeted to the editor, so following drag and release events reach that
		// handler through the editor path.
		if (item instanceof DiaryItem)
		{
			DiaryItem di = (DiaryItem)item;
			
			if (selListener != null)
			{
				selListener.scheduleSelected(this, di.getAttributes());
			}
			
			editItem(di);

			if (diarymh != null) 
			{
				Point dp = editor.getLocation();
				diarymh.mousePressed(new MouseEvent(editor, e.getID(), e.getWhen(), e.getModifiers(), p.x - dp.x, p.y - dp.y, e.getClickCount(), e.isPopupTrigger()));
			}
		}
		else
		{
			// A miss clears the selection and passes the press to the handlers.
			if (selListener != null)
			{
				selListener.scheduleSelected(this, null);
			}
			
			
			if (e.getSource() == this) 
			{
				dmh.mousePressed(e);
				if (pmh != null) pmh.mousePressed(e);
			}
			if (diarymh != null) diarymh.mousePressed(e);
		}
		
		
	}
	
	public void mouseReleased(MouseEvent e) {
		
		// A disabled panel ignores releases entirely, so no handler sees them.
		if (isEnabled() == false) return;
		
    	Point p = new Point(e.getX(), e.getY());
		if (e.getSource() != this) p = SwingUtilities.convertPoint((Component)e.getSource(), p, this);

		if (editor != null)
		{
			if (diarymh != null) 
			{
				Point dp = editor.getLocation();
				diarymh.mouseReleased(new MouseEvent(editor, e.getID(), e.getWhen(), e.getModifiers(), p.x - dp.x, p.y - dp.y, e.getClickCount(), e.isPopupTrigger()));
			}
		}
		else
		{
			if (e.getSource() == this) 
			{
				dmh.mouseReleased(e);
				if (pmh != null) pmh.mouseReleased(e);
			}
			if (diarymh != null) diarymh.mouseReleased(e);
		}
	}
	/**
	 * Entering or leaving the title turns its rollover highlight on or off.
	 */
	public void mouseEntered(MouseEvent e) {

		if (isTitleEvent(e))
		{
			titleLabel.setOver(true);
		}

		if (e.getSource() == this)
		{
			dmh.mouseEntered(e);
			if (pmh != null) pmh.mouseEntered(e);
		}
		
			if (diarymh != null) diarymh.mouseEntered(e);
	}
	public void mouseExited(MouseEvent e) {
		if (isTitleEvent(e))
		{
			titleLabel.setOver(false);
		}
		
		if (e.getSource() == this)
		{
				dmh.mouseExited(e);
				if (pmh != null) pmh.mouseExited(e);
		}
		
		
			if (diarymh != null) diarymh.mouseExited(e);
	}

	public void mouseMoved(MouseEvent e) {
		NCaseUI.notDead = true;
		
		if (e.getSource() == this)
		{
			dmh.mouseMoved(e);
			if (pmh != null) pmh.mouseMoved(e);
		}
		
		
			if (diarymh != null) diarymh.mouseMoved(e);
	}
	public void mouseDragged(MouseEvent e) {
		NCaseUI.notDead = true;

		Point p = new Point(e.getX(), e.getY());
		if (e.getSource() != this) p = SwingUtilities.convertPoint((Component)e.getSource(), p, this);

		if (editor != null)
		{
			if (diarymh != null) 
			{
				Point dp = editor.getLocation();
				diarymh.mouseDragged(new MouseEvent(editor, e.getID(), e.getWhen(), e.getModifiers(), p.x - dp.x, p.y - dp.y, e.getClickCount(), e.isPopupTrigger()));
			}
		}
		else
		{
			if (e.getSource() == this) 
			{
				dmh.mouseDragged(e);
				if (pmh != null) pmh.mouseDragged(e);
			}
			if (diarymh != null) diarymh.mouseDragged(e);
		}
	}

	public void updateEvent(Object eventID, int startTime, int duration) {
		if (editor != null) 
		{
			remove(editor);
			editor = null;
		}
		dayModel.updateEvent(eventID, startTime, duration);
		repaint();
	}

	public void updateScheduleItem(ScheduleItem item) 
	{
		if (editor != null) 
		{
			remove(editor);
			editor = null;
		}
		dayModel.updateEvent(item.getID(), item.getStartMinsAfterMidnight(), item.getDurationMins());
		repaint();
	}
	
	public void closeEditor()
	{
			if (editor != null) 
			{
					remove(editor);
					editor = null;
			}
	}

	public boolean isTitleEvent(MouseEvent e)
	{
		if (e.getSource() instanceof DayTitle)
		{
			return true;
		}
		if (e.getSource() == this)
		{
			Point p = new Point(e.getX(), e.getY());
			return titleLabel.getBounds().contains(p);
		}
		return false;
	}

	public void setTitleRollOverEnabled(boolean flag)
	{
		titleLabel.setRollOverEnabled(flag);
	}

	/**
	 * Tracks the pressed y and button so that a left-button drag on the page can draw the
	 * selection overlay; every press, release, entry and exit clears the tooltip.
	 */
	private class DayMouseHandler extends MouseHandler
	{
		private int pressedY = -1;
		private int pressedBut = -1;
		
		public DayMouseHandler ()
		{
			
		}
		
		public void mouseClicked(MouseEvent e) {
		}
		
		public void mouseEntered(MouseEvent e) 
		{
			setScheduleTipText((java.awt.Component)(e.getSource()), 0, 0, null);
		}
		public void mouseExited(MouseEvent e) 
		{
			setScheduleTipText((java.awt.Component)(e.getSource()), 0, 0, null);
		}
		
		public void mousePressed(MouseEvent e) 
		{
			setScheduleTipText((java.awt.Component)(e.getSource()), 0, 0, null);

			Object src      = e.getSource();
			int x = e.getX();
			int y = e.getY();
			
			if (src instanceof Extender)
			{
				// The y from a handle is made panel-relative by adding the handle's y and its
				// parent's y, which holds when that parent is a direct child of the panel.
				y += ((Extender)src).getLocation().y + ((Extender)src).getParent().getLocation().y;
				Component comp = ((Extender)src).getParent();
				boolean canResize = isSchedulePanelAction(comp);
			}
			
			pressedY = y;
			pressedBut = e.getButton();
			
			// A left press inside the page hides any overlay left from an earlier selection.
			if (pressedBut == MouseEvent.BUTTON1)
			{
				if (isPanelAction(src, x, y))
				{
					setDaySelectPanelVisible(false);
				}
			}
		}

		public void mouseReleased(MouseEvent e) 
		{
			setScheduleTipText((java.awt.Component)(e.getSource()), 0, 0, null);
			if (e.getSource() instanceof Extender)
			{
				DiaryDayForEntity.this.setDaySelectPanelVisible(false);
			}
		}
		
		public void mouseDragged(MouseEvent e) 
		{
			NCaseUI.notDead = true;
			int x = e.getX();
			int y = e.getY();
			Object src = e.getSource();
			
			if (src instanceof Extender)
			{
				y += ((Extender)src).getLocation().y + ((Extender)src).getParent().getLocation().y;
			}
			
			if (pressedBut == MouseEvent.BUTTON1)
			{
				// A left drag from a handle or within the page stretches the overlay from the
				// press point to the current y.
				boolean showDaySelectPanel = src instanceof Extender || isPanelAction(src, x, y);
							
				if (showDaySelectPanel)
				{
					setDaySelectPanelVisible(true);
					drawDaySelectingPanel(pressedY, y);
				}
			}
		}
		
		/**
		 * Shows a tooltip for the schedule under the pointer and clears it when the pointer leaves
		 * every item.
		 */
		public void mouseMoved(MouseEvent e) {
			NCaseUI.notDead = true;
			String tipText = null;
			int x = e.getX();
			int y = e.getY();
			Component comp = (Component)e.getSource();

			// Events from a reserved block are converted to its parent's coordinates, so a block
			// does not hide the item under it.
			if (comp instanceof DiaryBgItem)
			{
				Component parent = comp.getParent();
				Point p = SwingUtilities.convertPoint(comp, new Point(x,y), parent);
				x = p.x;
				y = p.y;
				comp = parent;
			}
			
			Dimension dim2 = comp.getSize();
			
			Rectangle rectRelativeToPageContainingTodaysItem = new Rectangle(getDiaryLeftMargin(),
			                  				          getTitleHeight(),
			                  				          dim2.width - getDiaryRightMargin(),
			                  				          dim2.height - getTitleHeight());
			
			// findItemOnPage must return a header, possibly empty, since size() is called on the
			// result.
			Hdr item = dayModel.findItemOnPage(x, y, rectRelativeToPageContainingTodaysItem, topTimeSlot, getPixelsPerMinute());
			
			if (item.size() > 0 && item.getBoolean("needsToolTip"))
			{
				// Only show a single tool tip per UID
				String uid = item.getString("[0x0020][0x000d]");
				if (uid != null && uid.length() > 0 && uid.equals(lastToolTipUID) == false)
				{
					lastToolTipUID = uid;

					// Tooltip lines hold the formatted start time, name, date of birth, two joined
					// fields, and the value of key [0x0008][0x0050].
					tipText =  "\nStart Time:" + NCaseUI.getFormattedTime(item.getString("[0x0008][0x0030]", ""));
					tipText += "\n";
                            		tipText += DicomName.getFormattedName(item.getString("[0x0010][0x0010]", ""));
                            		tipText += "\n";
                            		tipText += "DOB:" + NCaseUI.getFormattedDate(item.getString("[0x0010][0x0030]", ""));
                            		tipText += "\n";
                            		tipText += item.getString("[0x0040][0x1001]", "");
                            		tipText += " - ";
                            		tipText += item.getString("[0x0032][0x1060]", "");
                            		tipText += "\nAccession Number:";
                            		tipText += item.getString("[0x0008][0x0050]", "");
					tipText += "\n\n";
                setScheduleTipText(comp, x, y, tipText);
				}
			}
			else
			{
				setScheduleTipText(comp, x, y, null);
				lastToolTipUID = null;
			}

		}
	}
	
	/**
	 * A translucent green overlay for the selected time range; a right press opens a menu of event
	 * kinds whose choices go to the action listener.
	 */
	private static class SelectingPanel
		extends JPanel
		implements MouseListener
	{
		private ActionListener actionListener;
		private final DiaryDayForEntity diary;

        public SelectingPanel(DiaryDayForEntity diaryD)
        {
			diary = diaryD;
			actionListener = null;
			// The initial size is replaced by drawDaySelectingPanel before the overlay is ever
			// shown.
			setSize(new Dimension(200,200));
			setLayout(null);
			addMouseListener(this);            	
        }
	
		public void addActionListener(ActionListener al) 
		{
			actionListener = al;
		}

            public void paint(Graphics g) 
            {
                g.setColor(new Color(0,255,0,100));
                g.fillRect(0,0,getWidth(),getHeight());
            }

		public void mousePressed(MouseEvent e) 
		{
			if (SwingUtilities.isRightMouseButton(e) && actionListener != null)
			{
				showDiaryBgMenu(this, e.getX(), e.getY(), actionListener);
			}
		}

		public void mouseReleased(MouseEvent e) 
		{
		}
	
	    public void mouseClicked(MouseEvent e) 
	    {
	    }

	    public void mouseEntered(MouseEvent e) 
	    {
	    }
	   
		 public void mouseExited (MouseEvent e) 
		 {
		 }

	
		private void showDiaryBgMenu(JComponent sp, int x, int y, ActionListener listener) 
		{
			JPopupMenu popup = new JPopupMenu();
			popup.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));

			JMenuItem mi;

			mi = new JMenuItem(NCaseUI.getTranslation("Today is.."), NCaseUI.getIcon("splash.gif"));
			mi.setActionCommand("todayis");
			// Each menu item carries this overlay under "ItemPanel", so the listener receiving the
			// action can reach it from the event's menu item.
			mi.putClientProperty("ItemPanel", sp);
			mi.addActionListener(listener);
			mi.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			popup.add(mi);

			mi = new JMenuItem(NCaseUI.getTranslation("This Time Everyday is.."), NCaseUI.getIcon("splash.gif"));
			mi.setActionCommand("timeis");
			mi.putClientProperty("ItemPanel", sp);
			mi.addActionListener(listener);
			mi.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			popup.add(mi);


			mi = new JMenuItem(NCaseUI.getTranslation("Repeating Event.."), NCaseUI.getIcon("splash.gif"));
			mi.setActionCommand("repeatingevent");
			mi.putClientProperty("ItemPanel", sp);
			mi.addActionListener(listener);
			mi.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			popup.add(mi);

			mi = new JMenuItem(NCaseUI.getTranslation("Reserve Slot(s).."), NCaseUI.getIcon("splash.gif"));
			mi.setActionCommand("reserve");
			mi.putClientProperty("ItemPanel", sp);
			mi.addActionListener(listener);
			mi.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			popup.add(mi);

			mi = new JMenuItem(NCaseUI.getTranslation("Key Person.."), NCaseUI.getIcon("splash.gif"));
			mi.setActionCommand("keyp");
			mi.putClientProperty("ItemPanel", sp);
			mi.addActionListener(listener);
			mi.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			popup.add(mi);

			mi = new JMenuItem(NCaseUI.getTranslation("Key Resource.."), NCaseUI.getIcon("splash.gif"));
			mi.setActionCommand("keyr");
			mi.putClientProperty("ItemPanel", sp);
			mi.addActionListener(listener);
			mi.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			popup.add(mi);

			mi = new JMenuItem(NCaseUI.getTranslation("Remark.."), NCaseUI.getIcon("splash.gif"));
			mi.setActionCommand("remark");
			mi.putClientProperty("ItemPanel", sp);
			mi.addActionListener(listener);
			mi.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			popup.add(mi);
			
			popup.show(sp, x, y);
		}
	}
	
	/**
	 * A vertical coloured strip that marks the whole day with text; layoutDiaryBackground places
	 * it by index from the right edge.
	 */
	private static class DayLabel
		extends JPanel
		implements MouseListener
	{
		private ActionListener actionListener;
		private String label;
		private Font labelFont;
		private int index;
		private String uid;
		private final DiaryDayForEntity diary;
		
	
		public DayLabel(DiaryDayForEntity diaryD, int index0, String text, ActionListener listener)
		{
			diary = diaryD;
			actionListener = null;
			index = index0;
			actionListener = listener;
			label = text;
			
			addMouseListener(this);
			
			setLayout(null);
			setOpaque(false);
			setBorder(BorderFactory.createLineBorder(Color.gray));

			labelFont = NCaseUI.getFont("Diary.daylabel.font", new Font("Arial", Font.BOLD,  14));

			// Each label gets its own UID at creation; setUID replaces it with a stored one.
			uid = DicomDict.uniqueInstanceID(this);
		}
		public void setProps(Hdr hdr)
		{
			setText(hdr.getString("Event Comments", ""));
			repaint();
		}
		public String getText() {
			return label;
		}
		public void setText(String text) {
			label = text;
			repaint();
		}
		public void setUID(String uid0) {
			uid = uid0;
		}
		public String getUID() {
			return uid;
		}
		public int getIndex() {
			return index;
		}
		/**
		 * One character's width plus padding, since the text is drawn a character per line.
		 */
		public int getPreferredWidth() {
			 return getFontMetrics(labelFont).stringWidth("W") + 4;
		}
		public void addDragBoundsListener(MouseHandler dmhl)
		{
			addMouseListener(dmhl);
			addMouseMotionListener(dmhl);
		}
		public void addDragBoundsListener(MouseListener ml, MouseMotionListener mml)
		{
			addMouseListener(ml);
			addMouseMotionListener(mml);
		}
                
		public void paintComponent (Graphics g) 
		{
			super.paintComponent(g);
                        Graphics2D g2 = (Graphics2D)g;
			Dimension dim = getSize();
			int trans = 200;
			// A gradient from translucent white at the top to the background colour at alpha 200.
			Paint pt = new GradientPaint(0,0, new Color(255,255,255,trans), 0,dim.height, new Color((getBackground()).getRed(),(getBackground()).getGreen(),(getBackground()).getBlue(),trans), true);
			g2.setPaint(pt);
			g.fillRect(0,0, dim.width, dim.height);

			g.setFont(labelFont);
			
			// the label is drawn vertically, one character per line, repeated down the panel
			FontMetrics fm = getFontMetrics(labelFont);
			int hat = fm.getHeight();
			int ypos = hat;
			int from = 0;
			int to = label.length() - 1;
			g.setColor(Color.black);
			String str;
			while (ypos < dim.height + hat)
			{
				// After the last character a blank line is drawn and the text starts again, so
				// "AB" runs A, B, blank, A, B down the strip; an empty label draws only blank
				// lines.
				if (from > to)
				{
					str = "";
					from = 0;
				}
				else
				{
					str = label.substring(from, from + 1);
					++from;
				}
				g.drawString(str,(dim.width - fm.stringWidth(str)) / 2, ypos);
				ypos += hat;
			}			
		}

		public void mousePressed (MouseEvent e) {
		}
		public void mouseReleased(MouseEvent e) {
		}
	
	    public void mouseClicked(MouseEvent e) 
	    {
	    }

	    public void mouseEntered(MouseEvent e) 
	    {
	    }
	   
		 public void mouseExited (MouseEvent e) 
		 {
	    }

	}
	
	/**
	 * A borderless button for moving between days, with an icon from root plus ".gif" and a
	 * rollover icon from root plus "ro.gif".
	 */
	private static class UpDownButton extends JButton
	{
		private final DiaryDayForEntity diary;
		
		public UpDownButton(DiaryDayForEntity diary0, String root, String action)
		{
			diary   = diary0;
	        setOpaque(false);
	        Dimension upDownSize = new Dimension(diary.getTitleHeight() - 5, diary.getTitleHeight() - 5);
	        
			Thumbnail t = new Thumbnail(NCaseUI.getIcon(root + ".gif"));
			t.setPreferredSize(upDownSize);
			setIcon(t);
			setActionCommand(action);
	        setBorderPainted(false);
	        setContentAreaFilled(false);
	        setBorder(BorderFactory.createEtchedBorder(Color.white, Color.gray));
	        setFocusPainted(false);
			setRolloverEnabled(true);
			Thumbnail t2 = new Thumbnail(NCaseUI.getIcon(root + "ro.gif"));
			t2.setPreferredSize(upDownSize);
			setRolloverIcon(t2);
			// Hidden until setYesterdayEnabled or setTomorrowEnabled shows it; doLayout gives
			// title space only to visible buttons.
			setVisible(false);
		}

	}
	
	/**
	 * An editable speech-bubble note placed at a start minute and duration, with drag handles at
	 * top and bottom. Edits are committed through the action listener as "UpdateRemark".
	 */
	private static class DiaryRemark
		extends JPanel
		implements ActionListener,
				   DocumentListener, 
				   MouseMotionListener
	{
		private ActionListener actionListener;
		private String label;
		private int start;
		private int duration;
		private Font remarkFont;
		private JTextArea area;
		private Extender startExtender, endExtender;
		private String uid;
		private long lastUpdate;
		
		private int numLines;
		
		private Timer timer;
		private final DiaryDayForEntity diary;
		
		public DiaryRemark(DiaryDayForEntity diaryD, 
			               String text, 
			               int startM, 
			               int dur,
			               ActionListener listener)
		{
			diary = diaryD;
			actionListener = null;
			lastUpdate = 0L;
			numLines = 0;
			timer = null;
			
			actionListener = listener;
			label = text;
			start = startM;
			duration = dur;

			setLayout(null);
			setOpaque(false);
			setBackground(Color.white);
			
			remarkFont = NCaseUI.getFont("Diary.remark.font", new Font("Arial", Font.BOLD,  16));
			
			area = new JTextArea();
			area.setFont(remarkFont);
			area.setText(label);
			area.getDocument().addDocumentListener(this);
			
			add(area);
			
			startExtender = new Extender();
			add(startExtender);
			
			// The second handle is created with the argument 2, unlike the first; isTopExtender
			// distinguishes the two when a drag starts.
			endExtender  = new Extender(2);
			add(endExtender);
			
			uid = DicomDict.uniqueInstanceID(this);
			addMouseMotionListener(this);
		}
		public void setText(String text) {
			// The listener is removed while the text is set so a programmatic change does not
			// trigger the yellow edit state or a commit.
			area.getDocument().removeDocumentListener(this);
			area.setText(text);
			numLines = countCRS(text);
			area.getDocument().addDocumentListener(this);
		}
		public void mouseMoved(MouseEvent e) {
			NCaseUI.notDead = true;
		}
		public void mouseDragged(MouseEvent e) {
			NCaseUI.notDead = true;
		}
		public String getText() {
			return area.getText();
		}
		public void setUID(String uid0) {
			uid = uid0;
		}
		public String getUID() {
			return uid;
		}
		public int getDurationMins() {
			return duration;
		}
		public void setDurationMins(int dur) {
			duration = dur;
		}
		public int getStartMins() {
			return start;
		}
		public void setStartMins(int mins) {
			start = mins;
		}
		public void paint(Graphics g) 
		{
			Dimension dim = getSize();
			
			Color col = getBackground();
			g.setColor(col);
			
			// speech bubble: rounded box with a nub underneath
			int nubhHeight = dim.height/5;
			if (dim.height < 30) nubhHeight = 0;
			
			// Body height leaves room for the nub and a 2-pixel inset top and bottom; corner arcs
			// are a third of it, capped at 40. For height 100 the nub is 20, the body 76 and the
			// arc 25.
			int h2 = dim.height - (nubhHeight + 4);
			int h3 = h2/3;
			if (h3 > 40)
			{
					h3 = 40;
			}
			
			g.fillRoundRect(2, 2, dim.width - 4, h2, h3, h3);
			
			g.setFont(remarkFont);
			
			int [] xpoly = new int[3];
			int [] ypoly = new int[3];
			
			int nubWid = (dim.width - 4)/5;
			if (nubWid > 25) nubWid = 25;
			
			xpoly[0] = 2 + h3;
			xpoly[1] = 2 + h3 + nubWid/2;
			xpoly[2] = 2 + h3 + nubWid;
			
			ypoly[0] = 2 + h2;
			ypoly[1] = dim.height - 2;
			ypoly[2] = 2 + h2;
			
			g.setColor(Color.black);
			g.drawRoundRect(2, 2, dim.width - 4, h2, h3, h3);
			if (nubhHeight > 0)
			{
					g.setColor(getBackground());
					g.fillPolygon(xpoly, ypoly, 3);
					
					g.setColor(Color.black);
					g.drawPolygon(xpoly, ypoly, 3);
					
					g.setColor(getBackground());
					// A line in the background colour hides the bubble outline across the nub's
					// base so the nub joins the body.
					g.drawLine(xpoly[0], 2 + h2, xpoly[2], 2 + h2);
			}
		
			paintChildren(g);
		}
		
		public void addDragBoundsListener(MouseHandler dmhl)
		{
			startExtender.addMouseListener(dmhl);
			startExtender.addMouseMotionListener(dmhl);
			endExtender.addMouseListener(dmhl);
			endExtender.addMouseMotionListener(dmhl);
			addMouseListener(dmhl);
			addMouseMotionListener(dmhl);
		}	
		public void addDragBoundsListener(MouseListener ml, MouseMotionListener mml)
		{
			startExtender.addMouseListener(ml);
			startExtender.addMouseMotionListener(mml);
			endExtender.addMouseListener(ml);
			endExtender.addMouseMotionListener(mml);
			addMouseListener(ml);
			addMouseMotionListener(mml);
		}
		
		/**
		 * Recomputes the same body and arc sizes as paint, so the text area fits inside the bubble
		 * outline.
		 */
		public void doLayout() {

			Dimension dim = getSize();
			
			int nubhHeight = dim.height/5;
			if (dim.height < 30) nubhHeight = 0;
			
			int h2 = dim.height - (nubhHeight + 4);
			
			int h3 = h2/3;
			if (h3 > 40)
			{
					h3 = 40;
			}
			
			Dimension dd = getPreferredAreaSize();
			
			// Text that does not fit within the body drops to 8-point plain, and the configured
			// font returns once it fits again.
			if (dd.width > (dim.width - 30) || dd.height > (h2 - 16))
			{
				Font ft = area.getFont();
				int sz = ft.getSize();
				
				if (sz > 8) 
				{
					ft = new Font(ft.getFontName(), Font.PLAIN, 8);
					area.setFont(ft);
				}
			}
			else
			{
				if (!area.getFont().equals(remarkFont))
				{
					area.setFont(remarkFont);
				}
			}
			
			area.setBounds((h3/2), (h3/2), dim.width - h3, h2 - h3);
			
			// The two handles are 5-pixel strips along the top and bottom edges.
			startExtender.setBounds(0,0, dim.width, 5);
			endExtender.setBounds(0, dim.height - 6, dim.width, 5);
		}

		public Dimension getPreferredAreaSize() {
			
			FontMetrics fm = getFontMetrics(remarkFont);
			int nW = fm.stringWidth(getMaxLine()) + 24;
			// Height counts newline characters, so text without any newline has preferred height
			// 0.
			int nH = countCRS(area.getText()) * fm.getHeight();
			return new Dimension(nW, nH);
		}
		
		public Dimension getPreferredSize() {
			Dimension pref =  getPreferredAreaSize();
			// For 2 newlines in a 20-pixel font, the area height is 40 and the preferred height is
			// 40 + 50 + 20 = 110; width adds 30 to the longest line plus 24.
			pref.height += (pref.height * 5)/4 + 20;
			pref.width += 30;
			return pref;
		}
		
		private String getMaxLine()
		{
			String txt = area.getText();
			String maxLine = "";
			
			int from = 0;
			
			int loc = 0;
			
			// Walks the text line by line and keeps the longest; "ab\ncde\nf" gives "cde".
			while ((loc = txt.indexOf("\n", from )) >= 0)
			{
				if (loc > from && (loc - from) > maxLine.length())
				{
					maxLine = txt.substring(from, loc);
				}
				
				++loc;
				if (loc >= txt.length()) break;
				
				from = loc;
			}
			
			if (txt.length() - from > maxLine.length())
			{
				maxLine = txt.substring(from);
			}
			
			return maxLine;
		}

		public void actionPerformed (ActionEvent e) 
		{
			if (e.getSource() == timer)
			{
				// The timer repeats every 2 seconds and commits only once 2 seconds have passed
				// since the last change.
				if (System.currentTimeMillis() - lastUpdate >= 2000)
				{
					timer.stop();
					timer = null;
					
					lastUpdate = System.currentTimeMillis();
					area.setBackground(Color.white);
					setBackground(Color.white);
					fireUpdateTextEvent();
				}
				
			}			
		}

		private void fireUpdateTextEvent()
		{
			if (actionListener == null) return;
			actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "UpdateRemark"));
		}		
		/**
		 * Deletions and attribute changes restart the delay; only an insert that adds a line
		 * commits at once.
		 */
		public void removeUpdate(DocumentEvent e) 
		{
			resetTimer();
			numLines = countCRS(area.getText());
		}

		public void insertUpdate(DocumentEvent e) 
		{
			resetTimer();
			
			int lines = countCRS(area.getText());
			
			// a new line commits the text straight away
			if (lines > numLines)
			{
				numLines = lines;
				if (timer != null)
				{
					timer.stop();
					timer = null;
				}
				lastUpdate = System.currentTimeMillis();
				area.setBackground(Color.white);
				setBackground(Color.white);
				fireUpdateTextEvent();
			}
			
		}
		
		public void changedUpdate(DocumentEvent e) 
		{
			resetTimer();
			numLines = countCRS(area.getText());
		}		
		
		/**
		 * Each change turns the bubble yellow and restarts a fresh 2-second timer, so a burst of
		 * typing commits once.
		 */
		private void resetTimer()
		{
			area.setBackground(Color.yellow);
			setBackground(Color.yellow);
			
			if (timer != null)
			{
				timer.stop();
				timer = null;
			}
			
			lastUpdate = System.currentTimeMillis();
			
			timer = new Timer(2000, this);
			timer.setRepeats(true);
			timer.start();
		}
		
		/**
		 * Counts newline characters; a trailing newline is counted before the loop stops.
		 */
		private int countCRS(String txt) 
		{
			int loc = 0;
			int from = 0;
			int count = 0;
			
			while ((loc = txt.indexOf("\n", from )) >= 0)
			{
				++count;
				++loc;
				if (loc >= txt.length()) break;
				
				from = loc;
			}
			
			return count;
		}
	}	

	/**
	 * Rebuilds the working-day blocks and the scroll range, relays out, and paints at once on the
	 * event thread or queues a repaint elsewhere.
	 */
	public void updateWorkingDay() {
		removeWorkingDayItems();
		calculateWorkingDay();
		addWorkingDayItems();
		doLayout();
		Dimension dim = getSize();
		
		invalidate();
		RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, dim.width, dim.height);	
		if (SwingUtilities.isEventDispatchThread()) 
		{
			paintImmediately(0, 0, getWidth(), getHeight());
		}
		else repaint();
	}
	
	private void calculateWorkingDay() 
	{
		if (dayDate != null)
		{
			// Calendar numbers Sunday as 1, so subtracting 1 and mapping 0 to 7 gives Monday 1
			// through Sunday 7; days 1 to 6 default to working days.
			int dayOfWeek = dayDate.get(Calendar.DAY_OF_WEEK) - 1;
			if (dayOfWeek < 1) dayOfWeek = 7;
			String key = "Diary.workingweek[" + dayOfWeek + "]";
			workingDay = NCaseUI.getBoolean(key + ".enabled", dayOfWeek < 7);
	
			String time;
			
			// Each value is read only when configured, so a missing key leaves the value from the
			// previous date in place.
			time = NCaseUI.getString(key + ".pretime");
			if (time != null)
			{
				try
				{
					preWorkMins = Integer.parseInt(time);
				}
				catch(Exception e) 
				{
					System.out.println("DiaryDayForEntity working day:Bad preTime = " + time + " for " + key);
				}
			}
	
			time = NCaseUI.getString(key + ".starttime");
			if (time != null)
			{
				try
				{
					// Hours come from the first two characters and minutes from index 3 on, so
					// "08:30" with 30 minutes of pre-time gives 480.
					minTopTimeSlot = Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3)) - preWorkMins;
					// A start pushed below midnight is clamped to 0 and the pre-time dropped.
					if (minTopTimeSlot < 0) 
					{
						minTopTimeSlot = 0;
						preWorkMins = 0;
					}					
				}
				catch(Exception e) 
				{
					System.out.println("DiaryDayForEntity working day:Bad startTime = " + time + " for " + key);
				}
			}

			// Check that the current day is contained within
			// the working day
			if (topTimeSlot < minTopTimeSlot)
			{
				topTimeSlot = minTopTimeSlot;
			}
			
			
			time = NCaseUI.getString(key + ".posttime");
			if (time != null)
			{
				try
				{
					postWorkMins = Integer.parseInt(time);
				}
				catch(Exception e) 
				{
					System.out.println("DiaryDayForEntity working day:Bad postTime = " + time + " for " + key);
				}
			}
			time = NCaseUI.getString(key + ".endtime");
			if (time != null)
			{
				try
				{
					// "18:00" with 30 minutes of post-time gives 1110; anything past midnight is
					// capped at 1440 and the post-time dropped.
					maxTopTimeSlot = Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3)) + postWorkMins;
					if (maxTopTimeSlot > 24 * 60) 
					{
						maxTopTimeSlot = 24 * 60;
						postWorkMins = 0;
					}					
				}
				catch(Exception e) 
				{
					System.out.println("DiaryDayForEntity working day:Bad endTime = " + time + " for " + key);
				}
			}
			if (topTimeSlot > maxTopTimeSlot) topTimeSlot = maxTopTimeSlot;
			// Reset visible day range
			if (scrollBar != null) 
			{
				// The extent is reset to 1 here; updateWorkingDay then calls doLayout to size the
				// thumb, but setPanelDate does not.
				scrollBar.setValues(topTimeSlot, 1, getMinTopTimeSlot(), getMaxTopTimeSlot());
				invalidate();
			}

		}
	}
	
	/**
	 * Stores preferred bounds and widens the pre- or post-time to reach them, then rebuilds;
	 * calculateWorkingDay may overwrite those times from configuration.
	 */
	public void setPreferredWorkingDay(int start, int end, int pretime, int posttime)
	{
			preferredMinTopTimeSlot = start;
			
			if (preferredMinTopTimeSlot >= 0) if (preferredMinTopTimeSlot < minTopTimeSlot)
			{
					preWorkMins = minTopTimeSlot - (preferredMinTopTimeSlot + pretime);
			}
			
			preferredPreTime  = pretime;
			
			preferredMaxTopTimeSlot = end;
			
			if (preferredMaxTopTimeSlot >= 0) if (preferredMaxTopTimeSlot > maxTopTimeSlot)
			{
					postWorkMins = preferredMaxTopTimeSlot - maxTopTimeSlot + posttime;
			}
			
			preferredPostTime  = posttime;
			
			updateWorkingDay();
	}
	
	private void addWorkingDayItems()
	{
		DiaryBgItem bg;
		if (workingDay)
		{
			// The morning block runs from midnight to the configured start; with a start of
			// "08:30" and 30 minutes of pre-time, minTopTimeSlot is 480 and the block covers
			// minutes 0 to 510.
			bg = new DiaryBgItem(true, "am", 0, minTopTimeSlot + preWorkMins, null);
			bg.setBackground(Color.gray);
			bg.addDragBoundsListener(this, this);
			putLayer(bg, WORKINGDAY_LAYER);
			bg.addMouseMotionListener(dmh);
			add(bg);
			// The evening block runs from the configured end, before post-time is added, to
			// midnight.
			int start  = maxTopTimeSlot - postWorkMins;
			bg = new DiaryBgItem(true, "pm", start, 24*60 - start, null);
			bg.setBackground(Color.gray);
			bg.addDragBoundsListener(this, this);
			putLayer(bg, WORKINGDAY_LAYER);
			bg.addMouseMotionListener(dmh);
			add(bg);
		}
		else
		{
			// A non-working day gets a single pink block covering all 1440 minutes.
			bg = new DiaryBgItem(true, "closed", 0, 24*60, null);
			bg.setBackground(new Color(255,200,200));
			bg.addDragBoundsListener(this, this);
			putLayer(bg, WORKINGDAY_LAYER);
			bg.addMouseMotionListener(dmh);
			add(bg);
		}		
	}
	
	/**
	 * Removes only blocking children, iterating backwards so removals do not shift unvisited
	 * indices.
	 */
	private void removeWorkingDayItems() 
	{
		int i, n = getComponentCount();
		Component comp;
		for (i=n-1; i>=0; i--)
		{
			comp = getComponent(i);
			if (comp instanceof DiaryBgItem && ((DiaryBgItem)comp).getBlocksDiary())
			{
				remove(comp);
			}
		}
	}
	
	/**
	 * Called during a drag with a panel point and the dragged height; a point outside the panel's
	 * width is ignored.
	 */
	public void scrollToView(Point parent, int height, Point screen) {
		if (parent.x <= 0 || parent.x >= getSize().width) return;
		
		int minsPastMidnight = getMinsPastMidnightAt(parent.y);

		// Near the top edge the pointer is moved 4 pixels down and the page scrolls up one minute;
		// near the bottom it moves 4 pixels up and the page scrolls down. A Robot failure only
		// skips the pointer move.
		if (minsPastMidnight < topTimeSlot && autoScrollToViewUp)
		{
				int dp = 4;
				
				try
				{
					Robot r = new Robot();
                                        				
					r.mouseMove(screen.x, screen.y + dp);
				}
				catch(Exception e) 
				{
				}
				
				scrollUp();
		}
		else if (autoScrollToViewDown && minsPastMidnight + ((int)(((double)(height)) / getPixelsPerMinute()))  > lastVisibleTime())
		{
				int dp = 4;
				
				try
				{
					Robot r = new Robot();
        				                           		
					r.mouseMove(screen.x, screen.y - dp);
				}
				catch(Exception e) 
				{
				}
				
				scrollDown();
		}
	}
	
	/**
	 * Minute at the bottom edge of the visible page.
	 */
	private int lastVisibleTime()
	{
		Dimension dim = getSize();
		return topTimeSlot + ((int)(((double)(dim.height - getTitleHeight()) / getPixelsPerMinute())));
	}
	
	/**
	 * Converts the point to this panel's coordinates; callers pass null text to clear the tooltip.
	 */
	private void setScheduleTipText(java.awt.Component subComp, int x, int y, String text) 
	{
		if (ttManager != null)
		{
			Point p = new Point(x,y);
			if (subComp != null) p = SwingUtilities.convertPoint(subComp, p, this);
			ttManager.showDiaryToolTip(this, p.x, p.y, text);
		}
	}
	
	public void setCursor(Cursor cur) 
	{
		super.setCursor(cur);
	}

	public void updateDayFont()
	{
		updateDayFont(true);
	}

	/**
	 * Reloads the title font and, on request, the time fonts and margin, then lays out again.
	 */
	public void updateDayFont(boolean reloadTimeFonts)
	{
		titleLabel.reloadFont();
		if (reloadTimeFonts)
		{
			reloadHourAndMinuteFont();
		}
		doLayout();
		repaint();
	}

	/**
	 * Falls back to bold Arial at 24 and 18 points and recomputes the margin with 24 pixels of
	 * padding.
	 */
	protected void reloadHourAndMinuteFont()
	{
		hourFont = NCaseUI.getFont("Diary.day.hourFont", new Font("Arial", Font.BOLD, 24));
		minuteFont = NCaseUI.getFont("Diary.day.minuteFont", new Font("Arial", Font.BOLD, 18));
		calcTimeMargin(24);
	}

	/**
	 * Every vertical offset depends on this, so the title must exist before any layout.
	 */
	public int getTitleHeight()
	{
		return titleLabel.getPreferredHeight();
	}

	/**
	 * Forwards the locale change to direct children that listen for it.
	 */
	public void updateUILocale()
	{
		int i;
		for (i=0; i<getComponentCount(); i++)
		{
			Component comp = getComponent(i);
			if (comp instanceof LocaleListener)
			{
				((LocaleListener)comp).updateUILocale();
			}
		}
	}

	public void setGroupingDisabled(boolean flag)
	{
		if (groupingDisabled != flag)
		{
			groupingDisabled = flag;
			repaint();
		}
	}

	/**
	 * Enables or disables the model and every direct child together with the panel.
	 */
	public void setEnabled(boolean flag)
	{
		super.setEnabled(flag);
		if (dayModel != null)
		{
			dayModel.setEnabled(flag);
		}
		int i;
		for (i=0; i<getComponentCount(); i++)
		{
			getComponent(i).setEnabled(flag);
		}
		repaint();
	}

	public void setAutoScrollToView(boolean up, boolean down)
	{
		autoScrollToViewUp = up;
		autoScrollToViewDown = down;
	}

	/**
	 * Drops references and stops the clock timer and the model; exceptions from either are
	 * ignored, and removeAll detaches every child.
	 */
	public void dispose()
	{
		dayListener = null;
		hourFont = null;
		minuteFont = null;
		titleLabel = null;
		yesterdayButton = null;
		tomorrowButton = null;
		scrollBar = null;
		selectPanel = null;
		dmh = null;
		actionHandler = null;
		diarymh = null;
		dayDate = null;
		try
		{
			theTime.dispose();
		}
		catch(Exception e)
		{
		}
		theTime = null;
		try
		{
			dayModel.dispose();
		}
		catch(Exception e)
		{
		}
		dayModel = null;
		editor = null;
		pmh = null;
		ttManager = null;
		theEntity = null;
		schedModel = null;
		removeAll();
	}

	/**
	 * A thin line at the current time with a small clock face at its left end; a half-second timer
	 * keeps it current.
	 */
	private static class TimeLine
		 extends JComponent
		 implements ActionListener
	{
			private Image clock;
			private boolean showClock;
			private Timer ticker;
			private int lastMin;
			private Color transWhite;
			private Color transBlue;
			private final DiaryDayForEntity diary;


			public TimeLine(DiaryDayForEntity diary0)
			{
					diary = diary0;
        		        	
					transWhite = new Color(255,255,255, 128);
					transBlue  = new Color( 60,60,255, 255);
					clock = (new Thumbnail(NCaseUI.getIcon("dicom/TM.gif"))).getImage();
					
					// The ticker runs from construction until dispose, whether or not the line is
					// visible.
					ticker = new Timer(500, this);
					Calendar cal = Calendar.getInstance();
				        lastMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
					
					ticker.setRepeats(true);
					ticker.start();
			}

			public void setShowClock(boolean flag)
			{
					showClock = flag;
			}
                	
			/**
			 * When the minute changes the diary repositions the line; otherwise only the clock
			 * face is redrawn in place so the second hand moves.
			 */
			public void actionPerformed(ActionEvent e)
			{
					if (isVisible() && isShowing())
					{
							Calendar cal = Calendar.getInstance();
							int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
							
							if (minute != lastMin)
							{
									lastMin = minute;
									diary.updateClockLine();
							}
							else if (showClock)
							{
									Graphics g = getGraphics();
                                           		     		if (g == null) return;
									updateClock(g);
									g.dispose();
							}
					}
			}

			/**
			 * Sets a zero-padded "HH:MM" tooltip from the given time.
			 */
			public void setTimeTip(Calendar time)
			{
				String timeStr = "";
				int hour = time.get(Calendar.HOUR_OF_DAY);
				
				if (hour < 10)
				{
					timeStr += "0";
					timeStr +=  hour + ":";
				}
				else
				{
					timeStr += hour + ":";
				}

				int min = time.get(Calendar.MINUTE);
				
				if (min < 10)
				{
					timeStr += "0";
					timeStr +=  min;
				}
				else
				{
					timeStr += min;
				}
	
				setToolTipText(timeStr);
			}
			
			/**
			 * Only the height of 20 is used, since updateClockLine sets the width explicitly.
			 */
			public Dimension getPreferredSize() 
			{
					return new Dimension(-1, 20);
			}
                	
			public void paint(Graphics g)
			{
					if (!isVisible()) return;
					
					Dimension dim = getSize();
					Graphics2D g2 = (Graphics2D)g;
					
					// line thickness follows the diary scale
					int ht = (int)diary.pixelsPerMinute;
					if (ht < 1) ht = 1;
					
					Paint pt = new GradientPaint(0,0, transWhite, 0,dim.height, transBlue, true);
					
					g2.setPaint(pt);
					// The bar is centred vertically in the 20-pixel strip.
					g.fillRect(0, dim.height/2 - (ht/2), dim.width, ht);
					
					if (showClock)
					{
						updateClock(g);
					}
			}

			private void updateClock(Graphics g)
			{
					// The face is drawn 20 pixels square at the origin with its centre at (10,10).
					g.drawImage(clock, 0, 0, 20, 20, null);
					
					g.setColor(Color.red);
					Point tm = new Point(10, 10);
					g.fillOval(tm.x - 2, tm.y - 2, 4,4);

				Calendar cal = Calendar.getInstance();
				
				g.setColor(Color.black);
					
				double multiplier = (cal.get(Calendar.HOUR) / 12D);
				
				// A fraction of a turn becomes radians, with sin for x and minus cos for y so 0
				// points up. The hour hand follows Calendar.HOUR alone, so at 3:45 it points
				// straight at 3.
				double radians = (multiplier * (360D)) * (Math.PI / 180);
				int x = tm.x + (int)(5 * Math.sin(radians));
                	    		        		    
				int y = tm.y - (int)(5 * Math.cos(radians));
				
				g.drawLine(tm.x, tm.y,x,y);
				
				// At minute 15 the angle is half of pi, so the 8-pixel minute hand ends at
				// (18,10), pointing right.
				double multiplier2 = ((cal.get(Calendar.MINUTE)) / 60D);
				
				double radians2 = (multiplier2 * (360D)) * (Math.PI / 180);

				int x2 = tm.x + (int)(8 * Math.sin(radians2));
					    		        		    
				int y2 = tm.y - (int)(8 * Math.cos(radians2));
					
				g.drawLine(tm.x, tm.y,x2,y2);
				
				g.setColor(Color.red);
				double multiplier3 = ((cal.get(Calendar.SECOND)) / 60D);
				
				double radians3 = (multiplier3 * (360D)) * (Math.PI / 180);

				int x3 = tm.x + (int)(8 * Math.sin(radians3));
					    		        		    
				int y3 = tm.y - (int)(8 * Math.cos(radians3));
					
				g.drawLine(tm.x, tm.y,x3,y3);

			}
			
			/**
			 * Stops the ticker and drops the clock image; any exception from stopping is ignored.
			 */
			public void dispose()
			{
					try
					{
							ticker.stop();
					}
					catch(Exception e) 
					{
					}
					ticker = null;
					clock = null;
			}
	}
	
}
