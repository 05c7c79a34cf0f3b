package ncase.query;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ncase.swing.PasswordDialogue;
import ncase.util.NCaseUI;

/** 
	Modal dialogue showing the progress of an ADAC native transfer.

	AdacTransferDialogue
	Contains a simple set of JPanel components - labels, text areas and buttons.
 */


public class AdacTransferDialogue extends JDialog implements ActionListener, Runnable {

	private Frame parentFrame;

	// possible return values: CANCEL or OK.
	private String state = "CANCEL";
	/**
	 * Stays true until the source login succeeds.
	 */
	private boolean loginFailed = true;

	private String srcIP;
	private String srcUserName;
	private String srcPW;
	private String[] srcFiles;

	private PasswordDialogue lp;

	// title, status text and buttons
	private JLabel title;
	private JTextArea status;
	private JScrollPane progress;
	private JButton cancel;
	private JButton ok;

	private boolean aborted = false;

	/**
	 * Constructs the dialogue with a parent Frame and starts the transfer.
	 */
	public AdacTransferDialogue (Frame parent, String ip, String name, String passwd, String[] fileList) {
		super (parent, "ADAC Native Transfer...", true);

		parentFrame = parent;
		srcIP = ip;
		srcUserName = name;
		srcPW = passwd;
		srcFiles = fileList;
		// Components must exist before the thread starts, because the transfer writes to the
		// status area and buttons.
		initialize();

		Thread dThread = new Thread (this);
		dThread.setName ("ADAC transfer daemon");
		// The transfer runs on its own thread while the modal dialogue blocks its caller.
		dThread.start ();
	}

