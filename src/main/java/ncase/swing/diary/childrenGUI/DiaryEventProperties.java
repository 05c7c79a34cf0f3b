/*
 * Builds a modal Swing dialog for defining a diary event: its type, up to four comment lines, a
 * display style and colour, and optionally a repeating pattern of one or more weeks that shows
 * event times on each day. The content pane is a scroll pane wrapping an Options panel, and the
 * dialog's property accessors reach that panel through getOptions. Buttons inside Options and
 * WeeklyPattern all report to the dialog's actionPerformed, which closes the dialog on apply or
 * cancel and adds or removes weeks by command string. Callers set values, show the dialog, then
 * read isCancelled and the getters or getProps; getProps and setProps carry comments, type and
 * style in a Hdr under string keys. The nested panels use null layouts and place their children in
 * their own doLayout.
 */
package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Put up a modal dialog for putting events into the diary.
 */
public class DiaryEventProperties extends JDialog implements ActionListener {
  /**
   * Choices for the event-type combo box; setType can select only one of these exact strings, and
   * getEventType returns whichever is chosen.
   */
  private static String[] types = 
   { "Break", 
       "Key Person in", "Key Person out", "Maintenance",
       "Equipment Available", "Equipment not Available",
       "Isotope Available", "Isotope not Available",
       "Staff Available", "Staff not Available",
       "Reserved"
   };
  
  /**
   * Style names in index order; the style number that getProps stores and setProps restores is the
   * position in this array, so 0 is Plain, 1 Crosshatch and 2 Image.
   */
  private static String[] styles = { "Plain", "Crosshatch", "Image" };
  
  /**
   * Starts true and only the apply command clears it, so closing the window and pressing cancel
   * both leave the dialog reported as cancelled.
   */
  private boolean isCancelled = true;
  
  public DiaryEventProperties(Frame parent) {
    // true makes the dialog modal, so setVisible(true) blocks the caller until apply, cancel or
    // close disposes it.
    super(parent,"Properties",true);
    
    // getOptions depends on this exact content pane, a ScrollableOptions whose viewport view is
    // the Options panel; replacing it breaks every property accessor.
    setContentPane(new ScrollableOptions(this,this));
    pack();                         // validates and finds suggested size..
    
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    
    // Centres the packed window on the screen; for a 1920x1080 screen and a 332x400 window the
    // origin is (794, 340).
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension windSize = this.getSize();
    this.setBounds((screen.width-windSize.width)/2,
                   (screen.height-windSize.height)/2,
                   windSize.width, windSize.height);
  }
  
  
  /**
   * Handle the buttons from the dialog
   */
  public void actionPerformed(ActionEvent ev) {
    // Commands come from the apply, cancel, add-week and delete-week buttons inside the nested
    // panels, all wired to this dialog.
    String cmd = ev.getActionCommand();
    
    Options opt = getOptions();
    
    if ("apply".equals(cmd)) {
      isCancelled = false;
      
      setVisible(false);
      dispose();
    } else if ("cancel".equals(cmd)) {
      setVisible(false);
      dispose();
    } else if ("addweek".equals(cmd)) {
      opt.addWeeklyPattern();
      // Resizing the view to its new preferred size lets the scroll pane cover the added week,
      // since Options' preferred height grows with the number of weeks.
      opt.setSize(opt.getPreferredSize()); 
      
    } else if (cmd.startsWith("rmweek")) {
      // The week index follows the six-letter prefix, so "rmweek2" removes weeks[2], the third
      // week; setWeekNum keeps these commands matching array positions after a deletion.
      opt.delWeeklyPattern(Integer.parseInt(cmd.substring(6)));
      opt.setSize(opt.getPreferredSize());    
    }
  }
  
  // ------------- weekly pattern ------------------------------------
  
  /**
   * Add another event definition to the internal panels.
   * A day of week of 99 means every day.
   */
  public void addEventInstance(int dayOfWeek,int from, int to) {
    
    
    // Callers pass 1 for Sunday through 7 for Saturday, and this shifts it to the 0-based index of
    // WeekTable's day strips; any other value except 99 is traced and turned into 99, so the event
    // lands on all seven days instead of failing.
    if (dayOfWeek != 99) {
      if (dayOfWeek>=1 && dayOfWeek<=7) {
        dayOfWeek --;
      } else {
        NCaseUI.trace("DiaryEventProperties","addEventInstance found bad day of week="+dayOfWeek, 3);
        dayOfWeek = 99;
      }
    }
    // Events are always added to the first weekly pattern.
    getOptions().addEvent(dayOfWeek, from,to);
  }
  
