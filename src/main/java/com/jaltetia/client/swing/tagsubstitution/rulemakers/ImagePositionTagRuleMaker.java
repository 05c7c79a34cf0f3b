/*
 * Builds a panel for an image-position rule: instruction labels plus three text fields holding the
 * x, y and z adjustments. The constructor splits the rule's comma-separated value into the three
 * fields, and getValues joins them back in the same order, so a value read in comes out in the
 * same form. doLayout stacks the three "Adjust ... by" labels, each with a 50-pixel field to its
 * right.
 */
package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.tagsubstitution.rules.ImagePositionSubstitutionRule;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

public class ImagePositionTagRuleMaker extends AbstractRuleMaker {
    private JLabel instruction1 = new JLabel(NCaseUI.getTranslation("Adjust the value of the tag"));
    private JLabel instruction2;
    private JLabel instruction3; 
    private JLabel instruction4; 
    private JLabel instruction5;
    private JTextField xField;
    private JTextField yField;
    private JTextField zField;        
    
    public ImagePositionTagRuleMaker(String valueList) {
	super();
	instruction1.setHorizontalAlignment(JLabel.CENTER);
	add(instruction1);
		
	instruction2 = new JLabel(NCaseUI.getTranslation("if the value is of the correct form x.x\\y.y\\z.z"));
	instruction2.setHorizontalAlignment(JLabel.CENTER);
	add(instruction2);
		
	instruction3 = new JLabel(NCaseUI.getTranslation("Adjust x value by: ")); 
	add(instruction3);
		
	instruction4 = new JLabel(NCaseUI.getTranslation("Adjust y value by: "));
	add(instruction4);
		
	instruction5 = new JLabel(NCaseUI.getTranslation("Adjust z value by: "));
	add(instruction5);
		
	// A limit of -1 keeps trailing empty parts, so "1,2," yields three parts and fills z with "".
	String[] value = valueList.split(",", -1);
	// Any other count, such as "1,2" or an empty string (which splits into one part), leaves all
	// three fields empty rather than filling some of them.
	if (value.length == 3) {

	    xField = new JTextField(value[0]);
	    yField = new JTextField(value[1]);
	    zField = new JTextField(value[2]);
	} else {
	    xField = new JTextField("");
	    yField = new JTextField("");
	    zField = new JTextField("");            
	}        

	add(xField);
	add(yField);
	add(zField);        
	setLayout(null);
    }
    
    
    public ImagePositionTagRuleMaker(ImagePositionSubstitutionRule rule) {
	this(rule.getValue());
    }
  
    public void doLayout() {
	instruction1.setSize(instruction1.getPreferredSize());
	// Centres the heading; every later row is placed relative to the row above it, so moving one
	// label shifts all the rows below.
	instruction1.setLocation((getSize().width - instruction1.getSize().width)/2,0);
	
	instruction2.setSize(instruction2.getPreferredSize());
	instruction2.setLocation((getSize().width - instruction2.getSize().width)/ 2,
				 (instruction1.getLocation().y + instruction1.getSize().height));
		
	instruction3.setSize(instruction3.getPreferredSize().width,25);
	instruction3.setLocation(instruction2.getLocation().x,
				 instruction2.getLocation().y + instruction2.getSize().height);
		
        // Each field is a fixed 50 pixels wide and sits at the right edge of its label, on the
        // same top line.
        xField.setSize(50,xField.getPreferredSize().height);
	xField.setLocation(instruction3.getLocation().x + instruction3.getSize().width,
	    		   instruction3.getLocation().y);
        
        
	instruction4.setSize(instruction4.getPreferredSize().width,25);
	instruction4.setLocation(instruction3.getLocation().x,
				 instruction3.getLocation().y + instruction3.getSize().height);

        yField.setSize(50,yField.getPreferredSize().height);
	yField.setLocation(instruction4.getLocation().x + instruction4.getSize().width,
	    		   instruction4.getLocation().y);
		
	instruction5.setSize(instruction5.getPreferredSize().width,25);
	instruction5.setLocation(instruction4.getLocation().x,
				 instruction4.getLocation().y + instruction4.getSize().height);

        zField.setSize(50,zField.getPreferredSize().height);
	zField.setLocation(instruction5.getLocation().x + instruction5.getSize().width,
	    		   instruction5.getLocation().y);                
    }
	
    public Dimension getPreferredSize() {
	// Starts from a 24 by 26 pixel margin, then adds the second and third label widths side by
	// side and four field heights; for example, widths 250 and 120 with a 20-pixel field give 394
	// by 106.
	Dimension dim = new Dimension(24,26);
	Dimension preferred = instruction2.getPreferredSize();
	dim.width += preferred.width;
	preferred = instruction3.getPreferredSize();
	dim.width += preferred.width;
	dim.height += xField.getPreferredSize().height*4;		
	return dim;
    }
	
    public String getValues() {
	StringBuffer values = new StringBuffer();
	values.append("");
       
	// Always writes two commas, so three empty fields give ",,", which the constructor splits back
	// into three empty parts.
	values.append(xField.getText()+",");
	values.append(yField.getText()+",");
	values.append(zField.getText());
        
	return values.toString();
    }
}
