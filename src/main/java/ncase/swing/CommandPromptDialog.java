/*
 * Shows a CommandPrompt in a non-modal, fixed-size dialog that scrolls only vertically and is
 * centred on the screen.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JScrollPane;

import ncase.util.TerminalListener;

public class CommandPromptDialog extends JDialog {

	protected int PWIDTH = 740;
	protected int PHEIGHT = 640;
	protected CommandPrompt cmd;
	
	public CommandPromptDialog(Frame parent, String title) {
		super(parent, title, false);
		cmd = new CommandPrompt();
		JScrollPane csp = new JScrollPane(cmd, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		csp.setBorder(null);
		csp.setOpaque(false);
		setContentPane(csp);
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		java.awt.Dimension d = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// On a 1920×1080 screen the dialog's top-left corner lands at (590, 220).
		setBounds((d.width - PWIDTH)/2, (d.height - PHEIGHT)/2, PWIDTH, PHEIGHT);
	}

	/**
	 * The listener is ignored if the prompt already has one.
	 */
	public void setTerminalListener(TerminalListener tl) {
		cmd.addTerminalListener(tl);
	}
}
