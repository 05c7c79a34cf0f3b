/*
 * Shows a small modal dialog that asks where to load a template from and tells listeners the
 * choice. openDialog builds the JDialog on first use and blocks while it is visible. The Open and
 * Cancel buttons both end in actionPerformed, which notifies listeners only for Open and then
 * hides the dialog.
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ncase.util.NCaseUI;

public class OpenDialog extends JPanel implements ActionListener {

  /**
   * ID
   */
  private static final long serialVersionUID = 20080819152425L;

  private Dimension dimension = null;

  private JDialog openDialog = null;

  private JRadioButton fileButton = null;

  private JRadioButton serverButton = null;

  private JButton openButton = null;

  private JButton cancelButton = null;

  private Vector listeners = null;

  public OpenDialog() {

    // Fixed 230 by 100 size with a null layout, so setupPanel places every control at absolute
    // positions.
    dimension = new Dimension(230, 100);
    this.setSize(dimension);
    this.setPreferredSize(dimension);
    this.setMaximumSize(dimension);
    this.setMinimumSize(dimension);
    this.setLayout(null);

    setupPanel();
  }

  private void setupPanel() {

    serverButton = new JRadioButton(NCaseUI
        .getTranslation("Open template from server"));
    serverButton.setSize(300, 20);
    serverButton.setLocation(10, 10);
    // The server option is disabled and the file option preselected, so clicking can only choose
    // file.
    serverButton.setEnabled(false);
    this.add(serverButton, 0);

    fileButton = new JRadioButton(NCaseUI.getTranslation("Open template file"));
    fileButton.setSize(300, 20);
    fileButton.setLocation(10, 40);
    fileButton.setSelected(true);
    this.add(fileButton, 1);

    // Grouping makes the two radio buttons mutually exclusive.
    ButtonGroup bg = new ButtonGroup();
    bg.add(serverButton);
    bg.add(fileButton);

    openButton = new JButton(NCaseUI.getTranslation("Open"));
    openButton.setSize(80, 30);
    openButton.setLocation(10, 70);
    openButton.setSelected(true);
    openButton.addActionListener(this);
    this.add(openButton, 2);

    cancelButton = new JButton(NCaseUI.getTranslation("Cancel"));
    cancelButton.setSize(80, 30);
    cancelButton.setLocation(140, 70);
    cancelButton.setSelected(true);
    cancelButton.addActionListener(this);
    this.add(cancelButton, 3);
  }

  /**
   * Sends "server" or "file" to each non-null listener through loadLetterAction, in order of
   * registration.
   */
  private void fireOpenLetterAction(String fileType) {

    if (listeners != null) {
      int intSize = listeners.size();
      for (int i = 0; i < intSize; i++) {
        LetterPanelListener la = (LetterPanelListener) listeners.get(i);
        if (la != null)
          la.loadLetterAction(fileType);
        la = null;
      }
    }
  }

  
  public boolean addLetterPanelListener(LetterPanelListener l) {

    if (listeners == null) {
      listeners = new Vector();
    }
    return listeners.add(l);
  }

  public boolean removeLetterPanelListener(LetterPanelListener l) {

    if (listeners == null) {
      return false;
    }
    return listeners.remove(l);
  }

  /**
   * Open dialog
   */
  public void openDialog(Dialog parent) {

    // Built on the first call with that call's parent as owner. Later calls reuse it even if a
    // different parent is passed.
    if (openDialog == null) {
      openDialog = new JDialog(parent, NCaseUI
          .getTranslation("Open Template"), true);
      // The window's close control does nothing, so only Open or Cancel hide the dialog.
      openDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      openDialog.getContentPane().add(this);
      openDialog.pack();
      openDialog.setResizable(false);
    }
    // The dialog is modal, so this call blocks until actionPerformed hides it.
    openDialog.setVisible(true);

  }

  public void actionPerformed(ActionEvent e) {

    // Listeners run while the dialog is still shown. Hiding it afterwards returns control to the
    // caller of openDialog.
    if (e.getSource().equals(openButton)) {
      fireOpenLetterAction(serverButton.isSelected() ? "server" : "file");
    }
    openDialog.setVisible(false);
  }

}