  public void setRepeating(boolean b) {
    getOptions().setRepeating(b);
    // Showing or hiding the week pattern changes Options' preferred height, so pack resizes the
    // dialog to match.
    pack();
  }
  
  public boolean getRepeating() {
    return getOptions().getRepeating();
  }
  
  /**
   * Set the standard event name, eg Maintenance.
   */
  public void setType(String type) {
    getOptions().setType(type);
  }
  
  public String getEventType() {
    return getOptions().getType();
  }
  
  /**
   * Set the event text (non-standard comments).
   */
  public void setComment(String name) {
    getOptions().setComment(name);
  }
  
  public void setMultiWeek(boolean b) {
    getOptions().setMultiWeek(b);
  }
  
  private Options getOptions() {
    // Unwraps content pane, viewport and view in turn; the casts fail with a ClassCastException if
    // the content pane is replaced.
    return (Options)((ScrollableOptions)getContentPane()).getViewport().getView();
  }
  
  /**
   * Use this that after setVisible(true) has returned
   * to determine if the dialog was cancelled or not..
   */
  public boolean isCancelled() {
    return isCancelled;
  }
  
  // ------------- event styles --------------------------------------
  
  public Color getColor() {
    return getOptions().getColor();
  }
  public void setColor(Color c) {
    getOptions().setColor(c);
  }
  
  // ------------- event comments ------------------------------------
  
  public String getComments() {
    return getOptions().getComments();
  }
  
  public int getStyle() {
    return getOptions().getStyle();
  }
  public void setStyle(int style) {
    getOptions().setStyle(style);
  }
  
  // ------------- getProps and setProps ----------------
  
  
  /**
   * Store the current properties, especially style, in a Hdr.
   */
  public Hdr getProps() {
    Hdr props = new Hdr();
    props.put("Event Comments", getComments());
    props.put("Event Type", getEventType() );
    
    Color color = getColor();
    // A null colour is saved as white so that getRGB below has a value to read.
    if (color == null) {
      color = Color.white;
    }
    // Alpha is masked off and the hex has no zero padding: style 1 with pure red gives
    // "Style=1,Color=0xff0000", and pure blue gives "Color=0xff", which setProps still parses back
    // to blue.
    props.put("Event Style", "Style="+getStyle()+",Color=0x"+Integer.toHexString(color.getRGB()&0xffffff));
    
    return props;
    
  }
  
  /**
   * Restore the properties saved in a Hdr.
   *
   */
  public void setProps(Hdr props) {
    // setType also writes the type into the first comment line, so setComment must come after it
    // for the saved comment to win.
    setType( props.getString("Event Type", "") );
    setComment( props.getString("Event Comments","") );
    String st = props.getString("Event Style","");
    if (st.startsWith("Style=")) {
      try {
        // The style sits between "Style=" (6 characters) and the first comma, and the colour hex
        // starts 9 characters after the comma, past ",Color=0x"; "Style=2,Color=0xffffff" gives
        // style 2 and white.
        int comma = st.indexOf(",");
        setStyle(Integer.parseInt( st.substring(6,comma)));
        setColor( new Color(Integer.parseInt(st.substring(comma+9),16)));
      } catch (Exception e) {
        // A missing comma, non-numeric text or a style index outside the combo box throws above;
        // whatever was set before the failing step stays, so a valid style with a bad colour keeps
        // the new style and the old colour.
        System.out.println("DiaryEventprops bad style="+st+" Exception:"+e);
        // ignore it then!!!
      }
    }
    
    repaint();
  }
  
  // -------------------------------------------------------------------
  
  public void dispose() {
    super.dispose();
  }

  
  // -------------------------------------------------------------------
  
  private static class ScrollableOptions extends JScrollPane {
    private final DiaryEventProperties owner;
    
