/*
 * Shows one day of a diary for a single entity as a vertical timeline. Each minute takes
 * pixelsPerMinute pixels below the title, starting from the minute in topTimeSlot. Schedule items
 * live in a DiaryDayModel and are painted straight from its renderers. Day labels, remarks,
 * background items and working-day bars are child components that layoutDiaryBackground
 * repositions from their start minutes. The wheel, the scrollbar and scrollUp/scrollDown all move
 * topTimeSlot inside the working-day range and tell the DayListener. Mouse events go to a
 * temporary editor copy of a pressed schedule item if one exists, otherwise to the rubber-band
 * handler and the outer handlers.
 */
package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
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
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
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

/**
 * Registers itself as the mouse and motion listener of its own surface, of its title and of every
 * label, remark, background item and working-day bar it creates. One set of handlers below
 * therefore routes all of them. It also follows its own scrollbar and locale changes.
 */
public class DiaryDayForEntity extends DiaryPanelTemplate
implements ScrollWheelListener, MouseListener, MouseMotionListener, AdjustmentListener, LocaleListener {

	// The following layers are roughly zOrders.
	private static final int SELECTION_LAYER = 5;
	/**
	 * Each value is handed to putLayer for one kind of child: selection band 5, working-day bars
	 * 8, background items 10, remarks 15, day labels 20, the editor 30, and title and scrollbar
	 * 999.
	 */
	private static final int LABEL_LAYER = 20;
	private static final int BACKGROUND_LAYER = 10;
	private static final int WORKINGDAY_LAYER = 8;
	private static final int REMARK_LAYER = 15;
	private static final int SCHEDULE_LAYER = 30;
	private static final int TIP_LAYER = 99;
	private static final int TOOL_LAYER = 999;

	/**
	 * The scale behind every minute-to-pixel conversion: at 4.0 an hour takes 240 pixels. Change
	 * it through setPixelsPerMinute so the layout and the scrollbar extent follow.
	 */
	double pixelsPerMinute = 4.0;
	private boolean timeVisible = true;
	/**
	 * Width in pixels of the time column on the left. calcTimeMargin recomputes it, and
	 * getDiaryLeftMargin returns it only while timeVisible is true.
	 */
	private int timeMargin = 60;
	private boolean workingDay = true;
	/**
	 * Default working hours in minutes past midnight: 8*60 = 480 is 08:00 and 21*60 = 1260 is
	 * 21:00. calculateWorkingDay replaces the derived range from settings.
	 */
	private int workStartsMinsPastMid = 8 * 60;
	private int workEndsMinsPastMid = 21 * 60;

	// How much time (in mins) is shown before the work begins and after it ends.
	private int preWorkMins = 0;
	private int postWorkMins = 0;

	/**
	 * The scrollable range for topTimeSlot, initially 480..1260. calculateWorkingDay recomputes it
	 * as start minus preWorkMins and end plus postWorkMins, clamped to 0..1440.
	 */
	private int minTopTimeSlot = workStartsMinsPastMid - preWorkMins;
	private int maxTopTimeSlot = workEndsMinsPastMid + postWorkMins;
	/**
	 * -1 means unset. getMinTopTimeSlot and getMaxTopTimeSlot use these only when they widen the
	 * working-day range.
	 */
	private int preferredMinTopTimeSlot = -1;
	private int preferredMaxTopTimeSlot = -1;
	private int preferredPreTime = -1;
	private int preferredPostTime = -1;
	/**
	 * UID of the item whose tooltip was shown last, so moving within the same item does not show
	 * the tip again.
	 */
	private String lastToolTipUID;

	// Here are vars for the day labels, which are drawn on right hand edge of screen.
	private int dayLabelWidth = 20;
	// Colours are reused in turn when there are more labels than colours.
	private Color[] dayLabelColor = {Color.orange, Color.green, Color.pink, Color.blue};

	private int scrollBarWidth = 20;
	
	private boolean scrollbarEnabled = true;
	
	// This is for drawing a shaded area on right page, and other on left (if 2up in diary).
	private boolean rple = false, lpre = false;
	
	/**
	 * Only one listener is kept; addDayListener replaces it. It hears topTimeSlot changes from the
	 * wheel, the scrollbar, scrollUp and scrollDown, but not from setTopTimeSlot.
	 */
	private DayListener dayListener;

	private static final Color BRICK_COLOR = new Color(230, 238, 255);

	public static final Font DEFAULT_FONT = new Font("Arial", Font.BOLD, 11);
	private Font hourFont, minuteFont;
	/**
	 * Minute past midnight shown at the top of the page area, just under the title. Writing it
	 * directly skips the scrollbar and layout updates that setTopTimeSlot performs.
	 */
	public int topTimeSlot = workStartsMinsPastMid;
	private int selectedSchedule = -1;
	private ArrayList timeLine = null;
	private ArrayList scheduleList = null;
	private ArrayList scheduleIndex = null;
	private DayTitle titleLabel;

	private JButton yesterdayButton;
	private JButton tomorrowButton;
	private JScrollBar scrollBar;
	// Rubber band selection.
	private SelectingPanel selectPanel;
	/**
	 * Internal handler for the rubber-band selection and the tooltips. The outer mouse methods
	 * call it only for events whose source is this panel, while working-day bars send it their
	 * motion events directly.
	 */
	private DayMouseHandler dmh;
	/**
	 * Handed to the selection panel in setActionHandler. Labels, remarks and background items
	 * created afterwards also receive it.
	 */
	private ActionListener actionHandler;
	/**
	 * Outer handler that sees every mouse event the editor does not take, whatever its source.
	 */
	private MouseHandler diarymh;
	/**
	 * Null until setPanelDate. getBgItemProps, fixSelection and calculateWorkingDay read it, so a
	 * date must be set before items are created or read back.
	 */
	private Calendar dayDate = null;
	private DiaryDayModel dayModel;
	/**
	 * The one selected schedule item, held as a separate DiaryItem child copied from the model's
	 * renderer. A new mouse press, loadSchedule, updateEvent or removeAllBgItems drops it.
	 */
	private DiaryItem editor = null;
	/**
	 * Filled from the editor's "Study UID" by removeAllBgItems, cleared by a press on empty space,
	 * and compared against incoming items in loadSchedule.
	 */
	private String wasSelectedUID = null; // to be selected after a relayout.
	/**
	 * Panel mouse handler set by addHandler. It only receives events whose source is this panel
	 * and only while no editor is active.
	 */
	private MouseHandler pmh = null;
	private DiaryToolTipManager ttManager = null;
	private EntityInfo theEntity;

	/**
	 * Shows both the time column and the scrollbar.
	 */
	public DiaryDayForEntity() {
		this(true, true);
	}

	/**
	 * The order matters here: the title must exist before anything calls getTitleHeight, which
	 * both the button sizes and UpDownButton do. The model receives a DiaryItem as its renderer
	 * for schedule items.
	 */
	public DiaryDayForEntity(boolean tVisible, boolean sbEnabled) {

		dayModel = new DiaryDayModel();
		dayModel.setDiaryItemRenderer(new DiaryItem());
		this.addMouseListener(this);
		this.addMouseMotionListener(this);

		timeVisible = tVisible;
		scrollbarEnabled = sbEnabled;
		dmh = new DayMouseHandler();

		// The title sits on the top layer and forwards its mouse events here, so isTitleEvent can
		// drive the roll-over state.
		titleLabel = new DayTitle();
		this.putLayer(titleLabel, TOOL_LAYER);
		this.add(titleLabel);
		titleLabel.addMouseListener(this);
		titleLabel.addMouseMotionListener(this);

		// Buttons to move to the previous and the next day.
		Dimension bDimension = new Dimension(this.getTitleHeight()-5, this.getTitleHeight()-5);
		Thumbnail foo = new Thumbnail(NCaseUI.getIcon("back.gif"));
		foo.setPreferredSize(bDimension);
		// UpDownButton starts hidden; setYesterdayEnabled and setTomorrowEnabled make the buttons
		// visible and wire their listeners.
		yesterdayButton = new UpDownButton(this, "back", "yesterday");
		this.add(yesterdayButton);
		tomorrowButton = new UpDownButton(this, "forward", "tomorrow");
		this.add(tomorrowButton);

		if (scrollbarEnabled) {
			// An extent of 1 is only a starting value; doLayout sets the extent to the number of
			// visible minutes.
			scrollBar = new JScrollBar(JScrollBar.VERTICAL, topTimeSlot, 1, getMinTopTimeSlot(), getMaxTopTimeSlot());
			scrollBar.setBorder(BorderFactory.createLineBorder(Color.gray));
			this.putLayer(scrollBar, TOOL_LAYER);
			scrollBar.addAdjustmentListener(this);
			add(scrollBar);
		}
		// Hidden until a left-button drag over the page draws the band.
		selectPanel = new SelectingPanel(this);
		selectPanel.setVisible(false);
		this.putLayer(selectPanel, SELECTION_LAYER);
		add(selectPanel);

		// Now for the Java version specifics.
		// The wheel adaptor is loaded by name, so older JVMs still run without it.
		if (NCaseUI.jvmIsAtLeast(1.4)) {
			// Failure to load or attach the adaptor is ignored, so the day still works without
			// wheel scrolling.
			try {
				((ScrollWheelAdaptor) Class.forName("ncase.swing.ScrollWheelAdaptor").newInstance()).addListener(this);
			} catch (Exception e) {}
		} else {
			System.out.println("Warning: MouseWheel is only supported from Java 1.4");
		}

		// Loading the fonts also sets timeMargin through calcTimeMargin(24), so it must run before
		// the first layout.
		reloadHourAndMinuteFont();
		this.setBackground(Color.white);
	}
	
	/**
	 * Creates the scrollbar on demand or removes it. getDiaryRightMargin changes with it, so
	 * doLayout and repaint run afterwards to move the page edge.
	 */
	public void setPageEnds(boolean tVisible, boolean sbEnabled) {
		timeVisible = tVisible;
		scrollbarEnabled = sbEnabled;
		if (scrollbarEnabled) {
			if (scrollBar == null) {
				scrollBar = new JScrollBar(JScrollBar.VERTICAL, topTimeSlot, 1, getMinTopTimeSlot(), getMaxTopTimeSlot());
				scrollBar.setBorder(BorderFactory.createLineBorder(Color.gray));
				this.putLayer(scrollBar, TOOL_LAYER);
				scrollBar.addAdjustmentListener(this);
				add(scrollBar);
			}
		} else {
			if (scrollBar != null) {
				remove(scrollBar);
				scrollBar = null;
			}
		}
		
		doLayout();
		repaint();
	}

  /**
   * theEntity must not be null. The title shows the description, or aets when the description is
   * null or blank.
   */
  public void setEntityInfo(EntityInfo theEntity) {
    this.theEntity = theEntity;
    String desc = theEntity.description;

    if (desc == null || desc.trim().length() < 1) {
      desc = theEntity.aets;
    }
    setEntityDescription(desc);
  }
  
  public EntityInfo getEntityInfo() {
    return theEntity;
  }
  
  /**
   * Makes paint darken the right edge of the page and passes the same flag to the title.
   */
  public void setLeftPageRightEdge(boolean e) {
  	lpre = e;
  	titleLabel.setLeftPageRightEdge(e);
  }
  
  /**
   * Makes paint darken the left edge of the page and passes the same flag to the title.
   */
  public void setRightPageLeftEdge(boolean e) {
  	rple = e;
  	titleLabel.setRightPageLeftEdge(e);
  }
  
  /**
   * Recomputes the time column width with 16 extra pixels, against 24 in reloadHourAndMinuteFont,
   * then relays out so the page edge moves with it.
   */
  public void setTimeFonts(Font hf, Font mf) {
    hourFont = hf;
    minuteFont = mf;
    calcTimeMargin(16);
    doLayout();
  }
  
  /**
   * The diary has a non-modal popup to act as tooltips for its entries
   */
  public void setDiaryToolTipManager(DiaryToolTipManager mgr) {
	  ttManager = mgr;
  }
  
    /**
     * Visibility only takes effect at the next doLayout. Each call with a non-null listener adds
     * it, and listeners added earlier stay registered.
     */
    public void setYesterdayEnabled(boolean enabled,
			ActionListener listener) {
    	yesterdayButton.setVisible(enabled);
    	if (listener != null) {
    		yesterdayButton.addActionListener(listener);
    	}
    }
    public void setTomorrowEnabled(boolean enabled,
			ActionListener listener) {
    	tomorrowButton.setVisible(enabled);
    	if (listener != null) {
    		tomorrowButton.addActionListener(listener);
    	}
    }

  /**
   * The margin holds an hour label, a minute label, 8 pixels of buffer after each and the extra
   * amount. For example, "23" at 26 px and "58" at 20 px with extra 24 give 8+26 + 8+20 + 24 = 86
   * pixels.
   */
  public void calcTimeMargin(int extra) {
    // Allow for the space for the 0s of 23:58 to fit in the margin.
    int bufferPixels = 3 + 5;
    // Both fonts must be set before this runs; getFontMetrics is given them directly.
    FontMetrics fm = getFontMetrics(hourFont);
    int tm = bufferPixels + fm.stringWidth("23");
    fm = getFontMetrics(minuteFont);
    tm += bufferPixels + fm.stringWidth("58");
    tm += extra;
    timeMargin = tm;
  }
  
  /**
   * Only the selection panel is wired here at once. Labels, remarks and background items read the
   * field when they are created.
   */
  public void setActionHandler(ActionListener handler) {
  	this.actionHandler = handler;
  	selectPanel.addActionListener(actionHandler);
  }
  public void setDiaryMouseHandler(MouseHandler handler) {
  	this.diarymh = handler;
  }
  public MouseHandler getDiaryMouseHandler() {
  	return diarymh;
  }

  // Need to know the position between which the user selected.
  private void drawDaySelectingPanel(int startY, int endY) {

    Dimension size = this.getSize();
    int xloc = getDiaryLeftMargin();
    int yloc = startY < endY ? startY : endY;
    int width = size.width-(getDiaryLeftMargin() + getDiaryRightMargin());
    int height = Math.abs(endY - startY);
    
    selectPanel.setBounds(xloc, yloc, width, height);

    if (selectPanel.isVisible() == false) {
      selectPanel.setVisible(true);
    }
    this.repaint();
  }

  /**
   * Adds one schedule item to the data model.
   */
  private void addSchedule(MouseHandler mh, int schID, int start, int end, String[] values,
      String[] keys, int[] displays) {

    Hdr scheduleDetails = new Hdr();
    scheduleDetails.put("keys", keys);
    scheduleDetails.put("values", values);
    scheduleDetails.put("display", displays);
    scheduleDetails.put("mouse", mh);
    Object scheduleKey = new Integer(schID);
    dayModel.addItem(scheduleKey, scheduleDetails, start, (end-start));
  }

  private void setPanel() {
  }

  /**
   * Paints the time grid, the children and then the schedule items of the day.
   */
  public void paint(Graphics g) {
	  
    Dimension size = this.getSize();

    Color backgroundColour = this.getBackground();

    // Clear the background
    g.setColor(backgroundColour);
    g.fillRect(0, 0, size.width, size.height);
    // Do the background, starting from the top.
    g.setColor(BRICK_COLOR);
    // The light brick colour fills everything right of the time column; the time column keeps the
    // plain background.
    g.fillRect(getDiaryLeftMargin(), 0, size.width - getDiaryLeftMargin(), size.height);

    // The gridlines.
    // Set left boundary.
    g.setColor(Color.gray);
    g.drawLine(getDiaryLeftMargin(), 0, getDiaryLeftMargin(), size.height);

    // How many pixels do we jump to get from one minute to the next?
    int pixelJump = 1;
    if (this.getPixelsPerMinute() > 1) {
      pixelJump = (int) this.getPixelsPerMinute();
    }
    // Converts each row back to a minute. With title height 30, y 70, 4 pixels per minute and top
    // 480, the row is 40/4+480 = 490 (08:10). That is a multiple of 5, so the light five-minute
    // line is drawn.
    for (int y = getTitleHeight(); y < size.height; y = y + pixelJump) {
      // Calculate current minute.
      int mins = (int) ( (y - getTitleHeight()) / this.getPixelsPerMinute() + topTimeSlot);
      // Below 1 pixel a minute a row spans several minutes, so it takes the hour or half-hour in it.
      if (this.getPixelsPerMinute() < 1) {
        // Below 1 pixel per minute a row covers several minutes, from mins up to but not including
        // next. At 0.5, mins 479 gives next 481, and the hour 480 falls inside, so the row is
        // drawn as the 08:00 line.
        int next = (int) ( (y + 1 - getTitleHeight()) / this.getPixelsPerMinute() + topTimeSlot);
        int hourMins = (mins + 59) / 60 * 60;
        int halfMins = (mins + 29) / 30 * 30;
        if (hourMins < next) mins = hourMins;
        else if (halfMins < next) mins = halfMins;
      }
      // Hour and half-hour lines cross the full width including the time column. Quarter lines
      // need more than 1 pixel per minute and five-minute lines more than 2, and both start at the
      // left margin.
      if ( ( (mins % 60) == 0)) {
        g.setColor(Color.gray);
        g.drawLine(0, y, size.width, y);
        if (timeVisible) {
          g.setColor(Color.black);
          g.setFont(hourFont);
          int hour = (mins/60);
		String leadingZero = "";
		// Pads single-digit hours, so 8 prints as "08:00".
		if (hour < 10) {
			leadingZero = "0";
		}
          // The hour text sits one font height below its line, while the half-hour text uses a
          // fixed 15-pixel offset and is only shown above 1 pixel per minute.
          int textOrigin = y + getFontMetrics(hourFont).getHeight();
          g.drawString(leadingZero+hour+":00", 5, textOrigin);
        }
      }
      else if ( (mins % 30) == 0) {
        g.setColor(Color.lightGray);
        g.drawLine(0, y, size.width, y);
        if (timeVisible && (this.getPixelsPerMinute() > 1)) {
          g.setColor(Color.gray);
          g.setFont(minuteFont);
          int hour = (mins/60);
		String leadingZero = "";
		if (hour < 10) {
			leadingZero = "0";
		}
          int textOrigin = y + 15;
          g.drawString(leadingZero+hour+":30", 5, textOrigin);
        }
      }
      else if ( (mins % 15) == 0) {
        if (this.getPixelsPerMinute() > 1) {
          g.setColor(Color.lightGray);
          g.drawLine(getDiaryLeftMargin(), y, size.width, y);
        }
      }
      else if ( (mins % 5) == 0) {
        if (this.getPixelsPerMinute() > 2) {
          g.setColor(Color.lightGray);
          g.drawLine(getDiaryLeftMargin(), y, size.width, y);
        }
      }
    }
    
    // Child components are painted before the schedule items, so the model's items are drawn over
    // labels, remarks and background items.
    this.paintChildren(g);

    if (lpre || rple) {
        Graphics2D g2d = (Graphics2D)g;
        
        // The amount of page we let the shading spread over.
        int shadeWidth = 15;
        
        // Define two shades of the background.
        double s = 0.65;
        // The dark end is 65% of each background channel with alpha 92, and the light end is the
        // background fully transparent. A white background gives (165,165,165,92) fading to clear.
        Color col1 = new Color((int)(backgroundColour.getRed()*s), (int)(backgroundColour.getGreen()*s), (int)(backgroundColour.getBlue()*s), 92);
        Color col2 = new Color(backgroundColour.getRed(), backgroundColour.getGreen(), backgroundColour.getBlue(), 0);
                
        int startShading = this.getTitleHeight();
        int w = (int)size.getWidth();
        int h = (int)size.getHeight();
        
        // On a left page the shadow runs from clear 15 pixels in to dark at the right edge. The
        // right-page branch mirrors it on the left edge; both start below the title.
        if (lpre) {
            // The page bit with the shadow.
            g2d.setPaint(new GradientPaint(w-shadeWidth, 0, col2, w-1, 0, col1, false));
            g.fillRect(w-shadeWidth, startShading, shadeWidth, h-startShading);
        }
        
        if (rple) {
            // The page bit with the shadow.
            g2d.setPaint(new GradientPaint(0,0,col1, shadeWidth-1, 0, col2, false));
            g.fillRect(0, startShading, shadeWidth, h-startShading);
        }
        
    }
    
    // Having painted background (including time, day title) then paint the events.
    int numItems = dayModel.getSize();
  		// pageRect is the visible page between the margins and clips each item. panelRect starts
  		// at the left margin but takes its width as size minus the right margin only, and is the
  		// frame the model lays items out in.
  		Rectangle pageRect = new Rectangle(getDiaryLeftMargin(), getTitleHeight(), size.width-(getDiaryLeftMargin()+getDiaryRightMargin()),
			  size.height-getTitleHeight());
	Rectangle panelRect = new Rectangle(getDiaryLeftMargin(), getTitleHeight(), size.width-getDiaryRightMargin(),
			  size.height-getTitleHeight());
	for (int i = 0; i < numItems; i++) {
		// The model returns a renderer sized and placed for item i at the current scroll and
		// scale. Only its overlap with the page is painted, through a graphics of that size.
		Component child = (Component)dayModel.getItemRenderer(i, panelRect, topTimeSlot, getPixelsPerMinute());
		Rectangle intersectRect = pageRect.intersection(child.getBounds());
		if (intersectRect != null && intersectRect.width > 0 && intersectRect.height > 0) {
			// Can't create a graphics with a negative height or width.
			Graphics cg = g.create(intersectRect.x, intersectRect.y, intersectRect.width, intersectRect.height);
			child.paint(cg);
			cg.dispose();
		}
	}
	// Paint the editor on top of the items.
	if (editor != null && editor.isVisible()) {
		Rectangle intersectRect = pageRect.intersection(editor.getBounds());
		if (intersectRect != null) {
			Graphics cg = g.create(intersectRect.x, intersectRect.y, intersectRect.width, intersectRect.height);
			editor.paint(cg);
			cg.dispose();
		}
	}
  }
  
  /* Mouse handler. */
  public void mouseWheelMoved(MouseWheelEvent evt) {
  	NCaseUI.notDead = true;
    Dimension size = this.getSize();
    int rotate = evt.getWheelRotation();
    int height = size.height;    // The screen height

    topTimeSlot = topTimeSlot + (rotate*5);
    if (topTimeSlot < getMinTopTimeSlot()) {
		topTimeSlot = getMinTopTimeSlot();
    }
    else if (topTimeSlot + (int) ( (height-getTitleHeight()) / this.getPixelsPerMinute()) > getMaxTopTimeSlot()) {
		int newtop = getMaxTopTimeSlot() - (int) (
				(height - getTitleHeight()) / this.getPixelsPerMinute());
		topTimeSlot = newtop;
    }
    // The scrollbar is updated before the listener is told. Its adjustment event then reaches
    // scrollPanel, which returns at once because the value already matches.
    if (scrollBar != null) {
    	scrollBar.setValue (topTimeSlot);
    }
    
    layoutDiaryBackground();

    this.repaint();
    if (dayListener != null) {
    	dayListener.setDayStartMins(this, topTimeSlot);
    }
    this.repaint();
  }
  
  /**
   * Replaces any earlier handler; only one is kept.
   */
  public void addHandler(MouseHandler mh) {
	  pmh = mh;
  }
  
  public MouseHandler getMouseHandler() {
	  return pmh;
  }
  /** If the user drags the scroll bar. */
  public void adjustmentValueChanged(AdjustmentEvent evt) {
    int value = evt.getValue();
    scrollPanel(value);
  }
  
  public void setTitleDateFormat(String format) {
      titleLabel.setDateFormat(format);
  }
  
  /**
   * Lays out the day buttons, the title and the scrollbar, keeping the bottom of the
   * day within the last time slot, then the background items.
   */
  public void doLayout() {
    Dimension size = this.getSize();
    int labelWidth = size.width;
    int labelXStart = 0;
    
    if (yesterdayButton.isVisible()) {
      yesterdayButton.setBounds(0, 0, getTitleHeight(), getTitleHeight());
      labelWidth = labelWidth - getTitleHeight();
      labelXStart += getTitleHeight();
    }
    if (tomorrowButton.isVisible()) {
      tomorrowButton.setBounds(size.width - getTitleHeight(), 0, getTitleHeight(), getTitleHeight());
      labelWidth = labelWidth - getTitleHeight();
    }

    titleLabel.setLeftMargin(getDiaryLeftMargin());
    titleLabel.setBounds(labelXStart, 0, labelWidth, this.getTitleHeight());

    
    // Keeps the last visible minute within the maximum. With 150 visible minutes and maximum 1260,
    // a top of 1200 becomes 1110.
    if (topTimeSlot + (size.height-getTitleHeight()) / this.getPixelsPerMinute() > getMaxTopTimeSlot()) {
			int newtop = getMaxTopTimeSlot() - (int) (
					(size.height - getTitleHeight()) / this.getPixelsPerMinute());
			topTimeSlot = newtop;
	    }
    // The scrollbar.
    if (scrollBar != null) {
    	scrollBar.setBounds(size.width - scrollBarWidth, getTitleHeight(), scrollBarWidth, size.height-getTitleHeight());
    	// The extent equals the visible minutes, so the thumb size shows how much of the range is
    	// on screen.
    	scrollBar.setValues(topTimeSlot, (int) ( (size.height-getTitleHeight()) / this.getPixelsPerMinute()), getMinTopTimeSlot(), getMaxTopTimeSlot());
    }
    
    layoutDiaryBackground();

  }
  
  /**
   * Recomputes y and height of every time-placed child from its start minute and duration, so
   * scrolling and zooming move them. Labels, remarks and background items are pinned to the left
   * margin, while DiaryItem children keep their own x and width.
   */
  private void layoutDiaryBackground() {
    int n = this.getComponentCount();
    Dimension size = this.getSize();
    for (int i = 0; i < n; i++) {
      Component c = this.getComponent(i);
      if (c instanceof DiaryBgItem) {
        DiaryBgItem scheduleBar = (DiaryBgItem) c;
        int y = getYFor(scheduleBar.getStartMins());
        c.setBounds(getDiaryLeftMargin(), y, size.width-(getDiaryLeftMargin()+getDiaryRightMargin()),
            (int) (scheduleBar.getDurationMins() * this.getPixelsPerMinute()));
      } else if (c instanceof DiaryRemark) {
		  DiaryRemark dr = (DiaryRemark)c;
		  Dimension pref = dr.getPreferredSize();
		  int y = getYFor(dr.getStartMins());
		  int width = pref.width;
		  // A remark wider than the page is cut to the page width; narrower remarks keep their
		  // preferred width.
		  if (getDiaryLeftMargin()+width > size.width - getDiaryRightMargin()) {
			  // Clip the width to the day.
			  width = size.width-(getDiaryLeftMargin()+getDiaryRightMargin());
		  }
		  c.setBounds(getDiaryLeftMargin(), y,
					  width,
					  (int)(dr.getDurationMins()*this.getPixelsPerMinute()));
		  c.doLayout();
		  
      }
      else if (c instanceof DayLabel) {
        // Lay out on the right.
        DayLabel label = (DayLabel) c;
        // Index 1 is the rightmost column. With width 400, column width 20 and a visible scrollbar
        // of 20, label 2 sits at 400-40-20 = 340.
        int order = label.getIndex();
        int margin = 0;         // Room for the scrollbar.
        if ((scrollBar != null) && (scrollBar.isVisible() == true)) {
          margin = scrollBarWidth;
        }
        label.setBounds(size.width-(order*dayLabelWidth)-margin, getTitleHeight(), dayLabelWidth, size.height-getTitleHeight());
      }
      else if (c instanceof DiaryItem) {
        // Change size of view.
        DiaryItem p = (DiaryItem) c;
        Rectangle oldBounds = c.getBounds();
        int newY = getYFor(p.getStartTime());
        c.setBounds(oldBounds.x, newY, oldBounds.width, (int) (p.getDuration() * this.getPixelsPerMinute()));
      }
    }
  }
  
  /**
   * True only when the source is this panel itself and the point lies strictly inside the page:
   * right of the time column, left of the right margin and below the title.
   */
  public boolean isPanelAction(Object source, int x, int y) {

    if (this == source) {
      Dimension size = this.getSize();
      if ( ( (x > getDiaryLeftMargin()) && (x < (size.width-getDiaryRightMargin())))
           && ( (y > getTitleHeight()) && (y < size.height))) {
        return true;
      }
    }

    return false;
  }
  /**
   * The parent check limits this to DiaryItem components placed directly in this day.
   */
  public boolean isSchedulePanelAction(Object action) {
    if ( (action instanceof DiaryItem)  && (((Component)action).getParent() == this)) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Changeable means the item itself reports isChangable and it belongs to this day.
   */
  public boolean isSchedulePanelChangable(Object action) {
		if ( action instanceof DiaryItem) {
			return ( (DiaryItem)action).isChangable() && (
          (((Component)action).getParent() == this));
		}
		else {
			return false;
		}
	}
	
	public boolean isSchedulePanelUnlockable(Object action) {
		// You can only unlock a schedule entry, not an event .
		if ( action instanceof DiaryItem) {
			return ( (DiaryItem)action).isUnlockable() && (
          (((Component)action).getParent() == this));
		}
		else {
			return false;		
		}
	}

	/**
	 * True for an Extender handle whose parent is a DiaryItem placed in this day.
	 * isScheduleLimitStartAction then uses isTopExtender to tell the start handle from the end
	 * one.
	 */
	public boolean isScheduleLimitsAction(Object obj) {
		
		// Check to see if you are changing the size/start/end of a schedule item.
		if (obj instanceof Extender) {
			Component parent = ( (Extender)obj).getParent();
			return parent instanceof DiaryItem && parent.getParent() == this;
		}
		else {
			return false;
		}
	}
	
	public boolean isScheduleLimitStartAction(Object obj) {
		
		if (isScheduleLimitsAction(obj)) {
			// Will tell us whether you are changing the top or bottom bounds.
			return ( (Extender)obj).isTopExtender();
		}
		else {
			return false;
		}
	}
  /**
   * Just if these are for background items and remarks.
   */
  public boolean isBgItemLimitsAction(Object obj) {
    if (obj instanceof Extender) {
      Component parent = ( (Extender)obj).getParent();
      return ( (parent instanceof DiaryRemark) || (parent instanceof DiaryBgItem)) && parent.getParent() == this;
    }
    else return false;
  }

  public boolean isBgItemLimitStartAction(Object obj) {

    if (isBgItemLimitsAction(obj)) {
      return ( (Extender)obj).isTopExtender();
    }
    else {
      return false;
    }
  }

  /**
   * Also true for blocking working-day bars; getEditable, getMovable and getDeletable below
   * exclude those.
   */
  public boolean isBgItemAction(Object obj) {
    return ((obj instanceof DiaryRemark) || (obj instanceof DayLabel) || (obj instanceof DiaryBgItem))
    && ((Component)obj).getParent() == this;
  }
  public boolean getEditable(Object obj) {
    // Day labels and background items that don't block the diary may be edited.
    return ((obj instanceof DayLabel) || (obj instanceof DiaryBgItem && !((DiaryBgItem)obj).getBlocksDiary()))
    && ((Component)obj).getParent() == this;
  }
  public boolean getMovable(Object obj) {
    // Remarks and background items that don't block the diary can be moved.
    return ((obj instanceof DiaryRemark) || (obj instanceof DiaryBgItem && !( (DiaryBgItem)obj).getBlocksDiary()))
    && ((Component)obj).getParent() == this;
  }
  public boolean getDeletable(Object obj) {
    // Can't delete blocking items. Remarks, day labels and other background items can be deleted.
    return ((obj instanceof DiaryRemark) || (obj instanceof DayLabel) || (obj instanceof DiaryBgItem && !( (DiaryBgItem)obj).getBlocksDiary()))
    && ((Component)obj).getParent() == this;
  }
  public boolean isBgItem(Object obj) {
    return (obj instanceof DiaryBgItem) && ((DiaryBgItem)obj).getParent() == this;
  }
  public boolean isDayLabel(Object obj) {
    return (obj instanceof DayLabel) && (((DayLabel)obj).getParent() == this);
  }
  public boolean isRemark(Object o) {
    return (o instanceof DiaryRemark) && (((DiaryRemark)o).getParent() == this);
  }
  /**
   * The new date must not be null. An unchanged date, compared to the millisecond, does nothing.
   * Otherwise a fresh Calendar takes a copy of the time, and the working-day bars are rebuilt for
   * that weekday's settings.
   */
  public void setPanelDate(Calendar day) {

    // Don't do anything if the date is unchanged.
    if (dayDate != null && day != null) {
      if (dayDate.getTime().getTime() == day.getTime().getTime())
        return;
    }

    dayDate = Calendar.getInstance();
    dayDate.setTime(day.getTime());
    removeWorkingDayItems();
    calculateWorkingDay();
    addWorkingDayItems();
    this.repaint();
  }

  public void setEntityDescription(String desc) {
    titleLabel.setLabelTitle(desc);
  }
  
  /**
   * Removes all scheduled items from the day model.
   */
  public void removeAllScheduleItems() {
    selectedSchedule = -1;
    dayModel.clear();
  }

  /**
   * Load the schedule display for this day based on the details (Start Time,
   * Duration, fields and titles) in the scheduleData. Fills up the DayModel
   * with data. Each Schedule item will represent the details of a Job
   * scheduled for the resource.
   */
  public void loadSchedule(MouseHandler mh, ArrayList scheduleData) {

	if (editor != null) {
		this.remove(editor);
		editor = null;
	}
	  
    // Now get defaults for min and max event duration.
    String tmp = NCaseUI.getString("Diary.Day.MinDur");
    // A non-numeric setting makes parseInt throw out of this method.
    int minDur = tmp == null ? 5 : Integer.parseInt(tmp);
    tmp = NCaseUI.getString("Diary.Day.MaxDur");
    int maxDur = tmp == null ? 90 : Integer.parseInt(tmp);
	
	HashMap schedule;
	int selectedIndex = -1;
	for (int i = 0; i < scheduleData.size(); i++) {
    	schedule = (HashMap)scheduleData.get(i);
		
      int schId = ( (Integer) schedule.get("SCHE_ID")).intValue();
      String[] keys = (String[]) schedule.get("SCHE_FIELDS");
      String[] values = (String[]) schedule.get("SCHE_TITLE");
	  int[] display = (int[])schedule.get("SCHE_DISPLAY"); 
	
      // Finds the "Study UID" field and records the schedule id whose value matches the remembered
      // selection. keys must then be non-null and at least as long as the index used in values.
      if ((wasSelectedUID != null) && (values != null)) {
          for (int j = 0; j < keys.length; j++) {
              if ("Study UID".equals(keys[j])) {
                  if (wasSelectedUID.equals(values[j])) {
                      selectedIndex = schId;
                  }
                  break;
              }
          }
      }
      
		int hhmm = 0;
		try {
			// The start value is divided by 100 after truncation, so "143000" becomes 1430, then
			// hour 14 and minute 30, giving 870. A missing or unparsable value leaves 0, which is
			// midnight.
			hhmm = (int)( (new Double( (String)schedule.get("SCHE_ST"))).doubleValue())/100;
		} catch (Exception ex) {
		}
      int hour = hhmm/100;
      int startTime = hour*60 + (hhmm%100);
      if (schedule.containsKey("SCHE_DUR")) {
        int duration = getProcDurationMins((String) schedule.get("SCHE_DUR"));

        // With MaxDur 90, a 120-minute item starting at 600 ends at 690; a 2-minute item with
        // MinDur 5 ends at 605.
        int endTime;
        if (duration < minDur)
          endTime = startTime + minDur;
        else if (duration > maxDur)
          endTime = startTime + maxDur;
        else
          endTime = startTime + duration;
		addSchedule(mh, schId, startTime, endTime, values, keys, display);
      }
      else {
        // Items without a duration get the minimum length.
        int endTime = startTime +  (minDur);
        addSchedule(mh, schId, startTime, endTime, values, keys, display);
      }
	  
    }

    this.repaint();
  }

  /**
   * Sets the visibility of the rubber band on the panel, if visFlag is true,
   * then sets the rubberband visible, false otherwise. Showing the big green
   * rectangle on screen.
   */
  public void setDaySelectPanelVisible(boolean visFlag) {
    selectPanel.setVisible(visFlag);
  }
  
  /**
   * Sets the visibility of the SchedulePanel the panel, displaying the PATIENT details
   * contained within. If visFlag is true, then sets the schedule visible,
   * false otherwise.
   */
  public void setEditorVisible(boolean visFlag) {

   if (editor == null) return;

    if (editor.isVisible() == visFlag) return;

    // Which schedule item?
    int id = editor.getID();
	// Update Model.
	dayModel.setEventVisible(new Integer(id), visFlag);
    editor.setVisible(visFlag);
  }

  /**
   * Returns -1 when no item is being edited.
   */
  public int getSchedulePanelID() {
   	if (editor == null) return -1;
    return editor.getID();
  }
  
  /**
   * Get the size of the SchedulePanel and returns it
   */
  public Dimension getSchedulePanelSize() {
      if (editor == null) return new Dimension();
      return editor.getSize();
  }

  public Rectangle getSchedulePanelBounds(){
    if (editor == null) return new Rectangle();
    else return editor.getBounds();
  }

  public void setSchedulePanelValue(String key, String value) {
    if (editor == null) return;
    editor.setValue(key, value);
  }
  /**
   * Returns an empty string when no item is being edited.
   */
  public String getSchedulePanelValue(String key) {
    if (editor == null) return "";
    return editor.getField(key);
  }

  /**
   * Set the bounds of the SchedulePanel, when the user drags it.
   */
  public void setSchedulePanelBounds (int xloc, int yloc, int width,
      int height) {
    if (editor == null) return;
		
    int fromMins = getMinsPastMidnightAt(yloc);
    int endTime = fromMins + (int) (height/ this.getPixelsPerMinute());
	editor.setTimeLimits(fromMins, endTime);
	
    editor.setPanelXLocation(xloc);
    editor.setPanelSize(width);
    editor.setBounds(xloc, yloc, width, height);
	
	// Update in dayModel.
	dayModel.updateEvent(new Integer(editor.getID()), fromMins, endTime-fromMins);

	// Snap the editor to the bounds the model gives the item.
	Dimension size = this.getSize();
	Rectangle panelRect = new Rectangle(getDiaryLeftMargin(), getTitleHeight(), size.width-getDiaryRightMargin(),
			  size.height-getTitleHeight());
	DiaryItemRenderer temp = dayModel.getItemRenderer(editor.getID(), panelRect, topTimeSlot, getPixelsPerMinute());
	if (temp != null) {
		Rectangle rect = temp.getBounds();
		editor.setBounds(rect);
	}
    this.repaint();
  }
  /**
   * Update DiaryBgItem or day label (i.e. on dragging, in response to a mouse-handler notification)
   */
  public void setBgItemProps(Object obj, Hdr dragValues) {
    if (obj instanceof DiaryBgItem) {
        ((DiaryBgItem)obj).setProps(dragValues);
    }
    else if (obj instanceof DayLabel) {
    	((DayLabel)obj).setProps(dragValues);
    }
  }
  /**
   * Converts the dragged bounds back to minutes as setSchedulePanelBounds does. Remarks keep their
   * preferred width, while background items take the given width.
   */
  public void setBgItemBounds(Object obj, int xloc, int yloc, int width, int height) {

    int fromMins = getMinsPastMidnightAt(yloc);
    int endTime = fromMins + (int) (height/ this.getPixelsPerMinute());

    if (obj instanceof DiaryRemark) {
		DiaryRemark remark = (DiaryRemark)obj;
        remark.setStartMins(fromMins);
        remark.setDurationMins(endTime - fromMins);
        // Don't set the given width, use the preferred width with the given height.
		int h = height;
		int w = remark.getPreferredSize().width;
		remark.setBounds(xloc, yloc, w, h);
    }
    else if (obj instanceof DiaryBgItem) {
	  DiaryBgItem bgItem = (DiaryBgItem)obj;
      bgItem.setStartMins(fromMins);
      bgItem.setDurationMins(endTime - fromMins);
      bgItem.setBounds(xloc, yloc, width, height);
    }
  }
  /**
   * Accepts either a component, which is removed and described by its UID (plus end date for
   * background items), or an Hdr. For an Hdr, the first child with a matching UID is removed. An
   * Hdr without a UID is returned at once without a repaint.
   */
  public Hdr deleteBgItem(Object obj) {

    // First pass... deal with an actual object.
      Hdr h = new Hdr();
      if (obj instanceof DiaryRemark) {
		  DiaryRemark remarkToDelete = (DiaryRemark)obj;
		  h.put("Event UID", remarkToDelete.getUID());
		  remove(remarkToDelete);
      }
      else if (obj instanceof DiaryBgItem) {
		  DiaryBgItem bgItem = (DiaryBgItem)obj;
		  h.put("Event UID", bgItem.getUID());
		  h.put("Event End Date", bgItem.getEndDate());
		  remove(bgItem);
      }
      else if (obj instanceof DayLabel) {
		  DayLabel label = (DayLabel)obj;
		  h.put("Event UID", label.getUID());
		  remove(label);
		  // Recalculate the spacing between the visible labels.
		  doLayout();
      }
      else if (obj instanceof Hdr) {
		  h = (Hdr)obj;
		  // Second pass... deal with a hdr with a UID.
		  String UID = h.getString("Event UID");
		  if (UID == null) return h;

		  // Removing inside the loop works because each removal is followed by break, so the
		  // indexes are never reused.
		  for (int i = 0; i < this.getComponentCount(); i++) {
			 Component c = this.getComponent(i);
			 if (c instanceof DiaryBgItem) {
				 DiaryBgItem bgItem = (DiaryBgItem)c;
				 if (UID.equals(bgItem.getUID())) {
					 this.remove(bgItem);
					 doLayout();
					 break;
				 }
			 }
			 else if (c instanceof DiaryRemark) {
			 	DiaryRemark remark = (DiaryRemark)c;
			 	if (UID.equals(remark.getUID())) {
			 		this.remove(remark);
			 		doLayout();
			 		break;
			 	}
			 }
			 else if (c instanceof DayLabel) {
			 	DayLabel label = (DayLabel)c;
			 	if (UID.equals(label.getUID())) {
			 		this.remove(label);
			 		doLayout();
			 		break;
			 	}
			 }
		  }
      }
	  // Repaint the day.
	  this.repaint();
	  return h;
  }

  /**
   * Reads position and length from the current bounds rather than the stored minutes. A remark 120
   * pixels high at 4 pixels per minute reports duration "1800", in seconds. dayDate must be set
   * for remarks and day labels.
   */
  public Hdr getBgItemProps(Object obj) {
    Hdr result = new Hdr();
    if (obj instanceof DiaryRemark) {
	  DiaryRemark remark = (DiaryRemark)obj;
	  result.put("Event Type", "REMARK");
	  result.put("Event Comments", remark.getText());
	  result.put("Event UID", remark.getUID());
	  
	  Rectangle bounds = remark.getBounds();
	  int fromMins = getMinsPastMidnightAt(bounds.y);
	  int duration = (int)(bounds.height / this.getPixelsPerMinute());
	  String dicomTime = NCaseUI.getNormalizedTime(""+(fromMins/60)+":"+(fromMins%60));
	  
	  result.put("Event Duration", ""+(duration*60)); // sec resolution.
	  result.put("Event Start Time", dicomTime);
	  result.put("Event Start Date", NCaseUI.getNormalizedDate(dayDate.getTime()));
	  result.put("Event End Date", NCaseUI.getNormalizedDate(dayDate.getTime()));
    }
    else if (obj instanceof DiaryBgItem) {
	  DiaryBgItem item = (DiaryBgItem)obj;
	  result.put("Event UID", item.getUID());
	  result.put("Event End Date", item.getEndDate());
	  
	  Rectangle bounds = item.getBounds();
	  int fromMins = getMinsPastMidnightAt(bounds.y);
	  int duration = (int)(bounds.height / this.getPixelsPerMinute());
	  String dicomTime = NCaseUI.getNormalizedTime(""+(fromMins/60)+":"+(fromMins%60));
	  
      result.put("Event Type", item.getType());
	  result.put("Event Comments", item.getLabel());
	  Color c = item.getBackground();
	  int style = item.getStyle();
	  // The colour keeps the low 24 bits in hex, so (225,80,80) is written
	  // "Style=1,Color=0xe15050". toHexString drops leading zeros, and addBgItem still reads such
	  // values as base 16.
	  if (c != null && style >= 0) {
		  result.put("Event Style", "Style="+style+",Color=0x"+Integer.toHexString(c.getRGB() & 0xFFFFFF));
      }
	  result.put("Event Duration", ""+(duration*60)); // sec resolution.
	  result.put("Event Start Time", dicomTime);
	  String sd = item.getStartDate();
	  // A start date of "0" is replaced by this panel's date.
	  if ("0".equals(sd)) sd = NCaseUI.getNormalizedDate(dayDate.getTime());
	  result.put("Event Start Date", sd);
    }
    else if (obj instanceof DayLabel) {
      // A day label always covers the whole day: 86400 seconds from "000000.0".
      DayLabel label = (DayLabel) obj;
      String d = NCaseUI.getNormalizedDate(dayDate.getTime());
      result.put("Event UID", label.getUID());
      result.put("Event Start Date", d);
      result.put("Event End Date", d);
      result.put("Event Type", "TODAY");
      result.put("Event Comments", label.getText());
      result.put("Event Duration", "86400");
      result.put("Event Start Time", "000000.0");
    }

    return result;

  }
  
  /**
   * Repaints at once on the event thread so the new icons appear without waiting, and only queues
   * a repaint from other threads.
   */
  public void setTaskIcon(String fieldname) {
		dayModel.setIconForFieldname (fieldname);
		if (this.isVisible()) {
			// Repaint at once when on the event thread, otherwise queue a repaint.
			final Dimension sze = this.getSize();
			this.invalidate();
			RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, sze.width, sze.height);
			if (SwingUtilities.isEventDispatchThread()) {
				this.paintImmediately(this.getBounds());
			} else {
				this.repaint();
			}	
		}
  }
  
  /**
   * Returns the editor's location shifted into this panel's parent coordinates, or just this
   * panel's location when nothing is being edited.
   */
  public Point getSchedulePanelFrameLocation() {
      Point loc = new Point(0, 0);
      if (editor != null) {
          loc = editor.getLocation();
      }
      Point l = this.getLocation();
      loc.x += l.x;
      loc.y += l.y;
      return loc;
  }
  
  public int getScheduledMinutes(){
    return (int) (getSchedulePanelBounds().height / this.getPixelsPerMinute());
  }
  /**
   * Inverse of getYFor, truncated to whole minutes: at 4 pixels per minute, y = title height + 3
   * still maps to topTimeSlot.
   */
  public int getMinsPastMidnightAt(int y) {
      return topTimeSlot + (int) ( (y-getTitleHeight()) / this.getPixelsPerMinute());
  }
  
  /**
   * With minute 540, top 480, 4 pixels per minute and title height 30, the result is 60*4+30 =
   * 270. Minutes above the top give y values above the title.
   */
  public int getYFor(int mins) {
      // Get the Y value of the given time.
      return (int) ( (mins - topTimeSlot) * this.getPixelsPerMinute()) +
          getTitleHeight();
    }
   
    public int getTopMargin(){
      return getTitleHeight();
    }

  /**
   * Scrolls so that the given minute is at the top of the day and tells the day listener.
   */
  public void scrollPanel(int value) {
      if (topTimeSlot == value) return;
    
      topTimeSlot = value;
      Dimension size = this.getSize();
      RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, size.width, size.height);
      layoutDiaryBackground();
      this.repaint();
      if (dayListener != null) {
      	dayListener.setDayStartMins(this, topTimeSlot);
      }
  }
  public int getTopTimeSlot() {
  	return topTimeSlot;
  }
  
  /**
   * Unlike scrollPanel this moves the scrollbar and does not call the day listener.
   */
  public void setTopTimeSlot(int topTimeSlot) {
  	if (this.topTimeSlot == topTimeSlot) return;
  	
  	this.topTimeSlot = topTimeSlot;
	Dimension size = this.getSize();
	RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, size.width, size.height);
    if (scrollBar != null) {
    	scrollBar.setValue (this.topTimeSlot);
    }
	layoutDiaryBackground();
	this.repaint();
  }
  
  /**
   * Moves one minute up, never past the minimum, and only when not already there.
   */
  public void scrollUp() {
    Dimension size = this.getSize();
    if (topTimeSlot > getMinTopTimeSlot()) {
      topTimeSlot = topTimeSlot - 1;
      if (topTimeSlot < getMinTopTimeSlot()) {
    	  topTimeSlot = getMinTopTimeSlot();
      }
      RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, size.width, size.height);
      if (scrollBar != null) {
      	scrollBar.setValue (topTimeSlot);
      }
      layoutDiaryBackground();
      this.repaint();
      if (dayListener != null) {
      	dayListener.setDayStartMins(this, topTimeSlot);
      	}
    }
  }
  
  /**
   * Moves one minute down only while the last visible minute is still before the maximum.
   */
  public void scrollDown() {
    // Get the size of the container
    Dimension size = this.getSize();
    int newHeight = (int) ( (size.height-getTitleHeight()) /
                           this.getPixelsPerMinute());
	if ( (topTimeSlot + newHeight) < getMaxTopTimeSlot()) {
      topTimeSlot = topTimeSlot + 1;
      RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, size.width, size.height);
      if (scrollBar != null) {
      	scrollBar.setValue (topTimeSlot);
      }
      layoutDiaryBackground();
      this.repaint();
      if (dayListener != null) {
      	dayListener.setDayStartMins(this, topTimeSlot);
      }
    }
  }
  
  public double getPixelsPerMinute() {
  	return pixelsPerMinute;
  }
  /**
   * Rescales the entire day.
   */
  public void setPixelsPerMinute(double newPixelsPerMinute) {
    if (pixelsPerMinute == newPixelsPerMinute) return;
    
    pixelsPerMinute = newPixelsPerMinute;
		doLayout();
	this.repaint();
  }
  
	public Hdr fixSelection(String keytag, String keyvalue) {
		return fixSelection(keytag, keyvalue, null, -1);
	}
	
   /**
   * Turns the rubber band selection into a background item and returns its properties.
   */
  public Hdr fixSelection(String keytag, String keyvalue, Color col, int styleIndex) {
      
    Hdr result = new Hdr();
	Rectangle rect = selectPanel.getBounds();
	selectPanel.setVisible(false);
    int fromMins = getMinsPastMidnightAt(rect.y);
    int durationMins = (int) (rect.height/ this.getPixelsPerMinute());
    String dicomTime = NCaseUI.getNormalizedTime(""+(fromMins/60)+":"+(fromMins%60));
    
    result.put("Event Type", keytag);
    result.put("Event Comments", keyvalue);
    
    // Pass back more style info, if provided.
    if (col != null && styleIndex >= 0) {
    	       result.put("Event Style", "Style="+styleIndex+",Color=0x"+Integer.toHexString(col.getRGB() & 0xFFFFFF));
         }
    
    result.put("Event Duration", ""+(durationMins*60)); // sec resolution.
    result.put("Event Start Time", dicomTime);
    result.put("Event Start Date", NCaseUI.getNormalizedDate(dayDate.getTime()));
    if ("TIME".equals(keytag)) {
    	result.put("Event End Date", "0"); // open-ended.
    }
    else {
    	result.put("Event End Date", NCaseUI.getNormalizedDate(dayDate.getTime()));
    }
    
	// Now add the event, which also fills in the event UID.
	addBgItem(result);
    
    return result;
  }
  
  /**
   * Adds a day label, a remark or a background item described by the given properties.
   */
  public void addBgItem(Hdr result) {
	String keytag = result.getString("Event Type");
	String keyvalue = result.getString("Event Comments");
	String UID = result.getString("Event UID");
	String sd = result.getString("Event Start Date");
	String ed = result.getString("Event End Date");
	String styleSpec = result.getString("Event Style");
	int styleIndex = -1;
	Color col = null;
	
	// For "Style=1,Color=0xe15050" the first '=' gives index 6 and the comma 7, so the style is
	// "1". The next '=' is at 13, and skipping "0x" leaves "e15050". A malformed spec is logged
	// and leaves no style and no colour.
	if (styleSpec != null && styleSpec.trim().length() > 0) {
		try {
			int eqIndex = styleSpec.indexOf("=")+1;
			styleIndex = Integer.parseInt(styleSpec.substring(eqIndex, styleSpec.indexOf(",")));
			eqIndex = styleSpec.indexOf("=", eqIndex)+3; // skip 0 and x.
			int rgb = Integer.parseInt(styleSpec.substring(eqIndex), 16);
			col = new Color(rgb);
		} catch (Exception e) {
			System.out.println("DiaryDayForEntity got bad style spec="+styleSpec+" caused Exception="+e);
		}
    }
	
	int duration = getDurationForEvent(result);
	int fromMins = getStartMinsForEvent(result);
	Rectangle bounds = getBoundsForEvent(result);
	
    // "TODAY" makes a vertical day label, "REMARK" a speech bubble, and any other type a coloured
    // background item.
    if ("TODAY".equals(keytag)) {
      // Text to display over the diary page.
	  int id = this.getFreeDayLabelIndex();
      DayLabel dayLabel = new DayLabel(this, id, keyvalue, actionHandler);
		if (UID != null) {
			dayLabel.setUID(UID);
		}
		else {
			result.put("Event UID", dayLabel.getUID());
		}
      dayLabel.setText(keyvalue);
      dayLabel.addDragBoundsListener(this, this);
      // Check width first.
      int width = dayLabel.getPreferredWidth();
      if (width > dayLabelWidth) {
        dayLabelWidth = width;
      }
      this.putLayer(dayLabel, LABEL_LAYER);
      // Colours cycle through the four entries: label 5 gets (5-1)%4 = 0, orange again.
      dayLabel.setBackground(dayLabelColor[ (id-1)%dayLabelColor.length]);
	  Dimension size = this.getSize();
      // Uses the full right margin, which already counts this and every other label, so a new
      // label starts left of all columns. The next doLayout re-places it by its index.
      dayLabel.setBounds(size.width-(id*dayLabelWidth)-getDiaryRightMargin(), getTitleHeight(), dayLabelWidth,
					   size.height-getTitleHeight());
      this.add(dayLabel, 0);
    }
    else if ("REMARK".equals(keytag)) {
      DiaryRemark newRemark = new DiaryRemark(this, keyvalue, fromMins, duration, actionHandler);
		  if (UID != null) {
			  newRemark.setUID(UID);
		  }
		  else {
			  result.put("Event UID", newRemark.getUID());
		  }
      newRemark.setText(keyvalue);
      this.putLayer(newRemark, REMARK_LAYER);
      // Remarks take their preferred width.
      bounds.width = newRemark.getPreferredSize().width;
      newRemark.setBounds(bounds);
      newRemark.addDragBoundsListener(this, this);
      this.add(newRemark, 0);
    }
    else {
	  // An open-ended event is not shown on a non-working day.
	  if ("0".equals(ed)) {
		  if (!workingDay) return;
	  }
	  DiaryBgItem bgItem = new DiaryBgItem(keyvalue, fromMins, duration,
	  actionHandler);
	  bgItem.setPixelsPerMinute(this.getPixelsPerMinute());
	  if (UID != null) {
		  bgItem.setUID(UID);
	  }
	  else {
		  result.put("Event UID", bgItem.getUID());
	  }
	  if (keytag != null) bgItem.setType(keytag);
	  if (ed != null) {
		  bgItem.setEndDate(ed);
	  }
	  if (sd != null) {
		  bgItem.setStartDate(sd);
	  }
	  bgItem.addDragBoundsListener(this, this);
	  // No style or style 1 shows cross-hatching. Without a colour the item is a default red
	  // (225,80,80).
	  if (styleIndex < 0 || styleIndex == 1) {
		  bgItem.showCrossHatch(true);
	  }
	  if (col == null) {
		  bgItem.setBackground(new Color(225, 80, 80));
	  }
	  else {
		  bgItem.setBackground(col);
	  }
	  this.putLayer(bgItem, BACKGROUND_LAYER);
	  bgItem.setBounds(bounds);
	  this.add(bgItem, 0);
    }
    this.repaint();
  }
  

  /**
   * Converts seconds to minutes with a floor of 10: "1800" gives 30, and "300" gives 5, raised to
   * 10.
   */
  private int  getDurationForEvent(Hdr dragValues) {
		  int minDur = 10;
	      int duration = dragValues.getInteger("Event Duration")/60;
		  if (duration > minDur) {
			
		  }
		  else {
			  duration = minDur;
		  }
		  return duration;
  }
  /**
   * Reads hours and minutes from the first four characters, so "083000" gives 8*60+30 = 510.
   * Unparsable values give midnight, and only values other than "0" or empty are logged.
   */
  private int getStartMinsForEvent(Hdr dragValues) {
	  String st = dragValues.getString("Event Start Time");
	  int fromMins = 0; 
	  try {
		  fromMins = 60 * Integer.parseInt(st.substring(0, 2)) + Integer.parseInt(st.substring(2, 4));
	  }
	  catch (Exception e) {
		  if (!"0".equals(st) && st.length() > 0) {
		  		  System.out.println("DiaryDayForEntity got bad start time="+st+" caused Exception="+e);
	  }
	  }
	  return fromMins;
  }
  
  /**
   * Full page width from the left margin, at the y and height of the event's minutes on the
   * current scale.
   */
  private Rectangle getBoundsForEvent(Hdr dragValues) {
	  int duration = getDurationForEvent(dragValues);
	  int fromMins = getStartMinsForEvent(dragValues);
	  int yloc = getYFor(fromMins);
	  Dimension size = this.getSize();
	  int width = size.width-(getDiaryLeftMargin()+getDiaryRightMargin());
	  int height = (int)(duration * this.getPixelsPerMinute());
	  return new Rectangle (getDiaryLeftMargin(), yloc, width , height);
  }
  
  /**
   * Updates only the first background item with the matching UID and does not repaint.
   */
  public void updateBgItem(Hdr dragValues) {    // DiaryBgItem only.
	  String UID = dragValues.getString("Event UID");
	  if (UID == null) return;
	  
	  for (int i = 0; i < this.getComponentCount(); i++) {
		  Component c = this.getComponent(i);
		  if (c instanceof DiaryBgItem) {
			  DiaryBgItem bgItem = (DiaryBgItem)c;
			  if (UID.equals(bgItem.getUID())) {
				  bgItem.setDurationMins(getDurationForEvent(dragValues));
				  bgItem.setStartMins(getStartMinsForEvent(dragValues));
				  bgItem.setBounds(getBoundsForEvent(dragValues));
				  return;
			  }
		  }
	  }
  }
  
      /**
       * Keeps the blocking working-day bars and removes labels, remarks and other background
       * items. It walks backwards so removals do not shift the children still to be checked.
       */
      public void removeAllBgItems() {

		  if (editor != null) {
            // Remember it to be selected when diary redisplayed after a relayout.
            wasSelectedUID = editor.getField("Study UID");

			this.remove(editor);
			editor = null;
		  }

		  int n = this.getComponentCount()-1;
          for (int i = n; i >= 0; i--) {
  		      Component comp = this.getComponent(i);
		        // Remove day labels, remarks and the background items that don't block the diary.
		        if ((comp instanceof DiaryBgItem &&  ! ( (DiaryBgItem) comp).getBlocksDiary()) ||
              (comp instanceof DayLabel) || (comp instanceof DiaryRemark)) {
		          remove(comp);
		        }
          }

      }

      /**
       * Returns the Calendar weekday (Sunday 1 to Saturday 7, or 0 with no date), the start minute
       * and the length in minutes of the rubber band.
       */
      public int[] getSelectionDetails() {

		int[] selection = new int[3];
		selection[0] = 0;
		if (dayDate != null) {
			selection[0] = dayDate.get(Calendar.DAY_OF_WEEK);
      	}
		Rectangle rect = selectPanel.getBounds();
		
		selection[1] = getMinsPastMidnightAt(rect.y);
		selection[2] = (int) (rect.height/ this.getPixelsPerMinute());
		return selection;
      }
      public int getNumDayLabels() {
        int count = 0;
        int n = this.getComponentCount();
        for (int i = 0; i < n; i++) {
          Component c = this.getComponent(i);
          if (c instanceof DayLabel) {
            count++;
          }
        }
        return count;
      }
      /**
       * Labels take the lowest free number from 1, so deleting a label does not renumber the
       * others.
       */
      private int getFreeDayLabelIndex() {
        int id = 1;
        for (int i = 0; i < this.getComponentCount(); i++) {
          Component c = this.getComponent(i);
          if (c instanceof DayLabel && ((DayLabel)c).getIndex() == id) {
            id++;
            i = -1;
          }
        }
        return id;
      }
      /**
       * Two labels of width 20 and a visible scrollbar of 20 give 60 pixels.
       */
      public int getDiaryRightMargin() {
        // Space from this node's right edge that the scrollbar / day labels occupy.
        if ((scrollBar != null) && (scrollBar.isVisible() == true)) {
          return scrollBarWidth + (getNumDayLabels() * dayLabelWidth);
        }
        else {
          return (getNumDayLabels() * dayLabelWidth);
        }
      }
      public int getDiaryLeftMargin() {
      	if (timeVisible) {
    		  return timeMargin;
      	}
	      else {
	    	return 0;
    	  }
      }
      public DayTitle getTitle() {
    	  return titleLabel;
      }
      public String getNormalizedDate() {
      	if (dayDate == null) {
        	return "";
      	}
      	return NCaseUI.getNormalizedDate(dayDate.getTime());
      }
      /**
       * Get a Date object representing the day at the time shown at y.
       */
      public Date getTimeAt(int y) {
        long msPastMidnight = 60000L * getMinsPastMidnightAt(y);
        return DateUtil.getTimeOfDay(getNormalizedDate(), msPastMidnight);
      }
      public void addDayListener(DayListener dl) {
      	dayListener = dl;
      }

  /**
   * Height is the title plus the whole scroll range at the current scale. For 480..1260 at 4
   * pixels per minute that is 3120 pixels plus the title.
   */
  public Dimension getPreferredSize() {

    Dimension size = new Dimension(80, 0);
    if (titleLabel != null) {
        size = titleLabel.getPreferredSize();
        size.width += 16;
    }

  	size.height += (int) ((getMaxTopTimeSlot() - getMinTopTimeSlot())*getPixelsPerMinute());

    return size;
  }
  
  /**
   * A preferred maximum counts only when positive and later than the working range's end; a
   * preferred minimum counts only when at least 0 and earlier than its start.
   */
  protected int getMaxTopTimeSlot() {
	  if (preferredMaxTopTimeSlot > 0 && preferredMaxTopTimeSlot > maxTopTimeSlot) {
		  return preferredMaxTopTimeSlot;
	  } else {
		  return maxTopTimeSlot;
	  }
  }
  
  protected int getMinTopTimeSlot() {
	  if (preferredMinTopTimeSlot >= 0 && preferredMinTopTimeSlot < minTopTimeSlot) {
		  return preferredMinTopTimeSlot;
	  } else {
		  return minTopTimeSlot;
	  }	  
  }
  /**
   * What to do with the existing panel if the user clicks on it?
   * Could be a mouseclick over a child of day panel.
   */
  public void mouseClicked(MouseEvent evt) {
		Point p = new Point(evt.getX(), evt.getY());
	
		if (evt.getSource() != this) {
      		p = SwingUtilities.convertPoint((Component)evt.getSource(), p, this);
		}
		if (editor != null) {
			MouseHandler mh = editor.getMouseHandler();
		  	if (mh!= null) {
				Point loc = editor.getLocation();
				mh.mouseClicked(new MouseEvent(editor, evt.getID(), evt.getWhen(), evt.getModifiers(),
				p.x - loc.x,
				p.y - loc.y,
				evt.getClickCount(),
				evt.isPopupTrigger()));
		  	}
		} else {
			if (evt.getSource() == this) {
			  dmh.mouseClicked(evt);
			  if (pmh != null) {
				  pmh.mouseClicked(evt);
			  }
			}
			if (diarymh != null) {
				diarymh.mouseClicked(evt);
			}
		}
  }

  /**
   * The editor is a fresh DiaryItem carrying the item's fields, id, times, icon and display
   * fields. Its bounds are cut to the page so it never covers the title or margins, and the last
   * setBounds after add decides its final bounds.
   */
  private void editItem(DiaryItem item) {
	  MouseHandler mh = item.getMouseHandler();
	  
	  // Need to recreate the panel. Ideally the child should be re-renderable on its own on the same page.
	  editor = new DiaryItem();
	  // Copy the fields over.
	  editor.setValues(item.getKeys(), item.getValues(), item.getID(), item.getStartTime(), item.getEndTime());
	  editor.setIcon(item.getIcon());
	  Dimension size = this.getSize();
	  Rectangle pageRect = new Rectangle(getDiaryLeftMargin(), getTitleHeight(), size.width-(getDiaryLeftMargin()+getDiaryRightMargin()),
			  size.height-getTitleHeight());
	  Rectangle bounds = item.getBounds();
	  Rectangle intersectRect = pageRect.intersection(bounds);
	  // Can't just have cliprect where we are, must be on the page.
	  if (intersectRect != null) {
		  editor.setBounds(intersectRect);
	  }
	  else {
		  editor.setBounds(bounds);
	  }
	  editor.setBorderCol(Color.red);
	  // Layer above the background items and remarks.
	  putLayer(editor, SCHEDULE_LAYER);
	  editor.setDisplayFields(item.getDisplayFields());
	  // Need to tell the child to send mouse stuff to its father.
	  editor.setMouseHandler(mh);
	  editor.addDragBoundsListener(mh);
	  if (intersectRect != null) {
		  editor.setBounds(intersectRect);
	  }
	  else {
		  editor.setBounds(bounds);
	  }
	  
	  this.add(editor);

	  if (intersectRect != null) {
		  editor.setBounds(intersectRect);
	  }
	  else {
		  editor.setBounds(bounds);
	  }
  }
  
  /**
   * Any press first removes the current editor. If the point hits a schedule item in the model, a
   * new editor is made and receives the press in its own coordinates. Otherwise the remembered
   * selection is dropped and the press is routed like a click.
   */
  public void mousePressed(MouseEvent evt) {
	  
		Point p = new Point(evt.getX(), evt.getY());
	
		if (evt.getSource() != this) {
      		p = SwingUtilities.convertPoint((Component)evt.getSource(), p, this);
		}

		if (editor != null) {
			// Whatever you did, your editor is gonna be removed from the screen.
			remove(editor);
			editor = null;
			repaint();
		}
    Dimension size = this.getSize();
		Rectangle pageRect = new Rectangle(getDiaryLeftMargin(), getTitleHeight(), size.width-getDiaryRightMargin(),
			  size.height-getTitleHeight());
	Component c;
	if (evt.getSource() == this) {
		c = (Component)dayModel.getItemRenderer (evt.getX(), evt.getY(), pageRect, topTimeSlot, getPixelsPerMinute());
	}	else {
		c = (Component)dayModel.getItemRenderer (p.x, p.y, pageRect, topTimeSlot, getPixelsPerMinute());
	}
	if (c instanceof DiaryItem) {
		// Do the original component
		DiaryItem item = (DiaryItem)c;
		editItem(item);
                
		MouseHandler mh = item.getMouseHandler();
		if (mh != null) {
                    Point loc = editor.getLocation();
                    mh.mousePressed(new MouseEvent(editor, evt.getID(), evt.getWhen(), evt.getModifiers(),
                                    p.x - loc.x, p.y - loc.y,
                                    evt.getClickCount(),
                                    evt.isPopupTrigger()));
		}
                
	} else {
		wasSelectedUID = null;   // Nothing to reselect after a relayout.

		if (evt.getSource() == this) {
      		dmh.mousePressed(evt);
      		if (pmh != null) {
	  			pmh.mousePressed(evt);
			}
	  	}
		if (diarymh != null) {
			diarymh.mousePressed(evt);
		}
	}
  }
  /**
   * While an editor exists, only its handler sees the release, translated to its coordinates.
   */
  public void mouseReleased(MouseEvent evt){
		Point p = new Point(evt.getX(), evt.getY());
	
		if (evt.getSource() != this) {
      		p = SwingUtilities.convertPoint((Component)evt.getSource(), p, this);
		}

			if (editor != null) {
				MouseHandler mh = editor.getMouseHandler();
				if (mh!= null) {
					Point loc = editor.getLocation();
					mh.mouseReleased(new MouseEvent(editor, evt.getID(), evt.getWhen(), evt.getModifiers(),
					p.x - loc.x,
					p.y - loc.y,
					evt.getClickCount(),
					evt.isPopupTrigger()));
				}
	  	
		}	else {
			if (evt.getSource() == this) {
      		dmh.mouseReleased(evt);
      		if (pmh != null) {
	  			pmh.mouseReleased(evt);
			}
	  	}
			if (diarymh != null) {
				diarymh.mouseReleased(evt);
			}
		}
  }
  /**
   * Sets the title's hover flag when the pointer enters the title, then routes like the other
   * events.
   */
  public void mouseEntered(MouseEvent evt){
  	if (isTitleEvent(evt)) {
  		titleLabel.setOver(true);
  	}
  	if (evt.getSource() == this) {
      dmh.mouseEntered(evt);
      if (pmh != null) {
	  	pmh.mouseEntered(evt);
	  }
  	}
  	if (diarymh != null) {
		diarymh.mouseEntered(evt);
	}
  }
  public void mouseExited(MouseEvent evt){
  	if (isTitleEvent(evt)) {
  		titleLabel.setOver(false);
  	}
  	if (evt.getSource() == this) {
      dmh.mouseExited(evt);
	  if (pmh != null) {
	  	pmh.mouseExited(evt);
	  }
  	}
  	if (diarymh != null) {
		diarymh.mouseExited(evt);
	}
   
  }
  
  public void mouseMoved(MouseEvent evt) {
	  NCaseUI.notDead = true;
	  if (evt.getSource() == this) {        
          dmh.mouseMoved(evt);
          if (pmh != null) {
				pmh.mouseMoved(evt);
		  }
	  }
	  if (diarymh != null) {
			diarymh.mouseMoved(evt);
	  }
  }
  
  /**
   * While an editor exists, drags go only to its handler, so dragging a selected item never draws
   * the rubber band.
   */
  public void mouseDragged(MouseEvent evt){
  	NCaseUI.notDead = true;
	Point p = new Point(evt.getX(), evt.getY());
	
	if (evt.getSource() != this) {
      p = SwingUtilities.convertPoint((Component)evt.getSource(), p, this);
	}
	if (editor != null) {
		MouseHandler edmh = editor.getMouseHandler();
		if (edmh!= null) {
			Point loc = editor.getLocation();
			edmh.mouseDragged(new MouseEvent(editor, evt.getID(), evt.getWhen(), evt.getModifiers(),
					p.x - loc.x,
					p.y - loc.y,
					evt.getClickCount(),
					evt.isPopupTrigger()));
		}
	}	else {
	  if (evt.getSource() == this) {
		  dmh.mouseDragged(evt);
		  if (pmh != null) {
			pmh.mouseDragged(evt);
		  }
  	  }
  	if (diarymh != null) {
		diarymh.mouseDragged(evt);
	  }
    }
  }

