/*
 * Combo box listing the datasources of one type, ris by default or another type through the
 * protected constructor, with a fixed Local Server entry first. Names fill selectableValues and
 * the matching DataSource objects fill risDatasources, so combo entry k corresponds to
 * risDatasources element k-1.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.util.Vector;

import ncase.util.DataSource;
import ncase.util.NCaseUI;

/**
 * WidgetLoader for selecting RIS datasources.
 *
 */
public class RisDestinationWidgetLoader extends SingleComboWidget {

    protected String selectableValues[];
    protected Vector risDatasources = new Vector();    
    public RisDestinationWidgetLoader(Dimension preferredSize) {
        this(preferredSize, "ris", "IIS Destinations", "IIS Datasources :");
    }

    /** For the datasources of another type, such as "dicom". */
    protected RisDestinationWidgetLoader(Dimension preferredSize, String type, String title, String prompt) {
        super(preferredSize);
        // This must run before setComboBox, which reads selectableValues; risDatasources already
        // exists because field initialisers run right after the super call.
        loadRISDestinations(type);
        this.setTitle(title);
        setComboBox(prompt, selectableValues);
    }

    protected void loadRISDestinations(String type) {
        Vector dataSources = NCaseUI.getDataSources();

        int numRISDatasources = 0;
        // The first pass only counts matches to size the array; with 2 of 5 datasources matching,
        // the array gets 3 slots.
        for (int i = 0; i < dataSources.size(); i++) {
            if (type.equalsIgnoreCase(
                    ((DataSource)dataSources.elementAt(i)).type)){
                numRISDatasources++;
            }
        }
        selectableValues = new String[numRISDatasources + 1];

        int j = 0;
        selectableValues[j++] = "Local Server";
        for (int i = 0; i < dataSources.size(); i++) {
            if (type.equalsIgnoreCase(
                    ((DataSource)dataSources.elementAt(i)).type)){
            	risDatasources.add((DataSource)dataSources.elementAt(i));
                selectableValues[j++] =
                        ((DataSource)dataSources.elementAt(i)).name;
            }
        }
    }
}
