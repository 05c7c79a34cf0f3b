/*
 * Builds a panel for editing an alternate-tag rule: a tag list editor filled from the rule's list,
 * shown under two centred instruction labels. doLayout places the labels at the top and gives the
 * list all the remaining height. getValues joins the edited list into one comma-separated string.
 */
package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.tagsubstitution.rules.AltSubstitutionRule;

import java.awt.Dimension;

import javax.swing.JLabel;

import ncase.util.NCaseUI;

public class AlternativeTagRuleMaker extends AbstractRuleMaker {
	private TagListMaker tagList;
	private JLabel instructions1;
	private JLabel instructions2;
	
	
	public AlternativeTagRuleMaker(AltSubstitutionRule rule) {
		this(rule.getAltList());
	}
	
	public AlternativeTagRuleMaker(String[] altList) {
		super();
		
		tagList = new TagListMaker(altList);
		add(tagList);
		
		instructions1 = new JLabel(NCaseUI.getTranslation("If tag has no value or is undefined"));
		instructions1.setHorizontalAlignment(JLabel.CENTER);
		
		add(instructions1);
		
		instructions2 = new JLabel(NCaseUI.getTranslation("take the first value from the list that is set."));
		instructions2.setHorizontalAlignment(JLabel.CENTER);
		
		add(instructions2);
	}
	
	public void doLayout() {
		final int PADDING = 8;
		int xpos = PADDING, ypos = PADDING;
		
		Dimension dimen = instructions1.getPreferredSize();
		// Each label spans the panel width less 8 pixels of padding on each side.
		instructions1.setBounds(xpos,ypos,getWidth() - PADDING*2,dimen.height);
		ypos += dimen.height+2;
		
		dimen = instructions2.getPreferredSize();
		instructions2.setBounds(xpos,ypos,getWidth() - PADDING*2,dimen.height);
		ypos += dimen.height+4;
		
		dimen = tagList.getPreferredSize();
		// The list is stretched to fill from ypos down to 8 pixels above the bottom edge.
		tagList.setBounds(xpos,ypos,getWidth()-PADDING*2,getHeight() - (ypos+PADDING));
	}
	
	public Dimension getPreferredSize() {
		int width = 0, height = 0;
		
		Dimension instruction1Size = instructions1.getPreferredSize();
		Dimension instruction2Size = instructions2.getPreferredSize();
		Dimension tagListSize = tagList.getPreferredSize();
		
		// Uses the widest and the tallest of the three parts rather than their sums; for example,
		// widths 200, 180 and 150 give a width of 216.
		width = Math.max(instruction1Size.width, 
						 Math.max(instruction2Size.width, 
						 		  tagListSize.width)) + 16;
		
		height = Math.max(instruction1Size.height,
						  Math.max(instruction2Size.height,
						  		   tagListSize.height)) + 22;
		
		return new Dimension(width, height);
	}
	
	public String getValues() {
		StringBuffer result = new StringBuffer();
		String tagList[] = this.tagList.getTagList();
		
		// A comma is written only once something has been appended, so ["", "A"] yields "A" and an
		// empty list yields "".
		for (int i=0; i<tagList.length; ++i) {
			if (result.length() > 0)
				result.append(",");
			
			result.append(tagList[i]);
		}
		
		return result.toString();
	}
}
