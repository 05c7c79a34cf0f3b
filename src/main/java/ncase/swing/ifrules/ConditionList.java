/*
 * Shows a list of tag=value match conditions and converts between it and a flat comma-separated
 * string of alternating tags and values. The constructor parses that string into the rules Vector
 * behind the JList. The editing methods change the Vector and then push it back into the list with
 * setListData, and getRules flattens it again.
 */
package ncase.swing.ifrules;

import java.awt.Color;
import java.awt.Dimension;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionListener;

public class ConditionList extends JPanel
{
	/**
	 * Each entry is "tag=value"; getTagForRule and getValueForRule split it at the first '='.
	 */
	private Vector rules;
	private JList rulesList;

	public ConditionList(String rules)
	{
		setLayout(null);
		setBackground(Color.white);
		this.rules = new Vector();
		try {
			// reads tag,value pairs until the tokenizer runs out
			StringTokenizer t = new StringTokenizer(rules,",");
			// The loop ends when nextToken throws NoSuchElementException, which the empty catch
			// swallows, so a trailing tag without a value is dropped. Example: "Modality,CT,Body
			// Part,HEAD" gives Modality=CT and Body Part=HEAD, and getRules turns these back into
			// the same string.
			while(true) {
				String tag = t.nextToken();
				String value = t.nextToken();
				this.rules.addElement(tag+"="+value);
			}
		} catch(Exception e){};
		rulesList = new JList(this.rules);
		rulesList.setBackground(Color.white);
		add(rulesList);
	}

	public String getRules() {
		String s = "";

		for(int i=0; i<rules.size(); i++) {
			String rule = (String) rules.elementAt(i);
			if(i>0)
				s += ",";
			s += rule.replace('=',',');
		}
		return s;
	}

	public void addRule(String rule) {
		// The tag prefix keeps the '=', so "Modality=" cannot match a longer tag that merely
		// starts with "Modality". The first rule with that tag is removed and the new one is
		// appended, so adding changes an existing condition instead of duplicating it.
		String tag = rule.substring(0,rule.indexOf("=")+1);
		for(int i=0; i<rules.size(); i++) {
			String s = (String) rules.elementAt(i);
			if(s.startsWith(tag)) {
				rules.removeElementAt(i);
				break;
			}
		}
		rules.addElement(rule);
		rulesList.setListData(rules);
	}

	public void addSelectionListener(ListSelectionListener l) {
		rulesList.addListSelectionListener(l);
	}

	public int[] getSelection() {
		return rulesList.getSelectedIndices();
	}

	/**
	 * deletes selected Rules
	 */
	public void deleteSelection()
	{
		int[] sel = getSelection();
		if(sel==null) return;

		Vector v = new Vector();
		for(int i=0; i<rules.size();i++) {
			boolean delete = false;
			for(int j=0; j<sel.length; j++) {
				if(sel[j]==i) {
					delete = true;
					break;
				}
			}
			if(!delete)
				v.addElement(rules.elementAt(i));
		}
		rules = v;
		rulesList.setListData(rules);
	}

	public void removeRule(String rule) {
		rules.removeElement(rule);
		rulesList.setListData(rules);
	}

	public boolean containsRule(String rule) {
		return rules.contains(rule);
	}

	public String getTagForRule(int i) {
		String s = (String) rules.elementAt(i);
		return s.substring(0,s.indexOf("="));
	}

	public String getValueForRule(int i) {
		String s = (String) rules.elementAt(i);
		return s.substring(s.indexOf("=")+1);
	}

	public void doLayout() {
		if(rulesList==null) return;
		Dimension d = getSize();
		rulesList.setBounds(0,0,d.width, d.height);
	}

	public Dimension getPreferredSize() {
		if(rulesList==null)
			return new Dimension(128,48);
		return rulesList.getPreferredSize();
	}
}
