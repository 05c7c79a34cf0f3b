/*
 * Shows a fixed heading above a scrollable list of error strings, sized by hand because the layout
 * is null. setErrors replaces the DefaultListModel's contents, and the JList observing that model
 * redraws. doLayout gives the heading a 50 px band and the scroll pane the rest, and the preferred
 * size is fixed at 400 by 500.
 */
package ncase.forms.postproc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FieldErrorReporter extends JPanel
{
    /**
     * Backs lstErrors; adding or removing elements here updates the list on screen.
     */
    protected DefaultListModel dlm;
    
    /**  The List for displaying the errors */
    protected JList lstErrors;
    
    private JScrollPane scpErrors;
    
    private JLabel lblErrorTitle;
    
    /** Constructor */
    public FieldErrorReporter()
    {
        setLayout(null);
        setBackground (Color.white);
        
        lblErrorTitle = new JLabel("There are errors in some of the fields.");
        lblErrorTitle.setForeground (Color.DARK_GRAY);
        lblErrorTitle.setFont (new Font ("Arial", Font.BOLD,12));
        
        dlm = new DefaultListModel();
        lstErrors = new JList();
        lstErrors.setModel (dlm);
        lstErrors.setForeground (Color.DARK_GRAY);
        lstErrors.setFont (new Font ("Arial", Font.BOLD,12));
        lstErrors.setVisible (true);
        
        scpErrors = new JScrollPane (lstErrors, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                     JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scpErrors.setBorder (null);
        
        add(lblErrorTitle);
        add(scpErrors);
        
    }
    
    /**
     *   Positions the title and the error list when resized
     */
    public void doLayout()
    {
        // The heading keeps its default location at the top; e.g. at 400 by 500 the scroll pane
        // gets 400 by 450 starting at y=50.
        lblErrorTitle.setSize(getSize().width,50);
        scpErrors.setSize(getSize().width,
			  getSize().height-lblErrorTitle.getSize().height);
        scpErrors.setLocation(0, lblErrorTitle.getSize().height);
    }
    
    /** Set the list of errors */
    public void setErrors(Object[] objErrors)
    {
		lstErrors.removeAll();
		dlm.removeAllElements();
        
		for (int i=0; i< objErrors.length; i++)
		{
		    // Each element is cast to String, so a non-String entry throws ClassCastException, and
		    // a null array throws NullPointerException at the loop.
		    dlm.addElement((String)objErrors[i]);
		}
    }

    /**
     * The size does not depend on the number of errors; longer lists scroll inside the pane.
     */
    public Dimension getPreferredSize()
    {
        return new Dimension (400,500);
    } 
}
