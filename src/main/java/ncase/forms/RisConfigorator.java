/*
 * Loads the server's RIS configuration into a two-tab panel and sends edits back.
 * setPacsConnection stores the server name and starts a thread on run, which opens a DICOM
 * association, queries the configuration with the user's name and password, and parses the first
 * reply carrying configuration text into props. The same run is then queued on the Swing thread,
 * where its second pass fills the table with the "ris." keys and adds the HL7 tab. The buttons
 * only forward their command to the listener; flush merges the table rows into props and sends the
 * whole set to the server.
 */
package ncase.forms;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import ncase.dicom.DicomServiceManager;
import ncase.query.DicomStudyRootList;
import ncase.swing.HL7SettingsPanel;
import ncase.util.Hdr;
import ncase.util.MemoryInputStream;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * RIS configuration: the server's RIS settings (the "ris." keys) and its HL7 nodes, read and
 * written with the server's configuration service as UsersAndGroups does. Apply and Cancel are
 * sent to the listener as "apply" and "cancel"; the listener calls flush to send the changes.
 */
public class RisConfigorator extends JPanel implements Runnable, ActionListener
{
	/**
	 * Service class the association is opened for, both when the configuration is read and when it
	 * is sent.
	 */
	private static final String CONFIG_SOP = "1.2.826.0.1.3680043.2.526.5.1.4.1";

	private ActionListener listener;
	private String pacs;
	/**
	 * Null until a load succeeds; this decides which pass run takes, and it makes flush do nothing
	 * before a load.
	 */
	private Hdr props;
	private JTabbedPane tabs;
	private DefaultTableModel settings;
	private JTable table;
	private HL7SettingsPanel hl7;
	private JButton apply, cancel;

	public RisConfigorator(ActionListener l)
	{
		listener = l;
		setLayout(null);
		setBackground(new Color(232, 233, 254));
		settings = new DefaultTableModel(new Object[] {
			NCaseUI.getTranslation("Setting"), NCaseUI.getTranslation("Value") }, 0);
		table = new JTable(settings);
		tabs = new JTabbedPane();
		tabs.addTab(NCaseUI.getTranslation("RIS"), new JScrollPane(table));
		add(tabs);
		apply = new JButton(NCaseUI.getTranslation("Apply"));
		apply.setActionCommand("apply");
		apply.addActionListener(this);
		// Enabled by showConfig, so Apply cannot be pressed until there is a configuration to
		// edit.
		apply.setEnabled(false);
		add(apply);
		cancel = new JButton(NCaseUI.getTranslation("Cancel"));
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		add(cancel);
	}

	/**
	 * Reads the configuration from the server in the background.
	 */
	public void setPacsConnection(String pacs)
	{
		// No server name: the call is only traced and no thread is started.
		if (pacs == null || pacs.length() < 1) {
			NCaseUI.trace("RisConfigorator", "setPacsConnection - undefined", 3);
			return;
		}
		this.pacs = pacs;
		new Thread(this).start();
	}

	/**
	 * The first pass reads the configuration; it then queues itself to fill the tabs on the
	 * Swing thread.
	 */
	public void run()
	{
		// Second pass, queued at the end of the first: props is set, so the tabs are filled on the
		// Swing thread.
		if (props != null) {
			showConfig();
			return;
		}
		String pwd = NCaseUI.getPassword();
		// Without a password nothing is queried, the tabs stay empty and Apply stays disabled.
		if (pwd == null || pwd.trim().length() < 1) {
			NCaseUI.trace("RisConfigorator", "Load config failed:No password", 3);
			return;
		}
		DicomServiceManager svMgr = null;
		try {
			DicomStudyRootList qsc = new DicomStudyRootList(pacs);
			qsc.setServiceOption("digested", "true");
			svMgr = qsc.openAssociation(CONFIG_SOP, false, false);
			svMgr.queryConfig(NCaseUI.getUser(), pwd.toCharArray());
			Vector msgs = svMgr.readServiceObject();
			svMgr.release();
			for (int i = 0; i < msgs.size(); i++) {
				String cfg = ((MessageItem)msgs.elementAt(i)).getString("[0x0009][0x1000]");
				// Only the first message that carries the configuration text is used; the loop
				// stops there.
				if (cfg != null) {
					Properties p = new Properties();
					MemoryInputStream ins = new MemoryInputStream(cfg.getBytes());
					p.load(ins);
					ins.close();
					Hdr h = new Hdr();
					h.copy(p);
					props = h;
					// Runs this same method again on the Swing thread, so the components are
					// touched only from there.
					SwingUtilities.invokeLater(this);
					break;
				}
			}
		} catch (Exception ex) {
			// Any failure is only traced; props stays null and nothing is shown.
			NCaseUI.trace("RisConfigorator", "Load config failed:" + ex, 3);
		}
		// If the association never opened, svMgr is null and the exception here is ignored.
		try { svMgr.close(); } catch (Exception ex2) {}
	}

