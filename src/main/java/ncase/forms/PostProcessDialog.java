package ncase.forms;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Dialog for Imediate PostProcessing, on a window mode.
 * 
 */

public class PostProcessDialog extends JDialog implements ActionListener
{
    /**
	 * Constructor.
     * Must provide a translatable title.
	 */
	public PostProcessDialog(Frame parent, String title)
	{          
        // The dialog is modal, so showing it blocks the caller until actionPerformed hides it.
        super(parent, NCaseUI.getTranslation(title), true);
		setContentPane(new PostProcessing());
		pack();
		setResizable(true);

		/* Centre the dialog according to screen size. */
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension ds = getSize();

        // Centring uses the packed size, so pack must run first; a dialog larger than the screen
        // gets a negative origin.
        setBounds((ss.width - ds.width)/2, (ss.height - ds.height)/2, 
                   ds.width, ds.height);
	}

    /**
	 * Start immediate processing, with the provided details Hdr.
	 */
	public void doImmediateProcessing(Hdr details)
	{
	    ((PostProcessing)getContentPane()).doImmediateProcessing(details, this);
	}

	/**
	 * Dispose of the content pane and the dialog.
	 */
	public void dispose()
	{
        // Any failure in the panel's cleanup is ignored so the dialog is still disposed.
        try
        {
            ((PostProcessing)getContentPane()).dispose();
        }
        catch(Exception e) { }
        super.dispose();
	}

    // Terminate actions, at the end of processing.
    public void actionPerformed(ActionEvent ev)
    {
        this.setVisible(false);
    }
}
