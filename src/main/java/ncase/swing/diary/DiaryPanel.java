/*
 * Shows a scheduling diary in a Swing pane: a day, multi-day or month view of booked items beside
 * a SideBar of calendar, site filter, modality filter and pending requests. setupPanel supplies
 * field names, setRequest and setSchedule copy QueryListModel rows into parallel lists, and
 * loadRequestData and loadScheduleData turn those rows into maps for the child panels. The inner
 * mouse handler drags a ghost panel and on release rewrites the lists and fires INSERT, UPDATE or
 * REMOVE; the action handler maps menu commands onto status changes. Listeners can refuse UPDATE
 * and CANCEL, and the status changes then restore the old values. Date or view changes fire a
 * QUERY that shows the wait cursor until setSchedule runs.
 */
package ncase.swing.diary;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ncase.forms.DiaryRoomSelector;
import ncase.forms.calendar.CalendarEvent;
import ncase.forms.calendar.CalendarListener;
import ncase.forms.calendar.CalendarPanel;
import ncase.query.Secretary;
import ncase.swing.CancelOrderMenu;
import ncase.swing.DiaryChangeListener;
import ncase.swing.DiaryToolTip;
import ncase.swing.DiaryToolTipManager;
import ncase.swing.LabelledComponent;
import ncase.swing.ModalitySelector;
import ncase.swing.MouseHandler;
import ncase.swing.SideBar;
import ncase.swing.diary.childrenGUI.ActionHandler;
import ncase.swing.diary.childrenGUI.AdjustmentHandler;
import ncase.swing.diary.childrenGUI.DiaryDayPanel;
import ncase.swing.diary.childrenGUI.DiaryDayProperties;
import ncase.swing.diary.childrenGUI.DiaryEventProperties;
import ncase.swing.diary.childrenGUI.DiaryItem;
import ncase.swing.diary.childrenGUI.DiaryMonthPanel;
import ncase.swing.diary.childrenGUI.DiaryMovingPanel;
import ncase.swing.diary.childrenGUI.DiaryReqPanel;
import ncase.swing.diary.childrenGUI.DiarySCPanel;
import ncase.swing.diary.childrenGUI.DiarySIPanel;
import ncase.swing.diary.childrenGUI.MultiDayPanel;
import ncase.swing.settings.DiaryImageKey;
import ncase.tree.QueryListModel;
import ncase.tree.Thumbnail;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.DicomName;
import ncase.util.EntityInfo;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;

/**
 * Listens to its own mouse motion and that of several children only to set NCaseUI.notDead, takes
 * presses on the request list to preset the site filter's modality, and takes CalendarPanel
 * choices as new panel dates.
 */
