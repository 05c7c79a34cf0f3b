package com.plugin.ui;

import com.plugin.PluginDataBag;
import com.plugin.PluginElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Plugin manager User Interface.
 */

public class PluginManager extends JPanel implements ActionListener,
													 ListSelectionListener {
	
	/**
	 * This fixed height is given to both the renderer and JList.setFixedCellHeight, which the
	 * renderer later reads back.
	 */
	private int cellHeight = 90;
	
	private DefaultListModel dlm = null;
	private JButton refreshBut = null;
	private JButton restartBut = null;
	private JButton actionBut = null;
	private JDialog dialog = null;
	private JList pluginList = null;
	private JScrollPane pluginPane = null;
	private PluginListCell cellRender = null;
	
	private Vector listener = null;
	
	public PluginManager(Frame parent) {
		// panel setup
		Dimension dimen = new Dimension(640, 320);
		setSize(dimen);
		setPreferredSize(dimen);
		setMaximumSize(dimen);
		setMinimumSize(dimen);
		setLayout(null);
		
		// list model
		dlm = new DefaultListModel();
		
		// plugin list
		cellRender = new PluginListCell(dimen.width-20, cellHeight);
		pluginList = new JList(dlm);
		pluginList.setCellRenderer(cellRender);
		pluginList.setSize(dimen.width-20, dimen.height-50);
		pluginList.setFixedCellHeight(cellHeight);
		pluginList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pluginList.addListSelectionListener(this);
		
		// plugin list scroll pane
		pluginPane = new JScrollPane(pluginList, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pluginPane.setSize(dimen.width-20, dimen.height-50);
		pluginPane.setLocation(10, 10);
		pluginPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		add(pluginPane, 0);
		
		// refresh button
		refreshBut = new JButton(PluginDataBag.LAB_BUTN_RFRESH);
		refreshBut.setSize(100, 30);
		refreshBut.setLocation(10, dimen.height-35);
		refreshBut.addActionListener(this);
		add(refreshBut, 1);
		
		// action button
		actionBut = new JButton(PluginDataBag.LAB_BUTN_INSTAL);
		// The name marks the action as I (install), U (update) or E (exists); it is set again
		// whenever the selection changes.
		actionBut.setName("I");
		actionBut.setSize(100, 30);
		actionBut.setLocation(120, dimen.height-35);
		actionBut.setVisible(false);
		actionBut.addActionListener(this);
		add(actionBut, 2);
		
		// restart button
		restartBut = new JButton(PluginDataBag.LAB_BUTN_RSTART);
		restartBut.setSize(100, 30);
		restartBut.setLocation(dimen.width-110, dimen.height-35);
		restartBut.setVisible(false);
		restartBut.addActionListener(this);
		add(restartBut, 3);
		
		// dialog
		dialog = new JDialog(parent, PluginDataBag.TIT_MAIN_PJMANG, false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.getContentPane().add(this);
		dialog.pack();
	}
	
	/**
	 * Fire refresh event.
	 * 
	 */
	private void fireRefreshEvent() {
		if(listener!=null) {
			for(int i=0; i<listener.size(); i++)
				((PluginManagerIntf)listener.get(i)).refreshPlugin();
		}
	}
	
	/**
	 * Fire download plugin event.
	 * 
	 * @param e the plugin element.
	 */
	private void fireDownloadPluginEvent(PluginElement e) {
		if(listener!=null) {
			for(int i=0; i<listener.size(); i++)
				((PluginManagerIntf)listener.get(i)).downloadPlugin(e);
		}
	}
	
	/**
	 * Enable/Disable the panel.
	 * 
	 * @param b true is Enable; false is Disable.
	 */
	public void enablePanel(boolean b) {
		// The action button is always hidden here, even when b is true, so it only reappears after
		// the selection changes again.
		actionBut.setVisible(false);
		refreshBut.setEnabled(b);
		restartBut.setEnabled(b);
		actionBut.setEnabled(b);
		pluginList.setEnabled(b);
		pluginPane.setEnabled(b);
	}
	
	/**
	 * Show this dialog.
	 * 
	 * @param b true=show/false=hide
	 */
	public void showDialog(boolean b) {
		dialog.setVisible(b);
	}
	
	/**
	 * Display the reboot button and make a confirmation to the
	 * user to reboot the application/applet.
	 */
	public void setReboot() {
		restartBut.setVisible(true);
		JOptionPane.showMessageDialog(dialog, PluginDataBag.VAL_INFO_REBOOT, 
				PluginDataBag.TIT_INFO_COMPLT, JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Add values to default list model.
	 * 
	 * @param value Vector with PluginElement objects.
	 */
	public void setValues(Vector value) {
		while(!dlm.isEmpty()) dlm.clear();
		
		if(value!=null) {
			for(int i=0; i<value.size(); i++)
				dlm.addElement(value.get(i));
		}
	}
	
	/**
	 * Update a value so the UI value element can be made
	 * repaint.
	 * 
	 * @param value PluginElement object to be updated.
	 */
	public void updateValue(PluginElement value) {
		if(dlm==null) return;
		
		// Rows are matched by PluginElement.toString, which is the name; only the first match is
		// replaced, and a name that is not found is ignored.
		for(int i=0; i<dlm.size(); i++) {
			if(((PluginElement)dlm.get(i)).toString().
					equals(value.toString())) {
				dlm.setElementAt(value, i);
				repaint();
				break;
			}
		}
	}
	
	/**
	 * Add plugin manager listener.
	 * 
	 * @param pmi the PluginManagerIntf.
	 * @return true if is OK; false is not.
	 */
	public boolean addListener(PluginManagerIntf pmi) {
		if(listener==null) listener = new Vector();
		return listener.add(pmi);
	}
	
	/**
	 * Remove plugin manager listener.
	 * 
	 * @param pmi the PluginManagerIntf.
	 * @return true if is OK; false is not.
	 */
	public boolean removeListener(PluginManagerIntf pmi) {
		if(listener==null) return false;
		return listener.remove(pmi);
	}
	
	public void doLayout() {
		Dimension size = getSize();
		pluginList.setSize(size.width-20, size.height-50);
		pluginPane.setSize(size.width-20, size.height-50);
		refreshBut.setLocation(10, size.height-35);
		actionBut.setLocation(120, size.height-35);
		restartBut.setLocation(size.width-110, size.height-35);
		size = null;
	}
	
	public void actionPerformed(ActionEvent evt) {
		if(evt.getSource().equals(actionBut)) {
			PluginElement e = (PluginElement)pluginList.getSelectedValue();
			if(e!=null) {
				enablePanel(false);
				fireDownloadPluginEvent(e);
			}
		} else if(evt.getSource().equals(refreshBut)) {
			fireRefreshEvent();
		} else if(evt.getSource().equals(restartBut)) {
			// Restart just ends the JVM; nothing in this class starts it again.
			System.exit(0);
		}
	}
	
	/**
	 * Statuses other than EXIST, DOWNLOAD and UPDATE leave the button as it was.
	 */
	public void valueChanged(ListSelectionEvent evt) {
		PluginElement e = (PluginElement)pluginList.getSelectedValue();
		
		if(e!=null) {
			int s = e.getStatus();
			if(s==PluginElement.EXIST) {
				actionBut.setName("E");
				actionBut.setVisible(false);
			} else if(s==PluginElement.DOWNLOAD) {
				actionBut.setText(PluginDataBag.LAB_BUTN_INSTAL);
				actionBut.setName("I");
				actionBut.setVisible(true);
			} else if(s==PluginElement.UPDATE) {
				actionBut.setText(PluginDataBag.LAB_BUTN_UPDATE);
				actionBut.setName("U");
				actionBut.setVisible(true);
			}
			e = null;
		}
	}
	
}
