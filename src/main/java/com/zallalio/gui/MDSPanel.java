/*
 * Builds the Swing client that logs into a message server and then shows an exporter or an
 * importer console, kept in step with server callbacks. MDSPanel creates a login box, a title bar,
 * both consoles and a hidden mail dialog, all placed by absolute coordinates with no layout
 * manager. serverConnected picks which console to show by message type. Server events arrive as
 * strings split on '#', '@', '|' and '=' and are written straight into the nested panels' private
 * fields and list models. Edited settings go back as '#'-joined KEY=value lists with message 026,
 * and mail settings go back with 042. doLayout passes each resize to every panel's setPanelSize,
 * which recomputes its children's bounds from the new size.
 */
package com.zallalio.gui;

import com.zallalio.msg.MessageClient;
import com.zallalio.msg.MsgClientListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Acts as the listener for both the mail panel and the message client, so every server event and
 * the mail dialog's submit arrive at this one object. It then writes into the nested panels it
 * built in setupPanel, reaching their private members directly because they are nested classes of
 * this type.
 */
public class MDSPanel extends JPanel implements MailListener, MsgClientListener{

	private static final long serialVersionUID = 20080402111202L;
	
	/**
	 * Current outer size. initialPanel sets it to 1024x768, and doLayout later replaces it with
	 * getSize() after raising the width to at least 850. Every child size is derived from it.
	 */
	private Dimension dimension = null;
	/**
	 * Stays null until a connect returns a client, and is set back to null on logout or
	 * disconnect. The senders of 026, 041 and 042 read it without a null check, so they need a
	 * live connection when they run.
	 */
	private MessageClient messageClient = null;
	private LoginPanel loginPanel = null;
	private TitlePanel titlePanel = null;
	private RecorderPanel recorderPanel = null;
	private ReaderPanel readerPanel = null;
	/**
	 * One warning window, created in initialPanel and reused by reload and downloadServerInfo for
	 * every alert they raise.
	 */
	private WarningWindow ww = null;
	private MailPanel mailPanel = null;
	/**
	 * Wraps mailPanel. It is created hidden, shown by either console's Setup Mailer button, and
	 * hidden again by postMail once the settings are sent.
	 */
	private JDialog mailDialog = null;
	
	/**
	 * The order matters: initialPanel fixes dimension and the warning window before setupPanel
	 * sizes every child from that dimension.
	 */
	public MDSPanel(){
		initialPanel();
		setupPanel();
	}

	/**
	 * Standalone entry point. pack() sizes the frame from the 1024x768 preferred size set in
	 * initialPanel, and EXIT_ON_CLOSE ends the JVM when the window closes.
	 */
	public static void main(String[] args){
		javax.swing.JFrame frame = new javax.swing.JFrame("MDS");
		frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(new MDSPanel());
		frame.pack();
		frame.setVisible(true);
	}

	private void initialPanel() {
		try{
			// If the system look and feel can't be loaded, the exception is swallowed and Swing
			// keeps its default look and feel, so startup carries on either way.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
		}
		catch(Exception e){};
		// The same size is set as current, preferred, minimum and maximum, so pack() and any
		// parent see a fixed 1024x768 panel until doLayout resizes the children.
		dimension = new Dimension(1024,768);
		setSize(dimension);
		setPreferredSize(dimension);
		setMaximumSize(dimension);
		setMinimumSize(dimension);
		setBackground(Color.LIGHT_GRAY);
		// With no layout manager, every child is placed by explicit setLocation and setSize calls.
		// The overridden doLayout below is where those bounds follow a resize.
		setLayout(null);
		ww = new WarningWindow();
		
	}	
	
	
	private void setupPanel(){
		// The login box is half the panel in both directions, 512x384 at the starting size.
		// LoginPanel centres itself horizontally from that width.
		loginPanel = new LoginPanel(this,new Dimension(dimension.width/2,dimension.height/2));
		// Index 0 puts the login box at the front of the Z order. While it slides down from above,
		// it is painted over the title bar it overlaps.
		add(loginPanel,0);
		titlePanel = new TitlePanel(this,new Dimension(dimension.width,50));
		add(titlePanel,1);	
		// Both consoles fill the area under the 50 px title bar, 1024x718 here, at the same
		// position. They start hidden, and serverConnected reveals one of them by type.
		recorderPanel = new RecorderPanel(this,new Dimension(dimension.width,dimension.height-50));
		recorderPanel.setVisible(false);
		add(recorderPanel,2);
		readerPanel = new ReaderPanel(this,new Dimension(dimension.width, dimension.height-50));
		readerPanel.setVisible(false);
		add(readerPanel,3);
		mailPanel = new MailPanel();
		// Registering this object means the dialog's submit comes back to postMail, which forwards
		// the values to the server.
		mailPanel.addMailListener(this);
		mailDialog = new JDialog();
		mailDialog.setTitle("Auto-Mail Settings");
		mailDialog.getContentPane().add(mailPanel);
		// pack() sizes the dialog to mailPanel's preferred size, and setResizable(false) keeps it
		// at that size.
		mailDialog.pack();
		mailDialog.setResizable(false);
		mailDialog.setVisible(false);
	}
	
	/**
	 * LoginPanel calls this after every action, including each timer tick of its slide, so the
	 * strip the box has just moved out of is repainted.
	 */
	private void refresh(){
		repaint();
	}
	
	/**
	 * getInstance is handed this object as the listener, so every server callback below arrives
	 * here. LoginPanel checks the field afterwards, and a null client is its only sign that the
	 * connect failed.
	 */
	private void connectMsgServer(String host,int port){
		messageClient = MessageClient.getInstance(host, port, this);
	}
	
	/**
	 * Each line is "KEY=value". The line is split at the first '=' only, so a value that itself
	 * contains '=' is kept whole. A line without '=' makes temp[1] throw ArrayIndexOutOfBoundsException.
	 * Unknown keys are skipped.
	 */
	private void processRCServerInfo(String[] lines){
		String[] temp = null;
		for(int i=0;i<lines.length;i++){
			temp = lines[i].split("=", 2);
			// MODE "0" selects the study-per-media radio button and any other value the
			// patient-per-media one. The pair shares a ButtonGroup, so selecting one deselects the
			// other.
			if(temp[0].equals("MODE")){
				recorderPanel.scanMode.setText("Data Scan Mode: "+temp[1]);
				recorderPanel.setStuM.setSelected(temp[1].equals("0")?true:false);
				recorderPanel.setPatM.setSelected(temp[1].equals("0")?false:true);
			}else if(temp[0].equals("DIR_PJHM")){
				recorderPanel.scanPJHmeLabel.setText("Pukka-J Home: "+temp[1]);
				recorderPanel.setPJHomeField.setText(temp[1]);
			}else if(temp[0].equals("DS_QUERY")){
				recorderPanel.scanPJDcmLabel.setText("Pukka-J Dicom: "+temp[1]);
				recorderPanel.setPJDicomField.setText(temp[1]);
			}else if(temp[0].equals("RDB_STRI")){
				recorderPanel.scanPJRdbLabel.setText("Pukka-J RDBM: "+temp[1]);
				recorderPanel.setPJRDBMField.setText(temp[1]);
			}else if(temp[0].equals("DF_STUD")){
				recorderPanel.scanPJSrcLabel.setText("Pukka-J Source: "+temp[1]);
				recorderPanel.setPJSrcField.setText(temp[1]);	
			}else if(temp[0].equals("DS_NAME")){
				recorderPanel.scanDSName.setText("Data Source Name: "+temp[1]);
				recorderPanel.setDSNaField.setText(temp[1]);
			}else if(temp[0].equals("DS_TYPE")){
				recorderPanel.scanDSType.setText("Data Source Type: "+temp[1]);
				recorderPanel.setDSTyField.setText(temp[1]);	
			}else if(temp[0].equals("DS_LOGIN")){
				// The status label shows only mask(), while the password field gets the real
				// value. That way getRCConfigUpdateInfo can send the unchanged secret back on the
				// next update.
				recorderPanel.scanDSLogin.setText("Data Source Login: "+mask(temp[1]));
				recorderPanel.setDSLoField.setText(temp[1]);
			}else if(temp[0].equals("DS_TIMOUT")){
				recorderPanel.scanDSTimeOut.setText("Data Source Timeout: "+temp[1]);
				recorderPanel.setDSTiField.setText(temp[1]);
			}else if(temp[0].equals("RDB_DRIV")){
				recorderPanel.scanDBDriver.setText("Database Driver: "+temp[1]);
				recorderPanel.setDbDrField.setText(temp[1]);
			}else if(temp[0].equals("RDB_USER")){
				recorderPanel.scanDBUser.setText("Database User: "+temp[1]);
				recorderPanel.setDbUsField.setText(temp[1]);				
			}else if(temp[0].equals("RDB_PWRD")){
				recorderPanel.scanDBPwd.setText("Database Password: "+mask(temp[1]));
				recorderPanel.setDbPwField.setText(temp[1]);	
			}else if(temp[0].equals("DF_ACCP")){
				recorderPanel.scanDataAccp.setText("Data accept age(ms): "+temp[1]);
				recorderPanel.setAcpTField.setText(temp[1]);
			}else if(temp[0].equals("CDR_SIZE")){
				recorderPanel.scanCDSize.setText("Accept CD Size: "+temp[1]);
				// Only 209715200 and 681574400 map to combo indices 0 and 1. Every other value
				// selects index 2, including 734003200, which getRCConfigUpdateInfo writes for
				// that index, so the value round-trips.
				if(temp[1].equals("209715200")){
					recorderPanel.setCDSiBox.setSelectedIndex(0);
				}else if(temp[1].equals("681574400")){
					recorderPanel.setCDSiBox.setSelectedIndex(1);
				}else{
					recorderPanel.setCDSiBox.setSelectedIndex(2);
				}
			}else if(temp[0].equals("DVD_SIZE")){
				recorderPanel.scanDVDSize.setText("Accept DVD Size: "+temp[1]);
				// 4089446400 selects index 0 and any other value selects index 1, the mirror of
				// the two DVD_SIZE values getRCConfigUpdateInfo writes.
				if(temp[1].equals("4089446400")){
					recorderPanel.setDVSiBox.setSelectedIndex(0);
				}else{
					recorderPanel.setDVSiBox.setSelectedIndex(1);
				}	
			}else if(temp[0].equals("DVD_FUN")){
				recorderPanel.scanDVDon.setText("DVD status: "+temp[1]);
				// Lower-casing first means "TRUE" or "True" ticks the box as well. Any other text,
				// including an empty value, unticks it. The same rule applies to every boolean key
				// below.
				recorderPanel.setDVDOBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("BOL_ENCR")){
				recorderPanel.scanEncry.setText("Data Encryption: "+temp[1]);
				recorderPanel.setEncyBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("BOL_PWD")){
				recorderPanel.scanPwd.setText("Viewer Password protected: "+temp[1]);
				recorderPanel.setPassBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("BOL_VIEW")){
				recorderPanel.scanViewer.setText("Contains Pukka-J Viewer: "+temp[1]);
				recorderPanel.setViewBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("BOL_ANOY")){
				recorderPanel.scananoy.setText("Media as anonymous: "+temp[1]);
				recorderPanel.setAnonBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("STR_PWD")){
				recorderPanel.scanPwdStr.setText("Media Password: "+mask(temp[1]));
				recorderPanel.setPwdSField.setText(temp[1]);
			}else if(temp[0].equals("STR_ANNM")){
				recorderPanel.scanAnoyStr.setText("Anonymous Name: "+temp[1]);
				recorderPanel.setAnoSField.setText(temp[1]);
			}else if(temp[0].equals("STR_ANID")){
				recorderPanel.scanAnoyID.setText("Anonymous ID: "+temp[1]);
				recorderPanel.setAnoIField.setText(temp[1]);
			}else if(temp[0].equals("CIR_TIME")){
				recorderPanel.scanCircle.setText("Scan circling time(ms): "+temp[1]);
				recorderPanel.setScnTField.setText(temp[1]);	
			}else if(temp[0].equals("RC_CID")){
				recorderPanel.recCID.setText("Exporter ID: "+temp[1]);
				recorderPanel.recRecIDField.setText(temp[1]);
			}else if(temp[0].equals("DIR_XML")){
				recorderPanel.recXMLDir.setText("Exporter XML Dir: "+temp[1]);
				recorderPanel.recXMLField.setText(temp[1]);
			}else if(temp[0].equals("DIR_LCOV")){
				recorderPanel.recLabDir.setText("Exporter Label: "+temp[1]);
				recorderPanel.recLabField.setText(temp[1]);
			}else if(temp[0].equals("RC_HOST")){
				recorderPanel.recHost.setText("Exporter Host Name: "+temp[1]);
				recorderPanel.recHtField.setText(temp[1]);
			}else if(temp[0].equals("RC_PORT")){
				recorderPanel.recPort.setText("Exporter Port: "+temp[1]);
				recorderPanel.recPtField.setText(temp[1]);
			}else if(temp[0].equals("LAB_PNM")){
				recorderPanel.recPNM.setText("Label contains Patient Name: "+temp[1]);	
				recorderPanel.recPatNBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_PID")){
				recorderPanel.recPID.setText("Label contains Patient ID: "+temp[1]);
				recorderPanel.recPatIBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_SID")){
				recorderPanel.recSID.setText("Label contains Study ID: "+temp[1]);
				recorderPanel.recStuIBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_ANO")){
				recorderPanel.recANO.setText("Label contains Anonymous ID: "+temp[1]);
				recorderPanel.recAnoIBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_SEX")){
				recorderPanel.recSEX.setText("Label contains Sex: "+temp[1]);
				recorderPanel.recSexBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_DOB")){
				recorderPanel.recDOB.setText("Label contains DOB: "+temp[1]);
				recorderPanel.recBodBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_UID")){
				recorderPanel.recUID.setText("Label contains UID: "+temp[1]);
				recorderPanel.recUidBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_SRC")){
				recorderPanel.recSRC.setText("Label contains Source Dir: "+temp[1]);
				recorderPanel.recSrcBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_AES")){
				recorderPanel.recAES.setText("Label contains AE Titles: "+temp[1]);
				recorderPanel.recAetsBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_PRC")){
				recorderPanel.recPRC.setText("Label contains Procedure: "+temp[1]);
				recorderPanel.recProcBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_SDE")){
				recorderPanel.recSDE.setText("Label contains Study Description: "+temp[1]);
				recorderPanel.recSDesBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_SST")){
				recorderPanel.recSST.setText("Label contains Study Status: "+temp[1]);
				recorderPanel.recSStaBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_STM")){
				recorderPanel.recSTM.setText("Label contains Study Time: "+temp[1]);
				recorderPanel.recSTimBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_PAH")){
				recorderPanel.recPAH.setText("Label contains Copy Path: "+temp[1]);
				recorderPanel.recPathBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_MOD")){
				recorderPanel.recMOD.setText("Label contains Modalities: "+temp[1]);
				recorderPanel.recModsBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("LAB_REF")){
				recorderPanel.recREF.setText("Label contains Referrer: "+temp[1]);
				recorderPanel.recRefsBox.setSelected(temp[1].toLowerCase().equals("true"));
			}else if(temp[0].equals("NUM_BIN")){
				recorderPanel.recBinNum.setText("Exporter Bin Number: "+temp[1]);
				// "1" selects index 0 (Single Bin) and anything else index 1 (Double Bins). The
				// outgoing mapping turns index 0 back into 1 and the other index into 2.
				if(temp[1].equals("1")){
					recorderPanel.recBinBox.setSelectedIndex(0);
				}else{
					recorderPanel.recBinBox.setSelectedIndex(1);
				}
			} else if(temp[0].equals("MAIL_AUTH")){
				// Unlike the lower-cased checks above, MAIL_AUTH must be exactly "true" to tick
				// the box. "TRUE" leaves it unticked.
				mailPanel.setAuthBox(temp[1].equals("true")?true:false);
			} else if(temp[0].equals("MAIL_SERVER")){
				mailPanel.setServerField(temp[1]);
			} else if(temp[0].equals("MAIL_FROM")){
				mailPanel.setFromField(temp[1]);
			} else if(temp[0].equals("MAIL_TO")){
				mailPanel.setToField(temp[1]);
			} else if(temp[0].equals("MAIL_USER")){
				// The user and password are applied only if the auth box is ticked at this moment.
				// Their effect therefore depends on MAIL_AUTH coming earlier in the same list, or
				// else on the box's earlier state.
				if(mailPanel.getAuthBox()) mailPanel.setUserField(temp[1]);
			} else if(temp[0].equals("MAIL_PWD")){
				if(mailPanel.getAuthBox()) mailPanel.setPwdField(temp[1]);
			} 
		}
	}
	
	/**
	 * Any non-empty value shows as the same eight asterisks, so the label reveals neither the
	 * secret nor its length. A null or empty value shows nothing.
	 */
	private static String mask(String value){
		return (value==null||value.length()==0)?"":"********";
	}
	
