/*
 * A modal Swing dialog for editing one diary event or a repeating series: its type, up to four
 * comment lines, a drawing style, a colour and, for repeating events, one or more weekly patterns
 * that draw each event time as a bar on a weekday row. The constructor wraps an Options panel in a
 * ScrollableOptions pane, and every public setter and getter reaches that panel through
 * getOptions. Buttons inside the panel send action commands back to the dialog's actionPerformed,
 * which closes the dialog or adds and removes week panels. isCancelled stays true unless Apply is
 * pressed. getProps and setProps turn the settings into Hdr tag/value pairs and back.
 */
package ncase.swing.schedule;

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
 * This dialog allows the user to customize a specific event
 * instance or an entire repeating series of events. This
 * <code>DiaryEventProperties</code> object stores the
 * information of how the properties were setup.
 */
public class DiaryEventProperties extends JDialog implements ActionListener
{

    // --------------------------------
    // PRIVATE DATA: Constants
    // --------------------------------
    private static String[] types  = { "Break",
        "Key Person in",           // Key personnel present
        "Key Person out",          // Key personnel absent
        "Maintenance",
        "Equipment Available",
        "Equipment not Available",
        "Isotope Available",
        "Isotope not Available",
        "Staff Available",
        "Staff not Available",
        "Reserved",
    };
    /**
     * The style number passed through getStyle, setStyle and the "Event Style" property is the
     * position in this array, so 0 is Plain, 1 Crosshatch and 2 Image; reordering it changes the
     * meaning of stored values.
     */
    private static String[] styles = { "Plain",
        "Crosshatch",
        "Image",
    };


    // --------------------------------
    // PRIVATE DATA: State
    // --------------------------------
    private boolean isCancelled = true;


    // --------------------------------
    // PUBLIC METHOD: Constructor
    // --------------------------------
    public DiaryEventProperties(Frame f)
    {
        // Modal, so showing the dialog blocks the caller until Apply, Cancel or the window close
        // disposes it.
        super (f, "Properties", true);

        // The dialog is both owner and listener, so every button below reports to actionPerformed
        // here; getOptions depends on this pane staying the content pane with Options as its
        // viewport view.
        JScrollPane s = new ScrollableOptions (this, this);
        setContentPane (s);

        // pack sizes the window from ScrollableOptions.getPreferredSize, which is the Options
        // preferred size plus 32 pixels each way.
        pack();
        // Closing through the window frame disposes without touching isCancelled, so it reads the
        // same as Cancel.
        setDefaultCloseOperation (DISPOSE_ON_CLOSE);

        // Centres the packed window on the screen, e.g. a 1280x1024 screen and a 340x300 dialog
        // give x = 470, y = 362.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension    me = getSize();
        setBounds ((screen.width - me.width) / 2, (screen.height - me.height) / 2, me.width, me.height);
    }


    // --------------------------------
    // LISTENER: Handle action events
    // --------------------------------
    public void actionPerformed (ActionEvent e)
    {
        // Commands come from the Apply, Cancel, Add Week and Delete Week buttons; Delete Week
        // carries its week index after the prefix.
        String c = e.getActionCommand();
        Options o = getOptions();
        if ("apply".equals(c))
        {
            // Only Apply clears the flag, so a caller reading isCancelled after the dialog closes
            // can tell Apply from every other way of closing it.
            isCancelled = false;
            setVisible (false);
            dispose();
        }
        else if ("cancel".equals(c))
        {
            setVisible (false);
            dispose();
        }
        else if ("addweek".equals(c))
        {
            o.addWeeklyPattern();
            // Resizing the view to its new preferred height lets the scroll pane's range follow
            // the added week.
            o.setSize (o.getPreferredSize());
        }
        else if (c.startsWith("rmweek"))
        {
            // the week index follows the "rmweek" prefix
            o.delWeeklyPattern (Integer.parseInt (c.substring (6)));
            // "rmweek2" gives substring "2" and removes weeks[2]; the panel is then shrunk back to
            // its preferred size.
            o.setSize (o.getPreferredSize());
        }
    }


