/*
 * A JButton that paints its own gradient face and shows its text through an HTML JLabel child:
 * black when enabled, gray when disabled. With a null layout the label is never resized
 * automatically, so setButSize is what keeps label and button the same size.
 */
package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;
import javax.swing.JLabel;

public class DiaryButton extends JButton {
	
	private static final long serialVersionUID = 20070424095732L;
	
	private JLabel txtLabel;
	private String txt;
	
	/**
	 * A button rendered with a gradient background.
	 */
	public DiaryButton(String txt) {
		this.txt = txt;
		setLayout(null);
		
		txtLabel = new JLabel ("<HTML><FONT COLOR=BLACK>" + this.txt + "</FONT></HTML>");
    txtLabel.setHorizontalAlignment(JLabel.CENTER);
    txtLabel.setLocation(0,0);
		txtLabel.setLayout(null);
		add(txtLabel,0);
	}
	
	 public void paintComponent(Graphics g) {
    	Graphics2D g2d = (Graphics2D)g;
		// The cyclic gradient goes from light gray to white over 20 pixels and repeats on taller
		// buttons. The 50-alpha white over the top half lightens it. super is not called, so the
		// default button face is never drawn.
		g2d.setPaint(new GradientPaint(0, 0, Color.lightGray, 0, 20, Color.white, true));
		g2d.fillRect(0,0,this.getWidth(),this.getHeight());
		g2d.setColor(new Color(255,255,255,50));
		g2d.fillRect(0, 0, this.getWidth(), this.getHeight()/2);
	}

	 public void setEnabled(boolean value) {
		 super.setEnabled(value);
		 
		 if (value) {
			 txtLabel.setText("<HTML><FONT COLOR=BLACK>" + txt + "</FONT></HTML>");
		 }
		 else {
			 txtLabel.setText("<HTML><FONT COLOR=GRAY>" + txt + "</FONT></HTML>");
		 }
	 }

	public void setButSize(int w, int h) {
		this.setSize(w, h);
		txtLabel.setSize(w,h);
	}

}
