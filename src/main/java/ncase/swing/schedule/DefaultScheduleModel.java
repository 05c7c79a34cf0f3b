/*
 * Keeps one Vector of ScheduleItems per DateWindow, indexed in parallel with the windows array
 * given at construction. The single-item add and update keep each list sorted by start time, and
 * the forward and backward scans in getOutboundConnections rely on that order. Items are found by
 * object identity, so update and removal find an item's window by scanning every list. Group
 * queries match items whose two tag strings equal those of the given item. dispose empties and
 * drops both arrays.
 */
package ncase.swing.schedule;

import java.util.Vector;

/**
Holds ScheduleItems ordered by start time, one list per DateWindow.
*/
public class DefaultScheduleModel implements ScheduleModel {
	/**
	 * One list per window; stays null when the model is built with no windows, which the guards
	 * below test for.
	 */
	private Vector[] schedules = null;
	private DateWindow[] windows = null;
	
	/**
	 * No windows or lists: adds are ignored and most queries return null, false or zero.
	 */
	public DefaultScheduleModel(){}

	public DefaultScheduleModel(DateWindow[] windows){
		this.windows = windows;
		if(windows != null){
			schedules = new Vector[windows.length];
			for(int i=0;i < schedules.length;i++){
				schedules[i] = new Vector();
			}
		}
	}
	
	/**
	 * Appends in array order without sorting, unlike the single-item add; an out-of-range index or
	 * missing lists drops the whole array silently.
	 */
	public void add(ScheduleItem[] schedule,int windowIndex){
		if((schedule == null) || (schedules == null) ||
		   (windowIndex < 0) || (windowIndex >= schedules.length)){
			return;
		}
		for(int i=0;i < schedule.length;i++){
			this.schedules[windowIndex].addElement(schedule[i]);
		}
	}

	public void add(ScheduleItem schedule,int windowIndex){
		if((schedule == null) || (schedules == null) ||
		   (windowIndex < 0) || (windowIndex >= schedules.length)){
			return;
		}
		// Insert ordered by start time
		boolean added = false;
		// Inserts before the first item whose start is equal or later, so a tie goes ahead of
		// existing items; e.g. starts 10, 20 plus a new 20 gives 10, 20(new), 20.
		for(int i=0;i < schedules[windowIndex].size();i++){
			ScheduleItem si = (ScheduleItem)schedules[windowIndex].elementAt(i);
			if(schedule.getStartTime() <= si.getStartTime()){
				schedules[windowIndex].insertElementAt(schedule,i);
				added = true;
				break;
			}
		}
		// The new item starts after every held item, or the list is empty.
		if(!added){
			this.schedules[windowIndex].addElement(schedule);
		}
	}

