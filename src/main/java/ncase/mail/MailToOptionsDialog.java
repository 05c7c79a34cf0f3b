package ncase.mail;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import ncase.swing.HeadedPanel;
import ncase.util.NCaseUI;

/** A dialog holding the mail-to options
 */
public class MailToOptionsDialog extends JDialog implements ActionListener {
    /** the parent frame
     */
    private Frame parentFrame;

    /** the status from the dialog
     */
    private String state="CANCEL";

    /** who to tell when the dialog is applied or cancelled
     */
    private ActionListener optionListener;

    /** the panel displaying options
     */
    private MailToOptions mto;

    /** the apply button
     */
    private JButton apply;

    /** the cancel button
     */
    private JButton cancel;

    /** constructor
     * <BR>Pre nothing
     * <BR>Post fully constructed
     * @param parentFrame parent frame
     * @param title title for display
     */
    public MailToOptionsDialog(Frame parentFrame,String title) {
        // The dialog is modeless, so the result arrives through the option listener rather than
        // after show returns.
        super(parentFrame,title,false);
        this.parentFrame=parentFrame;
        initialize();
    }

    /** initialize the gui
     */
    private void initialize() {
        // dispose when closed
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // absolute layout used, so we can specify size correctly
        JPanel panel=new JPanel();
        // The null layout means doLayout below positions every child.
        panel.setLayout(null);

        // The options panel gets this dialog, so its events come back to actionPerformed.
        mto=new MailToOptions(this);
        panel.add(mto);

        apply=new JButton("Apply");
        apply.addActionListener(this);
        // The command is "OK", and it becomes the state returned by getStatus.
        apply.setActionCommand("OK");
        panel.add(apply);

        cancel=new JButton(NCaseUI.getTranslation("Cancel"));
        cancel.addActionListener(this);
        cancel.setActionCommand("CANCEL");
        panel.add(cancel);

        // set size necessary to allow the panel to fit, but leave space for
        // the frame border
        panel.setPreferredSize(new Dimension(480,340));
        panel.setBounds(0,0,480,340);

        setContentPane(panel);

        // center the dialog on the screen
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The dialog is 20 pixels taller than the panel to leave room for the frame border.
        Point center = new Point((screen.width-480)/2,(screen.height-360)/2);

        setBounds(center.x,center.y,480,360);

        setResizable(false);
    }

    /** set the listener for the options
     */
    public void setOptionListener(ActionListener h) {
        optionListener=h;
    }

    /** when a button is pressed, tell the option listener
     */
    public void actionPerformed(ActionEvent ae) {
        String as=ae.getActionCommand();

        // Events from a HeadedPanel are passed on unchanged and do not close the dialog or set the
        // state.
        if (ae.getSource() instanceof HeadedPanel) {
            // if it is an f/w command, just pass it on, as we only want the OK
            // command
            if (optionListener!=null) {
                optionListener.actionPerformed(ae);
            }
            return;
        }

        state=as;

        if (optionListener!=null) {
            if ("CANCEL".equals(as)) {
                // Listeners receive "cancel" or "apply", not the "CANCEL"/"OK" state kept here.
                optionListener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"cancel"));
            } else {
                optionListener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"apply"));
            }
        }

        setVisible(false);
        // After this the dialog cannot be shown again, but getStatus still returns the last state.
        dispose(); // this frees up the screen
    }

    /** get the status
     * <BR>Pre nothing
     * <BR>Post the selected status of the dialog
     * @return the status, will be "OK" or "CANCEL"
     */
    public String getStatus() {
        return state;
    }

    /** set the resolution
     */
    public void setImageResolution(int resX,int resY) {
        mto.setImageResolution(resX,resY);
    }

    /** set the image size
     */
    public void setImageSize(int byteSize) {
        mto.setImageSize(byteSize);
    }

    /** set the quality
     */
    public void setQuality(double q) {
        mto.setQuality(q);
    }

    /** layout managed here
     */
    public void doLayout() {
        super.doLayout();
        Dimension p=this.getContentPane().getSize();

        mto.setBounds(8,8,p.width-16,p.height-48);
        // Apply starts 170 px left of center and cancel 85 px right of it, with 85 px wide buttons
        // and gaps.
        apply.setBounds(p.width/2-85*2,p.height-35,85,27);
        cancel.setBounds(p.width/2+85,p.height-35,85,27);
    }
}