/**
 * Moves the given event to a new start and duration.
 */
	public void updateEvent(Object evtKey, int startMins, int durationMins) {

	if (editor != null) {
		remove(editor);
		editor = null;
	}
	dayModel.updateEvent(evtKey, startMins, durationMins);
	
	repaint();
    }
	
	/**
	 * True for events from the title itself, or for events on this panel that fall inside the
	 * title's bounds.
	 */
	public boolean isTitleEvent(MouseEvent evt) {
		
		if (evt.getSource() instanceof DayTitle) {
  			return true;
  		}
  		else if (evt.getSource() == this) {
  			Point p = new Point(evt.getX(), evt.getY());
  			Rectangle bounds = titleLabel.getBounds();
  			return bounds.contains(p);
  		}
  		else {
  			return false;
  		}
	}
  public void setTitleRollOverEnabled(boolean isEnabled) {
    titleLabel.setRollOverEnabled(isEnabled);
  }
  /**
   * Rebuilds the blocking bars from the current settings and date, relays out, then paints at once
   * on the event thread or queues a repaint otherwise.
   */
  public void updateWorkingDay() {
    removeWorkingDayItems();
    calculateWorkingDay();
    addWorkingDayItems();
    doLayout();

    // Repaint now.
    Dimension d = getSize();
    this.invalidate();
    RepaintManager.currentManager(this).addDirtyRegion(this, 0, 0, d.width, d.height);
    if (SwingUtilities.isEventDispatchThread()) {
      paintImmediately(0, 0, getWidth(), getHeight());
    }
    else {
      repaint();
    }
  }
  
  private void calculateWorkingDay() {
    // Setup working day. Use defaults if necessary.
    if (dayDate != null) {
      // DAY_OF_WEEK minus 1 makes Monday 1 through Saturday 6 and Sunday 0, and Sunday is then
      // moved to 7. By default days 1 to 6 are working days and Sunday is not.
      int day = dayDate.get(Calendar.DAY_OF_WEEK)-1;
      if (day < Calendar.SUNDAY) {
        // Sunday comes out as zero; count it as the seventh day.
        day = Calendar.SATURDAY;
      }
      String wdAttr = "Diary.workingweek["+day+"]";   // Monday is 1, Sunday is 7.
      
      workingDay = NCaseUI.getBoolean(wdAttr+".enabled", day < Calendar.SATURDAY);
        
      String timeStr = NCaseUI.getString( wdAttr+".pretime");
      if (timeStr != null) {
          try {
              preWorkMins = Integer.parseInt(timeStr); // Convert string to integer
          }
          catch (Exception e) {
              System.out.println("DiaryDayForEntity working day:Bad preTime = "+timeStr+" for "+wdAttr);
          }
      }
      timeStr = NCaseUI.getString(wdAttr + ".starttime");
      if (timeStr != null) {
    	  try {
          // A start of "08:30" with pretime 30 gives 510-30 = 480. A result below 0 is set to 0
          // and drops the pretime.
          minTopTimeSlot = (Integer.parseInt(timeStr.substring(0,2))*60 + Integer.parseInt(timeStr.substring(3)))-preWorkMins;
          if (minTopTimeSlot < 0) {
              minTopTimeSlot = 0;
              preWorkMins = 0;
          }
	        } catch (Exception e) {
    	  	    System.out.println("DiaryDayForEntity working day:Bad startTime = "+timeStr+" for "+wdAttr);
    	  	}
      }
      if (topTimeSlot < minTopTimeSlot) {
    	  topTimeSlot = minTopTimeSlot;
      }
      
      timeStr = NCaseUI.getString( wdAttr+".posttime");
        if (timeStr != null) {
            try {
                postWorkMins = Integer.parseInt(timeStr); // Convert string to integer
            }
            catch (Exception e) {
                System.out.println("DiaryDayForEntity working day:Bad postTime = "+timeStr+" for "+wdAttr);
            }
        }
      timeStr = NCaseUI.getString(wdAttr + ".endtime");
      if (timeStr != null) {
    	  try {
    	  	  // An end of "21:00" with posttime 60 gives 1320. Anything beyond 1440 is capped
    	  	  // there and drops the posttime.
    	  	  maxTopTimeSlot = Integer.parseInt(timeStr.substring(0,2))*60 + Integer.parseInt(timeStr.substring(3))+postWorkMins;
              if (maxTopTimeSlot > (24*60)) {
                  maxTopTimeSlot = 24*60;
                  postWorkMins = 0;
              }
    	  	} catch (Exception e) {
    	  	    System.out.println("DiaryDayForEntity working day:Bad endTime = "+timeStr+" for "+wdAttr);
    	  	}
      }
      if (topTimeSlot > maxTopTimeSlot) {
    	  topTimeSlot = maxTopTimeSlot;
      }
	  // Bring the scroller into the new range.
      if (scrollBar != null) {
    	  // Resets the extent to 1 and the range to the new limits. The next doLayout restores the
    	  // visible-minute extent.
    	  scrollBar.setValues(topTimeSlot,1,getMinTopTimeSlot(),getMaxTopTimeSlot());
    	  this.invalidate();
      }
    }
  }
  
  /**
   * With a working start of 480, a preferred minimum of 420 and pretime 15, preWorkMins becomes
   * 480-(420+15) = 45. calculateWorkingDay then overwrites pre- and post-time whenever the weekday
   * settings define them.
   */
  public void setPreferredWorkingDay(int minTopTimeSlot, int maxTopTimeSlot, int proposedPreTime, int proposedPostTime) {
	  this.preferredMinTopTimeSlot = minTopTimeSlot;
	  if (preferredMinTopTimeSlot >= 0 && preferredMinTopTimeSlot < this.minTopTimeSlot) {
		  preWorkMins = this.minTopTimeSlot - (preferredMinTopTimeSlot + proposedPreTime);
	  }
	  this.preferredPreTime = proposedPreTime;
	  this.preferredMaxTopTimeSlot = maxTopTimeSlot;
	  if (this.preferredMaxTopTimeSlot >= 0 && preferredMaxTopTimeSlot > this.maxTopTimeSlot) {
		  postWorkMins = preferredMaxTopTimeSlot - this.maxTopTimeSlot + proposedPostTime;
	  }
	  this.preferredPostTime = proposedPostTime;
	  updateWorkingDay();
  }
  
  /**
   * On a working day one grey bar covers midnight to the start of work (minTopTimeSlot +
   * preWorkMins) and another covers the end of work to 1440. A closed day gets a single pink bar
   * over all 1440 minutes.
   */
  private void addWorkingDayItems() {
    if (workingDay) {
      // Block out the time before work starts and after it ends.
	  DiaryBgItem workingDayItem = new DiaryBgItem(true, "am", 0,
		  minTopTimeSlot + preWorkMins, null);
	  workingDayItem.setBackground(Color.gray);
	  workingDayItem.addDragBoundsListener(this, this);
	  this.putLayer(workingDayItem, WORKINGDAY_LAYER);
	  
	  workingDayItem.addMouseMotionListener(dmh);
	  this.add(workingDayItem);
	  
	  int startAt = maxTopTimeSlot-postWorkMins;
	  workingDayItem = new DiaryBgItem(true, "pm",
	  startAt, (24 * 60)-startAt, null);
	  workingDayItem.setBackground(Color.gray);
	  workingDayItem.addDragBoundsListener(this, this);
	  this.putLayer(workingDayItem, WORKINGDAY_LAYER);
	  workingDayItem.addMouseMotionListener(dmh);

	  this.add(workingDayItem);
    }
    else {

	  DiaryBgItem workingDayItem = new DiaryBgItem(true, "closed", 0,
	  (24 * 60), null);
	  workingDayItem.setBackground(new Color(255, 200, 200));
	  workingDayItem.addDragBoundsListener(this, this);
	  this.putLayer(workingDayItem, WORKINGDAY_LAYER);
	  workingDayItem.addMouseMotionListener(dmh);

      this.add(workingDayItem);
    }
  }
  /**
   * Walks backwards so removing a child does not skip the next one.
   */
  private void removeWorkingDayItems() {
    // Removes every item that blocks the diary.
    for (int i = getComponentCount()-1; i >= 0; i--) {
      Component c = getComponent(i);
      if ((c instanceof DiaryBgItem) && ((DiaryBgItem)c).getBlocksDiary()) {
        remove(c);
      }
    }
  }
  // Scrolls by one minute when the given point and height reach past the visible part of the day.
  public void scrollToView(Point thePoint, int inPixels, Point sp) {
    
    if ((thePoint.x > 0) && (thePoint.x < this.getSize().width)) {
      int oldTopTimeSlot = topTimeSlot;
      int newTimeSlot = getMinsPastMidnightAt(thePoint.y);
      
      if (newTimeSlot < topTimeSlot) {
        // Reposition mouse cursor while panel updates.
        try {
          Robot r = new Robot();
          r.mouseMove(sp.x, sp.y+1);
        } catch (Exception e) {}
        scrollUp();
      }
      else if (newTimeSlot + (int) (inPixels / this.getPixelsPerMinute()) >
               lastVisibleTime()) {
         // Reposition mouse cursor while panel updates.
        try {
          Robot r = new Robot();
          r.mouseMove(sp.x, sp.y-1);
        } catch (Exception e) {}
        scrollDown();
      }
    }
  }
  
  
  /**
   * Top minute plus the minutes that fit below the title.
   */
  private int lastVisibleTime() {
    Dimension size = this.getSize();
    return topTimeSlot +
        (int) ( (size.height-getTitleHeight()) / this.getPixelsPerMinute());
  }
  
  /**
   * Show the string in the popup tool tip window.
   */
  private void setScheduleTipText(Component parent, int absX, int absY, String tipText) {
	  if (ttManager != null) {
		  Point p = new Point(absX, absY);
		  if (parent != null) {
			  p = SwingUtilities.convertPoint(parent, p, this);
		  }
		  ttManager.showDiaryToolTip(this, p.x, p.y, tipText);
	  }
  }
  
  public void updateDayFont() {
  	updateDayFont(true);
  }
  
  /**
   * The flag chooses whether the hour and minute fonts, and with them the time column width, are
   * reloaded as well as the title font.
   */
  public void updateDayFont(boolean rehourt) {
  	  titleLabel.reloadFont();
  	  if (rehourt) {
      	reloadHourAndMinuteFont();
  	  }
      doLayout();
  }
  
  /**
   * Reads the fonts from settings with bold 24 and 18 point defaults and recomputes the time
   * column with 24 extra pixels.
   */
  protected void reloadHourAndMinuteFont() {
  	hourFont = NCaseUI.getFont("Diary.day.hourFont", new Font("Arial", Font.BOLD, 24));
    minuteFont = NCaseUI.getFont("Diary.day.minuteFont", new Font("Arial", Font.BOLD, 18));
    calcTimeMargin(24);
  }
  
  /**
   * Uses the title's preferred height, not its current one, so layout is right even before the
   * title has been sized. Every y below the title is measured from this value.
   */
  private int getTitleHeight() {
      return titleLabel.getPreferredHeight();
  }

    /**
     * Update the UI strings.
     */
    public void updateUILocale() {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            
            if (c instanceof LocaleListener) {
                ((LocaleListener)c).updateUILocale();
            }
        }
    }
    
  /**
   * Drops references and all children. Methods that use the title, buttons or model fail
   * afterwards, so the panel must not be used again. Errors from the model's dispose are ignored.
   */
  public void dispose() {
    dayListener = null;
    hourFont = null;
    minuteFont = null;
    timeLine = null;
    scheduleList = null;
    scheduleIndex = null;
    titleLabel = null;
    yesterdayButton = null;
    tomorrowButton = null;
    scrollBar = null;
    selectPanel = null;
    dmh = null;
    actionHandler = null;
    diarymh = null;
    dayDate = null;

    try {
      dayModel.dispose();
    }
    catch (Exception e) {}

    dayModel = null;

    editor = null;
    wasSelectedUID = null;
    pmh = null;
	ttManager = null;
	theEntity = null;
	
	this.removeAll();
  }
  
