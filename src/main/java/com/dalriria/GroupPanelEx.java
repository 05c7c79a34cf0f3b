/*
 * Builds an editor for a group of exams and time gaps: a header of group fields, a scrollable
 * stack of draggable blocks, and Delete, Delete All, Save and Cancel buttons. addExam and
 * addOtherProcedure parse a pipe-separated item string into an ExamBlock or TimeBlock and append
 * it to GPanel. GPanel's procList holds the row order that Save reads, and editGroup fills
 * everything from an existing GroupBlock. Blocks drag vertically: checkOtherBlocks pushes
 * neighbours aside during the drag, and sortBlocks snaps the block into a 100-pixel slot on
 * release. Save packs the blocks into a GroupBlock, hands it to each registered GroupPanelListener
 * and then clears the form, while ExtPanel is one shared popup that edits a single exam's referrer
 * and note.
 */
package com.dalriria;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ncase.forms.referrer.ReferrerListener;
import ncase.forms.referrer.ReferrerManagement;
import ncase.query.InfoPanel;
import ncase.query.InfoPanelListener;
import ncase.query.QueryFactory;
import ncase.tree.RisListModel;
import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * Lays out its children by absolute bounds in doLayout and is the mouse listener for its four
 * buttons. The update and updateStr pair tells listeners whether Save is creating a group or
 * replacing the one passed to editGroup.
 */
public class GroupPanelEx extends TitledPanelEx implements InfoPanelListener, MouseListener
{
	/**
	 * True only while the pointer is over the Delete button, as set by mouseEntered and
	 * mouseExited. GPanel.sortBlocks reads it to ask whether a released block should be deleted.
	 */
	private boolean delReady = false;
	/**
	 * Set by editGroup and cleared after Save, after an accepted Cancel, or by setVisible with
	 * remove true. It is passed to listeners so they can tell a replacement from a new group.
	 */
	private boolean update = false;
	/**
	 * Pixel height of every row in GPanel. doLayout stacks rows at this pitch, sortBlocks snaps to
	 * multiples of it, and the drag code uses it as the block height when auto-scrolling.
	 */
	private final static int blockSize = 100;
	/**
	 * Height of the group information panel. resizePanel changes it, and doLayout places the block
	 * list just below it.
	 */
	private int infoHigh = 90;
	private int groupHeight = -1;
	private GIPanel infoPanel = null;
	private GPanel gPanel = null;
	private JScrollPane gScrollPane = null;
	private LabelButton saveButton = null;
	private LabelButton cancelButton = null;
	private LabelButton delButton = null;
	private LabelButton delAllButton = null;
	/**
	 * The string given to editGroup, handed back unchanged through fireSaveEvent. It is null while
	 * a new group is being built.
	 */
	private String updateStr = null;
	private Vector listeners = null;
	/**
	 * Becomes true when addExam or addOtherProcedure adds a row, and false again in cleanList and
	 * editGroup. Removing rows does not change it; wasEdited reports it.
	 */
	private boolean edited = false;

