package com.lib.reporting;

import java.awt.Color;
import java.awt.Font;

/**
 * Colours and fonts of the reporting screens.
 */
public class DataBag {
	/** the glass laid over the reporting screen while a rendered report is open */
	public static final Color REP_CR_GLASS = new Color(96, 96, 96, 160);
	/**
	 * Text on the glass, and the bold 16 pt font of the form's title.
	 */
	public static final Color REP_CR_GLASS_TXT = Color.white;
	public static final Font REP_FT_S16_B = new Font("Dialog", Font.BOLD, 16);
}
