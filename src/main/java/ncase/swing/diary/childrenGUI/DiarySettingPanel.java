/*
 * Builds a fixed 600 by 400 settings panel with a "Layout" tab for the minimum and maximum day
 * durations and a "Symbols" tab that lets each value of a chosen field be given one of 20 icons,
 * plus SAVE, OK and CANCEL buttons. An outside controller registers one set of handlers through
 * addHandler and then routes each event back in through the isSetting… methods, which both
 * identify the source and record which row or icon was hit. Later calls such as
 * displaySettingWeekIndPanel and setSettingWeekImage act on those recorded indices, so the
 * matching isSetting… call must come first. Edits stay in memory until setProperty copies them
 * into the NCaseUI properties and saveProperty writes those out.
 */
package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import ncase.swing.MouseHandler;
import ncase.util.NCaseUI;

public class DiarySettingPanel extends JPanel {

	private static final long serialVersionUID = 20070510165210L;
	// static
	private static final Color BRICK_COLOR = new Color(230, 238, 255);
	/**
	 * Background of symbol cells with no icon and of rows past the end of the list; BRICK_COLOR
	 * above shades the even-indexed rows.
	 */
	private static final Color DEFAULT_COLOR = new Color(255, 154, 105);

	// ----- instance fields -----
	private Dimension bgSize;

	private JLabel title = new JLabel("SETTING");

	private JTabbedPane tabbedPanel;

	private DayPane dayPane;

	private WeekPane weekPane;

	public DiaryButton okButton;
	public DiaryButton cancelButton;
	public DiaryButton saveButton;

	/**
	 * Holds the last index given to setWeekSelectField and is returned by getWeekSelectFiled as
	 * stored, whatever the combo box selects later.
	 */
	private int filterField;

	public DiarySettingPanel() {
		initializePanel(new Dimension(600, 400));
	}

	// ********************************************************************
	// * PRIVATE MEHTODS
	// ********************************************************************
	private void initializePanel(Dimension bgSize) {

		this.bgSize = bgSize;
		setSize(this.bgSize);
		setPreferredSize(this.bgSize);
		setMinimumSize(this.bgSize);
		setMaximumSize(this.bgSize);
		// With no layout manager every child below needs an explicit size and location, which is
		// why each one is set by hand.
		setLayout(null);

		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setLocation(0, 0);
		title.setSize(this.bgSize.width, 20);

		// panels
		this.dayPane = new DayPane(this);
		this.dayPane.setSize(new Dimension(571, 320));

		this.weekPane = new WeekPane(this);
		this.weekPane.setSize(new Dimension(571, 320));

		this.tabbedPanel = new JTabbedPane();
		this.tabbedPanel.setSize(571, 320);
		this.tabbedPanel.setLocation(15, 25);
		this.tabbedPanel.addTab("Layout", this.dayPane);
		this.tabbedPanel.addTab("Symbols", this.weekPane);

		// buttons
		this.saveButton = new DiaryButton("SAVE");
		this.saveButton.setButSize(100, 30);
		// With a width of 600 the centre is 300, so SAVE sits at x 145, OK at 250 and CANCEL at
		// 355: three 100-wide buttons with 5-pixel gaps, centred on OK.
		this.saveButton.setLocation((this.bgSize.width / 2) - (100 + 55), 350);
		this.saveButton.setEnabled(false);

		this.okButton = new DiaryButton("OK");
		this.okButton.setButSize(100, 30);
		this.okButton.setLocation((this.bgSize.width / 2) - 50, 350);

		this.cancelButton = new DiaryButton("CANCEL");
		this.cancelButton.setButSize(100, 30);
		this.cancelButton.setLocation((this.bgSize.width / 2) + 55, 350);

		// The indices only set stacking order; positions come from the setLocation calls above.
		this.add(this.title, 0);
		this.add(this.tabbedPanel, 1);
		this.add(this.saveButton, 2);
		this.add(this.okButton, 3);
		this.add(this.cancelButton, 4);

		// Starts hidden; the controller has to make it visible.
		this.setVisible(false);
	}

