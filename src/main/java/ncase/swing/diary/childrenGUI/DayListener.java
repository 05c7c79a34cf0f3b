package ncase.swing.diary.childrenGUI;

/**
 *  Listener for diary day begin. It receives a time setting at a time.
 */
public interface DayListener {

  /** Set the start of a day. The int is the value in minutes.
	* The Object passed is the sender.
	*/
  public void setDayStartMins(Object ob, int dayStartMins);

}
