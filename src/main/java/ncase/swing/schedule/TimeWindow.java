package ncase.swing.schedule;

/**
 * represent the time window to be shown in the schedule.
 */
public class TimeWindow{

    private long start;
    
    private long seconds;
    
    private double pixelsPerMinute;
    
    public TimeWindow(){
        super();
        start = System.currentTimeMillis();
        // Defaults to one full day of 86400 seconds, starting now, at 4 pixels per minute.
        seconds = 24 * 60 * 60;
        pixelsPerMinute = 4;
    }
}