	/**
	 * True when another object in any window has the same two tag strings; a tag missing on the
	 * given item is read as an empty string.
	 */
	public boolean isInGroup(ScheduleItem si){
		if((si == null) || (schedules == null)){
			return false;
		}
		String pid = si.getString("[0x0010][0x0020]","");
		String suid = si.getString("[0x0020][0x0010]","");
		for(int i=0;i < schedules.length;i++){
			for(int j=0;j < schedules[i].size();j++){
				ScheduleItem next = (ScheduleItem)schedules[i].elementAt(j);
				if((si != next) &&
					(pid.equals(next.getString("[0x0010][0x0020]"))) &&
					(suid.equals(next.getString("[0x0020][0x0010]")))){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same match as isInGroup, but collects every match in window order, then list order; the
	 * given object is excluded, and the result is empty, not null, when nothing matches.
	 */
	public ScheduleItem[] getRestOfGroup(ScheduleItem si){
		if((si == null) || (schedules == null)){
			return null;
		}
		String pid = si.getString("[0x0010][0x0020]","");
		String suid = si.getString("[0x0020][0x0010]","");
		Vector v = new Vector();
		for(int i=0;i < schedules.length;i++){
			for(int j=0;j < schedules[i].size();j++){
				ScheduleItem next = (ScheduleItem)schedules[i].elementAt(j);
				if((si != next) &&
					(pid.equals(next.getString("[0x0010][0x0020]"))) &&
					(suid.equals(next.getString("[0x0020][0x0010]")))){
					v.addElement(next);
				}
			}
		}                             
		ScheduleItem sil[] = new ScheduleItem[v.size()];
		for(int i=0;i < sil.length;i++){
			sil[i] = (ScheduleItem)v.elementAt(i);
		}                             

		return sil;
	}

	
	/**
	 * Re-sorts an item after its start time changed: it is removed and reinserted by the same rule
	 * as add, within the window it was already in; items the model does not hold are ignored.
	 */
	public void update(ScheduleItem si){
		int window = getItemWindow(si);
		if(window < 0) return;
		schedules[window].removeElement(si);
        boolean added = false;
        for(int i=0;i < schedules[window].size();i++){
        	ScheduleItem curr = (ScheduleItem)schedules[window].elementAt(i);
        	if(si.getStartTime() <= curr.getStartTime()){
        		added = true;
        		schedules[window].insertElementAt(si,i);
        		break;
        	}
        }
    	if(!added) this.schedules[window].addElement(si);
   }

	/**
	 * Removes only the given item from its window, not the other group members.
	 */
	public void removeProcedureGroup(ScheduleItem item){
		int window = getItemWindow(item);
		if(window < 0) return;
		schedules[window].removeElement(item);
   }
   
	/**
	 * Identity search; returns the first window holding the object, or -1.
	 */
	private int getItemWindow(ScheduleItem item){
		if(schedules == null){
			System.out.println("DefaultScheduleModel: getItemWindow No Schedules");
			return -1;
		}
		for(int j=0;j < schedules.length;j++){
			for(int i=0;i < schedules[j].size();i++){
				if(item == schedules[j].elementAt(i)){
					return j;
				}
			}
		}
		return -1;
	}
               
	/**
	 * No bounds or null checks; bad indexes throw from the array or the Vector.
	 */
	public ScheduleItem getItem(int windowIndex,int itemIndex){
		return (ScheduleItem)schedules[windowIndex].elementAt(itemIndex);
	}       

	public DateWindow[] getDateWindows(){
		return this.windows;
	}
               
	public int getDateWindowCount(){
		if(windows == null) return 0;
		return windows.length;
	}       

	public int getWindowSize(int windowIndex){
		return schedules[windowIndex].size();
	}       
	
	public boolean isDraggable(ScheduleItem obj){
		return true;
	}

	public boolean isResizable(ScheduleItem obj){
		return true;
	}
	
	public boolean isEditable(ScheduleItem obj){
		return true;
	}

	public ScheduleModel getNewWindowInstance(DateWindow[] windows){
		return new DefaultScheduleModel(windows); 
	}
	
	/**
	 * Finds up to two links for an item: the next item with the same key value, searched forward
	 * through windows that isBeforeWindowEnd accepts, and the previous one, searched backward from
	 * the item's own window. Each link is a two-element array ordered earlier, then later.
	 */
	public Vector getOutboundConnections(ScheduleItem si,String key){
		// Return Vector of ScheduleItem[2] pairs linking the given item
		// to its next and previous items sharing the same key value.
		if(windows == null){
			System.out.println("DefaultScheduleModel:No date Window?");
			return null;
		}
		Vector v = new Vector();
		String pi = si.getString(key,"");
		boolean doNext = false;
		int outBound = getItemWindow(si);
		int j,k;
		for(j=0;j < windows.length;j++){
			if(si.isBeforeWindowEnd(windows[j])){
				for(k=0;k < schedules[j].size();k++){
					ScheduleItem next = (ScheduleItem)schedules[j].elementAt(k);
					// Lists are sorted by start, so the first match is the nearest item starting
					// at the same time or later; the break stops at the first window that has one.
					if((next != si) && (si.getStartTime() <= next.getStartTime()) &&
					(pi.equals(next.getString(key)))){
						ScheduleItem sil[] = new ScheduleItem[2];
						sil[0] = si;
						sil[1] = next;
						v.addElement(sil);
						doNext = true;
						break;
					}
				}
				if(doNext) break;
			}
		}
		doNext = false;
		for(j=windows.length-1;j >= 0;j--){
			// Only windows up to the item's own are searched; if the model does not hold the item,
			// outBound is -1 and no previous link is sought.
			if(j <= outBound){
				// Scanning from the end yields the latest item that starts no later than this one.
				for(k=schedules[j].size()-1;k >= 0;k--){
					ScheduleItem next = (ScheduleItem)schedules[j].elementAt(k);
					if((next != si) && (si.getStartTime() >= next.getStartTime()) &&
					(pi.equals(next.getString(key)))){
						ScheduleItem sil[] = new ScheduleItem[2];
						sil[0] = next;
						sil[1] = si;
						v.addElement(sil);
						doNext = true;
						break;
					}
				}
				if(doNext) break;
			}
		}
		return v;
	}
 

	/**
	 * Distinct non-null values of key, in window order and then list order, compared with equals.
	 */
	public Vector getListOfUniqueValues(String key){
		if(schedules == null) return null;
		Vector v = new Vector();
		for(int j=0;j < schedules.length;j++){
			for(int k=0;k < schedules[j].size();k++){
				ScheduleItem next = (ScheduleItem)schedules[j].elementAt(k);
				String val = next.getString(key);
				if((val != null) && (!v.contains(val))) v.addElement(val);
			}
		}
		return v;
	}
	
	
	/**
	 * An exception from this loop, such as lists that are already null, is swallowed so dispose
	 * can run twice.
	 */
	public void dispose(){
		try{
			for(int i=0;i < schedules.length;i++){
				schedules[i].clear();
			}
		}catch(Exception ex){}
		schedules = null;
		windows = null;
	}
}