    // --------------------------------
    // PUBLIC:  Set event definition
    // --------------------------------
    /** Add an event instance to this <code>DiaryEventProperties</code>.
    *
    *   @param  day  Day of week {1=Sun..7=Sat}, or 99 for every day;
    *                any other value is treated as 99.
    */
    public void addEventInstance (int day, int start, int len)
    {
        // Converts the caller's 1-based day to the 0-based strip index, e.g. 1 (Sunday) becomes 0
        // and 7 (Saturday) becomes 6, while 99 passes through unchanged as "every day".
        if (day != 99)
        {
            if ((day >= 1) && (day <= 7))
            {
                day--;
            }
            else
            {
                // An out-of-range day such as 0 or 8 is traced and then spread over all seven days
                // rather than rejected.
                NCaseUI.trace("DiaryEventProperties","addEventInstance found bad day of week="+day,3);
                day = 99;
            }
        }
        // Events added this way always go into the first week; Options.addEvent with an explicit
        // week is not reached from here.
        getOptions().addEvent (day, start, len);
    }
    /**
     * Showing or hiding the first week panel changes the Options preferred height, so the window
     * is packed again to fit.
     */
    public void setRepeating (boolean b)
    {
        getOptions().setRepeating (b);
        pack();
    }
    /**
     * Repeating is not stored separately; it is whether the first week panel is currently visible.
     */
    public boolean getRepeating()
    {
        return getOptions().getRepeating();
    }
    /**
     * Besides selecting the type, this copies it into the first comment line and disables the type
     * box.
     */
    public void setType (String type)
    {
        getOptions().setType (type);
    }
    public String getEventType()
    {
        return getOptions().getType();
    }
    public void setComment (String s)
    {
        getOptions().setComment (s);
    }
    /**
     * With false the first week's Add Week button is hidden, so no further weeks can be added
     * through the buttons.
     */
    public void setMultiWeek (boolean b)
    {
        getOptions().setMultiWeek (b);
    }
    // -----------------------------------------------------------
    private Options getOptions()
    {
        // Unwraps the content pane set in the constructor; the casts assume it has not been
        // replaced.
        ScrollableOptions opts = (ScrollableOptions) getContentPane();
        return (Options) opts.getViewport().getView();
    }


    // --------------------------------
    // PUBLIC: Get event definition
    // --------------------------------
    /** Answer whether user hit abort == <code>true</code>. */
    public boolean isCancelled()
    {
        return isCancelled;
    }
    /** Return background colour of <code>ColorWidget</code>. */
    public Color getColor()
    {
        // The colour is whatever background the colour widget currently has.
        return getOptions().getColor();
    }
    /** Set background colour of <code>ColorWidget</code>. */
    public void setColor (Color c)
    {
        getOptions().setColor(c);
    }

    /** Return the properties comments. */
    public String getComments()
    {
        return getOptions().getComments();
    }
    public int getStyle()
    {
        return getOptions().getStyle();
    }
    public void setStyle (int style)
    {
        getOptions().setStyle (style);
    }
    /** Return properties parsed into "tag","value" pairs. */
    public Hdr getProps()
    {
        // Builds three entries, "Event Comments", "Event Type" and "Event Style", which setProps
        // reads back under the same tags.
        Hdr retProps = new Hdr();

        String comments = getComments();
        retProps.put ("Event Comments", comments);

        String eType = getEventType();
        retProps.put ("Event Type", eType);

        Color customStyle = getColor();
        if (customStyle == null) customStyle = Color.white;
        // Only the low 24 bits of the RGB value are kept and toHexString adds no leading zeros, so
        // style 1 with pure green (0,255,0) becomes "Style=1,Color=0xff00".
        retProps.put ("Event Style", "Style="+getStyle()+",Color=0x"+Integer.toHexString ((customStyle.getRGB()) & 0xFFFFFF));
        return retProps;
    }

    /**
     * Reconstructs the properties from a header.
     */
    
    public void setProps(Hdr props){
        // Type is applied before the comment so that the stored comment, not the type copied by
        // setType, ends up in the first comment line.
        setType(props.getString("Event Type",""));

        setComment(props.getString("Event Comments",""));

        // A missing or malformed style entry leaves the current style and colour as they are.
        String style=props.getString("Event Style","");
        if (style.startsWith("Style=")){
            try {
                // With "Style=1,Color=0xff00" the comma is at index 7, so the style number is the
                // text from index 6 up to 7, "1".
                int p2=style.indexOf(",");
                setStyle(Integer.parseInt(style.substring("Style=".length(),p2)));
                // The colour text starts 9 characters after the comma, the length of ",Color=0x",
                // giving "ff00", parsed as hex into 65280 and an opaque colour.
                setColor(new Color(Integer.parseInt(style.substring(p2+",Color=0x".length()),16)));
            }catch(Exception e){
                // A parse failure is only printed; if it happens in the colour part the style set
                // on the line above is kept.
                System.out.println("DiaryEventprops bad style="+style+" Exception:"+e);
            }
        }
        repaint();

    }

