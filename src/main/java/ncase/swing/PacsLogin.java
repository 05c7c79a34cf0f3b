/*
 * Builds a fixed-size login screen: a background icon, a title line that also reports errors, a
 * LoginPanel with account and password fields, and log-on and demo buttons. Enter or either button
 * reaches actionPerformed. It checks the input through an EmbeddedAuthoriser if one is set, or
 * else through the scheme named by Login.validator. On success it records the user in NCaseUI and
 * sends a "Login=id=password" command to the constructor's listener. Once an account is accepted
 * or set by setLogin, fixedAccount limits later attempts to that account and password.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import ncase.ftp.FTPClient;
import ncase.util.EmbeddedAuthoriser;
import ncase.util.Encoding;
import ncase.util.LocaleListener;
import ncase.util.NCaseUI;
import ncase.util.PAM;

/**
 * A login window
 */
public class PacsLogin extends JPanel
  implements ActionListener, LocaleListener, LoginWindow {

  /**
   * A panel to get the user account info.
   */
  private static class LoginPanel extends JComponent
    implements LocaleListener {

    /**
     * Public because the outer class reads and resets these fields directly in actionPerformed,
     * setLogin and resetLogin.
     */
    public JPasswordField pw;

    public JTextField account;

    public JLabel alabel;

    public JLabel plabel;

    private final PacsLogin owner;

    public LoginPanel(PacsLogin owner, ActionListener el) {
      this.owner = owner;

      GridBagLayout vl = new GridBagLayout();
      setLayout(vl);
      GridBagConstraints c = new GridBagConstraints();
      // Labels sit right-aligned in column 0 with no horizontal weight; the fields added below
      // move to column 1 and take all the extra width.
      c.fill = GridBagConstraints.VERTICAL;
      c.weightx = 0;
      c.weighty = 0.5;
      c.anchor = GridBagConstraints.EAST;

      alabel = new JLabel(NCaseUI.getTranslation("Account name") + ": ", JLabel.RIGHT);
      vl.setConstraints(alabel, c);
      add(alabel);

      c.gridy = 1;
      plabel = new JLabel(NCaseUI.getTranslation("Password") + ": ", JLabel.RIGHT);
      vl.setConstraints(plabel, c);
      add(plabel);

      c.gridx = 1;
      c.gridy = 0;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      c.anchor = GridBagConstraints.WEST;
      account = new JTextField(48);
      String defaultID = NCaseUI.getString("Login.defaultUser");
      if (defaultID!=null) 
        account.setText(defaultID);
      vl.setConstraints(account, c);
      add(account);

      c.gridy = 1;
      pw = new JPasswordField(48);
      vl.setConstraints(pw, c);
      // Pressing Enter here fires the same "login" command as the log-on button, sent to the
      // listener passed in, which is the outer PacsLogin.
      pw.setActionCommand("login");
      pw.addActionListener(el);
      add(pw);

      this.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

      // With the cdpw validator the account is locked to "cduser", the same id that
      // actionPerformed substitutes after a cdpw check.
      if ("cdpw".equals(NCaseUI.getString("Login.validator"))) {
        account.setText("cduser");
        account.setEditable(false);
      }
    }

    public Insets getInsets() {
      return new Insets(4, 4, 4, 4);
    }

    /**
     * Paints its own light-blue fill and border, then the children, in place of the default
     * component painting.
     */
    public void paint(Graphics g) {
      Dimension d = getSize();
      g.setColor(new Color(0xCCCCFF));
      g.fillRect(0, 0, d.width, d.height);
      Border b = getBorder();
      b.paintBorder(this, g, 0, 0, d.width, d.height);
      paintChildren(g);
    }

    /**
     * Relabels both fields from the current translations when the locale changes.
     */
    public void updateUILocale() {
      plabel.setText(NCaseUI.getTranslation("Password") + ": ");
      alabel.setText(NCaseUI.getTranslation("Account name") + ": ");
    }
  }
          
  //-------------------------------------------------------------------

  private String title;

  private Icon bg;

  private ActionListener ears;

  private Font titleFont;

  private JButton loginb, demob;

  private boolean fixedAccount;

  /**
   * Remembered once fixedAccount is set; later attempts must match both values.
   */
  private String account, pw;

  private PAM pam;

  // An external test/authorisation to use instead of ncase.util.PAM
  private EmbeddedAuthoriser authorizer;

  /**
   * A constructor 
   */
  public PacsLogin(PAM pam, ActionListener el, boolean demo) {
    ears = el;
    this.pam = pam;

    titleFont = NCaseUI.getFont("Login.titleFont",Font.decode("ariel-bold-14"));
    String pamUrl = NCaseUI.getString("Login.validator");        
    if ("cdpw".equals(pamUrl)) 
      title = "Media Access";
    else 
      title = "Login to your account";
    bg = NCaseUI.getIcon(NCaseUI.getRoot()+"/boot.gif"); 
    // Passing this as the listener routes Enter in the password field to actionPerformed.
    add(new LoginPanel(this, this));

    loginb = new JButton(NCaseUI.getTranslation("Log on")+"...");
    loginb.setActionCommand("login");
    loginb.addActionListener(this);
    loginb.setBackground(new Color(0xCCCCFF));
    add(loginb);

    demob = new JButton(NCaseUI.getTranslation("Demo")+"...");
    demob.setActionCommand("demo");
    demob.addActionListener(this);
    demob.setBackground(new Color(0xCCCCFF));
    // When demo is false the button is still added, only disabled, so doLayout still gives it its
    // slot.
    if (!demo) 
      demob.setEnabled(false);
    add(demob);

    setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
  }

  public void updateUILocale() {
    loginb.setText(NCaseUI.getTranslation("Log on")+"...");
    demob.setText(NCaseUI.getTranslation("Demo")+"...");
    LoginPanel lp = getLoginPanel();
    if (lp != null)
      lp.updateUILocale();
  }

  /**
   * Walks the children by index until one is a LoginPanel. getComponent throws once the index
   * passes the last child, which ends the loop and gives null.
   */
  private LoginPanel getLoginPanel() {
    int i = 0;
    try{
      while (true) {
        Component p = getComponent(i++);
        if (p instanceof LoginPanel)
          return (LoginPanel)p;
      } 
    }catch(Exception e){}
    return null;
  }
          
  public void doLayout() {
    int x = 0;
    try{
      // Uses the same index walk, stopped by getComponent's exception. The login panel gets fixed
      // bounds, and each other child goes left to right at x 100, 220, 340 on row 264 at its
      // preferred size.
      for (int i=0; true; i++) {
        JComponent c = (JComponent)getComponent(i);
        if (c instanceof LoginPanel) c.setBounds(20, 180, 360, 64);
        else{
          Dimension d = c.getPreferredSize();
          c.setBounds(100+120*x++, 264, d.width, d.height);
        }
      }
    }catch(Exception e){}
  }
          

  public void paint(Graphics g) {
    Dimension d = getSize();

    //clear the window
    g.setColor(getBackground());
    g.fillRect(0, 0, d.width, d.height);

    //draw the background
    bg.paintIcon(this, g, 0, 0);

    //draw the border
    Border b = getBorder();
    b.paintBorder(this, g, 0, 0, d.width, d.height);

    //paint the title string
    g.setColor(Color.black);
    Font font = titleFont;
    // The translated title is right-aligned to end at x 385 on baseline 48; for example, a string
    // 200 pixels wide starts at x 185.
    String ts = NCaseUI.getTranslation(title)+"..";
    // canDisplayUpTo returns -1 only when every character can be drawn; otherwise a font able to
    // show the text is looked up.
    if (font.canDisplayUpTo(title)>=0) {
      font = NCaseUI.getCapableFont("login.font", ts, font);
    }
    g.setFont(font);
    FontMetrics fm = g.getFontMetrics(font);
    int tw = fm.stringWidth(ts);
    g.drawString(ts, 385 - tw, 48);
            
    //paint the rest of the window elements
    paintChildren(g);
  }

  public void actionPerformed(ActionEvent e) {
    String action = e.getActionCommand();
    LoginPanel p = getLoginPanel();
    String id;
    // The demo button fills in the account and supplies a fixed password. The demo id later skips
    // every validator check.
    if (action.equals("demo")) {
      p.account.setText("demo");
      id = "demo";
    }
    else
      id = p.account.getText().trim();
    // Each rejection puts its message in title and repaints, so the error shows in the title line.
    // Ids shorter than two characters stop here.
    if (id==null || id.length() < 2) {
      title = "Invalid account name";
      repaint(); 
      return;
    }

    if (fixedAccount && !id.equals(account)) {
      title = "Press page Refresh for a new account";
      p.account.setText(account);
      p.pw.setText(null);
      repaint();
      return;
    }
    String password;
    if (action.equals("demo"))
      password = "DEMO_PASSWORD";
    else
      password = new String(p.pw.getPassword());
    // The field is cleared as soon as it is read, so every attempt, failed or not, leaves it
    // empty.
    p.pw.setText(null);
    if (password==null || password.length() < 5) {
      title = "Invalid password";
      repaint(); 
      return;
    }
    if (fixedAccount && !password.equals(pw)) {
      title = "Password incorrect";
      repaint();
      return;
    }
    // An authorizer, when set, replaces the validator setting. With no authorizer and no
    // Login.validator value, the pair goes unchecked to the e-mail rule below.
    if (!"demo".equals(id)) {
      String pamUrl = NCaseUI.getString("Login.validator");
      if (authorizer != null) {
        if (!authorizer.checkUser(id, password)) {
          title = "Bad Login";
          repaint();
          return;
        }
      } else if (pamUrl!=null) {
        if ("ftp".equalsIgnoreCase(pamUrl)) {
          FTPClient ftpc = null;
          String servername = NCaseUI.getServer();
          int i;
          servername
            =(i=servername.indexOf("://"))<0 ? servername : servername.substring(i+3);
          servername = (i=servername.indexOf(":"))<0 ? servername : servername.substring(0, i);
          try {
            ftpc = new FTPClient(servername);
            // Success means the server accepted the login. Any exception while connecting, logging
            // in or quitting counts as a rejected account.
            ftpc.login(id, password);
            ftpc.quit();
          }catch(Exception ex) {
            title = "Account not Validated";
            System.out.println("Validator["+servername+"]>>"+ex);
            repaint();
            return;
          }
        } else if (pamUrl.startsWith("dicom") || pamUrl.startsWith("sdicom")){
          if (!pam.isValidDicomUser(pamUrl, id, password)) {
            title = "Account invalid";
            repaint();
            return;
          }
        } else if (pamUrl.startsWith("ntauth")) {
          if (!pam.isValidNTUser(pamUrl, id, password)) {
            title = "NT Account/Domain invalid";
            repaint();
            return;
          }
        } else if (pamUrl.startsWith("ldap")) {
          if (!pam.isValidLDAPUser(pamUrl, id, password)) {
            title = "LDAP Account not valid";
            repaint();
            return;
          }
        } else if (pamUrl.startsWith("cdpw")) {
          String p1 = "CD_PASSWORD";
          // The expected password comes from decoding Login.pw when it is present. On a match the
          // id becomes "cduser", whatever was typed.
          String lp = NCaseUI.getString("Login.pw");
          if (lp!=null) 
            p1 = new String(Encoding.decode(lp.getBytes()));
          if (!password.equals(p1)) {
            title = "CD Access denied";
            repaint(); 
            return;
          }
          id = "cduser";     
        } else {
          // An unrecognised scheme only traces and returns, leaving the title unchanged and
          // sending no login.
          NCaseUI.trace("PacsLogin", "unsupported validation url:"+pamUrl, 2);
          return; 
        }
      }
    }

    //Accounts given as e-mail addresses may only log in as guest
    int i = id.indexOf("@");
    if (id.indexOf("@")==0 ||
        (i>0 && (id.indexOf("@",i+1)>i
         || id.indexOf(".",i+1)<i
         || id.lastIndexOf(".")>=id.length()-2
         || !password.equals("guest"))) ) {
      title = "Invalid guest login";
      repaint();
    } else {
      // Only the first successful login fixes the account; later ones have already had to match it
      // in the checks above.
      if (!fixedAccount) {
        account = id;
        pw = password;
        fixedAccount = true;
      }
      NCaseUI.setUser(id, password);
      try{
        // A failure to read local properties is ignored, so it cannot block a validated login.
        NCaseUI.readLocalProps();
      }catch(Exception ex){}
      try {
        // The listener's exceptions are traced rather than passed on, so a failing listener does
        // not undo the recorded login.
        ActionEvent evt = new ActionEvent(this, e.getID(), "Login="+id+"="+password);
        ears.actionPerformed(evt);
      } catch (Exception ex) {
        NCaseUI.trace("RootWindow","login (validated) listener crashed:"+ex, 2);
      }
    }
    return;
  }

  /**
   * Preloads and locks the credentials, so later attempts must use exactly this id and password;
   * the password field is emptied.
   */
  public void setLogin(String id, String pw) {
    account = id;
    this.pw = pw;
    fixedAccount = true;
    LoginPanel p = getLoginPanel();
    p.account.setText(id);
    p.pw.setText(null);
  }

  public void setFixedAccount() {
    fixedAccount = true;
  }

  /**
   * Prepares another attempt. It clears the password, shows the fixed account read-only when there
   * is one, and restores the default title.
   */
  public void resetLogin() {
    LoginPanel p = getLoginPanel();
    p.pw.setText(null);
    if (fixedAccount) {
      p.account.setText(account);
      p.account.setEditable(false);
    }
    String pamUrl = NCaseUI.getString("Login.validator");        
    if ("cdpw".equals(pamUrl)) 
      title = "Media Access";
    else 
      title = "Login to your account";
  }

  /**
   * Left empty, so focus requests on this panel itself have no effect.
   */
  public void requestFocus() {
  }
                    
  /**
   * 400 by 300 matches the fixed coordinates used by doLayout and paint.
   */
  public Dimension getPreferredSize() {
    return new Dimension(400, 300);
  }

  /**
   * Once set, non-demo logins are checked only by this authoriser and no longer by
   * Login.validator.
   */
  public void setAuthorizer(EmbeddedAuthoriser authorizer) {
    this.authorizer = authorizer;
  }

}
