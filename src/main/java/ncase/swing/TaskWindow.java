/*
 * Shows a wizard step where the user picks one administrative task with radio buttons. The panel
 * keeps the current choice as a string, updated by each button's listener. When Next is pressed
 * the window hands that string to the supervisor before asking it for the next window, so the
 * choice can steer what follows. Back and Cancel are disabled for this step.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/******************************************************

  Prompts user to select a task [upgrade, backup, ...].
  Moves on to next step depending on the action selected
  
*******************************************************/
public class TaskWindow extends WizardWindow 
						implements ActionListener {

  String title = "Task Chooser";
  TaskPanel taskPanel;
  
  static class TaskPanel extends JPanel {
	
	private final TaskWindow window;
	/**
	 * Holds one of upgrade, backup, restore or test; it starts as upgrade to match the radio
	 * button selected by default.
	 */
	String action;
	
	public TaskPanel(final TaskWindow window) {
		super();
		this.window = window;
		action = "upgrade";
		JLabel label = new JLabel("Select an administrative task...");
		JRadioButton updateButton = new JRadioButton
									("Upgrade Local Server");
		updateButton.setName("updateButton");
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				action = "upgrade";
			}
		});
		updateButton.setSelected(true);
		JRadioButton backupButton = new JRadioButton
									("Backup Configuration");
		backupButton.setName("backupButton");
		backupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				action = "backup";
			}
		});
		// Backup and restore are shown but cannot be chosen, so upgrade is the only visible button
		// that can be picked.
		backupButton.setEnabled(false);
		JRadioButton restoreButton = new JRadioButton
									("Restore Configuration");
		restoreButton.setName("restoreButton");
		restoreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				action = "restore";
			}
		});
		restoreButton.setEnabled(false);
		JRadioButton testButton = new JRadioButton
			("For Testing");
		testButton.setName("testButton");
		testButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				action = "test";
			}
		});
		testButton.setEnabled(true);
		// The group keeps at most one of its buttons selected at a time.
		ButtonGroup group = new ButtonGroup();
		group.add(updateButton);
		group.add(backupButton);
		group.add(restoreButton);
		
		JPanel buttonPanel = new JPanel();
		
		GridLayout grid = new GridLayout(4,1);
		buttonPanel.setLayout(grid);
		
		buttonPanel.add(updateButton);
		buttonPanel.add(backupButton);
		buttonPanel.add(restoreButton);
		
		// The label sits in row 0 with a 20-pixel gap below it and the button column in row 1,
		// both centred in the 544x256 panel.
		GridBagLayout bag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cons.gridx = 0;
		cons.gridy = 0;
		cons.insets = new Insets(0, 0, 20, 0);
		bag.setConstraints(label, cons);
		cons.gridy = 1;
		cons.insets = new Insets(0, 0, 0, 0);
		bag.setConstraints(buttonPanel, cons);
		
		Dimension dim = new Dimension(544, 256);
		setPreferredSize(dim);
		setMinimumSize(dim);
		setBorder(BorderFactory.createEtchedBorder());
		setLayout(bag);
		add(label);
		add(buttonPanel);
	}
  
	public String getAction() {
		return action;
	}
  }
  
  
  public TaskWindow(WizardSupervisor sup) {	
	super(sup);
	setTitle(title);
	setHeader(title);
	addActionListener((ActionListener)this);
	
	taskPanel = new TaskPanel(this);
	
	getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
	getContentPane().add(headerPanel);
	getContentPane().add(taskPanel);
	getContentPane().add(buttonPanel);
	getContentPane().add(statusPanel);
	enableBack(false);
	enableCancel(false);
  }
  
  public void actionPerformed(ActionEvent ev) {
	Object obj = ev.getSource();
	// Only a JButton named nextButton is acted on; other sources are ignored.
	String name = ((Component)obj).getName();
	if (obj instanceof JButton) {
	  JButton b = (JButton)obj;
	  
	  if (name.equals("nextButton")) {
		// The choice is passed first so it is already set when the supervisor is asked for the
		// next window.
		manager.setAction(taskPanel.getAction());
		manager.nextWizardWindow(title);
		this.setVisible(false);
	  }
	}
  }
}