// Style small buttons for changing 'today' date by +/- one day.
private static class UpDownButton
  extends JButton {

  DiaryDayForEntity owner; // one-to-one
  /**
   * Sizes both icons 5 pixels smaller than the title height, loads the roll-over image from the
   * same name plus "ro", and starts hidden until the owner enables it.
   */
  public UpDownButton(DiaryDayForEntity owner, String gif, String action) {

	this.owner = owner;

    this.setOpaque(false);
    Dimension bDimension = new Dimension(owner.getTitleHeight()-5, owner.getTitleHeight()-5);
    Thumbnail foo = new Thumbnail(NCaseUI.getIcon(gif+".gif"));
    
    foo.setPreferredSize(bDimension);
    this.setIcon(foo);
    
    this.setActionCommand(action);
    this.setBorderPainted(false);
    this.setContentAreaFilled(false);
    // Keeps the button simple
    this.setBorder(BorderFactory.createEtchedBorder(Color.white, Color.gray));
    this.setFocusPainted(false);
    this.setRolloverEnabled(true);
    
    foo = new Thumbnail(NCaseUI.getIcon(gif+"ro.gif"));
    foo.setPreferredSize(bDimension);
    this.setRolloverIcon(foo);
    
    this.setVisible(false);
  }
}

/**
 * Text to display over the diary page, where only the letters contribute to the shape, not the background.
 */
