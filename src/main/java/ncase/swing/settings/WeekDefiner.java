/*
 * Builds a Swing settings pane where the user picks a weekday and sets, for that day, whether it
 * is worked, a start and finish time in 5-minute steps, and pre-day and post-day minute
 * allowances. The constructor creates seven parallel sets of controls (index 0 = Monday),
 * configures them and adds them to the pane. doLayout stacks all seven sets at the same positions,
 * and the day selector's handler shows only the chosen day's set. One itemStateChanged handler
 * serves every control: it enables a day's combos from its checkbox, and it turns combo selections
 * into summary label text and the preTimeOut/postTimeOut strings. setStoredSchedule pushes a saved
 * day in through the same controls, the 1-based getters read values back, and propsLoaded turns on
 * summary label visibility for checkbox changes.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Inherits setTitle and getPaneBackgroundColor from WidgetPaneLoader. This instance is registered
 * as the ItemListener of the day selector and of every per-day checkbox and combo, so all user
 * input arrives through itemStateChanged.
 */
public class WeekDefiner extends WidgetPaneLoader implements ItemListener
{
    private static final long serialVersionUID = 1L;

    /**
     * All fonts are bold Arial at 12 or 13 points, and each is applied in setFurniture.
     */
    private final static Font FNT_DAYS = new Font("Arial", Font.BOLD, 13);
    private final static Font FNT_HOURS = new Font("Arial", Font.BOLD, 12);
    private final static Font FNT_MINS = new Font("Arial", Font.BOLD, 12);
    private final static Font FNT_DAY_LABEL = new Font("Arial", Font.BOLD, 13);
    private final static Font FNT_WORK_DAY_LABEL = new Font("Arial", Font.BOLD, 12);
    private final static Font FNT_TIME_LABEL = new Font("Arial", Font.BOLD, 12);
    private final static Font FNT_START_TIME_LABEL = new Font("Arial", Font.BOLD, 12);
    private final static Font FNT_END_TIME_LABEL = new Font("Arial", Font.BOLD, 12);
    private final static Font FNT_PRE_LABEL = new Font("Arial", Font.BOLD, 12);
    private final static Font FNT_POST_LABEL = new Font("Arial", Font.BOLD, 12);
    private final static Font FNT_CUR_DAY_LABEL = new Font("Arial", Font.BOLD, 12);
    private final static Font FNT_CUR_TIME_LABEL = new Font("Arial", Font.BOLD, 12);
    private final static Font FNT_CUR_PRE_LABEL = new Font("Arial", Font.BOLD, 12);
    private final static Font FNT_CUR_POST_LABEL = new Font("Arial", Font.BOLD, 12);
    
    /**
     * These widths and heights are set on the components in setFurniture and read back by
     * doLayout, which places each control relative to its neighbours' sizes. Changing one size
     * therefore shifts everything chained after it.
     */
    private final static Dimension DIM_CBO_DAY_SIZE = new Dimension(105, 20);
    private final static Dimension DIM_CBO_HOUR_SIZE = new Dimension(40, 20);
    private final static Dimension DIM_CBO_MIN_SIZE = new Dimension(40, 20);
    private final static Dimension DIM_CBO_PRE_POST_SIZE = new Dimension(45, 20);
    private final static Dimension DIM_LBL_DAY_SEL_SIZE = new Dimension(200, 20);
    private final static Dimension DIM_LBL_WORK_DAY = new Dimension(90, 20);
    private final static Dimension DIM_LBL_TIME_SEL_SIZE = new Dimension(220, 20);
    private final static Dimension DIM_LBL_START_SEL_SIZE = new Dimension(150, 20);
    private final static Dimension DIM_LBL_END_SEL_SIZE = new Dimension(150, 20);
    private final static Dimension DIM_LBL_PRE_SEL_SIZE = new Dimension(150, 20);
    private final static Dimension DIM_LBL_POST_SEL_SIZE = new Dimension(150, 20);
    private final static Dimension DIM_LBL_CUR_DAY_SIZE = new Dimension(80, 20); 
    private final static Dimension DIM_LBL_CUR_TIME_SIZE = new Dimension(50, 20);
    private final static Dimension DIM_LBL_CUR_PRE_SIZE = new Dimension(75, 20);

    /**
     * Fixed label texts for the editing area; STR_TO_DELIM sits between the current start and
     * finish times in the summary row.
     */
    private final static String STR_SEL_DAY = "Please select a day to define :";
    private final static String STR_SEL_WD_TIME = "Please define the working day times :";
    private final static String STR_PRE_DAY_TIME = "Pre day";
    private final static String STR_POST_DAY_TIME = "Post day";
    private final static String STR_DAY_START_TIME = "Start time :";
    private final static String STR_DAY_END_TIME = "Finish time :";
    private final static String STR_DAY_ENABLER = "Work this day?";
    private final static String STR_TO_DELIM = "to";

    /**
     * Index 0 is a prompt, so indexes 1 to 7 map to Monday to Sunday. That is one more than the
     * per-day array index and equal to the dayNum used by setStoredSchedule and the getters.
     */
    private final static String[] ARR_DAYS =
    {
        "Select Day...",
        "Monday",
        "Tuesday",
        "Wednesday",
        "Thursday",
        "Friday",
        "Saturday",
        "Sunday"
    };

