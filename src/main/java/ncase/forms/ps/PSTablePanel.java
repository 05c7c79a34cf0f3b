/*
 * Shows five statistics tables (general counts, modality, sex, age groups and study time) beneath
 * a strip of five clickable title labels, with only the chosen table's scroll pane visible at a
 * time. The public setters rebuild each table model from raw counts, adding integer percentages
 * and a default group color name. A label click arrives through the label listener callbacks,
 * reaches updateMenu, records the active tab in currentTable and notifies content listeners.
 * getCurrentTable then reads the active table, using selected rows or else every row, maps each
 * group name to a translucent color and passes the result to listeners through showChart.
 */
package ncase.forms.ps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class PSTablePanel extends PSGeneralPanel implements PSTitleLabelListener {
	private final static long serialVersionUID = 20080623123241L;
	
	private static Color CR_BORDER= Color.GRAY;
	/**
	 * Every group color shares alpha 0x96 (150 of 255), so chart areas and combo swatches drawn
	 * with them stay partly see-through.
	 */
	public final static Color CR_RED	= new Color(0xFF, 0x64, 0x64, 0x96);
	public final static Color CR_ORANGE= new Color(0xFF, 0xC8, 0x64, 0x96);
	public final static Color CR_YELLOW= new Color(0xFF, 0xFF, 0x64, 0x96);
	public final static Color CR_GREEN	= new Color(0x64, 0xFF, 0x64, 0x96);
	public final static Color CR_CYAN	= new Color(0x64, 0xFF, 0xFF, 0x96);
	public final static Color CR_BLUE	= new Color(0x64, 0x64, 0xFF, 0x96);
	public final static Color CR_MAGENTA=new Color(0xFF, 0x64, 0xFF, 0x96);
	private static Color CR_TIT_TEXT= Color.WHITE;
	private static Cursor CU_HAND = new Cursor(Cursor.HAND_CURSOR);
	private static Font FT_12 = new Font("Arail", Font.BOLD, 12);
	
	/** Color_Background	*/
	private Color bgColor	= null;
	/**
	 * These four arrays are parallel and indexed by tab number 0 to 4, in the same order as
	 * titleStr and tableStr.
	 */
	private DefaultTableModel[] statusModel	= null;
	private JScrollPane[] statusPane		= null;
	private PSTable[] statusTable 	= null;
	private PSTitleLabel[] titles	= null;
	/**
	 * Holds the active tab index as a decimal string, such as "3"; it stays null until the first
	 * title label is chosen.
	 */
	private String currentTable 	= null;

	/** Title String	*/
	private String[] titleStr	= {"General", "Modality", "Sex", "Age", "Study"};
	/**
	 * The position of each name matters: getCurrentTable maps index 0 to CR_RED through index 6 to
	 * CR_MAGENTA, and the row setters cycle through it with i%7.
	 */
	private String[] comboStr	= {"RED", "ORANGE", "YELLOW", "GREEN", "CYAN", "BLUE", "MAGENTA"};
	/**
	 * setAgeGrpInfo reads this by row index, so an age group array longer than these nine entries
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String[] ageStr		= {"0 - 3", "3 - 7", "7 - 12", "12 - 19", "19 - 25", "25 - 35", "35 - 50", "50 - 90", "90+"};
	
	/** Status/Tab String	*/
	private String[][] tableStr	= {
			{"Total Study Number", "Total Image Number", "Study Date Range", "Age Range"},
			{"Modality Type", "Number", "Percentage", "Group"},
			{"Sex Type", "Number", "Percentage", "Group"},
			{"Age Range", "Number", "Percentage", "Group"},
			{"Study Time range", "Number", "Percentage"} };
	/** Listeners	*/
	private Vector listeners = null;
	
	/**
	 * Starts with a fully transparent background, so only the border and the title strip from
	 * paintComponent show, and keeps the size the superclass sets up.
	 */
	protected PSTablePanel() {
		/* Set Color_Background	*/
		bgColor=new Color(0x0,0x0,0x0,0x0);
		/* Setup Content Panel	*/
		setupPanel();
	}

	protected PSTablePanel(int width, int height) {
		super(width, height);
		bgColor=new Color(0x0,0x0,0x0,0x0);
		setupPanel();
	}
	
	protected PSTablePanel(Color bgColor) {
		/* Set Color_Background	*/
		this.bgColor=bgColor;
		/* Setup Content Panel	*/
		setupPanel();
	}

	protected PSTablePanel(Color bgColor, int width, int height) {
		super(width, height);
		this.bgColor=bgColor;
		setupPanel();
	}

	/**
	 * Must run in every constructor, because all later methods index the arrays built here without
	 * checking them for null.
	 */
	private void setupPanel() {
		titles=new PSTitleLabel[titleStr.length];
		statusModel=new DefaultTableModel[titleStr.length];
		statusTable =new PSTable[titleStr.length];
		statusPane=new JScrollPane[titleStr.length];		
		/* Add each 'Title Label'*/
		int width_div=dimension.width/titles.length;
		for(int i=0; i<titles.length; i++) {
			int width_title=0;
			// For any width above five, width_div*i+1 stays left of the right edge, so the value
			// is negative and each label gets the full width_div; width 500 and i=4 give
			// 401-500=-99, hence 100.
			width_title=(width_div*i+1) - dimension.width;
			if(width_title<0) width_title=width_div;
			else width_title=width_div-width_title;
			titles[i]=new PSTitleLabel(titleStr[i], width_title, 25);
			titles[i].addLabelListener(this);
			titles[i].setLocation(width_div*i+1, 1);
			// The z-order slots are fixed: labels take indices 0 to 4 and scroll panes take 5 to
			// 9, which is why the panes use titleStr.length+i.
			add(titles[i], i);
		}
		/* Add Status Table	*/
		Dimension preferredSize=new Dimension(dimension.width, 25);
		for(int i=0; i<titles.length; i++)
		{
			statusModel[i]=new DefaultTableModel();
			for(int j=0; j<tableStr[i].length; j++)
				statusModel[i].addColumn(tableStr[i][j]);
			statusTable[i]=new PSTable(statusModel[i]);
			statusTable[i].setBackground(bgColor);
			statusTable[i].setLocation(0, 0);
			// The table is given the panel height minus the 25-pixel title strip, the same size as
			// the pane that wraps it.
			statusTable[i].setSize(dimension.width, dimension.height-25);
			statusTable[i].setRowHeight(25);
			JTableHeader tableHeader=statusTable[i].getTableHeader();
			tableHeader.setPreferredSize(preferredSize);
			tableHeader.setDefaultRenderer(new PSTableHeaderRenderer(CR_BORDER, CR_TIT_TEXT, FT_12));
			tableHeader.setReorderingAllowed(false);
			statusPane[i]=new JScrollPane(statusTable[i], JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			// Places each pane directly under the title strip; all five panes share this spot and
			// visibility picks which one shows.
			statusPane[i].setLocation(0, 25);
			statusPane[i].setSize(dimension.width, dimension.height-25);
			statusPane[i].getViewport().setBackground(bgColor);
			// Every pane starts hidden, so no table shows until a title label is chosen.
			statusPane[i].setVisible(false);
			add(statusPane[i], titleStr.length+i);
		}
		
		// Only the modality, sex and age tables get a combo editor on column 3, their Group
		// column; a new combo and renderer are built for each table.
		JComboBox colorCombo=null;
		/* Set TableColumnModel, 1: Modality Panel*/
		colorCombo=new JComboBox(comboStr);
		colorCombo.setRenderer(new BoxCellRenderer());
		statusTable[1].getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(colorCombo));
		/* Set TableColumnModel, 2: Sex Panel*/
		colorCombo=new JComboBox(comboStr);
		colorCombo.setRenderer(new BoxCellRenderer());
		statusTable[2].getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(colorCombo));
		/* Set TableColumnModel, 3: Age Panel*/
		colorCombo=new JComboBox(comboStr);
		colorCombo.setRenderer(new BoxCellRenderer());
		statusTable[3].getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(colorCombo));
		colorCombo=null;
	}
	
	/**
	 * The loop hides every pane whose label is not the sender and dims that label, then highlights
	 * the matching label, shows its pane, stores its index and notifies listeners with that index.
	 */
	private void updateMenu(PSTitleLabel pTitleLabel) {
		for(int i=0; i<titles.length; i++) {
			if(!titles[i].equals(pTitleLabel)) {
				titles[i].updateLabel(false, CR_TIT_TEXT);
				// A label that matches none of the five leaves every pane hidden and currentTable
				// as it was.
				if(statusPane[i]!=null) statusPane[i].setVisible(false);
			} else {
				titles[i].updateLabel(true,  CR_BORDER);
				currentTable=i+"";
				statusPane[i].setVisible(true);
				fireMenuUpdateEvent(i);
			}
		}
		// Repaints the whole panel so the label highlight and the pane switch appear together.
		this.repaint();
	}

	/**
	 * Listeners are called in registration order. Each stored entry is cast to PSContentListener,
	 * so any other kind of object in the list throws ClassCastException.
	 */
	private void fireShowChartEvent(int pTable, String[] names, int[] number, Color[] colors) {
		if(listeners!=null) {
			for(int i=0; i<listeners.size(); i++) {
				((PSContentListener)listeners.get(i)).showChart(pTable, names, number, colors);
			}
		}
	}
	
	private void fireMenuUpdateEvent(int pSender) {
		if(listeners!=null) {
			for(int i=0; i<listeners.size(); i++) {
				((PSContentListener)listeners.get(i)).menuUpdate(pSender);
			}
		}
	}
	
	/**
	 * The general table holds a single row: an existing row 0 is overwritten cell by cell, and
	 * only an empty model gets a new row.
	 */
	public void setGeneralInfo(String totalStudy, String totalImage, String dateRange, String ageRange) {
		if(statusModel[0].getRowCount()>0) {
			statusModel[0].setValueAt(totalStudy, 0, 0);
			statusModel[0].setValueAt(totalImage, 0, 1);
			statusModel[0].setValueAt(dateRange,  0, 2);
			statusModel[0].setValueAt(ageRange,   0, 3);
		} else {
			statusModel[0].addRow(new String[]{totalStudy, totalImage, dateRange, ageRange});
		}
	}

	/**
	 * Drops every old row before adding new ones. The percentage uses integer division, so 1 of 3
	 * shows "33%", a totalMod of zero throws ArithmeticException, and counts above about 21
	 * million overflow when multiplied by 100. modNumber must be at least as long as modTypes. The
	 * group column cycles colors, so the eighth type gets "RED" again.
	 */
	public void setModInfo(String[] modTypes, int[] modNumber, int totalMod) {
		while(statusModel[1].getRowCount()>0) statusModel[1].removeRow(0);
		for(int i=0; i<modTypes.length; i++)
			statusModel[1].addRow(new String[]{modTypes[i], modNumber[i]+"", (modNumber[i]*100/totalMod)+"%", comboStr[i%7]});
	}
	
	/**
	 * Same clear-and-refill as the modality table, but the study time table has no Group column,
	 * so only three cells are added per row.
	 */
	public void setDateInfo(String[] timeType, int[] timeNumber, int totalTime) {
		while(statusModel[4].getRowCount()>0) statusModel[4].removeRow(0);
		for(int i=0; i<timeType.length; i++) {
			statusModel[4].addRow(new String[]{timeType[i], timeNumber[i]+"", (timeNumber[i]*100/totalTime)+"%"});
		}
	}
	
	/**
	 * Always builds exactly three rows with fixed colors. The total is the sum of the three
	 * counts, so all zeros cause an ArithmeticException in the percentage.
	 */
	public void setSexInfo(int male, int female, int other) {
		while(statusModel[2].getRowCount()>0) statusModel[2].removeRow(0);
		int totalSex=male+female+other;
		statusModel[2].addRow(new String[]{"Male",   male+"",   (male  *100/totalSex) +"%", "RED"});
		statusModel[2].addRow(new String[]{"Female", female+"", (female*100/totalSex) +"%", "GREEN"});
		statusModel[2].addRow(new String[]{"Other",  other+"",  (other *100/totalSex) +"%", "BLUE"});
	}
	
	/**
	 * Row labels come from ageStr by position, so ageGrp[0] is labelled "0 - 3". Percentages
	 * truncate as in setModInfo, and a totalAge of zero throws ArithmeticException.
	 */
	public void setAgeGrpInfo(int[] ageGrp, int totalAge) {
		while(statusModel[3].getRowCount()>0) statusModel[3].removeRow(0);
		for(int i=0; i<ageGrp.length; i++) 
			statusModel[3].addRow(new String[]{ageStr[i], ageGrp[i]+"", (ageGrp[i]*100/totalAge)+"%", comboStr[i%7]});
	}
	
	/**
	 * Returns nothing; its result goes to listeners through showChart. The general tab and a state
	 * with no chosen tab send nothing.
	 */
	public void getCurrentTable() {
		if(currentTable==null || currentTable.equals("0")) return ;
		if(currentTable.equals("1")) {
			// Selected row indices from the table are used directly as row indices into the model.
			int[] selectedRow=statusTable[1].getSelectedRows();
			int rowCount=statusModel[1].getRowCount();
			if(selectedRow==null || rowCount<=0) return ;
			// With no selection every row goes to the chart; otherwise only the selected rows do,
			// in the order the table returns them.
			if(selectedRow.length<=0) {
				String[] retNames=new String[rowCount];
				int[]    retCount=new int[rowCount];
				Color[]  retColor=new Color[rowCount];
				String tmpStr=null;
				for(int i=0; i<rowCount; i++) {
					retNames[i]=(String)statusModel[1].getValueAt(i,0);
					// Column 1 holds the count written by setModInfo as text and is parsed back
					// here, so an edited cell that is not an integer throws NumberFormatException.
					retCount[i]=Integer.parseInt((String)statusModel[1].getValueAt(i,1));
					tmpStr=(String)statusModel[1].getValueAt(i, 3);
					// The Group text is matched against comboStr by position; a value that matches
					// none leaves a null entry in the color array.
					if(tmpStr.equals(comboStr[0]))
						retColor[i]=CR_RED;
					else if(tmpStr.equals(comboStr[1]))
						retColor[i]=CR_ORANGE;
					else if(tmpStr.equals(comboStr[2]))
						retColor[i]=CR_YELLOW;
					else if(tmpStr.equals(comboStr[3]))
						retColor[i]=CR_GREEN;
					else if(tmpStr.equals(comboStr[4]))
						retColor[i]=CR_CYAN;
					else if(tmpStr.equals(comboStr[5]))
						retColor[i]=CR_BLUE;
					else if(tmpStr.equals(comboStr[6]))
						retColor[i]=CR_MAGENTA;
				}
				// The first argument is the tab index, so listeners can tell which table the names
				// and counts came from.
				fireShowChartEvent(1, retNames, retCount, retColor);
			} else {
				int length=selectedRow.length;
				String[] retNames=new String[length];
				int[]    retCount=new int[length];
				Color[]  retColor=new Color[length];
				String tmpStr=null;
				for(int i=0; i<length; i++) {
					retNames[i]=(String)statusModel[1].getValueAt(selectedRow[i],0);
					retCount[i]=Integer.parseInt((String)statusModel[1].getValueAt(selectedRow[i],1));
					tmpStr=(String)statusModel[1].getValueAt(selectedRow[i], 3);
					if(tmpStr.equals(comboStr[0]))
						retColor[i]=CR_RED;
					else if(tmpStr.equals(comboStr[1]))
						retColor[i]=CR_ORANGE;
					else if(tmpStr.equals(comboStr[2]))
						retColor[i]=CR_YELLOW;
					else if(tmpStr.equals(comboStr[3]))
						retColor[i]=CR_GREEN;
					else if(tmpStr.equals(comboStr[4]))
						retColor[i]=CR_CYAN;
					else if(tmpStr.equals(comboStr[5]))
						retColor[i]=CR_BLUE;
					else if(tmpStr.equals(comboStr[6]))
						retColor[i]=CR_MAGENTA;
				}
				fireShowChartEvent(1, retNames, retCount, retColor);
			}
		} else if(currentTable.equals("2")) {
			// Same flow as the modality branch, reading the three fixed sex rows.
			int[] selectedRow=statusTable[2].getSelectedRows();
			int rowCount=statusModel[2].getRowCount();
			if(selectedRow==null || rowCount<=0) return ;
			if(selectedRow.length<=0) {
				String[] retNames=new String[rowCount];
				int[]    retCount=new int[rowCount];
				Color[]  retColor=new Color[rowCount];
				String tmpStr=null;
				for(int i=0; i<rowCount; i++) {
					retNames[i]=(String)statusModel[2].getValueAt(i,0);
					retCount[i]=Integer.parseInt((String)statusModel[2].getValueAt(i,1));
					tmpStr=(String)statusModel[2].getValueAt(i, 3);
					if(tmpStr.equals(comboStr[0]))
						retColor[i]=CR_RED;
					else if(tmpStr.equals(comboStr[1]))
						retColor[i]=CR_ORANGE;
					else if(tmpStr.equals(comboStr[2]))
						retColor[i]=CR_YELLOW;
					else if(tmpStr.equals(comboStr[3]))
						retColor[i]=CR_GREEN;
					else if(tmpStr.equals(comboStr[4]))
						retColor[i]=CR_CYAN;
					else if(tmpStr.equals(comboStr[5]))
						retColor[i]=CR_BLUE;
					else if(tmpStr.equals(comboStr[6]))
						retColor[i]=CR_MAGENTA;
				}
				fireShowChartEvent(2, retNames, retCount, retColor);
			} else {
				int length=selectedRow.length;
				String[] retNames=new String[length];
				int[]    retCount=new int[length];
				Color[]  retColor=new Color[length];
				String tmpStr=null;
				for(int i=0; i<length; i++) {
					retNames[i]=(String)statusModel[2].getValueAt(selectedRow[i],0);
					retCount[i]=Integer.parseInt((String)statusModel[2].getValueAt(selectedRow[i],1));
					tmpStr=(String)statusModel[2].getValueAt(selectedRow[i], 3);
					if(tmpStr.equals(comboStr[0]))
						retColor[i]=CR_RED;
					else if(tmpStr.equals(comboStr[1]))
						retColor[i]=CR_ORANGE;
					else if(tmpStr.equals(comboStr[2]))
						retColor[i]=CR_YELLOW;
					else if(tmpStr.equals(comboStr[3]))
						retColor[i]=CR_GREEN;
					else if(tmpStr.equals(comboStr[4]))
						retColor[i]=CR_CYAN;
					else if(tmpStr.equals(comboStr[5]))
						retColor[i]=CR_BLUE;
					else if(tmpStr.equals(comboStr[6]))
						retColor[i]=CR_MAGENTA;
				}
				fireShowChartEvent(2, retNames, retCount, retColor);
			}
		} else if(currentTable.equals("3")) {
			// Same flow again for the age table, whose row names are the ageStr labels.
			int[] selectedRow=statusTable[3].getSelectedRows();
			int rowCount=statusModel[3].getRowCount();
			if(selectedRow==null || rowCount<=0) return ;
			if(selectedRow.length<=0) {
				String[] retNames=new String[rowCount];
				int[]    retCount=new int[rowCount];
				Color[]  retColor=new Color[rowCount];
				String tmpStr=null;
				for(int i=0; i<rowCount; i++) {
					retNames[i]=(String)statusModel[3].getValueAt(i,0);
					retCount[i]=Integer.parseInt((String)statusModel[3].getValueAt(i,1));
					tmpStr=(String)statusModel[3].getValueAt(i, 3);
					if(tmpStr.equals(comboStr[0]))
						retColor[i]=CR_RED;
					else if(tmpStr.equals(comboStr[1]))
						retColor[i]=CR_ORANGE;
					else if(tmpStr.equals(comboStr[2]))
						retColor[i]=CR_YELLOW;
					else if(tmpStr.equals(comboStr[3]))
						retColor[i]=CR_GREEN;
					else if(tmpStr.equals(comboStr[4]))
						retColor[i]=CR_CYAN;
					else if(tmpStr.equals(comboStr[5]))
						retColor[i]=CR_BLUE;
					else if(tmpStr.equals(comboStr[6]))
						retColor[i]=CR_MAGENTA;
				}
				fireShowChartEvent(3, retNames, retCount, retColor);
			} else {
				int length=selectedRow.length;
				String[] retNames=new String[length];
				int[]    retCount=new int[length];
				Color[]  retColor=new Color[length];
				String tmpStr=null;
				for(int i=0; i<length; i++) {
					retNames[i]=(String)statusModel[3].getValueAt(selectedRow[i],0);
					retCount[i]=Integer.parseInt((String)statusModel[3].getValueAt(selectedRow[i],1));
					tmpStr=(String)statusModel[3].getValueAt(selectedRow[i], 3);
					if(tmpStr.equals(comboStr[0]))
						retColor[i]=CR_RED;
					else if(tmpStr.equals(comboStr[1]))
						retColor[i]=CR_ORANGE;
					else if(tmpStr.equals(comboStr[2]))
						retColor[i]=CR_YELLOW;
					else if(tmpStr.equals(comboStr[3]))
						retColor[i]=CR_GREEN;
					else if(tmpStr.equals(comboStr[4]))
						retColor[i]=CR_CYAN;
					else if(tmpStr.equals(comboStr[5]))
						retColor[i]=CR_BLUE;
					else if(tmpStr.equals(comboStr[6]))
						retColor[i]=CR_MAGENTA;
				}
				fireShowChartEvent(3, retNames, retCount, retColor);
			}
		} else if(currentTable.equals("4")) {
			// The study time table has no Group column, so no colors are gathered and null is
			// passed for them.
			int[] selectedRow=statusTable[4].getSelectedRows();
			int rowCount=statusModel[4].getRowCount();
			if(selectedRow==null || rowCount<=0) return ;
			if(selectedRow.length<=0) {
				String[] retNames=new String[rowCount];
				int[]    retCount=new int[rowCount];
				for(int i=0; i<rowCount; i++) {
					retNames[i]=(String)statusModel[4].getValueAt(i,0);
					retCount[i]=Integer.parseInt((String)statusModel[4].getValueAt(i,1));
				}
				fireShowChartEvent(4, retNames, retCount, null);
			} else {
				int length=selectedRow.length;
				String[] retNames=new String[length];
				int[]    retCount=new int[length];
				for(int i=0; i<length; i++) {
					retNames[i]=(String)statusModel[4].getValueAt(selectedRow[i],0);
					retCount[i]=Integer.parseInt((String)statusModel[4].getValueAt(selectedRow[i],1));
				}
				fireShowChartEvent(4, retNames, retCount, null);
			}
		}
	}
	
	/**
	 * The list is created on first use. Adding the same listener twice is allowed and makes it
	 * receive each event twice.
	 */
	public boolean addPSContentListener(PSContentListener pListener) {
		if(listeners==null) listeners=new Vector();
		return listeners.add(pListener);
	}
	
	/**
	 * Returns false when no listener was ever added; otherwise removes only the first matching
	 * entry.
	 */
	public boolean removePSContentListener(PSContentListener pListener) {
		if(listeners==null) return false;
		return listeners.remove(pListener);
	}
		
	/**
	 * Anti-aliasing smooths the rounded corners drawn below.
	 */
	protected void paintComponent(Graphics g) {
		Graphics2D g2d=(Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if(bgColor!=null) {
			g2d.setColor(bgColor);
			// The background is filled only when a color was given; one pixel is taken off each
			// size so the outline stays inside the bounds.
			g2d.fillRoundRect(0, 0, dimension.width-1, dimension.height-1, 20, 20);
		}
		
		g2d.setColor(CR_BORDER);
		g2d.drawRoundRect(0, 0, dimension.width-1, dimension.height-1, 20, 20);
		// Fills the 25-pixel title strip with rounded corners, then the rectangle from y=15 to
		// y=25 squares off its lower corners so it meets the tables in a straight edge.
		g2d.fillRoundRect(0, 0, dimension.width-1,25, 20, 20);
		g2d.fillRect(0, 15, dimension.width-1, 10);
	}
	
	/**
	 * Resizes the labels, tables and panes after the superclass records the new size. Here the
	 * last label is trimmed so it stays inside the right border: width 500 gives width_div 100,
	 * and for i=4 the value is 501-500=1, so the label gets 100-1-1=98 pixels.
	 */
	protected void setPanelSize(int width, int height) {
		super.setPanelSize(width, height);
		int width_div=dimension.width/titles.length;
		int width_title=0;
		if(titles!=null) {
			for(int i=0; i<titles.length; i++) {
				width_title=width_div*(i+1)+1 - dimension.width;
				if(width_title<0) width_title=width_div;
				else width_title=width_div-width_title-1;
				titles[i].setLabelSize(width_title, 25);
				titles[i].setLocation(width_div*i+1, 1);
				// Tables and panes keep the same 25-pixel offset for the title strip used in
				// setupPanel.
				statusTable[i].setSize(dimension.width, dimension.height-25);
				statusPane[i].setSize(dimension.width, dimension.height-25);
			}
		}
	}
	
	/**
	 * Label callback: only a repaint is needed, so the sender is ignored.
	 */
	public void refreshPanel(Object pSender) {
		repaint();
	}

	/**
	 * Label callback that starts the tab switch; the sender is cast to PSTitleLabel, so any other
	 * object throws ClassCastException.
	 */
	public void updatePanelMenu(Object pSender) {
		updateMenu((PSTitleLabel)pSender);
	}
	/** PS_Table Combo_Box Cell_Renderer	*/
	private static class BoxCellRenderer extends BasicComboBoxRenderer {
		private final static long serialVersionUID = 20080709200521L;

		/**
		 * Combo entries show as plain color swatches: the text is cleared and the background set
		 * from the color name, and any unknown value shows "Others..." instead. Opaque is set so
		 * the background is actually painted.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel ret=(JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			ret.setOpaque(true);
			ret.setText(null);
			ret.setCursor(CU_HAND);
			if(value.equals("RED")) 		ret.setBackground(CR_RED);
			else if(value.equals("ORANGE")) ret.setBackground(CR_ORANGE);
			else if(value.equals("YELLOW"))	ret.setBackground(CR_YELLOW);
			else if(value.equals("GREEN"))	ret.setBackground(CR_GREEN);
			else if(value.equals("CYAN"))	ret.setBackground(CR_CYAN);
			else if(value.equals("BLUE"))	ret.setBackground(CR_BLUE);
			else if(value.equals("MAGENTA"))ret.setBackground(CR_MAGENTA);
			else							ret.setText("Others...");
			return ret;
		}
	}
}
