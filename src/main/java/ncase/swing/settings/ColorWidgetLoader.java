package ncase.swing.settings;

import java.awt.Dimension;
import java.util.StringTokenizer;

/**
 * Settings pane for an opaque colour: the RGBA pane whose colour is given as "0xrrggbb", the
 * integer form that NCaseUI.getColor reads.
 */
public class ColorWidgetLoader extends TransparentColorWidgetLoader {
	private static final long serialVersionUID = 1L;

	public ColorWidgetLoader(Dimension dim) {
		super(dim);
	}

	protected String getSelectedColor() {
		// Each of the first three comma-separated values becomes one byte, so 255,128,0 gives
		// 0xff8000.
		StringTokenizer st = new StringTokenizer(super.getSelectedColor(), ",");
		int rgb = 0;
		// red, green and blue; the alpha is left out
		for (int i = 0; i < 3; i++) rgb = (rgb << 8) | Integer.parseInt(st.nextToken());
		// toHexString drops leading zeros, so the padding below keeps 0,0,255 as 0x0000ff rather
		// than 0xff.
		String hex = Integer.toHexString(rgb);
		while (hex.length() < 6) hex = "0" + hex;
		return "0x" + hex;
	}
}