    /**
     * Each entry's index equals the hour it shows. This is why setStoredSchedule selects by hour
     * number and itemStateChanged reads the hour straight from getSelectedIndex.
     */
    private final static String[] ARR_HOURS =
    {
        "00",
        "01",
        "02",
        "03",
        "04",
        "05",
        "06",
        "07",
        "08",
        "09",
        "10",
        "11",
        "12",
        "13",
        "14",
        "15",
        "16",
        "17",
        "18",
        "19",
        "20",
        "21",
        "22",
        "23"
    };

    /**
     * Entry i shows minute i * 5, so index 9 is "45". setStoredSchedule divides minutes by 5 and
     * itemStateChanged multiplies the index by 5, and both rely on this order.
     */
    private final static String[] ARR_5MINS =
    {
        "00",
        "05",
        "10",
        "15",
        "20",
        "25",
        "30",
        "35",
        "40",
        "45",
        "50",
        "55"
    };


    /**
     * The switches in setStoredSchedule and itemStateChanged hard-code this order (index 5 is 30
     * minutes, index 9 is 120), so adding or reordering entries means updating both switches.
     */
    private final static String[] ARR_PRE_DAY =
    {
        "0",
        "5",
        "10",
        "15",
        "20",
        "30",
        "45",
        "60",
        "90",
        "120"
    };


    /**
     * Same values and index mapping as ARR_PRE_DAY, also hard-coded in the two post-day switches.
     */
    private final static String[] ARR_POST_DAY =
    {
        "0",
        "5",
        "10",
        "15",
        "20",
        "30",
        "45",
        "60",
        "90",
        "120"
    };

    /**
     * Per-day minute strings returned by getPreTime and getPostTime. Only itemStateChanged writes
     * them, so they hold whatever the pre and post combos last selected; filling those combos in
     * setFurniture seeds them to "0".
     */
    private String[] preTimeOut, postTimeOut;

    /**
     * Set by propsLoaded; until then a checkbox change enables or disables the day's combos but
     * leaves the summary labels' visibility alone.
     */
    private boolean displayLoaded = false;

    /**
     * Single labels shared by all days; doLayout places them once for the whole editing area, and
     * the day selector's handler shows or hides them.
     */
    private JLabel lblDaySelect, lblWorkDay, lblTimeSelect, lblStartTimeSelect ,lblEndTimeSelect, lblPreDayTimeSelect;
    private JLabel lblPostDayTimeSelect, lblCurrentDay, lblToDelim;
    /**
     * Seven-element arrays indexed by day, 0 = Monday. The same index picks the matching checkbox,
     * combos and summary labels, and initialise creates them all.
     */
    private JLabel[] lblCurrentStartTime, lblCurrentEndTime, lblCurrentPreTime, lblCurrentPostTime;
    private JComboBox[] cboStartHour, cboEndHour, cboStartMin, cboEndMin, cboPreDayMin, cboPostDayMin;
    private JCheckBox[] chkDay;
    private JComboBox cboDaySelector;

    /**
     * Order matters: initialise must create every component before setFurniture configures them
     * and attaches listeners, and addFurniture then adds the finished components to the pane.
     */
    public WeekDefiner(Dimension panelSize)
    {
        super(panelSize);

        setTitle("Working Week Definer");

        initialise();
        setFurniture();
        addFurniture();
    }

    /**
     * Only allocates; no sizes, items or listeners are set here, so running setFurniture before
     * this would hit null references.
     */
    private void initialise()
    {
        lblDaySelect = new JLabel();
        lblWorkDay = new JLabel();
        lblTimeSelect = new JLabel();
        lblStartTimeSelect = new JLabel();
        lblEndTimeSelect = new JLabel();
        lblPreDayTimeSelect = new JLabel();
        lblPostDayTimeSelect = new JLabel();
        lblCurrentDay = new JLabel();
        lblToDelim = new JLabel();

        // The 7 is the number of weekdays and must match ARR_DAYS.length - 1 and the loop bounds
        // used throughout.
        lblCurrentStartTime = new JLabel[7];
        lblCurrentEndTime = new JLabel[7];
        lblCurrentPreTime = new JLabel[7];
        lblCurrentPostTime = new JLabel[7];

        preTimeOut = new String[7];
        postTimeOut = new String[7];

        cboStartHour = new JComboBox[7];
        cboStartMin = new JComboBox[7];
        cboEndHour = new JComboBox[7];
        cboEndMin = new JComboBox[7];
        cboPreDayMin = new JComboBox[7];
        cboPostDayMin = new JComboBox[7];
        
        chkDay = new JCheckBox[7];

        cboDaySelector = new JComboBox();

        for(int x = 0; x < 7; x++)
        {
            lblCurrentStartTime[x] = new JLabel();
            lblCurrentEndTime[x] = new JLabel();
            lblCurrentPreTime[x] = new JLabel();
            lblCurrentPostTime[x] = new JLabel();

            cboStartHour[x] = new JComboBox();
            cboStartMin[x] = new JComboBox();
            cboEndHour[x] = new JComboBox();
            cboEndMin[x] = new JComboBox();
            cboPreDayMin[x] = new JComboBox();
            cboPostDayMin[x] = new JComboBox();

            chkDay[x] = new JCheckBox();
        }
    }

