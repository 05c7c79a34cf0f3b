/*
 * Shows a row of three chart titles above a bar, a line and a pie chart that share one spot, with
 * at most one chart visible at a time. Clicking a title reaches updatePanelMenu through
 * PSTitleLabelListener. That call switches the visible chart and shows a Refresh label. Clicking
 * Refresh passes the current chart index to every registered PSContentListener. Callers feed data
 * with showChart, build the line chart's month axis with setLineAxis, and enable titles for a
 * query state with updateMenu(int). All sizes come from the inherited dimension, so setupPanel
 * runs only after the superclass constructor has set it.
 */
package ncase.forms.ps;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Vector;

import ncase.forms.ps.chart.BarChart;
import ncase.forms.ps.chart.LineChart;
import ncase.forms.ps.chart.PieChart;
import ncase.util.ps.PSDataManager;

public class PSChartPanel extends PSGeneralPanel 
	implements PSTitleLabelListener {

	//constant variables------------------------
	private static final long serialVersionUID = 20080710095325L;
	/**
	 * Text colour given to every title that is not selected.
	 */
	private static Color CR_TIT_TEXT = Color.WHITE;
	private static Color CR_BORDER = Color.GRAY;

	//panel & components-----------------------------------------
	private Color bgColor = null;	
	/**
	 * One label per titleStr entry, in the same order, so a label's index is also its chart's
	 * index.
	 */
	private PSTitleLabel[] titles = null;
	private PSTitleLabel refresh = null;
	
	/**
	 * Index of the chosen chart as a string ("0", "1" or "2", matching the chart constants below).
	 * It stays null until a title is clicked, and fireRefreshEvent hands it to listeners.
	 */
	private String currentChart = null;
	private String[] titleStr = {"Bar Chart", "Line Chart", "Pie Chart"};
	
	//charts
	public static final String BAR_CHART = "0";
	public static final String LIN_CHART = "1";
	public static final String PIE_CHART = "2";
	
	private BarChart barChart = null;
	private LineChart lineChart = null;
	private PieChart pieChart = null;
	
	//listeners--------------------------------------------------------
	private Vector listeners = null;


	protected PSChartPanel(Color bgColor, int w, int h) {
		super(w, h);

		this.bgColor = bgColor;
		
		this.setupPanel();
	}

	
	/**
	 * Casts each stored listener to PSContentListener and passes it the current chart index in
	 * registration order; nothing happens if no listener was ever added.
	 */
	private void fireRefreshEvent() {
		if(listeners != null) {
			for(int i=0; i<listeners.size(); i++) {
				((PSContentListener) listeners.get(i)).refreshChartPanel(this.currentChart);
			}
		}
	}
	
	
	/**
	 * The titles share the width evenly: at width 600 each is 200 wide, placed at x = 1, 201 and
	 * 401. Children go in at fixed indices: titles 0 to 2, Refresh 3, charts 4 to 6. All three
	 * charts sit at (5,50), sized width-10 by height-60 so they clear the 25 px header and the
	 * Refresh row.
	 */
	private void setupPanel() {
		
		//1. add menus--------------------------------------------------
		this.titles = new PSTitleLabel[this.titleStr.length];
		
		int fillLeng = this.dimension.width/this.titles.length;
		int endLeng = fillLeng;		

		for(int i=0; i<this.titles.length; i++) {
			endLeng = i*fillLeng + 1- this.dimension.width;
			
			if(endLeng < 0) endLeng = fillLeng;
			else endLeng = fillLeng - endLeng;
			
			this.titles[i] = new PSTitleLabel(this.titleStr[i], endLeng, 25);
			this.titles[i].addLabelListener(this);
			this.titles[i].setLocation(i*fillLeng+1, 1);
			// Titles stay disabled until updateMenu(int) enables them for a query state.
			this.titles[i].setLabelEnable(false);
			this.add(this.titles[i], i);
		}
		
		this.refresh = new PSTitleLabel("Refresh", CR_BORDER, 100, 25);
		this.refresh.addLabelListener(this);
		this.refresh.setLocation(5, 27);
		// Refresh stays hidden until a chart has been chosen.
		this.refresh.setVisible(false);
		this.add(this.refresh, this.titles.length);
		
		//create charts---------------------------------------------------
		this.barChart = new BarChart(this.dimension.width-10, this.dimension.height-60);
		this.barChart.setLocation(5, 50);
		this.barChart.setVisible(false);
		this.add(this.barChart, this.titles.length+1);
		
		this.lineChart = new LineChart(this.dimension.width-10, this.dimension.height-60);
		this.lineChart.setLocation(5, 50);
		this.lineChart.setVisible(false);
		this.add(this.lineChart, this.titles.length+2);
		
		this.pieChart = new PieChart(this.dimension.width-10, this.dimension.height-60);
		this.pieChart.setLocation(5, 50);
		this.pieChart.setVisible(false);
		this.add(this.pieChart, this.titles.length+3);
	}
	
	
	/**
	 * Selects the clicked label, records its index, shows the chart at that index and hides the
	 * other two. A label that matches none of the titles leaves every title unselected and every
	 * chart hidden, but Refresh is still shown.
	 */
	private void updateMenu(PSTitleLabel menu) {
		for(int i=0; i<this.titles.length; i++) {
			if(this.titles[i].equals(menu)) {
				this.titles[i].updateLabel(true, CR_BORDER);
				this.currentChart = i+"";
				if(i == 0) {
					barChart.setVisible(true);
				}
				else if(i == 1) {
					lineChart.setVisible(true);
				}
				else if(i == 2) {
					pieChart.setVisible(true);
				}
			}
			else {
				this.titles[i].updateLabel(false, CR_TIT_TEXT);				
				if(i == 0) {
					barChart.setVisible(false);
				}
				else if(i == 1) {
					lineChart.setVisible(false);
				}
				else if(i == 2) {
					pieChart.setVisible(false);
				}
			}
		}
		this.refresh.setVisible(true);
		this.repaint();
	}
	
	
	/**
	 * Creates the vector on first use; Vector.add accepts duplicates, so a listener added twice is
	 * notified twice.
	 */
	public boolean addPSContentListener(PSContentListener listener) {
		if(this.listeners == null) {
			this.listeners = new Vector<PSContentListener>();
		}
		return this.listeners.add(listener);
	}	
	
	
	/**
	 * Returns false when nothing was ever registered; otherwise removes only the first matching
	 * entry.
	 */
	public boolean removePSContentListener(PSContentListener listener) {
		if(this.listeners == null) {
			return false;
		}
		return this.listeners.remove(listener);
	}
	
	
	/**
	 * Forwards the arrays unchanged. The line chart receives only the first two; the colour array
	 * is not passed to it.
	 */
	public void showChart(int type, String[] t, int[] n, Color[] c) {
		//type 4 feeds the line chart, any other type the bar and pie charts
		if(type == 4) {
			this.lineChart.setChartValues(t, n);
		}
		else {
			this.barChart.setChartValues(t, c, n);
			this.pieChart.setChartValues(t, c, n);
		}
	}
	
	
	/**
	 * State 0 disables every title and hides Refresh and all charts. States 1 to 3 enable only the
	 * bar and pie titles and hide the line chart. State 4 enables only the line title and hides
	 * bar and pie. Refresh is hidden only if the chart being hidden was showing, so an already
	 * shown bar chart keeps Refresh in states 1 to 3. Any other value changes nothing.
	 */
	public void updateMenu(int state) {		
		if(state == 0) {
			this.refresh.setVisible(false);
			this.titles[0].setLabelEnable(false);
			this.titles[1].setLabelEnable(false);
			this.titles[2].setLabelEnable(false);
			this.barChart.setVisible(false);
			this.lineChart.setVisible(false);
			this.pieChart.setVisible(false);
		}
		else if(state == 1) {
			this.titles[0].setLabelEnable(true);
			this.titles[1].setLabelEnable(false);
			this.titles[2].setLabelEnable(true);
			if(this.lineChart.isVisible()) {
				this.refresh.setVisible(false);
			}
			this.lineChart.setVisible(false);
		}
		else if(state == 2) {
			this.titles[0].setLabelEnable(true);
			this.titles[1].setLabelEnable(false);
			this.titles[2].setLabelEnable(true);
			if(this.lineChart.isVisible()) {
				this.refresh.setVisible(false);
			}
			this.lineChart.setVisible(false);
		}
		else if(state == 3) {
			this.titles[0].setLabelEnable(true);
			this.titles[1].setLabelEnable(false);
			this.titles[2].setLabelEnable(true);
			if(this.lineChart.isVisible()) {
				this.refresh.setVisible(false);
			}
			this.lineChart.setVisible(false);
		}
		else if(state == 4) {
			this.titles[0].setLabelEnable(false);
			this.titles[1].setLabelEnable(true);
			this.titles[2].setLabelEnable(false);
			if(this.barChart.isVisible()) {
				this.refresh.setVisible(false);
			}
			else if(this.pieChart.isVisible()) {
				this.refresh.setVisible(false);
			}
			this.barChart.setVisible(false);
			this.pieChart.setVisible(false);
		}
	}
	
	
	/**
	 * Builds one label per month from (y1,m1) to (y2,m2) inclusive, comparing year*100+month keys.
	 * For 2007/11 to 2008/2 the keys run 200711 to 200802 and give four labels, from November 2007
	 * to February 2008. A start after the end yields an empty axis.
	 */
	public void setLineAxis(int y1, int m1, int y2, int m2) {
		//add line chart axis----------------------------
		int currentYear = y1;
		int currentMonth = m1;
		
		ArrayList<String> monthAxis = new ArrayList<String>();
		
		while(currentYear*100+currentMonth <= y2*100+m2) {
			monthAxis.add(PSDataManager.getMonth(currentMonth)+" "+currentYear);			
			if(++currentMonth > 12) {
				currentYear += 1;
				currentMonth = 1;
			}
		}
		this.lineChart.setChartAxis(monthAxis);
	}
	
	
	/**
	 * Does not call super, so only this drawing appears. It fills the rounded background when a
	 * colour was given, then draws the gray border and a 25 px gray header. The plain rectangle
	 * from y 15 to 25 squares off the header's lower corners.
	 */
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		if(this.bgColor != null) {
			g2.setColor(this.bgColor);
			g2.fillRoundRect(0, 0, this.dimension.width-1, this.dimension.height-1, 20, 20);
		}
		
		g2.setColor(CR_BORDER);
		g2.drawRoundRect(0, 0, this.dimension.width-1, this.dimension.height-1, 20, 20);
		g2.fillRoundRect(0, 0, this.dimension.width-1, 25, 20, 20);
		g2.fillRect(0, 15, this.dimension.width-1, 10);
	}
	
	
	/**
	 * At width 600 the tile is 200. Titles 0 and 1 keep 200. For the last title the check gives
	 * 601-600=1, so its width is 200-1-1=198, and it spans 401 to 599, inside the border at 599.
	 * The charts follow the same width-10 by height-60 rule as in setupPanel.
	 */
	protected void setPanelSize(int w, int h) {
		super.setPanelSize(w, h);

		//update menu title length------------------------
		int fillLeng = this.dimension.width/this.titles.length;
		int endLeng = fillLeng;

		if(this.titles != null) {
			for(int i=0; i<this.titles.length; i++) {
				endLeng = fillLeng*(i+1) + 1- this.dimension.width;
				
				if(endLeng < 0) endLeng = fillLeng;
				else endLeng = fillLeng - endLeng-1;
				
				this.titles[i].setLabelSize(endLeng, 25);
				this.titles[i].setLocation(fillLeng*i+1, 1);
			}
		}
		
		//set charts to new size
		this.barChart.setPanelSize(this.dimension.width-10, this.dimension.height-60);
		this.lineChart.setPanelSize(this.dimension.width-10, this.dimension.height-60);
		this.pieChart.setPanelSize(this.dimension.width-10, this.dimension.height-60);
		
	}
		
	
	public void refreshPanel(Object obj) {
		this.repaint();
	}

	
	/**
	 * Callback from both the titles and the Refresh label. Refresh fires the listener event, and
	 * any other source is treated as a title.
	 */
	public void updatePanelMenu(Object obj) {
		
		if(obj.equals(this.refresh)) {
			this.fireRefreshEvent();
		}
		else {
			this.updateMenu((PSTitleLabel) obj);
		}
	}

	

}