	public GroupPanelEx(String title)
	{
		super(title);

		infoPanel = new GIPanel(this, NCaseUI.getTranslation("Group General Information"));
		infoPanel.addIPListener(this);
		add(infoPanel);

		gPanel = new GPanel(this);

		// The block list scrolls vertically only. GPanel's preferred height grows with its
		// component count, which decides when the scroll bar appears.
		gScrollPane = new JScrollPane(gPanel,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		gScrollPane.setBorder(null);
		gScrollPane.setBackground(Color.white);
		add(gScrollPane);

		// Each button reports clicks to this panel's mouseClicked. The Delete button's enter and
		// exit events also drive delReady.
		delButton = new LabelButton(this, NCaseUI.getTranslation("Delete"), new Dimension(50,24));
		delButton.addMouseListener(this);
		add(delButton);

		delAllButton = new LabelButton(this, NCaseUI.getTranslation("Delete All"), new Dimension(65,24));
		delAllButton.addMouseListener(this);
		add(delAllButton);

		saveButton = new LabelButton(this, NCaseUI.getTranslation("Save"), new Dimension(50, 24));
		saveButton.addMouseListener(this);
		add(saveButton);

		cancelButton = new LabelButton(this, NCaseUI.getTranslation("Cancel"), new Dimension(50, 24));
		cancelButton.addMouseListener(this);
		add(cancelButton);
	}

	/**
	 * Calls saveGroup on the listeners in registration order. With no listener registered, the
	 * collected group goes nowhere.
	 */
	private void fireSaveEvent(String string, GroupBlock block, boolean update)
	{
		if(listeners != null)
		{
			for(int i=0; i < listeners.size(); i++)
				((GroupPanelListener)listeners.get(i)).saveGroup(string, block, update);
		}
	}

	/**
	 * Asks each listener in order whether cancelling is allowed. The first refusal returns false
	 * at once, and later listeners are not asked. With no listeners, or when all agree, it returns
	 * true and mouseClicked then clears the form.
	 */
	private boolean fireCancelEvent()
	{
		if(listeners != null)
		{
			GroupPanelListener l = null;
			for(int i=0; i < listeners.size(); i++)
			{
				l = (GroupPanelListener)listeners.get(i);
				if(l.cancelGroup())
				{
				}
				else
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Resets the form to a blank new group: clears the fields, makes the code editable again after
	 * editGroup locked it, restores icon 28 and removes every row. The icon tooltip holds only the
	 * number, which Save turns into a diary path.
	 */
	private void cleanList()
	{
		edited = false;
		infoPanel.codeField.setText(null);
		infoPanel.codeField.setEditable(true);
		titleLab.setText(NCaseUI.getTranslation("New Group"));
		infoPanel.nameField.setText(null);
		infoPanel.typeField.setText(null);
		infoPanel.descriptionField.setText(null);
		infoPanel.iconNum = 28;
		infoPanel.iconLabel.setIcon(NCaseUI.getIcon("diary/" + infoPanel.iconNum + ".png"));
		infoPanel.iconLabel.setToolTipText("" + infoPanel.iconNum);
		gPanel.removeAllItem();
	}

	/**
	 * Uses fixed margins: 30 pixels above for the title, then the info panel, then the block list,
	 * and a 30-pixel strip at the bottom for the buttons. For a 600 by 500 panel with infoHigh 90,
	 * the info panel sits at y 30 and the list at y 120 with height 500-60-90 = 350. The buttons
	 * sit at y 473.
	 */
	public void doLayout()
	{
		super.doLayout();

		Dimension d = getSize();
		if(infoPanel != null)
		{
			infoPanel.setBounds(2,30,d.width-4, infoHigh);
		}
		if(gScrollPane != null)
		{
			groupHeight = d.height -60 - infoHigh;
			gScrollPane.setBounds(2,30+infoHigh,d.width-4, groupHeight);
		}
		if(delButton != null)
			delButton.setLocation(5, d.height - 27);
		if(delAllButton != null)
			delAllButton.setLocation(60, d.height-27);
		// Save and Cancel are right-aligned; at width 600 they land at x 490 and 545, each 50
		// pixels wide.
		if(saveButton != null)
			saveButton.setLocation(d.width-110, d.height-27);
		if(cancelButton != null)
			cancelButton.setLocation(d.width-55, d.height-27);
	}

	/**
	 * Expects the item text to split on '|' into at least four fields, read as code, modality,
	 * description and body. Field 1 also picks the block colours through setCatagory. Setting the
	 * viewport view again revalidates the scroll pane, so it sees GPanel's taller preferred size.
	 */
	public void addExam(Object o)
	{
		edited = true;
		String[] str = ProcScrollRenderer.split(o.toString(), "|", true);
		ExamBlock eb = new ExamBlock(this, str[0], str[1], str[2], str[3]);
		eb.setCatagory(str[1]);
		gPanel.loadExam(eb);
		gScrollPane.setViewportView(gPanel);
	}

	/**
	 * Parses like addExam but passes false as the split's third argument. When field 1 is exactly
	 * "Editable Time Gap", fields 4, 5 and 6 become the value, minimum and maximum of a TimeBlock.
	 * Any other item becomes an ExamBlock built from fields 0 to 3.
	 */
	public void addOtherProcedure(Object o)
	{
		edited = true;
		String[] str = ProcScrollRenderer.split(o.toString(), "|", false);
		if(str[1].equals("Editable Time Gap"))
		{
			TimeBlock tb = new TimeBlock(this, str[4], str[5], str[6]);
			gPanel.loadTimeGap(tb);
		}
		else
		{
			ExamBlock eb = new ExamBlock(this, str[0], str[1], str[2], str[3]);
			eb.setCatagory(str[1]);
			gPanel.loadExam(eb);
		}
		gScrollPane.setViewportView(gPanel);
	}

	/**
	 * Rejects null and creates the list on first use. The same listener can be added more than
	 * once, and it is then called once per entry.
	 */
	public boolean addListener(GroupPanelListener l)
	{
		if(l == null)
			return false;
		if(listeners == null)
			listeners = new Vector();
		return listeners.add(l);
	}

	/**
	 * Returns false for null or before any listener was added; otherwise it removes the first
	 * matching entry.
	 */
	public boolean removeListener(GroupPanelListener l)
	{
		if(l == null)
			return false;
		if(listeners == null)
			return false;
		return listeners.remove(l);
	}

	/**
	 * Shows or hides the panel. When remove is true it also leaves edit mode and clears all rows,
	 * so the next showing starts as a new group.
	 */
	public void setVisible(boolean flag, boolean remove)
	{
		setVisible(flag);
		if(remove)
		{
			update = false;
			updateStr = null;
			cleanList();
		}
	}

	/**
	 * Loads an existing group for editing: update mode on, the code field locked, the title set to
	 * the group name, and each stored procedure rebuilt as a block in order. edited starts false,
	 * so wasEdited stays false until an item is added. gb.icon serves as both the icon path and
	 * the tooltip; if it ends with .png, Save keeps it unchanged.
	 */
	public void editGroup(String orgStr, GroupBlock gb)
	{
		edited = false;
		update = true;
		updateStr = orgStr;
		infoPanel.codeField.setText(gb.code);
		infoPanel.codeField.setEditable(false);
		titleLab.setText(gb.name);
		infoPanel.nameField.setText(gb.name);
		infoPanel.typeField.setText(gb.type);
		infoPanel.descriptionField.setText(gb.description);
		infoPanel.iconLabel.setIcon(NCaseUI.getIcon(gb.icon));
		infoPanel.iconLabel.setToolTipText(gb.icon);

		if(gb.procedures != null)
		{
			for(int i = 0; i < gb.procedures.size(); i++)
			{
				String[] str = (String[])gb.procedures.get(i);
				// Items shorter than three fields are padded to nine, as GroupBlock writes them. Any
				// other array whose length is not 9 is treated as a time gap with value, min and max
				// at indices 0 to 2.
				if(str.length < 3)
					str = new String[] {str[0], (str.length > 1 ? str[1] : ""), "", "", "", "", "", "", ""};
				// A 9-field array matches what Save writes for an ExamBlock: fields 4 and 5 are
				// the start and end tolerances, 6 and 7 the referrer id and name, and 8 the note.
				if(str.length == 9)
				{
					ExamBlock eb = new ExamBlock(this, str[0], str[1], str[2], str[3]);
					eb.setCatagory(str[1]);
					eb.earlyField.setText(str[4]);
					eb.lateField.setText(str[5]);
					eb.refID = str[6];
					eb.refName = str[7];
					eb.note = str[8];
					gPanel.loadExam(eb);
				}
				else
				{
					// Arrays of 3 to 8 fields, or more than 9, land here, and only indices 0 to 2
					// are read.
					TimeBlock tb = new TimeBlock(this, str[0], str[1], str[2]);
					gPanel.loadTimeGap(tb);
				}
			}
			gScrollPane.setViewportView(gPanel);
		}
		repaint();
	}

	/**
	 * Uses only the new height; board is not read. The relayout moves the block list and the
	 * buttons to match.
	 */
	public void resizePanel(Object board, int newHeight)
	{
		infoHigh = newHeight;
		doLayout();
	}

	/**
	 * Dispatches on which of the four buttons was clicked. Both delete actions need Yes in a
	 * confirm dialog; No, Cancel or closing the dialog leaves the rows unchanged.
	 */
	public void mouseClicked(MouseEvent ev)
	{
		Object obj = ev.getSource();
		if(obj.equals(delButton))
		{
			int res = JOptionPane.showConfirmDialog(this, NCaseUI.getTranslation("Do you really want to delete selected exam(s)?"));
			if(res == JOptionPane.YES_OPTION)
			{
				gPanel.removeSelectedItem();
			}
		}
		else if(obj.equals(delAllButton))
		{
			int res = JOptionPane.showConfirmDialog(this, NCaseUI.getTranslation("Do you really want to delete all exam(s)?"));
			if(res == JOptionPane.YES_OPTION)
			{
				gPanel.removeAllItem();
			}
		}
		else if(obj.equals(saveButton))
		{
			// Save first gathers the header fields. The icon tooltip is either a bare number from
			// the icon picker, which becomes a diary path (7 becomes diary/7.png), or a full path
			// from editGroup.
			String code = infoPanel.codeField.getText();
			String name = infoPanel.nameField.getText();
			String type = infoPanel.typeField.getText();
			String description = infoPanel.descriptionField.getText();
			String icon = infoPanel.iconLabel.getToolTipText();
			if(!icon.endsWith(".png"))
				icon = "diary/" + icon + ".png";
			// An empty code stops the save with a message and leaves the form as it is.
			if(code == null || code.length() < 1)
			{
				JOptionPane.showMessageDialog(this, NCaseUI.getTranslation("Please enter Group Code"));
				return;
			}
			// Zero or one row only triggers a confirmation, so a group with a single exam can
			// still be saved.
			if(gPanel.procList == null || gPanel.procList.size() < 2)
			{
				int res = JOptionPane.showConfirmDialog(this, NCaseUI.getTranslation("There is only ")+gPanel.procList.size()+NCaseUI.getTranslation(" exams in this group, would you still like to save it?"));
				if(res == JOptionPane.YES_OPTION)
				{
				}
				else
					return;
			}
			//collect data
			GroupBlock gb = new GroupBlock();
			gb.code = code;
			gb.name = name;
			gb.type = type;
			gb.description = description;
			if(icon != null && icon.length() > 0)
				gb.icon = icon;

			// Each row becomes a String array in display order: exams as 9 fields and time gaps as
			// 3. These are the same shapes editGroup reads back by length.
			for(int i = 0; i < gPanel.procList.size(); i++)
			{
				Object obj2 = gPanel.procList.get(i);
				if(obj2 instanceof ExamBlock)
				{
					ExamBlock eb = (ExamBlock)obj2;
					String[] str = new String[9];
					str[0] = eb.code.getText();
					str[1] = eb.modality.getText();
					str[2] = eb.description.getText();
					str[3] = eb.body.getText();
					str[4] = eb.earlyField.getText();
					str[5] = eb.lateField.getText();
					str[6] = eb.refID;
					str[7] = eb.refName;
					str[8] = eb.note;
					gb.procedures.add(str);
				}
				else if(obj2 instanceof TimeBlock)
				{
					TimeBlock tb = (TimeBlock)obj2;
					String[] str = new String[3];
					str[0] = tb.valueField.getText();
					str[1] = tb.minField.getText();
					str[2] = tb.maxField.getText();
					gb.procedures.add(str);
				}
			}

			// Listeners receive the original string from editGroup and the update flag. Afterwards
			// the form returns to a blank new group, whatever the listeners did.
			fireSaveEvent(updateStr, gb, update);
			update = false;
			updateStr = null;
			gb = null;
			cleanList();
		}
		else if(obj.equals(cancelButton))
		{
			// Only when every listener agrees is edit mode dropped and the form cleared; otherwise
			// the current edits stay on screen.
			if(fireCancelEvent())
			{
				update = false;
				updateStr = null;
				cleanList();
			}
		}
		obj = null;
		ev = null;
	}

	public boolean wasEdited()
	{
		return edited;
	}

	public void mouseEntered(MouseEvent ev)
	{
		if(ev.getSource().equals(delButton))
		{
			delReady = true;
		}
		ev = null;
	}

	public void mouseExited(MouseEvent ev)
	{
		if(ev.getSource().equals(delButton))
		{
			delReady = false;
		}
		ev = null;
	}

	public void mousePressed(MouseEvent ev)
	{
	}

	public void mouseReleased(MouseEvent ev)
	{
	}

	/**
	 * A draggable row holding a time gap as three editable texts: the value in the middle third,
	 * the minimum above and the maximum below. The captions are painted by hand rather than added
	 * as children, and each text field sits just right of its centred caption. The small select
	 * button toggles selected, which GPanel.removeSelectedItem reads.
	 */
	private static class TimeBlock extends JLabel implements MouseListener, MouseMotionListener
	{
		private GroupPanelEx outer = null;
		private boolean selected = false;
		/**
		 * Pointer y inside the block at press time; mouseDragged moves the block by the difference
		 * from it.
		 */
		private int startY = -1;
		private int order = -1;
		/**
		 * Dashed stroke, 5 pixels on and 5 off, used for the two vertical edge lines.
		 */
		private BasicStroke bs = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f, new float[]{5,5}, 0.0f);
		private Font valueFont = new Font("Arial", Font.BOLD, 14);
		private Font sideFont = new Font("Arial", Font.ITALIC, 12);
		private JLabel minLabel = null;
		private JLabel maxLabel = null;
		private JLabel valueLabel = null;
		private JTextField minField = null;
		private JTextField maxField = null;
		private JTextField valueField = null;
		private Point location = null;
		private String minStr = NCaseUI.getTranslation("Minimum time gap (mins):");
		private String maxStr = NCaseUI.getTranslation("Maximum time gap (mins):");
		private String valueStr = NCaseUI.getTranslation("Time gap (mins):");
		private SelectButton selectButton = null;
		private Color selectedCol = new Color(150, 255, 150);

		private TimeBlock(GroupPanelEx panel, String value, String min, String max)
		{
			super();
			outer = panel;
			setLayout(null);
			setCursor(new Cursor(Cursor.MOVE_CURSOR));
			addMouseListener(this);
			addMouseMotionListener(this);

			minLabel = new JLabel(minStr);
			minLabel.setHorizontalAlignment(JLabel.CENTER);
			minLabel.setVerticalAlignment(JLabel.CENTER);
			minLabel.setFont(sideFont);
			minLabel.setForeground(Color.gray);

			maxLabel = new JLabel(maxStr);
			maxLabel.setHorizontalAlignment(JLabel.CENTER);
			maxLabel.setVerticalAlignment(JLabel.CENTER);
			maxLabel.setFont(sideFont);
			maxLabel.setForeground(Color.gray);

			valueLabel = new JLabel(valueStr);
			valueLabel.setHorizontalAlignment(JLabel.CENTER);
			valueLabel.setVerticalAlignment(JLabel.CENTER);
			valueLabel.setFont(valueFont);
			valueLabel.setForeground(Color.gray);

			minField = new JTextField(min);
			minField.setOpaque(false);
			minField.setFont(sideFont);
			minField.setForeground(Color.gray);
			minField.setSelectionColor(Color.gray);
			minField.setBorder(null);
			add(minField);

			valueField = new JTextField(value);
			valueField.setOpaque(false);
			valueField.setFont(valueFont);
			valueField.setForeground(Color.gray);
			valueField.setSelectionColor(Color.gray);
			valueField.setBorder(null);
			add(valueField);

			maxField = new JTextField(max);
			maxField.setOpaque(false);
			maxField.setFont(sideFont);
			maxField.setForeground(Color.gray);
			maxField.setSelectionColor(Color.gray);
			maxField.setBorder(null);
			add(maxField);

			selectButton = new SelectButton();
			selectButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			selectButton.setBackground(Color.gray);
			selectButton.addMouseListener(this);
			add(selectButton);
		}

		/**
		 * Fills the band between x 10 and width-10, light green when selected. It paints each
		 * caption into its own third of the height through a clipped copy of the graphics, then
		 * draws dashed edge lines and restores the previous stroke. With the 100-pixel row height,
		 * each third is 33 pixels.
		 */
		protected void paintComponent(Graphics g)
		{
			Dimension d = getSize();
			Graphics2D g2d = (Graphics2D)g;

			if(selected)
				g2d.setColor(selectedCol);
			else
				g2d.setColor(Color.white);
			g2d.fillRect(10,0,d.width-20, d.height);

			int iSize = d.height/3;
			minLabel.setSize(d.width, iSize);
			minLabel.validate();
			minLabel.paint(g2d.create(0,0,d.width,iSize));

			valueLabel.setSize(d.width, iSize);
			valueLabel.validate();
			valueLabel.paint(g2d.create(0,iSize,d.width,iSize));

			maxLabel.setSize(d.width, iSize);
			maxLabel.validate();
			maxLabel.paint(g2d.create(0,iSize*2,d.width,iSize));

			Stroke bs = g2d.getStroke();
			g2d.setStroke(this.bs);
			g2d.setColor(Color.darkGray);
			g2d.drawLine(10,0,10,d.height);
			g2d.drawLine(d.width-10,0,d.width-10,d.height);
			g2d.setStroke(bs);
		}

		/**
		 * Places each field 3 pixels past the right end of its centred caption: iPoint is the
		 * blank margin on each side, so width-iPoint is where the text ends. For width 400 and a
		 * caption 160 wide, iPoint is 120 and the 30-pixel field starts at x 283. The select
		 * button is a square of height/4-10, 5 pixels in from the top right.
		 */
		public void doLayout()
		{
			Dimension d = getSize();

			int iSize = d.height/3;
			int iPoint = (d.width-minLabel.getFontMetrics(sideFont).stringWidth(minStr))/2;
			minField.setBounds(d.width-iPoint+3,1,30,iSize);

			iPoint=(d.width-valueLabel.getFontMetrics(valueFont).stringWidth(valueStr))/2;
			valueField.setBounds(d.width-iPoint+3,iSize,30,iSize);

			iPoint=(d.width-maxLabel.getFontMetrics(sideFont).stringWidth(maxStr))/2;
			maxField.setBounds(d.width-iPoint+3,iSize*2,30,iSize);

			iSize = d.height/4;
			selectButton.setBounds(d.width-iSize-5, 5, iSize-10, iSize-10);
		}

		/**
		 * The width here is nominal: GPanel.doLayout gives each row the full panel width and
		 * blockSize height regardless.
		 */
		public Dimension getPreferredSize()
		{
			return new Dimension(200, blockSize);
		}

		/**
		 * Only the select button toggles selection. The block copies the button's state so
		 * painting and removeSelectedItem see it.
		 */
		public void mouseClicked(MouseEvent ev)
		{
			if(ev.getSource().equals(selectButton))
			{
				selectButton.selected = !selectButton.selected;
				selected = selectButton.selected;
				repaint();
			}
			else
			{
			}
		}

		public void mouseEntered(MouseEvent ev)
		{
			if(ev.getSource().equals(this))
			{
				if(order == -1)
				{
				}
				repaint();
			}
			ev = null;
		}

		public void mouseExited(MouseEvent ev)
		{
			if(ev.getSource().equals(this))
			{
				if(order != -1)
				{
				}
				repaint();
			}
			ev = null;
		}

		/**
		 * Records the grab point and the block's position; mouseReleased clears both.
		 */
		public void mousePressed(MouseEvent ev)
		{
			if(ev.getSource().equals(this))
			{
				startY = ev.getY();
				if(order == -1)
				{
				}
				location = getLocation();
			}
			ev = null;
		}

		/**
		 * While the list is taller than its viewport, this first scrolls so the dragged block
		 * stays visible. It then moves the block by the pointer's offset from the grab point and
		 * lets GPanel shift one neighbour out of the way.
		 */
		public void mouseDragged(MouseEvent ev)
		{
			if(ev.getSource().equals(this))
			{
				Point p = getLocation();
				int pos = -1;
				int num = -1;
				int extent = -1;
				int vMax = -1;
				int vMin = -1;
				JScrollBar vs = null;
				if(outer.gPanel.getSize().height > outer.gScrollPane.getSize().height)
				{
					vs = outer.gScrollPane.getVerticalScrollBar();
					extent = vs.getVisibleAmount();
					vMax = vs.getMaximum();
					// pos is the block's top in viewport coordinates. Scrolling changes gPanel's
					// location, so the loop re-reads it. Example: a block at 40 with the panel
					// scrolled to 100 (location -100) gives pos -60, so the value becomes 40; then
					// pos is 0 and the loop ends. The loop also stops once the value reaches 0.
					while((pos = p.y + outer.gPanel.getLocation().y) < 0)
					{
						if(((num = vs.getValue()) > 0))
						{
							num += pos;
							if(num < 0)
								num = 0;
							vs.setValue(num);
						}
						else
							break;
					}
					// Mirror case for the block's bottom edge passing the viewport's bottom. It
					// scrolls down by the overflow, but never past the maximum minus the visible
					// amount.
					while(((pos = (p.y+blockSize)+outer.gPanel.getLocation().y) > outer.gScrollPane.getSize().height))
					{
						if((num = vs.getValue()) < vMax-extent)
						{
							num += pos - outer.gScrollPane.getSize().height;
							if(num + extent > vMax)
								num = vMax - extent;
							vs.setValue(num);
						}
						else
							break;
					}
					num = -1;
					extent = -1;
					vMax = -1;
					vMin = -1;
					vs = null;
				}

				// ev.getY() is measured inside the block, which moves with the drag, so this keeps
				// the grab offset. Grabbed at y 40 in a block at 200, a pointer now at 50 gives a
				// new top of 210.
				int newY = p.y + ev.getY()-startY;
				setLocation(p.x, newY);

				// The direction comes from this event alone: a pointer above the grab point counts
				// as moving up.
				boolean moveUp = ev.getY() < startY ? true : false;
				outer.gPanel.checkOtherBlocks(this, newY, this.location, moveUp);
				p = null;
			}
			ev = null;
		}

		/**
		 * On release, GPanel snaps the block to a slot and reorders procList; while delReady is
		 * set, it first offers to delete the block.
		 */
		public void mouseReleased(MouseEvent ev)
		{
			if(ev.getSource().equals(this))
			{
				Point p = getLocation();
				outer.gPanel.sortBlocks(this, p);
				startY = -1;
				if(order != -1)
				{
				}
				location = null;
				p = null;
			}
			ev = null;
		}

		public void mouseMoved(MouseEvent ev)
		{
		}

		/**
		 * Small square that shows a filled inner square when selected. Its own selected flag is
		 * the state the block copies.
		 */
		private class SelectButton extends JComponent
		{
			private boolean selected = false;

			private SelectButton()
			{
				super();
				selected = false;
				setLayout(null);
				setBackground(Color.darkGray);
			}

			protected void paintComponent(Graphics g)
			{
				Dimension d = getSize();
				Graphics2D g2d = (Graphics2D)g;
				g2d.setColor(getBackground());
				if(selected)
					g2d.fillRect(3, 3, d.width-6, d.height-6);
				g2d.drawRect(0,0,d.width-1,d.height-1);
				g2d = null;
			}
		}
	}

	/**
	 * A draggable row for one exam: a rounded card whose middle band, in a gradient colour, shows
	 * code, body, modality and description. Editable start and end tolerances sit above and below
	 * the band. The block also holds a referrer id, name and note, which are edited through
	 * ExtPanel. The constructor is private, so blocks are created only inside GroupPanelEx.
	 */
	static class ExamBlock extends JLabel implements MouseListener, MouseMotionListener
	{
		private GroupPanelEx outer = null;
		private boolean entered = false;
		private boolean selected = false;
		private int startY = -1;
		/**
		 * Band gradient colours, replaced by setCatagory. selectTop also tints the tolerance
		 * fields and the outline on hover.
		 */
		private Color selectTop = new Color(182, 83, 244);
		private Color selectedCol = new Color(150, 255, 150);
		private Color selectBot = new Color(135, 33, 237);
		private BasicStroke bs = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f, new float[]{5,5}, 0.0f);
		private Font sideFont = new Font("Arial", Font.ITALIC, 12);
		private JLabel code = null;
		private JLabel modality = null;
		private JLabel description = null;
		private JLabel body = null;
		private JLabel early = null;
		private JLabel late = null;
		private JLabel extra = null;
		private JTextField earlyField = null;
		private JTextField lateField = null;
		private Point location = null;
		private String earlyStr = NCaseUI.getTranslation("Start tolerance in minutes:");
		private String lateStr = NCaseUI.getTranslation("End tolerance in minutes:");
		/**
		 * Held only on the block. ExtPanel's Ok writes them, and Save copies them into fields 6 to
		 * 8.
		 */
		private String refID = null;
		private String refName = null;
		private String note = null;
		private SelectButton selectButton = null;
		private Image thumbnail = null;

		private ExamBlock(GroupPanelEx panel, String codeStr, String modalityStr, String descriptionStr, String bodyStr)
		{
			super();
			outer = panel;
			setLayout(null);
			setCursor(new Cursor(Cursor.MOVE_CURSOR));
			addMouseListener(this);
			addMouseMotionListener(this);

			early = new JLabel(earlyStr);
			early.setHorizontalAlignment(JLabel.CENTER);
			early.setVerticalAlignment(JLabel.CENTER);
			early.setFont(sideFont);

			late = new JLabel(lateStr);
			late.setHorizontalAlignment(JLabel.CENTER);
			late.setVerticalAlignment(JLabel.CENTER);
			late.setFont(sideFont);

			code = new JLabel(codeStr);
			code.setHorizontalAlignment(JLabel.LEFT);
			code.setVerticalAlignment(JLabel.CENTER);
			code.setForeground(Color.white);
			code.setFont(new Font("Arial", Font.BOLD, 12));

			body = new JLabel(bodyStr);
			body.setHorizontalAlignment(JLabel.CENTER);
			body.setVerticalAlignment(JLabel.CENTER);
			body.setForeground(Color.white);
			body.setFont(new Font("Arial", Font.BOLD, 12));

			modality = new JLabel(modalityStr);
			modality.setHorizontalAlignment(JLabel.RIGHT);
			modality.setVerticalAlignment(JLabel.CENTER);
			modality.setForeground(Color.white);
			modality.setFont(new Font("Arial", Font.BOLD, 12));

			description = new JLabel(descriptionStr);
			description.setHorizontalAlignment(JLabel.CENTER);
			description.setVerticalAlignment(JLabel.CENTER);
			description.setForeground(Color.white);
			description.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 12));

			// Both tolerances start at 15 until editGroup or the user overwrites them.
			earlyField = new JTextField("15");
			earlyField.setOpaque(false);
			earlyField.setFont(sideFont);
			earlyField.setForeground(Color.darkGray);
			earlyField.setSelectionColor(Color.darkGray);
			earlyField.setBorder(null);
			add(earlyField);

			lateField = new JTextField("15");
			lateField.setOpaque(false);
			lateField.setFont(sideFont);
			lateField.setForeground(Color.darkGray);
			lateField.setSelectionColor(Color.darkGray);
			lateField.setBorder(null);
			add(lateField);

			// Clicking this child opens the ExtPanel popup beside the block through
			// GPanel.addMore.
			extra = new GroupPanelExClosure(this);
			extra.setCursor(new Cursor(Cursor.HAND_CURSOR));
			extra.addMouseListener(this);
			add(extra);

			selectButton = new SelectButton();
			selectButton.setBackground(selectTop);
			selectButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			selectButton.addMouseListener(this);
			add(selectButton);
		}

		/**
		 * A case-insensitive match on "injection" switches to an orange band and select button and
		 * loads an injection thumbnail. Anything else, including null, gets the purple band and no
		 * thumbnail.
		 */
		public void setCatagory(String cata)
		{
			if("injection".equalsIgnoreCase(cata))
			{
				selectTop = new Color(244, 182, 83);
				selectBot = new Color(237, 135, 33);
				selectButton.setBackground(selectTop);
				thumbnail = new Thumbnail(NCaseUI.getIcon("injection.gif")).getImage();
			}
			else
			{
				selectTop = new Color(182, 83, 244);
				selectBot = new Color(135, 33, 237);
				thumbnail = null;
			}
		}

		/**
		 * Splits the height into quarters: the start caption in the top quarter, then code, body
		 * and modality side by side, then the description, then the end caption. The right-hand
		 * 2*iTop pixels of the band are left for the extra control. With the 100-pixel row and
		 * width 400, iTop is 25 and each of the three columns is (400-22-50)/3 = 109 wide.
		 */
		protected void paintComponent(Graphics g)
		{
			Dimension d = getSize();
			Graphics2D g2d = (Graphics2D)g;
			if(selected)
				g2d.setColor(selectedCol);
			else
				g2d.setColor(Color.white);
			g2d.fillRoundRect(0, 0, d.width-1, d.height-1,15,15);

			int iTop = d.height/4;
			g2d.setPaint(new GradientPaint(0.0f, iTop, selectTop, 0.0f, d.height-1-iTop, selectBot));
			g2d.fillRect(1, iTop, d.width-2, d.height-1-iTop*2);

			if(thumbnail != null)
			{
				// The thumbnail fills a square of height/2-8 at the band's left edge, which is 42
				// pixels for a 100-pixel row.
				g.drawImage(thumbnail, 10, d.height/4+4, d.height/2-8, d.height/2-8, null);
			}

			int w = (d.width - 22 - iTop*2)/3;
			if(entered)
				early.setForeground(selectTop);
			else
				early.setForeground(Color.darkGray);
			early.setSize(d.width, iTop);
			early.validate();
			early.paint(g2d.create(0,0,d.width,iTop));

			code.setSize(w, iTop);
			code.validate();
			code.paint(g2d.create(10,iTop,w,iTop));

			body.setSize(w, iTop);
			body.validate();
			body.paint(g2d.create(11+w,iTop,w,iTop));

			modality.setSize(w, iTop);
			modality.validate();
			modality.paint(g2d.create(d.width-11-w-iTop*2,iTop,w,iTop));

			description.setSize(d.width-22-iTop*2, iTop);
			description.validate();
			description.paint(g2d.create(10,iTop*2,d.width-22-iTop*2,iTop));

			if(entered)
				late.setForeground(selectTop);
			else
				late.setForeground(Color.darkGray);
			late.setSize(d.width, iTop);
			late.validate();
			late.paint(g2d.create(0,d.height-iTop,d.width,iTop));

			Stroke bs = g2d.getStroke();
			// On hover, the dashed grey outline becomes a solid one in the band colour.
			if(!entered)
			{
				g2d.setStroke(this.bs);
				g2d.setColor(Color.darkGray);
			}
			else
				g2d.setColor(selectTop);

			g2d.drawRoundRect(0, 0, d.width-1, d.height-1,15,15);
			g2d.setStroke(bs);
			d = null;
			g2d = null;
			g = null;
			iTop = 0;
			w = 0;
			bs = null;
		}

		/**
		 * Uses the same caption-relative placement as TimeBlock, with 20-pixel fields a quarter of
		 * the height minus 2 tall. extra is a square of 2*iSize-10 at the right of the band, and
		 * the select button sits at the top right; at height 100 these are 40 and 15 pixels.
		 */
		public void doLayout()
		{
			Dimension d = getSize();

			int iSize = d.height/4-2;
			int iPoint = (d.width-code.getFontMetrics(sideFont).stringWidth(earlyStr))/2;
			earlyField.setBounds(d.width-iPoint+3,1,20,iSize);

			iPoint=(d.width-late.getFontMetrics(sideFont).stringWidth(lateStr))/2;
			lateField.setBounds(d.width-iPoint+3,d.height-iSize-1,20,iSize);

			iSize = d.height/4;
			extra.setBounds(d.width-iSize*2-5, iSize+4, iSize*2-10, iSize*2-10);

			selectButton.setBounds(d.width-iSize-5, 5, iSize-10, iSize-10);
			d = null;
			iSize = 0;
			iPoint = 0;
		}

		public Dimension getPreferredSize()
		{
			return new Dimension(200, 80);
		}

		/**
		 * Compares by reference: the select button toggles selection and extra opens the popup for
		 * this block.
		 */
		public void mouseClicked(MouseEvent ev)
		{
			Object obj = ev.getSource();
			if(obj == selectButton)
			{
				selectButton.selected = !selectButton.selected;
				selected = selectButton.selected;
				repaint();
			}
			else if(obj == extra)
			{
				outer.gPanel.addMore(this);
			}
			else
			{
			}
			obj = null;
			ev = null;
		}

		/**
		 * The block also listens on its select button and on extra, so the highlight turns on when
		 * the pointer enters either child as well as the block itself.
		 */
		public void mouseEntered(MouseEvent ev)
		{
			Object o = ev.getSource();
			if(o.equals(this)||o.equals(selectButton)||o.equals(extra))
			{
				entered = true;
				earlyField.setForeground(selectTop);
				lateField.setForeground(selectTop);
				repaint();
			}
			o = null;
			ev = null;
		}

		public void mouseExited(MouseEvent ev)
		{
			Object o = ev.getSource();
			if(o.equals(this)||o.equals(selectButton)||o.equals(extra))
			{
				entered = false;
				earlyField.setForeground(Color.darkGray);
				lateField.setForeground(Color.darkGray);
				repaint();
			}
			o = null;
			ev = null;
		}

		public void mousePressed(MouseEvent ev)
		{
			if(ev.getSource().equals(this))
			{
				startY = ev.getY();
				requestFocus();
				location = getLocation();
			}
			ev = null;
		}

		/**
		 * Same auto-scroll and move logic as TimeBlock.mouseDragged; the bottom test again takes
		 * blockSize as the block's height.
		 */
		public void mouseDragged(MouseEvent ev)
		{
			if(ev.getSource().equals(this))
			{
				Point p = getLocation();
				int pos = -1;
				int num = -1;
				int extent = -1;
				int vMax = -1;
				int vMin = -1;
				JScrollBar vs = null;
				if(outer.gPanel.getSize().height > outer.gScrollPane.getSize().height)
				{
					vs = outer.gScrollPane.getVerticalScrollBar();
					extent = vs.getVisibleAmount();
					vMax = vs.getMaximum();
					while((pos = p.y + outer.gPanel.getLocation().y) < 0)
					{
						if(((num = vs.getValue()) > 0))
						{
							num += pos;
							if(num < 0)
								num = 0;
							vs.setValue(num);
						}
						else
							break;
					}
					while(((pos = (p.y+blockSize)+outer.gPanel.getLocation().y) > outer.gScrollPane.getSize().height))
					{
						if((num = vs.getValue()) < vMax-extent)
						{
							num += pos - outer.gScrollPane.getSize().height;
							if(num + extent > vMax)
								num = vMax - extent;
							vs.setValue(num);
						}
						else
							break;
					}
					num = -1;
					extent = -1;
					vMax = -1;
					vMin = -1;
					vs = null;
				}

				int newY = p.y + ev.getY()-startY;
				setLocation(p.x, newY);

				boolean moveUp = ev.getY() < startY ? true : false;
				outer.gPanel.checkOtherBlocks(this, newY, this.location, moveUp);
				p = null;
			}
			ev = null;
		}

		public void mouseReleased(MouseEvent ev)
		{
			if(ev.getSource().equals(this))
			{
				Point p = getLocation();
				outer.gPanel.sortBlocks(this, p);
				startY = -1;
				location = null;
				p = null;
			}
			ev = null;
		}

		public void mouseMoved(MouseEvent ev)
		{
		}

		private class SelectButton extends JComponent
		{
			private boolean selected = false;

			private SelectButton()
			{
				super();
				selected = false;
				setLayout(null);
				setBackground(Color.darkGray);
			}

			protected void paintComponent(Graphics g)
			{
				Dimension d = getSize();
				Graphics2D g2d = (Graphics2D)g;
				g2d.setColor(getBackground());
				if(selected)
					g2d.fillRect(3, 3, d.width-6, d.height-6);
				g2d.drawRect(0,0,d.width-1,d.height-1);
				g2d = null;
			}
		}
	}

