/*
 * A report section that adds a JTabbedPane as a child and hands the pane's work to it. Layout
 * stretches the pane over the section's full size, the minimum size comes from the pane, and the
 * tab methods pass straight through to it.
 */
package reporting.swing;

import com.jaltetia.client.report.swing.ReportSection;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * This <i> ReportSection </i> displays multiple sub-sections, with a tabbed-interface.
 */

public class TabbedReportSection extends ReportSection {

	// fields
	private JTabbedPane mTabs;


	// constructors
	public TabbedReportSection()
	{
		super();

		mTabs = new JTabbedPane();
		add(mTabs);
	}

	/**
	 * Sets the pane's size directly to the section's own size, without using a layout manager.
	 */
	public void doLayout()
	{
		// fit itself inside the sub-panel
		mTabs.setSize(getSize());
	}

	public Dimension getMinimumSize()
	{
		// tabbed pane decides
		return mTabs.getMinimumSize();
	}


	public void setSectionOrientation(int orient)
	{
		super.setSectionOrientation(orient);

		// Tabs are placed on top for every orientation value, after the superclass has stored that
		// value.
		mTabs.setTabPlacement(JTabbedPane.TOP);
		switch(getSectionOrientation())
		{
			default :
			{ }
		}
	}


	/**
	* Passthru methods for add/remove/select/enable of the tabbed pane.
	*/ 
	
	public void addTab(String title, Component component)
	{
		mTabs.addTab(title, component);
	}


	public void addTab(String title, Icon icon, Component component, String tips)
	{
		mTabs.addTab(title, icon, component, tips);
	}


	public void addTab(String title, Icon icon, Component component)
	{
		mTabs.addTab(title, icon, component);
	}


	public int getTabCount()
	{
		return mTabs.getTabCount();
	}


	/**
	 * The index goes to the pane unchecked, so the pane decides how an out-of-range index fails.
	 */
	public void removeTabAt(int x)
	{
		mTabs.removeTabAt(x);
	}


	public void setIconAt(int x, Icon icon)
	{
		mTabs.setIconAt(x, icon);
	}


	public void setSelectedIndex(int x)
	{
		mTabs.setSelectedIndex(x);
	}


	public void setComponentAt(int x, Component component)
	{
		mTabs.setComponentAt(x, component);
	}


	public void setEnabledAt(int x, boolean b)
	{
		mTabs.setEnabledAt(x, b);
	}

}
