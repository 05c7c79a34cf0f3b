/*
 * Builds an absolutely positioned Swing toolbar for picking a data source and a search time range,
 * and turns user actions into callbacks on registered PSTPListener objects. setupPanel creates
 * every control once. After that, actionPerformed, mouseClicked and stateChanged react to those
 * controls. They keep the day lists, the time spinners and the start and end dates consistent, and
 * they pack the form into PSSearchEvent objects that the fire methods hand to each listener. Two
 * label toggles shape the panel: the source label switches the shared height between a one-row and
 * a five-row layout, and the end-date label switches between an explicit end date and the All, One
 * Week and One Month presets. The Start button doubles as Cancel, and only searchDone turns it
 * back to Start.
 */
package ncase.forms.ps;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSpinner.NumberEditor;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ncase.util.ps.PS;

/**
 * Registers itself as the action, change and mouse listener of its own controls, so every handler
 * below dispatches on the event source by comparing it with the fields; for Swing components
 * equals is identity.
 */
public class PSToolPanel extends PSGeneralPanel
    implements ActionListener, ChangeListener, MouseListener {

  private static final long serialVersionUID = 20080611121510L;

  /**
   * Current panel height, read and written by mouseClicked; being public and static, one value is
   * shared by every instance and any outside reader, flipping between PSTP_LH and PSTP_HH.
   */
  public static int PSTP_H = 30;
  /**
   * Collapsed height: 30 pixels shows only the top row at y 5, whose controls are 20 pixels high.
   */
  private static int PSTP_LH = 30;
  /**
   * Expanded height: the source form rows sit at y 30, 55, 80 and 105, and 105 plus 20 leaves a 5
   * pixel margin inside 130.
   */
  private static int PSTP_HH = 130;
  private static Cursor HAND_C = new Cursor(Cursor.HAND_CURSOR);

  private static Font ARL_12_B = new Font("Arial", Font.BOLD, 12);

  private static String SRC_LAB_STR = "Data Source";
  private static String SNM_LAB_STR = "Source Name";
  private static String SCN_LAB_STR = "Source Address";
  private static String STP_LAB_STR = "Source Type";
  private static String SUS_LAB_STR = "Source User";
  private static String SPW_LAB_STR = "Source Pwd";
  private static String STM_LAB_STR = "Source Timeout";
  private static String SDT_LAB_STR = "Start Date";
  private static String EDT_LAB_STR = "End Date";
  private static String STI_LAB_STR = "Start Time";
  private static String ETI_LAB_STR = "End Time";
  private static String CBT_LAB_STR = "...";

  private static String STA_BUT_STR = "Start";
  private static String CAN_BUT_STR = "Cancel";
  private static String SME_BUT_STR = "Query Range";
  private static String SMO_BUT_STR = "Query Interval";
  private static String SON_BUT_STR = "All";
  private static String SDI_BUT_STR = "One Week";
  private static String SMN_BUT_STR = "One Month";
  private static String SES_BUT_STR = "All";
  private static String SMI_BUT_STR = "Daily";
  private static String SDT_BUT_STR = "Hourly";


  /**
   * Month names in calendar order, so combo index i is month i + 1 and matches the 0-based
   * Calendar.MONTH directly.
   */
  private static String[] SA_MONTH = {
      "January", "February", "March", "April", "May", "June",
      "July", "August", "September", "October", "November", "December"};

  /**
   * True while the source form is expanded; toggled by clicks on srcLabel and used to choose the
   * height.
   */
  private boolean srcNewBol = false;
  private JLabel srcLabel = null;
  private JLabel srcNMLabel = null;
  private JLabel srcCNLabel = null;
  private JLabel srcTPLabel = null;
  private JLabel srcUSLabel = null;
  private JLabel srcPWLabel = null;
  private JLabel srcTMLabel = null;
  /**
   * Names of known sources, filled by setupDataSource and setupDataSources; the Start button sends
   * the selected one as the search source.
   */
  private JComboBox srcBox = null;
  private DefaultComboBoxModel srcDCM = null;
  /**
   * Form fields for a new source sit at y 30 and below, inside the area added when the panel
   * expands, and the Add Source button reads and then clears them.
   */
  private JTextField srcNMField = null;
  private JTextField srcCNField = null;
  private JComboBox srcTPBox = null;
  private JTextField srcUSField = null;
  private JPasswordField srcPWField = null;
  private JSpinner srcTMSpinner = null;
  private JButton srcCrtBut = null;

  /**
   * Start date controls; the day model holds the day numbers of the month and year currently shown
   * by sMntBox and sYerBox.
   */
  private JLabel sDateLabel = null;
  private JComboBox sDayBox = null;
  private DefaultComboBoxModel sDayDCM = null;
  private JComboBox sMntBox = null;
  private JSpinner sYerBox = null;
  private JButton sCalBut = null;

  /**
   * True once the user has enabled the explicit end date and time; actionPerformed uses it to take
   * the range either from the end boxes or from the preset buttons.
   */
  private boolean eDateBol = false;
  private JLabel eDateLabel = null;
  private JComboBox eDayBox = null;
  private DefaultComboBoxModel eDayDCM = null;
  private JComboBox eMntBox = null;
  private JSpinner eYerBox = null;
  private JButton eCalBut = null;

  private JButton startBut = null;

  /**
   * Start time spinners, unbounded Integer spinners that stateChanged wraps into clock ranges with
   * carry.
   */
  private JLabel sTimeLabel = null;
  private JSpinner sHrBox = null;
  private JSpinner sMiBox = null;
  private JSpinner sSeBox = null;

  private JLabel eTimeLabel = null;
  private JSpinner eHrBox = null;
  private JSpinner eMiBox = null;
  private JSpinner eSeBox = null;

  private JLabel smLabel = null;
  private JRadioButton allBut = null;
  private JRadioButton weekBut = null;
  private JRadioButton montBut = null;
  private ButtonGroup smGp = null;

  private JLabel soLabel = null;
  private JRadioButton esyBut = null;
  private JRadioButton midBut = null;
  private JRadioButton dtlBut = null;
  private ButtonGroup soGp = null;

  /**
   * Registered PSTPListener objects, created on the first addPSTPListener call; the fire methods
   * treat null as no listeners and call each entry in registration order.
   */
  private Vector listeners = null;


  /**
   * The base panel is sized first, then setupPanel builds and places all controls.
   */
  public PSToolPanel(int w, int h) {
    super(w, h);
    this.setupPanel();
  }

  /**
   * Returns the length of February for a Gregorian year: divisible by 400 gives 29, otherwise
   * divisible by 4 but not by 100 gives 29, and every other year 28. For example 2000 gives 29,
   * 1900 gives 28, 2024 gives 29 and 2023 gives 28.
   */
  private int leapMonth(int year) {
    if (year % 400 != 0) {
      if (year % 4 == 0) {
        if (year % 100 == 0) {
          return 28;
        } else {
          return 29;
        }
      } else {
        return 28;
      }
    } else {
      return 29;
    }
  }

  /**
   * Refills a day model with Integer values 1 up to the month's length, where month is 1-based. A
   * month outside 1 to 12 falls through the default label and gets 30 days. The model is emptied
   * first, so callers such as setDate restore the day selection afterwards.
   */
  private void generateDateCombo(DefaultComboBoxModel dcm, int year, int month) {
    int days;
    switch (month) {
      case 2:
        days = leapMonth(year);
        break;
      case 1:
      case 3:
      case 5:
      case 7:
      case 8:
      case 10:
      case 12:
        days = 31;
        break;
      default:
      case 4:
      case 6:
      case 9:
      case 11:
        days = 30;
    }

    dcm.removeAllElements();
    for (int j = 0; j < days; j++) {
      dcm.addElement(Integer.valueOf(j + 1));
    }
  }

  /**
   * Rebuilds the start day list when sOe is 0, or the end list for any other value, for the month
   * and year now shown, and keeps the previously chosen day index clamped to the new length. For
   * example day 31, index 30, with the month changed to April becomes index 29, day 30.
   */
  private void setDate(int sOe) {
    int originIndex;
    if (sOe == 0) {
      originIndex = sDayBox.getSelectedIndex();
      generateDateCombo(sDayDCM, (Integer) sYerBox.getValue(), sMntBox.getSelectedIndex() + 1);
      // An index of -1 means no day was chosen before the rebuild, so no index is restored.
      if (originIndex != -1) {
        int dSize = sDayDCM.getSize();
        if (originIndex >= dSize) {
          originIndex = dSize - 1;
        }
        sDayBox.setSelectedIndex(originIndex);
      }
    } else {
      originIndex = eDayBox.getSelectedIndex();
      generateDateCombo(eDayDCM, (Integer) eYerBox.getValue(), eMntBox.getSelectedIndex() + 1);
      if (originIndex != -1) {
        int dSize = eDayDCM.getSize();
        if (originIndex >= dSize) {
          originIndex = dSize - 1;
        }
        eDayBox.setSelectedIndex(originIndex);
      }
    }
  }

  /**
   * Notifies each listener that the panel height changed; mouseClicked calls it right after
   * setPanelSize.
   */
  private void fireResizeEvent() {
    if (this.listeners != null) {
      for (int i = 0; i < this.listeners.size(); i++) {
        ((PSTPListener) this.listeners.get(i)).resize();
      }
    }
  }

  /**
   * Hands a newly entered source description to each listener; the source combo on this panel only
   * grows through setupDataSource and setupDataSources.
   */
  private void fireAddSourceEvent(PSSearchEvent pse) {
    if (this.listeners != null) {
      for (int i = 0; i < this.listeners.size(); i++) {
        ((PSTPListener) this.listeners.get(i)).addSource(pse);
      }
    }
  }
  /**
   * Passes the assembled range and mode to each listener; by then the Start button already reads
   * Cancel.
   */
  private void fireSearchStartEvent(PSSearchEvent pse) {
    if (this.listeners != null) {
      for (int i = 0; i < this.listeners.size(); i++) {
        ((PSTPListener) this.listeners.get(i)).searchStart(pse);
      }
    }
  }

  /**
   * Tells each listener the button was pressed while it read Cancel; the label is left as it is.
   */
  private void fireSearchCancelEvent() {
    if (this.listeners != null) {
      for (int i = 0; i < this.listeners.size(); i++) {
        ((PSTPListener) this.listeners.get(i)).searchCancel();
      }
    }
  }

  /**
   * Asks each listener to show a calendar for the start date when sOe is 0 or the end date when it
   * is 1, at x and y in this panel's coordinates; setupDateBoxes takes the same 0 or 1 selector to
   * write a picked date back.
   */
  private void fireLoadingCalendarEvent(int sOe, int x, int y) {
    if (this.listeners != null) {
      for (int i = 0; i < this.listeners.size(); i++) {
        ((PSTPListener) this.listeners.get(i)).loadingCalendar(sOe, x, y);
      }
    }
  }
    
  /**
   * Creates every control with fixed sizes and locations. The top row at y 5 holds the source
   * combo, both dates and Start, and the rows at y 30 to 105 hold the source form on the left and
   * the times and preset groups on the right. Each add call passes an explicit index, 0 to 42 in
   * call order. Container.add rejects an index larger than the current component count, so
   * reordering or inserting calls means renumbering them.
   */
  protected void setupPanel() {
    this.srcLabel = new JLabel(SRC_LAB_STR);
    this.srcLabel.setSize(100, 20);
    this.srcLabel.setLocation(5, 5);
    this.srcLabel.setOpaque(true);
    this.srcLabel.setBackground(Color.DARK_GRAY);
    this.srcLabel.setForeground(Color.WHITE);
    this.srcLabel.setFont(ARL_12_B);
    this.srcLabel.setCursor(HAND_C);
    this.srcLabel.setHorizontalAlignment(JLabel.CENTER);
    // Clicks on this label expand or collapse the source form through mouseClicked, and hovering
    // recolours it through mouseEntered and mouseExited.
    this.srcLabel.addMouseListener(this);

    this.srcDCM = new DefaultComboBoxModel();
    this.srcBox = new JComboBox(this.srcDCM);
    this.srcBox.setSize(100, 20);
    this.srcBox.setLocation(107, 5);
    this.srcBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.add(this.srcLabel, 0);
    this.add(this.srcBox, 1);

    this.srcNMLabel = new JLabel(SNM_LAB_STR);
    this.srcNMLabel.setSize(100, 20);
    this.srcNMLabel.setLocation(5, 30);
    this.srcNMLabel.setOpaque(true);
    this.srcNMLabel.setBackground(Color.DARK_GRAY);
    this.srcNMLabel.setForeground(Color.WHITE);
    this.srcNMLabel.setFont(ARL_12_B);
    this.srcNMLabel.setHorizontalAlignment(JLabel.CENTER);

    this.srcNMField = new JTextField();
    this.srcNMField.setSize(100, 20);
    this.srcNMField.setLocation(107, 30);
    this.srcNMField.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.add(this.srcNMLabel, 2);
    this.add(this.srcNMField, 3);

    
    this.srcTPLabel = new JLabel(STP_LAB_STR);
    this.srcTPLabel.setSize(100, 20);
    this.srcTPLabel.setLocation(210, 30);
    this.srcTPLabel.setOpaque(true);
    this.srcTPLabel.setBackground(Color.DARK_GRAY);
    this.srcTPLabel.setForeground(Color.WHITE);
    this.srcTPLabel.setFont(ARL_12_B);
    this.srcTPLabel.setHorizontalAlignment(JLabel.CENTER);

    // Index 0 and 1 map to the type codes chosen in actionPerformed, where any index other than 0
    // becomes MAIL, so a new entry here needs a matching mapping there.
    this.srcTPBox = new JComboBox(new String[] {
      "Dicom Study", "Mail"
    });
    this.srcTPBox.setSize(100, 20);
    this.srcTPBox.setLocation(312, 30);
    this.srcTPBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.add(this.srcTPLabel, 4);
    this.add(this.srcTPBox, 5);


    this.srcCNLabel = new JLabel(SCN_LAB_STR);
    this.srcCNLabel.setSize(100, 20);
    this.srcCNLabel.setLocation(5, 55);
    this.srcCNLabel.setOpaque(true);
    this.srcCNLabel.setBackground(Color.DARK_GRAY);
    this.srcCNLabel.setForeground(Color.WHITE);
    this.srcCNLabel.setFont(ARL_12_B);
    this.srcCNLabel.setHorizontalAlignment(JLabel.CENTER);

    this.srcCNField = new JTextField();
    this.srcCNField.setSize(305, 20);
    this.srcCNField.setLocation(107, 55);
    this.srcCNField.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.add(this.srcCNLabel, 6);
    this.add(this.srcCNField, 7);
    

    this.srcUSLabel = new JLabel(SUS_LAB_STR);
    this.srcUSLabel.setSize(100, 20);
    this.srcUSLabel.setLocation(5, 80);
    this.srcUSLabel.setOpaque(true);
    this.srcUSLabel.setBackground(Color.DARK_GRAY);
    this.srcUSLabel.setForeground(Color.WHITE);
    this.srcUSLabel.setFont(ARL_12_B);
    this.srcUSLabel.setHorizontalAlignment(JLabel.CENTER);

    this.srcUSField = new JTextField();
    this.srcUSField.setSize(100, 20);
    this.srcUSField.setLocation(107, 80);
    this.srcUSField.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.add(this.srcUSLabel, 8);
    this.add(this.srcUSField, 9);


    this.srcPWLabel = new JLabel(SPW_LAB_STR);
    this.srcPWLabel.setSize(100, 20);
    this.srcPWLabel.setLocation(210, 80);
    this.srcPWLabel.setOpaque(true);
    this.srcPWLabel.setBackground(Color.DARK_GRAY);
    this.srcPWLabel.setForeground(Color.WHITE);
    this.srcPWLabel.setFont(ARL_12_B);
    this.srcPWLabel.setHorizontalAlignment(JLabel.CENTER);

    this.srcPWField = new JPasswordField();
    this.srcPWField.setSize(100, 20);
    this.srcPWField.setLocation(312, 80);
    this.srcPWField.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.add(this.srcPWLabel, 10);
    this.add(this.srcPWField, 11);


    this.srcTMLabel = new JLabel(STM_LAB_STR);
    this.srcTMLabel.setSize(100, 20);
    this.srcTMLabel.setLocation(5, 105);
    this.srcTMLabel.setOpaque(true);
    this.srcTMLabel.setBackground(Color.DARK_GRAY);
    this.srcTMLabel.setForeground(Color.WHITE);
    this.srcTMLabel.setFont(ARL_12_B);
    this.srcTMLabel.setHorizontalAlignment(JLabel.CENTER);

    // A JSpinner built without a model holds Integer values with no bounds, which is why
    // stateChanged casts to Integer and clamps negative values itself; the six-zero pattern pads
    // the display.
    this.srcTMSpinner = new JSpinner();
    this.srcTMSpinner.setEditor(new NumberEditor(this.srcTMSpinner, "000000"));
    this.srcTMSpinner.setOpaque(true);
    this.srcTMSpinner.setFont(ARL_12_B);
    this.srcTMSpinner.setForeground(Color.WHITE);
    this.srcTMSpinner.setBackground(Color.DARK_GRAY);
    this.srcTMSpinner.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.srcTMSpinner.setSize(100, 20);
    this.srcTMSpinner.setLocation(107, 105);
    this.srcTMSpinner.addChangeListener(this);
    // The default 360000 tenths of a second is 36000 seconds, ten hours; the listener is already
    // registered, so this setValue passes through stateChanged, and actionPerformed resets to the
    // same value after each added source.
    this.srcTMSpinner.setValue(360000);

    JLabel mosLabel = new JLabel("1/10 Second");
    mosLabel.setForeground(Color.DARK_GRAY);
    mosLabel.setFont(ARL_12_B);
    mosLabel.setSize(100, 20);
    mosLabel.setLocation(210, 105);

    this.add(this.srcTMLabel, 12);
    this.add(this.srcTMSpinner, 13);
    this.add(mosLabel, 14);


    this.srcCrtBut = new JButton("Add Source");
    this.srcCrtBut.setSize(100, 20);
    this.srcCrtBut.setLocation(312, 105);
    this.srcCrtBut.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.srcCrtBut.addActionListener(this);
    this.add(this.srcCrtBut, 15);

    this.sDateLabel = new JLabel(SDT_LAB_STR);
    this.sDateLabel.setOpaque(true);
    this.sDateLabel.setForeground(Color.WHITE);
    this.sDateLabel.setBackground(Color.DARK_GRAY);
    this.sDateLabel.setHorizontalAlignment(JLabel.CENTER);
    this.sDateLabel.setFont(ARL_12_B);
    this.sDateLabel.setSize(100, 20);
    this.sDateLabel.setLocation(215, 5);
    this.add(this.sDateLabel, 16);


    this.sDayDCM = new DefaultComboBoxModel();
    this.sDayBox = new JComboBox(this.sDayDCM);
    this.sDayBox.setOpaque(true);
    this.sDayBox.setForeground(Color.DARK_GRAY);
    this.sDayBox.setBackground(Color.WHITE);
    this.sDayBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.sDayBox.setFont(ARL_12_B);
    this.sDayBox.setSize(50, 20);
    this.sDayBox.setLocation(317, 5);
    this.add(this.sDayBox, 17);

    // Month selections fire actionPerformed, which rebuilds the start day list through setDate(0)
    // and clamps the chosen day.
    this.sMntBox = new JComboBox(SA_MONTH);
    this.sMntBox.setOpaque(true);
    this.sMntBox.setForeground(Color.DARK_GRAY);
    this.sMntBox.setBackground(Color.WHITE);
    this.sMntBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.sMntBox.setFont(ARL_12_B);
    this.sMntBox.setSize(90, 20);
    this.sMntBox.setLocation(369, 5);
    this.sMntBox.addActionListener(this);
    this.add(this.sMntBox, 18);

    // Year changes go through stateChanged, which enforces a floor of 1790, pushes the end date up
    // and rebuilds the day list for leap years.
    this.sYerBox = new JSpinner();
    this.sYerBox.setEditor(new NumberEditor(this.sYerBox, "0000"));
    this.sYerBox.setOpaque(true);
    this.sYerBox.setForeground(Color.DARK_GRAY);
    this.sYerBox.setBackground(Color.WHITE);
    this.sYerBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.sYerBox.setFont(ARL_12_B);
    this.sYerBox.setSize(50, 20);
    this.sYerBox.setLocation(461, 5);
    this.sYerBox.addChangeListener(this);
    this.add(this.sYerBox, 19);


    this.sCalBut = new JButton(CBT_LAB_STR);
    this.sCalBut.setSize(20, 20);
    this.sCalBut.setLocation(513, 5);
    this.sCalBut.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.sCalBut.addActionListener(this);
    this.add(this.sCalBut, 20);

    // Calendar.MONTH is 0-based and matches the month combo index, while DAY_OF_MONTH is 1-based,
    // so one is subtracted to get the day combo index.
    Calendar cal = Calendar.getInstance();
    int curYear = cal.get(Calendar.YEAR);
    int curMonth = cal.get(Calendar.MONTH);
    int curDay = cal.get(Calendar.DAY_OF_MONTH) - 1;

    // Both setters fire this panel's listeners, which call setDate; the explicit rebuild below
    // still makes the day list match the current month before the day index is chosen.
    this.sYerBox.setValue(Integer.valueOf(curYear));
    this.sMntBox.setSelectedIndex(curMonth);
    // generateDateCombo takes a 1-based month
    this.generateDateCombo(this.sDayDCM, curYear, curMonth + 1);
    this.sDayBox.setSelectedIndex(curDay);

    // Starts grey like every end control is disabled; mouseClicked switches the label colour and
    // all end controls together with eDateBol.
    this.eDateLabel = new JLabel(EDT_LAB_STR);
    this.eDateLabel.setOpaque(true);
    this.eDateLabel.setForeground(Color.GRAY);
    this.eDateLabel.setBackground(Color.DARK_GRAY);
    this.eDateLabel.setHorizontalAlignment(JLabel.CENTER);
    this.eDateLabel.setFont(ARL_12_B);
    this.eDateLabel.setCursor(HAND_C);
    this.eDateLabel.setSize(100, 20);
    this.eDateLabel.setLocation(541, 5);
    this.eDateLabel.addMouseListener(this);
    this.add(this.eDateLabel, 21);

    this.eDayDCM = new DefaultComboBoxModel();
    this.eDayBox = new JComboBox(this.eDayDCM);
    this.eDayBox.setOpaque(true);
    this.eDayBox.setForeground(Color.DARK_GRAY);
    this.eDayBox.setBackground(Color.WHITE);
    this.eDayBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.eDayBox.setFont(ARL_12_B);
    this.eDayBox.setSize(50, 20);
    this.eDayBox.setLocation(643, 5);
    this.eDayBox.setEnabled(false);
    this.add(this.eDayBox, 22);

    this.eMntBox = new JComboBox(SA_MONTH);
    this.eMntBox.setOpaque(true);
    this.eMntBox.setForeground(Color.DARK_GRAY);
    this.eMntBox.setBackground(Color.WHITE);
    this.eMntBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.eMntBox.setFont(ARL_12_B);
    this.eMntBox.setSize(90, 20);
    this.eMntBox.setLocation(695, 5);
    this.eMntBox.addActionListener(this);
    this.eMntBox.setEnabled(false);
    this.add(this.eMntBox, 23);

    this.eYerBox = new JSpinner();
    this.eYerBox.setEditor(new NumberEditor(this.eYerBox, "0000"));
    this.eYerBox.setOpaque(true);
    this.eYerBox.setForeground(Color.DARK_GRAY);
    this.eYerBox.setBackground(Color.WHITE);
    this.eYerBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.eYerBox.setFont(ARL_12_B);
    this.eYerBox.setSize(50, 20);
    this.eYerBox.setLocation(787, 5);
    this.eYerBox.addChangeListener(this);
    this.eYerBox.setEnabled(false);
    this.add(this.eYerBox, 24);

    this.eCalBut = new JButton(CBT_LAB_STR);
    this.eCalBut.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.eCalBut.setSize(20, 20);
    this.eCalBut.setLocation(839, 5);
    this.eCalBut.addActionListener(this);
    this.eCalBut.setEnabled(false);
    this.add(this.eCalBut, 25);

    // The end date starts equal to the start date, today, and is ignored by actionPerformed until
    // eDateBol is turned on.
    this.eYerBox.setValue(Integer.valueOf(curYear));
    this.eMntBox.setSelectedIndex(curMonth);
    this.generateDateCombo(this.eDayDCM, curYear, curMonth + 1);
    this.eDayBox.setSelectedIndex(curDay);

    // Its text doubles as state: actionPerformed compares the action command, which defaults to
    // the button text, with the Start label.
    this.startBut = new JButton(STA_BUT_STR);
    this.startBut.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.startBut.setSize(50, 20);
    this.startBut.setLocation(867, 5);
    this.startBut.addActionListener(this);
    this.add(this.startBut, 26);


    this.sTimeLabel = new JLabel(STI_LAB_STR);
    this.sTimeLabel.setSize(100, 20);
    this.sTimeLabel.setLocation(420, 30);
    this.sTimeLabel.setOpaque(true);
    this.sTimeLabel.setBackground(Color.DARK_GRAY);
    this.sTimeLabel.setForeground(Color.WHITE);
    this.sTimeLabel.setFont(ARL_12_B);
    this.sTimeLabel.setHorizontalAlignment(JLabel.CENTER);
    this.add(this.sTimeLabel, 27);

    this.sHrBox = new JSpinner();
    this.sHrBox.setEditor(new NumberEditor(this.sHrBox, "00"));
    this.sHrBox.setOpaque(true);
    this.sHrBox.setForeground(Color.DARK_GRAY);
    this.sHrBox.setBackground(Color.WHITE);
    this.sHrBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.sHrBox.setFont(ARL_12_B);
    this.sHrBox.setSize(35, 20);
    this.sHrBox.setLocation(522, 30);
    this.sHrBox.addChangeListener(this);
    this.add(this.sHrBox, 28);

    this.sMiBox = new JSpinner();
    this.sMiBox.setEditor(new NumberEditor(this.sMiBox, "00"));
    this.sMiBox.setOpaque(true);
    this.sMiBox.setForeground(Color.DARK_GRAY);
    this.sMiBox.setBackground(Color.WHITE);
    this.sMiBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.sMiBox.setFont(ARL_12_B);
    this.sMiBox.setSize(35, 20);
    this.sMiBox.setLocation(559, 30);
    this.sMiBox.addChangeListener(this);
    this.add(this.sMiBox, 29);


    this.sSeBox = new JSpinner();
    this.sSeBox.setEditor(new NumberEditor(this.sSeBox, "00"));
    this.sSeBox.setOpaque(true);
    this.sSeBox.setForeground(Color.DARK_GRAY);
    this.sSeBox.setBackground(Color.WHITE);
    this.sSeBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.sSeBox.setFont(ARL_12_B);
    this.sSeBox.setSize(35, 20);
    this.sSeBox.setLocation(596, 30);
    this.sSeBox.addChangeListener(this);
    this.add(this.sSeBox, 30);


    this.eTimeLabel = new JLabel(ETI_LAB_STR);
    this.eTimeLabel.setSize(100, 20);
    this.eTimeLabel.setLocation(639, 30);
    this.eTimeLabel.setOpaque(true);
    this.eTimeLabel.setBackground(Color.DARK_GRAY);
    this.eTimeLabel.setForeground(Color.GRAY);
    this.eTimeLabel.setFont(ARL_12_B);
    this.eTimeLabel.setHorizontalAlignment(JLabel.CENTER);
    this.add(this.eTimeLabel, 31);

    this.eHrBox = new JSpinner();
    this.eHrBox.setEditor(new NumberEditor(this.eHrBox, "00"));
    this.eHrBox.setOpaque(true);
    this.eHrBox.setForeground(Color.DARK_GRAY);
    this.eHrBox.setBackground(Color.WHITE);
    this.eHrBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.eHrBox.setFont(ARL_12_B);
    this.eHrBox.setSize(35, 20);
    this.eHrBox.setLocation(741, 30);
    this.eHrBox.addChangeListener(this);
    this.eHrBox.setEnabled(false);
    // End time defaults to 23:59:59, so an explicit end date covers that whole day unless changed.
    this.eHrBox.setValue(Integer.valueOf(23));
    this.add(this.eHrBox, 32);

    this.eMiBox = new JSpinner();
    this.eMiBox.setEditor(new NumberEditor(this.eMiBox, "00"));
    this.eMiBox.setOpaque(true);
    this.eMiBox.setForeground(Color.DARK_GRAY);
    this.eMiBox.setBackground(Color.WHITE);
    this.eMiBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.eMiBox.setFont(ARL_12_B);
    this.eMiBox.setSize(35, 20);
    this.eMiBox.setLocation(778, 30);
    this.eMiBox.addChangeListener(this);
    this.eMiBox.setEnabled(false);
    this.eMiBox.setValue(Integer.valueOf(59));
    this.add(this.eMiBox, 33);

    this.eSeBox = new JSpinner();
    this.eSeBox.setEditor(new NumberEditor(this.eSeBox, "00"));
    this.eSeBox.setOpaque(true);
    this.eSeBox.setForeground(Color.DARK_GRAY);
    this.eSeBox.setBackground(Color.WHITE);
    this.eSeBox.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    this.eSeBox.setFont(ARL_12_B);
    this.eSeBox.setSize(35, 20);
    this.eSeBox.setLocation(815, 30);
    this.eSeBox.addChangeListener(this);
    this.eSeBox.setEnabled(false);
    this.eSeBox.setValue(Integer.valueOf(59));
    this.add(this.eSeBox, 34);


    // The preset buttons below apply only while eDateBol is false; mouseClicked disables them when
    // an explicit end date is switched on.
    this.smLabel = new JLabel(SME_BUT_STR);
    this.smLabel.setSize(100, 20);
    this.smLabel.setLocation(420, 55);
    this.smLabel.setOpaque(true);
    this.smLabel.setBackground(Color.DARK_GRAY);
    this.smLabel.setForeground(Color.WHITE);
    this.smLabel.setFont(ARL_12_B);
    this.smLabel.setHorizontalAlignment(JLabel.CENTER);
    this.add(this.smLabel, 35);

    this.allBut = new JRadioButton(SON_BUT_STR);
    this.allBut.setOpaque(true);
    this.allBut.setBackground(Color.GRAY);
    this.allBut.setForeground(Color.WHITE);
    this.allBut.setFont(ARL_12_B);
    this.allBut.setHorizontalAlignment(JRadioButton.CENTER);
    this.allBut.setSize(110, 20);
    this.allBut.setLocation(522, 55);
    this.allBut.setSelected(true);
    this.add(this.allBut, 36);



    this.weekBut = new JRadioButton(SDI_BUT_STR);
    this.weekBut.setOpaque(true);
    this.weekBut.setBackground(Color.GRAY);
    this.weekBut.setForeground(Color.WHITE);
    this.weekBut.setFont(ARL_12_B);
    this.weekBut.setHorizontalAlignment(JRadioButton.CENTER);
    this.weekBut.setSize(110, 20);
    this.weekBut.setLocation(632, 55);
    this.add(this.weekBut, 37);



    this.montBut = new JRadioButton(SMN_BUT_STR);
    this.montBut.setOpaque(true);
    this.montBut.setBackground(Color.GRAY);
    this.montBut.setForeground(Color.WHITE);
    this.montBut.setFont(ARL_12_B);
    this.montBut.setHorizontalAlignment(JRadioButton.CENTER);
    this.montBut.setSize(110, 20);
    this.montBut.setLocation(742, 55);
    this.add(this.montBut, 38);



    // Grouping makes the three presets mutually exclusive, and allBut starts selected, so one of
    // them is chosen from the start.
    this.smGp = new ButtonGroup();
    this.smGp.add(this.allBut);
    this.smGp.add(this.weekBut);
    this.smGp.add(this.montBut);


    // The second group picks the search mode that actionPerformed maps to PS.ESY, PS.MID or
    // PS.DTL.
    this.soLabel = new JLabel(SMO_BUT_STR);
    this.soLabel.setSize(100, 20);
    this.soLabel.setLocation(420, 80);
    this.soLabel.setOpaque(true);
    this.soLabel.setBackground(Color.DARK_GRAY);
    this.soLabel.setForeground(Color.WHITE);
    this.soLabel.setFont(ARL_12_B);
    this.soLabel.setHorizontalAlignment(JLabel.CENTER);
    this.add(this.soLabel, 39);

    this.esyBut = new JRadioButton(SES_BUT_STR);
    this.esyBut.setOpaque(true);
    this.esyBut.setBackground(Color.GRAY);
    this.esyBut.setForeground(Color.WHITE);
    this.esyBut.setFont(ARL_12_B);
    this.esyBut.setHorizontalAlignment(JRadioButton.CENTER);
    this.esyBut.setSize(110, 20);
    this.esyBut.setLocation(522, 80);
    this.esyBut.setSelected(true);
    this.esyBut.setToolTipText("Fast");
    this.add(this.esyBut, 40);

    this.midBut = new JRadioButton(SMI_BUT_STR);
    this.midBut.setOpaque(true);
    this.midBut.setBackground(Color.GRAY);
    this.midBut.setForeground(Color.WHITE);
    this.midBut.setFont(ARL_12_B);
    this.midBut.setHorizontalAlignment(JRadioButton.CENTER);
    this.midBut.setSize(110, 20);
    this.midBut.setLocation(632, 80);
    this.midBut.setToolTipText("Normal");
    this.add(this.midBut, 41);

    this.dtlBut = new JRadioButton(SDT_BUT_STR);
    this.dtlBut.setOpaque(true);
    this.dtlBut.setBackground(Color.GRAY);
    this.dtlBut.setForeground(Color.WHITE);
    this.dtlBut.setFont(ARL_12_B);
    this.dtlBut.setHorizontalAlignment(JRadioButton.CENTER);
    this.dtlBut.setSize(110, 20);
    this.dtlBut.setLocation(742, 80);
    this.dtlBut.setToolTipText("Slow");
    this.add(this.dtlBut, 42);

    this.soGp = new ButtonGroup();
    this.soGp.add(this.esyBut);
    this.soGp.add(this.midBut);
    this.soGp.add(this.dtlBut);
  }

  /**
   * Appends one name to the source combo without checking for duplicates.
   */
  public void setupDataSource(String sName) {
    this.srcDCM.addElement(sName);
  }
  
  /**
   * Appends each name in array order; a null or empty array adds nothing.
   */
  public void setupDataSources(String[] sNames) {
    if (sNames != null) {
      int length = sNames.length;
      if (length != 0) {
        for (int i = 0; i < length; i++) {
          this.srcDCM.addElement(sNames[i]);
        }
      }
    }
  }

  /**
   * Creates the listener list on first use and appends; the same listener can be registered twice
   * and is then called twice per event.
   */
  public boolean addPSTPListener(PSTPListener listener) {
    if (this.listeners == null) {
      this.listeners = new Vector();
    }
    return this.listeners.add(listener);
  }

  /**
   * Returns false when no listener was ever added or this one is not registered; Vector.remove
   * drops only the first matching entry.
   */
  public boolean removePSTPListener(PSTPListener listener) {
    if (this.listeners == null) {
      return false;
    }
    return this.listeners.remove(listener);
  }

  /**
   * Writes a picked date into the start boxes for sOe 0 or the end boxes otherwise. Month and day
   * are 1-based: 2024, 2, 29 selects month index 1, rebuilds February with 29 entries and selects
   * day index 28. The day must fit the month, since JComboBox.setSelectedIndex throws
   * IllegalArgumentException past the list, and the year and month setters also fire stateChanged
   * and actionPerformed.
   */
  public void setupDateBoxes(int sOe, int year, int month, int day) {
    if (sOe == 0) {
      this.sYerBox.setValue(Integer.valueOf(year));
      this.sMntBox.setSelectedIndex(month - 1);
      this.generateDateCombo(this.sDayDCM, year, month);
      this.sDayBox.setSelectedIndex(day - 1);
    } else {
      this.eYerBox.setValue(Integer.valueOf(year));
      this.eMntBox.setSelectedIndex(month - 1);
      this.generateDateCombo(this.eDayDCM, year, month);
      this.eDayBox.setSelectedIndex(day - 1);
    }
  }

  /**
   * Turns the Cancel label back to Start so the next press begins a new search; no other path in
   * this panel resets it.
   */
  public void searchDone() {
    this.startBut.setText(STA_BUT_STR);
  }

  /**
   * Dispatches on the event source: the Add Source button, the Start or Cancel button, either
   * calendar button, or either month combo.
   */
  public void actionPerformed(ActionEvent ae) {
    Object obj = ae.getSource();
    if (obj.equals(this.srcCrtBut)) {

      // Each field is read into the event and then cleared or reset, so the form is empty again
      // for the next source.
      PSSearchEvent pse = new PSSearchEvent();
      pse.dsName = this.srcNMField.getText();
      this.srcNMField.setText(null);
      pse.dsCont = this.srcCNField.getText();
      this.srcCNField.setText(null);
      // Type index 0 becomes the code Dicom_s and anything else MAIL.
      pse.dsType = ((this.srcTPBox.getSelectedIndex() == 0) ? "Dicom_s" : "MAIL");
      this.srcTPBox.setSelectedIndex(0);
      pse.dsUser = this.srcUSField.getText();
      this.srcUSField.setText(null);
      // getPassword returns a char array, which is turned into a String for the event.
      pse.dsPwrd = new String(this.srcPWField.getPassword());
      this.srcPWField.setText(null);
      pse.dsTime = ((Integer) this.srcTMSpinner.getValue()).intValue();
      this.srcTMSpinner.setValue(Integer.valueOf(360000));

      fireAddSourceEvent(pse);
    } else if (obj.equals(this.startBut)) {

      // The action command defaults to the button text, so Start begins a search and Cancel, set
      // just below, cancels one.
      if (ae.getActionCommand().equals(STA_BUT_STR)) {

        this.startBut.setText(CAN_BUT_STR);
        PSSearchEvent pse = new PSSearchEvent();
        // The source name is null while the source combo has no selected item.
        pse.dsName = ((String) this.srcBox.getSelectedItem());
        // Mode follows the interval buttons: All gives PS.ESY, Daily gives PS.MID, and otherwise
        // PS.DTL.
        pse.mode = (this.esyBut.isSelected() ? PS.ESY : this.midBut.isSelected() ? PS.MID : PS.DTL);

        // Explicit range: both ends come straight from the boxes, with month and day indexes
        // turned 1-based and times read from the spinners.
        if (this.eDateBol) {
          pse.sYear = ((Integer) this.sYerBox.getValue()).intValue();
          pse.sMonth = (this.sMntBox.getSelectedIndex() + 1);
          pse.sDay = (this.sDayBox.getSelectedIndex() + 1);
          pse.sHour = ((Integer) this.sHrBox.getValue()).intValue();
          pse.sMin = ((Integer) this.sMiBox.getValue()).intValue();
          pse.sSec = ((Integer) this.sSeBox.getValue()).intValue();
          pse.eYear = ((Integer) this.eYerBox.getValue()).intValue();
          pse.eMonth = (this.eMntBox.getSelectedIndex() + 1);
          pse.eDay = (this.eDayBox.getSelectedIndex() + 1);
          pse.eHour = ((Integer) this.eHrBox.getValue()).intValue();
          pse.eMin = ((Integer) this.eMiBox.getValue()).intValue();
          pse.eSec = ((Integer) this.eSeBox.getValue()).intValue();
        } else {
          // Preset ranges start from the start boxes and use a Calendar created at the current
          // moment; only its date fields are read back.
          Calendar cal = Calendar.getInstance();
          if (this.allBut.isSelected()) {
            pse.sYear = ((Integer) this.sYerBox.getValue()).intValue();
            pse.sMonth = (this.sMntBox.getSelectedIndex() + 1);
            pse.sDay = (this.sDayBox.getSelectedIndex() + 1);
            pse.sHour = ((Integer) this.sHrBox.getValue()).intValue();
            pse.sMin = ((Integer) this.sMiBox.getValue()).intValue();
            pse.sSec = ((Integer) this.sSeBox.getValue()).intValue();
            // All runs from the chosen start to the end of today, 23:59:59.
            pse.eYear = cal.get(Calendar.YEAR);
            pse.eMonth = (cal.get(Calendar.MONTH) + 1);
            pse.eDay = cal.get(Calendar.DAY_OF_MONTH);
            pse.eHour = 23;
            pse.eMin = 59;
            pse.eSec = 59;
          } else if (this.weekBut.isSelected()) {
            // One Week spans Monday to Sunday of the week holding the chosen start day.
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (day + 5) % 7 counts days since
            // Monday: Wednesday 4 gives 2 and Sunday 1 gives 6. Day 2 minus 6 gives -4, which the
            // lenient Calendar moves into the previous month.
            cal.set(Calendar.YEAR, ((Integer) this.sYerBox.getValue()).intValue());
            cal.set(Calendar.MONTH, this.sMntBox.getSelectedIndex());
            cal.set(Calendar.DAY_OF_MONTH, this.sDayBox.getSelectedIndex() + 1);

            // move to the Monday of the selected day's week
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)
                - (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7);
            pse.sYear = cal.get(Calendar.YEAR);
            pse.sMonth = (cal.get(Calendar.MONTH) + 1);
            pse.sDay = cal.get(Calendar.DAY_OF_MONTH);
            pse.sHour = ((Integer) this.sHrBox.getValue()).intValue();
            pse.sMin = ((Integer) this.sMiBox.getValue()).intValue();
            pse.sSec = ((Integer) this.sSeBox.getValue()).intValue();
            // Six days after Monday is Sunday; a day past the month's end rolls into the next
            // month, and the next year if needed, in the same way.
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 6);
            pse.eYear = cal.get(Calendar.YEAR);
            pse.eMonth = (cal.get(Calendar.MONTH) + 1);
            pse.eDay = cal.get(Calendar.DAY_OF_MONTH);
            pse.eHour = 23;
            pse.eMin = 59;
            pse.eSec = 59;
          } else if (this.montBut.isSelected()) {
            cal.set(Calendar.YEAR, ((Integer) this.sYerBox.getValue()).intValue());
            cal.set(Calendar.MONTH, this.sMntBox.getSelectedIndex());
            // One Month ignores the chosen day and always starts on the 1st of the chosen month
            // and year.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            pse.sYear = cal.get(Calendar.YEAR);
            pse.sMonth = (cal.get(Calendar.MONTH) + 1);
            pse.sDay = cal.get(Calendar.DAY_OF_MONTH);
            pse.sHour = ((Integer) this.sHrBox.getValue()).intValue();
            pse.sMin = ((Integer) this.sMiBox.getValue()).intValue();
            pse.sSec = ((Integer) this.sSeBox.getValue()).intValue();

            // Moving to the next month and then to day 0 lands on the last day of the chosen
            // month: February 2024 gives March 0, which is February 29, and December rolls to
            // January 0 of the next year, which is December 31.
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
            pse.eYear = cal.get(Calendar.YEAR);
            pse.eMonth = (cal.get(Calendar.MONTH) + 1);
            pse.eDay = cal.get(Calendar.DAY_OF_MONTH);
            pse.eHour = 23;
            pse.eMin = 59;
            pse.eSec = 59;
          }
        }
        fireSearchStartEvent(pse);
      } else {
        fireSearchCancelEvent();
      }
    } else if (obj.equals(this.sCalBut)) {
      // The popup point is just below the button, which is 20 pixels high, in this panel's
      // coordinates.
      Point p = this.sCalBut.getLocation();
      fireLoadingCalendarEvent(0, p.x, p.y + 20);
    } else if (obj.equals(this.eCalBut)) {
      Point p = this.eCalBut.getLocation();
      fireLoadingCalendarEvent(1, p.x, p.y + 20);
    } else if (obj.equals(this.sMntBox)) {
      // Changing a month rebuilds that side's day list and clamps the chosen day.
      setDate(0);
    } else if (obj.equals(this.eMntBox)) {
      setDate(1);
    }
  }

  /**
   * Handles the two clickable labels; clicks elsewhere are ignored.
   */
  public void mouseClicked(MouseEvent me) {
    Object obj = me.getSource();
    if (obj.equals(this.srcLabel)) {
      // Toggling the source form swaps the shared height, resizes this panel through the base
      // class and then notifies listeners.
      this.srcNewBol = (!this.srcNewBol);
      if (this.srcNewBol) {
        PSTP_H = PSTP_HH;
      } else {
        PSTP_H = PSTP_LH;
      }
      setPanelSize(this.dimension.width, PSTP_H);
      fireResizeEvent();
    }
    else if (obj.equals(this.eDateLabel)) {
      // Turning the explicit end on enables every end control and disables the three presets, and
      // turning it off reverses both; the label colours follow, white for on and grey for off.
      this.eDateBol = (!this.eDateBol);
      if (this.eDateBol) {
        this.eDateLabel.setForeground(Color.WHITE);
        this.eDayBox.setEnabled(true);
        this.eMntBox.setEnabled(true);
        this.eYerBox.setEnabled(true);
        this.eCalBut.setEnabled(true);
        this.eTimeLabel.setForeground(Color.WHITE);
        this.eHrBox.setEnabled(true);
        this.eMiBox.setEnabled(true);
        this.eSeBox.setEnabled(true);
        this.allBut.setEnabled(false);
        this.weekBut.setEnabled(false);
        this.montBut.setEnabled(false);
      } else {
        this.eDateLabel.setForeground(Color.GRAY);
        this.eDayBox.setEnabled(false);
        this.eMntBox.setEnabled(false);
        this.eYerBox.setEnabled(false);
        this.eCalBut.setEnabled(false);
        this.eTimeLabel.setForeground(Color.GRAY);
        this.eHrBox.setEnabled(false);
        this.eMiBox.setEnabled(false);
        this.eSeBox.setEnabled(false);
        this.allBut.setEnabled(true);
        this.weekBut.setEnabled(true);
        this.montBut.setEnabled(true);
      }
    }
  }

  /**
   * Highlights either clickable label in orange while the pointer is over it.
   */
  public void mouseEntered(MouseEvent me) {
    Object obj = me.getSource();
    if (obj.equals(this.srcLabel)) {
      this.srcLabel.setForeground(Color.DARK_GRAY);
      this.srcLabel.setBackground(Color.ORANGE);
    } else if (obj.equals(this.eDateLabel)) {
      this.eDateLabel.setForeground(Color.DARK_GRAY);
      this.eDateLabel.setBackground(Color.ORANGE);
    }
  }

  /**
   * Restores the normal colours; the end label goes back to white or grey according to eDateBol,
   * so after hovering it still shows whether the explicit end is on.
   */
  public void mouseExited(MouseEvent me) {
    Object obj = me.getSource();
    if (obj.equals(this.srcLabel)) {
      this.srcLabel.setForeground(Color.WHITE);
      this.srcLabel.setBackground(Color.DARK_GRAY);
    } else if (obj.equals(this.eDateLabel)) {
      if (this.eDateBol) {
        this.eDateLabel.setForeground(Color.WHITE);
      } else {
        this.eDateLabel.setForeground(Color.GRAY);
      }
      this.eDateLabel.setBackground(Color.DARK_GRAY);
    }
  }

  /**
   * Presses and releases are not used; clicks are handled in mouseClicked.
   */
  public void mousePressed(MouseEvent me) {
  }

  public void mouseReleased(MouseEvent me) {
  }

  /**
   * Keeps spinner values in range. Each setValue inside a branch fires stateChanged again for that
   * spinner, and the nested call finds the value valid and stops. Any exception inside a branch is
   * ignored, and that branch simply ends.
   */
  public void stateChanged(ChangeEvent ce) {
    Object obj = ce.getSource();
    // Negative timeouts are raised to 0; there is no upper bound.
    if (obj.equals(this.srcTMSpinner)) {
      try {
        if (((Integer) this.srcTMSpinner.getValue()).intValue() < 0) {
          this.srcTMSpinner.setValue(Integer.valueOf(0));
        }
      } catch (Exception e) {
      }
    } else if (obj.equals(this.sYerBox)) {
      int ssYear = 0;
      try {
        // The start year has a floor of 1790.
        if (((Integer) this.sYerBox.getValue()).intValue() < 1790) {
          this.sYerBox.setValue(Integer.valueOf(1790));
        }
        ssYear = ((Integer) this.sYerBox.getValue()).intValue();
        // The end year, month index and day index are each raised to at least the start's,
        // compared field by field.
        if (((Integer) this.eYerBox.getValue()).intValue() < ssYear) {
          this.eYerBox.setValue(Integer.valueOf(ssYear));
        }
        int sMonth = this.sMntBox.getSelectedIndex();
        if (this.eMntBox.getSelectedIndex() < sMonth) {
          this.eMntBox.setSelectedIndex(sMonth);
        }
        int sDay = this.sDayBox.getSelectedIndex();
        if (this.eDayBox.getSelectedIndex() < sDay) {
          this.eDayBox.setSelectedIndex(sDay);
        }
      } catch (Exception e) {
      }
      // The start day list is rebuilt for the possibly new year: February 29 in 2024 with the year
      // moved to 2025 leaves 28 entries, and index 28 is clamped to 27.
      setDate(0);
    } else if (obj.equals(this.eYerBox)) {
      try {
        // The end year cannot go below the start year, and the end day list is then rebuilt in the
        // same way.
        Integer seY = (Integer) this.sYerBox.getValue();
        if (((Integer) this.eYerBox.getValue()).intValue() < seY.intValue()) {
          this.eYerBox.setValue(seY);
        }
      } catch (Exception e) {
      }
      setDate(1);
    } else if (obj.equals(this.sHrBox)) {
      try {
        // Hours wrap, so -1 becomes 23 and 24 becomes 0, with no carry into the date.
        if (((Integer) this.sHrBox.getValue()).intValue() < 0) {
          this.sHrBox.setValue(Integer.valueOf(23));
        } else if (((Integer) this.sHrBox.getValue()).intValue() > 23) {
          this.sHrBox.setValue(Integer.valueOf(0));
        }
      } catch (Exception e) {
      }
    } else if (obj.equals(this.sMiBox)) {
      try {
        // Minutes wrap and carry into the hour: stepping 0 down gives 59 and hour minus 1, which
        // the hour branch then wraps, so 00:00 becomes 23:59.
        if (((Integer) this.sMiBox.getValue()).intValue() < 0) {
          this.sMiBox.setValue(Integer.valueOf(59));
          this.sHrBox.setValue(Integer
              .valueOf(((Integer) this.sHrBox.getValue()).intValue() - 1));
        } else if (((Integer) this.sMiBox.getValue()).intValue() > 59) {
          this.sMiBox.setValue(Integer.valueOf(0));
          this.sHrBox.setValue(Integer
              .valueOf(((Integer) this.sHrBox.getValue()).intValue() + 1));
        }
      } catch (Exception e) {
      }
    } else if (obj.equals(this.sSeBox)) {
      try {
        // Seconds carry into minutes the same way: stepping up at 10:59:59 gives second 0 and
        // minute 60, which the minute branch turns into minute 0 and hour 11.
        if (((Integer) this.sSeBox.getValue()).intValue() < 0) {
          this.sSeBox.setValue(Integer.valueOf(59));
          this.sMiBox.setValue(Integer
              .valueOf(((Integer) this.sMiBox.getValue()).intValue() - 1));
        } else if (((Integer) this.sSeBox.getValue()).intValue() > 59) {
          this.sSeBox.setValue(Integer.valueOf(0));
          this.sMiBox.setValue(Integer
              .valueOf(((Integer) this.sMiBox.getValue()).intValue() + 1));
        }
      } catch (Exception e) {
      }
    } else if (obj.equals(this.eHrBox)) {
      try {
        // End hours wrap like the start hours, with no carry into the end date.
        if (((Integer) this.eHrBox.getValue()).intValue() < 0) {
          this.eHrBox.setValue(Integer.valueOf(23));
        } else if (((Integer) this.eHrBox.getValue()).intValue() > 23) {
          this.eHrBox.setValue(Integer.valueOf(0));
        }
      } catch (Exception e) {
      }
    } else if (obj.equals(this.eMiBox)) {
      try {
        // End minutes carry into the end hour as the start minutes do.
        if (((Integer) this.eMiBox.getValue()).intValue() < 0) {
          this.eMiBox.setValue(Integer.valueOf(59));
          this.eHrBox.setValue(Integer
              .valueOf(((Integer) this.eHrBox.getValue()).intValue() - 1));
        } else if (((Integer) this.eMiBox.getValue()).intValue() > 59) {
          this.eMiBox.setValue(Integer.valueOf(0));
          this.eHrBox.setValue(Integer
              .valueOf(((Integer) this.eHrBox.getValue()).intValue() + 1));
        }
      } catch (Exception e) {
      }
    } else if (obj.equals(this.eSeBox)) {
      try {
        // End seconds carry into end minutes, which can carry on into the end hour.
        if (((Integer) this.eSeBox.getValue()).intValue() < 0) {
          this.eSeBox.setValue(Integer.valueOf(59));
          this.eMiBox.setValue(Integer
              .valueOf(((Integer) this.eMiBox.getValue()).intValue() - 1));
        } else if (((Integer) this.eSeBox.getValue()).intValue() > 59) {
          this.eSeBox.setValue(Integer.valueOf(0));
          this.eMiBox.setValue(Integer
              .valueOf(((Integer) this.eMiBox.getValue()).intValue() + 1));
        }
      } catch (Exception e) {
      }
    }
  }
}
