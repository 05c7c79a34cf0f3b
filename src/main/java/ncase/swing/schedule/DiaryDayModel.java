package ncase.swing.schedule;

import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class DiaryDayModel {

    public static final int MINIMUM_EVENT_DURATION = 10;

    /*
     * Holds DayItems to find items by uid
     */
    private Hashtable dayItems = new Hashtable(); //<Object:key, DayItem>


    /*
     * Holds DayItem holds actual items that the schedule painter paints from
     */
    private Vector dayList = new Vector(); //DayItem


    /*
     * If we wanted a maximum occupany model then we set this to true
     * Then maximum number of partitions is the largest cluster
     */
    private boolean maxOccupancyModel = false;

    /*
     * Cache speed up
     */
    private Hashtable occupancy = new Hashtable(); //<Cluster, Integer> the maximum occupancy of this cluster

	/*
	 * Cache speed up
	 */
	private Hashtable occupancyIndex = new Hashtable(); //<String, Integer> the occupancy index at this time

    private String iconField = null; /*field name of the icon to use on icons*/

    private ScheduleItem selection = null;
    private boolean enabled = true;


    private DiaryItemRenderer renderer;
    private Vector clusters = new Vector();

    public void setDiaryItemRenderer(DiaryItemRenderer r) {
        renderer = r;
    }

    public void setEnabled(boolean t) {
        enabled = t;
    }

	/*
	 * Add item to model
	 */
    public void addItem(Object uid, Object data, int startMins, int durMins) {
        //negative times are rejected
        if (startMins < 0 || durMins < 0) {
            NCaseUI.trace("DiaryDayModel", "addItem -ve times are not allowed " + startMins + " or " + durMins, 3);
            return;
        }

        // Short events are widened to MINIMUM_EVENT_DURATION, e.g. a 4 minute event is stored as
        // 10 minutes, so it still has a visible height.
        if (durMins < MINIMUM_EVENT_DURATION) {
            durMins = MINIMUM_EVENT_DURATION;
        }
        DayItem dayItem = new DayItem(uid, data, startMins, durMins);
        // A repeated uid replaces the map entry but the old DayItem stays in dayList, so the two
        // collections then differ in size.
        dayItems.put(uid, dayItem);

        //save these items for painting in one place
        boolean wasInserted = false;
        // dayList is kept sorted by start; an item with an equal start goes before the existing
        // ones, so later additions at the same time appear first.
        for (int i = 0; i < dayList.size(); i++) {
            DayItem tmp = (DayItem)dayList.elementAt(i);
            if (startMins <= tmp.getStart()) {
                dayList.insertElementAt(dayItem, i);
                wasInserted = true;
                break;
            }
        }
        if (!wasInserted) {
            dayList.addElement(dayItem);
        }

        // An item that meets an existing cluster extends that cluster and bumps its member count;
        // otherwise it starts a new one-member cluster kept in start order.
        if (getCluster(startMins, durMins) == null) {
            addCluster(startMins, durMins);
        }
        else {
            extendCluster(startMins, durMins);
            joinOverLappingClusters();
        }
    }

	/*
	 * After extending a cluster checks whether neighbouring clusters overlap
	 * If they do they are joined into one
	 */
    private void joinOverLappingClusters() {


        Cluster c1 = null;
        Cluster c2 = null;

        // Walks from the end backwards so that removing element i never shifts the indices still
        // to be visited; a chain of three overlapping clusters collapses right to left.
        for (int i = clusters.size() - 1 ; i >= 1; i--) {

            //get adjacents clusters
            c2 = (Cluster)clusters.elementAt(i);
            c1 = (Cluster)clusters.elementAt(i - 1);

            //if end of 1st cluster is >= to start of second cluster
            //they must overlap so join them by extending

            if (c1.getEnd() >= c2.getStart()) {
                //join clusters
                c1.setEnd(Math.max(c1.getEnd(), c2.getEnd()));
                //increase size of c1 with c2s members
                c1.addMembers(c2.size());
                //remove c2
                clusters.removeElementAt(i);
            }
        }

		/*
		 * Clear cache so get max will get new result
		 */
        occupancy.clear();
        occupancyIndex.clear();
    }

	/*
	 * Add a cluster to clusters
	 */
    private void addCluster(int s, int d) {
        //clear occupancy cache on addition as occupancies may change
        occupancy.clear();
        occupancyIndex.clear();
        Cluster c = new Cluster(s, d);
        //insert
        for (int i = 0; i < clusters.size(); i++) {
            Cluster tmp = (Cluster)clusters.elementAt(i);
            if (s < tmp.getStart()) {
                clusters.insertElementAt(c, i);
                return;
            }
        }
        clusters.addElement(c);
    }

	/*
	 * Find a cluster by start and duration
	 */
    private Cluster getCluster(int start, int duration) {
        // Returns the first cluster in start order that the span meets, so a span bridging two
        // clusters is attributed to the earlier one only.
        for (int i = 0; i < clusters.size(); i++) {
            Cluster c = (Cluster)clusters.elementAt(i);
            int e = c.getEnd();
            int s = c.getStart();
            // An event touching a cluster's end exactly (start + duration == end) does not match
            // the second test, but one ending exactly at the cluster start does, so boundaries are
            // asymmetric.
            if ((start >= s && start < e) || //start event within slot
                (start + duration >= s && start + duration < e) || //end event within slot
                (start < s && start + duration >= e)   //event starts < start and ends > end
                ) { //within cluster
                return c;
            }
        }
        return null;
    }

	/*
	 * Extend cluster
	 * Note if cluster cannot be found will not extend
	 * in that case addCluster must be used instead
	 */
    private void extendCluster(int start, int duration) {
        //clear occupancy cache on addition as occupancies may change
        occupancy.clear();
       	occupancyIndex.clear();

        Cluster c = getCluster(start, duration);
        if (c != null) {
            if (start < c.getStart()) {
                c.setStart(start);
            }
            if (start + duration > c.getEnd()) {
                c.setEnd(start + duration);
            }
            c.addMember();
            return;
        }
        else {
            System.out.println("DiaryDayModel extend cluster not found!");
        }
    }
    
    
    public int getMaxOccupancy(Cluster cluster) {
        // At least one partition is always reported, even when no item maps to the cluster, so
        // callers can divide by the result.
        int maxCCount = 1;
        Integer maxObj = (Integer)occupancy.get(cluster);
        if (maxObj != null) {
            //found in cache
            return maxObj.intValue();
        }
        
        //calc
        for (int i = 0; i < dayItems.size(); i++) {
            DayItem item = (DayItem)dayList.elementAt(i);
	        int start      = item.getStart();
	        int duration   = item.getDuration();
	        int end 	   = item.getEnd();
	        Cluster c = getCluster(start, duration);
	        if (c == cluster) {
	            //This is one of our partitions
		        int occ = getOccupancyIndex(dayList, i, start, end);
		        occ++;//convert index to count
		        if (occ > maxCCount) {
		            maxCCount = occ;
		        }
		    }
		}
        
        //add to cache and return
        occupancy.put(cluster, new Integer(maxCCount));
        return maxCCount;
    }

    public int getSize() {
        return dayItems.size();
    }

    public DayItem getItem(int i) {
        return (DayItem)dayList.elementAt(i);
    }

    public DayItem getItem(String id) {
        return (DayItem)dayItems.get(id);
    }

    public void setSelectedItem(ScheduleItem s) {
        selection = s;
    }

    public boolean isItemInSelectionGroup(ScheduleItem item) {
        if (selection == null) {
            return false;
        }
        else {
            // Items are grouped by the same tag string; an empty or missing value on the selection
            // never matches anything.
            String selProcedurestepID = selection.getString("[0x0010][0x0020]");
            if (selProcedurestepID == null || selProcedurestepID.length() < 1) {
                return false;
            }
            else {
                String itemProcedurestepID = item.getString("[0x0010][0x0020]");
                return selProcedurestepID.equals(itemProcedurestepID);
            }
        }
    }


	/*
	 * return the configured renderer for the item with the given id
	 */
    public DiaryItemRenderer getItemRenderer(String id, Rectangle bounds, int startTimerMins, double pxToMinsScale) {
        if (id == null) {
            return null;
        }
        return getItemRenderer((DayItem)dayItems.get(id), bounds, startTimerMins, pxToMinsScale);
    }

    public DiaryItemRenderer getItemRenderer(DayItem dayItem, Rectangle bounds, int startTimerMins, double pxToMinsScale) {
        if (dayItem == null) {
            return null;
        }
        if (renderer == null) {
            return null;
        }


        try {

            int start = dayItem.getStart();
            int duration = dayItem.getDuration();
            int end = dayItem.getEnd();

            int partitionshift = 5;

            int x = partitionshift + bounds.x;
            // Converts minutes to pixels; e.g. start 540, view start 480 and 2.0 px per minute put
            // the top 120 px below bounds.y.
            int y = (int)((start - startTimerMins) * pxToMinsScale) + bounds.y;
            int h = (int)(duration * pxToMinsScale);

            int borderWidth = 5;

            int w = bounds.width - (bounds.x + (2 * borderWidth));

            int maxPartitions = 1;
            Cluster c = getCluster(start, duration);
            if (maxOccupancyModel == true) {
                if (c != null) {
                    if (c.size() > maxPartitions) {
                        maxPartitions = c.size();
                    }
                }
            }
            else {
                maxPartitions = getMaxOccupancy(c);
            }

            // Usable width is split evenly; e.g. width 610, x 0, border 5 and 3 partitions gives
            // 200 px columns.
            int partitionWidth = (bounds.width - (bounds.x + (2 * borderWidth))) / maxPartitions;

            int index = indexOf(dayItem);
            int occIndex = getOccupancyIndex(dayList, index, start, end);
            x += occIndex * partitionWidth;

        	int offsetToNextOccupant = getOffsetToNextOccupant(dayList, index, occIndex, start, end);
            // When no later overlapping item sits to the right, the item stretches to the right
            // edge minus the border.
            if (offsetToNextOccupant <= 0) {
                //no next offset go full width
                w = bounds.width - (x + borderWidth) ;
            }
            else {
                int offsetToLastOcc = getOffsetToLastOccupant(dayList, index, occIndex, start, end);
                if (offsetToLastOcc <= 0) {
                    //no last offset
                	w = x + (offsetToNextOccupant * partitionWidth) - x;
                }
                else {
                    //offset from last and to next
                    w = offsetToNextOccupant * partitionWidth;
                }
            }

            //now have x,y and w,h an intersect test will be done automagically
            renderer.setBounds(new Rectangle(x,y,w,h));

            //render times

            Object data = dayItem.getData();
            renderer.setChangable(false);
            renderer.setIcon(null);
            if (data instanceof ScheduleItem) {
                ScheduleItem m = (ScheduleItem)data;

                // The single renderer instance is reused for every item, so all values are reset
                // before each use.
                renderer.setValues(m, dayItem.getStart(), dayItem.getEnd(), m.isChangable(),
                                   m == selection, this.isItemInSelectionGroup(m));
                renderer.doLayout();
            }


            renderer.setIconField(iconField);
            renderer.setEnabled(enabled);
            renderer.setPaintable(dayItem.isVisible());
            return renderer;
        }
        catch (Exception e) {
            return renderer;
        }

    }

    private int indexOf(DayItem item) {
        for (int i = 0; i < dayList.size(); i++) {
            DayItem tmp = (DayItem)dayList.elementAt(i);
            if (tmp == item ) {
                return i;
            }
        }
        return -1;
    }


	/*
	 * return the renderer of the first item (in start time order) whose bounds contain the given point
	 */
    public DiaryItemRenderer getItemRenderer(int x, int y, Rectangle bounds, int startTimerMins, double pxToMinsScale) {
        for (int i = 0; i < dayList.size(); i++) {
            DayItem dayItem = (DayItem)dayList.elementAt(i);
            //this will call all the way down line I would like to do this only once
            DiaryItemRenderer r = getItemRenderer(dayItem, bounds, startTimerMins, pxToMinsScale);
            if (r == null) {
                continue;
            }
            Rectangle r2 = r.getBounds();
            if (r2.contains(x, y)) {
                return r;
            }
        }
        return null;
    }

    public Hdr findItemOnPage(int px, int py, Rectangle bounds, int startTimerMins, double pxToMinsScale) {
        if (dayList == null) {
            return new Hdr();
        }
        for (int i = 0; i < dayList.size(); i++) {
            DayItem dayItem = (DayItem)dayList.elementAt(i);


            int start = dayItem.getStart();
            int duration = dayItem.getDuration();
            int end = dayItem.getEnd();

            int partitionshift = 5;

            int x = partitionshift + bounds.x;
            int y = (int)((start - startTimerMins) * pxToMinsScale) + bounds.y;
            int h = (int)(duration * pxToMinsScale);

            int borderWidth = 5;

            int w = bounds.width - (bounds.x + (2 * borderWidth));

            int maxPartitions = 1;
            Cluster c = getCluster(start, duration);
            if (maxOccupancyModel == true) {
                if (c != null) {
                    if (c.size() > maxPartitions) {
                        maxPartitions = c.size();
                    }
                }
            }
            else {
                maxPartitions = getMaxOccupancy(c);
            }

            int partitionWidth = (bounds.width - (bounds.x + (2 * borderWidth))) / maxPartitions;

            int occIndex = getOccupancyIndex(dayList, i, start, end);
            x += occIndex * partitionWidth;

        	int offsetToNextOccupant = getOffsetToNextOccupant(dayList, i, occIndex, start, end);
            if (offsetToNextOccupant <= 0) {
                //no next offset go full width
                w = bounds.width - (x + borderWidth) ;
            }
            else {
                int offsetToLastOcc = getOffsetToLastOccupant(dayList, i, occIndex, start, end);
                if (offsetToLastOcc <= 0) {
                    //no last offset so offset from far left
                	w = (x + (offsetToNextOccupant * partitionWidth)) - bounds.x;
                	x = bounds.x;
                }
                else {
                    //offset from last and to next
                    w = offsetToNextOccupant * partitionWidth;
                }
            }

            //now have x,y and w,h so intersect test
            if (px >= x && px <= x + w) {
                if (py >= y && py <= y + h) {
                    Object data = dayItem.getData();


                    // Only items whose data is a Hashtable are returned; other hits fall through
                    // and an empty Hdr is returned.
                    if (data instanceof Hashtable) {
                        Hdr m = new Hdr();
                        m.copy((Hashtable)data);
                        //trap an on screen icon size< 40 x 50
                        if (w < 40 || h < 50) {
                            m.put("needsToolTip", "true");
                        }
                        return m;
                    }
                }
            }
        }

        return new Hdr();
    }

    public void clear() {
        dayList.clear();
        dayItems.clear();
        clusters.clear();
        occupancy.clear();
        occupancyIndex.clear();
    }

    public void setIconForFieldname(String fieldname) {
        this.iconField = fieldname;

    }

	/*
	 * Find the index of the item with the given uid
	 */
	public int dayListIndexOf(Object uid) 
	{
		for (int i = 0; i < dayList.size(); i++)
		{
			DayItem tmp = (DayItem)dayList.elementAt(i);
			if (tmp.isID(uid)) 
			{
				return i;
			}
		}
		return -1;
	}

	/*
	 * Get occupancy index of at the index of passed in time
	 */
    private int getOccupancyIndex(Vector v, int index, int startTimeMins, int endTimeMins) {

		// Results are cached per list position and time span; every change to dayList or clusters
		// must clear this cache or stale columns are returned.
		String cacheKey = ""+index+","+startTimeMins+","+endTimeMins; 
		Integer cached = (Integer)occupancyIndex.get(cacheKey);
		if (cached != null) {
			return cached.intValue();
		}

        int partition = 0;

        Cluster c = getCluster(startTimeMins, endTimeMins - startTimeMins);

        if (c == null) {
            return partition;
        }


        //loop round the earlier dayItems of the same cluster that overlap us
        for (int i = 0; i < index; i++) {

            DayItem item = (DayItem)v.elementAt(i);

            int s = item.getStart();
            int d = item.getDuration();
            int e = item.getEnd();

            Cluster c2 = getCluster(s, d);
            if (c == c2) {
                //this is one of our partitions
                if (startTimeMins < s && endTimeMins > s) {
                    //this uses space at our index so increase index
                    partition = 1 + getOccupancyIndex(v, i, s, e);

                }
                else if (
                    (startTimeMins >= s && startTimeMins < s + d)
                    ) {
                    //this uses space at our index so increase index
                    partition = 1 + getOccupancyIndex(v, i, s, e);
                }
            }
        }
        Integer putValue = new Integer(partition);
        occupancyIndex.put(cacheKey, putValue);
        
        return partition;

    }

	/*
	 * Finds the offset to the next occupant in terms of index offest
	 * I.e. how much space does it need compared to me IF it exists
	 */
	private int getOffsetToNextOccupant(Vector v, int index, int occIndex, int s, int e)
	{
		int nextPartitions = -1;
		
		Cluster c = getCluster(s, e - s);	
		if (c == null) {
		    return 1;
		}

		// Looks at later overlapping items of the same cluster and returns the smallest positive
		// column gap above this one, or -1 when there is none.
		for (int i = index + 1; i < v.size(); i++)
		{

            DayItem item = (DayItem)v.elementAt(i);

            int s2 = item.getStart();
            int d2 = item.getDuration();
            int e2 = item.getEnd();
			
			//check to see if we are in a overlap situation

			boolean inMyRegion = 
			(s < s2 && e > s2) || 
			(s >= s2 && s < e2);
			
			if (inMyRegion) 
			{
				//if we are in our region do we belong to the same cluster as item
				//Note that we could possibly overlap two clusters the first cluster
				//we match up to is the only cluster we will match up to as 
				//down below we only check to see if our occIndex is < its occIndex and if it is we store the minimum
				//as the offset
				Cluster c2 = getCluster(s2, d2);
				if (c == c2) 
				{
					int occIndex2 = getOccupancyIndex(v, i, s2, e2);
					//only occupants at a higher index count
					if (occIndex2 > occIndex) 
					{
						int diff = occIndex2 - occIndex;
						// Any value below 1 means nothing has been found yet, so the first
						// positive difference is taken as-is.
						if (nextPartitions < 1) 
						{
							nextPartitions = diff;
						}
						else 
						{
							if (diff < nextPartitions) {
								nextPartitions = diff;
							} 
						}
					}
				}	
			}	
		}
		return nextPartitions;
	}
	
	private int getOffsetToLastOccupant(Vector v, int index, int occIndex, int s, int e) {
		int lastPartitions = -1;
		
		Cluster c = getCluster(s, e - s);	
		if (c == null) {
		    return 1;
		}

		// Mirror of the next-occupant search: scans earlier items for the nearest lower column;
		// returns -1 when nothing lies to the left.
		for (int i = index - 1; i >= 0; i--) {
            DayItem item = (DayItem)v.elementAt(i);

            int s2 = item.getStart();
            int d2 = item.getDuration();
            int e2 = item.getEnd();

			boolean inMyRegion = 
			(s2 >= s && s2 < e) || 
			(e2 >= s && e2 < e) || 
			(s2 < s && e2 >= e) ;
			
			if (inMyRegion) {
				//check to see if we are in the same cluster
				Cluster c2 = getCluster(s2, d2);
				if (c == c2) {
					//in same cluster so check to see where we are in relation
					//hence is the pos of our partition
					int occIndex2 = getOccupancyIndex(v, i, s2, e2);
					// A same-column earlier item gives a difference of 0 and is ignored; only
					// strictly lower columns count.
					if (occIndex2 >= 0 && occIndex2 < occIndex) {
						int diff = occIndex - occIndex2;
						if (lastPartitions < 1) {
							lastPartitions = diff;
						}
						else {
							if (diff < lastPartitions) {
								lastPartitions = diff;
							} 
						}
					}
				}	
			}	
		}
		return lastPartitions;
	}

    public void setEventVisible(Object id, boolean visible) {
        Object o = dayItems.get(id);
        if (o == null) {
            System.out.println("DiaryDayModel setEventVisible " + visible + " for Event " + id + " which does not exist!");
            return;
        }
        DayItem dI = (DayItem)o;
        dI.setVisible(visible);
    }

    public void updateEvent(Object id, int newStart, int newDur) {
        if (newDur < MINIMUM_EVENT_DURATION) {
            newDur = MINIMUM_EVENT_DURATION;
        }


        Object o = dayItems.get(id);
        if (o == null) {
            return;
        }

        DayItem dI = (DayItem)o;
        if (dI != null) {
            dI.setStart(newStart);
            dI.setDuration(newDur);
            //put into new slot by removing and adding again, then recalc
            dayList.remove(dI);

            boolean wasInserted = false;
            for (int i = 0; i < dayList.size(); i++) {
                DayItem tmp = (DayItem)dayList.elementAt(i);
                if (newStart <= tmp.getStart()) {
                    dayList.insertElementAt(dI, i);
                    wasInserted = true;
                    break;
                }
            }
            if (!wasInserted) {
                dayList.addElement(dI);
            }

            recalc();
        }
    }

    /**
     * Rebuilds clusters from scratch in start order, which is required because clusters only ever
     * grow and cannot be split.
     */
    private void recalc() {
        clusters.clear();

        occupancy.clear();
        occupancyIndex.clear();

        for (int i = 0; i < dayList.size(); i++) {
            DayItem item = (DayItem)dayList.elementAt(i);

            Cluster c = getCluster(item.getStart(), item.getDuration());
            if (c == null) {
                addCluster(item.getStart(), item.getDuration());
            }
            else {
                extendCluster(item.getStart(), item.getDuration());
                joinOverLappingClusters();
            }
        }

    }

	/*
	 * Removes a procedure group from the model
	 */
	public boolean removeProcedureGroup(Object uid) {
        Object o = dayItems.get(uid);
        if (o == null) {
            return false;
        }

        dayItems.remove(uid);
        dayList.removeElement(o);
        recalc();
        return true;
    }

	/**
	 * Unlike addItem, neither negative times nor short durations are adjusted here.
	 */
	public boolean addDayItem(Object uid, Object data, int start, int duration) {
		DayItem di = new DayItem(uid, data, start, duration);
		dayItems.put(uid, di);
		boolean wasInserted = false;
        for (int i = 0; i < dayList.size(); i++) {
            DayItem tmp = (DayItem)dayList.elementAt(i);
            if (start <= tmp.getStart()) {
                dayList.insertElementAt(di, i);
                wasInserted = true;
                break;
            }
        }
        if (!wasInserted) {
            dayList.addElement(di);
        }
		recalc();
		return true;
	}

    /**
     * After dispose the model cannot be used again; any further call fails on the nulled
     * collections.
     */
    public void dispose() {
        try {dayItems.clear();}catch (Exception x) {}
        dayItems = null;
        try {dayList.clear();}catch (Exception x) {}
        dayList = null;
        try {occupancy.clear();}catch (Exception x) {}
        occupancy = null;
        try {occupancyIndex.clear();}catch (Exception x) {}
        occupancyIndex = null;
    }

    //************
    // classes
    //***********

    private class Cluster {
        private int startTime;
        private int endTime;
        private int members;

        public Cluster(int s, int d) {
            startTime = s;
            endTime = s + d;
            members = 1;
        }
        public int getStart() {
            return startTime;
        }
        public void setStart(int v) {
            startTime = v;
        }
        public int getEnd() {
            return endTime;
        }
        public void setEnd(int v) {
            endTime = v;
        }
        public void addMember() {
            members++;
        }
        public void addMembers(int nMembers) {
            members += nMembers;
        }
        public int size() {
            return members;
        }
    }
}
