package ncase.swing.settings;

import java.awt.Dimension;
import java.util.Vector;

/**
 * WidgetLoader for selecting DICOM datasources: the RIS loader over the "dicom" datasources.
 *
 */
public class DicomDestinationWidgetLoader extends RisDestinationWidgetLoader {

    /**
     * The same Vector as risDatasources, so the two fields always refer to one list.
     */
    protected Vector dicomDatasources;

    public DicomDestinationWidgetLoader(Dimension preferredSize) {
        super(preferredSize, "dicom", "Dicom Destinations", "Dicom Datasources :");
        // Same order as selectableValues, shifted by one for "Local Server" at index 0.
        dicomDatasources = risDatasources;
    }
}
