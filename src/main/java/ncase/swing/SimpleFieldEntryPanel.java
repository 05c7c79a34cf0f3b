/*
 * Builds a fixed-size, single-row entry line: a front icon, a right-aligned label, an entry editor
 * and a clickable end icon. The layout is null, so doLayout places every child by hand from the
 * panel's own size. A text field and a combo box are both always children; the useCombo flag
 * decides which one gets a size and focus, and the other is shrunk to zero and made unfocusable.
 * The setters change the child components directly.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

public class SimpleFieldEntryPanel extends JPanel {

	//GUI Stuff
	private Dimension dimension;
	private JLabel lblFieldIcon;
	private Thumbnail thnFieldIcon;
	private JLabel lblEndIcon;
	private Thumbnail thnEndIcon;
	private JLabel lblFieldName;
	private JTextField txfEntryField;
	private JComboBox cboEntryField;
	private boolean useCombo = false;

	public SimpleFieldEntryPanel() {
		this(new Dimension(400,30));
	}

	/**
	 * All four sizes are pinned to the same dimension so parent layouts cannot stretch or shrink
	 * the row.
	 */
	public SimpleFieldEntryPanel(Dimension dimension) {
		this.dimension = dimension;
		setSize(this.dimension);
		setPreferredSize(this.dimension);
		setMaximumSize(this.dimension);
		setMinimumSize(this.dimension);
		setLayout(null);
		setupPanel();
	}

	private void setupPanel() {
		setBackground(Color.white);

		thnFieldIcon = new Thumbnail(NCaseUI.getIcon("help.gif"));
		lblFieldIcon = new JLabel(thnFieldIcon);

		thnEndIcon = new Thumbnail(NCaseUI.getIcon("doctorro.gif"));
		// The end icon is laid out at a fixed 30x30 whatever the panel height.
		thnEndIcon.setPreferredSize(new Dimension(30,30));
		lblEndIcon = new JLabel(thnEndIcon);

		lblFieldName = new JLabel("Field Name Label : ");
		lblFieldName.setFont(new Font("Arial", Font.BOLD, 12));
		lblFieldName.setHorizontalAlignment(SwingConstants.RIGHT);
		lblFieldName.setForeground(Color.darkGray);
		txfEntryField = new JTextField();

		txfEntryField.setFont(new Font("Arial", Font.BOLD, 12));
		txfEntryField.setBorder(new CompoundBorder(new LineBorder(Color.lightGray, 1), new EmptyBorder(0,5,0,0)));
		txfEntryField.setForeground(Color.darkGray);
		cboEntryField = new JComboBox();
		cboEntryField.setFont(new Font("Arial", Font.BOLD, 12));

		this.add(lblFieldIcon);
		this.add(lblFieldName);
		this.add(txfEntryField);
		this.add(cboEntryField);
		this.add(lblEndIcon);

	}

	public void doLayout() {
		// The front icon is a square inset by 2 pixels, with side height minus 4; with no icon it
		// collapses to zero, so the label starts at x=4.
		if(lblFieldIcon.getIcon() != null) {
			lblFieldIcon.setSize(getSize().height - 4, getSize().height - 4);
			lblFieldIcon.setLocation(2, 2);
		} else {
			lblFieldIcon.setSize(0,0);
			lblFieldIcon.setLocation(2, 2);
		}
		// The label takes a third of the width left after the icon. At the default 400x30 size the
		// icon is 26 wide at x=2, so the label is (400-26-2-5)/3 = 122 wide and starts at x=30.
		lblFieldName.setSize((getSize().width-lblFieldIcon.getSize().width-lblFieldIcon.getLocation().x-5)/3, getSize().height - 4);
		lblFieldName.setLocation(lblFieldIcon.getLocation().x + lblFieldIcon.getSize().width + 2, 2);
		if(useCombo) {
			// The editor gets two thirds of the width left after the 105-pixel reserve. At 400x30
			// that is (400-26-2-105)*2/3 = 178 at x=154, which puts the end icon at x=352, ending
			// at 382.
			cboEntryField.setSize((getSize().width-lblFieldIcon.getSize().width-lblFieldIcon.getLocation().x-105)*2/3,
				getSize().height - 4);
			cboEntryField.setLocation(lblFieldName.getLocation().x + lblFieldName.getSize().width + 2, 2);
			// The hidden editor is zero-sized and unfocusable so keyboard focus skips it.
			txfEntryField.setFocusable(false);
			txfEntryField.setSize(0, 0);
			cboEntryField.setFocusable(true);
			lblEndIcon.setSize(30, 30);
			lblEndIcon.setLocation(cboEntryField.getLocation().x + cboEntryField.getSize().width + 20, 0);
		} else {
			txfEntryField.setSize((getSize().width-lblFieldIcon.getSize().width-lblFieldIcon.getLocation().x-105)*2/3,
				getSize().height - 4);
			txfEntryField.setLocation(lblFieldName.getLocation().x + lblFieldName.getSize().width + 2, 2);
			cboEntryField.setFocusable(false);
			cboEntryField.setSize(0, 0);
			txfEntryField.setFocusable(true);
			lblEndIcon.setSize(30, 30);
			lblEndIcon.setLocation(txfEntryField.getLocation().x + txfEntryField.getSize().width + 20, 0);
		}
	}

	/**
	 * Returns the location, in panel coordinates, of whichever editor useCombo selects.
	 */
	public Point getBoxLocation() {
		if(useCombo)
			return cboEntryField.getLocation();
		else
			return txfEntryField.getLocation();
	}

	public void setTextFont(Font font) {
		lblFieldName.setFont(font);
		txfEntryField.setFont(font);
		cboEntryField.setFont(font);
	}

	public void setLabelText(String label) {
		lblFieldName.setText(label);
	}

	public void setFieldText(String entry) {
		txfEntryField.setText(entry);
	}

	public void setEditable(boolean editable) {
		txfEntryField.setEditable(editable);
		cboEntryField.setEditable(editable);
	}

	public void addComboItem(String item) {
		cboEntryField.addItem(item);
		// The combo editor's foreground is set again each time a single item is added.
		cboEntryField.getEditor().getEditorComponent().setForeground(Color.darkGray);
	}

	public String getComboText() {
		// Reads the combo box editor's current text, which can differ from the selected list item
		// when the combo is editable.
		return (String)cboEntryField.getEditor().getItem();
	}

	public void addComboItem(String[] item) {
		for(int i=0; i<item.length; i++) {
			cboEntryField.addItem(item[i]);
		}
	}

	public void setFrontIcon(ImageIcon icon) {
		// A null icon clears the label, and doLayout then collapses the front icon; any other icon
		// is wrapped in a new Thumbnail.
		if(icon == null)
			lblFieldIcon.setIcon(icon);
		else {
			thnFieldIcon = new Thumbnail(icon);
			lblFieldIcon.setIcon(thnFieldIcon);
		}
	}

	public void setEndIcon(ImageIcon icon) {
		if(icon == null)
			lblEndIcon.setIcon(icon);
		else {
			thnEndIcon = new Thumbnail(icon);
			lblEndIcon.setIcon(thnEndIcon);
		}
	}

	public void useCombo(boolean onOff) {
		// Only the flag is stored; no relayout is requested, so the switch shows on the next
		// doLayout.
		useCombo = onOff;
	}

	public void addIconMouseLstnr(MouseListener mouseListener) {
		// Mouse listeners go on the end icon label only.
		lblEndIcon.addMouseListener(mouseListener);
	}

	public void removeIconMouseLstnr(MouseListener mouseListener) {
		lblEndIcon.removeMouseListener(mouseListener);
	}

	public JLabel getEndIcon() {
		return lblEndIcon;
	}
}
