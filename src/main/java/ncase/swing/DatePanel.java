/*
 * Provides a bordered date-range chooser: an optional title above a scroll pane that holds one
 * radio button per preset range, plus a "Selected Range" button with start and end text fields.
 * Clicking a preset fills the fields through getActionRange and passes the event on to registered
 * listeners. Pressing Enter in a field sends a "SELECTED RANGE" event instead. getParameter reads
 * back either the chosen preset's upper-case command or the typed "lower-upper" text, and
 * setParameter selects the matching button. The inner panel records every applied range in the
 * outer panel's lastRange, so that a locale change can apply the range again.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import ncase.util.DateUtil;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class DatePanel extends JPanel implements LocaleListener {
    /**
     * English labels in button order. Each label, upper-cased in the system locale, becomes that
     * button's action command, and doLayout and getPreferredSize use the array's length to count
     * lines.
     */
    public static final String[] dateChoices =
    new String[] {"No Date Range",
                  "Today",
                  "Last 2 Days",
                  "Yesterday",
                  "Last 5 Days",
                  "Last 30 Days",
                  "This Month",
                  "Year to Date",
                  "Tomorrow",
                  "Next 2 Days",
                  "Next 5 Days",
                  "Next 30 Days",
                  "Rest of this Month",
                  "Next Year",
                  };
    
    /**
     * Compared without regard to case against button action commands, so that
     * setFutureDatesAllowed can show or hide the forward-looking presets.
     */
    public static final String[] futureOptions =
    new String[] { "Tomorrow",
                   "Next 2 Days",
                   "Next 5 Days",
                   "Next 30 Days",
                   "Rest of this Month",
                   "Next Year",
    };

    
    private DateRangeItem dateRange;
    private JLabel title;
    private JScrollPane sp;
  /**
   * Written by setActionRange each time a range is applied and applied again by updateUILocale.
   * The initial value matches the range the inner panel selects in its constructor.
   */
  private String lastRange="NO DATE RANGE";
    
    public DatePanel() {
      this(false);
    }

    /**
     * A true force hides the title and makes the inner panel size itself for two buttons per line
     * instead of four.
     */
    public DatePanel(boolean force) {
      setBorder(BorderFactory.createLineBorder(Color.black));
      // With no layout manager, doLayout alone positions the title and the scroll pane.
      setLayout(null);

      title = new JLabel(NCaseUI.getTranslation(
        "Study Date Range"));
      title.setVisible(!force);
      add(title);

      dateRange = new DateRangeItem(this, force);
      sp = new JScrollPane(dateRange);
      add(sp);
    }

    public void setFutureDatesAllowed(boolean enable){
      dateRange.setFutureDatesAllowed(enable);
    }

    /**
     * With the title shown, the title takes a 24-pixel strip and the scroll pane fills the rest
     * with small margins; a 300x200 panel puts the scroll pane at (2,24) with size 296x172.
     * Otherwise the title gets zero size and the scroll pane starts at (2,2), 296x194.
     */
    public void doLayout() {
      Dimension size = getSize();

      if (title.isVisible()) {
        title.setBounds(8, 2, size.width-8, 24);
        sp.setBounds(2, 24, size.width-4, size.height - 28);
      }
      else {
        title.setBounds(8, 2, 0, 0);
        sp.setBounds(2, 2, size.width-4, size.height - 6);
      }
      // Lays out the scroll pane at once so that its viewport follows the new bounds.
      sp.doLayout();
    }

    public String getParameter() {
      return dateRange.getParameter();
    }
    /**
     * Use selection determines whether the value is
     * taken from date choice default or text boxes.
     */
    public String getParameter(boolean useSelection) {
      return dateRange.getParameter(useSelection);
    }

    public void setParameter(String param) {
      dateRange.setParameter(param);
    }

    /**
     * Adds room for the title strip and the borders. The inner panel returns a new Dimension, so
     * changing it here does not affect the inner panel.
     */
    public Dimension getPreferredSize() {
      Dimension dim = dateRange.getPreferredSize();
      dim.height += 34;
      dim.width += 8;
      return dim;
    }

    public void AddAcListeners(ActionListener al) {
      dateRange.addActionListener(al);
    }

    /**
     * Passes the flag only to the inner panel; super is not called, so this panel's own enabled
     * state stays the same.
     */
    public void setEnabled(boolean b) {
      dateRange.setEnabled(b);
    }
    public void setFont(Font f) {
      // setFont can run while JPanel is still being constructed, before dateRange is assigned,
      // hence the null check.
      if (dateRange != null) dateRange.setFont(f);
    }
    
    /**
     * Returns {lower, upper} as display-formatted strings, with "" for a missing bound. Actions
     * are matched without regard to case, so both button commands and mixed-case labels work.
     */
    public static String[] getActionRange(String action) {
      String[] range = new String[2];
      range[0] = ""; // lower string
      range[1] = ""; // upper string

      // Both bounds stay empty here. setActionRange never sends "SELECTED RANGE" this way, so "NO
      // DATE RANGE" clears the fields.
      if  ("SELECTED RANGE".equalsIgnoreCase(action)
        || "NO DATE RANGE".equalsIgnoreCase(action)){
        
      }
      else if ("TODAY".equalsIgnoreCase(action)) {
        range[0] = NCaseUI.getPastDate(0);
        range[1] = NCaseUI.getPastDate(0);
      }
      else if ("LAST 2 DAYS".equalsIgnoreCase(action)) {
        // Past offsets count back from today and include today: "Last 2 Days" is offset 1 to 0,
        // "Last 5 Days" 4 to 0, "Last 30 Days" 29 to 0.
        range[0] = NCaseUI.getPastDate(1);
        range[1] = NCaseUI.getPastDate(0);
      }
      else if ("LAST 5 DAYS".equalsIgnoreCase(action)) {
        range[0] = NCaseUI.getPastDate(4);
        range[1] = NCaseUI.getPastDate(0);
      }
      else if ("LAST 30 DAYS".equalsIgnoreCase(action)) {
        range[0] = NCaseUI.getPastDate(29);
        range[1] = NCaseUI.getPastDate(0);
      }
      else if ("YESTERDAY".equalsIgnoreCase(action)) {
        range[0] = NCaseUI.getPastDate(1);
        range[1] = NCaseUI.getPastDate(1);
      }
      else if ("THIS MONTH".equalsIgnoreCase(action)) {
        String date = NCaseUI.getPastDate(0);
        range[1] = date;
        // The first two characters of today's formatted date are replaced by "01", which reads as
        // the first of the month when that format begins with a two-digit day.
        range[0] = "01" + date.substring(2);
      }
      else if ("THIS YEAR".equalsIgnoreCase(action)
               || "YEAR TO DATE".equalsIgnoreCase(action)) {
        range[1] = NCaseUI.getPastDate(0);
        String lastDate = DateUtil.today();
        // The first four characters of DateUtil.today() are taken as the year and joined with
        // "0101" to form a yyyyMMdd string for the start of the year, which is then formatted for
        // display.
        range[0] = NCaseUI.getFormattedDate(lastDate.substring(0,4)+"0101", null);
      }
      else if ("TOMORROW".equalsIgnoreCase(action)) {
        // Future presets start tomorrow and do not include today: "Next 2 Days" is offsets 1 to 2,
        // "Next 5 Days" 1 to 5.
        range[0] = NCaseUI.getFutureDate(1);
        range[1] = NCaseUI.getFutureDate(1);
      }
      else if ("NEXT 2 DAYS".equalsIgnoreCase(action)) {
        range[0] = NCaseUI.getFutureDate(1);
        range[1] = NCaseUI.getFutureDate(2);
      }
      else if ("NEXT 5 DAYS".equalsIgnoreCase(action)) {
        range[0] = NCaseUI.getFutureDate(1);
        range[1] = NCaseUI.getFutureDate(5);
      }
      else if ("NEXT 30 DAYS".equalsIgnoreCase(action)) {
        range[0] = NCaseUI.getFutureDate(1);
        range[1] = NCaseUI.getFutureDate(30);
      }
      else if ("REST OF THIS MONTH".equalsIgnoreCase(action)) {
        String date = NCaseUI.getPastDate(0);
        range[0] = date;
        // The month's maximum day is always 28 or more, so it always has two digits; in a 30-day
        // month the upper bound is "30" followed by the rest of today's formatted date.
        int maxDay = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        range[1] = "" + maxDay + date.substring(2);
      }
      else if ("NEXT YEAR".equalsIgnoreCase(action)) {
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Covers 1 January to 31 December of the calendar year after the current one, each date
        // built as yyyyMMdd and then formatted.
        range[0] = NCaseUI.getFormattedDate("" + year + "0101",null);
        range[1] = NCaseUI.getFormattedDate("" + year + "1231",null);
      }

      else {
        try {
          // Only the first two tokens are used; a missing second token throws, and whatever was
          // set before the throw is kept. A leading dash, as in "-upper", leaves the lower slot empty.
          StringTokenizer tok = new StringTokenizer(action, "-");
          // A null action also ends in the catch, because the tokenizer cannot be built from it,
          // and both bounds stay empty.
          if (!action.startsWith("-")) range[0] = NCaseUI.getFormattedDate(tok.nextToken());
          range[1] = NCaseUI.getFormattedDate(tok.nextToken());
        }
        catch (Exception ignored) {
        }
      }
      return range;
    }
    
    public void updateUILocale() {
        if (title != null) {
            title.setText(NCaseUI.getTranslation("Study Date Range"));
        }
        if (dateRange != null) {
          dateRange.updateUILocale();
        }
    }

    public void setPanelBackground(Color c) {
      dateRange.setBackground(c);
    }
    
    /**
     * Holds the preset buttons, the "Selected Range" button and the two date fields in that child
     * order, which doLayout and calcBiggestColumn depend on. It listens to its own buttons and to
     * key presses in the fields.
     */
    private static class DateRangeItem extends JPanel 
    implements ActionListener, KeyListener {
      /**
       * The single selection group for every button; getParameter(true) reads the selected model's
       * action command.
       */
      private ButtonGroup bg;

      private JRadioButton selectedButton;
      private JTextField lower;
      private JTextField upper;
      private JLabel lowerLabel;
      private JLabel upperLabel;
      private boolean prefersVertical;
        /**
         * Used only to store lastRange on the outer panel.
         */
        private final DatePanel owner;
      public DateRangeItem(DatePanel owner, boolean force) {
        this.owner = owner;
        prefersVertical = force;
        setBorder(BorderFactory.createLineBorder(Color.black));
        setBackground(Color.white);
        setFont(NCaseUI.getFont("Query.font",
                new Font("Arial", Font.PLAIN, 12)));

        bg = new ButtonGroup();
        for (int x=0; x < DatePanel.dateChoices.length; x++) {
          add(getRadioButton(bg, DatePanel.dateChoices[x]));
        }
        
        // set up the user choice radio button...
        selectedButton = getRadioButton(bg, "Selected Range");
        add(selectedButton);
        
        lowerLabel = getLabel("Start Date");
        add(lowerLabel);
        lower = getTextField(10);
        add(lower);

        upperLabel = getLabel("End Date");
        add(upperLabel);
        upper = getTextField(10);
        add(upper);

        // Starts with the fields disabled and empty and the "No Date Range" button selected.
        setSelectedRange("NO DATE RANGE");
      }

      /**
       * Only changes visibility. Hidden buttons keep their layout cells, because doLayout and
       * calcBiggestColumn go over every radio button.
       */
      public void setFutureDatesAllowed(boolean enable){
        for(int x = 0; x < getComponentCount(); x++){
          Component c = getComponent(x);
          if (c instanceof JRadioButton) {
            JRadioButton rb = (JRadioButton) c;
            String actionCommand  = rb.getActionCommand();
            for (int f = 0; f < DatePanel.futureOptions.length; f++) {
              String fo = DatePanel.futureOptions[f];
              if (fo.equalsIgnoreCase(rb.getActionCommand())) {
                rb.setVisible(enable);
              }
            }
          }
        }
      }
      /**
       * The visible text is translated, but the action command is the English text upper-cased, so
       * commands stay the same in every locale and match the constants used by getActionRange and
       * getParameter.
       */
      private JRadioButton getRadioButton(ButtonGroup bgrp, String txt) {
        JRadioButton b = new JRadioButton(NCaseUI.getTranslation(txt));
        b.addActionListener(this);
        b.setOpaque(false);
        b.setFont(getFont());
        b.setActionCommand(txt.toUpperCase(NCaseUI.getSystemLocale()));
        bgrp.add(b);
        return b;
      }

      private JTextField getTextField(int cols) {
        JTextField tf = new JTextField(cols);
        // The field takes the panel's current background when it is created, which is white at
        // construction.
        tf.setBackground(getBackground());
        tf.setFont(getFont());
        tf.addKeyListener(this);
        return tf;
      }

      private JLabel getLabel(String lab) {
        JLabel l = new JLabel(NCaseUI.getTranslation(lab));
        l.setHorizontalAlignment(JLabel.RIGHT);
        l.setFont(getFont());
        return l;
      }

      /**
       * The comparison is exact and case-sensitive. "SELECTED RANGE" enables the fields and keeps
       * their text; any other action disables them and overwrites them with the computed range.
       */
      private void setActionRange(String action) {
        this.owner.lastRange = action;
        if ("SELECTED RANGE".equals(action)) {
          lower.setEnabled(true);
          lowerLabel.setEnabled(true);
          upper.setEnabled(true);
          upperLabel.setEnabled(true);
        }
        else {
          lower.setEnabled(false);
          lowerLabel.setEnabled(false);
          upper.setEnabled(false);
          upperLabel.setEnabled(false);

          String[] range = DatePanel.getActionRange(action);
          lower.setText(range[0]);
          upper.setText(range[1]);
        }
      }

      /**
       * Choosing "Selected Range" only enables the fields; listeners hear about a typed range when
       * Enter is pressed in a field.
       */
      public void actionPerformed(ActionEvent eve) {
        setActionRange(eve.getActionCommand());
        if ("SELECTED RANGE".equals(eve.getActionCommand())) return;
        fireDateChangeEvent(eve);
      }

      /**
       * Listeners receive the original event. An exception from one listener is printed and the
       * rest are still called.
       */
      private void fireDateChangeEvent(ActionEvent eve) {
        if (listeners == null) return;

        for(int x=0; x < listeners.size(); x++) {
          ActionListener al = (ActionListener) listeners.elementAt(x);
          try {
            al.actionPerformed(eve);
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }

      public void keyTyped(KeyEvent e) {
        if (e.getKeyChar() == '\n' || e.getKeyChar() == '\r') {
          // The event's source is this inner panel, not the field in which the key was typed.
          ActionEvent eve 
            = new ActionEvent(this, 
                              ActionEvent.ACTION_PERFORMED, "SELECTED RANGE");
          fireDateChangeEvent(eve);
        }
      }

      public void keyPressed(KeyEvent e) {
      }

      public void keyReleased(KeyEvent e) {
      }

      /**
       * Selecting a button with setSelected does not fire its action listeners, so restoring a
       * parameter notifies nobody.
       */
      private void setSelectedRange(String action) {
        setActionRange(action);
        // if it is selected range, the buttons
        // are not automatic, must be set.
        for (int x=0; x < getComponentCount(); x++) {
          Component c = getComponent(x);
          if (c instanceof JRadioButton) {
            JRadioButton rb = (JRadioButton) c;
            // The match is case-sensitive, so a preset must arrive in upper case to select its
            // button.
            if (action.equals(rb.getActionCommand())) {
              rb.setSelected(true);
              return;
            }
          }
        }
        
        // An unmatched value such as a stored "lower-upper" string has already been parsed into
        // the fields by setActionRange, so only the "Selected Range" button is selected here. A
        // one-character value changes no selection.
        if (action.length() > 1) {
          selectedButton.setSelected(true);
        }
      }

      /**
       * Created on the first addActionListener call; while it is null, fireDateChangeEvent does
       * nothing. The same listener is never added twice.
       */
      private Vector listeners;
      public void addActionListener(ActionListener al) {
        if (listeners == null) {
          listeners = new Vector();
        }
        if (!(listeners.contains(al))) {
          listeners.add(al);
        }
      }

      /**
       * Builds "lower-upper" from the normalized field text; a lower date alone has no dash, an
       * upper date alone is "-upper", and an empty result becomes "-".
       */
      public String getParameter() {
        String param = "";
        if ( lower.getText().trim().length() > 0) {
          param += NCaseUI.getNormalizedDate(lower.getText(),null);
        }

        if (upper.getText().trim().length() > 0) {
          param += "-";

          param += NCaseUI.getNormalizedDate(upper.getText().trim(),null);
        }
        
        // setParameter treats "-" as no range, so an empty result restores to "No Date Range".
        if (param.length() < 1) param = "-";
        
        return param;
      }

      /**
       * If use selection is true, then the parameter is determined by
       * passive default. Otherwise, the date fields are interpreted.
       */
      public String getParameter(boolean useSelection) {
        // "NO DATE RANGE" gives "", and any other preset gives its command, for example "LAST 5
        // DAYS", which getActionRange and setParameter both accept. "Selected Range", or no
        // selection at all, falls through to the field text.
        if (useSelection) {
          ButtonModel bm = bg.getSelection();
          if (bm != null) {
            String param = bm.getActionCommand();
            if ("NO DATE RANGE".equals(param)) return "";
            else if (!"SELECTED RANGE".equals(param)) {
              return param;
            }
          }
        }
        return getParameter();
      }

      public void setParameter(String param) {
        if (param == null || param.trim().length() < 1 
          || "-".equals(param) || "ALL".equals(param)) {
          setSelectedRange("NO DATE RANGE");
        }
        else {
          setSelectedRange(param);
        }
      }

      /**
       * Picks the largest number of buttons per line, from 1 to 4, whose widest line fits the
       * width, and makes every cell as tall as the tallest button.
       */
      public void doLayout() {
        Dimension dim = getSize();
        
        int rows = 1;
        int height = 0;
        for (int x=1; x < 5; x++) {
          Dimension nd = calcBiggestColumn(x);
          
          if (nd.width > dim.width) {
            // Stops at the first count that does not fit, so rows keeps the last count that
            // fitted, or 1.
            break;
          }
          
          rows = x;
          if (nd.height > height) {
            height = nd.height;
          }

        }

        if (rows < 1) rows = 1;

        // inc_y is the cell width and h_inc the number of lines, rounded up. With 2 per line,
        // h_inc = (14+1)/2 = 7 and the line pitch lasth = height/(7+4).
        int inc_y = dim.width / rows;
        int h_inc = (DatePanel.dateChoices.length + (rows-1)) / rows;

        int x=0;
        int lastx = 0;
        int y=0;
        int lasth = dim.height / (h_inc + 4);
        // split rows for many columns...
        if (rows > 3) {
          lasth = dim.height / (h_inc + 2);
          lastx = 16;
          y += (lasth / 2);
        }

          
        x = lastx;
        int count = 0;
        for(int c=0; c < getComponentCount(); c++) {
          Component com = getComponent(c);
          // The "Selected Range" button is placed after the grid, not in it.
          if (com == selectedButton) continue;
          if (com instanceof JRadioButton) {
            com.setBounds(x, y, inc_y, height);
            count++;
            
            // After rows buttons the next line starts back at the indent.
            if (count == rows) {
              y += lasth;
              x = lastx;
              count = 0;
            }
            else x += inc_y;
          }
        }
        // reserve one for user selection...
        
        y += (lasth + 4);
        
        if (rows > 3) {
          // put user choice on the first row...
          Dimension pref = upper.getPreferredSize();
          // Placed from right to left: end field at the right edge, its label, a 10-pixel gap,
          // start field, its label, another gap, then the "Selected Range" button raised 4 pixels
          // to line up with the fields.
          int usx = dim.width - (pref.width + 2);
          upper.setBounds(usx, y , pref.width, pref.height);
  
          // set the label...
          pref = upperLabel.getPreferredSize();
          usx -= (pref.width + 2);
          upperLabel.setBounds(usx, y, pref.width, pref.height);
          usx -= 10;
          
          // calc width and set lower...
          pref = lower.getPreferredSize();
          usx -= (pref.width + 2);
          lower.setBounds(usx, y , pref.width, pref.height);
  
          pref = lowerLabel.getPreferredSize();
          usx -= (pref.width + 2);
          lowerLabel.setBounds(usx, y, pref.width, pref.height);
          usx -= 10;
          
          pref = selectedButton.getPreferredSize();
          usx -= (pref.width + 2);
          selectedButton.setBounds(usx, y-4, pref.width, pref.height);
        }
        else {
          // Single column...
          int usx = (rows-1) * inc_y;
          
          Dimension pref = selectedButton.getPreferredSize();
          selectedButton.setBounds(usx, y, pref.width, pref.height);
          y += lasth;
          
          pref = lower.getPreferredSize();
          usx = dim.width - (pref.width + 2);
          lower.setBounds(usx, y , pref.width, pref.height);
  
          pref = lowerLabel.getPreferredSize();
          usx -= (pref.width + 2);
          lowerLabel.setBounds(usx, y, pref.width, pref.height);
  
          y += lasth;
          pref = upper.getPreferredSize();
          usx = dim.width - (pref.width + 2);
          upper.setBounds(usx, y , pref.width, pref.height);
  
          pref = upperLabel.getPreferredSize();
          usx -= (pref.width + 2);
          upperLabel.setBounds(usx, y, pref.width, pref.height);
        }
      }

      /**
       * Uses 4 buttons per line, or 2 when prefersVertical. Lines = ceil(14/col): 4 lines or 7
       * lines. Height is (tallest button + 2) per line, plus two field heights, plus 24; with
       * 20-pixel buttons, 20-pixel fields and col 2 that gives 22*7 + 40 + 24 = 218.
       */
      public Dimension getPreferredSize() {
        int col = 4;
        if (prefersVertical){
          col = 2;
        }
        Dimension nd = calcBiggestColumn(col);
        int rows = (DatePanel.dateChoices.length + (col - 1)) / col;
        nd.height = (nd.height + 2) * rows;
        Dimension pref = upper.getPreferredSize();
        nd.height = nd.height + (pref.height * 2);
        nd.height += 24;

        return nd;
      }

      /**
       * Goes over the preset buttons in child order, skipping "Selected Range". Each group of col
       * buttons adds up their preferred widths plus 4 each, and the widest group, including a
       * final partial group, gives the width. Height is the tallest button.
       */
      private Dimension calcBiggestColumn(int col) {
        int width = 0;
        int x = 0;
        int rows = 0;
        int height = 0;
        for (int c=0; c < getComponentCount(); c++) {
          Component com = getComponent(c);
          if (com == selectedButton) continue;
          if (com instanceof JRadioButton) {
            Dimension pref = com.getPreferredSize();
            if (pref.height > height) height=pref.height;
            
            x += (pref.width + 4);
            rows++;
            
            if (rows == col) {
              rows = 0;
              if (x > width) width = x;
              x = 0;
            }
          }
        }

        if (x > width) width = x;

        return new Dimension(width, height);
      }

      /**
       * The fields and labels are enabled only when b is true and "Selected Range" is selected.
       * Every radio button, including that one, follows b.
       */
      public void setEnabled(boolean b) {
        lower.setEnabled(b && selectedButton.isSelected());
        upper.setEnabled(b && selectedButton.isSelected());
        lowerLabel.setEnabled(b && selectedButton.isSelected());
        upperLabel.setEnabled(b && selectedButton.isSelected());
        for(int x=0; x < getComponentCount(); x++) {
          Component c = getComponent(x);
          if (c instanceof JRadioButton) {
            c.setEnabled(b);
          }
        }
      }

      /**
       * Sets the font on every child added so far.
       */
      public void setFont(Font f) {
        for (int x=0; x < getComponentCount(); x++) {
          Component comp = getComponent(x);
          comp.setFont(f);
        }
      }
      
      /**
       * Labels are rebuilt from the stable action commands. The fields are then cleared, and
       * lastRange is applied again so a preset refills them in the new locale's format; for
       * "Selected Range" they stay empty.
       */
      public void updateUILocale() {
        lowerLabel.setText(NCaseUI.getTranslation("Start Date"));
        upperLabel.setText(NCaseUI.getTranslation("End Date"));
        for (int x=0; x < getComponentCount(); x++) {
          Component c = getComponent(x);
          if (c instanceof JRadioButton) {
            JRadioButton rb = (JRadioButton) c;
            rb.setText(NCaseUI.getTranslation(getEnglishFor(rb.getActionCommand())));
          }
        }
        //Reset date fields.
        lower.setText("");
        upper.setText("");
        setActionRange(this.owner.lastRange);        

      }
      /**
       * Maps an upper-case command back to its English label by upper-casing each choice with the
       * same locale used in getRadioButton.
       */
      private String getEnglishFor(String key) {
        for(int ind=0; ind < DatePanel.dateChoices.length; ind++) {
          if (DatePanel.dateChoices[ind].toUpperCase(NCaseUI.getSystemLocale()).equals(key)) return DatePanel.dateChoices[ind];
        }
        if ("SELECTED RANGE".equals(key)) {
          return "Selected Range";
        }
      //No translation for unknown key
        return key;
      }
    }

}
