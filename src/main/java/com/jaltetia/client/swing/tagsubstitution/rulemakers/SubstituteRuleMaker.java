/*
 * Builds a panel for a substitute rule: a tag list editor filled from the rule's list, beneath two
 * centred instruction labels. doLayout stacks the labels from the top and stretches the list over
 * the remaining height. getValues flattens the edited list into one comma-separated string.
 */
package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.tagsubstitution.rules.SubSubstitutionRule;

import java.awt.Dimension;

import javax.swing.JLabel;

import ncase.util.NCaseUI;

public class SubstituteRuleMaker extends AbstractRuleMaker {
	private TagListMaker tagList;
	private JLabel instructions1;
	private JLabel instructions2;
	
	
	public SubstituteRuleMaker(SubSubstitutionRule rule) {
		this(rule.getSubList());
	}
	
	public SubstituteRuleMaker(String[] altList) {
		super();
		
		tagList = new TagListMaker(altList);
		add(tagList);
		
		instructions1 = new JLabel(NCaseUI.getTranslation("Replace the tag's value with the first value that is set"));
		instructions1.setHorizontalAlignment(JLabel.CENTER);
		
		add(instructions1);
		
		instructions2 = new JLabel(NCaseUI.getTranslation("from the list of tags, regardless of current value."));
		instructions2.setHorizontalAlignment(JLabel.CENTER);
		
		add(instructions2);
	}
	
	public void doLayout() {
		// HALF_PADDING is 4, so the first label starts at x 4, the second at x 0 and the list at x
		// 8.
		final int PADDING = 8, HALF_PADDING = PADDING>>1;
		int xpos = HALF_PADDING, ypos = PADDING;
		
		Dimension dimen = instructions1.getPreferredSize();
		instructions1.setBounds(xpos,ypos,getWidth() - PADDING*2,dimen.height);
		ypos += dimen.height+2;
		
		dimen = instructions2.getPreferredSize();
		instructions2.setBounds(0,ypos,getWidth() - PADDING*2,dimen.height);
		ypos += dimen.height+4;
		
		dimen = tagList.getPreferredSize();
		// The list's height is what remains after ypos and an 8-pixel bottom margin; for example,
		// a 200-pixel panel with ypos 44 gives the list 148 pixels.
		tagList.setBounds(xpos+HALF_PADDING,ypos,getWidth() - PADDING*2,getHeight() - (ypos+PADDING));
	}
	
	public Dimension getPreferredSize() {
		int width = 0, height = 0;
		
		Dimension instruction1Size = instructions1.getPreferredSize();
		Dimension instruction2Size = instructions2.getPreferredSize();
		Dimension tagListSize = tagList.getPreferredSize();
		
		width = Math.max(instruction1Size.width, 
						 Math.max(instruction2Size.width, 
						 		  tagListSize.width)) + 16;
		
		// Takes the tallest single part plus 22 rather than the sum of the three heights.
		height = Math.max(instruction1Size.height,
						  Math.max(instruction2Size.height,
						  		   tagListSize.height)) + 22;
		
		return new Dimension(width, height);
	}
	
	public String getValues() {
		StringBuffer result = new StringBuffer();
		String tagList[] = this.tagList.getTagList();
		
		// Commas go only between appended entries, so an empty list yields "" and a leading empty
		// tag adds no comma.
		for (int i=0; i<tagList.length; ++i) {
			if (result.length() > 0)
				result.append(",");
			
			result.append(tagList[i]);
		}
		
		return result.toString();
	}
}
