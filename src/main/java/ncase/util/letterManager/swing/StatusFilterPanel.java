/*
 * Shows a panel of status-filter checkboxes and turns the ticked boxes into a "|"-separated string
 * of status codes. The panel lays out its own children: an "Advanced" toggle at the top right and,
 * under it, eight status boxes stacked in the order of the chkBoxes array. By default only "All
 * Unprocessed" (ticked) and "Complete" are shown. actionPerformed keeps the boxes consistent: "All
 * Unprocessed" locks out the others, "All" ticks every individual status, and unticking one
 * individual status unticks "All". getStatuses reads the final state.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class StatusFilterPanel
extends JPanel
implements ActionListener,LocaleListener
{
	/**
	 * The eight status boxes in display order; index 0 is All Unprocessed and index 7 is All. The
	 * Advanced box is not in this array.
	 */
	private JCheckBox[] chkBoxes;
	
	// Status codes
	private static final String LM_STATUS_PENDING			= "W";
	private static final String LM_STATUS_SCHEDULED			= "s";
	private static final String LM_STATUS_PROCESSED			= "A";
	private static final String LM_STATUS_FAILED			= "F";
	private static final String LM_STATUS_CANCELLED			= "c";
	private static final String LM_STATUS_RETRY				= "q";
	
	// UI names of status codes
	private static final String ADVANCED					= "Advanced";
	private static final String ALL_UNPROCESSED				= "All Unprocessed";
	private static final String FAILED						= "Failed";
	private static final String ALL							= "All";
	private static final String CANCELLED					= "Cancelled";
	private static final String SCHEDULED					= "Scheduled";
	private static final String PENDING						= "Pending";
	private static final String COMPLETE					= "Complete";
	private static final String FOR_RETRY					= "For Retry";
	
	// Individual status checkboxes.
	protected JCheckBox chkAllUnsent;
	protected JCheckBox chkSched;
	protected JCheckBox chkPend;
	protected JCheckBox chkComp;
	protected JCheckBox chkRet;
	protected JCheckBox chkFld;
	protected JCheckBox chkCanc;
	protected JCheckBox chkAll;
	protected JCheckBox chkAdvanced;
	
	/**
	 * Arial 12 is the default font; checkFont falls back to another font only for labels that
	 * Arial cannot draw.
	 */
	private Font preferredFont;
	
	public StatusFilterPanel() 
	{

		// With no layout manager, every child is positioned by the doLayout override below.
		setLayout(null);
		setBackground(Color.white);
		
		preferredFont = new Font("Arial", Font.PLAIN, 12);
		
		// Initialize Advanced checkbox.
		// set up filters
		chkAdvanced = new JCheckBox(NCaseUI.getTranslation(ADVANCED));
		// Advanced sits outside chkBoxes, so checkFont, setAllSelected and addAcListeners never
		// touch it.
		chkAdvanced.setSize(200,25);
		chkAdvanced.setHorizontalAlignment(JTextField.RIGHT);
		chkAdvanced.setVerticalAlignment(JTextField.CENTER);
		chkAdvanced.setHorizontalTextPosition(SwingConstants.LEFT);
        chkAdvanced.setVerticalTextPosition(SwingConstants.CENTER);
		chkAdvanced.setForeground(Color.black);
		chkAdvanced.setBackground(Color.white);
		chkAdvanced.setFocusable(false);
		add(chkAdvanced);
		
		// Add listeners to checkboxes
		chkAdvanced.addActionListener(this);
		
		// Starting state: All Unprocessed is ticked and is the only enabled box. It and Complete
		// are the only visible ones; the rest appear when Advanced is ticked.
		chkAllUnsent  = new JCheckBox(NCaseUI.getTranslation(ALL_UNPROCESSED));
		chkAllUnsent.setSelected(true);
		chkSched	  = new JCheckBox(NCaseUI.getTranslation(SCHEDULED));
		chkSched.setVisible(false);
		chkSched.setEnabled(false);
		chkPend		  = new JCheckBox(NCaseUI.getTranslation(PENDING));
		chkPend.setVisible(false);
		chkPend.setEnabled(false);
		chkComp		  = new JCheckBox(NCaseUI.getTranslation(COMPLETE));
		chkComp.setEnabled(false);
		chkRet		  = new JCheckBox(NCaseUI.getTranslation(FOR_RETRY));
		chkRet.setVisible(false);
		chkRet.setEnabled(false);
		chkFld		  = new JCheckBox(NCaseUI.getTranslation(FAILED));
		chkFld.setVisible(false);
		chkFld.setEnabled(false);
		chkCanc		  = new JCheckBox(NCaseUI.getTranslation(CANCELLED));
		chkCanc.setVisible(false);
		chkCanc.setEnabled(false);
		chkAll		  = new JCheckBox(NCaseUI.getTranslation(ALL));
		chkAll.setVisible(false);
		chkAll.setEnabled(false);
		
		// Ordered list of checkboxes to allow easy comparison.
		chkBoxes	  = new JCheckBox[8];
		// The array order is also the add order, so doLayout stacks the boxes top to bottom in
		// this order.
		chkBoxes[0]	  = chkAllUnsent;
		chkBoxes[1]	  = chkSched;
		chkBoxes[2]	  = chkPend;
		chkBoxes[3]	  = chkComp;
		chkBoxes[4]	  = chkRet;
		chkBoxes[5]	  = chkFld;
		chkBoxes[6]	  = chkCanc;
		chkBoxes[7]	  = chkAll;
		
		// This must run after the array is filled, because checkFont walks every element and a
		// null entry would throw.
		checkFont();
		
		// Shared look for every status box. The panel registers itself as their action listener,
		// so actionPerformed sees each click.
		for (int i = 0; i < chkBoxes.length; i++)
		{
			chkBoxes[i].setSize(100,25);
			chkBoxes[i].setHorizontalAlignment(JTextField.RIGHT);
			chkBoxes[i].setVerticalAlignment(JTextField.CENTER);
			chkBoxes[i].setHorizontalTextPosition(SwingConstants.LEFT);
	        chkBoxes[i].setVerticalTextPosition(SwingConstants.CENTER);
			chkBoxes[i].setForeground(Color.black);
			chkBoxes[i].setBackground(Color.white);
			chkBoxes[i].setFocusable(false);
			chkBoxes[i].addActionListener(this);
			add(chkBoxes[i]);
		}
	}

	/**
	 * Re-reads every caption from the untranslated English keys held in the constants, then
	 * re-checks fonts because the new text may need different glyphs.
	 */
	public void updateUILocale()
	{
		chkAdvanced.setText(NCaseUI.getTranslation(ADVANCED));
		chkAllUnsent.setText(NCaseUI.getTranslation(ALL_UNPROCESSED));
		chkFld.setText(NCaseUI.getTranslation(FAILED));
		chkCanc.setText(NCaseUI.getTranslation(CANCELLED));
		chkAll.setText(NCaseUI.getTranslation(ALL));
		chkSched.setText(NCaseUI.getTranslation(SCHEDULED));
		chkPend.setText(NCaseUI.getTranslation(PENDING));
		chkComp.setText(NCaseUI.getTranslation(COMPLETE));
		chkRet.setText(NCaseUI.getTranslation(FOR_RETRY));
		
		checkFont();
	}
	
	/**
	 * canDisplayUpTo returns -1 when the whole label can be drawn, or the index of the first
	 * character it cannot draw. Any value of 0 or more therefore asks NCaseUI for a font under the
	 * "letter.field.font" key, passing Arial as the fallback.
	 */
	private void checkFont()
	{
		Font f;

		for (int i = 0; i < chkBoxes.length; i++)
		{
			f = preferredFont;
			String text = chkBoxes[i].getText();
			
			if (f.canDisplayUpTo(text) >= 0)
			{
				f = NCaseUI.getCapableFont("letter.field.font", text, f);
			}
			chkBoxes[i].setFont(f);
		}
	}

	/**
	 * Changes all eight boxes, including All Unprocessed and All. setSelected fires no action
	 * event, so the enable and disable rules in actionPerformed do not run.
	 */
	protected void setAllSelected(boolean value)
	{
		for (int i = 0; i < chkBoxes.length; i++)
		{
			chkBoxes[i].setSelected(value);
		}
	}
	
	/**
	 * Lets an outside listener hear clicks on the eight status boxes as well as this panel's own
	 * handler. Advanced clicks are not forwarded.
	 */
	public void addAcListeners(ActionListener listener)
	{
		for (int i = 0; i < chkBoxes.length; i++)
		{
			chkBoxes[i].addActionListener(listener);
		}
	}
	
	/**
	 * Widest and tallest preferred size among all children except Advanced, hidden ones included.
	 * doLayout gives each status box a cell of exactly this size.
	 */
	private Dimension getMaxStatusSize()
	{
		Dimension maxSize = new Dimension(0,0);
		
		for (int i = 0; i < this.getComponentCount(); i++)
		{
			Component c = getComponent(i);
			
			// Skip the advanced checkbox, because the others are stacked below.
			if (c == chkAdvanced) continue;
			
			Dimension d = c.getPreferredSize();
			
			if (d.width > maxSize.width)
			{
				maxSize.width = d.width;
			}
			
			if (d.height > maxSize.height)
			{
				maxSize.height = d.height;
			}
		}
		
		return maxSize;
	}
	
	/**
	 * Collapsed, the size is Advanced's preferred size plus 64 in width. Expanded, it is one cell
	 * height per status box. For example, cells 25 high give 25 × 8 = 200, and both cases then add
	 * 32 of height.
	 */
	public Dimension getPreferredSize()
	{
		Dimension pref;
		
		if (chkAdvanced.isSelected())
		{
			// Get the maximum component size.
			pref = getMaxStatusSize();
			
			// The components appear below one another, so the height
			// needs to be multiplied for each component.
			pref.height *= chkBoxes.length;
		}
		else
		{
			pref = chkAdvanced.getPreferredSize();
			pref.width += 64;
		}
		
		// Add some extra padding
		pref.height += 32;
		
		return pref;
	}
	
	/**
	 * Status boxes are centred horizontally in equal cells. For a panel 300 wide with cells 120
	 * wide, startX is (300 − 120) / 2 = 90.
	 */
	public void doLayout()
	{
		Dimension size = getSize();
		Dimension maxComp = getMaxStatusSize();
		Dimension advComp = chkAdvanced.getPreferredSize();
		
		int curY = 4;
		int startX = (size.width - maxComp.width)/2;
		
		// Place Advanced checkbox at the upper right.
		chkAdvanced.setBounds(size.width - (advComp.width + 2),
							  curY,
							  advComp.width,
							  advComp.height);
		// Increment the Y location for the next item.
		curY += advComp.height + 6;
		
		// Hidden boxes still get a cell here, so each one keeps its slot in the stack.
		for (int i = 0; i < this.getComponentCount(); i++)
		{
			Component c = getComponent(i);
			
			// Skip the advanced checkbox, because the others are stacked below.
			if (c == chkAdvanced) continue;
			
			c.setBounds(startX, curY, maxComp.width, maxComp.height);
			
			curY += maxComp.height;
		}
	}
	
	/**
	 * Applies the mutual rules between boxes after the Swing state has already changed for the
	 * click. The branches are exclusive, matched by the source of the event.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();		
		
		if (source.equals(chkAllUnsent))
		{
			// Ticking All Unprocessed clears and disables every other status box but leaves itself
			// enabled and ticked. Unticking it re-enables all eight.
			if (chkAllUnsent.isSelected())
			{
				// If ALL UNSENT has been checked, disbale all advanced options.
				for (int i = 0; i < chkBoxes.length; i++)
				{
					chkBoxes[i].setEnabled(false);
					chkBoxes[i].setSelected(false);
					chkAllUnsent.setEnabled(true);
					chkAllUnsent.setSelected(true);
				}
			}
			else
			{
				// Enable all advanced options.
				for (int i = 0; i < chkBoxes.length; i++)
				{
					chkBoxes[i].setEnabled(true);
				}
			}			
		}
		else if (source.equals(chkAdvanced))
		{
			// If the Show Advanced buttons is checked, show advanced options.
			if (chkAdvanced.isSelected())
			{
				// Advanced shows all eight boxes. Unticking it hides all but All Unprocessed and
				// Complete, without changing any ticks.
				chkAllUnsent.setVisible(true);
				chkSched.setVisible(true);
				chkPend.setVisible(true);
				chkComp.setVisible(true);
				chkRet.setVisible(true);
				chkFld.setVisible(true);
				chkCanc.setVisible(true);
				chkAll.setVisible(true);
			}
			else
			{
				chkAllUnsent.setVisible(true);
				// Complete is always visible
				chkComp.setVisible(true);
				
				chkSched.setVisible(false);
				chkPend.setVisible(false);
				chkRet.setVisible(false);
				chkFld.setVisible(false);
				chkCanc.setVisible(false);
				chkAll.setVisible(false);
			}
		}
		else if (source.equals(chkAll))
		{
			// If the ALL checkbox is checked, check all advanced options.
			chkAllUnsent.setSelected(false);
			// All drops All Unprocessed and copies its own tick onto the six individual statuses.
			chkComp.setSelected(chkAll.isSelected());
			chkSched.setSelected(chkAll.isSelected());
			chkPend.setSelected(chkAll.isSelected());
			chkRet.setSelected(chkAll.isSelected());
			chkFld.setSelected(chkAll.isSelected());
			chkCanc.setSelected(chkAll.isSelected());
		}
		// If any of the advanced checkboxes are cleared, clear the all button.
		else if (source.equals(chkComp) ||
				 source.equals(chkSched) ||
				 source.equals(chkPend) ||
				 source.equals(chkRet) ||
				 source.equals(chkFld) ||
				 source.equals(chkCanc))
		{
			// Unticking any individual status means "all" no longer holds, so All is cleared.
			// Ticking one never re-ticks All.
			JCheckBox chk = (JCheckBox)source;
			if (!chk.isSelected()) chkAll.setSelected(false);
		}
	}
	
	/**
	 * Builds the filter string. It is empty when nothing relevant is ticked, for example when All
	 * Unprocessed is unticked and no individual box is set; All itself contributes no code.
	 */
	public String getStatuses()
	{
		String status = "";
		
		if (chkAllUnsent.isSelected())
		{
			// All Unprocessed always yields these four codes, whatever the other boxes say.
			status = LM_STATUS_PENDING + "|" +
					 LM_STATUS_SCHEDULED + "|" +
					 LM_STATUS_FAILED + "|" +
					 LM_STATUS_RETRY;
		}
		else
		{
			// Otherwise codes are appended in a fixed order: pending, scheduled, retry, failed,
			// cancelled, processed. A separator goes only between codes. For example, Scheduled
			// plus Complete gives LM_STATUS_SCHEDULED + "|" + LM_STATUS_PROCESSED.
			if (chkPend.isSelected())
			{
				if (status.equals(""))
				{
					status = LM_STATUS_PENDING;
				}
				else
				{
					// If values already exist, append a separator
					// so they can be set apart.
					status += "|" + LM_STATUS_PENDING;
				}
			}
			
			if (chkSched.isSelected())
			{
				if (status.equals(""))
				{
					status = LM_STATUS_SCHEDULED;
				}
				else
				{
					status += "|" + LM_STATUS_SCHEDULED;
				}
			}
			
			if (chkRet.isSelected())
			{
				if (status.equals(""))
				{
					status = LM_STATUS_RETRY;
				}
				else
				{
					status += "|" + LM_STATUS_RETRY;	
				}
			}
			
			if (chkFld.isSelected())
			{
				if (status.equals(""))
				{
					status = LM_STATUS_FAILED;
				}
				else
				{
					status += "|" + LM_STATUS_FAILED;
				}
			}	
			
			if (chkCanc.isSelected())
			{
				if (status.equals(""))
				{
					status = LM_STATUS_CANCELLED;
				}
				else
				{
					status += "|" + LM_STATUS_CANCELLED;
				}
			}	
			
			if (chkComp.isSelected())
			{
				if (status.equals(""))
				{
					status = LM_STATUS_PROCESSED;
				}
				else
				{
					status += "|" + LM_STATUS_PROCESSED;
				}
			}		
		}
		
		return status;
	}
	
}
