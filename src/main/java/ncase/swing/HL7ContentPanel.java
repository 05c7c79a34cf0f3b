package ncase.swing;

import com.hl7.util.HL7MsgViewer;
import com.hl7.util.HL7Viewer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Socket;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import ncase.hl7.Hl7Message;
import ncase.hl7.Hl7ServiceManager;
import ncase.net.SSLSocketMaker;
import ncase.query.DicomStudyRootList;
import ncase.query.QueryFactory;
import ncase.util.DicomURL;
import ncase.util.HL7Charsets;
import ncase.util.NCaseUI;

/** Content panel for HL7 messages and their replies.
    The panel consists of an HL7 message source pane at the top,
    and an HL7 message pane underneath, to view replies from the server.
*/
public class HL7ContentPanel extends JPanel implements ActionListener, Runnable {

  private HL7Viewer srcPane;
  private HL7MsgViewer replyPane;
  private JSplitPane jsp;
  private HL7Toolbar tools; // top buttons for opening messages, and sending them to a server
  private String message; // HL7 message
  private Thread sender; // thread so we don't block GUI
  private boolean doneBestSplit = false; // set once the divider has been placed

  /** Creates the HL7 Content panel: the top provides a text box for HL7 message, and the bottom provides a panel for HL7 replies. */
  public HL7ContentPanel() {
    // just doing a split pane with top HL7 text and bottom the replies
    setLayout(null);
    tools = new HL7Toolbar(this,this);
    add(tools);
    srcPane = new HL7Viewer();
    replyPane = new HL7MsgViewer();
    Dimension mindim = new Dimension(200,200);
    JComponent msgsrc = new LabelledComponent("Source",srcPane);
    msgsrc.setMinimumSize(mindim);
    JComponent msgreply = new LabelledComponent("Replies",replyPane);
    msgreply.setMinimumSize(mindim);
    jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT,msgsrc,msgreply);
    add(jsp);
  }

  /** Places the toolbar at the top and the split pane below it. */
  public void doLayout() {
    Dimension dim = getSize();
    Dimension toolsize = tools.getPreferredSize();
    tools.setBounds(0,0,dim.width,toolsize.height);
    jsp.setBounds(0,toolsize.height,dim.width,dim.height - toolsize.height);
    // place the divider once, giving the source pane most of the room
    if ((dim.height>0)&&(!doneBestSplit)) { jsp.setDividerLocation(0.666); doneBestSplit = true; }
  }

  /** Sets HL7 message in source pane to message, and passes the connection values on to the reply pane. */
  public boolean setMessage(String src,String xmlhost,String xmlport,String sslstring,String username,String password) {
	replyPane.setMessage(null,xmlhost,xmlport,sslstring,username,password);
	if (src==null) {
	  srcPane.setMessage(src);
	  return(false);
	}
	message = src.substring(0);
    if (!message.startsWith("\u000B")) { message = "\u000B"+message; } // should start with <VT>
    while (message.endsWith("\u000B")||message.endsWith("\r")) { // remove trailing <VT> and <CR>
		message = message.substring(0,message.length()-1);
	}
    if (!message.endsWith("\u001C")) { message = message + "\u001C"; } // should end with <FS>
    message = message + "\r"; // and end with <CR>

	// here is where we might reset where the "send" button goes
	DicomStudyRootList scp = QueryFactory.getPacsConnection();
	if ((scp!=null)&&(scp.getServiceOptionBoolean("hl7",false))) {
	  try {
		DicomURL where = new DicomURL(scp.getLastQuery());
		tools.setDestinations(new String[] { where.getServer() }, new String[] { ""+where.getPort() }, new boolean[] { where.isOverSSL() });
	  } catch (Exception e) { }
	}
	boolean ok = srcPane.setMessage(message);
	// now we might need to reset the charset
	if (ok) { tools.setCharset(HL7Charsets.describeCanonicalName(srcPane.getMessageCharset())); }
	return(ok);
  }

  /** Handle actions for top panel. */
  public void actionPerformed(ActionEvent ae) {
    String cmd = ae.getActionCommand();
    if ("sendmess".equals(cmd)) {
      if ((sender!=null)&&(sender.isAlive())) { return; } // already doing something
	  tools.enableSend(false);
      sender = new Thread(this);
      sender.start();
    } else if ("ssl".equals(cmd)) {
	  boolean isssl = tools.getButtonPressed("ssl");
	  tools.setButtonPressed("ssl",!isssl);
	} else if ("comboBoxChanged".equals(cmd)) {
	  srcPane.setCharset(HL7Charsets.getHL7Name(tools.getCharset()));
    }
  }

  /** Separate thread for sending HL7 messages. */
  public void run() {
	String msgs[] = srcPane.getMessages();
	if ((msgs==null)||(msgs.length<1)) {
	  tools.enableSend(true);
	  return;
	}
    String server = tools.getServer();
    int port = tools.getPort();
    boolean overssl = tools.isOverSSL();
	if ((server==null)||(port<=0)) {
	  tools.enableSend(true);
	  return;
	}
	try {
	  Socket s;
	  if (overssl) { s = SSLSocketMaker.createSocket(server,port); }
	  else { s = new Socket(server, port); }
	  Hl7ServiceManager sm = new Hl7ServiceManager(s);
	  String msgreply = "";
	  for (int i=0; i<msgs.length; i++) {
		String msg = msgs[i];
		if (!msg.startsWith("\u000B")) { msg = "\u000B"+msg; } // should start with <VT>
		if (!msg.endsWith("\u001c\r")) { msg = msg + "\u001c\r"; } // should end with <FS><CR>
		Hl7Message msgreceived = null;
		try {
		  msgreceived = sm.sendMessage(msg,tools.getCharset());
		} catch (Exception e) { // may be an untrusted certificate, where we close and retry
		  try {
			s.close();
		  } catch (Exception f) { }
		  if ((""+e).indexOf("SunCertPathBuilderException")<0) { throw e; }
		  // ask the user to accept the certificate, then reconnect
	      AddCertDialog acdlg = new AddCertDialog(NCaseUI.getParentFrame(this),NCaseUI.getTranslation("Untrusted Certificate"),server,port);
		  acdlg.show();
		  if (!acdlg.getSavedCert()) { throw e; }
		  s = SSLSocketMaker.createSocket(server,port);
		  sm = new Hl7ServiceManager(s);
		  msgreceived = sm.sendMessage(msg);
		}
		if (msgreceived!=null) {
		  msgreply = msgreply + (new String(msgreceived.serialize(true),msgreceived.getCharset()))+"\n";
		  replyPane.setMessage("\u000B"+Hl7Message.fixHL7Data(msgreply.getBytes(msgreceived.getCharset()))+"\u001C\r",null,null,null,null,null);
		}
	  }
	  sm.dispose();
	} catch (Exception we) {
	  we.printStackTrace();
	}
	tools.enableSend(true);
  }

  /** Inner class for the toolbar, which provides an "Open Message" button, a charset chooser, and a "send" button to send the entered message to a remote server. */
  private static class HL7Toolbar extends ButtonBar {
	private JComboBox hostsjcb;
	private JComboBox portsjcb;
	private ButtonBar.BarButton isSSL;
	private boolean hasDestinations;
	private JComboBox charsetChoices;
	private final HL7ContentPanel contentPanel;
	public HL7Toolbar(HL7ContentPanel hcp,ActionListener l) {
	  super(l);
	  contentPanel = hcp;
	  hasDestinations = false;
	  BarButton bb = new BarButton(this,"Open Message","file","openmess",l,false);
	  addButton(bb,"IO");
	  add(new JLabel(NCaseUI.getTranslation("Charset")+":"));
	  String choices[] = HL7Charsets.listUniqueCanonicalNames(); // shorter list of charsets than using the official list which has punctuation
	  charsetChoices = new JComboBox(choices);
	  charsetChoices.addActionListener(l);
	  add(charsetChoices);
	  bb = new BarButton(this,"Send To","forward","sendmess",l,false);
	  addButton(bb,"COMMS");
	  selectSmallButtons(true);
	}
	/** Sets the list of server names or IP addresses, and port numbers, and sets the HL7 over SSL button state. */
	public void setDestinations(String[] servernames,String[] portnames,boolean[] overssl) {
	  if (hasDestinations) { return; } // only added once
	  hasDestinations = true;
	  add(new JLabel("Server Name or IP:"));
	  hostsjcb = new JComboBox(servernames);
	  hostsjcb.setEditable(true);
	  add(hostsjcb);
	  add(new JLabel("Port:"));
	  portsjcb = new JComboBox(portnames);
	  portsjcb.setEditable(true);
	  add(portsjcb);
	  isSSL = new BarButton(this,"HL7 over SSL","locked","ssl",listener,true,"");
	  isSSL.setExclusive(true);
	  isSSL.setPressed(overssl[0]);
	  addButton(isSSL,"SSL");
	  setButtonEnabled("sendmess",true);
	}
	/** Sets the charset. Nothing happens if the charset is null. */
	public void setCharset(String cs) {
	  if (cs==null) { return; }
	  charsetChoices.setSelectedItem(cs);
	}
	/** Returns whether to send HL7 over SSL. */
	public boolean isOverSSL() {
	  return(getButtonPressed("ssl"));
	}
	/** Returns the server. */
	public String getServer() {
	  return((String)hostsjcb.getSelectedItem());
	}
	/** Returns the port, or -1 if error. */
	public int getPort() {
	  try {
		return(Integer.parseInt((String)portsjcb.getSelectedItem()));
	  } catch (Exception e) { }
	  return(-1);
	}
	/** Returns charset. */
    public String getCharset() { 
	  String ret = (String)charsetChoices.getSelectedItem();
	  int i = ret.indexOf(" ");
	  return(i<=0 ? ret : ret.substring(0,i));
    }
	/** Enables or disables the send button. */
	public void enableSend(boolean enable) {
	  setButtonEnabled("sendmess",enable);
	}
  }

}