	/**
	 * Holds the rows at absolute positions. procList is their order and is what doLayout, Save and
	 * sortBlocks rely on, while the component list also includes the hidden movingLabel popup.
	 */
	private static class GPanel extends JPanel
	{
		private GroupPanelEx outer = null;
		/**
		 * One popup shared by every exam; addMore moves it and points it at the clicked block.
		 */
		private ExtPanel movingLabel = null;
		private Vector procList = null;

		private GPanel(GroupPanelEx panel)
		{
			super();
			procList = new Vector();
			outer = panel;
			setLayout(null);
			setBackground(Color.white);

			movingLabel = new ExtPanel(panel, new Dimension(300, 170));
			movingLabel.setVisible(false);
			add(movingLabel);
			panel = null;
		}

		/**
		 * Places the popup so its right edge meets the left edge of the block's extra control, at
		 * the control's height. If it would run past the panel's bottom, it is pushed up. Example:
		 * block at y 300, extra at 29, panel height 400 and popup height 170 give 329+170 > 400,
		 * so y becomes 230.
		 */
		private void addMore(ExamBlock eb)
		{
			Point pb = eb.getLocation();
			Point pe = eb.extra.getLocation();
			Dimension d = movingLabel.getSize();
			int y = pb.y + pe.y;
			if(y + d.height > getSize().height)
				y = getSize().height - d.height;
			movingLabel.setLocation(pb.x+pe.x-d.width, y);
			movingLabel.setParent(eb);
			movingLabel.setVisible(true);
			repaint();
			eb = null;
			pb = null;
			pe = null;
			d = null;
		}

