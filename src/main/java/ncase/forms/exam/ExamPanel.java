/*
 * Shows a searchable table of exam procedures read from the RIS connection, and lets the user add,
 * update, delete, import and select them. The constructor builds the toolbar and search bar first,
 * then the two hidden floating panels for editing and adding, and finally the result table.
 * Toolbar and search commands arrive in actionPerformed, while table clicks and the floating
 * panels' buttons arrive in mouseClicked. Each successful change is written through the connection
 * and then passed on to every registered ExamListener. Durations from the connection are divided
 * by 60 for the table, and minutes typed by the user are multiplied by 60 before they are written.
 */
package ncase.forms.exam;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import ncase.forms.order.OrderPanelDataBag;
import ncase.query.QueryFactory;
import ncase.swing.ButtonBar;
import ncase.swing.ButtonBarContainer;
import ncase.swing.LabelledPanel;
import ncase.swing.SearchBar;
import ncase.tree.RisListModel;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * One object serves as the listener for its own toolbar, search bar, table, text fields, buttons
 * and floating panels, so each handler first checks the event source to decide what to do.
 */
public class ExamPanel extends JPanel
implements ActionListener,
           FocusListener,
		   KeyListener,
		   MouseListener,
		   MouseMotionListener,
		   ListSelectionListener
{
	public static String STR_SMOD_TITLE = "Modality(Code)";
	public static String STR_IMPT_TITLE = "Import Data";
	public static String STR_DELT_TITLE = "Delete Selected";
	public static String STR_NEW_TITLE = "New Entry";
	public static String STR_SELECT_TITLE = "Select Exam(s)";
	
	/**
	 * True while a search query is running; a "domain=Exams" reload is ignored while it is set.
	 */
	private boolean searching;
	/**
	 * Row last opened by a double click; the Update button reads and writes this row, so it must
	 * have been set by a double click first.
	 */
	private int selectIndex;
	
	/**
	 * Created on the first addExamListener call, so it stays null until then; every fire method
	 * checks for null before looping.
	 */
	private ArrayList listeners;
	
	private DefaultTableModel tableModel;
	private ButtonLabel editBut, editCanBut;
	private ButtonLabel newEBut, newCanBut, idCheckBut;
	private JLabel editInfoLabel;
	private LabelledPanel editPanel, newPanel;
	private ButtonBarContainer searchPanel;
	private ExamSearchBar esb;
	private ExamToolBar etb;
	private JScrollPane scrollPane;
	private ExamTable dbTable;
	
	private TitleField eidField,edesField,ebodField,emodField,eedField;
	private TitleField nidField,ndesField,nbodField,nmodField,nedField;
	
	private ExamImportDialog importDialog;
	
	private Font TITLE_FONT;
	private Font NORMAL_FONT;
	
	/**
	 * Press point from mousePressed, in the coordinates of the pressed component; mouseDragged
	 * measures each move from it.
	 */
	private int x, y;
	
	public ExamPanel() {
		this.TITLE_FONT = NCaseUI.getFont("AddRequestTitle.Font", new Font("Arial",Font.BOLD,14));
		this.NORMAL_FONT = NCaseUI.getFont("AddRequest.Font", new Font("Arial",Font.BOLD,14));
		this.listeners = null;
		this.importDialog = null;
		this.searching = false;
		this.selectIndex = -1;
		this.esb = null;
		this.etb = null;
		this.editBut = null;
		this.editCanBut = null;
		this.newEBut = null;
		this.newCanBut = null;
		this.idCheckBut = null;
		this.editInfoLabel = null;
		this.editPanel = null;
		this.newPanel = null;
		this.searchPanel = null;
		this.dbTable = null;
		this.eidField = null;
		this.edesField = null;
		this.ebodField = null;
		this.emodField = null;
		this.eedField = null;
		this.nidField = null;
		this.ndesField = null;
		this.nbodField = null;
		this.nmodField = null;
		this.nedField = null;
		
		this.tableModel = null;
		this.x = 0;
		this.y = 0;
		// The layout is null, so doLayout places the search panel and table, while the floating
		// panels keep their own bounds.
		this.setLayout(null);
		searchPanel = new ButtonBarContainer();
		etb = new ExamToolBar(this,this);
		// The toolbar goes in slot 0 and the search bar in slot 1 of the container, and this panel
		// receives the actions of both.
		searchPanel.addButtonBar(etb,"ExamTools",0);
		esb = new ExamSearchBar(this,this);
		searchPanel.addButtonBar(esb,"ExamSearch",1);
		add(searchPanel);
		// The floating panels are added before the table; component index 0 and 1 put them in
		// front of the table in painting order.
		createEditPanel();
		createNewPanel();
		createResultTable();
	}//ExamPanel()
	
	@Override
	public Dimension getPreferredSize() { return new Dimension(770,600); }//getPreferedSize()
	
	@Override
	public void doLayout() {
		// The search container keeps its preferred height across the full width, and the scroll
		// pane takes all the height that remains.
		final Dimension size = this.getSize();
		Dimension dim = searchPanel.getPreferredSize();
		searchPanel.setBounds(0,0,size.width,dim.height);
		scrollPane.setBounds(0,dim.height,size.width,size.height-dim.height);
	}//doLayout()
	
	/*
	 * Removes the select button when not in select mode.
	 */
	public void setSelectMode(final boolean val) {
		// Only a false value has an effect: the Select button is removed from the toolbar, and
		// true never restores it.
		if (val==false) {
			etb.removeSelect();
		}
	}//setSelectMode(val)
	
	/*
	 * For updating the entry
	 */
	private void createEditPanel() {
		// The panel is centred inside the preferred 770x600 size, not the actual size: (770-672)/2
		// = 49 and (600-105)/2 = 247.
		this.editPanel = new LabelledPanel("Update Exam");
		this.editPanel.setTitleFont(NORMAL_FONT);
		this.editPanel.setBgColor(OrderPanelDataBag.CR_PP_BG);
		this.editPanel.setSize(672,105);
		Dimension size = this.getPreferredSize();
		this.editPanel.setLocation((size.width-672)/2,(size.height-105)/2);
		editPanel.setVisible(false);
		// what happens with the drag on the body
		editPanel.addMouseListener(this);
		editPanel.addMouseMotionListener(this);
		// Index 0 places the edit panel in front of every sibling, so it floats above the table
		// while it is visible.
		this.add(editPanel,0);
		// The edit panel components
		JLabel label = new JLabel("Proc Code");
		label.setSize(100,20);
		label.setLocation(10,25);
		label.setOpaque(true);
		label.setFont(NORMAL_FONT);
		label.setBackground(OrderPanelDataBag.CR_CON_PTBG);
		label.setForeground(OrderPanelDataBag.CR_CON_TEXT);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setLayout(null);
		editPanel.add(label,0);
		
		label = new JLabel("Description");
		label.setSize(156,20);
		label.setLocation(112,25);
		label.setOpaque(true);
		label.setFont(NORMAL_FONT);
		label.setBackground(OrderPanelDataBag.CR_CON_PTBG);
		label.setForeground(OrderPanelDataBag.CR_CON_TEXT);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setLayout(null);
		editPanel.add(label,1);
		
		label = new JLabel("Body Part");
		label.setSize(128,20);
		label.setLocation(270,25);
		label.setOpaque(true);
		label.setFont(NORMAL_FONT);
		label.setBackground(OrderPanelDataBag.CR_CON_PTBG);
		label.setForeground(OrderPanelDataBag.CR_CON_TEXT);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setLayout(null);
		editPanel.add(label,2);
		
		label = new JLabel("Modality(Code)");
		label.setSize(110,20);
		label.setLocation(400,25);
		label.setOpaque(true);
		label.setFont(NORMAL_FONT);
		label.setBackground(OrderPanelDataBag.CR_CON_PTBG);
		label.setForeground(OrderPanelDataBag.CR_CON_TEXT);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setLayout(null);
		editPanel.add(label,3);
		
		label = new JLabel("Duration (mins)");
		label.setSize(150,20);
		label.setLocation(512,25);
		label.setOpaque(true);
		label.setFont(NORMAL_FONT);
		label.setBackground(OrderPanelDataBag.CR_CON_PTBG);
		label.setForeground(OrderPanelDataBag.CR_CON_TEXT);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setLayout(null);
		editPanel.add(label,4);
		
		eidField = new TitleField(this);
		eidField.setSize(100,20);
		eidField.setLocation(10,47);
		eidField.addKeyListener(this);
		// Focus on the code field shows the "Unique Value Required!" label, and losing focus hides
		// it again; see focusGained and focusLost.
		eidField.addFocusListener(this); // for displaying the info message
		editPanel.add(eidField,5);
		
		edesField = new TitleField(this);
		edesField.setSize(156,20);
		edesField.setLocation(112,47);
		editPanel.add(edesField,6);
		
		ebodField = new TitleField(this);
		ebodField.setSize(128,20);
		ebodField.setLocation(270,47);
		editPanel.add(ebodField,7);
		
		emodField = new TitleField(this);
		emodField.setSize(110,20);
		emodField.setLocation(400,47);
		editPanel.add(emodField,8);
		
		eedField = new TitleField(this);
		eedField.setSize(150,20);
		eedField.setLocation(512,47);
		editPanel.add(eedField,9);
		
		// buttons
		editBut = new ButtonLabel(this,OrderPanelDataBag.CR_BT_BG1);
		editBut.setButtonText("Update");
		editBut.setSize(100,20);
		editBut.setLocation(452,75);
		editBut.addMouseListener(this);
		editPanel.add(editBut,10);
		
		editCanBut = new ButtonLabel(this,OrderPanelDataBag.CR_BT_BG2);
		editCanBut.setButtonText("Cancel");
		editCanBut.setSize(100,20);
		editCanBut.setLocation(562,75);
		editCanBut.addMouseListener(this);
		editPanel.add(editCanBut,11);
		
		// The label is created hidden and shares the row below the fields with the buttons on the
		// left side.
		editInfoLabel = new JLabel();
		editInfoLabel.setSize(280,20);
		editInfoLabel.setLocation(10,70);
		editInfoLabel.setForeground(Color.RED);
		editInfoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		editInfoLabel.setText("Unique Value Required!");
		editInfoLabel.setVisible(false);
		editInfoLabel.setLayout(null);
		editPanel.add(editInfoLabel,12);
	}//createEditPanel()
	
	/*
	 * For adding a new entry
	 */
	private void createNewPanel() {
		// Same layout as the edit panel, with a different background colour and the button set
		// used for adding.
		this.newPanel = new LabelledPanel("Add Exam");
		this.newPanel.setTitleFont(NORMAL_FONT);
		this.newPanel.setBgColor(OrderPanelDataBag.CR_SP_BG);
		this.newPanel.setSize(672,105);
		Dimension size = this.getPreferredSize();
		this.newPanel.setLocation((size.width-672)/2,(size.height-105)/2);
		newPanel.setVisible(false);
		// what happens with the drag on the body
		newPanel.addMouseListener(this);
		newPanel.addMouseMotionListener(this);
		// Index 1 keeps the add panel in front of the search panel and the table, just behind the
		// edit panel.
		this.add(newPanel,1);
		// The New panel components
		JLabel label = new JLabel("Proc Code");
		label.setSize(100,20);
		label.setLocation(10,25);
		label.setOpaque(true);
		label.setFont(NORMAL_FONT);
		label.setBackground(OrderPanelDataBag.CR_CON_OTBG);
		label.setForeground(OrderPanelDataBag.CR_CON_TEXT);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setLayout(null);
		newPanel.add(label,0);
		
		label = new JLabel("Description");
		label.setSize(156,20);
		label.setLocation(112,25);
		label.setOpaque(true);
		label.setFont(NORMAL_FONT);
		label.setBackground(OrderPanelDataBag.CR_CON_OTBG);
		label.setForeground(OrderPanelDataBag.CR_CON_TEXT);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setLayout(null);
		newPanel.add(label,1);
		
		label = new JLabel("Body Part");
		label.setSize(128,20);
		label.setLocation(270,25);
		label.setOpaque(true);
		label.setFont(NORMAL_FONT);
		label.setBackground(OrderPanelDataBag.CR_CON_OTBG);
		label.setForeground(OrderPanelDataBag.CR_CON_TEXT);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setLayout(null);
		newPanel.add(label,2);
		
		label = new JLabel("Modality(Code)");
		label.setSize(110,20);
		label.setLocation(400,25);
		label.setOpaque(true);
		label.setFont(NORMAL_FONT);
		label.setBackground(OrderPanelDataBag.CR_CON_OTBG);
		label.setForeground(OrderPanelDataBag.CR_CON_TEXT);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setLayout(null);
		newPanel.add(label,3);
		
		label = new JLabel("Duration (mins)");
		label.setSize(150,20);
		label.setLocation(512,25);
		label.setOpaque(true);
		label.setFont(NORMAL_FONT);
		label.setBackground(OrderPanelDataBag.CR_CON_OTBG);
		label.setForeground(OrderPanelDataBag.CR_CON_TEXT);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setLayout(null);
		newPanel.add(label,4);
		
		nidField = new TitleField(this);
		nidField.setSize(100,20);
		nidField.setLocation(10,47);
		// keyTyped shows the Check Code button while this field has text and hides it when the
		// field is empty.
		nidField.addKeyListener(this); // shows the check-code button while typing
		newPanel.add(nidField,5);
		
		ndesField = new TitleField(this);
		ndesField.setSize(156,20);
		ndesField.setLocation(112,47);
		newPanel.add(ndesField,6);
		
		nbodField = new TitleField(this);
		nbodField.setSize(128,20);
		nbodField.setLocation(270,47);
		newPanel.add(nbodField,7);
		
		nmodField = new TitleField(this);
		nmodField.setSize(110,20);
		nmodField.setLocation(400,47);
		newPanel.add(nmodField,8);
		
		nedField = new TitleField(this);
		nedField.setSize(150,20);
		nedField.setLocation(512,47);
		newPanel.add(nedField,9);
		
		// buttons
		newEBut = new ButtonLabel(this,OrderPanelDataBag.CR_BT_BG1);
		newEBut.setButtonText("Add");
		newEBut.setSize(100,20);
		newEBut.setLocation(452,75);
		newEBut.addMouseListener(this);
		newPanel.add(newEBut,10);
		
		newCanBut = new ButtonLabel(this,OrderPanelDataBag.CR_BT_BG2);
		newCanBut.setButtonText("Cancel");
		newCanBut.setSize(100,20);
		newCanBut.setLocation(562,75);
		newCanBut.addMouseListener(this);
		newPanel.add(newCanBut,11);
		
		// Placed under the code field and hidden until the user types a code; showNewPanel hides
		// it again.
		idCheckBut = new ButtonLabel(this,OrderPanelDataBag.CR_BT_BG1);
		idCheckBut.setButtonText("Check Code");
		idCheckBut.setSize(100,20);
		idCheckBut.setLocation(10,69);
		idCheckBut.addMouseListener(this);
		idCheckBut.setVisible(false);
		newPanel.add(idCheckBut,12);
	}//createNewPanel()
	
	/*
	 * Load everything in DB table, colour is fetched from OrderPanelDataBag
	 */
	private void createResultTable() {
		// initialize the table model
		tableModel = new DefaultTableModel();
		// The five columns match the order of every row array added below: code, description, body
		// part, modality and duration in minutes.
		tableModel.addColumn("Procedure Code");
		tableModel.addColumn("Description");
		tableModel.addColumn("Body Part");
		tableModel.addColumn("Modality(Code)");
		tableModel.addColumn("Expected Duration");
		
		// ExamTable returns the same renderer and editor for every cell; the selection listener
		// enables or disables Select and Delete.
		dbTable = new ExamTable(this,tableModel);
		dbTable.getTableHeader().setReorderingAllowed(false);
		dbTable.getSelectionModel().addListSelectionListener(this);
		dbTable.addMouseListener(this);
		// Load in initial values to the DB table
		RisListModel risConnection = QueryFactory.getRisConnection();
		if (risConnection != null) {
			try {
				String[][] procedures = risConnection.listKnownProcedures(false);
				// The connection's row layout swaps two columns: index 3 holds the body part,
				// index 2 the modality, and index 6 the duration.
				for(int row=0;row<procedures.length;row++) {
					final String[] rowValues = new String[5];
					rowValues[0] = procedures[row][0]; // procedure id
					rowValues[1] = procedures[row][1]; // procedure description
					rowValues[2] = procedures[row][3]; // body part
					rowValues[3] = procedures[row][2]; // modality
					rowValues[4] = "0";
					try {
						// Integer division turns the value into whole minutes, for example 1800
						// gives 30 and 90 gives 1. A value that will not parse leaves "0" in
						// place.
						rowValues[4] = ""+(Integer.parseInt(procedures[row][6])/60);
					}
					catch(Exception emin) {
						emin.printStackTrace();
					}
					tableModel.addRow(rowValues);
				}//for()
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Both scroll bars appear only when they are needed; doLayout sets the bounds of this
		// pane.
		scrollPane = new JScrollPane(dbTable,
									JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
									JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(scrollPane);
	}//createResultTable()
	
	/**
	 * Shows the edit panel, hides the add panel, and copies the chosen row's five model cells into
	 * the edit fields.
	 */
	private void showEditPanel(final int row) {
		if (!editPanel.isVisible()) {
			editPanel.setVisible(true);
			newPanel.setVisible(false);
		}
		eidField.setText((String)tableModel.getValueAt(row,0));
		edesField.setText((String)tableModel.getValueAt(row,1));
		ebodField.setText((String)tableModel.getValueAt(row,2));
		emodField.setText((String)tableModel.getValueAt(row,3));
		eedField.setText((String)tableModel.getValueAt(row,4));
	}//showEditPanel
	
	/**
	 * Shows the add panel, hides the edit panel, and clears the code, description, body part and
	 * modality fields and the check button.
	 */
	private void showNewPanel() {
		if (!newPanel.isVisible()) {
			newPanel.setVisible(true);
			editPanel.setVisible(false);	
		}
		nidField.setText("");
		ndesField.setText("");
		nbodField.setText("");
		nmodField.setText("");
		idCheckBut.setVisible(false);
	}//showNewPanel()
	
	/*
	 * To remove values in the rows of interest display
	 */
	private void cleanResultTable() {
		// Removing row i shifts the rows after it up while i still goes up, so one pass removes
		// every other row. The outer loop repeats until the model is empty, for example 4 rows
		// give 2 left after the first pass, then 1, then 0.
		do {
			for (int i=0;i<tableModel.getRowCount();i++) {
				tableModel.removeRow(i);
			}
		} while (tableModel.getRowCount()!=0);
	}//cleanResultTable()
	
	/*
	 * Clears the listeners and releases the components.
	 */
	public void dispose() {
		// The cleanup steps are wrapped so that a null model or a null listener list does not stop
		// the remaining fields from being released.
		try {
			cleanResultTable();
		}
		catch(Exception e) {
			// Ignore
		}
		tableModel = null;
		try {
			// The listener list is null if no listener was ever added; the catch absorbs that
			// case.
			listeners.clear();
		}
		catch(Exception e) {
			// Ignore
		}
		listeners = null;
		editBut = null;
		editCanBut = null;
		newEBut = null;
		newCanBut = null;
		idCheckBut = null;
		editInfoLabel = null;
		editPanel = null;
		newPanel = null;
		searchPanel = null;
		esb = null;
		etb = null;
		scrollPane = null;
		dbTable = null;
		eidField = null;
		edesField = null;
		ebodField = null;
		emodField = null;
		eedField = null;
		nidField = null;
		ndesField = null;
		nbodField = null;
		nmodField = null;
		nedField = null;
		importDialog = null;
		// After this every component field is null, so no other method of this panel may run
		// afterwards.
		this.removeAll();
	}//dispose()
	
	/*
	 * Loop through list of exam listeners and fire event.
	 */
	private void fireExamSelectEvent(final String[] procCodes, final String[] procDescs,
			                         final String[] procBodys, final String[] procMods) {
		// Listeners are called in registration order, with parallel arrays where index i describes
		// the same selected row in each array.
		if (listeners != null) {
			for (int i=0;i<listeners.size();i++) {
				((ExamListener) listeners.get(i)).selectExamRows(procCodes,procDescs,procBodys,procMods);
			}
		}
	}//fireExamSelectEvent();
	
	/*
	 * Loop through list of exam listeners and fire event.
	 */
	private void fireExamDeleteEvent(final String procCode, final String procDesc,
			                         final String procBody, final String procMod) {
		if (listeners != null) {
			for (int i=0;i<listeners.size();i++) {
				((ExamListener) listeners.get(i)).deleteExamRow(procCode,procDesc,procBody,procMod);
			}
		}
	}//fireExamDeleteEvent();
	
	/*
	 * Loop through list of exam listeners and fire event.
	 */
	private void fireExamUpdateEvent(final String procCode, final String procDesc,
			                         final String procBody, final String procMod) {
		if (listeners != null) {
			for (int i=0;i<listeners.size();i++) {
				((ExamListener) listeners.get(i)).updateExamRow(procCode,procDesc,procBody,procMod);
			}
		}
	}//fireExamUpdateEvent();
	
	/*
	 * Loop through list of exam listeners and fire event.
	 */
	private void fireExamInsertEvent() {
		if (listeners != null) {
			for (int i=0;i<listeners.size();i++) {
				((ExamListener) listeners.get(i)).insertExamRow();
			}
		}
	}//fireExamInsertEvent();
	
	/*
	 * Registers a listener for exam events.
	 */
	public boolean addExamListener(final ExamListener listener) {
		// The same listener can be added more than once and will then be notified once per
		// registration.
		if (listeners == null) {
			listeners = new ArrayList();
		}
		return listeners.add(listener);
	}//addExamListener()

	/*
	 * Unregisters a listener for exam events.
	 */
	public boolean removeExamListener(final ExamListener listener) {
		// Returns false when no listener was ever registered, and otherwise returns whether a
		// matching entry was removed.
		if (listeners == null) {
			return false;
		}
		return listeners.remove(listener);
	}//removeExamListener()
	
	/*
	 * Reload the exam list from the database.
	 */
	public void reloadExamTable() {
		// The table is cleared before the query, so if the connection is null or the call fails,
		// the table stays empty.
		cleanResultTable();
		RisListModel risConnection = QueryFactory.getRisConnection();
		if (risConnection != null) {
			try {
				// Uses the same column remapping and seconds-to-minutes division as
				// createResultTable, and also checks for a null result.
				String[][] procedures = risConnection.listKnownProcedures(true);
				if (procedures != null) {
					for(int row=0;row<procedures.length;row++) {
						final String[] rowValues = new String[5];
						rowValues[0] = procedures[row][0]; // procedure id
						rowValues[1] = procedures[row][1]; // procedure description
						rowValues[2] = procedures[row][3]; // body part
						rowValues[3] = procedures[row][2]; // modality
						rowValues[4] = "0";
						try {
							rowValues[4] = ""+(Integer.parseInt(procedures[row][6])/60);
						}
						catch (Exception e2) {
							e2.printStackTrace();
						}
						tableModel.addRow(rowValues);
					}//for()
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}//reloadExamTable()
	
	/*
	 * Doubles single quotes so a value can be placed inside an SQL string literal.
	 */
	private static String escapeSqlLiteral(final String value) {
		// Null passes through unchanged. Each single quote becomes two, for example a'b becomes
		// a''b, so the value stays inside its quoted literal.
		if (value == null) {
			return null;
		}
		return value.replace("'","''");
	}//escapeSqlLiteral()
	
	/*
	 * ------------------------------------------------------------------------------------------
	 * Listeners:
	 */
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the action command string; the toolbar commands come from the ExamToolBar
		// constants and the search commands from the search bar.
		String cmd = e.getActionCommand();
		
		if ("search".equals(cmd)) {
			RisListModel risConnection = QueryFactory.getRisConnection();
			if (risConnection == null) {
				return;
			}
			// The flag is set for the whole search and cleared at its end, so a "domain=Exams"
			// reload that arrives in the meantime is skipped.
			if (searching==false) {
				searching = true;
				// The search bar returns its query as text that Hdr parses; each condition is read
				// back under the key that ExamSearchBar.getSearchFields pairs with its label.
				Hdr hdr = new Hdr(esb.getQuery());
				String procCode = hdr.getString("[0x0040][0x0009]","");
				String procDesc = hdr.getString("[0x0040][0x0007]","");
				String procBody = hdr.getString("[0x0018][0x0015]","");
				String procMod = hdr.getString("[0x0008][0x0060]","").toUpperCase();
				// If all four conditions are empty, only a message is shown and the current table
				// rows are left in place.
				if (procCode.length()==0 && procDesc.length()==0 && procBody.length()==0 && procMod.length()==0) {
					JOptionPane.showMessageDialog(this,
						                          NCaseUI.getTranslation("Please enter at least 1 query condition"));
				}//if()
				else {
					// Clean.
					cleanResultTable();
					// The query alg
					String qTmp = "SELECT ProcCode,Description,BodyPart,Modality,ExpectedDuration FROM ExamTable";
					String qFrame = "";
					// A condition of exactly "*" or an empty one adds no filter; any other value
					// becomes a case-insensitive contains match, for example "ct" becomes LIKE
					// '%CT%' against the upper-cased column.
					if (!procCode.equals("*") && procCode.length()>0) {
						qFrame = qFrame + " AND UPPER(ExamTable.ProcCode) LIKE '%"+escapeSqlLiteral(procCode.toUpperCase())+"%'";
					}
					if (!procDesc.equals("*") && procDesc.length()>0) {
						qFrame = qFrame + " AND UPPER(ExamTable.Description) LIKE '%"+escapeSqlLiteral(procDesc.toUpperCase())+"%'";
					}
					if (!procBody.equals("*") && procBody.length()>0) {
						qFrame = qFrame + " AND UPPER(ExamTable.BodyPart) LIKE '%"+escapeSqlLiteral(procBody.toUpperCase())+"%'";
					}
					if (!procMod.equals("*") && procMod.length()>0) {
						// The modality was already upper-cased when it was read, so the column is
						// compared without UPPER.
						qFrame = qFrame + " AND ExamTable.Modality LIKE '%"+escapeSqlLiteral(procMod)+"%'";
					}
					// Each condition begins with " AND ", which is five characters, so
					// substring(5) removes the first one before WHERE is added. If every condition
					// was "*", no WHERE is added and all rows are selected.
					if (qFrame.length()>0) {
						qFrame = qFrame.substring(5); // remove the leading AND
						qTmp = qTmp + " WHERE "+qFrame;
					}
					try {
						// Each result row is a String array in the SELECT column order, and it is
						// added to the model directly as a table row.
						final Vector rows = risConnection.doEncapsulatedQuery(qTmp);
						for(int i=0;i<rows.size();i++) {
							final String[] rowData = (String[]) rows.elementAt(i);
							try {
								// The duration is trimmed and converted from seconds to minutes;
								// if it will not parse, the raw text stays in the cell.
								rowData[4] = ""+(Integer.parseInt(rowData[4].trim())/60);
							}
							catch(Exception e2) {
								// Ignore
							}
							tableModel.addRow(rowData);
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}//else()
				searching=false;
			}
		}//if(search)
		else if ("domain=Exams".equals(cmd)) {
			// A reload is refused while a search is running, so the two never clear and fill the
			// table at the same time.
			if (searching!=false) {
				return;
			}
			reloadExamTable();
		}
		else if (ExamToolBar.COMMAND_EXAM_IMPORT.equals(cmd)) {
			// The dialog is built once and then reused; later clicks only show it again.
			if (importDialog == null) {
				// jDialogClass is resolved on first use and cached in the static field; the search
				// finds an enclosing JDialog of this panel, if there is one.
				JDialog tempModal = (JDialog) SwingUtilities.getAncestorOfClass(
									(jDialogClass == null) ? (jDialogClass = classForName("javax.swing.JDialog")) : jDialogClass,
									this);
				if (tempModal != null) {
					// When this panel sits inside a dialog, the import dialog is centred on it,
					// for example parent x 100 and width 800 with a dialog width 400 gives x = 100
					// + 200 = 300.
					importDialog = new ExamImportDialog(tempModal);
					Dimension dialogSize = importDialog.getSize();
					Rectangle parentSize = tempModal.getBounds();
					importDialog.setLocation(parentSize.x + ((parentSize.width-dialogSize.width)/2),
											 parentSize.y + ((parentSize.height-dialogSize.height)/2));
				}
				else {
					importDialog = new ExamImportDialog(NCaseUI.getParentFrame(this));
				}
				// Listeners are copied only when the dialog is first built, so listeners added to
				// this panel later are not registered with the dialog.
				if (listeners!=null) {
					for(int i=0;i<listeners.size();i++) {
						importDialog.addExamListener((ExamListener)listeners.get(i));
					}
				}
			}
			importDialog.setVisible(true);
		}//else if(COMMAND_EXAM_IMPORT)
		else if (ExamToolBar.COMMAND_EXAM_ADD.equals(cmd)) {
			showNewPanel();
		}//else if(COMMAND_EXAM_ADD)
		else if (ExamToolBar.COMMAND_EXAM_DEL.equals(cmd)) {
			RisListModel risConnection = QueryFactory.getRisConnection();
			if (risConnection == null) {
				return;
			}
			// The selected indexes come back in ascending order; the parallel flag array records
			// which deletions succeeded.
			final int[] rows = dbTable.getSelectedRows();
			final boolean[] deleteRows = new boolean[rows.length];
			if (rows.length>0 && JOptionPane.showConfirmDialog(this,
					                                           NCaseUI.getTranslation("Delete selected Exams?")
														      )==JOptionPane.YES_OPTION) {
				// Delete em
				String d1 = null, d2 = null, d3 = null, d4 = null;
				int d5 = 0;
				for(int rowi=0;rowi<rows.length;rowi++) {
					// No row sorter is installed, so the view row indexes read here are also valid
					// model indexes for removeRow below.
					d1 = (String)dbTable.getValueAt(rows[rowi],0);
					d2 = (String)dbTable.getValueAt(rows[rowi],1);
					d3 = (String)dbTable.getValueAt(rows[rowi],2);
					d4 = (String)dbTable.getValueAt(rows[rowi],3);
					d5 = Integer.parseInt((String)dbTable.getValueAt(rows[rowi],4));
					// delete
					if (!risConnection.deleteProcedure(d1)) {
						if (JOptionPane.showConfirmDialog(this,
					            	                 	  NCaseUI.getTranslation("Unable to delete row")+" "+
					                                				d1+" "+d2+" "+d3+" "+d4+" "+d5+", "+
																	NCaseUI.getTranslation("Would you like to continue?")
						           		                	     )!=JOptionPane.YES_OPTION
							) {
							break;
						}//if()
					}
					else {
						fireExamDeleteEvent(d1,d2,d3,d4);
						deleteRows[rowi] = true;	
					}
				}//for()
				// Remove from table for the ones that are processed
				for(int rowi=rows.length-1;rowi>=0;rowi--) {
					if (deleteRows[rowi]) {
						tableModel.removeRow(rows[rowi]);
					}
				}//for()
			}
		}//else if(COMMAND_EXAM_DEL)
		else if (ExamToolBar.COMMAND_EXAM_SELECT.equals(cmd)) {
			// Collects the code, description, body part and modality of each selected row into
			// parallel arrays; with no selection no event is fired.
			final int[] rows = dbTable.getSelectedRows();
			final String[] procCodes = new String[rows.length];
			final String[] procDescs = new String[rows.length];
			final String[] procBodys = new String[rows.length];
			final String[] procMods = new String[rows.length];
			if (rows.length>0) {
				for(int i=0;i<rows.length;i++) {
					// Get Proc code
					procCodes[i] = (String)dbTable.getValueAt(rows[i],0);
					// Get Proc Desc
					procDescs[i] = (String)dbTable.getValueAt(rows[i],1);
					// Get Proc Body
					procBodys[i] = (String)dbTable.getValueAt(rows[i],2);
					// Get Modality
					procMods[i] = (String)dbTable.getValueAt(rows[i],3);
				}//for()
				fireExamSelectEvent(procCodes,procDescs,procBodys,procMods);
			}
		}//else if(COMMAND_EXAM_SELECT)
	}//actionPerfored()

	/**
	 * Only the edit panel's code field has this listener, so the source check separates it from
	 * any other source.
	 */
	public void focusGained(FocusEvent e) {
		if (e.getSource().equals(eidField)) {
			editInfoLabel.setVisible(true);
			repaint();
		}
	}//focusGained()

	public void focusLost(FocusEvent e) {
		if (e.getSource().equals(eidField)) {
			editInfoLabel.setVisible(false);
			repaint();
		}
	}//focusLost()

	public void keyPressed(KeyEvent e) {
		
	}//keyPressed()

	public void keyReleased(KeyEvent e) {
		
	}//keyReleased()

	/**
	 * Reads the field's text when the key event arrives and shows the Check Code button only while
	 * the text is non-empty.
	 */
	public void keyTyped(KeyEvent e) {
		if (e.getSource().equals(nidField)) {
			if (nidField.getText().length()>0) {
				idCheckBut.setVisible(true);
			}
			else {
				idCheckBut.setVisible(false);
			}
		}
	}//keyTyped()
	
	/**
	 * Every mouse action goes through here; sources are compared by identity with the table and
	 * the five ButtonLabels.
	 */
	public void mouseClicked(MouseEvent e) {
		final Object src = e.getSource();
		// What kind of source?
		if (src.equals(dbTable)) {
			editPanel.repaint();
			newPanel.repaint();
			// A double click stores the selected row in selectIndex and fills the edit panel; a
			// single click only repaints the floating panels.
			if (e.getClickCount()>1) {
				selectIndex = dbTable.getSelectedRow();
				showEditPanel(selectIndex);
			}
		}//if(JTABLE dbTable)
		else if (src.equals(editCanBut)) {
			editPanel.setVisible(false);
			eidField.setText("");
			edesField.setText("");
			ebodField.setText("");
			emodField.setText("");
			eedField.setText("");
		}
		else if (src.equals(newCanBut)) {
			newPanel.setVisible(false);
			nidField.setText("");
			ndesField.setText("");
			nbodField.setText("");
			nmodField.setText("");
			nedField.setText("");
		}
		else if (src.equals(editBut)) {
			RisListModel risConnection = QueryFactory.getRisConnection();
			if (risConnection == null) {
				return;
			}
			// The code is upper-cased before comparing, so a change in letter case alone still
			// counts as the same code.
			String s1 = eidField.getText().toUpperCase();
			String s2 = (String)dbTable.getValueAt(selectIndex,0);
			String s3 = edesField.getText();
			String s4 = ebodField.getText();
			String s5 = emodField.getText().toUpperCase();
			// The minutes typed are stored as seconds, for example 15 becomes 900; the table cell
			// below is set back to 900/60 = 15.
			int s6 = Integer.parseInt(eedField.getText())*60;
			// Changing the code is refused: the update is sent only when the typed code matches
			// the selected row's code.
			if (s1.equals(s2)) {
				if (!risConnection.updateProcedure(s2,s3,s4,s5,s6)) {
					JOptionPane.showMessageDialog(this,
							                      NCaseUI.getTranslation("Unable to update this row in the database"));
				}
				else {
					editPanel.setVisible(false);
					eidField.setText("");
					edesField.setText("");
					ebodField.setText("");
					emodField.setText("");
					
					dbTable.setValueAt(s3,selectIndex,1);
					dbTable.setValueAt(s4,selectIndex,2);
					dbTable.setValueAt(s5,selectIndex,3);
					dbTable.setValueAt(""+s6/60,selectIndex,4);
					
					// Listeners get the row's code, description, body part and modality, but not
					// the duration.
					fireExamUpdateEvent(s2,s3,s4,s5);
				}
			}
			else {
				JOptionPane.showMessageDialog(this,
		                      NCaseUI.getTranslation("Please create a new exam & delete this one"));
			}
		}
		else if (src.equals(newEBut)) {
			RisListModel risConnection = QueryFactory.getRisConnection();
			if (risConnection == null) {
				return;
			}
			// Every path that follows restores the default cursor, including the number format
			// error, an insert failure, a duplicate code and success.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			final String s1 = nidField.getText().toUpperCase();
			final String s2 = ndesField.getText();
			final String s3 = nbodField.getText();
			final String s4 = nmodField.getText().toUpperCase();
			final String s5 = nedField.getText();
			final int duration;
			try {
				duration = Integer.parseInt(s5)*60;
			}
			catch (NumberFormatException nfe) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(this,
						                      NCaseUI.getTranslation("Please enter the duration in minutes"));
				return;
			}
			// The code is checked against the database before the insert, and an existing code is
			// reported instead of being overwritten.
			if (!risConnection.isProcedureDefined(s1)) {
				if (!risConnection.addProcedure(s1,s2,s3,s4,duration)) {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					JOptionPane.showMessageDialog(this,
							                      NCaseUI.getTranslation("Unable to insert this procedure in the database"));
				}
				else {
					newPanel.setVisible(false);
					nidField.setText("");
					ndesField.setText("");
					nbodField.setText("");
					nmodField.setText("");
					
					// After a successful insert the whole table is cleared and reloaded from the
					// connection, so the new row appears in the connection's order.
					cleanResultTable();
					// Reload the Table
					try {
						final String[][] procedures = risConnection.listKnownProcedures(true);
						for(int row=0;row<procedures.length;row++) {
							final String[] rowValues = new String[5];
							rowValues[0] = procedures[row][0]; // proc id
							rowValues[1] = procedures[row][1]; // procedure description
							rowValues[2] = procedures[row][3]; // body part
							rowValues[3] = procedures[row][2]; // modality
							rowValues[4] = "0";
							try {
								rowValues[4] = ""+(Integer.parseInt(procedures[row][6])/60);
							}
							catch (Exception e2) {
								e2.printStackTrace();
							}
							tableModel.addRow(rowValues);
						}//for()
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					
					// Listeners are told only that a row was inserted; they receive no values for
					// it.
					fireExamInsertEvent();
					
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
			else {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(this,
	                      						NCaseUI.getTranslation("The procedure code already exists in the database"));	
			}
		}//new entry added.
		else if (src.equals(idCheckBut)) {
			RisListModel risConnection = QueryFactory.getRisConnection();
			if (risConnection == null) {
				return;
			}
			// Only reports whether the upper-cased code already exists; nothing is written.
			String tmpId = nidField.getText().toUpperCase();
			if (!risConnection.isProcedureDefined(tmpId)) {
				JOptionPane.showMessageDialog(this,
		                      NCaseUI.getTranslation("The procedure code is not reserved, OK to continue"));	
			}
			else {
				JOptionPane.showMessageDialog(this,
	                      						NCaseUI.getTranslation("The procedure code already exists in the database"));	
			}
		}//else if(newID Check)
	}//mouseClicked()

	public void mouseEntered(MouseEvent e) {
		final Object src = e.getSource();
		// These handlers set the ButtonLabel's colour properties, while each ButtonLabel also
		// swaps its own painting colours through its own listener.
		if (src.equals(editBut)) {
			editBut.setBackground(Color.WHITE);
			editBut.setForeground(Color.GRAY);
		}
		else if (src.equals(editCanBut)) {
			editCanBut.setBackground(Color.WHITE);
			editCanBut.setForeground(Color.GRAY);
		}
		else if (src.equals(newEBut)) {
			newEBut.setBackground(Color.WHITE);
			newEBut.setForeground(Color.GRAY);
		}
		else if (src.equals(newCanBut)) {
			newCanBut.setBackground(Color.WHITE);
			newCanBut.setForeground(Color.GRAY);
		}
		else if (src.equals(idCheckBut)) {
			idCheckBut.setBackground(Color.WHITE);
			idCheckBut.setForeground(Color.GRAY);
		}
	}//mouseEntered()

	public void mouseExited(MouseEvent e) {
		final Object src = e.getSource();
		if (src.equals(editBut)) {
			editBut.setBackground(Color.GRAY);
			editBut.setForeground(Color.WHITE);
		}
		else if (src.equals(editCanBut)) {
			editCanBut.setBackground(Color.GRAY);
			editCanBut.setForeground(Color.WHITE);
		}
		else if (src.equals(newEBut)) {
			newEBut.setBackground(Color.GRAY);
			newEBut.setForeground(Color.WHITE);
		}
		else if (src.equals(newCanBut)) {
			newCanBut.setBackground(Color.GRAY);
			newCanBut.setForeground(Color.WHITE);
		}
		else if (src.equals(idCheckBut)) {	
			idCheckBut.setBackground(Color.GRAY);
			idCheckBut.setForeground(Color.WHITE);
		}
	}//mouseExited()

	/**
	 * The press point is saved for every source, and mouseDragged uses it to move only the
	 * floating panels.
	 */
	public void mousePressed(MouseEvent e) {
		x = e.getX();
		y = e.getY();
	}//mousePressed()

	public void mouseReleased(MouseEvent e) {
		
	}//mouseReleased()

	/**
	 * Only JPanel sources move; the edit and add panels are the only components registered for
	 * motion events here.
	 */
	public void mouseDragged(MouseEvent e) {
		final Object src = e.getSource();
		if (src instanceof JPanel) {
			final JPanel panel = (JPanel)src;
			final Dimension panelSize = panel.getSize();
			final Dimension rootSize = this.getSize();
			// The limits keep the panel inside this panel's bounds, for example 770 - 672 = 98 and
			// 600 - 105 = 495 at the preferred size.
			final int xLimit = rootSize.width-panelSize.width;
			final int yLimit = rootSize.height-panelSize.height;
			final Point tPoint = panel.getLocation();
			// The panel moves by the drag offset from the press point, for example a location of
			// (49,247), a press at (10,10) and a drag to (30,5) give (69,242).
			int tX = tPoint.x + (e.getX()-x);
			int tY = tPoint.y + (e.getY()-y);
			if (tX<0) {
				tX = 0;
			}
			else if (tX>xLimit) {
				tX = xLimit;
			}
			if (tY<0) {
				tY = 0;
			}
			else if (tY>yLimit) {
				tY = yLimit;
			}
			panel.setLocation(tX,tY);
		}
	}//mouseDragged()

	public void mouseMoved(MouseEvent e) {
		
	}//mouseMoved()

	/**
	 * Events that are still adjusting are skipped; Select and Delete are enabled only when at
	 * least one row is selected.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}
		final int[] rowIndices = dbTable.getSelectedRows();
		etb.setSelectionEnabled(rowIndices != null && rowIndices.length>0);
	}//valueChanged()
	
	/**
	 * Four toolbar buttons whose command strings match the branches in actionPerformed; the owning
	 * panel receives their actions.
	 */
	private static class ExamToolBar extends ButtonBar
	{	
		private final ExamPanel examPanel;
		
		public ExamToolBar(final ExamPanel panel, final ActionListener parent) {
			super(parent);
			this.examPanel = panel;
			
			BarButton somebut;
			// Select and Delete start disabled until valueChanged sees a selection.
			somebut = new BarButton(this,"Select Exam","addselection",COMMAND_EXAM_SELECT,parent,true);
			somebut.setEnabled(false);
			addButton(somebut,"Edit");
			
			somebut = new BarButton(this,"Delete Exam","trash",COMMAND_EXAM_DEL,parent,true);
			somebut.setEnabled(false);
			addButton(somebut,"Edit");
			
			addButton(new BarButton(this,"Add Exam","room",COMMAND_EXAM_ADD,parent,true),"Edit");
			
			addButton(new BarButton(this,"Import CSV","csv",COMMAND_EXAM_IMPORT,parent,true),"Edit");
			
			this.selectSmallButtons(true);
		}//ExamToolBar()
		
		public void removeSelect() {
			removeButton(COMMAND_EXAM_SELECT);
		}//removeSelect()
		
		/**
		 * Select and Delete are always enabled or disabled together.
		 */
		public void setSelectionEnabled(boolean val) {
			setButtonEnabled(COMMAND_EXAM_SELECT,val);
			setButtonEnabled(COMMAND_EXAM_DEL,val);
		}//setSelectionEnabled()
		
		/**
		 * These strings must match the commands tested in actionPerformed, which reads them
		 * through ExamToolBar.
		 */
		private static final String COMMAND_EXAM_SELECT = "select";
		private static final String COMMAND_EXAM_DEL = "del";
		private static final String COMMAND_EXAM_ADD = "add";
		private static final String COMMAND_EXAM_IMPORT = "importcsv";
	}//internal class ExamToolBar
	
	/**
	 * One shared cell label is reused for every cell, so each call must reset its text and
	 * background before it is returned.
	 */
	private class ExamTCR implements TableCellRenderer {
		private ExamCell cell;
		
		public ExamTCR() {
			cell = null;
			cell = new ExamCell(ExamPanel.this);
			cell.setFont(new Font("Arial",Font.PLAIN,12));
			cell.setOpaque(true);
			cell.setForeground(Color.DARK_GRAY);
		}//ExamTCR()
		
		public Component getTableCellRendererComponent(JTable table,
													Object value,
														boolean isSelected,
														 boolean hasFocus,
														   int row,
														   	 int column) {
			cell.setText((String)value);
			if (isSelected) {
				cell.setBackground(Color.ORANGE);
			}
			else {
				// Unselected rows alternate colours, with even rows using one colour and odd rows
				// the other; selected rows are orange.
				if (row%2==0) {
					cell.setBackground(OrderPanelDataBag.CR_CON_OTBG);
				}
				else {
					cell.setBackground(OrderPanelDataBag.CR_PP_BG);
				}
			}//else()
			return cell;
		}//getTableCellRendererComponent()
	}//ExamTCR
	
	/**
	 * Declares no cell editable, so editing never starts; the table changes only through the
	 * panel's own code.
	 */
	private class ExamTCE implements TableCellEditor {
		private ExamCell cell;
		
		public ExamTCE() {
			cell = new ExamCell(ExamPanel.this);
			cell.setFont(new Font("Arial",Font.PLAIN,12));
			cell.setForeground(Color.DARK_GRAY);
			cell.setBackground(Color.ORANGE);
		}//ExamTCE()
		
		public void addCellEditorListener(CellEditorListener l)    { }
		public void removeCellEditorListener(CellEditorListener l) { }
		
		public boolean stopCellEditing()                       { return false; }
		public void cancelCellEditing()                        { }
		public Object getCellEditorValue()                     { return null; }
		/**
		 * Returning false here keeps JTable from starting an edit on a click or a key press.
		 */
		public boolean isCellEditable(EventObject anEvent)     { return false; }
		public boolean shouldSelectCell(EventObject anEvent)   { return false; }
		
		public Component getTableCellEditorComponent(
													JTable table,
														Object value,
														 boolean isSelected,
														  int row,
														  	int column) {
			cell.setText((String)value);
			return cell;
		}//getTableCellEditorComponent()
	}//ExamTCE
	
	/**
	 * Search bar with four fields; each label is paired with the key that actionPerformed reads
	 * back from the query.
	 */
	private static class ExamSearchBar extends SearchBar {
		
		private final ExamPanel examPanel;
		
		public ExamSearchBar(final ExamPanel panel, final ActionListener parent) {
			super(NCaseUI.getTranslation("Exams"),parent);
			this.examPanel = panel;
			this.selectSmallButtons(true);
		}//ExamSearchBar
		
		protected String getPropertyRoot() { return EXAM_SEARCH_GROUP; }
		
		/**
		 * Each pair is a display label and a query key, in the order the fields are listed.
		 */
		protected String[][] getSearchFields() {
			return new String[][] { {"Description", "[0x0040][0x0007]"},
	                				{"Code", "[0x0040][0x0009]"},
	                				{"Body Part", "[0x0018][0x0015]"},
	                				{"Modality", "[0x0008][0x0060]"}};
		}//getSearchFields()
		
		/**
		 * The group name that getPropertyRoot returns for the search bar's settings.
		 */
		protected static final String EXAM_SEARCH_GROUP = "FullExamSearch";
	}//internal class ExamSearchBar
	
	/**
	 * Table that uses one renderer and one editor for all cells, whatever the row or column.
	 */
	private static class ExamTable extends JTable {
		
		private static final long serialVersionUID = 20080107114026L;
		
		private ExamTCR tcr;
		private ExamTCE tce;
		
		private final ExamPanel examPanel;
		
		public ExamTable(final ExamPanel panel, final TableModel model) {
			super(model);
			
			this.examPanel = panel;
			this.tcr = null;
			this.tce = null;
			
			// The renderer and editor are inner classes of ExamPanel, so they are built through
			// the panel instance.
			tcr = panel.new ExamTCR();
			tce = panel.new ExamTCE();
		}//ExamTable
		
		public TableCellRenderer getCellRenderer(int row, int col) {
			return tcr;
		}//getCellRenderer()
		
		public TableCellEditor getCellEditor(int row, int col) {
			return tce;
		}//getCellEditor()
	}//internal class ExamTable
	
	/**
	 * Label used as the cell component by both the renderer and the editor.
	 */
	private static class ExamCell extends JLabel {
		
		private static final long serialVersionUID = 20080107114510L;
		
		private final ExamPanel examPanel;
		
		private ExamCell(final ExamPanel panel) {
			this.examPanel = panel;
		}//ExamCell()
	}//internal class ExamCell
	
	/*
	 * Swing Widgets Used
	 */
	private static class TitleLabel extends JLabel {
		
		private static final long serialVersionUID = 20071217225220L;
		
		private final ExamPanel examPanel;
		
		/**
		 * A centred, opaque label with fixed 150x20 size, light grey background, dark grey text
		 * and a bold 12-point font.
		 */
		public TitleLabel(final ExamPanel panel, String str) {
			super(str);
			this.examPanel = panel;
			CR_BG = Color.LIGHT_GRAY;
			CR_FG = Color.DARK_GRAY;
			FT_12 = new Font("Arial",Font.BOLD,12);
			this.setHorizontalAlignment(JLabel.CENTER);
			this.setVerticalAlignment(JLabel.CENTER);
			this.setSize(150,20);
			this.setForeground(CR_FG);
			this.setBackground(CR_BG);
			this.setOpaque(true);
			this.setFont(FT_12);
		}//TitleLabel()
		
		private Color CR_BG;
		private Color CR_FG;
		private Font FT_12;
	}//internal class TitleLabel()
	
	/**
	 * A clickable label painted as a rounded rectangle with a centred child text label; it handles
	 * its own hover colours.
	 */
	private static class ButtonLabel extends JLabel implements MouseListener {
		
		private static final long serialVersionUID = 20071216222847L;
		
		private boolean enabled;
		private Color bgColor;
		private JLabel txt;
		private Cursor cursor;
		
		private final ExamPanel examPanel;
		
		public ButtonLabel(final ExamPanel panel, final Color clr) {
		
			this.examPanel = panel;
			enabled = true;
			bgColor = null;
			txt = null;
			// Starts enabled with a hand cursor; the colour passed in fills the background until
			// enableButton(false).
			cursor = new Cursor(Cursor.HAND_CURSOR);
			this.setLayout(null);
			this.setCursor(cursor);
			bgColor = clr;
			txt = new JLabel();
			txt.setHorizontalAlignment(JLabel.CENTER);
			txt.setVerticalAlignment(JLabel.CENTER);
			txt.setFont(panel.TITLE_FONT);
			txt.setForeground(OrderPanelDataBag.CR_TIT_TEXT);
			// The label listens to itself for hover, and the owning panel adds itself as a second
			// listener for clicks.
			this.addMouseListener(this);
			this.add(txt,0);
		}//ButtonLabel
		
		private void setButtonText(final String str) {
			txt.setText(str);
		}//setButtonText
		
		/**
		 * When disabled, the button paints light grey and drops its cursor; repaint shows the
		 * change at once.
		 */
		private void enableButton(final boolean val) {
			enabled = val;
			if (enabled) {
				this.setCursor(OrderPanelDataBag.CU_HAND);
			}
			else {
				this.setCursor(null);
			}
			repaint();
		}//enableButton
		
		/**
		 * The rounded fill and border are drawn by hand, then paintChildren draws the text label
		 * on top.
		 */
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			Dimension s = this.getSize();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					   		    RenderingHints.VALUE_ANTIALIAS_ON);
			if (enabled) {
				g2.setColor(bgColor);
			}
			else {
				g2.setColor(Color.LIGHT_GRAY);
			}
			// The border is drawn one pixel smaller than the fill so the whole outline stays
			// inside the component.
			g2.fillRoundRect(0,0,s.width,s.height,10,10);
			g2.setColor(OrderPanelDataBag.CR_BORDER);
			g2.drawRoundRect(0,0,s.width-1,s.height-1,10,10);
			this.paintChildren(g);
		}//paint()
		
		/**
		 * The text label is inset by 2 pixels on each side, for example a 100x20 button gives text
		 * bounds of 96x16 at (2,2).
		 */
		public void doLayout() {
			final Dimension size = this.getSize();
			txt.setBounds(2,2,size.width-4,size.height-4);
		}//doLayout()
		
		/**
		 * Adds the same 4 pixels of inset to the text's size, so a 60x16 text asks for 64x20.
		 */
		public Dimension getPreferredSize() {
			final Dimension size = txt.getPreferredSize();
			size.width+=4;
			size.height+=4;
			return size;
		}//getPreferredSize()
		
		public void mouseClicked(MouseEvent e) {
			
		}//mouseClicked()
		
		/**
		 * Hover swaps colours: the text takes the old fill colour and the fill becomes the normal
		 * text colour.
		 */
		public void mouseEntered(MouseEvent e) {
			final Color tcl = bgColor;
			txt.setForeground(tcl);
			bgColor = OrderPanelDataBag.CR_TIT_TEXT;
			repaint();
		}//mouseEntered()
		
		/**
		 * Undoes the swap made on entry, taking the fill back from the text colour; it relies on
		 * entry and exit events coming in pairs.
		 */
		public void mouseExited(MouseEvent e) {
			bgColor = txt.getForeground();
			txt.setForeground(OrderPanelDataBag.CR_TIT_TEXT);
			repaint();
		}//mouseExited()
		
		public void mousePressed(MouseEvent e) {
			
		}//mousePressed()
		
		public void mouseReleased(MouseEvent e) {
			
		}//mouseReleased()
	}//class ButtonLabel
	
	/**
	 * Text field with a light grey line border, dark grey bold 12-point text and a default size of
	 * 150x20.
	 */
	private static class TitleField extends JTextField {
		
		private static final long serialVersionUID = 20071217225702L;
		private final ExamPanel examPanel;
		
		public TitleField(final ExamPanel panel) {
			this.examPanel = panel;
			CR_BG = Color.LIGHT_GRAY;
			CR_FG = Color.DARK_GRAY;
			FT_12 = new Font("Arial",Font.BOLD,12);
			this.setSize(150,20);
			this.setForeground(CR_FG);
			this.setBorder(BorderFactory.createLineBorder(CR_BG));
			this.setOpaque(true);
			this.setFont(FT_12);
		}//TitleField()
		
		private Color CR_BG;
		private Color CR_FG;
		private Font FT_12;
	}//class TitleField
	
	/*
	 * Resolves a class by name, cached in jDialogClass.
	 */
	static Class classForName(String className) {
        // The result is cached by the caller in jDialogClass; a missing class becomes a
        // NoClassDefFoundError with the same message.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }//classForName()
	/**
	 * Null until the import action resolves JDialog for the first time; it is shared by all
	 * instances.
	 */
	private static Class jDialogClass;
	
}//class ExamPanel
