/*
 * A titled panel that puts the fax-number fields on top of a scheduler panel. Both children span
 * the width inside the insets and are as tall as they prefer. updateUILocale passes the locale on
 * to each of them. It matches the email variant in layout and sizing but uses a different field
 * panel.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import ncase.swing.LabelledPanel;
import ncase.util.LocaleListener;

public class LabelledFaxFieldsPanel extends LabelledPanel implements
		LocaleListener {
	protected FaxFieldsPanel ffpPanel;
	protected SchedulerPanel schedPanel;

	public LabelledFaxFieldsPanel() {
		this.setLayout(null);
		this.setBgColor(new Color(202, 202, 254));
		this.setTitle("Fax Details");
		this.setTitleFont(new Font("Arial", Font.BOLD, 12));

		ffpPanel = new FaxFieldsPanel();
		this.add(ffpPanel);

		schedPanel = new SchedulerPanel();
		this.add(schedPanel);
	}

	public void updateUILocale() {
		schedPanel.updateUILocale();
		ffpPanel.updateUILocale();
	}

	/**
	 * Width is the larger of the two preferred widths and height is their sum, each plus the
	 * insets.
	 */
	public Dimension getPreferredSize() {
		Dimension szeFfp = ffpPanel.getPreferredSize();
		Dimension szeSched = schedPanel.getPreferredSize();
		Insets ins = getInsets();
		if (szeSched.width > szeFfp.width)
			szeFfp.width = szeSched.width;
		szeFfp.width += (ins.left + ins.right);
		szeFfp.height += (szeSched.height + ins.top + ins.bottom);
		return szeFfp;
	}

	public void doLayout() {
		Dimension szeFfp = ffpPanel.getPreferredSize();
		Dimension szeSched = schedPanel.getPreferredSize();
		Insets ins = this.getInsets();
		Dimension size = this.getSize();

		ffpPanel.setBounds(ins.left, ins.top, size.width - (ins.left + ins.right), szeFfp.height);
		// Placed at ins.top plus the fax fields' preferred height, so the two children never
		// overlap.
		schedPanel.setBounds(ins.left, ins.top + szeFfp.height, size.width - (ins.left + ins.right), szeSched.height);
	}
}
