/*
 * Shows one month as a grid of six week rows and seven Monday-first columns under a 40-pixel
 * header of month and weekday labels. setWindow drives a refresh: it points the shared calendar at
 * the model's first date window, rebuilds one InnerPanel per day in initWindow, files each view-0
 * item into the panel for its start day, then lays out and repaints. doLayout and paint walk the
 * month the same way to map each day to a cell, and doLayout also gives each panel its date.
 * Pressing a day panel replaces the date windows with that single day and notifies listeners.
 */
package ncase.swing.schedule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * Month planner view
 */
public class MonthPlanner extends ScheduleView implements MouseListener {

    private static final int MONTH_YEAR = 0;
    private static final int DATE_DAY = 1;
    private static final Color PAGE_COLOR = new Color(230, 238, 255);
    /**
     * Blue at alpha 128 of 255, so the large item count painted in each day panel stays
     * see-through.
     */
    private static final Color SUMMARY_COLOR = new Color(64, 64, 255, 128);

    /**
     * Stored without copying and changed in place by setPanelDate, so whoever passed it in sees
     * the month move too.
     */
    private Calendar calendar;
    private DayTitle[] dayTitleLabel;
    /**
     * Index is day of month minus one. The list is null until the first setWindow, and doLayout
     * and mousePressed return early until then.
     */
    private ArrayList innerPanels;
    private DayTitle monthLabel;

    public MonthPlanner() {
        this(Calendar.getInstance());
    }

    public MonthPlanner(Calendar model) {
        super();
        this.calendar = model;
        monthLabel = new DayTitle();
        add(monthLabel);
        dayTitleLabel = new DayTitle[7];
        Calendar tCal = Calendar.getInstance();
        tCal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        tCal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        for (int i = 0; i < dayTitleLabel.length; i++) {
            // Calendar.MONDAY is 2, so values 2 to 8 give Monday through Sunday, the last
            // resolving leniently into the next week, matching the column order used in paint.
            tCal.set(Calendar.DAY_OF_WEEK, 2 + i);
            dayTitleLabel[i] = new DayTitle();
            dayTitleLabel[i].setDateFormat("EEEEE");
            dayTitleLabel[i].setDate(tCal);
            add(dayTitleLabel[i]);
        }
    }

    /**
     * draw background of each day
     *
     * @param g graphics context to paint on
     */
    @Override
    public void paint(Graphics g) {
        Dimension size = getSize();
        g.setColor(PAGE_COLOR);
        g.fillRect(0, 0, size.width, size.height);
        paintChildren(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.gray);
        // 40 pixels are left for the month label (0 to 20) and weekday labels (19 to 41); a
        // 640-pixel-high view gives rows of 100.
        int dayHeight = (size.height - 40) / 6;
        for (int i = 0; i < 6; i++) {
            g2.drawLine(0, 40 + dayHeight * i, size.width, 40 + dayHeight * i);
        }
        int dayWidth = size.width / 7;
        for (int i = 0; i < 7; i++) {
            g2.drawLine(dayWidth * i, 40, dayWidth * i, size.height - 1);
        }
        //mark each date
        Calendar tCal = Calendar.getInstance();
        tCal.setFirstDayOfWeek(Calendar.MONDAY);
        tCal.setMinimalDaysInFirstWeek(4);
        int yyyy = calendar.get(Calendar.YEAR), mm = calendar.get(Calendar.MONTH);
        int currd = 1;
        tCal.set(Calendar.YEAR, yyyy);
        tCal.set(Calendar.MONTH, mm);
        tCal.set(Calendar.DAY_OF_MONTH, currd);
        while (tCal.get(Calendar.MONTH) == mm) {
            int dayInMonth = tCal.get(tCal.DAY_OF_MONTH);
            // Shifts Calendar's Sunday-first numbering to Monday-first columns: Monday (2) becomes
            // 0 and Sunday (1) becomes 6.
            int dayInWeek = tCal.get(tCal.DAY_OF_WEEK) - 2 < 0 ? 6 : tCal.get(tCal.DAY_OF_WEEK) - 2;
            // WEEK_OF_MONTH counts Monday-first weeks of which the first holds four days or more
            // (set on tCal above), so the rows run from 0 to 5 as the columns do.
            int weekInMonth = tCal.get(tCal.WEEK_OF_MONTH);
            // Day numbers are drawn with two digits near the right edge of their cell. With
            // dayWidth 100, day 3 in column 2 and row 0 lands at x 285 and baseline 52.
            g2.drawString(dayInMonth < 10 ? "0" + dayInMonth : "" + dayInMonth, dayWidth * (1 + dayInWeek) - 15, dayHeight * weekInMonth + 52);
            // Stepping the day past the month's end rolls the month over, which ends the loop.
            tCal.set(Calendar.DAY_OF_MONTH, ++currd);
        }
    }

