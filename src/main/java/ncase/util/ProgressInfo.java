/*
 * Plain holder for series and image progress counters, which toString shows as current/total
 * pairs.
 */
package ncase.util;

public class ProgressInfo
{
	public boolean isSeriesOp;
	public int numberOfSeries;
	public int seriesNumber;
	public String seriesName;
	public int numberOfImages;
	public int imageNumber;

	public String toString() {
		return "ProgressInfo["+isSeriesOp+","+seriesNumber+"/"+numberOfSeries+","+imageNumber+"/"
   		+numberOfImages+","+seriesName+"]";
	}
}
