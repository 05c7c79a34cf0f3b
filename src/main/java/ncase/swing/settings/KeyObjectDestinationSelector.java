package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.DataSource;
import ncase.util.NCaseUI;

/**
 * KO Destination Selector<P>
 *
 */

public class KeyObjectDestinationSelector extends DicomDestinationWidgetLoader{

	private int      selectedIndex;
	private String   selectedValue;
	private String   datasource;

	/**
	 * Key Object Destination Selector
	 * Creates a Key Object destination settings selection interface
	 */

	public KeyObjectDestinationSelector(Dimension windowSize ) {

		super(windowSize);

		setTitle( "Key Object Destination Selector" );
		
		//load previous setting of key object destination from NCaseUI properties

		datasource = NCaseUI.getString("chosensubset.path","Local Server");

		// The stored value is a query string, mapped back to its display name here. "Local Server"
		// keeps its own label, and when several entries match, the last one wins.
		for(int i=0; i < dicomDatasources.size(); i++){
			if(datasource.equals(((DataSource)dicomDatasources.elementAt(i)).queryString)){
				selectedValue = ((DataSource)dicomDatasources.elementAt(i)).name;
			}
			else if (datasource.equals("Local Server")){
				selectedValue="Local Server";
			}
		}
		
		setSelectedValue(selectedValue);

	}

	public void itemStateChanged(ItemEvent event){

		super.itemStateChanged(event);

		try{
			if(event.getStateChange() == ItemEvent.SELECTED) {
				// Index 0 is the local server entry and removes the stored destination.
				selectedIndex = getSelectedValueIndex();

				if(selectedIndex!=0){
					selectedValue = selectableValues[selectedIndex];

					for(int i=0; i < dicomDatasources.size(); i++){
						if(selectedValue.equals(((DataSource)dicomDatasources.elementAt(i)).name)){
							datasource = ((DataSource)dicomDatasources.elementAt(i)).queryString; 
						}
					}

					// Stores the query string, not the display name. The property key is lower
					// case and spelled differently from the chosenSubset keys.
					NCaseUI.addProperty("chosensubset.path", datasource);
				}
				else if(datasource != null){ // null while the constructor fills the combo box
					NCaseUI.removeProperty("chosensubset.path");
				}
			}
		}catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

	}
}
