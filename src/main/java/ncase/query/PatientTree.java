/*
 * Turns the tree's action commands into calls on each registered PatientTreeListener. "load" names
 * a protocol class that is created by reflection, and a "vload" argument becomes a VLoadProtocol.
 * "display", "builtin" and "open" ask listeners to show or open the current selection. The
 * listener list is inherited from QueryTree, which this class extends.
 */
package ncase.query;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreeNode;

import ncase.protocol.Protocol;
import ncase.protocols.VLoadProtocol;
import ncase.swing.QueryTree;
import ncase.tree.PatientTreeListener;
import ncase.util.NCaseUI;

/**
* PatientTree - Tree of patients/studies/series and acquisitions.
*/
public class PatientTree extends QueryTree{

	public PatientTree(TreeNode rootNode, boolean showDirectory) {
		super(rootNode,showDirectory);
		// Reads the autoIndent preference, which stays off unless it is configured.
		autoIndent = NCaseUI.getBoolean("PatientTree.autoIndent", false);
	}

	// Listener loops run until the index passes the end of the listener list.
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.startsWith("load")) {
			cmd = cmd.substring(4).trim();
			try {
				// The named class needs a public no-argument constructor. An instance that is not
				// a Protocol is created and then dropped with no message.
				Object obj = Class.forName(cmd).newInstance();
				if (obj instanceof Protocol) {
					try {
						int i = 0;
						while (true) {
							((PatientTreeListener) listeners.elementAt(i++)).loadProtocol((Protocol) obj);
						}
					} catch (Exception ex) {
					}
				}
			} catch (Exception ex) {
				NCaseUI.trace(
					"PatientTree",
					"actionPerformed, load protocol " + cmd + ":" + ex,
					2);
			}
		} else if (cmd.startsWith("display")) {
			try {
				int i = 0;
				while (true) {
					((PatientTreeListener) listeners.elementAt(i++)).displaySelection();
				}
			} catch (Exception ex) {
			}
		} else if (cmd.startsWith("builtin")) {
			// substring(8) skips the seven letters of "builtin" plus one separator, so "builtin
			// ct" passes "ct" to the listeners.
			try {
				int i = 0;
				while (true) {
					((PatientTreeListener) listeners.elementAt(i++)).displaySelection(cmd.substring(8), false);
				}
			} catch (Exception ex) {
			}
		} else if (cmd.equals("open")) {
			try {
				int i = 0;
				while (true) {
					((PatientTreeListener) listeners.elementAt(i++)).openSelection();
				}
			} catch (Exception ex) {
			}
		} else if (cmd.startsWith("vload")) {
			cmd = cmd.substring(5).trim();
			try {
				VLoadProtocol vp = new VLoadProtocol(cmd);
				try {
					int i = 0;
					while (true) {
						((PatientTreeListener) listeners.elementAt(i++)).loadProtocol(vp);
					}
				} catch (Exception ex) {
				}
			} catch (Exception ex) {
				System.out.println(ex.toString());
			}
		}
	}
				
}
