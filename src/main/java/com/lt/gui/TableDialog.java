/*
 * Shows a fixed-size modal dialog with spinners for a table's column and row counts. openDialog
 * builds the dialog on first use and blocks until OK or Cancel hides it. OK passes the spinner
 * values, together with the fixed values 300 and 256, to tableAction of each listener. Cancel only
 * closes the dialog.
 */
package com.lt.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import ncase.util.NCaseUI;

public class TableDialog extends JPanel implements ActionListener{

	private Dimension dimension = null;
	private JDialog tableDialog = null;
	private JSpinner widthSpander = null;
	private JSpinner heightSpander = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private Vector listeners = null;
	
	public TableDialog(){
		
		// Fixed 320x130 size with absolute positioning; setupPanel appends children without
		// explicit indices.
		dimension = new Dimension(320,130);
		setSize(dimension);
		setPreferredSize(dimension);
		setMaximumSize(dimension);
		setMinimumSize(dimension);
		setLayout(null);
		setupPanel();
		
	}//TableDialog()
	
	
	private void setupPanel(){
		
		JLabel shapeLabel = new JLabel("table Shape");
		shapeLabel.setSize(100, 20);
		shapeLabel.setLocation(10, 10);
		add(shapeLabel);
		
		JLabel widthLabel = new JLabel("Columns");
		widthLabel.setSize(50, 20);
		widthLabel.setLocation(10, 70);
		add(widthLabel);
		
		widthSpander = new JSpinner();
		// The "00" pattern pads the shown count to two digits; the defaults are 2 columns and 3
		// rows.
		widthSpander.setEditor(new JSpinner.NumberEditor(widthSpander,"00"));
		widthSpander.setSize(50,25);
		widthSpander.setLocation(60,70);
		widthSpander.setValue(new Integer(2));
		add(widthSpander);

		JLabel heightLabel = new JLabel("Rows");
		heightLabel.setSize(50, 20);
		heightLabel.setLocation(150, 70);
		add(heightLabel);
		
		heightSpander = new JSpinner();
		heightSpander.setEditor(new JSpinner.NumberEditor(heightSpander,"00"));
		heightSpander.setSize(50,25);
		heightSpander.setLocation(200,70);
		heightSpander.setValue(new Integer(3));
		add(heightSpander);
		
		okButton = new JButton("Ok");
		okButton.setSize(80, 30);
		okButton.setLocation(10, 100);
		okButton.setSelected(true);
		okButton.addActionListener(this);
		add(okButton);
		
		cancelButton = new JButton("Cancel");
		cancelButton.setSize(80, 30);
		cancelButton.setLocation(140, 100);
		cancelButton.setSelected(true);
		cancelButton.addActionListener(this);
		add(cancelButton);
		
	}//setupPanel
	
	
	/**
	 * Calls tableAction on each non-null listener, in registration order, with the counts and the
	 * constant arguments 300 and 256.
	 */
	private void fireAddTableAction(int column, int row){

		if(listeners != null){
			
			int size = listeners.size();
			
			for(int i = 0; i < size; i++){

				LetterPanelListener lpl = 
					(LetterPanelListener)listeners.get(i);

				if(lpl != null){	
					lpl.tableAction(column, row,300,256);
				}
				lpl = null;
			}
		}

	}//fireAddTableAction	
	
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

		// Built once with the first parent; the close button is disabled so only OK or Cancel can
		// hide the dialog.
		if(tableDialog == null){
		tableDialog = new JDialog(parent,
				NCaseUI.getTranslation("New TextField"),
				true);
		tableDialog.setDefaultCloseOperation
        (JDialog.DO_NOTHING_ON_CLOSE);
		tableDialog.getContentPane().add(this);
		tableDialog.pack();
		tableDialog.setResizable(false);
		}
		
		tableDialog.setVisible(true);
		
	}//openDialog
	

	/**
	 * Casts the spinner values to Integer and unboxes them to int, relying on the default integer
	 * number model; every event ends by hiding the dialog.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		
		if(event.getSource().equals(okButton)){
			
			fireAddTableAction((Integer)widthSpander.getValue(),
					(Integer)heightSpander.getValue());

		}//if
		tableDialog.setVisible(false);
	}//actionPerformed

}
