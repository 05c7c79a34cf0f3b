/*
 * Modal dialog that edits the send-if and don't-send-if condition sets of one ForwardingRule, one
 * RulesMaker per tab. It listens to both makers' Add and Delete buttons to enable Apply. On Apply
 * it calls the caller's listener with itself as the event source, so the listener can read
 * getIfRuleSet and getNotIfRuleSet before the dialog is disposed. The rule passed in is only read
 * here, never changed.
 */
package ncase.swing.ifrules;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * UI to edit forwarding rules
 */

public class RulesDialog extends JDialog implements ActionListener {
	private RulesMaker ifMaker;
	private RulesMaker notIfMaker;
	private JButton apply,cancel;
	private ActionListener applyListener;

	public RulesDialog(JDialog parent, ForwardingRule rule, ActionListener applyListener) {
		super(parent, "Advanced Forwarding Rules", true);
		this.applyListener = applyListener;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		Rectangle r = parent.getBounds();
		int w = 480;
		int h = 320;
		// Centers the 480 by 300 dialog on the parent. Example: a parent at x 100 with width 800
		// gives x = 100 + (800 - 480) / 2 = 260.
		setBounds(r.x+(r.width-w)/2, r.y+(r.height-h)/2,w,h-20);
		setResizable(false);
		String title =
				rule.getAe()+" => "+rule.getDestinationAe()+" If....";
		setTitle(title);

		// Both makers offer the extra "Modalities in Study" tag only when the rule's sendAt equals
		// "status=cm", ignoring case.
		ifMaker = new RulesMaker(
				"Add, Modify and Delete Conditions under which a DICOM Object is Auto-Forwarded.",
			rule.getSendIf(),applyListener,
			"status=cm".equalsIgnoreCase(rule.getSendAt()));
		ifMaker.addActionListener(this);

		notIfMaker = new RulesMaker(
				"Add, Modify and Delete Conditions under which a DICOM Object is NOT Auto-Forwarded.",
			rule.getDontSendIf(),applyListener,
			"status=cm".equalsIgnoreCase(rule.getSendAt()));
		notIfMaker.addActionListener(this);

		setContentPane(new JPanel(new BorderLayout()));
		getContentPane().setBackground(Color.white);

		JTabbedPane tabs = new JTabbedPane();
		tabs.setBackground(Color.white);
		getContentPane().add(tabs,BorderLayout.CENTER);

		tabs.addTab("If...",ifMaker);
		tabs.addTab("Not If...",notIfMaker);

		JPanel bot = new JPanel();
		bot.setBackground(Color.white);
		getContentPane().add(bot,BorderLayout.SOUTH);

		apply = new JButton("Apply");
		apply.setActionCommand("apply");
		apply.addActionListener(this);
		apply.setEnabled(false);

		cancel = new JButton("Cancel");
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);

		bot.add(apply);
		bot.add(cancel);
	}

	/**
	 * Any command other than cancel or apply comes from a maker's Add or Delete button and only
	 * enables Apply. Exceptions from the apply listener are printed, and the dialog still closes.
	 */
	public void actionPerformed(ActionEvent e) {
		String ac = e.getActionCommand();
		if("cancel".equals(ac)) {
			setVisible(false);
			dispose();
		} else if("apply".equals(ac)) {
			try {
				applyListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,"apply"));
			} catch(Exception ex) { ex.printStackTrace();};
			setVisible(false);
			dispose();
		} else
			apply.setEnabled(true);
	}

	public String getRuleSet() {
		return getIfRuleSet();
	}

	public String getIfRuleSet() {
		return ifMaker.getRuleSet();
	}

	public String getNotIfRuleSet() {
		return notIfMaker.getRuleSet();
	}
}
