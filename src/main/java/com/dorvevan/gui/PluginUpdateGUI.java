/*
 * A Swing panel, shown inside its own non-resizable JDialog, that lets the user update a chosen
 * plugin either by replacing it or by giving a new version with binaries, libraries and a licence
 * file. setValue loads name, version, description and reboot flag from a PluginElement and
 * remembers that element. enableDialog shows the dialog, or hides it and clears the form.
 * actionPerformed handles every button: it edits the two file lists, picks a licence file, or
 * switches which controls are editable. The Update button sends the collected form to each
 * registered PluginInstallerGUIIntf listener; nothing is sent until addListener has been called.
 */
package com.dorvevan.gui;

import com.dorvevan.PluginIDataBag;
import com.dorvevan.util.PluginElement;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/**
 *	PluginUpdateGUI.java
 *
 *	The <code>PluginUpdateGUI</code> is the 
 *	class which display the window in order 
 *	to update a plugin.
 */
public class PluginUpdateGUI extends JPanel implements ActionListener
{
	/*############################################################
	 * Data members
	 *###########################################################*/
	
	private static final long serialVersionUID = -5529638489626416866L;

	/**
	 * Makes the replace and update radio buttons mutually exclusive; replace starts selected.
	 */
	private ButtonGroup bGroup = null;
	
	/**
	 * Holds the File objects picked for binaries, in the order they were added; they are read in
	 * that order when Update is pressed and emptied when the dialog is hidden.
	 */
	private DefaultComboBoxModel binModel = null;
	
	/**
	 * Same role as binModel, for library files.
	 */
	private DefaultComboBoxModel libModel = null;
	
	private JButton updButton = null;
	
	private JButton calButton = null;
	
	private JButton addBinButton = null;

	private JButton delBinButton = null;

	private JButton addLibButton = null;
	
	private JButton delLibButton = null;
	
	private JButton selLicButton = null;
	
	/**
	 * A check box despite its name; its state comes from the plugin's reboot flag in setValue and
	 * is sent as the reboot value.
	 */
	private JCheckBox rebootButton = null;
	
	private JComboBox binComboBox = null;
	
	private JComboBox libComboBox = null;
	
	/**
	 * Owns this panel as its content pane, so showing or hiding the form means showing or hiding
	 * this dialog.
	 */
	private JDialog dialog = null;
	
	/**
	 * Shared by the binary, library and licence pickers; each branch resets title, multi-selection
	 * and mode before showing it, so one picker's settings do not carry into the next.
	 */
	private JFileChooser fileChooser = null;
	
	private JLabel nameLabel = null;

	private JLabel versionLabel = null;
	
	private JLabel descriptionLabel = null;
	
	private JLabel binLabel = null;
	
	private JLabel libLabel = null;
	
	private JLabel licenceLabel = null;
	
	private JLabel rebootLabel = null;
	
	private JRadioButton replaceButton = null;

	private JRadioButton updateButton = null;

	private JScrollPane descriptionPane = null;
	
	private JTextField nameField = null;
	
	private JTextField versionField = null;
	
	private JTextField licenceField = null;
	
	private JTextArea descriptionArea = null;
	
	/**
	 * Null until setValue is called; passed unchanged to listeners with each update event.
	 */
	private PluginElement currentPlugin = null;
	
	/**
	 * Created on the first addListener call; while null, fire methods notify nobody.
	 */
	private Vector listener = null;
	
	/*############################################################
	 * Constructors
	 *###########################################################*/
	
	/**
	 * Constructor
	 */
	public PluginUpdateGUI()
	{
		//Get the default size
		Dimension PANEL_SIZE = new Dimension(480, 350);
		
		//Initialize the panel
		this.setSize(PANEL_SIZE);
		// Pinning preferred, maximum and minimum size to 480x350 makes pack give the dialog
		// exactly this content size.
		this.setPreferredSize(PANEL_SIZE);
		this.setMaximumSize(PANEL_SIZE);
		this.setMinimumSize(PANEL_SIZE);
		// With no layout manager, every component below is placed only by its setSize and
		// setLocation calls.
		this.setLayout(null);
		
		//Instanciate the labels
		this.nameLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDNME);
		this.nameLabel.setSize(60, 25);
		this.nameLabel.setLocation(5, 5);
		// Components are added with explicit indices 0 to 22 in creation order, so each index
		// equals the current component count; an index larger than that count makes Container.add
		// throw IllegalArgumentException.
		this.add(nameLabel, 0);
		
