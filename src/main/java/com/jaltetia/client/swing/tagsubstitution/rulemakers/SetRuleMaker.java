/*
 * Builds a panel for a set rule; its labels say the value applies only when the tag has no value
 * or is undefined. A "Set tag to" label sits beside a text field filled with the rule's value.
 * doLayout puts the labels at the top and the field on the row below, and getValues returns the
 * field's text unchanged.
 */
package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.tagsubstitution.rules.SetSubstitutionRule;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

public class SetRuleMaker extends AbstractRuleMaker {
	private JLabel instruction1 = new JLabel(NCaseUI.getTranslation("Only set the value if the tag"));
	private JLabel instruction2;
	private JLabel instruction3;
	private JTextField valueField;
	
	public SetRuleMaker(String valueList) {
		super();
		instruction1.setHorizontalAlignment(JLabel.CENTER);
		add(instruction1);
	
		instruction2 = new JLabel(NCaseUI.getTranslation("has no value or is undefined."));
		instruction2.setHorizontalAlignment(JLabel.CENTER);
		add(instruction2);
	
		instruction3 = new JLabel(NCaseUI.getTranslation("Set tag to"));
		add(instruction3);
        
		valueField = new JTextField(valueList);
		add(valueField);
		setLayout(null);
	}
       
	public SetRuleMaker(SetSubstitutionRule rule) {
		this(rule.getValue());
	}
	
	public void doLayout() {
		final int PADDING = 8;
		int width = getWidth() - 40, 
			xpos = PADDING, 
			ypos = (getHeight() - (PADDING<<1))/5;
		
		Dimension dimen = instruction1.getPreferredSize();
		instruction1.setBounds(xpos,ypos, width, dimen.height);
		ypos += dimen.height+2;
		
		dimen = instruction2.getPreferredSize();
		instruction2.setBounds(xpos,ypos, width, dimen.height);
		ypos += dimen.height+ (PADDING);
		
		Dimension dimen2 = instruction3.getPreferredSize();
		dimen = valueField.getPreferredSize();
		
		// The label is lowered by half the height gap so that it lines up with the middle of the
		// field; for example, a 22-pixel field beside a 16-pixel label gives 3 pixels.
		int yDiff = Math.abs(dimen.height-dimen2.height)/2;
		
		instruction3.setBounds(xpos,ypos+yDiff,dimen2.width,dimen2.height);
		xpos += dimen2.width + PADDING;
		
		valueField.setBounds(xpos,ypos,width-dimen2.width,dimen.height);
	}
	
	public Dimension getPreferredSize() {
		// The width adds the second and third label widths to a 24-pixel margin; the height is a
		// 26-pixel margin plus four field heights.
		Dimension dim = new Dimension(24,26);
		Dimension preferred = instruction2.getPreferredSize();
		dim.width += preferred.width;
		preferred = instruction3.getPreferredSize();
		dim.width += preferred.width;
		
		dim.height += valueField.getPreferredSize().height*4;
		return dim;
	}
	
	public String getValues() {
		return valueField.getText();
	}

}