		/**
		 * Appends to both procList and the component list; the row gets its position at the next
		 * doLayout.
		 */
		private void loadExam(ExamBlock eb)
		{
			procList.add(eb);
			add(eb);
			eb = null;
		}

		private void loadTimeGap(TimeBlock tb)
		{
			procList.add(tb);
			add(tb);
			tb = null;
		}

		/**
		 * Stacks rows in procList order, each blockSize high and full width, so row i starts at
		 * i*100.
		 */
		public void doLayout()
		{
			Dimension d = getSize();
			int height = 0;
			for(int i = 0; i < procList.size(); i++)
			{
				Component com = (Component)procList.get(i);
				com.setBounds(0,height, d.width, blockSize);
				com.doLayout();
				height += blockSize;
				com = null;
			}
			d = null;
		}

		/**
		 * getComponentCount includes movingLabel, so three rows report a height of 400.
		 */
		public Dimension getPreferredSize()
		{
			return new Dimension(200, blockSize*getComponentCount());
		}

		/**
		 * Runs on every drag step. It finds the first other row whose near half the dragged top
		 * edge (moving up) or bottom edge (moving down) has entered, shifts that one row by a
		 * block the opposite way, and stops. Moving up with y 120 over a row at 100: 120 lies
		 * between 100 and 150, so that row moves to 200. Moving down with y 160 over a row at 200:
		 * the bottom edge at 260 lies between 250 and 300, so that row moves to 100.
		 */
		private  void checkOtherBlocks(JComponent comTemp, int y, Point location, boolean moveUp)
		{
			Point pTemp = null;
			JComponent comT = null;
			for(int i = 0; i < procList.size(); i++)
			{
				comT = (JComponent)procList.get(i);
				if(comT.equals(comTemp))
				{
				}
				else
				{
					pTemp = comT.getLocation();
					if(moveUp&&(y > pTemp.y && y < (pTemp.y+(blockSize/2))))
					{
						comT.setLocation(pTemp.x, pTemp.y + blockSize);
						return;
					}
					else if(!moveUp&&(y+blockSize > pTemp.y+(blockSize/2) && y+blockSize < pTemp.y+blockSize))
					{
						comT.setLocation(pTemp.x, pTemp.y - blockSize);
						return;
					}
				}
			}
			pTemp = null;
			comT = null;
		}