    public void dispose()
    {
        super.dispose();
    }

    /**
     * Widget to contain Options, the <code>DiaryEventProperties</code>main body.
    *    @see Options
    */
    // --------------------------------
    // INNER CLASS: Scroller Options
    // --------------------------------
    private static class ScrollableOptions extends JScrollPane
    {
        // --------------------------------
        // CONSTRUCTOR
        // --------------------------------
        public ScrollableOptions (DiaryEventProperties owner, ActionListener listener)
        {
            // The scroll pane is built directly around a new Options panel, which later becomes
            // the viewport view read by getOptions.
            super (new Options (owner, listener));
            // Horizontal scrolling is off because Options asks for a fixed width of 300; only the
            // height grows as weeks are added.
            setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }
        // -----------------------------------------------------------
        public Dimension getPreferredSize()
        {
            Dimension viewPreferred = getViewport().getView().getPreferredSize();

            // The extra 32 pixels on each side leave room for the scroll pane's border and a
            // vertical scrollbar around the view.
            return new Dimension (viewPreferred.width + 32, viewPreferred.height + 32);
        }
    } // end of class ScrollableOptions


    // --------------------------------
    // INNER CLASS: Options
    // --------------------------------
    private static class Options extends JPanel
    {
        // --------------------------------
        // PRIVATE DATA
        // --------------------------------
        private JLabel typeLabel,
                       commentLabel,
                       styleLabel,
                       colorLabel;
        /**
         * The type and style boxes use the shared string arrays, so their selected indexes line up
         * with those arrays.
         */
        private JComboBox typeValue,
                          styleValue;
        private ColorWidget colorValue;
        private JTextField comment1,
                           comment2,
                           comment3,
                           comment4;
        /**
         * Week panels in display order; the index of each is its week number, which also appears
         * in its Delete Week command, and weeks[0] is never removed.
         */
        private WeeklyPattern[] weeks;
        private JButton cancel,
                        apply;
        /**
         * Kept so that week panels added later send their button commands to the same listener as
         * the first one.
         */
        ActionListener theListener;
        private final DiaryEventProperties owner;


        // --------------------------------
        // CONSTRUCTOR
        // --------------------------------
        public Options (DiaryEventProperties owner, ActionListener listener)
        {
            this.owner = owner;
            theListener = listener;
            setOpaque (true);
            setBackground (new Color (190, 198, 255));
            // With no layout manager, positions come only from doLayout below and sizes from
            // getPreferredSize.
            setLayout (null);

            typeLabel = new JLabel (NCaseUI.getTranslation("Type of Event"));
            add (typeLabel);
            typeValue = new JComboBox (types);
            add (typeValue);

            commentLabel = new JLabel (NCaseUI.getTranslation("Comments"));
            add (commentLabel);
            // Only the first comment line gets starting text; setType and setComment both
            // overwrite it.
            comment1 = new JTextField (NCaseUI.getTranslation("Repeating Event"));
            add (comment1);
            comment2 = new JTextField();
            add (comment2);
            comment3 = new JTextField();
            add (comment3);
            comment4 = new JTextField();
            add (comment4);

            styleLabel = new JLabel (NCaseUI.getTranslation("Style"));
            add (styleLabel);
            styleValue = new JComboBox (styles);
            styleValue.setSelectedIndex(0);  //Default to plain
            add (styleValue);

            colorLabel = new JLabel (NCaseUI.getTranslation("Colour"));
            add (colorLabel);
            // The widget's background is the colour value that getColor and setColor read and
            // write.
            colorValue = new ColorWidget (owner);
            add (colorValue);

            weeks = new WeeklyPattern[1];
            weeks[0] = new WeeklyPattern (owner, 0, listener);
            // The first week is always built but starts hidden, so the event is treated as
            // non-repeating until setRepeating(true).
            weeks[0].setVisible (false);
            add (weeks[0]);

            cancel = new JButton (NCaseUI.getTranslation("Cancel"));
            cancel.setActionCommand ("cancel");
            cancel.addActionListener (listener);
            add (cancel);

            apply  = new JButton (NCaseUI.getTranslation("Apply")  );
            apply.setActionCommand ("apply");
            apply.addActionListener (listener);
            add (apply);

        }