	private void showConfig()
	{
		Vector keys = new Vector();
		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			if (key.startsWith("ris.")) keys.addElement(key);
		}
		java.util.Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			String key = (String)keys.elementAt(i);
			settings.addRow(new Object[] { key, props.getString(key) });
		}
		// The blank last row is where a new key and value are typed in.
		settings.addRow(new Object[] { "", "" }); // a new setting is typed in here
		hl7 = new HL7SettingsPanel(props);
		tabs.addTab(NCaseUI.getTranslation("HL7"), hl7);
		apply.setEnabled(true);
		revalidate();
		repaint();
	}

	/**
	 * Sends the edited configuration to the server.
	 */
	public void flush()
	{
		if (props == null) return;
		// Ends an edit that is still open so that the typed value reaches the model before it is
		// read.
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		for (int i = 0; i < settings.getRowCount(); i++) {
			String key = ((String)settings.getValueAt(i, 0)).trim();
			String value = (String)settings.getValueAt(i, 1);
			// Rows with a blank key, such as an unused blank row, are skipped.
			if (key.length() < 1) continue;
			if (value == null || value.trim().length() < 1) props.remove(key.toLowerCase(NCaseUI.getSystemLocale()));
			else props.put(key, value.trim());
		}
		if (hl7 != null) hl7.flush();
		DicomServiceManager svMgr = null;
		try {
			DicomStudyRootList qsc = new DicomStudyRootList(pacs);
			qsc.setServiceOption("digested", "true");
			svMgr = qsc.openAssociation(CONFIG_SOP, false, false);
			svMgr.sendConfig(NCaseUI.getUser(), NCaseUI.getPassword().toCharArray(), props);
			svMgr.readServiceObject();
			svMgr.release();
		} catch (Exception ex) {
			NCaseUI.trace("RisConfigorator", "saveConfig failed:" + ex, 2);
			// The error is reported to the user, and props keeps the edits.
			JOptionPane.showMessageDialog(this, NCaseUI.getTranslation("Saving the configuration failed") + ": " + ex,
				NCaseUI.getTranslation("RIS"), JOptionPane.ERROR_MESSAGE);
		}
		try { svMgr.dispose(); } catch (Exception ex2) {}
	}

	public void actionPerformed(ActionEvent ae)
	{
		// After dispose the listener is null, so clicks are ignored.
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				ae.getActionCommand()));
		}
	}

	public void doLayout()
	{
		Dimension s = getSize();
		Dimension b = apply.getPreferredSize();
		Dimension c = cancel.getPreferredSize();
		// With a 640 by 480 panel and 25-pixel buttons, the tabs fill 624 by 431 at (8,8), and the
		// buttons sit on y 447.
		tabs.setBounds(8, 8, s.width - 16, s.height - b.height - 24);
		cancel.setBounds(s.width - c.width - 8, s.height - b.height - 8, c.width, b.height);
		// Apply sits 8 pixels left of Cancel and uses its own height for both buttons.
		apply.setBounds(s.width - c.width - b.width - 16, s.height - b.height - 8, b.width, b.height);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(640, 480);
	}

	public void dispose()
	{
		listener = null;
		props = null;
		hl7 = null;
		removeAll();
	}
}
