/*
 * Shows a licence file in a read-only HTML pane inside a dialog that opens as soon as the object
 * is built, with Accept and Decline buttons below the pane. Either button hides the dialog and
 * calls every registered PluginLicenceViewerIntf in the order they were added. Links in the
 * licence open inside the same pane. finish deletes the licence and plug-in files, disposes the
 * dialog and calls finish on the source object, which it casts to PluginDownloader.
 */
package com.plugin.ui;

import com.plugin.PluginDataBag;
import com.plugin.PluginElement;
import com.plugin.util.PluginDownloader;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Plugin licence viewer.
 */

public class PluginLicenceViewer extends JPanel implements ActionListener, HyperlinkListener {

	private static final long serialVersionUID = 6946330519575700232L;
	
	/**
	 * The plug-in file and the licence file are deleted by finish.
	 */
	private File pluginFile = null;
	private File licence = null;
	private Object source = null;
	private PluginElement pe = null;
	
	// buttons
	private JButton acceptButton = null;
	/**
	 * The Decline button, which fires licenceDenailed.
	 */
	private JButton denailButton = null;
	
	// dialog
	private JDialog dialog = null;
	
	// editor pane
	private JEditorPane editPane = null;
	private JScrollPane scrollPane = null;
	
	// listener
	private Vector listener = null;
	