        // --------------------------------
        // PUBLIC: Add Override Entries
        // --------------------------------
        public void addEvent (int day, int start, int len)
        {
            // A week index outside the array is caught and traced in the four-argument version
            // instead of being thrown.
            addEvent (day, start, len, 0);  //Add to first week default
        }
        // -----------------------------------------------------------
        public void addEvent (int day, int start, int len, int week)
        {
            try
            {
                weeks[week].addEvent (day, start, len);
            }
            catch (Exception x)
            {

                NCaseUI.trace ("DiaryEventProperties", "addEvent bad week="+week+" <"+x+">",3);
            }
        }
        // -----------------------------------------------------------
        public void setRepeating (boolean b)
        {
            // Only the first week's visibility is switched; doLayout places week panels only while
            // that first one is visible.
            weeks[0].setVisible (b);
        }
        // -----------------------------------------------------------
        public boolean getRepeating()
        {
            return weeks[0].isVisible();
        }
        // -----------------------------------------------------------
        public void setMultiWeek (boolean b)
        {
            weeks[0].hideAddWeek (!b);
        }
        // -----------------------------------------------------------
        public void setType (String s)
        {
            // Because the type box is not editable, a string that is not one of the listed types
            // leaves the current selection unchanged, so getType can then differ from the text
            // placed in the comment.
            typeValue.setSelectedItem (s);
            comment1.setText (s); //Use type as the comment for this record in this version.
            // After a type is given by the caller it can no longer be changed in the dialog.
            typeValue.setEnabled(false);
             
        }
        // -----------------------------------------------------------
         public String getType ()
        {
            return (String) typeValue.getSelectedItem ();
        }
        
        // -----------------------------------------------------------
        public void setComment (String s)
        {
            comment1.setText (s);
        }
        // -----------------------------------------------------------
        public Color getColor()
        {
            return colorValue.getBackground();
        }
        // -----------------------------------------------------------
        public void setColor (Color c)
        {
            colorValue.setBackground (c);
        }
        /** Answer user-specified comment. */
        // -----------------------------------------------------------
        public String getComments()
        {
            // The first line is always returned, even when blank; lines two to four are added only
            // if they contain non-whitespace text.
            String s1 = comment1.getText();

            // The optional lines are joined from the last one backwards, so each earlier line is
            // put in front of what is already collected.
            String rest=null;

            String scom4 = comment4.getText();
            if (scom4.trim().length() > 0)
                rest = scom4;

            String scom3 = comment3.getText();
            if (scom3.trim().length() > 0){
                if (rest!=null)
                    rest = scom3+"\n"+rest;
                else
                    rest = scom3;
            }

            String scom2 = comment2.getText();
            if (scom2.trim().length() > 0){
                if (rest!=null)
                    rest = scom2+"\n"+rest;
                else
                    rest = scom2;
            }

            // With lines "A", "", "B" and "C" the blank second line is dropped and the result is
            // "A\nB\nC".
            if (rest!=null)
                return s1+"\n"+rest;
            else
                return s1;
        }
        // -----------------------------------------------------------
        public int getStyle()
        {
            return styleValue.getSelectedIndex();
        }
        // -----------------------------------------------------------
        public void setStyle (int i)
        {
            styleValue.setSelectedIndex (i);
        }


        // --------------------------------
        // PUBLIC: Set Preferred Dimensions
        // --------------------------------
        // -----------------------------------------------------------
        public Dimension getPreferredSize()
        {
            // The seven form rows (type, four comments, style, colour) are all estimated with the
            // first comment line's height.
            Dimension ps1 = comment1.getPreferredSize();
            Dimension ps2;
            if (weeks[0].isVisible())
            {
                // Each visible week adds its fixed height of 160 plus a 4-pixel gap, and 4 * 8
                // covers the other gaps; with 20-pixel rows and two weeks this is 140 + 320 + 40 =
                // 500.
                ps2 = new Dimension (300, ps1.height * 7 + weeks[0].getPreferredSize().height * weeks.length + 4 * (weeks.length+8));
            }
            else
            {
                // Without weeks the same 32 pixels of gaps remain, matching 4 * 8 in the repeating
                // case.
                ps2 = new Dimension (300, ps1.height * 7 + 32);
            }
            Dimension ps3 = cancel.getPreferredSize();
            // Adds the button row and the 8 pixels above it, e.g. a 26-pixel button turns 500 into
            // 534.
            ps2.height += 8 + ps3.height;
            return ps2;
        }


