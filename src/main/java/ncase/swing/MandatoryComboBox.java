package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ncase.util.NCaseUI;

/**
 * Combo box that adds a translated "Please Select" entry at the end and shows a highlighted
 * background until a real item is chosen; outside listeners hear nothing until then.
 */
public class MandatoryComboBox
	extends JComboBox
	implements ListCellRenderer, ActionListener
{
	protected static final String notSelectedText = "Please Select";

	protected JLabel renderer;
	protected boolean selectionMade = false;
	protected Color unsetbg, normalbg;
	private Vector listeners;

	public MandatoryComboBox(String[] items)
	{
		super();
		renderer = new JLabel();
		renderer.setOpaque(true);

		// remember the default background
		normalbg = super.getBackground();
		unsetbg = Color.yellow;

		setEditable(false);
		setOpaque(true);
		super.setBackground(unsetbg);
		setRenderer(this);

		// The placeholder is always the last model entry while no selection has been made; other
		// code relies on this index.
		String[] newitems = new String[items.length + 1];
		newitems[items.length] = NCaseUI.getTranslation(notSelectedText);
		System.arraycopy(items, 0, newitems, 0, items.length);
		int maxsize = 0;
		String maxstring = "";
		for(int i=0; i<newitems.length; i++)
		{
			if(newitems[i].length()>maxsize)
			{
				maxsize = newitems[i].length();
				maxstring = newitems[i];
			}
		}
		// The widest entry by character count sets the prototype, so the box does not resize when
		// the placeholder is removed.
		setPrototypeDisplayValue(maxstring);
		setModel(new DefaultComboBoxModel(newitems));
		setSelectedIndex(items.length);

		// Registered through super so it bypasses the overridden addActionListener and receives
		// every event directly.
		super.addActionListener(this);
	}

	public void resetToUnselected()
	{
		// Only re-adds the placeholder after a selection, so it is never present twice.
		if (selectionMade)
		{
			// add the please select line to the list and go select it
			DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
			model.addElement(NCaseUI.getTranslation(notSelectedText));
			selectionMade = false;
			setSelectedIndex(model.getSize() - 1);
			super.setBackground(unsetbg);
		}
	}

	/**
	 * Outside listeners are kept separately and told only once a valid selection exists;
	 * duplicates are ignored.
	 */
	public void addActionListener(ActionListener l)
	{
		if(listeners==null) listeners = new Vector();
		if(!listeners.contains(l)) listeners.add(l);
	}

	public void removeActionListener(ActionListener l)
	{
		if(listeners==null) return;
		listeners.remove(l);
	}

	/**
	 * While unselected the new colour is only stored; it is applied when a real item is chosen.
	 */
	public void setBackground(Color color)
	{
		// store this real background, and prevent change
		normalbg = color;

		if(selectionMade)	super.setBackground(normalbg);
	}

	public Color getBackground()
	{
		if(selectionMade) return normalbg;
		else return unsetbg;
	}

	// set the background shown when nothing is selected
	public void setUnselectedBackground(Color unselectedbg)
	{
		unsetbg = unselectedbg;
		super.setBackground(unsetbg);
	}

	public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
	{
		// if we don't have a valid selection yet, make sure the background is appropriate
		renderer.setBackground( selectionMade ? normalbg : unsetbg );

		// if we don't have a valid selection yet, hide the "please select" string label
		// when the combo box popup is shown
		if ( ( !selectionMade ) && ( index >= ( getModel().getSize() - 1 ) ) && ( isPopupVisible() ) )
		{
			renderer.setText( "" );
		}
		else if ( value != null )
		{
			renderer.setText( value.toString() );
		}

		// write item text in highlight colour if selected
		renderer.setForeground( isSelected ? Color.red : Color.black );
		return renderer;
	}

	public void actionPerformed(ActionEvent ev)
	{
		int index = getSelectedIndex();
		if(!selectionMade)
		{
			// if the user has chosen a valid item, remove the Please Select item from the list
			if(index<getModel().getSize() - 1)
			{
				selectionMade = true;
				// Removing the placeholder fires further action events; selectionMade is set first
				// so these are treated as normal selections.
				removeItemAt(getModel().getSize() - 1);
				super.setBackground(normalbg);
				repaint();
			}
		}
		if (selectionMade && listeners != null)
		{
			for(int i=0; i<listeners.size(); i++)
				((ActionListener)listeners.elementAt(i)).actionPerformed(ev);
		}
	}

	public String getSelectedString()
	{
		Object item = getSelectedItem();
		if(item==null) return null;
		return item.toString();
	}

	public boolean hasBeenSelected()	{ return selectionMade; }
}