    public ScrollableOptions(DiaryEventProperties owner, ActionListener actionHandler) {
      // The Options panel becomes the viewport view; the same dialog is passed both as owner and
      // as the button listener.
      super(new Options(owner,actionHandler));
      this.owner = owner;
      
      // No horizontal scroll bar: Options is fixed at 300 pixels wide and the dialog's width comes
      // from pack.
      setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
    }

    public Dimension getPreferredSize() {
      Dimension opt = getViewport().getView().getPreferredSize();
      // Adds 32 pixels in each direction to the Options panel's preferred size, which pack uses to
      // size the dialog.
      return new Dimension(opt.width+32, opt.height+32);
    }
  }
  
  // ------------------------------------------------------------------
  
  private static class Options extends JPanel {
    
    private JLabel typeLabel;
    private JLabel commentLabel;
    private JLabel styleLabel;
    private JLabel colorLabel;
    
    private JComboBox typeValue;
    private JComboBox styleValue;
    private ColorWidget colorValue;
    
    private JTextField comment1;
    private JTextField comment2;
    private JTextField comment3;
    private JTextField comment4;
    
    /**
     * Weekly patterns in display order, index i being week i+1; the array is replaced by a new one
     * on each add or delete.
     */
    private WeeklyPattern weeks[];
    
    private JButton cancel;
    private JButton apply;
    
    /**
     * The dialog; every button built here or in a WeeklyPattern reports to it.
     */
    ActionListener theListener;
    
    private final DiaryEventProperties owner;
    
    public Options(DiaryEventProperties owner,ActionListener theListener) {
      this.owner = owner;
      this.theListener = theListener;
      
      setOpaque(true);
      setBackground(new Color(190,198,255));
      
      // With a null layout, doLayout below positions every child by hand.
      setLayout(null);
      
      typeLabel = new JLabel(NCaseUI.getTranslation("Type of Event"));
      this.add(typeLabel);
      
      typeValue = new JComboBox(types);
      add(typeValue);
      
      commentLabel = new JLabel(NCaseUI.getTranslation("Comments"));
      add(commentLabel);
      
      // The first comment line starts with a default text, which setType and setComment overwrite.
      comment1 = new JTextField(NCaseUI.getTranslation("Repeating Event"));
      add(comment1);
      
      comment2 = new JTextField();
      add(comment2);
      
      comment3 = new JTextField();
      add(comment3);
      
      comment4 = new JTextField();
      add(comment4);
      
      styleLabel = new JLabel(NCaseUI.getTranslation("Style"));
      this.add(styleLabel);
      
      styleValue = new JComboBox(styles);
      styleValue.setSelectedIndex(0);     // default to plain
      add(styleValue);
      
      colorLabel = new JLabel(NCaseUI.getTranslation("Colour"));
      add(colorLabel);
      
      colorValue = new ColorWidget(owner);
      add(colorValue);
      
      // The first week always exists and stays hidden until setRepeating(true); its visibility is
      // what getRepeating reports.
      weeks = new WeeklyPattern[1];
      weeks[0] = new WeeklyPattern(owner,0,theListener);
      weeks[0].setVisible(false);
      add(weeks[0]);
      
      cancel = new JButton(NCaseUI.getTranslation("Cancel"));
      cancel.setActionCommand("cancel");
      cancel.addActionListener(theListener);
      add(cancel);
      
      apply = new JButton(NCaseUI.getTranslation("Apply"));
      apply.setActionCommand("apply");
      apply.addActionListener(theListener);
      add(apply);
    }
    
    public void addEvent(int dayOfWeek,int from, int to) {
      addEvent(dayOfWeek,from,to,0);
    }
    public void addEvent(int dayOfWeek,int from, int to,int weekNum) {
      
      // An out-of-range weekNum or day index throws inside this try and is traced rather than
      // passed to the caller.
      try {
        weeks[weekNum].addEvent(dayOfWeek,from,to);
      } catch (Exception e) {
        NCaseUI.trace("DiaryEventProperties","addEvent bad week="+weekNum+" <"+e+">", 3);
      }
    }
    
    public void setRepeating(boolean b) {
      weeks[0].setVisible(b);
    }
    
    public boolean getRepeating() {
      return weeks[0].isVisible();
    }
    
    public void setMultiWeek(boolean b) {
      // Only the first week's add button is toggled; false hides it so no further week can be
      // added from it.
      weeks[0].hideAddWeek(!b);
    }
    
