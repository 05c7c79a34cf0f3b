package ncase.swing.diary.childrenGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * The outline dragged over the diary while a request is dropped (colour 0), a booking is moved
 * or resized (1) or a background item is moved or resized (2).
 */
public class DiaryMovingPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The colours are translucent (alpha 140), so the diary shows through the outline.
	 */
	private static final Color[] COLORS = {
		new Color(170, 129, 255, 140), new Color(109, 143, 255, 140), new Color(255, 182, 83, 140)};

	private Color color = COLORS[0];

	public DiaryMovingPanel() {
		setOpaque(false);
		setLayout(null);
	}

	public void setPanelColor(int index) {
		// An index outside 0 to 2 falls back to the request colour.
		color = COLORS[(index >= 0 && index < COLORS.length) ? index : 0];
		repaint();
	}

	public void setPanelBounds(int x, int y, int width, int height) {
		// A resize never turns the outline inside out.
		setBounds(x, y, Math.max(width, 1), Math.max(height, 1));
	}

	public void setPanelSize(Dimension size) {
		setSize(size);
	}

	public void paintComponent(Graphics g) {
		Dimension size = getSize();
		g.setColor(color);
		g.fillRoundRect(0, 0, size.width, size.height, 10, 10);
		g.setColor(Color.darkGray);
		// The outline is one pixel smaller, so its right and bottom edges stay inside the panel.
		g.drawRoundRect(0, 0, size.width - 1, size.height - 1, 10, 10);
	}
}
