/*
 * An undecorated dialog that drops down under a text field or combo box and lets the user pick the
 * start or end of a date range, kept in that component's text as "start-end". initEd stores the
 * target, builds one CalendarPanel with this dialog as its date listener, seeds it from the
 * target's text and places the dialog under the target. The panel handles month stepping, the
 * month and year popup menus and wheel scrolling itself. It forwards a picked day as
 * "startdate=..." or "enddate=...", depending on the StartOrEnd toggle, and actionPerformed
 * splices that date into the target's text and hides the dialog.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

public class DateEditor
extends Dialog
implements ActionListener
{


// ========================================================================
// CLASS
// ========================================================================


	private static final Color
	startCol = new Color(60, 150, 60),
	endCol = new Color(150, 60, 60);


// ========================================================================
// OBJECT
// ========================================================================


	private Component target;


	/* reads a component and uses it as target+handler for given date. */
	public DateEditor(Dialog parent, Component target) {
		super(parent);
		initEd(target);
	}
	public DateEditor(Component target)
	{
		super(NCaseUI.getParentFrame(target));
		initEd(target);
	}


	/**
	 * The target must be stored first, because getText and alignWithTarget both read it later in
	 * this method.
	 */
	protected void initEd(Component target)
	{
		this.target = target;
		setLayout(null);
		setUndecorated(true);
		setBackground(target.getBackground());
		CalendarPanel p = new CalendarPanel(this, this);
		p.setBackground(target.getBackground());
		p.setDate(getText());
		add(p);
		alignWithTarget();
	}


	// sets the date to be shown right now
	public void setDate(String date) {
		((CalendarPanel)getComponent(0)).setDate(date);
	}


	// ========================================================================
	// DIALOG FUNCTIONS
	// ========================================================================


	/* only one child - the CalendarPanel */
	public void doLayout()
	{
		// With a null layout this is the only sizing the panel gets, so it always fills the whole
		// dialog.
		Dimension d = getSize();
		getComponent(0).setBounds(0, 0, d.width, d.height);
	}
	// receives "startdate=..." / "enddate=..." from the calendar and updates the target's range
	public void actionPerformed(ActionEvent evt)
	{
		String cmd = evt.getActionCommand();
		String val, start, end;

		// The current text is split at its first dash. "A-B" gives start "A" and end "B". Text
		// without a dash leaves end null, so picking a start replaces the whole text, while
		// picking an end gives "A-end". A null combo selection counts as "", so a first end pick
		// yields "-end".
		val = getText();
		if(val == null)
			val = "";
		int n = val.indexOf("-");
		start = val;
		end = null;
		if(n >= 0)
		{
			start = val.substring(0, n);
			end = val.substring(n+1);
		}

		// substring(10) drops the ten characters of "startdate=". Any other command is treated as
		// "enddate=" and loses its first eight characters.
		if(cmd.startsWith("startdate="))
			start = NCaseUI.getFormattedDate(cmd.substring(10));
		else
			end = NCaseUI.getFormattedDate(cmd.substring(8));

		if(end != null)
			setText(start + "-" + end);
		else
			setText(start);

		// Each pick closes the dialog, so one showing edits only one end of the range.
		setVisible(false);
	}
	public String getText()
	{
		// Only these two component types are read; any other target reads as "", and setText
		// ignores it.
		if(target instanceof JTextField)
			return(((JTextField)target).getText());
		if(target instanceof JComboBox)
			return((String)(((JComboBox)target).getSelectedItem()));
		return("");
	}
	public void setText(String data)
	{
		String start = data;
		if(target instanceof JTextField)
			((JTextField)target).setText(data);
		else if(target instanceof JComboBox)
			((JComboBox)target).setSelectedItem(data);
	}
	public void setVisible(boolean b)
	{
		// Realigning on each show keeps the dialog under the target even if the target moved since
		// the last showing.
		if(b) alignWithTarget();
		super.setVisible(b);
	}
	private void alignWithTarget()
	{
		Dimension td = target.getSize();
		// The dialog's top-left corner is the target's bottom-left corner raised by one pixel, so
		// their edges overlap.
		Point p = new Point(0, td.height - 1);
		SwingUtilities.convertPointToScreen(p, target);
		// Width is used for both sides, so the dialog is square. A 200x20 target gets a 200x200
		// dialog.
		setBounds(p.x, p.y, td.width, td.width);
	}
	public void dispose()
	{
		super.dispose();
	}


