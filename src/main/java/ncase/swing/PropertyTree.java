package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * A tree for viewing properties and setting them.
 */
public class PropertyTree extends JPanel {
    private JTree tree;	// The JTree used for viewing and editing properties.
    private DefaultMutableTreeNode root; // The root class for the JTree.
    private String rootTitle;
    private PropertyCellRenderer pcr; // The renderers/editors of the entries in the JTree.
    private ActionListener editListener;

/**
 * Creates a property tree with the root title "Properties".
 */
    public PropertyTree() {
        this("Properties");
    }

/**
 * Creates a property tree with root title given by rootTitle.
 */
    public PropertyTree(String rootTitle) {
        this.rootTitle = rootTitle;
        // The root node has a null type and name; the renderer and editor use the null type to
        // tell the root apart from groups and properties.
        root = new PropNode(this, NCaseUI.getTranslation(rootTitle), null, null, null);
        tree = new JTree(root);
        tree.setRootVisible(true); // Make the root visible so it's draw.

        // Create a cell renderer and editors for the tree.
        pcr = new PropertyCellRenderer(tree);
        tree.setCellRenderer(pcr);
        tree.setCellEditor(pcr);
        // A row height of zero makes the tree ask each renderer for its own height, so the check
        // box and text field rows can differ in size.
        tree.setRowHeight(0); // Don't let the row height be forced.	
        tree.setEditable(true); // Let the contents be edited.

        add(tree);
    }

/**
 * Halts an editing action.
 */
    public void stopEditing() {
        tree.stopEditing();
    }

/**
 * Adds a listener for carrying out an action when  a property has been changed.
 */
    public void addEditListener(ActionListener al) {
        // The listener is kept so that clear() can attach it again to the new renderer it creates.
        editListener = al;
        pcr.addEditListener(al);
    }

/**
 * Adds a group of properties to the end of the tree.
 *
 * groupTitle is the name of the group.<br>
 * collapsed is the collapse flag of the group (it does not change the view).<br>
 * properties are the names of the properties<br>
 * headers are the display names of the properties.<br>
 * types are type definitions, e.g. <i>text, "password", boolean, booleank</i>.<br>
 * values are the actual values of the properties.<br>
 */
    public void addPropertyGroup(String groupTitle, boolean collapsed,
                                 String[] properties, String[] headers, String[] types, String[] values) {
        // An index of -1 is out of range, so the group is appended at the end.
        addPropertyGroup(-1, groupTitle, collapsed, properties, headers, types, values);
    }

/**
 * Adds a group of properties to the tree at a location specified by index.
 *
 * groupTitle is the name of the group.<br>
 * collapsed is the collapse flag of the group (it does not change the view).<br>
 * properties are the names of the properties<br>
 * headers are the display names of the properties.<br>
 * types are type definitions, e.g. <i>text, "password", boolean, booleank</i>.<br>
 * values are the actual values of the properties.<br>
 */
    public void addPropertyGroup(int index, String groupTitle, boolean collapsed,
                                 String[] properties, String[] headers, String[] types, String[] values) {
        // The group title is shown enabled only when the group has properties.
        PropNode prt = new PropNode(this, groupTitle, null, "title", (properties.length>0)+"");
        // Any index outside 0..childCount-1, including negatives, appends the group instead of
        // inserting it.
        if (index >= 0 && index < root.getChildCount()) {
            root.insert(prt, index);
        } else {
            root.add(prt);
        }

        // The headers, types and values arrays are indexed alongside properties, so each must be
        // at least as long; a shorter one throws ArrayIndexOutOfBoundsException.
        for (int i=0;i<properties.length;i++) {
            prt.add(new PropNode(this, properties[i], headers[i], types[i], values[i]));
        }
        ((DefaultTreeModel)tree.getModel()).reload(root);

        // The path to the new group is built but never passed to the tree, so the collapsed flag
        // does not change the view.
        if (collapsed == true) {
            TreePath tp = new TreePath(root);
            tp = tp.pathByAddingChild(prt);
        }
    }


/**
 * Removes the properties found under a group with the given groupTitle.
 */
    public void removePropertyGroup(String groupTitle) {
        int count = root.getChildCount();
        // Only the first group whose title matches, ignoring case, is removed; the method returns
        // straight after so the loop never uses an index shifted by the removal.
        for (int i=0;i<count;i++) {
            String nextString = ((PropNode)root.getChildAt(i)).prop;
            if (groupTitle.equalsIgnoreCase(nextString)) {
                root.remove(i);
                ((DefaultTreeModel)tree.getModel()).reload(root);
                return;
            }
        }
    }

/**
 * Sets the value of the property having name <i>prop</i> to the given value.
 *
 * Returns true if a property having the name <i>prop</i> was found, false otherwise.<br>
 * Note, if a duplicate name is found, only the first occurrence is set.
 */
    public boolean setPropertyValue(String prop, String value) {
        return setPropertyValue((PropNode)root, prop, value);
    }

/**
 * Recurses through the view's tree seeking a property with the name value equal to the input.
 */
    public boolean setPropertyValue(PropNode p, String prop, String value) {
        int size = p.getChildCount();
        for (int i=0;i<size;i++) {
            PropNode pTemp = (PropNode)p.getChildAt(i);
            // Property names are compared case-sensitively here, unlike group titles in
            // removePropertyGroup, and the search is depth first so the first match in tree order
            // wins.
            if (prop.equals(pTemp.prop)) {
                // Only the node's field is changed; the model is not reloaded, so the new value
                // shows when the row is next painted.
                pTemp.value = value;
                return true;
            }
            if (setPropertyValue(pTemp, prop, value) == true) {
                return true;
            }
        }
        return false;
    }

/**
 * Lays out the JTree of the component to fill the given area.
 */
    public void doLayout() {
        Dimension sz = getSize();
        tree.setBounds(0,0, sz.width, sz.height);
    }

/**
 * Returns the preferred size of JTree.
 */
    public Dimension getPreferredSize() {
        return tree.getPreferredSize();
    }

/**
 * Resets the root component and clears the tree of all properties.
 */
    public void clear() {
        // The old tree and its renderer are discarded rather than emptied, so any expansion or
        // selection state is lost.
        remove(tree);// Remove the old jtree and recreate it.
        root = new PropNode(this, NCaseUI.getTranslation(rootTitle), null, null, null);
        tree = new JTree(root);
        tree.setRootVisible(true); // Make the root visable so it's draw.
        // Create a cell renderer and editor for the tree
        pcr = new PropertyCellRenderer(tree);
        tree.setCellRenderer(pcr);
        tree.setCellEditor(pcr);
        tree.setRowHeight(0); // Let us be free with the row height..
        tree.setEditable(true); // Let the user edit the tree contents.
        // The saved edit listener is re-registered because the new renderer starts with none.
        if (editListener != null) {
            pcr.addEditListener(editListener);
        }
        add(tree);
    }

