/*
 * Shows the letter template manager panel in a modal dialog centred on screen and reacts to its
 * callbacks. When the panel creates or loads a template, a second modal dialog, titled for
 * creating or for editing, shows that letter panel; collapseDialog hides it. Cancelling hides this
 * dialog unless an entry is being added.
 */
package ncase.forms;

import com.lt.gui.LetterPanel;
import com.ralvovio.gui.LTMListener;
import com.ralvovio.gui.LTMPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;

import ncase.util.DialogGenerator;
import ncase.util.NCaseUI;

public class TemplateManager extends JDialog implements LTMListener, DialogGenerator{
	
	/**
	 * The most recently opened template dialog; collapseDialog hides and forgets it.
	 */
	private JDialog ltbDialog = null;
	
	/**
	 *	Modal dialog holding the letter template manager panel, centred on screen
	 *	@param owner - reference to the owner
	 *	@param title - title to displayed in titlebar
	 */
	public TemplateManager( java.awt.Frame owner, String title ) {
		super(owner, title, true);
		LTMPanel ltmp = LTMPanel.newPanel( new Dimension(640, 480) );
		ltmp.addLTMListener( this );
		this.setContentPane( ltmp );
		this.pack();
		Dimension d = this.getSize();
		Dimension sc = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog using half the free screen space on each axis.
		this.setLocation( (sc.width - d.width)/2, (sc.height - d.height)/2);
	}
	
	/**
	 * A null panel is ignored. Because the dialog is modal, setVisible blocks until that dialog
	 * closes.
	 */
	public void templatePanelCreated( LetterPanel lp ) {
		if(lp == null)
			return;
		ltbDialog = new JDialog(this, NCaseUI.getTranslation("Create Letter Template"), true);
		ltbDialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		ltbDialog.setContentPane(lp);
		ltbDialog.pack();
		Dimension d = ltbDialog.getSize();
		Dimension sc = Toolkit.getDefaultToolkit().getScreenSize();
		ltbDialog.setLocation( (sc.width - d.width)/2, (sc.height - d.height)/2);
		ltbDialog.setVisible(true);
	}
	
	public void templatePanelLoaded( LetterPanel lp ) {
		if(lp == null)
			return;
		ltbDialog = new JDialog(this, NCaseUI.getTranslation("Edit Letter Template"), true);
		ltbDialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		ltbDialog.setContentPane(lp);
		ltbDialog.pack();
		Dimension d = ltbDialog.getSize();
		Dimension sc = Toolkit.getDefaultToolkit().getScreenSize();
		ltbDialog.setLocation( (sc.width - d.width)/2, (sc.height - d.height)/2);
		ltbDialog.setVisible(true);
	}
	
	public void templateManagerCanceled( boolean addEntry ) {
		// The dialog stays visible when addEntry is true and is hidden otherwise.
		this.setVisible( !addEntry );
	}
	
	public void collapseDialog() {
		if(ltbDialog != null && ltbDialog.isVisible()) {
			ltbDialog.setVisible(false);
			ltbDialog = null;
		}
	}
	
}
