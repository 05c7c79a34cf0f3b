/*
 * Lays out heading labels beside a 32x32 icon painted at the top left, and passes actions from
 * child controls to one listener as strings taken from each control's action client property, with
 * =true or =false added for checkboxes.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.tree.Thumbnail;

public class HeadedPanel extends JPanel implements ActionListener {
	private Icon icon;
	protected Font plain, bold, small;
	protected ActionListener listener;

	public HeadedPanel() {
		setLayout(null);
		plain = new Font("dialog", Font.PLAIN, 14);
		bold = new Font("dialog", Font.BOLD, 14);
		small = new Font("dialog", Font.PLAIN, 11);
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Icons that are not a Thumbnail get wrapped so the size can be set; the first two headings
	 * sit right of the icon at x 48, later ones at x 8, each 18 pixels lower, e.g. three headings
	 * land at y 8, 26 and 44.
	 */
	public void setHeading(Icon icon, String[] headings) {
		if (!(icon instanceof Thumbnail)) {
			icon = new Thumbnail(icon);
		}
		((Thumbnail) icon).setPreferredSize(new Dimension(32, 32));
		this.icon = icon;
		int x = 48;
		int y = 8;
		int width = 420;
		for (int i = 0; i < headings.length; i++) {
			JLabel text = new JLabel(headings[i]);
			text.setFont(plain);
			text.setBounds(x, y, width, 18);
			text.setForeground(Color.black);
			add(text);
			y += 18;
			if (i == 1) {
				x = 8;
				width = 460;
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Sources without an action property are ignored; a checkbox with action show sends
		// show=true when ticked.
		Object actionObject = (((JComponent) source).getClientProperty("action"));
		if (actionObject == null) {
			return;
		}
		String action = (String) actionObject;
		if (source instanceof JCheckBox) {
			boolean checked = ((JCheckBox) source).isSelected();
			action += "=" + checked;
		}
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
						action));
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		// Drawn after the children so it stays on top of them.
		if (icon != null) {
			icon.paintIcon(this, g, 8, 8);
		}
	}
}
