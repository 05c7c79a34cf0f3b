/*
 * Gives an editor field a popup chooser of SOP classes. On a non-temporary focus gain it builds,
 * only once, an undecorated dialog placed just under the field and shows it; on a non-temporary
 * focus loss it hides it. The dialog holds a scroll pane over a black panel with one group per row
 * returned by DicomUID.getSupportedSOPClasses(). Each group has a heading followed by clickable
 * description/UID entries. Pressing an entry passes an ActionEvent, whose command is the UID,
 * through the nested addActionListener chain to the field, which hides the popup and writes the
 * UID into itself.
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

import ncase.util.DicomUID;
import ncase.util.NCaseUI;

/**
 * <P>Editor field that pops up a list of the supported SOP classes
 * when it gains focus; picking one puts its UID into the field.
 *
 */
public class SopClassEditorEx extends EditorField implements ActionListener, FocusListener {

	private static final long serialVersionUID = 200903091511L;
	
	/**
	 * Set by actionPerformed just before the text changes; the next non-temporary focus gain uses
	 * it up, skipping the popup once, and clears it.
	 */
	private boolean sopSelected = false;
	/**
	 * Created on the first qualifying focus gain and reused for every later show and hide;
	 * focusLost checks it for null because it may not exist yet.
	 */
	private SopList sopHelper = null;


	/**
	 * Cache for the Dialog class used to find an enclosing dialog; loadClass fills it on first
	 * use.
	 */
	static Class dialogClass;
	
	
	/**
	 * Focus changes on this field are what open and close the popup.
	 */
	public SopClassEditorEx() {
		this.addFocusListener(this);
	}

	/**
	 * Called by a SopClass entry on mouse press, with the UID as the action command; the flag is
	 * raised first so a following focus gain does not reopen the list.
	 */
	public void actionPerformed(ActionEvent evt) {
		sopSelected = true;
		sopHelper.setVisible(false);
		setText(evt.getActionCommand());
	}

	public void focusLost(FocusEvent e) {
		// Temporary losses leave the popup as it is.
		if(e.isTemporary()) {
			return;
		}


		if(sopHelper != null) {
			sopHelper.setVisible(false);
		}
	}

	public void focusGained(FocusEvent e) {

		if(!e.isTemporary()) {
			if(sopSelected) {
				sopSelected = false;
			} else {
				if(sopHelper == null) {
					// Parents the popup to the nearest enclosing Dialog when there is one,
					// otherwise to the frame NCaseUI returns for the field.
					Dialog dlg = (Dialog) SwingUtilities.getAncestorOfClass((dialogClass == null)?(dialogClass = loadClass("java.awt.Dialog")):
				        dialogClass, this);
					if(dlg != null) {
						sopHelper = new SopList(this, dlg, this);
					} else {
						sopHelper = new SopList(this, this);
					}

					// Registration happens only when the popup is created, so the field is never
					// added twice.
					sopHelper.addActionListener(this);
				}


				// SopList.setVisible(true) realigns the popup under the field each time.
				sopHelper.setVisible(true);

			}
		}


	}
	