    /**
     * A string not in the types list leaves the uneditable combo box selection unchanged; the
     * combo box is then disabled so the user cannot change the type, and the type text is copied
     * into the first comment line.
     */
    public void setType(String s) {
      typeValue.setSelectedItem(s);
      comment1.setText(s);
      typeValue.setEnabled(false);
    }
    public String getType() {
      return (String)typeValue.getSelectedItem();
    }
    
    public void setComment(String s) { comment1.setText(s); }
    
    public Color getColor() { return colorValue.getBackground(); }
    public void setColor(Color c) { colorValue.setBackground(c); }
    
    /**
     * Joins the first line with whichever of lines two to four are not blank, newline-separated,
     * building the tail from the last line backwards; first "A", second "", third "B", fourth "C"
     * gives "A\nB\nC". The first line is always included, even when empty.
     */
    public String getComments() {
      String tmp = comment1.getText();
      
      String rest = null;
      String tmp2 = comment4.getText();
      if (tmp2.trim().length() > 0) { rest = tmp2; }
      
      tmp2 = comment3.getText();
      if (tmp2.trim().length() > 0) {
        if (rest != null) {
          rest = tmp2 + "\n" + rest;
        } else {
          rest = tmp2;
        }
      }
      tmp2 = comment2.getText();
      if (tmp2.trim().length() > 0) {
        if (rest != null) {
          rest = tmp2+"\n"+rest;
        } else {
          rest = tmp2;
        }
      }
      if (rest != null) {
        tmp = tmp+"\n"+rest;            // multi line comment
      }
      return tmp;
    }
    
    public int getStyle() { return styleValue.getSelectedIndex(); }
    
    public void setStyle(int type) { styleValue.setSelectedIndex(type); }
    
    
    /**
     * Width is fixed at 300; height is seven text-field lines plus, when the weeks show, each
     * week's height and 4 pixels per week plus 32. With 20-pixel lines and one 160-pixel week that
     * is 140+160+36 = 336, or 172 with weeks hidden, before the button row and 8 pixels are added.
     */
    public Dimension getPreferredSize() {
      Dimension lineHeight = comment1.getPreferredSize();
      Dimension ret;
      if (weeks[0].isVisible()) {
        ret = new Dimension(300,
                            (lineHeight.height*7) + 
                            (weeks[0].getPreferredSize().height * weeks.length) +
                            (4*(weeks.length+4+4)));
      } else {
        ret = new Dimension(300,(lineHeight.height*7) + 32);
      }
      lineHeight = cancel.getPreferredSize();
      ret.height += lineHeight.height+4+4;
      return ret;
    }
        
    public void doLayout() {
      final int border = 4;
      Dimension bounds = this.getSize();
      Dimension s;
      int y = border;
      
      // labels are right-aligned against the value column,
      // which starts after the wider of the first two labels
      
      int x = border*2;
      s = typeLabel.getPreferredSize();
      Dimension s2 = commentLabel.getPreferredSize();
      // With a 60-pixel comment label and an 80-pixel type label, x becomes 8+80 = 88, so both
      // labels end at 88 and the values start at 92.
      x += s2.width;
      if (s.width > s2.width) {
        x = border*2 + s.width;
      }
      
      typeLabel.setBounds(x-s.width, y+2, s.width, s.height);
      s = typeValue.getPreferredSize();
      typeValue.setBounds(x+border, y, s.width, s.height);
      y += border+s.height;
      
      commentLabel.setBounds(x-s2.width, y+2, s2.width, s2.height);
      s = comment1.getPreferredSize();
      // Comment fields stretch from x+4 to 4 pixels short of the right edge.
      comment1.setBounds(x+border,y,
                         bounds.width-(border*2)-x,s.height);
      y += border+s.height;
      comment2.setBounds(x+border,y,
                         bounds.width-(border*2)-x,s.height);
      y += border+s.height;
      comment3.setBounds(x+border,y,
                         bounds.width-(border*2)-x,s.height);
      y += border+s.height;
      comment4.setBounds(x+border,y,
                         bounds.width-(border*2)-x,s.height);
      y += border+s.height;
      
      s = styleLabel.getPreferredSize();
      styleLabel.setBounds(x-s.width, y+2, s.width, s.height);
      Dimension styleSize = styleValue.getPreferredSize();
      styleValue.setBounds(x+border, y, styleSize.width, styleSize.height);
      y += border+styleSize.height;
      
      // the colour widget takes the same size as the style chooser
      s = colorLabel.getPreferredSize();
      colorLabel.setBounds(x-s.width, y+2, s.width, s.height);
      colorValue.setBounds(x+border,y,styleSize.width,styleSize.height);
      y += border+styleSize.height;
      
      if (weeks[0].isVisible()) {
        s = weeks[0].getPreferredSize();
        for (int i=0;i<weeks.length;i++) {
          // Every week uses the first week's preferred height and the full width minus the
          // borders.
          weeks[i].setBounds(border,y,bounds.width-(border*2),s.height);
          y += s.height+border;
        }
      }
      
      y += border;
      s = cancel.getPreferredSize();
      s2 = apply.getPreferredSize();
      
      // Splits the leftover width into three equal gaps, before, between and after the buttons;
      // with width 300 and buttons of 80 and 70 the gap is 50, so cancel starts at 50 and apply at
      // 180.
      x = (bounds.width-(s.width+s2.width))/3;
      
      cancel.setBounds(x,y,s.width,s.height);
      apply.setBounds(x*2+s.width, y, s2.width, s2.height);
    }
    
