/*
 * Collects an account name and password, checks them with one validator chosen by configuration,
 * and on success records the user and notifies a listener. The constructor builds a nested
 * LoginPanel with the two fields, an icon button and, when a demo passphrase is configured, a
 * clickable demo label. Enter in the password field, the button and the demo label all lead to
 * actionPerformed. After the first successful login the account is pinned, so later logins must
 * repeat the same account and password. setLogin and setFixedAccount can pin it in advance, and an
 * authoriser given to setAuthorizer takes precedence over the configured validator.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingConstants;

import ncase.ftp.FTPClient;
import ncase.tree.Thumbnail;
import ncase.util.EmbeddedAuthoriser;
import ncase.util.Encoding;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.PAM;

public class IISLogin extends JPanel implements ActionListener, LocaleListener, LoginWindow {

	/**
	 * Listener that receives the event built at the end of a validated login.
	 */
	private ActionListener ears;
	/**
	 * Once true, actionPerformed rejects any account or password that differs from account and pw.
	 */
	private boolean fixedAccount;
	private String account, pw;
	private JButton loginb;
	private DemoButton demoButton;
	private LoginPanel lp;
	private PAM pam;
	private EmbeddedAuthoriser externalAuthorizer;

	/**
	 * comp becomes the success listener. The demo label is added only when useDemoAccount is set
	 * and "iis.demo.pp" has at least five characters, the same minimum that actionPerformed
	 * applies to passwords.
	 */
	public IISLogin(PAM pam, ActionListener comp, boolean useDemoAccount) {
		ears = comp;
		this.pam = pam;
		setOpaque(false);
		lp = new LoginPanel(this, this);
		add(lp);
		Thumbnail h = new Thumbnail(NCaseUI.getIcon("forward.gif"));
		h.setPreferredSize(new Dimension(28, 28));
		loginb = new JButton(h);
		loginb.setBorderPainted(false);
		loginb.setFocusPainted(false);
		loginb.setContentAreaFilled(false);
		loginb.setOpaque(false);
		loginb.setActionCommand("login");
		loginb.addActionListener(this);
		add(loginb);
		if (useDemoAccount) {
			String pp = NCaseUI.getString("iis.demo.pp");
			if (pp != null && pp.length() >= 5) {
				demoButton = new DemoButton(this);
				demoButton.addActionListener(this);
				add(demoButton);
			} else {
				NCaseUI.trace("IISLogin", "Demo account disabled", 3);
			}
		}
		setBorder(null);
	}

	@Override
	// interface LocaleListener
	public void updateUILocale() {
		LoginPanel lp = getLoginPanel();
		if (lp != null) lp.updateUILocale();
	}

	/**
	 * Scans the children in order until one is a LoginPanel. Running past the last child makes
	 * getComponent throw, which is caught, so the result is null.
	 */
	private LoginPanel getLoginPanel() {
		try {
			int i = 0;
			Component comp;
			do {
				comp = getComponent(i++);
			} while (!(comp instanceof LoginPanel));
			return (LoginPanel) comp;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Centres the 64-pixel-high panel vertically: a height of 80 gives y = 8. The 30x30 button
	 * sits at the right edge, aligned with the panel's bottom at y = 8 + 64 - 30 = 42. The demo
	 * label sits 42 pixels from the right edge and 4 from the bottom.
	 */
	@Override
	public void doLayout() {
		Dimension ls = getSize();
		Dimension bs = new Dimension(30, 30);
		int by;
		lp.setBounds(4, by = (ls.height - 64) / 2, ls.width - (bs.width + 12), 64);
		loginb.setBounds(ls.width - (bs.width + 4), by + 64 - bs.height, bs.width, bs.height);
		if (demoButton != null) {
			Dimension db = demoButton.getPreferredSize();
			demoButton.setBounds(ls.width - (db.width + 42), ls.height - (db.height + 4), db.width, db.height);
		}
	}

	/**
	 * Empty on purpose, so LoginPanel decides where focus goes.
	 */
	public void requestFocus() {
	}

	/**
	 * "getdemoacc" only fills in the fields; every other command runs validation. Each failed
	 * check returns without a message to the user. The password field is cleared before the
	 * checks, so a rejected attempt still empties it.
	 */
	public void actionPerformed(ActionEvent e) {
		String acc, ps;
		String cmd = e.getActionCommand();
		LoginPanel lp = getLoginPanel();
		if ("getdemoacc".equals(cmd)) {
			String pp = NCaseUI.getString("iis.demo.pp");
			if (pp != null && pp.length() >= 5) {
				System.out.println("IISLogin wants a demo account...");
				lp.account.setText("demo");
				lp.pw.setText(pp);
			}
			return;
		}
		acc = lp.account.getText().trim();
		if (acc == null || acc.length() < 2) return;
		// When the account is pinned, a different name is replaced with the pinned one and the
		// password is cleared.
		if (fixedAccount && !acc.equals(account)) {
			lp.account.setText(account);
			lp.pw.setText(null);
			return;
		}
		ps = new String(lp.pw.getPassword());
		lp.pw.setText(null);
		if (ps == null || ps.length() < 5) return;
		if (fixedAccount && !ps.equals(pw)) return;
		// Only one check runs. With no external authoriser and no validator setting, no check runs
		// and the login goes straight on to the '@' rule.
		String vu = NCaseUI.getString("Login.validator");
		if (externalAuthorizer != null)
		{
			if (!externalAuthorizer.checkUser(acc, ps)) return;
		} else if (vu != null) if ("ftp".equalsIgnoreCase(vu)) {
			String host = null;
			host = NCaseUI.getServer();
			int i = host.indexOf("://");
			if (i >= 0) host = host.substring(i + 3);
			i = host.indexOf(":");
			if (i >= 0) host = host.substring(0, i);
			try {
				FTPClient ftp = new FTPClient(host);
				ftp.login(acc, ps);
				ftp.quit();
			} catch (Exception e1) {
				System.out.println("Validator[" + host + "]>>" + e1);
				return;
			}
		} else if (vu.startsWith("dicom") || vu.startsWith("sdicom")) {
			if (!pam.isValidDicomUser(vu, acc, ps)) {
				System.out.println("IISLogin: Invalid Account or pw:" + acc);
				return;
			}
		} else if (vu.startsWith("ntauth")) {
			if (!pam.isValidNTUser(vu, acc, ps)) return;
		} else if (vu.startsWith("ldap")) {
			if (!pam.isValidLDAPUser(vu, acc, ps)) return;
		} else if (vu.startsWith("cdpw")) {
			String pw = "<default-cd-password>";
			vu = NCaseUI.getString("Login.pw");
			if (vu != null) pw = new String(Encoding.decode(vu.getBytes()));
			if (!ps.equals(pw)) return;
			acc = "cduser";
		} else {
			NCaseUI.trace("IISLogin", "unsupported validation url:" + vu, 2);
			return;
		}
		// accounts containing '@' are only accepted as e-mail style guest logins
		int at = acc.indexOf("@");
		if (at == 0 || at > 0 && (acc.indexOf("@", at + 1) > at || acc.indexOf(".", at + 1) < at
				|| acc.lastIndexOf(".") >= acc.length() - 2 || !ps.equals("guest"))) return;
		// The first success pins the account and locks the field.
		if (!fixedAccount) {
			account = acc;
			pw = ps;
			fixedAccount = true;
			lp.account.setEditable(false);
		}
		NCaseUI.setUser(acc, ps);
		try {
			// A failure here is ignored so that the listener is still notified.
			NCaseUI.readLocalProps();
		} catch (Exception ex) {
		}
		try {
			// The command has the form "Login=acc=ps", for example "Login=bob=secret1". Exceptions
			// from the listener are traced and not passed on.
			ears.actionPerformed(new ActionEvent(this, e.getID(), "Login=" + acc + "=" + ps));
		} catch (Exception ex) {
			NCaseUI.trace("RootWindow", "login (validated) listener crashed:" + ex, 2);
		}
	}

	/**
	 * Pins the given credentials without validating them; the next password submitted must equal
	 * pw.
	 */
	public void setLogin(String acc, String pw) {
		this.account = acc;
		this.pw = pw;
		fixedAccount = true;
		LoginPanel lp = getLoginPanel();
		lp.account.setText(acc);
		lp.pw.setText(null);
	}

	public void setFixedAccount() {
		fixedAccount = true;
	}

	/**
	 * Clears the password and, when the account is pinned, restores and locks the account field.
	 */
	public void resetLogin() {
		LoginPanel lp = getLoginPanel();
		lp.pw.setText(null);
		if (fixedAccount) {
			lp.account.setText(account);
			lp.account.setEditable(false);
		}
	}

	/**
	 * Gives 400x80, or 400x104 when the demo label is present.
	 */
	public Dimension getPreferredSize() {
		Dimension dim = new Dimension(400, 80);
		if (demoButton != null) dim.height += 24;
		return dim;
	}

	public void setAuthorizer(EmbeddedAuthoriser e) {
		externalAuthorizer = e;
	}

	/**
	 * A two-row grid: right-aligned labels in column 0 with no horizontal weight, and fields in
	 * column 1 that take the extra width.
	 */
	static class LoginPanel extends JComponent implements LocaleListener, FocusListener {
		public JPasswordField pw;
		public JTextField account;
		public JLabel alabel, plabel;
		private Component lastFocusOwner;
		private final IISLogin outer;

		public LoginPanel(IISLogin login, ActionListener al) {
			this.outer = login;
			lastFocusOwner = null;
			GridBagLayout gridbag = new GridBagLayout();
			setLayout(gridbag);
			setOpaque(false);
			setFocusCycleRoot(true);
			// Because the cycle holds only the two fields, Tab and Shift-Tab both switch between
			// account and password.
			setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {

				public Component getComponentAfter(Container focusCycleRoot, Component aComp) {
					if (aComp == account) return pw;
					return account;
				}

				public Component getComponentBefore(Container focusCycleRoot, Component aComp) {
					if (aComp == account) return pw;
					return account;
				}
			});
			GridBagConstraints gridbagConstraints = new GridBagConstraints();
			gridbagConstraints.fill = GridBagConstraints.VERTICAL;
			gridbagConstraints.weightx = 0.;
			gridbagConstraints.weighty = 0.5f;
			gridbagConstraints.anchor = GridBagConstraints.EAST;
			Font af = NCaseUI.getFont("login.font", new Font("Arial", Font.BOLD, 16));
			Color ac = NCaseUI.getColor("login.color", new Color(0, 0x84, 0xd1));
			String label = NCaseUI.getTranslation("Account name") + ": ";
			alabel = new JLabel(label, SwingConstants.RIGHT);
			// canDisplayUpTo returns -1 when the whole label can be drawn. Any other index marks a
			// missing glyph, so a capable font is looked up, and that font is also used for the
			// password label.
			if (af.canDisplayUpTo(label) >= 0) af = NCaseUI.getCapableFont("login.font", label, af);
			alabel.setFont(af);
			alabel.setForeground(ac);
			gridbag.setConstraints(alabel, gridbagConstraints);
			add(alabel);
			gridbagConstraints.gridy = 1;
			label = NCaseUI.getTranslation("Password") + ": ";
			plabel = new JLabel(label, SwingConstants.RIGHT);
			if (af.canDisplayUpTo(label) >= 0) af = NCaseUI.getCapableFont("login.font", label, af);
			plabel.setFont(af);
			plabel.setForeground(ac);
			gridbag.setConstraints(plabel, gridbagConstraints);
			add(plabel);
			//Add text fields to get user input.
			gridbagConstraints.gridx = 1;
			gridbagConstraints.gridy = 0;
			gridbagConstraints.fill = GridBagConstraints.BOTH;
			gridbagConstraints.weightx = 1.0;
			gridbagConstraints.anchor = GridBagConstraints.WEST;
			account = new JTextField(48);
			String defaultUser = NCaseUI.getString("Login.defaultUser");
			if (defaultUser != null) account.setText(defaultUser);
			gridbag.setConstraints(account, gridbagConstraints);
			add(account);
			account.addFocusListener(this);
			gridbagConstraints.gridy = 1;
			pw = new JPasswordField(48);
			gridbag.setConstraints(pw, gridbagConstraints);
			pw.addActionListener(al);
			add(pw);
			pw.addFocusListener(this);
			// In "cdpw" mode the account is fixed to "cduser" and cannot be edited.
			if ("cdpw".equals(NCaseUI.getString("Login.validator"))) {
				account.setText("cduser");
				account.setEditable(false);
			}
		}

		public Insets getInsets() {
			return new Insets(4, 4, 4, 4);
		}

		/**
		 * Until either field has gained focus, every paint while the panel is showing asks focus
		 * for the account field.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			if (isShowing() && lastFocusOwner == null) account.requestFocus();
		}

		public void updateUILocale() {
			plabel.setText(NCaseUI.getTranslation("Password") + ": ");
			alabel.setText(NCaseUI.getTranslation("Account name") + ": ");
		}

		/**
		 * Reclaims focus only on a permanent loss with no opposite component whose event text
		 * contains "GLOBAL", and only while visible. Focus goes back to the field that last held
		 * it.
		 */
		public void focusLost(FocusEvent fe) {
			if (fe.getOppositeComponent() != null) return;
			if (fe.isTemporary()) return;
			String cn = fe.toString();
			if (cn.indexOf("GLOBAL") < 0) return;
			if (!isVisible()) return;
			if (lastFocusOwner != null) lastFocusOwner.requestFocus();
			else account.requestFocus();
		}

		public void focusGained(FocusEvent fe) {
			Object src = fe.getSource();
			// Remembers which field held focus so that focusLost can restore it.
			if (src == account || src == pw) lastFocusOwner = (Component) src;
		}
	}

	/**
	 * A label used as a link: a press, not a full click, fires "getdemoacc", and hovering turns it
	 * blue.
	 */
	private static class DemoButton extends JLabel implements MouseListener {

		private ActionListener ears;
		private final IISLogin outer;

		public DemoButton(IISLogin oi) {
			super(NCaseUI.getTranslation("Request Demo Login") + "...");
			outer = oi;
			addMouseListener(this);
		}

		/**
		 * Holds a single listener, so a later call replaces the earlier one.
		 */
		public void addActionListener(ActionListener l) {
			ears = l;
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
			if (ears == null) return;
			ears.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "getdemoacc"));
		}

		public void mouseEntered(MouseEvent e) {
			setForeground(Color.blue);
			repaint();
		}

		public void mouseExited(MouseEvent e) {
			setForeground(Color.black);
			repaint();
		}
	}
}