        // --------------------------------
        // LAYOUT: Components
        // --------------------------------
        // -----------------------------------------------------------
        public void doLayout()
        {
            Dimension me = getSize();

            Dimension ps1 = typeLabel.getPreferredSize();
            Dimension ps2 = commentLabel.getPreferredSize();
            // Labels sit right-aligned against a shared margin set by the wider of the type and
            // comment labels, and every field starts 4 pixels right of it.
            int xmargin = 8 + ps2.width;
            if (ps1.width > ps2.width) xmargin = 8 + ps1.width;
            int y = 4;

            typeLabel.setBounds (xmargin - ps1.width, y + 2, ps1.width, ps1.height);

            Dimension ps = typeValue.getPreferredSize();
            typeValue.setBounds (xmargin + 4, y, ps.width, ps.height);

            y += 4 + ps.height;

            commentLabel.setBounds (xmargin - ps2.width, y + 2, ps2.width, ps2.height);

            Dimension ps3 = comment1.getPreferredSize();
            // Comment fields stretch from the margin to 4 pixels short of the right edge, so they
            // widen with the panel.
            comment1.setBounds (xmargin + 4, y, me.width - (xmargin + 8), ps3.height);

            y += 4 + ps3.height;

            comment2.setBounds (xmargin + 4, y, me.width - (xmargin + 8), ps3.height);

            y += 4 + ps3.height;

            comment3.setBounds (xmargin + 4, y, me.width - (xmargin + 8), ps3.height);

            y += 4 + ps3.height;

            comment4.setBounds (xmargin + 4, y, me.width - (xmargin + 8), ps3.height);

            y += 4 + ps3.height;

            Dimension ps4 = styleLabel.getPreferredSize();
            styleLabel.setBounds (xmargin - ps4.width, y + 2, ps4.width, ps4.height);

            Dimension ps5 = styleValue.getPreferredSize();
            styleValue.setBounds (xmargin + 4, y, ps5.width, ps5.height);
            y += 4 + ps5.height;

            Dimension ps6 = colorLabel.getPreferredSize();
            colorLabel.setBounds (xmargin - ps6.width, y + 2, ps6.width, ps6.height);

            // The colour widget takes the style box's preferred size so the two rows line up.
            colorValue.setBounds (xmargin + 4, y, ps5.width, ps5.height);

            y += 4 + ps5.height;

            // Hidden weeks take no vertical space, matching the shorter height in
            // getPreferredSize.
            if (weeks[0].isVisible()){
                int weekheight=weeks[0].getPreferredSize().height;

                for (int w=0;w<weeks.length;w++){
                    weeks[w].setBounds (4, y, me.width - 8, weekheight);
                    y+=weekheight+4;
                }
            }

            y += 4;
            Dimension dim1 = cancel.getPreferredSize();
            Dimension dim2 = apply.getPreferredSize();
            // Splits the free width into three equal gaps: left, between and right of the buttons,
            // e.g. width 300 with buttons of 80 and 70 gives margin 50, Cancel at 50 and Apply at
            // 180.
            int margin = (me.width - (dim1.width + dim2.width)) / 3;
            cancel.setBounds (margin,                  y, dim1.width, dim1.height);
            apply.setBounds  (margin * 2 + dim1.width, y, dim2.width, dim2.height);
        }

