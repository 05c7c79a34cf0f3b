/*
 * Wraps one component in a titled LabelledPanel, stretching it to fill the area inside the panel's
 * insets. It also passes the enabled state and the size hints through to that component.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

public class LabelledComponent
	extends LabelledPanel
{
	public LabelledComponent(String title, Component c)
	{
		super(title);
		setLayout(null); 
		if (c != null)
			add(c);
	}

	/**
	 * Only the first child is placed. For example, a 200x100 panel with top inset 20 and other
	 * insets 6 gives the child bounds (6, 20, 188, 74).
	 */
	public void doLayout()
	{
		if (getComponentCount() < 1) return;

		Dimension dim = getSize();
		Insets insets = getInsets();

		Component comp = getComponent(0);
		comp.setBounds(insets.left, insets.top, dim.width - (insets.left+insets.right), dim.height - (insets.top+insets.bottom));
		comp.doLayout();
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		if (getComponentCount() < 1) return;

		getComponent(0).setEnabled(enabled);
	}

	public Dimension getPreferredSize()
	{
		Insets insets = getInsets();

		// With no child, the preferred size is a 32x32 area plus the insets.
		if (getComponentCount() < 1)
			return new Dimension(insets.left + insets.right + 32, insets.top + insets.bottom + 32);
		Dimension dim = getComponent(0).getPreferredSize();
		dim.width += (insets.left + insets.right);
		dim.height += (insets.top + insets.bottom);
		return dim;
	}

	public Dimension getMaximumSize()
	{
		Insets insets = getInsets();

		if (getComponentCount() < 1) return super.getMaximumSize();
		Dimension dim = getComponent(0).getMaximumSize();
		// A child reporting zero or negative width or height falls back to the panel's own maximum
		// size.
		if ((dim.width <= 0) || (dim.height <= 0)) return super.getMaximumSize();
		dim.width += (insets.left + insets.right);
		dim.height += (insets.top + insets.bottom);
		return dim;
	}
}
