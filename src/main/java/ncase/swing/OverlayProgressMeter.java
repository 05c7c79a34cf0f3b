/*
 * Draws a bar whose filled part follows a percentage, with that number centred over it in the
 * foreground colour on a black shadow; setValue changes the number and repaints.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
* Shows how much of its parent's data has loaded.
*/
public class OverlayProgressMeter extends OverlayObject {

	private int percent;

	public OverlayProgressMeter(JComponent parent, int colorIndex, int percent) {
		super(parent, colorIndex, null, -1, -1, 0);
		setEnableExit(false);
		this.percent = percent;
	}

	public void setValue(int percent) {
		this.percent = percent;
		repaint();
	}

	public Dimension getPreferredSize() {
		return new Dimension(128, getFontMetrics(getScaledFont()).getHeight() + 2 * TEXT_MARGIN);
	}

	protected void paintOO(Graphics g, int x, int y, int w, int h) {
		Color c = getForeground();
		g.setColor(c);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 96));
		// The fill is clamped to 0 to 100 percent of the inner width, so with w = 128 and percent
		// 50 it is 124 * 50 / 100 = 62 pixels, while the text still shows the unclamped number.
		g.fillRect(x + 2, y + 2, (w - 4) * Math.max(0, Math.min(100, percent)) / 100, h - 4);
		g.setFont(getScaledFont());
		FontMetrics fm = g.getFontMetrics();
		String s = percent + "%";
		int tx = x + (w - fm.stringWidth(s)) / 2, ty = y + (h + fm.getAscent() - fm.getDescent()) / 2;
		g.setColor(Color.black);
		g.drawString(s, tx + 1, ty + 1);
		g.setColor(c);
		g.drawString(s, tx, ty);
	}
}