    /**
     * Add another weekly pattern, making stuff inivisible if necessary.
     */
    public void addWeeklyPattern() {
      WeeklyPattern[] tmp = new WeeklyPattern[weeks.length+1];
      System.arraycopy(weeks,0,tmp,0,weeks.length);
      // The new pattern gets the old length as its index, so its title and any delete command
      // match its position.
      WeeklyPattern wp = new WeeklyPattern(owner,weeks.length, theListener);
      tmp[weeks.length] = wp;
      
      weeks = tmp;
      add(wp);
      
      // Only the newest week keeps its add button, leaving one add button at the bottom of the
      // list.
      for (int i=0;i<weeks.length-1;i++) {
        weeks[i].hideAddWeek(true);
      }
      
      doLayout();
      repaint();
    }
    
    /**
     * Remove the specified pattern node.
     */
    public void delWeeklyPattern(int nodeNum) {
      try {
        // An index outside the array throws here before any state changes, and the catch below
        // drops it silently.
        remove(weeks[nodeNum]);
        WeeklyPattern tmp[] = new WeeklyPattern[weeks.length - 1];
        // Copies the weeks before and after nodeNum into the shorter array; deleting index 1 of
        // three keeps weeks 0 and 2, and the old week 2 becomes index 1.
        if (nodeNum>0) System.arraycopy(weeks,0,tmp,0,nodeNum);
        if (nodeNum < weeks.length-1) {
          System.arraycopy(weeks,nodeNum+1,tmp,nodeNum,weeks.length-(nodeNum+1));
        }
        weeks = tmp;
        
        // Weeks after the removed one shift down, so their titles and delete commands are
        // renumbered to their new indices.
        for (int i=nodeNum;i<weeks.length;i++) {
          weeks[i].setWeekNum(i);
        }
        // The new last week shows its add button again. Every week is built with an add button,
        // hidden at first when num is 3 or more.
        weeks[weeks.length-1].hideAddWeek(false);
        
        doLayout();
        repaint();
      } catch (Exception e) {
      }
    }
  }
  
  /**
   * A visual representation of a weekly cycle,
   *
   */
  private static class WeeklyPattern extends JPanel {
    private JButton addWeek;
    private JButton rmWeek;
    private JLabel title;               // which week # is this?
    private WeekTable table;
    
    private final DiaryEventProperties owner;
    
    public WeeklyPattern(DiaryEventProperties owner,int num,ActionListener listener) {
      this.owner = owner;
      
      addWeek = null;
      rmWeek = null;
      
      setOpaque(true);
      setBackground(Color.white);
      setLayout(null);
      
      // num is the 0-based index, so titles and button labels show num+1 and num+2.
      title = new JLabel("Week "+(num+1));
      add(title);
      
      // Only weeks after the first get a delete button; its command carries the index that
      // actionPerformed parses.
      if (num>0) {
        rmWeek = new JButton("Delete Week "+(num+1));
        rmWeek.setActionCommand("rmweek"+num);  // delete the nth week!
        rmWeek.addActionListener(listener);
        add(rmWeek);
      }
      
      table = new WeekTable(owner);
      add(table);
      
      addWeek = new JButton("Add Week "+(num+2));
      addWeek.setActionCommand("addweek");
      addWeek.addActionListener(listener);
      addWeek.setVisible(num<3);
      add(addWeek);
    }
    
