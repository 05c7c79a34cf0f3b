/*
 * Builds the diary view's toolbar from four groups of buttons: style, layout, filter and options.
 * The layout buttons form an exclusive group, and setDisplayDays maps a day count onto that
 * selection. Filter buttons send their clicks back through this bar, which flips their pressed
 * state and then passes the event on to the outer listener. getStatusFilter turns the pressed
 * filters into a pipe-separated status pattern. The Zoom button carries a drop-down menu whose
 * items send diaryscale commands straight to the outer listener.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import ncase.swing.ButtonBar;
import ncase.swing.TvMenu;
import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 *	Button bar controlling the diary view.
 */
public class DiaryControls extends ButtonBar {

	protected static final String STYLE_GROUP = "Style";
	protected static final String LAYOUT_GROUP = "Layout";
	protected static final String OPTIONS_GROUP = "Options";
	protected static final String FILTER_GROUP = "Filter";

	/** Constructs a Diary controls object */
	public DiaryControls(ActionListener listener) {
		super(listener);

		BarButton bb;

		// The sidebar toggle starts in its pressed state.
		bb = new BarButton(this,"Sidebar on/off","sidebar","sidebar",listener,true);
		bb.setPressed(true);
		addButton(bb,STYLE_GROUP);

		addButton(new BarButton(this,"Daily View","day","diary=day",listener,true),LAYOUT_GROUP);
		addButton(new BarButton(this,"Two Days","twodays","diary=two",listener,true),LAYOUT_GROUP);
		addButton(new BarButton(this,"Weekly View","week","diary=week",listener,true),LAYOUT_GROUP);
		addButton(new BarButton(this,"Monthly View","month","diary=month",listener,true),LAYOUT_GROUP);

		// Filter buttons take this bar as their listener instead of the outer one, so their clicks
		// reach actionPerformed below first.
		addButton(new BarButton(this,"Show Cancels","cancels","dshow=cancel",this,true),FILTER_GROUP);
		addButton(new BarButton(this,"Show Waiting","unconfirmed","dshow=waiting",this,true),FILTER_GROUP);
		addButton(new BarButton(this,"Show Completed","done","dshow=done",this,true),FILTER_GROUP);

		// The Zoom button's own command selects the 4 pixels per minute scale, and the attached
		// menu offers all three scales.
		addButton(new BarButton(this,"Zoom","zoom","diaryscale=4 Pixels per Minute",listener,true),OPTIONS_GROUP,new ZoomMenu(this,listener));

		addButton(new BarButton(this,"Places","editsite","sites",listener,true),OPTIONS_GROUP);
		addButton(new BarButton(this,"Calendar","calendar","calendar",listener,true),OPTIONS_GROUP);
		addButton(new BarButton(this,"Requests","diaryedit","requests",listener,true),OPTIONS_GROUP);
		addButton(new BarButton(this,"Modalities ","mobile","modalities",listener,true),OPTIONS_GROUP);
		addButton(new BarButton(this,"Procedure","triangulate","procs",listener,true),OPTIONS_GROUP);

		addButton(new BarButton(this,"Today","today","today",listener,false),OPTIONS_GROUP);

		// Makes the layout buttons mutually exclusive, with the button named day as the first
		// choice.
		setExclusiveGroup(LAYOUT_GROUP,"day");
	}
	/** Set whether the calendar is visible */
	public void setCalendarVisible(boolean vis){ setButtonPressed("calendar",vis); }
	/** Set whether the modalities list is visible */
	public void setModalitiesVisible(boolean vis){ setButtonPressed("modalities",vis); }
	/** Set whether the procedures list is visible */
	public void setProcedureVisible(boolean vis){ setButtonPressed("procs",vis); }
	/** Set whether the sidebar is visible */
	public void setSidebarVisible(boolean vis){ setButtonPressed("sidebar",vis); }
	/** Set whether the siteSelector is visible */
	public void setSiteSelectorVisible(boolean vis){ setButtonPressed("sites",vis); }
	/** Set whether additions are allowed to the current diary */
	public void setAdditionsEnabled(boolean enabled){ setButtonPressed("requests",enabled); }
	/** Set the days to show */
	public void setDisplayDays(int days){ 	
		// Procedure stays disabled for multi-day spans and is re-enabled only in the default case.
		// For example, 7 selects weekly and leaves procs disabled, while any count other than 2, 7
		// or 31 (such as 1 or 5) falls back to the daily view.
		setButtonEnabled("procs",false); // no specific proc view

		switch(days){
		case 2: 	setExclusiveSelection("diary=two"); break;
		case 7: 	setExclusiveSelection("diary=week"); break;
		case 31: 	setExclusiveSelection("diary=month"); break;
		default: 	setExclusiveSelection("diary=day"); setButtonEnabled("procs",true); break;
		} 
	}
	/** Inform people of showXXXXX toggles as well. */
	public void actionPerformed(ActionEvent ae){

		super.actionPerformed(ae);

		String command = ae.getActionCommand();

		if (command.startsWith("dshow=")) {
			// The toggle is flipped before the event is forwarded, so the outer listener sees the
			// new state if it calls getStatusFilter.
			setButtonPressed(command,!getButtonPressed(command));
			listener.actionPerformed(ae);
		}
	}
	/** Get a database filter based on cancel, waiting, & done status */
	public String getStatusFilter(){
		// Scheduled and finished statuses are always included, and each pressed filter appends its
		// alternatives. For example, with only waiting pressed the result is SC*|FINISHED|WAITING.
		String filter = "SC*|FINISHED";

		if (getButtonPressed("dshow=cancel"))
			filter += "|CA*|REJECTED";

		if (getButtonPressed("dshow=waiting"))
			filter += "|WAITING";

		if (getButtonPressed("dshow=done"))
			filter += "|CM|COMPLETED|REPORTED";

		return filter;
	}
	/** Inner class ZoomMenu. */
	private static class ZoomMenu extends TvMenu {

		private final DiaryControls owner;

		public ZoomMenu(DiaryControls diaryControls, ActionListener listener) {
			super("Zoom", "zoom.gif", null, null, listener, null, -1, -1);

			owner = diaryControls;
     			Color bg = NCaseUI.getColor("TvMenu.colour",Color.white);

			// Each string is both the translated item label and the suffix of its command, e.g.
			// diaryscale=2 Pixels per Minute.
			String[] s = new String[]{ "1 Pixel per Minute", "2 Pixels per Minute", "4 Pixels per Minute" };
			for (int i=0; i< s.length; i++) {

				Thumbnail thumbnail = new Thumbnail(NCaseUI.getIcon("zoom.gif"));
				thumbnail.setPreferredSize(new Dimension(18,18));

				JMenuItem mi = new JMenuItem(NCaseUI.getTranslation(s[i]),thumbnail);
				mi.addActionListener(listener);
				mi.setActionCommand("diaryscale="+s[i]);
				mi.setBackground(bg);

				add(mi);
			}
		}
	}

}
