package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.DataSource;
import ncase.util.NCaseUI;

/**
 * HPWiz Destination Selector<P>
 *
 */

public class HPWizPubDestinationSelector extends DicomDestinationWidgetLoader{
	
	private int      selectedIndex;
	private String   selectedValue;
	private String   datasource;

	/**
	 *	HPWiz Destination Selector
	 *	Creates a HPWiz destination settings selection interface
	 */

	public HPWizPubDestinationSelector(Dimension windowSize ) {

		super(windowSize);

		setTitle( "HPWiz Destination Selector" );
		
		//load previous setting by of HangingProtocol library location from NCaseUI properties

		datasource = NCaseUI.getString("HangingProtocol.lib","Local Server");

		// The stored value is a query string; this maps it back to the display name the selector
		// shows. "Local Server" has no data source entry and keeps its own label. If several
		// entries match, the last one wins.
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
				// Index 0 is the local server entry and removes the stored library location.
				selectedIndex = getSelectedValueIndex();

				if(selectedIndex!=0){
					selectedValue = selectableValues[selectedIndex];

					for(int i=0; i < dicomDatasources.size(); i++){
						if(selectedValue.equals(((DataSource)dicomDatasources.elementAt(i)).name)){
							datasource = ((DataSource)dicomDatasources.elementAt(i)).queryString; 
						}
					}

					// Saves the query string, not the display name, so the constructor can map it
					// back to a name. If no name matches, the last loaded value is written again.
					NCaseUI.addProperty("HangingProtocol.lib", datasource);
				}
				else if(datasource != null){ // null while the constructor fills the combo box
					NCaseUI.removeProperty("HangingProtocol.lib");
				}
			}
		}catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

	}
}
