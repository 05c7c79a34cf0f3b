/*
 * Asks whether an image goes into a line or onto a page, in a modal dialog built around this
 * panel. openDialog creates the JDialog on first use and shows it, blocking until a button hides
 * it again. Ok tells every registered LetterPanelListener the choice through addImageAction, while
 * Cancel only hides the dialog. The same dialog and panel, with their last selection, are reused
 * on later calls.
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
import javax.swing.WindowConstants;

import ncase.util.NCaseUI;

public class ImageDialog extends JPanel implements ActionListener {

    private static final long serialVersionUID=20080819152425L;

    private Dimension dimension=null;

    private JDialog imgDialog=null;

    private JRadioButton posButton=null;
    private JRadioButton locButton=null;

    private JButton okButton=null;
    private JButton cancelButton=null;

    /**
     * Created on first add; null means no listener has been added yet. Duplicates are kept, so a
     * listener added twice is told twice.
     */
    private Vector listeners=null;

    public ImageDialog() {

        super();

        // Fixed 225x100 panel whose children are placed by absolute coordinates, since the layout
        // is null.
        this.dimension=new Dimension(225,100);

        this.setSize(this.dimension);
        this.setPreferredSize(this.dimension);
        this.setMaximumSize(this.dimension);
        this.setMinimumSize(this.dimension);

        this.setLayout(null);

        this.setupPanel();
        }

    private void setupPanel() {

        this.posButton=new JRadioButton("Insert image into line");
        this.posButton.setSize(300,20);
        this.posButton.setLocation(10,10);
        this.posButton.setSelected(true);

        this.add(this.posButton,0);

        this.locButton=new JRadioButton("Insert image into page");
        this.locButton.setSize(300,20);
        this.locButton.setLocation(10,40);

        this.add(this.locButton,1);

        // The group makes the two choices exclusive, with line insertion selected at first.
        ButtonGroup bGroup=new ButtonGroup();
        bGroup.add(this.posButton);
        bGroup.add(this.locButton);

        this.okButton=new JButton("Ok");
        this.okButton.setSize(80,30);
        this.okButton.setLocation(10,70);
        this.okButton.setSelected(true);
        this.okButton.addActionListener(this);

        this.add(this.okButton,2);

        this.cancelButton=new JButton("Cancel");
        this.cancelButton.setSize(80,30);
        this.cancelButton.setLocation(140,70);
        this.cancelButton.setSelected(true);
        this.cancelButton.addActionListener(this);

        this.add(this.cancelButton,3);
        }

    /**
     * The argument is true for the line option and false for the page option; null entries in the
     * list are skipped.
     */
    private void fireImageLetterAction(boolean position) {
        if (this.listeners!=null) {

            LetterPanelListener target=null;
            for(int i=0,size=this.listeners.size();i<size;i++) {
                target=(LetterPanelListener)this.listeners.get(i);
                if (target!=null) target.addImageAction(position);
                target=null;
                }
            }
            }

    public boolean addLetterPanelListener(LetterPanelListener lp) {
        if (this.listeners==null) {
            this.listeners=new Vector();
            }

        return this.listeners.add(lp);
        }

    /**
     * Returns false if no listener was ever added or lp is not registered; otherwise removes its
     * first entry.
     */
    public boolean removeLetterPanelListener(LetterPanelListener lp) {
        if (this.listeners==null) {
            return false;
            }

        return this.listeners.remove(lp);
        }



    /**
     * The parent is used only when the dialog is first built; later calls reuse that dialog and
     * ignore the argument. The window's close button does nothing, so only Ok or Cancel close it,
     * and because the dialog is modal setVisible(true) returns only after actionPerformed hides
     * it.
     */
    public void openDialog(Dialog parent) {

        /** Constructs dialog if necessary **/
        if (this.imgDialog==null) {

            /** Modal dialog blocking control to parent **/
            this.imgDialog=new JDialog(parent, NCaseUI.getTranslation("Image Area"), true);

            /** Manual window closing behaviour **/
            this.imgDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

            /** Insertion of this panel into dialog content's pane **/
            this.imgDialog.getContentPane().add(this);

            this.imgDialog.pack();
            this.imgDialog.setResizable(false);
            }

        /** Makes the dialog visible to user **/
        this.imgDialog.setVisible(true);
        }

    /**
     * Either button hides the dialog; only Ok notifies the listeners, and it does so before
     * hiding, while openDialog is still blocked.
     */
    public void actionPerformed(ActionEvent evt) {

        /** Simple filter to direct user-interaction **/
        if (evt.getSource().equals(this.okButton)) {
            this.fireImageLetterAction(this.posButton.isSelected());
            }

        this.imgDialog.setVisible(false);
        }

    }
