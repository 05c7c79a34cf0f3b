/*
 * Heading panel holding six preference tabs (menus, fonts, image, colors, tools and DICOM) in one
 * scrolling tab strip. The constructor builds every tab panel at once, adds them in display order,
 * then sets the heading icon and the two comment lines; doLayout places the tab pane by hand.
 */
package ncase.swing.settings;

import java.awt.Dimension;

import javax.swing.JTabbedPane;

import ncase.swing.HeadedPanel;
import ncase.util.NCaseUI;

/** The <code>PrefsPanel</code> class displays a panel that has different 
 * categories of preference tabs.
 */

public class PrefsPanel extends HeadedPanel {

	private static final long serialVersionUID = 1L;
	private JTabbedPane subTp;
	private MenusPanel pnlMenus;
	private FontsPanel pnlFonts;
	private ImagePanel pnlImage;
	private ColorPanel pnlColor;
	private ToolsPanel pnlTools;
	private DicomPanel pnlDicom;
	private String[] comments = new String [] {
			"Select and alter, user definable preferences for different options",
					"within Dicom Explorer."
			};
	
	public PrefsPanel() {
		
		initialisePanel();
		setFurniture();  
		addFurniture();
		setHeading(NCaseUI.getIcon("preferences.gif"), comments);
	}
	
	/** Method to initialise panel objects. */
	private void initialisePanel() {
		
		subTp = new JTabbedPane();				
		// All six tab panels are built here, so every tree and options pane exists before any tab
		// is shown.
		pnlMenus = new MenusPanel();
		pnlFonts = new FontsPanel();
		pnlImage = new ImagePanel();
		pnlColor = new ColorPanel();
		pnlTools = new ToolsPanel();
		pnlDicom = new DicomPanel();
	}
	
	/** Method to set objects furniture. */
	private void setFurniture() {
		
		// Scroll layout keeps the tabs on one row with scroll arrows instead of wrapping them into
		// extra rows.
		subTp.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
	}
	
	/** Method to add objects to panel */
	private void addFurniture() {
		
		// Titles go through the translation lookup, and the order of these calls fixes the tab
		// order.
		subTp.add(NCaseUI.getTranslation("Menus & Toolbars"), pnlMenus);
		subTp.add(NCaseUI.getTranslation("Fonts"), pnlFonts);
		subTp.add(NCaseUI.getTranslation("Image"), pnlImage);	
		subTp.add(NCaseUI.getTranslation("Colors"), pnlColor);
		subTp.add(NCaseUI.getTranslation("Tools"), pnlTools);
		subTp.add(NCaseUI.getTranslation("Dicom"), pnlDicom);
		add(subTp);
	}
	
	/**
	 * This replaces Container's default doLayout, which hands off to the layout manager, so only
	 * the tab pane's bounds are set here.
	 */
	public void doLayout() {
		
		Dimension mainSize = this.getSize();
		// Multiplying before dividing keeps integer precision; for an 800 by 600 panel the tab
		// pane is 780 by 540 at (10, 60), leaving a 10 pixel margin on each side and the top tenth
		// free above it.
		subTp.setSize((mainSize.width * 195) / 200, (mainSize.height * 9)/10);
		subTp.setLocation(mainSize.width / 80, mainSize.height / 10);
	}
}
