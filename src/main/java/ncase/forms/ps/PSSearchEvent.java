/*
 * Mutable holder of one tool-panel request. A -1 or null value means unset. searchStart reads
 * dsName, mode and the start and end fields, while addSource reads the ds fields and dsTime.
 */
package ncase.forms.ps;

public class PSSearchEvent {

	public int mode = -1;
	public int dsTime = -1;
	public int sYear = -1;
	public int sMonth = -1;
	public int sDay = -1;
	public int sHour = -1;
	public int sMin = -1;
	public int sSec = -1;
	public int eYear = -1;
	public int eMonth = -1;
	public int eDay = -1;
	public int eHour = -1;
	public int eMin = -1;
	public int eSec = -1;
	
	public String dsName = null;
	public String dsCont = null;
	public String dsType = null;
	public String dsUser = null;
	public String dsPwrd = null;

}