		/**
		 * Snaps the released row to the nearest multiple of blockSize, clamped to the last
		 * occupied slot, then moves it to that index in procList. Only the dragged row is
		 * repositioned; the others keep the places checkOtherBlocks gave them. Example: y 230
		 * leaves remainder 30, below 50, so slot 200 and index 2; y 270 rounds up to slot 300 and
		 * index 3.
		 */
		private void sortBlocks(JComponent comTemp, Point location)
		{
			if(outer.delReady)
			{
				// Any answer but Yes falls through to the normal snap.
				int res = JOptionPane.showConfirmDialog(this, NCaseUI.getTranslation("Do you really want to delete this exam?"));
				if(res == JOptionPane.YES_OPTION)
				{
					remove(comTemp);
					procList.remove(comTemp);
				}
				else
				{
					//{{find the right location for the moved com
					int order = -1;
					if(location.y % blockSize < blockSize/2)
						order =( location.y/blockSize)*blockSize;
					else
						order =( location.y/blockSize)*blockSize+blockSize;
					// Java division truncates toward zero, so y -150 gives remainder -50 and slot
					// -100, which this clamp raises to 0. With three rows, any slot above 200 is
					// clamped to 200.
					if(order < 0)
						order = 0;
					else if(order > (procList.size()-1)* blockSize)
						order = (procList.size()-1)* blockSize;

					//relocate com

					comTemp.setLocation(location.x, order);
					order = order / blockSize;

					// sort procList order
					procList.remove(comTemp);
					procList.insertElementAt(comTemp, order);
				}
			}
			else
			{
				//{{find the right location for the moved com
				int order = -1;
				if(location.y % blockSize < blockSize/2)
					order =( location.y/blockSize)*blockSize;
				else
					order =( location.y/blockSize)*blockSize+blockSize;
				if(order < 0)
					order = 0;
				else if(order > (procList.size()-1)* blockSize)
					order = (procList.size()-1)* blockSize;

				//relocate com
				comTemp.setLocation(location.x, order);
				order = order / blockSize;

				// sort procList order
				procList.remove(comTemp);
				procList.insertElementAt(comTemp, order);
			}

			comTemp = null;
			location = null;
		}

