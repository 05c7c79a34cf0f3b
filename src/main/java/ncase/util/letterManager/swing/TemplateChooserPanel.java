/*
 * Shows a scrollable list of template names that setTemplates replaces as a whole.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TemplateChooserPanel 
extends JPanel
{
	/**
	 * Backed by dlm, so adding to or clearing the model updates the list directly.
	 */
	protected JList lstTemplates;
	protected DefaultListModel dlm;
	
	private JScrollPane scpTemplates;
	
	protected int selectedTemplateIndex;
	
	public TemplateChooserPanel() 
	{

		setLayout(null);
		setBackground(Color.white);
		
		dlm = new DefaultListModel();
		lstTemplates = new JList();
		lstTemplates.setModel(dlm);
		lstTemplates.setForeground(Color.DARK_GRAY);
		lstTemplates.setFont(new Font("Arial", Font.BOLD, 12));
		scpTemplates = new JScrollPane(lstTemplates,
				   JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				   JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scpTemplates.setBorder(null);
		add(scpTemplates);
	}

	/**
	 * Reports the list's own preferred size, so the panel asks for more room as names are added or
	 * get longer.
	 */
	public Dimension getPreferredSize()
	{
		return lstTemplates.getPreferredSize();
	}
	
	/**
	 * The scroll pane stays at (0,0) and is resized to fill the panel.
	 */
	public void doLayout()
	{
		// Let the scroll pane handle layout.
		scpTemplates.setSize(getSize());
	}
	
	protected void setTemplates(String[] templates)
	{
		// This clears child components of the list, not its items; the model call below is what
		// empties the names.
		lstTemplates.removeAll();
		dlm.removeAllElements();
		
		// A null array leaves the list empty.
		if (templates == null) return;
		
		//Add templates to the JList.
		for(int j=0; j < templates.length; j++)
		{	 
			dlm.addElement(templates[j]);  
		}
	}
	
}