	/**
	 * Builds the fixed 480x640 layout and shows the dialog, and the public constructor calls it
	 * first, so the window is visible before the listener is added and the licence is loaded.
	 */
	private PluginLicenceViewer() {
		/**
		 * Panel setup.
		 */
		Dimension dimen = new Dimension(480, 640);
		setSize(dimen);
		setPreferredSize(dimen);
		setMaximumSize(dimen);
		setMinimumSize(dimen);
		// With no layout manager, every child is placed by hand here, and doLayout places them
		// again on resize.
		setLayout(null);
		
		/**
		 * Text area for the licence content.
		 */
		editPane = new JEditorPane();
		editPane.setEditable(false);
		scrollPane = new JScrollPane(editPane, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Example: 480x640 gives a 470x595 pane at (5,5), which leaves 45 pixels at the bottom for
		// the buttons.
		scrollPane.setSize(dimen.width-10, dimen.height-45);
		scrollPane.setLocation(5, 5);
		add(scrollPane, 0);
		
		/**
		 * Accept button.
		 */
		acceptButton = new JButton(PluginDataBag.LAB_BUTN_ACCEPT);
		acceptButton.setSize(100, 30);
		// Example: (375, 605) puts the 100x30 button 5 pixels from the right and bottom edges.
		acceptButton.setLocation(dimen.width-105, dimen.height-35);
		acceptButton.addActionListener(this);
		add(acceptButton, 1);
		
		/**
		 * Denail button.
		 */
		denailButton = new JButton(PluginDataBag.LAB_BUTN_DECLIN);
		denailButton.setSize(100, 30);
		denailButton.setLocation(5, dimen.height-35);
		denailButton.addActionListener(this);
		add(denailButton, 2);
		
		/**
		 * Create the dialog to append the content.
		 */
		dialog = new JDialog();
		dialog.setTitle(PluginDataBag.TIT_INFO_LCVIEW);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.getContentPane().add(this);
		// pack sizes the dialog from the panel's preferred size of 480x640.
		dialog.pack();
		dialog.setVisible(true);
		
		dimen = null;
	}
	
	public PluginLicenceViewer(File licence, File pluginFile, Object source, 
								PluginElement e, PluginLicenceViewerIntf pl) {
		this();
		addListener(pl);
		
		this.licence = licence;
		this.pluginFile = pluginFile;
		this.source = source;
		this.pe = e;
		
		// Loading uses the licence field that was just set, which is why the assignments come
		// first.
		setSource(this.licence);
	}
	
	/**
	 * Fire accept licence event.
	 * 
	 */
	private void fireLicenceAcceptedEvent() {
		if(listener!=null) {
			// Each listener is called in the order it was added.
			for(int i=0; i<listener.size(); i++)
				((PluginLicenceViewerIntf)
				listener.get(i)).licenceAccepted();
		}
	}
	
	/**
	 * Fire denail licence event.
	 * 
	 */
	private void fireLicenceDenailedEvent() {
		if(listener!=null) {
			for(int i=0; i<listener.size(); i++)
				((PluginLicenceViewerIntf)
				listener.get(i)).licenceDenailed();
		}
	}
	
	/**
	 * Set the URL/File source.
	 * 
	 * @param file the source file.
	 */
	public void setSource(File file) {
		try {
			// The page URL is the FILEHD prefix plus the file's absolute path. If setPage throws,
			// the stack trace is printed and no hyperlink listener is added.
			editPane.setPage(new StringBuffer().append(PluginDataBag.FILEHD).
					append(file.getAbsolutePath()).toString());
			editPane.addHyperlinkListener(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Add plugin licence viewer listener.
	 * 
	 * @param pl the PluginLicenceViewerIntf.
	 * @return true if is OK; false is not.
	 */
	public boolean addListener(PluginLicenceViewerIntf pl) {
		if(listener==null) listener = new Vector();
		// Vector.add always returns true and does not check for duplicates, so a listener added
		// twice is notified twice.
		return listener.add(pl);
	}
	
	/**
	 * Remove plugin licence viewer listener.
	 * 
	 * @param pl the PluginLicenceViewerIntf.
	 * @return true if is OK; false is not.
	 */
	public boolean removeListener(PluginLicenceViewerIntf pl) {
		if(listener==null) return false;
		// Only the first matching entry is removed.
		return listener.remove(pl);
	}
	
	/**
	 * Get the plugin carrier file.
	 * 
	 * @return the file.
	 */
	public File getPlugin() {
		return pluginFile;
	}
	
	/**
	 * Get the source object.
	 * 
	 * @return the source object.
	 */
	public Object getSource() {
		return source;
	}
	
	/**
	 * Get plugin element.
	 * 
	 * @return the PluginElement.
	 */
	public PluginElement getElement() {
		return pe;
	}
	
	/**
	 * Finish this viewer.
	 * 
	 */
	public void finish() {
		// Both files are deleted before the dialog closes, and the calls are skipped for any file
		// that is null.
		if(pluginFile!=null) pluginFile.delete();
		if(licence!=null) licence.delete();
		
		// source must be a PluginDownloader here, or the cast throws.
		dialog.dispose();
		((PluginDownloader)source).finish();
		// Clearing the references makes the getters return null after finish.
		pluginFile = null;
		licence = null;
		source = null;
		pe = null;
	}
	
	public void doLayout() {
		// Uses the same offsets as the constructor, measured from the current size.
		Dimension size = getSize();
		scrollPane.setSize(size.width-10, size.height-45);
		acceptButton.setLocation(size.width-105, size.height-35);
		denailButton.setLocation(5, size.height-35);
		size = null;
	}
	
	public void actionPerformed(ActionEvent evt) {
		if(evt.getSource().equals(acceptButton)) {
			// The dialog is only hidden, not disposed, so finish is still needed to release it and
			// delete the files.
			dialog.setVisible(false);
			fireLicenceAcceptedEvent();
		} else if (evt.getSource().equals(denailButton)) {
			dialog.setVisible(false);
			fireLicenceDenailedEvent();
		}
	}
	
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only clicks are handled, and hover enter and exit events are ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

            JEditorPane pane = (JEditorPane) e.getSource();
            // Frame links are passed to the HTML document, so the target frame is updated instead
            // of the whole pane.
            if (e instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
                HTMLDocument doc = (HTMLDocument)pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
                evt = null;
                doc = null;
            } else {
                try {
                    // Any failure while loading the link leaves the current page on screen.
                    pane.setPage(e.getURL());
                } catch (Throwable t) {
                    // ignored, the page stays as it is
                }
            }
            pane = null;
        }
	}
	
}