    public void addEvent(int dayOfWeek,int from, int to) {
      table.addEvent(dayOfWeek,from,to);
    }
    
    public void setWeekNum(int i) {
      title.setText("Week "+(i+1));
      if (rmWeek != null) {
        rmWeek.setText("Delete Week "+(i+1));
        // The command must track the array index, since actionPerformed parses it to choose which
        // week to delete.
        rmWeek.setActionCommand("rmweek"+i);
      }
      if (addWeek != null) {
        addWeek.setText("Add Week "+(i+2));
      }
    }
    
    public void hideAddWeek(boolean b) {
      // Every week is built with an add button.
      addWeek.setVisible(!b);
    }
    
    public Dimension getPreferredSize() {
      // Fixed at 300 by 160 pixels; Options uses the first week's value for every week.
      return new Dimension(300,16*10);
    }
    
    public void doLayout() {
      final int border = 4;
      Dimension bounds = this.getSize();
      Dimension s;
      int y = border;
      int x = border;
      s = title.getPreferredSize();
      title.setBounds(x,y, s.width,s.height);
      y += s.height + border;
      
      if (rmWeek != null) {
        s = rmWeek.getPreferredSize();
        // The delete button sits top right, and the table starts below the taller of the title and
        // this button plus 8 pixels.
        rmWeek.setBounds(bounds.width-(x+s.width),border,
                         s.width,s.height);
        if (s.height+8 > y) {
          y = s.height+8;
        }
      }
      
      int y2 = border;
      if (addWeek != null) {
        s = addWeek.getPreferredSize();
        
        // The add button is pinned to the bottom-right corner, and its height is reserved below
        // the table whether or not it is visible.
        addWeek.setBounds(bounds.width-(x+s.width),
                          bounds.height-(y2+s.height),s.width,s.height);
        y2 += s.height+border;
      }
      // The table fills whatever lies between the header row and the add-button strip.
      table.setBounds(x,y,bounds.width-(border*2),bounds.height-(y+y2));
    }
  }
  
  // ------------------------------------------------------
  
  /**
   * A widget to display and choose a color.
   *
   */
  private static class ColorWidget extends JPanel implements ActionListener {
    private JButton choose;
    private Color theColor;
    
    private final DiaryEventProperties owner;
    
    public ColorWidget(DiaryEventProperties owner) {
      this.owner = owner;
      setOpaque(true);
      // Each widget starts green; the colour is kept as the panel background, which getColor reads
      // back.
      theColor = Color.green;
      setBackground(theColor);
      setLayout(null);
      
      choose = new JButton("...");
      choose.addActionListener(this);
      add(choose);
    }
    
    /**
     * Fire up a standard JColorChooser.
     */
    public void actionPerformed(ActionEvent ev) {
      // showDialog returns null on cancel, and the previous colour is then kept.
      Color chosen = JColorChooser.showDialog(NCaseUI.getParentFrame(this),
                                          "Event Background",
                                          theColor);
      if (chosen != null) {
        theColor = chosen;
      }
      setBackground(theColor);
      repaint();
    }
    
    public void doLayout() {
      Dimension bounds = this.getSize();
      Dimension s = choose.getPreferredSize();
      // The "..." button fills the full height at the right edge, and the rest of the panel shows
      // the colour.
      choose.setBounds(bounds.width-s.width,0,
                       s.width,bounds.height);
    }
  }
  
  // ---------------------------------------------------------
  
  /**
   * The display of multiple days.
   *
   */
  private static class WeekTable extends JPanel {
    private String[] days;
    private DayStrip strips[];
    
    private final DiaryEventProperties owner;
    
