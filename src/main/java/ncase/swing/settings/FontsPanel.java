/*
 * Fonts branch of the Settings Gateway: SETTINGS rows become leaves of a tree grouped by their
 * first column, and the row index of a selected leaf picks the font selector that createSelector
 * builds.
 */
package ncase.swing.settings;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * The FontsPanel.
 *
 * Controls the settings/Fonts panel of the Settings Gateway.
 */
public class FontsPanel extends SettingsTreePanel {

	private static final long serialVersionUID=1L;
	/** group, setting, purpose, property */
	private static final String[][] SETTINGS = {
		{ "Patient List", "Main Font", "The font of the entries of the patient list.", "PatientTree.font" },
		{ "Patient List", "Title Font", "The font of the titles of the patient list.", "PatientTreeTitle.font" },
		{ "Patient Registration", "Main Font", "The font of the fields of the patient registration form.", "PatRegForm.font" },
		{ "Patient Registration", "Title Font", "The font of the titles of the patient registration form.", "PatRegFormTitle.font" },
		{ "Image", "Annotation Font", "The font of the annotations on the image display window.", "TV.annotationFont" }
	};

	public FontsPanel(){
		super("Fonts", SETTINGS);
	}

	/**
	 * The selector of a setting, by its index in SETTINGS.
	 */
	protected JPanel createSelector(int setting, Dimension size) {
		// The case numbers follow the row order of SETTINGS, so adding or reordering a row means
		// changing its case here too; the PatientTree.font row, index 0, opens PatientListFont.
		switch (setting) {
		case 0: return new PatientListFont(size).settingsSelectorPane();
		case 1: return new PatientListTitleFont(size).settingsSelectorPane();
		case 2: return new PatRegNormFont(size).settingsSelectorPane();
		case 3: return new PatRegTitleFont(size).settingsSelectorPane();
		case 4: return new TVAnnotationFontSelector(size).settingsSelectorPane();
		}
		// An index without a case gets an empty pane rather than null.
		return new JPanel();
	}
}
