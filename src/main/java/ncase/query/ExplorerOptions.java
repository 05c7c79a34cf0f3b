/*
 * Shows a non-modal options dialog of tabs for data sources, modalities, servers, mail and
 * preferences, laid out with fixed pixel bounds. Apply and Cancel both go to actionPerformed.
 * Cancel resets the data sources in NCaseUI and the editors; any other command flushes every tab,
 * saves local properties and notifies an optional listener. Either way the dialog then hides and
 * disposes itself. Adding or removing a data source in the editor is reported through
 * dataSourceUpdate and applied to NCaseUI at once, which is why Cancel must reset the data
 * sources. The *PrefsEnabled methods add or remove single tabs.
 */
package ncase.query;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import ncase.mail.MailToOptions;
import ncase.swing.HeadedPanel;
import ncase.swing.settings.PrefsPanel;
import ncase.util.DataSource;
import ncase.util.DataSourceEvent;
import ncase.util.DataSourceListener;
import ncase.util.NCaseUI;

/**
 * General options panel for the explorer.<br>
 * Adds an inner class options panel to manage data sources.
 */
public class ExplorerOptions extends JDialog implements ActionListener, DataSourceListener {

	/**
	 * Size of the dialog in pixels; every child's bounds are computed from these two values.
	 */
	private static int EWIDTH = 512;
	private static int EHEIGHT = 604;
	private Frame parentFrame;
	/**
	 * Holds the action command of the last button pressed, and starts as "CANCEL" so that closing
	 * the window counts as a cancel.
	 */
	private String state = "CANCEL";
	private DataSourceOptions src;
	private MailToOptions mto;
	private JComponent modalities;
	private PacsOptions pacs;
	private ServerOptions servers;
	private PrefsPanel general;
	private ActionListener optionListener;
	private boolean showMailSources;
	private JTabbedPane tp;


	public ExplorerOptions(Frame parent, String title) {
		this(parent, title, false);
	}
	public ExplorerOptions(Frame parent, String title, boolean showMailSources) {
		super(parent, title, false);
		this.showMailSources = showMailSources;
		parentFrame = parent;
		initialize();
	}

	private void initialize() {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel contentPane = new JPanel();
		contentPane.setLayout(null);

		// tabbed pane
		tp = new JTabbedPane();

		// tab "data sources"
		src = new DataSourceOptions(this, this, showMailSources);
		src.setListener(this);
		tp.add(NCaseUI.getTranslation("Data Sources")+"..", src);

		// tab "modalities"
		try {
			// The modality tab is loaded by name. If the class cannot be created, the tab is left
			// out and modalities stays null, which the later null checks handle.
			modalities = (JComponent)Class.forName("ncase.query.ModalityOptions").newInstance();
			tp.add(NCaseUI.getTranslation("Modality")+"..", modalities);
		} catch (Exception ex) {
			System.out.println("ExplorerOptions: Modality settings unavailable");
		}

		// tab "servers"
		servers = new ServerOptions(this); tp.add(NCaseUI.getTranslation("Servers")+"..", servers);

		// tab "mail"
		if (showMailSources) {
			mto = new MailToOptions(this); tp.add(NCaseUI.getTranslation("Mail")+"..", mto);
		}

		// tab "preferences"
		general = new PrefsPanel(); tp.add(NCaseUI.getTranslation("Preferences")+"..", general);

		// The tabs fill a 488 by 532 area, leaving room for the buttons below.
		tp.setBounds(8, 8, EWIDTH-24, EHEIGHT-72);
		contentPane.add(tp);

		// apply button
		JButton bt = new JButton( NCaseUI.getTranslation("Apply") );
		// Apply runs from x=128 to x=213 and Cancel from x=299 to x=384, so the pair sits evenly
		// either side of the centre at x=256.
		bt.setBounds(EWIDTH/2-128, EHEIGHT-58, 85,27);
		bt.addActionListener(this);
		bt.setActionCommand("OK");
		contentPane.add(bt);
		// cancel button
		bt = new JButton( NCaseUI.getTranslation("Cancel") );
		bt.setBounds(EWIDTH/2+43, EHEIGHT-58, 85,27);
		bt.addActionListener(this);
		bt.setActionCommand("CANCEL");
		contentPane.add(bt);

		contentPane.setPreferredSize(new Dimension(EWIDTH, EHEIGHT));
		setContentPane(contentPane);

		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// The dialog is centred on the screen. Its top is clamped to 0 when the screen is shorter
		// than 604 pixels; the horizontal position is not clamped.
		int npos = (dim.height-EHEIGHT)/2;
		if (npos<0) npos=0;
		setBounds((dim.width-EWIDTH)/2, npos, EWIDTH, EHEIGHT);
		setResizable(false);
	}
	//*****************
	public void setOptionListener(ActionListener al) {
		optionListener = al;
	}

	public void setImageResolution(int x, int y) {
		// Does nothing when the mail tab was not created; the two setters below behave the same
		// way.
		if (mto!=null)
			mto.setImageResolution(x,y);
	}

	public void setImageSize(int x) {
		if (mto!=null)
			mto.setImageSize(x);
	}