        // --------------------------------
        // PUBLIC: Add/Delete Weekly Pattern
        // --------------------------------
        public void addWeeklyPattern()
        {
            // The array is replaced by a copy one longer, and the new panel is numbered by the old
            // length, so weeks 0 to 1 get a week numbered 2.
            WeeklyPattern[] more = new WeeklyPattern[weeks.length + 1];
            System.arraycopy (weeks, 0, more, 0, weeks.length);
            WeeklyPattern week = new WeeklyPattern (owner, weeks.length, theListener);
            more[weeks.length] = week;
            weeks = more;
            add (week);
            // Only the new last week may show an Add Week button, so the ones before it are
            // hidden.
            for (int i=0; i<weeks.length-1; ++i)
            {
                weeks[i].hideAddWeek (true);
            }
            // Lays out and repaints here; the caller still resizes the panel to its new preferred
            // size afterwards.
            doLayout();
            repaint();
        }
        // -----------------------------------------------------------
        public void delWeeklyPattern(int w)
        {
            try
            {
                // The removed panel and the events drawn in its table are discarded.
                remove (weeks[w]);

                // Copies the weeks before and after the removed index into an array one shorter,
                // e.g. removing index 1 of three keeps weeks[0] and moves weeks[2] to position 1.
                WeeklyPattern less[] = new WeeklyPattern[weeks.length - 1];
                if (w > 0)
                {
                    System.arraycopy (weeks, 0, less, 0, w);
                }
                if (w < weeks.length - 1)
                {
                    System.arraycopy (weeks, w + 1, less, w, weeks.length - (w + 1));
                }
                weeks = less;

                // Weeks after the gap are renumbered so their titles and Delete Week commands
                // match their new array positions, which actionPerformed relies on when parsing
                // the index.
                for (int i = w; i < weeks.length; ++i)
                {
                    weeks[i].setWeekNum (i);
                }
                // After a removal the new last week shows its add button again; every week is
                // built with one, hidden at first from week number 3 on.
                weeks[weeks.length - 1].hideAddWeek (false);
                doLayout();
                repaint();
            }
            catch (Exception x)
            {
                // array ranges exceeded
            }
        }
        
    } // end of class Options


    // --------------------------------
    // INNER CLASS: Weekly Pattern
    // --------------------------------
    private static class WeeklyPattern extends JPanel
    {
        // --------------------------------
        // PRIVATE DATA
        // --------------------------------
        private JButton addWeek,
                        rmWeek;
        private JLabel title;
        private WeekTable table;


        // --------------------------------
        // CONSTRUCTOR
        // --------------------------------
        public WeeklyPattern (DiaryEventProperties owner, int newWeekNum, ActionListener listener)
        {
            // Week number 0 never gets a Delete Week button, which keeps the first week from being
            // removed.
            addWeek = rmWeek = null;

            setOpaque (true);
            setBackground (Color.white);
            setLayout (null);

            title = new JLabel ("Week "+(newWeekNum + 1));
            add (title);

            if (newWeekNum > 0)
            {
                rmWeek = new JButton ("Delete Week "+(newWeekNum + 1));
                // The command holds the 0-based week number while the label shows it 1-based, e.g.
                // the third week shows "Delete Week 3" and sends "rmweek2".
                rmWeek.setActionCommand ("rmweek"+newWeekNum);
                rmWeek.addActionListener (listener);
                add (rmWeek);
            }

            // Each week has its own seven-day table, so events added to one week do not appear in
            // another.
            table = new WeekTable (owner);
            add (table);

            // Add buttons show only for week numbers 0 to 2, so at most four weeks can be built
            // through the buttons; week 3 shows its button once a removal makes it the last week.
            addWeek = new JButton ("Add Week "+(newWeekNum + 2));
            addWeek.setActionCommand ("addweek");
            addWeek.addActionListener (listener);
            addWeek.setVisible (newWeekNum < 3);
            add (addWeek);
        }

        // --------------------------------
        // PUBLIC: Add Override Entries
        // --------------------------------
        // -----------------------------------------------------------
        public void addEvent (int day, int start, int len)
        {
            table.addEvent (day, start, len);
        }
        // -----------------------------------------------------------
        public void setWeekNum (int newWeekNum)
        {
            // Updates the label and the delete command together; a stale command would remove the
            // wrong week after an earlier deletion.
            title.setText ("Week "+(newWeekNum + 1));
            if (rmWeek != null)
            {
                rmWeek.setText ("Delete Week "+(newWeekNum + 1));
                rmWeek.setActionCommand ("rmweek" + newWeekNum);
            }
            if (addWeek != null)
            {
                addWeek.setText ("Add Week "+(newWeekNum + 2));
            }
        }
        // -----------------------------------------------------------
        public void hideAddWeek (boolean b)
        {
            if (addWeek != null)
            {
                addWeek.setVisible (!b);
            }
        }


        // --------------------------------
        // PUBLIC: Set Preferred Dimensions
        // --------------------------------
        // -----------------------------------------------------------
        public Dimension getPreferredSize()
        {
            // A fixed size that Options.getPreferredSize multiplies by the number of weeks.
            return new Dimension (300, 160);
        }