	/**
	 * Builds the '#'-separated "KEY=value" list sent with message 026. The last pair has no
	 * trailing '#'. A value that contains '#' would break the parsing on the receiving side, which
	 * splits on '#' and then at the first '='. Password fields are read with getPassword so the
	 * real secret is sent, not the masked label.
	 */
	private String getRCConfigUpdateInfo(){
		// Built by plain string concatenation. Each pair ends in '#' except the final NUM_BIN
		// pair, and the keys match those processRCServerInfo reads back.
		String info = "";
		info += "DIR_PJHM="+recorderPanel.setPJHomeField.getText()+"#";
		info += "DIR_LCOV="+recorderPanel.recLabField.getText()+"#";
		info += "DIR_XML="+recorderPanel.recXMLField.getText()+"#";
		info += "DS_QUERY="+recorderPanel.setPJDicomField.getText()+"#";
		info += "DS_NAME="+recorderPanel.setDSNaField.getText()+"#";
		info += "DS_TYPE="+recorderPanel.setDSTyField.getText()+"#";
		// getPassword returns a char[], so it is wrapped in new String. Concatenating the array
		// directly would insert its identity string instead of the text.
		info += "DS_LOGIN="+new String(recorderPanel.setDSLoField.getPassword())+"#";
		info += "DS_TIMOUT="+recorderPanel.setDSTiField.getText()+"#";
		// Mirror of the MODE parsing: the study-per-media button sends "0", and otherwise "1" is
		// sent, since the grouped buttons leave exactly one other choice.
		info += "MODE="+(recorderPanel.setStuM.isSelected()?"0":"1")+"#";
		info += "RDB_DRIV="+recorderPanel.setDbDrField.getText()+"#";
		info += "RDB_STRI="+recorderPanel.setPJRDBMField.getText()+"#";
		info += "RDB_USER="+recorderPanel.setDbUsField.getText()+"#";
		info += "RDB_PWRD="+new String(recorderPanel.setDbPwField.getPassword())+"#";
		info += "DF_ACCP="+recorderPanel.setAcpTField.getText()+"#";
		info += "DF_STUD="+recorderPanel.setPJSrcField.getText()+"#";
		// Maps the combo index to a byte count: 0 gives 209715200, 1 gives 681574400 and anything
		// else 734003200. processRCServerInfo maps the first two back and treats every other value
		// as index 2.
		if(recorderPanel.setCDSiBox.getSelectedIndex()==0){
			info += "CDR_SIZE="+209715200+"#";
		}else if(recorderPanel.setCDSiBox.getSelectedIndex()==1){
			info += "CDR_SIZE="+681574400+"#";
		}else{
			info += "CDR_SIZE="+734003200+"#";
		}
		if(recorderPanel.setDVSiBox.getSelectedIndex()==0){
			// The L suffix is required because 4089446400 exceeds Integer.MAX_VALUE (2147483647),
			// so it can't be written as an int literal.
			info += "DVD_SIZE="+4089446400L+"#";
		}else{
			info += "DVD_SIZE="+4589446400L+"#";
		}
		// Concatenating a boolean writes "true" or "false", exactly the text the lower-cased
		// equality checks in processRCServerInfo accept when the values come back.
		info += "DVD_FUN="+recorderPanel.setDVDOBox.isSelected()+"#";
		info += "BOL_ENCR="+recorderPanel.setEncyBox.isSelected()+"#";
		info += "BOL_PWD="+recorderPanel.setPassBox.isSelected()+"#";
		info += "BOL_VIEW="+recorderPanel.setViewBox.isSelected()+"#";
		info += "BOL_ANOY="+recorderPanel.setAnonBox.isSelected()+"#";
		info += "STR_PWD="+new String(recorderPanel.setPwdSField.getPassword())+"#";
		info += "STR_ANNM="+recorderPanel.setAnoSField.getText()+"#";
		info += "STR_ANID="+recorderPanel.setAnoIField.getText()+"#";
		info += "CIR_TIME="+recorderPanel.setScnTField.getText()+"#";
		info += "RC_CID="+recorderPanel.recRecIDField.getText()+"#";
		info += "RC_HOST="+recorderPanel.recHtField.getText()+"#";
		info += "RC_PORT="+recorderPanel.recPtField.getText()+"#";
		info += "LAB_PNM="+recorderPanel.recPatNBox.isSelected()+"#";
		info += "LAB_PID="+recorderPanel.recPatIBox.isSelected()+"#";
		info += "LAB_SID="+recorderPanel.recStuIBox.isSelected()+"#";
		info += "LAB_ANO="+recorderPanel.recAnoIBox.isSelected()+"#";
		info += "LAB_SEX="+recorderPanel.recSexBox.isSelected()+"#";
		info += "LAB_DOB="+recorderPanel.recBodBox.isSelected()+"#";
		info += "LAB_UID="+recorderPanel.recUidBox.isSelected()+"#";
		info += "LAB_SRC="+recorderPanel.recSrcBox.isSelected()+"#";
		info += "LAB_AES="+recorderPanel.recAetsBox.isSelected()+"#";
		info += "LAB_PRC="+recorderPanel.recProcBox.isSelected()+"#";
		info += "LAB_SDE="+recorderPanel.recSDesBox.isSelected()+"#";
		info += "LAB_SST="+recorderPanel.recSStaBox.isSelected()+"#";
		info += "LAB_STM="+recorderPanel.recSTimBox.isSelected()+"#";
		info += "LAB_PAH="+recorderPanel.recPathBox.isSelected()+"#";
		info += "LAB_MOD="+recorderPanel.recModsBox.isSelected()+"#";
		info += "LAB_REF="+recorderPanel.recRefsBox.isSelected()+"#";
		// This is the last pair, so it ends without '#', keeping the list free of an empty final
		// entry.
		if(recorderPanel.recBinBox.getSelectedIndex()==0){
			info += "NUM_BIN=1";
		}else{
			info += "NUM_BIN=2";
		}
		return info;
	}
	
	/**
	 * Same KEY=value walk as processRCServerInfo, but for the importer's settings tab. Values go
	 * straight into the fields with no status labels and no masking, and the mail keys follow the
	 * same rule that MAIL_AUTH must come first.
	 */
	private void processRDServerInfo(String[] lines){
		String[] temp;
		for(int i=0;i<lines.length;i++){
			// Only the first '=' splits, so "DS_QUERY=a=b" gives the key DS_QUERY and the value
			// "a=b". A line with no '=' leaves one element, and temp[1] then throws.
			temp = lines[i].split("=", 2);
			if(temp[0].equals("DS_NAME")){
				readerPanel.dsNameField.setText(temp[1]);
			}else if(temp[0].equals("DS_QUERY")){
				readerPanel.dsQeuryField.setText(temp[1]);
			}else if(temp[0].equals("DS_TYPE")){
				readerPanel.dsTypeField.setText(temp[1]);
			}else if(temp[0].equals("DS_LOGIN")){
				readerPanel.dsLoginField.setText(temp[1]);
			}else if(temp[0].equals("DS_TIMOUT")){
				readerPanel.dsTimeoutField.setText(temp[1]);
			}else if(temp[0].equals("DIR_TMP")){
				readerPanel.dirTmpField.setText(temp[1]);
			}else if(temp[0].equals("DIR_XML")){
				readerPanel.dirXMLField.setText(temp[1]);
			}else if(temp[0].equals("RD_CID")){
				readerPanel.rdIDField.setText(temp[1]);
			}else if(temp[0].equals("RD_HOST")){
				readerPanel.hostField.setText(temp[1]);
			}else if(temp[0].equals("RD_PORT")){
				readerPanel.portField.setText(temp[1]);
			}else if(temp[0].equals("NUM_BIN")){
				// Inverse of getRDConfigUpdateInfo's index+1: "1" selects index 0, and any other
				// value selects index 1.
				readerPanel.binBox.setSelectedIndex(temp[1].equals("1")?0:1);
			} else if(temp[0].equals("MAIL_AUTH")){
				mailPanel.setAuthBox(temp[1].equals("true")?true:false);
			} else if(temp[0].equals("MAIL_SERVER")){
				mailPanel.setServerField(temp[1]);
			} else if(temp[0].equals("MAIL_FROM")){
				mailPanel.setFromField(temp[1]);
			} else if(temp[0].equals("MAIL_TO")){
				mailPanel.setToField(temp[1]);
			} else if(temp[0].equals("MAIL_USER")){
				if(mailPanel.getAuthBox()) mailPanel.setUserField(temp[1]);
			} else if(temp[0].equals("MAIL_PWD")){
				if(mailPanel.getAuthBox()) mailPanel.setPwdField(temp[1]);
			} 
		}
	}
	
	/**
	 * Builds the '#'-joined KEY=value list the importer sends with 026. The last pair has no
	 * trailing '#'. A '#' typed into any field would split that value in two when the list is
	 * split again.
	 */
	private String getRDConfigUpdateInfo(){
		String info = "";
		info += "DS_NAME="+readerPanel.dsNameField.getText()+"#";
		info += "DS_QUERY="+readerPanel.dsQeuryField.getText()+"#";
		info += "DS_TYPE="+readerPanel.dsTypeField.getText()+"#";
		// The login is a password field, so its char[] is turned into a String before
		// concatenation, for the same reason as in the exporter version.
		info += "DS_LOGIN="+new String(readerPanel.dsLoginField.getPassword())+"#";
		info += "DS_TIMOUT="+readerPanel.dsTimeoutField.getText()+"#";
		info += "DIR_TMP="+readerPanel.dirTmpField.getText()+"#";
		info += "DIR_XML="+readerPanel.dirXMLField.getText()+"#";
		info += "RD_CID="+readerPanel.rdIDField.getText()+"#";
		info += "RD_HOST="+readerPanel.hostField.getText()+"#";
		info += "RD_PORT="+readerPanel.portField.getText()+"#";
		// Writes the combo index plus one: Single Bin (index 0) sends 1 and Double Bin (index 1)
		// sends 2, matching processRDServerInfo's reverse mapping.
		info += "NUM_BIN="+(readerPanel.binBox.getSelectedIndex()+1);
		return info;
	}
	
	/**
	 * Swing calls this whenever the panel is validated, for example after the frame is resized.
	 * getSize returns a fresh Dimension, so clamping its width doesn't resize the panel itself.
	 */
	public void doLayout(){
		dimension = getSize();
		// The width is held at 850 or more, so in a narrower window the children are laid out
		// wider than the visible area. The height is not clamped. For example, 700x600 gives a
		// 425x300 login box, an 850x50 title bar and 850x550 consoles.
		dimension.width = dimension.width<850?850:dimension.width;
		loginPanel.setPanelSize(new Dimension(dimension.width/2,dimension.height/2));
		titlePanel.setPanelSize(new Dimension(dimension.width,50));
		recorderPanel.setPanelSize(new Dimension(dimension.width,dimension.height-50));
		readerPanel.setPanelSize(new Dimension(dimension.width, dimension.height-50));
	}
	
	//MessageClientListner Methods
	
	public void rcMessage(String msg){
		// When the exporter's Hide Msg toggle has turned display off, incoming messages are
		// discarded, not buffered. Showing them again affects only later messages.
		if(recorderPanel.displayMessage){
			recorderPanel.messageModel.addElement(msg);
		}
	}
	
	/**
	 * Same rule for the importer console: its displayMessage flag decides whether each message is
	 * appended or dropped.
	 */
	public void rdMessage(String msg){
		if(readerPanel.displayMessage){
			readerPanel.messageModel.addElement(msg);
		}
	}
	
	/**
	 * type picks the console to show, and info carries its initial settings as '#'-separated
	 * KEY=value lines.
	 */
	public void serverConnected(String type,String info){
		// Starts the login box's slide-up animation. Its inputs stay disabled from the connect
		// attempt until a later unhiddenPanel.
		loginPanel.hiddenPanel();
		// String.split drops trailing empty strings, so a trailing '#' doesn't add an empty line
		// to parse. An empty line in the middle would still reach temp[1] and throw.
		String[] infos = info.split("#");
		// 002 shows the exporter console and loads its settings, and 003 does the same for the
		// importer. Any other type shows neither console, though the title label and Logout button
		// below are still revealed.
		if(type.equals("002")){
			titlePanel.typeLabel.setText("Exporter");
			recorderPanel.setVisible(true);
			processRCServerInfo(infos);
		}else if(type.equals("003")){
			titlePanel.typeLabel.setText("Importer");
			readerPanel.setVisible(true);
			processRDServerInfo(infos);
		}
		titlePanel.typeLabel.setVisible(true);
		titlePanel.disConnectBut.setVisible(true);
	}
	
	/**
	 * Reparses a fresh settings list into the console matching type, without changing which panels
	 * are visible. An unknown type is ignored.
	 */
	public void configUpdated(String type,String info){
		String[] infos = info.split("#");
		if(type.equals("002")){
			processRCServerInfo(infos);
		}else if(type.equals("003")){
			processRDServerInfo(infos);
		}
	}
	
	/**
	 * Same steps as the title bar's Logout handler: hide the type label, the button and both
	 * consoles, drop the client, then reset the login box and slide it back down.
	 */
	public void serverDisconnected(String reason) {
		titlePanel.typeLabel.setVisible(false);
		titlePanel.disConnectBut.setVisible(false);
		recorderPanel.setVisible(false);
		readerPanel.setVisible(false);
		messageClient = null;
		loginPanel.unhiddenPanel();
	}
	
	/**
	 * info "SMD" reads as study-per-media, and any other text as patient-per-media. Types 004, 006
	 * and 011 also set the progress line. Any other type changes only the mode line.
	 */
	public void scanStartedRC(String type, String info) {
		recorderPanel.scanModeInfo.setText("Current Scan Mode: "+(info.equals("SMD")?"Study per Media":"Patient per Media"));
		if(type.equals("004")){
			recorderPanel.scanCurrInfo.setText("Scan started");
		}else if(type.equals("006")){
			recorderPanel.scanCurrInfo.setText("Verify scanned data");
		}else if(type.equals("011")){
			recorderPanel.scanCurrInfo.setText("Copy scanned data");
		}
	}

	/**
	 * info is "kind#id", and the row built has the four '|' fields ScanCellRenderer reads: title,
	 * size, status and colour type. For example, "study#A1" becomes "STUDY: A1||Scanning Data
	 * Source|0" with an empty size field.
	 */
	public void scannedNewEntryRC(String info) {
		String[] entries = info.split("#");
		String data = entries[0].toUpperCase()+": "+entries[1]+"||Scanning Data Source|0";
		boolean exist = false;
		// Rows are matched by substring: the first row whose whole text contains the id is
		// replaced in place, so one row follows an item through its scan states. With no match, a
		// new row is appended below.
		for(int i=0;i<recorderPanel.scanModel.getSize();i++){
			if(((String)recorderPanel.scanModel.getElementAt(i)).indexOf(entries[1])>-1){
				recorderPanel.scanModel.setElementAt(data, i);
				exist = true;
				break;
			}
		}
		if(!exist) recorderPanel.scanModel.addElement(data);
	}

	/**
	 * info is "kind#id". This removes the first row whose text contains the id, and the break
	 * stops after that one removal. Nothing happens if no row matches.
	 */
	public void scannedDelEntryRC(String info) {
		String[] entries = info.split("#");
		for(int i=0;i<recorderPanel.scanModel.getSize();i++){
			if(((String)recorderPanel.scanModel.getElementAt(i)).indexOf(entries[1])>-1){
				recorderPanel.scanModel.remove(i);
				break;
			}
		}
	}

	/**
	 * info is "kind#id@size@media". For example, "study#A1@650MB@CD" becomes "STUDY: A1|Size:
	 * 650MB|Verify Data Source for media type: CD|1". Fewer than three '@' parts throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void scannedVerEntryRC(String info) {
		String[] temps = info.split("@");
		String[] entries = temps[0].split("#");
		String data = entries[0].toUpperCase()+": "+entries[1]+"|Size: "+temps[1]+"|Verify Data Source for media type: "+temps[2]+"|1";
		boolean exist = false;
		for(int i=0;i<recorderPanel.scanModel.getSize();i++){
			if(((String)recorderPanel.scanModel.getElementAt(i)).indexOf(entries[1])>-1){
				recorderPanel.scanModel.setElementAt(data, i);
				exist = true;
				break;
			}
		}
		if(!exist) recorderPanel.scanModel.addElement(data);
	}

	/**
	 * Reads only the "kind#id" part before the first '@' and ignores the rest. The row gets type
	 * 1, the same colour as verify rows, with a fixed status text.
	 */
	public void scannedMulEntryRC(String info) {
		String[] temps = info.split("@");
		String[] entries = temps[0].split("#");
		String data = entries[0].toUpperCase()+": "+entries[1]+"|Multi media|Verify Data Source|1";
		boolean exist = false;
		for(int i=0;i<recorderPanel.scanModel.getSize();i++){
			if(((String)recorderPanel.scanModel.getElementAt(i)).indexOf(entries[1])>-1){
				recorderPanel.scanModel.setElementAt(data, i);
				exist = true;
				break;
			}
		}
		if(!exist) recorderPanel.scanModel.addElement(data);
	}

	/**
	 * Same removal rule as scannedDelEntryRC: the first row containing the id goes, and a missing
	 * row is not an error.
	 */
	public void scannedCpdEntryRC(String info) {
		String[] entries = info.split("#");
		for(int i=0;i<recorderPanel.scanModel.getSize();i++){
			if(((String)recorderPanel.scanModel.getElementAt(i)).indexOf(entries[1])>-1){
				recorderPanel.scanModel.remove(i);
				break;
			}
		}
	}

	/**
	 * Type 2 selects the third gradient pair in ScanCellRenderer, which marks rows being copied
	 * apart from scanning (0) and verifying or pending (1).
	 */
	public void scannedCpyEntryRC(String info) {
		String[] entries = info.split("#");
		String data = entries[0].toUpperCase()+": "+entries[1]+"||Copying Data Source|2";
		boolean exist = false;
		for(int i=0;i<recorderPanel.scanModel.getSize();i++){
			if(((String)recorderPanel.scanModel.getElementAt(i)).indexOf(entries[1])>-1){
				recorderPanel.scanModel.setElementAt(data, i);
				exist = true;
				break;
			}
		}
		if(!exist) recorderPanel.scanModel.addElement(data);
	}

	/**
	 * info is shown as received inside the parentheses. The mode line and the row list are left
	 * unchanged.
	 */
	public void scannerSleepedRC(String info) {
		recorderPanel.scanCurrInfo.setText("Scanner waiting for next scan ("+info+")");
	}

	/**
	 * Pending rows use type 1, the same colour as verify rows. A pending message for an existing
	 * item overwrites that item's row in place.
	 */
	public void scannedPenEntryRC(String info) {
		String[] entries = info.split("#");
		String data = entries[0].toUpperCase()+": "+entries[1]+"||Scanner pending on this Data Source|1";
		boolean exist = false;
		for(int i=0;i<recorderPanel.scanModel.getSize();i++){
			if(((String)recorderPanel.scanModel.getElementAt(i)).indexOf(entries[1])>-1){
				recorderPanel.scanModel.setElementAt(data, i);
				exist = true;
				break;
			}
		}
		if(!exist) recorderPanel.scanModel.addElement(data);
	}

	/**
	 * info is not read. The fixed text replaces whatever the export status line showed before.
	 */
	public void recorderBinWarning(String info) {
		recorderPanel.recModeInfo.setText("No media (CD/DVD) can be found from bin");
	}

	public void recorderOrderCancel(String info) {
		recorderPanel.recModeInfo.setText("Order "+info+" is canceled");
	}

	/**
	 * info is "orderId#percent". The row "Image Order|orderId|percent" feeds RecCellRenderer,
	 * whose third field must be an integer or painting the row throws NumberFormatException. Rows
	 * are matched by substring of orderId and updated in place, or appended.
	 */
	public void recorderImgOrder(String info) {
		String[] entries = info.split("#");
		String data = "Image Order|"+entries[0]+"|"+entries[1];
		boolean exist = false;
		for(int i=0;i<recorderPanel.recImgModel.getSize();i++){
			if(((String)recorderPanel.recImgModel.getElementAt(i)).indexOf(entries[0])>-1){
				recorderPanel.recImgModel.setElementAt(data, i);
				exist = true;
				break;
			}
		}
		if(!exist) recorderPanel.recImgModel.addElement(data);
	}

