/*
 * A fixed 48-pixel-high strip that holds one MailHeaderDisplay filling the whole strip.
 * Registering mail listeners and reading the recipient count are passed straight on to that
 * display.
 */
package ncase.query;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class ContentHeader extends JPanel
{
public ContentHeader(ActionListener parent)
	{
	super();
	setLayout(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;
	
	MailHeaderDisplay header = new MailHeaderDisplay();
	add(header, constraints);
	}
public void addMailListener(MailListener listener) { getMailHeader().addMailListener(listener); }
public int getToCount() { return getMailHeader().getToCount(); }
/**
 * Keeps whatever width the panel has now and fixes only the height at 48.
 */
public Dimension getPreferredSize()
	{
	Dimension preferred = getSize();
	preferred.height = 48;
	return preferred;
	}
public Dimension getMinimumSize()
	{
	return new Dimension(256, 48);
	}
/**
 * The display is the only child added, so it is always component 0.
 */
private MailHeaderDisplay getMailHeader() { return (MailHeaderDisplay)getComponent(0); }
}
