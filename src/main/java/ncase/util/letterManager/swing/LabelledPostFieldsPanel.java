/*
 * A titled panel that places the postal address fields above a scheduler panel. Each child is as
 * wide as the space inside the insets and as tall as it prefers. Locale changes go to the post
 * fields first and then to the scheduler. The preferred size has the wider child's width and both
 * heights summed, each with the insets added.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import ncase.swing.LabelledPanel;
import ncase.util.LocaleListener;

public class LabelledPostFieldsPanel extends LabelledPanel implements
		LocaleListener {
	protected PostFieldsPanel pfpPanel;
	protected SchedulerPanel schedPanel;

	public LabelledPostFieldsPanel() {
		this.setLayout(null);
		this.setBgColor(new Color(202, 202, 254));
		this.setTitle("Post Details");
		this.setTitleFont(new Font("Arial", Font.BOLD, 12));

		pfpPanel = new PostFieldsPanel();
		this.add(pfpPanel);

		schedPanel = new SchedulerPanel();
		this.add(schedPanel);
	}

	public void updateUILocale() {
		pfpPanel.updateUILocale();
		schedPanel.updateUILocale();
	}

	/**
	 * For example, post fields at 100 × 170 and a scheduler at 250 × 80, with insets of 20 top and
	 * 5 elsewhere, give 260 by 275.
	 */
	public Dimension getPreferredSize() {
		Dimension szePfp = pfpPanel.getPreferredSize();
		Dimension szeSched = schedPanel.getPreferredSize();
		Insets ins = getInsets();
		if (szeSched.width > szePfp.width)
			szePfp.width = szeSched.width;
		szePfp.width += (ins.left + ins.right);
		szePfp.height += (szeSched.height + ins.top + ins.bottom);
		return szePfp;
	}

	public void doLayout() {
		Dimension szePfp = pfpPanel.getPreferredSize();
		Dimension szeSched = schedPanel.getPreferredSize();
		Insets ins = this.getInsets();
		Dimension size = this.getSize();

		pfpPanel.setBounds(ins.left, ins.top, size.width - (ins.left + ins.right), szePfp.height);
		// The scheduler's y is the top inset plus the post fields' preferred height. Both
		// children's heights come from their preferred sizes, not from this panel's height.
		schedPanel.setBounds(ins.left, ins.top + szePfp.height, size.width - (ins.left + ins.right), szeSched.height);
	}
}
