/*
 * Shows a small fixed-size modal dialog that asks for a template name and a save location, then
 * notifies listeners. openDialog clears the name, builds the dialog on first use and blocks until
 * a button hides it. Save with a non-empty name passes "server" or "file" and the name to
 * saveLetterAction of each listener. Cancel, or Save with an empty name, just closes.
 */
package com.lt.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

public class SaveDialog extends JPanel implements ActionListener{

	private static final long serialVersionUID = 20080819152425L;
	private Dimension dimension = null;
	private JDialog saveDialog = null;
	private JTextField nameField = null;
	private JRadioButton fileButton = null;
	private JRadioButton serverButton = null;
	private JButton saveButton = null;
	private JButton cancelButton = null;
	private Vector listeners = null;
	
	public SaveDialog(){
		
		// Fixed 320x130 size with absolute positioning; setupPanel places each child at explicit
		// z-order indices 0 to 5.
		dimension = new Dimension(320,130);
		setSize(dimension);
		setPreferredSize(dimension);
		setMaximumSize(dimension);
		setMinimumSize(dimension);
		setLayout(null);
		setupPanel();
		
	}//SaveDialog()
	
	
	private void setupPanel(){
		
		JLabel nameLabel = new JLabel("Template Name");
		nameLabel.setSize(100, 20);
		nameLabel.setLocation(10, 10);
		add(nameLabel, 0);
		
		nameField = new JTextField();
		nameField.setSize(200, 20);
		nameField.setLocation(110, 10);
		add(nameField, 1);
		
		serverButton = new JRadioButton("Save template at server");
		serverButton.setSize(300, 20);
		serverButton.setLocation(10, 40);
		// The server option is disabled and the file option starts selected, so through this panel
		// the choice stays on "file".
		serverButton.setEnabled(false);
		add(serverButton, 2);
		
		fileButton = new JRadioButton("Save template as file");
		fileButton.setSize(300, 20);
		fileButton.setLocation(10, 70);
		fileButton.setSelected(true);
		add(fileButton, 3);
		
		// The group makes the two radio buttons mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		bg.add(serverButton);
		bg.add(fileButton);
		
		saveButton = new JButton("Save");
		saveButton.setSize(80, 30);
		saveButton.setLocation(10, 100);
		saveButton.setSelected(true);
		saveButton.addActionListener(this);
		add(saveButton, 4);
		
		cancelButton = new JButton("Cancel");
		cancelButton.setSize(80, 30);
		cancelButton.setLocation(140, 100);
		cancelButton.setSelected(true);
		cancelButton.addActionListener(this);
		add(cancelButton, 5);
		
	}//setupPanel
	
	
	/**
	 * Calls saveLetterAction on each non-null listener in registration order.
	 */
	private void fireSaveLetterAction(String fileType, String fileName){

		if(listeners != null){
			
			int size = listeners.size();
			
			for(int i = 0; i < size; i++){

				LetterPanelListener lpl = 
					(LetterPanelListener)listeners.get(i);

				if(lpl != null){	
					lpl.saveLetterAction(fileType, fileName);
				}
				lpl = null;
			}
		}

	}//fireSaveLetterAction	
	
	/**
	 * Creates the listener list on first use; duplicates are allowed.
	 */
	public boolean addLetterPanelListener(LetterPanelListener lpl){
		
		if(listeners == null){
			listeners = new Vector();
		}

		return listeners.add(lpl);
		
	}//addLetterPanelListener
	
	
	/**
	 * Returns false when no listener was ever added.
	 */
	public boolean removeLetterPanelListener(LetterPanelListener lpl){
		
		if(listeners == null){
			return false;
		}

		return listeners.remove(lpl);
		
	}//removeLetterPanelListener(..

	
	public void openDialog(Dialog parent){

		// Cleared on every open so a previous name is not offered again.
		nameField.setText(null);
		// Built once with the first parent; the close button is disabled so only Save or Cancel
		// can hide the dialog.
		if(saveDialog == null){
		saveDialog = new JDialog(parent,
				NCaseUI.getTranslation("Save"),
				true);
		saveDialog.setDefaultCloseOperation
        (JDialog.DO_NOTHING_ON_CLOSE);
		saveDialog.getContentPane().add(this);
		saveDialog.pack();
		saveDialog.setResizable(false);
		}
		
		saveDialog.setVisible(true);
		
	}//openDialog
	

	/**
	 * Only the two buttons send events here, and each one hides the dialog; only Save with a
	 * non-empty name notifies listeners first.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		
		if(event.getSource().equals(saveButton)){
			
			String fileName = nameField.getText();
			if(fileName != null && fileName.length() > 0){
				fireSaveLetterAction((serverButton.isSelected()
						?"server":"file"),fileName);
			}
			fileName = null;
		}//if
		saveDialog.setVisible(false);
	}//actionPerformed

}
