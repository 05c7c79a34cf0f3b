/*
 * Renders each JList row from a PluginElement, using one shared component:
 * getListCellRendererComponent fills the child labels and the selected flag, then returns itself
 * for the list to paint. The child labels and the progress bar are placed at fixed offsets, and
 * only the description, the progress bar and the status label follow the cell width.
 * paintComponent draws the background from the width and height saved in the last render call: a
 * divider line, or a gradient when the row is selected.
 */
package com.plugin.ui;

import com.plugin.PluginDataBag;
import com.plugin.PluginElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.ListCellRenderer;

/**
 * Plugin List Cell User Interface for carrying out the PluginElement details.
 */

public class PluginListCell extends JLabel implements ListCellRenderer {
	
	private static final long serialVersionUID = -1399532718605349416L;
	private boolean selected = false;
	/**
	 * These values are replaced by the list width and the fixed cell height on every render.
	 */
	private int cellWidth = 100;
	private int cellHeight = 40;
	
	/**
	 * The top and bottom colours of the gradient behind a selected row.
	 */
	private Color cr_select_top = new Color(51, 94, 168);
	private Color cr_select_bot = new Color(119, 148, 197);
	
	private JLabel nameLabel = null;
	private JLabel versionLabel = null;
	private JLabel updateLabel = null;
	private JLabel descriptionLabel = null;
	private JLabel statusLabel = null;
	private JProgressBar progressBar = null;
	
	public PluginListCell(int cellWidth, int cellHeight) {
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		
		nameLabel = new JLabel(PluginDataBag.LAB_LABL_CELLNM);
		nameLabel.setForeground(Color.DARK_GRAY);
		Font f = nameLabel.getFont();
		// A bold copy of the label's default font at the same size.
		f = new Font(f.getFamily(), Font.BOLD, f.getSize());
		nameLabel.setFont(f);
		nameLabel.setSize(200, 25);
		nameLabel.setLocation(10, 5);
		add(nameLabel, 0);
		
		versionLabel = new JLabel(PluginDataBag.LAB_LABL_CELLVR);
		versionLabel.setForeground(Color.DARK_GRAY);
		versionLabel.setSize(100, 25);
		versionLabel.setLocation(210, 5);
		add(versionLabel, 1);
		
		updateLabel = new JLabel(PluginDataBag.LAB_LABL_CELLUP);
		updateLabel.setForeground(Color.DARK_GRAY);
		updateLabel.setSize(300, 25);
		updateLabel.setLocation(10, 25);
		add(updateLabel, 2);
		
		descriptionLabel = new JLabel(PluginDataBag.LAB_LABL_CELLDE);
		descriptionLabel.setForeground(Color.DARK_GRAY);
		// nameLabel already has the bold font, so this copy is bold as well.
		f = nameLabel.getFont();
		f = new Font(f.getFamily(), Font.BOLD, f.getSize());
		descriptionLabel.setFont(f);
		descriptionLabel.setLocation(10, 45);
		descriptionLabel.setSize(this.cellWidth-20, 25);
		add(descriptionLabel, 3);
		
		progressBar = new JProgressBar();
		// The progress range is 0 to 100, so the value set in the render call is a percentage.
		progressBar.setSize(this.cellWidth-20, 15);
		progressBar.setLocation(10, 70);
		progressBar.setMaximum(100);
		add(progressBar, 4);
		
		statusLabel = new JLabel();
		statusLabel.setForeground(Color.DARK_GRAY);
		statusLabel.setSize(200, 25);
		// Right-aligned: with a width of 620, x is 410, so the 200-pixel label ends 10 pixels from
		// the edge.
		statusLabel.setLocation(this.cellWidth-210, 5);
		add(statusLabel, 5);
	}
	
	/**
	 * The superclass method is not called, so only the line or the gradient is drawn here and the
	 * child components are painted on top.
	 */
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
							RenderingHints.VALUE_ANTIALIAS_ON);
		
		if(!selected) {
			g2d.setColor(Color.LIGHT_GRAY);
			// An unselected row gets a single light grey line along its bottom pixel row.
			g2d.drawLine(0, cellHeight-1, cellWidth, cellHeight-1);
		} else {
			g2d.setPaint(new GradientPaint(0.0f, 0.0f, cr_select_top,
					0.0f, (float)cellHeight, cr_select_bot, true));
			g2d.fillRect(0, 0, cellWidth, cellHeight);
		}
	}
	
	/**
	 * Re-applies the width-dependent sizes, which also narrows descriptionLabel back to
	 * cellWidth-20 after the render call widened it.
	 */
	public void doLayout() {
		descriptionLabel.setSize(cellWidth-20, 25);
		progressBar.setSize(cellWidth-20, 15);
		statusLabel.setLocation(cellWidth-210, 5);
	}
	
	public Component getListCellRendererComponent(JList jlist, Object obj, 
			int i, boolean isSelected, boolean cellHasFocus) {
		
		// The list's current width is used, so the row follows the list when it resizes.
		this.cellWidth = jlist.getSize().width;
		// getFixedCellHeight returns -1 if no fixed height was set; PluginManager sets it to 90.
		this.cellHeight = jlist.getFixedCellHeight();
		
		selected = isSelected;
		if(selected) {
			nameLabel.setForeground(Color.WHITE);
			versionLabel.setForeground(Color.WHITE);
			updateLabel.setForeground(Color.WHITE);
			descriptionLabel.setForeground(Color.WHITE);
			statusLabel.setForeground(Color.WHITE);
		} else {
			nameLabel.setForeground(Color.DARK_GRAY);
			versionLabel.setForeground(Color.DARK_GRAY);
			updateLabel.setForeground(Color.DARK_GRAY);
			descriptionLabel.setForeground(Color.DARK_GRAY);
			statusLabel.setForeground(Color.DARK_GRAY);
		}
		
		// For any other object, the labels keep the text from the previous row.
		if(obj instanceof PluginElement) {
			PluginElement element = (PluginElement)obj;
			nameLabel.setText(element.getName());
			versionLabel.setText(element.getVersion());
			updateLabel.setText(element.getUpdate());
			descriptionLabel.setText(element.getDescription());
			// The width is set to the full cell width here, while doLayout uses cellWidth-20.
			descriptionLabel.setSize(cellWidth, 25);
			
			// WAITING clears the status text and hides the bar; every other progress value shows
			// the bar.
			if(element.getProgressStatus()==PluginElement.WAITING) {
				statusLabel.setText(null);
				progressBar.setVisible(false);
			} else {
				progressBar.setVisible(true);
				if(element.getProgressStatus()==PluginElement.PREPARE) {
					progressBar.setValue(0);
					statusLabel.setText(PluginDataBag.VAL_INFO_CELL01);
				} else if(element.getProgressStatus()==PluginElement.DOWNLOADING) {
					// Example: 2500 of 10000 bytes gives 0.25 * 100 = 25, so the bar is set to 25
					// and the text ends in " 25%".
					int p = (int)(((double)element.getDownloadLength()/
							(double)element.getPackageLength()) * 100);
					progressBar.setValue(p);
					statusLabel.setText(new StringBuffer().
							append(PluginDataBag.VAL_INFO_CELL02).
							append(" ").append(p).append("%").toString());
				} else if(element.getProgressStatus()==PluginElement.DOWNLOADCMP) {
					// A finished download shows a full bar whatever the two lengths hold.
					progressBar.setValue(100);
					statusLabel.setText(PluginDataBag.VAL_INFO_CELL03);
				}
			}
		}
		
		// The same instance is returned for every row, so each call overwrites the state left by
		// the previous row.
		return this;
	}

}