private static class DayLabel 
     extends JPanel 
     implements MouseListener {
    
    private ActionListener actionListener = null;   // inform of action
    private String label;
    private Font labelFont;
    private int index;  // Layout index, i.e. 1 means rightmost, then 2, 3 for lefter ones.
    private String uid;
    private DiaryDayForEntity owner; // one-to-one.

    /**
     * A fresh uid is generated here, and addBgItem replaces it when the stored event already has
     * one.
     */
    public DayLabel(DiaryDayForEntity owner, int index, String text, ActionListener handler) {
    	super();
    	this.owner = owner;
    	this.index = index;
        actionListener = handler;
        label = text;
    	this.addMouseListener(this);
    	this.setLayout(null);
    	this.setOpaque(false);
    	this.setBorder(BorderFactory.createLineBorder(Color.gray));
    	labelFont = NCaseUI.getFont("Diary.daylabel.font", new Font("Arial", Font.BOLD, 14)); 
    	uid = DicomDict.uniqueInstanceID(this);
    }

    public void setProps(Hdr dragValues) {
        setText(dragValues.getString("Event Comments", ""));
	  	this.repaint();
    }

    public String getText() {
      return label;
    }
    public void setText(String text) {
        label = text;
	  	this.repaint();
    }
    public void setUID(String uid) {
  	  this.uid = uid;
    }
    public String getUID() {
  	  return uid;
    }
    public int getIndex() {
      return index;
    }
    /**
     * One letter is drawn per row, so the column only needs the width of a wide letter plus 4
     * pixels.
     */
    public int getPreferredWidth() {
    	return getFontMetrics(labelFont).stringWidth("W")+4;
    }
    /**
     * If you can drag bounds, you can also drag label.
     */
    public void addDragBoundsListener(MouseHandler handler) {
        this.addMouseListener (handler);
        this.addMouseMotionListener(handler);
    }
    public void addDragBoundsListener(MouseListener handler, MouseMotionListener motionhandler) {
        this.addMouseListener (handler);
        this.addMouseMotionListener(motionhandler);
    }

    /**
     * A vertical gradient runs from translucent white to the label colour at alpha 200. The
     * letters run downwards one per row and restart after a blank row, so "ABC" reads A, B, C,
     * blank, A, B and so on down the page.
     */
    public void paintComponent(Graphics g) {
    	super.paintComponent(g);
    	// Paint a gradient over the whole label.
    	Graphics2D g2d = (Graphics2D)g;
        Dimension d = getSize();
        
        int alpha = 200;
        Color c1 = new Color(255, 255, 255, alpha);
        Color col = getBackground();
        Color c2 = new Color(col.getRed(), col.getGreen(), col.getBlue(), alpha);
	    g2d.setPaint(new GradientPaint(0,0,c1, 0, d.height, c2, true));
	    g.fillRect(0, 0, d.width, d.height);
	    
        g.setFont(labelFont);
        FontMetrics fm = getFontMetrics(labelFont);
        int charHeight = fm.getHeight();
        int charBaseline = charHeight;
	    
	    // The letters are written downwards, one per line, repeating after a blank line.
	    int charNum = 0, maxCharNum = label.length()-1;
	    g.setColor(Color.black);
	    String s;
	    // The loop runs one row past the height, so the last letter may be cut off at the bottom.
	    for (int y = charBaseline; y < d.height+charBaseline; y += charHeight) {
		    if (charNum > maxCharNum) {
		    	s = "";
		    	charNum = 0;
		    }
		    else {
		    	s = label.substring(charNum, charNum+1);
		    	charNum++;
		    }
		    g.drawString(s, (d.width - fm.stringWidth(s))/2, y);
	    }	    	    
      
    }
    
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    
    public void mouseClicked(MouseEvent e) {
      
    	}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

}

