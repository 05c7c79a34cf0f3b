/*
 * Creates a tabbed pane with a blank scrollable details panel and two colored text panes for notes
 * and reports, each inside its own scroll pane.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;

/**
   Default demographics panel with details, notes and
   reports tabs.
 */
public class Demographics extends JPanel
{
	public Demographics()
	{
		setLayout(null);
		JTabbedPane tabbed = new JTabbedPane();

		JPanel details = new JPanel();
		details.setPreferredSize(new Dimension(256,512));
		JScrollPane detScroll = new JScrollPane(details);
		tabbed.addTab("Details", detScroll);

		JTextPane notePane = new JTextPane();
		notePane.setBackground(new Color(0xFFFF00));
		notePane.setPreferredSize(new Dimension(400,512));
		JScrollPane scroll = new JScrollPane(notePane);
		tabbed.addTab("Notes", scroll);

		JTextPane reportPane = new JTextPane();
		reportPane.setBackground(new Color(0xCCFFFF));
		reportPane.setPreferredSize(new Dimension(400,512));
		scroll = new JScrollPane(reportPane);
		tabbed.addTab("Reports", scroll);

		add(tabbed);
	}
	
	/**
	 * The tabbed pane is the only child and is stretched to fill the panel inside its insets.
	 */
	public void doLayout()
	{
		Component c = getComponent(0);
		Insets i = getInsets();
		Dimension dim = getSize();
		c.setBounds(i.left, i.top,
			dim.width - (i.left+i.right),
			dim.height - (i.top+i.bottom));
	}

}
