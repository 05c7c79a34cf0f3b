package ncase.swing.schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Holds a scheduled item
 *
 */
public class ScheduleItem extends Hdr {
    
    private String id;
    private long startTime;
    private int durationSecs;
    private boolean changable;
    private ScheduleItem nextItem = null;
    /**
     * Offset from this item's start to the next item's start, in seconds.
     */
    private long nextItemTimeStep = 0;
    
    /**
     * Create a new schedule item
     * @param id id string for the item
     * @param startTime time the item starts (ms since epoch)
     * @param durationSecs duration in seconds of the item
     * @param delta values copied into the item
     */
    public ScheduleItem(String id, long startTime, int durationSecs, Hashtable delta){
        this(id, startTime, durationSecs, delta, true);
    }
    
    /**
     * Create a new schedule item
     * @param id id string for the item
     * @param startTime time the item starts (ms since epoch)
     * @param durationSecs duration in seconds of the item
     * @param delta values copied into the item
     * @param changable whether the item can be changed
     */
    public ScheduleItem(String id, long startTime, int durationSecs, Hashtable delta, boolean changable){
        super();
        this.id = id;
        this.startTime = startTime;
        this.durationSecs = durationSecs;
        this.changable = changable;
        copy(delta);
    }
    
    /**
     * Get the start time as a normalized date string.
     * Format should be yyyyMMdd.
     * @return normalized date string.
     */
    public String getNormalizedStartDate(){
        return NCaseUI.getNormalizedDate(new Date(startTime));
    }
    
    public void setStartTime(long ttS){
        startTime = ttS;
    }
    
    public boolean isBeforeWindowEnd(DateWindow window){
        // The window ends getDays() calendar days after its start.
        return (startTime < window.getEnd());
    }
    
    public void setDuration(int newDuration){
        durationSecs = newDuration;
    }
    
    /**
     * Get the number of minutes after midnight when this item begins
     * @return the number of minutes after midnight that this item begins
     */
    public int getStartMinsAfterMidnight(){
        Calendar tnow = Calendar.getInstance();
        tnow.setTime(new Date(startTime));
        return tnow.get(Calendar.HOUR_OF_DAY) * 60 + tnow.get(Calendar.MINUTE);
    }
    
    /**
     * Get the item's start time in ms since epoch
     * @return the item's start time
     */
    public long getStartTime(){
        return startTime;
    }
    
    /**
     * Get the item's duration in minutes
     * @return the item's duration
     */
    public int getDurationMins(){
        // Integer division drops leftover seconds, e.g. 150 seconds gives 2 minutes.
        return durationSecs / 60;
    }
    
    /**
     * Get the item's ID
     * @return the item's ID
     */
    public String getID(){
        return id;
    }
    
    public boolean isChangable(){
        return changable;
    }
    
    public void setChangable(boolean changable){
        this.changable = changable;
    }
    
    public ScheduleItem getCopy(){
        return getCopy(true);
    }
    
    
    public ScheduleItem getCopy(boolean deep){
        // The copy gets a new id and copies its values from this item, which is passed as the
        // delta.
        ScheduleItem nn = new ScheduleItem(
                DicomDict.uniqueInstanceID(this),
                startTime,
                durationSecs,
                this,
                changable);
        if (deep){
            if (nextItem != null){
                // The next item is copied deeply, so a deep copy duplicates the whole chain after
                // this item.
                nn.addLink(nextItem.getCopy());
            }
        }
        return nn;
    }
    
    /**
     * Links recursively to the end item creating a chain
     * of linked items (a group)
     *
     * @param newLink new item to append to group
     */
    public void addLink(ScheduleItem newLink){
        if (nextItem == null){
            nextItem = newLink;
            // Only the first link sets a step; links further down set their own step relative to
            // the previous item.
            nextItemTimeStep = (nextItem.getStartTime() - startTime) / 1000;
        } else {
            nextItem.addLink(newLink);
        }
    }
    
