/*
 * Draws one column heading as itself: an optional icon at the left, then the translated field
 * name, cut short with ".." when it does not fit. The name is set by setText, or by the first
 * render call if none is set. The preferred width comes from the model's visible-field width when
 * it is nonzero, otherwise from setPreferredWidth.
 */
package ncase.tree;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import ncase.util.NCaseUI;

public class PatientTitleFieldRenderer extends JComponent implements TableCellRenderer {
	private QueryListModel model;
	private int column;
	private String text;

	private boolean iconEnabled = true;
	private Icon icon;
	private boolean isSelected;
	private int myPreferredWidth;
	private Font font;

	/**
	 * Colors and font come from NCaseUI settings, so every heading shares them.
	 */
	public PatientTitleFieldRenderer() {
		setBackground(NCaseUI.getColor("PatientTree.titleBackgroundColor"));
		setForeground(NCaseUI.getColor("PatientTree.titleColor"));
		font = NCaseUI.getFont("PatientTreeTitle.font", Font.decode("ariel-plain-12"));
		setFont(font);
		setOpaque(true);
		myPreferredWidth = 0;
	}

	public void setText(String s) {
		text = s;
	}
	public String getText() {
		return text;
	}

	public void setTypeIconVisible(boolean f) {
		iconEnabled = f;
	}

	/**
	 * Returns this same component for every cell. It fills text only while text is still null, so
	 * after the first call the value is ignored; a null value gives a run of spaces.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (text == null)
			if (value != null)
				text = value.toString();
			else
				text = "           ";
		return this;
	}

	/**
	 * Any icon that is not a Thumbnail, null included, is wrapped in an 18×18 Thumbnail.
	 */
	public void setIcon(Icon icon) {
		if (icon instanceof Thumbnail)
			this.icon = icon;
		else {
			this.icon = new Thumbnail(icon);
			((Thumbnail)this.icon).setPreferredSize(new Dimension(18,18));
		}
	}

	public void setSelected(boolean f) {
		isSelected = f;
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		Insets i = new Insets(0,0,0,0);

		super.paint(g);

		int leftIconWidth = 0;
		if (iconEnabled && icon != null) {
			leftIconWidth = icon.getIconWidth();
			int leftIconY = (d.height - icon.getIconHeight()) / 2;
			icon.paintIcon(this,g,2,leftIconY);
		}
		int x = i.left + leftIconWidth + 4;

		g.setColor(getForeground());
		String name;
		if ("Other Patient IDs".equalsIgnoreCase(text)) {
			name = NCaseUI.getPrincipleOtherIDName(text);
		} else {
			name = NCaseUI.getTranslation(text);
		}
		Font font = this.font;
		// canDisplayUpTo returns a non-negative index when some character cannot be shown, so a
		// font that can show the name is looked up.
		if (font.canDisplayUpTo(name) >= 0) {
			font = NCaseUI.getCapableFont("PatientTreeTitle.font", name, font);
		}
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		int textLength = name.length();
		String text = name;
		int textWidth = x + fm.stringWidth(name);

		// Drops characters until the text fits, then replaces the last two kept with "..". If 7
		// characters fit, 5 are drawn plus "..".
		while (textWidth > d.width && textLength >= 2) {
			text = name.substring(0,--textLength);
			textWidth = x + fm.stringWidth(text);
		}

		if (textLength < name.length()) {
			if (textLength > 2)
				text = text.substring(0,textLength-2) + "..";
			else
				text = "..";
		}

		// Centers the text vertically by placing its baseline one descent above the lower gap.
		g.drawString(text,x,d.height-(fm.getDescent() + ((d.height-fm.getHeight())/2)));
	}

	public void setModel(QueryListModel m, int col) {
		model = m;
		column = col;
	}

	public String toString() {
		return text;
	}

	public void setPreferredWidth(int w) {
		myPreferredWidth = w;
	}

	/**
	 * Measures the text plus 4 px and the insets, or 128 px when there is no text. A nonzero model
	 * width replaces the value stored by setPreferredWidth, and any positive stored width
	 * overrides the measured one.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		Insets i = getInsets();
		try {
			FontMetrics fm = getFontMetrics(font);
			if (text != null)
				d = new Dimension(4+fm.stringWidth(text)+i.left+i.right,fm.getHeight()+i.top+i.bottom+4);
			else
				d = new Dimension(i.left+i.right+128,fm.getHeight()+i.top+i.bottom+4);
		} catch (Exception e) {}
		if (model != null) {
			int pw = model.getFields().getPreferredVisibleFieldWidth(column);
			if (pw != 0) myPreferredWidth = pw;
		}
		if (myPreferredWidth > 0) d.width = myPreferredWidth;
		return d;
	}

	public void setFont(Font f) {
		font = f;
	}

}
