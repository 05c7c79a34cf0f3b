/*
 * A white panel for editing a list of rules of the form tag=value, which starts from the rules
 * string passed to the constructor and hands back the current rules through getRuleSet. A tag
 * chooser and a value field build a candidate rule. Edits to the value, changes to the tag and
 * changes to the list selection all run updateAddButton, which decides whether Add is enabled and
 * fills the tag info line. Selecting one rule loads its tag and value back into the editors so it
 * can be copied or changed.
 */
package com.jaltetia.client.swing.substitutionrules;

import com.jaltetia.client.swing.TagChooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.swing.ifrules.ConditionList;

public class SubstitutionRulesMaker extends JPanel implements ListSelectionListener, DocumentListener, ActionListener, ItemListener{

	private JScrollPane list;
	private ConditionList rulesList;
	private JButton addb, delb;
	private JLabel tagLabel, tagInfo, equals, title1, title2;
	private TagChooser tag;
	private JTextField val;

	public SubstitutionRulesMaker(String title, String rules){
	
		// With a null layout, the components get no positions of their own, so doLayout places
		// every child at fixed pixel coordinates.
		setLayout(null); setBackground(Color.white);
		
		title1=new JLabel(title); add(title1);
		
		title2=new JLabel("Specify the possible values of DICOM Tags using wildcards * and alternatives |");
		add(title2);
		
		rulesList=new ConditionList(rules);
		rulesList.addSelectionListener(this);
		list=new JScrollPane(rulesList); add(list);
		
		tagLabel=new JLabel("DICOM tag eg 20,10 or a name eg Modality"); add(tagLabel);
		
		tagInfo=new JLabel(""); tagInfo.setForeground(Color.blue); add(tagInfo);
		
		tag=new TagChooser(); tag.addItemListener(this); add(tag);

		equals=new JLabel("="); add(equals);
		val=new JTextField(); val.getDocument().addDocumentListener(this); add(val);
		
		addb=new JButton("Add"); add(addb);
			addb.setEnabled(false);
			addb.setActionCommand("add"); addb.addActionListener(this);
			
		delb=new JButton("Delete Selected Rule(s)"); add(delb);
			delb.setEnabled(false);
			delb.setActionCommand("del"); delb.addActionListener(this);
			
		// This runs last, after every field is set, because any item event it fires reaches
		// updateAddButton, which reads val, addb and tagInfo.
		tag.setSelectedTag("");
	}

	public void doLayout(){
		Dimension size=getSize();
		int x, y;
		
		Dimension d;
		
		d=title1.getPreferredSize();
		x=8; y=4;
		title1.setBounds(x,y,size.width-16,d.height); y+=d.height;
		// The second title reuses the first title's preferred height, so both lines are stacked
		// with the same height.
		title2.setBounds(x,y,size.width-16,d.height);
		
		x=8; y=38;
		// The list fills the middle of the panel and leaves 124 pixels for the titles and the
		// controls below it; a 400-pixel-high panel gives a list from y=38 to y=314.
		list.setBounds(x,y,size.width-16,size.height-124);
		
		d=tagLabel.getPreferredSize();
		x=8; y=size.height-68;
		tagLabel.setBounds(x,y,d.width,d.height);
		
		tag.setBounds(8,size.height-48,180,24);
		equals.setBounds(195,size.height-50,14,24);
		val.setBounds(210,size.height-48,194,24);
		
		d=addb.getPreferredSize();
		// Add is right-aligned with an 8-pixel margin, and Delete is placed 35 pixels above it on
		// the same right edge.
		addb.setBounds(size.width-(d.width+8),size.height-49,d.width,d.height);
		
		d=delb.getPreferredSize();
		delb.setBounds(size.width-(d.width+8),size.height-84,d.width,d.height);
		
		d=tagInfo.getPreferredSize();
		tagInfo.setBounds(8,size.height-20,size.width-16,d.height);
		
	}

	public String getRuleSet(){
		return rulesList.getRules();
	}
	
	//***** user interaction *****

	public void updateAddButton(){
		String v=val.getText();
		String t1=tag.getSelectedTag();
		if(t1!= null && t1.trim().length() >=1){
			if (tag.isValidTagSelected()){
				String t=tag.getSelectedTagDicomName();						
				if (t!= null && t.trim().length() > 0) {						
					// The value may be empty, so a rule such as "Modality=" can still be added;
					// the duplicate check compares the whole composed string.
					String newRule=t+"="+v; 
					if (rulesList.containsRule(newRule))
						addb.setEnabled(false);
					else
						addb.setEnabled(true);
				} else {
					addb.setEnabled(false);
				}
				String t2=tag.getSelectedTagType();
				String t3=tag.getSelectedTagDescription();
				if (null != t2 && null != t3) 
					tagInfo.setText(t+"  Type="+t2+"  Description="+t3);
				else tagInfo.setText(t);
					
			} else {
				addb.setEnabled(false);
				tagInfo.setText("");
			};				
		} else {addb.setEnabled(false); tagInfo.setText("");}
	}

	//selection on list
	public void valueChanged(ListSelectionEvent e){
	
		int x[]=rulesList.getSelection();
		
		if(x!= null && x.length>0){
			delb.setEnabled(true);
			// A single selection copies that rule into the editors. A multiple selection clears
			// them, because no one rule can be shown.
			if (x.length==1) {
				String t2=rulesList.getTagForRule(x[0]);
				tag.setSelectedTag(t2);
				String v=rulesList.getValueForRule(x[0]);
				val.setText(v);	
				} 
				else { tag.setSelectedTag(""); val.setText(""); }
			updateAddButton();	
		} else {
			delb.setEnabled(false);
		}
	}

	//action on add/del buttons
	public void actionPerformed(ActionEvent e){
	
		String act=e.getActionCommand();
		if("add".equals(act)){
			// The rule is built the same way as in updateAddButton so the duplicate check matches.
			// The early return keeps Add disabled, since this exact rule now exists.
			String newRule=tag.getSelectedTagDicomName()+"="+val.getText(); 
			rulesList.addRule(newRule);
			addb.setEnabled(false);
			return;
		} else if("del".equals(act)) {
			rulesList.deleteSelection();
			delb.setEnabled(false);
		}
		// After a delete, the rule in the editors may no longer be in the list, so Add is checked
		// again.
		updateAddButton();
	}

	/**
	 * Every edit of the value text or change of the tag rechecks whether Add should be enabled.
	 */
	public void changedUpdate(DocumentEvent e){ updateAddButton(); }
	public void insertUpdate(DocumentEvent e){ updateAddButton(); }
	public void removeUpdate(DocumentEvent e){ updateAddButton(); }
	public void itemStateChanged(ItemEvent e){ updateAddButton(); }
}