	/**
	 * Paints a translucent white rounded backdrop and a white framed inner area without calling
	 * super, using the fixed 600 by 400 size set in initializePanel.
	 */
	public void paintComponent(Graphics graphics) {
		Graphics2D g2d = (Graphics2D) graphics;
		g2d.setColor(new Color(255, 255, 255, 100));
		g2d.fillRoundRect(0, 0, 600, 400, 10, 10);
		g2d.setColor(Color.white);
		g2d.fillRect(10, 20, 580, 370);
		g2d.setColor(Color.lightGray);
		g2d.drawRect(10, 20, 580, 370);
		g2d.drawRoundRect(0, 0, 599, 399, 10, 10);
	}

	/**
	 * One ActionHandler receives the DEFAULT, SAVE, OK, CANCEL, combo and RESET events, so the
	 * handler tells them apart with the isSetting… methods; the mouse handler also covers the
	 * symbol cells and the icon picker.
	 */
	public void addHandler(ActionHandler actionHandler, AdjustmentHandler adjustmentHandler,
			MouseHandler mouseHandler) {
		this.dayPane.defaultButton.addActionListener(actionHandler);
		this.saveButton.addActionListener(actionHandler);
		this.okButton.addActionListener(actionHandler);
		this.cancelButton.addActionListener(actionHandler);
		this.weekPane.addHandler(actionHandler, adjustmentHandler, mouseHandler);
		this.addMouseListener(mouseHandler);
		this.addMouseMotionListener(mouseHandler);
	}

	// ********************************************************************
	// * CONTROL MEHTODS
	// ********************************************************************
	public void setWeekFieldNames(String[] fieldNames) {
		this.weekPane.setWeekFieldNames(fieldNames);
	}

	public void setTabIndex(int index) {
		this.tabbedPanel.setSelectedIndex(index);
	}

	/**
	 * A combo box with no selection reports -1, which is mapped to 0 so callers always get a
	 * usable index.
	 */
	public int getWeekSelectIndex() {
		int index = this.weekPane.fieldComboBox.getSelectedIndex();
		return (index < 0 ? 0 : index);
	}

	/**
	 * A null list is ignored and the rows keep showing the previous values.
	 */
	public void setWeekList(ArrayList list) {

		if (list != null)
			this.weekPane.setWeekFieldValues(list);
	}

	/**
	 * Needs isSettingWeekImage to have recorded the row and isSettingWeekIndictor the chosen icon,
	 * because both indices are read here.
	 */
	public void setSettingWeekImage() {
		this.weekPane.setWeekImage();
	}

	/**
	 * Meant to receive the scroll bar value, which becomes the list index shown in the first row.
	 */
	public void moveSettingWeekScroll(int firstIndex) {
		this.weekPane.moveWeekField(firstIndex);
	}

	/**
	 * Shows the icon picker next to the row recorded by the last isSettingWeekImage call.
	 */
	public void displaySettingWeekIndPanel() {
		this.weekPane.displayIndPanel();
	}

	/**
	 * If the picker is hidden, the click clears the recorded row's symbol; if it is showing, the
	 * click only closes it. The clear has to run before selectImage is reset to -1, because it
	 * reads that row.
	 */
	public void offSettingWeekIndPanel() {

		if (!this.weekPane.indicatorPanel.isVisible())
			this.weekPane.setOffWeekImage();

		this.weekPane.selectImage = -1;
		this.weekPane.indicatorPanel.setVisible(false);
	}

	public boolean isSettingDayDefault(Object o) {
		return this.dayPane.defaultButton.equals(o);
	}

	public boolean isSettingWeekCombo(Object o) {
		return this.weekPane.fieldComboBox.equals(o);
	}

	public boolean isSettingWeekScroll(Object o) {
		return this.weekPane.scrolBar.equals(o);
	}

	public boolean isSettingWeekImage(Object o) {

		return this.weekPane.isWeekImage(o);
	}

	/**
	 * Besides answering, this records the hit icon as 0 to 19 (or -1 on a miss) for
	 * setSettingWeekImage to use.
	 */
	public boolean isSettingWeekIndictor(Object o) {

		for (int i = 0; i < this.weekPane.indicatorPanel.labels.length; i++) {

			if (this.weekPane.indicatorPanel.labels[i].equals(o)) {
				this.weekPane.indicatorPanel.selected = i;
				return true;
			}
		}

		this.weekPane.indicatorPanel.selected = -1;
		return false;
	}

	public boolean isSettingWeekReset(Object o) {
		return this.weekPane.resetButton.equals(o);
	}

