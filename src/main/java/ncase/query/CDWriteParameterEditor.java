/*
 * A modal dialog that edits the settings for writing a CD; the caller reads the getters once it is
 * hidden. set fills every field, and in the staged state it disables all of them except the label
 * and enables New CD. Clicking a checkbox turns its text field on or off. OK or Cancel hides the
 * dialog and records the choice, while New CD only tells the reset listeners and leaves the dialog
 * open.
 */
package ncase.query;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

/**
 * Asks how a CD image is to be written: with the viewer, anonymised, password protected,
 * encrypted, labelled. setValues shows the settings of a CD already being staged, which can no
 * longer change; "New CD" tells the reset listeners (command "newCD") to clear the stager, after
 * which setPreferences makes them editable again.
 */
public class CDWriteParameterEditor extends JDialog implements ActionListener {

	private JCheckBox viewer = new JCheckBox(NCaseUI.getTranslation("Include the Explorer"));
	private JCheckBox anon = new JCheckBox(NCaseUI.getTranslation("Anonymize"));
	private JTextField anonName = new JTextField();
	private JTextField anonID = new JTextField();
	private JCheckBox usePW = new JCheckBox(NCaseUI.getTranslation("Password protect"));
	private JPasswordField pw = new JPasswordField();
	private JCheckBox encrypt = new JCheckBox(NCaseUI.getTranslation("Encrypt"));
	private JCheckBox addLabel = new JCheckBox(NCaseUI.getTranslation("Write a label"));
	private JTextField label = new JTextField();
	private JButton reset;
	private Vector resetListeners = new Vector();
	/**
	 * Set only by OK or Cancel; until one is pressed it keeps the value from the last time the
	 * dialog was shown.
	 */
	private boolean ok = false;

	public CDWriteParameterEditor(Frame frame) {
		super(frame,NCaseUI.getTranslation("Write CD"),true);
		JPanel form = new JPanel(new GridLayout(0,2,4,4));
		form.add(viewer); form.add(new JPanel());
		form.add(anon); form.add(new JPanel());
		form.add(new javax.swing.JLabel(NCaseUI.getTranslation("Patient Name"))); form.add(anonName);
		form.add(new javax.swing.JLabel(NCaseUI.getTranslation("Patient ID"))); form.add(anonID);
		form.add(usePW); form.add(pw);
		form.add(encrypt); form.add(new JPanel());
		form.add(addLabel); form.add(label);
		anon.addActionListener(this);
		usePW.addActionListener(this);
		addLabel.addActionListener(this);
		JPanel buttons = new JPanel();
		buttons.add(button("OK"));
		buttons.add(button("Cancel"));
		buttons.add(reset = button("New CD"));
		getContentPane().add(form,BorderLayout.CENTER);
		getContentPane().add(buttons,BorderLayout.SOUTH);
		// Starts empty and editable, so New CD is disabled until setValues is called.
		setPreferences(false,null,null,false,false,false,null,false,null);
		pack();
	}

	/**
	 * The action command stays untranslated, so actionPerformed compares English words while the
	 * button shows the translated text.
	 */
	private JButton button(String command) {
		JButton b = new JButton(NCaseUI.getTranslation(command));
		b.setActionCommand(command);
		b.addActionListener(this);
		return b;
	}

	/** The settings of a CD being staged: only the label can still change. */
	public void setValues(boolean anonymize, String anonID, String anonName, boolean addViewer,
			boolean encrypt, boolean addLabel, String label, boolean usePW, String pw) {
		set(anonymize,anonID,anonName,addViewer,encrypt,addLabel,label,usePW,pw,false);
	}

	/** The defaults for a new CD, all editable. */
	public void setPreferences(boolean anonymize, String anonID, String anonName, boolean addViewer,
			boolean encrypt, boolean addLabel, String label, boolean usePW, String pw) {
		set(anonymize,anonID,anonName,addViewer,encrypt,addLabel,label,usePW,pw,true);
	}

	private void set(boolean anonymize, String anonID, String anonName, boolean addViewer,
			boolean encrypt, boolean addLabel, String label, boolean usePW, String pw, boolean editable) {
		anon.setSelected(anonymize);
		this.anonID.setText(anonID == null ? "" : anonID);
		this.anonName.setText(anonName == null ? "" : anonName);
		viewer.setSelected(addViewer);
		this.encrypt.setSelected(encrypt);
		this.addLabel.setSelected(addLabel);
		this.label.setText(label == null ? "" : label);
		this.usePW.setSelected(usePW);
		this.pw.setText(pw == null ? "" : pw);
		viewer.setEnabled(editable);
		anon.setEnabled(editable);
		this.usePW.setEnabled(editable);
		this.encrypt.setEnabled(editable);
		// The name, ID and password fields are enabled only when editable and their checkbox is
		// set. The label field follows addLabel alone, so a staged CD's label can still change.
		this.anonName.setEnabled(editable && anonymize);
		this.anonID.setEnabled(editable && anonymize);
		this.pw.setEnabled(editable && usePW);
		this.label.setEnabled(addLabel);
		// New CD is enabled only in the staged, non-editable state.
		reset.setEnabled(!editable);
	}

	public void addResetListener(ActionListener l) { resetListeners.addElement(l); }

	/** @return true if the user chose to write */
	public boolean editStatus() { return ok; }
	public boolean includeExplorer() { return viewer.isSelected(); }
	public boolean anonymize() { return anon.isSelected(); }
	public String getPatientName() { return anonName.getText().trim(); }
	public String getPatientID() { return anonID.getText().trim(); }
	public boolean pwdProtect() { return usePW.isSelected(); }
	public boolean encrypt() { return encrypt.isSelected(); }
	/**
	 * Copies the characters of the password field into a String.
	 */
	public String getPassword() { return new String(pw.getPassword()); }
	public boolean writeLabel() { return addLabel.isSelected(); }
	public String getCDLabel() { return label.getText().trim(); }

	public void disposeDialog() {
		// Drops the listeners so the disposed dialog no longer refers to them.
		resetListeners.removeAllElements();
		dispose();
	}

	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		Object src = ae.getSource();
		// The checkboxes are matched by source, since their action commands are their translated
		// texts.
		if (src == anon) {
			anonName.setEnabled(anon.isSelected());
			anonID.setEnabled(anon.isSelected());
		}
		else if (src == usePW)
			pw.setEnabled(usePW.isSelected());
		else if (src == addLabel)
			label.setEnabled(addLabel.isSelected());
		else if ("New CD".equals(cmd)) {
			// Sends "newCD" to each listener. The fields stay as they are until a listener calls
			// setPreferences.
			for (int i=0;i<resetListeners.size();i++)
				((ActionListener)resetListeners.elementAt(i)).actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"newCD"));
		}
		else {
			// OK or Cancel both hide the dialog, and only OK sets ok to true.
			ok = "OK".equals(cmd);
			setVisible(false);
		}
	}
}
