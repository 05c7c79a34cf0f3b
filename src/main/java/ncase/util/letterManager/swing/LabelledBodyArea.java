/*
 * A titled panel with a blue-grey background wrapping one editable, word-wrapping text area for a
 * letter's body. The text area fills the space inside the panel's insets. The preferred size is
 * never smaller than 200 by 100 for the text, plus the insets.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JTextArea;

import ncase.swing.LabelledPanel;
import ncase.util.NCaseUI;

public class LabelledBodyArea extends LabelledPanel {
	protected JTextArea txaBody;
	
	public LabelledBodyArea() {
		this.setLayout(null);
		this.setTitle(NCaseUI.getTranslation("Body"));
		this.setTitleFont(new Font("Arial", Font.BOLD, 12));
		this.setBgColor(new Color(202,202,254));
		
		txaBody = new JTextArea();
		txaBody.setEnabled(true);
		txaBody.setEditable(true);
		txaBody.setBackground(Color.white);
		txaBody.setForeground(Color.DARK_GRAY);
		txaBody.setFont(new Font("Arial", Font.PLAIN, 14));
		// Line wrap with word wrap breaks long lines at word boundaries instead of scrolling
		// sideways.
		txaBody.setLineWrap(true);
		txaBody.setWrapStyleWord(true);
		
		this.add(txaBody);
	}
	
	public void doLayout() {
		Insets ins = this.getInsets();
		Dimension size = this.getSize();
		
		// The text area fills everything inside the insets, so the titled frame drawn by
		// LabelledPanel stays visible around it.
		txaBody.setBounds(ins.left,ins.top,size.width-(ins.left+ins.right),size.height-(ins.top+ins.bottom));
	}
	
	public Dimension getPreferredSize() {
		Insets ins = this.getInsets();
		Dimension szePreferred = txaBody.getPreferredSize();
		// Sets a floor so an empty text area still asks for a usable area. For example, an empty
		// area with insets of 20 top and 5 elsewhere asks for 210 by 125.
		if(szePreferred.width < 200) szePreferred.width = 200;
		if(szePreferred.height < 100) szePreferred.height = 100;
		szePreferred.width += (ins.left + ins.right);
		szePreferred.height += (ins.top + ins.bottom);
		return szePreferred;
	}
}
