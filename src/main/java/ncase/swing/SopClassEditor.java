/*
 * Edits a SOP class UID in a text field and, when the field gains focus, opens an undecorated
 * non-modal dialog just below it that lists the UIDs from DicomUID.getSupportedSOPClasses, grouped
 * under headings. The popup is nested as dialog, scroll pane, selector panel, one group panel per
 * heading and one entry panel per UID. The editor's action listener is passed down that chain, and
 * a pressed entry sends its UID back as the action command. actionPerformed then fills the field
 * and hides the popup, and the sopSelected flag keeps the returning focus from reopening it. The
 * tooltip shows the class's common name when setText matches a known UID; any edit resets it to
 * the maximum-length hint.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ncase.util.DicomUID;
import ncase.util.NCaseUI;

/**
 * <code>SopClassEditor</code> is the UI component for a SOP Class UID.
 * On focus it shows a drop-down list of the supported SOP classes to pick from.
 */
public class SopClassEditor extends TextEditorField implements ActionListener, FocusListener, MouseListener, DocumentListener {
	private SopList sopHelper;
	private boolean sopSelected = false;

	/**
	 * Creates a SopClassEditor that has columns space to edit.
	 * @param columns initial column space for the field.
	 */
	public SopClassEditor(int columns) {
		super(columns, 64);

		addFocusListener(this);
		addMouseListener(this);
		getDocument().addDocumentListener(this);
	}

	/**
	 * Action event when selecting a SOP entry.
	 */
	public void actionPerformed(ActionEvent ae) {
		// The flag is set before hiding so the focus that comes back to the field is skipped once
		// rather than reopening the popup.
		sopSelected = true;
		sopHelper.setVisible(false);
		setText(ae.getActionCommand());
	}

	/**
	 * Event sink for this component losing its focus.
	 */
	public void focusLost(FocusEvent fe) {
		// Temporary focus losses, such as switching windows, leave the popup showing.
		if (fe.isTemporary())
			return;

		if (sopHelper != null)
			sopHelper.setVisible(false);
	}

	/**
	 * Event sink for this component gaining its focus.
	 */
	public void focusGained(FocusEvent fe) {
		if (fe.isTemporary())
			return;

		if (sopSelected) {
			sopSelected = false;
			return;
		}

		// The popup is created once, on first focus, and then reused; inside a Dialog it is owned
		// by that dialog, otherwise by the parent frame from NCaseUI.
		if (sopHelper == null) {
			if (dialogClass == null) dialogClass = loadClass("java.awt.Dialog");
			Dialog d = (Dialog)SwingUtilities.getAncestorOfClass(dialogClass, this);
			if (d != null)
				sopHelper = new SopList(this, d, this);
			else
				sopHelper = new SopList(this, this);
			sopHelper.addActionListener(this);
		}
		sopHelper.setVisible(true);
	}

	/**
	 * If possible, displays the common name equivalent to the UID on the tooltip.
	 */
	public void setText(String text) {
		// super.setText fires document events that reset the tooltip, so the common-name tooltip
		// has to be set after it.
		super.setText(text);

		String name = DicomUID.getClassCommonName(text);
		if (name != null)
			setToolTipText(name);
		else
			resetToolTip();
	}

	public void removeUpdate(DocumentEvent de) {resetToolTip();}
	public void insertUpdate(DocumentEvent de) {resetToolTip();}
	public void changedUpdate(DocumentEvent de) {resetToolTip();}

	private void resetToolTip() {
		setToolTipText(NCaseUI.getTranslation("Maximum Length") + " " + maxCharLength);
	}

	public void mouseEntered(MouseEvent me) {}
	public void mouseExited(MouseEvent me) {}

	public void mouseReleased(MouseEvent me) {}
	public void mouseClicked(MouseEvent me) {}
	public void mousePressed(MouseEvent me) {}

	static Class dialogClass;
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// innerclasses
	private static class SopList extends Dialog {
		private final SopClassEditor editor;
		/**
		 * The component the popup lines up under and whose text getText and setText read and
		 * write.
		 */
		private Component target;

		public SopList(SopClassEditor editor, Dialog parent, JComponent selector) {
			super(parent, "", false);
			this.editor = editor;
			initEd(selector);
		}

		public SopList(SopClassEditor editor, JComponent selector) {
			super(NCaseUI.getParentFrame(selector), false);
			this.editor = editor;
			initEd(selector);
		}

