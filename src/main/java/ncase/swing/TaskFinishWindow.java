/*
 * Shows the closing step of a wizard: a fixed-size panel with a success message over an icon,
 * placed between the inherited header, button and status panels. The title string doubles as the
 * header and as the key passed to the supervisor when the user leaves the step.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ncase.util.NCaseUI;

/*

  Displays a successful completion window at the end of a wizard panel
 */
public class TaskFinishWindow extends WizardWindow
								   implements ActionListener {

  private String title = "Task Summary";

  public static class TaskFinishPanel extends JPanel {
	  
	  private final TaskFinishWindow window;
	
	/**
	 * draws the main wizard panel called by the constructor for TaskFinishWindow
	 */
	public TaskFinishPanel(final TaskFinishWindow window) {
		super();
		this.window = window;
		JLabel label = new JLabel("The task has completed successfully.", 
								  SwingConstants.CENTER);
		ImageIcon icon = NCaseUI.getIcon("blueface.gif");
		JLabel image = new JLabel(icon);
		// The inner panel is pinned at 250x100 with a two-row grid, message above image; the outer
		// GridBagLayout with default constraints centres it in the 544x256 etched panel.
		JPanel innerPanel = new JPanel();
		Dimension innerDim = new Dimension(250, 100);
		innerPanel.setSize(innerDim);
		innerPanel.setPreferredSize(innerDim);
		innerPanel.setMinimumSize(innerDim);
		innerPanel.setMaximumSize(innerDim);
		GridLayout innerLayout = new GridLayout(2,1);
		innerPanel.setLayout(innerLayout);
		innerPanel.add(label);
		innerPanel.add(image);
		
		Dimension dim = new Dimension(544, 256);
		setPreferredSize(dim);
		setMinimumSize(dim);
		setBorder(BorderFactory.createEtchedBorder());
		setLayout(new GridBagLayout());
		add(innerPanel, new GridBagConstraints());
	}
  }

  public TaskFinishWindow(WizardSupervisor sup) {	
	super(sup);
	setTitle(title);
	setHeader(title);
	addActionListener((ActionListener)this);
	TaskFinishPanel panel = new TaskFinishPanel(this);
	getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
	getContentPane().add(headerPanel);
	getContentPane().add(panel);
	getContentPane().add(buttonPanel);
	getContentPane().add(statusPanel);
	// The cancel button is relabelled Finish; actionPerformed handles it like Next.
	setCancelText("Finish");
  }
  
  public void actionPerformed(ActionEvent ev) {
	Object obj = ev.getSource();
	// Buttons are told apart by component name, so the names on the inherited buttons must match
	// these strings.
	String name = ((Component)obj).getName();
	if (obj instanceof JButton) {
	  JButton b = (JButton)obj;
	  if (name.equals("backButton")) {
		manager.backWizardWindow(title);
		this.setVisible(false);
	  }
	  else if (name.equals("nextButton")) {
		manager.nextWizardWindow(title);
		this.setVisible(false);
	  }
	  else if (name.equals("cancelButton")) {
		manager.nextWizardWindow(title);
		this.setVisible(false);
	  }
	}
  }
}
