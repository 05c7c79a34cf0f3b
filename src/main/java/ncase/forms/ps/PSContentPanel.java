/*
 * Stacks a 200 px PSTablePanel above a PSChartPanel that fills the rest. It registers itself as
 * PSContentListener on both, so table events and Refresh clicks return through it. The data
 * setters forward straight to the table. Chart data and menu states arrive through the listener
 * methods and go on to the chart panel. After a refresh or a menu change it calls the table's
 * getCurrentTable.
 */
package ncase.forms.ps;

import java.awt.Color;

public class PSContentPanel extends PSGeneralPanel
	implements PSContentListener {
	
	private static final long serialVersionUID = 20080613143826L;
	
	//panels-----------------------------------------------
	private PSTablePanel infoPanel = null;
	private PSChartPanel chartPanel = null;
	
	
	public PSContentPanel(int w, int h) {
		super(w, h);		
		this.setBackground(Color.WHITE);
		
		this.setupPanel();
	}

	
	/**
	 * The table spans y 5 to 205 and the chart starts at 210. Height-215 leaves a 5 px bottom
	 * margin, since 5+200+5+(h-215)+5 = h.
	 */
	protected void setupPanel() {		
		this.infoPanel = new PSTablePanel(Color.WHITE, this.dimension.width-10, 200);
		this.infoPanel.setLocation(5, 5);
		this.infoPanel.addPSContentListener(this);
		this.add(this.infoPanel, 0);

		this.chartPanel = new PSChartPanel(Color.WHITE, this.dimension.width-10, this.dimension.height-215);
		this.chartPanel.setLocation(5, 210);
		this.chartPanel.addPSContentListener(this);
		this.add(this.chartPanel, 1);
	}
	
	
	public void setGeneralInfo(String i1, String i2, String i3, String i4) {
		this.infoPanel.setGeneralInfo(i1, i2, i3, i4);
	}
	
	
	public void setModInfo(String[] s, int[] n, int t) {
		this.infoPanel.setModInfo(s, n, t);
	}
	
	
	public void setDateInfo(String[] s, int[] n, int t) {
		this.infoPanel.setDateInfo(s, n, t);
	}
	
	
	public void setSexInfo(int m, int f, int o) {
		this.infoPanel.setSexInfo(m, f, o);
	}
	
	
	public void setAgeGrpInfo(int[] n, int t) {
		this.infoPanel.setAgeGrpInfo(n, t);
	}

	
	/**
	 * Repaints after the axis change so the chart panel redraws with the new labels.
	 */
	public void setLineAxis(int y1, int m1, int y2, int m2) {
		this.chartPanel.setLineAxis(y1, m1, y2, m2);
		this.repaint();
	}
	
	
	protected void setPanelSize(int w, int h) {
		super.setPanelSize(w, h);
		
		this.infoPanel.setPanelSize(this.dimension.width-10, 200);
		this.chartPanel.setPanelSize(this.dimension.width-10, this.dimension.height-215);
	}
	
	
	/**
	 * Ignores the chart index sent by fireRefreshEvent and asks the table for its current table.
	 */
	public void refreshChartPanel(Object obj) {
		this.infoPanel.getCurrentTable();
	}


	/**
	 * Updates the chart menu before the table call, then repaints.
	 */
	public void menuUpdate(int state) {
		this.chartPanel.updateMenu(state);
		this.infoPanel.getCurrentTable();
		
		this.repaint();
	}


	public void showChart(int type, String[] t, int[] n, Color[] c) {
		this.chartPanel.showChart(type, t, n, c);
		this.repaint();
	}
	


}
