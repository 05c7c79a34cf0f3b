/*
 * A centred white check box that both draws and edits a JTable cell holding a boolean as text. The
 * table calls getTableCellEditorComponent, which records the table, row and column; each click
 * then reaches actionPerformed, which writes the new state straight into the table model at that
 * cell. Stop and cancel requests only notify the registered CellEditorListeners.
 */
package ncase.swing.settings.server;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class EnabledEditor extends JPanel implements TableCellEditor, TableCellRenderer, ActionListener   {

	private static final long serialVersionUID = 1L;
	private Vector listeners;
	private JCheckBox cb;
	private JTable table;
	private int row, column;
	
	public EnabledEditor(boolean selected) {
		super();
		listeners = new Vector();
		// With no layout manager, doLayout below is the only thing that positions the check box.
		setLayout(null);
		setBackground(Color.white);
		cb = new JCheckBox();
		cb.setBackground(Color.white);
		cb.setSelected(selected);
		cb.setActionCommand("selgroup");
		cb.addActionListener(this);
		add(cb);
	}	
	
	
	 public void doLayout() {
			Dimension d = getSize();
			Dimension ps = cb.getPreferredSize();
			// Centres the box at its preferred size; for a 100x30 panel and a 21x21 box it lands
			// at x 39, y 4.
			cb.setBounds((d.width - ps.width)/2, (d.height - ps.height)/2, ps.width, ps.height);
		 
	 }
	 
	 public void	addActionListener(ActionListener l) {
		 this.cb.addActionListener(l);
	 }
	 
	 public boolean getSelected() {
		return cb.isSelected();
	 }
	 
	 private void fireEditingStopped() {
	 		for(int i=0;i<listeners.size();i++) {
	 			CellEditorListener listener=(CellEditorListener)listeners.elementAt(i);
	 			listener.editingStopped(new ChangeEvent(this));
	 		}
	 }
	 
	 public void actionPerformed(ActionEvent ae){
		 try {
		 	// Relies on the table, row and column set by getTableCellEditorComponent; until that
		 	// has run, table is null and the catch swallows the write.
		 	table.getModel().setValueAt(new Boolean(getSelected()), row, column);
		 }
		 catch(Exception e) {
		 	; // Oh well, let it go...
		 }
	 }
	 
	 public void addCellEditorListener(CellEditorListener l) {
	 		if(!listeners.contains(l)) {
	 			listeners.addElement(l);
	 		}
	 }
	 
	 public void removeCellEditorListener(CellEditorListener l) {
	 		listeners.removeElement(l);
	 }
	 
	 public void cancelCellEditing() {
		fireEditingStopped();
	 }
	
	 public boolean stopCellEditing(){	
	 	fireEditingStopped();
		return true;
	 }
	 
	 public Object getCellEditorValue() {
	 		// Gives the text "true" or "false", the same form the model's getValueAt returns and
	 		// its setValueAt parses.
	 		return "" + cb.isSelected();
	 }
	 
	 public Component getTableCellEditorComponent(
	 	JTable table, Object value, boolean isSelected, int row, int col) {
		// Any value whose text is not exactly "true" leaves the box unchecked; value must not be
		// null.
		cb.setSelected("true".equals(value.toString()));
		this.table = table;
		this.row = row;
		this.column = col;
		return this;
	 }
	 
	 public Component getTableCellRendererComponent(
	 JTable table, Object value, boolean isSelected, boolean hasFocus, int row, 
		int col) {
		cb.setSelected("true".equals(value.toString()));			
		return this;
	 }
	 
	public boolean isCellEditable(java.util.EventObject anEvent) {
		return true;
	}

	public boolean shouldSelectCell(java.util.EventObject anEvent) {
		return true;
	}		 
	
}