	/**
	 * Restores the default durations of 10 and 120 minutes only in the fields; they reach the
	 * properties when setProperty runs.
	 */
	public void resetDay() {
		this.dayPane.minField.setText("10");
		this.dayPane.maxField.setText("120");
		this.saveButton.setEnabled(true);
	}

	public void resetWeek() {
		this.weekPane.resetImage();
		this.saveButton.setEnabled(true);
	}

	/**
	 * Deletions run before additions so that a value cleared and then given an icon again, which
	 * stays in the deletion map, ends with its new key written. setWeekList must have supplied a
	 * list first, since the week pane iterates it.
	 */
	public void setProperty() {
		this.weekPane.removeProperty();
		this.weekPane.setProperty();
		this.dayPane.setProperty();
	}

	/**
	 * A failed write is only printed; the method returns normally either way.
	 */
	public void saveProperty() {

		try {
			NCaseUI.saveLocalProps();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	public int getWeekSelectFiled() {
		return this.filterField;
	}

	/**
	 * Selecting by index must stay within the names given to setWeekSelectField's combo box
	 * through setWeekFieldNames.
	 */
	public void setWeekSelectField(int filed) {
		this.filterField = filed;
		this.weekPane.fieldComboBox.setSelectedIndex(filed);
	}

	// ********************************************************************
	// * CHILDREN CLASS
	// ********************************************************************

	// ********************************************************************
	// * WEEK PANE
	// ********************************************************************
	private static class WeekPane extends DiaryPanelTemplate {

		private static final long serialVersionUID = 20070511104314L;
		/**
		 * List index shown in the first of the 10 rows; row i displays list entry topIndex + i.
		 */
		private int topIndex;
		/**
		 * Row 0 to 9 hit by the last isWeekImage call, or -1.
		 */
		private int selectImage;

		/**
		 * The field values being edited, in display order, replaced by setWeekFieldValues.
		 */
		private ArrayList list;
		/**
		 * Maps a field value to its icon path, e.g. "diary/3.png", for the values that currently
		 * have a symbol.
		 */
		private HashMap imgList;
		/**
		 * Maps a field value to the full property key to delete, filled when a symbol is cleared
		 * or reset and emptied only by setWeekFieldValues.
		 */
		private HashMap delList;

		private DefaultComboBoxModel fieldComboBoxModel;

		private DiaryButton resetButton;

		private DayTitle fieldLabels;
		private DayTitle imageLabel;

		private JComboBox fieldComboBox;

		private JLabel fieldLabel;
		private JLabel[] fieldValues;
		private JLabel[] fieldImage;

		private JScrollBar scrolBar;

		private IndicatorPane indicatorPanel;

		private final DiarySettingPanel settingPanel;

		public WeekPane(DiarySettingPanel settingPanel) {

			this.settingPanel = settingPanel;

			this.topIndex = 0;
			this.selectImage = -1;

			setupPanel();
		}

		private void setupPanel() {

			// indicator panel
			this.indicatorPanel = new IndicatorPane(this);
			// Added at index 0 below, the top of the stacking order, so when shown it paints over
			// the rows it covers.
			this.indicatorPanel.setVisible(false);

			// labels
			this.fieldLabel = new JLabel("Choose a field: ");
			this.fieldLabel.setSize(100, 25);
			this.fieldLabel.setLocation(25, 10);

			// others
			this.fieldComboBox = new JComboBox();
			this.fieldComboBox.setSize(150, 25);
			this.fieldComboBox.setLocation(125, 10);

			this.resetButton = new DiaryButton("RESET");
			this.resetButton.setButSize(100, 25);
			this.resetButton.setLocation(300, 10);

			// fieldLabels
			this.fieldLabels = new DayTitle();
			this.fieldLabels.setLabelTitle("Field Value");
			this.fieldLabels.setBounds(25, 45, 450, 20);

			// imageLabels
			this.imageLabel = new DayTitle();
			this.imageLabel.setLabelTitle("Indicator");
			this.imageLabel.setBounds(474, 45, 65, 20);

			// scroll
			this.scrolBar = new JScrollBar(JScrollBar.VERTICAL, this.topIndex, 10, 0, 10);
			// The bar starts at value 0 with extent 10 over 0 to 10, so it cannot move until
			// setWeekFieldValues raises the maximum.
			this.scrolBar.setSize(20, 200);
			this.scrolBar.setLocation(520, 65);

			// add
			this.add(this.indicatorPanel, 0);
			this.add(this.fieldLabel, 1);
			this.add(this.fieldComboBox, 2);
			this.add(this.resetButton, 3);
			this.add(this.fieldLabels, 4);
			this.add(this.imageLabel, 5);
			this.add(this.scrolBar, 6);

			this.fieldValues = new JLabel[10];
			this.fieldImage = new JLabel[10];

			for (int i = 0; i < 10; i++) {

				// field values labels.
				this.fieldValues[i] = new JLabel();
				this.fieldValues[i].setSize(450, 20);
				// Rows are 20 pixels tall from y 65, so row 9 ends at 265, inside the 280-high
				// frame.
				this.fieldValues[i].setLocation(25, 65 + (i * 20));
				this.fieldValues[i].setHorizontalAlignment(SwingConstants.CENTER);
				this.fieldValues[i].setOpaque(true);

				// image label
				this.fieldImage[i] = new JLabel();
				this.fieldImage[i].setSize(45, 20);
				// Symbol cells start at x 474, right after the 450-wide value label that starts at
				// 25.
				this.fieldImage[i].setLocation(474, 65 + (i * 20));
				this.fieldImage[i].setHorizontalAlignment(SwingConstants.CENTER);
				this.fieldImage[i].setOpaque(true);

				// Each insert at 6 + i pushes earlier rows back in stacking order; rows do not
				// overlap, so only the picker at index 0 needs to stay on top.
				this.add(this.fieldValues[i], 6 + i);
				this.add(this.fieldImage[i], 6 + i);
			}

		}

		/**
		 * The model is created on first use and then refilled, so repeated calls replace the names
		 * rather than appending.
		 */
		public void setWeekFieldNames(String[] fieldNames) {

			if (this.fieldComboBoxModel == null) {
				this.fieldComboBoxModel = new DefaultComboBoxModel();
				this.fieldComboBox.setModel(this.fieldComboBoxModel);
			}

			this.fieldComboBoxModel.removeAllElements();

			for (int i = 0; i < fieldNames.length; i++) {
				this.fieldComboBoxModel.addElement(fieldNames[i]);
			}
		}

		/**
		 * Any open picker is hidden and the view returns to the top; both maps are rebuilt, so
		 * pending deletions for the earlier list are dropped.
		 */
		public void setWeekFieldValues(ArrayList list) {

			this.indicatorPanel.setVisible(false);
			this.list = null;
			this.list = list;

			this.topIndex = 0;

			this.imgList = new HashMap();
			this.delList = new HashMap();

			// The property keys use the combo box's current selection, so the field must be
			// selected before the values arrive.
			loadProperty(list);

			int listCount = list.size();
			String tempValue = null;
			Dimension imageD;

			// scroll bar
			if (listCount < 10) {

				// With fewer than 10 values the bar is hidden and symbol cells widen to 65 (474 to
				// 539) over its column; otherwise they are 45 wide (474 to 519), ending before the
				// bar at 520.
				this.scrolBar.setVisible(false);
				this.scrolBar.setEnabled(false);
				imageD = new Dimension(65, 20);
			} else {
				this.scrolBar.setValue(this.topIndex);
				// Maximum equals the count and extent is 10, so with 25 values the value runs 0 to
				// 15, showing entries 15 to 24 at the bottom; with exactly 10 it cannot move.
				this.scrolBar.setMaximum(listCount);
				this.scrolBar.setEnabled(true);
				this.scrolBar.setVisible(true);
				imageD = new Dimension(45, 20);
			}

			for (int i = 0; i < 10; i++) {

				if (i < listCount) {
					this.fieldValues[i].setText((String) list.get(i));

					// Shading follows the list index, not the row, so a value keeps its stripe
					// while scrolling.
					if (i % 2 == 0)
						this.fieldValues[i].setBackground(BRICK_COLOR);
					else
						this.fieldValues[i].setBackground(Color.white);

					tempValue = (String) this.imgList.get((String) list.get(i));

					if (tempValue == null) {
						this.fieldImage[i].setBackground(DEFAULT_COLOR);

						if (i < this.list.size())
							this.fieldImage[i].setText("Click");
						else
							this.fieldImage[i].setText("");

						this.fieldImage[i].setIcon(null);

					} else {

						this.fieldImage[i].setBackground(Color.white);
						this.fieldImage[i].setText("");
						this.fieldImage[i].setIcon(NCaseUI.getIcon(tempValue));
					}

				} else {
					this.fieldValues[i].setText("");
					this.fieldValues[i].setBackground(DEFAULT_COLOR);
					this.fieldImage[i].setText("");
				}

				this.fieldImage[i].setSize(imageD);
			}
		}

		/**
		 * Reads "Diary.Symbol.<selected field>.<value>" for each value and records the ones that
		 * have an icon path.
		 */
		public void loadProperty(ArrayList list) {

			for (int i = 0; i < list.size(); i++) {

				String key = (String) list.get(i);

				String value = NCaseUI.getString("Diary.Symbol." + this.fieldComboBox.getSelectedItem() + "." + key);

				if (value != null)
					this.imgList.put(key, value);
			}
		}

		/**
		 * Writes each value's icon path under the same key pattern loadProperty reads.
		 */
		public void setProperty() {

			for (int i = 0; i < this.list.size(); i++) {

				String key = (String) this.list.get(i);
				String value = (String) this.imgList.get(key);
				if (value != null) {
					NCaseUI.addProperty("Diary.Symbol." + this.fieldComboBox.getSelectedItem() + "." + key, value);
				}
			}
		}

		/**
		 * Removes the keys gathered in delList for the values of the current list.
		 */
		public void removeProperty() {

			for (int i = 0; i < this.list.size(); i++) {

				String key = (String) this.list.get(i);
				String value = (String) this.delList.get(key);

				if (value != null) {
					NCaseUI.removeProperty(value);
				}
			}
		}

		/**
		 * Redraws the 10 rows for entries firstIndex to firstIndex + 9, using the same colouring
		 * and symbol rules as setWeekFieldValues.
		 */
		public void moveWeekField(int firstIndex) {

			this.topIndex = firstIndex;
			String tempValue;

			int startInex = this.topIndex;
			int endIndex = this.topIndex + 10;

			for (int i = startInex; i < endIndex; i++) {

				if (i < this.list.size()) {
					// Subtracting the start maps a list index back to a row 0 to 9; e.g. with
					// firstIndex 4, entry 7 goes to row 3.
					this.fieldValues[i - startInex].setText((String) this.list.get(i));

					if (i % 2 == 0)
						this.fieldValues[i - startInex].setBackground(BRICK_COLOR);
					else
						this.fieldValues[i - startInex].setBackground(Color.white);

					tempValue = (String) this.imgList.get((String) this.list.get(i));

					if (tempValue == null) {
						this.fieldImage[i - startInex].setBackground(DEFAULT_COLOR);

						if (i < this.list.size())
							this.fieldImage[i - startInex].setText("Click");
						else
							this.fieldImage[i - startInex].setText("");

						this.fieldImage[i - startInex].setIcon(null);

					} else {
						this.fieldImage[i - startInex].setBackground(Color.white);
						this.fieldImage[i - startInex].setText("");
						this.fieldImage[i - startInex].setIcon(NCaseUI.getIcon(tempValue));
					}

				} else {
					this.fieldValues[i - startInex].setText("");
					this.fieldValues[i - startInex].setBackground(DEFAULT_COLOR);
					this.fieldImage[i - startInex].setText("");
				}
			}
		}

		/**
		 * Every symbol cell and every picker icon reports to the same mouse handler, which uses
		 * isWeekImage and isSettingWeekIndictor to tell them apart.
		 */
		public void addHandler(ActionHandler actionHandler, AdjustmentHandler adjustmentHandler, MouseHandler mouseHandler) {

			this.fieldComboBox.addActionListener(actionHandler);
			this.resetButton.addActionListener(actionHandler);
			this.scrolBar.addAdjustmentListener(adjustmentHandler);

			for (int i = 0; i < this.fieldImage.length; i++)
				this.fieldImage[i].addMouseListener(mouseHandler);

			this.indicatorPanel.addHandler(mouseHandler);
		}

		/**
		 * Only rows that hold a value open the picker; its y is clamped so the 100-high panel
		 * stays in view: row 6 at y 185 gives 285 > 280 and moves to 180, while row 5 at 165
		 * stays.
		 */
		public void displayIndPanel() {

			if (this.selectImage + this.topIndex < this.list.size()) {
				Point p = this.fieldImage[this.selectImage].getLocation();

				// keep the indicator panel inside the pane near the bottom
				p.y = (p.y + 100) > 280 ? 180 : p.y;

				this.indicatorPanel.setLocation(p);
				this.indicatorPanel.setVisible(true);
			}
		}

		/**
		 * Stores "diary/N.png" with N = selected + 1, the same file the picker shows at that
		 * position, for the value in the recorded row, then updates the cell and closes the
		 * picker.
		 */
		public void setWeekImage() {

			this.imgList.put((String) this.list.get(this.topIndex + this.selectImage), "diary/" + (this.indicatorPanel.selected + 1)
					+ ".png");

			this.fieldImage[this.selectImage].setIcon(NCaseUI.getIcon("diary/" + (this.indicatorPanel.selected + 1) + ".png"));
			this.fieldImage[this.selectImage].setBackground(Color.white);
			this.fieldImage[this.selectImage].setText("");
			this.indicatorPanel.setVisible(false);
			this.indicatorPanel.selected = -1;
		}

		/**
		 * Queues the value's key for deletion, drops its icon and shows "Click" again; rows past
		 * the end of the list are left unchanged.
		 */
		public void setOffWeekImage() {

			if (this.selectImage + this.topIndex < this.list.size()) {

				String key = (String) this.list.get(this.topIndex + this.selectImage);

				this.delList.put(key, "Diary.Symbol." + this.fieldComboBox.getSelectedItem() + "." + key);
				this.imgList.remove(key);

				this.fieldImage[this.selectImage].setIcon(null);
				this.fieldImage[this.selectImage].setBackground(DEFAULT_COLOR);

				this.fieldImage[this.selectImage].setText("Click");
				this.indicatorPanel.setVisible(false);
				this.indicatorPanel.selected = -1;
			}
		}

		/**
		 * Queues a deletion for every value that had a symbol, including ones scrolled out of
		 * view, then clears all 10 cells.
		 */
		public void resetImage() {

			String key;

			for (int i = 0; i < this.list.size(); i++) {

				key = (String) this.list.get(i);

				if (((String) this.imgList.get(key)) != null) {

					this.delList.put(key, "Diary.Symbol." + this.fieldComboBox.getSelectedItem() + "." + key);
					this.imgList.remove(key);
				}
			}

			for (int i = 0; i < 10; i++) {

				this.fieldImage[i].setIcon(null);

				// Only rows that hold a value get the "Click" prompt; rows past the end are blank
				// but still use DEFAULT_COLOR.
				if (i + this.topIndex < this.list.size())
					this.fieldImage[i].setText("Click");
				else
					this.fieldImage[i].setText("");

				this.fieldImage[i].setBackground(DEFAULT_COLOR);
				this.indicatorPanel.setVisible(false);
				this.indicatorPanel.selected = -1;
			}

		}

		/**
		 * Records which symbol cell was hit, or -1, as the input for displayIndPanel, setWeekImage
		 * and setOffWeekImage.
		 */
		public boolean isWeekImage(Object o) {

			for (int i = 0; i < this.fieldImage.length; i++) {
				if (this.fieldImage[i].equals(o)) {
					this.selectImage = i;
					return true;
				}
			}

			this.selectImage = -1;
			return false;
		}

		// ********************************************************************
		// * PRIVATE CLASS
		// ********************************************************************
		private static class IndicatorPane extends JPanel {

			private static final long serialVersionUID = 20070514093334L;

			/**
			 * 20 icon choices; label i shows "diary/(i+1).png".
			 */
			private JLabel[] labels;

			/**
			 * Index of the last icon hit, or -1; set from DiarySettingPanel.isSettingWeekIndictor.
			 */
			private int selected;
			private final WeekPane weekPane;

			public IndicatorPane(WeekPane weekPane) {

				this.weekPane = weekPane;
				this.selected = -1;

				initPanel();
				setupPanel();
			}

			private void initPanel() {

				Dimension size = new Dimension(100, 100);

				this.setSize(size);
				this.setPreferredSize(size);
				this.setMaximumSize(size);
				this.setMinimumSize(size);
				this.setLayout(null);
			}

			private void setupPanel() {

				this.labels = new JLabel[20];

				for (int i = 0; i < this.labels.length; i++) {

					this.labels[i] = new JLabel();
					this.labels[i].setSize(20, 20);
					this.labels[i].setIcon(NCaseUI.getIcon("diary/" + (i + 1) + ".png"));
					this.labels[i].setIconTextGap(0);
					this.labels[i].setBorder(null);
					this.labels[i].setText(null);
					// Laid out by column in 4 columns of 5: i / 5 picks the column and i % 5 the
					// row, so icon 7 sits at x 20, y 40.
					this.labels[i].setLocation(20 * (i / 5), 20 * (i % 5));
					this.add(this.labels[i], i);
				}
			}

			public void addHandler(MouseHandler mouseHandler) {
				for (int i = 0; i < this.labels.length; i++) {
					this.labels[i].addMouseListener(mouseHandler);
				}
			}

		}// IndicatorPane
	}// WeekPane
	// ********************************************************************
	// * DAY PANE
	// ********************************************************************

	private static class DayPane extends DiaryPanelTemplate {

		private static final long serialVersionUID = 20070515154358L;

		public DiaryButton defaultButton;

		private JLabel minLabel;
		private JLabel maxLabel;
		private JLabel minUnitLabel;
		private JLabel maxUnitLabel;

		private JTextField minField;
		private JTextField maxField;

		private final DiarySettingPanel settingPanel;

		public DayPane(DiarySettingPanel settingPanel) {

			this.settingPanel = settingPanel;
			// new
			// label
			this.minLabel = new JLabel("Minimum time duration: ");
			this.maxLabel = new JLabel("Maximum time duration: ");
			this.minUnitLabel = new JLabel("minutes");
			this.maxUnitLabel = new JLabel("minutes");

			// new
			// textField
			this.minField = new JTextField();
			this.maxField = new JTextField();

			// set size, location
			this.minLabel.setSize(150, 25);
			this.minLabel.setLocation(15, 20);

			this.maxLabel.setSize(150, 25);
			this.maxLabel.setLocation(15, 50);

			this.minField.setSize(50, 25);
			this.minField.setLocation(165, 20);

			this.maxField.setSize(50, 25);
			this.maxField.setLocation(165, 50);

			this.minUnitLabel.setSize(50, 25);
			this.minUnitLabel.setLocation(220, 20);

			this.maxUnitLabel.setSize(50, 25);
			this.maxUnitLabel.setLocation(220, 50);

			// new
			// button
			this.defaultButton = new DiaryButton("DEFAULT");
			this.defaultButton.setButSize(80, 25);
			this.defaultButton.setLocation(480, 5);

			KeyHandler handler = new KeyHandler();
			this.minField.addKeyListener(handler);
			this.maxField.addKeyListener(handler);

			// init
			String value = NCaseUI.getString("Diary.Day.MinDur");
			// Falls back to 10 and 120 minutes when no value is stored, the same values resetDay
			// restores.
			this.minField.setText(value == null ? "10" : value);

			value = NCaseUI.getString("Diary.Day.MaxDur");
			this.maxField.setText(value == null ? "120" : value);

			// add
			this.add(this.minLabel, 0);
			this.add(this.minField, 0);
			this.add(this.minUnitLabel, 0);

			this.add(this.maxLabel, 1);
			this.add(this.maxField, 1);
			this.add(this.maxUnitLabel, 1);

			this.add(this.defaultButton, 2);

		}

		public void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);

			Graphics2D g2d = (Graphics2D) graphics;
			g2d.setColor(Color.gray);
			g2d.drawRect(5, 5, 470, 280);
		}

		/**
		 * Nothing is written unless both fields parse as integers.
		 */
		public void setProperty() {

			if (isVaild() != 1)
				return;

			NCaseUI.addProperty("Diary.Day.MinDur", this.minField.getText());
			NCaseUI.addProperty("Diary.Day.MaxDur", this.maxField.getText());
		}

		/**
		 * Returns -1 if the minimum does not parse, -2 if the maximum does not (checked only after
		 * the minimum parses), and 1 otherwise.
		 */
		public int isVaild() {

			int min;
			int max;

			try {
				min = Integer.parseInt(this.minField.getText());
			} catch (Exception e) {
				return -1;
			}

			try {
				max = Integer.parseInt(this.maxField.getText());
			} catch (Exception e) {
				return -2;
			}

			return 1;
		}

		private class KeyHandler implements KeyListener {

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
			}

			/**
			 * Any typed key enables SAVE, even one that leaves the text unchanged.
			 */
			public void keyTyped(KeyEvent e) {

				DayPane.this.settingPanel.saveButton.setEnabled(true);
			}
		}
	}
}// DiarySettingPanel
