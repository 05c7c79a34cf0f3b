/*
 * Builds a fixed-size Swing form for a new text-field letter, asking for a label, a text, a width
 * and a height. openDialog wraps the form in a modal JDialog the first time it is called and
 * reuses that dialog afterwards. When Ok is pressed with a non-empty label, the entered values are
 * passed to each registered LetterPanelListener through addTextFieldLetterAction. Ok and Cancel
 * both hide the dialog, so openDialog must have run before any button can fire.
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
import javax.swing.JTextField;

import ncase.util.NCaseUI;

public class TextFieldDialog extends JPanel implements ActionListener {

    /** Simple new dialog to place a text field letter. */

    private Dimension dimension = null;
    /**
     * Created by the first openDialog call and reused on later calls; actionPerformed hides it, so
     * it must exist before a button is pressed.
     */
    private JDialog textFieldDialog = null;
    private JTextField labelField = null;
    private JTextField textField = null;
    private JSpinner widthSpander = null;
    private JSpinner heightSpander = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    /**
     * Created on the first addLetterPanelListener call; while it is null, firing does nothing.
     */
    private Vector listeners = null;

    public TextFieldDialog() {
        super();
        // Gui
        dimension = new Dimension(320, 130);
        // pack() in openDialog sizes the dialog from this preferred size, because the null layout
        // below gives no layout manager to compute one from the children.
        setSize(dimension);
        setPreferredSize(dimension);
        setMaximumSize(dimension);
        setMinimumSize(dimension);
        // With no layout manager, every child must get an explicit size and location, otherwise it
        // has zero size and is not drawn.
        setLayout(null);
        setupPanel();
    }

    private void setupPanel() {
        // label text:
        JLabel labelLabel = new JLabel("Check Box Label");
        labelLabel.setSize(100, 20);
        labelLabel.setLocation(10, 10);
        // Indices 0 to 9 follow the order of addition, so each add appends to the end.
        add(labelLabel, 0);
        labelField = new JTextField();
        labelField.setSize(200, 20);
        labelField.setLocation(110, 10);
        add(labelField, 1);
        // the field text
        JLabel textLabel = new JLabel("Select Check Box");
        textLabel.setSize(100, 20);
        textLabel.setLocation(10, 40);
        add(textLabel, 2);
        textField = new JTextField();
        textField.setSize(200, 20);
        textField.setLocation(110, 40);
        add(textField, 3);
        // width
        JLabel widthLabel = new JLabel("Width");
        widthLabel.setSize(50, 20);
        widthLabel.setLocation(10, 70);
        add(widthLabel, 4);
        widthSpander = new JSpinner();
        // The "0000" pattern pads to four digits, so the default 300 is shown as 0300.
        widthSpander.setEditor(new JSpinner.NumberEditor(widthSpander,
                "0000"));
        widthSpander.setSize(50, 25);
        widthSpander.setLocation(60, 70);
        // The default JSpinner model holds Integer values, and setting an Integer keeps getValue
        // returning Integer, which actionPerformed casts.
        widthSpander.setValue(new Integer(300));
        add(widthSpander, 5);
        // height
        JLabel heightLabel = new JLabel("Height");
        heightLabel.setSize(50, 20);
        heightLabel.setLocation(150, 70);
        add(heightLabel, 6);
        heightSpander = new JSpinner();
        heightSpander.setEditor(new JSpinner.NumberEditor(heightSpander,
                "0000"));
        heightSpander.setSize(50, 25);
        heightSpander.setLocation(200, 70);
        heightSpander.setValue(new Integer(30));
        add(heightSpander, 7);
        // click for ok
        okButton = new JButton("Ok");
        okButton.setSize(80, 30);
        okButton.setLocation(10, 100);
        okButton.setSelected(true);
        okButton.addActionListener(this);
        add(okButton, 8);
        // click for cancel
        cancelButton = new JButton("Cancel");
        cancelButton.setSize(80, 30);
        cancelButton.setLocation(140, 100);
        cancelButton.setSelected(true);
        cancelButton.addActionListener(this);
        add(cancelButton, 9);
    }

    /**
     * Notifies listeners in registration order, skipping null entries. The size is read once
     * before the loop.
     */
    private void fireAddTextFieldLetterAction(String label, String text,
            int width, int height) {
        if (listeners != null) {
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                LetterPanelListener listener = (LetterPanelListener) listeners
                    .get(i);
                if (listener != null) {
                    listener.addTextFieldLetterAction(label, text, width, height);
                }
                listener = null;
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    public boolean addLetterPanelListener(LetterPanelListener listener) {
        if (listeners == null) {
            listeners = new Vector();
        }
        return listeners.add(listener);
    }

    /**
     * Removes only the first equal entry, and returns false when no listener was ever added or
     * this one is not found.
     */
    public boolean removeLetterPanelListener(LetterPanelListener listener) {
        if (listeners == null) {
            return false;
        }
        return listeners.remove(listener);
    }

    /**
     * The owner passed in is used only on the first call; later calls reuse the dialog with that
     * first owner. Because the dialog is modal, setVisible(true) blocks until actionPerformed
     * hides it.
     */
    public void openDialog(Dialog dialog) {
        // create the dialog
        if (textFieldDialog == null) {
            textFieldDialog = new JDialog(dialog, NCaseUI
                .getTranslation("New TextField"), true);
            // The window close button does nothing, so only Ok or Cancel can close the dialog.
            textFieldDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            textFieldDialog.getContentPane().add(this);
            textFieldDialog.pack();
            textFieldDialog.setResizable(false);
        }
        // Only the label is cleared; the text and both spinners keep their previous values between
        // openings.
        labelField.setText(null);
        // display it
        textFieldDialog.setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        // An empty label on Ok fires nothing but still hides the dialog. Cancel only hides it.
        if (e.getSource().equals(okButton)) {
            String label = labelField.getText();
            if (label != null && label.length() > 0) {
                fireAddTextFieldLetterAction(label, textField.getText(),
                        ((Integer) widthSpander.getValue()).intValue(),
                        ((Integer) heightSpander.getValue()).intValue());
            }
            label = null;
        }
        // hide the dialog
        textFieldDialog.setVisible(false);
    }
}
