/*
 * Status bar with four fixed-width labels, a stretching progress bar and a status label pinned
 * right. Progress counts 100 units per block. setProgressMax sets the block count, each
 * setProgressBlockSize jumps to the start of the next block, each setTotalLabel advances within
 * the block, and finishProgress fills the bar.
 */
package ncase.forms.ps;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class PSStatusPanel extends PSGeneralPanel {
	
	//constant variables----------------------------------
	private static final long serialVersionUID = 20080612165330L;
	
	/**
	 * Plain 12 pt Arial shared by all labels.
	 */
	private static Font ARL_12_B = new Font("Arial", Font.PLAIN, 12);

	//panel & comps---------------------------------------
	private int currentBlock = 0;
	/**
	 * Number of steps in the current block; 0 turns off step advances.
	 */
	private int currentSize = 0;
	
	private JLabel numLabel = null;
	private JLabel dateLabel = null;
	private JLabel sexLabel = null;
	private JLabel ageLabel = null;
	private JLabel staLabel = null;
	
	private JProgressBar progressBar = null;
	
	
	public PSStatusPanel(int w, int h) {
		super(w, h);		
		this.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		
		this.setupPanel();
	}
	
	
	/**
	 * The labels run left to right with 2 px gaps: 5-125, 127-277, 279-429 and 431-581. The
	 * progress bar starts at 583 and is width-690 wide, ending 2 px before the status label at
	 * width-105. At width 922 it spans 583 to 815 and the status label spans 817 to 917.
	 */
	protected void setupPanel() {
		//top1-----------------------------------------------
		int TOP1 = 2;
		int TOP1_H = 16;
		
		this.numLabel = new JLabel("Entry Num:");
		this.numLabel.setSize(120, TOP1_H);
		this.numLabel.setLocation(5, TOP1);
		this.numLabel.setOpaque(true);
		this.numLabel.setForeground(Color.DARK_GRAY);
		this.numLabel.setFont(ARL_12_B);
		this.numLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		this.numLabel.setHorizontalAlignment(JLabel.LEFT);
		this.numLabel.setVerticalAlignment(JLabel.CENTER);
		this.add(this.numLabel, 0);
		
		this.dateLabel = new JLabel("Date:");
		this.dateLabel.setSize(150, TOP1_H);
		this.dateLabel.setLocation(127, TOP1);
		this.dateLabel.setOpaque(true);
		this.dateLabel.setForeground(Color.DARK_GRAY);
		this.dateLabel.setFont(ARL_12_B);
		this.dateLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		this.dateLabel.setHorizontalAlignment(JLabel.LEFT);
		this.dateLabel.setVerticalAlignment(JLabel.CENTER);
		this.add(this.dateLabel, 1);
		
		this.sexLabel = new JLabel("Sex Ratio:");
		this.sexLabel.setSize(150, TOP1_H);
		this.sexLabel.setLocation(279, TOP1);
		this.sexLabel.setOpaque(true);
		this.sexLabel.setForeground(Color.DARK_GRAY);
		this.sexLabel.setFont(ARL_12_B);
		this.sexLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		this.sexLabel.setHorizontalAlignment(JLabel.LEFT);
		this.sexLabel.setVerticalAlignment(JLabel.CENTER);
		this.add(this.sexLabel, 2);
		
		this.ageLabel = new JLabel("Age Range:");
		this.ageLabel.setSize(150, TOP1_H);
		this.ageLabel.setLocation(431, TOP1);
		this.ageLabel.setOpaque(true);
		this.ageLabel.setForeground(Color.DARK_GRAY);
		this.ageLabel.setFont(ARL_12_B);
		this.ageLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		this.ageLabel.setHorizontalAlignment(JLabel.LEFT);
		this.ageLabel.setVerticalAlignment(JLabel.CENTER);
		this.add(this.ageLabel, 3);
		
		this.progressBar = new JProgressBar();
		this.progressBar.setSize(this.dimension.width-690, 17);
		this.progressBar.setLocation(583, TOP1);
		this.add(this.progressBar, 3);
		
		this.staLabel = new JLabel("Status");
		this.staLabel.setSize(100, TOP1_H);
		this.staLabel.setLocation(dimension.width-105, TOP1);
		this.staLabel.setOpaque(true);
		this.staLabel.setForeground(Color.DARK_GRAY);
		this.staLabel.setFont(ARL_12_B);
		this.staLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		this.staLabel.setHorizontalAlignment(JLabel.RIGHT);
		this.staLabel.setVerticalAlignment(JLabel.CENTER);
		this.add(this.staLabel, 4);
	}
	
	
	/**
	 * Only the progress width and the status label's x depend on the width.
	 */
	protected void setPanelSize(int w, int h) {
		super.setPanelSize(w, h);

		this.progressBar.setSize(w-690, 17);
		this.staLabel.setLocation(this.dimension.width-105, 2);
	}
	
	
	public void setStatusLabel(String s) {
		this.staLabel.setText("Status: "+s);
	}
	
	
	/**
	 * Adds 100/currentSize per call, cut to an int: a size of 4 gives 25 per step, while 3 gives
	 * 33, so the block tops out at 99 until the next block resets the value.
	 */
	public void setTotalLabel(String s) {
		this.numLabel.setText("Entry Num: "+s);
		
		//progress1--------------------
		if(this.currentSize > 0)
			this.progressBar.setValue(this.progressBar.getValue()+(int)(100f/this.currentSize));
	}
	
	
	public void setDateLabel(String s) {
		this.dateLabel.setText("Date: "+s);
	}	
	
	
	public void setAgeLabel(String s) {
		this.ageLabel.setText("Age Range: "+s);
	}
	
	
	public void setSexLabel(String s) {
		this.sexLabel.setText("Sex Ratio: "+s);
	}
	
	
	/**
	 * Five blocks give a maximum of 500. currentBlock starts at -1 so the first
	 * setProgressBlockSize lands on block 0, at value 0.
	 */
	public void setProgressMax(int s) {
		//progress1-----------------------------------
		this.progressBar.setMaximum(s*100);
		this.progressBar.setValue(0);
		
		this.currentBlock=-1;
		this.currentSize=0;
	}
	
	
	/**
	 * Block k, counting from 0, starts at value k*100.
	 */
	public void setProgressBlockSize(int s) {
		this.currentBlock++;
		this.currentSize=s;
		this.progressBar.setValue(this.currentBlock*100);
	}
	
	
	/**
	 * Fills the bar only if some progress was made, so a search cancelled before any update leaves
	 * it empty.
	 */
	public void finishProgress() {
		//progress1----------------------------------
		if(this.progressBar.getValue() > 0)
			this.progressBar.setValue(this.progressBar.getMaximum());
	}
	
	
}
