/*
 * Acts as both renderer and editor for a JTree and chooses what to show from the depth of the
 * row's path. Rendering reuses one HL7CellLabel for every row, passing it the text, state flags
 * and path depth. Editing, listeners, the edited value and stopping are delegated to one
 * HL7CellEditor. Editing starts only on a double click, and only rows deeper than two levels get
 * the editor component itself.
 */
package com.hl7.util;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class HL7TreeCell implements TreeCellRenderer, TreeCellEditor {
	private HL7CellEditor cellEditor;
	private HL7CellLabel cellLabel = new HL7CellLabel();
	
	public HL7TreeCell(){
		cellEditor = new HL7CellEditor();
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		//按节点路径深度设置显示内容
		TreePath path = tree.getPathForRow(row);
		if (path != null){
			cellLabel.setValue(value.toString(),selected,expanded,leaf,path.getPathCount());
		}
		return cellLabel;
	}
	
	public Component getTreeCellEditorComponent(JTree tree, Object value,boolean isSelected, boolean expanded, boolean leaf, int row) {
		//得到即将显示或编辑的节点路径
		TreePath path = tree.getPathForRow(row);
		if (path != null){
			int level = path.getPathCount();
			//找到复杂的型节点
			if (level > 2){
				cellEditor.setValue(path,value.toString(),leaf);
				return cellEditor;
			}else{
				cellEditor.setValue(value.toString(),isSelected,expanded,leaf,level);
				return cellEditor.getNonEditView();
			}
		}
		return cellEditor;
	}
        
    public void addCellEditorListener(CellEditorListener cellEditorListener) {
    	cellEditor.addCellEditorListener(cellEditorListener);
    }

    public void removeCellEditorListener(CellEditorListener cellEditorListener){
    	cellEditor.removeCellEditorListener(cellEditorListener);
    }

    public boolean isCellEditable(EventObject event) {
    	// Any other trigger, such as a key press or a single click, leaves the cell uneditable.
    	if (event instanceof MouseEvent && ((MouseEvent)event).getClickCount() >= 2){
    		return true;
    	}
    	return false;		
    }

    public Object getCellEditorValue(){
    	return cellEditor.getCellEditorValue();
    }

    public boolean stopCellEditing(){
    	return cellEditor.stopCellEditing();
    }

    public void cancelCellEditing(){

    }

    public boolean shouldSelectCell(EventObject event){
    	// Returning false asks the tree not to select the cell being edited.
    	return false;
    }
}