    public WeekTable(DiaryEventProperties owner) {
      this.owner = owner;
      
      // One strip per day starting Sunday, so the 0-based day index from addEventInstance selects
      // the strip.
      days = new String[] { "S","M","T","W","T","F","S" };
      setOpaque(true);
      setBackground(Color.white);
      setLayout(null);
      setBorder(BorderFactory.createLineBorder(Color.black));
      strips = new DayStrip[days.length];
      for (int i=0;i<days.length;i++) {
        strips[i] = new DayStrip(owner, days[i],20);
        add(strips[i]);
      }
    }
    
    public void addEvent(int dayOfWeek,int from, int to) {
      // 99 puts the event on every day; any other value must be 0 to 6 or the array access throws.
      if (dayOfWeek == 99) {
        for (int i=0;i<strips.length;i++) {
          strips[i].addEvent(from,to);
        }
      } else {
        strips[dayOfWeek].addEvent(from,to);
      }
    }
    
    public void doLayout() {
      int n = getComponentCount();
      if (n<1) return;
      Dimension bounds = getSize();
      // Spreads the height inside the one-pixel border evenly and gives the last strip the
      // remainder; at height 120, six strips get 16 pixels each and the seventh gets 22.
      int h = (bounds.height-2)/n;
      int y = 1;
      Component comp;
      for (int i=0;i<n;i++) {
        comp = getComponent(i);
        if (i == n-1) {
          h = bounds.height-(y+1);
        }
        comp.setBounds(1,y,bounds.width-2,h);
        y += h;
      }
    }
  }
  
  // ---------------------------------------------------------
  
  /**
   * A strip representing the day's activities.
   *
   */
  private static class DayStrip extends JPanel {
    private int firstColumnWidth;
    private JLabel dayLabel;
    
    private final DiaryEventProperties owner;
    
    public DayStrip(DiaryEventProperties owner,  String day, int firstColmnWidth) {
      this.owner = owner;
      this.firstColumnWidth = firstColmnWidth;
      setOpaque(true);
      setLayout(null);
      setBorder(BorderFactory.createLineBorder(Color.black));
      dayLabel = new JLabel(day);
      add(dayLabel);
    }
    
    public void addEvent(int from, int to) {
      // dayminutes
      final double DAYMINUTES=24.0*60.0;
      
      // from and to are divided by 1440 and stored as the EventTime's x and len; 540 minutes gives
      // 0.375.
      EventTime et = new EventTime(owner, ((double)from)/DAYMINUTES,
                                   ((double)to)/DAYMINUTES);
      add(et);
      // Layout runs at once so the new block gets bounds without waiting for the next validation.
      doLayout();
      repaint();
    }
    
    public void paint(Graphics gr) {
      super.paint(gr);
      Dimension bounds = getSize();
      gr.setColor(Color.black);
      // Draws the line that separates the day-letter column from the event area.
      gr.drawLine(firstColumnWidth,0,firstColumnWidth,bounds.height-1);
    }
    
    public void doLayout() {
      Dimension bounds = this.getSize();
      dayLabel.setBounds(4,1,firstColumnWidth-5,bounds.height-2);
      EventTime et;
      for (int i=0, n = getComponentCount();i<n;i++) {
        Component comp = getComponent(i);
        if (comp instanceof EventTime) {
          et = (EventTime)comp;
          // Positions scale to the area right of the first column; with a 220-pixel strip and a
          // 20-pixel column, x of 0.375 puts the block's left edge at 20+75 = 95, and its width is
          // len times 200.
          et.setBounds(firstColumnWidth+(int)((bounds.width-firstColumnWidth)*et.x),0,
                       (int)((bounds.width-firstColumnWidth)*et.len),bounds.height);
        }
      }
    }
  }
  
  // --------------------------------------------------------
  
  /**
   * An event duration to display in a DayStrip.
   * x is the position relative to the DayStrip,
   * len is the length relative to the DayStrip (0.. to 1.0)
   *
   */
  private static class EventTime extends JPanel {
    /**
     * Fractions of the day strip's event area, read directly by DayStrip.doLayout.
     */
    public double x;
    public double len;
    
    private final DiaryEventProperties owner;
    
    public EventTime(DiaryEventProperties owner, double x, double len) {
      this.owner = owner;
      this.x = x;
      this.len = len;
      setOpaque(true);
      setLayout(null);
      // Event blocks are drawn as plain red panels.
      setBackground(Color.red);
    }
  }
}
