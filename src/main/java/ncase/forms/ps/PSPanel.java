/*
 * Top-level panel with a tool bar on top, a content panel in the middle, a status bar along the
 * bottom and a hidden calendar popup. It listens to the tool panel (PSTPListener), the calendar
 * and the PS query engine. searchStart starts PS.searchDataSource. PS then reports back through
 * reportQuerySize, reportUnitSize, reportQueryUpdate and reportQueryDone, which fill the status
 * bar and content panel and finally call searchDone on the tool panel. A calendar pick is written
 * back into the tool panel date box that opened the calendar.
 */
package ncase.forms.ps;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;

import ncase.forms.calendar.CalendarEvent;
import ncase.forms.calendar.CalendarListener;
import ncase.forms.calendar.CalendarPanel;
import ncase.util.DataSource;
import ncase.util.ps.PS;
import ncase.util.ps.PSListener;

public class PSPanel extends PSGeneralPanel 
	implements CalendarListener, PSListener, PSTPListener {

	
	//constant variables---------------------------------------
	private static final long serialVersionUID = 20080611121737L;

	
	//panel & components----------------------------------------
	private int calType = -1;		
	private CalendarPanel calPanel = null;
	private PSToolPanel psToolPanel = null;
	
	private PSContentPanel psContentPanel = null;

	private PSStatusPanel psStatusPanel = null;
	
	
	//working unit----------------------------------------------
	private PS ps = null;
	
	
	/**
	 * Default size of 922 by 600.
	 */
	public PSPanel() {
		this(922, 600);		
	}

	
	public PSPanel(int width, int height) {
		super(width, height);

		this.setupPanel();
		
		//set up PS
		this.ps = new PS();
		this.ps.addPSListener(this);
	}

	
	/**
	 * Turns yyyyMMdd into dd/MM/yyyy, so "20080611" becomes "11/06/2008"; the input needs at least
	 * eight characters.
	 */
	private String swapDate(String date) {
		//input format = yyyyMMdd
		
		StringBuffer swapDate = new StringBuffer();
		swapDate.append(date.substring(6, 8)).append("/")
			.append(date.substring(4, 6)).append("/")
			.append(date.substring(0, 4));
		return swapDate.toString();
	}
	
	
	/**
	 * The calendar is added at index 0 so Swing paints it above the other children. The content
	 * height, height-20-PSTP_H, fills the gap between the tool bar and the 20 px status bar.
	 */
	protected void setupPanel() {
		this.calPanel = new CalendarPanel("Calendar", Color.ORANGE);
		this.calPanel.addCalendarListener(this);
		this.calPanel.setVisible(false);
		this.add(this.calPanel, 0);
		
		this.psToolPanel = new PSToolPanel(this.dimension.width, PSToolPanel.PSTP_H);
		this.psToolPanel.setLocation(0, 0);
		this.psToolPanel.addPSTPListener(this);
		this.add(this.psToolPanel, 1);
		
		this.psStatusPanel = new PSStatusPanel(this.dimension.width, 20);
		this.psStatusPanel.setLocation(0, this.dimension.height-20);
		this.add(this.psStatusPanel, 2);
		
		this.psContentPanel = new PSContentPanel(this.dimension.width, this.dimension.height-20-PSToolPanel.PSTP_H);
		this.psContentPanel.setLocation(0, PSToolPanel.PSTP_H);
		this.add(this.psContentPanel, 3);
		
	}
	
	
	/**
	 * Replaces dimension with the current size and then resizes the three bars. The null checks
	 * cover a layout pass that runs before setupPanel has created them. The calendar is not moved.
	 */
	public void doLayout() {
		this.dimension = this.getSize();
		
		if(this.psToolPanel != null) {
			this.psToolPanel.setPanelSize(this.dimension.width, PSToolPanel.PSTP_H);
		}
		if(this.psStatusPanel != null) {
			this.psStatusPanel.setPanelSize(this.dimension.width, 20);
			this.psStatusPanel.setLocation(0, this.dimension.height-20);
		}
		if(this.psContentPanel != null) {
			this.psContentPanel.setPanelSize(this.dimension.width, this.dimension.height-20-PSToolPanel.PSTP_H);
			this.psContentPanel.setLocation(0, PSToolPanel.PSTP_H);
		}
		
	}
	
	
	public void resize() {
		this.doLayout();
	}

	
	public void setDataSource(DataSource dataSource) {
		this.ps.addDataSource(dataSource);
	}
	
	
	public void setDataSources(DataSource[] dataSources) {
		this.ps.addDataSources(dataSources);
	}
	
	
	/**
	 * Puts the calendar's right edge at x. Asking again for the same date box toggles it, while a
	 * different box always opens it. calType remembers the box so calendarOutput fills the right
	 * one.
	 */
	public void loadingCalendar(int type, int x, int y) {
		//set location----------------------------
		this.calPanel.setLocation(x-this.calPanel.getSize().width, y);
		//loading calendar (set type)
		if(this.calType == type) {
			//close calendar
			this.calPanel.setVisible(!this.calPanel.isVisible());
		}
		else {
			this.calPanel.setVisible(true);
		}
		this.calType = type;
	}
	
	
	/**
	 * Clears the status labels first; setTotalLabel may also move the progress bar. The line axis
	 * uses only the start and end year and month.
	 */
	public void searchStart(PSSearchEvent pser) {
		//infoPanel setText-------------------------------
		this.psStatusPanel.setTotalLabel("");
		this.psStatusPanel.setDateLabel("");
		this.psStatusPanel.setSexLabel("");
		this.psStatusPanel.setAgeLabel("");
		this.psStatusPanel.setStatusLabel("");
		
		//set searching conditions
		this.ps.searchDataSource(pser.dsName, pser.sYear, pser.sMonth, pser.sDay, 
				pser.sHour, pser.sMin, pser.sSec, pser.eYear, pser.eMonth, pser.eDay, 
				pser.eHour, pser.eMin, pser.eSec, pser.mode);
		
		//set line chart time axis
		this.psContentPanel.setLineAxis(pser.sYear, pser.sMonth, pser.eYear, pser.eMonth);
	}
	
	
	public void searchCancel() {
		this.ps.cancelSearchDataSource();
		this.psToolPanel.searchDone();
		this.psStatusPanel.setStatusLabel("Done");
		this.psStatusPanel.finishProgress();
	}
	
	
	public void addSource(PSSearchEvent pser) {
		this.ps.addDataSource(pser.dsName, pser.dsCont, pser.dsType, pser.dsUser, pser.dsPwrd, pser.dsTime);
	}
	
	
	public void calendarOutput(CalendarEvent pe) {
		this.calPanel.setVisible(false);
		this.psToolPanel.setupDateBoxes(this.calType, pe.getYear(), pe.getMonth(), pe.getDayOfMonth());
	}

	
	public void dataSourceAdded(String name) {
		this.psToolPanel.setupDataSource(name);
	}

	

	/**
	 * Copies each map into parallel key and value arrays in HashMap iteration order, summing the
	 * values as it goes; {A=3, B=5} gives a total of 8. The values array is reused for the date
	 * map. The age groups use the total passed in. The refresh call makes the content panel reload
	 * its current table before the tool and status bars are set to Done.
	 */
	public void reportQueryDone(HashMap modMap, HashMap dateMap, int[] ageGrp, int total) {
		int[] values = null;
		
		//Module information
		int totalModule = 0;		
		if(modMap != null) {
			String[] mod = new String[modMap.size()];
			values = new int[mod.length];						
			int a = 0;
			Iterator it = modMap.keySet().iterator();
			while(it.hasNext()) {
				mod[a] = (String) it.next();
				values[a] = (Integer) modMap.get(mod[a]);
				totalModule += values[a++];
			}
			this.psContentPanel.setModInfo(mod, values, totalModule);
		}
		
		//Date information
		int totalEntry = 0;
		if(dateMap != null) {
			String[] di = new String[dateMap.size()];
			values = new int[di.length];
			int a = 0;
			Iterator it = dateMap.keySet().iterator();
			while(it.hasNext()) {
				di[a] = (String) it.next();
				values[a] = (Integer) dateMap.get(di[a]);
				totalEntry += values[a++];
			}
			this.psContentPanel.setDateInfo(di, values, totalEntry);
		}
		
		//Age Information
		if(ageGrp != null) {
			this.psContentPanel.setAgeGrpInfo(ageGrp, total);
		}
		
		//refresh break info panel and chart panel
		this.psContentPanel.refreshChartPanel(this);
		
		this.psToolPanel.searchDone();
		this.psStatusPanel.setStatusLabel("Done");
		this.psStatusPanel.finishProgress();
	}


	/**
	 * Only shows the message; the tool and status bars are left as they were.
	 */
	public void reportQueryError(String msg) {
		JOptionPane.showMessageDialog(this, msg);
	}


	/**
	 * date2 and age2 come first in each range. The content panel gets dd/MM/yyyy dates and the
	 * status bar gets raw ones. Each update also moves the progress bar through setTotalLabel.
	 */
	public void reportQueryUpdate(String date1, String date2, String age1, String age2,
			int male, int female, int other, int currentEntry, int currentDay) {	
		//infoPanel setText----------------------------------------------------------		
		this.psContentPanel.setGeneralInfo(currentEntry+"", currentDay+"", 
				swapDate(date2)+" - "+swapDate(date1), age2+" - "+age1);

		this.psContentPanel.setSexInfo(male, female, other);
		
		//statusPanel setText--------------------------------------------------------
		this.psStatusPanel.setTotalLabel(currentEntry+"");
		this.psStatusPanel.setDateLabel(date2+"-"+date1);
		this.psStatusPanel.setSexLabel("M:"+male+" / F:"+female+" / O:"+other);
		this.psStatusPanel.setAgeLabel(age2+"-"+age1);
		this.psStatusPanel.setStatusLabel("Loading");
	}


	public void reportQuerySize(int querySize) {
		this.psStatusPanel.setProgressMax(querySize);
	}


	public void reportUnitSize(int unitSize) {
		this.psStatusPanel.setProgressBlockSize(unitSize);		
	}

	
	
}
