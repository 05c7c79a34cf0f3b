/*
 * Collects a label, an initial checked state and an optional fixed size for a new checkbox in a
 * modal dialog, then reports them to registered LetterPanelListener objects. openDialog wraps this
 * panel in a JDialog on first use and shows it. Ok with a non-empty label notifies every listener
 * before the dialog hides; Cancel, or Ok with an empty label, only hides it.
 */
package com.lt.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

public class CheckBoxDialog extends JPanel implements ActionListener {

  private Dimension dimension           = null;
  private JDialog   checkBoxDialog      = null;
  private JTextField labelField         = null;
  private JCheckBox checkBox            = null;
  private JCheckBox autosize            = null;
  private JSpinner  widthSpander        = null;
  private JSpinner  heightSpander       = null;
  private JButton   okButton            = null; 
  private JButton   cancelButton        = null;  
  private Vector    listeners           = null;
  
  
  /**
   * The panel uses no layout manager, so all four sizes are fixed at 320 by 130; pack() on the
   * enclosing dialog relies on that preferred size.
   */
  public CheckBoxDialog(  ) {
    
    dimension = new Dimension(320, 130);
    
    setSize(dimension);
    setPreferredSize(dimension);
    setMaximumSize(dimension);
    setMinimumSize(dimension);
    setLayout(null);
    
    setupPanel();
  }

  
  /**
   * Every control sits at fixed pixel coordinates in three rows (label text, checked state with
   * Auto Size, width and height), with the buttons below.
   */
  private void setupPanel(  ) {

    JLabel label = null;
    
    // Add the label.
    label = new JLabel("Check Box Label");
    label.setSize(100, 20);
    label.setLocation(10, 10);
    add(label);
    labelField = new JTextField();
    labelField.setSize(200, 20);
    labelField.setLocation(110, 10);
    add(labelField);

    label = new JLabel("Select Check Box");
    label.setSize(100, 20);
    label.setLocation(10, 40);
    add(label);
    
    // Add the Check Box.
    checkBox = new JCheckBox();
    checkBox.setSize(20, 20);
    checkBox.setLocation(110, 40);
    add(checkBox);
    
    // Add the autosize selector.
    autosize = new JCheckBox( NCaseUI.getTranslation("Auto Size") );
    autosize.setBounds(140,40,75,20);
    autosize.setSelected(true);
    autosize.addActionListener(this);
    add(autosize);
    
    label = new JLabel("Width");
    label.setSize(50, 20);
    label.setLocation(10, 70);
    add(label);
    // The spinners start disabled because Auto Size starts selected, so their defaults of 300 by
    // 30 matter only once it is cleared; the "0000" pattern shows at least four digits, e.g. 30 as
    // 0030.
    widthSpander = new JSpinner(  );
    widthSpander.setEditor(new JSpinner.NumberEditor(widthSpander, "0000"));
    widthSpander.setSize(50, 25);
    widthSpander.setLocation(60, 70);
    widthSpander.setValue( new Integer(300) );
    widthSpander.setEnabled(false);
    add(widthSpander);
    
    label = new JLabel("Height");
    label.setSize(50, 20);
    label.setLocation(150, 70);
    add(label);
    heightSpander = new JSpinner(  );
    heightSpander.setEditor(new JSpinner.NumberEditor(heightSpander, "0000"));
    heightSpander.setSize(50, 25);
    heightSpander.setLocation(200, 70);
    heightSpander.setValue( new Integer(30) );
    heightSpander.setEnabled(false);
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
    
  }
	
  
  
  /**
   * Calls listeners in registration order, skips null entries, and calls a listener twice if it
   * was added twice, since the Vector keeps duplicates.
   */
  private void fireAddCheckBoxLetterAction(String text, boolean selected, int width, int height){

    if(listeners != null){

	    Object o = null;
	    LetterPanelListener t_listener = null;
	    int size = listeners.size();

	    for (int index = 0; index < size; index++){
	    	
	      o = listeners.get(index);

	      if( o != null){
	    	  
	        t_listener = (LetterPanelListener) o;
	        t_listener.addCheckBoxLetterAction(text, selected, width, height);
	      }
	      o = null;
	    }
    }
  }


  /**
   * The list is created on first registration, so removing before any addition returns false.
   */
  public boolean addLetterPanelListener(LetterPanelListener input) {
    if (listeners == null) {
      listeners = new Vector();
    }
    return listeners.add(input);
  }


  public boolean removeLetterPanelListener(LetterPanelListener input) {
    if (listeners == null) {
      return false;
    }
    return listeners.remove(input);
  }


  /**
   * The dialog is built once and reused; being modal, setVisible(true) blocks the caller until a
   * button hides it, and the window's close button does nothing. Only the label text is cleared,
   * so the other inputs keep their last values.
   */
  public void openDialog(Dialog parent) {

    if (checkBoxDialog == null) {
      checkBoxDialog = new JDialog(parent, NCaseUI.getTranslation("New Checkbox"), true);
      checkBoxDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      checkBoxDialog.getContentPane().add(this);
      checkBoxDialog.pack();
      checkBoxDialog.setResizable(false);
    }
    labelField.setText(null);
    checkBoxDialog.setVisible(true);
  }


	/**
	 * The Auto Size branch returns early so the dialog stays open; every other source falls
	 * through to hiding it.
	 */
	public void actionPerformed(ActionEvent e) {
	
	    String  str         = null;
	    Object  source    = e.getSource();
	    
	    if(source == autosize){
	    	widthSpander.setEnabled(!autosize.isSelected());
	        heightSpander.setEnabled(!autosize.isSelected());
	        return;
	    } else if(source == okButton){
	    	if( (str = labelField.getText()) != null && str.length() > 0){
	    		if( autosize.isSelected()){
	    			// A width and height of -1 stand for automatic sizing; otherwise the spinner
	    			// values are sent, e.g. 300 and 30 by default.
	    			fireAddCheckBoxLetterAction(str, checkBox.isSelected(), -1, -1);
	    		} else {
	    			fireAddCheckBoxLetterAction(str, checkBox.isSelected(), ((Integer) widthSpander.getValue()).intValue(), ((Integer) heightSpander.getValue()).intValue());
	    		}
	    	}	
	    } 
	    checkBoxDialog.setVisible(false);
    
	}

}
