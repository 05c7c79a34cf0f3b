/*
 * Draws a Monday-first month calendar as 49 right-aligned labels: a row of seven day initials,
 * then 42 day cells, which doLayout places on a 7x7 grid. The shown month is kept in
 * firstOfCurrentMonth. The constructor, setDate, stepBack and stepForward each recompute it, clear
 * the labels, rebuild them through initCalendar and lay them out again. Hovering a numbered day
 * colours it and records a box that paint circles with an icon. Clicking a numbered day sends that
 * date to the listener given at construction.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/** Displays the days of a month and lets you browse forwards and backwards one month at a time.
  */
public class MonthPanel
	extends JPanel
	implements MouseListener
{
	private static final Color startCol = new Color(60,150,60);
	private static final Color endCol = new Color(150,60,60);
	private Color selectionCol = startCol;
	private static final SimpleDateFormat monthAndYear = new SimpleDateFormat("MMMM yyyy");
	private Date today;
	private Date firstOfCurrentMonth;
	private ActionListener dateListener;
	/**
	 * Box around the hovered day's text in panel coordinates, or null when no day is hovered;
	 * paint draws the circle only while it is set.
	 */
	private java.awt.Rectangle overThisDay;
	private Thumbnail encircle;

	public MonthPanel(Date today, ActionListener dateListener)
	{
		setLayout(null);
		this.today = today;
		this.dateListener = dateListener;
		setBackground(Color.white);
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR, 1);
		c.set(Calendar.MINUTE, 0);
		this.firstOfCurrentMonth = c.getTime();
		encircle = new Thumbnail(NCaseUI.getIcon("encircle.gif"));
		overThisDay = null;
		initCalendar(c);
	}

	/**
	 * Falls back to the first of the current system month if no month has been set yet.
	 */
	public Date get1stOfMonth()
	{
		if (firstOfCurrentMonth == null)
		{
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(System.currentTimeMillis()));
			c.set(Calendar.DAY_OF_MONTH, 1);
			firstOfCurrentMonth = c.getTime();
		}
		return firstOfCurrentMonth;
	}
	
	public void setDate(Date newDate)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(newDate);
		c.set(Calendar.DAY_OF_MONTH, 1);
		overThisDay = null;
		removeAll();
		initCalendar(c);
		doLayout();
	}

	/**
	 * Accepts a single date or a dash-separated range, and only one end is used. For
	 * "20240305-20240310" the text before the dash is kept; for "-20240310" the text after it is
	 * kept. Input shorter than six non-blank characters is ignored.
	 */
	public void setDate(String newDate)
	{
		if ((newDate == null) || (newDate.trim().length() < 6))
			return;
		overThisDay = null;
		removeAll();
		int ix = newDate.indexOf("-");
		if (ix >= 0)
		{
			String first = newDate.substring(0, ix);
			if (first.trim().length() < 1)
			{
				first = newDate.substring(ix+1);
				if (first.trim().length() < 1)
				{
					return;
				}
			}
			newDate = first;
		}
		// The normalised text must parse as yyyyMMdd. Any failure is caught and traced, and the
		// month is then not rebuilt.
		String normalizedNewDate = NCaseUI.getNormalizedDate(newDate, null);
		try
		{
			SimpleDateFormat pat = new SimpleDateFormat("yyyyMMdd");
			Date newD = pat.parse(normalizedNewDate);
			Calendar c = Calendar.getInstance();
			c.setTime(newD);
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.HOUR, 1);
			c.set(Calendar.MINUTE, 0);
			initCalendar(c);
			doLayout();
		}
		catch (Exception e)
		{
			NCaseUI.trace("MonthPanel", "setDate Exception for "+newDate+" :"+e, 3);
		}
	}

	/**
	 * Appends labels without removing existing ones, so callers clear the panel first. doLayout
	 * expects exactly seven header labels followed by 42 cells, in this order.
	 */
	private void initCalendar(Calendar c)
	{
		firstOfCurrentMonth = c.getTime();
		Font titleFont = new Font("ariel", Font.BOLD, 11);
		Font dayFont = new Font("ariel", Font.PLAIN, 10);
		String[] dayInitials = get1stLetterOfEachDay();
		for (int i=0; i<dayInitials.length; i++)
		{
			JLabel dayLabel = new JLabel(dayInitials[i]);
			dayLabel.setFont(titleFont);
			dayLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			add(dayLabel);
		}
		// Calendar numbers Sunday as 1 and Monday as 2, so adding 5 modulo 7 gives Monday 0 and
		// Sunday 6. A month starting on Wednesday (4) puts day 1 in cell (4+5)%7 = 2.
		int startOffset = (c.get(Calendar.DAY_OF_WEEK) + 5) % dayInitials.length;
		int endDate = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i=0; i<42; i++)  // six rows of seven day cells
		{
			JLabel dayLabel;
			// Only cells inside the month get a number and a mouse listener; the rest stay blank
			// and ignore the mouse. With offset 2 and 30 days, cells 2 to 31 show 1 to 30.
			if ((i >= startOffset) && (i < (endDate+startOffset)))
			{
				dayLabel = new JLabel(""+(i+1-startOffset));
				dayLabel.addMouseListener(this);
			}
			else
				dayLabel = new JLabel("");
			dayLabel.setFont(dayFont);
			dayLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			add(dayLabel);
		}
	}

	private String[] get1stLetterOfEachDay()
	{
		return new String[]{"M","T","W","T","F","S","S"};
	}

	public void stepBack()
	{
		// go back a few days to be sure of finding the previous month
		long newTime = firstOfCurrentMonth.getTime() - (86400000 * 2);
		removeAll();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(newTime));
		// Two days before the 1st lies in the previous month: 1 March gives 27 or 28 February,
		// which is then reset to 1 February.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR, 1);
		c.set(Calendar.MINUTE, 0);
		initCalendar(c);
		doLayout();
	}

	public void stepForward()
	{
		Calendar c = Calendar.getInstance();
		c.setTime(firstOfCurrentMonth);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		c.set(Calendar.HOUR, 1);
		c.set(Calendar.MINUTE, 0);
		Date lastDay = c.getTime();
		// Two days past the last day is the 2nd of the next month: 31 January becomes 2 February,
		// which is then set back to the 1st below.
		long newTime = lastDay.getTime() + (86400000 * 2);
		removeAll();
		c.setTime(new Date(newTime));
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR, 1);
		c.set(Calendar.MINUTE, 0);
		initCalendar(c);
		doLayout();
	}

	public String getMonth()
	{
		// Uses the default locale, giving for example "March 2024".
		return monthAndYear.format(firstOfCurrentMonth);
	}

	public void doLayout()
	{
		Dimension dims = getSize();
		// Makes seven rows and columns and keeps 4 pixels free at the right; the last row and
		// column absorb what integer division leaves over. For a 150-pixel-wide panel, cells are
		// (150-4)/7 = 20 wide and the last column is 146 - 120 = 26 wide.
		int cellHeight = (dims.height/7);
		int cellWidth = ((dims.width-4)/7);
		int xpos = 0;
		int ypos = 0;
		int h = cellHeight;
		int w = cellWidth;
		int i = 0;
		try
		{
			for (int row=0; row<7; row++)
			{
				xpos = 0;
				h = cellHeight;
				if (row == 6)
					h = dims.height - ypos;
				for (int col=0; col<7; col++)
				{
					w = cellWidth;
					if (col == 6)
						w = dims.width - 4 - xpos;
					// Throws once fewer than 49 components exist, and the catch below then ends
					// layout without error.
					Component comp = getComponent(i++);
					comp.setBounds(xpos, ypos, w, h);
					xpos += cellWidth;
				}
				ypos += cellHeight;
			}
		}
		catch (Exception e)
		{ }
	}
	
	public void mouseEntered(MouseEvent e)
	{
		Object source = e.getSource();
		if (source instanceof JLabel)
		{
			// getBounds returns a fresh Rectangle, so the edits below do not move the label
			// itself.
			overThisDay = ((JLabel)source).getBounds();
			Rectangle textBnds = getTextRectangle((JLabel)source);
			// Grows the box 2 pixels above and below, then narrows it to the text plus 4 pixels on
			// each side. Single-digit days are moved back down 2 pixels. An empty text rectangle
			// leaves an 8-pixel-wide box.
			overThisDay.y -= 2;
			overThisDay.height += 4;
			overThisDay.x += textBnds.x -4;
			overThisDay.width = textBnds.width+8;
			if (((JLabel)source).getText().length() < 2)
				overThisDay.y += 2;
			((JLabel)source).setForeground(selectionCol);
			repaint();
		}
	}

	public void mouseExited(MouseEvent e)
	{
		overThisDay = null;
		Object source = e.getSource();
		if (source instanceof JLabel)
		{
			((JLabel)source).setForeground(Color.black);
			repaint();
		}
	}

	public void mouseReleased(MouseEvent e)
	{
	}
	
	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
		Object source = e.getSource();
		if (source instanceof JLabel)
		{
			String selected = ((JLabel)source).getText();
			try
			{
				// Only numbered day labels carry this listener; non-numeric text would throw here
				// and be ignored.
				int dayNum = Integer.parseInt(selected);
				if (dateListener != null)
				{
					Calendar c = Calendar.getInstance();
					c.setTime(firstOfCurrentMonth);
					c.set(Calendar.DAY_OF_MONTH, dayNum);
					c.set(Calendar.HOUR, 1);
					c.set(Calendar.MINUTE, 0);
					Date newD = c.getTime();
					// The event's command is "date=" followed by the normalised form of the
					// clicked day.
					dateListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "date="+NCaseUI.getNormalizedDate(newD)));
				}
			}
			catch (Exception e2)
			{}
		}
	}

	public void paint(Graphics g)
	{
		// Children paint first, so the circle is drawn over the day label, one pixel outside the
		// recorded box.
		super.paint(g);
		if (overThisDay != null)
		{
			encircle.setPreferredSize(new Dimension(overThisDay.width+2, overThisDay.height+2));
			encircle.paintIcon(this, g, overThisDay.x-1, overThisDay.y-1);
		}
	}
	
	public Rectangle getTextRectangle(JLabel lab)
	{
		// Repeats the label's own text layout to find where its text sits inside the label.
		// Returns an empty rectangle when there is neither text nor icon, or when the label has no
		// graphics context yet, such as before it is displayed.
		String text = lab.getText();
		Icon icon = (lab.isEnabled()) ? lab.getIcon() : lab.getDisabledIcon();
		if ((icon == null) && (text == null))
			return new Rectangle();
		Rectangle paintIconR = new Rectangle();
		Rectangle paintTextR = new Rectangle();
		Rectangle paintViewR = new Rectangle();
		Insets paintViewInsets = lab.getInsets(new Insets(0, 0, 0, 0));
		paintViewR.x = paintViewInsets.left;
		paintViewR.y = paintViewInsets.top;
		paintViewR.width = lab.getWidth() - (paintViewInsets.left + paintViewInsets.right);
		paintViewR.height = lab.getHeight() - (paintViewInsets.top + paintViewInsets.bottom);
		java.awt.Graphics gr = lab.getGraphics();
		if (gr == null)
			return new Rectangle();
		SwingUtilities.layoutCompoundLabel(lab, gr.getFontMetrics()
																, text
																, icon
																, lab.getVerticalAlignment()
																, lab.getHorizontalAlignment()
																, lab.getVerticalTextPosition()
																, lab.getHorizontalTextPosition()
																, paintViewR
																, paintIconR
																, paintTextR
																, lab.getIconTextGap());
		return paintTextR;
	}
}
