/*
 * Combo box for choosing the default report destination, stored as a datasource's query string
 * under Report.defaultDestination. The constructor maps the saved query string back to a display
 * name to preselect it. Each selection maps the chosen name back to its query string, or removes
 * the property when the first, local entry is chosen.
 */
package ncase.swing.settings;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import ncase.util.DataSource;
import ncase.util.NCaseUI;

/**
 * Report destination selector
 * 
 */
public class ReportDestinationSelector extends DicomDestinationWidgetLoader {
    private int selectedIndex;

    private String selectedValue;

    private String datasource;

    public ReportDestinationSelector(Dimension preferredSize) {
        super(preferredSize);
        this.setTitle("Report Destination Selector");
        datasource = NCaseUI.getString("Report.defaultDestination",
                "Local Server");
        // If no datasource matches, selectedValue stays null and setSelectedValue leaves the combo
        // box as it was; the Local Server branch can only run when at least one datasource exists.
        for (int i = 0; i < dicomDatasources.size(); i++) {
            if (datasource
                    .equals(((DataSource) dicomDatasources.elementAt(i)).queryString))
                selectedValue = ((DataSource) dicomDatasources.elementAt(i)).name;
            else if (datasource.equals("Local Server"))
                selectedValue = "Local Server";
        }
        setSelectedValue(selectedValue);
    }

    public void itemStateChanged(ItemEvent ie) {
        // The index read below is the one the base listener stored on the DESELECTED event that
        // JComboBox fires just before this SELECTED event.
        super.itemStateChanged(ie);
        try {
            if (ie.getStateChange() == ItemEvent.SELECTED) {
                selectedIndex = getSelectedValueIndex();
                // Index 0 is the local server entry and removes the property.
                // A name with no matching datasource saves the previously held queryString.
                if (0 != selectedIndex) {
                    selectedValue = selectableValues[selectedIndex];
                    for (int i = 0; i < dicomDatasources.size(); i++) {
                        if (selectedValue
                                .equals(((DataSource) dicomDatasources
                                        .elementAt(i)).name)) {
                            datasource = ((DataSource) dicomDatasources
                                    .elementAt(i)).queryString;
                        }
                    }
                    NCaseUI.addProperty("Report.defaultDestination", datasource);
                } else if (null != datasource) { // null while the constructor fills the combo box
                    datasource = "Local Server";
                    NCaseUI.removeProperty("Report.defaultDestination");
                }
            }
        } catch (ArrayIndexOutOfBoundsException ae) {
            ae.printStackTrace();
        }
    }
}