		/**
		 * removeAll also detaches movingLabel, so it is added back. procList is replaced with a
		 * new empty list.
		 */
		private void removeAllItem()
		{
			procList.removeAllElements();
			procList = new Vector();
			removeAll();
			add(movingLabel);
			repaint();
		}

		/**
		 * Walks backwards so each removal does not shift the entries still to be visited, then
		 * relays out so the remaining rows close up.
		 */
		private void removeSelectedItem()
		{
			Object obj = null;
			ExamBlock eb = null;
			TimeBlock tb = null;
			for(int i = procList.size()-1; i >= 0; i--)
			{
				obj = procList.get(i);
				if(obj instanceof ExamBlock)
				{
					eb = (ExamBlock)obj;
					if(eb.selected)
					{
						remove(eb);
						procList.remove(eb);
					}
				}
				else if(obj instanceof TimeBlock)
				{
					tb = (TimeBlock)obj;
					if(tb.selected)
					{
						remove(tb);
						procList.remove(tb);
					}
				}
				obj = null;
				eb = null;
				tb = null;
			}
			doLayout();
			repaint();
		}
	}

	/**
	 * The 300 by 170 popup for an exam's extra data: a referrer name chosen through a
	 * ReferrerManagement dialog, and a free-text note. Values are staged here and copied into the
	 * parent ExamBlock only on Ok; Cancel hides the popup and discards them.
	 */
	private static class ExtPanel extends JLabel implements MouseListener, ReferrerListener
	{
		private GroupPanelEx outer = null;
		private Color selectTop = new Color(182, 244, 83);
		private Color selectBot = new Color(135, 237, 33);
		private Dimension dimension = null;
		private ExamBlock parent = null;
		private JLabel referrerLabel = null;
		private JTextArea noteFiled = null;
		private JScrollPane notePane = null;
		private LabelButton refSelect = null;
		private LabelButton okBut = null;
		private LabelButton canBut = null;
		/**
		 * Referrer id from the last dataSelected call, or the parent's id after setParent.
		 */
		private String id = null;
		private ReferrerManagement referrerDialog = null;