    /**
     * insert a new link into the chain at a given position
     * where position 1 is immediatly after this item
     * and every increment to position is further down the chain
     * ex. getChainItem(1) == what nextItem would be for this item. etc.
     *
     * @param newLink item to insert into the chain
     * @param linkpos position in the chain to insert new item
     */
    public void insertLink(ScheduleItem newLink, int linkpos){
        // A position past the end of the chain, or 0 or less, appends the item at the end.
        if (linkpos > 1 && nextItem != null){
            nextItem.insertLink(newLink, linkpos - 1);
        } else if (linkpos == 1 && nextItem != null){
            // The new item is given the old remainder of the chain; if it already had links, the
            // remainder goes after its own chain.
            newLink.addLink(nextItem);
            nextItem = newLink;
            nextItemTimeStep = (newLink.getStartTime() - startTime) / 1000;
        } else {
            addLink(newLink);
        }
    }
    
    /**
     * Sequentialize the group, i.e. make all items follow each other
     * without temporal overlap.
     *
     * @param elapsed number of seconds between the end of one and the start of the next
     */
    public void sequentializeGroup(int elapsed){
        if (nextItem == null){
            return;
        }
        // Sets every step to this item's duration plus the gap, e.g. 600 seconds plus 60 gives a
        // step of 660.
        nextItemTimeStep = durationSecs + elapsed;
        nextItem.sequentializeGroup(elapsed);
    }
    
    /**
     * Make a group with all members having the same start time regardless of
     * duration of any item.
     */
    public void alignGroup(){
        if (nextItem == null){
            return;
        }
        nextItemTimeStep = 0;
        nextItem.alignGroup();
    }
    
    /**
     * @return number of minutes after the start of this item that
     * the next item in the group starts.
     */
    public int getStepMins(){
        return (int) (nextItemTimeStep / 60);
    }
    
    /**
     * @param mins number of minutes after the start of this item that
     * the next item in the group starts.
     */
    public void setStepMins(int mins){
        // The cast to long happens before multiplying so large minute counts do not overflow int.
        nextItemTimeStep = (long) mins * 60;
    }
    
    /**
     * Is this item linked to another item
     * @return if linked true
     */
    public boolean isLinked(){
        return (nextItem != null);
    }
    
    /**
     * get the number of items in the chain from this item
     * @return number of items in chain including this item
     */
    public int getChainLength(){
        int rtn = 1;
        if (nextItem != null){
            rtn += nextItem.getChainLength();
        }
        return rtn;
    }
    
    /**
     * Get the item at an offset position in the chain.
     *
     * @param offset position to fetch.
     *
     * @return item at position or null if no item at position.
     */
    public ScheduleItem getChainItem(int offset){
        // Offset 0 or any negative offset returns this item.
        if (offset <= 0){
            return this;
        }
        if (nextItem == null){
            return null;
        }
        return nextItem.getChainItem(offset - 1);
    }
    
    /**
     * Get all items in the group this item leads.
     *
     * @return list of items in group.
     */
    public ScheduleItem[] getGroup(){
        ScheduleItem[] rtn = new ScheduleItem[getChainLength()];
        for (int i = 0 ; i < rtn.length ; i++){
            rtn[i] = getChainItem(i);
        }
        return rtn;
    }
    
    /**
     * Clear all connections to the next items leaving only this item unconnected
     */
    public void unGroup(){
        if (nextItem != null){
            nextItem.unGroup();
        }
        nextItem = null;
    }
    
    /**
     * Check if this group or linked group contains any
     * non-modality items.  If all items are modality items
     * this method will return true.  Uses "[0x0008][0x0061]" as the modality
     * indicator.
     * @param allMods string of legal modalities.  Can be "", "*" or null to match
     * any modality or comma separated modalities to allow.
     * @return true if all items are modality items, otherwise false
     */
    public boolean containsOnlyModalities(String allMods){
        
        // An empty, null or "*" list accepts every modality without checking any item.
        if (allMods == null || allMods.length() < 1 || "*".equals(allMods) ){
            return true;
        }
        
        String mod = getString("[0x0008][0x0061]");
        if (mod != null && mod.length() >= 1){
            // The match is a substring test on the whole list, so a code that is part of a longer
            // listed code also passes.
            if (allMods.indexOf(mod) >= 0){
                if (nextItem != null){
                    return nextItem.containsOnlyModalities(allMods);
                }
            } else {
                return false;
            }
        } else {
            // An item with no modality value makes the whole chain fail.
            return false;
        }
        return true;
    }
}