		protected void initEd(JComponent selector) {
			this.target = selector;
			setLayout(null);
			// setUndecorated must be called before the dialog is first shown, which is why it is
			// done here in construction.
			setUndecorated(true);
			setBackground(selector.getBackground());

			add(new SopClassEditor.ScrollableSops(this.editor, selector));

			alignWithTarget();
		}

		/**
		 * The single scroll pane child is stretched over the whole dialog.
		 */
		public void doLayout() {
			if (getComponentCount() < 1)
				return;

			Dimension size = getSize();
			Component comp = getComponent(0);
			comp.setBounds(0, 0, size.width, size.height);
		}

		/**
		 * Only JTextField and JComboBox targets are read; any other component gives an empty
		 * string.
		 */
		public String getText() {
			if (target instanceof JTextField)
				return ((JTextField)target).getText();
			if (target instanceof JComboBox)
				return (String)((JComboBox)target).getSelectedItem();
			return "";
		}

		public void setText(String text) {
			if (target instanceof JTextField)
				((JTextField)target).setText(text);
			else if (target instanceof JComboBox)
				((JComboBox)target).setSelectedItem(text);
		}

		public void setVisible(boolean v) {
			if (v) alignWithTarget();
			super.setVisible(v);
		}

		private void alignWithTarget() {
			Dimension size = target.getSize();
			// The popup's top edge is put on the target's bottom pixel row, converted to screen
			// coordinates, and its height equals the target's width. A 300x20 field gives a
			// 300x300 popup at the field's left edge.
			Point loc = new Point(0, size.height-1);
			SwingUtilities.convertPointToScreen(loc, target);
			setBounds(loc.x, loc.y, size.width, size.width);
		}

		public void addActionListener(ActionListener ears) {
			// Nothing is forwarded if the scroll pane child is missing.
			if (getComponentCount() < 1)
				return;

			((SopClassEditor.ScrollableSops)getComponent(0)).addActionListener(ears);
		}

		public void dispose() {
			super.dispose();
		}
	}

	private static class ScrollableSops extends JScrollPane {
		private final SopClassEditor editor;

		public ScrollableSops(SopClassEditor editor, JComponent selector) {
			super(new SopClassEditor.SopSelector(editor, selector));
			this.editor = editor;
			// Horizontal scrolling is off because the selector's preferred width follows the
			// field's width.
			setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
		}

		public void addActionListener(ActionListener ears) {
			((SopClassEditor.SopSelector)getViewport().getView()).addActionListener(ears);
		}
	}

	private static class SopSelector extends JPanel {
		private final SopClassEditor editor;
		private JComponent targetField;

		public SopSelector(SopClassEditor editor, JComponent selector) {
			this.editor = editor;
			targetField = selector;
			setLayout(null);
			setOpaque(true);
			setBackground(Color.black);

			String[][] supported = DicomUID.getSupportedSOPClasses();
			for (int i=0; i<supported.length; i++)
				add(new SopClassEditor.ModalitySops(editor, supported[i]));
		}

		/**
		 * Groups are stacked top to bottom at full width, each at its preferred height.
		 */
		public void doLayout() {
			Dimension size = getSize();
			int ypos = 0;
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				Dimension pref = comp.getPreferredSize();
				comp.setBounds(0, ypos, size.width, pref.height);
				ypos += pref.height;
			}
		}

		public Dimension getPreferredSize() {
			// Width follows the target field, and height is the sum of the group heights, so the
			// scroll pane scrolls only vertically.
			Dimension size = new Dimension(targetField.getSize().width, 0);

			for (int i=0; i<getComponentCount(); i++) {
				Dimension pref = getComponent(i).getPreferredSize();
				size.height += pref.height;
			}

			return size;
		}

