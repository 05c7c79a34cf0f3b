/*
 * Callbacks that child panels use to push chart data, request refreshes and change menu state.
 */
package ncase.forms.ps;

import java.awt.Color;

public interface PSContentListener {
	
	public void showChart(int type, String[] t, int[] n, Color[] c);
	
	public void refreshChartPanel(Object obj);
	
	public void menuUpdate(int state);

}
