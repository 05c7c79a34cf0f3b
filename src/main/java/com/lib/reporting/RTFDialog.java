/*
 * Non-modal dialog that shows an RTF string in a fixed 340 by 512 viewer, centred on the screen
 * and disposed when closed.
 */
package com.lib.reporting;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;

import ncase.swing.RtfTv;

public class RTFDialog extends JDialog {
	private int PWIDTH = 340;
	private int PHEIGHT = 512;

	private RtfTv rtftv = null;

	public RTFDialog(Frame frame, String rtf) {
		super(frame, "RTF Report Viewer", false);
		rtftv = new RtfTv();
		getContentPane().add(rtftv);
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// center
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Half of the leftover screen width and height places the dialog in the centre.
		setBounds((d.width - PWIDTH) / 2, (d.height - PHEIGHT) / 2, PWIDTH,
				PHEIGHT);
		rtftv.setRTF(rtf);
	}

}