		public void addActionListener(ActionListener ears) {
			for (int i=0; i<getComponentCount(); i++)
				((SopClassEditor.ModalitySops)getComponent(i)).addActionListener(ears);
		}
	}

	private static class ModalitySops extends JPanel {
		private final SopClassEditor editor;

		public ModalitySops(SopClassEditor editor, String[] sops) {
			this.editor = editor;

			setLayout(null);
			setOpaque(false);
			setForeground(Color.white);

			// sops[0] is the heading; after it the array must hold UID and description pairs, so
			// its length must be odd or sops[i+1] runs past the end.
			JLabel l = new JLabel(sops[0]);
			l.setForeground(getForeground());
			add(l);

			// remaining entries come in pairs: SOP UID followed by its description
			for (int i=1; i<sops.length; i+=2)
				add(new SopClassEditor.SopClass(editor, sops[i+1], sops[i]));
		}

		public void doLayout() {
			Dimension size = getSize();
			// The heading is placed at x=4; every entry after it is indented to x=16, with an
			// extra 4-pixel gap below the heading.
			int xin = 4;
			int ypos = 4;
			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);
				Dimension pref = comp.getPreferredSize();
				comp.setBounds(xin, ypos, size.width-xin, pref.height);
				if (i == 0) {
					xin = 16;
					ypos += (pref.height + 4);
				}
				else
					ypos += pref.height;
			}
		}

		public Dimension getPreferredSize() {
			Dimension size = new Dimension(0, 0);

			for (int i=0; i<getComponentCount(); i++) {
				Dimension pref = getComponent(i).getPreferredSize();
				if (pref.width > size.width)
					size.width = pref.width;
				size.height += pref.height;
			}

			// Adds 16 pixels each way on top of the widest child and the summed heights, for the
			// indent and gaps.
			size.width += 16;
			size.height += 16;
			return size;
		}

		public void paint(Graphics g) {
			super.paint(g);

			Dimension size = getSize();
			g.setColor(getForeground());
			// Draws a separator along the bottom pixel row in the white foreground.
			g.drawLine(0, size.height-1, size.width-1, size.height-1);
		}

		public void addActionListener(ActionListener ears) {
			// Starts at index 1 to skip the heading label, which is not a SopClass.
			for (int i=1; i<getComponentCount(); i++)
				((SopClassEditor.SopClass)getComponent(i)).addActionListener(ears);
		}
	}

	private static class SopClass extends JPanel implements MouseListener {
		private final SopClassEditor editor;
		private JLabel dl, sopl;
		/**
		 * The text colour used while the pointer is over the entry.
		 */
		private Color highlight = new Color(180, 180, 255);
		private boolean underline = false;
		private ActionListener ears = null;

		public SopClass(SopClassEditor editor, String descr, String sopuid) {
			this.editor = editor;
			setLayout(null);
			setOpaque(false);
			addMouseListener(this);

			dl = new JLabel(descr);
			dl.setForeground(Color.white);
			add(dl);

			sopl = new JLabel(sopuid);
			sopl.setForeground(Color.white);
			add(sopl);
		}

		/**
		 * The description sits above the UID, each at its own preferred size.
		 */
		public void doLayout() {
			Dimension pref = dl.getPreferredSize();
			dl.setBounds(0, 0, pref.width, pref.height);
			Dimension sopPref = sopl.getPreferredSize();
			sopl.setBounds(0, pref.height, sopPref.width, sopPref.height);
		}

		public Dimension getPreferredSize() {
			Dimension size = dl.getPreferredSize();
			Dimension sopsize = sopl.getPreferredSize();
			if (sopsize.width > size.width)
				size.width = sopsize.width;
			// Height is the two label heights plus 8 pixels of spacing, and width is the wider
			// label.
			size.height += sopsize.height + 8;
			return size;
		}

		public void mouseEntered(MouseEvent me) {
			dl.setForeground(highlight);
			sopl.setForeground(highlight);
			underline = true;
			repaint();
		}

		public void mouseExited(MouseEvent me) {
			dl.setForeground(Color.white);
			sopl.setForeground(Color.white);
			underline = false;
			repaint();
		}

		public void mouseClicked(MouseEvent me)  {}

		/**
		 * Selection fires on press, not on click; with no listener set, a press does nothing.
		 */
		public void mousePressed(MouseEvent me) {
			if (ears == null)
				return;

			dl.setForeground(Color.white);
			sopl.setForeground(Color.white);
			underline = false;

			// The action command is the UID label text, which the editor writes into the field.
			ears.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, sopl.getText()));
		}

		public void mouseReleased(MouseEvent me) {}

		public void paint(Graphics g) {
			super.paint(g);

			// While hovered, each label gets a line along its bottom pixel row in the highlight
			// colour.
			if (underline) {
				g.setColor(dl.getForeground());
				Rectangle r = dl.getBounds();
				g.drawLine(r.x, r.y+r.height-1, r.x+r.width-1, r.y+r.height-1);
				r = sopl.getBounds();
				g.drawLine(r.x, r.y+r.height-1, r.x+r.width-1, r.y+r.height-1);
			}
		}

		public void addActionListener(ActionListener ears) {
			// Holds a single listener; a later call replaces it.
			this.ears = ears;
		}
	}
}