    /**
     * Layout things like displays and buttons
     */
    @Override
    public void doLayout() {
        Dimension size = getSize();
        monthLabel.setBounds(0, 0, size.width, 20);
        int dayWidth = size.width / 7;
        for (int i = 0; i < dayTitleLabel.length; i++) {
            if (i == dayTitleLabel.length - 1) {
                // The last label runs to the right edge to absorb the remainder of width / 7. At
                // width 705, dayWidth is 100 and this label gets x 600 and width 104; the others
                // are one pixel wider than a column so their borders overlap.
                dayTitleLabel[i].setBounds(dayWidth * i, 19, size.width - (dayWidth * i + 1), 22);
            } else {
                dayTitleLabel[i].setBounds(dayWidth * i, 19, dayWidth + 1, 22);
            }
        }
        if (innerPanels == null) {
            return;
        }
        int dayHeight = (size.height - 40) / 6;
        //mark each date
        Calendar tCal = Calendar.getInstance();
        tCal.setFirstDayOfWeek(Calendar.MONDAY);
        tCal.setMinimalDaysInFirstWeek(4);
        int yyyy = calendar.get(Calendar.YEAR), mm = calendar.get(Calendar.MONTH);
        int currd = 1;
        tCal.set(Calendar.YEAR, yyyy);
        tCal.set(Calendar.MONTH, mm);
        tCal.set(Calendar.DAY_OF_MONTH, currd);
        while (tCal.get(Calendar.MONTH) == mm) {
            int dayInMonth = tCal.get(tCal.DAY_OF_MONTH);
            int dayInWeek = tCal.get(tCal.DAY_OF_WEEK) - 2 < 0 ? 6 : tCal.get(tCal.DAY_OF_WEEK) - 2;
            int weekInMonth = tCal.get(tCal.WEEK_OF_MONTH);
            // Stops if the panels were built for a shorter month than the calendar now shows, such
            // as 30 panels against a 31-day month.
            if (dayInMonth - 1 < 0 || dayInMonth - 1 >= innerPanels.size()) {
                break;
            }
            InnerPanel tPan = (InnerPanel) innerPanels.get(dayInMonth - 1);
            // This is where a panel learns its date, so getDate stays null until doLayout has run
            // after initWindow.
            tPan.setDate(tCal.getTime());
            // Insets the panel 5 pixels on each side and starts it just below the day number's
            // baseline at row offset 52.
            tPan.setBounds(dayWidth * dayInWeek + 5, dayHeight * weekInMonth + 55, dayWidth - 10, dayHeight - 17);
            tPan.doLayout();
            tCal.set(Calendar.DAY_OF_MONTH, ++currd);
        }
    }

    /**
     * set panel's date
     *
     * @param model calendar be set
     */
    public void setPanelDate(Calendar model) {
        // Copies the fields into the existing calendar instead of replacing it, so the object
        // given to the constructor keeps tracking the shown month.
        this.calendar.set(Calendar.YEAR, model.get(model.YEAR));
        this.calendar.set(Calendar.MONTH, model.get(model.MONTH));
        this.calendar.set(Calendar.DATE, model.get(model.DATE));
        monthLabel.setDateFormat("MMMMM yyyy");
        monthLabel.setDate(model);
        repaint();
    }

    @Override
    public void setDateWindows(DateWindow[] newDates) {
        super.setDateWindows(newDates);
        // A null or empty array leaves the month unchanged.
        if (newDates == null || newDates.length < 1) {
            return;
        }
        setPanelDate(newDates[0].getCalendarDate());
    }

    /**
     * paint windows in month view
     *
     * @param window ScheduleModel to paint
     */
    @Override
    public void setWindow(ScheduleModel window, boolean fireNow) {
        super.setWindow(window, fireNow);
        // Must come before initWindow, which sizes the panel list from the calendar that this call
        // updates.
        setDateWindows(window.getDateWindows());
        initWindow();
        //add items to the panels for the timeStamp in the WindowModel
        for (int i = 0; i < window.getWindowSize(0); i++) {
            ScheduleItem tItem = window.getItem(0, i);
            // Characters 6 and 7 of the yyyyMMdd start date are the day of month, so an item on
            // day 15 goes to index 14. Only the day is read, so the month and year are not
            // checked.
            int ttInd = Integer.parseInt(tItem.getNormalizedStartDate().substring(6, 8)) - 1;
            ((InnerPanel) innerPanels.get(ttInd)).addItem(tItem);
        }
        // Panels are only positioned and given dates here, after all items are added.
        doLayout();
        repaint();
    }