	/**
	 * Class.forName wrapper that turns a ClassNotFoundException into an unchecked
	 * NoClassDefFoundError.
	 */
	static Class loadClass(String class_name) {
        try {
            return Class.forName(class_name);
        }
        catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
        }
	}

	/**
	 * Borderless non-modal dialog whose single child, at index 0, is a ScrollableSops;
	 * addActionListener and doLayout both rely on that one child.
	 */
	private static class SopList extends Dialog  {

		private static final long serialVersionUID = 200903091511L;
		
		private JComponent target;
		private final SopClassEditorEx editor;
	
		public SopList(SopClassEditorEx editor, Dialog parent, JComponent target) {
			super(parent, "", false);
			this.editor = editor;
			this.target = null;

			initEd(target);
		}

		public SopList(SopClassEditorEx editor, JComponent target) {
			super(NCaseUI.getParentFrame(target), false);
			this.editor = editor;
			this.target = null;
			initEd(target);
		}

		/**
		 * Puts the popup's top edge one pixel above the field's bottom edge, in screen
		 * coordinates: for a 200x20 field at screen (100,50) the origin is (100,69) and the width
		 * is 200.
		 */
		private void alignWithTarget() {
			Dimension size = target.getSize();
			Point location = new Point(0, size.height - 1);
			SwingUtilities.convertPointToScreen(location, target);
			this.setBounds(location.x, location.y, size.width, size.width);	
		}

		/**
		 * Stores target before alignWithTarget reads it, so this assignment must stay first.
		 */
		protected void initEd(JComponent target) {
			this.target = target;

			setLayout(null);
			setUndecorated(true);
			setBackground(target.getBackground());

			add(new ScrollableSops(editor, target));
			
			alignWithTarget();
		}

		/**
		 * Text of a JTextField or selected item of a JComboBox; any other component gives an empty
		 * string.
		 */
		public String getText() {
			if(target instanceof JTextField) {
				return ((JTextField) target).getText();
			} else if(target instanceof JComboBox) {
				return (String) ((JComboBox) target).getSelectedItem();
			} else {
				return "";
			}
		}

		/**
		 * Counterpart of getText; other component types are left unchanged.
		 */
		public void setText(String text) {
			if(target instanceof JTextField) {
				((JTextField) target).setText(text);
			} else if(target instanceof JComboBox) {
				((JComboBox) target).setSelectedItem(text);
			} 
		}

		/**
		 * Forwards to the scroll pane; before that child exists the call does nothing.
		 */
		public void addActionListener(ActionListener al) {
			if(getComponentCount() > 0) {
				((ScrollableSops) getComponent(0)).addActionListener(al);
			}

		}

		/**
		 * With a null layout the scroll pane has to be stretched over the whole dialog by hand.
		 */
		public void doLayout() {
			if(getComponentCount() > 0) {
				Dimension size = getSize();
				getComponent(0).setBounds(0, 0, size.width, size.height);	
			}

		}


		public void setVisible(boolean visible) {
			if(visible) {
				alignWithTarget();
			}
			super.setVisible(visible);
		}


		public void dispose() {
			super.dispose();
		}

	}

	/**
	 * Scrolls vertically only; the view's width follows the field through
	 * SopSelector.getPreferredSize.
	 */
	private static class ScrollableSops extends JScrollPane {
		private static final long serialVersionUID = 200903091511L;

		private final SopClassEditorEx editor;
		
		public ScrollableSops(SopClassEditorEx editor, JComponent target) {
			super(new SopSelector(editor,target));
			this.editor = editor;
			setHorizontalScrollBarPolicy(ScrollableSops.HORIZONTAL_SCROLLBAR_NEVER);
		}

		/**
		 * The view is the SopSelector given to the super constructor.
		 */
		public void addActionListener(ActionListener al) {
			((SopSelector) this.getViewport().getView()).addActionListener(al);
		}

	}


	/**
	 * Black panel that stacks one ModalitySops for each supported SOP class row.
	 */
	private static class SopSelector extends JPanel {
		private static final long serialVersionUID = 200903091511L;

		private JComponent targetField;
		
		private final SopClassEditorEx editor;
		
		public SopSelector(SopClassEditorEx editor, JComponent target) {
			super();
			this.editor = editor;
			targetField = null;
			targetField = target;

			setLayout(null);
			setOpaque(true);
			setBackground(Color.black);

			String[][] sopclasses = DicomUID.getSupportedSOPClasses();
			for(int a=0; a!=sopclasses.length; a++) {
				add(new ModalitySops(editor, sopclasses[a]));
			}
		}

		/**
		 * Every child is a ModalitySops, so the cast holds.
		 */
		public void addActionListener(ActionListener al) {
			for(int a=0; a!=getComponentCount(); a++) {
				((ModalitySops) getComponent(a)).addActionListener(al);
			}
		}


		/**
		 * Stacks the children top to bottom at full width, each at its own preferred height.
		 */
		public void doLayout() {
			Dimension size = getSize();

			int y=0;

			for(int a=0; a!=getComponentCount(); a++) {
				Component component = getComponent(a);
				Dimension pref = component.getPreferredSize();

				component.setBounds(0, y, size.width, pref.height);

				y += pref.height;
			}

		}

		/**
		 * Width equals the field's current width; height is the sum of the children's heights,
		 * which the scroll pane compares with its viewport to decide on a vertical scrollbar.
		 */
		public Dimension getPreferredSize() {
			Dimension pref = new Dimension(targetField.getSize().width,0);

			for(int a=0; a!=getComponentCount(); a++) {
				Dimension pref2 = getComponent(a).getPreferredSize();
				pref.height += pref2.height;
			}

			return pref;
		}
	}

	/**
	 * One group: a heading label at index 0 followed by one SopClass for each UID/description
	 * pair.
	 */
	private static class ModalitySops extends JPanel {
		private static final long serialVersionUID = 200903091511L;

		
		private final SopClassEditorEx editor;
		public ModalitySops(SopClassEditorEx editor, String[] sopclasses) {

			this.editor = editor;
			setLayout(null);
			setOpaque(false);
			setForeground(Color.WHITE);

			JLabel label = new JLabel(sopclasses[0]);
			label.setForeground(getForeground());

			add(label);

			// Row layout is {heading, uid, description, uid, description, ...}: the UID sits at
			// the odd index and its description after it, so a 5-string row gives two entries. The
			// row length must be odd, or a+1 runs past the end.
			for(int a=1; a<sopclasses.length; a+=2) {
				add(new SopClass(editor, sopclasses[a+1], sopclasses[a]));
			}


		}

		public void addActionListener(ActionListener al) {
			// Starts at 1 to skip the heading label.
			for(int a=1; a!=getComponentCount(); a++) {
				((SopClass) getComponent(a)).addActionListener(al);
			}
		}


		/**
		 * The heading goes at (4,4); entries are indented to x=16 and start 4 px below it, each
		 * directly under the last. A 16 px heading and 40 px entries put the first entry at y=24
		 * and the second at y=64.
		 */
		public void doLayout() {
			Dimension size = getSize();
			int x=4;
			int y=4;

			for(int a=0; a!=getComponentCount(); a++) {
				Component component = getComponent(a);
				Dimension pref = component.getPreferredSize();

				component.setBounds(x, y, size.width-x, pref.height);
				if(a==0) {
					x=16;
					y += pref.height + 4;
				} else {
					y += pref.height;
				}
			}
		}

		/**
		 * Widest child plus 16 by the total child height plus 16, a margin for the offsets
		 * doLayout adds.
		 */
		public Dimension getPreferredSize() {
			Dimension pref = new Dimension(0,0);

			for(int a=0; a!=getComponentCount(); a++) {
				Dimension pref2 = getComponent(a).getPreferredSize();
				if(pref2.width > pref.width) {
					pref.width = pref2.width;
				}
				pref.height += pref2.height;
			}

			pref.width += 16;
			pref.height += 16;

			return pref;
		}

		/**
		 * Separator line along the bottom edge, drawn over the children.
		 */
		public void paint(Graphics gr) {
			super.paint(gr);
			Dimension size = getSize();

			gr.setColor(getForeground());
			gr.drawLine(0, size.height - 1, size.width - 1, size.height -1);
		}
	}

	/**
	 * Two-line entry with the description above the UID; hovering highlights and underlines it,
	 * and pressing reports the UID.
	 */
	private static class SopClass extends JPanel implements MouseListener {
		private static final long serialVersionUID = 200903091511L;

		private boolean underline;
		private Color highlight;
		private JLabel descLabel;
		private JLabel uidLabel;
		private ActionListener listener;
		
		private final SopClassEditorEx editor;

		public SopClass(SopClassEditorEx editor, String sopclass, String sopuid) {

			this.editor = editor;
			underline = false;
			highlight = new Color(180, 180, 255);

			descLabel = null;
			uidLabel = null;
			listener = null;

			setLayout(null);
			setOpaque(false);
			addMouseListener(this);


			descLabel = new JLabel(sopclass);
			descLabel.setForeground(Color.WHITE);
			add(descLabel);

			uidLabel = new JLabel(sopuid);
			uidLabel.setForeground(Color.WHITE);
			add(uidLabel);
		}

		/**
		 * Holds one listener only; a later call replaces the earlier one.
		 */
		public void addActionListener(ActionListener newlistener) {
			listener = newlistener;
		}


		public void doLayout() {
			Dimension pref = descLabel.getPreferredSize();
			descLabel.setBounds(0,0,pref.width,pref.height);

			pref = uidLabel.getPreferredSize();
			// The UID label sits directly under the description.
			uidLabel.setBounds(0,descLabel.getPreferredSize().height,pref.width,pref.height);
		}

		public Dimension getPreferredSize() {

			Dimension pref = descLabel.getPreferredSize();
			Dimension pref2 = uidLabel.getPreferredSize();

			if(pref2.width > pref.width) {
				pref.width = pref2.width;	
			}

			// Width is the wider label; height is both labels plus 8 px.
			pref.height += pref2.height + 8;

			return pref;
		}

		/**
		 * While hovered, each label gets a line along its bottom row of pixels.
		 */
		public void paint(Graphics gr) {
			super.paint(gr);

			if(underline) {
				gr.setColor(descLabel.getForeground());

				Rectangle bounds = descLabel.getBounds();

				gr.drawLine(bounds.x,bounds.y+bounds.height-1,bounds.x+bounds.width-1,bounds.y+bounds.height-1);

				bounds = uidLabel.getBounds();

				gr.drawLine(bounds.x,bounds.y+bounds.height-1,bounds.x+bounds.width-1,bounds.y+bounds.height-1);
			}

		}


		public void mouseEntered(MouseEvent me) {
			descLabel.setForeground(highlight);
			uidLabel.setForeground(highlight);
			underline = true;
			repaint();
		}

		public void mouseExited(MouseEvent me) {
			descLabel.setForeground(Color.WHITE);
			uidLabel.setForeground(Color.WHITE);
			underline = false;
			repaint();
		}

		/**
		 * Selection happens on press, not click; a press with no listener is ignored. The hover
		 * look is reset before reporting because the listener hides the popup.
		 */
		public void mousePressed(MouseEvent me) {
			if(listener == null) {
				return;
			}

			descLabel.setForeground(Color.white);
			uidLabel.setForeground(Color.white);
			underline = false;

			// The UID label's text becomes the action command, which
			// SopClassEditorEx.actionPerformed writes into the field.
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, uidLabel.getText()));
		}

		public void mouseReleased(MouseEvent me) {
		}

		public void mouseClicked(MouseEvent me) {
		}
	}
}