public class DiaryPanel
		extends JLayeredPane
				implements DiaryToolTipManager, MouseListener, MouseMotionListener, CalendarListener {
	/**
	 * JLayeredPane draws higher layer numbers above lower ones, so the drag ghost and tooltip
	 * (both 110) float over the views and SideBar at 105, and the scPanel dialog at 120 sits above
	 * them all.
	 */
	protected static final int DIARY_LAYER = 105;
	protected static final int CURSOR_LAYER = 110;
	protected static final int TOOLTIP_LAYER = 110;
	protected static final int DIALOG_LAYER = 120;
	private static final long serialVersionUID = 20070422064938L;
	/**
	 * Only the no-argument constructor sets this background; paintComponent fills the whole pane
	 * with getBackground before drawing the translucent content area.
	 */
	private static final Color DEFAULT_BG_COLOR = new Color(0, 78, 152);
	private static final Dimension DEFAULT_BG_SIZE = new Dimension(1000, 720);
	//Placeholders for the 3 displayed fields
	private int[] dayDisplayValue = {0, 1, 2};
	//Current Request items
	private ArrayList requestList; // String[]['info keys']
	/**
	 * Holds one Integer per requestList row at the same position. setRequest numbers them 0, 1,
	 * 2..., loadRequestData resets each to its position, and confirmDrop sets -1 on a row that has
	 * been dropped into the diary so it can be purged.
	 */
	private ArrayList requestID; // Integer
	//Current Schedule items
	private ArrayList scheduleList;//String[]['info keys']
	/**
	 * Per schedule row: [0] the study date compared with the panel date range, [1] the start time,
	 * and [2] the duration in minutes only when setSchedule ran with a durationName; readers test
	 * length == 3 before using [2].
	 */
	private ArrayList scheduleDate;//String[0:StudyDate 1:TimeStarted 2:Duration]
	/**
	 * scheduleList, scheduleDate and scheduleID are parallel: the adds and removes in this class
	 * touch all three at the same position. IDs are handed out as the last ID plus one and are not
	 * renumbered after a removal, so code finds a row by scanning for its ID rather than using the
	 * ID as an index.
	 */
	private ArrayList scheduleID;//Integer
	//Schedule panel main fields
	private String[] typeNames; // String['info keys']
	/**
	 * Field names used as item labels; dayDisplayValue holds positions in this array, which the
	 * convertShowIndex methods turn into positions in schedule or request rows by matching names.
	 */
	private String[] showfieldNames; // String['info keys']
	/**
	 * Column order of each scheduleList row and of the titles sent in schedule events; setSchedule
	 * replaces it with all field names of the model.
	 */
	private String[] scfieldNames; // String['info keys']
	/**
	 * Column order of each requestList row, rebuilt from the model's fields in setRequest; the
	 * request status change, loadRequestData and isDeScheduled read it.
	 */
	private String[] rqfieldNames; // String['info keys']
	/**
	 * Model field name for the study date, set by setupPanel; it is the only key in QUERY events
	 * and the key for date values appended to INSERT, UPDATE and REMOVE events.
	 */
	private String dateName;
	private String sTimeName;
	/**
	 * When null, setSchedule stores only date and start time for each row and siPanel is told
	 * there is no duration.
	 */
	private String durationName;
	/**
	 * The view chosen by setDiaryType; confirmDrop, mouseDragged and setProcedureVisible test its
	 * type to skip work in the month view or outside the day view.
	 */
	private javax.swing.JComponent currentPanel;
	/**
	 * Created by the first addDiaryListener; while it is null fireDiaryEvent reports success
	 * without sending anything, appointment letters included.
	 */
	private Vector diaryListenerList;
	/**
	 * Receives the visibility and day-count notices of the inform methods; the constructors create
	 * it before setPanel because loadSelections already notifies it.
	 */
	private Vector changeListeners;
	//Current date values
	private Calendar calendar;
	private CalendarPanel calPanel;
	/**
	 * Its getSelection string decides which rows setSchedule keeps, and its action events make the
	 * action handler rerun setSchedule on the last model.
	 */
	public ModalitySelector modFilter;
	private LabelledComponent lblModFilter;
	private DiaryRoomSelector filter;
	private DiaryReqPanel reqPanel;
	private DiaryDayPanel dayPanel;
	private MultiDayPanel weekPanel;
	private DiaryMonthPanel monthPanel;
	private DiarySCPanel scPanel;
	private DiarySIPanel siPanel;
	/**
	 * Outline moved during drags; on release its top edge, not the pointer, decides the new start
	 * time, and a left-button release hides it again.
	 */
	private DiaryMovingPanel movingPanel;
	private DiaryActionHandler actionHandler;
	private DiaryAdjustmentHandler adjustmentHandler;
	private DiaryMouseHandler mouseHandler;
	/**
	 * Remembers the procedure details choice so that returning to the DAY view restores siPanel
	 * even if the choice was made in another view.
	 */
	private boolean showProcedureDetails = false;
	/**
	 * Shared floating tooltip driven through the DiaryToolTipManager methods; updateTooltip swaps
	 * in a new instance at the same bounds.
	 */
	private DiaryToolTip tooltip;

	/**
	 * Changes the status of the request selected in reqPanel, sends it as UPDATE when the new
	 * value is WAITING and as CANCEL otherwise, and on acceptance drops the request from the local
	 * lists and reloads the pending panel. A refusal restores the row from the copy taken before
	 * editing.
	 */
	private void changeRequestItemStatus(String knewVal, String reason) {
		Integer integerID = reqPanel.getRequestPanelID();
		if (integerID == null) {
			System.out.println("DiaryPanel changeRequestItem status is no longer current");
			return;
		}
		int id = integerID.intValue();
		int index = -1;
		for (int i = 0; i < requestID.size(); i++) {
			if (((Integer) requestID.get(i)).intValue() == id) {
				index = i;
				break;
			}
		}
		if (index < 0 || rqfieldNames == null) {
			System.out.println("DiaryPanel unexpected pending status change ID");
			return;
		}
		// The row array is edited in place so the status shows up in the sent values; the clone is
		// the rollback copy.
		String[] letterList = (String[]) requestList.get(index);
		String[] saved = letterList.clone();
		Vector titles = new Vector();
		Vector values = new Vector();
		// Only fields named status or study status, in any letter case, take the new value; with
		// fields {Patient Name, Status} the second column becomes the new value.
		for (int i = 0; i < rqfieldNames.length; i++) {
			if ("status".equalsIgnoreCase(rqfieldNames[i]) ||
					"study status".equalsIgnoreCase(rqfieldNames[i])) {
				letterList[i] = knewVal;
			}
			//null values are not sent
			if (letterList[i] == null) {
				continue;
			}
			titles.add(rqfieldNames[i]);
			values.add(letterList[i]);
		}
		// The reason and the new status follow the row's fields under fixed tag keys; a null
		// reason adds nothing, while an empty reason is still sent.
		if (reason != null) {
			titles.add("[0x0032][0x4000]");
			values.add(reason);
		}
		titles.add("[0x0032][0x000a]");
		values.add(knewVal);
		boolean accepted;
		if ("WAITING".equalsIgnoreCase(knewVal)) {
			accepted = fireDiaryEvent("UPDATE", titles, values);
		}
		else {
			accepted = fireDiaryEvent("CANCEL", titles, values);
		}
		if (!accepted) {
			System.arraycopy(saved, 0, letterList, 0, saved.length);
			return;
		}
		// Both lists lose the same position to stay parallel; loadRequestData then renumbers the
		// remaining IDs to their new positions.
		requestID.remove(index);
		requestList.remove(index);
		cleanRequestPanel();
		loadRequestData();
		return;
	}

	/**
	 * Appends the selected scheduled item's fields, then its date, start time and, when stored,
	 * duration to titles and values. Returns false, leaving the vectors untouched, when the week
	 * view has no current day or the selected ID is not in scheduleID.
	 */
	private boolean loadCurrentSelection(Vector titles, Vector values) {
		DiaryDayPanel checkPanel = dayPanel;
		// In the multi-day view the selection lives in the current day column, not in dayPanel.
		if (weekPanel.isVisible()) {
			DiaryDayPanel multiPanel = weekPanel.getCurrentDay();
			if (multiPanel == null) {
				return false;
			}
			checkPanel = multiPanel;
		}
		int selectedID = checkPanel.getSchedulePanelID();
		int index = -1;
		for (int i = 0; i < scheduleID.size(); i++) {
			if (((Integer) scheduleID.get(i)).intValue() == selectedID) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			System.out.println("DiaryPanel unexpected letter ID");
			return false;
		}
		String[] letterList = (String[]) scheduleList.get(index);
		String[] dateInfo = (String[]) scheduleDate.get(index);
		for (int i = 0; i < scfieldNames.length; i++) {
			titles.add(scfieldNames[i]);
			values.add(letterList[i]);
		}
		titles.add(dateName);
		values.add(dateInfo[0]);
		titles.add(sTimeName);
		values.add(dateInfo[1]);
		if (dateInfo.length == 3) {
			titles.add(durationName);
			values.add(dateInfo[2]);
		}
		return true;
	}

	/**
	 * Sends the selected item as a LETTER event, which fireDiaryEvent hands to the enclosing
	 * Secretary instead of the listeners.
	 */
	private void sendALetter() {
		Vector titles = new Vector();
		Vector values = new Vector();
		if (!loadCurrentSelection(titles, values)) {
			return;
		}
		fireDiaryEvent("LETTER", titles, values);
	}

	/**
	 * Sends the selected scheduled item as Diary.Edit; a listener returning false stops the later
	 * listeners.
	 */
	private void editSelectedOrder(String whichButton) {
		Vector titles = new Vector();
		Vector values = new Vector();
		if (!loadCurrentSelection(titles, values)) {
			return;
		}
		if (fireDiaryEvent("Diary.Edit", titles, values)) {
		}
	}

	/**
	 * Sends the selected scheduled item as Diary.Add so a listener can add an exam to that order.
	 */
	private void addToSelectedOrder(String whichButton) {
		Vector titles = new Vector();
		Vector values = new Vector();
		if (!loadCurrentSelection(titles, values)) {
			return;
		}
		fireDiaryEvent("Diary.Add", titles, values);
	}

	/**
	 * Sets a new status on the selected scheduled item and sends the full row, dates, the current
	 * NCaseUI user, an optional reason and the new status; doSet true sends CANCEL, false sends
	 * UPDATE. On refusal only the status cell is put back; on acceptance the panel label is
	 * updated and the schedule is redrawn from the lists.
	 */
	private void changeDayScheduledItemStatus(String knewVal, String reason,
																						boolean doSet) {
		DiaryDayPanel checkPanel = dayPanel;
		if (weekPanel.isVisible()) {
			DiaryDayPanel multiPanel = weekPanel.getCurrentDay();
			if (multiPanel == null) {
				return;
			}
			checkPanel = multiPanel;
		}
		int selectedID = checkPanel.getSchedulePanelID();
		int index = -1;
		for (int i = 0; i < scheduleID.size(); i++) {
			if (((Integer) scheduleID.get(i)).intValue() == selectedID) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			System.out.println("DiaryPanel unexpected status change ID");
			return;
		}
		String[] letterList = (String[]) scheduleList.get(index);
		String[] dateInfo = (String[]) scheduleDate.get(index);
		Vector titles = new Vector();
		Vector values = new Vector();
		String panelField = null;
		String saveval = null;
		int schedValIndx = -1;
		// schedValIndx and saveval remember the status column so a refused event can restore just
		// that cell; with no status column schedValIndx stays -1 and nothing is restored.
		for (int i = 0; i < scfieldNames.length; i++) {
			titles.add(scfieldNames[i]);
			if ("status".equalsIgnoreCase(scfieldNames[i]) ||
					"study status".equalsIgnoreCase(scfieldNames[i])) {
				saveval = letterList[i];
				letterList[i] = knewVal;
				panelField = scfieldNames[i];
				schedValIndx = i;
			}
			values.add(letterList[i]);
		}
		titles.add(dateName);
		values.add(dateInfo[0]);
		titles.add(sTimeName);
		values.add(dateInfo[1]);
		if (dateInfo.length == 3) {
			titles.add(durationName);
			values.add(dateInfo[2]);
		}
		// A missing or empty user name is sent as UNKNOWN so the user value is never empty.
		String user = NCaseUI.getUser();
		if (user == null || user.length() < 1) {
			user = "UNKNOWN";
		}
		titles.add("[0x0008][0x1070]");
		values.add(user);
		if (reason != null) {
			titles.add("[0x0038][0x0008]");
			values.add(reason);
		}
		titles.add("[0x0032][0x000a]");
		values.add(knewVal);
		if (doSet) {
			if (!fireDiaryEvent("CANCEL", titles, values)) {
				if (schedValIndx >= 0) {
					letterList[schedValIndx] = saveval;
				}
				return;
			}
		}
		else {
			if (!fireDiaryEvent("UPDATE", titles, values)) {
				if (schedValIndx >= 0) {
					letterList[schedValIndx] = saveval;
				}
				return;
			}
		}
		// panelField is the last matching status column name, or null when the rows have none.
		checkPanel.setSchedulePanelValue(panelField, knewVal);
		resetDiaryDisplay(false);
		loadScheduleData();
	}

	/**
	 * Adds a background item with no colour and style -1.
	 */
	private Hdr addDayDiaryStruct(String dr, String comment) {
		return addDayDiaryStruct(dr, comment, null, -1);
	}

	/**
	 * Passes the request to whichever of the day or multi-day views is visible; in the month view
	 * it returns null.
	 */
	private Hdr addDayDiaryStruct(String dr, String comment, Color col,
																int style) {
		if (dayPanel.isVisible()) {
			return dayPanel.fixSelection(dr, comment, col, style);
		}
		if (weekPanel.isVisible()) {
			return weekPanel.fixSelection(dr, comment, col, style);
		}
		return null;
	}

	/**
	 * Commits the scheduling dialog scPanel into the lists and fires INSERT for a new booking or
	 * UPDATE for a moved one, then hides the dialog. doRefresh decides whether dropped requests
	 * are purged and the pending list redrawn now. Returns false without firing when the update
	 * comes from the month view or the stored index is out of range.
	 */
	private boolean confirmDrop(boolean doRefresh) {
		Vector info = scPanel.getPanelValues();
		String[] keys = scPanel.getKeys();
		// With nothing to commit the dialog is closed and the pending list reloaded so the dragged
		// request reappears.
		if (info == null || keys == null || scfieldNames == null) {
			NCaseUI.trace("DiaryPanel", "confirmDrop has no info", 3);
			scPanel.setVisible(false);
			loadRequestData();
			return false;
		}
		// info.get(0) holds values in the dialog's key order; they are rearranged into
		// scfieldNames order, with empty strings for fields the dialog lacks.
		String[] letters = convertKeyList(keys, (String[]) info.get(0),
																			scfieldNames);
		String[] dcmFormDates = (String[]) info.get(1);
		String dbEvent = "INSERT";
		if (scPanel.isUpdate()) {
			dbEvent = "UPDATE";
			if (currentPanel instanceof DiaryMonthPanel) {
				return false;
			}
			int index = scPanel.getUpdateIndex();
			if (index < 0) {
				return false;
			}
			// For an update the index is the schedule row position and only its date entry is
			// replaced; the field values in the row stay as they were.
			scheduleDate.set(index, dcmFormDates);
		}
		else {
			int index = scPanel.getUpdateIndex();
			if (index < 0) {
				return false;
			}
			if (index >= requestList.size()) {
				return false;
			}
			// The request is not removed yet: a placeholder and the ID -1 keep the positions of
			// later requests unchanged, since the index came from the request panel.
			requestList.set(index, new HashMap());
			requestID.set(index, new Integer(-1)); /* marks the entry for removal */
			// Purging runs backwards so removals do not shift rows still to be checked; grouped
			// drops pass false until their last item, so the earlier items' indexes stay valid.
			if (doRefresh) {
				for (int i = requestID.size() - 1; i >= 0; i--) {
					if (((Integer) requestID.get(i)).intValue() < 0) {
						requestList.remove(i);
						requestID.remove(i);
					}
				}
				cleanRequestPanel();
				loadRequestData();
			}
			if (scheduleList == null) {
				scheduleList = new ArrayList();
				scheduleID = new ArrayList();
				scheduleDate = new ArrayList();
			}
			// The new row gets the last ID plus one, or 0 for an empty schedule; IDs {0, 1, 4}
			// give 5.
			scheduleList.add(letters);
			if (scheduleID.size() == 0) {
				scheduleID.add(new Integer(0));
			}
			else {
				scheduleID.add(new Integer(
						((Integer) scheduleID.get(scheduleID.size() - 1)).intValue() + 1));
			}
			scheduleDate.add(dcmFormDates);
		}
		resetDiaryDisplay(false);
		loadScheduleData();
		scPanel.setVisible(false);
		Vector titles = new Vector();
		Vector values = new Vector();
		// The sent status defaults to SCHEDULED and is replaced by the row's Status column when
		// present.
		String statusKey = "SCHEDULED";
		for (int i = 0; i < scfieldNames.length; i++) {
			titles.add(scfieldNames[i]);
			if ("Status".equalsIgnoreCase(scfieldNames[i])) {
				statusKey = letters[i];
			}
			values.add(letters[i]);
		}
		titles.add(dateName);
		values.add(dcmFormDates[0]);
		titles.add(sTimeName);
		values.add(dcmFormDates[1]);
		if (dcmFormDates.length == 3) {
			titles.add(durationName);
			values.add(dcmFormDates[2]);
		}
		titles.add("[0x0032][0x000a]");
		values.add(statusKey);
		scPanel.cleanField();
		fireDiaryEvent(dbEvent, titles, values);
		this.repaint();
		return true;
	}

	/**
	 * Builds an array in fieldNames order by looking up each name in keyList and taking the value
	 * at the same position in vals; names not found give empty strings. Example: keyList {A, B},
	 * vals {1, 2}, fieldNames {B, C} gives {2, ""}.
	 */
	private String[] convertKeyList(String[] keyList, String[] vals,
																	String[] fieldNames) {
		String[] mostKeys = new String[fieldNames.length];
		for (int i = 0; i < mostKeys.length; i++) {
			mostKeys[i] = "";
			for (int j = 0; j < keyList.length; j++) {
				if (fieldNames[i].equals(keyList[j])) {
					mostKeys[i] = vals[j];
					break;
				}
			}
		}
		return mostKeys;
	}

	/**
	 * Selects symbol set symbolSetId in DiaryImageKey and re-applies the chosen symbol field to
	 * the visible day or multi-day view and to the request panel.
	 */
	public void installSymbols(int symbolSetId) {
		DiaryImageKey.setCurrentSymbolIndex(symbolSetId);
		String symbolType = DiaryImageKey.getCurrentSymbolField();
		if (dayPanel.isVisible()) {
			dayPanel.setTaskIcon(symbolType);
		}
		else if (weekPanel.isVisible()) {
			weekPanel.setTaskIcon(symbolType);
		}
		reqPanel.setTaskIcon(symbolType);
	}

	/**
	 * Starts on today's date with the default background and a null layout, which doLayout fills
	 * by hand.
	 */
	public DiaryPanel() {
		changeListeners = new Vector();
		calendar = Calendar.getInstance();
		setBackground(DEFAULT_BG_COLOR);
		setLayout(null);
		setPanel();
	}

	/**
	 * Starts on the date given as yyyymmdd; 20240315 sets year 2024, MONTH 2 (Calendar counts
	 * January as 0) and day 15. A value that is not a number returns before setPanel, so no child
	 * panels are built.
	 */
	public DiaryPanel(String yymmdd) {
		changeListeners = new Vector();
		calendar = Calendar.getInstance();
		try {
			Integer.parseInt(yymmdd);
		}
		catch (Exception ex) {
			return;
		}
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		calendar.set(Calendar.YEAR, Integer.parseInt(yymmdd.substring(0, 4)));
		calendar.set(Calendar.MONTH, Integer.parseInt(yymmdd.substring(4, 6)) - 1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(yymmdd.substring(6, 8)));
		setPanel();
	}

	public DiaryPanel(Dimension size, Color color) {
		changeListeners = new Vector();
		calendar = Calendar.getInstance();
		setPanel();
	}

	/**
	 * Creates the handlers first because most children are wired to them, then builds the SideBar
	 * applications, the views and the overlays, adds each at its layer, and finally restores the
	 * saved sidebar tools. The names given to addApplication are the keys the visibility getters
	 * and setters use later.
	 */
	private void setPanel() {
		Font font = NCaseUI.getFont("Diary.dateFont", new Font("Arial", 0, 12));
		actionHandler = new DiaryActionHandler();
		mouseHandler = new DiaryMouseHandler();
		adjustmentHandler = new DiaryAdjustmentHandler();
		movingPanel = new DiaryMovingPanel();
		movingPanel.addMouseMotionListener(this);
		movingPanel.setVisible(false);
		// The 400 by 400 size matches the constants mouseDragged uses to keep the dialog inside
		// the pane and mouseMoved uses to repaint it.
		scPanel = new DiarySCPanel(new Dimension(400, 400));
		scPanel.addMouseMotionListener(this);
		scPanel.addHandler(actionHandler, mouseHandler);
		sb = new SideBar();
		sb.addActionListener(actionHandler);
		filter = new DiaryRoomSelector(actionHandler);
		filter.setTitleFont(font);
		sb.addApplication("Filter", filter);
//Add in modality selection
		modFilter = new ModalitySelector();
		modFilter.addActionListener(actionHandler);
		lblModFilter = new LabelledComponent("Modalites", modFilter);
		lblModFilter.setTitleFont(font);
		sb.addApplication("Modalities", lblModFilter);
		calPanel = new CalendarPanel("Calendar", new Color(218, 225, 201, 255));
		calPanel.setTitleFont(font);
		calPanel.addCalendarListener(this);
		sb.addApplication("Calendar", calPanel);
		reqPanel = new DiaryReqPanel();
		reqPanel.setTitleFont(font);
		reqPanel.addMouseListener(this);
		reqPanel.addActionListener(actionHandler);
		sb.addApplication("Pending", reqPanel);
		dayPanel = new DiaryDayPanel();
		currentPanel = dayPanel;
		dayPanel.setLeftJustified();
		dayPanel.setTitleRollOverEnabled(false);
		dayPanel.setActionHandler(actionHandler);
		dayPanel.addMouseMotionListener(this);
		dayPanel.setYesterdayEnabled(true, actionHandler);
		dayPanel.setTomorrowEnabled(true, actionHandler);
		dayPanel.setDiaryMouseHandler(mouseHandler);
		dayPanel.setPanelDate(calendar);
		dayPanel.addHandler(mouseHandler);
		dayPanel.setDiaryToolTipManager(this);
		siPanel = new DiarySIPanel();
		siPanel.addMouseMotionListener(this);
		siPanel.addHandler(actionHandler);
		// Starts with seven day columns; setDiaryType sets two or seven.
		weekPanel = new MultiDayPanel(7, actionHandler);
		weekPanel.addMouseMotionListener(this);
		weekPanel.setDiaryMouseHandler(mouseHandler);
		weekPanel.setPanelDate(calendar);
		weekPanel.setDiaryToolTipManager(this);
		monthPanel = new DiaryMonthPanel(calendar);
		monthPanel.setActionHandler(actionHandler);
		// Only the day view and, if chosen, the procedure panel start visible; doLayout sizes only
		// the visible view.
		dayPanel.setVisible(true);
		siPanel.setVisible(showProcedureDetails);
		weekPanel.setVisible(false);
		monthPanel.setVisible(false);
		putLayer(movingPanel, CURSOR_LAYER);
		this.add(movingPanel);
		putLayer(scPanel, DIALOG_LAYER);
		this.add(scPanel);
		putLayer(sb, DIARY_LAYER);
		this.add(sb);
		putLayer(dayPanel, DIARY_LAYER);
		this.add(dayPanel);
		putLayer(siPanel, DIARY_LAYER);
		this.add(siPanel);
		putLayer(weekPanel, DIARY_LAYER);
		this.add(weekPanel);
		putLayer(monthPanel, DIARY_LAYER);
		this.add(monthPanel);
		tooltip = new DiaryToolTip();
		tooltip.setVisible(false);
		putLayer(tooltip, TOOLTIP_LAYER);
		this.add(tooltip);
		addMouseMotionListener(this);
		// Runs last since it changes SideBar visibility and notifies change listeners.
		loadSelections();
	}

	/**
	 * Sets NCaseUI.notDead on each pointer move over the pane or over a child that registered this
	 * listener.
	 */
	public void mouseMoved(MouseEvent e) {
		NCaseUI.notDead = true;
	}

	public void mouseDragged(MouseEvent e) {
		NCaseUI.notDead = true;
	}

	public void resetDiaryDisplay() {
		resetDiaryDisplay(true);
	}

	/**
	 * Scheduled items are removed from both views; background items only when resetBg is true, so
	 * schedule reloads keep them.
	 */
	public void resetDiaryDisplay(boolean resetBg) {
		dayPanel.removeAllScheduleItems();
		weekPanel.removeAllScheduleItems();
		if (resetBg) {
			dayPanel.removeAllBgItems();
			weekPanel.removeAllBgItems();
		}
	}

	private void cleanRequestPanel() {
		reqPanel.cleanList(mouseHandler);
	}

/*work with current panel settings*/
	public String getDateRange() {
		// Day and multi-day views report their own normalized date; in the month view a
		// yyyymmdd-yyyymmdd range for the calendar month is built.
		if (dayPanel.isVisible()) {
			return dayPanel.getNormalizedDate();
		}
		else if (weekPanel.isVisible()) {
			return weekPanel.getNormalizedDate();
		}
		// The end is the day before the first of the next month: for February 2024, MONTH is set
		// to 2 (March), day 1, then day 0, giving 20240201-20240229; for December the month
		// overflows into January of the next year and rolls back to 31 December.
		int iYr = calendar.get(Calendar.YEAR);
		int iMn = calendar.get(Calendar.MONTH) + 1;
		int iDy = 1;
		String start = "" + iYr +
				(iMn < 10 ? "0" + iMn : "" + iMn) +
				(iDy < 10 ? "0" + iDy : "" + iDy) + "-";
		Calendar freshCal = Calendar.getInstance();
		freshCal.set(Calendar.YEAR, iYr);
		freshCal.set(Calendar.MONTH, iMn);
		freshCal.set(Calendar.DAY_OF_MONTH, 1);
		freshCal.set(Calendar.DAY_OF_MONTH, freshCal.get(Calendar.DAY_OF_MONTH) - 1);
		iYr = freshCal.get(Calendar.YEAR);
		iMn = freshCal.get(Calendar.MONTH) + 1;
		iDy = freshCal.get(Calendar.DAY_OF_MONTH);
		return start + iYr +
				(iMn < 10 ? "0" + iMn : "" + iMn) +
				(iDy < 10 ? "0" + iDy : "" + iDy);
	}

	/**
	 * Turns each request row into a map for reqPanel with its ID, field names, values and display
	 * column positions, resetting IDs to row positions on the way. It also clears invalidData, and
	 * loads nothing while the rows or the field names are missing.
	 */
	private void loadRequestData() {
		invalidData = false;
		if (requestList == null) {
			return;
		}
		if (rqfieldNames == null) {
			return;
		}
		String symbolType = DiaryImageKey.getCurrentSymbolField();
		ArrayList ordered = new ArrayList();
		for (int i = 0; i < requestList.size(); i++) {
			String[] letterList = (String[]) requestList.get(i);
			requestID.set(i, new Integer(i));
			HashMap map = new HashMap();
			map.put("REQU_ID", requestID.get(i));
			map.put("REQU_KEYS", rqfieldNames);
			map.put("REQU_VALS", letterList);
			//converting show values to request values
			map.put("REQU_DISPLAY", convertShowIndexToRequestIndex(dayDisplayValue));
			ordered.add(map);
		}
		reqPanel.loadRequest(adjustmentHandler, mouseHandler, ordered);
		reqPanel.setTaskIcon(symbolType);
	}

	/**
	 * Collects the distinct values of a schedule field in first-seen order, with null cells
	 * counted as empty strings; column values CT, MR, null, CT give [CT, MR, ""]. Returns null
	 * when there is no schedule, the field is unknown, or no row was read; rows too short for the
	 * column are skipped.
	 */
	private ArrayList loadDistinctFieldValues(String fieldType) {
		if (scheduleList == null) {
			return null;
		}
		int index = getScheduledFieldIndex(fieldType);
		if (index < 0) {
			return null;
		}
		ArrayList vals = null;
		for (int i = 0; i < scheduleList.size(); i++) {
			String exValue = "";
			try {
				exValue = ( (String[]) scheduleList.get(i))[index];
				if (exValue == null) {
					exValue = "";
				}
			}
			catch (Exception ex) {
				continue;
			}
			if (vals != null) {
				boolean there = false;
				for (int j = 0; j < vals.size(); j++) {
					String savedValue = (String) vals.get(j);
					if (savedValue.equals(exValue)) {
						there = true;
						break;
					}
				}
				if (!there) {
					vals.add(exValue);
				}
			}
			else {
				vals = new ArrayList();
				vals.add(exValue);
			}
		}
		return vals;
	}

	/**
	 * Copies the distinct values into an array, keeping their first-seen order, for
	 * DiaryImageKey.setExampleValues.
	 */
	private String[] getUniqueSchedFieldValues(String fieldType) {
		ArrayList vals = loadDistinctFieldValues(fieldType);
		if (vals == null) {
			return null;
		}
		String[] sorted = new String[vals.size()];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = (String) vals.get(i);
		}
		return sorted;
	}

	/*convert show field index to schedule field value*/
	private int convertShowIndexToDataIndex(int index) {
		// Maps a position in showfieldNames to the column of the same name in scfieldNames by
		// exact match; a missing name, missing arrays or an out-of-range position gives -1.
		if (showfieldNames == null || scfieldNames == null) {
			return -1;
		}
		try {
			String keyVal = showfieldNames[index];
			for (int i = 0; i < scfieldNames.length; i++) {
				if (keyVal.equals(scfieldNames[i])) {
					return i;
				}
			}
			return -1;
		}
		catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Matches the name against scfieldNames ignoring letter case, unlike the display conversions,
	 * and returns -1 when it is absent.
	 */
	private int getScheduledFieldIndex(String name) {
		if (scfieldNames == null) {
			return -1;
		}
		try {
			for (int i = 0; i < scfieldNames.length; i++) {
				if (name.equalsIgnoreCase(scfieldNames[i])) {
					return i;
				}
			}
			return -1;
		}
		catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Same as the schedule conversion but against rqfieldNames, so one display choice can land on
	 * different columns in request and schedule rows.
	 */
	private int convertShowIndexToRequestIndex(int index) {
		if (showfieldNames == null || rqfieldNames == null) {
			return -1;
		}
		try {
			String keyVal = showfieldNames[index];
			for (int i = 0; i < rqfieldNames.length; i++) {
				if (keyVal.equals(rqfieldNames[i])) {
					return i;
				}
			}
			return -1;
		}
		catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Converts each display position in turn; an entry of -1 marks a display field the rows do not
	 * have.
	 */
	private int[] convertShowIndexToDataIndex(int[] indx) {
		int[] bob = new int[indx.length];
		for (int i = 0; i < bob.length; i++) {
			bob[i] = convertShowIndexToDataIndex(indx[i]);
		}
		return bob;
	}

	private int[] convertShowIndexToRequestIndex(int[] indx) {
		int[] bob = new int[indx.length];
		for (int i = 0; i < bob.length; i++) {
			bob[i] = convertShowIndexToRequestIndex(indx[i]);
		}
		return bob;
	}

	/**
	 * Rebuilds the visible view from the schedule lists: the day view takes rows whose date equals
	 * the panel date, while the multi-day and month views take rows whose date falls inside the
	 * range. Before that, DiaryImageKey receives the current distinct values of the symbol field
	 * so its examples match the data.
	 */
	public void loadScheduleData() {
		if (scheduleList == null) {
			return;
		}
		String symbol = DiaryImageKey.getCurrentSymbolField();
		DiaryImageKey.setExampleValues(symbol, getUniqueSchedFieldValues(symbol));
		String panelDate = getDateRange();
		if (dayPanel.isVisible()) {
			ArrayList ordered = new ArrayList();
			for (int i = 0; i < scheduleList.size(); i++) {
				String[] letterList = (String[]) scheduleList.get(i);
				String[] dateList = (String[]) scheduleDate.get(i);
				Integer integerID = (Integer) scheduleID.get(i);
				// The day view compares strings, so the stored date must be in the same form as
				// getNormalizedDate.
				if (!panelDate.equals(dateList[0])) {
					continue;
				}
				HashMap map = new HashMap();
				map.put("SCHE_ID", integerID);
				map.put("SCHE_TITLE", letterList);
				map.put("SCHE_FIELDS", scfieldNames);
				//converting show values to data values
				map.put("SCHE_DISPLAY", convertShowIndexToDataIndex(dayDisplayValue));
				map.put("SCHE_DATE", dateList[0]);
				map.put("SCHE_ST", dateList[1]);
				if (dateList.length == 3) {
					map.put("SCHE_DUR", dateList[2]);
				}
				ordered.add(map);
			}
			dayPanel.setTaskIcon(DiaryImageKey.getCurrentSymbolField());
			dayPanel.loadSchedule(mouseHandler, ordered);
			this.repaint();
		}
		else if (weekPanel.isVisible()) {
			ArrayList ordered = new ArrayList();
			// The range string is read as yyyymmdd-yyyymmdd: characters 0 to 7 are the start and
			// everything after the dash is the end.
			int startDate = Integer.parseInt(panelDate.substring(0, 8));
			int endDate = Integer.parseInt(panelDate.substring(9));
			for (int i = 0; i < scheduleList.size(); i++) {
				Integer integerID = (Integer) scheduleID.get(i);
				String[] letterList = (String[]) scheduleList.get(i);
				String[] dateList = (String[]) scheduleDate.get(i);
				int iSd = 0;
				try {
					iSd = Integer.parseInt(dateList[0]);
				}
				catch (Exception ex) {}
				// Bounds are inclusive; a date that fails to parse stays 0 and is left out.
				if (iSd < startDate || iSd > endDate) {
					continue;
				}
				HashMap map = new HashMap();
				map.put("SCHE_ID", integerID);
				map.put("SCHE_TITLE", letterList);
				map.put("SCHE_FIELDS", scfieldNames);
				map.put("SCHE_DISPLAY", convertShowIndexToDataIndex(dayDisplayValue));
				map.put("SCHE_DATE", dateList[0]);
				map.put("SCHE_ST", dateList[1]);
				if (dateList.length == 3) {
					map.put("SCHE_DUR", dateList[2]);
				}
				ordered.add(map);
			}
			weekPanel.setTaskIcon(DiaryImageKey.getCurrentSymbolField());
			weekPanel.loadSchedule(mouseHandler, ordered);
			this.repaint();
		}
		else { //month panel
			ArrayList ordered = new ArrayList();
			int startDate = Integer.parseInt(panelDate.substring(0, 8));
			int endDate = Integer.parseInt(panelDate.substring(9));
			for (int i = 0; i < scheduleList.size(); i++) {
				String[] letterList = (String[]) scheduleList.get(i);
				String[] dateList = (String[]) scheduleDate.get(i);
				int iSd = 0;
				try {
					iSd = Integer.parseInt(dateList[0]);
				}
				catch (Exception ex) {}
				Integer integerID = (Integer) scheduleID.get(i);
				if (iSd < startDate || iSd > endDate) {
					continue;
				}
				// Month cells show just the formatted patient name instead of the full row.
				String lname = DicomName.getFormattedName(letterList[
						getPatientNameFieldIndex()]);
				HashMap map = new HashMap();
				map.put("SCHE_ID", integerID);
				map.put("SCHE_TITLE", lname);
				map.put("SCHE_DATE", dateList[0]);
				map.put("SCHE_ST", dateList[1]);
				if (dateList.length == 3) {
					map.put("SCHE_DUR", dateList[2]);
				}
				ordered.add(map);
			}
			monthPanel.loadSchedule(ordered);
		}
	}

	/**
	 * Finds the Patient Name column ignoring case; with no such column, or no field names, it
	 * falls back to column 0.
	 */
	private int getPatientNameFieldIndex() {
		if (scfieldNames == null) {
			return 0;
		}
		for (int i = 0; i < scfieldNames.length; i++) {
			if ("Patient Name".equalsIgnoreCase(scfieldNames[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Wraps the titles and values in a DiaryEvent and calls the listener method for its type in
	 * listener order. For UPDATE, CANCEL, Diary.Edit and Diary.Add the first listener that returns
	 * false ends delivery and the method returns false; the other types ignore return values.
	 * LETTER events go to the enclosing Secretary instead, and unknown types do nothing and return
	 * true.
	 */
	private boolean fireDiaryEvent(String eventType, Vector keys,
																 Vector vals) {
		if (diaryListenerList == null) {
			return true;
		}
		DiaryEvent dsequal = new DiaryEvent(this);
		dsequal.setType(eventType);
		dsequal.setTitles(keys);
		dsequal.setValues(vals);
		// Needs a Secretary among the Swing ancestors; without one the letter is refused with
		// false.
		if ("LETTER".equals(eventType)) {
			Secretary secretary = (Secretary) SwingUtilities.getAncestorOfClass(
					Secretary.class, this);
			if (secretary == null) {
				return false;
			}
			Vector fromKeys = new Vector();
			Hdr hdr = new Hdr();
			fromKeys.addElement(hdr);
			// Start Time and Study Date get fixed tag keys; every other title is turned into a tag
			// name through DicomDict.
			for (int i = 0; i < keys.size(); i++) {
				String bois = (String) keys.elementAt(i);
				if ("Start Time".equals(bois)) {
					hdr.put("[0x0040][0x0003]", vals.elementAt(i));
				}
				else if ("Study Date".equals(bois)) {
					hdr.put("[0x0040][0x0002]", vals.elementAt(i));
				}
				else {
					hdr.put(DicomDict.getDicomName(bois),
									vals.elementAt(i));
				}
			}
			String addr = hdr.getString("[0x0010][0x1040]");
			if (addr != null) {
				hdr.put("[0x0009][0x5060]", addr);
			}
			secretary.takeALetterPlease(this, "Appointment Letter", fromKeys,
																	"POST");
			return true;
		}
		else if (eventType.equals("QUERY")) {
			// The wait cursor stays until setSchedule receives the result.
			this.setBusy(true);
			for (int i = 0; i < diaryListenerList.size(); i++) {
				( (DiaryListener) diaryListenerList.get(i)).
						diaryScheduleQuery(dsequal);
			}
		}
		else if (eventType.equals("QUERYBG")) {
			for (int i = 0; i < diaryListenerList.size(); i++) {
				( (DiaryListener) diaryListenerList.get(i)).
						diaryQueryBgEvent(dsequal);
			}
		}
		else if (eventType.equals("INSERT")) {
			for (int i = 0; i < diaryListenerList.size(); i++) {
				( (DiaryListener) diaryListenerList.get(i)).
						diaryScheduleInsert(dsequal);
			}
		}
		else if (eventType.equals("UPDATE")) {
			for (int i = 0; i < diaryListenerList.size(); i++) {
				if (!( (DiaryListener) diaryListenerList.get(i)).
						diaryScheduleUpdate(dsequal)) {
					return false;
				}
			}
		}
		else if (eventType.equals("REMOVE")) {
			for (int i = 0; i < diaryListenerList.size(); i++) {
				( (DiaryListener) diaryListenerList.get(i)).
						diaryScheduleRemove(dsequal);
			}
		}
		else if (eventType.equals("CANCEL")) {
			for (int i = 0; i < diaryListenerList.size(); i++) {
				if (!( (DiaryListener) diaryListenerList.get(i)).
						diaryScheduleCancel(dsequal)) {
					return false;
				}
			}
		}
		else if (eventType.equals("Diary.Insert")) {
			// A listener that throws is logged and skipped so later listeners still get the
			// insert.
			for (int i = 0; i < diaryListenerList.size(); i++) {
				DiaryListener dl = null;
				try {
					dl = (DiaryListener) diaryListenerList.get(i);
					dl.diaryInsertEvent(dsequal);
				}
				catch (Exception ex) {
					System.out.println("DiaryPanel diaryInsertEvent failed:" + ex +
														 " for " + dl);
				}
			}
		}
		else if (eventType.equals("Diary.Delete")) {
			for (int i = 0; i < diaryListenerList.size(); i++) {
				DiaryListener dl = null;
				try {
					dl = (DiaryListener) diaryListenerList.get(i);
					dl.diaryDeleteEvent(dsequal);
				}
				catch (Exception ex) {
					System.out.println("DiaryPanel diaryDeleteEvent failed:" + ex +
														 " for " + dl);
				}
			}
		}
		else if (eventType.equals("Diary.Update")) {
			for (int i = 0; i < diaryListenerList.size(); i++) {
				DiaryListener dl = null;
				try {
					dl = (DiaryListener) diaryListenerList.get(i);
					dl.diaryUpdateEvent(dsequal);
				}
				catch (Exception ex) {
					System.out.println("DiaryPanel diaryUpdateEvent failed:" + ex +
														 " for " + dl);
				}
			}
		}
		else if (eventType.equals("Diary.Edit")) {
			// An exception counts as neither refusal nor acceptance: it is logged and the loop
			// continues.
			for (int i = 0; i < diaryListenerList.size(); i++) {
				DiaryListener dl = null;
				try {
					dl = (DiaryListener) diaryListenerList.get(i);
					if (!dl.diaryEditEvent(dsequal)) {
						return false;
					}
				}
				catch (Exception ex) {
					System.out.println("DiaryPanel diaryEditEvent failed:" + ex +
														 " for " + dl);
					ex.printStackTrace();
				}
			}
		}
		else if (eventType.equals("Diary.Add")) {
			for (int i = 0; i < diaryListenerList.size(); i++) {
				DiaryListener dl = null;
				try {
					dl = (DiaryListener) diaryListenerList.get(i);
					if (!dl.diaryAddExamEvent(dsequal)) {
						return false;
					}
				}
				catch (Exception ex) {
					System.out.println("DiaryPanel diaryAddExamEvent failed:" + ex +
														 " for " + dl);
					ex.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Spreads the Hdr into parallel key and value vectors in its enumeration order.
	 */
	private boolean fireDiaryEvent(String type, Hdr h) {
		Vector keys = new Vector();
		Vector vals = new Vector();
		Enumeration e = h.keys();
		while (e.hasMoreElements()) {
			String tmp = (String) e.nextElement();
			keys.addElement(tmp);
			vals.addElement(h.get(tmp));
		}
		return fireDiaryEvent(type, keys, vals);
	}

	/**
	 * Places the SideBar at a 10 pixel margin and the visible view to its right with a 20 pixel
	 * margin. Example: a 1000 by 720 pane with a SideBar 200 wide gives the SideBar (10, 10, 200,
	 * 700) and the day view (230, 20, 750, 680); when siPanel shows, it takes the right edge and
	 * the day view ends 30 pixels plus siPanel's width short of it.
	 */
	public void doLayout() {
		Dimension parentSize = getSize();
		if (parentSize.width <= 0 || parentSize.height <= 0) {
			return;
		}
		int minx = 10;
		int miny = 10;
		if (sb.isVisible()) {
			Dimension sbSize = sb.getPreferredSize();
			sb.setBounds(minx, miny, sbSize.width, parentSize.height - 2 * miny);
			minx += sbSize.width + 2 * miny;
		}
		miny *= 2;
		int height = parentSize.height - 2 * miny;
		if (dayPanel.isVisible()) {
			if (siPanel.isVisible()) {
				Dimension siSize = siPanel.getPreferredSize();
				siPanel.setBounds(parentSize.width - (siSize.width + miny), miny,
													siSize.width, height);
				dayPanel.setBounds(minx, miny,
													 parentSize.width - (minx + 30 + siSize.width), height);
			}
			else {
				dayPanel.setBounds(minx, miny,
													 parentSize.width - (minx + miny), height);
			}
		}
		else if (weekPanel.isVisible()) {
			weekPanel.setBounds(minx, miny,
													parentSize.width - (minx + miny), height);
		}
		else if (monthPanel.isVisible()) {
			monthPanel.setBounds(minx, miny,
													 parentSize.width - (minx + miny), height);
		}
	}

	/**
	 * Fills the whole pane with the background, then draws a half-transparent white rounded box
	 * behind the content area to the right of the SideBar, or across the whole pane when the
	 * SideBar is hidden.
	 */
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(getBackground());
		Dimension parentSize = getSize();
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(new Color(255, 255, 255, 125));
		if (sb.isVisible()) {
			Rectangle r = sb.getBounds();
			int minx = r.x + r.width + 10;
			g2.fillRoundRect(minx, 10, parentSize.width - (minx + 10),
											 parentSize.height - 20, 10, 10);
		}
		else {
			g2.fillRoundRect(10, 10, parentSize.width - 20,
											 parentSize.height - 20, 10, 10);
		}
	}

	/**
	 * Set by setDiaryType and cleared by loadRequestData; while set, hasScheduleChanged reports a
	 * change whatever the model holds.
	 */
	private boolean invalidData = false;
	/**
	 * Sort field for the request model, read from and saved to the ris.diary.request.order.field
	 * property.
	 */
	private String reqOrderField = NCaseUI.getString("ris.diary.request.order.field",
			"Request Date");
	/**
	 * Sort mode passed to QueryListModel.setOrder; the action handler toggles 1 and 2 for Request
	 * Date and 3 and 4 for other fields.
	 */
	private int reqOrderType = NCaseUI.getInteger(
			"ris.diary.request.order.type", 2);
	/**
	 * Last request model, reused when a sort click asks for a new query.
	 */
	private QueryListModel requestListModel = null;

	/**
	 * Copies the request model's rows into requestList with IDs 0, 1, 2... and reloads the pending
	 * panel. A null model only resets the cursor and keeps the current rows; while the drag ghost
	 * is visible the model is stored but not read, so the rows under a drag are not replaced.
	 */
	public void setRequest(QueryListModel model) {
		this.requestListModel = model;
		if (model == null) {
			reqPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		else if (movingPanel != null && movingPanel.isVisible()) {
			reqPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		else {
			// The sort order is applied under the model's lock before the rows are read.
			synchronized (model) {
				if (reqOrderField == null) {}
				else {
					model.setOrder(reqOrderField, reqOrderType);
				}
			}
		}
		int sz = model.size();
		requestList = new ArrayList();
		requestID = new ArrayList();
		ListFields lf = model.getFields();
		rqfieldNames = new String[lf.getNumberOfFields()];
		for (int i = 0; i < rqfieldNames.length; i++) {
			rqfieldNames[i] = lf.getFieldName(i);
		}
		int n = rqfieldNames.length;
		// Each model element is a key string; field values are fetched by key for each request
		// field in rqfieldNames order.
		for (int i = 0; i < sz; i++) {
			String k = (String) model.elementAt(i);
			String[] letterList = new String[n];
			for (int f = 0; f < n; f++) {
				letterList[f] = lf.getFieldValue(k, rqfieldNames[f]);
			}
			requestList.add(letterList);
			if (requestID.size() == 0) {
				requestID.add(new Integer(0));
			}
			else {
				requestID.add(new Integer(
						((Integer) requestID.get(requestID.size() - 1)).intValue() + 1));
			}
		}
		loadRequestData();
		reqPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Sets the schedule columns without loading rows; siPanel is told there is no duration field
	 * here, whereas setSchedule passes whether durationName is set.
	 */
	public void setScheduledQueryFields(String[] k) {
		scfieldNames = k;
		scPanel.setFieldNames(scfieldNames);
		siPanel.setFieldNames(scfieldNames, false);
	}

	/**
	 * Reports whether the model differs from the stored rows: true when nothing is stored, after
	 * setDiaryType, on a different row count, or on any row whose length or value differs,
	 * compared in the model's field order with null equal only to null. Rows dropped by the
	 * modality filter make the counts differ.
	 */
	public boolean hasScheduleChanged(QueryListModel model) {
		if (scheduleList == null || invalidData) {
			return true;
		}
		if (model.size() != scheduleList.size()) {
			return true;
		}
		ListFields lf = model.getFields();
		String[] lk = lf.getAllFieldNames();
		for (int j = 0; j < model.size(); j++) {
			String[] old = (String[]) scheduleList.get(j);
			if (old.length != lk.length) {
				return true;
			}
			String k = (String) model.elementAt(j);
			for (int i = 0; i < lk.length; i++) {
				String value = lf.getFieldValue(k, lk[i]);
				if (old[i] == null ? value != null : !old[i].equals(value)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Last schedule model, kept so a modality filter change can rebuild the rows without a new
	 * query.
	 */
	private QueryListModel lst = null;

/** Take the schedule list in the QueryListModel, filtered by the selected
 * modalities, and organise it in the following lists
 * scheduleList
 * scheduleDate
 * scheduleID
 * using the display fields scfieldNames, dateName, sTimeName and durationName,
 * then reload the diary panels.
 *
 * @param model QueryListModel
 */
	public void setSchedule(QueryListModel model) {
		lst = model;
		if (lst == null) {
			return;
		}
		// Clears the wait cursor set when the QUERY event was fired.
		setBusy(false);
		int sz = lst.size();
		scheduleList = new ArrayList();
		scheduleDate = new ArrayList();
		scheduleID = new ArrayList();
		ListFields lf = lst.getFields();
		// An empty selection keeps all rows; otherwise a row is kept when its Modalities value
		// occurs anywhere in the selection string, so selection CT,MR keeps MR rows and drops US
		// rows.
		String sFilter = modFilter.getSelection();
		scfieldNames = lf.getAllFieldNames();
		scPanel.setFieldNames(scfieldNames);
		siPanel.setFieldNames(scfieldNames, (durationName != null));
		int n = scfieldNames.length;
		for (int i = 0; i < sz; i++) {
			String k = (String) lst.elementAt(i);
			if (sFilter.indexOf(lf.getFieldValue(k, "Modalities")) < 0 &&
					!"".equals(sFilter)) {
				continue;
			}
			String[] letterList = new String[n];
			for (int f = 0; f < n; f++) {
				letterList[f] = lf.getFieldValue(k, scfieldNames[f]);
			}
			scheduleList.add(letterList);
			if (scheduleID.size() == 0) {
				scheduleID.add(new Integer(0));
			}
			else {
				scheduleID.add(new Integer(
						((Integer) scheduleID.get(scheduleID.size() - 1)).intValue() + 1));
			}
			// With a duration field the third entry holds the minutes from NCaseUI.getDurationMins
			// as a string.
			if (durationName != null) {
				String[] dateList = new String[3];
				dateList[0] = lf.getFieldValue(k, dateName);
				dateList[1] = lf.getFieldValue(k, sTimeName);
				dateList[2] = "" + NCaseUI.getDurationMins(lf.getFieldValue(k,
						durationName));
				scheduleDate.add(dateList);
			}
			else {
				String[] dateList = new String[2];
				dateList[0] = lf.getFieldValue(k, dateName);
				dateList[1] = lf.getFieldValue(k, sTimeName);
				scheduleDate.add(dateList);
			}
		}
		resetDiaryDisplay(false);
		loadScheduleData();
	}

	/**
	 * Sets the display and date-related field names; call it before setSchedule, which reads
	 * dateName, sTimeName and durationName for each row.
	 */
	public void setupPanel(String[] displays, String[] types, String date,
												 String st,
												 String duration) {
		showfieldNames = displays;
		typeNames = types;
		dateName = date;
		sTimeName = st;
		durationName = duration;
		scPanel.setDisplayFieldNames(showfieldNames);
		siPanel.setDisplayFieldNames(showfieldNames);
	}

	/**
	 * Adds a listener once; a repeated add of the same listener is ignored.
	 */
	public void addDiaryListener(DiaryListener der) {
		if (diaryListenerList == null) {
			diaryListenerList = new Vector();
		}
		else if (diaryListenerList.contains(der)) {
			return;
		}
		diaryListenerList.add(der);
	}

	public void removeDiaryListener(DiaryListener der) {
		if (diaryListenerList == null) {
			return;
		}
		diaryListenerList.remove(der);
	}

	public void setPanelDate(String yymmdd) {
		setPanelDate(yymmdd, true);
	}

	/**
	 * Moves all views and the calendar to a yyyymmdd date such as 20240315; the string must be all
	 * digits and at least eight characters long. With queryNow a QUERY for the new range is fired;
	 * otherwise the display is cleared and redrawn from the rows already held.
	 */
	public void setPanelDate(String yymmdd, boolean queryNow) {
		try {
			Integer.parseInt(yymmdd);
		}
		catch (Exception ex) {
			System.out.println("DiaryPanel unexpected panel date=" + yymmdd);
			return;
		}
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		calendar.set(Calendar.YEAR, Integer.parseInt(yymmdd.substring(0, 4)));
		calendar.set(Calendar.MONTH, Integer.parseInt(yymmdd.substring(4, 6)) - 1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(yymmdd.substring(6, 8)));
		dayPanel.setPanelDate(calendar);
		weekPanel.setPanelDate(calendar);
		monthPanel.setPanelDate(calendar);
		// The calendar panel takes a month counted from 1, so Calendar's MONTH 2 is passed as 3.
		calPanel.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
		if (queryNow) {
			Vector names = new Vector();
			names.add(dateName);
			Vector values = new Vector();
			values.add(getDateRange());
			fireDiaryEvent("QUERY", names, values);
		}
		else {
			resetDiaryDisplay();
			loadScheduleData();
		}
		this.repaint();
	}

	public void showRequestList(boolean start) {
		sb.setAppVisible("Pending", start);
		informPendingVisible(start);
	}

	public void setDiaryType(String sType) {
		setDiaryType(sType, true);
	}

	/**
	 * Switches among DAY, TWO, WEEK and MONTH; any other value leaves the views as they are but
	 * still marks the data stale and, with queryNow, fires a QUERY. Each switch tells change
	 * listeners the days shown: 1, 2, 7 or 31.
	 */
	public void setDiaryType(String sType, boolean queryNow) {
		invalidData = true;
		if (sType.equals("DAY")) {
			currentPanel = dayPanel;
			dayPanel.setVisible(true);
			dayPanel.setPanelDate(calendar);
			siPanel.setVisible(showProcedureDetails);
			weekPanel.setVisible(false);
			monthPanel.setVisible(false);
			informDaysDisplayed(1);
		}
		else if (sType.equals("TWO")) {
			currentPanel = weekPanel;
			dayPanel.setVisible(false);
			siPanel.setVisible(false);
			weekPanel.setNumDays(2);
			weekPanel.setPanelDate(calendar);
			weekPanel.setVisible(true);
			monthPanel.setVisible(false);
			informDaysDisplayed(2);
		}
		else if (sType.equals("WEEK")) {
			currentPanel = weekPanel;
			dayPanel.setVisible(false);
			siPanel.setVisible(false);
			weekPanel.setNumDays(7);
			weekPanel.setPanelDate(calendar);
			weekPanel.setVisible(true);
			monthPanel.setVisible(false);
			informDaysDisplayed(7);
		}
		else if (sType.equals("MONTH")) {
			currentPanel = monthPanel;
			dayPanel.setVisible(false);
			siPanel.setVisible(false);
			monthPanel.setPanelDate(calendar);
			weekPanel.setVisible(false);
			monthPanel.setVisible(true);
			informDaysDisplayed(31);
		}
		if (queryNow) {
			Vector names = new Vector();
			names.add(dateName);
			Vector values = new Vector();
			values.add(getDateRange());
			fireDiaryEvent("QUERY", names, values);
		}
	}

	/**
	 * Uses 31 for the month view whatever the month's length.
	 */
	public int getDisplayDays() {
		if (weekPanel.isVisible()) {
			return weekPanel.getNumDays();
		}
		if (monthPanel.isVisible()) {
			return 31;
		}
		return 1;
	}

	/*indexes used in displays*/
	public void setDayDisplayValueIndex(int[] indx) {
		// Copies the array so later changes by the caller do not affect the display; null keeps
		// the current indexes.
		if (indx == null) {
			return;
		}
		dayDisplayValue = new int[indx.length];
		System.arraycopy(indx, 0, dayDisplayValue, 0, indx.length);
	}

	/**
	 * Adds the SideBar's preferred width to the view's minimum: the day view needs 240 wide plus
	 * siPanel's width and 280 to 400 high, the multi-day view its own preferred width and 480
	 * high, the month view 320 by 280, and 60 is added to the height. Example: day view with a 200
	 * by 500 siPanel and no SideBar gives 440 by 460.
	 */
	public Dimension getPreferredSize() {
		Dimension d = new Dimension(0, 0);
		int minx = 0;
		int miny = 0;
		if (sb.isVisible()) {
			d.width = sb.getPreferredSize().width;
		}
		minx = 0;
		miny = 0;
		if (dayPanel.isVisible()) {
			if (siPanel.isVisible()) {
				Dimension siSize = siPanel.getPreferredSize();
				if (siSize.height > 400) {
					miny = 400;
				}
				else {
					miny = siSize.height;
				}
				minx = 240 + siSize.width;
			}
			else {
				minx = 240;
			}
			if (miny < 280) {
				miny = 280;
			}
		}
		else if (weekPanel.isVisible()) {
			Dimension siSize = weekPanel.getPreferredSize();
			minx = siSize.width;
			miny = 480;
		}
		else {
			minx = 320;
			miny = 280;
		}
		miny += 60;

		if (miny > d.height) {
			d.height = miny;
		}
		d.width += minx;
		return d;
	}

	/**
	 * Rounds minutes to the nearest multiple of increment with halves going up: with 5, 62 gives
	 * 60 and 63 gives 65.
	 */
	private int getNearestTimeSlot(int inMins, int increment) {
		return (inMins + increment / 2) / increment * increment;
	}

	/**
	 * Reads diary.confirmDrops from NCaseUI, false when unset.
	 */
	public boolean confirmDiaryAdditions() {
		return NCaseUI.getBoolean("diary.confirmDrops", false);
	}

	private SideBar sb;

	/**
	 * These getters report the SideBar applications by the names registered in setPanel.
	 */
	public boolean getCalendarVisible() {
		return sb.getAppVisible("Calendar");
	}

	public boolean getModFilterVisible() {
		return sb.getAppVisible("Modalities");
	}

	public boolean getSiteSelectorVisible() {
		return sb.getAppVisible("Filter");
	}

	public boolean getSidebarVisible() {
		return sb.isVisible();
	}

	public boolean getProcedureVisible() {
		return siPanel.isVisible();
	}

	public boolean getRequestsVisible() {
		return sb.getAppVisible("Pending");
	}

	/**
	 * Each visibility setter changes the SideBar and then tells the change listeners.
	 */
	public void setCalendarVisible(boolean start) {
		sb.setAppVisible("Calendar", start);
		informCalendarVisible(start);
	}

	public void setModFilterVisible(boolean start) {
		sb.setAppVisible("Modalities", start);
		informModFilterVisible(start);
	}

	public void setSidebarVisible(boolean start) {
		sb.setVisible(start);
		informSidebarVisible(start);
	}

	public void setSiteSelectorVisible(boolean start) {
		sb.setAppVisible("Filter", start);
		informSiteSelectorVisible(start);
	}

	public void setRequestsVisible(boolean start) {
		sb.setAppVisible("Pending", start);
		informPendingVisible(start);
	}

	/**
	 * Only the day view shows siPanel at once; in other views the choice is stored for the next
	 * switch to DAY, and change listeners hear of it only in the day view.
	 */
	public void setProcedureVisible(boolean start) {
		if (currentPanel instanceof DiaryDayPanel) {
			siPanel.setVisible(start);
			doLayout();
			repaint();
			informProcedureVisible(start);
		}
		showProcedureDetails = start;
	}

	public void addDiaryChangeListener(DiaryChangeListener fcl) {
		if (!changeListeners.contains(fcl)) {
			changeListeners.addElement(fcl);
		}
	}

	/**
	 * Each inform method calls one DiaryChangeListener method on every registered listener in
	 * order.
	 */
	private void informCalendarVisible(boolean show) {
		for (int i = 0; i < changeListeners.size(); i++) {
			( (DiaryChangeListener) changeListeners.elementAt(i)).diaryCalendarEnabled(show);
		}
	}

	private void informModFilterVisible(boolean show) {
		for (int i = 0; i < changeListeners.size(); i++) {
			( (DiaryChangeListener) changeListeners.elementAt(i)).diaryModFilterEnabled(show);
		}
	}

	private void informProcedureVisible(boolean show) {
		for (int i = 0; i < changeListeners.size(); i++) {
			( (DiaryChangeListener) changeListeners.elementAt(i)).diaryProcedureEnabled(show);
		}
	}

	private void informSidebarVisible(boolean show) {
		for (int i = 0; i < changeListeners.size(); i++) {
			( (DiaryChangeListener) changeListeners.elementAt(i)).diarySidebarEnabled(show);
		}
	}

	private void informSiteSelectorVisible(boolean show) {
		for (int i = 0; i < changeListeners.size(); i++) {
			( (DiaryChangeListener) changeListeners.elementAt(i)).
					diarySiteSelectorEnabled(show);
		}
	}

	private void informPendingVisible(boolean show) {
		for (int i = 0; i < changeListeners.size(); i++) {
			( (DiaryChangeListener) changeListeners.elementAt(i)).
					diaryAdditionsEnabled(show);
		}
	}

	private void informDaysDisplayed(int val) {
		for (int i = 0; i < changeListeners.size(); i++) {
			( (DiaryChangeListener) changeListeners.elementAt(i)).diaryDisplayDays(val);
		}
	}

	/**
	 * Closes the dialog and the details panel, drops all rows and empties the pending list.
	 */
	public void reset() {
		scPanel.setVisible(false);
		scPanel.cleanField();
		siPanel.setPanelVisibility(false);
		clearDiary();
		cleanRequestPanel();
	}

	/**
	 * Each list is cleared and set to null separately, so lists that are already null just skip
	 * their step.
	 */
	public void clearDiary() {
		try {
			requestList.clear();
			requestList = null;
		}
		catch (Exception ex) {}
		try {
			requestID.clear();
			requestID = null;
		}
		catch (Exception ex) {}
		try {
			scheduleList.clear();
			scheduleList = null;
		}
		catch (Exception ex) {}
		try {
			scheduleDate.clear();
			scheduleDate = null;
		}
		catch (Exception ex) {}
		try {
			scheduleID.clear();
			scheduleID = null;
		}
		catch (Exception ex) {}
		resetDiaryDisplay();
	}

	/**
	 * Background items are added only to the visible day or multi-day view; the month view ignores
	 * them.
	 */
	public void loadDiaryBgItems(Vector items) {
		if (dayPanel.isVisible()) {
			for (int i = 0; i < items.size(); i++) {
				Hdr event = (Hdr) items.elementAt(i);
				dayPanel.addBgItem(event);
			}
		}
		else if (weekPanel.isVisible()) {
			for (int i = 0; i < items.size(); i++) {
				Hdr event = (Hdr) items.elementAt(i);
				weekPanel.addBgItem(event);
			}
		}
	}

	/**
	 * Changes the time scale of the visible day or multi-day view only.
	 */
	public void setPixelsPerMinute(double ppm) {
		if (dayPanel.isVisible()) {
			dayPanel.setPixelsPerMinute(ppm);
		}
		else if (weekPanel.isVisible()) {
			weekPanel.setPixelsPerMinute(ppm);
		}
	}

	public void setBusy(boolean go) {
		if (go) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public void updateWorkingDay() {
		if (dayPanel.isVisible()) {
			dayPanel.updateWorkingDay();
		}
		else if (weekPanel.isVisible()) {
			weekPanel.updateWorkingDay();
		}
	}

	/**
	 * Re-reads Diary.dateFont for the title fonts, falling back to 12 point Arial.
	 */
	public void updateDayFont() {
		dayPanel.updateDayFont();
		weekPanel.updateDayFont();
		Font font = NCaseUI.getFont("Diary.dateFont", new Font("Arial", 0, 12));
		filter.setTitleFont(font);
		calPanel.setTitleFont(font);
		reqPanel.setTitleFont(font);
	}

	/**
	 * Skipped in the month view; otherwise refreshes DiaryImageKey's example values and the icons
	 * in both the day and multi-day views.
	 */
	public void updateSymbols() {
		if (monthPanel.isVisible()) {
			return;
		}
		String symbolType = DiaryImageKey.getCurrentSymbolField();
		DiaryImageKey.setExampleValues(symbolType,
																	 getUniqueSchedFieldValues(symbolType));
		dayPanel.setTaskIcon(symbolType);
		weekPanel.setTaskIcon(symbolType);
	}

/* DiaryToolTipManager methods */
	public void showDiaryToolTip(Component c, int x, int y, String text) {
		// A null text hides the tip; otherwise the point is converted from the child's coordinates
		// into this pane's before showing.
		if (text == null) {
			tooltip.setVisible(false);
			return;
		}
		Point p = SwingUtilities.convertPoint(c, new Point(x, y),
																					this);
		tooltip.showTip(p.x, p.y, text);
	}

	/**
	 * Swaps in a new hidden tooltip at the old bounds and layer.
	 */
	public void updateTooltip() {
		Rectangle r = tooltip.getBounds();
		this.remove(tooltip);
		tooltip = new DiaryToolTip();
		tooltip.setVisible(false);
		tooltip.setBounds(r);
		this.putLayer(tooltip, TOOLTIP_LAYER);
		this.add(tooltip);
	}

/* CalendarListener methods */
	public void calendarOutput(CalendarEvent evt) {
		// Takes the event's Calendar object itself as the current date, moves every view to it and
		// fires a QUERY for the resulting range.
		this.calendar = evt.getCalendar();
		dayPanel.setPanelDate(calendar);
		weekPanel.setPanelDate(calendar);
		monthPanel.setPanelDate(calendar);
		Vector names = new Vector();
		names.add(dateName);
		Vector values = new Vector();
		values.add(getDateRange());
		fireDiaryEvent("QUERY", names, values);
		this.repaint();
	}

	/**
	 * Adds each entity to the site filter; a null array is ignored.
	 */
	public void setEntityFilterList(EntityInfo[] eis) {
		if (eis == null) {
			return;
		}
		for (int i = 0; i < eis.length; i++) {
			filter.addDiaryEntity(eis[i], false);
		}
	}

/* MouseListener methods */
	public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	/**
	 * A press on the pending list presets the site filter to the selected request's modality.
	 */
	public void mousePressed(MouseEvent e) {
		if (e.getSource().equals(reqPanel.getList())) {
			filter.setModality(reqPanel.getModalityCode());
		}
	}

	public void mouseReleased(MouseEvent e) {}

	/**
	 * Each child is updated in its own try block so one failure does not stop the others.
	 */
	public void updateUILocale() {
		try {
			calPanel.updateUILocale();
		}
		catch (Exception ex) {}
		try {
			filter.updateUILocale();
		}
		catch (Exception ex) {}
		try {
			dayPanel.updateUILocale();
		}
		catch (Exception ex) {}
		try {
			weekPanel.updateUILocale();
		}
		catch (Exception ex) {}
	}

	/**
	 * Saves the shown SideBar tools as a comma list in diary.sidebar.tools, e.g. calendar,pending
	 * when only those two are shown, then writes local properties, ignoring save errors.
	 */
	public void saveSelections() {
		String tools = "";
		if (getCalendarVisible()) {
			if ("".equals(tools)) {
				tools += "calendar";
			}
			else {
				tools += ",calendar";
			}
		}
		if (getSiteSelectorVisible()) {
			if ("".equals(tools)) {
				tools += "sitefilter";
			}
			else {
				tools += ",sitefilter";
			}
		}
		if (getRequestsVisible()) {
			if ("".equals(tools)) {
				tools += "pending";
			}
			else {
				tools += ",pending";
			}
		}
		if (getModFilterVisible()) {
			if ("".equals(tools)) {
				tools += "modfilter";
			}
			else {
				tools += ",modfilter";
			}
		}
		NCaseUI.addProperty("diary.sidebar.tools", tools);
		try {
			NCaseUI.saveLocalProps();
		}
		catch (Exception ex) {}
	}

	public void loadSelections() {
		//an empty setting shows all tools
		String tools = NCaseUI.getString("diary.sidebar.tools", "");
		// Names are matched by substring search; since saving with no tool shown also stores the
		// empty value, that case reopens all four tools on the next load.
		setCalendarVisible("".equals(tools) || tools.indexOf("calendar") > -1);
		setSiteSelectorVisible("".equals(tools) || tools.indexOf("sitefilter") > -1);
		setRequestsVisible("".equals(tools) || tools.indexOf("pending") > -1);
		setModFilterVisible("".equals(tools) || tools.indexOf("modfilter") > -1);
	}

	/**
	 * Saves the sidebar choices first, while the SideBar still exists, then releases fields and
	 * disposes children, each dispose in its own try so one failure does not stop the rest, and
	 * finally removes all components.
	 */
	public void dispose() {
		saveSelections();
		dayDisplayValue = null;
		requestList = null;
		requestID = null;
		scheduleList = null;
		scheduleDate = null;
		scheduleID = null;
		typeNames = null;
		showfieldNames = null;
		scfieldNames = null;
		rqfieldNames = null;
		dateName = null;
		sTimeName = null;
		durationName = null;
		currentPanel = null;
		try {
			diaryListenerList.clear();
		}
		catch (Exception ex) {}
		diaryListenerList = null;
		try {
			changeListeners.clear();
		}
		catch (Exception ex) {}
		changeListeners = null;
		adjustmentHandler = null;
		mouseHandler = null;
		actionHandler = null;
		calendar = null;
		tooltip = null;
		movingPanel = null;
		try {
			calPanel.dispose();
		}
		catch (Exception ex) {}
		calPanel = null;
		try {
			reqPanel.dispose();
		}
		catch (Exception ex) {}
		reqPanel = null;
		try {
			dayPanel.dispose();
		}
		catch (Exception ex) {}
		dayPanel = null;
		try {
			weekPanel.dispose();
		}
		catch (Exception ex) {}
		weekPanel = null;
		try {
			filter.dispose();
		}
		catch (Exception ex) {}
		filter = null;
		try {
			modFilter.dispose();
		}
		catch (Exception ex) {}
		modFilter = null;
		lblModFilter = null;
		try {
			monthPanel.dispose();
		}
		catch (Exception ex) {}
		monthPanel = null;
		try {
			siPanel.dispose();
		}
		catch (Exception ex) {}
		siPanel = null;
		try {
			scPanel.dispose();
		}
		catch (Exception ex) {}
		scPanel = null;
		try {
			sb.dispose();
		}
		catch (Exception ex) {}
		sb = null;
		removeAll();
	}

	/**
	 * Handles presses, drags and releases on diary items, background items, resize handles and the
	 * pending list. A left-button press positions the ghost movingPanel, drags move or stretch it,
	 * and release turns its final place into a move, resize, booking or de-scheduling; a
	 * right-button press opens a context menu chosen by the item's status.
	 */
	public class DiaryMouseHandler
			extends MouseHandler {
		/**
		 * Press position and button, in the pressed component's coordinates; drags measure their
		 * offsets from them.
		 */
		private int pressedX = -1;
		private int pressedY = -1;
		private int pressedBut = -1;
		private int weekIndex = -1;
		private boolean pressed = false;

		public DiaryMouseHandler() {}

		public void mouseClicked(MouseEvent e) {}

		/**
		 * Shows a north or south resize cursor over the start or end handle of a scheduled or
		 * background item in the day view or current day column.
		 */
		public void mouseEntered(MouseEvent e) {
			Object o = e.getSource();
			DiaryDayPanel checkPanel = dayPanel;
			if (weekPanel.isVisible()) {
				DiaryDayPanel multiPanel = weekPanel.getCurrentDay();
				if (multiPanel != null) {
					checkPanel = multiPanel;
				}
			}
			if (checkPanel.isScheduleLimitsAction(o)) {
				if (checkPanel.isScheduleLimitStartAction(o)) {
					DiaryPanel.this.setCursor(Cursor.getPredefinedCursor(
							Cursor.N_RESIZE_CURSOR));
				}
				else {
					DiaryPanel.this.setCursor(Cursor.getPredefinedCursor(
							Cursor.S_RESIZE_CURSOR));
				}
			}
			else if (checkPanel.isBgItemLimitsAction(o)) {
				if (checkPanel.isBgItemLimitStartAction(o)) {
					DiaryPanel.this.setCursor(Cursor.getPredefinedCursor(
							Cursor.N_RESIZE_CURSOR));
				}
				else {
					DiaryPanel.this.setCursor(Cursor.getPredefinedCursor(
							Cursor.S_RESIZE_CURSOR));
				}
			}
		}

		/**
		 * Restores the default cursor when leaving any resize handle.
		 */
		public void mouseExited(MouseEvent e) {
			Object o = e.getSource();
			DiaryDayPanel checkPanel = dayPanel;
			if (weekPanel.isVisible()) {
				DiaryDayPanel multiPanel = weekPanel.getCurrentDay();
				if (multiPanel != null) {
					checkPanel = multiPanel;
				}
			}
			if (checkPanel.isScheduleLimitsAction(o) ||
					checkPanel.isBgItemLimitsAction(o)) {
				DiaryPanel.this.setCursor(Cursor.getPredefinedCursor(
						Cursor.DEFAULT_CURSOR));
			}
		}

		/**
		 * Records the press and hides the procedure details; the left button prepares a drag and
		 * the right button opens a menu.
		 */
		public void mousePressed(MouseEvent e) {
			Object o = e.getSource();
			DiaryDayPanel checkPanel = dayPanel;
			if (weekPanel.isVisible()) {
				DiaryDayPanel multiPanel = weekPanel.getCurrentDay();
				if (multiPanel != null) {
					checkPanel = multiPanel;
				}
			}
			int x = e.getX();
			int y = e.getY();
			pressedX = x;
			pressedY = y;
			pressedBut = e.getButton();
			pressed = true;
			if (siPanel.visible) {
				siPanel.setPanelVisibility(false);
			}
			if (pressedBut == 1) {
				if (checkPanel.isScheduleLimitsAction(o) ||
						checkPanel.isSchedulePanelAction(o)) {
					// A press on a scheduled item closes an open booking dialog first.
					if (scPanel.isVisible()) {
						scPanel.setVisible(false);
						scPanel.cleanField();
						checkPanel.setDaySelectPanelVisible(false);
					}
					int id = checkPanel.getSchedulePanelID();
					int index = -1;
					for (int i = 0; i < scheduleID.size(); i++) {
						if (( (Integer) scheduleID.get(i)).intValue() == id) {
							index = i;
							break;
						}
					}
					if (index < 0) {
						System.out.println(
								"DiaryPanel MouseEvent from unexpected DAY item:id=" + id);
						return;
					}
					// The procedure panel gets the row's list position with its fields and dates;
					// the update button later writes back at siPanel.id.
					siPanel.setFieldValue(index, (String[]) scheduleList.get(index),
																(String[]) scheduleDate.get(index));
					siPanel.setPanelVisibility(true);
					// For a changeable item the ghost takes the item's bounds in pane coordinates
					// but stays hidden until mouseDragged shows it; setPanelColor(1) is used for
					// schedule items, 2 for background items and 0 for requests.
					if (checkPanel.isSchedulePanelChangable(o)) {
						Component c = ( (Component) o).getParent();
						Rectangle bounds = checkPanel.getSchedulePanelBounds();
						Point p = SwingUtilities.convertPoint(c.getParent(),
								 new Point(bounds.x, bounds.y), movingPanel.getParent());
						bounds.x = p.x;
						bounds.y = p.y;
						movingPanel.setPanelColor(1);
						movingPanel.setBounds(bounds);
					}
				}
				else if (checkPanel.isBgItemLimitsAction(o)) {
					// Background handles, and below them movable background items, show the ghost
					// immediately.
					Component c = ( (Component) o).getParent();
					Rectangle bounds = c.getBounds();
					Point p = SwingUtilities.convertPoint(c.getParent(),
							new Point(bounds.x, bounds.y),
							movingPanel.getParent());
					bounds.x = p.x;
					bounds.y = p.y;
					movingPanel.setPanelColor(2);
					movingPanel.setBounds(bounds);
					movingPanel.setVisible(true);
				}
				else if (checkPanel.isBgItemAction(o)) {
					if (!checkPanel.getMovable(o)) {
						return;
					}
					Component c = (Component) o;
					Rectangle bounds = c.getBounds();
					Point p = SwingUtilities.convertPoint(c.getParent(),
							new Point(bounds.x, bounds.y),
							movingPanel.getParent());
					bounds.x = p.x;
					bounds.y = p.y;
					movingPanel.setPanelColor(2);
					movingPanel.setBounds(bounds);
					movingPanel.setVisible(true);
				}
				else if (reqPanel.isRequestPanelAction(o)) {
					// A request press closes the booking dialog and sizes and places the ghost
					// over the request entry.
					scPanel.setVisible(false);
					scPanel.cleanField();
					checkPanel.setDaySelectPanelVisible(false);
					movingPanel.setPanelColor(0);
					movingPanel.setPanelSize(reqPanel.getRequestPanelSize());
					movingPanel.setLocation(reqPanel.getRequestPanelFrameLocation(
							movingPanel.getParent()));
				}
				else if (weekPanel.isScheduleAction(o)) {
				}
			} /* end of Left-button actions */
			else if (pressedBut == 3) { // right-button actions
				// Changeable or unlockable items get the full order menu; otherwise a status
				// starting with CA gets the cancelled menu, COMPLETED, CM or REPORTED the
				// completed menu, and other statuses no menu.
				if (checkPanel.isScheduleLimitsAction(o) ||
						checkPanel.isSchedulePanelAction(o)) {
					String oldVal = checkPanel.getSchedulePanelValue("Status");
					if (checkPanel.isSchedulePanelChangable(o) ||
							checkPanel.isSchedulePanelUnlockable(o)) {
						showOrderMenu( (JComponent) o, x, y, oldVal);
					}
					else if (oldVal.startsWith("CA")) { //Cancelled
						showCancelledOrderMenu( (JComponent) o, x, y);
					}
					else if ("COMPLETED".equals(oldVal) || "CM".equals(oldVal) ||
									 "REPORTED".equals(oldVal)) {
						showCompletedOrderMenu( (JComponent) o, x, y);
					}
				}
				else if (reqPanel.isRequestPanelAction(o)) {
					// Pending requests get the order menu with status PENDING.
					showOrderMenu( (JComponent) o, x, y, "PENDING");
				}
				else if (checkPanel.isBgItemAction(o)) {
					// Background items that cannot be deleted get no menu; the Properties entry
					// appears only when the item is editable.
					if (!checkPanel.getDeletable(o)) {
						return;
					}
					showItemMenu( (JComponent) o, x, y,
											 checkPanel.getEditable(o));
				}
			}
			/* end of right-button actions */
		}

		/* end of mousePressed */
		public void mouseReleased(MouseEvent e) {
			// Turns the ghost's final position into a change. p is the release point moved into
			// the ghost's parent, with y replaced by the ghost's top; q is the same point in the
			// day view or current day column.
			Object o = e.getSource();
			pressed = false;
			Point p = SwingUtilities.convertPoint( (Component) e.getSource(),
																						new Point(e.getX(),
					e.getY()), movingPanel.getParent());
			p.y = movingPanel.getLocation().y;
			DiaryPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			DiaryDayPanel checkPanel = dayPanel;
			if (weekPanel.isVisible()) {
				DiaryDayPanel multiPanel = weekPanel.getCurrentDay();
				if (multiPanel != null) {
					checkPanel = multiPanel;
				}
			}
			Point q = SwingUtilities.convertPoint(movingPanel.getParent(), p,
																						checkPanel);
			if (pressedBut == 1) {
				movingPanel.setVisible(false);
				// Release over the selected item itself: within 5 pixels of its top the editor
				// just reopens; otherwise the dialog and details get a start time snapped to 5
				// minutes and the item's current length, and nothing is stored or sent.
				if (checkPanel.isPanelAction(o, q.x, q.y)) {
					Rectangle bounds = checkPanel.getSchedulePanelBounds();
					if (Math.abs(q.y - bounds.y) < 5.0) {
						checkPanel.setEditorVisible(true);
						return;
					}
					int startMins = checkPanel.getMinsPastMidnightAt(q.y);
					startMins = getNearestTimeSlot(startMins, 5);
					int endMins = startMins + checkPanel.getScheduledMinutes();
					scPanel.setPanelValues(startMins, endMins, calendar);
					String[] dcmFormDates = (String[]) scPanel.getPanelValues().get(1);
					int index = scheduleID.indexOf(new Integer(checkPanel.getSchedulePanelID()));
					if (index < 0) {
						return;
					}
					siPanel.setFieldValue(index, (String[]) scheduleList.get(index),
																dcmFormDates);
				}
				else if (checkPanel.isScheduleLimitsAction(o)) {
					// Resize: the ghost's height becomes the duration, so 60 pixels at 2 pixels
					// per minute gives 30 minutes, and the new times go into the row, the stored
					// dates and an UPDATE event.
					if (!checkPanel.isSchedulePanelChangable(
							( (Component) o).getParent())) {
						return;
					}
					int id = checkPanel.getSchedulePanelID();
					int index = -1;
					for (int i = 0; i < scheduleID.size(); i++) {
						if (( (Integer) scheduleID.get(i)).intValue() == id) {
							index = i;
							break;
						}
					}
					if (index < 0) {
						System.out.println(
								"DiaryPanel change limits - ID is missing!");
						return;
					}
					Rectangle bounds = movingPanel.getBounds();
					checkPanel.setSchedulePanelBounds(q.x, q.y, bounds.width, bounds.height);
					String[] letters = (String[]) scheduleList.get(index);
					int startMins = checkPanel.getMinsPastMidnightAt(q.y);
					int endMins = startMins + (int) (bounds.height / checkPanel.getPixelsPerMinute());
					checkPanel.updateEvent(new Integer(id),
																 startMins, endMins - startMins, false);
					scPanel.setPanelValues(startMins, endMins, calendar);
					scPanel.setFieldValue(scfieldNames, letters);
					String[] dcmFormDates = (String[]) scPanel.getPanelValues().get(1);
					scheduleDate.set(index, dcmFormDates);
					Vector titles = new Vector();
					Vector values = new Vector();
					for (int i = 0; i < scfieldNames.length; i++) {
						titles.add(scfieldNames[i]);
						// Duration, Start Time and Study Date columns are overwritten in the row
						// before it is sent.
						if ("Duration".equalsIgnoreCase(scfieldNames[i])) {
							letters[i] = "" + (endMins - startMins);
						}
						else if ("Start Time".equalsIgnoreCase(scfieldNames[i])) {
							letters[i] = "" + dcmFormDates[1];
						}
						else if ("Study Date".equalsIgnoreCase(scfieldNames[i])) {
							letters[i] = "" + dcmFormDates[0];
						}
						values.add(letters[i]);
					}
					titles.add(dateName);
					values.add(dcmFormDates[0]);
					titles.add(sTimeName);
					values.add(dcmFormDates[1]);
					if (dcmFormDates.length == 3) {
						titles.add(durationName);
						values.add(dcmFormDates[2]);
					}
					siPanel.setFieldValue(index, letters, dcmFormDates);
					fireDiaryEvent("UPDATE", titles, values);
					return;
				}
				else if (checkPanel.isBgItemLimitsAction(o)) {
					// Background handle: the item takes the ghost's bounds and its properties go
					// out as Diary.Update, after the multi-day view copies them.
					Rectangle bounds = movingPanel.getBounds();
					checkPanel.setBgItemBounds( ( (Component) o).getParent(),
																		 q.x, q.y, bounds.width,
																		 bounds.height);
					Hdr folder = checkPanel.getBgItemProps( ( (Component) o).getParent());
					if (weekPanel.isVisible()) {
						weekPanel.updateBgItem(folder);
					}
					fireDiaryEvent("Diary.Update", folder);
				}
				else if (checkPanel.isBgItemAction(o)) {
					if (!checkPanel.getMovable(o)) {
						return;
					}
					Rectangle bounds = movingPanel.getBounds();
					checkPanel.setBgItemBounds((Component) o,
																		 q.x, q.y, bounds.width,
																		 bounds.height);
					Hdr folder = checkPanel.getBgItemProps(o);
					if (weekPanel.isVisible()) {
						weekPanel.updateBgItem(folder);
					}
					fireDiaryEvent("Diary.Update", folder);
				}
				else if (checkPanel.isSchedulePanelAction(o)) {
					// Move of a scheduled item: a drop over the pending list de-schedules it; a
					// drop within 5 pixels of the start on the same entity counts as a click;
					// otherwise the target day, entity and 5-minute slot are found and the change
					// is sent as UPDATE with a note of what changed.
					if (!checkPanel.isSchedulePanelChangable(o)) {
						return;
					}
					int id = checkPanel.getSchedulePanelID();
					int index = -1;
					for (int i = 0; i < scheduleID.size(); i++) {
						if (( (Integer) scheduleID.get(i)).intValue() == id) {
							index = i;
							break;
						}
					}
					if (index < 0) {
						System.out.println("DiaryPanel no id match for " + id + " using " +
															 o);
						checkPanel.setEditorVisible(true);
						return;
					}
					final int DE_SCHEDULED_LISTED_OFFSET = index;
					// isDeScheduled does all the de-scheduling work and returns true when it did.
					if (isDeScheduled(DE_SCHEDULED_LISTED_OFFSET, p)) {
						checkPanel.setEditorVisible(false);
						return;
					}
//If the item has been selected to be moved - here we find the actual entity
//shown in selected panel prior to move (sb), and the entity underneath the
//event location after the move (ext)
					Rectangle bounds0 = checkPanel.getSchedulePanelBounds();
					EntityInfo sb = checkPanel.getEntityAt(bounds0.x, bounds0.y);
					EntityInfo ext = checkPanel.getEntityAt(q.x, q.y);
					// The entities at the old and new places are compared by identity.
					if (Math.abs(q.y - bounds0.y) < 5.0 && sb == ext) {
						checkPanel.setEditorVisible(true);
						return;
					}
					checkPanel.setEditorVisible(false);
					int numMins = checkPanel.getScheduledMinutes();
					DiaryDayPanel oPanel = checkPanel;
					// In the multi-day view the target column is found from the ghost point, the
					// shared calendar moves to the time under it, and q is recomputed in that
					// column.
					if (weekPanel.isVisible()) {
//Adjust Point from parent to weekview
						Point pp = SwingUtilities.convertPoint(movingPanel.getParent(),
								p, weekPanel);
						checkPanel = weekPanel.getDayAt(pp.x, pp.y);
						if (checkPanel == null) {
							return;
						}
						Date dp = weekPanel.getTimeAt(pp.x, pp.y);
						if (dp != null) {
							calendar.setTime(dp);
						}
						q = SwingUtilities.convertPoint(movingPanel.getParent(), p,
								checkPanel);
					}
					if (checkPanel.isPanelAction(checkPanel, q.x, q.y)) {
						EntityInfo ei = checkPanel.getEntityAt(q.x, q.y);
						int startMins = -1;
						// Only DiaryItem sources are checked; a modality mismatch shows a message
						// and restores the editor without changes.
						if (o instanceof DiaryItem) {
							String modalities = ( (DiaryItem) o).getField("modalities");
							if (!ei.matchesModalities(modalities)) {
								checkPanel.setEditorVisible(true);
								JOptionPane.showMessageDialog(checkPanel,
										"The Order Modality (" + modalities + ")\n" +
										"Does not match the diary Modality " +
										ei.modalities);
								return;
							}
						}
//snap the new start time to the nearest 5 minute slot
						startMins = checkPanel.getMinsPastMidnightAt(q.y);
						startMins = getNearestTimeSlot(startMins, 5);
						int endMins = startMins + numMins;
						String[] sv = new String[3];
						sv[0] = checkPanel.getNormalizedDate();
						sv[1] = NCaseUI.getNormalizedTime("" + (startMins / 60) + ":" +
								(startMins % 60));
						sv[2] = "" + numMins;
						String changeNote = "Change order";
						// The note starts with Change order and gains one bracket per changed
						// field; a duration going from 20 Minutes to 30 adds [DUR=20 Minutes=>30
						// Minutes]. The stored time is compared with .0 appended.
						for (int i = 0; i < scfieldNames.length; i++) {
							String oldData = "";
							try {
								oldData = ( (DiaryItem) o).getField(scfieldNames[i]);
							}
							catch (Exception ex) {}
							if ("Duration".equalsIgnoreCase(scfieldNames[i])) {
//compare the duration string to the eventual duration
								String newData = "" + (endMins - startMins) + " Minutes";
								if (!newData.equals(oldData)) {
									changeNote += "[DUR=" + oldData + "=>" + newData + "]";
								}
							}
							else if ("Study Time".equalsIgnoreCase(scfieldNames[i])) {
								String newData = "" + sv[1];
								if (!newData.equals(oldData + ".0")) {
									changeNote += "[TIME=" + oldData + "=>" + newData + "]";
								}
							}
							else if ("Study Date".equalsIgnoreCase(scfieldNames[i])) {
								String newData = "" + sv[0];
								if (!newData.equals(oldData)) {
									changeNote += "[DATE=" + oldData + "=>" + newData + "]";
								}
							}
							else if ("Site".equalsIgnoreCase(scfieldNames[i])) {
								String newData = ei.location;
								if (!newData.equals(oldData)) {
									changeNote += "[SITE=" + oldData + "=>" + newData + "]";
								}
							}
							else if ("Station".equalsIgnoreCase(scfieldNames[i])) {
								String newData = ei.description;
								if (!newData.equals(oldData)) {
									changeNote += "[STATION=" + oldData + "=>" + newData + "]";
								}
							}
							else if ("Station AE".equalsIgnoreCase(scfieldNames[i])) {
								String newData = ei.aets;
								if (!newData.equals(oldData)) {
									changeNote += "[AET=" + oldData + "=>" + newData + "]";
								}
							}
						}
						String[] letters = (String[]) scheduleList.get(index);
						// sv replaces the stored dates: the target column's date, the normalized
						// start time, and the duration in minutes.
						scheduleDate.set(DE_SCHEDULED_LISTED_OFFSET, sv);
						checkPanel.updateEvent(new Integer(id),
																	 startMins, numMins);
						Vector ds = new Vector();
						Vector vs = new Vector();
						// The Status column's value is sent unchanged as the status; the other
						// matching columns are rewritten in the row.
						String oldVal = "SCHEDULED";
						for (int i = 0; i < scfieldNames.length; i++) {
							ds.add(scfieldNames[i]);
							if ("Status".equals(scfieldNames[i])) {
								oldVal = letters[i];
							}
							else if ("Duration".equalsIgnoreCase(scfieldNames[i])) {
								letters[i] = "" + (endMins - startMins);
							}
							else if ("Study Time".equalsIgnoreCase(scfieldNames[i])) {
								letters[i] = "" + sv[1];
							}
							else if ("Study Date".equalsIgnoreCase(scfieldNames[i])) {
								letters[i] = "" + sv[0];
							}
							else if ("Site".equalsIgnoreCase(scfieldNames[i])) {
								letters[i] = ei.location;
							}
							else if ("Station".equalsIgnoreCase(scfieldNames[i])) {
								letters[i] = ei.description;
							}
							else if ("Station AE".equalsIgnoreCase(scfieldNames[i])) {
								letters[i] = ei.aets;
							}
							vs.add(letters[i]);
						}
						ds.add(dateName);
						vs.add(sv[0]);
						ds.add(sTimeName);
						vs.add(sv[1]);
						if (sv.length == 3) {
							ds.add(durationName);
							vs.add(sv[2]);
						}
						ds.add("[0x0032][0x000a]");
						vs.add(oldVal);
						ds.add("[0x0038][0x0008]");
						vs.add(changeNote);
						siPanel.setFieldValue(index, letters, sv);
						fireDiaryEvent("UPDATE", ds, vs);
						resetDiaryDisplay(false);
						loadScheduleData();
						return;
					}
					oPanel.setEditorVisible(true);
					return;
				}
				else if (reqPanel.isRequestPanelAction(o)) {
					// Dropping a request: ignored in the month view or when the selection is not a
					// DiaryItem.
					if (monthPanel.isVisible()) {
						return;
					}
					Object selection = reqPanel.getRequestPanelSelection();
					if (!(selection instanceof DiaryItem)) {
						return;
					}
					DiaryItem di = (DiaryItem) selection;
					if (weekPanel.isVisible()) {
//Adjust Point from parent to weekview
						Point pp = SwingUtilities.convertPoint(movingPanel.getParent(),
								p, weekPanel);
						checkPanel = weekPanel.getDayAt(pp.x, pp.y);
						if (checkPanel == null) {
							return;
						}
						Date dp = weekPanel.getTimeAt(pp.x, pp.y);
						if (dp != null) {
							calendar.setTime(dp);
						}
						q = SwingUtilities.convertPoint(movingPanel.getParent(), p,
								checkPanel);
					}
					// A drop inside a day books every modality of the request's group; a drop
					// elsewhere puts the request back in the list.
					if (checkPanel.isPanelAction(checkPanel, q.x, q.y)) {
						setBusy(true);
						int startMins = checkPanel.getMinsPastMidnightAt(q.y);
						startMins = getNearestTimeSlot(startMins, 5);
						// Exam.defaultDuration is divided by 60, so the default 1200 gives 20
						// minutes; a Duration field in the request replaces it.
						int durMins = NCaseUI.getInteger("Exam.defaultDuration", 20 * 60) / 60;
						EntityInfo ei = checkPanel.getEntityAt(q.x, q.y);
						String[] modalities = di.getModalitiesInGroup();
						if (modalities == null || modalities.length < 1) {
							setBusy(false);
							System.out.println("DiaryPanel:Mouse released - Selection has no modalities");
							return;
						}
						// Every modality must map to an entity near the drop point; the first that
						// does not aborts the whole group with a message.
						EntityInfo[] eis = new EntityInfo[modalities.length];
						for (int i = 0; i < modalities.length; i++) {
							eis[i] = checkPanel.getEntityFor(modalities[i], ei);
							if (eis[i] == null) {
								setBusy(false);
								JOptionPane.showMessageDialog(checkPanel,
										"The Order Modality (" + modalities[i] + ")\n" +
										"Does not match any diary Modality " + ei.modalities);
								return;
							}
						}
						// For each grouped item the status becomes SCHEDULED&EDITABLE and site,
						// station and station AE come from its entity before the dialog values are
						// committed.
						for (int j = 0; j < modalities.length; j++) {
							String[] items = di.getKeys(j);
							String[] values = di.getValues(j);
							for (int i = 0; i < items.length; i++) {
								if ("Duration".equalsIgnoreCase(items[i])) {
									durMins = checkPanel.getProcDurationMins(values[i]);
								}
								else if ("Status".equalsIgnoreCase(items[i])) {
									values[i] = "SCHEDULED&EDITABLE";
								}
								else if ("Site".equalsIgnoreCase(items[i])) {
									values[i] = eis[j].location;
								}
								else if ("Station".equalsIgnoreCase(items[i])) {
									values[i] = eis[j].description;
								}
								else if ("Station AE".equalsIgnoreCase(items[i])) {
									values[i] = eis[j].aets;
								}
							}
							scPanel.setPanelValues(startMins, startMins + durMins, calendar);
							scPanel.setFieldValue(items, values);
							scPanel.setUpdate(false, di.getUngroupedID(j));
//Confirm the main diaryItem has been updated before updating the next
							if (!confirmDrop(j == modalities.length - 1)) {
								System.out.println("DiaryPanel - confirmDrop failed<" + j + "/" +
																	 modalities.length + " id=" + di.getUngroupedID(j) + ">");
								break;
							}
							// Unless the group is dropped in parallel, each item starts where the
							// previous one ends, so 09:00 with 20 minutes puts the next at 09:20.
							if (!reqPanel.getDropGroupInParallel()) {
								startMins += durMins; //Force items end to end
							}
						}
					}
					else {
						// Dropped outside a day: the request reappears in the pending list.
						reqPanel.setRequestPanelVisibility(true);
					}
					setBusy(false);
				}
			}
			else if (pressedBut == 3) {
				// A right-button release cancels any open dialog or visible ghost and shows the
				// pending entry again.
				if (scPanel.isVisible()) {
					scPanel.setVisible(false);
					scPanel.cleanField();
					checkPanel.setDaySelectPanelVisible(false);
				}
				if (movingPanel.isVisible()) {
					movingPanel.setVisible(false);
					checkPanel.setEditorVisible(true);
				}
				reqPanel.setRequestPanelVisibility(true);
			}
		}

		/**
		 * Builds and shows the status-dependent order menu at the click point.
		 */
		private void showOrderMenu(JComponent parent, int x, int y,
															 String status) {
			makeOrderMenu(parent, status).show(parent, x, y);
		}

		private void showItemMenu(JComponent parent, int x, int y,
															boolean checked) {
			makeItemMenu(parent, checked).show(parent, x, y);
		}

		/**
		 * Menu for cancelled items; UnCancel sends uncancel, which the action handler turns into a
		 * return to SCHEDULED.
		 */
		private void showCancelledOrderMenu(JComponent parent, int x,
																				int y) {
			JPopupMenu orderMenu = new JPopupMenu();
			orderMenu.setBackground(NCaseUI.getColor("DiaryMenu.colour",
					Color.white));
			Dimension menuSize = new Dimension(32, 32);
			Thumbnail tImage = new Thumbnail(NCaseUI.getIcon("uncancel.gif"));
			tImage.setPreferredSize(menuSize);
			JMenuItem mItem = new JMenuItem(NCaseUI.getTranslation("UnCancel"),
					tImage);
			mItem.setActionCommand("uncancel");
			mItem.addActionListener(actionHandler);
			mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			orderMenu.add(mItem);
			tImage = new Thumbnail(NCaseUI.getIcon("history.gif"));
			tImage.setPreferredSize(menuSize);
			mItem = new JMenuItem(NCaseUI.getTranslation("History.."),
														tImage);
			mItem.setActionCommand("showhistory");
			mItem.addActionListener(actionHandler);
			tImage = new Thumbnail(NCaseUI.getIcon("history.gif"));
			tImage.setPreferredSize(menuSize);
			tImage.setEnabled(false);
			mItem.setDisabledIcon(tImage);
			mItem.setEnabled(false);
			mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			orderMenu.add(mItem);
			orderMenu.show(parent, x, y);
		}

		/**
		 * Menu for completed items; Reschedule sends notcompleted, which resets the status to
		 * SCHEDULED&STARTED.
		 */
		private void showCompletedOrderMenu(JComponent parent, int x,
																				int y) {
			JPopupMenu orderMenu = new JPopupMenu();
			orderMenu.setBackground(NCaseUI.getColor("DiaryMenu.colour",
					Color.white));
			Dimension menuSize = new Dimension(32, 32);
			Thumbnail tImage = new Thumbnail(NCaseUI.getIcon("uncancel.gif"));
			tImage.setPreferredSize(menuSize);
			JMenuItem mItem = new JMenuItem(NCaseUI.getTranslation("Reschedule"),
					tImage);
			mItem.setActionCommand("notcompleted");
			mItem.addActionListener(actionHandler);
			mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			orderMenu.add(mItem);
			tImage = new Thumbnail(NCaseUI.getIcon("history.gif"));
			tImage.setPreferredSize(menuSize);
			mItem = new JMenuItem(NCaseUI.getTranslation("History.."),
														tImage);
			mItem.setActionCommand("showhistory");
			mItem.addActionListener(actionHandler);
			tImage = new Thumbnail(NCaseUI.getIcon("history.gif"));
			tImage.setPreferredSize(menuSize);
			tImage.setEnabled(false);
			mItem.setDisabledIcon(tImage);
			mItem.setEnabled(false);
			mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			orderMenu.add(mItem);
			orderMenu.show(parent, x, y);
		}

		/**
		 * Menu for background items; each entry stores the item as the DiaryBgItem client property
		 * so the action handler can find it. Without edit rights only Delete is offered.
		 */
		private JPopupMenu makeItemMenu(JComponent parent, boolean checked) {
			JPopupMenu orderMenu = new JPopupMenu();
			orderMenu.setBackground(NCaseUI.getColor("DiaryMenu.colour",
					Color.white));
			Dimension menuSize = new Dimension(32, 32);
			Thumbnail tImage = new Thumbnail(NCaseUI.getIcon("trash.gif"));
			tImage.setPreferredSize(menuSize);
			JMenuItem mItem = new JMenuItem(NCaseUI.getTranslation("Delete"),
					tImage);
			mItem.setActionCommand("delItem");
			mItem.addActionListener(actionHandler);
			mItem.putClientProperty("DiaryBgItem", parent);
			mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			orderMenu.add(mItem);
			if (!checked) {
				return orderMenu;
			}
			tImage = new Thumbnail(NCaseUI.getIcon("preferencesro.gif"));
			tImage.setPreferredSize(menuSize);
			mItem = new JMenuItem(NCaseUI.getTranslation("Properties"),
														tImage);
			mItem.setActionCommand("editItem");
			mItem.addActionListener(actionHandler);
			mItem.putClientProperty("DiaryBgItem", parent);
			mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			orderMenu.add(mItem);
			return orderMenu;
		}

		/**
		 * Builds the order menu from the status string. SCHEDULED with pin mode on offers
		 * Attended, Appointment Letter, Cancel, Reschedule, Delete and Edit; SCHEDULED&STARTED
		 * offers Stop, Finish, Completed and Add an Exam; PENDING offers Cancel, Unconfirmed and
		 * Delete; History ends each menu.
		 */
		private JPopupMenu makeOrderMenu(JComponent parent, String status) {
			JPopupMenu orderMenu = new JPopupMenu();
			orderMenu.setBackground(NCaseUI.getColor("DiaryMenu.colour",
					Color.white));
			boolean isAttended = "SCHEDULED&ATTENDED".equals(status);
			boolean isStarted = "SCHEDULED&STARTED".equals(status);
			boolean isEditable = "SCHEDULED&EDITABLE".equals(status);
			boolean isRequest = "PENDING".equals(status);
			boolean isFinished = "FINISHED".equals(status);
			boolean usePins = NCaseUI.getBoolean("Diary.pinmode", true);
			// Pin mode, Diary.pinmode and on by default, locks every status starting with SC
			// except SCHEDULED&EDITABLE; locked orders get the Reschedule submenu in place of Lock
			// Schedule and Move to.
			boolean isLocked = (usePins && status.startsWith("SC") && !isEditable);
			Dimension menuSize = new Dimension(32, 32);
			Thumbnail tImage = new Thumbnail(NCaseUI.getIcon("trash.gif"));
			tImage.setPreferredSize(menuSize);
			JMenuItem mItem;
			if (!isStarted && !isRequest && !isFinished) {
				// Attended orders offer Not Attended; other scheduled ones offer Attended and
				// Appointment Letter.
				if (isAttended) {
					tImage = new Thumbnail(NCaseUI.getIcon("notattended.gif"));
					tImage.setPreferredSize(menuSize);
					mItem = new JMenuItem(NCaseUI.getTranslation("Not Attended"),
																tImage);
					mItem.setActionCommand("notattended");
				}
				else {
					tImage = new Thumbnail(NCaseUI.getIcon("attended.gif"));
					tImage.setPreferredSize(menuSize);
					mItem = new JMenuItem(NCaseUI.getTranslation("Attended"),
																tImage);
					mItem.setActionCommand("attended");
					mItem.addActionListener(actionHandler);
					mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour",
							Color.white));
					orderMenu.add(mItem);
					tImage = new Thumbnail(NCaseUI.getIcon("message.gif"));
					tImage.setPreferredSize(menuSize);
					mItem = new JMenuItem(NCaseUI.getTranslation(
							"Appointment Letter"), tImage);
					mItem.setActionCommand("letter");
				}
				mItem.addActionListener(actionHandler);
				mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
				orderMenu.add(mItem);
			}
			if (isAttended) {
				tImage = new Thumbnail(NCaseUI.getIcon("started.gif"));
				tImage.setPreferredSize(menuSize);
				mItem = new JMenuItem(NCaseUI.getTranslation("Start Procedure"),
															tImage);
				mItem.setActionCommand("started");
				mItem.addActionListener(actionHandler);
				mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
				orderMenu.add(mItem);
			}
			if (isFinished || isStarted) {
				if (!isFinished) {
					tImage = new Thumbnail(NCaseUI.getIcon("stopped.gif"));
					tImage.setPreferredSize(menuSize);
					mItem = new JMenuItem(NCaseUI.getTranslation("Stop Procedure"),
																tImage);
					mItem.setActionCommand("stopped");
					mItem.addActionListener(actionHandler);
					mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour",
							Color.white));
					orderMenu.add(mItem);
					tImage = new Thumbnail(NCaseUI.getIcon("finished.gif"));
					tImage.setPreferredSize(menuSize);
					mItem = new JMenuItem(NCaseUI.getTranslation("Finish Procedure"),
																tImage);
					mItem.setActionCommand("finished");
					mItem.addActionListener(actionHandler);
					mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour",
							Color.white));
					orderMenu.add(mItem);
				}
				else {
					tImage = new Thumbnail(NCaseUI.getIcon("started.gif"));
					tImage.setPreferredSize(menuSize);
					mItem = new JMenuItem(NCaseUI.getTranslation("Not Finished"),
																tImage);
					mItem.setActionCommand("started");
					mItem.addActionListener(actionHandler);
					mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour",
							Color.white));
					orderMenu.add(mItem);
				}
				tImage = new Thumbnail(NCaseUI.getIcon("completed.gif"));
				tImage.setPreferredSize(menuSize);
				mItem = new JMenuItem(NCaseUI.getTranslation("Completed"),
															tImage);
				mItem.setActionCommand("completed");
				mItem.addActionListener(actionHandler);
				mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
				orderMenu.add(mItem);
			}
			if (isFinished || isStarted || isAttended) {
				tImage = new Thumbnail(NCaseUI.getIcon("modalityadd.gif"));
				tImage.setPreferredSize(menuSize);
				mItem = new JMenuItem(NCaseUI.getTranslation(
						"Add an Exam to this Order"), tImage);
				mItem.setActionCommand("addorder=" + status);
				mItem.addActionListener(actionHandler);
				tImage = new Thumbnail(NCaseUI.getIcon("modalityadd.gif"));
				tImage.setEnabled(false);
				tImage.setPreferredSize(menuSize);
				mItem.setDisabledIcon(tImage);
				// Add an Exam is enabled only when explorertool.canchangeorder is set.
				mItem.setEnabled(NCaseUI.getBoolean("explorertool.canchangeorder"));
				mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
				orderMenu.add(mItem);
			}
			if (!isStarted && !isFinished) {
				CancelOrderMenu cm = new CancelOrderMenu(actionHandler, status);
				orderMenu.add(cm);
				if (!isRequest) {
					if (isLocked == false) {
						if (usePins) {
							if (status.equals("SCHEDULED&EDITABLE")) {
								tImage = new Thumbnail(NCaseUI.getIcon("locked.gif"));
								tImage.setPreferredSize(menuSize);
								mItem = new JMenuItem(NCaseUI.getTranslation("Lock Schedule"),
																			tImage);
								mItem.setActionCommand("lock");
								mItem.addActionListener(actionHandler);
								mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour",
										Color.white));
								orderMenu.add(mItem);
							}
						}
						tImage = new Thumbnail(NCaseUI.getIcon("moveorder.gif"));
						tImage.setPreferredSize(menuSize);
						mItem = new JMenuItem(NCaseUI.getTranslation("Move to"),
																	tImage);
						mItem.setActionCommand("moveorder");
						mItem.addActionListener(actionHandler);
						tImage = new Thumbnail(NCaseUI.getIcon("moveorder.gif"));
						tImage.setEnabled(false);
						tImage.setPreferredSize(menuSize);
						mItem.setDisabledIcon(tImage);
						mItem.setEnabled(false);
						mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
						orderMenu.add(mItem);
					}
					else {
						RescheduleMenu mr = new RescheduleMenu(DiaryPanel.this,
								actionHandler, status);
						orderMenu.add(mr);
					}
				}
				else {
					tImage = new Thumbnail(NCaseUI.getIcon("refcancel.gif"));
					tImage.setPreferredSize(menuSize);
					mItem = new JMenuItem(NCaseUI.getTranslation("Unconfirmed"),
																tImage);
					mItem.setActionCommand("unconfirmed");
					mItem.addActionListener(actionHandler);
					mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour",
							Color.white));
					orderMenu.add(mItem);
				}
				// Attended orders get no Delete entry.
				if (isAttended == false) {
					tImage = new Thumbnail(NCaseUI.getIcon("trash.gif"));
					tImage.setPreferredSize(menuSize);
					mItem = new JMenuItem(NCaseUI.getTranslation("Delete"),
																tImage);
					mItem.setActionCommand("delorder=" + status);
					mItem.addActionListener(actionHandler);
					tImage = new Thumbnail(NCaseUI.getIcon("trash.gif"));
					tImage.setEnabled(false);
					tImage.setPreferredSize(menuSize);
					mItem.setDisabledIcon(tImage);
					mItem.setEnabled(false);
					mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
					orderMenu.add(mItem);
				}
				if (!isRequest) {
					tImage = new Thumbnail(NCaseUI.getIcon("preferencesro.gif"));
					tImage.setPreferredSize(menuSize);
					mItem = new JMenuItem(NCaseUI.getTranslation("Edit"),
																tImage);
					mItem.setActionCommand("editorder=" + status);
					mItem.addActionListener(actionHandler);
					tImage = new Thumbnail(NCaseUI.getIcon("preferencesro.gif"));
					tImage.setEnabled(false);
					tImage.setPreferredSize(menuSize);
					mItem.setDisabledIcon(tImage);
					mItem.setEnabled(NCaseUI.getBoolean("explorertool.canchangeorder"));
					mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
					orderMenu.add(mItem);
				}
			}
			tImage = new Thumbnail(NCaseUI.getIcon("history.gif"));
			tImage.setPreferredSize(menuSize);
			mItem = new JMenuItem(NCaseUI.getTranslation("History.."),
														tImage);
			mItem.setActionCommand("showhistory=" + status);
			mItem.addActionListener(actionHandler);
			tImage = new Thumbnail(NCaseUI.getIcon("history.gif"));
			tImage.setEnabled(false);
			tImage.setPreferredSize(menuSize);
			mItem.setDisabledIcon(tImage);
			mItem.setEnabled(false);
			mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			orderMenu.add(mItem);
			return orderMenu;
		}

		/**
		 * Moves a scheduled row back to the pending list when the drop point p lies over reqPanel:
		 * the row is rearranged into request field order with Status PENDING, appended with the
		 * next request ID, removed from the three schedule lists, and sent as REMOVE. Returns
		 * false and changes nothing when the point is elsewhere or the offset is negative.
		 */
		private boolean isDeScheduled(int DE_SCHEDULED_LISTED_OFFSET,
																	Point p) {
		  if (DE_SCHEDULED_LISTED_OFFSET < 0) {
  	    return false;
		  }
			/* determine if the panel has moved over the request pane! */
			Rectangle b2 = reqPanel.getBounds();
			Point parentP = new Point(b2.x, b2.y);
			// reqPanel's bounds are moved into the ghost's parent coordinates, where p is given.
			Point qParent = SwingUtilities.convertPoint(reqPanel.getParent(), parentP,
																									movingPanel.getParent());
			b2.x = qParent.x;
			b2.y = qParent.y;
			if (!b2.contains(p)) {
				return false;
			}
			String[] letters = (String[]) scheduleList.get(DE_SCHEDULED_LISTED_OFFSET);
			// Columns the request rows have but the schedule rows lack become empty strings.
			String[] reqLet = convertKeyList(scfieldNames, letters, rqfieldNames);
			String knewVal = "PENDING";
			for (int i = 0; i < rqfieldNames.length; i++) {
				if ("Status".equals(rqfieldNames[i])) {
					reqLet[i] = knewVal;
					break;
				}
			}
			String[] dcmFormDates = (String[]) scheduleDate.get(
			DE_SCHEDULED_LISTED_OFFSET);

			if (requestList == null) {
				requestList = new ArrayList();
				requestID = new ArrayList();
			}
			requestList.add(reqLet);
			if (requestID.size() == 0) {
				requestID.add(new Integer(0));
			}
			else {
				requestID.add(new Integer(
						( (Integer) requestID.get(requestID.size() - 1)).intValue() + 1));
			}
			cleanRequestPanel();
			loadRequestData();
			if (siPanel.visible) {
				siPanel.setPanelVisibility(false);
			}
			// The row was copied and its dates read above, since removing shifts all later
			// positions.
			scheduleList.remove(DE_SCHEDULED_LISTED_OFFSET);
			scheduleID.remove(DE_SCHEDULED_LISTED_OFFSET);
			scheduleDate.remove(DE_SCHEDULED_LISTED_OFFSET);
			resetDiaryDisplay(false);
			loadScheduleData();
			Vector titles = new Vector();
			Vector values = new Vector();
			for (int i = 0; i < rqfieldNames.length; i++) {
				titles.add(rqfieldNames[i]);
				values.add(reqLet[i]);
			}
			titles.add(dateName);
			values.add(dcmFormDates[0]);
			titles.add(sTimeName);
			values.add(dcmFormDates[1]);
			if (dcmFormDates.length == 3) {
				titles.add(durationName);
				values.add(dcmFormDates[2]);
			}
			titles.add("[0x0032][0x000a]");
			values.add(knewVal);
			fireDiaryEvent("REMOVE", titles, values);
			return true;
		}

		/**
		 * Moves or stretches the ghost during a left-button drag and scrolls the view to keep it
		 * visible; the month view ignores drags.
		 */
		public void mouseDragged(MouseEvent e) {
			if (currentPanel instanceof DiaryMonthPanel) {
				return;
			}
			DiaryDayPanel checkPanel = dayPanel;
			if (weekPanel.isVisible()) {
				DiaryDayPanel multiPanel = weekPanel.getCurrentDay();
				if (multiPanel != null) {
					checkPanel = multiPanel;
				}
			}
			Object o = e.getSource();
			int x = e.getX();
			int y = e.getY();
			Rectangle r = null;
			Dimension size = DiaryPanel.this.getSize();
			Point q = new Point(x, y);
			SwingUtilities.convertPointToScreen(q, (Component) o);
			if (pressedBut == 1) {
				// The dialog follows the pointer but stays inside the pane: in a 1000 by 720 pane
				// its x is kept within 0 to 600 and y within 0 to 320.
				if (o.equals(scPanel)) {
					Point p = scPanel.getLocation();
					int dx = p.x + (x - pressedX);
					int dy = p.y + (y - pressedY);
					if (dx < 0) {
						dx = 0;
					}
					if (dx + 400 > size.width) {
						dx = size.width - 400;
					}
					if (dy < 0) {
						dy = 0;
					}
					if (dy + 400 > size.height) {
						dy = size.height - 400;
					}
					scPanel.setLocation(dx, dy);
				}
				else if (checkPanel.isScheduleLimitsAction(o)) {
					if (!checkPanel.isSchedulePanelChangable(
							( (Component) o).getParent())) {
						return;
					}
					Rectangle bounds = checkPanel.getSchedulePanelBounds();
					Point p = SwingUtilities.convertPoint(checkPanel,
							 new Point(bounds.x, bounds.y), movingPanel.getParent());
					bounds.x = p.x;
					bounds.y = p.y;
					movingPanel.setVisible(true);
					// Dragging the start handle moves the top by the pointer offset and changes
					// the height by the opposite amount, so the end stays put: 10 pixels up raises
					// the top by 10 and adds 10 to the height.
					if (checkPanel.isScheduleLimitStartAction(o)) {
						int dy = bounds.y + (y - pressedY);
						movingPanel.setPanelBounds(bounds.x, dy, bounds.width,
																			 bounds.height + (pressedY - y));
						DiaryPanel.this.setCursor(Cursor.getPredefinedCursor(
								Cursor.N_RESIZE_CURSOR));
						r = movingPanel.getBounds();
					}
					else {
						// Dragging the end handle keeps the top and adds the pointer offset to the
						// height.
						int db = (y - pressedY) + bounds.height;
						movingPanel.setPanelBounds(bounds.x, bounds.y, bounds.width, db);
						DiaryPanel.this.setCursor(Cursor.getPredefinedCursor(
								Cursor.S_RESIZE_CURSOR));
						r = movingPanel.getBounds();
					}
				}
				else if (checkPanel.isBgItemAction(o)) {
					if (!checkPanel.getMovable(o)) {
						return;
					}
					Component c = (Component) o;
					Rectangle bounds = c.getBounds();
					Point p = SwingUtilities.convertPoint(c.getParent(),
							new Point(bounds.x, bounds.y),
							movingPanel.getParent());
					bounds.x = p.x;
					bounds.y = p.y;
					int dy = bounds.y + (y - pressedY);
					movingPanel.setPanelBounds(bounds.x, dy, bounds.width, bounds.height);
					movingPanel.setVisible(true);
					r = movingPanel.getBounds();
				}
				else if (checkPanel.isBgItemLimitsAction(o)) {
					Component c = ( (Component) o).getParent();
					Rectangle bounds = c.getBounds();
					Point p = SwingUtilities.convertPoint(c.getParent(),
							new Point(bounds.x, bounds.y),
							movingPanel.getParent());
					bounds.x = p.x;
					bounds.y = p.y;
					movingPanel.setVisible(true);
					if (checkPanel.isBgItemLimitStartAction(o)) {
						int dy = bounds.y + (y - pressedY);
						movingPanel.setPanelBounds(bounds.x, dy, bounds.width,
																			 bounds.height + (pressedY - y));
						DiaryPanel.this.setCursor(Cursor.getPredefinedCursor(
								Cursor.N_RESIZE_CURSOR));
						r = movingPanel.getBounds();
					}
					else {
						int db = (y - pressedY) + bounds.height;
						movingPanel.setPanelBounds(bounds.x, bounds.y, bounds.width, db);
						DiaryPanel.this.setCursor(Cursor.getPredefinedCursor(
								Cursor.S_RESIZE_CURSOR));
						r = movingPanel.getBounds();
					}
				}
				else if (checkPanel.isSchedulePanelAction(o)) {
					if (!checkPanel.isSchedulePanelChangable(o)) {
						return;
					}
					Rectangle bounds = checkPanel.getSchedulePanelBounds();
					Point p = SwingUtilities.convertPoint(checkPanel,
							 new Point(bounds.x, bounds.y), movingPanel.getParent());
					bounds.x = p.x;
					bounds.y = p.y;
					movingPanel.setVisible(true);
					// Item and request drags move the ghost by the pointer offset from the press
					// without resizing it.
					int dx = bounds.x + (x - pressedX);
					int dy = bounds.y + (y - pressedY);
					movingPanel.setLocation(dx, dy);
					r = movingPanel.getBounds();
				}
				else if (reqPanel.isRequestPanelAction(o)) {
					Point locP = reqPanel.getRequestPanelFrameLocation(
							movingPanel.getParent());
					movingPanel.setVisible(true);
					int dx = locP.x + (x - pressedX);
					int dy = locP.y + (y - pressedY);
					movingPanel.setLocation(dx, dy);
					r = movingPanel.getBounds();
				}
			}
			if (r == null) {
				return;
			}
			// q holds the pointer in screen coordinates and is passed along with the ghost's place
			// in the view.
			checkPanel.scrollToView(
					SwingUtilities.convertPoint(movingPanel.getParent(),
					movingPanel.getLocation(), checkPanel),
					movingPanel.getSize().height, q);
		}

		/**
		 * Repaints the 400 by 400 area of the open dialog on every pointer move, besides setting
		 * NCaseUI.notDead.
		 */
		public void mouseMoved(MouseEvent e) {
			NCaseUI.notDead = true;
			if (scPanel.isVisible()) {
				DiaryPanel.this.repaint(scPanel.getLocation().x,
												scPanel.getLocation().y, 400, 400);
			}
		}
	}

	public class DiaryAdjustmentHandler
			extends AdjustmentHandler {
		public DiaryAdjustmentHandler() {}

		/**
		 * Scrolling a view closes the booking dialog and shows the pending entry again.
		 */
		public void adjustmentValueChanged(AdjustmentEvent evt) {
			if (scPanel.isVisible()) {
				scPanel.setVisible(false);
				scPanel.cleanField();
				dayPanel.setDaySelectPanelVisible(false);
				reqPanel.setRequestPanelVisibility(true);
			}
		}
	}

	/**
	 * Receives actions from the SideBar tools, views, menus, dialog buttons and the procedure
	 * panel, and dispatches on the source and command.
	 */
	public class DiaryActionHandler
			extends ActionHandler {
		public DiaryActionHandler() {}

		public void actionPerformed(ActionEvent evt) {
			Object o = evt.getSource();
			String com = evt.getActionCommand();
			// A modality change reapplies the filter to the last schedule model; processing then
			// goes on to the command checks.
			if (o instanceof ModalitySelector) {
				DiaryPanel.this.setSchedule(lst);
			}
			if (o instanceof DiaryReqPanel) {
				// Clicking the sort field again reverses it: Request Date toggles between 1 and 2,
				// other fields between 3 and 4, and a newly chosen field starts at 2 or 3. With
				// the default Request Date and 2, another Request Date click gives 1.
				if (com.startsWith("sort=")) {
					String by = com.substring(5);
					if ("Request Date".equals(by)) {
						if (by.equals(reqOrderField)) {
							if (reqOrderType == 1) {
								reqOrderType = 2;
							}
							else {
								reqOrderType = 1;
							}
						}
						else {
							reqOrderType = 2;
						}
					}
					else {
						if (by.equals(reqOrderField)) {
							if (reqOrderType == 3) {
								reqOrderType = 4;
							}
							else {
								reqOrderType = 3;
							}
						}
						else {
							reqOrderType = 3;
						}
					}
					reqOrderField = by;
					NCaseUI.addProperty("ris.diary.request.order.field", reqOrderField);
					NCaseUI.addProperty("ris.diary.request.order.type", "" + reqOrderType);
					try {
						NCaseUI.saveLocalProps();
					}
					catch (Exception ex) {}
				}
				// Any request panel action clears the list and asks the model for a new query
				// unless one is already updating.
				if (requestListModel != null && requestListModel.getUpdating() == false) {
					DiaryPanel.this.reqPanel.cleanList(null);
					DiaryPanel.this.reqPanel.setCursor(Cursor.getPredefinedCursor(
							Cursor.WAIT_CURSOR));
					try {
						requestListModel.scheduleQuery();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return;
			}
			// Menu commands act on the selection in the day view or in the current day column of
			// the multi-day view.
			DiaryDayPanel checkPanel = dayPanel;
			if (weekPanel.isVisible()) {
				DiaryDayPanel multiPanel = weekPanel.getCurrentDay();
				if (multiPanel != null) {
					checkPanel = multiPanel;
				}
			}
			if (com != null && com.length() > 0) {
//cancel the order with the given reason - set status to cancelled and remove
				if (com.startsWith("cancelorder[")) {
					// The reason keeps the bracket: cancelorder[Patient] passes [Patient].
					String reason = com.substring(11);
					changeDayScheduledItemStatus("CANCELLED", reason, true);
					return;
				}
//cancel the requests with the given reason - set status to cancelled and remove
				else if (com.startsWith("rqcancelorder[")) {
					String reason = com.substring(13);
					changeRequestItemStatus("CANCELLED", reason);
					return;
				}
//remove the unconfirmed order from the request list and remove marked
				else if (com.equals("unconfirmed")) {
					// An empty reason is still sent with the WAITING status.
					changeRequestItemStatus("WAITING", "");
					return;
				}
//reset the cancelled order as scheduled
				else if (com.equals("uncancel")) {
					changeDayScheduledItemStatus("SCHEDULED", "", false);
					return;
				}
//set the order has being attended
				else if (com.equals("attended")) {
					changeDayScheduledItemStatus("SCHEDULED&ATTENDED", "", false);
					return;
				}
//send an appointment letter
				else if (com.equals("letter")) {
					// Without a return, letter, editorder, addorder and other non-returning
					// commands go on to the button checks below, which match no menu item.
					sendALetter();
				}
//edit the selected order
				else if (com.startsWith("editorder=")) {
					editSelectedOrder(com.substring(10));
				}
//add another exam to this order
				else if (com.startsWith("addorder=")) {
					addToSelectedOrder(com.substring(10));
				}
//remove the attended mark and reset as scheduled
				else if (com.equals("notattended")) {
					changeDayScheduledItemStatus("SCHEDULED", "", false);
					return;
				}
//make schedule changable
				else if (com.startsWith("unlocked=")) {
					// The reason after unlocked= comes from the RescheduleMenu entry, so
					// unlocked=Other passes Other.
					changeDayScheduledItemStatus("SCHEDULED&EDITABLE",
																			 com.substring(9), false);
					return;
				}
//fix the schedule
				else if (com.equals("lock")) {
					changeDayScheduledItemStatus("SCHEDULED", "", false);
					return;
				}
//set the procedure as having started
				else if (com.equals("started")) {
					changeDayScheduledItemStatus("SCHEDULED&STARTED", "", false);
					return;
				}
//set the procedure as having stopped before completion
				else if (com.equals("stopped")) {
					changeDayScheduledItemStatus("SCHEDULED&ATTENDED", "", false);
					return;
				}
//set the procedure as completed
				else if (com.equals("completed")) {
					changeDayScheduledItemStatus("COMPLETED", "", false);
					return;
				}
//set the procedure as finished
				else if (com.equals("finished")) {
					changeDayScheduledItemStatus("FINISHED", "", false);
					return;
				}
//reset the completed procedure as started
				else if (com.equals("notcompleted")) {
					changeDayScheduledItemStatus("SCHEDULED&STARTED", "", false);
					return;
				}
//save the changes to the remark to the database
				else if (com.equals("UpdateRemark")) {
					// Sends a remark's properties as Diary.Update when it has any.
					Hdr h = checkPanel.getBgItemProps(o);
					if (h != null && h.size() > 0) {
						fireDiaryEvent("Diary.Update", h);
					}
				}
				else if (com.equals("todayis")) {
					// Each dialog-backed command below adds the new item to the visible view
					// through addDayDiaryStruct, copies the dialog's properties onto it and fires
					// Diary.Insert; a cancelled dialog adds nothing.
					DiaryDayProperties menu = new DiaryDayProperties(NCaseUI.
							getParentFrame(checkPanel));
					menu.show();
					if (!menu.isCancelled()) {
						Hdr h = addDayDiaryStruct("TODAY", menu.getComment());
						h.copy(menu.getProps());
						fireDiaryEvent("Diary.Insert", h);
					}
					return;
				}
				else if (com.equals("timeis")) {
					DiaryEventProperties menu = new DiaryEventProperties(NCaseUI.
							getParentFrame(checkPanel));
					int[] atttimes = checkPanel.getSelectionDetails();
					menu.addEventInstance(99, atttimes[1], atttimes[2]);
					menu.setRepeating(true);
					menu.setMultiWeek(false);
					menu.setComment("This time every day is...");
					menu.show();
					if (!menu.isCancelled()) {
						Hdr h = addDayDiaryStruct("TIME", menu.getComments(),
																			menu.getColor(), menu.getStyle());
						h.copy(menu.getProps());
						// A repeating event is stored with Event End Date 0.
						if (menu.getRepeating()) {
							h.put("Event End Date", "0");
						}
						fireDiaryEvent("Diary.Insert", h);
					}
					return;
				}
				else if (com.equals("reserve")) {
					DiaryEventProperties menu = new DiaryEventProperties(NCaseUI.
							getParentFrame(checkPanel));
					int[] atttimes = checkPanel.getSelectionDetails();
					menu.addEventInstance(atttimes[0], atttimes[1], atttimes[2]);
					menu.setType("Reserved");
					menu.show();
					if (!menu.isCancelled()) {
						Hdr h = addDayDiaryStruct("RESERVE", menu.getComments(),
																			menu.getColor(), menu.getStyle());
						h.copy(menu.getProps());
						if (menu.getRepeating()) {
							h.put("Event End Date", "0");
						}
						fireDiaryEvent("Diary.Insert", h);
					}
					return;
				}
				else if (com.equals("repeatingevent")) {
					DiaryEventProperties menu = new DiaryEventProperties(NCaseUI.
							getParentFrame(checkPanel));
					int[] atttimes = checkPanel.getSelectionDetails();
					menu.setRepeating(true);
					menu.addEventInstance(atttimes[0], atttimes[1], atttimes[2]);
					menu.show();
					if (!menu.isCancelled()) {
						Hdr h = addDayDiaryStruct("REPEAT", menu.getComments(),
																			menu.getColor(), menu.getStyle());
						h.copy(menu.getProps());
						if (menu.getRepeating()) {
							h.put("Event End Date", "0");
						}
						fireDiaryEvent("Diary.Insert", h);
					}
					return;
				}
				else if (com.equals("keyp")) {
					DiaryEventProperties menu = new DiaryEventProperties(NCaseUI.
							getParentFrame(checkPanel));
					int[] atttimes = checkPanel.getSelectionDetails();
					menu.addEventInstance(atttimes[0], atttimes[1], atttimes[2]);
					menu.setType("Key Person in");
					menu.show();
					if (!menu.isCancelled()) {
						Hdr h = addDayDiaryStruct("KEY_PERSON", menu.getComments(),
																			menu.getColor(), menu.getStyle());
						h.copy(menu.getProps());
						if (menu.getRepeating()) {
							h.put("Event End Date", "0");
						}
						fireDiaryEvent("Diary.Insert", h);
					}
					return;
				}
				else if (com.equals("keyr")) {
					DiaryEventProperties menu = new DiaryEventProperties(NCaseUI.
							getParentFrame(checkPanel));
					int[] atttimes = checkPanel.getSelectionDetails();
					menu.addEventInstance(atttimes[0], atttimes[1], atttimes[2]);
					menu.setType("Equipment Available");
					menu.show();
					if (!menu.isCancelled()) {
						Hdr h = addDayDiaryStruct("KEY_THING", menu.getComments(),
																			menu.getColor(), menu.getStyle());
						h.copy(menu.getProps());
						if (menu.getRepeating()) {
							h.put("Event End Date", "0");
						}
						fireDiaryEvent("Diary.Insert", h);
					}
					return;
				}
				else if (com.equals("remark")) {
					// A remark is added with placeholder text and no dialog.
					Hdr h = addDayDiaryStruct("REMARK", "Type Here..");
					fireDiaryEvent("Diary.Insert", h);
					return;
				}
				else if (com.equals("delItem")) {
					Object c = ( (JComponent) o).getClientProperty("DiaryBgItem");
					try {
						Hdr h = checkPanel.deleteBgItem(c);
						if (weekPanel.isVisible()) {
							weekPanel.deleteBgItem(h);
						}
						fireDiaryEvent("Diary.Delete", h);
					}
					catch (Exception ex) {}
				}
				else if (com.equals("editItem")) {
					// Background items and day labels use different property dialogs; changes are
					// written back to the item and sent as Diary.Update.
					Object c = ( (JComponent) o).getClientProperty("DiaryBgItem");
					if (checkPanel.isBgItem(c)) {
						DiaryEventProperties optionsDialog = new DiaryEventProperties(
								NCaseUI.
								getParentFrame(checkPanel));
						optionsDialog.setProps(checkPanel.getBgItemProps(c));
						optionsDialog.show();
						if (!optionsDialog.isCancelled()) {
							checkPanel.setBgItemProps(c, optionsDialog.getProps());
							Hdr h = checkPanel.getBgItemProps(c);
							fireDiaryEvent("Diary.Update", h);
						}
					}
					else if (checkPanel.isDayLabel(c)) {
						DiaryDayProperties optionsDialog = new DiaryDayProperties(NCaseUI.
								getParentFrame(checkPanel));
						optionsDialog.setProps(checkPanel.getBgItemProps(c));
						optionsDialog.show();
						if (!optionsDialog.isCancelled()) {
							checkPanel.setBgItemProps(c, optionsDialog.getProps());
							Hdr h = checkPanel.getBgItemProps(c);
							fireDiaryEvent("Diary.Update", h);
						}
					}
				}
				else if (com.equals("selectdiaries")) {
					// The selected sites become the location filter of both views.
					EntityInfo[] eis = filter.getSelection();
					dayPanel.setLocationFilter(eis);
					weekPanel.setLocationFilter(eis);
				}
				else if (com.startsWith("date=")) {
					// A date command switches to the day view, which fires a QUERY, then sets the
					// date, which fires another.
					DiaryPanel.this.setDiaryType("DAY");
					DiaryPanel.this.setPanelDate(com.substring(5));
				}
				else if (com.startsWith("close=")) {
					// Closing a SideBar tool only tells change listeners; the visibility itself is
					// not changed here.
					String comp = com.substring(6);
					if ("Calendar".equalsIgnoreCase(comp)) {
						informCalendarVisible(false);
					}
					else if ("Modalities".equalsIgnoreCase(comp)) {
						informModFilterVisible(false);
					}
					else if ("Pending".equalsIgnoreCase(comp)) {
						informPendingVisible(false);
					}
					else if ("Filter".equalsIgnoreCase(comp)) {
						informSiteSelectorVisible(false);
					}
				}
				else if (com.equals("yesterday")) {
					// In the multi-day view the step starts from the first shown day rather than
					// the selected column.
					if (weekPanel.isVisible()) {
						DiaryPanel.this.setPanelDate(DateUtil.yesterday(weekPanel.
								getStartDate()));
					}
					else {
						DiaryPanel.this.setPanelDate(DateUtil.yesterday(checkPanel.
								getNormalizedDate()));
					}
				}
				else if (com.equals("tomorrow")) {
					if (weekPanel.isVisible()) {
						DiaryPanel.this.setPanelDate(DateUtil.tomorrow(weekPanel.
								getStartDate()));
					}
					else {
						DiaryPanel.this.setPanelDate(DateUtil.tomorrow(checkPanel.
								getNormalizedDate()));
					}
				}
			}
			// Dialog and details buttons are matched by identity after the commands.
			if (o.equals(scPanel.okButton)) {
				confirmDrop(true);
			}
			else if (o.equals(scPanel.cancelButton)) {
				scPanel.setVisible(false);
				scPanel.cleanField();
				if (scPanel.isUpdate()) {
					if (dayPanel.isVisible()) {
						dayPanel.setDaySelectPanelVisible(true);
					}
					else if (weekPanel.isVisible()) {
						weekPanel.setEditorVisible(true);
					}
				}
				else {
					reqPanel.setRequestPanelVisibility(true);
				}
			}
			else if (o.equals(siPanel.updateButton)) {
				// Writes the edited row and dates back at siPanel.id, redraws after clearing
				// background items too, and sends UPDATE with the row's Status value as the
				// status.
				Vector panelValues = siPanel.getValues();
				String[] letters = (String[]) panelValues.get(0);
				String[] dcmFormDates = (String[]) panelValues.get(1);
				scheduleList.set(siPanel.id, letters);
				scheduleDate.set(siPanel.id, dcmFormDates);
				resetDiaryDisplay();
				loadScheduleData();
				Vector titles = new Vector();
				Vector values = new Vector();
				String oldVal = "SCHEDULED";
				for (int i = 0; i < scfieldNames.length; i++) {
					titles.add(scfieldNames[i]);
					if ("Status".equals(scfieldNames[i])) {
						oldVal = letters[i];
					}
					values.add(letters[i]);
				}
				titles.add(dateName);
				values.add(dcmFormDates[0]);
				titles.add(sTimeName);
				values.add(dcmFormDates[1]);
				if (dcmFormDates.length == 3) {
					titles.add(durationName);
					values.add(dcmFormDates[2]);
				}
				titles.add("[0x0032][0x000a]");
				values.add(oldVal);
				fireDiaryEvent("UPDATE", titles, values);
				DiaryPanel.this.repaint();
			}
		}
	}

	/**
	 * Panel of check boxes stacked top to bottom at full width, each at its preferred height.
	 */
	private static class DiaryList
			extends JPanel {
		private ActionListener listener;

		public DiaryList(ActionListener tx) {
			listener = tx;
			this.setOpaque(false);
			this.setLayout(null);
		}

		/**
		 * Counts selected boxes; every child is cast to JCheckBox.
		 */
		public int getDiarySelectionCount() {
			int sel = 0;
			for (int i = 0; i < getComponentCount(); i++) {
				JCheckBox comp = (JCheckBox) getComponent(i);
				if (comp.isSelected()) {
					sel++;
				}
			}
			return sel;
		}

		public void doLayout() {
			int max = 0;
			Dimension size = getSize();
			for (int i = 0; i < this.getComponentCount(); i++) {
				Component checkB = this.getComponent(i);
				Dimension checkSize = checkB.getPreferredSize();
				checkB.setBounds(0, max, size.width, checkSize.height);
				max += checkSize.height;
			}
		}

		/**
		 * Width of the widest child by the sum of all child heights.
		 */
		public Dimension getPreferredSize() {
			//get the size needed to show all components with preferred size
			Dimension d = new Dimension(0, 0);
			for (int i = 0; i < this.getComponentCount(); i++) {
				Component checkB = this.getComponent(i);
				Dimension checkSize = checkB.getPreferredSize();
				if (checkSize.width > d.width) {
					d.width = checkSize.width;
				}
				d.height += checkSize.height;
			}
			return d;
		}
	}

	/**
	 * Reschedule submenu with one entry per reason; each entry sends unlocked= followed by the
	 * untranslated reason, whatever label the translation shows.
	 */
	private static class RescheduleMenu
			extends JMenu {
		private final DiaryPanel diaryPanel;

		public RescheduleMenu(DiaryPanel inst, ActionListener listener,
													String status) {
			this.diaryPanel = inst;
			//Reschedule related items
			Dimension menuSize = new Dimension(32, 32);
			Thumbnail tImage = new Thumbnail(NCaseUI.getIcon("unlocked.gif"));
			tImage.setPreferredSize(menuSize);
			init(NCaseUI.getTranslation("Reschedule"), tImage);
			setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			String[] menuItem = {
					"Patient Request", "Dept Request", "Other"};
			String[] menuIcon = {
					"patient.gif", "consultant.gif", "access.gif"};
			for (int i = 0; i < menuItem.length; i++) {
				tImage = new Thumbnail(NCaseUI.getIcon(menuIcon[i]));
				tImage.setPreferredSize(menuSize);
				JMenuItem mItem = new JMenuItem(NCaseUI.getTranslation(menuItem[i]),
																				tImage);
				mItem.setActionCommand("unlocked=" + menuItem[i]);
				mItem.setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
				mItem.addActionListener(listener);
				this.add(mItem);
			}
		}
	}
}
