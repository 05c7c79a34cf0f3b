/*
 * Supplies the PET/CT screen layouts to the shared screen-format chooser. init hands the table,
 * the key "PetCTFormat" and automatic grid layout to the base class's init.
 */
package ncase.swing;

import java.awt.Frame;

/**
 * PetCtFormat
 *
 */
public class PetCTFormatUI extends ScreenFormatUI {

	/**
	 * Each entry has three comma-separated parts: an icon image name, a grid expression and the
	 * caption shown to the user. Some entries share the same icon and grid and differ only in
	 * caption.
	 */
	public static final String fixedFormats[] = {
		"2x2.gif,2*2,Axials & MIP",
		"3x1.gif,3*1(1*2/1*2/1*1),Axials & Full Height MIP",
		"4x1.gif,4*1(1*1/1*1/1*1/1*2),Coronals & CT Cross Reference",
		"4x1.gif,4*1(1*1/1*1/1*1/1*2),Sagittals & CT Cross Reference",
		"2x2.gif,2*2,Fused Triangulation",
		"3x2.gif,3*2,Triangulation Pairs",
		"2x3.gif,2*3,Columns",
		"4x1.gif,4*1(1*1/1*1/1*1/1*4),Fused Triangulation & Axials",
		"2x2.gif,2*2,Functional Triangulation",
		"1x3.gif,1*3,Axial Filmstrip",
		"1x3.gif,2*1(1*3/1*1),Axial Filmstrip & MIP",
		"1x3.gif,1*3,Coronal Filmstrip",
		"1x3.gif,1*3,Sagittal Filmstrip",
		"2x1.gif,2*1,Both Axials Only"
	};
	
	/**
	 * Constructor
	 */
	public PetCTFormatUI(Frame parent) {
		super(parent);
	}

	/**
	 * init
	 */
	public void init() {
		init("PetCTFormat", fixedFormats, TvGridLayout.AUTO);
	}
}