	/**
	 * Identical handling to recorderImgOrder, so a percent update either refreshes the existing
	 * row or creates it if no row for the order exists yet.
	 */
	public void recorderImgOrderPercent(String info) {
		String[] entries = info.split("#");
		String data = "Image Order|"+entries[0]+"|"+entries[1];
		boolean exist = false;
		for(int i=0;i<recorderPanel.recImgModel.getSize();i++){
			if(((String)recorderPanel.recImgModel.getElementAt(i)).indexOf(entries[0])>-1){
				recorderPanel.recImgModel.setElementAt(data, i);
				exist = true;
				break;
			}
		}
		if(!exist) recorderPanel.recImgModel.addElement(data);
	}

	/**
	 * Removes the first image-order row whose text contains orderId. Any '#' fields after the id
	 * are ignored.
	 */
	public void recorderImgOrderComplete(String info) {
		String[] entries = info.split("#");
		for(int i=0;i<recorderPanel.recImgModel.getSize();i++){
			if(((String)recorderPanel.recImgModel.getElementAt(i)).indexOf(entries[0])>-1){
				recorderPanel.recImgModel.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Deletion is handled exactly like completion: the first matching image-order row is removed,
	 * and a missing row is not an error.
	 */
	public void recorderImgOrderDelete(String info) {
		String[] entries = info.split("#");
		for(int i=0;i<recorderPanel.recImgModel.getSize();i++){
			if(((String)recorderPanel.recImgModel.getElementAt(i)).indexOf(entries[0])>-1){
				recorderPanel.recImgModel.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Production rows use the same three-field layout as image rows. Here the percent is the
	 * second '#' field of info.
	 */
	public void recorderProOrder(String info) {
		String[] entries = info.split("#");
		String data = "Production Order|"+entries[0]+"|"+entries[1];
		boolean exist = false;
		for(int i=0;i<recorderPanel.recProModel.getSize();i++){
			if(((String)recorderPanel.recProModel.getElementAt(i)).indexOf(entries[0])>-1){
				recorderPanel.recProModel.setElementAt(data, i);
				exist = true;
				break;
			}
		}
		if(!exist) recorderPanel.recProModel.addElement(data);
	}

	/**
	 * Unlike recorderProOrder, the percent comes from the third field, so info needs at least
	 * three '#' parts. For example, "P7#x#40" becomes "Production Order|P7|40", and the middle
	 * field is not shown.
	 */
	public void recorderProOrderPercent(String info) {
		String[] entries = info.split("#");
		String data = "Production Order|"+entries[0]+"|"+entries[2];
		boolean exist = false;
		for(int i=0;i<recorderPanel.recProModel.getSize();i++){
			if(((String)recorderPanel.recProModel.getElementAt(i)).indexOf(entries[0])>-1){
				recorderPanel.recProModel.setElementAt(data, i);
				exist = true;
				break;
			}
		}
		if(!exist) recorderPanel.recProModel.addElement(data);
	}

	/**
	 * Removes the first production row whose text contains the order id, or does nothing if none
	 * matches.
	 */
	public void recorderProOrderComplete(String info) {
		String[] entries = info.split("#");
		for(int i=0;i<recorderPanel.recProModel.getSize();i++){
			if(((String)recorderPanel.recProModel.getElementAt(i)).indexOf(entries[0])>-1){
				recorderPanel.recProModel.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Deletion of a production order uses the same removal as completion.
	 */
	public void recorderProOrderDelete(String info) {
		String[] entries = info.split("#");
		for(int i=0;i<recorderPanel.recProModel.getSize();i++){
			if(((String)recorderPanel.recProModel.getElementAt(i)).indexOf(entries[0])>-1){
				recorderPanel.recProModel.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * info names the console that raised the no-media condition: "002" for the exporter and "003"
	 * for the importer. Other values do nothing. Each matching call opens the warning window
	 * again.
	 */
	public void reload(String info) {
		if(info.equals("002")){
			ww.warning("Please check the MDS exporter: No CDs or DVDs available");
			recorderPanel.scanCurrInfo.setText("Please check the MDS exporter: No CDs or DVDs available");
			recorderPanel.recModeInfo.setText("Please check the MDS exporter: No CDs or DVDs available");
		}else if(info.equals("003")){
			ww.warning("Please check the MDS importer: No CDs or DVDs available");
			// Resets the counter field and the recent-count label to 0 and clears the loading
			// bar's text. The bar's progress value is left as it was.
			readerPanel.currentLoad = 0;
			readerPanel.loadInfoLab.setForeground(Color.RED);
			readerPanel.loadInfoLab.setText("Please check the MDS importer: No CDs or DVDs available");
			readerPanel.currNumLab.setText("Number of Recently Imported CDs or DVDs: 0");
			readerPanel.loadingBar.textLabel.setText(null);
		}
	}

	/**
	 * Starts a new order: the order text and the import list are cleared before the new order text
	 * and a first "Mapping media" line go in, so entries from the previous order don't mix in.
	 */
	public void mapOrder(String info) {
		readerPanel.orderInfoArea.setText(null);
		// removeAllElements empties the model, so the body normally runs once. The condition only
		// re-checks that the list is empty before continuing.
		do{
			readerPanel.loadInfoModel.removeAllElements();
		}while(!readerPanel.loadInfoModel.isEmpty());
		readerPanel.orderInfoArea.setText(info);
		readerPanel.loadInfoModel.addElement("Mapping media");
		readerPanel.loadInfoLab.setForeground(Color.WHITE);
		readerPanel.loadInfoLab.setText("Currently Mapping Media");
	}
	
	/**
	 * Replaces the order text but appends to the list, so the mapping line from mapOrder stays
	 * above this reading line.
	 */
	public void readOrder(String info) {
		readerPanel.orderInfoArea.setText(info);
		readerPanel.loadInfoModel.addElement("Reading media data");
		readerPanel.loadInfoLab.setForeground(Color.WHITE);
		readerPanel.loadInfoLab.setText("Currently Reading Media data");
	}
	
	/**
	 * Appends the error text to the import list and shows it in red on the status line. The list
	 * is not cleared, so earlier steps stay visible.
	 */
	public void orderError(String info) {
		readerPanel.loadInfoModel.addElement(info);
		readerPanel.loadInfoLab.setForeground(Color.RED);
		readerPanel.loadInfoLab.setText("A Loading Error: "+info);
	}
	
	/**
	 * info is "a#b#percent". The percent is parsed as an int into the bar, and the text reads
	 * "Current State: b - a". For example, "x#Reading#40" fills 40% of the bar. A non-numeric
	 * third field throws before the text changes.
	 */
	public void orderProgress(String info) {
		String[] entries = info.split("#");
		readerPanel.loadingBar.progress = Integer.parseInt(entries[2]);
		readerPanel.loadingBar.textLabel.setText("Current State: "+entries[1]+" - "+entries[0]);
		// repaint is needed because progress is a plain field that the bar reads only while
		// painting.
		readerPanel.loadingBar.repaint();
	}

	/**
	 * info is "location#total#recent". The location joins the import queue, from which dataImport
	 * later removes it by exact string match. The two counts go straight into the labels as
	 * received.
	 */
	public void orderDone(String info) {
		String[] entries = info.split("#");
		readerPanel.loadInfoLab.setForeground(Color.WHITE);
		readerPanel.loadInfoLab.setText("Media data is load, medical data saved at "+entries[0]);
		readerPanel.orderInfoArea.setText(null);
		do{
			readerPanel.loadInfoModel.removeAllElements();
		}while(!readerPanel.loadInfoModel.isEmpty());
		readerPanel.jobModel.addElement(entries[0]);
		readerPanel.totalNumLab.setText("Total Number of Imported CDs or DVDs: "+entries[1]);
		readerPanel.currNumLab.setText("Number of Recently Imported CDs or DVDs: "+entries[2]);
	}

	/**
	 * Appends the cancellation to the import list and turns the status line red. The order text
	 * stays until the next mapOrder or a Remove Info click.
	 */
	public void orderCancelled(String info) {
		readerPanel.loadInfoModel.addElement("Loading order cancelled: "+info);
		readerPanel.loadInfoLab.setForeground(Color.RED);
		readerPanel.loadInfoLab.setText("Load order cancelled: "+info);
	}

	/**
	 * removeElement matches by equals, so info must be exactly the string orderDone queued. If
	 * nothing matches, the queue stays as it is.
	 */
	public void dataImport(String info) {
		readerPanel.jobInfoLab.setText("Data Importing in progress "+info);
		readerPanel.jobModel.removeElement(info);
	}

	/**
	 * Files reported here go into the non-medical list, which importDone clears once the import
	 * finishes.
	 */
	public void dataDrop(String info) {
		readerPanel.jobInfoLab.setText("Non-medical data file "+info);
		readerPanel.dumModel.addElement(info);
	}

	/**
	 * Files reported here go into the accepted DICOM list, which importDone clears along with the
	 * non-medical list.
	 */
	public void dataPass(String info) {
		readerPanel.jobInfoLab.setText("DICOM medical data file "+info);
		readerPanel.accModel.addElement(info);
	}

	/**
	 * Clears both file lists for the next import. The loop repeats while either list still holds
	 * rows, then marks the job complete.
	 */
	public void importDone(String info) {
		do{
			readerPanel.accModel.removeAllElements();
			readerPanel.dumModel.removeAllElements();
		}while(!readerPanel.accModel.isEmpty()||!readerPanel.dumModel.isEmpty());
		readerPanel.jobInfoLab.setText("Complete");
	}
	
	/**
	 * info is "bin fields@printer fields", each part '#'-separated. Bin fields 0–3 and printer
	 * fields 1–4 are read, so shorter input throws ArrayIndexOutOfBoundsException.
	 */
	public void downloadServerInfo(String info) {
		String[] temps = info.split("@");
		String[] binInfo = temps[0].split("#");
		String[] prnInfo = temps[1].split("#");
		recorderPanel.binUseLabel.setText("Bin Usage: " + binInfo[0]);	
		recorderPanel.binLvlLabel.setText("Bin Level: " + binInfo[1]);
		recorderPanel.binDReLabel.setText("Bin DiscsRemaining: " + binInfo[2]);
		recorderPanel.binUseLabel.setText("Bin Usage: " + binInfo[3]);
		recorderPanel.prnNumLabel.setText("Remaining Labels: " + prnInfo[1]);
		recorderPanel.prnLvlLabel.setText("Disc Count: " + prnInfo[2]);
		recorderPanel.prnDReLabel.setText("Remaining Ribbon Panel Sets: " + prnInfo[3]);
		recorderPanel.prnUseLabel.setText("Remaining Retransfer Sheet Panels: " + prnInfo[4]);
		// Each level check turns an opaque label red when its value is below 5 and dark grey
		// otherwise. For example, bin field 1 of "3" paints the bin level red. Every field checked
		// must parse as an int, or the call throws part way through.
		if(Integer.parseInt(binInfo[1])<5){
			recorderPanel.binLvlLabel.setBackground(Color.RED);
		}else{
			recorderPanel.binLvlLabel.setBackground(Color.DARK_GRAY);
		}
		if(Integer.parseInt(prnInfo[2])<5){
			recorderPanel.prnNumLabel.setBackground(Color.RED);
		}else{
			recorderPanel.prnNumLabel.setBackground(Color.DARK_GRAY);
		}
		// Low values in printer fields 3 and 4 also open the warning window, again on every update
		// while they stay under 5.
		if(Integer.parseInt(prnInfo[3])<5){
			recorderPanel.prnDReLabel.setBackground(Color.RED);
			ww.warning("Please prepare to replace the printer ink.");
		}else{
			recorderPanel.prnDReLabel.setBackground(Color.DARK_GRAY);
		}
		if(Integer.parseInt(prnInfo[4])<5){
			recorderPanel.prnUseLabel.setBackground(Color.RED);
			ww.warning("Please prepare to replace the printer transfer.");
		}else{
			recorderPanel.prnUseLabel.setBackground(Color.DARK_GRAY);
		}
	}
	
	/**
	 * info is "location#detail". Both parts go into the red status line on the loading tab, and
	 * the lists are left as they are.
	 */
	public void diskReadingEro503(String info) {
		String[] entries = info.split("#");
		readerPanel.loadInfoLab.setForeground(Color.RED);
		readerPanel.loadInfoLab.setText("Error at CD/DVD"+entries[0]+": "+entries[1]+", please check CD/DVD in output bin, the system might have encountered a broken CD/DVD.");	
	}
	
	/**
	 * Same "location#detail" format and red status line as the 503 case, with a different hint
	 * about the disc.
	 */
	public void diskReadingEro508(String info) {
		String[] entries = info.split("#");
		readerPanel.loadInfoLab.setForeground(Color.RED);
		readerPanel.loadInfoLab.setText("Error at CD/DVD"+entries[0]+": "+entries[1]+", please check CD/DVD in output bin, the system might have encountered an incorrect CD/DVD, or the CD/DVD is incorrectly placed in bin.");	
	}

	/**
	 * info is a list of '@'-separated "time#location#code" records, or has "No New Information" as
	 * its first part, which is shown as plain text. Otherwise each record becomes one paragraph:
	 * code 503 and 508 get their own text and any other code a generic one. For example,
	 * "t1#A#503@t2#B#9" gives two paragraphs.
	 */
	public void errorDisplay(String info) {
		String[] temps = info.split("@");
		String[] entries;
		if(temps[0].equals("No New Information")){
			JOptionPane.showMessageDialog(this, temps[0]);
		}else{
			// A message that starts with <HTML> is rendered by Swing as HTML, so each <P> record
			// shows as its own paragraph in the dialog.
			String msg = "<HTML>";
			for(int i=0;i<temps.length;i++){
				entries = temps[i].split("#");
				msg += "<P>Time: "+entries[0]+" CD/DVD Location: "+entries[1]+" Info: ";
				if(entries[2].equals("503")){
					msg +="System couldn't retrieve information from the CD/DVD.</P>";
				}else if(entries[2].equals("508")){
					msg +="System couldn't read CD/DVD, system might have encountered an incorrect CD/DVD, or the CD/DVD is incorrectly placed in bin.</P>";
				}else{
					msg +="Unknow Exception, please check the CD/DVD manually, and try it again</P>";
				}
			}
			msg +="</HTML>";
			JOptionPane.showMessageDialog(this, msg);
		}
	}

	//MailListener Methods
	
	public void postMail(String host,String from, String to, String auth, String user, String pwd) {
		// The fields are joined in a fixed order with '#' between them, so a '#' inside any value
		// would add an extra field. The dialog is hidden only after sendMessage returns.
		messageClient.sendMessage("042",host+"#"+from+"#"+to+"#"+auth+"#"+user+"#"+pwd);
		mailDialog.setVisible(false);
	}
	
	//------------------------------------------------------------ Inner Class For LoginPanel
	private static class LoginPanel extends JPanel implements ActionListener{
		
		/**
		 * Translucent login box holding the host and port inputs. It slides between fully above
		 * the panel and y -10, driven by a Swing timer, and starts the connect through its owner.
		 */
		private static final long serialVersionUID = 20080402114400L;

		/**
		 * Direction of the slide: true moves the box up out of view, and false moves it down into
		 * view.
		 */
		private boolean hidden = false;
		/**
		 * Current top edge. Timer ticks keep it between -dimension.height (fully above the panel)
		 * and -10 (shown).
		 */
		private int currentY = -10;
		private Dimension dimension = null;
		/**
		 * An alpha of 200 out of 255 lets whatever lies behind the box show through faintly.
		 */
		private Color bgColor = new Color(102,0,0,200);
		
		private Font font = new Font("Arial",Font.BOLD,12);
		private JLabel addressLabel = null;
		private JLabel messageLabel = null;
		
		private JTextField hostField = null;
		private JTextField portField = null;
		
		private JButton connectBut = null;
		private JButton resetBut = null;
		
		/**
		 * Fires every 32 ms on the event dispatch thread, and this object handles each tick in
		 * actionPerformed.
		 */
		private Timer timer = null;
		
		private final MDSPanel owner;
		
		private LoginPanel(MDSPanel owner,Dimension dimension){
			this.owner = owner;
			timer = new Timer(32,this);
			this.dimension = dimension;
			setSize(this.dimension);
			setPreferredSize(this.dimension);
			setMaximumSize(this.dimension);
			setMinimumSize(this.dimension);
			setLayout(null);
			// (w*2 - w)/2 equals w/2. Since the box is half its owner's width, this centres it: a
			// 512 px box sits at x 256 inside 1024.
			setLocation((this.dimension.width*2-this.dimension.width)/2,currentY);
			setupPanel();
		}
		
		/**
		 * Restarting the timer makes the next tick recompute x from the new width and clamp y to
		 * the new height. A box at rest passes its limit within one tick and stops again.
		 */
		private void setPanelSize(Dimension dimension){
			this.dimension = dimension;
			setSize(this.dimension);
			if(!timer.isRunning()) timer.start();
			// Child positions are offsets from the box centre, using the same formulas as
			// setupPanel, so the inputs stay centred after a resize.
			addressLabel.setLocation(this.dimension.width/2-170,this.dimension.height/2-50);
			hostField.setLocation(this.dimension.width/2-10,this.dimension.height/2-50);
			portField.setLocation(this.dimension.width/2+95,this.dimension.height/2-50);
			connectBut.setLocation(this.dimension.width/2-110,this.dimension.height/2);
			resetBut.setLocation(this.dimension.width/2+10,this.dimension.height/2);
			messageLabel.setSize(this.dimension.width-20,20);
			messageLabel.setLocation(10,this.dimension.height/2-75);
		}
		
		private void setupPanel(){
			addressLabel = new JLabel("MDS Server Host");
			addressLabel.setForeground(Color.WHITE);
			addressLabel.setFont(font);
			addressLabel.setHorizontalAlignment(JLabel.RIGHT);
			addressLabel.setSize(150,20);
			addressLabel.setLocation(dimension.width/2-170,dimension.height/2-50);
			add(addressLabel,0);
			
			hostField = new JTextField();
			hostField.setSize(100,20);
			hostField.setLocation(dimension.width/2-10,dimension.height/2-50);
			add(hostField,1);
			
			portField = new JTextField();
			portField.setSize(35,20);
			portField.setLocation(dimension.width/2+95,dimension.height/2-50);
			add(portField,2);
			
			connectBut = new JButton("Connect");
			connectBut.setSize(100,25);
			connectBut.setLocation(dimension.width/2-110,dimension.height/2);
			connectBut.addActionListener(this);
			add(connectBut,3);
			
			resetBut = new JButton("Reset");
			resetBut.setSize(100,25);
			resetBut.setLocation(dimension.width/2+10,dimension.height/2);
			resetBut.addActionListener(this);
			add(resetBut,4);
			
			messageLabel = new JLabel();
			messageLabel.setForeground(Color.WHITE);
			messageLabel.setFont(font);
			messageLabel.setHorizontalAlignment(JLabel.CENTER);
			messageLabel.setSize(dimension.width-20,20);
			messageLabel.setLocation(10,dimension.height/2-75);
			add(messageLabel,5);
		}
		
		/**
		 * Only sets the direction and starts the timer. The inputs stay disabled from the connect
		 * attempt that led here.
		 */
		private void hiddenPanel(){
			hidden = true;
			timer.start();
		}
		
		/**
		 * Clears and re-enables the inputs before sliding back down, so each new login starts with
		 * empty fields and no old message.
		 */
		private void unhiddenPanel(){
			messageLabel.setText(null);
			hostField.setText(null);
			portField.setText(null);
			hostField.setEnabled(true);
			portField.setEnabled(true);
			connectBut.setEnabled(true);
			resetBut.setEnabled(true);
			hidden = false;
			timer.start();
		}
		
		/**
		 * Draws a rounded box with 10 px corners in the translucent colour, then a white outline
		 * on the same rectangle.
		 */
		protected void paintComponent(Graphics g){
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(bgColor);
			g2.fillRoundRect(0,0,dimension.width-1,dimension.height-1,10,10);
			g2.setColor(Color.WHITE);
			g2.drawRoundRect(0,0,dimension.width-1,dimension.height-1,10,10);
		}
		
		// ActionListener Method
		public void actionPerformed(ActionEvent e){
			// The timer and both buttons share this handler, so the branches check the event
			// source in turn.
			Object source = e.getSource();
			// Inputs are disabled first so no second connect can start while this one runs. Every
			// failure path re-enables them, while success leaves them disabled until
			// unhiddenPanel.
			if(source.equals(connectBut)){
				hostField.setEnabled(false);
				portField.setEnabled(false);
				connectBut.setEnabled(false);
				resetBut.setEnabled(false);
				messageLabel.setText(null);
				try{
					String host = hostField.getText();
					String port = portField.getText();
					// Integer.parseInt throws NumberFormatException for a blank or non-numeric
					// port, which lands in the catch below with the "Unknown host" message.
					owner.connectMsgServer(host,Integer.parseInt(port));
					// A null client after connectMsgServer is taken as a refused or failed
					// connection, and the message names the host and port tried.
					if(owner.messageClient==null){
						messageLabel.setText("Unable to connect to host "+host+" on port "+port);
						hostField.setEnabled(true);
						portField.setEnabled(true);
						connectBut.setEnabled(true);
						resetBut.setEnabled(true);
					}
				}catch (Exception ex){
					messageLabel.setText("Unknown host name or port number");
					hostField.setEnabled(true);
					portField.setEnabled(true);
					connectBut.setEnabled(true);
					resetBut.setEnabled(true);
				}
			}else if(source.equals(resetBut)){
				messageLabel.setText(null);
				hostField.setText(null);
				portField.setText(null);
			}else if(source.equals(timer)){
				currentY = currentY + (hidden?-10:10);
				if(currentY<=-dimension.height){
					timer.stop();
					currentY = -dimension.height;
				}else if(currentY>=-10){
					timer.stop();
					currentY = -10;
				}
				setLocation((dimension.width*2-dimension.width)/2,currentY);
			}
			// Runs after every event, not only ticks, so the owner repaints the area the box moved
			// out of.
			owner.refresh();
		}
		
	}
	//----------------------------------------------------------Inner Class For TitlePanel
	private static class TitlePanel extends JPanel implements ActionListener{
		
		/**
		 * Fixed 50 px title bar. Its type label and Logout button stay hidden until
		 * serverConnected reveals them, and this bar's own handler hides them again.
		 */
		private static final long serialVersionUID = 20080402153035L;
		
		private Dimension dimension = null;
		
		private JLabel titleLabel = new JLabel("Pukka-J Medical Disk Service");
		private JLabel typeLabel = null;
		private JButton disConnectBut = null;
		private final MDSPanel owner;
		
		private TitlePanel(MDSPanel owner,Dimension dimension){
			this.owner = owner;
			this.dimension = dimension;
			setSize(this.dimension);
			setPreferredSize(this.dimension);
			setMaximumSize(this.dimension);
			setMinimumSize(this.dimension);
			setBackground(new Color(102,0,0));
			setLayout(null);
			setLocation(0,0);
			setupPanel();
			
		}
		
		/**
		 * Only the right-hand items move. They stay pinned 200 px and 95 px from the right edge,
		 * while the title text keeps x 10.
		 */
		private void setPanelSize(Dimension dimension){
			this.dimension = dimension;
			setSize(this.dimension);
			typeLabel.setLocation(this.dimension.width-200,10);
			disConnectBut.setLocation(this.dimension.width-95,10);
		}
		
		private void setupPanel(){
			
			titleLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,25));
			titleLabel.setForeground(Color.WHITE);
			titleLabel.setSize(350,30);
			titleLabel.setLocation(10,10);
			add(titleLabel,0);
			
			// The initial text is replaced by serverConnected before the label is ever shown.
			typeLabel = new JLabel("Recorder");
			typeLabel.setHorizontalAlignment(JLabel.RIGHT);
			typeLabel.setVerticalAlignment(JLabel.CENTER);
			typeLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,20));
			typeLabel.setForeground(Color.WHITE);
			typeLabel.setSize(100,30);
			typeLabel.setLocation(dimension.width-200,10);
			typeLabel.setVisible(false);
			add(typeLabel,1);
				
			disConnectBut = new JButton("Logout");
			disConnectBut.setSize(80,30);
			disConnectBut.setLocation(dimension.width-95,10);
			disConnectBut.setVisible(false);
			disConnectBut.addActionListener(this);
			add(disConnectBut,2);
			
		}
		
		// ActionListener Method
		
		public void actionPerformed(ActionEvent e) {
			// Logs out locally: it hides the console and title items, drops the owner's client
			// reference and slides the login box back, the same steps as serverDisconnected.
			if(e.getSource().equals(disConnectBut)){
				typeLabel.setVisible(false);
				disConnectBut.setVisible(false);
				owner.recorderPanel.setVisible(false);
				owner.readerPanel.setVisible(false);
				owner.messageClient = null;
				owner.loginPanel.unhiddenPanel();
			}
		}
		
	}
	
	//------------------------------------------------------------ Inner Class For RecorderPanel
	
	private static class RecorderPanel extends JPanel implements ActionListener{
		
		/**
		 * Exporter console with four tabs for scan progress, export progress, messages and
		 * settings, built once in setupPanel and resized in setPanelSize. MDSPanel writes into its
		 * fields directly, and its buttons send settings or open the mail dialog through owner.
		 */
		private static final long serialVersionUID = 20080402160915L;
		
		/**
		 * Read by MDSPanel.rcMessage. When false, incoming maintenance messages are dropped.
		 */
		private boolean displayMessage = true;
		private ButtonGroup setButtonGroup = null;
		/**
		 * Rows in the '|' format ScanCellRenderer parses, written and removed by MDSPanel's
		 * scanned…RC callbacks.
		 */
		private volatile DefaultListModel scanModel = null;
		/**
		 * Image-order rows in the three-field format RecCellRenderer parses. recProModel below
		 * holds production orders in the same format.
		 */
		private volatile DefaultListModel recImgModel = null;
		private volatile DefaultListModel recProModel = null;
		private volatile DefaultListModel messageModel = null;
		
	   	private Dimension dimension = null;
	   	
	   	private JButton displayBut = null;
	   	private JButton deleteBut = null;
	   	private JButton settingReqBut = null;
	   	private JButton mailSettingBut = null;
	   	private JCheckBox setViewBox = null;
	   	private JCheckBox setEncyBox = null;
	   	private JCheckBox setPassBox = null;
	   	private JCheckBox setAnonBox = null;
	   	private JCheckBox setDVDOBox = null;
	   	private JCheckBox recPatNBox = null;
	   	private JCheckBox recPatIBox = null;
	   	private JCheckBox recStuIBox = null;
	   	private JCheckBox recAnoIBox = null;
	   	private JCheckBox recSexBox = null;
	   	private JCheckBox recBodBox = null;
	   	private JCheckBox recUidBox = null;
	   	private JCheckBox recSrcBox = null;
	   	private JCheckBox recAetsBox = null;
	   	private JCheckBox recProcBox = null;
	   	private JCheckBox recSDesBox = null;
	   	private JCheckBox recSStaBox = null;
	   	private JCheckBox recSTimBox = null;
	   	private JCheckBox recPathBox = null;
	   	private JCheckBox recModsBox = null;
	   	private JCheckBox recRefsBox = null;
	   	private JComboBox setCDSiBox = null;
	   	private JComboBox setDVSiBox = null;
	   	private JComboBox recBinBox = null;
	   	private JLabel scanMode = null;
	   	private JLabel scanPJHmeLabel = null;
	   	private JLabel scanPJSrcLabel = null;
	   	private JLabel scanPJDcmLabel = null;
	   	private JLabel scanPJRdbLabel = null;
	   	private JLabel scanDSName = null;
	   	private JLabel scanDSType = null;
	   	private JLabel scanDSLogin = null;
	   	private JLabel scanDSTimeOut = null;
	   	private JLabel scanDBDriver = null;
	   	private JLabel scanDBUser = null;
	   	private JLabel scanDBPwd = null;
	   	private JLabel scanDataAccp = null;
	   	private JLabel scanCDSize = null;
	   	private JLabel scanDVDSize = null;
	   	private JLabel scanDVDon = null;
	   	private JLabel scanEncry = null;
	   	private JLabel scanPwd = null;
	   	private JLabel scanViewer = null;
	   	private JLabel scananoy = null;
	   	private JLabel scanPwdStr = null;
	   	private JLabel scanAnoyStr = null;
	   	private JLabel scanAnoyID = null;
	   	private JLabel scanCircle = null;
	   	private JLabel scanModeInfo = null;
	   	private JLabel scanCurrInfo = null;
	   	private JLabel recCID = null;
	   	private JLabel recXMLDir = null;
	   	private JLabel recLabDir = null;
	   	private JLabel recHost = null;
	   	private JLabel recPort = null;
	   	private JLabel recPNM = null;
	   	private JLabel recPID = null;
	   	private JLabel recSID = null;
	   	private JLabel recANO = null;
	   	private JLabel recSEX = null;
	   	private JLabel recDOB = null;
	   	private JLabel recUID = null;
	   	private JLabel recSRC = null;
	   	private JLabel recAES = null;
	   	private JLabel recPRC = null;
	   	private JLabel recSDE = null;
	   	private JLabel recSST = null;
	   	private JLabel recSTM = null;
	   	private JLabel recPAH = null;
	   	private JLabel recMOD = null;
	   	private JLabel recREF = null;
	   	private JLabel recBinNum = null;
	   	private JLabel binNumLabel = null;
	   	private JLabel binLvlLabel = null;
	   	private JLabel binDReLabel = null;
	   	private JLabel binUseLabel = null;
	   	private JLabel prnNumLabel = null;
	   	private JLabel prnLvlLabel = null;
	   	private JLabel prnDReLabel = null;
	   	private JLabel prnUseLabel = null;
	   	private JLabel recModeInfo = null;
	   	private JList scanList = null;
	   	private JList recImgList = null;
	   	private JList recProList = null;
	   	private JList messageList = null;
	   	private JPanel scannerPanel = null;
	   	private JPanel scannerLeftPanel = null;
	   	private JPanel scannerRightPanel = null;
	   	private JPanel recorderPanel = null;
	   	private JPanel recorderLeftPanel = null;
	   	private JPanel recorderRightPanel = null;
	   	private JPanel messagePanel = null;
	   	private JPanel settingPanel = null;
	   	private JPanel settingTopPanel = null;
	   	private JPanel settingBotPanel = null;
	   	private JRadioButton setStuM = null;
	   	private JRadioButton setPatM = null;
	   	private JScrollPane scanScrollPane = null;
	   	private JScrollPane recImgScrPane = null;
	   	private JScrollPane recProScrPane = null;
	   	private JScrollPane messageScrollPane = null;
	   	private JTabbedPane tabbedPane = null;
	   	private JTextField setPJHomeField = null;
	   	private JTextField setPJSrcField = null;
	   	private JTextField setPJDicomField = null;
	   	private JTextField setPJRDBMField = null;
	   	private JTextField setDSNaField = null;
	   	private JTextField setDSTyField = null;
	   	private JPasswordField setDSLoField = null;
	   	private JTextField setDSTiField = null;
	   	private JTextField setDbDrField = null;
	   	private JTextField setDbUsField = null;
	   	private JPasswordField setDbPwField = null;
	   	private JTextField setAcpTField = null;
	   	private JPasswordField setPwdSField = null;
	   	private JTextField setAnoSField = null;
	   	private JTextField setAnoIField = null;
	   	private JTextField setScnTField = null;
	   	private JTextField recRecIDField = null;
	   	private JTextField recHtField = null;
	   	private JTextField recPtField = null;
	   	private JTextField recXMLField = null;
	   	private JTextField recLabField = null;
	   	private ScanCellRenderer scanRenderer = null;
	   	private SettingLabel setModeLabel = null;
	   	private SettingLabel setPJHoLabel = null;
	   	private SettingLabel setPJSrLabel = null;
	   	private SettingLabel setPJDcLabel = null;
	   	private SettingLabel setPJDbLabel = null;
	   	private SettingLabel setDSNaLabel = null;
	   	private SettingLabel setDSTyLabel = null;
	   	private SettingLabel setDSLoLabel = null;
	   	private SettingLabel setDSTiLabel = null;
	   	private SettingLabel setDbDrLabel = null;
	   	private SettingLabel setDbUsLabel = null;
	   	private SettingLabel setDbPwLabel = null;
	   	private SettingLabel setApCDLabel = null;
	   	private SettingLabel setApDVLabel = null;
	   	private SettingLabel setMed1Label = null;
	   	private SettingLabel setMed2Label = null;
	   	private SettingLabel setDVONLabel = null;
	   	private SettingLabel setApAgLabel = null;
	   	private SettingLabel setSanTLabel = null;
	   	private SettingLabel recRecIDLab = null;
	   	private SettingLabel recRecBiLab = null;
	   	private SettingLabel recRecHtLab = null;
	   	private SettingLabel recRecPtLab = null;
	   	private SettingLabel recXMLLabel = null;
	   	private SettingLabel recLabLabel = null;
	   	private RecCellRenderer recRenderer = null;
	   	private SettingLabel recCov1Label = null;
	   	private SettingLabel recCov2Label = null;
	   	private SettingLabel recCov3Label = null;
	   	private SettingLabel recCov4Label = null;
	   	
	   	/**
	   	 * Lets the buttons reach MDSPanel's client, its mail dialog and getRCConfigUpdateInfo.
	   	 */
	   	private final MDSPanel owner;
		
	   	private RecorderPanel(MDSPanel owner,Dimension dimension){
			this.owner = owner;
			this.dimension = dimension;
			setSize(this.dimension);
			setPreferredSize(this.dimension);
			setMaximumSize(this.dimension);
			setMinimumSize(this.dimension);
			setBorder(BorderFactory.createTitledBorder("MDS Media Exporter"));
			setLayout(null);
			setLocation(0,50);
			setupPanel();
		}
		
		/**
		 * Recomputes every child bound from the new size with the same formulas as the create
		 * methods. For example, at 1024x718 the tab area is 1004x688, the left column 334x658, and
		 * the right column starts at x 334 and is 663 wide.
		 */
		private void setPanelSize(Dimension dimension){	
			this.dimension = dimension;
			setSize(this.dimension);
			tabbedPane.setSize(new Dimension(this.dimension.width-20,this.dimension.height-30));
			
			// getSize returns a copy, so size can be changed as scratch without affecting
			// tabbedPane.
			Dimension size = tabbedPane.getSize();
			int width = size.width;
				size.width = width/3;
				size.height = size.height-30;
			
			scannerLeftPanel.setSize(size);
			scanMode.setSize(size.width-20,20);
			scanPJHmeLabel.setSize(size.width-20,20);
			scanPJSrcLabel.setSize(size.width-20,20);
			scanPJDcmLabel.setSize(size.width-20,20);
			scanPJRdbLabel.setSize(size.width-20,20);
			scanDSName.setSize(size.width-20,20);
		   	scanDSType.setSize(size.width-20,20);
		   	scanDSLogin.setSize(size.width-20,20);
		   	scanDSTimeOut.setSize(size.width-20,20);
		   	scanDBDriver.setSize(size.width-20,20);
		   	scanDBUser.setSize(size.width-20,20);
		   	scanDBPwd.setSize(size.width-20,20);
		   	scanDataAccp.setSize(size.width-20,20);
		   	scanCDSize.setSize(size.width-20,20);
		   	scanDVDSize.setSize(size.width-20,20);
		   	scanDVDon.setSize(size.width-20,20);
		   	scanEncry.setSize(size.width-20,20);
		   	scanPwd.setSize(size.width-20,20);
		   	scanViewer.setSize(size.width-20,20);
		   	scananoy.setSize(size.width-20,20);
		   	scanPwdStr.setSize(size.width-20,20);
		   	scanAnoyStr.setSize(size.width-20,20);
		   	scanAnoyID.setSize(size.width-20,20);
		   	scanCircle.setSize(size.width-20,20);
		   	recCID.setSize(size.width-20,20);
		   	recXMLDir.setSize(size.width-20,20);
		   	recLabDir.setSize(size.width-20,20);
		   	recHost.setSize(size.width-20,20);
		   	recPort.setSize(size.width-20,20);
		   	recPNM.setSize(size.width-20,20);
		   	recPID.setSize(size.width-20,20);
		   	recSID.setSize(size.width-20,20);
		   	recANO.setSize(size.width-20,20);
		   	recSEX.setSize(size.width-20,20);
		   	recDOB.setSize(size.width-20,20);
		   	recUID.setSize(size.width-20,20);
		   	recSRC.setSize(size.width-20,20);
		   	recAES.setSize(size.width-20,20);
		   	recPRC.setSize(size.width-20,20);
		   	recSDE.setSize(size.width-20,20);
		   	recSST.setSize(size.width-20,20);
		   	recSTM.setSize(size.width-20,20);
		   	recPAH.setSize(size.width-20,20);
		   	recMOD.setSize(size.width-20,20);
		   	recREF.setSize(size.width-20,20);
		   	recBinNum.setSize(size.width-20,20);
			
			recorderLeftPanel.setSize(size);
			scannerRightPanel.setLocation(size.width,0);
			recorderRightPanel.setLocation(size.width,0);
			
			// The right column takes whatever the left third leaves, minus 7 px, and the same size
			// serves both the scan and the export right columns.
			size.width = width - size.width-7;		
			scannerRightPanel.setSize(size);
			scanModeInfo.setSize(size.width-20,20);
			scanCurrInfo.setSize(size.width-20,20);
			scanList.setSize(size.width-20,size.height-80);
			scanScrollPane.setSize(size.width-20,size.height-80);
			
			// Image orders get the upper half of the right column, and production orders fill the
			// rest below a 5 px gap. At a height of 658, the image list is 329 px at y 45 and the
			// production list starts at y 379 and is 269 px tall.
			int height = size.height/2;
			recModeInfo.setSize(size.width-20,20);
			recImgList.setSize(size.width-20,height);
			recImgScrPane.setSize(size.width-20,height);
			int tempY = recImgScrPane.getLocation().y+height+5;
			recProList.setSize(size.width-20,size.height-tempY-10);
			recProScrPane.setSize(size.width-20,size.height-tempY-10);
			recProScrPane.setLocation(10,tempY);
			recorderRightPanel.setSize(size);
			
			// The messages and settings tabs use the full tab area less 7 px by 70 px, for example
			// 997x618, leaving room for their buttons underneath.
			size = tabbedPane.getSize();
			size.width = size.width-7;		
			size.height = size.height-70;
			
			messageList.setSize(size);
			messageScrollPane.setSize(size);
			displayBut.setLocation(5, size.height+5);
			deleteBut.setLocation(110, size.height+5);
			
			size = new Dimension(size.width,size.height/2);
			settingTopPanel.setSize(size);
			
			// Here tempY holds a column width, not a y position: (997-15)/2 = 491 for full-column
			// items and (491-5)/2 = 243 for half-column ones.
			tempY = (size.width-15)/2;
			setModeLabel.setLabelSize(tempY,20);
			setPJHoLabel.setLabelSize(tempY,20);
			setPJSrLabel.setLabelSize(tempY,20);
			setPJDcLabel.setLabelSize(tempY,20);
			setPJDbLabel.setLabelSize(tempY,20);
			setDSNaLabel.setLabelSize((tempY-5)/2,20);
			setDSTyLabel.setLabelSize((tempY-5)/2,20);
			setDSLoLabel.setLabelSize((tempY-5)/2,20);
			setDSTiLabel.setLabelSize((tempY-5)/2,20);
			setDbDrLabel.setLabelSize(tempY,20);
			setDbUsLabel.setLabelSize((tempY-5)/2,20);
			setDbPwLabel.setLabelSize((tempY-5)/2,20);
			setApCDLabel.setLabelSize((tempY-5)/2,20);
			setApDVLabel.setLabelSize((tempY-5)/2,20);
			setApAgLabel.setLabelSize((tempY-5)/2,20);
			setSanTLabel.setLabelSize((tempY-5)/2,20);
			setDVONLabel.setLabelSize((tempY-5)/2,20);
			setMed1Label.setLabelSize(size.width-10,20);
			setMed2Label.setLabelSize(size.width-10,20);
			
			// Only the items in the middle and right columns move, since their x depends on the
			// width. Items in the first column keep x 5.
			setPJHoLabel.setLocation(tempY+10,20);
			setPJDcLabel.setLocation(tempY+10,50);
			setDSNaLabel.setLocation(tempY+10,80);
			setDSTyLabel.setLocation(tempY+15+(tempY-5)/2,80);
			setDSTiLabel.setLocation(10+(tempY-5)/2,110);
			setDbDrLabel.setLocation(tempY+10,110);
			setDbPwLabel.setLocation(10+(tempY-5)/2,140);
			setApCDLabel.setLocation(tempY+10,140);
			setApDVLabel.setLocation(tempY+15+(tempY-5)/2,140);
			setSanTLabel.setLocation(10+(tempY-5)/2,170);
			setDVONLabel.setLocation(tempY+15+(tempY-5)/2,170);
			
			settingBotPanel.setSize(size);
			settingBotPanel.setLocation(0,size.height);
			
			recRecIDLab.setLabelSize((tempY-5)/2,20);
			recRecBiLab.setLabelSize((tempY-5)/2,20);
			recRecHtLab.setLabelSize((tempY-5)/2,20);
			recRecPtLab.setLabelSize((tempY-5)/2,20);
			binNumLabel.setSize((tempY-5)/2,20);
			binLvlLabel.setSize((tempY-5)/2,20);
			binDReLabel.setSize((tempY-5)/2,20);
			binUseLabel.setSize((tempY-5)/2,20);
			prnNumLabel.setSize((tempY-5)/2,20);
			prnLvlLabel.setSize((tempY-5)/2,20);
			prnDReLabel.setSize((tempY-5)/2,20);
			prnUseLabel.setSize((tempY-5)/2,20);
			recXMLLabel.setLabelSize(tempY,20);
			recLabLabel.setLabelSize(tempY,20);
			recCov1Label.setLabelSize(size.width-10,20);
			recCov2Label.setLabelSize(size.width-10,20);
			recCov3Label.setLabelSize(size.width-10,20);
			recCov4Label.setLabelSize(size.width-10,20);
			
			recRecBiLab.setLocation(10+(tempY-5)/2,20);
			recRecHtLab.setLocation(tempY+10,20);
			recRecPtLab.setLocation(tempY+15+(tempY-5)/2,20);
			binLvlLabel.setLocation(10+(tempY-5)/2,200);
			binDReLabel.setLocation(tempY+10,200);
			binUseLabel.setLocation(tempY+15+(tempY-5)/2,200);
			prnLvlLabel.setLocation(10+(tempY-5)/2,230);
			prnDReLabel.setLocation(tempY+10,230);
			prnUseLabel.setLocation(tempY+15+(tempY-5)/2,230);
			recLabLabel.setLocation(tempY+10,50);
			
			// The buttons sit 5 px below the settings area, which is 70 px shorter than the tab
			// area.
			settingReqBut.setLocation(5, tabbedPane.getSize().height-70+5);
			mailSettingBut.setLocation(160, tabbedPane.getSize().height-70+5);
			
		}
		
		/**
		 * Builds the scan tab from tabbedPane's current size, so setupPanel must size tabbedPane
		 * before calling it. The left column lists the settings 25 px apart from y 20, and the
		 * right column shows the status lines and the row list.
		 */
		private JPanel createScannerPanel(){
			scannerPanel = new JPanel();
			scannerPanel.setLayout(null);
			Dimension size = tabbedPane.getSize();
			int width = size.width;
				size.width = width/3;
				size.height = size.height-30;
			
			scannerLeftPanel = new JPanel();
			scannerLeftPanel.setSize(size);
			scannerLeftPanel.setPreferredSize(size);
			scannerLeftPanel.setMaximumSize(size);
			scannerLeftPanel.setMinimumSize(size);
			scannerLeftPanel.setLayout(null);
			scannerLeftPanel.setLocation(0,0);
			scannerLeftPanel.setBorder(BorderFactory.createTitledBorder("Data Scan Informaion"));
			scannerPanel.add(scannerLeftPanel,0);
			
			scanMode = new JLabel("Scan Mode: ");
			scanMode.setSize(size.width-20,20);
			scanMode.setLocation(10,20);
			scannerLeftPanel.add(scanMode,0);
			
			scanPJHmeLabel = new JLabel("Pukka-J Home: ");
			scanPJHmeLabel.setSize(size.width-20,20);
			scanPJHmeLabel.setLocation(10,45);
			scannerLeftPanel.add(scanPJHmeLabel,1);
			
			scanPJSrcLabel = new JLabel("Pukka-J Source: ");
			scanPJSrcLabel.setSize(size.width-20,20);
			scanPJSrcLabel.setLocation(10,70);
			scannerLeftPanel.add(scanPJSrcLabel,2);
			
			scanPJDcmLabel = new JLabel("Pukka-J Dicom: ");
			scanPJDcmLabel.setSize(size.width-20,20);
			scanPJDcmLabel.setLocation(10,95);
			scannerLeftPanel.add(scanPJDcmLabel,3);
			
			scanPJRdbLabel = new JLabel("Pukka-J RDBM: ");
			scanPJRdbLabel.setSize(size.width-20,20);
			scanPJRdbLabel.setLocation(10,120);
			scannerLeftPanel.add(scanPJRdbLabel,4);
			
			scanDSName = new JLabel("Data Source Name: ");
			scanDSName.setSize(size.width-20,20);
			scanDSName.setLocation(10,145);
			scannerLeftPanel.add(scanDSName,5);
			
		   	scanDSType = new JLabel("Data Source Type: ");
		   	scanDSType.setSize(size.width-20,20);
			scanDSType.setLocation(10,170);
			scannerLeftPanel.add(scanDSType,6);
		   	
		   	scanDSLogin = new JLabel("Data Source Login: ");
		   	scanDSLogin.setSize(size.width-20,20);
			scanDSLogin.setLocation(10,195);
			scannerLeftPanel.add(scanDSLogin,7);
		   	
		   	scanDSTimeOut = new JLabel("Data Source Timeout: ");
		   	scanDSTimeOut.setSize(size.width-20,20);
			scanDSTimeOut.setLocation(10,220);
			scannerLeftPanel.add(scanDSTimeOut,8);
		   	
		   	scanDBDriver = new JLabel("Database Driver: ");
		   	scanDBDriver.setSize(size.width-20,20);
			scanDBDriver.setLocation(10,245);
			scannerLeftPanel.add(scanDBDriver,9);
			
			scanDBUser = new JLabel("Database User: ");
			scanDBUser.setSize(size.width-20,20);
			scanDBUser.setLocation(10,270);
			scannerLeftPanel.add(scanDBUser,10);
		   	
		   	scanDBPwd = new JLabel("Database Password: ");
		   	scanDBPwd.setSize(size.width-20,20);
			scanDBPwd.setLocation(10,295);
			scannerLeftPanel.add(scanDBPwd,11);
			
			scanDataAccp = new JLabel("Data accept age(millisecond): ");
			scanDataAccp.setSize(size.width-20,20);
			scanDataAccp.setLocation(10,320);
			scannerLeftPanel.add(scanDataAccp,12);
			
			scanCDSize = new JLabel("Accept CD Size: ");
			scanCDSize.setSize(size.width-20,20);
			scanCDSize.setLocation(10,345);
			scannerLeftPanel.add(scanCDSize,13);
			
			scanDVDSize = new JLabel("Accept DVD Size: ");
			scanDVDSize.setSize(size.width-20,20);
			scanDVDSize.setLocation(10,370);
			scannerLeftPanel.add(scanDVDSize,14);
			
			scanDVDon = new JLabel("DVD status: ");
			scanDVDon.setSize(size.width-20,20);
			scanDVDon.setLocation(10,395);
			scannerLeftPanel.add(scanDVDon,15);
			
			scanEncry = new JLabel("Encryption: ");
			scanEncry.setSize(size.width-20,20);
			scanEncry.setLocation(10,420);
			scannerLeftPanel.add(scanEncry,16);
			
			scanPwd = new JLabel("Password protected: ");
			scanPwd.setSize(size.width-20,20);
			scanPwd.setLocation(10,445);
			scannerLeftPanel.add(scanPwd,17);
			
			scanViewer = new JLabel("With Pukka-J Viewer: ");
			scanViewer.setSize(size.width-20,20);
			scanViewer.setLocation(10,470);
			scannerLeftPanel.add(scanViewer,18);
			
			scananoy = new JLabel("CD with anonymous: ");
			scananoy.setSize(size.width-20,20);
			scananoy.setLocation(10,495);
			scannerLeftPanel.add(scananoy,19);
			
			scanPwdStr = new JLabel("CD Password: ");
			scanPwdStr.setSize(size.width-20,20);
			scanPwdStr.setLocation(10,520);
			scannerLeftPanel.add(scanPwdStr,20);
			
			scanAnoyStr = new JLabel("Anonymous Name: ");
			scanAnoyStr.setSize(size.width-20,20);
			scanAnoyStr.setLocation(10,545);
			scannerLeftPanel.add(scanAnoyStr,21);
			
			scanAnoyID = new JLabel("Anonymous ID: ");
			scanAnoyID.setSize(size.width-20,20);
			scanAnoyID.setLocation(10,570);
			scannerLeftPanel.add(scanAnoyID,22);
							
			scanCircle = new JLabel("Scan circling time(millisecond): ");
			scanCircle.setSize(size.width-20,20);
			scanCircle.setLocation(10,595);
			scannerLeftPanel.add(scanCircle,23);
			
			scannerRightPanel = new JPanel();
			// The location uses the left column's width before size.width is reused for the right
			// column's width.
			scannerRightPanel.setLocation(size.width,0);
			size.width = width - size.width-7;		
			scannerRightPanel.setSize(size);
			scannerRightPanel.setPreferredSize(size);
			scannerRightPanel.setMaximumSize(size);
			scannerRightPanel.setMinimumSize(size);
			scannerRightPanel.setLayout(null);
			scannerRightPanel.setBorder(BorderFactory.createTitledBorder("Data Scan Progress"));		
			scannerPanel.add(scannerRightPanel,1);
				
			scanModeInfo = new JLabel("Current Scanning Mode: ");
			scanModeInfo.setHorizontalAlignment(JLabel.CENTER);
			scanModeInfo.setOpaque(true);
			scanModeInfo.setBackground(Color.GRAY);
			scanModeInfo.setForeground(Color.WHITE);
			scanModeInfo.setFont(new Font("Arial",Font.BOLD,12));
			scanModeInfo.setSize(size.width-20,20);
			scanModeInfo.setLocation(10,20);
			scannerRightPanel.add(scanModeInfo,0);
			
			scanCurrInfo = new JLabel("Incoming information will appear here...");
			scanCurrInfo.setHorizontalAlignment(JLabel.CENTER);
			scanCurrInfo.setOpaque(true);
			scanCurrInfo.setBackground(Color.GRAY);
			scanCurrInfo.setForeground(Color.WHITE);
			scanCurrInfo.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
			scanCurrInfo.setSize(size.width-20,20);
			scanCurrInfo.setLocation(10,45);
			scannerRightPanel.add(scanCurrInfo,1);
	   		
	   		scanRenderer = new ScanCellRenderer(this);
			scanModel = new DefaultListModel();
			scanList = new JList(scanModel);
			scanList.setCellRenderer(scanRenderer);
			scanList.setSize(size.width-20,size.height-80);
			// A fixed 40 px row height matches the 40 px cell the renderer paints.
			scanList.setFixedCellHeight(40);
			// No horizontal scroll bar, since each cell is drawn at the list's own width.
			scanScrollPane = new JScrollPane(scanList,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		   	scanScrollPane.setSize(size.width-20,size.height-80);
		   	scanScrollPane.setLocation(10,70);
		   	scannerRightPanel.add(scanScrollPane,2);
		   	
			return scannerPanel;
		}
		
		/**
		 * Same two-column split as the scan tab: export settings on the left, and image and
		 * production order lists on the right sharing one renderer.
		 */
		private JPanel createRecorderPanel(){
			recorderPanel = new JPanel();
			recorderPanel.setLayout(null);
			Dimension size = tabbedPane.getSize();
			int width = size.width;
				size.width = width/3;
				size.height = size.height-30;
			
			recorderLeftPanel = new JPanel();
			recorderLeftPanel.setSize(size);
			recorderLeftPanel.setPreferredSize(size);
			recorderLeftPanel.setMaximumSize(size);
			recorderLeftPanel.setMinimumSize(size);
			recorderLeftPanel.setLayout(null);
			recorderLeftPanel.setLocation(0,0);
			recorderLeftPanel.setBorder(BorderFactory.createTitledBorder("Data Export Information"));
			recorderPanel.add(recorderLeftPanel,0);
			
			recCID = new JLabel("Exporter ID: ");
			recCID.setSize(size.width-20,20);
			recCID.setLocation(10,20);
			recorderLeftPanel.add(recCID,0);
			
			recXMLDir = new JLabel("Exporter Mapping XML Directory: ");
			recXMLDir.setSize(size.width-20,20);
			recXMLDir.setLocation(10,45);
			recorderLeftPanel.add(recXMLDir,1);
			
			recLabDir = new JLabel("Media Label Cover: ");
			recLabDir.setSize(size.width-20,20);
			recLabDir.setLocation(10,70);
			recorderLeftPanel.add(recLabDir,2);
			
			recHost= new JLabel("Exporter Host Name: ");
			recHost.setSize(size.width-20,20);
			recHost.setLocation(10,95);
			recorderLeftPanel.add(recHost,3);
			
		   	recPort = new JLabel("Exporter Port: ");
		   	recPort.setSize(size.width-20,20);
			recPort.setLocation(10,120);
			recorderLeftPanel.add(recPort,4);
			
			recPNM = new JLabel("Label contains Patient Name: ");
			recPNM.setSize(size.width-20,20);
			recPNM.setLocation(10,145);
			recorderLeftPanel.add(recPNM,5);
			
		   	recPID = new JLabel("Label contains Patient ID: ");
		   	recPID.setSize(size.width-20,20);
			recPID.setLocation(10,170);
			recorderLeftPanel.add(recPID,6);
			
			recSID = new JLabel("Label contains Study ID: ");
			recSID.setSize(size.width-20,20);
			recSID.setLocation(10,195);
			recorderLeftPanel.add(recSID,7);
			
		   	recANO = new JLabel("Label contains Anonymous ID: ");
		   	recANO.setSize(size.width-20,20);
			recANO.setLocation(10,220);
			recorderLeftPanel.add(recANO,8);
			
			recSEX = new JLabel("Label contains Sex: ");
			recSEX.setSize(size.width-20,20);
			recSEX.setLocation(10,245);
			recorderLeftPanel.add(recSEX,9);
			
			recDOB = new JLabel("Label contains DOB: ");
			recDOB.setSize(size.width-20,20);
			recDOB.setLocation(10,270);
			recorderLeftPanel.add(recDOB,10);
			
		   	recUID = new JLabel("Label contains UID: ");
		   	recUID.setSize(size.width-20,20);
			recUID.setLocation(10,295);
			recorderLeftPanel.add(recUID,11);
			
			recSRC = new JLabel("Label contains source dir: ");
			recSRC.setSize(size.width-20,20);
			recSRC.setLocation(10,320);
			recorderLeftPanel.add(recSRC,12);
			
			recAES = new JLabel("Label contains AE Titles");
			recAES.setSize(size.width-20,20);
			recAES.setLocation(10,345);
			recorderLeftPanel.add(recAES,13);
			
			recPRC = new JLabel("Label contains Procedure: ");
			recPRC.setSize(size.width-20,20);
			recPRC.setLocation(10,370);
			recorderLeftPanel.add(recPRC,14);
			
			recSDE = new JLabel("Label contains Study Description: ");
			recSDE.setSize(size.width-20,20);
			recSDE.setLocation(10,395);
			recorderLeftPanel.add(recSDE,15);
			
			recSST = new JLabel("Label contains Study Status: ");
			recSST.setSize(size.width-20,20);
			recSST.setLocation(10,420);
			recorderLeftPanel.add(recSST,16);
			
			recSTM = new JLabel("Label contains Study Date: ");
			recSTM.setSize(size.width-20,20);
			recSTM.setLocation(10,445);
			recorderLeftPanel.add(recSTM,17);
			
			recPAH = new JLabel("Label contains copy path: ");
			recPAH.setSize(size.width-20,20);
			recPAH.setLocation(10,470);
			recorderLeftPanel.add(recPAH,18);
			
			recMOD = new JLabel("Label contains Modalities: ");
			recMOD.setSize(size.width-20,20);
			recMOD.setLocation(10,495);
			recorderLeftPanel.add(recMOD,19);
			
			recREF = new JLabel("Label contains Referrer: ");
			recREF.setSize(size.width-20,20);
			recREF.setLocation(10,520);
			recorderLeftPanel.add(recREF,20);
			
			recBinNum = new JLabel("Exporter Bin Number: ");
			recBinNum.setSize(size.width-20,20);
			recBinNum.setLocation(10,545);
			recorderLeftPanel.add(recBinNum,21);
			
			recorderRightPanel = new JPanel();
			recorderRightPanel.setLocation(size.width,0);
			size.width = width - size.width-7;		
			recorderRightPanel.setSize(size);
			recorderRightPanel.setPreferredSize(size);
			recorderRightPanel.setMaximumSize(size);
			recorderRightPanel.setMinimumSize(size);
			recorderRightPanel.setLayout(null);
			recorderRightPanel.setBorder(BorderFactory.createTitledBorder("Data Export Progress"));	
			recorderPanel.add(recorderRightPanel,1);		
			
			recModeInfo = new JLabel("Incoming information will appear here...");
			recModeInfo.setHorizontalAlignment(JLabel.CENTER);
			recModeInfo.setOpaque(true);
			recModeInfo.setBackground(Color.GRAY);
			recModeInfo.setForeground(Color.WHITE);
			recModeInfo.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
			recModeInfo.setSize(size.width-20,20);
			recModeInfo.setLocation(10,20);
			recorderRightPanel.add(recModeInfo,0);
			
			recRenderer = new RecCellRenderer(this);
			int height = size.height/2;
			recImgModel = new DefaultListModel();
			recImgList = new JList(recImgModel);
			recImgList.setCellRenderer(recRenderer);
			recImgList.setSize(size.width-20,height);
			recImgList.setFixedCellHeight(40);
			recImgScrPane = new JScrollPane(recImgList,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		   	recImgScrPane.setSize(size.width-20,height);
		   	recImgScrPane.setLocation(10,45);
		   	recorderRightPanel.add(recImgScrPane,1);
		   	
		   	// The production list starts 5 px below the bottom of the image list.
		   	int tempY = recImgScrPane.getLocation().y+height+5;
			recProModel = new DefaultListModel();
			recProList = new JList(recProModel);
			recProList.setCellRenderer(recRenderer);
			recProList.setSize(size.width-20,size.height-tempY-10);
			recProList.setFixedCellHeight(40);
			recProScrPane = new JScrollPane(recProList,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		   	recProScrPane.setSize(size.width-20,size.height-tempY-10);
		   	recProScrPane.setLocation(10,tempY);
		   	recorderRightPanel.add(recProScrPane,2);
		   	
			return recorderPanel;
		}
		
		/**
		 * The list's model is filled by MDSPanel.rcMessage, with the Hide Msg and Delete All
		 * buttons placed under it.
		 */
		private JPanel createMessagePanel(){	
			messagePanel = new JPanel();
			messagePanel.setLayout(null);
				
			Dimension size = tabbedPane.getSize();
			size.width = size.width-7;		
			size.height = size.height-70;
			
			messageModel = new DefaultListModel();
			messageList = new JList(messageModel);
			messageList.setSize(size);
	
			messageScrollPane = new JScrollPane(messageList,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			messageScrollPane.setSize(size);
			messageScrollPane.setLocation(0,0);	
			messageScrollPane.setBorder(BorderFactory.createTitledBorder("Message List (The following messages are used for application maintenance)"));
		
			messagePanel.add(messageScrollPane,0);	
			
			displayBut = new JButton("Hide Msg");
			displayBut.setSize(100,30);
			displayBut.setLocation(5, size.height+5);
			displayBut.addActionListener(this);
			messagePanel.add(displayBut,1);
			
			deleteBut = new JButton("Delete All");
			deleteBut.setSize(100,30);
			deleteBut.setLocation(110, size.height+5);
			deleteBut.addActionListener(this);
			messagePanel.add(deleteBut,2);
				
			return messagePanel;
		}
		
		/**
		 * Splits the settings tab into two equal halves, scan settings above and exporter settings
		 * below. Each row is a SettingLabel holding its input widgets.
		 */
		private JPanel createSettingPanel(){	
			settingPanel = new JPanel();
			settingPanel.setLayout(null);
				
			Dimension size = tabbedPane.getSize();
				size.width = size.width-7;		
				size.height = size.height-70;
			
			Dimension tempSize = new Dimension(size.width,size.height/2);
				
			settingTopPanel = new JPanel();
			settingTopPanel.setSize(tempSize);
			settingTopPanel.setPreferredSize(tempSize);
			settingTopPanel.setMaximumSize(tempSize);
			settingTopPanel.setMinimumSize(tempSize);
			settingTopPanel.setLayout(null);
			settingTopPanel.setLocation(0,0);
			settingTopPanel.setBorder(BorderFactory.createTitledBorder("Data Scan Settings"));
			settingPanel.add(settingTopPanel,0);
			
			// Column width for two columns with margins. Half-width rows use (width-5)/2, so four
			// of them fit in one line.
			int width = (tempSize.width-15)/2;
			
			setStuM = new JRadioButton("Study Per Media Mode");
			setStuM.setOpaque(false);
			setPatM = new JRadioButton("Patient Per Media Mode");
			setPatM.setOpaque(false);
			
			// The ButtonGroup makes the two mode buttons mutually exclusive, which the MODE value
			// in both directions relies on.
			setButtonGroup = new ButtonGroup();
			setButtonGroup.add(setStuM);
			setButtonGroup.add(setPatM);
			
			setModeLabel = new SettingLabel(owner,new Dimension(width,20),"Data Scan Mode");
			setModeLabel.setLocation(5,20);
			setModeLabel.addComponents(new JComponent[]{setStuM,setPatM});
			settingTopPanel.add(setModeLabel,0);
			
			setPJHomeField = new JTextField();
			setPJHoLabel = new SettingLabel(owner,new Dimension(width,20),"Pukka-j Home");
			setPJHoLabel.setLocation(width+10,20);
			setPJHoLabel.addComponent(setPJHomeField);
			settingTopPanel.add(setPJHoLabel,1);
			
			setPJSrcField = new JTextField();
			setPJSrLabel = new SettingLabel(owner,new Dimension(width,20),"Pukka-j Source");
			setPJSrLabel.setLocation(5,50);
			setPJSrLabel.addComponent(setPJSrcField);
			settingTopPanel.add(setPJSrLabel,2);
			
			setPJDicomField = new JTextField();
			setPJDcLabel = new SettingLabel(owner,new Dimension(width,20),"Pukka-j Dicom");
			setPJDcLabel.setLocation(width+10,50);
			setPJDcLabel.addComponent(setPJDicomField);
			settingTopPanel.add(setPJDcLabel,3);
			
			setPJRDBMField = new JTextField();
			setPJDbLabel = new SettingLabel(owner,new Dimension(width,20),"Pukka-j RDBM");
			setPJDbLabel.setLocation(5,80);
			setPJDbLabel.addComponent(setPJRDBMField);
			settingTopPanel.add(setPJDbLabel,4);
			
			setDSNaField = new JTextField();
			setDSNaLabel = new SettingLabel(owner,new Dimension((width-5)/2,20),"Source Name");
			setDSNaLabel.setLocation(width+10,80);
			setDSNaLabel.addComponent(setDSNaField);
			settingTopPanel.add(setDSNaLabel,5);
			
			setDSTyField = new JTextField();
			setDSTyLabel = new SettingLabel(owner,new Dimension((width-5)/2,20),"Source Type");
			setDSTyLabel.setLocation(width+15+(width-5)/2,80);
			setDSTyLabel.addComponent(setDSTyField);
			settingTopPanel.add(setDSTyLabel,6);
			
			setDSLoField = new JPasswordField();
			setDSLoLabel = new SettingLabel(owner,new Dimension((width-5)/2,20),"Source Login");
			setDSLoLabel.setLocation(5,110);
			setDSLoLabel.addComponent(setDSLoField);
			settingTopPanel.add(setDSLoLabel,7);
			
			setDSTiField = new JTextField();
			setDSTiLabel = new SettingLabel(owner,new Dimension((width-5)/2,20),"Source Timeout");
			setDSTiLabel.setLocation(10+(width-5)/2,110);
			setDSTiLabel.addComponent(setDSTiField);
			settingTopPanel.add(setDSTiLabel,8);
			
			setDbDrField = new JTextField();
			setDbDrLabel = new SettingLabel(owner,new Dimension(width,20),"RDBM Driver");
			setDbDrLabel.setLocation(width+10,110);
			setDbDrLabel.addComponent(setDbDrField);
			settingTopPanel.add(setDbDrLabel,9);
			
			setDbUsField = new JTextField();
			setDbUsLabel = new SettingLabel(owner,new Dimension((width-5)/2,20),"RDBM User");
			setDbUsLabel.setLocation(5,140);
			setDbUsLabel.addComponent(setDbUsField);
			settingTopPanel.add(setDbUsLabel,10);
			
			setDbPwField = new JPasswordField();
			setDbPwLabel = new SettingLabel(owner,new Dimension((width-5)/2,20),"RDBM Password");
			setDbPwLabel.setLocation(10+(width-5)/2,140);
			setDbPwLabel.addComponent(setDbPwField);
			settingTopPanel.add(setDbPwLabel,11);
			
			// The order of items matters: processRCServerInfo and getRCConfigUpdateInfo map
			// indices 0, 1 and 2 to fixed byte counts.
			setCDSiBox = new JComboBox(new String[]{"200MB","700MB","740MB"});
			setApCDLabel = new SettingLabel(owner,new Dimension((width-5)/2,20),"CD Standard");
			setApCDLabel.setLocation(width+10,140);
			setApCDLabel.addComponent(setCDSiBox);
			settingTopPanel.add(setApCDLabel,12);
			
			// Index 0 and 1 correspond to the two DVD_SIZE values written on update, so the item
			// order must stay as it is.
			setDVSiBox = new JComboBox(new String[]{"4.2GB","4.8GB"});
			setApDVLabel = new SettingLabel(owner,new Dimension((width-5)/2,20),"DVD Standard");
			setApDVLabel.setLocation(width+15+(width-5)/2,140);
			setApDVLabel.addComponent(setDVSiBox);
			settingTopPanel.add(setApDVLabel,13);
			
			setAcpTField = new JTextField();
			setApAgLabel = new SettingLabel(owner,new Dimension((width-5)/2,20),"Data Accept Age");
			setApAgLabel.setLocation(5,170);
			setApAgLabel.addComponent(setAcpTField);
			settingTopPanel.add(setApAgLabel,14);
			
			setScnTField = new JTextField();
			setSanTLabel = new SettingLabel(owner,new Dimension((width-5)/2,20),"Scan Circling Time");
			setSanTLabel.setLocation(10+(width-5)/2,170);
			setSanTLabel.addComponent(setScnTField);
			settingTopPanel.add(setSanTLabel,15);
			
			setDVDOBox = new JCheckBox();
			setDVONLabel = new SettingLabel(owner,new Dimension((width-5)/2,20),"DVD Function");
			setDVONLabel.setLocation(width+15+(width-5)/2,170);
			setDVONLabel.addComponent(setDVDOBox);
			settingTopPanel.add(setDVONLabel,16);
			
			Font cboxFont = new Font("Arial",Font.ITALIC,12);
			setViewBox = new JCheckBox("Media contains Viewer");
			setViewBox.setFont(cboxFont);
			setEncyBox = new JCheckBox("Encrypted Data");
			setEncyBox.setFont(cboxFont);
			setPassBox = new JCheckBox("Password Protected");
			setPassBox.setFont(cboxFont);
			setAnonBox = new JCheckBox("Anonymous Patient");
			setAnonBox.setFont(cboxFont);
			
			setMed1Label = new SettingLabel(owner,new Dimension(tempSize.width-10,20),"Media Kit (1)");
			setMed1Label.setLocation(5,200);
			setMed1Label.addComponents(new JComponent[]{setViewBox,setEncyBox,setPassBox,setAnonBox});
			settingTopPanel.add(setMed1Label,17);
			
			JLabel passLabel = new JLabel("Password: ");
			passLabel.setHorizontalAlignment(JLabel.CENTER);
			passLabel.setFont(cboxFont);
			setPwdSField = new JPasswordField();
			
			JLabel anonLabel = new JLabel("Anonymous Name: ");
			anonLabel.setHorizontalAlignment(JLabel.CENTER);
			anonLabel.setFont(cboxFont);
			setAnoSField = new JTextField();
			
			JLabel idLabel = new JLabel("Anonymous ID: ");
			idLabel.setHorizontalAlignment(JLabel.CENTER);
			idLabel.setFont(cboxFont);
			setAnoIField = new JTextField();
			
			setMed2Label = new SettingLabel(owner,new Dimension(tempSize.width-10,20),"Media Kit (2)");
			setMed2Label.setLocation(5,230);
			setMed2Label.addComponents(new JComponent[]{passLabel,setPwdSField,anonLabel,setAnoSField,idLabel,setAnoIField});
			settingTopPanel.add(setMed2Label,18);
		
			settingBotPanel = new JPanel();
			settingBotPanel.setSize(tempSize);
			settingBotPanel.setPreferredSize(tempSize);
			settingBotPanel.setMaximumSize(tempSize);
			settingBotPanel.setMinimumSize(tempSize);
			settingBotPanel.setLayout(null);
			settingBotPanel.setLocation(0,size.height/2);
			settingBotPanel.setBorder(BorderFactory.createTitledBorder("Exporter Settings"));
			settingPanel.add(settingBotPanel,1);
			
			recRecIDField = new JTextField();
			recRecIDLab = new SettingLabel(owner,new Dimension((width-5)/2,20),"Exporter ID");
			recRecIDLab.setLocation(5,20);
			recRecIDLab.addComponent(recRecIDField);
			settingBotPanel.add(recRecIDLab,0);
			
			// Index 0 and index 1 stand for NUM_BIN 1 and 2 in both parsing and the update string.
			recBinBox = new JComboBox(new String[]{"Single Bin","Double Bins"});
			recRecBiLab = new SettingLabel(owner,new Dimension((width-5)/2,20),"Exporter Bin Type");
			recRecBiLab.setLocation(10+(width-5)/2,20);
			recRecBiLab.addComponent(recBinBox);
			settingBotPanel.add(recRecBiLab,1);
			
		   	recHtField = new JTextField();
		   	recRecHtLab = new SettingLabel(owner,new Dimension((width-5)/2,20),"Exporter Host");
		   	recRecHtLab.setLocation(width+10,20);
		   	recRecHtLab.addComponent(recHtField);
			settingBotPanel.add(recRecHtLab,2);
		   	
			recPtField = new JTextField();
			recRecPtLab = new SettingLabel(owner,new Dimension((width-5)/2,20),"Exporter Port");
			recRecPtLab.setLocation(width+15+(width-5)/2,20);
			recRecPtLab.addComponent(recPtField);
			settingBotPanel.add(recRecPtLab,3);
			
			recXMLField = new JTextField();
			recXMLLabel = new SettingLabel(owner,new Dimension(width,20),"Mapping XML Directory");
			recXMLLabel.setLocation(5,50);
			recXMLLabel.addComponent(recXMLField);
			settingBotPanel.add(recXMLLabel,4);	
			
			recLabField = new JTextField();
			recLabLabel = new SettingLabel(owner,new Dimension(width,20),"Label Cover Path");
			recLabLabel.setLocation(width+10,50);
			recLabLabel.addComponent(recLabField);
			settingBotPanel.add(recLabLabel,5);
			
			recPatNBox = new JCheckBox("Label contains Patient Name");
			recPatNBox.setFont(cboxFont);
			recPatIBox = new JCheckBox("Label contains Patient ID");
			recPatIBox.setFont(cboxFont);
			recStuIBox = new JCheckBox("Label contains Study ID");
			recStuIBox.setFont(cboxFont);
			recAnoIBox = new JCheckBox("Label contains Anonymous ID");
			recAnoIBox.setFont(cboxFont);
			
			recCov1Label = new SettingLabel(owner,new Dimension(tempSize.width-10,20),"Label Cover (1)");
			recCov1Label.setLocation(5,80);
			recCov1Label.addComponents(new JComponent[]{recPatNBox,recPatIBox,recStuIBox,recAnoIBox});
			settingBotPanel.add(recCov1Label,6);
			
			recSexBox = new JCheckBox("Label contains Patient Sex");
			recSexBox.setFont(cboxFont);
			recBodBox = new JCheckBox("Label contains Patient DoB");
			recBodBox.setFont(cboxFont);
			recUidBox = new JCheckBox("Label contains UID");
			recUidBox.setFont(cboxFont);
			recSrcBox = new JCheckBox("Label contains Source Dir");
			recSrcBox.setFont(cboxFont);
			
			recCov2Label = new SettingLabel(owner,new Dimension(tempSize.width-10,20),"Label Cover (2)");
			recCov2Label.setLocation(5,110);
			recCov2Label.addComponents(new JComponent[]{recSexBox,recBodBox,recUidBox,recSrcBox});
			settingBotPanel.add(recCov2Label,7);
			
			recAetsBox = new JCheckBox("Label contains AE Titles");
			recAetsBox.setFont(cboxFont);
			recProcBox = new JCheckBox("Label contains Procedure");
			recProcBox.setFont(cboxFont);
			recSDesBox = new JCheckBox("Label contains Study Description");
			recSDesBox.setFont(cboxFont);
			recSStaBox = new JCheckBox("Label contains Status");
			recSStaBox.setFont(cboxFont);
			
			recCov3Label = new SettingLabel(owner,new Dimension(tempSize.width-10,20),"Label Cover (3)");
			recCov3Label.setLocation(5,140);
			recCov3Label.addComponents(new JComponent[]{recAetsBox,recProcBox,recSDesBox,recSStaBox});
			settingBotPanel.add(recCov3Label,8);
						
			recSTimBox = new JCheckBox("Label contains Study Time");
			recSTimBox.setFont(cboxFont);
			recPathBox = new JCheckBox("Label contains Copy Path");
			recPathBox.setFont(cboxFont);
			recModsBox = new JCheckBox("Label contains Modalities");
			recModsBox.setFont(cboxFont);
			recRefsBox = new JCheckBox("Label contains Referrer");
			recRefsBox.setFont(cboxFont);
			
			recCov4Label = new SettingLabel(owner,new Dimension(tempSize.width-10,20),"Label Cover (4)");
			recCov4Label.setLocation(5,170);
			recCov4Label.addComponents(new JComponent[]{recSTimBox,recPathBox,recModsBox,recRefsBox});
			settingBotPanel.add(recCov4Label,9);
			
			// The bin and printer labels are opaque so downloadServerInfo can flag low levels by
			// changing their background colour.
			binNumLabel = new JLabel("Bin Number: ");
			binNumLabel.setHorizontalAlignment(JLabel.CENTER);
			binNumLabel.setOpaque(true);
			binNumLabel.setBackground(Color.DARK_GRAY);
			binNumLabel.setForeground(Color.WHITE);
			binNumLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
			binNumLabel.setSize((width-5)/2,20);
			binNumLabel.setLocation(5,200);
			settingBotPanel.add(binNumLabel,10);
			
			binLvlLabel = new JLabel("Bin Level: ");
			binLvlLabel.setHorizontalAlignment(JLabel.CENTER);
			binLvlLabel.setOpaque(true);
			binLvlLabel.setBackground(Color.DARK_GRAY);
			binLvlLabel.setForeground(Color.WHITE);
			binLvlLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
			binLvlLabel.setSize((width-5)/2,20);
			binLvlLabel.setLocation(10+(width-5)/2,200);
			settingBotPanel.add(binLvlLabel,11);
			
			binDReLabel = new JLabel("Remaining Discs inside Bin: ");
			binDReLabel.setHorizontalAlignment(JLabel.CENTER);
			binDReLabel.setOpaque(true);
			binDReLabel.setBackground(Color.DARK_GRAY);
			binDReLabel.setForeground(Color.WHITE);
			binDReLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
			binDReLabel.setSize((width-5)/2,20);
			binDReLabel.setLocation(width+10,200);
			settingBotPanel.add(binDReLabel,12);
			
			binUseLabel = new JLabel("Bin Usage: ");
			binUseLabel.setHorizontalAlignment(JLabel.CENTER);
			binUseLabel.setOpaque(true);
			binUseLabel.setBackground(Color.DARK_GRAY);
			binUseLabel.setForeground(Color.WHITE);
			binUseLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
			binUseLabel.setSize((width-5)/2,20);
			binUseLabel.setLocation(width+15+(width-5)/2,200);
			settingBotPanel.add(binUseLabel,13);
			
			prnNumLabel = new JLabel("Labels Remaining for Print: ");
			prnNumLabel.setHorizontalAlignment(JLabel.CENTER);
			prnNumLabel.setOpaque(true);
			prnNumLabel.setBackground(Color.DARK_GRAY);
			prnNumLabel.setForeground(Color.WHITE);
			prnNumLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
			prnNumLabel.setSize((width-5)/2,20);
			prnNumLabel.setLocation(5,230);
			settingBotPanel.add(prnNumLabel,14);
			
			prnLvlLabel = new JLabel("Printer Disc Count: ");
			prnLvlLabel.setHorizontalAlignment(JLabel.CENTER);
			prnLvlLabel.setOpaque(true);
			prnLvlLabel.setBackground(Color.DARK_GRAY);
			prnLvlLabel.setForeground(Color.WHITE);
			prnLvlLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
			prnLvlLabel.setSize((width-5)/2,20);
			prnLvlLabel.setLocation(10+(width-5)/2,230);
			settingBotPanel.add(prnLvlLabel,15);
			
			prnDReLabel = new JLabel("Remaining Ribbon Panel Sets: ");
			prnDReLabel.setHorizontalAlignment(JLabel.CENTER);
			prnDReLabel.setOpaque(true);
			prnDReLabel.setBackground(Color.DARK_GRAY);
			prnDReLabel.setForeground(Color.WHITE);
			prnDReLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
			prnDReLabel.setSize((width-5)/2,20);
			prnDReLabel.setLocation(width+10,230);
			settingBotPanel.add(prnDReLabel,16);
			
			prnUseLabel = new JLabel("Remaining Retransfer Sheet Panels: ");
			prnUseLabel.setHorizontalAlignment(JLabel.CENTER);
			prnUseLabel.setOpaque(true);
			prnUseLabel.setBackground(Color.DARK_GRAY);
			prnUseLabel.setForeground(Color.WHITE);
			prnUseLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
			prnUseLabel.setSize((width-5)/2,20);
			prnUseLabel.setLocation(width+15+(width-5)/2,230);
			settingBotPanel.add(prnUseLabel,17);
			
			settingReqBut = new JButton("Request Update");
			settingReqBut.setSize(150,30);
			settingReqBut.setLocation(5, size.height+5);
			settingReqBut.addActionListener(this);
			settingPanel.add(settingReqBut,2);
			
			mailSettingBut = new JButton("Setup Mailer");
			mailSettingBut.setSize(150,30);
			mailSettingBut.setLocation(160, size.height+5);
			mailSettingBut.addActionListener(this);
			settingPanel.add(mailSettingBut,3);
			
			return settingPanel;
		}
		
		/**
		 * Sizes tabbedPane before the create methods read its size. Tab order is scan, export,
		 * messages, settings.
		 */
		private void setupPanel(){
			tabbedPane = new JTabbedPane();
			tabbedPane.setSize(new Dimension(dimension.width-20,dimension.height-30));
			tabbedPane.setLocation(10,20);
			tabbedPane.add("Scaning Progress",createScannerPanel());
			tabbedPane.add("Exproting Progress",createRecorderPanel());
			tabbedPane.add("System Messages",createMessagePanel());
			tabbedPane.add("Settings",createSettingPanel());
			add(tabbedPane,0);
		}
		
		// ActionListener Method
		
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			// Toggling affects only later messages. The button text names what the next click will
			// do.
			if(source.equals(displayBut)){
				displayMessage = !displayMessage;
				displayBut.setText(displayMessage?"Hide Msg":"Show Msg");
			}else if(source.equals(deleteBut)){
				// Repeats until the model reports zero rows.
				do{
					messageModel.removeAllElements();
				}while(messageModel.size()>0);
			} else if(source.equals(settingReqBut)){		
				// Sends the exporter's current settings with 026, which needs owner.messageClient
				// to be set.
				owner.messageClient.sendMessage("026",owner.getRCConfigUpdateInfo());
			}else if(source.equals(mailSettingBut)){
				owner.mailDialog.setVisible(true);
			}
		}
		
		//------------------------------------------------------------ Inner Class For ScanCellRenderer
		
		private static class ScanCellRenderer extends JLabel implements ListCellRenderer{

			/**
			 * One shared label stamps every row. getListCellRendererComponent loads a row's fields
			 * into it, and paintComponent draws a rounded gradient whose colours type picks.
			 */
			private static final long serialVersionUID = 1L;
			
			/**
			 * The row's fourth field: 0, 1 and 2 pick the c0, c1 and c2 gradient pairs.
			 */
			private int type = 0;
			private Color c0top = new Color(177,69,69);
			private Color c0bot = new Color(255,140,140);
			private Color c1top = new Color(201,180,1);
			private Color c1bot = new Color(254,255,140);
			private Color c2top = new Color(10,205,24);
			private Color c2bot = new Color(140,255,148);
			private Dimension dimension = null;
			private JLabel idLabel = null;
			private JLabel sizeLabel = null;
			private JLabel otherLabel = null;
			
			private final RecorderPanel owner;
			
			private ScanCellRenderer(RecorderPanel owner){
				this.owner = owner;
				setOpaque(true);
				setHorizontalAlignment(JLabel.CENTER);
				setLayout(null);
				
				idLabel = new JLabel("ID: ");
				idLabel.setForeground(Color.DARK_GRAY);
				idLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
				idLabel.setLocation(10,0);
				add(idLabel,0);
					
				sizeLabel = new JLabel("Size: ");
				sizeLabel.setForeground(Color.DARK_GRAY);
				sizeLabel.setFont(new Font("Arial",Font.ITALIC,12));
				sizeLabel.setSize(100, 20);
				add(sizeLabel,1);
				
				otherLabel = new JLabel();
				otherLabel.setForeground(Color.DARK_GRAY);
				otherLabel.setFont(new Font("Arial",Font.BOLD,12));
				otherLabel.setLocation(10,20);
				add(otherLabel,2);
			}

			protected void paintComponent(Graphics graphics) {
				Graphics2D g2 = (Graphics2D) graphics;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// A cyclic GradientPaint over 40 px, matching the fixed cell height, so each row
				// shades from top to bottom.
				if(type==0){
					g2.setPaint(new GradientPaint(0,0,c0top,0,40,c0bot,true));
				}else if(type==1){
					g2.setPaint(new GradientPaint(0,0,c1top,0,40,c1bot,true));
				}else if(type==2){
					g2.setPaint(new GradientPaint(0,0,c2top,0,40,c2bot,true));
				}
				g2.fillRoundRect(0,0,dimension.width-1,dimension.height-1,10,10);
				g2.setColor(Color.LIGHT_GRAY);
				g2.drawRoundRect(0,0,dimension.width-1,dimension.height-1,10,10);
			}

			public Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				// The width follows the list, and the height is fixed at 40 px, the same as the
				// list's fixed cell height.
				dimension = new Dimension(list.getSize().width,40);
				idLabel.setSize(dimension.width-120,20);
				sizeLabel.setLocation(dimension.width-110,0);
				otherLabel.setSize(dimension.width-20,20);
				String str = (String)value;
				// split keeps empty fields in the middle, so "STUDY: A1||Scanning Data Source|0"
				// gives four parts with an empty size. Fewer than four parts throw.
				String[] temps = str.split("\\|");
				// An empty title or status keeps the text of the last row stamped, because the
				// label is shared. Rows built by MDSPanel always fill both fields.
				if(temps[0].length()>0) idLabel.setText(temps[0]);
				if(temps[1].length()>0){ 
					sizeLabel.setText(temps[1]);
				}else{
					sizeLabel.setText(null);
				}
				if(temps[2].length()>0) otherLabel.setText(temps[2]);
				// A non-integer fourth field throws NumberFormatException during rendering.
				type = Integer.parseInt(temps[3]);
				return this;
			}
			
		}
		
		/**
		 * Draws a row as a green bar whose length is the row's percent, with "kind: id - percent%"
		 * centred over it. The image and production lists share one instance.
		 */
		private static class RecCellRenderer extends JLabel implements ListCellRenderer{
			private static final long serialVersionUID = 1L;
			
			private int percent = 0;
			private Color top = new Color(10,205,24);
			private Color bot = new Color(140,255,148);
			private Color mask = new Color(255,255,255,50);
			private Dimension dimension = null;
			private JLabel txtLabel = null;
			
			private final RecorderPanel owner;
			
			private RecCellRenderer(RecorderPanel owner){
				this.owner = owner;
				setOpaque(true);
				setHorizontalAlignment(JLabel.CENTER);
				setLayout(null);
				txtLabel = new JLabel();
				txtLabel.setHorizontalAlignment(JLabel.CENTER);
				txtLabel.setForeground(Color.DARK_GRAY);
				txtLabel.setFont(new Font("Arial",Font.BOLD|Font.ITALIC,12));
				txtLabel.setLocation(0,0);
				add(txtLabel,0);
			}

			protected void paintComponent(Graphics graphics) {
				Graphics2D g2 = (Graphics2D) graphics;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setPaint(new GradientPaint(0,0,top,0,40,bot,true));
				// The bar width is (w-1)*percent/100 in integer arithmetic. For example, a list
				// width of 401 at 25% gives 100 px.
				g2.fillRoundRect(0,0,(dimension.width-1)*percent/100,dimension.height-1,10,10);
				g2.setColor(mask);
				// Translucent white over the top half of the filled part gives the bar a
				// highlight.
				g2.fillRect(0, 0, (dimension.width-1)*percent/100, dimension.height/2);
				g2.setColor(Color.LIGHT_GRAY);
				g2.drawRoundRect(0,0,(dimension.width-1)*percent/100,dimension.height-1,10,10);
			}

			public Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				dimension = new Dimension(list.getSize().width,40);
				txtLabel.setSize(dimension.width,40);
				String str = (String)value;
				String[] temps = str.split("\\|");
				// Rows carry three '|' fields: kind, id and percent. The percent is parsed after
				// the text is set.
				txtLabel.setText(temps[0]+": "+temps[1]+" - "+temps[2]+"%");
				percent = Integer.parseInt(temps[2]);				
				return this;
			}
			
		}
		
	}
	
	//------------------------------------------------------------ Inner Class For ReaderPanel
	
	private static class ReaderPanel extends JPanel implements ActionListener{
		
		/**
		 * Importer console with tabs for loading progress, importing progress, messages and
		 * settings. MDSPanel's order and import callbacks write into its models and labels
		 * directly, and its buttons clear lists, request settings or send message 041, or open the
		 * mail dialog.
		 */
		private static final long serialVersionUID = 20080402160918L;
		
		private boolean displayMessage = true;
		
		/**
		 * Used only for the initial label texts. Later counts come from orderDone's message text,
		 * and reload resets currentLoad to 0.
		 */
		private int totalLoad = 0;
		private int currentLoad = 0;
		/**
		 * Lines about the current order, cleared by mapOrder, orderDone and the Remove Info
		 * button.
		 */
		private DefaultListModel loadInfoModel = null;
		private DefaultListModel messageModel = null;
		/**
		 * Import queue: orderDone adds a location, and dataImport removes that same string.
		 */
		private DefaultListModel jobModel = null;
		/**
		 * Accepted DICOM files from dataPass. dumModel below holds non-medical files from
		 * dataDrop, and importDone clears both.
		 */
		private DefaultListModel accModel = null;
		private DefaultListModel dumModel = null;
		
		private Dimension dimension = null;
		private JButton loadInfoClear = null;
		private JButton vle = null;
		private JButton displayBut = null;
		private JButton deleteBut = null;
		private JButton settingReqBut = null;
		private JButton mailSettingBut = null;
		private JComboBox binBox = null;
		private JLabel totalNumLab = null;
		private JLabel currNumLab = null;
		private JLabel loadInfoLab = null;
		private JLabel jobInfoLab = null;
		private JList loadInfoList = null;
		private JList messageList = null;
		private JList jobList = null;
		private JList accList = null;
		private JList dumList = null;
		private JPanel loaderPanel = null;
		private JPanel importerPanel = null;
		private JPanel messagePanel = null;
		private JPanel settingPanel = null;
		private JPasswordField dsLoginField = null;
		private JScrollPane loadInfoPane = null;
		private JScrollPane orderInfoPane = null;
		private JScrollPane messageScrollPane = null;
		private JScrollPane jobPane = null;
		private JScrollPane accPane = null;
		private JScrollPane dumPane = null;
		private JTabbedPane tabbedPane = null;
		private JTextArea orderInfoArea = null;
		private JTextField dsNameField = null;
		private JTextField dsQeuryField = null;
		private JTextField dsTypeField = null;
		private JTextField dsTimeoutField = null;
		private JTextField dirTmpField = null;
		private JTextField dirXMLField = null;
		private JTextField rdIDField = null;
		private JTextField hostField = null;
		private JTextField portField = null;
		private LoadingBar loadingBar = null;
		private SettingLabel dsNameLab = null;
		private SettingLabel dsQueryLab = null;
		private SettingLabel dsTypeLab = null;
		private SettingLabel dsLoginLab = null;
		private SettingLabel dsTimeoutLab = null;
		private SettingLabel tmpLab = null;
		private SettingLabel xMLLab = null;
		private SettingLabel rdLab = null;
		private SettingLabel hostLab = null;
		private SettingLabel portLab = null;
		private SettingLabel binLab = null;
		
		private final MDSPanel owner;
		
		private ReaderPanel(MDSPanel owner,Dimension dimension){
			this.owner = owner;
			this.dimension = dimension;
			setSize(this.dimension);
			setPreferredSize(this.dimension);
			setMaximumSize(this.dimension);
			setMinimumSize(this.dimension);	
			setBorder(BorderFactory.createTitledBorder("MDS Media Importer"));
			setLayout(null);
			setLocation(0,50);
			setupPanel();
		}
		
		/**
		 * Uses the same formulas as the create methods. For example, at 1024x718 the tab area is
		 * 1004x688 and the loader area 977x618, each half-width list is 483x493, and the second
		 * column starts at x 504.
		 */
		private void setPanelSize(Dimension dimension){
			this.dimension = dimension;
			setSize(this.dimension);
			
			tabbedPane.setSize(new Dimension(this.dimension.width-20,this.dimension.height-30));
			Dimension size = tabbedPane.getSize();
			size.width = size.width - 27;
			size.height = size.height - 70;
			loadingBar.setLabelSize(new Dimension(size.width,30));
			totalNumLab.setSize((size.width/2)-5, 20);
			currNumLab.setSize((size.width/2)-5, 20);
			loadInfoLab.setSize(new Dimension(size.width,25));
			loadInfoList.setSize((size.width/2)-5, size.height-125);
			loadInfoPane.setSize((size.width/2)-5, size.height-125);
			orderInfoArea.setSize((size.width/2)-5, size.height-125);
			orderInfoPane.setSize((size.width/2)-5, size.height-125);
			currNumLab.setLocation(16+(size.width/2), 50);
			loadInfoClear.setLocation(11, size.height-5);
			vle.setLocation(121, size.height-5);
			orderInfoPane.setLocation(16+(size.width/2), 115);
			// Adding 20 back gives the tab width less 7, the same message-area width used at
			// creation.
			size.width = size.width + 20;
			
			messageList.setSize(size);
			messageScrollPane.setSize(size);
			displayBut.setLocation(5, size.height+5);
			deleteBut.setLocation(110, size.height+5);
			
			// Importing tab: a 300 px queue on the left, with the status line and two stacked
			// lists from x 305 filling the rest.
			size = tabbedPane.getSize();
			size.height = size.height-30;
			jobList.setSize(new Dimension(300,size.height));
			jobPane.setSize(new Dimension(300,size.height));
			jobInfoLab.setSize(size.width-315, 25);
			accPane.setSize(size.width-315,(size.height-25)/2);
			dumPane.setSize(size.width-315,((size.height-25)/2)-9);
			dumPane.setLocation(305,35+((size.height-25)/2));
			
			// Every settings row spans the tab width less 25 px, and SettingLabel raises anything
			// under 200 px to 200.
			size = tabbedPane.getSize();
			size.width = size.width-25;
			dsNameLab.setLabelSize(size.width,20);
			dsQueryLab.setLabelSize(size.width,20);
			dsTypeLab.setLabelSize(size.width,20);
			dsLoginLab.setLabelSize(size.width,20);
			dsTimeoutLab.setLabelSize(size.width,20);
			tmpLab.setLabelSize(size.width,20);
			xMLLab.setLabelSize(size.width,20);
			rdLab.setLabelSize(size.width,20);
			hostLab.setLabelSize(size.width,20);
			portLab.setLabelSize(size.width,20);
			binLab.setLabelSize(size.width,20);
			settingReqBut.setLocation(5, size.height-60);
			mailSettingBut.setLocation(160,size.height-60);
		}
		
		private JPanel createLoaderPanel(){
			loaderPanel = new JPanel();
			loaderPanel.setLayout(null);
			
			Dimension size = tabbedPane.getSize();
			size.width = size.width-27;
			size.height = size.height-70;
			loadingBar = new LoadingBar(this,new Dimension(size.width,30));
			loadingBar.setLocation(10, 10);
			loaderPanel.add(loadingBar,0);
			
			totalNumLab = new JLabel("Total Loaded Media Number: "+totalLoad);
			totalNumLab.setSize((size.width/2)-5, 20);
			totalNumLab.setHorizontalAlignment(JLabel.CENTER);
			totalNumLab.setOpaque(true);
			totalNumLab.setForeground(Color.WHITE);
			totalNumLab.setBackground(Color.DARK_GRAY);
			totalNumLab.setFont(new Font("Arial",Font.BOLD,12));
			totalNumLab.setLocation(10, 50);
			loaderPanel.add(totalNumLab,1);
			
			currNumLab = new JLabel("Number of Recently Imported CDs or DVDs: "+currentLoad);
			currNumLab.setSize((size.width/2)-5, 20);
			currNumLab.setHorizontalAlignment(JLabel.CENTER);
			currNumLab.setOpaque(true);
			currNumLab.setForeground(Color.WHITE);
			currNumLab.setBackground(Color.DARK_GRAY);
			currNumLab.setFont(new Font("Arial",Font.BOLD,12));
			currNumLab.setLocation(16+(size.width/2), 50);
			loaderPanel.add(currNumLab,2);
			
			loadInfoLab = new JLabel("Incoming information will appear here...");
			loadInfoLab.setSize(new Dimension(size.width,25));
			loadInfoLab.setHorizontalAlignment(JLabel.CENTER);
			loadInfoLab.setOpaque(true);
			loadInfoLab.setForeground(Color.WHITE);
			loadInfoLab.setBackground(Color.DARK_GRAY);
			loadInfoLab.setFont(new Font("Arial",Font.BOLD,12));
			loadInfoLab.setLocation(10, 80);
			loaderPanel.add(loadInfoLab,3);
			
			loadInfoModel = new DefaultListModel();
			loadInfoList = new JList(loadInfoModel);
			loadInfoList.setSize((size.width/2)-5, size.height-125);
			// 20 and 31 are ScrollPaneConstants values: vertical scroll bar as needed and no
			// horizontal scroll bar.
			loadInfoPane = new JScrollPane(loadInfoList,20,31);
			loadInfoPane.setSize((size.width/2)-5, size.height-125);
			loadInfoPane.setBorder(BorderFactory.createTitledBorder("CD/DVD Import Information"));
			loadInfoPane.setLocation(10, 115);
			loaderPanel.add(loadInfoPane,4);
			
			loadInfoClear = new JButton("Remove Info");
			loadInfoClear.setSize(100, 30);
			loadInfoClear.setLocation(11, size.height-5);
			loadInfoClear.addActionListener(this);
			loaderPanel.add(loadInfoClear,5);
			
			vle = new JButton("Recent Loading Info");
			vle.setSize(150, 30);
			vle.setLocation(121, size.height-5);
			vle.addActionListener(this);
			loaderPanel.add(vle,6);
			
			orderInfoArea = new JTextArea();
			orderInfoArea.setSize((size.width/2)-5, size.height-125);
			orderInfoArea.setLineWrap(true);
			orderInfoArea.setEditable(false);
			orderInfoPane = new JScrollPane(orderInfoArea,20,31);
			orderInfoPane.setSize((size.width/2)-5, size.height-125);
			orderInfoPane.setBorder(BorderFactory.createTitledBorder("Import Order XML"));
			orderInfoPane.setLocation(16+(size.width/2), 115);
			loaderPanel.add(orderInfoPane,7);
			
			return loaderPanel;
		}
		
		private JPanel createImporterPanel(){
			importerPanel = new JPanel();
			importerPanel.setLayout(null);
			
			// The queue list is sized to the whole tab here, then narrowed to 300 px by
			// setPanelSize.
			Dimension size = tabbedPane.getSize();
			size.height = size.height-30;
			jobModel = new DefaultListModel();
			jobList = new JList(jobModel);
			jobList.setSize(size);
			jobPane = new JScrollPane(jobList,20,31);
			jobPane.setBorder(BorderFactory.createTitledBorder("Media Data Import Queue"));
			jobPane.setSize(size);
			jobPane.setLocation(0,0);
			importerPanel.add(jobPane,0);
			
			jobInfoLab = new JLabel("Incoming information will appear here...");
			jobInfoLab.setFont(new Font("Arial",Font.BOLD,12));
			jobInfoLab.setForeground(Color.WHITE);
			jobInfoLab.setBackground(Color.DARK_GRAY);
			jobInfoLab.setOpaque(true);
			jobInfoLab.setHorizontalAlignment(JLabel.CENTER);
			jobInfoLab.setSize(size.width-315, 25);
			jobInfoLab.setLocation(305,7);
			importerPanel.add(jobInfoLab,1);
			
			accModel = new DefaultListModel();
			accList = new JList(accModel);
			accList.setSize(size);
			accPane = new JScrollPane(accList,20,31);
			accPane.setBorder(BorderFactory.createTitledBorder("Validated DICOM medical image data"));
			// The accepted and dropped lists split the height below the 25 px status line,
			// (h-25)/2 each, with the lower one 9 px shorter.
			accPane.setSize(size.width-315,(size.height-25)/2);
			accPane.setLocation(305,35);
			importerPanel.add(accPane,2);
			
			dumModel = new DefaultListModel();
			dumList = new JList(dumModel);
			dumList.setSize(size);
			dumPane = new JScrollPane(dumList,20,31);
			dumPane.setBorder(BorderFactory.createTitledBorder("Non-medical data"));
			dumPane.setSize(size.width-315,((size.height-25)/2)-9);
			dumPane.setLocation(305,35+((size.height-25)/2));
			importerPanel.add(dumPane,2);
			return importerPanel;
		}
		
		private JPanel createMessagePanel(){	
			messagePanel = new JPanel();
			messagePanel.setLayout(null);	
			Dimension size = tabbedPane.getSize();
			size.width = size.width-7;		
			size.height = size.height-70;
			
			messageModel = new DefaultListModel();
			messageList = new JList(messageModel);
			messageList.setSize(size);
	
			messageScrollPane = new JScrollPane(messageList,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			messageScrollPane.setSize(size);
			messageScrollPane.setLocation(0,0);	
			messageScrollPane.setBorder(BorderFactory.createTitledBorder("Message List (The following messages are used for application maintenance)"));
		
			messagePanel.add(messageScrollPane,0);	
			
			displayBut = new JButton("Hide Msg");
			displayBut.setSize(100,30);
			displayBut.setLocation(5, size.height+5);
			displayBut.addActionListener(this);
			messagePanel.add(displayBut,1);
			
			deleteBut = new JButton("Delete All");
			deleteBut.setSize(100,30);
			deleteBut.setLocation(110, size.height+5);
			deleteBut.addActionListener(this);
			messagePanel.add(deleteBut,2);	
			return messagePanel;
		}
		
		/**
		 * Eleven full-width rows, 30 px apart from y 10. Their fields match the keys that
		 * processRDServerInfo fills and getRDConfigUpdateInfo sends.
		 */
		private JPanel createSettingPanel(){
			settingPanel = new JPanel();
			settingPanel.setLayout(null);
			
			Dimension size = tabbedPane.getSize();
			size.width = size.width-25;
			dsNameField = new JTextField();
			dsNameLab = new SettingLabel(owner,new Dimension(size.width,20),"Importer Source Name");
			dsNameLab.setLocation(10,10);
			dsNameLab.addComponent(dsNameField);
			settingPanel.add(dsNameLab,0);
			
			dsQeuryField = new JTextField();
			dsQueryLab = new SettingLabel(owner,new Dimension(size.width,20),"Importer Source Query");
			dsQueryLab.setLocation(10,40);
			dsQueryLab.addComponent(dsQeuryField);
			settingPanel.add(dsQueryLab,1);
			
			dsTypeField = new JTextField();
			dsTypeLab = new SettingLabel(owner,new Dimension(size.width,20),"Importer Source Type");
			dsTypeLab.setLocation(10,70);
			dsTypeLab.addComponent(dsTypeField);
			settingPanel.add(dsTypeLab,2);
			
			dsLoginField = new JPasswordField();
			dsLoginLab = new SettingLabel(owner,new Dimension(size.width,20),"Importer Source Login");
			dsLoginLab.setLocation(10,100);
			dsLoginLab.addComponent(dsLoginField);
			settingPanel.add(dsLoginLab,3);
			
			dsTimeoutField = new JTextField();
			dsTimeoutLab = new SettingLabel(owner,new Dimension(size.width,20),"Importer TimeOut (ms)");
			dsTimeoutLab.setLocation(10,130);
			dsTimeoutLab.addComponent(dsTimeoutField);
			settingPanel.add(dsTimeoutLab,4);
			
			dirTmpField = new JTextField();
			tmpLab = new SettingLabel(owner,new Dimension(size.width,20),"Temp File Dir");
			tmpLab.setLocation(10,160);
			tmpLab.addComponent(dirTmpField);
			settingPanel.add(tmpLab,5);
			
			dirXMLField = new JTextField();
			xMLLab = new SettingLabel(owner,new Dimension(size.width,20),"Mapping XML Dir");
			xMLLab.setLocation(10,190);
			xMLLab.addComponent(dirXMLField);
			settingPanel.add(xMLLab,6);
			
			rdIDField = new JTextField();
			rdLab = new SettingLabel(owner,new Dimension(size.width,20),"Importer Client ID");
			rdLab.setLocation(10,220);
			rdLab.addComponent(rdIDField);
			settingPanel.add(rdLab,7);
			
			hostField = new JTextField();
			hostLab = new SettingLabel(owner,new Dimension(size.width,20),"Importer Host Name");
			hostLab.setLocation(10,250);
			hostLab.addComponent(hostField);
			settingPanel.add(hostLab,8);
			
			portField = new JTextField();
			portLab = new SettingLabel(owner,new Dimension(size.width,20),"Importer Port Number");
			portLab.setLocation(10,280);
			portLab.addComponent(portField);
			settingPanel.add(portLab,9);
			
			binBox = new JComboBox(new String[]{"Single Bin","Double Bin"});
			binLab = new SettingLabel(owner,new Dimension(size.width,20),"Importer Bin Number");
			binLab.setLocation(10,310);
			binLab.addComponent(binBox);
			settingPanel.add(binLab,10);
			
			settingReqBut = new JButton("Request Update");
			settingReqBut.setSize(150,30);
			// The buttons sit 60 px above the bottom of the full tab height, below the last
			// settings row.
			settingReqBut.setLocation(5, size.height-60);
			settingReqBut.addActionListener(this);
			settingPanel.add(settingReqBut,11);
			
			mailSettingBut = new JButton("Setup Mailer");
			mailSettingBut.setSize(150,30);
			mailSettingBut.setLocation(160, size.height-60);
			mailSettingBut.addActionListener(this);
			settingPanel.add(mailSettingBut,11);
			
			return settingPanel;
		}
		
		private void setupPanel(){
			tabbedPane = new JTabbedPane();
			tabbedPane.setSize(new Dimension(dimension.width-20,dimension.height-30));
			tabbedPane.setLocation(10,20);
			tabbedPane.add("Loading Progress",createLoaderPanel());
			tabbedPane.add("Importing Progress",createImporterPanel());
			tabbedPane.add("System Messages",createMessagePanel());
			tabbedPane.add("Settings",createSettingPanel());
			add(tabbedPane,0);
		}
		
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if(source.equals(displayBut)){
				displayMessage = !displayMessage;
				displayBut.setText(displayMessage?"Hide Msg":"Show Msg");
			}else if(source.equals(deleteBut)){
				do{
					messageModel.removeAllElements();
				}while(!messageModel.isEmpty());
			}else if(source.equals(loadInfoClear)){
				// Remove Info clears both the import lines and the order text, the same reset
				// mapOrder does before a new order.
				do{
					loadInfoModel.removeAllElements();
				}while(!loadInfoModel.isEmpty());
				orderInfoArea.setText(null);
			}else if(source.equals(settingReqBut)){
				// Sends the importer's settings with 026. Like the 041 button below, this needs a
				// live client.
				owner.messageClient.sendMessage("026",owner.getRDConfigUpdateInfo());
			}else if(source.equals(vle)){
				owner.messageClient.sendMessage("041","041");
			}else if(source.equals(mailSettingBut)){
				owner.mailDialog.setVisible(true);
			}
		}
		
		//------------------------------------------------------------ Inner Class For LoadingBar
		private static class LoadingBar extends JLabel{
			
			/**
			 * Progress bar for the current order. progress is 0–100, set by orderProgress, and
			 * fills that share of the width under a centred text label.
			 */
			private static final long serialVersionUID = 20080422213003L;
			
			private int progress = 0;
			private Color top = new Color(10,205,24);
			private Color bot = new Color(140,255,148);
			private Color mask = new Color(255,255,255,50);
			private Dimension dimension = null;
			private JLabel textLabel = null;
			
			private final ReaderPanel owner;
			
			public LoadingBar(ReaderPanel owner,Dimension dimension){
				this.owner = owner;
				this.dimension = dimension;
				setSize(this.dimension);
				setLayout(null);
				textLabel = new JLabel();
				textLabel.setSize(this.dimension);
				textLabel.setHorizontalAlignment(JLabel.CENTER);
				textLabel.setBackground(Color.DARK_GRAY);
				textLabel.setFont(new Font("Arial",Font.BOLD,12));
				textLabel.setLocation(0,0);
				add(textLabel,0);
			}
			
			/**
			 * Called by setPanelSize. The text label is resized with the bar so it stays centred
			 * over the whole width.
			 */
			private void setLabelSize(Dimension dimension){
				this.dimension = dimension;
				setSize(this.dimension);
				textLabel.setSize(this.dimension);
			}

			protected void paintComponent(Graphics graphics) {
				Graphics2D g2 = (Graphics2D) graphics;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(Color.WHITE);
				g2.fillRect(0,0,dimension.width-1,dimension.height-1);
				g2.setPaint(new GradientPaint(0,0,top,0,40,bot,true));
				// The fill width is (w-1)*progress/100, so at width 978 and progress 40 it is 390
				// px.
				g2.fillRect(0,0,(dimension.width-1)*progress/100,dimension.height-1);
				g2.setColor(mask);
				g2.fillRect(0,0,(dimension.width-1)*progress/100,dimension.height/2);
				g2.setColor(Color.DARK_GRAY);
				g2.drawRect(0,0,dimension.width-1,dimension.height-1);
			}	
		}
		
	}
	
	//------------------------------------------------------------- Inner Class For SettingLabel
	
	private static class SettingLabel extends JLabel{
		
		/**
		 * One settings row: a dark 150 px title block on the left and its input widgets side by
		 * side in the rest. addComponents must run before setLabelSize, which re-splits the width
		 * among the same widgets.
		 */
		private static final long serialVersionUID = 1L;
		
		private Dimension dimension = null;
		private JLabel titleLabel = null;
		private JComponent[] comps = null;
		
		private final MDSPanel owner;
		
		private SettingLabel(MDSPanel owner,Dimension dimension,String title){
			this.owner = owner;
			this.dimension = dimension;
			setSize(this.dimension);
			setLayout(null);

			titleLabel = new JLabel(title);
			titleLabel.setFont(new Font("Arial",Font.BOLD,12));
			titleLabel.setForeground(Color.WHITE);
			titleLabel.setSize(150,this.dimension.height);
			titleLabel.setHorizontalAlignment(JLabel.CENTER);
			titleLabel.setLocation(0,0);
			add(titleLabel,0);		
		}
		
		/**
		 * The width is raised to at least 200, then split as (w-152)/n per widget starting at x
		 * 150. For example, a width of 243 with one field gives 91 px, and a width of 100 is
		 * raised to 200, giving two widgets 24 px each.
		 */
		private void setLabelSize(int width,int height){
			width = width<200?200:width;
			dimension = new Dimension(width,height);
			setSize(dimension);
			int elementWidth = (dimension.width-152)/comps.length;
			for(int i=0;i<comps.length;i++){
				comps[i].setSize(elementWidth,dimension.height-2);
				comps[i].setLocation(i*elementWidth+150,1);
				// Adding a widget that is already in this container moves it to the new index
				// instead of adding it twice.
				add(comps[i],i+1);	
			}	
		}
		
		private void addComponent(JComponent comp){
			addComponents(new JComponent[]{comp});
		}
		
		/**
		 * The first layout gives each widget (w-155)/n-10 px, a little narrower than
		 * setLabelSize's split. For example, a width of 491 with one field gives 326 px.
		 */
		private void addComponents(JComponent[] comps){
			this.comps = comps;
			int elementWidth = (dimension.width-155)/this.comps.length-10;
			for(int i=0;i<this.comps.length;i++){
				this.comps[i].setSize(elementWidth,dimension.height-2);
				this.comps[i].setLocation(i*elementWidth+150,1);
				add(this.comps[i],i+1);
			}
		}
		
		/**
		 * The rounded outline covers the whole row, and the filled title block has rounded
		 * corners. The fillRect over x 100–150 squares off its right side, so only the left
		 * corners look round.
		 */
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Color.DARK_GRAY);
			g2.drawRoundRect(0,0,dimension.width-1,dimension.height-1,5,5);
			g2.setColor(Color.DARK_GRAY);
			g2.fillRoundRect(0,0,150,dimension.height-1,5,5);
			g2.fillRect(100, 0,50,dimension.height-1);	
		}
		
	}
	
}
