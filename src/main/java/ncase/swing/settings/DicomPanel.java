package ncase.swing.settings;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * The DicomPanel.
 *
 * Controls the settings/Dicom panel of the Settings Gateway.
 */
public class DicomPanel extends SettingsTreePanel {

	private static final long serialVersionUID=1L;
	/** group, setting, purpose, property */
	private static final String[][] SETTINGS = {
		{ "Encoding", "YBR Encoding", "The YBR photometric interpretation written for colour images: YBR_FULL_422 or YBR_PARTIAL_422.", "YBREncoding.Full422.enabled" }
	};

	public DicomPanel(){
		super("Dicom", SETTINGS);
	}

	/**
	 * The selector of a setting, by its index in SETTINGS.
	 */
	protected JPanel createSelector(int setting, Dimension size) {
		// One row in SETTINGS, one case here; their indexes must match.
		switch (setting) {
		case 0: return new YBRSelector(size).settingsSelectorPane();
		}
		// An index with no case gets an empty pane.
		return new JPanel();
	}
}