        // --------------------------------
        // LAYOUT: Components
        // --------------------------------
        // -----------------------------------------------------------
        public void doLayout()
        {
            // The title sits top-left, Delete Week top-right, Add Week bottom-right, and the table
            // fills the space between them.
            Dimension me = getSize();

            int y = 4;
            Dimension ps1 = title.getPreferredSize();
            title.setBounds (4, y, ps1.width, ps1.height);
            y += 4 + ps1.height;

            if (rmWeek != null)
            {
                Dimension ps0 = rmWeek.getPreferredSize();
                rmWeek.setBounds (me.width - (4 + ps0.width), 4, ps0.width, ps0.height);
                // If the delete button is taller than the title, the table starts below the button
                // instead.
                if (8 + ps0.height > y) y = 8 + ps0.height;
            }

            int my = 4;
            if (addWeek != null)
            {
                Dimension ps2 = addWeek.getPreferredSize();
                // The add button is placed even while hidden, so the table's bottom margin stays
                // the same whether it shows or not.
                addWeek.setBounds (me.width - (4 + ps2.width), me.height - (4 + ps2.height), ps2.width, ps2.height);
                my += 4 + ps2.height;
            }

            // The table takes the full width less 4 pixels each side and the height left after the
            // top row and the bottom button area.
            table.setBounds (4, y, me.width - 8, me.height - y - my);
        }
    } // end of class WeeklyPattern


    // --------------------------------
    // INNER CLASS: Colour Widget
    // --------------------------------
    private static class ColorWidget extends JPanel implements ActionListener
    {
        // --------------------------------
        // PRIVATE DATA
        // --------------------------------
        private JButton choose;
        private Color theColor;

        // --------------------------------
        // CONSTRUCTOR
        // --------------------------------
        public ColorWidget (DiaryEventProperties owner)
        {
            setOpaque (true);
            // New events start green until a colour is chosen or set.
            theColor = Color.green;
            setBackground (theColor);
            setLayout (null);
            choose = new JButton("...");  //seems a clear enough cue
            choose.addActionListener(this);
            add (choose);
        }

        // --------------------------------
        // LISTENER: Selection Event
        // --------------------------------
        public void actionPerformed(ActionEvent ev)
        {

            // The chooser opens from theColor, which only this method updates; setColor changes
            // only the background.
            Color chosen = JColorChooser.showDialog(NCaseUI.getParentFrame(this),"Event Background",theColor);
            // a cancelled chooser returns null; keep the current colour then
            if (chosen != null)
            {
                theColor = chosen;
                setBackground(theColor);
            }

            repaint();
            return;
        }

        // --------------------------------
        // LAYOUT: Components
        // --------------------------------
        public void doLayout()
        {
            Dimension me = getSize();

            Dimension pref = choose.getPreferredSize();

            // The button sits at the right edge at full height, leaving the rest of the widget
            // showing the colour.
            choose.setBounds((me.width - pref.width), 0, pref.width, me.height);
         }


    } // end of class ColorWidget


    // --------------------------------
    // INNER CLASS: Week Table
    // --------------------------------
    private static class WeekTable extends JPanel
    {
        // --------------------------------
        // PRIVATE DATA
        // --------------------------------
        private String[] days;
        private DayStrip[] strips;

        // --------------------------------
        // CONSTRUCTOR
        // --------------------------------
        public WeekTable (DiaryEventProperties owner)
        {
            // Row 0 is Sunday and row 6 is Saturday, matching the 0-based day made by
            // addEventInstance.
            days = new String[] { "S", "M", "T", "W", "T", "F", "S", };
            setOpaque (true);
            setBackground (Color.white);
            setLayout (null);
            setBorder (BorderFactory.createLineBorder (Color.black));

            // Width of the label column at the left of each day strip that holds the day letter.
            int WEEKWIDTH = 20;
            strips = new DayStrip[days.length];
            for (int i=0; i<days.length; ++i)
            {
                strips[i] = new DayStrip (owner, days[i], WEEKWIDTH);
                add (strips[i]);
            }
        }
        // -----------------------------------------------------------
        public void addEvent (int day, int start, int len)
        {
            // 99 means every day, so the same time range is added to all seven rows.
            if (day == 99)
            {
                // do the entire Week at once
                for (int i=0; i<strips.length; ++i)
                {
                    strips[i].addEvent (start, len);
                }
            }
            else
            {
                // Any other value is used directly as a strip index and must be 0 to 6.
                strips[day].addEvent (start, len);
            }
        }

