/*
 * A titled panel that stacks the email address fields above a scheduler panel. Each child gets the
 * full inner width and its own preferred height, and the email fields go first. updateUILocale
 * passes a locale change on to both children. The preferred size is the wider child's width and
 * the sum of both heights, plus the insets.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import ncase.swing.LabelledPanel;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;

public class LabelledEmailFieldsPanel extends LabelledPanel implements
		LocaleListener {
	protected EmailFieldsPanel efpPanel;
	protected SchedulerPanel schedPanel;

	public LabelledEmailFieldsPanel() {
		this.setLayout(null);
		this.setBgColor(new Color(202, 202, 254));
		this.setTitle(NCaseUI.getTranslation("Email Details"));
		this.setTitleFont(new Font("Arial", Font.BOLD, 12));

		efpPanel = new EmailFieldsPanel();
		// Lays out the fields right away, while this panel's size is still zero; the parent's
		// doLayout sets the real bounds later.
		efpPanel.doLayout();
		this.add(efpPanel);

		schedPanel = new SchedulerPanel();
		this.add(schedPanel);
	}

	public void updateUILocale() {
		schedPanel.updateUILocale();
		efpPanel.updateUILocale();
	}

	public Dimension getPreferredSize() {
		Dimension szeEfp = efpPanel.getPreferredSize();
		Dimension szeSched = schedPanel.getPreferredSize();
		Insets ins = getInsets();
		// Takes the wider child's width. With email fields at 100 × 60, a scheduler at 250 × 80,
		// and insets of 20 top and 5 elsewhere, this returns 260 by 165.
		if (szeSched.width > szeEfp.width)
			szeEfp.width = szeSched.width;
		szeEfp.width += (ins.left + ins.right);
		szeEfp.height += (szeSched.height + ins.top + ins.bottom);
		return szeEfp;
	}

	public void doLayout() {
		Dimension szeEfp = efpPanel.getPreferredSize();
		Dimension szeSched = schedPanel.getPreferredSize();
		Insets ins = this.getInsets();
		Dimension size = this.getSize();

		efpPanel.setBounds(ins.left, ins.top, size.width - (ins.left + ins.right), szeEfp.height);
		// The scheduler starts directly below the email fields' preferred height. Any extra height
		// this panel is given is left empty at the bottom.
		schedPanel.setBounds(ins.left, ins.top + szeEfp.height, size.width - (ins.left + ins.right), szeSched.height);
	}
}
