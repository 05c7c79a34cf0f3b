/*
 * Shows a ReferrerPanel in one shared modal dialog and forwards configuration calls to it.
 * getInstance builds the dialog on first use and reconfigures it on each later call, adding the
 * given listener. Closing through done or the window's close button drops all listeners, closes
 * the panel's connection and stores the current size, unless the panel is still loading.
 */
package ncase.forms.referrer;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

import ncase.tree.RisListModel;
import ncase.util.NCaseUI;

public class ReferrerManagement extends JDialog implements WindowListener 
{
	private static ReferrerManagement theManager = null;

	protected ReferrerManagement(Frame parent, String title)
	{
		super(parent, NCaseUI.getTranslation(title), true);
		setContentPane(new ReferrerPanel());
		setResizable(true);
		addWindowListener(this);
		// Width and height come from the properties that closeAll saves, falling back to 640 by
		// 480.
		int w = NCaseUI.getInteger("ReferrerManagement.width", 640);
		int h = NCaseUI.getInteger("ReferrerManagement.height", 480);
		setSize(new Dimension(w, h));
	}
    
	public static ReferrerManagement getInstance(Frame parent, String title, boolean forSelection, boolean removable, ReferrerListener m)
	{
		// Only the first call translates the title; later calls set it as given.
		if (theManager == null)	theManager = new ReferrerManagement(parent, title);
		else theManager.setTitle(title);
		theManager.setIsForSelection(forSelection);    
		theManager.setOrgTreeEnabled(removable);
		// Listeners accumulate across calls until closeAll removes them all.
		if(m != null) theManager.addReferrerListener(m);
		return theManager;
	}

	public void setOrgTreeEnabled(boolean b)
	{
		((ReferrerPanel)getContentPane()).setOrgTreeEnabled(b);
	}


	public void setRis(RisListModel data)
	{
		((ReferrerPanel)getContentPane()).setRis(data);
	}

    
	public void openConnection() { ((ReferrerPanel)getContentPane()).openConnection();}
	public void setIsForSelection(boolean b) { ((ReferrerPanel)getContentPane()).setSelectionMode(b); }

	public void addReferrerListener(ReferrerListener m) { ((ReferrerPanel)getContentPane()).addReferrerListener(m); }
	
	public void searchByReferrerName(String name) {((ReferrerPanel)getContentPane()).searchByReferrerName(name);}

    private void closeAll()
    {
		((ReferrerPanel)getContentPane()).removeAllReferrerListeners();
		((ReferrerPanel)getContentPane()).closeConnection();
		Dimension dim = getSize();
		NCaseUI.addProperty("ReferrerManagement.width", "" + dim.width);
		NCaseUI.addProperty("ReferrerManagement.height", "" + dim.height);
		// A failed save does not stop the close; the size is just not kept.
		try
		{ 
		    NCaseUI.saveLocalProps();
		} catch (Exception e) {}
    }
    
	public void done() 
	{
		ReferrerPanel p = (ReferrerPanel)getContentPane();
		
		// While loading, the panel is collapsed and its connection and listeners are kept; the
		// dialog is hidden either way.
		if (p.isLoading())
	    	p.collapseDialog();
		else 
	    	closeAll();
		
		setVisible(false);
	}
    
	public void windowClosing(WindowEvent e) { if (!((ReferrerPanel)getContentPane()).isLoading()) closeAll(); }

	public void windowClosed(WindowEvent e) {}
	
	public void windowActivated(WindowEvent e) {}
	
	public void windowOpened(WindowEvent e) {}
	
	public void windowIconified(WindowEvent e) {}
	
	public void windowDeiconified(WindowEvent e) {}
	
	public void windowDeactivated(WindowEvent e) {}
}