    /**
     * Everything except the day prompt and selector starts hidden; the editing controls appear
     * only after a day is chosen in cboDaySelector.
     */
    private void setFurniture()
    {
        lblDaySelect.setFont(FNT_DAY_LABEL);
        lblDaySelect.setSize(DIM_LBL_DAY_SEL_SIZE);
        lblDaySelect.setText(STR_SEL_DAY);
        lblDaySelect.setVisible(true);

        lblWorkDay.setFont(FNT_WORK_DAY_LABEL);
        lblWorkDay.setSize(DIM_LBL_WORK_DAY);
        lblWorkDay.setText(STR_DAY_ENABLER);
        lblWorkDay.setVisible(false);

        lblTimeSelect.setFont(FNT_TIME_LABEL);
        lblTimeSelect.setSize(DIM_LBL_TIME_SEL_SIZE);
        lblTimeSelect.setText(STR_SEL_WD_TIME);
        lblTimeSelect.setVisible(false);

        lblStartTimeSelect.setFont(FNT_START_TIME_LABEL);
        lblStartTimeSelect.setSize(DIM_LBL_START_SEL_SIZE);
        lblStartTimeSelect.setText(STR_DAY_START_TIME);
        lblStartTimeSelect.setVisible(false);

        lblEndTimeSelect.setFont(FNT_END_TIME_LABEL);
        lblEndTimeSelect.setSize(DIM_LBL_END_SEL_SIZE);
        lblEndTimeSelect.setText(STR_DAY_END_TIME);
        lblEndTimeSelect.setVisible(false);

        lblPreDayTimeSelect.setFont(FNT_PRE_LABEL);
        lblPreDayTimeSelect.setSize(DIM_LBL_PRE_SEL_SIZE);
        lblPreDayTimeSelect.setText(STR_PRE_DAY_TIME);
        lblPreDayTimeSelect.setVisible(false);

        lblPostDayTimeSelect.setFont(FNT_POST_LABEL);
        lblPostDayTimeSelect.setSize(DIM_LBL_POST_SEL_SIZE);
        lblPostDayTimeSelect.setText(STR_POST_DAY_TIME);
        lblPostDayTimeSelect.setVisible(false);

        // Gets its text only when a day is chosen in the selector.
        lblCurrentDay.setFont(FNT_CUR_DAY_LABEL);
        lblCurrentDay.setSize(DIM_LBL_CUR_DAY_SIZE);
        lblCurrentDay.setVisible(false);

        lblToDelim.setFont(FNT_CUR_TIME_LABEL);
        // Sized inline at 30 pixels wide; doLayout uses this width to offset the current finish
        // time from the current start time.
        lblToDelim.setSize(30, 25);
        lblToDelim.setText(STR_TO_DELIM);
        lblToDelim.setVisible(false);

        cboDaySelector.setVisible(true);

        // The listener is attached only after these items are added, so the automatic selection of
        // the prompt entry on the first add never reaches itemStateChanged.
        for(int x = 0; x < ARR_DAYS.length; x++)
        {
            cboDaySelector.addItem(ARR_DAYS[x]);
        }

        cboDaySelector.setSize(DIM_CBO_DAY_SIZE);
        cboDaySelector.setFont(FNT_DAYS);
        cboDaySelector.addItemListener(this);

        for(int x = 0; x < 7; x++)
        {
            lblCurrentStartTime[x].setFont(FNT_CUR_TIME_LABEL);
            lblCurrentStartTime[x].setSize(DIM_LBL_CUR_TIME_SIZE);
            lblCurrentStartTime[x].setVisible(false);

            lblCurrentEndTime[x].setFont(FNT_CUR_TIME_LABEL);
            lblCurrentEndTime[x].setSize(DIM_LBL_CUR_TIME_SIZE);
            lblCurrentEndTime[x].setVisible(false);

            lblCurrentPreTime[x].setFont(FNT_CUR_PRE_LABEL);
            lblCurrentPreTime[x].setSize(DIM_LBL_CUR_PRE_SIZE);
            lblCurrentPreTime[x].setVisible(false);

            lblCurrentPostTime[x].setFont(FNT_CUR_POST_LABEL);
            lblCurrentPostTime[x].setSize(DIM_LBL_CUR_PRE_SIZE);
            lblCurrentPostTime[x].setVisible(false);

            chkDay[x].setVisible(false);
            chkDay[x].setSize(25, 25);
            // Matches the pane's background colour so the checkbox blends in.
            chkDay[x].setBackground(getPaneBackgroundColor());
            chkDay[x].addItemListener(this);

            cboStartHour[x].setVisible(false);
            cboStartHour[x].setSize(DIM_CBO_HOUR_SIZE);
            cboStartHour[x].setFont(FNT_HOURS);
            // A new checkbox is unselected, so every day's combos start disabled until its
            // checkbox is ticked.
            cboStartHour[x].setEnabled(chkDay[x].isSelected());
            // Listeners on the time combos are attached before their items are filled in below.
            // The first addItem on an empty JComboBox selects that item and fires a SELECTED
            // event, which makes itemStateChanged seed the summary labels.
            cboStartHour[x].addItemListener(this);

            cboStartMin[x].setVisible(false);
            cboStartMin[x].setSize(DIM_CBO_MIN_SIZE);
            cboStartMin[x].setFont(FNT_MINS);
            cboStartMin[x].setEnabled(chkDay[x].isSelected());
            cboStartMin[x].addItemListener(this);

            cboEndHour[x].setVisible(false);
            cboEndHour[x].setSize(DIM_CBO_HOUR_SIZE);
            cboEndHour[x].setFont(FNT_HOURS);
            cboEndHour[x].setEnabled(chkDay[x].isSelected());
            cboEndHour[x].addItemListener(this);

            cboEndMin[x].setVisible(false);
            cboEndMin[x].setSize(DIM_CBO_MIN_SIZE);
            cboEndMin[x].setFont(FNT_MINS);
            cboEndMin[x].setEnabled(chkDay[x].isSelected());
            cboEndMin[x].addItemListener(this);

            cboPreDayMin[x].setVisible(false);
            cboPreDayMin[x].setSize(DIM_CBO_PRE_POST_SIZE);
            cboPreDayMin[x].setFont(FNT_MINS);
            cboPreDayMin[x].setEnabled(chkDay[x].isSelected());
            cboPreDayMin[x].addItemListener(this);

            cboPostDayMin[x].setVisible(false);
            cboPostDayMin[x].setSize(DIM_CBO_PRE_POST_SIZE);
            cboPostDayMin[x].setFont(FNT_MINS);
            cboPostDayMin[x].setEnabled(chkDay[x].isSelected());
            cboPostDayMin[x].addItemListener(this);

            // Hours are filled before minutes, so once the minute combo gets its first item the
            // start and finish labels settle at "00:00". The first pre and post items likewise set
            // "(0 Mins)" and store "0" in preTimeOut and postTimeOut.
            for(int y = 0; y < ARR_HOURS.length; y++)
            {
                cboStartHour[x].addItem(ARR_HOURS[y]);
                cboEndHour[x].addItem(ARR_HOURS[y]);
            }

            for(int y = 0; y < ARR_5MINS.length; y++)
            {
                cboStartMin[x].addItem(ARR_5MINS[y]);
                cboEndMin[x].addItem(ARR_5MINS[y]);
            }


            for(int y = 0; y < ARR_PRE_DAY.length; y++)
            {
                cboPreDayMin[x].addItem(ARR_PRE_DAY[y]);
            }


            for(int y = 0; y < ARR_POST_DAY.length; y++)
            {
                cboPostDayMin[x].addItem(ARR_POST_DAY[y]);
            }
        }
    }