        // --------------------------------
        // LAYOUT: Lay out the Day Strips
        // --------------------------------

        /** Layout all child components.*/
        public void doLayout()
        {
            // Rows are split evenly inside the 1-pixel border and the last row takes the
            // remainder, e.g. height 120 gives 118 / 7 = 16 for six rows and 120 - 97 - 1 = 22 for
            // the last.
            int count = getComponentCount();
            if (count < 1) return;  // do nothing
            Dimension me = getSize();
            int DH = (me.height - 2) / count, y = 1;
            for (int i=0; i<count; ++i)
            {
                Component child = getComponent(i);
                if (i == count - 1) DH = me.height - y - 1;
                child.setBounds (1, y, me.width - 2, DH);
                y += DH;
            }
        }
    } // end of class WeekTable


    // --------------------------------
    // INNER CLASS: Day Strip
    // --------------------------------
    private static class DayStrip extends JPanel
    {
        // --------------------------------
        // PRIVATE DATA
        // --------------------------------
        private int firstColumnWidth;
        private JLabel dayLabel;
        private final DiaryEventProperties owner;

        // --------------------------------
        // CONSTRUCTOR
        // --------------------------------
        public DayStrip (DiaryEventProperties owner, String title, int leftColWidth)
        {
            this.owner = owner;
            // The day letter goes in this left column and event bars fill the width to its right.
            firstColumnWidth = leftColWidth;
            setOpaque (true);
            setLayout (null);
            setBorder (BorderFactory.createLineBorder (Color.black));

            dayLabel = new JLabel (title);
            add (dayLabel);
        }
        // -----------------------------------------------------------
        public void addEvent (int start, int len)
        {
            // Start and length are divided by the minutes in a day, so they are taken as minutes
            // and stored as fractions of a day, e.g. 540 and 60 give 0.375 and about 0.0417.
            double MINUTESPERDAY = 1440.0;
            add (new EventTime (owner, start / MINUTESPERDAY, len / MINUTESPERDAY));
            doLayout();
            repaint();
        }
        // -----------------------------------------------------------
        public void paint (Graphics g)
        {
            // The separator is drawn after the children are painted, so it stays visible over any
            // bar that reaches the label column.
            super.paint (g);
            Dimension me = getSize();
            g.setColor (Color.black);
            g.drawLine (firstColumnWidth, 0, firstColumnWidth, me.height-1);
        }

        // --------------------------------
        // LAYOUT: Weekly Pattern
        // --------------------------------
        // -----------------------------------------------------------
        public void doLayout()
        {
            Dimension me = getSize();

            // The label fills the left column inside the strip's border.
            dayLabel.setBounds (4, 1, firstColumnWidth - 5, me.height - 2);

            int count = getComponentCount();
            for (int i=0; i<count; ++i)
            {
                Component child = getComponent(i);
                if (child instanceof EventTime)
                {
                    // With a strip 300 wide the bar area is 280, so start 0.375 is placed at 20 +
                    // 105 = 125, and length 0.0417 becomes a bar (int) 11.67 = 11 pixels wide.
                    EventTime et = (EventTime) child;
                    // Fractions are scaled to the width after the label column, and the x position
                    // is offset by that column so bars start right of the day letter.
                    child.setBounds (firstColumnWidth + (int) (et.x * (me.width - firstColumnWidth)), 0,
                                     (int) (et.len * (me.width - firstColumnWidth)), me.height);
                }
            }
        }
    } // end of class DayStrip


    // --------------------------------
    // INNER CLASS: Event Time
    // --------------------------------
    private static class EventTime extends JPanel
    {
        // --------------------------------
        // PUBLIC DATA
        // --------------------------------
        public double x,
               len;

        // --------------------------------
        // CONSTRUCTOR
        // --------------------------------
        public EventTime (DiaryEventProperties owner, double startTime, double length)
        {
            // Both values are fractions of a day and are read by DayStrip.doLayout to place and
            // size this bar.
            x          = startTime;
            len        = length;
            setOpaque (true);
            setLayout (null);
            // Every bar is drawn in the same solid colour, whatever colour the dialog has set.
            setBackground (Color.red);
        }
    } // end of class EventTime



    // --------------------------------
    // THE END
    // --------------------------------
} // end of class DiaryEventProperties
