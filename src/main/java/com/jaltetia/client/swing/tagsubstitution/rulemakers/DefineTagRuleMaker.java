/*
 * Builds a panel for a define rule: two centred instruction labels and a "Set tag to" label beside
 * a text field filled with the rule's value. getValues returns the field's text exactly as the
 * user left it.
 */
package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.tagsubstitution.rules.DefSubstitutionRule;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

public class DefineTagRuleMaker extends AbstractRuleMaker {
	private JLabel instruction1 = new JLabel(NCaseUI.getTranslation("Define the value of the tag"));
	private JLabel instruction2;
	private JLabel instruction3;
	private JTextField valueField;
	
	public DefineTagRuleMaker(String valueList) {
		super();
		instruction1.setHorizontalAlignment(JLabel.CENTER);
		add(instruction1);
	
		instruction2 = new JLabel(NCaseUI.getTranslation("regardless of it's value."));
		instruction2.setHorizontalAlignment(JLabel.CENTER);
		add(instruction2);
	
		instruction3 = new JLabel(NCaseUI.getTranslation("Set tag to"));
		add(instruction3);
        
		valueField = new JTextField(valueList);
		add(valueField);
		setLayout(null);
	}
       
	public DefineTagRuleMaker(DefSubstitutionRule rule) {
		this(rule.getValue());
	}
	
	public void doLayout() {
		final int PADDING = 8;
		// Labels are 40 pixels narrower than the panel. The block starts a fifth of the way down
		// the height left after 16 pixels of padding, so a 116-pixel panel starts at y 20.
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
		
		// Half the height difference centres the label against the field; for example, a 22-pixel
		// field and a 16-pixel label move the label down 3.
		int yDiff = Math.abs(dimen.height-dimen2.height)/2;
		
		instruction3.setBounds(xpos,ypos+yDiff,dimen2.width,dimen2.height);
		xpos += dimen2.width + PADDING;
		
		// The field starts 8 pixels to the right of the label and is narrowed by the label's
		// width.
		valueField.setBounds(xpos,ypos,width-dimen2.width,dimen.height);
	}
	
	public Dimension getPreferredSize() {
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