		this.versionLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDVER);
		this.versionLabel.setSize(60, 25);
		this.versionLabel.setLocation(5, 65);
		this.add(versionLabel, 1);
		
		this.descriptionLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDDES);
		this.descriptionLabel.setSize(60, 25);
		this.descriptionLabel.setLocation(5, 95);
		this.add(descriptionLabel, 2);
		
		this.binLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDBIN);
		this.binLabel.setSize(60, 25);
		this.binLabel.setLocation(5, 200);
		this.add(binLabel, 3);	
		
		this.libLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDLIB);
		this.libLabel.setSize(60, 25);
		this.libLabel.setLocation(5, 230);
		this.add(libLabel, 4);
		
		this.licenceLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDLIC);
		this.licenceLabel.setSize(60, 25);
		this.licenceLabel.setLocation(5, 260);
		this.add(licenceLabel, 5);
		
		this.rebootLabel = new JLabel(PluginIDataBag.LAB_LABL_ADDRBT);
		this.rebootLabel.setSize(60, 25);
		this.rebootLabel.setLocation(5, 290);
		this.add(rebootLabel, 6);
		
		//Instanciate the text fields
		this.nameField = new JTextField();
		// Full-width rows start at x=70 and are 480-75=405 px wide, ending at 475 and leaving a 5
		// px right margin.
		this.nameField.setSize(PANEL_SIZE.width-75, 25);
		this.nameField.setLocation(70, 5);
		this.nameField.setEditable(false);
		this.add(nameField, 7);	
		
		this.replaceButton = new JRadioButton(PluginIDataBag.LAB_LABL_UPDRPL);
		// Each radio button gets half of 405, which is 202 px after integer division, so the
		// second starts at x=70+202=272.
		this.replaceButton.setSize((PANEL_SIZE.width-75)/2, 25);
		this.replaceButton.setLocation(70, 35);
		this.replaceButton.setSelected(true);
		this.replaceButton.addActionListener(this);
		this.add(replaceButton, 8);
		
		this.updateButton = new JRadioButton(PluginIDataBag.LAB_LABL_UPDUPD);
		this.updateButton.setSize((PANEL_SIZE.width-75)/2, 25);
		this.updateButton.setLocation(70+(PANEL_SIZE.width-75)/2, 35);
		this.updateButton.addActionListener(this);
		this.add(updateButton, 9);
		
		//Instanciate the button group
		this.bGroup = new ButtonGroup();
		this.bGroup.add(this.replaceButton);
		this.bGroup.add(this.updateButton);
		
		//Instanciate the text fields
		this.versionField = new JTextField();
		this.versionField.setSize(PANEL_SIZE.width-75, 25);
		this.versionField.setLocation(70, 65);
		// The version is read-only in the default replace mode and becomes editable only when the
		// update radio button is chosen.
		this.versionField.setEditable(false);
		this.add(versionField, 10);	
		
		//Instanciate the text area
		this.descriptionArea = new JTextArea();
		this.descriptionArea.setSize(PANEL_SIZE.width-75, 100);
		this.descriptionArea.setLineWrap(true);
		this.descriptionArea.setWrapStyleWord(true);
		
		//Instanciate the scroll pane
		this.descriptionPane = new JScrollPane(
				this.descriptionArea,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.descriptionPane.setSize(PANEL_SIZE.width-75, 100);
		this.descriptionPane.setLocation(70, 95);
		this.add(descriptionPane, 11);
		
		//Instanciate the combo box
		this.binModel = new DefaultComboBoxModel();
		this.binComboBox = new JComboBox(this.binModel);
		// The combo box is 480-215=265 px wide (x 70 to 335); Add sits at 340 to 405 and Del at
		// 410 to 475, leaving 5 px gaps.
		this.binComboBox.setSize(PANEL_SIZE.width-215, 25);
		this.binComboBox.setLocation(70, 200);
		// Disabled because replace mode is selected at start; the update radio button enables it.
		this.binComboBox.setEnabled(false);
		this.add(binComboBox, 12);
		
		//Instanciate the buttons
		this.addBinButton = new JButton(PluginIDataBag.LAB_BUTN_ADDADD);
		this.addBinButton.setSize(65, 25);
		this.addBinButton.setLocation(PANEL_SIZE.width-140, 200);
		this.addBinButton.addActionListener(this);
		this.addBinButton.setEnabled(false);
		this.add(addBinButton, 13);
		
		this.delBinButton = new JButton(PluginIDataBag.LAB_BUTN_ADDDEL);
		this.delBinButton.setSize(65, 25);
		this.delBinButton.setLocation(PANEL_SIZE.width-70, 200);
		this.delBinButton.addActionListener(this);
		this.delBinButton.setEnabled(false);
		this.add(delBinButton, 14);
		
		//Instanciate the combo box
		this.libModel = new DefaultComboBoxModel();
		this.libComboBox = new JComboBox(this.libModel);
		this.libComboBox.setSize(PANEL_SIZE.width-215, 25);
		this.libComboBox.setLocation(70, 230);
		this.libComboBox.setEnabled(false);
		this.add(libComboBox, 15);
		
		//Instanciate the buttons
		this.addLibButton = new JButton(PluginIDataBag.LAB_BUTN_ADDADD);
		this.addLibButton.setSize(65, 25);
		this.addLibButton.setLocation(PANEL_SIZE.width-140, 230);
		this.addLibButton.addActionListener(this);
		this.addLibButton.setEnabled(false);
		this.add(addLibButton, 16);
		
		this.delLibButton = new JButton(PluginIDataBag.LAB_BUTN_ADDDEL);
		this.delLibButton.setSize(65, 25);
		this.delLibButton.setLocation(PANEL_SIZE.width-70, 230);
		this.delLibButton.addActionListener(this);
		this.delLibButton.setEnabled(false);
		this.add(delLibButton, 17);
		
		this.licenceField = new JTextField();
		// The licence field is 335 px wide (x 70 to 405), leaving room for the select button at
		// 410.
		this.licenceField.setSize(PANEL_SIZE.width-145, 25);
		this.licenceField.setLocation(70, 260);
		this.licenceField.setEditable(false);
		this.add(licenceField, 18);
		
		//Instanciate the buttons
		this.selLicButton = new JButton(PluginIDataBag.LAB_BUTN_ADDSEL);
		this.selLicButton.setSize(65, 25);
		this.selLicButton.setLocation(PANEL_SIZE.width-70, 260);
		this.selLicButton.addActionListener(this);
		this.selLicButton.setEnabled(false);
		this.add(selLicButton, 19);
		
		//Instanciate the check box
		this.rebootButton = new JCheckBox();
		this.rebootButton.setSize(25, 25);
		this.rebootButton.setLocation(70, 290);
		this.add(rebootButton, 20);
		
		//Instanciate the buttons
		this.updButton = new JButton(PluginIDataBag.LAB_BUTN_ADDUPD);
		this.updButton.setSize(65, 25);
		// Both buttons sit at y=320; Update starts at 240-115=125 and Cancel at 240+50=290.
		this.updButton.setLocation((PANEL_SIZE.width/2)-115, 320);
		this.updButton.addActionListener(this);
		this.add(updButton, 21);
		
		this.calButton = new JButton(PluginIDataBag.LAB_BUTN_ADDCAL);
		this.calButton.setSize(65, 25);
		this.calButton.setLocation((PANEL_SIZE.width/2)+50, 320);
		this.calButton.addActionListener(this);
		this.add(calButton, 22);
		
		//Instanciate the file chooser
		this.fileChooser = new JFileChooser();
		
		//Instanciate the dialog
		this.dialog = new JDialog();
		this.dialog.setTitle(PluginIDataBag.TIT_INFO_UPDIST);
		// The window close control is ignored, so the dialog is hidden only through the Cancel
		// button or an enableDialog(false) call.
		this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.dialog.setResizable(false);
		this.dialog.getContentPane().add(this);
		// pack sizes the dialog to the panel's fixed preferred size plus the window decorations.
		this.dialog.pack();
		
		//Free the memory
		PANEL_SIZE = null;
	}
	
	/*############################################################
	 * Inner class methods
	 *###########################################################*/
	
	/**
	 * Notifies the listeners that the selected plugin has to be updated.
	 */
	private void fireUpdateEvent(
			String  version,
			String  description,
			Vector  binaries,
			Vector  libraries,
			String  licence,
			boolean reboot)
	{
		// Every listener receives the same Vector objects. binaries or libraries is null when its
		// list was empty. The replace flag is read from the radio button at call time.
		if (this.listener != null) {
			for (int i=0; i<this.listener.size(); i++) {
				((PluginInstallerGUIIntf)this.listener.get(i)).updateSelectPlugin(
						version, 
						description, 
						binaries, 
						libraries, 
						licence, 
						reboot, 
						this.replaceButton.isSelected(),
						this.currentPlugin);
			}
		}
	}
	
	/**
	 * Notifies the listeners that the update was cancelled.
	 */
	private void fireCancelEvent()
	{
		if (this.listener != null) {
			for (int i=0; i<this.listener.size(); i++) {
				((PluginInstallerGUIIntf)this.listener.get(i)).cancelUpdatePlugin();
			}
		}
	}
	
	/**
	 * Shows or hides the dialog; hiding it also clears the fields.
	 */
	public void enableDialog(boolean enable)
	{
		// Hiding resets the reboot box, the text fields and both file lists. It does not reset the
		// radio selection or currentPlugin, so a reopened dialog keeps the last chosen mode.
		this.dialog.setVisible(enable);
		
		if (!enable) {
			this.rebootButton.setSelected(false);
			this.nameField.setText(null);
			this.descriptionArea.setText(null);
			this.versionField.setText(null);
			this.licenceField.setText(null);
			// removeAllElements empties the model in one call, so the loop normally runs once
			// before the size check ends it.
			do {
				this.binModel.removeAllElements();
			} while (this.binModel.getSize() > 0);
			do {
				this.libModel.removeAllElements();
			} while (this.libModel.getSize() > 0);
		}
	}
	
	/**
	 * Fills the fields with the values of the given plugin.
	 */
	public void setValue(PluginElement plugElem)
	{
		// A null plugElem throws here. The licence field and file lists are left as they are, so
		// they are empty only if the dialog was hidden beforehand.
		this.nameField.setText(plugElem.getName());
		this.versionField.setText(plugElem.getVersion());
		this.descriptionArea.setText(plugElem.getDescription());
		this.rebootButton.setSelected(plugElem.getReboot());
		
		this.currentPlugin = plugElem;
	}
	
	/**
	 * The Vector is created lazily, and duplicates are not checked, so a listener added twice is
	 * notified twice per event.
	 */
	public boolean addListener(PluginInstallerGUIIntf listener)
	{
		if (this.listener == null) {
			this.listener = new Vector();
		}
		return this.listener.add(listener);
	}
	
	/**
	 * Returns false when no listener was ever added or the given one is absent; only the first
	 * matching entry is removed.
	 */
	public boolean removeListener(PluginInstallerGUIIntf listener)
	{
		if (this.listener == null) {
			return false;
		} else {
			return this.listener.remove(listener);
		}
	}
	
	/*############################################################
	 * Listener methods
	 *###########################################################*/
	
	public void actionPerformed(ActionEvent evt)
	{
		// Components do not override equals, so each branch below is an identity check on the
		// clicked control.
		Object src = evt.getSource();
		
		if (src.equals(this.updButton)) {
			boolean valid = true;
			String  name        = this.nameField.getText();
			String  version     = this.versionField.getText();
			String  description = this.descriptionArea.getText();
			Vector  binaries    = null;
			// The Vector is created only when the model has items; for example, two picked files
			// give a two-element Vector in list order, and none gives null.
			for (int i=0; i<this.binModel.getSize(); i++) {
				if (binaries == null) {
					binaries = new Vector();
				}
				binaries.add(this.binModel.getElementAt(i));
			}
			Vector  libraries   = null;
			for (int i=0; i<this.libModel.getSize(); i++) {
				if (libraries == null) 
					libraries = new Vector();
				libraries.add(this.libModel.getElementAt(i));
			}
			String  licence     = this.licenceField.getText();
			boolean reboot      = this.rebootButton.isSelected();
			
			// Only name and version must be non-empty; description and licence may be empty
			// strings. The name field is not editable, so it is empty only if setValue left it so.
			valid = valid && (name != null && name.length() > 0);
			valid = valid && (version != null && version.length() > 0);
			
			// Invalid input is dropped silently. Valid input does not hide the dialog here; that
			// is left to the code handling the event.
			if (valid) {
				this.fireUpdateEvent(version, description, binaries, libraries, licence, reboot);
			}
			
			//Free the memory
			valid       = false;
			name        = null;
			version     = null;
			description = null;
			binaries    = null;
			libraries   = null;
			licence     = null;
			
		} else if (src.equals(this.calButton)) {
			// This hides the dialog directly rather than through enableDialog, so this step clears
			// no fields.
			this.dialog.setVisible(false);
			this.fireCancelEvent();
			
		} else if (src.equals(this.addBinButton)) {
			this.fileChooser.setDialogTitle(PluginIDataBag.LAB_LABL_BINDIA);
			this.fileChooser.setMultiSelectionEnabled(true);
			this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// The picked files are appended without a duplicate check, so the same file can appear
			// twice.
			if (this.fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File[] files = this.fileChooser.getSelectedFiles();
				if (files != null) {
					for (int i=0; i<files.length; i++) {
						this.binModel.addElement(files[i]);
					}
				}
				
				//Free the memory
				files = null;
			}
			
		} else if (src.equals(this.delBinButton)) {
			// getSelectedIndex returns -1 when the list is empty or nothing is selected, so Del
			// then does nothing.
			int index = this.binComboBox.getSelectedIndex();
			if (index > -1) {
				this.binModel.removeElementAt(index);
			}
			
		} else if (src.equals(this.addLibButton)) {
			this.fileChooser.setDialogTitle(PluginIDataBag.LAB_LABL_LIBDIA);
			this.fileChooser.setMultiSelectionEnabled(true);
			this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (this.fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File[] files = this.fileChooser.getSelectedFiles();
				if (files != null) {
					for (int i=0; i<files.length; i++) {
						this.libModel.addElement(files[i]);
					}
				}
				
				//Free the memory
				files = null;
			}
			
		} else if (src.equals(this.delLibButton)) {
			int index = this.libComboBox.getSelectedIndex();
			if (index > -1) {
				this.libModel.removeElementAt(index);
			}
			
		} else if (src.equals(this.selLicButton)) {
			this.fileChooser.setDialogTitle(PluginIDataBag.LAB_LABL_LICDIA);
			this.fileChooser.setMultiSelectionEnabled(false);
			this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (this.fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				// Only one file may be picked here, and its absolute path replaces any earlier
				// licence text.
				this.licenceField.setText(this.fileChooser.getSelectedFile().getAbsolutePath());
			}
			
		} else if (src.equals(this.replaceButton)) {
			// Replace mode only disables the controls and keeps their contents, so values entered
			// in update mode are still sent if Update is pressed after switching back.
			this.versionField.setEditable(false);
			this.binComboBox.setEnabled(false);
			this.addBinButton.setEnabled(false);
			this.delBinButton.setEnabled(false);
			this.libComboBox.setEnabled(false);
			this.addLibButton.setEnabled(false);
			this.delLibButton.setEnabled(false);
			this.licenceField.setEditable(false);
			this.selLicButton.setEnabled(false);
			
		} else if (src.equals(this.updateButton)) {
			// Update mode unlocks the version, both file lists and the licence picker for editing.
			this.versionField.setEditable(true);
			this.binComboBox.setEnabled(true);
			this.addBinButton.setEnabled(true);
			this.delBinButton.setEnabled(true);
			this.libComboBox.setEnabled(true);
			this.addLibButton.setEnabled(true);
			this.delLibButton.setEnabled(true);
			this.licenceField.setEditable(true);
			this.selLicButton.setEnabled(true);
		}
		
		//Free the memory
		src = null;
	}
}