/**
 * A speech-bubble remark over a time range, whose text can be edited in place.
 */
  private static class DiaryRemark
   extends JPanel
   implements ActionListener, DocumentListener, MouseMotionListener {
	  
    private ActionListener actionListener = null;   // told when the text is updated.
    private String label; // just the initial label.
    private int start, duration; // from and duration mins.
    private Font remarkFont;
    private JTextArea area;
	// Handles.
    private Extender startExtender, endExtender;
    private String uid;
	private long lastUpdate = 0;
	private int numLines = 0;
	private Timer timer = null;
	private DiaryDayForEntity owner; // one-to-one.

    /**
     * The bubble holds an editable text area and two Extender handles for dragging its start and
     * end. It listens to its own document to commit edits.
     */
    public DiaryRemark(DiaryDayForEntity owner, String text, int start, int duration, ActionListener handler) {
    	super();
    	this.owner = owner;
        actionListener = handler;
        label = text;
        this.start = start;
        this.duration = duration;
    	this.setLayout(null);
    	this.setOpaque(false);
    	this.setBackground(Color.white);
    	remarkFont = NCaseUI.getFont("Diary.remark.font", new Font("Arial", Font.BOLD, 16));
    	area = new JTextArea();
    	area.setFont(remarkFont);
    	area.setText(text);
    	area.getDocument().addDocumentListener(this);
    	add(area);
		startExtender = new Extender();
    	add(startExtender);
    	endExtender = new Extender(2);
    	add(endExtender);
    	
    	uid = DicomDict.uniqueInstanceID(this);
        this.addMouseMotionListener(this);
    }

    /**
     * The document listener is detached while setting the text, so a programmatic change neither
     * turns the bubble yellow nor reports an update. The line count is then synced to the new
     * text.
     */
    public void setText(String text) {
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
    public void setUID(String uid) {
  	  this.uid = uid;
    }
    public String getUID() {
  	  return uid;
    }
    public int getDurationMins() {
    	return duration;
    }
    public void setDurationMins(int mins) {
    	duration = mins;
    }
    public int getStartMins() {
    	return start;
    }
    public void setStartMins(int mins) {
    	start = mins;
    }
    /**
     * For a 100-pixel-high remark the tail is 20 high, the bubble 76 and the corner radius 25.
     * Below 30 pixels there is no tail, and the radius never exceeds 40.
     */
    public void paint(Graphics g) {
    	Dimension d = getSize();
    	g.setColor(this.getBackground());
        // The drawn tail.
    	int tailHeight = d.height/5;
    	// Prevent pointy tails crossing bubble heads.
    	if (d.height < 30) tailHeight = 0;
    	int bubbleHeight = d.height-(tailHeight+4);

    	// The arc size of the rounded corners.
    	int cornerRadius = bubbleHeight/3;
        if (cornerRadius > 40) cornerRadius = 40;
    	g.fillRoundRect(2, 2, d.width-4, bubbleHeight, cornerRadius, cornerRadius);
    	g.setFont(remarkFont);
    	// The tail is drawn below the bubble, pointing down.
    	int xs[] = new int[3];
    	int ys[] = new int[3];
    	// The tail is a fifth of the bubble width, capped at 25, and starts just after the left
    	// corner curve.
    	int tailWidth = (d.width-4)/5; // space occupied directly under the bubble.
        if (tailWidth > 25) {
            tailWidth = 25;
            
        }
    	
    	xs[0] = 2+cornerRadius; // left point of the tail
    	xs[1] = 2+cornerRadius+tailWidth/2;
    	xs[2] = 2+cornerRadius+tailWidth; // right point of the tail.
    	ys[0] = 2+bubbleHeight;
    	ys[1] = d.height-2;
    	ys[2] = 2+bubbleHeight;
    	
    	g.setColor(Color.black);
    	
		g.drawRoundRect(2, 2, d.width-4, bubbleHeight, cornerRadius, cornerRadius);
    	if (tailHeight > 0) {
    		g.setColor(this.getBackground());
    		g.fillPolygon(xs, ys, 3);
    		g.setColor(Color.black);
    		g.drawPolygon(xs, ys, 3);
    		g.setColor(this.getBackground());
    		// Redraws the tail's top edge in the fill colour so the outline of the bubble does not
    		// cut across the tail's opening.
    		g.drawLine(xs[0], 2+bubbleHeight, xs[2], 2+bubbleHeight);
    	}
    	paintChildren(g);
    }
    /**
     * If you can drag bounds, you can also drag label.
     */
    public void addDragBoundsListener(MouseHandler handler) {
        startExtender.addMouseListener (handler);
        startExtender.addMouseMotionListener(handler);
        endExtender.addMouseListener (handler);
        endExtender.addMouseMotionListener(handler);
		this.addMouseListener (handler);
		this.addMouseMotionListener(handler);
    }
    public void addDragBoundsListener(MouseListener mh, MouseMotionListener mm) {
        startExtender.addMouseListener (mh);
        startExtender.addMouseMotionListener(mm);
        endExtender.addMouseListener (mh);
        endExtender.addMouseMotionListener(mm);
		this.addMouseListener (mh);
		this.addMouseMotionListener(mm);
    }
    
    public void doLayout() {
    	Dimension d = getSize();
    	int tailHeight = d.height/5;
    	if (d.height < 30) tailHeight = 0;
    	int bubbleHeight = d.height-(tailHeight+4);
    	
        int cornerRadius = bubbleHeight/3;
        if (cornerRadius > 40) cornerRadius = 40;
		// When the text needs more than the width minus 30 or the bubble height minus 16, the area
		// drops to plain 8-point type. The configured font returns once the text fits again.
		Dimension pref = getPreferredAreaSize();

		// Use a small font when the text doesn't fit the bubble.
		if (pref.width > d.width - 30 || pref.height > bubbleHeight - 16) {
			Font f = area.getFont();
			if (f.getSize() > 8) {
				area.setFont(new Font(f.getFontName(), Font.PLAIN, 8));
			}
		}
		else {
			if (!area.getFont().equals(remarkFont)) {
				// Put the size back once the text fits again.
				area.setFont(remarkFont);
			}
		}
		// Keep the text inside the rounded corners.
    	area.setBounds(cornerRadius/2, cornerRadius/2, d.width-cornerRadius, bubbleHeight-cornerRadius);

        // Our twin extender bars at the top and bottom
    	startExtender.setBounds(0, 0, d.width, 5);
    	// The handles are 5-pixel strips along the top and the bottom edge of the remark.
    	endExtender.setBounds(0, d.height-6, d.width, 5);
    }

    /**
     * The size of the remark JTextArea without the padding of the drawn bubble or the drawn bubble ends.
     */
	public Dimension getPreferredAreaSize() {
		FontMetrics fm = getFontMetrics(remarkFont);
		// The width is the longest line plus 24 pixels. The height counts newline characters, so
		// text without any newline gets a height of 0.
		int width = fm.stringWidth(getMaxLine())+24; // offset from left edge.
		int height = countCRS(area.getText())*fm.getHeight();
		return new Dimension(width, height);
	}

    /**
     * The size of area and padding
     */
    public Dimension getPreferredSize() {

    	// The padding must match doLayout: an area of 200x40 becomes 230 wide and 40+50+20 = 110
    	// high.
    	Dimension size = getPreferredAreaSize();
    	// Hmm - hardwired layout style, must be in sync with doLayout.
    	size.height += (5*size.height/4)+20;
    	size.width += 30;
    	
        return size;
        }
        
    private String getMaxLine() {
    	String text = area.getText();
		int n = 0;
		int m = 0;
		String offender = "";
		// Scans newline by newline and keeps the longest segment, including the text after the
		// last newline: "ab\ncdef\ng" gives "cdef".
		while ((n = text.indexOf("\n", n)) >= 0) {
			if (n > m && n-m > offender.length()) {
				offender = text.substring(m, n);
			}
			n++;
			if (n >= text.length()) break;
			m = n;
		}
		if (text.length()-m > offender.length()) {
			offender = text.substring(m);
		}
		return offender;
    }
	
	// Say text change.
	private void fireUpdateTextEvent() {
		if (actionListener == null) return;
		   
		actionListener.actionPerformed (new ActionEvent (this, ActionEvent.ACTION_PERFORMED, "UpdateRemark"));
	}
	
	/**
	 * Deleting text only restarts the commit timer and updates the line count; a lost line does
	 * not commit.
	 */
	public void removeUpdate(DocumentEvent evt) {
		
				resetTimer();

		numLines = countCRS(area.getText());

	}
	
	/**
	 * Every insert restarts the timer. An insert that adds a newline commits at once: the timer is
	 * stopped, the colours reset and the listener told.
	 */
	public void insertUpdate(DocumentEvent evt) {
		
				resetTimer();

				int count = countCRS(area.getText());
		if (count > numLines) {

			numLines = count;
			
			// A new line commits the edit at once.
			if (timer != null) {
				timer.stop();
				timer = null;
			}
			lastUpdate = System.currentTimeMillis();
			area.setBackground(Color.white);
			setBackground(Color.white);

			fireUpdateTextEvent();
			
		}

	}
	
	public void changedUpdate(DocumentEvent evt) {
		
					resetTimer();
    			
			numLines = countCRS(area.getText());

	}
	
	/**
	 * Turns the bubble yellow while editing and restarts a repeating 2-second timer. Each edit
	 * pushes the commit back.
	 */
	private void resetTimer() {
		
            // Show that the text is being edited.
			area.setBackground (Color.yellow);
			setBackground (Color.yellow);

			// Restart the timer, in case you are about to do several edits.
			if (timer != null) {
				timer.stop();
				timer = null;
			}
			// This will only kick in if the user has finished editing (so far).
			lastUpdate = System.currentTimeMillis();
			timer = new Timer (2000, this);
			timer.setRepeats (true);
			timer.start();

	}
	
	/**
	 * Ignores anything but the timer. Each tick commits only when at least 2000 ms have passed
	 * since the last edit, then stops the timer and clears the yellow.
	 */
	public void actionPerformed (ActionEvent evt) {
		
		if (evt.getSource() != timer) {
			return;
		}
			if (System.currentTimeMillis() - lastUpdate >= 2000) {
				timer.stop();
				timer = null;
				lastUpdate = System.currentTimeMillis();
				area.setBackground(Color.white);
				setBackground(Color.white);

				fireUpdateTextEvent();
			}
	}
	
	/**
	 * Counts newline characters: "a\nb\n" gives 2, and an empty string gives 0.
	 */
	private int countCRS(String s) {
	    int n;
	    int m = 0;
	    int count = 0;
		do {
			n = s.indexOf("\n", m);
			if (n >= 0) {
				count++;
				m = n+1;
				if (m >= s.length()) break;
			}
		} while (n >= 0);
		return count;
	}
	
  }
  
  /**
   * Rubber band panel to select the specific days schedule.
   */
  private static class SelectingPanel
      extends JPanel 
     implements MouseListener {

	private ActionListener actionListener = null;// inform of selected range action event
	private DiaryDayForEntity owner; // one-to-one
	
    /**
     * Placed by drawDaySelectingPanel, so the starting size is replaced before it is first shown.
     */
    public SelectingPanel(DiaryDayForEntity father) {
    	super();
        setSize(new Dimension(200, 200));

        this.owner = father;
    	setLayout(null);
    	addMouseListener(this);
    }
    
    public void addActionListener(ActionListener listener) {
    	actionListener = listener;
    }
    /**
     * Fills with translucent green, alpha 100, so the page shows through the band.
     */
    public void paint(Graphics g) {
    	g.setColor(new Color(0, 255, 0, 100));
        g.fillRect(0, 0, getWidth(), getHeight());
    }
   
    /**
     * Only a right press opens the menu, and only after setActionHandler has supplied a listener.
     */
    public void mousePressed(MouseEvent e) {
    	if (SwingUtilities.isRightMouseButton(e)) {
    		if (actionListener != null) {
    			showDiaryBgMenu(this, e.getX(), e.getY(), actionListener);
    		}
    	}
   }
    public void mouseReleased(MouseEvent e) {
	}
    
    public void mouseClicked(MouseEvent e) {
    	
    }
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

	/**
	 * Each item carries a fixed action command and the same listener, so the listener tells the
	 * choices apart by command. The menu opens at the press point.
	 */
	private void showDiaryBgMenu(JComponent parent, int x, int y, ActionListener listener) {

		JPopupMenu popupItem = new JPopupMenu();
		popupItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));

		JMenuItem menuItem = new JMenuItem(NCaseUI.getTranslation("Today is.."),
				NCaseUI.getIcon("splash.gif"));
		menuItem.setActionCommand("todayis");
		menuItem.addActionListener(listener);
    	menuItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
		popupItem.add(menuItem);

		menuItem = new JMenuItem(NCaseUI.getTranslation("This Time Everyday is.."),
		NCaseUI.getIcon("splash.gif"));
		menuItem.setActionCommand("timeis");
		menuItem.addActionListener(listener);
    	menuItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
		popupItem.add(menuItem);
		
		menuItem = new JMenuItem(NCaseUI.getTranslation("Repeating Event.."),
		NCaseUI.getIcon("splash.gif"));
		menuItem.setActionCommand("repeatingevent");
		menuItem.addActionListener(listener);
    	menuItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
		popupItem.add(menuItem);
		
		menuItem = new JMenuItem(NCaseUI.getTranslation("Reserve Slot(s).."),
		NCaseUI.getIcon("splash.gif"));
		menuItem.setActionCommand("reserve");
		menuItem.addActionListener(listener);
    	menuItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
		popupItem.add(menuItem);
		
		menuItem = new JMenuItem(NCaseUI.getTranslation("Key Person.."),
		NCaseUI.getIcon("splash.gif"));
		menuItem.setActionCommand("keyp");
		menuItem.addActionListener(listener);
    	menuItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
		popupItem.add(menuItem);
		
		menuItem = new JMenuItem(NCaseUI.getTranslation("Key Resource.."),
		NCaseUI.getIcon("splash.gif"));
		menuItem.setActionCommand("keyr");
		menuItem.addActionListener(listener);
    	menuItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
		popupItem.add(menuItem);
		
		menuItem = new JMenuItem(NCaseUI.getTranslation("Remark.."),
		NCaseUI.getIcon("splash.gif"));
		menuItem.setActionCommand("remark");
		menuItem.addActionListener(listener);
    	menuItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
		popupItem.add(menuItem);
		
		popupItem.show(parent, x, y);
	}
  }
  /**
   * Non-static so it can read the day's scroll, scale and model. pressedY holds the press position
   * in day coordinates, and pressedBut the button that started the gesture.
   */
  private class DayMouseHandler extends MouseHandler {

    private int pressedY = -1;
    private int pressedBut = -1;

	
    public void mouseClicked(MouseEvent evt) {

    }
    public void mouseEntered(MouseEvent evt){
    	setScheduleTipText( (Component)evt.getSource(), 0, 0, null);
    }

    public void mouseExited(MouseEvent evt) {
    	setScheduleTipText( (Component)evt.getSource(), 0, 0, null);
    }

    /**
     * For a press on an Extender, the handle's and its parent's y are added, turning the point
     * into day coordinates. Only a left press inside the page hides any old band.
     */
    public void mousePressed(MouseEvent evt) {
    	
    	setScheduleTipText( (Component)evt.getSource(), 0, 0, null);
		Object obj = evt.getSource();
	  	int x = evt.getX(), y = evt.getY();
	  	if (obj instanceof Extender) {
	  		y += ((Extender)obj).getLocation().y;
	  		y += ((Extender)obj).getParent().getLocation().y;
			isSchedulePanelAction( ((Extender)obj).getParent());
		}
		
	    pressedY = y;
		pressedBut = evt.getButton();

        if (pressedBut == MouseEvent.BUTTON1) {
    		    // Action within the panel, but not over any visible item
    		    if (isPanelAction(obj, x, y)) {
				// The panel is invisible until the user moves the mouse.
    			  	setDaySelectPanelVisible(false);
    			  	}
        	}
    		else if (pressedBut == MouseEvent.BUTTON3) {
    		}
    }
	public void mouseReleased(MouseEvent evt) {
		setScheduleTipText( (Component)evt.getSource(), 0, 0, null);
  	  	Object obj = evt.getSource();
	  	if (obj instanceof Extender) {
  	  		setDaySelectPanelVisible(false);
		}
	}   
	
    /**
     * With the left button held over the page or a handle, the band is drawn from the pressed y to
     * the current y.
     */
    public void mouseDragged(MouseEvent evt) {

  	  NCaseUI.notDead = true;    	
	  	int x = evt.getX(), y = evt.getY();

	  	Object obj = evt.getSource();
	  	if (obj instanceof Extender) {
			y += ((Extender)obj).getLocation().y;
			y += ((Extender)obj).getParent().getLocation().y;
		}
	  	
		if (pressedBut == MouseEvent.BUTTON1) // Mode for making schedule choices.
		{
			boolean action = (obj instanceof Extender) || isPanelAction(obj, x, y);
    			if (action) {  	
					setDaySelectPanelVisible(true);
					// Regardless of where the pointer is now, we simply draw from initial pressed position to current.
					drawDaySelectingPanel(pressedY, y);
					
    			}

		}
		else if (pressedBut == MouseEvent.BUTTON3) {

        }
    }  
    /**
     * Sources are the day itself and the working-day bars, which register this handler directly;
     * points on a bar are converted into day coordinates first. A tip is shown only for items that
     * need one and differ from the last; anything else clears it.
     */
    public void mouseMoved(MouseEvent e) {

	  	NCaseUI.notDead = true;    	

		int x = e.getX(), y = e.getY();
	  	Component obj = (Component)e.getSource();
	    if (obj instanceof DiaryBgItem) {
	    	// Work in the coordinates of the day for background items.
				Component parent = obj.getParent();
				Point p = SwingUtilities.convertPoint(obj, new Point(x, y), parent);
				x = p.x;
				y = p.y;
				obj = parent;
	    }	
    Dimension size = obj.getSize();
		Rectangle pageRect = new Rectangle(getDiaryLeftMargin(), getTitleHeight(), size.width-getDiaryRightMargin(),
							 size.height-getTitleHeight());
		
	  	Hdr keyval = dayModel.findItemOnPage (x, y, pageRect, topTimeSlot, getPixelsPerMinute());
	    if (keyval.size() > 0 && keyval.getBoolean("needsToolTip")) {
	    		String UID = keyval.getString("Study UID");
	    		// Only show the tip again when the pointer moves to another item.
	    		if (UID != null && UID.length() > 0 && !UID.equals(lastToolTipUID)) {
		    		lastToolTipUID = UID;
		    		setScheduleTipText(obj, x, y, "\n"+
		    			"Start Time:"+NCaseUI.getFormattedTime(keyval.getString("Study Time", ""))+"\n"+	
		    			DicomName.getFormattedName(keyval.getString("Patient Name", ""))+"\n"+
		    			"DOB:"+NCaseUI.getFormattedDate(keyval.getString("DOB", ""))+"\n"+	    			
		    			keyval.getString("Procedure Code", "")+" - "+keyval.getString("Procedure", "")+"\n"+
		    			"Accession Number:"+keyval.getString("Accession Number", "")+"\n\n");
	    		}
	    	}	    	
		else {
			setScheduleTipText(obj, x, y, null);
			lastToolTipUID = null;
		}	
  	}  

  }
}
