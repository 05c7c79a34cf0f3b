/*
 * Pairs a dispatch chooser with a tabbed pane that holds one scrollable details panel for each
 * selected dispatch method: post, email, SMS and fax. The constructor builds all four panels once
 * and adds tabs for the boxes ticked at the start. Checkbox actions that reach actionPerformed
 * rebuild the tabs in the same fixed order. Because the same scroll panes are added again, text
 * typed in a panel stays when its tab is removed and later added back.
 */
package ncase.util.letterManager.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import ncase.tree.Thumbnail;

public class SpecificDetailsPanel extends JPanel implements ActionListener
{
	protected LabelledDispatchChooserPanel ldcpFields;
	protected JTabbedPane jtpSpecDet;
	protected LabelledPostFieldsPanel lpfpPanel;
	protected LabelledEmailFieldsPanel lefpPanel;
	protected LabelledSMSFieldsPanel lsfpPanel;
	protected LabelledFaxFieldsPanel lffpPanel;
	/**
	 * Each details panel is wrapped once, and the wrapper is reused as tab content on every
	 * rebuild.
	 */
	protected JScrollPane scpLPFP, scpLEFP, scpLSFP, scpLFFP;
	private Thumbnail tlPost, tlEmail, tlSMS, tlFax;

	public SpecificDetailsPanel()
	{
		setLayout(null);
		setBackground(new Color(202, 202, 254));
		ldcpFields = new LabelledDispatchChooserPanel();
		// Registers this panel for the chooser's action events, which drive the tab rebuild in
		// actionPerformed.
		ldcpFields.disChoo.addAcListeners(this);
		tlPost = new Thumbnail(ncase.util.NCaseUI.getIcon("message.gif"));
		tlPost.setPreferredSize(new Dimension(30, 30));
		tlEmail = new Thumbnail(ncase.util.NCaseUI.getIcon("email.gif"));
		tlEmail.setPreferredSize(new Dimension(30, 30));
		tlSMS = new Thumbnail(ncase.util.NCaseUI.getIcon("annotatelabel.gif"));
		tlSMS.setPreferredSize(new Dimension(30, 30));
		tlFax = new Thumbnail(ncase.util.NCaseUI.getIcon("fax.gif"));
		tlFax.setPreferredSize(new Dimension(30, 30));
		lpfpPanel = new LabelledPostFieldsPanel();
		lefpPanel = new LabelledEmailFieldsPanel();
		lsfpPanel = new LabelledSMSFieldsPanel();
		lffpPanel = new LabelledFaxFieldsPanel();
		scpLPFP = new JScrollPane(lpfpPanel);
		scpLPFP.setBorder(null);
		scpLEFP = new JScrollPane(lefpPanel);
		scpLEFP.setBorder(null);
		scpLSFP = new JScrollPane(lsfpPanel);
		scpLSFP.setBorder(null);
		scpLFFP = new JScrollPane(lffpPanel);
		scpLFFP.setBorder(null);
		jtpSpecDet = new JTabbedPane();
		jtpSpecDet.setTabLayoutPolicy(javax.swing.JTabbedPane.WRAP_TAB_LAYOUT);
		jtpSpecDet.setFocusable(false);
		jtpSpecDet.setBorder(null);
		if (ldcpFields.disChoo.chkPost.isSelected())
		{
			jtpSpecDet.addTab(ncase.util.NCaseUI.getTranslation("Post"), tlPost, scpLPFP);
		}
		if (ldcpFields.disChoo.chkEmail.isSelected())
		{
			jtpSpecDet.addTab(ncase.util.NCaseUI.getTranslation("Email"), tlEmail, scpLEFP);
		}
		if (ldcpFields.disChoo.chkSMS.isSelected())
		{
			jtpSpecDet.addTab(ncase.util.NCaseUI.getTranslation("SMS"), tlSMS, scpLSFP);
		}
		if (ldcpFields.disChoo.chkFax.isSelected())
		{
			jtpSpecDet.addTab(ncase.util.NCaseUI.getTranslation("Fax"), tlFax, scpLFFP);
		}
		add(ldcpFields);
		add(jtpSpecDet);
	}

	public Dimension getPreferredSize()
	{
		Dimension ld = ldcpFields.getPreferredSize();
		Dimension jd = jtpSpecDet.getPreferredSize();
		if (jd.width > ld.width)
		{
			ld.width = jd.width;
		}
		// Stacks the chooser above the tabs: the width is the wider of the two and the height is
		// the sum of both.
		ld.height += jd.height;
		return ld;
	}

	public void doLayout()
	{
		Dimension d = getSize();
		Dimension ld = ldcpFields.getPreferredSize();
		ldcpFields.setBounds(0, 0, d.width, ld.height);
		// The chooser keeps its preferred height at the top and the tabs take whatever height
		// remains.
		jtpSpecDet.setBounds(0, ld.height, d.width, (d.height - ld.height));
	}

	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource().equals(ldcpFields.disChoo.chkPost) || 
		    ae.getSource().equals(ldcpFields.disChoo.chkEmail) ||
		    ae.getSource().equals(ldcpFields.disChoo.chkSMS) ||
		    ae.getSource().equals(ldcpFields.disChoo.chkFax))
		{
			// The tabs are cleared and rebuilt from the checkbox states instead of being inserted
			// or removed one by one, which keeps their order fixed.
			jtpSpecDet.removeAll();
			// Counts the tabs added so far, which is the index the next added tab will get.
			int i = 0;
			if (ldcpFields.disChoo.chkPost.isSelected())
			{
				jtpSpecDet.addTab(ncase.util.NCaseUI.getTranslation("Post"), tlPost, scpLPFP);
				if (ae.getSource().equals(ldcpFields.disChoo.chkPost))
				{
					// The tab for the box just ticked is selected: with Post already ticked,
					// ticking SMS adds Post at 0 and SMS at 1, then selects 1. Unticking a box
					// selects nothing here and leaves the selection to the tabbed pane.
					jtpSpecDet.setSelectedIndex(i);
				}
				i++;
			}
			if (ldcpFields.disChoo.chkEmail.isSelected())
			{
				jtpSpecDet.addTab(ncase.util.NCaseUI.getTranslation("Email"), tlEmail, scpLEFP);
				if (ae.getSource().equals(ldcpFields.disChoo.chkEmail))
				{
					jtpSpecDet.setSelectedIndex(i);
				}
				i++;
			}
			if (ldcpFields.disChoo.chkSMS.isSelected())
			{
				jtpSpecDet.addTab(ncase.util.NCaseUI.getTranslation("SMS"), tlSMS, scpLSFP);
				if (ae.getSource().equals(ldcpFields.disChoo.chkSMS))
				{
					jtpSpecDet.setSelectedIndex(i);
				}
				i++;
			}
			if (ldcpFields.disChoo.chkFax.isSelected())
			{
				jtpSpecDet.addTab(ncase.util.NCaseUI.getTranslation("Fax"), tlFax, scpLFFP);
				if (ae.getSource().equals(ldcpFields.disChoo.chkFax))
				{
					jtpSpecDet.setSelectedIndex(i);
				}
				i++;
			}
		}
	}

}
