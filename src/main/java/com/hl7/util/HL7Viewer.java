/*
 * Shows one or more HL7 messages as an editable Swing tree with four levels: an input root, one
 * node per message line, that message's segments, and their fields. setMessage parses the text
 * into that tree. Edits made through the cell editor come back through editingStopped, which
 * stores the value and rebuilds the owning segment and message strings from their field children.
 * The hl7 field keeps the last message parsed, which supplies the separators for that rebuild and
 * the charset for setCharset and getMessageCharset.
 */
package com.hl7.util;

import com.hl7.core.DataManager;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ncase.hl7.Hl7Message;
import ncase.util.HL7Charsets;
import ncase.util.NCaseUI;

public class HL7Viewer
    extends JPanel
	implements CellEditorListener {
    private HL7TreeNode root;
    private DefaultTreeModel treeModel;
    private JScrollPane  scrollPane;
    private JTree        tree;
    /**
     * Last message parsed by setMessage; its separators are used to rebuild any edited message,
     * and it stays null until a line first parses.
     */
    private Hl7Message   hl7;

    public HL7Viewer() {
	// There is no layout manager, so doLayout sizes the scroll pane to fill the panel.
	setLayout(null);
	setBackground(Color.white);

	tree = new JTree();
	scrollPane = new JScrollPane(tree);
	scrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
	add(scrollPane);

	// A non-positive row height lets the renderer decide the height of each row.
	tree.setRowHeight(-1);
	tree.setEditable(true);
	// One object serves as both renderer and editor, and this panel listens for its finished
	// edits.
	HL7TreeCell editor = new HL7TreeCell();
	editor.addCellEditorListener(this);
	tree.setCellRenderer(editor);
	tree.setCellEditor(editor);
	
	resetTree();
    }
    private void resetTree() {
	root      = new HL7TreeNode(0, "", "");
	treeModel = new DefaultTreeModel(root);
	tree.setModel(treeModel);
    }
    public boolean setMessage(String message) {
	if(message == null) {
	    resetTree();
	    return false;
	}
	root=new HL7TreeNode(0,"Input.1",Hl7Message.removeMLLP(message));
	treeModel=new DefaultTreeModel(root);
	tree.setModel(treeModel);

	// Each CRLF-separated line is treated as a separate message. Node names use i+1, so a skipped
	// line leaves a gap, for example Message.1 followed by Message.3.
	String[] lines=DataManager.split(message,"\r\n");
	for(int i=0;i<lines.length;++i) {
	    // Lines shorter than ten characters after trimming are skipped rather than parsed.
	    if(lines[i].trim().length() < 10) {
		NCaseUI.trace("HL7Viewer",
			      "setMessage ignore short message:" + lines[i],
			      3);
		continue;
	    }
	    try {
		hl7=new Hl7Message(lines[i], false);
		HL7TreeNode node=new HL7TreeNode(1,
				 "Message."+(i+1),Hl7Message.removeMLLP(lines[i]));
		root.add(node);
		for(int s=0;s < hl7.getSegmentCount();++s){
		    String value=hl7.getSegment(s);
		    HL7TreeNode segment_node=new HL7TreeNode(
				     2,"Segment."+(s+1),value);
		    node.add(segment_node);
		    String segment=hl7.getSegmentName(value);
		    for(int f=0;f < hl7.getFieldCount(s);++f){
			// Field nodes are numbered from zero, for example PID.0, PID.1.
			segment_node.add(new HL7TreeNode(3,
				     segment+"."+f,hl7.getFieldValue(s,f)));
		    }
		}
	    } catch(Exception e) {
		NCaseUI.trace("HL7Viewer", "setMessage failed:" + e, 
			      2);
		return false;
	    }
	}
	tree.expandRow(0);
	return true;
    }
    public String[] getMessages() {
	if (root != null && root.getChildCount() >= 1) {
	    String[] s = new String[root.getChildCount()];
	    for(int i=0;i < s.length;++i) {
		s[i] = ((HL7TreeNode)root.getChildAt(i)).getCurrentValue();
	    }
	    return s;
	}
	return null;
    }
    /**
     * Walks up from the node until its parent is the root and returns that level-one message
     * node's value. A null path or the root itself yields null.
     */
    private String getMessage(TreePath tp) {
	if(tp == null || tp.getLastPathComponent().equals(root)) {
	    return null;
	}
	for(;;) {
	    TreePath p=tp.getParentPath();
	    if(p.getLastPathComponent().equals(root)) {
		return((HL7TreeNode)tp.getLastPathComponent()).getCurrentValue();
	    }
	    tp=tp.getParentPath();
	}
    }
    public String getSelectedMessage() {
	TreePath tp=tree.getSelectionPath();
	return getMessage(tp);
    }
    /**
     * Two selections under the same message each add that message, and selecting only the root
     * gives an empty array.
     */
    public String[] getSelectedMessages() {
	TreePath[] t=tree.getSelectionPaths();
	if(t == null || t.length < 1) {
	    return null;
	}
	Vector v=new Vector();
	for(int i=0;i < t.length;++i){
	    String m;
	    if((m=getMessage(t[i])) != null) {
		v.addElement(m);
	    }
	}
	String[] s=new String[v.size()];
	for(int i=0;i < s.length;++i){
	    s[i]=(String)v.elementAt(i);
	}
	return s;
    }
    public String getMessage(int i) {
	if (i<0 || root == null || i >= root.getChildCount()) {
	    return null;
	}
	return ((HL7TreeNode)root.getChildAt(i)).getCurrentValue();
    }
    public void doLayout() {
	Dimension d=getSize();
	scrollPane.setBounds(0,0,d.width,d.height);
    }
    public void editingStopped(ChangeEvent event) {
	// Only events whose source is an HL7CellEditor are handled. The edited value is stored first,
	// then the owning message is rebuilt starting from the edited node's parent.
	if(event.getSource() instanceof HL7CellEditor){
	    HL7CellEditor cell=(HL7CellEditor)event.getSource();
	    TreePath tp=cell.getTreePath();
	    if(tp != null){
		treeModel.valueForPathChanged(tp,(String)cell.getCellEditorValue() );			remakeMessage(tp.getParentPath());
	    }
	}
    }
    /**
     * Climbs the path until it reaches the level-one message node, then rebuilds that node; a path
     * ending at the root is ignored.
     */
    private void remakeMessage(TreePath tp) {
	Object object=tp.getLastPathComponent();
	if(object instanceof HL7TreeNode){
	    HL7TreeNode node=(HL7TreeNode)object;
	    if(node.getLevel() > 1){
		remakeMessage(tp.getParentPath());
	    }else if(node.getLevel() == 1){
		remakeMessage(node);
	    }
	}
    }
    /**
     * Joins each segment's field values with the parsed field separator and joins the segments
     * with the segment separator, writing both strings back into the tree. When the segment starts
     * with MSH, the field at index 1 is skipped, so fields MSH, A, B become MSH, separator, B.
     */
    private void remakeMessage(HL7TreeNode node) {
	if(hl7 == null) {
	    return;
	}
	int i,j;
	String message="";
	for(i=0;i < node.getChildCount(); ++i){
	    HL7TreeNode segment=(HL7TreeNode)node.getChildAt(i);
	    String value="";
	    for(j=0;j < segment.getChildCount();++j) {
		if(j == 1 && value.startsWith("MSH")) {
		    continue;
		}
		HL7TreeNode field=(HL7TreeNode)segment.getChildAt(j);
		if(j>0){
		    value+=hl7.fieldEnd;
		}
		String c=field.getCurrentValue();
		value += c;
	    }
	    segment.setValue(value);
	    if(i>0) {
		  message+=hl7.segmentEnd;
	    }
	    message+=value;
	}
	node.setValue(message);
    }
    public void editingCanceled(ChangeEvent event) {
    }
    /**
     * The last parsed message gets the charset in canonical form, while MSH.18 of each message
     * gets the name exactly as passed.
     */
    public void setCharset(String charset) {
	if (hl7 != null)
	    hl7.setCharset(HL7Charsets.getCanonicalName(charset));
	setValue("MSH.18", charset);
    }
    /**
     * Sets a field given as SEGMENT.index (for example MSH.18) in the first
     * matching segment of every message, adding empty fields as needed.
     */
    private void setValue(String name, String value) {
	if (root == null)
		return;

	// name must contain a dot; the text after the dot is parsed below as the field index.
	String segname = name.substring(0, name.indexOf("."));

	int segments = root.getChildCount();
	TreePath tp = null;
        for (int s=0;s < segments; ++s) {
	    HL7TreeNode seg = (HL7TreeNode)root.getChildAt(s);
	    int fields = seg.getChildCount();
	    for (int f=0; f < fields; ++f) {
		HL7TreeNode field = (HL7TreeNode)seg.getChildAt(f);
		String n = field.getValue();
		if (!n.startsWith(segname))
			continue;

		n = name.substring(name.indexOf(".") + 1);

		int part = Integer.parseInt(n);
		int parts = field.getChildCount();
		HL7TreeNode tfield = null;
		// Pads with empty fields so that the new one lands at index part. With 15 fields and
		// MSH.18, fields 15 to 17 are added empty and field 18 holds value.
		if (part >= parts) {
			int need = part - parts;
			for (int i=0; i<need; ++i) {
			    HL7TreeNode inode = new HL7TreeNode(
				3,
				segname + "." + (parts + i),
				""
			    );
			    field.add(inode);
			}
			tfield = new HL7TreeNode(
				3,
				segname + "." + part,
				value
			);
			field.add(tfield);
		} else {
			tfield = (HL7TreeNode)field.getChildAt(part);
			tfield.setValue(value);
		}

		
		tp = new TreePath(tfield.getPath());
		remakeMessage(tp);
		// Only the first matching child of each message is changed.
		break;
	    }
        }

	// Reloading the model collapses the tree, so the last changed field is expanded again,
	// scrolled to and selected.
	treeModel.reload();
	
	if (tp != null) {
		expandPath(tp.getParentPath());
		tree.scrollPathToVisible(tp);
		tree.setSelectionPath(tp);
	}
    }
    /**
     * Expands every ancestor up to the root, not only the given path.
     */
    private void expandPath(TreePath tp) {
	tree.expandPath(tp);
	if (tp.getPathCount() > 1)
		expandPath(tp.getParentPath());
    }
    public String getMessageCharset() {
	if (hl7 != null)
		return hl7.getCharset();
	return null;
    }
}
