/*
 * Overlay label showing short text in large bold type on a light grey rounded tile. It is fixed in
 * place but snappable, positioned relative to its parent and tied to a DICOM attribute. Its size
 * follows the text width, and its focus point is the top centre of that size.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

import ncase.util.NCaseUI;

public class LateralityOverlayObject extends OverlayObject 
{
	private String leftOrRight;
	private Font font;
	
	public LateralityOverlayObject(JComponent pressable, String textValue, int index) 
	{
		// Passes an empty text and -1 for two values to the overlay base, with an integer read
		// from NCaseUI under an orientation colour key.
		super(pressable, NCaseUI.getInteger("Tv.orientationColorIndex"), "", -1, -1, index);
		leftOrRight = textValue;
		font = new Font("Arial",Font.BOLD, 32);
		setIsMoveable(false);
		setIsSnappable(true);
		setRelativeToParent(true);
		setEnableExit(false);
		setDicomAssociation("[0x0020][0x0060]");
	}
	
	public void paint(Graphics g)
	{
		Dimension dim = getSize();
		
		g.setColor(Color.lightGray);
		g.fillRoundRect(0,0, dim.width, dim.height, 4,6);
		
		g.setFont(font);
		g.setColor(Color.white);
		// Drawing white one pixel up-left, then black, gives a shadowed look, and baseline 28 fits
		// the 32 px height.
		g.drawString(leftOrRight, 3, 27);
		g.setColor(Color.black);
		g.drawString(leftOrRight, 4, 28);
	}
	
	public Dimension getPreferredSize()
	{
		// Covers the time before the constructor assigns the font and text.
		if(font == null || leftOrRight == null)
			return new Dimension(32, 32);
		FontMetrics fontMet = this.getFontMetrics(font);
		int stringWidth = fontMet.stringWidth(leftOrRight) + 10;
		// width of the text plus margins, fixed height
		return new Dimension(fontMet.stringWidth(leftOrRight) + 8, 32);
	}
	
	public Rectangle getFocusBounds()
	{
		Dimension preferredSize = getPreferredSize();
		return new Rectangle(0,0, preferredSize.width, preferredSize.height);
	}
	
	public Point getFocus()
	{
		Dimension preferredSize = getPreferredSize();
		// Top centre, so a 40 px wide tile gives (20, 0).
		return new Point(preferredSize.width/2, 0);
	}
}
