/*
 * Shows one or more date windows as bordered multi-day panels and keeps them in step. Every
 * setting, selection, cursor, enable flag and background item given to this view is pushed to each
 * wrapped MultiDayView, and any change of windows rebuilds the panel list through setDateWindows.
 * Each panel gets its own DiaryMouseHandler, which moves and resizes items through the shared
 * DragAreaManager: mousePressed activates a drag area, mouseDragged reshapes it, and mouseReleased
 * applies the drop and clears it. Right clicks build popup menus whose commands return to the
 * handler as status changes, while day-panel menu commands reach DiaryView.actionPerformed and are
 * fired as diary events.
 */
package ncase.swing.schedule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ncase.swing.CancelOrderMenu;
import ncase.swing.DiaryToolTipManager;
import ncase.swing.DragArea;
import ncase.swing.DragAreaManager;
import ncase.swing.MouseHandler;
import ncase.tree.Thumbnail;
import ncase.util.DateUtil;
import ncase.util.DicomDict;
import ncase.util.EntityInfo;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Children are always BorderedMultiDay panels, one per date window and in window order. Every
 * per-window loop casts getComponent(ii) on that basis, so adding any other kind of child would
 * make those casts fail.
 */
public class DiaryView extends ScheduleView implements ActionListener
	{
	/**
	 * Drag manager supplied through setDragManager. While it is null, left-button presses never
	 * start a drag, although right-click menus still work.
	 */
	private DragAreaManager		dam=null;
	/**
	 * Last item passed in through scheduleSelected. setDateWindows hands it to each newly created
	 * panel, so panels added later start with the current selection.
	 */
	private ScheduleItem		selectedItem=null;
	/**
	 * Set from the Ctrl key at each left press and read by the mouse handler. While true, the
	 * grouped drag style is not used and a drop does not move the rest of the group. The shared
	 * clean-up in mouseReleased sets it back to false.
	 */
	private boolean		groupingDisabled=false;
	//-------------------------------------------------
	//
	//	this view contains one or more MDVs
	//
	//-------------------------------------------------
	public DiaryView()
		{
		super();
		// set group mode
		String param=NCaseUI.getString("ris.diary.grouprequests","[0x0020][0x0010]");
		// The configured tag string, [0x0020][0x0010] by default, is mapped through DicomDict
		// before it becomes the group mode. setDateWindows later gives that mode to every panel it
		// creates.
		String tagName=DicomDict.getDicomName(param);
		groupMode=tagName;
		}
	//-------------------------------------------------
	//
	//	these are the windows onto the diary
	//
	//-------------------------------------------------
	public void setDateWindows(DateWindow[] wd)
		{
		// do we already have panels ?
		super.setDateWindows(wd);
		// Null or empty windows remove every panel and skip the rest. The loops below can
		// therefore assume at least one window and at least one child.
		if(wd==null || wd.length<1) { removeAll(); return; }
		int num=getComponentCount();
		// add panels
		if(num<wd.length)
			{
			// bodge in the borders
			if(num==1) ((BorderedMultiDay)getComponent(0)).setBorderVisible(true);
			// Only the missing panels are created, and existing ones are reused and reconfigured
			// in the loop further down. When exactly one panel existed, its border is switched on
			// here, because borders show only while there are several windows.
			for(int ii=num; ii<wd.length; ii++)
				{
				// The border flag is wd.length>1, which matches the toggling above. The first and
				// last flags given here are set again for every panel further down, so they only
				// matter until then.
				BorderedMultiDay bmd=new BorderedMultiDay(this, wd.length>1, wd[ii].getDays(), this, ii==0, ii==wd.length-1);
				if(ttManager != null) bmd.getView().setDiaryToolTipManager(ttManager);
				bmd.getView().setScheduleSelectionListener(this); // route tasks here
				bmd.getView().setTaskIcon(symbolField);
				bmd.getView().setGroupMode(groupMode);
				bmd.getView().setSelectedItem(this, selectedItem); // used if grouping
				add(bmd);
				}
			}
		else
			{
			// remove panels
			if(num>wd.length)
				{
				// remove panels
				for(int ii=num-1; ii>=wd.length; ii--) remove(ii);
				// bodge in the borders
				if(wd.length==1) ((BorderedMultiDay)getComponent(0)).setBorderVisible(false);
				}
			}
		// layout now to get sizes
		doLayout();
		// change format
		for(int ii=0; ii<wd.length; ii++)
			{
			// Layout has already run, so each view has its final size before it is cleared and
			// given its day count, date, navigation flags and delta label.
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.clear();
			if(mdv.getNumDays() != wd[ii].getDays())
				mdv.setNumDays(wd[ii].getDays());
			// Only the first window can step back and only the last can step forward. With several
			// windows only the last can be removed, which matches removeLastWindow.
			mdv.setYesterdayEnabled(ii==0);
			mdv.setTomorrowEnabled(ii==wd.length-1);
			mdv.setKillable(wd.length>1 && ii==wd.length-1);
			mdv.setPanelDate(wd[ii].getCalendarDate());
			// Scroll flags worked through for three windows: index 0 gets (true,true), index 1
			// gets (true,false) and index 2 gets (false,true). A single window gets both flags,
			// and with two windows index 0 gets (true,false) and index 1 gets (false,true).
			mdv.setAutoScrollToView((wd.length==1||ii==0||(ii==1&&wd.length>2)), (wd.length==1||(ii==0&&wd.length>2)||(ii==wd.length-1)));
			// work out how many days between days
			if(ii>0)
				{
				// The gap is one less than getDateRange of this window's start and the previous
				// window's start, in that order. The delta label shows only when the gap is
				// positive, and the first window never shows one.
				String range=wd[ii].getNormalizedStartDate() + "-" +
						wd[ii-1].getNormalizedStartDate();
				int gap=DateUtil.getDateRange(range)-1;
				mdv.showDeltaDays(gap>0, gap);
				}
			else mdv.showDeltaDays(false, 0);
			// layout now to set sizes
			mdv.doLayout();
			}
		// refresh
		repaint();
		}
	/**
	 * Must be called before any drag can start, because each mouse handler reads dam through
	 * DiaryView.this at every press.
	 */
	public void setDragManager(DragAreaManager dam)
		{
		this.dam=dam;
		}
	public void setWindow(ScheduleModel data, boolean refresh)
		{
		// The model's date windows decide the panel set. Each view then gets a fresh mouse handler
		// bound to it, together with its window index, so it loads only its own part of the model.
		super.setWindow(data, refresh);
		DateWindow[] dates=data.getDateWindows();
		setDateWindows(dates);
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.setWindow(new DiaryMouseHandler(mdv), data, ii, false);
			}
		}
	//-------------------------------------------------
	//
	//	grouping of requests in all views
	//
	//-------------------------------------------------
	public void setGroupMode(String tagName)
		{
		super.setGroupMode(tagName);
		// Existing panels get the new mode here, and panels created later pick up groupMode in
		// setDateWindows.
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.setGroupMode(tagName);
			}
		}
	/**
	 * Shifts every panel's start date by days (-1 for yesterday, 1 for tomorrow) and rebuilds the
	 * inherited dates array to match. Unlike setDateWindows it keeps the existing panels and only
	 * clears and re-dates them, so callers fire a window change afterwards to refill them.
	 */
	public void stepWindows(int days)
		{
		// record all start dates
		dates=new DateWindow[getComponentCount()];
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			String startDate=mdv.getStartDate();
			mdv.clear();
			String today=DateUtil.relativeDate(startDate, days);
			mdv.setPanelDate(today);
			dates[ii]=new DateWindow(today, mdv.getNumDays());
			}
		}
	/**
	 * Appends a window gap days after the last panel's start, using the last panel's day count.
	 * With no panels it starts from today with one day. The addwindow button calls it with 7.
	 */
	public void addWindow(int gap)
		{
		DateWindow[] added=new DateWindow[getComponentCount()+1];
		// get panel dates
		String start=DateUtil.today();
		int days=1;
		// After the loop, start and days hold the values of the last panel, which is the one the
		// new window follows.
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			start=mdv.getStartDate();
			days=mdv.getNumDays();
			added[ii]=new DateWindow(start, days);
			}
		String add=DateUtil.relativeDate(start, gap);
		added[added.length-1]=new DateWindow(add, days);
		setDateWindows(added);
		}
	/**
	 * Inserts toAdd before the first panel whose start it precedes by dayIsBefore, or appends it
	 * when it precedes none, so the windows stay in date order. The array has exactly one slot per
	 * panel plus one, and either branch fills the last slot.
	 */
	public void addWindow(DateWindow toAdd)
		{
		DateWindow[] all=new DateWindow[getComponentCount()+1];
		// add windows before chosen
		int cnt=0;
		boolean added=false;
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			String start=mdv.getStartDate();
			int days=mdv.getNumDays();
			if(!added)
				{
				boolean before=DateUtil.dayIsBefore(toAdd.getNormalizedStartDate(), start);
				if(before) { all[cnt++]=toAdd; added=true; }
				}
			all[cnt++]=new DateWindow(start, days);
			}
		if(!added) all[all.length-1]=toAdd;
		// rebuild all
		setDateWindows(all);
		}
	/**
	 * Drops the last panel by rebuilding the windows from the dates of all the others. It never
	 * removes the only remaining window.
	 */
	public void removeLastWindow()
		{
		// get panel dates
		int last=getComponentCount();
		if(last<2) return;
		// Local array that shadows the inherited dates field; only this local copy is passed on to
		// setDateWindows.
		DateWindow[] dates=new DateWindow[last-1];
		for(int ii=0; ii<dates.length; ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			String start=mdv.getStartDate();
			int days=mdv.getNumDays();
			dates[ii]=new DateWindow(start, days);
			}
		setDateWindows(dates);
		}
	//-------------------------------------------------
	//
	//	set background
	//
	//-------------------------------------------------
	public void setWindowBackground(Vector items, int win)
		{
		// A null item list is ignored, and an out-of-range window index is logged and ignored.
		if(items==null) return;
		if(win<0 || win>=getComponentCount())
			{
			System.out.println("DiaryView - bad background window=" + win);
			return;
			}
		// set dates
		MultiDayView mdv= ((BorderedMultiDay)getComponent(win)).getView();
		// Each element must be an Hdr, or the cast fails. Items are only added to the chosen
		// window's background.
		for(int ii=0; ii<items.size(); ii++)
			{
			Hdr h=(Hdr)items.elementAt(ii);
			mdv.addBgItem(h);
			}
		}
	//-------------------------------------------------
	//
	//	tricks with pixels
	//
	//-------------------------------------------------
	public void setPixelsPerMinute(double ppm)
		{
		// The new scale goes to every existing view, but the container's own layout is left as it
		// is.
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.setPixelsPerMinute(ppm);
			}
		}
	//-------------------------------------------------
	//
	//	master of layout
	//
	//-------------------------------------------------
	public void doLayout()
		{
		// One or two panels stack vertically at equal height, with the last one taking the
		// rounding remainder: two panels in 601 px get 300 and 301. Three or more panels put panel
		// 0 in the left two thirds and the rest in the right third.
		int num=getComponentCount();
		if(num<1) return;
		Dimension all=getSize();
		if(num<3)
			{
			int height=all.height/num;
			int top=0;
			for(int ii=0; ii<num; ii++)
				{
				// last one takes the remainder
				Component comp=getComponent(ii);
				if(ii<num-1) comp.setBounds(0, top, all.width, height);
				else comp.setBounds(0,top, all.width, all.height-top);
				// In this branch each child lays out at once, so its view has a size before
				// setDateWindows configures it.
				comp.doLayout();
				top+=height;
				}
			}
		else
			{
			// Worked example at 900x600 with four panels: wider is 300 and panel 0 is 600x600.
			// There is one sub-column and rows is 3, so panels 1 to 3 are 300x200 at x=600 and
			// y=0, 200 and 400.
			int wider=all.width/3;
			getComponent(0).setBounds(0,0, all.width-wider, all.height);
			int subCols=1;
			// More than five panels split the right third into two columns. With seven panels,
			// rows is (6+1)/2=3, each cell is wider/2 wide, and cells fill left to right and then
			// down.
			if(num>5) subCols=2;
			int rows=((num-1)+(subCols-1))/subCols;
			int subWidth=wider/subCols;
			int height=all.height/rows;
			for(int ii=1; ii<num; ii++)
				{
				int inX=all.width-wider + ((ii-1)%subCols)*subWidth;
				int inY=((ii-1)/subCols)*height;
				getComponent(ii).setBounds(inX, inY, subWidth, height);
				}
			}
		}
	//-------------------------------------------------
	//
	//	selection is passed from outside
	//
	//-------------------------------------------------
	public void scheduleSelected(Object src, ScheduleItem item)
		{
		// Selections that this view passes upward carry this as their source. Ignoring them here
		// stops the same selection from looping back through the views.
		if(src==this) return;
		selectedItem=item;
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			// Every view is given the selection. Views that do not contain a Component source are
			// repainted. The selection goes to parentSelectionListener only when it came from
			// inside this view, and then this is given as the new source.
			mdv.setSelectedItem(src, item);
			// repaint tell it we've changed
			if(src instanceof Component && ! SwingUtilities.isDescendingFrom((Component)src, mdv))
				mdv.repaint();
			}
		// parent wants tasks too
		if(parentSelectionListener!=null && SwingUtilities.isDescendingFrom((Component)src, this))
			parentSelectionListener.scheduleSelected(this, item);
		}
	//-------------------------------------------------
	//
	//	this deletes an individual item
	//
	//-------------------------------------------------
	public void removeProcedureGroup(ScheduleItem delItem)
		{
		// Every window is told, because the same item can appear in more than one window at once.
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.removeProcedureGroup(delItem);
			}
		}
	//-------------------------------------------------
	//
	//	these are the windows onto the diary
	//
	//-------------------------------------------------
	public boolean willAcceptDrop(ScheduleItem item)
		{
		// same dates each time
		if(getComponentCount()<1) return(false);
		// ask the first
		MultiDayView mdv=((BorderedMultiDay)getComponent(0)).getView();
		// All windows are treated as accepting the same items, so only the first is asked. With no
		// panels, nothing is accepted.
		return(mdv.willAcceptDrop(item));
		}
	/**
	 * Default drop that passes updateAll as false to the view.
	 */
	public boolean addProcedureGroup(ScheduleItem newItem, Point where)
		{ return(addProcedureGroup(newItem, where, false)); }
	/**
	 * where is in this view's coordinates. The first window whose bounds contain the point and
	 * whose view accepts the item wins. The method returns false when no window takes the item.
	 */
	public boolean addProcedureGroup(ScheduleItem newItem, Point where, boolean updateAll)
		{
		// find where in here
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			// On me?
			Rectangle child=mdv.getBounds();
			// A view's bounds are relative to its BorderedMultiDay wrapper, so their origin is
			// mapped into this view's coordinates before the hit test.
			Point local=SwingUtilities.convertPoint(mdv.getParent(), new Point(child.x, child.y), this);
			child.x=local.x;
			child.y=local.y;
			if(!child.contains(where)) continue;
			// add in that local point
			where=SwingUtilities.convertPoint(this, where, mdv);
			// try to add it - may fail if over start/stop/etc
			boolean added=mdv.addProcedureGroup(newItem, where, updateAll);
			if(!added) continue;
			// A status change is fired for every successful add, before any new window is created
			// for the rest of the item's chain.
			fireStatusChangeEvent(newItem);
			// Show the windows if needed
			if(ensureTimeWindowsVisible(newItem))
				{
				// window change will fire new overlaps
				newItem.unGroup();
				fireWindowChangeEvent();
				}
			else
				{
				// add overlaps to other, not me
				for(int jj=0; jj<getComponentCount(); jj++)
					{
					// Other windows get the item only as a group overlap, because the window that
					// took the drop already holds it. The item is ungrouped in both branches once
					// the windows are updated.
					if(jj==ii) continue;
					MultiDayView other=((BorderedMultiDay)getComponent(jj)).getView();
					other.addScheduledGroupOverlap(newItem);
					}
				newItem.unGroup();
				}
			return(true);
			}
		return(false);
		}
	/**
	 * Returns true when at least one chained item is dated, by its [0x0008][0x0020] value,
	 * differently from the first item and no window contains that date. Each such date gets a new
	 * one-day window. An item with fewer than two chain entries never changes the windows.
	 */
	private boolean ensureTimeWindowsVisible(ScheduleItem item)
		{
		if(item.getChainLength()<2) return(false);
		// ensure all dates visible
		String myDate=item.getString("[0x0008][0x0020]","");
		boolean changed=false;
		// Index 0 is the item itself, so the scan starts at 1.
		for(int ii=1; ii<item.getChainLength(); ii++)
			{
			ScheduleItem kid=item.getChainItem(ii);
			String kidDate=kid.getString("[0x0008][0x0020]","");
			if(kidDate.equals(myDate)) continue;
			int win=getWindowContainingDate(kidDate);
			if(win>=0) continue;
			// add window
			addWindowForDate(kidDate);
			changed=true;
			}
		return(changed);
		}
	/**
	 * Index of the first window whose view contains date, or -1 when none does.
	 */
	private int getWindowContainingDate(String date)
		{
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			if(mdv.containsDate(date)) return(ii);
			}
		return(-1);
		}
	/**
	 * The one-day window goes in by date order through addWindow(DateWindow).
	 */
	private void addWindowForDate(String date)
		{ addWindow(new DateWindow(date, 1)); }
	//-------------------------------------------------
	//
	//	window buttons and diary menu choices
	//
	//-------------------------------------------------
	public void actionPerformed(ActionEvent ae)
		{
		// Window buttons step, add or remove windows and then fire a window change event. All
		// other commands come from day-panel menus or controls and end in diary events.
		String act=ae.getActionCommand();
		if("yesterday".equals(act))
			{
			stepWindows(-1);
			fireWindowChangeEvent();
			}
		else if("tomorrow".equals(act))
			{
			stepWindows(1);
			fireWindowChangeEvent();
			}
		else if("addwindow".equals(act))
			{
			// The new window starts seven days after the last one.
			addWindow(7);
			fireWindowChangeEvent();
			}
		else if("rmwindow".equals(act))
			{
			removeLastWindow();
			fireWindowChangeEvent();
			}
		else if(act.equals("UpdateRemark"))
			{
			// The day panel is the DiaryDayPanel ancestor of the event source. Its Class object is
			// looked up once and then cached in diaryDayPanelClass.
			DiaryDayPanel ddp=(DiaryDayPanel)SwingUtilities.getAncestorOfClass((diaryDayPanelClass==null) ? 
				(diaryDayPanelClass=classForName("ncase.swing.schedule.DiaryDayPanel")) : 
				diaryDayPanelClass, (Component)ae.getSource());
			// Missing or empty properties fire nothing.
			Hdr data=ddp.getBgItemProps(ae.getSource());
			if(data!=null && data.size()>0) fireDiaryEvent("Diary.Update", data);
			}
		else if(act.equals("todayis"))
			{
			// get data
			JComponent choiceMenu=((JComponent)ae.getSource());
			// Menu items carry the clicked panel in their ItemPanel client property, and that
			// panel's DiaryDayPanel ancestor supplies the current selection.
			JComponent item=(JComponent)choiceMenu.getClientProperty("ItemPanel");
			
			DiaryDayPanel ddp=(DiaryDayPanel)SwingUtilities.getAncestorOfClass((diaryDayPanelClass==null) ? 
				(diaryDayPanelClass=classForName("ncase.swing.schedule.DiaryDayPanel")) : 
				diaryDayPanelClass, item);
			// Only a confirmed dialog inserts anything. fixSelection turns the selected slot into
			// a TODAY entry with the dialog's comment.
			DiaryDayProperties ddp1=new DiaryDayProperties(NCaseUI.getParentFrame(ddp));
			ddp1.show();
			if(!ddp1.isCancelled())
				{
				Hdr one=ddp.fixSelection("TODAY", ddp1.getComment(), null, -1);
				fireDiaryEvent("Diary.Insert", one);
				}
			}
		else if("timeis".equals(act))
			{
			// get data
			JComponent choiceMenu=((JComponent)ae.getSource());
			JComponent item=(JComponent)choiceMenu.getClientProperty("ItemPanel");
			
			DiaryDayPanel ddp=(DiaryDayPanel)SwingUtilities.getAncestorOfClass((diaryDayPanelClass==null) ? 
				(diaryDayPanelClass=classForName("ncase.swing.schedule.DiaryDayPanel")) : 
				diaryDayPanelClass, item);
			// Unlike the other event commands, the first value passed to addEventInstance is fixed
			// at 99 rather than taken from the selection. The dialog also starts with repeating on
			// and multi-week off.
			DiaryEventProperties ddp1=new DiaryEventProperties(NCaseUI.getParentFrame(ddp));
			// selected slot
			int[] selected=ddp.getSelectionDetails();
			ddp1.addEventInstance(99, selected[1], selected[2]);
			ddp1.setRepeating(true);
			ddp1.setMultiWeek(false);
			ddp1.setComment(NCaseUI.getTranslation("This time every day is") + "...");
			ddp1.show();
			if(!ddp1.isCancelled())
				{
				Hdr one=ddp.fixSelection("TIME", ddp1.getComments(), ddp1.getColor(), ddp1.getStyle());
				// The dialog's properties are merged over the fixSelection result before the entry
				// is shared with other windows or fired.
				one.copy(ddp1.getProps());
				// Repeating entries get an Event End Date of 0 and are added straight to every
				// window's background, so all windows show them without a reload. The insert event
				// fires whether or not the entry repeats.
				if(ddp1.getRepeating())
					{
					// mark this as a regular item
					one.put("Event End Date", "0");
					// add to others
					for(int ii=0; ii<getComponentCount(); ii++)
						{
						BorderedMultiDay bmd=(BorderedMultiDay)getComponent(ii);
						bmd.getView().addBgItem(one);
						}
					}
				// or dialog input
				fireDiaryEvent("Diary.Insert", one);
				}
			}
		else if(act.equals("reserve"))
			{
			// get data
			JComponent choiceMenu=((JComponent)ae.getSource());
			JComponent item=(JComponent)choiceMenu.getClientProperty("ItemPanel");
			
			DiaryDayPanel ddp=(DiaryDayPanel)SwingUtilities.getAncestorOfClass((diaryDayPanelClass==null) ? 
				(diaryDayPanelClass=classForName("ncase.swing.schedule.DiaryDayPanel")) : 
				diaryDayPanelClass, item);
			DiaryEventProperties ddp1=new DiaryEventProperties(NCaseUI.getParentFrame(ddp));
			// selected slot
			int[] selected=ddp.getSelectionDetails();
			// Reserve fills the dialog from the whole selected slot and presets the type Reserved.
			// A confirmed entry is then handled as in timeis, but without merging the dialog's
			// properties.
			ddp1.addEventInstance(selected[0], selected[1], selected[2]);
			ddp1.setType("Reserved");
			ddp1.show();
			if(!ddp1.isCancelled())
				{
				Hdr one=ddp.fixSelection("RESERVE", ddp1.getComments(), ddp1.getColor(), ddp1.getStyle());
				if(ddp1.getRepeating())
					{
					// mark this as a regular item
					one.put("Event End Date", "0");
					// add to others
					for(int ii=0; ii<getComponentCount(); ii++)
						{
						BorderedMultiDay bmd=(BorderedMultiDay)getComponent(ii);
						bmd.getView().addBgItem(one);
						}
					}
				// or dialog input
				fireDiaryEvent("Diary.Insert", one);
				}
			}
		else if(act.equals("repeatingevent"))
			{
			// get data
			JComponent choiceMenu=((JComponent)ae.getSource());
			JComponent item=(JComponent)choiceMenu.getClientProperty("ItemPanel");
			
			DiaryDayPanel ddp=(DiaryDayPanel)SwingUtilities.getAncestorOfClass((diaryDayPanelClass==null) ? 
				(diaryDayPanelClass=classForName("ncase.swing.schedule.DiaryDayPanel")) : 
				diaryDayPanelClass, item);
			DiaryEventProperties ddp1=new DiaryEventProperties(NCaseUI.getParentFrame(ddp));
			// selected slot
			int[] selected=ddp.getSelectionDetails();
			// Repeating is switched on before the slot is added. If the user clears it, the entry
			// is inserted without being copied to the other windows.
			ddp1.setRepeating(true);
			ddp1.addEventInstance(selected[0], selected[1], selected[2]);
			ddp1.show();
			if(!ddp1.isCancelled())
				{
				Hdr one=ddp.fixSelection("REPEAT", ddp1.getComments(), ddp1.getColor(), ddp1.getStyle());
				if(ddp1.getRepeating())
					{
					// mark this as a regular item
					one.put("Event End Date", "0");
					// add to others
					for(int ii=0; ii<getComponentCount(); ii++)
						{
						BorderedMultiDay bmd=(BorderedMultiDay)getComponent(ii);
						bmd.getView().addBgItem(one);
						}
					}
				// or dialog input
				fireDiaryEvent("Diary.Insert", one);
				}
			}
		else if(act.equals("keyp"))
			{
			// get data
			JComponent choiceMenu=((JComponent)ae.getSource());
			JComponent item=(JComponent)choiceMenu.getClientProperty("ItemPanel");
			DiaryDayPanel ddp=(DiaryDayPanel)SwingUtilities.getAncestorOfClass((diaryDayPanelClass==null) ? 
				(diaryDayPanelClass=classForName("ncase.swing.schedule.DiaryDayPanel")) : 
				diaryDayPanelClass, item);
			DiaryEventProperties ddp1=new DiaryEventProperties(NCaseUI.getParentFrame(ddp));
			// bodge in event type
			int[] selected=ddp.getSelectionDetails();
			ddp1.addEventInstance(selected[0], selected[1], selected[2]);
			// Same flow as reserve, with a different preset type and the KEY_PERSON kind passed to
			// fixSelection.
			ddp1.setType("Key Person in");
			ddp1.show();
			if(!ddp1.isCancelled())
				{
				Hdr one=ddp.fixSelection("KEY_PERSON", ddp1.getComments(), ddp1.getColor(), ddp1.getStyle());
				if(ddp1.getRepeating())
					{
					// mark this as a regular item
					one.put("Event End Date", "0");
					// add to others
					for(int ii=0; ii<getComponentCount(); ii++)
						{
						BorderedMultiDay bmd=(BorderedMultiDay)getComponent(ii);
						bmd.getView().addBgItem(one);
						}
					}
				// or dialog input
				fireDiaryEvent("Diary.Insert", one);
				}
			}
		else if(act.equals("keyr"))
			{
			// get data
			JComponent choiceMenu=((JComponent)ae.getSource());
			JComponent item=(JComponent)choiceMenu.getClientProperty("ItemPanel");
			
			DiaryDayPanel ddp=(DiaryDayPanel)SwingUtilities.getAncestorOfClass((diaryDayPanelClass==null) ? 
				(diaryDayPanelClass=classForName("ncase.swing.schedule.DiaryDayPanel")) : 
				diaryDayPanelClass, item);
			DiaryEventProperties ddp1=new DiaryEventProperties(NCaseUI.getParentFrame(ddp));
			// bodge in event type
			int[] selected=ddp.getSelectionDetails();
			ddp1.addEventInstance(selected[0], selected[1], selected[2]);
			// Same flow again, with the preset type Equipment Available and the KEY_THING kind.
			ddp1.setType("Equipment Available");
			ddp1.show();
			if(!ddp1.isCancelled())
				{
				Hdr one=ddp.fixSelection("KEY_THING", ddp1.getComments(), ddp1.getColor(), ddp1.getStyle());
				if(ddp1.getRepeating())
					{
					// mark this as a regular item
					one.put("Event End Date", "0");
					// add to others
					for(int ii=0; ii<getComponentCount(); ii++)
						{
						BorderedMultiDay bmd=(BorderedMultiDay)getComponent(ii);
						bmd.getView().addBgItem(one);
						}
					}
				// or dialog input
				fireDiaryEvent("Diary.Insert", one);
				}
			}
		else if(act.equals("remark"))
			{
			// get data
			JComponent choiceMenu=((JComponent)ae.getSource());
			JComponent item=(JComponent)choiceMenu.getClientProperty("ItemPanel");
			
			DiaryDayPanel ddp=(DiaryDayPanel)SwingUtilities.getAncestorOfClass((diaryDayPanelClass==null) ? 
				(diaryDayPanelClass=classForName("ncase.swing.schedule.DiaryDayPanel")) : 
				diaryDayPanelClass, item);
			// Remarks need no dialog: a translated placeholder text is inserted straight away.
			Hdr data=ddp.fixSelection("REMARK", NCaseUI.getTranslation("Type Here") + "..", null, -1);
			fireDiaryEvent("Diary.Insert", data);
			}
		else if(act.startsWith("deltadays="))
			{
			// get new gap
			int gap=Integer.parseInt(act.substring(10));
			// who is it for
			JComponent choiceMenu=((JComponent)ae.getSource());
			// The text after deltadays= (10 characters) is the wanted gap, so deltadays=3 gives 3.
			// The chosen view is found as the MultiDayView ancestor of the menu's DiaryEntity
			// client property.
			JComponent entity=(JComponent)choiceMenu.getClientProperty("DiaryEntity");
			// The MultiDayView class is looked up once and cached, in the same way as the day
			// panel class.
			MultiDayView mdv=(MultiDayView)SwingUtilities.getAncestorOfClass((multiDayViewClass==null) ? 
				(multiDayViewClass=classForName("ncase.swing.schedule.MultiDayView")) : 
				multiDayViewClass, entity);
			// set all subsequent views to this gap.
			DateWindow[] dates=new DateWindow[getComponentCount()];
			// trick for subs
			String setToDate=DateUtil.today(), last=null;
			// found turns true at the chosen view. change is how far that view and every later one
			// must move, so the gaps between later windows are kept.
			boolean found=false;
			int newDays=1;
			int change=0;
			for(int ii=0; ii<getComponentCount(); ii++)
				{
				MultiDayView subMDV=((BorderedMultiDay)getComponent(ii)).getView();
				// get current date
				String oldDate=subMDV.getStartDate();
				newDays=subMDV.getNumDays();
				setToDate=oldDate;
				if(found)
					{
					setToDate=DateUtil.relativeDate(oldDate, change);
					}
				else if(subMDV==mdv)
					{
					found=true;
					// The first window has no gap before it, so choosing it changes nothing.
					if(last==null) return;
					// Example: if getDateRange gives 3, diffDays is 2, and asking for gap 5 makes
					// change 3. The chosen window and all later windows then start 3 days later.
					int diffDays=DateUtil.getDateRange(last + "-" + oldDate) - 1;
					change=gap-diffDays;
					// no change is required
					if(change==0) return;
					// relative shift from here to subs
					setToDate=DateUtil.relativeDate(oldDate, change);
					}
				dates[ii]=new DateWindow(setToDate, newDays);
				last=setToDate;
				}
			// Windows before the chosen one keep their dates. If the chosen view is not found,
			// every window is rebuilt with its current dates.
			setDateWindows(dates);
			fireWindowChangeEvent();
			}
			else
			{
			System.out.println("DiaryView action is " + ae);
			}
		}
	//-------------------------------------------------
	//
	//	update labels for the current locale
	//
	//-------------------------------------------------
	public void updateUILocale()
		{
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.updateUILocale();
			}
		}
	//-------------------------------------------------
	//
	// 	change display
	//
	//-------------------------------------------------
	public void setSymbolField(String field)
		{
		// The superclass keeps symbolField for panels created later, and existing views get it as
		// their task icon.
		super.setSymbolField(field);
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.setTaskIcon(field);
			}
		}
	//-------------------------------------------------
	//
	// 	change fonts
	//
	//-------------------------------------------------
	public void reloadFonts()
		{
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.updateDayFont();
			}
		}
	//---------------------------------------------------
	//
	// 	call after prefs changed
	//
	//---------------------------------------------------
	public void updateWorkingDay()
		{
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.updateWorkingDay();
			}
		}
	//---------------------------------------------------
	//
	// 	who owns this window
	//
	//---------------------------------------------------
	public MultiDayView getViewForWindow(int win)
		{
		// An out-of-range index gives null. The group move in mouseReleased checks for that before
		// using the view.
		if(win<0 || win>=getComponentCount()) return(null);
		BorderedMultiDay bmd=(BorderedMultiDay)getComponent(win);
		return(bmd.getView());
		}	
	//---------------------------------------------------
	//
	// 	tell MDVs about the ToolTip manager
	//
	//---------------------------------------------------
	public void setToolTipManager(DiaryToolTipManager ttm)
		{
		// The superclass keeps the manager as ttManager, which setDateWindows gives to each new
		// panel.
		super.setToolTipManager(ttm);
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.setDiaryToolTipManager(ttm);
			}
		}
	//---------------------------------------------------
	//
	// 	tell MDVs which locations to show
	//
	//---------------------------------------------------
	public void setEntities(EntityInfo[] entities)
		{
		// The filter is not stored here, so panels added later by setDateWindows do not receive
		// it.
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.setLocationFilter(entities);
			}
		}
	//---------------------------------------------------
	//
	// 	tidy up
	//
	//---------------------------------------------------
	public void dispose()
		{
		// Views are disposed before removeAll drops them. The drag manager and selection are then
		// released, and the superclass finishes.
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.dispose();
			}
		removeAll();
		dam=null;
		selectedItem=null;
		super.dispose();
		}
	//---------------------------------------------------
	//
	// 	Cursor changes
	//
	//---------------------------------------------------
	public void setCursor(Cursor crs)
		{
		// The cursor is set on each view as well, because the mouse handlers change cursors on the
		// views directly.
		super.setCursor(crs);
		// show in other views
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.setCursor(crs);
			}
		}
	//---------------------------------------------------
	//
	// 	Enables
	//
	//---------------------------------------------------
	public void setEnabled(boolean what)
		{
		// Disabling also stops the mouse handlers' mouseEntered, mouseExited, mousePressed and
		// mouseReleased, which check DiaryView.this.isEnabled at each event.
		super.setEnabled(what);
		// show in other views
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.setEnabled(what);
			}
		}
	//---------------------------------------------------
	//
	// 	who does what
	//
	//---------------------------------------------------
	public String listDiaryModalities()
		{
		String ret="";
		// Only the first window is asked; with no windows the result is an empty string.
		if(getComponentCount()<1) return(ret);
		MultiDayView mdv=((BorderedMultiDay)getComponent(0)).getView();
		ret=mdv.listDiaryModalities();
		return(ret);
		}
	//---------------------------------------------------
	//
	// 	inhibit grouping
	//
	//---------------------------------------------------
	public void setGroupingDisabled(boolean itIs)
		{
		// Stored for the mouse handler and passed on to every view.
		groupingDisabled=itIs;
		for(int ii=0; ii<getComponentCount(); ii++)
			{
			MultiDayView mdv=((BorderedMultiDay)getComponent(ii)).getView();
			mdv.setGroupingDisabled(itIs);
			}
		}
	//---------------------------------------------------
	//
	// 	view with an optional border
	//
	//---------------------------------------------------
	private static class BorderedMultiDay extends JPanel
		{
		/*
			place a MultiDayView into a panel with a coloured border
		*/
		private boolean showBorder;
		private final DiaryView	diaryView;
		//---------------------------------------------------
		//
		//	construct
		//
		//---------------------------------------------------
		public BorderedMultiDay(DiaryView dv, boolean show, int days, ActionListener al, boolean first, boolean last)
			{
			// The wrapper has no layout manager and only one child. doLayout places that
			// MultiDayView, and getView depends on it being component 0.
			diaryView=dv;
			showBorder=show;
			setBackground(new Color(137,167,201));
			setLayout(null);
			add(new MultiDayView(days, al, first, last));
			}
		//---------------------------------------------------
		//
		//	show or hide the border
		//
		//---------------------------------------------------
		public void setBorderVisible(boolean what)
			{ showBorder=what; repaint(); }
		//---------------------------------------------------
		//
		//	draw the rounded border
		//
		//---------------------------------------------------
		public void paint(Graphics g0)
			{
			// With a border, the panel colour fills the edge and a white rounded rectangle inset
			// by 2 px is drawn before the children. Without a border, normal Swing painting runs.
			if(showBorder)
				{
				Dimension all=getSize();
				g0.setColor(getBackground());
				g0.fillRect(0,0, all.width, all.height);
				g0.setColor(Color.white);
				g0.fillRoundRect(2,2, all.width-4, all.height-4, 10,10);
				paintChildren(g0);
				}
			else super.paint(g0);
			}
		//---------------------------------------------------
		//
		//	manage view
		//
		//---------------------------------------------------
		public void doLayout()
			{
			// With a border, the view is inset by 4 px, which is 2 px inside the rounded
			// rectangle, so the coloured edge stays visible: a 300x200 panel gives a 292x192 view.
			Dimension all=getSize();
			Component c=getComponent(0);
			if(showBorder) c.setBounds(4,4, all.width-8, all.height-8);
			else c.setBounds(0,0, all.width, all.height);
			}
		//---------------------------------------------------
		//
		//	the wrapped view
		//
		//---------------------------------------------------
		public MultiDayView getView()
			{ return((MultiDayView)getComponent(0)); }
		}//Pane
	//---------------------------------------------------
	//
	//	mouse gets messed about
	//
	//---------------------------------------------------
	private class DiaryMouseHandler extends MouseHandler implements ActionListener
		{
		/**
		 * The view this handler serves. Its current day panel classifies every event source as a
		 * schedule item, pinned item or resize handle.
		 */
		private MultiDayView	parent;
		/**
		 * Overlay from the DragAreaManager. It is non-null only between a press that starts a drag
		 * and the release that ends it.
		 */
		private DragArea		dragArea=null;
		/**
		 * Press point in the drag area's parent coordinates. mouseDragged measures every offset
		 * from this point.
		 */
		private Point			dragStart=null;
		//-------------------------------------
		//
		//	construct
		//
		//-------------------------------------
		public DiaryMouseHandler(MultiDayView p)
			{ parent=p; }
		//-------------------------------------
		//
		//	change cursor if on a resize border
		//
		//-------------------------------------
		public void mouseEntered(MouseEvent me)
			{
			// Hovering over a start or end handle of a schedule item or pinned item shows a north
			// or south resize cursor on the view.
			if(!DiaryView.this.isEnabled()) return;
			Object obj=me.getSource();
			DiaryDayPanel ddp=parent.getCurrentDay();
			if(ddp.isScheduleLimitsAction(obj))
				{
				if(ddp.isScheduleLimitStartAction(obj))
				 	 parent.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
				else 
					parent.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
				}
			else if(ddp.isBgItemLimitsAction(obj))
				{
				if(ddp.isBgItemLimitStartAction(obj))
				 	 parent.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
				else 
					parent.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
				}
			}
		public void mouseExited(MouseEvent me)
			{
			if(!DiaryView.this.isEnabled()) return;
			Object obj=me.getSource();
			DiaryDayPanel ddp=parent.getCurrentDay();
			// During a drag the resize cursor stays, even if the pointer leaves the handle.
			if(dragArea !=null) return;
			if(ddp.isScheduleLimitsAction(obj) ||
					ddp.isBgItemLimitsAction(obj))
					 	parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		//-------------------------------------
		//
		//	start a DnD if visible & movable
		//
		//-------------------------------------
		public void mousePressed(MouseEvent me)
			{
			// Presses are ignored while the diary is disabled. A left press needs a drag manager.
			// Holding Ctrl then turns grouping off for this drag, and mouseReleased turns it back
			// on.
			if(!DiaryView.this.isEnabled()) return;
			Object obj=me.getSource();
			DiaryDayPanel ddp=parent.getCurrentDay();
			// show pop-ups
			if(SwingUtilities.isRightMouseButton(me))
				{
				// Right clicks only show menus and never start a drag.
				if(ddp.isScheduleLimitsAction(obj) || ddp.isSchedulePanelAction(obj))
					{
					// show pop-ups for these
					ScheduleItem orig=ddp.getSchedulePanelAttributes(obj);
					// Changeable or unlockable items get the full order menu. Otherwise a status
					// starting with CA gets the uncancel menu, COMPLETED, CM and REPORTED get the
					// reschedule menu, and any other status shows nothing. The modality is read
					// from [0x0008][0x0061], falling back to [0x0008][0x0060].
					String status=orig.getString("[0x0032][0x000a]","");
					if(ddp.isSchedulePanelChangable(obj) || ddp.isSchedulePanelUnlockable(obj))
						showOrderMenu((JComponent)obj, me.getX(), me.getY(), 
							status, orig.getString("[0x0008][0x0061]",
								orig.getString("[0x0008][0x0060]","")));
					else if(status.startsWith("CA"))
						showCancelledOrderMenu((JComponent)obj, me.getX(), me.getY());
					else if("COMPLETED".equals(status) || "CM".equals(status) || "REPORTED".equals(status))
						showCompletedOrderMenu((JComponent)obj, me.getX(), me.getY(), 
							orig.getString("[0x0008][0x0061]",
							orig.getString("[0x0008][0x0060]","")));
					}
				else if(ddp.isBgItemAction(obj) &&  ddp.getDeletable(obj))
					{
					showItemMenu((JComponent)obj, me.getX(), me.getY(), ddp.getEditable(obj));
					}
				return;
				}
			// DAM needed for DnD
			if(DiaryView.this.dam == null) return;
			// group?
			DiaryView.this.setGroupingDisabled(me.isControlDown());
			// resize schedule or pinned items
			if(ddp.isScheduleLimitsAction(obj))
				{
				/**********************************
				*
				*	duration change
				*
				***********************************/
				Component par=((Component)obj).getParent();
				// For a duration handle, the dragged rectangle is the handle's parent, the item
				// panel. The drag area therefore starts with that panel's size and colour.
				Rectangle src=par.getBounds();
				dragArea=DiaryView.this.dam.activateArea(new Dimension(src.width, src.height), par.getBackground());
				// to same parent
				Point np=SwingUtilities.convertPoint(par.getParent(), new Point(src.x, src.y), dragArea.getParent());
				// Bounds are mapped into the drag area's parent so the overlay sits exactly over
				// the item. dragStart is recorded in the same coordinates so mouseDragged can
				// subtract one from the other.
				src.x=np.x; src.y=np.y;
				dragArea.setBounds(src);
				if(ddp.isScheduleLimitStartAction(obj))
					dragArea.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
				else dragArea.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
				// record starting position
				dragStart=SwingUtilities.convertPoint((Component)obj, new Point(me.getX(), me.getY()), dragArea.getParent());
				}
			else if(ddp.isSchedulePanelAction(obj) && ddp.isSchedulePanelChangable(obj))
				{
				/**********************************
				*
				*	location change
				*
				***********************************/
				Component comp=(Component)obj;
				Rectangle src=comp.getBounds();
				dragArea= DiaryView.this.dam.activateArea(new Dimension(src.width, src.height), comp.getBackground());
				// to same parent
				Point np=SwingUtilities.convertPoint(comp.getParent(), new Point(src.x, src.y), dragArea.getParent());
				src.x=np.x; src.y=np.y;
				dragArea.setBounds(src);
				// Style 1 marks a grouped drag. It needs grouping on, the group mode
				// [0x0020][0x0010], and an item that belongs to a group in this view.
				ScheduleItem orig=ddp.getSchedulePanelAttributes(obj);
				// grouped items get a different drag style
				if(DiaryView.this.groupingDisabled == false &&
					"[0x0020][0x0010]".equals(DiaryView.this.groupMode) && 
					parent.isInScheduleGroup(orig))
					dragArea.setStyle(1);
				// other set-ups
				dragStart=SwingUtilities.convertPoint((Component)obj, new Point(me.getX(), me.getY()), dragArea.getParent());
				}
			// resize pinned items
			else if(ddp.isBgItemLimitsAction(obj))
				{
				/**********************************
				*
				*	duration change
				*
				***********************************/
				// on container
				Component comp= ((Component)obj).getParent();
				Rectangle src=comp.getBounds();
				dragArea= DiaryView.this.dam.activateArea(new Dimension(src.width, src.height), comp.getBackground());
				Point np=SwingUtilities.convertPoint(comp.getParent(), new Point(src.x, src.y), dragArea.getParent());
				src.x=np.x; src.y=np.y;
				dragArea.setBounds(src);
				// convert
				dragStart=SwingUtilities.convertPoint((Component)obj, new Point(me.getX(), me.getY()), dragArea.getParent());
				}
			else if(ddp.isBgItemAction(obj) && ddp.getMovable(obj))
				{
				/**********************************
				*
				*	location change
				*
				***********************************/
				Component comp=(Component)obj;
				// A pinned item can be dragged only when getMovable allows it. The overlay copies
				// the item's bounds in the same way as above.
				Rectangle src=comp.getBounds();
				dragArea= DiaryView.this.dam.activateArea(new Dimension(src.width, src.height), comp.getBackground());
				// set position
				Point np=SwingUtilities.convertPoint(comp.getParent(), new Point(src.x, src.y), dragArea.getParent());
				src.x=np.x; src.y=np.y;
				dragArea.setBounds(src);
				// convert
				dragStart=SwingUtilities.convertPoint(comp, new Point(me.getX(), me.getY()), dragArea.getParent());
				}
			}
		//----------------------------------------------
		//
		//	finished DnD
		//
		//----------------------------------------------
		public void mouseReleased(MouseEvent me)
			{
			if(!DiaryView.this.isEnabled()) return;
			Object obj=me.getSource();
			DiaryDayPanel ddp=parent.getCurrentDay();
			// right clicks dont need to change items
			if(SwingUtilities.isRightMouseButton(me)) return;
			//---------------------------
			//
			//	DnD event started?
			//
			//---------------------------
			if(dragArea ==null || dragStart==null) return;
			// The drag area's parent is kept so it can be repainted after the area is deactivated.
			Component backChan=dragArea.getParent();
			//---------------------------
			//
			//	scale or location?
			//
			//---------------------------
			if(ddp.isSchedulePanelAction(obj))
				{
				/**********************************
				*
				*	location change
				*
				***********************************/
				boolean notReschedule=false;
				// The drop point in day-panel coordinates decides whether the checks below run.
				// Drops outside this day skip them and go straight to the drop manager.
				Point p=SwingUtilities.convertPoint((Component)me.getSource(), new Point(me.getX(), me.getY()), ddp);
				Dimension ss=ddp.getSize();
				ScheduleItem region=ddp.getSchedulePanelAttributes(obj);
				// dropped inside this day?
				if(p.x>=0 && p.x<ss.width && p.y>=0 && p.y<ss.height)
					{
					// The entity under the drop and its AE titles are compared with the order's
					// [0x0040][0x0001] value, which becomes * when missing or empty.
					EntityInfo entity=ddp.getEntityAt(p.x, p.y);
					String eAET=null;
					if(entity!=null) eAET=entity.aets;
					// check entity matches modalities here
					String wantModality=region.getString("[0x0008][0x0061]","");
					String wantDevice=region.getString("[0x0040][0x0001]","*");
					if(wantDevice.length()<1) wantDevice="*";
					if(entity!=null && !entity.matchesModalities(wantModality))
						{
						// A modality mismatch shows a message and cancels the reschedule. The
						// shared clean-up at the end still runs.
						JOptionPane.showMessageDialog(ddp, "The Order Modality (" + wantModality + ")\n" + "Does not match the diary Modality " + entity.modalities);
						notReschedule=true;
						}
					else if(wantDevice.equals(eAET))
						{
						// On the same device, a start within 5 minutes counts as no move. An item
						// at 602 dropped at 605 minutes past midnight differs by 3 and is left
						// where it is.
						Point pp=SwingUtilities.convertPoint(dragArea.getParent(), dragArea.getLocation(), ddp);
						int t1= ddp.getMinsPastMidnightAt(pp.y);
						int t2= region.getStartMinsAfterMidnight();
						// do not reschedule if same position
						if(Math.abs(t1-t2)<5) notReschedule=true;
						}
					}
				if(!notReschedule)
					{
					// The drop point goes to the manager in drag-area-parent coordinates. Only the
					// copy is offered, so the original region stays intact until the manager
					// accepts.
					Point pp=SwingUtilities.convertPoint((Component)me.getSource(), new Point(me.getX(), me.getY()), dragArea.getParent());
					// take a copy as we may have 2 views into the same data
					ScheduleItem copied=region.getCopy();
					// allows for event change & firing
					if( DiaryView.this.dam.acceptDrop(this, copied, pp, dragArea) && DiaryView.this.data != null)
						{
						// removes from all comps
						DiaryView.this.data.removeProcedureGroup(region);
						// scheduled items are moved, pending ones are de-scheduled
						if(!"PENDING".equals(copied.getString("[0x0032][0x000a]")))
							{
							// add to the windows showing the new date
							String newItemDate=copied.getString("[0x0008][0x0020]");
							// Non-pending items are re-added to each model window whose range
							// contains the copy's new [0x0008][0x0020] date. A move to a date that
							// no window shows leaves the copy out of every window.
							DateWindow[] dateWindows=DiaryView.this.data.getDateWindows();
							for(int jj=0; jj<dateWindows.length; jj++)
								{
								if(dateWindows[jj].contains(newItemDate))
									DiaryView.this.data.add(copied, jj);
								}
							// may have multiple visible scheduled only
							if(!DiaryView.this.groupingDisabled && "[0x0020][0x0010]".equals(DiaryView.this.groupMode))
								{
								// move the group by the same shift
								ScheduleItem[] others=DiaryView.this.data.getRestOfGroup(region);
								// The rest of the group moves by the same offset. If the dragged
								// item went from 600 to 660, a member at 630 goes to 690.
								if(others!=null && others.length>0)
									{
									for(int ii=0; ii<others.length; ii++)
										{
										// skip me
										if(others[ii]==copied) continue;
										// make a copy with new time & date
										ScheduleItem newCopy=others[ii].getCopy();
										// de-schedule as this may fail too
										DiaryView.this.data.removeProcedureGroup(others[ii]);
										// shift relative to my item
										newCopy.setStartTime(others[ii].getStartTime()+(copied.getStartTime()-region.getStartTime()));
										// may have to find a view
										String newDate=newCopy.getNormalizedStartDate();
										// Each member is placed through every window showing its
										// new date, at the horizontal centre of the entity for its
										// device and at the y of its start time.
										boolean movedOk=false;
										for(int jj=0; jj<dateWindows.length; jj++)
											{
											if(!dateWindows[jj].contains(newDate)) continue;
											// does someone own this entity here ?
											MultiDayView mdv=DiaryView.this.getViewForWindow(jj);
											if(mdv==null) { System.out.println("DiaryView move group: No MDV"); continue; }
											// get pos in dest window
											DiaryDayForEntity entity=mdv.getEntity(newDate, newCopy.getString("[0x0040][0x0001]","*"));
											if(entity==null) continue;
											Rectangle daysRect=entity.getBounds();
											// Members go in with updateAll set to true, unlike the
											// default drop path, and a failed add is only logged.
											p=SwingUtilities.convertPoint(entity, new Point(daysRect.width/2, entity.getYFor(newCopy.getStartMinsAfterMidnight())), mdv);
											// we will not fire so we can nested group drop on a MDV
											boolean addedOk = mdv.addProcedureGroup(newCopy, p, true);
											if(addedOk==false)
												System.out.println("DiaryView move copy to " + p + " FAILED as " + newCopy);
											else movedOk=true;
											}
										// An old member is removed from the views only once it has
										// landed in at least one window.
										if(movedOk) DiaryView.this.removeProcedureGroup(others[ii]);
										}
									}
								// remove me
								DiaryView.this.removeProcedureGroup(region);
								// finish dragging
								DiaryView.this.dam.deactivateArea(dragArea);
								// clear
								dragArea=null; dragStart=null;
								backChan.repaint(); // in case DnD failed
								// fire group move
								DiaryView.this.fireGroupMoveEvent(copied, (copied.getStartTime()-region.getStartTime()), true);
								// This branch ends here, after clearing the drag area and drag
								// state itself and firing a group move event that carries the time
								// offset.
								return;
								}
							else DiaryView.this.removeProcedureGroup(region);
							// Without group moves, only the dragged item is replaced in the views
							// and a single status change fires.
							DiaryView.this.fireStatusChangeEvent(copied);
							}
						else
							{
							// are we in group mode
							if("[0x0020][0x0010]".equals(DiaryView.this.groupMode))
								{
								// drop the rest of the group at the same place
								ScheduleItem[] others=DiaryView.this.data.getRestOfGroup(region);
								// Pending items dropped in group mode take the rest of their group
								// through the drop manager at the same point. Each accepted member
								// is removed from the model and the views, and then one
								// deschedule-group event fires.
								if(others!=null && others.length>0)
									{
									for(int ii=0; ii<others.length; ii++)
										{
										// make a copy with new time inside
										ScheduleItem newCopy=others[ii].getCopy();
										if(DiaryView.this.dam.acceptDrop(this, newCopy, pp, dragArea))
											{
											// de-schedule others as they are relative to the first
											DiaryView.this.data.removeProcedureGroup(others[ii]);
											DiaryView.this.removeProcedureGroup(others[ii]);
											}
										else System.out.println("DiaryView - deschedule group failed?"); 
										}
									}
								DiaryView.this.fireDescheduleGroupEvent(region);
								}
							else
								{
								// remove me
								DiaryView.this.removeProcedureGroup(region);
								DiaryView.this.fireStatusChangeEvent(copied);
								}
							}
						}
					}
				}
			else if(ddp.isScheduleLimitsAction(obj))
				{
				/**********************************
				*
				*	duration change
				*
				***********************************/
				// reset cursor
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				// resize the real item too
				ScheduleItem region=ddp.getSchedulePanelAttributes(obj);
				// For a resize, the start minutes come from the drag area's top. The third value
				// given to updateEvent works out to the area's height divided by pixels per
				// minute, so 90 px at 1.5 px per minute gives 60.
				if(region!=null)
					{
					Point p=SwingUtilities.convertPoint(backChan, dragArea.getLocation(), ddp);
					Dimension ss=dragArea.getSize();
					int minsDrop= ddp.getMinsPastMidnightAt(p.y);
					// change size
					ddp.updateEvent(region, minsDrop, minsDrop+(int) (ss.height/ddp.getPixelsPerMinute())-minsDrop, false);
					ddp.setSchedulePanelBounds(p.x,p.y, ss.width, ss.height);
					DiaryView.this.repaint();
					DiaryView.this.fireStatusChangeEvent(region);
					}
				}
			else if(ddp.isBgItemLimitsAction(obj))
				{
				/**********************************
				*
				*	duration change
				*
				***********************************/
				// reset cursor
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				// For a pinned-item resize, the handle's parent container takes the drag area's
				// bounds. The change is sent to every window, this one included, only if the diary
				// event is accepted.
				Point p=SwingUtilities.convertPoint(backChan, dragArea.getLocation(), ddp);
				Dimension ss=dragArea.getSize();
				Component item=(Component)obj;
				Container panel=item.getParent();
				ddp.setBgItemBounds(panel, p.x, p.y, ss.width, ss.height);
				// get props
				Hdr data=ddp.getBgItemProps(panel);
				// emit
				if(DiaryView.this.fireDiaryEvent("Diary.Update", data))
					// all other wins with same props
					for(int ii=0; ii<DiaryView.this.getComponentCount(); ii++)
						{
						MultiDayView mdv=((BorderedMultiDay)DiaryView.this.getComponent(ii)).getView();
						mdv.updateBgItem(data);
						}
				}
			else if(ddp.isBgItemAction(obj))
				{
				/**********************************
				*
				* 	pinned item change
				*
				***********************************/
				Point p=SwingUtilities.convertPoint(backChan, dragArea.getLocation(), ddp);
				// For a pinned move, the item takes the overlay's bounds. x stays as it was,
				// because mouseDragged moves pinned items only vertically.
				Dimension ss=dragArea.getSize();
				Component comp=(Component)obj;
				ddp.setBgItemBounds(comp, p.x, p.y, ss.width, ss.height);
				// get props
				Hdr data=ddp.getBgItemProps(comp);
				// emit
				if(DiaryView.this.fireDiaryEvent("Diary.Update", data))
					// all other wins with same props
					for(int ii=0; ii<DiaryView.this.getComponentCount(); ii++)
						{
						MultiDayView mdv=((BorderedMultiDay)DiaryView.this.getComponent(ii)).getView();
						mdv.updateBgItem(data);
						}
				}
			// finish dragging and reset group flag
			DiaryView.this.dam.deactivateArea(dragArea);
			// The shared clean-up releases the overlay, turns grouping back on after a Ctrl drag,
			// and clears the drag state so the next press starts fresh.
			DiaryView.this.setGroupingDisabled(false);
			dragArea=null; dragStart=null;
			backChan.repaint(); // in case DnD failed
			}
		/**
		 * Clicks need no handling, because presses and releases already cover menus and drags.
		 */
		public void mouseClicked(MouseEvent me)
			{
			}
		//-----------------------------------------------
		//
		//	follow the mouse
		//
		//-----------------------------------------------
		public void mouseMoved(MouseEvent me)
			{
			}
		/**
		 * Reshapes the overlay from the item's current bounds plus the total offset since
		 * dragStart. Each event recomputes the shape from scratch instead of adding to the last
		 * one.
		 */
		public void mouseDragged(MouseEvent me)
			{
			// DnD event started?
			if(dragArea ==null || dragStart==null) return;
			Object obj=me.getSource();
			Point p=SwingUtilities.convertPoint((Component)obj, new Point(me.getX(), me.getY()), dragArea.getParent());
			DiaryDayPanel ddp=parent.getCurrentDay();
			// schedule start or end change?
			if(ddp.isScheduleLimitsAction(obj))
				{
				/**********************************
				*
				*	dimension change
				*
				***********************************/
				// actual bounds
				Rectangle r=ddp.getSchedulePanelBounds();
				Point nPos=SwingUtilities.convertPoint(ddp, new Point(r.x, r.y), dragArea.getParent());
				r.x=nPos.x; r.y=nPos.y;
				// The top handle keeps the bottom edge fixed: with dragStart.y=100 and p.y=80, y
				// moves up by 20 and the height grows by 20.
				if(ddp.isScheduleLimitStartAction(obj)) 
					{
					// start of block
					r.y-=(dragStart.y-p.y);
					r.height+=(dragStart.y-p.y);
					dragArea.setBounds(r);
					dragArea.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
					}
				else 
					{
					// end of block
					r.height+=(p.y-dragStart.y);
					// The bottom handle changes only the height, by the pointer's vertical offset.
					dragArea.setBounds(r);
					dragArea.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
					}
				}
			else if(ddp.isBgItemLimitsAction(obj))
				{
				/**********************************
				*
				*	dimension change
				*
				***********************************/
				// on underlying pinned panel
				Component comp= ((Component)obj).getParent();
				Rectangle r=comp.getBounds();
				Point nPos=SwingUtilities.convertPoint(comp.getParent(), new Point(r.x, r.y), dragArea.getParent());
				r.x=nPos.x; r.y=nPos.y;
				if(ddp.isBgItemLimitStartAction(obj)) 
					{
					// start of block
					r.y-=(dragStart.y-p.y);
					r.height+=(dragStart.y-p.y);
					dragArea.setBounds(r);
					dragArea.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
					}
				else 
					{
					// end of block
					r.height+=(p.y-dragStart.y);
					dragArea.setBounds(r);
					dragArea.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
					}
				}
			else if(ddp.isBgItemAction(obj))
				{
				/**********************************
				*
				*	pinned location change
				*
				***********************************/
				// actual bounds
				Component comp=(Component)obj;
				// Pinned items follow the mouse only vertically.
				Rectangle r=comp.getBounds();
				Point nPos=SwingUtilities.convertPoint(comp.getParent(), new Point(r.x, r.y), dragArea.getParent());
				r.x=nPos.x; r.y=nPos.y;
				r.y+=(p.y-dragStart.y);
				dragArea.setBounds(r);
				}
			else if(ddp.isSchedulePanelAction(obj))
				{
				/**********************************
				*
				*	schedule location change
				*
				***********************************/
				Component comp=(Component)obj;
				// Schedule items follow the mouse in both directions, so a drop can land in a
				// different column.
				Rectangle r=comp.getBounds();
				Point nPos=SwingUtilities.convertPoint(comp.getParent(), new Point(r.x, r.y), dragArea.getParent());
				r.x=nPos.x; r.y=nPos.y;
				r.y+=(p.y-dragStart.y);
				r.x+=(p.x-dragStart.x);
				dragArea.setBounds(r);
				}
			// scroll if near top/bottom
			Point global=new Point(me.getX(), me.getY());
			// scrollToView gets the overlay's top in day-panel coordinates, its height and the
			// pointer's screen position.
			SwingUtilities.convertPointToScreen(global, (Component)obj);
			// special point
			p=SwingUtilities.convertPoint(dragArea.getParent(), dragArea.getLocation(), ddp);
			ddp.scrollToView(p, dragArea.getSize().height, global);
			}
		//---------------------------------------------
		//
		//	do menu choice
		//
		//---------------------------------------------
		public void actionPerformed(ActionEvent ae)
			{
			// active day panel
			DiaryDayPanel ddp=parent.getCurrentDay();
			// may be null
			if(ddp==null)
				{
				System.out.println("DiaryView action on null day ?");
				return;
				}
			String command=ae.getActionCommand();
			Object obj=ae.getSource();
			// Menu items carry the clicked panel in their DiaryObject client property, and that
			// panel replaces the menu item for the lookups below. Other sources are used as they
			// are.
			if(obj instanceof JMenuItem) obj=((JMenuItem)obj).getClientProperty("DiaryObject");
			String toStatus=null;
			String reason=null;
			// work, not views/windows
			if(command.startsWith("addorder") || command.startsWith("editorder"))
				{
				// get anchor
				ScheduleItem anchor=ddp.getSchedulePanelAttributes(obj);
				// Add and edit are not carried out here; they are handed out as events with the
				// anchor item.
				if(anchor==null)
					{
					System.out.println("DiaryView add/edit order on null item ?");
					return;
					}
				// add/edit has to be outside scheduler
				if(command.startsWith("addorder"))
					DiaryView.this.fireAddEvent(anchor);
				else DiaryView.this.fireEditEvent(anchor);
				}
			else if("delItem".equals(command))
				{
				// get the thing
				JComponent comp=(JComponent)ae.getSource();
				// Pinned-item commands read DiaryBgItem from the event source, not DiaryObject.
				Object bgItem=comp.getClientProperty("DiaryBgItem");
				if(bgItem!=null)
					{
					// deleteBgItem removes the item from this day and returns its properties. Only
					// a delete that the diary event accepts is passed on to every window.
					Hdr data=ddp.deleteBgItem(bgItem);
					if(data!=null)
						{
						boolean worked = DiaryView.this.fireDiaryEvent("Diary.Delete", data);
						// inform other windows of this diary
						if(worked)
							for(int ii=0; ii<DiaryView.this.getComponentCount(); ii++)
								{
								// all other wins
								MultiDayView mdv=((BorderedMultiDay)DiaryView.this.getComponent(ii)).getView();
								mdv.deleteBgItem(data);
								}
						}
					}
				}
			else if("editItem".equals(command))
				{
				// same items all over
				JComponent comp=(JComponent)ae.getSource();
				Object bgItem=comp.getClientProperty("DiaryBgItem");
				if(bgItem!=null)
					{
					// Pinned items are edited in the event dialog and day labels in the day
					// dialog. Both write the result back, fire Diary.Update, and update every
					// window when the event succeeds.
					if(ddp.isBgItem(bgItem))
						{
						// edit a pinned item
						DiaryEventProperties ddp1=new DiaryEventProperties(NCaseUI.getParentFrame(ddp));
						// current values
						Hdr startValues=ddp.getBgItemProps(bgItem);
						ddp1.setProps(startValues);
						ddp1.show();
						if(!ddp1.isCancelled())
							{
							ddp.setBgItemProps(bgItem, ddp1.getProps());
							Hdr data=ddp.getBgItemProps(bgItem);
							// emit
							boolean ok= DiaryView.this.fireDiaryEvent("Diary.Update", data);
							if(ok)
								for(int ii=0; ii<DiaryView.this.getComponentCount(); ii++)
									{
									// all other wins
									MultiDayView mdv=((BorderedMultiDay)DiaryView.this.getComponent(ii)).getView();
									mdv.updateBgItem(data);
									}
							}
						}
					else if(ddp.isDayLabel(bgItem))
						{
						// edit a day label
						DiaryDayProperties ddp1=new DiaryDayProperties(NCaseUI.getParentFrame(ddp));
						// current values
						Hdr startValues=ddp.getBgItemProps(bgItem);
						ddp1.setProps(startValues);
						ddp1.show();
						if(!ddp1.isCancelled())
							{
							ddp.setBgItemProps(bgItem, ddp1.getProps());
							Hdr data=ddp.getBgItemProps(bgItem);
							// emit
							boolean ok= DiaryView.this.fireDiaryEvent("Diary.Update", data);
							if(ok)
								for(int ii=0; ii<DiaryView.this.getComponentCount(); ii++)
									{
									// all other wins
									MultiDayView mdv=((BorderedMultiDay)DiaryView.this.getComponent(ii)).getView();
									mdv.updateBgItem(data);
									}
							}
						}
					}
				}
			else if("letter".equals(command))
				{
				// get anchor
				ScheduleItem anchor=ddp.getSchedulePanelAttributes(obj);
				if(anchor!=null) DiaryView.this.fireDiaryEvent("LETTER", anchor);
				}
			// lock ?
			else if("uncancel".equals(command) || "lock".equals(command) || "notattended".equals(command))
				toStatus="SCHEDULED";
			// attended ?
			else if("attended".equals(command) || "stopped".equals(command)) 
				toStatus="SCHEDULED&ATTENDED";
			// started
			else if("started".equals(command) || "notcompleted".equals(command))
				{
				// For an order whose modality value is INJECTION, started and notcompleted map to
				// SCHEDULED instead.
				toStatus="SCHEDULED&STARTED";
				// injection is only scheduled
				ScheduleItem anchor=ddp.getSchedulePanelAttributes(obj);
				if(anchor!=null)
					{
					String type=anchor.getString("[0x0008][0x0061]",
						anchor.getString("[0x0008][0x0060]",""));
					if("INJECTION".equalsIgnoreCase(type))
						toStatus="SCHEDULED";
					}
				}
			else if("finished".equals(command))
				toStatus="FINISHED";
			// completed
			else if("completed".equals(command))
				toStatus="COMPLETED";
			// respond to cancellation code
			else if(command.startsWith("cancelorder["))
				{
				toStatus="CANCELLED";
				// Removing the 11 characters of cancelorder keeps the bracket, so cancelorder[X]
				// gives [X] as the reason.
				reason=command.substring(11);
				}
			// make editable for rescheduling
			else if(command.startsWith("unlocked="))
				{
				// Reschedule reasons all map to the editable status, and the reason text itself is
				// not stored.
				toStatus="SCHEDULED&EDITABLE";
				}
			else System.out.println("DiaryView Menu event=" + command);
			// do we have an item and what to change it
			if(toStatus!=null)
				{
				// get anchor
				ScheduleItem anchor=ddp.getSchedulePanelAttributes(obj);
				// change locally also
				boolean changed = changeScheduledItemStatus(anchor, toStatus, reason);
				// The day panel is refreshed only when the status change is accepted.
				if(changed)
					{
					ddp.updateScheduleItem(anchor);
					ddp.repaint();
					}
				}
			}
		/**
		 * Applies toStatus to a copy, sets the user and any reason, and overwrites
		 * [0x0008][0x0060] with the [0x0008][0x0061] value, or empty when that is missing. The
		 * copy is fired as a status change and copied back into orig only if it is accepted.
		 * Returns false for a null item or a refused change.
		 */
		private boolean changeScheduledItemStatus(ScheduleItem orig, String toStatus, String reason)
			{
			if(orig == null) 
				{ System.out.println("DiaryView change status[" + toStatus + "] for NULL"); return(false); }
				
			// show wait cursor - even if no status change
			parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// clone in case we fail
			ScheduleItem revised=orig.getCopy();
			//-----------------------------
			//
			//	change status
			//
			//-----------------------------
			revised.put("[0x0032][0x000a]", toStatus);
			// originator too
			String user=NCaseUI.getUser();
			// The originator falls back to UNKNOWN when no user is known.
			if(user==null || user.length()<1) user="UNKNOWN";
			revised.put("[0x0008][0x1070]", user);
			// include reason if cancelled
			if(reason!=null) revised.put("[0x0038][0x0008]", reason);
			// 2 type values of this
			revised.put("[0x0008][0x0060]", revised.getString("[0x0008][0x0061]",""));
			boolean success=false;
			if(DiaryView.this.fireStatusChangeEvent(revised))
				{
				// take new status locally too
				orig.copy(revised);
				// may move windows/day
				orig.setChangable("SCHEDULED&EDITABLE".equals(toStatus));
				// Only the editable status makes the item changeable; any other accepted status
				// locks it.
				success=true;
				}
			// reset cursor
			parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return(success);
			}
		// popups options here
		private void showOrderMenu(JComponent about, int x, int y, String status, String modality)
			{ makeOrderMenu(about, status, modality).show(about, x, y); }
		private void showItemMenu(JComponent about, int x, int y, boolean editable)
			{ makeItemMenu(about, editable).show(about, x, y); }
		/**
		 * Cancelled orders offer UnCancel, which maps to SCHEDULED, and a History item that is
		 * always disabled.
		 */
		private void showCancelledOrderMenu(JComponent about, int x, int y)
			{
			JPopupMenu menu=new JPopupMenu();
			menu.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
			Dimension iconSize=new Dimension(32, 32);
			Thumbnail thumb=null;
			thumb=new Thumbnail(NCaseUI.getIcon("uncancel.gif"));
	  		thumb.setPreferredSize(iconSize);
	      JMenuItem mi=new JMenuItem(NCaseUI.getTranslation("UnCancel"), thumb);
	   	mi.setActionCommand("uncancel");
	    	mi.addActionListener(this);
	    	mi.putClientProperty("DiaryObject", about);
	    	mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
			menu.add(mi);
			// history (disabled)
			thumb=new Thumbnail(NCaseUI.getIcon("history.gif"));
	  		thumb.setPreferredSize(iconSize);
	      mi=new JMenuItem(NCaseUI.getTranslation("History.."), thumb);
	   	mi.setActionCommand("showhistory");
	    	mi.putClientProperty("DiaryObject", about);
	    	mi.addActionListener(this);
			thumb=new Thumbnail(NCaseUI.getIcon("history.gif"));
	  		thumb.setPreferredSize(iconSize);
	  		thumb.setEnabled(false);
	  		mi.setDisabledIcon(thumb);
	      mi.setEnabled(false);
	    	mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
			menu.add(mi);
			// show it
			menu.show(about, x, y);
			}
		/**
		 * Completed orders offer Reschedule with the notcompleted command, which maps back to a
		 * started status, or SCHEDULED for injections. Non-injections also get a disabled History
		 * item.
		 */
		private void showCompletedOrderMenu(JComponent about, int x, int y, String modality)
			{
			JPopupMenu menu=new JPopupMenu();
			menu.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
			Dimension iconSize=new Dimension(32, 32);
			JMenuItem mi;
			Thumbnail thumb;
			if(!"INJECTION".equalsIgnoreCase(modality))
			 	{
				thumb=new Thumbnail(NCaseUI.getIcon("uncancel.gif"));
		  		thumb.setPreferredSize(iconSize);
		      mi=new JMenuItem(NCaseUI.getTranslation("Reschedule"), thumb);
				}
			else
				{
				thumb=new Thumbnail(NCaseUI.getIcon("injection.gif"));
		  		thumb.setPreferredSize(iconSize);
		      mi=new JMenuItem(NCaseUI.getTranslation("Reschedule"), thumb);
				}
	   		mi.setActionCommand("notcompleted");
	    		mi.putClientProperty("DiaryObject", about);
	    		mi.addActionListener(this);
	    		mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
			menu.add(mi);
			// no history for injections
			if(!"INJECTION".equalsIgnoreCase(modality))
				{
				// history
				thumb=new Thumbnail(NCaseUI.getIcon("history.gif"));
		  		thumb.setPreferredSize(iconSize);
		      mi=new JMenuItem(NCaseUI.getTranslation("History.."), thumb);
		   		mi.setActionCommand("showhistory");
		    		mi.putClientProperty("DiaryObject", about);
		    		mi.addActionListener(this);
				thumb=new Thumbnail(NCaseUI.getIcon("history.gif"));
		  		thumb.setPreferredSize(iconSize);
		  		thumb.setEnabled(false);
		  		mi.setDisabledIcon(thumb);
		      mi.setEnabled(false);
		    		mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
				menu.add(mi);
				}
			// show it
			menu.show(about, x, y);
			}
		/**
		 * Delete is always offered, and Properties only when the item is editable. Both carry the
		 * item in DiaryBgItem for the handler.
		 */
		private JPopupMenu makeItemMenu(JComponent bgItem, boolean editable)
			{
			JPopupMenu ret = new JPopupMenu();
			ret.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
			Dimension iconSize=new Dimension(32,32);
			// delete
			Thumbnail thumb=new Thumbnail(NCaseUI.getIcon("trash.gif"));
			thumb.setPreferredSize(iconSize);
			JMenuItem mi=new JMenuItem(NCaseUI.getTranslation("Delete"), thumb);
			mi.setActionCommand("delItem");
			mi.addActionListener(this);
			mi.putClientProperty("DiaryBgItem", bgItem);
			mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
			ret.add(mi);
			if(!editable) return(ret);
			// properties
			Thumbnail thumb1=new Thumbnail(NCaseUI.getIcon("preferencesro.gif"));
			thumb1.setPreferredSize(iconSize);
			JMenuItem mi1=new JMenuItem(NCaseUI.getTranslation("Properties"), thumb1);
			mi1.setActionCommand("editItem");
			mi1.addActionListener(this);
			mi1.putClientProperty("DiaryBgItem", bgItem);
			mi1.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
			ret.add(mi1);
			return(ret);
			} 
		/**
		 * Entries depend on status. Waiting orders get Attended and Appointment Letter. Attended
		 * ones get Not Attended and Start Procedure, or Injected for injections. Started ones get
		 * Stop and Finish, finished ones get Not Finished, and both started and finished ones get
		 * Completed.
		 */
		private JPopupMenu makeOrderMenu(JComponent component, String status, String modality)
			{
			JMenuItem mi;
			JPopupMenu ret = new JPopupMenu();
			ret.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
			// Status flags are exact string matches. Pin mode (Diary.pinmode, default true)
			// decides whether locked scheduled orders, whose status starts with SC but is not
			// editable, get the reschedule submenu.
			boolean isInjection = "INJECTION".equalsIgnoreCase(modality);
			boolean isAttended = "SCHEDULED&ATTENDED".equals(status);
			boolean isStarted = "SCHEDULED&STARTED".equals(status);
			boolean isEditable = "SCHEDULED&EDITABLE".equals(status);
			boolean isPending = "PENDING".equals(status);
			boolean isFinished = "FINISHED".equals(status);
			// pin mode
			boolean isGrouped=NCaseUI.getBoolean("Diary.pinmode", true);
			// locked scheduled items get the reschedule menu
			boolean isRescheduled = isGrouped && status.startsWith("SC") && !"SCHEDULED&EDITABLE".equals(status);
			// icons
			Dimension iconSize=new Dimension(32,32);
			// Thumbnail
			Thumbnail thumb=new Thumbnail(NCaseUI.getIcon("trash.gif"));
			thumb.setPreferredSize(iconSize);
			// show not marked as attended
			if(!isStarted && !isPending && !isFinished)
				{
				if(isAttended) // attended goes on to be started
					{
					// reset
					thumb=new Thumbnail(NCaseUI.getIcon("notattended.gif"));
					thumb.setPreferredSize(iconSize);
					// order
					mi=new JMenuItem(NCaseUI.getTranslation("Not Attended"), thumb);
					mi.setActionCommand("notattended");
					}
				else
					{
					// not attended
					thumb=new Thumbnail(NCaseUI.getIcon("attended.gif"));
					thumb.setPreferredSize(iconSize);
					// order
					mi=new JMenuItem(NCaseUI.getTranslation("Attended"), thumb);
					// In this branch the Attended item is added straight away. The Appointment
					// Letter item built next reuses mi and is added by the shared lines after the
					// branch.
					mi.setActionCommand("attended");
					// change mode
					mi.putClientProperty("DiaryObject", component);
				      mi.addActionListener(this);
				      mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
					ret.add(mi);
					// letter
					thumb=new Thumbnail(NCaseUI.getIcon("message.gif"));
					thumb.setPreferredSize(iconSize);
					// order
					mi=new JMenuItem(NCaseUI.getTranslation("Appointment Letter"), thumb);
					mi.setActionCommand("letter");
					}
				// order move action
				mi.putClientProperty("DiaryObject", component);
		      		mi.addActionListener(this);
		      	mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
				ret.add(mi);
				}
			// started
			if(isAttended)
				{
				if(isInjection)
					{
					thumb=new Thumbnail(NCaseUI.getIcon("injection.gif"));
					thumb.setPreferredSize(iconSize);
					// order move action
					mi=new JMenuItem(NCaseUI.getTranslation("Injected"), thumb);
					mi.setActionCommand("completed");
					}
				else
					{
					thumb=new Thumbnail(NCaseUI.getIcon("started.gif"));
					thumb.setPreferredSize(iconSize);
					// order move action
					mi=new JMenuItem(NCaseUI.getTranslation("Start Procedure"), thumb);
					mi.setActionCommand("started");
					}
				// all move action
				mi.putClientProperty("DiaryObject", component);
			      	mi.addActionListener(this);
			      	mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
				ret.add(mi);
				}
			// may be completed if missed or left started
			if(isFinished || isStarted)
				{
				// may choose not finished
				if(!isFinished)
					{
					// stop
					thumb=new Thumbnail(NCaseUI.getIcon("stopped.gif"));
					thumb.setPreferredSize(iconSize);
					// order
					mi=new JMenuItem(NCaseUI.getTranslation("Stop Procedure"), thumb);
					mi.setActionCommand("stopped");
					// all changes
					mi.putClientProperty("DiaryObject", component);
				      	mi.addActionListener(this);
				      	mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
					ret.add(mi);
					// finished
					thumb=new Thumbnail(NCaseUI.getIcon("finished.gif"));
					thumb.setPreferredSize(iconSize);
					// order
					mi=new JMenuItem(NCaseUI.getTranslation("Finish Procedure"), thumb);
					mi.setActionCommand("finished");
					mi.putClientProperty("DiaryObject", component);
				      	mi.addActionListener(this);
				      	mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
					ret.add(mi);
					}
				else
					{
					// not finished
					thumb=new Thumbnail(NCaseUI.getIcon("started.gif"));
					thumb.setPreferredSize(iconSize);
					// order
					mi=new JMenuItem(NCaseUI.getTranslation("Not Finished"), thumb);
					mi.setActionCommand("started");
					// all changes
					mi.putClientProperty("DiaryObject", component);
				      	mi.addActionListener(this);
				      	mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
					ret.add(mi);
					}
				// completed
				thumb=new Thumbnail(NCaseUI.getIcon("completed.gif"));
				thumb.setPreferredSize(iconSize);
				// order
				mi=new JMenuItem(NCaseUI.getTranslation("Completed"), thumb);
				mi.setActionCommand("completed");
				// all changes
				mi.putClientProperty("DiaryObject", component);
			      	mi.addActionListener(this);
			      	mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
				ret.add(mi);
				}
			// add exam - enabled only with change rights
			if(!isInjection && (isFinished || isStarted || isAttended))
				{
				// add another modality
				thumb=new Thumbnail(NCaseUI.getIcon("modalityadd.gif"));
				thumb.setPreferredSize(iconSize);
				// order
				mi=new JMenuItem(NCaseUI.getTranslation("Add an Exam to this Order"), thumb);
				// Add Exam is enabled only when explorertool.canchangeorder is set, and its
				// command carries the current status after addorder=.
				mi.setActionCommand("addorder="+status);
				mi.putClientProperty("DiaryObject", component);
			      	mi.addActionListener(this);
				thumb=new Thumbnail(NCaseUI.getIcon("modalityadd.gif"));
				thumb.setEnabled(false);
				thumb.setPreferredSize(iconSize);
				mi.setDisabledIcon(thumb);
				mi.setEnabled(NCaseUI.getBoolean("explorertool.canchangeorder"));
				mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
				ret.add(mi);
				}
			// not started or finished can be cancelled
			if(!isStarted && !isFinished)
				{
				// add status change sub-menu
				ret.add(new CancelOrderMenu(this, component, status));
				// popup
				if(isPending)
					{
					// unconfirmed
					thumb=new Thumbnail(NCaseUI.getIcon("refcancel.gif"));
					thumb.setPreferredSize(iconSize);
					// order
					mi=new JMenuItem(NCaseUI.getTranslation("Unconfirmed"), thumb);
					mi.setActionCommand("unconfirmed");
					// all changes
					mi.putClientProperty("DiaryObject", component);
				      	mi.addActionListener(this);
				      	mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
					ret.add(mi);
					}
				else if(isRescheduled)
					{
					// add status change sub-menu
					ret.add(new RescheduleMenu(DiaryView.this, this, component, status));
					}
				else
					{
					// another change mode
					if(isGrouped && status.equals("SCHEDULED&EDITABLE"))
						{
						// Editable orders in pin mode can be locked again; the lock command maps
						// to SCHEDULED.
						thumb=new Thumbnail(NCaseUI.getIcon("locked.gif"));
						thumb.setPreferredSize(iconSize);
						// order location lock
						if(isInjection)
							mi=new JMenuItem(NCaseUI.getTranslation("Lock Injection"), thumb);
						else mi=new JMenuItem(NCaseUI.getTranslation("Lock Schedule"), thumb);
						mi.setActionCommand("lock");
						// all changes
						mi.putClientProperty("DiaryObject", component);
				      		mi.addActionListener(this);
				      		mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
						ret.add(mi);
						}
					if(!isInjection)
						{
						thumb=new Thumbnail(NCaseUI.getIcon("moveorder.gif"));
						thumb.setPreferredSize(iconSize);
						// order move action
						mi=new JMenuItem(NCaseUI.getTranslation("Move to"), thumb);
						mi.setActionCommand("moveorder");
						mi.putClientProperty("DiaryObject", component);
				      		mi.addActionListener(this);
						thumb=new Thumbnail(NCaseUI.getIcon("moveorder.gif"));
						thumb.setEnabled(false);
						thumb.setPreferredSize(iconSize);
						mi.setDisabledIcon(thumb);
						mi.setEnabled(false);
				    		mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
						ret.add(mi);
						}
					}
				// Delete is shown for orders that are not attended and not injections, but it is
				// built disabled.
				if(!isAttended && !isInjection)
					{
					thumb=new Thumbnail(NCaseUI.getIcon("trash.gif"));
					thumb.setPreferredSize(iconSize);
					// remove order action
					mi=new JMenuItem(NCaseUI.getTranslation("Delete"), thumb);
					mi.setActionCommand("delorder="+status);
					mi.putClientProperty("DiaryObject", component);
			      		mi.addActionListener(this);
					thumb=new Thumbnail(NCaseUI.getIcon("trash.gif"));
					thumb.setEnabled(false);
					thumb.setPreferredSize(iconSize);
					mi.setDisabledIcon(thumb);
					mi.setEnabled(false);
			    		mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
					ret.add(mi);
					}
				// Edit follows the same change-rights flag as Add Exam.
				if(!isPending && !isInjection)
					{
					thumb=new Thumbnail(NCaseUI.getIcon("preferencesro.gif"));
					thumb.setPreferredSize(iconSize);
					// edit order
					mi=new JMenuItem(NCaseUI.getTranslation("Edit"), thumb);
					mi.setActionCommand("editorder="+status);
					mi.putClientProperty("DiaryObject", component);
			      		mi.addActionListener(this);
			    		// disabled icon
					thumb=new Thumbnail(NCaseUI.getIcon("preferencesro.gif"));
					thumb.setEnabled(false);
					thumb.setPreferredSize(iconSize);
					mi.setDisabledIcon(thumb);
					mi.setEnabled(NCaseUI.getBoolean("explorertool.canchangeorder"));
			    		mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
					ret.add(mi);
					}
				}
			// History is shown for every non-injection order and is always disabled.
			if(!isInjection)
				{
				thumb=new Thumbnail(NCaseUI.getIcon("history.gif"));
				thumb.setPreferredSize(iconSize);
				// order
				mi=new JMenuItem(NCaseUI.getTranslation("History.."), thumb);
				mi.setActionCommand("showhistory="+status);
				// all changes
				mi.putClientProperty("DiaryObject", component);
			       		mi.addActionListener(this);
				thumb=new Thumbnail(NCaseUI.getIcon("history.gif"));
				thumb.setEnabled(false);
				thumb.setPreferredSize(iconSize);
				mi.setDisabledIcon(thumb);
				mi.setEnabled(false);
			   	mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
				ret.add(mi);
				}
			return(ret);
			} // make menu
		}// DiaryMouseHandler
	//---------------------------------------------------------
	//
	// dynamic reschedule menu
	//
	//---------------------------------------------------------
	private static class RescheduleMenu extends JMenu
		{
		private final DiaryView	diaryView;
		/**
		 * Submenu with one item per reason. Each item sends unlocked= followed by the reason to
		 * al, which the handler maps to the editable status.
		 */
		public RescheduleMenu(DiaryView dv, ActionListener al, Object item, String status)
			{
			diaryView=dv;
			// icon
			Dimension iconSize=new Dimension(32,32);
			// icons
			Thumbnail thumb=new Thumbnail(NCaseUI.getIcon("unlocked.gif"));
			thumb.setPreferredSize(iconSize);
			init(NCaseUI.getTranslation("Reschedule"), thumb);
			setBackground(NCaseUI.getColor("DiaryMenu.colour", Color.white));
			// one item per reason
			JMenuItem mi;
			// reasons and icons are parallel arrays, so they must stay the same length.
			String[] reasons=new String[]{"Patient Request", 
				"Dept Request",
				"Other"};
			String[] icons=new String[]{"patient.gif", 
				"consultant.gif",
				"access.gif"};
			for(int ii=0; ii<reasons.length; ii++)
				{
				thumb=new Thumbnail(NCaseUI.getIcon(icons[ii]));
				thumb.setPreferredSize(iconSize);
				// order
				mi=new JMenuItem(NCaseUI.getTranslation(reasons[ii]), thumb);
				mi.setActionCommand("unlocked=" + reasons[ii]);
			   	mi.setBackground(NCaseUI.getColor("DiaryMenu.colour",Color.white));
				mi.addActionListener(al);
				mi.putClientProperty("DiaryObject", item);
			    	add(mi);
				}
			}//ctr
		}//Menu
	//-------------------------------------------------------
	//
	// class lookups for ancestor searches
	//
	//-------------------------------------------------------
	static Class diaryDayPanelClass;
	/**
	 * Both fields stay null until actionPerformed first needs them, and from then on hold the
	 * looked-up class.
	 */
	static Class multiDayViewClass;
	/**
	 * Resolves a class by name and turns a missing class into NoClassDefFoundError. Callers cache
	 * the result in the two fields above, so each lookup runs once.
	 */
	static Class classForName(String name)
		{
		Class ret;
		try { ret=Class.forName(name); }
		catch(ClassNotFoundException ee)
			{ throw(new NoClassDefFoundError(ee.getMessage())); }
		return(ret); }
}//DiaryView