    public void expandAll(boolean expslash) {
        expandAll(new TreePath(root), expslash);
    }

    /**
     * Children are visited before the parent, so with expslash true every descendant is expanded
     * and with false every descendant is collapsed, the root included.
     */
    private void expandAll(TreePath parentPath, boolean expslash){
        TreeNode node = (TreeNode)parentPath.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e=node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode)e.nextElement();
                TreePath path = parentPath.pathByAddingChild(n);
                expandAll(path, expslash);
            }
        }
        if (expslash == true) {
            tree.expandPath(parentPath);
        } else {
            tree.collapsePath(parentPath);
        }
    }

/**
 * A class for rendering Property entries in a JTree.
 */
    private class PropertyCellRenderer implements TreeCellRenderer, TreeCellEditor,
        ActionListener {

        private JTree theTree;
        /**
         * The renderer and editor use separate instances so that painting other rows does not
         * overwrite the component being edited.
         */
        private BooleanEditor ned, bed;	// Note, ned is for rendering(No Editing)
        private NonBooleanEditor nned, nbed;// Note, nned is for renderning
        private Vector editListeners;	// For informing objects of cell editing.

        private JLabel root;
        private JLabel catagory;

        private JComponent currentEd;	// The current editor being edited. 
        private PropNode currentNode;
        private ActionListener editListener;

        public PropertyCellRenderer(JTree tree) {
            theTree = tree;

            Thumbnail t = new Thumbnail(NCaseUI.getIcon("abc.gif"));
            t.setPreferredSize(new Dimension(24,24));
            root = new JLabel(t);

            Thumbnail cat = new Thumbnail(NCaseUI.getIcon("filestore.gif"));
            cat.setPreferredSize(new Dimension(24,24));
            catagory = new JLabel(cat);
            Thumbnail cat2 = new Thumbnail(NCaseUI.getIcon("filestore.gif"));
            cat2.setPreferredSize(new Dimension(24,24));
            cat2.setEnabled(false);
            catagory.setDisabledIcon(cat2);

            // Create the different cell editors/renderers.
            ned = new BooleanEditor(PropertyTree.this, this);
            bed = new BooleanEditor(PropertyTree.this, this);
            nned = new NonBooleanEditor(PropertyTree.this, this);
            nbed = new NonBooleanEditor(PropertyTree.this, this);

            editListeners = new Vector();
        }

/**
 * Returns the component to draw at the given tree node.
 *
 * <br>If the value is the root, the root title is displayed.
 *
 * <br>If the value is a Property group title, the title is displayed.
 *
 * <br>If the value is a nonboolean type value, the property is displayed (not editable).
 *
 * <br>If the value is a boolean type value, a rendered check box is displayed.
 * The property's name is displayed beside the checkbox.
 *
 * @param tree The JTree requesting the component.
 * @param value The object to be rendered, in this case a PropNode.
 * @param selected True if the given value was selected, false otherwise.
 * @param expanded True if the tree's node has been expanded.
 * @param leaf True if the node is a leaf node.
 * @param row The row of the value.
 * @param hasFocus True if value has the focus.
 *
 */ 
        public synchronized Component getTreeCellRendererComponent
                (JTree tree, Object value, boolean selected, boolean expanded,
                 boolean leaf, int row, boolean hasFocus) {

            // A node whose type is null is drawn as the root, a "title" type as a group heading,
            // any type beginning with "boolean" as a check box and anything else as a labelled
            // text field.
            PropNode np = (PropNode)value;
            if (np.type == null) { // Printed title.
                root.setText(np.prop);
                return (Component)root;
            }

            if ("title".equals(np.type)) { // Printed property heading. 
                catagory.setText(np.prop);
                // The heading is disabled when its value is not "true", which addPropertyGroup
                // sets for a group with no properties.
                catagory.setEnabled("true".equals(np.value));
                return (Component)catagory;
            }

            if (np.type.startsWith("boolean")) {
                // A "booleank" check box is drawn disabled; any other boolean type is drawn
                // enabled.
                ned.setProperty(np.name, np.value, !np.type.equals("booleank"));
                return (Component)ned;
            } 

            nned.setProperty(np.name, np.value, false);
            nned.setHideValue("password".equals(np.type));
            return (Component)nned;
        }

/**
 * Returns the component to draw at the given tree node.
 *
 * <br>If the value is a Property group title, the title is displayed.
 *
 * <br>If the value is a noboolean type value, the property is displayed.
 *
 * <br>If the value is a boolean type value, a checkbox is displayed with the property name
 * beside the checkbox.
 *
 * @param tree The JTree requesting the component.
 * @param value The object to be rendered, in this case a PropNode.
 * @param selected True if the given value was selected, false otherwise.
 * @param expanded True if the tree's node has been expanded.
 * @param leaf True is the value is a leaf node.
 * @param row The row of the value.
 *
 */ 
        public Component getTreeCellEditorComponent(JTree tree, Object value,
                                                    boolean selected, boolean expanded, boolean leaf, int row) {
            PropNode np = (PropNode)value;
            currentEd = null;
            // currentEd is cleared first so getCellEditorValue returns null when a root or heading
            // row is being edited.
            currentNode = np;
            if (np.type == null) { // Printed title.
                root.setText(np.prop);
                return (Component)root;
            }

            if ("title".equals(np.type)) { // Printed property heading. 
                catagory.setText(np.prop);
                catagory.setEnabled("true".equals(np.value));
                return (Component)catagory;
            }

            if (np.type.startsWith("boolean")) {
                bed.setProperty(np.name, np.value, !np.type.equals("booleank"));
                // currentEd records which editor was returned so getCellEditorValue knows which
                // one to read.
                return currentEd = bed;
            } 

            nbed.setProperty(np.name, np.value, true);
            nbed.setHideValue("password".equals(np.type));
            return currentEd = nbed;
        }

/**
 * Allows for registering interest when ever a property value has changed (via activation).
 */
        public void addEditListener(ActionListener al) {
            editListener = al;
        }

/**
 * Registers interest when a cell has been edited.
 */
        public void addCellEditorListener(javax.swing.event.CellEditorListener l) {
            // Duplicate registrations are ignored, so each listener is notified once per event.
            if (editListeners.contains(l) == false)	editListeners.addElement(l);
        }

/**
 * Removes interest when a cell has been edited.
 */
        public void removeCellEditorListener(javax.swing.event.CellEditorListener l) {
            editListeners.removeElement(l);
        }

/**
 * Always returns true.
 */
        public boolean shouldSelectCell(EventObject anEvent) {
            return (true);
        }

/**
 * Returns true if the current node selected in the JTree is a property that is neither
 * the root, a group title nor of type "booleank".
 */
        public boolean isCellEditable(EventObject anEvent) {
            Object o = theTree.getLastSelectedPathComponent();
            if (o instanceof PropNode) {
                PropNode np = (PropNode)o;
                // Only the selected node is checked, not the node under the event, so editing
                // follows the tree's selection.
                if (np.type == null || "title".equals(np.type)) return false;
                return !"booleank".equals(np.type);
            } 
            return false;
        }

        public Object getCellEditorValue() {
            if (currentNode == null) return null;
            if (currentEd instanceof BooleanEditor) {
                // The value takes the form "prop=true" or "prop=text", for example "port=8080".
                return currentNode.prop+"="+bed.isSelected();
            }
            if (currentEd instanceof NonBooleanEditor) {
                return currentNode.prop+"="+nbed.getText();
            }
            return null;
        }

/**
 * Only used when editing. Informs the renderer that editing has stopped.
 */
        public boolean stopCellEditing() {
            if (currentNode != null) {
                if (currentEd instanceof BooleanEditor) {
                    currentNode.value = ""+bed.isSelected();
                } else if (currentEd instanceof NonBooleanEditor) {
                    currentNode.value = nbed.getText();
                }
            }
            // Listener failures are printed and end the loop, so listeners after a failing one are
            // not told; editing is still reported as stopped.
            try {
                for (int i=0;i<editListeners.size();i++) {
                    ((CellEditorListener)editListeners.elementAt(i)).editingStopped(new ChangeEvent(this));
                }
            } catch (Exception e) { e.printStackTrace(); }
            return true;
        }

/**
 * Only used when editing. Propogates extra notifications and controls common to all cell editors.
 */
        public void actionPerformed(ActionEvent ae) {
            if (editListener != null) {
                // Every check box click or Enter in a text field becomes one "celledited" event
                // for the single edit listener.
                editListener.actionPerformed(new ActionEvent(this, java.awt.event.ActionEvent.ACTION_FIRST, "celledited"));
            }
        }

/**
 * Only used when editing. Informs the renderer that editing has been cancelled.
 */
        public void cancelCellEditing() {
            try {
                for (int i=0;i<editListeners.size();i++) {
                    ((CellEditorListener)editListeners.elementAt(i)).editingCanceled(new ChangeEvent(this));
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }


/**
 * A body component to be used with the PropertyTree for displaying boolean type properties. 
 */
    private static class BooleanEditor extends JPanel {
        private JCheckBox box;
        private final PropertyTree owner;

        public BooleanEditor(PropertyTree tree, ActionListener al) {
            owner = tree;
            setLayout(null);
            setOpaque(false);
            box = new JCheckBox();
            box.setOpaque(false);
            box.addActionListener(al);
            add(box);
        }

/**
 * Displays a boolean value.
 *
 * @param prop The property to display.
 * @param ptype The true or false depending on state.
 * @param sfn True enables the check box, false disables it.
 */
        public void setProperty(String prop, String ptype, boolean sfn) {
            boolean b = false;
            try {
                // Any value other than "true", ignoring case, including null, gives an unchecked
                // box.
                b = (new Boolean(ptype)).booleanValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            box.setEnabled(sfn);
            String s = NCaseUI.getTranslation(prop);
            box.setText(s);
            box.setSelected(b);
        }

/**
 * Returns true if the value is selected, false otherwise.
 */
        public boolean isSelected() {
            return box.isSelected();
        }

/**
 * Returns the preferred size of the check box with a vertical margin.
 */
        public Dimension getPreferredSize() {
            Dimension sz = box.getPreferredSize();
            // The 8 pixels add 4 above and 4 below the box to match the offsets used in doLayout.
            sz.height = sz.height+8;
            return sz;
        }

/**
 * Lays out the check box to fit within the panel.
 */
        public void doLayout() {
            Dimension sz = getSize();
            box.setBounds(0,4, sz.width, sz.height-8);
        }
    }

/**
 * A body component to be used with the PropertyTree for displaying non-boolean type properties. 
 */
    private static class NonBooleanEditor extends JPanel implements ActionListener, DocumentListener {
        private JLabel label; 
        private JTextField box; 
        private JPasswordField hbox;

        /**
         * Text turns red on any document change and dark green on Enter, so a red entry has not
         * been committed.
         */
        private Color darkGreen = new Color(0,150,0);
        private final PropertyTree owner;
        public NonBooleanEditor(PropertyTree tree, ActionListener al) {
            owner = tree;
            setLayout(null);
            setOpaque(false);
            label = new JLabel();
            label.setOpaque(false);
            add(label);
            box = new JTextField(16);
            box.addActionListener(this);
            box.addActionListener(al);
            box.getDocument().addDocumentListener(this);
            add(box);
            hbox = new JPasswordField( 16);
            hbox.addActionListener(this);
            hbox.addActionListener(al);
            hbox.getDocument().addDocumentListener(this);
            hbox.setVisible(false);
            add(hbox);
        }

        // Handles detected changes to the textfield and make the entry red. 
        public void removeUpdate(DocumentEvent e) {
            box.setForeground(Color.red);
            hbox.setForeground(Color.red);
        }

        // Handles detected changes to the textfield and make the entry red. 
        public void insertUpdate(DocumentEvent e) {
            box.setForeground(Color.red);
            hbox.setForeground(Color.red);
        }

        // Handles detected changes to the textfield and make the entry red. 
        public void changedUpdate(DocumentEvent e) {
            box.setForeground(Color.red);
            hbox.setForeground(Color.red);
        }

        // Handles a [ENTER] key press to the textfield and make the entry green. 
        public void actionPerformed(ActionEvent ae) {
            box.setForeground(darkGreen);
            hbox.setForeground(darkGreen);
        }

/**
 * Displays a non-boolean value.
 *
 * @param prop The property to display.
 * @param ptype The value of the property.
 * @param tf Is the entry editable? True means editable, false means noneditable.
 */
        public void setProperty(String prop, String ptype, boolean tf) {
            // The colour is reset to black before the text is set, but setting the text fires
            // document events, so the colour may be red afterwards.
            box.setForeground(Color.black);
            hbox.setForeground(Color.black);
            String s = NCaseUI.getTranslation(prop);
            label.setText(s);
            box.setText(ptype);
            // Both fields hold the value, so setHideValue can switch between them without copying
            // text.
            hbox.setText(ptype);
            label.setEnabled(tf);
            box.setEnabled(tf);
            hbox.setEnabled(tf);
        }

/**
 * Returns the current text or password in the visible text box.
 */
        public String getText() {
            // The password field is read only while the plain text field is hidden.
            if (box.isVisible()) {
                return box.getText();
            } 
            return new String(hbox.getPassword());
        }

/**
 * Returns the preferred size of the label and text box side by side.
 */
        public Dimension getPreferredSize() {
            Dimension sz1 = label.getPreferredSize();
            Dimension sz2 = box.isVisible()?box.getPreferredSize(): hbox.getPreferredSize();
            // The 10 extra pixels cover the 4-pixel left margin, the 4-pixel gap and a 2-pixel
            // right margin used in doLayout.
            sz2.width += sz1.width+10;
            sz2.height += 8;
            return sz2;
        }

/**
 * Lays out the label at its preferred width and the text boxes in the remaining space.
 */
        public void doLayout() {
            Dimension sz = getSize();
            Dimension lsz = label.getPreferredSize();
            label.setBounds(4, 4, lsz.width, sz.height-8);
            // The fields fill the width after the label; for a 200-pixel panel and a 50-pixel
            // label they start at x 58 and are 140 wide.
            box.setBounds(4+lsz.width+4, 4, sz.width-(4+lsz.width+6), sz.height-8);
            hbox.setBounds(4+lsz.width+4, 4, sz.width-(4+lsz.width+6), sz.height-8);
        }

        /**
         * Exactly one of the two fields is visible, and getText and getPreferredSize depend on
         * which one it is.
         */
        public void setHideValue(boolean b) {
            box.setVisible(!b);
            hbox.setVisible(b);
        }

    }


/**
 * Internal representation of a property and it's value.
 */
    private static class PropNode extends DefaultMutableTreeNode {
        public String prop;
        public String name;
        public String type;
        public String value;
        private final PropertyTree owner;

/**
 * Sets up the Property.
 *
 */
        public PropNode(PropertyTree tree, String prop, String name, String type, String value) {
            // The user object is the property name, while toString adds the name, type and value.
            super(prop);
            owner = tree;
            this.prop = prop;
            this.name = name;
            this.type = type;
            this.value = value;
        }

/**
 * Returns the property name with type and value as a string.
 */	
        public String toString() {
            return prop +"["+name+","+ type +","+ value+"]";
        }
    }

}