		private ExtPanel(GroupPanelEx panel, Dimension d)
		{
			super();
			outer = panel;
			initialReferrerDialog();
			dimension = d;
			setText(null);
			setIcon(null);
			setLayout(null);
			setSize(dimension);
			JLabel label = new JLabel(NCaseUI.getTranslation("This Procedure Requires") + "...");
			label.setSize(dimension.width-20,20);
			label.setLocation(10,10);
			label.setForeground(Color.darkGray);
			label.setFont(new Font("Arial", Font.BOLD, 12));
			add(label);

			refSelect = new LabelButton(panel, NCaseUI.getTranslation("Select"), new Dimension(50, 20));
			refSelect.setLocation(10, 35);
			refSelect.setEnabled(false);
			add(refSelect);

			referrerLabel = new JLabel();
			referrerLabel.setSize(dimension.width-80,20);
			referrerLabel.setLocation(70,35);
			referrerLabel.setForeground(Color.darkGray);
			referrerLabel.setFont(new Font("Arial", Font.BOLD, 12));
			add(referrerLabel);

			label = new JLabel(NCaseUI.getTranslation("Notes"));
			label.setSize(dimension.width-20,20);
			label.setLocation(10,60);
			label.setForeground(Color.darkGray);
			label.setFont(new Font("Arial", Font.BOLD, 12));
			add(label);

			noteFiled = new JTextArea();
			noteFiled.setSize(dimension.width-20,50);
			noteFiled.setWrapStyleWord(true);
			noteFiled.setLineWrap(true);
			notePane = new JScrollPane(noteFiled, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			notePane.setSize(dimension.width-20,50);
			notePane.setLocation(10,80);
			add(notePane);

			okBut = new LabelButton(panel, NCaseUI.getTranslation("Ok"), new Dimension(50,20));
			okBut.setLocation(10,140);
			okBut.addMouseListener(this);
			add(okBut);

			canBut = new LabelButton(panel, NCaseUI.getTranslation("Cancel"), new Dimension(50,20));
			canBut.setLocation(65,140);
			canBut.addMouseListener(this);
			add(canBut);
			label = null;
		}

		/**
		 * Called from the constructor while referrerDialog is still null, so there the else branch
		 * builds the dialog, attaches the RIS connection when one exists, and centres the dialog
		 * on screen. A 600 by 400 dialog on a 1920 by 1080 screen lands at 660, 340.
		 */
		private void initialReferrerDialog()
		{
			if(referrerDialog != null)
			{
				referrerDialog.setOrgTreeEnabled(false);
				referrerDialog.addReferrerListener(this);
				referrerDialog.openConnection();
			}
			else
			{
				referrerDialog = ReferrerManagement.getInstance(NCaseUI.getParentFrame(this), NCaseUI.getTranslation(NCaseUI.getTranslation("Referrer Selector")), true, false, this);
				RisListModel model = QueryFactory.getRisConnection();
				if(model != null)
					referrerDialog.setRis(model);
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				Dimension d = referrerDialog.getSize();
				referrerDialog.setBounds((screen.width-d.width)/2, (screen.height-d.height)/2, d.width, d.height);
			}
		}

		/**
		 * Loads the clicked exam's stored referrer and note into the popup. It must run before Ok,
		 * which writes back into parent.
		 */
		private  void setParent(ExamBlock eb)
		{
			parent = eb;
			id = parent.refID;
			referrerLabel.setText(parent.refName);
			noteFiled.setText(parent.note);
			eb = null;
		}

		/**
		 * Paints a rounded card with a vertical green gradient and a dark outline, sized to the
		 * fixed dimension rather than the current size.
		 */
		protected void paintComponent(Graphics g)
		{
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			//draw gradient background
			g2d.setPaint(new GradientPaint(0.0f, 0.0f, selectTop, 0.0f, dimension.height, selectBot));
			g2d.fillRoundRect(0,0,dimension.width-1,dimension.height-1,15,15);

			g2d.setColor(Color.darkGray);
			g2d.drawRoundRect(0,0,dimension.width-1,dimension.height-1,15,15);
			g2d = null;
		}

		/**
		 * Ok copies the staged id, name and note into the parent block, then clears parent and the
		 * fields. Cancel clears them without copying.
		 */
		public void mouseClicked(MouseEvent ev)
		{
			Object obj = ev.getSource();
			if(obj.equals(refSelect))
			{
				referrerDialog.setVisible(true);
			}
			else if(obj.equals(okBut))
			{
				setVisible(false);
				parent.refID = id;
				parent.refName = referrerLabel.getText();
				parent.note = noteFiled.getText();
				parent = null;
				referrerLabel.setText(null);
				noteFiled.setText(null);
			}
			else if(obj.equals(canBut))
			{
				setVisible(false);
				parent = null;
				referrerLabel.setText(null);
				noteFiled.setText(null);
			}
			ev = null;
			obj = null;
		}

		public void mouseEntered(MouseEvent ev)
		{
		}

		public void mouseExited(MouseEvent ev)
		{
		}

		public void mousePressed(MouseEvent ev)
		{
		}

		public void mouseReleased(MouseEvent ev)
		{
		}

		/**
		 * Stores the chosen referrer's id and name for the next Ok and closes the dialog; address,
		 * phone and fax are not kept.
		 */
		public void dataSelected(String id, String name, String address, String phone, String fax)
		{
			this.id = id;
			referrerLabel.setText(name);
			referrerDialog.setVisible(false);
		}

		public void dataDeleted(String[] id, String[] code, String[] name, String[] address, String[] contact)
		{
		}

		public void dataUpdated(String[] id, String[] code, String[] name, String[] address, String[] contact)
		{
		}

		public void dataImported()
		{
		}
	}

