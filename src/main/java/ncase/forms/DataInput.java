/*
 * A base panel for forms that shows named fields and reads or writes their values as strings.
 * Subclasses keep two structures: a list of FieldHolder entries used to build titled, tab-filtered
 * two-column panels, and a table from header name to the backing value. That value may be a text
 * component, a ButtonGroup, a JComboBox, a plain String, or a String[] naming other headers.
 * getHeader and setHeader branch on that type, so both methods must gain a branch for any new kind
 * of value stored in the table.
 */
package ncase.forms;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

/*
   This is a base class for building UIs that collect data from
   the user.  It allows for easy management of fields.
*/
public class DataInput extends JPanel {
	/**
	 * FieldHolder entries in insertion order, which fixes the row order of the panels built from
	 * them.
	 */
	protected ArrayList fieldHolders; // All of the fields
	/**
	 * Header name mapped to its backing value; getHeader and setHeader look up only this table,
	 * never the holder list.
	 */
	protected Hashtable fields; // name->field

	public DataInput() { fieldHolders = new ArrayList(); fields = new Hashtable();}

	/**
	 * Builds one titled panel with one row per holder whose tab equals the requested tab; other
	 * holders are skipped. The list passed in, not the field of the same name, is the one read.
	 */
	protected JPanel makeFieldListPanel(String title, List fields, int tab) {
		JPanel result = new JPanel();
		result.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),title));
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		result.setLayout(layout);
		cons.fill = GridBagConstraints.NONE;
		cons.anchor = GridBagConstraints.WEST;
		cons.weightx = 1;
		cons.weighty = 0;
		cons.ipadx = 10;

		for (int i = 0; i < fields.size(); i++) {
			FieldHolder holder = (FieldHolder) fields.get(i);
			if (holder.tab != tab) {
				continue;
			}
			JComponent dvcontrol;
			// A ButtonGroup is not a component, so its buttons are wrapped in a panel; a
			// FieldHolderGroup gets a panel of label and control pairs.
			if (holder.component instanceof ButtonGroup) {
				dvcontrol = makeButtonGroupPanel((ButtonGroup) holder.component);
			}
			else if (holder.component instanceof FieldHolderGroup) {
				dvcontrol = makeFieldGroupPanel((FieldHolderGroup) holder.component);
			}
			else if ( holder.component instanceof JComponent) {
				dvcontrol = (JComponent)holder.component;  // JComponent doesn't have a settext
			}
			else {
				// Anything that is neither a group nor a JComponent gets an empty label, so the
				// row still shows its caption.
				dvcontrol = new JLabel("");
			}
			JLabel label = new JLabel(holder.label);
			// The caption shows the same tooltip as its control, so hovering either one gives the
			// hint.
			label.setToolTipText( dvcontrol.getToolTipText());

			// RELATIVE followed by REMAINDER puts the label in the next-to-last cell and the
			// control at the end of the row, giving a two-column grid.
			cons.gridwidth = GridBagConstraints.RELATIVE;  // next-to-last in row
			result.add(label);
			layout.setConstraints(label, cons);
			cons.gridwidth = GridBagConstraints.REMAINDER;  // end row
			result.add(dvcontrol);
			layout.setConstraints(dvcontrol, cons);
		}
		return result;
	}

	/**
	 * Adds every button of the group to one panel in the group's enumeration order.
	 */
	protected JPanel makeButtonGroupPanel(ButtonGroup buttons) {
		Enumeration bfields = buttons.getElements();
		JPanel result = new JPanel();
		FlowLayout radioLayout = new FlowLayout();
		radioLayout.setAlignment(FlowLayout.LEFT);
		AbstractButton button = null;
		while (bfields.hasMoreElements()) {
			result.add((AbstractButton) bfields.nextElement());
		}
		return result;
	}
	/**
	 * Lays out each holder of the group as a label followed by its control on one panel; each
	 * holder's component must be a JComponent or the cast fails.
	 */
	protected JPanel makeFieldGroupPanel(FieldHolderGroup holders) {
		Enumeration bfields = holders.getElements();
		JPanel result = new JPanel();
		FlowLayout radioLayout = new FlowLayout();
		radioLayout.setAlignment(FlowLayout.LEFT);
		FieldHolder holder = null;
		JLabel label;
		JComponent comp;
		while (bfields.hasMoreElements()) {
			holder = (FieldHolder) bfields.nextElement();
			label = new JLabel(holder.label);
			comp = (JComponent)holder.component;
			label.setToolTipText( comp.getToolTipText());
			result.add(label);
			result.add(comp);
		}
		return result;
	}

	/**
	 * Returns the live table, so changes the caller makes to it change this form's values too.
	 */
	public Hashtable getHeaders() {
		return fields;
	}

	/**
	 * Applies each entry through setHeader; every key and value must be a String or the cast
	 * fails.
	 */
	public void setHeaders(Hashtable pDetails) {
		Enumeration assocs = pDetails.keys();
		Object component = null;
		while (assocs.hasMoreElements()) {
			Object key = assocs.nextElement();
			setHeader((String) key,
			                (String) pDetails.get(key));
		}
	}

	/**
	 * Returns "" for an unknown header, for a group with no selection and for any unsupported
	 * value type.
	 */
	public String getHeader(String header) {
		Object headVal = fields.get(header);
		if (headVal == null) {
			return "";
		}
		else if (headVal instanceof JTextComponent) {
			return ((JTextComponent) headVal).getText();
		}
		else if (headVal instanceof ButtonGroup) {
			if (((ButtonGroup) headVal).getSelection() == null) {
				return "";
			}
			return ((ButtonGroup) headVal).getSelection().getActionCommand();
		}
		else if (headVal instanceof String[]) {
			// A String[] makes a composite header: its values come from the named headers, and the
			// type of the first named entry decides how all of them are read.
			String[] heads = (String[]) headVal;
			if (heads.length == 0) {
				return "";
			}
			// For text fields or Strings the parts are joined with commas, so texts "a" and "b"
			// give "a,b".
			Object firstHead = fields.get(heads[0]);
			if (firstHead instanceof JTextComponent) {
				StringBuffer resultText = new StringBuffer();
				JTextComponent comp = null;
				for (int i = 0;i < heads.length;i++) {
					comp = (JTextComponent) fields
							.get(heads[i]);
					if (i > 0) {
						resultText.append(",");
					}
					resultText.append(comp.getText());
				}
				return new String(resultText);
			}
			else if (firstHead instanceof ButtonGroup) {
				// Button groups are joined with no separator: each group adds its selected action
				// command, or "2" when nothing is selected.
				StringBuffer result = new StringBuffer(heads.length);
				ButtonGroup group;
				for (int i = 0;i < heads.length;i++) {
					group = (ButtonGroup) fields.get(heads[i]);
					if (group.getSelection() == null) {
//TBD how to deal with multiple
						result.append("2");
					}
					else {
						result.append(group.getSelection().getActionCommand());
					}
				}
				return new String(result);
			}
			else if (firstHead instanceof String) {
				StringBuffer resultText = new StringBuffer();
				String comp = null;
				for (int i = 0;i < heads.length;i++) {
					comp = (String) fields.get(heads[i]);
					if (i > 0) {
						resultText.append(",");
					}
					resultText.append(comp);
				}
				return new String(resultText);
			}
		}

//   if our fields object contains more types, add them here
		else if (headVal instanceof JComboBox) {
			// The selected item must be a String or the cast fails.
			return (String) ((JComboBox)headVal).getSelectedItem();
		}
		else if (headVal instanceof String) {
			return (String) headVal;
		}
		else {
			return "";
		}
		return "";
	}

	/**
	 * An unknown header is registered as a String holding the given value, or an empty String
	 * when the value is null.
	 */
	public void setHeader(String header, String value) {
		// The value is looked up before any insert, so a newly registered header matches none of
		// the type branches below.
		Object headVal = fields.get(header);


		if (headVal == null) {
			fields.put(header, value != null ? value : "");
		}

		if (headVal instanceof JTextComponent) {
			((JTextComponent) headVal).setText(value);
		}
		// Selects every radio button whose action command equals the value; with no match the
		// current selection is left as it is.
		if (headVal instanceof ButtonGroup) {
			Enumeration groupVals = ((ButtonGroup) headVal).getElements();
			JRadioButton button;
			while (groupVals.hasMoreElements()) {
				button = (JRadioButton) groupVals.nextElement();
				if (button.getActionCommand().equals(value)) {
					button.setSelected(true);
				}
			}
		}
		if (headVal instanceof String[]) {
			// The composite mirrors getHeader: the value is split into parts and each part goes to
			// the named header at the same position.
			String[] heads = (String[]) headVal;
			if (heads.length == 0) {
				return;
			}
			Object firstHead = fields.get(heads[0]);
			if (firstHead instanceof JTextComponent) {
				JTextComponent comp = null;
				// Pieces map to fields by position. A piece of a single space leaves that field
				// untouched, and the loop stops when the pieces run out. For example, "a, ,c" sets
				// the first and third fields only. String.split also drops trailing empty pieces.
				String[] pieces = value.split(",");
				for (int i = 0;i < heads.length;i++) {
					comp = (JTextComponent) fields
							.get(heads[i]);
					if (i == pieces.length) {
						return;
					}
					if (!pieces[i].equals(" ")) {
						comp.setText(pieces[i]);
					}
				}
			}
			if (firstHead instanceof ButtonGroup) {
				ButtonGroup group;
				Enumeration groupVals;
				JRadioButton button;
				// Each character of the value picks a button by the first character of its action
				// command, over at most the first six characters. For example, "1 3" selects '1'
				// in the first group, skips the second group and selects '3' in the third.
				for (int i = 0;i < 6 && (value.length() != i);i++) {
					if (value.charAt(i) != ' ') {
						group = (ButtonGroup) fields.get(heads[i]);
						groupVals = group.getElements();
						while (groupVals.hasMoreElements()) {
							button = (JRadioButton) groupVals
									.nextElement();
							if (button.getActionCommand().charAt(0)
									== value.charAt(i)) {
								button.setSelected(true);
							}
						}
					}
				}
			}
			if (firstHead instanceof String) {
				// Same positional rules as the text case, but each piece replaces the stored
				// String of its named header.
				String[] pieces = value.split(",");
				for (int i = 0;i < heads.length;i++) {
					if (i == pieces.length) {
						return;
					}
					if (!pieces[i].equals(" ")) {
						fields.put(heads[i],pieces[i]);
					}
				}
			}
		}

//   if our fields object contains more types, add them here
		if (headVal instanceof JComboBox) {
			((JComboBox) headVal).setSelectedItem(value);
		}
		// Plain String headers are overwritten with the new value, including null.
		if (headVal instanceof String) {
			fields.put(header,value);
		}
	}

	/**
	 * An ordered set of holders shown side by side in one row of a field list panel.
	 */
	protected class FieldHolderGroup {
		private Vector fields;

		public FieldHolderGroup() {fields = new Vector();}

		public void add(FieldHolder newHolder) {
			fields.add(newHolder);
		}

		public Enumeration getElements() {
			return fields.elements();
		}
	}

	protected class FieldHolder {
		/**
		 * Selects which panel, built by makeFieldListPanel, shows this field.
		 */
		private int tab;
		private String label;
		private String headerName;
		/**
		 * A ButtonGroup, FieldHolderGroup or JComponent; makeFieldListPanel branches on which it
		 * is.
		 */
		protected Object component;

		FieldHolder(int pTab, String pLabel, String pHeaderName,
		                         Object comp) {
			tab = pTab;
			label = pLabel;
			headerName = pHeaderName;
			component = comp;
		}

		/**
		 * Comparing with a String matches on the header name.
		 */
		public boolean equals(Object other) {
			if (other instanceof FieldHolder) {
//TODO can we do better than this?
				return true;
			}
			else if (other instanceof String) {
				System.out.println("Equals called on " + headerName + "\n");
				return headerName.equals((String)other);
			}
			return false;
		}
	}
}
