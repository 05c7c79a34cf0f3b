/*
 * A wizard step where the user picks the remote installation directory. The panel lists the scored
 * candidates held in params' InstallDir and offers a text field. Picking a row copies that path
 * into the field and into the InstallDir, and typing also updates the InstallDir's dir. Next trims
 * and checks the value and looks it up among the candidates. An unknown path is created on the FTP
 * server in a background thread, which then returns to the event thread to advance or to show the
 * error.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class InstallDirWindow extends WizardWindow implements ActionListener {
	
	/**
	 * The title is also the key passed to the manager's back and next calls.
	 */
	String title = "Installation Directory Chooser";
	InstallDirPanel installDirPanel;
	InstallDir installDir;

	public InstallDirWindow(WizardSupervisor manager) {	
		super(manager);
		setTitle(title);
		setHeader(title);
		addActionListener(this);
		
		//Set up panels for this frame
		installDirPanel = new InstallDirPanel(this, params.getInstallDir());
		getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		getContentPane().add(headerPanel);
		getContentPane().add(installDirPanel);
		getContentPane().add(buttonPanel);
		getContentPane().add(statusPanel);
		
	}

	//Override methods
	public void update() {
		// Reloads the text field and list from params, replacing the panel's InstallDir and list
		// model.
		installDirPanel.update(params.getInstallDir());
		clearStatus();
	}
	
	//Implement actionlistener
	public void actionPerformed(final ActionEvent ae) {
		Object source = ae.getSource();
		// Buttons are told apart by component name rather than by reference.
		String name = ((Component) source).getName();
		if (source instanceof JButton) {
			JButton button = (JButton) source;
			if (name.equals("backButton")) {
				manager.backWizardWindow(title);
				setVisible(false);
			} else if (name.equals("nextButton")) {
				try {
					clearStatus();
					// Read at click time because update may have replaced the panel's InstallDir.
					installDir = installDirPanel.getInstallDir();
					String dir = installDir.getDir();
					if (dir == null) {
						throw new Exception("Install directory not set!");
					}
					// The trimmed value is written back so createDir and later steps see no
					// surrounding spaces; for example " /web " becomes "/web".
					dir = dir.trim();
					if (dir.equals("")) {
						throw new Exception("Install directory not set!");
					}
					installDir.setDir(dir);
					boolean exists = false;
					int i = 0;
					// Exact string match against each candidate path, so "/web/" does not match a
					// candidate "/web" and goes down the create path.
					while (!exists && (i < installDir.size())) {
						String path = installDir.getDir(i);
						i++;
						if (dir.equals(path)) {
							exists = true;
						}
					}
					if (!exists) {
						// unknown directory: create it on the server in the background
						setInfo("Checking "+dir+" exists...");
						// The FTP connect and mkdir run off the event thread so the window stays
						// responsive; both outcomes go back through invokeLater because Swing
						// components must be touched on the event thread.
						new Thread(
							new Runnable() {
								public void run() {
									try {
										installDir.createDir();
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												manager.nextWizardWindow(title);
												setVisible(false);
											}
										});
									} catch (final Exception err) {
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												displayException(err);
											}
										});
									}
								}
							}
						).start();
					} else {
						// A listed candidate is already known to exist on the server, so the
						// wizard advances without contacting it.
						manager.nextWizardWindow(title);
						setVisible(false);
					}
				} catch (Exception err) {
					displayException(err);
				}
			} else if (name.equals("cancelButton")) {
				manager.cancelWizard(this);
			}
		}
	}

	private static class InstallDirPanel extends JPanel implements 
		DocumentListener, ListSelectionListener {
	
		private InstallDir installDir;
		private JTextField dirText;
		private JList list;
		private final InstallDirWindow window;
	
		/**
		 * Constructs InstallDirPanel instance.
		 */	
		public InstallDirPanel(InstallDirWindow pWindow, InstallDir installDir) {
			super();
			window = pWindow;
			this.installDir = installDir;
			
			JLabel dirTextLabel = new JLabel("Enter installation directory...");
			dirText = new JTextField(35);
			// The text is set before the document listener is added, so this initial value does
			// not call setDir.
			dirText.setText(installDir.getDir());
			dirText.getDocument().addDocumentListener(this);
			
			//Layout	
			GridBagLayout dirTextLayout = new GridBagLayout();
			// One constraints object serves all three layouts, since setConstraints keeps its own
			// copy; values such as weightx and fill carry over into later settings unless reset.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.insets = new Insets(0, 0, 10, 0);
			dirTextLayout.setConstraints(dirTextLabel, constraints);
			constraints.gridy = 1;
			constraints.insets = new Insets(0, 0, 0, 0);
			dirTextLayout.setConstraints(dirText, constraints);			
			
			JPanel dirTextPanel = new JPanel();
			dirTextPanel.setLayout(dirTextLayout);
			dirTextPanel.add(dirTextLabel);
			dirTextPanel.add(dirText);
			
			JLabel dirListLabel = new JLabel("Select installation directory...",
				SwingConstants.CENTER);
			
			DefaultListModel model = makeModel(installDir);
			list = new JList(model);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setVisibleRowCount(3);
			list.addListSelectionListener(this);
			// The selection listener is already attached, so selecting row 0 fires valueChanged,
			// which copies the highest-scored candidate into the text field.
			if (installDir.size() > 0) {
			 	list.setSelectedIndex(0);
			}
			
			JScrollPane scrollList = new JScrollPane(list);
			
			//Layout
			GridBagLayout dirListLayout = new GridBagLayout();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 0.01;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(0, 0, 10, 0);
			dirListLayout.setConstraints(dirListLabel, constraints);
			constraints.gridy = 1;
			constraints.insets = new Insets(0, 0, 0, 0);
			constraints.fill = GridBagConstraints.HORIZONTAL;
			dirListLayout.setConstraints(scrollList, constraints);			
			
			JPanel dirListPanel = new JPanel();
			Dimension panelDimension = new Dimension(250, 100);
			dirListPanel.setPreferredSize(panelDimension);
			dirListPanel.setMinimumSize(panelDimension);
			dirListPanel.setLayout(dirListLayout);
			dirListPanel.add(dirListLabel);
			dirListPanel.add(scrollList);			
			
			//Layout
			GridBagLayout holderLayout = new GridBagLayout();			
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 0.01;
			constraints.weighty = 0.6;
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.fill = GridBagConstraints.NONE;
			holderLayout.setConstraints(dirListPanel,constraints);
			constraints.gridy = 1;
			constraints.weighty = 0.4;
			constraints.anchor = GridBagConstraints.NORTH;
			constraints.fill = GridBagConstraints.NONE;			
			holderLayout.setConstraints(dirTextPanel, constraints);			
			
			Dimension dimension = new Dimension(544, 256);
			setPreferredSize(dimension);
			setMinimumSize(dimension);		
			setBorder(BorderFactory.createEtchedBorder());
			setLayout(holderLayout);
			add(dirListPanel);
			add(dirTextPanel);
		}
		
		/**
		 * Method is defined by ListSelectionListener.
		 *
		 * @param lse Specifies list selection event.
		 */
		public void valueChanged(ListSelectionEvent lse) {
			// Intermediate events during a mouse drag are ignored; only the settled selection is
			// used.
			if (!lse.getValueIsAdjusting()) {
				int index = list.getSelectedIndex();
				if (index > -1) {
					String dir = installDir.getDir(index);
					dirText.setText(dir);
					installDir.setDir(dir);
					// Clearing lets the same row be clicked again, and the event this fires has
					// index -1, which the check above ignores.
					list.clearSelection();
				}
			}
		}	

		/**
		 * Method is defined by DocumentListener.
		 *
		 * @param e Specifies Document event.
		 */
		public void changedUpdate(DocumentEvent e) {
		}
		/**
		 * Method is defined by DocumentListener.
		 *
		 * @param e Specifies Document event.
		 */
		public void insertUpdate(DocumentEvent e) {
			//text changed
			installDir.setDir(dirText.getText());
		}
		/**
		 * Method is defined by DocumentListener.
		 *
		 * @param e Specifies Document event.
		 */
		public void removeUpdate(DocumentEvent e) {
			//text changed
			installDir.setDir(dirText.getText());
		}
		
		private DefaultListModel makeModel(InstallDir dirs) {
			DefaultListModel model = new DefaultListModel();
			for (int i = 0; i < dirs.size(); i++) {
				String score = dirs.getScore(i);
				// pad right-aligns scores of up to three digits: "5" gets two spaces and "50" gets
				// one, so a score of 80 shows as " 80 /path".
				model.addElement(pad(score)+score+" "+dirs.getDir(i));
			}
			return model;
		}
		private String pad(String score) {
			if (score.length() == 2) {
				return " ";
			}
			if (score.length() == 1) {
				return "  ";
			}
			return "";		
		}
		
		
		public void update(InstallDir dirs) {
			installDir = dirs;
			// setText fires document events, which write the text back into the new InstallDir's
			// dir.
			dirText.setText(installDir.getDir());
			DefaultListModel model = makeModel(dirs);
			list.setModel(model);
		}
		public InstallDir getInstallDir() {
			return installDir;
		}
	}//End InstallDirPanel
}//End InstallDirWindow
