/*
 * Builds a fixed-layout modal login dialog with a user name field, a password field, two hidden
 * fields for a host and a folder, and OK and Cancel buttons. Callers set the prompt texts and any
 * starting values, show the dialog, and read the results after it closes. Both buttons route
 * through actionPerformed. It records the button's command as the state, tells the one registered
 * listener, then hides and disposes the dialog. The user name and password getters return null
 * unless OK was pressed. The host and folder getters return their field text whatever the state.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

/**
 * PasswordDialogue
 *
 */
public class PasswordDialogue extends JDialog implements ActionListener{

	/**
	 * Holds the action command of the last button pressed. Closing the window with its close box
	 * never reaches actionPerformed, so the state stays "CANCEL" and the getters return null.
	 */
	private String state = "CANCEL";
	private JLabel title, resource;
	private JTextField server, folder, userName;
	private ActionListener ears;
	private Icon face;
	private JPasswordField passWord;
	/**
	 * Used only at construction, to centre the dialog over this frame.
	 */
	private Frame parentFrame;

	/**
	 * Constructor
	 */
	public PasswordDialogue(Frame parent, String title) {
		this(parent, title, true);
	}

	/**
	 * Constructor
	 */
	public PasswordDialogue(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		this.parentFrame = parent;
		initialize();
	}

	/**
	 * Initialises
	 */
	private void initialize() {
		// Every control is placed with absolute pixel bounds on a null-layout panel, so moving or
		// resizing one means editing its numbers by hand.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		face = NCaseUI.getIcon("blueface.gif");
		JLabel label;
		JPanel panel = new JPanel();
		panel.setLayout(null);
		
		Font font = new Font("dialog.bold", Font.BOLD, 14);

		title = new JLabel(NCaseUI.getTranslation("Site Authentication"));
		title.setFont(font);
		title.setBounds(22, 4, 320, 17);
		title.setForeground(Color.black);
		panel.add(title);
		
		resource = new JLabel(NCaseUI.getTranslation("Password for data access"));
		resource.setFont(font);
		resource.setBounds(22, 46, 272, 17);
		resource.setForeground(Color.black);
		panel.add(resource);
		
		label = new JLabel(NCaseUI.getTranslation("User Name"));
		label.setBounds(22, 97, 90, 17);
		label.setForeground(Color.black);
		panel.add(label);

		label = new JLabel(NCaseUI.getTranslation("Password"));
		label.setBounds(22, 120, 90, 17);
		label.setForeground(Color.black);
		panel.add(label);
		
		// The server and folder fields start hidden and are shown only through requiresHost and
		// requiresDir. Their positions sit in the gaps beside the title and the prompt.
		server = new JTextField();
		server.setToolTipText(NCaseUI.getTranslation("Hostname or IP Address"));
		server.setBounds(22, 24, 100, 21);
		server.setVisible(false);
		panel.add(server);
		
		folder = new JTextField();
		folder.setToolTipText(NCaseUI.getTranslation("Folder for files"));
		folder.setBounds(22, 66, 180, 21);
		folder.setVisible(false);
		panel.add(folder);
		
		userName =  new JTextField();
		userName.setToolTipText(NCaseUI.getTranslation("Enter User Name or User ID"));
		userName.setBounds(116, 93, 156, 21);
		panel.add(userName);
		
		passWord = new JPasswordField();
		passWord.setToolTipText(NCaseUI.getTranslation("Enter Password"));
		passWord.setBounds(116, 120, 156, 21);
		panel.add(passWord);

		JButton button = new JButton("OK");
		button.setBounds(46, 171, 85, 27);
		// Both buttons share this dialog as their listener, and their action commands become the
		// state string that the getters test.
		button.addActionListener(this);
		button.setActionCommand("OK");		
		panel.add(button);

		button = new JButton(NCaseUI.getTranslation("Cancel"));
		button.setBounds(177, 171, 85, 27);
		button.addActionListener(this);
		button.setActionCommand("CANCEL");		
		panel.add(button);

		setContentPane(panel);
		
		// Centres the 330x240 dialog on the parent. For example, a parent at (0,0) sized 1024x768
		// gives x = (1024-330)/2 = 347 and y = (768-240)/2 = 264. With no parent, a fixed screen
		// position is used.
		if (parentFrame != null) {
			Rectangle bounds = parentFrame.getBounds();
			
			setBounds(bounds.x + ((bounds.width - 330) / 2),
				  bounds.y + ((bounds.height - 240) / 2), 330, 240);
		}
		else {
			setBounds(180, 250, 330, 240);
		}
	}

	/**
	 * Add an ActionListener
	 */
	public void addActionListener(ActionListener listener) {
		// Only one listener is kept, so a second call replaces the first rather than adding to it.
		ears = listener;
	}
		
	/**
	 * Paint the dialog
	 */
	public void paint(Graphics g) {
		// The icon is drawn after the children, so it sits on top of them, 128 pixels in from the
		// right edge and 8 pixels above the top.
		super.paint(g);
		if (face != null) {
			Dimension size = getSize();
			face.paintIcon(this, g, size.width - 128, -8);			
		}
	}	

	/**
	 * Handle Buttons
	 */
	public void actionPerformed(ActionEvent evt) {
		// The state must be stored before the listener runs, so that a listener calling
		// getUserName or getPassword already sees the OK or CANCEL result.
		state = evt.getActionCommand();
		if (ears != null) {
			try {
				// Re-fires the event with this dialog as source and id 1001, the value of
				// ActionEvent.ACTION_PERFORMED. Exceptions from the listener are caught so that
				// the dialog still hides and disposes.
				ears.actionPerformed(new ActionEvent(this, 1001, state));
			}
			catch (Exception e) {
			}
		}
		setVisible(false);
		dispose();
	}

	/**
	 * Get the user name entered in the dialog
	 */
	public String getUserName() {
		if (state.equals("CANCEL"))
			return null;
		
		return userName.getText();
	}

	/**
	 * Set the user name in the dialog
	 */	
	public void setUserName(String name) {
		userName.setText(name);
	}
	
	/**
	 * Get the user password entered in the dialog
	 */
	public char[] getPassword() {
		if (state.equals("CANCEL"))
			return null;
			
		return passWord.getPassword();
	}

	/**
	 * Set the password in the dialog
	 */
	public void setPassword(String password) {
		passWord.setText(password);
	}

	/**
	 * Set the prompt used for the data
	 */
	public void setPrompt(String prompt) {
		resource.setText(prompt);
	}

	/**
	 * Set the title
	 */
	public void setHeader(String title) {
		this.title.setText(title);
	}

	/**
	 * Enable the data directory field
	 */		
	public void requiresDir(boolean enable, String dir) {
		folder.setVisible(enable);
		// Hiding the field keeps its current text. A null dir leaves the text as it was.
		if (enable && dir != null)
			folder.setText(dir);
	}

	/**
	 * Get the text entered in the directory field of the dialog
	 */
	public String getDir() {
		return folder.getText();
	}

	/**
	 * Enable the hostname field
	 */
	public void requiresHost(boolean enable, String host) {
		server.setVisible(enable);
		if (enable && host != null)
			server.setText(host);
	}

	/**
	 * Get the text entered in the host field of the dialog
	 */
	public String getHost() {
		return server.getText();
	}
}