	/**
	 * Header form for the group's code, name, type, description and icon. GroupPanelEx reads and
	 * writes the fields directly, and clicking the icon steps through numbered diary icons.
	 */
	private static class GIPanel extends InfoPanel
	{
		private GroupPanelEx outer = null;
		/**
		 * Current icon number in the 1 to 50 cycle; the icon's tooltip mirrors it as text.
		 */
		private int iconNum = 28;
		private JLabel codeLabel = null;
		private JLabel nameLabel = null;
		private JLabel typeLabel = null;
		private JLabel descriptionLabel = null;
		private JLabel iconLabel = null;
		private JTextField codeField = null;
		private JTextField nameField = null;
		private JTextField typeField = null;
		private JTextField descriptionField = null;

		private GIPanel(GroupPanelEx panel, String title)
		{
			super(title);
			outer = panel;

			codeLabel = new JLabel(NCaseUI.getTranslation("Group Code:"));
			codeLabel.setFont(new Font("Arial", Font.PLAIN, 12));
			codeLabel.setForeground(Color.darkGray);
			codeLabel.setHorizontalAlignment(JLabel.RIGHT);
			add(codeLabel);
			codeField = new JTextField();
			codeField.setFont(new Font("Arial", Font.PLAIN, 12));
			codeField.setForeground(Color.darkGray);
			codeField.setSelectionColor(Color.darkGray);
			add(codeField);

			nameLabel = new JLabel(NCaseUI.getTranslation("Group Name:"));
			nameLabel.setFont(new Font("Arial", Font.PLAIN, 12));
			nameLabel.setForeground(Color.darkGray);
			nameLabel.setHorizontalAlignment(JLabel.RIGHT);
			add(nameLabel);
			nameField = new JTextField();
			nameField.setFont(new Font("Arial", Font.PLAIN, 12));
			nameField.setForeground(Color.darkGray);
			nameField.setSelectionColor(Color.darkGray);
			add(nameField);

			typeLabel = new JLabel(NCaseUI.getTranslation("Type or Modality:"));
			typeLabel.setFont(new Font("Arial", Font.PLAIN, 12));
			typeLabel.setForeground(Color.darkGray);
			typeLabel.setHorizontalAlignment(JLabel.RIGHT);
			add(typeLabel);
			typeField = new JTextField();
			typeField.setFont(new Font("Arial", Font.PLAIN, 12));
			typeField.setForeground(Color.darkGray);
			typeField.setSelectionColor(Color.darkGray);
			add(typeField);

			descriptionLabel = new JLabel(NCaseUI.getTranslation("Group Description:"));
			descriptionLabel.setFont(new Font("Arial", Font.PLAIN, 12));
			descriptionLabel.setForeground(Color.darkGray);
			descriptionLabel.setHorizontalAlignment(JLabel.RIGHT);
			add(descriptionLabel);
			descriptionField = new JTextField();
			descriptionField.setFont(new Font("Arial", Font.PLAIN, 12));
			descriptionField.setForeground(Color.darkGray);
			descriptionField.setSelectionColor(Color.darkGray);
			add(descriptionField);

			iconLabel = new JLabel();
			iconLabel.setOpaque(true);
			iconLabel.setBackground(Color.white);
			iconLabel.setHorizontalAlignment(JLabel.CENTER);
			iconLabel.setVerticalAlignment(JLabel.CENTER);
			iconLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			iconLabel.setIcon(NCaseUI.getIcon("diary/" + iconNum + ".png"));
			iconLabel.setToolTipText("" + iconNum);
			iconLabel.addMouseListener(new IconMouse());
			add(iconLabel);

			setSize(100,100);
		}

		/**
		 * Reserves 65 pixels for the icon and splits the rest into two columns. The first third
		 * holds code and type, the remaining two thirds hold name and description, and each label
		 * is sized to the wider of its pair. For width 700, iWid is 635, the left column is 211
		 * wide and the right column 424, starting at x 221. iY splits the spare height into three
		 * equal gaps around the two rows.
		 */
		public void doLayout()
		{
			super.doLayout();

			Dimension d = getSize();
			int iWid = d.width - 65;
			int iW = iWid/3;
			int iSpace = 10;
			int iHeight = 10;
			int topSpace = 12;
			int height = codeField.getPreferredSize().height;

			// 1 row
			Dimension d1 = codeLabel.getPreferredSize();
			Dimension d2 = typeLabel.getPreferredSize();
			int llWid = d1.width;
			if(d2.width > llWid)
				llWid = d2.width;

			int iY = (d.height - (d1.height+d2.height+topSpace))/3;
			codeLabel.setBounds(10, topSpace+iY, llWid, d1.height);
			typeLabel.setBounds(10, topSpace+2*iY + d1.height , llWid, d2.height);

			codeField.setBounds(iSpace+llWid, iHeight+iY, iW-(llWid+4),height);
			typeField.setBounds(iSpace+llWid, iHeight+2*iY+d1.height, iW-(llWid+4),height);

			// 2 row
			iW=iWid-iW;

			d1 = nameLabel.getPreferredSize();
			d2 = descriptionLabel.getPreferredSize();
			llWid = d1.width;
			if(d2.width > llWid)
				llWid = d2.width;

			nameLabel.setBounds(10+(iWid-iW), topSpace+iY, llWid, d1.height);
			descriptionLabel.setBounds(10+(iWid-iW), topSpace+2*iY+d1.height, llWid, d2.height);

			nameField.setBounds(iSpace+llWid+(iWid-iW), iHeight+iY, iW-(llWid+4),height);
			descriptionField.setBounds(iSpace+llWid+(iWid-iW), iHeight+2*iY+d1.height, iW-(llWid+4),height);

			// The 50-pixel icon square sits 5 pixels from the right edge, vertically centred and
			// shifted 5 pixels down.
			iconLabel.setBounds(d.width-55, 5+(d.height-50)/2, 50, 50);
			d = null;
			d1 = null;
			d2 = null;
		}

		private class IconMouse implements MouseListener
		{
			IconMouse()
			{
			}

			/**
			 * Each click advances the icon, wrapping from 50 back to 1, and stores the bare number
			 * in the tooltip, which Save converts to a path.
			 */
			public void mouseClicked(MouseEvent ev)
			{
				if(ev.getSource().equals(iconLabel))
				{
					iconNum++;
					if(iconNum > 50)
						iconNum = 1;
					iconLabel.setIcon(NCaseUI.getIcon("diary/" + iconNum + ".png"));
					iconLabel.setToolTipText("" + iconNum);
				}
				ev = null;
			}

			/**
			 * A dark border marks the icon as clickable while the pointer is over it.
			 */
			public void mouseEntered(MouseEvent ev)
			{
				if(ev.getSource().equals(iconLabel))
				{
					iconLabel.setBorder(BorderFactory.createLineBorder(Color.darkGray));
				}
				ev = null;
			}

			public void mouseExited(MouseEvent ev2)
			{
				if(ev2.getSource().equals(iconLabel))
				{
					iconLabel.setBorder(null);
				}
				ev2 = null;
			}

			public void mousePressed(MouseEvent ev)
			{
			}

			public void mouseReleased(MouseEvent ev)
			{
			}
		}
	}
}
