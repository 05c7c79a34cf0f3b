package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.DataSource;
import ncase.util.NCaseUI;

/**
 * Default RIS selector: stores the query string of the chosen RIS datasource as risservice.db.
 *
 */
public class DefaultRisSelector extends RisDestinationWidgetLoader {
    private boolean loaded; // false while the combo box is filled in the constructor

    public DefaultRisSelector(Dimension preferredSize) {
        super(preferredSize);
        this.setTitle("Default RIS Selector");
        // The stored value is a datasource query string, and "Local Server" when none is stored.
        String datasource = NCaseUI.getString("risservice.db", "Local Server");
        String selectedValue = null;
        // Maps the stored query string back to the name shown. A match gives the datasource name;
        // otherwise a stored "Local Server" gives that label. With an empty list, null is
        // selected.
        for (int i = 0; i < risDatasources.size(); i++) {
            if (datasource.equals(((DataSource) risDatasources.elementAt(i)).queryString))
                selectedValue = ((DataSource) risDatasources.elementAt(i)).name;
            else if (datasource.equals("Local Server"))
                selectedValue = "Local Server";
        }
        setSelectedValue(selectedValue);
        // Set last, so the selection made above removes nothing.
        loaded = true;
    }

    public void itemStateChanged(ItemEvent ie) {
        super.itemStateChanged(ie);
        // Index 0, "Local Server", removes the stored RIS once the selector is loaded.
        int selectedIndex = getSelectedValueIndex();
        // Indexes above 0 are the datasources shifted by one.
        if (ie.getStateChange() == ItemEvent.SELECTED && selectedIndex > 0) {
            NCaseUI.addProperty("risservice.db",
                    ((DataSource) risDatasources.elementAt(selectedIndex - 1)).queryString);
        } else if (loaded && ie.getStateChange() == ItemEvent.SELECTED && selectedIndex == 0) {
            NCaseUI.removeProperty("risservice.db");
        }
    }
}