	/**
	 * Basic initialization.
	 */
	private void initialize() {
		setDefaultCloseOperation (javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	JPanel contentPane = new JPanel ();
		contentPane.setLayout(null);
	Font lastFont = new Font ("dialog.bold", Font.BOLD, 14);

	title = new JLabel ("FTP...");
	title.setFont(lastFont);
	title.setBounds(8, 4, 200, 17);
	title.setForeground(Color.black);
	contentPane.add(title);

		status = new JTextArea ();
		status.setBackground (Color.white);
		progress = new JScrollPane (status);
		progress.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		progress.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		progress.setBounds (8, 25, 306, 140);
	contentPane.add (progress);

		ok = new JButton ("OK");
		ok.setBounds (46, 171, 85, 27);
		ok.addActionListener (this);
		ok.setActionCommand ("OK");
		ok.setEnabled (false);
		contentPane.add (ok);

	cancel = new JButton (NCaseUI.getTranslation ("Cancel"));
	cancel.setBounds(177, 171, 85, 27);
	cancel.addActionListener(this);
	cancel.setActionCommand ("CANCEL");
	contentPane.add(cancel);

		setContentPane (contentPane);
		if (parentFrame != null) {
			Rectangle parentBounds = parentFrame.getBounds();
			// Centred on the parent. A 1000x800 parent at 0,0 gives x=335, y=280.
			setBounds ((parentBounds.x + (parentBounds.width - 330)/2), (parentBounds.y + (parentBounds.height - 240)/2), 330, 240);
		}
		else
			setBounds(180, 250, 330, 240);
	}

	/**
	 * Dispatch event handler - handles button clicks.
	 */
	public void actionPerformed (ActionEvent event) {
		state = event.getActionCommand();

		if (event.getSource() instanceof PasswordDialogue)
			;	// empty test if necessary

		// test for cancel
		if (state.equals ("CANCEL")) {
			// Cancel does not close the dialogue. The transfer thread sees the flag at its next
			// check, and OK becomes the only way to close.
			aborted = true;
			ok.setEnabled (true);
			cancel.setEnabled (false);
			return;
		}
		// fall thru for OK - dispose and return
		setVisible (false);
		dispose ();
	}

	// method of JDialog
	public void dispose () {
		// A password dialogue still open for the destination is closed together with this one.
		if (lp != null) {
			lp.setVisible (false);
			lp.dispose ();
			lp = null;
		}
		super.dispose ();
	}
	/**
	 * Returns true if aborted or the state is CANCEL.
	 */
	public boolean getCancelled () {
		if (aborted || state.equals ("CANCEL"))
			return true;
		return false;
	}
	// may be checked to see if we have to try again
	public boolean srcLoginFailed () {
		return loginFailed;
	}

	// Runnable method.
	public void run () {
		doAdacNativeTransfer (srcIP, srcUserName, srcPW, srcFiles);
	}

	/**
	 * Does a native transfer of one or more files after first retrieving them.
	 * Asks for the destination once, after the first file was retrieved.
	 */
	private void doAdacNativeTransfer (String srcIP, String srcUserName, String srcPW, String[] srcFiles) {
		progress ("Transfer files from "+srcIP+"...");

		// logon to source, don't change the order of files
		ncase.ftp.FTPClient srcFTP = null;

		loginFailed = true;
		try {
			progress ("Login as "+srcUserName+" ...");
			srcFTP = new ncase.ftp.FTPClient (srcIP);
			srcFTP.setConnectMode (ncase.ftp.FTPConnectMode.ACTIVE);
			srcFTP.login (srcUserName, srcPW);
			srcFTP.setType (ncase.ftp.FTPTransferType.BINARY);
			loginFailed = false;
		}
		catch (Exception ex) {
			// srcFTP is null if the constructor threw, and the failed quit is ignored.
			try {srcFTP.quit ();}catch (Exception ee){;}
			progress ("Login Failed["+srcUserName+"]: "+ex);
			// enable OK button to let user handle problem
			ok.setText ("Try Again...");
			ok.setEnabled (true);
			return;
		}
		if (!aborted) 
			progress ("Login OK");

		// Defaults used only when no Adac.dest* property is stored.
		String destIP = "203.0.113.1";
		String destUserName = "pegasys";
		String destPW = "";
		String destDir = "/vol/rt11/raid_out";
		ncase.ftp.FTPClient dstFTP = null;

		for (int i=0; i<srcFiles.length && !aborted; i++) {
			String fileName = srcFiles[i];
			// this is a fully qualified PC file specification (c:\foo\bar\baz.img)
			if (fileName.indexOf (":\\") == 1)
				fileName = fileName.substring (2).replace ('\\', '/');

			// relative bits are optional
			String relativeDir = "";
			int lastSlash = fileName.lastIndexOf ("/");
			if (lastSlash >= 0) {
				relativeDir = fileName.substring (0, lastSlash);
				fileName = fileName.substring (lastSlash + 1);
			}
			// source location : system specific path to where copy is to originate
			String sourceAddr = relativeDir + "_archive/" + fileName;

			progress ("Checking files...");
			try {
				// dst login shall wait for first successful retrieval
				progress ("Get file "+sourceAddr);
				byte[] ab = srcFTP.get (sourceAddr);
				if (aborted)
					break;
				progress ("Retrieved file " + (i + 1) + "=" + fileName);

				// The destination is asked for once, after the first file was retrieved. The
				// prompt repeats after each failed login until it succeeds, the user cancels, or
				// the transfer is aborted.
				if (i == 0) {
					// 1st transfer logs into dest ... let retries until cancel
					for (boolean retryNetLogin=true; retryNetLogin && !aborted; ) {
						progress ("Get Destination...");
						lp = new PasswordDialogue (parentFrame, "Destination Pegasys", true);
						lp.setUserName (NCaseUI.getString ("Adac.destUser", destUserName));
						lp.setPassword (NCaseUI.getString ("Adac.destPW", destPW));
						lp.setHeader ("Hostname or IP Address");
						lp.setPrompt ("Destination Folder");
						lp.requiresHost (true, NCaseUI.getString ("Adac.destIP", destIP));
						lp.requiresDir (true, NCaseUI.getString ("Adac.destDir", destDir));
						lp.setBounds (getBounds());
						lp.requestFocus();
						lp.setVisible (true);

						// A null user name means the password dialogue was cancelled, and the
						// whole transfer dialogue closes.
						if (lp.getUserName() == null) {
							lp.dispose ();
							lp = null;

							setVisible (false);
							dispose ();
							return;
						}

						destIP = lp.getHost();
						destDir = lp.getDir ();
						// The trailing slash lets destAddr be built by plain concatenation.
						if (!destDir.endsWith ("/"))
							destDir += "/";

						try {
							dstFTP = new ncase.ftp.FTPClient (destIP);
							dstFTP.login (lp.getUserName(), new String (lp.getPassword()));
							dstFTP.setType (ncase.ftp.FTPTransferType.BINARY);
							retryNetLogin = false;
						}
						catch (Exception ex) {
							progress ("Destination Login Failed to "+destIP+" :"+ex);
							lp.dispose ();
							lp = null;
							continue;
						}
						progress ("Destination Login OK");
			
						// flush user and IP to properties
						NCaseUI.addProperty ("Adac.destUser", lp.getUserName());
						NCaseUI.addProperty ("Adac.destIP", destIP);
						NCaseUI.addProperty ("Adac.destDir", destDir);
						try {
							NCaseUI.saveLocalProps ();
						}
						catch (Exception e) {
							;
						}
			
						lp.dispose ();
						lp = null;
					}
				}

				if (aborted)
					break;

				String destAddr = destDir + fileName;
				progress ("Storing file..."+(i + 1)+" "+destAddr);
				try {
					dstFTP.put (ab, destAddr);
					progress (fileName + " Stored ok");
				}
				catch (Exception e) {
					// Rethrown so the outer catch reports source and destination and stops all
					// remaining files.
					throw new java.io.IOException ("AdacTransferDialogue: doAdacNativeTransfer put to "+
							destIP + " "+destAddr+ " Exception:"+e);
				}
			}
			catch (Exception ex) {
				progress ("\tGet "+sourceAddr+" from ip "+srcIP+" and send to "+destIP+
						" dir "+destDir+" Exception:"+ex);
				progress ("Transfer Stopped");
				break;
			}
		}

		// dstFTP is null if no destination login happened, and the failed quit is ignored.
		try {dstFTP.quit ();}catch (Exception ex){;}
		try {srcFTP.quit ();}catch (Exception ex){;}

		// OK now enabled for user to press to continue
		cancel.setEnabled (false);
		ok.setEnabled (true);
		if (!aborted)
			progress ("\nPress OK to Continue...");
		else
			progress ("\nTransfer Aborted - Press OK to quit");
	}


	/**
	 * Appends a line of text.
	 */
	private void progress (String m) {
		status.append (m+"\n");
	}
}