    /**
     * initialize windows to paint on
     */
    protected void initWindow() {
        // Old panels are taken off the component before the list is replaced, so stale days do not
        // stay on screen.
        if (innerPanels != null) {
            for (int i = 0; i < innerPanels.size(); i++) {
                remove((InnerPanel) innerPanels.get(i));
            }
        }
        innerPanels = new ArrayList();
        Calendar tCal = Calendar.getInstance();
        int yyyy = calendar.get(Calendar.YEAR), mm = calendar.get(Calendar.MONTH);
        int currd = 1;
        tCal.set(Calendar.YEAR, yyyy);
        tCal.set(Calendar.MONTH, mm);
        tCal.set(Calendar.DAY_OF_MONTH, currd);
        while (tCal.get(Calendar.MONTH) == mm) {
            int dayInWeek = tCal.get(tCal.DAY_OF_WEEK) - 2 < 0 ? 6 : tCal.get(tCal.DAY_OF_WEEK) - 2;
            int weekInMonth = tCal.get(tCal.WEEK_OF_MONTH);
            InnerPanel tPan = new InnerPanel(this);
            // This view listens on each panel, so mousePressed can find the pressed day by
            // comparing the event source.
            tPan.addMouseListener(this);
            add(tPan);
            innerPanels.add(tPan);
            tCal.set(Calendar.DAY_OF_MONTH, ++currd);
        }
    }

    public String getNormalizedDate() {
        if (calendar == null) {
            return null;
        }
        return NCaseUI.getNormalizedDate(calendar.getTime());
    }

    public void mousePressed(MouseEvent e) {
        if (innerPanels == null) {
            return;
        }
        Object source = e.getSource();
        for (int i = 0; i < innerPanels.size(); i++) {
            // Compares by identity against the panels in innerPanels.
            if (innerPanels.get(i) == source) {
                dates = new DateWindow[1];
                // Builds a window of length 1 starting at the panel's date, and
                // fireWindowChangeEvent passes it to every listener.
                dates[0] = new DateWindow(NCaseUI.getNormalizedDate(((InnerPanel) source).getDate()),
                        1);
                fireWindowChangeEvent();
            }
        }
    }

    @Override
    public void reloadFonts() {
        // Only the labels are refreshed here; each InnerPanel works out its own font in its
        // doLayout.
        monthLabel.reloadFont();
        for (int i = 0; i < dayTitleLabel.length; i++) {
            dayTitleLabel[i].reloadFont();
        }
    }

    @Override
    public void dispose() {
        // Runs the base clean-up first, while the model and listeners are still set, then drops
        // this view's references and child components.
        super.dispose();
        calendar = null;
        monthLabel = null;
        dayTitleLabel = null;
        innerPanels = null;
        removeAll();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * sub-class of panel to display the items of one date
     */
    private static class InnerPanel extends JPanel {

        private ArrayList values;
        private Date thisDate;
        private Font font;
        private final MonthPlanner owner;

        public InnerPanel(MonthPlanner owner) {
            super();
            this.owner = owner;
            // With no layout manager, doLayout places each item label itself in 20-pixel rows.
            setLayout(null);
            values = new ArrayList();
            font = new Font("Arial", Font.BOLD, 72);
        }

        /**
         * set the date of this panel
         *
         * @param date date of this panel
         */
        public void setDate(Date date) {
            thisDate = date;
        }

        /**
         * get the date of this panel
         *
         * @return date of this panel
         */
        public Date getDate() {
            return thisDate;
        }

        @Override
        public void paint(Graphics g) {
            Dimension size = getSize();
            paintChildren(g);
            if (values != null) {
                g.setColor(SUMMARY_COLOR);
                g.setFont(font);
                FontMetrics fm = this.getFontMetrics(font);
                String nn = "" + values.size();
                // Centres the count horizontally and places the baseline so the ascent sits
                // mid-height.
                g.drawString(nn, (size.width - fm.stringWidth(nn)) / 2, size.height - (size.height - fm.getAscent()) / 2);
            }
        }

        /**
         * Layout things like displays and buttons
         */
        public void doLayout() {
            Dimension size = getSize();
            // Font size follows the panel height: an 80-pixel-high panel gets a 64-point count.
            font = new Font("Arial", Font.BOLD, 4 * size.height / 5);
            int y = 0;
            for (int i = 0; i < values.size(); i++) {
                ((JLabel) values.get(i)).setBounds(0, y, size.width, 20);
                y += 20;
            }
        }

        /**
         * add a label for an item to its panel's date
         *
         * @param item schedule item whose label is added
         */
        public void addItem(ScheduleItem item) {
            // The label text is the item's string stored under this field key.
            String mType = item.getString("[0x0032][0x1060]");
            JLabel mLabel = new JLabel(mType);
            mLabel.setHorizontalAlignment(JLabel.CENTER);
            mLabel.setVerticalAlignment(JLabel.CENTER);
            add(mLabel);
            values.add(mLabel);
        }
    }
}
