/*
 * Shows a fixed, read-only description of the bvi rule as five labels with no input fields.
 * doLayout centres the first two labels and stacks the last three below them, left-aligned with
 * the second. getPreferredSize sizes the panel from the second and third labels only.
 */
package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.tagsubstitution.rules.BVIRule;

import java.awt.Dimension;

import javax.swing.JLabel;

import ncase.util.NCaseUI;

public class BVITagRuleMaker extends AbstractRuleMaker {
	private JLabel instruction1 = new JLabel(NCaseUI.getTranslation("Adjust the value of the tag"));
	private JLabel instruction2;
	private JLabel instruction3; 
	private JLabel instruction4; 
	private JLabel instruction5;
	
	
	
	public BVITagRuleMaker(String valueList) {
		super();
		instruction1.setHorizontalAlignment(JLabel.CENTER);
		add(instruction1);
		
		// The double backslash in the Java literal puts single backslashes into the string passed
		// for translation.
		instruction2 = new JLabel(NCaseUI.getTranslation("if the value is of the correct form x.x\\y.y\\z.z"));
		instruction2.setHorizontalAlignment(JLabel.CENTER);
		add(instruction2);
		
		instruction3 = new JLabel(NCaseUI.getTranslation("This is a fixed rule for converting the image centre ")); 
		add(instruction3);
		instruction4 = new JLabel(NCaseUI.getTranslation("from Philips Gemini to GE RTP. (See Limitations) "));
		add(instruction4);
		instruction5 = new JLabel(NCaseUI.getTranslation("Y(GE) = -( (FOV/2) - Y0 )"));
		add(instruction5);
		// Positions come from the overridden doLayout below rather than from a layout manager.
		setLayout(null);
	}
	
	public BVITagRuleMaker(BVIRule rule) {
		this(rule.getValue());
	}
	
	public void doLayout() {
		instruction1.setSize(instruction1.getPreferredSize());
		// Centres the label horizontally; if the panel is narrower than the label, x becomes
		// negative.
		instruction1.setLocation((getSize().width - instruction1.getSize().width)/2,0);
		instruction2.setSize(instruction2.getPreferredSize());
		instruction2.setLocation((getSize().width - instruction2.getSize().width)/ 2,
								(instruction1.getLocation().y + instruction1.getSize().height));
		// The last three labels each get a fixed height of 25 pixels and share instruction2's left
		// edge, one directly below another.
		instruction3.setSize(instruction3.getPreferredSize().width,25);
		instruction3.setLocation(instruction2.getLocation().x,
								instruction2.getLocation().y + instruction2.getSize().height);
		instruction4.setSize(instruction4.getPreferredSize().width,25);
		instruction4.setLocation(instruction3.getLocation().x,
								instruction3.getLocation().y + instruction3.getSize().height);
		instruction5.setSize(instruction5.getPreferredSize().width,25);
		instruction5.setLocation(instruction4.getLocation().x,
								instruction4.getLocation().y + instruction4.getSize().height);
		
	}
	
	public Dimension getPreferredSize() {
		// Starts from a 24 by 26 pixel margin, then adds the widths of the second and third labels
		// side by side and five times the third label's height; for example, widths 250 and 300
		// with a height of 16 give 574 by 106.
		Dimension dim = new Dimension(24,26);
		Dimension preferred = instruction2.getPreferredSize();
		dim.width += preferred.width;
		preferred = instruction3.getPreferredSize();
		dim.width += preferred.width;
		dim.height += preferred.height*5;
		

		return dim;
	}
	
	/**
	 * Returns an empty string whatever the panel shows.
	 */
	public String getValues() {
		return "";
	}

}
