/*
 * Draws every column header as the same centered, opaque label, whose colors, font and light gray
 * line border are fixed when the renderer is built.
 */
package ncase.forms.ps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class PSTableHeaderRenderer implements TableCellRenderer{
	private JLabel label=null;
	public PSTableHeaderRenderer(Color background,Color foreground, Font font){	
		label=new JLabel();
		label.setOpaque(true);
		label.setBackground(background);
		label.setForeground(foreground);
		label.setFont(font);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Only the text changes per header; a value that is not a String makes the cast throw
		// ClassCastException.
		label.setText((String)value);
		return label;
	}

}
