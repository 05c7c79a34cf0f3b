package ncase.swing.settings;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * The ColorPanel.
 *
 * Controls the settings/Colors panel of the Settings Gateway.
 */
public class ColorPanel extends SettingsTreePanel {

	private static final long serialVersionUID=1L;
	/** group, setting, purpose, property */
	private static final String[][] SETTINGS = {
		{ "Diary", "Tooltip Foreground", "The colour of the text of the diary tooltips.", "diary.tooltip.fg" },
		{ "Diary", "Tooltip Background", "The colour, with its transparency, of the background of the diary tooltips.", "diary.tooltip.bg" },
		{ "Image", "Selected Image", "The colour of the frame of the selected image on the image display window.", "TV.selectedColor" }
	};

	public ColorPanel(){
		super("Colors", SETTINGS);
	}

	/**
	 * The selector of a setting, by its index in SETTINGS.
	 */
	protected JPanel createSelector(int setting, Dimension size) {
		// The cases follow the rows of SETTINGS. A row added there needs a case here, and
		// reordering the rows means renumbering the cases.
		switch (setting) {
		case 0: return new TooltipFgColorChooser(size).settingsSelectorPane();
		case 1: return new TooltipBkgColorChooser(size).settingsSelectorPane();
		case 2: return new TvSelectedColorChooser(size).settingsSelectorPane();
		}
		// An index with no case gets an empty pane.
		return new JPanel();
	}
}