// ========================================================================
// WIDGETS
// ========================================================================


	private static class CalendarPanel
	extends JPanel
	implements ActionListener, MouseListener, ScrollWheelListener
	{


		/**
		 * down and up step the month shown. startOrEnd decides which end of the range a picked day
		 * fills.
		 */
		private NextMonthButton down, up;
		private JLabel month;


		private MonthPanel monthPanel;
		private StartOrEnd startOrEnd;

		private ActionListener dateListener;
		private final DateEditor owner;


		public CalendarPanel(DateEditor owner, ActionListener dateListener)
		{
			this.owner = owner;
			setLayout(null);
			this.dateListener = dateListener;
			setBorder(BorderFactory.createLineBorder(Color.black));


			down = new NextMonthButton(owner, false);
			down.setActionCommand("down");
			down.addActionListener(this);
			add(down);


			// The calendar opens on the current date until initEd calls setDate with the target's
			// text.
			Date date = new Date(System.currentTimeMillis());
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);


			monthPanel = new MonthPanel(date, this);
			add(monthPanel);


			// add mousewheel listener (only available from JVM 1.4 on)
			if(NCaseUI.jvmIsAtLeast(1.4))
				try
				{
					// The wheel adaptor is loaded by name and only on a JVM of at least 1.4. Any
					// failure is swallowed, so the calendar still works, just without wheel
					// scrolling.
					ScrollWheelAdaptor wl;
					wl = (ScrollWheelAdaptor)
						Class.forName("ncase.swing.ScrollWheelAdaptor")
							.newInstance();
					wl.addListener(this);
				}
				catch(Exception e) {
				}


			// The label has a leading space. Presses on its text open the month or year menu, see
			// mousePressed.
			month = new JLabel(" " + monthPanel.getMonth());
			month.setBackground(Color.black);
			month.setForeground(Color.white);
			month.setOpaque(true);
			month.addMouseListener(this);
			add(month);


			up = new NextMonthButton(owner, true);
			up.setActionCommand("up");
			up.addActionListener(this);
			add(up);


			// The toggle starts in start mode, so the first pick fills the start date.
			startOrEnd = new StartOrEnd(owner, true);
			add(startOrEnd);
		}


		public void setDate(String date)
		{
			monthPanel.setDate(date);
			month.setText(" " + monthPanel.getMonth());
		}


		// ========================================================================
		// PANEL FUNCTIONS
		// ========================================================================



		public void doLayout()
		{
			Dimension d = getSize(), s;
			int y = 2, h;
			s = month.getPreferredSize();
			h = s.height;
			// The header row is as tall as the label's preferred height h, with an h-by-h button
			// at each end. For width 200 and h 16, down sits at x 2, the label at x 18 with width
			// 164, and up at x 182.
			month.setBounds(2 + h, y, d.width - (4 + 2*h), s.height);
			down.setBounds(2, y, h, s.height);
			up.setBounds(d.width - (2 + h), y, h, s.height);
			y += (s.height + 2);
			s = startOrEnd.getPreferredSize();
			// The month grid takes all the height left under the header, minus room for the
			// start/end toggle that sits at the bottom right.
			monthPanel.setBounds(2, y, d.width - 4, d.height - (y + 4 + s.height));
			startOrEnd.setBounds(d.width - (4 + s.width), d.height - (2 + s.height), s.width, s.height);
		}
		public void actionPerformed(ActionEvent evt)
		{
			String cmd = evt.getActionCommand();
			if("down".equals(cmd))
			{
				monthPanel.stepBack();
				month.setText(" " + monthPanel.getMonth());
			}
			else if("up".equals(cmd))
			{
				monthPanel.stepForward();
				month.setText(" " + monthPanel.getMonth());
			}
			else if(cmd.startsWith("date="))
			{
				if(dateListener != null)
				{
					ActionEvent ae;
					// 1001 is ActionEvent.ACTION_PERFORMED. Prefixing "start" or "end" turns
					// "date=..." into the "startdate=..." or "enddate=..." command that
					// DateEditor.actionPerformed parses.
					if(startOrEnd.getIsStart())
						ae = new ActionEvent(this, 1001, "start" + cmd);
					else
						ae = new ActionEvent(this, 1001, "end" + cmd);
					dateListener.actionPerformed(ae);
				}
			}
			else if(cmd.startsWith("setmonth="))
			{
				Date d = monthPanel.get1stOfMonth();
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				// The menu's month index is set into the date monthPanel reports as the first of
				// its month, and the whole result becomes the shown date.
				c.set(Calendar.MONTH, Integer.parseInt(cmd.substring(9)));
				monthPanel.setDate(c.getTime());
				month.setText(" " + monthPanel.getMonth());
			}
			else if(cmd.startsWith("setyear="))
			{
				Date d = monthPanel.get1stOfMonth();
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				c.set(Calendar.YEAR, Integer.parseInt(cmd.substring(8)));
				monthPanel.setDate(c.getTime());
				month.setText(" " + monthPanel.getMonth());
			}
		}
		// mousewheel - same as up/down buttons
		public void mouseWheelMoved(MouseWheelEvent evt) {
			// A positive rotation steps back a month; zero or negative steps forward.
			if(evt.getWheelRotation() > 0)
				monthPanel.stepBack();
			else
				monthPanel.stepForward();
			month.setText(" " + monthPanel.getMonth());
		}
		public void mouseReleased(MouseEvent evt) { }
		public void mouseClicked(MouseEvent evt) { }
		public void mousePressed(MouseEvent evt)
		{
			if(evt.getSource() == month)
			{
				Rectangle monthText = monthPanel.getTextRectangle(month);
				int x = evt.getX(), y = evt.getY();
				// Presses outside the label's text area are ignored.
				if(!monthText.contains(x, y))
					return;
				String monthString = month.getText().trim();
				int index;
				// The trimmed label is split at its first space; a label with no space opens no
				// menu.
				if((index = monthString.indexOf(" ")) < 0) {
					return;
				}
				FontMetrics fm = month.getFontMetrics(month.getFont());
				JPopupMenu m;
				// A press left of the middle of that first space opens the month menu; any press
				// further right opens the year menu.
				if(x <= monthText.x + fm.stringWidth(monthString.substring(0, index)) + fm.stringWidth(" ") / 2)
					m = makeMonthMenu();
				else
					m = makeYearMenu();
				m.show(month, x, y);
			}
		}
		public void mouseEntered(MouseEvent evt) { }
		public void mouseExited(MouseEvent evt) { }


		private JPopupMenu makeYearMenu()
		{
			JPopupMenu menu = new JPopupMenu();
			JMenuItem mi;
			Date d = new Date(System.currentTimeMillis());
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			int year = c.get(Calendar.YEAR);
			// The years run from next year down to eight years back, ten entries. They follow
			// today's date, not the month being shown.
			for(int i = year + 1; i >= year - 8; i--)
			{
				mi = new JMenuItem("" + i);
				mi.setActionCommand("setyear=" + i);
				mi.addActionListener(this);
				menu.add(mi);
			}
			return menu;
		}
		private JPopupMenu makeMonthMenu()
		{
			JPopupMenu menu = new JPopupMenu();
			JMenuItem mi;
			Calendar c = Calendar.getInstance();
			// For a Gregorian calendar this is 0 to 11, so each "setmonth=" value is the
			// zero-based Calendar.MONTH index.
			int min = c.getMinimum(Calendar.MONTH);
			int max = c.getMaximum(Calendar.MONTH);
			SimpleDateFormat fmt = new SimpleDateFormat("MMMM");
			String s;
			for(int i = min; i <= max; i++)
			{
				c.set(Calendar.MONTH, i);
				s = fmt.format(c.getTime());
				mi = new JMenuItem(s);
				mi.setActionCommand("setmonth=" + i);
				mi.addActionListener(this);
				menu.add(mi);
			}
			return menu;
		}
	}


	/**
	 * Two clickable labels joined by a dash. The coloured label marks which end of the range the
	 * next picked day fills.
	 */
	private static class StartOrEnd
	extends JPanel
	implements MouseListener
	{
		private boolean isStart;
		private JLabel start;
		private JLabel dash;
		private JLabel end;
		private final DateEditor owner;
		public StartOrEnd(DateEditor owner, boolean isStart)
		{
			this.owner = owner;
			setLayout(null);
			setOpaque(false);
			this.isStart = isStart;
			start = new JLabel(NCaseUI.getTranslation("Start Date"));
			start.addMouseListener(this);
			if(isStart)
				start.setForeground(startCol);
			add(start);
			dash = new JLabel("-");
			add(dash);
			end = new JLabel(NCaseUI.getTranslation("End Date"));
			end.addMouseListener(this);
			if(!isStart)
				end.setForeground(endCol);
			add(end);
		}
		public Dimension getPreferredSize()
		{
			// The preferred size is the three labels' widths added up, at the start label's
			// height.
			Dimension a = start.getPreferredSize();
			a.width += dash.getPreferredSize().width + end.getPreferredSize().width;
			return a;
		}
		public void doLayout()
		{
			int x = 0, w;
			Dimension d = start.getPreferredSize();
			start.setBounds(x, 0, d.width, d.height);
			x += d.width;
			w = dash.getPreferredSize().width;
			dash.setBounds(x, 0, w, d.height);
			x += w;
			w = end.getPreferredSize().width;
			end.setBounds(x, 0, w, d.height);
		}
		public boolean getIsStart() {
			return isStart;
		}
		public void setIsStart(boolean isStart)
		{
			this.isStart = isStart;
			if(isStart)
			{
				start.setForeground(startCol);
				end.setForeground(Color.black);
			}
			else
			{
				start.setForeground(Color.black);
				end.setForeground(endCol);
			}
			repaint();
		}
	// required for mouse listener interface
		public void mouseEntered(MouseEvent evt) { }
		public void mouseExited(MouseEvent evt) { }
		public void mouseReleased(MouseEvent evt) { }
		public void mousePressed(MouseEvent evt) { }
		public void mouseClicked(MouseEvent evt)
		{
			// Only start and end have this listener, so any click not on start selects end.
			if(evt.getSource() == start)
				setIsStart(true);
			else
				setIsStart(false);
		}
	}


	// representing a button for controlling the display
	protected static class NextMonthButton
	extends JButton
	{
		// direction - true points UP
		boolean up;
		Thumbnail upi;
		Thumbnail downi;


		private final DateEditor owner;
		/**
		 * Both arrow images are loaded, and the up flag picks which one paint draws.
		 */
		public NextMonthButton(DateEditor owner, boolean up)
		{
			super("");
			this.owner = owner;
			this.up = up;
			upi = new Thumbnail(NCaseUI.getIcon("up.gif"));
			downi = new Thumbnail(NCaseUI.getIcon("down.gif"));
			setBorderPainted(false);
			setFocusPainted(false);
		}


		// ========================================================================
		// BUTTON FUNCTIONS
		// ========================================================================


		public void paint(Graphics g)
		{
			super.paint(g);
			Dimension d = getSize();
			// The image is scaled to the button minus a 2-pixel margin on each side, and it is
			// drawn at (2, 2). The disabled state is passed to setMonochrome.
			d.width -= 4;
			d.height -= 4;
			if(up)
			{
				upi.setPreferredSize(d);
				upi.setMonochrome(!isEnabled());
				upi.paintIcon(this, g, 2, 2);
			}
			else
			{
				downi.setPreferredSize(d);
				downi.setMonochrome(!isEnabled());
				downi.paintIcon(this, g, 2, 2);
			}
		}


		public boolean getUp() {
			return up;
		}
		public void setUp(boolean up) {
			this.up = up;
			repaint();
		}


	}


}
