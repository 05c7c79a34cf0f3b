/*
 * Builds a fixed-size white panel that collects a study's operators, an optional reporter and
 * authoriser, and its start and end dates and times. The constructor pins the panel's size and
 * calls setupPanel, which creates every component, applies the configuration flags and creates the
 * configured number of operator rows. Because there is no layout manager, doLayout places
 * everything by hand: it stacks the operator rows, then any enabled reporter and authoriser rows,
 * then two rows of date and time fields, and finally sets the panel height to fit. Clicking the
 * end icon of the last operator row appends another row, and the getters read the entered text
 * back as Vectors.
 */
package ncase.forms.postproc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import ncase.swing.SimpleFieldEntryPanel;
import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

public class StudyInfoPanel
				extends JPanel
				implements MouseListener{

	/**
	 * Size given to the constructor and applied as the current, preferred, minimum and maximum
	 * size.
	 */
	private Dimension dimension;
	private SimpleFieldEntryPanel sfepRadiographer,
	                              sfepReporter,
	                              sfepAuthorisedBy;

	/**
	 * Operator rows in display order, and index 0 is always sfepRadiographer. setupPanel leaves at
	 * least one row here, which doLayout, the getters and the mouse handlers rely on when they
	 * read the first or last element.
	 */
	protected Vector vctOperators;
	/**
	 * Height computed at the end of each doLayout pass.
	 */
	private int preferredHeight;

	private JLabel lblStartDate, lblEndDate,
	               lblStartTime, lblEndTime;
	protected JTextField txfStartDate, txfEndDate,
	                     txfStartTime, txfEndTime;
	private JLabel lblCalStart, lblCalEnd,
	               lblTimeStart, lblTimeEnd;
	/**
	 * One icon instance is shared by both calendar labels, and the other by both time labels.
	 */
	private Thumbnail thnCal, thnTime;

	/**
	 * These flags are read once, when the class is loaded, so every panel in the process uses the
	 * same values.
	 */
	private static boolean
	    USE_REP	    = NCaseUI.getBoolean("PostProcessing.recordReporter",
	                                         false),
	    USE_AUTH	= NCaseUI.getBoolean("PostProcessing.showAuthorisedBy",
	                                         false);
	/**
	 * Parsed with Integer.parseInt in setupPanel, so a non-numeric value throws when a panel is
	 * built. Values of 1 or less give a single operator row.
	 */
	private static String
		NUM_OPS		= NCaseUI.getString("PostProcessing.numberOfOps",
	                                         "2");
	/**
	 * When false, the date fields cannot be edited or focused and the calendar icons are hidden;
	 * the time icons are shown either way.
	 */
	private static boolean
		MAN_DATES	= NCaseUI.getBoolean("PostProcessing.useManualDateEntry",
	                                         false);

	public StudyInfoPanel(){
		this(new Dimension(600, 300));
	}

	public StudyInfoPanel(Dimension dimension){
		this.dimension = dimension;
		setSize(this.dimension);
		setPreferredSize(this.dimension);
		setMaximumSize(this.dimension);
		setMinimumSize(this.dimension);
		// With a null layout, the doLayout override below places every child.
		setLayout(null);
		setupPanel();
	}

	private void setupPanel(){
		setBackground(Color.white);
		lblStartDate = new JLabel();
		lblEndDate = new JLabel();
		lblStartTime = new JLabel();
		lblEndTime = new JLabel();
		txfStartDate = new JTextField();
		txfEndDate = new JTextField();
		txfStartTime = new JTextField();
		txfEndTime = new JTextField();
		lblCalStart = new JLabel();
		lblCalEnd = new JLabel();
		lblTimeStart = new JLabel();
		lblTimeEnd = new JLabel();
		thnCal = new Thumbnail(NCaseUI.getIcon("calendar.gif"));
		thnCal.setPreferredSize(new Dimension(30, 30));
		thnTime = new Thumbnail(NCaseUI.getIcon("status/pending.gif"));

		lblStartDate.setText(NCaseUI.getTranslation("Start Date (dd Mmm yyyy) : "));
		lblStartDate.setHorizontalAlignment(SwingConstants.RIGHT);
		lblStartDate.setFont(new Font("Arial", Font.BOLD, 12));
		lblStartDate.setForeground(Color.darkGray);
		lblEndDate.setText(NCaseUI.getTranslation("End Date (dd Mmm yyyy) : "));
		lblEndDate.setHorizontalAlignment(SwingConstants.RIGHT);
		lblEndDate.setFont(new Font("Arial", Font.BOLD, 12));
		lblEndDate.setForeground(Color.darkGray);
		lblStartTime.setText(NCaseUI.getTranslation("Start Time (hh:mm) : "));
		lblStartTime.setHorizontalAlignment(SwingConstants.RIGHT);
		lblStartTime.setFont(new Font("Arial", Font.BOLD, 12));
		lblStartTime.setForeground(Color.darkGray);
		lblEndTime.setText(NCaseUI.getTranslation("End Time (hh:mm) : "));
		lblEndTime.setHorizontalAlignment(SwingConstants.RIGHT);
		lblEndTime.setFont(new Font("Arial", Font.BOLD, 12));
		lblEndTime.setForeground(Color.darkGray);
		txfStartDate.setFont(new Font("Arial", Font.BOLD, 12));
		txfStartDate.setBorder(new CompoundBorder(new LineBorder(Color.lightGray, 1),
		                                          new EmptyBorder(0, 5, 0, 0)));
		txfStartDate.setForeground(Color.darkGray);
		txfEndDate.setFont(new Font("Arial", Font.BOLD, 12));
		txfEndDate.setBorder(new CompoundBorder(new LineBorder(Color.lightGray, 1),
		                                        new EmptyBorder(0, 5, 0, 0)));
		txfEndDate.setForeground(Color.darkGray);
		txfStartTime.setFont(new Font("Arial", Font.BOLD, 12));
		txfStartTime.setBorder(new CompoundBorder(new LineBorder(Color.lightGray, 1),
		                                          new EmptyBorder(0, 5, 0, 0)));
		txfStartTime.setForeground(Color.darkGray);
		txfEndTime.setFont(new Font("Arial", Font.BOLD, 12));
		txfEndTime.setBorder(new CompoundBorder(new LineBorder(Color.lightGray, 1),
		                                        new EmptyBorder(0, 5, 0, 0)));
		txfEndTime.setForeground(Color.darkGray);
		// Only the date fields depend on the manual-entry flag; the time fields stay editable in
		// both branches.
		if(MAN_DATES){
			lblCalStart.setIcon(thnCal);
			lblCalEnd.setIcon(thnCal);
			lblTimeStart.setIcon(thnTime);
			lblTimeEnd.setIcon(thnTime);
		}
		else{
			lblCalStart.setIcon(null);
			lblCalEnd.setIcon(null);
			lblTimeStart.setIcon(thnTime);
			lblTimeEnd.setIcon(thnTime);
			txfStartDate.setEditable(false);
			txfEndDate.setEditable(false);
			txfStartDate.setFocusable(false);
			txfEndDate.setFocusable(false);
		}
		sfepRadiographer = new SimpleFieldEntryPanel();
		sfepRadiographer.useCombo(true);
		sfepRadiographer.setEditable(true);
		sfepRadiographer.setFrontIcon(null);
		sfepRadiographer.setLabelText(NCaseUI.getTranslation("Operator : "));
		// Every operator row starts with this listener; addOperator later removes it from all rows
		// except the last.
		sfepRadiographer.addIconMouseLstnr(this);
		vctOperators = new Vector();
		vctOperators.addElement(sfepRadiographer);
		// For example, "3" runs the loop for current 1 and 2, which adds rows labelled "Operator
		// 2" and "Operator 3".
		int numberOps = Integer.parseInt(NUM_OPS);
		if(numberOps>1){
			for(int current=1; current<numberOps; current++){
				addOperator();
			}
		}
		sfepReporter = new SimpleFieldEntryPanel();
		sfepReporter.useCombo(true);
		sfepReporter.setEditable(true);
		sfepReporter.setFrontIcon(null);
		sfepReporter.setEndIcon(null);
		sfepReporter.setLabelText(NCaseUI.getTranslation("Reporter : "));
		// The reporter and authoriser rows are always added to the panel but hidden when their
		// flag is off, and the getters check this visibility.
		sfepReporter.setVisible(USE_REP);
		sfepAuthorisedBy = new SimpleFieldEntryPanel();
		sfepAuthorisedBy.useCombo(true);
		sfepAuthorisedBy.setEditable(true);
		sfepAuthorisedBy.setFrontIcon(null);
		sfepAuthorisedBy.setEndIcon(null);
		sfepAuthorisedBy.setLabelText(NCaseUI.getTranslation("Authorised by : "));
		sfepAuthorisedBy.setVisible(USE_AUTH);
		add(lblStartDate);
		add(lblEndDate);
		add(lblStartTime);
		add(lblEndTime);
		add(lblCalStart);
		add(lblCalEnd);
		add(lblTimeStart);
		add(lblTimeEnd);
		add(txfStartDate);
		add(txfEndDate);
		add(txfStartTime);
		add(txfEndTime);
		add(sfepRadiographer);
		add(sfepReporter);
		add(sfepAuthorisedBy);
	}

	public void doLayout(){
		// Each row is placed at y = (height+4)*index + 4, using its own height; with 25-pixel rows
		// that gives 4, 33 and 62.
		for(int current=0; current<vctOperators.size(); current++){
			SimpleFieldEntryPanel sfepOp = (SimpleFieldEntryPanel)vctOperators.elementAt(current);
			sfepOp.setSize(getSize().width, sfepOp.getSize().height);
			sfepOp.setLocation(0, ((sfepOp.getSize().height+4)*current)+4);
		}
		// The last row is laid out first so that getBoxLocation reflects its current width before
		// the date fields are aligned to it.
		SimpleFieldEntryPanel sfepLastOp = (SimpleFieldEntryPanel)vctOperators.elementAt(vctOperators.size()-1);
		sfepLastOp.doLayout();

		// Layout continues 2 pixels below the last operator row, and the reporter and authoriser
		// rows take up space only when their flags are on.
		int nextY = sfepLastOp.getLocation().y + sfepLastOp.getSize().height + 2;
		if(USE_REP){
			sfepReporter.setSize(getSize().width, sfepReporter.getSize().height);
			sfepReporter.setLocation(sfepRadiographer.getLocation().x, nextY);
			nextY = sfepReporter.getLocation().y + sfepReporter.getSize().height + 2;
		}
		if(USE_AUTH){
			sfepAuthorisedBy.setSize(getSize().width, sfepAuthorisedBy.getSize().height);
			sfepAuthorisedBy.setLocation(sfepRadiographer.getLocation().x, nextY);
			nextY = sfepAuthorisedBy.getLocation().y + sfepAuthorisedBy.getSize().height + 2;
		}

		txfStartDate.setSize(90, 30);
		// The start date box is aligned with the input box of the last operator row, 20 pixels
		// below everything above it.
		txfStartDate.setLocation(sfepLastOp.getBoxLocation().x, nextY + 20);
		lblStartDate.setSize(160, 30);
		// The right-aligned label ends 2 pixels left of the field, so it starts at field x - 160 -
		// 2.
		lblStartDate.setLocation((txfStartDate.getLocation().x-lblStartDate.getSize().width)-2,
		                         txfStartDate.getLocation().y);
		lblCalStart.setSize(30, 30);
		// Worked example: with the date box at x 200, the calendar icon goes at 300, the time
		// label at 340, the time field at 475 and the time icon at 535.
		lblCalStart.setLocation(txfStartDate.getLocation().x+txfStartDate.getSize().width+10,
		                        txfStartDate.getLocation().y);
		lblStartTime.setSize(130, 30);
		lblStartTime.setLocation(lblCalStart.getLocation().x+lblCalStart.getSize().width+10,
		                         txfStartDate.getLocation().y);
		txfStartTime.setSize(50, 30);
		txfStartTime.setLocation(lblStartTime.getLocation().x+lblStartTime.getSize().width+5,
		                         lblStartTime.getLocation().y);
		lblTimeStart.setSize(30, 30);
		lblTimeStart.setLocation(txfStartTime.getLocation().x+txfStartTime.getSize().width+10,
		                         txfStartDate.getLocation().y);

		txfEndDate.setSize(90, 30);
		// The end row mirrors the start row 5 pixels lower, at start y + 30 + 5.
		txfEndDate.setLocation(txfStartDate.getLocation().x, 
		                       (txfStartDate.getLocation().y+txfStartDate.getSize().height)+5);
		lblEndDate.setSize(160, 30);
		lblEndDate.setLocation((txfEndDate.getLocation().x-lblEndDate.getSize().width)-2,
		                       txfEndDate.getLocation().y);
		lblCalEnd.setSize(30, 30);
		lblCalEnd.setLocation(txfEndDate.getLocation().x+txfEndDate.getSize().width+10,
		                      txfEndDate.getLocation().y);
		lblEndTime.setSize(130, 30);
		lblEndTime.setLocation(lblCalEnd.getLocation().x+lblCalEnd.getSize().width+10,
		                       txfEndDate.getLocation().y);
		txfEndTime.setSize(50, 30);
		txfEndTime.setLocation(lblEndTime.getLocation().x+lblEndTime.getSize().width+5,
		                       lblEndTime.getLocation().y);
		lblTimeEnd.setSize(30, 30);
		lblTimeEnd.setLocation(txfEndTime.getLocation().x+txfEndTime.getSize().width+10,
		                       txfEndDate.getLocation().y);
		// The extra 40 covers the 20-pixel gap above the date rows, the 5-pixel gap between them
		// and a 15-pixel bottom margin.
		preferredHeight = nextY + txfStartDate.getSize().height + txfEndDate.getSize().height + 40;
		// Only the height changes here; the width set by the parent is kept.
		setSize(getSize().width, preferredHeight);
	}

	/**
	 * Adds the name as an item in the first row's combo; the other rows are not touched.
	 */
	protected void setOperator(String localOperator){
		((SimpleFieldEntryPanel)vctOperators.elementAt(0)).addComboItem(localOperator);
	}

	public String getPrimaryOperator(){
		// Reads only the first row, whatever the other rows hold.
		return ((SimpleFieldEntryPanel)vctOperators.elementAt(0)).getComboText();
	}

	public Vector getOperators(){
		// Returns one entry per operator row, in row order, read fresh on each call.
		Vector operators = new Vector();
		for(int current=0; current<vctOperators.size(); current++){
			operators.addElement(((SimpleFieldEntryPanel)vctOperators.elementAt(current)).getComboText());
		}
		return operators;
	}

	public Vector getAuthorisor(){
		// Returns null rather than an empty Vector when the row is hidden, so callers must check
		// for null.
		if(sfepAuthorisedBy.isVisible()){
			Vector authorisors = new Vector();
			authorisors.addElement(sfepAuthorisedBy.getComboText());
			return authorisors;
		}
		return null;
	}

	public Vector getReportor(){
		// Same rule as getAuthorisor: null when the reporter row is hidden.
		if(sfepReporter.isVisible()){
			Vector reportors = new Vector();
			reportors.addElement(sfepReporter.getComboText());
			return reportors;
		}
		return null;
	}

	public Vector getDatesAndTimes(){
		// The order is start date, start time, end date, end time, and the values are the raw
		// field text with no parsing or checks.
		Vector values = new Vector();
		values.addElement(txfStartDate.getText());
		values.addElement(txfStartTime.getText());
		values.addElement(txfEndDate.getText());
		values.addElement(txfEndTime.getText());
		return values;
	}

	private void addOperator(){
		SimpleFieldEntryPanel sfepAdd = new SimpleFieldEntryPanel();
		sfepAdd.useCombo(true);
		sfepAdd.setEditable(true);
		sfepAdd.setFrontIcon(null);
		// The number is the count before this row is added, so the third row reads "Operator 3";
		// the first row has no number.
		sfepAdd.setLabelText(NCaseUI.getTranslation("Operator "+(vctOperators.size()+1)+" : "));
		sfepAdd.addIconMouseLstnr(this);
		// The new row is added to the panel but gets its position on the next doLayout pass.
		add(sfepAdd);
		vctOperators.addElement(sfepAdd);
		// only the last operator keeps the icon for adding another one
		for(int current=0; current<vctOperators.size()-1; current++){
			// Removes the end icon and listener from every earlier row, so only the newest row can
			// add another.
			SimpleFieldEntryPanel sfepTmp = (SimpleFieldEntryPanel)vctOperators.elementAt(current);
			sfepTmp.setEndIcon(null);
			sfepTmp.removeIconMouseLstnr(this);
		}
	}

	/**
	 * Only a click on the last row's end icon adds a row; events from any other source are
	 * ignored.
	 */
	public void mouseClicked(MouseEvent e){
		SimpleFieldEntryPanel sfepLastOp = (SimpleFieldEntryPanel)vctOperators.elementAt(vctOperators.size()-1);
		if(e.getSource().equals(sfepLastOp.getEndIcon()))
			addOperator();
	}
	public void mouseEntered(MouseEvent e){
		SimpleFieldEntryPanel sfepLastOp = (SimpleFieldEntryPanel)vctOperators.elementAt(vctOperators.size()-1);
		// Shows a hand cursor over the add icon, and mouseExited restores the default cursor.
		if(e.getSource().equals(sfepLastOp.getEndIcon()))
			setCursor(new Cursor(Cursor.HAND_CURSOR));
	}
	public void mouseExited(MouseEvent e){
		SimpleFieldEntryPanel sfepLastOp = (SimpleFieldEntryPanel)vctOperators.elementAt(vctOperators.size()-1);
		if(e.getSource().equals(sfepLastOp.getEndIcon()))
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	/**
	 * Press and release are required by MouseListener and have no effect here.
	 */
	public void mousePressed(MouseEvent e){}
	public void mouseReleased(MouseEvent e){}
}
