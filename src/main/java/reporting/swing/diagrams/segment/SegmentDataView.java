/*
 * Text area whose whole text is replaced by each setData call.
 */
package reporting.swing.diagrams.segment;

import javax.swing.JTextArea;

public class SegmentDataView extends JTextArea {
	
	public void setData(String newData){
		setText(newData);
	}
}
