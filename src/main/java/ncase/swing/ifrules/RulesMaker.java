/*
 * Panel for editing one set of tag=value conditions held in a ConditionList. The user types or
 * picks a tag in an editable combo box and a value in a text field. Key, item, document and combo
 * action events all funnel into updateAddButton, which resolves the tag through DicomDict, records
 * it in currentTag and enables Add only for a complete, new condition. Selecting a single
 * condition copies it into the editors, and adding one with the same tag replaces it, which is how
 * a condition is modified.
 */
package ncase.swing.ifrules;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.util.DicomDict;

/**
 * RulesMaker: An interactive UI to create and modify DICOM Matching Rules
 */

public class RulesMaker extends JPanel implements ListSelectionListener,ActionListener,KeyListener,
	ItemListener,DocumentListener
{
	private JScrollPane list;
	private ConditionList rulesList;
	private JButton addb,delb;
	private JLabel tagLabel,tagInfo,equals;
	private JLabel title1,title2;
	private JComboBox tag;
	private JTextField val;
	/**
	 * Holds the resolved tag name from the last updateAddButton call, or an empty string;
	 * actionPerformed builds the new rule from it, not from the raw combo text.
	 */
	private String currentTag = "";
	private ActionListener listener;
	private String[] presetTags = new String[]
		{"Modality","Station Name","Institution Name","Manufacturer","Procedure", "Body Part"};

	public RulesMaker(String title, String rules, ActionListener listener) {
		this(title, rules, listener, false);
	}

	public RulesMaker(String title, String rules, ActionListener listener, boolean allModalities)
	{
		this.listener = listener;
		setLayout(null);
		setBackground(Color.white);

		title1 = new JLabel(title);
		add(title1);
		title2 = new JLabel(
		"Specify the possible values of DICOM Tags using wildcards * and alternatives |");
		add(title2);

		rulesList = new ConditionList(rules);
		rulesList.addSelectionListener(this);

		list = new JScrollPane(rulesList);
		add(list);

		tagLabel = new JLabel("DICOM tag eg 20,10 or a name eg Modality");
		add(tagLabel);

		tagInfo = new JLabel("");
		tagInfo.setForeground(Color.blue);
		add(tagInfo);

		// "Modalities in Study" is placed ahead of the presets only when allModalities is set.
		if(allModalities) {
			String[] tc = new String[presetTags.length+1];
			tc[0] = "Modalities in Study";
			System.arraycopy(presetTags,0,tc,1,presetTags.length);
			tag = new JComboBox(tc);
		} else
			tag = new JComboBox(presetTags);
		tag.setEditable(true);
		tag.addActionListener(this);
		tag.addKeyListener(this);
		tag.addItemListener(this);
		try {
			Component c = tag.getEditor().getEditorComponent();
			if(c instanceof JTextField) {
				JTextField jtf = (JTextField) c;
				jtf.getDocument().addDocumentListener(this);
			}
		}
		catch(Exception e) {
			// ok if no editor field
		}
		add(tag);

		equals = new JLabel("=");
		add(equals);

		val = new JTextField();
		val.getDocument().addDocumentListener(this);

		add(val);

		addb = new JButton("Add");
		add(addb);
		addb.setEnabled(false);
		addb.setActionCommand("add");
		addb.addActionListener(this);

		delb = new JButton("Delete Selected Rule(s)");
		add(delb);
		delb.setEnabled(false);
		delb.setActionCommand("del");
		delb.addActionListener(this);

		// Clears the combo's initial selection, so the tag field starts empty and Add stays
		// disabled.
		tag.setSelectedItem("");
	}

	/**
	 * Registers an outside listener, such as RulesDialog, on both Add and Delete, in addition to
	 * this panel's own handling.
	 */
	public void addActionListener(ActionListener l) {
		addb.addActionListener(l);
		delb.addActionListener(l);
	}

	public void doLayout()
	{
		Dimension d = getSize();
		Dimension d1 = title1.getPreferredSize();
		title1.setBounds(8,4,d.width-16,d1.height);
		title2.setBounds(8,4+d1.height,d.width-16,d1.height);

		// Absolute layout: the list runs from y 38 down to 86 above the bottom. Example: a height
		// of 300 gives a list 176 high, the tag row at y 252 and the tag info at y 280.
		list.setBounds(8,38,d.width-16,d.height-124);

		d1 = tagLabel.getPreferredSize();
		tagLabel.setBounds(8,d.height-68,d1.width,d1.height);
		tag.setBounds(8,d.height-48,180,24);
		equals.setBounds(195,d.height-50,14,24);
		val.setBounds(210,d.height-48,194,24);

		d1 = addb.getPreferredSize();
		addb.setBounds(d.width-(d1.width+8),d.height-49,d1.width,d1.height);

		d1 = delb.getPreferredSize();
		delb.setBounds(d.width-(d1.width+8),d.height-84,d1.width,d1.height);

		d1 = tagInfo.getPreferredSize();
		tagInfo.setBounds(8,d.height-20,d.width-16,d1.height);
	}

	public String getRuleSet() {
		return rulesList.getRules();
	}

	public void changedUpdate(DocumentEvent e) {
		updateAddButton();
	}

	public void insertUpdate(DocumentEvent e) {
		updateAddButton();
	}

	public void removeUpdate(DocumentEvent e) {
		updateAddButton();
	}

	public void keyPressed(KeyEvent e) {
		updateAddButton();
	}

	public void keyReleased(KeyEvent e) {
		updateAddButton();
	}

	public void keyTyped(KeyEvent e) {
		updateAddButton();
	}

	public void itemStateChanged(ItemEvent e) {
		updateAddButton();
	}

	public void updateAddButton() {
		String value = val.getText();
		Object tse = tag.getSelectedItem();
		// Reads the editor text first, because the selected item of an editable combo box can lag
		// behind what has been typed.
		try { // get the value if we have an editable JComboBox
			Component c = tag.getEditor().getEditorComponent();
			if(c instanceof JTextField) {
				JTextField jtf = (JTextField) c;
				tse= jtf.getText();
			}
		}  catch(Exception e) {
			// couldn't get value from tag editor, keep getSelectedItem() result...
		}
		String ts = tse != null ? (String)tse :null;
		if(ts==null || ts.trim().length()<1) {
			addb.setEnabled(false);
			tagInfo.setText("");
			currentTag = "";
			return;
		}
		// The typed text is mapped by DicomDict.getDicomName and is accepted only if
		// DicomDict.isDicomTag confirms the result.
		String tagName = DicomDict.getDicomName(ts);
		if(DicomDict.isDicomTag(tagName)) {
			currentTag = tagName;
			// Add needs a non-blank value and stays disabled for a tag=value pair that is already
			// in the list.
			if(value!=null && value.trim().length()>0) {
				if(rulesList.containsRule(tagName+"="+value))
					addb.setEnabled(false);
				else
					addb.setEnabled(true);
			} else
				addb.setEnabled(false);
			// When DicomDict returns entry data, info[0] and info[2] are shown as the type and the
			// description.
			String info[] = DicomDict.getInfo(tagName);
			if(info!=null)
				tagInfo.setText(tagName+"  Type="+info[0]+"  Description="+info[2]);
			else
				tagInfo.setText(tagName);
		} else {
			addb.setEnabled(false);
			tagInfo.setText("");
			currentTag = "";
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		int[] sel = rulesList.getSelection();
		if (sel != null && sel.length > 0) {
			delb.setEnabled(true);
			// A single selection loads its tag and value for editing; since that exact pair is
			// listed, Add stays off until one of them changes. Several selections clear both
			// fields.
			if (sel.length == 1) {
				String tag = rulesList.getTagForRule(sel[0]);
				String value = rulesList.getValueForRule(sel[0]);
				this.tag.setSelectedItem(tag);
				this.val.setText(value);
			} else {
				this.tag.setSelectedItem("");
				this.val.setText("");
			}
			updateAddButton();
		} else
			delb.setEnabled(false);
	}

	public void actionPerformed(ActionEvent e)
	{
		String ac = e.getActionCommand();
		if("add".equals(ac))
		{
			// addRule replaces any rule with the same tag, so editing a loaded condition and
			// pressing Add modifies it. Add is then disabled because the pair now exists.
			rulesList.addRule(currentTag+"="+val.getText());
			addb.setEnabled(false);
			return;
		}
		else if("del".equals(ac))
		{
			rulesList.deleteSelection();
			delb.setEnabled(false);
		}
		// Reached for Delete and for the combo box's own action events, re-checking Add after the
		// change.
		updateAddButton();
	}
}
