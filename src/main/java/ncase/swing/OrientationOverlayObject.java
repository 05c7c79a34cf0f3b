package ncase.swing;

import java.awt.Point;

import javax.swing.JComponent;

import ncase.util.NCaseUI;

/** An {@link OverlayObject} holding an orientation label, positioned
  * relative to its parent component.
  */
public class OrientationOverlayObject
	extends OverlayObject
{
	// Constructors
	
	public OrientationOverlayObject(JComponent src, String orient, int colorIndex)
	{
		// Position -1,-1 is replaced below for colorIndex 1, 3, 5 and 7; other indices keep the
		// position the superclass derives.
		super(src, NCaseUI.getInteger("Tv.orientationColorIndex"), orient, -1, -1, colorIndex);

		// need to modify centering dependent on orientation type
		switch (colorIndex)
		{
			case 1:
				x = 0.5;
				break;

			case 3:
				x = 1.0;
				y = 0.5;
				break;

			case 5:
				x = 0.5;
				y = 1.0;
				break;

			case 7:
				y = 0.5;
				break;
		}

		// Coordinates are fractions of the parent size, so 1.0 is the far edge.
		setRelativeToParent(true);
		setIsMoveable(true);
		setDicomAssociation("[0x0020][0x0020]");
	}
	
	// Overides

	public Point getFocus()
	{
		return new Point(0, 0);
	}
}