    /**
     * Every per-day control is added to the pane even though at most one day's set is visible at a
     * time; visibility, not membership, decides what shows.
     */
    private void addFurniture()
    {
        add(lblWorkDay);
        add(lblDaySelect);
        add(lblTimeSelect);
        add(lblStartTimeSelect);
        add(lblEndTimeSelect);
        add(lblPreDayTimeSelect);
        add(lblPostDayTimeSelect);
        add(lblCurrentDay);
        add(lblToDelim);
        add(cboDaySelector);

        for(int x = 0; x < 7; x++)
        {
            add(cboStartHour[x]);
            add(cboStartMin[x]);
            add(cboEndHour[x]);
            add(cboEndMin[x]);
            add(cboPreDayMin[x]);
            add(cboPostDayMin[x]);
            add(chkDay[x]);

            add(lblCurrentStartTime[x]);
            add(lblCurrentEndTime[x]);
            add(lblCurrentPreTime[x]);
            add(lblCurrentPostTime[x]);
        }
    }

    /**
     * Positions components by hand, each relative to the location and size of one placed before
     * it. With a 600-pixel-wide pane, the day prompt goes to (190, 40), the selector to (190, 65),
     * the start hour combo to (190, 127), the pre-day combo to (190, 167) and the summary start
     * time to (190, 207).
     */
    public void doLayout()
    {
        super.doLayout();

        // The x comes from lblTimeSelect's 220-pixel width, giving (600 - 220) / 2 = 190 for a
        // 600-pixel pane, and every later row reuses this x as its left edge.
        lblDaySelect.setLocation((getWidth() - lblTimeSelect.getSize().width) / 2, 40);
        cboDaySelector.setLocation(lblDaySelect.getLocation().x,
            lblDaySelect.getLocation().y + lblDaySelect.getSize().height + 5);
		// The "Work this day?" label sits 5 pixels right of the selector on the same row, and each
		// day's checkbox follows directly after it.
		lblWorkDay.setLocation(cboDaySelector.getLocation().x + cboDaySelector.getSize().width + 5,
			cboDaySelector.getLocation().y);

        lblTimeSelect.setLocation(lblDaySelect.getLocation().x,
            cboDaySelector.getLocation().y + cboDaySelector.getSize().height);

        // All seven days get identical positions, so their controls overlap and the day selector's
        // handler keeps at most one day visible. The shared labels are re-placed on every pass
        // with the same result.
        for(int x = 0; x < 7; x++)
        {
		    chkDay[x].setLocation(lblWorkDay.getLocation().x + lblWorkDay.getSize().width,
			    cboDaySelector.getLocation().y);
            lblStartTimeSelect.setLocation(lblDaySelect.getLocation().x,
            lblTimeSelect.getLocation().y + lblTimeSelect.getSize().height);

            cboStartHour[x].setLocation(lblDaySelect.getLocation().x,
            lblStartTimeSelect.getLocation().y + lblStartTimeSelect.getSize().height + 2);

            cboStartMin[x].setLocation(cboStartHour[x].getLocation().x + cboStartHour[x].getSize().width + 5,
            cboStartHour[x].getLocation().y);

            // The finish column starts 20 pixels right of the start-minute combo: 190 + 40 + 5 +
            // 40 + 20 = 295. The end combos and the post-day label and combo align to it.
            lblEndTimeSelect.setLocation(cboStartMin[x].getLocation().x + cboStartMin[x].getSize().width + 20,
            lblStartTimeSelect.getLocation().y);

            cboEndHour[x].setLocation(lblEndTimeSelect.getLocation().x,
            cboStartHour[x].getLocation().y);

            cboEndMin[x].setLocation(cboEndHour[x].getLocation().x + cboEndHour[x].getSize().width + 5,
            cboEndHour[x].getLocation().y);

            lblPreDayTimeSelect.setLocation(lblStartTimeSelect.getLocation().x,
            cboStartHour[x].getLocation().y + cboStartHour[x].getSize().height);

            lblPostDayTimeSelect.setLocation(lblEndTimeSelect.getLocation().x,
            lblPreDayTimeSelect.getLocation().y);

            cboPreDayMin[x].setLocation(cboStartHour[x].getLocation().x,
            lblPreDayTimeSelect.getLocation().y + lblPreDayTimeSelect.getSize().height);

            cboPostDayMin[x].setLocation(cboEndHour[x].getLocation().x,
            cboPreDayMin[x].getLocation().y);

            // The summary block starts under the pre-day combo: the day name, then start "to"
            // finish, then pre and post minutes on the row beneath.
            lblCurrentDay.setLocation(lblPreDayTimeSelect.getLocation().x,
            cboPreDayMin[x].getLocation().y + cboPreDayMin[x].getSize().height);

            lblCurrentStartTime[x].setLocation(lblCurrentDay.getLocation().x,
            lblCurrentDay.getLocation().y + lblCurrentDay.getSize().height);

            // The delimiter follows the 50-pixel start time label, and the finish time follows the
            // 30-pixel delimiter, at x 240 and 270 when the column starts at 190.
            lblToDelim.setLocation(lblCurrentStartTime[x].getLocation().x + lblCurrentStartTime[x].getSize().width,
            lblCurrentDay.getLocation().y + lblCurrentDay.getSize().height);

            lblCurrentEndTime[x].setLocation(lblToDelim.getLocation().x + lblToDelim.getSize().width,
            lblCurrentDay.getLocation().y + lblCurrentDay.getSize().height);

            lblCurrentPreTime[x].setLocation(lblCurrentStartTime[x].getLocation().x,
            lblCurrentStartTime[x].getLocation().y + lblCurrentStartTime[x].getSize().height);

            lblCurrentPostTime[x].setLocation(lblCurrentEndTime[x].getLocation().x,
            lblCurrentStartTime[x].getLocation().y + lblCurrentStartTime[x].getSize().height);
        }
    }

