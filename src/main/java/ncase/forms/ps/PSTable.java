/*
 * Displays a table whose cells all go through one shared label renderer, which tints a cell when
 * its text is one of seven color names. Since the same label draws every cell, its opacity,
 * foreground and background carry over between cells, so each branch sets them again. Other cells
 * show dark gray text on a transparent label, or white text on dark gray when selected.
 */
package ncase.forms.ps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class PSTable extends JTable {
	//	Color Const
	private static final Color CR_RED = new Color(255,100,100,150);
	/**
	 * Each tint uses alpha 150 of 255, so the table background shows partly through.
	 */
	private static final Color CR_ORANGE=new Color(255,200,100,150);
	private static final Color CR_YELLOW=new Color(255,255,100,150);
	private static final Color CR_GREEN=new Color(100,255,100,150);
	private static final Color CR_CYAN=new Color(100,255,255,150);
	private static final Color CR_BLUE=new Color(100,100,255,150);
	private static final Color CR_MAGENTA=new Color(255,100,255,150);
	private static final long serialVersionUID = 20080707191750L;

	private PSTalbeRenderer pstr=null;

	public PSTable(TableModel model) {
		super(model);
		pstr=new PSTalbeRenderer();
	}
	
	/**
	 * Row and column are ignored: every cell in any column goes through the one renderer built in
	 * the constructor.
	 */
	public TableCellRenderer getCellRenderer(int row, int column) {
		return pstr;
	}
	private class PSTalbeRenderer implements TableCellRenderer{
		private JLabel label=null;
		private Font font=new Font("Arail",Font.BOLD,12);
		private Color txtSC=Color.WHITE;
		private Color txtDC=Color.DARK_GRAY;
		private Color bg=Color.DARK_GRAY;
		public PSTalbeRenderer(){
			label=new JLabel();
			label.setFont(font);
			label.setHorizontalAlignment(SwingConstants.CENTER);
		}
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// Each cell value is expected to be a non-null String, as the cast and the equals
			// calls below rely on it.
			label.setText((String)value);
			
			// Names match exactly and case-sensitively; a match takes precedence over selection,
			// so a selected tinted cell looks the same as an unselected one.
			if (value.equals("RED")){
				label.setOpaque(true);
				label.setForeground(txtDC);
				label.setBackground(CR_RED);
			}else if (value.equals("ORANGE")){
				label.setOpaque(true);
				label.setForeground(txtDC);
				label.setBackground(CR_ORANGE);
			}else if (value.equals("YELLOW")){
				label.setOpaque(true);
				label.setForeground(txtDC);
				label.setBackground(CR_YELLOW);
			}else if (value.equals("GREEN")){
				label.setOpaque(true);
				label.setForeground(txtDC);
				label.setBackground(CR_GREEN);
			}else if (value.equals("CYAN")){
				label.setOpaque(true);
				label.setForeground(txtDC);
				label.setBackground(CR_CYAN);
			}else if (value.equals("BLUE")){
				label.setOpaque(true);
				label.setForeground(txtDC);
				label.setBackground(CR_BLUE);
			}else if (value.equals("MAGENTA")){
				label.setOpaque(true);
				label.setForeground(txtDC);
				label.setBackground(CR_MAGENTA);
			}else if (isSelected){
				label.setOpaque(true);
				label.setBackground(bg);
				label.setForeground(txtSC);
			}else{
				// The background is left over from the previous cell, but a transparent label does
				// not paint it.
				label.setOpaque(false);
				label.setForeground(txtDC);
			}
			return label;
		}
	}
}