	public void setRealImageSize(int x) {
		if (mto!=null)
			mto.setRealImageSize(x);
	}
	//***Implement ActionListener
	public void actionPerformed(ActionEvent aev) {
		String cmd = aev.getActionCommand();
		// Events from the data source tab, which is a HeadedPanel, are only passed on to the
		// option listener and do not close the dialog.
		if (aev.getSource() instanceof HeadedPanel) {
			if (optionListener!=null)  optionListener.actionPerformed(aev);
			return;
		}
		state = cmd;

		Component c = tp.getSelectedComponent(); // in case of flush we need this

		if ("CANCEL".equals(cmd)) {
			// Data sources added or removed during the session were already pushed to NCaseUI
			// through dataSourceUpdate, so they are reset here.
			NCaseUI.resetDataSources();
			src.hup();
			if (mto!=null) mto.reset();
			if (optionListener!=null) optionListener.actionPerformed(new ActionEvent(this,1001,"cancel"));
		} else {
			// The editor is flushed before NCaseUI flushes its data sources.
			src.flush();
			NCaseUI.flushDataSources();
			if (mto!=null) mto.apply();
			if (modalities!=null) ((ModalityOptions)modalities).flush();
			servers.flush();
			// save all preferences in file local props
			try {
				NCaseUI.saveLocalProps();
			} catch (Exception e) {
				System.out.println("ExplorerOptions: save failed !");
				e.printStackTrace();
			}
			if (c == src) {
				// Data source listeners are only told of a change, with event type 1, when the
				// data source tab was the one showing at the moment Apply was pressed.
				NCaseUI.informDataSourceListeners(new DataSourceEvent(null,null,1));
			}
			if (optionListener!=null) optionListener.actionPerformed(new ActionEvent(this,1001,"apply"));
		}
		// The dialog is always hidden and disposed after Apply or Cancel, so it cannot be shown
		// again.
		setVisible(false);
		dispose();
	}
	//***Implement DataSourceListener
	public void dataSourceUpdate(DataSourceEvent ev) {
		DataSource src = (DataSource)ev.src;
		// Type 0 adds the source and type 2 removes it; any other type, such as the 1 sent on
		// apply, is ignored here.
		switch (ev.type) {
			//***Callback for update Data Source event
			case 0: // add
				NCaseUI.addDataSource(src);
				break;
			case 2: // remove
				NCaseUI.removeDataSource(src);
				break;
		}
	}
	//*************************
	public String getStatus() {
		return state;
	}
	/*
	 * Will enable or disable data source preferences
	 */
	public void dataSourcePrefsEnabled(boolean enabled) {
		enableTab(src, enabled, NCaseUI.getTranslation("Data Sources")+"..");
	}
	/*
	 * Will enable or disable server  preferences
	 */
	public void serverPrefsEnabled(boolean enabled) {
		enableTab(servers, enabled, NCaseUI.getTranslation("Servers")+"..");
	}
	/*
	 * Will enable or disable modality preferences
	 */
	public void modalityPrefsEnabled(boolean enabled) {
		if (modalities != null) {
			enableTab(modalities, enabled, NCaseUI.getTranslation("Modality")+"..");
		}
	}
	/*
	 * Will enable or disable mail preferences
	 */
	public void mailPrefsEnabled(boolean enabled) {
		if (mto != null) {
			enableTab(mto, enabled, NCaseUI.getTranslation("Mail")+"..");
		}
	}
	/*
	 * Will enable or disable prefs preferences
	 */
	public void prefsPrefsEnabled(boolean enabled) {
		if (general != null) {
			enableTab(general, enabled, NCaseUI.getTranslation("Preferences")+"..");
		}
	}
	/*
	 * Workhorse for above methods: either adds or removes
	 * the component from the tab sheet. Returns without
	 * doing anything if the tab is already in the
	 * requested state.
	 */
	private void enableTab(Component c, boolean enabled, String label) {
		// check if action is already done
		if ((tp.indexOfComponent(c) >= 0) == enabled)
			return;
		// A tab that is enabled again is added at the end, so the tab order can change after it
		// has been removed.
		if (enabled) {
			tp.add(label, c);
		} else {
			tp.remove(c);
		}
	}
	/**********************************************************
	 **********************************************************/

	/**
	 * Options panel for the explorer to manage data sources
	 */
	private static class DataSourceOptions extends HeadedPanel {
		/**
		 * Help text shown in the panel heading above the editor.
		 */
		private String []comments;
		private DataSourceEditor editor;
		private final ExplorerOptions owner;
		public DataSourceOptions(ExplorerOptions owner, DataSourceListener listener, boolean showMailSources) {
			this.owner = owner;
			comments = new String[]{
				"Dicom Explorer can query multiple Data sources simultaneously",
				"for the same patient. Different query types are supported",
				"including DICOM as well as some proprietary connections."
			};
			setHeading(NCaseUI.getIcon("datasource.gif"), comments);

			// The listener is the owning dialog, so add and remove events from the editor reach
			// dataSourceUpdate.
			editor = new DataSourceEditor(listener, showMailSources, true);
			editor.setFont(bold);
			// The editor sits below the heading, starting at y=56, and is sized from the outer
			// dialog's constants.
			editor.setBounds(4,56,EWIDTH-8,EHEIGHT-160);
			add(editor);
		}
		public void flush() {
			// Passes apply through to the editor.
			editor.flush();
		}
		public void hup() {
			// Passes cancel through to the editor.
			editor.hup();
		}
	}
}