    /**
     * Loads one stored day into the controls; dayNum runs 1 to 7, and times are split on their
     * first colon. Setting the checkbox and combos fires itemStateChanged for any value that
     * actually changes, so the handler ends up writing the formatted summary text and
     * preTimeOut/postTimeOut.
     */
    protected void setStoredSchedule(int dayNum, boolean enabled, String startTime, String endTime,
        String preDayTime, String postDayTime)
    {
        // Day numbers are 1-based (1 = Monday)
        dayNum--;

        // A time without a colon makes indexOf return -1 and substring throw. Non-numeric parts
        // make parseInt throw NumberFormatException.
        int startHr = Integer.parseInt(startTime.substring(0, startTime.indexOf(":")));
        int startMin = Integer.parseInt(startTime.substring(startTime.indexOf(":") + 1));

        int endHr = Integer.parseInt(endTime.substring(0, endTime.indexOf(":")));
        int endMin = Integer.parseInt(endTime.substring(endTime.indexOf(":") + 1));

        // Pre and post values must be numeric strings. A value not listed in ARR_PRE_DAY is parsed
        // but leaves the combo unchanged in the switches below.
        int preMin = Integer.parseInt(preDayTime);
        int postMin = Integer.parseInt(postDayTime);

        // If this changes the checkbox state, itemStateChanged enables or disables the day's
        // combos; the summary labels change visibility only if propsLoaded has already been
        // called.
        chkDay[dayNum].setSelected(enabled);

        // The raw stored strings go into the labels first. Any combo change below then overwrites
        // them with the handler's formatting, such as "(15 Mins)" for a pre value of "15". A combo
        // already at the target index fires nothing, so its label keeps the raw text.
        lblCurrentStartTime[dayNum].setText(startTime);
        lblCurrentEndTime[dayNum].setText(endTime);
        lblCurrentPreTime[dayNum].setText(preDayTime);
        lblCurrentPostTime[dayNum].setText(postDayTime);

        // Hours index ARR_HOURS directly and minutes are divided by 5, so "08:47" selects hour 8
        // and minute index 9 ("45"). An hour outside 0 to 23 or a minute over 59 makes
        // setSelectedIndex throw IllegalArgumentException.
        cboStartHour[dayNum].setSelectedIndex(startHr);
        cboStartMin[dayNum].setSelectedIndex(startMin / 5);
        cboEndHour[dayNum].setSelectedIndex(endHr);
        cboEndMin[dayNum].setSelectedIndex(endMin / 5);

        // Map the stored minute value onto its entry in ARR_PRE_DAY / ARR_POST_DAY
        switch(preMin)
        {
            // Maps the minute value back to its index in ARR_PRE_DAY, so 45 selects index 6.
            case 0:
                cboPreDayMin[dayNum].setSelectedIndex(0);
                break;

            case 5:
                cboPreDayMin[dayNum].setSelectedIndex(1);
                break;

            case 10:
                cboPreDayMin[dayNum].setSelectedIndex(2);
                break;

            case 15:
                cboPreDayMin[dayNum].setSelectedIndex(3);
                break;

            case 20:
                cboPreDayMin[dayNum].setSelectedIndex(4);
                break;

            case 30:
                cboPreDayMin[dayNum].setSelectedIndex(5);
                break;

            case 45:
                cboPreDayMin[dayNum].setSelectedIndex(6);
                break;

            case 60:
                cboPreDayMin[dayNum].setSelectedIndex(7);
                break;

            case 90:
                cboPreDayMin[dayNum].setSelectedIndex(8);
                break;

            case 120:
                cboPreDayMin[dayNum].setSelectedIndex(9);
                break;

            default:
                break;
        }

        // Same mapping for the post-day combo against ARR_POST_DAY; an unlisted value such as 25
        // keeps the current selection.
        switch(postMin)
        {
             case 0:
                cboPostDayMin[dayNum].setSelectedIndex(0);
                break;

            case 5:
                cboPostDayMin[dayNum].setSelectedIndex(1);
                break;

            case 10:
                cboPostDayMin[dayNum].setSelectedIndex(2);
                break;

            case 15:
                cboPostDayMin[dayNum].setSelectedIndex(3);
                break;

            case 20:
                cboPostDayMin[dayNum].setSelectedIndex(4);
                break;

            case 30:
                cboPostDayMin[dayNum].setSelectedIndex(5);
                break;

            case 45:
                cboPostDayMin[dayNum].setSelectedIndex(6);
                break;

            case 60:
                cboPostDayMin[dayNum].setSelectedIndex(7);
                break;

            case 90:
                cboPostDayMin[dayNum].setSelectedIndex(8);
                break;

            case 120:
                cboPostDayMin[dayNum].setSelectedIndex(9);
                break;


            default:
                break;
        }
    }

