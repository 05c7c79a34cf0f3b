/*
 * Paints a rounded, translucent box with the translated word MORE centred in white, sized to the
 * label's bounds. It keeps the exam block it was created for.
 */
package com.dalriria;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import ncase.util.NCaseUI;

/**
*
* An extended JLabel class that paints the "more" label of an exam block.
*
* @see GroupPanelEx.ExamBlock
*/
class GroupPanelExClosure extends JLabel{
	
	private final GroupPanelEx.ExamBlock examBlock;
	GroupPanelExClosure( GroupPanelEx.ExamBlock eb){
		examBlock = eb;
	}
	
	/**
	* paint the label.
	*/
	protected void paintComponent( Graphics g){
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Dimension size = getSize();
		// The gradient runs from translucent white at the top to fully transparent at the bottom,
		// inside a rounded white outline with 15-pixel corners.
		g2.setPaint( new GradientPaint(
			0, 0, new Color( 255, 255, 255, 100),
			0, size.height, new Color( 0, 0, 0, 0))
		);
		g2.fillRoundRect( 0, 0, size.width-1, size.height-1, 15, 15);
		
		g2.setColor( Color.white);
		g2.drawRoundRect( 0, 0, size.width-1, size.height-1, 15, 15);
	
		// A new label is built on every paint and drawn into a child graphics the size of this
		// one, which centres the text over the box.
		JLabel moreLabel = new JLabel( NCaseUI.getTranslation("MORE"));
		moreLabel.setSize( size.width, size.height);
		moreLabel.setForeground( Color.white);
		moreLabel.setFont( new Font("Arial", Font.PLAIN, 10));
		moreLabel.setHorizontalAlignment( SwingConstants.CENTER);
		moreLabel.setVerticalAlignment( SwingConstants.CENTER);
		moreLabel.validate();
		moreLabel.paint( g2.create( 0, 0, size.width, size.height));
	}
}
