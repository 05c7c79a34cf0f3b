/*
 * Lets the user choose which storage SOP classes to accept from one AE, and saves the unticked
 * ones in props as the classes to ignore. The constructor reads the saved list and ticks every
 * class not in it, showing each class by its common name with its UID as the tool tip. OK rewrites
 * the list through flush, while Cancel only closes the modal dialog.
 */
package ncase.query;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ncase.util.DicomUID;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Chooses the storage SOP classes the server accepts from one AE: the unticked ones are kept in
 * the server properties as SopIgnore[AE][i] (read back by NCaseUI.listExcludedSopClasses).
 */
public class SopSelectionDialog extends JDialog implements ActionListener {

	private Hdr props;
	private String ae;
	private String[] classes;
	private JCheckBox[] boxes;

	public SopSelectionDialog(JDialog parent, Hdr props, String ae) {
		super(parent,NCaseUI.getTranslation("Storage classes accepted from")+" "+ae,true);
		this.props = props;
		this.ae = ae;
		classes = DicomUID.getStorageClasses(true);
		Vector ignored = new Vector();
		// Reading stops at the first missing index, so with entries 0, 1 and 3 saved, only 0 and 1
		// are loaded.
		for (int i=0;props.getString("SopIgnore["+ae+"]["+i+"]") != null;i++)
			ignored.addElement(props.getString("SopIgnore["+ae+"]["+i+"]"));
		JPanel list = new JPanel(new GridLayout(0,1));
		boxes = new JCheckBox[classes.length];
		for (int i=0;i<classes.length;i++) {
			boxes[i] = new JCheckBox(DicomUID.getClassCommonName(classes[i]),!ignored.contains(classes[i]));
			boxes[i].setToolTipText(classes[i]);
			list.add(boxes[i]);
		}
		JPanel buttons = new JPanel();
		buttons.add(button("OK"));
		buttons.add(button("Cancel"));
		getContentPane().add(new JScrollPane(list),BorderLayout.CENTER);
		getContentPane().add(buttons,BorderLayout.SOUTH);
		setSize(420,480);
		setLocationRelativeTo(parent);
	}

	private JButton button(String command) {
		JButton b = new JButton(NCaseUI.getTranslation(command));
		b.setActionCommand(command);
		b.addActionListener(this);
		return b;
	}

	/** Keep the classes not ticked as the ones to ignore from this AE. */
	public void flush() {
		// Old entries are cleared first. Otherwise, going from three unticked classes to one would
		// leave stale entries at indexes 1 and 2.
		props.removeAllKeysStartingWith("SopIgnore["+ae+"][");
		// n counts only unticked classes, so the saved indexes run from 0 without gaps, which the
		// constructor's reading loop needs.
		for (int i=0,n=0;i<classes.length;i++)
			if (!boxes[i].isSelected())
				props.put("SopIgnore["+ae+"]["+(n++)+"]",classes[i]);
	}

	/**
	 * The parameter holds the event and hides the ae field inside this method.
	 */
	public void actionPerformed(ActionEvent ae) {
		if ("OK".equals(ae.getActionCommand()))
			flush();
		setVisible(false);
		dispose();
	}
}