    /**
     * All getters take the 1-based day number and subtract one to reach the 0-based arrays, so 1
     * reads Monday and 7 reads Sunday.
     */
    protected boolean getDaysEnabled(int dayNum)
    {
        return chkDay[dayNum - 1].isSelected();
    }

    /**
     * Returns the summary label text, which itemStateChanged rebuilds as zero-padded "HH:MM" after
     * any start combo selection.
     */
    protected String getStartTime(int dayNum)
    {
        return lblCurrentStartTime[dayNum - 1].getText();
    }

    protected String getEndTime(int dayNum)
    {
        return lblCurrentEndTime[dayNum - 1].getText();
    }

    /**
     * Returns the minute string stored by itemStateChanged, such as "30", rather than the
     * bracketed label text.
     */
    protected String getPreTime(int dayNum)
    {
        return preTimeOut[dayNum - 1];
    }

    protected String getPostTime(int dayNum)
    {
        return postTimeOut[dayNum - 1];
    }

    /**
     * After this, ticking or clearing a day's checkbox also shows or hides that day's summary
     * labels.
     */
    protected void propsLoaded()
    {
        displayLoaded = true;
    }

    /**
     * Handles every registered control: the loop matches the event source against each day's
     * checkbox and combos, and the final block handles the day selector.
     */
    public void itemStateChanged(ItemEvent evtChange)
    {
        for(int x = 0; x < 7; x++)
        {
            // Checkbox events are handled for both selection and deselection, and the new state is
            // read from isSelected.
            if(evtChange.getSource() == chkDay[x])
            {
                cboStartHour[x].setEnabled(chkDay[x].isSelected());
                cboStartMin[x].setEnabled(chkDay[x].isSelected());
                cboEndHour[x].setEnabled(chkDay[x].isSelected());
                cboEndMin[x].setEnabled(chkDay[x].isSelected());
                cboPreDayMin[x].setEnabled(chkDay[x].isSelected());
                cboPostDayMin[x].setEnabled(chkDay[x].isSelected());
                
                // Before propsLoaded, setStoredSchedule can toggle the checkboxes of days that are
                // not on screen without revealing their summary labels.
                if(displayLoaded)
                {
                    lblCurrentDay.setVisible(chkDay[x].isSelected());
                    lblCurrentStartTime[x].setVisible(chkDay[x].isSelected());
                    lblCurrentEndTime[x].setVisible(chkDay[x].isSelected());
                    lblCurrentPreTime[x].setVisible(chkDay[x].isSelected());
                    lblCurrentPostTime[x].setVisible(chkDay[x].isSelected());
                    lblToDelim.setVisible(chkDay[x].isSelected());
                }
            }

            // A JComboBox fires DESELECTED for the old item and SELECTED for the new one, so only
            // SELECTED is handled. Either start combo rebuilds the whole "HH:MM" from both combos.
            if((evtChange.getSource() == cboStartHour[x] || evtChange.getSource() == cboStartMin[x]) && evtChange.getStateChange() == evtChange.SELECTED)
            {
                // The index is the hour because ARR_HOURS lists 00 to 23 in order; values below 10
                // get a leading zero, so 7 gives "07".
                int hour = cboStartHour[x].getSelectedIndex();
                String sHr;

                if(hour < 10)
                {
                    sHr = "0" + hour;
                }
                else
                {
                    sHr = "" + hour;
                }

                // Index 7 gives 35 minutes, and index 0 gives "00" after padding; hour 9 with
                // minute index 6 produces "09:30".
                int min = cboStartMin[x].getSelectedIndex() * 5;
                String sMin;

                if(min < 10)
                {
                    sMin = "0" + min;
                }
                else
                {
                    sMin = "" + min;
                }

                lblCurrentStartTime[x].setText(sHr + ":" + sMin);
            }

            // Same rebuild for the finish time, from the end hour and end minute combos.
            if((evtChange.getSource() == cboEndHour[x] || evtChange.getSource() == cboEndMin[x]) && evtChange.getStateChange() == evtChange.SELECTED)
            {
                int hour = cboEndHour[x].getSelectedIndex();
                String sHr;

                if(hour < 10)
                {
                    sHr = "0" + hour;
                }
                else
                {
                    sHr = "" + hour;
                }

                int min = cboEndMin[x].getSelectedIndex() * 5;
                String sMin;

                if(min < 10)
                {
                    sMin = "0" + min;
                }
                else
                {
                    sMin = "" + min;
                }

                lblCurrentEndTime[x].setText(sHr + ":" + sMin);
            }

            // Each index writes both the bracketed label text and the bare minute string returned
            // by getPreTime; the cases must follow ARR_PRE_DAY's order.
            if(evtChange.getSource() == cboPreDayMin[x] && evtChange.getStateChange() == evtChange.SELECTED)
            {
                switch(cboPreDayMin[x].getSelectedIndex())
                {
                    case 0:
                        lblCurrentPreTime[x].setText("(0 Mins)");
                        preTimeOut[x] = "0";
                        break;

                    case 1:
                        lblCurrentPreTime[x].setText("(5 Mins)");
                        preTimeOut[x] = "5";
                        break;

                    case 2:
                        lblCurrentPreTime[x].setText("(10 Mins)");
                        preTimeOut[x] = "10";
                        break;

                    case 3:
                        lblCurrentPreTime[x].setText("(15 Mins)");
                        preTimeOut[x] = "15";
                        break;

                    case 4:
                        lblCurrentPreTime[x].setText("(20 Mins)");
                        preTimeOut[x] = "20";
                        break;

                    case 5:
                        lblCurrentPreTime[x].setText("(30 Mins)");
                        preTimeOut[x] = "30";
                        break;

                    case 6:
                        lblCurrentPreTime[x].setText("(45 Mins)");
                        preTimeOut[x] = "45";
                        break;

                    case 7:
                        lblCurrentPreTime[x].setText("(60 Mins)");
                        preTimeOut[x] = "60";
                        break;

                    case 8:
                        lblCurrentPreTime[x].setText("(90 Mins)");
                        preTimeOut[x] = "90";
                        break;

                    case 9:
                        lblCurrentPreTime[x].setText("(120 Mins)");
                        preTimeOut[x] = "120";
                        break;


                    default:
                        break;
                }
            }

            // Mirror of the pre-day case, for postTimeOut and ARR_POST_DAY.
            if(evtChange.getSource() == cboPostDayMin[x] && evtChange.getStateChange() == evtChange.SELECTED)
            {
                switch(cboPostDayMin[x].getSelectedIndex())
                {
                    case 0:
                        lblCurrentPostTime[x].setText("(0 Mins)");
                        postTimeOut[x] = "0";
                        break;

                    case 1:
                        lblCurrentPostTime[x].setText("(5 Mins)");
                        postTimeOut[x] = "5";
                        break;

                    case 2:
                        lblCurrentPostTime[x].setText("(10 Mins)");
                        postTimeOut[x] = "10";
                        break;

                    case 3:
                        lblCurrentPostTime[x].setText("(15 Mins)");
                        postTimeOut[x] = "15";
                        break;

                    case 4:
                        lblCurrentPostTime[x].setText("(20 Mins)");
                        postTimeOut[x] = "20";
                        break;

                    case 5:
                        lblCurrentPostTime[x].setText("(30 Mins)");
                        postTimeOut[x] = "30";
                        break;

                    case 6:
                        lblCurrentPostTime[x].setText("(45 Mins)");
                        postTimeOut[x] = "45";
                        break;

                    case 7:
                        lblCurrentPostTime[x].setText("(60 Mins)");
                        postTimeOut[x] = "60";
                        break;

                    case 8:
                        lblCurrentPostTime[x].setText("(90 Mins)");
                        postTimeOut[x] = "90";
                        break;

                    case 9:
                        lblCurrentPostTime[x].setText("(120 Mins)");
                        postTimeOut[x] = "120";
                        break;


                    default:
                        break;
                }
            }
        }

        // Day selector: index 0 is the prompt, so item becomes -1 for the prompt and 0 to 6 for
        // Monday to Sunday.
        if(evtChange.getSource() == cboDaySelector && evtChange.getStateChange() == evtChange.SELECTED)
        {
            // Entry 0 is the "Select Day..." prompt, so Monday becomes 0
            int item = cboDaySelector.getSelectedIndex() - 1;

            // Sets the summary day name; for the prompt (-1) the default case hides it instead.
            switch(item)
            {
                case 0:
                    lblCurrentDay.setText("Monday");
                    break;

                case 1:
                    lblCurrentDay.setText("Tuesday");
                    break;

                case 2:
                    lblCurrentDay.setText("Wednesday");
                    break;

                case 3:
                    lblCurrentDay.setText("Thursday");
                    break;

                case 4:
                    lblCurrentDay.setText("Friday");
                    break;

                case 5:
                    lblCurrentDay.setText("Saturday");
                    break;

                case 6:
                    lblCurrentDay.setText("Sunday");
                    break;

                default:
                    lblCurrentDay.setVisible(false);
                    break;
            }

            // Every pass hides all days' controls and the shared labels. When y reaches the chosen
            // day, it then shows that day's set and returns. For the prompt no y matches, so
            // everything below the selector ends hidden.
            for(int y = 0; y < 7; y++)
            {
                if(y == item)
                {
                    for(int z = 0; z < 7; z++)
                    {
                        chkDay[z].setVisible(false);
                        cboStartHour[z].setVisible(false);
                        cboEndHour[z].setVisible(false);
                        cboStartMin[z].setVisible(false);
                        cboEndMin[z].setVisible(false);
                        cboPreDayMin[z].setVisible(false);
                        cboPostDayMin[z].setVisible(false);
                        lblWorkDay.setVisible(false);
                        lblTimeSelect.setVisible(false);
                        lblStartTimeSelect.setVisible(false);
                        lblEndTimeSelect.setVisible(false);
                        lblPreDayTimeSelect.setVisible(false);
                        lblPostDayTimeSelect.setVisible(false);
						lblCurrentDay.setVisible(false);
                        lblCurrentStartTime[z].setVisible(false);
                        lblCurrentEndTime[z].setVisible(false);
                        lblCurrentPreTime[z].setVisible(false);
                        lblCurrentPostTime[z].setVisible(false);
                        lblToDelim.setVisible(false);
                    }

                    // The editing controls show whatever the day's checkbox state, while the
                    // summary labels appear only for a day marked as worked.
                    chkDay[item].setVisible(true);
                    cboStartHour[item].setVisible(true);
                    cboEndHour[item].setVisible(true);
                    cboStartMin[item].setVisible(true);
                    cboEndMin[item].setVisible(true);
                    cboPreDayMin[item].setVisible(true);
                    cboPostDayMin[item].setVisible(true);
                    lblWorkDay.setVisible(true);
                    lblTimeSelect.setVisible(true);
                    lblStartTimeSelect.setVisible(true);
                    lblEndTimeSelect.setVisible(true);
                    lblPreDayTimeSelect.setVisible(true);
                    lblPostDayTimeSelect.setVisible(true);
					lblCurrentDay.setVisible(chkDay[item].isSelected());
                    lblCurrentStartTime[item].setVisible(chkDay[item].isSelected());
                    lblCurrentEndTime[item].setVisible(chkDay[item].isSelected());
                    lblCurrentPreTime[item].setVisible(chkDay[item].isSelected());
                    lblCurrentPostTime[item].setVisible(chkDay[item].isSelected());
                    lblToDelim.setVisible(chkDay[item].isSelected());
                    return;
                }
                else
                {
                    for(int z = 0; z < 7; z++)
                    {
                        chkDay[z].setVisible(false);
                        cboStartHour[z].setVisible(false);
                        cboEndHour[z].setVisible(false);
                        cboStartMin[z].setVisible(false);
                        cboEndMin[z].setVisible(false);
                        cboPreDayMin[z].setVisible(false);
                        cboPostDayMin[z].setVisible(false);
                        lblWorkDay.setVisible(false);
                        lblTimeSelect.setVisible(false);
                        lblStartTimeSelect.setVisible(false);
                        lblEndTimeSelect.setVisible(false);
                        lblPreDayTimeSelect.setVisible(false);
                        lblPostDayTimeSelect.setVisible(false);
						lblCurrentDay.setVisible(false);
                        lblCurrentStartTime[z].setVisible(false);
                        lblCurrentEndTime[z].setVisible(false);
                        lblCurrentPreTime[z].setVisible(false);
                        lblCurrentPostTime[z].setVisible(false);
                        lblToDelim.setVisible(false);
                    }
                }
            }
        }
    }
}
