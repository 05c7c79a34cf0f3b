/*
 * Supplies ScreenFormatUI with four fixed grid formats, each an icon, layout spec and label, under
 * the TomoFormat key.
 */
package ncase.swing;

import java.awt.Frame;

public class TomoFormatUI extends ScreenFormatUI {

	public static final String[] fixedFormats =
	{
	"1x1.gif,1*1,FullScreen",
	"1x2.gif,1*2,Axials & Mip",
	"2x2.gif,2*2,Triangulation",
	"tomo1.gif,3*1(1*1/1*1/1*4),Wholebody",
	};
	
	public TomoFormatUI(Frame frame) {
		super(frame);
	}
	
	public void init() {
		init("TomoFormat", fixedFormats, TvGridLayout.AUTO);
	}
}
