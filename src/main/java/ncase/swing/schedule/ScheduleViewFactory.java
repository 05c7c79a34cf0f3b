package ncase.swing.schedule;

public class ScheduleViewFactory {

    /**
     * 
     * @param aName for the type of schedule, "diary" for a diary view
     * @return a component for the give schedule view
     */
    public static ScheduleView getView(String aName) {
        // Any name other than "diary", including null, gives a month planner.
        if("diary".equalsIgnoreCase(aName)) {
            return new DiaryView();
        } else {
            return new MonthPlanner();
        }
    }
    
}
