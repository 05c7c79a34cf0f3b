/*
 * A modal dialog that tries an SSL handshake with a host and port on a background thread, and
 * shows the server's certificate chain if the handshake fails. On an SSLException it fetches the
 * chain from SSLSocketMaker and puts each certificate's text into the panel, which enables Accept.
 * Accept stores every certificate through SSLSocketMaker and sets a flag the caller reads with
 * getSavedCert after the dialog closes, while Refuse only hides the dialog.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ncase.net.SSLSocketMaker;
import ncase.util.NCaseUI;

public class AddCertDialog extends JDialog 
    implements Runnable, java.awt.event.ActionListener
{
  private String host;
  private int port;
  
  /**
   * Set only after saveChain returns normally, so it stays false on Refuse, on a failed save, or
   * when the window is closed.
   */
  private boolean savedCert = false;
  
  public AddCertDialog(Frame owner, String title, String host, int port)
  {
    super(owner,title,true);
    this.host = host;
    this.port = port;
    
    setContentPane(new AddCertPanel(this,this));
    pack();
    // The thread starts only after setContentPane, because installCert reaches the panel by
    // casting getContentPane.
    new Thread(this).start();
  }
  
  public void dispose()
  {
    super.dispose();
  }
  
  public void actionPerformed(java.awt.event.ActionEvent evt)
  {
    String command = evt.getActionCommand();
    // Any other command, in practice the Accept button's "accept", takes the save branch.
    if ("refuse".equals(command))
    {
      this.setVisible(false);
    }
    else
    {
      try
      {
        ((AddCertPanel)getContentPane()).saveChain();
        savedCert = true;
        this.setVisible(false);
      }
      catch (Exception ex)
      {
        // The flag stays false and the dialog stays open, so the user can still refuse.
        System.out.println("AddCertDialog: save failed:"+ex);
      }
    }
  }
  
  public boolean getSavedCert()
  {
    return savedCert;
  }
  
  public void run()
  {
    try
    {
      installCert();
    }
    catch (Exception ex)
    {
      System.out.println("AddCertDialog: install failed:"+ex);
    }
  }
  
  private void installCert() throws Exception
  {
    SSLSocket socket = SSLSocketMaker.createSocket(host,port);
    try
    {
      // If the handshake succeeds, no chain is shown and Accept stays disabled.
      socket.startHandshake();
      socket.close();
    }
    catch (SSLException ex)
    {
      // The chain is looked up under a "host:port" key, for example "server:443".
      X509Certificate [] chain = SSLSocketMaker.getChain(host+':'+port);
      if (chain != null && chain.length >= 1)
      {
        ((AddCertPanel)getContentPane()).setChain(chain);
      }
      else
        System.out.println("AddCertDialog: No certificates");
    }
  }
  
  private static class AddCertPanel extends JPanel
  {
    private JScrollPane scrollText;
    private JTextArea certText;
    private X509Certificate [] chain;
    
    private JButton accept, refuse;
    
    private final AddCertDialog dialog;
    
    public AddCertPanel(AddCertDialog dialog, ActionListener aL)
    {
      this.dialog = dialog;
      setBackground(Color.white);
      
      setLayout(null);
      
      certText = new JTextArea();
      scrollText = new JScrollPane(certText);
      add(scrollText);
      
      accept = new JButton(NCaseUI.getTranslation("Accept"));
      accept.setActionCommand("accept");
      accept.addActionListener(aL);
      accept.setEnabled(false);
      add(accept);
      
      refuse = new JButton(NCaseUI.getTranslation("Refuse"));
      refuse.setActionCommand("refuse");
      refuse.addActionListener(aL);
      add(refuse);
    }
    
    public Dimension getPreferredSize()
    {
      return new Dimension(350,200);
    }
    
    public void doLayout()
    {
      Dimension size = getSize();
      // At the preferred 350x200 size the text area is 334x136 at (8,32).
      scrollText.setBounds(8,32,size.width-16,size.height-64);
      
      Dimension pref = accept.getPreferredSize();
      // Accept sits 8 px from the right edge, Refuse 8 px to its left, and both sit 4 px above the
      // bottom.
      int x = size.width-(pref.width+8); // right justified
      accept.setBounds(x,size.height-(pref.height+4),pref.width,pref.height);
      pref = refuse.getPreferredSize();
      x -= pref.width+8;
      refuse.setBounds(x,size.height-(pref.height+4),pref.width,pref.height);
    }
    
    
    public void setChain(X509Certificate [] chain)
    {
      this.chain = chain;
      try
      {
        MessageDigest sha = MessageDigest.getInstance("SHA1");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String str = "";
        for (int i=0; i<chain.length; i++)
        {
          X509Certificate cert = chain[i];
          // Certificates are numbered from 1, matching the suffix that saveChain uses.
          str += "Certificate "+(i+1)+"\n";
          str += cert.toString();
        }
        certText.setText(str);
        certText.setEditable(false);
        accept.setEnabled(true);
      }
      catch (Exception ex)
      {
        NCaseUI.trace("AddCertDialog","setChain failed:"+ex,2);
      }
    }
    
    public void saveChain() throws Exception
    {
      
      // This needs setChain to have run first, and Accept is enabled only at the end of setChain.
      for (int i=0; i<chain.length; i++)
      {
        X509Certificate cert = chain[i];
        // The name is host.port.index, so port 443 on host "server" stores its second certificate
        // as "server.443.2".
        SSLSocketMaker.addX509Certificate(dialog.host+"."+dialog.port+"."+(i+1),cert);
      }
    }
  }
}
