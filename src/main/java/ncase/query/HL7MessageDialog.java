/*
 * Non-modal dialog that hosts an HL7ContentPanel, centred on the screen, and forwards message text
 * to it through setMessage; closing it only hides it, so the same instance can be shown again.
 */
package ncase.query;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;

import ncase.swing.HL7ContentPanel;

public class HL7MessageDialog extends JDialog {

	private static int EWIDTH = 768;
	private static int EHEIGHT = 640;

	public HL7MessageDialog(Frame parent, String title) {
		super(parent,title,false);// not modal
		initialize();
	}

	private void initialize() {
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		HL7ContentPanel panel = new HL7ContentPanel();
		panel.setPreferredSize(new Dimension(EWIDTH,EHEIGHT));
		panel.setBounds(0,0,EWIDTH,EHEIGHT);
		setContentPane(panel);

		// Fallback size if the screen size cannot be read; centring then gives offsets
		// (1024-768)/2 = 128 and (768-640)/2 = 64.
		Dimension screen = new Dimension(1024,768);
		try {
			screen = Toolkit.getDefaultToolkit().getScreenSize();
		} catch (Exception e) {
			// ignore
		}
		setBounds((screen.width - EWIDTH)/2,(screen.height - EHEIGHT)/2,EWIDTH,EHEIGHT);
		setResizable(true);
	}

	public boolean setMessage(String messageType,String header,String personName,
							String personId,String simplePersonData, String report) {
		// The cast holds because initialize installs an HL7ContentPanel as the content pane.
		return ((HL7ContentPanel)getContentPane()).setMessage(messageType,header,
					personName,personId,simplePersonData,report);
	}

}
